/*
 * Forwards a click to the wrapped listener only when more than minIntervalMillis has passed since
 * the last forwarded click.
 */
package app.ui;

import android.view.View;
import android.view.View.OnClickListener;

public class ClickThrottle implements View.OnClickListener {

    public OnClickListener delegate;
    public long lastClickTime;
    public long minIntervalMillis;

    public ClickThrottle(OnClickListener delegate) {
        this.lastClickTime = 0L;
        this.delegate = delegate;
        this.minIntervalMillis = 500L;
    }

    public ClickThrottle(OnClickListener delegate, int minIntervalMillis) {
        this.lastClickTime = 0L;
        this.delegate = delegate;
        this.minIntervalMillis = minIntervalMillis;
    }

    @Override
    public void onClick(View view) {
        final long now = System.currentTimeMillis();

        // With 500 ms, clicks at 1000, 1400 and 1500 give one call, because the gap must exceed
        // the interval and dropped clicks leave lastClickTime unchanged.
        if ((now - this.lastClickTime) > this.minIntervalMillis) {
            this.delegate.onClick(view);
            this.lastClickTime = now;
        }
    }
}
