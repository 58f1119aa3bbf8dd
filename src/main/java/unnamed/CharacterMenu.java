/*
 * Draws and drives an in-game party menu on a 240 by 320 screen, with a main list that leads to
 * member status, equipment, item use, magic lists and a system menu for saving, loading, sound and
 * returning to the title. Each tick the owner calls update, which advances a three-step load,
 * times out messages and carries out a requested save or load. It also calls paint, which draws
 * whatever menuState and selectingCharacter pick, and passes keys to handleKey, which moves
 * cursors and switches states. Member selection is a shared overlay: pendingState names the screen
 * opened on confirm, and returnState names where cancel goes. Lists come from AppMidlet as Item
 * arrays whose rows are reached through game.selectedIds and game.selectedCount.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The constructor's call to init is the only place that resets the flags and cursors below, and it
 * leaves menuState at -1 and input locked until update finishes loading.
 */
public final class CharacterMenu {

    /* ====== 状态标志 ====== */
    public boolean closeRequested;
    /** 加载、存档或读档期间为 true，此时忽略按键 */
    public boolean inputLocked;
    /** 为 true 时正在选择队伍成员 */
    public boolean selectingCharacter;
    /**
     * Set by the fourth system menu entry and cleared only by init.
     */
    public boolean returnToTitle;

    /**
     * A horizontal strip of 40 by 44 portraits, one per player index. It is loaded at load step 2
     * and dropped by releaseResources.
     */
    public Image headImage;

    /* ====== 菜单状态 ====== */
    private byte mainMenuCursor;
    /**
     * -1 加载中
     *  0 角色状态
     *  1 武具装备
     *  2 使用物品
     *  3 使用魔法
     *  4 系统菜单
     * 99 主菜单
     */
    public byte menuState = 99;
    /**
     * Screen restored when member selection is cancelled with -21, and after an item has been used
     * on a member.
     */
    public byte returnState;
    /**
     * Screen entered when member selection is confirmed. handleKey's main menu branch sets it to
     * the chosen entry id.
     */
    public byte pendingState;
    /**
     * Maps main menu rows to the choice ids that handleKey switches on. Its length also bounds the
     * main menu cursor and the label loop in paint.
     */
    private final byte[] mainMenuIds = new byte[] { 0, 1, 2, 3, 4 };
    /**
     * Five panel colours used in the same order everywhere: indices 0 to 2 for three nested
     * outlines, 3 for the panel fill and 4 for the highlight bar behind the cursor row.
     */
    public final int[] frameColors = new int[] { 7621708, 4995140, 14196852, 14737588, 13208913 };

    /* ====== 加载进度条 ====== */
    private byte loadStep;
    /**
     * Top-left corner of the loading bar drawn while menuState is -1.
     */
    private short progressX = 95;
    private short progressY = 170;

    public AppMidlet game;
    /**
     * A party position from 0 to GameData.partySize - 1, not a player index. Every use turns it
     * into an index into game.players through GameData.stateBytes.
     */
    public byte characterCursor;

    /* ====== 选择人物框的位置/尺寸 ====== */
    public short selectBoxX = 88;
    public short selectBoxY;
    public short selectBoxWidth = 64;
    public short selectBoxHeight;
    public short selectTextX;
    public short selectTextY;

    /* ====== 滚动/光标 ====== */
    /** 0 选择装备栏，1 选择该栏的物品 */
    public byte equipStage = 0;
    /**
     * Equipment slot row, 0 to 3, which picks both the highlighted row and the list fetched on
     * confirm.
     */
    public byte slotCursor;
    /** -1 表示选中“卸载” */
    public byte equipItemCursor;
    /**
     * Row within the visible eight-row window, so the selected entry is itemCursor + itemScroll.
     */
    public byte itemCursor;
    /** 物品列表滚动起始索引 */
    public byte itemScroll;
    /**
     * Row within the visible window, so the selected skill is magicScroll + magicCursor.
     */
    public byte magicCursor;
    /** 魔法列表滚动起始索引 */
    public byte magicScroll;

    public final String[] systemMenuLabels = new String[] { "保存进度", "读取进度", "声音设置", "返回标题" };
    public byte systemCursor;
    /** 0 系统菜单列表，1 声音设置 */
    public byte systemStage;
    /**
     * Maps system menu rows to action ids. Its length bounds the cursor and the label loop.
     */
    public final byte[] systemMenuIds = new byte[] { 0, 1, 2, 3 };

    /**
     * A message box drawn over the current screen. update hides it once messageTimer passes 10
     * ticks, and any key hides it at once.
     */
    public boolean messageShowing;
    /**
     * Picks the text in paint: 0, 1, 2 or 4. Other values draw nothing.
     */
    public byte messageType;
    public byte messageTimer;

    /**
     * Last list fetched for the equipment or item screen. Rows are looked up as
     * items[game.selectedIds[row]], so selectedIds must match this array.
     */
    public Item[] items;
    private String[] mainMenuLabels;
    private String[] slotLabels;

    /* 入口校验值，与 CodeTable.values 中对应项比较 */
    public static int paintSelectGuard = 36304;
    /**
     * paintGuard also gates releaseResources, and initGuard also gates handleKey. The slots used
     * are 14, 15, 16 and 17.
     */
    public static int paintGuard = 57837;
    public static int initGuard = 27927;
    public static int updateGuard = 64685;

    /**
     * game must be assigned before init runs, because init calls game.buildActiveList and
     * refreshes game.players.
     */
    public CharacterMenu(AppMidlet game) {
        (new String[1])[0] = "加载中";
        this.mainMenuLabels = new String[] { "角色状态", "武具装备", "使用物品", "使用魔法", "系统菜单" };
        this.slotLabels = new String[] { "武器", "铠甲", "鞋子", "饰品", "没有" };
        this.game = game;
        init();
    }

