/*
 * Runs a full-screen camera screen that scans a passport. After the Start button is pressed,
 * onCameraFrame hands preview frames to a ProcessPassportImage task and draws status text plus any
 * line and character boxes it reports. The task answers through processFinish and updateRois,
 * which fill the shared processPassportData and processRoiData that the frame code reads. onResume
 * must first run the OpenCV loader callback, because that callback creates the task and both data
 * objects. Once data is found, the frame is saved as a PNG and the fields are returned in the
 * result intent.
 */
package com.tc.chan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.CLAHE;
import org.opencv.imgproc.Imgproc;

public class CvCameraActivity extends Activity implements CameraBridgeViewBase.CvCameraViewListener2, View.OnTouchListener, AsyncResponse, View.OnClickListener {

    private static final String TAG = "CVCameraActivity";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_CAMERA_INDEX = "cameraIndex";
    private static final String STATE_IMAGE_SIZE_INDEX = "imageSizeIndex";
    private MTCameraView mCameraView;
    private int mImageSizeIndex;

    private List<Camera.Size> mSupportedImageSizes;
    private int mNumCameras;
    private int mCameraIndex;

    private Rect scanRect;

    /**
     * Width, height and area of the largest supported preview size, filled by the scan in
     * onCreate.
     */
    public int maxW;
    public int maxH;
    public int maxHW;
    /**
     * Stays false until the Start button is clicked; onCameraFrame only draws the idle status
     * while it is false.
     */
    private boolean startScanning;
    private int scanButtonId;

    private ProcessPassportData processPassportData;
    private ProcessRoiData processRoiData;
    private ProcessPassportImage processPassportImage;

    private Mat mBgr;

    private Mat rectKernel;

    private ArrayList<Mat> mrzLines;
    private ArrayList<Integer> roiPosition;
    private Mat sqKernel;
    private Mat rectSmallKernel;
    /**
     * Both flags are reset to false each time the loader callback reports SUCCESS, which onResume
     * triggers on every resume when OpenCV loads directly.
     */
    Boolean completedMrzScan;
    Boolean soundPlayed;
    private Activity activity;

    private MediaPlayer _shuttersound;

