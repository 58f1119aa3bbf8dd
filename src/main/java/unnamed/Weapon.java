package unnamed;

/**
 ***************************************************************************
 * 武器 / Weapon *
 ***************************************************************************
 */
public final class Weapon extends Item {

    public short attackPower;

    public Weapon() {
    }

    /**
     * Raises the count of the previously equipped entry in game.skills, lowers this item's count,
     * then stores id as the weapon index. Returns 0 on every path.
     */
    public final int tryEquip(CharacterData character) {
        try {
            if (character.weaponIndex != -1) {
                character.game.skills[character.weaponIndex].count++;
            }
            count--;
            character.weaponIndex = id;
        } catch (Exception e) {
            System.out.println("装备武器失败" + e.toString());
            return 0;
        }
        return 0;
    }
}
