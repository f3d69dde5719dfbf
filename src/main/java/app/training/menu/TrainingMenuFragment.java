/*
 * Drives the screen that sets up a training: it shows the loaded track, lets the user choose who
 * may spectate and invite friends, and reacts to the server's UDP replies. Requests go out as
 * TransferSession objects carrying a 13-byte payload, and replies arrive through
 * onMessageReceived, keyed by msg.what. Friends load first from onUpdate, then, for non-premium
 * users, the plafond. A code 29 reply starts Tracking_Activity, whose result may open the history
 * screen before the fragment pops itself. onResume registers with UdpClient and onPause
 * unregisters, so replies are only handled between the two.
 */
package app.training.menu;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.codec.MapUtils;
import app.dialog.ConfirmDialog;
import app.dialog.InviteFriendToEventDialog;
import app.feed.FriendEntry;
import app.feed.PrivateEvent;
import app.feed.Track;
import app.map.BaseFragment;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;
import app.device.packet.TransferSession;
import app.udp.callback.MessageListener;
import app.ui.ClickThrottle;
import app.tracking.state.TrackingState;
import app.util.ServerClock;
import app.device.packet.UdpClient;

import com.privevex.R;
import com.privevex.activities.HistoryEntry_Activity;
import com.privevex.activities.Tracking_Activity;

import java.util.ArrayList;

public class TrainingMenuFragment extends BaseFragment implements MessageListener {
    /**
     * Passed as the eighth TransferSession argument in requestPlafond; onUpdate and case 21 pass a
     * literal 0 there.
     */
    public static final int REQUEST_NONE = 0;

    /**
     * Read from the "track" and "uri" arguments; when both are present the loaded-track label uses
     * the track name, though both are forwarded to Tracking_Activity.
     */
    public Track track = null;
    public Uri trackUri = null;

    public LinearLayout plafondLayout;
    public TextView plafondText;
    public Button inviteAthletesButton;
    public Button inviteSpectatorsButton;

    public EditText trainingNameEditText;

    /**
     * Each friends reply fills both candidate lists from TrackingState.friends; they are separate
     * lists holding the same entries, so removing from one leaves the other intact.
     */
    public ArrayList<FriendEntry> athleteCandidates = new ArrayList<>();
    public ArrayList<FriendEntry> spectatorCandidates = new ArrayList<>();
    public ArrayList<FriendEntry> invitedAthletes = new ArrayList<>();
    public ArrayList<FriendEntry> invitedSpectators = new ArrayList<>();
    /**
     * friendsLoaded stops onUpdate from asking again, and plafondLoaded turns requestPlafond into
     * a no-op once a code 84 message has been handled; onPause resets neither.
     */
    public boolean friendsLoaded = false;
    public boolean plafondLoaded = false;
    /**
     * Holds the spinner position; it is reset to 0 in onCreateView and updated by the spinner
     * listener.
     */
    public int spectateMode = 0;
    public String trainingName = "";

    /**
     * At most one session is held: each place in this class that starts one calls
     * stopTransferSession first, which cancels the previous session.
     */
    public TransferSession transferSession;
    public ConfirmDialog confirmDialog;
    public InviteFriendToEventDialog inviteDialog;

    public boolean historyOpened = false;

    /**
     * Each of these three helpers clears its field after closing it, so calling one twice, or with
     * nothing open, does nothing.
     */
    public final void stopTransferSession() {
        if (transferSession != null) { transferSession.cancel(); transferSession = null; }
    }

    public final void dismissConfirmDialog() {
        if (confirmDialog  != null) { confirmDialog.dismiss(); confirmDialog  = null; }
    }

    public final void dismissInviteDialog() {
        if (inviteDialog != null) { inviteDialog.dismiss(); inviteDialog = null; }
    }

