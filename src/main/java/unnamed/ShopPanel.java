/*
 * Runs a shop screen with three states: state 0 is a menu of buy, sell and cancel, and states 1
 * and 2 list goods to buy or to sell. handleKey switches between states and loads the list from
 * the AppMidlet according to shopType. paint draws the current state. Both methods share items,
 * itemOrder, itemCount, rowIndex and scrollOffset, and both read the selected entry as
 * items[itemOrder[scrollOffset + rowIndex]]. A list longer than six entries shows a six-row
 * window. This class sets exitRequested but takes no action on it itself.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 商店面板
public final class ShopPanel {

    /**
     * handleKey loads a list only for codes 0, 1, 2, 3 and 5.
     */
    public byte shopType;                   // 根据商店代码读取不同的商店数据
    private final String[] actionLabels = {"购买", "贩卖", "取消"};
    /**
     * Menu cursor, kept in 0 to 2 and wrapping at both ends.
     */
    private byte actionIndex;
    /**
     * Cursor row within the visible window rather than within the whole list: 0 to 5 for long
     * lists, 0 to itemCount - 1 for short ones.
     */
    private byte rowIndex;
    /**
     * Index into itemOrder of the first visible row. It stays 0 while itemCount is 6 or less and
     * never goes above itemCount - 6.
     */
    private byte scrollOffset;
    public final int[] colors = {0x744c4c, 0x4c3844, 0xd8a074, 0xe0e0b4, 0xc98d51};

    public boolean exitRequested;
    /**
     * While true, paint overlays messages[messageIndex], and the next key press does nothing but
     * clear it.
     */
    public boolean messageShown;
    public byte messageIndex;
    /**
     * messageIndex picks one of these: 0 when purchase() returns 0, 1 when it returns 1.
     */
    private final String[] messages = {"金钱不足", "数目已满", "无法贩卖"};
    private AppMidlet game;
    private Item[] items;               // 商品列表
    private byte itemCount;                 // 商品数目
    /**
     * Holds indices into items, one per listed entry. Entries are read as items[itemOrder[k]], so
     * every value must be a valid index into items.
     */
    private byte[] itemOrder;               // 序号

    /**
     * 0 is the menu, 1 the buying list and 2 the selling list.
     */
    private byte state;

    /**
     * Stores the game and the shop code only. No list is loaded until buy or sell is confirmed in
     * the menu.
     */
    public ShopPanel(AppMidlet data, int code) {
        game = data;
        shopType = (byte) code;
        exitRequested = false;
        state = 0;
        actionIndex = 0;
    }

    public final void paint(Graphics g) {
        try {
            // The clip is reset to the full 240 by 320 area so that clipping left over from
            // earlier drawing does not cut off the panel.
            g.setClip(0, 0, 240, 320);
            switch (state) {
                case 0:
                    // 选项菜单
                    g.setColor(colors[0]);
                    g.drawRect(96, 128, 48, 64);
                    g.setColor(colors[1]);
                    g.drawRect(97, 129, 46, 62);
                    g.setColor(colors[3]);
                    g.fillRect(98, 130, 45, 61);
                    g.setColor(colors[4]);
                    // The highlight moves 20 pixels per menu entry, so actionIndex 2 puts it at y
                    // 176.
                    g.fillRect(100, 136 + actionIndex * 20, 40, 20);
                    g.setColor(0);
                    for (int i = 0; i < actionLabels.length; i++) {
                        // Anchor 17 is TOP plus HCENTER, so each label is centred on x 120 inside
                        // the box.
                        g.drawString(actionLabels[i], 120, 136 + i * 20, 17);
                    }
                    Tools.drawAnimatedIcon(g, 88, 136 + actionIndex * 20, 0);
                    break;
                case 1:
                case 2:
                    // 商品选择
                    g.setColor(colors[0]);
                    g.drawRect(56, 64, 128, 192);
                    g.setColor(colors[1]);
                    g.drawRect(57, 65, 126, 190);
                    g.setColor(colors[3]);
                    g.fillRect(58, 66, 125, 189);
                    g.setColor(colors[1]);
                    g.drawRect(57, 85, 126, 150);
                    g.setColor(colors[3]);
                    g.fillRect(58, 86, 125, 149);
                    g.setColor(colors[0]);
                    g.drawRect(0, 296, 240, 24);
                    g.setColor(colors[1]);
                    g.drawRect(1, 297, 238, 22);
                    g.setColor(colors[3]);
                    g.fillRect(2, 298, 237, 21);
                    g.setColor(colors[4]);
                    // The highlight y is 89 + 20 * rowIndex, so it follows the visible row, not
                    // the position in the full list.
                    g.fillRect(60, 89 + rowIndex * 20, 120, 20);
                    g.setColor(0);
                    g.drawString("名称", 61, 69, 20);
                    g.drawString("价格", 116, 69, 20);
                    g.drawString("数目", 136, 69, 20);
                    g.drawString("金钱", 61, 236, 20);
                    g.drawString(String.valueOf(CharacterData.money), 111, 236, 20);
                    // With more than six entries, exactly six are drawn, from
                    // itemOrder[scrollOffset] to itemOrder[scrollOffset + 5]. For example, 9
                    // entries with scrollOffset 3 show entries 3 to 8.
                    if (itemCount > 6) {
                        for (int i = 0; i < 6; i++) {
                            // 显示一部分
                            g.drawString(items[itemOrder[scrollOffset + i]].name, 61, 89 + i * 20, 20);
                            if (1 == state) {
                                g.drawString(String.valueOf(items[itemOrder[scrollOffset + i]].cost), 116, 89 + i * 20, 20);
                            } else if (2 == state) {
                                // The sell price shown is half the cost, by integer division: a
                                // cost of 15 shows 7.
                                g.drawString(String.valueOf(items[itemOrder[scrollOffset + i]].cost / 2), 116, 89 + i * 20, 20);
                            }
                            g.drawString(String.valueOf(items[itemOrder[scrollOffset + i]].count), 136, 89 + i * 20, 20);
                        }
                    } else {
                        // Six or fewer entries fit in the window, so they are drawn from the start
                        // and scrollOffset is not added.
                        for (int i = 0; i < itemCount; i++) {
                            g.drawString(items[itemOrder[i]].name, 61, 89 + i * 20, 20);
                            if (1 == state) {
                                g.drawString(String.valueOf(items[itemOrder[i]].cost), 116, 89 + i * 20, 20);
                            } else if (2 == state) {
                                g.drawString(String.valueOf(items[itemOrder[i]].cost / 2), 116, 89 + i * 20, 20);
                            }
                            g.drawString(String.valueOf(items[itemOrder[i]].count), 136, 89 + i * 20, 20);
                        }
                    }
                    // The selected entry's description goes in the bottom bar. It is skipped for
                    // an empty list, where itemOrder has nothing to index.
                    if (itemCount > 0) {
                        g.drawString(items[itemOrder[scrollOffset + rowIndex]].description, 5, 301, 20);
                    }
                    Tools.drawAnimatedIcon(g, 48, 89 + rowIndex * 20, 0);
                    if (messageShown) {
                        // 显示信息
                        Tools.drawLabelBox(g, messages[messageIndex], 0, 0);
                    }
                    break;
            }
        } catch (Exception ex) {
            System.out.println("绘制商店失败" + ex.toString());
        }
    }

    /**
     * Keys -5, 53 and -22 confirm, -1 and 50 move up, -2 and 56 move down, and -21 goes back. What
     * each key does depends on state.
     */
    public final void handleKey(int keyCode) {
        // The key that dismisses a message is consumed here, so it neither moves the cursor nor
        // confirms.
        if (messageShown) {
            messageShown = false;
            return;
        }
        switch (state) {
            case 0:  // 选项菜单
                switch (keyCode) {
                    case -5:
                    case 53                                 // 数字键5确认
                            :
                    case -22:
                        switch (actionIndex) {
                            case 0: // 购买
                                // When buying from types 0 to 3, the list is the whole game array
                                // and itemOrder holds each item's id. Type 5 takes its list, count
                                // and order from getItemsByType with false.
                                switch (shopType) {
                                    case 0:
                                        items = game.skills;
                                        // The length is cast to byte, so lists must stay at or
                                        // below 127 entries to keep itemCount positive.
                                        itemCount = (byte) game.skills.length;
                                        itemOrder = new byte[itemCount];
                                        for (int i = 0; i < itemCount; i++) {
                                            itemOrder[i] = items[i].id;
                                        }
                                        break;
                                    case 1:
                                        items = game.enemies;
                                        itemCount = (byte) game.enemies.length;
                                        itemOrder = new byte[itemCount];
                                        for (int i = 0; i < itemCount; i++) {
                                            itemOrder[i] = items[i].id;
                                        }
                                        break;
                                    case 2:
                                        items = game.shopItems;
                                        itemCount = (byte) game.shopItems.length;
                                        itemOrder = new byte[itemCount];
                                        for (int i = 0; i < itemCount; i++) {
                                            itemOrder[i] = items[i].id;
                                        }
                                        break;
                                    case 3:
                                        items = game.bosses;
                                        itemCount = (byte) game.bosses.length;
                                        itemOrder = new byte[itemCount];
                                        for (int i = 0; i < itemCount; i++) {
                                            itemOrder[i] = items[i].id;
                                        }
                                        break;
                                    case 5:
                                        items = game.getItemsByType(5, false);
                                        itemCount = game.selectedCount;
                                        itemOrder = game.selectedIds;
                                        break;
                                }
                                // Every freshly loaded list opens at its first entry.
                                rowIndex = 0;
                                scrollOffset = 0;
                                state = 1;
                                break;
                            case 1: // 贩卖
                                switch (shopType) {
                                    case 0:
                                        // Selling lists come from the getAvailable calls, or from
                                        // getItemsByType with true for type 5. Their count and
                                        // order are taken from the game just below.
                                        items = game.getAvailableSkills();
                                        break;
                                    case 1:
                                        items = game.getAvailableEnemies();
                                        break;
                                    case 2:
                                        items = game.getAvailableShopItems();
                                        break;
                                    case 3:
                                        items = game.getAvailableBosses();
                                        break;
                                    case 5:
                                        items = game.getItemsByType(5, true);
                                        break;
                                }
                                // selectedCount and selectedIds are read after the listing call above; keep that
                                // order so they belong to the same listing as items.
                                itemCount = game.selectedCount;
                                itemOrder = game.selectedIds;
                                rowIndex = 0;
                                scrollOffset = 0;
                                state = 2;
                                break;
                            case 2: // 取消
                                // Cancel only raises the exit flag, and state stays 0.
                                exitRequested = true;
                                break;
                        }
                        break;
                    case -2:       // 向下
                    case 56:       //向下
                        // Steps 0, 1, 2 and then back to 0.
                        actionIndex++;
                        if (actionIndex > 2) {
                            actionIndex = 0;
                        }
                        break;
                    case -1:       // 向上方向键
                    case 50:       //向上数字键2
                        // actionIndex is a signed byte, so it reaches -1 and is reset to the last
                        // entry, 2.
                        actionIndex--;
                        if (actionIndex < 0) {
                            actionIndex = 2;
                        }
                        break;
                    // Back from the menu exits at once, the same as choosing cancel.
                    case -21:      // 返回
                        exitRequested = true;
                        break;
                }
                break;
            case 1:       // 选择商品，购买
            case 2:       // 选择商品，贩卖
                switch (keyCode) {
                    case -5:
                    case 53                                 // 数字键5确认
                            :
                    case -22: {
                        int x = 0;
                        switch (state) {
                            case 1:
                                // 购买
                                x = items[itemOrder[scrollOffset + rowIndex]].purchase();
                                switch (x) {
                                    case 0:
                                        messageIndex = 0;
                                        messageShown = true;
                                        return;
                                    case 1:
                                        messageIndex = 1;
                                        messageShown = true;
                                        break;
                                }
                                break;
                            case 2:
                                // 贩卖
                                items[itemOrder[scrollOffset + rowIndex]].sell();
                                // The entry has sold out and the list gets one shorter. A window
                                // showing the last six entries moves up one; otherwise a cursor on
                                // the last entry, not on row 0, moves up one row.
                                if (items[itemOrder[scrollOffset + rowIndex]].count <= 0) {
                                    if (itemCount > 6) {
                                        if (scrollOffset == itemCount - 6) {
                                            scrollOffset--;
                                        }
                                    } else if (rowIndex > 0 && rowIndex == itemCount - 1) {
                                        rowIndex--;
                                    }
                                    // The selling list is rebuilt from the game so that the
                                    // sold-out entry disappears, using the same source that opened
                                    // the list.
                                    switch (shopType) {
                                        case 0:
                                            items = game.getAvailableSkills();
                                            break;
                                        case 1:
                                            items = game.getAvailableEnemies();
                                            break;
                                        case 2:
                                            items = game.getAvailableShopItems();
                                            break;
                                        case 3:
                                            items = game.getAvailableBosses();
                                            break;
                                        case 5:
                                            items = game.getItemsByType(5, true);
                                            break;
                                    }
                                    itemCount = game.selectedCount;
                                    itemOrder = game.selectedIds;
                                }
                        }
                    }
                    break;
                    case -21:
                        // 返回
                        state = 0;
                        break;
                    case -2:       // 向下
                    case 56:       //向下
                        // Moving down in a long list first moves the cursor to row 5, then scrolls
                        // the window, and past the last entry wraps to the top. For example, with
                        // 8 entries, row 5 at offset 2 goes to row 0 at offset 0.
                        if (itemCount > 6) {
                            if (rowIndex < 5) {
                                rowIndex++;
                            } else {
                                if (scrollOffset < itemCount - 6) {
                                    scrollOffset++;
                                } else {
                                    rowIndex = 0;
                                    scrollOffset = 0;
                                }
                            }
                        } else {
                            // In a short list the cursor wraps past the last entry: with 3
                            // entries, row 2 goes to row 0.
                            rowIndex++;
                            if (rowIndex > itemCount - 1) {
                                rowIndex = 0;
                            }
                        }
                        break;
                    case -1:       // 向上方向键
                    case 50:       //向上数字键2
                        // Moving up in a long list mirrors moving down. For example, with 8
                        // entries, row 0 at offset 0 jumps to row 5 at offset 2, which is the last
                        // entry.
                        if (itemCount > 6) {
                            if (rowIndex > 0) {
                                rowIndex--;
                            } else {
                                if (scrollOffset > 0) {
                                    scrollOffset--;
                                } else {
                                    rowIndex = 5;
                                    scrollOffset = (byte) (itemCount - 6);
                                }
                            }
                        } else {
                            // With 4 entries, moving up from row 0 goes to row 3.
                            rowIndex--;
                            if (rowIndex < 0) {
                                rowIndex = (byte) (itemCount - 1);
                            }
                        }
                        break;
                }
                break;
        }
    }
}
