/*
 * Reads a GPX XML stream with a pull parser into three flat point lists: waypoints, route points
 * and track points. parse sets up the shared parser field and hands off to readGpx, which walks
 * the children of the gpx root and passes each point element to readPoint; skipElement discards
 * any element that is not recognised. Every read method starts on a START_TAG and leaves the
 * parser on the matching END_TAG, which the require calls check. Points from all routes, and from
 * all segments of all tracks, are joined into single lists with no break between them.
 */
package app.gpx;

import android.util.Xml;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GpxParser {

	/**
	 * Result holder. As an inner class, each instance is bound to the GpxParser that created it.
	 */
	public class GpxData {
		public List<GpxPoint> waypoints = new ArrayList<>();
		public List<GpxPoint> routes = new ArrayList<>();
		public List<GpxPoint> tracks = new ArrayList<>();
	}

	/**
	 * One coordinate; elevation stays 0 when the element has no usable ele child.
	 */
	public class GpxPoint {
		public double latitude;
		public double longitude;
		public double elevation;
	}

	public GpxParser() {
		super();
	}

	/**
	 * Parser for the current stream, replaced on each parse call and shared by all read methods,
	 * so two streams parsed at once on one instance would share one parser.
	 */
	public XmlPullParser parser;

	/**
	 * Drops the null that readPoint returns for a point with bad coordinates.
	 */
	private static void addPoint(final List<GpxPoint> list, final GpxPoint pt) {
		if (pt != null) {
			list.add(pt);
		}
	}

	/**
	 * The stream is closed on every exit, including when parsing throws. Passing a null encoding
	 * lets the parser detect it, and nextTag moves past the prolog to the root so the gpx require
	 * can match.
	 */
	public GpxData parse(final InputStream in) throws IOException, XmlPullParserException {
		try {
			this.parser = Xml.newPullParser();
			this.parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			this.parser.setInput(in, null);
			this.parser.nextTag();
			return this.readGpx();
		}
		finally {
			in.close();
		}
	}

	public final GpxData readGpx() throws IOException, XmlPullParserException {
		final GpxData data = new GpxData();

		this.parser.require(XmlPullParser.START_TAG, null, "gpx");
		// Each child is consumed in full by its handler, so the next END_TAG is the one closing
		// gpx. A truncated document reaches END_DOCUMENT instead, and the require below then
		// throws.
		while (this.shouldContinue(this.parser.next())) {
			// Text and other events between children are ignored.
			if (this.parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String name = this.parser.getName();
			switch (name) {
				case "wpt":
					GpxParser.addPoint(data.waypoints, this.readPoint("wpt"));
					break;
				// Every rtept of every rte is appended to the one routes list: two routes of 3
				// points each yield 6 entries.
				case "rte": {
					final List<GpxPoint> rte = data.routes;
					final List<GpxPoint> pts = new ArrayList<>();
					this.parser.require(XmlPullParser.START_TAG, null, "rte");
					while (this.shouldContinue(this.parser.next())) {
						if (this.parser.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						if (this.parser.getName().equals("rtept")) {
							GpxParser.addPoint(pts, this.readPoint("rtept"));
						}
						else {
							this.skipElement();
						}
					}
					this.parser.require(XmlPullParser.END_TAG, null, "rte");
					rte.addAll(pts);
				}
				break;
				case "trk": {
					final List<GpxPoint> trk = data.tracks;
					final List<GpxPoint> pts = new ArrayList<>();
					this.parser.require(XmlPullParser.START_TAG, null, "trk");
					while (this.shouldContinue(this.parser.next())) {
						if (this.parser.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						// Only trkseg children are read; any other child of trk, such as a name,
						// is skipped whole, and so are non-trkpt children inside a segment.
						if (this.parser.getName().equals("trkseg")) {
							final List<GpxPoint> seg = new ArrayList<>();
							this.parser.require(XmlPullParser.START_TAG, null, "trkseg");
							while (this.shouldContinue(this.parser.next())) {
								if (this.parser.getEventType() != XmlPullParser.START_TAG) {
									continue;
								}
								if (this.parser.getName().equals("trkpt")) {
									GpxParser.addPoint(seg, this.readPoint("trkpt"));
								}
								else {
									this.skipElement();
								}
							}
							this.parser.require(XmlPullParser.END_TAG, null, "trkseg");
							pts.addAll(seg);
						}
						else {
							this.skipElement();
						}
					}
					this.parser.require(XmlPullParser.END_TAG, null, "trk");
					trk.addAll(pts);
				}
				break;
				default:
					this.skipElement();
					break;
			}
		}
		this.parser.require(XmlPullParser.END_TAG, null, "gpx");
		return data;
	}

	/**
	 * Returns the point, with the parser left on its closing tag, or null once the element has
	 * been skipped.
	 */
	public final GpxPoint readPoint(final String tag) throws IOException, XmlPullParserException {
		final GpxPoint pt = new GpxPoint();
		try {
			// Malformed lat or lon drops the point: the exception is recorded, the element is
			// skipped to its end tag, and null is returned for addPoint to ignore.
			pt.latitude = Double.valueOf(this.parser.getAttributeValue(null, "lat"));
			pt.longitude = Double.valueOf(this.parser.getAttributeValue(null, "lon"));
		}
		catch (final NumberFormatException e) {
			//FIXME: we're doing informational logging only right now
			FirebaseCrashlytics.getInstance().recordException(e);
			this.skipElement();
			return null;
		}
		// Elevation defaults to 0 when no ele child is present.
		pt.elevation = 0;
		this.parser.require(XmlPullParser.START_TAG, null, tag);
		while (this.shouldContinue(this.parser.next())) {
			if (this.parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (this.parser.getName().equals("ele")) {
				this.parser.require(XmlPullParser.START_TAG, null, "ele");
				double ele;
				try {
					String text = "";
					// Unparsable elevation text is recorded and replaced by 0, so the point is
					// kept instead of dropped.
					if (this.parser.next() == XmlPullParser.TEXT) {
						text = this.parser.getText();
						// Moves from the text to the closing ele tag, which the require below then
						// checks.
						this.parser.nextTag();
					}
					ele = Double.valueOf(text);
				}
				catch (final NumberFormatException e) {
					//FIXME: we're doing informational logging only right now
					FirebaseCrashlytics.getInstance().recordException(e);
					ele = 0;
				}
				this.parser.require(XmlPullParser.END_TAG, null, "ele");
				pt.elevation = ele;
			}
			else {
				this.skipElement();
			}
		}
		this.parser.require(XmlPullParser.END_TAG, null, tag);
		return pt;
	}

	/**
	 * True while the next event still lies inside the current element; END_TAG closes the element,
	 * and END_DOCUMENT ends the loop on truncated input.
	 */
	public final boolean shouldContinue(final int eventType) {
		return !((eventType == XmlPullParser.END_TAG) || (eventType == XmlPullParser.END_DOCUMENT));
	}

	/**
	 * Consumes the current element and all of its descendants by counting depth, leaving the
	 * parser on that element's own END_TAG. It must be called on a START_TAG.
	 */
	public final void skipElement() throws IOException, XmlPullParserException {
		if (this.parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Depth starts at 1 for the current element. For <a><b/></a> it goes to 2 at b, back to 1
		// at /b and to 0 at /a.
		int i = 1;
		while (i != 0) {
			switch (this.parser.next()) {
				case XmlPullParser.END_TAG:
					i--;
					break;
				case XmlPullParser.START_TAG:
					i++;
					break;
				default:
					break;
			}
		}
	}
}
