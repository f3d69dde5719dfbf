/*
 * Shows the Google sign-in state and whether the account is linked to Strava, and drives linking
 * over the UDP request channel. refreshButtons decides the view from TierStateManager and
 * TierState. Status requests (command 58) go out through a TransferSession held in loadingDialog,
 * and replies arrive in onMessageReceived. There, what 52 reports the link status or asks for
 * browser authorization, and what 54 reports an unlink result. The UDP listener is registered
 * between onResume and onPause and the tier listener between onStart and onStop, and the link flag
 * is mirrored into PreferenceStore.
 */
package app.performance.history;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.common.SignInButton;
import com.privevex.R;

import java.util.Locale;

import app.codec.MapUtils;
import app.device.packet.TransferSession;
import app.device.packet.UdpClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.map.BaseFragment;
import app.tier.state.SignInManager;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;
import app.udp.callback.MessageListener;
import app.ui.ClickThrottle;
import settings.PreferenceStore;

public class StravaAccountFragment extends BaseFragment implements MessageListener, TierStateManager.TierListener {

    /**
     * Value of msg.arg1 in a what-52 reply that means the account is not linked.
     */
    public static final int DEFAULT_VALUE = 0;

    public SignInButton signInButton;
    public Button signOutButton;
    public LinearLayout authorizeLayout;
    public Button authorizeButton;
    public LinearLayout deauthorizeLayout;
    public Button deauthorizeButton;
    /**
     * Current request session. At most one is kept, because each new one is preceded by
     * dismissLoadingDialog and onPause closes it.
     */
    public TransferSession loadingDialog;


    /**
     * Closes and forgets the current session, and does nothing when none is held.
     */
    public final void dismissLoadingDialog() {
        if (loadingDialog != null){
            loadingDialog.close();
            loadingDialog = null;
        }
    }

    /**
     * Requests the link status, or leaves the screen when there is no tier data. Layout of the 14
     * bytes: [0] command 58, [1..12] tier payload, [13] 1 if showDialog is set, else 0. The
     * session gets an empty title and no timeout listener.
     */
    public final void sendStatusRequest(boolean showDialog) {
        if (!TierStateManager.getInstance().hasTierData()) {
            popBackStack();
            return;
        }
        final int requestSize = 14;
        byte[] message = new byte[requestSize];
        byte[] command = MapUtils.intToBytes(58);
        message[0] = command[0];
        System.arraycopy(TierStateManager.getInstance().getPayload(), 0, message, 1,
                12);
        message[13] = (byte) (showDialog ? 1 : 0);
        dismissLoadingDialog();
        loadingDialog = new TransferSession(context, "",
                message, 3, 500L, 500L, null, 0, false);
    }

    /**
     * Reloads PreferenceStore and saves it only when the flag changed. It then shows exactly one
     * of the authorize and deauthorize layouts, with only the matching button enabled.
     */
    public final void showStravaState(boolean connectedToStrava) {
        PreferenceStore.loadPreferences(context);
        if (PreferenceStore.connectedToStrava != connectedToStrava){
            PreferenceStore.connectedToStrava = connectedToStrava;
            PreferenceStore.savePreferences(context);
        }

        if (connectedToStrava) {
            authorizeLayout.setVisibility(View.GONE);
            deauthorizeLayout.setVisibility(View.VISIBLE);
            authorizeButton.setEnabled(false);
            deauthorizeButton.setEnabled(true);
        } else {
            authorizeLayout.setVisibility(View.VISIBLE);
            deauthorizeLayout.setVisibility(View.GONE);
            authorizeButton.setEnabled(true);
            deauthorizeButton.setEnabled(false);
        }
    }

    public final void refreshButtons() {
        if (TierStateManager.getInstance().hasTierData()) {
            signInButton.setVisibility(View.GONE);
            signOutButton.setVisibility(View.VISIBLE);
            signOutButton.setText(context.getString(R.string.sign_out) + " " + SignInManager.getInstance().displayName);
        } else {
            signInButton.setVisibility(View.VISIBLE);
            signOutButton.setVisibility(View.GONE);
        }

        // The stored renewState is used only when signed in and TierState reports a renewal. Any
        // value but 1, including the pending -1, shows as not linked. Otherwise the authorize
        // layout is shown directly and PreferenceStore is left untouched.
        if (TierStateManager.getInstance().hasTierData() && TierState.getInstance().hasRenewal()) {
            boolean connected = false;
            TierState tierState = TierState.getInstance();
            // renewState is read under the TierState lock, the same lock used when it is set to
            // -1 below.
            synchronized (tierState) {
                if (tierState.renewState == 1) {
                    connected = true;
                }
            }
            showStravaState(connected);
        } else {
            authorizeLayout.setVisibility(View.VISIBLE);
            deauthorizeLayout.setVisibility(View.GONE);
            authorizeButton.setEnabled(true);
            deauthorizeButton.setEnabled(false);
        }
    }

