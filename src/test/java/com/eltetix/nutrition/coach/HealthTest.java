/*
 * Checks healthRead through the bridge against three records published through HealthConnectFake
 * before each start: 4200 steps three hours ago, 9000 steps ten days ago, and 72.5 kg of weight a
 * day ago. Each read arrives as a health event that holds either the type and a records array or
 * an error string.
 */
package com.eltetix.nutrition.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.WeightRecord;
import android.health.connect.datatypes.units.Mass;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import standin.HealthConnectFake;

/** Health Connect reads through the page's bridge, with the service stand-in published. */
public class HealthTest extends AppCase {
    /**
     * NOW is truncated to milliseconds, so its toString matches the startTime string that the
     * first test compares.
     */
    static final Instant NOW = Instant.now().truncatedTo(ChronoUnit.MILLIS), TEN_DAYS_AGO = NOW.minus(10, ChronoUnit.DAYS);
    HealthConnectFake health;

    /**
     * Each steps record spans exactly one hour from its start.
     */
    static StepsRecord steps(Instant start, long count) { return new StepsRecord.Builder(new Metadata.Builder().build(), start, start.plusSeconds(3600), count).build(); }

    @Before public void publish() {
        health = HealthConnectFake.publish(steps(NOW.minus(3, ChronoUnit.HOURS), 4200), steps(TEN_DAYS_AGO, 9000),
            new WeightRecord.Builder(new Metadata.Builder().build(), NOW.minus(1, ChronoUnit.DAYS), Mass.fromGrams(72500)).build());
        start();
    }

    @Test public void healthReadSendsTheLastWeeksRecordsSerialised() throws Exception {
        assertTrue(new JSONObject(bridge.capabilities()).getBoolean("healthConnectPlatform"));
        // Zero for both bounds returns only the record from three hours ago, not the one from ten
        // days ago.
        bridge.healthRead("steps", 0, 0);
        JSONObject read = event("health");
        assertEquals("steps", read.getString("type"));
        JSONArray records = read.getJSONArray("records");
        assertEquals(1, records.length());
        JSONObject record = records.getJSONObject(0);
        assertEquals("StepsRecord", record.getString("_type"));
        assertEquals(4200, record.getLong("count"));
        assertEquals(NOW.minus(3, ChronoUnit.HOURS).toString(), record.getString("startTime"));
    }

    @Test public void healthReadRangesAndErrors() throws Exception {
        long start = TEN_DAYS_AGO.toEpochMilli() - 60_000;
        // A window from one minute before the old record's start to one minute after it returns
        // only that record.
        bridge.healthRead("steps", start, start + 120_000);
        JSONArray old = event("health").getJSONArray("records");
        assertEquals(1, old.length());
        assertEquals(9000, old.getJSONObject(0).getLong("count"));
        // An end of 1, which lies before the start, still returns both steps records.
        bridge.healthRead("steps", start, 1);
        assertEquals(2, event("health").getJSONArray("records").length());
        // Surrounding spaces and capitals in the type name do not stop it from matching weight.
        bridge.healthRead(" Weight ", 0, 0);
        assertEquals("WeightRecord", event("health").getJSONArray("records").getJSONObject(0).getString("_type"));
        bridge.healthRead("vitamins", 0, 0);
        assertEquals("Unsupported type", event("health").getString("error"));
        // Setting error on the published service makes the next read report that message as the
        // event's error.
        health.error = "Health Connect is busy";
        bridge.healthRead("weight", 0, 0);
        assertEquals("Health Connect is busy", event("health").getString("error"));
    }
}
