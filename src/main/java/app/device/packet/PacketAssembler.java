package app.device.packet;

import app.codec.MapUtils;

import java.io.ByteArrayOutputStream;

/**
 * Accumulates oversized server responses into a single payload before dispatch.
 */
public class PacketAssembler {

    private static final int HEADER_SIZE = 1;

    public ByteArrayOutputStream buffer;
    public int lastSeq = -1;

    /**
     * Feed the next incoming fragment.
     *
     * @param data     raw packet bytes
     * @param totalLen number of valid bytes in data
     * @return true when the full response is buffered and ready for dispatch
     */
    public boolean accept(byte[] data, int totalLen) {
        // At least 1 header byte + 2 sequence bytes needed
        if (totalLen < 3) return false;

        int seq = MapUtils.readUnsignedShort(data, HEADER_SIZE);
        boolean isFirst = (seq == 0) || (buffer == null);

        if (isFirst) {
            lastSeq = -1;
            buffer = new ByteArrayOutputStream(UdpClient.SERVER_RESP_BUFF_SIZE);
        }

        if (lastSeq + 1 != seq)
            return false;

        // Strip header (1 byte) + seq prefix (2 bytes) from every non-empty packet
        buffer.write(data, HEADER_SIZE + 2, totalLen - (HEADER_SIZE + 2));

        if (totalLen >= UdpClient.NETWORK_PACKET_SIZE && totalLen != HEADER_SIZE + 2) {
            lastSeq++;
            byte[] ack = new byte[3];
            ack[0] = MapUtils.intToBytes(UdpClient.CMD_JOIN)[0];
            System.arraycopy(MapUtils.intToBytes(lastSeq + 1), 0, ack, 1, 2);
            UdpClient.getInstance().sendPacket(ack);
            return false;
        }

        return true;
    }
}
