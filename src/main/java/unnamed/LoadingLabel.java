/*
 * Draws the loading text in white, left edge at 240 minus its width from Widget.textWidth.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LoadingLabel {

    public int textX = 240 - Widget.textWidth("加载中……");
    public int textY = 278;

    public final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.drawString("加载中……", textX, textY, 20);
    }
}
