import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * 游戏主画布（J2ME FullCanvas + Runnable）。
 */
final class GameCanvas extends FullCanvas implements Runnable {
    private Player player;
    private boolean paused;
    private Random random;
    private int phase;
    private int command;
    private int stateCounter;
    private int nextState;
    private int cursorX;
    private int subState;
    private int index;
    private boolean busy;
    private static String[] combatTexts;
    private Image tileImage;
    private Image blankTile;
    private int mapHeight;
    private int mapHeight2;
    private int activeObject;
    private int mode;
    private int baseFloor;
    private byte cursorIndex;
    private int cameraX;
    private int cameraY;
    private boolean scrollableX;
    private boolean scrollableY;
    private int actionType;
    private short frameIndices[];
    private short markers[][];
    private Image arrowImage;
    private Image hudImage2;
    private int backgroundWidth;
    private int backgroundHeight;
    private int viewHeight;
    private int viewOffsetY;
    private int bgOffsetX;
    private int bgOffsetY;
    private short collisionMap[][];
    private short enemyMap[][];
    private int cacheTail;
    private int flashTimer;
    private int animationSlots[][];
    private int fadeTarget;
    private int particleEffect;
    private int emitterX;
    private int emitterY;
    private int emitTimer;
    private int particleMode;
    private boolean fading;
    private Image spriteSheets[];
    private int entities[][];
    private int firstEntity;
    private int lastEntity;
    private static byte keyBytes[];
    private String currentName;
    private boolean dialogOpen;
    private int dialogColumn;
    private int animFrame;
    private static int playerStats[];
    private Image colorImages[];
    private byte cufData[][];
    private String charSets[];
    private int bossHp;
    private int bossPhase;
    private int bossTimer;
    private String inputText;
    private int inputMaxLength;
    private static String menuItems[];
    private String activeMenuItems[];
    private int messageIndex;
    private int bossX;
    private int bossDx;
    private int animSpeed;
    private int bitCount;
    private int animPhase;
    private int battleResult;
    private static String stringTable[];
    private static long keyOffset;
    private static long checkValue = -126577053;

    private void drawBackground(Graphics graphics) {
        if (hudImage2 != null) {
            graphics.setClip(0, viewOffsetY, 176, viewHeight);
            graphics.drawImage(hudImage2, -bgOffsetX, -bgOffsetY + viewOffsetY, 20);
            // i and j are the widths of the strips left uncovered right and below once the
            // background is offset, and a second copy is drawn there so it wraps. With
            // backgroundWidth 200 and bgOffsetX 50, i is 26 and the copy starts at x 150.
            int i = 176 - backgroundWidth + bgOffsetX;
            int j = viewHeight - backgroundHeight + bgOffsetY;
            if (i > 0 || j > 0) {
                if (i > 0)
                    graphics.drawImage(hudImage2, 176 - i, -bgOffsetY + viewOffsetY, 20);
                if (j > 0) {
                    graphics.drawImage(hudImage2, -bgOffsetX, viewHeight - j + viewOffsetY, 20);
                    if (i > 0)
                        graphics.drawImage(hudImage2, 176 - i, viewHeight - j + viewOffsetY, 20);
                }
            }
            // On an axis that cannot scroll, the camera takes the background offset only until
            // drawMap resets it to 0, so drawBackground has to run before drawMap in the same
            // frame.
            if (!scrollableX)
                cameraX = bgOffsetX;
            if (!scrollableY)
                cameraY = bgOffsetY;
        }
    }

