/*
 * Runs the push campaign sync worker and the user-state observer against a fixture whose server
 * serves two campaigns. The worker test checks that both campaigns become notifications and that
 * the stored last sync time moves past their sent times. It then checks that a second run, with
 * the server stopped, still succeeds and leaves that time unchanged. The observer test checks that
 * LOGOUT_COMPLETED leaves the time alone, that LOGOUT_STARTED resets it to zero, and that an
 * observer whose context throws on storage logs the error rather than throwing it.
 */
package com.moengage.pushamp.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.moengage.core.internal.lifecycle.LifecycleManager;
import com.moengage.core.internal.model.database.DataAccessor;
import com.moengage.core.internal.notifier.state.State;
import com.moengage.core.internal.notifier.state.UserStateData;
import com.moengage.pushamp.internal.observers.PushAmpUserStateObserver;
import com.moengage.pushamp.internal.work.PushAmpSyncWorker;
import com.moengage.rtt.internal.CampaignFixture;

import examples.CoreExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class PushAmpTest {
    private CampaignFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new CampaignFixture("{'pushamp':{'campaigns':[{'campaign_id':'p1','title':'Sale','message':'50% off','sent_time':1000},"
                + "{'campaign_id':'p2','title':'New','message':'Arrivals','sent_time':2000}]}}");
        // Installs a test WorkManager whose executor runs tasks on the calling thread, so any work
        // is done before the next line.
        WorkManagerTestInitHelper.initializeTestWorkManager(fixture.context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        LifecycleManager.INSTANCE.onAppBackground(fixture.context);
    }

    @After
    public void tearDown() {
        fixture.server.stop();
    }

    private long syncTime() {
        // Reads the last sync time from the instance's preferences, giving 0 when none is stored.
        return new DataAccessor(fixture.context, fixture.instance).getPreference().getLong(PushAmpController.LAST_SYNC_TIME, 0);
    }

    private ListenableWorker.Result runWorker() {
        // Builds the worker directly and calls doWork, so the run skips WorkManager's queue and
        // constraints.
        return TestWorkerBuilder.from(fixture.context, PushAmpSyncWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
    }

    @Test
    public void theSyncWorkerPostsTheWaitingCampaignsAndKeepsTheSyncTimeAndSucceedsWhenTheSyncFails() {
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals(2, CoreExample.notifications(fixture.context).size());
        long syncTime = syncTime();
        // Both sent times are at most 2000, so a stored value above that shows that the run
        // recorded a sync time.
        assertTrue(syncTime > 2000);

        fixture.server.stop();
        assertEquals(ListenableWorker.Result.success(), runWorker());
        // The failed sync leaves the stored time exactly as the first run wrote it.
        assertEquals(syncTime, syncTime());
    }

    @Test
    public void aLogoutClearsTheSyncTimeAndOtherStatesAndFailuresChangeNothing() {
        runWorker();
        PushAmpUserStateObserver observer = new PushAmpUserStateObserver(fixture.context, fixture.instance);
        long syncTime = syncTime();

        observer.onStateChange(new UserStateData(State.LOGOUT_COMPLETED, fixture.instance.getInstanceId()));
        assertEquals(syncTime, syncTime());
        observer.onStateChange(new UserStateData(State.LOGOUT_STARTED, fixture.instance.getInstanceId()));
        // Only LOGOUT_STARTED clears the time; the completed logout before it left the time
        // unchanged.
        assertEquals(0, syncTime());

        // a controller that fails is logged, not thrown
        Context failing = new ContextWrapper(fixture.context) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                throw new IllegalStateException("storage unavailable");
            }
        };
        new PushAmpUserStateObserver(failing, fixture.instance)
                .onStateChange(new UserStateData(State.LOGOUT_STARTED, fixture.instance.getInstanceId()));
        // The failure must appear under the instance's own log tag, with onStateChange() in the
        // message and the exception attached.
        assertTrue(ShadowLog.getLogsForTag("MoEngage_" + fixture.instance.getInstanceId()).stream()
                .anyMatch(log -> log.msg.contains("onStateChange()") && log.throwable != null));
    }
}
