/*
 * Tests the NativeWalkRecorder plugin together with WalkLocationService, which records location
 * points for a named trace. Calls go through WebLayer, and permission dialogs are answered by
 * replaying a result to the activity-for-result Robolectric captured. Robolectric only records
 * started services, so the tests run the service by hand from the intent the plugin queued. Points
 * are fed through the LocationManager shadow, and the main looper is idled so they reach the
 * service and the plugin's location listener. The tests cover permissions, trace id checks, the
 * foreground notification and its stop action, restarts with a null intent, snapshots of stored
 * traces, stopping and clearing.
 */
package app.sellalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;


import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class WalkRecorderTest {
    private static final String PLUGIN = "NativeWalkRecorder";
    /**
     * Location is requested as a coarse and fine pair; answerPermissionRequest compares sets, so
     * their order does not matter.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private final Application application = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = application.getSystemService(LocationManager.class);
    /**
     * Set inside each test rather than at construction, because some tests must grant permissions
     * before the activity starts; closeApp therefore checks for null.
     */
    private WebLayer web;

    @After
    public void closeApp() {
        if (web != null) {
            web.controller.destroy();
        }
    }

    @Test
    public void startAsksForLocationAndNotificationsThenStartsTheService() throws Exception {
        web = new WebLayer();
        // send returns once the plugin thread is idle, but the start call stays open while the
        // permission dialog waits, so its answer is read later.
        String callbackId = web.send(PLUGIN, "start", "{\"traceId\":\"walk-1\"}");
        // Location is asked for first, and the notification permission request follows only once
        // location is granted.
        answerPermissionRequest(LOCATION, PackageManager.PERMISSION_GRANTED);
        answerPermissionRequest(new String[] {Manifest.permission.POST_NOTIFICATIONS}, PackageManager.PERMISSION_GRANTED);

        JSONObject result = WebLayer.data(web.answer(callbackId));
        assertTrue(result.getBoolean("active"));
        assertEquals("walk-1", result.getString("traceId"));
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(WalkLocationService.class.getName(), started.getComponent().getClassName());
        assertEquals("walk-1", started.getStringExtra(WalkLocationService.EXTRA_TRACE_ID));
        // getSnapshot with empty options describes the currently active trace.
        assertTrue(snapshot("{}").getBoolean("active"));
    }

    @Test
    public void startRejectsARefusedLocationAndAnInvalidTraceId() throws Exception {
        web = new WebLayer();
        String refused = web.send(PLUGIN, "start", "{\"traceId\":\"walk-1\"}");
        answerPermissionRequest(LOCATION, PackageManager.PERMISSION_DENIED);
        // Refusing location makes the pending start call fail with its own error code.
        assertEquals("LOCATION_PERMISSION_DENIED", WebLayer.errorCode(web.answer(refused)));

        // With everything granted no dialog appears, so call can read the answer at once; a trace
        // id with dots and a slash is rejected and no service is started.
        grantAll();
        assertEquals("INVALID_TRACE_ID", WebLayer.errorCode(web.call(PLUGIN, "start", "{\"traceId\":\"../x\"}")));
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void theServiceShowsTheNotificationAndRecordsEachPoint() throws Exception {
        String listener = startRecording("walk-1");
        // The network provider is switched on so the service is expected to register for both GPS
        // and network updates.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ServiceController<WalkLocationService> service = runService();

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The notification is checked against the app's resources: small icon, title, text, a
        // first action labelled as stop, and a channel that must exist.
        assertEquals(R.drawable.ic_stat_walk, notification.getSmallIcon().getResId());
        assertEquals(application.getString(R.string.walk_recording_notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(application.getString(R.string.walk_recording_notification_text), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(application.getString(R.string.walk_recording_notification_stop), notification.actions[0].title.toString());
        assertNotNull(application.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(service.get()));
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(service.get()));

        // A negative accuracy of -3 is reported as 0 in the location event, as the first assertion
        // shows.
        deliver(point(LocationManager.GPS_PROVIDER, 52.1, 21.0, -3f));
        JSONObject event = WebLayer.data(web.answer(listener));
        assertEquals(0, event.getDouble("accuracy"), 0);
        assertEquals(52.1, event.getDouble("latitude"), 1e-9);

        // The looper clock moves on six seconds before the next point, so the second point arrives
        // later than the first in looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        deliver(point(LocationManager.GPS_PROVIDER, 52.2, 21.1, 4f));
        JSONArray points = snapshot("{}").getJSONArray("points");
        assertEquals(2, points.length());
        // The stored first point also keeps the clamped accuracy of 0, and the second point has
        // its own latitude.
        assertEquals(0, points.getJSONObject(0).getDouble("accuracy"), 0);
        assertEquals(52.2, points.getJSONObject(1).getDouble("latitude"), 1e-9);
    }

    @Test
    public void withNoEnabledProviderTheServiceRecordsTheErrorAndStops() throws Exception {
        startRecording("walk-1");
        // With both providers off, the service has nothing to register for location updates with.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        ServiceController<WalkLocationService> service = runService();

        // The service stops itself and leaves an error on the trace snapshot, which is no longer
        // active.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        JSONObject snapshot = snapshot("{}");
        assertFalse(snapshot.getBoolean("active"));
        // The error is a user-facing message stored verbatim in the snapshot.
        assertEquals("Włącz lokalizację w telefonie, aby rejestrować spacer.", snapshot.getString("error"));
    }

    @Test
    public void aRestartWithANullIntentResumesTheStoredTrace() throws Exception {
        startRecording("walk-1");
        // Only create() runs here; the test then calls onStartCommand itself with a null intent,
        // as the system does when it restarts a sticky service.
        WalkLocationService service = Robolectric.buildService(WalkLocationService.class).create().get();

        // START_STICKY asks the system to recreate the service after it is killed; with no intent
        // the service resumes the trace stored at start and returns to the foreground.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        deliver(point(LocationManager.GPS_PROVIDER, 50.0, 19.9, 10f));
        // The single point lands in walk-1, which proves the resumed trace id was used.
        assertEquals(1, snapshot("{\"traceId\":\"walk-1\"}").getJSONArray("points").length());
    }

    @Test
    public void stopEndsTheRecordingAndKeepsThePoints() throws Exception {
        startRecording("walk-1");
        runService();
        deliver(point(LocationManager.GPS_PROVIDER, 52.1, 21.0, 3f));

        // Stopping clears the active flag but keeps the recorded point, and the plugin sends the
        // service an ACTION_STOP intent.
        WebLayer.data(web.call(PLUGIN, "stop", "{}"));

        JSONObject snapshot = snapshot("{}");
        assertFalse(snapshot.getBoolean("active"));
        assertEquals(1, snapshot.getJSONArray("points").length());
        Intent stop = shadowOf(application).getNextStartedService();
        assertEquals(WalkLocationService.ACTION_STOP, stop.getAction());
    }

    @Test
    public void getSnapshotReadsTheActiveOrTheNamedTraceAndSkipsCorruptedLines() throws Exception {
        startRecording("walk-1");
        // Traces are kept one JSON object per line in .jsonl files in this folder, so writing
        // old.jsonl by hand fakes an earlier trace.
        File directory = new File(application.getFilesDir(), "native-walk-recordings");
        try (FileWriter writer = new FileWriter(new File(directory, "old.jsonl"))) {
            // The middle line is not JSON, so only the first and third lines count as points.
            writer.write("{\"latitude\":1}\nnot json\n{\"latitude\":2}\n");
        }

        JSONObject active = snapshot("{}");
        assertEquals("walk-1", active.getString("traceId"));
        assertTrue(active.getBoolean("active"));
        JSONObject old = snapshot("{\"traceId\":\"old\"}");
        assertFalse(old.getBoolean("active"));
        assertEquals(2, old.getJSONArray("points").length());
        assertEquals(2, old.getJSONArray("points").getJSONObject(1).getInt("latitude"));
        // A trace id containing a slash fails with the read error code.
        assertEquals("NATIVE_TRACE_READ_FAILED", WebLayer.errorCode(web.call(PLUGIN, "getSnapshot", "{\"traceId\":\"a/b\"}")));
    }

    @Test
    public void clearStopsTheRecordingAndDeletesTheTrace() throws Exception {
        startRecording("walk-1");
        runService();
        deliver(point(LocationManager.GPS_PROVIDER, 52.1, 21.0, 3f));

        // Clearing an older trace leaves the recording of walk-1 running.
        WebLayer.data(web.call(PLUGIN, "clear", "{\"traceId\":\"old\"}"));
        // Clearing a trace that is not the active one sends no intent to the service.
        assertNull(shadowOf(application).getNextStartedService());
        assertTrue(snapshot("{}").getBoolean("active"));

        WebLayer.data(web.call(PLUGIN, "clear", "{\"traceId\":\"walk-1\"}"));

        // Clearing the active trace sends ACTION_STOP to the service and deletes its .jsonl file.
        assertEquals(WalkLocationService.ACTION_STOP, shadowOf(application).getNextStartedService().getAction());
        assertFalse(new File(application.getFilesDir(), "native-walk-recordings/walk-1.jsonl").exists());
        JSONObject snapshot = snapshot("{\"traceId\":\"walk-1\"}");
        assertFalse(snapshot.getBoolean("active"));
        assertEquals(0, snapshot.getJSONArray("points").length());
        // clear applies the same trace id check as start.
        assertEquals("INVALID_TRACE_ID", WebLayer.errorCode(web.call(PLUGIN, "clear", "{\"traceId\":\"../x\"}")));
    }

    @Test
    public void theNotificationStopActionEndsTheRecording() throws Exception {
        startRecording("walk-1");
        ServiceController<WalkLocationService> service = runService();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();

        // Firing the action's PendingIntent stands for the user's tap, and idling the main looper
        // runs what it delivers.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(snapshot("{}").getBoolean("active"));
        // The stop action must end in a stopService call for WalkLocationService.
        Intent stopped = shadowOf(application).getNextStoppedService();
        assertEquals(WalkLocationService.class.getName(), stopped.getComponent().getClassName());
    }

    /** Starts the app with every permission granted, listens for points and starts a trace. */
    private String startRecording(String traceId) throws Exception {
        // Permissions are granted before WebLayer builds the activity, so start needs no dialog
        // and call can read its answer at once.
        grantAll();
        web = new WebLayer();
        // The location listener is added before start so it is in place for the first point; its
        // callback id is returned for reading events later.
        String listener = web.send(PLUGIN, "addListener", "{\"eventName\":\"location\"}");
        WebLayer.data(web.call(PLUGIN, "start", "{\"traceId\":\"" + traceId + "\"}"));
        return listener;
    }

    /** Runs the service with the intent that the plugin sent, as Android would. */
    private ServiceController<WalkLocationService> runService() {
        // Takes the start intent the plugin queued, so runService must follow a start; the intent
        // carries the trace id extra.
        Intent intent = shadowOf(application).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(WalkLocationService.class, intent).create().startCommand(0, 1);
    }

    private JSONObject snapshot(String options) throws Exception {
        return WebLayer.data(web.call(PLUGIN, "getSnapshot", options));
    }

    private void grantAll() {
        shadowOf(application).grantPermissions(LOCATION);
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Answers the last permission request as the system dialog would. */
    private void answerPermissionRequest(String[] expected, int result) throws Exception {
        // Reads the request the plugin made and checks it asked for exactly the expected
        // permissions, in any order.
        PermissionsRequest request = shadowOf(web.activity).getLastRequestedPermission();
        assertEquals(Set.of(expected), Set.of(request.requestedPermissions));
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Grants are also recorded on the application, so later permission checks agree with
            // the dialog result.
            shadowOf(application).grantPermissions(expected);
        }
        // Every requested permission gets the same result.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // The result goes back to the activity-for-result intent the permission request started,
        // using the platform's permission result extra keys.
        Intent dialog = shadowOf(web.activity).getNextStartedActivityForResult().intent;
        shadowOf(web.activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // settle lets the plugin thread handle the result and the main looper send its answer.
        web.settle();
    }

    /** Hands a point to the location listeners on the main looper, as Android would. */
    private void deliver(Location location) {
        // simulateLocation hands the point to the listeners registered with the shadow
        // LocationManager.
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Location point(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Both wall-clock time and elapsed realtime are set, so the point carries a timestamp on
        // either clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
