package app.map2;

/**
 * Listeners of the offline-region callbacks (RegionDeleter, RegionNameFinder, RegionDownloader,
 * RegionRefreshCallback).
 */
public final class MapboxManager {

    private MapboxManager() {
    }

    /**
     * Told once the region has been deleted.
     */
    public interface RegionDeleteListener {
        void removeItemAndRefresh();
    }

    /**
     * Told whether a region with the name looked for is already stored.
     */
    public interface RegionCheckListener {
        void onDownloadResult(boolean regionExists);
    }

    /**
     * Told the tiles of a finished download, or why it failed.
     */
    public interface RegionDownloadListener {
        void onTilesCounted(long tiles);

        void onError(String error);
    }

    /**
     * Holds the screen that lists the stored regions.
     */
    public interface RegionsRefreshListener {
    }
}
