/*
 * Runnable that prepares MainMenuFragment's slide-in menu once the root view has a height. It
 * records the current X of each of the six menu views as a start value. It then computes target X
 * values shifted right by the root height plus a growing stagger, moves the views there and makes
 * them visible. Finally it posts RefreshTimeRunnable to begin the animation.
 */
package app.mainmenu;

import android.os.Handler;
import android.view.View;

import java.util.Objects;

public final class DisplayLayoutRunnable implements Runnable {
    public final MainMenuFragment fragment;
    public final View rootView;

    @Override
    public final void run() {
        MainMenuFragment fragment = this.fragment;
        View rootView = this.rootView;
        Objects.requireNonNull(fragment);
        // The root view height becomes the slide distance. If it is 0, every target equals its
        // start and slideSpeed is 0.
        fragment.pendingTicks = rootView.getHeight();
        fragment.feedStartX = fragment.feedButton.getX();
        fragment.racesStartX = fragment.racesButton.getX();
        fragment.trainingStartX = fragment.trainingLayout.getX();
        fragment.tracksStartX = fragment.tracksButton.getX();
        fragment.personalStartX = fragment.personalLayout.getX();
        fragment.toolsStartX = fragment.toolsButton.getX();
        fragment.feedTargetX = fragment.feedStartX + ((float) fragment.pendingTicks);
        // Each later view is pushed a further tenth of the height. With height 1000, feed moves
        // +1000 from its start, races +1100, training +1200, tracks +1300, personal +1400 and
        // tools +1500.
        fragment.racesTargetX = (((float) fragment.pendingTicks) * 0.1f) + (fragment.racesStartX + ((float) fragment.pendingTicks));
        fragment.trainingTargetX = (((float) fragment.pendingTicks) * 0.2f) + (fragment.trainingStartX + ((float) fragment.pendingTicks));
        fragment.tracksTargetX = (((float) fragment.pendingTicks) * 0.3f) + (fragment.tracksStartX + ((float) fragment.pendingTicks));
        fragment.personalTargetX = (((float) fragment.pendingTicks) * 0.4f) + (fragment.personalStartX + ((float) fragment.pendingTicks));
        fragment.toolsTargetX = (((float) fragment.pendingTicks) * 0.5f) + (fragment.toolsStartX + ((float) fragment.pendingTicks));
        // Example: a height of 1000 gives slideSpeed 4000.
        fragment.slideSpeed = fragment.pendingTicks * 4;
        fragment.feedButton.setX(fragment.feedTargetX);
        fragment.racesButton.setX(fragment.racesTargetX);
        fragment.trainingLayout.setX(fragment.trainingTargetX);
        fragment.tracksButton.setX(fragment.tracksTargetX);
        fragment.personalLayout.setX(fragment.personalTargetX);
        fragment.toolsButton.setX(fragment.toolsTargetX);
        fragment.feedButton.setVisibility(View.VISIBLE);
        fragment.racesButton.setVisibility(View.VISIBLE);
        fragment.trainingLayout.setVisibility(View.VISIBLE);
        fragment.tracksButton.setVisibility(View.VISIBLE);
        fragment.personalLayout.setVisibility(View.VISIBLE);
        fragment.toolsButton.setVisibility(View.VISIBLE);
        // The handler is created once and reused; new Handler() binds to the Looper of the calling
        // thread.
        if (fragment.animHandler == null) {
            fragment.animHandler = new Handler();
        }
        fragment.animHandler.post(new RefreshTimeRunnable(fragment));
    }

    public DisplayLayoutRunnable(MainMenuFragment mainMenuFragment, View view) {
        this.fragment = mainMenuFragment;
        this.rootView = view;
    }
}
