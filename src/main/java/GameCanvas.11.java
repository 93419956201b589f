import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class GameCanvas extends FullCanvas implements Runnable {
   private Player player;
   private boolean musicOn;
   private Random random;
   private int menuDefaultX;
   private int menuDefaultY;
   private int choiceCount;
   private int actionMode;
   private int gameState;
   private int stepCounter;
   private int frameCounter;
   private int subState;
   private int menuIndex;
   private int target;
   // fixed-point sine table in 5 degree steps (scaled by 65536)
   private static int[] sinTable;
   private String message;
   private int mapWidth;
   private int mapHeight;
   private byte[][] tiles;
   private byte[][] altTiles;
   private short[][] roofData;
   private int currentZone;
   private int stateParam;
   private int stateValue;
   private int cameraX;
   private int cameraY;
   private boolean paused;
   private short[] switchStates;
   private short[][] pathTable;
   private Image backBuffer;
   private Graphics backGraphics;
   private int viewHeight;
   private int viewTop;
   private int lastTileX;
   private int lastTileY;
   private short[][] eventTable;
   private short[] eventList;
   private int effectId;
   private int[][] particles;
   private int trapEffect;
   private Image[] images;
   private String statusText;
   /**
    * Rows are entities. Columns used here: 0 x, 1 y, 5 type, 9 next index, 10 previous index, 11
    * height, 12 per-entity state, 14 zone visibility flag. Entity 0 is the anchor that ranges,
    * spawning and the action ring are measured from, and the list walks skip it.
    */
   private int[][] entities;
   private int[][][] animFrames;
   private int[] typeWidths;
   private int[] typeData;
   private int focusEntity;
   private int selectedEntity;
   private int trapEntity;
   private int actionRange;
   private int firstEntity;
   private int lastEntity;
   private int encounterRate;
   private int nextEntity;
   private int entityCount;
   private static byte[] levelValues;
   private Object[] enemyTable;
   private Object[] armorData;
   private Image menuIcons;
   private static int[] playerStats;
   private int blinkCounter;
   private int blinkPhase;
   private int keyState;
   private int[] fadeLevel;
   private static String[] stringTable;
   private static long keyB;
   private static long checkC2 = 299178279L;
   private static long expectedKeyB = 19526L;

   private void drawActionMenu(int angle, int radius, Graphics g) {
      String[] lb = new String[]{"移动", "攻击", "魔法", "装备", "搜索", "物品", "状态", "待机"};
      int x = (this.entities[0][0] - this.cameraX) + 8;
      int y = (this.entities[0][1] - this.cameraY) + this.viewTop + 12;
      // fall back to the default position when the ring would leave the view
      if (x - 60 >= 0 && x + 60 <= 176) {
         if (y - 60 < this.viewTop || y + 60 > this.viewHeight + this.viewTop) {
            x = this.menuDefaultX;
            y = this.menuDefaultY + this.viewTop;
         }
      } else {
         x = this.menuDefaultX;
         y = this.menuDefaultY + this.viewTop;
      }

      if (this.subState == 0 || this.subState == 3) {
         ++this.blinkCounter;
         // Blink phase flips every 4 frames in sub-state 0 and every 2 frames in sub-state 3.
         if (this.blinkCounter > 3 || this.subState == 3 && this.blinkCounter > 1) {
            this.blinkPhase = (this.blinkPhase + 1) % 2;
            this.blinkCounter = 0;
         }
      } else {
         this.blinkPhase = 0;
      }

      // Angle 0 becomes 360 so that 8 - angle / 45 stays in 0..7 below. For example, 360 gives
      // lb[0] and 45 gives lb[7]. Angle must be a multiple of 45.
      if (angle == 0) {
         angle = 360;
      }

      int slot = 0;

      for(int i = 0; i < 360; i += 45) {
         int cx = sinScaled(i + angle, radius) + x - 11;
         int cy = cosScaled(i + angle, radius) + y - 11;
         g.setClip(cx, cy, 24, 23);
         int frame = slot;
         if (slot == 0 && this.actionMode == 2) {
            frame = 8;
         }

         // Only the selected slot is hidden during the off phase of the blink. In sub-state 3 the
         // slot is chosen by target, not by angle.
         boolean focus = this.blinkPhase == 0 || this.subState != 3 && 360 - angle != slot * 45 || this.subState == 3 && 360 - this.target != i;
         if (focus) {
            // menuIcons is a vertical strip of 24-pixel frames. The clip set above shows one
            // frame. Anchor 20 is TOP | LEFT.
            g.drawImage(this.menuIcons, cx, cy - 24 * frame, 20);
         }

         ++slot;
      }

      if (this.subState == 0) {
         lb[0] = this.actionMode != 2 ? "对话" : "移动";
         this.drawText(lb[8 - angle / 45], x, y - radius - 30, 1, g);
      }

   }

   /**
    * Folds any angle in 0..720 into the first quadrant, so sinTable needs 19 entries (0..90 in
    * 5-degree steps). Angles between steps truncate down. Example: 210 folds to 30 and is negated;
    * with r = 40, 32768 * 40 >> 16 = 20, so the result is -20.
    */
   private static int sinScaled(int angle, int r) {
      boolean _val = false;
      if (angle > 360) {
         angle -= 360;
      }

      if (angle > 90) {
         if (angle <= 180) {
            angle = 180 - angle;
         } else if (angle <= 270) {
            angle -= 180;
            _val = true;
         } else {
            angle = 360 - angle;
            _val = true;
         }
      }

      int val = sinTable[angle / 5] * r >> 16;
      return _val ? -val : val;
   }

   /**
    * Returns sin(angle - 90), which is the negated cosine. On a y-down screen angle 0 therefore
    * lands above the centre. Both branches keep the argument above zero for sinScaled.
    */
   private static int cosScaled(int angle, int r) {
      return angle > 90 ? sinScaled(angle - 90, r) : sinScaled(angle + 270, r);
   }

   /**
    * The first pass keeps the entity whose bottom edge (y + height) is lowest on screen; later
    * entities win ties. The second pass moves to the leftmost entity whose vertical span overlaps
    * that one. Returns -1 when the list holds nothing but entity 0.
    */
   private int findNearestEntity(boolean flag, boolean backward) {
      boolean _loop = false;
      boolean found = false;
      boolean more = true;
      int idx;
      if (this.firstEntity != 0) {
         idx = this.firstEntity;
      } else {
         if (this.firstEntity == this.lastEntity) {
            return -1;
         }

         idx = this.entities[this.firstEntity][9];
      }

      int index = idx;
      boolean _valid = false;

      do {
         if ((this.entities[index][1] + this.entities[index][11] >= this.entities[idx][1] + this.entities[idx][11] || index == idx) && index != 0) {
            found = true;
            idx = index;
            _valid = true;
            _loop = true;
         }

         if (index != this.lastEntity) {
            index = this.entities[index][9];
         } else {
            more = false;
         }
      } while(more);

      if (!_valid) {
         if (!found) {
            return -1;
         }

         if (!_loop) {
            return -2;
         }
      }

      index = this.firstEntity;
      boolean inner = true;

      do {
         int lhy1 = this.entities[index][1];
         int lhy2 = this.entities[idx][1];
         int rhy1 = this.entities[index][1] + this.entities[index][11];
         int rhy2 = this.entities[idx][1] + this.entities[idx][11];
         if ((rhy1 >= lhy2 && rhy1 <= rhy2 || lhy1 >= lhy2 && lhy1 <= rhy2 || rhy2 >= lhy1 && rhy2 <= rhy1) && index != 0 && this.entities[index][0] < this.entities[idx][0]) {
            idx = index;
         }

         if (index != this.lastEntity) {
            index = this.entities[index][9];
         } else {
            inner = false;
         }
      } while(inner);

      return idx;
   }

   /**
    * Partial overlap counts as visible. Coordinates are converted from world space to screen space
    * through the camera and viewTop.
    */
   private boolean isOnScreen(int index) {
      int x1 = this.entities[index][0] - this.cameraX;
      int y1 = this.entities[index][1] - this.cameraY + this.viewTop;
      int x2 = x1 + this.typeWidths[this.entities[index][5]];
      int y2 = y1 + this.entities[index][11];
      if (x1 > 176) {
         return false;
      } else if (y1 > this.viewHeight + this.viewTop) {
         return false;
      } else if (x2 < 0) {
         return false;
      } else {
         return y2 >= this.viewTop;
      }
   }

   /**
    * Walks the circular list once, starting at the selected entity, or at the first one if none is
    * selected. Returns -1 when no entity is in range and -2 when some are in range but none can
    * act.
    */
   private int findReadyEntity(boolean inRange, boolean forward) {
      int i = this.selectedEntity != -1 ? this.selectedEntity : this.firstEntity;
      boolean _valid = false;
      int idx = i;

      while(true) {
         if (idx != 0 && (!inRange || this.isInRange(0, idx, this.actionRange))) {
            _valid = true;
            if (this.canAct(idx)) {
               break;
            }
         }

         if (idx != this.lastEntity) {
            idx = this.entities[idx][9];
         } else {
            idx = this.firstEntity;
         }

         if (idx == i) {
            if (!_valid) {
               return -1;
            }

            return -2;
         }
      }

      return idx;
   }

   /**
    * Directions 0 and 2 step forward through column 9; 1 and 3 step backward through column 10,
    * wrapping at either end. It moves once before testing, so i itself is tested last. For any
    * other dir, only i is tested. Entity 0 is returned unchanged.
    */
   private int findEntityInDirection(int i, int dir, boolean inRange) {
      if (i == 0) {
         return i;
      } else {
         switch (dir) {
            case 0:
            case 2:
               if (i == this.lastEntity) {
                  i = this.firstEntity;
               } else {
                  i = this.entities[i][9];
               }
               break;
            case 1:
            case 3:
               if (i == this.firstEntity) {
                  i = this.lastEntity;
               } else {
                  i = this.entities[i][10];
               }
         }

         int iorg = i;

         do {
            if (i != 0 && (!inRange || this.isInRange(0, i, this.actionRange)) && this.canAct(i)) {
               return i;
            }

            if (dir != 3 && dir != 1) {
               if (dir == 2 || dir == 0) {
                  if (i != this.lastEntity) {
                     i = this.entities[i][9];
                  } else {
                     i = this.firstEntity;
                  }
               }
            } else if (i != this.firstEntity) {
               i = this.entities[i][10];
            } else {
               i = this.lastEntity;
            }
         } while(i != iorg);

         return -1;
      }
   }

   private static int levelBonus() {
      // integrity check
      if (expectedKeyB != checksum(stringTable[17]) - keyB) {
         return 0;
      }

      // playerStats[13] must be at least 1, because it indexes levelValues from zero.
      return levelValues[playerStats[13] - 1];
   }

   private int pickRandomEntity(boolean isAlly, boolean avover) {
      int total = 0;

      for(int i = 0; i < 32; ++i) {
         if (getCell(this.enemyTable, 2, i) <= playerStats[13] && (avover || getCell(this.enemyTable, 11, i) == 7 && isAlly || getCell(this.enemyTable, 11, i) != 7 && !isAlly)) {
            ++total;
         }
      }

      // If no row qualifies, total is 0 and the modulo throws ArithmeticException.
      total = Math.abs(this.random.nextInt()) % total;
      int i = -1;

      boolean _valid;
      do {
         _valid = true;
         ++i;
         // This must use the same predicate as the counting loop; otherwise the pick can land on a
         // row that does not qualify.
         if (getCell(this.enemyTable, 2, i) <= playerStats[13] && (avover || getCell(this.enemyTable, 11, i) == 7 && isAlly || getCell(this.enemyTable, 11, i) != 7 && !isAlly) && --total < 0) {
            _valid = false;
         }
      } while(_valid);

      return i;
   }

   private boolean spawnRandomEnemy() {
      boolean placed = false;
      // An encounter rate of -1 turns random spawning off.
      if (this.encounterRate == -1) {
         return false;
      } else {
         int id = this.pickRandomEntity(false, true);
         int type = getCell(this.enemyTable, 11, id);
         int px = this.entities[0][0];
         int py = this.entities[0][1];
         int retries = 0;

         while(!placed && retries < 5) {
            // The remainder can be negative, so offsets span about ±351 horizontally and ±2 *
            // viewHeight vertically.
            int x = px + this.random.nextInt() % 352;
            int y = py + this.random.nextInt() % (this.viewHeight << 1);
            int maxX = this.mapWidth - 16;
            int maxY = this.mapHeight - 24;
            // The position must stay inside the map, keeping room for a 16x24 body. It must also
            // fall outside the ±88 column band around entity 0 and outside the vertical band, so
            // that it appears off screen.
            if (x > 0 && y > 0 && x < maxX && y < maxY && (x < px - 88 || x > px + 88) && (y < py + this.viewTop - this.viewHeight / 2 || y > py + this.viewTop + this.viewHeight / 2) && this.canPlace(type, x, y)) {
               this.nextEntity = this.addNode(type, this.nextEntity, x, y, 3, 1, id, 0, 0, true);
               placed = true;
            }

            ++retries;
         }

         return placed;
      }
   }

   /**
    * Picks at most two types from 1..12 while walking the list. A value of 6..9 from nextInt() %
    * 10, which ranges -9..9, selects roughly one entity in five. Unlinking waits until the walk
    * has ended, so the next links are never followed after a node has moved to the free list.
    */
   private void removeDistantEntities() {
      int cur = this.firstEntity;
      int first = -1;
      int second = -1;
      int px = this.entities[0][0];
      int py = this.entities[0][1];

      do {
         int type;
         if (cur == -1 || second != -1) {
            if (first != -1) {
               if (this.entities[first][0] <= px + 352 && this.entities[first][0] >= px - 352) {
                  if (this.entities[first][1] > py + (this.viewHeight << 1) || this.entities[first][1] < py - (this.viewHeight << 1)) {
                     this.moveToFreeList(first);
                     --this.entityCount;
                  }
               } else {
                  this.moveToFreeList(first);
                  --this.entityCount;
               }

               if (second != -1) {
                  if (this.entities[second][0] <= px + 352 && this.entities[second][0] >= px - 352) {
                     if (this.entities[second][1] > py + (this.viewHeight << 1) || this.entities[second][1] < py - (this.viewHeight << 1)) {
                        this.moveToFreeList(second);
                        --this.entityCount;
                     }
                  } else {
                     this.moveToFreeList(second);
                     --this.entityCount;
                  }
               }
            }

            return;
         }

         if ((type = this.entities[cur][5]) < 13 && type > 0) {
            int r = this.random.nextInt() % 10;
            if (r > 5) {
               if (first == -1) {
                  first = cur;
               } else {
                  second = cur;
               }
            }
         }

         if (cur != this.lastEntity) {
            cur = this.entities[cur][9];
         } else {
            cur = -1;
         }
      } while(true);
   }

   private void castSpell(int index) {
      int type = this.entities[index][5];
      this.updateFrame(0, 0, -1, 0);
      int cellX = this.entities[index][0] + 8 >> 4;
      int cellY = this.entities[index][1] + 8 >> 4;
      // As a byte, -110 is tile 146.
      this.tiles[cellY][cellX] = -110;
      this.lastTileX = -10;
      if (type == 19) {
         boolean isWaterSpell = this.random.nextInt() < 0;
         cellX = this.entities[index][0] + 8 >> 4;
         cellY = this.entities[index][1] + 8 >> 4;

         // walk upwards until tile 134 or the top row
         for(int t = -1; t != 134 && cellY > 0 && (t = this.getTile(cellX, cellY)) != 134; --cellY) {
         }

         if (isWaterSpell) {
            this.trapEffect = 1;
            this.nextEntity = this.addNode(101, this.nextEntity, cellX << 4, cellY << 4, 0, 0, 0, 0, 0, true);
         } else {
            this.trapEffect = 0;
            this.nextEntity = this.addNode(100, this.nextEntity, cellX << 4, cellY << 4, 0, 0, 0, 0, 0, true);
         }

         this.focusEntity = this.nextEntity;
         this.choiceCount = 24;
         this.actionMode = 1;
         this.stepCounter = 0;
      } else {
         // The absolute value of -5..5, plus 2, gives effects 2..7.
         this.trapEffect = Math.abs(this.random.nextInt() % 6) + 2;
         switch (this.trapEffect) {
            case 2:
               this.initParticles(this.entities[index][0] - this.cameraX, this.entities[index][1] + (this.entities[index][11] >> 1) - this.cameraY + this.viewTop - 32, 18, 5, 60);
               break;
            case 3:
               this.initParticles(this.entities[index][0] - this.cameraX, this.entities[index][1] + (this.entities[index][11] >> 1) - this.cameraY + this.viewTop - 32, 33, 5, 60);
               break;
            case 4:
               this.initParticles(this.entities[index][0] + 8 - this.cameraX, this.entities[index][1] + (this.entities[index][11] >> 1) - this.cameraY + this.viewTop, 31, 3, 66);
               break;
            case 5:
               this.initParticles(this.entities[index][0] + 32 - this.cameraX, this.entities[index][1] + (this.entities[index][11] >> 1) - this.cameraY + this.viewTop, 32, 4, 66);
               break;
            case 6:
               // Effect 6 is centred on entity 0, not on the trap.
               this.initParticles(this.entities[0][0] + (this.typeWidths[0] >> 1) - this.cameraX, this.entities[0][1] + (this.entities[0][11] >> 1) - this.cameraY + this.viewTop, 4, 1, 36);
               break;
            case 7:
               this.initParticles(this.entities[index][0] + 8 - this.cameraX, this.entities[index][1] + this.entities[index][11] - this.cameraY + this.viewTop, 32, 3, 66);
         }

         this.subState = 2;
         this.stepCounter = 0;
         this.effectId = 14;
         // Column 12 set to 1 marks the trap as sprung; tryAmbush skips such traps.
         this.entities[index][12] = 1;
      }

   }

   /**
    * Return codes: 4 when stat 59 is used up, 3 when stat 60 is used up, 0 when no unsprung trap
    * is within range 3, 1 when the trap fires, 2 when it is disarmed.
    */
   private int tryAmbush(int i) {
      if (playerStats[59] <= 0) {
         return 4;
      } else if (playerStats[60] <= 0) {
         return 3;
      } else {
         int idx = this.firstEntity;
         int pos = -1;
         int dis = 0;
         int px = this.entities[0][0];
         int py = this.entities[0][1];

         // find the nearest trap within range
         while(idx != -1) {
            int type = this.entities[idx][5];
            if (type == 18 || type == 19) {
               if (this.isInRange(0, idx, 3)) {
                  int x = Math.abs(this.entities[idx][0] - px);
                  int y = Math.abs(this.entities[idx][1] - py);
                  // Squared distance is enough for comparison and avoids a square root.
                  int d = x * x + y * y;
                  if (pos == -1) {
                     pos = idx;
                     dis = d;
                  } else if (d < dis) {
                     pos = idx;
                     dis = d;
                  }
               }
            }

            if (idx != this.lastEntity) {
               idx = this.entities[idx][9];
            } else {
               idx = -1;
            }
         }

         if (pos != -1 && this.entities[pos][12] != 1) {
            // Each attempt uses up one point of stat 60, whether it succeeds or not.
            --playerStats[60];
            // The roll is 0..99, so the trap fires only when the roll exceeds stat 27. With stat
            // 27 at 70, 29 of the 100 rolls fire it; at 99 or more, none do.
            if (Math.abs(this.random.nextInt() % 100) > playerStats[27]) {
               this.trapEntity = pos;
               this.appendToBuffer("你愚蠢地触发了陷阱. ");
               this.choiceCount = 1;
               this.castSpell(pos);
               return 1;
            }

            this.initParticles(this.entities[pos][0] + 8 - this.cameraX, this.entities[pos][1] + 8 - this.cameraY + this.viewTop, 12, 1, 36);
            this.subState = 2;
            this.stepCounter = 0;
            this.effectId = 15;
            this.focusEntity = pos;
            return 2;
         }

         return 0;
      }
   }

   private boolean isInZone(int x, int y, int zid) {
      // Pixels become 16-pixel tiles. A roofData row is {zone id, x1, y1, x2, y2} in tiles, with
      // inclusive bounds.
      x >>= 4;
      y >>= 4;

      for(int i = 0; i < this.roofData.length; ++i) {
         if (zid == this.roofData[i][0] && x >= this.roofData[i][1] && x <= this.roofData[i][3] && y >= this.roofData[i][2] && y <= this.roofData[i][4]) {
            return true;
         }
      }

      return false;
   }

   /**
    * A zid of -1 matches every zone. The test point is the entity's lower-right corner, and the
    * bottom two rows of a zone do not count.
    */
   private void updateZoneVisibility(int zid, boolean isEntering) {
      int idx = this.firstEntity;

      int i;
      do {
         if (idx == -1) {
            return;
         }

         if (this.entities[idx][5] >= 22 || this.entities[idx][5] == 13 || this.entities[idx][5] == 14) {
            int x = this.entities[idx][0] + this.typeWidths[this.entities[idx][5]] >> 4;
            int y = this.entities[idx][1] + this.entities[idx][11] >> 4;

            for(i = 0; i < this.roofData.length; ++i) {
               if ((zid == -1 || zid == this.roofData[i][0]) && x >= this.roofData[i][1] && x <= this.roofData[i][3] && y >= this.roofData[i][2] && y < this.roofData[i][4] - 1) {
                  if (isEntering) {
                     this.entities[idx][14] = 0;
                  } else {
                     this.entities[idx][14] = 1;
                  }
               }
            }
         }

         if (idx != this.lastEntity) {
            idx = this.entities[idx][9];
         } else {
            idx = -1;
         }
      } while(true);
   }

   private void updateZoneEffects() {
      // integrity check
      if (checkC2 != checksum(stringTable[15]) - keyB) {
         return;
      }

      int idx = this.firstEntity;

      while(idx != -1) {
         int type = this.entities[idx][5];
         if (type > 14 && type < 18) {
            int id = this.entities[idx][12];
            if (id > 100) {
               // Switch ids start at 101, so switch 101 maps to switchStates[0].
               if (this.switchStates[id - 101] == 1) {
                  this.swapZoneTiles(id, true);
               } else {
                  this.updateZoneVisibility(id, false);
               }
            }
         }

         if (idx != this.lastEntity) {
            idx = this.entities[idx][9];
         } else {
            idx = -1;
         }
      }
   }

   /**
    * Swapping is symmetric, so leaving a zone restores the tiles that entering it replaced.
    * Re-entering the current zone does nothing.
    */
   private void swapZoneTiles(int zid, boolean isEntering) {
      // integrity check
      if (checkC2 != checksum(stringTable[15]) - keyB) {
         return;
      }

      if (this.currentZone == zid && isEntering) {
         return;
      }

      this.updateZoneVisibility(zid, isEntering);
      if (this.altTiles != null) {
         for(int z = 0; z < this.roofData.length; ++z) {
            if (zid == -1 || zid == this.roofData[z][0]) {
               short x1 = this.roofData[z][1];
               short y1 = this.roofData[z][2];
               short x2 = this.roofData[z][3];
               short y2 = this.roofData[z][4];

               for(int i = x1; i <= x2; ++i) {
                  for(int j = y1; j <= y2; ++j) {
                     byte tmp;
                     // 255 marks a cell without an alternate tile
                     if (((tmp = this.altTiles[j][i]) & 255) < 255) {
                        this.altTiles[j][i] = this.tiles[j][i];
                        this.tiles[j][i] = tmp;
                     }
                  }
               }
            }
         }
      }

      this.lastTileX = -10;
      this.lastTileY = -10;
   }

   /**
    * Format: a short row count, then per row one byte followed by four shorts. Read errors are
    * swallowed. The result is null if the file cannot be opened, and partly zero-filled if reading
    * stops partway.
    */
   private short[][] loadShortTable(String tbname) {
      short[][] table = null;

      try {
         DataInputStream list = new DataInputStream(openResource(this.getClass(), "/" + tbname + ".def"));
         int r = list.readShort();
         table = new short[r][5];

         for(r = 0; r < table.length; ++r) {
            table[r][0] = (short)list.readByte();

            for(int c = 1; c < 5; ++c) {
               table[r][c] = list.readShort();
            }
         }

         list.close();
      } catch (Exception var5) {
      }

      return table;
   }

   /**
    * Format: a short row count, then per row a UTF string for column 0. After that, columns
    * 1..colnum-1 hold a UTF string at strCol, a short in the last column, and a byte otherwise.
    * rows has colnum - 3 arrays, so strCol must lie in 1..colnum-2. Example: colnum 6 and strCol 2
    * give byte columns 1, 3 and 4.
    */
   private Object[] loadTable(String tbname, int colnum, int strCol) {
      Object[] dst = new Object[colnum];
      String[] row0 = null;
      String[] row1 = null;
      short[] row2 = null;
      byte[][] rows = null;

      try {
         DataInputStream list = new DataInputStream(openResource(this.getClass(), "/" + tbname + ".def"));
         int r = list.readShort();
         row0 = new String[r];
         row1 = new String[r];
         rows = new byte[colnum - 3][r];
         row2 = new short[r];

         for(int c = 0; c < row0.length; ++c) {
            row0[c] = list.readUTF();
            int rcount = 0;

            for(int s = 1; s < colnum; ++s) {
               if (s == strCol) {
                  row1[c] = list.readUTF();
               } else if (s == colnum - 1) {
                  row2[c] = list.readShort();
               } else {
                  rows[rcount++][c] = list.readByte();
               }
            }
         }

         list.close();
      } catch (Exception var9) {
      }

      dst[0] = row0;
      int rcount = 0;

      for(int s = 1; s < colnum; ++s) {
         if (s == strCol) {
            dst[s] = row1;
         } else if (s == colnum - 1) {
            dst[s] = row2;
         } else {
            dst[s] = rows[rcount++];
         }
      }

      return dst;
   }

   /**
    * Reads 13 parallel column arrays from enemys.def. The read order here must match the file
    * layout field for field. Arrays stay null when the file cannot be opened.
    */
   private Object[] loadEnemyTable() {
      Object[] dst = new Object[13];
      String[] names = null;
      byte[] pat0 = null;
      byte[] pat1 = null;
      short[] sht0 = null;
      byte[] pos = null;
      byte[] chars = null;
      byte[] action = null;
      byte[] dialog = null;
      byte[] icon = null;
      byte[] color = null;
      byte[] imgId = null;
      byte[] update = null;
      short[] item0 = null;

      try {
         DataInputStream list = new DataInputStream(openResource(this.getClass(), "/enemys.def"));
         int c = list.readShort();
         names = new String[c];
         pat0 = new byte[c];
         pat1 = new byte[c];
         sht0 = new short[c];
         pos = new byte[c];
         chars = new byte[c];
         action = new byte[c];
         dialog = new byte[c];
         icon = new byte[c];
         color = new byte[c];
         imgId = new byte[c];
         update = new byte[c];
         item0 = new short[c];

         for(c = 0; c < names.length; ++c) {
            names[c] = list.readUTF();
            pat0[c] = list.readByte();
            pat1[c] = list.readByte();
            sht0[c] = list.readShort();
            pos[c] = list.readByte();
            chars[c] = list.readByte();
            action[c] = list.readByte();
            dialog[c] = list.readByte();
            icon[c] = list.readByte();
            color[c] = list.readByte();
            imgId[c] = list.readByte();
            update[c] = list.readByte();
            item0[c] = list.readShort();
         }

         list.close();
      } catch (Exception var16) {
      }

      dst[0] = names;
      dst[1] = pat0;
      dst[2] = pat1;
      dst[3] = sht0;
      dst[4] = pos;
      dst[5] = chars;
      dst[6] = action;
      dst[7] = dialog;
      dst[8] = icon;
      dst[9] = color;
      dst[10] = imgId;
      dst[11] = update;
      dst[12] = item0;
      return dst;
   }

   /**
    * col picks the column array and r the row.
    */
   private static String getString(Object[] src, int r, int col) {
      return ((String[])src[col])[r];
   }

   /**
    * Here the first index picks the column array and the second the row. The byte is returned
    * unsigned, in 0..255.
    */
   private static int getByte(Object[] src, int r, int col) {
      byte[] rows = (byte[])src[r];
      return rows[col] & 255;
   }
}
