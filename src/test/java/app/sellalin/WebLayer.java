package app.sellalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Calls the plugins as the web layer does: each message goes in through MainActivity's
 * androidBridge JavaScript interface, and each answer comes back as window.Capacitor.fromNative(…).
 */
final class WebLayer {
    private static final String ANSWER_PREFIX = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    private final Bridge bridge = activity.getBridge();
    private final MessageHandler handler =
            (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    private int callbackCount;

    /** Sends a call and returns its callback id, once the plugin has handled it. */
    String send(String pluginId, String methodName, String options) throws Exception {
        String callbackId = "call" + ++callbackCount;
        handler.postMessage(new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", new JSONObject(options))
                .toString());
        settle();
        return callbackId;
    }

    /** Sends a call and returns the answer to it. */
    JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return answer(send(pluginId, methodName, options));
    }

    /** Waits for the plugins' thread to finish what it was given, then runs the main looper. */
    void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        assertTrue("the plugin thread is stuck", done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last answer sent to the web layer, which must be one for callbackId. */
    JSONObject answer(String callbackId) throws Exception {
        String script = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        assertTrue(script, script != null && script.startsWith(ANSWER_PREFIX));
        JSONObject answer = new JSONObject(script.substring(ANSWER_PREFIX.length(), script.length() - 1));
        assertEquals(callbackId, answer.getString("callbackId"));
        return answer;
    }

    /** The data of a successful answer. */
    static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
    }

    /** The error code of a rejected answer. */
    static String errorCode(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), !answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }
}
