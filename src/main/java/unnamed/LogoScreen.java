package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The first page: the logo on black for a short count of frames, then the title.
 */
public final class LogoScreen extends Widget
{
	private Image logo;
	private int frames;

	public final void render(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if(this.logo != null)
		{
			g.drawImage(this.logo, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public final void load()
	{
		this.logo = Tools.loadImage("/image/logo.png");
		this.frames = 0;
	}

	public final void unload()
	{
		this.logo = null;
	}

	public final void update()
	{
		// about two seconds at the loop's 12 frames a second
		if(++this.frames == 24)
		{
			this.manager.showPage(this.manager.menuScene);
		}
	}
}
