/*
 * Registers four native plugins, and when the launch carries no data URI it opens a default page
 * under the app URL. It then turns on edge-to-edge drawing with dark system bar icons and pads the
 * web view's parent by the system bar and cutout insets.
 */
package app.sellalin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private static final String DEFAULT_START_PATH = "mapa/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that exposes them
        // to the web layer.
        registerPlugin(NativeWalkRecorderPlugin.class);
        registerPlugin(NativeImageSharePlugin.class);
        registerPlugin(NativeOfflineStoragePlugin.class);
        registerPlugin(NativeNetworkStatusPlugin.class);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null || intent.getData() == null) {
            String appUrl = bridge.getAppUrl();
            String separator = appUrl.endsWith("/") ? "" : "/";
            bridge.getWebView().loadUrl(appUrl + separator + DEFAULT_START_PATH);
        }

        WindowCompat.enableEdgeToEdge(getWindow());

        WindowInsetsControllerCompat insetsController =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // A light appearance means dark icons, which suit a light page drawn behind the bars.
        insetsController.setAppearanceLightStatusBars(true);
        insetsController.setAppearanceLightNavigationBars(true);

        ViewParent parent = bridge.getWebView().getParent();
        // Without a View parent there is nothing to pad, so inset handling is skipped.
        if (!(parent instanceof View hostView)) {
            return;
        }

        ViewCompat.setOnApplyWindowInsetsListener(hostView, (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );

            // The padding keeps web content clear of bars and cutouts once the window draws edge
            // to edge.
            view.setPadding(
                insets.left,
                insets.top,
                insets.right,
                insets.bottom
            );

            // Returning CONSUMED stops child views from applying the same insets a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Requests an insets pass so the listener runs for the current insets instead of waiting
        // for the next change.
        ViewCompat.requestApplyInsets(hostView);
    }
}
