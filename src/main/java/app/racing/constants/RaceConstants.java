/*
 * Holds fixed display labels looked up by zero-based index: eight race category names, five
 * finishing-place messages and twenty-four country names in uppercase.
 */
package app.racing.constants;

public final class RaceConstants {

    public static final String[] DISTANCE_NAMES = {
        "Distaff", "Juv Fillies", "Mile", "Sprint",
        "Filly&Mare Turf", "Juvenile", "Turf", "Classic"
    };

    /**
     * Index 0 is first place, so only finishing positions 0 to 4 have a label.
     */
    public static final String[] PLACE_LABELS = {
        "1st place!", "2nd place!", "3rd place!", "4th place!", "5th place!"
    };

    public static final String[] COUNTRY_NAMES = {
        "UNITED STATES", "CANADA", "UNITED KINGDOM", "FRANCE", "IRELAND",
        "GERMANY", "JAPAN", "AUSTRALIA", "HONG KONG", "SINGAPORE",
        "SOUTH AFRICA", "ARGENTINA", "BRAZIL", "ITALY", "CHILE",
        "SOUTH KOREA", "NEW ZEALAND", "PERU", "CHINA", "UNITED ARAB EMIRATES",
        "PHILIPPINES", "INDIA", "PAKISTAN", "RUSSIA"
    };

}
