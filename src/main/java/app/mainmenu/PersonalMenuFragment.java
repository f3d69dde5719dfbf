/*
 * Personal sub-menu screen: each button gets a ClickThrottle-wrapped listener that receives this
 * fragment and calls back into its replaceFragment, startActivity, context or showLoginPopup.
 * Several of those listeners check TierStateManager for tier data first and fall back to
 * showLoginPopup, which keeps a single login popup in loginPopup until it is replaced or onPause
 * dismisses it. The friends badge shows pending incoming requests and is set only in onResume.
 */
package app.mainmenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privevex.R;

import app.dialog.ConfirmDialog;
import app.map.BaseFragment;
import app.performance.history.StravaAccountFragment;
import app.tier.state.TierStateManager;
import app.tracking.state.TrackingState;
import app.ui.ClickThrottle;

public class PersonalMenuFragment extends BaseFragment
{
    /**
     * Assigned in onCreateView and read in onResume, which the fragment lifecycle runs after the
     * view exists.
     */
    public TextView friendsWarningText;
    public ConfirmDialog loginPopup;

    /** Displays the login dialog. */
    public final void showLoginPopup()
    {
        // Dismissing any open popup first keeps repeated taps from stacking login dialogs.
        if(loginPopup != null)
        {
            loginPopup.dismiss();
            loginPopup = null;
        }
        // Confirming swaps this fragment's content for an account fragment; cancelling is a no-op.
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
        // Shown through getFragmentManager, while TracksMenuFragment uses the activity's support
        // fragment manager for the same dialog.
        loginPopup.show(getFragmentManager(), "GenericBinaryPopupFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_main_menu_personal, parent, false);

        // Each listener holds this fragment and is wrapped in ClickThrottle before being attached.
        view.findViewById(R.id.accounts_Button).setOnClickListener(new ClickThrottle(new AccountsClickListener(this)));
        view.findViewById(R.id.history_Button).setOnClickListener(new ClickThrottle(new HistoryClickListener(this)));
        view.findViewById(R.id.friends_Button).setOnClickListener(new ClickThrottle(new FriendsClickListener(this)));

        // friendsWarningText is kept in a field because onResume updates it; the buttons are only
        // looked up to attach listeners.
        friendsWarningText = view.findViewById(R.id.friendsWarning_TextView);

        view.findViewById(R.id.personalData_Button).setOnClickListener(new ClickThrottle(new PersonalDataClickListener(this)));
        // PremiumClickListener2 opens the premium activity when tier data is present and otherwise
        // shows the login popup.
        view.findViewById(R.id.premium_Button).setOnClickListener(new ClickThrottle(new PremiumClickListener2(this)));
        view.findViewById(R.id.heartRate_Button).setOnClickListener(new ClickThrottle(new HeartRateClickListener(this)));
        view.findViewById(R.id.options_Button).setOnClickListener(new ClickThrottle(new InfoClickListener(this)));

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The login popup is dismissed when this fragment goes through onPause, so it does not outlive
        // the menu.
        if(loginPopup != null)
        {
            loginPopup.dismiss();
            loginPopup = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The friends warning is only updated here. Changes while the fragment stays visible are
        // not reflected until the next onResume.
        if(TierStateManager.getInstance().hasTierData())
        {
            // The warning needs both tier data and a positive incomingRequestCount.
            if(TrackingState.incomingRequestCount > 0) friendsWarningText.setVisibility(View.VISIBLE);
            else friendsWarningText.setVisibility(View.GONE);
        }
        else friendsWarningText.setVisibility(View.GONE);
    }
}
