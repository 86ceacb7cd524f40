/*
 * Runs ProcessPassportImage on RGBA frames the size of the camera frame and records what it
 * reports through its AsyncResponse delegate: every ROI update and the final result. The tests
 * cover the test page, a tilted page, a faint MRZ beside a tilted photo, and a blank frame. They
 * also check that no log message contains the person's data and that both OCR engines have been
 * ended after a run. One more test checks the gamma helper on single pixels.
 */
package com.tc.chan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ProcessPassportImageTest {

    /** Records what the task reports, as CvCameraActivity receives it. */
    static class Recorder implements AsyncResponse {
        /**
         * Every ROI update, in the order it arrives; tests read the last one as the update that
         * led to the result.
         */
        final List<ProcessRoiData> rois = new ArrayList<>();
        ProcessPassportData result;

        @Override
        public void processFinish(ProcessPassportData obj) {
            // Only the latest result is kept, so when one test runs the task twice, this holds the
            // second run's result.
            result = obj;
        }

        @Override
        public void updateRois(ProcessRoiData roiData) {
            rois.add(roiData);
        }
    }

    /** The test page as the camera's RGBA frame. */
    static Mat passportFrame() {
        // The classpath image is read in BGR order and converted to RGBA to match camera frames;
        // CvCameraActivityTest uses this frame as well.
        String path = ProcessPassportImageTest.class.getResource("/passport.png").getPath();
        Mat rgba = new Mat();
        Imgproc.cvtColor(Imgcodecs.imread(path), rgba, Imgproc.COLOR_BGR2RGBA);
        return rgba;
    }

    private final Recorder recorder = new Recorder();
    private ProcessPassportImage task;

    @Before
    public void setUp() {
        // The OpenCV native library has to be loaded before any Mat is created.
        assertTrue(OpenCVLoader.initDebug());
    }

    private ProcessPassportData run(Mat frame) throws Exception {
        // A new task is built for every run, while the recorder is shared across the runs in one
        // test.
        task = new ProcessPassportImage();
        task.mContext = RuntimeEnvironment.getApplication();
        task.delegate = recorder;
        task.execute(frame);
        // get blocks until the background work is done; idling the main looper then delivers the
        // callbacks posted to the main thread, so the recorder is filled before run returns.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return recorder.result;
    }

    @Test
    public void readsTheMrzOfAPassportFrame() throws Exception {
        ProcessPassportData data = run(passportFrame());

        ProcessRoiData roi = recorder.rois.get(recorder.rois.size() - 1);
        assertTrue(roi.foundRoi);
        assertTrue(roi.roi1.y < roi.roi2.y);
        // The first line must span more than 70% of the frame width, that is, more than 1344
        // pixels.
        assertTrue(roi.roi1.width > 1920 * 0.7);
        assertFalse(roi.rects1.isEmpty());
        assertFalse(roi.rects2.isEmpty());
        // The first character box of each line must start inside that line's ROI.
        assertTrue(roi.roi1.contains(roi.rects1.get(0).tl()));
        assertTrue(roi.roi2.contains(roi.rects2.get(0).tl()));

        assertTrue(data.found);
        assertEquals("ERIKA", data.firstName);
        assertEquals("MUSTERMANN", data.lastName);
        assertEquals("Germany", data.country);
        assertEquals("640812", data.dateOfBirth);
        assertEquals("270228", data.expiryDate);
        assertEquals("F", data.sex);
        assertEquals("C01X00T47", data.passportNo);

        // No log message may contain the scanned surname or birth date.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains("MUSTERMANN") || item.msg.contains("640812"));
        // Each engine is expected to throw IllegalStateException when asked for text, as it does
        // once it has been ended.
        for (TessBaseAPI engine : new TessBaseAPI[] {task.baseApi, task.baseApi2})
            assertThrows(IllegalStateException.class, engine::getUTF8Text);
    }

    @Test
    public void linesAreReadWhereTheyWereFound() throws Exception {
        // found on the straightened mask of a page tilted by 3 degrees
        Mat page = passportFrame();
        Mat tilted = new Mat();
        // The page is turned 3 degrees about the frame centre (960, 540); replicated borders avoid
        // dark corners that could be taken for structure.
        Imgproc.warpAffine(page, tilted, Imgproc.getRotationMatrix2D(new Point(960, 540), 3, 1), page.size(),
                Imgproc.INTER_LINEAR, Core.BORDER_REPLICATE);
        assertEquals("MUSTERMANN", run(tilted).lastName);

        // a faint MRZ, found only by the second attempt on the unturned mask, beside a tilted photo
        Mat mrz = page.submat(new Rect(0, 820, 1920, 200));
        // Each MRZ pixel becomes 0.15 times itself plus 0.85 times the paper colour, leaving 15%
        // of the original contrast.
        Core.addWeighted(mrz, 0.15, new Mat(mrz.size(), mrz.type(), new Scalar(237, 233, 222, 255)), 0.85, 0, mrz);
        Point[] photo = new Point[4];
        // The photo is a dark 400x500 block centred at (1500, 350) and turned 10 degrees.
        new RotatedRect(new Point(1500, 350), new Size(400, 500), 10).points(photo);
        Imgproc.fillPoly(page, Collections.singletonList(new MatOfPoint(photo)), new Scalar(60, 60, 80, 255));
        assertEquals("MUSTERMANN", run(page).lastName);
    }

    @Test
    public void aFrameWithoutMrzFindsNothing() throws Exception {
        // A uniform paper-coloured frame with no text at all.
        Mat blank = new Mat(1080, 1920, org.opencv.core.CvType.CV_8UC4, new Scalar(230, 225, 210, 255));
        ProcessPassportData data = run(blank);

        // Even with nothing found, a result is still reported, with found set to false.
        assertNotNull(data);
        assertFalse(data.found);
        for (ProcessRoiData roi : recorder.rois)
            assertFalse(roi.foundRoi);
    }

    @Test
    public void gammaTwoBrightensEachChannelAndKeepsAlpha() {
        Bitmap original = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        original.setPixel(0, 0, Color.argb(255, 64, 0, 255));
        original.setPixel(1, 0, Color.argb(255, 0, 64, 16));

        // The expected values follow 255 * (v / 255)^(1 / gamma): 64 with gamma 2 gives about
        // 127.8, kept as 128. The values 0 and 255 do not change, and gamma 1 leaves blue 16 as it
        // is.
        Bitmap result = ProcessPassportImage.doGamma(original, 2, 2, 1);

        assertEquals(Color.argb(255, 128, 0, 255), result.getPixel(0, 0));
        assertEquals(Color.argb(255, 0, 128, 16), result.getPixel(1, 0));
        // The source bitmap must stay unchanged, so the result is a separate bitmap.
        assertEquals(Color.argb(255, 64, 0, 255), original.getPixel(0, 0));
    }
}
