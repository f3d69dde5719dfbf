/*
 * Shows the race login form, prefilled from a Room cache of earlier entries, and handles the login
 * reply. LoginClickListener fills athleteNumber and athleteCode and starts the request in
 * loadingDialog. onMessageReceived reacts to what 1 by showing an error, opening the tracking
 * screen, or confirming check-in and leaving. A successful login is cached per race unless a
 * cached entry was already loaded, and entries unused for 30 days are pruned each time the view is
 * created. The listeners, the session and the blink timer all live only between onResume and
 * onPause.
 */
package app.race.info;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.cache.CacheDatabase;
import app.cache.dao.RaceLoginDao;
import app.device.packet.TransferSession;
import app.device.packet.UdpClient;
import app.feed.RaceInfo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.map.BaseFragment;
import app.model.records.LabeledRecord;
import app.tier.state.TierStateManager;
import app.udp.callback.MessageListener;
import app.ui.ClickThrottle;

import com.privevex.R;
import com.privevex.activities.HistoryEntry_Activity;
import com.privevex.activities.Tracking_Activity;
import com.privevex.room.Cache_Room;

import java.util.ArrayList;

public class RaceLoginFragment extends BaseFragment implements MessageListener, TierStateManager.TierListener {

    public TextView notLoggedInText;
    public EditText numberEdit;
    public EditText codeEdit;
    /**
     * Copies of the field backgrounds and text colors, taken before each highlight so the delayed
     * restore can put back the normal look.
     */
    public Drawable numberBackground;
    public Drawable codeBackground;
    public int numberTextColor;
    public int codeTextColor;
    public RaceInfo race;
    public String athleteNumber;
    public String athleteCode;
    public Handler blinkHandler;
    public TransferSession loadingDialog;
    /**
     * Remaining highlight cycles. showErrorAndBlink sets it to 4 and blinkErrorFields counts it
     * down.
     */
    public int blinkCount = 0;

    /**
     * Set once a cached entry for this race is loaded, which stops saveRaceEntry from adding
     * another row.
     */
    public boolean cacheLoaded = false;

    /**
     * With blinkCount at 4 the fields light up four times. Each cycle highlights, restores 250 ms
     * later and starts the next cycle 250 ms after that, so the blinking lasts about 2 seconds.
     */
    public final void showErrorAndBlink(int which) {
        blinkCount = 4;
        blinkErrorFields(which);
    }

