/*
 * Plain record of a tile id, a world index and a starting cell.
 */
package unnamed;

public final class Point3
{
	public byte tileId;
	public byte worldIndex;
	public byte startCell;
}
