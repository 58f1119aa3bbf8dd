/*
 * Plain data holder: a text label plus four byte-sized attributes, with no behavior.
 */
package unnamed;

public final class ItemRecord {

    public String label;
    public byte category;
    public byte tier;
    public byte weight;
    public byte rarity;
}
