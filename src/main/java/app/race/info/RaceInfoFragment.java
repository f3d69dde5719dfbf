/*
 * Displays one race's fields, asks the server for its extra details, and runs a track-based action
 * chosen through pendingAction. onUpdate sends a details request and onMessageReceived parses
 * reply 26 into the shared race object, then reveals the detail views that got nonzero or
 * non-empty values. loadPath first looks in the local cache database and otherwise asks for the
 * track with message 65; reply 58 is inflated, cached, and handed to runPendingAction. The
 * fragment only listens to UdpClient between onResume and onPause, and onPause also closes any
 * open TransferSession.
 */
package app.race.info;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.feed.RaceInfo;
import app.device.packet.TransferSession;
import app.device.packet.UdpClient;
import app.codec.MapUtils;
import app.map.BaseFragment;
import app.ui.ClickThrottle;
import app.udp.callback.MessageListener;
import app.cache.CacheDatabase;
import app.cache.dao.RaceTrackDao;
import app.model.records.BinaryRecord;
import tracking.EncodedTrack;

import com.privevex.R;
import com.privevex.activities.TrackInfo_Activity;
import com.privevex.activities.Tracking_Activity;
import com.privevex.room.Cache_Room;

/**
 * Shows the details of a race and lets the user view or download its track, spectate or participate.
 */
public class RaceInfoFragment extends BaseFragment implements MessageListener {
    /**
     * Shared record written by the details parser and read when views are filled and extras or
     * arguments are built; it is saved in onSaveInstanceState under the key "race".
     */
    public RaceInfo race;
    /**
     * At most one transfer session is held; every new request first goes through cancelLoading, so
     * a session that is replaced is closed and not left running.
     */
    public TransferSession loader;
    /**
     * Zero means nothing is pending; values 1 to 4 select a branch in runPendingAction, and that
     * method resets it to 0 when it finishes.
     */
    public int pendingAction = 0;
    /**
     * These views start hidden in onCreateView and are only shown when reply 26 gives their field
     * a nonzero or non-empty value.
     */
    public TextView cegView, celView, descriptionView, emailView, websiteView, athletesView, trackedAthletesView, closingTimeView, firstAthleteView;

