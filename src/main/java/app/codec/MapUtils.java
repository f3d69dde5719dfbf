/*
 * Static helpers for a GPS tracking app: little-endian byte encoding and bounds-checked decoding,
 * GPX export to the public Documents folder, an altitude profile chart, Mapbox style and URL
 * helpers, text formatting, and delay tiers scaled by a ratio. The GPX path runs saveTrackGpx or
 * saveTrackGpxDetailed, then buildGpx or buildGpxDetailed, which embeds getAppVersion.
 * setupAltitudeChart uses haversineDistance for its x axis. The only shared state is
 * uiThreadCheck, which must be set before ensureMainThread is called.
 */
package app.codec;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineDataSet;
import com.mapbox.mapboxsdk.utils.BitmapUtils;
import com.mapbox.mapboxsdk.utils.ColorUtils;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import app.gpx.MediaScanner;
import app.util.Charsets;
import model.parcel.SegmentData;
import tracking.TrackPoint;
import okhttp3.HttpUrl;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.exceptions.CalledFromWorkerThreadException;
import com.privevex.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.Inflater;

public final class MapUtils {
    /**
     * Three states: null makes ensureMainThread throw, false turns the thread check off, and true
     * enforces it.
     */
    public static Boolean uiThreadCheck;

    public static PropertyValue<String> lineJoin(String value) {
        return PropertyFactory.lineJoin(value);
    }

    public static PropertyValue<Float> lineWidth(Float value) {
        return PropertyFactory.lineWidth(value);
    }

    /**
     * Writes the least significant byte first, so longToBytes(1) gives 01 followed by seven zero
     * bytes. The other toBytes helpers use the same order.
     */
    public static byte[] longToBytes(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(x);
        return buffer.array();
    }

    public static CameraPosition toCameraState(CameraPosition cameraPosition) {
        return new CameraPosition(cameraPosition.target, cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing, cameraPosition.padding);
    }

    /**
     * An index past the end yields 0, which looks the same as a stored zero byte. Use
     * readUnsignedByteOr when the caller needs to tell them apart.
     */
    public static int readUnsignedByte(byte[] bArr, int i) {
        return bArr.length < i + 1 ? 0 : bArr[i] & 255;
    }

    public static int readUnsignedByteOr(byte[] bArr, int i, int i2) {
        return bArr.length < i + 1 ? i2 : bArr[i] & 255;
    }

