import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.media.Player;

final class GameCanvas extends FullCanvas implements Runnable {

	private Player player;
	private boolean running;
	private DarkDim midlet;
	private Random random;
	private int gameMode;
	private int menuSelection;
	private int phase;
	private int scrollX;
	private int scrollY;
	private int nextState;
	private boolean paused;
	private int subState;
	private int frameCount;
	private static String[] texts;
	private String message;
	private int mapWidth;
	private int mapHeight;
	private int roomIndex;
	private int activeZone;
	private int mode;
	private int zoneType;
	private boolean textShown;
	private int targetX;
	private int targetY;
	private int actionType;
	private int textOffset;
	private boolean animating;
	private int aiMode;
	private int flashTimer;
	/**
	 * Each row is one entity. Column 0 is x and 1 is y. Column 2 is the direction (0 down, 1 up, 2
	 * right, 3 left). Column 4 is the animation state and 5 is the kind. Column 7 is the frame
	 * countdown and 9 is the index of the next entity in the list. Column 11 is the height and 12
	 * is the unitTable row. Column 13 is health, 15 is the poison damage cap and 16 marks the
	 * entity as done for this poison round.
	 */
	private int[][] entities;
	private int[][][] animationTable;
	private int[] tileWidths;
	private int[] spriteHeights;
	private int previousX;
	private int previousY;
	private int selectedItem;
	private int currentEntity;
	private int cursorEntity;
	private int deadUnit;
	private int selectedAmulet;
	private int experience;
	private int expEarned;
	private int goldEarned;
	private int combatTarget;
	private int firstEntity;
	private int lastEntity;
	private int effectId;
	private static byte[] keyBytes;
	private Object[] unitTable;
	private boolean needsTextRefresh;
	private int aiCooldown;
	private static int[] playerStats;
	private int hitCount;
	private static Hashtable resourceTable;
	private static String[] keyWords;
	private static long keyOffset;
	private static int expectedHash = 466737406;

