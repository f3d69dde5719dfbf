/*
 * Runnable that reloads TrainingFragment's private events, passing false to loadPrivateEvents,
 * each time it runs.
 */
package app.mainmenu;

public class RefreshRunnable implements Runnable
{
    public final TrainingFragment fragment;

    public RefreshRunnable(TrainingFragment fragment) { this.fragment = fragment; }

    @Override
    public void run()
    {
        fragment.loadPrivateEvents(false);
    }
}