    public static float readFloat(byte[] bArr, int i) {
        // wrap sets the buffer position to i, so getFloat reads the four bytes from i to i+3 as a
        // little-endian IEEE float. A short array yields 0.0f rather than throwing.
        return bArr.length < i + 4 ? 0.0f : ByteBuffer.wrap(bArr, i, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    public static long readUnsignedInt(byte[] bArr, int i) {
        return readUnsignedIntOr(bArr, i, 0);
    }

    public static long readUnsignedIntOr(byte[] bArr, int i, long j) {
        // The fourth byte shifted by 24 lands in the int sign bit, so bytes FF FF FF FF form int
        // -1. Masking with 4294967295L after widening drops the sign extension and gives
        // 4294967295.
        return bArr.length < i + 4 ? j : ((bArr[i] & 255) | ((bArr[i + 1] & 255) << 8) | ((bArr[i + 2] & 255) << 16) | ((bArr[i + 3] & 255) << 24)) & 4294967295L;
    }

    public static int readUnsignedInt24(byte[] bArr, int i) {
        if (bArr.length < i + 3) {
            return 0;
        }
        // Three bytes fill at most bit 23, so the int result is never negative and needs no mask.
        return (bArr[i] & 255) | ((bArr[i + 1] & 255) << 8) | ((bArr[i + 2] & 255) << 16);
    }

    public static int readUnsignedShort(byte[] bArr, int i) {
        return bArr.length < i + 2 ? 0 : (bArr[i] & 255) | ((bArr[i + 1] & 255) << 8);
    }

    public static String readString(byte[] bArr, int i, int i2) {
        // Returns "" when the range runs past the array or the length is zero. Otherwise it copies
        // until the first zero byte, so bytes 41 42 00 43 with length 4 decode to two characters,
        // and the rest of the field is ignored.
        if (bArr.length < i + i2 || i2 == 0) {
            return "";
        }
        byte[] bArr2 = new byte[i2];
        int i3 = 0;
        while (i3 < i2) {
            if (bArr[i + i3] == (byte) 0) {
                break;
            }
            bArr2[i3] = bArr[i + i3];
            i3++;
        }
        return new String(bArr2, 0, i3, Charsets.UTF8);
    }

    public static boolean hasRequestBody(String str) {
        // The match is exact and case-sensitive, so "get" counts as having a body.
        return (str.equals("GET") || str.equals("HEAD")) ? false : true;
    }

    public static String buildUrl(HttpUrl httpUrl) {
        String path = httpUrl.encodedPath();
        String query = httpUrl.encodedQuery();
        return query != null ? path + "?" + query : path;
    }

    public static boolean saveTrackGpx(Context context, String str, long j, ArrayList<TrackPoint> arrayList, boolean z) {
        // mkdirs' result is ignored. If the folder cannot be made, the FileWriter constructor
        // throws and the outer catch returns false.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString();
        new File(path).mkdirs();
        // The file-name date uses the device's default time zone, while the GPX time inside is
        // UTC. Without z, two saves on the same day with the same str map to one file. The writer
        // opens with append false, so the later save replaces the earlier one.
        File file = z ? new File(path, "trackapp_" + new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date(j)) + "_" + str + ".gpx") : new File(path, "trackapp_" + new SimpleDateFormat("yyyyMMdd").format(new Date(j)) + "_" + str + ".gpx");
        FileWriter fileWriter = null;
        try {
            FileWriter fileWriter2 = new FileWriter(file, false);
            try {
                fileWriter2.write(buildGpx(context, str, j, arrayList));
                // The media scan is started right after the write succeeds, before close, and only
                // on that path.
                new MediaScanner(context, file.getAbsolutePath());
                try {
                    fileWriter2.close();
                } catch (IOException e) {
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                }
                // Only IOException becomes false. Any other throwable from buildGpx or the scanner
                // is rethrown by the next handler after the writer is closed.
                return true;
            } catch (IOException e2) {
                fileWriter = fileWriter2;
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e2);
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException e3) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e3);
                    }
                }
                return false;
            } catch (Throwable th) {
                fileWriter = fileWriter2;
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException e4) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e4);
                    }
                }
                throw th;
            }
        } catch (IOException e5) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e5);
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e6) {
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e6);
                }
            }
            return false;
        }
    }

    public static boolean saveTrackGpxDetailed(Context context, String str, long j, ArrayList<SegmentData> arrayList, boolean z) {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString();
        new File(path).mkdirs();
        // Same naming and overwrite rules as saveTrackGpx. Only the point list and the builder
        // differ.
        File file = z ? new File(path, "trackapp_" + new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date(j)) + "_" + str + ".gpx") : new File(path, "trackapp_" + new SimpleDateFormat("yyyyMMdd").format(new Date(j)) + "_" + str + ".gpx");
        FileWriter fileWriter = null;
        try {
            FileWriter fileWriter2 = new FileWriter(file, false);
            try {
                // buildGpxDetailed keeps a zero j as is, so the metadata time then reads
                // 1970-01-01T00:00:00Z.
                fileWriter2.write(buildGpxDetailed(context, str, j, arrayList));
                new MediaScanner(context, file.getAbsolutePath());
                try {
                    fileWriter2.close();
                } catch (IOException e) {
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                }
                return true;
            } catch (IOException e2) {
                fileWriter = fileWriter2;
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e2);
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException e3) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e3);
                    }
                }
                return false;
            } catch (Throwable th) {
                fileWriter = fileWriter2;
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException e4) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e4);
                    }
                }
                throw th;
            }
        } catch (IOException e5) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e5);
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e6) {
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e6);
                }
            }
            return false;
        }
    }

    public static void setPressedTint(ImageView imageView, int i) {
        // Both rows of the state list map to the same colour i, so the tint is i whether or not
        // the first state matches.
        androidx.core.widget.ImageViewCompat.setImageTintList(imageView, new ColorStateList(new int[][]{new int[]{16842919}, new int[0]}, new int[]{i, i}));
    }

    public static byte[] shortToBytes(short s) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(s);
        return buffer.array();
    }

    public static byte[] stringToBytes(String str) {
        return str.getBytes(Charsets.UTF8);
    }

    /**
     * Division truncates, so 1536 gives "1 kB" and 1.5 GiB gives "1 GB".
     */
    public static String formatBytes(long j) {
        // Negative input also falls into this branch, so -5 gives "-5 B".
        if (j < 1024) {
            return j + " B";
        }
        if (j < 1048576) {
            return (j / 1024) + " kB";
        }
        if (j < 1073741824) {
            return (j / 1048576) + " MB";
        }
        return (j / 1073741824) + " GB";
    }

    public static String formatSecondsAsHms(int i) {
        // The sign is set aside and added back as a leading "-". For example, -3725 becomes 3725,
        // then 1 hour, 2 minutes and 5 seconds, giving "-01:02:05". Hours are not wrapped at 24,
        // so 90000 gives "25:00:00".
        boolean z = i >= 0;
        if (!z) {
            i *= -1;
        }
        int i2 = 0;
        if (i >= 3600) {
            i2 = i / 3600;
            i -= i2 * 3600;
        }
        int i3 = 0;
        if (i >= 60) {
            i3 = i / 60;
            i -= i3 * 60;
        }
        return z ? String.format("%02d:%02d:%02d", new Object[]{Integer.valueOf(i2), Integer.valueOf(i3), Integer.valueOf(i)}) : String.format("-%02d:%02d:%02d", new Object[]{Integer.valueOf(i2), Integer.valueOf(i3), Integer.valueOf(i)});
    }

    public static String withMapboxQuery(String str, String str2, int i, boolean z) {
        // str is a host name. The leading dot in the endsWith checks means "api.mapbox.com"
        // matches but "notmapbox.com" does not. Any other host gets str2 back unchanged.
        boolean z2 = str.equals("mapbox.com") || str.endsWith(".mapbox.com") || str.equals("mapbox.cn") || str.endsWith(".mapbox.cn");
        // i counts the query parameters already on str2: 0 adds '?', any other value adds '&'. z
        // adds offline=true in place of the SKU token. For example, host api.mapbox.com, path
        // "/v4/x.json", i 0 and z false give "/v4/x.json?sku=" followed by the token.
        return z2 ? z ? (i == 0 ? str2 + "?" : str2 + "&") + "offline=true" : (i == 0 ? str2 + "?" : str2 + "&") + "sku=" + Mapbox.getSkuToken() : str2;
    }

    public static byte[] byteToBytes(byte b) {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(b);
        return buffer.array();
    }

    /**
     * Only the low 8 bits survive the cast, so 300 becomes 44 and -1 becomes FF.
     */
    public static byte[] intToSingleByte(int i) {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) i);
        return buffer.array();
    }

    /**
     * Haversine great-circle distance between two points given in degrees (latitude first). The
     * constant converts degrees to radians, and the result is scaled by the 6371000 m radius, so
     * it is in metres.
     */
    public static double haversineDistance(double d, double d2, double d3, double d4) {
        double d5 = (d3 - d) / 2.0d;
        double d6 = (d4 - d2) / 2.0d;
        double sin = Math.sin(d5 * 0.017453292519943295d);
        double sin2 = Math.sin(d6 * 0.017453292519943295d);
        double cos = (sin * sin) + (((Math.cos(d * 0.017453292519943295d) * Math.cos(d3 * 0.017453292519943295d)) * sin2) * sin2);
        // atan2 of sqrt(a) and sqrt(1-a) keeps the angle well defined near a = 1, which is where
        // antipodal points sit.
        return 2.0d * Math.atan2(Math.sqrt(cos), Math.sqrt(1.0d - cos)) * 6371000.0d;
    }

    public static void ensureMainThread(String str) {
        if (uiThreadCheck == null) {
            throw new IllegalStateException("ThreadUtils isn't correctly initialised");
        }
        // Looper.myLooper() is null on a thread without a looper, which also differs from the main
        // looper and so throws.
        if (uiThreadCheck.booleanValue() && Looper.myLooper() != Looper.getMainLooper()) {
            throw new CalledFromWorkerThreadException(String.format("%s interactions should happen on the UI thread.", new Object[]{str}));
        }
    }

    public static String colorToRgba(int i) {
        return ColorUtils.colorToRgbaString(i);
    }

    public static String buildGpx(Context context, String str, long j, ArrayList<TrackPoint> arrayList) {
        // A zero timestamp is replaced by the current time, so the metadata time is never the
        // epoch here.
        if (j == 0) {
            j = System.currentTimeMillis();
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Capacity is a size guess: about 48 characters per point plus the fixed header and
        // footer. Longer coordinate text only makes the builder grow.
        StringBuilder stringBuilder = new StringBuilder((arrayList.size() * 48) + 526);
        // '&' is escaped first so the '&' in the later &lt; and &gt; is not escaped again. Quotes
        // are not escaped, and the name is written between literal quote characters. A null str
        // becomes the text "null".
        stringBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"TrackApp\" version=\"").append(getAppVersion(context)).append("\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n  <metadata>\n    <link href=\"http://trackapp.example/\">\n      <text>TrackApp</text>\n    </link>\n    <time>").append(simpleDateFormat.format(new Date(j))).append("</time>\n  </metadata>\n  <trk>\n    <name>\"").append(String.valueOf(str).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("\"</name>\n    <trkseg>\n");
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            TrackPoint trackPoint = (TrackPoint) it.next();
            // Only latitude and longitude are written per point. No elevation or time elements are
            // produced here.
            stringBuilder.append("      <trkpt lat=\"").append(trackPoint.latitude).append("\" lon=\"").append(trackPoint.longitude).append("\">\n      </trkpt>\n");
        }
        stringBuilder.append("    </trkseg>\n  </trk>\n</gpx>");
        return stringBuilder.toString();
    }

    public static String buildGpxDetailed(Context context, String str, long j, ArrayList<SegmentData> arrayList) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Allows about 128 characters per segment, since each one also writes ele and time
        // elements.
        StringBuilder stringBuilder = new StringBuilder((arrayList.size() * 128) + 526);
        stringBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"TrackApp\" version=\"").append(getAppVersion(context)).append("\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n  <metadata>\n    <link href=\"http://trackapp.example/\">\n      <text>TrackApp</text>\n    </link>\n    <time>").append(simpleDateFormat.format(new Date(j))).append("</time>\n  </metadata>\n  <trk>\n    <name>\"").append(String.valueOf(str).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("\"</name>\n    <trkseg>\n");
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            SegmentData segmentData = (SegmentData) it.next();
            // The lat attribute takes speed, lon takes distance, ele takes cadence, and time takes
            // type read as epoch seconds. Multiplying by the long 1000L avoids int overflow before
            // Date gets milliseconds.
            stringBuilder.append("      <trkpt lat=\"").append(segmentData.speed).append("\" lon=\"").append(segmentData.distance).append("\">\n        <ele>").append(segmentData.cadence).append("</ele>\n        <time>").append(simpleDateFormat.format(new Date(segmentData.type * 1000L))).append("</time>\n      </trkpt>\n");
        }
        stringBuilder.append("    </trkseg>\n  </trk>\n</gpx>");
        return stringBuilder.toString();
    }

    public static void setupAltitudeChart(Context appcontext, LineChart lineChart, ArrayList<TrackPoint> values) {
        double distanceFromOldPoint = 0.0;
        // Sentinels sit outside any real altitude, so the first plotted point replaces both.
        double lowestAltitude = 100000.0d;
        double highestAltitude = -100000.0d;
        ArrayList<Entry> entryList = new ArrayList<>();
        TrackPoint oldpoint = null;
        for (TrackPoint value : values) {
            if (oldpoint != null) {
                // Distance keeps accumulating across points with zero altitude, so x stays the
                // true distance in metres from the first point even where some points are not
                // plotted.
                distanceFromOldPoint += haversineDistance(oldpoint.latitude, oldpoint.longitude, value.latitude, value.longitude);
            }
            // A zero altitude is treated as missing. Such points add no entry and do not affect
            // the axis range.
            if (value.altitude != 0.0d) {
                entryList.add(new Entry((float) distanceFromOldPoint, (float) value.altitude));
                if (value.altitude < lowestAltitude) {
                    lowestAltitude = value.altitude;
                }
                if (value.altitude > highestAltitude) {
                    highestAltitude = value.altitude;
                }
            }
            oldpoint = value;
        }
        // widen the altitude axis to at least 1000 m around the middle of the data
        if (highestAltitude - lowestAltitude < 1000.0d) {
            double centeredAltitude = (lowestAltitude + highestAltitude) / 2.0d;
            lowestAltitude = centeredAltitude - 500.0d;
            highestAltitude = centeredAltitude + 500.0d;
            // If the 1000 m window dips below zero, both ends shift up so it runs from 0 to 1000.
            // Altitudes 200 to 450 centre on 325, giving -175 to 825, then 0 to 1000. With no
            // plotted points the sentinels give a centre of 0, so the axis also ends up at 0 to
            // 1000.
            if (lowestAltitude < 0.0d) {
                highestAltitude -= lowestAltitude;
                lowestAltitude -= lowestAltitude;
            }
        }
        lineChart.getDescription().setEnabled(false);
        lineChart.setDrawGridBackground(false);
        LineDataSet lineDataSet = new LineDataSet(entryList, "");
        lineDataSet.setColor(appcontext.getResources().getColor(R.color.graph_altitude_base));
        lineDataSet.setFillColor(appcontext.getResources().getColor(R.color.graph_altitude_base));
        lineDataSet.setDrawFilled(true);
        lineDataSet.setDrawValues(false);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        lineDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        LineData data = new LineData();
        data.addDataSet(lineDataSet);

        XAxis xaxis = lineChart.getXAxis();
        xaxis.setDrawGridLines(false);
        xaxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xaxis.setDrawLabels(true);
        AxisBase yaxis = lineChart.getAxisLeft();
        yaxis.setDrawGridLines(false);
        // The axis limits are fixed to the computed range instead of being left to the chart's own
        // autoscale.
        yaxis.setAxisMinimum((float) lowestAltitude);
        yaxis.setAxisMaximum((float) highestAltitude);
        // Forcing exactly two labels puts one at the minimum and one at the maximum of that range.
        yaxis.setLabelCount(2, true);
        lineChart.getAxisRight().setEnabled(false);
        lineChart.getLegend().setEnabled(false);
        lineChart.setData(data);
        lineChart.invalidate();
    }

    public static byte[] floatToBytes(float f) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putFloat(f);
        return buffer.array();
    }

    /**
     * The drawable is rendered into a new bitmap at its intrinsic size, and createBitmap throws if
     * that size is not positive.
     */
    public static Bitmap loadBitmapResource(Context context, int i) {
        return BitmapUtils.getBitmapFromDrawableRes(context, i);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        return BitmapUtils.getBitmapFromDrawable(drawable);
    }

    public static long computeRetryDelay(int i, float f, int i2, int i3) {
        // The base delay i grows with the fourth power of i2. For i 1000 and i2 10 the factor is
        // 10000/2127660 + 1, about 1.0047, giving 1004. Very large i2 overflows the float-to-int
        // cast, which saturates at Integer.MAX_VALUE before the 120000 cap applies.
        int i4 = (int) (i * (((float) i2 * i2 * i2 * i2) / 2.12766E6f + 1.0f));
        if (i4 > 120000) {
            i4 = 120000;
        }
        // Bit 64 of i3 raises any delay below 15000 to 15000. Math.max then keeps the result at or
        // above i even when the 120000 cap cut it lower.
        i2 = Math.max(i, (i3 & 64) == 64 && i4 < 15000 ? 15000 : i4);
        // Lower f raises the minimum: above 0.3 there is no floor, above 0.2 it is 7500, above 0.1
        // it is 15000, otherwise 30000. For example, i 1000, i2 0, i3 64 and f 0.25 give 15000
        // from the flag, which is already above 7500.
        return f > 0.3f ? (long) i2 : f > 0.2f ? (long) (i2 > 7500 ? i2 : 7500) : f > 0.1f ? (long) (i2 > 15000 ? i2 : 15000) : (long) (i2 > 30000 ? i2 : 30000);
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            return "";
        }
    }

    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) {
        return PropertyFactory.iconAllowOverlap(value);
    }

    public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) {
        return PropertyFactory.iconIgnorePlacement(value);
    }

    public static PropertyValue<String> iconImage(String value) {
        return PropertyFactory.iconImage(value);
    }

    public static PropertyValue<Float[]> iconOffset(Float[] value) {
        return PropertyFactory.iconOffset(value);
    }

    public static boolean inflatesToLength(byte[] compressed, byte[] outBuffer) {
        // A default Inflater expects zlib-wrapped data, not raw deflate or gzip.
        Inflater inflater = new Inflater();
        inflater.setInput(compressed);
        try {
            try {
                // True only if the output fills outBuffer completely. Input that would inflate to
                // more is cut at the buffer size and still counts as a match, while shorter output
                // returns false.
                if (inflater.inflate(outBuffer) == outBuffer.length) {
                    inflater.end();
                    return true;
                }
                inflater.end();
                return false;
            } finally {
                inflater.end();
            }
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    public static byte[] intToBytes(int i) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(i);
        return buffer.array();
    }

    public static PropertyValue<String> lineCap(String value) {
        return PropertyFactory.lineCap(value);
    }

    public static PropertyValue<String> lineColor(int value) {
        return PropertyFactory.lineColor(value);
    }

    public static int compareInts(int x, int y) {
        // Same ordering as Integer.compare: -1, 0 or 1 with no subtraction, so extreme values
        // cannot overflow.
        return x < y ? -1 : x == y ? 0 : 1;
    }

    public static int computeScaledSize(float scaleFactor, float orig, float photoSize, float originalPhotoSize) {
        // Once photoSize exceeds orig, the full scaled size is returned. Otherwise it is reduced
        // in proportion. For example, scale 2, orig 100, photo 50 and original 300 give 0.5 × 600
        // = 300.
        return photoSize > orig ? (int) (scaleFactor * originalPhotoSize) : (int) (photoSize / orig * (scaleFactor * originalPhotoSize));
    }

    public static int computeScaledSizeInverse(float scaleFactor, float orig, float photoSize, float originalPhotoSize) {
        // Mirrors computeScaledSize with orig and photoSize swapped, so the reduction applies when
        // orig is the smaller value.
        return orig > photoSize ? (int) (scaleFactor * originalPhotoSize) : (int) (orig / photoSize * (scaleFactor * originalPhotoSize));
    }

    /**
     * Each step down in ratio doubles the minimum interval, from 7500 up to 3840000. interval is
     * returned unchanged only when it is already larger. For example, ratio 0.32 and interval
     * 20000 give 60000. Limits are exclusive, so exactly 0.5 already gets the 7500 floor.
     */
    public static long computeIntervalMillis(float ratio, int interval) {
        if (ratio > 0.5f) {
            return interval;
        }
        if (ratio > 0.45f) {
            return interval > 7500 ? interval : 7500;
        }
        if (ratio > 0.4f) {
            return interval > 15000 ? interval : 15000;
        }
        if (ratio > 0.35f) {
            return interval > 30000 ? interval : 30000;
        }
        if (ratio > 0.3f) {
            return interval > 60000 ? interval : 60000;
        }
        if (ratio > 0.25f) {
            return interval > 120000 ? interval : 120000;
        }
        if (ratio > 0.2f) {
            return interval > 240000 ? interval : 240000;
        }
        if (ratio > 0.15f) {
            return interval > 480000 ? interval : 480000;
        }
        if (ratio > 0.1f) {
            return interval > 960000 ? interval : 960000;
        }
        if (ratio > 0.05f) {
            return interval > 1920000 ? interval : 1920000;
        }
        // Ratios of 0.05 or less reach here, as does NaN, since every comparison with NaN is
        // false. The floor is then 3840000.
        if (interval <= 3840000) {
            interval = 3840000;
        }
        return interval;
    }
}