    /**
     * On SUCCESS this builds all per-session scan state, so onCameraFrame must not reach
     * ProcessFrame before it has run; any other status is passed to the base callback.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS: {
                    Log.i(TAG, "OpenCV loaded successfully");
                    mCameraView.enableView();
                    mCameraView.findFocus();

                    mBgr = new Mat();

                    rectKernel = Imgproc.getStructuringElement(Imgproc.CV_SHAPE_RECT, new Size(15, 5));
                    mrzLines = new ArrayList<>();
                    roiPosition = new ArrayList<>();

                    completedMrzScan = false;
                    soundPlayed = false;

                    processPassportImage = new ProcessPassportImage();
                    // activity is assigned at the end of onCreate, which always finishes before
                    // onResume calls this callback, so the cast target is set.
                    processPassportImage.delegate = (AsyncResponse) activity;
                    processPassportImage.mContext = getBaseContext();

                    processPassportData = new ProcessPassportData();
                    // Fresh objects replace any data from an earlier session, so results from
                    // before a pause are not reused.
                    processRoiData = new ProcessRoiData();
                }
                break;
                default: {
                    super.onManagerConnected(status);
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE); //需要在setContentView()之前呼叫
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // A restored instance keeps its camera and size choice; a fresh start uses index 0 for
        // both.
        if (savedInstanceState != null) {
            mCameraIndex = savedInstanceState.getInt(STATE_CAMERA_INDEX, 0);
            mImageSizeIndex = savedInstanceState.getInt(STATE_IMAGE_SIZE_INDEX, 0);
        } else {
            mCameraIndex = 0;
            mImageSizeIndex = 0;
        }

        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraIndex, cameraInfo);

        mNumCameras = Camera.getNumberOfCameras();

        // The camera is opened here only to read and set parameters; it is released below so the
        // camera view can open it afterwards.
        final Camera camera = Camera.open(mCameraIndex);
        final Camera.Parameters parameters = camera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

        // Keeps the size with the largest area, and on a tie the strict comparison keeps the first
        // one listed. With 1280x720 (921600) and 1920x1080 (2073600), maxW=1920, maxH=1080.
        maxHW = maxW = maxH = 0;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        for (Camera.Size size : sizes) {
            Log.e(TAG, String.format("Supported Size = %dX%d", size.width, size.height));
            if (size.height * size.width > maxHW) {
                maxW = size.width;
                maxH = size.height;
                maxHW = maxH * maxW;
            }
        }
        Log.e(TAG, String.format("Select this SIZE %dX%d", maxW, maxH));

        // Preview and picture sizes are both set to the largest preview size found above.
        parameters.setPreviewSize(maxW, maxH);
        parameters.setPictureSize(maxW, maxH);
        camera.setParameters(parameters);

        mSupportedImageSizes = parameters.getSupportedPreviewSizes();
        // mImageSizeIndex must be a valid position in the supported-size list, or get throws.
        final Camera.Size size = mSupportedImageSizes.get(mImageSizeIndex);
        camera.release();


        mCameraView = new MTCameraView(this, CameraBridgeViewBase.CAMERA_ID_ANY);

        mCameraView.setCvCameraViewListener(this);
        mCameraView.setFocusable(true);
        mCameraView.setOnTouchListener(this);

        mCameraView.enableView();

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.addView(mCameraView);

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // Create Scan Button
        Button scanButton = new Button(this);
        scanButton.setText("Start");
        scanButton.setLayoutParams(fl);
        scanButtonId = View.generateViewId();
        scanButton.setId(scanButtonId);
        scanButton.setOnClickListener(this);
        frameLayout.addView(scanButton, fl);
        // fl.height holds the WRAP_CONTENT constant here, not a measured pixel height.
        Log.d(TAG, String.format("ScanButton Height=%d", fl.height));
        // Pins the button to the top-left corner over the preview in the FrameLayout.
        scanButton.setY(0);
        scanButton.setX(0);

        setContentView(frameLayout);
        startScanning = false;

        String packageName = getApplication().getPackageName();
        // The shutter sound is looked up by name in this package's raw resources rather than
        // through a generated id.
        _shuttersound = MediaPlayer.create(this,
                getApplication().getResources().getIdentifier("shutter", "raw", packageName));

        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Sets the music stream to absolute index 12; flags 0 means no volume UI is shown.
        mgr.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);

        activity = this;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the two indices are persisted; scanning state is rebuilt by the loader callback
        // after recreation.
        savedInstanceState.putInt(STATE_CAMERA_INDEX, mCameraIndex);
        savedInstanceState.putInt(STATE_IMAGE_SIZE_INDEX, mImageSizeIndex);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void recreate() {
        super.recreate();
    }

    @Override
    public void onPause() {
        // Stops the camera while paused; onResume turns it back on through the loader callback.
        if (mCameraView != null)
            mCameraView.disableView();
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        // initDebug loads the OpenCV libraries bundled with the app. If that fails, loading is
        // handed to initAsync. Either way the success callback enables the camera view and creates
        // the scanning state that onCameraFrame uses once scanning starts.
        if (!OpenCVLoader.initDebug()) {
            Toast.makeText(getApplicationContext(), "Unable to start the OCR Engine!", Toast.LENGTH_LONG).show();
            // Handle initialization error
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_1_0, this, mLoaderCallback);
        } else {
            // Runs the success branch synchronously, the same path an asynchronous load would
            // take.
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    @Override
    public void onDestroy() {
        if (mCameraView != null)
            mCameraView.disableView();
        // Frees the media player's native resources; it is created only in onCreate.
        _shuttersound.release();
        super.onDestroy();
    }


    @Override
    public void processFinish(ProcessPassportData result) {
        Log.e(TAG, "processFinish running!");
        this.processPassportData.found = result.found;
        this.processPassportData.firstName = result.firstName;
        this.processPassportData.lastName = result.lastName;
        this.processPassportData.country = result.country;
        this.processPassportData.dateOfBirth = result.dateOfBirth;
        this.processPassportData.expiryDate = result.expiryDate;
        this.processPassportData.documentNo = result.documentNo;
        this.processPassportData.passportNo = result.passportNo;
        this.processPassportData.sex = result.sex;
    }

    @Override
    public void updateRois(ProcessRoiData result) {
        Log.e(TAG, "updateRois running!");
        if (result.foundRoi) {
            Log.e(TAG, "found ROI!");
            this.processRoiData.foundRoi = true;
            this.processRoiData.roi1 = result.roi1;
            this.processRoiData.roi2 = result.roi2;
            this.processRoiData.rects1 = result.rects1;
            this.processRoiData.rects2 = result.rects2;
        } else {
            Log.e(TAG, "cannot find ROI!");
            this.processRoiData.foundRoi = false;
        }
    }

    @Override
    public void onClick(View v) {
        // Hides the button so it is not pressed twice and lets the next frame start scanning.
        if (v.getId() == scanButtonId) {
            Log.e(TAG, "Scan Button Clicked");
            v.setVisibility(View.INVISIBLE);
            startScanning = true;
        }
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
    }

    @Override
    public void onCameraViewStopped() {
    }

    /**
     * Each Draw helper outlines rect in place with thickness 2 and returns the same Mat. This one
     * uses opaque green on an RGBA image; the next two use 0 and 255, aimed at single-channel
     * images.
     */
    private Mat DrawRect(Mat img, org.opencv.core.Rect rect) {
        Imgproc.rectangle(img, new Point(rect.x, rect.y), new Point(rect.x + rect.width, rect.y + rect.height), new Scalar(0, 255, 0, 255), 2);
        return img;
    }

