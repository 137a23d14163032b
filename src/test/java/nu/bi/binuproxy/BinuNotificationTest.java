/*
 * Robolectric tests of BinuProxy's message polling: enableNotification schedules a unique
 * WorkManager job, and BinuWorker fetches queued messages from the messageUrl kept in the
 * BINU_NOTIFICATION preferences and posts them as notifications. setUp starts the app, makes
 * WorkManager run everything inline and points messageUrl at the local ProxyServer, to which queue
 * posts messages. poll forces a worker run by replacing the unique work with one due now, and
 * states reads the work's states afterwards.
 */
package nu.bi.binuproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.Configuration;
import androidx.work.ExistingWorkPolicy;
import androidx.work.State;
import androidx.work.WorkManager;
import androidx.work.WorkStatus;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.lordera.radioapp.activities.AppHost;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinuNotificationTest {
    private Activity activity;
    private SharedPreferences prefs;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        activity = AppHost.start(null).get();
        Context context = activity.getApplicationContext();
        // WorkManager on this thread with an in-memory database, as WorkManager's tests run it
        WorkManagerTaskExecutor.getInstance().setTaskExecutor(new TaskExecutor() {
            @Override
            public void postToMainThread(Runnable runnable) {
                runnable.run();
            }

            @Override
            public void executeOnBackgroundThread(Runnable runnable) {
                runnable.run();
            }
        });
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context,
                new Configuration.Builder().setExecutor(Runnable::run).build(), true));
        prefs = context.getSharedPreferences("BINU_NOTIFICATION", Context.MODE_PRIVATE);
        prefs.edit().putString("messageUrl", AppHost.proxy().getUrl() + "/message").commit();
        notifications = context.getSystemService(NotificationManager.class);
    }

    private static void queue(String message) throws Exception {
        new OkHttpClient().newCall(new Request.Builder().url(AppHost.proxy().getUrl() + "/message")
                .post(RequestBody.create(null, message)).build()).execute().close();
    }

    /** The states of the unique work, read off the main thread as WorkManager requires. */
    private static List<State> states() throws Exception {
        // Sorted by enum order, so the lists the tests compare do not depend on the order
        // WorkManager returns, e.g. ENQUEUED always before SUCCEEDED.
        return Executors.newSingleThreadExecutor().submit(() -> WorkManager.getInstance().synchronous()
                .getStatusesForUniqueWorkSync("BINU.1001").stream().map(WorkStatus::getState).sorted()
                .collect(Collectors.toList())).get();
    }

    /** Runs the worker now, as the job scheduler does once the delay has passed. */
    private static List<State> poll() throws Exception {
        // A delay of 0 with REPLACE swaps any pending run for one that, with the inline executors,
        // runs before this returns.
        BinuWorker.enqueueRequest(1001, 0, ExistingWorkPolicy.REPLACE);
        return states();
    }

    @Test
    public void enabledPollPostsEachMessageWithTheGivenIcon() throws Exception {
        BinuProxy.getSettings().enableNotification(activity, android.R.drawable.stat_notify_chat, null);
        // The test expects an interval of 120 stored, two notification channels and exactly one
        // enqueued run.
        assertEquals(120, prefs.getLong("interval", 0));
        assertEquals(2, shadowOf(notifications).getNotificationChannels().size());
        assertEquals(Arrays.asList(State.ENQUEUED), states());
        queue("{\"id\":1,\"title\":\"News\",\"uri\":\"http://radio.service.example/1\"}");
        queue("{\"id\":2,\"title\":\"Sport\"}");
        // The forced run succeeds and leaves a next run enqueued, so polling reschedules itself.
        assertEquals(Arrays.asList(State.ENQUEUED, State.SUCCEEDED), poll());

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(2, posted.size());
        // Notifications are found by message id, 1 here; the tap intent carries the message's uri
        // as data, while message 2, sent without uri, gets no data.
        Notification news = shadowOf(notifications).getNotification(1);
        assertEquals(android.R.drawable.stat_notify_chat, news.getSmallIcon().getResId());
        assertEquals("msg #1 Title: News", news.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(news.contentIntent).getSavedIntent();
        assertEquals("com.lordera.radioapp.NOTIFICATION", tap.getAction());
        assertEquals("http://radio.service.example/1", tap.getDataString());
        assertNull(shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntent().getData());
    }

    @Test
    public void disableCancelsThePollAndAWorkerRunAfterItStops() throws Exception {
        BinuProxy.getSettings().enableNotification(activity, android.R.drawable.stat_notify_chat, null);
        BinuProxy.getSettings().disableNotification(activity);
        assertFalse(prefs.getBoolean("enabled", true));
        assertEquals(Arrays.asList(State.CANCELLED), states());
        // After disable, a forced run still succeeds but leaves no new run enqueued.
        assertEquals(Arrays.asList(State.SUCCEEDED), poll());
    }

    @Test
    public void quietHoursKeepMessagesUnposted() throws Exception {
        assertTrue(BinuNotification.getSuspendTimes(activity).isEmpty());
        // 00:00 to 23:59 covers almost the whole day, so the polled message is not posted.
        BinuNotification.suspendAt(activity, Arrays.asList(new TimeRange("00:00", "23:59")));
        assertEquals("00:00-23:59", BinuNotification.getSuspendTimes(activity).get(0).toString());
        queue("{\"id\":3,\"title\":\"Quiet\"}");
        poll();
        assertEquals(0, shadowOf(notifications).size());
        BinuNotification.clearSuspendTime(activity);
        assertTrue(BinuNotification.getSuspendTimes(activity).isEmpty());
    }

    @Test
    public void serverErrorsRetryUpToFiveTimesAndInvalidJsonFails() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("not json"));
        // The server answers 500, 500, then a body that is not JSON, one per poll; appId is stored
        // as well, and the test expects it sent in the app header.
        prefs.edit().putInt("appId", 1001).putString("messageUrl", server.url("/message").toString()).commit();
        assertEquals(Arrays.asList(State.ENQUEUED), poll());
        // The first 500 counts one retry and leaves a run enqueued.
        assertEquals(1, prefs.getInt("retries", 0));
        assertEquals("1001", server.takeRequest().getHeader("app"));

        // With retries already at 5, the second 500 makes the worker give up: retries goes back to
        // 0 and a fresh poll is enqueued.
        prefs.edit().putInt("retries", 5).commit();
        assertEquals(Arrays.asList(State.ENQUEUED), poll()); // gave up; the next poll is queued anew
        assertEquals(0, prefs.getInt("retries", -1));
        // The third poll gets the non-JSON body, and again only an enqueued run remains.
        assertEquals(Arrays.asList(State.ENQUEUED), poll());
        server.shutdown();
    }

    @Test(expected = IllegalArgumentException.class)
    public void timeRangeUnderThirtyMinutesIsRejected() {
        // The test expects the constructor to throw for this 20-minute range.
        new TimeRange("10:00", "10:20");
    }
}
