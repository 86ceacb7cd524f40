/*
 * A plain holder for the string fields of one passport reading. The constructor sets each field to
 * an empty string except PassportType, which stays null.
 */
package com.tc.chan;

public class MrzData {
    public String PassportType;
    public String FirstName;
    public String LastName;
    public String Country;
    public String DateOfBirth;
    public String ExpiryDate;
    public String DocumentNo;
    public String PassportNo;
    public String Sex;

    public MrzData() {
        this.FirstName="";
        this.LastName="";
        this.Country="";
        this.DateOfBirth="";
        this.ExpiryDate="";
        this.DocumentNo="";
        this.PassportNo="";
        this.Sex="";
    }
}
