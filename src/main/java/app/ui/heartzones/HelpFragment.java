/*
 * Shows the help screen by inflating its layout. It is a MessageListener and gets update calls,
 * but it acts on neither messages nor updates.
 */
package app.ui.heartzones;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.map.BaseFragment;
import app.udp.callback.MessageListener;

import com.privevex.R;

public class HelpFragment extends BaseFragment implements MessageListener {

    public HelpFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment manager.
        return inflater.inflate(R.layout.fragment_main_menu_tools_request_help, container, false);
    }

    @Override
    public void onUpdate() {
    }

    @Override
    public void onMessageReceived(Message msg) {
        if (paused) {
        }
    }
}
