/*
 * Tells the web layer whether the active network has internet capability, both on request and as
 * "statusChange" events. load registers a callback for internet-capable networks. Each
 * availability, loss or capability change re-reads the active network and pushes the result.
 * handleOnDestroy unregisters the callback and clears both fields.
 */
package app.sellalin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeNetworkStatus")
public final class NativeNetworkStatusPlugin extends Plugin {
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void load() {
        super.load();
        connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }

        // Each callback ignores the network passed to it and reports the state of the active
        // network instead, so consecutive events can carry the same value.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                notifyStatus();
            }

            @Override
            public void onLost(Network network) {
                notifyStatus();
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                notifyStatus();
            }
        };

        NetworkRequest request = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build();
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject result = new JSObject();
        result.put("connected", isConnected());
        call.resolve(result);
    }

    @Override
    protected void handleOnDestroy() {
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException ignored) {
                // The callback can already be removed during lifecycle cleanup.
            }
        }
        networkCallback = null;
        connectivityManager = null;
        super.handleOnDestroy();
    }

    /**
     * With no ConnectivityManager this reports true, so an unknown state is treated as online.
     * Otherwise the result is true only if there is an active network and its capabilities include
     * INTERNET; VALIDATED is not checked.
     */
    private boolean isConnected() {
        if (connectivityManager == null) {
            return true;
        }

        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void notifyStatus() {
        JSObject result = new JSObject();
        result.put("connected", isConnected());
        // Sent to every web listener subscribed to "statusChange"; it is called from the network
        // callbacks, not from the main thread.
        notifyListeners("statusChange", result);
    }
}
