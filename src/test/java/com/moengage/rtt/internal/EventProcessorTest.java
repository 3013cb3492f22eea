/*
 * Checks how tracked events turn synced trigger campaigns into posted notifications, using
 * campaigns served by a local campaign server. Each test first calls serve, which builds a fresh
 * fixture with its own SDK instance and syncs the campaigns into a local repository. Then track
 * runs one event through EventProcessor, drains the main looper and reads back every notification
 * posted so far as "title/text;" entries. Notifications pile up across track calls, so an
 * unchanged string after a second call means nothing new was posted. tearDown stops only the
 * server of the last fixture.
 */
package com.moengage.rtt.internal;

import static com.moengage.rtt.internal.CampaignFixture.campaign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import com.moengage.core.internal.collection.Data;
import com.moengage.rtt.internal.model.DndTime;
import com.moengage.rtt.internal.repository.local.LocalRepositoryImpl;

import examples.CoreExample;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventProcessorTest {
    private CampaignFixture fixture;
    private LocalRepositoryImpl local;

    /** Serves the rtt settings, campaigns and payloads, and loads them through the module's sync. */
    private void serve(String settings, String campaigns, String payloads) throws Exception {
        // The fixture turns single quotes into double quotes. The settings fragment must not end
        // in a comma, because ",'campaigns'" is appended to it. Payloads are keyed by campaign id.
        fixture = new CampaignFixture("{'rtt':{" + settings + ",'campaigns':[" + campaigns
                + "],'payloads':{" + payloads + "}}}");
        // The repository is kept so that tests can store a do-not-disturb window into it directly.
        local = CoreExample.syncCampaigns(fixture.context, fixture.instance);
    }

    @After
    public void tearDown() {
        fixture.server.stop();
    }

    /** Tracks the event and answers the titles and texts of all notifications posted so far. */
    private String track(String event, String attributes) throws Exception {
        // The attributes text must be a JSON object. The datapoint's product "shoes" is what fills
        // "{product}" in the payload message, giving "Enjoy your shoes".
        new EventProcessor(fixture.instance).processEvent(fixture.context, new Data(new JSONObject(
                ("{'eventName':'" + event + "','eventAttributeTransformed':" + attributes
                        + ",'datapoint':{'product':'shoes'}}").replace('\'', '"'))));
        // Runs the work queued on the main looper, so any notification is posted before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder posted = new StringBuilder();
        List<Notification> notifications = CoreExample.notifications(fixture.context);
        for (Notification notification : notifications) {
            posted.append(shadowOf(notification).getContentTitle()).append('/').append(shadowOf(notification).getContentText()).append(';');
        }
        return posted.toString();
    }

    /**
     * This payload belongs to campaign c1. It marks the user as in segment and asks for a
     * notification.
     */
    private static final String PAYLOAD = "'c1':{'user_in_segment':true,'show_notification':true,"
            + "'notification':{'title':'Thanks','message':'Enjoy your {product}'}}";

    @Test
    public void aTrackedTriggerEventPostsItsNotificationButNotAgainWithinTheGlobalDelay() throws Exception {
        serve("'global_delay':3600000", campaign("c1", "Purchase", ""), PAYLOAD);

        assertEquals("Thanks/Enjoy your shoes;", track("Purchase", "{}"));
        // The event is tracked again within the 3600000 ms global delay. The string still holds
        // one entry, so nothing new was posted.
        assertEquals("Thanks/Enjoy your shoes;", track("Purchase", "{}"));
    }

    @Test
    public void theEventsAttributesMustMeetTheCampaignsConditions() throws Exception {
        serve("'global_delay':0", campaign("c1", "Purchase", ",'conditions':{'category':'shoes'}"), PAYLOAD);

        // The attribute "books" does not match the condition category "shoes", so nothing posts.
        // The matching call that follows does post.
        assertEquals("", track("Purchase", "{'category':'books'}"));
        assertEquals("Thanks/Enjoy your shoes;", track("Purchase", "{'category':'shoes'}"));
    }

    @Test
    public void aCampaignShowsNoMoreThanItsMaximumCount() throws Exception {
        serve("'global_delay':0", campaign("c1", "Purchase", ",'max_count':1"), PAYLOAD);
        assertEquals("Thanks/Enjoy your shoes;", track("Purchase", "{}"));
        // Clears the posted notifications, so the next track shows only what it posts itself,
        // which is nothing once max_count 1 is used.
        fixture.context.getSystemService(android.app.NotificationManager.class).cancelAll();

        assertEquals("", track("Purchase", "{}"));
    }

    @Test
    public void nothingShowsWithinTheDoNotDisturbWindow() throws Exception {
        serve("'global_delay':0", campaign("c1", "Purchase", ""), PAYLOAD);
        Calendar now = Calendar.getInstance();
        // This is the minute of the day, for example 14:30 gives 870, for a window of 870 to 875.
        // The modulo 1440 wraps windows near midnight, so 1438 + 5 gives 3.
        long minute = now.get(Calendar.HOUR_OF_DAY) * 60L + now.get(Calendar.MINUTE);
        local.storeDndTime(new DndTime(minute, (minute + 5) % 1440));
        assertEquals("", track("Purchase", "{}"));

        // The window now starts five minutes from now, so the current minute lies outside it.
        local.storeDndTime(new DndTime((minute + 5) % 1440, (minute + 10) % 1440));
        assertEquals("Thanks/Enjoy your shoes;", track("Purchase", "{}"));
    }

    @Test
    public void theSyncDropsExpiredCampaignsAndKeepsTheServersDoNotDisturbWindow() throws Exception {
        // An expiry_time of 1 ms after the epoch is already past, so the sync drops c1.
        serve("'global_delay':0", "{'campaign_id':'c1','event_name':'Purchase','expiry_time':1}", PAYLOAD);
        assertEquals("", track("Purchase", "{}"));
        // The first server is stopped here, because tearDown only stops the fixture made by the
        // second serve.
        fixture.server.stop();

        // A dnd window from 0 to 1440 covers the whole day, so even a live campaign posts nothing.
        serve("'global_delay':0,'dnd':{'start':0,'end':1440}", campaign("c1", "Purchase", ""), PAYLOAD);
        assertEquals("", track("Purchase", "{}"));
    }

    @Test
    public void anEventWithANullNameIsNotProcessed() throws Exception {
        // a campaign of the event "null": a null name must not become that text
        serve("'global_delay':0", campaign("c1", "null", ""), PAYLOAD);
        // The event name is a JSON null rather than a string.
        new EventProcessor(fixture.instance).processEvent(fixture.context,
                new Data(new JSONObject("{\"eventName\":null,\"datapoint\":{}}")));
        shadowOf(Looper.getMainLooper()).idle();

        // Log lines are looked up under the tag "MoEngage_" plus this instance's id.
        assertTrue(ShadowLog.getLogsForTag("MoEngage_" + fixture.instance.getInstanceId()).stream()
                .anyMatch(log -> log.msg.contains("Event name is null")));
        assertTrue(CoreExample.notifications(fixture.context).isEmpty());
    }

    @Test
    public void withoutAPayloadTheCampaignsOwnNotificationShows() throws Exception {
        // The payloads are empty, so c1 shows its own stored notification. The unchanged string
        // after AddToCart means c2, which has neither a payload nor a notification, posts nothing.
        serve("'global_delay':0", campaign("c1", "Purchase", ",'notification':{'title':'Offline','message':'Stored'}") + ","
                + campaign("c2", "AddToCart", ""), "");

        assertEquals("Offline/Stored;", track("Purchase", "{}"));
        assertEquals("Offline/Stored;", track("AddToCart", "{}"));
    }
}
