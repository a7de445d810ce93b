/*
 * Runs the foreground service that receives location fixes while a walk is recorded. The static
 * start and stop helpers send intents: start carries the trace id, and stop carries ACTION_STOP.
 * onStartCommand either tears down, or enters the foreground with an ongoing notification and
 * subscribes to the GPS and network providers. Each fix is appended to the service's own
 * WalkRecordingStore and then passed to every listener in the static set shared with the plugin. A
 * write failure, missing permission or no enabled provider records an error and ends through
 * stopRecording.
 */
package app.sellalin;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class WalkLocationService extends Service implements LocationListener {
    /**
     * Called on each fix, synchronously, only after the store append has succeeded.
     */
    interface PointListener {
        void onPoint(Location location);
    }

    static final String ACTION_STOP = "app.sellalin.action.STOP_WALK_RECORDING";
    /**
     * The key that start writes and onStartCommand reads.
     */
    static final String EXTRA_TRACE_ID = "traceId";

    /**
     * The same id is used every time, so a restart replaces the existing notification rather than
     * adding a second one.
     */
    private static final int NOTIFICATION_ID = 1705;
    private static final String CHANNEL_ID = "sellalin_walk_recording";
    /**
     * Passed as the minimum time and distance hints for both providers: 5000 ms and 5 m.
     */
    private static final long MIN_TIME_MILLISECONDS = 5_000L;
    private static final float MIN_DISTANCE_METERS = 5f;
    /**
     * Copy-on-write, so the loop in onLocationChanged iterates a snapshot and is not disturbed by
     * listeners added or removed meanwhile; adding the same listener twice keeps one entry.
     */
    private static final Set<PointListener> LISTENERS = new CopyOnWriteArraySet<>();

    private WalkRecordingStore store;
    private LocationManager locationManager;

    static void addPointListener(PointListener listener) {
        LISTENERS.add(listener);
    }

    static void removePointListener(PointListener listener) {
        LISTENERS.remove(listener);
    }

    static void start(Context context, String traceId) {
        Intent intent = new Intent(context, WalkLocationService.class);
        intent.putExtra(EXTRA_TRACE_ID, traceId);
        // A foreground-service start, which onStartCommand answers with startForeground on the
        // valid-trace path.
        ContextCompat.startForegroundService(context, intent);
    }

    static void stop(Context context) {
        Intent intent = new Intent(context, WalkLocationService.class);
        intent.setAction(ACTION_STOP);
        // A plain start; if no instance is running, this creates one, which goes through onCreate
        // and then straight into stopRecording.
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is a separate store instance from the plugin's.
        store = new WalkRecordingStore(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop is checked first, so a stop request never enters the foreground.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopRecording();
            return START_NOT_STICKY;
        }
        // Android passes a null intent when it restarts a START_STICKY service, so the active
        // trace id is taken from the store instead.
        String traceId = intent == null ? store.activeTraceId() : intent.getStringExtra(EXTRA_TRACE_ID);
        if (!WalkRecordingStore.isValidTraceId(traceId)) {
            store.recordError("Nie udało się wznowić rejestrowania: brak identyfikatora śladu.");
            stopSelf();
            return START_NOT_STICKY;
        }
        Notification notification = buildNotification();
        // From API 29 a location foreground service must declare this type; earlier versions take
        // 0.
        int serviceType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                : 0;
        // The service enters the foreground before requesting location updates.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, serviceType);
        requestLocationUpdates();
        // Sticky, so after the process is killed the system restarts the service with a null
        // intent, which is handled above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            // The fix is appended before anyone is notified, so listeners see only stored points,
            // and a failed write skips them.
            store.append(location);
            for (PointListener listener : LISTENERS) {
                listener.onPoint(location);
            }
        } catch (IOException error) {
            store.recordError("Nie udało się zapisać punktu GPS w pamięci telefonu.");
            stopRecording();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    /**
     * Abstract in LocationListener below API 29, so it must exist for the service to run there.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onDestroy() {
        // Also covers teardown that did not go through stopRecording, such as the invalid trace id
        // path.
        removeLocationUpdates();
        super.onDestroy();
    }

    private void requestLocationUpdates() {
        // Unlike the plugin's check, fine or coarse is enough here.
        if (!hasLocationPermission()) {
            store.recordError("Android cofnął zgodę na lokalizację podczas spaceru.");
            stopRecording();
            return;
        }
        try {
            boolean hasProvider = false;
            // Both providers feed the same listener, so a trace can mix GPS and network fixes.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MIN_TIME_MILLISECONDS,
                        MIN_DISTANCE_METERS,
                        this
                );
                hasProvider = true;
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_MILLISECONDS,
                        MIN_DISTANCE_METERS,
                        this
                );
                hasProvider = true;
            }
            // Recording ends only when neither provider is enabled.
            if (!hasProvider) {
                store.recordError("Włącz lokalizację w telefonie, aby rejestrować spacer.");
                stopRecording();
            }
        } catch (SecurityException error) {
            store.recordError("Android nie pozwolił uruchomić lokalizacji w tle.");
            stopRecording();
        }
    }

    private void stopRecording() {
        store.stop();
        removeLocationUpdates();
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void removeLocationUpdates() {
        // Guards against a manager that was never obtained; a SecurityException is swallowed so
        // teardown still completes.
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException ignored) {
            }
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    private Notification buildNotification() {
        Intent openIntent = new Intent(this, MainActivity.class);
        // Brings an existing activity to the front instead of stacking a new copy.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPendingIntent = PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // The stop button sends a broadcast to a receiver rather than to the service, and request
        // codes 0 and 1 keep the two pending intents distinct.
        Intent stopIntent = new Intent(this, WalkRecordingStopReceiver.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(
                this,
                1,
                stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_walk)
                .setContentTitle(getString(R.string.walk_recording_notification_title))
                .setContentText(getString(R.string.walk_recording_notification_text))
                .setContentIntent(openPendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .addAction(0, getString(R.string.walk_recording_notification_stop), stopPendingIntent)
                .build();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.walk_recording_channel_name),
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(getString(R.string.walk_recording_channel_description));
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
