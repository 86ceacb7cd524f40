package com.tc.chan;

import java.util.ArrayList;

import org.opencv.core.Rect;

public class ProcessRoiData {
    // first row of words
    public Rect roi1;
    public ArrayList<Rect> rects1;

    // second row of words
    public Rect roi2;
    public ArrayList<Rect> rects2;

    /**
     * Starts false; the ROIs and rect lists stay null until assigned.
     */
    public Boolean foundRoi = false;
}
