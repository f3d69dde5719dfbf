/*
 * Main menu screen: it inflates the menu, wires each entry to a ClickThrottle-wrapped listener,
 * and slides six menu items into place through a frame loop posted on animHandler. The account
 * header and the two warning badges come from TierStateManager, TierState, SignInManager and
 * TrackingState; updatePremiumViews and updateWarningViews run on resume and from the TierListener
 * callbacks, which are registered in onResume and removed in onPause. The slide state (start and
 * target X values, timing fields, animFinished, animHandler) is shared by animateMenuFrame and
 * onPause, which cancels pending frames and snaps every item to its start X if the slide has not
 * ended. Popups held in fields are dismissed on pause.
 */
package app.mainmenu;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privevex.R;

import app.codec.MapUtils;
import app.dialog.ConfirmDialog;
import app.dialog.ThreeButtonDialog;
import app.map.BaseFragment;
import app.performance.history.StravaAccountFragment;
import app.tier.state.SignInManager;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;
import app.tracking.state.TrackingState;
import app.ui.ClickThrottle;

/**
 * The options selection menu fragment.
 */
public class MainMenuFragment extends BaseFragment implements TierStateManager.TierListener
{
    /**
     * The two layouts and the feed, races, tracks and tools views are the six items that slide;
     * accountsButton and the name, tier, expiry and allowance texts form the account header.
     */
    public RelativeLayout personalLayout, trainingLayout;
    public TextView toolsButton, feedButton, racesButton, tracksButton, accountsButton;
    public TextView nameText, premiumTypeText, premiumTimeText, allowanceText;
    public Button premiumInfoButton;
    public TextView trainingWarningText, personalWarningText;
    public Handler animHandler;
    public ConfirmDialog loginPopup;
    public ThreeButtonDialog secondaryPopup;
    /**
     * Each item is drawn at its target X minus slideSpeed times elapsed seconds and stops at its
     * start X; with target 500, start 100 and speed 800, it is at 300 after 0.25 s and rests at
     * 100 from 0.5 s on.
     */
    public float slideSpeed, feedStartX, racesStartX, trainingStartX, tracksStartX, personalStartX, toolsStartX, feedTargetX, racesTargetX, trainingTargetX, tracksTargetX, personalTargetX, toolsTargetX;
    /**
     * animStartTime is the time origin for every item's position; lastTickTime is when the
     * previous frame ran and sets the delay before the next one.
     */
    public long animStartTime, lastTickTime;
    /**
     * Set true only once all six items have reached their start X; onPause uses it to decide
     * whether the items must be snapped into place.
     */
    public boolean animFinished;
    public int pendingTicks = 0;

    /** Animates the menu frame. */
    public final void animateMenuFrame()
    {
        // Positions are derived from total time since animStartTime rather than per-frame steps,
        // so a late or skipped frame does not slow the slide down.
        long currentTime = System.currentTimeMillis();
        float timeDeltaS = (currentTime - animStartTime) / 1000f;
        // Time since the previous tick, used below to keep frames roughly 33 ms apart.
        long frameDuration = currentTime - lastTickTime;
        lastTickTime = currentTime;
        int animCount = 0;
        float newX;

        // An item still right of its start X is moved; an item at or left of it counts as
        // finished, and the same rule applies to all six blocks.
        if(feedButton.getX() > feedStartX)
        {
            newX = feedTargetX - (slideSpeed * timeDeltaS);
            if(newX < feedStartX) newX = feedStartX;
            feedButton.setX(newX);
        }
        else animCount++;

        if(racesButton.getX() > racesStartX)
        {
            newX = racesTargetX - (slideSpeed * timeDeltaS);
            if(newX < racesStartX) newX = racesStartX;
            racesButton.setX(newX);
        }
        else animCount++;

        if(trainingLayout.getX() > trainingStartX)
        {
            newX = trainingTargetX - (slideSpeed * timeDeltaS);
            if(newX < trainingStartX) newX = trainingStartX;
            trainingLayout.setX(newX);
        }
        else animCount++;

        if(tracksButton.getX() > tracksStartX)
        {
            newX = tracksTargetX - (slideSpeed * timeDeltaS);
            if(newX < tracksStartX) newX = tracksStartX;
            tracksButton.setX(newX);
        }
        else animCount++;

        if(personalLayout.getX() > personalStartX)
        {
            newX = personalTargetX - (slideSpeed * timeDeltaS);
            if(newX < personalStartX) newX = personalStartX;
            personalLayout.setX(newX);
        }
        else animCount++;

        if(toolsButton.getX() > toolsStartX)
        {
            newX = toolsTargetX - (slideSpeed * timeDeltaS);
            if(newX < toolsStartX) newX = toolsStartX;
            toolsButton.setX(newX);
        }
        else animCount++;

        // Fewer than six finished items means another frame is needed. A tick 10 ms after the
        // previous one waits 23 ms; a tick 40 ms after gives -7 and is posted with no delay.
        if(animCount < 6)
        {
            long delay = 33L - frameDuration;
            if(delay <= 0) animHandler.post(this::animateMenuFrame);
            else animHandler.postDelayed(this::animateMenuFrame, delay);
        }
        else
        {
            // The handler is nulled here, so onPause must null-check it. animFinished tells onPause
            // that the views are already in place.
            animHandler.removeCallbacksAndMessages(null);
            animHandler = null;
            animFinished = true;
        }
    }

