/*
 * Tests CvCameraActivity against the device that CameraScreen simulates. Each test builds the
 * activity over camera 0 and a 1920x1080 surface, feeds NV21 frames through the camera view's
 * preview callback, and checks what the view drew, the camera's focus settings, or the result the
 * activity returns. prepareDevice must run before the screen is built, because the activity opens
 * the camera and asks it for a preview size and focus areas when it starts.
 */
package com.tc.chan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CvCameraActivityTest {

    private CameraScreen screen;
    private byte[] page;

    @Before
    public void setUp() {
        CameraScreen.prepareDevice();
        screen = new CameraScreen(new Intent());
        // The test page as the camera would deliver it, in NV21 bytes; the tests that check whole
        // frames compare against this same page.
        page = CameraScreen.nv21(ProcessPassportImageTest.passportFrame());
    }

    /**
     * Flattens the bitmap row by row into ARGB ints, so pixel (x, y) is at y * width + x and whole
     * frames compare with assertArrayEquals.
     */
    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /** The camera frame with the activity's status text for the given state. */
    private int[] withStatus(byte[] nv21, int status) {
        // The expected frame goes through the same NV21 to RGBA conversion as the preview, so the
        // lossy colour round trip in CameraScreen.nv21 affects both sides of the comparison
        // equally.
        Mat expected = CameraScreen.toNv21Rgba(nv21);
        // The activity's own drawing method adds the status text, so the test checks where and
        // when the text is drawn rather than its exact look.
        screen.activity.addStatusText(expected, status);
        Bitmap bitmap = Bitmap.createBitmap(CameraScreen.WIDTH, CameraScreen.HEIGHT, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(expected, bitmap);
        return pixels(bitmap);
    }

    @Test
    public void previewIdlesUntilStartThenScans() throws Exception {
        // The camera picked the 1920-wide preview size that prepareDevice offered; feed and nv21
        // assume every frame is WIDTH x HEIGHT.
        assertEquals(CameraScreen.WIDTH, screen.camera().getParameters().getPreviewSize().width);

        // Before Start, each frame is shown unchanged apart from the stopped status.
        assertArrayEquals(withStatus(page, ConstantVariables.STATUS_STOPPED), pixels(screen.feed(page)));
        assertTrue(screen.startShown());

        screen.pressStart();
        assertFalse(screen.startShown());
        assertArrayEquals(withStatus(page, ConstantVariables.STATUS_SCANNING), pixels(screen.feed(page)));
    }

    @Test
    public void reportedRoisAreOutlinedWhileVerifying() throws Exception {
        screen.pressStart();
        // An all-white RGBA frame, so any pixel that is not white comes from the outlines drawn
        // over it.
        byte[] blank = CameraScreen.nv21(new Mat(CameraScreen.HEIGHT, CameraScreen.WIDTH, CvType.CV_8UC4,
                new Scalar(255, 255, 255, 255)));
        ProcessRoiData roi = new ProcessRoiData();
        roi.foundRoi = true;
        roi.roi1 = new org.opencv.core.Rect(200, 800, 1500, 60);
        roi.roi2 = new org.opencv.core.Rect(200, 900, 1500, 60);
        roi.rects1 = new java.util.ArrayList<>();
        roi.rects1.add(new org.opencv.core.Rect(210, 805, 30, 50));
        roi.rects2 = new java.util.ArrayList<>();
        roi.rects2.add(new org.opencv.core.Rect(260, 905, 30, 50));
        // The ROIs are reported directly, as the processing task would report them: roi1 covers
        // rows 800..859 and roi2 covers rows 900..959.
        screen.activity.updateRois(roi);

        Bitmap shown = screen.feed(blank);

        // Both points lie on the line outlines: the top edge of roi1 and the bottom edge of roi2
        // (900 + 60 = 960).
        assertNotEquals(Color.WHITE, shown.getPixel(900, 800));
        assertNotEquals(Color.WHITE, shown.getPixel(900, 960));
        // Both points lie on the character-box outlines, which must be exactly green: the top edge
        // of the box at x 210..240, y 805, and the bottom edge of the box at 905 + 50 = 955.
        assertEquals(Color.GREEN, shown.getPixel(225, 805));
        assertEquals(Color.GREEN, shown.getPixel(275, 955));
        // Row 880 falls between roi1's bottom edge (860) and roi2's top edge (900), so no outline
        // is drawn there.
        assertEquals(Color.WHITE, shown.getPixel(900, 880));
        int[] verifying = withStatus(blank, ConstantVariables.STATUS_VERIFYING);
        int[] scanning = withStatus(blank, ConstantVariables.STATUS_SCANNING);
        // The start index of pixel (1720, 30), that is 30 * 1920 + 1720 = 59320; the loop checks
        // the 200 pixels from there to the right edge, where the status text lies.
        int statusPixel = 30 * CameraScreen.WIDTH + CameraScreen.WIDTH - 200;
        boolean differs = false;
        for (int i = statusPixel; i < statusPixel + 200; i++) {
            assertEquals(verifying[i], pixels(shown)[i]);
            // Without this flag, a region where the verifying and scanning texts look the same
            // would pass without proving which state is shown.
            differs |= verifying[i] != scanning[i];
        }
        assertTrue(differs);
    }

    @Test
    public void touchFocusesTheCameraThere() {
        long now = SystemClock.uptimeMillis();
        // MTCameraView.focusOnTouch maps this point to x = 1440 * 2000 / 1920 - 1000 = 500 and y =
        // 270 * 2000 / 1080 - 1000 = -500.
        screen.view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1440, 270, 0));

        Camera camera = screen.camera();
        ShadowCamera shadow = shadowOf(camera);
        assertTrue(shadow.hasRequestedAutoFocus());
        Camera.Parameters parameters = camera.getParameters();
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        Rect area = parameters.getFocusAreas().get(0).rect;
        // The area is 200 units square around the touch (left 400, top -600, right 600, bottom
        // -400), so the test checks that it contains the point rather than comparing exact edges.
        assertTrue(area.contains(500, -500));
    }

    @Test
    public void aReadPassportIsReturnedWithItsPhoto() throws Exception {
        screen.pressStart();
        ProcessPassportData data = new ProcessPassportData();
        data.found = true;
        data.firstName = "ERIKA";
        data.lastName = "MUSTERMANN";
        data.country = "Germany";
        data.documentNo = "";
        data.dateOfBirth = "640812";
        data.expiryDate = "270228";
        data.passportNo = "C01X00T47";
        data.sex = "F";
        // The result is reported directly, as the processing task would report it; the checks
        // below run only after a frame has been fed and the main looper has idled.
        screen.activity.processFinish(data);

        screen.feed(page);

        assertTrue(screen.activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.activity).getResultCode());
        Bundle result = shadowOf(screen.activity).getResultIntent().getExtras();
        assertEquals("ERIKA", result.getString("FirstName"));
        assertEquals("MUSTERMANN", result.getString("LastName"));
        assertEquals("Germany", result.getString("Country"));
        // An empty document number is passed through as an empty string.
        assertEquals("", result.getString("DocumentNo"));
        assertEquals("640812", result.getString("DateOfBirth"));
        assertEquals("270228", result.getString("ExpiryDate"));
        assertEquals("C01X00T47", result.getString("PassportNo"));
        assertEquals("F", result.getString("Sex"));
        File photo = new File(result.getString("Photo"));
        // The photo is saved under DCIM/Camera/1Reg at the full camera size.
        assertTrue(photo.getPath(), photo.getParent().endsWith("DCIM/Camera/1Reg"));
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(CameraScreen.WIDTH, saved.getWidth());
        assertEquals(CameraScreen.HEIGHT, saved.getHeight());
    }
}