    private Mat DrawBlackRect(Mat img, org.opencv.core.Rect rect) {
        Imgproc.rectangle(img, new Point(rect.x, rect.y), new Point(rect.x + rect.width, rect.y + rect.height), new Scalar(0), 2);
        return img;
    }

    private Mat DrawWhiteRect(Mat img, org.opencv.core.Rect rect) {
        Imgproc.rectangle(img, new Point(rect.x, rect.y), new Point(rect.x + rect.width, rect.y + rect.height), new Scalar(255), 2);
        return img;
    }

    /**
     * An AsyncTask instance can be executed only once. A PENDING task is started with this frame,
     * a RUNNING one is left alone, and a FINISHED one without a result is replaced so the next
     * frame starts the new task. A found result keeps the finished task, so no further frames are
     * sent. The frame is returned unchanged.
     */
    private Mat ProcessFrame(Mat input) {
        if (processPassportImage.getStatus() == AsyncTask.Status.PENDING) {
            Log.e(TAG, "Starting processPassportImage");
            processPassportImage.execute(input);
        }

        if (processPassportImage.getStatus() == AsyncTask.Status.FINISHED) {
            Log.e(TAG, "processPassportImage Finished");
            if (processPassportData.found) {
                Log.e(TAG, "finished!!!!!");
            } else {
                // The replacement needs the same context and delegate the loader callback gave the
                // first task, or its results would not reach processFinish and updateRois.
                processPassportImage = new ProcessPassportImage();
                processPassportImage.mContext = getBaseContext();
                processPassportImage.delegate = (AsyncResponse) activity;
            }
        }
        return input;
    }

    /**
     * Equalises contrast on the lightness only, so colours are not shifted. The image goes to Lab,
     * channel 0 (L) gets CLAHE with clip limit 4, and the result is converted back to BGR in
     * output. When src has fewer than three channels, output is left untouched.
     */
    public void applyCLAHE(Mat src, Mat output) {
        if (src.channels() >= 3) {
            Mat channel = new Mat();

            Imgproc.cvtColor(src, output, Imgproc.COLOR_BGR2Lab);

            Core.extractChannel(output, channel, 0);
            CLAHE clahe = Imgproc.createCLAHE();
            clahe.setClipLimit(4);
            clahe.apply(channel, channel);
            Core.insertChannel(channel, output, 0);

            Imgproc.cvtColor(output, output, Imgproc.COLOR_Lab2BGR);
            channel.release();
        }
    }

