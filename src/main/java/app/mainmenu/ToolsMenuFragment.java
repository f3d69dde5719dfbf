/*
 * Tools sub-menu: it inflates its layout and hands this fragment to three click listeners. The
 * only state kept is the login popup; showLoginPopup and onPause both go through
 * dismissLoginPopup, and confirming the popup replaces the content with an account fragment.
 */
package app.mainmenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privevex.R;

import app.dialog.ConfirmDialog;
import app.map.BaseFragment;
import app.performance.history.StravaAccountFragment;

public class ToolsMenuFragment extends BaseFragment
{
    /** The login popup dialog. */
    public ConfirmDialog loginPopup;

    /**
     * Shared by showLoginPopup and onPause, so at most one popup exists and none outlives the fragment.
     */
    public final void dismissLoginPopup()
    {
        if(loginPopup != null)
        {
            loginPopup.dismiss();
            loginPopup = null;
        }
    }

    /**
     * Builds the popup from the shared need-to-login strings after closing any open one; confirm
     * swaps in an account fragment and cancel is a no-op.
     */
    public final void showLoginPopup()
    {
        dismissLoginPopup();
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
        // Shown through getFragmentManager under the same tag the other menus use for their login
        // popups.
        loginPopup.show(getFragmentManager(), "GenericBinaryPopupFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_main_menu_tools, parent, false);

        // These three listeners are attached without ClickThrottle, so rapid taps reach them
        // directly, unlike the personal and main menus.
        view.findViewById(R.id.heartRate_Button).setOnClickListener(new EventSetupClickListener(this));
        view.findViewById(R.id.friendsFinder_Button).setOnClickListener(new PlafondCheckClickListener(this));
        view.findViewById(R.id.requestHelp_Button).setOnClickListener(new TracksClickListener(this));

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The popup is dismissed when the fragment goes through onPause.
        dismissLoginPopup();
    }
}
