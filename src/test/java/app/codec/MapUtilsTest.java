package app.codec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapUtilsTest {

    @Test
    public void spectatorRefreshSlowsWithTheServerIntervalAndALowBattery() {
        // base 1 s, full battery: the server interval stretches the wait by its fourth power
        assertEquals(1000, MapUtils.computeRetryDelay(1000, 1f, 0, 0));
        assertEquals(1380, MapUtils.computeRetryDelay(1000, 1f, 30, 0));
        assertEquals(120000, MapUtils.computeRetryDelay(1000, 1f, 150, 0));
        // the slowest pace a server can ask for stays at the two-minute cap
        assertEquals(120000, MapUtils.computeRetryDelay(1000, 1f, 215, 0));
        assertEquals(120000, MapUtils.computeRetryDelay(1000, 1f, 255, 0));
        // race flag 0x40 waits at least 15 s
        assertEquals(15000, MapUtils.computeRetryDelay(1000, 1f, 30, 0x40));
        // battery at a quarter, a sixth, a twentieth
        assertEquals(7500, MapUtils.computeRetryDelay(1000, 0.25f, 0, 0));
        assertEquals(15000, MapUtils.computeRetryDelay(1000, 0.15f, 0, 0));
        assertEquals(30000, MapUtils.computeRetryDelay(1000, 0.05f, 0, 0));
    }

    @Test
    public void storageSizesCarryTheirUnit() {
        assertEquals("1023 B", MapUtils.formatBytes(1023));
        assertEquals("1 kB", MapUtils.formatBytes(1536));
        assertEquals("1023 kB", MapUtils.formatBytes(1048575));
        assertEquals("250 MB", MapUtils.formatBytes(250L * 1048576 + 5));
        assertEquals("1 GB", MapUtils.formatBytes(1073741824L));
        assertEquals("3 GB", MapUtils.formatBytes(3L * 1073741824 + 1048576));
    }
}
