/*
 * Plain data holder with four byte fields and a text label, and no behaviour.
 */
package unnamed;

public final class RecordData {
    public byte kind;
    public byte level;
    public byte count;
    public byte flags;
    public String label;
}