    private void drawMap(Graphics graphics) {
        // Entities form a chain through slot 9, from firstEntity to lastEntity. lastEntity must be
        // reachable from firstEntity, or the walk never ends.
        int i = firstEntity;
        boolean flag = true;
        if (mode == 0) {
            while (flag)  {
                int j = entities[i][5];
                // First pass, under the tiles: types 7 and 106, plus type 0 when actionType is 2.
                // The pass after the tiles skips exactly these, so each entity is drawn once.
                if (j == 7 || j == 106 || j == 0 && actionType == 2)
                    if (i != battleResult || animPhase == 0)
                        drawEntity(i, entities[i][0] - cameraX, entities[i][1] - cameraY + viewOffsetY, graphics);
                if (i != lastEntity)
                    i = entities[i][9];
                else
                    flag = false;
            }
            // 绘制地图图块，-1 表示空图块
            for (int t = 0; t <= cacheTail; t++) {
                short tile = collisionMap[enemyMap[t][0]][enemyMap[t][1]];
                int tx = enemyMap[t][3] - cameraX;
                int ty = enemyMap[t][4] - cameraY + viewOffsetY;
                // The tile number packs a 16-column sheet position: the low 4 bits give the column
                // and the rest the row, each cell 16 pixels. For example, tile 0x23 gives srcX 48
                // and srcY 32.
                int srcX = (tile & 0xf) << 4;
                int srcY = tile & 0xfff0;
                // The 16x16 clip plus the negative source offset makes only that one cell of the
                // sheet show.
                graphics.setClip(tx, ty, 16, 16);
                if (tile == -1)
                    graphics.drawImage(blankTile, tx, ty, 20);
                else
                    graphics.drawImage(tileImage, tx - srcX, ty - srcY, 20);
            }
            i = firstEntity;
            flag = true;
            while (flag)  {
                int k = entities[i][5];
                // && binds tighter than ||, so the slot-14 and on-screen tests apply only to types
                // 13, 14 and 22 to 99. Types below 13 and 100 to 105 are always drawn.
                if (k < 13 || (k >= 22 && k < 100 || k == 14 || k == 13) && entities[i][14] == 0 && isOnScreen(i) || k >= 100 && k < 106)
                    if (k != 7 && k != 106)
                        if (k != 0 || actionType != 2)
                            if (i != battleResult || animPhase == 0)
                                drawEntity(i, entities[i][0] - cameraX, entities[i][1] - cameraY + viewOffsetY, graphics);
                if (i != lastEntity)
                    i = entities[i][9];
                else
                    flag = false;
            }
        } else {
            while (flag)  {
                int l = entities[i][5];
                if (l < 13 || (l >= 22 && l < 100 || l == 14 || l == 13) && entities[i][14] == 0 && isOnScreen(i) || l >= 100 && l < 106)
                    if (i != battleResult || animPhase == 0)
                        drawEntity(i, entities[i][0] - cameraX, entities[i][1] - cameraY + viewOffsetY, graphics);
                if (i != lastEntity)
                    i = entities[i][9];
                else
                    flag = false;
            }
        }
        drawItemIcons(0, entities[0][0] - cameraX, entities[0][1] - cameraY + viewOffsetY - 14, graphics);
        if (!scrollableX)
            cameraX = 0;
        if (!scrollableY)
            cameraY = 0;
    }

    private void drawKeyboard(Graphics graphics) {
        // 字符串表校验不通过时不绘制
        if (checkValue != stringChecksum(stringTable[3]) - keyOffset)
            return;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0xffffff);
        graphics.drawRect(10, 20, 156, 12);
        drawWrappedText(inputText, 12, 22, 0x0, colorImages[1], graphics, true, 0, 0);
        int i = measureText(inputText);
        graphics.setColor(0xff0000);
        // The caret sits right after the measured width of the typed text.
        graphics.drawLine(12 + i, 22, 12 + i, 30);
        Image image = colorImages[1];
        Image image1 = colorImages[0];
        byte abyte0[][] = cufData;
        int j = 28;
        int k = 100;
        Graphics g = graphics;
        Image image2 = image1, image3 = image;
        Image keyImage = Image.createImage(11, 15);
        Graphics keyGraphics = keyImage.getGraphics();
        keyGraphics.setColor(0);
        keyGraphics.fillRect(0, 0, 11, 15);
        keyGraphics.setColor(0x787090);
        keyGraphics.drawRect(0, 0, 10, 14);
        int i1 = charSets[bossHp].length();
        String s = charSets[bossHp];
        int idx;
        for (idx = 0; idx < i1; idx++) {
            // Glyphs are looked up by character code, so cufData needs an entry for every
            // character in the chosen set. Slots 0 and 1 are the source position and slot 2 is the
            // width.
            byte glyph[] = abyte0[s.charAt(idx)];
            // Centres the glyph in a 12-pixel key cell; the shift binds after the subtraction, so
            // a glyph 6 pixels wide gets an offset of 3.
            int i2 = 12 - glyph[2] >> 1;
            g.setClip(0, 0, 176, 208);
            g.drawImage(keyImage, j, k - 3, 20);
            if (idx == bossPhase) {
                g.setColor(0xffffff);
                g.fillRect(j + 1, k - 2, 9, 13);
                g.setClip(i2 + j, k, glyph[2], 10);
                g.drawImage(image2, i2 + j - glyph[0], k - glyph[1], 20);
            } else {
                g.setClip(i2 + j, k, glyph[2], 10);
                g.drawImage(image3, i2 + j - glyph[0], k - glyph[1], 20);
            }
            j += 12;
            // Keys are 12 pixels apart from x 28 and wrap before x 148, giving 10 keys a row, with
            // rows 16 pixels apart.
            if (j >= 148) {
                j = 28;
                k += 16;
            }
        }

