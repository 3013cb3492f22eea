package com.moengage.rtt.internal;

import static com.moengage.rtt.internal.CampaignFixture.campaign;
import static org.junit.Assert.assertEquals;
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

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventProcessorTest {
    private CampaignFixture fixture;
    private LocalRepositoryImpl local;

    private void serve(String globalDelay, String campaigns, String payloads) throws Exception {
        fixture = new CampaignFixture("{'rtt':{'global_delay':" + globalDelay + ",'campaigns':[" + campaigns
                + "],'payloads':{" + payloads + "}}}");
        local = CoreExample.storeCampaigns(fixture.context, fixture.instance,
                new JSONObject(("{'global_delay':" + globalDelay + ",'campaigns':[" + campaigns + "]}").replace('\'', '"')));
    }

    @After
    public void tearDown() {
        fixture.server.stop();
    }

    /** Tracks the event and answers the titles and texts of all notifications posted so far. */
    private String track(String event, String attributes) throws Exception {
        new EventProcessor(fixture.instance).processEvent(fixture.context, new Data(new JSONObject(
                ("{'eventName':'" + event + "','eventAttributeTransformed':" + attributes
                        + ",'datapoint':{'product':'shoes'}}").replace('\'', '"'))));
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder posted = new StringBuilder();
        List<Notification> notifications = CoreExample.notifications(fixture.context);
        for (Notification notification : notifications) {
            posted.append(shadowOf(notification).getContentTitle()).append('/').append(shadowOf(notification).getContentText()).append(';');
        }
        return posted.toString();
    }

    private static final String PAYLOAD = "'c1':{'user_in_segment':true,'show_notification':true,"
            + "'notification':{'title':'Thanks','message':'Enjoy your {product}'}}";

    @Test
    public void aTrackedTriggerEventPostsItsNotificationButNotAgainWithinTheGlobalDelay() throws Exception {
        serve("3600000", campaign("c1", "Purchase", ""), PAYLOAD);

        assertEquals("Thanks/Enjoy your shoes;", track("Purchase", "{}"));
        assertEquals("Thanks/Enjoy your shoes;", track("Purchase", "{}"));
    }

    @Test
    public void theEventsAttributesMustMeetTheCampaignsConditions() throws Exception {
        serve("0", campaign("c1", "Purchase", ",'conditions':{'category':'shoes'}"), PAYLOAD);

        assertEquals("", track("Purchase", "{'category':'books'}"));
        assertEquals("Thanks/Enjoy your shoes;", track("Purchase", "{'category':'shoes'}"));
    }

    @Test
    public void aCampaignShowsNoMoreThanItsMaximumCount() throws Exception {
        serve("0", campaign("c1", "Purchase", ",'max_count':1"), PAYLOAD);
        assertEquals("Thanks/Enjoy your shoes;", track("Purchase", "{}"));
        fixture.context.getSystemService(android.app.NotificationManager.class).cancelAll();

        assertEquals("", track("Purchase", "{}"));
    }

    @Test
    public void nothingShowsWithinTheDoNotDisturbWindow() throws Exception {
        serve("0", campaign("c1", "Purchase", ""), PAYLOAD);
        Calendar now = Calendar.getInstance();
        long minute = now.get(Calendar.HOUR_OF_DAY) * 60L + now.get(Calendar.MINUTE);
        local.storeDndTime(new DndTime(minute, (minute + 5) % 1440));
        assertEquals("", track("Purchase", "{}"));

        local.storeDndTime(new DndTime((minute + 5) % 1440, (minute + 10) % 1440));
        assertEquals("Thanks/Enjoy your shoes;", track("Purchase", "{}"));
    }

    @Test
    public void withoutAPayloadTheCampaignsOwnNotificationShows() throws Exception {
        serve("0", campaign("c1", "Purchase", ",'notification':{'title':'Offline','message':'Stored'}") + ","
                + campaign("c2", "AddToCart", ""), "");

        assertEquals("Offline/Stored;", track("Purchase", "{}"));
        assertEquals("Offline/Stored;", track("AddToCart", "{}"));
    }
}