    /**
     * Builds a mask in which MRZ characters merge into line-shaped blobs, going from grey to
     * CLAHE, 3x3 blur, inverted adaptive threshold, 3x3 erode and a wide dilate. The returned Mat
     * is a local that shadows the sqKernel field.
     */
    private Mat ProcessFrame1(Mat inputImage) {
        ArrayList<MatOfPoint> contours = new ArrayList<>();
        ArrayList<org.opencv.core.Rect> rects = new ArrayList<>();
        List<MatOfPoint> hullList = new ArrayList<>();

        contours.clear();
        rects.clear();
        hullList.clear();

        Mat grayImage = new Mat();
        Mat blur = new Mat();
        Mat thresh = new Mat();
        Mat threshInv = new Mat();
        Mat sobelx = new Mat();
        Mat sqKernel = new Mat();
        Mat topHat = new Mat();

        Imgproc.cvtColor(inputImage, grayImage, Imgproc.COLOR_RGBA2GRAY);

        applyCLAHE(grayImage, grayImage);

        Imgproc.GaussianBlur(grayImage, blur, new Size(3, 3), 0);

        // With THRESH_BINARY_INV a pixel becomes 125 when it is at or below its 11x11
        // Gaussian-weighted mean minus 6, else 0, so dark text ends up as 125 rather than 255.
        Imgproc.adaptiveThreshold(blur, thresh, 125,
                Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV,
                11, 6);

        // Erosion removes isolated one- or two-pixel specks before dilation could grow them.
        Imgproc.morphologyEx(thresh, thresh, Imgproc.MORPH_ERODE, Imgproc.getStructuringElement(Imgproc.CV_SHAPE_RECT, new Size(3, 3)));

        // Connecting the numbers and letters of the MRZ
        // MRZ ==> Machine Readable area

        Imgproc.morphologyEx(thresh, sqKernel, Imgproc.MORPH_DILATE, Imgproc.getStructuringElement(Imgproc.CV_SHAPE_RECT, new Size(39, 13)));

        return sqKernel;
    }

    /**
     * Compares each rect only with the one after it, so the input is expected to be sorted by x.
     * When two neighbours start less than threshold apart, the one with the larger area is kept.
     * Null or empty input gives an empty list.
     */
    private ArrayList<org.opencv.core.Rect> filterOverlappingContours(ArrayList<org.opencv.core.Rect> rects, int threshold) {
        ArrayList<org.opencv.core.Rect> output = new ArrayList<>();

        if (rects == null || rects.size() <= 0)
            return output;

        org.opencv.core.Rect currentRect;
        org.opencv.core.Rect nextRect;
        for (int i = 0; i < rects.size(); i++) {
            currentRect = rects.get(i);
            nextRect = null;
            if ((i + 1) < rects.size())
                nextRect = rects.get(i + 1);

            // The next rect is still visited as currentRect on the following pass. So with A at
            // x=100, B at x=110, threshold 20 and B the larger, the output is [B, B].
            if (nextRect != null && ((nextRect.x - currentRect.x) < threshold)) {
                if (currentRect.area() > nextRect.area())
                    output.add(currentRect);
                else
                    output.add(nextRect);
            } else
                output.add(currentRect);
        }
        return output;
    }

    /**
     * Draws a rounded guide box in place on src and returns it.
     */
    private Mat drawFrame(Mat src) {
        Log.d(TAG, String.format("src.width=%d src.height=%d", src.width(), src.height()));
        // Integer arithmetic. For a 1920x1080 frame: rectW is 1248, rectH is 12480/14 = 891, rectX
        // is 336 and rectY is 94. The box is centred with a 14:10 aspect ratio.
        int rectW = src.width() * 65 / 100;
        int rectH = rectW * 10 / 14;
        int rectX = (src.width() - rectW) / 2;
        int rectY = (src.height() - rectH) / 2;

        Point pt1 = new Point(rectX, rectY);
        Point pt2 = new Point(rectX + rectW, rectY + rectH);
        // Opaque yellow in RGBA, thickness 3, corner radius 20 pixels.
        return roundedRectangle(src, pt1, pt2, new Scalar(255, 255, 0, 255), 3, 0, 20);
    }

