import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends FullCanvas implements Runnable {

    private Player musicPlayer;
    private boolean running;
    private Random random;
    private int phase;
    private int command;
    private int subState;
    private int selection;
    private int timer;
    private int frameCounter;
    private int index;
    private int mapPixelWidth;
    private int mapPixelHeight;
    private int mapWidth, mapHeight;
    private byte[][] tileMap;
    private byte[][] collisionLayer;
    private byte[] blockMasks;
    private int mode;
    private int cameraX, cameraY;
    private int stageIndex;
    private Image arrowImage;
    private Image hudImage2;
    private int viewHeight;
    private int viewOffsetY;
    private boolean animating;
    private boolean busy2;
    private Image[] spriteSheets;
    private int[][] entities;
    private int[] tileWidths;
    private int[] spriteHeights;
    private int firstEntity;
    private int lastEntity;
    private static byte[] resourceBytes;
    private Object[] armorData;
    private String currentName;
    private int dialogColumn;
    private int battleTurn;
    private int armorPenalty;
    private int stunTurns;
    private int[] colorRgb;
    private static int[] playerStats;
    private Image[] colorImages;
    private int[] choiceArgs;
    private int brightness;
    private int bonusTimer;
    private int[] crcTable;
    private static String[] stringTable;
    private long startTime;
    private static long keyOffset;
    private static MIDlet midlet;
    private static long checkValue = -126577053;
    private static long secondCheckValue = 299178279;

    /**
     * Turns a vertical direction (0 down, 1 up) into a horizontal one (2 right, 3 left), and the
     * reverse, picking by side 1 or 2. Any other input gives -1.
     */
    private static int rotateDirection(int dir, int side) {
        switch (dir) {
        case 3:
        case 2:
            if (side == 1) return 0;
            if (side == 2) return 1;
            break;
        case 1:
        case 0:
            if (side == 1) return 2;
            if (side == 2) return 3;
            break;
        }
        return -1;
    }

    private int getTile(int x, int y) {
        if (y < 0 || x < 0 || x >= mapWidth || y >= mapHeight) return -1;
        // A collision value of 255 means no override, so the base tile shows through. Coordinates
        // are in tiles, and anything off the map is -1.
        if (collisionLayer != null && (collisionLayer[y][x] & 0xFF) < 255)
            return collisionLayer[y][x] & 0xFF;
        return tileMap[y][x] & 0xFF;
    }

    /**
     * Classifies a cell by how far it lies outside the square 5..14 on both axes: -1 inside, 0x61
     * on the first ring out, 0x62 on the second and 0x63 beyond. So (10,10) gives -1, (4,10) gives
     * 0x61, (3,10) gives 0x62 and (2,10) gives 0x63.
     */
    private static int ringLevel(int x, int y) {
        int level = -1;
        if (x < 5 || x > 14 || y < 5 || y > 14) {
            level = 0x61;
            if (x < 4 || x > 15 || y < 4 || y > 15) {
                level = 0x62;
                if (x < 3 || x > 16 || y < 3 || y > 16)
                    level = 0x63;
            }
        }
        return level;
    }

    /**
     * Mode 0 treats tiles above 135 as blocking, and mode 13 treats tiles 32 to 47 and 68 as
     * blocking. Every other mode has none.
     */
    private boolean isBlockingTile(int tile) {
        if (mode == 0) {
            if (tile > 135) return true;
            return false;
        }
        if (mode == 13) {
            if (tile > 31 && tile < 48 || tile == 68)
                return true;
            return false;
        }
        return false;
    }

    /**
     * Only mode 0 has edge tiles: 132 and 133, plus 134 when diag.
     */
    private boolean isEdgeTile(int tile, boolean diag) {
        int maxTile = 133;
        if (mode == 0) {
            if (diag) maxTile = 134;
            if (tile >= 132 && tile <= maxTile)
                return true;
            return false;
        }
        return false;
    }

    private boolean hasClearPath(int index) {
        int eDist = 0;
        int self = index;
        int eRight = entities[self][0] + tileWidths[entities[self][5]] - 1;
        int aRight = entities[0][0] + tileWidths[entities[0][5]] - 1;
        int eBottom = entities[self][1] + entities[self][11] - 1;
        int aBottom = entities[0][1] + entities[0][11] - 1;
        int overlapX = (eBottom < entities[0][1]) ? 0 : ((entities[self][1] > aBottom) ? 0 : ((eRight < entities[0][0]) ? 0 : ((entities[self][0] > aRight) ? 0 : 1)));
        if (overlapX != 0) return true;
        if (isSeparated(index, 0)) return true;
        if (entities[index][5] == 0xB) return true;
        int aMidX = entities[0][0] + (tileWidths[entities[0][5]] >> 1);
        int aMidY = entities[0][1] + (entities[0][11] >> 1);
        int eMidX = entities[index][0] + 5;
        int eMidY = entities[index][1] + (entities[index][11] >> 1);
        int addY = 2;
        int tempX = eMidX - aMidX;
        int tempY = eMidY - aMidY;
        int stepX = Math.abs(tempX);
        int stepY = Math.abs(tempY);
        // step from the player towards the entity until something is hit
        if (stepX >= stepY) {
            if (tempX < 0) addY = -2;
            int hit = -1;
            // The walk advances two pixels along the longer axis and ends on the first hit. That
            // hit is the target itself when nothing else is in the way. The target's centre is
            // taken as 5 pixels right of its x, not half its width.
            for (int tempX2 = 0; hit == -1; tempX2 += addY) {
                int tempY2 = tempX2 * stepY / stepX;
                // The two flips leave tempY2 with the sign of tempY whichever way tempX2 runs,
                // since integer division truncates toward zero.
                if (tempY < 0) tempY2 = -tempY2;
                if (tempX2 < 0) tempY2 = -tempY2;
                int curIndex = index;
                int curY = tempY2 + aMidY;
                int curX = tempX2 + aMidX;
                int result = findEntityAt(curX, curY);
                // Another entity only counts if it is also found 4 pixels to either side across
                // the walk, so grazing the edge of its box does not stop the path.
                if (result != -1 && result != curIndex)
                    result = (findEntityAt(curX, curY - 4) != -1 && findEntityAt(curX, curY + 4) != -1) ? result : -1;
                hit = result;
                // A solid quarter-tile, or any other entity except type 0xB, blocks the path.
                if (hit == 1000 || hit != -1 && hit != index && entities[hit][5] != 0xB)
                    return false;
            }
        } else {
            if (tempY < 0) addY = -2;
            int hit = -1;
            for (int tempX2 = 0; hit == -1; tempX2 += addY) {
                int tempY2 = tempX2 * stepX / stepY;
                if (tempX < 0) tempY2 = -tempY2;
                if (tempX2 < 0) tempY2 = -tempY2;
                int curIndex = index;
                int curY = tempX2 + aMidY;
                int curX = tempY2 + aMidX;
                int result = findEntityAt(curX, curY);
                if (result != -1 && result != curIndex)
                    result = (findEntityAt(curX - 4, curY) != -1 && findEntityAt(curX + 4, curY) != -1) ? result : -1;
                hit = result;
                if (hit == 1000 || hit != -1 && hit != index && entities[hit][5] != 0xB)
                    return false;
            }
        }
        return true;
    }

    private int findEntityAt(int x, int y) {
        // Tiles are 16 pixels, and each is split into four 8-pixel quarters. Bit (x quarter * 2 +
        // y quarter) of blockMasks marks a quarter solid. For x=20, y=9 the quarters are 0 and 1,
        // so bit 1 is tested.
        int tile = getTile(x >> 4, y >> 4);
        // 1000 marks a solid part of a tile
        if (!isBlockingTile(tile) && (blockMasks[tile] & 1 << (((x & 0xF) >> 3 << 1) + ((y & 0xF) >> 3))) != 0) {
            return 0x3E8;
        }
        int curX = x;
        int curY = y;
        int i = firstEntity;
        boolean eBool;
        // The list is linked through entities[i][9] from firstEntity, and the body runs for
        // lastEntity before stopping, so the chain must reach lastEntity or the walk never ends.
        // Entity 0 is never reported. The hitbox is inset, covering x+1 through x+width-3.
        for (eBool = true; eBool; i = entities[i][9]) {
            int type = entities[i][5];
            int l = entities[i][0] + 1;
            int u = entities[i][1] + 1;
            int r = (l + tileWidths[type]) - 4;
            int d = (u + entities[i][11]) - 4;
            if (curX >= l && curX <= r && curY >= u && curY <= d && i != 0)
                return i;
            if (i == lastEntity) eBool = false;
        }
        return -1;
    }

    private boolean isBlockedAt(int x, int y, boolean diag) {
        // nothing counts as blocked unless the string-table checksum matches
        if (checkValue != hashString(stringTable[3]) - keyOffset) return false;
        int tile = getTile(x >> 4, y >> 4);
        if (diag && !isBlockingTile(tile) && !isEdgeTile(tile, false))
            return true;
        if (!diag && isBlockingTile(tile)) return true;
        if (tile < 0) return true;
        // The quarter layout is the same as in findEntityAt. Since tile < 0 has already returned,
        // blockMasks is never indexed with -1 here. With diag, a non-edge tile is blocked where
        // its quarter bit is clear, the inverse of the normal rule.
        int offset = ((x & 0xF) >> 3 << 1) + ((y & 0xF) >> 3);
        if (diag && !isEdgeTile(tile, false)) {
            if ((blockMasks[tile] & 1 << offset) == 0)
                return true;
            return false;
        }
        if ((blockMasks[tile] & 1 << offset) != 0)
            return true;
        return false;
    }

    /**
     * Returns a weighted count of blocked samples taken every 8 pixels along a vertical (x1 == x2)
     * or horizontal segment. A blocked start sample sets 1, each later one adds 3, and a blocked
     * end point adds 2. From y1=0 to y2=24 with everything blocked, samples 0, 8, 16 and 24 give
     * 1+3+3+2 = 9.
     */
    private int countOpenCells(int x1, int y1, int x2, int y2, boolean diag) {
        int count = 0;
        if (x1 == x2) {
            int sy = y1;
            for (int edy = y2 - 1; sy < edy; sy += 8)
                if (isBlockedAt(x1, sy, diag)) {
                    if (sy == y1)
                        count = 1;
                    else
                        count += 3;
                }

            if (isBlockedAt(x1, y2, diag)) count += 2;
        } else {
            int sx = x1;
            for (int edx = x2 - 1; sx < edx; sx += 8)
                if (isBlockedAt(sx, y1, diag)) {
                    if (sx == x1)
                        count = 1;
                    else
                        count += 3;
                }

            if (isBlockedAt(x2, y1, diag)) count += 2;
        }
        return count;
    }

    private final void drawItemIcons(int index, int x, int y, Graphics g) {
        int ax = x;
        int totalWidth = 0;
        if (index == 0) {
            if (playerStats[10] > 0) totalWidth += 12;
            if (mode == 13) {
                if (armorPenalty > 0 || hasEffect(4)) totalWidth += 12;
                if (stunTurns > 0) totalWidth += 12;
                if (hasEffect(1)) totalWidth += 12;
                if (hasEffect(2)) totalWidth += 12;
                // Icons are centred over the player's width. Icon 0 is counted in totalWidth but
                // drawn last, after the status icons.
                ax = (x + tileWidths[0] / 2) - totalWidth / 2;
                if (armorPenalty > 0 || hasEffect(4)) {
                    drawIcon(2, ax, y, g);
                    ax += 12;
                }
                if (stunTurns > 0) {
                    drawIcon(3, ax, y, g);
                    ax += 12;
                }
                if (hasEffect(1)) {
                    drawIcon(4, ax, y, g);
                    ax += 12;
                }
                if (hasEffect(2)) {
                    drawIcon(5, ax, y, g);
                    ax += 12;
                }
            } else {
                if (battleTurn != 0 && animating) totalWidth += 12;
                ax = (x + tileWidths[0] / 2) - totalWidth / 2;
                if (battleTurn != 0 && animating) {
                    drawIcon(1, ax, y, g);
                    ax += 12;
                }
            }
            if (playerStats[10] > 0)
                drawIcon(0, ax, y, g);
            else
                return;
        } else
        if ((phase == 2 || command == 2) && entities[index][15] > 0)
            drawIcon(0, ax, y, g);
    }

    /**
     * Icons are 12-pixel frames side by side on sheet 7, and the clip shows only frame n. 0x14 is
     * TOP | LEFT.
     */
    private final void drawIcon(int n, int x, int y, Graphics g) {
        g.setClip(x, y, 12, 12);
        g.drawImage(spriteSheets[7], x - n * 12, y, 0x14);
    }

    private final void drawEntity(int i, int x, int y, Graphics g) {
        int frame = entities[i][3];
        int idx = entities[i][6];
        int type = entities[i][5];
        int h = spriteHeights[type];
        int w = tileWidths[type];
        if (type == 0xD) {
            int index = i;
            int n = entities[index][12];
            int matchFlags = 0;
            switch (n) {
            case 114:
                matchFlags = 5;
                break;

            case 115:
                matchFlags = 0x105;
                break;

            case 116:
                matchFlags = 0x205;
                break;

            case 117:
                matchFlags = 0x305;
                break;

            case 118:
                matchFlags = 0x405;
                break;

            case 119:
                matchFlags = 0x505;
                break;

            case 120:
                matchFlags = 0x605;
                break;

            case 121:
                matchFlags = 0x705;
                break;

            case 122:
                matchFlags = 6;
                break;

            case 123:
                matchFlags = 0x106;
                break;

            case 124:
                matchFlags = 0x206;
                break;

            case 125:
                matchFlags = 0x306;
                break;

            case 126:
                matchFlags = 0x406;
                break;

            case 111:
                matchFlags = 0x504;
                break;

            case 112:
                matchFlags = 0x604;
                break;

            case 113:
                matchFlags = 0x704;
                break;
            }
            // Shows the next frame when testFlag reports the flag that this entity's value [12]
            // maps to.
            if (testFlag(matchFlags)) frame++;
        }
        int wx = 0;
        int wy = 0;
        // Each frame maps to a spot on the sheet by sprite height. 16-pixel sprites sit 8 per row,
        // so frame 11 is at (48, 16). 24-tall sprites on sheet 6 are 24 wide and sit 8 per row,
        // putting frame 11 at (72, 24). Other 24-tall sprites are 16 wide and sit 16 per row,
        // putting frame 19 at (48, 24). 8-pixel sprites sit 16 per row. Any other height draws
        // from the sheet's corner.
        if (h == 16) {
            wx = (frame & 7) << 4;
            wy = (frame >> 3) << 4;
        } else if (h == 24)
            if (idx == 6) {
                wx = (frame & 7) * 24;
                wy = (frame & 0xFFF8) * 3;
            } else {
                wx = (frame & 0xF) << 4;
                wy = (frame & 0xFFF0) / 2 * 3;
            }
        if (h == 8) {
            wx = (frame & 0xF) << 3;
            wy = (frame >> 4) << 3;
        }
        g.setClip(x, y, w, h);
        g.drawImage(spriteSheets[entities[i][6]], x - wx, y - wy, 0x14);
    }

    /**
     * Sums the value drawChar returns for each character plus a 1-pixel gap. Null counts as 0.
     */
    private static int measureText(String str) {
        if (str == null) return 0;
        int w = 0;
        int l = str.length();
        for (int i = 0; i < l; i++)
            w += drawChar(null, str.charAt(i), 0, 0) + 1;

        return w;
    }

    /**
     * Snaps both foot points to the centre of their tile and accepts a diamond: the tile distances
     * across and down must add up to at most range. With range 2 and a one-tile vertical gap, at
     * most one tile across is allowed.
     */
    private boolean isInRange(int i, int j, int range) {
        int distX = entities[0][0] + (tileWidths[entities[0][5]] >> 1);
        int distY = entities[0][1] + entities[0][11];
        distX = distX >> 4 << 4;
        distY = distY >> 4 << 4;
        distX += 8;
        distY += 8;
        int eDistX = entities[j][0] + (tileWidths[entities[j][5]] >> 1);
        int eDistY = entities[j][1] + entities[j][11];
        eDistX = eDistX >> 4 << 4;
        eDistY = eDistY >> 4 << 4;
        eDistX += 8;
        eDistY += 8;
        if (eDistY < distY - (range << 4)) return false;
        if (eDistY > distY + (range << 4)) return false;
        int range2 = (range << 4) - Math.abs(eDistY - distY);
        if (eDistX < distX - range2) return false;
        return eDistX <= distX + range2;
    }

    /**
     * Tries the player's neighbour cells in the order down, up, right, left and returns the first
     * free one, or -1.
     */
    private int findFreeDirection() {
        for (int i = 0; i <= 3; i++)
            if (checkNeighborCell(0, i, 0, null)) return i;

        return -1;
    }

    /**
     * Directions 0 to 3 return whether the 16-pixel cell below, above, right of or left of the
     * entity's start cell is free. Direction -1 instead outlines every neighbour on g and always
     * returns false, so only that call needs a non-null g.
     */
    private boolean checkNeighborCell(int index, int direction, int clipIndex, Graphics g) {
        int dist2;
        int dist = dist2 = 16;
        int sx = entities[index][0];
        int sy = entities[index][1];
        // The start cell is the tile holding the entity's left edge and its bottom row (y + height
        // - 1).
        sx = sx >> 4 << 4;
        sy += entities[index][11] - 1;
        sy = sy >> 4 << 4;
        int type = entities[index][5];
        int diag = -1;
        // Types 7 and 0xB (the latter only when not animating) pass their own rule code to
        // isPathClear.
        if (type == 7) diag = -2;
        else
        if (type == 0xB && !animating) diag = -3;
        if (direction == -1) {
            g.setClip(0, viewOffsetY, 176, viewHeight);
            g.setColor(clipIndex);
        }
        int curX = sx - 16;
        int curY2 = sy + 16;
        if (direction == 3 || direction == -1)
            if (isPathClear(diag, curX, sy) && !isOccupied(index, curX, sy) && curX >= 0 && (!isOutOfBounds(index, -16, 0) || !busy2)) {
                if (direction == 3) return true;
                if (direction == -1) {
                    g.drawLine((curX - cameraX), (sy - cameraY) + viewOffsetY, (sx - cameraX), (sy - cameraY) + viewOffsetY);
                    g.drawLine((curX - cameraX), (sy - cameraY) + viewOffsetY, (curX - cameraX), (curY2 - cameraY) + viewOffsetY);
                    g.drawLine((curX - cameraX), (curY2 - cameraY) + viewOffsetY, (sx - cameraX), (curY2 - cameraY) + viewOffsetY);
                }
            } else {
                if (direction == 3) return false;
                if (direction == -1)
                    g.drawLine((sx - cameraX), (sy - cameraY) + viewOffsetY, (sx - cameraX), (curY2 - cameraY) + viewOffsetY);
            }
        curX = sx + dist;
        int far = curX + dist2;
        if (direction == 2 || direction == -1)
            if (isPathClear(diag, curX, sy) && !isOccupied(index, curX, sy) && far <= mapPixelWidth && (!isOutOfBounds(index, 16, 0) || !busy2)) {
                if (direction == 2) return true;
                if (direction == -1) {
                    g.drawLine((curX - cameraX), (sy - cameraY) + viewOffsetY, (far - cameraX), (sy - cameraY) + viewOffsetY);
                    g.drawLine((far - cameraX), (sy - cameraY) + viewOffsetY, (far - cameraX), (curY2 - cameraY) + viewOffsetY);
                    g.drawLine((curX - cameraX), (curY2 - cameraY) + viewOffsetY, (far - cameraX), (curY2 - cameraY) + viewOffsetY);
                }
            } else {
                if (direction == 2) return false;
                if (direction == -1)
                    g.drawLine((curX - cameraX), (sy - cameraY) + viewOffsetY, (curX - cameraX), (curY2 - cameraY) + viewOffsetY);
            }
        int curY = sy - dist;
        if (direction == 1 || direction == -1)
            if (isPathClear(diag, sx, curY) && !isOccupied(index, sx, curY) && curY >= 0 && (!isOutOfBounds(index, 0, -16) || !busy2)) {
                if (direction == 1) return true;
                if (direction == -1) {
                    g.drawLine((sx - cameraX), (curY - cameraY) + viewOffsetY, (sx - cameraX), (sy - cameraY) + viewOffsetY);
                    g.drawLine((sx - cameraX), (curY - cameraY) + viewOffsetY, (curX - cameraX), (curY - cameraY) + viewOffsetY);
                    g.drawLine((curX - cameraX), (curY - cameraY) + viewOffsetY, (curX - cameraX), (sy - cameraY) + viewOffsetY);
                }
            } else {
                if (direction == 1) return false;
                if (direction == -1)
                    g.drawLine((sx - cameraX), (sy - cameraY) + viewOffsetY, (curX - cameraX), (sy - cameraY) + viewOffsetY);
            }
        curY = sy + dist2;
        if (direction == 0 || direction == -1)
            if (isPathClear(diag, sx, curY) && !isOccupied(index, sx, curY) && curY + dist2 <= mapPixelHeight && (!isOutOfBounds(index, 0, 16) || !busy2)) {
                if (direction == 0) return true;
                if (direction == -1) {
                    g.drawLine((sx - cameraX), (curY - cameraY) + viewOffsetY, (sx - cameraX), ((curY + dist2) - cameraY) + viewOffsetY);
                    g.drawLine((sx - cameraX), ((curY + dist2) - cameraY) + viewOffsetY, (curX - cameraX), ((curY + dist2) - cameraY) + viewOffsetY);
                    g.drawLine((curX - cameraX), (curY - cameraY) + viewOffsetY, (curX - cameraX), ((curY + dist2) - cameraY) + viewOffsetY);
                }
            } else {
                if (direction == 0) return false;
                if (direction == -1)
                    g.drawLine((sx - cameraX), (curY - cameraY) + viewOffsetY, (curX - cameraX), (curY - cameraY) + viewOffsetY);
            }
        return false;
    }

    /**
     * Restarts the pulse at the unchanged color, rising.
     */
    private void resetPulse() {
        brightness = 0;
        bonusTimer = 1;
    }

    /**
     * Moves red and green toward 0 and blue toward 255 by brightness/16. Brightness then steps so
     * that over repeated calls it climbs to 16 and falls back to 0. For example, 0xFF8000 at
     * brightness 8 becomes 0x80407F. The color must carry no alpha byte, since the red shift keeps
     * the top bits.
     */
    private int pulseColor(int color, int step) {
        int r0 = color >> 16;
        int g0 = (color >> 8) & 0xFF;
        int b0 = color & 0xFF;
        int r1 = r0 + ((0 - r0) * brightness) / 16;
        int g1 = g0 + ((0 - g0) * brightness) / 16;
        int b1 = b0 + ((0xFF - b0) * brightness) / 16;
        color = (r1 << 16) | (g1 << 8) | b1;
        brightness += bonusTimer;
        if (brightness > 16) {
            brightness = 15;
            bonusTimer = -1;
        } else if (brightness < 0) {
            brightness = 1;
            bonusTimer = 1;
        }
        return color;
    }

    /**
     * True when another entity's foot point (horizontal centre, bottom row) lies inside the
     * 16-pixel cell at x, y. The entity at index is ignored.
     */
    private boolean isOccupied(int index, int x, int y) {
        int right = x + 16 - 1;
        int bottom = y + 16 - 1;
        int i = firstEntity;
        boolean flag;
        do {
            int cx = entities[i][0] + (tileWidths[entities[i][5]] >> 1);
            int cy = entities[i][1] + (entities[i][11] - 1);
            flag = true;
            if (i == index)
                flag = false;
            else
                if (cy < y)
                    flag = false;
                else
                    if (cy > bottom)
                        flag = false;
                    else
                        if (cx < x)
                            flag = false;
                        else
                            if (cx > right) flag = false;
            if (i == lastEntity)
                return flag;
            i = entities[i][9];
        } while (!flag);
        return true;
    }

    /**
     * The frame is empty pixels wide. The fill is inset one pixel and 2 tall, up to barImageY
     * pixels long: 45 normally, 31 in mode 1. For example, current 30 of max 60 gives 22 pixels. A
     * max of 0 or less leaves the bar empty.
     */
    private void drawProgressBar(int x, int y, int current, int max, int mode, Graphics g) {
        int barImageX = 0;
        int barImageY = 45;
        int empty = 47;
        if (mode == 1) {
            empty = 33;
            barImageY = 31;
            barImageX = 92;
        }
        int w = 0;
        if (max > 0) w = (barImageY * current) / max;
        g.setClip(x, y, empty, 4);
        // The bar art sits 40 pixels down in arrowImage, and the fill is cut from just right of
        // the frame.
        g.drawImage(arrowImage, x - barImageX, y - 40, 0x14);
        x++;
        y++;
        g.setClip(x, y, w, 2);
        g.drawImage(arrowImage, x - barImageX - empty, y - 40, 0x14);
    }

    /**
     * Align 1 centres the box on x, and align 8 ends it at x. The box is 4 pixels wider than the
     * text and 14 tall, with the text inset 2 pixels.
     */
    private void drawLabel(String string, int x, int y, int align, Graphics g) {
        int ax = 0;
        int width = measureText(string);
        if (align == 1)
            ax = x - ((width + 4) / 2);
        else
        if (align == 8) ax = x - (width + 4);
        drawFrame(ax, y, width + 4, 14, 0, g);
        drawWrappedText(string, ax + 2, y + 2, 0, colorImages[1], g, true, 0, 0);
    }

    /**
     * With width 0 nothing wraps and the width of the last line is returned; otherwise the line
     * count is returned. A null string returns 1, maxLines 0 means 256, and draw needs a non-null
     * g.
     */
    private int drawWrappedText(String str, int x, int y, int width, Image font, Graphics g, boolean draw, int start, int maxLines) {
        int w = 0;
        int line = 1;
        boolean newLine = false;
        if (maxLines == 0) maxLines = 256;
        if (str == null) return 1;
        int l = str.length();
        int color = 0xFFFFFFFF;
        // The text color follows which font image is passed. Any other font uses white.
        if (font == colorImages[0])
            color = 0;
        else if (font == colorImages[2])
            color = 0xFF;
        else if (font == colorImages[3])
            color = 0xFF0000;
        else if (font == colorImages[4])
            color = 0xFF00;
        else if (font == colorImages[5]) color = 0x787878;
        if (g != null) g.setColor(color);
        int i = start;
        for (; i < l && line <= maxLines; i++) {
            char c = str.charAt(i);
            int charW = drawChar(null, c, 0, 0);
            charW = (byte) (1 + charW);
            if (c == '\n') {
                y += 11;
                w = 0;
                line++;
                continue;
            }
            if (width != 0 && w + charW > width - 6) {
                y += 11;
                w = 0;
                line++;
                // The character that did not fit is read again at the start of the next line.
                i--;
                newLine = true;
            } else if (c == 0x20 && i < l - 1) {
                // wrap before a word that would not fit on this line
                int w2 = 4;
                int j = i + 1;
                // The look-ahead starts at 4 for the space and sums raw widths without the 1-pixel
                // gap. When the word will not fit, the space itself is dropped at the break.
                char next = str.charAt(j);
                while (j < l && next != 0x20 && next != '\n') {
                    w2 += (byte) drawChar(null, next, 0, 0);
                    if (++j < l) next = str.charAt(j);
                }

                if (width != 0 && w + w2 > width - 6) {
                    y += 11;
                    w = 0;
                    line++;
                    newLine = true;
                }
            }
            if (newLine) {
                newLine = false;
                continue;
            }
            if (draw) {
                g.setClip(x + w, y, 12, 10);
                drawChar(g, c, x + w, y);
            }
            w += charW;
        }

        // The comparison is by reference. For the dialog string, dialogColumn keeps the index
        // where drawing stopped at maxLines, so the next page can start there; it is 0 when
        // everything fit.
        if (str == currentName)
            if (line > maxLines)
                dialogColumn = i;
            else
                dialogColumn = 0;
        // Restores the clip to the full 176 by 208 screen.
        if (draw) g.setClip(0, 0, 176, 208);
        if (width == 0) return w;
        return line;
    }

}
