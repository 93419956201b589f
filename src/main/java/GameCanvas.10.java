import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final class GameCanvas extends FullCanvas implements Runnable {
    private Player player;
    private boolean paused;
    private Random random;
    private int phase;
    private int index;
    private int nextState;
    private int subState;
    private int counter;
    private int timer;
    private static String[] commandNames;
    private Image tileImage;
    private Image backgroundImage;
    private Image spriteImage;
    private Image fontImage;
    private int mapWidth;
    private int mapHeight;
    private int mapWidth2;
    private int mapHeight2;
    private byte[][] tileMap;
    private byte[][] objectMap;
    private int activeZone;
    private int mode;
    private int mode0;
    private byte cursorIndex;
    private String tileset;
    private int cameraX;
    private int cameraY;
    private boolean secondTime;
    private boolean scrollableX;
    private boolean scrollableY;
    private int actionType;
    private short[] cursorPositions;
    private int cursorY;
    private int cooldown;
    private int barrier;
    private short[][] markers;
    private Graphics bufferGraphics;
    private short[][] pathNodes;
    private short[] pathBuffer;
    private boolean animating;
    private int aiMode;
    private String playerName;
    private int[][] entities;
    private int[][] fightEntities;
    private int[] spriteHeights;
    private int hp;
    private int maxHp;
    private int selectedItem;
    private int itemIndex;
    private int difficulty2;
    private int experience;
    private int expEarned;
    private int goldEarned;
    private int attributeAttackDefense;
    private int attributeSkills;
    private int firstEntity;
    private int lastEntity;
    private int freeHead;
    private int freeTail;
    private int effectId;
    private int activeCount;
    private int nextThreatLevel;
    private int nextListHead;
    private int nextListTail;
    private int nextLinkA;
    private int nextLinkB;
    private int nextLinkC;
    private static byte[] resourceBytes;
    private Object[] cacheA;
    private Object[] cacheB;
    private int battleTurn;
    private int armorPenalty;
    private int stunTurns;
    private int activeEffects;
    private int[] statusValues;
    private int alertCount;
    private static byte[] playerAttributes;
    private static int[] chapterStates;
    private static int[] chapterFlags;
    private static String[][] textTables;
    private int[] valueTable;
    private int animTimer3;
    private int animFrame3;
    private int bitCount;
    private int animPhase;
    private int animLoops;
    private int battleResult;
    private static String[] stringTable;
    private static long keyOffset;
    private static long expectedHash = -126577053;
    private static long expectedHash2 = 299178279;

    private void startFight(int entityIndex, boolean isBoss) {
        int i;
        // phase must already be 8 when loadMap runs below, because that value makes it read the
        // arena's spawn points instead of placing ordinary map objects.
        phase = 8;
        mode0 = mode;
        animating = false;
        // Marker 30 keeps the room and position from before the fight. saveGame writes these when
        // index is 2, so the save points back outside the battle.
        setMarker(13, 30, entities[0][0], entities[0][1]);
        markers[30][0] = (short)mode;
        int footX = entities[0][0] + 8;
        int footY = entities[0][1] + 24;
        int arena = 0;
        if (isBoss) {
            arena = 8;
            subState = 23;
        } else if (expectedHash != hashString(stringTable[3]) - keyOffset) {
            // integrity check on the string table; on mismatch the plain arena is used
            arena = 0;
        } else if (mode != 0) {
            arena = 8;
        } else if (actionType == 2) {
            arena = 7;
        } else {
            // The tile under the unit's feet picks the arena. The foot point is 8 and 24 pixels
            // into the sprite, and >> 4 turns pixels into 16-pixel tile indices.
            if ((i = getTile(footX >> 4, footY >> 4)) < 17) {
                arena = 3;
            } else if (i < 30) {
                arena = 4;
            } else if (i >= 38 && i <= 204) {
                if (i >= 62) {
                    if (i < 79) {
                        arena = 2;
                    } else if (i < 132) {
                        arena = 3;
                    } else if (i < 134) {
                        arena = 5;
                    } else if (i < 142) {
                        arena = 3;
                    } else {
                        arena = 1;
                    }
                } else {
                    arena = 1;
                }
            } else {
                arena = 6;
            }
            // An entity whose field 5 is 7 forces arena 6, except on arena 5 tiles.
            if (entities[entityIndex][5] == 7 && arena != 5) {
                arena = 6;
            }
        }
        int mapIndex = 0;
        // Math.abs of a remainder gives 0 to n-1. So arena 8 uses maps 24-33, 6 uses 13-17, 5 uses
        // 11-12, 2 uses 18-22, 7 uses 23, and 1, 3 and 4 use 0-10.
        switch (arena) {
            case 8 -> {
                mapIndex = 24 + Math.abs(random.nextInt() % 10);
                animating = true;
            }
            case 7 -> mapIndex = 23;
            case 6 -> mapIndex = 13 + Math.abs(random.nextInt() % 5);
            case 5 -> mapIndex = 11 + Math.abs(random.nextInt() % 2);
            case 4, 3 -> mapIndex = Math.abs(random.nextInt() % 11);
            case 2 -> mapIndex = 18 + Math.abs(random.nextInt() % 5);
            case 1 -> mapIndex = Math.abs(random.nextInt() % 11);
        }
        mode = 13;
        nextListHead = firstEntity;
        nextListTail = lastEntity;
        nextLinkA = freeHead;
        nextLinkB = freeTail;
        nextLinkC = effectId;
        // Snapshot the entity rows and the list links before the battle map replaces them. The
        // snapshot has 200 slots, so entities may hold no more than 200 rows.
        int[][] copy = new int[200][];
        for (i = 0; i < entities.length; i++) {
            int[] row = new int[entities[i].length];
            for (int j = 0; j < row.length; j++) {
                row[j] = entities[i][j];
            }
            copy[i] = row;
        }
        fightEntities = copy;
        nextThreatLevel = activeCount;
        effectId = 0;
        loadFirstLevel();
        loadLevelData("/fight.dts");
        loadMap("/fight.blm", -1, mapIndex, entityIndex, true);
        tileset = "/fight.png";
        tileImage = loadImage(tileset);
        // Arenas 3 and 4 reuse maps 0-10 with a shifted tile range. Tiles above 8 are cleared
        // first, so, for example, tile 5 becomes 14 in arena 3 and 23 in arena 4.
        if (arena == 3 || arena == 4) {
            for (i = 0; i < mapWidth2; i++) {
                for (int j = 0; j < mapHeight2; j++) {
                    // tileMap is indexed by row first, then column.
                    if (tileMap[j][i] > 8) {
                        tileMap[j][i] = 0;
                    }
                    if (arena == 3) {
                        tileMap[j][i] += 9;
                        continue;
                    }
                    if (arena != 4) continue;
                    tileMap[j][i] += 18;
                }
            }
        }
        firstEntity = 0;
        lastEntity = 0;
        linkNodesByPosition();
        if (!scrollableX) {
            cameraX = 0;
        }
        if (!scrollableY) {
            cameraY = 0;
        }
        String text = "";
        i = firstEntity;
        // Walk the linked list through field 9 from firstEntity to lastEntity. A line break is
        // added after every step, even when the entity contributes no name.
        while (i != -1) {
            if (entities[i][5] != 0) {
                text = String.valueOf(text) + getString(cacheA, entities[i][12], 0);
            }
            if (i == lastEntity) {
                i = -1;
                continue;
            }
            i = entities[i][9];
            text = String.valueOf(text) + "\n";
        }
        addTextLine(text);
        setLayout(30, -1);
        scrollToNode(findNearestEntity(false, false), true);
        scrollMap(cameraX, cameraY);
        selectedItem = -1;
        subState = 0;
        animTimer3 = 10;
        animFrame3 = 0;
        battleResult = -1;
        animLoops = 0;
        // Battle music starts only when paused is set.
        if (paused) {
            if (isBoss) {
                startMusic("/lastfight.mid", 1, true);
            } else {
                startMusic("/fight.mid", 1, true);
            }
        }
        phase = 2;
        subState = 4;
        aiMode = 0;
    }

    private void resetCombatCounters() {
        stunTurns = 0;
        armorPenalty = 0;
        int i = 0;
        while (i < 3) {
            statusValues[i] = 0;
            ++i;
        }
        activeEffects = 0;
    }

    private boolean checkLevelUp() {
        int level;
        System.out.println("checklevelincrease");
        int points = chapterFlags[0];
        // The level is capped at 33 once reached and then no longer recomputed from the points.
        if (chapterFlags[13] >= 33) {
            level = 33;
        } else {
            int reached = 1;
            int total = 0;
            int step = 0;
            // Level costs rise by 20 points every five levels: levels 2-6 cost 20 each and 7-11
            // cost 40 each. So 0 points gives level 1, 20 gives 2, and 100 gives 6.
            while (total <= points && step <= 400) {
                ++reached;
                step = ((reached - 2) / 5 + 1) * 20;
                total += step;
            }
            level = reached > 0 ? reached - 1 : reached;
        }
        System.out.println("old Level=" + chapterFlags[13]);
        System.out.println("new Level=" + level);
        System.out.println("attributeAttackDefense=" + attributeAttackDefense);
        System.out.println("attributeSkills=" + attributeSkills);
        if (level != chapterFlags[13]) {
            addTextLine("你升到了" + level + "级!");
            // Each level gained adds 1 attack/defense point and 2 skill points. The shift applies
            // to the difference, and a lower level subtracts the same amounts.
            attributeAttackDefense += level - chapterFlags[13];
            attributeSkills += level - chapterFlags[13] << 1;
            chapterFlags[13] = level;
            System.out.println("(after calculation) attributeAttackDefense=" + attributeAttackDefense);
            System.out.println("(after calculation) attributeSkills=" + attributeSkills);
            return true;
        }
        return false;
    }

    private void setBattleState(int state) {
        battleResult = state;
        // Only state 0 during phase 1 gets the longer sequence of 10 loops and moves subState to
        // 1.
        if (state == 0 && phase == 1) {
            bitCount = 5;
            animPhase = 0;
            animLoops = 10;
            subState = 1;
        } else {
            bitCount = 3;
            animPhase = 1;
            animLoops = 7;
        }
    }

    private void setMarker(int mapId, int id, int x, int y) {
        // Slots 1-2 are filled only once, while slot 1 is still -1 for the map in slot 0.
        // Otherwise slots 4-5 are updated when the map differs or slot 3 matches it, and in any
        // other case nothing is written.
        if (markers[id][0] == mapId && markers[id][1] == -1) {
            markers[id][1] = (short)x;
            markers[id][2] = (short)y;
        } else if (markers[id][0] != mapId || markers[id][3] == mapId) {
            markers[id][4] = (short)x;
            markers[id][5] = (short)y;
        }
    }

    /**
     * Returns true if the store already exists. Otherwise it creates the store with three
     * placeholder records.
     */
    private static boolean ensureSaveStore() {
        RecordStore recordStore = null;
        ByteArrayOutputStream requestMessage;
        int papa = 0;
        try {
            recordStore = RecordStore.openRecordStore("SaveGames", false);
        }
        catch (RecordStoreNotFoundException recordStoreNotFoundException) {
            papa = 1;
        }
        catch (Exception exception) {
            return false;
        }
        if (papa == 0) {
            try {
                recordStore.closeRecordStore();
                return true;
            }
            catch (Exception exception) {
                return false;
            }
        }
        try {
            DataOutputStream dataOutputStream;
            requestMessage = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(requestMessage);
            dataOutputStream.writeUTF("*** le");
            dataOutputStream.writeUTF("er ***");
            dataOutputStream.writeInt(0);
            byte[] byArray = requestMessage.toByteArray();
            dataOutputStream.close();
            recordStore = RecordStore.openRecordStore("SaveGames", true);
            // setRecord needs existing ids, so three placeholders make records 1-3 ready for save
            // slots 0-2. They share a save's leading layout of two UTF strings and an int.
            for (int playN = 0; playN < 3; ++playN) {
                recordStore.addRecord(byArray, 0, byArray.length);
            }
            recordStore.closeRecordStore();
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * The field order here must match loadGame's read order exactly, or every later field shifts.
     */
    private boolean saveGame(int slot) {
        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        byte[] record;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(playerName);
            // The command name and the level written next form a header. loadGame skips both and
            // takes the level from chapterFlags instead.
            dataOutputStream.writeUTF("/" + commandNames[mode]);
            dataOutputStream.writeInt(chapterFlags[13]);
            for (int i = 0; i < chapterFlags.length; ++i) {
                dataOutputStream.writeInt(chapterFlags[i]);
            }
            for (int i = 0; i < playerAttributes.length; ++i) {
                dataOutputStream.writeByte(playerAttributes[i]);
            }
            for (int i = 0; i < chapterStates.length; ++i) {
                dataOutputStream.writeInt(chapterStates[i]);
            }
            if (index == 2) {
                dataOutputStream.writeInt(markers[30][0]);
                dataOutputStream.writeInt(fightEntities[0][0]);
                dataOutputStream.writeInt(fightEntities[0][1]);
                dataOutputStream.writeInt(fightEntities[0][2]);
            } else {
                dataOutputStream.writeInt(mode);
                dataOutputStream.writeInt(entities[0][0]);
                dataOutputStream.writeInt(entities[0][1]);
                dataOutputStream.writeInt(entities[0][2]);
            }
            dataOutputStream.writeInt(cursorY);
            dataOutputStream.writeInt(cooldown);
            dataOutputStream.writeInt(barrier);
            dataOutputStream.writeInt(attributeAttackDefense);
            dataOutputStream.writeInt(attributeSkills);
            dataOutputStream.writeInt(battleTurn);
            dataOutputStream.writeInt(armorPenalty);
            dataOutputStream.writeInt(stunTurns);
            dataOutputStream.writeInt(activeEffects);
            dataOutputStream.writeInt(statusValues[0]);
            dataOutputStream.writeInt(statusValues[1]);
            dataOutputStream.writeInt(statusValues[2]);
            dataOutputStream.writeInt(alertCount);
            dataOutputStream.writeInt(actionType);
            dataOutputStream.writeInt(itemIndex);
            dataOutputStream.writeInt(activeZone);
            for (int i = 0; i < cursorPositions.length; ++i) {
                dataOutputStream.writeShort(cursorPositions[i]);
            }
            record = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
        }
        catch (Exception exception) {
            return false;
        }
        if (record == null) {
            return false;
        }
        // Record ids start at 1, so slot 0 is record 1.
        int recordId = slot + 1;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("SaveGames", true);
            recordStore.setRecord(recordId, record, 0, record.length);
            recordStore.closeRecordStore();
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * A failure partway leaves the fields read so far overwritten and returns false. A missing
     * record throws as well.
     */
    private boolean loadGame(int slot) {
        RecordStore recordStore = null;
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            slot = slot + 1;
            recordStore = RecordStore.openRecordStore("SaveGames", true);
            byte[] record = recordStore.getRecord(slot);
            byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            playerName = dataInputStream.readUTF();
            dataInputStream.readUTF();
            dataInputStream.readInt();
            for (int i = 0; i < chapterFlags.length; ++i) {
                chapterFlags[i] = dataInputStream.readInt();
            }
            for (int i = 0; i < playerAttributes.length; ++i) {
                playerAttributes[i] = dataInputStream.readByte();
            }
            for (int i = 0; i < chapterStates.length; ++i) {
                chapterStates[i] = dataInputStream.readInt();
            }
            int room = dataInputStream.readInt();
            int posX = dataInputStream.readInt();
            int posY = dataInputStream.readInt();
            int facing = dataInputStream.readInt();
            // The saved position is kept in hp and maxHp. loadMap places the unit there when
            // selectedIndex is -1.
            hp = posX;
            maxHp = posY;
            cursorY = dataInputStream.readInt();
            cooldown = dataInputStream.readInt();
            barrier = dataInputStream.readInt();
            attributeAttackDefense = dataInputStream.readInt();
            attributeSkills = dataInputStream.readInt();
            int turn = dataInputStream.readInt();
            armorPenalty = dataInputStream.readInt();
            stunTurns = dataInputStream.readInt();
            activeEffects = dataInputStream.readInt();
            statusValues[0] = dataInputStream.readInt();
            statusValues[1] = dataInputStream.readInt();
            statusValues[2] = dataInputStream.readInt();
            alertCount = dataInputStream.readInt();
            actionType = dataInputStream.readInt();
            itemIndex = dataInputStream.readInt();
            // itemIndex must be a valid index into the byte table in cacheB[5].
            difficulty2 = ((byte[])cacheB[5])[itemIndex];
            int zone = dataInputStream.readInt();
            for (int i = 0; i < cursorPositions.length; ++i) {
                cursorPositions[i] = dataInputStream.readShort();
            }
            loadRoom(room, -1, true);
            reloadLevel(posX, posY, facing);
            battleTurn = turn;
            // A zone of -1 means no zone tiles are swapped.
            if (zone != -1) {
                swapZoneTiles(zone, true);
                activeZone = zone;
            }
            scrollMap(cameraX, cameraY);
            recordStore.closeRecordStore();
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Returns null when the store or record is missing or longer than 30 bytes. Bytes are decoded
     * with the platform's default charset.
     */
    private static String readHeroCode() {
        RecordStore recordStore = null;
        byte[] byArray = new byte[30];
        int length = 0;
        try {
            recordStore = RecordStore.openRecordStore("HeroCode", false);
            length = recordStore.getRecord(1, byArray, 0);
            String string = new String(byArray, 0, length);
            recordStore.closeRecordStore();
            return string;
        }
        catch (Exception exception) {
            return null;
        }
    }

    private void loadMap(String file, int id, int mapIndex, int selectedIndex, boolean withObjects) {
        try {
            short s1;
            int i0;
            DataInputStream dataInputStream = new DataInputStream(openResource(getClass(), file));
            // Skip earlier maps. Each map is a counted header, a width and height, width*height
            // tile bytes, an unsigned object count, and 7 bytes per object.
            for (i0 = 0; i0 < mapIndex; ++i0) {
                short s0 = dataInputStream.readShort();
                for (int i1 = 0; i1 < s0; ++i1) {
                    dataInputStream.readByte();
                }
                s1 = dataInputStream.readShort();
                short s2 = dataInputStream.readShort();
                for (int i2 = 0; i2 < s1 * s2; ++i2) {
                    dataInputStream.readByte();
                }
                int objectCount = dataInputStream.readByte() & 0xFF;
                for (int i3 = 0; i3 < objectCount; ++i3) {
                    dataInputStream.readByte();
                    dataInputStream.readShort();
                    dataInputStream.readShort();
                    dataInputStream.readByte();
                    dataInputStream.readByte();
                }
            }
            // For the chosen map the header count must be 0 or 1, since only a count of 1 reads
            // the cursorIndex byte.
            s1 = dataInputStream.readShort();
            if (s1 == 1) {
                cursorIndex = dataInputStream.readByte();
            } else {
                cursorIndex = -1;
            }
            mapWidth2 = dataInputStream.readShort();
            mapHeight2 = dataInputStream.readShort();
            this.mapWidth = mapWidth2 << 4;
            this.mapHeight = mapHeight2 << 4;
            scrollableX = this.mapWidth >= 176;
            scrollableY = this.mapHeight >= 208;
            tileMap = new byte[this.mapHeight2][mapWidth2];
            for (i0 = 0; i0 < mapHeight2; ++i0) {
                dataInputStream.readFully(this.tileMap[i0]);
            }
            s1 = (short)(dataInputStream.readByte() & 0xFF);
            if (phase == 8) {
                int monsterSpawnCount = 0;
                int blockSpawnCount = 0;
                // Each spawn kind holds at most 20 entries. A 21st throws, and the empty catch
                // below silently abandons the rest of the load.
                short[][] blockSpawnLocations = new short[20][2];
                short[][] monsterSpawnLocations = new short[20][2];
                for (int j = 0; j < s1; ++j) {
                    byte kind = dataInputStream.readByte();
                    int x = dataInputStream.readShort();
                    int y = dataInputStream.readShort();
                    dataInputStream.readByte();
                    dataInputStream.readByte();
                    // Records of kind -1 become start spots for the player's unit and records of
                    // kind -2 become enemy spawn points, whatever the local names suggest. Every
                    // other kind is read and dropped.
                    if (kind == -1) {
                        monsterSpawnLocations[blockSpawnCount][0] = (short)x;
                        monsterSpawnLocations[blockSpawnCount++][1] = (short)y;
                        continue;
                    }
                    if (kind != -2) continue;
                    blockSpawnLocations[monsterSpawnCount][0] = (short)x;
                    blockSpawnLocations[monsterSpawnCount++][1] = (short)y;
                }
                // Enemy spawns go in as the spawns argument and the player start spots as
                // startSpots, each with its own count.
                placeMonsters(blockSpawnLocations, monsterSpawnLocations, monsterSpawnCount, blockSpawnCount, selectedIndex);
            } else if (withObjects) {
                boolean placed = false;
                for (int i1 = 0; i1 < s1; ++i1) {
                    short s2;
                    byte kind = dataInputStream.readByte();
                    int x = dataInputStream.readShort();
                    int y = dataInputStream.readShort();
                    byte flag = (byte)dataInputStream.readByte();
                    short param = (short)(dataInputStream.readByte() & 0xFF);
                    if (kind == -1) {
                        if (param == selectedIndex) {
                            placeUnit(x, y + 8);
                            placed = true;
                        }
                        setMarker(id, param, x, y);
                        continue;
                    }
                    // Objects flagged 68 are left out once flag 513 is set.
                    if (flag == 68 && testFlag(513)) continue;
                    if (kind < 0) {
                        s2 = 0;
                        switch (kind) {
                            // Kind -7 remaps param 2, 3 and 5 to 36, 47 and 51. Other values are
                            // kept.
                            case -7 -> {
                                s2 = 20;
                                if (param == 2) {
                                    param = 36;
                                    break;
                                }
                                if (param == 3) {
                                    param = 47;
                                    break;
                                }
                                if (param != 5) break;
                                param = 51;
                            }
                            case -6 -> {
                                s2 = 19;
                                param = 0;
                            }
                            case -5 -> {
                                s2 = 18;
                                param = 0;
                            }
                            case -4 -> s2 = 17;
                            case -3 -> s2 = 16;
                            case -2 -> s2 = 15;
                        }
                        effectId = addNode(s2, effectId, x, y, 0, 0, param, kind, flag, false);
                        continue;
                    }
                    effectId = addNode(22, effectId, x, y + 8, 0, 0, param, kind, flag, false);
                }
                // If no kind -1 marker matched, fall back to the position stored in the marker's
                // slots 4-5.
                if (!placed && selectedIndex != -1) {
                    placeUnit(markers[selectedIndex][4], markers[selectedIndex][5]);
                } else if (selectedIndex == -1) {
                    placeUnit(hp, maxHp);
                }
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
        }
    }

    private void placeMonsters(short[][] spawns, short[][] startSpots, int spawnCount, int startCount, int entityIndex) {
        experience = 0;
        expEarned = 0;
        goldEarned = 0;
        // startCount must be at least 1. The start spot's y is raised by 8 here, while enemy tile
        // checks add 8 to look at the tile under the feet.
        int start = Math.abs(random.nextInt()) % startCount;
        placeUnit(startSpots[start][0], startSpots[start][1] - 8);
        int enemyType;
        int enemies;
        if (subState == 23) {
            enemyType = 32;
            enemies = 1;
        } else {
            enemyType = entities[entityIndex][12];
            enemies = enemyCount();
        }
        for (int i = 0; i < enemies; ++i) {
            int spot;
            // Only the first enemy gets a spawn point matched to its terrain, because enemyType is
            // reset to -1 once it is used. Bosses and entities whose field 5 is 11 skip the
            // matching.
            if (enemyType != -1 && subState != 23 && (enemyType == -1 || entities[entityIndex][5] != 11)) {
                // pick a spawn point whose tile kind fits the enemy
                boolean wantBlocking = readField(cacheA, 1, enemyType) == 2;
                int matching = 0;
                for (int j = 0; j < spawnCount; ++j) {
                    if (isBlockingTile(getTile(spawns[j][0] >> 4, spawns[j][1] + 8 >> 4)) && wantBlocking
                            || !isBlockingTile(getTile(spawns[j][0] >> 4, spawns[j][1] + 8 >> 4)) && !wantBlocking) {
                        ++matching;
                    }
                }
                // At least one spawn point must fit the wanted terrain, or the modulo by zero
                // throws.
                int skip = Math.abs(random.nextInt()) % matching;
                spot = -1;
                boolean searching = true;
                // This stops at the max(skip, 1)-th fitting spawn point. For example, with skip 2
                // it stops at the second fit, and with skip 0 or 1 at the first.
                do {
                    ++spot;
                    if (isBlockingTile(getTile(spawns[spot][0] >> 4, spawns[spot][1] + 8 >> 4)) && wantBlocking
                            || !isBlockingTile(getTile(spawns[spot][0] >> 4, spawns[spot][1] + 8 >> 4)) && !wantBlocking) {
                        --skip;
                        searching = false;
                    }
                } while (skip > 0 || searching);
            } else {
                spot = Math.abs(random.nextInt()) % spawnCount;
            }
            boolean blocking = isBlockingTile(getTile(spawns[spot][0] >> 4, spawns[spot][1] + 8 >> 4));
            int type;
            if (enemyType == -1) {
                type = selectDirection(blocking, false);
            } else {
                type = enemyType;
                enemyType = -1;
            }
            int sprite = readField(cacheA, 11, type);
            expEarned += readField(cacheA, 4, type);
            goldEarned += readField(cacheA, 12, type);
            // Shift a sprite so its bottom edge sits where a 16-pixel sprite's would. A height of
            // 24 moves it up by 8.
            if (spriteHeights[sprite] != 16) {
                spawns[spot][1] = (short)(spawns[spot][1] + (16 - spriteHeights[sprite]));
            }
            effectId = addNode(sprite, effectId, spawns[spot][0], spawns[spot][1], 0, 0, type, readField(cacheA, 5, type), readField(cacheA, 7, type), false);
            // experience ends up as the number of enemies placed, while expEarned and goldEarned
            // sum the per-type table values.
            ++experience;
            // The used spot is overwritten by the last one and the count shrinks, so no two
            // enemies share a spot. enemies must not exceed the spawn count, or a modulo by zero
            // or an index of -1 follows.
            if (spot < spawnCount - 1) {
                spawns[spot][0] = spawns[spawnCount - 1][0];
                spawns[spot][1] = spawns[spawnCount - 1][1];
            }
            --spawnCount;
        }
    }

}
