import com.nokia.mid.ui.FullCanvas;
import javax.microedition.media.Player;

final class GameCanvas extends FullCanvas implements Runnable {
    private Player player;
    private boolean running;
    private int command;
    private int stateCode;
    private int frameCounter;
    private boolean repaintNeeded;
    private int tickCount;
    private int levelIndex;
    private int levelTimer;
    private int keyState;
    private int lastKey;
    private static String[] menuLabels;
    private static String storeName;
    private String messageText;
    private static byte[] keyBytes;
    private static String[] stringTable;
    private static long keyOffset;
    private static int checkA = -126577053;
    private static int checkB = 337966546;
    private static long checkC = -2053446855;
    private int mode;
    private int actionType;
    private int barrier;
    private int vehicleDir;
    private int cooldown;
    private int effectId;
    /**
     * Each row is one node: [0] x, [1] y, [2] facing, [3] current frame (frames[[4]][[2]]), [4]
     * animation row, [5] key into animationTable and the size tables, [9] next and [10] previous
     * in the draw list, [11] height. Slots from effectId+1 up to 199 form the free list.
     */
    private int[][] entities;
    private int[][][] animationTable;
    private int[] tileWidths;
    private int[] spriteHeights;
    private boolean alive;
    private int attackerIndex;
    private int firstEntity;
    private int lastEntity;
    /**
     * freeHead and freeTail are the ends of the free chain, which is linked through [9] and [10]
     * like the draw list. freeHead == freeTail means one free slot is left.
     */
    private int freeHead;
    private int freeTail;
    private static int[] highScores;
    private int mapWidth;
    private int cameraX;
    private int score;
    private int halfGap;
    private int mapHeight;
    private int cameraY;
    private int viewOffsetY;
    private int viewHeight;

