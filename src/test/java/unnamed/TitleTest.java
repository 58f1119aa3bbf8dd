/*
 * Walks the title's entries and the pause screen through one MIDlet, started once and moved past
 * the press-key state into the title list. The tests run in name order, and each leaves the list
 * open for the next. z_ exits the MIDlet, so it must come last. choose presses down until the
 * entry is selected, which relies on the list wrapping.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The title's entries (Continue with no save, Sound settings, Help, About, Exit) and the pause
 * screen, played through the running MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest
{
	static AppMidlet app;

	@BeforeClass
	public static void start() throws Exception
	{
		app = Emulator.start();
		Emulator.waitForPage(app.menuScene);
		Emulator.waitFor(() -> (Byte) Emulator.get(app.menuScene, "state") == 0);
		// Leaves state 0 so the title list, state 1, is open for choose.
		Emulator.press(-5);
	}

	/** Moves the title cursor to the entry and confirms it. */
	static void choose(int entry) throws Exception
	{
		for(int i = 0; (Integer) Emulator.get(app.menuScene, "selected") != entry; i++)
		{
			// six entries: more presses mean the title's list is not the one open
			assertTrue(i < 6);
			Emulator.press(-2);
		}
		Emulator.press(-5);
	}

	@Test
	public void a_continueWithNoSaveShowsInvalidRecord() throws Exception
	{
		choose(1);
		assertTrue((Boolean) Emulator.get(app.menuScene, "showInvalid"));
		assertEquals((byte) 1, Emulator.get(app.menuScene, "state"));
		// A key closes the invalid message without moving the cursor.
		Emulator.press(-2);
		assertFalse((Boolean) Emulator.get(app.menuScene, "showInvalid"));
		assertEquals(1, Emulator.get(app.menuScene, "selected"));
	}

	@Test
	public void b_soundSettingsToggleConfirmAndBackRestores() throws Exception
	{
		choose(2);
		assertEquals((byte) 2, Emulator.get(app.menuScene, "state"));
		// Right toggles sound while the page is open, and back restores the stored value.
		Emulator.press(-4);
		assertFalse(Tools.soundEnabled);
		Emulator.press(-21);
		assertTrue(Tools.soundEnabled);
		assertEquals((byte) 1, Emulator.get(app.menuScene, "state"));
		choose(2);
		// Left toggles and confirm keeps the result, so doing it twice turns sound off and then on
		// again.
		Emulator.press(-3);
		Emulator.press(-5);
		assertFalse(Tools.soundEnabled);
		assertEquals((byte) 1, Emulator.get(app.menuScene, "state"));
		choose(2);
		Emulator.press(-3);
		Emulator.press(-5);
		assertTrue(Tools.soundEnabled);
	}

	@Test
	public void c_helpPagesTurnWithinBoundsAndBackAsksForTitleMusic() throws Exception
	{
		choose(3);
		HelpPage help = app.dialog;
		assertNotNull(help);
		assertTrue(help.lineCount > 10);
		assertEquals((byte) 2, Emulator.get(help, "pageCount"));
		// Right and left turn the pages, while up on page 1 and down on page 2 leave the page as
		// it is.
		Emulator.press(-1);
		assertEquals((byte) 1, Emulator.get(help, "currentPage"));
		Emulator.press(-4);
		assertEquals((byte) 2, Emulator.get(help, "currentPage"));
		Emulator.press(-2);
		assertEquals((byte) 2, Emulator.get(help, "currentPage"));
		Emulator.press(-3);
		assertEquals((byte) 1, Emulator.get(help, "currentPage"));
		// the player that Help stopped keeps its old path; clear it to see the title ask again
		java.lang.reflect.Field path = MusicPlayer.class.getDeclaredField("resourcePath");
		path.setAccessible(true);
		path.set(app.soundPlayer, null);
		// The tap at (20, 305) closes the help page.
		app.pointerPressed(20, 305);
		Emulator.waitFor(() -> app.dialog == null);
		// Gives the title time to ask for its music before the path is read.
		Thread.sleep(170);
		assertEquals("/mid/menu.mid", path.get(app.soundPlayer));
		assertEquals((byte) 1, Emulator.get(app.menuScene, "state"));
	}

	@Test
	public void d_aboutShowsOnePageAndGoesBack() throws Exception
	{
		choose(4);
		HelpPage about = app.dialog;
		assertNotNull(about);
		assertEquals("关于游戏", Emulator.get(about, "title"));
		assertEquals((byte) 1, Emulator.get(about, "pageCount"));
		Emulator.press(-4);
		assertEquals((byte) 1, Emulator.get(about, "currentPage"));
		app.pointerPressed(20, 305);
		Emulator.waitFor(() -> app.dialog == null);
	}

	@Test
	public void e_hiddenGameShowsPauseAndNextKeyResumes() throws Exception
	{
		// what the emulator does when its window is iconified, then restored
		MIDletBridge.getMIDletAccess(app.midlet).pauseApp();
		assertEquals((byte) 3, Emulator.get(app, "state"));
		MIDletBridge.getMIDletAccess(app.midlet).startApp();
		// After startApp the game stays paused in state 3 until a key arrives.
		Thread.sleep(170);
		assertEquals((byte) 3, Emulator.get(app, "state"));
		int selected = (Integer) Emulator.get(app.menuScene, "selected");
		Emulator.press(-2);
		// The resuming key moves the game to state 4.
		assertEquals((byte) 4, Emulator.get(app, "state"));
		// the resuming key is not passed on
		assertEquals(selected, Emulator.get(app.menuScene, "selected"));
	}

	@Test
	public void z_exitEndsTheMidlet() throws Exception
	{
		choose(5);
		// Exit clears gameThread, and the emulator no longer runs this MIDlet.
		assertNull(Emulator.get(app, "gameThread"));
		assertNotSame(app.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
