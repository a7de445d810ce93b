/*
 * Launches MainActivity under Robolectric and checks how it starts the Capacitor bridge. The tests
 * cover the URL its WebView loads, the four plugins it registers, and how system bar insets pad
 * the WebView's parent view. Each test builds its own activity with setup(), which drives it
 * through create, start and resume.
 */
package app.sellalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchOpensTheMapWithTheFourPlugins() {
        // setup() runs the lifecycle far enough for the bridge to exist and to have loaded its
        // first page.
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();

        // The URL is compared exactly, so a change to the path or its trailing slash fails this
        // test.
        assertEquals("https://localhost/mapa/", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        for (String plugin : new String[] {"NativeWalkRecorder", "NativeImageShare", "NativeOfflineStorage", "NativeNetworkStatus"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
    }

    @Test
    public void launchWithADataUriKeepsTheBridgeStartUrl() {
        // A VIEW intent carrying a custom-scheme data URI must not change the first load; the
        // WebView still loads the bridge's own app URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("app.sellalin://spacer/1"));
        Bridge bridge = Robolectric.buildActivity(MainActivity.class, intent).setup().get().getBridge();

        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void systemBarInsetsPadTheWebViewParent() {
        WebView webView = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
        View host = (View) webView.getParent();
        // Each side gets a distinct value, so swapping left and right or top and bottom shows up
        // as a failure.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48))
                .build();

        // Insets go to the parent view, because that is where the padding is expected, not on the
        // WebView.
        ViewCompat.dispatchApplyWindowInsets(host, insets);

        assertEquals(24, host.getPaddingTop());
        assertEquals(48, host.getPaddingBottom());
        assertEquals(1, host.getPaddingLeft());
        assertEquals(3, host.getPaddingRight());
    }
}
