/*
 * Base for pages driven by the midlet: subclasses draw, load and unload their resources and may
 * override the empty update and key hooks. Static helpers lay out text one character at a time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
	public byte slot = -1;
	public AppMidlet manager;

	public abstract void render(Graphics g);

	public abstract void load();

	public abstract void unload();

	public void update()
	{
	}

	public void onKey(int key)
	{
	}

	public void onRelease(int key)
	{
	}

	// spaces and ideographic spaces are 8 wide, other non-Latin-1 characters 22
	public static final int charWidth(char ch)
	{
		return ch != 32 && ch != 12288 ? (ch > 255 ? 22 : AppMidlet.defaultFont.charWidth(ch)) : 8;
	}

	public static final int textWidth(String text)
	{
		int width = 0;

		for(int i = 0; i < text.length(); ++i)
		{
			width += charWidth(text.charAt(i));
		}

		return width;
	}

	public static final void drawChar(Graphics g, char ch, int x, int y, int anchor)
	{
		if(ch != 32 && ch != 32)
		{
			g.drawChar(ch, x + 0, y + 0, anchor);
		}
	}

	/**
	 * Each character is placed at the sum of the earlier charWidth values, matching textWidth. For
	 * example, a Latin letter, a space and a character above 255 span that letter's width plus 8
	 * plus 22.
	 */
	public static final void drawText(Graphics g, String text, int x, int y, int anchor)
	{
		int offset = 0;

		for(int i = 0; i < text.length(); ++i)
		{
			char ch = text.charAt(i);
			drawChar(g, ch, x + offset, y, anchor);
			offset += charWidth(ch);
		}
	}
}
