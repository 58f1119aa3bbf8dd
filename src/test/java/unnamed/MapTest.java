/*
 * Plays the running MIDlet through the story page, map scripts, NPC dialogue, the shop, treasure
 * and links by pressing keys through Emulator and reading private fields by reflection. The tests
 * run in name order against one app that start launches once. Before each test, newGame builds a
 * fresh game from that shared app. The helpers wait on the game's own state rather than on time,
 * so a test moves on only when a scene or dialogue has reached the step it expects. Most tests use
 * Emulator.enterScene to place the player beside what they exercise instead of walking there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 3: new game, story page, maps, NPC dialogue, shop, treasure and links, played through
 * the running MIDlet's own key handling.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest
{
	/**
	 * Shared by every test, set once in start.
	 */
	static AppMidlet app;

	@BeforeClass
	public static void start() throws Exception
	{
		app = Emulator.start();
		// Starting from the title means the first test finds the title's key handling live rather
		// than the logo.
		Emulator.waitForPage(app.menuScene);
	}

	/** A fresh game as the title's New game makes it: tables read, story slots cleared. */
	@Before
	public void newGame() throws Exception
	{
		// A switch queued by the previous test would land on top of the reset, so this waits until
		// pendingPage is back to -1.
		Emulator.waitFor(() -> Emulator.get(app, "pendingPage").equals((byte) -1));
		// Drops any dialogue left open by the previous test, so helpers that wait on sidePanel see
		// only the one the new test opens.
		app.sidePanel = null;
		app.loadGameData();
		GameData.reset();
		// Money is a static on CharacterData, so it is cleared here on its own.
		CharacterData.money = 0;
	}

	/** Waits until the scene page starts reading a new script, then until it is playable. */
	static void waitForNewMap() throws Exception
	{
		// Waiting for state -1 first keeps waitForMap from returning at once on the old map, which
		// is still playable.
		Emulator.waitFor(() -> (Byte) Emulator.get(app.scene, "state") == -1);
		Emulator.waitForMap();
	}

	/** Waits for the open dialogue to show its whole text, then closes it with the confirm key. */
	static void confirmSay() throws Exception
	{
		// A confirm before textDone only fills in the rest of the text, as the story test shows,
		// so the press waits for it.
		Emulator.waitFor(() -> app.sidePanel != null && app.sidePanel.textDone);
		Emulator.press(-5);
	}

	static void waitDialogueEnd() throws Exception
	{
		Emulator.waitFor(() -> app.sidePanel == null);
	}

	static int pixel(javax.microedition.lcdui.Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off the alpha byte so the result compares with 0xRRGGBB constants; an opaque
		// 0xFF2060E0 gives 0x2060E0.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void a_newGameReadsTheTablesAndOpensTheFirstMovie() throws Exception
	{
		// Non-zero so the check after New game proves the story slots were cleared.
		GameData.slotValues[1] = 7;
		Emulator.waitFor(() -> (Byte) Emulator.get(app.menuScene, "state") == 0);
		// The first confirm leaves the press-key state 0 for the title list, and the second picks
		// its first entry.
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.waitForPage(app.movieScreen);
		assertEquals("movie_1.txt", app.movieScreen.movieName);
		// These counts pin the size of each table that New game reads.
		assertEquals(3, app.players.length);
		assertEquals("林风", app.players[0].name);
		assertEquals("紫烟", app.players[2].name);
		assertEquals(3, app.items.length);
		assertEquals(4, app.skills.length);
		assertEquals(3, app.enemies.length);
		assertEquals(3, app.shopItems.length);
		assertEquals(2, app.bosses.length);
		assertEquals(6, app.magics.length);
		assertEquals("冰箭", app.magics[3].name);
		assertEquals(0, GameData.slotValues[1]);
		// Letting the movie start here keeps the next test's showPage from meeting a page still
		// loading.
		Emulator.waitFor(() -> app.movieScreen.started);
	}

	@Test
	public void b_storyPageShowsRolesAndTextThenGoesToTheMapOrTheNextMovie() throws Exception
	{
		app.movieScreen.movieName = "movie_1.txt";
		app.showPage(app.movieScreen);
		// Waits for the first Say as well as the movie, since the checks below read the side
		// panel.
		Emulator.waitFor(() -> app.movieScreen.started && app.sidePanel != null && app.sidePanel.textActive);
		assertTrue(app.movieScreen.hasBackground);
		assertNotNull(app.movieScreen.backgroundImage);
		assertEquals(2, app.movieScreen.roleImages.length);
		assertEquals(0, app.movieScreen.role);
		// With a 240-wide screen and an 80-pixel role, left gives x 16, right 240 - 16 - 80 = 144,
		// centre (240 - 80) / 2 = 80; y is 228 - 120 = 108.
		assertEquals(16, app.movieScreen.roleX);
		assertEquals(228 - 120, app.movieScreen.roleY);
		// letter by letter: confirm does nothing until the text is all there
		assertTrue(app.sidePanel.charCounts[0] < app.sidePanel.lines[0].length);
		Emulator.press(-5);
		// After that press the first line is complete, and the Say is still open for confirmSay to
		// close.
		assertEquals("很久以前，少年林风住在", new String(app.sidePanel.lines[0]));
		confirmSay();
		Emulator.waitFor(() -> app.sidePanel.textActive);
		assertEquals(1, app.movieScreen.role);
		assertEquals(240 - 16 - 80, app.movieScreen.roleX);
		confirmSay();
		Emulator.waitFor(() -> app.sidePanel.textActive);
		assertEquals((240 - 80) / 2, app.movieScreen.roleX);
		confirmSay();
		waitForNewMap();
		// The last Say of movie_1 leads to scene 1, with the player at (3,3) facing direction 1
		// and statusFlags[1] set.
		assertEquals(1, app.scene.sceneId);
		assertEquals(3, app.world.tileCol);
		assertEquals(3, app.world.tileRow);
		assertEquals(1, app.world.direction);
		assertEquals(1, GameData.statusFlags[1]);
		// movie_2 leads by NextMovie/ToMovie to movie_3, which goes ToWorld
		app.movieScreen.movieName = "movie_2.txt";
		app.showPage(app.movieScreen);
		Emulator.waitForPage(app.movieScreen);
		confirmSay();
		// movie_3 opens on the same page: currentPage stays movieScreen while movieName changes.
		Emulator.waitFor(() -> "movie_3.txt".equals(app.movieScreen.movieName) && app.sidePanel != null && app.sidePanel.textActive);
		assertSame(app.movieScreen, Emulator.get(app, "currentPage"));
		// The story slot written on the way through movie_2 is already 1 here.
		assertEquals(1, GameData.slotValues[4]);
		confirmSay();
		Emulator.waitForPage(app.worldScene);
		// Waits for the world page's state 1, the state the link tests wait for before pressing
		// keys.
		Emulator.waitFor(() -> (Byte) Emulator.get(app.worldScene, "state") == 1);
	}

	@Test
	public void c_mapLoadsItsScriptDrawsWalksAndScrolls() throws Exception
	{
		// The save layout test reads tileCol back into warp.luck and tileRow into warp.speed, so
		// these two set the spawn at (3,3).
		app.world.warp.luck = 3;
		app.world.warp.speed = 3;
		app.scene.sceneId = 1;
		app.showPage(app.scene);
		Emulator.waitFor(() -> Emulator.get(app, "pendingPage").equals((byte) -1));
		// Right after the switch the scene is still reading its script with subMenu shown, and
		// subMenu is gone once the map is playable.
		assertEquals((byte) -1, Emulator.get(app.scene, "state"));
		assertNotNull(app.subMenu);
		Emulator.waitForMap();
		assertNull(app.subMenu);
		assertEquals(20, app.scene.mapWidth);
		assertEquals(24, app.scene.mapHeight);
		assertEquals(1, app.scene.mapLinks.length);
		assertEquals(1, app.scene.worldLinks.length);
		assertEquals(1, app.scene.movieLinks.length);
		assertEquals(3, app.scene.npcs.length);
		assertEquals(2, app.scene.treasures.length);
		assertEquals("/mid/scene_1.mid", app.soundPlayer.resourcePath);
		// A new mutable image starts white, so a tile that draws nothing leaves 0xFFFFFF.
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
		app.scene.render(image.getGraphics());
		// Each probe reads the centre of a 16-pixel tile at (c * 16 + 8, r * 16 + 8); the player's
		// tile (3,3) is at (56,56).
		assertEquals(0x2060E0, pixel(image, 3 * 16 + 8, 3 * 16 + 8));
		assertEquals(0xE08020, pixel(image, 6 * 16 + 8, 3 * 16 + 8));
		assertEquals(0xC0A000, pixel(image, 1 * 16 + 8, 3 * 16 + 8));
		assertEquals(0x3C8C3C, pixel(image, 4 * 16 + 8, 8 * 16 + 8));
		// the wall (tile 0) draws nothing over the white image
		assertEquals(0xFFFFFF, pixel(image, 8, 8 * 16 + 8));
		// Down (-2) moves one row and right (-4) one column.
		Emulator.step(-2);
		assertEquals(4, app.world.tileRow);
		Emulator.step(-4);
		assertEquals(4, app.world.tileCol);
		// past the middle of the 16 columns in view the view follows
		for(int i = 0; i < 6; ++i)
		{
			Emulator.step(-4);
		}
		// From column 4, six more steps reach 10, and the middle of 16 columns is 8, so the view
		// scrolls 10 - 8 = 2 tiles, 32 pixels.
		assertEquals(10, app.world.tileCol);
		assertEquals(2 * 16, app.world.scrollX);
		assertEquals(2, app.world.scrollTileX);
	}

	@Test
	public void d_npcDialogueBranchesOnTheChoiceAndChangesTheGame() throws Exception
	{
		// At (5,3) in scene 1, the step right runs into the first NPC, which opens npc_1.txt.
		Emulator.enterScene(1, 0, 0, 5, 3, 3);
		Emulator.step(-4);
		assertEquals("npc_1.txt", app.sidePanel.scriptName);
		// The NPC shows animRow 2 while talking and goes back to 0 when the dialogue ends.
		assertEquals(2, app.scene.npcs[0].animRow);
		confirmSay();
		Emulator.waitFor(() -> (Boolean) Emulator.get(app.sidePanel, "choiceMode"));
		Emulator.press(-2);
		Emulator.press(-2);
		Emulator.press(-1);
		// The cursor ends on option 1 after two downs and an up, and one more up moves it again
		// before the confirm.
		assertEquals((byte) 1, Emulator.get(app.sidePanel, "choiceIndex"));
		Emulator.press(-1);
		Emulator.press(-5);
		// The chosen branch has written slotValues[1] before its next Say is closed.
		assertEquals(1, GameData.slotValues[1]);
		confirmSay();
		waitDialogueEnd();
		// Closing the dialogue applies the rest of the branch: one of item 2, player 1 joining for
		// a party of 2, slotCounts[3] at 1 and the story slot at 3.
		assertEquals(1, app.items[2].count);
		assertEquals(1, app.players[1].inParty);
		assertEquals(2, GameData.partySize);
		assertEquals(1, GameData.slotCounts[3]);
		assertEquals(3, GameData.slotValues[1]);
		assertEquals(0, app.scene.npcs[0].animRow);
		// second talk: rest in the dark, HP back, the key returned
		app.players[0].hp = 1;
		Emulator.step(-4);
		confirmSay();
		// The scene goes blank during the rest, and HP is already full while that text shows.
		Emulator.waitFor(() -> app.scene.blank && app.sidePanel.textActive);
		assertEquals(app.players[0].maxHp, app.players[0].hp);
		confirmSay();
		confirmSay();
		waitDialogueEnd();
		assertTrue(!app.scene.blank);
		assertEquals(0, app.items[2].count);
		assertEquals(4, GameData.slotValues[1]);
	}

	@Test
	public void e_shopBuysSellsAndCancelsBackToTheDialogue() throws Exception
	{
		// The step down from (3,5) reaches the shop NPC's dialogue, and the shop panel opens after
		// its first Say.
		Emulator.enterScene(1, 0, 0, 3, 5, 1);
		Emulator.step(-2);
		confirmSay();
		Emulator.waitFor(() -> app.sidePanel.shop != null);
		ShopPanel shop = app.sidePanel.shop;
		// buy 回复药 (20) with no money
		Emulator.press(-5);
		Emulator.press(-5);
		assertEquals("金钱不足", ((String[]) Emulator.get(shop, "messages"))[(Byte) Emulator.get(shop, "messageIndex")]);
		assertTrue(shop.messageShown);
		// Confirm dismisses the message, and back (-21) leaves the buy list.
		Emulator.press(-5);
		Emulator.press(-21);
		// sell all three 回复药 at half price: the list shrinks to 魔法药
		Emulator.press(-2);
		Emulator.press(-5);
		// itemCount counts the items listed for sale.
		assertEquals((byte) 2, Emulator.get(shop, "itemCount"));
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.press(-5);
		// Three sales of a cost-20 item at half price: 3 * 10 = 30.
		assertEquals(30, CharacterData.money);
		assertEquals(0, app.items[0].count);
		assertEquals((byte) 1, Emulator.get(shop, "itemCount"));
		// buy one back: money falls, stock rises; 魔法药 at 99 is full
		Emulator.press(-21);
		Emulator.press(-1);
		Emulator.press(-5);
		Emulator.press(-5);
		// One purchase at 20: 30 - 20 = 10.
		assertEquals(10, CharacterData.money);
		assertEquals(1, app.items[0].count);
		Emulator.press(-2);
		Emulator.press(-5);
		assertEquals("数目已满", ((String[]) Emulator.get(shop, "messages"))[(Byte) Emulator.get(shop, "messageIndex")]);
		// At the 99 cap the purchase is refused and the count stays, as purchase returning 1 shows
		// in the item test.
		assertEquals(99, app.items[1].count);
		Emulator.press(-5);
		// cancel: the dialogue goes on with its next Say
		Emulator.press(-21);
		Emulator.press(-1);
		Emulator.press(-5);
		// Leaving the shop hands control back to the script, which opens its next Say.
		Emulator.waitFor(() -> app.sidePanel.shop == null && app.sidePanel.textActive);
		confirmSay();
		waitDialogueEnd();
	}

	@Test
	public void h_balkTileOpensItsDialogueAndBlocks() throws Exception
	{
		GameData.slotValues[2] = 1;
		Emulator.enterScene(2, 0, 0, 5, 6, 3);
		// The step right is refused: the column stays 5 and the balk tile's dialogue opens
		// instead.
		Emulator.step(-4);
		assertNotNull(app.sidePanel);
		assertEquals("balk_1.txt", app.sidePanel.scriptName);
		assertEquals(5, app.world.tileCol);
		confirmSay();
		waitDialogueEnd();
	}

	@Test
	public void f_treasureBoxGivesItsItemOnceThenOnlyBlocks() throws Exception
	{
		Emulator.enterScene(1, 0, 0, 2, 3, 2);
		// The step left from (2,3) starts a pickup that waits a while: waitingTreasure holds with
		// the item, then clears once the count goes from 3 to 4 and slotIds[0] becomes 1.
		Emulator.step(-3);
		assertTrue(app.scene.waitingTreasure);
		assertSame(app.items[0], app.scene.treasureItem);
		Emulator.waitFor(() -> !app.scene.waitingTreasure);
		assertEquals(4, app.items[0].count);
		assertEquals(1, GameData.slotIds[0]);
		// A second try neither waits nor gives: the column stays 2 and the count 4.
		Emulator.step(-3);
		assertTrue(!app.scene.waitingTreasure);
		assertEquals(2, app.world.tileCol);
		assertEquals(4, app.items[0].count);
	}

	@Test
	public void g_mapLinkRegionScriptAndWorldMap() throws Exception
	{
		GameData.statusFlags[1] = 1;
		GameData.slotValues[5] = 1;
		Emulator.enterScene(1, 4, 0, 15, 3, 3);
		// From (15,3) the step right enters the map link, which loads scene 2 at (2,2).
		Emulator.step(-4);
		// scene 2 at the link's spawn; its region script opens on arrival
		waitForNewMap();
		assertEquals(2, app.scene.sceneId);
		assertEquals(2, app.world.tileCol);
		assertEquals(2, app.world.tileRow);
		Emulator.waitFor(() -> app.sidePanel != null);
		assertEquals("region_1.txt", app.sidePanel.scriptName);
		confirmSay();
		waitDialogueEnd();
		// the world-link tile at (10,2) opens the world map on cell 1
		Emulator.enterScene(2, 0, 0, 10, 3, 0);
		// Up from (10,3) steps onto the world-link tile.
		Emulator.step(-1);
		Emulator.waitForPage(app.worldScene);
		Emulator.waitFor(() -> (Byte) Emulator.get(app.worldScene, "state") == 1);
		assertEquals(1, Emulator.get(app.worldScene, "selectedCell"));
		// as a world script without SetWorldMovie leaves it: no story links, and leaving still works
		java.lang.reflect.Field movieLinks = WorldScene.class.getDeclaredField("movieLinks");
		movieLinks.setAccessible(true);
		movieLinks.set(app.worldScene, null);
		Emulator.press(-4);
		Emulator.press(-4);
		Emulator.press(-5);
		// Confirm with no story links only sets blocked, and the next key press clears it.
		assertEquals(true, Emulator.get(app.worldScene, "blocked"));
		Emulator.press(-4);
		assertEquals(false, Emulator.get(app.worldScene, "blocked"));
		Emulator.press(-4);
		assertEquals(0, Emulator.get(app.worldScene, "selectedCell"));
		// Confirming cell 0 goes back to scene 1 at (3,3).
		Emulator.press(-5);
		waitForNewMap();
		assertEquals(1, app.scene.sceneId);
		assertEquals(3, app.world.tileCol);
		assertEquals(3, app.world.tileRow);
	}

	@Test
	public void i_storyLinksOnTheMapAndTheWorldMapOpenTheStoryPage() throws Exception
	{
		Emulator.enterScene(1, 4, 0, 16, 6, 1);
		// Down from (16,6) steps onto the map's story link, which opens movie_2.
		Emulator.step(-2);
		Emulator.waitForPage(app.movieScreen);
		assertEquals("movie_2.txt", app.movieScreen.movieName);
		GameData.statusFlags[1] = 1;
		// With startCell 1 the world page opens on cell 1, and confirming there leads to movie_4.
		app.world.worldLink.startCell = 1;
		app.showPage(app.worldScene);
		Emulator.waitForPage(app.worldScene);
		Emulator.waitFor(() -> (Byte) Emulator.get(app.worldScene, "state") == 1);
		Emulator.press(-5);
		Emulator.waitForPage(app.movieScreen);
		assertEquals("movie_4.txt", app.movieScreen.movieName);
	}

	@Test
	public void m_stepIntoAWallKeepsThePlaceAndTurns() throws Exception
	{
		Emulator.enterScene(1, 0, 0, 3, 1, 1);
		// A blocked step still turns: up from (3,1) keeps row 1 but sets direction 0, and after
		// two lefts from 3 the third left is blocked at column 1.
		Emulator.step(-1);
		assertEquals(1, app.world.tileRow);
		assertEquals(0, app.world.direction);
		Emulator.step(-3);
		Emulator.step(-3);
		assertEquals(1, app.world.tileCol);
		Emulator.step(-3);
		assertEquals(1, app.world.tileCol);
		// on the top row, as a link may place the player, up only turns
		Emulator.enterScene(1, 0, 0, 3, 0, 1);
		Emulator.step(-1);
		assertEquals(0, app.world.tileRow);
		Emulator.step(-2);
		assertEquals(1, app.world.tileRow);
	}

	@Test
	public void n_tokenizerTakesQuotedTextAndSwitchesDelimiters()
	{
		// tokenize switches the delimiter set and returns the next token under it: the first
		// switch to a quote moves past the opening quote and its result is not used, the second
		// returns the quoted text with its space, and the last switch restores whitespace for End.
		DelimitedTokenizer tokens = new DelimitedTokenizer("Say 0 \"早上 好\" End", " \t\n\r\f", "");
		assertEquals("Say", tokens.nextToken());
		assertEquals("0", tokens.nextToken());
		tokens.tokenize("\"");
		assertEquals("早上 好", tokens.tokenize("\""));
		tokens.tokenize(" \t\n\r\f");
		assertEquals("End", tokens.nextToken());
	}

	@Test
	public void j_falseIfSkipsItsBlockAndATrueOneRunsIt() throws Exception
	{
		DialogScript script = new DialogScript(app, "none");
		// The script is given straight through its tokenizer, with state 1 and ready set by hand
		// so update starts running commands.
		script.tokenizer = new DelimitedTokenizer("if(key=1){\nSetStory 6 1\n}\nif(key=0){\nSetStory 7 1\n}\nEnd", " \t\n\r\f", "");
		script.state = 1;
		script.ready = true;
		// The false if skips its block, so only slot 7 gets set.
		while(!script.finished)
		{
			script.update();
		}
		assertEquals(0, GameData.slotValues[6]);
		assertEquals(1, GameData.slotValues[7]);
	}

	@Test
	public void l_resourceReaderGivesNullForAMissingName()
	{
		ResourceReader reader = new ResourceReader();
		assertTrue(reader.open("/dialog.bin"));
		// readFile gives null for a name the opened resource does not hold.
		assertNull(reader.readFile("dialog/no_such.txt"));
		assertNotNull(reader.readFile("dialog/npc_1.txt"));
	}

	@Test
	public void k_purchaseChecksMoneyAndCapAndSellGivesHalfBack()
	{
		Item item = new Item();
		item.cost = 15;
		item.count = 98;
		CharacterData.money = 20;
		// 98 held at 15 each with 20 money: the buy returns 2 and leaves 5 money and 99 in stock,
		// then with 5 money it returns 0.
		assertEquals(2, item.purchase());
		assertEquals(5, CharacterData.money);
		assertEquals(99, item.count);
		assertEquals(0, item.purchase());
		CharacterData.money = 100;
		// At the 99 cap it returns 1 and nothing changes, even with 100 money.
		assertEquals(1, item.purchase());
		assertEquals(100, CharacterData.money);
		item.sell();
		// Selling gives back 15 / 2 = 7 in integer division, so 100 becomes 107.
		assertEquals(107, CharacterData.money);
		assertEquals(98, item.count);
		item.count = 0;
		// With nothing in stock sell returns 0 and money stays.
		assertEquals(0, item.sell());
		assertEquals(107, CharacterData.money);
	}
}
