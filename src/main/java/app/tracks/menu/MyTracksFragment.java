/*
 * Lists the user's own tracks page by page from a server, and opens, exports or deletes one of
 * them. Pages are requested through requestOwnTracksPage and arrive in onMessageReceived as what
 * 61, which parses up to ten records per page into the tracks list the adapter shows; loadedPages
 * and pageLimit stop repeated requests and requests past the last page. Opening or exporting goes
 * through handleTrackAction, which serves the path from the Room cache or calls requestTrackPath,
 * whose reply (what 58) is cached and then passed to onPathDataReceived. pendingAction and
 * selectedTrack carry the chosen action and track across that round trip, and loader holds the one
 * open TransferSession, which each request closes and replaces.
 */
package app.tracks.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.DividerItemDecoration;

import androidx.appcompat.app.AppCompatActivity;

import app.feed.Track;
import app.feed.TrackAdapter;
import app.track.own.upload.AddTrackFragment;
import app.map.BaseFragment;
import app.dialog.ConfirmDialog;
import app.cache.CacheDatabase;
import app.model.records.BinaryRecord;
import app.model.records.TimedBlob;
import app.device.packet.TransferSession;
import app.device.packet.UdpClient;
import app.udp.callback.MessageListener;
import app.codec.MapUtils;
import app.tier.state.TierStateManager;
import app.ui.ClickThrottle;
import tracking.EncodedTrack;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.privevex.R;
import com.privevex.activities.TrackInfo_Activity;
import com.privevex.room.Cache_Room;

import java.util.ArrayList;

public class MyTracksFragment extends BaseFragment implements MessageListener {

    /**
     * Shown by updateEmptyView only while tracks is empty; it is assigned in onCreateView, so it
     * is null until the view exists.
     */
    public TextView noTracksText;
    /**
     * Built in onCreateView over the tracks list itself, so any change to tracks shows only after
     * notifyDataSetChanged.
     */
    public TrackAdapter tracksAdapter;

    /**
     * The one open request session; dismissLoader closes it before a new one is assigned, and each
     * reply case cancels it first and dismisses its dialog last.
     */
    public TransferSession loader;

    // Delete track.
    public ConfirmDialog deletePopup;

    // Pending action on the selected track.
    public int pendingAction = 0;
    /**
     * pendingAction above holds 1 for track info, 2 for GPX export and 0 when nothing is pending;
     * selectedTrack is the track it applies to, or the track being deleted, and is read by
     * requestTrackPath and the path reply.
     */
    public Track selectedTrack = null;

    // Track pagination.
    public int pageLimit = 0;
    /**
     * Page numbers already accepted, checked both before a request and when a page arrives so no
     * page is appended twice. pageLimit above starts at 0, which lets only page 0 through, until
     * onUpdate raises it to 255; a failed page reply lowers it to that page.
     */
    public ArrayList<Integer> loadedPages = new ArrayList<>();
    /**
     * Shared with the adapter; pages append to it in arrival order and delete replies remove from
     * it.
     */
    public ArrayList<Track> tracks = new ArrayList<>();

    /**
     * Page 0 passes whenever it is below 255; any other page must also be below pageLimit, so with
     * pageLimit 4 pages 1 to 3 are sent and page 4 is refused. Pages already in loadedPages are
     * skipped.
     */
    public final void requestOwnTracksPage(final int page) {
        if ((page == 0 || page < pageLimit) && page < 255) {
            boolean loaded = false;
            for (int pageLoaded : loadedPages) {
                if (pageLoaded == page) {
                    loaded = true;
                    break;
                }
            }
            if (loaded) {
                return;
            }
            // Without tier data the payload cannot be built, so the fragment leaves instead of
            // sending.
            if (!TierStateManager.getInstance().hasTierData()) {
                popBackStack();
                return;
            }
            // Layout: the opcode byte, the 12-byte tier payload at offsets 1 to 12, and the page
            // number in byte 13.
            final byte[] pl = new byte[14];
            pl[0] = MapUtils.intToBytes(68)[0]; // Own track list page request, opcode 0x44.
            System.arraycopy(TierStateManager.getInstance().getPayload(), 0, pl, 1, 12);
            // Only the first byte of intToBytes(page) is kept; the range check above keeps page
            // below 255.
            pl[13] = MapUtils.intToBytes(page)[0];
            // Closing the previous session first means the field never drops a session that is
            // still open.
            dismissLoader();

            // onProgress shows the search-failed toast whatever code it gets; the page data itself
            // arrives as what 61 in onMessageReceived.
            loader = new TransferSession(context, getString(R.string.tracks_searching), pl, 3, 1000L, 1000L, new TransferSession.ProgressListener() {
                @Override
                public void onProgress(int code) {
                    Toast.makeText(context, getString(R.string.tracks_search_failed), Toast.LENGTH_SHORT).show();
                }
            }, 0, true);
        }
    }

