/*
 * Holds a route as a point list plus summary statistics, and converts it between a GPX document
 * read through a content Uri, the in-memory points and a compact byte layout. loadFromUri fills
 * the points and computes distance, ascent, descent and altitude extremes from them. encode packs
 * those values into a 21-byte header followed by 9 bytes per point, and caches the result in
 * encoded. decode validates a byte array and rebuilds the statistics, labels and points from it. A
 * load or a failed decode clears encoded, and encode rebuilds the bytes only while encoded is
 * null.
 */
package tracking;

import android.content.Context;
import android.net.Uri;

import app.codec.MapUtils;
import app.gpx.GpxParser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.InputStream;
import java.util.ArrayList;

public class EncodedTrack {
     public double   totalDistance;
     public double   ascent;
     public double   descent;
     public double  minAltitude;
     public double  maxAltitude;
     public double  avgAltitude;
     public double   altitudeRange;
     public ArrayList<TrackPoint> points = null;
    public ArrayList<TextMarker> labels = null;
    /**
     * Cached encoding: encode returns it unchanged while it is non-null, so code that edits points
     * or statistics must set it to null before encoding again.
     */
    public byte[] encoded = null;

    /**
     * Returns null when nothing is cached and there are no points. Each statistic is cast to int,
     * and the first 1, 2 or 3 bytes of the array from intToBytes are copied into its fixed-width
     * field.
     */
    public byte[] encode() {
        if ((encoded == null) && (points != null) && (points.size() > 0)) {
            encoded = new byte[21 + (points.size() * 9)]; // 4 + 1 + 3 + 2 + 2 + 2 + 2 + 2 + 1 + 2 = 21

            System.arraycopy(MapUtils.intToBytes(515936746), 0, encoded, 0, 4); // Magic
            System.arraycopy(MapUtils.intToBytes(1), 0, encoded, 4, 1); // Version

            System.arraycopy(MapUtils.intToBytes((int)totalDistance), 0, encoded, 5, 3); // Total distance

            System.arraycopy(MapUtils.intToBytes((int)ascent), 0, encoded, 8, 2); // Ascent
            System.arraycopy(MapUtils.intToBytes((int)descent), 0, encoded, 10, 2); // Descent

            System.arraycopy(MapUtils.intToBytes((int)minAltitude), 0, encoded, 12, 2); // Minimum altitude
            System.arraycopy(MapUtils.intToBytes((int)maxAltitude), 0, encoded, 14, 2); // Maximum altitude
            System.arraycopy(MapUtils.intToBytes((int)avgAltitude), 0, encoded, 16, 2); // Average altitude
            // No labels are written and the points offset is 0, so points start right after the
            // header at byte 21; decode uses this offset to find them.
            System.arraycopy(MapUtils.intToBytes(0), 0, encoded, 18, 1); // Number of labels

            System.arraycopy(MapUtils.intToBytes(0), 0, encoded, 19, 2); // Offset of points

            altitudeRange = maxAltitude - minAltitude;

            int ptr = 21;

            for (TrackPoint aPoint : points) {
                System.arraycopy(MapUtils.floatToBytes((float)aPoint.latitude), 0, encoded, ptr, 4); // Latitude
                ptr += 4;
                System.arraycopy(MapUtils.floatToBytes((float)aPoint.longitude), 0, encoded, ptr, 4); // Longitude
                ptr += 4;
                // Altitude is scaled to one byte across the min–max range: with min 100 and max
                // 300, a point at 200 gives (100/200)*255 = 127.5, cast to 127.
                System.arraycopy(MapUtils.intToBytes((int)(((aPoint.altitude - minAltitude) / altitudeRange) * 255.0)), 0, encoded, ptr, 1); // Grey level corresponding to altitude
                ptr += 1;
            }
        }

        return encoded;
    }

