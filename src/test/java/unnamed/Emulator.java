package unnamed;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;

import Core.Midlet;

/**
 * Starts the real MIDlet in MicroEmulator's headless device (240x320, records in memory), as the
 * README's start command does with a window, and drives it as a player does.
 */
final class Emulator
{
	static AppMidlet app;

	static AppMidlet start() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
				"--appclassloader", "system", "Core.Midlet"});
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Midlet && ((Midlet) MIDletBridge.getCurrentMIDlet()).app != null);
		app = ((Midlet) MIDletBridge.getCurrentMIDlet()).app;
		return app;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while(!condition.call())
		{
			if(System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Waits until the given page is the current one and loaded. */
	static void waitForPage(Widget page) throws Exception
	{
		waitFor(() -> get(app, "currentPage") == page && !(Boolean) get(app, "switching"));
	}

	/** One key press and release, then two frames for the game to act on it. */
	static void press(int key) throws Exception
	{
		app.keyPressed(key);
		app.keyReleased(key);
		Thread.sleep(170);
	}

	static Object get(Object owner, String name) throws Exception
	{
		Class<?> type = owner.getClass();
		while(true)
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			}
			catch(NoSuchFieldException e)
			{
				type = type.getSuperclass();
				if(type == null)
				{
					throw e;
				}
			}
		}
	}

	/** Places the player as a link does (warp, then the scene page) and waits for the opening fade. */
	static void enterScene(int scene, int scrollCol, int scrollRow, int col, int row, int facing) throws Exception
	{
		app.world.warp.intellect = (short) scene;
		app.world.warp.vitality = (short) scrollCol;
		app.world.warp.spirit = (short) scrollRow;
		app.world.warp.luck = (short) col;
		app.world.warp.speed = (short) row;
		app.world.warp.level = (byte) facing;
		app.scene.sceneId = scene;
		app.showPage(app.scene);
		waitForMap();
	}

	static void waitForMap() throws Exception
	{
		waitFor(() -> get(app, "pendingPage").equals((byte) -1));
		waitForPage(app.scene);
		waitFor(() -> (Byte) get(app.scene, "state") == 1 && !app.scene.inputBlocked);
	}

	/** Holds an arrow until the walk has picked its target, then lets go: one tile at most. */
	static void step(int key) throws Exception
	{
		app.keyPressed(key);
		waitFor(() -> (Byte) get(app.world, "moveStep") != 0 || app.world.state == 0);
		app.keyReleased(key);
		waitFor(() -> app.world.state == 0);
		Thread.sleep(100);
	}
}
