package unnamed;

/**
 * Item held through hero.shieldIndex, where -1 means none.
 */
public final class Weapon3 extends Item {
    public short attackPower;

    @Override
    public final int tryEquip(CharacterData hero) {
        try {
            if (hero.shieldIndex != -1) {
                hero.game.shopItems[hero.shieldIndex].level = (byte) (hero.game.shopItems[hero.shieldIndex].level + 1);
            }
            this.level = (byte) (this.level - 1);
            hero.shieldIndex = this.kind;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("装备武器失败").append(e.toString()).toString());
        }
        return 0;
    }
}
