package unnamed;

public final class ScrollMover extends Item {

    public short hpRestore; // amount added to character.drawX
    public short mpRestore; // amount added to character.drawY

    @Override
    public final int tryEquip(CharacterData character) {
        if (this.kind == 4)
            return -1;
        character.drawX = (short) (character.drawX + this.hpRestore);
        character.drawY = (short) (character.drawY + this.mpRestore);
        // Clamps upward only: drawX 100 with dx 8 and x 104 gives 104.
        if (character.drawX > character.x)
            character.drawX = character.x;
        if (character.drawY > character.y)
            character.drawY = character.y;
        if (this.kind == 0)
            return this.hpRestore;
        if (this.kind == 1) {
            return this.mpRestore;
        }
        --this.count;
        return 0;
    }
}