	private void moveUnits(boolean flag) {
		int j = firstEntity;
		boolean flag1 = true;
		// Non-player units advance only on every second such call; hitCount cycles 1, then 2 which
		// resets it to 0. Entity 0 moves every call.
		if (actionType == 1 && mode == 0 && flag) {
			flag1 = false;
			hitCount++;
			if (hitCount > 1) {
				hitCount = 0;
				flag1 = true;
			}
		}
		do {
			if (j == -1)
				break;
			int kind;
			if ((flag1 || j == 0) && (kind = entities[j][5]) < 13
				&& animationTable[entities[j][5]] != null && entities[j][8] != 3 &&
				(phase == 1 || entities[j][4] != 0 || entities[j][5] == 0 || entities[j][5] > 11)) {
				// Post-decrement: a delay of d read from column 4 of the animation entry shows
				// each frame for d+1 calls.
				if (entities[j][7]-- <= 0) {
					entities[j][7] = animationTable[entities[j][5]][entities[j][4]][4];
					updateFrame(j, -1, -1, 1);
				}
				if (kind != 0 && flag && entities[j][4] == 1 && entities[j][8] != 2) {
					boolean flag2 = entities[j][5] == 7;
					// Kind 11, while not animating, ignores collisions and turns only at map
					// edges.
					boolean flag3 = entities[j][5] == 11 && !animating;
					int k = entities[j][0];
					int l = entities[j][1];
					int i1 = entities[j][2];
					boolean flag4 = false;
					int j1 = i1;
					switch (i1) {
					default:
						break;

					case 0: // '\0'
						if (l >= mapHeight - spriteHeights[entities[j][5]]) {
							if (flag3) {
								flag4 = true;
								j1 = 1;
							}
							break;
						}
						if (flag3)
							l++;
						else if (checkCollision(j, 1, 0, flag2) == 0)
							l++;
						else {
							flag4 = true;
							j1 = 1;
						}
						break;

					case 1: // '\001'
						if (l <= 0) {
							if (flag3) {
								flag4 = true;
								j1 = 0;
							}
							break;
						}
						if (flag3)
							l--;
						else if (checkCollision(j, 1, 1, flag2) == 0)
							l--;
						else {
							flag4 = true;
							j1 = 0;
						}
						break;

					case 2: // '\002'
						if (k >= mapWidth - tileWidths[entities[j][5]]) {
							if (flag3) {
								flag4 = true;
								j1 = 3;
							}
							break;
						}
						if (flag3)
							k++;
						else if (checkCollision(j, 1, 2, flag2) == 0)
							k++;
						else {
							flag4 = true;
							j1 = 3;
						}
						break;

					case 3: // '\003'
						if (k <= 0) {
							if (flag3) {
								flag4 = true;
								j1 = 2;
							}
							break;
						}
						if (flag3)
							k--;
						else if (checkCollision(j, 1, 3, flag2) == 0)
							k--;
						else {
							flag4 = true;
							j1 = 2;
						}
						break;
					}
					if (!flag4) {
						int k1 = random.nextInt();
						aiCooldown--;
						// abs(k1 % 200) < 2 holds for remainders -1, 0 and 1, roughly 3 calls in
						// 400. The turn is perpendicular, and the sign of k1 picks the side.
						if (Math.abs(k1 % 200) < 2) {
							switch (j1) {
							case 0: // '\0'
							case 1: // '\001'
								flag4 = true;
								if (k1 > 0)
									j1 = 2;
								else
									j1 = 3;
								break;

							case 2: // '\002'
							case 3: // '\003'
								flag4 = true;
								if (k1 > 0)
									j1 = 1;
								else
									j1 = 0;
								break;
							}
						} else if (aiCooldown <= 0) {
							// aiCooldown is shared by all units. For example, playerStats[13]=20
							// gives 66 ticks before a unit next turns toward entity 0.
							aiCooldown = 70 - playerStats[13] / 5;
							int l1 = entities[0][0];
							int i2 = entities[0][1];
							switch (j1) {
							case 0: // '\0'
							case 1: // '\001'
								flag4 = true;
								if (k < l1)
									j1 = 2;
								else
									j1 = 3;
								break;

							case 2: // '\002'
							case 3: // '\003'
								flag4 = true;
								if (l > i2)
									j1 = 1;
								else
									j1 = 0;
								break;
							}
						}
					}
					if (flag4)
						updateFrame(j, -1, j1, 0);
					// Re-sorts only when y changed, before the new coordinates are written back.
					if (entities[j][1] != l)
						sortEntity(j);
					entities[j][0] = k;
					entities[j][1] = l;
				}
			}
			// The list ends at lastEntity; its next link is never followed.
			if (j == lastEntity)
				j = -1;
			else
				j = entities[j][9];
		} while (true);
	}

	private void startMove(int i, int j, int k) {
		int l = entities[i][0] + (tileWidths[entities[i][5]] >> 1) - 8;
		int i1 = entities[i][1] + (entities[i][11] >> 1) - 8;
		int j1 = 0;
		targetX = entities[k][0] + (tileWidths[entities[k][5]] >> 1) - 8;
		targetY = entities[k][1] + (entities[k][11] >> 1) - 8;
		if (j < 102) {
			int k1 = targetX;
			int l1 = targetY;
			int i2 = k1;
			int j2 = i1;
			int k2 = i2 - l;
			int l2 = l1 - j2;
			int i3 = Math.abs(k2);
			int j3 = Math.abs(l2);
			int k3;
			// pick one of eight facing directions from the ratio of the distances
			if (j3 > 0) {
				// k3 is ten times |dx|/|dy|. Below 5 the move is vertical, above 20 it is
				// horizontal, and otherwise diagonal (4-7). For example, dx=30 and dy=-10 gives
				// 30, so facing 2; dx=dy=10 gives 10, so facing 4.
				k3 = i3 * 10 / j3;
				if (k2 < 0) {
					if (l2 < 0)
						if (k3 < 5)
							k3 = 1;
						else if (k3 > 20)
							k3 = 3;
						else
							k3 = 7;
					else if (k3 < 5)
						k3 = 0;
					else if (k3 > 20)
						k3 = 3;
					else
						k3 = 5;
				} else if (l2 < 0)
					if (k3 < 5)
						k3 = 1;
					else if (k3 > 20)
						k3 = 2;
					else
						k3 = 6;
				else if (k3 < 5)
					k3 = 0;
				else if (k3 > 20)
					k3 = 2;
				else
					k3 = 4;
			} else if (k2 > 0)
				k3 = 2;
			else
				k3 = 3;
			j1 = k3;
		}
		effectId = addNode(j, effectId, l, i1, j1, 0, 0, 0, 0, true);
		scrollToNode(effectId, false);
		selectedAmulet = i;
		subState = 16;
	}

