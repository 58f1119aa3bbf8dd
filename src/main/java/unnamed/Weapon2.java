/*
 * Equips itself into a character's accessory slot.
 */
package unnamed;

public final class Weapon2 extends Item
{
	public short maxHpBonus;
	public short maxMpBonus;
	public short attackBonus;
	public short defenseBonus;
	public short magicAttackBonus;
	public short magicDefenseBonus;

	public final int tryEquip(CharacterData character)
	{
		try
		{
			if(character.accessoryIndex != -1)
			{
				// A filled slot first returns one unit to the bosses entry at the old index. The
				// method returns 0 every time, even after an exception.
				character.game.bosses[character.accessoryIndex].count++;
			}
			--this.count;
			character.accessoryIndex = this.id;
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer().append("装备武器失败").append(e.toString()).toString());
		}

		return 0;
	}
}
