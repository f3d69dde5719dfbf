/*
 * Options screen with two refresh-frequency sliders, a relaxed-delay slider, and three buttons
 * that open documents. Preferences are loaded when the view is created. The sliders write straight
 * into static PreferenceStore fields and refresh their labels. The values are written to storage
 * only when onRouteUpdated calls savePreferences.
 */
package app.performance.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privevex.R;

import app.map.BaseFragment;
import app.map.RouteUpdateListener;
import app.ui.ClickThrottle;
import settings.PreferenceStore;

public class OptionsFragment extends BaseFragment implements RouteUpdateListener
{
	/**
	 * Formats a delay given in milliseconds. Values below 60000 are shown as seconds, with a
	 * decimal only for 2500 and 7500 (2.5 and 7.5). 150000 is shown as 2.5 minutes. Anything else
	 * is whole minutes by integer division, so 90000 shows as 1.
	 */
	public final void showDuration(TextView view, int i)
	{
		if (i < 60000)
		{
			if (i == 2500 || i == 7500)
			{
				view.setText(getString(R.string.seconds_decimal, (float) i / 1000.0f));
				return;
			}
			view.setText(getString(R.string.seconds, i / 1000));
		}
		else if (i == 150000)
		{
			view.setText(getString(R.string.minutes_decimal, (float) i / 60000));
		}
		else
		{
			view.setText(getString(R.string.minutes, i / 60000));
		}
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
	{
		PreferenceStore.loadPreferences(this.context);
		final View inflate = layoutInflater.inflate(R.layout.fragment_main_menu_personal_options, viewGroup, false);
		final TextView athleteCurrent = (TextView) inflate.findViewById(R.id.athleteRefreshFrequencyCurrent_TextView);
		showDuration(athleteCurrent, PreferenceStore.getAthleteRefreshDelay());
		SeekBar athleteSeekBar = (SeekBar) inflate.findViewById(R.id.athleteRefreshFrequency_SeekBar);
		// Frequency step f sits at progress (f-1)*10; for example, f=3 puts the thumb at 20.
		athleteSeekBar.setProgress((PreferenceStore.athleteRefreshFrequency - 1) * 10);
		athleteSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int i, boolean z)
			{
				// Rounds progress to the nearest step of ten. Progress 24 gives 29/10+1=3 and
				// progress 25 gives 4, and progress 0 gives the minimum of 1.
				PreferenceStore.athleteRefreshFrequency = ((i + 5) / 10) + 1;
				OptionsFragment.this.showDuration(athleteCurrent, PreferenceStore.getAthleteRefreshDelay());
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// On release, the thumb snaps to the exact position of the chosen step.
				seekBar.setProgress((PreferenceStore.athleteRefreshFrequency - 1) * 10);
			}
		});
		final TextView spectatorCurrent = (TextView) inflate.findViewById(R.id.spectatorRefreshFrequencyCurrent_TextView);
		showDuration(spectatorCurrent, PreferenceStore.getSpectatorRefreshDelay());
		SeekBar spectatorSeekBar = (SeekBar) inflate.findViewById(R.id.spectatorRefreshFrequency_SeekBar);
		spectatorSeekBar.setProgress((PreferenceStore.spectatorRefreshFrequency - 1) * 10);
		spectatorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int i, boolean z)
			{
				PreferenceStore.spectatorRefreshFrequency = ((i + 5) / 10) + 1;
				OptionsFragment.this.showDuration(spectatorCurrent, PreferenceStore.getSpectatorRefreshDelay());
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
				seekBar.setProgress((PreferenceStore.spectatorRefreshFrequency - 1) * 10);
			}
		});
		final TextView relaxedCurrent = inflate.findViewById(R.id.athleteRelaxedDelayCurrent);
		// The stored fraction is shown as a whole percent; 0.35 shows as 35%.
		relaxedCurrent.setText(String.format("%.0f%%", PreferenceStore.relaxedDelay * 100));
		SeekBar relaxedSeekBar = inflate.findViewById(R.id.athleteRelaxedDelaySeekbar);
		// The cast truncates, so a fraction between whole percents moves the thumb down to the
		// lower percent.
		relaxedSeekBar.setProgress((int) (PreferenceStore.relaxedDelay * 100));
		relaxedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean z)
			{
				// Progress is stored back as a fraction, so progress 40 becomes 0.4.
				PreferenceStore.relaxedDelay = i / 100f;
				relaxedCurrent.setText(String.format("%.0f%%", PreferenceStore.relaxedDelay * 100));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});
		inflate.findViewById(R.id.button_read_faq).setOnClickListener(new ClickThrottle(new ReadLaunchThreeClickListener(this)));
		inflate.findViewById(R.id.button_read_eula).setOnClickListener(new ClickThrottle(new ReadLaunchOneClickListener(this)));
		inflate.findViewById(R.id.button_read_pp).setOnClickListener(new ClickThrottle(new ReadLaunchTwoClickListener(this)));
		return inflate;
	}

	@Override
	public void onRouteUpdated()
	{
		// Slider changes are held only in the static fields until this call saves them.
		PreferenceStore.savePreferences(this.context);
	}
}