    /**
     * Creates or reuses a node of the given type, fills in its size and animation rows, and
     * registers the rows in animationTable under node[5]. When linked is false the node goes into
     * slot+1 with no draw links, and the new count is returned. When linked is true it takes the
     * free-list head, inserts it into the draw list, and returns that slot.
     */
    private int addNode(int type, int slot, int x, int y, int dir, int sub, int extraA, int extraB, int extraC, boolean linked) {
        int offset = 0;
        // Every type starts at 16 wide and 24 high; the branches below override this.
        tileWidths[type] = 16;
        spriteHeights[type] = 24;
        int[][] frames;
        int[] node;
        if (type >= 15 && type != 21) {
            if (type >= 22 && type < 100) {
                frames = new int[2][6];
                node = new int[15];
                node[14] = 0;
                slot++;
            } else if (type >= 100 && type < 106) {
                node = null;
                if (linked) {
                    slot = freeHead;
                    node = getFreeNode();
                } else {
                    slot++;
                }
                if (type > 101) {
                    frames = new int[2][6];
                } else {
                    frames = new int[2][8];
                }
                spriteHeights[type] = 16;
                node[6] = 4;
                if (type > 101) {
                    node[8] = 1;
                } else {
                    node[8] = 3;
                }
            } else if (type == 106) {
                if (linked) {
                    slot = freeHead;
                    node = getFreeNode();
                } else {
                    node = new int[13];
                    slot++;
                }
                frames = new int[3][6];
                tileWidths[type] = 24;
                spriteHeights[type] = 24;
                node[6] = 6;
                node[8] = 2;
                offset = 8;
                node[5] = type;
            } else {
                frames = null;
                node = new int[14];
                node[12] = extraA;
                node[13] = extraB;
                node[5] = type;
                switch (type) {
                    case 15:
                    case 18:
                    case 19:
                    case 20:
                        spriteHeights[type] = 16;
                        break;
                    case 16:
                        spriteHeights[type] = 32;
                        break;
                    case 17:
                        tileWidths[type] = 32;
                        spriteHeights[type] = 16;
                        break;
                    default:
                        break;
                }
                slot++;
            }
        } else {
            if (type == 21) {
                tileWidths[type] = 8;
                spriteHeights[type] = 8;
                frames = null;
            } else {
                // Types below 15 use rows 0 to 2 of this table. For example, type 2 (offset 16) on
                // a new node gets row 0 = 16,18,20,22 and row 2 = 24,26,28,30.
                frames = new int[7][6];
            }
            if (linked) {
                slot = freeHead;
                node = getFreeNode();
            } else {
                // Only while command is 8 does a new node get the wider 17-int layout carrying
                // extraB and extraC.
                if (command == 8) {
                    node = new int[17];
                    node[13] = extraB;
                    node[14] = extraC;
                    node[12] = extraA;
                } else {
                    node = new int[13];
                }
                slot++;
            }
            node[12] = extraA;
        }
        switch (type) {
            case 1:
                spriteHeights[type] = 24;
                node[6] = 1;
                break;
            case 2:
                offset = 16;
                spriteHeights[type] = 24;
                node[6] = 1;
                break;
            case 3:
                offset = 32;
                spriteHeights[type] = 24;
                node[6] = 1;
                break;
            case 4:
                spriteHeights[type] = 16;
                node[6] = 2;
                break;
            case 5:
                offset = 16;
                spriteHeights[type] = 16;
                node[6] = 2;
                break;
            case 6:
                offset = 32;
                spriteHeights[type] = 16;
                node[6] = 2;
                break;
            case 7:
                offset = 48;
                spriteHeights[type] = 16;
                node[6] = 2;
                break;
            case 8:
                offset = 278;
                spriteHeights[type] = 8;
                tileWidths[type] = 8;
                node[6] = 2;
                node[8] = 1;
                break;
            case 9:
                offset = 262;
                spriteHeights[type] = 8;
                tileWidths[type] = 8;
                node[6] = 2;
                node[8] = 1;
                break;
            case 10:
                offset = 64;
                spriteHeights[type] = 16;
                tileWidths[type] = 16;
                node[6] = 2;
                node[8] = 2;
                break;
            case 11:
                offset = 69;
                spriteHeights[type] = 16;
                tileWidths[type] = 16;
                node[6] = 2;
                node[8] = 1;
                break;
            case 12:
                offset = 48;
                spriteHeights[type] = 24;
                node[6] = 1;
                break;
            case 22:
                node[6] = 3;
                node[8] = 2;
                offset = extraC;
                node[12] = extraA;
                node[13] = extraB;
                break;
            case 100:
                offset = 0;
                break;
            case 101:
                offset = 8;
                break;
            case 102:
                offset = 16;
                break;
            case 103:
                offset = 18;
                break;
            case 104:
                offset = 20;
                break;
            case 105:
                offset = 22;
                break;
            default:
                break;
        }
        node[0] = x;
        node[1] = y;
        node[2] = dir;
        node[4] = sub;
        node[7] = 0;
        // The height is copied into the node so that the draw order and scrolling read it per
        // node, not per type.
        node[11] = spriteHeights[type];
        // Type 22 is stored under a derived key, so its rows and sizes end up in other
        // animationTable slots. For example, extraC 10 gives key 27, 70 gives 13, 72 or 73 gives
        // 14, and 74 gives 22+37+1 = 60.
        if (type == 22) {
            frames[0][0] = offset;
            frames[0][1] = offset;
            frames[0][2] = offset;
            frames[0][3] = offset;
            frames[0][4] = 65;
            frames[0][5] = 0;
            if (extraC < 70) {
                frames[1][0] = offset + 2;
                node[5] = type + extraC / 2;
            } else if (extraC == 70) {
                frames[1][0] = offset + 1;
                node[5] = 13;
            } else if (extraC == 72 | extraC == 73) {
                frames[1][0] = offset + 1;
                node[5] = 14;
            } else {
                frames[1][0] = offset + 1;
                node[5] = type + extraC / 2 + 1;
            }
            tileWidths[node[5]] = 16;
            spriteHeights[node[5]] = 24;
            node[11] = 24;
            // The 8-pixel rise offsets the 24-pixel height set just above.
            node[1] -= 8;
        } else if (type < 15) {
            node[5] = type;
            frames[0][0] = offset;
            frames[0][1] = offset + 2;
            frames[0][2] = offset + 4;
            frames[0][3] = offset + 6;
            frames[0][4] = Integer.MAX_VALUE;
            frames[0][5] = 0;
            frames[1][0] = offset;
            frames[1][1] = offset + 2;
            frames[1][2] = offset + 4;
            frames[1][3] = offset + 6;
            frames[1][4] = 3;
            frames[1][5] = 0;
            // A node with node[8] above zero starts row 2 on the second frame of row 0 instead of
            // the first frame of the next block.
            if (node[8] > 0) {
                frames[2][0] = offset + 2;
            } else {
                frames[2][0] = offset + 8;
            }
            frames[2][1] = offset + 8 + 2;
            frames[2][2] = offset + 8 + 4;
            frames[2][3] = offset + 8 + 6;
            frames[2][4] = 4;
            if (type >= 8 && type != 12) {
                frames[2][5] = 4;
            } else {
                frames[2][5] = 1;
            }
        } else if (type >= 100 && type < 106) {
            node[5] = type;
            if (type < 102) {
                frames[0][0] = offset;
                frames[0][1] = offset + 1;
                frames[0][2] = offset + 2;
                frames[0][3] = offset + 3;
                frames[0][4] = offset + 4;
                frames[0][5] = offset + 5;
                frames[0][6] = offset + 6;
                frames[0][7] = offset + 7;
            } else {
                frames[0][0] = offset;
                frames[0][1] = offset;
                frames[0][2] = offset;
                frames[0][3] = offset;
                frames[0][4] = 3;
                frames[0][5] = 0;
                frames[1][0] = offset + 2;
            }
        } else if (type == 106) {
            frames[0][0] = offset;
            frames[0][1] = offset + 2;
            frames[0][2] = offset + 4;
            frames[0][3] = offset + 6;
            frames[0][4] = 35;
            frames[0][5] = 5;
            frames[1][0] = offset;
            frames[1][1] = offset + 2;
            frames[1][2] = offset + 4;
            frames[1][3] = offset + 6;
            frames[1][4] = 5;
            frames[1][5] = 0;
            frames[2][0] = 16;
            frames[2][1] = 16;
            frames[2][2] = 16;
            frames[2][3] = 16;
            frames[2][4] = 1;
            frames[2][5] = 4;
        } else {
            node[5] = type;
        }
        if (frames != null) {
            // The facing selects the column, so it must stay inside the row's width (6 here, 8 for
            // types 100 and 101).
            node[3] = frames[node[4]][node[2]];
        }
        label: {
            if (linked) {
                // insert the taken free node into the draw list, ordered by bottom edge
                try {
                    int cur = firstEntity;
                    // The bottom edge is read back through entities[freeHead], so this relies on
                    // node being that same array. The draw list is ordered by y plus height,
                    // ascending.
                    int endPos = entities[freeHead][1] + entities[freeHead][11];
                    int nextFree;
                    // The next free slot is saved before this node's [9] is overwritten by the
                    // draw-list links. -1 marks the free list as used up.
                    if (freeHead != freeTail) {
                        nextFree = entities[freeHead][9];
                    } else {
                        nextFree = -1;
                    }
                    if (endPos >= entities[cur][1] + entities[cur][11]) {
                        do {
                            // A strict < places a new node after existing nodes with the same
                            // bottom edge.
                            if (endPos < entities[cur][1] + entities[cur][11]) {
                                entities[freeHead][9] = cur;
                                entities[freeHead][10] = entities[cur][10];
                                entities[entities[cur][10]][9] = freeHead;
                                entities[cur][10] = freeHead;
                                freeHead = nextFree;
                                break label;
                            }
                        } while ((cur = entities[cur][9]) != lastEntity);
                        entities[lastEntity][9] = freeHead;
                        entities[freeHead][10] = lastEntity;
                        lastEntity = freeHead;
                        freeHead = nextFree;
                    } else {
                        entities[freeHead][9] = firstEntity;
                        entities[firstEntity][10] = freeHead;
                        firstEntity = freeHead;
                        freeHead = nextFree;
                    }
                } catch (Exception e) {
                }
            } else {
                // Unlinked nodes keep -1 in both links, which linkNodesByPosition uses to tell
                // which nodes still need ordering.
                node[9] = -1;
                node[10] = -1;
                entities[slot] = node;
            }
        }
        // Replaces the table shared by every node with this key, so the last node added of a type
        // decides its rows.
        animationTable[node[5]] = frames;
        return slot;
    }
    /**
     * With centered true, the camera centres on the node. Otherwise the camera only moves far
     * enough to keep a 16-pixel margin inside the 176-wide view. If both edges overflow, the left
     * or top shift wins because it is assigned last.
     */
    private void scrollToNode(int attacker, boolean centered) {
        if (attacker == -1) {
            return;
        }
        this.attackerIndex = attacker;
        if (centered) {
            cameraX = centerXFor(attackerIndex);
            cameraY = centerYFor(attackerIndex);
        } else {
            int dx = entities[attackerIndex][0] - cameraX;
            int dy = entities[attackerIndex][1] - cameraY + viewOffsetY;
            int right = dx + tileWidths[entities[attackerIndex][5]];
            int bottom = dy + entities[attackerIndex][11];
            int shiftX = 0;
            int shiftY = 0;
            // Example: dx 170 with width 16 gives right 186, and 186+16-176 gives a shift of 26.
            if (right + 16 > 176) {
                shiftX = right + 16 - 176;
            }
            if (bottom + 16 > viewHeight + viewOffsetY) {
                shiftY = bottom + 16 - viewHeight - viewOffsetY;
            }
            if (dx - 16 < 0) {
                shiftX = dx - 16;
            }
            if (dy - 16 < viewOffsetY) {
                shiftY = dy - 16 - viewOffsetY;
            }
            cameraX += shiftX;
            cameraY += shiftY;
        }
    }
    /**
     * Compares centre points. Ties go to the vertical case. Returns 0 when the target is lower
     * (larger y), 1 when higher, 2 when to the right, 3 when to the left.
     */
    private int directionBetween(int from, int to) {
        int fromX = entities[from][0] + (tileWidths[entities[from][5]] >> 1);
        int fromY = entities[from][1] + (entities[from][11] >> 1);
        int toX = entities[to][0] + (tileWidths[entities[to][5]] >> 1);
        int toY = entities[to][1] + (entities[to][11] >> 1);
        if (Math.abs(fromX - toX) > Math.abs(fromY - toY)) {
            if (fromX < toX) {
                return 2;
            }
            return 3;
        }
        if (fromY < toY) {
            return 0;
        }
        return 1;
    }
    private int centerYFor(int entity) {
        // Returns 0 unless checkB matches the string hash minus keyOffset.
        if (checkB != hashString(stringTable[12]) - keyOffset) {
            return 0;
        }
        final int y = entities[entity][1];
        final int height = entities[entity][11];
        int result;
        // Clamps so the view stays inside the map. Example with mapHeight 320, halfGap 80 and
        // viewHeight 160: a centre at 300 gives 160, a centre at 50 gives 0, and a centre at 200
        // gives 120.
        if (y + (height >> 1) > mapHeight - halfGap) {
            result = mapHeight - viewHeight;
        } else {
            if (y + (height >> 1) < halfGap) {
                result = 0;
            } else {
                result = y + (height >> 1) - halfGap;
            }
        }
        return result;
    }
    private int centerXFor(int entity) {
        // Returns 0 unless checkC matches the string hash minus keyOffset. score serves as the
        // horizontal margin here, and 176 is the view width.
        if (checkC != hashString(stringTable[13]) - keyOffset) {
            return 0;
        }
        final int x = entities[entity][0];
        final int tileWidth = tileWidths[entities[entity][5]];
        int result;
        if (x + (tileWidth >> 1) > mapWidth - score) {
            result = mapWidth - 176;
        } else {
            if (x + (tileWidth >> 1) < score) {
                result = 0;
            } else {
                result = x + (tileWidth >> 1) - score;
            }
        }
        return result;
    }
    private void placeUnit(int x, int y) {
        entities[0][0] = x;
        entities[0][1] = y;
        scrollToNode(0, true);
        alive = true;
    }
    /**
     * Rebuilds entity 0 as a 16 by 24 node with eight animation rows. Its position and draw links
     * stay 0 until the caller sets them.
     */
    private void loadFirstLevel() {
        int[] node = new int[12];
        int[][] frames = new int[8][6];
        tileWidths[0] = 16;
        spriteHeights[0] = 24;
        node[5] = 0;
        node[6] = 0;
        node[7] = 0;
        node[8] = 0;
        node[9] = -1;
        node[10] = -1;
        node[11] = 24;
        frames[0][0] = 0;
        frames[0][1] = 2;
        frames[0][2] = 4;
        frames[0][3] = 6;
        frames[0][4] = 35;
        frames[0][5] = 0;
        frames[1][0] = 8;
        frames[1][1] = 12;
        frames[1][2] = 16;
        frames[1][3] = 20;
        frames[1][4] = 2;
        frames[1][5] = 0;
        frames[2][0] = 24;
        frames[2][1] = 27;
        frames[2][2] = 30;
        frames[2][3] = 33;
        frames[2][4] = 1;
        frames[2][5] = 1;
        frames[3][0] = 36;
        frames[3][1] = 38;
        frames[3][2] = 40;
        frames[3][3] = 42;
        frames[3][4] = 2;
        frames[3][5] = 1;
        frames[4][0] = 44;
        frames[4][1] = 44;
        frames[4][2] = 44;
        frames[4][3] = 44;
        frames[4][4] = 6;
        frames[4][5] = 1;
        frames[5][0] = 48;
        frames[5][1] = 52;
        frames[5][2] = 52;
        frames[5][3] = 52;
        frames[5][4] = 3;
        frames[5][5] = 1;
        frames[6][0] = 52;
        frames[6][1] = 55;
        frames[6][2] = 58;
        frames[6][3] = 61;
        frames[6][4] = 3;
        frames[6][5] = 1;
        frames[7][0] = 52;
        frames[7][1] = 52;
        frames[7][2] = 52;
        frames[7][3] = 52;
        entities[0] = node;
        animationTable[0] = frames;
        updateFrame(0, 0, 2, 0);
    }
    /**
     * The loaders replace entities[0] with a new array, so the draw links are saved first and
     * restored afterwards. The re-sort is needed because the position changes.
     */
    private void reloadLevel(int x, int y, int frame) {
        int prevA = entities[0][9];
        int prevB = entities[0][10];
        if (mode != 0) {
            loadFirstLevel();
        } else {
            switch (actionType) {
                case 0:
                    loadFirstLevel();
                    break;
                case 1:
                    loadSecondLevel();
                    break;
                case 2:
                    loadMenuLevel(false, true);
                    break;
                default:
                    break;
            }
        }
        entities[0][9] = prevA;
        entities[0][10] = prevB;
        placeUnit(x, y);
        sortEntity(0);
        updateFrame(0, 0, frame, 0);
    }
    private void loadSecondLevel() {
        int[] node = new int[12];
        int[][] frames = new int[3][6];
        int dir = entities[0][2];
        tileWidths[0] = 24;
        spriteHeights[0] = 24;
        node[0] = entities[0][0];
        node[1] = entities[0][1];
        node[5] = 0;
        node[6] = 6;
        node[7] = 0;
        node[8] = 0;
        node[9] = entities[0][9];
        node[10] = entities[0][10];
        node[11] = 24;
        frames[0][0] = 0;
        frames[0][1] = 2;
        frames[0][2] = 4;
        frames[0][3] = 6;
        frames[0][4] = 35;
        frames[0][5] = 5;
        frames[1][0] = 0;
        frames[1][1] = 2;
        frames[1][2] = 4;
        frames[1][3] = 6;
        frames[1][4] = 2;
        frames[1][5] = 0;
        frames[2][0] = 8;
        frames[2][1] = 8;
        frames[2][2] = 8;
        frames[2][3] = 8;
        frames[2][4] = 1;
        frames[2][5] = 4;
        entities[0] = node;
        animationTable[0] = frames;
        updateFrame(0, 0, dir, 0);
    }
    private void resetToStart() {
        // The vehicle form is 24 wide and this one 16, so adding (24-16)/2 = 4 keeps the same
        // centre.
        int x = entities[0][0] + 4;
        int y = entities[0][1];
        int prevA = entities[0][9];
        int prevB = entities[0][10];
        loadFirstLevel();
        entities[0][9] = prevA;
        entities[0][10] = prevB;
        placeUnit(x, y);
        actionType = 0;
    }
    /**
     * Walks the draw list in order and returns the first match, or -1. The walk has to stop at
     * lastEntity, because the last node's [9] does not hold -1.
     */
    private int findNodeByType(int type) {
        int cur = firstEntity;
        int found = -1;
        while (cur != -1 && found == -1) {
            if (entities[cur][5] == type) {
                found = cur;
            }
            if (cur != lastEntity) {
                cur = entities[cur][9];
            } else {
                cur = -1;
            }
        }
        return found;
    }
    /**
     * With fromMenu true, only entity 0's rows are swapped and the node is kept. With keepPosition
     * false, a type-106 node must exist: its position and facing are taken over, and its slot is
     * returned to the free list.
     */
    private void loadMenuLevel(boolean fromMenu, boolean keepPosition) {
        tileWidths[0] = 24;
        spriteHeights[0] = 24;
        int[][] frames;
        (frames = new int[3][6])[0][0] = 8;
        frames[0][1] = 10;
        frames[0][2] = 12;
        frames[0][3] = 14;
        frames[0][4] = 35;
        frames[0][5] = 5;
        frames[1][0] = 8;
        frames[1][1] = 10;
        frames[1][2] = 12;
        frames[1][3] = 14;
        frames[1][4] = 5;
        frames[1][5] = 0;
        frames[2][0] = 16;
        frames[2][1] = 16;
        frames[2][2] = 16;
        frames[2][3] = 16;
        frames[2][4] = 1;
        frames[2][5] = 4;
        animationTable[0] = frames;
        if (fromMenu) {
            return;
        }
        int[] node = new int[13];
        int count = 0;
        int frame;
        if (keepPosition) {
            node[0] = entities[0][0];
            node[1] = entities[0][1];
            node[5] = 0;
            node[6] = 6;
            node[7] = 0;
            node[8] = 0;
            node[9] = entities[0][9];
            node[10] = entities[0][10];
            node[11] = 24;
            frame = entities[0][2];
        } else {
            final int found = findNodeByType(106);
            node[0] = entities[found][0];
            node[1] = entities[found][1];
            moveToFreeList(found);
            node[5] = 0;
            node[6] = 6;
            node[7] = 0;
            node[8] = 0;
            node[9] = entities[0][9];
            node[10] = entities[0][10];
            node[11] = 24;
            // The facing is read after moveToFreeList, so that call has to leave [2] in place.
            frame = entities[found][2];
        }
        entities[0] = node;
        sortEntity(0);
        updateFrame(0, 0, frame, 0);
        cooldown = -1;
    }
    private void findLandingCell() {
        // Does nothing unless checkA matches the string hash minus keyOffset.
        if (checkA != hashString(stringTable[4]) - keyOffset) {
            return;
        }
        final int dir = entities[0][2];
        // Adding 4 keeps the centre of the 24-wide form, and clearing bit 0 aligns both
        // coordinates to even pixels to match the 2-pixel steps below.
        int x = entities[0][0] + 4 & -2;
        int y = entities[0][1] & -2;
        int radius = 0;
        int step = 0;
        int tries = 0;
        // search sideways for a free cell, moving forward in the facing direction when none is found
        while (tries < 24 && !isPathClear(0, x + radius, y + step) && !isPathClear(0, x - radius, y - step)) {
            radius = 0;
            step = 0;
            // Widens sideways from the facing direction, testing both sides at once, up to a
            // combined reach of 8. When that fails, the outer loop moves 2 pixels forward, at most
            // 24 times (48 pixels).
            while (radius + step < 8 && !isPathClear(0, x + radius, y + step) && !isPathClear(0, x - radius, y - step)) {
                switch (dir) {
                    case 0:
                    case 1:
                        radius++;
                        continue;
                    case 2:
                    case 3:
                        step++;
                        continue;
                    default:
                        continue;
                }
            }
            if (!isPathClear(0, x + radius, y + step) && !isPathClear(0, x - radius, y - step)) {
                switch (dir) {
                    case 0:
                        y += 2;
                        break;
                    case 1:
                        y -= 2;
                        break;
                    case 2:
                        x += 2;
                        break;
                    case 3:
                        x -= 2;
                        break;
                    default:
                        break;
                }
                tries++;
            }
        }
        int tx;
        int ty;
        if (isPathClear(0, x + radius, y + step)) {
            tx = x + radius;
            ty = y + step;
        } else {
            if (!isPathClear(0, x - radius, y - step)) {
                // No clear cell was found on either side, so the message is shown and entity 0
                // stays in its current form.
                addTextLine("在这里是不能登陆的");
                updateFrame(0, 0, -1, 0);
                return;
            }
            tx = x - radius;
            ty = y - step;
        }
        landAt(tx, ty, dir);
    }
    /**
     * Entity 0 becomes the on-foot form at the landing cell. A type-106 node is then placed,
     * through the free list, at the old spot. Its x, y and facing are stored in cooldown, barrier
     * and vehicleDir.
     */
    private void landAt(int x, int y, int dir) {
        final int oldX = entities[0][0];
        final int oldY = entities[0][1];
        final int oldPrevA = entities[0][9];
        final int oldPrevB = entities[0][10];
        loadFirstLevel();
        entities[0][9] = oldPrevA;
        entities[0][10] = oldPrevB;
        placeUnit(x, y);
        sortEntity(0);
        addUnit(oldX, oldY, dir, true);
        int found = findNodeByType(106);
        sortEntity(found);
        if ((found = findNodeByType(106)) != -1) {
            cooldown = entities[found][0];
            barrier = entities[found][1];
            vehicleDir = entities[found][2];
        }
        actionType = 0;
    }
    /**
     * Acts only in mode 0 and only on a pending actionType of 1 or 2.
     */
    private void updatePhase() {
        if (mode != 0) {
            return;
        }
        if (actionType == 0) {
            return;
        }
        switch (actionType) {
            case 1: {
                resetToStart();
                break;
            }
            case 2: {
                landAt(entities[0][0], entities[0][1], entities[0][2]);
                cooldown = -1;
                break;
            }
        }
    }
    private void addUnit(int x, int y, int dir, boolean linked) {
        // effectId takes the returned slot, which for a linked add is the reused free slot rather
        // than a count.
        effectId = addNode(106, effectId, x, y, dir, 0, 0, 0, 0, linked);
    }
    /**
     * Builds the draw list over slots 0 to effectId in ascending bottom-edge order. All of these
     * nodes must still have [9] = -1.
     */
    private void linkNodesByPosition() {
        if (effectId == 0) {
            this.firstEntity = 0;
            this.lastEntity = 0;
            initFreeList();
            return;
        }
        int minBottom = entities[0][1] + entities[0][11];
        this.firstEntity = 0;
        for (int n = 1; n <= effectId; ++n) {
            if (entities[n][1] + entities[n][11] < minBottom) {
                minBottom = entities[n][1] + entities[n][11];
                this.firstEntity = n;
            }
        }
        int maxBottom = entities[0][1] + entities[0][11];
        this.lastEntity = 0;
        for (int m = 1; m <= effectId; ++m) {
            if (entities[m][1] + entities[m][11] >= maxBottom) {
                maxBottom = entities[m][1] + entities[m][11];
                this.lastEntity = m;
            }
        }
        int cur = firstEntity;
        int prev = firstEntity;
        int count = 0;
        int found;
        // Selection pass: each round takes the unordered node with the smallest bottom edge (ties
        // go to the highest slot). It is linked after prev, and its [9] is set to 0 to mark it as
        // taken, until none are left.
        do {
            int best = Integer.MAX_VALUE;
            found = 0;
            for (int j = 0; j <= effectId; ++j) {
                if (best >= entities[j][1] + entities[j][11] && entities[j][9] == -1) {
                    best = entities[j][1] + entities[j][11];
                    cur = j;
                    found = 1;
                }
            }
            if (found != 0) {
                entities[prev][9] = cur;
                entities[cur][10] = prev;
                entities[cur][9] = 0;
                prev = cur;
            }
        } while (found != 0);
        this.lastEntity = cur;
        initFreeList();
    }
    private void initFreeList() {
        // Chains slots effectId+1 to 199, so entities must have at least 200 rows and effectId
        // must stay below 199. The end of the chain is found through freeTail, not a -1 link.
        entities[effectId + 1] = new int[13];
        for (int idx = effectId + 2; idx < 200; ++idx) {
            entities[idx] = new int[13];
            entities[idx - 1][9] = idx;
            entities[idx][10] = idx - 1;
        }
        freeHead = effectId + 1;
        freeTail = 199;
    }
}