    @Override
    public void onSignedOut() {
        refreshButtons();
    }

    @Override
    public void onSessionUpdated() {
        refreshButtons();
        sendStatusRequest(false);
    }

    @Override
    public void onTierUpdated() {

    }

    @Override
    public void onUpdate() {
        // Status is requested again only while signed in and TierState has no renewal yet.
        if (TierStateManager.getInstance().hasTierData() && !TierState.getInstance().hasRenewal()) {
            sendStatusRequest(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main_menu_personal_accounts, container, false);

        signInButton = view.findViewById(R.id.google_sign_in_button);
        signOutButton = view.findViewById(R.id.google_sign_out_button);
        // Each button click goes through ClickThrottle. The sign-out listener is a shared
        // singleton instance and is not bound to this fragment.
        signInButton.setOnClickListener(new ClickThrottle(new OpenMenuClickListener(this)));
        signOutButton.setOnClickListener(new ClickThrottle(SessionEnableClickListener.INSTANCE));

        authorizeLayout = view.findViewById(R.id.authorizaStrava_LinearLayout);
        authorizeButton = view.findViewById(R.id.authorizaStrava_Button);
        authorizeButton.setOnClickListener(new ClickThrottle(new LoginRequiredClickListener(this)));
        deauthorizeLayout = view.findViewById(R.id.deauthorizaStrava_LinearLayout);
        deauthorizeButton = view.findViewById(R.id.deauthorizaStrava_Button);
        deauthorizeButton.setOnClickListener(new ClickThrottle(new DeauthorizeClickListener(this)));

        refreshButtons();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        UdpClient.getInstance().unregister(this);
        dismissLoadingDialog();
    }

    @Override
    public void onMessageReceived(Message msg) {
        // Replies that arrive while paused are dropped, including a request to open the
        // authorization page.
        if (paused){
            return;
        }
        switch (msg.what) {
            case 52:
                if (loadingDialog != null){
                    loadingDialog.cancel();
                }
                // Values of arg1 other than 0, 1 and 2 change nothing, but the session is still
                // cancelled and dismissed.
                switch (msg.arg1) {
                    case DEFAULT_VALUE:
                        showStravaState(false);
                        break;
                    case 1:
                        showStravaState(true);
                        break;
                    case 2:
                        // The token comes from the reply's data bundle and becomes part of the
                        // OAuth state parameter.
                        long requestToken = msg.getData().getLong("requestToken");
                        if (!TierStateManager.getInstance().hasTierData()) {
                            popBackStack();
                            break;
                        }
                        // mark the authorization as pending until the server confirms it
                        TierState tierState = TierState.getInstance();
                        synchronized (tierState) {
                            tierState.renewState = -1;
                        }
                        // The state parameter joins the checksum, the request token and the
                        // language code with underscores. For checksum 123, token 456 and language
                        // en it reads state=123_456_en.
                        StringBuilder uriBuilder = new StringBuilder("https://www.strava.com/oauth/authorize?client_id=YOUR_STRAVA_CLIENT_ID&"+
                                "redirect_uri=http://redirect.example/&response_type=code&approval_prompt=auto&scope=write&"+
                                "state=");
                        uriBuilder.append(TierStateManager.getInstance().getChecksum());
                        uriBuilder.append("_");
                        uriBuilder.append(requestToken);
                        uriBuilder.append("_");
                        uriBuilder.append(Locale.getDefault().getLanguage());
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uriBuilder.toString()));
                        // NO_HISTORY keeps the browser activity out of the back stack once the
                        // user leaves it.
                        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        // A missing browser or any other launch failure is logged to Crashlytics
                        // and shown as a toast. In that case renewState stays at -1.
                        try {
                            startActivity(i);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            Toast.makeText(context, "No browser found to handle the request!", Toast.LENGTH_LONG).show();
                        }
                        break;
                }
                if (loadingDialog != null){
                    loadingDialog.dismissDialog();
                }
                break;
            case 54:
                if (loadingDialog != null){
                    loadingDialog.cancel();
                }
                // Unlink result: 1 marks the account unlinked and shows a confirmation, 2 only
                // shows an error, and other values do nothing.
                switch (msg.arg1) {
                    case 1:
                        showStravaState(false);
                        Toast.makeText(context, R.string.performance_deauthorize_strava_ok, Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(context, R.string.performance_deauthorize_strava_error, Toast.LENGTH_SHORT).show();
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

        UdpClient.getInstance().register(this);
        refreshButtons();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Callbacks are posted to the main looper, so the refresh methods can touch views
        // directly.
        TierStateManager.getInstance().addListener(this, new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onStop() {
        super.onStop();
        TierStateManager.getInstance().removeListener(this);
    }
}
