/*
 * Exercises the NativeImageShare plugin through WebLayer, which posts JSON calls into a running
 * MainActivity's bridge and reads the answers back. Each test sends a base64 image with a file
 * name and then checks what Robolectric recorded. Sharing should leave a cached file and a started
 * chooser. Saving should leave an insert and an update in the media content resolver. Both tests
 * end with a call that lacks base64 data and assert its error code, and the @After hook destroys
 * the activity that WebLayer built.
 */
package app.sellalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageShareTest {
    private static final String PLUGIN = "NativeImageShare";
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2};
    /**
     * NO_WRAP gives a single-line string with no line breaks, which is the form passed as the
     * base64 option.
     */
    private static final String BASE64 = Base64.encodeToString(PNG, Base64.NO_WRAP);

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per test method, so each test gets its own freshly launched
     * MainActivity and bridge.
     */
    private final WebLayer web = new WebLayer();

    @After
    public void closeApp() {
        web.controller.destroy();
    }

    @Test
    public void shareImageOffersTheCachedPngThroughTheFileProviderAndNeedsData() throws Exception {
        WebLayer.data(web.call(PLUGIN, "shareImage", new JSONObject()
                .put("base64", BASE64).put("fileName", "my walk").put("title", "Spacer")
                .put("text", "Zobacz trasę").put("url", "https://example.org/t/1").toString()));

        // The expected path shows the file name option "my walk" stored as "my-walk.png": the
        // space becomes a hyphen and the extension is added, inside shared-images under the cache
        // dir.
        File cached = new File(application.getCacheDir(), "shared-images/my-walk.png");
        assertArrayEquals(PNG, Files.readAllBytes(cached.toPath()));
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("app.sellalin.fileprovider", stream.getAuthority());
        // Reading back through the content resolver proves the provider URI resolves to the cached
        // bytes, not merely that an intent was built.
        try (InputStream input = application.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(PNG, input.readAllBytes());
        }
        assertEquals("Spacer", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text and url options are joined with a newline into EXTRA_TEXT, while title becomes
        // the subject.
        assertEquals("Zobacz trasę\nhttps://example.org/t/1", send.getStringExtra(Intent.EXTRA_TEXT));
        // Without the read-grant flag, the app picked from the chooser could not open the content
        // URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A call with only a file name and no base64 is rejected, and the next assertion confirms
        // no chooser was started for it.
        assertEquals("NATIVE_IMAGE_SHARE_FAILED", WebLayer.errorCode(web.call(PLUGIN, "shareImage", "{\"fileName\":\"a\"}")));
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void saveImagePutsThePngIntoTheGalleryAndNeedsData() throws Exception {
        JSONObject result = WebLayer.data(web.call(PLUGIN, "saveImage",
                new JSONObject().put("base64", BASE64).put("fileName", "my walk").toString()));

        ContentResolver resolver = application.getContentResolver();
        Uri uri = Uri.parse(result.getString("uri"));
        try (InputStream input = resolver.openInputStream(uri)) {
            assertArrayEquals(PNG, input.readAllBytes());
        }
        // The resolver records each insert; the first one holds the values the plugin chose, the
        // hyphenated display name and a relative path under Pictures.
        ContentValues values = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals("my-walk.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("Pictures/PinWalk", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // An update setting IS_PENDING to 0 must follow the write, marking the gallery entry as
        // finished.
        assertEquals(0, (int) shadowOf(resolver).getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.Images.Media.IS_PENDING));
        // An empty options object carries no image data, so saving fails with its own error code.
        assertEquals("NATIVE_IMAGE_SAVE_FAILED", WebLayer.errorCode(web.call(PLUGIN, "saveImage", "{}")));
    }
}
