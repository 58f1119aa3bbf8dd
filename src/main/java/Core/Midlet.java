package Core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppMidlet;

/**
 * The MIDlet the device starts: it builds the game screen once and runs its loop.
 */
public class Midlet extends MIDlet
{
	private static Midlet instance;
	public AppMidlet app;

	public Midlet()
	{
		instance = this;
	}

	protected void startApp()
	{
		if(this.app == null)
		{
			this.app = new AppMidlet(this);
			this.app.initUi(this.app);
			Display.getDisplay(this).setCurrent(this.app);
			this.app.startLoop();
		}
		else
		{
			this.app.showNotify();
		}
	}

	/**
	 * The device hides the game (the emulator's window iconified): the game shows its pause screen.
	 */
	protected void pauseApp()
	{
		if(this.app != null)
		{
			this.app.hideNotify();
		}
	}

	protected void destroyApp(boolean unconditional)
	{
		if(this.app != null)
		{
			this.app.stopLoop();
		}
	}

	/**
	 * Ends the running game (the title's Exit entry).
	 */
	public static void exit()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
