/*
 * Exercises one local campaign repository from insert to clear: storing, updating show state,
 * merging re-sent campaigns into existing rows, listing by event, deleting expired rows and
 * clearing everything. The steps run in order on shared storage, so each assertion sees the state
 * the earlier steps left behind.
 */
package com.moengage.rtt.internal.repository.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.moengage.core.internal.model.SdkConfig;
import com.moengage.core.internal.model.SdkInstance;
import com.moengage.core.internal.model.database.DataAccessor;
import com.moengage.rtt.internal.model.TriggerCampaign;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalRepositoryImplTest {
    /**
     * Builds a campaign from JSON with an id, an event, a priority and an expiry time in epoch
     * milliseconds.
     */
    private static TriggerCampaign campaign(String id, String event, int priority, long expiry) throws Exception {
        return TriggerCampaign.Companion.fromJson(new JSONObject("{\"campaign_id\":\"" + id + "\",\"event_name\":\"" + event
                + "\",\"priority\":" + priority + ",\"expiry_time\":" + expiry + "}"));
    }

    @Test
    public void campaignsAreStoredUpdatedInPlaceExpiredAndCleared() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        SdkInstance instance = new SdkInstance("storage", new SdkConfig("http://127.0.0.1:9/"));
        // The repository is built directly over a DataAccessor for this instance, without going
        // through any sync.
        LocalRepositoryImpl repository = new LocalRepositoryImpl(context, new DataAccessor(context, instance), instance);
        // later is one hour from now, so c1 and c3 outlive the deletion. c2's expiry of 1000 ms
        // after the epoch is already past.
        long later = System.currentTimeMillis() + 3_600_000;

        repository.addOrUpdateCampaigns(Arrays.asList(campaign("c1", "Purchase", 1, later), campaign("c2", "Login", 5, 1000)));
        TriggerCampaign stored = repository.getCampaignById("c1");
        stored.getState().setShowCount(2);
        // The return value is the number of rows changed, here the single row of c1.
        assertEquals(1, repository.updateCampaignState(stored));
        assertEquals(new HashSet<>(Arrays.asList("Purchase", "Login")), repository.getTriggerEvents());

        // an update keeps the row id, the show state and, when the new expiry is unset, the stored one
        repository.addOrUpdateCampaigns(Arrays.asList(campaign("c1", "Purchase", 9, -1), campaign("c3", "Purchase", 3, later)));
        TriggerCampaign updated = repository.getCampaignById("c1");
        assertEquals(stored.getId(), updated.getId());
        assertEquals(9, updated.getPriority());
        assertEquals(2, updated.getState().getShowCount());
        assertEquals(later, updated.getExpiry());
        List<TriggerCampaign> forPurchase = repository.getCampaignsForEvent("Purchase");
        // The order is asserted. Both priority order (9 before 3) and insertion order put c1
        // first.
        assertEquals(Arrays.asList("c1", "c3"), Arrays.asList(forPurchase.get(0).getCampaignId(), forPurchase.get(1).getCampaignId()));

        // Only c2, expiring at 1000, is older than now, so exactly one row goes.
        assertEquals(1, repository.deleteExpiredCampaigns(System.currentTimeMillis()));
        assertEquals(new HashSet<>(Arrays.asList("c1", "c3")), repository.getActiveCampaignIds());

        repository.storeLastSyncTime(42);
        // clearData also resets the last sync time to 0 and empties the trigger events.
        repository.clearData();
        assertTrue(repository.getStoredCampaigns().isEmpty());
        assertEquals(0, repository.getLastSyncTime());
        assertEquals(Collections.emptySet(), repository.getTriggerEvents());
    }
}
