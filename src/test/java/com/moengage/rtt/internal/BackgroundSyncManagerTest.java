/*
 * Tests the real-time campaign background sync that the module manager queues when the app goes to
 * the background: the queued work's delay, what a run stores, and the follow-up work that a run
 * queues. A fixture serves one campaign with a global delay of 5000 ms, and the sync interval is
 * set to 60000 ms before a synchronous test WorkManager is installed. Queued work is run by
 * telling the test driver that its constraints and initial delay are met. Other tests cover a
 * campaign that cannot be read, the enable flags, a run while in the foreground, and a repeated
 * initialisation.
 */
package com.moengage.rtt.internal;

import static com.moengage.rtt.internal.CampaignFixture.campaign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.moengage.core.internal.lifecycle.LifecycleManager;
import com.moengage.core.internal.model.database.DataAccessor;
import com.moengage.rtt.internal.repository.local.LocalRepositoryImpl;

import examples.CoreExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncManagerTest {
    private CampaignFixture fixture;

    @Before
    public void setUp() throws Exception {
        setUpWith(campaign("c1", "Purchase", ""));
    }

    /**
     * Builds a new fixture for the given campaign list. A test that calls this again must first
     * stop the server that setUp started, as the second test does.
     */
    private void setUpWith(String campaigns) throws Exception {
        fixture = new CampaignFixture("{'rtt':{'global_delay':5000,'campaigns':[" + campaigns + "]}}");
        // Set before WorkManager is installed; it comes back as the queued work's initial delay.
        fixture.instance.getConfig().setRttSyncInterval(60_000);
        WorkManagerTestInitHelper.initializeTestWorkManager(fixture.context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @After
    public void tearDown() {
        fixture.server.stop();
    }

    private LocalRepositoryImpl storage() {
        return new LocalRepositoryImpl(fixture.context, new DataAccessor(fixture.context, fixture.instance), fixture.instance);
    }

    private int queuedSyncWork() throws Exception {
        // Counts all work under the sync's unique name, whatever its state.
        return WorkManager.getInstance(fixture.context).getWorkInfosForUniqueWork("RTT_BACKGROUND_DATA_SYNC_WORKER").get().size();
    }

    @Test
    public void goingToTheBackgroundQueuesTheSyncWhoseRunStoresTheCampaignsAndQueuesTheNext() throws Exception {
        RttModuleManager.INSTANCE.initialiseModule();
        LifecycleManager.INSTANCE.onAppBackground(fixture.context);
        WorkInfo work = CoreExample.syncWork(fixture.context);
        assertEquals(60_000, work.getInitialDelayMillis());

        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(fixture.context);
        // Meeting both conditions runs the work at once on the synchronous executor, so the stored
        // campaigns can be read right after.
        driver.setAllConstraintsMet(work.getId());
        driver.setInitialDelayMet(work.getId());

        assertEquals("c1", storage().getStoredCampaigns().get(0).getCampaignId());
        assertEquals(5000, storage().getGlobalDelay());
        WorkInfo next = CoreExample.syncWork(fixture.context);
        // A new id in the ENQUEUED state shows that the run queued its successor, rather than the
        // old request being left in the queue.
        assertNotEquals(work.getId(), next.getId());
        assertEquals(WorkInfo.State.ENQUEUED, next.getState());
    }

    @Test
    public void aCampaignThatCannotBeReadEndsTheSyncRunAndTheNextIsQueued() throws Exception {
        fixture.server.stop();
        // The second entry has only an id, so it cannot be read as a campaign.
        setUpWith(campaign("c1", "Purchase", "") + ",{'campaign_id':'no-event'}");
        RttModuleManager.INSTANCE.initialiseModule();
        LifecycleManager.INSTANCE.onAppBackground(fixture.context);
        WorkInfo work = CoreExample.syncWork(fixture.context);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(fixture.context);
        driver.setAllConstraintsMet(work.getId());

        // Runs the work on a daemon thread that is joined for at most ten seconds, so a run that
        // hangs fails the assertion instead of blocking the test suite.
        Thread run = new Thread(() -> driver.setInitialDelayMet(work.getId()));
        run.setDaemon(true);
        run.start();
        run.join(10_000);
        assertFalse(run.isAlive());
        // Even after the unreadable campaign, the run still queued the next sync under a new id.
        assertEquals(WorkInfo.State.ENQUEUED, CoreExample.syncWork(fixture.context).getState());
        assertNotEquals(work.getId(), CoreExample.syncWork(fixture.context).getId());
    }

    @Test
    public void nothingIsQueuedWhenTheModuleOrItsBackgroundSyncIsOff() throws Exception {
        fixture.instance.getConfig().setRttEnabled(false);
        // Scheduling adds no work with the module off, and none with only the background sync off.
        BackgroundSyncManager.INSTANCE.scheduleBackgroundSync(fixture.context);
        assertEquals(0, queuedSyncWork());

        fixture.instance.getConfig().setRttEnabled(true);
        fixture.instance.getConfig().setRttBackgroundSyncEnabled(false);
        BackgroundSyncManager.INSTANCE.scheduleBackgroundSync(fixture.context);
        assertEquals(0, queuedSyncWork());
    }

    @Test
    public void inTheForegroundARunSyncsNothingButQueuesTheNext() throws Exception {
        // While the app is in the foreground, a run stores no campaigns, yet it still leaves
        // exactly one queued sync.
        LifecycleManager.INSTANCE.onAppForeground();
        BackgroundSyncManager.INSTANCE.onBackgroundSync(fixture.context);

        assertTrue(storage().getStoredCampaigns().isEmpty());
        assertEquals(1, queuedSyncWork());
    }

    @Test
    public void initialisingTheModuleTwiceRegistersItOnce() {
        RttModuleManager.INSTANCE.initialiseModule();
        RttModuleManager.INSTANCE.initialiseModule();
        LifecycleManager.INSTANCE.onAppBackground(fixture.context);

        // The background callback logs only once, so the second initialiseModule did not register
        // the module a second time.
        assertEquals(1, ShadowLog.getLogsForTag("MoEngage").stream()
                .filter(log -> log.msg.contains("RttModuleManager onAppBackground()")).count());
    }
}
