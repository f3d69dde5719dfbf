/*
 * Pairs an offline Track with its tile count and tile storage size; the one-argument constructor
 * sets both to zero.
 */
package app.feed;

public class OfflineItem {
    public Track offlineTrack;
    public long tilesCount;
    public long tilesSize;

    public OfflineItem(Track track) {
        this.offlineTrack = track;

        this.tilesCount = 0;
        this.tilesSize = 0;
    }

    public OfflineItem(Track track, long t, long s) {
        this.offlineTrack = track;
        this.tilesCount = t;
        this.tilesSize = s;
    }
}
