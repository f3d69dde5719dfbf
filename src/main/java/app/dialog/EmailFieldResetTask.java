/*
 * Posted by InviteFriendDialog's blink loop, 250 ms after a reset, to start the next red highlight
 * of the email field.
 */
package app.dialog;

public class EmailFieldResetTask implements Runnable {

    public final InviteFriendDialog dialog;

    public EmailFieldResetTask(InviteFriendDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.highlightEmailField();
    }

}
