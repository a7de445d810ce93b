/*
 * Native bridge methods that take a base64 PNG from the web layer and either share it through the
 * system chooser or save it to the device gallery. Both entry points first clean the file name and
 * decode the payload, so a missing or malformed image rejects the call before any file is written.
 * Sharing writes the bytes to a cache subfolder and hands them out as a FileProvider content URI
 * with a read grant. Saving uses MediaStore on Android 10 and later, and an app-specific pictures
 * folder on older versions.
 */
package app.sellalin;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@CapacitorPlugin(name = "NativeImageShare")
public final class NativeImageSharePlugin extends Plugin {
    private static final String IMAGE_MIME_TYPE = "image/png";
    private static final String PINWALK_DIRECTORY = "PinWalk";

    @PluginMethod
    public void shareImage(PluginCall call) {
        try {
            String fileName = safeFileName(call.getString("fileName"));
            byte[] bytes = decodeImage(call);
            // The cache copy keeps the cleaned name, so sharing again with the same name
            // overwrites the earlier file.
            File imageFile = writeCacheImage(fileName, bytes);

            // The authority is the package name plus ".fileprovider". getUriForFile throws
            // IllegalArgumentException when no provider with that authority covers the cache
            // folder, and the catch below turns that into a rejection.
            Uri imageUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", imageFile);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(IMAGE_MIME_TYPE);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, call.getString("title", "PinWalk"));

            String text = call.getString("text", "");
            String url = call.getString("url", "");
            // The newline and URL are added only when a URL is given, and the result is trimmed.
            // Example: text "" and url "u" gives "\nu", which is sent as "u". When both are empty,
            // no EXTRA_TEXT is set.
            String shareText = text + (url.isEmpty() ? "" : "\n" + url);
            if (!shareText.trim().isEmpty()) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText.trim());
            }

            // The same URI is also placed in ClipData so the read-permission flag carries through
            // the chooser to the app the user picks.
            shareIntent.setClipData(ClipData.newRawUri(fileName, imageUri));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(shareIntent, call.getString("dialogTitle", "Udostępnij spacer"));
            // NEW_TASK lets startActivity succeed even when the plugin context is not an Activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
            // Resolves as soon as the chooser is launched; it does not report whether the user
            // finished sharing.
            call.resolve();
        } catch (IllegalArgumentException | IOException error) {
            call.reject("Nie udało się udostępnić obrazu trasy.", "NATIVE_IMAGE_SHARE_FAILED", error);
        }
    }

    @PluginMethod
    public void saveImage(PluginCall call) {
        try {
            String fileName = safeFileName(call.getString("fileName"));
            byte[] bytes = decodeImage(call);
            // RELATIVE_PATH and IS_PENDING are only available in MediaStore from Android 10 (Q);
            // older versions write a plain file instead.
            Uri savedUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? saveToMediaStore(fileName, bytes)
                : saveToAppPictures(fileName, bytes);

            JSObject result = new JSObject();
            result.put("uri", savedUri.toString());
            call.resolve(result);
        } catch (IllegalArgumentException | IOException error) {
            call.reject("Nie udało się zapisać obrazu trasy.", "NATIVE_IMAGE_SAVE_FAILED", error);
        }
    }

    private byte[] decodeImage(PluginCall call) {
        String base64 = call.getString("base64");
        if (base64 == null || base64.isEmpty()) {
            throw new IllegalArgumentException("Brak danych obrazu.");
        }
        // Base64.decode throws IllegalArgumentException on malformed input, which both callers
        // catch and turn into a rejection.
        return Base64.decode(base64, Base64.DEFAULT);
    }

    private File writeCacheImage(String fileName, byte[] bytes) throws IOException {
        File cacheDirectory = new File(getContext().getCacheDir(), "shared-images");
        if (!cacheDirectory.exists() && !cacheDirectory.mkdirs()) {
            throw new IOException("Nie można przygotować katalogu udostępniania.");
        }

        File file = new File(cacheDirectory, fileName);
        try (OutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
        }
        return file;
    }

    /**
     * Inserts a pending row, streams the bytes into it, then clears IS_PENDING so other apps only
     * see the image once it is complete. If the write fails, the row is deleted so no empty
     * gallery entry remains.
     */
    private Uri saveToMediaStore(String fileName, byte[] bytes) throws IOException {
        ContentResolver resolver = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, IMAGE_MIME_TYPE);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + PINWALK_DIRECTORY);
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (uri == null) {
            throw new IOException("Android nie utworzył pliku obrazu.");
        }

        try (OutputStream output = resolver.openOutputStream(uri)) {
            if (output == null) {
                throw new IOException("Android nie otworzył pliku obrazu.");
            }
            output.write(bytes);
        } catch (IOException error) {
            resolver.delete(uri, null, null);
            throw error;
        }

        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return uri;
    }

    private Uri saveToAppPictures(String fileName, byte[] bytes) throws IOException {
        File picturesDirectory = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (picturesDirectory == null) {
            throw new IOException("Katalog obrazów jest niedostępny.");
        }

        File pinWalkDirectory = new File(picturesDirectory, PINWALK_DIRECTORY);
        if (!pinWalkDirectory.exists() && !pinWalkDirectory.mkdirs()) {
            throw new IOException("Nie można przygotować katalogu obrazów.");
        }

        File output = new File(pinWalkDirectory, fileName);
        try (OutputStream stream = new FileOutputStream(output)) {
            stream.write(bytes);
        }
        // Registers the file with the media index; the null callback means the URI is returned
        // without waiting for the scan.
        MediaScannerConnection.scanFile(getContext(), new String[] { output.getAbsolutePath() }, new String[] { IMAGE_MIME_TYPE }, null);
        return Uri.fromFile(output);
    }

    /**
     * Each character other than a letter, digit, '.', '_' or '-' becomes '-', which also removes
     * path separators. Null or empty input falls back to the default name, and ".png" is added
     * unless already present (checked case-insensitively). Names longer than 100 characters keep
     * only their last 100, so the extension survives. Example: "trasa 1" becomes "trasa-1.png".
     */
    private String safeFileName(String value) {
        String fileName = value == null ? "" : value.replaceAll("[^a-zA-Z0-9._-]", "-");
        if (fileName.isEmpty()) {
            fileName = "spacer-pinwalk.png";
        }
        if (!fileName.toLowerCase().endsWith(".png")) {
            fileName += ".png";
        }
        return fileName.length() > 100 ? fileName.substring(fileName.length() - 100) : fileName;
    }
}
