package com.moengage.rtt.internal;

import android.app.Application;

import com.moengage.core.internal.SdkInstanceManager;
import com.moengage.core.internal.model.SdkConfig;
import com.moengage.core.internal.model.SdkInstance;

import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import standin.CampaignServer;

/** A campaign server serving the given file content, and a fresh SDK instance pointed at it. */
public class CampaignFixture {
    public final Application context = RuntimeEnvironment.getApplication();
    public final CampaignServer server;
    public final SdkInstance instance;

    public CampaignFixture(String campaigns) throws Exception {
        Path file = Files.createTempFile("campaigns", ".json");
        Files.writeString(file, campaigns.replace('\'', '"'));
        server = new CampaignServer(file);
        SdkInstanceManager.INSTANCE.getAllInstances().clear();
        instance = new SdkInstance(UUID.randomUUID().toString(), new SdkConfig(server.url()));
        SdkInstanceManager.INSTANCE.addInstance(instance);
    }

    /** A campaign of the event that never expires, with the given extra JSON fields. */
    public static String campaign(String id, String event, String extra) {
        return "{'campaign_id':'" + id + "','event_name':'" + event + "','expiry_time':4102444800000" + extra + "}";
    }
}
