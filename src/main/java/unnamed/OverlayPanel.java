/*
 * Draws and drives a menu overlay on a 240 by 320 area. It has a short loading phase, a main menu,
 * screens for a party member's status, equipment slots and skills, a shared item list, and a
 * system page for save, load and sound settings. update advances timers and runs pending saves or
 * loads, paint draws the current state, and handleKey turns key codes into state changes; all
 * three share the public fields, chiefly screenState, showPicker and the per-screen cursors. A
 * party-member picker sits in front of most screens: main-menu actions record a destination in
 * pendingState and a return point in previousState, and confirming in the picker moves screenState
 * there. Every method first compares a CodeTable entry with a static tag and returns without
 * effect on a mismatch.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All positions are fixed pixel values for a 240 by 320 area, and rows in every list are 22 pixels
 * apart, so highlight, text and cursor icon for a row are all placed from the same row index times
 * 22.
 */
public final class OverlayPanel {

    /**
     * Raised by the main-menu back key and after a load in update; nothing in this class reads it.
     */
    public boolean showLoading;
    /**
     * While true handleKey ignores every key. It is set from construction until the loading phase
     * ends, and while a save or load waits for update.
     */
    public boolean inputLocked;
    /**
     * When true, paint draws only the picker and its soft keys, and handleKey sends keys to the
     * picker, whatever screenState holds.
     */
    public boolean showPicker;

    /**
     * Raised by the fourth system option; nothing in this class reads it.
     */
    public boolean showMessage;

    /**
     * Loaded on the third loading update and cleared by releaseImage. The status screen draws one
     * 40-pixel column of it per player.
     */
    public Image headImage;

    /**
     * Main-menu row, 0 to mainActions.length - 1, wrapping in both directions.
     */
    private byte menuCursor;

    /**
     * Selects the screen: -1 loading bar, 99 main menu, 0 member status, 1 equipment, 2 item list,
     * 3 skills, 4 system page. Any other value draws nothing. The constructor sets it to -1
     * through initMenu, so the initial 99 stays only if the tag check there fails.
     */
    public byte screenState = 99;
    /**
     * Where the picker's back key returns, and where the item flow lands after an item is applied
     * in the picker.
     */
    public byte previousState;
    /**
     * Screen that the picker's confirm key opens. The main menu sets it from mainActions.
     */
    public byte pendingState;
    /**
     * Maps main-menu rows to the actions handled in handleKey. With these identity values, row n
     * runs action n; labels are drawn from mainMenuLabels by row, not by action.
     */
    private final byte[] mainActions = {0, 1, 2, 3, 4};
    /**
     * Frames use entries 0 to 2 for three nested one-pixel outlines and entry 3 for the fill.
     * Entry 4 fills the highlighted row and the soft-key boxes.
     */
    public final int[] palette = {
            0x744C4C, 0x4C3844, 0xD8A074, 0xE0E0B4, 0xC98D51
    };

    /**
     * Counts loading updates. The bar grows by 10 pixels per tick, and the main menu opens once it
     * reaches 3.
     */
    private byte initTicks;
    /**
     * Top-left of the 50 by 12 loading bar, which spans x 95 to 145 and so is centred on the
     * 240-pixel width.
     */
    private short barX = 95;
    private short barY = 170;
    public AppMidlet owner;
    /**
     * Picker row, and so the member shown by screens 0, 1 and 3. GameData.stateBytes turns it into
     * an index into owner.players.
     */
    public byte selectedIndex;
    /**
     * Picker frame: X and width are fixed, while Y and height are set in initMenu from the party
     * size.
     */
    public short panelX = 88;
    public short panelY;
    public short panelWidth = 64;
    public short panelHeight;
    /**
     * Origin of the first picker name, 8 pixels right of and 4 pixels below the frame corner.
     */
    public short textX;
    public short textY;
    /**
     * Equipment screen stage: 0 picks a slot, 1 picks an item for that slot.
     */
    public byte subState = 0;
    /**
     * Chosen equipment slot, 0 to 3, matching the first four equipSlotLabels and the weapon,
     * armor, shield and accessory names drawn beside them.
     */
    public byte listMode;
    /**
     * Row in the equipment item list. The value -1 is the header row, which unequips the slot.
     */
    public byte itemCursor;
    /**
     * Top of the 32-pixel description box: one font height plus 40 pixels above the bottom. With a
     * 16-pixel font it is 264, so the box ends at 296, just above the soft-key strip that starts
     * at 298.
     */
    public final short bottomBarY = (short)(320 - AppMidlet.defaultFont.getHeight() - 40);
    /**
     * Item list window: listCursor is the row on screen (0 to 7) and listScroll is the first entry
     * shown, so the chosen entry is listCursor + listScroll.
     */
    public byte listCursor;
    public byte listScroll;
    /**
     * The same cursor and scroll pair for the selected member's skill list.
     */
    public byte skillCursor;
    public byte skillScroll;
    /**
     * Row on the system page. actionPage is 0 while the option list shows and 1 while the sound
     * settings own drawing and keys.
     */
    public byte actionCursor;
    public byte actionPage;
    /**
     * Maps system rows to actions: 0 save, 1 load, 2 sound settings, 3 raise showMessage, as
     * handled in handleKey.
     */
    public final byte[] systemOptions = {0, 1, 2, 3};
    /**
     * One label per systemOptions entry, drawn by row index.
     */
    public final String[] systemLabels = {
            "\u4FDD\u5B58\u8FDB\u5EA6", "\u8BFB\u53D6\u8FDB\u5EA6", "\u58F0\u97F3\u8BBE\u7F6E", "\u8FD4\u56DE\u6807\u9898"
    };

    /**
     * Draws the label for resultCode over the current screen. update clears it on the eleventh
     * update after it is set, and any key clears it sooner.
     */
    public boolean showResultMessage;
    public byte resultCode;
    public byte messageTimer;
    /**
     * Current list from one of owner's getters. Rows are reached as items[owner.selectedIds[row]]
     * for owner.selectedCount rows, so those owner fields must describe the list that last filled
     * items.
     */
    public Item[] items;
    /**
     * One label per mainActions row.
     */
    private String[] mainMenuLabels = new String[]{"\u89D2\u8272\u72B6\u6001", "\u6B66\u5177\u88C5\u5907", "\u4F7F\u7528\u7269\u54C1", "\u4F7F\u7528\u9B54\u6CD5", "\u7CFB\u7EDF\u83DC\u5355"};

    /**
     * paint draws only the first four as slot rows; the fifth is not drawn there.
     */
    private String[] equipSlotLabels = new String[]{"\u6B66\u5668", "\u94E0\u7532", "\u978B\u5B50", "\u9970\u54C1", "\u6CA1\u6709"};

    /**
     * Runs initMenu at once, so owner.players and GameData.partySize must be ready before an
     * OverlayPanel is built.
     */
    public OverlayPanel(AppMidlet owner) {
        (new String[1])[0] = "\u52A0\u8F7D\u4E2D";
        this.owner = owner;
        initMenu();
    }