    // Payload: one message code byte followed by the 12-byte session token.
    public final void requestPlafond() {
        // Returns early once the plafond has been handled, so later friend replies send no second
        // request.
        if (plafondLoaded) return;
        byte[] payload = new byte[13];
        // Only the first byte returned by MapUtils.intToBytes(89) is kept as the code.
        payload[0] = MapUtils.intToBytes(89)[0];
        // Exactly 12 bytes are copied from the tier payload; a shorter array would make
        // System.arraycopy throw.
        System.arraycopy(TierStateManager.getInstance().getPayload(), 0, payload, 1, 12);
        stopTransferSession();
        // Unlike the friends request in onUpdate, this session has no message text and no timeout
        // listener, and its last argument is false.
        transferSession = new TransferSession(this.context, null, payload, 3, 1000, 500, null, REQUEST_NONE, false);
    }

    public final void updateInviteButtons() {
        // The athlete limit shown is one below getCurrentTierLimit(), while spectators use their own
        // limit, getCurrentTierInterval(); for example, a limit of 5 with 2 athletes invited shows 2
        // of 4.
        inviteAthletesButton.setText(getString(R.string.training_create_invite, invitedAthletes.size(), TierState.getInstance().getCurrentTierLimit() - 1));
        inviteSpectatorsButton.setText(getString(R.string.training_create_invite, invitedSpectators.size(), TierState.getInstance().getCurrentTierInterval()));
    }

    public final void updatePlafond() {
        // Premium users never see the plafond row; for others, slots of 3 shows "3", while 0 or a
        // negative count shows the none string.
        if (TierState.getInstance().isPremium()) {
            plafondLayout.setVisibility(LinearLayout.GONE);
        } else {
            plafondLayout.setVisibility(LinearLayout.VISIBLE);
            if (TierState.getInstance().slots > 0) {
                plafondText.setText(Integer.toString(TierState.getInstance().slots));
            } else {
                plafondText.setText(getString(R.string.private_event_create_track_plafond_none));
            }
        }
    }

    // ── Activity result (tracking finished) ──────────────────────────────────

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        // 10964 matches the request code used when case 29 starts Tracking_Activity; results with
        // a null intent are ignored and the result code i2 is not checked.
        if (i == 10964 && intent != null) {
            // Missing extras fall back to 0 or null, and every value is copied unchanged onto the
            // history intent.
            long    ownerId        = intent.getLongExtra("ownerId", 0L);
            int     eventId        = intent.getIntExtra("eventId", 0);
            String  eventName      = intent.getStringExtra("eventName");
            long    eventStartTime = intent.getLongExtra("eventStartTime", 0L);
            int     ceg            = intent.getIntExtra("ceg", 0);
            int     cel            = intent.getIntExtra("cel", 0);
            ArrayList<Parcelable> performanceEntries =
                    intent.getParcelableArrayListExtra("performanceEntries");
            // The history screen only opens for two or more performance entries; popBackStack() runs either
            // way.
            if (performanceEntries != null && performanceEntries.size() > 1) {
                Intent  intent2 = new Intent(context, HistoryEntry_Activity.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                intent2.putExtra("ownerId",            ownerId);
                intent2.putExtra("eventId",            eventId);
                intent2.putExtra("eventName",          eventName);
                intent2.putExtra("eventStartTime",     eventStartTime);
                intent2.putExtra("ceg",                ceg);
                intent2.putExtra("cel",                cel);
                intent2.putExtra("performanceEntries", performanceEntries);

                // This is set before launching, so onResume() on return skips re-registering and
                // refreshing.
                historyOpened = true;
                startActivity(intent2);
            }
            // Every result that carries an intent removes this fragment, whether or not the
            // history screen opened.
            popBackStack();
        }
    }

