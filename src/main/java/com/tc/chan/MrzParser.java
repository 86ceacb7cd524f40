/*
 * Parses and validates a two-line passport machine-readable zone held in mrzLine1 and mrzLine2,
 * filling the shared mrzData as it goes. Callers set both lines and then call checkMrz. It rejects
 * a first line not starting with 'P' and swaps commonly misread digits and letters depending on
 * whether a field should be alphabetic or numeric. It then splits out the names and verifies each
 * field with the 7-3-1 weighted check digit. It returns false at the first failed check or on any
 * exception, so mrzData may already be partly filled when false comes back.
 */
package com.tc.chan;

import android.util.Log;

public class MrzParser {
    public MrzData mrzData;
    //Line1 [ Passport Type | Country | Name ]
    public String mrzLine1;

    //Line2 [ PassportNo | Country | DateOfBirth + Sex + ExpiryDate | DocumentNo ]
    public String mrzLine2;

    private String TAG = "CVCameraActivity";
    MrzParser(){
        mrzData = new MrzData();
    }

    /**
     * Looks the code up in Country.country; on a hit the mapped value is stored in mrzData.Country
     * and returned, otherwise the code comes back unchanged.
     */
    private String getCountry(String country) {
        if (Country.country.get(country) != null)
            country = mrzData.Country = Country.country.get(country);
        return country;
    }

    private final static int CHAR_TYPE_ALPHA = 1;
    private final static int CHAR_TYPE_NUMERIC = 2;

