package com.tc.chan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that starts the passport OCR camera and returns the scanned data to JavaScript.
 */
public class R1OcrPlugin extends CordovaPlugin {
    // tag used for debug information
    private static final String TAG = "R1OcrPlugin";

    /**
     * Request code for the camera activity; onActivityResult matches on it.
     */
    public final int SCAN_OP = 1010;
    public final int DISPLAY_RESULT = 1011;

    // member variable
    private CallbackContext callback = null;


    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "Initializing R1OcrPlugin");
    }

    /**
     * Executes the request and returns PluginResult.
     *
     * @param action          The action to execute.
     * @param args            JSONArray of arguments for the plugin.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return True if the action was valid, or false if not.
     * @throws org.json.JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {


        final Context context = this.cordova.getActivity().getApplicationContext();
        // Each call replaces the stored callback, so a later scan result goes to the latest call's
        // context.
        callback = callbackContext;
        String parmString;
        // Parse action and its arguments
        if (action.equals("echo")) {
            parmString = args.getString(0);
            Log.d(TAG, parmString);
            Toast.makeText(context, parmString, Toast.LENGTH_LONG).show();
        } else if (action.equals("startOcr")) {
            String mode = args.getString(0);
            // Any other mode only shows a toast, still returns true, and sends no result.
            if (mode.compareToIgnoreCase("0") == 0) {

                // Routes the camera activity's result to this plugin's onActivityResult.
                cordova.setActivityResultCallback(this);
                Intent intent = new Intent(context, CvCameraActivity.class);
                this.cordova.getActivity().startActivityForResult(intent, SCAN_OP);

            } else {
                Toast.makeText(context, String.format("Unable to startOCT with mode %s!", mode), Toast.LENGTH_LONG).show();
            }

        } else if (action.equals("getResult")) {
            parmString = args.getString(0);
            Log.d(TAG, parmString);
            Toast.makeText(context, parmString, Toast.LENGTH_LONG).show();
        } else {
            // Action does not match any plugin actions
            return false;
        }
        // The echo and getResult actions only show a toast and send nothing to the callback.
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Context context = this.cordova.getActivity().getApplicationContext();

        // A scan that was cancelled or failed (no RESULT_OK or no data) gets the ERROR below.
        if (requestCode == SCAN_OP && resultCode == Activity.RESULT_OK && data != null) {

            JSONObject obj = new JSONObject();
            try {
                Bundle bundle = data.getExtras();
                // Bundle keys are renamed for JavaScript, e.g. "FirstName" becomes
                // "Firstname".
                obj.put("Firstname", bundle.getString("FirstName"));
                obj.put("Lastname", bundle.getString("LastName"));
                obj.put("Country", bundle.getString("Country"));
                obj.put("DocumentNo", bundle.getString("DocumentNo"));
                obj.put("DateOfBirth", bundle.getString("DateOfBirth"));
                obj.put("ExpiryDate", bundle.getString("ExpiryDate"));
                obj.put("PassportNo", bundle.getString("PassportNo"));
                // A Sex other than F or M leaves the "Sex" key out.
                if (bundle.getString("Sex").compareToIgnoreCase("F") == 0) {
                    obj.put("Sex", "Female");
                } else if (bundle.getString("Sex").compareToIgnoreCase("M") == 0) {
                    obj.put("Sex", "Male");
                }
                obj.put("Photo", bundle.getString("Photo"));

                PluginResult dataResult = new PluginResult(PluginResult.Status.OK, obj.toString());
                // Keeps the JavaScript callback open so the same callback can receive later
                // results.
                dataResult.setKeepCallback(true); // Keep callback
                this.callback.sendPluginResult(dataResult);
            }

            catch(JSONException e)
            {
                Toast.makeText(context, "exception occured!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();

                Toast.makeText(context, "CvCameraresultOK Exception!!", Toast.LENGTH_LONG).show();
            }

        } else if (requestCode == DISPLAY_RESULT) {
            // nothing to report for this request
        } else {

            // Any other request code, or a scan without a result, sends an ERROR.
            PluginResult dataResult = new PluginResult(PluginResult.Status.ERROR, "no params returned successfully");
            dataResult.setKeepCallback(true); // Keep callback
            this.callback.sendPluginResult(dataResult);
        }


    }

}
