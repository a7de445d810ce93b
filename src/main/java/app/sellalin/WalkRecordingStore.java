/*
 * Stores each walk trace as a .jsonl file with one JSON point per line, named after its trace id
 * and kept in the app's files directory. The active flag, the active trace id and the last error
 * live in SharedPreferences. The plugin, the service and the receiver each build their own
 * instance, and the static LOCK serializes file work among them within the process. start resets
 * or keeps the file and marks the trace active. append writes only while the trace is active.
 * snapshot reads status and up to 20,000 points. stop and recordError clear the active flag.
 */
package app.sellalin;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class WalkRecordingStore {
    private static final String PREFERENCES_NAME = "sellalin-native-walk";
    private static final String DIRECTORY_NAME = "native-walk-recordings";
    private static final String KEY_ACTIVE = "active";
    private static final String KEY_TRACE_ID = "traceId";
    private static final String KEY_ERROR = "error";
    /**
     * Caps how many points snapshot returns; the file itself keeps growing.
     */
    private static final int MAX_POINT_COUNT = 20_000;
    /**
     * Static so that every instance shares it.
     */
    private static final Object LOCK = new Object();

    private final SharedPreferences preferences;
    private final File directory;

    WalkRecordingStore(Context context) {
        // Uses the application context, so a store never holds on to an activity or service.
        Context applicationContext = context.getApplicationContext();
        directory = new File(applicationContext.getFilesDir(), DIRECTORY_NAME);
        preferences = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    void start(String traceId) throws IOException {
        synchronized (LOCK) {
            ensureDirectory();
            // The file is kept only when restarting the trace that is already active. For example,
            // start("a") while "a" is active keeps its points, but start("a") after stop deletes
            // it and creates an empty file.
            if (!traceId.equals(activeTraceId()) || !preferences.getBoolean(KEY_ACTIVE, false)) {
                File traceFile = traceFile(traceId);
                if (traceFile.exists() && !traceFile.delete()) {
                    throw new IOException("Nie udało się wyczyścić poprzedniego natywnego śladu.");
                }
                if (!traceFile.createNewFile()) {
                    throw new IOException("Nie udało się utworzyć natywnego śladu.");
                }
            }
            // Also clears any error left by a previous session.
            preferences.edit()
                    .putBoolean(KEY_ACTIVE, true)
                    .putString(KEY_TRACE_ID, traceId)
                    .remove(KEY_ERROR)
                    .apply();
        }
    }

    void append(Location location) throws IOException {
        synchronized (LOCK) {
            String traceId = activeTraceId();
            // Points are dropped silently when the store is inactive, which makes stop and clear
            // take effect before the service shuts down.
            if (!preferences.getBoolean(KEY_ACTIVE, false) || traceId == null) {
                return;
            }

            ensureDirectory();
            JSONObject point = new JSONObject();
            try {
                point.put("accuracy", Math.max(0f, location.getAccuracy()));
                point.put("latitude", location.getLatitude());
                point.put("longitude", location.getLongitude());
                point.put("timestamp", location.getTime() > 0 ? location.getTime() : System.currentTimeMillis());
            } catch (JSONException error) {
                throw new IOException("Nie udało się zakodować punktu GPS.", error);
            }

            // Opened in append mode; JSONObject.toString emits no line breaks, so each point stays
            // on one line.
            try (FileOutputStream output = new FileOutputStream(traceFile(traceId), true)) {
                output.write((point + "\n").getBytes(StandardCharsets.UTF_8));
                output.flush();
            }
        }
    }

    JSObject snapshot(String traceId) throws IOException {
        synchronized (LOCK) {
            // A null argument selects the active trace; if that is also null, the snapshot has
            // traceId null and no points.
            String selectedTraceId = traceId != null ? traceId : activeTraceId();
            JSObject snapshot = new JSObject();
            // Reported as active only if this is the active trace and the flag is set.
            boolean active = selectedTraceId != null &&
                    selectedTraceId.equals(activeTraceId()) &&
                    preferences.getBoolean(KEY_ACTIVE, false);
            snapshot.put("active", active);
            snapshot.put("traceId", selectedTraceId == null ? JSONObject.NULL : selectedTraceId);
            snapshot.put("error", nullableJson(preferences.getString(KEY_ERROR, null)));

            JSArray points = new JSArray();
            if (selectedTraceId != null) {
                File traceFile = traceFile(selectedTraceId);
                if (traceFile.exists()) {
                    try (BufferedReader reader = new BufferedReader(
                            new FileReader(traceFile, StandardCharsets.UTF_8)
                    )) {
                        String line;
                        int count = 0;
                        // Only parsed lines count toward the cap, so corrupt lines don't use it
                        // up.
                        while ((line = reader.readLine()) != null && count < MAX_POINT_COUNT) {
                            try {
                                points.put(new JSONObject(line));
                                count++;
                            } catch (JSONException ignored) {
                                // Skip a corrupted line and keep the rest of the trace.
                            }
                        }
                    }
                }
            }
            snapshot.put("points", points);
            return snapshot;
        }
    }

    void stop() {
        // The trace id is kept, so snapshot(null) still returns the last trace after stopping;
        // apply updates memory at once and writes to disk later.
        preferences.edit().putBoolean(KEY_ACTIVE, false).apply();
    }

    void clear(String traceId) throws IOException {
        synchronized (LOCK) {
            // Runs under LOCK, so an append already in progress finishes before the delete, and
            // later appends see the trace as inactive.
            if (traceId.equals(activeTraceId())) {
                stop();
            }
            File traceFile = traceFile(traceId);
            if (traceFile.exists() && !traceFile.delete()) {
                throw new IOException("Nie udało się usunąć natywnego śladu.");
            }
        }
    }

    void recordError(String message) {
        preferences.edit()
                .putBoolean(KEY_ACTIVE, false)
                .putString(KEY_ERROR, message)
                .apply();
    }

    String activeTraceId() {
        String traceId = preferences.getString(KEY_TRACE_ID, null);
        // The saved id is checked again, so an invalid value reads as no active trace.
        return isValidTraceId(traceId) ? traceId : null;
    }

    static boolean isValidTraceId(String traceId) {
        // Only letters, digits, '_' and '-', 1 to 160 characters: "walk_01" passes and "../x"
        // fails, so trace files stay inside the directory.
        return traceId != null && traceId.matches("[A-Za-z0-9_-]{1,160}");
    }

    private File traceFile(String traceId) throws IOException {
        if (!isValidTraceId(traceId)) {
            throw new IOException("Nieprawidłowy identyfikator śladu.");
        }
        return new File(directory, traceId + ".jsonl");
    }

    private void ensureDirectory() throws IOException {
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Nie udało się przygotować magazynu natywnego śladu.");
        }
    }

    private static Object nullableJson(String value) {
        // JSONObject.NULL makes JavaScript receive an explicit null instead of a missing key.
        return value == null ? JSONObject.NULL : value;
    }
}
