/*
 * Static helpers shared across the package: counting non-null arguments, filtering a map by key
 * class, and turning an exception and its stack trace into text. Others delete a file tree,
 * compare values with null tolerance or by number, and read the first delimited token of a file.
 * Log messages, and the delimiter and charset used for file reading, come from a string table
 * built once in the static initializer. readFirstToken relaxes StrictMode's disk-read check around
 * its read, while deleteRecursively leaves the thread policy unchanged.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class CommonUtils
{
    private static final String TAG;
    private static final String[] strings;
    
    /**
     * Returns entry 8 of the table; MetaDataUpdateTask compares an active snapshot's hash against
     * this value.
     */
    public static String getLabelText() {
        return CommonUtils.strings[8];
    }
    
    /**
     * Counts the arguments that are not null; for example, countNonNull(a, null, b) gives 2 when a
     * and b are both non-null.
     */
    public static int countNonNull(final Object... array) {
        final int flag = Config.flag;
        int n = 0;
        for (int length = array.length, i = 0; i < length; ++i) {
            n += ((array[i] == null) ? 0 : 1);
            if (flag != 0) {
                break;
            }
        }
        return n;
    }
    
    /**
     * Builds a new HashMap holding only the entries whose key is an instance of clazz, with the
     * key cast to U; values are kept as they are and the input map is not changed. Null keys are
     * dropped because isInstance(null) is false.
     */
    public static <T, U extends T, V> Map<U, V> filterByKeyType(final Map<T, V> map, final Class<U> clazz) {
        final int flag = Config.flag;
        final HashMap<U, V> hashMap = new HashMap<U, V>();
        for (final Map.Entry<T, V> entry : map.entrySet()) {
            if (clazz.isInstance(entry.getKey())) {
                hashMap.put(clazz.cast(entry.getKey()), entry.getValue());
            }
            if (flag != 0) {
                break;
            }
        }
        return hashMap;
    }
    
    /**
     * Produces one line with the class name, a separator from the table and the message, followed
     * by the full printStackTrace output; a null message appears as the text null.
     */
    public static String stackTraceToString(final Exception ex) {
        final StringWriter out = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(out);
        printWriter.println(ex.getClass().getName() + CommonUtils.strings[0] + ex.getMessage());
        ex.printStackTrace(printWriter);
        return out.toString();
    }
    
    /**
     * Deletes depth first: children are removed before their parent, so each directory is already
     * emptied when its own delete runs. The results of delete are ignored, so a failed delete is
     * silent.
     */
    public static void deleteRecursively(final File file) {
        final int flag = Config.flag;
        if (file.isDirectory()) {
            final File[] children = file.listFiles();
            for (int length = children.length, i = 0; i < length; ++i) {
                final File child = children[i];
                if (child != null) {
                    deleteRecursively(child);
                }
                if (flag != 0) {
                    break;
                }
            }
        }
        file.delete();
    }
    
    public static boolean equalsNullSafe(final Object o, final Object obj) {
        return (o == null) ? (obj == null) : o.equals(obj);
    }
    
    /**
     * When both arguments are Numbers, NumberUtils.equal decides instead of equals; otherwise
     * equalsNullSafe decides, so two nulls count as equal.
     */
    public static boolean equalsNumericAware(final Object o, final Object o2) {
        return (!(o instanceof Number) || !(o2 instanceof Number)) ? equalsNullSafe(o, o2) : NumberUtils.equal((Number)o, (Number)o2);
    }
    
    /**
     * Returns the trimmed first token of the file. Returns null if the file does not exist or
     * reading throws, and an empty string if the file holds no token.
     */
    public static String readFirstToken(final File file) {
        String trim = null;
        // allowThreadDiskReads returns the previous policy, which the outer finally restores even
        // if logging or reading throws.
        final StrictMode.ThreadPolicy allowThreadDiskReads = StrictMode.allowThreadDiskReads();
        try {
            if (file.exists()) {
                Logger.debug(CommonUtils.TAG, CommonUtils.strings[7] + file.getAbsolutePath());
                Scanner scanner = null;
                try {
                    // The table's charset entry is used unless it is empty, in which case the
                    // Scanner uses the platform default charset; the table's delimiter splits the
                    // tokens.
                    scanner = (CommonUtils.strings[3].isEmpty() ? new Scanner(file) : new Scanner(file, CommonUtils.strings[3])).useDelimiter(CommonUtils.strings[2]);
                    trim = scanner.hasNext() ? scanner.next().trim() : "";
                }
                catch (Exception ex) {
                    Logger.warn(CommonUtils.TAG, CommonUtils.strings[4] + file.getAbsolutePath(), ex);
                }
                finally {
                    // scanner stays null if the Scanner constructor threw, which is why the close
                    // is guarded.
                    if (scanner != null) {
                        scanner.close();
                    }
                }
            }
            else {
                Logger.debug(CommonUtils.TAG, CommonUtils.strings[6] + file.getAbsolutePath());
            }
        }
        finally {
            StrictMode.setThreadPolicy(allowThreadDiskReads);
        }
        // This runs on every call, including the missing-file and failed-read cases, where trim is
        // still null.
        Logger.debug(CommonUtils.TAG, CommonUtils.strings[1] + file.getAbsolutePath() + CommonUtils.strings[5] + trim + "");
        return trim;
    }
    
    // Strings are stored masked with a repeating five-value XOR key.
    private static String decode(final String masked) {
        // Each char is XORed with a key chosen by its index mod 5; for example, index 7 uses 7 % 5
        // = 2, giving key 99. The length is unchanged, and the result is interned.
        final char[] chars = masked.toCharArray();
        int index = 0;
        while (index < chars.length) {
            final int key;
            switch (index % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 53;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
    
    static {
        // The positions 0 to 8 here are the indexes read throughout the class, so inserting or
        // reordering entries changes which text each call uses.
        strings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
        TAG = CommonUtils.class.getSimpleName();
    }
}