    /**
     * Draws the member selection overlay instead of any screen while selectingCharacter is set.
     * Otherwise it draws the screen for menuState and then any message box on top. Any exception
     * is printed and the frame is left partly drawn.
     */
    public final void paint(Graphics graphics) {
        // Each entry point runs only if its guard equals the matching CodeTable.values entry;
        // otherwise it does nothing.
        if(paintGuard != CodeTable.values[15]) {
            return;
        }
        try {
            // Resets the clip to the full 240 by 320 screen, because setClip replaces any clip
            // left by earlier drawing.
            graphics.setClip(0, 0, 240, 320);
            if(this.selectingCharacter) {
                paintSelectCharacter(graphics);
                return;
            }
            switch(this.menuState) {
            // Loading bar: an outline 50 wide, a background fill, then a third fill whose width is
            // loadStep * 10 - 2. That gives 8, 18 and 28 pixels at steps 1, 2 and 3.
            case -1:
                graphics.setColor(0);
                graphics.drawRect(this.progressX, this.progressY, 50, 12);
                graphics.setColor(3552822);
                graphics.fillRect(this.progressX + 1, this.progressY + 1, 49, 11);
                graphics.setColor(16711680);
                graphics.fillRect(this.progressX + 1, this.progressY + 1, this.loadStep * 10 - 2, 11);
                break;
            // Status page for the member at characterCursor. It shows a full-screen panel with the
            // name, stats and shared money, plus the portrait cut from headImage at x = player
            // index * 40.
            case 0:
                graphics.setColor(this.frameColors[0]);
                graphics.drawRect(0, 0, 240, 320);
                graphics.setColor(this.frameColors[1]);
                graphics.drawRect(1, 1, 238, 318);
                graphics.setColor(this.frameColors[2]);
                graphics.drawRect(2, 2, 236, 316);
                graphics.setColor(this.frameColors[3]);
                graphics.fillRect(3, 3, 235, 315);
                graphics.setColor(0);
                graphics.drawString(this.game.players[GameData.stateBytes[this.characterCursor]].title, 16, 4, 20);
                graphics.drawString(this.game.players[GameData.stateBytes[this.characterCursor]].name, 64, 24, 20);
                graphics.drawString("等级", 128, 24, 20);
                graphics.drawString(String.valueOf(this.game.players[GameData.stateBytes[this.characterCursor]].level), 176, 24, 20);
                graphics.drawString("生命值", 64, 48, 20);
                graphics.drawString(String.valueOf(this.game.players[GameData.stateBytes[this.characterCursor]].hp), 132, 48, 20);
                graphics.drawString(String.valueOf(this.game.players[GameData.stateBytes[this.characterCursor]].maxHp), 162, 48, 20);
                graphics.drawString("法力值", 64, 72, 20);
                graphics.drawString(String.valueOf(this.game.players[GameData.stateBytes[this.characterCursor]].mp), 132, 72, 20);
                graphics.drawString(String.valueOf(this.game.players[GameData.stateBytes[this.characterCursor]].maxMp), 162, 72, 20);
                graphics.drawString("物攻", 16, 96, 20);
                graphics.drawString(String.valueOf(this.game.players[GameData.stateBytes[this.characterCursor]].physicalAttack), 80, 96, 20);
                graphics.drawString("物防", 132, 96, 20);
                graphics.drawString(String.valueOf(this.game.players[GameData.stateBytes[this.characterCursor]].physicalDefense), 188, 96, 20);
                graphics.drawString("魔攻", 16, 120, 20);
                graphics.drawString(String.valueOf(this.game.players[GameData.stateBytes[this.characterCursor]].magicAttack), 80, 120, 20);
                graphics.drawString("魔防", 132, 120, 20);
                graphics.drawString(String.valueOf(this.game.players[GameData.stateBytes[this.characterCursor]].magicDefense), 188, 120, 20);
                graphics.drawString("速度", 16, 144, 20);
                graphics.drawString(String.valueOf(this.game.players[GameData.stateBytes[this.characterCursor]].speed), 80, 144, 20);
                graphics.drawString("体力", 132, 144, 20);
                graphics.drawString(String.valueOf(this.game.players[GameData.stateBytes[this.characterCursor]].stamina), 188, 144, 20);
                graphics.drawString("力量", 16, 168, 20);
                graphics.drawString(String.valueOf(this.game.players[GameData.stateBytes[this.characterCursor]].strength), 80, 168, 20);
                graphics.drawString("魔力", 132, 168, 20);
                graphics.drawString(String.valueOf(this.game.players[GameData.stateBytes[this.characterCursor]].magicPower), 188, 168, 20);
                graphics.drawString("经验", 32, 192, 20);
                graphics.drawString(String.valueOf(this.game.players[GameData.stateBytes[this.characterCursor]].exp), 140, 192, 20);
                graphics.drawString("下一级经验", 32, 216, 20);
                graphics.drawString(String.valueOf(this.game.players[GameData.stateBytes[this.characterCursor]].nextLevelExp), 140, 216, 20);
                graphics.drawString("金钱", 32, 240, 20);
                graphics.drawString(String.valueOf(CharacterData.money), 140, 240, 20);
                Tools.drawImagePart(graphics, 12, 36, 40, 44, GameData.stateBytes[this.characterCursor] * 40, 0, this.headImage);
                break;
            case 1:
                switch(this.equipStage) {
                // Slot list: the highlight sits at 118 + slotCursor * 20 + 8, which equals the
                // label row 126 + slotCursor * 20. The label loop stops one short of
                // slotLabels.length, so only the first four labels are drawn as rows.
                case 0:
                    graphics.setColor(this.frameColors[0]);
                    graphics.drawRect(56, 118, 128, 84);
                    graphics.setColor(this.frameColors[1]);
                    graphics.drawRect(57, 119, 126, 82);
                    graphics.setColor(this.frameColors[2]);
                    graphics.drawRect(58, 120, 124, 80);
                    graphics.setColor(this.frameColors[3]);
                    graphics.fillRect(59, 121, 123, 79);
                    graphics.setColor(this.frameColors[4]);
                    graphics.fillRect(60, 118 + this.slotCursor * 20 + 8, 120, 20);
                    graphics.setColor(0);

                    for(int index = 0; index < this.slotLabels.length - 1; ++index) {
                        graphics.drawString(this.slotLabels[index], 72, 126 + index * 20, 20);
                    }

                    // The four current equipment names come from the member's own fields, not from
                    // items.
                    graphics.drawString(this.game.players[GameData.stateBytes[this.characterCursor]].weaponName, 120, 126, 20);
                    graphics.drawString(this.game.players[GameData.stateBytes[this.characterCursor]].armorName, 120, 146, 20);
                    graphics.drawString(this.game.players[GameData.stateBytes[this.characterCursor]].shieldName, 120, 166, 20);
                    graphics.drawString(this.game.players[GameData.stateBytes[this.characterCursor]].accessoryName, 120, 186, 20);
                    Tools.drawAnimatedIcon(graphics, 56, 126 + this.slotCursor * 20, 0);
                    break;
                // Item list for the chosen slot, plus a bottom panel at y 287 for the description.
                // Cursor -1 puts the highlight at y 90, on the unequip label drawn centred at y 88
                // (anchor 17 is HCENTER with TOP).
                case 1:
                    graphics.setColor(this.frameColors[0]);
                    graphics.drawRect(56, 88, 128, 144);
                    graphics.drawRect(0, 287, 240, 32);
                    graphics.setColor(this.frameColors[1]);
                    graphics.drawRect(57, 89, 126, 142);
                    graphics.drawRect(1, 288, 238, 30);
                    graphics.setColor(this.frameColors[2]);
                    graphics.drawRect(58, 90, 124, 140);
                    graphics.drawRect(2, 289, 236, 28);
                    graphics.setColor(this.frameColors[3]);
                    graphics.fillRect(59, 91, 123, 139);
                    graphics.fillRect(3, 290, 235, 27);
                    graphics.setColor(this.frameColors[4]);
                    graphics.fillRect(60, 110 + this.equipItemCursor * 20, 120, 20);
                    graphics.setColor(0);

                    // Rows are read through game.selectedIds, so those indices must be valid for
                    // the list last fetched into items.
                    for(int index = 0; index < this.game.selectedCount; ++index) {
                        graphics.drawString(this.items[this.game.selectedIds[index]].name, 76, 108 + index * 20, 20);
                        graphics.drawString(String.valueOf(this.items[this.game.selectedIds[index]].count), 152, 108 + index * 20, 20);
                    }

                    graphics.drawString("卸载", 120, 88, 17);
                    // With the cursor on unequip there is no item, so no description is drawn.
                    if(this.equipItemCursor != -1) {
                        graphics.drawString(this.items[this.game.selectedIds[this.equipItemCursor]].description, 8, 295, 20);
                    }

                    Tools.drawAnimatedIcon(graphics, 64, 108 + this.equipItemCursor * 20, 0);
                    break;
                default:
                    break;
                }
                break;
            // Item list with an eight-row window. Rows are drawn from itemScroll onward, and the
            // bottom panel describes entry itemCursor + itemScroll.
            case 2:
                graphics.setColor(this.frameColors[0]);
                graphics.drawRect(56, 88, 128, 144);
                graphics.drawRect(0, 287, 240, 32);
                graphics.setColor(this.frameColors[1]);
                graphics.drawRect(57, 89, 126, 142);
                graphics.drawRect(1, 288, 238, 30);
                graphics.setColor(this.frameColors[2]);
                graphics.drawRect(58, 90, 124, 140);
                graphics.drawRect(2, 289, 236, 28);
                graphics.setColor(this.frameColors[3]);
                graphics.fillRect(59, 91, 123, 139);
                graphics.fillRect(3, 290, 235, 27);
                graphics.setColor(this.frameColors[4]);
                graphics.fillRect(60, 92 + this.itemCursor * 20, 120, 20);
                graphics.setColor(0);
                // With 10 items and itemScroll 2, the rows shown are entries 2 to 9. With 8 or
                // fewer items, itemScroll stays 0 and every entry is drawn.
                if(this.game.selectedCount > 8) {
                    for(int index = 0; index < 8; ++index) {
                        graphics.drawString(this.items[this.game.selectedIds[this.itemScroll + index]].name, 76, 92 + index * 20, 20);
                        graphics.drawString(String.valueOf(this.items[this.game.selectedIds[this.itemScroll + index]].count), 152, 92 + index * 20, 20);
                    }
                } else {
                    for(int index = 0; index < this.game.selectedCount; ++index) {
                        graphics.drawString(this.items[this.game.selectedIds[this.itemScroll + index]].name, 76, 92 + index * 20, 20);
                        graphics.drawString(String.valueOf(this.items[this.game.selectedIds[this.itemScroll + index]].count), 152, 92 + index * 20, 20);
                    }
                }

                graphics.drawString(this.items[this.game.selectedIds[this.itemCursor + this.itemScroll]].description, 8, 295, 20);
                Tools.drawAnimatedIcon(graphics, 64, 92 + this.itemCursor * 20, 0);
                break;
            case 3:
                graphics.setColor(this.frameColors[0]);
                graphics.drawRect(56, 88, 128, 144);
                graphics.drawRect(0, 287, 240, 32);
                graphics.setColor(this.frameColors[1]);
                graphics.drawRect(57, 89, 126, 142);
                graphics.drawRect(1, 288, 238, 30);
                graphics.setColor(this.frameColors[2]);
                graphics.drawRect(58, 90, 124, 140);
                graphics.drawRect(2, 289, 236, 28);
                graphics.setColor(this.frameColors[3]);
                graphics.fillRect(59, 91, 123, 139);
                graphics.fillRect(3, 290, 235, 27);
                // With no skills, only the empty panels are drawn: no highlight, no rows and no
                // description.
                if(this.game.players[GameData.stateBytes[this.characterCursor]].skillCount > 0) {
                    graphics.setColor(this.frameColors[4]);
                    graphics.fillRect(60, 92 + this.magicCursor * 20, 120, 20);
                    graphics.setColor(0);
                    // Over eight skills, a window starts at magicScroll. Otherwise rows are drawn
                    // from skill 0 without the scroll offset.
                    if(this.game.players[GameData.stateBytes[this.characterCursor]].skillCount > 8) {
                        for(int index = 0; index < 8; ++index) {
                            graphics.drawString(this.game.magics[this.game.players[GameData.stateBytes[this.characterCursor]].skillIds[this.magicScroll + index]].name, 76, 92 + index * 20, 20);
                            graphics.drawString(String.valueOf(this.game.magics[this.game.players[GameData.stateBytes[this.characterCursor]].skillIds[this.magicScroll + index]].mpCost), 156, 92 + index * 20, 20);
                        }
                    } else {
                        for(int index = 0; index < this.game.players[GameData.stateBytes[this.characterCursor]].skillCount; ++index) {
                            graphics.drawString(this.game.magics[this.game.players[GameData.stateBytes[this.characterCursor]].skillIds[index]].name, 76, 92 + index * 20, 20);
                            graphics.drawString(String.valueOf(this.game.magics[this.game.players[GameData.stateBytes[this.characterCursor]].skillIds[index]].mpCost), 156, 92 + index * 20, 20);
                        }
                    }

                    graphics.drawString(this.game.magics[this.game.players[GameData.stateBytes[this.characterCursor]].skillIds[this.magicScroll + this.magicCursor]].description, 8, 295, 20);
                    Tools.drawAnimatedIcon(graphics, 64, 92 + this.magicCursor * 20, 0);
                }
                break;
            // System screen: stage 0 shows the four labels and stage 1 hands drawing to
            // Tools.drawSettings. The saving and loading boxes are drawn over either stage while
            // the matching game flag is set.
            case 4:
                switch(this.systemStage) {
                case 0:
                    graphics.setColor(this.frameColors[0]);
                    graphics.drawRect(80, 118, 80, 84);
                    graphics.setColor(this.frameColors[1]);
                    graphics.drawRect(81, 119, 78, 82);
                    graphics.setColor(this.frameColors[2]);
                    graphics.drawRect(82, 120, 76, 80);
                    graphics.setColor(this.frameColors[3]);
                    graphics.fillRect(83, 121, 75, 79);
                    graphics.setColor(this.frameColors[4]);
                    graphics.fillRect(84, 126 + this.systemCursor * 20, 72, 20);
                    graphics.setColor(0);

                    for(int index = 0; index < this.systemMenuIds.length; ++index) {
                        graphics.drawString(this.systemMenuLabels[index], 88, 126 + index * 20, 20);
                    }

                    Tools.drawAnimatedIcon(graphics, 72, 126 + this.systemCursor * 20, 0);
                    break;
                case 1:
                    Tools.drawSettings(graphics);
                    break;
                default:
                    break;
                }

                if(this.game.saving) {
                    Tools.drawLabelBox(graphics, "进度保存中", 0, 0);
                }

                if(this.game.loading) {
                    Tools.drawLabelBox(graphics, "进度读取中", 0, 0);
                }
                break;
            // Main menu: five rows starting at y 115, with the highlight and icon at 114 +
            // mainMenuCursor * 20 inside a box 100 high.
            case 99:
                graphics.setColor(this.frameColors[0]);
                graphics.drawRect(80, 110, 80, 100);
                graphics.setColor(this.frameColors[1]);
                graphics.drawRect(81, 111, 78, 98);
                graphics.setColor(this.frameColors[2]);
                graphics.drawRect(82, 112, 76, 96);
                graphics.setColor(this.frameColors[3]);
                graphics.fillRect(83, 113, 75, 95);
                graphics.setColor(this.frameColors[4]);
                graphics.fillRect(84, 114 + this.mainMenuCursor * 20, 72, 20);
                graphics.setColor(0);

                for(int index = 0; index < this.mainMenuIds.length; ++index) {
                    graphics.drawString(this.mainMenuLabels[index], 89, 115 + index * 20, 20);
                }

                Tools.drawAnimatedIcon(graphics, 74, 114 + this.mainMenuCursor * 20, 0);
                break;
            default:
                break;
            }

            // Messages are drawn last so they cover the screen below. Type 1 has no setter in this
            // class.
            if(!this.messageShowing) {
                return;
            }

            switch(this.messageType) {
            case 0:
                Tools.drawLabelBox(graphics, "重要道具，无法使用", 0, 0);
                break;
            case 1:
                Tools.drawLabelBox(graphics, "无法记录", 0, 0);
                break;
            case 2:
                Tools.drawLabelBox(graphics, "无效存档", 0, 0);
                break;
            case 4:
                Tools.drawLabelBox(graphics, "非战斗中无法使用", 0, 0);
                break;
            default:
                break;
            }
        } catch (Exception e) {
            System.out.println("绘制角色菜单失败" + e.toString());
        }
    }

