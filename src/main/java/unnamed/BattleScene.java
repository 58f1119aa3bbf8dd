/*
 * Runs one turn-based battle as a byte state machine: update() advances it once per frame, paint()
 * draws whatever the current state and overlay flags call for, and handleKey() moves cursors and
 * switches states on key presses. Members choose commands one at a time in states 1, 2, 3, 4 and
 * 10, and each choice is stored on its FightCharacter as pendingAction, slotIndex and
 * nextBattleState. After the last choice, state 8 plays the queued actions in aliveParty order,
 * and state 9 then lets each alive enemy attack. The static flags actionActive and awaitingHit
 * take turns, marking whether the code is waiting for the actor's animation or for the target's
 * hit reaction. collectAliveParty and collectAliveEnemies rebuild the index arrays that every
 * phase reads, and they raise partyDefeated or battleOver, which update() turns into state 7 or
 * state 6.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// BattleScene.java - 战斗场景，回合制战斗系统
// 本文件包含：战斗状态机、目标选择、道具与技能菜单、战斗动画、屏幕过渡效果、战利品结算

public final class BattleScene {
    // =====================================================================
    // === 字段/变量 ===
    // =====================================================================

    // 退场转场完成标志
    public boolean fadeOutDone;

    /**
     * Set by init() and cleared only when the wipe-in finishes. While it is true, handleKey()
     * ignores every key.
     */
    public boolean inTransition; // 进入转场

    /**
     * Static and shared by the two action phases. In state 8 it means the attacked enemy's hit
     * reaction is playing, and in state 9 it means the acting enemy's own animation is playing.
     */
    public static boolean awaitingHit;

    /**
     * The counterpart of awaitingHit. In state 8 it means the acting member's animation is
     * running, and in state 9 it means the member who was hit is reacting.
     */
    public static boolean actionActive;

    // 敌人ID上限
    private byte enemyIdLimit;

    // 敌人对象数组
    public Monster[] enemies;

    // 存活敌人下标索引
    private byte[] aliveEnemyIndex;

    // 存活敌人数量
    public byte aliveEnemyCount;

    // 敌人总数
    private byte enemyCount;

    /**
     * Type indexes drawn for each enemy from Scene.enemies. They are filled only in random
     * battles, at loadStep 3.
     */
    private byte[] enemyIds;

    // 目标选择光标，敌人回合中为当前行动的敌人序号
    private byte targetIndex;

    /**
     * Owning midlet, which supplies items, magics, players, sidePanel and the sound player.
     * release() sets it to null, so no method that reaches through it may run after release.
     */
    private AppMidlet game;

    /**
     * Built as "/image/" plus the background name. It is loaded at loadStep 1.
     */
    private String imagePath;

    /**
     * Once set, update() forces state 6 at the start of every frame for the rest of the battle.
     */
    public boolean battleOver;

    /**
     * Unlike battleOver, update() clears this after switching to state 7, so it is handled once
     * per time it is raised.
     */
    public boolean partyDefeated;

    /**
     * States handled here: 0 loading, 1 command menu, 2 enemy target list, 3 item list, 4 skill
     * list, 6 victory dialog, 7 defeat, 8 party actions, 9 enemy actions, 10 item target list.
     */
    private byte state;

    /**
     * Drawn at (shakeX, shakeY), so the shake offsets move the whole backdrop.
     */
    private Image backgroundImage;

    /**
     * Command sprite sheet. Each command is a 32x16 cell in row i*16; column 0 holds the normal
     * look and column 32 the highlighted one.
     */
    private Image uiSprite;

    public static Image numberImage1;

    /**
     * Passed to Tools.drawNumber when showSecondEffect is set. Both number images are static and
     * are cleared by release().
     */
    public static Image numberImage2;

    /**
     * The bottom panel is drawn at y 228, and 228 + 92 = 320, so it reaches the bottom edge of the
     * 240x320 clip set in paint().
     */
    private final short panelWidth = 240;

    private final short panelHeight = 92;

    /**
     * Counts loading steps in state 0. It also sets the progress bar fill width, loadStep * 10 -
     * 2.
     */
    private byte loadStep;

    /**
     * The progress bar outline is 50x12 pixels with its top-left corner at (loadBarX, loadBarY).
     */
    private byte loadBarX = 95;

    private short loadBarY = 170;

    // 战斗界面边框与高亮使用的颜色
    public final int[] palette = { 7621708, 4995140, 14196852, 14737588, 13208913 };

    // 战斗菜单中的指令槽位（攻击、道具、技能等）
    private final byte[] commandSlots = { 0, 1, 2, 3 };

    // 战斗菜单当前选中的指令项
    private byte commandCursor;

    // 目标选择框的绘制坐标
    private final short boxX = 88;

    /**
     * The enemy target box (state 2) and the item target box (state 10) both draw a 64x72 frame
     * here.
     */
    private final short boxY = 124;

    // 菜单文字的起始坐标（boxX/boxY 向内偏移）
    private final short textX = (short) (boxX + 10);

    /**
     * Rows in both target boxes start here and are 22 pixels apart, so row i sits at textY + i *
     * 22.
     */
    private final short textY = (short) (boxY + 10);

    // 当前要处理的玩家队伍中，存活队员的数量
    public byte aliveCount;

    // 当前正在行动的角色在 aliveParty 中 的下标
    public byte actorIndex;

    // 道具列表的滚动偏移量
    public byte itemScrollOffset;

    // 道具列表的光标位置
    public byte itemCursor;

    public byte extraCounter;

    // 技能列表的滚动偏移量
    public byte skillScrollOffset;

    // 技能列表的光标位置
    public byte skillCursor;

    // 背景图震动时的位移偏移量
    public byte shakeX;

    /**
     * While shaking is set, update() negates both offsets every frame, so the background jumps
     * between +offset and -offset.
     */
    public byte shakeY;

    // 是否震动背景
    public boolean shaking;

    /**
     * While it is set, paint() shows a notice box. update() clears it after 10 frames, and
     * handleKey() clears it at once on any key without acting on that key.
     */
    public boolean notEnoughMp;

    // 是否绘制效果帧图像
    public boolean showEffect;

    /**
     * Draws the digits in effectPixels with numberImage2 at (effectX, effectY), using effectWidth.
     */
    public boolean showSecondEffect;

    public short effectX;

    public short effectY;

    public short effectScale;

    public byte effectWidth;

    public int[] effectPixels;

    public int effectHeight;

    public Image effectImage;

    /**
     * Selects a 32x32 frame of effectImage, taken from source x = effectFrameIndex * 32.
     */
    public byte effectFrameIndex;

    // 经验奖励
    public short expReward;

    // 金钱奖励
    public short goldReward;

    /**
     * Holds one entry per enemy. Entries equal to -1 are skipped when loot is granted, and any
     * other value indexes game.items.
     */
    public byte[] lootIds;

    /**
     * Starts with 4 slots for loot names. Reward phase 3 replaces it with aliveCount * 2 slots for
     * level-up lines.
     */
    public String[] messageLines;

    public byte messageCount;

    /**
     * Victory dialog step, from 0 to 4: win notice, experience, gold, loot list, then level-up
     * messages. handleKey() advances it and paint() draws it.
     */
    public byte rewardPhase;

    /**
     * Index of the level-up line shown in reward phase 4.
     */
    public byte messageIndex;

    /**
     * True only for the fixed single-enemy constructor. In that case release() also frees
     * game.sidePanel when returnToMain is set.
     */
    public boolean scripted;

    // 百叶窗转场 — 左侧窗叶位置
    public short leftWipeX;

    /**
     * The left bands start at y 0 and the right bands at y 16. Since every band is 16 pixels high
     * and repeats every 32, the two sets interleave to cover the screen.
     */
    public short leftWipeY;

    // 百叶窗转场 — 右侧窗叶位置
    public short rightWipeX;

    /**
     * Set to 16 by init() so the right bands fill the gaps between the left bands.
     */
    public short rightWipeY;

    /**
     * 11 bands at a 32 pixel pitch span 352 pixels, which covers the 320 pixel screen height.
     */
    public final byte wipeBandCount = 11;

    // 是否正在播放百叶窗进/出效果
    public boolean wipeInActive;

    /**
     * Set after a flee result of 0, after victory messages, or on defeat. update() then slides the
     * bands back over the screen.
     */
    public boolean wipeOutActive;

    /**
     * While it is set, update() only counts 10 frames and then resolves fleeResult, returning
     * before any other logic runs.
     */
    public boolean fleeing;

    /**
     * 0 starts the wipe-out. 1 ends the current member's action and hands the turn on.
     */
    public byte fleeResult;

    /**
     * Index into Scene.enemies for the single scripted enemy.
     */
    public byte enemyTypeIndex;

    /**
     * Set to 240 minus the string's width, so the loading text ends at the right edge of the
     * screen.
     */
    public int loadingTextX;

    public int loadingTextY;

    /**
     * Frame counter shared by the notEnoughMp and fleeing timers. Each is reset to 0 when its 10
     * frames run out.
     */
    private byte animTimer;

    // 使用道具时所指定的目标
    public byte targetCursor;

    // 使用道具时合法的目标个数
    public byte targetCount;

    // 使用道具时可选择的队员
    public byte[] targetIds;

    /**
     * battleCode0 to battleCode7 are compared with the matching CodeTable.entries values at the
     * start of methods, and a mismatch makes the method return without effect. In this file codes
     * 1, 3, 4, 5 and 7 are checked.
     */
    public static int battleCode0 = 17849;

    public static int battleCode1 = 59478;

    public static int battleCode2 = 43844;

    public static int battleCode3 = 13388;

    public static int battleCode4 = 24357;

    public static int battleCode5 = 58855;

    public static int battleCode6 = 15084;

    public static int battleCode7 = 60508;

    /**
     * Static and replaced in each constructor. Its power is added to enemy damage when an enemy's
     * lastState is 3.
     */
    public static Skill attackStats;

    /**
     * Copied from GameData.stateBytes at loadStep 2. Each entry is an index into game.players.
     */
    public byte[] partyIds;

    public byte partySize;

    public FightCharacter[] party;

    /**
     * Indexes into party for members with hp above zero, rebuilt by collectAliveParty(). Its first
     * aliveCount entries are valid.
     */
    public byte[] aliveParty;

    /**
     * Scratch value for the damage just computed. It is written to the target's damageTaken in
     * state 8 and to damage in state 9.
     */
    public int damageValue;

    /**
     * Random battle. enemyTypeId becomes the bound passed to Tools.randomInt when enemy types are
     * drawn at loadStep 3.
     */
    public BattleScene(AppMidlet g, int enemyTypeId, byte[] unused, String bgImageName) {
        loadingTextX = 240 - Widget.textWidth("\u52a0\u8f7d\u4e2d\u2026\u2026");
        loadingTextY = 288;
        messageLines = new String[4];
        targetIds = new byte[3];
        game = g;
        enemyIdLimit = (byte) enemyTypeId;
        // The background image is not loaded here. Loading waits for state 0 in update().
        imagePath = new StringBuffer().append("/image/").append(bgImageName).toString();
        // Replaces the static attackStats, so the most recently built scene decides the power used
        // in state 9.
        attackStats = new Skill(game);
        scripted = false;
        // Must run last, because it sets up the wipe bands and transition flags that the first
        // frames rely on.
        init();
    }

    /**
     * Scripted battle against exactly one enemy, taken from Scene.enemies[enemyTypeId] instead of
     * being drawn at random.
     */
    public BattleScene(AppMidlet g, int enemyTypeId, byte[] unused, String bgImageName, boolean isScripted) {
        loadingTextX = 240 - Widget.textWidth("\u52a0\u8f7d\u4e2d\u2026\u2026");
        loadingTextY = 288;
        messageLines = new String[4];
        targetIds = new byte[3];
        game = g;
        enemyIdLimit = 1;
        enemyTypeIndex = (byte) enemyTypeId;
        imagePath = new StringBuffer().append("/image/").append(bgImageName).toString();
        attackStats = new Skill(game);
        scripted = true;
        init();
    }

    // =====================================================================
    // === 渲染 ===
    // =====================================================================

    public final void paint(Graphics g) {
        // Draws nothing unless battleCode4 equals CodeTable.entries[4].
        if (battleCode4 != CodeTable.entries[4]) {
            return;
        }
        try {
            // Resets the clip to the full 240x320 screen, so every frame can draw anywhere,
            // whatever clip an earlier drawer left.
            g.setClip(0, 0, 240, 320);
            // ---- 状态0：渲染加载进度 ----
            if (state == 0) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                // The bar is a white 50x12 outline with a gray fill, then a red fill loadStep * 10
                // - 2 pixels wide. For example, after three steps the red part is 28 pixels wide.
                g.drawRect(loadBarX, loadBarY, 50, 12);
                g.setColor(9604750);
                g.fillRect(loadBarX + 1, loadBarY + 1, 49, 11);
                g.setColor(16711680);
                g.fillRect(loadBarX + 1, loadBarY + 1, loadStep * 10 - 2, 11);
                g.setColor(16777215);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (loadingTextX, loadingTextY) is
                // the text's top-left corner.
                g.drawString("\u52a0\u8f7d\u4e2d\u2026\u2026", loadingTextX, loadingTextY, 20);
            } else {
                // ---- 状态1/2等：渲染战斗场景背景和面板 ----
                // 背景
                g.drawImage(backgroundImage, 0 + shakeX, 0 + shakeY, 20);
                // 面板
                g.setColor(palette[0]);
                // The panel is drawn as three nested outlines in palette[0], [1] and [2], then
                // filled with palette[3] to form a bevelled frame. The same pattern is reused for
                // every box below.
                g.drawRect(0, 228, panelWidth, panelHeight);
                g.setColor(palette[1]);
                g.drawRect(1, 229, panelWidth - 2, panelHeight - 2);
                g.setColor(palette[2]);
                g.drawRect(2, 230, panelWidth - 4, panelHeight - 4);
                g.setColor(palette[3]);
                g.fillRect(3, 231, panelWidth - 5, panelHeight - 5);
                g.setColor(palette[2]);
                // Two adjacent vertical lines at x 47 and 48 split off the command column on the
                // left.
                g.drawLine(48, 229, 48, 228 + panelHeight);
                g.setColor(palette[1]);
                g.drawLine(47, 229, 47, 228 + panelHeight);
                // 指令
                for (int i = 0; i < commandSlots.length; i++) {
                    // Draws every command cell in its normal look, with rows 20 pixels apart
                    // starting at y 236.
                    Tools.drawImagePart(g, 10, 236 + i * 20, 32, 16, 0, i * 16, uiSprite);
                }
                // Draws the selected command again from the highlighted column 32, on top of its
                // normal cell.
                Tools.drawImagePart(g, 10, 236 + commandCursor * 20, 32, 16, 32, commandCursor * 16, uiSprite);

                // 绘制角色
                if (party != null) {
                    // Draws every entry of party without any hp check here. Each FightCharacter
                    // draws itself according to its own state.
                    for (int i = 0; i < party.length; i++) {
                        party[i].draw(g);
                    }
                }
                // 绘制怪物
                if (enemies != null) {
                    // Each Monster renders itself, so inactive enemies depend on Monster.render
                    // for how, or whether, they show.
                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i].render(g);
                    }
                }
            }
            // ---- 根据状态分支：目标选择、道具/技能列表、胜利/失败界面 ----
            switch (state) {
                // 目标选择框（单体目标）
                case 2:
                    // 绘制边框
                    g.setColor(palette[0]);
                    // Enemy target box for state 2, a 64x72 frame at (boxX, boxY).
                    g.drawRect(boxX, boxY, 64, 72);
                    g.setColor(palette[1]);
                    g.drawRect(boxX + 1, boxY + 1, 62, 70);
                    g.setColor(palette[2]);
                    g.drawRect(boxX + 2, boxY + 2, 60, 68);
                    g.setColor(palette[3]);
                    g.fillRect(boxX + 3, boxY + 3, 59, 67);
                    // 绘制选中项背景
                    g.setColor(palette[4]);
                    // Highlights row targetIndex with a 52x22 bar that starts 4 pixels left of the
                    // text.
                    g.fillRect(textX - 4, textY + targetIndex * 22, 52, 22);
                    g.setColor(0);
                    // 绘制可被攻击的敌人的名字
                    for (int i = 0; i < aliveEnemyCount; i++) {
                        // Names are listed in aliveEnemyIndex order, so targetIndex is a position
                        // in this list, not an enemy slot. handleKey() maps it back through
                        // aliveEnemyIndex.
                        g.drawString(enemies[aliveEnemyIndex[i]].name, textX, textY + i * 22, 20);
                    }
                    break;

                case 3:
                    g.setColor(palette[0]);
                    // Item list box at (56, 88), plus a description bar across the bottom of the
                    // screen at y 288.
                    g.drawRect(56, 88, 128, 144);
                    g.drawRect(0, 288, 240, 32);
                    g.setColor(palette[1]);
                    g.drawRect(57, 89, 126, 142);
                    g.drawRect(1, 289, 238, 30);
                    g.setColor(palette[2]);
                    g.drawRect(58, 90, 124, 140);
                    g.drawRect(2, 290, 236, 28);
                    g.setColor(palette[3]);
                    g.fillRect(59, 91, 123, 139);
                    g.fillRect(3, 291, 235, 27);

                    // Nothing is listed when selectedCount is 0. With more than 6 items, six rows
                    // starting at itemScrollOffset are shown; for example, with 9 items and an
                    // offset of 3, items 3 to 8 are drawn.
                    if (game.selectedCount > 0) {
                        g.setColor(palette[4]);
                        g.fillRect(64, 96 + itemCursor * 22, 112, 22);
                        g.setColor(0);
                        if (game.selectedCount > 6) {
                            for (int i = 0; i < 6; i++) {
                                g.drawString(game.items[game.selectedIds[itemScrollOffset + i]].name, 64, 96 + i * 22,
                                        20);
                                // The item count is drawn at x 160, to the right of the name.
                                g.drawString(String.valueOf(game.items[game.selectedIds[itemScrollOffset + i]].count),
                                        160, 96 + i * 22, 20);
                            }
                        } else {
                            for (int i = 0; i < game.selectedCount; i++) {
                                g.drawString(game.items[game.selectedIds[itemScrollOffset + i]].name, 64, 96 + i * 22,
                                        20);
                                g.drawString(String.valueOf(game.items[game.selectedIds[itemScrollOffset + i]].count),
                                        160, 96 + i * 22, 20);
                            }
                        }
                        // The description always follows the highlighted entry, itemScrollOffset +
                        // itemCursor.
                        g.drawString(game.items[game.selectedIds[itemScrollOffset + itemCursor]].description, 8, 296, 20);
                    }
                    break;

                case 4:
                    g.setColor(palette[0]);
                    g.drawRect(56, 88, 128, 144);
                    g.drawRect(0, 288, 240, 32);
                    g.setColor(palette[1]);
                    g.drawRect(57, 89, 126, 142);
                    g.drawRect(1, 289, 238, 30);
                    g.setColor(palette[2]);
                    g.drawRect(58, 90, 124, 140);
                    g.drawRect(2, 290, 236, 28);
                    g.setColor(palette[3]);
                    g.fillRect(59, 91, 123, 139);
                    g.fillRect(3, 291, 235, 27);
                    // Skill list for the member who is choosing, using the same box and six-row
                    // scrolling as the item list, with mpCost in place of count.
                    if (party[aliveParty[actorIndex]].hero.skillCount > 0) {
                        g.setColor(palette[4]);
                        g.fillRect(64, 96 + skillCursor * 22, 112, 22);
                        g.setColor(0);
                        if (party[aliveParty[actorIndex]].hero.skillCount > 6) {
                            for (int i = 0; i < 6; i++) {
                                g.drawString(game.magics[party[aliveParty[actorIndex]].hero.skillIds[skillScrollOffset + i]].name, 64,
                                        96 + i * 22, 20);
                                g.drawString(
                                        String.valueOf(game.magics[party[aliveParty[actorIndex]].hero.skillIds[skillScrollOffset + i]].mpCost),
                                        160, 96 + i * 22, 20);
                            }
                        } else {
                            // With 6 or fewer skills, rows are read from skillIds[i] directly,
                            // without the scroll offset.
                            for (int i = 0; i < party[aliveParty[actorIndex]].hero.skillCount; i++) {
                                g.drawString(game.magics[party[aliveParty[actorIndex]].hero.skillIds[i]].name, 64,
                                        96 + i * 22, 20);
                                g.drawString(
                                        String.valueOf(game.magics[party[aliveParty[actorIndex]].hero.skillIds[i]].mpCost),
                                        160, 96 + i * 22, 20);
                            }
                        }
                        // Shows the description of the highlighted skill, skillScrollOffset +
                        // skillCursor.
                        g.drawString(
                                game.magics[party[aliveParty[actorIndex]].hero.skillIds[skillScrollOffset + skillCursor]].description,
                                8, 296, 20);
                    }
                    break;

                case 6:
                    // Phases 0, 1, 2 and 4 each show a single label box. Phase 3 draws the loot
                    // list box.
                    switch (rewardPhase) {
                        case 0:
                            Tools.drawLabelBox(g, "\u6218\u6597\u80dc\u5229", 0, 0);
                            break;

                        case 1:
                            // Phase 1 shows expReward, which each alive member gains when this
                            // phase is confirmed.
                            Tools.drawLabelBox(g, new StringBuffer().append("\u7ecf\u9a8c\u503c:  ").append(expReward).toString(), 0, 0);
                            break;

                        case 2:
                            Tools.drawLabelBox(g, new StringBuffer().append("\u91d1\u94b1:  ").append(goldReward).toString(), 0, 0);
                            break;

                        case 3:
                            g.setColor(palette[0]);
                            g.drawRect(56, 88, 128, 144);
                            g.setColor(palette[1]);
                            g.drawRect(57, 89, 126, 142);
                            g.setColor(palette[2]);
                            g.drawRect(58, 90, 124, 140);
                            g.setColor(palette[3]);
                            g.fillRect(59, 91, 123, 139);
                            g.setColor(0);
                            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the title and each
                            // loot line are centred on x 120.
                            g.drawString("\u6218\u5229\u54c1", 120, 98, 17);
                            for (int i = 0; i < messageCount; i++) {
                                g.drawString(messageLines[i], 120, 118 + i * 22, 17);
                            }
                            break;

                        case 4:
                            // Phase 4 shows one level-up line at a time, chosen by messageIndex.
                            Tools.drawLabelBox(g, messageLines[messageIndex], 0, 0);
                            break;
                    }
                    break;

                case 7:
                    Tools.drawLabelBox(g, "\u6218\u6597\u5931\u8d25", 0, 0);
                    break;

                case 10:
                    g.setColor(palette[0]);
                    // Item target box for state 10, with the same frame as the enemy target box
                    // but listing the party members in targetIds.
                    g.drawRect(boxX, boxY, 64, 72);
                    g.setColor(palette[1]);
                    g.drawRect(boxX + 1, boxY + 1, 62, 70);
                    g.setColor(palette[2]);
                    g.drawRect(boxX + 2, boxY + 2, 60, 68);
                    g.setColor(palette[3]);
                    g.fillRect(boxX + 3, boxY + 3, 59, 67);
                    g.setColor(palette[4]);
                    g.fillRect(textX - 4, textY + targetCursor * 22, 52, 22);
                    g.setColor(0);
                    for (int i = 0; i < targetCount; i++) {
                        // targetIds holds indexes into party, so row i names the hero of
                        // party[targetIds[i]].
                        g.drawString(party[targetIds[i]].hero.name, textX, textY + i * 22, 20);
                    }
                    break;
            }
            // Overlays are drawn after the state-specific menus, so these notices sit on top of
            // them.
            if (notEnoughMp) Tools.drawLabelBox(g, "MP\u4e0d\u8db3,\u65e0\u6cd5\u4f7f\u7528", 0, 0);
            if (fleeing) {
                switch (fleeResult) {
                    case 0:
                        Tools.drawLabelBox(g, "\u9003\u8dd1\u6210\u529f", 0, 0);
                        break;
                    case 1:
                        Tools.drawLabelBox(g, "\u9003\u8dd1\u5931\u8d25", 0, 0);
                        break;
                }
            }
            // 效果帧图像
            if (showEffect) {
                // Draws one 32x32 cell of effectImage. For example, effectFrameIndex 2 reads
                // source x 64.
                Tools.drawImagePart(g, effectX, effectY, 32, 32, effectFrameIndex * 32, 0, effectImage);
            }
            // 伤害数字
            if (showSecondEffect) {
                Tools.drawNumber(g, effectX, effectY, effectWidth, effectPixels, numberImage2, false);
            }
            // 百叶窗
            if (wipeInActive || wipeOutActive) {
                // The wipe bands are drawn last, in black, above everything else. When both wipe X
                // positions are 0, the bands cover the whole screen, and at ±240 they lie entirely
                // off screen.
                g.setColor(0);
                for (int i = 0; i < wipeBandCount; i++) {
                    g.fillRect(leftWipeX, leftWipeY + i * 32, 240, 16);
                    g.fillRect(rightWipeX, rightWipeY + i * 32, 240, 16);
                }
            }
        } catch (Exception ex) {
            // Any exception while drawing is printed and the rest of this frame is dropped. The
            // next frame tries again from the start.
            System.out.println(new StringBuffer().append("\u7ed8\u5236\u6218\u6597\u5931\u8d25").append(ex.toString()).toString());
        }
    }

    // =====================================================================
    // === 逐帧更新 ===
    // 根据当前状态更新场景中的各个元素
    // =====================================================================

    public final void update() {
        // Does nothing unless battleCode4 equals CodeTable.entries[4].
        if (battleCode4 != CodeTable.entries[4]) {
            return;
        }
        try {
            // These outcome checks run before all other logic, so a flag raised during the
            // previous frame takes effect at the start of this one.
            if (battleOver) {
                state = 6;
            } else if (partyDefeated) {
                partyDefeated = false;
                state = 7;
            }
            if (shaking) {
                shakeX = (byte) -shakeX;
                shakeY = (byte) -shakeY;
            }
            // The notice stays for 10 updates unless a key press clears it first.
            if (notEnoughMp) {
                animTimer++;
                if (animTimer >= 10) {
                    animTimer = 0;
                    notEnoughMp = false;
                }
            }
            // ---- 逃跑检测 ----
            if (fleeing) {
                // Blocks every other part of update() for 10 frames while the flee result is
                // shown.
                animTimer++;
                if (animTimer >= 10) {
                    animTimer = 0;
                    fleeing = false;
                    switch (fleeResult) {
                        case 0:
                            wipeOutActive = true;
                            break;
                        case 1:
                            // A failed flee ends this member's turn just as a finished action
                            // would: the next member plays its queued action, or the enemy phase
                            // starts after the last one.
                            party[aliveParty[actorIndex]].state = 0;
                            if (actorIndex < aliveCount - 1) {
                                actorIndex++;
                                party[aliveParty[actorIndex]].state = party[aliveParty[actorIndex]].pendingAction;
                                state = party[aliveParty[actorIndex]].nextBattleState;
                                actionActive = true;
                            } else {
                                // The enemy phase begins by rebuilding both alive lists.
                                // targetIndex then counts enemies in aliveEnemyIndex, the first
                                // alive enemy gets state 5, and awaitingHit means that enemy's
                                // animation is playing.
                                collectAliveParty();
                                collectAliveEnemies();
                                if (aliveEnemyCount > 0) {
                                    party[aliveParty[actorIndex]].slotIndex = aliveEnemyIndex[0];
                                    targetIndex = 0;
                                    actorIndex = 0;
                                    actionActive = false;
                                    awaitingHit = true;
                                    enemies[aliveEnemyIndex[targetIndex]].state = 5;
                                    state = 9;
                                } else {
                                    battleOver = true;
                                }
                            }
                            break;
                    }
                }
                // Returning here keeps the state machine frozen until the flee message is
                // resolved.
                return;
            }
            // ---- 百叶窗进场转场：窗叶向两侧移出 ----
            if (wipeInActive) {
                // The wipe-in opens the screen 16 pixels per frame, so bands starting at 0 reach
                // ±240 after 15 frames. Only then is input unblocked.
                if (rightWipeX < 240) {
                    rightWipeX += 16;
                }
                if (leftWipeX > -240) {
                    leftWipeX -= 16;
                }
                if (leftWipeX <= -240 && rightWipeX >= 240) {
                    wipeInActive = false;
                    inTransition = false;
                }
                return;
            }
            // ---- 百叶窗退场转场：窗叶从两侧移回，遮住画面 ----
            if (wipeOutActive) {
                // The wipe-out closes the bands back to 0 at the same speed, 15 frames from fully
                // open.
                if (leftWipeX < 0) {
                    leftWipeX += 16;
                }
                if (rightWipeX > 0) {
                    rightWipeX -= 16;
                }
                if (leftWipeX >= 0 && rightWipeX <= 0) {
                    // fadeOutDone is raised for whoever owns this scene. After a defeat the code
                    // only asks the game to return to the main screen.
                    fadeOutDone = true;
                    if (7 == state) {
                        game.returnToMain = true;
                        return;
                    }
                    // Members whose inParty is 1 and whose hp is at or below zero are set to 1,
                    // so collectAliveParty counts them as alive afterwards. A defeat skips this
                    // and only sets returnToMain.
                    for (int i = 0; i < game.players.length; i++) {
                        if (game.players[i].inParty == 1 && game.players[i].hp <= 0) {
                            game.players[i].hp = 1;
                        }
                    }
                }
                // Nothing below runs while either wipe is active, including the wipe's final
                // frame.
                return;
            }
            switch (state) {
                // ---- 状态0: 逐步加载战斗资源（图片/音乐/角色/敌人） ----
                case 0:
                    // Checked before the step runs, so the update after step 4 starts the wipe-in
                    // and the command menu. loadStep still goes up once more afterwards.
                    if (5 == loadStep) {
                        wipeInActive = true;
                        state = 1;
                        commandCursor = 0;
                    }
                    if (0 == loadStep) {
                        // Step 0 loads the shared images. Each later step handles one resource
                        // group, one per frame.
                        uiSprite = Tools.loadImage("/image/fight_s.png");
                        numberImage1 = Tools.loadImage("/image/number_1.png");
                        numberImage2 = Tools.loadImage("/image/number_2.png");
                    } else if (1 == loadStep) {
                        backgroundImage = Tools.loadImage(imagePath);
                    } else if (2 == loadStep) {
                        // The party size and member ids are read from GameData right after
                        // game.buildActiveList() runs.
                        game.buildActiveList();
                        System.out.println(new StringBuffer().append("\u5f53\u524d\u53c2\u6218\u4eba\u6570: ").append(GameData.partySize).toString());
                        partyIds = GameData.stateBytes;
                        partySize = GameData.partySize;
                        party = new FightCharacter[partySize];
                        for (int i = 0; i < partySize; i++) {
                            party[i] = new FightCharacter(game);
                            // row is the member's index in game.players, and column is its
                            // position in this battle's party.
                            party[i].row = partyIds[i];
                            party[i].column = (byte) i;
                            party[i].hero = game.players[party[i].row];
                        }
                        aliveParty = new byte[partySize];
                        collectAliveParty();
                        // The first alive member is set to state 7, the mark of the member
                        // choosing a command.
                        party[aliveParty[0]].state = 7;
                    } else if (3 == loadStep) {
                        // A scripted battle copies one Scene.enemies entry into a single Monster
                        // placed at a fixed position, (136, 90).
                        if (scripted) {
                            enemyCount = 1;
                            enemyIds = new byte[1];
                            aliveEnemyIndex = new byte[1];
                            lootIds = new byte[1];
                            enemies = new Monster[enemyCount];
                            enemies[0] = new Monster(game);
                            enemies[0].active = true;
                            enemies[0].slot = 0;
                            enemies[0].hp = Scene.enemies[enemyTypeIndex].hp;
                            enemies[0].attack = Scene.enemies[enemyTypeIndex].attack;
                            enemies[0].defense = Scene.enemies[enemyTypeIndex].defense;
                            enemies[0].skillIndex = Scene.enemies[enemyTypeIndex].skillIndex;
                            enemies[0].name = Scene.enemies[enemyTypeIndex].name;
                            enemies[0].xpReward = Scene.enemies[enemyTypeIndex].xpReward;
                            enemies[0].goldReward = Scene.enemies[enemyTypeIndex].goldReward;
                            enemies[0].image = Scene.enemies[enemyTypeIndex].image;
                            enemies[0].width = Scene.enemies[enemyTypeIndex].width;
                            enemies[0].height = Scene.enemies[enemyTypeIndex].height;
                            enemies[0].dropItemId = Scene.enemies[enemyTypeIndex].dropItemId;
                            enemies[0].x = 136;
                            enemies[0].y = 90;
                        } else {
                            // A random battle draws the enemy count from Tools.randomInt(3) + 1,
                            // then a type for each enemy, drawing again while the chosen entry's
                            // available value is 0.
                            enemyCount = (byte) (Tools.randomInt(3) + 1);
                            System.out.println(new StringBuffer().append("\u654c\u4eba\u6570\u76ee\uff1a ").append(enemyCount).toString());
                            enemyIds = new byte[enemyCount];
                            aliveEnemyIndex = new byte[enemyCount];
                            lootIds = new byte[enemyCount];
                            enemies = new Monster[enemyCount];
                            for (int i = 0; i < enemyCount; i++) {
                                enemies[i] = new Monster(game);
                                do {
                                    enemyIds[i] = (byte) Tools.randomInt(enemyIdLimit);
                                    System.out.println(new StringBuffer().append("\u654c\u4ebaId\uff1a ").append(enemyIds[i]).toString());
                                } while (Scene.enemies[enemyIds[i]].available == 0);
                                enemies[i].active = true;
                                enemies[i].slot = (byte) i;
                                enemies[i].hp = Scene.enemies[enemyIds[i]].hp;
                                enemies[i].attack = Scene.enemies[enemyIds[i]].attack;
                                enemies[i].defense = Scene.enemies[enemyIds[i]].defense;
                                enemies[i].skillIndex = Scene.enemies[enemyIds[i]].skillIndex;
                                enemies[i].name = Scene.enemies[enemyIds[i]].name;
                                enemies[i].xpReward = Scene.enemies[enemyIds[i]].xpReward;
                                enemies[i].goldReward = Scene.enemies[enemyIds[i]].goldReward;
                                enemies[i].image = Scene.enemies[enemyIds[i]].image;
                                enemies[i].dropItemId = Scene.enemies[enemyIds[i]].dropItemId;
                                enemies[i].width = Scene.enemies[enemyIds[i]].width;
                                enemies[i].height = Scene.enemies[enemyIds[i]].height;
                                // Positions come from Monster.X_OFFSETS and Y_OFFSETS, indexed by
                                // each enemy's slot.
                                enemies[i].x = Monster.X_OFFSETS[enemies[i].slot];
                                enemies[i].y = Monster.Y_OFFSETS[enemies[i].slot];
                            }
                        }
                    } else if (4 == loadStep) {
                        // Step 4 starts the battle music through Tools.playMusic.
                        Tools.playMusic(true, game, "/mid/fight.mid");
                    }
                    loadStep++;
                    // Each loading step pauses the calling thread for 100 ms, which spaces the
                    // progress bar updates.
                    Thread.sleep(100L);
                    break;

                // ---- 状态1: 等待玩家选择指令 ----
                case 1:
                    // State 1 only waits. handleKey() drives the command menu.
                    break;

                // ---- 状态8: 角色行动回合 ----
                case 8:
                    // State 8 has two halves. First the actor's animation runs until update()
                    // returns 1, then the chosen enemy's hit reaction runs until its update()
                    // returns 1.
                    if (actionActive) {
                        if (party[aliveParty[actorIndex]].update() == 1) {
                            // lastState selects what the finished action does: 1 is a normal
                            // attack, 3 a skill and 4 an item.
                            switch (party[aliveParty[actorIndex]].lastState) {
                                case 1:
                                    // Plain attack damage is physicalAttack minus the target's defense,
                                    // floored at 1. For example, 12 - 15 = -3 becomes 1.
                                    damageValue = party[aliveParty[actorIndex]].hero.physicalAttack
                                            - enemies[party[aliveParty[actorIndex]].slotIndex].defense;
                                    enemies[party[aliveParty[actorIndex]].slotIndex].damageTaken = damageValue;
                                    if (enemies[party[aliveParty[actorIndex]].slotIndex].damageTaken < 1) {
                                        enemies[party[aliveParty[actorIndex]].slotIndex].damageTaken = 1;
                                    }
                                    // State 2 on the enemy starts its hit reaction, and
                                    // awaitingHit makes the next frames wait on that enemy.
                                    enemies[party[aliveParty[actorIndex]].slotIndex].state = 2;
                                    actionActive = false;
                                    awaitingHit = true;
                                    break;
                                // Skill damage is clamped the same way as a normal attack; for
                                // example, 10 + 8 - 20 = -2 becomes 1.
                                case 3:
                                    // Skill damage adds the power of the skill this actor picked,
                                    // kept in its skillId.
                                    damageValue = party[aliveParty[actorIndex]].hero.magicAttack
                                            + game.magics[party[aliveParty[actorIndex]].skillId].power
                                            - enemies[party[aliveParty[actorIndex]].slotIndex].defense;
                                    enemies[party[aliveParty[actorIndex]].slotIndex].damageTaken = damageValue;
                                    if (enemies[party[aliveParty[actorIndex]].slotIndex].damageTaken < 1) {
                                        enemies[party[aliveParty[actorIndex]].slotIndex].damageTaken = 1;
                                    }
                                    enemies[party[aliveParty[actorIndex]].slotIndex].state = 2;
                                    actionActive = false;
                                    awaitingHit = true;
                                    break;
                                // An item action has no enemy reaction, so the turn passes
                                // straight to the next member or to the enemy phase.
                                case 4:
                                    if (actorIndex < aliveCount - 1) {
                                        actorIndex++;
                                        // If the enemy this member chose is no longer active, the
                                        // member retargets the first alive enemy. If none is left,
                                        // the battle is won.
                                        if (!enemies[party[aliveParty[actorIndex]].slotIndex].active) {
                                            collectAliveEnemies();
                                            if (aliveEnemyCount <= 0) {
                                                battleOver = true;
                                                break;
                                            }
                                            party[aliveParty[actorIndex]].slotIndex = aliveEnemyIndex[0];
                                        }
                                        System.out.println(new StringBuffer().append("\u5f53\u524d\u653b\u51fb\u654c\u4eba\uff1a ").append(party[aliveParty[actorIndex]].slotIndex).toString());
                                        party[aliveParty[actorIndex]].state = party[aliveParty[actorIndex]].pendingAction;
                                        state = party[aliveParty[actorIndex]].nextBattleState;
                                        actionActive = true;
                                        // Returning here skips the rest of this frame, so the next
                                        // member's action starts on the following update.
                                        return;
                                    }
                                    collectAliveParty();
                                    collectAliveEnemies();
                                    if (aliveEnemyCount > 0) {
                                        party[aliveParty[actorIndex]].slotIndex = aliveEnemyIndex[0];
                                        targetIndex = 0;
                                        actorIndex = 0;
                                        actionActive = false;
                                        awaitingHit = true;
                                        enemies[aliveEnemyIndex[targetIndex]].state = 5;
                                        state = 9;
                                    } else {
                                        battleOver = true;
                                    }
                                    break;
                            }
                        }
                    } else if (awaitingHit && enemies[party[aliveParty[actorIndex]].slotIndex].update() == 1) {
                        awaitingHit = false;
                        if (actorIndex < aliveCount - 1) {
                            actorIndex++;
                            if (!enemies[party[aliveParty[actorIndex]].slotIndex].active) {
                                collectAliveEnemies();
                                if (aliveEnemyCount <= 0) {
                                    battleOver = true;
                                    break;
                                }
                                party[aliveParty[actorIndex]].slotIndex = aliveEnemyIndex[0];
                            }
                            System.out.println(new StringBuffer().append("\u5f53\u524d\u653b\u51fb\u654c\u4eba\uff1a ").append(party[aliveParty[actorIndex]].slotIndex).toString());
                            party[aliveParty[actorIndex]].state = party[aliveParty[actorIndex]].pendingAction;
                            state = party[aliveParty[actorIndex]].nextBattleState;
                            actionActive = true;
                        } else {
                            collectAliveParty();
                            collectAliveEnemies();
                            if (aliveEnemyCount > 0) {
                                party[aliveParty[actorIndex]].slotIndex = aliveEnemyIndex[0];
                                targetIndex = 0;
                                actorIndex = 0;
                                actionActive = false;
                                awaitingHit = true;
                                enemies[aliveEnemyIndex[targetIndex]].state = 5;
                                state = 9;
                            } else {
                                battleOver = true;
                            }
                        }
                    }
                    break;

                // ---- 状态9: 敌人行动回合 ----
                case 9:
                    // In state 9, targetIndex is the position of the acting enemy in
                    // aliveEnemyIndex, while each enemy's own targetIndex names a party entry.
                    if (awaitingHit) {
                        if (enemies[aliveEnemyIndex[targetIndex]].update() == 1) {
                            // Damage is worked out only when the enemy's animation reports 1,
                            // using its lastState.
                            switch (enemies[aliveEnemyIndex[targetIndex]].lastState) {
                                case 1:
                                    // Enemy damage is the enemy's attack minus the target's
                                    // physicalDefense, or plus attackStats.power minus
                                    // magicDefense for lastState 3.
                                    damageValue = enemies[aliveEnemyIndex[targetIndex]].attack
                                            - party[enemies[aliveEnemyIndex[targetIndex]].targetIndex].hero.physicalDefense;
                                    break;
                                case 3:
                                    damageValue = enemies[aliveEnemyIndex[targetIndex]].attack
                                            + attackStats.power
                                            - party[enemies[aliveEnemyIndex[targetIndex]].targetIndex].hero.magicDefense;
                                    break;
                            }
                            // Enemy damage is clamped to at least 1; for example, attack 6 against
                            // defense 9 deals 1.
                            if (damageValue <= 0) {
                                damageValue = 1;
                            }
                            party[enemies[aliveEnemyIndex[targetIndex]].targetIndex].damage = damageValue;
                            // State 2 starts the member's hit reaction. actionActive then makes
                            // the next frames wait for it.
                            party[enemies[aliveEnemyIndex[targetIndex]].targetIndex].state = 2;
                            awaitingHit = false;
                            actionActive = true;
                        }
                    } else if (actionActive && party[enemies[aliveEnemyIndex[targetIndex]].targetIndex].update() == 1) {
                        actionActive = false;
                        // Enemies act in aliveEnemyIndex order. Every enemy after the first is
                        // started with state 6, not 5.
                        if (targetIndex < aliveEnemyCount - 1) {
                            targetIndex++;
                            // If this enemy's target has state 6, it retargets the first
                            // alive member. If none remain, the party is defeated.
                            if (party[enemies[aliveEnemyIndex[targetIndex]].targetIndex].state == 6) {
                                collectAliveParty();
                                if (aliveCount <= 0) {
                                    partyDefeated = true;
                                    break;
                                }
                                enemies[aliveEnemyIndex[targetIndex]].targetIndex = aliveParty[0];
                            }
                            enemies[aliveEnemyIndex[targetIndex]].state = 6;
                            awaitingHit = true;
                            return;
                        }
                        // All enemies have acted: start a new round with the first alive member
                        // choosing a command (state 7).
                        collectAliveParty();
                        targetIndex = 0;
                        actorIndex = 0;
                        // If the party was just wiped out, no member is marked as choosing. The
                        // next update switches to state 7.
                        if (!partyDefeated) {
                            party[aliveParty[actorIndex]].state = 7;
                        }
                        actionActive = false;
                        awaitingHit = false;
                        state = 1;
                        commandCursor = 0;
                    }
                    break;
            }
        } catch (Exception ex) {
            // Any exception while updating is printed, and the frame ends where it failed.
            System.out.println(new StringBuffer().append("\u66f4\u65b0\u6218\u6597\u5931\u8d25").append(ex.toString()).toString());
        }
    }

    /**
     * Does nothing unless battleCode1 equals CodeTable.entries[1].
     */
    private void init() {
        if (battleCode1 != CodeTable.entries[1]) {
            return;
        }
        wipeInActive = false;
        wipeOutActive = false;
        actionActive = false;
        awaitingHit = false;
        // Both band sets start at X 0, so the screen begins fully covered, and the wipe-in started
        // at the end of loading uncovers it.
        leftWipeX = 0;
        leftWipeY = 0;
        rightWipeX = 0;
        rightWipeY = 16;
        inTransition = true;
    }

    // =====================================================================
    // === 释放 ===
    // 清理战斗场景中所有对象引用，释放内存，并触发 GC
    // =====================================================================

    public final void release() {
        // Does nothing unless battleCode7 equals CodeTable.entries[7]. It assumes loading
        // finished, because enemies and party are read without null checks.
        if (battleCode7 != CodeTable.entries[7]) {
            return;
        }
        // The battle music is stopped before the scene's objects are dropped.
        game.soundPlayer.stop();
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].releaseImage();
            enemies[i] = null;
        }
        enemies = null;
        enemyIds = null;
        aliveEnemyIndex = null;
        backgroundImage = null;
        // sidePanel is reached through game, so it must be released before game is set to null.
        if (scripted && game.returnToMain) {
            game.sidePanel.release();
            game.sidePanel = null;
            scripted = false;
        }
        game = null;
        uiSprite = null;
        numberImage1 = null;
        numberImage2 = null;
        partyIds = null;
        // Each FightCharacter is released after game is nulled, so the order here relies on
        // FightCharacter.release not reaching this scene's game field.
        for (int i = 0; i < party.length; i++) {
            party[i].release();
            party[i] = null;
        }
        party = null;
        aliveParty = null;
        System.out.println("\u573a\u666f\u9875\u9762\u7684\u8d44\u6e90\u91ca\u653e");
        // Asks the VM to collect the dropped images and objects right away.
        System.gc();
    }

    // =====================================================================
    // === 输入处理 ===
    // 按键处理：方向键导航选项/道具/技能列表，OK 键确认选项，返回键取消。
    // =====================================================================

    public final void handleKey(int keyCode) {
        // Ignores keys unless battleCode4 equals CodeTable.entries[4].
        if (battleCode4 != CodeTable.entries[4]) {
            return;
        }
        if (inTransition) {
            return;
        }
        // A key press that dismisses the MP notice is used up here and does nothing else.
        if (notEnoughMp) {
            animTimer = 0;
            notEnoughMp = false;
            return;
        }
        switch (state) {
            // Codes 53, -5 and -22 act as confirm, 50 and -1 as up, 56 and -2 as down, and -21 as
            // back in the states below.
            case 1:
                switch (keyCode) {
                    case 53: // '5'
                    case -5:
                    case -22:
                        // Commands 0 and 2 go to enemy target selection after a list step, command
                        // 1 opens the item list, and command 3 queues pendingAction 10 for state 8
                        // with no target.
                        switch (commandCursor) {
                            case 0:
                                collectAliveEnemies();
                                targetIndex = 0;
                                state = 2;
                                // returnState 1 makes back from the target list return to the
                                // command menu.
                                party[aliveParty[actorIndex]].returnState = 1;
                                break;

                            case 1:
                                // The item list fills game.selectedIds and game.selectedCount,
                                // which paint() and the state 3 keys read.
                                game.getItemsByType(5, true);
                                itemCursor = 0;
                                itemScrollOffset = 0;
                                state = 3;
                                party[aliveParty[actorIndex]].returnState = 1;
                                break;

                            case 2:
                                skillCursor = 0;
                                skillScrollOffset = 0;
                                state = 4;
                                party[aliveParty[actorIndex]].returnState = 1;
                                break;

                            case 3:
                                party[aliveParty[actorIndex]].returnState = 1;
                                party[aliveParty[actorIndex]].nextBattleState = 8;
                                party[aliveParty[actorIndex]].pendingAction = 10;
                                party[aliveParty[actorIndex]].state = 0;
                                // Each member picks in turn, with state 7 marking the one
                                // choosing. After the last pick, actorIndex returns to 0 and the
                                // first queued action starts.
                                if (actorIndex < aliveCount - 1) {
                                    actorIndex++;
                                    party[aliveParty[actorIndex]].state = 7;
                                    state = 1;
                                    commandCursor = 0;
                                } else {
                                    actorIndex = 0;
                                    party[aliveParty[actorIndex]].state = party[aliveParty[actorIndex]].pendingAction;
                                    state = party[aliveParty[actorIndex]].nextBattleState;
                                    // Only this branch rebuilds aliveParty before the actions
                                    // start.
                                    collectAliveParty();
                                    actionActive = true;
                                }
                                break;
                        }
                        break;

                    case 50: // '2'
                    case -1:
                        // The cursor wraps at both ends; for example, pressing up on command 0
                        // selects command 3.
                        commandCursor--;
                        if (commandCursor < 0) {
                            commandCursor = (byte) (commandSlots.length - 1);
                        }
                        break;

                    case 56: // '8'
                    case -2:
                        commandCursor++;
                        if (commandCursor > commandSlots.length - 1) {
                            commandCursor = 0;
                        }
                        break;
                }
                break;

            case 2:
                switch (keyCode) {
                    case 53: // '5'
                    case -5:
                    case -22:
                        // The same target list serves attack and skill. commandCursor tells which
                        // one queued it, giving pendingAction 1 or 3.
                        switch (commandCursor) {
                            case 0:
                                // Stores the enemy's real slot, not its position in the list, so
                                // state 8 can index enemies directly.
                                party[aliveParty[actorIndex]].slotIndex = aliveEnemyIndex[targetIndex];
                                party[aliveParty[actorIndex]].pendingAction = 1;
                                party[aliveParty[actorIndex]].state = 0;
                                party[aliveParty[actorIndex]].nextBattleState = 8;
                                if (actorIndex < aliveCount - 1) {
                                    actorIndex++;
                                    party[aliveParty[actorIndex]].state = 7;
                                    state = 1;
                                    commandCursor = 0;
                                } else {
                                    actorIndex = 0;
                                    party[aliveParty[actorIndex]].state = party[aliveParty[actorIndex]].pendingAction;
                                    state = party[aliveParty[actorIndex]].nextBattleState;
                                    actionActive = true;
                                }
                                break;

                            case 2:
                                party[aliveParty[actorIndex]].slotIndex = aliveEnemyIndex[targetIndex];
                                party[aliveParty[actorIndex]].pendingAction = 3;
                                party[aliveParty[actorIndex]].state = 0;
                                party[aliveParty[actorIndex]].nextBattleState = 8;
                                if (actorIndex < aliveCount - 1) {
                                    actorIndex++;
                                    party[aliveParty[actorIndex]].state = 7;
                                    state = 1;
                                    commandCursor = 0;
                                } else {
                                    actorIndex = 0;
                                    party[aliveParty[actorIndex]].state = party[aliveParty[actorIndex]].pendingAction;
                                    state = party[aliveParty[actorIndex]].nextBattleState;
                                    actionActive = true;
                                }
                                break;
                        }
                        break;

                    case 50: // '2'
                    case -1:
                        // The target cursor wraps over the aliveEnemyCount listed names.
                        targetIndex--;
                        if (targetIndex < 0) {
                            targetIndex = (byte) (aliveEnemyCount - 1);
                        }
                        break;

                    case 56: // '8'
                    case -2:
                        targetIndex++;
                        if (targetIndex > aliveEnemyCount - 1) {
                            targetIndex = 0;
                        }
                        break;

                    case -21:
                        // Back returns to the state that opened this list: 1 for an attack, 4 for
                        // a skill.
                        state = party[aliveParty[actorIndex]].returnState;
                        break;
                }
                break;

            case 3:
                switch (keyCode) {
                    case 53: // '5'
                    case -5:
                    case -22:
                        if (game.selectedCount > 0) {
                            // Builds the list of members who can receive the item, resetting
                            // targetCursor, before the target box is shown.
                            collectUsableParty();
                            // itemIndex stores the item's id rather than its list position.
                            party[aliveParty[actorIndex]].itemIndex = game.items[game.selectedIds[itemCursor + itemScrollOffset]].id;
                            state = 10;
                            party[aliveParty[actorIndex]].returnState = 3;
                        }
                        break;

                    case 50: // '2'
                    case -1:
                        // With more than 6 items, up moves the cursor to row 0, then scrolls, and
                        // from the very top wraps to the bottom. For example, with 9 items it goes
                        // to cursor 5 and offset 3, which highlights item 8.
                        if (game.selectedCount > 6) {
                            if (itemCursor > 0) {
                                itemCursor--;
                            } else if (itemScrollOffset > 0) {
                                itemScrollOffset--;
                            } else {
                                itemCursor = 5;
                                itemScrollOffset = (byte) (game.selectedCount - 6);
                            }
                        } else {
                            itemCursor--;
                            if (itemCursor < 0) {
                                itemCursor = (byte) (game.selectedCount - 1);
                            }
                        }
                        break;

                    case 56: // '8'
                    case -2:
                        // Down mirrors up: the cursor moves to row 5, then the list scrolls until
                        // offset is selectedCount - 6, and then it wraps to the top.
                        if (game.selectedCount > 6) {
                            if (itemCursor < 5) {
                                itemCursor++;
                            } else if (itemScrollOffset < game.selectedCount - 6) {
                                itemScrollOffset++;
                            } else {
                                itemCursor = 0;
                                itemScrollOffset = 0;
                            }
                        } else {
                            itemCursor++;
                            if (itemCursor > game.selectedCount - 1) {
                                itemCursor = 0;
                            }
                        }
                        break;

                    // Back from the item list always returns to the command menu.
                    case -21:
                        state = 1;
                        break;
                }
                break;

            case 4:
                switch (keyCode) {
                    case 53: // '5'
                    case -5:
                    case -22:
                        // Nothing happens on confirm if the member has no skills.
                        if (party[aliveParty[actorIndex]].hero.skillCount > 0) {
                            // If mp is below the skill's mpCost, notEnoughMp is set and the
                            // skill is not used.
                            if (party[aliveParty[actorIndex]].hero.mp < game.magics[party[aliveParty[actorIndex]].hero.skillIds[skillCursor + skillScrollOffset]].mpCost) {
                                notEnoughMp = true;
                                return;
                            }
                            // Only skills with targetType 0 go on to enemy target selection. Any other
                            // value leaves the menu as it is.
                            switch (game.magics[party[aliveParty[actorIndex]].hero.skillIds[skillCursor + skillScrollOffset]].targetType) {
                                case 0:
                                    collectAliveEnemies();
                                    targetIndex = 0;
                                    // skillId holds the magic's id, which state 8 uses to index
                                    // game.magics for power.
                                    party[aliveParty[actorIndex]].skillId = game.magics[party[aliveParty[actorIndex]].hero.skillIds[skillCursor + skillScrollOffset]].id;
                                    state = 2;
                                    party[aliveParty[actorIndex]].returnState = 4;
                                    break;
                            }
                        }
                        break;

                    case 50: // '2'
                    case -1:
                        // Skill scrolling follows the same six-row rules as the item list,
                        // measured against this member's skillCount.
                        if (party[aliveParty[actorIndex]].hero.skillCount > 6) {
                            if (skillCursor > 0) {
                                skillCursor--;
                            } else if (skillScrollOffset > 0) {
                                skillScrollOffset--;
                            } else {
                                skillCursor = 5;
                                skillScrollOffset = (byte) (party[aliveParty[actorIndex]].hero.skillCount - 6);
                            }
                        } else {
                            skillCursor--;
                            if (skillCursor < 0) {
                                skillCursor = (byte) (party[aliveParty[actorIndex]].hero.skillCount - 1);
                            }
                        }
                        break;

                    case 56: // '8'
                    case -2:
                        if (party[aliveParty[actorIndex]].hero.skillCount > 6) {
                            if (skillCursor < 5) {
                                skillCursor++;
                            } else if (skillScrollOffset < party[aliveParty[actorIndex]].hero.skillCount - 6) {
                                skillScrollOffset++;
                            } else {
                                skillCursor = 0;
                                skillScrollOffset = 0;
                            }
                        } else {
                            skillCursor++;
                            if (skillCursor > party[aliveParty[actorIndex]].hero.skillCount - 1) {
                                skillCursor = 0;
                            }
                        }
                        break;

                    case -21:
                        state = 1;
                        break;
                }
                break;

            case 6:
                // In the victory dialog, both confirm and back advance the dialog.
                switch (keyCode) {
                    case 53: // '5'
                    case -5:
                    case -22:
                    case -21:
                        switch (rewardPhase) {
                            case 0:
                                rewardPhase = 1;
                                break;

                            case 1:
                                rewardPhase = 2;
                                // Experience goes only to members with hp above zero at this
                                // point, as listed by collectAliveParty().
                                collectAliveParty();
                                for (int i = 0; i < aliveCount; i++) {
                                    party[aliveParty[i]].hero.exp +=
                                            expReward;
                                }

                                break;

                            case 2:
                                // Gold is added to the shared CharacterData.money. Each lootIds
                                // entry that is not -1 then adds one of that item and queues its
                                // name in messageLines.
                                CharacterData.money += goldReward;
                                messageCount = 0;
                                for (int i = 0; i < lootIds.length; i++) {
                                    if (lootIds[i] != -1) {
                                        game.items[lootIds[i]].count++;

                                        messageLines[messageCount++] = game.items[lootIds[i]].name;
                                    }
                                }
                                collectAliveParty();
                                rewardPhase = 3;
                                break;

                            case 3:
                                // Phase 3 builds the level-up messages, with two slots per alive
                                // member: one for the level gain and one for a possible new skill.
                                messageCount = 0;
                                messageIndex = 0;
                                rewardPhase = 4;
                                messageLines = null;
                                messageLines = new String[aliveCount * 2];
                                for (int i = 0; i < aliveCount; i++) {
                                    // Levels up at most once per member per pass, even if
                                    // exp already passes several thresholds.
                                    if (party[aliveParty[i]].hero.exp >= party[aliveParty[i]].hero.nextLevelExp) {
                                        party[aliveParty[i]].hero.level++;
                                        // The next threshold is looked up in
                                        // GameData.levelExperience by the new level.
                                        party[aliveParty[i]].hero.nextLevelExp = GameData.levelExperience[party[aliveParty[i]].hero.level];
                                        messageLines[messageCount++] = new StringBuffer().append(
                                                party[aliveParty[i]].hero.name).append(
                                                "\u5347\u7ea7\u4e86").toString();
                                        // The growth table depends on the member's players index,
                                        // row: 0 uses discountTable[0], 1 bonusTable[0] and 2
                                        // rateTable[0], and the same amount is added to all six
                                        // base stats.
                                        switch (party[aliveParty[i]].row) {
                                            case 0:
                                                party[aliveParty[i]].hero.baseMaxHp += GameData.discountTable[0];
                                                party[aliveParty[i]].hero.baseMaxMp += GameData.discountTable[0];
                                                party[aliveParty[i]].hero.strength += GameData.discountTable[0];
                                                party[aliveParty[i]].hero.stamina += GameData.discountTable[0];
                                                party[aliveParty[i]].hero.magicPower += GameData.discountTable[0];
                                                party[aliveParty[i]].hero.speed += GameData.discountTable[0];
                                                // refresh() runs before rest(), after the base stats
                                                // have been raised.
                                                party[aliveParty[i]].hero.refresh();
                                                party[aliveParty[i]].hero.rest();

                                                // A non-zero flagTable entry at the new level grants
                                                // the next skill in the hero's skillIds.
                                                if (GameData.flagTable[party[aliveParty[i]].hero.level] != 0) {
                                                    // skillCount grows first, so the newly learned skill
                                                    // is skillIds[skillCount - 1].
                                                    party[aliveParty[i]].hero.skillCount++;
                                                    messageLines[messageCount++] = new StringBuffer().append(
                                                            party[aliveParty[i]].hero.name).append(
                                                            "\u4e60\u5f97").append(game.magics[party[aliveParty[i]].hero.skillIds[party[aliveParty[i]].hero.skillCount - 1]].name).toString();
                                                }
                                                break;

                                            case 1:
                                                party[aliveParty[i]].hero.baseMaxHp += GameData.bonusTable[0];
                                                party[aliveParty[i]].hero.baseMaxMp += GameData.bonusTable[0];
                                                party[aliveParty[i]].hero.strength += GameData.bonusTable[0];
                                                party[aliveParty[i]].hero.stamina += GameData.bonusTable[0];
                                                party[aliveParty[i]].hero.magicPower += GameData.bonusTable[0];
                                                party[aliveParty[i]].hero.speed += GameData.bonusTable[0];
                                                party[aliveParty[i]].hero.refresh();
                                                party[aliveParty[i]].hero.rest();

                                                if (GameData.flagTable[party[aliveParty[i]].hero.level] != 0) {
                                                    party[aliveParty[i]].hero.skillCount++;
                                                    messageLines[messageCount++] = new StringBuffer().append(
                                                            party[aliveParty[i]].hero.name).append(
                                                            "\u4e60\u5f97").append(game.magics[party[aliveParty[i]].hero.skillIds[party[aliveParty[i]].hero.skillCount - 1]].name).toString();
                                                }
                                                break;

                                            case 2:
                                                party[aliveParty[i]].hero.baseMaxHp += GameData.rateTable[0];
                                                party[aliveParty[i]].hero.baseMaxMp += GameData.rateTable[0];
                                                party[aliveParty[i]].hero.strength += GameData.rateTable[0];
                                                party[aliveParty[i]].hero.stamina += GameData.rateTable[0];
                                                party[aliveParty[i]].hero.magicPower += GameData.rateTable[0];
                                                party[aliveParty[i]].hero.speed += GameData.rateTable[0];
                                                party[aliveParty[i]].hero.refresh();
                                                party[aliveParty[i]].hero.rest();

                                                // Player 2 learns new skills only
                                                // while level is 19 or below.
                                                if (GameData.flagTable[party[aliveParty[i]].hero.level] != 0 && party[aliveParty[i]].hero.level <= 19) {
                                                    party[aliveParty[i]].hero.skillCount++;
                                                    messageLines[messageCount++] = new StringBuffer().append(
                                                            party[aliveParty[i]].hero.name).append(
                                                            "\u4e60\u5f97").append(game.magics[party[aliveParty[i]].hero.skillIds[party[aliveParty[i]].hero.skillCount - 1]].name).toString();
                                                }
                                                break;
                                        }
                                    }
                                }
                                // With no level-ups, the wipe-out starts at once, and rewardPhase
                                // stays at 3 so paint() keeps showing the loot box behind it.
                                if (messageCount == 0) {
                                    wipeOutActive = true;
                                    rewardPhase = 3;
                                }
                                break;

                            case 4:
                                // Each press shows the next line. After the last one the wipe-out
                                // starts and messageIndex steps back, so paint() still has a valid
                                // line to draw.
                                messageIndex++;
                                if (messageIndex >= messageCount) {
                                    wipeOutActive = true;
                                    messageIndex--;
                                }
                                break;
                        }
                        break;
                }
                break;

            case 7:
                switch (keyCode) {
                    case 53: // '5'
                    case -5:
                    case -22:
                    case -21:
                        // On defeat, any confirm or back starts the wipe-out, and update() then
                        // sets returnToMain.
                        wipeOutActive = true;
                        break;
                }
                break;

            case 10:
                switch (keyCode) {
                    case 53: // '5'
                    case -5:
                    case -22:
                        // Only commandCursor 1, the item command, is acted on in this target list.
                        switch (commandCursor) {
                            case 1:
                                // The item count is reduced when the action is queued, before
                                // state 8 plays it.
                                game.items[game.selectedIds[itemCursor + itemScrollOffset]].count--; // 扣减道具个数
                                party[aliveParty[actorIndex]].itemTarget = targetIds[targetCursor]; // 绑定目标人物
                                party[aliveParty[actorIndex]].pendingAction = 4; // 行动类型：道具
                                party[aliveParty[actorIndex]].state = 0;
                                party[aliveParty[actorIndex]].nextBattleState = 8; // 行动阶段为状态8
                                if (actorIndex < aliveCount - 1) { //当前角色是否已经是最后一个行动的了
                                    actorIndex++;
                                    party[aliveParty[actorIndex]].state = 7; // 下一个角色进入指令选择
                                    state = 1; // 重新选择指令
                                    commandCursor = 0;
                                } else { // 所有角色已经选择完毕
                                    actorIndex = 0;
                                    party[aliveParty[actorIndex]].state = party[aliveParty[actorIndex]].pendingAction;
                                    state = party[aliveParty[actorIndex]].nextBattleState;
                                    actionActive = true;
                                }
                                break;
                        }
                        break;

                    case 50: // '2'
                    case -1:
                        // The target cursor wraps over the targetCount members listed.
                        targetCursor--;
                        if (targetCursor < 0) {
                            targetCursor = (byte) (targetCount - 1);
                        }
                        break;

                    case 56: // '8'
                    case -2:
                        targetCursor++;
                        if (targetCursor > targetCount - 1) {
                            targetCursor = 0;
                        }
                        break;

                    case -21:
                        // Back returns to returnState, which is 3 here, the item list.
                        state = party[aliveParty[actorIndex]].returnState;
                        break;
                }
                break;
        }
    }

    // 筛选存活的敌人
    private void collectAliveEnemies() {
        // Does nothing unless battleCode3 equals CodeTable.entries[3].
        if (battleCode3 != CodeTable.entries[3]) {
            return;
        }
        try {
            aliveEnemyCount = 0;
            // Rebuilds the list from scratch using each Monster's active flag, not its hp. Indexes
            // are kept in slot order.
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].active) {
                    aliveEnemyIndex[aliveEnemyCount++] = (byte) i;
                }
            }
            // Raises battleOver directly, so a caller that also checks aliveEnemyCount is only
            // repeating this check.
            if (aliveEnemyCount == 0) {
                battleOver = true;
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("\u6574\u7406\u654c\u4eba\u5931\u8d25").append(ex.toString()).toString());
        }
    }

    // 筛选存活的队伍成员
    public final void collectAliveParty() {
        // Does nothing unless battleCode5 equals CodeTable.entries[5].
        if (battleCode5 != CodeTable.entries[5]) {
            return;
        }
        try {
            aliveCount = 0;
            for (int i = 0; i < party.length; i++) {
                // A member counts as alive while hero.hp is above zero. aliveParty holds their
                // indexes into party, in order.
                if (party[i].hero.hp > 0) {
                    aliveParty[aliveCount++] = (byte) i;
                }
            }
            if (aliveCount == 0) {
                // partyDefeated is raised here and acted on in update(), which switches to state
                // 7.
                partyDefeated = true;
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("\u6574\u7406\u89d2\u8272\u5931\u8d25").append(ex.toString()).toString());
        }
    }

    // 筛选可以使用道具的队伍成员
    private void collectUsableParty() {
        // Does nothing unless battleCode5 equals CodeTable.entries[5].
        if (battleCode5 != CodeTable.entries[5]) {
            return;
        }
        try {
            // Resets the cursor as well as the count, so the item target box always opens on its
            // first row.
            targetCount = 0;
            targetCursor = 0;
            for (int i = 0; i < party.length; i++) {
                // Only members whose hero.inParty is 1 can receive items. targetIds has room for
                // three.
                if (party[i].hero.inParty == 1) {
                    targetIds[targetCount++] = (byte) i;
                }
            }
            return;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("\u6574\u7406\u4f7f\u7528\u9053\u5177\u7684\u89d2\u8272\u5931\u8d25").append(ex.toString()).toString());
        }
    }
}
