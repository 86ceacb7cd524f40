package com.tc.chan;

/**
 * Implementations receive the results of a background task; both callbacks are meant to run on the
 * UI thread, not inside doInBackground().
 */
public interface AsyncResponse {
    /**
     * Processing communication between async doInBackground() and UI thread onPostExecute().
     * Once the background thread finished, uses this function to return MRZ data to UI thread
     * through the pre-defined ProcessPassportData structure.
     */
    void processFinish(ProcessPassportData obj);

    /**
     * Processing communication between async doInBackground() and UI thread onProgressUpdate().
     * Once the background thread updates the intermediate status, uses this function to
     * return the updated MRZ ROIs data back to UI thread through the pre-defined
     * ProcessRoiData structure.
     */
    void updateRois(ProcessRoiData roiData);
}
