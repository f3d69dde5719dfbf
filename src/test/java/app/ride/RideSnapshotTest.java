package app.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RideSnapshotTest {

    private static ByteBuffer buffer(int length) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void identityAndProfileRecordsFollowEachOtherInOneBuffer() {
        byte[] names = buffer(17).putInt(70000).put((byte) 3).put("Ray".getBytes())
                .putInt(5).put((byte) 4).put("Lena".getBytes()).array();
        RideSnapshot first = new RideSnapshot(0L, 0L);
        int next = first.readIdentity(names, 0);
        assertEquals(8, next);
        assertEquals(70000, first.id);
        assertEquals("Ray", first.lastName);
        RideSnapshot second = new RideSnapshot(0L, 0L);
        assertEquals(17, second.readIdentity(names, next));
        assertEquals("Lena", second.lastName);
        // a name running past the end is no record
        assertEquals(0, new RideSnapshot(0L, 0L).readIdentity(names, 9));

        Context context = RuntimeEnvironment.getApplication();
        // number 42, "Ana", every optional field: last name, sex, age 34, country
        byte[] profile = buffer(16).putShort((short) 42).put((byte) 3).put("Ana".getBytes()).put((byte) 15)
                .put((byte) 4).put("Reis".getBytes()).put((byte) 'F').put((byte) 34).put("PT".getBytes()).array();
        RideSnapshot athlete = new RideSnapshot(0L, 0);
        assertEquals(16, athlete.readProfile(profile, 0, context));
        assertEquals(42, athlete.code);
        assertEquals("Ana", athlete.firstName);
        assertEquals("Reis", athlete.lastName);
        assertEquals("Female", athlete.sex);
        assertEquals(34, athlete.age);
        assertEquals("V30", athlete.ageGroup);
        assertEquals("Portugal", athlete.countryName);

        // the country is announced but missing
        assertEquals(0, new RideSnapshot(0L, 0).readProfile(java.util.Arrays.copyOf(profile, 15), 0, context));
        // a later profile without optional fields clears them
        byte[] plain = buffer(7).putShort((short) 42).put((byte) 3).put("Ana".getBytes()).put((byte) 0).array();
        assertEquals(7, athlete.readProfile(plain, 0, context));
        assertEquals("", athlete.lastName);
        assertEquals("", athlete.sex);
        assertEquals("", athlete.ageGroup);
    }

    private static byte[] sample(long time, float lat, float lon) {
        return buffer(14).putShort((short) 1).putInt((int) time).putFloat(lat).putFloat(lon).array();
    }

    @Test
    public void positionSamplesSmoothTheSpeed() {
        RideSnapshot athlete = new RideSnapshot(0L, 1);
        // no position yet: a zero latitude is dropped
        athlete.updateFromSample(sample(1000, 0f, 9f), 2, 0);
        assertFalse(athlete.initialized);
        athlete.updateFromSample(sample(1000, 45f, 9f), 2, 0);
        assertTrue(athlete.initialized);
        assertEquals(0f, athlete.rpm, 0);

        // 0.0009 degrees north (about 100 m) in 10 s is 36 km/h, a tenth of which enters the average
        athlete.updateFromSample(sample(11000, 45.0009f, 9f), 2, 0);
        assertEquals(45.0009, athlete.point.latitude, 1e-6);
        assertEquals(3.6, athlete.rpm, 0.05);
        // an old timestamp moves nothing
        athlete.updateFromSample(sample(11000, 46f, 9f), 2, 0);
        assertEquals(45.0009, athlete.point.latitude, 1e-6);
    }

    /** An athlete fix: time, position, speed (0..250 km/h in 16 bits), distance, altitude, climb, descent, heart rate. */
    private static byte[] fix(long time, float lat, int speedRaw, int distance, int descent, int heart) {
        return buffer(26).putShort((short) 1).putInt((int) time).putFloat(lat).putFloat(9f).putShort((short) speedRaw)
                .put((byte) distance).put((byte) (distance >> 8)).put((byte) (distance >> 16))
                .putShort((short) 90).putShort((short) 200).putShort((short) descent).put((byte) heart).array();
    }

    @Test
    public void fixesCarrySpeedDistanceAndAverage() {
        long now = 1700000000000L;
        // started 200 s ago
        RideSnapshot athlete = new RideSnapshot(now / 1000 - 200, 1);
        athlete.updateFromFix(fix(5000, 45f, 13107, 1000, 150, 120), 2, now, true);
        assertEquals(50f, athlete.rpm, 1e-3);
        assertEquals(1.2f, athlete.interval, 1e-4);
        assertEquals(1000f, athlete.speed, 0);
        // the athlete screen shows these as altitude, climb, descent and heart rate
        assertEquals(90, athlete.cadence);
        assertEquals(200, athlete.power);
        assertEquals(150, athlete.heartRate);
        assertEquals(120, athlete.altitude);
        // 1000 m in 200 s is 18 km/h, 3.33 min/km
        assertEquals(18f, athlete.instantSpeed, 1e-3);
        assertEquals(3.333f, athlete.pace, 1e-3);

        // standing still: speed 0 gives the 60 fallbacks; the heart rate follows every fix
        athlete.updateFromFix(fix(6000, 45.001f, 0, 1000, 151, 135), 2, now, true);
        assertEquals(0f, athlete.rpm, 0);
        assertEquals(60f, athlete.interval, 0);
        assertEquals(45.001, athlete.point.latitude, 1e-6);
        assertEquals(151, athlete.heartRate);
        assertEquals(135, athlete.altitude);
        // the same time again is ignored
        athlete.updateFromFix(fix(6000, 46f, 100, 2000, 152, 140), 2, now, true);
        assertEquals(151, athlete.heartRate);
        assertEquals(1000f, athlete.speed, 0);
    }
}
