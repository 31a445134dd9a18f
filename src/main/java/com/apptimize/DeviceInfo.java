/*
 * Gathers device, package, process and clipboard facts for the rest of the program and caches the
 * costly ones. Install and version state, debuggable status and the CPU ABI are each computed on
 * first request into static fields that start as null, and later calls return the cached value;
 * only isDebuggable is synchronized. Preference keys, log messages and comparison tokens all come
 * from stringTable, which the static initializer fills before any method runs, along with the
 * main-thread Handler that postTask uses. Several loops read controlFlag into a local first and
 * stop after their first element when it is nonzero.
 */
package com.apptimize;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class without an instance.
 */
public class DeviceInfo
{
    /**
     * Strings that must all appear in a signing certificate's split subject name for
     * checkDebuggable to return true; built from stringTable entries 51 to 53 in the static block.
     */
    private static final Set<String> requiredCertTokens;

    /** Log tag for this class */
    public static final String tag;

    /**
     * Three-state caches: null until checkVersion runs, then its result for the rest of the
     * process.
     */
    private static Boolean newInstall = null;
    private static Boolean versionChanged = null;
    /**
     * Handler bound to the main looper, or null when Looper.getMainLooper() returned null at class
     * load, in which case postTask goes straight to the executor.
     */
    private static final Handler mainHandler;

    /**
     * Cached checkDebuggable result, read and written only inside the synchronized isDebuggable.
     */
    private static Boolean debuggable = null;

    private static String cpuAbi = null;

    /**
     * A direct read of the preference at stringTable[37] comes first; only if it yields null is a
     * StoredValueCallback run through runWithPreferences, sharing the AtomicReference so it can
     * fill in a value. result.get() is read right after runWithPreferences returns, so only a
     * value set by then is returned.
     */
    public static String readStoredValue(Context context, @SuppressWarnings("unused") AppSession appSession) {
        Context appContext = context.getApplicationContext();
        final AtomicReference<String> result = new AtomicReference<>(null);
        result.set(PreferencesProvider.getInstance().getString(appContext, DeviceInfo.stringTable[37], null));
        if (result.get() == null) {
            PreferencesProvider.getInstance().runWithPreferences(appContext, new StoredValueCallback(result));
        }
        return result.get();
    }

    /**
     * checkVersion sets both flags together, so an earlier isVersionChanged call also fills this
     * cache and no second lookup happens.
     */
    public static boolean isNewInstall(Context context, AppSession appSession) {
        if (newInstall == null) {
            checkVersion(context, appSession);
        }
        return newInstall;
    }

    public static boolean isVersionChanged(Context context, AppSession appSession) {
        if (versionChanged == null) {
            checkVersion(context, appSession);
        }
        return versionChanged;
    }

    /**
     * Both flags are set to false first, so a failed package lookup leaves them false rather than
     * null and the lookup is never retried in this process.
     */
    private static void checkVersion(Context context, @SuppressWarnings("unused") AppSession appSession) {
        newInstall = false;
        versionChanged = false;

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.info(DeviceInfo.tag, stringTable[49], e);
            return;
        }

        // versionName "2.1" with versionCode 14 gives "2.1 14"; with no stored value both flags
        // become true, while a stored "2.0 13" makes only versionChanged true.
        String version = packageInfo.versionName+" "+packageInfo.versionCode;

        String previousVersion = PreferencesProvider.getInstance().getString(context, stringTable[47], null);
        newInstall = previousVersion == null;

