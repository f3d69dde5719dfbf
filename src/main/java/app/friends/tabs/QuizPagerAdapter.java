/*
 * Runs an onboarding pager whose pages are the screens not yet recorded in
 * PreferenceStore.viewedBoardScreens, built once by populateChoices and kept in choices. getItem
 * turns a page index into its fragment and also switches swiping on or off for the page currently
 * shown. pause marks the current page as viewed and forwards pause or stop to the parent
 * PlaybackControl.
 */
package app.friends.tabs;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.ui.resources.PlaybackControl;
import settings.PreferenceStore;
import app.onboarding.LegalFragment;
import app.onboarding.OnboardingPageFragment;
import app.onboarding.PermissionsFragment;
import app.onboarding.WelcomeFragment;

import com.privevex.views.ViewPager;

import java.util.ArrayList;
import java.util.Random;

// Screens are bit flags in PreferenceStore.viewedBoardScreens: 1 welcome,
// 256/512/1024/2048 onboarding pages, 65536 permissions, 131072 legal.
public class QuizPagerAdapter extends FragmentPagerAdapter implements PlaybackControl {

    public PlaybackControl listener;
    public ViewPager pager;
    /**
     * Flag values of the pages to show, in page order: welcome, onboarding pages, permissions,
     * legal.
     */
    public ArrayList<Integer> choices = new ArrayList<>();

    public QuizPagerAdapter(PlaybackControl parentWidget, FragmentManager fm, int behavior, ViewPager p) {
        super(fm, behavior);

        populateChoices();
        listener = parentWidget;
        pager = p;
    }

    @Override
    public int getCount() {

        populateChoices();

        return choices.size();
    }

