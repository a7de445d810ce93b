/*
 * Tests the NativeOfflineStorage plugin, which keeps snapshots under ids in an offline-snapshots
 * folder under the app's files dir. Each snapshot holds a string value and a list of base64
 * assets. The tests write with put and read back with get, list and delete, all through WebLayer
 * calls. They also check that a rejected put leaves the earlier snapshot and folder count
 * unchanged, that an unknown id reads as empty, and that list skips a folder whose manifest.json
 * cannot be parsed.
 */
package app.sellalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineStorageTest {
    private static final String PLUGIN = "NativeOfflineStorage";
    /**
     * The asset bytes need not form an image; the tests only check that the same base64 string
     * comes back.
     */
    private static final String TILE = Base64.encodeToString("kafelek".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

    private final WebLayer web = new WebLayer();

    @After
    public void closeApp() {
        web.controller.destroy();
    }

    @Test
    public void putStoresTheSnapshotThatGetReturns() throws Exception {
        // The value is JSON text, but it is stored and returned as an opaque string and compared
        // verbatim.
        put("map/1", "{\"zoom\":14}", asset("tile-1", TILE));

        JSONObject stored = get("map/1");
        assertEquals("{\"zoom\":14}", stored.getString("value"));
        JSONObject asset = stored.getJSONArray("assets").getJSONObject(0);
        assertEquals("tile-1", asset.getString("assetId"));
        assertEquals(TILE, asset.getString("base64"));
        assertEquals("image/png", asset.getString("contentType"));
    }

    @Test
    public void aRejectedPutLeavesTheEarlierSnapshot() throws Exception {
        put("map/1", "first", asset("tile-1", TILE));

        // A put with an empty value string must be rejected with the write error code.
        String emptyValue = "{\"id\":\"map/1\",\"value\":\"\"}";
        assertEquals("NATIVE_OFFLINE_WRITE_FAILED", WebLayer.errorCode(web.call(PLUGIN, "put", emptyValue)));
        // The second asset has an id but no base64 or content type, so the whole put must fail
        // even though the first asset is valid.
        JSONObject incomplete = new JSONObject().put("id", "map/1").put("value", "second")
                .put("assets", new JSONArray().put(asset("tile-2", TILE)).put(new JSONObject().put("assetId", "tile-3")));
        assertEquals("NATIVE_OFFLINE_WRITE_FAILED", WebLayer.errorCode(web.call(PLUGIN, "put", incomplete.toString())));

        JSONObject stored = get("map/1");
        assertEquals("first", stored.getString("value"));
        assertEquals(1, stored.getJSONArray("assets").length());
        // Exactly one folder remaining shows that neither failed put left a partial snapshot
        // folder behind.
        assertEquals(1, new File(RuntimeEnvironment.getApplication().getFilesDir(), "offline-snapshots").list().length);
    }

    @Test
    public void getOfAnUnknownIdIsEmptyAndOfAnEmptyIdIsRejected() throws Exception {
        JSONObject missing = get("never");
        // An unknown id is not an error: value comes back as JSON null and assets as an empty
        // array.
        assertTrue(missing.isNull("value"));
        assertEquals(0, missing.getJSONArray("assets").length());
        assertEquals("NATIVE_OFFLINE_READ_FAILED", WebLayer.errorCode(web.call(PLUGIN, "get", "{\"id\":\"\"}")));
    }

    @Test
    public void listReturnsEveryStoredSnapshotAndSkipsADamagedOne() throws Exception {
        put("map/1", "one");
        put("map/2", "two");
        // The s_broken folder poses as a stored snapshot whose manifest holds invalid JSON; list
        // must skip it rather than fail the whole call.
        File damaged = new File(RuntimeEnvironment.getApplication().getFilesDir(), "offline-snapshots/s_broken");
        assertTrue(damaged.mkdirs());
        try (FileWriter writer = new FileWriter(new File(damaged, "manifest.json"))) {
            writer.write("{not json");
        }

        JSONArray snapshots = WebLayer.data(web.call(PLUGIN, "list", "{}")).getJSONArray("snapshots");
        assertEquals(2, snapshots.length());
        String values = snapshots.getJSONObject(0).getString("value") + snapshots.getJSONObject(1).getString("value");
        // List order is not fixed, so both orders of the two values are accepted.
        assertTrue(values, values.equals("onetwo") || values.equals("twoone"));
    }

    @Test
    public void deleteRemovesTheSnapshot() throws Exception {
        put("map/1", "one");

        WebLayer.data(web.call(PLUGIN, "delete", "{\"id\":\"map/1\"}"));

        assertTrue(get("map/1").isNull("value"));
    }

    private void put(String id, String value, JSONObject... assets) throws Exception {
        // new JSONArray(assets) builds the array from the varargs, so a put with no assets given
        // sends an empty array.
        JSONObject options = new JSONObject().put("id", id).put("value", value).put("assets", new JSONArray(assets));
        WebLayer.data(web.call(PLUGIN, "put", options.toString()));
    }

    private JSONObject get(String id) throws Exception {
        return WebLayer.data(web.call(PLUGIN, "get", new JSONObject().put("id", id).toString()));
    }

    private static JSONObject asset(String assetId, String base64) throws Exception {
        return new JSONObject().put("assetId", assetId).put("base64", base64).put("contentType", "image/png");
    }
}