    /**
     * Draws the party name list for member selection inside the box that init sized. The highlight
     * at selectTextY + characterCursor * 20 lines up with name rows drawn one pixel lower, and the
     * icon sits 14 pixels left of the text.
     */
    private void paintSelectCharacter(Graphics graphics) {
        if(paintSelectGuard != CodeTable.values[14]) {
            return;
        }
        try {
            graphics.setColor(this.frameColors[0]);
            graphics.drawRect(this.selectBoxX, this.selectBoxY, this.selectBoxWidth, this.selectBoxHeight);
            graphics.setColor(this.frameColors[1]);
            graphics.drawRect(this.selectBoxX + 1, this.selectBoxY + 1, this.selectBoxWidth - 2, this.selectBoxHeight - 2);
            graphics.setColor(this.frameColors[2]);
            graphics.drawRect(this.selectBoxX + 2, this.selectBoxY + 2, this.selectBoxWidth - 4, this.selectBoxHeight - 4);
            graphics.setColor(this.frameColors[3]);
            // The fill is inset by 3 on each side, covering the area inside the three outlines.
            graphics.fillRect(this.selectBoxX + 3, this.selectBoxY + 3, this.selectBoxWidth - 5, this.selectBoxHeight - 5);
            graphics.setColor(this.frameColors[4]);
            graphics.fillRect(this.selectBoxX + 4, this.selectTextY + this.characterCursor * 20, this.selectBoxWidth - 8, 20);
            graphics.setColor(0);

            // Only the first GameData.partySize entries of GameData.stateBytes are read, matching
            // the range that handleKey keeps characterCursor in.
            for(int index = 0; index < GameData.partySize; ++index) {
                graphics.drawString(this.game.players[GameData.stateBytes[index]].name, this.selectTextX + 1, this.selectTextY + 1 + index * 20, 20);
            }

            Tools.drawAnimatedIcon(graphics, this.selectTextX - 14, this.selectTextY + this.characterCursor * 20, 0);
        } catch (Exception e) {
            System.out.println("绘制选择人物失败" + e.toString());
        }
    }

