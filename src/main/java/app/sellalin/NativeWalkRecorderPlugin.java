/*
 * Exposes native walk recording to the JavaScript side as a Capacitor plugin. start first checks
 * fine location, then (on Android 13 and later) notification permission, asking through permission
 * callbacks that resume the same call, and finally starts the trace in the store and launches the
 * foreground location service. While loaded, the plugin sits in the service's static listener set
 * and turns each recorded fix into a "location" event. stop, getSnapshot and clear act on the same
 * store, and clear stops the service only for the active trace.
 */
package app.sellalin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;

@CapacitorPlugin(
        name = "NativeWalkRecorder",
        permissions = {
                @Permission(
                        alias = "location",
                        strings = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}
                ),
                @Permission(
                        alias = "notifications",
                        strings = Manifest.permission.POST_NOTIFICATIONS
                )
        }
)
public final class NativeWalkRecorderPlugin extends Plugin implements WalkLocationService.PointListener {
    // Created in load, so every plugin method relies on load having run first.
    private WalkRecordingStore store;

    @Override
    public void load() {
        store = new WalkRecordingStore(getContext());
        // The listener set is static, so fixes reach the plugin although it never holds the
        // service; handleOnDestroy removes it again so the set does not keep a destroyed plugin.
        WalkLocationService.addPointListener(this);
    }

    @Override
    protected void handleOnDestroy() {
        WalkLocationService.removePointListener(this);
        super.handleOnDestroy();
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Only fine location counts here, while the service also accepts coarse, so a coarse-only
        // grant leads to another request.
        if (!hasLocationPermission()) {
            // The callback name must match the annotated method below; Capacitor calls it with
            // this same call once the user answers.
            requestPermissionForAlias("location", call, "locationPermissionCallback");
            return;
        }
        requestNotificationOrStart(call);
    }

    @PermissionCallback
    public void locationPermissionCallback(PluginCall call) {
        if (!hasLocationPermission()) {
            call.reject("Zezwól PinWalk na dokładną lokalizację, aby rejestrować spacer.", "LOCATION_PERMISSION_DENIED");
            return;
        }
        requestNotificationOrStart(call);
    }

    @PermissionCallback
    public void notificationPermissionCallback(PluginCall call) {
        if (!hasNotificationPermission()) {
            call.reject("Zezwól PinWalk na powiadomienia, aby Android stale pokazywał aktywne rejestrowanie.", "NOTIFICATION_PERMISSION_DENIED");
            return;
        }
        startService(call);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // The store is also stopped here directly, whether or not a service instance handles the
        // stop intent.
        WalkLocationService.stop(getContext());
        store.stop();
        call.resolve();
    }

    @PluginMethod
    public void getSnapshot(PluginCall call) {
        try {
            // The trace id goes to snapshot without the validity check that start and clear apply;
            // read failures are rejected as NATIVE_TRACE_READ_FAILED.
            call.resolve(store.snapshot(call.getString("traceId")));
        } catch (IOException error) {
            call.reject(error.getMessage(), "NATIVE_TRACE_READ_FAILED", error);
        }
    }

    @PluginMethod
    public void clear(PluginCall call) {
        String traceId = call.getString("traceId");
        if (!WalkRecordingStore.isValidTraceId(traceId)) {
            call.reject("Nieprawidłowy identyfikator śladu.", "INVALID_TRACE_ID");
            return;
        }
        try {
            // Only clearing the active trace stops the service. store.clear then marks it inactive,
            // so append skips it even while the stop request is still pending.
            if (traceId.equals(store.activeTraceId())) {
                WalkLocationService.stop(getContext());
            }
            store.clear(traceId);
            call.resolve();
        } catch (IOException error) {
            call.reject(error.getMessage(), "NATIVE_TRACE_DELETE_FAILED", error);
        }
    }

    @Override
    public void onPoint(Location location) {
        JSObject point = new JSObject();
        // Negative accuracy is reported as 0, for example -3 becomes 0.
        point.put("accuracy", Math.max(0f, location.getAccuracy()));
        point.put("latitude", location.getLatitude());
        point.put("longitude", location.getLongitude());
        // A fix time of 0 is replaced by the device clock.
        point.put("timestamp", location.getTime() > 0 ? location.getTime() : System.currentTimeMillis());
        // The point is built first, and only the event dispatch is posted to the activity's UI
        // thread.
        getActivity().runOnUiThread(() -> notifyListeners("location", point));
    }

    private void requestNotificationOrStart(PluginCall call) {
        // Below API 33 there is no runtime notification permission, so recording starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotificationPermission()) {
            requestPermissionForAlias("notifications", call, "notificationPermissionCallback");
            return;
        }
        startService(call);
    }

    private void startService(PluginCall call) {
        String traceId = call.getString("traceId");
        // The trace id is checked only after any permission prompts, so an invalid id is rejected
        // after the user has already answered them.
        if (!WalkRecordingStore.isValidTraceId(traceId)) {
            call.reject("Nieprawidłowy identyfikator śladu.", "INVALID_TRACE_ID");
            return;
        }
        try {
            // The store is started before the service is launched, and a failure in either step
            // lands in the catch, which records an error and rejects instead of resolving.
            store.start(traceId);
            WalkLocationService.start(getContext(), traceId);
            JSObject result = new JSObject();
            result.put("active", true);
            result.put("traceId", traceId);
            call.resolve(result);
        } catch (IOException | SecurityException error) {
            store.recordError("Android nie uruchomił rejestrowania spaceru.");
            call.reject("Android nie uruchomił rejestrowania spaceru.", "NATIVE_RECORDING_START_FAILED", error);
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasNotificationPermission() {
        // Below API 33 this is always true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED;
    }
}