    /**
     * Returns false when the stream cannot be opened, parsing fails, or the GPX holds no route or
     * track points. After a failed open or parse, points is null; with no points it is an empty
     * list, and in both cases the statistics keep their previous values.
     */
    public boolean loadFromUri(Context aContext, Uri aUri) {
        GpxParser.GpxData trackDoc;
        TrackPoint trPoint;
        InputStream istream;

        // Cleared first, so a stale encoding or point list never survives a load, whether it
        // succeeds or not.
        encoded = null;
        points = null;

        try {
            istream = aContext.getContentResolver().openInputStream(aUri);
        }
        catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            return false;
        }

        GpxParser trackParser = new GpxParser();

        try {
            trackDoc = trackParser.parse(istream);
        }
        catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            return false;
        }
        finally {
            // The stream is closed whether parsing succeeded or not; a failure to close is only
            // reported and does not change the result.
            try {
                istream.close();
            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        points = new ArrayList<TrackPoint>();

        // Route points come before track points, so a file holding both yields a single list
        // joining them in that order.
        for (GpxParser.GpxPoint aPoint : trackDoc.routes) {
            trPoint = new TrackPoint(aPoint.latitude, aPoint.longitude, aPoint.elevation);
            points.add(trPoint);
        }

        for (GpxParser.GpxPoint aPoint : trackDoc.tracks) {
            trPoint = new TrackPoint(aPoint.latitude, aPoint.longitude, aPoint.elevation);
            points.add(trPoint);
        }

        if (points.size() > 0) {
            totalDistance = 0;
            ascent = 0;
            descent = 0;
            // Seed values that any realistic non-zero altitude replaces at the first comparison;
            // if every altitude is 0, they stay at 10000 and -10000.
            minAltitude = 10000;
            maxAltitude = -10000;
            avgAltitude = 0;

            boolean first = true;
            TrackPoint prevPoint = null;
            double altitude;
            double prevAltitude = 0;
            int cnt = 0;
            double dist;

            for (TrackPoint aPoint : points) {
                // The first point seeds prevAltitude and, when its altitude is not 0, min and
                // max. It is not counted in the average.
                if (first) {
                    first = false;
                    prevAltitude = aPoint.altitude;
                    if (prevAltitude != 0) {
                        minAltitude = prevAltitude;
                        maxAltitude = prevAltitude;
                    }
                }
                else {
                    dist = MapUtils.haversineDistance(prevPoint.latitude, prevPoint.longitude, aPoint.latitude, aPoint.longitude);
                    totalDistance += dist;

                    altitude = aPoint.altitude;

                    // An altitude of 0 counts as missing, and a point at zero distance is skipped
                    // for altitude; neither case touches ascent, descent, the extremes, the
                    // average or prevAltitude. Example: altitudes 100, 0, 120 give a single ascent
                    // of 20, measured from 100 to 120.
                    if ((altitude != 0) && (dist > 0)) {
                        if (prevAltitude != 0) {
                            double altitudeChange = altitude - prevAltitude;
                            if (altitudeChange > 0) {
                                ascent += altitudeChange;
                            }
                            else if (altitudeChange < 0) {
                                descent -= altitudeChange;
                            }
                        }

                        if (altitude < minAltitude) {
                            minAltitude = altitude;
                        }

                        if (altitude > maxAltitude) {
                            maxAltitude = altitude;
                        }

                        avgAltitude += altitude;
                        cnt++;

                        prevAltitude = altitude;
                    }
                }

                // Updated for every point, so distance is always measured from the directly
                // preceding point, even when that point's altitude was skipped.
                prevPoint = aPoint;
            }

            // cnt counts only points after the first that passed the altitude check; with one
            // point or no usable altitudes it is 0, and the division gives NaN.
            avgAltitude = avgAltitude / (double)cnt;

            return true;
        }

        return false;
    }

    /**
     * Stores dat as encoded before checking it, and clears it again on any failure, so a false
     * return leaves encoded null. In that case the statistics and labels may already have been
     * overwritten while points keep their previous value.
     */
    public boolean decode(byte[] dat) {
        boolean valid = false;

        encoded = dat;

        // Header check: at least 21 bytes, the magic number and version 1.
        if ((encoded != null) && (encoded.length >= 21) &&
                (MapUtils.readUnsignedIntOr(encoded, 0, 0) == 515936746L) &&
                (MapUtils.readUnsignedByte(encoded, 4) == 1)) {
            int pointOffset = MapUtils.readUnsignedShort(encoded, 19);
            // The bytes after the header and the points offset must split into whole 9-byte
            // points; for example, a 48-byte array with offset 0 leaves 27 bytes, which is 3
            // points.
            if ((encoded.length >= (21 + pointOffset)) &&
                    ((encoded.length - 21 - pointOffset) % 9 == 0)) {
                valid = true;
            }
        }

        if (valid && (MapUtils.readUnsignedByte(encoded, 4) == 1)) {
            int ptr = 5;

            totalDistance = MapUtils.readUnsignedInt24(encoded, ptr);
            ptr += 3;

            ascent = MapUtils.readUnsignedShort(encoded, ptr);
            ptr += 2;
            descent = MapUtils.readUnsignedShort(encoded, ptr);
            ptr += 2;

            minAltitude = MapUtils.readUnsignedShort(encoded, ptr);
            ptr += 2;
            maxAltitude = MapUtils.readUnsignedShort(encoded, ptr);
            ptr += 2;
            avgAltitude = MapUtils.readUnsignedShort(encoded, ptr);
            ptr += 2;

            // Each label is a 4-byte latitude, a 4-byte longitude, a 1-byte type and a 1-byte text
            // length, followed by that many text bytes. Labels sit between the header and the
            // points offset.
            int labelCount = MapUtils.readUnsignedByte(encoded, ptr);
            ptr += 1;
            ptr += 2; // Skip the offset of points

            labels = new ArrayList<TextMarker>();

            for (int i = 0; i < labelCount; i++) {
                float latitude;
                float longitude;
                int labelType;
                int length;
                String labelTxt;

                if (ptr + 10 > encoded.length) { // Label header runs past the end of the data
                    valid = false;
                    break;
                }

                latitude = MapUtils.readFloat(encoded, ptr);
                ptr += 4;
                longitude = MapUtils.readFloat(encoded, ptr);
                ptr += 4;
                labelType = (int)MapUtils.readUnsignedByte(encoded, ptr);
                ptr += 1;
                length = MapUtils.readUnsignedByte(encoded, ptr);
                ptr += 1;

                if (ptr + length <= encoded.length) {
                    labelTxt = MapUtils.readString(encoded, ptr, length);
                    ptr += length;

                    labels.add(new TextMarker(latitude, longitude, labelType, labelTxt));
                } else { // Label text runs past the end of the data
                    valid = false;
                    break;
                }
            }

            if (valid && (ptr > 21 + MapUtils.readUnsignedShort(encoded, 19))) { // Labels run into the points
                valid = false;
            }

            if (valid) {
                altitudeRange = maxAltitude - minAltitude;

                points = new ArrayList<TrackPoint>();
                // The count and start use the offset stored in the header rather than ptr after
                // the labels, so points begin exactly at 21 plus that offset.
                int count = (encoded.length - 21 - MapUtils.readUnsignedShort(encoded, 19)) / 9;
                ptr = 21 + MapUtils.readUnsignedShort(encoded, 19);

                for (int i = 0; i < count; i++) {
                    // Reverses encode's scaling: grey 127 with min 100 and max 300 gives 100 +
                    // (127/255)*200 ≈ 199.6, so altitudes come back only to within range/255 of
                    // the original.
                    points.add(new TrackPoint(MapUtils.readFloat(encoded, ptr), MapUtils.readFloat(encoded, ptr + 4),
                            minAltitude + (((double) (MapUtils.readUnsignedByte(encoded, ptr + 8))) / 255.0) * altitudeRange));
                    ptr += 9;
                }
            }
        }

        if (valid) {
            return true;
        } else {
            encoded = null;
            return false;
        }
    }
}
