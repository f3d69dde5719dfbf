/*
 * Runnable posted by DisplayLayoutRunnable that stamps animStartTime with the current time and
 * then calls animateMenuFrame. The stamp comes first so that call sees the new start time.
 */
package app.mainmenu;

import java.util.Objects;

public final class RefreshTimeRunnable implements Runnable {
    public final MainMenuFragment fragment;

    @Override
    public final void run() {
        MainMenuFragment fragment = this.fragment;
        Objects.requireNonNull(fragment);
        fragment.animStartTime = System.currentTimeMillis();
        fragment.animateMenuFrame();
    }

    public RefreshTimeRunnable(MainMenuFragment mainMenuFragment) {
        this.fragment = mainMenuFragment;
    }
}
