import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class GameCanvas extends FullCanvas implements Runnable {
    private Player player;
    private boolean paused;
    private Random random;
    private int phase;
    private int command;
    private boolean paused2;
    private int cursorX;
    private int index;
    private static String[] fights;
    private int mapHeight2;
    private int mode;
    private int baseFloor;
    private Image arrowImage;
    private int backgroundWidth;
    private int backgroundHeight;
    private int bufferTileCols;
    private int ammo;
    private boolean hasDealt;
    private int[][] entities;
    private int actionSlot;
    private int firstEntity;
    private int lastEntity;
    private static byte[] keyBytes;
    private Object[] assets;
    private String currentName;
    private boolean confirmVisible;
    private boolean cutsceneActive;
    private boolean needsTextRefresh;
    private int dialogHeight;
    private int scriptIndex;
    private int fadeStep;
    private static byte[][] scripts;
    private static int scriptPos;
    private static int[] chapterIds;
    private static int[] playerStats;
    private static String appName;
    private static boolean columnMenu;
    private static String itemName;
    private Image[] colorImages;
    private byte[][] cufData;
    private byte[][] digitGlyphs;
    private boolean[] menuEnabled;
    private int bitCount;
    private static String[] stringTable;
    private static long keyOffset;
    private static int checkA = -126577053;
    private static long checkB2 = 1249314696;
    private static long checkC2 = 299178279;

    /**
     * Builds a box from 8x8 pieces of arrowImage: corners first, then side pieces for each 8-pixel
     * row, then the top and bottom strips. A fill piece spans at most 160 pixels, so a strip is
     * split into two clipped draws. Example: width 176 gives a strip of 160 and needs one draw.
     */
    private void drawFrame(int x, int y, int width, int height, int style, Graphics graphics) {
        int bottomY = y + height - 8;
        int innerTop = y + 8;
        int innerLeft = x + 8;
        int rightX = x + width - 8;
        this.drawCorner(x, y, 80, graphics);
        this.drawCorner(rightX, y, 88, graphics);
        this.drawCorner(x, bottomY, 96, graphics);
        this.drawCorner(rightX, bottomY, 104, graphics);
        if (height > 16) {
            int rowY = innerTop;
            do {
                this.drawCorner(x, rowY, 112, graphics);
                this.drawCorner(rightX, rowY, 120, graphics);
                int fillWidth = rightX - x - 8;
                // the fill tile is 160 pixels wide, wider frames need a second piece
                if (fillWidth <= 160) {
                    graphics.setClip(innerLeft, rowY, fillWidth, 8);
                    graphics.drawImage(this.arrowImage, innerLeft, rowY - 10, 20);
                } else {
                    graphics.setClip(innerLeft, rowY, 160, 8);
                    graphics.drawImage(this.arrowImage, innerLeft, rowY - 10, 20);
                    graphics.setClip(innerLeft + 160, rowY, fillWidth - 160, 8);
                    graphics.drawImage(this.arrowImage, innerLeft + 160, rowY - 10, 20);
                }
                rowY += 8;
            } while (rowY < bottomY);

            // If the inner height is not a multiple of 8, the loop stops past bottomY. The last
            // row is then redrawn, clipped to the overflow. Example: height 20 gives bottomY = y +
            // 12 and an overflow of 4.
            if (rowY > bottomY) {
                int overflow = rowY - bottomY;
                rowY -= 8;
                graphics.setClip(innerLeft, rowY, rightX - innerLeft, overflow);
                graphics.drawImage(this.arrowImage, innerLeft, rowY - 10, 20);
            }
        }

        int edgeWidth;
        if ((edgeWidth = rightX - innerLeft) <= 160) {
            graphics.setClip(innerLeft, y, rightX - innerLeft, 8);
            graphics.drawImage(this.arrowImage, innerLeft, y - 8, 20);
            graphics.setClip(innerLeft, bottomY, rightX - innerLeft, 8);
            graphics.drawImage(this.arrowImage, innerLeft, bottomY - 16, 20);
            return;
        }
        graphics.setClip(innerLeft, y, 160, 8);
        graphics.drawImage(this.arrowImage, innerLeft, y - 8, 20);
        graphics.setClip(innerLeft, bottomY, 160, 8);
        graphics.drawImage(this.arrowImage, innerLeft, bottomY - 16, 20);
        graphics.setClip(innerLeft + 160, y, edgeWidth - 160, 8);
        graphics.drawImage(this.arrowImage, innerLeft + 160, y - 8, 20);
        graphics.setClip(innerLeft + 160, bottomY, edgeWidth - 160, 8);
        graphics.drawImage(this.arrowImage, innerLeft + 160, bottomY - 16, 20);
    }

    /**
     * Shifts the sheet left by offset so the 8-pixel column at that offset falls inside the clip.
     * Anchor 20 is TOP | LEFT.
     */
    private void drawCorner(int x, int y, int offset, Graphics graphics) {
        graphics.setClip(x, y, 8, 8);
        graphics.drawImage(this.arrowImage, x - offset, y, 20);
    }

    /**
     * serviceRepaints blocks until the repaint with the new cursorX has been painted.
     */
    private void setMenuState(int menuState) {
        this.cursorX = menuState;
        this.repaint();
        this.serviceRepaints();
    }

    private void drawOption(String text, int value, int x, int y, int valueX, Graphics graphics) {
        drawWrappedText(text, x, y, 0, this.colorImages[1], graphics, true, 0, 0);
        drawNumber(value, valueX, y, this.colorImages[1], this.cufData, 1, true, graphics);
    }

    /**
     * Scrolls just far enough that target becomes the last visible row. Example: height 120 gives
     * (120 - 36) / 12 = 7 rows, and target 9 gives scrollOffset 3, so rows 3..9 show. target must
     * be below items.length. menuEnabled and values are indexed by item, not by screen row.
     */
    private void drawListPage(int target, String[] items, int[] current, String[] values, int x, int start, int width, int height, Image normalImage, Image highlightImage, byte[][] glyphs, int listType, Graphics g) {
        int scrollOffset = 0;
        int visibleRows = (height - 36) / 12;
        if (target >= visibleRows) {
            scrollOffset = target - visibleRows + 1;
        }

        this.drawFrame(0, start, 176, height, 0, g);
        String title = null;
        String valueTitle = null;
        switch (listType) {
            case 0:
                title = "\u9b54\u6cd5";
                valueTitle = "\u6cd5\u529b\u503c";
                break;
            case 1:
                valueTitle = "\u4f24\u5bb3";
                break;
            case 2:
                valueTitle = "\u9632\u62a4";
                break;
            case 3:
                title = "\u7269\u54c1";
                valueTitle = "\u6570\u91cf";
                break;
            case 4:
                title = "\u59d3\u540d";
                valueTitle = "\u7b49\u7ea7";
                break;
            default:
                break;
        }

        if (title != null) {
            drawWrappedText(title, 12, start + 8, 0, normalImage, g, true, 0, 0);
        }

        if (valueTitle != null) {
            drawWrappedText(valueTitle, 168 - measureText(valueTitle), start + 8, 0, normalImage, g, true, 0, 0);
        }

        String weaponLabel = "\u6b66\u5668";
        String armorLabel = "\u9632\u5177";
        if (listType == 1) {
            drawWrappedText(weaponLabel, 12, start + 8, 0, normalImage, g, true, 0, 0);
            drawArrow(5, start + 12, 5, 2, false, g);
            drawWrappedText(armorLabel, 50, start + 8, 0, highlightImage, g, true, 0, 0);
        } else if (listType == 2) {
            drawWrappedText(weaponLabel, 12, start + 8, 0, highlightImage, g, true, 0, 0);
            drawArrow(45, start + 12, 5, 2, false, g);
            drawWrappedText(armorLabel, 50, start + 8, 0, normalImage, g, true, 0, 0);
        }

        g.setColor(16777215);
        g.drawLine(5, start + 24, 171, start + 24);
        if (items != null) {
            for (int row = 0; row < items.length && row < visibleRows; ++row) {
                if (row + scrollOffset == target) {
                    drawArrow(5, start + 35 + row * 12, 5, 2, false, g);
                }

                if ((listType == 1 || listType == 2) && row + scrollOffset == this.actionSlot) {
                    drawWrappedText(items[row + scrollOffset], 12, start + 30 + row * 12, 0, this.colorImages[4], g, true, 0, 0);
                    if (current != null) {
                        drawNumber(current[row + scrollOffset], 168, start + 30 + row * 12, this.colorImages[4], glyphs, 1, true, g);
                    }
                } else if (this.menuEnabled != null && this.menuEnabled[row + scrollOffset]) {
                    drawWrappedText(items[row + scrollOffset], 12, start + 30 + row * 12, 0, highlightImage, g, true, 0, 0);
                    if (current != null) {
                        drawNumber(current[row + scrollOffset], 168, start + 30 + row * 12, highlightImage, glyphs, 1, true, g);
                    }
                } else {
                    drawWrappedText(items[row + scrollOffset], 12, start + 30 + row * 12, 0, normalImage, g, true, 0, 0);
                    if (current != null) {
                        drawNumber(current[row + scrollOffset], 168, start + 30 + row * 12, normalImage, glyphs, 1, true, g);
                    }
                }
            }

            if (items.length > visibleRows) {
                drawArrow(88, start + 176 - 6, 10, 0, false, g);
            }

            if (listType != 4) {
                if (listType != 1 && listType != 2 || target != this.actionSlot) {
                    // The description box runs from the bottom of the list down to 15 pixels above
                    // the screen bottom, which leaves room for the soft-key labels at y 194.
                    // listType 4 has no box.
                    drawTextBox(values[target], start + height, 208 - start - height - 15, 0, 3, g);
                } else {
                    drawTextBox("\u4f60\u662f\u5426\u8981\u88c5\u5907", start + height, 208 - start - height - 15, 0, 3, g);
                }
            }
        } else {
            drawFrame(0, start + height, 176, 208 - start - height - 15, 0, g);
        }

        drawLabel("\u9009\u62e9", 3, 194, 4, g);
        drawLabel("\u8fd4\u56de", 173, 194, 8, g);
    }

    /**
     * Restarts the fade and leaves the confirm prompt shown, where addTextLine hides it.
     */
    private void showText(String text) {
        this.fadeStep = 0;
        this.appendToBuffer(text);
        this.flushText();
        this.confirmVisible = true;
    }

    private void addTextLine(String text) {
        this.appendToBuffer(text);
        this.flushText();
        this.confirmVisible = false;
    }

    /**
     * Turns pending appended text into an active cutscene once; further calls do nothing until
     * more text is appended.
     */
    private void flushText() {
        if (this.needsTextRefresh) {
            this.cutsceneActive = true;
            this.needsTextRefresh = false;
        }

    }

    /**
     * Text accumulates in currentName, and a measuring pass with a null Graphics counts the
     * wrapped lines. Example: 3 lines give dialogHeight 3 * 10 + 10 = 40.
     */
    private void appendToBuffer(String text) {
        if (checkA != hashString(stringTable[4]) - keyOffset) {
            return;
        }
        this.currentName += text;
        this.needsTextRefresh = true;
        int lineCount = drawWrappedText(this.currentName, 5, 0, 166, this.colorImages[1], (Graphics)null, false, 0, 0);
        this.dialogHeight = lineCount * 10 + 10;
    }

    /**
     * Sets currentName to "" so that appendToBuffer starts from empty text.
     */
    private void resetText() {
        this.cutsceneActive = false;
        this.confirmVisible = false;
        this.needsTextRefresh = false;
        this.currentName = "";
    }

    private void drawTextBox(String text, int top, int height, int startLine, int maxLines, Graphics graphics) {
        if (checkB2 != hashString(stringTable[11]) - keyOffset) {
            return;
        }
        // Height 0 means the box extends to the screen bottom at 208.
        if (height == 0) {
            height = 208 - top;
        }

        drawFrame(0, top, 176, height, 0, graphics);
        drawWrappedText(text, 5, top + 5, 166, this.colorImages[1], graphics, true, startLine, maxLines);
    }

    /**
     * visibleRows 0 means show every item, and 255 then serves as the row cap. The width is the
     * widest item plus 10. For column items, the width is the x of the last column plus the width
     * of that column's text, so an item may hold at most four '#' separators.
     */
    private void drawChoiceMenu(boolean padded, int selected, String[] items, int x, int y, Image normalImage, Image selectedImage, Image disabledImage, byte[][] glyphs, Graphics graphics, int visibleRows) {
        int menuWidth = 0;
        int scrollOffset = 0;
        graphics.setClip(0, 0, 176, 208);
        int menuHeight;
        if (visibleRows == 0) {
            menuHeight = items.length * 12 + 8;
            visibleRows = 255;
        } else {
            menuHeight = visibleRows * 12 + 8;
        }

        if (selected >= visibleRows) {
            scrollOffset = selected - visibleRows + 1;
        }

        for (int item = 0; item < items.length; ++item) {
            int itemWidth;
            if (columnMenu) {
                String text = items[item];
                // x offsets of the '#'-separated columns
                int[] columnX = new int[]{0, 60, 80, 100, 140};
                int columns = 0;
                int lastSeparator = 0;
                for (int pos = 0; pos < text.length(); ++pos) {
                    if (text.charAt(pos) == '#') {
                        ++columns;
                        lastSeparator = pos;
                    }
                }

                String lastColumn = text.substring(lastSeparator + 1);
                itemWidth = columnX[columns] + measureText(lastColumn);
            } else {
                itemWidth = measureText(items[item]);
            }

            if (itemWidth > menuWidth) {
                menuWidth = itemWidth;
            }
        }

        menuWidth += 10;
        if (phase == 20 || phase == 4 || phase == 7) {
            // Shifts bind looser than minus, so this is (176 - menuWidth) / 2. Example: menuWidth
            // 100 gives x 38.
            x = 176 - menuWidth >> 1;
        }

        if (padded) {
            if (columnMenu) {
                menuHeight += 16;
                menuWidth += 18;
            }
            graphics.setColor(0);
        }

        drawFrame(x, y, menuWidth, menuHeight, 0, graphics);
        if (items.length - scrollOffset > visibleRows) {
            drawArrow(x + (menuWidth >> 1), y + menuHeight + 1, 12, 0, true, graphics);
        }

        if (scrollOffset > 0) {
            drawArrow(x + (menuWidth >> 1), y - 8, 12, 1, true, graphics);
        }

        // The header row and its rule push the items down by 16 pixels.
        if (columnMenu && phase == 9 && !this.hasSpecialItem()) {
            if (this.scriptIndex == 127) {
                drawRichText("\u6b66\u5668" + '#' + "\u6280\u80fd" + '#' + "\u4f24\u5bb3" + '#' + "\u4ef7\u683c", 0, x + 5, y + 2, normalImage, glyphs, graphics);
            } else if (this.scriptIndex == 128) {
                drawRichText("\u9632\u5177" + '#' + "\u529b\u91cf" + '#' + "\u9632\u62a4" + '#' + "\u4ef7\u683c", 0, x + 5, y + 2, normalImage, glyphs, graphics);
            } else if (this.scriptIndex == 129) {
                drawRichText("\u914d\u6599" + '#' + "\u4ef7\u683c", 0, x + 5, y + 2, normalImage, glyphs, graphics);
            } else if (this.scriptIndex == 130) {
                drawRichText("Ware" + '#' + "Preis", 0, x + 5, y + 2, normalImage, glyphs, graphics);
            }

            y += 14;
            graphics.drawLine(x + 5, y, x + menuWidth - 5, y);
            y += 2;
        }

        String fullText = "";
        int hintY = -1;

        for (int row = 0; row < items.length && row < visibleRows; ++row) {
            int maxChars = 0;
            // Every item but the last is cut to 9 characters. When the selected one is cut, its
            // full first column is shown as a label 18 pixels below the row's top.
            if (row + scrollOffset < items.length - 1) {
                maxChars = 9;
            }

            if (row + scrollOffset == selected) {
                if (columnMenu) {
                    fullText = drawRichText(items[row + scrollOffset], maxChars, x + 5, y + row * 12 + 4, selectedImage, glyphs, graphics);
                    if (maxChars != 0 && fullText.length() > maxChars) {
                        hintY = y + row * 12 + 18;
                    }
                } else {
                    drawWrappedText(items[row + scrollOffset], x + 5, y + row * 12 + 4, 0, selectedImage, graphics, true, 0, 0);
                }
            } else if (columnMenu) {
                drawRichText(items[row + scrollOffset], maxChars, x + 5, y + row * 12 + 4, normalImage, glyphs, graphics);
            } else if (this.menuEnabled != null && this.menuEnabled[row + scrollOffset]) {
                drawWrappedText(items[row + scrollOffset], x + 5, y + row * 12 + 4, 0, (Image)null, graphics, true, 0, 0);
            } else {
                drawWrappedText(items[row + scrollOffset], x + 5, y + row * 12 + 4, 0, normalImage, graphics, true, 0, 0);
            }

            if (hintY != -1) {
                drawLabel(fullText, x + 10, hintY, 4, graphics);
            }
        }

        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Splits on '#' (char 35) and draws each part at its column x. Only the first part is
     * shortened, to maxChars plus "...", and the unshortened first part is returned. More than
     * four separators run past columnX.
     */
    private String drawRichText(String text, int maxChars, int x, int y, Image image, byte[][] glyphs, Graphics graphics) {
        int previousSeparator = -1;
        int separator = 0;
        // x offsets of the '#'-separated columns
        int[] columnX = new int[]{0, 60, 85, 110, 155};
        int column = 0;
        String firstColumn = "";

        while (separator != -1) {
            String part;
            separator = text.indexOf(35, previousSeparator + 1);
            if (separator == -1) {
                part = text.substring(previousSeparator + 1);
            } else {
                part = text.substring(previousSeparator + 1, separator);
                previousSeparator = separator;
            }

            if (column == 0) {
                firstColumn = part;
                if (maxChars > 0 && part.length() > maxChars) {
                    part = new StringBuffer().append(part.substring(0, maxChars)).append("...").toString();
                }
            }

            drawWrappedText(part, x + columnX[column++], y, 0, image, graphics, true, 0, 0);
        }

        return firstColumn;
    }

    /**
     * Draws a filled white triangle from half = (size + 1) / 2 lines, each 2 pixels shorter and 1
     * pixel further in. Example: size 5 gives lines of 5, 3 and 1. Direction 0 points down, 1 up,
     * 2 right and 3 left. x is centred for 0 and 1, and y for 2 and 3. outlined adds a black
     * outline.
     */
    private static void drawArrow(int x, int y, int size, int direction, boolean outlined, Graphics g) {
        g.setColor(16777215);
        g.setClip(0, 0, 176, 208);
        int half = size + 1 >> 1;
        int lineStart;
        if (direction != 3 && direction != 2) {
            lineStart = x -= half;
        } else {
            lineStart = y -= half;
        }

        int lineLength = size;
        int row;
        for (row = 0; row < half; ++row) {
            int offset;
            if (direction != 3 && direction != 1) {
                offset = row;
            } else {
                offset = half - row;
            }

            if (direction != 3 && direction != 2) {
                g.drawLine(lineStart, y + offset, lineStart + lineLength, y + offset);
            } else {
                g.drawLine(x + offset, lineStart, x + offset, lineStart + lineLength);
            }

            lineStart++;
            lineLength -= 2;
        }

        int offset;
        if (direction != 3 && direction != 1) {
            offset = row;
        } else {
            offset = half - row;
        }

        if (outlined) {
            g.setColor(0);
            if (direction == 3 || direction == 2) {
                g.drawLine(x + half - offset, y, x + half - offset, y + size);
                g.drawLine(x + half - offset, y, x + offset, y + half);
                g.drawLine(x + offset, y + half, x + half - offset, y + size);
                return;
            }
            g.drawLine(x, y + half - offset, x + size, y + half - offset);
            g.drawLine(x, y + half - offset, x + half, y + offset);
            g.drawLine(x + half, y + offset, x + size, y + half - offset);
        }

    }

    /**
     * Digits are collected least significant first and then drawn in reverse. The do-while makes 0
     * draw as one "0". digitGlyphs needs one slot per digit. Returns the drawn width.
     */
    private int drawNumber(int number, int x, int y, Image image, byte[][] glyphs, int alignRight, boolean drawFlag, Graphics g) {
        int digitCount = 0;
        int totalWidth = 0;
        int drawnWidth = 0;

        do {
            // The glyph table is indexed by character code.
            this.digitGlyphs[digitCount] = glyphs['0' + number % 10];
            totalWidth += this.digitGlyphs[digitCount][2];
            number /= 10;
            digitCount++;
        } while (number > 0);

        digitCount--;
        // With alignRight nonzero, the whole width is subtracted, so the number ends at x.
        if (alignRight == 0) {
            totalWidth = 0;
        }

        // glyph rows hold source x, source y and width
        for (; digitCount >= 0; digitCount--) {
            byte[] glyph = this.digitGlyphs[digitCount];
            byte glyphWidth = glyph[2];
            g.setClip(x + drawnWidth - totalWidth, y, glyphWidth, 10);
            g.drawImage(image, x + drawnWidth - totalWidth - glyph[0], y - glyph[1], 20);
            drawnWidth += glyphWidth;
        }

        return drawnWidth;
    }

    /**
     * Every entry, the last included, ends with "\n". An empty array gives "".
     */
    private static String joinLogLines() {
        String result = "";

        for (int line = 0; line < fights.length; ++line) {
            result = result + fights[line] + "\n";
        }

        return result;
    }

    /**
     * Reads a single readUTF string, which carries a two-byte length prefix, from a resource at
     * the jar root. Any failure to read yields "".
     */
    private String readResourceString(String name) {
        DataInputStream stream = null;
        String text = "";

        try {
            Class owner = this.getClass();
            String path = "/" + name;
            stream = new DataInputStream(openResource(owner, path));
            text = stream.readUTF();
        } catch (Exception e) {
        }

        try {
            stream.close();
        } catch (IOException e) {
        }

        return text;
    }

    /**
     * Splits bytecode.dat into scripts. The top three bits of each opcode pick its class, and the
     * class sets how many operand bytes follow. A class 0 byte ends the current script, and an
     * empty script is not stored. Each script is built in a 1000-byte buffer; overflowing it or
     * the scripts array throws ArrayIndexOutOfBoundsException, which ends loading with no error.
     */
    private void loadBytecode() {
        int scriptCount = 0;
        DataInputStream stream = null;
        byte[] buffer = new byte[1000];
        int length = 0;

        try {
            Class owner = this.getClass();
            String path = "/bytecode.dat";
            stream = new DataInputStream(openResource(owner, path));

            while (true) {
                byte opcode = stream.readByte();
                // the top three bits give the instruction class
                switch ((opcode & 255) >> 5) {
                    case 0:
                        stream.readByte();
                        if (length != 0) {
                            byte[] script = new byte[length];
                            System.arraycopy(buffer, 0, script, 0, length);
                            scripts[scriptCount++] = script;
                        }

                        length = 0;
                        break;
                    case 1:
                    case 2:
                        buffer[length++] = opcode;
                        break;
                    case 3:
                        byte operand = stream.readByte();
                        buffer[length++] = opcode;
                        buffer[length++] = operand;
                        // An operand of -1 (0xFF) extends the instruction. With bit 1 set, one
                        // more byte follows. Otherwise, with bit 0 set, two bytes follow, then a
                        // count, then that many byte pairs.
                        if (operand == -1) {
                            if ((opcode & 2) == 2) {
                                buffer[length++] = stream.readByte();
                            } else if ((opcode & 1) == 1) {
                                buffer[length++] = stream.readByte();
                                buffer[length++] = stream.readByte();
                                byte pairCount = stream.readByte();
                                buffer[length++] = pairCount;

                                // The count is a signed byte, and the loop copies count * 2 bytes.
                                for (int pos = 0; pos < pairCount << 1; ++pos) {
                                    buffer[length++] = stream.readByte();
                                }
                            }
                        }
                        break;
                    case 4:
                        buffer[length++] = opcode;
                        buffer[length++] = stream.readByte();
                        byte pairCount = stream.readByte();
                        buffer[length++] = pairCount;

                        for (int pos = 0; pos < pairCount << 1; ++pos) {
                            buffer[length++] = stream.readByte();
                        }
                        break;
                    case 5:
                        buffer[length++] = opcode;
                        buffer[length++] = stream.readByte();
                        break;
                    case 6:
                        buffer[length++] = opcode;
                        buffer[length++] = stream.readByte();
                        break;
                    case 7:
                        buffer[length++] = opcode;
                        break;
                    default:
                        break;
                }
            }
        } catch (EOFException e) {
            // At end of file the whole 1000-byte buffer is stored in the next slot without
            // trimming, so it holds the unterminated tail and leftover bytes after it.
            scripts[scriptCount] = buffer;
        } catch (IOException e) {
        } catch (ArrayIndexOutOfBoundsException e) {
        }

        try {
            stream.close();
        } catch (IOException e) {
        }

    }

    private int readOpcodeClass() {
        try {
            // Returns the class of the byte at scriptPos in the current script, or -1 when the
            // script or position is out of range.
            return (scripts[this.scriptIndex][scriptPos] & 255) >> 5;
        } catch (Exception e) {
            return -1;
        }
    }

    private String playCardGame() {
        // Exactly 13 wins at once and over 13 loses at once; in both cases the dealer draws
        // nothing. A win adds twice index 93 to index 23.
        if (playerStats[94] == 13) {
            playerStats[23] += playerStats[93] << 1;
            if (playerStats[95] == 2) {
                return "\u4f60\u6709\u4e00\u5f20\u9b54\u9b3c\u724c!";
            } else {
                return "\u4f60\u6b63\u597d\u6709 13 \u6240\u4ee5\u4f60\u8d62\u4e86.";
            }
        } else if (playerStats[94] > 13) {
            return "\u4f60\u7684\u724c\u9762\u8d85\u8fc7 13. \u4f60\u8f93\u4e86.";
        } else {
            // abs(nextInt() % 7) is 0..6, so each card is 1..7. The first two cards total 2..14.
            int dealerTotal = Math.abs(this.random.nextInt() % 7) + 1 + (Math.abs(this.random.nextInt() % 7) + 1);

            // the dealer draws up to two more cards while below 10
            for (int card = 2; card < 4; ++card) {
                if (dealerTotal < 10) {
                    dealerTotal += Math.abs(this.random.nextInt() % 7) + 1;
                }
            }

            int dealerDistance = Math.abs(13 - dealerTotal);
            int playerDistance = Math.abs(13 - playerStats[94]);
            String summary = "Ich habe " + dealerTotal + " \u5e76\u4e14\u4f60 " + playerStats[94] + ". ";
            // Ties go to the dealer. A dealer total over 13 always loses. Example: dealer 11 and
            // player 12 means the player is closer and wins.
            if (playerDistance < dealerDistance || dealerTotal > 13) {
                playerStats[23] += playerStats[93] << 1;
                return summary + "\u4f60\u80dc\u5229\u4e86.";
            } else {
                return summary + "\u4f60\u5931\u8bef\u4e86.";
            }
        }
    }

    /**
     * Walks the entity list from firstEntity through the next links in column 9 and stops at
     * lastEntity. It takes the first two entities whose column 5 is in 22..99 and whose column 12
     * is 65, and shifts both 32 along column 0. The first moves -16 and the second +16 in column
     * 1, and sortEntity repositions each one.
     */
    private void reorderNodes() {
        int node = this.firstEntity;
        int first = -1;
        int second = -1;

        while (node != -1 && second == -1) {
            int type = this.entities[node][5];
            if (type >= 22 && type < 100 && this.entities[node][12] == 65) {
                if (first == -1) {
                    first = node;
                } else {
                    second = node;
                }
            }

            if (node != this.lastEntity) {
                node = this.entities[node][9];
                continue;
            }
            node = -1;
        }

        if (first != -1) {
            this.entities[first][1] -= 16;
            this.entities[first][0] += 32;
            this.sortEntity(first);
        }

        if (second != -1) {
            this.entities[second][1] += 16;
            this.entities[second][0] += 32;
            this.sortEntity(second);
        }

    }

    private boolean isSpecialState() {
        if (!this.testFlag(0) && this.testFlag(1281) && this.mode == 5) {
            return true;
        }
        return false;
    }

    /**
     * Scales down as playerStats[2] grows, using integer division. Example: playerStats[2] 50
     * gives 35 for kind 20, 9 for 46, 8 for 49 and 10 for 53. Other kinds give 0. The result
     * doubles in the special state, and kind 20 turns negative from 230 upward.
     */
    private int calcModifier(int kind) {
        int modifier = 0;
        if (kind == 20) {
            modifier = 45 - playerStats[2] / 5;
        } else if (kind == 46) {
            modifier = 15 - (playerStats[2] / 5 << 1) / 3;
        } else if (kind == 49) {
            modifier = 14 - playerStats[2] / 5 * 10 / 16;
        } else if (kind == 53) {
            modifier = 16 - (playerStats[2] / 5 << 1) / 3;
        }

        if (this.isSpecialState()) {
            modifier <<= 1;
        }

        return modifier;
    }

}
