/*
 * Runs the onboarding pages in a tabbed pager whose adapter gets this activity as its playback
 * control. pause() moves one page forward and resume() one page back; the back key uses resume on
 * any page past the first. stop() saves preferences, opens the main menu and finishes.
 */
package com.privevex.activities;

import android.content.Intent;
import android.os.Bundle;

import app.activities.handlers.PausableActivity;
import app.friends.tabs.QuizPagerAdapter;
import app.ui.resources.PlaybackControl;
import settings.PreferenceStore;

import com.google.android.material.tabs.TabLayout;
import com.privevex.R;
import com.privevex.views.ViewPager;

public class OnBoarding_Activity extends PausableActivity implements PlaybackControl {
	
	public ViewPager pager;
	public QuizPagerAdapter pagerAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Preferences are loaded before super.onCreate and the adapter, so pages built from them
		// read stored values.
		PreferenceStore.loadPreferences(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onboarding);

		// Binds the content with the view
		pager   = (ViewPager) findViewById(R.id.viewPager);
		// The activity is passed in as the adapter's PlaybackControl, so its pages can call pause,
		// resume and stop.
		pagerAdapter = new QuizPagerAdapter(OnBoarding_Activity.this, getSupportFragmentManager(), 1, pager);
		pager.setAdapter(pagerAdapter);
		
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		tabLayout.setupWithViewPager(pager);
	}
	
	@Override
	public void onBackPressed() {
		
		// User is navigating through the fragments
		if(pager.getCurrentItem() > 0) {
			// On any page past the first, back moves one page back instead of leaving onboarding.
			resume();
		}
		// Otherwise the default back behaviour
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void pause() {
		pager.setCurrentItem(pager.getCurrentItem() + 1);
	}

	@Override
	public void resume() {
		pager.setCurrentItem(pager.getCurrentItem() - 1);
	}

	@Override
	public void stop() {
		
		// Save preferences
		PreferenceStore.savePreferences(this);
		
		// Start the main menu activity
		Intent intent = new Intent(OnBoarding_Activity.this, MainMenu_Activity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		
		finish();
	}
}
