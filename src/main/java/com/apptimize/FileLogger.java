/*
 * Writes debug records as JSON lines to a file in the app's files directory, active only while
 * Flags.debugEnabled is set and after enable() has been called. init keeps the config and context
 * only under that flag. The log methods build a JSONObject and pass it to writeJson, which opens
 * the file in append mode on first use and prefixes each pretty-printed line with the session id
 * and a running sequence number. All state is static, and writeJson and close are synchronized on
 * the class so writing and closing cannot interleave.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileLogger
{


    /**
     * Filled by the static block below and used by index as JSON keys, filter substrings, file
     * name, charset, split pattern and log texts.
     */
    private static final String[] strings;
    private static final String logTag = FileLogger.class.getSimpleName();
    private static ApptimizeConfig config = null;
    private static Context context = null;
    private static boolean enabled = false;
    private static OutputStreamWriter writer = null;
    private static int sequence = 0;
    private static int sessionId = 0;


    /**
     * Same per-character XOR as elsewhere, with the mask chosen by position modulo 5.
     */
    static
    {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
        {
            char[] chars = encoded[n].toCharArray();
            int pos = 0;
            while (pos < chars.length)
            {
                int mask;
                switch (pos % 5)
                {
                    case 0:
                        mask = 104;
                        break;
                    case 1:
                        mask = 43;
                        break;
                    case 2:
                        mask = 95;
                        break;
                    case 3:
                        mask = 39;
                        break;
                    default:
                        mask = 122;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }






    public static void init(ApptimizeConfig config, Context context)
    {
        // Without the flag, context stays null and writeJson returns early on it, so nothing is
        // ever written.
        if (Flags.debugEnabled)
        {
            FileLogger.config = config;
            FileLogger.context = context;
        }
    }

    public static void enable()
    {
        enabled = true;
    }

    public static synchronized void close()
    {
        // The closing message is logged before enabled is cleared, because logMessage returns
        // early once enabled is false.
        logMessage(strings[5]);
        enabled = false;

        if (writer != null)
        {
            try
            {
                writer.close();
            }
            catch (IOException ignored)
            {
            }
            finally
            {
                // writer is cleared even if close fails, so a writeJson after a later enable()
                // reopens the file.
                writer = null;
            }
        }
    }

    public static void logKeyValue(String key, Object value)
    {
        if (!Flags.debugEnabled || !enabled)
            return;

        // A null value is logged as a fixed placeholder text instead of failing on toString.
        String valueString = (value == null) ? strings[20] : value
                .toString();

        // Values containing either of two marker substrings are skipped entirely rather than
        // logged.
        if (valueString.contains(strings[22]) || valueString.contains(strings[21])) {
            return;
        }

        JSONObject json;
        try
        {
            json = new JSONObject().put(key, valueString);
        }
        catch (JSONException ignored)
        {
            // If put throws, an empty object is still written, so a record line appears even when
            // its content could not be built.
            json = new JSONObject();
        }
        writeJson("", json);
    }

    public static void logWithStack(String key, Object value)
    {
        if (!Flags.debugEnabled || !enabled)
            return;

        String valueString = (value == null) ? strings[17] : value
                .toString();

        if (valueString.contains(strings[19]))
        {
            return;
        }

        JSONObject json;
        try
        {
            // The current thread's stack is stored as one string under a second key, so the record
            // shows where it was logged from.
            json = new JSONObject().put(key, valueString).put(
                    strings[18],
                    Arrays.toString(Thread.currentThread().getStackTrace()));
        }
        catch (JSONException ignored)
        {
            json = new JSONObject();
        }
        writeJson("", json);
    }

    public static void logMessage(String message)
    {
        if (!Flags.debugEnabled || !enabled)
            return;

        JSONObject json;
        try
        {
            json = new JSONObject().put(strings[4], message).put(
                    strings[3],
                    Arrays.toString(Thread.currentThread().getStackTrace()));
        }
        catch (JSONException ignored)
        {
            json = new JSONObject();
        }
        writeJson("", json);
    }

    public static void logList(String listName, List<ExperimentRecord> list)
    {
        if (!Flags.debugEnabled || !enabled)
            return;

        boolean shortCircuit = Logger.shortCircuit;
        JSONObject json = null;
        try
        {
            JSONArray array = new JSONArray();
            for (ExperimentRecord row : list)
            {
                array.put(row.toJson());
                // When Logger.shortCircuit is set, the loop stops after the first record, so at
                // most one row lands in the array.
                if (shortCircuit) break;
            }
            json = new JSONObject().put(strings[0], listName).put(
                    strings[2],
                    Arrays.toString(Thread.currentThread().getStackTrace()))
                    .put(strings[1], array);
        }
        catch (JSONException ignored)
        {
            json = new JSONObject();
        }
        writeJson("", json);
    }

    public static synchronized void writeJson(String pad, JSONObject json)
    {
        // context is checked because init leaves it null when the debug flag is off.
        if (!Flags.debugEnabled || !enabled || context == null)
            return;

        // The file is opened lazily on the first write; if opening fails, writer stays null, this
        // record is skipped and the next call tries again.
        if (writer == null)
        {
            try
            {
                Logger.debug(logTag, strings[6] + context.getFilesDir().getAbsolutePath());
                File file = new File(context.getFilesDir().getAbsolutePath(), strings[15]);
                writer = new OutputStreamWriter(new FileOutputStream(file, true), strings[13]);
                System.out.println(strings[11] + writer + strings[12] + file);
                sessionId = config.getSession().getId();
                // logMessage re-enters writeJson on the same thread (the class lock is reentrant)
                // and finds writer set, so the session line is written before the current record;
                // if getSession throws, the writer stays open and sessionId keeps its old value.
                logMessage(strings[14] + sessionId);
            }
            catch (Exception e)
            {
                Logger.warn(logTag, strings[7], e);
            }
        }

        if (writer != null)
        {
            try
            {
                // The JSON is pretty-printed with a four-space indent and split into lines so each
                // line gets its own prefix.
                String[] lines = json.toString(4).split(strings[9]);
                for (int i = 0; i < lines.length; ++i)
                {
                    // Session id and sequence are joined with no separator, e.g. session 12 and
                    // sequence 3 give "123"; sequence grows per line, not per record, and is never
                    // reset when the file is reopened.
                    String line = pad + sessionId + "" + sequence + strings[10] + lines[i];
                    sequence++;
                    if (writer != null)
                    {
                        // Write failures are swallowed per line, so one failed line does not stop
                        // the rest.
                        try
                        {
                            writer.write(line + "\n");
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                }
                try
                {
                    writer.flush();
                }
                catch (Exception ignored)
                {
                }
            }
            catch (JSONException e)
            {
                // If pretty-printing throws, the record goes to the warning log instead of the
                // file.
                Logger.warn(logTag, strings[8] + pad + strings[16] + json, e);
            }
        }
    }

}
