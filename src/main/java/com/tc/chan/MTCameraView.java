package com.tc.chan;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.JavaCameraView;

/**
 * Camera view of CvCameraActivity: OpenCV's JavaCameraView that can focus at a touched point.
 */
public class MTCameraView extends JavaCameraView {

    private static final String TAG = "MTCameraView";

    // half the side of the focus area, in the camera's -1000..1000 coordinates
    private static final int FOCUS_AREA_HALF = 100;

    public MTCameraView(Context context, int cameraId) {
        super(context, cameraId);
        // CameraBridgeViewBase starts the camera only once permission is granted; the manifest
        // asks for it.
        setCameraPermissionGranted();
    }

    /**
     * Maps the touched point from view pixels to the camera's -1000..1000 space, sets a focus
     * area around it and starts auto focus. Does nothing while no camera is open.
     */
    public void focusOnTouch(MotionEvent event) {
        if (mCamera == null || getWidth() == 0 || getHeight() == 0)
            return;

        int x = Math.round(event.getX() * 2000 / getWidth()) - 1000;
        int y = Math.round(event.getY() * 2000 / getHeight()) - 1000;
        int left = Math.max(-1000, Math.min(1000 - 2 * FOCUS_AREA_HALF, x - FOCUS_AREA_HALF));
        int top = Math.max(-1000, Math.min(1000 - 2 * FOCUS_AREA_HALF, y - FOCUS_AREA_HALF));
        Rect focusRect = new Rect(left, top, left + 2 * FOCUS_AREA_HALF, top + 2 * FOCUS_AREA_HALF);

        List<Camera.Area> focusAreas = new ArrayList<>();
        focusAreas.add(new Camera.Area(focusRect, 1000));

        try {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            if (parameters.getMaxNumFocusAreas() > 0)
                parameters.setFocusAreas(focusAreas);
            mCamera.setParameters(parameters);
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    Log.d(TAG, String.format("autoFocus success=%b", success));
                }
            });
        } catch (RuntimeException e) {
            Log.e(TAG, "focusOnTouch failed", e);
        }
    }
}
