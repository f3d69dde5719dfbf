package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import b.k.a.c_2;
import b.k.a.j;
import c.e.c.h.d_2;

public class BaseDialogFragment extends c_2 {

    /**
     * Starts true; only u0 clears it, and q0 sets it again.
     */
    public boolean paused = true;
    public boolean cancelable = false;

    public Context context;

    /**
     * An IllegalStateException from super.R0 goes to d_2.a().b instead of propagating.
     */
    @Override
    public void R0(j activity, String tag) {
        try {
            super.R0(activity, tag);
        } catch (IllegalStateException ex) {
            d_2.a().b(ex);
        }
    }

    /**
     * Differs from dismissAllowingStateLoss only in the first P0 argument. Both catch
     * IllegalStateException the same way.
     */
    public void dismissSafely() {
        try {
            P0(false, false);
        } catch (IllegalStateException e) {
            d_2.a().b(e);
        }
    }

    public void dismissAllowingStateLoss() {
        try {
            P0(true, false);
        } catch (IllegalStateException e) {
            d_2.a().b(e);
        }
    }

    @Override
    public void a0(Context context) {
        super.a0(context);

        this.context = context;
    }

    @Override
    public View g0(LayoutInflater inflater, ViewGroup container, Bundle intent) {
        // Applied after super.g0, so subclasses must set cancelable before this runs.
        a0_2 = cancelable;
        if (d0 != null)
            d0.setCancelable(a0_2);

        if (null != d0) {
            d0.setCancelable(cancelable);
            d0.setCanceledOnTouchOutside(cancelable);
        }

        return null;
    }

    @Override
    public void j0() {
        E = true;
        if (!g0 && !f0_2) {
            f0_2 = true;
        }

        // Cleared here, so code reading context after j0 sees null.
        context = null;
    }

    @Override
    public void q0() {
        E = true;

        paused = true;
    }

    @Override
    public void u0() {
        E = true;

        paused = false;
    }

}
