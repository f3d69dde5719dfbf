/*
 * Hosts the main menu screen and drives its start-up talk with the server over UDP. A version
 * check runs on each update unless a sign-in result has just been handled. Each reply arrives in
 * onMessageReceived, which picks an update prompt, a maintenance dialog, a signed sync, a
 * session-key auto-login or a fresh sign-in. Sign-in results lead to startSignInSync. Firebase
 * extras on the intent open friends, training or races screens. As an observer of BundleNotifier,
 * it sends a running tracking session to the tracking screen or stops the location client.
 */
package com.privevex.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.codec.MapUtils;
import app.tier.state.SessionKeyHolder;
import app.tier.state.SignInManager;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;
import app.activities.handlers.MainMenuNavListener;
import app.activities.handlers.MainMenuSignInFailedHandler;
import app.activities.handlers.MainMenuSignInFailedListener;
import app.activities.handlers.MainMenuTimeoutListener;
import app.activities.handlers.PausableActivity;
import app.feed.PrivateEvent;
import app.feed.RaceInfo;
import app.dialog.ConfirmDialog;
import app.map.RouteUpdateListener;
import app.mainmenu.MainMenuFragment;
import app.mainmenu.RacesFragment;
import app.mainmenu.TrainingFragment;
import app.performance.history.PersonalDataFragment;
import app.device.packet.TransferSession;
import app.device.packet.UdpClient;
import app.udp.callback.MessageListener;
import observers.BundleNotifier;
import app.service.bridge.LocationBroadcastClient;
import settings.PreferenceStore;
import app.tracking.state.TrackingState;
import app.util.Charsets;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.privevex.R;
import com.privevex.firebase.MyFirebaseMessagingService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MainMenu_Activity extends PausableActivity implements MessageListener, Observer {

	/**
	 * Passed to each TransferSession constructor call in this class, in two of its argument
	 * positions.
	 */
	public static final int ZERO = 0;
	/**
	 * Each dialog field holds at most one shown dialog; the code dismisses and nulls any old one
	 * before it assigns a new one.
	 */
	public ConfirmDialog maintenanceDialog;
	public ProgressDialog progressDialog;
	public TextView maintenanceText;
	public TransferSession transferSession;
	public ConfirmDialog premiumDialog;
	public ConfirmDialog updateDialog;
	/**
	 * Holds the sign-in timeout runnable; dismissSignInProgress removes its callbacks so the
	 * timeout toast cannot fire after the progress ends.
	 */
	public Handler handler;
	/**
	 * Set after a sign-in activity result so the next onUpdate does not start a version check that
	 * would undo that sign-in's sync.
	 */
	public boolean skipNextUpdate = false;

	/**
	 * Closes and drops the current session so that at most one TransferSession is live; callers
	 * run it before they create a new one.
	 */
	public final void cancelSyncTask() {
		if (transferSession != null) {
			transferSession.close();
			transferSession = null;
		}
	}

	public final void startVersionCheck() {
		cancelSyncTask();
		// Replaces any running session with a version-check session; the server's reply comes back
		// as message 0 in onMessageReceived, and MainMenuTimeoutListener gets this session's
		// failure callback.
		transferSession = new TransferSession(MainMenu_Activity.this, getString(R.string.checking_the_version), ZERO, 3, 500, 500, new MainMenuTimeoutListener(this), ZERO, true);
	}

	public final void showSignInProgress(String message) {
		// Clears any earlier progress dialog and pending timeout first, so repeated calls never
		// stack dialogs or timers.
		dismissSignInProgress();

		// A safeguard to get out of never-ending sign in progress screen
		if (handler == null) {
			handler = new Handler();
		}
		// After 3000 ms with no dismissSignInProgress call, the runnable shows the failure toast
		// and closes the dialog.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainMenu_Activity.this, getString(R.string.sign_in_failed), Toast.LENGTH_LONG).show();
				dismissSignInProgress();
			}
		}, 3000);

		// Show a progress dialog
		progressDialog = new ProgressDialog(this, R.style.muvn_dialog_theme);
		progressDialog.setTitle(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public final void dismissMaintenanceDialog() {
		if (maintenanceDialog != null) {
			maintenanceDialog.dismissSafely();
			maintenanceDialog = null;
		}
	}

	/**
	 * Removing the callbacks before dismissing the dialog stops the delayed timeout from firing
	 * later and showing a false failure toast.
	 */
	public final void dismissSignInProgress() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public final void showRaceMenu() {
	}

	public final void handleFirebaseIntent(Intent intent) {
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// A missing extra reads as -1, so no screen opens. The same holds for 4 and any
				// other value not listed, but the extra is still removed below.
				switch(bundle.getInt("FirebaseMessage", -1)) {
					case 0:
					case 1:
						// Opens the friends screen
						Intent next = new Intent(this, Friends_Activity.class);
						next.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(next);
						break;
					case 2:
					case 3:
						// Opens the training menu
						FragmentManager fragmentManager = getSupportFragmentManager();
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction.setCustomAnimations(R.animator.enter_from_right, R.animator.exit_to_left, R.animator.enter_from_left, R.animator.exit_to_right);
						// Replacing the placeholder and adding to the back stack lets the back key
						// return to the previous menu fragment.
						transaction.replace(R.id.fragmentPlaceholder, new TrainingFragment());
						transaction.addToBackStack(null);
						transaction.commit();
						break;
					case 5:
					case 6:
					case 7:
					case 8:
						// Opens the races menu
						fragmentManager = getSupportFragmentManager();
						transaction = fragmentManager.beginTransaction();
						transaction.setCustomAnimations(R.animator.enter_from_right, R.animator.exit_to_left, R.animator.enter_from_left, R.animator.exit_to_right);
						transaction.replace(R.id.fragmentPlaceholder, new RacesFragment());
						transaction.addToBackStack(null);
						transaction.commit();
						break;
				}
				// Consumed, so a later version check or sync reply does not open the same screen again.
				intent.removeExtra("FirebaseMessage");
			}
		}
	}

	/**
	 * The progress dialog is shown first so the 3-second timeout covers the whole attempt. Result
	 * 1 starts the sync and -1 counts as failure. Any other result leaves the dialog to that
	 * timeout.
	 */
	public void signIn(boolean requiresUI) {
		showSignInProgress(getString(R.string.sign_in_doing));

		int signInResult = SignInManager.getInstance().signIn(MainMenu_Activity.this, requiresUI);
		switch(signInResult) {
			case -1:
				// After a failed interactive attempt, one silent attempt is made before reporting
				// failure.
				if (requiresUI == true) {
					signInResult = SignInManager.getInstance().signIn(MainMenu_Activity.this, false);
					switch(signInResult) {
						case -1:
							dismissSignInProgress();
							// The toast is held back while the activity is paused.
							if (paused == false) {
								Toast.makeText(MainMenu_Activity.this, getString(R.string.sign_in_failed), Toast.LENGTH_LONG).show();
							}
							break;
						case 1:
							startSignInSync();
							break;
					}
				} else {
					dismissSignInProgress();
					if (paused == false) {
						Toast.makeText(MainMenu_Activity.this, getString(R.string.sign_in_failed), Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 1:
				// Updates user and resets transfer session
				startSignInSync();
				break;
		}
	}

	/**
	 * Builds the sign-in packet with opcode 90 and sends it in a new session. Layout: opcode byte;
	 * a one-byte email length; the email; a two-byte account id length; the account id; a two-byte
	 * token length; the token. With a 10-byte email, 8-byte id and 20-byte token, that is
	 * 6+10+8+20 = 44 bytes, and the token starts at 6+10+8 = 24.
	 */
	public final void startSignInSync() {
		// Prepare auth transfer package
		byte[] email = SignInManager.getInstance().email.getBytes(Charsets.UTF8);
		byte[] accountId = SignInManager.getInstance().accountId.getBytes(Charsets.UTF8);
		byte[] token = MyFirebaseMessagingService.token.getBytes(Charsets.UTF8);

		byte[] payload = new byte[6 + email.length + accountId.length + token.length];
		payload[0] = MapUtils.intToBytes(90)[0];
		// Only the first byte of the short's encoding is used, so the email length takes a single
		// byte and the email starts at index 2.
		payload[1] = MapUtils.shortToBytes((short) email.length)[0];
		System.arraycopy(email, 0, payload, 2, email.length);
		System.arraycopy(MapUtils.shortToBytes((short) accountId.length), 0, payload, 2 + email.length, 2);
		System.arraycopy(accountId, 0, payload, 4 + email.length, accountId.length);
		System.arraycopy(MapUtils.shortToBytes((short) token.length), 0, payload, 4 + email.length + accountId.length, 2);
		System.arraycopy(token, 0, payload, 6 + email.length + accountId.length, token.length);

		// The sync session shows its own dialog, so the sign-in progress and its timeout are
		// removed before it starts.
		dismissSignInProgress();
		cancelSyncTask();
		transferSession = new TransferSession(MainMenu_Activity.this, getString(R.string.sign_in_sync), payload, 3, 1500, 1500, new MainMenuSignInFailedListener(this), ZERO, true);
	}

	/////////////////////////////////////////////////////////////
	////////////////// OVERRIDES   //////////////////////////////
	/////////////////////////////////////////////////////////////

	@Override
	public void onUpdate() {
		// Consumes the flag set in onActivityResult, so exactly one update is skipped.
		if (skipNextUpdate) {
			skipNextUpdate = false;
		} else {
			startVersionCheck();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 10614) {
			if (resultCode == RESULT_OK) {
				// Set before the sync starts so the update that follows this result does not
				// cancel the sync through a new version check.
				skipNextUpdate = true;
				showSignInProgress(getString(R.string.sign_in_doing));
				SignInManager signInManager = SignInManager.getInstance();
				boolean signedIn;
				// Locks on the shared singleton so other users that lock on the same instance
				// cannot change sign-in state while this result is read.
				synchronized (signInManager) {
					signedIn = signInManager.handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
				}
				if (signedIn) {
					startSignInSync();
				} else {
					dismissSignInProgress();
					if (paused == false) {
						Toast.makeText(MainMenu_Activity.this, getString(R.string.sign_in_failed), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// With more than one back-stack entry, a MainMenuFragment on top closes the activity. A
		// RouteUpdateListener on top is told before the pop. With one entry or none, the activity
		// finishes before the default pop.
		if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
			List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
			if (fragmentList.size() > 0) {
				Fragment topFragment = fragmentList.get(fragmentList.size() - 1);
				if (topFragment instanceof MainMenuFragment) {
					super.onBackPressed();
					finish();
					return;
				} else if (topFragment instanceof RouteUpdateListener) {
					((RouteUpdateListener)topFragment).onRouteUpdated();
				}
			}
		} else {
			finish();
		}
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the location client already has a running state, this activity becomes the only
		// BundleNotifier observer, starts the client, sends it message what 3 and finishes.
		// Answers then arrive in update().
		if (LocationBroadcastClient.getInstance().state > 0) {
			BundleNotifier.getInstance().deleteObservers();
			BundleNotifier.getInstance().addObserver(this);
			LocationBroadcastClient.getInstance().start(getApplicationContext());
			LocationBroadcastClient client = LocationBroadcastClient.getInstance();
			Message message = new Message();
			message.what = 3;
			client.sendMessage(message);
			finish();
		} else {
			// Load preferences
			PreferenceStore.loadPreferences(this);
			// Cleared so the first update after creation always runs the version check.
			skipNextUpdate = false;

			// Setup the fragment activity
			setContentView(R.layout.activity_main_menu);

			// Find the maintenance text view
			this.maintenanceText = (TextView) findViewById(R.id.maintenance_TextView);

			// Add the main menu fragment
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.fragmentPlaceholder, new MainMenuFragment());
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so later reads of getIntent in the version-check and sync replies see these new
		// extras.
		setIntent(intent);
		// Screens from a notification open right away only when tier data is loaded; otherwise the
		// extras stay on the intent until a sync reply handles them.
		if (TierStateManager.getInstance().hasTierData()) {
			handleFirebaseIntent(intent);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregistering stops UDP replies reaching a paused screen. The session and every dialog
		// are closed so none outlives the activity's visible state.
		UdpClient.getInstance().unregister(this);
		cancelSyncTask();
		dismissSignInProgress();
		dismissMaintenanceDialog();

		if (updateDialog != null) {
			updateDialog.dismissSafely();
			updateDialog = null;
		}

		if (premiumDialog != null) {
			premiumDialog.dismissSafely();
			premiumDialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers again for UDP replies; nothing restarts the version check here, as that comes
		// through onUpdate.
		UdpClient.getInstance().register(this);
	}

	// Implements MessageListener
	@Override
	public void onMessageReceived(Message msg) {
		// Replies that arrive while paused are dropped, not queued.
		if (paused == true) {
			return;
		}

		switch(msg.what) {
			case 0:
				if (transferSession != null) {
					// Message 0 answers the version check, so its session is cancelled before the
					// reply is handled.
					transferSession.cancel();
				}

				// Both values are scaled by ten and compared with 1210. For example, arg1 = 122
				// gives 1220 > 1210, so the update prompt shows. arg1 = 121 with arg2 = 120 gives
				// 1200 < 1210, so the maintenance dialog shows.
				int currentVersion = msg.arg1 * 10;
				int supportedVersion = msg.arg2 * 10;
				if (1210 < currentVersion) {
					// **************************************************
					// NEW VERSION IS PUBLISHED
					// RECOMMEND UPDATE WITH SOFT NAG MESSAGE
					// *************************************************

					// SIGN OUT IN ANY TIER STATE
					TierStateManager.getInstance().signOut(false);

					if (updateDialog != null) {
						updateDialog.dismissSafely();
						updateDialog = null;
					}

					updateDialog = new ConfirmDialog();
					updateDialog.configure(getString(R.string.update_dialog_title), getString(R.string.update_dialog_description), getString(R.string.update_dialog_yes), getString(R.string.update_dialog_no), new ConfirmDialog.ConfirmListener() {
						@Override
						public void onConfirm() {
							try {
								Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
								goToMarket.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(goToMarket);
							} catch (ActivityNotFoundException e) {
								FirebaseCrashlytics.getInstance().recordException(e);
								Intent goToPlay = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
								goToPlay.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(goToPlay);
							}
						}

						@Override
						public void onCancel() {
							// Declining the update closes the main menu.
							finish();
						}
					});
					updateDialog.show(getSupportFragmentManager(), "GenericBinaryDialog");
				} else if (1210 > supportedVersion) {
					// *****************************************************************
					// SERVICE IS UNAVAILABLE DUE TO A NEW PROTOCOL VERSION
					// SIGN OUT AND SHOW ONLY A WARNING DIALOG
					// *****************************************************************
					// SIGN OUT IN ANY TIER STATE
					TierStateManager.getInstance().signOut(false);

					// SIGN OUT AND SHOW WARNING DIALOG
					dismissMaintenanceDialog();
					this.maintenanceDialog = new ConfirmDialog();
					this.maintenanceDialog.configure(getString(R.string.maintenance_dialog_title), getString(R.string.maintenance_dialog_description), getString(R.string.maintenance_dialog_yes), getString(R.string.maintenance_dialog_no), new MainMenuNavListener(this));
					this.maintenanceDialog.show(getSupportFragmentManager(), "GenericBinaryPopupFragment");
				} else {
					// **************************************************
					// VERSION CHECK, WHEN THE SERVICES ARE AVAILABLE
					// **************************************************

					// Read maintenance time stamp from the message data
					long maintenanceTime = 0;
					if (msg.getData().containsKey("maintenance")) {
						maintenanceTime = msg.getData().getLong("maintenance");
					}

					// Update the maintenance text message
					if (maintenanceTime != 0) {
						// The timestamp is in seconds, so it is multiplied by 1000 for Date; it is
						// formatted in the device's default time zone.
						String maintenanceAt = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(maintenanceTime * 1000));
						this.maintenanceText.setText(getString(R.string.maintenance_at, maintenanceAt));
						this.maintenanceText.setVisibility(View.VISIBLE);
					} else {
						this.maintenanceText.setVisibility(View.GONE);
					}

					// Sign-in sync task
					if (TierStateManager.getInstance().hasTierData() == true) {
						// Request a tracking data sync when the last one is older than five minutes
						if (System.currentTimeMillis() - TrackingState.friendsSyncTime > 300000) {
							// Opcode 15 followed by the first 12 bytes of the tier payload, 13
							// bytes in all.
							byte[] payload = new byte[13];
							payload[0] = MapUtils.intToBytes(15)[0];
							System.arraycopy(TierStateManager.getInstance().getPayload(), 0, payload, 1, 12);
							UdpClient.getInstance().sendPacket(payload);
						}

						// Handle Firebase Intent
						handleFirebaseIntent(getIntent());

						// Start (SIGNED) synchronization task
						byte[] payload = new byte[13];
						// Opcode 85 with the same 12-byte tier payload; the server's reply arrives
						// as message 85, 86 or 88.
						payload[0] = MapUtils.intToBytes(85)[0];
						System.arraycopy(TierStateManager.getInstance().getPayload(), 0, payload, 1, 12);
						UdpClient.getInstance().sendPacket(payload);
						if (transferSession != null) {
							transferSession.dismissDialog();
						}
					} else {
						if (transferSession != null) {
							transferSession.dismissDialog();
						}

						// Autologin WHEN SESSION KEY EXISTS
						if (TierStateManager.getInstance().hasSessionKey()) {
							// Sync with valid session key (SignedIn from prev session)
							byte[] token = MyFirebaseMessagingService.token.getBytes(Charsets.UTF8);

							// Auto-login packet with opcode 92: opcode; four bytes from the
							// checksum's long encoding; one byte of key length; the key; two bytes
							// of token length; the token. With a 16-byte key and a 20-byte token
							// the size is 8+16+20 = 44, and the token starts at 8+16 = 24.
							byte[] payload = new byte[8 + SessionKeyHolder.getInstance().getKey().length + token.length];
							payload[0] = MapUtils.intToBytes(92)[0];
							System.arraycopy(MapUtils.longToBytes(TierStateManager.getInstance().getChecksum()), 0, payload, 1, 4);
							System.arraycopy(MapUtils.byteToBytes((byte) SessionKeyHolder.getInstance().getKey().length), 0, payload, 5, 1);
							System.arraycopy(SessionKeyHolder.getInstance().getKey(), 0, payload, 6, SessionKeyHolder.getInstance().getKey().length);
							System.arraycopy(MapUtils.shortToBytes((short) token.length), 0, payload, 6 + SessionKeyHolder.getInstance().getKey().length, 2);
							System.arraycopy(token, 0, payload, 8 + SessionKeyHolder.getInstance().getKey().length, token.length);

							dismissSignInProgress();
							cancelSyncTask();
							// MainMenuSignInFailedHandler is passed here as the failure listener,
							// while startSignInSync passes MainMenuSignInFailedListener.
							transferSession = new TransferSession(MainMenu_Activity.this, getString(R.string.sign_in_sync), payload, 3, 1500, 1500, new MainMenuSignInFailedHandler(this), ZERO, true);
						} else {
							// Sign in again when still signed in
							if (TierStateManager.getInstance().isSignedIn()) {
								// No stored session key but still marked as signed in, so a full
								// interactive sign-in is tried.
								signIn(true);
							}
						}
					}
				}
				break;
			case 88:
			case 85:
			case 86:
				// Any of these sync replies ends the running sign-in session and its dialog.
				if (transferSession != null) {
					transferSession.cancel();
					transferSession.dismissDialog();
				}

				if (msg.what == 86) {
					// Open the personal data view with its info dialog
					PersonalDataFragment fragment = new PersonalDataFragment();
					// The flag is set before the commit so the fragment shows its info dialog when
					// it opens.
					fragment.showInfoDialog = true;

					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.setCustomAnimations(R.animator.enter_from_right, R.animator.exit_to_left, R.animator.enter_from_left, R.animator.exit_to_right);
					transaction.replace(R.id.fragmentPlaceholder, fragment);
					transaction.addToBackStack(null);
					transaction.commit();
				} else if (msg.what == 88 && msg.arg1 == 0) {
					if (transferSession != null) {
						transferSession.dismissDialog();
					}
					// Message 88 with arg1 0 counts as a rejected sync; a fresh interactive
					// sign-in follows only if the user is still marked as signed in.
					if (TierStateManager.getInstance().isSignedIn() == true) {
						signIn(true);
					}
				} else {
					// Start (SIGNED) synchronization task
					if (System.currentTimeMillis() - TrackingState.friendsSyncTime > 300000) {
						byte[] payload = new byte[13];
						payload[0] = MapUtils.intToBytes(15)[0];
						System.arraycopy(TierStateManager.getInstance().getPayload(), 0, payload, 1, 12);
						UdpClient.getInstance().sendPacket(payload);
					}

					// Handle Firebase Intent
					handleFirebaseIntent(getIntent());

					byte[] payload = new byte[13];
					payload[0] = MapUtils.intToBytes(85)[0];
					System.arraycopy(TierStateManager.getInstance().getPayload(), 0, payload, 1, 12);
					UdpClient.getInstance().sendPacket(payload);
					if (transferSession != null) {
						transferSession.dismissDialog();
					}
				}
				break;
			case 79:
				// Check if nagging is necessary
				int rawTier = TierState.getInstance().getRawTier();
				if(rawTier == 0) {
					// Get time since last showed
					long timeDifference = System.currentTimeMillis() - PreferenceStore.lastShowedPremium;
					// The 60L makes this sum a long: 30 days is 2,592,000,000 ms, which is above
					// the int maximum of 2,147,483,647.
					if(timeDifference > 60L * 60 * 1000 * 24 * 30) {
						// The time is saved before the dialog shows, so the next prompt waits
						// another 30 days whatever the user picks.
						PreferenceStore.lastShowedPremium = System.currentTimeMillis();
						PreferenceStore.savePreferences(this);

						if(premiumDialog != null) {
							premiumDialog.dismissSafely();
							premiumDialog = null;
						}

						premiumDialog = new ConfirmDialog();
						premiumDialog.configure(getString(R.string.premium_nag_dialog_title), getString(R.string.premium_nag_dialog_description), getString(R.string.premium_nag_dialog_yes), getString(R.string.premium_nag_dialog_no), new ConfirmDialog.ConfirmListener() {
							@Override
							public void onConfirm() {
								Intent intent = new Intent(MainMenu_Activity.this, Premium_Activity.class);
								startActivity(intent);
							}

							@Override
							public void onCancel() {
							}
						});
						premiumDialog.show(getSupportFragmentManager(), "GenericBinaryDialog");
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only notifications with message 2 are handled; others are ignored.
		Bundle notification = (Bundle) data;
		if (notification != null && notification.getInt("message") == 2) {
			// State 1 with userType 2 and a race keeps the client running and calls showRaceMenu.
			// State 1 with userType 4 and an event opens the tracking screen. Every other case
			// unbinds and stops the location client.
			switch(notification.getInt("state", 0)) {
				case 1:
					int userType = notification.getInt("userType");
					switch(userType) {
						case 2:
							Parcelable temp = notification.getParcelable("race");
							RaceInfo race = temp != null ? (RaceInfo) temp : null;
							if(race != null) {
								LocationBroadcastClient.getInstance().unbind(getApplicationContext());
								showRaceMenu();
							} else {
								LocationBroadcastClient.getInstance().unbind(getApplicationContext());
								LocationBroadcastClient.getInstance().stop(getApplicationContext());
							}
							break;
						case 4:
							PrivateEvent event = notification.getParcelable("privateEvent");

							if(event != null) {
								LocationBroadcastClient.getInstance().unbind(getApplicationContext());
								Intent nextActivity = new Intent(this, Tracking_Activity.class);
								nextActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								nextActivity.putExtra("userType", 4);
								nextActivity.putExtra("privateEvent", event);
								// Request code 10964 differs from the 10614 code that
								// onActivityResult checks, so this result does not go into the
								// sign-in path.
								startActivityForResult(nextActivity, 10964);
							} else {
								LocationBroadcastClient.getInstance().unbind(getApplicationContext());
								LocationBroadcastClient.getInstance().stop(getApplicationContext());
							}
							break;
						default:
							LocationBroadcastClient.getInstance().unbind(getApplicationContext());
							LocationBroadcastClient.getInstance().stop(getApplicationContext());
							break;
					}
					break;
				default:
					LocationBroadcastClient.getInstance().unbind(getApplicationContext());
					LocationBroadcastClient.getInstance().stop(getApplicationContext());
					break;
			}
		}
	}
}