    /**
     * Resets flags and cursors, puts the menu into the loading state with input locked, sizes the
     * member selection box and refreshes every player. update later moves it out of loading.
     */
    private void init() {
        if(initGuard != CodeTable.values[16]) {
            return;
        }
        try {
            this.closeRequested = false;
            this.inputLocked = true;
            this.selectingCharacter = false;
            this.messageShowing = false;
            this.returnToTitle = false;
            this.menuState = -1;
            this.loadStep = (byte)0;
            this.mainMenuCursor = (byte)0;
            this.game.buildActiveList();
            // One row is 24 pixels high per member, centred on 320: party size 1 gives height 24
            // at y 148, 2 gives 48 at y 136, 3 gives 72 at y 124. Any other size leaves both
            // fields at 0.
            switch(GameData.partySize) {
            case 1:
                this.selectBoxHeight = 24;
                this.selectBoxY = (short)((320 - this.selectBoxHeight) / 2);
                break;
            case 2:
                this.selectBoxHeight = 48;
                this.selectBoxY = (short)((320 - this.selectBoxHeight) / 2);
                break;
            case 3:
                this.selectBoxHeight = 72;
                this.selectBoxY = (short)((320 - this.selectBoxHeight) / 2);
                break;
            default:
                break;
            }
            // With selectBoxX 88, names start at x 96 and 4 pixels below the box top.
            this.selectTextX = (short)(this.selectBoxX + 8);
            this.selectTextY = (short)(this.selectBoxY + 4);
            this.game.buildActiveList();

            // Refreshes every entry of game.players, not just the party members.
            for(int index = 0; index < this.game.players.length; ++index) {
                this.game.players[index].refresh();
            }
        } catch (Exception e) {
            System.out.println("加载角色菜单资源失败" + e.toString());
        }
    }

