/*
 * Filter dialog listener that holds the TracksSearchFragment whose filter button opened the
 * dialog.
 */
package app.tracks.menu;

import app.dialog.FilterDialog;

public final class SearchCallback implements FilterDialog.FilterListener {

    public final TracksSearchFragment owner;

    public SearchCallback(TracksSearchFragment owner) {
        this.owner = owner;
    }
}
