package com.tc.chan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.lang.reflect.Field;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.JavaCameraView;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the device's part for CvCameraActivity under Robolectric: a 1920x1080 display, camera 0
 * offering a 1920x1080 preview, the shutter sound, the window's surface, and NV21 frames handed to
 * the camera view's preview callback as the camera gives them.
 */
class CameraScreen {
    static final int WIDTH = 1920;
    static final int HEIGHT = 1080;

    final ActivityController<CvCameraActivity> controller;
    final CvCameraActivity activity;
    final MTCameraView view;
    final Button startButton;

    static void prepareDevice() {
        RuntimeEnvironment.setQualifiers("w" + WIDTH + "dp-h" + HEIGHT + "dp-land-mdpi");
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera camera = Camera.open(0);
        shadowOf(camera.getParameters()).addSupportedPreviewSize(WIDTH, HEIGHT);
        shadowOf(camera.getParameters()).setMaxNumFocusAreas(1);
        camera.release();
        Context app = RuntimeEnvironment.getApplication();
        int shutter = app.getResources().getIdentifier("shutter", "raw", app.getPackageName());
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + shutter),
                new ShadowMediaPlayer.MediaInfo(150, 0));
    }

    CameraScreen(Intent intent) {
        controller = Robolectric.buildActivity(CvCameraActivity.class, intent).setup();
        activity = controller.get();
        idleMain();
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        view = (MTCameraView) content.getChildAt(0);
        startButton = (Button) content.getChildAt(1);
        // the window's surface comes up
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Camera camera() {
        return (Camera) field(JavaCameraView.class, "mCamera");
    }

    /** The RGBA frame as the preview hands an NV21 camera frame to the listener. */
    static Mat toNv21Rgba(byte[] nv21) {
        Mat yuv = new Mat(HEIGHT * 3 / 2, WIDTH, org.opencv.core.CvType.CV_8UC1);
        yuv.put(0, 0, nv21);
        Mat rgba = new Mat();
        Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
        return rgba;
    }

    /** An RGBA image of the camera's size as the camera's NV21 bytes. */
    static byte[] nv21(Mat rgba) {
        Mat i420 = new Mat();
        Imgproc.cvtColor(rgba, i420, Imgproc.COLOR_RGBA2YUV_I420);
        byte[] planar = new byte[WIDTH * HEIGHT * 3 / 2];
        i420.get(0, 0, planar);
        byte[] nv21 = new byte[planar.length];
        int luma = WIDTH * HEIGHT;
        int quarter = luma / 4;
        System.arraycopy(planar, 0, nv21, 0, luma);
        for (int i = 0; i < quarter; i++) {
            nv21[luma + 2 * i] = planar[luma + quarter + i];
            nv21[luma + 2 * i + 1] = planar[luma + i];
        }
        return nv21;
    }

    /**
     * Gives one frame to the camera's preview callback, waits until the view's worker has handed
     * it to the activity and drawn it, runs what that posted to the main thread, and returns what
     * the preview shows.
     */
    Bitmap feed(byte[] nv21) throws InterruptedException {
        shadowOf(camera()).invokePreviewCallback(nv21);
        Thread worker = (Thread) field(JavaCameraView.class, "mThread");
        long deadline = System.currentTimeMillis() + 10000;
        while ((Boolean) field(JavaCameraView.class, "mCameraFrameReady")
                || worker.getState() != Thread.State.WAITING) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("the camera view delivered no frame");
            Thread.sleep(2);
        }
        idleMain();
        return ((Bitmap) field(CameraBridgeViewBase.class, "mCacheBitmap")).copy(Bitmap.Config.ARGB_8888, false);
    }

    void pressStart() {
        startButton.performClick();
    }

    boolean startShown() {
        return startButton.getVisibility() == View.VISIBLE;
    }

    private Object field(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
