/*
 * Immutable composite key made of a name, two class types and an integer code. equals and hashCode
 * are built from the same four fields, so equal keys always hash alike and instances work as hash
 * map keys.
 */
package com.apptimize;

class LookupKey {

    private final String name;
    private final Class<?> ownerType;
    private final Class<?> valueType;
    private final Integer code;

    public LookupKey(String name, Class<?> ownerType, Class<?> valueType, Integer code) {
        this.name = name;
        this.ownerType = ownerType;
        this.valueType = valueType;
        this.code = code;
    }

    /**
     * Folds the field hashes with the multipliers 31, 37 and 41 and takes 0 for a null field. With
     * name "a" and all other fields null, 97 becomes 3007, then 111259, then 4561619.
     */
    @Override
    public int hashCode() {
        int flag = HashFlag.value;

        int ownerTypeHash = (ownerType != null) ? ownerType.hashCode() : 0;

        int valueTypeHash = (valueType != null) ? valueType.hashCode() : 0;

        int nameHash = (name != null) ? name.hashCode() : 0;

        int codeHash = (code != null) ? code.hashCode() : 0;

        int result = nameHash;

        result = 31 * result + ownerTypeHash;
        result = 37 * result + valueTypeHash;
        result = 41 * result + codeHash;

        if (flag != 0) {
            TaggedRunnable.counter++;
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        // Requires an exact class match, so a subclass instance never equals a LookupKey; in the
        // checks below, a null field equals only another null.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LookupKey key = (LookupKey) o;

        if (name != null ? !name.equals(key.name) : key.name != null) {
            return false;
        }
        if (ownerType != null ? !ownerType.equals(key.ownerType) : key.ownerType != null) {
            return false;
        }
        if (code != null ? !code.equals(key.code) : key.code != null) {
            return false;
        }
        return valueType != null ? valueType.equals(key.valueType) : key.valueType == null;

    }
}
