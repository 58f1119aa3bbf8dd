package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (OverlayPanel) opened on a map with the bottom-right tap: status, equipment,
 * items, magic, and back; the system entries are in SaveLoadTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest
{
	static AppMidlet app;

	@BeforeClass
	public static void start() throws Exception
	{
		app = Emulator.start();
		Emulator.waitForPage(app.menuScene);
		enterScene(app, 1, 3, 5);
	}

	/** As the title's New game and a map link do: tables read, story slots cleared, the map page. */
	static void enterScene(AppMidlet app, int scene, int col, int row) throws Exception
	{
		app.loadGameData();
		GameData.reset();
		Emulator.enterScene(scene, 0, 0, col, row, 1);
	}

	/** The bottom-right tap on the map: the loading bar, then the main menu. */
	static OverlayPanel openMenu(AppMidlet app) throws Exception
	{
		app.pointerPressed(210, 305);
		OverlayPanel menu = app.menuOverlay;
		assertNotNull(menu);
		assertEquals(-1, menu.screenState);
		Emulator.waitFor(() -> menu.screenState == 99 && !menu.inputLocked);
		return menu;
	}

	/** Moves the main-menu cursor to the entry and confirms it. */
	static void choose(OverlayPanel menu, int entry) throws Exception
	{
		for(int i = 0; (Byte) Emulator.get(menu, "menuCursor") != entry; i++)
		{
			// five entries: more presses mean the main list is not the one open
			assertTrue(i < 5);
			Emulator.press(-2);
		}
		Emulator.press(-5);
	}

	OverlayPanel menu;
	CharacterData lin;

	@Before
	public void open() throws Exception
	{
		menu = app.menuOverlay != null ? app.menuOverlay : openMenu(app);
		lin = app.players[GameData.stateBytes[0]];
	}

	@Test
	public void a_statusPicksAMemberAndShowsThem() throws Exception
	{
		choose(menu, 0);
		assertTrue(menu.showPicker);
		assertEquals(1, GameData.partySize);
		Emulator.press(-5);
		assertFalse(menu.showPicker);
		assertEquals(0, menu.screenState);
		assertEquals("林风", lin.name);
		assertEquals(120, lin.hp);
		Emulator.press(-21);
		assertTrue(menu.showPicker);
		Emulator.press(-21);
		assertEquals(99, menu.screenState);
	}

	@Test
	public void b_equipmentListsJobGoodsEquipsAndTopRowUnequips() throws Exception
	{
		short attack = lin.physicalAttack, defence = lin.physicalDefense;
		choose(menu, 1);
		Emulator.press(-5);
		assertEquals(1, menu.screenState);
		Emulator.press(-5);
		// the swordsman's weapons in stock: the iron sword only
		assertEquals(1, app.selectedCount);
		assertEquals("铁剑", menu.items[app.selectedIds[0]].name);
		Emulator.press(-2);
		Emulator.press(-5);
		assertEquals(0, lin.weaponIndex);
		assertEquals("铁剑", lin.weaponName);
		// the sword raises the attack and leaves the defence
		assertEquals(attack + 10, lin.physicalAttack);
		assertEquals(defence, lin.physicalDefense);
		assertEquals(0, app.skills[0].count);
		Emulator.press(-5);
		assertEquals(-1, menu.itemCursor);
		Emulator.press(-5);
		assertEquals(-1, lin.weaponIndex);
		assertEquals("没有", lin.weaponName);
		assertEquals(attack, lin.physicalAttack);
		assertEquals(1, app.skills[0].count);
		Emulator.press(-21);
		Emulator.press(-21);
		assertEquals(99, menu.screenState);
	}

	@Test
	public void c_itemsRaiseHpLowerStockAndRefuseKeyItems() throws Exception
	{
		// hurt, as a fight leaves him
		lin.hp = 40;
		int stock = app.items[0].count;
		choose(menu, 2);
		assertEquals(2, menu.screenState);
		assertEquals("回复药", menu.items[app.selectedIds[0]].name);
		Emulator.press(-5);
		assertTrue(menu.showPicker);
		Emulator.press(-5);
		assertEquals(90, lin.hp);
		assertEquals(stock - 1, app.items[0].count);
		assertEquals(2, menu.screenState);
		// the old key, as a treasure box gives it
		app.items[2].count = 1;
		Emulator.press(-21);
		choose(menu, 2);
		Emulator.press(-1);
		assertEquals("旧钥匙", menu.items[app.selectedIds[menu.listCursor]].name);
		Emulator.press(-5);
		assertTrue(menu.showResultMessage);
		assertEquals(0, menu.resultCode);
		assertFalse(menu.showPicker);
		assertEquals(1, app.items[2].count);
		Emulator.press(-2);
		assertFalse(menu.showResultMessage);
		Emulator.press(-21);
		// every item used up: the empty list shows no description
		for(int i = 0; i < app.items.length; i++)
		{
			app.items[i].count = 0;
		}
		choose(menu, 2);
		assertEquals(0, app.selectedCount);
		Image image = Image.createImage(240, 320);
		menu.paint(image.getGraphics());
		for(int y = menu.bottomBarY + 4; y < menu.bottomBarY + 28; y++)
		{
			for(int x = 8; x < 120; x++)
			{
				assertTrue(MapTest.pixel(image, x, y) != 0);
			}
		}
		Emulator.press(-21);
	}

	@Test
	public void d_magicListsLearnedSkillsAndRefusesUseOutsideFights() throws Exception
	{
		choose(menu, 3);
		Emulator.press(-5);
		assertEquals(3, menu.screenState);
		assertEquals(1, lin.skillCount);
		assertEquals("剑气", app.magics[lin.skillIds[0]].name);
		Emulator.press(-5);
		assertTrue(menu.showResultMessage);
		assertEquals(4, menu.resultCode);
		Emulator.press(-5);
		Emulator.press(-21);
		Emulator.press(-21);
		assertEquals(99, menu.screenState);
	}

	@Test
	public void e_backOnTheMainMenuClosesIt() throws Exception
	{
		Emulator.press(-21);
		assertNull(app.menuOverlay);
		assertSame(app.scene, Emulator.get(app, "currentPage"));
		// the map takes keys again
		app.pointerPressed(210, 305);
		assertNotNull(app.menuOverlay);
	}
}
