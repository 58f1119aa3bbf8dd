/*
 * Holds one character's raw stats and equipment indexes, and derives combat values from them.
 * refresh() rebuilds maxHp, maxMp, attacks and defenses from the base fields plus the table
 * entries that the four index fields select in the shared AppMidlet, where -1 means an empty slot.
 * rest() then copies the results into hp and mp.
 */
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
     * * 角色编号 *
     */
    public byte index;
    public int nextLevelExp;
    /**
     * * 技能数目 *
     */
    public byte skillCount;
    /**
     * * 所属职业 *
     */
    public byte job;
    public byte level;
    public byte inParty;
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
    public short baseMaxHp, baseMaxMp, maxHp, maxMp, speed, hp, mp;
    public short strength, stamina, magicPower;
    public short physicalDefense, magicDefense;
    public short physicalAttack, magicAttack, exp;
    public byte[] skillIds;
    /**
     * Static, so one money total is shared by every CharacterData instance.
     */
    public static int money;
    /**
     * Supplies the skills, enemies, shopItems and bosses tables that refresh() reads by index.
     */
    public AppMidlet game;

    public CharacterData(AppMidlet app) {
        game = app;
    }

    /**
     * Rebuilds the derived values from the base fields on each call rather than adjusting them, so
     * repeated calls do not stack bonuses. If an index is out of range, the catch prints the error
     * and fields keep whatever was set before the throw.
     */
    public final void refresh() {
        try {
            maxHp = baseMaxHp;
            maxMp = baseMaxMp;
            if (weaponIndex == -1) {
                weaponName = "没有";
                physicalAttack = strength;
                magicAttack = magicPower;
            } else {
                weaponName = game.skills[weaponIndex].name;
                // Sums are cast to short and wrap past 32767. Example: attackPower 12 with
                // strength 20 gives physicalAttack 32.
                physicalAttack = (short) (game.skills[weaponIndex].attackPower + strength);
                magicAttack = (short) (game.skills[weaponIndex].attackPower + magicPower);
            }
            if (armorIndex == -1) {
                armorName = "没有";
                physicalDefense = stamina;
                magicDefense = magicPower;
            } else {
                armorName = game.enemies[armorIndex].name;
                physicalDefense = (short) (game.enemies[armorIndex].defense + stamina);
                magicDefense = (short) (game.enemies[armorIndex].magicDefense + magicPower);
            }
            // Only the shield's name is read; the shield adds nothing to any stat here.
            if (shieldIndex == -1) {
                shieldName = "没有";
            } else {
                shieldName = game.shopItems[shieldIndex].name;
            }
            if (accessoryIndex == -1) {
                accessoryName = "没有";
                maxHp = baseMaxHp;
                maxMp = baseMaxMp;
            } else {
                // Must run after the weapon and armor blocks because it adds to their results with
                // +=. With attackBonus 5, the physicalAttack of 32 above becomes 37.
                accessoryName = game.bosses[accessoryIndex].name;
                maxHp = (short) (game.bosses[accessoryIndex].maxHpBonus + baseMaxHp);
                maxMp = (short) (game.bosses[accessoryIndex].maxMpBonus + baseMaxMp);
                physicalDefense += game.bosses[accessoryIndex].defenseBonus;
                magicDefense += game.bosses[accessoryIndex].magicDefenseBonus;
                physicalAttack += game.bosses[accessoryIndex].attackBonus;
                magicAttack += game.bosses[accessoryIndex].magicAttackBonus;
            }
        } catch (Exception e) {
            System.out.println("角色初始化失败" + e.toString());
        }
    }

    /**
     * refresh() does not touch hp/mp. Call this after it to fill them up to maxHp/maxMp.
     */
    public final void rest() {
        hp = maxHp;
        mp = maxMp;
    }
}
