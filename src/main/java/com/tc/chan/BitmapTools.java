/*
 * Converts between Android Bitmaps and OpenCV Mats: one method turns any bitmap into a
 * three-channel BGR Mat of the same size, and the other turns a one- or three-channel Mat back
 * into an ARGB_8888 bitmap.
 */
package com.tc.chan;

import android.graphics.Bitmap;
import android.util.Log;

import org.opencv.android.Utils;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class BitmapTools {
    public static Mat convertBitMap2Mat(Bitmap input){
        Mat mat=new Mat(input.getHeight(),input.getWidth(), CvType.CV_8UC4);
        // The copy forces ARGB_8888, so bitmapToMat always fills a four-channel RGBA Mat whatever
        // the input's config.
        Utils.bitmapToMat(input.copy(Bitmap.Config.ARGB_8888, true), mat);

        Mat mat2=new Mat(input.getHeight(),input.getWidth(), CvType.CV_8UC3);
        // Drops alpha and reorders to BGR, the order OpenCV colour functions assume.
        Imgproc.cvtColor(mat,mat2,Imgproc.COLOR_RGBA2BGR,3);
        return mat2;
    }

    /**
     * Note: The argument is converted to RGBA in place inside of the function!!!
     */
    public static Bitmap convertMat2Bitmap(Mat output){

        int bitmapCols=output.width();
        int bitmapRows=output.height();
        Bitmap bitmap= Bitmap.createBitmap(bitmapCols, bitmapRows, Bitmap.Config.ARGB_8888);

        Mat lut;
        if(output.channels()==1){
            lut=new Mat(bitmapCols,bitmapRows,CvType.CV_8UC1,new Scalar(1));
        }else{
            lut=new Mat(bitmapCols,bitmapRows,CvType.CV_8UC3,new Scalar(3));
        }

        try{
            if(output.channels()==3){
                // Converts in place, so the caller's Mat becomes four-channel RGBA afterwards.
                Imgproc.cvtColor(output, output, Imgproc.COLOR_BGR2RGBA);
            }else if(output.channels()==1){
                Imgproc.cvtColor(output, output, Imgproc.COLOR_GRAY2RGBA);
            }
            org.opencv.android.Utils.matToBitmap(output, bitmap);
        }
        catch (CvException e){
            // On a failed conversion the blank bitmap created above is still returned.
            Log.d("Expection",e.getMessage());}
        return bitmap;
    }
}
