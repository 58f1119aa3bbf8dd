/*
 * Tracks one item's stock and price, and moves units and the shared CharacterData.money between
 * the shop, the inventory and a character's equipment slots.
 */
package unnamed;

/**
 * count is the stock of this item, capped at 99 by purchase and addOne.
 */
public class Item
{
	public byte id;
	public byte count;
	public short cost;
	public byte kind;
	public byte level;
	public String name;
	public String description;

	/**
	 * The base version changes nothing and returns -1; subclasses such as Weapon2 equip
	 * themselves.
	 */
	public int tryEquip(CharacterData character)
	{
		return -1;
	}

	/**
	 * Slots 0 to 3 clear weaponIndex, armorIndex, shieldIndex and accessoryIndex. A filled slot
	 * returns one unit to this item's count. Returns -1, or 0 if an exception was caught.
	 */
	public final int unequipSlot(CharacterData character, int slot)
	{
		try
		{
			switch(slot)
			{
				case 0:
					if(character.weaponIndex != -1)
					{
						++this.count;
						character.weaponIndex = -1;
					}
					break;
				case 1:
					if(character.armorIndex != -1)
					{
						++this.count;
						character.armorIndex = -1;
					}
					break;
				case 2:
					if(character.shieldIndex != -1)
					{
						++this.count;
						character.shieldIndex = -1;
					}
					break;
				case 3:
					if(character.accessoryIndex != -1)
					{
						++this.count;
						character.accessoryIndex = -1;
					}
			}
			return -1;
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer().append("卸载装备失败").append(e.toString()).toString());
			return 0;
		}
	}

	/**
	 * Returns 0 when money is below cost, 1 at the cap and 2 after buying. For example, money 100
	 * and cost 30 leave 70.
	 */
	public final int purchase()
	{
		byte result = 0;
		if(CharacterData.money < this.cost)
		{
			result = 0;
		}
		else if(99 == this.count)
		{
			result = 1;
		}
		else
		{
			result = 2;
			CharacterData.money -= this.cost;
			++this.count;
		}
		return result;
	}

	/**
	 * Returns 0 when there is nothing to sell; otherwise it refunds half the cost rounded down (22
	 * for cost 45) and returns -1.
	 */
	public final int sell()
	{
		byte result = -1;
		if(this.count <= 0)
		{
			result = 0;
		}
		else
		{
			--this.count;
			CharacterData.money += this.cost / 2;
		}
		return result;
	}

	/**
	 * Returns 1 at the cap of 99, otherwise 2 after raising count.
	 */
	public final int addOne()
	{
		byte result = 0;
		if(99 == this.count)
		{
			result = 1;
		}
		else
		{
			result = 2;
			++this.count;
		}
		return result;
	}
}