    /**
     * Draws the picker alone if it is open; otherwise it draws the screen for screenState and then
     * any result message on top. Each soft-key drawing narrows the clip to the bottom strip and
     * then resets it to the full area, so later drawing is not cut off. Any exception is printed
     * and ends the frame early.
     */
    public final void paint(Graphics g) {
        // On a tag mismatch nothing at all is drawn for the frame.
        if (CodeTable.codes[16] != integrityTag16) return;
        try {
            // Starts from the full area because soft-key drawing in an earlier frame narrows the
            // clip.
            g.setClip(0, 0, 240, 320);

            if (showPicker) {
                drawCharacterPicker(g);
                Font.getDefaultFont();
                // Clips to a bottom strip one font height plus 6 pixels tall, so the soft-key
                // boxes cannot draw above it.
                g.setClip(0, 320 - AppMidlet.defaultFont.getHeight() - 6, 240, AppMidlet.defaultFont.getHeight() + 6);
                String LEFT = "\u8FD4\u56DE";
                String RIGHT = "\u786E\u5B9A";
                g.setColor(palette[4]);
                // The left box is as wide as its label plus 5 pixels; the right box mirrors it
                // from the right edge, 6 pixels in.
                g.fillRect(0, 320 - AppMidlet.defaultFont.getHeight() - 6, AppMidlet.defaultFont.stringWidth(LEFT) + 5, AppMidlet.defaultFont.getHeight() + 5);
                g.fillRect(240 - AppMidlet.defaultFont.stringWidth(RIGHT) - 6, 320 - AppMidlet.defaultFont.getHeight() - 6, AppMidlet.defaultFont.stringWidth(RIGHT) + 5, AppMidlet.defaultFont.getHeight() + 5);
                g.setColor(0x0);
                // Labels are anchored by their bottom edge 3 pixels above the screen bottom: the
                // left one at x 3 and the right one at x 237.
                g.drawString(LEFT, 3, 317, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(RIGHT, 237, 317, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawRect(0, 320 - AppMidlet.defaultFont.getHeight() - 6, AppMidlet.defaultFont.stringWidth(LEFT) + 5, AppMidlet.defaultFont.getHeight() + 5);
                g.drawRect(240 - AppMidlet.defaultFont.stringWidth(RIGHT) - 6, 320 - AppMidlet.defaultFont.getHeight() - 6, AppMidlet.defaultFont.stringWidth(RIGHT) + 5, AppMidlet.defaultFont.getHeight() + 5);
                g.setClip(0, 0, 240, 320);
                // Returning here skips the result message below, so no message shows while the
                // picker is open.
                return;
            } else {

                // screens that draw their own soft-key bar (or none) set skip
                boolean skip = false;
                switch (screenState) {
                    case 0:
                        skip = true;
                        // Full-screen frame: three nested outlines in palette entries 0 to 2, then
                        // a fill in entry 3 that starts 3 pixels in.
                        g.setColor(this.palette[0]);
                        g.drawRect(0, 0, 240, 320);
                        g.setColor(this.palette[1]);
                        g.drawRect(1, 1, 238, 318);
                        g.setColor(this.palette[2]);
                        g.drawRect(2, 2, 236, 316);
                        g.setColor(this.palette[3]);
                        g.fillRect(3, 3, 235, 315);

                        g.setColor(0x0);

                        // Every value on this screen comes from the player that
                        // GameData.stateBytes maps selectedIndex to. The hp and mp pairs print the
                        // current value at x 132 and the maximum at x 162.
                        g.drawString(this.owner.players[GameData.stateBytes[this.selectedIndex]].title, 16, 4, Graphics.TOP | Graphics.LEFT);
                        g.drawString(this.owner.players[GameData.stateBytes[this.selectedIndex]].name, 64, 24, Graphics.TOP | Graphics.LEFT);
                        g.drawString("\u7B49\u7EA7", 128, 24, Graphics.TOP | Graphics.LEFT);
                        g.drawString(String.valueOf(this.owner.players[GameData.stateBytes[this.selectedIndex]].level), 176, 24, Graphics.TOP | Graphics.LEFT);
                        g.drawString("\u751F\u547D\u503C", 64, 48, Graphics.TOP | Graphics.LEFT);
                        g.drawString(String.valueOf(this.owner.players[GameData.stateBytes[this.selectedIndex]].hp), 132, 48, Graphics.TOP | Graphics.LEFT);
                        g.drawString(String.valueOf(this.owner.players[GameData.stateBytes[this.selectedIndex]].maxHp), 162, 48, Graphics.TOP | Graphics.LEFT);
                        g.drawString("\u6CD5\u529B\u503C", 64, 72, Graphics.TOP | Graphics.LEFT);
                        g.drawString(String.valueOf(this.owner.players[GameData.stateBytes[this.selectedIndex]].mp), 132, 72, Graphics.TOP | Graphics.LEFT);
                        g.drawString(String.valueOf(this.owner.players[GameData.stateBytes[this.selectedIndex]].maxMp), 162, 72, Graphics.TOP | Graphics.LEFT);
                        g.drawString("\u7269\u653B", 16, 96, Graphics.TOP | Graphics.LEFT);
                        g.drawString(String.valueOf(this.owner.players[GameData.stateBytes[this.selectedIndex]].physicalAttack), 80, 96, Graphics.TOP | Graphics.LEFT);
                        g.drawString("\u7269\u9632", 132, 96, Graphics.TOP | Graphics.LEFT);
                        g.drawString(String.valueOf(this.owner.players[GameData.stateBytes[this.selectedIndex]].physicalDefense), 200, 96, Graphics.TOP | Graphics.LEFT);
                        g.drawString("\u9B54\u653B", 16, 120, Graphics.TOP | Graphics.LEFT);
                        g.drawString(String.valueOf(this.owner.players[GameData.stateBytes[this.selectedIndex]].magicAttack), 80, 120, Graphics.TOP | Graphics.LEFT);
                        g.drawString("\u9B54\u9632", 132, 120, Graphics.TOP | Graphics.LEFT);
                        g.drawString(String.valueOf(this.owner.players[GameData.stateBytes[this.selectedIndex]].magicDefense), 200, 120, Graphics.TOP | Graphics.LEFT);
                        g.drawString("\u901F\u5EA6", 16, 144, Graphics.TOP | Graphics.LEFT);
                        g.drawString(String.valueOf(this.owner.players[GameData.stateBytes[this.selectedIndex]].speed), 80, 144, Graphics.TOP | Graphics.LEFT);
                        g.drawString("\u4F53\u529B", 132, 144, Graphics.TOP | Graphics.LEFT);
                        g.drawString(String.valueOf(this.owner.players[GameData.stateBytes[this.selectedIndex]].stamina), 200, 144, Graphics.TOP | Graphics.LEFT);
                        g.drawString("\u529B\u91CF", 16, 168, Graphics.TOP | Graphics.LEFT);
                        g.drawString(String.valueOf(this.owner.players[GameData.stateBytes[this.selectedIndex]].strength), 80, 168, Graphics.TOP | Graphics.LEFT);
                        g.drawString("\u9B54\u529B", 132, 168, Graphics.TOP | Graphics.LEFT);
                        g.drawString(String.valueOf(this.owner.players[GameData.stateBytes[this.selectedIndex]].magicPower), 200, 168, Graphics.TOP | Graphics.LEFT);
                        g.drawString("\u7ECF\u9A8C", 32, 192, Graphics.TOP | Graphics.LEFT);
                        g.drawString(String.valueOf(this.owner.players[GameData.stateBytes[this.selectedIndex]].exp), 140, 192, Graphics.TOP | Graphics.LEFT);
                        g.drawString("\u4E0B\u4E00\u7EA7\u7ECF\u9A8C", 32, 216, Graphics.TOP | Graphics.LEFT);
                        g.drawString(String.valueOf(this.owner.players[GameData.stateBytes[this.selectedIndex]].nextLevelExp), 140, 216, Graphics.TOP | Graphics.LEFT);
                        g.drawString("\u91D1\u94B1", 32, 240, Graphics.TOP | Graphics.LEFT);
                        // CharacterData.money is static, so the same value shows for every member.
                        g.drawString(String.valueOf(CharacterData.money), 140, 240, Graphics.TOP | Graphics.LEFT);
                        // The source offset 40 * player index picks that member's 40-pixel column
                        // from headImage, drawn as a 40 by 44 portrait at 12, 36.
                        Tools.drawImagePart(g, 12, 36, 40, 44, 40 * GameData.stateBytes[this.selectedIndex], 0, this.headImage);
                        break;
                    // Loading bar. The filled width is 10 * initTicks - 2, so it is 8, 18 and 28
                    // pixels on ticks 1 to 3. At tick 0 the width is negative, and fillRect draws
                    // nothing.
                    case -1:
                        g.setColor(0x0);
                        g.drawRect(this.barX, this.barY, 50, 12);
                        g.setColor(0x363636);
                        g.fillRect(this.barX + 1, this.barY + 1, 49, 11);
                        g.setColor(0xFF0000);
                        g.fillRect(this.barX + 1, this.barY + 1, (10 * this.initTicks) - 2, 11);
                        skip = true;
                        break;
                    case 1:
                        // Each sub-state draws its own soft keys, so the shared strip is skipped.
                        skip = true;
                        switch (this.subState) {
                            case 0: {
                                g.setColor(this.palette[0]);
                                g.drawRect(56, 105, 128, 110);
                                g.setColor(this.palette[1]);
                                g.drawRect(57, 106, 126, 108);
                                g.setColor(this.palette[2]);
                                g.drawRect(58, 107, 124, 106);
                                g.setColor(this.palette[3]);
                                g.fillRect(59, 108, 123, 105);
                                g.setColor(this.palette[4]);
                                // 105 + 8 + listMode * 22 puts the highlight on the slot row,
                                // whose text starts at y 113.
                                g.fillRect(60, 105 + (this.listMode * 22) + 8, 120, 22);
                                g.setColor(0x0);
                                // length - 1 draws four slot labels, one per listMode value.
                                for (int i = 0; i < equipSlotLabels.length - 1; i++) {
                                    g.drawString(equipSlotLabels[i], 72, 113 + i * 22, Graphics.TOP | Graphics.LEFT);
                                }

                                // The member's current equipment names form a second column at x
                                // 120, on the same 22-pixel rows as the slot labels.
                                g.drawString(this.owner.players[GameData.stateBytes[this.selectedIndex]].weaponName, 120, 113, Graphics.TOP | Graphics.LEFT);
                                g.drawString(this.owner.players[GameData.stateBytes[this.selectedIndex]].armorName, 120, 135, Graphics.TOP | Graphics.LEFT);
                                g.drawString(this.owner.players[GameData.stateBytes[this.selectedIndex]].shieldName, 120, 157, Graphics.TOP | Graphics.LEFT);
                                g.drawString(this.owner.players[GameData.stateBytes[this.selectedIndex]].accessoryName, 120, 179, Graphics.TOP | Graphics.LEFT);
                                // The cursor icon sits just left of the slot labels, on the
                                // listMode row.
                                Tools.drawAnimatedIcon(g, 56, 113 + this.listMode * 22, 0);
                                g.setClip(0, 320 - AppMidlet.defaultFont.getHeight() - 6, 240, AppMidlet.defaultFont.getHeight() + 6);
                                String LEFT = "\u8FD4\u56DE";
                                String RIGHT = "\u786E\u5B9A";
                                g.setColor(palette[4]);
                                g.fillRect(0, 320 - AppMidlet.defaultFont.getHeight() - 6, AppMidlet.defaultFont.stringWidth(LEFT) + 5, AppMidlet.defaultFont.getHeight() + 5);
                                g.fillRect(240 - AppMidlet.defaultFont.stringWidth(RIGHT) - 6, 320 - AppMidlet.defaultFont.getHeight() - 6, AppMidlet.defaultFont.stringWidth(RIGHT) + 5, AppMidlet.defaultFont.getHeight() + 5);
                                g.setColor(0x0);
                                g.drawString(LEFT, 3, 317, Graphics.BOTTOM | Graphics.LEFT);
                                g.drawString(RIGHT, 237, 317, Graphics.BOTTOM | Graphics.RIGHT);
                                g.drawRect(0, 320 - AppMidlet.defaultFont.getHeight() - 6, AppMidlet.defaultFont.stringWidth(LEFT) + 5, AppMidlet.defaultFont.getHeight() + 5);
                                g.drawRect(240 - AppMidlet.defaultFont.stringWidth(RIGHT) - 6, 320 - AppMidlet.defaultFont.getHeight() - 6, AppMidlet.defaultFont.stringWidth(RIGHT) + 5, AppMidlet.defaultFont.getHeight() + 5);
                                g.setClip(0, 0, 240, 320);
                                break;
                            }
                            case 1: {
                                g.setColor(this.palette[0]);
                                // Centre frame for the list, plus the description box along
                                // bottomBarY, each with the same three outlines and fill.
                                g.drawRect(56, 88, 128, 144);
                                g.drawRect(0, this.bottomBarY, 240, 32);
                                g.setColor(this.palette[1]);
                                g.drawRect(57, 89, 126, 142);
                                g.drawRect(1, this.bottomBarY + 1, 238, 30);
                                g.setColor(this.palette[2]);
                                g.drawRect(58, 90, 124, 140);
                                g.drawRect(2, this.bottomBarY + 2, 236, 28);
                                g.setColor(this.palette[3]);
                                g.fillRect(59, 91, 123, 139);
                                g.fillRect(3, this.bottomBarY + 3, 235, 27);
                                g.setColor(this.palette[4]);
                                // With itemCursor at -1 the highlight lands at y 90, over the
                                // header row drawn at y 88.
                                g.fillRect(60, 112 + this.itemCursor * 22, 120, 22);
                                g.setColor(0x0);

                                // Each of the owner.selectedCount entries gets a row, with the
                                // name at x 76 and the count at x 152. This list has no scroll
                                // window.
                                for (int i = 0; i < this.owner.selectedCount; i++) {
                                    g.drawString(this.items[this.owner.selectedIds[i]].name, 76, 110 + i * 22, Graphics.TOP | Graphics.LEFT);
                                    g.drawString(String.valueOf(this.items[this.owner.selectedIds[i]].count), 76 + 76, 110 + i * 22, Graphics.TOP | Graphics.LEFT);
                                }


                                // Header row above the list. Confirming it with itemCursor at -1
                                // unequips the slot.
                                g.drawString("\u5378\u8F7D", 120, 88, Graphics.TOP | Graphics.HCENTER);


                                // The header row has no item, so it has no description.
                                if (this.itemCursor != -1) {
                                    g.drawString(this.items[this.owner.selectedIds[this.itemCursor]].description, 8, this.bottomBarY + 8, Graphics.TOP | Graphics.LEFT);
                                }
                                Tools.drawAnimatedIcon(g, 56 + 8, 110 + (this.itemCursor) * 22, 0);
                                g.setClip(0, 320 - AppMidlet.defaultFont.getHeight() - 6, 240, AppMidlet.defaultFont.getHeight() + 6);
                                String LEFT = "\u8FD4\u56DE";
                                String RIGHT = "\u786E\u5B9A";
                                g.setColor(palette[4]);
                                g.fillRect(0, 320 - AppMidlet.defaultFont.getHeight() - 6, AppMidlet.defaultFont.stringWidth(LEFT) + 5, AppMidlet.defaultFont.getHeight() + 5);
                                g.fillRect(240 - AppMidlet.defaultFont.stringWidth(RIGHT) - 6, 320 - AppMidlet.defaultFont.getHeight() - 6, AppMidlet.defaultFont.stringWidth(RIGHT) + 5, AppMidlet.defaultFont.getHeight() + 5);
                                g.setColor(0x0);
                                g.drawString(LEFT, 3, 317, Graphics.BOTTOM | Graphics.LEFT);
                                g.drawString(RIGHT, 237, 317, Graphics.BOTTOM | Graphics.RIGHT);
                                g.drawRect(0, 320 - AppMidlet.defaultFont.getHeight() - 6, AppMidlet.defaultFont.stringWidth(LEFT) + 5, AppMidlet.defaultFont.getHeight() + 5);
                                g.drawRect(240 - AppMidlet.defaultFont.stringWidth(RIGHT) - 6, 320 - AppMidlet.defaultFont.getHeight() - 6, AppMidlet.defaultFont.stringWidth(RIGHT) + 5, AppMidlet.defaultFont.getHeight() + 5);
                                g.setClip(0, 0, 240, 320);
                                break;
                            }
                        }
                        break;
                    case 2:
                        // Item list: same frames as the equipment list. skip stays false, so the
                        // shared soft keys are drawn after the switch.
                        g.setColor(this.palette[0]);
                        g.drawRect(56, 88, 128, 144);
                        g.drawRect(0, this.bottomBarY, 240, 32);
                        g.setColor(this.palette[1]);
                        g.drawRect(57, 89, 126, 142);
                        g.drawRect(1, this.bottomBarY + 1, 238, 30);
                        g.setColor(this.palette[2]);
                        g.drawRect(58, 90, 124, 140);
                        g.drawRect(2, this.bottomBarY + 2, 236, 28);
                        g.setColor(this.palette[3]);
                        g.fillRect(59, 91, 123, 139);
                        g.fillRect(3, this.bottomBarY + 3, 235, 27);
                        g.setColor(this.palette[4]);
                        // The highlight follows the on-screen row, listCursor, not the entry
                        // index.
                        g.fillRect(60, 92 + this.listCursor * 22, 120, 22);
                        g.setColor(0x0);
                        // With more than 8 entries, the 8 entries starting at listScroll are
                        // drawn. For 10 entries and listScroll 2, entries 2 to 9 fill the rows.
                        if (this.owner.selectedCount > 8) {
                            for (int i = 0; i < 8; i++) {

                                g.drawString(this.items[this.owner.selectedIds[this.listScroll + i]].name, 76, 92 + i * 22, Graphics.TOP | Graphics.LEFT);
                                g.drawString(String.valueOf(this.items[this.owner.selectedIds[this.listScroll + i]].count), 76 + 76, 92 + i * 22, Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            // Eight or fewer entries all fit; listScroll still offsets the lookup.
                            for (int i = 0; i < this.owner.selectedCount; i++) {

                                g.drawString(this.items[this.owner.selectedIds[this.listScroll + i]].name, 76, 92 + i * 22, Graphics.TOP | Graphics.LEFT);
                                g.drawString(String.valueOf(this.items[this.owner.selectedIds[this.listScroll + i]].count), 76 + 76, 92 + i * 22, Graphics.TOP | Graphics.LEFT);
                            }
                        }


                        // An empty list shows no description.
                        if (this.owner.selectedCount > 0)
                            g.drawString(this.items[this.owner.selectedIds[this.listCursor + this.listScroll]].description, 8, this.bottomBarY + 8, Graphics.TOP | Graphics.LEFT);
                        Tools.drawAnimatedIcon(g, 56 + 8, (88 + 4) + (this.listCursor) * 22, 0);
                        break;
                    case 3:
                        skip = true;
                        g.setColor(this.palette[0]);
                        g.drawRect(56, 88, 128, 144);
                        g.drawRect(0, this.bottomBarY, 240, 32);
                        g.setColor(this.palette[1]);
                        g.drawRect(57, 89, 126, 142);
                        g.drawRect(1, this.bottomBarY + 1, 238, 30);
                        g.setColor(this.palette[2]);
                        g.drawRect(58, 90, 124, 140);
                        g.drawRect(2, this.bottomBarY + 2, 236, 28);
                        g.setColor(this.palette[3]);
                        g.fillRect(59, 91, 123, 139);
                        g.fillRect(3, this.bottomBarY + 3, 235, 27);
                        // With no skills, only the frames and soft keys appear.
                        if (0 < this.owner.players[GameData.stateBytes[this.selectedIndex]].skillCount) {

                            g.setColor(this.palette[4]);
                            g.fillRect(60, 92 + this.skillCursor * 22, 120, 22);
                            g.setColor(0x0);
                            // The skill list uses the same 8-row window as the item list, offset
                            // by skillScroll.
                            if (this.owner.players[GameData.stateBytes[this.selectedIndex]].skillCount > 8) {
                                for (int i = 0; i < 8; i++) {

                                    g.drawString(this.owner.magics[this.owner.players[GameData.stateBytes[this.selectedIndex]].skillIds[this.skillScroll + i]].name, 76, 92 + i * 22, Graphics.TOP | Graphics.LEFT);
                                    g.drawString(String.valueOf(this.owner.magics[this.owner.players[GameData.stateBytes[this.selectedIndex]].skillIds[this.skillScroll + i]].mpCost), 76 + 80, 92 + i * 22, Graphics.TOP | Graphics.LEFT);
                                }
                            } else {
                                // Eight or fewer skills are drawn from index 0 without
                                // skillScroll.
                                for (int i = 0; i < this.owner.players[GameData.stateBytes[this.selectedIndex]].skillCount; i++) {

                                    g.drawString(this.owner.magics[this.owner.players[GameData.stateBytes[this.selectedIndex]].skillIds[i]].name, 76, 92 + i * 22, Graphics.TOP | Graphics.LEFT);
                                    g.drawString(String.valueOf(this.owner.magics[this.owner.players[GameData.stateBytes[this.selectedIndex]].skillIds[i]].mpCost), 76 + 80, 92 + i * 22, Graphics.TOP | Graphics.LEFT);
                                }
                            }


                            // The description belongs to skillScroll + skillCursor, the entry
                            // under the highlight.
                            g.drawString(this.owner.magics[this.owner.players[GameData.stateBytes[this.selectedIndex]].skillIds[this.skillScroll + this.skillCursor]].description, 8, this.bottomBarY + 8, Graphics.TOP | Graphics.LEFT);


                            Tools.drawAnimatedIcon(g, 56 + 8, (88 + 4) + (this.skillCursor) * 22, 0);
                        }


                        g.setClip(0, 320 - AppMidlet.defaultFont.getHeight() - 6, 240, AppMidlet.defaultFont.getHeight() + 6);
                        String LEFT = "\u8FD4\u56DE";
                        String RIGHT = "\u786E\u5B9A";
                        g.setColor(palette[4]);
                        g.fillRect(0, 320 - AppMidlet.defaultFont.getHeight() - 6, AppMidlet.defaultFont.stringWidth(LEFT) + 5, AppMidlet.defaultFont.getHeight() + 5);
                        g.fillRect(240 - AppMidlet.defaultFont.stringWidth(RIGHT) - 6, 320 - AppMidlet.defaultFont.getHeight() - 6, AppMidlet.defaultFont.stringWidth(RIGHT) + 5, AppMidlet.defaultFont.getHeight() + 5);
                        g.setColor(0x0);
                        g.drawString(LEFT, 3, 317, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawString(RIGHT, 237, 317, Graphics.BOTTOM | Graphics.RIGHT);
                        g.drawRect(0, 320 - AppMidlet.defaultFont.getHeight() - 6, AppMidlet.defaultFont.stringWidth(LEFT) + 5, AppMidlet.defaultFont.getHeight() + 5);
                        g.drawRect(240 - AppMidlet.defaultFont.stringWidth(RIGHT) - 6, 320 - AppMidlet.defaultFont.getHeight() - 6, AppMidlet.defaultFont.stringWidth(RIGHT) + 5, AppMidlet.defaultFont.getHeight() + 5);
                        g.setClip(0, 0, 240, 320);
                        break;
                    case 4:
                        // Page 0 lists the system options; page 1 hands drawing to
                        // Tools.drawSettings.
                        switch (this.actionPage) {
                            case 0:
                                g.setColor(this.palette[0]);
                                g.drawRect(70, 105, 100, 110);
                                g.setColor(this.palette[1]);
                                g.drawRect(71, 106, 98, 108);
                                g.setColor(this.palette[2]);
                                g.drawRect(72, 107, 96, 106);
                                g.setColor(this.palette[3]);
                                g.fillRect(73, 108, 95, 105);
                                g.setColor(this.palette[4]);

                                g.fillRect(74, 113 + this.actionCursor * 22, 92, 22);
                                g.setColor(0x0);
                                int i;
                                for (i = 0; i < this.systemOptions.length; i++) {
                                    g.drawString(this.systemLabels[i], 78, 113 + i * 22, Graphics.TOP | Graphics.LEFT);
                                }

                                Tools.drawAnimatedIcon(g, 62, 113 + this.actionCursor * 22, 0);
                                break;
                            case 1:
                                Tools.drawSettings(g);
                                break;
                        }
                        // The save and load labels are drawn over either page while the owner's
                        // flags are set.
                        if (this.owner.saving) {
                            Tools.drawLabelBox(g, "\u8FDB\u5EA6\u4FDD\u5B58\u4E2D", 0, 0);
                        }
                        if (this.owner.loading) {
                            Tools.drawLabelBox(g, "\u8FDB\u5EA6\u8BFB\u53D6\u4E2D", 0, 0);
                        }
                        break;
                    // Main menu: one row per mainActions entry, 22 pixels apart from y 95.
                    case 99:
                        g.setColor(this.palette[0]);
                        g.drawRect(70, 90, 100, 140);
                        g.setColor(this.palette[1]);
                        g.drawRect(71, 91, 98, 138);
                        g.setColor(this.palette[2]);
                        g.drawRect(72, 92, 96, 136);
                        g.setColor(this.palette[3]);
                        g.fillRect(73, 93, 95, 135);
                        g.setColor(this.palette[4]);

                        g.fillRect(74, 94 + this.menuCursor * 22, 92, 22);
                        g.setColor(0x0);
                        int i;
                        for (i = 0; i < this.mainActions.length; i++) {
                            g.drawString(this.mainMenuLabels[i], 79, 95 + i * 22, Graphics.TOP | Graphics.LEFT);
                        }

                        Tools.drawAnimatedIcon(g, 64, (90 + 4) + this.menuCursor * 22, 0);
                        break;
                    // Unknown states draw nothing, soft keys included.
                    default:
                        skip = true;
                        break;
                }

                // Only screens 2, 4 and 99 reach this and share one soft-key strip.
                if (!skip) {

                    g.setClip(0, 320 - AppMidlet.defaultFont.getHeight() - 6, 240, AppMidlet.defaultFont.getHeight() + 6);
                    String LEFT = "\u8FD4\u56DE";
                    String RIGHT = "\u786E\u5B9A";
                    g.setColor(palette[4]);
                    g.fillRect(0, 320 - AppMidlet.defaultFont.getHeight() - 6, AppMidlet.defaultFont.stringWidth(LEFT) + 5, AppMidlet.defaultFont.getHeight() + 5);
                    g.fillRect(240 - AppMidlet.defaultFont.stringWidth(RIGHT) - 6, 320 - AppMidlet.defaultFont.getHeight() - 6, AppMidlet.defaultFont.stringWidth(RIGHT) + 5, AppMidlet.defaultFont.getHeight() + 5);
                    g.setColor(0x0);
                    g.drawString(LEFT, 3, 317, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(RIGHT, 237, 317, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawRect(0, 320 - AppMidlet.defaultFont.getHeight() - 6, AppMidlet.defaultFont.stringWidth(LEFT) + 5, AppMidlet.defaultFont.getHeight() + 5);
                    g.drawRect(240 - AppMidlet.defaultFont.stringWidth(RIGHT) - 6, 320 - AppMidlet.defaultFont.getHeight() - 6, AppMidlet.defaultFont.stringWidth(RIGHT) + 5, AppMidlet.defaultFont.getHeight() + 5);
                    g.setClip(0, 0, 240, 320);
                }
            }
            // Result messages are drawn over whatever screen was drawn above.
            if (!this.showResultMessage) {
                return;
            }
            // Codes without a case, such as 3, draw nothing even while the flag is set.
            switch (this.resultCode) {
                case 1:
                    Tools.drawLabelBox(g, "\u65E0\u6CD5\u8BB0\u5F55", 0, 0);
                    break;
                case 2:
                    Tools.drawLabelBox(g, "\u65E0\u6548\u5B58\u6863", 0, 0);
                    break;
                case 0:
                    Tools.drawLabelBox(g, "\u91CD\u8981\u9053\u5177\uFF0C\u65E0\u6CD5\u4F7F\u7528", 0, 0);
                    break;
                case 4:
                    Tools.drawLabelBox(g, "\u975E\u6218\u6597\u4E2D\u65E0\u6CD5\u4F7F\u7528", 0, 0);
                    break;
            }
        } catch (Exception e) {
            // An exception leaves the frame partly drawn. The message is printed and the next
            // frame tries again.
            System.out.println("\u7ED8\u5236\u89D2\u8272\u83DC\u5355\u5931\u8D25" + e.toString());
        }
    }

    /**
     * Draws one 22-pixel row per party member, GameData.partySize rows in all, with the highlight on
     * selectedIndex. The layout comes from initMenu. Nothing is drawn if integrity entry 14 does
     * not match.
     */
    private void drawCharacterPicker(Graphics g) {
        if (CodeTable.codes[14] != integrityTag14) return;
        try {
            g.setColor(this.palette[0]);
            g.drawRect(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
            g.setColor(this.palette[1]);
            g.drawRect(this.panelX + 1, this.panelY + 1, this.panelWidth - 2, this.panelHeight - 2);
            g.setColor(this.palette[2]);
            g.drawRect(this.panelX + 2, this.panelY + 2, this.panelWidth - 4, this.panelHeight - 4);
            g.setColor(this.palette[3]);
            g.fillRect(this.panelX + 3, this.panelY + 3, this.panelWidth - 5, this.panelHeight - 5);

            g.setColor(this.palette[4]);
            // The highlight row follows selectedIndex from textY, 22 pixels per member.
            g.fillRect(this.panelX + 4, this.textY + this.selectedIndex * 22, this.panelWidth - 8, 22);

            g.setColor(0x0);


            // GameData.partySize is the row count here. initMenu sizes the panel only for 1 to 3 rows.
            for (int i = 0; i < GameData.partySize; i++) {
                g.drawString(this.owner.players[GameData.stateBytes[i]].name, this.textX + 1, this.textY + 1 + i * 22, Graphics.TOP | Graphics.LEFT);
            }


            // The cursor icon sits 14 pixels left of the names, on the selected row.
            Tools.drawAnimatedIcon(g, this.textX - 14, this.textY + this.selectedIndex * 22, 0);
        } catch (Exception e) {
            System.out.println("\u7ED8\u5236\u9009\u62E9\u4EBA\u7269\u5931\u8D25" + e.toString());
        }
    }

    /**
     * Puts the overlay into its loading phase with input locked, sizes the picker from the party
     * size and refreshes every player. Only party sizes 1 to 3 set panelHeight and panelY; any
     * other size keeps their previous values, which are zero on first construction. For 3 members
     * the panel is 72 high at y (320 - 72) / 2 = 124, and names start at x 96, y 128.
     */
    private void initMenu() {
        if (CodeTable.codes[14] != integrityTag14) return;
        try {
            this.showLoading = false;

            this.inputLocked = true;
            this.showPicker = false;

            this.showResultMessage = false;
            this.showMessage = false;
            // update moves from -1 to the main menu once initTicks reaches 3.
            this.screenState = -1;
            this.initTicks = 0;
            this.menuCursor = 0;


            this.owner.buildActiveList();
            switch (GameData.partySize) {
                case 1:
                    this.panelHeight = 24;
                    // Centres the panel vertically: for 1 member, (320 - 24) / 2 = 148.
                    this.panelY = (short) ((320 - this.panelHeight) / 2);
                    break;
                case 2:
                    this.panelHeight = 48;
                    this.panelY = (short) ((320 - this.panelHeight) / 2);
                    break;
                case 3:
                    this.panelHeight = 72;
                    this.panelY = (short) ((320 - this.panelHeight) / 2);
                    break;
            }

            this.textX = (short) (this.panelX + 8);
            this.textY = (short) (this.panelY + 4);

            this.owner.buildActiveList();

            // Every entry in owner.players is refreshed, not only the members in the party.
            for (int i = 0; i < this.owner.players.length; i++) {
                this.owner.players[i].refresh();
            }

        } catch (Exception e) {
            System.out.println("\u52A0\u8F7D\u89D2\u8272\u83DC\u5355\u8D44\u6E90\u5931\u8D25" + e.toString());
        }
    }

    /**
     * Drops the portrait image so it can be collected. In update only the loading phase loads it
     * again, and the status screen draws from it.
     */
    public final void releaseImage() {
        if (CodeTable.codes[17] != integrityTag17) return;
        this.headImage = null;
        System.gc();
    }

    /**
     * Advances the loading phase, the result-message timer and any pending save or load. Only
     * state -1 has per-update work; every other state changes through handleKey.
     */
    public final void update() {
        if (CodeTable.codes[16] != integrityTag16) return;
        try {


            switch (this.screenState) {
                case -1:
                    // The check runs before the increment, so the menu opens on the fourth update,
                    // one update after the image load.
                    if (3 == this.initTicks) {
                        this.screenState = 99;
                        this.inputLocked = false;
                    }

                    switch (this.initTicks) {
                        case 0:
                            break;
                        case 1:
                            break;
                        case 2:
                            // Loaded on the third update, when initTicks is still 2.
                            this.headImage = Tools.loadImage("/image/head.png");
                            break;
                    }
                    this.initTicks++;
                    break;
            }

            // The timer counts 0 to 10 and clears the message on the next update, so the message
            // lasts 11 updates unless a key dismisses it.
            if (this.showResultMessage) {
                if (this.messageTimer < 10) {
                    this.messageTimer++;
                } else {
                    this.messageTimer = 0;
                    this.showResultMessage = false;
                }
            }
            // Option 0 sets saving and locks input. The save runs here synchronously, then
            // input is unlocked. The saving label in paint appears only in frames painted between
            // the key press and this update.
            if (this.owner.saving) {
                this.owner.saveGame();
                this.owner.saving = false;
                this.inputLocked = false;
            }

            // Once loadGame returns, keys are unlocked and showLoading is raised.
            if (this.owner.loading) {
                this.owner.loadGame();
                this.inputLocked = false;
                this.showLoading = true;
            }


        } catch (Exception e) {
            System.out.println("\u66F4\u65B0\u89D2\u8272\u83DC\u5355\u5931\u8D25" + e.toString());
        }
    }

    /**
     * Routes a key in priority order: nothing while inputLocked, then the picker if it is open,
     * then dismissing a result message, then the screen in screenState. Keys -2 and 56
     * (Canvas.KEY_NUM8) move down, -1 and 50 (KEY_NUM2) move up, -22, -5 and 53 (KEY_NUM5)
     * confirm, and -21 steps back; other keys are ignored.
     */
    public final void handleKey(int key) {
        if (CodeTable.codes[14] != integrityTag14) return;
        if (this.inputLocked)
            return;
        if (this.showPicker) {
            switch (key) {
                case -22:
                case -5:
                case 53:
                    this.showPicker = false;
                    // Confirm opens pendingState, first resetting that screen's cursors.
                    this.screenState = this.pendingState;
                    switch (this.screenState) {
                        case 1:
                            this.listMode = 0;
                            this.itemCursor = 0;
                            break;
                        // Another member's skills open at the top of the list.
                        case 3:
                            this.skillCursor = 0;
                            this.skillScroll = 0;
                            break;
                        case 2:

                            // In the item flow, the picker confirms an item use on the chosen
                            // member. The entry under the list window goes through tryEquip, the
                            // list is rebuilt, and the state returns to previousState, which is
                            // the item list.
                            this.items[this.owner.selectedIds[this.listCursor + this.listScroll]].tryEquip(this.owner.players[GameData.stateBytes[this.selectedIndex]]);
                            this.items = this.owner.getAvailableItems();
                            // An entry used up leaves the list, so the view keeps within it.
                            if (this.listScroll > 0 && this.listScroll + 8 > this.owner.selectedCount) {
                                this.listScroll--;
                            } else if (this.listCursor > 0 && this.listCursor + this.listScroll >= this.owner.selectedCount) {
                                this.listCursor--;
                            }
                            this.showPicker = false;
                            this.screenState = this.previousState;
                            break;
                    }
                    return;
                // Back closes the picker and returns to previousState without changing anything.
                case -21:
                    this.showPicker = false;
                    this.screenState = this.previousState;
                    return;
                case -2:
                case 56:
                    // selectedIndex wraps within 0 to GameData.partySize - 1.
                    this.selectedIndex++;
                    if (this.selectedIndex >= GameData.partySize) {
                        this.selectedIndex = 0;
                        return;
                    }
                    break;
                case -1:
                case 50:
                    // Moving up from row 0 wraps to the last member.
                    this.selectedIndex--;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = (byte) (GameData.partySize - 1);
                        return;
                    }
                    break;
            }
            return;
        }
        // While a result message shows, the next key only dismisses it.
        if (this.showResultMessage) {
            this.showResultMessage = false;
            this.messageTimer = 0;
            return;
        }

        switch (this.screenState) {
            case 0:
                switch (key) {
                    // On the status screen only the back key acts; it reopens the picker so
                    // another member can be viewed.
                    case -21:
                        this.showPicker = true;
                        return;
                }
                break;
            case 1:
                switch (this.subState) {
                    case 0:
                        switch (key) {
                            case -2:
                            case 56:
                                // The slot row wraps from 3 to 0 and from 0 to 3.
                                this.listMode++;
                                if (this.listMode > 3) {
                                    this.listMode = 0;
                                    return;
                                }
                                break;
                            case -1:
                            case 50:
                                this.listMode--;
                                if (this.listMode < 0) {
                                    this.listMode = 3;
                                    return;
                                }
                                break;
                            case -22:
                            case -5:
                            case 53:
                                // Each slot row loads its own candidate list from owner by the
                                // member's job. The list then opens with the header row selected.
                                this.items = null;
                                switch (this.listMode) {
                                    case 0:
                                        this.items = this.owner.getSkillsByKind(this.owner.players[GameData.stateBytes[this.selectedIndex]].job);
                                        break;
                                    case 1:
                                        this.items = this.owner.getEnemiesByKind(this.owner.players[GameData.stateBytes[this.selectedIndex]].job);

                                        break;
                                    case 2:
                                        this.items = this.owner.getShopItemsByKind(this.owner.players[GameData.stateBytes[this.selectedIndex]].job);
                                        break;
                                    case 3:
                                        this.items = this.owner.getAvailableBosses();
                                        break;
                                }
                                this.subState = 1;
                                this.itemCursor = -1;
                                return;
                            case -21:
                                this.showPicker = true;

                                return;
                        }
                        break;
                    case 1:
                        switch (key) {
                            case -2:
                            case 56:
                                // itemCursor cycles from -1 to selectedCount - 1. With 3 entries
                                // the order is -1, 0, 1, 2, -1.
                                this.itemCursor++;
                                if (this.itemCursor >= this.owner.selectedCount) {
                                    this.itemCursor = -1;
                                    return;
                                }
                                return;
                            case -1:
                            case 50:
                                this.itemCursor--;
                                if (this.itemCursor < -1) {
                                    this.itemCursor = (byte) (this.owner.selectedCount - 1);
                                    return;
                                }
                                return;
                            case -22:
                            case -5:
                            case 53:
                                // The header row clears the slot: the equipped entry, looked up in
                                // items by the member's stored index, is unequipped from slot
                                // number listMode. A slot holding -1 is left alone.
                                if (this.itemCursor == -1) {
                                    switch (this.listMode) {
                                        case 0:
                                            if (-1
                                                    != this.owner.players[GameData.stateBytes[this.selectedIndex]].weaponIndex) {
                                                this.items[this.owner.players[GameData.stateBytes[this.selectedIndex]].weaponIndex].unequipSlot(this.owner.players[GameData.stateBytes[this.selectedIndex]], 0);
                                            }
                                            break;
                                        case 1:
                                            if (-1
                                                    != this.owner.players[GameData.stateBytes[this.selectedIndex]].armorIndex) {
                                                this.items[this.owner.players[GameData.stateBytes[this.selectedIndex]].armorIndex].unequipSlot(this.owner.players[GameData.stateBytes[this.selectedIndex]], 1);
                                            }
                                            break;
                                        case 2:
                                            if (-1
                                                    != this.owner.players[GameData.stateBytes[this.selectedIndex]].shieldIndex) {
                                                this.items[this.owner.players[GameData.stateBytes[this.selectedIndex]].shieldIndex].unequipSlot(this.owner.players[GameData.stateBytes[this.selectedIndex]], 2);
                                            }
                                            break;
                                        case 3:
                                            if (-1
                                                    != this.owner.players[GameData.stateBytes[this.selectedIndex]].accessoryIndex) {
                                                this.items[this.owner.players[GameData.stateBytes[this.selectedIndex]].accessoryIndex].unequipSlot(this.owner.players[GameData.stateBytes[this.selectedIndex]], 3);
                                            }

                                            break;
                                    }

                                    // refresh runs after either path so the member's values follow
                                    // the new equipment; then the slot list shows again.
                                    this.owner.players[GameData.stateBytes[this.selectedIndex]].refresh();
                                    this.subState = 0;
                                    break;
                                }
                                System.out.println("\u88C5\u5907\u5904\u7406" + this.itemCursor);
                                switch (this.listMode) {
                                    case 0:
                                        // Equipping goes through the chosen item's tryEquip for
                                        // every slot.
                                        this.items[this.owner.selectedIds[this.itemCursor]].tryEquip(this.owner.players[GameData.stateBytes[this.selectedIndex]]);
                                        break;
                                    case 1:
                                        this.items[this.owner.selectedIds[this.itemCursor]].tryEquip(this.owner.players[GameData.stateBytes[this.selectedIndex]]);

                                        break;
                                    case 2:
                                        this.items[this.owner.selectedIds[this.itemCursor]].tryEquip(this.owner.players[GameData.stateBytes[this.selectedIndex]]);

                                        break;
                                    case 3:
                                        this.items[this.owner.selectedIds[this.itemCursor]].tryEquip(this.owner.players[GameData.stateBytes[this.selectedIndex]]);
                                        break;
                                }
                                this.owner.players[GameData.stateBytes[this.selectedIndex]].refresh();
                                this.subState = 0;

                                return;
                            case -21:
                                this.subState = 0;
                                return;
                        }
                        break;
                }
                return;
            case 2:
                switch (key) {
                    case -2:
                    case 56:
                        // Down with more than 8 entries moves the cursor to row 7, then scrolls
                        // until the last entry is in view, then wraps to the top. With 10 entries
                        // that is rows 0 to 7, then scroll 1 and 2, then back to row 0, scroll 0.
                        if (this.owner.selectedCount > 8) {
                            if (this.listCursor < 7) {
                                this.listCursor++;
                                return;
                            }
                            if (this.listScroll < this.owner.selectedCount - 8) {
                                this.listScroll++;
                                return;
                            }
                            this.listCursor = 0;
                            this.listScroll = 0;
                            return;
                        }
                        this.listCursor++;
                        if (this.listCursor > this.owner.selectedCount - 1) {
                            this.listCursor = 0;
                            return;
                        }

                        break;
                    case -1:
                    case 50:
                        // Up mirrors this: from the top it jumps to row 7 with listScroll at
                        // selectedCount - 8, which shows the last entry.
                        if (this.owner.selectedCount > 8) {
                            if (this.listCursor > 0) {
                                this.listCursor--;
                                return;
                            }
                            if (this.listScroll > 0) {
                                this.listScroll--;
                                return;
                            }
                            this.listCursor = 7;
                            this.listScroll = (byte) (this.owner.selectedCount - 8);
                            return;
                        }
                        // With 8 or fewer entries, the cursor wraps over selectedCount rows.
                        this.listCursor--;
                        if (this.listCursor < 0) {
                            this.listCursor = (byte) (this.owner.selectedCount - 1);
                            return;
                        }

                        break;
                    case -22:
                    case -5:
                    case 53:
                        // Confirm does nothing on an empty list. kind 4 entries are refused with
                        // result code 0; others open the picker at member 0 to choose who gets the
                        // item, with the list as previousState.
                        if (this.owner.selectedCount > 0) {

                            if (this.items[this.owner.selectedIds[this.listCursor + this.listScroll]].kind == 4) {
                                this.showResultMessage = true;
                                this.resultCode = 0;
                                this.messageTimer = 0;
                                return;
                            }
                            this.previousState = this.screenState;
                            this.showPicker = true;
                            this.selectedIndex = 0;
                        }
                        return;
                    case -21:
                        this.screenState = 99;
                        return;
                }
                return;
            case 3:
                switch (key) {
                    case -2:
                    case 56:
                        // Same windowing as the item list, counted by the member's skillCount.
                        if (this.owner.players[GameData.stateBytes[this.selectedIndex]].skillCount > 8) {
                            if (this.skillCursor < 7) {
                                this.skillCursor++;
                                return;
                            }
                            if (this.skillScroll < this.owner.players[GameData.stateBytes[this.selectedIndex]].skillCount - 8) {
                                this.skillScroll++;
                                return;
                            }
                            this.skillCursor = 0;
                            this.skillScroll = 0;
                            return;
                        }
                        this.skillCursor++;
                        if (this.skillCursor > this.owner.players[GameData.stateBytes[this.selectedIndex]].skillCount - 1) {
                            this.skillCursor = 0;
                            return;
                        }

                        break;
                    case -1:
                    case 50:
                        if (this.owner.players[GameData.stateBytes[this.selectedIndex]].skillCount > 8) {
                            if (this.skillCursor > 0) {
                                this.skillCursor--;
                                return;
                            }
                            if (this.skillScroll > 0) {
                                this.skillScroll--;
                                return;
                            }
                            this.skillCursor = 7;
                            this.skillScroll = (byte) (this.owner.players[GameData.stateBytes[this.selectedIndex]].skillCount - 8);
                            return;
                        }
                        this.skillCursor--;
                        if (this.skillCursor < 0) {
                            this.skillCursor = (byte) (this.owner.players[GameData.stateBytes[this.selectedIndex]].skillCount - 1);
                            return;
                        }

                        break;
                    case -22:
                    case -5:
                    case 53:
                        // With at least one skill, confirm only shows result code 4; nothing else
                        // happens here.
                        if (this.owner.players[GameData.stateBytes[this.selectedIndex]].skillCount <= 0) {
                            return;
                        }
                        this.showResultMessage = true;
                        this.resultCode = 4;
                        return;
                    case -21:
                        // Back reopens the picker so another member's skills can be viewed.
                        this.showPicker = true;
                        return;
                }

                return;
            case 4:
                switch (this.actionPage) {
                    case 0:
                        switch (key) {
                            case -2:
                            case 56:
                                this.actionCursor++;
                                if (this.actionCursor >= this.systemOptions.length) {
                                    this.actionCursor = 0;
                                    return;
                                }

                                break;
                            case -1:
                            case 50:
                                this.actionCursor--;
                                if (this.actionCursor < 0) {
                                    this.actionCursor = (byte) (this.systemOptions.length - 1);
                                    return;
                                }

                                break;
                            case -22:
                            case -5:
                            case 53:
                                // rs is closed in finally in every case. An exception from opening
                                // or counting is swallowed and leaves the screen as it was.
                                RecordStore rs = null;
                                switch (this.systemOptions[this.actionCursor]) {
                                    case 0:
                                        // The save itself runs in the next update, which clears
                                        // saving and unlocks keys.
                                        this.owner.saving = true;

                                        this.inputLocked = true;
                                        break;
                                    case 1:
                                        try {
                                            // Opening with create set to true makes an empty store
                                            // if none exists, so a missing save is reported with
                                            // code 2, the same as an empty one.
                                            rs = RecordStore.openRecordStore(this.owner.saveName, true);
                                            if (rs.getNumRecords() > 0) {
                                                this.owner.loading = true;
                                                this.inputLocked = true;
                                                // owner.subMenu gets a new LoadingLabel while update
                                                // carries out loadGame.
                                                this.owner.subMenu = new LoadingLabel();
                                            } else {
                                                this.showResultMessage = true;
                                                this.resultCode = 2;
                                            }
                                        } catch (Exception e) {
                                        } finally {
                                            try {
                                                if (null != rs) {
                                                    rs.closeRecordStore();
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                        break;
                                    case 2:
                                        // Settings page. Keys then go to tools until its
                                        // handleKey returns true.
                                        Tools.soundBackup = Tools.soundEnabled;
                                        this.actionPage = 1;
                                        return;
                                    case 3:
                                        this.showMessage = true;
                                        break;
                                }
                                return;
                            case -21:
                                this.screenState = 99;
                                return;
                        }
                        return;
                    case 1:
                        // A true result from tools.handleKey ends the settings page, and the
                        // option list comes back.
                        if (this.owner.tools.handleKey(key, this.owner.scene.bgmPath))
                            this.actionPage = 0;
                        break;
                }
                break;
            case 99:
                switch (key) {
                    case -2:
                    case 56:
                        this.menuCursor++;
                        // The main-menu cursor wraps over mainActions.length rows.
                        if (this.menuCursor >= this.mainActions.length) {
                            this.menuCursor = 0;
                            return;
                        }

                        break;
                    case -1:
                    case 50:
                        this.menuCursor--;
                        if (this.menuCursor < 0) {
                            this.menuCursor = (byte) (this.mainActions.length - 1);
                            return;
                        }
                        break;
                    case -22:
                    case -5:
                    case 53:
                        // Actions 0, 1 and 3 only open the picker; the chosen member then sees the
                        // screen named by pendingState, which is set below. Action 2 goes straight
                        // to the item list, because a member is picked per item there. Action 4
                        // opens the system page.
                        switch (this.mainActions[this.menuCursor]) {
                            case 0:
                                this.showPicker = true;
                                break;
                            case 1:
                                int i = 0;
                                // Each party member is refreshed before the picker leads to the
                                // equipment screen.
                                for (; i < GameData.partySize; i++) {
                                    this.owner.players[GameData.stateBytes[i]].refresh();
                                }
                                this.showPicker = true;
                                break;
                            case 3:
                                this.pendingState = 3;
                                this.previousState = 99;
                                this.skillCursor = 0;
                                this.showPicker = true;
                                break;
                            case 2:
                                this.pendingState = 2;
                                this.previousState = 99;
                                this.items = this.owner.getAvailableItems();
                                this.listCursor = 0;
                                this.listScroll = 0;
                                this.screenState = this.pendingState;
                                break;
                            case 4:
                                this.previousState = this.screenState;
                                this.screenState = 4;
                                this.actionCursor = 0;
                                break;
                        }
                        // These lines run after every action and override values set above.
                        // pendingState becomes the action number. previousState becomes
                        // screenState, which is still 99 for the picker actions but already 2 or 4
                        // for the others.
                        this.selectedIndex = 0;
                        this.pendingState = mainActions[this.menuCursor];
                        this.previousState = this.screenState;
                        return;
                    case -21:
                        // Back on the main menu only raises showLoading; screenState is unchanged.
                        this.showLoading = true;
                        return;
                }
                break;
        }
    }

    /**
     * Compared with CodeTable.codes entries at the start of methods. On a mismatch the method
     * returns without effect.
     */
    public static int integrityTag14 = 0x9FEB;
    public static int integrityTag15 = 0x1832;
    public static int integrityTag16 = 0xED51;
    public static int integrityTag17 = 0xF741;
}