    /**
     * Drops the portrait image and asks for a collection. Status drawing needs headImage again
     * afterwards, and only the load steps in update reload it.
     */
    public final void releaseResources() {
        if(paintGuard != CodeTable.values[15]) {
            return;
        }
        this.headImage = null;
        System.gc();
    }

    /**
     * Runs one tick. It advances loading while menuState is -1, counts down a shown message, then
     * performs a save or load that handleKey requested. A save or load runs on the tick after the
     * key, so paint can show its label first.
     */
    public final void update() {
        if(updateGuard != CodeTable.values[17]) {
            return;
        }
        try {
            switch(this.menuState) {
            // Load steps: tick with loadStep 2 loads the portrait, tick with 3 opens the main menu
            // and unlocks input. loadStep keeps counting, but only state -1 reads it here.
            case -1:
                if(3 == this.loadStep) {
                    this.menuState = 99;
                    this.inputLocked = false;
                }

                // The first two tests add nothing, so this runs only at step 2.
                if(0 != this.loadStep && 1 != this.loadStep && 2 == this.loadStep) {
                    this.headImage = Tools.loadImage("/image/head.png");
                }

                ++this.loadStep;
                break;
            default:
                break;
            }

            if(this.messageShowing) {
                // A message stays for 11 ticks after messageTimer is reset to 0 before it hides
                // itself.
                if(this.messageTimer < 10) {
                    ++this.messageTimer;
                } else {
                    this.messageTimer = 0;
                    this.messageShowing = false;
                }
            }

            // saving is cleared only after saveGame returns. If saveGame throws, the flag and the
            // input lock both stay set.
            if(this.game.saving) {
                this.game.saveGame();
                this.game.saving = false;
                this.inputLocked = false;
            }

            // A finished load also raises closeRequested, the same flag set by back on the main
            // menu.
            if(this.game.loading) {
                this.game.loadGame();
                this.inputLocked = false;
                this.closeRequested = true;
            }
        } catch (Exception e) {
            System.out.println("更新角色菜单失败" + e.toString());
        }
    }