    // flags: 1 highlights the number field, 2 the code field
    public final void blinkErrorFields(final int flags) {
        // The snapshot is taken before any color filter is applied, so the restore brings back the
        // unfiltered look.
        numberBackground = numberEdit.getBackground().getConstantState().newDrawable();
        codeBackground = codeEdit.getBackground().getConstantState().newDrawable();
        numberTextColor = numberEdit.getCurrentTextColor();
        codeTextColor = codeEdit.getCurrentTextColor();

        if ((flags & 1) == 1) {
            numberEdit.getBackground().mutate().setColorFilter(getResources().getColor(R.color.errorHighlight), PorterDuff.Mode.SRC_ATOP);
            numberEdit.setTextColor(getResources().getColor(R.color.errorHighlight));
        }
        if ((flags & 2) == 2) {
            codeEdit.getBackground().mutate().setColorFilter(getResources().getColor(R.color.errorHighlight), PorterDuff.Mode.SRC_ATOP);
            codeEdit.setTextColor(getResources().getColor(R.color.errorHighlight));
        }

        // The count drops when the restore is scheduled. The restore that then sees 0 ends the
        // cycle and clears the handler.
        if (blinkCount > 0) {
            this.blinkCount--;
            blinkHandler = new Handler();
            blinkHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if ((flags & 1) == 1) {
                        numberEdit.setBackground(numberBackground);
                        numberEdit.setTextColor(numberTextColor);
                    }
                    if ((flags & 2) == 2) {
                        codeEdit.setBackground(codeBackground);
                        codeEdit.setTextColor(codeTextColor);
                    }
                    if (blinkCount > 0) {
                        blinkHandler = new Handler();
                        blinkHandler.postDelayed(() -> blinkErrorFields(flags), 250);
                    } else {
                        blinkHandler.removeCallbacksAndMessages(null);
                        blinkHandler = null;
                    }
                }
            }, 250);
        } else {
            blinkHandler.removeCallbacksAndMessages(null);
            blinkHandler = null;
        }
    }

    /**
     * Adds a row only when nothing was loaded from the cache. Database errors are logged to
     * Crashlytics and never reach the caller.
     */
    public final void saveRaceEntry() {
        if (cacheLoaded == false) {
            Cache_Room db = CacheDatabase.getDatabase(this.context.getApplicationContext());
            try {
                RaceLoginDao dao = db.loginDao();
                LabeledRecord entry = new LabeledRecord(race.id, athleteNumber, athleteCode, System.currentTimeMillis());
                dao.add(entry);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

    }

    public final void refreshLoginVisibility() {
        if (TierStateManager.getInstance().hasTierData()) {
            notLoggedInText.setVisibility(View.GONE);
        } else {
            notLoggedInText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10964 matches the request code used when the tracking screen is started after a
        // successful login. Only the presence of data is checked, not resultCode.
        if (requestCode == 10964 && data != null) {
            int eventId = data.getIntExtra("eventId", 0);
            String eventName = data.getStringExtra("eventName");
            long eventStartTime = data.getLongExtra("eventStartTime", 0);
            int eventHue = data.getIntExtra("ceg", 0);
            int eventLightness = data.getIntExtra("cel", 0);
            ArrayList list = data.getParcelableArrayListExtra("performanceEntries");
            // History opens only when the result carries more than one performance entry. With 0
            // or 1 entries nothing happens.
            if (list != null && list.size() > 1) {
                Intent i = new Intent(context, HistoryEntry_Activity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The remaining extras are passed on under the same keys, with ownerId fixed at 0.
                i.putExtra("ownerId", 0);
                i.putExtra("eventId", eventId);
                i.putExtra("eventName", eventName);
                i.putExtra("eventStartTime", eventStartTime);
                i.putExtra("ceg", eventHue);
                i.putExtra("cel", eventLightness);
                i.putExtra("performanceEntries", list);
                startActivity(i);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_menu_races_login, container, false);

        // race must be present in the arguments, because every cache step below uses race.id.
        race = getArguments().getParcelable("race");

        notLoggedInText = view.findViewById(R.id.notLoggedIn_TextView);

        numberEdit = view.findViewById(R.id.number_EditText);
        codeEdit = view.findViewById(R.id.code_EditText);

        view.findViewById(R.id.enter_Button).setOnClickListener(new ClickThrottle(new LoginClickListener(this)));


        // fetch user's entry
        Cache_Room db = CacheDatabase.getDatabase(context.getApplicationContext());

        // delete entries older than 30 days
        try {
            RaceLoginDao dao = db.loginDao();
            // The long literal keeps the product from overflowing int. 30*24*60*60*1000 is
            // 2,592,000,000 ms, above the int maximum of 2,147,483,647.
            dao.deleteBefore(System.currentTimeMillis() - 30l * 24 * 60 * 60 * 1000);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // find latest for this race
        LabeledRecord entry = null;
        RaceLoginDao dao = null;
        // Each database step has its own try block, so a failed prune still lets the lookup and
        // the refresh run.
        try {
            dao = db.loginDao();
            // Entries are keyed by race.id; name holds the number and tag holds the code.
            entry = dao.findLatestByRaceId(race.id);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (entry != null) {
            numberEdit.setText(entry.name);
            codeEdit.setText(entry.tag);
            cacheLoaded = true;

            // extend lifetime
            entry.timeMillis = System.currentTimeMillis();
            try {
                dao = db.loginDao();
                dao.update(entry);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return view;
    }

    @Override
    public void onSessionUpdated() {
        refreshLoginVisibility();
    }

    @Override
    public void onTierUpdated() {

    }

    @Override
    public void onUpdate() {

    }

    @Override
    public void onSignedOut() {
        refreshLoginVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The listeners added in onResume are removed here, so replies and tier updates are not
        // delivered while the fragment is hidden.
        TierStateManager.getInstance().removeListener(this);
        UdpClient.getInstance().unregister(this);

        if (loadingDialog != null){
            loadingDialog.close();
            loadingDialog = null;
        }

        // Pending blink steps are dropped so that no runnable touches the views after pause.
        if (blinkHandler != null) {
            blinkHandler.removeCallbacksAndMessages(null);
            blinkHandler = null;
        }
    }

    @Override
    public void onMessageReceived(Message msg) {
        if (paused){
            return;
        }
        switch (msg.what) {
            case 1:
                if (loadingDialog != null){
                    loadingDialog.cancel();
                }
                // Reply codes: 0 means a wrong number or code, 1 accepted and 2 check-in. Any
                // other value only cancels and dismisses the session.
                switch (msg.arg1) {
                    case 0:
                        Toast.makeText(context, getString(R.string.athlete_login_wrong), Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        saveRaceEntry();
                        Bundle data = msg.getData();
                        Intent i = new Intent(context, Tracking_Activity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        i.putExtra("userType", 2);
                        i.putExtra("race", race);
                        // The token from the reply's bundle, the race and the entered values go to
                        // the tracking screen. Its result returns through onActivityResult with
                        // code 10964.
                        i.putExtra("athleteToken", data.getByteArray("athleteToken"));
                        i.putExtra("athleteNumber", athleteNumber);
                        i.putExtra("athleteCode", athleteCode);
                        startActivityForResult(i, 10964);
                        break;
                    case 2:
                        Toast.makeText(context, getString(R.string.athlete_checkin_dialog_title), Toast.LENGTH_SHORT).show();
                        // The entry is cached before leaving, as in the accepted case.
                        saveRaceEntry();
                        popBackStack();
                        break;
                }
                if (loadingDialog != null){
                    loadingDialog.dismissDialog();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Updates are posted to the main looper, so refreshLoginVisibility can change views
        // directly.
        TierStateManager.getInstance().addListener(this, new Handler(Looper.getMainLooper()));
        UdpClient.getInstance().register(this);
        refreshLoginVisibility();
    }
}
