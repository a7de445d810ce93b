/*
 * Keeps offline snapshots as one directory per id under the app's files directory. Each directory
 * holds manifest.json, with the id, a string value and asset entries, plus one .bin file per asset
 * decoded from base64. put builds a whole snapshot in a uniquely named temporary directory, then
 * deletes the target and renames the temporary directory onto it. get, list and delete find the
 * same directory through safeId, and reading turns each asset file back into base64. Each
 * operation rejects with its own error code on failure.
 */
package app.sellalin;

import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "NativeOfflineStorage")
public final class NativeOfflineStoragePlugin extends Plugin {
    private static final String DIRECTORY_NAME = "offline-snapshots";
    private static final String MANIFEST_NAME = "manifest.json";

    @PluginMethod
    public void get(PluginCall call) {
        try {
            String id = requiredId(call);
            File directory = snapshotDirectory(id);
            File manifest = new File(directory, MANIFEST_NAME);
            // A missing manifest is not an error: the call resolves with a null value and no
            // assets, so callers can tell "nothing stored" apart from a read failure.
            if (!manifest.isFile()) {
                JSObject result = new JSObject();
                result.put("id", id);
                result.put("value", JSONObject.NULL);
                result.put("assets", new JSArray());
                call.resolve(result);
                return;
            }

            call.resolve(readStoredSnapshot(id, directory));
        } catch (IOException | JSONException error) {
            call.reject("Nie udało się odczytać natywnego pakietu offline.", "NATIVE_OFFLINE_READ_FAILED", error);
        }
    }

    @PluginMethod
    public void list(PluginCall call) {
        try {
            JSArray snapshots = new JSArray();
            // listFiles returns null when the directory cannot be read, and the result is then an
            // empty list.
            File[] directories = storageDirectory().listFiles(File::isDirectory);
            if (directories != null) {
                for (File directory : directories) {
                    File manifest = new File(directory, MANIFEST_NAME);
                    if (!manifest.isFile()) continue;
                    try {
                        JSONObject metadata = readJson(manifest);
                        // The id is taken from the manifest because directory names are an
                        // encoding that is never decoded back, and the "u_" form cannot be decoded
                        // at all.
                        String id = metadata.optString("id", "");
                        if (!id.isEmpty()) {
                            snapshots.put(readStoredSnapshot(id, directory));
                        }
                    } catch (IOException | JSONException ignored) {
                        // A damaged entry must not prevent the healthy snapshots from loading.
                    }
                }
            }

            JSObject result = new JSObject();
            result.put("snapshots", snapshots);
            call.resolve(result);
        } catch (IOException error) {
            call.reject("Nie udało się odczytać listy pakietów offline.", "NATIVE_OFFLINE_LIST_FAILED", error);
        }
    }

    @PluginMethod
    public void put(PluginCall call) {
        try {
            String id = requiredId(call);
            String value = call.getString("value");
            JSArray assets = call.getArray("assets", new JSArray());
            // A missing or empty value fails the put before anything is written.
            if (value == null || value.isEmpty()) {
                throw new IOException("Brak danych snapshotu offline.");
            }

            File root = storageDirectory();
            if (!root.exists() && !root.mkdirs()) {
                throw new IOException("Nie można przygotować magazynu offline.");
            }

            // The random UUID suffix keeps writes of the same id in separate directories.
            File temporaryDirectory = new File(root, safeId(id) + ".tmp-" + UUID.randomUUID());
            if (!temporaryDirectory.mkdirs()) {
                throw new IOException("Nie można utworzyć tymczasowego pakietu offline.");
            }

            try {
                JSONArray manifestAssets = new JSONArray();
                // Array items that are not objects are skipped, but an object without an assetId
                // or base64 fails the whole put.
                for (int index = 0; index < assets.length(); index += 1) {
                    JSONObject source = assets.optJSONObject(index);
                    if (source == null) continue;
                    JSObject asset = JSObject.fromJSONObject(source);
                    String assetId = asset.getString("assetId", "");
                    String base64 = asset.getString("base64", "");
                    if (assetId.isEmpty() || base64.isEmpty()) {
                        throw new IOException("Nieprawidłowy zasób offline.");
                    }

                    File file = new File(temporaryDirectory, safeId(assetId) + ".bin");
                    // An invalid base64 string makes decode throw IllegalArgumentException, which
                    // the outer catch turns into the write-failed rejection.
                    writeBytesAtomically(file, Base64.decode(base64, Base64.DEFAULT));
                    JSONObject entry = new JSONObject();
                    entry.put("assetId", assetId);
                    entry.put("contentType", asset.getString("contentType", "application/octet-stream"));
                    // sizeBytes is stored as the caller gave it, with 0 as the default; it is not
                    // measured from the decoded bytes.
                    entry.put("sizeBytes", asset.optDouble("sizeBytes", 0));
                    entry.put("sourceUrl", asset.getString("sourceUrl", ""));
                    entry.put("fileName", file.getName());
                    manifestAssets.put(entry);
                }

                JSONObject manifest = new JSONObject();
                manifest.put("id", id);
                manifest.put("value", value);
                manifest.put("assets", manifestAssets);
                // The manifest is written after every asset file, so a temporary directory that
                // has a manifest also has all its payloads.
                writeTextAtomically(new File(temporaryDirectory, MANIFEST_NAME), manifest.toString());

                File target = snapshotDirectory(id);
                // The old snapshot is removed first because File.renameTo does not replace a
                // non-empty directory.
                deleteRecursively(target);
                if (!temporaryDirectory.renameTo(target)) {
                    throw new IOException("Nie udało się zatwierdzić pakietu offline.");
                }
                call.resolve();
            } catch (IOException | JSONException error) {
                // The partial temporary directory is removed, then the error is rethrown for the
                // outer catch to reject.
                deleteRecursively(temporaryDirectory);
                throw error;
            }
        } catch (IOException | JSONException | IllegalArgumentException error) {
            call.reject("Nie udało się zapisać natywnego pakietu offline.", "NATIVE_OFFLINE_WRITE_FAILED", error);
        }
    }

