/*
 * Plays the in-game system menu, the title's Continue and the save format through one MIDlet,
 * started once and placed in scene 1 at column 3, row 5. The tests run in name order and build on
 * each other. a finds the RPGGAME store empty, and b writes the save that c leaves and d's
 * Continue loads. e then overwrites that save to check the record size and the round trip. system
 * reuses an open menu overlay or opens one, moves to its system page and confirms an entry.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game system menu (save to record store RPGGAME, load, sound settings, return to title),
 * the title's Continue with a save, and the rules of the save: the byte layout read back, an
 * empty store, equipping and unequipping moving stock.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest
{
	static AppMidlet app;

	@BeforeClass
	public static void start() throws Exception
	{
		app = Emulator.start();
		Emulator.waitForPage(app.menuScene);
		// Column 3, row 5 of scene 1 is the place the save in b records and later tests expect
		// back.
		GameMenuTest.enterScene(app, 1, 3, 5);
	}

	/** Opens the system menu and confirms its entry (0 save, 1 load, 2 sound, 3 title). */
	static OverlayPanel system(int entry) throws Exception
	{
		OverlayPanel menu = app.menuOverlay != null ? app.menuOverlay : GameMenuTest.openMenu(app);
		// screenState 4 is the system page, so choose runs only when another page is showing.
		if(menu.screenState != 4)
		{
			GameMenuTest.choose(menu, 4);
		}
		assertEquals(4, menu.screenState);
		// Moves down until actionCursor is the entry; more than four presses fails the test, since
		// the page has four entries.
		for(int i = 0; menu.actionCursor != entry; i++)
		{
			assertTrue(i < 4);
			Emulator.press(-2);
		}
		Emulator.press(-5);
		return menu;
	}

	@Test
	public void a_loadWithAnEmptyStoreShowsInvalidSaveAndChangesNothing() throws Exception
	{
		OverlayPanel menu = system(1);
		assertTrue(menu.showResultMessage);
		// The result for an empty store is code 2, and no load starts.
		assertEquals(2, menu.resultCode);
		assertFalse(app.loading);
		Emulator.press(-5);
		// loadGame itself on the empty store keeps what the game holds
		int money = CharacterData.money = 77;
		app.world.warp.luck = 3;
		app.players[0].nextLevelExp = 99;
		app.loadGame();
		assertEquals(money, CharacterData.money);
		assertEquals(3, app.world.warp.luck);
		assertEquals(99, app.players[0].nextLevelExp);
		// items[0] keeps its stock of 3 as well.
		assertEquals(3, app.items[0].count);
		// Two backs leave the system page and then the menu.
		Emulator.press(-21);
		Emulator.press(-21);
		assertNull(app.menuOverlay);
	}

	@Test
	public void b_saveThenLoadGoesBackToTheSavedPlaceStockAndMoney() throws Exception
	{
		CharacterData.money = 150;
		system(0);
		// The test goes on only after saving drops back to false.
		Emulator.waitFor(() -> !app.saving);
		Emulator.press(-21);
		Emulator.press(-21);
		assertNull(app.menuOverlay);
		// Moves off the saved tile so the load visibly puts the player back on column 3.
		Emulator.step(-4);
		assertEquals(4, app.world.tileCol);
		// a purchase after the save
		app.items[0].purchase();
		assertEquals(4, app.items[0].count);
		system(1);
		Emulator.waitFor(() -> app.menuOverlay == null);
		Emulator.waitForMap();
		assertEquals(1, app.scene.sceneId);
		assertEquals(3, app.world.tileCol);
		assertEquals(5, app.world.tileRow);
		assertEquals(3, app.items[0].count);
		assertEquals(150, CharacterData.money);
	}

	@Test
	public void c_soundSettingsBackRestoresThenReturnToTitle() throws Exception
	{
		// sound off when opened: back keeps it off, whatever the title's settings stored
		Tools.soundEnabled = false;
		OverlayPanel menu = system(2);
		assertEquals(1, menu.actionPage);
		Emulator.press(-4);
		assertTrue(Tools.soundEnabled);
		Emulator.press(-21);
		assertFalse(Tools.soundEnabled);
		// actionPage 1 is the sound page, and back returns it to 0.
		assertEquals(0, menu.actionPage);
		system(3);
		Emulator.waitForPage(app.menuScene);
		assertNull(app.menuOverlay);
	}

	@Test
	public void d_titleContinueLoadsTheSavedMapAndPlace() throws Exception
	{
		Emulator.waitFor(() -> (Byte) Emulator.get(app.menuScene, "state") == 0);
		// Changes the place in memory so Continue can only restore it from the save written in b.
		app.world.warp.luck = 0;
		app.scene.sceneId = 2;
		// The first confirm leaves state 0, down moves to Continue (entry 1), and confirm loads
		// it.
		Emulator.press(-5);
		Emulator.press(-2);
		assertEquals(1, Emulator.get(app.menuScene, "selected"));
		Emulator.press(-5);
		Emulator.waitForMap();
		assertEquals(1, app.scene.sceneId);
		assertEquals(3, app.world.tileCol);
		assertEquals(5, app.world.tileRow);
		assertEquals(150, CharacterData.money);
	}

	@Test
	public void e_saveLayoutReadsBackPositionStockMoneyAndParty() throws Exception
	{
		// Each saved field gets a value unlike its default, so the round trip shows every one.
		app.world.tileCol = 7;
		app.world.tileRow = 9;
		app.world.scrollTileX = 2;
		app.world.scrollTileY = 4;
		app.world.direction = 3;
		app.scene.sceneId = 2;
		CharacterData.money = 12345;
		app.items[1].count = 42;
		app.skills[3].count = 5;
		app.enemies[2].count = 6;
		app.shopItems[1].count = 7;
		app.bosses[1].count = 8;
		app.players[1].inParty = 1;
		app.players[2].nextLevelExp = 300;
		app.players[0].weaponIndex = 0;
		GameData.slotValues[3] = 9;
		app.buildActiveList();
		app.saveGame();

		RecordStore store = RecordStore.openRecordStore("RPGGAME", false);
		// Record 1 holds the whole save.
		int size = store.getRecordSize(1);
		store.closeRecordStore();
		int players = 0;
		for(CharacterData p : app.players)
		{
			players += 1 + 16 * 2 + 1 + p.skillIds.length + 5;
		}
		int tables = app.items.length + app.skills.length + app.enemies.length + app.shopItems.length + app.bosses.length;
		// The size adds up each player's block of 1 + 16 * 2 + 1 + its skill count + 5 bytes, then
		// 4 * 5, one byte per table entry, and the fixed runs of 1, 4, 4, 3, 1 and three of 20; a
		// player with no skills would take 39 bytes.
		assertEquals(players + 4 * 5 + 1 + 4 + tables + 4 + 3 + 1 + 20 + 20 + 20, size);

		// Copied before the reset so stateBytes after the load can be compared with what was
		// saved.
		byte[] party = GameData.stateBytes.clone();
		app.loadGameData();
		GameData.reset();
		app.scene.sceneId = 0;
		CharacterData.money = 0;
		app.loadGame();
		// The position comes back through world.warp: column in luck, row in speed, scroll tiles
		// in vitality and spirit, and direction in level.
		assertEquals(7, app.world.warp.luck);
		assertEquals(9, app.world.warp.speed);
		assertEquals(2, app.world.warp.vitality);
		assertEquals(4, app.world.warp.spirit);
		assertEquals(3, app.world.warp.level);
		assertEquals(2, app.scene.sceneId);
		assertEquals(12345, CharacterData.money);
		assertEquals(42, app.items[1].count);
		assertEquals(5, app.skills[3].count);
		assertEquals(6, app.enemies[2].count);
		assertEquals(7, app.shopItems[1].count);
		assertEquals(8, app.bosses[1].count);
		assertEquals(1, app.players[1].inParty);
		assertEquals(300, app.players[2].nextLevelExp);
		assertEquals(0, app.players[0].weaponIndex);
		assertEquals(9, GameData.slotValues[3]);
		assertEquals(2, GameData.partySize);
		assertArrayEquals(party, GameData.stateBytes);
	}

	@Test
	public void f_equippingAndUnequippingMoveStockInEverySlot() throws Exception
	{
		// Fresh tables keep counts from the save tests out of the stock checks.
		app.loadGameData();
		CharacterData lin = app.players[0];
		// Table index is the equipment slot: each table's items equip into slot 0 to 3, and
		// unequipSlot takes the same index.
		Item[][] tables = {app.skills, app.enemies, app.shopItems, app.bosses};
		for(int slot = 0; slot < 4; slot++)
		{
			Item first = tables[slot][0];
			Item second = tables[slot][1];
			first.count = 1;
			second.count = 1;
			first.tryEquip(lin);
			assertEquals(0, first.count);
			// equipping another puts the first back in stock
			second.tryEquip(lin);
			assertEquals(1, first.count);
			assertEquals(0, second.count);
			second.unequipSlot(lin, slot);
			assertEquals(1, second.count);
			// an empty slot gives nothing back
			second.unequipSlot(lin, slot);
			assertEquals(1, second.count);
		}
		// Every slot ends empty, shown as -1.
		assertEquals(-1, lin.weaponIndex);
		assertEquals(-1, lin.armorIndex);
		assertEquals(-1, lin.shieldIndex);
		assertEquals(-1, lin.accessoryIndex);
	}
}
