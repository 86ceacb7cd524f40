/*
 * Tests R1OcrPlugin's Cordova actions without a web view. A bare AppCompatActivity hosts
 * CordovaInterfaceImpl, the plugin is initialised as the plugin manager would do it, and
 * RecordingCallback captures what would be sent to JavaScript. startOcr with mode 0 starts
 * CvCameraActivity with request code 1010. A scan result reaches the plugin either through
 * cordova.onActivityResult or by calling the plugin directly, and it is sent on as JSON with the
 * callback kept.
 */
package com.tc.chan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class R1OcrPluginTest {

    /** Stands in for the web view: records what the plugin sends to JavaScript. */
    static class RecordingCallback extends CallbackContext {
        /**
         * The results, in the order the plugin sent them.
         */
        final List<PluginResult> results = new ArrayList<>();

        RecordingCallback() {
            // Passing a null web view works because sendPluginResult is overridden and never
            // forwards anything.
            super("R1OcrPlugin0", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }
    }

    private AppCompatActivity host;
    private CordovaInterfaceImpl cordova;
    private R1OcrPlugin plugin;
    private RecordingCallback callback;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(AppCompatActivity.class).get();
        cordova = new CordovaInterfaceImpl(host);
        plugin = new R1OcrPlugin();
        // No web view is passed; none of the actions tested here needs one.
        plugin.privateInitialize("R1OcrPlugin", cordova, null, new CordovaPreferences());
        callback = new RecordingCallback();
    }

    private boolean execute(String action, String arg) throws Exception {
        // Every action receives its single argument as the first element of the JSON array.
        return plugin.execute(action, new JSONArray().put(arg), callback);
    }

    /** The object that JavaScript gets: a PluginResult's message is the JSON-encoded string. */
    static JSONObject json(PluginResult result) throws Exception {
        return new JSONObject(new JSONArray("[" + result.getMessage() + "]").getString(0));
    }

    /**
     * The extras use the keys that CvCameraActivity returns, and the test passes the sex in as M
     * or F.
     */
    static Intent scanResult(String sex) {
        Intent data = new Intent();
        data.putExtra("FirstName", "ANNA MARIA");
        data.putExtra("LastName", "MUSTERFRAU");
        data.putExtra("Country", "Germany");
        data.putExtra("DocumentNo", "");
        data.putExtra("DateOfBirth", "740812");
        data.putExtra("ExpiryDate", "300101");
        data.putExtra("PassportNo", "C01X00T47");
        data.putExtra("Sex", sex);
        data.putExtra("Photo", "/sdcard/DCIM/Camera/1Reg/Img_1.png");
        return data;
    }

    @Test
    public void echoAndGetResultShowTheTextAsToast() throws Exception {
        assertTrue(execute("echo", "hello"));
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertTrue(execute("getResult", "result text"));
        assertEquals("result text", ShadowToast.getTextOfLatestToast());
        // echo and getResult only show a toast and send nothing to JavaScript.
        assertTrue(callback.results.isEmpty());
    }

    @Test
    public void startOcrModeZeroStartsTheCameraForResult() throws Exception {
        assertTrue(execute("startOcr", "0"));
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(CvCameraActivity.class.getName(), started.intent.getComponent().getClassName());
        // Because startOcr goes through Cordova, the plugin is registered as the activity-result
        // callback; the true result below shows that Cordova found it for code 1010.
        assertEquals(1010, started.requestCode);

        // the plugin is the activity-result callback: Cordova hands the result to it
        assertTrue(cordova.onActivityResult(1010, Activity.RESULT_OK, scanResult("M")));
        assertEquals(1, callback.results.size());
    }

    @Test
    public void startOcrOtherModeOnlyShowsAToast() throws Exception {
        assertTrue(execute("startOcr", "1"));
        // Any mode other than 0 shows this toast and starts no activity, so Cordova has no
        // callback registered and returns false.
        assertEquals("Unable to startOCT with mode 1!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertFalse(cordova.onActivityResult(1010, Activity.RESULT_OK, scanResult("M")));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        // False is what Cordova reports to JavaScript as an invalid action.
        assertFalse(execute("other", "x"));
    }

    @Test
    public void scanResultGoesToJavaScriptAsKeptJson() throws Exception {
        execute("startOcr", "0");
        // The plugin is called directly, twice; because the callback is kept, both results are
        // recorded.
        plugin.onActivityResult(1010, Activity.RESULT_OK, scanResult("F"));
        plugin.onActivityResult(1010, Activity.RESULT_OK, scanResult("M"));

        assertEquals(2, callback.results.size());
        PluginResult result = callback.results.get(0);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // keepCallback leaves the JavaScript callback open for later results.
        assertTrue(result.getKeepCallback());
        JSONObject json = json(result);
        // The JSON keys Firstname and Lastname are spelled differently from the intent extras
        // FirstName and LastName.
        assertEquals("ANNA MARIA", json.getString("Firstname"));
        assertEquals("MUSTERFRAU", json.getString("Lastname"));
        assertEquals("Germany", json.getString("Country"));
        assertEquals("", json.getString("DocumentNo"));
        assertEquals("740812", json.getString("DateOfBirth"));
        assertEquals("300101", json.getString("ExpiryDate"));
        assertEquals("C01X00T47", json.getString("PassportNo"));
        // The sex F becomes Female here, and M becomes Male in the second result.
        assertEquals("Female", json.getString("Sex"));
        assertEquals("/sdcard/DCIM/Camera/1Reg/Img_1.png", json.getString("Photo"));
        assertEquals("Male", json(callback.results.get(1)).getString("Sex"));
    }

    @Test
    public void otherRequestCodesAndScansWithoutResult() throws Exception {
        execute("startOcr", "0");
        // A result under another request code sends nothing.
        plugin.onActivityResult(1011, Activity.RESULT_OK, scanResult("F"));
        assertTrue(callback.results.isEmpty());

        // Each of these three calls is expected to add one ERROR result with the same message: no
        // data, a cancelled scan, and a result code other than RESULT_OK.
        plugin.onActivityResult(42, Activity.RESULT_OK, null);
        plugin.onActivityResult(1010, Activity.RESULT_CANCELED, null);
        plugin.onActivityResult(1010, Activity.RESULT_FIRST_USER, scanResult("F"));
        assertEquals(3, callback.results.size());
        for (PluginResult result : callback.results) {
            assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
            assertEquals("\"no params returned successfully\"", result.getMessage());
        }
    }
}
