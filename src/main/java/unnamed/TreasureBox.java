/*
 * Holds one treasure box's map position and contents and draws it from a shared strip of 16-pixel
 * frames; WorldMap compares pixelX and pixelY with the player's target tile and reads itemTable
 * and itemIndex to pick the reward.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TreasureBox {
   public byte index;
   public byte boxId;
   public byte itemTable;
   public byte itemIndex;
   public short pixelX;
   public short pixelY;
   /**
    * Loaded once when the class initialises; a failure is printed and leaves it null.
    */
   public static Image boxImage;
   public static byte boxWidth = 16;
   public static byte boxHeight = 16;
   /**
    * Static, so every constructor call replaces the one reference that all boxes share.
    */
   public static AppMidlet game;

   static {
      try {
         boxImage = Tools.loadImage("/image/tre.png");
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("加载宝箱图像失败").append(ex.toString()).toString());
      }

   }

   public TreasureBox(AppMidlet game) {
      TreasureBox.game = game;
   }

   /**
    * Map pixels minus the view origin plus the screen offset give the screen position.
    */
   public final void draw(Graphics graphics, int viewX, int viewY) {
      try {
         // slotIds for this boxId selects the 16-pixel frame column: 0 draws the first frame, 1
         // the second.
         Tools.drawImagePart(graphics, pixelX - viewX + Tools.offsetX, pixelY - viewY + Tools.offsetY, 16, 16, GameData.slotIds[boxId] * 16, 0, boxImage);
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("绘制宝箱失败").append(ex.toString()).toString());
      }

   }
}
