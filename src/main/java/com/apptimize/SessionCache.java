/*
 * Decides once, in the constructor, whether this process runs in cache mode, and supports that
 * mode afterwards. The constructor names files per process, loads two snapshots through FileStore,
 * consumes a cache file left in the cache directory and records the current label in preference
 * sets. It then reads two more preference sets to set listed, tagged and enabled. Later, the
 * poller passes server answers through handleResponse to applyRemoteConfig, which can switch the
 * mode on and call Apptimize.notifyCacheEnabled. log prefixes messages while enabled, and
 * flushEvents turns the loaded snapshot and storedValue into tracker events.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionCache implements PollScheduler.ResponseHandler {

    private static final String TAG = SessionCache.class.getSimpleName();

    private final boolean debugMode;
    private final File cacheFile;
    private final Context context;

    /**
     * Package-private. It stays null when loading finds nothing or the early returns skip loading,
     * and flushEvents clears it after reporting it.
     */
    SnapshotInfo primarySnapshot = null;
    SnapshotInfo secondarySnapshot = null;
    /**
     * Final, so every constructor path must assign it; the two early returns set it to false.
     */
    private final boolean listed;
    /**
     * Holds the text read from the cache file, or a value from strings set by the snapshot checks;
     * null means none of these applied.
     */
    private String storedValue = null;
    /**
     * Guarded by this object's monitor through isEnabled, setEnabled and the block in
     * applyRemoteConfig.
     */
    private boolean enabled = false;
    private boolean tagged = false;

    public SessionCache(Context applicationContext, AppSession appSession, boolean separateProcessCache, boolean debugMode) {
        processName = "";
        primarySnapshot = null;
        secondarySnapshot = null;
        storedValue = null;
        enabled = false;
        tagged = false;
        context = applicationContext.getApplicationContext();
        this.debugMode = debugMode;

        // Outside debug mode and without a separate-process cache, the mode is on at once, with no
        // cache file and no snapshots loaded.
        if (!debugMode && !separateProcessCache) {
            cacheFile = null;
            listed = false;
            storedValue = null;
            tagged = false;
            enabled = true;
            return;
        }

        // The session cache is not used below API level 19
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            cacheFile = null;
            listed = false;
            storedValue = null;
            tagged = false;
            enabled = true;
            Apptimize.logMessage(strings[36]);
            return;
        }

        // A failed lookup or no matching pid leaves processName empty, so the file-name helpers
        // fall back to their un-namespaced names.
        if (separateProcessCache) {
            try {
                int pid = android.os.Process.myPid();
                ActivityManager am = applicationContext.getSystemService(ActivityManager.class);
                for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
                    if (process.pid == pid) {
                        processName = process.processName;
                        break;
                    }
                }
            } catch (Exception e) {
                // The process name stays empty
            }
        }

        // processName must be settled before this point, because the primary and secondary file
        // names are built from it.
        primarySnapshot = FileStore.loadSnapshot(applicationContext, appSession, getPrimaryFileName());
        if (primarySnapshot != null) {
            Logger.trace(TAG, strings[28] + primarySnapshot.getDate().getTime() + " " + primarySnapshot.getDate() + strings[37] + primarySnapshot.getDetails());
        }

        secondarySnapshot = FileStore.loadSecondarySnapshot(applicationContext, appSession, getSecondaryFileName());
        if (secondarySnapshot != null) {
            Logger.trace(TAG, strings[30] + secondarySnapshot.getDate().getTime() + " " + secondarySnapshot.getDate());
        }

        // Disk reads are briefly allowed on this thread; the finally block restores the caller's
        // policy even if reading throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            cacheFile = new File(applicationContext.getCacheDir(), getCacheFileName());
            storedValue = readCacheFile();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
        // A cache file found on disk is used once: its content stays in storedValue, the label is
        // recorded, and the file is deleted.
        if (storedValue != null) {
            addLabelAndSave();
            cacheFile.delete();
        }

        // Only when details are present and the first piece of the split equals strings[38] is
        // storedValue replaced and the label recorded again.
        if (primarySnapshot != null && primarySnapshot.getDetails() != null && primarySnapshot.getDetails().length() > 0) {
            String[] array = primarySnapshot.getDetails().split("");
            if (array.length > 0 && array[0].equals(strings[38])) {
                storedValue = strings[31];
                addLabelAndSave();
            }
        }

        if (storedValue == null && primarySnapshot != null) {
            // Primary snapshot is less than a minute newer than the secondary one
            if (secondarySnapshot != null && primarySnapshot.getDate().getTime() < secondarySnapshot.getDate().getTime() + 60 * 1000) {
                storedValue = strings[35];
                addLabelAndSave();
            }
        }
        Set<String> seen = readSet(strings[27]);

        // listed is true only if the set under strings[27] already holds the current label.
        listed = seen.contains(CommonUtils.getLabelText());

        Logger.trace(TAG, strings[32] + listed + strings[34] + seen);

        Set<String> tags = readSet(strings[29]);

        tagged = tags.contains(CommonUtils.getLabelText());
        // enabled mirrors tagged here, so a process that reaches this point starts enabled only
        // when its label was tagged earlier.
        enabled = tagged;
    }

    /**
     * Returns null when the file is missing or reading fails, including an empty file, where
     * next() throws and the exception is caught. Otherwise it returns the first token before the
     * strings[17] delimiter.
     */
    public String readCacheFile() {
        if (!cacheFile.exists()) {
            return null;
        }
        Scanner scanner = null;
        String content = null;
        try {
            // When strings[18] is empty the Scanner uses the platform default charset; otherwise
            // strings[18] names the charset.
            scanner = strings[18].isEmpty() ? new Scanner(cacheFile) : new Scanner(cacheFile, strings[18]);
            content = scanner.useDelimiter(strings[17]).next();
        } catch (Exception e) {
            Logger.trace(TAG, strings[16] + e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return content;
    }

    /**
     * Reads the set stored under strings[1], adds the label and writes the result as a JSON array
     * under strings[2]. The HashSet collapses a label that is already present.
     */
    private void addLabelAndSave() {
        // Add the current label to the stored set of labels.
        String label = CommonUtils.getLabelText();
        Logger.notice(TAG, strings[0] + storedValue);
        Set<String> labels = readSet(strings[1]);
        labels.add(label);
        putString(strings[2], new JSONArray(labels).toString());
    }

    /**
     * A key missing from the response yields an empty set, because optJSONArray returns null
     * there.
     */
    public void applyRemoteConfig(JSONObject response) {
        Set<String> seen = parseSet(response, strings[41]);
        try {
            Set<String> tags = parseSet(response, strings[39]);
            putString(strings[40], new JSONArray(tags).toString());
        } finally {
            // Runs in finally, so the seen check still happens if parsing or storing the tags
            // throws.
            if (seen.contains(CommonUtils.getLabelText())) {
                boolean callReadyBlocks = false;
                synchronized (this) {
                    if (!enabled) {
                        callReadyBlocks = true;
                    }
                    enabled = true;
                    tagged = true;
                }
                // The callback runs outside the lock and only on a switch from disabled to
                // enabled, so repeated answers do not notify twice.
                if (callReadyBlocks) {
                    Apptimize.notifyCacheEnabled();
                }
            }
        }
    }

    /** The poller hands each answer of the server to applyRemoteConfig; while the cache is enabled, the answer is handled and polling stops. */
    @Override
    public void handleResponse(JSONObject response) {
        applyRemoteConfig(response);
    }

    /**
     * Polling ends once enabled is true, whether applyRemoteConfig, setEnabled or the constructor
     * set it.
     */
    @Override
    public boolean isHandled() {
        return isEnabled();
    }

    //used in the file names to namespace the process currently running
    private String processName = "";

    private String getCacheFileName() {
        //includes the process name when it is known
        if (processName.equals("")) {
            return strings[6] + CommonUtils.getLabelText();
        } else {
            // Example: with processName "p", the name is strings[5] + "p" + the label text.
            return strings[5] + processName + "" + CommonUtils.getLabelText();
        }
    }

    private String getPrimaryFileName() {
        if (processName.equals("")) {
            return strings[8];
        } else {
            return strings[7] + processName;
        }
    }

    private String getBaseFileName() {
        return strings[4];
    }

    private String getSecondaryFileName() {
        if (processName.equals("")) {
            return strings[11];
        } else {
            return strings[12] + processName;
        }
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public String getPrimaryPath(Context context) {
        String fileName = getPrimaryFileName();
        return FileStore.getFile(context, fileName).getAbsolutePath();
    }

    public String getBasePath(Context context) {
        // Flags.externalStorage chooses between the external directory from DeviceInfo and the
        // FileStore location; both use the same base name.
        if (Flags.externalStorage) {
            String fileName = this.getBaseFileName();
            return new File(DeviceInfo.getExternalDir(), fileName).getAbsolutePath();
        } else {
            return FileStore.getFile(context, this.getBaseFileName()).getAbsolutePath();
        }
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns false and logs nothing while disabled. When enabled it returns true, even for a
     * level the switch does not forward.
     */
    public boolean log(ApptimizeOptions.LogLevel logLevel, String tag, String message) {
        if (isEnabled()) {
            String label = "";
            // The tag prefix wins over the debug prefix, and the debug prefix wins over the
            // default prefix.
            if (tagged) {
                label = strings[25] + CommonUtils.getLabelText() + strings[23];
            } else if (debugMode) {
                label = strings[20];
            } else {
                label = strings[22];
            }
            String line = strings[24] + storedValue + "";
            // Concatenating a null storedValue would insert the text "null", so the stored-value
            // part is dropped in that case.
            if (storedValue == null) {
                line = "";
            }
            message = label + line + strings[21] + message;
            switch (logLevel) {
            case Verbose:
                Logger.verbose(tag, message);
                break;
            case Debug:
                Logger.debug(tag, message);
                break;
            case Info:
                Logger.info(tag, message);
                break;
            case Warn:
                Logger.warn(tag, message);
                break;
            case Error:
                Logger.error(tag, message);
                break;
            default:
                break;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false if opening, writing or closing throws an IOException. That includes an unknown
     * charset name in strings[26], since UnsupportedEncodingException is an IOException.
     */
    public synchronized boolean writeCacheFile(String content) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        boolean success = true;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(cacheFile);
            byte[] bytes = strings[26].isEmpty() ? content.getBytes() : content.getBytes(strings[26]);
            out.write(bytes, 0, bytes.length);
            out.flush();
        } catch (IOException ioe) {
            success = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    success = false;
                }
            }
            StrictMode.setThreadPolicy(oldPolicy);
        }
        return success;
    }

    public synchronized void deleteCacheFile() {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * True only while the label is neither in the listed set nor enabled.
     */
    public synchronized boolean isPending() {
        return !listed && !enabled;
    }

    /**
     * A missing key gives an empty set. Malformed JSON is logged, and the set keeps the entries
     * added before the error.
     */
    private synchronized Set<String> readSet(String key) {
        Set<String> out = new HashSet<>();
        String serialized = PreferencesProvider.getInstance().getString(context, key, null);
        if (serialized != null) {
            try {
                JSONArray array = new JSONArray(serialized);
                for (int i = 0; i < array.length(); i++) {
                    out.add(array.getString(i));
                }
            } catch (JSONException e) {
                Logger.exception(TAG, strings[3], e);
            }
        }

        return out;
    }

    private synchronized void putString(String key, String value) {
        PreferencesProvider.getInstance().putString(context, key, value);
    }

    /**
     * Each element is read in its own try, so one bad element is logged and skipped while the rest
     * are kept.
     */
    private static Set<String> parseSet(JSONObject response, String key) {
        Set<String> out = new HashSet<>();
        JSONArray array = response.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    out.add(array.getString(i));
                } catch (JSONException e) {
                    Logger.exception(TAG, strings[19], e);
                }
            }
        }
        return out;
    }

    /**
     * The snapshot is reported once and then cleared, but storedValue is kept, so every call with
     * a non-empty storedValue records CACHE_SYNC again.
     */
    public void flushEvents(AppSession appSession) {
        if (primarySnapshot != null) {
            Map<String, String> props = new HashMap<String, String>();

            if (primarySnapshot.getDetails() != null && primarySnapshot.getDetails().length() > 0) {
                props.put(strings[9], primarySnapshot.getDetails());
            }
            appSession.getEventTracker().record(EventType.SNAPSHOT_REPORT, props);
            primarySnapshot = null;
        }

        if (storedValue != null && storedValue.length() != 0) {
            Map<String, String> props = new HashMap<String, String>();
            props.put(strings[10], storedValue);
            appSession.getEventTracker().record(EventType.CACHE_SYNC, props);
        } else if (listed) {
            appSession.getEventTracker().recordWithoutProperties(EventType.CACHE_SYNC);
        }
    }

    public static void cleanupStaleFiles(Context context, AppSession appSession) {
        File internal = FileStore.getDirectory(context);
        // listFiles returns null when the directory cannot be listed, which the null check covers.
        File filesList[] = internal.listFiles();
        if (filesList != null && filesList.length > 0) {
            for (File file : filesList) {
                // a blank prefix matches no file
                if (!strings[14].isEmpty() && file.getName().startsWith(strings[14]) ||
                    !strings[13].isEmpty() && file.getName().startsWith(strings[13]) ||
                    !strings[15].isEmpty() && file.getName().startsWith(strings[15])) {
                    // Each matching file goes through FileStore.loadSnapshot by name; the returned
                    // snapshot is not kept.
                    FileStore.loadSnapshot(context, appSession, file.getName());
                }
            }
        }
    }

    private final static String strings[];


    // Decodes the XOR-obfuscated string table.
    static {
        String encoded[] = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", ""
        };
        String data[] = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            data[index] = decode(encoded[index]);
        }
        // Assigned only after every entry is converted, so lookups see the whole table at the same
        // indices as the source array.
        strings = data;
    }

    /**
     * Each character is XORed with a value chosen by its position modulo 5; for example, index 7
     * gives 7 % 5 = 2, so it uses 46. The result is interned, so equal results share one instance.
     */
    private static String decode(String key) {
        char[] dataChars = key.toCharArray();
        for (int j = 0; j < dataChars.length; j++) {
            int xor;
            switch (j % 5) {
            case 0:
                xor = 42;
                break;
            case 1:
                xor = 44;
                break;
            case 2:
                xor = 46;
                break;
            case 3:
                xor = 49;
                break;
            default:
                xor = 78;
                break;
            }
            dataChars[j] = (char) (dataChars[j] ^ xor);
        }
        return (new String(dataChars)).intern();
    }

}