    /**
     * Sends the frame through ProcessFrame without drawing any status or boxes.
     */
    public Mat onCameraFrame1(final CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        Mat src = inputFrame.rgba();

        return ProcessFrame(src);
    }

    @Override
    public Mat onCameraFrame(final CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        // The returned Mat is what the preview shows.
        Mat finalImage = inputFrame.rgba();

        // ProcessFrame runs before the checks below, so a task that finished on an earlier frame
        // is replaced or kept first.
        if (startScanning) {
            ProcessFrame(finalImage);

            // soundPlayed makes this branch run once per session, so the result is saved and
            // returned only once even if more frames arrive before the activity closes.
            if (!soundPlayed && processPassportData.found) {
                addStatusText(finalImage, ConstantVariables.STATUS_FOUND);
                if (_shuttersound.isPlaying()) {
                    _shuttersound.stop();
                }
                _shuttersound.start();
                soundPlayed = true;
                ReturnResult(finalImage);
                return finalImage;
            }

            // When data has just been found this branch is not reached, so the saved frame carries
            // no boxes.
            if (processRoiData.foundRoi) {
                // Outline both MRZ lines, then every character box found in them
                org.opencv.core.Rect roi1 = processRoiData.roi1;
                addStatusText(finalImage, ConstantVariables.STATUS_VERIFYING);
                finalImage = roundedRectangle(finalImage, new Point(roi1.x, roi1.y),
                        new Point(roi1.x + roi1.width, roi1.y + roi1.height), new Scalar(255, 255, 0, 0), 4, 0, 18);
                org.opencv.core.Rect roi2 = processRoiData.roi2;
                finalImage = roundedRectangle(finalImage, new Point(roi2.x, roi2.y),
                        new Point(roi2.x + roi2.width, roi2.y + roi2.height), new Scalar(255, 255, 0, 0), 4, 0, 18);

                // Character boxes use thinner lines and a radius of 3 so they fit inside the line
                // outlines drawn above.
                for (int i = 0; i < processRoiData.rects1.size(); i++) {
                    org.opencv.core.Rect rect = processRoiData.rects1.get(i);
                    finalImage = roundedRectangle(finalImage, new Point(rect.x, rect.y),
                            new Point(rect.x + rect.width, rect.y + rect.height), new Scalar(0, 255, 0, 255), 2, 0, 3);
                }
                for (int i = 0; i < processRoiData.rects2.size(); i++) {
                    org.opencv.core.Rect rect = processRoiData.rects2.get(i);
                    finalImage = roundedRectangle(finalImage, new Point(rect.x, rect.y),
                            new Point(rect.x + rect.width, rect.y + rect.height), new Scalar(0, 255, 0, 255), 2, 0, 3);
                }
            } else {
                addStatusText(finalImage, ConstantVariables.STATUS_SCANNING);
            }
        } else {
            addStatusText(finalImage, ConstantVariables.STATUS_STOPPED);
        }
        return finalImage;
    }

    /**
     * Ensures ocrb.traineddata sits in a tessdata folder under the app's external files dir, then
     * sets Tesseract to read one character at a time. The whitelist holds the upper-case letters,
     * digits and the '<' filler used in MRZ lines.
     */
    private TessBaseAPI initTesseract(Context mContext) {
        Log.v(TAG, "initTesseract() called");

        String datapath = mContext.getExternalFilesDir(null) + "/tesseract/";
        File dir = new File(datapath + "tessdata/");
        checkFile(mContext, datapath, dir);

        TessBaseAPI tess = new TessBaseAPI();
        tess.init(datapath, "ocrb");
        tess.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SINGLE_CHAR);
        tess.setVariable(TessBaseAPI.VAR_CHAR_WHITELIST, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789<");
        tess.setVariable(TessBaseAPI.VAR_CHAR_BLACKLIST, "-+:; /\\");

        return tess;
    }

