/*
 * Tracks sub-menu: it wires five buttons to listeners that receive this fragment, and turns
 * results from a started activity into fragment changes. onActivityResult accepts only request
 * code 62290 with RESULT_OK and non-null data; a track extra opens a TrainingMenuFragment with
 * that track as its argument, and a true login extra opens the account fragment. The login popup
 * in loginPopup is replaced on each show and dismissed on pause.
 */
package app.mainmenu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.privevex.R;

import app.dialog.ConfirmDialog;
import app.feed.Track;
import app.map.BaseFragment;
import app.performance.history.StravaAccountFragment;
import app.training.menu.TrainingMenuFragment;
import app.ui.ClickThrottle;

public class TracksMenuFragment extends BaseFragment
{
    /** The login popup dialog. */
    public ConfirmDialog loginPopup;

    public final void showLoginPopup()
    {
        // Dismissing any open popup first keeps repeated taps from stacking login dialogs.
        if(loginPopup != null)
        {
            loginPopup.dismiss();
            loginPopup = null;
        }
        loginPopup = new ConfirmDialog();
        loginPopup.configure(getString(R.string.need_to_login_title),
                             getString(R.string.need_to_login_description),
                             getString(R.string.need_to_login_yes),
                             getString(R.string.need_to_login_no),
                             new ConfirmDialog.ConfirmListener()
                             {
                                 @Override
                                 public void onConfirm()
                                 {
                                     replaceFragment(new StravaAccountFragment());
                                 }

                                 @Override
                                 public void onCancel()
                                 {

                                 }
                             }
                            );
        // The popup uses the activity's support fragment manager, so context must be an
        // AppCompatActivity or the cast throws ClassCastException.
        loginPopup.show(((AppCompatActivity) context).getSupportFragmentManager(), "GenericBinaryPopupFragment");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 62290 && resultCode == Activity.RESULT_OK && data != null)
        {
            // A result may carry a track, a login flag, both or neither; with neither, nothing
            // changes.
            Track track = data.getParcelableExtra("track");
            if(track != null)
            {
                Bundle bundle = new Bundle();
                // The track goes to the new fragment as an argument under the same "track" key.
                bundle.putParcelable("track", track);
                TrainingMenuFragment trainingMenuFragment = new TrainingMenuFragment();
                trainingMenuFragment.setArguments(bundle);
                replaceFragment(trainingMenuFragment);
            }
            // When both extras are present, two replaceFragment calls run in order and the account
            // fragment is the last one applied.
            if(data.getBooleanExtra("login", false)) replaceFragment(new StravaAccountFragment());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_main_menu_tracks, parent, false);

        // Four of the buttons are wrapped in ClickThrottle; the offline maps button below is not.
        view.findViewById(R.id.searchTrack_Button).setOnClickListener(new ClickThrottle(new AllTrainingClickListener(this)));
        view.findViewById(R.id.findOnMap_Button).setOnClickListener(new ClickThrottle(new SearchTracksClickListener(this)));
        view.findViewById(R.id.recce_Button).setOnClickListener(new ClickThrottle(new RaceTrainingClickListener(this)));
        view.findViewById(R.id.myTracks_Button).setOnClickListener(new ClickThrottle(new GatedMainClickListener(this)));
        view.findViewById(R.id.offlineMaps_Button).setOnClickListener(new AccountGatedClickListener(this));

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if(loginPopup != null)
        {
            // The popup is dismissed when the fragment goes through onPause.
            loginPopup.dismiss();
            loginPopup = null;
        }
    }
}
