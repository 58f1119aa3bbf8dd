/*
 * Equipping puts this item's id into hero.shieldIndex. Any item already there gets one count back
 * in game.shopItems, this item's count drops by one, and tryEquip returns 0 either way.
 */
package unnamed;

public final class Weapon3 extends Item {
    public short attackPower;

    @Override
    public final int tryEquip(CharacterData hero) {
        try {
            if (hero.shieldIndex != -1) {
                hero.game.shopItems[hero.shieldIndex].count = (byte) (hero.game.shopItems[hero.shieldIndex].count + 1);
            }
            this.count = (byte) (this.count - 1);
            hero.shieldIndex = this.id;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("装备武器失败").append(e.toString()).toString());
        }
        return 0;
    }
}
