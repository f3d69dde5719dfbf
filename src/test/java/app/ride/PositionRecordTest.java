/*
 * Checks PositionRecord.parsePacket on a friend record placed at offset 18 of a 36-byte
 * little-endian packet, covering position, accuracy, the heading byte's mapping, and the rejection
 * of a zero longitude.
 */
package app.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class PositionRecordTest {

    private static byte[] friend(float lat, float lon, int accuracy, int heading) {
        // two 18-byte records: id, time, latitude, longitude, accuracy, heading
        ByteBuffer buffer = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
        // The first 18 bytes stay zero, so the parser must honour the offset it is given.
        buffer.position(18);
        return buffer.putInt(77).putInt(123).putFloat(lat).putFloat(lon).put((byte) accuracy).put((byte) heading).array();
    }

    @Test
    public void friendRecordGivesPositionAccuracyAndHeading() {
        PositionRecord record = new PositionRecord(77, "Ann");
        record.parsePacket(friend(38.7f, -9.1f, 200, 0), 18);
        assertTrue(record.positionValid);
        assertTrue(record.gpsFix);
        assertEquals(38.7, record.point.latitude, 1e-5);
        assertEquals(-9.1, record.point.longitude, 1e-5);
        assertEquals(200f, record.accuracy, 0);
        // The heading byte maps as 180 - b * 360 / 255: 0 gives 180, 255 gives -180, and 64 gives
        // 180 - 90.35 = 89.65.
        assertEquals(180f, record.heading, 1e-3);
        record.parsePacket(friend(38.7f, -9.1f, 5, 255), 18);
        assertEquals(-180f, record.heading, 1e-3);
        record.parsePacket(friend(38.7f, -9.1f, 5, 64), 18);
        assertEquals(89.65f, record.heading, 0.01);

        // a record without longitude is no position
        PositionRecord lost = new PositionRecord(78, "Bo");
        lost.parsePacket(friend(38.7f, 0f, 5, 0), 18);
        assertFalse(lost.positionValid);
        assertFalse(lost.gpsFix);
    }
}
