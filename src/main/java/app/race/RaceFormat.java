/*
 * Maps a track id from 1 to 17 to its display name, its state or province abbreviation and its
 * short code, through three switch tables that share one numbering. Any other id, including 0 and
 * negatives, yields an empty string instead of an error, so a bad id shows up as blank text.
 */
package app.race;

public class RaceFormat {
    /**
     * Names and ids correspond one to one, and passing the same id to the two methods below gives
     * that track's location and code.
     */
    public static final String getTrackName(int id) {
        switch(id) {
            case 1: return "Gulfstream Park";
            case 2: return "Fair Grounds";
            case 3: return "Oaklawn Park";
            case 4: return "Keeneland";
            case 5: return "Pimlico";
            case 6: return "Monmouth Park";
            case 7: return "Lone Star Park";
            case 8: return "Del Mar";
            case 9: return "Woodbine";
            case 10: return "Arlington Park";
            case 11: return "Churchill Downs";
            case 12: return "Hollywood Park";
            case 13: return "Aqueduct";
            case 14: return "Belmont Park";
            case 15: return "Saratoga";
            case 16: return "Sam Houston";
            case 17: return "Emerald Downs";
            default: return "";
        }
    }
    
    /**
     * Several ids share a value, such as 13, 14 and 15 all giving NY, so this result cannot be
     * mapped back to one track; id 9 gives a Canadian province code.
     */
    public static final String getTrackState(int id) {
        switch(id) {
            case 1: return "FL";
            case 2: return "LA";
            case 3: return "AR";
            case 4: return "KY";
            case 5: return "MD";
            case 6: return "NJ";
            case 7: return "TX";
            case 8: return "CA";
            case 9: return "ON";
            case 10: return "IL";
            case 11: return "KY";
            case 12: return "CA";
            case 13: return "NY";
            case 14: return "NY";
            case 15: return "NY";
            case 16: return "TX";
            case 17: return "WA";
            default: return "";
        }
    }
    
    /**
     * Codes are two or three letters and distinct across all 17 ids, so unlike the location they
     * identify a single track.
     */
    public static final String getTrackCode(int id) {
        switch(id) {
            case 1: return "GP";
            case 2: return "FG";
            case 3: return "OP";
            case 4: return "KEE";
            case 5: return "PIM";
            case 6: return "MTH";
            case 7: return "LSP";
            case 8: return "DMR";
            case 9: return "WO";
            case 10: return "AP";
            case 11: return "CD";
            case 12: return "HOL";
            case 13: return "AQU";
            case 14: return "BEL";
            case 15: return "SAR";
            case 16: return "HOU";
            case 17: return "EMD";
            default: return "";
        }
    }
}
