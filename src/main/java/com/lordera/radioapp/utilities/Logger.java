/*
 * Appends timestamped lines to a log file under external storage, echoing them to Logcat when a
 * tag is set, and writes a header with the device and app version. The constructor resolves the
 * file, then compares the app version read from PackageManager with the one saved in the
 * pref_logger preferences to decide whether to write a fuller header and save the new version.
 * Both log methods open the file per call and return at once when disable is set, which is the
 * only guard against logFile staying null after an early return from the constructor.
 */
package com.lordera.radioapp.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.lordera.radioapp.activities.MyApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger
{

    public static final String LOGGER_PREF = "pref_logger";
    public static final String KEY_APP_VERSION = "app_version";
    /**
     * Checked on every log call; when true at construction the file is never resolved, so turning
     * it off later would make writes fail.
     */
    public boolean disable = false;
    /**
     * When null or empty, log(String) writes to the file only and skips Logcat.
     */
    String TAG;

    public File logFile;

    public Logger(String logsDir, String fileName, boolean disableLog)
    {
        this(logsDir, fileName, disableLog, null);
    }

    public Logger(String logsDir, String fileName, boolean disableLog, String tag)
    {
        TAG = tag;
        disable = disableLog;
        if (disable)
            return;
        // mkdir creates only the last directory level; a failed mkdir or createNewFile is only
        // printed, and later writes then fail inside log's catch.
        logFile = new File(Environment.getExternalStorageDirectory() + "/" + logsDir + "/");
        if (!logFile.exists())
        {
            logFile.mkdir();
        }
        logFile = new File(logFile, fileName);
        boolean hasFile = logFile.exists();
        boolean newApplog = false;
        if (!hasFile)
        {
            newApplog = true;
            try
            {
                logFile.createNewFile();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // The saved version defaults to "" when never stored, so the first run always takes the
        // header branch, e.g. "" versus "1.0" compares unequal.
        String previousVersion = getVersion();
        String appVersion = getAppversion();
        // These two lines are written on every construction, so when the header branch runs they
        // appear twice.
        log(getDeviceName());
        log(getAndroidVersion());
        if (newApplog || TextUtils.isEmpty(appVersion) || !appVersion.equals(previousVersion))
        {
            // The marker is written only when the file already existed, marking a version change
            // inside an existing log rather than a fresh file.
            if (hasFile)
                log("-------New App Version----Code Version:   " + getAppversionCode());
            setVersion(appVersion);
            log("App version " + appVersion);
            log(getDeviceName());
            log(getAndroidVersion());
        }
    }

    public void log(String text)
    {
        log(TAG, text);
    }

    public void log(String tag, String text)
    {
        if (disable)
            return;
        // The file is written whether or not a tag exists.
        if (!TextUtils.isEmpty(tag))
            Log.v(tag, text);
        // Opening in append mode and closing on every line, a failed write included, keeps earlier
        // lines on disk if the process dies, at the cost of one open per line.
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)))
        {
            buf.append(Logger.getdateTime());
            buf.append("  ");
            buf.append(text);
            buf.newLine();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Unlike log(String), nothing goes to Logcat and the text is only the stack frames.
     */
    public void log(Throwable throwable)
    {
        if (disable)
            return;
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)))
        {
            buf.append(Logger.getdateTime());
            buf.append("  ");
            buf.append(stackTraceToString(throwable));
            buf.newLine();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public static String getdateTime()
    {
        // Day/month with a 12-hour clock and no year, e.g. "5/3 02:07:09 PM"; a new formatter per
        // call uses the default locale.
        String dateFormat = "d/M hh:mm:ss a";

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        String date = sdf.format(new Date());
        return date;
    }

    public static String stackTraceToString(Throwable e)
    {
        StringBuilder sb = new StringBuilder();
        // Only frames are collected, one per line; the message, exception type and causes are not
        // included.
        for (StackTraceElement element : e.getStackTrace())
        {
            sb.append(element.toString());
            sb.append("\n");
        }
        return sb.toString();
    }


    public static String getAppversion()
    {
        String versionName = "";
        try
        {
            PackageInfo pInfo = MyApplication.getInstance().getPackageManager().getPackageInfo(MyApplication.getInstance().getPackageName(), 0);
            versionName = pInfo.versionName;
            // An empty name falls back to the version code, e.g. "42"; a missing package gives
            // "NA".
            if (TextUtils.isEmpty(versionName))
            {
                versionName = getAppversionCode();
            }
        } catch (PackageManager.NameNotFoundException e1)
        {
            versionName = "NA";
        }
        return versionName;
    }

    public static String getAppversionCode()
    {
        String versionCode = "";
        try
        {
            PackageInfo pInfo = MyApplication.getInstance().getPackageManager().getPackageInfo(MyApplication.getInstance().getPackageName(), 0);
            versionCode = String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e1)
        {
            versionCode = "NA";
        }
        return versionCode;
    }

    public static String getVersion()
    {
        // Reads and writes use the same file and key, so setVersion's value is what the next
        // construction compares against.
        SharedPreferences pref = MyApplication.getInstance().getSharedPreferences(LOGGER_PREF, Context.MODE_MULTI_PROCESS);
        return pref.getString(KEY_APP_VERSION, "");
    }

    public static void setVersion(String version)
    {
        SharedPreferences pref = MyApplication.getInstance().getSharedPreferences(LOGGER_PREF, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_APP_VERSION, version);
        // commit writes synchronously, so the new version is stored before the header lines are
        // logged.
        editor.commit();
    }


    /**
     * Returns the consumer friendly device name
     */
    public static String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive: "HTC" with "HTC One" gives "HTC One", while "samsung"
        // with "SM-G960F" gives "Samsung SM-G960F".
        if (model.startsWith(manufacturer))
        {
            return capitalize(model);
        }
        else
        {
            return capitalize(manufacturer) + " " + model;
        }
    }


    private static String capitalize(String s)
    {
        // Null or empty input returns ""; only the first character is changed, the rest is kept as
        // is.
        if (TextUtils.isEmpty(s))
        {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first))
        {
            return s;
        }
        else
        {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String getAndroidVersion()
    {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        // For SDK 28 with release "9" this returns "Android SDK: 28 (9)".
        return "Android SDK: " + sdkVersion + " (" + release + ")";
    }

}
