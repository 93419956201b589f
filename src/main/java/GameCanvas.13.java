import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends FullCanvas implements Runnable
{
    private Player player;
    private boolean paused;
    private Random random;
    private int phase;
    private int command;
    private int ammo2;
    private int nextState;

    private int subState;

    private int index;

    private int counter;

    private boolean busy;
    private int energy;

    private static String defaultMapName;
    private String statusMessage;
    private Image tileImage;
    private Image hudImage;
    private Image blankTile;
    private int mapWidth;
    private int mapHeight;

    private int mapWidth2;

    private byte[][] collisionLayer;
    private int activeObject;
    private int mode;
    private int baseFloor;

    private int cameraX;
    private int cameraY;

    private boolean scrollableX;
    private boolean scrollableY;
    private int pendingY;
    private int cursorY;

    private int cooldown;

    private Graphics backBuffer;
    private int bufferTileCols; // 列
    private int ammo;

    private short[][] collisionMap;
    private short[][] boxPositions;
    private short[]animFrames;
    private int boxCount; // -1 为空
    private boolean animating;
    private int animTimer; // 动画切换时钟

    private short[][] enemyMap;
    private int cacheTail;
    private int[][] entities;
    private int[] tileWidths; 
    private int[] spriteHeights;
    private int actionSlot;
    private static byte[] keyBytes;
    private String currentName;
    private boolean dialogOpen;
    private int dialogColumn;
    private int animFrame;
    private int dialogHeight2;
    private boolean fadeIn;
    private boolean fadeOut;

    private Image iconImage; 

    private static int[] playerStats;
    private static String appName;
    private static boolean confirmSave;
    private static boolean confirmLoad;
    private String[] charSets;
    private int bossHp;
    private int bossPhase;
    private int bossTimer;
    private String inputText;
    private int inputMaxLength;
    private String[] activeMenuItems;
    private boolean[] menuEnabled;
    private int[] choiceArgs;
    private boolean actionPending;
    private int bossY;
    private int bossDx;
    private int animFrame2;
    private int animSpeed;
    private int animTimer3;
    private int animFrame3;
    private int bitCount;
    public boolean running;

    private int bossDamage;

    private int lastKeyCode;
    private int lastDelta;
    private boolean keyPressedFlag;
    private boolean keyReleasedFlag;
    private static Hashtable imageCache;
    private static String[] stringTable;

    private long startTime;

    private static long keyOffset;
    private static long checksumSeed = -106482985;
    private static int checkB = 337966546;

    /**
     * Reads a short byte count and splits that many bytes into rows of three. For example, 30
     * gives 10 rows, and 31 also gives 10 rows with the last byte left unread. Returns null if the
     * header cannot be read, and a partly filled array if reading stops midway.
     */
    private byte[][] loadPalette(String resource)
    {
        InputStream stream= null;
        DataInputStream reader = null;
        int unusedCount = 0;
        byte[][] palette = null;

        try
        {
            stream = openResource(this.getClass(), resource);
            reader = new DataInputStream(stream);
        }
        catch (Exception e)
        {
            showError("Fehler beim Öffnen von Fontdatei");
        }

        try
        {
            short readShort = reader.readShort();
            int unusedIndex = 0;
            int count;
            palette = new byte[count = readShort / 3][3];

            for (int row = 0; row < count; row++) {
                for (int col = 0; col < 3; col++) {
                    palette[row][col] = reader.readByte();
                }
            }

            stream.close();
        }
        catch (Exception e) {
            showError("Fehler beim Lesen von FontDatei");
        }

        return palette;
    }

    /**
     * Loads image bytes that follow a header block sized by a leading short. It rewrites the first
     * palette colour and refreshes that chunk's checksum so the platform decoder accepts the
     * changed bytes.
     */
    private Image loadRecoloredImage(String path, int red, int green, int blue)
    {
        InputStream stream = null;
        DataInputStream reader = null;
        int spare = 0;
        int length = 0;
        byte[] data = null;

        try
        {
            stream = openResource(this.getClass(), path);
            reader = new DataInputStream(stream);
            short readShort = reader.readShort();

            // skip may move fewer bytes than asked, so it loops until the whole leading block is
            // passed.
            for (long done = 0L; done < readShort; done +=
                reader.skip(readShort - done)) {
                ;
            }
        }
        catch (Exception e) {
            // empty handler
        }

        try
        {
            data = new byte[length = reader.readInt()];
            reader.readFully(data);
            stream.close();
        }
        catch (Exception e) {
            // empty handler
        }

        int pos = -1;
        int found = 0;

        while ((found == 0) && (pos < (length - 4))) {
            pos++;

            // These four bytes are the ASCII type of the PNG palette chunk, and the three bytes
            // after it are the first red, green and blue entry.
            if ((data[pos] == 80) && (data[(pos + 1)] == 76) &&
                (data[(pos + 2)] == 84) && (data[(pos + 3)] == 69)) {
                data[(pos + 4)] = (byte)red;
                data[(pos + 5)] = (byte)green;
                data[(pos + 6)] = (byte)blue;
                found = 1;
            }
        }

        if (found != 0)
        {
            bossDamage = 0;

            // The checksum covers ten bytes from the chunk type: four type bytes plus six data
            // bytes. So the palette chunk is expected to hold exactly two three-byte entries, and
            // only the first one is recoloured. The result is stored big-endian, so 0x12345678
            // becomes 12 34 56 78.
            long crc = updateCrc(data, pos, 10);
            data[(pos + 10)] = (byte)(int)((crc >> 24) & 0xFF);
            data[(pos + 11)] = (byte)(int)((crc >> 16) & 0xFF);
            data[(pos + 12)] = (byte)(int)((crc >> 8) & 0xFF);
            data[(pos + 13)] = (byte)(int)(crc & 0xFF);
        }

        // If reading failed, length is still 0, so the search loop never touched data and this
        // returns null.
        if (data != null) {
            return Image.createImage(data, 0, length);
        }

        return null;
    }

    /**
     * In mode 0, while animFrame3 is 0, the alternate tile is drawn, matching what updateAnimation
     * redraws on each flip.
     */
    private void drawTileAt(int tile, int col, int row, Image image, Graphics graphics)
    {
        if ((mode == 0) && (animFrame3 == 0)) {
            tile = mapTileIndex(tile);
        }

        drawCell(tile, col, row, image, graphics);
    }

    private static void clearScreen(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
    }

    private void drawSplash(Graphics graphics)
    {
        if (hudImage == null) {
            return;
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        // Anchor 3 centres the image on the middle of the 176x208 screen.
        graphics.drawImage(hudImage, 88, 104, 3);
    }

    /**
     * The tile sheet is 16 tiles wide with 16-pixel tiles: the low four bits pick the column and
     * the rest pick the row, already scaled by 16. For example, tile 37 (0x25) gives a sheet
     * offset of x 80 and y 32. The whole sheet is drawn shifted under a 16x16 clip so only that
     * tile shows.
     */
    private void drawCell(int tile, int col, int row, Image image, Graphics graphics)
    {
        int offsetX = (tile & 0xF) << 4;
        int offsetY = tile & 0xFFF0;
        int pixelX = col << 4;
        int pixelY = row << 4;

        graphics.setClip(pixelX, pixelY, 16, 16);

        // The clip is set before this check, so the blank tile is also limited to its own cell.
        if (tile == -1)
        {
            graphics.drawImage(blankTile, pixelX, pixelY, 20);
            return;
        }

        graphics.drawImage(image, pixelX - offsetX, pixelY - offsetY, 20);
    }

    /**
     * Removes by copying the last live entry over the found one, so the order of entries is not
     * kept.
     */
    private void removeBox(short x, short y)
    {
        short found;
        if ((found = findBox(x, y)) != -1) {
            if (found != boxCount) {
                boxPositions[found][0] = boxPositions[boxCount][0];
                boxPositions[found][1] = boxPositions[boxCount][1];
                boxPositions[found][2] = boxPositions[boxCount][2];
            }

            boxCount--;
        }
    }

    /**
     * Silently ignores the add when full. boxCount can reach boxPositions.length - 1.
     */
    private void addBox(short x, short y, short type)
    {
        if (boxCount >= (boxPositions.length - 1)) {
            return;
        }

        boxCount++;
        boxPositions[boxCount][0] = x;
        boxPositions[boxCount][1] = y;
        boxPositions[boxCount][2] = type;
    }

    /**
     * Returns false for every tile unless the hash check matches. Otherwise it is true for tiles
     * 30 to 37, 163 to 192, and 207 and above, the same ranges that mapTileIndex swaps.
     */
    private static boolean isWallTile(int tile)
    {
        if (checksumSeed != (hashString(stringTable[7]) - keyOffset)) {
            return false;
        }

        if (tile < 30) {
            return false;
        }

        if ((tile <= 37) || (tile >= 163)) {
            if ((tile <= 192) || (tile >= 207)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gives the alternate look of a tile. 30 to 37 become 195 to 202 (33 becomes 198), 207 to 210
     * become 203 to 206, and 163 to 192 all become 148. Any other tile is returned unchanged.
     */
    private static int mapTileIndex(int tile)
    {
        if ((tile >= 30) && (tile <= 37)) {
            return (tile + 165);
        }

        if ((tile < 207) || (tile > 210)) {
            return ((tile < 163) || (tile > 192)) ? tile : 148;
        }

        return (tile - 4);
    }

    /**
     * The old entry for the cell is removed before the new one is added, because addBox does not
     * check for duplicates. In any mode but 0 the list is left untouched.
     */
    private void updateBoxAt(int type, int x, int y)
    {
        if (mode == 0) {
            if (isWallTile(collisionMap[x][y]) || ((collisionMap[x][y] == 148) &&
                (findBox((short)x, (short)y) != -1))) {
                removeBox((short)x, (short)y);
            }

            if (isWallTile(type)) {
                addBox((short)x, (short)y, (short)type);
            }
        }
    }

    /**
     * Scans only rows 0 to boxCount and returns the first match. It returns -1 when boxCount is
     * -1.
     */
    private short findBox(short x, short y) {
        short idx = 0;
        int searching = 1;

        while ((searching != 0) && (idx <= boxCount)) {
            if ((boxPositions[idx][0] == x) && (boxPositions[idx][1] == y)) {
                searching = 0;
            } else {
                idx++;
            }
        }

        if (searching != 0) {
            return -1;
        }

        return idx;
    }

    /**
     * Runs once per tick. It seeds up to two random tile-148 cells at frame 0, flips animFrame3
     * (frame 1 lasts 40 ticks, frame 0 lasts 50) and steps tile-148 entries every 10 ticks.
     */
    private void updateAnimation()
    {
        int frameFlag = 0;
        int timerFlag = 0;
        int spare2 = 0;
        int spare3 = 0;
        int spare4 = 0;
        int spare5 = 0;

        for (int attempt = 0; attempt < 2; attempt++) {
            short x = (short)(Math.abs(random.nextInt()) % bufferTileCols);
            short y = (short)(Math.abs(random.nextInt()) % ammo);

            if (collisionMap[x][y] == 148) {
                addBox(x, y, (short)0);
            }
        }

        if ((--animTimer3) <= 0) {
            animFrame3++;
            frameFlag = 1;

            if (animFrame3 > 1) {
                animFrame3 = 0;
                animTimer3 = 50;
            } else {
                animTimer3 = 40;
            }
        }

        if ((--animTimer) <= 0) {
            animTimer = 10;
            timerFlag = 1;
        }

        // Only cells in boxPositions are redrawn, so a wall tile placed without updateBoxAt never
        // flips.
        for (int slot = 0; slot <= boxCount; slot++) {
            short x = boxPositions[slot][0];
            short y = boxPositions[slot][1];
            int tile;

            if ((tile = collisionMap[x][y]) == 148) {
                if (timerFlag != 0) {
                    short frameIndex;

                    // The third field is a frame index. If it is past the frame table, tile 148
                    // itself is drawn once before removal.
                    if ((frameIndex = boxPositions[slot][2]) < animFrames.length) {
                        tile = animFrames[frameIndex];
                    }

                    short nextFrame;

                    if ((nextFrame = (short)(frameIndex + 1)) >= animFrames.length) {
                        // removeBox moves the last entry into this slot, and slot then advances.
                        // The moved entry is therefore skipped until the next pass.
                        removeBox(x, y);
                    } else {
                        boxPositions[slot][2] = nextFrame;
                    }

                    drawCell(tile, x, y, tileImage, backBuffer);
                }
            } else if (frameFlag != 0) {
                if (animFrame3 == 0) {
                    tile = mapTileIndex(tile);
                }

                drawCell(tile, x, y, tileImage, backBuffer);
            }
        }
    }

    /**
     * Keeps enemyMap in step with a cell change. An entry for (row, col) is dropped if the old
     * tile qualifies, then a new one is added if tag qualifies. Columns hold row, col, tag, h*16
     * and w*16 (h 2 gives 32). Removal uses the same swap-with-last as removeBox.
     */
    private void updateTarget(int tag, int row, int col, int h, int w)
    {
        if (isEdgeTile(collisionMap[row][col], true)) {
            short sx = (short)col;
            short sy = (short)row;
            GameCanvas canvas = this;
            short sx2 = sx;
            short sy2 = sy;

            GameCanvas canvas1 = this;

            short idx = 0;
            int searching = 1;

            while ((searching != 0) && (idx <= canvas1.cacheTail)) {
                if ((canvas1.enemyMap[idx][0] == sy2) && 
                    (canvas1.enemyMap[idx][1] == sx2)) {
                    searching = 0;
                } else {
                    idx++;
                }
            }

            short found;

            if ((found = searching != 0 ? (short)-1
                : idx) != -1) {
                if (found != canvas.cacheTail) {
                    canvas.enemyMap[found][0] = canvas.enemyMap[canvas.cacheTail][0];
                    canvas.enemyMap[found][1] = canvas.enemyMap[canvas.cacheTail][1];
                    canvas.enemyMap[found][3] = canvas.enemyMap[canvas.cacheTail][3];
                    canvas.enemyMap[found][4] = canvas.enemyMap[canvas.cacheTail][4];
                    canvas.enemyMap[found][2] = canvas.enemyMap[canvas.cacheTail][2];
                }

                canvas.cacheTail--;
            }
        }

        if (isEdgeTile(tag, true)) {
            short tagS = (short)tag;
            short wS = (short)w;
            short hS = (short)h;
            short colS = (short)col;
            short rowS = (short)row;
            GameCanvas canvas = this;

            // When the cache is full, the new entry is dropped without notice.
            if (cacheTail < (canvas.enemyMap.length - 1)) {
                canvas.cacheTail++;
                canvas.enemyMap[canvas.cacheTail][0] = rowS;
                canvas.enemyMap[canvas.cacheTail][1] = colS;
                canvas.enemyMap[canvas.cacheTail][3] = (short)(hS << 4);
                canvas.enemyMap[canvas.cacheTail][4] = (short)(wS << 4);
                canvas.enemyMap[canvas.cacheTail][2] = tagS;
            }
        }
    }

    /**
     * The key is converted even when ignored. Only the latest press is kept, so two presses
     * between polls lose the first. Releases are recorded whatever the state of busy.
     */
    protected final void keyPressed(int keyCode)
    {
        Object placeholder = null;
        int minisoyoKeyConvert = DarkDim.minisoyoKeyConvert(keyCode);

        if (!busy) {
            return;
        }

        lastKeyCode = minisoyoKeyConvert;
        keyPressedFlag = true;
    }

    protected final void keyReleased(int keyCode) {
        Object placeholder = null;
        lastDelta = DarkDim.minisoyoKeyConvert(keyCode);
        keyReleasedFlag = true;
    }

    /**
     * Saves phase and subState in command and nextState so that backing out of the menu can
     * restore them. With animTimer3 at 0, the first animation tick flips at once.
     */
    private void startLevel()
    {
        // This must run before phase is overwritten below.
        if (phase == 1) {
            updateFrame(0, 0, -1, 0);
        }

        command = phase;
        nextState = subState;
        index = 0;
        actionPending = false;

        animFrame3 = 0;
        animTimer3 = 0;
        counter = 360;

        phase=15;
        subState=2;
    }

    private void showMenu(int menu)
    {
        // This phase is restored when the soft key is pressed in phases 20 to 22.
        ammo2 = phase;

        if (phase == 1) {
            updateFrame(0, 0, -1, 0);
        }

        if (menu == 20) {
            activeMenuItems = new String[5];
            activeMenuItems[0] = "保存";
            activeMenuItems[1] = "读取";

            if (paused) {
                activeMenuItems[2] = "音效: 开启";
            } else {
                activeMenuItems[2] = "音效: 关闭";
            }

            activeMenuItems[3] = "帮助";
            activeMenuItems[4] = "退出游戏";
        } else if (menu == 21) {
            int count = 6;

            if (statusMessage != null) {
                count++;
            }

            activeMenuItems = new String[count];
            activeMenuItems[0] = "读取游戏";
            activeMenuItems[1] = "新键游戏";

            if (paused) {
                activeMenuItems[2] = "音效: 开启";
            } else {
                activeMenuItems[2] = "音效: 关闭";
            }

            activeMenuItems[3] = "帮助";
            activeMenuItems[4] = "关于";
            activeMenuItems[5] = "退出游戏";

            // The extra entry exists only when statusMessage is set, and it is always last.
            if (statusMessage != null) {
                activeMenuItems[(count - 1)] = "Code anzeigen";
            }
        }

        menuEnabled = null;
        dialogOpen = true;
        bossY = 0;
        actionPending = false;
        phase = menu;
    }

    /**
     * Record ids are read as 1 to getNumRecords(), and each record holds two UTF strings joined as
     * the label, then an int. A read failure ends the loop, and later labels stay null.
     */
    private void loadSaveList()
    {
        GameCanvas canvas = this;

        RecordStore store = null;
        byte[] record = null;
        ByteArrayInputStream stream = null;
        DataInputStream stream1 = null;

        try
        {
            // Creating the store on open means a first run gives an empty list.
            store = RecordStore.openRecordStore("SaveGames", true);
            int numRecords = store.getNumRecords();
            canvas.activeMenuItems = new String[numRecords];
            canvas.choiceArgs = new int[numRecords];

            for (int i = 0; i < numRecords; i++) {
                record = store.getRecord(i + 1);
                stream = new ByteArrayInputStream(record);
                stream1 = new DataInputStream(stream);
                canvas.activeMenuItems[i] = new StringBuffer().append(stream1.readUTF()).append(stream1.readUTF()).toString();
                canvas.choiceArgs[i] = stream1.readInt();
            }

            store.closeRecordStore();
        } catch (Exception e) {
            // empty handler
        }

        menuEnabled = null;
        dialogOpen = true;
        bossY = 0;
        actionPending = false;
    }

    /**
     * Cursor positions 0 to len-1 are characters, len is the space entry and len+1 switches the
     * character set, so left and right wrap over len+2 slots. Vertical moves step by rows of ten.
     */
    private void handleTextInput(int key)
    {
        int action = mapKeyAction(key);

        // Key 35 is the pound key and toggles between the two character sets.
        if (key == 35) {
            bossHp = ((bossHp + 1) % 2);
        } else if (key == -6) {
            if (inputText.length() > 0) {
                inputText = inputText.substring(0, inputText.length() - 1);
            }
        } else if (key == -7) {
            if (inputText.length() > 0) {
                actionPending = true;
            }
        }

        switch (action)
        {
            case 2:
                bossPhase--;

                if (bossPhase < 0) {
                    bossPhase = charSets[bossHp].length() + 1;
                }

                return;

            case 5:
                bossPhase++;

                if (bossPhase > (charSets[bossHp].length() + 1)) {
                    bossPhase = 0;
                }

                return;

            case 1:
                if (bossPhase > (charSets[bossHp].length() - 1)) {
                    bossPhase = (charSets[bossHp].length() - 10 + bossTimer);
                    return;
                }

                bossPhase -= 10;

                if (bossPhase < 0) {
                    bossTimer = (bossPhase + 10);

                    if (bossTimer < 8) {
                        bossPhase = charSets[bossHp].length();
                    } else {
                        bossPhase = (charSets[bossHp].length() + 1);
                    }
                }

                return;

            case 6:
                if (bossPhase > (charSets[bossHp].length() - 1)) {
                    bossPhase = bossTimer;
                    return;
                }

                bossPhase += 10;

                if (bossPhase > (charSets[bossHp].length() - 1)) {
                    // The column is kept in bossTimer for the way back. For example, len 26 at
                    // position 23 moves down to column 3, which is below 8, so it lands on the
                    // space entry.
                    bossTimer = (bossPhase % 10);

                    if (bossTimer < 8) {
                        bossPhase = charSets[bossHp].length();
                    } else {
                        bossPhase = (charSets[bossHp].length() + 1);
                    }
                }

                return;

            case 8:
                if (bossPhase < charSets[bossHp].length()) {
                    // The check runs before appending, so text can reach inputMaxLength + 1
                    // characters.
                    if (inputText.length() > inputMaxLength) {
                        return;
                    }

                    inputText = new StringBuffer().append(inputText).append(charSets[bossHp].charAt(bossPhase)).toString();
                } else if (bossPhase == charSets[bossHp].length()) {
                    inputText = new StringBuffer().append(inputText).append(" ").toString();
                } else {
                    bossHp = ((bossHp + 1) % 2);
                }

                return;
        }
    }

    private void handleMenuKey(int key)
    {
        int action = mapKeyAction(key);

        if (dialogOpen)
        {
            // 处理 dialogOpen为true的情况
            switch (action)
            {
                case 1:
                    if (activeMenuItems != null) {
                        if (bossY > 0) {
                            bossY--;
                        } else {
                            bossY = (activeMenuItems.length - 1);
                        }
                    }

                    return;

                case 6:
                    if (activeMenuItems != null) {
                        if (bossY < (activeMenuItems.length - 1)) {
                            bossY++;
                        } else {
                            bossY = 0;
                        }
                    }

                    return;

                case 2:
                    // Left and right are consumed only in these phases. Elsewhere they fall
                    // through to the final return and do nothing.
                    if (phase == 13)
                    {
                        equipWeapon();
                        return;
                    }

                    break;

                case 5:
                    if ((phase == 12) && (command != 2)) {
                        equipArmor();
                        return;
                    }

                    break;

                default:
                    if ((phase == 20) || (phase == 21) ||
                        (phase == 22)) {
                        if ((key == -6) ||
                            (action == 8)) {
                            actionPending = true;
                        } else if (key == -7) {
                            phase = ammo2;
                            ammo2 = -1;
                        }

                        return;
                    }

                    if (((key != -6) &&
                        (action !=
                        8)) ||
                        (activeMenuItems == null))
                    {
                        if (key != -7) {
                            break;
                        }

                        if (command == 2) {
                            scrollToNode(0, true);
                            phase = 2;

                            if (phase == 19) {
                                subState = nextState;
                            } else {
                                subState = 13;
                            }

                            return;
                        }

                        if ((phase == 10) || (phase == 11) ||
                            (phase == 12) ||
                            (phase == 13) || (phase == 19))
                        {
                            // Phase 19 returns to the phase saved by showMenu. Phases 10 to 13
                            // restore the state saved by startLevel, and returning to phase 2 runs
                            // startLevel again.
                            if (phase == 19) {
                                phase = ammo2;
                            }
                            else {
                                phase = command;
                                command = -1;
                                subState = nextState;

                                if (phase == 2) {
                                    startLevel();
                                }
                            }
                        } else {
                            actionPending = true;
                        }

                        break;
                    }

                    if ((phase == 12) || (phase == 13))
                    {
                        if ((bossY == actionSlot) ||
                            ((menuEnabled != null) && (menuEnabled[bossY]))) {
                            break;
                        }

                        actionPending = true;
                        return;
                    }

                    // In phase 10, menuEnabled must be non-null.
                    if (phase == 10) {
                        if (menuEnabled[bossY]) {
                            break;
                        }

                        actionPending = true;
                        return;
                    }

                    if ((phase == 19) &&
                        (activeMenuItems[bossY].equals("*** 空的 ***"))) {
                        break;
                    }

                    actionPending = true;
                    return;
            }

            return;
        }

        if (phase == 9)
        {
            if ((key == -7) ||
                (action == 8))
            {
                // A pending dialogColumn jumps to that point instead of closing.
                if (dialogColumn > 0) {
                    animFrame = dialogColumn;
                    return;
                }

                // activeMenuItems must be non-null here. The branches below are tried in order,
                // the first one set wins, and each flag is cleared when used.
                if ((fadeIn) ||
                    (currentName.equals(appName)) ||
                    (activeMenuItems.length == 1)) {
                    if (command == 23) {
                        phase = 23;
                        return;
                    }

                    if (confirmSave) {
                        confirmSave = false;
                        clearFlag(0);
                        startScript(dialogHeight2, false);
                        return;
                    }

                    if (confirmLoad) {
                        confirmLoad = false;
                        startScript(dialogHeight2, false);
                        return;
                    }

                    if (fadeOut) {
                        fadeOut = false;
                        currentName = defaultMapName;
                        animFrame = 0;
                        phase = 29;
                        subState = 1;
                        actionPending = false;

                        if (paused) {
                            startMusic("/finish.mid", 1, true);
                        }

                        return;
                    }

                    if (canUseLastLight()) {
                        return;
                    }

                    currentName = "";
                    phase = 1;
                    subState = 0;
                    checkLevelUp();
                } else {
                    // With several choices left, the choice list opens instead of closing the
                    // dialog.
                    dialogOpen = true;
                }
            }
        }
    }

    /**
     * Moves points between stats and the free pool in bossDx. The cap is 30, or 90 in phase 18,
     * and row animSpeed is capped 10 lower. The soft key confirms only when the pool is empty, or
     * always in phase 18.
     */
    private void handleSlotKey(int key) {
        int action;

        if ((key == -7) &&
            ((bossDx == 0) || (phase == 18))) {
            actionPending = true;
        }

        int maxValue = 30;

        if (phase == 18) {
            maxValue = 90;
        }

        switch (action = mapKeyAction(key))
        {
            case 2:
                // In phase 18 a stat cannot drop below its starting value in choiceArgs.
                if ((playerStats[mapStatSlot(bossY)] > 0) &&
                    ((phase != 18) ||
                    (playerStats[mapStatSlot(bossY)] > choiceArgs[bossY]))) {
                    playerStats[mapStatSlot(bossY)] -= 1;
                    bossDx += 1;
                }

                return;

            case 5:
                if ((playerStats[mapStatSlot(bossY)] < maxValue) &&
                    ((
                    bossY != animSpeed) ||
                    (playerStats[mapStatSlot(bossY)] < (maxValue - 10)))) {
                    if ((bossDx > 0) ||
                        (phase != 18)) {
                        playerStats[mapStatSlot(bossY)] += 1;
                    }

                    if (bossDx > 0) {
                        bossDx -= 1;
                    }
                    else if (phase != 18)
                    {
                        // With an empty pool outside phase 18, a point is taken from another row
                        // in turn. animFrame2 persists between presses so takes rotate. If no
                        // other row has a point, the raise is undone.
                        int allBlocked = 1;

                        for (int tries = 0;
                            (tries < activeMenuItems.length) && (allBlocked != 0);
                            tries++)
                        {
                            if ((animFrame2 != bossY) &&
                                (playerStats[mapStatSlot(animFrame2)] > 0)) {
                                playerStats[mapStatSlot(animFrame2)] -= 1;
                                allBlocked = 0;
                            }

                            animFrame2 = ((animFrame2 + 1) % activeMenuItems.length);
                        }

                        if (allBlocked != 0) {
                            playerStats[mapStatSlot(bossY)] -= 1;
                        }
                    }
                }

                return;

            case 1:
                if (bossY > 0)
                {
                    bossY -= 1;
                    return;
                }

                bossY = (activeMenuItems.length - 1);

                return;

            case 6:
                if (bossY < (activeMenuItems.length - 1))
                {
                    bossY += 1;
                    return;
                }

                bossY = 0;

                return;

            case 8:
                if ((bossDx == 0) || (phase == 18)) {
                    actionPending = true;
                    return;
                }
        }
    }

    private int mapKeyAction(int key)
    {
        int unusedValue;
        // Soft keys map to 0, so callers act on them by raw key code and the action switches
        // ignore them.
        if ((key == -6) || (key == -7)) {
            unusedValue = 0;
            return unusedValue;
        }

        int keyCode = key;
        GameCanvas canvas = this;

        unusedValue = 0;
        Object placeholder = null;
        return DarkDim.minisoyoGameAction(keyCode);
    }

    /**
     * Samples columns every 8 pixels across the box and then the right edge. For x 4 and width 16,
     * it checks columns 4 and 12, then 19. For width 8 the right edge is not checked separately.
     * Any count above zero means blocked.
     */
    private boolean isPathClear(int kind, int x, int y)
    {
        boolean vertical = kind == 7;
        int width = 16;
        int height = 16;
        int startX = x;

        switch (kind)
        {
            case -3:
                return true;

            case -2:
                vertical = true;

                break;

            case 8:
            case 9:
            case 21:
                height = 8;
                width = 8;

                break;

            case 0:
            case 1:
            case 2:
            case 3:
            // These kinds are tested 8 pixels lower with the same 16-pixel height.
            case 12:
                y += 8;
        }

        int endX = x + width - 1;

        for (; x < endX; x += 8) {
            if (countOpenCells(x, y, x, y + height - 1, vertical) > 0) {
                return false;
            }
        }

        x -= 8;

        if ((x < endX) &&
            (x > startX) &&
            (countOpenCells(endX, y, endX, y + height - 1, vertical) > 0)) {
            return false;
        }

        return true;
    }

    /**
     * Returns 0 whenever the hash check fails. Entity columns 0, 1 and 5 are x, y and sprite
     * index.
     */
    private int checkCollision(int entity, int delta, int direction, boolean z) {
        if (checkB != (hashString(stringTable[12]) - keyOffset)) {
            return 0;
        }

        int x = entities[entity][0];
        int y = entities[entity][1];
        int spare = 0;
        int h = spriteHeights[entities[entity][5]];
        int w = tileWidths[entities[entity][5]];

        // Tall sprites test only their lower part. For example, h 24 starts 11 pixels down and
        // keeps 12 pixels of height. Shorter sprites lose one pixel at top and bottom.
        if (h >= 16) {
            y += 11;
            h -= 12;
        } else {
            y++;
            h -= 2;
        }

        // The entity in slot 0 and narrow sprites are inset one pixel per side; others are inset
        // five.
        if ((entity == 0) || (w < 16)) {
            x++;
            w -= 2;
        } else
        {
            x += 5;
            w -= 10;
        }

        switch (direction)
        {
            case 0:
                // If the moved edge stays in the same 8-pixel cell, nothing is checked. For
                // example, a bottom at 30 moving 1 stays in cell 3 and returns 0, while moving 2
                // reaches 32, cell 4, and is tested.
                if ((y + h) >> 3 == ((y + h + delta) >> 3)) {
                    return 0;
                }

                int edge = y + delta;

                return countOpenCells(x, edge + h, x + w, edge + h, z);

            case 1:
                if (y >> 3 == ((y - delta) >> 3)) {
                    return 0;
                }

                edge = y - delta;

                return countOpenCells(x, edge, x + w, edge, z);

            case 2:
                if ((x + w) >> 3 == ((x + w + delta) >> 3)) {
                    return 0;
                }

                edge = x + delta;

                return countOpenCells(edge + w, y, edge + w, y + h, z);

            case 3:
                if (x >> 3 == ((x - delta) >> 3)) {
                    return 0;
                }

                edge = x - delta;

                return countOpenCells(edge, y, edge, y + h, z);
        }

        return 0;
    }
}
