import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class GameCanvas extends FullCanvas implements Runnable {

    private Player player;
    private boolean running;
    private Random random;
    private int phase;
    private int command;
    private int lastCommand;
    private int nextState;
    private boolean paused;
    private int subState;
    private int stateTimer;
    private int counter;
    private int frameCount;
    private byte[] blockMasks;
    private int mode;
    private int mapWidth;
    private int cameraX;
    private int cameraY;
    private boolean redraw;
    private int cursorX;
    private int cursorY;
    private short frameIndices[];
    private int pulseCounter;
    private Image backgroundImage;
    private int offsetY;
    private boolean animating;
    private short[][] zoneTiles;
    private int flashTimer;
    private int[][] entities;
    private int[][] entityFrames;
    private int[] tileWidths;
    private int currentEntity;
    private int itemIndex;
    private int actionSlot;
    private int difficulty2;
    private int firstEntity;
    private int lastEntity;
    private static String[] textLines;
    private static byte keyBytes[];
    private Object[] cacheA;
    private Object[] cacheB;
    private Object[] cacheC;
    private Object[] armorData;
    private Object[] assets;
    private boolean dialogOpen;
    private int menuSelection;
    private int battleTurn;
    private int armorPenalty;
    private int activeEffects;
    private int[] colorRgb;
    private int alertCount;
    private static int[] playerStats;
    private static String[][] dialogTexts;
    private static int[] ingredientItems;
    private String[] activeMenuItems;
    private boolean[] menuEnabled;
    private int[] choiceArgs;
    private String choiceTexts[];
    private boolean actionPending;
    private int bossY;
    private int bossDx;
    private int bossState;
    private static String stringTable[];
    private static long keyOffset;
    private int[] bufferInts;
    private static long checksumSeed = -106482985;

    // Trigger handling - NORMAL state logic
    private void updateStateNormal() {
        // Maps counter to one of eight directions in 45-step sectors. Counter 0 gives 360/45 % 8 =
        // 0, counter 90 gives 6, and counter 315 gives 1. Counters above 404 give a negative
        // index, which no case matches.
        final int dir = ((360 - counter) / 45) % 8; // Calculate Cardinal Direction index
        // Cleared on every call, whichever branch runs afterwards.
        actionPending = false;
        switch (dir) {

            case 0: // UP
                // Command 1 pauses and resumes at nextState. Command 2 goes to subState 6 with a
                // fresh pulse.
                if (command == 1) {

                    // Next Step
                    paused = true;
                    phase = command;
                    subState = nextState;

                    // Clear Command
                    command = -1;
                    return;
                } else if (command == 2) {

                    phase = command;

                    // Clear Command
                    command = -1;
                    subState = 6;

                    resetPulse();
                    return;
                }
                break;

            case 1: // UP - RIGHT
                if (command == 2) {

                    // Reads column 5 of the weapon table for the held weapon. A value of -1 is
                    // passed on as false.
                    difficulty2 = ((byte[]) assets[5])[itemIndex];

                    // Only -1 and -2 produce a message. Any other negative result fails silently.
                    if ((currentEntity = findReadyEntity(difficulty2 != -1, true)) < 0) {
                        if (currentEntity == -1) {
                            addTextLine("\u6ca1\u6709\u654c\u4eba\u5728\u5c04\u7a0b\u5185!");
                        } else if (currentEntity == -2) {
                            addTextLine("\u6ca1\u6709\u654c\u4eba\u5728\u89c6\u91ce\u5185!");
                        }
                        // On failure the view returns to entity 0 and the attack goes to subState
                        // 20.
                        scrollToNode(0, false);
                        phase = 2;
                        subState = 20;
                    } else {

                        phase = command;

                        // Clear Command
                        command = -1;
                        subState = 1;
                        resetPulse();

                        // The command is cleared and then set back to 2, so the following states
                        // still see an attack in progress.
                        command = 2;
                        scrollToNode(currentEntity, false);
                    }
                    return;
                }
                // Reached only when the command is not an attack.
                addTextLine("\u8fd9\u91cc\u6ca1\u6709\u4eba\u53ef\u4ee5\u653b\u51fb. ");
                phase = command;
                command = -1;
                return;

            case 2: // Right
                {
                    // Use Magic
                    final int length = ((String[]) cacheC[0]).length;
                    int count = 0;
                    for (int i = 0; i < length; i++) {
                        byte type = ((byte[]) cacheC[1])[i];
                        if (playerStats[type] > 0) {
                            count++;
                        }
                    }
                    if (count == 0) {
                        // With no spells the menu is null, but phase 10 still opens with an empty
                        // dialog.
                        activeMenuItems = null;
                        phase = 10;
                        dialogOpen = true;
                        return;
                    }

                    initMenu(count);
                    count = 0;

                    for (int j = 0; j < length; j++) {
                        boolean enable = true;
                        byte type = ((byte[]) cacheC[1])[j];

                        // Only spells the player owns
                        if (playerStats[type] > 0) {

                            // Energy cost of the spell plus its extra item
                            int cost = getSpellCost(type, j);
                            byte extra;
                            // A spell with an extra item adds that item's stat value to its cost.
                            if ((extra = ((byte[]) cacheC[3])[j]) != -1) {
                                cost += playerStats[extra];
                            }

                            // playerStats[9] is the pool the cost is checked against and later
                            // paid from.
                            if (cost > playerStats[9]) {
                                enable = false;
                                choiceTexts[count] = "\u4f60\u6ca1\u6709\u8db3\u591f\u7684\u6cd5\u529b\u53bb\u4f7f\u7528\u8fd9\u9b54\u6cd5!";
                            }
                            // The cost is stored even for disabled entries.
                            choiceArgs[count] = cost;

                            // Check if there are enough ingredients
                            if (enable) {
                                byte ingredient = ((byte[]) cacheC[4])[j];
                                // Each of the eight ingredient bits needs the item at the same
                                // index of ingredientItems. For example, 0x05 needs
                                // ingredientItems[0] and ingredientItems[2].
                                for (int i = 0; i < 8; i++) {
                                    if ((ingredient & (1 << i)) != 0 && playerStats[ingredientItems[i]] <= 0) {
                                        enable = false;
                                    }
                                }
                                if (!enable) {
                                    choiceTexts[count] = "\u4f60\u7f3a\u5c11\u914d\u6599!";
                                }
                            }
                            activeMenuItems[count] = getString(cacheC, j, 0);
                            // menuEnabled holds the inverse: true marks an entry that cannot be
                            // chosen.
                            menuEnabled[count] = !enable;
                            if (enable) {
                                // Only usable entries get the description. Disabled entries keep
                                // their reason text.
                                choiceTexts[count] = getString(cacheC, j, 5);
                            }

                            count++;
                        }
                    }
                    phase = 10;
                    return;
                }

            case 3: // Downside
                equipWeapon();
                return;

            case 4: // LEFT
                if (command == 2) {
                    // Under an attack command, searching goes to subState 25 with nextState 13.
                    phase = command;
                    subState = 25;
                    nextState = 13;
                    addTextLine("\u4f60\u5df2\u7ecf\u6ca1\u6709\u65f6\u95f4\u4e86!");
                    return;
                }

                // Both branches walk the entity list from firstEntity through column 9 and stop
                // after lastEntity.
                if (isZoneRoom(mode)) {
                    int n = -1;
                    int e1 = firstEntity;
                    while (e1 != -1) {
                        int type = entities[e1][5];
                        int tag;
                        if (type > 14 && type < 18
                                && (tag = entities[e1][12]) > 100
                                && isInRange(0, e1, 3)) {
                            n = tag;
                            break;
                        }
                        if (e1 != lastEntity) {
                            e1 = entities[e1][9];
                        } else {
                            e1 = -1;
                        }
                    }

                    // Tags above 100 index frameIndices from 101, so tag 101 uses slot 0. Slot
                    // value 1 marks a zone that has already been switched, so each zone switches
                    // only once.
                    if (n != -1 && (frameIndices[n - 101] != 1)) {
                        swapZoneTiles(n, true);
                        updateZoneVisibility(n, true);

                        frameIndices[n - 101] = 1;
                        phase = command;
                        command = -1;
                        return;
                    }

                } else {

                    int n = -1;
                    int e2 = firstEntity;
                    // Stops at the first type-20 entity within range 3. Its column 12 is a stat
                    // index.
                    while (e2 != -1 && n == -1) {
                        if (entities[e2][5] == 20 && isInRange(0, e2, 3)) {
                            n = entities[e2][12];
                        }
                        if (e2 != lastEntity) {
                            e2 = entities[e2][9];
                        } else {
                            e2 = -1;
                        }
                    }

                    // Pick up the board unless it is already owned
                    boolean found;
                    // An item is granted only when its stat is still at or below zero, and it is
                    // then set to exactly 1.
                    if (n == -1) {
                        found = false;
                    } else if (playerStats[n] > 0) {
                        found = false;
                    } else {
                        playerStats[n] = 1;
                        found = true;
                    }

                    if (found) {
                        addTextLine("\u4f60\u627e\u5230\u4e86\u677f.");
                        phase = command;
                        command = -1;
                        return;
                    }
                }
                addTextLine("\u8fd9\u91cc\u6ca1\u4ec0\u4e48\u7279\u522b\u7684.");
                phase = command;
                command = -1;
                return;

            case 5: // Left - UP
                {
                    // Check for Magic Item Inventory
                    final int length = ((String[]) cacheB[0]).length;
                    final int itemCount;
                    // countAvailable also counts type -1 entries.
                    if ((itemCount = countAvailable(cacheB, length)) == 0) {
                        activeMenuItems = null;
                        phase = 11;
                        dialogOpen = true;
                        return;
                    }

                    initMenu(itemCount);
                    int count = 0;
                    if (activeMenuItems != null) {
                        for (int j = 0; j < length; j++) {
                            byte type = ((byte[]) cacheB[1])[j];
                            final int n;

                            // Check amount
                            if ((n = playerStats[type]) > 0) {
                                activeMenuItems[count] = getString(cacheB, j, 0);
                                choiceArgs[count] = n;
                                choiceTexts[count] = getString(cacheB, j, 2);
                                count++;
                            }
                        }
                    }
                    phase = 11;
                    return;
                }

            case 6: // LEFT-DOWN
                phase = 16;
                menuSelection = 0;
                return;

            case 7: // Down
                // The phase takes the command even when the command is -1.
                phase = command;
                if (command == 2) {
                    updateCombat();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Sums the per-row value times the owned count. Owning 2 of a row worth 3 adds 6.
     */
    private int computeDamage() {
        int sum = 0;
        int n;
        int length;

        // Check available weapons
        length = ((String[]) cacheB[0]).length;
        for (int i = 0; i < length; i++) {
            byte type = ((byte[]) cacheB[1])[i];
            if ((n = playerStats[type]) > 0) {
                sum += ((short[]) cacheB[3])[i] * n;
            }
        }

        // Check available armors
        length = ((String[]) armorData[0]).length;
        // The armor, asset and spell loops start at row 1, so row 0 of those tables never counts.
        // The weapon loop above includes row 0.
        for (int i = 1; i < length; i++) {
            byte type = ((byte[]) armorData[1])[i];
            if ((n = playerStats[type]) > 0) {
                sum += ((short[]) armorData[5])[i] * n;
            }
        }

        length = ((String[]) assets[0]).length;
        for (int i = 1; i < length; i++) {
            byte type = ((byte[]) assets[1])[i];
            if ((n = playerStats[type]) > 0) {
                sum += ((short[]) assets[7])[i] * n;
            }
        }

        length = ((String[]) cacheC[0]).length;
        for (int i = 1; i < length; i++) {
            byte type = ((byte[]) cacheC[1])[i];
            if ((n = playerStats[type]) > 0) {
                sum += ((short[]) cacheC[6])[i] * n;
            }
        }
        return sum;
    }

    private void equipArmor() {
        // Armor checks requirements against playerStats[3].
        buildMenu(armorData, 3, "\u4f60\u6ca1\u6709\u8db3\u591f\u7684\u529b\u91cf\u53bb\u4f7f\u7528\u8fd9\u9632\u5177!");
        if (activeMenuItems == null) {
            // Armor uses phase 13 whether or not the list is empty.
            phase = 13;
            return;
        }
        // Select the currently worn armor, if any
        if (playerStats[7] != -1) {
            // playerStats[7] holds the worn armor's row, or -1 for none. actionSlot stays -1 if
            // that row is not listed.
            actionSlot = indexOfMenuItem(armorData, playerStats[7]);
        } else {
            actionSlot = -1;
        }

        bossY = 0;
        phase = 13;
    }

    private void equipWeapon() {
        // Weapons check requirements against playerStats[4].
        buildMenu(assets, 4, "\u4f60\u6ca1\u6709\u8db3\u591f\u7684\u6280\u80fd\u53bb\u4f7f\u7528\u8fd9\u6b66\u5668!");
        if (activeMenuItems == null) {
            phase = 13;
            return;
        }
        // Select the currently held weapon, if any
        if (itemIndex != -1) {
            actionSlot = indexOfMenuItem(assets, itemIndex);
        } else {
            actionSlot = -1;
        }

        bossY = 0;
        // Weapons open phase 12 only when the list is non-empty. An empty list falls to phase 13.
        phase = 12;
    }

    private int indexOfName(Object[] table, String key) {
        final int len = ((String[]) table[0]).length;
        for (int i = 0; i < len; i++) {
            // The key must be non-null. The first matching row wins.
            if (key.equals(getString(table, i, 0))) {
                return i;
            }
        }
        return -1;
    }

    private int indexOfMenuItem(Object[] table, int value) {
        // Requires a built menu. Matching is by name, so with duplicate names the first entry is
        // selected.
        final String compare = getString(table, value, 0);
        final int len = activeMenuItems.length;
        for (int i = 0; i < len; i++) {
            if (compare.equals(activeMenuItems[i])) {
                return i;
            }
        }
        return -1;
    }

    private void buildMenu(Object[] table, int stat, String fail) {
        int n;
        boolean enable;
        final int len = ((String[]) table[0]).length;

        n = countAvailable(table, len);

        if (n == 0) {
            activeMenuItems = null;
            dialogOpen = true;
        } else {

            initMenu(n);
            n = 0;
            for (int i = 0; i < len; i++) {

                // Check amount or special item
                byte type;
                // Type -1 rows are always listed, regardless of playerStats.
                if ((type = ((byte[]) table[1])[i]) == -1
                        || playerStats[type] > 0) {

                    enable = true;

                    activeMenuItems[n] = getString(table, i, 0);
                    // Column 3 is read as a byte here.
                    choiceArgs[n] = ((byte[]) table[3])[i];

                    // Check ability requirement
                    if (((byte[]) table[2])[i] > playerStats[stat]) {
                        enable = false;
                        choiceTexts[n] = fail;
                    } else {
                        choiceTexts[n] = getString(table, i, 4);
                    }
                    menuEnabled[n] = !enable;
                    n++;
                }
            }
        }
    }

    // Returns true when the last light source ran out and the player was sent out of the cave
    private boolean canUseLastLight() {
        // Every condition below must hold before the player is moved. Any early exit returns
        // false.
        if (mode == 13) {
            return false;
        }
        if (!animating) {
            return false;
        }
        if (battleTurn != 0) {
            return false;
        }

        // Check whether spell 26 can still be cast
        boolean castable;
        // A type-26 row that fails the cost or ingredient check makes the spell uncastable.
        // Otherwise it counts as castable.
        check: {
            if (playerStats[26] == 0) {
                castable = false;
            } else {
                final int length = ((String[]) cacheC[0]).length;
                for (int i = 0; i < length; i++) {
                    byte type;
                    if ((type = ((byte[]) cacheC[1])[i]) == 26) {
                        int cost = getSpellCost(type, i);
                        byte extra;
                        if ((extra = ((byte[]) cacheC[3])[i]) != -1) {
                            cost += playerStats[extra];
                        }
                        if (cost > playerStats[9]) {
                            castable = false;
                            break check;
                        }
                        // Check ingredients
                        byte ingredient = ((byte[]) cacheC[4])[i];
                        for (int j = 0; j < 8; j++) {
                            if ((ingredient & (1 << j)) != 0 && playerStats[ingredientItems[j]] <= 0) {
                                castable = false;
                                break check;
                            }
                        }
                    }
                }
                castable = true;
            }
        }

        if (castable) {
            return false;
        }

        // Only when neither stat 89 nor stat 57 is held, and stat 61 is not held either, is the
        // player sent out.
        if (playerStats[89] <= 0 && playerStats[57] <= 0) {
            if (playerStats[61] > 0) {
                return false;
            }
            appendToBuffer("\u4f60\u4f7f\u7528\u4e86\u6700\u540e\u4e00\u4e2a\u5149\u6e90. \u8ba9\u4f60\u6709\u8db3\u591f\u7684\u7cbe\u795e\u8d70\u51fa\u6d1e\u7a74.");
            // Modes 6–9 return to room 6, and modes 10–11 return to room 5. Any other mode still
            // returns true without moving.
            if (mode >= 6 && mode <= 9) {
                mode = 6;
                enterRoom(6, true);
            } else if (mode == 10 || mode == 11) {
                mode = 10;
                enterRoom(5, true);
            }
            return true;
        }
        return false;
    }

    private int getSpellCost(int magic, int index) {
        if (magic == 30) {
            // Cost grows with the missing amount, capped at 15
            int missing;
            // For spell 30 the cost is the missing amount in tens, rounded up, plus 5, with a cap
            // of 15. Missing 23 costs 3 + 5 = 8, missing 0 costs 5, and missing 99 costs 15.
            if ((missing = maxHealth() - playerStats[8]) >= 100) {
                return 15;
            }
            int cost = missing / 10;
            if (missing % 10 > 0) {
                cost++;
            }
            return cost + 5;
        }
        return ((byte[]) cacheC[2])[index];
    }

    private void castSpell(int magic, int index) {

        boolean wrong;
        // The cost is taken before the effect runs, so spell 30 is priced on the health missing
        // before the heal.
        final int cost = getSpellCost(magic, index);
        int effect;

        effect = -1;
        wrong = false;

        switch (magic) {

            case 26:
                battleTurn = -1;
                effect = 12;
                subState = 0;
                break;

            case 28:
                playerStats[10] = 0;
                effect = 4;
                subState = 0;
                break;

            case 29:
                if (mode == 13) {
                    armorPenalty = 12;
                    effect = 28;
                    subState = 0;
                } else {
                    wrong = true;
                }
                break;

            case 30:
                // Heals to full when less than 100 is missing, otherwise adds exactly 100.
                if ((maxHealth() - playerStats[8]) < 100) {
                    playerStats[8] = maxHealth();
                } else {
                    playerStats[8] += 100;
                }

                effect = 8;
                subState = 0;
                break;

            case 31:
                if (mode == 13) {
                    // Damage
                    int dp = 5 + (playerStats[2] / 5);
                    entities[currentEntity][13] -= dp;
                    flashTimer = 10;
                    effect = 16;
                    subState = 0;
                } else {
                    wrong = true;
                }
                break;

            case 32:
                if (mode == 13) {
                    entities[currentEntity][15] += 2;
                    effect = 20;
                    addTextLine(new StringBuffer()
                            .append(getString(cacheA, entities[currentEntity][12], 0))
                            .append(" \u4e2d\u6bd2").toString());
                    subState = 0;
                    nextState = 9;
                } else {
                    wrong = true;
                }
                break;

            default:
                break;
        }

        // A spell used in the wrong place costs nothing and returns to the pending state.
        if (wrong) {
            addTextLine("\u6b64\u5492\u8bed\u65e0\u6cd5\u5728\u8fd9\u91cc\u4f7f\u7528");

            phase = command;
            subState = nextState;

            // Clear Command
            command = -1;
            return;
        }
        // Outside mode 13 the effect is aimed at entity 0, and the command is cleared here.
        if (mode != 13) {
            currentEntity = 0;
            phase = command;
            command = -1;
        }

        // Magic without a case leaves effect at -1 and consumes neither ingredients nor energy.
        if (effect != -1) {
            consumeIngredients(index);

            // Consume MP
            playerStats[9] -= cost;

            // Animation
            initParticles(entities[currentEntity][0]
                    + (tileWidths[entities[currentEntity][5]] >> 1) - cameraX, entities[currentEntity][1]
                    + (entities[currentEntity][11] >> 1) - cameraY + offsetY, effect, 1, 36);

            // Flashing Screen
            if (flashTimer == 0 && magic != 32 && mode == 13) {
                flashTimer = 8;
            }
        }
    }

    private void consumeIngredients(int index) {
        // Removes one of each flagged item. Bits follow the same layout as the ingredient check in
        // the menu.
        final byte ingredient = ((byte[]) cacheC[4])[index];

        for (int i = 0; i < 8; i++) {
            if ((ingredient & (1 << i)) != 0) {
                playerStats[ingredientItems[i]]--;
            }
        }
    }

    private void activateEffect(int effect) {
        // Integrity check against the resource table
        if (checksumSeed != hashString(stringTable[7]) - keyOffset) {
            return;
        }

        // Add Effect
        activeEffects |= effect;

        // Set Duration
        switch (effect) {
            // Bits 1, 2 and 4 keep their remaining ticks in colorRgb[0], [1] and [2]: 4, 7 and 7.
            // Other values are OR'd in with no duration.
            case 1:
                colorRgb[0] = 4;
                alertCount = -1;
                return;

            case 2:
                colorRgb[1] = 7;
                return;

            case 4:
                colorRgb[2] = 7;
                break;

            default:
                break;
        }
    }

    private void tickEffects() {
        for (int i = 0; i < 3; i++) {
            if (((1 << i) & activeEffects) != 0) {
                // A duration of 4 keeps the bit set for four ticks. The subtraction is exact
                // because the bit is known to be set.
                colorRgb[i]--;
                if (colorRgb[i] <= 0) {
                    activeEffects -= 1 << i;
                }
            }
        }
    }

    private boolean hasEffect(int state) {
        if ((activeEffects & state) == 0) {
            return false;
        }
        for (int i = 0; i < 3; i++) {
            // Expects a single bit. A combined value such as 3 matches no i and returns false.
            if (((1 << i) & state) == state && colorRgb[i] > 0) {
                return true;
            }
        }
        return false;
    }

    // Counts entries that are always available (-1) or owned by the player
    private static int countAvailable(Object[] table, int len) {
        int count = 0;
        for (int i = 0; i < len; i++) {

            // Check amount or special item
            byte type;
            if ((type = ((byte[]) table[1])[i]) == -1
                    || playerStats[type] > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * A size of 0 leaves the menu null. Otherwise the four parallel arrays share one length. The
     * dialog opens either way.
     */
    private void initMenu(int size) {
        if (size == 0) {
            activeMenuItems = null;
            dialogOpen = true;
            return;
        }
        activeMenuItems = new String[size];
        menuEnabled = new boolean[size];
        choiceArgs = new int[size];
        choiceTexts = new String[size];
        bossY = 0;
        dialogOpen = true;
    }

    // Reads one packed column of a data table; failed reads give 0
    private static int readField(Object[] table, int field, int index) {
        int value = 0;
        try {
            switch (field) {
                case 1:
                    // Field 1 is the low nibble of column 1, and field 13 is its high nibble. For
                    // the byte 0x3A, field 1 gives 10 and field 13 gives 3.
                    value = ((byte[]) table[1])[index] & 0x0F;
                    break;

                case 2:
                    value = ((byte[]) table[2])[index];
                    break;

                case 3:
                    value = ((short[]) table[3])[index];
                    break;

                case 4:
                    value = ((byte[]) table[4])[index];
                    break;

                case 5:
                    value = ((byte[]) table[5])[index];
                    break;

                case 6:
                    value = ((byte[]) table[6])[index];
                    break;

                case 7:
                    value = ((byte[]) table[7])[index];
                    break;

                case 8:
                    value = ((byte[]) table[8])[index];
                    break;

                case 9:
                    value = ((byte[]) table[9])[index];
                    break;

                case 11:
                    value = ((byte[]) table[11])[index];
                    break;

                case 12:
                    value = ((short[]) table[12])[index];
                    break;

                case 13:
                    value = ((byte[]) table[1])[index] >> 4;
                    // The mask undoes sign extension. The byte 0xA3 shifts to -6, and masking
                    // gives 10.
                    value &= 0x0F;
                    break;

                case 14:
                    // Fields 14–17 are bits 0–3 of column 10. For 0x05, fields 14 and 16 give 1,
                    // and 15 and 17 give 0.
                    value = ((byte[]) table[10])[index] & 0x01;
                    break;

                case 15:
                    value = ((byte[]) table[10])[index] >> 1;
                    value &= 0x01;
                    break;

                case 16:
                    value = ((byte[]) table[10])[index] >> 2;
                    value &= 0x01;
                    break;

                case 17:
                    value = ((byte[]) table[10])[index] >> 3;
                    value &= 0x01;
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
        }
        return value;
    }

    private void distributePoints() {
        // Adds 5 to stat 5 or stat 6 at random.
        int n = Math.abs(random.nextInt()) % 2;
        if (n == 0) {
            playerStats[5] += 5;
        } else {
            playerStats[6] += 5;
        }

        n = Math.abs(random.nextInt()) % 4;
        // Overwrites one of the four mapped slots with 10.
        playerStats[mapStatSlot(n)] = 10;

        // Distribute last points
        while (bossDx > 0) {
            n = Math.abs(random.nextInt()) % 4;
            if (playerStats[mapStatSlot(n)] < 50) {
                playerStats[mapStatSlot(n)]++;
                bossDx--;
            }
        }

        // Runs after distribution, so the halves use the final values of stats 3 and 4.
        playerStats[5] += (playerStats[3] / 2);
        playerStats[6] += (playerStats[4] / 2);
    }

    private int mapStatSlot(int s) {
        int slot = 0;

        // Requires activeMenuItems to be set in phase 18. With a two-entry menu only inputs 0 and
        // 1 map, to 5 and 6, and inputs 2 and 3 give slot 0.
        if (phase == 18 && activeMenuItems.length == 2) {
            switch (s) {

                case 0:
                    slot = 5;
                    break;

                case 1:
                    slot = 6;
                    break;

                default:
                    break;
            }
        } else {
            switch (s) {

                case 0:
                    slot = 2;
                    break;

                case 1:
                    slot = 27;
                    break;

                case 2:
                    slot = 4;
                    break;

                case 3:
                    slot = 3;
                    break;

                default:
                    break;
            }
        }
        return slot;
    }

    // Load res: each byte is split into two 4-bit cells
    private void loadLevelData(String map) {
        try {
            InputStream is;
            is = openResource(getClass(), map);

            // First pass: measure the length
            int length = 0;
            int value;
            byte[] bytes = new byte[1024];
            do {
                if ((value = is.read(bytes)) > -1) {
                    length += value;
                }
            } while (value != -1);
            is.close();

            // Second pass: read the data
            is = openResource(getClass(), map);

            // Each byte holds two cells, so 100 bytes give 200 cells.
            blockMasks = new byte[length << 1];
            int index, temp;

            index = 0;
            do {
                if ((temp = is.read()) != -1) {
                    // High nibble first, so 0x4B stores 4 and then 11.
                    blockMasks[index++] = (byte) (temp >> 4);
                    blockMasks[index++] = (byte) (temp & 0x0F);
                    // Resetting temp keeps the loop going. Only -1 from read ends it.
                    temp = 0;
                }
            } while (temp != -1);
            is.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns null on failure after showing the error. Callers must handle null.
     */
    private Image loadImage(String image) {
        try {
            return Image.createImage(image);
        } catch (Exception e) {
            showError(new StringBuffer().append("Error loading ").append(image).toString());
            return null;
        }
    }
}