    /**
     * Restores race after recreation; on a first start the caller must have set race before
     * onCreateView runs, because it is read there without a null check.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            race = savedInstanceState.getParcelable("race");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_menu_races_race_information, container, false);
        ((TextView) view.findViewById(R.id.raceName_TextView)).setText(race.name);
        TextView textView = (TextView) view.findViewById(R.id.distance_TextView);
        // Distances of 1000 or more are shown in kilometres, so 42195 becomes 42.195f; values from
        // 1 to 999 stay in metres, and 0 or less hides the view.
        if (race.distance >= 1000)
            textView.setText(context.getString(R.string.raceinformationfragment_distance_km, race.distance/1000f));
        else if (race.distance > 0)
            textView.setText(context.getString(R.string.raceinformationfragment_distance_m, race.distance));
        else
            textView.setVisibility(View.GONE);
        cegView = view.findViewById(R.id.ceg_TextView);
        cegView.setVisibility(View.GONE);
        celView = view.findViewById(R.id.cel_TextView);
        celView.setVisibility(View.GONE);
        textView = (TextView) view.findViewById(R.id.startingTime_TextView);
        // race.date holds seconds, and multiplying by 1000L gives the milliseconds DateFormat
        // expects in long arithmetic, with no int overflow.
        textView.setText(context.getString(R.string.raceinformationfragment_startingtime, DateFormat.format("yyyy-MM-dd HH:mm", (race.date * 1000L))));
        // detailed race info, shown once the race details arrive
        descriptionView = view.findViewById(R.id.description_TextView);
        descriptionView.setVisibility(View.GONE);
        websiteView = view.findViewById(R.id.website_TextView);
        websiteView.setVisibility(View.GONE);
        emailView = view.findViewById(R.id.email_TextView);
        emailView.setVisibility(View.GONE);
        textView = (TextView) view.findViewById(R.id.country_TextView);
        textView.setText(context.getString(R.string.raceinformationfragment_country, race.getCountry()));
        textView = (TextView) view.findViewById(R.id.category_TextView);
        textView.setText(context.getString(R.string.raceinformationfragment_category, race.getCategoryName(context)));
        athletesView = view.findViewById(R.id.numberOfAthletes_TextView);
        athletesView.setVisibility(View.GONE);
        trackedAthletesView = view.findViewById(R.id.numberOfTrackedAthletes_TextView);
        trackedAthletesView.setVisibility(View.GONE);
        closingTimeView = view.findViewById(R.id.closingTime_TextView);
        closingTimeView.setVisibility(View.GONE);
        firstAthleteView = view.findViewById(R.id.firstExpectedAt_TextView);
        firstAthleteView.setVisibility(View.GONE);
        // Each button's listener gets this fragment and is wrapped in ClickThrottle.
        view.findViewById(R.id.viewTrack_Button).setOnClickListener(new ClickThrottle(new SetState1ClickListener(this)));
        view.findViewById(R.id.downloadTrack_Button).setOnClickListener(new ClickThrottle(new SetState2ClickListener(this)));
        view.findViewById(R.id.spectateRace_Button).setOnClickListener(new ClickThrottle(new SetState3ClickListener(this)));
        view.findViewById(R.id.participateRace_Button).setOnClickListener(new ClickThrottle(new SetState4ClickListener(this)));
        return view;
    }

    /** Sends the race details request (message 27) for this race. */
    @Override
    public void onUpdate() {
        // Three-byte request: one message-type byte followed by the race id in two bytes.
        byte[] queryRaceInfoMessage = new byte[3];
        // Only the first byte of the two-byte encoding of 27 is kept as the type byte.
        queryRaceInfoMessage[0] = MapUtils.shortToBytes((short) 27)[0];
        // The (short) cast keeps just the low 16 bits of race.id, which fills the two bytes after
        // the type byte.
        System.arraycopy(MapUtils.shortToBytes((short) race.id), 0, queryRaceInfoMessage, 1, 2);
        // Closing the previous session first means a repeated onUpdate never leaves two requests
        // in flight.
        cancelLoading();
        loader = new TransferSession(context, "", queryRaceInfoMessage, 3, 1_000L, 1_000L, null, 0, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering before closing the session means a late reply is not delivered to this
        // fragment while it is paused.
        UdpClient.getInstance().unregister(this);
        cancelLoading();
    }

    @Override
    public void onMessageReceived(Message message) {
        // 26 or 58
        if (paused)
            return;
        // Messages other than 26 and 58 fall through the switch and are ignored.
        switch (message.what) {
            case 26: {
                // Cancelled as soon as any reply arrives; its dialog is only dismissed after the
                // views have been updated.
                if (loader != null)
                    loader.cancel();
                byte[] reply = message.getData().getByteArray("raceDetails");
                // race id, length-prefixed description, website and e-mail, then climbing, athlete counts and times
                if (2 <= reply.length && MapUtils.readUnsignedShort(reply, 0) == race.id && 3 <= reply.length) {
                    int descriptionLength = MapUtils.readUnsignedByte(reply, 2);
                    int websiteOffset = descriptionLength + 3;
                    // Every bound is checked before the read that needs it; on a short reply
                    // parsing stops there, fields already read keep their new values, and later
                    // fields keep what race held before.
                    if (websiteOffset <= reply.length) {
                        race.description = MapUtils.readString(reply, 3, descriptionLength);
                        int websiteStart = websiteOffset + 1;
                        if (websiteStart <= reply.length) {
                            int websiteLength = MapUtils.readUnsignedByte(reply, websiteOffset);
                            int emailOffset = websiteStart + websiteLength;
                            if (emailOffset <= reply.length) {
                                race.website = MapUtils.readString(reply, websiteStart, websiteLength);
                                int emailStart = emailOffset + 1;
                                if (emailStart <= reply.length) {
                                    int emailLength = MapUtils.readUnsignedByte(reply, emailOffset);
                                    int cegOffset = emailStart + emailLength;
                                    if (cegOffset <= reply.length) {
                                        race.email = MapUtils.readString(reply, emailStart, emailLength);
                                        int celOffset = cegOffset + 2;
                                        if (celOffset <= reply.length) {
                                            race.elevation = MapUtils.readUnsignedShort(reply, cegOffset);
                                            int athletesOffset = celOffset + 2;
                                            if (athletesOffset <= reply.length) {
                                                race.elevationLoss = MapUtils.readUnsignedShort(reply, celOffset);
                                                int trackedAthletesOffset = athletesOffset + 2;
                                                if (trackedAthletesOffset <= reply.length) {
                                                    race.athleteCount = MapUtils.readUnsignedShort(reply, athletesOffset);
                                                    int closingTimeOffset = trackedAthletesOffset + 2;
                                                    if (closingTimeOffset <= reply.length) {
                                                        race.trackedAthleteCount = MapUtils.readUnsignedShort(reply, trackedAthletesOffset);
                                                        int firstExpectedOffset = closingTimeOffset + 4;
                                                        if (firstExpectedOffset <= reply.length) {
                                                            // The read yields 0L by default, and 0 keeps the
                                                            // matching view hidden below.
                                                            race.deadline = MapUtils.readUnsignedIntOr(reply, closingTimeOffset, 0L);
                                                            if (firstExpectedOffset + 4 <= reply.length) {
                                                                race.firstExpectedTime = MapUtils.readUnsignedIntOr(reply, firstExpectedOffset, 0L);
                                                                // Only set when every field, through the last
                                                                // four-byte time, was present.
                                                                race.detailsLoaded = true;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The views are filled from race rather than from local values, so a partial reply
                // still shows the fields it did contain, and zero or empty fields stay hidden.
                if (race.elevation > 0) {
                    cegView.setText(context.getString(R.string.raceinformationfragment_ceg, race.elevation));
                    cegView.findViewById(R.id.ceg_TextView).setVisibility(View.VISIBLE);
                }
                if (race.elevationLoss > 0) {
                    celView.setText(context.getString(R.string.raceinformationfragment_cel, race.elevationLoss));
                    celView.setVisibility(View.VISIBLE);
                }
                if (race.description != null && !race.description.isEmpty()) {
                    descriptionView.setText(context.getString(R.string.raceinformationfragment_description, race.description));
                    descriptionView.setVisibility(View.VISIBLE);
                }
                if (race.website != null && !race.website.isEmpty()) {
                    websiteView.setText(context.getString(R.string.raceinformationfragment_website, race.website));
                    websiteView.setVisibility(View.VISIBLE);
                }
                if (race.email != null && !race.email.isEmpty()) {
                    emailView.setText(context.getString(R.string.raceinformationfragment_email, race.email));
                    emailView.setVisibility(View.VISIBLE);
                }
                if (race.athleteCount != 0) {
                    athletesView.setText(context.getString(R.string.raceinformationfragment_numberofathletes, race.athleteCount));
                    athletesView.setVisibility(View.VISIBLE);
                }
                if (race.trackedAthleteCount != 0) {
                    trackedAthletesView.setText(context.getString(R.string.raceinformationfragment_numberoftrackedathletes, race.trackedAthleteCount));
                    trackedAthletesView.setVisibility(View.VISIBLE);
                }
                if (race.deadline != 0) {
                    closingTimeView.setText(context.getString(R.string.raceinformationfragment_closingtime, DateFormat.format("yyyy-MM-dd HH:mm", (race.deadline * 1000L))));
                    closingTimeView.setVisibility(View.VISIBLE);
                }
                if (race.firstExpectedTime != 0) {
                    firstAthleteView.setText(context.getString(R.string.raceinformationfragment_firstathleteexpectedat, DateFormat.format("yyyy-MM-dd HH:mm", (race.firstExpectedTime * 1000L))));
                    firstAthleteView.setVisibility(View.VISIBLE);
                }
                if (loader != null)
                    loader.dismissDialog();
                break;
            }
            case 58: {
                if (loader != null)
                    loader.cancel();
                // A zero arg1 means the reply carried no track, which gives the "no path" message;
                // otherwise the bundle holds the compressed bytes and their expected size.
                if (message.arg1 != 0) {
                    Bundle data = message.getData();
                    int uncompressedSize = data.getInt("uncompressedSize");
                    byte[] compressedData = data.getByteArray("compressedData");
                    // The size is checked before allocating, so a negative or huge
                    // uncompressedSize in the reply gives null and the failure message instead of
                    // an exception or a large allocation.
                    byte[] extractedData = isInflatableSize(compressedData, uncompressedSize) ? new byte[uncompressedSize] : null;
                    // The bytes are cached and used only when MapUtils reports that inflation
                    // succeeded.
                    if (extractedData != null && MapUtils.inflatesToLength(compressedData, extractedData)) {
                        Cache_Room cache_room = CacheDatabase.getDatabase(context.getApplicationContext());
                        BinaryRecord trackRecord = new BinaryRecord(race.id, extractedData, System.currentTimeMillis());
                        // A failed cache insert is sent to Crashlytics but does not stop the
                        // pending action, which still gets the freshly inflated bytes.
                        try {
                            RaceTrackDao raceTrackDao = cache_room.trackDao();
                            raceTrackDao.insert(trackRecord);
                        }
                        catch (Exception e) {
                            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        // run pending action
                        runPendingAction(extractedData);
                    } else
                        Toast.makeText(context, getString(R.string.path_loading_failed), Toast.LENGTH_SHORT).show();
                }
                else
                    Toast.makeText(context, getString(R.string.no_path_for_this_event), Toast.LENGTH_SHORT).show();
                if (loader != null)
                    loader.dismissDialog();
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here pairs with the unregister in onPause, so replies only reach the
        // fragment while it is resumed.
        UdpClient.getInstance().register(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        // Stores race so that onCreate can restore it when the fragment is recreated.
        savedInstanceState.putParcelable("race", race);
    }

    /**
     * Worked example: 100 compressed bytes allow at most 103200 uncompressed bytes; the 1032L
     * literal makes the product a long, so large arrays cannot overflow int.
     */
    private static boolean isInflatableSize(byte[] compressedData, int uncompressedSize) {
        // deflate cannot expand data by more than 1032 times
        return compressedData != null && uncompressedSize >= 0 && uncompressedSize <= compressedData.length * 1032L;
    }

    /**
     * Setting loader to null after close makes repeated calls no-ops and lets the reply handlers
     * skip their null-guarded calls.
     */
    public final void cancelLoading() {
        if (loader != null) {
            loader.close();
            loader = null;
        }
    }

    /**
     * Records the action, prunes and then searches the track cache, and either runs the action at
     * once with cached bytes or requests the track, which then arrives as message 58.
     */
    public final void loadPath (int action) {
        pendingAction = action;
        // drop cached tracks older than 30 days
        Cache_Room cache_room = CacheDatabase.getDatabase(context.getApplicationContext());
        // 30 days times 86,400,000 ms per day equals 2,592,000,000 ms; records stored before that
        // moment are deleted.
        long storedBefore = System.currentTimeMillis() - 2_592_000_000L;
        try {
            RaceTrackDao raceTrackDao = cache_room.trackDao();
            raceTrackDao.deleteBefore(storedBefore);
        }
        catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
        // If the lookup throws, trackRecord stays null and the track is requested from the server
        // as if it were not cached.
        BinaryRecord trackRecord = null;
        try {
            RaceTrackDao raceTrackDao = cache_room.trackDao();
            trackRecord = raceTrackDao.findByRaceId(race.id);
        }
        catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (trackRecord != null)
            runPendingAction(trackRecord.payload);
        else {
            // Five-byte request: one type byte followed by four bytes built from the race id.
            byte[] requestAppDataMessage = new byte[5];
            requestAppDataMessage[0] = MapUtils.shortToBytes((short) 65)[0];
            // OR-ing with 0x80000000L sets bit 31 of the 32-bit value, and only the first four
            // bytes of the longToBytes output are copied.
            System.arraycopy(MapUtils.longToBytes(race.id | 0x80000000L), 0, requestAppDataMessage, 1, 4);
            cancelLoading();
            // The Handler is bound to the main looper, and PathLoadFailedListener receives this
            // fragment.
            loader = TransferSession.startQueued(context, getString(R.string.path_loading_title), requestAppDataMessage, 2, 1_500L, 1_500L, new PathLoadFailedListener(this), 0, true, new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * Dispatches on pendingAction; only action 2 reads extractedData, while the others act on race
     * alone.
     */
    public final void runPendingAction(byte[] extractedData) {
        switch (pendingAction) {
            case 1:
                // Opens TrackInfo_Activity with race fields as extras and request code 3123; the
                // track bytes themselves are not passed.
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setClass(context, TrackInfo_Activity.class);
                intent.putExtra("isRace", true);
                intent.putExtra("id", (long) race.id);
                intent.putExtra("name", race.name);
                intent.putExtra("distance", race.distance);
                intent.putExtra("ceg", race.elevation);
                intent.putExtra("cel", race.elevationLoss);
                startActivityForResult(intent, 3123);
                break;
            case 2:
                // Decodes the track and writes its points as a GPX file named after the race, with
                // race.date converted to milliseconds.
                EncodedTrack encodedTrack = new EncodedTrack();
                if (encodedTrack.decode(extractedData)) {
                    if (MapUtils.saveTrackGpx(context, race.name, race.date*1_000L, encodedTrack.points, false))
                        Toast.makeText(context, R.string.performance_share_gpx_file_saved, Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(context, R.string.performance_share_gpx_saving_failed, Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(context, getString(R.string.path_loading_failed), Toast.LENGTH_SHORT).show();
                    // The pending action is reset on this early return as well, so a failed decode
                    // is not retried by a later reply.
                    pendingAction = 0;
                    return;
                }
                break;
            case 3:
                // Starts Tracking_Activity with userType 1 and the race record passed as a
                // parcelable extra.
                Intent trackingActivity = new Intent(context, Tracking_Activity.class);
                trackingActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                trackingActivity.putExtra("userType", 1);
                trackingActivity.putExtra("race", race);
                startActivity(trackingActivity);
                break;
            case 4:
                // Replaces this fragment with RaceLoginFragment, passing race in its arguments
                // under the key "race".
                Fragment raceMenuFragment = new RaceLoginFragment();
                Bundle args = new Bundle();
                args.putParcelable("race", race);
                raceMenuFragment.setArguments(args);
                replaceFragment(raceMenuFragment);
                break;
        }
        // Resetting to 0 means a later track reply with no new loadPath call matches no case and
        // does nothing.
        pendingAction = 0;
    }
}
