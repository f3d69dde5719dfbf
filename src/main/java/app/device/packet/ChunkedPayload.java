package app.device.packet;

import app.codec.MapUtils;

/**
 * Manages progressive delivery of a large payload split into fixed-size chunks.
 */
public class ChunkedPayload {

    private static final int HEADER_SIZE = 1;
    private static final int CHUNK_SIZE = UdpClient.NETWORK_PACKET_SIZE - 3;

    public byte[] payload;
    public long lastSentTime;
    public int chunkCount;
    public int retries;
    public int chunkIndex;

    public ChunkedPayload(byte[] data) {
        payload = data;
        chunkCount = (int) (payload.length / (float) CHUNK_SIZE) + 1;
        retries = 0;
        chunkIndex = 0;
        lastSentTime = System.currentTimeMillis();
    }

    /**
     * Returns the datagram for {@code idx}, or a header-only CMD_DISCONNECT packet when
     * {@code idx >= chunkCount} (all data sent).
     */
    public byte[] chunk(int idx) {
        chunkIndex = idx;
        retries = 0;
        if (idx >= chunkCount) {
            // All chunks sent; a send time of 0 lets the timer drop this payload
            byte[] sentinel = new byte[HEADER_SIZE + 2];
            sentinel[0] = MapUtils.intToBytes(UdpClient.CMD_DISCONNECT)[0];
            System.arraycopy(MapUtils.intToBytes(idx), 0, sentinel, HEADER_SIZE, 2);
            lastSentTime = 0;
            return sentinel;
        }

        int dataLen = idx < chunkCount - 1 ? CHUNK_SIZE : payload.length % CHUNK_SIZE;

        byte[] packet = new byte[HEADER_SIZE + 2 + dataLen];
        packet[0] = MapUtils.intToBytes(UdpClient.CMD_DISCONNECT)[0];
        System.arraycopy(MapUtils.intToBytes(idx), 0, packet, HEADER_SIZE, 2);
        System.arraycopy(payload, idx * CHUNK_SIZE, packet, HEADER_SIZE + 2, dataLen);
        lastSentTime = System.currentTimeMillis();
        return packet;
    }
}
