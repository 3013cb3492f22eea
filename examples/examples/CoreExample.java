/*
 * Does the core SDK's part for the rtt and push-amp modules, under Robolectric, against the
 * campaign server stand-in serving CAMPAIGNS.json. Not a test; HostExample's main runs it.
 *
 *   examples/run rtt CAMPAIGNS.json EVENTS.json  loads the file's rtt campaigns through the module's
 *                                                sync and hands each event to EventProcessor
 *   examples/run background CAMPAIGNS.json       initialises the rtt module, sends the app to the
 *                                                background and runs the sync work it enqueues
 *   examples/run pushamp CAMPAIGNS.json          runs the push-amp sync worker, then tells the
 *                                                push-amp observer of a logout and another state
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.moengage.core.internal.SdkInstanceManager;
import com.moengage.core.internal.collection.Data;
import com.moengage.core.internal.lifecycle.LifecycleManager;
import com.moengage.core.internal.model.SdkConfig;
import com.moengage.core.internal.model.SdkInstance;
import com.moengage.core.internal.model.database.DataAccessor;
import com.moengage.core.internal.notifier.state.State;
import com.moengage.core.internal.notifier.state.UserStateData;
import com.moengage.core.internal.notifier.state.UserStateNotifier;
import com.moengage.pushamp.internal.PushAmpController;
import com.moengage.pushamp.internal.observers.PushAmpUserStateObserver;
import com.moengage.pushamp.internal.work.PushAmpSyncWorker;
import com.moengage.rtt.internal.EventProcessor;
import com.moengage.rtt.internal.RttInstanceProvider;
import com.moengage.rtt.internal.RttModuleManager;
import com.moengage.rtt.internal.repository.local.LocalRepositoryImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.CampaignServer;

public class CoreExample {
    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            // HostExample.main puts the arguments here: args[0] picks the example, args[1] is the
            // campaigns file and, for rtt, args[2] is the events file.
            String[] args = (String[]) System.getProperties().get("example.args");
            Application context = RuntimeEnvironment.getApplication();
            // The server comes first because the SDK instance's config is built from its url.
            CampaignServer server = new CampaignServer(Paths.get(args[1]));
            SdkInstance instance = instance(server);
            // The synchronous executor runs enqueued work on the calling thread, so the work
            // finishes before the next step reads its results; this must happen before any
            // WorkManager.getInstance call below.
            WorkManagerTestInitHelper.initializeTestWorkManager(context,
                    new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
            switch (args[0]) {
                case "rtt":
                    LocalRepositoryImpl local = syncCampaigns(context, instance);
                    System.out.println("stored: " + local.getStoredCampaigns());
                    JSONArray events = new JSONObject(read(args[2])).getJSONArray("events");
                    for (int i = 0; i < events.length(); i++) {
                        // Logs under the demo tag are counted before the event, so only the lines
                        // this event adds are printed as reasons.
                        int logs = ShadowLog.getLogsForTag("MoEngage_demo").size();
                        // Notifications are snapshotted before the event; what is left after
                        // removeAll is what this event added.
                        List<Notification> before = notifications(context);
                        new EventProcessor(instance).processEvent(context, new Data(events.getJSONObject(i)));
                        // Runs tasks already due on the main looper; tasks posted with a delay
                        // stay queued.
                        shadowOf(Looper.getMainLooper()).idle();
                        System.out.println("event " + events.getJSONObject(i).optString("eventName") + ":");
                        List<Notification> shown = notifications(context);
                        shown.removeAll(before);
                        if (!shown.isEmpty()) {
                            shown.forEach(CoreExample::print);
                        } else {
                            List<ShadowLog.LogItem> why = ShadowLog.getLogsForTag("MoEngage_demo");
                            why.subList(logs, why.size()).forEach(log -> System.out.println("  no notification: " + log.msg));
                        }
                    }
                    break;
                case "background":
                    // The module is initialised first; reading the unique work afterwards depends
                    // on the background call having enqueued it.
                    RttModuleManager.INSTANCE.initialiseModule();
                    LifecycleManager.INSTANCE.onAppBackground(context);
                    WorkInfo work = syncWork(context);
                    System.out.println("enqueued " + work.getId() + " with delay " + work.getInitialDelayMillis() + " ms");
                    // Marking the constraints and the initial delay as met lets the queued work
                    // run, and the synchronous executor finishes it before the stored campaigns
                    // are printed.
                    WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());
                    WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(work.getId());
                    System.out.println("stored: " + new LocalRepositoryImpl(context, new DataAccessor(context, instance), instance).getStoredCampaigns());
                    // The unique work is read again to show what is queued after the run.
                    WorkInfo next = syncWork(context);
                    System.out.println("next: " + next.getId() + " " + next.getState() + " with delay " + next.getInitialDelayMillis() + " ms");
                    break;
                case "pushamp":
                    // The observer is registered under the id "demo", which the notifications
                    // below also carry.
                    UserStateNotifier.INSTANCE.addObserver("demo", new PushAmpUserStateObserver(context, instance));
                    // Waits on the enqueue's result, so the worker has run before notifications
                    // and sync time are read.
                    WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(PushAmpSyncWorker.class)).getResult().get();
                    notifications(context).forEach(CoreExample::print);
                    System.out.println("sync time: " + syncTime(context, instance));
                    // Each state is followed by a read of the sync time, so the output shows which
                    // state clears it.
                    UserStateNotifier.INSTANCE.notifyObservers(new UserStateData(State.LOGOUT_COMPLETED, "demo"));
                    System.out.println("after LOGOUT_COMPLETED, sync time: " + syncTime(context, instance));
                    UserStateNotifier.INSTANCE.notifyObservers(new UserStateData(State.LOGOUT_STARTED, "demo"));
                    System.out.println("after LOGOUT_STARTED, sync time: " + syncTime(context, instance));
                    break;
                default:
                    throw new IllegalArgumentException("unknown example " + args[0]);
            }
            // The server is stopped only when no step above threw.
            server.stop();
        }
    }

    /** The SDK instance "demo", pointed at the campaign server, as the core would initialise it. */
    public static SdkInstance instance(CampaignServer server) {
        // "demo" must match the id used with the user state observer and notifications in the
        // pushamp case.
        SdkInstance instance = new SdkInstance("demo", new SdkConfig(server.url()));
        // Registration makes the instance visible to SdkInstanceManager.getAllInstances, which
        // BackgroundSyncManager walks.
        SdkInstanceManager.INSTANCE.addInstance(instance);
        return instance;
    }

    /** Loads the campaign server's rtt campaigns through the module's own sync, as the background work does. */
    public static LocalRepositoryImpl syncCampaigns(Context context, SdkInstance instance) {
        // The sync writes to the instance's storage; the returned repository is a fresh one over
        // that same storage.
        RttInstanceProvider.INSTANCE.getControllerForInstance(instance).onBackgroundSync(context);
        return new LocalRepositoryImpl(context, new DataAccessor(context, instance), instance);
    }

    /**
     * Copied into an ArrayList so that callers can removeAll without touching the shadow's own
     * list.
     */
    public static List<Notification> notifications(Context context) {
        return new ArrayList<>(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications());
    }

    public static WorkInfo syncWork(Context context) throws Exception {
        // The name must match the unique work the rtt module enqueues; get(0) throws when nothing
        // was enqueued under it.
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork("RTT_BACKGROUND_DATA_SYNC_WORKER").get().get(0);
    }

    private static long syncTime(Context context, SdkInstance instance) {
        // Reads the key that PushAmpController.syncCampaigns writes and onLogout removes; it is 0
        // when the key is absent.
        return new DataAccessor(context, instance).getPreference().getLong(PushAmpController.LAST_SYNC_TIME, 0);
    }

    private static void print(Notification notification) {
        System.out.println("  notification posted: " + shadowOf(notification).getContentTitle() + " / "
                + shadowOf(notification).getContentText());
    }

    private static String read(String file) throws Exception {
        // Decodes the bytes with the platform's default charset.
        return new String(Files.readAllBytes(Paths.get(file)));
    }
}
