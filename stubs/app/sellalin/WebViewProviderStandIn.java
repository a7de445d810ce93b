package app.sellalin;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's WebView provider, the one host part that Robolectric lacks. Robolectric
 * throws at ServiceWorkerController.getInstance() and names no current WebView package, so
 * Capacitor's bridge could not start. These shadows hand out a controller that does nothing and
 * an installed WebView package, so that the real bridge runs. robolectric.properties registers them.
 */
public final class WebViewProviderStandIn {
    private WebViewProviderStandIn() {}

    @Implements(WebView.class)
    public static class InstalledWebView extends ShadowWebView {
        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.android.webview";
            info.versionName = "140.0.0.0";
            return info;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class IdleServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
