package app.map;

import android.content.Context;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.privevex.R;

/**
 * Keeps the attached context and a paused flag for subclasses.
 */
public class BaseFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach, so it is null after onDetach.
     */
    public Context context;
    /**
     * Starts true, becomes false in onResume and true again in onPause.
     */
    public boolean paused = true;

    public void popBackStack() {
        // Does nothing while there is no fragment manager.
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            manager.popBackStack();
        }
    }

    public void replaceFragment(Fragment fragment) {
        // Does nothing while there is no fragment manager, so no transaction is created.
        if (getFragmentManager() != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            // Animate fragment placement
            transaction.setCustomAnimations(
                    R.animator.enter_from_right,
                    R.animator.exit_to_left,
                    R.animator.enter_from_left,
                    R.animator.exit_to_right
            );

            transaction.replace(R.id.fragmentPlaceholder, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }
}