    @Override
    public void pause() {
        if (listener != null) {
            // Records the page in view as seen, so a later build of the list leaves it out.
            PreferenceStore.viewedBoardScreens |= choices.get(pager.getCurrentItem());

            // The last page forwards stop instead of pause; with 4 pages, index 3 gives 3 + 1 = 4,
            // which is not below 4.
            if (pager.getCurrentItem() + 1 < getCount()) {
                listener.pause();
            } else {
                listener.stop();
            }
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public void resume() {
        // Nothing is forwarded while the first page is showing.
        if (listener != null && pager.getCurrentItem() > 0) {
            listener.resume();
        }
    }

    @Override
    public Fragment getItem(int i) {

        populateChoices();

        // Swiping follows the page currently shown, not page i: welcome and onboarding pages allow
        // it, while the permissions and legal pages turn it off.
        switch (choices.get(pager.getCurrentItem())) {

            case 256:
                pager.pagingEnabled = true;
                break;
            case 512:
                pager.pagingEnabled = true;
                break;
            case 1024:
                pager.pagingEnabled = true;
                break;
            case 2048:
                pager.pagingEnabled = true;
                break;
            case 1:
                pager.pagingEnabled = true;
                break;
            case 65536:
                pager.pagingEnabled = false;
                break;
            case 131072:
                pager.pagingEnabled = false;
                break;
        }

        switch (choices.get(i)) {

            case 256:
                // Flags map to fixed page numbers (256 gives 1, 512 gives 2, 2048 gives 3, 1024
                // gives 4), followed by whether i is the first and the last page.
                return OnboardingPageFragment.newInstance(1, i == 0,  i == choices.size() - 1);
            case 512:
                return OnboardingPageFragment.newInstance(2, i == 0,  i == choices.size() - 1);
            case 1024:
                return OnboardingPageFragment.newInstance(4, i == 0,  i == choices.size() - 1);
            case 2048:
                return OnboardingPageFragment.newInstance(3, i == 0,  i == choices.size() - 1);
            case 1:
                return new WelcomeFragment();
            case 65536:
                return new PermissionsFragment();
            case 131072:
                return new LegalFragment();
        }

        return null;

    }


    // Builds the list of screens not yet viewed; the onboarding pages are picked
    // at random with weights 3 (512), 2 (1024) and 1 (2048).
    public final void populateChoices() {

        // The list is built only once; if no screen qualifies it stays empty and the method runs
        // again on each call, adding nothing.
        if (choices.size() > 0) {
            return;
        }

        if ((PreferenceStore.viewedBoardScreens & 1) == 0) {

            choices.add(1);
        }


        if ((PreferenceStore.viewedBoardScreens & 256) == 0) {

            choices.add(256);

        } else {

            // m is the sum of the weights of the unviewed pages, and d is uniform in [0, m).
            double m = 0;

            if ((PreferenceStore.viewedBoardScreens & 512) == 0) {
                m += 3;
            }

            if ((PreferenceStore.viewedBoardScreens & 1024) == 0) {
                m += 2;
            }

            if ((PreferenceStore.viewedBoardScreens & 2048) == 0) {
                m += 1;
            }

            double d = new Random().nextDouble() * m;

            // Weights are subtracted in order until d falls inside one. With all three pages
            // unviewed, m is 6, and d = 4.2 skips 512 (4.2 - 3 = 1.2) and takes 1024 because 1.2 <
            // 2. If all three are viewed, m is 0 and nothing is added.
            firstPick:
            {
                if ((PreferenceStore.viewedBoardScreens & 512) == 0) {
                    if (d < 3) {
                        choices.add(512);
                        break firstPick;

                    } else {
                        d -= 3;
                    }
                }

                if ((PreferenceStore.viewedBoardScreens & 1024) == 0) {
                    if (d < 2) {
                        choices.add(1024);
                        break firstPick;

                    } else {
                        d -= 2;
                    }
                }

                if ((PreferenceStore.viewedBoardScreens & 2048) == 0) {
                    if (d < 1) {
                        choices.add(2048);
                    }
                }
            }
        }

        // a second page, never the same as the last one added
        double m = 0;

        // A weight counts only if its page is unviewed, choices is non-empty and the page differs
        // from the last one added. For example, after the first pick adds 512 with all pages
        // unviewed, m is 2 + 1 = 3. If choices is empty, m stays 0 and no second page is added.
        if ((PreferenceStore.viewedBoardScreens & 512) == 0
             && choices.size() > 0
             && choices.get(choices.size() - 1) != 512) {

            m += 3;
        }

        if ((PreferenceStore.viewedBoardScreens & 1024) == 0
                && choices.size() > 0
                && choices.get(choices.size() - 1) != 1024) {

            m += 2;
        }

        if ((PreferenceStore.viewedBoardScreens & 2048) == 0
                && choices.size() > 0
                && choices.get(choices.size() - 1) != 2048) {

            m += 1;
        }

        double d = new Random().nextDouble() * m;

        secondPick:
        {
            if ((PreferenceStore.viewedBoardScreens & 512) == 0
                    && choices.size() > 0
                    && choices.get(choices.size() - 1) != 512) {

                if (d < 3) {
                    choices.add(512);
                    break secondPick;

                } else {
                    d -= 3;
                }
            }

            if ((PreferenceStore.viewedBoardScreens & 1024) == 0
                    && choices.size() > 0
                    && choices.get(choices.size() - 1) != 1024) {

                if (d < 2) {
                    choices.add(1024);
                    break secondPick;

                } else {
                    d -= 2;
                }
            }

            if ((PreferenceStore.viewedBoardScreens & 2048) == 0
                    && choices.size() > 0
                    && choices.get(choices.size() - 1) != 2048) {

                if (d < 1) {
                    choices.add(2048);
                }
            }
        }

        // When not yet viewed, the permissions and legal screens always come last, in that order.
        if ((PreferenceStore.viewedBoardScreens & 65536) == 0) {
            choices.add(65536);
        }

        if ((PreferenceStore.viewedBoardScreens & 131072) == 0) {
            choices.add(131072);
        }

    }
}
