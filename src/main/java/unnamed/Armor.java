package unnamed;

/**
 ***************************************************************************
 * 防具 / Armor *
 ***************************************************************************
 */
public final class Armor extends Item {

    public short defense;
    public short magicDefense;

    public Armor() {
    }

    /**
     * Raises the count of the previously equipped entry in game.enemies, lowers this item's count,
     * then stores id as the armor index. Returns 0 on every path.
     */
    public final int tryEquip(CharacterData character) {
        try {
            if (character.armorIndex != -1) {
                character.game.enemies[character.armorIndex].count++;
            }
            count--;
            character.armorIndex = id;
        } catch (Exception e) {
            System.out.println("装备防具失败" + e.toString());
            return 0;
        }
        return 0;
    }
}
