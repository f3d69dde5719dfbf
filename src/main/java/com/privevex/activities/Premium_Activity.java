/*
 * Shows the subscription plans as a horizontal row of cards, raises the card of the selected plan,
 * and fills six shared description lines from TierState for that plan. It also decides which of
 * the subscribe, upgrade and downgrade buttons to show. Purchases are allowed only after a sign-in
 * sync sent through TransferSession is answered by an 'O' message from UdpClient, which sets
 * serverVerified. 'P' and 'Q' messages then report a purchase the server is processing and its
 * result, and a non-fatal 'Q' result clears purchasedSku and starts a new sync. Billing is set up
 * in onCreate and torn down in onDestroy, while the sync session, dialogs and UdpClient
 * registration are released in onPause and registration is restored in onResume.
 */
package com.privevex.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privevex.R;

import app.codec.MapUtils;
import app.tier.state.SignInManager;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;
import app.billing.BillingManager;
import app.dialog.ConfirmDialog;
import app.dialog.ConfirmDialog2;
import app.device.packet.TransferSession;
import app.device.packet.UdpClient;
import app.udp.callback.MessageListener;
import app.activities.handlers.PausableActivity;
import app.activities.handlers.PremiumBillingClickListener;
import app.activities.handlers.PremiumBillingClickListenerTwo;
import app.activities.handlers.PremiumClickListener;
import app.activities.handlers.PremiumListenerStub;
import app.activities.handlers.PremiumListenerStubTwo;
import app.activities.handlers.PremiumPurchaseClickListener;
import app.activities.handlers.PremiumTierFiveClickListener;
import app.activities.handlers.PremiumTierOneClickListener;
import app.activities.handlers.PremiumTierSevenClickListener;
import app.activities.handlers.PremiumTierSixClickListener;
import app.activities.handlers.PremiumTierThreeClickListener;
import app.activities.handlers.PremiumTierTwoClickListener;
import app.activities.handlers.PremiumTierZeroClickListener;

import java.util.concurrent.ExecutorService;

/**
 * Receives billing results as a BillingManager.PurchaseCallback and UDP messages as a
 * MessageListener. Every click listener built in onCreate is constructed with this activity.
 */