	private void applyPoison() {
		if (subState == 9) {
			currentEntity = firstEntity;
			// Starting a poison round clears the done flag of every entity except kind 0.
			for (boolean flag = true; flag; currentEntity = entities[currentEntity][9]) {
				if (entities[currentEntity][5] != 0)
					entities[currentEntity][16] = 0;
				if (currentEntity == lastEntity)
					flag = false;
			}

			subState = 10;
		}
		boolean flag1 = true;
		boolean flag2 = true;
		currentEntity = firstEntity;
		// Stops at the first unprocessed entity. If none is left, flag2 stays true and the round
		// ends.
		while (flag1) {
			if (entities[currentEntity][5] != 0 && entities[currentEntity][16] != 1)
				flag2 = false;
			if (currentEntity == lastEntity || !flag2)
				flag1 = false;
			else
				currentEntity = entities[currentEntity][9];
		}
		if (flag2) {
			updateCombat();
			return;
		}
		// Marked before damage so each entity is hit once per round.
		entities[currentEntity][16] = 1;
		if (entities[currentEntity][15] > 0) {
			// Damage ranges from 1 to the cap in column 15.
			int i = Math.abs(random.nextInt() % entities[currentEntity][15]) + 1;
			entities[currentEntity][13] -= i;
			String s;
			if (i == 1)
				s = "\u4e00\u70b9\u751f\u547d\u503c";
			else
				s = (new StringBuffer()).append(i).append("\u70b9\u751f\u547d\u503c").toString();
			String s1 = (new StringBuffer()).append(getString(unitTable, entities[currentEntity][12], 0)).append("\u56e0\u4e3a\u4e2d\u6bd2\u635f\u5931").append(s).toString();
			if (entities[currentEntity][13] <= 0) {
				flashTimer = 2;
				deadUnit = currentEntity;
				setBattleState(currentEntity);
				s1 = (new StringBuffer()).append(s1).append(" \u5e76\u4e14\u4e2d\u6bd2\u4e86. ").toString();
				expEarned -= readField(unitTable, 4, entities[currentEntity][12]) / 2;
				appendToBuffer(s1);
				subState = 0;
				nextState = 10;
				return;
			}
			s1 = (new StringBuffer()).append(s1).append(".").toString();
			addTextLine(s1);
			subState = 0;
			nextState = 14;
		} else {
			subState = 14;
			nextState = 11;
		}
	}

