package app.activities.handlers;

import android.annotation.SuppressLint;

/**
 * This class base activity is used to enable a flag for pause - resume
 */
@SuppressLint("Registered")
public class PausableActivity extends androidx.appcompat.app.AppCompatActivity {
	/**
	 * flag used to assess whether the current activity is paused or not.
	 */
	public boolean paused = true;

	@Override
	public void onPause() {
		super.onPause();
		// The field starts true, so callbacks before the first resume are treated as being in the
		// background.
		paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
	}
}
