/*
 * Plain data record holding a level, current and maximum count, a byte rectangle and a label.
 */
package unnamed;

public final class ItemData
{
	public byte level;
	public byte count;
	public byte maxCount;
	public byte x;
	public byte y;
	public byte width;
	public byte height;
	public String label;
}
