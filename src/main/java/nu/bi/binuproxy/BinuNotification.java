/*
 * Runs a notification feature whose state lives in one private preferences file. enable creates
 * the channels, stores the app id, icon, target action and interval, and passes the id and
 * interval to BinuWorker.enqueueRequest; disable clears the flag and cancels the unique work named
 * from the stored app id. createNotification posts a notification built from JSON unless the
 * current time falls in a stored suspend range, and uses the icon and target saved by enable,
 * falling back to defaults when enable never ran. Suspend ranges are kept as one comma-separated
 * string written by suspendAt and read by getSuspendTimes.
 */
package nu.bi.binuproxy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class BinuNotification {
    /**
     * Name of the preferences file shared by every method here.
     */
    private static final String BINU_NOTIFICATION = "BINU_NOTIFICATION";

    public enum BinuChannel {
        /**
         * Each id becomes a notification channel id; createNotification posts only to DEFAULT.
         */
        DEFAULT("binu_main", "main", "default channel"), OTHER("binu_other", "other", "other channel");

        final String id;
        final String name;
        final String description;

        BinuChannel(String id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }
    }

    private BinuNotification() {
    }

    static void enable(@NonNull Context context, int appId, @DrawableRes int smallIcon, long interval, @Nullable String target) {
        SharedPreferences prefs = context.getSharedPreferences(BINU_NOTIFICATION, Context.MODE_PRIVATE);
        // Once enabled, later calls return here without updating the stored values, until disable
        // clears the flag.
        if (prefs.getBoolean("enabled", false)) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            notificationManager != null) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            for (BinuChannel channel : BinuChannel.values()) {
                NotificationChannel ch;
                ch = new NotificationChannel(channel.id, channel.name, NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription(channel.description);

                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                notificationManager.createNotificationChannel(ch);
            }
        }

        if (target == null) {
            // With no target the action defaults to the package name plus ".NOTIFICATION", the
            // same fallback createNotification uses.
            target = context.getPackageName() + ".NOTIFICATION";
        }

        // Raises short intervals to 120, e.g. 60 becomes 120 while 300 stays 300.
        interval = Math.max(interval, 120L);
        prefs.edit().
                putInt("appId", appId).
                putInt("smallIcon", smallIcon).
                putString("target", target).
                putLong("interval", interval).
                putBoolean("enabled", true).
                apply();
        BinuWorker.enqueueRequest(appId, interval, null);
    }

    static void disable(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BINU_NOTIFICATION, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("enabled", false).apply();
        // -1 means enable never stored an id, so there is nothing to cancel.
        int appId = prefs.getInt("appId", -1);

        if (appId >= 0) {
            // For app id 7 the cancelled work name is "BINU.7".
            String tag = "BINU." + Integer.toString(appId);

            WorkManager.getInstance().cancelUniqueWork(tag);
        }
    }

    static void createNotification(Context context, JSONObject json) {
        // A missing id reads as 0 and, like any non-positive id, posts nothing; suspend ranges are
        // checked first.
        int id = json.optInt("id");
        Calendar now = Calendar.getInstance();
        for (TimeRange range : getSuspendTimes(context)) {
            if (range.contains(now)) {
                return;
            }
        }
        if (id > 0) {
            String title = json.optString("title", "<no title>");
            String description = json.optString("description", "");
            String body = json.optString("body");
            // A null fallback leaves the intent without data when the JSON has no uri.
            String uri = json.optString("uri", null);
            SharedPreferences prefs = context.getSharedPreferences(BINU_NOTIFICATION, Context.MODE_PRIVATE);
            String target = prefs.getString("target", context.getPackageName() + ".NOTIFICATION");
            int priority = NotificationCompat.PRIORITY_DEFAULT;

            Intent intent = new Intent(target);

            if (uri != null) {
                intent.setData(Uri.parse(uri));
            }

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntentWithParentStack(intent);
            // Request code 0 with FLAG_UPDATE_CURRENT makes a matching existing PendingIntent be
            // reused with its extras replaced.
            PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(context, BinuChannel.DEFAULT.id)
                    .setSmallIcon(prefs.getInt("smallIcon", android.R.drawable.ic_dialog_alert))
                    .setContentTitle("msg #" + id + " Title: " + title)
                    .setContentText("test #" + body)
                    .setContentInfo(description)
                    .setPriority(priority)
                    .setContentIntent(contentIntent)
                    .setGroup(target)
                    .setAutoCancel(true)
                    .build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // notificationId is a unique int for each notification
            NotificationManagerCompat.from(context).notify(id, notification);
        }
    }

    public static void clearSuspendTime(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BINU_NOTIFICATION, Context.MODE_PRIVATE);
        // Removes every stored range at once; there is no way to drop a single range.
        if (prefs.contains("suspend")) {
            prefs.edit().
                    remove("suspend").
                    apply();
        }
    }
    public static List<TimeRange> getSuspendTimes(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BINU_NOTIFICATION, Context.MODE_PRIVATE);
        List<TimeRange> list = new ArrayList<>();
        // An unset value splits into one empty entry, which is skipped, giving an empty list; an
        // entry without "-" throws ArrayIndexOutOfBoundsException.
        for (String range: prefs.getString("suspend", "").split(",")) {
            if (range.isEmpty()) continue;
            String[] startStop = range.split("-");
            list.add(new TimeRange(startStop[0], startStop[1]));
        }

        return list;
    }


    /**
     * Suspend notifications during the specified timerange
     */
    public static void suspendAt(@NonNull Context context, @NonNull List<TimeRange> times) {
        SharedPreferences prefs = context.getSharedPreferences(BINU_NOTIFICATION, Context.MODE_PRIVATE);
        // The stored list is replaced, not extended; an empty list leaves the old ranges in place,
        // so clearing needs clearSuspendTime.
        if (prefs != null && !times.isEmpty()) {
            prefs.edit().
                    putString("suspend", TextUtils.join(",", times)).
                    apply();
        }
    }
}
