/*
 * Decodes raw inbound device packets by their first byte, checks each packet's length against what
 * that kind expects, and turns it into an Android Message whose what is that byte, with arg1, arg2
 * and a Bundle carrying parsed fields or a copy of the payload. dispatch hands each accepted
 * Message to deliver, which posts it to every registered client handler, while a type byte with no
 * case falls to default and is dropped without a message. Some kinds also write shared static
 * state in TierStateManager, TierState, TrackingState and ServerClock before delivery, so a client
 * that reads that state when its message arrives sees the new values. The two send methods build
 * outbound request bodies, keep them in pendingRequest after cancelPending closes any earlier one,
 * and share a 10-second throttle through lastSendTime.
 */
package app.device.packet;

import android.os.Bundle;
import android.os.Message;

import app.codec.MapUtils;
import app.feed.FriendEntry;
import app.feed.RaceInfo;
import app.tier.state.TierState;
import app.tier.state.SessionKeyHolder;
import app.tier.state.SignInManager;
import app.tier.state.TierStateManager;
import app.tracking.state.TrackingState;
import app.util.Charsets;
import app.util.ServerClock;
import model.parcel.SegmentData;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.privevex.firebase.MyFirebaseMessagingService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class PacketDispatcher {

	/**
	 * Holds the one outbound session started by a send method; cancelPending closes it when a
	 * sign-in reply arrives or before a newer request replaces it.
	 */
	public static TransferSession pendingRequest = null;
	/**
	 * Wall-clock millis of the last send by either send method, so one 10-second window throttles
	 * both of them together.
	 */
	public static long lastSendTime = 0;

	/**
	 * Dispatch a raw inbound device packet.
	 *
	 * @param clientHandles Clients to receive the Message.
	 * @param data Raw packet bytes.
	 * @param length Number of valid bytes in data.
	 */
	public static void dispatch(final ArrayList<UdpClient.PendingSend> clientHandles, byte[] data, int length)
	{
		// One Message per packet, and deliver gives this same instance to every client, so each
		// branch sets all of its fields before calling deliver.
		Message msg = new Message();
		// The first byte, read unsigned as 0..255, is both the switch key and the what that
		// clients use to tell packet kinds apart.
		msg.what =  MapUtils.readUnsignedByte(data, 0);

		switch (msg.what)
		{
			case 0:
				if (length == 8)
				{
					msg.arg1 = MapUtils.readUnsignedByte(data, 1);
					msg.arg2 = MapUtils.readUnsignedByte(data, 2);
					Bundle deviceData = new Bundle();
					deviceData.putInt("numEvents", MapUtils.readUnsignedByte(data, 3));
					// The offset is device seconds (bytes 4-7) minus local seconds; for example,
					// device 5000 and local 4990 give 10, which ServerClock can add to local time
					// to match the device.
					ServerClock.timeOffset = MapUtils.readUnsignedIntOr(data, 4, 0) - System.currentTimeMillis() / 1000;
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				}
				else if (length == 12)
				{
					msg.arg1 = MapUtils.readUnsignedByte(data, 1);
					msg.arg2 = MapUtils.readUnsignedByte(data, 2);
					Bundle deviceData = new Bundle();
					deviceData.putInt("numEvents", MapUtils.readUnsignedByte(data, 3));
					// Only the 12-byte form carries bytes 8-11, so clients find "maintenance" in
					// the Bundle only when the packet had that length.
					deviceData.putLong("maintenance", MapUtils.readUnsignedIntOr(data, 8, 0));
					ServerClock.timeOffset = MapUtils.readUnsignedIntOr(data, 4, 0) - System.currentTimeMillis() / 1000;
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				}
				break;

			case 1:

				// arg1 encodes the reply shape: 1 with an 8-byte token from bytes 1-8, 0 for a
				// bare type byte, 2 for one extra byte. Any other length is still delivered, with
				// arg1 left at its default of 0.
				if (length == 9)
				{
					byte[] token = new byte[8];
					System.arraycopy(data, 1, token, 0, 8);
					Bundle deviceData = new Bundle();
					deviceData.putByteArray("athleteToken", token);
					msg.arg1 = 1;
					msg.setData(deviceData);
				}
				else if (length == 1) {
					msg.arg1 = 0;
				}
				else if (length == 2) {
					msg.arg1 = 2;
				}

				deliver(clientHandles, msg);
				break;

			case 2:
				deliver(clientHandles, msg);
				break;

			case 9:
				if (length == 13)
				{
					byte[] tier = new byte[12];
					System.arraycopy(data, 1, tier, 0, 12);
					// Bytes 1-12 go straight into TierStateManager as its payload, which
					// sendDeviceInfoPacket later requires to be non-null. No message is delivered
					// for this kind.
					TierStateManager.getInstance().setPayload(tier);
				}
				break;

			case 10:
				// Accepts 17 to 37 payload bytes; anything outside that range is dropped with no
				// message.
				if (length >= 18 && length <= 38) {
					msg.arg1 = length - 1;
					byte[] diagData = new byte[length - 1];
					System.arraycopy(data, 1, diagData, 0, length - 1);
					Bundle deviceData = new Bundle();
					deviceData.putByteArray("rawData", diagData);
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				}
				break;

			case 11:
				if (length == 1){
					deliver(clientHandles, msg);
				}
				break;
			case 12:
				// Raw-copy pattern used by many cases: arg1 is the payload length and "rawData"
				// holds every byte after the type byte, so a 6-byte packet gives arg1 5 and a
				// 5-byte array.
				if (length >= 2) {
					msg.arg1 = length - 1;
					byte[] rawBytes = new byte[length - 1];
					System.arraycopy(data, 1, rawBytes, 0, length - 1);
					Bundle deviceData = new Bundle();
					deviceData.putByteArray("rawData", rawBytes);
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				}
				break;
			case 13: {
				// A packet shorter than the type byte plus the 3-byte size header can't be
				// inflated, so clients get arg1 0 as a failure.
				if (length < 4) {
					msg.arg1 = 0;
					deliver(clientHandles, msg);
					break;
				}
				// Layout is type byte, a 24-bit uncompressed size in bytes 1-3, then the deflate
				// stream; the stream is copied out so the Inflater sees only compressed bytes.
				byte[] compressed = new byte[length - 4];
				System.arraycopy(data, 4, compressed, 0, length - 4);
				int uncompressedSize = MapUtils.readUnsignedInt24(data, 1);
				ByteArrayOutputStream inflated = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				Inflater inflater = new Inflater();
				inflater.setInput(compressed);
				try {
					// Inflation stops at the declared size, at the end of the stream, or when
					// inflate yields nothing. Each read is capped at the bytes still expected, so
					// output never exceeds uncompressedSize even if the stream holds more.
					while (inflated.size() < uncompressedSize && !inflater.finished()) {
						int n = inflater.inflate(chunk, 0, Math.min(chunk.length, uncompressedSize - inflated.size()));
						// inflate returns 0 when it needs more input or a dictionary; breaking
						// here avoids spinning forever on a truncated stream.
						if (n == 0) break;
						inflated.write(chunk, 0, n);
					}
				} catch (DataFormatException e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					msg.arg1 = 0;
					deliver(clientHandles, msg);
					break;
				} finally {
					// Releases the Inflater's native memory; without it every packet of this kind
					// would leak that memory until finalization.
					inflater.end();
				}
				byte[] entryData = inflated.toByteArray();
				// The inflated block must hold at least ceg and cel (two unsigned shorts); a
				// shorter result, such as from an empty stream, is reported as arg1 0.
				if (entryData.length < 4) {
					msg.arg1 = 0;
					deliver(clientHandles, msg);
					break;
				}
				int ceg = MapUtils.readUnsignedShort(entryData, 0);
				int cel = MapUtils.readUnsignedShort(entryData, 2);
				ArrayList<SegmentData> entries = new ArrayList<>();
				// Entries start right after the 4-byte header, and a trailing partial entry
				// shorter than 24 bytes is ignored. For example, 52 inflated bytes give exactly 2
				// entries.
				int offset = 4;
				// each entry takes 24 bytes, the last three are padding
				while (offset + 24 <= entryData.length) {
					int entryTime = (int) MapUtils.readUnsignedIntOr(entryData, offset, 0);
					offset += 4;
					float firstValue = MapUtils.readFloat(entryData, offset);
					offset += 4;
					float secondValue = MapUtils.readFloat(entryData, offset);
					offset += 4;
					int entryCount = (int) MapUtils.readUnsignedIntOr(entryData, offset, 0);
					offset += 4;
					// Maps the unsigned short 0..65535 linearly onto 0..250: raw 65535 gives
					// 250.0, and raw 32768 gives about 125.0.
					float scaledValue = MapUtils.readUnsignedShort(entryData, offset) / 65535.0F * 250.0F;
					offset += 2;
					int shortValue = MapUtils.readUnsignedShort(entryData, offset);
					offset += 2;
					int byteValue = MapUtils.readUnsignedByte(entryData, offset);
					// Moves past the one-byte value and the padding together, keeping offset
					// aligned on the next entry.
					offset += 4;
					entries.add(new SegmentData(entryTime, firstValue, secondValue, entryCount, scaledValue, shortValue, byteValue, (byte) 0));
				}
				// arg1 1 marks a successful decode even when no whole entry fit, in which case the
				// list is empty.
				msg.arg1 = 1;
				Bundle deviceData = new Bundle();
				deviceData.putInt("ceg", ceg);
				deviceData.putInt("cel", cel);
				deviceData.putParcelableArrayList("performanceEntries", entries);
				msg.setData(deviceData);
				deliver(clientHandles, msg);
				break;
			}
			case 15:
				if (length >= 2) {
					msg.arg1 = length - 1;
					byte[] pingData = new byte[length - 1];
					System.arraycopy(data, 1, pingData, 0, length - 1);
					Bundle deviceData = new Bundle();
					deviceData.putByteArray("rawData", pingData);
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				}
				break;
			case 16:
				if (length >= 2) {
					msg.arg1 = length - 1;
					byte[] rawBytes = new byte[length - 1];
					System.arraycopy(data, 1, rawBytes, 0, length - 1);
					Bundle deviceData = new Bundle();
					deviceData.putByteArray("rawData", rawBytes);
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				}
				break;
			case 19:
				if (length == 5) {
					msg.arg1 = length - 1;
					byte[] reportData = new byte[length - 1];
					System.arraycopy(data, 1, reportData, 0, length - 1);
					Bundle deviceData = new Bundle();
					deviceData.putByteArray("rawData", reportData);
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				}
				break;
			case 22:
				if (length >= 4) {

					// Adopts the version that case 21 stored when it saw a changed one, so a later
					// case 21 with the same version takes its no-change path.
					TrackingState.friendListVersion = TrackingState.serverFriendListVersion;
					TrackingState.sentInviteCount = MapUtils.readUnsignedByte(data, 1);
					TrackingState.incomingRequestCount = MapUtils.readUnsignedByte(data, 2);
					int numEvents = MapUtils.readUnsignedByte(data, 3);
					// The list is replaced before parsing; a truncated packet leaves
					// TrackingState.friends holding only the entries fully read before the cut.
					TrackingState.friends = new ArrayList<>();
					int i = 0;
					int index = 4;
					while ( i < numEvents) {
						// Each field is bounds-checked against length before it is read, so a
						// count byte larger than the entries actually present stops cleanly at the
						// last complete entry.
						if (index + 4 > length) break;
						long ts = MapUtils.readUnsignedIntOr(data, index, 0);
						index = index + 4;
						if (index + 1 > length) break;
						// Each string is prefixed by a one-byte length, so an email or name is at
						// most 255 bytes.
						int numEmailBytes = MapUtils.readUnsignedByte(data, index++);
						if (index + numEmailBytes > length) break;
						String email = MapUtils.readString(data, index, numEmailBytes);
						index += numEmailBytes;
						if (index + 1 > length) break;
						int numNameBytes = MapUtils.readUnsignedByte(data, index++);
						if (index + numNameBytes > length) break;
						String name = MapUtils.readString(data, index, numNameBytes);
						index += numNameBytes;
						FriendEntry fe = new FriendEntry(ts, email, name);
						TrackingState.friends.add(fe);
						++i;
					}

					// Sorts by the first character only, so names sharing a first letter keep no
					// defined order among themselves. When either name is empty, Boolean.compare
					// puts named entries first: "bob" against "" gives compare(false, true) = -1,
					// and two empty names compare equal.
					Collections.sort(TrackingState.friends, new Comparator() {
						@Override
						public int compare(Object left, Object right) {
							FriendEntry leftString = (FriendEntry) left;
							FriendEntry rightString = (FriendEntry) right;
							if (!leftString.name.isEmpty() && !rightString.name.isEmpty())
								return Character.compare(leftString.name.charAt(0), rightString.name.charAt(0));
							else
								return Boolean.compare(leftString.name.isEmpty(), rightString.name.isEmpty());
						}
					});

					// The sync time is set only after a full list decode here, or in case 21 when
					// the version is unchanged.
					TrackingState.friendsSyncTime = System.currentTimeMillis();
					deliver(clientHandles, msg);
				}
				break;
			case 23:
				if (length == 5) {
					msg.arg1 = length - 1;
					byte[] rawBytes = new byte[length - 1];
					System.arraycopy(data, 1, rawBytes, 0, length - 1);
					Bundle deviceData = new Bundle();
					deviceData.putByteArray("rawData", rawBytes);
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				}
				break;
			case 24:
				if (length >= 2) {
					msg.arg1 = length - 1;
					byte[] res = new byte[length - 1];
					System.arraycopy(data, 1, res, 0, length - 1);
					Bundle deviceData = new Bundle();
					deviceData.putByteArray("rawData", res);
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				}
				break;
			case 44:
                // arg1 carries the total packet length including the type byte, and no payload is
                // attached.
                msg.arg1 = length;
                deliver(clientHandles, msg);
                break;
            case 76:
            case 30:
            case 31:
            case 32:
            case 72:
            case 71:
            case 73:
            case 78:
				// These kinds are bare acknowledgements that are delivered only when nothing
				// follows the type byte.
				if (length == 1) {
					deliver(clientHandles, msg);
				}
				break;
			case 7:
				if (length == 2) {
					// data[1] is a signed Java byte, so arg1 ranges from -128 to 127 here; 0xFF
					// arrives as -1, unlike the unsigned reads used elsewhere.
					msg.arg1 = data[1];
					deliver(clientHandles, msg);
				}
				break;
			case 8: {
				// Bytes 1-8 are the token and bytes 9-14 a 6-byte string, giving 15 bytes in all.
				// Other lengths follow the same arg1 0 and 2 scheme as case 1.
				if (length == 15) {

					byte[] token = new byte[8];
					System.arraycopy(data, 1, token, 0, 8);
					String n = MapUtils.readString(data, 9, 6);
					Bundle deviceData = new Bundle();
					deviceData.putByteArray("athleteToken", token);
					deviceData.putString("athleteNumber", n);
					msg.arg1 = 1;
					msg.setData(deviceData);
				} else if (length == 1) {
					msg.arg1 = 0;
				} else if (length == 2) {
					msg.arg1 = 2;
				}
				deliver(clientHandles, msg);
				break;
			}
			case 3:
			case 4: {

				// Any outstanding request from sendAuthPacket or sendDeviceInfoPacket is closed
				// first, since this reply completes sign-in.
				cancelPending();
				// Fixed layout: user token at bytes 1-12, two tier bytes at 13 and 14, an unsigned
				// int at 15-18, an unsigned short at 19-20, and the tracking byte at 22.
				byte[] userToken = new byte[12];
				System.arraycopy(data, 1, userToken, 0, 12);

				TierStateManager.getInstance().onSignedIn(userToken);

				TierStateManager.getInstance().updateTier(MapUtils.readUnsignedByte(data, 13),
						MapUtils.readUnsignedByte(data, 14),
						MapUtils.readUnsignedIntOr(data, 15, 0),
						MapUtils.readUnsignedShort(data, 19));

				int tracking = MapUtils.readUnsignedByte(data, 22);
				// The low 7 bits hold the request count and the top bit the active flag; for
				// example, 0x85 gives count 5 and active true.
				TrackingState.incomingRequestCount = tracking & 127;
				TrackingState.active = ((tracking & 128) == 128);

				deliver(clientHandles, msg);

				break;

			}
			case 21:
				if (length == 4) {
					int t = MapUtils.readUnsignedByte(data, 1);
					// A changed version is only recorded as serverFriendListVersion and reported
					// with arg1 1, so a client can fetch the list (case 22). An unchanged version
					// refreshes the counters and reports arg1 0.
					if (t != TrackingState.friendListVersion) {
						TrackingState.serverFriendListVersion = t;
						msg.arg1 = 1;
						deliver(clientHandles, msg);
					} else {
						TrackingState.sentInviteCount = MapUtils.readUnsignedByte(data, 2);
						TrackingState.incomingRequestCount = MapUtils.readUnsignedByte(data, 3);
						TrackingState.friendsSyncTime = System.currentTimeMillis();
						msg.arg1 = 0;
						deliver(clientHandles, msg);
					}
				}
				break;
			case 27:
				// This kind is always delivered; arg1 0 with no Bundle marks a packet too short to
				// carry the 3 payload bytes.
				if (length >=4) {
					msg.arg1 = length - 1;
					byte[] rawBytes = new byte[length - 1];
					System.arraycopy(data, 1, rawBytes, 0, length - 1);
					Bundle deviceData = new Bundle();
					deviceData.putByteArray("rawData", rawBytes);
					msg.setData(deviceData);
				}
				else {
					msg.arg1 = 0;
				}
				deliver(clientHandles, msg);
				break;
			case 17: {
				// arg2 comes from byte 1. A 7-byte packet adds the 5 bytes from byte 2 onward, a
				// 3-byte packet is delivered without a Bundle, and other lengths are dropped.
				msg.arg2 = MapUtils.readUnsignedByte(data, 1);
				if (length == 7){
					msg.arg1 = length - 2;
					byte[] dbData = new byte[length - 2];
					System.arraycopy(data, 2, dbData, 0, length - 2);
					Bundle deviceData = new Bundle();
					deviceData.putByteArray("rawData", dbData);
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				} else if (length == 3) {
					deliver(clientHandles, msg);
				}

				break;
			}

			case 28:
				// Like case 27, this is delivered whatever its length, with arg1 0 and no Bundle
				// when fewer than 2 payload bytes follow.
				if (length >=3) {
					msg.arg1 = length - 1;
					byte[] progData = new byte[length - 1];
					System.arraycopy(data, 1, progData, 0, length - 1);
					Bundle deviceData = new Bundle();
					deviceData.putByteArray("rawData", progData);
					msg.setData(deviceData);
				}
				else {
					msg.arg1 = 0;
				}
				deliver(clientHandles, msg);
				break;
			case 20:
				if (length == 6){
					msg.arg1 = length - 1;
					byte[] featureDescData = new byte[length - 1];
					System.arraycopy(data, 1, featureDescData, 0, length - 1);
					Bundle deviceData = new Bundle();
					deviceData.putByteArray("rawData", featureDescData);
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				}
				break;
			case 35:
				if (length >= 3) {
					msg.arg1 = length - 1;
					byte[] resumeData = new byte[length - 1];
					System.arraycopy(data, 1, resumeData, 0, length - 1);
					Bundle deviceData = new Bundle();
					deviceData.putByteArray("rawData", resumeData);
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				}
				break;
			case 36:
				// The upper bound keeps the payload at 251 bytes or fewer; longer packets are
				// dropped.
				if (length >= 2 && length <= 252) {
					msg.arg1 = length - 1;
					byte[] rawBytes = new byte[length - 1];
					System.arraycopy(data, 1, rawBytes, 0, length - 1);
					Bundle deviceData = new Bundle();
					deviceData.putByteArray("rawData", rawBytes);
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				}
				break;
			case 26:
				if (length >= 3) {
					msg.arg1 = length - 1;
					byte[] progData = new byte[length - 1];
					System.arraycopy(data, 1, progData, 0, length - 1);
					Bundle deviceData = new Bundle();
					deviceData.putByteArray("raceDetails", progData);
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				}
				break;
			case 25:
				// arg1 is the race count from byte 1. Packets of 2 bytes or fewer are still
				// delivered, with arg1 left at 0 and no Bundle.
				if (length > 2){
					msg.arg1 = MapUtils.readUnsignedByte(data, 1);
					byte[] d = new byte[length - 2];
					System.arraycopy(data, 2, d, 0, length - 2);

					if (msg.arg1 > 0){
						ArrayList<RaceInfo> races = new ArrayList<RaceInfo>();
						int offset = 0;
						for(int i=0; i<msg.arg1; ++i){
							RaceInfo raceInfo = new RaceInfo();
							// decode returns the next read offset, and 0 signals failure, so
							// parsing stops at the first race that can't be decoded and keeps
							// those already read.
							offset = raceInfo.decode(d, offset);
							if (offset == 0) break;
							races.add(raceInfo);
						}
						Bundle deviceData = new Bundle();
						deviceData.putParcelableArrayList("races", races);
						msg.setData(deviceData);
					}
					deliver(clientHandles, msg);
				}
				else {
					deliver(clientHandles, msg);
				}
				break;
			case 14:
				if (length == 2){
					int tracking = MapUtils.readUnsignedByte(data, 1);
					TrackingState.incomingRequestCount =  tracking & 127;
					TrackingState.active = ((tracking & 128) == 128);
					deliver(clientHandles, msg);
				}
				break;
			case 47:
			case 41:
				// The packet must be the type byte plus whole 4-byte stamps, so 5..1001 bytes
				// means 1..250 stamps. For example, length 9 gives 2 stamps read from bytes 1-4
				// and 5-8.
				if (length >= 5 && length <= 1001 && (length - 1) % 4 == 0){
					int numStamps = (length - 1)/ 4;
					msg.arg1 = numStamps;
					if (numStamps > 0) {
						long[] timestamps = new long[msg.arg1];
						for (int i = 0; i < msg.arg1; i++) {
							timestamps[i] = MapUtils.readUnsignedIntOr(data, i * 4 + 1, 0);
						}
						Bundle deviceData = new Bundle();
						deviceData.putLongArray("timeStamps", timestamps);
						msg.setData(deviceData);
						deliver(clientHandles, msg);
					}
				}
				break;
			case 45:
			case 39: {
				// arg1 is the full length and arg2 byte 1; the Bundle is attached up front, so it
				// stays empty unless the stamps check out.
				if (length >= 2) {
					Bundle deviceData = new Bundle();
					msg.setData(deviceData);
					msg.arg1 = length;
					int trackingId = MapUtils.readUnsignedByte(data, 1);
					msg.arg2 = trackingId;
					int numTimestampBytes = length - 2;
					int numTimestamps = numTimestampBytes / 4;
					// Stamps are attached only when byte 1 equals their count and the bytes after
					// it divide evenly by 4; for example, length 10 carries 2 stamps only if byte
					// 1 is 2.
					if (length > 2 && numTimestamps == trackingId && numTimestamps > 0 && (numTimestampBytes % 4 == 0)) {
						long[] timestamps = new long[numTimestamps];
						for (int i = 0; i < numTimestamps; i++){
							timestamps[i] = MapUtils.readUnsignedIntOr(data, i * 4 + 2, 0);
						}
						deviceData.putLongArray("timeStamps", timestamps);
					}
					deliver(clientHandles, msg);
				}
				break;
			}
			case 48:
				// arg1 codes: 1 for a bare type byte, 2 with a 4-byte value in rawData, 3 for one
				// extra byte, and 0 for any other length. Every length is delivered.
				if (length == 1){
					msg.arg1 = 1;
				}
				else if (length == 5) {
					msg.arg1 = 2;
					byte[] sharedPasscode = new byte[4];
					System.arraycopy(data, 1, sharedPasscode, 0, 4);
					Bundle deviceData = new Bundle();
					deviceData.putByteArray("rawData", sharedPasscode);
					msg.setData(deviceData);
				}
				else if (length ==2){
					msg.arg1 = 3;
				}
				else {
					msg.arg1 = 0;
				}
				deliver(clientHandles, msg);
				break;
			case 18:
				if (length == 5) {
					msg.arg1 = length - 1;
					byte[] reportData = new byte[length - 1];
					System.arraycopy(data, 1, reportData, 0, length - 1);
					Bundle deviceData = new Bundle();
					deviceData.putByteArray("rawData", reportData);
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				}
				break;
			case 67:

				// No message is delivered for this kind; it only triggers an outbound send. With a
				// session key the device-info packet is sent; otherwise a signed-in user is
				// re-signed silently.
				if (TierStateManager.getInstance().hasSessionKey()) {
					sendDeviceInfoPacket();
				}
				else if (TierStateManager.getInstance().isSignedIn()) {
					int result = SignInManager.getInstance().signInSilently(true);
					// A result of -1 signs the user out and 1 sends the auth packet; any other
					// result does nothing further.
					if (result == -1) {
						TierStateManager.getInstance().signOut(false);
					}
					else if (result == 1){
						sendAuthPacket();
					}
				}
				break;
			case 37:
			case 38: {
				// Byte 1 goes into arg2 and the rest into rawData, so the smallest accepted
				// payload is 3 bytes. A 2-byte packet is delivered with arg1 0, and lengths 1, 3
				// and 4 are dropped.
				if (length >= 5) {
					msg.arg1 = length - 2;
					msg.arg2 = MapUtils.readUnsignedByte(data, 1);
					byte[] gpsConfigInfo = new byte[msg.arg1];
					System.arraycopy(data, 2, gpsConfigInfo, 0, msg.arg1);
					Bundle deviceData = new Bundle();
					deviceData.putByteArray("rawData", gpsConfigInfo);
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				} else if (length == 2) {
					msg.arg1 = 0;
					msg.arg2 = MapUtils.readUnsignedByte(data, 1);
					deliver(clientHandles, msg);
				}
				break;
			}
			case 42:
			case 43: {
				// Same shape as 37/38, but it needs at least 5 payload bytes after byte 1.
				if (length >= 7) {
					msg.arg1 = length - 2;
					msg.arg2 = MapUtils.readUnsignedByte(data, 1);
					byte[] rawBytes = new byte[msg.arg1];
					System.arraycopy(data, 2, rawBytes, 0, msg.arg1);
					Bundle deviceData = new Bundle();
					deviceData.putByteArray("rawData", rawBytes);
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				} else if (length == 2) {
					msg.arg1 = 0;
					msg.arg2 = MapUtils.readUnsignedByte(data, 1);
					deliver(clientHandles, msg);
				}
				break;
			}
			case 58:
				if (length >= 4) {
					msg.arg1 = length - 1;
					Bundle deviceData = new Bundle();
					// The 24-bit size and the still-compressed bytes from offset 4 are handed to
					// clients as they are; unlike case 13, nothing is inflated here.
					deviceData.putInt("uncompressedSize", MapUtils.readUnsignedInt24(data, 1));
					byte[] compressedData = new byte[length - 4];
					System.arraycopy(data, 4, compressedData, 0, length - 4);
					deviceData.putByteArray("compressedData", compressedData);
					msg.setData(deviceData);
				}
				else {
					msg.arg1 = 0;
				}
				deliver(clientHandles, msg);
				break;
			case 29:
				if (length == 3) {
					msg.arg1 = MapUtils.readUnsignedShort(data, 1);
					deliver(clientHandles, msg);
				}
				break;
			case 74:
				if (length == 2) {
					msg.arg1 = MapUtils.readUnsignedByte(data, 1);
					deliver(clientHandles, msg);
				}
				break;
			case 75: {
				// The body after the type byte and byte 1 must be whole 18-byte records; for
				// example, length 38 gives 36 bytes, or 2 records.
				int recordBytes = length - 2;
				if (recordBytes % 18 == 0) {
					msg.arg1 = recordBytes;
					msg.arg2 = MapUtils.readUnsignedByte(data, 1);
					Bundle deviceData = new Bundle();
					byte[] rawBytes = new byte[msg.arg1];
					System.arraycopy(data, 2, rawBytes, 0, msg.arg1);
					deviceData.putByteArray("rawData", rawBytes);
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				}
				break;
			}
			case 82:
				if (length == 1){
					// Writes to balance are made while holding the TierState instance's monitor,
					// so readers synchronizing on it see a whole value. The 1-byte form clears
					// balance without delivering a message.
					TierState profile = TierState.getInstance();
					synchronized (profile) {
						profile.balance = 0.0;
					}
				}
				else if (length == 2){
					int weight = MapUtils.readUnsignedByte(data, 1);
					// A zero byte means no value, so balance is left alone and nothing is
					// delivered. With a non-zero byte, 41 becomes 80.
					if (weight > 0) {
						// the device sends the weight as an offset from 39
						weight += 39;
						TierState profile = TierState.getInstance();
						synchronized (profile) {
							profile.balance = weight;
						}
						Bundle deviceData = new Bundle();
						deviceData.putDouble("weight", weight);
						msg.setData(deviceData);
						deliver(clientHandles, msg);
					}
				}
				break;
			case 50:
				// Accepts 5 to 37 payload bytes, while a bare type byte is delivered with arg1 0.
				if (length >= 6 && length <= 38) {
					msg.arg1 = length - 1;
					byte[] networkData = new byte[length - 1];
					System.arraycopy(data, 1, networkData, 0, length - 1);
					Bundle deviceData = new Bundle();
					deviceData.putByteArray("rawData", networkData);
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				}
				else if (length == 1){
					msg.arg1 = 0;
					deliver(clientHandles, msg);
				}
				break;
			case 59:
			case 53:
			case 64:
			case 65:
			case 83:
				// These kinds carry a single status byte, passed to clients as arg1.
				if (length == 2) {
					msg.arg1 = MapUtils.readUnsignedByte(data, 1);
					deliver(clientHandles, msg);
				}
				break;
			case 61: {
				// Packets up to 632 bytes are delivered. Only those longer than 2 bytes carry the
				// page index from byte 1 and the bytes after it.
				if (length <= 632) {
					msg.arg1 = length - 2;
					if (length > 2) {
						int pageIndex = MapUtils.readUnsignedByte(data, 1);
						byte[] pageData = new byte[length - 2];
						System.arraycopy(data, 2, pageData, 0, length - 2);
						Bundle deviceData = new Bundle();
						deviceData.putInt("page", pageIndex);
						deviceData.putByteArray("bundleData", pageData);
						msg.setData(deviceData);
					}
					deliver(clientHandles, msg);
				}
				break;
			}
			case 86:
			case 85: {
				// Anything below 22 bytes can't hold the fixed fields and is dropped before
				// cancelPending, so a pending request survives a short packet. Bytes from 22
				// onward are the key, which may be empty.
				if (length < 22) break;
				cancelPending();
				byte[] userToken = new byte[12];
				System.arraycopy(data, 1, userToken, 0, 12);
				// The fields match case 3/4, but the tracking byte sits at 21 and everything from
				// byte 22 to the end is the key given to onSignedInWithKey.
				byte[] token = new byte[length - 22];
				System.arraycopy(data, 22, token, 0, length - 22);

				TierStateManager.getInstance().onSignedInWithKey(token, userToken);

				TierStateManager.getInstance().updateTier(MapUtils.readUnsignedByte(data, 13),
						MapUtils.readUnsignedByte(data, 14),
						MapUtils.readUnsignedIntOr(data, 15, 0),
						MapUtils.readUnsignedShort(data, 19));

				int tracking = MapUtils.readUnsignedByte(data, 21);
				TrackingState.incomingRequestCount =  tracking & 127;
				TrackingState.active = ((tracking & 128) == 128);

				deliver(clientHandles, msg);
				break;

			}

			case 84: {
				if (length == 3) {
					int slots = MapUtils.readUnsignedShort(data, 1);
					TierStateManager.getInstance().setSlots(slots);
					deliver(clientHandles, msg);
				}
				break;
			}
			case 88: {

				cancelPending();

				// cancelPending runs for every length. Above 44 bytes, the key from byte 22 is at
				// least 23 bytes and sign-in proceeds with arg1 1; otherwise clients get arg1 0
				// and no state changes.
				if (length > 44) {
					msg.arg1 = 1;
					byte[] userToken = new byte[12];
					System.arraycopy(data, 1, userToken, 0, 12);
					byte[] token = new byte[length - 22];
					System.arraycopy(data, 22, token, 0, length - 22);

					TierStateManager.getInstance().onSignedInWithKey(token, userToken);

					TierStateManager.getInstance().updateTier(MapUtils.readUnsignedByte(data, 13),
							MapUtils.readUnsignedByte(data, 14),
							MapUtils.readUnsignedIntOr(data, 15, 0),
							MapUtils.readUnsignedShort(data, 19));

					int tracking = MapUtils.readUnsignedByte(data, 21);
					TrackingState.incomingRequestCount = tracking & 127;
					TrackingState.active = ((tracking & 128) == 128);
				} else {
					msg.arg1 = 0;
				}

				deliver(clientHandles, msg);
				break;
			}
			case 60:

				// arg1 is byte 1, and "trackId" is the unsigned int in bytes 2-5.
				if (length == 6) {
					msg.arg1 = MapUtils.readUnsignedByte(data, 1);
					Bundle deviceData = new Bundle();
					deviceData.putLong("trackId", MapUtils.readUnsignedIntOr(data, 2, 0));
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				}
				break;
			case 63: {
				if (length == 2) {
					msg.arg1 = MapUtils.readUnsignedByte(data, 1);
					deliver(clientHandles, msg);
				}
				break;
			}
			case 51: {
				if (length == 1) {
					deliver(clientHandles, msg);
				}
				break;
			}
			case 54: {
				if (length == 2) {
					msg.arg1 = MapUtils.readUnsignedByte(data, 1);
					// A status of 1 turns renewal off before clients hear of it; other values only
					// pass through in arg1.
					if (msg.arg1 == 1) {
						TierStateManager.getInstance().setRenewEnabled(false);
					}
					deliver(clientHandles, msg);
				}
				break;
			}
			case 80: {
				if (length == 1) {
					deliver(clientHandles, msg);
				}
				break;
			}
			case 77: {
				if (length == 3) {
					msg.arg1 = MapUtils.readUnsignedShort(data, 1);
					deliver(clientHandles, msg);
				}
				break;
			}
			case 62: {
				if (length == 9) {
					msg.arg1 = length - 1;
					long responseId = MapUtils.readUnsignedIntOr(data, 1, 0);
					long updateId = MapUtils.readUnsignedIntOr(data, 5, 0);
					Bundle deviceData = new Bundle();
					deviceData.putLong("requestId", responseId);
					deviceData.putLong("updateToken", updateId);
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				} else if (length == 1) {
					msg.arg1 = 0;
					deliver(clientHandles, msg);
				}
				break;
			}
			case 52: {
				if (length == 2) {
					msg.arg1 = MapUtils.readUnsignedByte(data, 1);
					// In the 2-byte form, 0 and 1 set renewal off and on, and other values leave
					// it unchanged. The 6-byte form carries a request token instead and doesn't
					// touch renewal.
					if (msg.arg1 == 0) {
						TierStateManager.getInstance().setRenewEnabled(false);
					} else if (msg.arg1 == 1) {
						TierStateManager.getInstance().setRenewEnabled(true);
					}
					deliver(clientHandles, msg);
				}
				else if (length == 6) {
					msg.arg1 = MapUtils.readUnsignedByte(data, 1);
					Bundle deviceData = new Bundle();
					deviceData.putLong("requestToken", MapUtils.readUnsignedIntOr(data, 2, 0));
					msg.setData(deviceData);

					deliver(clientHandles, msg);
				}
				break;
			}
			case 81: {

				// arg1 is the raw length, so clients tell the bare form (1) from the detailed form
				// (6) without checking the Bundle.
				msg.arg1 = length;
				if (length == 1) {
					deliver(clientHandles, msg);
				} else if (length == 6) {
					Bundle deviceData = new Bundle();
					deviceData.putLong("expiryTime", MapUtils.readUnsignedIntOr(data, 1, 0));
					// paymentState is byte 5 of the packet; the data.length test guards the array,
					// not the reported length.
					deviceData.putByte("paymentState", (byte) (data.length >= 6? data[5] & 0XFF : 0));
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				}
				break;
			}
			case 79: {
				if (length == 7) {
					// Byte 1 is the tier, byte 2 the slots and bytes 3-6 the expiry, and
					// TierStateManager applies them only if they differ from what it holds.
					int tier = data.length < 2 ? 0 : data[1] & 0XFF;
					int slots = data.length < 3 ? 0 : data[2] & 0XFF;
					long expiry = MapUtils.readUnsignedIntOr(data, 3, 0);
					TierStateManager.getInstance().updateTierIfChanged(tier, slots, expiry);
					deliver(clientHandles, msg);
				}
				break;
			}
			case 55:
			{
				if (length == 2) {
					msg.arg1 = 0;
					msg.arg2 = MapUtils.readUnsignedByte(data, 1);
					deliver(clientHandles, msg);
				}
				else if (length >= 14 && length <= 602) {
					msg.arg1 = length - 2;
					msg.arg2 = MapUtils.readUnsignedByte(data, 1);
					byte[] tableData = new byte[length - 2];
					System.arraycopy(data, 2, tableData, 0, length - 2);
					Bundle deviceData = new Bundle();
					deviceData.putByteArray("bundleData", tableData);
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				}
				break;
			}
			case 56: {
				// Accepts a bare type byte or whole 12-byte records. arg2 is the record count, so
				// length 25 gives 24 bytes and 2 records, and length 1 gives 0.
				if (length != 1 && (length < 13 || (length - 1) % 12 != 0)) break;
				msg.arg1 = length - 1;
				msg.arg2 = msg.arg1/ 12;
				byte[] bundleData = new byte[length - 1];
				System.arraycopy(data, 1, bundleData, 0, length - 1);
				Bundle deviceData = new Bundle();
				deviceData.putByteArray("bundleData", bundleData);
				msg.setData(deviceData);
				deliver(clientHandles, msg);
				break;
			}
			case 57: {
				// Accepts 8 to 56 metadata bytes after the type byte.
				if (length >= 9 && length <= 57){
					msg.arg1 = length - 1;
					byte[] metaData = new byte[length - 1];
					System.arraycopy(data, 1, metaData, 0, length - 1);
					Bundle deviceData = new Bundle();
					deviceData.putByteArray("bundleData", metaData);
					msg.setData(deviceData);
					deliver(clientHandles, msg);
				}
				break;
			}
			case 66: {
				// Every byte after the type byte is copied with no length check, and the message
				// is delivered every time.
				msg.arg1 = length - 1;
				Bundle deviceData = new Bundle();
				byte[] hostBytes = new byte[msg.arg1];
				System.arraycopy(data, 1, hostBytes, 0, msg.arg1);
				deviceData.putByteArray("rawData", hostBytes);
				msg.setData(deviceData);
				deliver(clientHandles, msg);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Static synchronized, so deliver, cancelPending and the send methods all share the class
	 * lock. Every client gets the same Message instance.
	 */
	public static synchronized void deliver(final ArrayList<UdpClient.PendingSend> clientHandles, Message msg)
	{
		// register and unregister change the list under the client's lock on the main thread
		synchronized (UdpClient.getInstance()) {
			for (final UdpClient.PendingSend clientHandle : clientHandles) {
				// Posting defers handling to each client's handler thread, so dispatch returns
				// without waiting on client code.
				clientHandle.handler.post(new DispatchMessage(clientHandle, msg));
			}
		}
	}
	/**
	 * Closing before nulling ends the earlier session; each send method calls this before storing
	 * its own, so at most one request is held at a time.
	 */
	synchronized public static void cancelPending(){
		if (pendingRequest != null) {
			pendingRequest.close();
			pendingRequest = null;
		}
	}
	synchronized public static void sendDeviceInfoPacket(){

		// Nothing is sent until a non-zero checksum and a payload (case 9) are both known.
		if(TierStateManager.getInstance().getChecksum() == 0 ||
				TierStateManager.getInstance().getPayload() == null){
			return;
		}

		long currentTime = System.currentTimeMillis();
		// Any send by either method in the last 10 seconds blocks this one; lastSendTime is
		// updated only when a send goes ahead.
		if (currentTime - lastSendTime < 10000){
			return;
		}
		lastSendTime = System.currentTimeMillis();

		byte[] firebaseBytes = MyFirebaseMessagingService.token.getBytes(Charsets.UTF8);

		// Layout is type byte, 4-byte checksum, 1-byte key length, key, 2-byte token length, then
		// the token. A 16-byte key and a 10-byte token give 34 bytes, with the token length at
		// 22-23 and the token at 24-33.
		byte[] data = new byte[SessionKeyHolder.getInstance().getKey().length + 8 + firebaseBytes.length];

		data[0] = MapUtils.intToBytes(92)[0];

		// Only the first 4 bytes of longToBytes' result are copied into bytes 1-4.
		System.arraycopy(MapUtils.longToBytes(TierStateManager.getInstance().getChecksum()), 0, data, 1, 4);

		// The key length is stored in one byte, so only its low 8 bits reach the packet.
		byte[] keyLengthUnsigned = MapUtils.byteToBytes((byte)SessionKeyHolder.getInstance().getKey().length);
		System.arraycopy(keyLengthUnsigned, 0, data, 5, 1);
		System.arraycopy(SessionKeyHolder.getInstance().getKey(), 0, data, 6, SessionKeyHolder.getInstance().getKey().length);

		int index = 6 + SessionKeyHolder.getInstance().getKey().length;
		System.arraycopy(MapUtils.shortToBytes((short)firebaseBytes.length), 0, data, index, 2);
		System.arraycopy(firebaseBytes, 0, data, index + 2, firebaseBytes.length);

		cancelPending();
		// The previous request was closed just above, so this session becomes the only one held.
		pendingRequest = new TransferSession(null, null, data, 3, 1000, 1000, null, 0, false);
	}
	synchronized public static void sendAuthPacket(){
		// Both the email and the account id are needed to build the body; without them nothing is
		// sent and lastSendTime is untouched.
		if (SignInManager.getInstance().email == null || SignInManager.getInstance().accountId == null){
			return;
		}

		long currentTime = System.currentTimeMillis();
		if (currentTime - lastSendTime < 10000){
			return;
		}

		lastSendTime = System.currentTimeMillis();

		byte[] email = SignInManager.getInstance().email.getBytes(Charsets.UTF8);
		byte[] uid = SignInManager.getInstance().accountId.getBytes(Charsets.UTF8);
		byte[] firebaseToken = MyFirebaseMessagingService.token.getBytes(Charsets.UTF8);

		// Layout is type byte, 1-byte email length, email, 2-byte id length, id, 2-byte token
		// length, then the token. Email 10, id 8 and token 20 give 44 bytes: id length at 12-13,
		// id at 14-21, token length at 22-23, token at 24-43.
		byte[] data = new byte[email.length + 6 + uid.length + firebaseToken.length];

		data[0] = MapUtils.intToBytes(90)[0];

		byte[] emailLength = MapUtils.shortToBytes((short)email.length);
		// The email length takes a single byte, the first of the two that shortToBytes returns.
		data[1] = emailLength[0];

		System.arraycopy(email, 0, data, 2, email.length);


		byte[] uidLength = MapUtils.shortToBytes((short)uid.length);
		int index = 2 + email.length;

		System.arraycopy(uidLength, 0, data, index, 2);
		System.arraycopy(uid, 0, data, index + 2, uid.length);

		byte[] firebaseLength = MapUtils.shortToBytes((short)firebaseToken.length);
		// This is recomputed from the field sizes as the start of the token length: 22 in the
		// example above.
		index = 2 + email.length + uid.length + 2;

		System.arraycopy(firebaseLength, 0, data, index, 2);
		System.arraycopy(firebaseToken, 0, data, index + 2, firebaseToken.length);

		cancelPending();
		// Replaces the request closed just above; a sign-in reply (cases 3/4, 85/86, 88) closes it
		// again through cancelPending.
		pendingRequest = new TransferSession(null, null, data, 3, 1000, 1000, null, 0, false);

	}
}