    /**
     * ALPHA turns 8,5,2,1,0 into B,S,Z,I,O; NUMERIC reverses those and also maps D and U to 0, so
     * "9O1Z15" becomes "901215". Any other type returns null.
     */
    private String charReplacement(String src, int type) {
        String ret = null;
        switch (type) {
            case CHAR_TYPE_ALPHA:
                ret = src.replaceAll("8", "B");
                ret = ret.replaceAll("5", "S");
                ret = ret.replaceAll("2", "Z");
                ret = ret.replaceAll("1", "I");
                ret = ret.replaceAll("0", "O");
                break;
            case CHAR_TYPE_NUMERIC:
                ret = src.replaceAll("B", "8");
                ret = ret.replaceAll("S", "5");
                ret = ret.replaceAll("Z", "2");
                ret = ret.replaceAll("I", "1");
                ret = ret.replaceAll("O", "0");
                ret = ret.replaceAll("D", "0");
                ret = ret.replaceAll("U", "0");
                break;
        }

        return ret;
    }
    /**
     * True only for A–Z and the filler '<', so any digit left after ALPHA replacement makes
     * isNotDigitLine fail.
     */
    private boolean isNotDigit(char c) {
        return ((c >= 'A') && (c <= 'Z')) || ((c == '<'));
    }
    private boolean isNotDigitLine(String line) {
        for (int i = 0; i < line.length(); i++) {
            if (!isNotDigit(line.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Check if character set is from the mrz allowed character set
     * @param c character to be checked
     * @return true if character is from the mrz set
     */
    private static boolean isValidChar(char c){
        // # numerics, # CAPS, <
        return ((c>='0')&&(c<='9'))||((c>='A')&&(c<='Z'))||(c=='<');
    }

    public static boolean isValidString(String s){
        for (int i=0; i<s.length(); i++){
            if (!isValidChar(s.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Parser splits the name field into last name and first name
     * @param name raw name string in mrz format (lastName, firstName, and padded to the end with <)
     * @return array of { lastName, firstName } of passport holder
     */
    private String[] parseName(String name){

        //Trim padding
        while (name.endsWith("<")){
            name = name.substring(0, name.length() - 1);
        }
        String lastName, firstName;
        //Delimiter between lastName and firstName is << (two ‘<’ characters)

        String[] idxName = name.split("<<");
        StringBuilder builder = new StringBuilder(15);


        // When there is no '<<', split yields one element; "SMITH<JOHN" gives last name SMITH and
        // first name "JOHN " with the space the builder appends after each part.
        if (idxName.length==1){
            //Only single name is provided on mrz
            String[] s = idxName[0].split("<"); //first element should be lastName
            lastName = s[0];
            for (int i=1; i<s.length;i++){
                builder.append(s[i]);
                builder.append(" ");
            }
            firstName = builder.toString();
        } else {
            // Only the first two parts are kept, so text after a second '<<' is dropped.
            lastName = idxName[0];
            firstName = idxName[1];
        }

        String[] nameField = {
                parseString(lastName),
                parseString(firstName)
        };
        return nameField;

    }

    /**
     * Strips trailing filler, then turns '<<' into ", " and single '<' into a space, so
     * "JOHN<PAUL<<<" becomes "JOHN PAUL".
     */
    private String parseString(String raw){
        while(raw.endsWith("<")){
            raw = raw.substring(0, raw.length() - 1);
        }

        String cleanName = raw.replace("<<", ", ");
        cleanName = cleanName.replace("<", " ");

        return cleanName;
    }

    /**
     * Digits keep their value, A–Z map to 10–35, and '<' or any other character counts as 0.
     */
    private int getCode(char c) {
        if ((c >= '0') && (c <= '9')) {
            return c - '0';
        } else if ((c >= 'A') && (c <= 'Z')) {
            return c - 'A' + 10;
        }
        return 0;
    }

    private boolean checkDigit(String data, char digit) {
        int sum = 0;
        String check = charReplacement(String.valueOf(digit),CHAR_TYPE_NUMERIC);
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.e(TAG, "checkDigit: "+data+" "+check );
        for (int i = 0; i < data.length(); i++) {
            int code = getCode(data.charAt(i));
            //multiply the character value with its weight which is either 7,3 or 1
            switch (i % 3) {
                case 0: code *= 7;
                    break;
                case 1: code *= 3;
                    break;
                case 2:
                    break;
            }
            sum += code;
        }
        // keep the last digit only
        sum = sum % 10;


        return getCode(check.charAt(0)) == sum;
    }

    public boolean checkMrz() {
        try{

            if (!checkFirstChar()) return false;
            mrzLine1 = charReplacement(mrzLine1,CHAR_TYPE_ALPHA);

            if (!isNotDigitLine(mrzLine1)) {
                return false;
            }

            mrzData.PassportType = parseString(mrzLine1.substring(0, 2));
            mrzData.Country = getCountry(parseString(charReplacement(mrzLine1.substring(2, 5),CHAR_TYPE_ALPHA)));


            String[] nameOrder = parseName(mrzLine1.substring(5, mrzLine1.length()));
            mrzData.LastName = nameOrder[0];
            mrzData.FirstName= nameOrder[1];

            char digit = mrzLine2.charAt(9);
            mrzData.PassportNo = mrzLine2.substring(0, 9);
            mrzData.PassportNo = parseString(mrzData.PassportNo);
            // Collects the number, date and check characters for the final check at index 43.
            String checkString = mrzLine2.substring(0, 10);
            // The cleaned number gives the same sum as the raw field, since trailing '<' and the
            // spaces replacing inner '<' both count as 0.
            if (checkDigit(mrzData.PassportNo, digit)) {
                Log.e(TAG, "Check Digit - Passport Number Passed!");
            } else {
                Log.e(TAG, "Check Digit - Passport Number Failed!");
                return false;
            }

            mrzData.Country = getCountry(parseString(charReplacement(mrzLine2.substring(10, 13),CHAR_TYPE_ALPHA)));

            digit = mrzLine2.charAt(19);
            mrzData.DateOfBirth = charReplacement(mrzLine2.substring(13, 19),CHAR_TYPE_NUMERIC);
            // Appends characters 13-19 NUMERIC-converted, as the date and its check digit are read.
            checkString += charReplacement(mrzLine2.substring(13, 20),CHAR_TYPE_NUMERIC);
            if (checkDigit(mrzData.DateOfBirth, digit)) {
                Log.e(TAG, "Check Digit - Date Of Birth Passed!");
            } else {
                Log.e(TAG, "Check Digit - Date Of Birth Failed!");
                return false;
            }

            digit = mrzLine2.charAt(27);
            mrzData.ExpiryDate = charReplacement(mrzLine2.substring(21, 27),CHAR_TYPE_NUMERIC);
            checkString += charReplacement(mrzLine2.substring(21, 28),CHAR_TYPE_NUMERIC);
            if (checkDigit(mrzData.ExpiryDate, digit)) {
                Log.e(TAG, "Check Digit - Passport Expiry Date Passed!");
            } else {
                Log.e(TAG, "Check Digit - Passport Expiry Date Failed!");
                return false;
            }

            // Sex is read unconverted; only F or M pass, so a filler '<' rejects the scan.
            mrzData.Sex = mrzLine2.substring(20, 21);
            if (!mrzData.Sex.equals("F") && !mrzData.Sex.equals("M")) {
                return false;
            }

            digit = mrzLine2.charAt(42);
            mrzData.DocumentNo = mrzLine2.substring(28, 42);
            mrzData.DocumentNo = parseString(mrzData.DocumentNo);
            // A '<' check character leaves the optional number unchecked and out of the composite
            // string.
            if (digit != '<') {
                if (checkDigit(mrzData.DocumentNo, digit)) {
                    checkString += mrzLine2.substring(28, 43);
                    Log.e(TAG, "Check Digit - Document Number Passed!");
                } else {
                    Log.e(TAG, "Check Digit - Document Number Failed!");
                    return false;
                }
            }

            // The composite check runs over the concatenated number, date and optional fields with
            // their check characters, weighting positions across the whole string.
            digit = mrzLine2.charAt(43);
            if (checkDigit(checkString, digit)) {
                Log.e(TAG, "Final Check Digit Passed!");
            } else {
                Log.e(TAG, "Final Check Digit Failed!");
                return false;
            }

            return true;
        }catch(Exception e){
            Log.e(TAG, "checkMrz exception!!!!!!");
            e.printStackTrace();
            return false;
        }

    }

    private boolean checkFirstChar() {
        if (mrzLine1.isEmpty()) return false;
        char docType = mrzLine1.charAt(0);
        if (docType != 'P') return false;
        Log.e(TAG, "checkFirstChar Passed!");
        return true;
    }

}
