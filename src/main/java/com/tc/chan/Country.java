/*
 * Holds one shared lookup table from the codes printed in machine readable travel document zones
 * to display names. The table is built once, when the class is first used, by an anonymous HashMap
 * subclass whose instance initializer puts every entry. Callers read it through the static field
 * with get, which returns null for any code not listed. Keys are upper-case and matched exactly,
 * so a caller must pass the code as stored, for example "FRA" and not "fra".
 */
package com.tc.chan;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the three-letter country codes found in machine readable travel documents
 * (ISO 3166-1 codes plus travel-document specific codes) to country names.
 */
public class Country {

    /**
     * Public, static and not final, so any caller can replace the map or add and change entries,
     * and every reader sees that change; HashMap is unsynchronized, so writes from one thread
     * while another reads need outside locking.
     */
    public static Map<String, String> country = new HashMap<String, String>() {{
        // Entries are ordered mostly by country name, not by code, so finding a code means
        // searching the whole list; the order has no effect on lookups.
        put("AFG", "Afghanistan");
        put("ALB", "Albania");
        put("DZA", "Algeria");
        put("ASM", "American Samoa");
        put("AND", "Andorra");
        put("AGO", "Angola");
        put("AIA", "Anguilla");
        put("ATA", "Antarctica");
        put("ATG", "Antigua and Barbuda");
        put("ARG", "Argentina");
        put("ARM", "Armenia");
        put("ABW", "Aruba");
        put("AUS", "Australia");
        put("AUT", "Austria");
        put("AZE", "Azerbaijan");
        put("BHS", "Bahamas");
        put("BHR", "Bahrain");
        put("BGD", "Bangladesh");
        put("BRB", "Barbados");
        put("BLR", "Belarus");
        put("BEL", "Belgium");
        put("BLZ", "Belize");
        put("BEN", "Benin");
        put("BMU", "Bermuda");
        put("BTN", "Bhutan");
        put("BOL", "Bolivia");
        put("BIH", "Bosnia and Herzegovina");
        put("BWA", "Botswana");
        put("BVT", "Bouvet Island");
        put("BRA", "Brazil");
        put("IOT", "British Indian Ocean Territory");
        put("BRN", "Brunei Darussalam");
        put("BGR", "Bulgaria");
        put("BFA", "Burkina Faso");
        put("BDI", "Burundi");
        put("KHM", "Cambodia");
        put("CMR", "Cameroon");
        put("CAN", "Canada");
        put("CPV", "Cape Verde");
        put("CYM", "Cayman Islands");
        put("CAF", "Central African Republic");
        put("TCD", "Chad");
        put("CHL", "Chile");
        put("CHN", "China");
        put("CXR", "Christmas Island");
        put("CCK", "Cocos (Keeling) Islands");
        put("COL", "Colombia");
        put("COM", "Comoros");
        put("COG", "Congo");
        put("COK", "Cook Islands");
        put("CRI", "Costa Rica");
        // This name and the one for "REU" contain non-ASCII letters, so the source must be
        // compiled with the encoding it was saved in or these names will display garbled.
        put("CIV", "Côte d'Ivoire");
        put("HRV", "Croatia");
        put("CUB", "Cuba");
        put("CYP", "Cyprus");
        put("CZE", "Czech Republic");
        put("PRK", "Democratic People's Republic of Korea");
        put("COD", "Democratic Republic of the Congo");
        put("DNK", "Denmark");
        put("DJI", "Djibouti");
        put("DMA", "Dominica");
        put("DOM", "Dominican Republic");
        put("TMP", "East Timor");
        put("ECU", "Ecuador");
        put("EGY", "Egypt");
        put("SLV", "El Salvador");
        put("GNQ", "Equatorial Guinea");
        put("ERI", "Eritrea");
        put("EST", "Estonia");
        put("ETH", "Ethiopia");
        put("FLK", "Falkland Islands (Malvinas)");
        put("FRO", "Faeroe Islands");
        put("FJI", "Fiji");
        put("FIN", "Finland");
        put("FRA", "France");
        put("FXX", "France, Metropolitan");
        put("GUF", "French Guiana");
        put("PYF", "French Polynesia");
        put("GAB", "Gabon");
        put("GMB", "Gambia");
        put("GEO", "Georgia");
        // The Germany key is the single letter "D", not a three-letter code, so a lookup with
        // "DEU" returns null, and a three-character field read as "D<<" must have its filler
        // characters removed before it matches.
        put("D", "Germany");
        put("GHA", "Ghana");
        put("GIB", "Gibraltar");
        put("GRC", "Greece");
        put("GRL", "Greenland");
        put("GRD", "Grenada");
        put("GLP", "Guadeloupe");
        put("GUM", "Guam");
        put("GTM", "Guatemala");
        put("GIN", "Guinea");
        put("GNB", "Guinea-Bissau");
        put("GUY", "Guyana");
        put("HTI", "Haiti");
        put("HMD", "Heard and McDonald Islands");
        put("VAT", "Holy See (Vatican City State)");
        put("HND", "Honduras");
        put("HKG", "Hong Kong");
        put("HUN", "Hungary");
        put("ISL", "Iceland");
        put("IND", "India");
        put("IDN", "Indonesia");
        // Some names use an inverted form with a comma, as here and for Micronesia and the
        // Netherlands, so text searches by the common name should not rely on a prefix match.
        put("IRN", "Iran, Islamic Republic of");
        put("IRQ", "Iraq");
        put("IRL", "Ireland");
        put("ISR", "Israel");
        put("ITA", "Italy");
        put("JAM", "Jamaica");
        put("JPN", "Japan");
        put("JOR", "Jordan");
        put("KAZ", "Kazakhstan");
        put("KEN", "Kenya");
        put("KIR", "Kiribati");
        put("KWT", "Kuwait");
        put("KGZ", "Kyrgyzstan");
        put("LAO", "Lao People's Democratic Republic");
        put("LVA", "Latvia");
        put("LBN", "Lebanon");
        put("LSO", "Lesotho");
        put("LBR", "Liberia");
        put("LBY", "Libyan Arab Jamahiriya");
        put("LIE", "Liechtenstein");
        put("LTU", "Lithuania");
        put("LUX", "Luxembourg");
        put("MDG", "Madagascar");
        put("MWI", "Malawi");
        put("MYS", "Malaysia");
        put("MDV", "Maldives");
        put("MLI", "Mali");
        put("MLT", "Malta");
        put("MHL", "Marshall Islands");
        put("MTQ", "Martinique");
        put("MRT", "Mauritania");
        put("MUS", "Mauritius");
        put("MYT", "Mayotte");
        put("MEX", "Mexico");
        put("FSM", "Micronesia, Federated States of");
        put("MCO", "Monaco");
        put("MNG", "Mongolia");
        put("MSR", "Montserrat");
        put("MAR", "Morocco");
        put("MOZ", "Mozambique");
        put("MMR", "Myanmar");
        put("NAM", "Namibia");
        put("NRU", "Nauru");
        put("NPL", "Nepal");
        put("NLD", "Netherlands, Kingdom of the");
        put("ANT", "Netherlands Antilles");
        put("NTZ", "Neutral Zone");
        put("NCL", "New Caledonia");
        put("NZL", "New Zealand");
        put("NIC", "Nicaragua");
        put("NER", "Niger");
        put("NGA", "Nigeria");
        put("NIU", "Niue");
        put("NFK", "Norfolk Island");
        put("MNP", "Northern Mariana Islands");
        put("NOR", "Norway");
        put("OMN", "Oman");
        put("PAK", "Pakistan");
        put("PLW", "Palau");
        put("PAN", "Panama");
        put("PNG", "Papua New Guinea");
        put("PRY", "Paraguay");
        put("PER", "Peru");
        put("PHL", "Philippines");
        put("PCN", "Pitcairn");
        put("POL", "Poland");
        put("PRT", "Portugal");
        put("PRI", "Puerto Rico");
        put("QAT", "Qatar");
        put("KOR", "Republic of Korea");
        put("MDA", "Republic of Moldova");
        put("REU", "Réunion");
        // Romania is keyed as "ROM"; as with every key in this table, only that exact spelling
        // finds it.
        put("ROM", "Romania");
        put("RUS", "Russian Federation");
        put("RWA", "Rwanda");
        put("SHN", "Saint Helena");
        put("KNA", "Saint Kitts and Nevis");
        put("LCA", "Saint Lucia");
        put("SPM", "Saint Pierre and Miquelon");
        put("VCT", "Saint Vincent and the Grenadines");
        put("WSM", "Samoa");
        put("SMR", "San Marino");
        put("STP", "Sao Tome and Principe");
        put("SAU", "Saudi Arabia");
        put("SEN", "Senegal");
        put("SYC", "Seychelles");
        put("SLE", "Sierra Leone");
        put("SGP", "Singapore");
        put("SVK", "Slovakia");
        put("SVN", "Slovenia");
        put("SLB", "Solomon Islands");
        put("SOM", "Somalia");
        put("ZAF", "South Africa");
        put("SGS", "South Georgia and the South Sandwich Island");
        put("ESP", "Spain");
        put("LKA", "Sri Lanka");
        put("SDN", "Sudan");
        put("SUR", "Suriname");
        put("SJM", "Svalbard and Jan Mayen Islands");
        put("SWZ", "Swaziland");
        put("SWE", "Sweden");
        put("CHE", "Switzerland");
        put("SYR", "Syrian Arab Republic");
        put("TWN", "Taiwan Province of China");
        put("TJK", "Tajikistan");
        put("THA", "Thailand");
        put("MKD", "The former Yugoslav Republic of Macedonia");
        put("TGO", "Togo");
        put("TKL", "Tokelau");
        put("TON", "Tonga");
        put("TTO", "Trinidad and Tobago");
        put("TUN", "Tunisia");
        put("TUR", "Turkey");
        put("TKM", "Turkmenistan");
        put("TCA", "Turks and Caicos Islands");
        put("TUV", "Tuvalu");
        put("UGA", "Uganda");
        put("UKR", "Ukraine");
        put("ARE", "United Arab Emirates");
        // Six British codes follow; five map to the same short value "British", while "GBN"
        // carries a long name with embedded spaces, so code that compares names or maps them back
        // to codes must not assume values are unique.
        put("GBR", "British");
        put("GBD", "British");
        put("GBN", "United Kingdom of Great Britain and Northern Ireland    - National (overseas)");
        put("GBO", "British");
        put("GBP", "British");
        put("GBS", "British");
        put("TZA", "United Republic of Tanzania");
        put("USA", "United States of America");
        put("UMI", "United States of America Minor Outlying Islands");
        put("URY", "Uruguay");
        put("UZB", "Uzbekistan");
        put("VUT", "Vanuatu");
        put("VEN", "Venezuela");
        put("VNM", "Viet Nam");
        put("VGB", "Virgin Islands (Great Britian)");
        put("VIR", "Virgin Islands (United States)");
        put("WLF", "Wallis and Futuna Islands");
        put("ESH", "Western Sahara");
        put("YEM", "Yemen");
        put("ZAR", "Zaire");
        put("ZMB", "Zambia");
        put("ZWE", "Zimbabwe");
        // The last entries are not countries but organisation, status and unknown codes; they
        // resolve through get like any other key, so callers that want only states must filter
        // them out.
        put("UNO", "United Nations Organization");
        put("UNA", "Specialized agency official");
        put("XXA", "Stateless (per Article 1 of 1954 convention)");
        put("XXB", "Refugee");
        put("XXC", "Refugee (non-convention)");
        // "XXX" maps to an explicit unknown name, so a null from get means the code is missing
        // from the table, which is a different case from this entry.
        put("XXX", "Unspecified / Unknown");
    }};


}