	private void selectDirection(boolean flag) {
		int i = currentEntity;
		boolean flag1 = flag;
		int j = i;
		GameCanvas self = this;
		int ai[] = new int[4];
		// Snaps the sprite centre to the middle of its 16-pixel cell. For example, x=37 and width
		// 20 gives 47&~15=32, plus 8 is 40.
		int l = (self.entities[j][0] + (self.tileWidths[self.entities[j][5]] >> 1) & 0xfffffff0) + 8;
		int l1 = (self.entities[j][1] + (self.entities[j][11] >> 1) & 0xfffffff0) + 8;
		int i2 = (self.entities[0][0] + (self.tileWidths[self.entities[0][5]] >> 1) & 0xfffffff0) + 8;
		int k2 = (self.entities[0][1] + (self.entities[0][11] >> 1) & 0xfffffff0) + 8;
		int distX = Math.abs(l - i2);
		int k1 = Math.abs(l1 - k2);
		// order the four directions by preference relative to the player
		if (distX < k1) {
			if (l1 < k2) {
				ai[0] = 0;
				ai[3] = 1;
			} else {
				ai[0] = 1;
				ai[3] = 0;
			}
			if (l < i2) {
				ai[1] = 2;
				ai[2] = 3;
			} else {
				ai[1] = 3;
				ai[2] = 2;
			}
		} else if (k1 <= distX && distX > 0) {
			if (l < i2) {
				ai[0] = 2;
				ai[3] = 3;
			} else {
				ai[0] = 3;
				ai[3] = 2;
			}
			if (l1 < k2) {
				ai[1] = 0;
				ai[2] = 1;
			} else {
				ai[1] = 1;
				ai[2] = 0;
			}
		}
		boolean flag2 = false;
		int j2 = -1;
		for (; !flag2 && j2 < 3;) {
			j2++;
			// When fleeing, directions are tried from least to most preferred. A failed neighbour
			// check is still accepted if the cell lies within 8 pixels of that map edge.
			if (flag1) {
				int k = ai[3 - j2];
				flag2 = self.checkNeighborCell(j, k, 0, null);
				if (!flag2)
					if (k == 3)
						flag2 = l < 8;
					else if (k == 2)
						flag2 = l > self.mapWidth - 24;
					else if (k == 1)
						flag2 = l1 < 8;
					else
						flag2 = l1 + self.entities[j][11] > self.mapHeight - 8;
				continue;
			}
			int l2 = ai[j2];
			flag2 = self.checkNeighborCell(j, l2, 0, null);
			// When approaching, a direction that passes is rejected again if a 16-pixel step would
			// leave the 80-240 zone.
			if (!flag2)
				continue;
			if (l2 == 3)
				flag2 = !self.isOutOfBounds(j, -16, 0);
			else if (l2 == 2)
				flag2 = !self.isOutOfBounds(j, 16, 0);
			else if (l2 == 1)
				flag2 = !self.isOutOfBounds(j, 0, -16);
			else
				flag2 = !self.isOutOfBounds(j, 0, 16);
		}

		// -1 means all four directions failed.
		selectedItem = !flag2 ? -1 : flag1 ? ai[3 - j2] : ai[j2];
		if (selectedItem == -1) {
			subState = 10;
			return;
		} else {
			stepUnit(currentEntity, selectedItem);
			subState = 12;
			nextState = 10;
			return;
		}
	}

	private void stepUnit(int i, int j) {
		int k = entities[i][0];
		int l = entities[i][1];
		targetX = k;
		targetY = l;
		switch (j) {
		case 0: // '\0'
			targetY = l + 16;
			break;

		case 1: // '\001'
			targetY = l - 16;
			break;

		case 2: // '\002'
			targetX = k + 16;
			break;

		case 3: // '\003'
			targetX = k - 16;
			break;
		}
		updateFrame(i, 1, j, 0);
	}

