/*
 * One history list row: either a track entry or, with a null track, a separator holding a label.
 */
package app.feed;

public class HistoryItem {
    public Split track;
    public String label;

    public HistoryItem(Split track) {
        this.track = track;
        this.label = null;
    }

    public HistoryItem(String label) {
        this.track = null;
        this.label = label;
    }
}
