package app.map;

import android.content.Context;

import androidx.fragment.app.Fragment;

import b.k.a.k;

import com.privevex.R;

/**
 * Keeps the attached context and a resumed flag for subclasses.
 */
public class BaseFragment extends Fragment {
    /**
     * Set in a0 and cleared in j0, so it is null after j0.
     */
    public Context context;
    /**
     * Starts true, becomes false in u0 and true again in q0.
     */
    public boolean resumed = true;

    public void popBackStack() {
        // Does nothing while s is null.
        k manager = s;
        if (manager != null) {
            manager.S(manager.new i_2(null, -1, 0), false);
        }
    }

    public void replaceFragment(Fragment fragment) {
        // Does nothing while s is null, so no transaction is created.
        if (s != null) {
            b.k.a.a_2 transaction = new b.k.a.a_2(s);

            // Animate fragment placement
            transaction.g(
                    R.animator.enter_from_right,
                    R.animator.exit_to_left,
                    R.animator.enter_from_left,
                    R.animator.exit_to_right
            );

            transaction.f(R.id.fragmentPlaceholder, fragment);
            transaction.c(null);
            transaction.j();
        }
    }

    @Override
    public void a0(Context context) {
        super.a0(context);
        this.context = context;
    }

    @Override
    public void j0() {
        E = true;
        context = null;
    }

    @Override
    public void q0() {
        E = true;
        resumed = true;
    }

    @Override
    public void u0() {
        E = true;
        resumed = false;
    }
}
