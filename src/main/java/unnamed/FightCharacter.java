/*
 * Draws and animates one party member in battle from a shared sprite sheet, and runs its attack,
 * hit, magic, item and flee sequences as a byte state machine. column picks the screen slot
 * through frameX, frameY and textX, while row picks both the sheet row and the entry in
 * game.players. The caller sets state and its inputs (damage, skillId, slotIndex, itemIndex,
 * itemTarget), then calls update once per tick and draw once per frame. The magic and item
 * sequences share effect state with BattleScene through game.infoPanel and
 * BattleScene.attackStats.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle sprite for one party member, driven by state. draw renders the current state each frame
 * and update advances it, returning 1 once an action has finished. State 6 is entered when damage
 * takes hero.hp to 0.
 */
public final class FightCharacter {
    /**
     * Shared by every instance: the first constructor loads it, and release sets it back to null
     * so that a later constructor loads it again.
     */
    public static Image image;
    /**
     * Screen position of the 48x48 sprite for each column, so column must be 0 to 2; column 1
     * draws at (32, 110).
     */
    private static final byte[] frameX = {0, 32, 0};
    private static final short[] frameY = {68, 110, 162};
    /**
     * Added to the sprite position only in state 2, where update toggles offsetX between 3 and 0
     * to shake the sprite.
     */
    public byte offsetX;
    public byte offsetY;
    /**
     * x of the name, hp and mp text for each column.
     */
    private static final short[] textX = {56, 116, 176};
    /**
     * Y positions of the three text lines: name, hero.hp, hero.mp.
     */
    private static final short[] textY = {240, 260, 280};
    /**
     * Sheet cell numbers for the idle loop, each held for two frames; the source x is the cell
     * number times 48.
     */
    private static final byte[] walkFrames = {0, 0, 1, 1};
    public byte frameIndex;
    /**
     * Attack cells for state 1, each held for two updates, so an attack lasts six updates.
     */
    private static final byte[] attackFrames = {0, 0, 2, 2, 3, 3};
    /**
     * Equal to cell 0, and used as the fixed cell while being hit in state 2.
     */
    private static final byte castFrame = walkFrames[0];
    private byte attackIndex;
    /**
     * Tick counter: it cycles 0, 1, 2 in state 1 and counts the shake ticks in state 2.
     */
    private byte counter;
    /**
     * lastState receives the state that just finished, and returnState holds the state to go back
     * to, which is set to 0 before each return.
     */
    public byte lastState;
    public byte returnState;
    public byte state;
    public byte pendingAction;
    public byte nextBattleState;
    /**
     * Index into infoPanel.enemies for the magic in state 3.
     */
    public byte slotIndex;
    /**
     * Column of the ally who receives the item in state 4.
     */
    public byte itemTarget;
    /**
     * Index into game.items for state 4.
     */
    public byte itemIndex;
    /**
     * Index into game.magics for state 3.
     */
    public byte skillId;
    private AppMidlet game;
    /**
     * Sheet row (source y = row * 48) and index into game.players.
     */
    public byte row;
    public byte column;
    public CharacterData hero;
    /**
     * Amount taken from hero.hp at the end of state 2.
     */
    public int damage;
    /**
     * Digits of the rising damage number, filled by update in state 2 and read by draw together
     * with digitCount, digitX and digitY.
     */
    public int[] damageDigits;
    public byte digitCount;
    public short digitY;
    public short digitX;
    /**
     * False during the shake phase of state 2, and true while the damage number rises.
     */
    public boolean showingHit;
    /**
     * When true, draw overlays BattleScene.attackStats at this sprite's position.
     */
    public boolean showEffect;

