package unnamed;

/**
 * Three coordinates, each limited to a byte, -128 to 127.
 */
public final class Point3
{
	public byte x;
	public byte y;
	public byte z;
}
