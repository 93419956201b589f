import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Main game canvas: runs the frame loop, handles keys and updates the map,
// combat, dialogs and menus.
final class GameCanvas extends FullCanvas implements Runnable {
    private Player musicPlayer;
    private boolean soundEnabled;
    private DarkDim darkDim;
    private Random random;
    private int viewCenterX;
    private int viewCenterY;
    /**
     * Top-level mode that picks the branch in run() for both key handling and the per-frame
     * update. 1 is the map and 2 is combat.
     */
    private int engineState;
    /**
     * State to go back to when a sub-screen closes. It is set to -1 once used, and 2 means the
     * sub-screen was opened from combat.
     */
    private int returnState;
    /**
     * Where the menu states return when they close. It is set to -1 once used, and 26 marks the
     * title menu.
     */
    private int menuReturnState;
    /**
     * localState to restore together with returnState.
     */
    private int returnSubState;
    private boolean talkRequested;
    private int previousEngineState;
    /**
     * Sub-state of engineState. Its meaning depends on which engine state is active.
     */
    private int localState;
    /**
     * Kept within 0..360 and moved only in steps of 5, so it can land exactly on targetAngle.
     */
    private int dialAngle;
    /**
     * Always a multiple of 45 in 0..360 when set from keys.
     */
    private int targetAngle;
    private boolean repaintEnabled;
    private int stateBeforeNotice;
    private static String[] monsterNames;
    private static int[] levelThresholds;
    private static String[] spellNames;
    private String infoText;
    private Image tileImage;
    private Image spriteImage;
    private Image fontImage;
    private Image frameImage;
    private int mapWidth;
    private int mapHeight;
    private int mapColumns;
    private int mapRows;
    private byte[][] tileMap;
    private byte[][] overlayMap;
    private short[][] tileAnimations;
    private int currentZone;
    private int activeZone;
    private byte[] saveBuffer;
    private int currentMap;
    private int previousMap;
    /**
     * Map entered when the player walks to an edge of any map other than map 0.
     */
    private byte exitMap;
    /**
     * -1 while no map change is queued. It is entered only after the frame's move is done.
     */
    private int pendingMap;
    private int cameraX;
    private int cameraY;
    private boolean scrollPending;
    private boolean vibrationEnabled;
    private boolean showCoordinates;
    private int targetX;
    private int targetY;
    // 0 on foot, 1 on horseback, 2 on the ship
    private int transportMode;
    private short[] zoneData;
    private int checkpoint;
    private int spawnCount;
    private Image statusImage;
    private int viewWidth;
    private int viewLeft;
    private int viewHeight;
    private int viewTop;
    private int horizontalChoice;
    private int verticalChoice;
    private int leftChoice;
    private int upChoice;
    private int rightChoice;
    private int downChoice;
    private boolean inCave;
    private short[][] roofData;
    private int combatMode;
    private boolean bossFight;
    private int pendingAction;
    private int[][] effects;
    private int spellColor;
    private int trapType;
    private int scrollMarginX;
    private int scrollMarginY;
    private String playerName;
    // rows are entities; columns 0 and 1 hold the position, column 5 the type
    private int[][] entities;
    private int[][] savedEntities;
    private int[][][] animations;
    private int[] typeWidths;
    private int[] typeHeights;
    private boolean moveBlocked;
    private int inputDirection;
    private int selectedEntity;
    private int targetEntity;
    private int dyingEntity;
    private int projectile;
    private int sourceEntity;
    private int weaponIndex;
    private int weaponRange;
    private int fightEntity;
    private int attackResult;
    private int enemyAction;
    private int enemySpell;
    private int twoChoiceResult;
    private int listChoiceResult;
    /**
     * firstEntity and lastEntity bound the entity list, which links to the next index through
     * column 9.
     */
    private int firstEntity;
    private int lastEntity;
    private int firstStatic;
    private int lastStatic;
    private int freeEntity;
    private int entityCount;
    /**
     * The saved* fields copy the list bookkeeping when a fight starts and are put back when it
     * ends.
     */
    private int savedEntityCount;
    private int savedFirstEntity;
    private int savedLastEntity;
    private int savedFirstStatic;
    private int savedLastStatic;
    private int savedFreeEntity;
    private static String[] itemNames;
    private static byte[] keyData;
    private Object[] monsterData;
    private Object[] itemData;
    private Object[] spellData;
    private Object[] armorData;
    private Object[] weaponData;
    private String scrollText;
    private boolean confirmShown;
    private boolean messageShown;
    private boolean menuVisible;
    private int nextPageStart;
    private int textScroll;
    private int dialogNpc;
    private int dialogScript;
    private boolean dialogEnded;
    private int confirmAction;
    /**
     * Counts down one per map frame in caves. -1 never reaches 0, so that light does not run out.
     */
    private int torchTime;
    /**
     * Enemy paralysis is not chosen while this is above 0.
     */
    private int paralysisTurns;
    private int[] summonSlots;
    private int spawnTimer;
    /**
     * Per NPC, bit (1 << topic) marks a topic already asked.
     */
    private static int[] askedTopics;
    private static int[] topicIds;
    /**
     * Also holds item counts at the item-type index; the item menu decrements
     * playerStats[itemType].
     */
    private static int[] playerStats;
    private static String farewellText;
    private static boolean topicsChanged;
    private static boolean scriptPending;
    private String enteredName;
    private static String[][] creationMenus;
    private static int[] topicTexts;
    private String[] menuItems;
    private boolean[] menuItemEnabled;
    private String[] saveSlotNames;
    private boolean confirmed;
    private int creationStep;
    private int menuIndex;
    private int menuValue;
    private int menuOffset;
    private int chosenAttribute;
    private int blinkTimer;
    private int blinkFrame;
    private int stepCounter;
    private int flashTimer;
    private int flashFrame;
    private int flashCount;
    private int flashTarget;
    /**
     * Frames until the next food or health tick: 3600 while food lasts, 300 once it is gone.
     */
    private int hungerTimer;
    /**
     * Frames between poison ticks on the map, reset to 600.
     */
    private int poisonTimer;
    public boolean exiting;
    private boolean exitRequested;
    private int[] questFlags;
    /**
     * The key fields hand events from the key callbacks to the loop. Each flag is handled at most
     * once per frame and then cleared.
     */
    private int pressedKey;
    /**
     * Key that started the walk. Only releasing this key stops it.
     */
    private int heldKey;
    private int releasedKey;
    private boolean keyPressed;
    private boolean keyReleased;
    private static Hashtable resourceCache;
    private static String[] checkKeys;
    private int frameDelay;
    private long splashEndTime;
    /**
     * Grows by frameDelay per splash frame and enters the integrity comparisons in run(), so the
     * splash length affects them.
     */
    private static long elapsedTime;
    private static MIDlet midlet;
    private Image titleImage;
    private int[] palette;
    /**
     * Static, so after the splash raises it, run() on the new canvas takes the game-loop branch.
     */
    private static int initState;
    /**
     * Compared against checksum(checkKeys[...]) - elapsedTime. A mismatch silently skips the
     * guarded combat handling.
     */
    private static long integrityCheckA = 19526;
    private static long integrityCheckB = -2053446855;
    private static long integrityCheckC = 299178279;