    public FightCharacter(AppMidlet app) {
        try {
            this.game = app;
            // Only the first instance loads the sheet; if loading fails, the error is printed and
            // image stays null.
            if (image == null) {
                image = Tools.loadImage("/image/fight.png");
            }
            this.state = 0;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("创建战斗角色失败   ").append(e.toString()).toString());
        }
    }

    public final void draw(Graphics g) {
        try {
            // Members whose inParty is 0 draw nothing, not even their text.
            if (this.game.players[this.row].inParty == 0) {
                return;
            }
            switch (this.state) {
                case 0:
                case 5:
                    // Idle loop for states 0 and 5: for example, frameIndex 2 gives walkFrames[2]
                    // = 1, which is source x 48. frameIndex advances here in draw, so the loop
                    // runs at the frame rate.
                    Tools.drawImagePart(g, frameX[this.column], frameY[this.column], 48, 48, walkFrames[this.frameIndex] * 48, this.row * 48, image);
                    this.frameIndex = (byte) (this.frameIndex + 1);
                    if (this.frameIndex >= walkFrames.length) {
                        this.frameIndex = 0;
                        break;
                    }
                    break;
                case 1:
                    // Attack pose drawn 16 px to the right; attackIndex 2 gives cell 2, which is
                    // source x 96.
                    Tools.drawImagePart(g, frameX[this.column] + 16, frameY[this.column], 48, 48, attackFrames[this.attackIndex] * 48, this.row * 48, image);
                    break;
                case 2:
                    // Shifted by offsetX and offsetY, with the damage number drawn on top once
                    // showingHit is set.
                    Tools.drawImagePart(g, frameX[this.column] + this.offsetX, frameY[this.column] + this.offsetY, 48, 48, castFrame * 48, this.row * 48, image);
                    if (this.showingHit) {
                        Tools.drawNumber(g, this.digitX, this.digitY, this.digitCount, this.damageDigits, BattleScene.numberImage1, true);
                        break;
                    }
                    break;
                case 3:
                    // Magic pose: cell 0 is held and shifted 16 px to the right, like the attack.
                    Tools.drawImagePart(g, frameX[this.column] + 16, frameY[this.column], 48, 48, attackFrames[0] * 48, this.row * 48, image);
                    break;
                case 4:
                    // Item use: cell 0 at the normal position.
                    Tools.drawImagePart(g, frameX[this.column], frameY[this.column], 48, 48, attackFrames[0] * 48, this.row * 48, image);
                    break;
                case 6:
                    // Source x 192 is cell 4.
                    Tools.drawImagePart(g, frameX[this.column], frameY[this.column], 48, 48, 192, this.row * 48, image);
                    break;
                case 7:
                    // Same idle loop as state 0, with an animated icon drawn to the right of the
                    // sprite at half its height.
                    Tools.drawImagePart(g, frameX[this.column], frameY[this.column], 48, 48, walkFrames[this.frameIndex] * 48, this.row * 48, image);
                    Tools.drawAnimatedIcon(g, frameX[this.column] + 48, frameY[this.column] + 24, 1);
                    this.frameIndex = (byte) (this.frameIndex + 1);
                    if (this.frameIndex >= walkFrames.length) {
                        this.frameIndex = 0;
                        break;
                    }
                    break;
                case 10:
                    Tools.drawImagePart(g, frameX[this.column], frameY[this.column], 48, 48, walkFrames[this.frameIndex] * 48, this.row * 48, image);
                    this.frameIndex = (byte) (this.frameIndex + 1);
                    if (this.frameIndex >= walkFrames.length) {
                        this.frameIndex = 0;
                        break;
                    }
                    break;
            }
            // The overlay uses a 48x32 area at the sprite's unshifted position.
            if (this.showEffect) {
                BattleScene.attackStats.draw(g, frameX[this.column], frameY[this.column], 48, 32);
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT; the rows come from textY and the x from
            // textX[column].
            g.setColor(0);
            g.drawString(this.hero.name, textX[this.column], textY[0], 20);
            g.drawString(String.valueOf(this.hero.hp), textX[this.column], textY[1], 20);
            g.drawString(String.valueOf(this.hero.mp), textX[this.column], textY[2], 20);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("绘制战斗角色失败：  ").append(e.toString()).toString());
        }
    }

    public final int update() {
        // Stays 0 for states with no sequence (0, 5, 6 and 7) and on ticks where a sequence is
        // still running.
        int result = 0;
        try {
            switch (this.state) {
                case 1:
                    byte counter = this.counter;
                    if (counter < 2) {
                        this.counter = (byte) (counter + 1);
                    } else {
                        this.counter = 0;
                    }
                    // attackIndex goes from 1 to 5; on the sixth update it passes 5, wraps to 0
                    // and the action ends.
                    this.attackIndex = (byte) (this.attackIndex + 1);
                    if (this.attackIndex > attackFrames.length - 1) {
                        this.attackIndex = 0;
                        result = 1;
                        this.lastState = this.state;
                        this.returnState = 0;
                        this.state = this.returnState;
                        break;
                    }
                    break;
                case 2:
                    // Shake phase: counter ticks 1, 2, 3, 4, and at 4 it resets to 0 and the
                    // number is set up, so the shake lasts four updates.
                    if (!this.showingHit) {
                        this.counter = (byte) (this.counter + 1);
                        if (this.counter > 3) {
                            this.counter = 0;
                            this.showingHit = true;
                            this.damageDigits = null;
                            // The digit count and x are picked by magnitude so that the number
                            // sits roughly centred over the 48 px sprite; for example, damage 250
                            // gives 3 digits at frameX + 7. For damage below 1 no branch matches,
                            // and digitCount and digitX keep their previous values.
                            if (this.damage >= 10000) {
                                this.digitCount = 5;
                                this.digitX = (short) (frameX[this.column] - 16);
                            } else if (this.damage >= 1000) {
                                this.digitCount = 4;
                                this.digitX = (short) (frameX[this.column] - 10);
                            } else if (this.damage >= 100) {
                                this.digitCount = 3;
                                this.digitX = (short) (frameX[this.column] + 7);
                            } else if (this.damage >= 10) {
                                this.digitCount = 2;
                                this.digitX = (short) (frameX[this.column] + 10);
                            } else if (this.damage >= 1) {
                                this.digitCount = 1;
                                this.digitX = (short) (frameX[this.column] + 14);
                            }
                            this.damageDigits = Tools.splitDigits(this.damage);
                            // The number starts 38 px below frameY and rises 4 px per update (38,
                            // 34, ..., 2, -2), so it rises for ten updates and the eleventh
                            // applies the damage.
                            this.digitY = (short) ((frameY[this.column] + 48) - 10);
                        }
                        // counter values 1, 2, 3 give offsets 0, 3, 0, and the reset to 0 gives 3.
                        if (this.counter % 2 == 0) {
                            this.offsetX = 3;
                            break;
                        } else {
                            this.offsetX = 0;
                            break;
                        }
                    } else if (this.digitY > frameY[this.column]) {
                        this.digitY = (short) (this.digitY - 4);
                        break;
                    } else {
                        // Damage is applied only after the number has finished rising. hp is
                        // clamped at 0 and the sprite moves to state 6; otherwise it goes back to
                        // 0.
                        this.showingHit = false;
                        CharacterData characterData = this.hero;
                        characterData.hp -= this.damage;
                        if (this.hero.hp <= 0) {
                            this.hero.hp = 0;
                            this.state = (byte) 6;
                        } else {
                            this.state = 0;
                        }
                        return 1;
                    }
                case 3:
                    // showEffect on the enemy slot makes the setup run once. The first update picks
                    // magics[skillId] as the shared attackStats and takes its mpCost from
                    // hero.mp. Later updates only advance it until it returns 1.
                    if (!this.game.infoPanel.enemies[this.slotIndex].showEffect) {
                        BattleScene.attackStats = this.game.magics[this.skillId];
                        this.game.infoPanel.enemies[this.slotIndex].showEffect = true;
                        CharacterData characterData2 = this.hero;
                        characterData2.mp -= BattleScene.attackStats.mpCost;
                        break;
                    } else if (1 == BattleScene.attackStats.advance()) {
                        result = 1;
                        this.game.infoPanel.enemies[this.slotIndex].showEffect = false;
                        this.lastState = this.state;
                        this.returnState = 0;
                        this.state = this.returnState;
                        break;
                    }
                    break;
                case 4:
                    // infoPanel.extraCounter is the item phase: 0 plays the effect animation and 1
                    // raises the restored amount.
                    switch (this.game.infoPanel.extraCounter) {
                        case 0:
                            if (!this.game.infoPanel.showEffect) {
                                // The shown value is hpRestore when positive, else mpRestore.
                                if (this.game.items[this.itemIndex].hpRestore > 0) {
                                    this.game.infoPanel.effectHeight = this.game.items[this.itemIndex].hpRestore;
                                } else {
                                    this.game.infoPanel.effectHeight = this.game.items[this.itemIndex].mpRestore;
                                }
                                this.game.infoPanel.showEffect = true;
                                // itemTarget is the target's column, used both for screen position
                                // and as the index into infoPanel.party.
                                this.game.infoPanel.effectX = (short) (frameX[this.itemTarget] + 8);
                                this.game.infoPanel.effectY = (short) (frameY[this.itemTarget] + 8);
                                // property.png is loaded again on each item use, because it is
                                // dropped after the animation; the break only leaves the switch.
                                if (this.game.infoPanel.effectImage == null) {
                                    this.game.infoPanel.effectImage = Tools.loadImage("/image/property.png");
                                    break;
                                }
                            } else {
                                BattleScene fightInfo = this.game.infoPanel;
                                // The effect runs for three updates, after which its image and
                                // pixels are dropped and System.gc() is called before the number
                                // is laid out.
                                fightInfo.effectFrameIndex++;
                                if (this.game.infoPanel.effectFrameIndex >= 3) {
                                    this.game.infoPanel.effectFrameIndex = 0;
                                    this.game.infoPanel.effectPixels = null;
                                    this.game.infoPanel.effectImage = null;
                                    System.gc();
                                    // Same layout as the damage number, with effectWidth holding
                                    // the digit count; for example, 1500 gives 4 digits at frameX
                                    // - 10.
                                    if (this.game.infoPanel.effectHeight >= 10000) {
                                        this.game.infoPanel.effectWidth = 5;
                                        this.game.infoPanel.effectX = (short) (frameX[this.itemTarget] - 16);
                                    } else if (this.game.infoPanel.effectHeight >= 1000) {
                                        this.game.infoPanel.effectWidth = 4;
                                        this.game.infoPanel.effectX = (short) (frameX[this.itemTarget] - 10);
                                    } else if (this.game.infoPanel.effectHeight >= 100) {
                                        this.game.infoPanel.effectWidth = 3;
                                        this.game.infoPanel.effectX = (short) (frameX[this.itemTarget] + 7);
                                    } else if (this.game.infoPanel.effectHeight >= 10) {
                                        this.game.infoPanel.effectWidth = 2;
                                        this.game.infoPanel.effectX = (short) (frameX[this.itemTarget] + 10);
                                    } else if (this.game.infoPanel.effectHeight >= 1) {
                                        this.game.infoPanel.effectWidth = 1;
                                        this.game.infoPanel.effectX = (short) (frameX[this.itemTarget] + 14);
                                    }
                                    this.game.infoPanel.effectPixels = Tools.splitDigits(this.game.infoPanel.effectHeight);
                                    // Starts 32 px below frameY, with effectScale as the stop
                                    // line, so at 4 px per update it rises for eight updates and
                                    // the ninth applies the item.
                                    this.game.infoPanel.effectY = (short) (frameY[this.itemTarget] + 32);
                                    this.game.infoPanel.effectScale = frameY[this.itemTarget];
                                    this.game.infoPanel.showEffect = false;
                                    this.game.infoPanel.showSecondEffect = true;
                                    this.game.infoPanel.extraCounter = (byte) 1;
                                    break;
                                }
                            }
                            break;
                        case 1:
                            if (this.game.infoPanel.effectY > this.game.infoPanel.effectScale) {
                                this.game.infoPanel.effectY = (short) (this.game.infoPanel.effectY - 4);
                                break;
                            } else {
                                // The item is applied to the target only after the number reaches
                                // its stop point. The stock was already taken when the item was
                                // chosen, and tryEquip takes one more, so that one is given back.
                                this.game.items[this.itemIndex].count++;
                                this.game.items[this.itemIndex].tryEquip(this.game.infoPanel.party[this.itemTarget].hero);
                                this.game.infoPanel.showSecondEffect = false;
                                this.game.infoPanel.extraCounter = 0;
                                // A target in state 6 whose hp is above 0 after the item goes
                                // back to state 0.
                                if (this.game.infoPanel.party[this.itemTarget].state == 6 && this.game.infoPanel.party[this.itemTarget].hero.hp > 0) {
                                    this.game.infoPanel.party[this.itemTarget].state = 0;
                                }
                                this.lastState = this.state;
                                this.returnState = 0;
                                this.state = this.returnState;
                                return 1;
                            }
                    }
                    break;
                case 10:
                    if (!this.game.infoPanel.fleeing) {
                        // Flee roll: a random value of 0 sets fleeResult to 0 and anything else
                        // sets it to 1; when infoPanel.scripted is set, the result is forced to 1.
                        int random = Tools.randomInt(2);
                        if (this.game.infoPanel.scripted) {
                            random = 1;
                        }
                        if (random == 0) {
                            this.game.infoPanel.fleeResult = 0;
                        } else {
                            this.game.infoPanel.fleeResult = 1;
                        }
                        // Once fleeing is set, later updates skip the roll and return 1.
                        this.game.infoPanel.fleeing = true;
                        break;
                    }
                    return 1;
            }
        } catch (Exception e) {
            // Errors are printed, and update returns result as set so far.
            System.out.println(new StringBuffer().append("更新战斗角色失败：  ").append(e.toString()).toString());
        }
        return result;
    }

    public final void release() {
        // Clears the sheet shared by every instance, not just this one.
        image = null;
        this.hero = null;
    }
}
