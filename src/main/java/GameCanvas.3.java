import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class GameCanvas extends FullCanvas implements Runnable {

	private Player player;
	private boolean paused;

	private DarkDim darkDim;

	private Random random;
	private int score;

	private int halfGap;
	private int phase;
	private int command;	
	private int ammo2;
	private int nextState;

	private boolean paused2;

	private boolean loading;
	private int cursorX;

	private int subState;
	private int index;
	
	private boolean busy;
	
	private int energy;
	private static String[] menuLabels;
	private String statusMessage;

	// assets
	private Image tileImage, hudImage;
	private Image fdgLogo, gdgLogo;
	private Image blankTile;

	private int mapWidth;
	private int mapHeight;
	private int mapHeight2;
	private byte[][] tileMap;
	private byte[][] collisionLayer;
	private short[][] roofData;

	private int activeObject;
	private int activeZone;
	private int mode;
	private int baseFloor;
	private byte cursorIndex;
	private int delay;
	private String bgImagePath;
    private int cameraX, cameraY;
    private boolean atEdgeX, atEdgeY;
    private boolean scrollableX, scrollableY;

	private int targetX, targetY;
	private int actionType;
	private short[] frameIndices;
	private int cursorY;
    private int cooldown;
	private int barrier;

	private short[][] markers;
	private Image arrowImage, hudImage2;
    private Graphics backBuffer;
	private int backgroundWidth, backgroundHeight;
	private int bufferTileCols;
	private int ammo;
	private int viewHeight;

	private int viewOffsetY;
	private int bulletY;
	private int gravity;

	private int bgOffsetX;
	private int bgOffsetY;
	private int combo;

	private int lastDirY;
	private int bonus;

	private int difficulty;
	private int altDirX;
	private int altDirY;
	private short[][] collisionMap;
    private short[][] boxPositions;

	private short[] animFrames;
	private boolean animating;
	private int animTimer;
	private boolean hasDealt;

    private boolean busy2;
    private int flashTimer;
	private int[][] animationSlots;
    private int activeTile;
    private Image[] spriteSheets;
	private String playerName;
	private int[][] entities;
	private int[][] backupMonsterTable;
	private int[][][] animationTable;
	private int[] tileWidths, spriteHeights;
	private int hp;
	private int maxHp;
	private int selectedItem;
	private int currentEntity;
	private int cursorEntity;
	private int deadUnit;
	private int attackerIndex;
	private int selectedAmulet;
	private int itemIndex;
	private int actionSlot;
	private int difficulty2;
	private int goldAmount;
	private int experience;
	private int expEarned;
	private int goldEarned;
	private int combatTarget;
	private int attackBonus;
	private int aiDecision;
	private int attackMask;

	private int attributeAttackDefense;
	private int attributeSkills;

	private int firstEntity;
	private int lastEntity;
	private int effectId;
	private int activeCount;
	private int nextThreatLevel;
	
	private static byte[] keyBytes;
	private Object[] cacheA, cacheB, cacheC, armorData, assets;
	private String currentName;
	private boolean confirmVisible, cutsceneActive;
    private boolean needsTextRefresh;
	private int dialogHeight;
	private boolean dialogOpen;
    private int dialogColumn;

    private int animFrame, scriptIndex;
    private int dialogHeight2;
    private boolean fadeIn, fadeOut;
    private int fadeStep;

    private int battleTurn;
    private int armorPenalty;
	private int stunTurns;
	private int activeEffects;
	private int[] colorRgb;
	private int aiCooldown;
	private int manaLimit;
	private Image iconImage;
    private static byte[] flagBytes;
    private static int[] chapterFlags;
    private static int[] playerStats;
    private static String[] itemNames;
    private Image[] colorImages;

    // character sets
    private byte[][] cufData; // .cuf files
    private byte[][] digitGlyphs;
    private String[] charSets;

    private int bossHp;
    private int bossPhase;
    private int bossTimer;

    private String inputText;
    private int inputMaxLength;

    private static String[][] dialogs;
    private String[] activeMenuItems;
	private boolean[] menuEnabled;
    private int[] choiceArgs;
    private String[] choiceTexts;

	private int bossX;
	private int bossY;
	private int bossDx;

	private int animFrame2;
	private int animSpeed;
	private int animTimer2;
	private int animFrame3;

	private int brightness;
	private int bonusTimer;

	private int hitCount;
	private int dayLength;
	private int poisonTimer;

	public boolean exiting;
	private boolean alertShown;
    private int bossDamage;

    private int[] crcTable; // CRC-32 lookup table, only kept while loading
	private boolean keyPressedFlag;
	private boolean keyHeldFlag;
	private static String[] stringTable;
	private static long keyOffset;
	private int[] scratchValues;
	private static int initState;
	private static int checkA = -126577053;
	private static long checksumB = -155481075;
	private static long checksumC = 1249314696;
	private static long checksumD = 299178279;

	private GameCanvas(DarkDim darkDim) {
		super();
		player = null;
		paused = true;
		random = null;
		phase = 0;
		command = 0;
		ammo2 = -1;
		nextState = 0;
		paused2 = false;
		loading = false;
		cursorX = 0;
		subState = 0;
		index = 0;
		busy = true;
		statusMessage = null;
		tileImage = null;
		hudImage = null;
		fdgLogo = null;
		gdgLogo = null;
		blankTile = null;
		collisionLayer = null;
		roofData = null;
		activeObject = -1;
		activeZone = -1;
		mode = -1;
		baseFloor = -1;
		cursorIndex = 0;
		delay = -1;
		bgImagePath = "";
		cameraX = 0;
		cameraY = 0;
		atEdgeX = false;
		atEdgeY = false;
		targetX = 0;
		targetY = 0;
		actionType = 0;
		frameIndices = new short[7];
		cursorY = -1;
		cooldown = -1;
		barrier = -1;
		markers = new short[31][6];
		arrowImage = null;
		hudImage2 = null;
        backBuffer = null;
		viewOffsetY = 0;
		bgOffsetX = 0;
		bgOffsetY = 0;
		combo = -1;
		lastDirY = -1;
		bonus = -1;
		difficulty = -1;
		altDirX = -1;
		altDirY = -1;
		animFrames = new short[]{185, 183, 185, 148};
		animating = false;
		animTimer = 10;
		hasDealt = false;
        busy2 = false;
        flashTimer = 0;
        animationSlots = null;
        activeTile = -1;
        spriteSheets = new Image[8];
		playerName = null;
		entities = new int[200][];
		backupMonsterTable = null;
		animationTable = new int[107][][];
		tileWidths = new int[107];
		spriteHeights = new int[107];
		hp = 0;
		maxHp = 0;
		selectedItem = -1;
		currentEntity = -1;
		cursorEntity = -1;
		deadUnit = -1;
		attackerIndex = -1;
		selectedAmulet = -1;
		itemIndex = 0;
		actionSlot = -1;
		difficulty2 = 1;
		goldAmount = 0;
		experience = 0;
		expEarned = 0;
		goldEarned = 0;
		combatTarget = -1;
		attackBonus = 0;
		aiDecision = 0;
		attackMask = 0;
		attributeAttackDefense = 0;
		attributeSkills = 0;
		effectId = 0;
		activeCount = 0;
		nextThreatLevel = 0;
		cacheA = null;
		cacheB = null;
		cacheC = null;
		armorData = null;
		assets = null;
		currentName = "";
		confirmVisible = false;
		cutsceneActive = false;
        needsTextRefresh = false;
		dialogHeight = 0;
		dialogOpen = false;
        dialogColumn = 0;
        animFrame = 0;
        scriptIndex = 0;
		dialogHeight2 = 0;
		fadeIn = false;
		fadeOut = false;
		fadeStep = -1;
		battleTurn = 0;
		armorPenalty = 0;
		stunTurns = 0;
		activeEffects = -1;
		colorRgb = new int[3];
		iconImage = null;
        colorImages = new Image[6];
        cufData = null;
        digitGlyphs = new byte[10][];
        charSets = new String[2];
        bossHp = 0;
		bossPhase = 0;
        bossTimer = 0;
        inputText = "";
		inputMaxLength = 0;
		activeMenuItems = null;
		menuEnabled = null;
        choiceArgs = null;
        choiceTexts = null;
        bossX = -1;
        bossY = 0;
        bossDx = 0;
        animFrame2 = 0;
        animSpeed = 0;
        animTimer2 = 50;
        animFrame3 = 0;
		brightness = 0;
		bonusTimer = 0;
		hitCount = 0;
		dayLength = 3600;
		poisonTimer = 600;
		exiting = false;
		alertShown = false;
        bossDamage = 0;
        crcTable = null;
        keyPressedFlag = false;
        keyHeldFlag = false;

		setFullScreenMode(true);

		this.darkDim = darkDim;
		// With initState below 1 the seed is always 0, so every run sees the same random sequence.
		random = new Random(initState >= 1 ? System.currentTimeMillis() : 0);
		phase = 0;
		score = 88;
		setLayout(0, 0);

		ensureSaveStore();
	}

	// set variables governing the non-black part of the screen
	private void setLayout(int viewOffsetY, int margin) {
		if (margin == -1) {
			// Uses the old viewOffsetY, so passing -1 keeps the current bottom margin even when
			// the top offset changes in the same call.
			margin = 208 - this.viewOffsetY - viewHeight;
		}
		if (viewOffsetY != -1) {
			this.viewOffsetY = viewOffsetY;
		}
		// Example: setLayout(0, 0) gives viewHeight 208 and halfGap 104; 208 is the full screen
		// height these values are measured against.
		viewHeight = 208 - this.viewOffsetY - margin;
		halfGap = viewHeight >> 1;
	}

	// load title.png, fdglogo.png, gdglogo.png, and with longLoading also frames.png, fighticons.png and cufs
	private void loadAssets(boolean longLoading) {
		try {
			hudImage = loadImage("/title.png");
			fdgLogo = loadImage("/fdglogo.png");
			gdgLogo = loadImage("/gdglogo.png");
			if (longLoading) {
				arrowImage = loadImage("/frames.png");
				iconImage = loadImage("/fighticons.png");
				cufData = loadPalette("/small.cuf");

                // build the CRC-32 lookup table
                int c, k;
                // Standard reflected CRC-32 table (polynomial 0xEDB88320), 256 entries of 8 shift
                // steps each.
                int[] table = new int[256];
                for (int n = 0; n < 256; n++) {
                	c = n;
                	k = 8;
                	while (--k >= 0) {
                		if ((c & 1) != 0) {
                			c = 0xedb88320 ^ (c >>> 1);
                		} else {
                			c = c >>> 1;
                		}
                	}
                	table[n] = c;
                }
                // The table exists only between here and the release below, which brackets the
                // recolored image loads.
                this.crcTable = table;

				colorImages[0] = loadRecoloredImage("/small.cuf", 0, 0, 0);
				colorImages[1] = loadRecoloredImage("/small.cuf", 255, 255, 255);
				colorImages[2] = loadRecoloredImage("/small.cuf", 0, 0, 255);
				colorImages[3] = loadRecoloredImage("/small.cuf", 255, 0, 0);
				colorImages[4] = loadRecoloredImage("/small.cuf", 0, 255, 0);
				colorImages[5] = loadRecoloredImage("/small.cuf", 120, 120, 120);

				// Clearing paused here means later startMusic calls guarded by paused are skipped.
				if (recordStoreExists("music") && !isMusicEnabled()) {
					paused = false;
					phase = 33;
					subState = 1;
				} else {
					phase = 34;
				}
				brightness = 0;

                // release the crc table
                this.crcTable = null;
			} else {
				// start the title music
				if (paused) {
					startMusic("/title.mid", 1, true);
				}
				phase = 26;
			}
			statusMessage = readHeroCode();
		} catch (Exception e) {
			showError("Error during init.");
		}
	}

	private void initGame() {
		fdgLogo = null;
		gdgLogo = null;
		hudImage = null;

        // When this check fails, hudImage2, backBuffer and collisionMap stay null and the tile
        // cache is not reset.
        if (checksumB == hashString(GameCanvas.stringTable[5]) - GameCanvas.keyOffset) {
		// start backbuffer and internal collision array
		bufferTileCols = 13;
		// Rows of 16-pixel tiles: the view height rounded up, plus two. Example: viewHeight 208
		// gives 13 + 2 = 15 rows, a 208 x 240 buffer.
		ammo = ((viewHeight + 15) >> 4) + 2;
		backgroundWidth = bufferTileCols << 4;
		backgroundHeight = ammo << 4;
		hudImage2 = Image.createImage(backgroundWidth, backgroundHeight);
		backBuffer = hudImage2.getGraphics();
		collisionMap = new short[bufferTileCols][ammo];
		resetTileCache(-1);
        }

		// Columns 0 and 3 hold room ids as used by loadRoom; columns 1 and 4 are reset to -1
		// below.
		markers[0][0] = 4; // map
		markers[0][3] = 0;
		markers[1][0] = 2; // map
		markers[1][3] = 0;
		markers[2][0] = 0xC; // map
		markers[2][3] = 0;

		markers[3][0] = 1; // map
		markers[3][3] = 0;
		markers[4][0] = 5; // map
		markers[4][3] = 0;

		markers[5][0] = 10; // map
		markers[5][3] = 0;

		markers[6][0] = 6; // map
		markers[6][3] = 0;
		markers[7][0] = 3; // map
		markers[7][3] = 2;
		markers[8][0] = 3; // map
		markers[8][3] = 2;
		markers[9][0] = 3; // map
		markers[9][3] = 2;
		markers[10][0] = 3; // map
		markers[10][3] = 2;

		markers[11][0] = 1; // map
		markers[11][3] = 0;

		markers[12][0] = 1; // map
		markers[12][3] = 0;

		markers[13][0] = 10; // map
		markers[13][3] = 0xB; // map
		markers[14][0] = 10; // map
		markers[14][3] = 0xB; // map

		markers[15][0] = 6; // map
		markers[15][3] = 7;
		markers[16][0] = 6; // map
		markers[16][3] = 7;
		markers[17][0] = 6; // map
		markers[17][3] = 7;
		markers[18][0] = 6; // map
		markers[18][3] = 7;
		markers[19][0] = 7; // map
		markers[19][3] = 6;
		markers[20][0] = 7; // map
		markers[20][3] = 6;

		markers[21][0] = 6; // map
		markers[21][3] = 6;

		markers[22][0] = 7; // map
		markers[22][3] = 8;
		markers[23][0] = 7; // map
		markers[23][3] = 8;
		markers[24][0] = 7; // map
		markers[24][3] = 8;
		markers[25][0] = 7; // map
		markers[25][3] = 8;

		markers[26][0] = 8; // map
		markers[26][3] = 9;
		markers[27][0] = 8; // map
		markers[27][3] = 9;
		markers[28][0] = 8; // map
		markers[28][3] = 9;
		markers[29][0] = 8; // map
		markers[29][3] = 9;

		markers[30][0] = 0; // map
		markers[30][3] = 0xD; // map

		// -1 in columns 1 and 4 means no saved position for that entry.
		for (int i = 0; i < markers.length; i++) {
			markers[i][1] = -1;
			markers[i][4] = -1;
		}

		for (int i = 0; i < frameIndices.length; i++) {
			frameIndices[i] = 0;
		}

		// set sprite heights
        spriteHeights[1] = 24;
        spriteHeights[2] = 24;
        spriteHeights[3] = 24;
        spriteHeights[4] = 16;
        spriteHeights[5] = 16;
        spriteHeights[6] = 16;
        spriteHeights[7] = 16;
        spriteHeights[8] = 8;
        spriteHeights[9] = 8;
        spriteHeights[10] = 16;
        spriteHeights[11] = 16;
        spriteHeights[12] = 24;

		cacheA = loadEnemyTable();
		cacheB = loadTable("inventory", 4, 2);
		cacheC = loadTable("magic", 7, 5);
		armorData = loadTable("armor", 6, 4);
		assets = loadTable("weapons", 8, 4);

		Image image = Image.createImage(16, 16);
		Graphics graphics = image.getGraphics();
		graphics.setColor(0);
		graphics.fillRect(0, 0, 16, 16);
		blankTile = image;

		spriteSheets[0] = loadImage("/hero.png");
		spriteSheets[1] = loadImage("/e24.png");
		spriteSheets[2] = loadImage("/e16.png");
		spriteSheets[3] = loadImage("/npcs.png");
		spriteSheets[4] = loadImage("/bullets.png");
		spriteSheets[5] = loadImage("/particles.png");
		spriteSheets[6] = loadImage("/ship_horse.png");
		spriteSheets[7] = loadImage("/statusicons.png");
		iconImage = loadImage("/fighticons.png");

		// lower- and upper-case character sets
		charSets[0] = "abcdefghijklmnopqrstuvwxyzäöüß1234567890";
		charSets[1] = "ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜ?-.,:;()-_!";

		// clear statistics
		for (int i = 0; i < 96; i++) {
			playerStats[i] = 0;
		}
		for (int i = 0; i < 7; i++) {
			flagBytes[i] = 0;
		}
        for (int i = 0; i < chapterFlags.length; i++) {
            chapterFlags[i] = 0;
        }
		resetDefaults();
        // Must follow resetDefaults and come before computeRank, which is read right after.
        playerStats[13] = 1;
		playerStats[1] = computeRank();

        // load game texts
        DataInputStream inputStream = null;
        try {
            InputStream resource = openResource(this.getClass(), "/text.txt");
            inputStream = new DataInputStream(resource);

			// Exactly 849 strings are read; a read error is swallowed and leaves the remaining
			// names unchanged.
			for (int i = 0; i < 849; i++) {
                itemNames[i] = inputStream.readUTF();
            }
        } catch (Exception e) {
		} finally {
            try {
                inputStream.close();
            } catch (IOException e) {}
        }

        loadBytecode();

		// Example with stat 13 at 1: integer 1 / 5 is 0, so aiCooldown is 70 and manaLimit is 400
		// - 8 = 392.
		aiCooldown = 70 - playerStats[13] / 5;
		manaLimit = 400 - (playerStats[13] << 3);

		// Set last, after the stats it may depend on are in place.
		playerStats[8] = maxHealth();

		resetInput();
		phase = 4;
	}

    // switch to the room of the given entry point
	private void enterRoom(int room, boolean fullClear) {
		delay = -1;
		phase = 0;
		// Entry 30 always reloads its room and then drops its saved positions in columns 1, 2, 4
		// and 5.
		if (room == 30) {
			loadRoom(markers[room][0], room, fullClear);
			markers[room][1] = -1;
			markers[room][2] = -1;
			markers[room][4] = -1;
			markers[room][5] = -1;
		} else if (markers[room][0] == mode) {
			if (markers[room][3] == mode) {
				placeUnit(markers[room][1], markers[room][2]);
				sortEntity(0);
			} else {
				loadRoom(markers[room][3], room, fullClear);
			}
		} else {
			loadRoom(markers[room][0], room, fullClear);
		}

        if (needsTextRefresh) {
            flushText();
        }
		// phase stays 0 for the whole switch and becomes 1 only after the room and text are ready.
		phase = 1;
		subState = 0;
	}

	private void loadRoom(int room, int marker, boolean fullClear) {
		stopMusic();
		activeZone = -1;
		mode = room;
		resetTileCache(room);
		switch (room) {
		case 0:
			animating = false;
			loadMap("/overland", room, marker, fullClear);

			// while stat 55 is unset, block this area of the map
			if (playerStats[55] == 0 && mode == 0) {
				for (int x = 0xB0; x < 0xBC; x++) {
					for (int y = 5; y < 22; y++) {
						tileMap[y][x] = (byte)-108;
					}
				}
			}

			// Runs after loadMap so it uses the player position just read from the map data.
			reloadLevel(entities[0][0], entities[0][1], entities[0][2]);
			break;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			if (room == 10) {
				setFlag(256);
			}

			// This test runs before animating is reassigned below, so the line is added only when
			// arriving from a room where animating was false, and never for a marker of -1.
			if (!animating && marker != -1) {
				battleTurn = 0;
				addTextLine("\u8fd9\u697c\u5c42\u597d\u9ed1. \u4f60\u9700\u8981\u4e00\u4e2a\u5149\u6e90.");
			}
		// Cases 6 to 11 fall through on purpose: they share the /ach_dun map with room 1, and
		// animating ends up true for them and false for room 1.
		case 1:
			animating = room != 1;
			loadMap("/ach_dun", room, marker, fullClear);
			break;
		case 2:
		case 3:
		case 4:
		case 12:
			animating = false;
			loadMap("/castle", room, marker, fullClear);
			break;
		case 5:
			animating = false;
			loadMap("/mub", room, marker, fullClear);
			setFlag(512);
			break;
		default:
			break;
		}
		// Flag 1026 only survives while the player stays in room 5.
		if (room != 5) {
			clearFlag(1026);
		} else if (testFlag(1026)) {
			reorderNodes();
		}

		// play music
		if (paused) {
			startMusic(trackNameFor(room), 1, true);
		}
	}

	private void loadMap(String name, int room, int marker, boolean fullClear) {
        // If the check fails the method returns before loading is set or any map state changes.
        if (checkA != hashString(GameCanvas.stringTable[4]) - GameCanvas.keyOffset) {
            return;
        }
		// 0xFFFFFFEC is -20 as an int.
		bulletY = 0xFFFFFFEC;
		gravity = 0xFFFFFFEC;

		collisionLayer = null;

        activeCount = 0;

		loading = true;

		setMenuState(0);
		// The tileset and .dts data are reloaded only when the base name changes; the initial
		// empty bgImagePath makes the first call always load.
		if (!name.equals(bgImagePath)) { // name is not current bg file
			tileImage = loadImage(name + ".png");
			loadLevelData(name + ".dts");
			bgImagePath = name;
		}
		// setMenuState values climb from 0 to 100 through the load, so keep new steps in
		// increasing order.
		setMenuState(20);

		if (fullClear) {
			effectId = 0;
			loadFirstLevel();
		}

		// load the roof layer first; it ends up in tileMap
		if (room == 1) {
			// The roof load passes marker -1 and must come before the room's own .blm load, since
			// collisionLayer takes the tileMap reference left by it.
			loadBlmFile("/achwad_roof.blm", room, 0, -1, fullClear);
			collisionLayer = tileMap;
		} else if (room == 5) {
			loadBlmFile("/mubrak_roof.blm", room, 0, -1, fullClear);
			collisionLayer = tileMap;
		} else if (room == 12) {
			loadBlmFile("/walfjord_roof.blm", room, 0, -1, fullClear);
			collisionLayer = tileMap;
		} else if (room == 4) {
			loadBlmFile("/druide_roof.blm", room, 0, -1, fullClear);
			collisionLayer = tileMap;
		} else if (isCityRoom(room)) {
			loadBlmFile("/" + menuLabels[room] + "_roof.blm", room, 0, -1, fullClear);
			collisionLayer = tileMap;
		}

		// load BLM file for current room
		setMenuState(35);
		String blmFilename = "/" + menuLabels[room] + ".blm";
		loadBlmFile(blmFilename, room, 0, marker, fullClear);
		setMenuState(60);

		int unitListOffsetH = entities[0][0];
		int unitListOffsetV = entities[0][1];

		// when entering a new room
		if (fullClear) {
			if (isOutdoorRoom(room)) {
				int spawnChance = checkedDataByte();
				int enemyCount;
				if (animating) {
					// Example: spawnChance 5 gives 2 monsters while animating and 15 otherwise;
					// spawnChance 0 gives 1 and 8.
					enemyCount = spawnChance / 2;
					if (enemyCount <= 0) {
						enemyCount = 1;
					}
				} else {
					enemyCount = spawnChance * 3;
					if (enemyCount < 8) {
						enemyCount = 8;
					}
				}

				// place monsters in a random spot on the map
				int placed = 0;
				// attempts counts monsters that failed to find a spot, not single tries.
				int attempts = 10;
				while (placed < enemyCount && attempts > 0) {
					int id = pickRandomEntity(false, true);
					int spriteIndex = readField(cacheA, 11, id);
					boolean done = false;
					int nodeAttempts = 10;
					// Candidates outside the map or too close to the player are redrawn without
					// using an attempt; only a blocked path costs one.
					while (!done && nodeAttempts > 0) {
						// Java's % keeps the sign of nextInt(), so the offset runs from -351 to
						// 351 and monsters can land on either side of the player.
						int nodeX = unitListOffsetH + random.nextInt() % 352;
						int nodeY = unitListOffsetV + random.nextInt() % (viewHeight << 1);
						if (nodeX > 0 && nodeY > 0 && nodeX < mapWidth - 16 && nodeY < mapHeight - 24) {
                            // keep away from the player
							if ((nodeX < unitListOffsetH - 88 || nodeX > unitListOffsetH + 88) && (nodeY < unitListOffsetV - viewHeight / 2 || nodeY > unitListOffsetV + viewHeight / 2)) {
								if (isPathClear(spriteIndex, nodeX, nodeY)) {
									// effectId is threaded through every addNode call and carries
									// the value returned by the last one.
									effectId = addNode(spriteIndex, effectId, nodeX, nodeY, 3, 1, id, 0, 0, false);
									placed++;
									done = true;
									activeCount++;
								} else {
									nodeAttempts--;
								}
							}
						}
					}

					// A monster that finds no clear spot in 10 tries uses one of the 10 overall
					// attempts, so at most 10 failed monsters end the placement early.
					if (nodeAttempts <= 0) {
						attempts--;
					}
				}
			}

			// place the extra unit, at its saved spot if there is one
			if (room == 0 && playerStats[54] != 0 && actionType != 2) {
				// Default spot and mode, used when cursorY is -1, meaning nothing was saved.
				int startAnimation = 2065;
				int animationAttempts = 1690;
				int unitMode = 2;
				if (this.cursorY != -1) {
					startAnimation = this.cursorY;
					animationAttempts = this.cooldown;
					unitMode = this.barrier;
				}

				this.addUnit(startAnimation, animationAttempts, unitMode, false);
			}
			setMenuState(70);

			// Both ends reset to 0 before nodes are relinked by position.
			firstEntity = 0;
			lastEntity = 0;
			linkNodesByPosition();
		}
		setMenuState(75);

		// roofData is loaded only for rooms that had a roof layer; city rooms refresh zone effects
		// only on a full clear.
		if (collisionLayer != null) {
			roofData = loadShortTable(menuLabels[room] + "_roof");

			if (isCityRoom(room)) {
				if (fullClear) {
					updateZoneEffects();
				}
			} else {
				updateZoneVisibility(-1, false);
			}
		}
		setMenuState(85);

		// A map that cannot scroll on an axis always shows from 0 on that axis.
		if (!scrollableX) {
			cameraX = 0;
		}
		if (!scrollableY) {
			cameraY = 0;
		}

		// scroll to the camera position
		if (marker != -1) {
			scrollMap(cameraX, cameraY);
		}
		setMenuState(100);

		loading = false;
	}

	private static boolean isOutdoorRoom(int room) {
		// True for room 0 and rooms 6 to 11; && binds tighter than ||.
		return room == 0 || room > 5 && room < 12;
	}

	private static boolean isCityRoom(int room) {
		// True for rooms 7, 8, 10 and 11.
		return room > 6 && room < 12 && room != 9;
	}

	// start-of-game defaults
	private void resetDefaults() {
		playerStats[5] = 50;
		playerStats[6] = 25;
		playerStats[21] = 10;
		playerStats[23] = 200;
		playerStats[3] = 0;
		playerStats[27] = 0;
		playerStats[4] = 0;
		playerStats[2] = 0;
		inputText = "";
		bossY = 0;
	}

}