    /**
     * The first call runs the splash loop; later calls run the game loop. Each frame handles at
     * most one press and one release, advances the current engine state, repaints, then sleeps so
     * the frame lasts at least 35 ms (about 28 frames per second).
     */
    public final void run() {
        if (initState < 1) {
            // splash screen: repaint at a fixed rate until its time is up
            while (elapsedTime < splashEndTime) {
                // elapsedTime advances by frameDelay per shown frame, not by wall time, so a slow
                // frame does not shorten the splash.
                if (isShown()) {
                    long frameStart = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();
                    int frameTime;
                    // Only the rest of the frame is slept. An overlong frame is not made up.
                    if ((frameTime = (int) (System.currentTimeMillis() - frameStart)) < frameDelay) {
                        try {
                            Thread.sleep(frameDelay - frameTime);
                        } catch (Exception e) {}
                        elapsedTime += (long) frameDelay;
                        continue;
                    }
                    elapsedTime += (long) frameDelay;
                }
            }
            // Raised before the game canvas is built, so its run() takes the game-loop branch.
            initState++;
            try {
                // midlet is cast to DarkDim. The splash canvas is dropped and the game canvas made
                // current before initialize and startGame.
                DarkDim dim = (DarkDim) midlet;
                dim.splashCanvas = null;
                dim.display = Display.getDisplay(dim);
                dim.canvas = new GameCanvas(dim);
                dim.display.setCurrent(dim.canvas);
                dim.canvas.initialize(true);
                ((DarkDim) midlet).startGame();
                return;
            } catch (Exception e) {
                // Any failure while building the game ends the splash thread with no message.
                return;
            }
        }
        try {
            // Remembers the locked entrance whose message was last shown, so the message is not
            // repeated every frame while the player stands on it.
            int lastBlockedEntrance = -1;
            while (!exiting) {
                long frameStart = System.currentTimeMillis();
                // Input waits while on the map in localState 2 or 3. The flags are not cleared, so
                // the event is handled once that ends.
                if (engineState != 1 || localState != 3 && localState != 2) {
                    if (keyPressed) {
                        int key = pressedKey;
                        // While exitRequested is set, any key quits.
                        if (exitRequested) {
                            darkDim.quit();
                        } else if (key == 35) {
                            // Key 35 is the Canvas KEY_POUND code and 42 is KEY_STAR. For a player
                            // named 132BiM06 they add 100 to playerStats[23] or 20 to
                            // playerStats[0], and the key is then handled as usual.
                            if (playerName.equals("132BiM06")) {
                                playerStats[23] += 100;
                            }
                        } else if (key == 42 && playerName.equals("132BiM06")) {
                            playerStats[0] += 20;
                        }
                        // An open message takes the key first. break keyHandled skips the state's
                        // own key handling.
                        keyHandled: {
                            if (messageShown) {
                                if (confirmShown) {
                                    // A confirmation reacts only to -6 and -7, the FullCanvas
                                    // KEY_SOFTKEY1 and KEY_SOFTKEY2 codes. Only -6 accepts.
                                    if (key != -6 && key != -7) {
                                        break keyHandled;
                                    }
                                    clearText();
                                    closeDialog();
                                    if (key == -6 && confirmAction != -1) {
                                        // Action 0 is the quit confirmation. The sound setting is
                                        // stored as one byte (1 on, 0 off) in the music record
                                        // store before quitting.
                                        switch (confirmAction) {
                                            case 0:
                                                {
                                                    stopMusic();
                                                    byte[] data = new byte[1];
                                                    if (soundEnabled) {
                                                        data[0] = 1;
                                                    } else {
                                                        data[0] = 0;
                                                    }
                                                    try {
                                                        RecordStore store;
                                                        // Record IDs start at 1. An empty store gets its
                                                        // first record added; otherwise record 1 is
                                                        // overwritten.
                                                        if ((store = RecordStore.openRecordStore("music", true))
                                                                .getNumRecords() == 0) {
                                                            store.addRecord(data, 0, data.length);
                                                        } else {
                                                            store.setRecord(1, data, 0, data.length);
                                                        }
                                                        store.closeRecordStore();
                                                    } catch (Exception e) {}
                                                    // Quits even when storing the setting failed.
                                                    darkDim.quit();
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        // Cleared only on accept, so the same action stays armed
                                        // after a decline.
                                        confirmAction = -1;
                                    }
                                } else {
                                    clearText();
                                    closeDialog();
                                    // pendingAction 2 is queued when an enemy's health drops to 0
                                    // or below. It runs before the next message.
                                    if (pendingAction == 2) {
                                        runPendingAction();
                                    }
                                    // True while more text is queued. The key is then used up
                                    // showing that text.
                                    if (advanceMessage()) {
                                        break keyHandled;
                                    }
                                    if (engineState == 2) {
                                        // localState 17 or 19 ends a fight. The map and entity
                                        // list from before the fight are put back.
                                        if (localState == 17 || localState == 19) {
                                            // the fight is over: return to the map it started on
                                            restoreMap();
                                            resetView(0, 0);
                                            // currentMap returns to previousMap before enterRoom.
                                            // The saved entity list replaces the fight's list only
                                            // afterwards, and fightEntity and the trap rows index
                                            // that restored list.
                                            currentMap = previousMap;
                                            enterRoom(30, false);
                                            firstEntity = savedFirstEntity;
                                            lastEntity = savedLastEntity;
                                            firstStatic = savedFirstStatic;
                                            lastStatic = savedLastStatic;
                                            freeEntity = savedFreeEntity;
                                            entities = savedEntities;
                                            // Cleared once restored.
                                            savedEntities = null;
                                            entityCount = savedEntityCount;
                                            if (isStaticMap(currentMap)) {
                                                updateZoneEffects();
                                            }
                                            // In caves, traps that already fired (column 12 equals
                                            // 1) get -110 written back into tileMap at their tile.
                                            if (inCave) {
                                                // Walks the list through column 9 and stops at
                                                // lastEntity rather than at a -1 link.
                                                int index = firstEntity;
                                                while (index != -1) {
                                                    if ((entities[index][5] == 18 || entities[index][5] == 19)
                                                            && entities[index][12] == 1) {
                                                        // Entity position to tile is (x + 8) >> 4; for
                                                        // example, x = 40 gives tile 3.
                                                        int tileX = entities[index][0] + 8 >> 4;
                                                        int tileY = entities[index][1] + 8 >> 4;
                                                        tileMap[tileY][tileX] = -110;
                                                    }
                                                    if (index != lastEntity) {
                                                        index = entities[index][9];
                                                        continue;
                                                    }
                                                    index = -1;
                                                }
                                            }
                                            // Puts the player back on the horse or ship used
                                            // before the fight.
                                            if (transportMode == 1) {
                                                mountHorse();
                                            } else if (transportMode == 2) {
                                                boardShip(true, false);
                                            }
                                            // The defeated enemy is taken off the map. Type 56
                                            // also sets flag 513 and ends the boss fight.
                                            if (fightEntity != -1) {
                                                removeEntity(fightEntity);
                                                entityCount--;
                                                if (entities[fightEntity][5] == 56) {
                                                    setFlag(513);
                                                    bossFight = false;
                                                }
                                                fightEntity = -1;
                                                checkLevelUp();
                                            }
                                            targetEntity = -1;
                                            // Player animation state 0, and the engine goes back
                                            // to the map.
                                            entities[0][4] = 0;
                                            engineState = 1;
                                            localState = 0;
                                            resetEntity(0);
                                            break keyHandled;
                                        }
                                        // After a combat message: 25 restores returnSubState, 20
                                        // and 22 go to 13, and most others resume combat.
                                        if (localState == 25) {
                                            localState = returnSubState;
                                        } else if (localState != 20 && localState != 22) {
                                            if (localState != 4 && localState != 8 && combatMode != 2) {
                                                resumeCombat();
                                            } else if (combatMode == 2 && localState == 0) {
                                                if (returnSubState != 13 && returnSubState != 9) {
                                                    localState = returnSubState;
                                                } else {
                                                    resumeCombat();
                                                }
                                            }
                                        } else {
                                            localState = 13;
                                        }
                                    } else {
                                        // State 31 leads to the revive text in state 32. The test
                                        // name is shown as Tester.
                                        if (engineState == 31) {
                                            String name = playerName;
                                            if (playerName.equals("132BiM06")) {
                                                name = "Tester";
                                            }
                                            scrollText = "\"\u5f88\u9057\u61be, " + name
                                                    + "! \u4f60\u7684\u4f7f\u547d\u8fd8\u6ca1\u6709\u5b8c\u6210! \u4f60\u73b0\u5728\u6b7b\u4ea1\u4e86, \u4f46\u76f8\u4fe1\u4f60\u4e00\u5b9a\u4f1a\u5377\u571f\u91cd\u6765. \u4f60\u7684\u6b7b\u4ea1\u4f1a\u4f7f\u4f60\u7684\u91d1\u94b1\u548c\u7ecf\u9a8c\u51cf\u5c11, \u4f46\u8fd9\u53ef\u4ee5\u4e3a\u4f60\u6362\u6765\u4e00\u6b21\u7ee7\u7eed\u6e38\u620f\u7684\u673a\u4f1a, \u4e0d\u503c\u5f97\u5417? \u90a3\u4e48\u53bb\u5427, \u53bb\u62ef\u6551\u6211\u4eec\u7684\u4e16\u754c!\"";
                                            bossFight = false;
                                            resetView(0, 0);
                                            textScroll = 0;
                                            engineState = 32;
                                            break keyHandled;
                                        }
                                        // Any other state only leaves a 25 notice by restoring the
                                        // saved state; the key is consumed either way.
                                        if (engineState != 1 || localState != 3) {
                                            if (engineState == 25) {
                                                engineState = returnState;
                                                localState = returnSubState;
                                                returnState = -1;
                                            }
                                            break keyHandled;
                                        }
                                        if (pendingAction != 0) {
                                            runPendingAction();
                                            break keyHandled;
                                        }
                                    }
                                }
                            }
                            // Action codes follow the Canvas game actions 1 UP, 2 LEFT, 5 RIGHT, 6
                            // DOWN and 8 FIRE. This class's directions are 0 down, 1 up, 2 right
                            // and 3 left.
                            int action = mapKeyAction(key);
                            switch (engineState) {
                                case 1:
                                    // A direction starts walking (animation state 1), which
                                    // continues until heldKey is released.
                                    if (localState != 2) {
                                        switch (action) {
                                            case 1:
                                                updateFrame(0, 1, 1, 0);
                                                heldKey = key;
                                                break;
                                            case 2:
                                                updateFrame(0, 1, 3, 0);
                                                heldKey = key;
                                                break;
                                            case 5:
                                                updateFrame(0, 1, 2, 0);
                                                heldKey = key;
                                                break;
                                            case 6:
                                                updateFrame(0, 1, 0, 0);
                                                heldKey = key;
                                                break;
                                            case 8:
                                                openActionMenu();
                                                break;
                                            default:
                                                // On map 0 the right soft key dismounts the horse or
                                                // leaves the ship. Elsewhere it does nothing.
                                                if (key == -7) {
                                                    if (currentMap == 0) {
                                                        if (transportMode == 1) {
                                                            dismountHorse();
                                                            break;
                                                        }
                                                        if (transportMode == 2) {
                                                            leaveShip();
                                                        }
                                                    }
                                                    break;
                                                }
                                                // The left soft key opens in-game menu 20.
                                                if (key == -6 && localState != 2) {
                                                    showMenu(20);
                                                }
                                                break;
                                        }
                                    }
                                    break;
                                case 2:
                                    {
                                        // integrity check against tampering
                                        if (integrityCheckB == checksum(checkKeys[13]) - elapsedTime) {
                                            // When the check fails, combat ignores every key. Both
                                            // sides include elapsedTime, so the splash length
                                            // feeds into it.
                                            boolean directionChosen = false;
                                            // Only target selection (1 weapon, 2 spell) and
                                            // movement (6) take directions. 4 resumes combat, and
                                            // 8 returns to the saved state and reopens the action
                                            // menu.
                                            if (localState != 1 && localState != 2 && localState != 6) {
                                                if (localState == 4) {
                                                    resumeCombat();
                                                    break;
                                                }
                                                if (localState == 8) {
                                                    engineState = returnState;
                                                    returnState = -1;
                                                    localState = returnSubState;
                                                    openActionMenu();
                                                }
                                                break;
                                            }
                                            switch (action) {
                                                case 1:
                                                    inputDirection = 1;
                                                    directionChosen = true;
                                                    break;
                                                case 2:
                                                    inputDirection = 3;
                                                    directionChosen = true;
                                                    break;
                                                case 5:
                                                    inputDirection = 2;
                                                    directionChosen = true;
                                                    break;
                                                case 6:
                                                    inputDirection = 0;
                                                    directionChosen = true;
                                                    break;
                                                case 8:
                                                    {
                                                        if (localState != 1 && localState != 2) {
                                                            break;
                                                        }
                                                        // FIRE commits the highlighted entity as the target.
                                                        targetEntity = selectedEntity;
                                                        if (localState == 2) {
                                                            // The spell is looked up by its menu label.
                                                            // weaponRange is then reloaded from the weapon
                                                            // table, because the spell menu set it to -1.
                                                            int spell = indexOfName(spellData, menuItems[menuIndex]);
                                                            castSpell(getUnsignedByte(spellData, 1, spell), spell);
                                                            weaponRange = ((byte[]) weaponData[5])[weaponIndex];
                                                            break;
                                                        }
                                                        // A range above 1 plays animation 6 and launches the
                                                        // shot through pendingAction 13. The guard skips
                                                        // while animation 6 already runs or a shot flies
                                                        // (localState 16), so one press gives one shot.
                                                        if (weaponRange > 1) {
                                                            if (entities[0][4] != 6 && localState != 16) {
                                                                pendingAction = 13;
                                                                updateFrame(0, 6, directionBetween(0, selectedEntity), 0);
                                                            }
                                                            break;
                                                        }
                                                        // Melee plays animation 2, and pendingAction 3
                                                        // resolves the hit later.
                                                        scrollToNode(0, false);
                                                        weaponRange = ((byte[]) weaponData[5])[weaponIndex];
                                                        localState = 0;
                                                        pendingAction = 3;
                                                        updateFrame(0, 2, directionBetween(0, selectedEntity), 0);
                                                        break;
                                                    }
                                                default:
                                                    // The right soft key cancels selection or movement
                                                    // and pans back to the player via localState 13.
                                                    if (key == -7 && (localState == 1 || localState == 2 || localState == 6)) {
                                                        scrollToNode(0, false);
                                                        engineState = 2;
                                                        localState = 13;
                                                    }
                                                    break;
                                            }
                                            // A step is taken only where canWalk allows. moveStep
                                            // then runs (7), and afterwards the turn passes on
                                            // (9).
                                            if (localState == 6 && directionChosen && canWalk(0, inputDirection, 0, null)) {
                                                moveEntity(0, inputDirection);
                                                returnSubState = 9;
                                                localState = 7;
                                                break;
                                            }
                                            // A blocked direction is dropped so it is not retried
                                            // every frame.
                                            if (localState == 6) {
                                                inputDirection = -1;
                                            }
                                        }
                                        break;
                                    }
                                case 3:
                                    handleTextInput(key);
                                    break;
                                case 4:
                                    // creationStep -1 is name entry, 0 to 3 are menus, and 4 is
                                    // the attribute slot chooser.
                                    if (creationStep < 0) {
                                        handleTextInput(key);
                                        break;
                                    }
                                    if (creationStep < 4) {
                                        handleMenuKey(key);
                                        break;
                                    }
                                    if (creationStep == 4) {
                                        handleSlotKey(key);
                                    }
                                    break;
                                case 5:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                case 19:
                                case 20:
                                case 21:
                                case 22:
                                    handleMenuKey(key);
                                    break;
                                case 6:
                                case 18:
                                    handleSlotKey(key);
                                    break;
                                case 7:
                                    handleMenuKey(key);
                                    break;
                                case 15:
                                    {
                                        // Number keys set the dial directly: key 1 gives 360, then
                                        // each of 2, 3, 4, 6, 7, 8 and 9 gives 45 less, down to 45
                                        // for key 9. Key 5 has no angle.
                                        if (localState == 0) {
                                            boolean angleChosen = false;
                                            switch (key) {
                                                case 49:
                                                    targetAngle = 360;
                                                    angleChosen = true;
                                                    break;
                                                case 50:
                                                    targetAngle = 315;
                                                    angleChosen = true;
                                                    break;
                                                case 51:
                                                    targetAngle = 270;
                                                    angleChosen = true;
                                                    break;
                                                case 52:
                                                    targetAngle = 225;
                                                    angleChosen = true;
                                                    break;
                                                case 54:
                                                    targetAngle = 180;
                                                    angleChosen = true;
                                                    break;
                                                case 55:
                                                    targetAngle = 135;
                                                    angleChosen = true;
                                                    break;
                                                case 56:
                                                    targetAngle = 90;
                                                    angleChosen = true;
                                                    break;
                                                case 57:
                                                    targetAngle = 45;
                                                    angleChosen = true;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // A number key waits ten frames in localState 3 before
                                            // handleTurn. The arrows turn the dial 45 degrees in
                                            // 5-degree frames.
                                            if (angleChosen) {
                                                stepCounter = 0;
                                                localState = 3;
                                            } else {
                                                switch (action) {
                                                    case 1:
                                                    case 2:
                                                        inputDirection = 5;
                                                        // Wraps to stay within 0..360; for example, 360 + 45
                                                        // gives 45, and 0 - 45 gives 315.
                                                        targetAngle = dialAngle + 45;
                                                        if (targetAngle > 360) {
                                                            targetAngle -= 360;
                                                        }
                                                        localState = 1;
                                                        break;
                                                    case 5:
                                                    case 6:
                                                        inputDirection = -5;
                                                        targetAngle = dialAngle - 45;
                                                        if (targetAngle < 0) {
                                                            targetAngle += 360;
                                                        }
                                                        localState = 1;
                                                        break;
                                                    case 8:
                                                        handleTurn();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            // From combat (returnState 2) the soft keys do nothing
                                            // here.
                                            if (key == -7) {
                                                if (returnState != 2) {
                                                    engineState = returnState;
                                                    returnState = -1;
                                                    localState = returnSubState;
                                                }
                                                break;
                                            }
                                            if (key == -6 && returnState != 2) {
                                                showMenu(20);
                                            }
                                        }
                                        break;
                                    }
                                case 16:
                                    // Closes on FIRE or the right soft key. Combat resumes at
                                    // localState 13.
                                    if (action != 8 && key != -7) {
                                        break;
                                    }
                                    engineState = returnState;
                                    localState = returnSubState;
                                    if (returnState == 2) {
                                        localState = 13;
                                    }
                                    break;
                                // On the title screen any key opens menu 21.
                                case 26:
                                    showMenu(21);
                                    break;
                                case 27:
                                case 28:
                                case 29:
                                case 30:
                                case 32:
                                    if (action != 8 && key != -7) {
                                        break;
                                    }
                                    // Text pages advance on FIRE or the right soft key. When
                                    // nextPageStart is 0 the last page is showing, and confirmed
                                    // passes the end to the per-frame handler.
                                    if (nextPageStart > 0) {
                                        textScroll = nextPageStart;
                                        break;
                                    }
                                    confirmed = true;
                                    break;
                                // The right soft key turns sound off and the left turns it on.
                                // Either one starts the fade (state 33).
                                case 34:
                                    if (key == -7) {
                                        soundEnabled = false;
                                        engineState = 33;
                                        localState = 1;
                                    }
                                    if (key == -6) {
                                        soundEnabled = true;
                                        engineState = 33;
                                        localState = 1;
                                    }
                                    break;
                                case 38:
                                    // Only the right soft key closes the notice. Back on the map
                                    // the player is set idle, in case a walk was in progress.
                                    if (key == -7) {
                                        engineState = stateBeforeNotice;
                                        if (engineState == 1) {
                                            updateFrame(0, 0, -1, 0);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        keyPressed = false;
                    }
                    // Release handling runs after the press, so a press and release in one frame
                    // both take effect.
                    if (keyReleased) {
                        int key = releasedKey;
                        int action = mapKeyAction(key);
                        switch (engineState) {
                            case 1:
                                {
                                    // Releasing any other key leaves the walk running.
                                    if (heldKey == key) {
                                        switch (action) {
                                            case 1:
                                                updateFrame(0, 0, -1, 0);
                                                break;
                                            case 2:
                                                updateFrame(0, 0, -1, 0);
                                                break;
                                            case 5:
                                                updateFrame(0, 0, -1, 0);
                                                break;
                                            case 6:
                                                updateFrame(0, 0, -1, 0);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    // A release clears the pending direction, so selection moves
                                    // once per press.
                                    if (localState != 0 && localState != 1 && localState != 2) {
                                        break;
                                    }
                                    inputDirection = -1;
                                    break;
                                }
                            default:
                                break;
                        }
                        keyReleased = false;
                    }
                }
                // Per-frame update for the current state. break stateDone leaves it at once.
                stateDone: switch (engineState) {
                    case 1:
                        {
                            // Timers run only with no message open and not in localState 2.
                            // localState 3 stops them all.
                            if (!messageShown && localState != 2) {
                                continuousScroll(true);
                                if (localState == 3) {
                                    break;
                                }
                                // One food unit goes every 3600 frames, about 126 s at 35 ms. When
                                // food reaches 0 a message is queued and the timer restarts at
                                // 300. Without food the player loses 1 from playerStats[8] every
                                // 300 frames, about 10.5 s.
                                hungerTimer--;
                                boolean hungerInterrupted = false;
                                if (playerStats[21] > 0) {
                                    if (hungerTimer <= 0) {
                                        playerStats[21]--;
                                        hungerTimer = 3600;
                                        if (playerStats[21] <= 0) {
                                            appendToBuffer("\u4f60\u7684\u8425\u517b\u50a8\u5907\u5df2\u7ecf\u8017\u5c3d\u4e86. \u4e58\u4f60\u8fd8\u6ca1\u6b7b\u8d76\u5feb\u4e70\u70b9\u98df\u7269!");
                                            updateFrame(0, 0, -1, 0);
                                            hungerTimer = 300;
                                        }
                                    }
                                } else if (hungerTimer <= 0) {
                                    playerStats[8]--;
                                    // Starvation plays death animation 5 with pendingAction 5.
                                    // localState 3 holds input until it is handled.
                                    if (playerStats[8] <= 0) {
                                        killPlayer();
                                        updateFrame(0, 5, 0, 0);
                                        pendingAction = 5;
                                        appendToBuffer("\u4f60\u5f88\u9965\u997f.");
                                        hungerInterrupted = true;
                                        localState = 3;
                                    }
                                    hungerTimer = 300;
                                }
                                boolean poisonInterrupted = false;
                                if (playerStats[10] > 0) {
                                    poisonTimer--;
                                    if (poisonTimer <= 0) {
                                        poisonTimer = 600;
                                        // nextInt() % p lies in -(p-1)..p-1, so abs plus 1 gives
                                        // 1..p; for example, poison level 3 deals 1 to 3.
                                        int damage = Math.abs(random.nextInt() % playerStats[10]) + 1;
                                        playerStats[8] -= damage;
                                        String prefix = "\u4f60\u56e0\u4e3a\u8fd9\u6bd2\u635f\u5931\u4e86";
                                        String lost;
                                        if (damage == 1) {
                                            lost = prefix + "\u4e00\u70b9\u751f\u547d\u503c";
                                        } else {
                                            lost = prefix + damage + "\u70b9\u751f\u547d\u503c";
                                        }
                                        String message;
                                        if (playerStats[8] <= 0) {
                                            killPlayer();
                                            updateFrame(0, 5, 0, 0);
                                            pendingAction = 5;
                                            poisonInterrupted = true;
                                            localState = 3;
                                            message = lost + " \u5e76\u4e14\u6b7b\u4e8e\u4f60\u6240\u4e2d\u7684\u6bd2\u4e86.";
                                        } else {
                                            message = lost + ".";
                                            // While mounted on map 0 the player is only set idle.
                                            // Otherwise hurt animation 3 plays and pendingAction
                                            // 12 follows.
                                            if (transportMode != 0 && currentMap == 0) {
                                                updateFrame(0, 0, -1, 0);
                                            } else {
                                                updateFrame(0, 3, -1, 0);
                                                pendingAction = 12;
                                                poisonInterrupted = true;
                                                localState = 3;
                                            }
                                        }
                                        appendToBuffer(message);
                                    }
                                }
                                // A hunger or poison event ends this frame before the status
                                // refresh, torch, spawning and movement.
                                if (hungerInterrupted | poisonInterrupted) {
                                    break;
                                }
                                updateStatus();
                                // The torch burns one unit per frame only in caves. -1 never
                                // reaches 0.
                                if (inCave && torchTime > 0) {
                                    torchTime--;
                                    if (torchTime == 0) {
                                        addTextLine("\u4f60\u7684\u706b\u628a\u7528\u5b8c\u4e86.");
                                    }
                                }
                                // With too many entities nothing spawns, and the timer restarts at
                                // 400 - 8 * playerStats[13], doubled in caves (for example, 10
                                // gives 320, or 640 in a cave). After a spawn it restarts at 500 -
                                // 10 * playerStats[13]. A failed spawn leaves the timer below 1,
                                // so it retries next frame.
                                if (hasRandomEncounters(currentMap)) {
                                    spawnTimer--;
                                    if (spawnTimer < 1) {
                                        if ((currentMap == 0 && entityCount > 40) || entityCount > 20) {
                                            spawnTimer = 400 - (playerStats[13] << 3);
                                            if (inCave) {
                                                spawnTimer <<= 1;
                                            }
                                            removeDistantEntities();
                                        } else if (spawnRandomEnemy()) {
                                            entityCount++;
                                            spawnTimer = 500 - playerStats[13] * 10;
                                            removeDistantEntities();
                                        }
                                    }
                                }
                            }
                            // The move is built in newX/newY and written back only at the end, so
                            // the camera and zone tests see the intended position.
                            int newX = entities[0][0];
                            int newY = entities[0][1];
                            moveBlocked = false;
                            inputDirection = entities[0][2];
                            // Entity the player overlaps right now, or -1.
                            int touched = findOverlap(0, 0, 0, true, false);
                            // Walking moves 2 px per frame. canMove returns 0 when the way is
                            // free, 1 or 2 lets rotateDirection choose a side to slide along, and
                            // 3 or more blocks. A free move still checks for an entity ahead; one
                            // found behind the player (for example, above when moving down) does
                            // not block.
                            if (entities[0][4] == 1) {
                                // walk two pixels, sliding past corners when blocked
                                switch (inputDirection) {
                                    case 0:
                                        // The player stays at least 24 px above the bottom. On
                                        // maps other than 0, reaching 26 px from the bottom, or 2
                                        // px from another edge, queues exitMap.
                                        if (newY <= mapHeight - 24) {
                                            int obstacle;
                                            if ((obstacle = canMove(0, 2, inputDirection, transportMode == 2)) == 0) {
                                                int blocker;
                                                if ((blocker = findOverlap(0, 0, 2, true, true)) == -1
                                                        || entities[blocker][1] < newY) {
                                                    newY += 2;
                                                }
                                            } else {
                                                int slide;
                                                if (obstacle < 3 && (slide = rotateDirection(inputDirection, obstacle)) != -1) {
                                                    if (slide == 3) {
                                                        newX -= 2;
                                                    } else {
                                                        newX += 2;
                                                    }
                                                }
                                            }
                                        }
                                        if (currentMap != 0 && newY >= mapHeight - 26) {
                                            pendingMap = exitMap;
                                        }
                                        break;
                                    case 1:
                                        if (newY >= 0) {
                                            int obstacle;
                                            if ((obstacle = canMove(0, 2, inputDirection, transportMode == 2)) == 0) {
                                                int blocker;
                                                if ((blocker = findOverlap(0, 0, -2, true, true)) == -1
                                                        || entities[blocker][1] > newY) {
                                                    newY -= 2;
                                                }
                                            } else {
                                                int slide;
                                                if (obstacle < 3 && (slide = rotateDirection(inputDirection, obstacle)) != -1) {
                                                    if (slide == 3) {
                                                        newX -= 2;
                                                    } else {
                                                        newX += 2;
                                                    }
                                                }
                                            }
                                        }
                                        if (currentMap != 0 && newY <= 2) {
                                            pendingMap = exitMap;
                                        }
                                        break;
                                    case 2:
                                        // The right limit keeps the whole sprite on the map.
                                        if (newX <= mapWidth - typeWidths[0]) {
                                            int obstacle;
                                            if ((obstacle = canMove(0, 2, inputDirection, transportMode == 2)) == 0) {
                                                int blocker;
                                                if ((blocker = findOverlap(0, 2, 0, true, true)) == -1
                                                        || entities[blocker][0] < newX) {
                                                    newX += 2;
                                                }
                                            } else {
                                                int slide;
                                                if (obstacle < 3 && (slide = rotateDirection(inputDirection, obstacle)) != -1) {
                                                    if (slide == 1) {
                                                        newY -= 2;
                                                    } else {
                                                        newY += 2;
                                                    }
                                                }
                                            }
                                        }
                                        if (currentMap != 0 && newX >= mapWidth - typeWidths[0] - 2) {
                                            pendingMap = exitMap;
                                        }
                                        break;
                                    case 3:
                                        if (newX >= 0) {
                                            int obstacle;
                                            if ((obstacle = canMove(0, 2, inputDirection, transportMode == 2)) == 0) {
                                                int blocker;
                                                if ((blocker = findOverlap(0, -2, 0, true, true)) == -1
                                                        || entities[blocker][0] > newX) {
                                                    newX -= 2;
                                                }
                                            } else {
                                                int slide;
                                                if (obstacle < 3 && (slide = rotateDirection(inputDirection, obstacle)) != -1) {
                                                    if (slide == 1) {
                                                        newY -= 2;
                                                    } else {
                                                        newY += 2;
                                                    }
                                                }
                                            }
                                        }
                                        if (currentMap != 0 && newX <= 2) {
                                            pendingMap = exitMap;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // The player stays at the view center except near the edges, where the
                            // camera is clamped to 0 or to the far edge (mapWidth - 176, mapHeight
                            // - viewHeight). For example, with viewCenterX 88 and width 16 the
                            // margin is 80, so newX 200 gives cameraX 120.
                            scrollMarginY = viewCenterY - (typeHeights[0] >> 1);
                            scrollMarginX = viewCenterX - (typeWidths[0] >> 1);
                            if (newX < scrollMarginX) {
                                cameraX = 0;
                            } else if (newX + (typeWidths[0] >> 1) > mapWidth - viewCenterX) {
                                cameraX = mapWidth - 176;
                            } else {
                                cameraX = newX - scrollMarginX;
                            }
                            if (newY < scrollMarginY) {
                                cameraY = 0;
                            } else if (newY + (typeHeights[0] >> 1) > mapHeight - viewCenterY) {
                                cameraY = mapHeight - viewHeight;
                            } else {
                                cameraY = newY - scrollMarginY;
                            }
                            // A pending left/right or up/down choice is resolved by this frame's
                            // move along that axis. Without a move it is dropped.
                            if (leftChoice != -1) {
                                if (newX > entities[0][0]) {
                                    horizontalChoice = rightChoice;
                                } else if (newX < entities[0][0]) {
                                    horizontalChoice = leftChoice;
                                }
                                leftChoice = -1;
                            }
                            if (upChoice != -1) {
                                if (newY < entities[0][1]) {
                                    verticalChoice = upChoice;
                                } else if (newY > entities[0][1]) {
                                    verticalChoice = downChoice;
                                }
                                upChoice = -1;
                            }
                            setCamera(cameraX, cameraY);
                            // Animations are updated only on map 0.
                            if (currentMap == 0) {
                                updateAnimation();
                            }
                            if (touched != -1) {
                                int type;
                                // Types below 13 start a fight on contact, except on the ship,
                                // where only types 7 and 11 do. During the flash (localState 1)
                                // contact is ignored.
                                if ((type = entities[touched][5]) < 13 && transportMode != 2
                                        || (type == 7 || type == 11) && transportMode == 2) {
                                    if (localState != 1) {
                                        fightEntity = touched;
                                        startFight(touched, false);
                                    } else {
                                        touched = -1;
                                    }
                                } else if (type > 14 && type < 18 && transportMode != 2) {
                                    // Types 15 to 17 are entrances. Column 12 below 100 names a
                                    // target map; 100 and above names a zone on non-static maps.
                                    // On map 0, entrance 6 stays locked until flag 3 is set.
                                    int destination = entities[touched][12];
                                    if (destination < 100) {
                                        if (currentMap == 0 && !testFlag(3) && entities[touched][12] == 6) {
                                            if (lastBlockedEntrance != touched) {
                                                addTextLine("\u6d1e\u7684\u5165\u53e3\u88ab\u4e00\u4e2a\u79d8\u5bc6\u7684\u673a\u5173\u5c01\u9501\u7740.");
                                                lastBlockedEntrance = touched;
                                            }
                                        } else {
                                            pendingMap = entities[touched][12];
                                        }
                                    } else if (!isStaticMap(currentMap) && currentZone == -1) {
                                        // Zone tiles are swapped in on entry and back out on
                                        // leaving. activeZone records which set is currently
                                        // swapped in.
                                        currentZone = entities[touched][12];
                                        if (activeZone == -1 || !isInZone(newX + 8, newY + 8, activeZone)) {
                                            if (activeZone != -1) {
                                                swapZoneTiles(activeZone, false);
                                            }
                                            swapZoneTiles(currentZone, true);
                                            activeZone = currentZone;
                                        }
                                    }
                                    touched = -1;
                                } else if (type != 18 && type != 19) {
                                    // Other types do not stop the player.
                                    touched = -1;
                                } else {
                                    // Types 18 and 19 are traps. Column 12 is 0 until the trap
                                    // fires and 1 after.
                                    if (localState != 1 && entities[touched][12] == 0) {
                                        sourceEntity = touched;
                                        triggerTrap(touched);
                                    }
                                    touched = -1;
                                }
                            } else if (!isStaticMap(currentMap) && currentZone != -1) {
                                if (!isInZone(newX + 8, newY + 8, currentZone) && activeZone == currentZone) {
                                    swapZoneTiles(currentZone, false);
                                    activeZone = -1;
                                }
                                currentZone = -1;
                            } else {
                                lastBlockedEntrance = -1;
                            }
                            // A fight start leaves touched set, and a blocked move sets
                            // moveBlocked. In either case the position is not written.
                            if (!moveBlocked && touched == -1) {
                                entities[0][0] = newX;
                                // The entity is re-sorted whenever its y changes; a change in x
                                // alone does not re-sort.
                                if (entities[0][1] != newY) {
                                    entities[0][1] = newY;
                                    sortEntity(0);
                                }
                            }
                            if (talkRequested) {
                                talkRequested = false;
                                int partner;
                                if ((partner = findTalkPartner()) != -1) {
                                    // Type 106 boards the ship. A non-zero column 14 means the
                                    // entity does not talk.
                                    if (entities[partner][5] == 106) {
                                        boardShip(false, false);
                                        transportMode = 2;
                                    } else if (entities[partner][14] == 0) {
                                        startScript(entities[partner][12], true);
                                    } else {
                                        addTextLine("\u8fd9\u91cc\u6ca1\u4eba\u53ef\u4ee5\u8bf4\u8bdd");
                                    }
                                } else {
                                    addTextLine("\u8fd9\u91cc\u6ca1\u4eba\u53ef\u4ee5\u8bf4\u8bdd");
                                }
                            }
                            // Entered after the move, so the exit uses the final position.
                            if (pendingMap != -1) {
                                enterRoom(pendingMap, true);
                            }
                            if (!messageShown) {
                                if (effects != null) {
                                    updateEffects();
                                }
                                // localState 1 toggles the flash every 5 frames, flashCount times,
                                // then runs pendingAction.
                                if (localState == 1) {
                                    flashTimer--;
                                    if (flashTimer < 0) {
                                        flashFrame = (flashFrame + 1) % 2;
                                        flashTimer = 5;
                                        flashCount--;
                                        if (flashCount <= 0) {
                                            localState = 0;
                                            flashFrame = 0;
                                            flashTarget = -1;
                                            if (pendingAction != 0) {
                                                runPendingAction();
                                            }
                                        }
                                    }
                                    break;
                                }
                                // Reset so an old flash does not show on the next frame.
                                flashFrame = 0;
                                flashCount = 0;
                                flashTarget = -1;
                            }
                            break;
                        }
                    case 2:
                        {
                            // Combat per-frame handling.
                            continuousScroll(false);
                            switch (localState) {
                                case 1:
                                case 2:
                                    if (inputDirection != -1) {
                                        // Selection steps to the next target in the pressed
                                        // direction once per press, and the camera follows.
                                        selectedEntity = nextTarget(selectedEntity, inputDirection, weaponRange != -1);
                                        scrollToNode(selectedEntity, false);
                                        inputDirection = -1;
                                    }
                                    // Blinks the selection every 10 frames between frames 0 and 1.
                                    blinkTimer--;
                                    if (blinkTimer <= 0) {
                                        blinkTimer = 10;
                                        blinkFrame++;
                                        if (blinkFrame > 1) {
                                            blinkFrame = 0;
                                        }
                                    }
                                    break;
                                case 5:
                                    {
                                        // Pans 2 px per frame along the longer axis and scales the
                                        // other; for example, deltaX 20 and deltaY 10 move cameraX
                                        // by 2 and cameraY by (10 << 1) / 20 = 1.
                                        int deltaX = targetX - cameraX;
                                        int deltaY = targetY - cameraY;
                                        int entity = selectedEntity;
                                        int left = entities[entity][0] - cameraX;
                                        int top = entities[entity][1] - cameraY + viewTop;
                                        int right = left + typeWidths[entities[entity][5]];
                                        int bottom = top + entities[entity][11];
                                        // the camera stops once the entity is well inside the view
                                        if ((right + 16 > 176 ? 2
                                                : bottom + 16 > viewHeight + viewTop ? 0
                                                : left - 16 < 0 ? 3 : top - 16 < viewTop ? 1 : -1) == -1) {
                                            // returnState 17 marks the pan back to the player
                                            // before the player's turn, so the action menu opens.
                                            if (returnState == 17) {
                                                openActionMenu();
                                                break;
                                            }
                                            engineState = returnState;
                                            returnState = -1;
                                            localState = returnSubState;
                                            break;
                                        }
                                        if (Math.abs(deltaX) > Math.abs(deltaY)) {
                                            if (deltaX > 1) {
                                                cameraX += 2;
                                                cameraY += (deltaY << 1) / Math.abs(deltaX);
                                                break;
                                            }
                                            if (deltaX < -1) {
                                                cameraX -= 2;
                                                cameraY += (deltaY << 1) / Math.abs(deltaX);
                                                break;
                                            }
                                            cameraX += deltaX;
                                            break;
                                        }
                                        if (deltaY > 1) {
                                            cameraY += 2;
                                            cameraX += (deltaX << 1) / Math.abs(deltaY);
                                            break;
                                        }
                                        if (deltaY < -1) {
                                            cameraY -= 2;
                                            cameraX += (deltaX << 1) / Math.abs(deltaY);
                                            break;
                                        }
                                        cameraY += deltaY;
                                        break;
                                    }
                                case 7:
                                    moveStep(0);
                                    break;
                                case 9:
                                    nextTurn();
                                    break;
                                case 10:
                                    nextTurn();
                                    break;
                                case 11:
                                    {
                                        // the enemy chooses its move
                                        int monster = entities[selectedEntity][12];
                                        int canParalyze = getAttribute(monsterData, 14, monster);
                                        int canSummon = getAttribute(monsterData, 15, monster);
                                        boolean canCast;
                                        // Actions: 0 none (localState 10), 1 paralysis bolt, 2
                                        // summon, 3 animation 2 then pendingAction 1, 4
                                        // enemyAttack(true), 5 spell bolt, 6 enemyAttack(false).
                                        // Paralysis is tried first (10% when it can cast, has
                                        // attribute 14 and the player is not paralysed), then
                                        // summon (15% with attribute 15 and a free slot), then
                                        // sight decides. Bit 1 of attribute 3 prefers 3, and bit 2
                                        // prefers 5 when it can cast. Type 10 mostly gets 0 where
                                        // others get 4 or 6.
                                        enemyAction = (canCast = canCastSpells(selectedEntity)) && paralysisTurns <= 0
                                                && canParalyze != 0 && Math.abs(random.nextInt()) % 100 < 10 ? 1
                                                : canSummon != 0 && Math.abs(random.nextInt()) % 100 < 15
                                                && findSummonSlot() != -1
                                                ? 2
                                                : canSee(0, selectedEntity)
                                                ? isNextToPlayer(selectedEntity)
                                                ? Math.abs(random.nextInt()) % 2 == 0
                                                ? (getAttribute(monsterData, 3, monster) & 1) != 0 ? 3
                                                : (getAttribute(monsterData, 3, monster) & 2) != 0 && canCast ? 5
                                                : entities[selectedEntity][5] != 10 ? 4 : 0
                                                : entities[selectedEntity][5] != 10 ? 4 : 0
                                                : (getAttribute(monsterData, 3, monster) & 1) != 0 ? 3
                                                : (getAttribute(monsterData, 3, monster) & 2) != 0 && canCast ? 5
                                                : entities[selectedEntity][5] != 10 ? 4 : 0
                                                : (getAttribute(monsterData, 3, monster) & 2) != 0
                                                && canCastSpells(selectedEntity)
                                                ? Math.abs(random.nextInt()) % 2 == 0
                                                ? isNextToPlayer(selectedEntity) ? 4
                                                : entities[selectedEntity][5] != 10 ? 6 : 0
                                                : 5
                                                : entities[selectedEntity][5] != 10
                                                ? isNextToPlayer(selectedEntity) ? 4 : 6
                                                : 0;
                                        // Attribute 3 loses bit 1, or if that is clear bit 2. The
                                        // remaining bits 4, 8 and 16 choose spells 4, 8 and 16,
                                        // with 0 as the fallback. Spell 16 is avoided while
                                        // paralysisTurns is above 0.
                                        int spellMask;
                                        if (((spellMask = getAttribute(monsterData, 3, monster)) & 1) == 1) {
                                            spellMask--;
                                        } else if ((spellMask & 2) == 2) {
                                            spellMask -= 2;
                                        }
                                        int spell;
                                        spellChosen: {
                                            if (spellMask != 0) {
                                                if ((spellMask & 8) == 8) {
                                                    if ((spellMask & 0x10) == 16) {
                                                        if (random.nextInt() % 10 > 0) {
                                                            if (random.nextInt() % 10 > 0) {
                                                                if (paralysisTurns <= 0) {
                                                                    spell = 16;
                                                                    break spellChosen;
                                                                }
                                                                spell = 0;
                                                                break spellChosen;
                                                            }
                                                            spell = 8;
                                                            break spellChosen;
                                                        }
                                                    } else if (Math.abs(random.nextInt()) % 3 == 0) {
                                                        spell = 8;
                                                        break spellChosen;
                                                    }
                                                }
                                                if ((spellMask & 4) == 4) {
                                                    spell = 4;
                                                } else if ((spellMask & 0x10) == 16
                                                        && Math.abs(random.nextInt()) % 3 == 0
                                                        && paralysisTurns <= 0) {
                                                    spell = 16;
                                                } else {
                                                    spell = 0;
                                                }
                                            } else {
                                                spell = 0;
                                            }
                                        }
                                        enemySpell = spell;
                                        switch (enemyAction) {
                                            case 0:
                                                localState = 10;
                                                break;
                                            case 1:
                                                launchProjectile(selectedEntity, 103, 0);
                                                break;
                                            case 2:
                                                resetEntity(selectedEntity);
                                                pendingAction = 6;
                                                break;
                                            case 3:
                                                {
                                                    localState = 0;
                                                    pendingAction = 1;
                                                    updateFrame(selectedEntity, 2, directionBetween(selectedEntity, 0), 0);
                                                    break;
                                                }
                                            case 4:
                                                enemyAttack(true);
                                                break;
                                            case 5:
                                                {
                                                    int shooter = selectedEntity;
                                                    int chosenSpell = enemySpell;
                                                    int projectileType;
                                                    // Types 8 and 10 always shoot projectile 104 and
                                                    // type 7 shoots 103. Other types map the chosen
                                                    // spell to a projectile type.
                                                    if (entities[selectedEntity][5] == 8) {
                                                        projectileType = 104;
                                                    } else if (entities[selectedEntity][5] == 7) {
                                                        projectileType = 103;
                                                    } else if (entities[selectedEntity][5] == 10) {
                                                        projectileType = 104;
                                                    } else {
                                                        switch (chosenSpell) {
                                                            case 4:
                                                                projectileType = 102;
                                                                break;
                                                            case 8:
                                                                projectileType = 104;
                                                                break;
                                                            case 16:
                                                                projectileType = 100;
                                                                break;
                                                            case 32:
                                                                projectileType = 105;
                                                                break;
                                                            case 64:
                                                                projectileType = 103;
                                                                break;
                                                            case 256:
                                                                projectileType = 105;
                                                                break;
                                                            default:
                                                                projectileType = 100;
                                                                break;
                                                        }
                                                    }
                                                    launchProjectile(shooter, projectileType, 0);
                                                    break;
                                                }
                                            case 6:
                                                enemyAttack(false);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 12:
                                    moveStep(selectedEntity);
                                    break;
                                case 13:
                                    // Pans back to the player. returnState 17 then opens the
                                    // action menu.
                                    targetX = entityCenterX(0);
                                    targetY = entityCenterY(0);
                                    selectedEntity = 0;
                                    localState = 5;
                                    returnState = 17;
                                    break;
                                case 14:
                                    // Pans to the enemy, then runs its turn (11).
                                    targetX = entityCenterX(selectedEntity);
                                    targetY = entityCenterY(selectedEntity);
                                    localState = 5;
                                    returnState = 2;
                                    returnSubState = 11;
                                    break;
                                case 16:
                                    {
                                        // the projectile flies from its source towards the target point
                                        int shot = projectile;
                                        // The shot flies from its source to (targetX, targetY).
                                        int shotX = entities[shot][0];
                                        int shotY = entities[shot][1];
                                        // The start is the source center minus 8; for example, a
                                        // 32 px wide source at x 100 starts at 100 + 16 - 8 = 108.
                                        int startX = entities[sourceEntity][0]
                                                + (typeWidths[entities[sourceEntity][5]] >> 1) - 8;
                                        int startY = entities[sourceEntity][1] + (entities[sourceEntity][11] >> 1) - 8;
                                        int step = 2;
                                        int dx = targetX - startX;
                                        int dy = targetY - startY;
                                        int absX = Math.abs(dx);
                                        int absY = Math.abs(dy);
                                        int nextX;
                                        int nextY;
                                        // The shot moves 2 px along the longer axis. The other
                                        // coordinate is recomputed from the start each frame so
                                        // rounding does not build up; for example, with dx 40 and
                                        // dy 10, after 16 px in x, y is start + 16 * 10 / 40 =
                                        // start + 4.
                                        if (absX >= absY) {
                                            if (dx < 0) {
                                                step = -2;
                                            }
                                            nextX = shotX + step;
                                            nextY = startY + Math.abs(startX - nextX) * dy / absX;
                                        } else {
                                            if (dy < 0) {
                                                step = -2;
                                            }
                                            nextY = shotY + step;
                                            nextX = startX + Math.abs(startY - nextY) * dx / absY;
                                        }
                                        if (entities[shot][1] != nextY) {
                                            sortEntity(shot);
                                        }
                                        entities[shot][0] = nextX;
                                        entities[shot][1] = nextY;
                                        // Ends when the longer axis reaches the target or the shot
                                        // leaves the map.
                                        if (absX >= absY && nextX == targetX || absX < absY && nextY == targetY
                                                || nextX < 0 || nextX > mapWidth || nextY < 0 || nextY > mapHeight) {
                                            removeEntity(shot);
                                            // combatMode 1 is the player's shot. Results 3 and 4
                                            // show an effect on the target, and health in column
                                            // 13 at 0 or below queues pendingAction 2 for
                                            // dyingEntity.
                                            if (combatMode == 1) {
                                                scrollToNode(0, false);
                                                weaponRange = ((byte[]) weaponData[5])[weaponIndex];
                                                addTextLine(damageMessage(false));
                                                if (attackResult != 3 && attackResult != 4) {
                                                    engineState = 2;
                                                    localState = 0;
                                                    returnSubState = 9;
                                                } else {
                                                    int type = entities[selectedEntity][5];
                                                    addEffect(entities[selectedEntity][0] + (typeWidths[type] >> 1) - cameraX,
                                                            entities[selectedEntity][1] + (entities[selectedEntity][11] >> 1)
                                                            - cameraY + viewTop, spellEffect(selectedEntity), 0,
                                                            effectColor());
                                                    localState = 0;
                                                    returnSubState = 0;
                                                    if (entities[selectedEntity][13] <= 0) {
                                                        pendingAction = 2;
                                                        dyingEntity = selectedEntity;
                                                    }
                                                }
                                            } else if (enemyAction == 1) {
                                                // Paralysis bolt. It takes hold only when
                                                // randomRoll(100) exceeds playerStats[4].
                                                int monster = entities[selectedEntity][12];
                                                String name = getString(monsterData, monster, 0);
                                                if (randomRoll(100) > playerStats[4]) {
                                                    String message = name + " \u9ebb\u75f9\u4e86\u4f60.";
                                                    paralysisTurns = 3 + randomRoll(3);
                                                    appendToBuffer(message);
                                                    pendingAction = 9;
                                                    localState = 0;
                                                    returnSubState = 10;
                                                    addEffect(entities[0][0] + (typeWidths[0] >> 1) - cameraX,
                                                            entities[0][1] + (entities[0][11] >> 1) - cameraY + viewTop, 4,
                                                            1, 36);
                                                } else {
                                                    addTextLine("Zauberbann von " + name + " \u51fb\u9000.");
                                                    localState = 0;
                                                    returnSubState = 10;
                                                }
                                            } else {
                                                // Enemy hit. Results 3, 4 and 5 play hurt animation
                                                // 3 and an effect with pendingAction 4, and the
                                                // effect for result 3 follows the enemy's spell.
                                                addTextLine(attackMessage());
                                                if (attackResult == 3) {
                                                    pendingAction = 4;
                                                    updateFrame(0, 3, -1, 0);
                                                    int effectX = entities[0][0] + 8 - cameraX;
                                                    int effectY = entities[0][1] + 12 - cameraY + viewTop;
                                                    int chosenSpell = enemySpell;
                                                    int effect;
                                                    switch (chosenSpell) {
                                                        case 4:
                                                            effect = 0;
                                                            break;
                                                        case 8:
                                                            effect = 4;
                                                            break;
                                                        case 16:
                                                        case 256:
                                                            effect = 14;
                                                            break;
                                                        case 32:
                                                            effect = 18;
                                                            break;
                                                        case 64:
                                                            effect = 10;
                                                            break;
                                                        case 128:
                                                            effect = 6;
                                                            break;
                                                        default:
                                                            effect = 0;
                                                            break;
                                                    }
                                                    addEffect(effectX, effectY, effect, 0, spellColor);
                                                }
                                                if (attackResult == 4) {
                                                    pendingAction = 4;
                                                    updateFrame(0, 3, -1, 0);
                                                    addEffect(entities[0][0] + 8 - cameraX,
                                                            entities[0][1] + 12 - cameraY + viewTop, 4, 1, 36);
                                                }
                                                if (attackResult == 5) {
                                                    pendingAction = 4;
                                                    updateFrame(0, 3, -1, 0);
                                                    addEffect(entities[0][0] + 8 - cameraX,
                                                            entities[0][1] + 12 - cameraY + viewTop, 14, 1, 36);
                                                }
                                                localState = 0;
                                                returnSubState = 10;
                                            }
                                        }
                                        // Types above 101 animate. Column 7 counts down and is
                                        // reloaded from animations[type][state][4].
                                        if (entities[projectile][5] > 101 && entities[projectile][7]-- <= 0) {
                                            entities[projectile][7] = animations[entities[projectile][5]][entities[projectile][4]][4];
                                            updateFrame(projectile, -1, -1, 1);
                                        }
                                        scrollToNode(projectile, false);
                                        break;
                                    }
                                case 21:
                                    resumeCombat();
                                    break;
                                case 24:
                                    {
                                        // integrity check against tampering
                                        if (integrityCheckA == checksum(checkKeys[1]) - elapsedTime) {
                                            // Poison tick at the start of a turn, with the same
                                            // 1..level damage as on the map. After the message
                                            // (25) play returns to 13; health is clamped to 0 on
                                            // death.
                                            int poison;
                                            if ((poison = playerStats[10]) > 0) {
                                                int damage = Math.abs(random.nextInt() % poison) + 1;
                                                playerStats[8] -= damage;
                                                String prefix = "\u4f60\u56e0\u4e3a\u8fd9\u6bd2\u635f\u5931\u4e86";
                                                String lost;
                                                if (damage == 1) {
                                                    lost = prefix + "\u4e00\u70b9\u751f\u547d\u503c";
                                                } else {
                                                    lost = prefix + damage + "\u70b9\u751f\u547d\u503c";
                                                }
                                                if (playerStats[8] <= 0) {
                                                    playerStats[8] = 0;
                                                    updateFrame(0, 5, 0, 0);
                                                    pendingAction = 5;
                                                    localState = 0;
                                                    addTextLine(lost + " \u5e76\u4e14\u6b7b\u4e8e\u4f60\u6240\u4e2d\u7684\u6bd2\u4e86.");
                                                    break;
                                                }
                                                appendToBuffer(lost + ".");
                                                updateFrame(0, 3, -1, 0);
                                                pendingAction = 11;
                                                localState = 25;
                                                returnSubState = 13;
                                                break;
                                            }
                                            localState = 13;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            setCamera(cameraX, cameraY);
                            // The combat flash toggles every 3 frames until flashCount runs out,
                            // then runs pendingAction.
                            if (flashTarget != -1) {
                                flashTimer--;
                                if (flashTimer < 0) {
                                    flashFrame = (flashFrame + 1) % 2;
                                    flashTimer = 3;
                                    flashCount--;
                                    if (flashCount <= 0) {
                                        flashTarget = -1;
                                        flashFrame = 0;
                                        if (pendingAction != 0) {
                                            runPendingAction();
                                        }
                                    }
                                }
                            }
                            if (effects != null) {
                                updateEffects();
                            }
                            if (pendingMap != -1) {
                                enterRoom(pendingMap, true);
                            }
                            break;
                        }
                    case 4:
                        {
                            // character creation
                            if (creationStep == -1) {
                                // enteredName becomes playerName and the first creation menu
                                // opens.
                                if (confirmed) {
                                    playerName = enteredName;
                                    creationStep = 0;
                                    menuItems = creationMenus[0];
                                    menuItemEnabled = null;
                                    menuVisible = true;
                                    confirmed = false;
                                }
                                break;
                            }
                            // Each confirm advances one creation step. menuIndex is reset
                            // afterwards for the next menu.
                            if (confirmed) {
                                confirmed = false;
                                switch (creationStep) {
                                    case 0:
                                        // Item 0 gives 50, item 1 gives 35, and any later item
                                        // gives 20.
                                        if (menuIndex == 0) {
                                            menuValue = 50;
                                        } else if (menuIndex == 1) {
                                            menuValue = 35;
                                        } else {
                                            menuValue = 20;
                                        }
                                        creationStep = 1;
                                        menuItems = creationMenus[1];
                                        menuItemEnabled = null;
                                        break;
                                    case 1:
                                        if (menuIndex == 0) {
                                            creationStep = 2;
                                            menuItems = creationMenus[2];
                                            menuItemEnabled = null;
                                            break;
                                        }
                                        // Randomize. confirmed is set again so step 5 runs on the
                                        // next frame.
                                        creationStep = 5;
                                        confirmed = true;
                                        break;
                                    case 2:
                                        if (menuIndex == 0) {
                                            playerStats[5] += 5;
                                        } else {
                                            playerStats[6] += 5;
                                        }
                                        creationStep = 3;
                                        menuItems = creationMenus[3];
                                        menuItemEnabled = null;
                                        break;
                                    case 3:
                                        chosenAttribute = menuIndex;
                                        creationStep = 4;
                                        menuItems = creationMenus[5];
                                        menuItemEnabled = null;
                                        menuOffset = 0;
                                        break;
                                    case 4:
                                        // The chosen attribute gains 10, then playerStats[5] and
                                        // [6] gain half of [3] and [4]; for example, [3] = 15 adds
                                        // 7.
                                        playerStats[attributeIndex(chosenAttribute)] += 10;
                                        playerStats[5] += playerStats[3] / 2;
                                        playerStats[6] += playerStats[4] / 2;
                                        engineState = 7;
                                        menuIndex = 0;
                                        creationStep = 4;
                                        menuItems = creationMenus[4];
                                        // Shows [2] + [27] + [3] + [4] - 10; for example, 10, 12,
                                        // 14 and 16 give 42.
                                        menuValue = playerStats[2] + playerStats[27] + playerStats[3] + playerStats[4] - 10;
                                        break;
                                    case 5:
                                        randomizeStats();
                                        menuValue = playerStats[2] + playerStats[27] + playerStats[3] + playerStats[4] - 10;
                                        engineState = 7;
                                        menuIndex = 0;
                                        creationStep = 4;
                                        menuItems = creationMenus[4];
                                        break;
                                    default:
                                        break;
                                }
                                menuIndex = 0;
                            }
                            break;
                        }
                    case 7:
                        if (confirmed) {
                            // Item 1 re-rolls, because confirmed stays true so step 5 runs next
                            // frame. Item 2 restarts at name entry. Any other item starts the
                            // intro text.
                            if (menuIndex == 1) {
                                resetCharacter();
                                creationStep = 5;
                                engineState = 4;
                                enteredName = playerName;
                                break;
                            }
                            if (menuIndex == 2) {
                                resetStats();
                                creationStep = -1;
                                engineState = 4;
                                resetCharacter();
                                confirmed = false;
                                break;
                            }
                            scrollText = readResourceString("intro.txt");
                            textScroll = 0;
                            engineState = 27;
                            confirmed = false;
                        }
                        break;
                    case 9:
                        if (confirmed) {
                            confirmed = false;
                            int choice = menuIndex;
                            try {
                                // Topic 31 ends the talk. A script marked by scriptPending then
                                // starts with flag 0 cleared.
                                if (topicIds[choice] == 31) {
                                    scrollText = farewellText;
                                    textScroll = 0;
                                    menuVisible = false;
                                    if (scriptPending) {
                                        scriptPending = false;
                                        clearFlag(0);
                                        startScript(dialogScript, false);
                                    }
                                    break;
                                }
                                selectTopic(topicIds[choice]);
                                int npc = dialogNpc;
                                int topic = topicIds[choice];
                                // Marks the topic as asked for this NPC; for example, topic 5 sets
                                // bit 32. Topics must stay below 32 to fit the int.
                                askedTopics[npc] = askedTopics[npc] | 1 << topic;
                                topicsChanged = false;
                                String text = readText();
                                // The _trade_ marker keeps the current text.
                                if (!"_trade_".equals(text)) {
                                    scrollText = text;
                                }
                                textScroll = 0;
                                menuVisible = false;
                                if (!dialogEnded) {
                                    parseScript();
                                }
                            } catch (Exception e) {}
                        }
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        if (confirmed) {
                            // 12 picks a weapon, 13 armour, 10 a spell and 11 an item.
                            if (engineState == 12) {
                                weaponIndex = indexOfName(weaponData, menuItems[menuIndex]);
                                weaponRange = ((byte[]) weaponData[5])[weaponIndex];
                                engineState = returnState;
                                returnState = -1;
                                localState = returnSubState;
                                resumeCombat();
                            } else if (engineState == 13) {
                                playerStats[7] = indexOfName(armorData, menuItems[menuIndex]);
                                engineState = returnState;
                                returnState = -1;
                                resumeCombat();
                            } else if (engineState == 10) {
                                // In combat a spell first needs a target. Types 26, 28, 29 and 30
                                // target the player. Types 31 and 32 use findTarget, where -2
                                // means no enemy is in view.
                                if (returnState == 2) {
                                    engineState = returnState;
                                    returnState = -1;
                                    weaponRange = -1;
                                    boolean ranged = weaponRange != -1;
                                    int spell = indexOfName(spellData, menuItems[menuIndex]);
                                    int spellType = getUnsignedByte(spellData, 1, spell);
                                    int target;
                                    switch (spellType) {
                                        case 26:
                                        case 28:
                                        case 29:
                                        case 30:
                                            target = 0;
                                            break;
                                        case 31:
                                        case 32:
                                            target = findTarget(ranged, true);
                                            break;
                                        default:
                                            target = -1;
                                            break;
                                    }
                                    selectedEntity = target;
                                    if (selectedEntity == -2) {
                                        addTextLine("\u6ca1\u6709\u654c\u4eba\u5728\u89c6\u91ce\u5185!");
                                        scrollToNode(0, false);
                                        engineState = 2;
                                        localState = 20;
                                    } else {
                                        localState = 2;
                                    }
                                } else {
                                    // Outside combat the spell is cast at once.
                                    int spell = indexOfName(spellData, menuItems[menuIndex]);
                                    castSpell(getUnsignedByte(spellData, 1, spell), spell);
                                    weaponRange = ((byte[]) weaponData[5])[weaponIndex];
                                }
                            } else if (engineState == 11) {
                                // Items act by type. The default message shows unless a case
                                // replaces it, and many types only set localState 22.
                                int item = indexOfName(itemData, menuItems[menuIndex]);
                                byte itemType = ((byte[]) itemData[1])[item];
                                String message = "\u6b64\u7269\u54c1\u65e0\u6cd5\u5728\u8fd9\u91cc\u4f7f\u7528";
                                boolean stayInMenu;
                                itemUsed: {
                                    switch (itemType) {
                                        case 22:
                                            if (returnState == 2) {
                                                localState = 22;
                                                break;
                                            }
                                            // Position in tiles is (x + 8) >> 4 and (y + 24) >> 4;
                                            // for example, x 40 and y 40 give 3 - 4.
                                            message = "\u4f60\u73b0\u5728\u7684\u4f4d\u7f6e\u662f" + (entities[0][0] + 8 >> 4)
                                                    + " - " + (entities[0][1] + 24 >> 4) + ".";
                                            break;
                                        case 33:
                                            localState = 22;
                                            break;
                                        case 34:
                                            localState = 22;
                                            break;
                                        case 35:
                                            {
                                                // Heals 50..99, capped at maxHealth().
                                                int healed = Math.abs(random.nextInt() % 50) + 50;
                                                int limit = maxHealth();
                                                playerStats[8] += healed;
                                                if (playerStats[8] > limit) {
                                                    playerStats[8] = limit;
                                                }
                                                playerStats[35]--;
                                                message = "\u4f60\u7684\u8eab\u4f53\u53c8\u5145\u6ee1\u6d3b\u529b\u4e86.";
                                                break;
                                            }
                                        case 36:
                                            localState = 22;
                                            break;
                                        case 43:
                                            if (returnState == 2) {
                                                message = "\u4f60\u6700\u597d\u6765\u4e00\u4e2a\u597d\u70b9\u7684\u5c0f\u66f2, \u6765\u5e94\u5bf9\u89c2\u4f17\u4eec\u7684\u51b7\u6de1.";
                                                break;
                                            }
                                            if (returnState == 1) {
                                                message = "\u4f60\u6700\u597d\u6765\u4e00\u4e2a\u597d\u70b9\u7684\u5c0f\u66f2.";
                                            }
                                            break;
                                        case 45:
                                            localState = 22;
                                            break;
                                        case 47:
                                            localState = 22;
                                            break;
                                        case 50:
                                            if (currentMap != 0) {
                                                localState = 22;
                                                break;
                                            }
                                            if (transportMode == 0) {
                                                mountHorse();
                                                transportMode = 1;
                                                stayInMenu = false;
                                                break itemUsed;
                                            }
                                            message = "\u4f60\u9a91\u5728\u9a6c\u4e0a";
                                            break;
                                        case 51:
                                            localState = 22;
                                            break;
                                        case 54:
                                            if (returnState == 2) {
                                                localState = 22;
                                                break;
                                            }
                                            if (currentMap == 0) {
                                                if (transportMode != 2) {
                                                    if (isInRange(0, findNodeByType(106), 8)) {
                                                        boardShip(false, false);
                                                        transportMode = 2;
                                                        stayInMenu = false;
                                                        break itemUsed;
                                                    }
                                                    message = "\u8fd9\u8239\u770b\u4e0a\u53bb\u4e0d\u5927";
                                                    break;
                                                }
                                                message = "\u4f60\u53d1\u73b0\u81ea\u5df1\u5df2\u7ecf\u5728\u8239\u4e0a";
                                            }
                                            break;
                                        case 55:
                                            localState = 22;
                                            break;
                                        case 56:
                                            localState = 22;
                                            break;
                                        case 57:
                                            if (returnState == 2) {
                                                localState = 22;
                                                break;
                                            }
                                            // -1 keeps the light on, since the cave countdown only
                                            // runs while torchTime is above 0.
                                            torchTime = -1;
                                            message = "\u4f60\u4f7f\u7528\u4e86\u9b54\u6cd5\u706f.";
                                            break;
                                        case 59:
                                        case 60:
                                            {
                                                if (returnState == 2) {
                                                    localState = 22;
                                                    break;
                                                }
                                                int trapResult;
                                                // 0 means no trap nearby, 4 unable and 3 no device.
                                                // 1 keeps the menu open; any other value closes it
                                                // without a message.
                                                if ((trapResult = disarmTraps(-1)) == 0) {
                                                    message = "\u5468\u56f4\u6ca1\u6709\u9677\u9631.";
                                                    localState = 22;
                                                    break;
                                                }
                                                if (trapResult == 4) {
                                                    message = "\u4f60\u6ca1\u6709\u80fd\u529b\u53bb\u5316\u89e3\u9677\u9631";
                                                    localState = 22;
                                                    break;
                                                }
                                                if (trapResult == 3) {
                                                    message = "\u4f60\u6ca1\u6709\u9677\u9631\u88c5\u7f6e\u4e86.";
                                                    localState = 22;
                                                    break;
                                                }
                                                stayInMenu = trapResult == 1;
                                                break itemUsed;
                                            }
                                        case 61:
                                            if (returnState != 2 && inCave) {
                                                if (currentMap >= 6 && currentMap <= 9) {
                                                    currentMap = 6;
                                                    enterRoom(6, true);
                                                } else if (currentMap == 10 || currentMap == 11) {
                                                    currentMap = 10;
                                                    enterRoom(5, true);
                                                }
                                                playerStats[61]--;
                                                message = "\u7fc5\u8180\u4f1a\u5e2e\u4f60\u5e26\u5230\u6d1e\u7684\u5165\u53e3.";
                                                break;
                                            }
                                            localState = 22;
                                            break;
                                        case 62:
                                            {
                                                int limit = maxMana();
                                                playerStats[9] += 15;
                                                if (playerStats[9] > limit) {
                                                    playerStats[9] = limit;
                                                }
                                                playerStats[62]--;
                                                message = "\u65b0\u7684\u529b\u91cf\u523a\u6fc0\u4f60\u7684\u5fc3\u7075.";
                                                break;
                                            }
                                        case 63:
                                            if (returnState == 2) {
                                                addBuff(1);
                                                playerStats[63]--;
                                                message = "\u4f60\u611f\u89c9\u4e16\u754c\u7684\u4e00\u5207\u90fd\u53d8\u6162\u4e86...";
                                                break;
                                            }
                                            localState = 22;
                                            break;
                                        case 64:
                                            localState = 22;
                                            break;
                                        case 65:
                                            localState = 22;
                                            break;
                                        case 66:
                                            localState = 22;
                                            break;
                                        case 67:
                                            localState = 22;
                                            break;
                                        case 68:
                                            localState = 22;
                                            break;
                                        case 89:
                                            if (returnState == 1) {
                                                // 16800 frames, about 9.8 minutes at 35 ms per
                                                // frame.
                                                torchTime = 16800;
                                                message = "\u4f60\u70b9\u8d77\u4e00\u6839\u706b\u628a.";
                                                playerStats[89]--;
                                                break;
                                            }
                                            localState = 22;
                                            break;
                                        case 90:
                                            if (returnState == 2) {
                                                addBuff(2);
                                                playerStats[90]--;
                                                message = "\u4f60\u611f\u89c9\u8eab\u4f53\u91cc\u5145\u6ee1\u91cc\u529b\u91cf...";
                                                break;
                                            }
                                            localState = 22;
                                            break;
                                        case 91:
                                            if (returnState == 2) {
                                                addBuff(4);
                                                playerStats[91]--;
                                                message = "\u4f60\u611f\u89c9\u53d7\u5230\u7684\u4f24\u5bb3\u51cf\u5c0f\u4e86...";
                                                break;
                                            }
                                            localState = 22;
                                            break;
                                        case 92:
                                            playerStats[10] = 0;
                                            playerStats[92]--;
                                            message = "\u4f60\u611f\u89c9\u4f53\u5185\u7684\u6bd2\u88ab\u6392\u9664\u4e86...";
                                            break;
                                        default:
                                            break;
                                    }
                                    addTextLine(message);
                                    stayInMenu = false;
                                }
                                // With stayInMenu set, engineState stays as it is.
                                if (!stayInMenu) {
                                    engineState = returnState;
                                    returnState = -1;
                                }
                            } else {
                                engineState = returnState;
                                returnState = -1;
                                resumeCombat();
                            }
                            confirmed = false;
                        }
                        break;
                    case 14:
                        if (confirmed) {
                            confirmed = false;
                            int choice = menuIndex;
                            switch (choice) {
                                case 0:
                                    equipWeapon();
                                    break;
                                case 1:
                                    equipArmor();
                                    break;
                                default:
                                    engineState = returnState;
                                    returnState = -1;
                                    break;
                            }
                        }
                        break;
                    case 15:
                        if (localState == 1) {
                            // inputDirection is ±5 here. Both angles are multiples of 5, so a
                            // 45-degree turn meets the target exactly after 9 frames.
                            dialAngle += inputDirection;
                            if (dialAngle < 0) {
                                dialAngle += 360;
                            } else if (dialAngle > 360) {
                                dialAngle -= 360;
                            }
                            if (dialAngle == targetAngle) {
                                if (confirmed) {
                                    confirmed = false;
                                    handleTurn();
                                    break;
                                }
                                localState = 0;
                                inputDirection = -1;
                            }
                            break;
                        }
                        // Animation of 8 degrees per frame up to 40 (5 frames), then back to 0.
                        if (localState == 2) {
                            dialAngle += 8;
                            if (dialAngle >= 40) {
                                localState = 0;
                                dialAngle = 0;
                            }
                            break;
                        }
                        // A number-key choice runs handleTurn after ten frames.
                        if (localState == 3) {
                            stepCounter++;
                            if (stepCounter > 10) {
                                confirmed = false;
                                localState = 0;
                                handleTurn();
                            }
                        }
                        break;
                    case 18:
                        if (confirmed) {
                            // A two-item menu stores into twoChoiceResult and longer ones into
                            // listChoiceResult. Script 11 then continues.
                            if (menuItems.length == 2) {
                                twoChoiceResult = menuValue;
                            } else {
                                listChoiceResult = menuValue;
                            }
                            confirmed = false;
                            startScript(11, false);
                        }
                        break;
                    case 19:
                        if (confirmed) {
                            confirmed = false;
                            // From the title a new game is set up first. newGame changes
                            // menuIndex, so the chosen slot is kept aside.
                            if (menuReturnState == 26) {
                                int slot = menuIndex;
                                newGame();
                                menuIndex = slot;
                            }
                            loadGame(menuIndex);
                            resetView(0, 0);
                            engineState = 1;
                            localState = 0;
                        }
                        break;
                    case 20:
                    case 21:
                        if (confirmed) {
                            confirmed = false;
                            if (engineState == 20) {
                                // Cases ending in break stateDone switch to a new state and skip
                                // the return to menuReturnState below.
                                switch (menuIndex) {
                                    case 0:
                                        loadSaveList();
                                        engineState = 22;
                                        break stateDone;
                                    case 1:
                                        loadSaveList();
                                        engineState = 19;
                                        break stateDone;
                                    case 2:
                                        // Toggles sound and rewrites the menu label to match.
                                        if (soundEnabled) {
                                            menuItems[2] = "\u97f3\u6548: \u5173\u95ed";
                                            soundEnabled = false;
                                            stopMusic();
                                            break stateDone;
                                        }
                                        menuItems[2] = "\u97f3\u6548: \u5f00\u542f";
                                        soundEnabled = true;
                                        startMusic();
                                        break stateDone;
                                    case 3:
                                        scrollText = readResourceString("help.txt");
                                        textScroll = 0;
                                        engineState = 28;
                                        break stateDone;
                                    case 4:
                                        showConfirm("\u4f60\u771f\u7684\u60f3\u9000\u51fa\u6e38\u620f?");
                                        break;
                                    case 5:
                                        addTextLine(heroCode());
                                        break;
                                    default:
                                        break;
                                }
                            } else if (engineState == 21) {
                                switch (menuIndex) {
                                    case 0:
                                        menuReturnState = 26;
                                        loadSaveList();
                                        engineState = 19;
                                        break stateDone;
                                    case 1:
                                        engineState = 0;
                                        newGame();
                                        break stateDone;
                                    case 2:
                                        if (soundEnabled) {
                                            menuItems[2] = "\u97f3\u6548: \u5173\u95ed";
                                            soundEnabled = false;
                                            stopMusic();
                                            break stateDone;
                                        }
                                        menuItems[2] = "\u97f3\u6548: \u5f00\u542f";
                                        soundEnabled = true;
                                        startMusic();
                                        break stateDone;
                                    case 3:
                                        scrollText = readResourceString("help.txt");
                                        textScroll = 0;
                                        engineState = 28;
                                        break stateDone;
                                    case 4:
                                        scrollText = aboutText();
                                        textScroll = 0;
                                        engineState = 30;
                                        break stateDone;
                                    case 5:
                                        showConfirm("\u4f60\u771f\u7684\u60f3\u9000\u51fa\u6e38\u620f?");
                                        break;
                                    case 6:
                                        addTextLine(infoText);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Closing the menu returns to where it was opened.
                            engineState = menuReturnState;
                            menuReturnState = -1;
                        }
                        break;
                    case 22:
                        if (confirmed) {
                            confirmed = false;
                            if (saveGame(menuIndex)) {
                                addTextLine("\u6e38\u620f\u8bb0\u5f55\u5c06\u88ab\u8986\u76d6.");
                            } else {
                                addTextLine("Beim Speichern ist ein Fehler aufgetreten.");
                            }
                            engineState = menuReturnState;
                            menuReturnState = -1;
                        }
                        break;
                    case 23:
                        // The fight is with the type 56 entity. bossFight stays set until it is
                        // defeated or the player dies.
                        fightEntity = findNodeByType(56);
                        bossFight = true;
                        scrollText = "";
                        startFight(-1, true);
                        break;
                    case 24:
                        {
                            // a trap arrow falls towards the player
                            int arrowBottom;
                            // The arrow hits when its bottom passes the player's y + 12 within its
                            // 8 px step and randomRoll(100) exceeds playerStats[4]. trapType 0
                            // deals damage; any other type adds randomRoll(3) poison, capped at 8.
                            if ((arrowBottom = entities[selectedEntity][1] + entities[selectedEntity][11]) < entities[0][1] + 12
                                    && arrowBottom + 8 >= entities[0][1] + 12 && randomRoll(100) > playerStats[4]) {
                                if (trapType == 0) {
                                    int damage = randomRoll(17);
                                    String suffix = " \u70b9\u751f\u547d\u503c";
                                    if (damage > 1) {
                                        suffix = suffix + "  ";
                                    }
                                    appendToBuffer("\u4f60\u4e2d\u4e86\u4e2a\u9677\u9631" + damage + suffix + " \u5931\u8bef.");
                                    playerStats[8] -= damage;
                                } else {
                                    int poison = randomRoll(3);
                                    appendToBuffer("\u4f60\u88ab\u6bd2\u7bad\u51fb\u4e2d\u5e76\u4e14\u4e2d\u6bd2\u4e86.");
                                    if (playerStats[10] < 8 - poison) {
                                        playerStats[10] += poison;
                                    } else {
                                        playerStats[10] = 8;
                                    }
                                    poisonTimer = 600;
                                }
                                removeEntity(selectedEntity);
                                // Marks the trap as fired so it does not fire again.
                                entities[sourceEntity][12] = 1;
                                if (playerStats[8] <= 0) {
                                    updateFrame(0, 5, 0, 0);
                                    pendingAction = 5;
                                    engineState = 1;
                                    localState = 3;
                                    break;
                                }
                                updateStatus();
                                engineState = 25;
                                returnState = 1;
                                returnSubState = 0;
                                break;
                            }
                            // The arrow moves 8 px per frame. Once it is below the player and
                            // off-screen, it counts as dodged.
                            entities[selectedEntity][1] += 8;
                            if (entities[selectedEntity][1] > entities[0][1] && !isOnScreen(selectedEntity)) {
                                removeEntity(selectedEntity);
                                entities[sourceEntity][12] = 1;
                                engineState = returnState;
                                returnState = -1;
                                addTextLine("\u4f60\u6392\u9664\u4e86\u9677\u9631.");
                            }
                            break;
                        }
                    case 27:
                        // The intro's confirm enters the world. The following cases then find
                        // confirmed cleared and do nothing.
                        if (confirmed) {
                            confirmed = false;
                            clearText();
                            enterWorld();
                        }
                        // falls through
                    case 28:
                    case 30:
                        if (confirmed) {
                            confirmed = false;
                            clearText();
                            engineState = menuReturnState;
                        }
                        // falls through
                    case 29:
                        // At the end, the first confirm (localState 1) adds the bonus gold only
                        // while the hero code is built, then restores the gold. The code replaces
                        // any earlier HeroCode store. The next confirm moves to state 35 with
                        // cameraY 208.
                        if (confirmed) {
                            confirmed = false;
                            clearText();
                            if (localState == 1) {
                                int gold = playerStats[23];
                                playerStats[23] += computeBonusGold();
                                String code = heroCode();
                                scrollText = "Dein Code f\u00fcr Teil 2: " + code;
                                try {
                                    // Deleting first leaves exactly one record. A missing store
                                    // throws, which is ignored.
                                    RecordStore.deleteRecordStore("HeroCode");
                                } catch (Exception e) {}
                                try {
                                    RecordStore store = RecordStore.openRecordStore("HeroCode", true);
                                    byte[] bytes = code.getBytes();
                                    store.addRecord(bytes, 0, bytes.length);
                                    store.closeRecordStore();
                                } catch (Exception e) {}
                                playerStats[23] = gold;
                                textScroll = 0;
                                localState = 2;
                            } else {
                                cameraY = 208;
                                engineState = 35;
                            }
                        }
                        break;
                    case 32:
                        if (confirmed) {
                            confirmed = false;
                            clearText();
                            // Revive with reduced experience, health and mana 1, and poison
                            // cleared. playerStats[23] is cut to 90% (250 gives 225), food is
                            // raised to at least 10, and the player is on foot.
                            playerStats[0] = reducedExperience();
                            playerStats[8] = 1;
                            playerStats[10] = 0;
                            playerStats[9] = 1;
                            playerStats[23] = playerStats[23] * 9 / 10;
                            checkpoint = -1;
                            if (playerStats[21] < 10) {
                                playerStats[21] = 10;
                            }
                            transportMode = 0;
                            enterWorld();
                        }
                        break;
                    case 33:
                        {
                            // fade in and out twice, then show the title menu
                            switch (localState) {
                                // The fade moves stepCounter 5 per frame between 0 and 255, 51
                                // frames (about 1.8 s) per leg, over four legs. Music starts when
                                // the last leg ends.
                                case 1:
                                    stepCounter += 5;
                                    if (stepCounter >= 255) {
                                        localState = 2;
                                    }
                                    break;
                                case 2:
                                    stepCounter -= 5;
                                    if (stepCounter <= 0) {
                                        localState = 3;
                                    }
                                    break;
                                case 3:
                                    stepCounter += 5;
                                    if (stepCounter >= 255) {
                                        localState = 4;
                                    }
                                    break;
                                case 4:
                                    stepCounter -= 5;
                                    if (stepCounter <= 0) {
                                        if (soundEnabled) {
                                            playMusic("/title.mid", 1, true);
                                        }
                                        engineState = 26;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    // State 36 reruns initialize(false) every frame until it changes engineState.
                    case 36:
                        initialize(false);
                        break;
                    case 37:
                        if (confirmed) {
                            confirmed = false;
                            engineState = 7;
                        }
                        break;
                    default:
                        break;
                }
                // Drawing is skipped while repaintEnabled is false, but the update above still
                // runs.
                if (repaintEnabled) {
                    repaint();
                    serviceRepaints();
                }
                long frameTime;
                // Pads each frame to 35 ms. Longer frames are not made up.
                if ((frameTime = System.currentTimeMillis() - frameStart) < 35L) {
                    try {
                        Thread.sleep(35L - frameTime);
                    } catch (Exception e) {}
                }
            }
            return;
        } catch (Throwable e) {
            // Any error ends the game loop without a message.
            return;
        }
    }
}
