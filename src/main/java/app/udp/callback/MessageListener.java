/*
 * Callback contract with one no-argument update hook and one hook that receives an Android
 * Message.
 */
package app.udp.callback;

import android.os.Message;

public interface MessageListener {
    public void onUpdate();
    public void onMessageReceived(Message aMsg);
}