    /**
     * Creates the tessdata folder when missing and copies the data file. When the folder exists
     * but the file does not, the file is copied again. If mkdirs fails, nothing is copied.
     */
    private void checkFile(Context mContext, String datapath, File dir) {
        Log.v(TAG, String.format("checkfile() dir=%s", dir));
        if (!dir.exists()) {
            if (dir.mkdirs()) {
                Log.v(TAG, "ocrb.traindata does not exits");
                copyFiles(mContext, datapath);
            }
        }

        if (dir.exists()) {
            Log.v(TAG, "checkFile Already exit");
            // datapath already ends in '/', so this path holds '//', which the file system reads
            // as one separator.
            String datafilepath = datapath + "/tessdata/ocrb.traineddata";
            File datafile = new File(datafilepath);

            if (!datafile.exists()) {
                Log.v(TAG, "ocrb.traindata does not exits, copying files..");
                copyFiles(mContext, datapath);
            } else
                Log.v(TAG, "ocrb.traindata Already exist!!!");
        } else
            Log.v(TAG, "ocrb.traindata already exits!");
    }

    /**
     * Streams the raw resource named ocrb into tessdata/ocrb.traineddata in 1 KB chunks. Errors
     * are only printed, so callers get no signal that the copy failed.
     */
    private void copyFiles(Context mContext, String datapath) {
        try {
            String filepath = datapath + "/tessdata/ocrb.traineddata";
            Log.v(TAG, String.format("copyFiles() called dir=%s", filepath));

            Resources res = mContext.getResources();
            InputStream instream = res.openRawResource(res.getIdentifier("ocrb", "raw", mContext.getPackageName()));

            OutputStream outstream = new FileOutputStream(filepath);

            Log.v(TAG, "copyFile copying data....");
            byte[] buffer = new byte[1024];
            int read;
            while ((read = instream.read(buffer)) != -1) {
                outstream.write(buffer, 0, read);
            }

            outstream.flush();
            outstream.close();
            instream.close();
            Log.v(TAG, "copyFiles ocrb done!");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the touch, so the view receives no further handling of it.
        mCameraView.focusOnTouch(event);
        return true;
    }


    /**
     * Saves the frame, then adds the parsed fields and the photo path to the intent that started
     * this activity and finishes with RESULT_OK. Any failure is only printed, so no result is set
     * and the activity stays open.
     */
    private void ReturnResult(Mat mat) {
        try {
            Bitmap bm = BitmapTools.convertMat2Bitmap(mat);
            String fileName = SaveBitmaptoFile(bm);
            Log.e(TAG, String.format("filename created is %s", fileName));

            Intent returnIntent = getIntent();

            Bundle bundle = new Bundle();
            bundle.putString("FirstName", processPassportData.firstName);
            bundle.putString("LastName", processPassportData.lastName);
            bundle.putString("Country", processPassportData.country);
            bundle.putString("DocumentNo", processPassportData.documentNo);
            bundle.putString("DateOfBirth", processPassportData.dateOfBirth);
            bundle.putString("ExpiryDate", processPassportData.expiryDate);
            bundle.putString("PassportNo", processPassportData.passportNo);
            bundle.putString("Sex", processPassportData.sex);
            bundle.putString("Photo", fileName);
            returnIntent.putExtras(bundle);
            setResult(RESULT_OK, returnIntent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private String SaveBitmaptoFile(Bitmap image) {
        // Names have one-second resolution, so two saves in the same second map to the same
        // Img_yyyyMMddHHmmss.png, and the earlier file is deleted first.
        SimpleDateFormat sdfTimestamp = new SimpleDateFormat("yyyyMMddHHmmss");
        String realtime = sdfTimestamp.format(new Date());

        String imageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera/1Reg";
        File directory = new File(imageDir);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        String fileName = "Img_" + realtime + ".png";
        File file = new File(directory, fileName);
        System.out.println(file.getAbsolutePath());

        if (file.exists()) file.delete();
        Log.i("LOAD", imageDir + fileName);
        try {

            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] paths = new String[]{file.getPath()};
        String[] mimeTypes = new String[]{"image/png"};
        // Registers the file with the media store so it shows up in gallery apps. This runs and
        // the path is returned even if writing failed.
        MediaScannerConnection.scanFile(getBaseContext(), paths, mimeTypes, null);

        // Builds the same path as file, since file was created from directory and fileName.
        return imageDir + "/" + fileName;
    }


    /**
     * pt1 must be the top-left and pt2 the bottom-right corner. Each edge stops cornerRadius short
     * of both corners, and a quarter arc fills each gap. With pt1 (100,100), pt2 (300,200) and
     * radius 20, the top edge runs from x=120 to 280, and the top-left arc is centred at
     * (120,120).
     */
    protected Mat roundedRectangle(Mat img, Point pt1, Point pt2, Scalar color, int thickness, int lineType, int cornerRadius) {
        // Corners of the rectangle
        Point p1 = pt1;
        Point p2 = new Point(pt2.x, pt1.y);
        Point p3 = pt2;
        Point p4 = new Point(pt1.x, pt2.y);

        // Draw the edges of the rectangle
        Imgproc.line(img, new Point(p1.x + cornerRadius, p1.y), new Point(p2.x - cornerRadius, p2.y), color, thickness, lineType, 0);
        Imgproc.line(img, new Point(p2.x, p2.y + cornerRadius), new Point(p3.x, p3.y - cornerRadius), color, thickness, lineType, 0);
        Imgproc.line(img, new Point(p4.x + cornerRadius, p4.y), new Point(p3.x - cornerRadius, p3.y), color, thickness, lineType, 0);
        Imgproc.line(img, new Point(p1.x, p1.y + cornerRadius), new Point(p4.x, p4.y - cornerRadius), color, thickness, lineType, 0);

        // Draw the four corners

        Imgproc.ellipse(img, new Point(p1.x + cornerRadius, p1.y + cornerRadius), new Size(cornerRadius, cornerRadius), 180.0, 0.0, 90.0, color, thickness, lineType, 0);
        Imgproc.ellipse(img, new Point(p2.x - cornerRadius, p2.y + cornerRadius), new Size(cornerRadius, cornerRadius), 270.0, 0.0, 90.0, color, thickness, lineType, 0);
        Imgproc.ellipse(img, new Point(p3.x - cornerRadius, p3.y - cornerRadius), new Size(cornerRadius, cornerRadius), 0.0, 0.0, 90.0, color, thickness, lineType, 0);
        Imgproc.ellipse(img, new Point(p4.x + cornerRadius, p4.y - cornerRadius), new Size(cornerRadius, cornerRadius), 90.0, 0.0, 90.0, color, thickness, lineType, 0);

        return img;
    }


    protected void addStatusText(Mat image, int scanStatus) {

        // Define Text to be displayed
        String scanText = "";

        // Unknown status codes fall through to the bare "Status: " label.
        if (scanStatus == ConstantVariables.STATUS_STOPPED) {
            scanText = "Status: Idling";
        } else if (scanStatus == ConstantVariables.STATUS_SCANNING) {
            scanText = "Status: Scanning";
        } else if (scanStatus == ConstantVariables.STATUS_VERIFYING) {
            scanText = "Status: Verifying";
        } else if (scanStatus == ConstantVariables.STATUS_FOUND) {
            scanText = "";
        } else {
            scanText = "Status: ";
        }

        // Text is anchored 280 px from the right edge, with its baseline at y=40. STATUS_FOUND
        // draws an empty string, so nothing is visible.
        Imgproc.putText(image, scanText, new Point(image.size().width - 280, 40),
                Imgproc.FONT_HERSHEY_SIMPLEX, 1.0, new Scalar(0, 0, 0), 2, Imgproc.LINE_AA, false);
    }
}
