/*
 * Checks that LMSDKMonitor forwards common logs only between init and deInit, and only when an
 * application context was set before init. Each forwarded entry appears as a JSON log message
 * under the SDKMonitor tag, which the test parses back. The entry carries the log type, the data
 * with the monitor's device id added, and the init map as its header.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

import static org.junit.Assert.assertEquals;

import com.bytedance.cloudgame.realx.base.ContextUtils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** LMSDKMonitor's reports reach the SDK monitor stand-in, which logs each entry. */
@RunWith(RobolectricTestRunner.class)
public class LMSDKMonitorTest {
    @After
    public void tearDown() {
        // The application context is static, so it is reset so that later tests start without it.
        ContextUtils.setApplicationContext(null);
    }

    /**
     * Turns every message logged under SDKMonitor, in log order, into one JSON entry.
     */
    private static List<JSONObject> entries() throws Exception {
        List<JSONObject> out = new java.util.ArrayList<>();
        for (String msg : ShadowLog.getLogsForTag("SDKMonitor").stream().map(l -> l.msg).collect(Collectors.toList())) {
            out.add(new JSONObject(msg));
        }
        return out;
    }

    @Test
    public void commonLogsReachTheMonitorOnlyWhileInited() throws Exception {
        // Initialised before any application context exists; the single entry found at the end
        // shows this monitor never reports.
        new LMSDKMonitor("1").init(Collections.singletonMap("k", "v"));
        ContextUtils.setApplicationContext(RuntimeEnvironment.getApplication());
        LMSDKMonitor monitor = new LMSDKMonitor("12345");
        // Logged before init, so it is dropped.
        monitor.monitorCommonLog("early", "{}");
        monitor.init(Collections.singletonMap("app", "game"));
        assertEquals("12345", monitor.getSladarDid());
        monitor.monitorCommonLog("fps", "{\"value\":60}");
        monitor.deInit();
        // Logged after deInit, so it is dropped too.
        monitor.monitorCommonLog("late", "{}");

        List<JSONObject> entries = entries();
        assertEquals(1, entries.size());
        JSONObject entry = entries.get(0);
        assertEquals("fps", entry.getString("log_type"));
        assertEquals(60, entry.getJSONObject("data").getInt("value"));
        // The id given to the constructor is added to the data as sdk_monitor_did, alongside the
        // caller's own value field.
        assertEquals("12345", entry.getJSONObject("data").getString("sdk_monitor_did"));
        assertEquals("game", entry.getJSONObject("header").getString("app"));
    }
}
