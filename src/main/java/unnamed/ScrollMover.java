package unnamed;

public final class ScrollMover extends Item {

    public short hpRestore; // amount added to character.hp
    public short mpRestore; // amount added to character.mp

    @Override
    public final int tryEquip(CharacterData character) {
        if (this.kind == 4)
            return -1;
        character.hp = (short) (character.hp + this.hpRestore);
        character.mp = (short) (character.mp + this.mpRestore);
        // Clamps upward only: hp 100 with hpRestore 8 and maxHp 104 gives 104.
        if (character.hp > character.maxHp)
            character.hp = character.maxHp;
        if (character.mp > character.maxMp)
            character.mp = character.maxMp;
        if (this.kind == 0)
            return this.hpRestore;
        if (this.kind == 1) {
            return this.mpRestore;
        }
        --this.count;
        return 0;
    }
}
