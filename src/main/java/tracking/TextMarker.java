/*
 * Label that EncodedTrack.decode builds from a position, a type code and text.
 */
package tracking;

public class TextMarker {
    public TextMarker(float aLatitude, float aLongitude, int aType, String aLabel) {
    }
}