    @PluginMethod
    public void delete(PluginCall call) {
        try {
            // Deleting an id that has nothing stored resolves normally, because deleteRecursively
            // returns at once for a missing path.
            deleteRecursively(snapshotDirectory(requiredId(call)));
            call.resolve();
        } catch (IOException error) {
            call.reject("Nie udało się usunąć natywnego pakietu offline.", "NATIVE_OFFLINE_DELETE_FAILED", error);
        }
    }

    /**
     * Only the manifest itself must parse. Entries that are not objects, or whose payload file is
     * gone, are left out, and a missing value becomes "".
     */
    private JSObject readStoredSnapshot(String id, File directory) throws IOException, JSONException {
        JSONObject manifest = readJson(new File(directory, MANIFEST_NAME));
        JSObject result = new JSObject();
        result.put("id", id);
        result.put("value", manifest.optString("value", ""));

        JSArray assets = new JSArray();
        JSONArray manifestAssets = manifest.optJSONArray("assets");
        if (manifestAssets != null) {
            for (int index = 0; index < manifestAssets.length(); index += 1) {
                JSONObject entry = manifestAssets.optJSONObject(index);
                if (entry == null) continue;
                // A missing fileName resolves to the directory itself, which the isFile check then
                // skips.
                File payload = new File(directory, entry.optString("fileName", ""));
                if (!payload.isFile()) continue;
                JSObject asset = new JSObject();
                asset.put("assetId", entry.optString("assetId", ""));
                asset.put("base64", Base64.encodeToString(readBytes(payload), Base64.NO_WRAP));
                asset.put("contentType", entry.optString("contentType", "application/octet-stream"));
                // The file's length is used only when the manifest has no sizeBytes.
                asset.put("sizeBytes", entry.optDouble("sizeBytes", payload.length()));
                asset.put("sourceUrl", entry.optString("sourceUrl", ""));
                assets.put(asset);
            }
        }
        result.put("assets", assets);
        return result;
    }

    /**
     * The directory is created on demand so every operation can resolve paths, and the operation
     * throws if it cannot be made.
     */
    private File storageDirectory() throws IOException {
        File directory = new File(getContext().getFilesDir(), DIRECTORY_NAME);
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Magazyn offline jest niedostępny.");
        }
        return directory;
    }

    private File snapshotDirectory(String id) throws IOException {
        return new File(storageDirectory(), safeId(id));
    }

    /**
     * The 240 limit counts UTF-16 chars, while safeId separately switches form by UTF-8 byte
     * count.
     */
    private String requiredId(PluginCall call) throws IOException {
        String id = call.getString("id", "");
        if (id.isEmpty() || id.length() > 240) {
            throw new IOException("Nieprawidłowy identyfikator pakietu offline.");
        }
        return id;
    }

    /**
     * A prefix plus URL-safe, unpadded, unwrapped base64 of the UTF-8 bytes turns any id into a
     * name without '/' or '='. Distinct ids still give distinct names. Example: "abc" gives
     * "s_YWJj". Ids over 150 bytes would pass the 255-byte file name limit with the temporary
     * suffix, so they take "u_" and their name-based UUID instead.
     */
    private static String safeId(String id) {
        byte[] bytes = id.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 150) return "u_" + UUID.nameUUIDFromBytes(bytes);
        return "s_" + Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static JSONObject readJson(File file) throws IOException, JSONException {
        return new JSONObject(new String(readBytes(file), StandardCharsets.UTF_8));
    }

    /**
     * Reads until read returns -1 and keeps the whole file in memory.
     */
    private static byte[] readBytes(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    private static void writeTextAtomically(File file, String text) throws IOException {
        writeBytesAtomically(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Bytes go to a sibling ".tmp" file and are synced to storage before the rename gives them the
     * final name. Any existing file is deleted first, since renameTo may not overwrite it.
     */
    private static void writeBytesAtomically(File file, byte[] bytes) throws IOException {
        File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(bytes);
            output.getFD().sync();
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("Nie można zastąpić pliku magazynu offline.");
        }
        if (!temporary.renameTo(file)) {
            throw new IOException("Nie można zatwierdzić pliku magazynu offline.");
        }
    }

    /**
     * Works depth-first, because a directory must be empty before File.delete succeeds. A missing
     * path returns quietly, and any entry that cannot be deleted throws.
     */
    private static void deleteRecursively(File file) throws IOException {
        if (!file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!file.delete()) {
            throw new IOException("Nie można usunąć magazynu offline.");
        }
    }
}