    /** Shows the login popup dialog. */
    public final void showLoginPopup()
    {
        // A popup that is still open is dismissed first, so repeated taps leave a single login
        // popup.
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
        loginPopup.show(getFragmentManager(), "GenericBinaryPopupFragment");
    }

    /** Updates the premium views based on the current tier status. */
    public final void updatePremiumViews()
    {
        // With tier data the header texts and premiumInfoButton are shown and accountsButton is
        // hidden; without it everything is hidden except accountsButton, so only one of the two
        // buttons is visible.
        if(TierStateManager.getInstance().hasTierData())
        {
            nameText.setText(SignInManager.getInstance().displayName);
            nameText.setVisibility(View.VISIBLE);

            // Without a context the tier name is left empty.
            premiumTypeText.setText(context == null ? "" : TierState.getInstance().getTierDisplayName(context));
            premiumTypeText.setVisibility(View.VISIBLE);

            // Premium tiers show an expiry time and hide the allowance; other tiers hide the
            // expiry and show the remaining allowance.
            if(TierState.getInstance().isPremium())
            {
                // A raw tier of 255 hides the expiry line even though the tier is premium.
                if(TierState.getInstance().getRawTier() != 255)
                {
                    // expiry is in seconds and DateFormat.format takes milliseconds, hence the
                    // multiply by 1000; the long literal keeps the product from overflowing int.
                    premiumTimeText.setText(DateFormat.format("yyyy-MM-dd HH:mm", TierState.getInstance().expiry * 1000L));
                    premiumTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    premiumTimeText.setText("");
                    premiumTimeText.setVisibility(View.GONE);
                }

                allowanceText.setText("");
                allowanceText.setVisibility(View.GONE);
            }
            else
            {
                premiumTimeText.setText("");
                premiumTimeText.setVisibility(View.GONE);

                // slots is passed to formatSecondsAsHms as a number of seconds and inserted into
                // the allowance string.
                allowanceText.setText(getString(R.string.premium_remaining_allowance, MapUtils.formatSecondsAsHms(TierState.getInstance().slots)));
                allowanceText.setVisibility(View.VISIBLE);
            }

            premiumInfoButton.setVisibility(View.VISIBLE);
            accountsButton.setVisibility(View.GONE);
        }
        else
        {
            nameText.setText("");
            nameText.setVisibility(View.GONE);

            premiumTypeText.setText("");
            premiumTypeText.setVisibility(View.GONE);
            premiumTimeText.setText("");
            premiumTimeText.setVisibility(View.GONE);

            allowanceText.setText("");
            allowanceText.setVisibility(View.GONE);

            premiumInfoButton.setVisibility(View.GONE);

            accountsButton.setVisibility(View.VISIBLE);
        }
    }

    /** Updates the warning views based on the current tracking state. */
    public final void updateWarningViews()
    {
        // Without tier data both badges are hidden whatever TrackingState holds.
        if(TierStateManager.getInstance().hasTierData())
        {
            // The training badge follows TrackingState.active; the personal badge appears when
            // incomingRequestCount is above zero.
            if(TrackingState.active) trainingWarningText.setVisibility(View.VISIBLE);
            else trainingWarningText.setVisibility(View.GONE);

            if(TrackingState.incomingRequestCount > 0) personalWarningText.setVisibility(View.VISIBLE);
            else personalWarningText.setVisibility(View.GONE);
        }
        else
        {
            trainingWarningText.setVisibility(View.GONE);
            personalWarningText.setVisibility(View.GONE);
        }
    }

    /**
     * A session change can alter both the header and the badges, so both are refreshed;
     * onTierUpdated refreshes only the header.
     */
    @Override
    public void onSessionUpdated()
    {
        updatePremiumViews();
        updateWarningViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.fragment_main_menu, parent, false);
        View textView;

