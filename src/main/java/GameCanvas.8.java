import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class GameCanvas extends FullCanvas implements Runnable {
	private Player player;

	private boolean paused;

	private Random random;

	private int phase;

	private int difficulty;

	private int subPhase;

	private boolean loading;

	private int menuIndex;

	private boolean busy;

	private int savedPhase;

	private static String[] stringTable;

	private Image tileImage, hudImage, hudImage2;

	private int mapWidth;
	private int mapHeight;

	private int mapWidth2;
	private int mapHeight2;

	private short[][] roofData;

	private byte[] blockMasks;

	private int mode;

	private int cameraX, cameraY;

	private boolean atEdgeX, atEdgeY;

	private boolean scrollableX;

	private boolean scrollableY;

	private Image bufferImage;

	private Graphics backBuffer;

	private int backgroundWidth, backgroundHeight;

	private int bufferTileCols, bufferTileRows;

	private int viewHeight;

	private int viewWidth;

	private int gravity;

	private int viewOffsetY;

	private int bgOffsetX, bgOffsetY;

	private int combo, lastDirY;

	private int visibleColStart, visibleRowStart, altDirX, altDirY;

	private short[][] collisionMap;

	private short[][] boxPositions;

	private int boxCount;

	private short[][] enemyMap;

	private int cacheTail;

	private boolean screenCleared;

	private int attackAnim;

	private int[][] entities;

	private int[][][] animationTable;

	private int[] tileWidths;

	private int currentEntity;

	private int goldAmount;

	private int attackBonus;

	private int attackMask;

	private static byte[] keyBytes2;

	private Object cacheA[];

	private Object armorData[];

	private int armorPenalty;
	private int stunTurns;

	private static int[] playerStats;

	private int poisonTimer;

	private static String[] checkStrings;

	private static int initState;

	private static long checksumSeed = -106482985, checkC = -2053446855,
			keyOffset;

	private String buildAttackMessage() {
		StringBuffer sb = new StringBuffer();
		int i = entities[currentEntity][12];

		sb.append(getString(cacheA, i, 0));
		String s = sb.append("\u5bf9\u4f60\u653b\u51fb").toString();

		byte byte0;
		// Masks 8 and 16 force outcomes 4 and 5 without any roll, so goldAmount is not refreshed
		// on those paths.
		if (attackMask == 8)
			byte0 = 4;
		else if (attackMask == 16)
			byte0 = 5;
		else {
			int k = entities[currentEntity][12];
			int l = readField(cacheA, 8, k);
			goldAmount = randomRoll(100);
			// A roll above field 8 misses (1); otherwise a roll within playerStats[6] is a dodge
			// (2), else a hit (3).
			byte0 = goldAmount > l ? (byte) 1
					: (randomRoll(100) <= playerStats[6] ? (byte) 2
							: (byte) 3);
		}
		attackBonus = byte0;
		if (attackBonus == 1)
			return new StringBuffer().append(s).append("\u5931\u8bef!")
					.toString();
		if (attackBonus == 2)
			return "\u4f60\u907f\u5f00\u4e86.";
		if (attackBonus == 4) {
			// Stacks are capped at 8; the timer restarts only when a stack is added.
			if (playerStats[10] < 8) {
				playerStats[10]++;
				poisonTimer = 600;
			}
			s = new StringBuffer().append(s).append(" \u4e2d\u6bd2!")
					.toString();
			return s;
		}
		if (attackBonus == 5) {
			// Resisted when the roll is within playerStats[4]; otherwise it lasts 4 to 6 turns.
			if (randomRoll(100) > playerStats[4])
				stunTurns = 3 + randomRoll(3);
			s = new StringBuffer().append(s).append("\u9ebb\u75f9!").toString();
			return s;
		}
		int i2;
		// a failed integrity check deals no damage
		if (checksumSeed != hashString(checkStrings[7]) - keyOffset)
			i2 = 0;
		else {
			int j4 = readItemField(armorData, 3, playerStats[7]);
			int k3 = entities[currentEntity][12];
			int j3 = readField(cacheA, 8, k3);
			int l3 = readField(cacheA, 6, k3);
			// Minimum damage is about a thirtieth of field 6, rounded: 30 gives (300/30 + 8) / 10
			// = 1, so the roll below yields 1 to 29.
			int minDamage = (l3 * 10 / 30 + 8) / 10;
			// randomRoll needs a positive bound; zero would throw ArithmeticException on the
			// modulo.
			int k2 = minDamage + randomRoll(l3 - minDamage) - 1;
			int i5 = 0;
			if (j3 > 55)
				i5 = (j3 - 50) / 2;
			// goldAmount still holds the hit roll from this call, because only outcome 3 reaches
			// here; a roll of 5 or less ignores armor entirely.
			if (goldAmount <= 5)
				j4 = 0;
			if (armorPenalty > 0)
				j4 <<= 1;
			k2 = k2 + i5 - j4;
			// Effect 4 cuts damage to two thirds, e.g. 9 becomes 6.
			if (hasEffect(4))
				k2 = (k2 << 1) / 3;
			// A hit that lands always costs at least 1 point, and the stat never drops below 0.
			if (k2 < 1)
				k2 = 1;
			playerStats[8] -= k2;
			if (playerStats[8] < 0)
				playerStats[8] = 0;
			i2 = k2;
		}
		if (goldAmount <= 5)
			s = new StringBuffer().append(s).append("\u901a\u8fc7\u4e00\u4e2a\u6f02\u4eae\u7684\u6253\u51fb")
					.toString();
		sb = new StringBuffer();
		sb.append(s);
		int i6 = i2;
		String s1 = "";
		if (playerStats[8] <= 0)
			s1 = " \u88ab\u6740\u4e86. ";
		else {
			if (i6 <= 5 || i6 > 60)
				s1 = "\u975e\u5e38";

			if (i6 < 20)
				s1 = new StringBuffer().append(s1).append("\u5fae\u5f31").toString();
			else if (i6 < 35)
				s1 = new StringBuffer().append(s1).append(" leicht")
						.toString();
			else if (i6 > 45)
				s1 = new StringBuffer().append(s1).append("\u4e25\u91cd").toString();
			s1 = new StringBuffer().append(s1).append(" \u7684\u4f24. ").toString();
		}
		s = sb.append(s1).toString();
		int i7 = i2;

		byte byte4;
		// The buckets are not monotonic: 35 to 45 maps to 50, above the 40 used for more than 45.
		if (i2 <= 5) {
			byte4 = 10;
		} else if (i7 < 20) {
			byte4 = 20;
		} else if (i7 < 35) {
			byte4 = 30;
		} else if (i7 > 45) {
			byte4 = 40;
		} else {
			byte4 = 50;
		}
		attackAnim = byte4;
		return s;
	}

	/**
	 * Returns 1 to i inclusive, or 0 when the check fails.
	 */
	private int randomRoll(int i) {
		if (checkC != hashString(checkStrings[13]) - keyOffset)
			return 0;
		return Math.abs(random.nextInt()) % i + 1;
	}

	private int rankThreat() {
		int i = entities[currentEntity][13];
		int j = 10;
		int k = 5;
		int k1 = entities[currentEntity][12];
		int l = readField(cacheA, k, k1);
		// Field 13 as tenths of field 5, e.g. 45 of 60 gives 7 and ranks 20; lower ratios give
		// higher ranks.
		int j1 = (i * j) / l;
		if (j1 > 8)
			return 10;
		if (j1 > 6)
			return 20;
		if (j1 > 4)
			return 30;
		return j1 <= 2 ? 50 : 40;
	}

	private boolean isWeakMonster(int i) {
		if (entities[i][12] == 32)
			return false;
		if (entities[i][5] == 10)
			return false;
		int j = 5;
		int k = entities[i][12];
		int l = readField(cacheA, j, k);
		// At most 20 percent counts, e.g. 12 of 60.
		int i1 = (100 * entities[i][13]) / l;
		if (i1 <= 20)
			return true;
		return false;
	}

	/**
	 * Centres are snapped to tile centres, so each distance is 0 or 16 or more; true only for
	 * orthogonally adjacent tiles, never for the same or a diagonal tile.
	 */
	private boolean isSeparated(int i, int j) {
		int k = entities[i][0];
		int l = tileWidths[entities[i][5]] >> 1;
		int i1 = k + l;
		int j1 = i1 >> 4;
		int i2 = j1 << 4;
		int j2 = i2 + 8;
		int k2 = entities[i][1];
		int l2 = entities[i][11] >> 1;
		int i3 = k2 + l2;
		int j3 = i3 >> 4;
		int k3 = j3 << 4;
		int l3 = k3 + 8;
		int i4 = entities[j][0];
		int j4 = tileWidths[entities[j][5]] >> 1;
		int k4 = i4 + j4;
		int l4 = k4 >> 4;
		int i5 = l4 << 4;
		int j5 = i5 + 8;
		int k5 = entities[j][1];
		int l5 = entities[j][11] >> 1;
		int i6 = k5 + l5;
		int j6 = i6 >> 4;
		int k6 = j6 << 4;
		int l6 = k6 + 8;
		int i7 = Math.abs(j2 - j5);
		if (i7 > 16)
			return false;
		int j7 = Math.abs(l3 - l6);
		if (j7 > 16)
			return false;
		int k7 = i7 - j7;
		if (Math.abs(k7) < 8)
			return false;
		return true;
	}

	private void resetTileCache(int i) {
		if (i == 0) {
			// Sized to two thirds of the cells, e.g. 12 by 10 gives 80 entries.
			boxPositions = new short[bufferTileCols * bufferTileRows / 3 << 1][3];
			enemyMap = new short[20][5];
			boxCount = -1;
			cacheTail = -1;
		} else {
			boxPositions = null;
			enemyMap = null;
		}
		// -1 matches no tile, so every cell is redrawn on the next draw.
		for (int i1 = 0; i1 < bufferTileCols; i1++) {
			for (int j1 = 0; j1 < bufferTileRows; j1++)
				collisionMap[i1][j1] = -1;

		}

	}

	/*
	 * Small moves scroll the wrapped tile buffer and draw only the newly
	 * exposed column/row; larger jumps redraw the whole buffer.
	 */
	private boolean scrollMap(int i, int j) {
		int l = i - gravity;
		int i1 = j - viewOffsetY;
		int k3 = 0;
		boolean flag2 = false;
		if (l == 0 && i1 == 0)
			return true;

		// Moves under 3 pixels on both axes draw only the exposed line; anything larger redraws
		// the whole buffer.
		if (l > -3 && l < 3 && i1 > -3 && i1 < 3) {
			if (l != 0 && scrollableX) {
				if (i1 != 0 && scrollableY) {
					// The Y offset moves here when both axes change; k3 keeps the old sub-tile
					// position so the row step below does not add i1 again.
					k3 = bgOffsetY;
					if (i1 > 0) {
						bgOffsetY += i1;
						if (bgOffsetY >= backgroundHeight)
							bgOffsetY -= backgroundHeight;
					} else {
						bgOffsetY += i1;
						if (bgOffsetY < 0)
							bgOffsetY += backgroundHeight;
					}
					flag2 = true;
				}
				int l2;
				int flag1;
				if (l > 0) {
					boolean flag4;
					if ((bgOffsetX & 0xf) <= 13 && !atEdgeX)
						flag4 = false;
					else
						flag4 = true;
					bgOffsetX += l;
					if (bgOffsetX >= backgroundWidth)
						bgOffsetX -= backgroundWidth;
					l2 = (bgOffsetX >> 4) + bufferTileCols - 1;
					flag1 = (i >> 4) + bufferTileCols - 1;
					if (flag4) {
						l2--;
						flag1--;
						atEdgeX = false;
					}
					if (l2 >= bufferTileCols)
						l2 -= bufferTileCols;
				} else {
					boolean flag5;
					if ((bgOffsetX & 0xf) > 1 && !atEdgeX)
						flag5 = false;
					else
						flag5 = true;
					bgOffsetX += l;
					if (bgOffsetX < 0)
						bgOffsetX += backgroundWidth;
					l2 = (bgOffsetX >> 4) - 1;
					flag1 = (i >> 4) - 1;
					if (flag5) {
						l2++;
						flag1++;
						atEdgeX = false;
					}
					if (l2 < 0)
						l2 += bufferTileCols;
				}
				// combo and lastDirY remember the last drawn column and row; each resets the other
				// so a diagonal move redraws both lines.
				if (flag1 != combo) {
					combo = flag1;
					lastDirY = -1;
					int k1 = j >> 4;
					int i2 = bgOffsetY >> 4;
					for (int k2 = 0; k2 < bufferTileRows; k2++) {
						if (k1 >= 0 && k1 < mapHeight2 && flag1 >= 0
								&& flag1 < mapWidth2) {
							int j8 = getTile(flag1, k1);
							int i9;
							if (mode == 13) {
								i9 = ringLevel(flag1, k1);
								drawCell(j8, l2, i2, tileImage, backBuffer);
								if (i9 != -1)
									drawCell(i9, l2, i2, tileImage, backBuffer);
							} else {
								updateTarget(j8, l2, i2, flag1, k1);
								// Cells already holding this tile are not redrawn.
								if (collisionMap[l2][i2] != j8) {
									updateBoxAt(j8, l2, i2);
									collisionMap[l2][i2] = (short) j8;
									drawTileAt(j8, l2, i2, tileImage, backBuffer);
								}
							}
						}
						k1++;
						i2++;
						if (i2 >= bufferTileRows)
							i2 -= bufferTileRows;
					}

				}
			}
			if (i1 != 0 && scrollableY) {
				int i3;
				int k2;
				if (i1 > 0) {
					boolean flag6;
					if (flag2) {
						if ((k3 & 0xf) <= 13 && !atEdgeY)
							flag6 = false;
						else
							flag6 = true;
					} else {
						if ((bgOffsetY & 0xf) <= 13 && !atEdgeY)
							flag6 = false;
						else
							flag6 = true;
						bgOffsetY += i1;
						if (bgOffsetY >= backgroundHeight)
							bgOffsetY -= backgroundHeight;
					}
					i3 = (bgOffsetY >> 4) + bufferTileRows - 1;
					k2 = (j >> 4) + bufferTileRows - 1;
					if (flag6) {
						i3--;
						k2--;
						atEdgeY = false;
					}
					if (i3 >= bufferTileRows)
						i3 -= bufferTileRows;
				} else {
					boolean flag7;
					if (flag2) {
						if ((k3 & 0xf) > 1 && !atEdgeY)
							flag7 = false;
						else
							flag7 = true;
					} else {
						if ((bgOffsetY & 0xf) > 1 && !atEdgeY)
							flag7 = false;
						else
							flag7 = true;
						bgOffsetY += i1;
						if (bgOffsetY < 0)
							bgOffsetY += backgroundHeight;
					}
					i3 = (bgOffsetY >> 4) - 1;
					k2 = (j >> 4) - 1;
					if (flag7) {
						i3++;
						k2++;
						atEdgeY = false;
					}
					if (i3 < 0)
						i3 += bufferTileRows;
				}
				if (k2 != lastDirY) {
					lastDirY = k2;
					combo = -1;
					int l3 = i >> 4;
					int i4 = bgOffsetX >> 4;
					for (int k5 = 0; k5 < bufferTileCols; k5++) {
						if (k2 >= 0 && k2 < mapHeight2 && l3 >= 0
								&& l3 < mapWidth2) {
							int i6 = getTile(l3, k2);
							int l6;
							if (mode == 13) {
								l6 = ringLevel(l3, k2);
								drawCell(i6, i4, i3, tileImage, backBuffer);
								if (l6 != -1)
									drawCell(l6, i4, i3, tileImage, backBuffer);
							} else {
								updateTarget(i6, i4, i3, l3, k2);
								if (collisionMap[i4][i3] != i6) {
									updateBoxAt(i6, i4, i3);
									collisionMap[i4][i3] = (short) i6;
									drawTileAt(i6, i4, i3, tileImage, backBuffer);
								}
							}
						}
						l3++;
						i4++;
						if (i4 >= bufferTileCols)
							i4 -= bufferTileCols;
					}

				}
			}
		} else {
			// Forces the next small step to draw its exposed line.
			atEdgeX = true;
			atEdgeY = true;
			int l1 = i >> 4;
			int j2 = j >> 4;
			if (scrollableX)
				bgOffsetX = i & 0xf;
			else {
				// A fixed axis centres the map against a width of 176 pixels.
				bgOffsetX = (mapWidth - 176) / 2;
				cameraX = 0;
			}
			if (scrollableY)
				bgOffsetY = j & 0xf;
			else {
				bgOffsetY = (mapHeight - viewHeight) / 2;
				cameraY = 0;
			}
			// Clears the buffer so areas the map does not cover show black.
			if (!scrollableX || !scrollableY) {
				backBuffer.setColor(0);
				backBuffer.fillRect(0, 0, backgroundWidth, backgroundHeight);
				screenCleared = true;
			}
			int j4 = bufferTileCols;
			int k4 = bufferTileRows;
			for (int l6 = 0; l6 < j4; l6++) {
				for (int j7 = 0; j7 < k4; j7++) {
					int i8 = getTile(l6 + l1, j7 + j2);
					int l8;
					if (mode == 13) {
						l8 = ringLevel(l6 + l1, j7 + j2);
						drawCell(i8, l6, j7, tileImage, backBuffer);
						if (l8 != -1)
							drawCell(l8, l6, j7, tileImage, backBuffer);
						continue;
					}
					updateBoxAt(i8, l6, j7);

					int k5 = l6 + l1;
					int l5 = j7 + j2;
					updateTarget(i8, l6, j7, k5, l5);

					collisionMap[l6][j7] = (short) i8;

					drawTileAt(i8, l6, j7, tileImage, backBuffer);
				}

			}

			visibleColStart = l1;
			altDirX = (l1 + bufferTileCols) - 1;
			visibleRowStart = j2;
			altDirY = (j2 + bufferTileRows) - 1;
		}
		// Kept as the origin for the next move's delta.
		gravity = i;
		viewOffsetY = j;
		return true;
	}

	protected final void hideNotify() {
		// The first hide during start-up only advances initState.
		if (initState == 1)
			initState++;
		else {
			// busy is set by showNotify, so the pause logic runs once per hide.
			if (!busy)
				return;
			busy = false;
			savedPhase = phase;
			// These phases are kept; any other is saved and replaced by 38.
			switch (phase) {
			case 0:
			case 3:
			case 21:
			case 26:
			case 33:
			case 34:
			case 38:
				break;

			default:
				phase = 38;
				break;
			}
			if (paused) {
				paused = false;
				stopMusic();
			}

		}
	}

	protected final void showNotify() {
		busy = true;
	}
}
