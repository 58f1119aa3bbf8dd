package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The story page. Its script (dialog/movieName) runs as the side panel and fills the fields
 * below: background, role, start and the page that MovieEnd opens.
 */
public final class MovieScreen extends Widget
{
	public String movieName;
	public boolean started;
	public boolean ended;
	public boolean hasBackground;
	public Image backgroundImage;
	public Image[] roleImages;
	public byte role;
	public boolean roleVisible;
	public short roleX;
	public short roleY;
	public short roleWidth;
	public short roleHeight;
	public boolean toSceneFlag;
	public boolean toWorldFlag;
	public boolean toMenuFlag;
	public boolean toMovieFlag;

	public final void render(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if(!this.started)
		{
			return;
		}
		if(this.hasBackground && this.backgroundImage != null)
		{
			g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if(this.roleVisible)
		{
			g.drawImage(this.roleImages[this.role], this.roleX, this.roleY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void load()
	{
		this.started = false;
		this.ended = false;
		this.hasBackground = false;
		this.backgroundImage = null;
		this.roleImages = null;
		this.role = -1;
		this.roleVisible = false;
		this.toSceneFlag = false;
		this.toWorldFlag = false;
		this.toMenuFlag = false;
		this.toMovieFlag = false;
		this.manager.sidePanel = new DialogScript(this.manager, this.movieName);
	}

	public final void unload()
	{
		this.backgroundImage = null;
		this.roleImages = null;
		if(this.manager.sidePanel != null)
		{
			this.manager.sidePanel.release();
			this.manager.sidePanel = null;
		}
	}

	/**
	 * Opens the page the script chose: the scene of the warp, the world map, the title, or this
	 * page again for the next movie.
	 */
	public final void openNextPage()
	{
		if(this.toSceneFlag)
		{
			this.manager.scene.sceneId = this.manager.world.warp.intellect;
			this.manager.showPage(this.manager.scene);
		}
		else if(this.toWorldFlag)
		{
			this.manager.showPage(this.manager.worldScene);
		}
		else if(this.toMenuFlag)
		{
			this.manager.showPage(this.manager.menuScene);
		}
		else if(this.toMovieFlag)
		{
			this.manager.showPage(this);
		}
	}
}