    /**
     * Does nothing when no session is open; nulling the field keeps a later call from closing the
     * same session again.
     */
    public final void dismissLoader() {
        if (loader != null) {
            loader.close();
            loader = null;
        }
    }

    /**
     * Opens the selected track, from the path cache if present, else from the server.
     * @param action 1 opens the track info, 2 saves the track as GPX.
     */
    public static void handleTrackAction(final MyTracksFragment host, final int action, Track selected) {
        // Stored first because onPathDataReceived reads both, either at once on a cache hit or
        // later when the path reply arrives.
        host.pendingAction = action;
        host.selectedTrack = selected;
        BinaryRecord raceRecord = null;
        TimedBlob record = null;

        final Context appContext = host.context.getApplicationContext();
        final Cache_Room database = CacheDatabase.getDatabase(appContext);

        // Race tracks use trackDao keyed by the id cast to int; other tracks use raceDao keyed by
        // the long id, the same split the path reply uses when it stores a path.
        if (selected.isRace) {
            // Pruning runs before the lookup, so an entry older than the cutoff (180 × 86,400,000
            // ms = 15,552,000,000 ms) is gone and its path is fetched again.
            try {
                // Drop entries older than 180 days.
                database.trackDao().deleteBefore(System.currentTimeMillis() - 15552000000L);
            } catch (Exception e) {
                // A failed prune is only reported; the lookup still runs.
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            try {
                raceRecord = database.trackDao().findByRaceId((int) selected.id);
            } catch (Exception e) {
                // A failed lookup leaves raceRecord null, which falls through to a server request.
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            if (raceRecord != null) {
                host.onPathDataReceived(raceRecord.payload);
            } else {
                host.requestTrackPath();
            }

        } else {

            try {
                record = database.raceDao().findById(selected.id);
            } catch (Exception e) {
                // As for races, a failed lookup leaves record null and the path is requested from
                // the server.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            if (record != null) {
                // Touch so recently-opened tracks survive pruning.
                record.timeMillis = System.currentTimeMillis();
                try {
                    // The touch is saved before pruning, so the track just opened is not pruned
                    // with the old entries.
                    database.raceDao().update(record);
                    // Drop entries older than 180 days.
                    database.raceDao().deleteBefore(System.currentTimeMillis() - 15552000000L);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // The cached payload is used even if the update or prune threw.
                host.onPathDataReceived(record.payload);
            } else {
                host.requestTrackPath();
            }
        }
    }

    public final void onPathDataReceived(byte[] pathData) {
        // pathData is read only for GPX export; track info passes the track's fields and no path.
        // Any other pendingAction value skips both cases and only resets the state below.
        switch (pendingAction) {

            // Track info.
            case 1:
                Intent loadTrackView = new Intent();
                loadTrackView.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                loadTrackView.setClass(context, TrackInfo_Activity.class);
                loadTrackView.putExtra("isRace", selectedTrack.isRace);
                loadTrackView.putExtra("id", selectedTrack.id);
                loadTrackView.putExtra("name", selectedTrack.name);
                loadTrackView.putExtra("distance", selectedTrack.distance);
                loadTrackView.putExtra("ceg", selectedTrack.ascent);
                loadTrackView.putExtra("cel", selectedTrack.descent);
                startActivity(loadTrackView);
                break;

            // Download as GPX.
            case 2:
                final EncodedTrack eptd = new EncodedTrack();
                // When decode returns false the path cannot be used, so a toast is shown and no
                // file is written.
                if (!eptd.decode(pathData)) {
                    Toast.makeText(context, getString(R.string.path_loading_failed), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Writes the decoded points under the track name with the current time; the
                // boolean result picks the toast.
                final boolean gpxStatus = MapUtils.saveTrackGpx(context, selectedTrack.name, System.currentTimeMillis(), eptd.points, false);
                if (gpxStatus) {
                    Toast.makeText(context, R.string.performance_share_gpx_file_saved, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, R.string.performance_share_gpx_saving_failed, Toast.LENGTH_SHORT).show();
                }
                break;
        }
        // Reset after handling; a path reply that later arrives with selectedTrack null is then
        // shown as having no path.
        pendingAction = 0;
        selectedTrack = null;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View v = layoutInflater.inflate(R.layout.fragment_main_menu_tracks_my_tracks, container, false);

        noTracksText = v.findViewById(R.id.noTracks_TextView);

        v.findViewById(R.id.addNewTrack_Button).setOnClickListener(new ClickThrottle(new ShowFragmentClickListener(this) {
            @Override
            public BaseFragment getInstance() {
                return new AddTrackFragment();
            }
        }));

        // The adapter gets the fragment's own tracks list, so parsing and deletion change what it
        // shows once it is notified.
        tracksAdapter = new TrackAdapter(tracks, 2, new TrackAdapter.Listener() {
            @Override
            public void onDownload(Track t) {
                // GPX.
                handleTrackAction(MyTracksFragment.this, 2, t);
            }

            @Override
            public void onSelect(Track t) {
                // Delete.
                deletePopup = new ConfirmDialog();
                // Title and text both include the track name; TrackDeleteListener sends the delete
                // request only when the user confirms.
                deletePopup.configure(getString(R.string.tracks_own_delete_title, t.name), getString(R.string.tracks_own_delete_text, t.name), getString(R.string.tracks_own_delete_yes), getString(R.string.tracks_own_delete_no), new TrackDeleteListener(MyTracksFragment.this, t));
                // The cast needs the host context to be an AppCompatActivity; the dialog is kept
                // in deletePopup so onPause can dismiss it.
                deletePopup.show(((AppCompatActivity) context).getSupportFragmentManager(), "GenericBinaryPopupFragment");
            }

            @Override
            public void onInfo(Track t) {
                // Track info.
                handleTrackAction(MyTracksFragment.this, 1, t);
            }

            @Override
            public boolean onLoadMore(int moveToStepAfter) {
                // Returns true whenever the step is below pageLimit, even when
                // requestOwnTracksPage finds the page already loaded and sends nothing; at or past
                // the limit it returns false.
                if (moveToStepAfter < pageLimit) {
                    requestOwnTracksPage(moveToStepAfter);
                    return true;
                }
                return false;
            }
        });
        RecyclerView rv = v.findViewById(R.id.tracks_RecyclerView);
        rv.setLayoutManager(new LinearLayoutManager(context));
        DividerItemDecoration verticalDecoration = new DividerItemDecoration(context, RecyclerView.VERTICAL);
        verticalDecoration.setDrawable(getResources().getDrawable(R.drawable.recycler_line_divider));
        rv.addItemDecoration(verticalDecoration);
        rv.setAdapter(tracksAdapter);

        return v;
    }

    @Override
    public void onUpdate() {
        // Starts pagination over: forgets loaded pages, allows pages up to 254 until a failed
        // reply lowers the limit, drops the current tracks, then requests page 0.
        loadedPages.clear();
        loadedPages = new ArrayList<>();
        pageLimit = 255;
        tracks.clear();
        requestOwnTracksPage(0);
    }

    @Override
    public void onPause() {
        // Undoes onResume: it stops receiving replies, closes any open session and dismisses an open
        // delete dialog.
        super.onPause();
        UdpClient.getInstance().unregister(this);
        dismissLoader();
        if (deletePopup != null) {
            deletePopup.dismiss();
            deletePopup = null;
        }
    }

    /**
     * Shows the empty-list text when there are no tracks.
     */
    public final void updateEmptyView() {
        // Needs noTracksText from onCreateView, so call it only after the view is built.
        if (tracks.size() == 0) {
            noTracksText.setVisibility(View.VISIBLE);
        } else {
            noTracksText.setVisibility(View.GONE);
        }
    }

    /**
     * Needs selectedTrack set. Layout: the opcode byte, then the first four bytes of
     * longToBytes(id) at offsets 1 to 4.
     */
    public final void requestTrackPath() {
        final byte[] pl = new byte[5];
        pl[0] = MapUtils.intToBytes(65)[0]; // Path data request, opcode 0x41.
        System.arraycopy(MapUtils.longToBytes(selectedTrack.getId()), 0, pl, 1, 4);
        dismissLoader();
        // The session runs with a main-looper handler; the path itself comes back as what 58 in
        // onMessageReceived.
        loader = TransferSession.startQueued(context, getString(R.string.path_loading_title), pl, 1, 1500, 1500, new TransferSession.ProgressListener() {
            @Override
            public void onProgress(int code) {
                Toast.makeText(context, getString(R.string.path_loading_failed), Toast.LENGTH_SHORT).show();
            }
        }, 0, true, new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onMessageReceived(Message message) {
        // Replies that arrive while the fragment is paused are dropped.
        if (paused) {
            return;
        }
        final Bundle mb;
        switch (message.what) {

            // Path data.
            case 58:
                if (loader != null) {loader.cancel();}
                // A zero arg1, or a reply with no selected track, is treated as no path for this
                // event.
                if (message.arg1 != 0 && selectedTrack != null) {
                    final int uncompressedSize;
                    final byte[] compressedData, uncompressedData;
                    mb = message.getData();
                    // The size comes from the message and sizes a new buffer, so it is bounded
                    // first: the product is taken as long so it cannot overflow, and 100
                    // compressed bytes allow sizes up to 103,200. A negative or larger size, or a
                    // missing array, skips the allocation and ends in the failure toast.
                    uncompressedSize = mb.getInt("uncompressedSize");
                    compressedData = mb.getByteArray("compressedData");
                    // Deflate expands its input by at most 1032:1.
                    if (compressedData != null && uncompressedSize >= 0
                            && uncompressedSize <= compressedData.length * 1032L) {
                        uncompressedData = new byte[uncompressedSize];
                    } else {
                        uncompressedData = null;
                    }
                    // The path is cached and used only when MapUtils.inflatesToLength reports
                    // success for exactly this buffer.
                    if (uncompressedData != null && MapUtils.inflatesToLength(compressedData, uncompressedData)) {

                        // Cache the decompressed path.
                        final Context appContext = context.getApplicationContext();
                        final Cache_Room database = CacheDatabase.getDatabase(appContext);
                        // Stored under the same DAO and key form handleTrackAction reads, stamped
                        // with the current time so pruning counts age from now.
                        if (selectedTrack.isRace) {
                            final BinaryRecord raceEntry = new BinaryRecord((int) selectedTrack.id, uncompressedData, System.currentTimeMillis());
                            try {
                                database.trackDao().insert(raceEntry);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        } else {
                            final TimedBlob trackEntry = new TimedBlob(selectedTrack.id, uncompressedData, System.currentTimeMillis());
                            try {
                                database.raceDao().insert(trackEntry);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                        // Cache insert failures are reported but do not stop the path being used.
                        onPathDataReceived(uncompressedData);
                    } else {
                        Toast.makeText(context, getString(R.string.path_loading_failed), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, getString(R.string.no_path_for_this_event), Toast.LENGTH_SHORT).show();
                }
                // The dialog is dismissed on every branch, after the cancel at the top of the
                // case.
                if (loader != null) {loader.dismissDialog();}
                break;

            // Track deleted.
            case 60:
                if (loader != null) {loader.cancel();}
                // Only arg1 1 counts as deleted; the first track with the message's trackId is
                // removed.
                if (message.arg1 == 1) {
                    final long trackId = message.getData().getLong("trackId");
                    for (final Track t : tracks) {
                        if (t.id == trackId)
                        {
                            // Leaving the loop right after remove keeps the for-each iterator from
                            // being used on the changed list.
                            tracks.remove(t);
                            tracksAdapter.notifyDataSetChanged();
                            updateEmptyView();
                            break;
                        }
                    }
                }
                if (loader != null) {loader.dismissDialog();}
                break;

            // Own track list page.
            case 61:
                if (loader != null) {loader.cancel();}

                final byte[] data;
                mb = message.getData();
                // The page number in the reply drives both the duplicate check and, on failure,
                // the new pageLimit.
                final int page = mb.getInt("page");
                boolean page_valid = true;
                // Success.
                if (message.arg1 != 0) {
                    // A page already in loadedPages is ignored, so its tracks are not appended
                    // twice.
                    for (final int lp : loadedPages) {
                        if (lp == page) {
                            page_valid = false;
                            break;
                        }
                    }
                    if (page_valid) {
                        loadedPages.add(page);
                    }
                    if (page_valid) {

                        data = mb.getByteArray("bundleData");

                        // Each record is 15 bytes plus the name: 4 id, 1 name length, the name, 2
                        // skipped, 3 distance, 2 ascent, 2 descent, 1 type. With a 6-byte name a
                        // record takes 21 bytes and ten take 210. Short data ends the loop early;
                        // the partial record is dropped and earlier full records stay.
                        int pos = 0;
                        int c = 10; // Up to 10 tracks per page.
                        while(c-- > 0)
                        {
                            Track cs = new Track();

                            // Track id.
                            if (pos + 4 > data.length) {
                                pos = 0;
                                break;
                            }

                            cs.id = MapUtils.readUnsignedIntOr(data, pos, 0L);
                            // Every listed track is marked non-race, so opening one looks it up in
                            // raceDao.
                            cs.isRace = false;
                            pos += 4;

                            // Track name.
                            if (pos + 1 > data.length) {
                                pos = 0;
                                break;
                            }
                            // One unsigned byte, so a name is 0 to 255 bytes long.
                            final int nameLength = MapUtils.readUnsignedByte(data, pos);
                            pos += 1;
                            if (pos + nameLength > data.length) {
                                pos = 0;
                                break;
                            }
                            cs.name = MapUtils.readString(data, pos, nameLength);
                            pos += nameLength;

                            // Two bytes that are skipped.
                            if (pos + 2 > data.length) {
                                pos = 0;
                                break;
                            }
                            pos += 2;

                            // Track description.
                            cs.description = "";

                            // Track distance.
                            if (pos + 3 > data.length) {
                                pos = 0;
                                break;
                            }
                            cs.distance = MapUtils.readUnsignedInt24(data, pos);
                            pos += 3;

                            // Track ascent.
                            if (pos + 2 > data.length) {
                                pos = 0;
                                break;
                            }
                            cs.ascent = MapUtils.readUnsignedShort(data, pos);
                            pos += 2;

                            // Track descent.
                            if (pos + 2 > data.length) {
                                pos = 0;
                                break;
                            }
                            cs.descent = MapUtils.readUnsignedShort(data, pos);
                            pos += 2;

                            // Track type.
                            if (pos + 1 > data.length) {
                                pos = 0;
                                break;
                            }
                            cs.type = (byte) MapUtils.readUnsignedByte(data, pos);
                            pos += 1;

                            // Not part of the page data.
                            cs.timestamp = 0L;
                            cs.altitude = 0;

                            // Only a record read in full is added.
                            tracks.add(cs);
                        }

                        // One notify per page, after all its records are parsed.
                        tracksAdapter.notifyDataSetChanged();
                        updateEmptyView();
                    }
                } else {
                    // No more pages.
                    pageLimit = page;
                    // pageLimit now equals this page, so requestOwnTracksPage and onLoadMore
                    // refuse it and every later page; after a failure on page 3, pages 1 and 2
                    // stay requestable and page 0 is always allowed.
                    updateEmptyView();
                }
                if (loader != null) {loader.dismissDialog();}
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for replies only when tier data exists; onPause unregisters.
        if (TierStateManager.getInstance().hasTierData()) {
            UdpClient.getInstance().register(this);
        } else {
            popBackStack();
        }
    }
}
