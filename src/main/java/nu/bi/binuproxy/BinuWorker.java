/*
 * Fetches notification messages for one app id in the background and posts each one as a
 * notification. enqueueRequest schedules a unique one-time job per app id; doWork reads the app
 * id, message URL, interval, retry count and enabled flag from the BINU_NOTIFICATION preferences,
 * requests the message list, and then enqueues its own next run, so the job runs as a
 * self-renewing chain. The retry count is kept in those preferences between runs.
 */
package nu.bi.binuproxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Version;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BinuWorker extends Worker {

    /**
     * One client is shared by every run, so connections and threads are reused.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    /**
     * delaySeconds is both the first delay and the base of the exponential backoff; with a null
     * policy KEEP applies, so a pending job with the same name stays and the new request is
     * dropped.
     */
    static void enqueueRequest(int appId, long delaySeconds, @Nullable ExistingWorkPolicy workPolicy) {
        WorkManager workManager = WorkManager.getInstance();

        // -1 is the value doWork reads when no app id is stored, so the chain stops here.
        if(appId == -1) {
            return;
        }

        // One unique work name per app, e.g. app 42 gives "BINU.42".
        String tag = "BINU."+appId;
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(BinuWorker.class)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, delaySeconds, TimeUnit.SECONDS)
                .addTag(tag)
                .build();

        Log.v("BinuWorker", String.format("enqueueRequest: new job %s (%s)", oneTimeWorkRequest.getId(), tag));

        workManager
                .beginUniqueWork(tag, workPolicy == null ? ExistingWorkPolicy.KEEP : workPolicy, oneTimeWorkRequest)
                .enqueue();
    }

    @NonNull
    @Override
    public WorkerResult doWork() {

        Context context = getApplicationContext();

        SharedPreferences sharedPreferences = context.getSharedPreferences("BINU_NOTIFICATION", Context.MODE_PRIVATE);
        int appId = sharedPreferences.getInt("appId", -1);

        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Formatted as the OkHttp user agent, then "notification/42 (<ANDROID_ID>)" for app 42.
        String userAgent = String.format(Locale.US, "%s notification/%d (%s)",
                            Version.userAgent(),
                            appId,
                            deviceId);

        Request request = new Request.Builder()
                .url(sharedPreferences.getString("messageUrl", "http://203.0.113.10/message"))
                .header("User-Agent", userAgent)
                .addHeader("app", Integer.toString(appId))
                .addHeader("user", deviceId)
                .build();

        // Seconds until the next fetch, 120 when not set.
        long interval = sharedPreferences.getLong("interval", 120);
        WorkerResult result;
        int retries = sharedPreferences.getInt("retries", 0);
        // try-with-resources closes the response on every path.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.e("BinuWorker", "doWork: server returned unexpected code: "+response);
                // Non-2xx answers become an IOException so they go through the retry count below.
                throw new IOException(String.format("%d %s", response.code(), response.message()));
            }

            ResponseBody body = response.body();

            try {
                // The top level must be a JSON array; a null body becomes "" and fails parsing.
                JSONArray jsonArray = new JSONArray(body == null ? "" : body.string());
                Log.v("BinuWorker", "onResponse: message count="+jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject messageJson = jsonArray.getJSONObject(i);
                    BinuNotification.createNotification(context, messageJson);
                }

                result = WorkerResult.SUCCESS;
            } catch (JSONException jsonEx) {
                Log.e("BinuWorker", "onSuccess: server returned invalid response.", jsonEx);
                // Malformed JSON is not retried, since the server did answer.
                result = WorkerResult.FAILURE;
            }
            // Reached after success and after a JSON failure, so a reply of any kind clears the
            // count.
            retries = 0;

        } catch (IOException reqEx) {
            //TODO Consider if it's a good idea to show a notification that messages has delivery errors
            retries++;
            Log.e("BinuWorker", "doWork: server error "+"[retries="+retries+"]", reqEx);

            // the retry counter starts over once the job gives up
            if (retries > 5) {
                result = WorkerResult.FAILURE;
                retries = 0;
            } else {
                // Runs 1 to 5 return RETRY; the sixth failure in a row returns FAILURE and clears
                // the count.
                result = WorkerResult.RETRY;
            }

        }

        // When disabled no new job is queued and the chain ends; RETRY relies on WorkManager
        // rescheduling the same work with backoff.
        if(sharedPreferences.getBoolean("enabled", true)) {
            if(result != WorkerResult.RETRY) {
                // work appended to a failed run would fail with it, so a failure starts anew
                enqueueRequest(appId, interval, result == WorkerResult.FAILURE ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.APPEND);
            }
        }

        // Saved on every outcome so the count survives between runs and process restarts.
        sharedPreferences.edit().putInt("retries", retries).apply();

        return result;
    }
}
