/*
 * Public-field holder for one passport's parsed text fields, plus a found flag that starts false.
 */
package com.tc.chan;

public class ProcessPassportData {

    public String lastName;
    public String firstName;

    public String country;
    public String documentNo;
    public String dateOfBirth;
    public String sex;
    public String expiryDate;
    public String passportNo;

    public Boolean found = false;
}
