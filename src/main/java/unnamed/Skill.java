/*
 * Plays a skill's animation inside a box from a horizontal strip of frames. Repeated advance()
 * calls load the image, step through the frames and then free it, returning 1 once finished;
 * draw() shows a frame only while state is 1. icon and game are static, so every Skill shares one
 * loaded image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 ***************************************************************************
 * 技能动画 / Skill *
 ***************************************************************************
 */
public final class Skill {

    public String name, description, imagePath;
    public static Image icon;
    public byte id;
    public byte targetType;
    public short mpCost;
    public short power;
    public byte rows, columns;
    public byte frame, row;
    /**
     * * 单格宽度 *
     */
    public byte frameWidth;
    /**
     * * 单格高度 *
     */
    public byte frameHeight;
    public static AppMidlet game;
    public byte state;

    public Skill(AppMidlet app) {
        game = app;
    }

    /**
     * Centres the frame in the box by half the size difference: a 48 px frame in a 32 px box gives
     * adjustX -8, and a 16 px frame gives +8. Frames are always read from source y 0.
     */
    public final void draw(Graphics g, int x, int y,
            int boxWidth, int boxHeight) {
        try {
            int adjustX = 0, adjustY = 0;
            if (frameWidth > boxWidth) {
                adjustX = -Math.abs((frameWidth - boxWidth) / 2);
            } else if (frameWidth < boxWidth) {
                adjustX = Math.abs((frameWidth - boxWidth) / 2);
            }
            if (frameHeight > boxHeight) {
                adjustY = -Math.abs((frameHeight - boxHeight) / 2);
            } else if (frameHeight < boxHeight) {
                adjustY = Math.abs((frameHeight - boxHeight) / 2);
            }
            switch (state) {
                case 1:
                    Tools.drawImagePart(g, x + adjustX, y + adjustY,
                            frameWidth, frameHeight, frame * frameWidth, 0, icon);
                    break;
            }
        } catch (Exception e) {
            System.out.println("绘制技能失败" + e.toString());
        }
    }

    /**
     * State 0 loads the image and starts screen shake. State 1 steps frames for
     * columns*(rows+1) ticks, e.g. 4 ticks for 4 columns and 0 rows. State 2 frees everything.
     */
    public final int advance() {
        try {
            switch (state) {
                case 0:
                    System.out.println("加载技能图片 ");
                    icon = Tools.loadImage("/image/" + imagePath);
                    // Frame width is the image width divided by columns and cast to byte, so
                    // widths over 127 wrap. If columns is 0 this line throws; the catch prints the
                    // error and state stays 0.
                    frameWidth = (byte) (icon.getWidth() / columns);
                    frameHeight = (byte) icon.getHeight();
                    frame = 0;
                    row = 0;
                    game.infoPanel.shaking = true;
                    game.infoPanel.shakeX = 1;
                    game.infoPanel.shakeY = 1;
                    state = 1;
                    break;
                case 1:
                    if (frame < columns - 1) {
                        frame++;
                    } else {
                        frame = 0;
                        // row counts completed passes over the columns, not a row of the image.
                        if (row < rows) {
                            row++;
                        } else {
                            state = 2;
                        }
                    }
                    break;
                case 2:
                    icon = null;
                    game.infoPanel.shaking = false;
                    game.infoPanel.shakeX = 0;
                    game.infoPanel.shakeY = 0;
                    // Returning to 0 lets the next advance() reload the image, so the skill can
                    // play again.
                    state = 0;
                    System.gc();
                    // Only this path returns 1; every other tick, including one that throws,
                    // returns 0.
                    return 1;
            }
        } catch (Exception e) {
            System.out.println("更新技能失败" + e.toString());
        }
        return 0;
    }
}
