/*
 * Operators of targeting rules. fromString maps a token to an operator by case-insensitive name.
 */
package com.apptimize;

enum Operator {
    EQUALS, NOT_EQUALS, MATCHES, NOT_MATCHES, GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL,
    IS_TRUE, MAP_MATCH, IN_LIST, NOT_IN_LIST, INTERSECTS, AND, OR, NOT, IS_UNDETERMINED, IS_DETERMINED,
    IS_NOT_SET, IS_SET, IS_VALID, IS_NOT_VALID, IS_OPERATOR, IS_NOT_OPERATOR, UNKNOWN;

    static Operator fromString(String token) {
        for (Operator operator : values()) {
            // UNKNOWN is skipped, so the token "unknown", null or any other unmatched token falls
            // to the UNKNOWN default.
            if (operator != UNKNOWN && operator.name().equalsIgnoreCase(token)) {
                return operator;
            }
        }
        return UNKNOWN;
    }
}
