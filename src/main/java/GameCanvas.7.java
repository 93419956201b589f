import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class GameCanvas extends FullCanvas implements Runnable {
    private static String defaultMapName;

    private int subState;

    private int nextState;

    private boolean paused2;

    private int ammo2;

    private int command;

    private int phase;

    private int halfGap;

    private int score;
    private Random random;
    private DarkDim darkDim;

    private Player player;
    private boolean paused;

    private static String[] menuLabels;
    private static String[] combatTexts;

    private String statusMessage;
    private Image tileImage;

    private int mapHeight;
    private int mapWidth2;

    private byte[][] tileMap;

    private short[][] roofData;

    private int activeZone;

    private int baseFloor;

    private int cameraX;

    private int cameraY;
    private boolean atEdgeX;

    private int targetX;

    private int targetY;
    private Image hudImage2;

    private int backgroundWidth;

    private int backgroundHeight;

    private int viewOffsetY;

    private int bulletY;
    private int aiMode;

    private int flashTimer;

    private int attackAnim;

    private int activeTile;

    private int[][] entities;

    private int[][][] animationTable;

    private int[] tileWidths;

    private int currentEntity;

    private int cursorEntity;

    private int deadUnit;

    private int itemIndex;

    private int goldAmount;

    private int attackBonus;
    private int firstEntity;

    private int lastEntity;
    private int freeHead;

    private int freeTail;

    private static byte[] keyBytes;

    private Object[] cacheA;

    private Object[] assets;

    private boolean needsTextRefresh;

    private int battleTurn;
    private int armorPenalty;

    private int stunTurns;

    private int[] colorRgb;

    private int alertCount;

    private static int[] playerStats;

    private int animPhase;

    private int animLoops;

    private int battleResult;

    private int poisonTimer;

    private static String[] stringTable;

    private static long keyOffset;
    private static long keyH = 1760009450;

    // Entities form a doubly linked list: index 9 is the next node, index 10 the previous one.
    private void moveToFreeList(int index) {
        if (index == -1) {
            return;
        }

        if (index == firstEntity) {
            firstEntity = entities[index][9];
        } else if (index == lastEntity) {
            lastEntity = entities[index][10];
        } else {
            entities[entities[index][10]][9] = entities[index][9];
            entities[entities[index][9]][10] = entities[index][10];
        }

        if (freeHead == -1) {
            freeHead = (freeTail = index);
        } else {
            entities[freeTail][9] = index;
            entities[index][10] = freeTail;
            freeTail = index;
        }
    }

    /**
     * Callers must make sure freeHead is not -1, or the array access throws.
     */
    private int[] getFreeNode() {
        return entities[freeHead];
    }

    // Moves the entity so that the list stays ordered by its bottom edge (y + height).
    private void sortEntity(int index) {
        boolean insert = false;
        boolean before = false;
        boolean continueLoop = true;
        int anchor = 0;

        try {
            int depth = entities[index][1] + entities[index][11];
            if (index != firstEntity) {
                int node = entities[index][10];
                while ((continueLoop)
                        && (depth < (entities[node][1] + entities[node][11]))) {
                    // Stops the walk at the head so the previous link of firstEntity is never
                    // followed.
                    if (node == firstEntity) {
                        continueLoop = false;
                    }
                    insert = true;
                    anchor = node;
                    node = entities[node][10];
                    before = true;
                }
            }
            if ((index != lastEntity) && (!insert)) {
                boolean continueNext = true;
                for (int node = entities[index][9]; (continueNext)
                        && (depth > (entities[node][1] + entities[node][11])); node = entities[node][9]) {
                    if (node == lastEntity) {
                        continueNext = false;
                    }
                    insert = true;
                    anchor = node;
                }
            }
            if (insert) {
                try {
                    int next = entities[index][9];
                    int prev = entities[index][10];
                    int anchorPrev = entities[anchor][10];
                    int anchorNext = entities[anchor][9];

                    if (index == firstEntity) {
                        firstEntity = entities[index][9];
                    } else if (index == lastEntity) {
                        lastEntity = entities[index][10];
                    } else {
                        entities[next][10] = entities[index][10];
                        entities[prev][9] = entities[index][9];
                    }
                    // anchor is the last node passed, so a backward move lands just before it and
                    // a forward move just after it.
                    if (before) {
                        entities[index][9] = anchor;
                        entities[index][10] = anchorPrev;
                        entities[anchor][10] = index;
                        if (anchor == firstEntity) {
                            firstEntity = index;
                        } else {
                            entities[anchorPrev][9] = index;
                        }
                    } else {
                        entities[index][9] = anchorNext;
                        entities[index][10] = anchor;
                        entities[anchor][9] = index;
                        if (anchor == lastEntity) {
                            lastEntity = index;
                        } else {
                            entities[anchorNext][10] = index;
                        }
                    }
                } catch (Throwable e) {
                    // errors while relinking are ignored
                }
            }
        } catch (Throwable e) {
            darkDim.handleError();
        }
    }

    /**
     * Returns the first entity whose vertical range and horizontal span both overlap, or -1 if
     * none does or if any step throws. Because the list is sorted by bottom edge, the backward
     * scan stops at the first predecessor whose bottom is at or above this entity's top.
     */
    private int findOverlap(int entity, int animation, int offset, boolean padded, boolean filtered) {
        try {
            int node = 0;
            int left = entities[entity][1] + offset;
            int right = left + entities[entity][11];

            if (padded) {
                left += 4;
                right -= 4;
            }

            // Entity 0's vertical range starts 8 lower than its y, in addition to any padding.
            if (entity == 0) {
                left += 8;
            }
            if (entity != firstEntity) {
                node = entities[entity][10];
                while ((node != -1) && (entities[node][1] + entities[node][11] > left)) {
                    int type = entities[node][5];
                    // When filtered is set, only types 22 to 99 and type 13 can match. All others
                    // are skipped but do not end the scan.
                    if ((filtered && !((type >= 22) && (type < 100))
                            && (type != 13))
                            || (!overlaps(entity, node, animation, padded))) {
                        if (node != firstEntity) {
                            node = entities[node][10];
                        } else {
                            node = -1;
                        }
                    } else {
                        return node;
                    }
                }
            }
            if (entity != lastEntity) {
                node = entities[entity][9];
                while ((node != -1) && (entities[node][1] < right)) {
                    int type = entities[node][5];

                    if ((!filtered || ((type >= 22) && (type < 100)) || (type == 13))
                            && (overlaps(entity, node, animation, padded))) {
                        return node;
                    }

                    if (node != lastEntity) {
                        node = entities[node][9];
                    } else {
                        node = -1;
                    }
                }
            }
        } catch (Exception e) {
            return -1;
        }
        return -1;
    }

    /**
     * Edges are inclusive, so spans that only touch count as overlapping. For 0..16 against 16..32
     * the result is true. With padded, the first span shrinks by 4 on each side, so 0..16 becomes
     * 4..12 and no longer touches.
     */
    private boolean overlaps(int entity, int other, int animation, boolean padded) {
        int left1 = entities[entity][0] + animation;
        int left2 = entities[other][0];
        int right1 = left1 + tileWidths[entities[entity][5]];
        int right2 = left2 + tileWidths[entities[other][5]];

        if (padded) {
            left1 += 4;
            right1 -= 4;
        }

        if (right1 <= right2 && right1 >= left2) return true;
        if (left1 <= right2 && left1 >= left2) return true;
        if (right2 <= right1 && right2 >= left1) return true;
        if (left2 <= right1 && left2 >= left1) return true;

        return false;
    }

    /**
     * Column 5 of an animation row is the playback mode. 0 loops and 1 plays once, then becomes 3
     * and holds on its last frame. With 3 the frame does not advance, and 4 or higher neither
     * advances nor allows a change of direction. Finishing a one-shot, or asking to turn on a
     * mode-4 row, runs the pending action if flashTimer is set.
     */
    private void updateFrame(int entity, int direction, int animation, int speed) {
        boolean changed = false;
        int animIndex = entities[entity][4];
        int entType = entities[entity][5];

        if (direction > -1) {
            if (animationTable[entities[entity][5]][direction][5] != 4) {
                entities[entity][4] = direction;
                animIndex = direction;
                changed = true;
            } else if (flashTimer != 0) {
                runPendingAction();
            }
        }
        if (animation > -1) {
            entities[entity][2] = animation;
            changed = true;
        }

        if (changed) {
            // A held one-shot is re-armed, so switching direction or animation replays it.
            if (animationTable[entType][animIndex][5] == 3) {
                animationTable[entType][animIndex][5] = 1;
            }
            if (entities[entity][8] < 1) {
                entities[entity][3] = animationTable[entType][animIndex][entities[entity][2]];
            } else {
                entities[entity][3] = animationTable[entType][animIndex][0];
            }
            entities[entity][7] = animationTable[entType][animIndex][4];

            return;
        }

        if ((speed <= 0) || (animationTable[entType][animIndex][5] >= 4)) {
            return;
        }
        int aniMax = 0;
        if (entities[entity][8] < 1) {
            aniMax = entities[entity][2];
        }
        if (animationTable[entType][animIndex][5] != 3) {
            entities[entity][3] += speed;
        }
        // Columns 0 to 3 hold segment starts, so segment n ends where segment n+1 begins. For a
        // row {0, 4, 8, 12}, segment 0 runs through frames 0 to 3. In mode 0 frame 4 wraps back to
        // 0; in mode 1 it is pulled back to 3.
        if ((aniMax <= 2) && (entities[entity][8] <= 0)) {
            if (entities[entity][3] >= animationTable[entType][animIndex][aniMax + 1]) {
                if (animationTable[entType][animIndex][5] == 0) {
                    entities[entity][3] = animationTable[entType][animIndex][aniMax];
                } else if (animationTable[entType][animIndex][5] == 1) {
                    animationTable[entType][animIndex][5] = 3;
                    entities[entity][3]--;
                    if (flashTimer != 0) {
                        runPendingAction();
                    }
                }
            }
        } else if (entities[entity][3] >= animationTable[entType][animIndex + 1][0]) {
            if (animationTable[entType][animIndex][5] == 0) {
                entities[entity][3] = animationTable[entType][animIndex][aniMax];
            } else if (animationTable[entType][animIndex][5] == 1) {
                animationTable[entType][animIndex][5] = 3;
                entities[entity][3]--;
                if (flashTimer != 0) {
                    runPendingAction();
                }
            }
        }
    }

    /**
     * Runs the step named by flashTimer. A case that sets flashTimer to another value schedules
     * that step for the next call. The check at the end clears it only when the case left it
     * unchanged.
     */
    private void runPendingAction() {
        // Integrity check against the string table
        if (keyH != (hashString(stringTable[9]) - keyOffset)) {
            return;
        }

        int i2 = flashTimer;

        switch (flashTimer) {
            case 1:
                updateFrame(currentEntity, 0, -1, 0);
                appendToBuffer(buildAttackMessage());

                if ((attackBonus == 1) || (attackBonus == 2)) {
                    clearBattle();
                    subState = 0;
                    nextState = 10;
                    break;
                }
                // attackBonus 4 and 5 differ from the default only in the arguments to startMove.
                // All three schedule step 4.
                if (attackBonus == 4) {
                    flashTimer = 4;
                    updateFrame(0, 3, -1, 0);
                    startMove((entities[0][0] + 8) - cameraX,
                            ((entities[0][1] + 12) - cameraY) + viewOffsetY,
                            4, 1, 36);
                    break;
                }
                if (attackBonus == 5) {
                    flashTimer = 4;
                    updateFrame(0, 3, -1, 0);
                    startMove((entities[0][0] + 8) - cameraX,
                            ((entities[0][1] + 12) - cameraY) + viewOffsetY,
                            14, 1, 36);
                    break;
                }
                updateFrame(0, 3, -1, 0);
                flashTimer = 4;
                startMove((entities[0][0] + 8) - cameraX,
                        ((entities[0][1] + 12) - cameraY) + viewOffsetY,
                        0,
                        0,
                        attackAnim);
                break;
            case 2:
                moveToFreeList(deadUnit);
                if (deadUnit == cursorEntity) {
                    cursorEntity = -1;
                }
                checkVictory();
                if (needsTextRefresh) {
                    clearBattle();
                }
                break;
            case 3:
                updateFrame(0, 0, -1, 0);
                String otherBuild = describeAttack(false);
                if (entities[currentEntity][13] <= 0) {
                    flashTimer = 2;
                    deadUnit = currentEntity;
                }
                if (subState == 17) {
                    otherBuild = new StringBuffer().append(otherBuild)
                            .append("\nDu hast den Kampf für dich entschieden")
                            .append(formatGoldReward())
                            .append(formatExpReward())
                            .toString();
                    if (!needsTextRefresh) {
                        endFight();
                    }
                } else {
                    if ((attackBonus == 3) || (attackBonus == 4)) {
                        int entType = entities[currentEntity][5];
                        startMove((entities[currentEntity][0]
                                + (tileWidths[entType] >> 1)) - cameraX,
                                ((entities[currentEntity][1]
                                + (entities[currentEntity][11] >> 1))
                                - cameraY) + viewOffsetY,
                                getHeightOffset(currentEntity),
                                0,
                                rankThreat());
                    }
                    phase = 2;
                    subState = 0;
                    nextState = 9;
                }
                addTextLine(otherBuild);
                // falls through
            case 4:
                if (playerStats[8] <= 0) {
                    updateFrame(0, 5, 0, 0);
                    resetCombatCounters();
                    flashTimer = 5;
                    subState = 0;
                } else {
                    updateFrame(0, 0, -1, 0);
                    subState = 0;
                    nextState = 10;
                    clearBattle();
                }
                break;
            case 5:
                phase = 31;
                clearBattle();
                break;
            case 6:
                subState = 0;
                {
                    int origIdx = currentEntity;
                    int dir2 = findFreeDirection();
                    int entIdx = origIdx;

                    // Snap the player's position to the centre of its 16-pixel tile
                    int nextX = entities[0][0]
                            + (tileWidths[entities[0][5]] >> 1);
                    nextX &= ~0xf;
                    nextX += 8;

                    int nextY = entities[0][1] + entities[0][11];
                    nextY &= ~0xf;
                    nextY += 8;
                    switch (dir2) {
                        case 0:
                            nextY += 16;
                            break;
                        case 1:
                            nextY -= 16;
                            break;
                        case 2:
                            nextX += 16;
                            break;
                        case 3:
                            nextX -= 16;
                            break;
                    }
                    // Subtracting half the width and the full height places the entity's bottom
                    // centre on the chosen neighbouring tile centre.
                    targetX = nextX
                            - (tileWidths[entities[entIdx][5]] >> 1);
                    targetY = nextY - entities[entIdx][11];
                    setBattleState(currentEntity);
                    flashTimer = 7;
                }
                // falls through
            case 7:
                subState = 0;
                nextState = 10;
                break;
            case 8:
                updateCombat();
                break;
            case 9:
                nextState = 10;
                clearBattle();
                break;
            case 10:
                String d2 = describeAttack(true);
                if (entities[currentEntity][13] <= 0) {
                    flashTimer = 2;
                    deadUnit = currentEntity;
                }
                subState = 0;
                nextState = 10;
                addTextLine(d2);
                break;
            case 11:
                updateFrame(0, 0, -1, 0);
                clearBattle();
                break;
            case 12:
                updateFrame(0, 0, -1, 0);
                if (needsTextRefresh) {
                    clearBattle();
                }
                subState = 0;
                break;
            case 13:
                triggerEvent(0, 100, currentEntity);
                updateFrame(0, 0, -1, 0);
                break;
            case 14:
                boolean miss = true;
                int diceCount = 0;
                int manaLoss = 0;
                String message = "你";
                String str1 = "";
                // Only activeTile values below 5 are rolled against playerStats[4]. Higher values
                // always go off.
                if (activeTile < 5) {
                    miss = randomRoll(100) > playerStats[4];
                }
                message = miss ? new StringBuffer().append(message).append("在一个").toString() : new StringBuffer().append(message).append("einer ").toString();

                switch (activeTile) {
                    case 2:
                        message = new StringBuffer().append(message).append("石头陷阱").toString();
                        diceCount = randomRoll(6) + 1;
                        break;
                    case 3:
                        message = new StringBuffer().append(message).append("S"+"ä"+"urefalle ").toString();
                        diceCount = randomRoll(11) + 1;
                        break;
                    case 4:
                        message = new StringBuffer().append(message).append("Explosionsfalle ").toString();
                        diceCount = randomRoll(26) + 1;
                        break;
                    case 5:
                        message = new StringBuffer().append(message).append("风陷阱").toString();
                        str1 = new StringBuffer().append(str1).append("并且这魔法风把光源都熄灭了").toString();
                        battleTurn = 0;
                        break;
                    case 6:
                        message = new StringBuffer().append(message).append("毒气陷阱").toString();
                        // The poison count rises by one up to 8, and the timer restarts only when
                        // it rises.
                        if (playerStats[10] < 8) {
                            playerStats[10]++;
                            poisonTimer = 600;
                        }
                        str1 = new StringBuffer().append(str1).append(" 并且中毒了").toString();
                        break;
                    case 7:
                        message = new StringBuffer().append(message).append("魔法陷阱").toString();
                        manaLoss = randomRoll(19) + 1;
                        break;
                }

                report: {
                    // miss true means the trap went off.
                    if (miss) {
                        message = new StringBuffer().append(message).append("getappt").toString();
                        if (diceCount != 0) {
                            str1 = new StringBuffer().append(" 并且").append(diceCount)
                                    .append(" 点生命值.").toString();
                            playerStats[8] -= diceCount;
                            // Breaking out of report skips the text line and the phase reset, so
                            // subState becomes 3 here.
                            if (playerStats[8] <= 0) {
                                updateFrame(0, 5, 0, 0);
                                flashTimer = 5;
                                nextState = 3;
                                appendToBuffer(new StringBuffer().append(message).append(str1).toString());
                                break report;
                            }
                        } else if (manaLoss > 0) {
                            str1 = new StringBuffer().append(" 并且").append(manaLoss)
                                    .append("法力值被消耗了.").toString();
                            playerStats[9] -= manaLoss;
                            // Mana is clamped at zero. Health is not clamped; reaching zero takes
                            // the defeat path instead.
                            if (playerStats[9] < 0) {
                                playerStats[9] = 0;
                            }
                        } else {
                            str1 = new StringBuffer().append(str1).append(".").toString();
                        }
                    } else {
                        message = new StringBuffer().append(message).append("ausgewichen.").toString();
                    }
                    addTextLine(new StringBuffer().append(message).append(str1).toString());
                    phase = 25;
                    command = 1;
                    nextState = 0;
                }
                subState = nextState;
                break;
            case 15:
                // Adding 8 before shifting picks the tile under the entity's centre. For example,
                // x = 40 gives 48 >> 4 = 3.
                int me_x = (entities[currentEntity][0] + 8) >> 4;
                int me_y = (entities[currentEntity][1] + 8) >> 4;
                entities[currentEntity][12] = 1;
                tileMap[me_y][me_x] = -110;
                bulletY = -10;
                String dF = "你排除了陷阱";
                if (grantExperience(1) > 0) {
                    dF = new StringBuffer().append(dF).append(" 并且获得一个许可证.").toString();
                } else {
                    dF = new StringBuffer().append(dF).append(".").toString();
                }
                addTextLine(dF);
                subState = nextState;
                break;
        }

        if (flashTimer == i2) {
            flashTimer = 0;
        }
    }

    /**
     * Maps entities[..][12] in groups of four to an offset. Any value not listed yields 0.
     */
    private int getHeightOffset(int entity) {
        switch (entities[entity][12]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 16:
            case 17:
            case 18:
            case 19:
                return 0;
            case 20:
            case 21:
            case 22:
            case 23:
                return 6;
            case 24:
            case 25:
            case 26:
            case 27:
                return 12;
            case 4:
            case 5:
            case 6:
            case 7:
                return 8;
            case 28:
            case 29:
            case 30:
            case 31:
                return 4;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                return 20;
        }
        return 0;
    }

    /**
     * Acts only in phase 2. Modes 0 and 2 first clear leftover animation state and run any pending
     * step. Then a stun turn (mode 2, subState 9) or mode 1 (subState 24) follows.
     */
    private void updateCombat() {
        if (phase != 2) {
            return;
        }
        if ((aiMode == 0) || (aiMode == 2)) {
            if ((battleResult != -1) || (animLoops > 0)) {
                animLoops = 0;
                battleResult = -1;
                animPhase = 0;
                if (flashTimer != 0) {
                    runPendingAction();
                }
            }

            if (stunTurns > 0) {
                stunTurns--;
                if (armorPenalty > 0) {
                    armorPenalty--;
                }
                aiMode = 2;
                subState = 9;
            } else {
                aiMode = 1;
                subState = 24;
            }
        } else if (aiMode == 1) {
            if (armorPenalty > 0) {
                armorPenalty--;
            }
            // Effect 1 grants one extra turn. alertCount goes from 0 to 1 and mode 1 repeats; on
            // the next call it resets to 0 and mode 2 follows.
            if (hasEffect(1)) {
                if ((alertCount < 1) && (alertCount > -1)) {
                    aiMode = 1;
                    subState = 24;
                    alertCount++;
                    tickEffects();
                    return;
                }
                alertCount = 0;
            }

            aiMode = 2;
            subState = 9;
            tickEffects();
        }
    }

    /**
     * Sets attackBonus: 1 when the roll exceeds playerStats[5], 2 on a dodge, 3 on a hit, 4 on a
     * hit with a nonzero assets[6] entry. Spells always count as 3. goldAmount keeps the roll, and
     * values of 10 or less later mark good and critical hits.
     */
    private String describeAttack(boolean spell) {
        int entType = entities[currentEntity][12];
        String extra = "";
        String weaponName = getString(cacheA, entType, 0);
        if (!spell) {
            goldAmount = randomRoll(100);

            if (goldAmount > playerStats[5]) {
                attackBonus = 1;
            } else {
                int dodge = readField(cacheA, 9, entities[currentEntity][12]);
                if (randomRoll(100) <= dodge) {
                    attackBonus = 2;
                } else {
                    boolean isPoison = (((byte[]) assets[6])[itemIndex] != 0);
                    attackBonus = 3;
                    if (isPoison) {
                        attackBonus = 4;
                    }
                }
            }
        } else {
            attackBonus = 3;
        }

        if (attackBonus == 1) {
            extra = new StringBuffer().append(weaponName).append("失误!").toString();
        } else if (attackBonus == 2) {
            extra = new StringBuffer().append(weaponName).append("回避成功.").toString();
        } else if (attackBonus == 4) {
            // Each poisoned hit adds 2 to entities[..][15], capped at 9.
            entities[currentEntity][15] += 2;
            if (entities[currentEntity][15] > 9) {
                entities[currentEntity][15] = 9;
            }
            extra = new StringBuffer().append(weaponName).append(" 中毒了!").toString();
        } else {
            setBattleState(currentEntity);
            if (!spell) {
                int armor = entities[currentEntity][14];
                byte weaponDamage = ((byte[]) assets[3])[itemIndex];
                int maxDamage = weaponDamage;
                // A zero-damage weapon is rolled as if it had a maximum of 1, so the modulo below
                // is never zero. The result is forced to 0 afterwards.
                if (weaponDamage == 0) {
                    maxDamage = 1;
                }
                // minDamage is (max / 3 + 8) / 10 in integer maths: 12 gives 1 and 66 gives 3. It
                // stays below max, so the roll covers minDamage to max - 1.
                int minDamage = (maxDamage * 10 / 30 + 8) / 10;
                int damage = minDamage + Math.abs(random.nextInt()) % (maxDamage - minDamage);
                int strengthBonus = 0;
                // Strength above 55 adds (strength - 50) / 2. For example, 60 adds 5.
                if (playerStats[3] > 55) {
                    strengthBonus = (playerStats[3] - 50) / 2;
                }
                int multiplier = 1;
                // Critical and good hits ignore armour
                if (goldAmount <= 10) {
                    if (goldAmount <= 5) {
                        multiplier = 2;
                    }
                    armor = 0;
                }
                // The floor of 1 applies before effect 2, which scales by 3/2: 7 becomes 10.
                int total = damage * multiplier + strengthBonus - armor;
                if (total < 1) {
                    total = 1;
                }

                if (hasEffect(2)) {
                    total = total * 3 / 2;
                }
                if (weaponDamage == 0) {
                    total = 0;
                }

                entities[currentEntity][13] -= total;

                String prefix = "通过一个";
                extra = new StringBuffer().append(weaponName)
                        .append(goldAmount <= 5
                        ? new StringBuffer().append(prefix).append(" 会心一击").toString()
                        : goldAmount <= 10 ? new StringBuffer().append(prefix).append(" 漂亮的一击").toString() : "").toString();
            } else {
                extra = new StringBuffer().append(weaponName).append("通过魔法").toString();
            }

            // Health times 10 over the value in field 5 gives tenths. For 30 of 100, the ratio is
            // 3, which falls in the band above 2. At 2 or below, every type except 10 and 12 gets
            // the fleeing text.
            int health = entities[currentEntity][13] * 10;
            int ratio = health / readField(cacheA, 5, entities[currentEntity][12]);
            extra = new StringBuffer().append(extra)
                    .append(health <= 0
                    ? " 被杀了. "
                    : ratio > 8
                    ? " 几乎没有受伤. "
                    : ratio > 6
                    ? "受到轻微伤害. "
                    : ratio > 4
                    ? "受到伤害. "
                    : ratio > 2
                    ? "受到重创. "
                    : (entities[currentEntity][5] != 10)
                    && (entities[currentEntity][5] != 12)
                    ? " 试图逃跑. "
                    : "受到重创.").toString();
        }

        return extra;
    }

}
