/*
 * Opens Read_Activity with each "whatToRead" value and checks which document its WebView loads and
 * in which language, based on the JVM default locale at the time the screen opens; 0 loads
 * nothing.
 */
package com.privevex.activities;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.privevex.R;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ReadActivityTest {

    /**
     * Locale.setDefault changes state for the whole JVM, so the starting locale is saved here and
     * put back after each test.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private ShadowWebView.LoadData read(int whatToRead) {
        // Only "whatToRead" is passed, so the document comes from that value together with the
        // default locale.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Read_Activity.class).putExtra("whatToRead", whatToRead);
        Read_Activity activity = Robolectric.buildActivity(Read_Activity.class, intent).setup().get();
        WebView text = activity.findViewById(R.id.text);
        // Robolectric records what the WebView was given instead of rendering it; null means no
        // load call was made.
        return shadowOf(text).getLastLoadData();
    }

    @Test
    public void eachDocumentOpensInTheReadersLanguage() {
        Locale.setDefault(Locale.US);
        assertTrue(read(1).data.contains("License Agreement"));
        assertTrue(read(2).data.contains("Privacy Policy"));
        assertTrue(read(3).data.contains("Frequently Asked Questions"));
        // Value 0 selects no document, so the WebView was never loaded.
        assertNull(read(0));

        // The locale is read when the screen opens, so a screen opened after the switch loads the
        // Brazilian Portuguese text.
        Locale.setDefault(new Locale("pt", "BR"));
        assertTrue(read(2).data.contains("Política de Privacidade"));
    }
}
