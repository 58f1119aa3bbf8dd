/*
 * Checks start-up and how AppMidlet switches pages. A switch asked for inside a page's update
 * takes effect only after that frame. A page whose load throws still becomes current, and the next
 * switch can leave it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
	static AppMidlet app;

	@BeforeClass
	public static void start() throws Exception
	{
		app = Emulator.start();
	}

	@Test
	public void startShowsLogoThenTitleMenuThatWraps() throws Exception
	{
		// the logo shows for two seconds, so it is still current here
		assertSame(app.hud, Emulator.get(app, "currentPage"));
		Emulator.waitForPage(app.menuScene);
		Emulator.waitFor(() -> (Byte) Emulator.get(app.menuScene, "state") == 0);
		Emulator.press(-5);
		assertEquals((byte) 1, Emulator.get(app.menuScene, "state"));
		Emulator.press(-1);
		// Up from entry 0 wraps to the last of six, 5, and down from 5 wraps back to 0.
		assertEquals(5, Emulator.get(app.menuScene, "selected"));
		Emulator.press(-2);
		assertEquals(0, Emulator.get(app.menuScene, "selected"));
	}

	@Test
	public void switchAskedDuringAFrameWaitsForTheNext() throws Exception
	{
		final Object[] seen = new Object[1];
		Widget probe = new Widget()
		{
			public void render(Graphics g)
			{
			}

			public void load()
			{
			}

			public void unload()
			{
			}

			public void update()
			{
				// Asks for the title on the first frame only and reads currentPage at once.
				if(seen[0] == null)
				{
					manager.showPage(manager.menuScene);
					try
					{
						seen[0] = Emulator.get(manager, "currentPage");
					}
					catch(Exception e)
					{
						seen[0] = e;
					}
				}
			}
		};
		Emulator.waitForPage(app.menuScene);
		app.addPage(probe);
		app.showPage(probe);
		Emulator.waitFor(() -> seen[0] != null);
		// The probe is still current while its own update runs, and the title follows afterwards.
		assertSame(probe, seen[0]);
		Emulator.waitForPage(app.menuScene);
	}

	@Test
	public void switchToAPageWhoseLoadFailsLetsTheNextSwitchThrough() throws Exception
	{
		Widget broken = new Widget()
		{
			public void render(Graphics g)
			{
			}

			public void load()
			{
				throw new IllegalStateException("load failed");
			}

			public void unload()
			{
			}
		};
		Emulator.waitForPage(app.menuScene);
		app.addPage(broken);
		app.showPage(broken);
		// The broken page becomes current even though its load threw.
		Emulator.waitForPage(broken);
		app.showPage(app.menuScene);
		Emulator.waitForPage(app.menuScene);
	}
}
