package unnamed;

/**
 ***************************************************************************
 * 角色数据 / Character *
 ***************************************************************************
 */
public final class CharacterData {

    public String name;
    public String description;
    /**
     * * 角色称号 *
     */
    public String title;
    /**
     * * 角色等级 *
     */
    public byte level;
    public int exp;
    /**
     * * 角色初始状态 *
     */
    public byte unlocked;
    /**
     * * 所属职业 *
     */
    public byte job;
    public byte faction;
    public byte facing;
    /**
     * * 武器索引。如果为-1则表示未装备 *
     */
    public byte weaponIndex;
    /**
     * * 防具索引。如果为-1则表示未装备 *
     */
    public byte armorIndex;
    /**
     * * 盾牌索引。如果为-1则表示未装备 *
     */
    public byte shieldIndex;
    /**
     * * 护身符索引。如果为-1则表示未装备 *
     */
    public byte accessoryIndex;
    public String weaponName, armorName, shieldName, accessoryName;
    public short baseX, baseY, x, y, offsetX, drawX, drawY;
    public short armorBaseX, armorOffsetY, weaponOffsetY;
    public short weaponX, weaponY;
    public short armorX, armorY, shieldOffset;
    public byte[] saveData;
    public static int instanceCount;
    public AppMidlet game;

    public CharacterData(AppMidlet app) {
        game = app;
    }

    /**
     * Rebuilds position and equipment values from the base fields. An index of -1 means nothing is
     * equipped and shows "没有". Weapon, armor, shield and accessory indexes read game.skills,
     * enemies, shopItems and bosses.
     */
    public final void refresh() {
        try {
            x = baseX;
            y = baseY;
            if (weaponIndex == -1) {
                weaponName = "没有";
                armorX = armorBaseX;
                armorY = weaponOffsetY;
            } else {
                weaponName = game.skills[weaponIndex].name;
                // The sum is cast to short and wraps above 32767.
                armorX = (short) (game.skills[weaponIndex].attackPower + armorBaseX);
                armorY = (short) (game.skills[weaponIndex].attackPower + weaponOffsetY);
            }
            if (armorIndex == -1) {
                armorName = "没有";
                weaponX = armorOffsetY;
                weaponY = weaponOffsetY;
            } else {
                armorName = game.enemies[armorIndex].name;
                weaponX = (short) (game.enemies[armorIndex].defense + armorOffsetY);
                weaponY = (short) (game.enemies[armorIndex].magicDefense + weaponOffsetY);
            }
            if (shieldIndex == -1) {
                shieldName = "没有";
            } else {
                shieldName = game.shopItems[shieldIndex].name;
            }
            if (accessoryIndex == -1) {
                accessoryName = "没有";
                x = baseX;
                y = baseY;
            } else {
                accessoryName = game.bosses[accessoryIndex].name;
                x = (short) (game.bosses[accessoryIndex].maxHpBonus + baseX);
                y = (short) (game.bosses[accessoryIndex].maxMpBonus + baseY);
                weaponX += (short) game.bosses[accessoryIndex].defenseBonus;
                weaponY += (short) game.bosses[accessoryIndex].magicDefenseBonus;
                armorX += (short) game.bosses[accessoryIndex].attackBonus;
                armorY += (short) game.bosses[accessoryIndex].magicAttackBonus;
            }
        } catch (Exception e) {
            System.out.println("角色初始化失败" + e.toString());
        }
    }

    /**
     * refresh() does not touch drawX/drawY. Call this after it to move the drawn position.
     */
    public final void syncPosition() {
        drawX = x;
        drawY = y;
    }
}
