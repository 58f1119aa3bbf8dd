package unnamed;

public final class ScrollMover extends Item {

    public short dx; // amount added to character.drawX
    public short dy; // amount added to character.drawY

    @Override
    public final int tryEquip(CharacterData character) {
        if (this.maxLevel == 4)
            return -1;
        character.drawX = (short) (character.drawX + this.dx);
        character.drawY = (short) (character.drawY + this.dy);
        // Clamps upward only: drawX 100 with dx 8 and x 104 gives 104.
        if (character.drawX > character.x)
            character.drawX = character.x;
        if (character.drawY > character.y)
            character.drawY = character.y;
        if (this.maxLevel == 0)
            return this.dx;
        if (this.maxLevel == 1) {
            return this.dy;
        }
        --this.level;
        return 0;
    }
}
