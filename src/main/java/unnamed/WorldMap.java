/*
 * Moves the player tile by tile across a scene's tile grid and fires the scene's events.
 * keyPressed sets a direction flag and switches state to 1. Each update call then either starts a
 * step, after testing the target tile for walls, treasure boxes, NPCs and conditional barriers, or
 * advances a step in progress by 8 pixels. When a step lands, the tile under the player is checked
 * for movie, map and world links and for the battle step counter. warp and worldLink hold a link's
 * destination until syncPosition applies it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldMap {
   private boolean pressedUp;
   private boolean pressedDown;
   private boolean pressedLeft;
   private boolean pressedRight;
   /**
    * Also the sprite sheet row: 0 up, 1 down, 2 left, 3 right, as set by keyPressed.
    */
   public byte direction;
   /**
    * 0 means no step is under way; update moves it to 1 and then 2.
    */
   private byte moveStep;
   private byte frame;
   /**
    * 0 waits for a key; update only acts in state 1.
    */
   public byte state = 0;
   private byte frameWidth = 16;
   private byte frameHeight = 32;
   public int targetCol;
   public int targetRow;
   public int pixelX;
   public int pixelY;
   /**
    * Tile of the player's feet, one row below the sprite's top.
    */
   public int tileCol;
   public int tileRow;
   /**
    * View origin in tiles, set to scrollX / 16 and scrollY / 16 each time a step lands.
    */
   public int scrollTileX;
   public int scrollTileY;
   public int scrollX;
   public int scrollY;
   /**
    * Set when a step begins and cleared when it lands, so the view moves the same 16 pixels as the
    * player.
    */
   public boolean scrolling = false;

   /**
    * Indexed by frame; update keeps frame at 0 or 1, which selects columns 1 and 0.
    */
   private final byte[] frameSequence = new byte[] {1, 0, 1, 2};

   public int mapCols;
   public int mapRows;

   /**
    * Indexed [row][col]; value 0 blocks movement, and other values are matched against link and
    * barrier ids.
    */
   public byte[][] tiles;
   private Image sprite;
   public StatBlock warp;
   public Point3 worldLink;
   private AppMidlet game;
   /**
    * Pixel change per half step: -8, 0 or 8, chosen when a step starts.
    */
   public int deltaX;
   public int deltaY;

   public WorldMap(AppMidlet game) {
      this.game = game;
      loadResources();
   }

   public final void draw(Graphics graphics) {
      // Source x is the sequence column times 16 and source y is the direction times 32, so each
      // row of the sheet holds one facing.
      Tools.drawImagePart(graphics, pixelX - scrollX + Tools.offsetX, pixelY - scrollY + Tools.offsetY, frameWidth, frameHeight, frameSequence[frame] * frameWidth, direction * frameHeight, sprite);
   }

   public final void update() {
      switch (state) {
      case 1:
         int index;
         boolean canMove = true;
         if (moveStep == 0) {
            deltaX = 0;
            deltaY = 0;
            // Keys are tested in the order up, down, left, right, so only one direction moves per
            // step even when several are held.
            if (pressedUp) {
               targetRow = tileRow - 1;
               targetCol = tileCol;
               // targetRow < 0 is tested first, so the tile array is never read at a negative row.
               if (targetRow < 0 || tiles[targetRow][targetCol] == 0) {
                  canMove = false;
               }

               deltaY = -8;
            } else if (pressedDown) {
               targetRow = tileRow + 1;
               targetCol = tileCol;
               if (targetRow >= mapRows || tiles[targetRow][targetCol] == 0) {
                  canMove = false;
               }

               deltaY = 8;
            } else if (pressedLeft) {
               targetCol = tileCol - 1;
               targetRow = tileRow;
               if (targetCol <= 0 || tiles[targetRow][targetCol] == 0) {
                  canMove = false;
               }

               deltaX = -8;
            } else if (pressedRight) {
               targetRow = tileRow;
               targetCol = tileCol + 1;
               if (targetCol >= mapCols || tiles[targetRow][targetCol] == 0) {
                  canMove = false;
               }

               deltaX = 8;
            }

            Scene sceneState;
            if (game.scene.treasures != null) {
               for(index = 0; index < game.scene.treasures.length; ++index) {
                  // Tile coordinates times 16 are compared with box pixels: target column 3
                  // matches a box at pixelX 48.
                  if (targetCol << 4 == game.scene.treasures[index].pixelX && targetRow << 4 == game.scene.treasures[index].pixelY) {
                     // state drops to 0 before the slot test, so even a box that triggers nothing
                     // stops the walk.
                     state = 0;
                     // When slotIds for this boxId is 1, the box only blocks the step and
                     // triggers nothing.
                     if (GameData.slotIds[game.scene.treasures[index].boxId] == 1) {
                        return;
                     }

                     // waitingTreasure and phase 0 hand control to the scene; itemTable then picks
                     // the game array that supplies treasureItem, and itemIndex picks its element.
                     game.scene.treasureIndex = game.scene.treasures[index].index;
                     game.scene.waitingTreasure = true;
                     sceneState = game.scene;
                     sceneState.phase = 0;
                     System.out.println(game.scene.treasures[index].itemTable);
                     // Flag values other than 0, 1, 2, 3 and 5 leave treasureItem as it was, yet
                     // waitingTreasure is already true.
                     switch (game.scene.treasures[index].itemTable) {
                     case 0:
                        game.scene.treasureItem = game.skills[game.scene.treasures[index].itemIndex];
                        return;
                     case 1:
                        game.scene.treasureItem = game.enemies[game.scene.treasures[index].itemIndex];
                        return;
                     case 2:
                        game.scene.treasureItem = game.shopItems[game.scene.treasures[index].itemIndex];
                        break;
                     case 3:
                        game.scene.treasureItem = game.bosses[game.scene.treasures[index].itemIndex];
                        return;
                     default:
                        break;
                     case 5:
                        game.scene.treasureItem = game.items[game.scene.treasures[index].itemIndex];
                        return;
                     }

                     return;
                  }
               }
            }

            if (game.scene.npcs != null) {
               for(index = 0; index < game.scene.npcs.length; ++index) {
                  // NPC y sits 16 above the matching row pixel because tileRow is the feet row:
                  // target row 5 (80) matches an NPC at y 64. Only NPCs whose slotCounts entry is
                  // 0 can be talked to.
                  if (targetCol << 4 == game.scene.npcs[index].x && targetRow << 4 == game.scene.npcs[index].y + 16 && GameData.slotCounts[game.scene.npcs[index].index] == 0) {
                     state = 0;
                     game.scene.talkingNpc = (byte)index;
                     // savedAnimRow keeps the NPC's previous facing before it turns.
                     game.scene.npcs[index].savedAnimRow = game.scene.npcs[index].animRow;
                     // the NPC turns to face the player
                     switch (direction) {
                     // The NPC takes the opposite facing: player up 0 gives 1, player left 2 gives
                     // 3.
                     case 0:
                        game.scene.npcs[index].animRow = 1;
                        break;
                     case 1:
                        game.scene.npcs[index].animRow = 0;
                        break;
                     case 2:
                        game.scene.npcs[index].animRow = 3;
                        break;
                     case 3:
                        game.scene.npcs[index].animRow = 2;
                     }

                     game.sidePanel = new DialogScript(game, game.scene.npcs[index].name);
                     return;
                  }
               }
            }

            ItemRecord balk;
            if (game.scene.balks != null) {
               for(index = 0; index < game.scene.balks.length; ++index) {
                  balk = game.scene.balks[index];
                  // A barrier fires when the target tile's id equals category and
                  // slotValues[rarity] lies within tier to weight inclusive; its label opens as a
                  // dialog and the player stays put.
                  if (tiles[targetRow][targetCol] == balk.category && GameData.slotValues[balk.rarity] >= balk.tier && GameData.slotValues[balk.rarity] <= balk.weight) {
                     state = 0;
                     game.sidePanel = new DialogScript(game, balk.label);
                     return;
                  }
               }
            }

            // When the target is blocked, moveStep stays 0 and clearKeys below drops every held
            // direction, so the player has to press again.
            if (canMove) {
               moveStep = 1;
            }

            // the view follows the player only while the player is near the screen centre
            if (canMove) {
               if (pressedUp) {
                  // With Tools.screenRows 10, moving up to row 7 with scrollTileY 3 gives 4 < 5
                  // and 7 > 4, so the view scrolls; at row 4 the second test fails and the view
                  // stays at the top edge.
                  if (targetRow - scrollTileY < Tools.screenRows / 2 && targetRow > Tools.screenRows / 2 - 1) {
                     scrolling = true;
                  }
               } else if (pressedDown) {
                  if (targetRow - scrollTileY > Tools.screenRows / 2 && targetRow < mapRows - Tools.screenRows / 2) {
                     scrolling = true;
                  }
               } else if (pressedLeft) {
                  if (targetCol - scrollTileX < Tools.screenCols / 2 && targetCol > Tools.screenCols / 2) {
                     scrolling = true;
                  }
               } else if (pressedRight && targetCol - scrollTileX > Tools.screenCols / 2 && targetCol < mapCols + 1 - Tools.screenCols / 2) {
                  scrolling = true;
               }
            }

            if (moveStep == 0) {
               clearKeys();
            }
         }

         // a tile step is done in two half steps of 8 pixels
         if (moveStep == 1) {
            // Frame 0 is always in place when a step starts, so this shows frame 1 for the first
            // half, and moveStep 2 resets it.
            if (frame < 1) {
               ++frame;
            } else {
               frame = 0;
            }

            pixelX += deltaX;
            pixelY += deltaY;
            if (scrolling) {
               scrollX += deltaX;
               scrollY += deltaY;
            }

            ++moveStep;
         } else if (moveStep == 2) {
            frame = 0;
            moveStep = 0;
            pixelY += deltaY;
            pixelX += deltaX;
            if (scrolling) {
               scrollX += deltaX;
               scrollY += deltaY;
               scrolling = false;
            }

            // Tile coordinates are recomputed from pixels only here, after the full 16 pixels, so
            // they always name a whole tile.
            tileCol = pixelX / 16;
            tileRow = pixelY / 16 + 1;
            scrollTileX = scrollX / 16;
            scrollTileY = scrollY / 16;
            // A held key keeps state 1, so the next update starts another step without a new
            // keyPressed.
            if (!pressedUp && !pressedDown && !pressedLeft && !pressedRight) {
               state = 0;
               moveStep = 0;
            } else {
               state = 1;
            }

            // Links are tested on the tile under the player after landing; the first matching
            // movie, map or world link returns, so one step fires at most one transition.
            if (game.scene.movieLinks != null) {
               for(index = 0; index < game.scene.movieLinks.length; ++index) {
                  // Same inclusive slot-range test as the barriers, with slotValues[level] between
                  // count and flags.
                  if (tiles[tileRow][tileCol] == game.scene.movieLinks[index].kind && GameData.slotValues[game.scene.movieLinks[index].level] >= game.scene.movieLinks[index].count && GameData.slotValues[game.scene.movieLinks[index].level] <= game.scene.movieLinks[index].flags) {
                     state = 0;
                     // Sound is stopped and closed before the fade flags and toMovieFlag record
                     // the pending switch.
                     game.soundPlayer.stop();
                     game.soundPlayer.closePlayer();
                     game.movieScreen.movieName = game.scene.movieLinks[index].label;
                     game.scene.fadingIn = true;
                     game.scene.toMovieFlag = true;
                     game.scene.resetFadeRects();
                     return;
                  }
               }
            }

            if (game.scene.mapLinks != null) {
               for(index = 0; index < game.scene.mapLinks.length; ++index) {
                  if (tiles[tileRow][tileCol] == game.scene.mapLinks[index].strength) {
                     // syncPosition later reads vitality, spirit, luck, speed and level from warp
                     // as the arrival view, tile and facing, and intellect becomes the scene id
                     // below.
                     warp.strength = game.scene.mapLinks[index].strength;
                     warp.intellect = game.scene.mapLinks[index].intellect;
                     warp.vitality = game.scene.mapLinks[index].vitality;
                     warp.spirit = game.scene.mapLinks[index].spirit;
                     warp.luck = game.scene.mapLinks[index].luck;
                     warp.speed = game.scene.mapLinks[index].speed;
                     warp.level = game.scene.mapLinks[index].level;
                     state = 0;
                     game.soundPlayer.stop();
                     game.soundPlayer.closePlayer();
                     game.scene.sceneId = warp.intellect;
                     game.scene.fadingIn = true;
                     game.scene.toSceneFlag = true;
                     game.scene.resetFadeRects();
                     return;
                  }
               }
            }

            if (game.scene.worldLinks != null) {
               for(index = 0; index < game.scene.worldLinks.length; ++index) {
                  if (tiles[tileRow][tileCol] == game.scene.worldLinks[index].tileId) {
                     // worldLink keeps the matched link's tileId, worldIndex and startCell; only
                     // worldIndex is passed to worldScene here.
                     worldLink.tileId = game.scene.worldLinks[index].tileId;
                     worldLink.worldIndex = game.scene.worldLinks[index].worldIndex;
                     worldLink.startCell = game.scene.worldLinks[index].startCell;
                     state = 0;
                     game.soundPlayer.stop();
                     game.soundPlayer.closePlayer();
                     game.worldScene.worldIndex = worldLink.worldIndex;
                     game.scene.fadingIn = true;
                     game.scene.toWorldFlag = true;
                     game.scene.resetFadeRects();
                     return;
                  }
               }
            }

            // a battle starts after a number of steps
            if (game.scene.fightsEnabled) {
               // stepCount counts landed steps and is incremented before the test, so the 20th
               // step starts a battle and resets it to 0; the key flags are cleared so held keys
               // do not keep walking.
               byte steps = ++game.scene.stepCount;
               if (steps >= 20) {
                  state = 0;
                  pressedRight = false;
                  pressedLeft = false;
                  pressedDown = false;
                  pressedUp = false;
                  game.scene.stepCount = 0;
                  game.infoPanel = new BattleScene(game, game.scene.enemyCount, game.scene.enemyFlags, game.scene.fightName);
               }
            }
         }
      }

   }

   /**
    * Opens the first movie script whose rectangle holds the player's tile and whose slot condition
    * is met. Columns run from level to level + maxCount - 1 and rows from count to count + x - 1;
    * with level 2 and maxCount 3, columns 2, 3 and 4 qualify. slotValues[height] must lie within y
    * to width.
    */
   public final void checkRegions() {
      if (game.scene.movieScripts != null) {
         for(int index = 0; index < game.scene.movieScripts.length; ++index) {
            ItemData region = game.scene.movieScripts[index];
            if (tileCol + 1 > region.level && tileRow + 1 > region.count && region.level + region.maxCount > tileCol && region.count + region.x > tileRow && GameData.slotValues[region.height] >= region.y && GameData.slotValues[region.height] <= region.width) {
               state = 0;
               game.sidePanel = new DialogScript(game, region.label);
               return;
            }
         }
      }

   }

   /**
    * If the sprite fails to load, the exception skips the later lines, so warp and worldLink stay
    * null.
    */
   private void loadResources() {
      try {
         sprite = Tools.loadImage("/image/player.png");
         warp = new StatBlock();
         worldLink = new Point3();
         new LoadingLabel();
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("加载Player图像失败").append(ex.toString()).toString());
      }

   }

   /**
    * Acts only in state 0, so presses during a step are ignored. 50, 52, 54 and 56 are the number
    * keys 2, 4, 6 and 8; -22 opens the menu overlay instead of moving. moveStep is reset so update
    * begins a fresh step.
    */
   public final void keyPressed(int keyCode) {
      switch (state) {
      case 0:
         switch (keyCode) {
            case -22:
               game.menuOverlay = new OverlayPanel(game);
               return;
            case -4:
            case 54:
               pressedRight = true;
               direction = 3;
               state = 1;
               moveStep = 0;
               return;
            case -3:
            case 52:
               pressedLeft = true;
               direction = 2;
               state = 1;
               moveStep = 0;
               return;
            case -2:
            case 56:
               pressedDown = true;
               direction = 1;
               state = 1;
               moveStep = 0;
               return;
            case -1:
            case 50:
               pressedUp = true;
               direction = 0;
               state = 1;
               moveStep = 0;
               return;
            default:
               return;
         }
      default:
         break;
      }

   }

   /**
    * Releases count in states 0 and 1, so letting go mid-step makes the landing set state back to
    * 0.
    */
   public final void keyReleased(int keyCode) {
      switch (state) {
      case 0:
      case 1:
         switch (keyCode) {
            case -4:
            case 54:
               pressedRight = false;
               return;
            case -3:
            case 52:
               pressedLeft = false;
               return;
            case -2:
            case 56:
               pressedDown = false;
               return;
            case -1:
            case 50:
               pressedUp = false;
               break;
         }
      default:
      }

   }

   /**
    * Called when a step is blocked, leaving state 1 with no direction held.
    */
   private void clearKeys() {
      pressedUp = false;
      pressedDown = false;
      pressedLeft = false;
      pressedRight = false;
   }

   /**
    * Places the player from warp: vitality and spirit give the view origin in tiles, luck and
    * speed the feet tile, and level the facing.
    */
   public final void syncPosition() {
      scrollTileX = warp.vitality;
      scrollTileY = warp.spirit;
      scrollX = scrollTileX << 4;
      scrollY = scrollTileY << 4;
      tileCol = warp.luck;
      tileRow = warp.speed;
      pixelX = tileCol << 4;
      // The sprite top is one tile above the spawn row; warp.speed 4 gives pixelY 48, the inverse of
      // the tileRow formula in update.
      pixelY = (tileRow << 4) - 16;
      direction = warp.level;
   }
}