public class Premium_Activity extends PausableActivity
        implements BillingManager.PurchaseCallback, MessageListener {

    /**
     * Created in onCreate and used by startPurchase to launch a plan change. onDestroy clears its
     * handler and ends its billing client connection.
     */
    public BillingManager billingManager;

    // dialogs
    public ConfirmDialog2 purchaseDialog;
    /**
     * Shown while a 'P' message says the server is processing a purchase. It is replaced on each
     * 'P' and dismissed on 'Q' or in onPause.
     */
    public ProgressDialog progressDialog;
    /**
     * Yes/no dialog offered when a non-fatal 'Q' result carries paymentState 0. It is dismissed
     * and cleared in onPause.
     */
    public ConfirmDialog serverResultDialog;

    // currently active account & tier information
    public TextView accountText;
    public TextView tierText;
    /**
     * Hidden when the tier is not premium or the raw tier is 255. Otherwise it shows the expiry as
     * year-month-day hour:minute.
     */
    public TextView validUntilText;

    // TierState layouts
    public LinearLayout freeLayout;
    /**
     * Plan cards 1 to 7 belong to raw tiers 17 to 23. Only the card whose plan index equals
     * currentTier sits at selectedY; every other card sits at hiddenY.
     */
    public LinearLayout premium1Layout;
    public LinearLayout premium2Layout;
    public LinearLayout premium3Layout;
    public LinearLayout premium4Layout;
    public LinearLayout premium5Layout;
    public LinearLayout premium6Layout;
    public LinearLayout premium7Layout;

    // Price texts
    public TextView tier1PriceText;
    public TextView tier2PriceText;
    public TextView tier3PriceText;
    public TextView tier4PriceText;
    public TextView tier5PriceText;
    public TextView tier6PriceText;
    public TextView tier7PriceText;

    // Description Texts
    public TextView description1Text;
    /**
     * Shared by all plans: updatePlanViews rewrites all six each time the selection changes, so no
     * card keeps its own description text.
     */
    public TextView description2Text;
    public TextView description3Text;
    public TextView description4Text;
    public TextView description5Text;
    public TextView description6Text;

    // active label
    public TextView activeText;

    // action buttons
    public android.widget.Button subscribeButton;
    public android.widget.Button downgradeButton;
    public android.widget.Button upgradeButton;

    /**
     * Scrolled during the first layout pass so the card for the account's raw tier starts at the
     * left edge.
     */
    public HorizontalScrollView plansScrollView;

    /**
     * Y of an unselected card, which is selectedY plus 20 dp in pixels, so unselected cards sit
     * lower. Both values stay 0 until the first global layout pass of premium7Layout sets them.
     */
    public float hiddenY;
    public float selectedY;

    // selected tier
    public int currentTier = 0;

    // server validation state
    public TransferSession syncTask;
    /**
     * Becomes true on the first 'O' message and is not reset anywhere in this class. Until then
     * startPurchase returns at once, updateButtonVisibility hides every button, and onUpdate keeps
     * re-sending the sync.
     */
    public boolean serverVerified = false;
    /**
     * Set to false in onCreate. While it stays false, updateButtonVisibility hides all three
     * purchase buttons.
     */
    public boolean billingReady;
    // SKU used to open the Play subscriptions page ("" = none)
    public String purchasedSku = "";

    // Cancel any in-flight sign-in sync task.
    public final void cancelSignIn() {
        // Null-checked and idempotent: a second call finds syncTask null and does nothing. This
        // lets onPause and startSync call it whether or not a session exists.
        if (syncTask != null) {
            syncTask.close();
            syncTask = null;
        }
    }

    // Dismiss the result dialog.
    public final void dismissPurchaseDialog() {
        // Uses dismissAllowingStateLoss so it can also run from onPause after state may already be
        // saved, where a plain DialogFragment dismiss can throw IllegalStateException.
        if (purchaseDialog != null) {
            purchaseDialog.dismissAllowingStateLoss();
            purchaseDialog = null;
        }
    }

    // Dismiss the server progress dialog.
    public final void dismissProgressDialog() {
        // Clearing the field after dismissing lets callers create a new progress dialog without
        // leaving an older one on screen.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Replaces any open result dialog with a one-button purchase error dialog, passing null as its
     * listener.
     */
    public void showPurchaseError(boolean purchase) {
        dismissPurchaseDialog();
        purchaseDialog = new ConfirmDialog2(
                getString(R.string.premium_purchase_error_tile),
                getString(R.string.premium_purchase_error_description),
                getString(R.string.premium_purchase_error_ok), null);
        purchaseDialog.show(getSupportFragmentManager(), "GenericBinaryPopupFragment");
    }

    // Send the sign-in sync request: a command byte followed by the 12-byte payload.
    public final void startSync() {
        // The message is 13 bytes. Index 0 holds the first byte MapUtils.intToBytes returns for
        // the character 'U', and indices 1 to 12 hold the first 12 bytes of the tier payload.
        // getPayload must return at least 12 bytes, otherwise System.arraycopy throws
        // IndexOutOfBoundsException.
        byte[] msg = new byte[13];
        msg[0] = MapUtils.intToBytes('U')[0];
        System.arraycopy(TierStateManager.getInstance().getPayload(), 0, msg, 1, 12);

        // cancel any ongoing sync
        cancelSignIn();

        // The new session is kept in syncTask so that the 'O', 'P' and 'Q' handling and onPause
        // can cancel, close or dismiss it.
        syncTask = new TransferSession(this, getString(R.string.sign_in_sync),
                msg, 5, 500, 1000, null, 0, false);
    }

    /**
     * Does nothing until serverVerified is true. Plan indices 1 to 7 map to the product ids
     * "tier1" to "tier7", and plan 0 or any other value starts nothing. The current tier name goes
     * along with the product id, and this activity receives the outcome as the PurchaseCallback.
     */
    public final void startPurchase() {
        if (!serverVerified) {
            return;
        }

        switch (currentTier) {
            case 1:
                billingManager.startUpgrade(this, "tier1", TierState.getInstance().getTierName(), this);
                break;
            case 2:
                billingManager.startUpgrade(this, "tier2", TierState.getInstance().getTierName(), this);
                break;
            case 3:
                billingManager.startUpgrade(this, "tier3", TierState.getInstance().getTierName(), this);
                break;
            case 4:
                billingManager.startUpgrade(this, "tier4", TierState.getInstance().getTierName(), this);
                break;
            case 5:
                billingManager.startUpgrade(this, "tier5", TierState.getInstance().getTierName(), this);
                break;
            case 6:
                billingManager.startUpgrade(this, "tier6", TierState.getInstance().getTierName(), this);
                break;
            case 7:
                billingManager.startUpgrade(this, "tier7", TierState.getInstance().getTierName(), this);
                break;
        }
    }

    /**
     * Chooses the buttons from billingReady, serverVerified and how currentTier compares with the
     * effective tier. With effective tier 3, currentTier 5 shows only upgrade, currentTier 1 shows
     * only downgrade, and currentTier 3 shows none. An effective tier of 0 shows subscribe
     * whichever card is selected, and 255 shows nothing.
     */
    public final void updateButtonVisibility() {
        if (!billingReady || !serverVerified) {
            subscribeButton.setVisibility(View.GONE);
            upgradeButton.setVisibility(View.GONE);
            downgradeButton.setVisibility(View.GONE);
            return;
        }

        if (TierState.getInstance().getEffectiveTier() == 0) {
            subscribeButton.setVisibility(View.VISIBLE);
            upgradeButton.setVisibility(View.GONE);
            downgradeButton.setVisibility(View.GONE);
        } else if (TierState.getInstance().getEffectiveTier() == 255) {
            subscribeButton.setVisibility(View.GONE);
            upgradeButton.setVisibility(View.GONE);
            downgradeButton.setVisibility(View.GONE);
        } else {
            if (currentTier == TierState.getInstance().getEffectiveTier()) {
                subscribeButton.setVisibility(View.GONE);
                upgradeButton.setVisibility(View.GONE);
                downgradeButton.setVisibility(View.GONE);
            } else {
                if (currentTier > TierState.getInstance().getEffectiveTier()) {
                    subscribeButton.setVisibility(View.GONE);
                    upgradeButton.setVisibility(View.VISIBLE);
                    downgradeButton.setVisibility(View.GONE);
                } else if (currentTier < TierState.getInstance().getEffectiveTier()) {
                    subscribeButton.setVisibility(View.GONE);
                    upgradeButton.setVisibility(View.GONE);
                    downgradeButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Rewrites the account header, moves every card to hiddenY, then moves only the selected card
     * to selectedY. It fills the shared descriptions from the raw tier that belongs to the
     * selected plan: 0 for the free card and 16 plus the plan index for plans 1 to 7, so plan 3
     * reads tier 19. It must run after the first layout pass, because hiddenY and selectedY are 0
     * before it.
     */
    public final void updatePlanViews() {
        // Set account name
        accountText.setText(getString(R.string.premium_account, SignInManager.getInstance().email));

        // update account details
        tierText.setText(getString(R.string.premium_tier, TierState.getInstance().getTierDisplayName(this)));

        // Raw tier 255 is treated as having no expiry, even when isPremium is true.
        if (!TierState.getInstance().isPremium()
                || TierState.getInstance().getRawTier() == 255) {
            // no expiring subscription, hide the expiry date
            validUntilText.setVisibility(View.GONE);
        } else {
            validUntilText.setVisibility(View.VISIBLE);
            // expiry is in seconds. Multiplying by 1000L gives milliseconds as a long, so large
            // values cannot overflow int arithmetic; an expiry of 3600 becomes 3600000 ms.
            validUntilText.setText(getString(R.string.premium_expires,
                    DateFormat.format("yyyy-MM-dd HH:mm", TierState.getInstance().expiry * 1000L)));
        }

        // hide all tier layouts
        freeLayout.setY(hiddenY);
        // All eight cards are lowered first, so switching plans never leaves the previously
        // selected card raised.
        premium1Layout.setY(hiddenY);
        premium2Layout.setY(hiddenY);
        premium3Layout.setY(hiddenY);
        premium4Layout.setY(hiddenY);
        premium5Layout.setY(hiddenY);
        premium6Layout.setY(hiddenY);
        premium7Layout.setY(hiddenY);

        // fill the description with the correct values based on the current Tier
        switch (currentTier) {
            case 0:
                freeLayout.setY(selectedY);

                description1Text.setText(getString(R.string.premium_real_time_tracking_free));
                description2Text.setText(getString(R.string.premium_can_user_heart_rate_no));
                // The shown value is the tier limit minus one, so a limit of 5 displays 4.
                description3Text.setText(getString(R.string.premium_invite_athletes, TierState.getInstance().getTierLimit(0) - 1));
                description4Text.setText(getString(R.string.premium_invite_spectators, TierState.getInstance().getTierInterval(0)));
                description5Text.setText(getString(R.string.premium_offline_maps, TierState.getInstance().tierDurationMillis(0)));
                description6Text.setText(getString(R.string.premium_ads_has));

                // The free card never offers a purchase button, so updateButtonVisibility is
                // bypassed here.
                subscribeButton.setVisibility(View.GONE);
                upgradeButton.setVisibility(View.GONE);
                downgradeButton.setVisibility(View.GONE);

                // Unlike on the paid cards, the label is made INVISIBLE rather than GONE here, so
                // it keeps its space in the layout.
                if (TierState.getInstance().getRawTier() == 0) {
                    activeText.setVisibility(View.VISIBLE);
                } else {
                    activeText.setVisibility(View.INVISIBLE);
                }

                break;

            case 1:
                premium1Layout.setY(selectedY);

                description1Text.setText(getString(R.string.premium_real_time_tracking_premium));
                description2Text.setText(getString(R.string.premium_can_user_heart_rate_yes));
                description3Text.setText(getString(R.string.premium_invite_athletes, TierState.getInstance().getTierLimit(17) - 1));
                description4Text.setText(getString(R.string.premium_invite_spectators, TierState.getInstance().getTierInterval(17)));
                description5Text.setText(getString(R.string.premium_offline_maps, TierState.getInstance().tierDurationMillis(17)));
                description6Text.setText(getString(R.string.premium_ads_free));

                // The active label appears only when the selected card matches the account's raw
                // tier, which is 17 for plan 1.
                if (TierState.getInstance().getRawTier() == 17) {
                    activeText.setVisibility(View.VISIBLE);
                } else {
                    activeText.setVisibility(View.GONE);
                }

                // Paid cards leave the button choice to updateButtonVisibility, which also keeps
                // the buttons hidden until billing and server verification are ready.
                updateButtonVisibility();

                break;

            case 2:
                premium2Layout.setY(selectedY);

                description1Text.setText(getString(R.string.premium_real_time_tracking_premium));
                description2Text.setText(getString(R.string.premium_can_user_heart_rate_yes));
                description3Text.setText(getString(R.string.premium_invite_athletes, TierState.getInstance().getTierLimit(18) - 1));
                description4Text.setText(getString(R.string.premium_invite_spectators, TierState.getInstance().getTierInterval(18)));
                description5Text.setText(getString(R.string.premium_offline_maps, TierState.getInstance().tierDurationMillis(18)));
                description6Text.setText(getString(R.string.premium_ads_free));

                if (TierState.getInstance().getRawTier() == 18) {
                    activeText.setVisibility(View.VISIBLE);
                } else {
                    activeText.setVisibility(View.GONE);
                }

                updateButtonVisibility();

                break;

            case 3:
                premium3Layout.setY(selectedY);

                description1Text.setText(getString(R.string.premium_real_time_tracking_premium));
                description2Text.setText(getString(R.string.premium_can_user_heart_rate_yes));
                description3Text.setText(getString(R.string.premium_invite_athletes, TierState.getInstance().getTierLimit(19) - 1));
                description4Text.setText(getString(R.string.premium_invite_spectators, TierState.getInstance().getTierInterval(19)));
                description5Text.setText(getString(R.string.premium_offline_maps, TierState.getInstance().tierDurationMillis(19)));
                description6Text.setText(getString(R.string.premium_ads_free));

                if (TierState.getInstance().getRawTier() == 19) {
                    activeText.setVisibility(View.VISIBLE);
                } else {
                    activeText.setVisibility(View.GONE);
                }

                updateButtonVisibility();

                break;

            case 4:
                premium4Layout.setY(selectedY);

                description1Text.setText(getString(R.string.premium_real_time_tracking_premium));
                description2Text.setText(getString(R.string.premium_can_user_heart_rate_yes));
                description3Text.setText(getString(R.string.premium_invite_athletes, TierState.getInstance().getTierLimit(20) - 1));
                description4Text.setText(getString(R.string.premium_invite_spectators, TierState.getInstance().getTierInterval(20)));
                description5Text.setText(getString(R.string.premium_offline_maps, TierState.getInstance().tierDurationMillis(20)));
                description6Text.setText(getString(R.string.premium_ads_free));

                if (TierState.getInstance().getRawTier() == 20) {
                    activeText.setVisibility(View.VISIBLE);
                } else {
                    activeText.setVisibility(View.GONE);
                }

                updateButtonVisibility();

                break;

            case 5:
                premium5Layout.setY(selectedY);

                description1Text.setText(getString(R.string.premium_real_time_tracking_premium));
                description2Text.setText(getString(R.string.premium_can_user_heart_rate_yes));
                description3Text.setText(getString(R.string.premium_invite_athletes, TierState.getInstance().getTierLimit(21) - 1));
                description4Text.setText(getString(R.string.premium_invite_spectators, TierState.getInstance().getTierInterval(21)));
                description5Text.setText(getString(R.string.premium_offline_maps, TierState.getInstance().tierDurationMillis(21)));
                description6Text.setText(getString(R.string.premium_ads_free));

                if (TierState.getInstance().getRawTier() == 21) {
                    activeText.setVisibility(View.VISIBLE);
                } else {
                    activeText.setVisibility(View.GONE);
                }

                updateButtonVisibility();

                break;

            case 6:
                premium6Layout.setY(selectedY);

                description1Text.setText(getString(R.string.premium_real_time_tracking_premium));
                description2Text.setText(getString(R.string.premium_can_user_heart_rate_yes));
                description3Text.setText(getString(R.string.premium_invite_athletes, TierState.getInstance().getTierLimit(22) - 1));
                description4Text.setText(getString(R.string.premium_invite_spectators, TierState.getInstance().getTierInterval(22)));
                description5Text.setText(getString(R.string.premium_offline_maps, TierState.getInstance().tierDurationMillis(22)));
                description6Text.setText(getString(R.string.premium_ads_free));

                if (TierState.getInstance().getRawTier() == 22) {
                    activeText.setVisibility(View.VISIBLE);
                } else {
                    activeText.setVisibility(View.GONE);
                }

                updateButtonVisibility();

                break;

            case 7:
                premium7Layout.setY(selectedY);

                description1Text.setText(getString(R.string.premium_real_time_tracking_premium));
                description2Text.setText(getString(R.string.premium_can_user_heart_rate_yes));
                description3Text.setText(getString(R.string.premium_invite_athletes, TierState.getInstance().getTierLimit(23) - 1));
                description4Text.setText(getString(R.string.premium_invite_spectators, TierState.getInstance().getTierInterval(23)));
                description5Text.setText(getString(R.string.premium_offline_maps, TierState.getInstance().tierDurationMillis(23)));
                description6Text.setText(getString(R.string.premium_ads_free));

                // Raw tier 255 also counts as active on the plan 7 card, matching the first-layout
                // mapping that selects plan 7 for 255.
                if (TierState.getInstance().getRawTier() == 23
                        || TierState.getInstance().getRawTier() == 255) {
                    activeText.setVisibility(View.VISIBLE);
                } else {
                    activeText.setVisibility(View.GONE);
                }

                updateButtonVisibility();

                break;
        }
    }

    /**
     * Re-sends the sign-in sync on each update while no 'O' has arrived and tier data exists.
     * After verification, further updates do nothing.
     */
    @Override
    public void onUpdate() {
        if (!serverVerified && TierStateManager.getInstance().hasTierData()) {
            startSync();
        }
    }

    /**
     * Finishes before inflating any view if no tier data exists. In that case billingManager stays
     * null, which onDestroy checks for.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!TierStateManager.getInstance().hasTierData()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_premium);

        accountText = (TextView) findViewById(R.id.currentAccount_TextView);
        tierText = (TextView) findViewById(R.id.currentTier_TextView);
        validUntilText = (TextView) findViewById(R.id.validUntil_TextView);

        freeLayout = (LinearLayout) findViewById(R.id.free_LinearLayout);
        premium1Layout = (LinearLayout) findViewById(R.id.premium1_LinearLayout);
        premium2Layout = (LinearLayout) findViewById(R.id.premium2_LinearLayout);
        premium3Layout = (LinearLayout) findViewById(R.id.premium3_LinearLayout);
        premium4Layout = (LinearLayout) findViewById(R.id.premium4_LinearLayout);
        premium5Layout = (LinearLayout) findViewById(R.id.premium5_LinearLayout);
        premium6Layout = (LinearLayout) findViewById(R.id.premium6_LinearLayout);
        premium7Layout = (LinearLayout) findViewById(R.id.premium7_LinearLayout);

        tier1PriceText = (TextView) findViewById(R.id.tier1Price_TextView);
        tier2PriceText = (TextView) findViewById(R.id.tier2Price_TextView);
        tier3PriceText = (TextView) findViewById(R.id.tier3Price_TextView);
        tier4PriceText = (TextView) findViewById(R.id.tier4Price_TextView);
        tier5PriceText = (TextView) findViewById(R.id.tier5Price_TextView);
        tier6PriceText = (TextView) findViewById(R.id.tier6Price_TextView);
        tier7PriceText = (TextView) findViewById(R.id.tier7Price_TextView);

        plansScrollView = (HorizontalScrollView) findViewById(R.id.plans_HorizontalScrollView);

        description1Text = (TextView) findViewById(R.id.description1_TextView);
        description2Text = (TextView) findViewById(R.id.description2_TextView);
        description3Text = (TextView) findViewById(R.id.description3_TextView);
        description4Text = (TextView) findViewById(R.id.description4_TextView);
        description5Text = (TextView) findViewById(R.id.description5_TextView);
        description6Text = (TextView) findViewById(R.id.description6_TextView);

        activeText = (TextView) findViewById(R.id.active_TextView);

        subscribeButton = (android.widget.Button) findViewById(R.id.subscribe_Button);
        downgradeButton = (android.widget.Button) findViewById(R.id.downgrade_Button);
        upgradeButton = (android.widget.Button) findViewById(R.id.upgrade_Button);

        // Each card gets its own listener, and the three buttons get separate purchase and billing
        // listeners, all constructed with this activity.
        freeLayout.setOnClickListener(new PremiumTierZeroClickListener(this));
        premium1Layout.setOnClickListener(new PremiumTierOneClickListener(this));
        premium2Layout.setOnClickListener(new PremiumTierTwoClickListener(this));
        premium3Layout.setOnClickListener(new PremiumTierThreeClickListener(this));
        premium4Layout.setOnClickListener(new PremiumClickListener(this));
        premium5Layout.setOnClickListener(new PremiumTierFiveClickListener(this));
        premium6Layout.setOnClickListener(new PremiumTierSixClickListener(this));
        premium7Layout.setOnClickListener(new PremiumTierSevenClickListener(this));

        subscribeButton.setOnClickListener(new PremiumPurchaseClickListener(this));
        upgradeButton.setOnClickListener(new PremiumBillingClickListenerTwo(this));
        downgradeButton.setOnClickListener(new PremiumBillingClickListener(this));

        // Card sizes and positions are 0 until the first layout. For that reason the card sizing,
        // hidden and selected Y values, initial plan and first updatePlanViews call all wait for
        // this callback.
        premium7Layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the setup runs only once. Otherwise later layout passes would
                // read premium7Layout's Y after setY has moved it, and hiddenY would drift further
                // down each time.
                premium7Layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // set the free layout sizes to the others
                freeLayout.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                premium7Layout.getWidth(),
                                premium7Layout.getHeight()));

                // Calculate the hidden and selected positions
                hiddenY = premium7Layout.getY() + (int) (20 * getResources().getDisplayMetrics().density);
                // hiddenY lies 20 dp below the resting position. With a density of 2.0 and a
                // resting Y of 100 px, hiddenY is 100 + 40 = 140 px.
                selectedY = premium7Layout.getY();

                // Update the layout for the current TierState
                switch (TierState.getInstance().getRawTier()) {
                    // Raw tiers 17 to 23 select plans 1 to 7, and 255 shares plan 7. Any unlisted
                    // value keeps currentTier at 0 and leaves the scroll position unchanged.
                    case 255:
                    case 23:
                        currentTier = 7;
                        plansScrollView.scrollTo(premium7Layout.getLeft(), 0);
                        break;

                    case 22:
                        currentTier = 6;
                        plansScrollView.scrollTo(premium6Layout.getLeft(), 0);
                        break;

                    case 21:
                        currentTier = 5;
                        plansScrollView.scrollTo(premium5Layout.getLeft(), 0);
                        break;

                    case 20:
                        currentTier = 4;
                        plansScrollView.scrollTo(premium4Layout.getLeft(), 0);
                        break;

                    case 19:
                        currentTier = 3;
                        plansScrollView.scrollTo(premium3Layout.getLeft(), 0);
                        break;

                    case 18:
                        currentTier = 2;
                        plansScrollView.scrollTo(premium2Layout.getLeft(), 0);
                        break;

                    case 17:
                        currentTier = 1;
                        plansScrollView.scrollTo(premium1Layout.getLeft(), 0);
                        break;

                    case 0:
                        currentTier = 0;
                        plansScrollView.scrollTo(freeLayout.getLeft(), 0);
                        break;

                    default:
                        break;
                }

                updatePlanViews();
            }
        });

        // The subscription status callback is stored as pending. It is delivered at once if the
        // client is already connected; otherwise it is delivered by a Runnable queued in
        // pendingActions, which runs once startConnection has set up the connection.
        BillingManager manager = new BillingManager(this);
        billingManager = manager;

        // start the billing connection and query the purchases
        billingReady = false;
        BillingManager.StatusCallback purchasesListener = new PremiumListenerStubTwo(this);
        manager.pendingStatusCallback = purchasesListener;
        if (manager.connected) {
            manager.deliverSubscriptionStatus(purchasesListener);
        } else {
            // connect first, the query runs once the connection is set up
            manager.billingClient.startConnection(manager.billingListener);
            manager.pendingActions.add((Runnable) () -> manager.deliverSubscriptionStatus(purchasesListener));
        }

        // request the product details
        billingManager.requestSkuDetails(new PremiumListenerStub(this));
    }

    /**
     * Also runs when onCreate finished early, in which case billingManager is null and there is
     * nothing to release.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingManager == null) {
            return;
        }
        BillingManager manager = billingManager;
        Handler handler = manager.handler;
        if (handler != null) {
            // A null token removes every queued callback and message, so pending billing work does
            // not run against a destroyed activity.
            handler.removeCallbacksAndMessages(null);
            manager.handler = null;
        }

        // end the billing client connection
        manager.billingClient.endConnection();
        // Clearing the client and the connected flag stops later code from treating the ended
        // connection as usable.
        manager.billingClient = null;
        manager.connected = false;
    }

    /**
     * Releases what is tied to the visible screen: the sync session, both result dialogs, the
     * progress dialog and the UdpClient registration. The result dialog is dismissed with state
     * loss allowed, since state may already be saved when this runs.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelSignIn();
        dismissPurchaseDialog();
        if (serverResultDialog != null) {
            serverResultDialog.dismissAllowingStateLoss();
            serverResultDialog = null;
        }
        dismissProgressDialog();
        UdpClient.getInstance().unregister(this);
    }

    /**
     * Tier data is checked again on every resume. Registration is restored only when the data is
     * present, which pairs with the unregister in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!TierStateManager.getInstance().hasTierData()) {
            finish();
            return;
        }
        UdpClient.getInstance().register(this);
    }

    /**
     * message.what is compared with character codes. 'O' ends the sync and enables purchasing, 'P'
     * reports a purchase the server is processing, and 'Q' carries its result. Messages that
     * arrive while paused are dropped, and unknown codes are ignored.
     */
    @Override
    public void onMessageReceived(Message message) {
        if (paused) {
            return;
        }

        switch (message.what) {
            case 'O':
                // The session is cancelled before the views refresh, and its dialog is dismissed
                // only afterwards, so the dialog stays up until the plan views show the verified
                // state.
                if (syncTask != null) {
                    syncTask.cancel();
                }

                // PacketDispatcher has already copied the state into the TierState singleton.
                // This is what enables purchasing and the plan buttons.
                serverVerified = true;
                updatePlanViews();
                if (syncTask != null) {
                    syncTask.dismissDialog();
                }
                break;

            case 'P':
                // The sync session and any older progress dialog are closed first, so only one
                // progress dialog is on screen.
                if (syncTask != null) {
                    syncTask.close();
                }

                dismissProgressDialog();
                progressDialog = new ProgressDialog(this, R.style.muvn_dialog_theme);
                progressDialog.setTitle(getString(R.string.premium_purchase_server_ongoing));
                progressDialog.setCancelable(true);
                progressDialog.show();
                break;

            case 'Q':
                if (syncTask != null) {
                    syncTask.close();
                }

                dismissProgressDialog();

                // arg1 equal to 1 is the fatal path. It shows its own dialog and, unlike the other
                // path, neither clears purchasedSku nor starts a new sync.
                if (message.arg1 == 1) {
                    // server reported a fatal purchase error
                    dismissPurchaseDialog();
                    purchaseDialog = new ConfirmDialog2(
                            getString(R.string.premium_purchase_server_fatal_tile),
                            getString(R.string.premium_purchase_server_fatal_description),
                            getString(R.string.premium_purchase_server_fatal_ok), null);
                    purchaseDialog.show(getSupportFragmentManager(), "GenericOkDialogFragment");
                } else {
                    // Bundle.getByte returns 0 when the key is missing, so a message without
                    // paymentState is handled as payment not received. The byte is signed, so a
                    // negative value shows neither dialog but still reaches the SKU reset and the
                    // sync below.
                    byte paymentState = message.getData().getByte("paymentState");

                    if (paymentState == 0) {
                        // payment not received, offer to open the Play subscriptions page
                        if (serverResultDialog != null) {
                            serverResultDialog.dismissAllowingStateLoss();
                            serverResultDialog = null;
                        }
                        serverResultDialog = new ConfirmDialog();
                        serverResultDialog.configure(
                                getString(R.string.premium_purchase_server_failed_tile),
                                getString(R.string.premium_purchase_server_failed_description),
                                getString(R.string.premium_purchase_server_failed_yes),
                                getString(R.string.premium_purchase_server_failed_no),
                                new ConfirmDialog.ConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        // With a stored SKU, the subscriptions page address
                                        // carries both the SKU and the package name. With an empty
                                        // purchasedSku, only the package name is passed.
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(purchasedSku.length() > 0
                                                        ? "https://play.google.com/store/account/subscriptions?sku=" + purchasedSku + "&package=com.privevex"
                                                        : "https://play.google.com/store/account/subscriptions?package=com.privevex"));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                        serverResultDialog.show(getSupportFragmentManager(), "GenericBinaryDialog");

                    } else if (paymentState > 0) {
                        // the server reports an active payment
                        dismissPurchaseDialog();
                        purchaseDialog = new ConfirmDialog2(
                                getString(R.string.premium_purchase_server_active_tile),
                                getString(R.string.premium_purchase_server_active_description),
                                getString(R.string.premium_purchase_server_active_ok), null);
                        purchaseDialog.show(getSupportFragmentManager(), "GenericOkDialogFragment");

                        // update layout with new paid account status
                        updatePlanViews();
                    }

                    // clear the stored SKU
                    purchasedSku = "";

                    // run a sync session
                    startSync();
                }

                break;
        }
    }
}
