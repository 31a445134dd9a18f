/*
 * Calls a native initialisation entry point through reflection, passing the library address
 * ranges, callback and logger names, SDK level, field offsets and flags captured at construction.
 * The result goes into the static LongArgs.initResult, so it is shared by every instance and the
 * last successful run wins. Reflection access failures and exceptions thrown inside the target are
 * logged through the owner's logger instead of being thrown. Any other exception from invoke or
 * from the Integer cast escapes run.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class NativeInitTask extends TaggedRunnable {
    final LongArgs owner;
    /**
     * Reflected handle to the native entry point; it is invoked with no receiver and the fixed
     * argument list in run.
     */
    final Method initNative;
    final long libArtStart;
    final long libArtEnd;
    final long libArtCompilerStart;
    final long libArtCompilerEnd;
    final long libCrashReportStart;
    final long libCrashReportEnd;
    final String callbackClassName;
    final String callbackMethodName;
    final String nativeLoggerClassName;
    final String nativeLoggerMethodName;
    final int targetSdkVersion;
    final UnsafeOffsets unsafeOffsets;
    final boolean enableQALogs;
    /**
     * Two log messages: index 0 for an access failure and index 1 for an exception thrown inside
     * the invoked method. Both are decoded once at class load.
     */
    private static final String[] errorMessages;

    static {
        // XOR-decodes each stored message with a repeating five-value key
        String[] sources = {"", ""};
        String[] results = new String[2];
        for (int index = 0; index < sources.length; index++) {
            char[] chars = sources[index].toCharArray();
            int inc = 0;
            while (inc < chars.length) {
                int key;
                switch (inc % 5) {
                    case 0:
                        key = 0x10;
                        break;
                    case 1:
                        key = 0x62;
                        break;
                    case 2:
                        key = 0x26;
                        break;
                    case 3:
                        key = 0x42;
                        break;
                    default:
                        key = 0x68;
                        break;
                }
                chars[inc] = (char) (chars[inc] ^ key);
                inc++;
            }
            results[index] = new String(chars).intern();
        }
        errorMessages = results;
    }

    NativeInitTask(LongArgs owner, Method initNative, long libArtStart, long libArtEnd, long libArtCompilerStart, long libArtCompilerEnd, long libCrashReportStart, long libCrashReportEnd, String callbackClassName, String callbackMethodName, String nativeLoggerClassName, String nativeLoggerMethodName, int targetSdkVersion, UnsafeOffsets unsafeOffsets, boolean enableQALogs) {
        boolean toggle = ToggleFlag.value;
        this.owner = owner;
        this.initNative = initNative;
        this.libArtStart = libArtStart;
        this.libArtEnd = libArtEnd;
        this.libArtCompilerStart = libArtCompilerStart;
        this.libArtCompilerEnd = libArtCompilerEnd;
        this.libCrashReportStart = libCrashReportStart;
        this.libCrashReportEnd = libCrashReportEnd;
        this.callbackClassName = callbackClassName;
        this.callbackMethodName = callbackMethodName;
        this.nativeLoggerClassName = nativeLoggerClassName;
        this.nativeLoggerMethodName = nativeLoggerMethodName;
        this.targetSdkVersion = targetSdkVersion;
        this.unsafeOffsets = unsafeOffsets;
        this.enableQALogs = enableQALogs;
        if (TaggedRunnable.counter != 0) {
            ToggleFlag.value = !toggle;
        }
    }

    @Override
    public void run() {
        try {
            // The null receiver means initNative must be static. The nineteen arguments must match
            // its parameter order exactly, including the offsets, which are passed as A, C, F, D,
            // B. The long and int values are boxed. owner.nativeFlags and RolloutManager.isFull()
            // are read at call time, not at construction.
            LongArgs.initResult = (Integer) initNative.invoke(null, libArtStart, libArtEnd, libArtCompilerStart,
                    libArtCompilerEnd, libCrashReportStart, libCrashReportEnd, callbackClassName,
                    callbackMethodName, owner.nativeFlags, nativeLoggerClassName, nativeLoggerMethodName,
                    targetSdkVersion, unsafeOffsets.offsetA, unsafeOffsets.offsetC, unsafeOffsets.offsetF,
                    unsafeOffsets.offsetD, unsafeOffsets.offsetB, enableQALogs, RolloutManager.isFull());
        } catch (IllegalAccessException e) {
            // Both catch blocks log the stack trace text and leave LongArgs.initResult at its
            // earlier value.
            owner.logHolder.getLogger().log(LongArgs.TAG, errorMessages[0], CommonUtils.stackTraceToString(e));
        } catch (InvocationTargetException e) {
            owner.logHolder.getLogger().log(LongArgs.TAG, errorMessages[1], CommonUtils.stackTraceToString(e));
        }
    }
}
