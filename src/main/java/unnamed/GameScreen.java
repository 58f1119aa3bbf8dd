/*
 * Creates the five pages of the game, registers each with the midlet and shows the logo page
 * first. The canvas is full screen and paints nothing itself.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameScreen extends GameCanvas implements Runnable
{
	public MenuScene menuScene;
	public LogoScreen hud;
	public Scene scene;
	public WorldScene worldScene;
	public MovieScreen movieScreen;

	public GameScreen()
	{
		super(false);
		this.setFullScreenMode(true);
	}

	public void paint(Graphics g)
	{
	}

	/**
	 * Any exception is only printed, so a page created after the failing one stays null.
	 */
	public final void initUi(AppMidlet midlet)
	{
		try
		{
			this.hud = new LogoScreen();
			this.menuScene = new MenuScene();
			this.scene = new Scene();
			this.worldScene = new WorldScene();
			this.movieScreen = new MovieScreen();
			midlet.addPage(this.hud);
			midlet.addPage(this.menuScene);
			midlet.addPage(this.scene);
			midlet.addPage(this.worldScene);
			midlet.addPage(this.movieScreen);
			midlet.showPage(this.hud);
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer().append("初始化UI失败").append(e.toString()).toString());
		}
	}
}
