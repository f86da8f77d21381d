/*
 * Checks that XyActivity, started with a page URL in the "txturl" extra and a title in "txtname",
 * loads that URL into its WebView, shows the title, and starts finishing when the back button is
 * clicked.
 */
package sollenia.sollenia.sp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollenia.sollenia.sp.R;

@RunWith(RobolectricTestRunner.class)
public class XyActivityTest {

    @Test
    public void showsThePageItWasGiven() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XyActivity.class)
                .putExtra("txturl", "https://app.example/xieyi/yszc.html")
                .putExtra("txtname", "隐私政策");
        // setup() drives the activity through create, start and resume, so the views exist and the
        // WebView load has already been requested before anything is checked.
        XyActivity activity = Robolectric.buildActivity(XyActivity.class, intent).setup().get();

        WebView webView = activity.findViewById(R.id.webview);
        // The shadow records the last URL passed to the WebView without fetching it, so no network
        // is involved.
        assertEquals("https://app.example/xieyi/yszc.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("隐私政策", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());

        activity.findViewById(R.id.btn_back).performClick();
        // isFinishing turns true as soon as finish() is called; the activity is not yet destroyed
        // at this point.
        assertTrue(activity.isFinishing());
    }
}
