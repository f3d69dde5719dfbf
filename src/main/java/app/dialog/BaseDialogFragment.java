package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class BaseDialogFragment extends DialogFragment {

    /**
     * Starts true; only onResume clears it, and onPause sets it again.
     */
    public boolean paused = true;
    public boolean cancelable = false;

    public Context context;

    /**
     * An IllegalStateException from super.show goes to Crashlytics instead of propagating.
     */
    @Override
    public void show(FragmentManager activity, String tag) {
        try {
            super.show(activity, tag);
        } catch (IllegalStateException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Differs from dismissAllowingStateLoss only in not allowing state loss. Both catch
     * IllegalStateException the same way.
     */
    public void dismissSafely() {
        try {
            dismiss();
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void dismissAllowingStateLoss() {
        try {
            super.dismissAllowingStateLoss();
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle intent) {
        // Applied after super.onCreateView, so subclasses must set cancelable before this runs.
        setCancelable(cancelable);

        if (null != getDialog()) {
            getDialog().setCancelable(cancelable);
            getDialog().setCanceledOnTouchOutside(cancelable);
        }

        return null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared here, so code reading context after onDetach sees null.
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
