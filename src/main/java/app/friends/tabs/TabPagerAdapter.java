/*
 * Shows a list of fragments as pager tabs, titling each tab with its icon followed by its label.
 * The caller fills the fragments list; getItem returns the stored instance and getCount is the
 * list's size.
 */
package app.friends.tabs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.codec.MapUtils;
import app.ui.resources.AppIconProvider;
import app.util.context.ContextHolder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

    public ContextHolder tabs;
    public List<Fragment> fragments = new ArrayList<>();


    public TabPagerAdapter(FragmentManager fm, ContextHolder parent) {

        // BEHAVIOR_SET_USER_VISIBLE_HINT keeps the older mode, in which fragments learn of
        // visibility changes through setUserVisibleHint.
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);

        tabs = parent;

    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        Context c = tabs.getContext();
        float density = c.getResources().getDisplayMetrics().density;

        // Every fragment in the list must implement AppIconProvider, or this cast throws
        // ClassCastException.
        AppIconProvider o = (AppIconProvider) fragments.get(position);
        Drawable originalDrawable = o.getIcon(c);

        if (originalDrawable != null) {
            try {
                // the leading space is replaced by the tab icon
                SpannableStringBuilder sb = new SpannableStringBuilder("  " + o.getLabel(c));
                // Width and height come from MapUtils using a target of 21, the drawable's
                // intrinsic size and the screen density.
                originalDrawable.setBounds(0, 0, MapUtils.computeScaledSizeInverse(21f, originalDrawable.getIntrinsicWidth(), originalDrawable.getIntrinsicHeight(), density), MapUtils.computeScaledSize(21f, originalDrawable.getIntrinsicWidth(), originalDrawable.getIntrinsicHeight(), density));
                ImageSpan span = new ImageSpan(originalDrawable, DynamicDrawableSpan.ALIGN_BOTTOM);
                // The span covers only index 0, so the second space stays as a gap before the
                // label.
                sb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                return sb;
            }
            catch (Exception e) {
                // A failure is reported to Crashlytics and the plain label is shown instead, so
                // the tab still gets a title.
                FirebaseCrashlytics.getInstance().recordException(e);
                return o.getLabel(c);
            }
        }
        else {
            return o.getLabel(c);
        }

    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

}