    // ── BaseFragment lifecycle ────────────────────────────────────────────────

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_menu_training_train, container, false);

        Bundle args = getArguments();
        // Without arguments, track and trackUri stay null and the loaded-track row is hidden.
        if (args != null) {
            track = args.getParcelable("track");
            trackUri = args.getParcelable("uri");
        }

        LinearLayout loadedTrackLayout = view.findViewById(R.id.loadedTrack_LinearLayout);
        TextView     loadedTrackText   = view.findViewById(R.id.loadedTrack_TextView);

        if (track != null) {
            loadedTrackLayout.setVisibility(View.VISIBLE);
            loadedTrackText.setText(track.name);
        } else if (trackUri != null) {
            loadedTrackLayout.setVisibility(View.VISIBLE);
            Uri uri = trackUri;
            String name = null;
            // For content URIs the display name is read from the provider's first row; a null
            // cursor or an empty result leaves name null, and the cursor is closed by
            // try-with-resources.
            if (uri.getScheme().equals("content")) {
                try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
                    if (c != null && c.moveToFirst())
                        name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
            // Falls back to the last path segment: a path of /tracks/run1.gpx gives run1.gpx, and
            // a path with no slash is used whole.
            if (name == null) {
                name = uri.getPath();
                int cut = name.lastIndexOf('/');
                if (cut != -1) name = name.substring(cut + 1);
            }
            loadedTrackText.setText(name);
        } else {
            loadedTrackLayout.setVisibility(View.GONE);
        }

        inviteAthletesButton = view.findViewById(R.id.inviteAthletes_Button);
        inviteAthletesButton.setOnClickListener(new ClickThrottle(new InviteAthleteClickListener(this)));

        inviteSpectatorsButton = view.findViewById(R.id.inviteSpectators_Button);
        inviteSpectatorsButton.setOnClickListener(new ClickThrottle(new InviteFriendsClickListener(this)));

        trainingNameEditText = view.findViewById(R.id.trainingName_EditText);
        trainingNameEditText.setFilters(new InputFilter[]{ AlphanumericFilter.INSTANCE });

        Spinner spectateSpinner = view.findViewById(R.id.whoCanSpectate_Spinner);

        // The spinner starts at its first entry and spectateMode is set to match, so a recreated
        // view always begins in mode 0.
        spectateSpinner.setSelection(0);
        spectateMode = 0;
        spectateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spectateMode = position;
                // The labels are refreshed on every selection, but updateInviteButtons reads only
                // invite counts and tier limits, not spectateMode.
                updateInviteButtons();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        plafondLayout = view.findViewById(R.id.plafond_LinearLayout);
        plafondText = view.findViewById(R.id.plafond_TextView);

        view.findViewById(R.id.create_Button).setOnClickListener(
                new ClickThrottle(new CreateTrainingClickListener(this))
        );

        return view;
    }

    @Override
    public void onUpdate() {
        // Sends a friends request with code 22 until a code 22 or 21 reply sets friendsLoaded;
        // each call replaces any running session.
        if (!friendsLoaded) {
            byte[] payload = new byte[13];
            payload[0] = MapUtils.intToBytes(22)[0];
            System.arraycopy(TierStateManager.getInstance().getPayload(), 0, payload, 1, 12);
            stopTransferSession();
            // This session shows the retrieve-friends text, hands timeouts to
            // FriendsRetrieveTimeoutListener and passes true as its last argument.
            transferSession = new TransferSession(context, getString(R.string.manage_friends_retrieve), payload, 3, 1000, 500, new FriendsRetrieveTimeoutListener(this), 0, true);
        }
    }

    @Override
    public void onPause() {
        // Teardown stops the session, stops UDP callbacks and closes dialogs; historyOpened is
        // reset so the next onResume() registers again.
        super.onPause();
        stopTransferSession();
        UdpClient.getInstance().unregister(this);
        dismissConfirmDialog();
        dismissInviteDialog();
        historyOpened = false;
    }

    @Override
    public void onMessageReceived(Message msg) {
        // Messages arriving while paused, a flag from BaseFragment, are dropped.
        if (paused) return;

        switch (msg.what) {

            case 22:
                // The session is cancelled at once, but its dialog is dismissed only after the
                // lists are filled; transferSession still refers to the cancelled session until
                // requestPlafond replaces it.
                if (transferSession != null) transferSession.cancel();
                athleteCandidates.clear();
                spectatorCandidates.clear();
                athleteCandidates.addAll(TrackingState.friends);
                spectatorCandidates.addAll(TrackingState.friends);
                friendsLoaded = true;
                if (transferSession != null) transferSession.dismissDialog();
                // Premium users skip the plafond request; updatePlafond hides the row for them
                // anyway.
                if (!TierState.getInstance().isPremium()) {
                    requestPlafond();
                }
                break;

            case 84:
                if (transferSession != null) transferSession.cancel();
                // Marked as handled before the label refresh, so requestPlafond will not ask
                // again.
                plafondLoaded = true;
                updatePlafond();
                break;

            case 29:
                if (transferSession != null) transferSession.cancel();

                // The event is built from the tier checksum, msg.arg1 from the reply, the current
                // trainingName and the current server time.
                PrivateEvent p = new PrivateEvent(
                        TierStateManager.getInstance().getChecksum(),
                        msg.arg1,
                        trainingName,
                        ServerClock.currentServerTime(), "");
                Intent intent2 = new Intent(context, Tracking_Activity.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                intent2.putExtra("userType", 4);
                // Track and uri extras are added only when set, so Tracking_Activity may receive
                // either, both or neither.
                if (track != null) intent2.putExtra("track", track);
                if (trackUri != null) intent2.putExtra("uri",   trackUri);
                intent2.putExtra("privateEvent", p);
                // The result comes back through onActivityResult() under the same request code.
                startActivityForResult(intent2, 10964);

                // The progress dialog is closed only after the tracking activity has been started.
                if (transferSession != null) { transferSession.dismissDialog(); }
                break;

            case 21:
                if (transferSession != null) transferSession.cancel();
                // A logged-out user leaves via popBackStack() and no friends are loaded.
                if (!TierStateManager.getInstance().hasTierData()) {
                    popBackStack();
                } else {
                    // An arg1 of 1 triggers a second request with code 23, longer timings (1500
                    // and 1000) and FriendsTimeoutListener; any other value treats
                    // TrackingState.friends as loaded, exactly as case 22 does.
                    if (msg.arg1 != 1) {
                        friendsLoaded = true;
                        athleteCandidates.clear();
                        spectatorCandidates.clear();
                        athleteCandidates.addAll(TrackingState.friends);
                        spectatorCandidates.addAll(TrackingState.friends);
                        if (transferSession != null) transferSession.dismissDialog();
                        if (!TierState.getInstance().isPremium()) {
                            requestPlafond();
                        }
                    } else {
                        if (TierStateManager.getInstance().hasTierData()) {
                            byte[] payload = new byte[13];
                            payload[0] = MapUtils.intToBytes(23)[0];
                            System.arraycopy(TierStateManager.getInstance().getPayload(), 0, payload, 1, 12);
                            // The old dialog is dismissed and the old session stopped before the
                            // new session is created.
                            if (transferSession != null) transferSession.dismissDialog();
                            stopTransferSession();
                            transferSession = new TransferSession(context, getString(R.string.manage_friends_retrieve), payload, 3, 1500, 1000, new FriendsTimeoutListener(this), 0, true);
                        } else {
                            if (transferSession != null) transferSession.dismissDialog();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the history screen skips everything here, since onActivityResult has
        // already called popBackStack.
        if (!historyOpened) {
            // Without tier data the fragment leaves; otherwise it starts listening for UDP replies
            // and refreshes the plafond row and both invite labels.
            if (TierStateManager.getInstance().hasTierData()) {
                UdpClient.getInstance().register(this);
                updatePlafond();
                updateInviteButtons();
            } else {
                popBackStack();
            }
        }
    }
}
