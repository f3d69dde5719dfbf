package app.ui;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// instrumented so that its clock is SystemClock's
@Config(instrumentedPackages = "app.ui")
public class ClickThrottleTest {

    private int clicks;

    @Test
    public void tapsWithinHalfASecondOfAPassedClickAreDropped() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnClickListener(new ClickThrottle(v -> clicks++));
        // the test clock starts near zero, a real one never does
        SystemClock.sleep(1000);
        view.performClick();
        SystemClock.sleep(300);
        view.performClick();
        assertEquals(1, clicks);
        // the dropped tap did not extend the wait
        SystemClock.sleep(201);
        view.performClick();
        assertEquals(2, clicks);
    }
}