        // A null previous value already counts as changed, and the new version string is written
        // only on this branch.
        if (previousVersion == null || !version.equals(previousVersion)) {
            versionChanged = true;
            PreferencesProvider.getInstance().putString(context, stringTable[48], version);
        }
    }

    public static String getSavedToken(Context context) {
        return PreferencesProvider.getInstance().getString(context, stringTable[46], null);
    }

    /**
     * The JSON string is passed as is to an EventMessage run through runWithPreferences; nothing
     * here parses it.
     */
    public static void postEvent(Context context, String eventJson) {
        PreferencesProvider.getInstance().runWithPreferences(context, new EventMessage(eventJson));
    }

    /**
     * Looper identity decides it; a thread without a looper gets null from myLooper() and so
     * returns false.
     */
    public static boolean isOnMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean hasWindowFocus(Context context) {
        Activity a = getCurrentActivity(context);
        return a != null && a.hasWindowFocus();
    }

    /**
     * Cheap cases come first: the context itself, then the base of one ContextWrapper layer. Only
     * after that, and only when ReflectionGate.checkSession() allows, it reads the activity record
     * map by reflection and returns the activity of the first record whose stringTable[11] field
     * is false.
     */
    public static Activity getCurrentActivity(Context context) {
        int flag = Apptimize.controlFlag;
        if (context instanceof Activity) {
            return (Activity)context;
        }
        if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper)context).getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity)baseContext;
            }
        }

        // The finally block runs on every path past this check, including the early returns inside
        // the try, so each successful checkSession is paired with one releaseSession.
        if (!ReflectionGate.checkSession()) {
            return null;
        }
        try {
            // Fall back to reflection over the activity records.
            Class<?> activityThreadClass = Class.forName(stringTable[13]);
            Object activityThread = activityThreadClass.getMethod(stringTable[15]).invoke(null);

            Field activityRecordsField = activityThreadClass.getDeclaredField(stringTable[14]);
            activityRecordsField.setAccessible(true);
            Object activityRecords = activityRecordsField.get(activityThread);
            if (activityRecords == null) {
                return null;
            }

            // Map iteration order decides which record wins when several qualify; with controlFlag
            // nonzero only the first record is examined.
            for (Object activityRecord : ((Map<?, ?>) activityRecords).values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField(stringTable[11]);
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField(stringTable[12]);
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
                if (flag != 0) {
                    break;
                }
            }
        }
        catch (ClassNotFoundException e) {
            // This catch does not return, but control falls through to the final return null, so
            // the caller sees the same result as with the other catches.
            Logger.error(tag, stringTable[10], e);
        }
        catch (IllegalAccessException e) {
            Logger.error(tag, stringTable[16], e);
            return null;
        }
        catch (InvocationTargetException e) {
            Logger.error(tag, stringTable[9], e);
            return null;
        }
        catch (NoSuchFieldException e) {
            Logger.error(tag, stringTable[8], e);
            return null;
        }
        catch (NoSuchMethodException e) {
            Logger.error(tag, stringTable[7], e);
            return null;
        }
        catch (ClassCastException e) {
            Logger.error(tag, stringTable[17], e);
            return null;
        }
        catch (NullPointerException e) {
            Logger.error(tag, stringTable[6], e);
            return null;
        }
        catch (Exception e) {
            Logger.error(tag, stringTable[18], e);
            return null;
        }
        finally {
            ReflectionGate.releaseSession();
        }

        return null;
    }

    /**
     * Synchronized so concurrent first calls run checkDebuggable only once.
     */
    public synchronized static boolean isDebuggable(Context context, AppSession appSession) {
        if (debuggable == null) {
            debuggable = checkDebuggable(context, appSession);
        }
        return debuggable;
    }

    /**
     * True at once when the manifest debuggable flag is set; otherwise each signing signature is
     * parsed as a certificate with the factory type named by stringTable[20], its subject name is
     * split into a set, and true is returned when that set holds all requiredCertTokens.
     */
    private static boolean checkDebuggable(Context context, AppSession appSession) {
        int flag = Apptimize.controlFlag;
    // Check for debuggable flag:
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.severe(DeviceInfo.tag, stringTable[22], e);
            return false;
        }

        final CertificateFactory certFactory;
        try {
            certFactory = CertificateFactory.getInstance(DeviceInfo.stringTable[20]);
        } catch (CertificateException e) {
            Logger.severe(DeviceInfo.tag, stringTable[23], e);
            return false;
        }

        for(Signature signature : packageInfo.signatures) {
            try {
                final X509Certificate cert = (X509Certificate) certFactory.generateCertificate(
                        new ByteArrayInputStream(signature.toByteArray()));
                Set<String> tokens = new HashSet<>(Arrays.asList(
                        cert.getSubjectX500Principal().getName().split("")));
                if (tokens.containsAll(requiredCertTokens)) {
                    return true;
                } else if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                        && appSession != null) {
                    appSession.getEventLog().record(EventType.UNTRUSTED_CERTIFICATE, new CertificateEvent(cert));
                }
            } catch (CertificateException e) {
                // A signature that fails to parse is logged and skipped, and the loop continues
                // unless controlFlag is nonzero.
                Logger.warn(DeviceInfo.tag, DeviceInfo.stringTable[21], e);
            }
            if (flag != 0) {
                return false;
            }
        }
        return false;
    }

    public static String getDeviceName(ApptimizeOptions options, String deviceId) {
        // A configured name wins; otherwise the model plus the first six characters of deviceId,
        // so model "X1" with id "a1b2c3d4" gives "X1 a1b2c3". An id shorter than six characters
        // makes substring throw.
        return options.getDeviceName() != null ? options.getDeviceName() : Build.MODEL + " " + deviceId.substring(0, 6);
    }

    /**
     * Builds a five-entry object: two keys map to fixed stringTable values, the others to the OS
     * release string, driverLoaded and the app version name, which may be the fallback from
     * getAppVersionName.
     */
    public static JSONObject getDeviceInfo(Context context, boolean driverLoaded) throws JSONException {
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put(stringTable[44], stringTable[39]);
        deviceInfo.put(stringTable[43], stringTable[38]);
        deviceInfo.put(stringTable[42], Build.VERSION.RELEASE);
        deviceInfo.put(stringTable[40], driverLoaded);
        deviceInfo.put(stringTable[41], getAppVersionName(context));
        return deviceInfo;
    }

    /**
     * Not synchronized, but concurrent first calls compute the same value from Build constants, so
     * the race only repeats work.
     */
    public static String getCpuAbi() {
        if (cpuAbi != null) {
            return cpuAbi;
        }
        // Below Lollipop, with controlFlag zero, the single legacy Build.CPU_ABI is used;
        // otherwise the first and most preferred entry of SUPPORTED_ABIS.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Apptimize.controlFlag == 0) {
            cpuAbi = Build.CPU_ABI;
        } else {
            cpuAbi = Build.SUPPORTED_ABIS[0];
        }
        return cpuAbi;
    }

    public static boolean isX86Abi() {
        String cpuAbi = getCpuAbi();
        // Needs the stringTable[33] prefix, must not equal stringTable[32] exactly, and must not
        // also pass isArmAbi.
        return cpuAbi.startsWith(stringTable[33]) && !cpuAbi.equals(stringTable[32]) && !isArmAbi();
    }

    public static boolean isArmAbi() {
        String cpuAbi = getCpuAbi();
        return cpuAbi.equals(stringTable[4]) || cpuAbi.startsWith(stringTable[5]);
    }

    public static boolean is64BitAbi() {
        String cpuAbi = getCpuAbi();
        return cpuAbi.endsWith(stringTable[0]);
    }

    public static boolean isDefaultAbi() {
        String cpuAbi = getCpuAbi();
        return cpuAbi.equals(stringTable[45]);
    }

    /**
     * On the main thread the ClipboardManager is queried directly; from any other thread a
     * ClipboardReader thread is started and this thread blocks in join, then returns whatever the
     * reader stored in the shared AtomicReference.
     */
    @SuppressLint("NewApi")
    private static ClipData readClipboard(Context context) {
        if (isOnMainThread()) {
            try {
                ClipboardManager clipboardManager = context.getSystemService(ClipboardManager.class);
                if (clipboardManager == null) {
                    Logger.notice(DeviceInfo.tag, stringTable[24]);
                    return null;
                }
                return clipboardManager.getPrimaryClip();
            } catch (SecurityException e) {
                Logger.notice(DeviceInfo.tag, stringTable[27]);
                return null;
            } catch (NullPointerException e) {
                return null;
            }
        } else {
            /* Read the clipboard on a helper thread and wait for it. */
            final AtomicReference<ClipData> result = new AtomicReference<>(null);
            ClipboardReader clipboardReader = new ClipboardReader(context, result);
            clipboardReader.start();
            try {
                clipboardReader.join();
            } catch (InterruptedException e) {
                Logger.trace(DeviceInfo.tag, stringTable[25]);
                // Restores the interrupt status for callers further up; the reader thread is not
                // stopped and may still finish later.
                Thread.currentThread().interrupt();
                return null;
            }
            return result.get();
        }
    }

    @SuppressLint("NewApi")
    public static String getClipboardText(Context context){
        ClipData clipData = readClipboard(context);
        if (clipData == null || clipData.getItemCount() == 0) {
            Logger.debug(DeviceInfo.tag, DeviceInfo.stringTable[31]);
            return null;
        }

        CharSequence clipText = clipData.getItemAt(0).getText();
        if (clipText == null) {
            return null;
        }
        return clipText.toString();
    }

    /**
     * getCurrentProcessName returns "" when it cannot find the process, so that case compares
     * unequal and yields false.
     */
    public static boolean isMainProcess(Context context) {
        try {
            PackageInfo appInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return appInfo.applicationInfo.processName.equals(DeviceInfo.getCurrentProcessName(context));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(DeviceInfo.tag, stringTable[28]);
        }
        return false;
    }

    /* Whether any activity is declared to run in a process other than the application's own. */
    public static boolean hasActivityInOtherProcess(Context context) {
        // Returns true at the first activity whose process name differs from the application's;
        // with controlFlag nonzero only the first activity is compared.
        int flag = Apptimize.controlFlag;
        try {
            PackageInfo appInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            for (ActivityInfo activityInfo : appInfo.activities) {
                if (!activityInfo.processName.equals(appInfo.applicationInfo.processName)) {
                    return true;
                }
                if (flag != 0) {
                    break;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(DeviceInfo.tag, stringTable[50]);
        }
        // Assume so when the package can't be inspected.
        return true;
    }

    /* Name of the process this code runs in, or empty if it can't be found.
     */
    public static String getCurrentProcessName(Context context) {
        // The running entry whose pid equals this process's pid supplies the name; with
        // controlFlag nonzero only the first listed process is compared.
        int flag = Apptimize.controlFlag;
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            Logger.notice(DeviceInfo.tag, DeviceInfo.stringTable[36]);
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo proc : processes) {
            if (proc.pid == android.os.Process.myPid()) {
                return proc.processName;
            }
            if (flag != 0) {
                break;
            }
        }
        Logger.notice(DeviceInfo.tag, DeviceInfo.stringTable[35]);
        return "";
    }

    /**
     * Matches serviceName exactly against each declared service's name and returns that service's
     * process name; "" when no service matches or the package lookup fails, and with controlFlag
     * nonzero only the first service is compared.
     */
    public static String getServiceProcessName(Context context, String serviceName) {
        int flag = Apptimize.controlFlag;
        PackageInfo appInfo;
        try {
            appInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SERVICES);
            if (appInfo != null && appInfo.services != null) {
                for (ServiceInfo service : appInfo.services) {
                    if (service.name != null && service.name.equals(serviceName)) {
                        return service.processName;
                    }
                    if (flag != 0) {
                        break;
                    }
                }
            }
            Logger.notice(DeviceInfo.tag, DeviceInfo.stringTable[3] + serviceName + DeviceInfo.stringTable[2]);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(DeviceInfo.tag, DeviceInfo.stringTable[1]);
        }

        return "";
    }

    /**
     * Falls back to the fixed string at stringTable[30] when the package cannot be found, so
     * callers get a non-null value in that case.
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.info(DeviceInfo.tag, stringTable[29], e);
            return stringTable[30];
        }
    }

    /**
     * Only the first character is changed and only if it is lowercase, so manufacturer "acme" with
     * model "Z10" gives "Acme Z10".
     */
    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        String model = Build.MODEL;
        return manufacturer + " " + model;
    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isActivityExplicitlyEnabled(Activity activity) {
        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    /**
     * With a main Handler the runnable is posted to the main thread and, when controlFlag is
     * nonzero, also submitted to the executor; without a Handler it goes to the executor only.
     */
    public static void postTask(TaggedRunnable task) {
        MainThreadRunnable runnable = new MainThreadRunnable(task);
        if (mainHandler != null) {
            mainHandler.post(runnable);
            if (Apptimize.controlFlag == 0) {
                return;
            }
        }
        ExecutorHolder.executor.submit(runnable);
    }

    public static File getExternalDir(){
        // The previous StrictMode policy is restored in finally, so the relaxed disk-write policy
        // never outlasts this call, even if building the path throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            return new File(Environment.getExternalStorageDirectory(), DeviceInfo.stringTable[19]);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    // Moves the thread id out of the range -256..-1 before using it as the stats tag.
    public static void tagThreadForTraffic() {
        int flag = Apptimize.controlFlag;
        // The long thread id is cast to int, so large ids wrap. Id 5 stays 5; -256 moves to -156,
        // then -56, then 44 and stops. With controlFlag nonzero at most one step is taken, so -256
        // ends at -156.
        int tag = (int)Thread.currentThread().getId();
        do {
            if (tag < -256 || tag > -1) {
                break;
            }
            tag += 100;
        } while (flag == 0);
        TrafficStats.setThreadStatsTag(tag);
    }

    /**
     * Fifty-four entries, filled once by the static block; every message, key and token index in
     * this class points into it.
     */
    static final String[] stringTable;

    /**
     * The delimiter is appended only when another element follows, so ["a","b","c"] with ", "
     * gives "a, b, c" and an empty collection gives "". With controlFlag nonzero the loop stops
     * after the first delimiter, giving "a, ".
     */
    public static String join(Collection<String> s, String delimiter)
    {
        int flag = Apptimize.controlFlag;
        StringBuilder builder = new StringBuilder();
        Iterator<String> iter = s.iterator();
        while (iter.hasNext()) {
            builder.append(iter.next());
            if (!iter.hasNext()) {
                continue;
            }
            builder.append(delimiter);
            if (flag != 0) {
                break;
            }
        }
        return builder.toString();
    }

    /**
     * Each entry is built by XORing every character with a key that cycles by position, then
     * interned; stringTable is assigned before the fields below that read from tmp, such as
     * requiredCertTokens.
     */
    static
    {
        String[] tmp = new String[54];
        for (int idx = 0; idx < tmp.length; idx++) {
            char[] in = "".toCharArray();
            int i = 0;
            while (i < in.length) {
                char cKey = in[i];
                int key;
                // The key depends on the position modulo 5: position 0 uses 80 and position 1 uses
                // 106, while position 7 uses 108, the same key as position 2.
                switch (i % 5) {
                case 0:
                	key = 80;
					break;
				case 1:
					key = 106;
					break;
				case 2:
					key = 108;
					break;
				case 3:
					key = 112;
					break;
				default:
					key = 47;
					break;
				}
                in[i] = (char) (cKey ^ key);
                i++;
            }
            tmp[idx] = new String(in).intern();
        }
        stringTable = tmp;
        tag = DeviceInfo.class.getSimpleName();
        newInstall = null;
        versionChanged = null;

        requiredCertTokens = new HashSet<>(Arrays.asList(
                tmp[51],
                tmp[53],
                tmp[52]));

        mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;
        debuggable = null;
        cpuAbi = null;
    }
}