        g.setClip(0, 0, 176, 208);
        // bossPhase equal to the set length selects space, and one past it selects shift.
        if (idx == bossPhase) {
            g.setColor(0xffffff);
            g.fillRect(28, k - 3, 95, 12);
            drawWrappedText("space", 65, k - 3, 0x0, image2, g, true, 0, 0);
        } else {
            g.setColor(0);
            g.fillRect(28, k - 3, 95, 12);
            drawWrappedText("space", 65, k - 3, 0x0, image3, g, true, 0, 0);
        }
        idx++;
        if (idx == bossPhase) {
            g.setColor(0xffffff);
            g.fillRect(124, k - 3, 22, 12);
            drawWrappedText("shift", 127, k - 2, 0x0, image2, g, true, 0, 0);
        } else {
            g.setColor(0);
            g.fillRect(124, k - 3, 22, 12);
            drawWrappedText("shift", 127, k - 2, 0x0, image3, g, true, 0, 0);
        }
        g.setColor(0x787090);
        g.drawRect(28, k - 3, 94, 11);
        g.drawRect(124, k - 3, 22, 11);
    }

    private void resetInput() {
        bossHp = 0;
        bossPhase = 0;
        bossTimer = 0;
        inputText = "";
        // Caps typed input at 8 characters.
        inputMaxLength = 8;
    }

    private void drawDialog(boolean flag, Graphics graphics) {
        // true draws the dialog over the map, either as a choice menu or as a paged text box.
        // false clears the screen for menuItems[messageIndex] and its choices.
        if (flag) {
            drawBackground(graphics);
            drawMap(graphics);
            graphics.setClip(0, 0, 176, 208);
            if (dialogOpen) {
                drawChoiceMenu(flag, bossX, activeMenuItems, 20, 20, colorImages[1], colorImages[4], null, cufData, graphics, 5);
                drawLabel("\u9009\u62e9", 173, 194, 8, graphics);
                return;
            }
            drawTextBox(currentName, 133, 60, animFrame, 5, graphics);
            if (dialogColumn > 0) {
                drawWrappedText(">>", 166, 183, 0x0, colorImages[1], graphics, true, 0, 0);
                drawLabel("\u7ffb\u9875", 173, 194, 8, graphics);
                return;
            } else {
                drawLabel("\u7ee7\u7eed", 173, 194, 8, graphics);
                return;
            }
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        // This first call draws nothing. Its result, at 12 pixels a row, sizes the frame before
        // the text is drawn over it.
        int i = drawWrappedText(menuItems[messageIndex], 20, 20, 136, colorImages[1], graphics, false, 0, 0);
        drawFrame(15, 5, 146, i * 12 + 5, 0, graphics);
        drawWrappedText(menuItems[messageIndex], 20, 10, 136, colorImages[1], graphics, true, 0, 0);
        drawChoiceMenu(flag, bossX, activeMenuItems, 20, 100, colorImages[1], colorImages[4], null, cufData, graphics, 0);
        drawLabel("\u7ee7\u7eed", 173, 194, 8, graphics);
    }

    private void drawStatPoints(Graphics graphics) {
        byte abyte3[][] = cufData;
        Graphics g = graphics;
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        drawFrame(5, 5, 166, 19, 0, g);
        drawFrame(5, 26, 166, 136, 0, g);
        drawFrame(5, 162, 166, 30, 0, g);
        g.setClip(0, 0, 176, 208);
        int k1 = 0;
        for (int i1 = 0; i1 < activeMenuItems.length; i1++) {
            // The animSpeed row shows a 10-pixel marker and a "10+" prefix, which shifts its bar
            // right by 10.
            if (i1 == animSpeed) {
                g.setColor(0xff);
                g.fillRect(20, 40 + (i1 << 4), 10, 5);
                k1 = 10;
            } else {
                k1 = 0;
            }
            Image image;
            if (i1 == bossX) {
                g.setColor(0xff00);
                image = colorImages[4];
            } else {
                g.setColor(0xffffff);
                image = colorImages[1];
            }
            int l1 = 3 + drawWrappedText(activeMenuItems[i1], 20, 30 + (i1 << 4), 0x0, image, g, true, 0, 0);
            if (k1 > 0) {
                l1 += drawNumber(10, l1 + 20, 30 + (i1 << 4), colorImages[2], abyte3, 0x0, true, g);
                l1 += drawWrappedText("+", l1 + 20, 30 + (i1 << 4), 0x0, colorImages[2], g, true, 0, 0);
            }
            drawNumber(playerStats[mapStatSlot(i1)], l1 + 20, 30 + (i1 << 4), image, abyte3, 0x0, true, g);
            g.setClip(0, 0, 176, 208);
            // A stat's value is also its bar width in pixels, and the same holds for the remaining
            // points at the bottom.
            g.fillRect(20 + k1, 40 + (i1 << 4), playerStats[mapStatSlot(i1)], 5);
        }

        drawWrappedText("\u5206\u914d\u4f60\u7684\u80fd\u529b\u70b9:", 10, 10, 0x0, colorImages[1], g, true, 0, 0);
        int i2 = 3 + drawWrappedText("\u5269\u4f59\u70b9\u6570:", 10, 165, 0x0, colorImages[1], g, true, 0, 0);
        drawNumber(bossDx, 10 + i2, 165, colorImages[1], abyte3, 0x0, true, g);
        g.setClip(0, 0, 176, 208);
        g.setColor(0xffffff);
        g.fillRect(10, 177, bossDx, 8);
        // The confirm label appears once every point is spent, or in phase 18.
        if (bossDx == 0 || phase == 18)
            drawLabel("\u5b8c\u6210", 173, 194, 8, g);
    }

    private boolean drawScrollList(Graphics graphics) {
        int i = 0;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        int k;
        if (cameraY < 0) {
            i = Math.abs(cameraY) / 12;
            // Java's remainder keeps the dividend's sign, so k lies in -11..0 and the first line
            // is partly above the top. For example, cameraY -30 starts at line 2 with k -6.
            k = cameraY % 12;
        } else {
            k = cameraY;
        }
        for (; k < 208 && i < combatTexts.length; k += 12) {
            if (combatTexts[i] != "") {
                int l = drawWrappedText(combatTexts[i], 0, 0, 0x0, colorImages[1], graphics, false, 0, 0);
                // Centres the line using the width returned by the measuring call above.
                drawWrappedText(combatTexts[i], 176 - l >> 1, k, 0x0, colorImages[1], graphics, true, 0, 0);
            }
            i++;
        }

        // False only when the loop never ran, meaning every line has already scrolled above the
        // top.
        if (k > 0)
            return true;
        else
            return false;
    }

    private void initParticles(int i, int j, int k, int l, int i1) {
        // Capacity is fixed here. fadeTarget counts live particles, which always occupy slots 0 to
        // fadeTarget-1.
        animationSlots = new int[i1][9];
        fadeTarget = 0;
        particleEffect = i;
        emitterX = j;
        emitterY = k;
        particleMode = l;
        fading = false;
        // Starting at 3 makes the first updateParticles call emit right away.
        emitTimer = 3;
    }

    private void spawnParticles(int i, int j, int k, int l, int i1) {
        int j1 = fadeTarget;
        if (l == 3)
            l = 0;
        // Appends i1 particles after the live ones. Slots: 0-1 origin, 2-3 current position, 4
        // angle, 5 source x in spriteSheets[5], 6 motion type, 7 radius or age, 8 limit.
        for (int k1 = j1; k1 < i1 + j1; k1++) {
            int l1 = 0;
            switch (l) {
            case 0: // '\0'
                // Gives angles 0..40 or 321..359, a narrow fan around 0.
                l1 = Math.abs(random.nextInt()) % 80;
                if (l1 > 40)
                    l1 += 280;
                animationSlots[k1][7] = 0;
                animationSlots[k1][8] = 100;
                break;

            case 1: // '\001'
                // Falls through so types 1, 4 and 5 share a radius of 0 and a limit of 30.
                l1 = k1 * 10;
                // fall through
            case 4: // '\004'
            case 5: // '\005'
                animationSlots[k1][7] = 0;
                animationSlots[k1][8] = 30;
                break;

            case 2: // '\002'
                // Type 2 starts at radius 30 and shrinks toward the origin.
                l1 = k1 * 10;
                animationSlots[k1][7] = 30;
                animationSlots[k1][8] = 30;
                break;
            }
            if (l != 4 && l != 5) {
                animationSlots[k1][4] = l1;
                animationSlots[k1][0] = i;
                animationSlots[k1][1] = j;
                animationSlots[k1][2] = i;
                animationSlots[k1][3] = j;
                animationSlots[k1][6] = l;
            } else {
                int px;
                int py;
                if (l == 4) {
                    // The remainder of nextInt can be negative, so the jitter runs both ways, for
                    // example -9..9 here.
                    px = i + random.nextInt() % 10;
                    py = j + random.nextInt() % 12;
                } else {
                    px = i + random.nextInt() % 12;
                    py = j + random.nextInt() % 4;
                }
                animationSlots[k1][4] = 0;
                animationSlots[k1][0] = px;
                animationSlots[k1][1] = py;
                animationSlots[k1][2] = px;
                animationSlots[k1][3] = py;
                animationSlots[k1][6] = l;
            }
            // Effects 31 to 33 pick one of three sprite offsets at random. Lower values are used
            // as the offset directly.
            if (k >= 31) {
                int i2;
                switch (k) {
                case 31: // '\037'
                    i2 = Math.abs(random.nextInt() % 3);
                    if (i2 == 0)
                        animationSlots[k1][5] = 0;
                    else
                    if (i2 == 1)
                        animationSlots[k1][5] = 6;
                    else
                        animationSlots[k1][5] = 24;
                    break;

                case 32: // ' '
                    i2 = Math.abs(random.nextInt() % 3);
                    if (i2 == 0)
                        animationSlots[k1][5] = 8;
                    else
                    if (i2 == 1)
                        animationSlots[k1][5] = 12;
                    else
                        animationSlots[k1][5] = 18;
                    break;

                case 33: // '!'
                    i2 = Math.abs(random.nextInt() % 3);
                    if (i2 == 0)
                        animationSlots[k1][5] = 10;
                    else
                    if (i2 == 1)
                        animationSlots[k1][5] = 20;
                    else
                        animationSlots[k1][5] = 4;
                    break;
                }
            } else {
                animationSlots[k1][5] = k;
            }
        }

        fadeTarget = i1 + j1;
    }

    private boolean updateParticles() {
        int j = 10;
        if (animationSlots == null)
            return false;
        try {
            if (!fading && animationSlots.length > fadeTarget) {
                // Emits on every fourth call, in batches of 10, 22 for mode 3, or all remaining
                // slots for modes 1 and 2.
                if (++emitTimer > 3) {
                    emitTimer = 0;
                    if (particleMode > 0 && particleMode < 3)
                        j = animationSlots.length;
                    else
                    if (particleMode == 3)
                        j = 22;
                    // Caps the batch at the free slots so spawnParticles never writes past the
                    // array.
                    if (animationSlots.length - fadeTarget < j && animationSlots.length - fadeTarget > 0)
                        spawnParticles(particleEffect, emitterX, emitterY, particleMode, animationSlots.length - fadeTarget);
                    else
                        spawnParticles(particleEffect, emitterX, emitterY, particleMode, j);
                }
                // Once the array has been filled, emission stops for good. Only initParticles
                // restarts it.
                if (animationSlots.length == fadeTarget)
                    fading = true;
            }
            int i = 0;
            while (i < fadeTarget) {
                boolean flag1 = false;
                switch (animationSlots[i][6]) {
                case 1: // '\001'
                    animationSlots[i][7] = animationSlots[i][7] + 2;
                    int k = animationSlots[i][7];
                    animationSlots[i][2] = animationSlots[i][0] + cosOffset(animationSlots[i][4], k);
                    animationSlots[i][3] = animationSlots[i][1] + sinOffset(animationSlots[i][4], k);
                    if (k > animationSlots[i][8]) {
                        int i1 = Math.abs(random.nextInt()) % 100;
                        int k1 = 0;
                        if (i1 > 50) {
                            removeParticle(i);
                            flag1 = true;
                        }
                    }
                    break;

                case 2: // '\002'
                    animationSlots[i][7] = animationSlots[i][7] - 2;
                    int l = animationSlots[i][7];
                    animationSlots[i][2] = animationSlots[i][0] + cosOffset(animationSlots[i][4], l);
                    animationSlots[i][3] = animationSlots[i][1] + sinOffset(animationSlots[i][4], l);
                    if (l <= 0) {
                        removeParticle(i);
                        flag1 = true;
                    }
                    break;

                case 0: // '\0'
                    animationSlots[i][7] = animationSlots[i][7] + 2;
                    int j1 = animationSlots[i][7];
                    animationSlots[i][2] = animationSlots[i][0] + cosOffset(animationSlots[i][4], j1) + random.nextInt() % 2;
                    // Adds a drop that grows with the square of the radius: 30 adds 6 pixels.
                    animationSlots[i][3] = animationSlots[i][1] + sinOffset(animationSlots[i][4], j1) + (j1 * j1) / 150;
                    // Past the limit, a particle goes with a 30% chance each update, rising to 80%
                    // beyond limit+50.
                    if (j1 > animationSlots[i][8]) {
                        int l1 = Math.abs(random.nextInt()) % 100;
                        if (j1 > animationSlots[i][8] + 50) {
                            if (l1 > 20) {
                                removeParticle(i);
                                flag1 = true;
                            }
                        } else
                        if (l1 > 70) {
                            removeParticle(i);
                            flag1 = true;
                        }
                    }
                    break;

                case 4: // '\004'
                    animationSlots[i][7] = animationSlots[i][7] + 2;
                    int i2 = animationSlots[i][7];
                    // Type 4 drifts left 4 pixels per update and type 5 falls 2 pixels.
                    animationSlots[i][2] -= 4;
                    if (i2 > animationSlots[i][8]) {
                        int j2 = Math.abs(random.nextInt()) % 100;
                        if (i2 > animationSlots[i][8] + 50) {
                            if (j2 > 20) {
                                removeParticle(i);
                                flag1 = true;
                            }
                        } else
                        if (j2 > 70) {
                            removeParticle(i);
                            flag1 = true;
                        }
                    }
                    break;

                case 5: // '\005'
                    animationSlots[i][7] = animationSlots[i][7] + 2;
                    int k2 = animationSlots[i][7];
                    animationSlots[i][3] += 2;
                    if (k2 > animationSlots[i][8]) {
                        int l2 = Math.abs(random.nextInt()) % 100;
                        if (k2 > animationSlots[i][8] + 50) {
                            if (l2 > 20) {
                                removeParticle(i);
                                flag1 = true;
                            }
                        } else
                        if (l2 > 70) {
                            removeParticle(i);
                            flag1 = true;
                        }
                    }
                    break;
                }
                // 被移除的位置已由末尾粒子填充，需重新处理
                if (!flag1)
                    i++;
            }

            if (fadeTarget > 0)
                return true;
            else
                return false;
        }
        catch (Exception exception) {
            if (fadeTarget > 0)
                return true;
            else
                return false;
        }
    }

    private void removeParticle(int i) {
        // Removing one of the last two particles drops the whole array through clearParticles.
        // That ends the loop in updateParticles because fadeTarget becomes 0.
        if (fadeTarget < 2) {
            clearParticles();
            return;
        }
        if (i == fadeTarget - 1) {
            fadeTarget--;
            animationSlots[fadeTarget] = null;
        } else {
            // Moves the last live particle into the gap, so order is not kept.
            animationSlots[i] = animationSlots[fadeTarget - 1];
            fadeTarget--;
            animationSlots[fadeTarget] = null;
        }
    }

    private void clearParticles() {
        if (fadeTarget == 0)
            return;
        fadeTarget = 0;
        animationSlots = null;
        // The pending action runs only when particles actually ended. The early return stops it
        // from firing twice.
        if (flashTimer != 0)
            runPendingAction();
    }

    private void drawParticles(Graphics graphics) {
        for (int i = 0; i < fadeTarget; i++) {
            int j = animationSlots[i][2];
            int k = animationSlots[i][3];
            // Each particle is a 2x2 cut from spriteSheets[5] at the offset in slot 5.
            graphics.setClip(j, k, 2, 2);
            graphics.drawImage(spriteSheets[5], j - animationSlots[i][5], k, 20);
        }

    }

}