    /**
     * Routes a key by mode, in fixed order: nothing while input is locked, then member selection,
     * then dismissing a message, then the current screen. Keys -22, -5 and 53 confirm, -21 goes
     * back, -2 and 56 move down, and -1 and 50 move up.
     */
    public final void handleKey(int keyCode) {
        if(initGuard != CodeTable.values[16]) {
            return;
        }
        if(this.inputLocked) {
            return;
        }
        if(this.selectingCharacter) {
            switch(keyCode) {
            // Confirming enters pendingState. Equipment resets its cursors, magic opens at the
            // top, and item use applies the item at once and leaves without staying on the chosen
            // screen.
            case -22:
            case -5:
            case 53:
                this.selectingCharacter = false;
                this.menuState = this.pendingState;
                switch(this.menuState) {
                case 1:
                    this.slotCursor = 0;
                    this.equipItemCursor = 0;
                    return;
                // Another member's magic opens at the top of the list.
                case 3:
                    this.magicCursor = 0;
                    this.magicScroll = 0;
                    return;
                case 2:
                    // The selected item acts on the chosen member. The list is then fetched again
                    // so counts and rows reflect the use, before returning to returnState.
                    this.items[this.game.selectedIds[this.itemCursor + this.itemScroll]].tryEquip(this.game.players[GameData.stateBytes[this.characterCursor]]);
                    this.items = this.game.getAvailableItems();
                    this.selectingCharacter = false;
                    this.menuState = this.returnState;
                    return;
                default:
                    return;
                }
            case -21:
                this.selectingCharacter = false;
                this.menuState = this.returnState;
                return;
            case -2:
            case 56:
                // Wraps at the party size: with 3 members, down from 2 goes to 0 and up from 0
                // goes to 2.
                if(++this.characterCursor >= GameData.partySize) {
                    this.characterCursor = (byte)0;
                }
                break;
            case -1:
            case 50:
                if(--this.characterCursor < 0) {
                    this.characterCursor = (byte)(GameData.partySize - 1);
                }
                break;
            default:
                break;
            }
            return;
        }
        // A key that dismisses a message does nothing else, even if it was a confirm key.
        if(this.messageShowing) {
            this.messageShowing = false;
            this.messageTimer = (byte)0;
            return;
        }
        switch(this.menuState) {
        case 0:
            // Back on the status page reopens member selection. Cancelling there then goes to
            // returnState.
            if(-21 == keyCode) {
                this.selectingCharacter = true;
                return;
            }
            break;
        case 1:
            switch(this.equipStage) {
            case 0:
                // Slot list: confirm fetches the list for slotCursor and opens it with the cursor
                // on unequip. Back reopens member selection, and up and down wrap over the four
                // slots.
                switch(keyCode) {
                case -22:
                case -5:
                case 53:
                    // Cleared first, so a slotCursor outside 0 to 3 would leave items null.
                    this.items = null;
                    switch(this.slotCursor) {
                    case 0:
                        // Weapons, armor and shoes are filtered by the member's job; accessories
                        // are not.
                        this.items = this.game.getSkillsByKind(this.game.players[GameData.stateBytes[this.characterCursor]].job);
                        break;
                    case 1:
                        this.items = this.game.getEnemiesByKind(this.game.players[GameData.stateBytes[this.characterCursor]].job);
                        break;
                    case 2:
                        this.items = this.game.getShopItemsByKind(this.game.players[GameData.stateBytes[this.characterCursor]].job);
                        break;
                    case 3:
                        this.items = this.game.getAvailableBosses();
                        break;
                    default:
                        break;
                    }

                    this.equipStage = 1;
                    this.equipItemCursor = (byte)-1;
                    break;
                case -21:
                    this.selectingCharacter = true;
                    break;
                case -2:
                case 56:
                    if(++this.slotCursor > 3) {
                        this.slotCursor = (byte)0;
                    }
                    break;
                case -1:
                case 50:
                    if(--this.slotCursor < 0) {
                        this.slotCursor = (byte)3;
                    }
                    break;
                default:
                    break;
                }
                break;
            case 1:
                // Item list: confirm either unequips or equips, refreshes the member's stats and
                // returns to the slot list. Back returns to the slot list without changes.
                switch(keyCode) {
                case -22:
                case -5:
                case 53:
                    // Unequips only when the slot holds something. -1 in weaponIndex, armorIndex,
                    // shieldIndex or accessoryIndex means empty, and the stored index is used on
                    // items directly.
                    if(this.equipItemCursor == -1) {
                        // “卸载”：取下当前栏位的装备
                        switch(this.slotCursor) {
                        case 0:
                            if(this.game.players[GameData.stateBytes[this.characterCursor]].weaponIndex != -1) {
                                this.items[this.game.players[GameData.stateBytes[this.characterCursor]].weaponIndex].unequipSlot(this.game.players[GameData.stateBytes[this.characterCursor]], 0);
                            }
                            break;
                        case 1:
                            if(this.game.players[GameData.stateBytes[this.characterCursor]].armorIndex != -1) {
                                this.items[this.game.players[GameData.stateBytes[this.characterCursor]].armorIndex].unequipSlot(this.game.players[GameData.stateBytes[this.characterCursor]], 1);
                            }
                            break;
                        case 2:
                            if(this.game.players[GameData.stateBytes[this.characterCursor]].shieldIndex != -1) {
                                this.items[this.game.players[GameData.stateBytes[this.characterCursor]].shieldIndex].unequipSlot(this.game.players[GameData.stateBytes[this.characterCursor]], 2);
                            }
                            break;
                        case 3:
                            if(this.game.players[GameData.stateBytes[this.characterCursor]].accessoryIndex != -1) {
                                this.items[this.game.players[GameData.stateBytes[this.characterCursor]].accessoryIndex].unequipSlot(this.game.players[GameData.stateBytes[this.characterCursor]], 3);
                            }
                            break;
                        default:
                            break;
                        }

                        this.game.players[GameData.stateBytes[this.characterCursor]].refresh();
                    } else {
                        System.out.println("装备处理" + this.equipItemCursor);
                        switch(this.slotCursor) {
                        case 0:
                            // All four slots make the same call. tryEquip is handed the member and
                            // decides the effect from the item itself.
                            this.items[this.game.selectedIds[this.equipItemCursor]].tryEquip(this.game.players[GameData.stateBytes[this.characterCursor]]);
                            break;
                        case 1:
                            this.items[this.game.selectedIds[this.equipItemCursor]].tryEquip(this.game.players[GameData.stateBytes[this.characterCursor]]);
                            break;
                        case 2:
                            this.items[this.game.selectedIds[this.equipItemCursor]].tryEquip(this.game.players[GameData.stateBytes[this.characterCursor]]);
                            break;
                        case 3:
                            this.items[this.game.selectedIds[this.equipItemCursor]].tryEquip(this.game.players[GameData.stateBytes[this.characterCursor]]);
                            break;
                        default:
                            break;
                        }

                        this.game.players[GameData.stateBytes[this.characterCursor]].refresh();
                    }
                    this.equipStage = 0;
                    break;
                case -21:
                    this.equipStage = 0;
                    break;
                case -2:
                case 56:
                    // The cursor cycles through -1 (unequip) and rows 0 to selectedCount - 1. With 3
                    // items, down from 2 goes to -1 and up from -1 goes to 2.
                    if(++this.equipItemCursor >= this.game.selectedCount) {
                        this.equipItemCursor = (byte)-1;
                    }
                    break;
                case -1:
                case 50:
                    if(--this.equipItemCursor < -1) {
                        this.equipItemCursor = (byte)(this.game.selectedCount - 1);
                    }
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            return;
        case 2:
            switch(keyCode) {
            case -22:
            case -5:
            case 53:
                // Nothing happens on an empty list.
                if(this.game.selectedCount <= 0) {
                    return;
                }

                // Items of kind 4 cannot be used and show message 0 instead of opening member
                // selection.
                if(this.items[this.game.selectedIds[this.itemCursor + this.itemScroll]].kind == 4) {
                    this.messageShowing = true;
                    this.messageType = (byte)0;
                    this.messageTimer = (byte)0;
                    break;
                }

                // Using an item first asks for a target member. Confirming there sends it to
                // pendingState, which main menu selection left at 2.
                this.returnState = this.menuState;
                this.selectingCharacter = true;
                this.characterCursor = (byte)0;
                break;
            case -21:
                this.menuState = 99;
                break;
            case -2:
            case 56:
                // With 10 items, down moves itemCursor from 0 to 7, then itemScroll from 0 to 2,
                // then both wrap to 0. Up from the top jumps to itemCursor 7, itemScroll 2. With 8
                // or fewer, only itemCursor moves and wraps.
                if(this.game.selectedCount > 8) {
                    if(this.itemCursor < 7) {
                        ++this.itemCursor;
                    } else if(this.itemScroll < this.game.selectedCount - 8) {
                        ++this.itemScroll;
                    } else {
                        this.itemCursor = (byte)0;
                        this.itemScroll = (byte)0;
                    }
                } else if(++this.itemCursor > this.game.selectedCount - 1) {
                    this.itemCursor = (byte)0;
                }
                break;
            case -1:
            case 50:
                if(this.game.selectedCount > 8) {
                    if(this.itemCursor > 0) {
                        --this.itemCursor;
                    } else if(this.itemScroll > 0) {
                        --this.itemScroll;
                    } else {
                        this.itemCursor = (byte)7;
                        this.itemScroll = (byte)(this.game.selectedCount - 8);
                    }
                } else if(--this.itemCursor < 0) {
                    this.itemCursor = (byte)(this.game.selectedCount - 1);
                }
                break;
            default:
                break;
            }
            return;
        case 3:
            switch(keyCode) {
            case -22:
            case -5:
            case 53:
                // Confirming a skill only shows message 4, and only when the member has skills.
                // messageTimer is not reset here.
                if(this.game.players[GameData.stateBytes[this.characterCursor]].skillCount <= 0) {
                    return;
                }

                this.messageShowing = true;
                this.messageType = (byte)4;
                break;
            case -21:
                // Back on the magic list returns to member selection.
                this.selectingCharacter = true;
                break;
            case -2:
            case 56:
                // Same 8-row scrolling as the item list, driven by the current member's
                // skillCount.
                if(this.game.players[GameData.stateBytes[this.characterCursor]].skillCount > 8) {
                    if(this.magicCursor < 7) {
                        ++this.magicCursor;
                    } else if(this.magicScroll < this.game.players[GameData.stateBytes[this.characterCursor]].skillCount - 8) {
                        ++this.magicScroll;
                    } else {
                        this.magicCursor = (byte)0;
                        this.magicScroll = (byte)0;
                    }
                } else if(++this.magicCursor > this.game.players[GameData.stateBytes[this.characterCursor]].skillCount - 1) {
                    this.magicCursor = (byte)0;
                }
                break;
            case -1:
            case 50:
                if(this.game.players[GameData.stateBytes[this.characterCursor]].skillCount > 8) {
                    if(this.magicCursor > 0) {
                        --this.magicCursor;
                    } else if(this.magicScroll > 0) {
                        --this.magicScroll;
                    } else {
                        this.magicCursor = (byte)7;
                        this.magicScroll = (byte)(this.game.players[GameData.stateBytes[this.characterCursor]].skillCount - 8);
                    }
                } else if(--this.magicCursor < 0) {
                    this.magicCursor = (byte)(this.game.players[GameData.stateBytes[this.characterCursor]].skillCount - 1);
                }
                break;
            default:
                break;
            }
            return;
        case 4:
            switch(this.systemStage) {
            case 0:
                switch(keyCode) {
                case -22:
                case -5:
                case 53:
                    // Entry 0 asks update to save, entry 1 checks the save store before asking it
                    // to load, entry 2 opens sound settings and entry 3 raises returnToTitle.
                    switch(this.systemMenuIds[this.systemCursor]) {
                    case 0:
                        this.game.saving = true;
                        this.inputLocked = true;
                        break;
                    case 1:
                        RecordStore store = null;

                        try {
                            // Opening with true creates the store if it does not exist. An empty
                            // store then shows message 2 rather than starting a load.
                            store = RecordStore.openRecordStore(this.game.saveName, true);
                            // Only a store holding at least one record starts a load. Input is
                            // locked and LoadingLabel is set while update performs it.
                            if(store.getNumRecords() > 0) {
                                this.game.loading = true;
                                this.inputLocked = true;
                                this.game.subMenu = new LoadingLabel();
                            } else {
                                this.messageShowing = true;
                                this.messageType = (byte)2;
                            }
                        } catch (Exception e) {
                        } finally {
                            // The store is closed whether or not the check succeeded. Errors from
                            // opening, counting or closing are dropped, and in those cases no load
                            // and no message happen.
                            try {
                                if(store != null) {
                                    store.closeRecordStore();
                                }
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case 2:
                        this.systemStage = 1;
                        break;
                    case 3:
                        this.returnToTitle = true;
                        break;
                    default:
                        break;
                    }
                    break;
                case -21:
                    this.menuState = 99;
                    break;
                case -2:
                case 56:
                    if(++this.systemCursor >= this.systemMenuIds.length) {
                        this.systemCursor = (byte)0;
                    }
                    break;
                case -1:
                case 50:
                    if(--this.systemCursor < 0) {
                        this.systemCursor = (byte)(this.systemMenuIds.length - 1);
                    }
                    break;
                default:
                    break;
                }
                return;
            case 1:
                // The settings screen gets every key, and returns to the list when Tools.handleKey
                // reports true.
                if(this.game.tools.handleKey(keyCode, this.game.scene.bgmPath)) {
                    this.systemStage = (byte)0;
                }
                break;
            default:
                break;
            }
            break;
        case 99:
            switch(keyCode) {
            case -22:
            case -5:
            case 53:
                // Choices 0, 1 and 3 open member selection with pendingState set to the choice.
                // Choice 2 opens the item list directly, and choice 4 opens the system menu.
                switch(this.mainMenuIds[this.mainMenuCursor]) {
                case 0:
                    this.selectingCharacter = true;
                    break;
                case 1:
                    // Refreshes each party member before equipment screens read their stats and
                    // equipped names.
                    for(int index = 0; index < GameData.partySize; ++index) {
                        this.game.players[GameData.stateBytes[index]].refresh();
                    }

                    this.selectingCharacter = true;
                    break;
                case 2:
                    this.pendingState = 2;
                    this.returnState = (byte)99;
                    this.items = this.game.getAvailableItems();
                    this.itemCursor = 0;
                    this.itemScroll = 0;
                    this.menuState = this.pendingState;
                    break;
                case 3:
                    this.pendingState = 3;
                    this.returnState = (byte)99;
                    this.magicCursor = 0;
                    this.selectingCharacter = true;
                    break;
                case 4:
                    this.returnState = this.menuState;
                    this.menuState = 4;
                    this.systemCursor = 0;
                    break;
                default:
                    break;
                }

                // Runs after every choice. pendingState becomes the chosen id and returnState
                // becomes menuState as the switch left it, which is 99 for choices 0, 1 and 3.
                this.characterCursor = (byte)0;
                this.pendingState = this.mainMenuIds[this.mainMenuCursor];
                this.returnState = this.menuState;
                break;
            case -21:
                // Back on the main menu only raises closeRequested.
                this.closeRequested = true;
                break;
            case -2:
            case 56:
                // Wraps over the five main entries, so down from 4 goes to 0 and up from 0 goes to
                // 4.
                if(++this.mainMenuCursor >= this.mainMenuIds.length) {
                    this.mainMenuCursor = (byte)0;
                }
                break;
            case -1:
            case 50:
                if(--this.mainMenuCursor < 0) {
                    this.mainMenuCursor = (byte)(this.mainMenuIds.length - 1);
                }
                break;
            default:
                break;
            }
            return;
        default:
            break;
        }
    }
}
