/*
 * Draws one NPC as a 16x32 cell from a sprite sheet that all instances share. The first
 * constructor loads /image/npc.png and later ones reuse it; unloadSprite() clears it, so the next
 * constructor loads it again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 ***************************************************************************
 * 绘制NPC *
 ***************************************************************************
 */
public final class Npc {

    public short x;
    public short y;
    public byte direction;
    /**
     * * 动画方向 *
     */
    public byte animRow;
    public byte index;
    public byte savedAnimRow;
    public static Image sprite;
    public byte frame;
    public String name;
    /**
     * Static, so it refers to the app passed to the most recent constructor.
     */
    public static AppMidlet game;

    public Npc(AppMidlet app) {
        game = app;
        try {
            if (sprite == null) {
                sprite = Tools.loadImage("/image/npc.png");
            }
        } catch (Exception e) {
            System.out.println("加载NPC图像失败" + e.toString());
        }
    }

    public final void draw(Graphics g, int camX, int camY) {
        try {
            // An NPC whose entry in GameData.slotCounts is 1 is not drawn.
            if (GameData.slotCounts[index] == 1) {
                return;
            }
            // Screen position is world position minus the camera plus the Tools offsets: x 100,
            // camX 40 and offsetX 8 give 68. Source x adds direction and frame in steps of 16.
            Tools.drawImagePart(g, (x - camX) + Tools.offsetX, (y - camY)
                    + Tools.offsetY, 16, 32, direction * 16 + frame * 16, animRow
                    * 32, sprite);
        } catch (Exception e) {
            System.out.println("绘制NPC失败" + e.toString());
        }
    }

    public static void unloadSprite() {
        sprite = null;
    }
}
