package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles in scene 3 (scene/scene_3.txt: two kinds of random enemies and the scripted enemy 2,
 * whose NPC's dialogue dialog/fight1 runs SetFight 2), driven through the keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest
{
	static AppMidlet app;
	static boolean openedCovered;

	@BeforeClass
	public static void start() throws Exception
	{
		app = Emulator.start();
		Emulator.waitForPage(app.menuScene);
	}

	/**
	 * A new game's data with the first members players in the party (as SetPlayer does), then
	 * scene 3 entered as the world map does, at column 5, row 8, facing up.
	 */
	static void enterScene3(int members) throws Exception
	{
		// a battle or dialogue left open by a failed test is dropped
		app.infoPanel = null;
		app.sidePanel = null;
		// a second entry goes through the title, so that no scene walks while loadGameData
		// replaces app.world
		if(Emulator.get(app, "currentPage") != app.menuScene)
		{
			app.showPage(app.menuScene);
			Emulator.waitForPage(app.menuScene);
		}
		app.loadGameData();
		GameData.reset();
		for(int i = 0; i < 3; i++)
		{
			app.players[i].inParty = (byte) (i < members ? 1 : 0);
		}
		Emulator.enterScene(3, 0, 0, 5, 8, 0);
	}

	static byte state() throws Exception
	{
		return (Byte) Emulator.get(app.infoPanel, "state");
	}

	/** Waits until the battle asks for a command again, or is won or lost. */
	static void waitForCommand() throws Exception
	{
		Emulator.waitFor(() -> !app.infoPanel.inTransition && (state() == 1 || state() == 6 || state() == 7));
	}

	/** Steps right and left until the 20th step opens a battle; returns the steps taken. */
	static int walkIntoBattle() throws Exception
	{
		int steps = 0;
		while(app.infoPanel == null && steps < 25)
		{
			Emulator.step(steps % 2 == 0 ? -4 : -3);
			steps++;
		}
		assertNotNull(app.infoPanel);
		openedCovered = app.infoPanel.inTransition && app.infoPanel.leftWipeX == 0 && app.infoPanel.rightWipeX == 0;
		waitForCommand();
		return steps;
	}

	/** Walks up to the NPC and talks; its dialogue's SetFight 2 opens the scripted battle. */
	static void talkIntoScriptedBattle() throws Exception
	{
		app.keyPressed(-1);
		Emulator.waitFor(() -> app.sidePanel != null);
		app.keyReleased(-1);
		Emulator.waitFor(() -> app.sidePanel.textDone);
		Emulator.press(-5);
		Emulator.waitFor(() -> app.infoPanel != null);
		waitForCommand();
	}

	/** Every living member attacks the first enemy in the list until the battle is over. */
	static void attackUntilOver() throws Exception
	{
		while(state() == 1)
		{
			Emulator.press(-5);
			Emulator.press(-5);
			if(state() != 1)
			{
				waitForCommand();
			}
		}
	}

	/** Pages through the rewards and waits for the wipe-out to hand back to the map. */
	static void closeRewards() throws Exception
	{
		for(int i = 0; i < 12 && app.infoPanel != null && !app.infoPanel.wipeOutActive; i++)
		{
			Emulator.press(-5);
		}
		Emulator.waitFor(() -> app.infoPanel == null);
	}

	static void winAndClose() throws Exception
	{
		for(int i = 0; i < app.infoPanel.party.length; i++)
		{
			app.infoPanel.party[i].hero.physicalAttack = 999;
		}
		attackUntilOver();
		assertEquals(6, state());
		closeRewards();
	}

	static int partyHp()
	{
		int sum = 0;
		for(int i = 0; i < app.infoPanel.party.length; i++)
		{
			sum += app.infoPanel.party[i].hero.hp;
		}
		return sum;
	}

	@Test
	public void a_randomBattleOpensAfterTwentyStepsWithOneToThreeRandomKinds() throws Exception
	{
		enterScene3(1);
		assertEquals(3, Scene.enemies.length);
		assertEquals(20, walkIntoBattle());
		int count = app.infoPanel.enemies.length;
		assertTrue(count >= 1 && count <= 3);
		for(int i = 0; i < count; i++)
		{
			String name = app.infoPanel.enemies[i].name;
			assertTrue(name, name.equals("史莱姆") || name.equals("野狼"));
		}
		// it opens behind the closed bands, which then open
		assertTrue(openedCovered);
		assertTrue(app.infoPanel.leftWipeX <= -240 && app.infoPanel.rightWipeX >= 240);
		winAndClose();
	}

	@Test
	public void b_scriptedBattleIsAgainstEnemyNAloneAndFleeingFails() throws Exception
	{
		enterScene3(1);
		talkIntoScriptedBattle();
		assertEquals(1, app.infoPanel.enemies.length);
		assertEquals("山贼头目", app.infoPanel.enemies[0].name);
		app.infoPanel.party[0].hero.physicalDefense = 999;
		app.infoPanel.party[0].hero.magicDefense = 999;
		for(int round = 0; round < 3; round++)
		{
			Emulator.press(-2);
			Emulator.press(-2);
			Emulator.press(-2);
			Emulator.press(-5);
			Emulator.waitFor(() -> app.infoPanel.fleeing);
			assertEquals(1, app.infoPanel.fleeResult);
			waitForCommand();
			assertEquals(1, state());
		}
		winAndClose();
		// the dialogue goes on after the battle
		assertNotNull(app.sidePanel);
		Emulator.waitFor(() -> app.sidePanel.textDone);
		Emulator.press(-5);
		Emulator.waitFor(() -> app.sidePanel == null);
	}

	@Test
	public void c_commandsForEachMemberInTurnWithBackFromEachList() throws Exception
	{
		enterScene3(3);
		walkIntoBattle();
		BattleScene b = app.infoPanel;
		// member 0: the enemy list, back, then attack
		Emulator.press(-5);
		assertEquals(2, state());
		Emulator.press(-21);
		assertEquals(1, state());
		Emulator.press(-5);
		Emulator.press(-5);
		assertEquals(1, b.actorIndex);
		// member 1: the item list holds the type-5 items in stock; the member list; back twice
		Emulator.press(-2);
		Emulator.press(-5);
		assertEquals(3, state());
		int inStock = 0;
		for(int i = 0; i < app.items.length; i++)
		{
			inStock += app.items[i].kind == 5 && app.items[i].count > 0 ? 1 : 0;
		}
		assertEquals(inStock, app.selectedCount);
		for(int i = 0; i < app.selectedCount; i++)
		{
			assertEquals(5, app.items[app.selectedIds[i]].kind);
		}
		Emulator.press(-5);
		assertEquals(10, state());
		assertEquals(3, b.targetCount);
		Emulator.press(-21);
		assertEquals(3, state());
		Emulator.press(-21);
		assertEquals(1, state());
		// member 1: the learned skills; too little MP shows the message; back
		Emulator.press(-2);
		Emulator.press(-5);
		assertEquals(4, state());
		b.party[1].hero.mp = 0;
		Emulator.press(-5);
		assertTrue(b.notEnoughMp);
		Emulator.press(-5);
		assertFalse(b.notEnoughMp);
		Emulator.press(-21);
		assertEquals(1, state());
		// member 1 flees, member 2 attacks; then the queued actions play in turn
		Emulator.press(-2);
		Emulator.press(-5);
		assertEquals(2, b.actorIndex);
		Emulator.press(-5);
		Emulator.press(-5);
		assertEquals(8, state());
		assertEquals(1, b.party[0].pendingAction);
		assertEquals(10, b.party[1].pendingAction);
		assertEquals(1, b.party[2].pendingAction);
		Emulator.waitFor(() -> app.infoPanel == null || app.infoPanel.fleeing);
		if(app.infoPanel != null)
		{
			Emulator.waitFor(() -> app.infoPanel == null || !app.infoPanel.fleeing);
			if(app.infoPanel != null && b.fleeResult == 1)
			{
				waitForCommand();
				winAndClose();
			}
			Emulator.waitFor(() -> app.infoPanel == null);
		}
		assertTrue(b.fadeOutDone);
	}

	@Test
	public void d_fleeEndsTheBattleOrPassesTheTurn() throws Exception
	{
		enterScene3(1);
		walkIntoBattle();
		BattleScene b = app.infoPanel;
		b.party[0].hero.physicalDefense = 999;
		b.party[0].hero.magicDefense = 999;
		while(app.infoPanel != null)
		{
			Emulator.press(-2);
			Emulator.press(-2);
			Emulator.press(-2);
			Emulator.press(-5);
			Emulator.waitFor(() -> b.fleeing);
			if(b.fleeResult == 0)
			{
				Emulator.waitFor(() -> app.infoPanel == null);
				assertEquals(0, b.expReward);
			}
			else
			{
				// the only member's turn passes to the enemies
				Emulator.waitFor(() -> !b.fleeing);
				assertEquals(9, state());
				waitForCommand();
			}
		}
	}

	@Test
	public void e_everyLivingEnemyHitsALivingMemberAndTheFallenAreSkipped() throws Exception
	{
		enterScene3(2);
		walkIntoBattle();
		BattleScene b = app.infoPanel;
		for(int i = 0; i < 2; i++)
		{
			b.party[i].hero.physicalAttack = 0;
			b.party[i].hero.physicalDefense = 999;
			b.party[i].hero.magicDefense = 999;
		}
		b.party[1].hero.hp = 1;
		while(b.party[1].hero.hp > 0)
		{
			int before = partyHp();
			int enemies = 0;
			for(int i = 0; i < b.enemies.length; i++)
			{
				enemies += b.enemies[i].active ? 1 : 0;
			}
			Emulator.press(-5);
			Emulator.press(-5);
			Emulator.press(-5);
			Emulator.press(-5);
			Emulator.waitFor(() -> state() == 9);
			waitForCommand();
			// each hit does the floor damage of 1, unless it lands on the member at 1 HP after it fell
			assertTrue(before - partyHp() >= 1 && before - partyHp() <= enemies);
		}
		assertEquals(6, b.party[1].state);
		assertEquals(1, b.aliveCount);
		assertEquals(0, b.aliveParty[0]);
		assertEquals(7, b.party[0].state);
		// the next round: one command, then the enemies hit member 0 only
		Emulator.press(-5);
		Emulator.press(-5);
		assertEquals(8, state());
		Emulator.waitFor(() -> state() == 9);
		waitForCommand();
		assertEquals(0, b.party[1].hero.hp);
		assertEquals(6, b.party[1].state);
		winAndClose();
		// a victory lifts the fallen to 1 HP
		assertEquals(1, app.players[1].hp);
	}

	@Test
	public void f_victoryPagesRewardsLevelUpThenWalkingGoesOn() throws Exception
	{
		enterScene3(1);
		walkIntoBattle();
		BattleScene b = app.infoPanel;
		CharacterData hero = app.players[0];
		hero.physicalAttack = 999;
		attackUntilOver();
		assertEquals(6, state());
		assertEquals(0, b.rewardPhase);
		int gold = CharacterData.money;
		short baseX = hero.baseMaxHp;
		Emulator.press(-5);
		assertEquals(1, b.rewardPhase);
		hero.exp = (short) (hero.nextLevelExp - b.expReward);
		Emulator.press(-5);
		assertEquals(2, b.rewardPhase);
		assertEquals(hero.nextLevelExp, hero.exp);
		Emulator.press(-5);
		assertEquals(3, b.rewardPhase);
		assertEquals(gold + b.goldReward, CharacterData.money);
		Emulator.press(-5);
		assertEquals(4, b.rewardPhase);
		assertEquals("林风升级了", b.messageLines[0]);
		assertEquals("林风习得连射", b.messageLines[1]);
		assertEquals(2, hero.level);
		assertEquals(baseX + GameData.discountTable[0], hero.baseMaxHp);
		assertEquals(hero.maxHp, hero.hp);
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.waitFor(() -> app.infoPanel == null);
		int col = app.world.tileCol;
		Emulator.step(-4);
		assertEquals(col + 1, app.world.tileCol);
	}

	@Test
	public void g_defeatShowsItsPageThenTheTitle() throws Exception
	{
		enterScene3(1);
		walkIntoBattle();
		app.infoPanel.party[0].hero.hp = 1;
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.waitFor(() -> state() == 7);
		Emulator.press(-5);
		Emulator.waitForPage(app.menuScene);
		assertNull(app.infoPanel);
	}

	@Test
	public void i_damageFloorsAtOne() throws Exception
	{
		enterScene3(1);
		walkIntoBattle();
		BattleScene b = app.infoPanel;
		b.party[0].hero.physicalAttack = 0;
		b.party[0].hero.physicalDefense = 999;
		b.party[0].hero.magicDefense = 999;
		int hp = b.enemies[0].hp;
		int heroHp = b.party[0].hero.hp;
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.waitFor(() -> state() == 9);
		assertEquals(hp - 1, b.enemies[0].hp);
		waitForCommand();
		assertEquals(heroHp - b.enemies.length, b.party[0].hero.hp);
		winAndClose();
	}

	@Test
	public void h_aliveListsWhenAnEnemyDiesMidRound() throws Exception
	{
		enterScene3(2);
		walkIntoBattle();
		while(app.infoPanel.enemies.length < 2)
		{
			winAndClose();
			walkIntoBattle();
		}
		BattleScene b = app.infoPanel;
		// weak blows (a won battle above left the attack at 999), so that enemy 1 survives its hit
		b.party[0].hero.physicalAttack = 1;
		b.party[1].hero.physicalAttack = 1;
		b.enemies[0].hp = 1;
		int hp1 = b.enemies[1].hp;
		// both members choose enemy 0; it dies on the first hit, so the second hits enemy 1
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.waitFor(() -> !b.enemies[0].active && b.enemies[1].hp < hp1);
		assertEquals(1, b.party[1].slotIndex);
		assertEquals(b.enemies.length - 1, b.aliveEnemyCount);
		for(int i = 0; i < b.aliveEnemyCount; i++)
		{
			assertTrue(((byte[]) Emulator.get(b, "aliveEnemyIndex"))[i] != 0);
		}
		waitForCommand();
		winAndClose();
	}

	@Test
	public void j_eachMemberHitsWithTheSkillItPickedAndItsFramesStayInTheImage() throws Exception
	{
		enterScene3(2);
		walkIntoBattle();
		BattleScene b = app.infoPanel;
		// member 1 has learned a second skill, as a level-up gives it
		app.players[1].skillCount = 2;
		for(int i = 0; i < b.enemies.length; i++)
		{
			b.enemies[i].hp = 9999;
			b.enemies[i].damageTaken = 0;
		}
		// member 0: its first skill on the first enemy; member 1: its second skill
		Emulator.press(-2);
		Emulator.press(-2);
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.press(-2);
		Emulator.press(-2);
		Emulator.press(-5);
		Emulator.press(-2);
		Emulator.press(-5);
		Emulator.press(-5);
		assertEquals(8, state());
		Monster target = b.enemies[b.party[0].slotIndex];
		boolean[] outside = new boolean[1];
		Emulator.waitFor(() ->
		{
			Skill effect = BattleScene.attackStats;
			outside[0] |= effect != null && effect.state == 1 && effect.frame >= effect.columns;
			return target.damageTaken != 0;
		});
		CharacterData lin = app.players[0];
		assertEquals(lin.magicAttack + app.magics[lin.skillIds[0]].power - target.defense, target.damageTaken);
		assertFalse(outside[0]);
		for(int i = 0; i < b.enemies.length; i++)
		{
			b.enemies[i].hp = 1;
		}
		waitForCommand();
		winAndClose();
	}

	@Test
	public void k_itemRestoresHpUpToItsMaximumAndTakesOne() throws Exception
	{
		enterScene3(1);
		walkIntoBattle();
		BattleScene b = app.infoPanel;
		CharacterData hero = b.party[0].hero;
		hero.physicalDefense = 999;
		hero.magicDefense = 999;
		hero.hp = (short) (hero.maxHp - 10);
		int stock = app.items[0].count;
		Emulator.press(-2);
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.waitFor(() -> state() == 9);
		assertEquals(stock - 1, app.items[0].count);
		waitForCommand();
		// 50 HP restored, up to the maximum, less the enemies' hits of 1
		assertEquals(hero.maxHp - b.enemies.length, hero.hp);
		winAndClose();
	}

	@Test
	public void l_levelUpThresholdThenASecondBattleOpens() throws Exception
	{
		// players 0 and 2 fight, so player 2 stands in party slot 1
		enterScene3(3);
		app.players[1].inParty = 0;
		walkIntoBattle();
		BattleScene b = app.infoPanel;
		for(int i = 0; i < 2; i++)
		{
			b.party[i].hero.physicalAttack = 999;
		}
		attackUntilOver();
		Emulator.press(-5);
		// player 2 reaches its threshold exactly, player 0 stays one short
		app.players[2].exp = (short) (app.players[2].nextLevelExp - b.expReward);
		app.players[0].exp = (short) (app.players[0].nextLevelExp - b.expReward - 1);
		short baseX = app.players[2].baseMaxHp;
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.press(-5);
		assertEquals(2, app.players[2].level);
		assertEquals(GameData.levelExperience[2], app.players[2].nextLevelExp);
		assertEquals(baseX + GameData.rateTable[0], app.players[2].baseMaxHp);
		assertEquals(1, app.players[0].level);
		closeRewards();
		assertEquals(20, walkIntoBattle());
		assertSame(app.players[0], app.infoPanel.party[0].hero);
		winAndClose();
	}
}
