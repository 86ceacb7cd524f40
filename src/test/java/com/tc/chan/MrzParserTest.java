/*
 * Tests MrzParser on two-line passport MRZs. Each test sets mrzLine1 and mrzLine2 directly;
 * checkMrz validates the lines and fills mrzData. The cases cover a German sample and a sample
 * with a country code the parser does not map, the letter O read in place of zero in dates, each
 * check digit, document type, sex and line length, and the allowed character set.
 */
package com.tc.chan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MrzParserTest {

    static final String GERMAN_1 = "P<D<<MUSTERMANN<<ERIKA<<<<<<<<<<<<<<<<<<<<<<";
    /**
     * In the standard passport layout, the second line holds the passport number at 0..8 with its
     * check digit at 9, the birth date at 13..18 with its check at 19, sex at 20, expiry at 21..26
     * with its check at 27, optional data with its check at 42, and the composite check at 43.
     */
    static final String GERMAN_2 = "C01X00T478D<<6408125F2702283<<<<<<<<<<<<<<<4";
    static final String UTOPIAN_1 = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<";
    static final String UTOPIAN_2 = "L898902C36UTO7408122F1204159ZE184226B<<<<<10";

    private static MrzParser parse(String line1, String line2) {
        MrzParser parser = new MrzParser();
        parser.mrzLine1 = line1;
        parser.mrzLine2 = line2;
        return parser;
    }

    /**
     * Returns the line with the one character at index changed, which is how each test breaks or
     * alters a single field.
     */
    private static String replace(String line, int index, char c) {
        return line.substring(0, index) + c + line.substring(index + 1);
    }

    @Test
    public void validLinesFillTheData() {
        MrzParser parser = parse(GERMAN_1, GERMAN_2);
        assertTrue(parser.checkMrz());
        MrzData data = parser.mrzData;
        assertEquals("P", data.PassportType);
        // The country code D is turned into a country name, while UTO is kept as the code.
        assertEquals("Germany", data.Country);
        assertEquals("MUSTERMANN", data.LastName);
        assertEquals("ERIKA", data.FirstName);
        assertEquals("C01X00T47", data.PassportNo);
        assertEquals("640812", data.DateOfBirth);
        assertEquals("270228", data.ExpiryDate);
        assertEquals("F", data.Sex);
        // When the optional-data field is all filler, DocumentNo is an empty string.
        assertEquals("", data.DocumentNo);
    }

    @Test
    public void unknownCountryIsKeptAndGivenNamesAndDocumentNumberAreRead() {
        MrzParser parser = parse(UTOPIAN_1, UTOPIAN_2);
        assertTrue(parser.checkMrz());
        MrzData data = parser.mrzData;
        assertEquals("UTO", data.Country);
        assertEquals("ERIKSSON", data.LastName);
        // The given names ANNA<MARIA are joined with a space.
        assertEquals("ANNA MARIA", data.FirstName);
        assertEquals("L898902C3", data.PassportNo);
        assertEquals("ZE184226B", data.DocumentNo);
    }

    @Test
    public void zeroReadAsLetterOInTheDatesPassesEveryCheck() {
        // Index 15 is the 0 in 640812 and index 23 is the 0 in 270228; both are read back as
        // digits, and the check digits still pass.
        MrzParser parser = parse(GERMAN_1, replace(replace(GERMAN_2, 15, 'O'), 23, 'O'));
        assertTrue(parser.checkMrz());
        assertEquals("640812", parser.mrzData.DateOfBirth);
        assertEquals("270228", parser.mrzData.ExpiryDate);
    }

    @Test
    public void eachFailingCheckDigitRefusesTheLines() {
        // In order, each line breaks one check digit: the passport number, birth date, expiry
        // date, optional data (the German line has none to break) and the composite check.
        assertFalse(parse(GERMAN_1, replace(GERMAN_2, 9, '9')).checkMrz());
        assertFalse(parse(GERMAN_1, replace(GERMAN_2, 19, '6')).checkMrz());
        assertFalse(parse(GERMAN_1, replace(GERMAN_2, 27, '4')).checkMrz());
        assertFalse(parse(UTOPIAN_1, replace(UTOPIAN_2, 42, '2')).checkMrz());
        assertFalse(parse(GERMAN_1, replace(GERMAN_2, 43, '5')).checkMrz());
    }

    @Test
    public void otherDocumentTypeOrSexIsRefused() {
        assertFalse(parse(replace(GERMAN_1, 0, 'I'), GERMAN_2).checkMrz());
        assertFalse(parse(GERMAN_1, replace(GERMAN_2, 20, '<')).checkMrz());
        assertFalse(parse(GERMAN_1, GERMAN_2.substring(0, 40)).checkMrz());
    }

    @Test
    public void onlyMrzCharactersAreValid() {
        // Only uppercase letters, digits and < are accepted, so lowercase letters or a space make
        // the string invalid.
        assertTrue(MrzParser.isValidString(GERMAN_2));
        assertFalse(MrzParser.isValidString("P<Dmustermann"));
        assertFalse(MrzParser.isValidString("P<D MUSTERMANN"));
    }
}