	private void advanceUnit(int i) {
		boolean flag = false;
		int j = entities[i][0];
		int k = entities[i][1];
		selectedItem = entities[i][2];
		// Kind 0 moves 2 pixels per call and others 1. Arrival needs an exact match, so a 16-pixel
		// step takes 8 or 16 calls.
		int l = 1;
		if (entities[i][5] == 0)
			l = 2;
		previousX = j;
		previousY = k;
		switch (selectedItem) {
		case 0: // '\0'
			k += l;
			break;

		case 1: // '\001'
			k -= l;
			break;

		case 2: // '\002'
			j += l;
			break;

		case 3: // '\003'
			j -= l;
			break;
		}
		entities[i][0] = j;
		if (entities[i][1] != k)
			sortEntity(i);
		entities[i][1] = k;
		scrollToNode(i, false);
		if (j == targetX && k == targetY) {
			updateFrame(i, 0, -1, 0);
			// Reaching the edge zone removes an enemy and takes back its rewards in aiMode 2, or
			// ends the battle in aiMode 1.
			if (isOutOfBounds(i, 0, 0)) {
				int i1 = i;
				GameCanvas self = this;
				if (self.aiMode == 2) {
					self.experience--;
					self.expEarned -= readField(self.unitTable, 4, self.entities[i1][12]);
					self.goldEarned -= readField(self.unitTable, 12, self.entities[i1][12]);
					self.moveToFreeList(i1);
					if (i1 == self.cursorEntity)
						self.cursorEntity = -1;
					checkVictory();
				} else if (aiMode == 1) {
					subState = 19;
					combatTarget = -1;
					addTextLine("\u4f60\u9003\u79bb\u4e86\u6218\u6597");
				}
			}
			selectedItem = -1;
			if (subState == 7 || subState == 9)
				updateCombat();
			else if (subState != 19)
				subState = nextState;
		}
	}

	private boolean isOutOfBounds(int i, int j, int k) {
		int l = entities[i][0] + j;
		int i1 = entities[i][1] + k;
		// The horizontal centre must be in [80,240) and the bottom edge in (80,240]. For example,
		// x=70 with width 20 gives centre 80, which is inside.
		return l + (tileWidths[entities[i][5]] >> 1) < 80 || l + (tileWidths[entities[i][5]] >> 1) >= 240 || i1 + entities[i][11] > 240 || i1 + entities[i][11] <= 80;
	}

	private void checkVictory() {
		// Only one entity remains in the list.
		if (firstEntity == lastEntity) {
			subState = 17;
			nextState = 17;
			String s = (new StringBuffer()).append("\u4f60\u83b7\u5f97\u4e86\u80dc\u5229").append(formatGoldReward()).append(formatExpReward()).toString();
			if (!needsTextRefresh)
				resetText();
			addTextLine(s);
		}
	}

	private String formatGoldReward() {
		// Caps gold at 100000. For example, 99950 plus 120 earned grants only 50.
		if (playerStats[23] + goldEarned > 0x186a0)
			goldEarned = 100000 - playerStats[23];
		if (goldEarned > 0) {
			playerStats[23] += goldEarned;
			String s = "\u91d1";
			if (goldEarned > 1)
				s = (new StringBuffer()).append(s).append("  ").toString();
			String s1;
			if (playerStats[13] < 33 && expEarned != 0)
				s1 = ",";
			else
				s1 = " \u5e76\u4e14";
			return (new StringBuffer()).append(s1).append("\u4f60\u5f97\u5230").append(Integer.toString(goldEarned)).append(" ").append(s).append("\u6536\u5165").toString();
		} else
			return "";
	}

	private static int grantExperience(int amount) {
		// grants nothing when the key check does not match
		if (expectedHash != hashString(keyWords[0]) - keyOffset) {
			return 0;
		} else {
			int granted = 0;
			// Caps playerStats[0] at 2380. For example, 2350 plus 50 grants 30.
			if (playerStats[0] + amount > 2380)
				granted = 2380 - playerStats[0];
			else
				granted = amount;
			playerStats[0] += granted;
			return granted;
		}
	}

	private String formatExpReward() {
		// At playerStats[13] of 33 or more, no experience is granted.
		if (playerStats[13] >= 33) {
			return ".";
		}
		expEarned = grantExperience(expEarned);
		if (expEarned == 0) {
			return ".";
		}
		String s = "\u70b9\u7ecf\u9a8c";
		if (expEarned > 1) {
			s = (new StringBuffer()).append(s).append("  ").toString();
		}
		return (new StringBuffer()).append("\u5e76\u4e14\u5f97\u5230\u4e86").append(expEarned).append(" ").append(s).append(".").toString();
	}

	private void resetGame() {
		loadRoom(4, 0, true);
		swapZoneTiles(101, true);
		activeZone = 101;
		placeUnit(496, 144);
		sortEntity(0);
		phase = 1;
		subState = 0;
	}

}
