package com.tc.chan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The scan example: runs the whole chain on a passport image, with Cordova's part (the plugin
 * manager, CordovaActivity's result hand-over) and the device's part (camera frames, display,
 * surface) played here. Run it on any image with
 * {@code mvn -B test -Dtest=ScanExample -Dpassport=path/to/page.png}; without an image it scans the
 * test page and checks what JavaScript gets.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

    private static final int MAX_FRAMES = 400;

    /** The image fitted into the camera's frame, as RGBA. */
    private static Mat cameraView(String path) {
        Mat image = Imgcodecs.imread(path);
        if (image.empty())
            throw new IllegalArgumentException("cannot read the image " + path);
        double scale = Math.min((double) CameraScreen.WIDTH / image.cols(), (double) CameraScreen.HEIGHT / image.rows());
        Mat fitted = new Mat();
        Imgproc.resize(image, fitted, new Size(Math.floor(image.cols() * scale), Math.floor(image.rows() * scale)));
        int padX = CameraScreen.WIDTH - fitted.cols();
        int padY = CameraScreen.HEIGHT - fitted.rows();
        Core.copyMakeBorder(fitted, fitted, padY / 2, padY - padY / 2, padX / 2, padX - padX / 2, Core.BORDER_REPLICATE);
        Mat rgba = new Mat();
        Imgproc.cvtColor(fitted, rgba, Imgproc.COLOR_BGR2RGBA);
        return rgba;
    }

    @Test
    public void scan() throws Exception {
        String passport = System.getProperty("passport", "");
        boolean testPage = passport.isEmpty();
        if (testPage)
            passport = ScanExample.class.getResource("/passport.png").getPath();
        OpenCVLoader.initDebug();
        byte[] frame = CameraScreen.nv21(cameraView(passport));

        // Cordova's part: the host activity, the plugin as PluginManager initializes it, the call
        CameraScreen.prepareDevice();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).get();
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(host);
        R1OcrPlugin plugin = new R1OcrPlugin();
        plugin.privateInitialize("R1OcrPlugin", cordova, null, new CordovaPreferences());
        R1OcrPluginTest.RecordingCallback callback = new R1OcrPluginTest.RecordingCallback();
        plugin.execute("startOcr", new JSONArray().put("0"), callback);

        // the device's part: the camera screen the plugin started, Start pressed, frames fed
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        CameraScreen screen = new CameraScreen(started.intent);
        screen.pressStart();
        for (int i = 0; i < MAX_FRAMES && !screen.activity.isFinishing(); i++) {
            screen.feed(frame);
            Thread.sleep(20);
        }

        System.out.println("passport image: " + passport);
        if (!screen.activity.isFinishing()) {
            System.out.println("no passport read");
            assertFalse("the test page was not read", testPage);
            return;
        }
        // CordovaActivity hands the result on to the plugin that started the activity
        ShadowActivity finished = shadowOf(screen.activity);
        cordova.onActivityResult(started.requestCode, finished.getResultCode(), finished.getResultIntent());
        for (PluginResult result : callback.results) {
            JSONObject json = R1OcrPluginTest.json(result);
            System.out.println("to JavaScript: " + json);
            // the device's storage goes with the test: the photo is kept under target/scan
            File photo = new File(json.getString("Photo"));
            File kept = new File("target/scan", photo.getName());
            kept.getParentFile().mkdirs();
            Files.copy(photo.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("photo: " + photo + " (copied to " + kept + ")");
        }

        if (testPage) {
            assertEquals(1, callback.results.size());
            JSONObject json = R1OcrPluginTest.json(callback.results.get(0));
            assertEquals("ERIKA", json.getString("Firstname"));
            assertEquals("MUSTERMANN", json.getString("Lastname"));
            assertEquals("Germany", json.getString("Country"));
            assertEquals("640812", json.getString("DateOfBirth"));
            assertEquals("270228", json.getString("ExpiryDate"));
            assertEquals("C01X00T47", json.getString("PassportNo"));
            assertEquals("Female", json.getString("Sex"));
        }
    }
}
