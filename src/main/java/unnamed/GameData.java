/*
 * Holds shared game state in static byte arrays plus constant lookup tables; reset restores the
 * mutable arrays to their starting contents.
 */
package unnamed;

public final class GameData {

    public static byte[] statusFlags = { 1, 0, 0, 0 };
    public static byte[] stateBytes = { 0, 0, 0 };
    public static byte partySize = 3;

    /**
     * Allocates fresh zeroed arrays and sets the same entries the initializers set, leaving
     * stateBytes and partySize untouched; code holding the old array references keeps the old
     * contents.
     */
    public static void reset() {
        statusFlags = null;
        statusFlags = new byte[4];
        statusFlags[0] = 1;
        slotIds = null;
        slotIds = new byte[20];
        slotCounts = null;
        slotCounts = new byte[20];
        slotValues = null;
        slotValues = new byte[20];
        slotCounts[5] = 1;
        slotValues[0] = 0;
        slotCounts[5] = 1;
    }

    public static byte[] slotIds = new byte[20];
    public static byte[] slotCounts = new byte[20];
    public static byte[] slotValues = new byte[20];
    public static final byte[] discountTable = { 30, 15, 10, 10, 0, 0 };
    public static final byte[] bonusTable = { 20, 10, 10, 5, 10, 0 };
    public static final byte[] rateTable = { 20, 20, 5, 5, 20, 0 };
    public static final byte[] flagTable = { 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Twenty ascending thresholds.
     */
    public static final int[] levelExperience = { 100, 200, 350, 550, 825, 1550, 2100, 2800, 3800, 4600, 5800, 6800, 8000, 9200, 10400, 16000, 26013, 44020, 66030, 99045 };

    static {
        slotValues[0] = 0;
        slotCounts[5] = 1;
    }
}
