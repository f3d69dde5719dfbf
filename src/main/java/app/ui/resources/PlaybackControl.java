/*
 * Three no-argument control calls: stop, pause and resume.
 */
package app.ui.resources;

public interface PlaybackControl {
    void stop();
    void pause();
    void resume();
}
