/*
 * Click handler that casts the StravaAccountFragment's context to MainMenu_Activity and calls
 * signIn(false). The cast throws if the context is any other activity.
 */
package app.performance.history;

import android.view.View;

import com.privevex.activities.MainMenu_Activity;

public final class OpenMenuClickListener implements View.OnClickListener
{
    public final StravaAccountFragment fragment;

    public final void onClick(View view)
    {
        ((MainMenu_Activity)this.fragment.context).signIn(false);
    }

    public OpenMenuClickListener(StravaAccountFragment fragment) {
        this.fragment = fragment;
    }
}
