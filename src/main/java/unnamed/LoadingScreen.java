/*
 * Draws the loading caption in white with a top-left anchor, at y 280 and at x equal to 240 minus
 * Widget.textWidth of that caption.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 加载中提示
public final class LoadingScreen {
    public int textX = 240 - Widget.textWidth("加载中……");
    public int textY = 280;

    public final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.drawString("加载中……", textX, textY, 20);
    }
}
