/*
 * Drives the NativeNetworkStatus plugin through WebLayer while changing what Robolectric's
 * ConnectivityManager reports. The first test flips the INTERNET capability of the active network
 * and then clears the active network info, reading getStatus after each change. The second
 * registers a statusChange listener, fires onLost on every registered network callback and reads
 * the event that reaches the listener.
 */
package app.sellalin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusTest {
    private static final String PLUGIN = "NativeNetworkStatus";

    private final ConnectivityManager connectivity =
            RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    private final WebLayer web = new WebLayer();

    @After
    public void closeApp() {
        web.controller.destroy();
    }

    @Test
    public void getStatusFollowsTheActiveNetworksInternetCapability() throws Exception {
        setInternet(true);
        assertTrue(connected());

        setInternet(false);
        assertFalse(connected());

        setInternet(true);
        // The capability is still present here, so the null active network info alone must make
        // the status read as disconnected.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(connected());
    }

    @Test
    public void aNetworkChangeReachesStatusChangeListeners() throws Exception {
        String listener = web.send(PLUGIN, "addListener", "{\"eventName\":\"statusChange\"}");
        Network network = connectivity.getActiveNetwork();
        setInternet(false);

        // Each callback the plugin registered is told the active network was lost; the
        // capabilities already lack internet, so a status derived after the loss reads
        // disconnected.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(network);
        }
        // Callbacks may post their work to the main thread, so the looper is idled before the last
        // answer is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(WebLayer.data(web.answer(listener)).getBoolean("connected"));
    }

    private void setInternet(boolean internet) {
        // A freshly made capabilities object has no capabilities, so leaving out INTERNET models a
        // network without internet access.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (internet) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private boolean connected() throws Exception {
        return WebLayer.data(web.call(PLUGIN, "getStatus", "{}")).getBoolean("connected");
    }
}
