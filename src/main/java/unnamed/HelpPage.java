/*
 * Loads one help text from the packed /help.bin resource and shows it ten lines per page on a
 * 240x320 screen. The constructor reads the entry at path as UTF-8, skips the first token, then
 * takes the title, a line count and that many lines. draw shows the current page with a
 * "<page/total>" label, and handleKey moves between pages within 1 to pageCount or sets
 * exitRequested.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HelpPage {
    public boolean exitRequested;
    private String title;
    private DelimitedTokenizer tokenizer;
    private String text;
    private String[] lines;
    private byte pageCount;
    private byte currentPage;
    public AppMidlet game;
    public final int[] colors = {14479103, 4610705, 12176891};
    /**
     * Centres a label as wide as "12345" on the 240 px screen, whatever the actual page text is.
     */
    private final short pageLabelX = (short) ((240 - Widget.textWidth("12345")) / 2);
    public int lineCount;
    private String[] labels = {"<", "/", ">", "取消"};

    public HelpPage(AppMidlet app, String path) {
        this.game = app;
        try {
            // Opens /help.bin only when no reader is set, and after reading releases and clears
            // it, so the next HelpPage opens it again.
            if (this.game.resources == null) {
                this.game.resources = new ResourceReader();
                this.game.resources.open("/help.bin");
            }
            byte[] data = this.game.resources.readFile(path);
            this.game.resources.release();
            this.game.resources = null;
            this.text = null;
            this.text = new String(data, "UTF-8");
            this.tokenizer = new DelimitedTokenizer(this.text, " \t\n\r\f", "");
            this.tokenizer.nextToken();
            this.title = this.tokenizer.nextToken();
            this.lineCount = Integer.parseInt(this.tokenizer.nextToken());
            this.lines = new String[this.lineCount];
            for (int i = 0; i < this.lineCount; i++) {
                this.lines[i] = this.tokenizer.nextToken();
            }
            // Ceiling of lineCount / 10: 23 lines give 2 + 1 = 3 pages.
            this.pageCount = (byte) (this.lineCount / 10);
            if (this.lineCount % 10 > 0) {
                this.pageCount = (byte) (this.pageCount + 1);
            }
            this.currentPage = (byte) 1;
            this.exitRequested = false;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("加载帮助失败").append(e.toString()).toString());
        }
    }

    public final void release() {
        this.tokenizer = null;
        this.labels = null;
    }

    public final void draw(Graphics g) {
        try {
            g.setClip(0, 0, 240, 320);
            g.setColor(this.colors[0]);
            g.fillRect(0, 0, 240, 320);
            g.setColor(this.colors[1]);
            g.setColor(0);
            g.drawString(this.title, 64, 4, 20);
            String s = null;
            g.drawString(new StringBuffer().append(this.labels[0]).append((int) this.currentPage).append(this.labels[1]).append((int) this.pageCount).append(this.labels[2]).toString(), this.pageLabelX, 24, 20);
            for (int i = 0; i < 10 && i + ((this.currentPage - 1) * 10) < this.lineCount; i++) {
                g.drawString(this.lines[i + ((this.currentPage - 1) * 10)], 2, 40 + (i * 22), 20);
            }
            // Anchor 36 is BOTTOM | LEFT, and the rectangle frames this label in the bottom-left
            // corner.
            g.drawString("返回", 3, 317, 36);
            g.drawRect(0, 320 - AppMidlet.defaultFont.getHeight() - 6, AppMidlet.defaultFont.stringWidth("返回") + 5, AppMidlet.defaultFont.getHeight() + 5);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("绘制帮助错误: ").append(e.toString()).toString());
        }
    }

    public final void handleKey(int code) {
        switch (code) {
            // 54 and 56 are the KEY_NUM6 and KEY_NUM8 codes; forward paging stops at pageCount.
            case -4:
            case -2:
            case 54:
            case 56:
                if (this.currentPage < this.pageCount) {
                    this.currentPage = (byte) (this.currentPage + 1);
                    return;
                }
                return;
            // 50 and 52 are the KEY_NUM2 and KEY_NUM4 codes; backward paging stops at page 1.
            case -3:
            case -1:
            case 50:
            case 52:
                if (this.currentPage > 1) {
                    this.currentPage = (byte) (this.currentPage - 1);
                    return;
                }
                return;
            case -21:
                // Only sets the flag; nothing here closes the page.
                this.exitRequested = true;
                return;
            default:
                return;
        }
    }
}
