/*
 * Builds a form for publishing a recorded track: a map that starts hidden, a name field, three
 * further text fields, a country spinner, three range bars and a set of checkboxes, with a load
 * button that picks a file and a publish button that uploads. When the picker result comes back
 * with request code 53341 and data, a non-cancellable progress dialog appears, a fresh
 * EncodedTrack is created and a TrackCompressRunnable runs on a new thread. While resumed with
 * tier data, the fragment listens on the shared UdpClient, and message 59 stops the
 * TransferSession held in loader, re-enables publishing and either leaves the screen or reports
 * failure. Lifecycle callbacks are forwarded to mapHelper.
 */
package app.track.own.upload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.dialog.ConfirmDialog2;
import app.device.packet.TransferSession;
import app.device.packet.UdpClient;
import app.map.BaseFragment;
import app.map2.MapViewHelper;
import app.tier.state.TierStateManager;
import app.ui.ClickThrottle;
import app.udp.callback.MessageListener;
import tracking.EncodedTrack;

import com.appyvet.materialrangebar.RangeBar;
import com.privevex.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AddTrackFragment extends BaseFragment implements
		MessageListener {

	/**
	 * The input filters' flag value when no flags are set.
	 */
	public static final int FLAGS_NONE = 0;

	public RelativeLayout mapContainer;
	public EditText nameEdit;
	public EditText distanceEdit;
	public EditText cegEdit;
	public EditText celEdit;
	public Spinner countrySpinner;

	public RangeBar difficultyBar;
	public RangeBar qualityBar;
	public RangeBar sceneryBar;
	public CheckBox tarmacBox;
	public CheckBox dirtBox;
	public CheckBox rocksBox;
	public CheckBox snowBox;
	public CheckBox cityBox;
	public CheckBox forestBox;
	public CheckBox mountainBox;
	public CheckBox desertBox;
	public CheckBox tunnelsBox;
	public CheckBox waterBox;
	public CheckBox heightsBox;
	public CheckBox weatherBox;
	public CheckBox legalBox;

	public Button publishButton;

	public MapViewHelper mapHelper;
	public ProgressDialog progressDialog;
	/**
	 * Dismissed through dismissSafely and cleared in onPause.
	 */
	public ConfirmDialog2 popupDialog;
	public byte[] trackData;
	/**
	 * Replaced with a new instance each time a file is picked successfully.
	 */
	public EncodedTrack uploader;
	/**
	 * Upload session; onPause closes and clears it, and message 59 cancels it and dismisses its
	 * dialog.
	 */
	public TransferSession loader;

	public AddTrackFragment() {
	}

	@NonNull
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater
				.inflate(
						R.layout.fragment_main_menu_tracks_add_track,
						container, false);

		View loadButton = rootView.findViewById(R.id.load_Button);
		loadButton.setOnClickListener(new ClickThrottle(new FilePickClickListener(this)));

		this.mapContainer = rootView.findViewById(R.id.mapPlaceHolder_RelativeLayout);

		this.mapHelper = new MapViewHelper(1, this.context, this.mapContainer, null, null);

		// The helper gets the saved state here; onSaveInstanceState later writes into the bundle
		// through the same helper.
		this.mapHelper.onCreate(savedInstanceState);

		this.mapContainer.setVisibility(View.GONE);

		this.nameEdit = rootView.findViewById(R.id.name_EditText);
		this.nameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Typing suggestions are turned off and every edit passes through FileNameInputFilter.
		this.nameEdit.setFilters(new InputFilter[]{FileNameInputFilter.INSTANCE});
		this.distanceEdit = rootView.findViewById(R.id.distance_EditText);
		this.cegEdit = rootView.findViewById(R.id.ceg_EditText);
		this.celEdit = rootView.findViewById(R.id.cel_EditText);
		this.countrySpinner = rootView.findViewById(R.id.country_Spinner);

		// Collects one display name per country from all available locales, remembering the one
		// whose country code matches the configured locale as the default.
		Locale[] locales = Locale.getAvailableLocales();
		List<String> countryList = new ArrayList<String>();
		String currentCountry;
		String defaultCountry = "";

		Resources resources = getResources();
		currentCountry = resources.getConfiguration().locale
					.getCountry();

		for (Locale locale : locales) {
			
			String countryName = locale.getDisplayCountry().trim();
			// Locales with no country give an empty name and are skipped, so no spinner entry is
			// ever empty.
			if (!countryName.isEmpty()) {
				// Many locales share a country (for example two languages of one country), so only
				// the first occurrence of each display name is kept.
				if (countryList.contains(countryName))
					continue;
				countryList.add(countryName);
				if (locale.getCountry().equals(currentCountry)) {
					defaultCountry = countryName;
				}
			}
		}

		// Sized before sorting, which is fine because sorting keeps the list length.
		String[] countryNames = new String[countryList.size()];

		Collator col = Collator.getInstance();
		// Primary strength compares base letters only, so case and accent differences do not
		// affect the order.
		col.setStrength(Collator.PRIMARY);
		Collections.sort(countryList, col::compare);
		for (int i = 0; i < countryList.size(); ++i) {
			countryNames[i] = countryList.get(i);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this.context,
				android.R.layout.simple_spinner_item,
				countryNames);
		this.countrySpinner.setAdapter(adapter);

		// Looks up the default by name after sorting; if no locale matched, defaultCountry is
		// empty, never equals an entry, and the spinner keeps index 0.
		for (int i = 0; i < countryNames.length; ++i) {
			if (countryNames[i].equals(defaultCountry)) {
				this.countrySpinner.setSelection(i);
				break;
			}
		}

		this.difficultyBar = rootView.findViewById(R.id.difficulty_RangeBar);
		// Both pins on index 2, so each bar starts with a single value rather than a span.
		this.difficultyBar.setRangePinsByIndices(2, 2);

		this.qualityBar = rootView.findViewById(R.id.quality_RangeBar);
		this.qualityBar.setRangePinsByIndices(2, 2);

		this.sceneryBar = rootView.findViewById(R.id.scenery_RangeBar);
		this.sceneryBar.setRangePinsByIndices(2, 2);

		this.tarmacBox = rootView.findViewById(R.id.tarmac_CheckBox);
		this.dirtBox = rootView.findViewById(R.id.dirt_CheckBox);
		this.rocksBox = rootView.findViewById(R.id.rocks_CheckBox);
		this.snowBox = rootView.findViewById(R.id.snow_CheckBox);
		this.cityBox = rootView.findViewById(R.id.city_CheckBox);
		this.forestBox = rootView.findViewById(R.id.forest_CheckBox);
		this.mountainBox = rootView.findViewById(R.id.mountain_CheckBox);
		this.desertBox = rootView.findViewById(R.id.desert_CheckBox);
		this.tunnelsBox = rootView.findViewById(R.id.tunnels_CheckBox);
		this.waterBox = rootView.findViewById(R.id.water_CheckBox);
		this.heightsBox = rootView.findViewById(R.id.heights_CheckBox);
		this.weatherBox = rootView.findViewById(R.id.weather_CheckBox);
		this.legalBox = rootView.findViewById(R.id.legal_CheckBox);

		this.publishButton = rootView.findViewById(R.id.publish_Button);
		this.publishButton.setOnClickListener(new ClickThrottle(new UploadClickListener(this)));

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, a cancelled picker or missing data falls through to the failure
		// toast below.
		if (requestCode == 53341) {
			if (resultCode == Activity.RESULT_OK && data.getData() != null) {
				// Any earlier progress dialog is closed first so the field never loses track of a
				// showing dialog.
				this.dismissProgress();
				this.progressDialog = new ProgressDialog(this.context, R.style.muvn_dialog_theme);
				this.progressDialog.setTitle(getString(R.string.tracks_own_processing));
				this.progressDialog.setCancelable(false);
				this.progressDialog.show();

				this.nameEdit.clearFocus();
				this.uploader = new EncodedTrack();
				// The encoder object exists before the worker thread is started; the work runs off
				// the main thread.
				new Thread(new TrackCompressRunnable(this, data)).start();
				// Returning here keeps the failure toast for the other paths only.
				return;
			}
		}
		Toast.makeText(this.context, getString(R.string.tracks_own_load_failed), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pairs with the register in onResume, so messages stop arriving while the screen is not
		// in front.
		UdpClient.getInstance().unregister(this);

		if (this.loader != null) {
			this.loader.close();
			// Nulling the field makes the later null checks skip a closed session.
			this.loader = null;
		}

		if (this.popupDialog != null) {
			this.popupDialog.dismissSafely();
			this.popupDialog = null;
		}

		this.dismissProgress();
		this.mapHelper.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without tier data the screen is left instead of listening for replies.
		if (TierStateManager.getInstance().hasTierData())
			UdpClient.getInstance().register(this);
		else
			this.popBackStack();
		this.mapHelper.onResume();
	}

	@Override
	public void onDestroy() {
		this.mapHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		this.mapHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.mapHelper.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		this.mapHelper.onStop();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		this.mapHelper.onLowMemory();
	}

	@Override
	public void onUpdate() {
	}

	@Override
	public void onMessageReceived(Message message) {
		// Replies that arrive while paused are dropped.
		if (this.paused)
			return;

		switch (message.what) {
			case 59:
				// The upload is answered, so the session stops resending it.
				if (this.loader != null) {
					this.loader.cancel();
					this.loader.dismissDialog();
				}
				// Publishing becomes possible again for both outcomes; arg1 of 1 means success,
				// any other value failure.
				this.publishButton.setEnabled(true);
				if (message.arg1 == 1) {
					Toast.makeText(this.context, getString(R.string.tracks_own_track_uploaded), Toast.LENGTH_SHORT).show();
					popBackStack();
				} else
					Toast.makeText(this.context, getString(R.string.tracks_own_track_upload_failed), Toast.LENGTH_LONG).show();
				break;
		}
	}

	/**
	 * Closes and forgets the progress dialog; safe to call when none is shown, which onPause and
	 * onActivityResult rely on.
	 */
	public final void dismissProgress() {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}
}