        nameText = view.findViewById(R.id.name_TextView);
        premiumTypeText = view.findViewById(R.id.premiumType_TextView);
        premiumTimeText = view.findViewById(R.id.premiumTime_TextView);
        allowanceText = view.findViewById(R.id.allowance_TextView);

        premiumInfoButton = view.findViewById(R.id.premiumInfo_Button);
        // Every menu listener here is wrapped in ClickThrottle and receives this fragment.
        premiumInfoButton.setOnClickListener(new ClickThrottle(new PremiumClickListener(this)));

        accountsButton = view.findViewById(R.id.accounts_Button);
        accountsButton.setOnClickListener(new ClickThrottle(new ShowFragmentClickListener(this)));

        feedButton = view.findViewById(R.id.feed_TextView);
        racesButton = view.findViewById(R.id.races_TextView);
        trainingLayout = view.findViewById(R.id.training_RelativeLayout);
        tracksButton = view.findViewById(R.id.tracks_TextView);
        personalLayout = view.findViewById(R.id.personal_RelativeLayout);
        toolsButton = view.findViewById(R.id.tools_TextView);

        trainingWarningText = view.findViewById(R.id.trainingWarning_TextView);
        personalWarningText = view.findViewById(R.id.personalWarning_TextView);

        feedButton.setOnClickListener(new ClickThrottle(new GatedDialogClickListener(this)));
        racesButton.setOnClickListener(new ClickThrottle(new NewsClickListener(this)));
        // textView is reused for the inner text views of the training, personal and contact
        // entries; the enclosing layouts are what slide, while the clicks go to these inner views.
        textView = view.findViewById(R.id.training_TextView);
        textView.setOnClickListener(new ClickThrottle(new GatedFragmentClickListener(this)));
        tracksButton.setOnClickListener(new ClickThrottle(new BackStackClickListener(this)));
        textView = view.findViewById(R.id.personal_TextView);
        textView.setOnClickListener(new ClickThrottle(new OpenMenuClickListener(this)));
        toolsButton.setOnClickListener(new ClickThrottle(new OpenFragmentClickListener(this)));
        textView = view.findViewById(R.id.contact_TextView);
        textView.setOnClickListener(new ClickThrottle(new ContactUsClickListener(this)));

        // This is reset before the layout runnable is posted, so onPause snaps the views into place if
        // it runs before the slide finishes.
        animFinished = false;
        // view.post queues DisplayLayoutRunnable on the view's message queue, so it runs after
        // onCreateView has returned the view.
        view.post(new DisplayLayoutRunnable(this, view));

        return view;
    }

    @Override
    public void onTierUpdated()
    {
        updatePremiumViews();
    }

    @Override
    public void onSignedOut()
    {
        updatePremiumViews();
        updateWarningViews();
    }

    @Override
    public void onPause()
    {
        // Unregistering, cancelling frames and dismissing popups all happen after the superclass
        // call.
        super.onPause();

        // Unregistering here pairs with the addListener call in onResume.
        TierStateManager.getInstance().removeListener(this);

        // Removing all callbacks stops any queued frame from running while paused; the null check
        // covers a slide that already ended.
        if(animHandler != null)
        {
            animHandler.removeCallbacksAndMessages(null);
            animHandler = null;
        }

        // An unfinished slide is cut short: each of the six items is placed at its start X and
        // made visible so the menu is usable when shown again.
        if(animFinished == false)
        {
            feedButton.setX(feedStartX);
            racesButton.setX(racesStartX);
            trainingLayout.setX(trainingStartX);
            tracksButton.setX(tracksStartX);
            personalLayout.setX(personalStartX);
            toolsButton.setX(toolsStartX);

            feedButton.setVisibility(View.VISIBLE);
            racesButton.setVisibility(View.VISIBLE);
            trainingLayout.setVisibility(View.VISIBLE);
            tracksButton.setVisibility(View.VISIBLE);
            personalLayout.setVisibility(View.VISIBLE);
            toolsButton.setVisibility(View.VISIBLE);
        }

        if(loginPopup != null)
        {
            loginPopup.dismiss();
            loginPopup = null;
        }

        if(secondaryPopup != null)
        {
            // dismissAllowingStateLoss lets the dialog close even after the activity state has
            // been saved, where a plain dismiss could throw.
            secondaryPopup.dismissAllowingStateLoss();
            secondaryPopup = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Views are refreshed before registering so they reflect any tier or tracking change made
        // while no listener was attached.
        updatePremiumViews();
        updateWarningViews();

        // The Handler is bound to the main looper, so work posted through it runs on the UI thread
        // where views may be touched.
        TierStateManager.getInstance().addListener(this, new Handler(Looper.getMainLooper()));
    }
}
