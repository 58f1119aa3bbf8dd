package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing, map and sound helpers shared by the pages. The static fields describe the map view
 * that Scene sets up on LoadMap.
 */
public final class Tools
{
	public static boolean soundEnabled = true;
	// soundEnabled as it was when the settings were opened, restored by the back key
	public static boolean soundBackup = true;
	public static int offsetX;
	public static int offsetY;
	public static int screenRows = 21;
	public static int screenCols = 16;
	private static int mapCols;
	private static int mapRows;
	private static final Random random = new Random();
	private AppMidlet game;

	public Tools(AppMidlet game)
	{
		this.game = game;
	}

	public static final Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch(Exception e)
		{
			System.out.println("loadImage " + path + " " + e.toString());
			return null;
		}
	}

	/**
	 * Draws the w x h region at srcX,srcY of the image with its top-left at x,y.
	 */
	public static final void drawImagePart(Graphics g, int x, int y, int w, int h, int srcX, int srcY, Image image)
	{
		if(image == null || srcX < 0 || srcY < 0 || srcX + w > image.getWidth() || srcY + h > image.getHeight())
		{
			return;
		}
		g.drawRegion(image, srcX, srcY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * A framed one-line box, centred on the screen and moved by dx,dy.
	 */
	public static final void drawLabelBox(Graphics g, String text, int dx, int dy)
	{
		int w = Widget.textWidth(text) + 16;
		int h = AppMidlet.defaultFont.getHeight() + 12;
		int x = (240 - w) / 2 + dx;
		int y = (320 - h) / 2 + dy;
		g.setColor(0x1E2850);
		g.fillRect(x, y, w, h);
		g.setColor(0xFFFFFF);
		g.drawRect(x + 2, y + 2, w - 5, h - 5);
		Widget.drawText(g, text, x + 8, y + 6, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The blinking selection pointer: kind 0 points right, any other kind points left.
	 */
	public static final void drawAnimatedIcon(Graphics g, int x, int y, int kind)
	{
		if(System.currentTimeMillis() / 300 % 2 == 1)
		{
			return;
		}
		g.setColor(0xFFD800);
		if(kind == 0)
		{
			g.fillTriangle(x, y + 2, x, y + 14, x + 10, y + 8);
		}
		else
		{
			g.fillTriangle(x + 10, y + 2, x + 10, y + 14, x, y + 8);
		}
	}

	/**
	 * Draws digitCount digits from x rightwards, each a cell of a strip of ten.
	 */
	public static final void drawNumber(Graphics g, int x, int y, int digitCount, int[] digits, Image strip, boolean damage)
	{
		if(strip == null || digits == null)
		{
			return;
		}
		int w = strip.getWidth() / 10;
		for(int i = 0; i < digitCount && i < digits.length; ++i)
		{
			drawImagePart(g, x + i * w, y, w, strip.getHeight(), digits[i] * w, 0, strip);
		}
	}

	/**
	 * The decimal digits of a non-negative number, most significant first.
	 */
	public static final int[] splitDigits(int value)
	{
		String text = String.valueOf(Math.abs(value));
		int[] digits = new int[text.length()];
		for(int i = 0; i < digits.length; ++i)
		{
			digits[i] = text.charAt(i) - '0';
		}
		return digits;
	}

	public static final int randomInt(int n)
	{
		return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
	}

	/**
	 * Cuts the text into lines of at most n characters.
	 */
	public static final String[] wrapText(String text, short n)
	{
		String[] lines = new String[(text.length() + n - 1) / n];
		for(int i = 0; i < lines.length; ++i)
		{
			lines[i] = text.substring(i * n, Math.min(text.length(), (i + 1) * n));
		}
		return lines;
	}

	/**
	 * Plays the MIDI at path, endlessly when loop is set, while sound is enabled.
	 */
	public static final void playMusic(boolean loop, AppMidlet game, String path)
	{
		if(soundEnabled && game.soundPlayer != null)
		{
			game.soundPlayer.setMuted(false);
			game.soundPlayer.play(path, loop ? -1 : 1);
		}
	}

	/**
	 * The sound on/off panel of the settings.
	 */
	public static final void drawSettings(Graphics g)
	{
		g.setColor(0x1E2850);
		g.fillRect(50, 120, 140, 60);
		g.setColor(0xFFFFFF);
		g.drawRect(52, 122, 135, 55);
		Widget.drawText(g, "声音", 70, 130, Graphics.TOP | Graphics.LEFT);
		Widget.drawText(g, soundEnabled ? "开" : "关", 140, 130, Graphics.TOP | Graphics.LEFT);
		drawAnimatedIcon(g, 124, 130, 0);
	}

	public static final int getMapCols()
	{
		return mapCols;
	}

	public static final int getMapRows()
	{
		return mapRows;
	}

	/**
	 * A map file holds its column and row counts as two bytes, then the tiles row by row.
	 */
	public final byte[][] loadMap(String path)
	{
		try
		{
			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
			mapCols = in.readUnsignedByte();
			mapRows = in.readUnsignedByte();
			byte[][] map = new byte[mapRows][mapCols];
			for(int row = 0; row < mapRows; ++row)
			{
				in.readFully(map[row]);
			}
			in.close();
			return map;
		}
		catch(Exception e)
		{
			System.out.println("loadMap " + path + " " + e.toString());
			return null;
		}
	}

	/**
	 * Draws the tiles in view, 16 px each, at offsetX/offsetY. A tile value t above 0 is cell t - 1
	 * of the tile sheet, read row by row; 0 draws nothing.
	 */
	public final void drawMap(Graphics g, int scrollX, int scrollY, int scrollTileX, int scrollTileY, byte[][] layer, Image tiles)
	{
		if(layer == null || tiles == null)
		{
			return;
		}
		int sheetCols = tiles.getWidth() / 16;
		g.setClip(offsetX, offsetY, screenCols * 16, screenRows * 16);
		// one row and column more on the side a half step scrolls towards
		for(int row = scrollTileY - 1; row <= scrollTileY + screenRows; ++row)
		{
			for(int col = scrollTileX - 1; col <= scrollTileX + screenCols; ++col)
			{
				if(row < 0 || col < 0 || row >= layer.length || col >= layer[row].length || layer[row][col] == 0)
				{
					continue;
				}
				int cell = (layer[row][col] & 0xFF) - 1;
				drawImagePart(g, col * 16 - scrollX + offsetX, row * 16 - scrollY + offsetY, 16, 16,
						cell % sheetCols * 16, cell / sheetCols * 16, tiles);
			}
		}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * The settings keys: the arrows toggle the sound, confirm applies it, back restores the sound
	 * as it was. Returns true when the settings close.
	 */
	public final boolean handleKey(int key, String musicPath)
	{
		switch(key)
		{
			case -1:
			case -2:
			case -3:
			case -4:
				soundEnabled = !soundEnabled;
				return false;
			case -5:
			case 53:
			case -22:
				if(soundEnabled)
				{
					playMusic(true, this.game, musicPath);
				}
				else
				{
					this.game.soundPlayer.setMuted(true);
				}
				return true;
			case -21:
				soundEnabled = soundBackup;
				return true;
			default:
				return false;
		}
	}
}
