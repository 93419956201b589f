import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * FullCanvas from the Nokia UI API draws over the whole screen with no command area. Because the
 * class implements Runnable, an instance can be handed to a Thread, which then calls run().
 */
final class GameCanvas extends FullCanvas implements Runnable
{

    /**
     * Instance fields without an initialiser start at zero, false or null until assigned.
     */
    private Player musicPlayer;
    private boolean soundOn;
    private DarkDim darkDim;
    private Random random;
    private int halfViewWidth;
    private int halfViewHeight;
    /**
     * Top-level mode that picks the branch in run() for both key handling and the per-frame
     * update. 1 is the map and 2 is combat.
     */
    private int phase;
    /**
     * State to go back to when a sub-screen closes. It is set to -1 once used, and 2 means the
     * sub-screen was opened from combat.
     */
    private int returnPhase;
    /**
     * Where the menu states return when they close. It is set to -1 once used, and 26 marks the
     * title menu.
     */
    private int menuReturnPhase;
    /**
     * subState to restore together with returnPhase.
     */
    private int nextState;
    private boolean talkRequested; 
    private boolean loading;
    private int loadProgress;
    /**
     * Sub-state of phase. Its meaning depends on which engine state is active.
     */
    private int subState;
    /**
     * Kept within 0..360 and moved only in steps of 5, so it can land exactly on ringTargetAngle.
     */
    private int ringAngle;
    /**
     * Always a multiple of 45 in 0..360 when set from keys.
     */
    private int ringTargetAngle;
    private boolean canvasVisible;
    private int phaseBeforePause;
    // 地图资源名与显示名，下标一一对应
    private static String[] mapFileNames;
    private static String[] mapNames;
    // 正弦表：0..90 度，每 5 度一项，16.16 定点数
    private static int[] sineTable;
    private static String[] creditLines;
    private static String endingText;
    private String heroCode;


    // assets
    private Image tileImage;
    // assets
    private Image titleImage;
    private Image splashImage;
    private Image titleLogo;

    private Image blankTile;
    private int mapWidth;
    private int mapHeight;
    private int mapColumns;
    private int mapRows;
    /**
     * Java bytes are signed, so any tile value above 127 reads back negative unless it is masked
     * with 0xFF. The same holds for the other byte arrays here.
     */
    private byte[][] tileMap;
    private byte[][] roofLayer;
    /**
     * A short holds only -32768 to 32767, so larger values wrap around when stored here.
     */
    private short[][] roofData;
    private int touchedZone;
    private int activeZone;
    private byte[] blockMasks;
    private int currentRoom;
    private int roomBeforeFight;
    /**
     * Map entered when the player walks to an edge of any map other than map 0.
     */
    private byte edgeExit;
    /**
     * -1 while no map change is queued. It is entered only after the frame's move is done.
     */
    private int pendingExit;
    private String bgImagePath;
    private int cameraX;
    private int cameraY;
    private boolean atEdgeX;
    private boolean atEdgeY;
    private boolean scrollableX;
    private boolean scrollableY;
    private int targetX;
    private int targetY;
    // 0 on foot, 1 on horseback, 2 on the ship
    private int travelMode ;
    private short[] switchStates;
    private int shipX;
    private int shipY;
    private int shipDir;
    private short[][] markers;
    private Image framesImage;
    private Image backBufferImage;
    private Graphics backBuffer;
    private int backgroundWidth;
    private int backgroundHeight;
    private int bufferTileCols;
    // 列
    private int bufferTileRows;
    private int viewHeight;
    private int viewOffsetY;
    private int lastScrollX;
    private int lastScrollY;
    private int bgOffsetX;
    private int bgOffsetY;
    private int lastDrawnCol;
    private int lastDrawnRow;
    private int pendingLeftCol;
    private int pendingTopRow;
    private int pendingRightCol;
    private int pendingBottomRow;
    private short[][] bufferTiles;
    private short[][] animatedCells;
    private short[] animFrames;
    private int lastAnimatedCell;
    // -1 为空
    private boolean inCave;
    private int animTimer;
    private short[][] overlayCells;
    private int lastOverlayCell;
    private boolean bufferCleared;
    private int turnSide;
    private boolean bossFight;
    private int pendingAction;
    private int[][] particleSlots;
    private int playerHitParticles;
    private int particleCount;
    private int emitterPosX;
    private int emitterPosY;
    private int emitterEffect;
    private int emitTimer;
    private int particleMode;
    private boolean fading;
    private int trapType;
    private Image[] spriteSheets;
    private int scrollMarginX;
    private int scrollMarginY;
    private String playerName;
    // rows are entities; columns 0 and 1 hold the position, column 5 the type
    private int[][] entities;
    private int[][] backupMonsterTable;
    private int[][][] animationTable;
    private int[] spriteWidths;
    private int[] spriteHeights;
    private int previousX;
    private int previousY;
    private boolean unitPlaced;
    private int moveDirection;
    private int currentEntity;
    private int cursorEntity;
    private int deadUnit;
    private int cameraEntity;
    private int sourceEntity;
    private int weaponIndex;
    private int equippedRow;
    private int attackRange;
    private int hitRoll;
    private int fightEnemyCount;
    private int expEarned; 
    private int goldEarned;
    private int combatTarget;
    private int attackResult;
    private int aiDecision;
    private int enemySpell;
    private int attributeAttackDefense;
    private int attributeSkills;
    /**
     * firstEntity and lastEntity bound the entity list, which links to the next index through
     * column 9.
     */
    private int firstEntity;
    private int lastEntity;
    /**
     * freeHead and freeTail are the ends of the free chain, which is linked through [9] and [10]
     * like the draw list. freeHead == freeTail means one free slot is left.
     */
    private int freeHead;
    private int freeTail;
    private int lastSlot;
    private int monsterCount;
    /**
     * The saved* fields copy the list bookkeeping when a fight starts and are put back when it
     * ends.
     */
    private int savedMonsterCount;
    private int savedFirstEntity;
    private int savedLastEntity;
    private int savedFreeHead;
    private int savedFreeTail;
    private int savedLastSlot;
    private static String[] rankNames;
    private static byte[] levelTiers;
    private Object[] enemyData;
    private Object[] itemData;
    private Object[] spellData;
    private Object[] armorData;
    private Object[] weaponData;
    private String messageText;
    private boolean confirmVisible;
    private boolean messageShown;
    private boolean needsTextRefresh;
    private int dialogHeight;
    private boolean choicesShown;
    private int nextPageStart;
    private int pageStart;
    private int scriptIndex;
    private int returnScript;
    private boolean dialogEnding;
    private boolean endingPending;
    private int confirmAction;
    /**
     * Counts down one per map frame in caves. -1 never reaches 0, so that light does not run out.
     */
    private int torchTime;
    private int shieldTurns;
    /**
     * Enemy paralysis is not chosen while this is above 0.
     */
    private int stunTurns;
    private int activeEffects;
    private int[] effectTurns;
    private int extraTurnCount;
    private int aiCooldown;
    private int spawnTimer;
    private Image iconImage;

    /**
     * Each row of this array of arrays may have its own length. Like every static array here, it
     * stays null until assigned.
     */
    private static byte[][] scripts;
    private static int scriptPos;
    private static byte[] flagBytes;
    /**
     * Per NPC, bit (1 << topic) marks a topic already asked.
     */
    private static int[] askedTopics;
    private static int[] menuTopics;

    /**
     * Also holds item counts at the item-type index; the item menu decrements
     * playerStats[itemType].
     */
    private static int[] playerStats;
    private static String[] scriptTexts;
    private static String farewellText;
    private static boolean scriptParsed;
    private static boolean textStopped;

    private static boolean shopOpen;
    private static String itemName;
    private static int tradePrice;
    private static int itemSlot;
    
    private static boolean confirmLoad;
    private Image[] colorImages;
    // character sets
    private byte[][] cufData;

    // .cuf files
    private byte[][] digitGlyphs;

    private String[] charSets;

    private int charSetIndex;
    private int keyboardCursor;
    private int keyboardColumn;
    private String inputText;
    private int inputMaxLength;

    // 角色创建：问题与对应选项
    private static String[] creationQuestions;
    private static String[][] creationChoices;
    private static int[] ingredientSlots;

    private String[] activeMenuItems;

    private boolean[] menuDisabled;

    private int[] menuValues;

    private String[] choiceTexts;
    private boolean actionPending;
    private int creationStep;
    private int menuCursor;

    private int freePoints;
    private int donorRow;

    private int strongestAttribute;

    private int blinkTimer;

    private int blinkPhase;
    private int brightness;
    private int pulseStep;
    private int moveParity;
    private int flashTicks;

    private int flashPhase;

    private int flashToggles;
    private int flashEntity;
    /**
     * Frames until the next food or health tick: 3600 while food lasts, 300 once it is gone.
     */
    private int hungerTimer;
    /**
     * Frames between poison ticks on the map, reset to 600.
     */
    private int poisonTimer;
    /**
     * This is the only public field, so code outside this class can read and set it directly.
     */
    public boolean exiting;

    private boolean alertShown;
    private int bossDamage;

    private int[] crcTable;

    /**
     * The key fields hand events from the key callbacks to the loop. Each flag is handled at most
     * once per frame and then cleared.
     */
    private int lastKeyCode;
    /**
     * Key that started the walk. Only releasing this key stops it.
     */
    private int lastPressedKey;
    private int releasedKey;

    // CRC-32 lookup table, only kept while loading
    private boolean keyPressedFlag;
    private boolean keyReleasedFlag;
    /**
     * Being static, this cache is shared by every instance and outlives any single canvas while
     * the class stays loaded. Hashtable rejects null keys and null values with a
     * NullPointerException.
     */
    private static Hashtable glyphMap;

    private static byte[] glyphWidths;

    private static byte[] glyphStrokes;

    private static int[] glyphOffsets;

    private static String[] stringTable;
    private static byte[] packedData;
    private int tickCount = 0;
    private int lastTick;
    private long lastFrameTime;
    /**
     * Grows by lastTick per splash frame.
     */
    private static long startTime;
    private static MIDlet midlet;
    private Image offscreenImage;
    /**
     * Starts at 2 rather than the zero that every other uninitialised numeric field gets.
     */
    private byte displayMode = 2;
    /**
     * Final fixes only the reference. The 256 bytes can still be overwritten, but the capacity can
     * never grow.
     */
    private final byte[] byteBuffer = new byte[256];
    private int frameTimer;
    private int frameDelay;
    private int sleepTime;
    private int loopCounter;
    private int tickDelta;
    private int idleTicks;
    private int repaintCount;
    private long loopStartTime;
    private int bufferLength;
    private byte[] readBuffer;
    private int[] pixelBuffer;
    /**
     * Static, so after the splash raises it, run() on the new canvas takes the game-loop branch.
     */
    private static int seedCounter;
    /**
     * These static fields are not final, so any code in the class may reassign them, and every
     * instance sees the new value.
     */
    private static int integritySeed = 466737406;
    private static long integrityShift = 19526;
    private static long integrityMask = -126577053;
    /**
     * Holds the same negative literal as integrityMask, but as an int. Widening it to long gives
     * an equal value, not its unsigned 32-bit reading.
     */
    private static int integrityMaskInt = -126577053;
    private static long scrambleKey = -155481075;
    private static int scrambleSalt = 1402502940;
    private static long mixFactor = -106482985;
    private static long mixOffset = 1760009450;
    private static long mixBias = 1249314696;
    private static int rotateKey = 337966546;
    private static long xorKey = -2053446855;
    private static long xorSalt = 299178279;
    private static long shiftBase = 19526;

    /**
     * Every table and flag below is static. Each is built once when the class is initialised, shared
     * by all instances, and keeps its contents if another GameCanvas is created in the same VM.
     * FullCanvas takes the whole screen and does not accept Commands, so the softkeys reach the canvas
     * as key events.
     */


    static {
        // Twenty slots, all null at class load.
        stringTable = new String[20];
        // The length 519 is the highest index written below plus one, so this length and the
        // assignment list must change together. seedCounter starts at 0, the first byte.
        packedData = new byte[519];
        seedCounter = 0;
        // Both map tables have 13 entries and are matched by index, so "overland" pairs with entry
        // 0 of mapNames and "walfjord" with entry 12. Adding, removing or reordering a map
        // has to touch both arrays at the same position.
        mapFileNames = new String[]{"overland", "achwad", "castle", "castle2", "druide", "mubrak", "pir1", "pir2", "pir3",
                "pir4", "uyrp1", "uyrp2", "walfjord"};
        mapNames = new String[]{"\u4e16\u754c\u5730\u56fe", "\u963f\u5e2d\u74e6\u5fb7", "\u7687\u5bab", "\u7687\u5bab OG",
                "\u5361\u5c14\u6cd5\u514b\u65af\u5bb6", "Mubrak", "Piraten 1", "Piraten 2", "Piraten 3", "Piraten 4",
                "\u7531\u4f9d\u666e 1", "\u7531\u4f9d\u666e 2", "\u74e6\u5c14\u5f17\u5c24\u5fb7"};
        // Entry i holds sin(i * 5 degrees) scaled by 65536, so 19 entries cover 0 to 90. For
        // example, index 6 is 30 degrees and 32768 is 0.5, index 9 is 45 degrees and 46341 is
        // about 0.7071 * 65536, and index 18 is 65536, exactly 1.0. Angles outside the first
        // quadrant have no entry of their own, and any index outside 0..18 throws.
        sineTable = new int[]{0, 5711, 11380, 16962, 22415, 27696, 32768, 37590, 42126, 46341, 50203, 53684, 56756, 59395,
                61584, 63303, 64540, 65286, 65536};
        // Empty strings are real entries and count toward the array length, the same as text
        // lines.
        creditLines = new String[]{"DDDI: Das Geheimnis", "\u7248\u672c: 1.21", "(c) SAMPLE STUDIO", "www.studio.example",
                "Support:", "SUPPORT@STUDIO.EXAMPLE", "", "Projektleitung:", "Anna Beispiel", "", "Idee:",
                "QuietFox", "", "Storyteilung", "und Neukonzeptionierung:", "Bernd Muster",
                "(Sample Art Studio)", "", "Projektberatung:", "Clara Probe", "Dieter Vorlage", "",
                "Programmierung:", "Emil Testmann", "", "Tool-Programmierung:", "Frieda Platz", "",
                "Technische Unterst\u00fctzung:", "QuietFox", "", "Grafik:", "Gerd Halter", "", "Artwork:",
                "Hanna Leer", "Gerd Halter", "", "Leveldesign:", "Anna Beispiel",
                "Gerd Halter", "", "Musik:", "Ida Entwurf", "", "Textbearbeitung:", "Anna Beispiel",
                "Jonas Skizze", "Dieter Vorlage", "Karla Modell", "", "QA:", "Jonas Skizze", "Lars Zeile",
                "Mona Feld", "Dieter Vorlage", "Clara Probe", "", "Community Manager:", "Karla Modell", "",
                "Basierend auf", "einer Idee von:", "QuietFox", "", "Produziert durch", "", "SAMPLE STUDIO", "",
                "\u591a\u8c22", "f\u00fcr's spielen!", "", "Fortsetzung", "folgt..."};
        // Holds a single embedded \n, just before the closing title. All the text before it is one
        // unbroken line in the string.
        endingText = "Das erste Abenteuer unseres Helden geht somit zu Ende. Wird er es schaffen die Prinzessin aus den Klauen des B\u00f6sen zu befreien? Wird er den Namen des B\u00f6sen herausfinden und es auf ewig verbannen? Und wird er eines Tages in seine eigene Dimension zur\u00fcckkehren? Finde es heraus, in \nDIE DUNKLEN DIMENSION: DRACHENBLUT";
        rankNames = new String[]{"\u5192\u9669\u5bb6", "\u52c7\u8005", "\u58eb\u5175", "Veteran", "Gardist", "S\u00f6ldner",
                "Krieger", "\u519b\u5b98", "Junker", "Elitekrieger", "Pr\u00e4torianer", "Ritter", "Ordensritter",
                "Tempelritter", "Paladin", "Waffenmeister", "General", "Feldherr", "Kriegsherr", "Volksheld",
                "Champion", "Held"};
        // 33 entries that rise from 1 to 6 and never drop. Any index past 32 throws.
        levelTiers = new byte[]{1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6,
                6, 6};
        // Holds 132 slots, the same size as askedTopics. scriptPos starts at 0, so at
        // class load no slot holds a block and every entry is null.
        scripts = new byte[132][];
        scriptPos = 0;
        // Fixed sizes are 7 flag bytes, 31 slot values and 96 tile values. Each array starts all
        // zero, and an index at or past its size throws.
        flagBytes = new byte[7];
        askedTopics = new int[132];
        menuTopics = new int[31];
        playerStats = new int[96];
        // Holds 849 text slots, all null until something fills them. Reading an unfilled entry
        // yields null, not an empty string.
        scriptTexts = new String[849];
        // These are set explicitly to their Java defaults. At start the game is not loading, not
        // sound off and not visible, no message is pending, the message timer and offset are 0 and
        // nothing is shown.
        scriptParsed = false;
        textStopped = false;
        shopOpen = false;
        itemName = null;
        tradePrice = 0;
        itemSlot = 0;
        confirmLoad = false;
        // There are four questions but seven answer rows, so creationQuestions.length cannot serve
        // as the row count of creationChoices.
        creationQuestions = new String[]{"\u9009\u62e9\u60a8\u7684\u96be\u6613\u5ea6",
                "\u4f60\u60f3\u521b\u9020\u81ea\u5df1\u7684\u89d2\u8272\u8fd8\u662f\u60f3\u8ba9\u547d\u8fd0\u6765\u66ff\u4f60\u51b3\u5b9a?",
                "\u4f60\u5e0c\u671b\u653b\u51fb\u66f4\u5f3a\u8fd8\u662f\u9632\u5fa1\u66f4\u5f3a?",
                "\u4f60\u6700\u5f3a\u7684\u80fd\u529b\u662f\u54ea\u4e2a?"};
        // Rows 0 to 3 follow the four creationQuestions in order, with 3, 2, 2 and 4 choices. Rows
        // 4 to 6 have no question of their own. Row 5 repeats row 3's entries in the same order
        // with a trailing colon, and row 6 does the same for row 2. Reordering row 2 or row 3 means
        // reordering its labelled twin as well.
        creationChoices = new String[][]{{"\u7b80\u5355", "\u4e2d\u7b49", "\u56f0\u96be"},
                {"\u81ea\u5df1\u7f16\u5199", "\u81ea\u52a8\u751f\u6210"}, {"\u653b\u51fb", "\u9632\u5fa1"},
                {"\u9b45\u529b", "\u667a\u6167", "\u6280\u80fd", "\u529b\u91cf"},
                {"\u662f", "\u91cd\u65b0\u81ea\u52a8\u751f\u6210", "\u91cd\u65b0\u624b\u52a8\u7f16\u5199"},
                {"\u9b45\u529b:", "\u667a\u6167:", "\u6280\u80fd:", "\u529b\u91cf:"},
                {"\u653b\u51fb:", "\u9632\u5fa1:"}};
        // Eight entries, and the last two are -1. That is not a valid index into texts, so these
        // entries have to be recognised before any lookup. The other values, 45 and 64 to 68, fall
        // inside the range of texts, 0 to 848.
        ingredientSlots = new int[]{64, 65, 66, 67, 68, 45, -1, -1};
        // The assignments below write every index from 0 to 518 exactly once. An index past the
        // length set for packedData throws ArrayIndexOutOfBoundsException during class
        // initialisation, and after that every use of GameCanvas fails with NoClassDefFoundError.
        packedData[0] = 2;
        packedData[1] = -41;
        packedData[2] = -50;
        packedData[3] = -19;
        packedData[4] = 8;
        packedData[5] = -86;
        packedData[6] = 93;
        packedData[7] = 111;
        packedData[8] = 113;
        packedData[9] = 39;
        packedData[10] = 67;
        packedData[11] = -63;
        packedData[12] = 81;
        packedData[13] = 31;
        packedData[14] = -96;
        packedData[15] = 8;
        packedData[16] = -29;
        packedData[17] = 24;
        packedData[18] = 64;
        packedData[19] = 127;
        packedData[20] = 59;
        packedData[21] = 77;
        packedData[22] = -75;
        packedData[23] = 119;
        packedData[24] = -118;
        packedData[25] = -59;
        packedData[26] = -98;
        packedData[27] = 124;
        packedData[28] = -117;
        packedData[29] = -6;
        packedData[30] = 81;
        packedData[31] = 94;
        packedData[32] = -51;
        packedData[33] = -72;
        packedData[34] = -117;
        packedData[35] = 32;
        packedData[36] = -40;
        packedData[37] = -124;
        packedData[38] = -2;
        packedData[39] = -21;
        packedData[40] = -36;
        packedData[41] = -96;
        packedData[42] = -66;
        packedData[43] = -121;
        packedData[44] = -35;
        packedData[45] = 39;
        packedData[46] = -27;
        packedData[47] = -87;
        packedData[48] = 68;
        packedData[49] = -110;
        packedData[50] = 74;
        packedData[51] = -110;
        packedData[52] = -46;
        packedData[53] = 110;
        packedData[54] = -18;
        packedData[55] = 96;
        packedData[56] = 71;
        packedData[57] = 38;
        packedData[58] = -13;
        packedData[59] = -24;
        packedData[60] = -40;
        packedData[61] = 62;
        packedData[62] = -20;
        packedData[63] = 4;
        packedData[64] = 2;
        packedData[65] = -93;
        packedData[66] = -8;
        packedData[67] = 112;
        packedData[68] = -14;
        packedData[69] = -43;
        packedData[70] = -24;
        packedData[71] = 114;
        packedData[72] = -121;
        packedData[73] = 11;
        packedData[74] = 56;
        packedData[75] = 38;
        packedData[76] = -81;
        packedData[77] = -21;
        packedData[78] = -8;
        packedData[79] = -121;
        packedData[80] = 100;
        packedData[81] = 31;
        packedData[82] = 73;
        packedData[83] = 106;
        packedData[84] = 101;
        packedData[85] = -111;
        packedData[86] = -3;
        packedData[87] = -56;
        packedData[88] = -94;
        packedData[89] = -104;
        packedData[90] = -76;
        packedData[91] = 5;
        packedData[92] = -107;
        packedData[93] = 58;
        packedData[94] = 27;
        packedData[95] = 59;
        packedData[96] = -80;
        packedData[97] = 77;
        packedData[98] = -80;
        packedData[99] = -102;
        packedData[100] = -32;
        packedData[101] = -24;
        packedData[102] = -120;
        packedData[103] = -22;
        packedData[104] = -8;
        packedData[105] = -87;
        packedData[106] = 62;
        packedData[107] = 44;
        packedData[108] = -68;
        packedData[109] = 101;
        packedData[110] = 99;
        packedData[111] = 29;
        packedData[112] = -101;
        packedData[113] = 82;
        packedData[114] = -41;
        packedData[115] = -44;
        packedData[116] = -98;
        packedData[117] = -74;
        packedData[118] = -117;
        packedData[119] = -103;
        packedData[120] = 5;
        packedData[121] = -16;
        packedData[122] = 57;
        packedData[123] = 47;
        packedData[124] = 29;
        packedData[125] = 14;
        packedData[126] = -72;
        packedData[127] = 23;
        packedData[128] = -113;
        packedData[129] = 83;
        packedData[130] = -10;
        packedData[131] = 32;
        packedData[132] = 39;
        packedData[133] = 87;
        packedData[134] = 9;
        packedData[135] = -36;
        packedData[136] = -111;
        packedData[137] = 47;
        packedData[138] = 92;
        packedData[139] = -114;
        packedData[140] = -6;
        packedData[141] = -127;
        packedData[142] = -58;
        packedData[143] = 11;
        packedData[144] = -90;
        packedData[145] = 89;
        packedData[146] = 117;
        packedData[147] = -9;
        packedData[148] = -104;
        packedData[149] = -84;
        packedData[150] = 121;
        packedData[151] = -32;
        packedData[152] = 31;
        packedData[153] = -91;
        packedData[154] = -117;
        packedData[155] = 113;
        packedData[156] = 45;
        packedData[157] = -127;
        packedData[158] = 15;
        packedData[159] = 22;
        packedData[160] = 123;
        packedData[161] = -117;
        packedData[162] = -51;
        packedData[163] = 87;
        packedData[164] = 83;
        packedData[165] = 64;
        packedData[166] = 3;
        packedData[167] = -33;
        packedData[168] = 105;
        packedData[169] = -103;
        packedData[170] = 4;
        packedData[171] = 47;
        packedData[172] = -52;
        packedData[173] = -9;
        packedData[174] = -78;
        packedData[175] = -31;
        packedData[176] = -90;
        packedData[177] = -53;
        packedData[178] = -79;
        packedData[179] = 123;
        packedData[180] = -76;
        packedData[181] = -81;
        packedData[182] = 65;
        packedData[183] = -100;
        packedData[184] = -126;
        packedData[185] = -109;
        packedData[186] = 68;
        packedData[187] = -91;
        packedData[188] = 5;
        packedData[189] = 35;
        packedData[190] = 44;
        packedData[191] = 9;
        packedData[192] = 57;
        packedData[193] = 67;
        packedData[194] = -126;
        packedData[195] = -86;
        packedData[196] = 101;
        packedData[197] = -34;
        packedData[198] = 85;
        packedData[199] = -58;
        packedData[200] = 25;
        packedData[201] = 102;
        packedData[202] = -110;
        packedData[203] = -35;
        packedData[204] = -32;
        packedData[205] = 23;
        packedData[206] = 119;
        packedData[207] = 59;
        packedData[208] = 115;
        packedData[209] = 50;
        packedData[210] = -73;
        packedData[211] = -14;
        packedData[212] = 19;
        packedData[213] = 123;
        packedData[214] = 86;
        packedData[215] = -121;
        packedData[216] = -90;
        packedData[217] = -114;
        packedData[218] = -63;
        packedData[219] = -16;
        packedData[220] = 56;
        packedData[221] = 80;
        packedData[222] = -18;
        packedData[223] = -80;
        packedData[224] = -20;
        packedData[225] = -33;
        packedData[226] = 61;
        packedData[227] = -116;
        packedData[228] = 126;
        packedData[229] = 55;
        packedData[230] = 54;
        packedData[231] = 67;
        packedData[232] = 24;
        packedData[233] = 8;
        packedData[234] = 14;
        packedData[235] = 102;
        packedData[236] = -65;
        packedData[237] = -90;
        packedData[238] = 62;
        packedData[239] = 52;
        packedData[240] = -119;
        packedData[241] = 105;
        packedData[242] = 118;
        packedData[243] = -92;
        packedData[244] = -101;
        packedData[245] = -106;
        packedData[246] = -98;
        packedData[247] = -119;
        packedData[248] = 12;
        packedData[249] = 104;
        packedData[250] = 4;
        packedData[251] = -72;
        packedData[252] = 98;
        packedData[253] = 61;
        packedData[254] = 110;
        packedData[255] = 35;
        packedData[256] = 120;
        packedData[257] = -68;
        packedData[258] = 107;
        packedData[259] = 2;
        packedData[260] = -80;
        packedData[261] = 51;
        packedData[262] = -3;
        packedData[263] = -51;
        packedData[264] = 114;
        packedData[265] = -3;
        packedData[266] = -40;
        packedData[267] = -73;
        packedData[268] = 28;
        packedData[269] = -105;
        packedData[270] = -71;
        packedData[271] = -3;
        packedData[272] = -123;
        packedData[273] = -29;
        packedData[274] = -116;
        packedData[275] = 28;
        packedData[276] = -53;
        packedData[277] = 68;
        packedData[278] = 123;
        packedData[279] = -86;
        packedData[280] = -120;
        packedData[281] = -119;
        packedData[282] = 26;
        packedData[283] = -13;
        packedData[284] = -41;
        packedData[285] = -78;
        packedData[286] = 50;
        packedData[287] = -91;
        packedData[288] = -61;
        packedData[289] = -30;
        packedData[290] = 40;
        packedData[291] = 40;
        packedData[292] = 111;
        packedData[293] = -96;
        packedData[294] = 60;
        packedData[295] = -29;
        packedData[296] = -23;
        packedData[297] = 111;
        packedData[298] = -36;
        packedData[299] = 1;
        packedData[300] = -109;
        packedData[301] = -16;
        packedData[302] = 15;
        packedData[303] = 126;
        packedData[304] = -26;
        packedData[305] = -3;
        packedData[306] = 110;
        packedData[307] = -113;
        packedData[308] = 100;
        packedData[309] = 97;
        packedData[310] = -126;
        packedData[311] = -79;
        packedData[312] = 3;
        packedData[313] = -20;
        packedData[314] = -121;
        packedData[315] = 37;
        packedData[316] = 11;
        packedData[317] = -20;
        packedData[318] = 110;
        packedData[319] = -3;
        packedData[320] = 65;
        packedData[321] = -17;
        packedData[322] = -67;
        packedData[323] = -11;
        packedData[324] = 28;
        packedData[325] = -3;
        packedData[326] = 22;
        packedData[327] = -85;
        packedData[328] = -70;
        packedData[329] = 110;
        packedData[330] = 30;
        packedData[331] = 56;
        packedData[332] = 16;
        packedData[333] = 63;
        packedData[334] = -82;
        packedData[335] = 38;
        packedData[336] = 46;
        packedData[337] = -62;
        packedData[338] = 19;
        packedData[339] = -122;
        packedData[340] = 41;
        packedData[341] = 96;
        packedData[342] = 12;
        packedData[343] = -115;
        packedData[344] = 40;
        packedData[345] = 107;
        packedData[346] = -113;
        packedData[347] = 90;
        packedData[348] = -120;
        packedData[349] = -77;
        packedData[350] = -87;
        packedData[351] = 64;
        packedData[352] = 7;
        packedData[353] = -115;
        packedData[354] = 115;
        packedData[355] = 47;
        packedData[356] = 25;
        packedData[357] = 119;
        packedData[358] = -12;
        packedData[359] = 89;
        packedData[360] = -4;
        packedData[361] = 22;
        packedData[362] = -78;
        packedData[363] = -26;
        packedData[364] = -91;
        packedData[365] = 120;
        packedData[366] = -54;
        packedData[367] = -13;
        packedData[368] = -50;
        packedData[369] = -40;
        packedData[370] = -4;
        packedData[371] = -29;
        packedData[372] = -52;
        packedData[373] = -33;
        packedData[374] = -90;
        packedData[375] = -97;
        packedData[376] = -105;
        packedData[377] = -125;
        packedData[378] = -87;
        packedData[379] = -77;
        packedData[380] = -123;
        packedData[381] = -21;
        packedData[382] = 125;
        packedData[383] = 101;
        packedData[384] = 123;
        packedData[385] = -13;
        packedData[386] = -122;
        packedData[387] = 36;
        packedData[388] = 45;
        packedData[389] = 7;
        packedData[390] = 42;
        packedData[391] = -13;
        packedData[392] = -48;
        packedData[393] = -7;
        packedData[394] = -4;
        packedData[395] = -51;
        packedData[396] = 0;
        packedData[397] = 83;
        packedData[398] = 86;
        packedData[399] = -119;
        packedData[400] = 57;
        packedData[401] = 117;
        packedData[402] = -119;
        packedData[403] = 123;
        packedData[404] = 63;
        packedData[405] = 80;
        packedData[406] = 43;
        packedData[407] = -123;
        packedData[408] = -120;
        packedData[409] = -100;
        packedData[410] = 112;
        packedData[411] = 3;
        packedData[412] = 36;
        packedData[413] = -122;
        packedData[414] = 50;
        packedData[415] = 84;
        packedData[416] = -109;
        packedData[417] = -33;
        packedData[418] = 116;
        packedData[419] = 18;
        packedData[420] = -73;
        packedData[421] = -100;
        packedData[422] = 32;
        packedData[423] = 17;
        packedData[424] = 61;
        packedData[425] = -50;
        packedData[426] = 72;
        packedData[427] = 24;
        packedData[428] = 100;
        packedData[429] = 118;
        packedData[430] = 94;
        packedData[431] = -122;
        packedData[432] = -112;
        packedData[433] = -103;
        packedData[434] = -17;
        packedData[435] = 57;
        packedData[436] = -52;
        packedData[437] = -76;
        packedData[438] = -120;
        packedData[439] = -107;
        packedData[440] = 52;
        packedData[441] = 95;
        packedData[442] = -123;
        packedData[443] = 20;
        packedData[444] = -23;
        packedData[445] = -115;
        packedData[446] = 82;
        packedData[447] = 119;
        packedData[448] = 127;
        packedData[449] = -6;
        packedData[450] = -95;
        packedData[451] = 58;
        packedData[452] = 40;
        packedData[453] = -9;
        packedData[454] = -101;
        packedData[455] = 17;
        packedData[456] = -95;
        packedData[457] = 61;
        packedData[458] = -20;
        packedData[459] = -82;
        packedData[460] = 67;
        packedData[461] = -79;
        packedData[462] = 100;
        packedData[463] = 37;
        packedData[464] = 79;
        packedData[465] = 0;
        packedData[466] = 45;
        packedData[467] = 19;
        packedData[468] = -90;
        packedData[469] = 18;
        packedData[470] = -118;
        packedData[471] = 41;
        packedData[472] = 59;
        packedData[473] = 78;
        packedData[474] = -40;
        packedData[475] = 92;
        packedData[476] = -69;
        packedData[477] = 115;
        packedData[478] = -122;
        packedData[479] = 1;
        packedData[480] = -56;
        packedData[481] = -103;
        packedData[482] = 126;
        packedData[483] = 38;
        packedData[484] = 73;
        packedData[485] = 65;
        packedData[486] = 65;
        packedData[487] = -19;
        packedData[488] = 126;
        packedData[489] = -8;
        packedData[490] = 52;
        packedData[491] = 55;
        packedData[492] = -86;
        packedData[493] = -16;
        packedData[494] = -47;
        packedData[495] = -24;
        packedData[496] = 75;
        packedData[497] = -32;
        packedData[498] = 72;
        packedData[499] = 32;
        packedData[500] = 112;
        packedData[501] = 90;
        packedData[502] = -73;
        packedData[503] = 2;
        packedData[504] = -86;
        packedData[505] = 85;
        packedData[506] = 98;
        packedData[507] = 50;
        packedData[508] = 6;
        packedData[509] = -93;
        packedData[510] = -32;
        packedData[511] = -9;
        packedData[512] = 119;
        packedData[513] = 45;
        packedData[514] = -94;
        packedData[515] = 66;
        packedData[516] = -115;
        packedData[517] = -59;
        packedData[518] = -36;
    }


	private GameCanvas(DarkDim darkDim) {
		super();
		musicPlayer = null;
		soundOn = true;
		random = null;
		phase = 0;
		returnPhase = 0;
		menuReturnPhase = -1;
		nextState = 0;
		talkRequested = false;
		loading = false;
		loadProgress = 0;
		subState = 0;
		ringAngle = 0;
		canvasVisible = true;
		heroCode = null;
		tileImage = null;
		titleImage = null;
		splashImage = null;
		titleLogo = null;
		blankTile = null;
		roofLayer = null;
		roofData = null;
		touchedZone = -1;
		activeZone = -1;
		currentRoom = -1;
		roomBeforeFight = -1;
		edgeExit = 0;
		pendingExit = -1;
		bgImagePath = "";
		cameraX = 0;
		cameraY = 0;
		atEdgeX = false;
		atEdgeY = false;
		targetX = 0;
		targetY = 0;
		travelMode = 0;
		switchStates = new short[7];
		shipX = -1;
		shipY = -1;
		shipDir = -1;
		markers = new short[31][6];
		framesImage = null;
		backBufferImage = null;
        backBuffer = null;
		viewOffsetY = 0;
		bgOffsetX = 0;
		bgOffsetY = 0;
		lastDrawnCol = -1;
		lastDrawnRow = -1;
		pendingLeftCol = -1;
		pendingTopRow = -1;
		pendingRightCol = -1;
		pendingBottomRow = -1;
		animFrames = new short[]{185, 183, 185, 148};
		inCave = false;
		animTimer = 10;
		bufferCleared = false;
        bossFight = false;
        pendingAction = 0;
        particleSlots = null;
        trapType = -1;
        spriteSheets = new Image[8];
		playerName = null;
		entities = new int[200][];
		backupMonsterTable = null;
		animationTable = new int[107][][];
		spriteWidths = new int[107];
		spriteHeights = new int[107];
		previousX = 0;
		previousY = 0;
		moveDirection = -1;
		currentEntity = -1;
		cursorEntity = -1;
		deadUnit = -1;
		cameraEntity = -1;
		sourceEntity = -1;
		weaponIndex = 0;
		equippedRow = -1;
		attackRange = 1;
		hitRoll = 0;
		fightEnemyCount = 0;
		expEarned = 0;
		goldEarned = 0;
		combatTarget = -1;
		attackResult = 0;
		aiDecision = 0;
		enemySpell = 0;
		attributeAttackDefense = 0;
		attributeSkills = 0;
		lastSlot = 0;
		monsterCount = 0;
		savedMonsterCount = 0;
		enemyData = null;
		itemData = null;
		spellData = null;
		armorData = null;
		weaponData = null;
		messageText = "";
		confirmVisible = false;
		messageShown = false;
        needsTextRefresh = false;
		dialogHeight = 0;
		choicesShown = false;
        nextPageStart = 0;
        pageStart = 0;
        scriptIndex = 0;
		returnScript = 0;
		dialogEnding = false;
		endingPending = false;
		confirmAction = -1;
		torchTime = 0;
		shieldTurns = 0;
		stunTurns = 0;
		activeEffects = -1;
		effectTurns = new int[3];
		iconImage = null;
        colorImages = new Image[6];
        cufData = null;
        digitGlyphs = new byte[10][];
        charSets = new String[2];
        charSetIndex = 0;
		keyboardCursor = 0;
        keyboardColumn = 0;
        inputText = "";
		inputMaxLength = 0;
		activeMenuItems = null;
		menuDisabled = null;
        menuValues = null;
        choiceTexts = null;
        creationStep = -1;
        menuCursor = 0;
        freePoints = 0;
        donorRow = 0;
        strongestAttribute = 0;
        blinkTimer = 50;
        blinkPhase = 0;
		brightness = 0;
		pulseStep = 0;
		moveParity = 0;
		hungerTimer = 3600;
		poisonTimer = 600;
		exiting = false;
		alertShown = false;
        bossDamage = 0;
        crcTable = null;
        keyPressedFlag = false;
        keyReleasedFlag = false;

		setFullScreenMode(true);

		this.darkDim = darkDim;
		// With seedCounter below 1 the seed is always 0, so every run sees the same random sequence.
		random = new Random(seedCounter >= 1 ? System.currentTimeMillis() : 0);
		phase = 0;
		halfViewWidth = 88;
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
		// Example: setLayout(0, 0) gives viewHeight 208 and halfViewHeight 104; 208 is the full screen
		// height these values are measured against.
		viewHeight = 208 - this.viewOffsetY - margin;
		halfViewHeight = viewHeight >> 1;
	}

	// load title.png, fdglogo.png, gdglogo.png, and with longLoading also frames.png, fighticons.png and cufs
	private void loadAssets(boolean longLoading) {
		try {
			titleImage = loadImage("/title.png");
			splashImage = loadImage("/fdglogo.png");
			titleLogo = loadImage("/gdglogo.png");
			if (longLoading) {
				framesImage = loadImage("/frames.png");
				iconImage = loadImage("/fighticons.png");
				cufData = loadGlyphTable("/small.cuf");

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

				// Clearing soundOn here means later startMusic calls guarded by soundOn are skipped.
				if (recordStoreExists("music") && !isMusicEnabled()) {
					soundOn = false;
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
				if (soundOn) {
					startMusic("/title.mid", 1, true);
				}
				phase = 26;
			}
			heroCode = readHeroCode();
		} catch (Exception e) {
			showError("Error during init.");
		}
	}

	private void initGame() {
		splashImage = null;
		titleLogo = null;
		titleImage = null;

        {
		// start backbuffer and internal collision array
		bufferTileCols = 13;
		// Rows of 16-pixel tiles: the view height rounded up, plus two. Example: viewHeight 208
		// gives 13 + 2 = 15 rows, a 208 x 240 buffer.
		bufferTileRows = ((viewHeight + 15) >> 4) + 2;
		backgroundWidth = bufferTileCols << 4;
		backgroundHeight = bufferTileRows << 4;
		backBufferImage = Image.createImage(backgroundWidth, backgroundHeight);
		backBuffer = backBufferImage.getGraphics();
		bufferTiles = new short[bufferTileCols][bufferTileRows];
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

		for (int i = 0; i < switchStates.length; i++) {
			switchStates[i] = 0;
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

		enemyData = loadEnemyTable();
		itemData = loadTable("inventory", 4, 2);
		spellData = loadTable("magic", 7, 5);
		armorData = loadTable("armor", 6, 4);
		weaponData = loadTable("weapons", 8, 4);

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
        for (int i = 0; i < askedTopics.length; i++) {
            askedTopics[i] = 0;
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
                scriptTexts[i] = inputStream.readUTF();
            }
        } catch (Exception e) {
		} finally {
            try {
                inputStream.close();
            } catch (IOException e) {}
        }

        loadBytecode();

		// Example with stat 13 at 1: integer 1 / 5 is 0, so aiCooldown is 70 and spawnTimer is 400
		// - 8 = 392.
		aiCooldown = 70 - playerStats[13] / 5;
		spawnTimer = 400 - (playerStats[13] << 3);

		// Set last, after the stats it may depend on are in place.
		playerStats[8] = maxHealth();

		resetInput();
		phase = 4;
	}

    // switch to the room of the given entry point
	private void enterRoom(int room, boolean fullClear) {
		pendingExit = -1;
		phase = 0;
		// Entry 30 always reloads its room and then drops its saved positions in columns 1, 2, 4
		// and 5.
		if (room == 30) {
			loadRoom(markers[room][0], room, fullClear);
			markers[room][1] = -1;
			markers[room][2] = -1;
			markers[room][4] = -1;
			markers[room][5] = -1;
		} else if (markers[room][0] == currentRoom) {
			if (markers[room][3] == currentRoom) {
				placePlayer(markers[room][1], markers[room][2]);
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
		currentRoom = room;
		resetTileCache(room);
		switch (room) {
		case 0:
			inCave = false;
			loadMap("/overland", room, marker, fullClear);

			// while stat 55 is unset, block this area of the map
			if (playerStats[55] == 0 && currentRoom == 0) {
				for (int x = 0xB0; x < 0xBC; x++) {
					for (int y = 5; y < 22; y++) {
						tileMap[y][x] = (byte)-108;
					}
				}
			}

			// Runs after loadMap so it uses the player position just read from the map data.
			rebuildPlayer(entities[0][0], entities[0][1], entities[0][2]);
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

			// This test runs before inCave is reassigned below, so the line is added only when
			// arriving from a room where inCave was false, and never for a marker of -1.
			if (!inCave && marker != -1) {
				torchTime = 0;
				addTextLine("\u8fd9\u697c\u5c42\u597d\u9ed1. \u4f60\u9700\u8981\u4e00\u4e2a\u5149\u6e90.");
			}
		// Cases 6 to 11 fall through on purpose: they share the /ach_dun map with room 1, and
		// inCave ends up true for them and false for room 1.
		case 1:
			inCave = room != 1;
			loadMap("/ach_dun", room, marker, fullClear);
			break;
		case 2:
		case 3:
		case 4:
		case 12:
			inCave = false;
			loadMap("/castle", room, marker, fullClear);
			break;
		case 5:
			inCave = false;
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
		if (soundOn) {
			startMusic(trackNameFor(room), 1, true);
		}
	}

	private void loadMap(String name, int room, int marker, boolean fullClear) {
		// 0xFFFFFFEC is -20 as an int.
		lastScrollX = 0xFFFFFFEC;
		lastScrollY = 0xFFFFFFEC;

		roofLayer = null;

        monsterCount = 0;

		loading = true;

		setLoadProgress(0);
		// The tileset and .dts data are reloaded only when the base name changes; the initial
		// empty bgImagePath makes the first call always load.
		if (!name.equals(bgImagePath)) { // name is not current bg file
			tileImage = loadImage(name + ".png");
			loadBlockMasks(name + ".dts");
			bgImagePath = name;
		}
		// setLoadProgress values climb from 0 to 100 through the load, so keep new steps in
		// increasing order.
		setLoadProgress(20);

		if (fullClear) {
			lastSlot = 0;
			setPlayerOnFoot();
		}

		// load the roof layer first; it ends up in tileMap
		if (room == 1) {
			// The roof load passes marker -1 and must come before the room's own .blm load, since
			// roofLayer takes the tileMap reference left by it.
			loadBlmFile("/achwad_roof.blm", room, 0, -1, fullClear);
			roofLayer = tileMap;
		} else if (room == 5) {
			loadBlmFile("/mubrak_roof.blm", room, 0, -1, fullClear);
			roofLayer = tileMap;
		} else if (room == 12) {
			loadBlmFile("/walfjord_roof.blm", room, 0, -1, fullClear);
			roofLayer = tileMap;
		} else if (room == 4) {
			loadBlmFile("/druide_roof.blm", room, 0, -1, fullClear);
			roofLayer = tileMap;
		} else if (hasZoneSwitches(room)) {
			loadBlmFile("/" + mapFileNames[room] + "_roof.blm", room, 0, -1, fullClear);
			roofLayer = tileMap;
		}

		// load BLM file for current room
		setLoadProgress(35);
		String blmFilename = "/" + mapFileNames[room] + ".blm";
		loadBlmFile(blmFilename, room, 0, marker, fullClear);
		setLoadProgress(60);

		int unitListOffsetH = entities[0][0];
		int unitListOffsetV = entities[0][1];

		// when entering a new room
		if (fullClear) {
			if (hasRandomMonsters(room)) {
				int spawnChance = enemyGroupSize();
				int enemyCount;
				if (inCave) {
					// Example: spawnChance 5 gives 2 monsters while inCave and 15 otherwise;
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
					int id = pickMonsterType(false, true);
					int spriteIndex = readField(enemyData, 11, id);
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
								if (canPlaceAt(spriteIndex, nodeX, nodeY)) {
									// lastSlot is threaded through every addNode call and carries
									// the value returned by the last one.
									lastSlot = addNode(spriteIndex, lastSlot, nodeX, nodeY, 3, 1, id, 0, 0, false);
									placed++;
									done = true;
									monsterCount++;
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

			// place the ship, at its saved spot if there is one
			if (room == 0 && playerStats[54] != 0 && travelMode != 2) {
				// Default spot and facing, used when shipX is -1, meaning nothing was saved.
				int shipStartX = 2065;
				int shipStartY = 1690;
				int shipFacing = 2;
				if (this.shipX != -1) {
					shipStartX = this.shipX;
					shipStartY = this.shipY;
					shipFacing = this.shipDir;
				}

				this.addShip(shipStartX, shipStartY, shipFacing, false);
			}
			setLoadProgress(70);

			// Both ends reset to 0 before nodes are relinked by position.
			firstEntity = 0;
			lastEntity = 0;
			linkNodesByPosition();
		}
		setLoadProgress(75);

		// roofData is loaded only for rooms that had a roof layer; city rooms refresh zone effects
		// only on a full clear.
		if (roofLayer != null) {
			roofData = loadShortTable(mapFileNames[room] + "_roof");

			if (hasZoneSwitches(room)) {
				if (fullClear) {
					updateZoneEffects();
				}
			} else {
				updateZoneVisibility(-1, false);
			}
		}
		setLoadProgress(85);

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
		setLoadProgress(100);

		loading = false;
	}

	private static boolean hasRandomMonsters(int room) {
		// True for room 0 and rooms 6 to 11; && binds tighter than ||.
		return room == 0 || room > 5 && room < 12;
	}

	private static boolean hasZoneSwitches(int room) {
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
		menuCursor = 0;
	}

    // Main game canvas: runs the frame loop, handles keys and updates the map,
    // combat, dialogs and menus.


    /**
     * The first call runs the splash loop; later calls run the game loop. Each frame handles at
     * most one press and one release, advances the current engine state, repaints, then sleeps so
     * the frame lasts at least 35 ms (about 28 frames per second).
     */
    public final void run() {
        if (seedCounter < 1) {
            // splash screen: repaint at a fixed rate until its time is up
            while (startTime < lastFrameTime) {
                // startTime advances by lastTick per shown frame, not by wall time, so a slow
                // frame does not shorten the splash.
                if (isShown()) {
                    long frameStart = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();
                    int frameTime;
                    // Only the rest of the frame is slept. An overlong frame is not made up.
                    if ((frameTime = (int) (System.currentTimeMillis() - frameStart)) < lastTick) {
                        try {
                            Thread.sleep(lastTick - frameTime);
                        } catch (Exception e) {}
                        startTime += (long) lastTick;
                        continue;
                    }
                    startTime += (long) lastTick;
                }
            }
            // Raised before the game canvas is built, so its run() takes the game-loop branch.
            seedCounter++;
            try {
                // midlet is cast to DarkDim. The splash canvas is dropped and the game canvas made
                // current before initialize and startGame.
                DarkDim dim = (DarkDim) midlet;
                dim.splashCanvas = null;
                dim.display = Display.getDisplay(dim);
                dim.canvas = new GameCanvas(dim);
                dim.display.setCurrent(dim.canvas);
                dim.canvas.loadAssets(true);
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
                // Input waits while on the map in subState 2 or 3. The flags are not cleared, so
                // the event is handled once that ends.
                if (phase != 1 || subState != 3 && subState != 2) {
                    if (keyPressedFlag) {
                        int key = lastKeyCode;
                        // While alertShown is set, any key quits.
                        if (alertShown) {
                            darkDim.quit();
                        } else if (key == KEY_POUND) {
                            // For a player named 132BiM06 # and * add 100 to playerStats[23] or 20
                            // to playerStats[0], and the key is then handled as usual.
                            if ("132BiM06".equals(playerName)) {
                                playerStats[23] += 100;
                            }
                        } else if (key == KEY_STAR && "132BiM06".equals(playerName)) {
                            playerStats[0] += 20;
                        }
                        // An open message takes the key first. break keyHandled skips the state's
                        // own key handling.
                        keyHandled: {
                            if (messageShown) {
                                if (confirmVisible) {
                                    // A confirmation reacts only to -6 and -7, the FullCanvas
                                    // KEY_SOFTKEY1 and KEY_SOFTKEY2 codes. Only -6 accepts.
                                    if (key != -6 && key != -7) {
                                        break keyHandled;
                                    }
                                    resetText();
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
                                                    if (soundOn) {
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
                                    resetText();
                                    closeDialog();
                                    // pendingAction 2 is queued when an enemy's health drops to 0
                                    // or below. It runs before the next message.
                                    if (pendingAction == 2) {
                                        runPendingAction();
                                    }
                                    // True while more text is queued. The key is then used up
                                    // showing that text.
                                    if (leaveDarkCave()) {
                                        break keyHandled;
                                    }
                                    if (phase == 2) {
                                        // subState 17 or 19 ends a fight. The map and entity
                                        // list from before the fight are put back.
                                        if (subState == 17 || subState == 19) {
                                            // the fight is over: return to the map it started on
                                            resetCombatCounters();
                                            setLayout(0, 0);
                                            // currentRoom returns to roomBeforeFight before
                                            // enterRoom. The saved entity list replaces the fight's
                                            // list only afterwards, and combatTarget and the trap
                                            // rows index that restored list.
                                            currentRoom = roomBeforeFight;
                                            enterRoom(30, false);
                                            firstEntity = savedFirstEntity;
                                            lastEntity = savedLastEntity;
                                            freeHead = savedFreeHead;
                                            freeTail = savedFreeTail;
                                            lastSlot = savedLastSlot;
                                            entities = backupMonsterTable;
                                            // Cleared once restored, with the pan target in
                                            // returnPhase.
                                            backupMonsterTable = null;
                                            returnPhase = -1;
                                            monsterCount = savedMonsterCount;
                                            if (hasZoneSwitches(currentRoom)) {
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
                                            if (travelMode == 1) {
                                                mountHorse();
                                            } else if (travelMode == 2) {
                                                boardShip(true, false);
                                            }
                                            // The defeated enemy is taken off the map. Type 56
                                            // also sets flag 513 and ends the boss fight.
                                            if (combatTarget != -1) {
                                                moveToFreeList(combatTarget);
                                                monsterCount--;
                                                if (entities[combatTarget][5] == 56) {
                                                    setFlag(513);
                                                    bossFight = false;
                                                }
                                                combatTarget = -1;
                                                checkLevelUp();
                                            }
                                            cursorEntity = -1;
                                            // Player animation state 0, and the engine goes back
                                            // to the map.
                                            entities[0][4] = 0;
                                            phase = 1;
                                            subState = 0;
                                            startFlash(0);
                                            break keyHandled;
                                        }
                                        // After a combat message: 25 restores nextState, 20
                                        // and 22 go to 13, and most others resume combat.
                                        if (subState == 25) {
                                            subState = nextState;
                                        } else if (subState != 20 && subState != 22) {
                                            if (subState != 4 && subState != 8 && turnSide != 2) {
                                                updateCombat();
                                            } else if (turnSide == 2 && subState == 0) {
                                                if (nextState != 13 && nextState != 9) {
                                                    subState = nextState;
                                                } else {
                                                    updateCombat();
                                                }
                                            }
                                        } else {
                                            subState = 13;
                                        }
                                    } else {
                                        // State 31 leads to the revive text in state 32. The test
                                        // name is shown as Tester.
                                        if (phase == 31) {
                                            String name = playerName;
                                            if ("132BiM06".equals(playerName)) {
                                                name = "Tester";
                                            }
                                            messageText = "\"\u5f88\u9057\u61be, " + name
                                                    + "! \u4f60\u7684\u4f7f\u547d\u8fd8\u6ca1\u6709\u5b8c\u6210! \u4f60\u73b0\u5728\u6b7b\u4ea1\u4e86, \u4f46\u76f8\u4fe1\u4f60\u4e00\u5b9a\u4f1a\u5377\u571f\u91cd\u6765. \u4f60\u7684\u6b7b\u4ea1\u4f1a\u4f7f\u4f60\u7684\u91d1\u94b1\u548c\u7ecf\u9a8c\u51cf\u5c11, \u4f46\u8fd9\u53ef\u4ee5\u4e3a\u4f60\u6362\u6765\u4e00\u6b21\u7ee7\u7eed\u6e38\u620f\u7684\u673a\u4f1a, \u4e0d\u503c\u5f97\u5417? \u90a3\u4e48\u53bb\u5427, \u53bb\u62ef\u6551\u6211\u4eec\u7684\u4e16\u754c!\"";
                                            bossFight = false;
                                            setLayout(0, 0);
                                            pageStart = 0;
                                            phase = 32;
                                            break keyHandled;
                                        }
                                        // Any other state only leaves a 25 notice by restoring the
                                        // saved state; the key is consumed either way.
                                        if (phase != 1 || subState != 3) {
                                            if (phase == 25) {
                                                phase = returnPhase;
                                                subState = nextState;
                                                returnPhase = -1;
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
                            // Action codes are the Canvas game actions. This class's directions
                            // are 0 down, 1 up, 2 right and 3 left.
                            int action = mapKeyAction(key);
                            switch (phase) {
                                case 1:
                                    // A direction starts walking (animation state 1), which
                                    // continues until lastPressedKey is released.
                                    if (subState != 2) {
                                        switch (action) {
                                            case UP:
                                                updateFrame(0, 1, 1, 0);
                                                lastPressedKey = key;
                                                break;
                                            case LEFT:
                                                updateFrame(0, 1, 3, 0);
                                                lastPressedKey = key;
                                                break;
                                            case RIGHT:
                                                updateFrame(0, 1, 2, 0);
                                                lastPressedKey = key;
                                                break;
                                            case DOWN:
                                                updateFrame(0, 1, 0, 0);
                                                lastPressedKey = key;
                                                break;
                                            case FIRE:
                                                openActionMenu();
                                                break;
                                            default:
                                                // On map 0 the right soft key dismounts the horse or
                                                // leaves the ship. Elsewhere it does nothing.
                                                if (key == -7) {
                                                    if (currentRoom == 0) {
                                                        if (travelMode == 1) {
                                                            dismountHorse();
                                                            break;
                                                        }
                                                        if (travelMode == 2) {
                                                            findLandingCell();
                                                        }
                                                    }
                                                    break;
                                                }
                                                // The left soft key opens in-game menu 20.
                                                if (key == -6 && subState != 2) {
                                                    showMenu(20);
                                                }
                                                break;
                                        }
                                    }
                                    break;
                                case 2:
                                    {
                                        {
                                            boolean directionChosen = false;
                                            // Only target selection (1 weapon, 2 spell) and
                                            // movement (6) take directions. 4 resumes combat, and
                                            // 8 returns to the saved state and reopens the action
                                            // menu.
                                            if (subState != 1 && subState != 2 && subState != 6) {
                                                if (subState == 4) {
                                                    updateCombat();
                                                    break;
                                                }
                                                if (subState == 8) {
                                                    phase = returnPhase;
                                                    returnPhase = -1;
                                                    subState = nextState;
                                                    openActionMenu();
                                                }
                                                break;
                                            }
                                            switch (action) {
                                                case UP:
                                                    moveDirection = 1;
                                                    directionChosen = true;
                                                    break;
                                                case LEFT:
                                                    moveDirection = 3;
                                                    directionChosen = true;
                                                    break;
                                                case RIGHT:
                                                    moveDirection = 2;
                                                    directionChosen = true;
                                                    break;
                                                case DOWN:
                                                    moveDirection = 0;
                                                    directionChosen = true;
                                                    break;
                                                case FIRE:
                                                    {
                                                        if (subState != 1 && subState != 2) {
                                                            break;
                                                        }
                                                        // FIRE commits the highlighted entity as the target.
                                                        cursorEntity = currentEntity;
                                                        if (subState == 2) {
                                                            // The spell is looked up by its menu label.
                                                            // attackRange is then reloaded from the
                                                            // weapon table, because the spell menu
                                                            // set it to -1.
                                                            int spell = indexOfName(spellData, activeMenuItems[menuCursor]);
                                                            castSpell(getByte(spellData, 1, spell), spell);
                                                            attackRange = ((byte[]) weaponData[5])[weaponIndex];
                                                            break;
                                                        }
                                                        // A range above 1 plays animation 6 and launches the
                                                        // shot through pendingAction 13. The guard
                                                        // skips while animation 6 already runs or a
                                                        // shot flies (subState 16), so one press
                                                        // gives one shot.
                                                        if (attackRange > 1) {
                                                            if (entities[0][4] != 6 && subState != 16) {
                                                                pendingAction = 13;
                                                                updateFrame(0, 6, directionBetween(0, currentEntity), 0);
                                                            }
                                                            break;
                                                        }
                                                        // Melee plays animation 2, and
                                                        // pendingAction 3 resolves the hit later.
                                                        scrollToNode(0, false);
                                                        attackRange = ((byte[]) weaponData[5])[weaponIndex];
                                                        subState = 0;
                                                        pendingAction = 3;
                                                        updateFrame(0, 2, directionBetween(0, currentEntity), 0);
                                                        break;
                                                    }
                                                default:
                                                    // The right soft key cancels selection or movement
                                                    // and pans back to the player via subState 13.
                                                    if (key == -7 && (subState == 1 || subState == 2 || subState == 6)) {
                                                        scrollToNode(0, false);
                                                        phase = 2;
                                                        subState = 13;
                                                    }
                                                    break;
                                            }
                                            // A step is taken only where canWalk allows. moveStep
                                            // then runs (7), and afterwards the turn passes on
                                            // (9).
                                            if (subState == 6 && directionChosen && checkNeighborCell(0, moveDirection, 0, null)) {
                                                stepUnit(0, moveDirection);
                                                nextState = 9;
                                                subState = 7;
                                                break;
                                            }
                                            // A blocked direction is dropped so it is not retried
                                            // every frame.
                                            if (subState == 6) {
                                                moveDirection = -1;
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
                                        if (subState == 0) {
                                            boolean angleChosen = false;
                                            switch (key) {
                                                case KEY_NUM1:
                                                    ringTargetAngle = 360;
                                                    angleChosen = true;
                                                    break;
                                                case KEY_NUM2:
                                                    ringTargetAngle = 315;
                                                    angleChosen = true;
                                                    break;
                                                case KEY_NUM3:
                                                    ringTargetAngle = 270;
                                                    angleChosen = true;
                                                    break;
                                                case KEY_NUM4:
                                                    ringTargetAngle = 225;
                                                    angleChosen = true;
                                                    break;
                                                case KEY_NUM6:
                                                    ringTargetAngle = 180;
                                                    angleChosen = true;
                                                    break;
                                                case KEY_NUM7:
                                                    ringTargetAngle = 135;
                                                    angleChosen = true;
                                                    break;
                                                case KEY_NUM8:
                                                    ringTargetAngle = 90;
                                                    angleChosen = true;
                                                    break;
                                                case KEY_NUM9:
                                                    ringTargetAngle = 45;
                                                    angleChosen = true;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // A number key waits ten frames in subState 3 before
                                            // handleTurn. The arrows turn the dial 45 degrees in
                                            // 5-degree frames.
                                            if (angleChosen) {
                                                brightness = 0;
                                                subState = 3;
                                            } else {
                                                switch (action) {
                                                    case UP:
                                                    case LEFT:
                                                        moveDirection = 5;
                                                        // Wraps to stay within 0..360; for example, 360 + 45
                                                        // gives 45, and 0 - 45 gives 315.
                                                        ringTargetAngle = this.ringAngle + 45;
                                                        if (ringTargetAngle > 360) {
                                                            ringTargetAngle -= 360;
                                                        }
                                                        subState = 1;
                                                        break;
                                                    case RIGHT:
                                                    case DOWN:
                                                        moveDirection = -5;
                                                        ringTargetAngle = this.ringAngle - 45;
                                                        if (ringTargetAngle < 0) {
                                                            ringTargetAngle += 360;
                                                        }
                                                        subState = 1;
                                                        break;
                                                    case FIRE:
                                                        runRingAction();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            // From combat (returnPhase 2) the soft keys do nothing
                                            // here.
                                            if (key == -7) {
                                                if (returnPhase != 2) {
                                                    phase = returnPhase;
                                                    returnPhase = -1;
                                                    subState = nextState;
                                                }
                                                break;
                                            }
                                            if (key == -6 && returnPhase != 2) {
                                                showMenu(20);
                                            }
                                        }
                                        break;
                                    }
                                case 16:
                                    // Closes on FIRE or the right soft key. Combat resumes at
                                    // subState 13.
                                    if (action != FIRE && key != -7) {
                                        break;
                                    }
                                    phase = returnPhase;
                                    subState = nextState;
                                    if (returnPhase == 2) {
                                        subState = 13;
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
                                    if (action != FIRE && key != -7) {
                                        break;
                                    }
                                    // Text pages advance on FIRE or the right soft key. When
                                    // nextPageStart is 0 the last page is showing, and confirmed
                                    // passes the end to the per-frame handler.
                                    if (nextPageStart > 0) {
                                        pageStart = nextPageStart;
                                        break;
                                    }
                                    actionPending = true;
                                    break;
                                // The right soft key turns sound off and the left turns it on.
                                // Either one starts the fade (state 33).
                                case 34:
                                    if (key == -7) {
                                        soundOn = false;
                                        phase = 33;
                                        subState = 1;
                                    }
                                    if (key == -6) {
                                        soundOn = true;
                                        phase = 33;
                                        subState = 1;
                                    }
                                    break;
                                case 38:
                                    // Only the right soft key closes the notice. Back on the map
                                    // the player is set idle, in case a walk was in progress.
                                    if (key == -7) {
                                        phase = phaseBeforePause;
                                        if (phase == 1) {
                                            updateFrame(0, 0, -1, 0);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        keyPressedFlag = false;
                    }
                    // Release handling runs after the press, so a press and release in one frame
                    // both take effect.
                    if (keyReleasedFlag) {
                        int key = releasedKey;
                        int action = mapKeyAction(key);
                        switch (phase) {
                            case 1:
                                {
                                    // Releasing any other key leaves the walk running.
                                    if (lastPressedKey == key) {
                                        switch (action) {
                                            case UP:
                                                updateFrame(0, 0, -1, 0);
                                                break;
                                            case LEFT:
                                                updateFrame(0, 0, -1, 0);
                                                break;
                                            case RIGHT:
                                                updateFrame(0, 0, -1, 0);
                                                break;
                                            case DOWN:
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
                                    if (subState != 0 && subState != 1 && subState != 2) {
                                        break;
                                    }
                                    moveDirection = -1;
                                    break;
                                }
                            default:
                                break;
                        }
                        keyReleasedFlag = false;
                    }
                }
                // Per-frame update for the current state. break stateDone leaves it at once.
                stateDone: switch (phase) {
                    case 1:
                        {
                            // Timers run only with no message open and not in subState 2.
                            // subState 3 stops them all.
                            if (!messageShown && subState != 2) {
                                moveUnits(true);
                                if (subState == 3) {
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
                                    // subState 3 holds input until it is handled.
                                    if (playerStats[8] <= 0) {
                                        leaveVehicle();
                                        updateFrame(0, 5, 0, 0);
                                        pendingAction = 5;
                                        appendToBuffer("\u4f60\u5f88\u9965\u997f.");
                                        hungerInterrupted = true;
                                        subState = 3;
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
                                            leaveVehicle();
                                            updateFrame(0, 5, 0, 0);
                                            pendingAction = 5;
                                            poisonInterrupted = true;
                                            subState = 3;
                                            message = lost + " \u5e76\u4e14\u6b7b\u4e8e\u4f60\u6240\u4e2d\u7684\u6bd2\u4e86.";
                                        } else {
                                            message = lost + ".";
                                            // While mounted on map 0 the player is only set idle.
                                            // Otherwise hurt animation 3 plays and pendingAction
                                            // 12 follows.
                                            if (travelMode != 0 && currentRoom == 0) {
                                                updateFrame(0, 0, -1, 0);
                                            } else {
                                                updateFrame(0, 3, -1, 0);
                                                pendingAction = 12;
                                                poisonInterrupted = true;
                                                subState = 3;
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
                                flushText();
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
                                if (hasRandomMonsters(currentRoom)) {
                                    spawnTimer--;
                                    if (spawnTimer < 1) {
                                        if ((currentRoom == 0 && monsterCount > 40) || monsterCount > 20) {
                                            spawnTimer = 400 - (playerStats[13] << 3);
                                            if (inCave) {
                                                spawnTimer <<= 1;
                                            }
                                            removeDistantEntities();
                                        } else if (spawnRandomEnemy()) {
                                            monsterCount++;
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
                            unitPlaced = false;
                            moveDirection = entities[0][2];
                            // Entity the player overlaps right now, or -1.
                            int touched = findOverlap(0, 0, 0, true, false);
                            // Walking moves 2 px per frame. canMove returns 0 when the way is
                            // free, 1 or 2 lets rotateDirection choose a side to slide along, and
                            // 3 or more blocks. A free move still checks for an entity ahead; one
                            // found behind the player (for example, above when moving down) does
                            // not block.
                            if (entities[0][4] == 1) {
                                // walk two pixels, sliding past corners when blocked
                                switch (moveDirection) {
                                    case 0:
                                        // The player stays at least 24 px above the bottom. On
                                        // maps other than 0, reaching 26 px from the bottom, or 2
                                        // px from another edge, queues edgeExit.
                                        if (newY <= mapHeight - 24) {
                                            int obstacle;
                                            if ((obstacle = checkCollision(0, 2, moveDirection, travelMode == 2)) == 0) {
                                                int blocker;
                                                if ((blocker = findOverlap(0, 0, 2, true, true)) == -1
                                                        || entities[blocker][1] < newY) {
                                                    newY += 2;
                                                }
                                            } else {
                                                int slide;
                                                if (obstacle < 3 && (slide = rotateDirection(moveDirection, obstacle)) != -1) {
                                                    if (slide == 3) {
                                                        newX -= 2;
                                                    } else {
                                                        newX += 2;
                                                    }
                                                }
                                            }
                                        }
                                        if (currentRoom != 0 && newY >= mapHeight - 26) {
                                            pendingExit = edgeExit;
                                        }
                                        break;
                                    case 1:
                                        if (newY >= 0) {
                                            int obstacle;
                                            if ((obstacle = checkCollision(0, 2, moveDirection, travelMode == 2)) == 0) {
                                                int blocker;
                                                if ((blocker = findOverlap(0, 0, -2, true, true)) == -1
                                                        || entities[blocker][1] > newY) {
                                                    newY -= 2;
                                                }
                                            } else {
                                                int slide;
                                                if (obstacle < 3 && (slide = rotateDirection(moveDirection, obstacle)) != -1) {
                                                    if (slide == 3) {
                                                        newX -= 2;
                                                    } else {
                                                        newX += 2;
                                                    }
                                                }
                                            }
                                        }
                                        if (currentRoom != 0 && newY <= 2) {
                                            pendingExit = edgeExit;
                                        }
                                        break;
                                    case 2:
                                        // The right limit keeps the whole sprite on the map.
                                        if (newX <= mapWidth - spriteWidths[0]) {
                                            int obstacle;
                                            if ((obstacle = checkCollision(0, 2, moveDirection, travelMode == 2)) == 0) {
                                                int blocker;
                                                if ((blocker = findOverlap(0, 2, 0, true, true)) == -1
                                                        || entities[blocker][0] < newX) {
                                                    newX += 2;
                                                }
                                            } else {
                                                int slide;
                                                if (obstacle < 3 && (slide = rotateDirection(moveDirection, obstacle)) != -1) {
                                                    if (slide == 1) {
                                                        newY -= 2;
                                                    } else {
                                                        newY += 2;
                                                    }
                                                }
                                            }
                                        }
                                        if (currentRoom != 0 && newX >= mapWidth - spriteWidths[0] - 2) {
                                            pendingExit = edgeExit;
                                        }
                                        break;
                                    case 3:
                                        if (newX >= 0) {
                                            int obstacle;
                                            if ((obstacle = checkCollision(0, 2, moveDirection, travelMode == 2)) == 0) {
                                                int blocker;
                                                if ((blocker = findOverlap(0, -2, 0, true, true)) == -1
                                                        || entities[blocker][0] > newX) {
                                                    newX -= 2;
                                                }
                                            } else {
                                                int slide;
                                                if (obstacle < 3 && (slide = rotateDirection(moveDirection, obstacle)) != -1) {
                                                    if (slide == 1) {
                                                        newY -= 2;
                                                    } else {
                                                        newY += 2;
                                                    }
                                                }
                                            }
                                        }
                                        if (currentRoom != 0 && newX <= 2) {
                                            pendingExit = edgeExit;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // The player stays at the view center except near the edges, where the
                            // camera is clamped to 0 or to the far edge (mapWidth - 176, mapHeight
                            // - viewHeight). For example, with halfViewWidth 88 and width 16 the
                            // margin is 80, so newX 200 gives cameraX 120.
                            scrollMarginY = halfViewHeight - (spriteHeights[0] >> 1);
                            scrollMarginX = halfViewWidth - (spriteWidths[0] >> 1);
                            if (newX < scrollMarginX) {
                                cameraX = 0;
                            } else if (newX + (spriteWidths[0] >> 1) > mapWidth - halfViewWidth) {
                                cameraX = mapWidth - 176;
                            } else {
                                cameraX = newX - scrollMarginX;
                            }
                            if (newY < scrollMarginY) {
                                cameraY = 0;
                            } else if (newY + (spriteHeights[0] >> 1) > mapHeight - halfViewHeight) {
                                cameraY = mapHeight - viewHeight;
                            } else {
                                cameraY = newY - scrollMarginY;
                            }
                            // A pending left/right or up/down choice is resolved by this frame's
                            // move along that axis. Without a move it is dropped.
                            if (pendingLeftCol != -1) {
                                if (newX > entities[0][0]) {
                                    lastDrawnCol = pendingRightCol;
                                } else if (newX < entities[0][0]) {
                                    lastDrawnCol = pendingLeftCol;
                                }
                                pendingLeftCol = -1;
                            }
                            if (pendingTopRow != -1) {
                                if (newY < entities[0][1]) {
                                    lastDrawnRow = pendingTopRow;
                                } else if (newY > entities[0][1]) {
                                    lastDrawnRow = pendingBottomRow;
                                }
                                pendingTopRow = -1;
                            }
                            scrollMap(cameraX, cameraY);
                            // Animations are updated only on map 0.
                            if (currentRoom == 0) {
                                updateAnimation();
                            }
                            if (touched != -1) {
                                int type;
                                // Types below 13 start a fight on contact, except on the ship,
                                // where only types 7 and 11 do. During the flash (subState 1)
                                // contact is ignored.
                                if ((type = entities[touched][5]) < 13 && travelMode != 2
                                        || (type == 7 || type == 11) && travelMode == 2) {
                                    if (subState != 1) {
                                        combatTarget = touched;
                                        startFight(touched, false);
                                    } else {
                                        touched = -1;
                                    }
                                } else if (type > 14 && type < 18 && travelMode != 2) {
                                    // Types 15 to 17 are entrances. Column 12 below 100 names a
                                    // target map; 100 and above names a zone on non-static maps.
                                    // On map 0, entrance 6 stays locked until flag 3 is set.
                                    int destination = entities[touched][12];
                                    if (destination < 100) {
                                        if (currentRoom == 0 && !testFlag(3) && entities[touched][12] == 6) {
                                            if (lastBlockedEntrance != touched) {
                                                addTextLine("\u6d1e\u7684\u5165\u53e3\u88ab\u4e00\u4e2a\u79d8\u5bc6\u7684\u673a\u5173\u5c01\u9501\u7740.");
                                                lastBlockedEntrance = touched;
                                            }
                                        } else {
                                            pendingExit = entities[touched][12];
                                        }
                                    } else if (!hasZoneSwitches(currentRoom) && touchedZone == -1) {
                                        // Zone tiles are swapped in on entry and back out on
                                        // leaving. activeZone records which set is currently
                                        // swapped in.
                                        touchedZone = entities[touched][12];
                                        if (activeZone == -1 || !isInZone(newX + 8, newY + 8, activeZone)) {
                                            if (activeZone != -1) {
                                                swapZoneTiles(activeZone, false);
                                            }
                                            swapZoneTiles(touchedZone, true);
                                            activeZone = touchedZone;
                                        }
                                    }
                                    touched = -1;
                                } else if (type != 18 && type != 19) {
                                    // Other types do not stop the player.
                                    touched = -1;
                                } else {
                                    // Types 18 and 19 are traps. Column 12 is 0 until the trap
                                    // fires and 1 after.
                                    if (subState != 1 && entities[touched][12] == 0) {
                                        sourceEntity = touched;
                                        springTrap(touched);
                                    }
                                    touched = -1;
                                }
                            } else if (!hasZoneSwitches(currentRoom) && touchedZone != -1) {
                                if (!isInZone(newX + 8, newY + 8, touchedZone) && activeZone == touchedZone) {
                                    swapZoneTiles(touchedZone, false);
                                    activeZone = -1;
                                }
                                touchedZone = -1;
                            } else {
                                lastBlockedEntrance = -1;
                            }
                            // A fight start leaves touched set, and a blocked move sets
                            // unitPlaced. In either case the position is not written.
                            if (!unitPlaced && touched == -1) {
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
                                if ((partner = findEntityAhead()) != -1) {
                                    // Type 106 boards the ship. A non-zero column 14 means the
                                    // entity does not talk.
                                    if (entities[partner][5] == 106) {
                                        boardShip(false, false);
                                        travelMode = 2;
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
                            if (pendingExit != -1) {
                                enterRoom(pendingExit, true);
                            }
                            if (!messageShown) {
                                if (particleSlots != null) {
                                    updateParticles();
                                }
                                // subState 1 toggles the flash every 5 frames, flashToggles times,
                                // then runs pendingAction.
                                if (subState == 1) {
                                    flashTicks--;
                                    if (flashTicks < 0) {
                                        flashPhase = (flashPhase + 1) % 2;
                                        flashTicks = 5;
                                        flashToggles--;
                                        if (flashToggles <= 0) {
                                            subState = 0;
                                            flashPhase = 0;
                                            flashEntity = -1;
                                            if (pendingAction != 0) {
                                                runPendingAction();
                                            }
                                        }
                                    }
                                    break;
                                }
                                // Reset so an old flash does not show on the next frame.
                                flashPhase = 0;
                                flashToggles = 0;
                                flashEntity = -1;
                            }
                            break;
                        }
                    case 2:
                        {
                            // Combat per-frame handling.
                            moveUnits(false);
                            switch (subState) {
                                case 1:
                                case 2:
                                    if (moveDirection != -1) {
                                        // Selection steps to the next target in the pressed
                                        // direction once per press, and the camera follows.
                                        currentEntity = findEntityInDirection(currentEntity, moveDirection, attackRange != -1);
                                        scrollToNode(currentEntity, false);
                                        moveDirection = -1;
                                    }
                                    // Blinks the selection every 10 frames between frames 0 and 1.
                                    blinkTimer--;
                                    if (blinkTimer <= 0) {
                                        blinkTimer = 10;
                                        blinkPhase++;
                                        if (blinkPhase > 1) {
                                            blinkPhase = 0;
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
                                        int entity = currentEntity;
                                        int left = entities[entity][0] - cameraX;
                                        int top = entities[entity][1] - cameraY + viewOffsetY;
                                        int right = left + spriteWidths[entities[entity][5]];
                                        int bottom = top + entities[entity][11];
                                        // the camera stops once the entity is well inside the view
                                        if ((right + 16 > 176 ? 2
                                                : bottom + 16 > viewHeight + viewOffsetY ? 0
                                                : left - 16 < 0 ? 3 : top - 16 < viewOffsetY ? 1 : -1) == -1) {
                                            // returnPhase 17 marks the pan back to the player
                                            // before the player's turn, so the action menu opens.
                                            if (returnPhase == 17) {
                                                openActionMenu();
                                                break;
                                            }
                                            phase = returnPhase;
                                            returnPhase = -1;
                                            subState = nextState;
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
                                    advanceUnit(0);
                                    break;
                                case 9:
                                    applyPoison();
                                    break;
                                case 10:
                                    applyPoison();
                                    break;
                                case 11:
                                    {
                                        // the enemy chooses its move
                                        int monster = entities[currentEntity][12];
                                        int canParalyze = readField(enemyData, 14, monster);
                                        int canSummon = readField(enemyData, 15, monster);
                                        boolean canCast;
                                        // Actions: 0 none (subState 10), 1 paralysis bolt, 2
                                        // summon, 3 animation 2 then pendingAction 1, 4
                                        // enemyAttack(true), 5 spell bolt, 6 enemyAttack(false).
                                        // Paralysis is tried first (10% when it can cast, has
                                        // attribute 14 and the player is not paralysed), then
                                        // summon (15% with attribute 15 and a free slot), then
                                        // sight decides. Bit 1 of attribute 3 prefers 3, and bit 2
                                        // prefers 5 when it can cast. Type 10 mostly gets 0 where
                                        // others get 4 or 6.
                                        aiDecision = (canCast = hasClearPath(currentEntity)) && stunTurns <= 0
                                                && canParalyze != 0 && Math.abs(random.nextInt()) % 100 < 10 ? 1
                                                : canSummon != 0 && Math.abs(random.nextInt()) % 100 < 15
                                                && findFreeDirection() != -1
                                                ? 2
                                                : isAdjacent(0, currentEntity)
                                                ? isBadlyWounded(currentEntity)
                                                ? Math.abs(random.nextInt()) % 2 == 0
                                                ? (readField(enemyData, 3, monster) & 1) != 0 ? 3
                                                : (readField(enemyData, 3, monster) & 2) != 0 && canCast ? 5
                                                : entities[currentEntity][5] != 10 ? 4 : 0
                                                : entities[currentEntity][5] != 10 ? 4 : 0
                                                : (readField(enemyData, 3, monster) & 1) != 0 ? 3
                                                : (readField(enemyData, 3, monster) & 2) != 0 && canCast ? 5
                                                : entities[currentEntity][5] != 10 ? 4 : 0
                                                : (readField(enemyData, 3, monster) & 2) != 0
                                                && hasClearPath(currentEntity)
                                                ? Math.abs(random.nextInt()) % 2 == 0
                                                ? isBadlyWounded(currentEntity) ? 4
                                                : entities[currentEntity][5] != 10 ? 6 : 0
                                                : 5
                                                : entities[currentEntity][5] != 10
                                                ? isBadlyWounded(currentEntity) ? 4 : 6
                                                : 0;
                                        // Attribute 3 loses bit 1, or if that is clear bit 2. The
                                        // remaining bits 4, 8 and 16 choose spells 4, 8 and 16,
                                        // with 0 as the fallback. Spell 16 is avoided while
                                        // stunTurns is above 0.
                                        int spellMask;
                                        if (((spellMask = readField(enemyData, 3, monster)) & 1) == 1) {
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
                                                                if (stunTurns <= 0) {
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
                                                        && stunTurns <= 0) {
                                                    spell = 16;
                                                } else {
                                                    spell = 0;
                                                }
                                            } else {
                                                spell = 0;
                                            }
                                        }
                                        enemySpell = spell;
                                        switch (aiDecision) {
                                            case 0:
                                                subState = 10;
                                                break;
                                            case 1:
                                                launchProjectile(currentEntity, 103, 0);
                                                break;
                                            case 2:
                                                startFlash(currentEntity);
                                                pendingAction = 6;
                                                break;
                                            case 3:
                                                {
                                                    subState = 0;
                                                    pendingAction = 1;
                                                    updateFrame(currentEntity, 2, directionBetween(currentEntity, 0), 0);
                                                    break;
                                                }
                                            case 4:
                                                selectDirection(true);
                                                break;
                                            case 5:
                                                {
                                                    int shooter = currentEntity;
                                                    int chosenSpell = enemySpell;
                                                    int projectileType;
                                                    // Types 8 and 10 always shoot projectile 104 and
                                                    // type 7 shoots 103. Other types map the chosen
                                                    // spell to a projectile type.
                                                    if (entities[currentEntity][5] == 8) {
                                                        projectileType = 104;
                                                    } else if (entities[currentEntity][5] == 7) {
                                                        projectileType = 103;
                                                    } else if (entities[currentEntity][5] == 10) {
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
                                                selectDirection(false);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 12:
                                    advanceUnit(currentEntity);
                                    break;
                                case 13:
                                    // Pans back to the player. returnPhase 17 then opens the
                                    // action menu.
                                    targetX = centerXFor(0);
                                    targetY = centerYFor(0);
                                    currentEntity = 0;
                                    subState = 5;
                                    returnPhase = 17;
                                    break;
                                case 14:
                                    // Pans to the enemy, then runs its turn (11).
                                    targetX = centerXFor(currentEntity);
                                    targetY = centerYFor(currentEntity);
                                    subState = 5;
                                    returnPhase = 2;
                                    nextState = 11;
                                    break;
                                case 16:
                                    {
                                        // the projectile flies from its source towards the target point
                                        int shot = cameraEntity;
                                        // The shot flies from its source to (targetX, targetY).
                                        int shotX = entities[shot][0];
                                        int shotY = entities[shot][1];
                                        // The start is the source center minus 8; for example, a
                                        // 32 px wide source at x 100 starts at 100 + 16 - 8 = 108.
                                        int startX = entities[sourceEntity][0]
                                                + (spriteWidths[entities[sourceEntity][5]] >> 1) - 8;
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
                                            moveToFreeList(shot);
                                            // turnSide 1 is the player's shot. Results 3 and 4
                                            // show an effect on the target, and health in column
                                            // 13 at 0 or below queues pendingAction 2 for
                                            // deadUnit.
                                            if (turnSide == 1) {
                                                scrollToNode(0, false);
                                                attackRange = ((byte[]) weaponData[5])[weaponIndex];
                                                addTextLine(describeAttack(false));
                                                if (attackResult != 3 && attackResult != 4) {
                                                    phase = 2;
                                                    subState = 0;
                                                    nextState = 9;
                                                } else {
                                                    int type = entities[currentEntity][5];
                                                    initParticles(entities[currentEntity][0] + (spriteWidths[type] >> 1) - cameraX,
                                                            entities[currentEntity][1] + (entities[currentEntity][11] >> 1)
                                                            - cameraY + viewOffsetY, hitParticleColor(currentEntity), 0,
                                                            hitParticleCount());
                                                    subState = 0;
                                                    nextState = 0;
                                                    if (entities[currentEntity][13] <= 0) {
                                                        pendingAction = 2;
                                                        deadUnit = currentEntity;
                                                    }
                                                }
                                            } else if (aiDecision == 1) {
                                                // Paralysis bolt. It takes hold only when
                                                // randomRoll(100) exceeds playerStats[4].
                                                int monster = entities[currentEntity][12];
                                                String name = getString(enemyData, monster, 0);
                                                if (randomRoll(100) > playerStats[4]) {
                                                    String message = name + " \u9ebb\u75f9\u4e86\u4f60.";
                                                    stunTurns = 3 + randomRoll(3);
                                                    appendToBuffer(message);
                                                    pendingAction = 9;
                                                    subState = 0;
                                                    nextState = 10;
                                                    initParticles(entities[0][0] + (spriteWidths[0] >> 1) - cameraX,
                                                            entities[0][1] + (entities[0][11] >> 1) - cameraY + viewOffsetY, 4,
                                                            1, 36);
                                                } else {
                                                    addTextLine("Zauberbann von " + name + " \u51fb\u9000.");
                                                    subState = 0;
                                                    nextState = 10;
                                                }
                                            } else {
                                                // Enemy hit. Results 3, 4 and 5 play hurt animation
                                                // 3 and an effect with pendingAction 4, whose step
                                                // shows the text, and the effect for result 3
                                                // follows the enemy's spell. A miss shows it at
                                                // once.
                                                appendToBuffer(buildAttackMessage());
                                                if (attackResult == 1 || attackResult == 2) {
                                                    flushText();
                                                }
                                                if (attackResult == 3) {
                                                    pendingAction = 4;
                                                    updateFrame(0, 3, -1, 0);
                                                    int effectX = entities[0][0] + 8 - cameraX;
                                                    int effectY = entities[0][1] + 12 - cameraY + viewOffsetY;
                                                    int effect;
                                                    switch (enemySpell) {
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
                                                    initParticles(effectX, effectY, effect, 0, playerHitParticles);
                                                }
                                                if (attackResult == 4) {
                                                    pendingAction = 4;
                                                    updateFrame(0, 3, -1, 0);
                                                    initParticles(entities[0][0] + 8 - cameraX,
                                                            entities[0][1] + 12 - cameraY + viewOffsetY, 4, 1, 36);
                                                }
                                                if (attackResult == 5) {
                                                    pendingAction = 4;
                                                    updateFrame(0, 3, -1, 0);
                                                    initParticles(entities[0][0] + 8 - cameraX,
                                                            entities[0][1] + 12 - cameraY + viewOffsetY, 14, 1, 36);
                                                }
                                                subState = 0;
                                                nextState = 10;
                                            }
                                        }
                                        // Types above 101 animate. Column 7 counts down and is
                                        // reloaded from animations[type][state][4].
                                        if (entities[cameraEntity][5] > 101 && entities[cameraEntity][7]-- <= 0) {
                                            entities[cameraEntity][7] = animationTable[entities[cameraEntity][5]][entities[cameraEntity][4]][4];
                                            updateFrame(cameraEntity, -1, -1, 1);
                                        }
                                        scrollToNode(cameraEntity, false);
                                        break;
                                    }
                                case 21:
                                    updateCombat();
                                    break;
                                case 24:
                                    {
                                        {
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
                                                    subState = 0;
                                                    addTextLine(lost + " \u5e76\u4e14\u6b7b\u4e8e\u4f60\u6240\u4e2d\u7684\u6bd2\u4e86.");
                                                    break;
                                                }
                                                appendToBuffer(lost + ".");
                                                updateFrame(0, 3, -1, 0);
                                                pendingAction = 11;
                                                subState = 25;
                                                nextState = 13;
                                                break;
                                            }
                                            subState = 13;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            scrollMap(cameraX, cameraY);
                            // The combat flash toggles every 3 frames until flashToggles runs out,
                            // then runs pendingAction.
                            if (flashEntity != -1) {
                                flashTicks--;
                                if (flashTicks < 0) {
                                    flashPhase = (flashPhase + 1) % 2;
                                    flashTicks = 3;
                                    flashToggles--;
                                    if (flashToggles <= 0) {
                                        flashEntity = -1;
                                        flashPhase = 0;
                                        if (pendingAction != 0) {
                                            runPendingAction();
                                        }
                                    }
                                }
                            }
                            if (particleSlots != null) {
                                updateParticles();
                            }
                            if (pendingExit != -1) {
                                enterRoom(pendingExit, true);
                            }
                            break;
                        }
                    case 4:
                        {
                            // character creation
                            if (creationStep == -1) {
                                // inputText becomes playerName and the first creation menu
                                // opens.
                                if (actionPending) {
                                    playerName = inputText;
                                    creationStep = 0;
                                    activeMenuItems = creationChoices[0];
                                    menuDisabled = null;
                                    choicesShown = true;
                                    actionPending = false;
                                }
                                break;
                            }
                            // Each confirm advances one creation step. menuCursor is reset
                            // afterwards for the next menu.
                            if (actionPending) {
                                actionPending = false;
                                switch (creationStep) {
                                    case 0:
                                        // Item 0 gives 50, item 1 gives 35, and any later item
                                        // gives 20.
                                        if (menuCursor == 0) {
                                            freePoints = 50;
                                        } else if (menuCursor == 1) {
                                            freePoints = 35;
                                        } else {
                                            freePoints = 20;
                                        }
                                        creationStep = 1;
                                        activeMenuItems = creationChoices[1];
                                        menuDisabled = null;
                                        break;
                                    case 1:
                                        if (menuCursor == 0) {
                                            creationStep = 2;
                                            activeMenuItems = creationChoices[2];
                                            menuDisabled = null;
                                            break;
                                        }
                                        // Randomize. confirmed is set again so step 5 runs on the
                                        // next frame.
                                        creationStep = 5;
                                        actionPending = true;
                                        break;
                                    case 2:
                                        if (menuCursor == 0) {
                                            playerStats[5] += 5;
                                        } else {
                                            playerStats[6] += 5;
                                        }
                                        creationStep = 3;
                                        activeMenuItems = creationChoices[3];
                                        menuDisabled = null;
                                        break;
                                    case 3:
                                        strongestAttribute = menuCursor;
                                        creationStep = 4;
                                        activeMenuItems = creationChoices[5];
                                        menuDisabled = null;
                                        donorRow = 0;
                                        break;
                                    case 4:
                                        // The chosen attribute gains 10, then playerStats[5] and
                                        // [6] gain half of [3] and [4]; for example, [3] = 15 adds
                                        // 7.
                                        playerStats[mapStatSlot(strongestAttribute)] += 10;
                                        playerStats[5] += playerStats[3] / 2;
                                        playerStats[6] += playerStats[4] / 2;
                                        phase = 7;
                                        menuCursor = 0;
                                        creationStep = 4;
                                        activeMenuItems = creationChoices[4];
                                        // Shows [2] + [27] + [3] + [4] - 10; for example, 10, 12,
                                        // 14 and 16 give 42.
                                        freePoints = playerStats[2] + playerStats[27] + playerStats[3] + playerStats[4] - 10;
                                        break;
                                    case 5:
                                        distributePoints();
                                        freePoints = playerStats[2] + playerStats[27] + playerStats[3] + playerStats[4] - 10;
                                        phase = 7;
                                        menuCursor = 0;
                                        creationStep = 4;
                                        activeMenuItems = creationChoices[4];
                                        break;
                                    default:
                                        break;
                                }
                                menuCursor = 0;
                            }
                            break;
                        }
                    case 7:
                        if (actionPending) {
                            // Item 1 re-rolls, because confirmed stays true so step 5 runs next
                            // frame. Item 2 restarts at name entry. Any other item starts the
                            // intro text.
                            if (menuCursor == 1) {
                                resetDefaults();
                                creationStep = 5;
                                phase = 4;
                                inputText = playerName;
                                break;
                            }
                            if (menuCursor == 2) {
                                resetInput();
                                creationStep = -1;
                                phase = 4;
                                resetDefaults();
                                actionPending = false;
                                break;
                            }
                            messageText = readResourceString("intro.txt");
                            pageStart = 0;
                            phase = 27;
                            actionPending = false;
                        }
                        break;
                    case 9:
                        if (actionPending) {
                            actionPending = false;
                            int choice = menuCursor;
                            try {
                                // Topic 31 ends the talk. A script marked by shopOpen then
                                // starts with flag 0 cleared.
                                if (menuTopics[choice] == 31) {
                                    messageText = farewellText;
                                    pageStart = 0;
                                    choicesShown = false;
                                    if (shopOpen) {
                                        shopOpen = false;
                                        clearFlag(0);
                                        startScript(returnScript, false);
                                    }
                                    break;
                                }
                                seekLabel(menuTopics[choice]);
                                int npc = scriptIndex;
                                int topic = menuTopics[choice];
                                // Marks the topic as asked for this NPC; for example, topic 5 sets
                                // bit 32. Topics must stay below 32 to fit the int.
                                askedTopics[npc] = askedTopics[npc] | 1 << topic;
                                textStopped = false;
                                String text = readText();
                                // The _trade_ marker keeps the current text.
                                if (!"_trade_".equals(text)) {
                                    messageText = text;
                                }
                                pageStart = 0;
                                choicesShown = false;
                                if (!dialogEnding) {
                                    parseScript();
                                }
                            } catch (Exception e) {}
                        }
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        if (actionPending) {
                            // 12 picks a weapon, 13 armour, 10 a spell and 11 an item.
                            if (phase == 12) {
                                weaponIndex = indexOfName(weaponData, activeMenuItems[menuCursor]);
                                attackRange = ((byte[]) weaponData[5])[weaponIndex];
                                phase = returnPhase;
                                returnPhase = -1;
                                subState = nextState;
                                updateCombat();
                            } else if (phase == 13) {
                                playerStats[7] = indexOfName(armorData, activeMenuItems[menuCursor]);
                                phase = returnPhase;
                                returnPhase = -1;
                                updateCombat();
                            } else if (phase == 10) {
                                // In combat a spell first needs a target. Types 26, 28, 29 and 30
                                // target the player. Types 31 and 32 use findTarget, where -2
                                // means no enemy is in view.
                                if (returnPhase == 2) {
                                    phase = returnPhase;
                                    returnPhase = -1;
                                    attackRange = -1;
                                    boolean ranged = attackRange != -1;
                                    int spell = indexOfName(spellData, activeMenuItems[menuCursor]);
                                    int spellType = getByte(spellData, 1, spell);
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
                                            target = findFirstTarget(ranged, true);
                                            break;
                                        default:
                                            target = -1;
                                            break;
                                    }
                                    currentEntity = target;
                                    if (currentEntity == -2) {
                                        addTextLine("\u6ca1\u6709\u654c\u4eba\u5728\u89c6\u91ce\u5185!");
                                        scrollToNode(0, false);
                                        phase = 2;
                                        subState = 20;
                                    } else {
                                        subState = 2;
                                    }
                                } else {
                                    // Outside combat the spell is cast at once.
                                    int spell = indexOfName(spellData, activeMenuItems[menuCursor]);
                                    castSpell(getByte(spellData, 1, spell), spell);
                                    attackRange = ((byte[]) weaponData[5])[weaponIndex];
                                }
                            } else if (phase == 11) {
                                // Items act by type. The default message shows unless a case
                                // replaces it, and many types only set subState 22.
                                int item = indexOfName(itemData, activeMenuItems[menuCursor]);
                                byte itemType = ((byte[]) itemData[1])[item];
                                String message = "\u6b64\u7269\u54c1\u65e0\u6cd5\u5728\u8fd9\u91cc\u4f7f\u7528";
                                boolean stayInMenu;
                                itemUsed: {
                                    switch (itemType) {
                                        case 22:
                                            if (returnPhase == 2) {
                                                subState = 22;
                                                break;
                                            }
                                            // Position in tiles is (x + 8) >> 4 and (y + 24) >> 4;
                                            // for example, x 40 and y 40 give 3 - 4.
                                            message = "\u4f60\u73b0\u5728\u7684\u4f4d\u7f6e\u662f" + (entities[0][0] + 8 >> 4)
                                                    + " - " + (entities[0][1] + 24 >> 4) + ".";
                                            break;
                                        case 33:
                                            subState = 22;
                                            break;
                                        case 34:
                                            subState = 22;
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
                                            subState = 22;
                                            break;
                                        case 43:
                                            if (returnPhase == 2) {
                                                message = "\u4f60\u6700\u597d\u6765\u4e00\u4e2a\u597d\u70b9\u7684\u5c0f\u66f2, \u6765\u5e94\u5bf9\u89c2\u4f17\u4eec\u7684\u51b7\u6de1.";
                                                break;
                                            }
                                            if (returnPhase == 1) {
                                                message = "\u4f60\u6700\u597d\u6765\u4e00\u4e2a\u597d\u70b9\u7684\u5c0f\u66f2.";
                                            }
                                            break;
                                        case 45:
                                            subState = 22;
                                            break;
                                        case 47:
                                            subState = 22;
                                            break;
                                        case 50:
                                            if (currentRoom != 0) {
                                                subState = 22;
                                                break;
                                            }
                                            if (travelMode == 0) {
                                                mountHorse();
                                                travelMode = 1;
                                                stayInMenu = false;
                                                break itemUsed;
                                            }
                                            message = "\u4f60\u9a91\u5728\u9a6c\u4e0a";
                                            break;
                                        case 51:
                                            subState = 22;
                                            break;
                                        case 54:
                                            if (returnPhase == 2) {
                                                subState = 22;
                                                break;
                                            }
                                            if (currentRoom == 0) {
                                                if (travelMode != 2) {
                                                    if (isInRange(0, findNodeByType(106), 8)) {
                                                        boardShip(false, false);
                                                        travelMode = 2;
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
                                            subState = 22;
                                            break;
                                        case 56:
                                            subState = 22;
                                            break;
                                        case 57:
                                            if (returnPhase == 2) {
                                                subState = 22;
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
                                                if (returnPhase == 2) {
                                                    subState = 22;
                                                    break;
                                                }
                                                int trapResult;
                                                // 0 means no trap nearby, 4 unable and 3 no device.
                                                // 1 keeps the menu open; any other value closes it
                                                // without a message.
                                                if ((trapResult = tryDisarmTrap(-1)) == 0) {
                                                    message = "\u5468\u56f4\u6ca1\u6709\u9677\u9631.";
                                                    subState = 22;
                                                    break;
                                                }
                                                if (trapResult == 4) {
                                                    message = "\u4f60\u6ca1\u6709\u80fd\u529b\u53bb\u5316\u89e3\u9677\u9631";
                                                    subState = 22;
                                                    break;
                                                }
                                                if (trapResult == 3) {
                                                    message = "\u4f60\u6ca1\u6709\u9677\u9631\u88c5\u7f6e\u4e86.";
                                                    subState = 22;
                                                    break;
                                                }
                                                stayInMenu = trapResult == 1;
                                                break itemUsed;
                                            }
                                        case 61:
                                            if (returnPhase != 2 && inCave) {
                                                if (currentRoom >= 6 && currentRoom <= 9) {
                                                    currentRoom = 6;
                                                    enterRoom(6, true);
                                                } else if (currentRoom == 10 || currentRoom == 11) {
                                                    currentRoom = 10;
                                                    enterRoom(5, true);
                                                }
                                                playerStats[61]--;
                                                message = "\u7fc5\u8180\u4f1a\u5e2e\u4f60\u5e26\u5230\u6d1e\u7684\u5165\u53e3.";
                                                break;
                                            }
                                            subState = 22;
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
                                            if (returnPhase == 2) {
                                                activateEffect(1);
                                                playerStats[63]--;
                                                message = "\u4f60\u611f\u89c9\u4e16\u754c\u7684\u4e00\u5207\u90fd\u53d8\u6162\u4e86...";
                                                break;
                                            }
                                            subState = 22;
                                            break;
                                        case 64:
                                            subState = 22;
                                            break;
                                        case 65:
                                            subState = 22;
                                            break;
                                        case 66:
                                            subState = 22;
                                            break;
                                        case 67:
                                            subState = 22;
                                            break;
                                        case 68:
                                            subState = 22;
                                            break;
                                        case 89:
                                            if (returnPhase == 1) {
                                                // 16800 frames, about 9.8 minutes at 35 ms per
                                                // frame.
                                                torchTime = 16800;
                                                message = "\u4f60\u70b9\u8d77\u4e00\u6839\u706b\u628a.";
                                                playerStats[89]--;
                                                break;
                                            }
                                            subState = 22;
                                            break;
                                        case 90:
                                            if (returnPhase == 2) {
                                                activateEffect(2);
                                                playerStats[90]--;
                                                message = "\u4f60\u611f\u89c9\u8eab\u4f53\u91cc\u5145\u6ee1\u91cc\u529b\u91cf...";
                                                break;
                                            }
                                            subState = 22;
                                            break;
                                        case 91:
                                            if (returnPhase == 2) {
                                                activateEffect(4);
                                                playerStats[91]--;
                                                message = "\u4f60\u611f\u89c9\u53d7\u5230\u7684\u4f24\u5bb3\u51cf\u5c0f\u4e86...";
                                                break;
                                            }
                                            subState = 22;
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
                                // With stayInMenu set, phase stays as it is.
                                if (!stayInMenu) {
                                    phase = returnPhase;
                                    returnPhase = -1;
                                }
                            } else {
                                phase = returnPhase;
                                returnPhase = -1;
                                updateCombat();
                            }
                            actionPending = false;
                        }
                        break;
                    case 14:
                        if (actionPending) {
                            actionPending = false;
                            switch (menuCursor) {
                                case 0:
                                    equipWeapon();
                                    break;
                                case 1:
                                    equipArmor();
                                    break;
                                default:
                                    phase = returnPhase;
                                    returnPhase = -1;
                                    break;
                            }
                        }
                        break;
                    case 15:
                        if (subState == 1) {
                            // moveDirection is ±5 here. Both angles are multiples of 5, so a
                            // 45-degree turn meets the target exactly after 9 frames.
                            this.ringAngle += moveDirection;
                            if (this.ringAngle < 0) {
                                this.ringAngle += 360;
                            } else if (this.ringAngle > 360) {
                                this.ringAngle -= 360;
                            }
                            if (this.ringAngle == ringTargetAngle) {
                                if (actionPending) {
                                    actionPending = false;
                                    runRingAction();
                                    break;
                                }
                                subState = 0;
                                moveDirection = -1;
                            }
                            break;
                        }
                        // Animation of 8 degrees per frame up to 40 (5 frames), then back to 0.
                        if (subState == 2) {
                            this.ringAngle += 8;
                            if (this.ringAngle >= 40) {
                                subState = 0;
                                this.ringAngle = 0;
                            }
                            break;
                        }
                        // A number-key choice runs handleTurn after ten frames.
                        if (subState == 3) {
                            brightness++;
                            if (brightness > 10) {
                                actionPending = false;
                                subState = 0;
                                runRingAction();
                            }
                        }
                        break;
                    case 18:
                        if (actionPending) {
                            // A two-item menu stores into attributeAttackDefense and longer ones into
                            // attributeSkills. Script 11 then continues.
                            if (activeMenuItems.length == 2) {
                                attributeAttackDefense = freePoints;
                            } else {
                                attributeSkills = freePoints;
                            }
                            actionPending = false;
                            startScript(11, false);
                        }
                        break;
                    case 19:
                        if (actionPending) {
                            actionPending = false;
                            // From the title a new game is set up first. newGame changes
                            // menuCursor, so the chosen slot is kept aside.
                            if (menuReturnPhase == 26) {
                                int slot = menuCursor;
                                initGame();
                                menuCursor = slot;
                            }
                            loadGame(menuCursor);
                            setLayout(0, 0);
                            phase = 1;
                            subState = 0;
                        }
                        break;
                    case 20:
                    case 21:
                        if (actionPending) {
                            actionPending = false;
                            if (phase == 20) {
                                // Cases ending in break stateDone switch to a new state and skip
                                // the return to menuReturnPhase below.
                                switch (menuCursor) {
                                    case 0:
                                        loadSaveList();
                                        phase = 22;
                                        break stateDone;
                                    case 1:
                                        loadSaveList();
                                        phase = 19;
                                        break stateDone;
                                    case 2:
                                        // Toggles sound and rewrites the menu label to match.
                                        if (soundOn) {
                                            activeMenuItems[2] = "\u97f3\u6548: \u5173\u95ed";
                                            soundOn = false;
                                            stopMusic();
                                            break stateDone;
                                        }
                                        activeMenuItems[2] = "\u97f3\u6548: \u5f00\u542f";
                                        soundOn = true;
                                        playAreaMusic();
                                        break stateDone;
                                    case 3:
                                        messageText = readResourceString("help.txt");
                                        pageStart = 0;
                                        phase = 28;
                                        break stateDone;
                                    case 4:
                                        showQuestion("\u4f60\u771f\u7684\u60f3\u9000\u51fa\u6e38\u620f?");
                                        break;
                                    case 5:
                                        addTextLine(buildHeroCode());
                                        break;
                                    default:
                                        break;
                                }
                            } else if (phase == 21) {
                                switch (menuCursor) {
                                    case 0:
                                        menuReturnPhase = 26;
                                        loadSaveList();
                                        phase = 19;
                                        break stateDone;
                                    case 1:
                                        phase = 0;
                                        initGame();
                                        break stateDone;
                                    case 2:
                                        if (soundOn) {
                                            activeMenuItems[2] = "\u97f3\u6548: \u5173\u95ed";
                                            soundOn = false;
                                            stopMusic();
                                            break stateDone;
                                        }
                                        activeMenuItems[2] = "\u97f3\u6548: \u5f00\u542f";
                                        soundOn = true;
                                        playAreaMusic();
                                        break stateDone;
                                    case 3:
                                        messageText = readResourceString("help.txt");
                                        pageStart = 0;
                                        phase = 28;
                                        break stateDone;
                                    case 4:
                                        messageText = joinCreditLines();
                                        pageStart = 0;
                                        phase = 30;
                                        break stateDone;
                                    case 5:
                                        showQuestion("\u4f60\u771f\u7684\u60f3\u9000\u51fa\u6e38\u620f?");
                                        break;
                                    case 6:
                                        addTextLine(heroCode);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Closing the menu returns to where it was opened.
                            phase = menuReturnPhase;
                            menuReturnPhase = -1;
                        }
                        break;
                    case 22:
                        if (actionPending) {
                            actionPending = false;
                            if (saveGame(menuCursor)) {
                                addTextLine("\u6e38\u620f\u8bb0\u5f55\u5c06\u88ab\u8986\u76d6.");
                            } else {
                                addTextLine("Beim Speichern ist ein Fehler aufgetreten.");
                            }
                            phase = menuReturnPhase;
                            menuReturnPhase = -1;
                        }
                        break;
                    case 23:
                        // The fight is with the type 56 entity. bossFight stays set until it is
                        // defeated or the player dies.
                        combatTarget = findNodeByType(56);
                        bossFight = true;
                        messageText = "";
                        startFight(-1, true);
                        break;
                    case 24:
                        {
                            // a trap arrow falls towards the player
                            int arrowBottom;
                            // The arrow hits when its bottom passes the player's y + 12 within its
                            // 8 px step and randomRoll(100) exceeds playerStats[4]. trapType 0
                            // deals damage; any other type adds randomRoll(3) poison, capped at 8.
                            if ((arrowBottom = entities[currentEntity][1] + entities[currentEntity][11]) < entities[0][1] + 12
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
                                moveToFreeList(currentEntity);
                                // Marks the trap as fired so it does not fire again.
                                entities[sourceEntity][12] = 1;
                                if (playerStats[8] <= 0) {
                                    updateFrame(0, 5, 0, 0);
                                    pendingAction = 5;
                                    phase = 1;
                                    subState = 3;
                                    break;
                                }
                                flushText();
                                phase = 25;
                                returnPhase = 1;
                                nextState = 0;
                                break;
                            }
                            // The arrow moves 8 px per frame. Once it is below the player and
                            // off-screen, it counts as dodged.
                            entities[currentEntity][1] += 8;
                            if (entities[currentEntity][1] > entities[0][1] && !isOnScreen(currentEntity)) {
                                moveToFreeList(currentEntity);
                                entities[sourceEntity][12] = 1;
                                phase = returnPhase;
                                returnPhase = -1;
                                addTextLine("\u4f60\u6392\u9664\u4e86\u9677\u9631.");
                            }
                            break;
                        }
                    case 27:
                        // The intro's confirm enters the world. The following cases then find
                        // confirmed cleared and do nothing.
                        if (actionPending) {
                            actionPending = false;
                            resetText();
                            enterStartRoom();
                        }
                        // falls through
                    case 28:
                    case 30:
                        if (actionPending) {
                            actionPending = false;
                            resetText();
                            phase = menuReturnPhase;
                        }
                        // falls through
                    case 29:
                        // At the end, the first confirm (subState 1) adds the bonus gold only
                        // while the hero code is built, then restores the gold. The code replaces
                        // any earlier HeroCode store. The next confirm moves to state 35 with
                        // cameraY 208.
                        if (actionPending) {
                            actionPending = false;
                            resetText();
                            if (subState == 1) {
                                int gold = playerStats[23];
                                playerStats[23] += inventoryValue();
                                String code = buildHeroCode();
                                messageText = "Dein Code f\u00fcr Teil 2: " + code;
                                try {
                                    // Deleting first leaves exactly one record. A missing store
                                    // throws, which is ignored.
                                    RecordStore.deleteRecordStore("HeroCode");
                                } catch (Exception e) {}
                                RecordStore store = null;
                                try {
                                    store = RecordStore.openRecordStore("HeroCode", true);
                                    byte[] bytes = code.getBytes();
                                    store.addRecord(bytes, 0, bytes.length);
                                    store.closeRecordStore();
                                } catch (Exception e) {
                                    try {
                                        store.closeRecordStore();
                                    } catch (Exception closeException) {}
                                }
                                playerStats[23] = gold;
                                pageStart = 0;
                                subState = 2;
                            } else {
                                cameraY = 208;
                                phase = 35;
                            }
                        }
                        break;
                    case 32:
                        if (actionPending) {
                            actionPending = false;
                            resetText();
                            // Revive with reduced experience, health and mana 1, and poison
                            // cleared. playerStats[23] is cut to 90% (250 gives 225), food is
                            // raised to at least 10, and the player is on foot.
                            playerStats[0] = levelStartExperience();
                            playerStats[8] = 1;
                            playerStats[10] = 0;
                            playerStats[9] = 1;
                            playerStats[23] = playerStats[23] * 9 / 10;
                            shipX = -1;
                            if (playerStats[21] < 10) {
                                playerStats[21] = 10;
                            }
                            travelMode = 0;
                            enterStartRoom();
                        }
                        break;
                    case 33:
                        {
                            // fade in and out twice, then show the title menu
                            switch (subState) {
                                // The fade moves brightness 5 per frame between 0 and 255, 51
                                // frames (about 1.8 s) per leg, over four legs. Music starts when
                                // the last leg ends.
                                case 1:
                                    brightness += 5;
                                    if (brightness >= 255) {
                                        subState = 2;
                                    }
                                    break;
                                case 2:
                                    brightness -= 5;
                                    if (brightness <= 0) {
                                        subState = 3;
                                    }
                                    break;
                                case 3:
                                    brightness += 5;
                                    if (brightness >= 255) {
                                        subState = 4;
                                    }
                                    break;
                                case 4:
                                    brightness -= 5;
                                    if (brightness <= 0) {
                                        if (soundOn) {
                                            startMusic("/title.mid", 1, true);
                                        }
                                        phase = 26;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    // State 36 reruns initialize(false) every frame until it changes phase.
                    case 36:
                        loadAssets(false);
                        break;
                    case 37:
                        if (actionPending) {
                            actionPending = false;
                            phase = 7;
                        }
                        break;
                    default:
                        break;
                }
                // Drawing is skipped while canvasVisible is false, but the update above still
                // runs.
                if (canvasVisible) {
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


	private void moveUnits(boolean flag) {
		int j = firstEntity;
		boolean flag1 = true;
		// Non-player units advance only on every second such call; moveParity cycles 1, then 2 which
		// resets it to 0. Entity 0 moves every call.
		if (travelMode == 1 && currentRoom == 0 && flag) {
			flag1 = false;
			moveParity++;
			if (moveParity > 1) {
				moveParity = 0;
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
					// Kind 11, outside caves, ignores collisions and turns only at map
					// edges.
					boolean flag3 = entities[j][5] == 11 && !inCave;
					int k = entities[j][0];
					int l = entities[j][1];
					int i1 = entities[j][2];
					boolean flag4 = false;
					int j1 = i1;
					switch (i1) {
					default:
						break;

					case 0:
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

					case 1:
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

					case 2:
						if (k >= mapWidth - spriteWidths[entities[j][5]]) {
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

					case 3:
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
							case 0:
							case 1:
								flag4 = true;
								if (k1 > 0)
									j1 = 2;
								else
									j1 = 3;
								break;

							case 2:
							case 3:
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
							case 0:
							case 1:
								flag4 = true;
								if (k < l1)
									j1 = 2;
								else
									j1 = 3;
								break;

							case 2:
							case 3:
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

	private void launchProjectile(int i, int j, int k) {
		int l = entities[i][0] + (spriteWidths[entities[i][5]] >> 1) - 8;
		int i1 = entities[i][1] + (entities[i][11] >> 1) - 8;
		int j1 = 0;
		targetX = entities[k][0] + (spriteWidths[entities[k][5]] >> 1) - 8;
		targetY = entities[k][1] + (entities[k][11] >> 1) - 8;
		if (j < 102) {
			int k2 = targetX - l;
			int l2 = targetY - i1;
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
		lastSlot = addNode(j, lastSlot, l, i1, j1, 0, 0, 0, 0, true);
		scrollToNode(lastSlot, false);
		sourceEntity = i;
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
			String s1 = (new StringBuffer()).append(getString(enemyData, entities[currentEntity][12], 0)).append("\u56e0\u4e3a\u4e2d\u6bd2\u635f\u5931").append(s).toString();
			if (entities[currentEntity][13] <= 0) {
				pendingAction = 2;
				deadUnit = currentEntity;
				startFlash(currentEntity);
				s1 = (new StringBuffer()).append(s1).append(" \u5e76\u4e14\u4e2d\u6bd2\u4e86. ").toString();
				expEarned -= readField(enemyData, 4, entities[currentEntity][12]) / 2;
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
		int j = currentEntity;
		int ai[] = new int[4];
		// Snaps the sprite centre to the middle of its 16-pixel cell. For example, x=37 and width
		// 20 gives 47&~15=32, plus 8 is 40.
		int l = (entities[j][0] + (spriteWidths[entities[j][5]] >> 1) & 0xfffffff0) + 8;
		int l1 = (entities[j][1] + (entities[j][11] >> 1) & 0xfffffff0) + 8;
		int i2 = (entities[0][0] + (spriteWidths[entities[0][5]] >> 1) & 0xfffffff0) + 8;
		int k2 = (entities[0][1] + (entities[0][11] >> 1) & 0xfffffff0) + 8;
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
			if (flag) {
				int k = ai[3 - j2];
				flag2 = checkNeighborCell(j, k, 0, null);
				if (!flag2)
					if (k == 3)
						flag2 = l < 8;
					else if (k == 2)
						flag2 = l > mapWidth - 24;
					else if (k == 1)
						flag2 = l1 < 8;
					else
						flag2 = l1 + entities[j][11] > mapHeight - 8;
				continue;
			}
			int l2 = ai[j2];
			flag2 = checkNeighborCell(j, l2, 0, null);
			// When approaching, a direction that passes is rejected again if a 16-pixel step would
			// leave the 80-240 zone.
			if (!flag2)
				continue;
			if (l2 == 3)
				flag2 = !isOutOfBounds(j, -16, 0);
			else if (l2 == 2)
				flag2 = !isOutOfBounds(j, 16, 0);
			else if (l2 == 1)
				flag2 = !isOutOfBounds(j, 0, -16);
			else
				flag2 = !isOutOfBounds(j, 0, 16);
		}

		// -1 means all four directions failed.
		moveDirection = !flag2 ? -1 : flag ? ai[3 - j2] : ai[j2];
		if (moveDirection == -1) {
			subState = 10;
			return;
		} else {
			stepUnit(currentEntity, moveDirection);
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
		case 0:
			targetY = l + 16;
			break;

		case 1:
			targetY = l - 16;
			break;

		case 2:
			targetX = k + 16;
			break;

		case 3:
			targetX = k - 16;
			break;
		}
		updateFrame(i, 1, j, 0);
	}

	private void advanceUnit(int i) {
		boolean flag = false;
		int j = entities[i][0];
		int k = entities[i][1];
		moveDirection = entities[i][2];
		// Kind 0 moves 2 pixels per call and others 1. Arrival needs an exact match, so a 16-pixel
		// step takes 8 or 16 calls.
		int l = 1;
		if (entities[i][5] == 0)
			l = 2;
		previousX = j;
		previousY = k;
		switch (moveDirection) {
		case 0:
			k += l;
			break;

		case 1:
			k -= l;
			break;

		case 2:
			j += l;
			break;

		case 3:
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
			// Reaching the edge zone removes an enemy and takes back its rewards in turnSide 2, or
			// ends the battle in turnSide 1.
			if (isOutOfBounds(i, 0, 0)) {
				if (turnSide == 2) {
					fightEnemyCount--;
					expEarned -= readField(enemyData, 4, entities[i][12]);
					goldEarned -= readField(enemyData, 12, entities[i][12]);
					moveToFreeList(i);
					if (i == cursorEntity)
						cursorEntity = -1;
					checkVictory();
				} else if (turnSide == 1) {
					subState = 19;
					combatTarget = -1;
					addTextLine("\u4f60\u9003\u79bb\u4e86\u6218\u6597");
				}
			}
			moveDirection = -1;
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
		return l + (spriteWidths[entities[i][5]] >> 1) < 80 || l + (spriteWidths[entities[i][5]] >> 1) >= 240 || i1 + entities[i][11] > 240 || i1 + entities[i][11] <= 80;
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
		{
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

	private void enterStartRoom() {
		loadRoom(4, 0, true);
		swapZoneTiles(101, true);
		activeZone = 101;
		placePlayer(496, 144);
		sortEntity(0);
		phase = 1;
		subState = 0;
	}


    /**
     * Creates or reuses a node of the given type, fills in its size and animation rows, and
     * registers the rows in animationTable under node[5]. When linked is false the node goes into
     * slot+1 with no draw links, and the new count is returned. When linked is true it takes the
     * free-list head, inserts it into the draw list, and returns that slot.
     */
    private int addNode(int type, int slot, int x, int y, int dir, int sub, int extraA, int extraB, int extraC, boolean linked) {
        int offset = 0;
        // Every type starts at 16 wide and 24 high; the branches below override this.
        spriteWidths[type] = 16;
        spriteHeights[type] = 24;
        int[][] frames;
        int[] node;
        if (type >= 15 && type != 21) {
            if (type >= 22 && type < 100) {
                frames = new int[2][6];
                node = new int[15];
                node[14] = 0;
                slot++;
            } else if (type >= 100 && type < 106) {
                node = null;
                if (linked) {
                    slot = freeHead;
                    node = getFreeNode();
                } else {
                    node = new int[13];
                    slot++;
                }
                if (type > 101) {
                    frames = new int[2][6];
                } else {
                    frames = new int[2][8];
                }
                spriteHeights[type] = 16;
                node[6] = 4;
                if (type > 101) {
                    node[8] = 1;
                } else {
                    node[8] = 3;
                }
            } else if (type == 106) {
                if (linked) {
                    slot = freeHead;
                    node = getFreeNode();
                } else {
                    node = new int[13];
                    slot++;
                }
                frames = new int[3][6];
                spriteWidths[type] = 24;
                spriteHeights[type] = 24;
                node[6] = 6;
                node[8] = 2;
                offset = 8;
                node[5] = type;
            } else {
                frames = null;
                node = new int[14];
                node[12] = extraA;
                node[13] = extraB;
                node[5] = type;
                switch (type) {
                    case 15:
                    case 18:
                    case 19:
                    case 20:
                        spriteHeights[type] = 16;
                        break;
                    case 16:
                        spriteHeights[type] = 32;
                        break;
                    case 17:
                        spriteWidths[type] = 32;
                        spriteHeights[type] = 16;
                        break;
                    default:
                        break;
                }
                slot++;
            }
        } else {
            if (type == 21) {
                spriteWidths[type] = 8;
                spriteHeights[type] = 8;
                frames = null;
            } else {
                // Types below 15 use rows 0 to 2 of this table. For example, type 2 (offset 16) on
                // a new node gets row 0 = 16,18,20,22 and row 2 = 24,26,28,30.
                frames = new int[7][6];
            }
            if (linked) {
                slot = freeHead;
                node = getFreeNode();
            } else {
                // Only while phase is 8 does a new node get the wider 17-int layout carrying
                // extraB and extraC.
                if (phase == 8) {
                    node = new int[17];
                    node[13] = extraB;
                    node[14] = extraC;
                    node[12] = extraA;
                } else {
                    node = new int[13];
                }
                slot++;
            }
            node[12] = extraA;
        }
        switch (type) {
            case 1:
                spriteHeights[type] = 24;
                node[6] = 1;
                break;
            case 2:
                offset = 16;
                spriteHeights[type] = 24;
                node[6] = 1;
                break;
            case 3:
                offset = 32;
                spriteHeights[type] = 24;
                node[6] = 1;
                break;
            case 4:
                spriteHeights[type] = 16;
                node[6] = 2;
                break;
            case 5:
                offset = 16;
                spriteHeights[type] = 16;
                node[6] = 2;
                break;
            case 6:
                offset = 32;
                spriteHeights[type] = 16;
                node[6] = 2;
                break;
            case 7:
                offset = 48;
                spriteHeights[type] = 16;
                node[6] = 2;
                break;
            case 8:
                offset = 278;
                spriteHeights[type] = 8;
                spriteWidths[type] = 8;
                node[6] = 2;
                node[8] = 1;
                break;
            case 9:
                offset = 262;
                spriteHeights[type] = 8;
                spriteWidths[type] = 8;
                node[6] = 2;
                node[8] = 1;
                break;
            case 10:
                offset = 64;
                spriteHeights[type] = 16;
                spriteWidths[type] = 16;
                node[6] = 2;
                node[8] = 2;
                break;
            case 11:
                offset = 69;
                spriteHeights[type] = 16;
                spriteWidths[type] = 16;
                node[6] = 2;
                node[8] = 1;
                break;
            case 12:
                offset = 48;
                spriteHeights[type] = 24;
                node[6] = 1;
                break;
            case 22:
                node[6] = 3;
                node[8] = 2;
                offset = extraC;
                node[12] = extraA;
                node[13] = extraB;
                break;
            case 100:
                offset = 0;
                break;
            case 101:
                offset = 8;
                break;
            case 102:
                offset = 16;
                break;
            case 103:
                offset = 18;
                break;
            case 104:
                offset = 20;
                break;
            case 105:
                offset = 22;
                break;
            default:
                break;
        }
        node[0] = x;
        node[1] = y;
        node[2] = dir;
        node[4] = sub;
        node[7] = 0;
        // The height is copied into the node so that the draw order and scrolling read it per
        // node, not per type.
        node[11] = spriteHeights[type];
        // Type 22 is stored under a derived key, so its rows and sizes end up in other
        // animationTable slots. For example, extraC 10 gives key 27, 70 gives 13, 72 or 73 gives
        // 14, and 74 gives 22+37+1 = 60.
        if (type == 22) {
            frames[0][0] = offset;
            frames[0][1] = offset;
            frames[0][2] = offset;
            frames[0][3] = offset;
            frames[0][4] = 65;
            frames[0][5] = 0;
            if (extraC < 70) {
                frames[1][0] = offset + 2;
                node[5] = type + extraC / 2;
            } else if (extraC == 70) {
                frames[1][0] = offset + 1;
                node[5] = 13;
            } else if (extraC == 72 | extraC == 73) {
                frames[1][0] = offset + 1;
                node[5] = 14;
            } else {
                frames[1][0] = offset + 1;
                node[5] = type + extraC / 2 + 1;
            }
            spriteWidths[node[5]] = 16;
            spriteHeights[node[5]] = 24;
            node[11] = 24;
            // The 8-pixel rise offsets the 24-pixel height set just above.
            node[1] -= 8;
        } else if (type < 15) {
            node[5] = type;
            frames[0][0] = offset;
            frames[0][1] = offset + 2;
            frames[0][2] = offset + 4;
            frames[0][3] = offset + 6;
            frames[0][4] = Integer.MAX_VALUE;
            frames[0][5] = 0;
            frames[1][0] = offset;
            frames[1][1] = offset + 2;
            frames[1][2] = offset + 4;
            frames[1][3] = offset + 6;
            frames[1][4] = 3;
            frames[1][5] = 0;
            // A node with node[8] above zero starts row 2 on the second frame of row 0 instead of
            // the first frame of the next block.
            if (node[8] > 0) {
                frames[2][0] = offset + 2;
            } else {
                frames[2][0] = offset + 8;
            }
            frames[2][1] = offset + 8 + 2;
            frames[2][2] = offset + 8 + 4;
            frames[2][3] = offset + 8 + 6;
            frames[2][4] = 4;
            if (type >= 8 && type != 12) {
                frames[2][5] = 4;
            } else {
                frames[2][5] = 1;
            }
        } else if (type >= 100 && type < 106) {
            node[5] = type;
            if (type < 102) {
                frames[0][0] = offset;
                frames[0][1] = offset + 1;
                frames[0][2] = offset + 2;
                frames[0][3] = offset + 3;
                frames[0][4] = offset + 4;
                frames[0][5] = offset + 5;
                frames[0][6] = offset + 6;
                frames[0][7] = offset + 7;
            } else {
                frames[0][0] = offset;
                frames[0][1] = offset;
                frames[0][2] = offset;
                frames[0][3] = offset;
                frames[0][4] = 3;
                frames[0][5] = 0;
                frames[1][0] = offset + 2;
            }
        } else if (type == 106) {
            frames[0][0] = offset;
            frames[0][1] = offset + 2;
            frames[0][2] = offset + 4;
            frames[0][3] = offset + 6;
            frames[0][4] = 35;
            frames[0][5] = 5;
            frames[1][0] = offset;
            frames[1][1] = offset + 2;
            frames[1][2] = offset + 4;
            frames[1][3] = offset + 6;
            frames[1][4] = 5;
            frames[1][5] = 0;
            frames[2][0] = 16;
            frames[2][1] = 16;
            frames[2][2] = 16;
            frames[2][3] = 16;
            frames[2][4] = 1;
            frames[2][5] = 4;
        } else {
            node[5] = type;
        }
        if (frames != null) {
            // The facing selects the column, so it must stay inside the row's width (6 here, 8 for
            // types 100 and 101).
            node[3] = frames[node[4]][node[2]];
        }
        label: {
            if (linked) {
                // insert the taken free node into the draw list, ordered by bottom edge
                try {
                    int cur = firstEntity;
                    // The bottom edge is read back through entities[freeHead], so this relies on
                    // node being that same array. The draw list is ordered by y plus height,
                    // ascending.
                    int endPos = entities[freeHead][1] + entities[freeHead][11];
                    int nextFree;
                    // The next free slot is saved before this node's [9] is overwritten by the
                    // draw-list links. -1 marks the free list as used up.
                    if (freeHead != freeTail) {
                        nextFree = entities[freeHead][9];
                    } else {
                        nextFree = -1;
                    }
                    if (endPos >= entities[cur][1] + entities[cur][11]) {
                        // lastEntity is compared too before the walk stops at it.
                        for (;; cur = entities[cur][9]) {
                            // A strict < places a new node after existing nodes with the same
                            // bottom edge.
                            if (endPos < entities[cur][1] + entities[cur][11]) {
                                entities[freeHead][9] = cur;
                                entities[freeHead][10] = entities[cur][10];
                                entities[entities[cur][10]][9] = freeHead;
                                entities[cur][10] = freeHead;
                                freeHead = nextFree;
                                break label;
                            }
                            if (cur == lastEntity) {
                                break;
                            }
                        }
                        entities[lastEntity][9] = freeHead;
                        entities[freeHead][10] = lastEntity;
                        lastEntity = freeHead;
                        freeHead = nextFree;
                    } else {
                        entities[freeHead][9] = firstEntity;
                        entities[firstEntity][10] = freeHead;
                        firstEntity = freeHead;
                        freeHead = nextFree;
                    }
                } catch (Exception e) {
                }
            } else {
                // Unlinked nodes keep -1 in both links, which linkNodesByPosition uses to tell
                // which nodes still need ordering.
                node[9] = -1;
                node[10] = -1;
                entities[slot] = node;
            }
        }
        // Replaces the table shared by every node with this key, so the last node added of a type
        // decides its rows.
        animationTable[node[5]] = frames;
        return slot;
    }
    /**
     * With centered true, the camera centres on the node. Otherwise the camera only moves far
     * enough to keep a 16-pixel margin inside the 176-wide view. If both edges overflow, the left
     * or top shift wins because it is assigned last.
     */
    private void scrollToNode(int attacker, boolean centered) {
        if (attacker == -1) {
            return;
        }
        this.cameraEntity = attacker;
        if (centered) {
            cameraX = centerXFor(cameraEntity);
            cameraY = centerYFor(cameraEntity);
        } else {
            int dx = entities[cameraEntity][0] - cameraX;
            int dy = entities[cameraEntity][1] - cameraY + viewOffsetY;
            int right = dx + spriteWidths[entities[cameraEntity][5]];
            int bottom = dy + entities[cameraEntity][11];
            int shiftX = 0;
            int shiftY = 0;
            // Example: dx 170 with width 16 gives right 186, and 186+16-176 gives a shift of 26.
            if (right + 16 > 176) {
                shiftX = right + 16 - 176;
            }
            if (bottom + 16 > viewHeight + viewOffsetY) {
                shiftY = bottom + 16 - viewHeight - viewOffsetY;
            }
            if (dx - 16 < 0) {
                shiftX = dx - 16;
            }
            if (dy - 16 < viewOffsetY) {
                shiftY = dy - 16 - viewOffsetY;
            }
            cameraX += shiftX;
            cameraY += shiftY;
        }
    }
    /**
     * Compares centre points. Ties go to the vertical case. Returns 0 when the target is lower
     * (larger y), 1 when higher, 2 when to the right, 3 when to the left.
     */
    private int directionBetween(int from, int to) {
        int fromX = entities[from][0] + (spriteWidths[entities[from][5]] >> 1);
        int fromY = entities[from][1] + (entities[from][11] >> 1);
        int toX = entities[to][0] + (spriteWidths[entities[to][5]] >> 1);
        int toY = entities[to][1] + (entities[to][11] >> 1);
        if (Math.abs(fromX - toX) > Math.abs(fromY - toY)) {
            if (fromX < toX) {
                return 2;
            }
            return 3;
        }
        if (fromY < toY) {
            return 0;
        }
        return 1;
    }
    private int centerYFor(int entity) {
        final int y = entities[entity][1];
        final int height = entities[entity][11];
        int result;
        // Clamps so the view stays inside the map. Example with mapHeight 320, halfViewHeight 80
        // and viewHeight 160: a centre at 300 gives 160, a centre at 50 gives 0, and a centre at
        // 200 gives 120.
        if (y + (height >> 1) > mapHeight - halfViewHeight) {
            result = mapHeight - viewHeight;
        } else {
            if (y + (height >> 1) < halfViewHeight) {
                result = 0;
            } else {
                result = y + (height >> 1) - halfViewHeight;
            }
        }
        return result;
    }
    private int centerXFor(int entity) {
        // halfViewWidth serves as the horizontal margin here, and 176 is the view width.
        final int x = entities[entity][0];
        final int tileWidth = spriteWidths[entities[entity][5]];
        int result;
        if (x + (tileWidth >> 1) > mapWidth - halfViewWidth) {
            result = mapWidth - 176;
        } else {
            if (x + (tileWidth >> 1) < halfViewWidth) {
                result = 0;
            } else {
                result = x + (tileWidth >> 1) - halfViewWidth;
            }
        }
        return result;
    }
    private void placePlayer(int x, int y) {
        entities[0][0] = x;
        entities[0][1] = y;
        scrollToNode(0, true);
        unitPlaced = true;
    }
    /**
     * Rebuilds entity 0 as a 16 by 24 node with eight animation rows. Its position and draw links
     * stay 0 until the caller sets them.
     */
    private void setPlayerOnFoot() {
        int[] node = new int[12];
        int[][] frames = new int[8][6];
        spriteWidths[0] = 16;
        spriteHeights[0] = 24;
        node[5] = 0;
        node[6] = 0;
        node[7] = 0;
        node[8] = 0;
        node[9] = -1;
        node[10] = -1;
        node[11] = 24;
        frames[0][0] = 0;
        frames[0][1] = 2;
        frames[0][2] = 4;
        frames[0][3] = 6;
        frames[0][4] = 35;
        frames[0][5] = 0;
        frames[1][0] = 8;
        frames[1][1] = 12;
        frames[1][2] = 16;
        frames[1][3] = 20;
        frames[1][4] = 2;
        frames[1][5] = 0;
        frames[2][0] = 24;
        frames[2][1] = 27;
        frames[2][2] = 30;
        frames[2][3] = 33;
        frames[2][4] = 1;
        frames[2][5] = 1;
        frames[3][0] = 36;
        frames[3][1] = 38;
        frames[3][2] = 40;
        frames[3][3] = 42;
        frames[3][4] = 2;
        frames[3][5] = 1;
        frames[4][0] = 44;
        frames[4][1] = 44;
        frames[4][2] = 44;
        frames[4][3] = 44;
        frames[4][4] = 6;
        frames[4][5] = 1;
        frames[5][0] = 48;
        frames[5][1] = 52;
        frames[5][2] = 52;
        frames[5][3] = 52;
        frames[5][4] = 3;
        frames[5][5] = 1;
        frames[6][0] = 52;
        frames[6][1] = 55;
        frames[6][2] = 58;
        frames[6][3] = 61;
        frames[6][4] = 3;
        frames[6][5] = 1;
        frames[7][0] = 52;
        frames[7][1] = 52;
        frames[7][2] = 52;
        frames[7][3] = 52;
        entities[0] = node;
        animationTable[0] = frames;
        updateFrame(0, 0, 2, 0);
    }
    /**
     * The loaders replace entities[0] with a new array, so the draw links are saved first and
     * restored afterwards. The re-sort is needed because the position changes.
     */
    private void rebuildPlayer(int x, int y, int frame) {
        int prevA = entities[0][9];
        int prevB = entities[0][10];
        if (currentRoom != 0) {
            setPlayerOnFoot();
        } else {
            switch (travelMode) {
                case 0:
                    setPlayerOnFoot();
                    break;
                case 1:
                    mountHorse();
                    break;
                case 2:
                    boardShip(false, true);
                    break;
                default:
                    break;
            }
        }
        entities[0][9] = prevA;
        entities[0][10] = prevB;
        placePlayer(x, y);
        sortEntity(0);
        updateFrame(0, 0, frame, 0);
    }
    private void mountHorse() {
        int[] node = new int[12];
        int[][] frames = new int[3][6];
        int dir = entities[0][2];
        spriteWidths[0] = 24;
        spriteHeights[0] = 24;
        node[0] = entities[0][0];
        node[1] = entities[0][1];
        node[5] = 0;
        node[6] = 6;
        node[7] = 0;
        node[8] = 0;
        node[9] = entities[0][9];
        node[10] = entities[0][10];
        node[11] = 24;
        frames[0][0] = 0;
        frames[0][1] = 2;
        frames[0][2] = 4;
        frames[0][3] = 6;
        frames[0][4] = 35;
        frames[0][5] = 5;
        frames[1][0] = 0;
        frames[1][1] = 2;
        frames[1][2] = 4;
        frames[1][3] = 6;
        frames[1][4] = 2;
        frames[1][5] = 0;
        frames[2][0] = 8;
        frames[2][1] = 8;
        frames[2][2] = 8;
        frames[2][3] = 8;
        frames[2][4] = 1;
        frames[2][5] = 4;
        entities[0] = node;
        animationTable[0] = frames;
        updateFrame(0, 0, dir, 0);
    }
    private void dismountHorse() {
        // The vehicle form is 24 wide and this one 16, so adding (24-16)/2 = 4 keeps the same
        // centre.
        int x = entities[0][0] + 4;
        int y = entities[0][1];
        int prevA = entities[0][9];
        int prevB = entities[0][10];
        setPlayerOnFoot();
        entities[0][9] = prevA;
        entities[0][10] = prevB;
        placePlayer(x, y);
        travelMode = 0;
    }
    /**
     * Walks the draw list in order and returns the first match, or -1. The walk has to stop at
     * lastEntity, because the last node's [9] does not hold -1.
     */
    private int findNodeByType(int type) {
        int cur = firstEntity;
        int found = -1;
        while (cur != -1 && found == -1) {
            if (entities[cur][5] == type) {
                found = cur;
            }
            if (cur != lastEntity) {
                cur = entities[cur][9];
            } else {
                cur = -1;
            }
        }
        return found;
    }
    /**
     * With fromMenu true, only entity 0's rows are swapped and the node is kept. With keepPosition
     * false, a type-106 node must exist: its position and facing are taken over, and its slot is
     * returned to the free list.
     */
    private void boardShip(boolean fromMenu, boolean keepPosition) {
        spriteWidths[0] = 24;
        spriteHeights[0] = 24;
        int[][] frames;
        (frames = new int[3][6])[0][0] = 8;
        frames[0][1] = 10;
        frames[0][2] = 12;
        frames[0][3] = 14;
        frames[0][4] = 35;
        frames[0][5] = 5;
        frames[1][0] = 8;
        frames[1][1] = 10;
        frames[1][2] = 12;
        frames[1][3] = 14;
        frames[1][4] = 5;
        frames[1][5] = 0;
        frames[2][0] = 16;
        frames[2][1] = 16;
        frames[2][2] = 16;
        frames[2][3] = 16;
        frames[2][4] = 1;
        frames[2][5] = 4;
        animationTable[0] = frames;
        if (fromMenu) {
            return;
        }
        int[] node = new int[13];
        int count = 0;
        int frame;
        if (keepPosition) {
            node[0] = entities[0][0];
            node[1] = entities[0][1];
            node[5] = 0;
            node[6] = 6;
            node[7] = 0;
            node[8] = 0;
            node[9] = entities[0][9];
            node[10] = entities[0][10];
            node[11] = 24;
            frame = entities[0][2];
        } else {
            final int found = findNodeByType(106);
            node[0] = entities[found][0];
            node[1] = entities[found][1];
            moveToFreeList(found);
            node[5] = 0;
            node[6] = 6;
            node[7] = 0;
            node[8] = 0;
            node[9] = entities[0][9];
            node[10] = entities[0][10];
            node[11] = 24;
            // The facing is read after moveToFreeList, so that call has to leave [2] in place.
            frame = entities[found][2];
        }
        entities[0] = node;
        sortEntity(0);
        updateFrame(0, 0, frame, 0);
        shipX = -1;
    }
    private void findLandingCell() {
        final int dir = entities[0][2];
        // Adding 4 keeps the centre of the 24-wide form, and clearing bit 0 aligns both
        // coordinates to even pixels to match the 2-pixel steps below.
        int x = entities[0][0] + 4 & -2;
        int y = entities[0][1] & -2;
        int radius = 0;
        int step = 0;
        int tries = 0;
        // search sideways for a free cell, moving forward in the facing direction when none is found
        while (tries < 24 && !canPlaceAt(0, x + radius, y + step) && !canPlaceAt(0, x - radius, y - step)) {
            radius = 0;
            step = 0;
            // Widens sideways from the facing direction, testing both sides at once, up to a
            // combined reach of 8. When that fails, the outer loop moves 2 pixels forward, at most
            // 24 times (48 pixels).
            while (radius + step < 8 && !canPlaceAt(0, x + radius, y + step) && !canPlaceAt(0, x - radius, y - step)) {
                switch (dir) {
                    case 0:
                    case 1:
                        radius++;
                        continue;
                    case 2:
                    case 3:
                        step++;
                        continue;
                    default:
                        continue;
                }
            }
            if (!canPlaceAt(0, x + radius, y + step) && !canPlaceAt(0, x - radius, y - step)) {
                switch (dir) {
                    case 0:
                        y += 2;
                        break;
                    case 1:
                        y -= 2;
                        break;
                    case 2:
                        x += 2;
                        break;
                    case 3:
                        x -= 2;
                        break;
                    default:
                        break;
                }
                tries++;
            }
        }
        int tx;
        int ty;
        if (canPlaceAt(0, x + radius, y + step)) {
            tx = x + radius;
            ty = y + step;
        } else {
            if (!canPlaceAt(0, x - radius, y - step)) {
                // No clear cell was found on either side, so the message is shown and entity 0
                // stays in its current form.
                addTextLine("在这里是不能登陆的");
                updateFrame(0, 0, -1, 0);
                return;
            }
            tx = x - radius;
            ty = y - step;
        }
        landAt(tx, ty, dir);
    }
    /**
     * Entity 0 becomes the on-foot form at the landing cell. A type-106 node is then placed,
     * through the free list, at the old spot. Its x, y and facing are stored in shipX, shipY
     * and shipDir.
     */
    private void landAt(int x, int y, int dir) {
        final int oldX = entities[0][0];
        final int oldY = entities[0][1];
        final int oldPrevA = entities[0][9];
        final int oldPrevB = entities[0][10];
        setPlayerOnFoot();
        entities[0][9] = oldPrevA;
        entities[0][10] = oldPrevB;
        placePlayer(x, y);
        sortEntity(0);
        addShip(oldX, oldY, dir, true);
        int found = findNodeByType(106);
        sortEntity(found);
        if ((found = findNodeByType(106)) != -1) {
            shipX = entities[found][0];
            shipY = entities[found][1];
            shipDir = entities[found][2];
        }
        travelMode = 0;
    }
    /**
     * Acts only in room 0 and only on a pending travelMode of 1 or 2.
     */
    private void leaveVehicle() {
        if (currentRoom != 0) {
            return;
        }
        if (travelMode == 0) {
            return;
        }
        switch (travelMode) {
            case 1: {
                dismountHorse();
                break;
            }
            case 2: {
                landAt(entities[0][0], entities[0][1], entities[0][2]);
                shipX = -1;
                break;
            }
        }
    }
    private void addShip(int x, int y, int dir, boolean linked) {
        // lastSlot takes the returned slot, which for a linked add is the reused free slot rather
        // than a count.
        lastSlot = addNode(106, lastSlot, x, y, dir, 0, 0, 0, 0, linked);
    }
    /**
     * Builds the draw list over slots 0 to lastSlot in ascending bottom-edge order. All of these
     * nodes must still have [9] = -1.
     */
    private void linkNodesByPosition() {
        if (lastSlot == 0) {
            this.firstEntity = 0;
            this.lastEntity = 0;
            initFreeList();
            return;
        }
        int minBottom = entities[0][1] + entities[0][11];
        this.firstEntity = 0;
        for (int n = 1; n <= lastSlot; ++n) {
            if (entities[n][1] + entities[n][11] < minBottom) {
                minBottom = entities[n][1] + entities[n][11];
                this.firstEntity = n;
            }
        }
        int maxBottom = entities[0][1] + entities[0][11];
        this.lastEntity = 0;
        for (int m = 1; m <= lastSlot; ++m) {
            if (entities[m][1] + entities[m][11] >= maxBottom) {
                maxBottom = entities[m][1] + entities[m][11];
                this.lastEntity = m;
            }
        }
        int cur = firstEntity;
        int prev = firstEntity;
        int count = 0;
        int found;
        // Selection pass: each round takes the unordered node with the smallest bottom edge (ties
        // go to the highest slot). It is linked after prev, and its [9] is set to 0 to mark it as
        // taken, until none are left.
        do {
            int best = Integer.MAX_VALUE;
            found = 0;
            for (int j = 0; j <= lastSlot; ++j) {
                if (best >= entities[j][1] + entities[j][11] && entities[j][9] == -1) {
                    best = entities[j][1] + entities[j][11];
                    cur = j;
                    found = 1;
                }
            }
            if (found != 0) {
                entities[prev][9] = cur;
                entities[cur][10] = prev;
                entities[cur][9] = 0;
                prev = cur;
            }
        } while (found != 0);
        this.lastEntity = cur;
        initFreeList();
    }
    private void initFreeList() {
        // Chains slots lastSlot+1 to 199, so entities must have at least 200 rows and lastSlot
        // must stay below 199. The end of the chain is found through freeTail, not a -1 link.
        entities[lastSlot + 1] = new int[13];
        for (int idx = lastSlot + 2; idx < 200; ++idx) {
            entities[idx] = new int[13];
            entities[idx - 1][9] = idx;
            entities[idx][10] = idx - 1;
        }
        freeHead = lastSlot + 1;
        freeTail = 199;
    }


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
        int right1 = left1 + spriteWidths[entities[entity][5]];
        int right2 = left2 + spriteWidths[entities[other][5]];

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
     * mode-4 row, runs the pending action if pendingAction is set.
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
            } else if (pendingAction != 0) {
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
                    if (pendingAction != 0) {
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
                if (pendingAction != 0) {
                    runPendingAction();
                }
            }
        }
    }

    /**
     * Runs the step named by pendingAction. A case that sets pendingAction to another value
     * schedules that step for the next call. The check at the end clears it only when the case left
     * it unchanged.
     */
    private void runPendingAction() {
        int i2 = pendingAction;

        switch (pendingAction) {
            case 1:
                updateFrame(currentEntity, 0, -1, 0);
                appendToBuffer(buildAttackMessage());

                if ((attackResult == 1) || (attackResult == 2)) {
                    flushText();
                    subState = 0;
                    nextState = 10;
                    break;
                }
                // attackResult 4 and 5 differ from the default only in the arguments to
                // launchProjectile. All three schedule step 4.
                if (attackResult == 4) {
                    pendingAction = 4;
                    updateFrame(0, 3, -1, 0);
                    initParticles((entities[0][0] + 8) - cameraX,
                            ((entities[0][1] + 12) - cameraY) + viewOffsetY,
                            4, 1, 36);
                    break;
                }
                if (attackResult == 5) {
                    pendingAction = 4;
                    updateFrame(0, 3, -1, 0);
                    initParticles((entities[0][0] + 8) - cameraX,
                            ((entities[0][1] + 12) - cameraY) + viewOffsetY,
                            14, 1, 36);
                    break;
                }
                updateFrame(0, 3, -1, 0);
                pendingAction = 4;
                initParticles((entities[0][0] + 8) - cameraX,
                        ((entities[0][1] + 12) - cameraY) + viewOffsetY,
                        0,
                        0,
                        playerHitParticles);
                break;
            case 2:
                moveToFreeList(deadUnit);
                if (deadUnit == cursorEntity) {
                    cursorEntity = -1;
                }
                checkVictory();
                if (needsTextRefresh) {
                    flushText();
                }
                break;
            case 3:
                updateFrame(0, 0, -1, 0);
                String otherBuild = describeAttack(false);
                if (entities[currentEntity][13] <= 0) {
                    pendingAction = 2;
                    deadUnit = currentEntity;
                }
                if (subState == 17) {
                    otherBuild = new StringBuffer().append(otherBuild)
                            .append("\nDu hast den Kampf für dich entschieden")
                            .append(formatGoldReward())
                            .append(formatExpReward())
                            .toString();
                    if (!needsTextRefresh) {
                        resetText();
                    }
                } else {
                    if ((attackResult == 3) || (attackResult == 4)) {
                        int entType = entities[currentEntity][5];
                        initParticles((entities[currentEntity][0]
                                + (spriteWidths[entType] >> 1)) - cameraX,
                                ((entities[currentEntity][1]
                                + (entities[currentEntity][11] >> 1))
                                - cameraY) + viewOffsetY,
                                hitParticleColor(currentEntity),
                                0,
                                hitParticleCount());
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
                    pendingAction = 5;
                    subState = 0;
                } else {
                    updateFrame(0, 0, -1, 0);
                    subState = 0;
                    nextState = 10;
                    flushText();
                }
                break;
            case 5:
                phase = 31;
                flushText();
                break;
            case 6:
                subState = 0;
                {
                    int origIdx = currentEntity;
                    int dir2 = findFreeDirection();
                    int entIdx = origIdx;

                    // Snap the player's position to the centre of its 16-pixel tile
                    int nextX = entities[0][0]
                            + (spriteWidths[entities[0][5]] >> 1);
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
                            - (spriteWidths[entities[entIdx][5]] >> 1);
                    targetY = nextY - entities[entIdx][11];
                    startFlash(currentEntity);
                    pendingAction = 7;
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
                flushText();
                break;
            case 10:
                String d2 = describeAttack(true);
                if (entities[currentEntity][13] <= 0) {
                    pendingAction = 2;
                    deadUnit = currentEntity;
                }
                subState = 0;
                nextState = 10;
                addTextLine(d2);
                break;
            case 11:
                updateFrame(0, 0, -1, 0);
                flushText();
                break;
            case 12:
                updateFrame(0, 0, -1, 0);
                if (needsTextRefresh) {
                    flushText();
                }
                subState = 0;
                break;
            case 13:
                launchProjectile(0, 100, currentEntity);
                updateFrame(0, 0, -1, 0);
                break;
            case 14:
                boolean miss = true;
                int diceCount = 0;
                int manaLoss = 0;
                String message = "你";
                String str1 = "";
                // Only trapType values below 5 are rolled against playerStats[4]. Higher values
                // always go off.
                if (trapType < 5) {
                    miss = randomRoll(100) > playerStats[4];
                }
                message = miss ? new StringBuffer().append(message).append("在一个").toString() : new StringBuffer().append(message).append("einer ").toString();

                switch (trapType) {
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
                        torchTime = 0;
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
                                pendingAction = 5;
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
                    returnPhase = 1;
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
                lastScrollX = -10;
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

        if (pendingAction == i2) {
            pendingAction = 0;
        }
    }

    /**
     * Maps entities[..][12] in groups of four to an offset. Any value not listed yields 0.
     */
    private int hitParticleColor(int entity) {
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
     * Acts only in phase 2. Turn sides 0 and 2 first clear leftover animation state and run any
     * pending step. Then a stun turn (turnSide 2, subState 9) or turnSide 1 (subState 24) follows.
     */
    private void updateCombat() {
        if (phase != 2) {
            return;
        }
        if ((turnSide == 0) || (turnSide == 2)) {
            if ((flashEntity != -1) || (flashToggles > 0)) {
                flashToggles = 0;
                flashEntity = -1;
                flashPhase = 0;
                if (pendingAction != 0) {
                    runPendingAction();
                }
            }

            if (stunTurns > 0) {
                stunTurns--;
                if (shieldTurns > 0) {
                    shieldTurns--;
                }
                turnSide = 2;
                subState = 9;
            } else {
                turnSide = 1;
                subState = 24;
            }
        } else if (turnSide == 1) {
            if (shieldTurns > 0) {
                shieldTurns--;
            }
            // Effect 1 grants one extra turn. extraTurnCount goes from 0 to 1 and turnSide 1
            // repeats; on the next call it resets to 0 and turnSide 2 follows.
            if (hasEffect(1)) {
                if ((extraTurnCount < 1) && (extraTurnCount > -1)) {
                    turnSide = 1;
                    subState = 24;
                    extraTurnCount++;
                    tickEffects();
                    return;
                }
                extraTurnCount = 0;
            }

            turnSide = 2;
            subState = 9;
            tickEffects();
        }
    }

    /**
     * Sets attackResult: 1 when the roll exceeds playerStats[5], 2 on a dodge, 3 on a hit, 4 on a
     * hit with a nonzero weaponData[6] entry. Spells always count as 3. hitRoll keeps the roll, and
     * values of 10 or less later mark good and critical hits.
     */
    private String describeAttack(boolean spell) {
        int entType = entities[currentEntity][12];
        String extra = "";
        String weaponName = getString(enemyData, entType, 0);
        if (!spell) {
            hitRoll = randomRoll(100);

            if (hitRoll > playerStats[5]) {
                attackResult = 1;
            } else {
                int dodge = readField(enemyData, 9, entities[currentEntity][12]);
                if (randomRoll(100) <= dodge) {
                    attackResult = 2;
                } else {
                    boolean isPoison = (((byte[]) weaponData[6])[weaponIndex] != 0);
                    attackResult = 3;
                    if (isPoison) {
                        attackResult = 4;
                    }
                }
            }
        } else {
            attackResult = 3;
        }

        if (attackResult == 1) {
            extra = new StringBuffer().append(weaponName).append("失误!").toString();
        } else if (attackResult == 2) {
            extra = new StringBuffer().append(weaponName).append("回避成功.").toString();
        } else if (attackResult == 4) {
            // Each poisoned hit adds 2 to entities[..][15], capped at 9.
            entities[currentEntity][15] += 2;
            if (entities[currentEntity][15] > 9) {
                entities[currentEntity][15] = 9;
            }
            extra = new StringBuffer().append(weaponName).append(" 中毒了!").toString();
        } else {
            startFlash(currentEntity);
            if (!spell) {
                int armor = entities[currentEntity][14];
                byte weaponDamage = ((byte[]) weaponData[3])[weaponIndex];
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
                if (hitRoll <= 10) {
                    if (hitRoll <= 5) {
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
                        .append(hitRoll <= 5
                        ? new StringBuffer().append(prefix).append(" 会心一击").toString()
                        : hitRoll <= 10 ? new StringBuffer().append(prefix).append(" 漂亮的一击").toString() : "").toString();
            } else {
                extra = new StringBuffer().append(weaponName).append("通过魔法").toString();
            }

            // Health times 10 over the value in field 5 gives tenths. For 30 of 100, the ratio is
            // 3, which falls in the band above 2. At 2 or below, every type except 10 and 12 gets
            // the fleeing text.
            int health = entities[currentEntity][13] * 10;
            int ratio = health / readField(enemyData, 5, entities[currentEntity][12]);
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


	private String buildAttackMessage() {
		StringBuffer sb = new StringBuffer();
		int i = entities[currentEntity][12];

		sb.append(getString(enemyData, i, 0));
		String s = sb.append("\u5bf9\u4f60\u653b\u51fb").toString();

		byte byte0;
		// Masks 8 and 16 force outcomes 4 and 5 without any roll, so hitRoll is not refreshed
		// on those paths.
		if (enemySpell == 8)
			byte0 = 4;
		else if (enemySpell == 16)
			byte0 = 5;
		else {
			int k = entities[currentEntity][12];
			int l = readField(enemyData, 8, k);
			hitRoll = randomRoll(100);
			// A roll above field 8 misses (1); otherwise a roll within playerStats[6] is a dodge
			// (2), else a hit (3).
			byte0 = hitRoll > l ? (byte) 1
					: (randomRoll(100) <= playerStats[6] ? (byte) 2
							: (byte) 3);
		}
		attackResult = byte0;
		if (attackResult == 1)
			return new StringBuffer().append(s).append("\u5931\u8bef!")
					.toString();
		if (attackResult == 2)
			return "\u4f60\u907f\u5f00\u4e86.";
		if (attackResult == 4) {
			// Stacks are capped at 8; the timer restarts only when a stack is added.
			if (playerStats[10] < 8) {
				playerStats[10]++;
				poisonTimer = 600;
			}
			s = new StringBuffer().append(s).append(" \u4e2d\u6bd2!")
					.toString();
			return s;
		}
		if (attackResult == 5) {
			// Resisted when the roll is within playerStats[4]; otherwise it lasts 4 to 6 turns.
			if (randomRoll(100) > playerStats[4])
				stunTurns = 3 + randomRoll(3);
			s = new StringBuffer().append(s).append("\u9ebb\u75f9!").toString();
			return s;
		}
		int i2;
		{
			int j4 = getByte(armorData, 3, playerStats[7]);
			int k3 = entities[currentEntity][12];
			int j3 = readField(enemyData, 8, k3);
			int l3 = readField(enemyData, 6, k3);
			// Minimum damage is about a thirtieth of field 6, rounded: 30 gives (300/30 + 8) / 10
			// = 1, so the roll below yields 1 to 29.
			int minDamage = (l3 * 10 / 30 + 8) / 10;
			// randomRoll needs a positive bound; zero would throw ArithmeticException on the
			// modulo.
			int k2 = minDamage + randomRoll(l3 - minDamage) - 1;
			int i5 = 0;
			if (j3 > 55)
				i5 = (j3 - 50) / 2;
			// hitRoll still holds the hit roll from this call, because only outcome 3 reaches
			// here; a roll of 5 or less ignores armor entirely.
			if (hitRoll <= 5)
				j4 = 0;
			if (shieldTurns > 0)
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
		if (hitRoll <= 5)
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
		playerHitParticles = byte4;
		return s;
	}

	/**
	 * Returns 1 to i inclusive.
	 */
	private int randomRoll(int i) {
		return Math.abs(random.nextInt()) % i + 1;
	}

	private int hitParticleCount() {
		int l = readField(enemyData, 5, entities[currentEntity][12]);
		// Field 13 as tenths of field 5, e.g. 45 of 60 gives 7 and ranks 20; lower ratios give
		// higher ranks.
		int j1 = (entities[currentEntity][13] * 10) / l;
		if (j1 > 8)
			return 10;
		if (j1 > 6)
			return 20;
		if (j1 > 4)
			return 30;
		return j1 <= 2 ? 50 : 40;
	}

	private boolean isBadlyWounded(int i) {
		if (entities[i][12] == 32)
			return false;
		if (entities[i][5] == 10)
			return false;
		int l = readField(enemyData, 5, entities[i][12]);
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
	private boolean isAdjacent(int i, int j) {
		int x1 = (entities[i][0] + (spriteWidths[entities[i][5]] >> 1) >> 4 << 4) + 8;
		int y1 = (entities[i][1] + (entities[i][11] >> 1) >> 4 << 4) + 8;
		int x2 = (entities[j][0] + (spriteWidths[entities[j][5]] >> 1) >> 4 << 4) + 8;
		int y2 = (entities[j][1] + (entities[j][11] >> 1) >> 4 << 4) + 8;
		int dx = Math.abs(x1 - x2);
		if (dx > 16)
			return false;
		int dy = Math.abs(y1 - y2);
		if (dy > 16)
			return false;
		if (Math.abs(dx - dy) < 8)
			return false;
		return true;
	}

	private void resetTileCache(int i) {
		if (i == 0) {
			// Sized to two thirds of the cells, e.g. 12 by 10 gives 80 entries.
			animatedCells = new short[bufferTileCols * bufferTileRows / 3 << 1][3];
			overlayCells = new short[20][5];
			lastAnimatedCell = -1;
			lastOverlayCell = -1;
		} else {
			animatedCells = null;
			overlayCells = null;
		}
		// -1 matches no tile, so every cell is redrawn on the next draw.
		for (int i1 = 0; i1 < bufferTileCols; i1++) {
			for (int j1 = 0; j1 < bufferTileRows; j1++)
				bufferTiles[i1][j1] = -1;

		}

	}

	/*
	 * Small moves scroll the wrapped tile buffer and draw only the newly
	 * exposed column/row; larger jumps redraw the whole buffer.
	 */
	private boolean scrollMap(int i, int j) {
		int l = i - lastScrollX;
		int i1 = j - lastScrollY;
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
				// lastDrawnCol and lastDrawnRow remember the last drawn column and row; each resets the other
				// so a diagonal move redraws both lines.
				if (flag1 != lastDrawnCol) {
					lastDrawnCol = flag1;
					lastDrawnRow = -1;
					int k1 = j >> 4;
					int i2 = bgOffsetY >> 4;
					for (int k2 = 0; k2 < bufferTileRows; k2++) {
						if (k1 >= 0 && k1 < mapRows && flag1 >= 0
								&& flag1 < mapColumns) {
							int j8 = getTile(flag1, k1);
							int i9;
							if (currentRoom == 13) {
								i9 = ringLevel(flag1, k1);
								drawCell(j8, l2, i2, tileImage, backBuffer);
								if (i9 != -1)
									drawCell(i9, l2, i2, tileImage, backBuffer);
							} else {
								updateOverlayTileAt(j8, l2, i2, flag1, k1);
								// Cells already holding this tile are not redrawn.
								if (bufferTiles[l2][i2] != j8) {
									updateAnimatedCellAt(j8, l2, i2);
									bufferTiles[l2][i2] = (short) j8;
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
				if (k2 != lastDrawnRow) {
					lastDrawnRow = k2;
					lastDrawnCol = -1;
					int l3 = i >> 4;
					int i4 = bgOffsetX >> 4;
					for (int k5 = 0; k5 < bufferTileCols; k5++) {
						if (k2 >= 0 && k2 < mapRows && l3 >= 0
								&& l3 < mapColumns) {
							int i6 = getTile(l3, k2);
							int l6;
							if (currentRoom == 13) {
								l6 = ringLevel(l3, k2);
								drawCell(i6, i4, i3, tileImage, backBuffer);
								if (l6 != -1)
									drawCell(l6, i4, i3, tileImage, backBuffer);
							} else {
								updateOverlayTileAt(i6, i4, i3, l3, k2);
								if (bufferTiles[i4][i3] != i6) {
									updateAnimatedCellAt(i6, i4, i3);
									bufferTiles[i4][i3] = (short) i6;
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
				bufferCleared = true;
			}
			for (int l6 = 0; l6 < bufferTileCols; l6++) {
				for (int j7 = 0; j7 < bufferTileRows; j7++) {
					int i8 = getTile(l6 + l1, j7 + j2);
					int l8;
					if (currentRoom == 13) {
						l8 = ringLevel(l6 + l1, j7 + j2);
						drawCell(i8, l6, j7, tileImage, backBuffer);
						if (l8 != -1)
							drawCell(l8, l6, j7, tileImage, backBuffer);
						continue;
					}
					updateAnimatedCellAt(i8, l6, j7);

					updateOverlayTileAt(i8, l6, j7, l6 + l1, j7 + j2);

					bufferTiles[l6][j7] = (short) i8;

					drawTileAt(i8, l6, j7, tileImage, backBuffer);
				}

			}

			pendingLeftCol = l1;
			pendingRightCol = (l1 + bufferTileCols) - 1;
			pendingTopRow = j2;
			pendingBottomRow = (j2 + bufferTileRows) - 1;
		}
		// Kept as the origin for the next move's delta.
		lastScrollX = i;
		lastScrollY = j;
		return true;
	}

	protected final void hideNotify() {
		// The first hide during start-up only advances seedCounter.
		if (seedCounter == 1)
			seedCounter++;
		else {
			// canvasVisible is set by showNotify, so the pause logic runs once per hide.
			if (!canvasVisible)
				return;
			canvasVisible = false;
			phaseBeforePause = phase;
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
			if (soundOn) {
				soundOn = false;
				stopMusic();
			}

		}
	}

	protected final void showNotify() {
		canvasVisible = true;
	}

    private void drawBackground(Graphics graphics) {
        if (backBufferImage != null) {
            graphics.setClip(0, viewOffsetY, 176, viewHeight);
            graphics.drawImage(backBufferImage, -bgOffsetX, -bgOffsetY + viewOffsetY, Graphics.TOP | Graphics.LEFT);
            // i and j are the widths of the strips left uncovered right and below once the
            // background is offset, and a second copy is drawn there so it wraps. With
            // backgroundWidth 200 and bgOffsetX 50, i is 26 and the copy starts at x 150.
            int i = 176 - backgroundWidth + bgOffsetX;
            int j = viewHeight - backgroundHeight + bgOffsetY;
            if (i > 0 || j > 0) {
                if (i > 0)
                    graphics.drawImage(backBufferImage, 176 - i, -bgOffsetY + viewOffsetY, Graphics.TOP | Graphics.LEFT);
                if (j > 0) {
                    graphics.drawImage(backBufferImage, -bgOffsetX, viewHeight - j + viewOffsetY, Graphics.TOP | Graphics.LEFT);
                    if (i > 0)
                        graphics.drawImage(backBufferImage, 176 - i, viewHeight - j + viewOffsetY, Graphics.TOP | Graphics.LEFT);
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
        if (currentRoom == 0) {
            while (flag)  {
                int j = entities[i][5];
                // First pass, under the tiles: types 7 and 106, plus type 0 when travelMode is 2.
                // The pass after the tiles skips exactly these, so each entity is drawn once.
                if (j == 7 || j == 106 || j == 0 && travelMode == 2)
                    if (i != flashEntity || flashPhase == 0)
                        drawEntity(i, entities[i][0] - cameraX, entities[i][1] - cameraY + viewOffsetY, graphics);
                if (i != lastEntity)
                    i = entities[i][9];
                else
                    flag = false;
            }
            // 绘制地图图块，-1 表示空图块
            for (int t = 0; t <= lastOverlayCell; t++) {
                short tile = bufferTiles[overlayCells[t][0]][overlayCells[t][1]];
                int tx = overlayCells[t][3] - cameraX;
                int ty = overlayCells[t][4] - cameraY + viewOffsetY;
                // The tile number packs a 16-column sheet position: the low 4 bits give the column
                // and the rest the row, each cell 16 pixels. For example, tile 0x23 gives srcX 48
                // and srcY 32.
                int srcX = (tile & 0xf) << 4;
                int srcY = tile & 0xfff0;
                // The 16x16 clip plus the negative source offset makes only that one cell of the
                // sheet show.
                graphics.setClip(tx, ty, 16, 16);
                if (tile == -1)
                    graphics.drawImage(blankTile, tx, ty, Graphics.TOP | Graphics.LEFT);
                else
                    graphics.drawImage(tileImage, tx - srcX, ty - srcY, Graphics.TOP | Graphics.LEFT);
            }
            i = firstEntity;
            flag = true;
            while (flag)  {
                int k = entities[i][5];
                // && binds tighter than ||, so the slot-14 and on-screen tests apply only to types
                // 13, 14 and 22 to 99. Types below 13 and 100 to 105 are always drawn.
                if (k < 13 || (k >= 22 && k < 100 || k == 14 || k == 13) && entities[i][14] == 0 && isOnScreen(i) || k >= 100 && k < 106)
                    if (k != 7 && k != 106)
                        if (k != 0 || travelMode != 2)
                            if (i != flashEntity || flashPhase == 0)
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
                    if (i != flashEntity || flashPhase == 0)
                        drawEntity(i, entities[i][0] - cameraX, entities[i][1] - cameraY + viewOffsetY, graphics);
                if (i != lastEntity)
                    i = entities[i][9];
                else
                    flag = false;
            }
        }
        drawStatusIcons(0, entities[0][0] - cameraX, entities[0][1] - cameraY + viewOffsetY - 14, graphics);
        if (!scrollableX)
            cameraX = 0;
        if (!scrollableY)
            cameraY = 0;
    }

    private void drawKeyboard(Graphics graphics) {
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
        int i1 = charSets[charSetIndex].length();
        String s = charSets[charSetIndex];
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
            g.drawImage(keyImage, j, k - 3, Graphics.TOP | Graphics.LEFT);
            if (idx == keyboardCursor) {
                g.setColor(0xffffff);
                g.fillRect(j + 1, k - 2, 9, 13);
                g.setClip(i2 + j, k, glyph[2], 10);
                g.drawImage(image2, i2 + j - glyph[0], k - glyph[1], Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(i2 + j, k, glyph[2], 10);
                g.drawImage(image3, i2 + j - glyph[0], k - glyph[1], Graphics.TOP | Graphics.LEFT);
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
        // keyboardCursor equal to the set length selects space, and one past it selects shift.
        if (idx == keyboardCursor) {
            g.setColor(0xffffff);
            g.fillRect(28, k - 3, 95, 12);
            drawWrappedText("space", 65, k - 3, 0x0, image2, g, true, 0, 0);
        } else {
            g.setColor(0);
            g.fillRect(28, k - 3, 95, 12);
            drawWrappedText("space", 65, k - 3, 0x0, image3, g, true, 0, 0);
        }
        idx++;
        if (idx == keyboardCursor) {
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
        charSetIndex = 0;
        keyboardCursor = 0;
        keyboardColumn = 0;
        inputText = "";
        // Caps typed input at 8 characters.
        inputMaxLength = 8;
    }

    private void drawDialog(boolean flag, Graphics graphics) {
        // true draws the dialog over the map, either as a choice menu or as a paged text box.
        // false clears the screen for creationQuestions[creationStep] and its choices.
        if (flag) {
            drawBackground(graphics);
            drawMap(graphics);
            graphics.setClip(0, 0, 176, 208);
            if (choicesShown) {
                drawChoiceMenu(flag, menuCursor, activeMenuItems, 20, 20, colorImages[1], colorImages[4], null, cufData, graphics, 5);
                drawLabel("\u9009\u62e9", 173, 194, 8, graphics);
                return;
            }
            drawTextBox(messageText, 133, 60, pageStart, 5, graphics);
            if (nextPageStart > 0) {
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
        int i = drawWrappedText(creationQuestions[creationStep], 20, 20, 136, colorImages[1], graphics, false, 0, 0);
        drawFrame(15, 5, 146, i * 12 + 5, 0, graphics);
        drawWrappedText(creationQuestions[creationStep], 20, 10, 136, colorImages[1], graphics, true, 0, 0);
        drawChoiceMenu(flag, menuCursor, activeMenuItems, 20, 100, colorImages[1], colorImages[4], null, cufData, graphics, 0);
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
            // The strongestAttribute row shows a 10-pixel marker and a "10+" prefix, which shifts
            // its bar right by 10.
            if (i1 == strongestAttribute) {
                g.setColor(0xff);
                g.fillRect(20, 40 + (i1 << 4), 10, 5);
                k1 = 10;
            } else {
                k1 = 0;
            }
            Image image;
            if (i1 == menuCursor) {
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
        drawNumber(freePoints, 10 + i2, 165, colorImages[1], abyte3, 0x0, true, g);
        g.setClip(0, 0, 176, 208);
        g.setColor(0xffffff);
        g.fillRect(10, 177, freePoints, 8);
        // The confirm label appears once every point is spent, or in phase 18.
        if (freePoints == 0 || phase == 18)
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
        for (; k < 208 && i < creditLines.length; k += 12) {
            if (creditLines[i] != "") {
                int l = drawWrappedText(creditLines[i], 0, 0, 0x0, colorImages[1], graphics, false, 0, 0);
                // Centres the line using the width returned by the measuring call above.
                drawWrappedText(creditLines[i], 176 - l >> 1, k, 0x0, colorImages[1], graphics, true, 0, 0);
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
        // Capacity is fixed here. particleCount counts live particles, which always occupy slots 0
        // to particleCount-1.
        particleSlots = new int[i1][9];
        particleCount = 0;
        emitterPosX = i;
        emitterPosY = j;
        emitterEffect = k;
        particleMode = l;
        fading = false;
        // Starting at 3 makes the first updateParticles call emit right away.
        emitTimer = 3;
    }

    private void spawnParticles(int i, int j, int k, int l, int i1) {
        int j1 = particleCount;
        if (l == 3)
            l = 0;
        // Appends i1 particles after the live ones. Slots: 0-1 origin, 2-3 current position, 4
        // angle, 5 source x in spriteSheets[5], 6 motion type, 7 radius or age, 8 limit.
        for (int k1 = j1; k1 < i1 + j1; k1++) {
            int l1 = 0;
            switch (l) {
            case 0:
                // Gives angles 0..40 or 321..359, a narrow fan around 0.
                l1 = Math.abs(random.nextInt()) % 80;
                if (l1 > 40)
                    l1 += 280;
                particleSlots[k1][7] = 0;
                particleSlots[k1][8] = 100;
                break;

            case 1:
                // Falls through so types 1, 4 and 5 share a radius of 0 and a limit of 30.
                l1 = k1 * 10;
                // fall through
            case 4:
            case 5:
                particleSlots[k1][7] = 0;
                particleSlots[k1][8] = 30;
                break;

            case 2:
                // Type 2 starts at radius 30 and shrinks toward the origin.
                l1 = k1 * 10;
                particleSlots[k1][7] = 30;
                particleSlots[k1][8] = 30;
                break;
            }
            if (l != 4 && l != 5) {
                particleSlots[k1][4] = l1;
                particleSlots[k1][0] = i;
                particleSlots[k1][1] = j;
                particleSlots[k1][2] = i;
                particleSlots[k1][3] = j;
                particleSlots[k1][6] = l;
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
                particleSlots[k1][4] = 0;
                particleSlots[k1][0] = px;
                particleSlots[k1][1] = py;
                particleSlots[k1][2] = px;
                particleSlots[k1][3] = py;
                particleSlots[k1][6] = l;
            }
            // Effects 31 to 33 pick one of three sprite offsets at random. Lower values are used
            // as the offset directly.
            if (k >= 31) {
                int i2;
                switch (k) {
                case 31:
                    i2 = Math.abs(random.nextInt() % 3);
                    if (i2 == 0)
                        particleSlots[k1][5] = 0;
                    else
                    if (i2 == 1)
                        particleSlots[k1][5] = 6;
                    else
                        particleSlots[k1][5] = 24;
                    break;

                case 32:
                    i2 = Math.abs(random.nextInt() % 3);
                    if (i2 == 0)
                        particleSlots[k1][5] = 8;
                    else
                    if (i2 == 1)
                        particleSlots[k1][5] = 12;
                    else
                        particleSlots[k1][5] = 18;
                    break;

                case 33:
                    i2 = Math.abs(random.nextInt() % 3);
                    if (i2 == 0)
                        particleSlots[k1][5] = 10;
                    else
                    if (i2 == 1)
                        particleSlots[k1][5] = 20;
                    else
                        particleSlots[k1][5] = 4;
                    break;
                }
            } else {
                particleSlots[k1][5] = k;
            }
        }

        particleCount = i1 + j1;
    }

    private boolean updateParticles() {
        int j = 10;
        if (particleSlots == null)
            return false;
        try {
            if (!fading && particleSlots.length > particleCount) {
                // Emits on every fourth call, in batches of 10, 22 for mode 3, or all remaining
                // slots for modes 1 and 2.
                if (++emitTimer > 3) {
                    emitTimer = 0;
                    if (particleMode > 0 && particleMode < 3)
                        j = particleSlots.length;
                    else
                    if (particleMode == 3)
                        j = 22;
                    // Caps the batch at the free slots so spawnParticles never writes past the
                    // array.
                    if (particleSlots.length - particleCount < j && particleSlots.length - particleCount > 0)
                        spawnParticles(emitterPosX, emitterPosY, emitterEffect, particleMode, particleSlots.length - particleCount);
                    else
                        spawnParticles(emitterPosX, emitterPosY, emitterEffect, particleMode, j);
                }
                // Once the array has been filled, emission stops for good. Only initParticles
                // restarts it.
                if (particleSlots.length == particleCount)
                    fading = true;
            }
            int i = 0;
            while (i < particleCount) {
                boolean flag1 = false;
                switch (particleSlots[i][6]) {
                case 1:
                    particleSlots[i][7] = particleSlots[i][7] + 2;
                    int k = particleSlots[i][7];
                    particleSlots[i][2] = particleSlots[i][0] + sinScaled(particleSlots[i][4], k);
                    particleSlots[i][3] = particleSlots[i][1] + cosScaled(particleSlots[i][4], k);
                    if (k > particleSlots[i][8]) {
                        int i1 = Math.abs(random.nextInt()) % 100;
                        int k1 = 0;
                        if (i1 > 50) {
                            removeParticle(i);
                            flag1 = true;
                        }
                    }
                    break;

                case 2:
                    particleSlots[i][7] = particleSlots[i][7] - 2;
                    int l = particleSlots[i][7];
                    particleSlots[i][2] = particleSlots[i][0] + sinScaled(particleSlots[i][4], l);
                    particleSlots[i][3] = particleSlots[i][1] + cosScaled(particleSlots[i][4], l);
                    if (l <= 0) {
                        removeParticle(i);
                        flag1 = true;
                    }
                    break;

                case 0:
                    particleSlots[i][7] = particleSlots[i][7] + 2;
                    int j1 = particleSlots[i][7];
                    particleSlots[i][2] = particleSlots[i][0] + sinScaled(particleSlots[i][4], j1) + random.nextInt() % 2;
                    // Adds a drop that grows with the square of the radius: 30 adds 6 pixels.
                    particleSlots[i][3] = particleSlots[i][1] + cosScaled(particleSlots[i][4], j1) + (j1 * j1) / 150;
                    // Past the limit, a particle goes with a 30% chance each update, rising to 80%
                    // beyond limit+50.
                    if (j1 > particleSlots[i][8]) {
                        int l1 = Math.abs(random.nextInt()) % 100;
                        if (j1 > particleSlots[i][8] + 50) {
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

                case 4:
                    particleSlots[i][7] = particleSlots[i][7] + 2;
                    int i2 = particleSlots[i][7];
                    // Type 4 drifts left 4 pixels per update and type 5 falls 2 pixels.
                    particleSlots[i][2] -= 4;
                    if (i2 > particleSlots[i][8]) {
                        int j2 = Math.abs(random.nextInt()) % 100;
                        if (i2 > particleSlots[i][8] + 50) {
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

                case 5:
                    particleSlots[i][7] = particleSlots[i][7] + 2;
                    int k2 = particleSlots[i][7];
                    particleSlots[i][3] += 2;
                    if (k2 > particleSlots[i][8]) {
                        int l2 = Math.abs(random.nextInt()) % 100;
                        if (k2 > particleSlots[i][8] + 50) {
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

            if (particleCount > 0)
                return true;
            else
                return false;
        }
        catch (Exception exception) {
            if (particleCount > 0)
                return true;
            else
                return false;
        }
    }

    private void removeParticle(int i) {
        // Removing one of the last two particles drops the whole array through clearParticles.
        // That ends the loop in updateParticles because particleCount becomes 0.
        if (particleCount < 2) {
            clearParticles();
            return;
        }
        if (i == particleCount - 1) {
            particleCount--;
            particleSlots[particleCount] = null;
        } else {
            // Moves the last live particle into the gap, so order is not kept.
            particleSlots[i] = particleSlots[particleCount - 1];
            particleCount--;
            particleSlots[particleCount] = null;
        }
    }

    private void clearParticles() {
        if (particleCount == 0)
            return;
        particleCount = 0;
        particleSlots = null;
        // The pending action runs only when particles actually ended. The early return stops it
        // from firing twice.
        if (pendingAction != 0)
            runPendingAction();
    }

    private void drawParticles(Graphics graphics) {
        for (int i = 0; i < particleCount; i++) {
            int j = particleSlots[i][2];
            int k = particleSlots[i][3];
            // Each particle is a 2x2 cut from spriteSheets[5] at the offset in slot 5.
            graphics.setClip(j, k, 2, 2);
            graphics.drawImage(spriteSheets[5], j - particleSlots[i][5], k, Graphics.TOP | Graphics.LEFT);
        }

    }


    private void startFight(int entityIndex, boolean isBoss) {
        int i;
        // phase must already be 8 when loadBlmFile runs below, because that value makes it read the
        // arena's spawn points instead of placing ordinary map objects.
        phase = 8;
        roomBeforeFight = currentRoom;
        inCave = false;
        // Marker 30 keeps the room and position from before the fight. saveGame writes these when
        // returnPhase is 2, so the save points back outside the battle.
        setMarker(13, 30, entities[0][0], entities[0][1]);
        markers[30][0] = (short)currentRoom;
        int footX = entities[0][0] + 8;
        int footY = entities[0][1] + 24;
        int arena = 0;
        if (isBoss) {
            arena = 8;
            subState = 23;
        } else if (currentRoom != 0) {
            arena = 8;
        } else if (travelMode == 2) {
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
            case 8:
                mapIndex = 24 + Math.abs(random.nextInt() % 10);
                inCave = true;
                break;
            case 7: mapIndex = 23; break;
            case 6: mapIndex = 13 + Math.abs(random.nextInt() % 5); break;
            case 5: mapIndex = 11 + Math.abs(random.nextInt() % 2); break;
            case 4: case 3: mapIndex = Math.abs(random.nextInt() % 11); break;
            case 2: mapIndex = 18 + Math.abs(random.nextInt() % 5); break;
            case 1: mapIndex = Math.abs(random.nextInt() % 11); break;
        }
        currentRoom = 13;
        savedFirstEntity = firstEntity;
        savedLastEntity = lastEntity;
        savedFreeHead = freeHead;
        savedFreeTail = freeTail;
        savedLastSlot = lastSlot;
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
        backupMonsterTable = copy;
        savedMonsterCount = monsterCount;
        lastSlot = 0;
        setPlayerOnFoot();
        loadBlockMasks("/fight.dts");
        loadBlmFile("/fight.blm", -1, mapIndex, entityIndex, true);
        bgImagePath = "/fight.png";
        tileImage = loadImage(bgImagePath);
        // Arenas 3 and 4 reuse maps 0-10 with a shifted tile range. Tiles above 8 are cleared
        // first, so, for example, tile 5 becomes 14 in arena 3 and 23 in arena 4.
        if (arena == 3 || arena == 4) {
            for (i = 0; i < mapColumns; i++) {
                for (int j = 0; j < mapRows; j++) {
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
                text = String.valueOf(text) + getString(enemyData, entities[i][12], 0);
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
        moveDirection = -1;
        subState = 0;
        blinkTimer = 10;
        blinkPhase = 0;
        flashEntity = -1;
        flashToggles = 0;
        // Battle music starts only when soundOn is set.
        if (soundOn) {
            if (isBoss) {
                startMusic("/lastfight.mid", 1, true);
            } else {
                startMusic("/fight.mid", 1, true);
            }
        }
        phase = 2;
        subState = 4;
        turnSide = 0;
    }

    private void resetCombatCounters() {
        stunTurns = 0;
        shieldTurns = 0;
        int i = 0;
        while (i < 3) {
            effectTurns[i] = 0;
            ++i;
        }
        activeEffects = 0;
    }

    private boolean checkLevelUp() {
        int level;
        System.out.println("checklevelincrease");
        int points = playerStats[0];
        // The level is capped at 33 once reached and then no longer recomputed from the points.
        if (playerStats[13] >= 33) {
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
        System.out.println("old Level=" + playerStats[13]);
        System.out.println("new Level=" + level);
        System.out.println("attributeAttackDefense=" + attributeAttackDefense);
        System.out.println("attributeSkills=" + attributeSkills);
        if (level != playerStats[13]) {
            addTextLine("你升到了" + level + "级!");
            // Each level gained adds 1 attack/defense point and 2 skill points. The shift applies
            // to the difference, and a lower level subtracts the same amounts.
            attributeAttackDefense += level - playerStats[13];
            attributeSkills += level - playerStats[13] << 1;
            playerStats[13] = level;
            System.out.println("(after calculation) attributeAttackDefense=" + attributeAttackDefense);
            System.out.println("(after calculation) attributeSkills=" + attributeSkills);
            return true;
        }
        return false;
    }

    private void startFlash(int state) {
        flashEntity = state;
        // Only state 0 during phase 1 gets the longer sequence of 10 loops and moves subState to
        // 1.
        if (state == 0 && phase == 1) {
            flashTicks = 5;
            flashPhase = 0;
            flashToggles = 10;
            subState = 1;
        } else {
            flashTicks = 3;
            flashPhase = 1;
            flashToggles = 7;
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
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception closeException) {
            }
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
            // The map name and the level written next form a header. loadGame skips both and
            // takes the level from playerStats instead.
            dataOutputStream.writeUTF("/" + mapNames[currentRoom]);
            dataOutputStream.writeInt(playerStats[13]);
            for (int i = 0; i < playerStats.length; ++i) {
                dataOutputStream.writeInt(playerStats[i]);
            }
            for (int i = 0; i < flagBytes.length; ++i) {
                dataOutputStream.writeByte(flagBytes[i]);
            }
            for (int i = 0; i < askedTopics.length; ++i) {
                dataOutputStream.writeInt(askedTopics[i]);
            }
            if (returnPhase == 2) {
                dataOutputStream.writeInt(markers[30][0]);
                dataOutputStream.writeInt(backupMonsterTable[0][0]);
                dataOutputStream.writeInt(backupMonsterTable[0][1]);
                dataOutputStream.writeInt(backupMonsterTable[0][2]);
            } else {
                dataOutputStream.writeInt(currentRoom);
                dataOutputStream.writeInt(entities[0][0]);
                dataOutputStream.writeInt(entities[0][1]);
                dataOutputStream.writeInt(entities[0][2]);
            }
            dataOutputStream.writeInt(shipX);
            dataOutputStream.writeInt(shipY);
            dataOutputStream.writeInt(shipDir);
            dataOutputStream.writeInt(attributeAttackDefense);
            dataOutputStream.writeInt(attributeSkills);
            dataOutputStream.writeInt(torchTime);
            dataOutputStream.writeInt(shieldTurns);
            dataOutputStream.writeInt(stunTurns);
            dataOutputStream.writeInt(activeEffects);
            dataOutputStream.writeInt(effectTurns[0]);
            dataOutputStream.writeInt(effectTurns[1]);
            dataOutputStream.writeInt(effectTurns[2]);
            dataOutputStream.writeInt(extraTurnCount);
            dataOutputStream.writeInt(travelMode);
            dataOutputStream.writeInt(weaponIndex);
            dataOutputStream.writeInt(activeZone);
            for (int i = 0; i < switchStates.length; ++i) {
                dataOutputStream.writeShort(switchStates[i]);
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
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("SaveGames", true);
            recordStore.setRecord(recordId, record, 0, record.length);
            recordStore.closeRecordStore();
            return true;
        }
        catch (Exception exception) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception closeException) {
            }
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
            for (int i = 0; i < playerStats.length; ++i) {
                playerStats[i] = dataInputStream.readInt();
            }
            for (int i = 0; i < flagBytes.length; ++i) {
                flagBytes[i] = dataInputStream.readByte();
            }
            for (int i = 0; i < askedTopics.length; ++i) {
                askedTopics[i] = dataInputStream.readInt();
            }
            int room = dataInputStream.readInt();
            int posX = dataInputStream.readInt();
            int posY = dataInputStream.readInt();
            int facing = dataInputStream.readInt();
            // The saved position is kept in previousX and previousY. loadBlmFile places the unit
            // there when selectedIndex is -1.
            previousX = posX;
            previousY = posY;
            shipX = dataInputStream.readInt();
            shipY = dataInputStream.readInt();
            shipDir = dataInputStream.readInt();
            attributeAttackDefense = dataInputStream.readInt();
            attributeSkills = dataInputStream.readInt();
            int turn = dataInputStream.readInt();
            shieldTurns = dataInputStream.readInt();
            stunTurns = dataInputStream.readInt();
            activeEffects = dataInputStream.readInt();
            effectTurns[0] = dataInputStream.readInt();
            effectTurns[1] = dataInputStream.readInt();
            effectTurns[2] = dataInputStream.readInt();
            extraTurnCount = dataInputStream.readInt();
            travelMode = dataInputStream.readInt();
            weaponIndex = dataInputStream.readInt();
            // weaponIndex must be a valid index into the byte table in weaponData[5].
            attackRange = ((byte[])weaponData[5])[weaponIndex];
            int zone = dataInputStream.readInt();
            for (int i = 0; i < switchStates.length; ++i) {
                switchStates[i] = dataInputStream.readShort();
            }
            loadRoom(room, -1, true);
            rebuildPlayer(posX, posY, facing);
            torchTime = turn;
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
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception closeException) {
            }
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

    private void loadBlmFile(String file, int id, int mapIndex, int selectedIndex, boolean withObjects) {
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
            // the edgeExit byte.
            s1 = dataInputStream.readShort();
            if (s1 == 1) {
                edgeExit = dataInputStream.readByte();
            } else {
                edgeExit = -1;
            }
            mapColumns = dataInputStream.readShort();
            mapRows = dataInputStream.readShort();
            this.mapWidth = mapColumns << 4;
            this.mapHeight = mapRows << 4;
            scrollableX = this.mapWidth >= 176;
            scrollableY = this.mapHeight >= 208;
            tileMap = new byte[this.mapRows][mapColumns];
            for (i0 = 0; i0 < mapRows; ++i0) {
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
                    byte flag = dataInputStream.readByte();
                    short param = (short)(dataInputStream.readByte() & 0xFF);
                    if (kind == -1) {
                        if (param == selectedIndex) {
                            placePlayer(x, y + 8);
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
                            case -7:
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
                                break;
                            case -6:
                                s2 = 19;
                                param = 0;
                                break;
                            case -5:
                                s2 = 18;
                                param = 0;
                                break;
                            case -4: s2 = 17; break;
                            case -3: s2 = 16; break;
                            case -2: s2 = 15; break;
                        }
                        lastSlot = addNode(s2, lastSlot, x, y, 0, 0, param, kind, flag, false);
                        continue;
                    }
                    lastSlot = addNode(22, lastSlot, x, y + 8, 0, 0, param, kind, flag, false);
                }
                // If no kind -1 marker matched, fall back to the position stored in the marker's
                // slots 4-5.
                if (!placed && selectedIndex != -1) {
                    placePlayer(markers[selectedIndex][4], markers[selectedIndex][5]);
                } else if (selectedIndex == -1) {
                    placePlayer(previousX, previousY);
                }
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
        }
    }

    private void placeMonsters(short[][] spawns, short[][] startSpots, int spawnCount, int startCount, int entityIndex) {
        fightEnemyCount = 0;
        expEarned = 0;
        goldEarned = 0;
        // startCount must be at least 1. The start spot's y is raised by 8 here, while enemy tile
        // checks add 8 to look at the tile under the feet.
        int start = Math.abs(random.nextInt()) % startCount;
        placePlayer(startSpots[start][0], startSpots[start][1] - 8);
        int enemyType;
        int enemies;
        if (subState == 23) {
            enemyType = 32;
            enemies = 1;
        } else {
            enemyType = entities[entityIndex][12];
            enemies = enemyGroupSize();
        }
        for (int i = 0; i < enemies; ++i) {
            int spot;
            // Only the first enemy gets a spawn point matched to its terrain, because enemyType is
            // reset to -1 once it is used. Bosses and entities whose field 5 is 11 skip the
            // matching.
            if (enemyType != -1 && subState != 23 && (enemyType == -1 || entities[entityIndex][5] != 11)) {
                // pick a spawn point whose tile kind fits the enemy
                boolean wantBlocking = readField(enemyData, 1, enemyType) == 2;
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
                type = pickMonsterType(blocking, false);
            } else {
                type = enemyType;
                enemyType = -1;
            }
            int sprite = readField(enemyData, 11, type);
            expEarned += readField(enemyData, 4, type);
            goldEarned += readField(enemyData, 12, type);
            // Shift a sprite so its bottom edge sits where a 16-pixel sprite's would. A height of
            // 24 moves it up by 8.
            if (spriteHeights[sprite] != 16) {
                spawns[spot][1] = (short)(spawns[spot][1] + (16 - spriteHeights[sprite]));
            }
            lastSlot = addNode(sprite, lastSlot, spawns[spot][0], spawns[spot][1], 0, 0, type, readField(enemyData, 5, type), readField(enemyData, 7, type), false);
            // fightEnemyCount ends up as the number of enemies placed, while expEarned and
            // goldEarned sum the per-type table values.
            ++fightEnemyCount;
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


   private void drawActionMenu(int angle, int radius, Graphics g) {
      String[] lb = new String[]{"移动", "攻击", "魔法", "装备", "搜索", "物品", "状态", "待机"};
      int x = (this.entities[0][0] - this.cameraX) + 8;
      int y = (this.entities[0][1] - this.cameraY) + this.viewOffsetY + 12;
      // fall back to the default position when the ring would leave the view
      if (x - 60 >= 0 && x + 60 <= 176) {
         if (y - 60 < this.viewOffsetY || y + 60 > this.viewHeight + this.viewOffsetY) {
            x = this.halfViewWidth;
            y = this.halfViewHeight + this.viewOffsetY;
         }
      } else {
         x = this.halfViewWidth;
         y = this.halfViewHeight + this.viewOffsetY;
      }

      if (this.subState == 0 || this.subState == 3) {
         ++this.blinkTimer;
         // Blink phase flips every 4 frames in sub-state 0 and every 2 frames in sub-state 3.
         if (this.blinkTimer > 3 || this.subState == 3 && this.blinkTimer > 1) {
            this.blinkPhase = (this.blinkPhase + 1) % 2;
            this.blinkTimer = 0;
         }
      } else {
         this.blinkPhase = 0;
      }

      // Angle 0 becomes 360 so that 8 - angle / 45 stays in 0..7 below. For example, 360 gives
      // lb[0] and 45 gives lb[7]. Angle must be a multiple of 45.
      if (angle == 0) {
         angle = 360;
      }

      int slot = 0;

      for(int i = 0; i < 360; i += 45) {
         int cx = sinScaled(i + angle, radius) + x - 11;
         int cy = cosScaled(i + angle, radius) + y - 11;
         g.setClip(cx, cy, 24, 23);
         int frame = slot;
         if (slot == 0 && this.returnPhase == 2) {
            frame = 8;
         }

         // Only the selected slot is hidden during the off phase of the blink. In sub-state 3 the
         // slot is chosen by target, not by angle.
         boolean focus = this.blinkPhase == 0 || this.subState != 3 && 360 - angle != slot * 45 || this.subState == 3 && 360 - this.ringTargetAngle != i;
         if (focus) {
            // iconImage is a vertical strip of 24-pixel frames. The clip set above shows one
            // frame. Anchor 20 is TOP | LEFT.
            g.drawImage(this.iconImage, cx, cy - 24 * frame, Graphics.TOP | Graphics.LEFT);
         }

         ++slot;
      }

      if (this.subState == 0) {
         lb[0] = this.returnPhase != 2 ? "对话" : "移动";
         this.drawLabel(lb[8 - angle / 45], x, y - radius - 30, 1, g);
      }

   }

   /**
    * Folds any angle in 0..720 into the first quadrant, so sineTable needs 19 entries (0..90 in
    * 5-degree steps). Angles between steps truncate down. Example: 210 folds to 30 and is negated;
    * with r = 40, 32768 * 40 >> 16 = 20, so the result is -20.
    */
   private static int sinScaled(int angle, int r) {
      boolean _val = false;
      if (angle > 360) {
         angle -= 360;
      }

      if (angle > 90) {
         if (angle <= 180) {
            angle = 180 - angle;
         } else if (angle <= 270) {
            angle -= 180;
            _val = true;
         } else {
            angle = 360 - angle;
            _val = true;
         }
      }

      int val = sineTable[angle / 5] * r >> 16;
      return _val ? -val : val;
   }

   /**
    * Returns sin(angle - 90), which is the negated cosine. On a y-down screen angle 0 therefore
    * lands above the centre. Both branches keep the argument above zero for sinScaled.
    */
   private static int cosScaled(int angle, int r) {
      return angle > 90 ? sinScaled(angle - 90, r) : sinScaled(angle + 270, r);
   }

   /**
    * The first pass keeps the entity whose bottom edge (y + height) is lowest on screen; later
    * entities win ties. The second pass moves to the leftmost entity whose vertical span overlaps
    * that one. Returns -1 when the list holds nothing but entity 0.
    */
   private int findNearestEntity(boolean flag, boolean backward) {
      boolean _loop = false;
      boolean found = false;
      boolean more = true;
      int idx;
      if (this.firstEntity != 0) {
         idx = this.firstEntity;
      } else {
         if (this.firstEntity == this.lastEntity) {
            return -1;
         }

         idx = this.entities[this.firstEntity][9];
      }

      int index = idx;
      boolean _valid = false;

      do {
         if ((this.entities[index][1] + this.entities[index][11] >= this.entities[idx][1] + this.entities[idx][11] || index == idx) && index != 0) {
            found = true;
            idx = index;
            _valid = true;
            _loop = true;
         }

         if (index != this.lastEntity) {
            index = this.entities[index][9];
         } else {
            more = false;
         }
      } while(more);

      if (!_valid) {
         if (!found) {
            return -1;
         }

         if (!_loop) {
            return -2;
         }
      }

      index = this.firstEntity;
      boolean inner = true;

      do {
         int lhy1 = this.entities[index][1];
         int lhy2 = this.entities[idx][1];
         int rhy1 = this.entities[index][1] + this.entities[index][11];
         int rhy2 = this.entities[idx][1] + this.entities[idx][11];
         if ((rhy1 >= lhy2 && rhy1 <= rhy2 || lhy1 >= lhy2 && lhy1 <= rhy2 || rhy2 >= lhy1 && rhy2 <= rhy1) && index != 0 && this.entities[index][0] < this.entities[idx][0]) {
            idx = index;
         }

         if (index != this.lastEntity) {
            index = this.entities[index][9];
         } else {
            inner = false;
         }
      } while(inner);

      return idx;
   }

   /**
    * Partial overlap counts as visible. Coordinates are converted from world space to screen space
    * through the camera and viewOffsetY.
    */
   private boolean isOnScreen(int index) {
      int x1 = this.entities[index][0] - this.cameraX;
      int y1 = this.entities[index][1] - this.cameraY + this.viewOffsetY;
      int x2 = x1 + this.spriteWidths[this.entities[index][5]];
      int y2 = y1 + this.entities[index][11];
      if (x1 > 176) {
         return false;
      } else if (y1 > this.viewHeight + this.viewOffsetY) {
         return false;
      } else if (x2 < 0) {
         return false;
      } else {
         return y2 >= this.viewOffsetY;
      }
   }

   /**
    * Walks the circular list once, starting at the selected entity, or at the first one if none is
    * selected. Returns -1 when no entity is in range and -2 when some are in range but none can
    * act.
    */
   private int findFirstTarget(boolean inRange, boolean forward) {
      int i = this.cursorEntity != -1 ? this.cursorEntity : this.firstEntity;
      boolean _valid = false;
      int idx = i;

      while(true) {
         if (idx != 0 && (!inRange || this.isInRange(0, idx, this.attackRange))) {
            _valid = true;
            if (this.hasClearPath(idx)) {
               break;
            }
         }

         if (idx != this.lastEntity) {
            idx = this.entities[idx][9];
         } else {
            idx = this.firstEntity;
         }

         if (idx == i) {
            if (!_valid) {
               return -1;
            }

            return -2;
         }
      }

      return idx;
   }

   /**
    * Directions 0 and 2 step forward through column 9; 1 and 3 step backward through column 10,
    * wrapping at either end. It moves once before testing, so i itself is tested last. For any
    * other dir, only i is tested. Entity 0 is returned unchanged.
    */
   private int findEntityInDirection(int i, int dir, boolean inRange) {
      if (i == 0) {
         return i;
      } else {
         switch (dir) {
            case 0:
            case 2:
               if (i == this.lastEntity) {
                  i = this.firstEntity;
               } else {
                  i = this.entities[i][9];
               }
               break;
            case 1:
            case 3:
               if (i == this.firstEntity) {
                  i = this.lastEntity;
               } else {
                  i = this.entities[i][10];
               }
         }

         int iorg = i;

         do {
            if (i != 0 && (!inRange || this.isInRange(0, i, this.attackRange)) && this.hasClearPath(i)) {
               return i;
            }

            if (dir != 3 && dir != 1) {
               if (dir == 2 || dir == 0) {
                  if (i != this.lastEntity) {
                     i = this.entities[i][9];
                  } else {
                     i = this.firstEntity;
                  }
               }
            } else if (i != this.firstEntity) {
               i = this.entities[i][10];
            } else {
               i = this.lastEntity;
            }
         } while(i != iorg);

         return -1;
      }
   }

   private static int enemyGroupSize() {
      // playerStats[13] must be at least 1, because it indexes levelTiers from zero.
      return levelTiers[playerStats[13] - 1];
   }

   private int pickMonsterType(boolean isAlly, boolean avover) {
      int total = 0;

      for(int i = 0; i < 32; ++i) {
         if (readField(this.enemyData, 2, i) <= playerStats[13] && (avover || readField(this.enemyData, 11, i) == 7 && isAlly || readField(this.enemyData, 11, i) != 7 && !isAlly)) {
            ++total;
         }
      }

      // If no row qualifies, total is 0 and the modulo throws ArithmeticException.
      total = Math.abs(this.random.nextInt()) % total;
      int i = -1;

      boolean _valid;
      do {
         _valid = true;
         ++i;
         // This must use the same predicate as the counting loop; otherwise the pick can land on a
         // row that does not qualify.
         if (readField(this.enemyData, 2, i) <= playerStats[13] && (avover || readField(this.enemyData, 11, i) == 7 && isAlly || readField(this.enemyData, 11, i) != 7 && !isAlly) && --total < 0) {
            _valid = false;
         }
      } while(_valid);

      return i;
   }

   private boolean spawnRandomEnemy() {
      boolean placed = false;
      // An encounter rate of -1 turns random spawning off.
      if (this.freeHead == -1) {
         return false;
      } else {
         int id = this.pickMonsterType(false, true);
         int type = readField(this.enemyData, 11, id);
         int px = this.entities[0][0];
         int py = this.entities[0][1];
         int retries = 0;

         while(!placed && retries < 5) {
            // The remainder can be negative, so offsets span about ±351 horizontally and ±2 *
            // viewHeight vertically.
            int x = px + this.random.nextInt() % 352;
            int y = py + this.random.nextInt() % (this.viewHeight << 1);
            int maxX = this.mapWidth - 16;
            int maxY = this.mapHeight - 24;
            // The position must stay inside the map, keeping room for a 16x24 body. It must also
            // fall outside the ±88 column band around entity 0 and outside the vertical band, so
            // that it appears off screen.
            if (x > 0 && y > 0 && x < maxX && y < maxY && (x < px - 88 || x > px + 88) && (y < py + this.viewOffsetY - this.viewHeight / 2 || y > py + this.viewOffsetY + this.viewHeight / 2) && this.canPlaceAt(type, x, y)) {
               this.lastSlot = this.addNode(type, this.lastSlot, x, y, 3, 1, id, 0, 0, true);
               placed = true;
            }

            ++retries;
         }

         return placed;
      }
   }

   /**
    * Picks at most two types from 1..12 while walking the list. A value of 6..9 from nextInt() %
    * 10, which ranges -9..9, selects roughly one entity in five. Unlinking waits until the walk
    * has ended, so the next links are never followed after a node has moved to the free list.
    */
   private void removeDistantEntities() {
      int cur = this.firstEntity;
      int first = -1;
      int second = -1;
      int px = this.entities[0][0];
      int py = this.entities[0][1];

      do {
         int type;
         if (cur == -1 || second != -1) {
            if (first != -1) {
               if (this.entities[first][0] <= px + 352 && this.entities[first][0] >= px - 352) {
                  if (this.entities[first][1] > py + (this.viewHeight << 1) || this.entities[first][1] < py - (this.viewHeight << 1)) {
                     this.moveToFreeList(first);
                     --this.monsterCount;
                  }
               } else {
                  this.moveToFreeList(first);
                  --this.monsterCount;
               }

               if (second != -1) {
                  if (this.entities[second][0] <= px + 352 && this.entities[second][0] >= px - 352) {
                     if (this.entities[second][1] > py + (this.viewHeight << 1) || this.entities[second][1] < py - (this.viewHeight << 1)) {
                        this.moveToFreeList(second);
                        --this.monsterCount;
                     }
                  } else {
                     this.moveToFreeList(second);
                     --this.monsterCount;
                  }
               }
            }

            return;
         }

         if ((type = this.entities[cur][5]) < 13 && type > 0) {
            int r = this.random.nextInt() % 10;
            if (r > 5) {
               if (first == -1) {
                  first = cur;
               } else {
                  second = cur;
               }
            }
         }

         if (cur != this.lastEntity) {
            cur = this.entities[cur][9];
         } else {
            cur = -1;
         }
      } while(true);
   }

   private void springTrap(int index) {
      int type = this.entities[index][5];
      this.updateFrame(0, 0, -1, 0);
      int cellX = this.entities[index][0] + 8 >> 4;
      int cellY = this.entities[index][1] + 8 >> 4;
      // As a byte, -110 is tile 146.
      this.tileMap[cellY][cellX] = -110;
      this.lastScrollX = -10;
      if (type == 19) {
         boolean isWaterSpell = this.random.nextInt() < 0;
         cellX = this.entities[index][0] + 8 >> 4;
         cellY = this.entities[index][1] + 8 >> 4;

         // walk upwards until tile 134 or the top row
         for(int t = -1; t != 134 && cellY > 0 && (t = this.getTile(cellX, cellY)) != 134; --cellY) {
         }

         if (isWaterSpell) {
            this.trapType = 1;
            this.lastSlot = this.addNode(101, this.lastSlot, cellX << 4, cellY << 4, 0, 0, 0, 0, 0, true);
         } else {
            this.trapType = 0;
            this.lastSlot = this.addNode(100, this.lastSlot, cellX << 4, cellY << 4, 0, 0, 0, 0, 0, true);
         }

         this.currentEntity = this.lastSlot;
         this.phase = 24;
         this.returnPhase = 1;
         this.nextState = 0;
      } else {
         // The absolute value of -5..5, plus 2, gives effects 2..7.
         this.trapType = Math.abs(this.random.nextInt() % 6) + 2;
         switch (this.trapType) {
            case 2:
               this.initParticles(this.entities[index][0] - this.cameraX, this.entities[index][1] + (this.entities[index][11] >> 1) - this.cameraY + this.viewOffsetY - 32, 18, 5, 60);
               break;
            case 3:
               this.initParticles(this.entities[index][0] - this.cameraX, this.entities[index][1] + (this.entities[index][11] >> 1) - this.cameraY + this.viewOffsetY - 32, 33, 5, 60);
               break;
            case 4:
               this.initParticles(this.entities[index][0] + 8 - this.cameraX, this.entities[index][1] + (this.entities[index][11] >> 1) - this.cameraY + this.viewOffsetY, 31, 3, 66);
               break;
            case 5:
               this.initParticles(this.entities[index][0] + 32 - this.cameraX, this.entities[index][1] + (this.entities[index][11] >> 1) - this.cameraY + this.viewOffsetY, 32, 4, 66);
               break;
            case 6:
               // Effect 6 is centred on entity 0, not on the trap.
               this.initParticles(this.entities[0][0] + (this.spriteWidths[0] >> 1) - this.cameraX, this.entities[0][1] + (this.entities[0][11] >> 1) - this.cameraY + this.viewOffsetY, 4, 1, 36);
               break;
            case 7:
               this.initParticles(this.entities[index][0] + 8 - this.cameraX, this.entities[index][1] + this.entities[index][11] - this.cameraY + this.viewOffsetY, 32, 3, 66);
         }

         this.subState = 2;
         this.nextState = 0;
         this.pendingAction = 14;
         // Column 12 set to 1 marks the trap as sprung; tryDisarmTrap skips such traps.
         this.entities[index][12] = 1;
      }

   }

   /**
    * Return codes: 4 when stat 59 is used up, 3 when stat 60 is used up, 0 when no unsprung trap
    * is within range 3, 1 when the trap fires, 2 when it is disarmed.
    */
   private int tryDisarmTrap(int i) {
      if (playerStats[59] <= 0) {
         return 4;
      } else if (playerStats[60] <= 0) {
         return 3;
      } else {
         int idx = this.firstEntity;
         int pos = -1;
         int dis = 0;
         int px = this.entities[0][0];
         int py = this.entities[0][1];

         // find the nearest trap within range
         while(idx != -1) {
            int type = this.entities[idx][5];
            if (type == 18 || type == 19) {
               if (this.isInRange(0, idx, 3)) {
                  int x = Math.abs(this.entities[idx][0] - px);
                  int y = Math.abs(this.entities[idx][1] - py);
                  // Squared distance is enough for comparison and avoids a square root.
                  int d = x * x + y * y;
                  if (pos == -1) {
                     pos = idx;
                     dis = d;
                  } else if (d < dis) {
                     pos = idx;
                     dis = d;
                  }
               }
            }

            if (idx != this.lastEntity) {
               idx = this.entities[idx][9];
            } else {
               idx = -1;
            }
         }

         if (pos != -1 && this.entities[pos][12] != 1) {
            // Each attempt uses up one point of stat 60, whether it succeeds or not.
            --playerStats[60];
            // The roll is 0..99, so the trap fires only when the roll exceeds stat 27. With stat
            // 27 at 70, 29 of the 100 rolls fire it; at 99 or more, none do.
            if (Math.abs(this.random.nextInt() % 100) > playerStats[27]) {
               this.sourceEntity = pos;
               this.appendToBuffer("你愚蠢地触发了陷阱. ");
               this.phase = 1;
               this.springTrap(pos);
               return 1;
            }

            this.initParticles(this.entities[pos][0] + 8 - this.cameraX, this.entities[pos][1] + 8 - this.cameraY + this.viewOffsetY, 12, 1, 36);
            this.subState = 2;
            this.nextState = 0;
            this.pendingAction = 15;
            this.currentEntity = pos;
            return 2;
         }

         return 0;
      }
   }

   private boolean isInZone(int x, int y, int zid) {
      // Pixels become 16-pixel tiles. A roofData row is {zone id, x1, y1, x2, y2} in tiles, with
      // inclusive bounds.
      x >>= 4;
      y >>= 4;

      for(int i = 0; i < this.roofData.length; ++i) {
         if (zid == this.roofData[i][0] && x >= this.roofData[i][1] && x <= this.roofData[i][3] && y >= this.roofData[i][2] && y <= this.roofData[i][4]) {
            return true;
         }
      }

      return false;
   }

   /**
    * A zid of -1 matches every zone. The test point is the entity's lower-right corner, and the
    * bottom two rows of a zone do not count.
    */
   private void updateZoneVisibility(int zid, boolean isEntering) {
      int idx = this.firstEntity;

      int i;
      do {
         if (idx == -1) {
            return;
         }

         if (this.entities[idx][5] >= 22 || this.entities[idx][5] == 13 || this.entities[idx][5] == 14) {
            int x = this.entities[idx][0] + this.spriteWidths[this.entities[idx][5]] >> 4;
            int y = this.entities[idx][1] + this.entities[idx][11] >> 4;

            for(i = 0; i < this.roofData.length; ++i) {
               if ((zid == -1 || zid == this.roofData[i][0]) && x >= this.roofData[i][1] && x <= this.roofData[i][3] && y >= this.roofData[i][2] && y < this.roofData[i][4] - 1) {
                  if (isEntering) {
                     this.entities[idx][14] = 0;
                  } else {
                     this.entities[idx][14] = 1;
                  }
               }
            }
         }

         if (idx != this.lastEntity) {
            idx = this.entities[idx][9];
         } else {
            idx = -1;
         }
      } while(true);
   }

   private void updateZoneEffects() {
      int idx = this.firstEntity;

      while(idx != -1) {
         int type = this.entities[idx][5];
         if (type > 14 && type < 18) {
            int id = this.entities[idx][12];
            if (id > 100) {
               // Switch ids start at 101, so switch 101 maps to switchStates[0].
               if (this.switchStates[id - 101] == 1) {
                  this.swapZoneTiles(id, true);
               } else {
                  this.updateZoneVisibility(id, false);
               }
            }
         }

         if (idx != this.lastEntity) {
            idx = this.entities[idx][9];
         } else {
            idx = -1;
         }
      }
   }

   /**
    * Swapping is symmetric, so leaving a zone restores the tiles that entering it replaced.
    * Re-entering the current zone does nothing.
    */
   private void swapZoneTiles(int zid, boolean isEntering) {
      if (this.activeZone == zid && isEntering) {
         return;
      }

      this.updateZoneVisibility(zid, isEntering);
      if (this.roofLayer != null) {
         for(int z = 0; z < this.roofData.length; ++z) {
            if (zid == -1 || zid == this.roofData[z][0]) {
               short x1 = this.roofData[z][1];
               short y1 = this.roofData[z][2];
               short x2 = this.roofData[z][3];
               short y2 = this.roofData[z][4];

               for(int i = x1; i <= x2; ++i) {
                  for(int j = y1; j <= y2; ++j) {
                     byte tmp;
                     // 255 marks a cell without an alternate tile
                     if (((tmp = this.roofLayer[j][i]) & 255) < 255) {
                        this.roofLayer[j][i] = this.tileMap[j][i];
                        this.tileMap[j][i] = tmp;
                     }
                  }
               }
            }
         }
      }

      this.lastScrollX = -10;
      this.lastScrollY = -10;
   }

   /**
    * Format: a short row count, then per row one byte followed by four shorts. Read errors are
    * swallowed. The result is null if the file cannot be opened, and partly zero-filled if reading
    * stops partway.
    */
   private short[][] loadShortTable(String tbname) {
      short[][] table = null;

      try {
         DataInputStream list = new DataInputStream(openResource(this.getClass(), "/" + tbname + ".def"));
         int r = list.readShort();
         table = new short[r][5];

         for(r = 0; r < table.length; ++r) {
            table[r][0] = (short)list.readByte();

            for(int c = 1; c < 5; ++c) {
               table[r][c] = list.readShort();
            }
         }

         list.close();
      } catch (Exception var5) {
      }

      return table;
   }

   /**
    * Format: a short row count, then per row a UTF string for column 0. After that, columns
    * 1..colnum-1 hold a UTF string at strCol, a short in the last column, and a byte otherwise.
    * rows has colnum - 3 arrays, so strCol must lie in 1..colnum-2. Example: colnum 6 and strCol 2
    * give byte columns 1, 3 and 4.
    */
   private Object[] loadTable(String tbname, int colnum, int strCol) {
      Object[] dst = new Object[colnum];
      String[] row0 = null;
      String[] row1 = null;
      short[] row2 = null;
      byte[][] rows = null;

      try {
         DataInputStream list = new DataInputStream(openResource(this.getClass(), "/" + tbname + ".def"));
         int r = list.readShort();
         row0 = new String[r];
         row1 = new String[r];
         rows = new byte[colnum - 3][r];
         row2 = new short[r];

         for(int c = 0; c < row0.length; ++c) {
            row0[c] = list.readUTF();
            int rcount = 0;

            for(int s = 1; s < colnum; ++s) {
               if (s == strCol) {
                  row1[c] = list.readUTF();
               } else if (s == colnum - 1) {
                  row2[c] = list.readShort();
               } else {
                  rows[rcount++][c] = list.readByte();
               }
            }
         }

         list.close();
      } catch (Exception var9) {
      }

      dst[0] = row0;
      int rcount = 0;

      for(int s = 1; s < colnum; ++s) {
         if (s == strCol) {
            dst[s] = row1;
         } else if (s == colnum - 1) {
            dst[s] = row2;
         } else {
            dst[s] = rows[rcount++];
         }
      }

      return dst;
   }

   /**
    * Reads 13 parallel column arrays from enemys.def. The read order here must match the file
    * layout field for field. Arrays stay null when the file cannot be opened.
    */
   private Object[] loadEnemyTable() {
      Object[] dst = new Object[13];
      String[] names = null;
      byte[] pat0 = null;
      byte[] pat1 = null;
      short[] sht0 = null;
      byte[] pos = null;
      byte[] chars = null;
      byte[] action = null;
      byte[] dialog = null;
      byte[] icon = null;
      byte[] color = null;
      byte[] imgId = null;
      byte[] update = null;
      short[] item0 = null;

      try {
         DataInputStream list = new DataInputStream(openResource(this.getClass(), "/enemys.def"));
         int c = list.readShort();
         names = new String[c];
         pat0 = new byte[c];
         pat1 = new byte[c];
         sht0 = new short[c];
         pos = new byte[c];
         chars = new byte[c];
         action = new byte[c];
         dialog = new byte[c];
         icon = new byte[c];
         color = new byte[c];
         imgId = new byte[c];
         update = new byte[c];
         item0 = new short[c];

         for(c = 0; c < names.length; ++c) {
            names[c] = list.readUTF();
            pat0[c] = list.readByte();
            pat1[c] = list.readByte();
            sht0[c] = list.readShort();
            pos[c] = list.readByte();
            chars[c] = list.readByte();
            action[c] = list.readByte();
            dialog[c] = list.readByte();
            icon[c] = list.readByte();
            color[c] = list.readByte();
            imgId[c] = list.readByte();
            update[c] = list.readByte();
            item0[c] = list.readShort();
         }

         list.close();
      } catch (Exception var16) {
      }

      dst[0] = names;
      dst[1] = pat0;
      dst[2] = pat1;
      dst[3] = sht0;
      dst[4] = pos;
      dst[5] = chars;
      dst[6] = action;
      dst[7] = dialog;
      dst[8] = icon;
      dst[9] = color;
      dst[10] = imgId;
      dst[11] = update;
      dst[12] = item0;
      return dst;
   }

   /**
    * col picks the column array and r the row.
    */
   private static String getString(Object[] src, int r, int col) {
      return ((String[])src[col])[r];
   }

   /**
    * Here the first index picks the column array and the second the row. The byte is returned
    * unsigned, in 0..255.
    */
   private static int getByte(Object[] src, int r, int col) {
      byte[] rows = (byte[])src[r];
      return rows[col] & 255;
   }


    // Trigger handling - NORMAL state logic
    private void runRingAction() {
        // Maps ringTargetAngle to one of eight directions in 45-step sectors. An angle of 0 gives
        // 360/45 % 8 = 0, 90 gives 6, and 315 gives 1. Angles above 404 give a negative index,
        // which no case matches.
        final int dir = ((360 - ringTargetAngle) / 45) % 8; // one of the eight ring slots
        // Cleared on every call, whichever branch runs afterwards.
        actionPending = false;
        switch (dir) {

            case 0: // UP
                // Command 1 pauses and resumes at nextState. Command 2 goes to subState 6 with a
                // fresh pulse.
                if (returnPhase == 1) {

                    // Next Step
                    talkRequested = true;
                    phase = returnPhase;
                    subState = nextState;

                    // Clear Command
                    returnPhase = -1;
                    return;
                } else if (returnPhase == 2) {

                    phase = returnPhase;

                    // Clear Command
                    returnPhase = -1;
                    subState = 6;

                    resetPulse();
                    return;
                }
                break;

            case 1: // UP - RIGHT
                if (returnPhase == 2) {

                    // Reads column 5 of the weapon table for the held weapon. A value of -1 is
                    // passed on as false.
                    attackRange = ((byte[]) weaponData[5])[weaponIndex];

                    // Only -1 and -2 produce a message. Any other negative result fails silently.
                    if ((currentEntity = findFirstTarget(attackRange != -1, true)) < 0) {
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

                        phase = returnPhase;

                        // Clear Command
                        returnPhase = -1;
                        subState = 1;
                        resetPulse();

                        // returnPhase is cleared and then set back to 2, so the following states
                        // still see an attack in progress.
                        returnPhase = 2;
                        scrollToNode(currentEntity, false);
                    }
                    return;
                }
                // Reached only when returnPhase is not an attack.
                addTextLine("\u8fd9\u91cc\u6ca1\u6709\u4eba\u53ef\u4ee5\u653b\u51fb. ");
                phase = returnPhase;
                returnPhase = -1;
                return;

            case 2: // Right
                {
                    // Use Magic
                    final int length = ((String[]) spellData[0]).length;
                    int count = 0;
                    for (int i = 0; i < length; i++) {
                        byte type = ((byte[]) spellData[1])[i];
                        if (playerStats[type] > 0) {
                            count++;
                        }
                    }
                    if (count == 0) {
                        // With no spells the menu is null, but phase 10 still opens with an empty
                        // dialog.
                        activeMenuItems = null;
                        phase = 10;
                        choicesShown = true;
                        return;
                    }

                    initMenu(count);
                    count = 0;

                    for (int j = 0; j < length; j++) {
                        boolean enable = true;
                        byte type = ((byte[]) spellData[1])[j];

                        // Only spells the player owns
                        if (playerStats[type] > 0) {

                            // Energy cost of the spell plus its extra item
                            int cost = getSpellCost(type, j);
                            byte extra;
                            // A spell with an extra item adds that item's stat value to its cost.
                            if ((extra = ((byte[]) spellData[3])[j]) != -1) {
                                cost += playerStats[extra];
                            }

                            // playerStats[9] is the pool the cost is checked against and later
                            // paid from.
                            if (cost > playerStats[9]) {
                                enable = false;
                                choiceTexts[count] = "\u4f60\u6ca1\u6709\u8db3\u591f\u7684\u6cd5\u529b\u53bb\u4f7f\u7528\u8fd9\u9b54\u6cd5!";
                            }
                            // The cost is stored even for disabled entries.
                            menuValues[count] = cost;

                            // Check if there are enough ingredients
                            if (enable) {
                                byte ingredient = ((byte[]) spellData[4])[j];
                                // Each of the eight ingredient bits needs the item at the same
                                // index of ingredientSlots. For example, 0x05 needs
                                // ingredientSlots[0] and ingredientSlots[2].
                                for (int i = 0; i < 8; i++) {
                                    if ((ingredient & (1 << i)) != 0 && playerStats[ingredientSlots[i]] <= 0) {
                                        enable = false;
                                    }
                                }
                                if (!enable) {
                                    choiceTexts[count] = "\u4f60\u7f3a\u5c11\u914d\u6599!";
                                }
                            }
                            activeMenuItems[count] = getString(spellData, j, 0);
                            // menuDisabled holds the inverse: true marks an entry that cannot be
                            // chosen.
                            menuDisabled[count] = !enable;
                            if (enable) {
                                // Only usable entries get the description. Disabled entries keep
                                // their reason text.
                                choiceTexts[count] = getString(spellData, j, 5);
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
                if (returnPhase == 2) {
                    // Under an attack (returnPhase 2), searching goes to subState 25 with nextState
                    // 13.
                    phase = returnPhase;
                    subState = 25;
                    nextState = 13;
                    addTextLine("\u4f60\u5df2\u7ecf\u6ca1\u6709\u65f6\u95f4\u4e86!");
                    return;
                }

                // Both branches walk the entity list from firstEntity through column 9 and stop
                // after lastEntity.
                if (hasZoneSwitches(currentRoom)) {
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

                    // Tags above 100 index switchStates from 101, so tag 101 uses slot 0. Slot
                    // value 1 marks a zone that has already been switched, so each zone switches
                    // only once.
                    if (n != -1 && (switchStates[n - 101] != 1)) {
                        swapZoneTiles(n, true);
                        updateZoneVisibility(n, true);

                        switchStates[n - 101] = 1;
                        phase = returnPhase;
                        returnPhase = -1;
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
                        phase = returnPhase;
                        returnPhase = -1;
                        return;
                    }
                }
                addTextLine("\u8fd9\u91cc\u6ca1\u4ec0\u4e48\u7279\u522b\u7684.");
                phase = returnPhase;
                returnPhase = -1;
                return;

            case 5: // Left - UP
                {
                    // Check for Magic Item Inventory
                    final int length = ((String[]) itemData[0]).length;
                    final int itemCount;
                    // countAvailable also counts type -1 entries.
                    if ((itemCount = countAvailable(itemData, length)) == 0) {
                        activeMenuItems = null;
                        phase = 11;
                        choicesShown = true;
                        return;
                    }

                    initMenu(itemCount);
                    int count = 0;
                    if (activeMenuItems != null) {
                        for (int j = 0; j < length; j++) {
                            byte type = ((byte[]) itemData[1])[j];
                            final int n;

                            // Check amount
                            if ((n = playerStats[type]) > 0) {
                                activeMenuItems[count] = getString(itemData, j, 0);
                                menuValues[count] = n;
                                choiceTexts[count] = getString(itemData, j, 2);
                                count++;
                            }
                        }
                    }
                    phase = 11;
                    return;
                }

            case 6: // LEFT-DOWN
                phase = 16;
                pageStart = 0;
                return;

            case 7: // Down
                // The phase takes returnPhase even when it is -1.
                phase = returnPhase;
                if (returnPhase == 2) {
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
    private int inventoryValue() {
        int sum = 0;
        int n;
        int length;

        // Check available weapons
        length = ((String[]) itemData[0]).length;
        for (int i = 0; i < length; i++) {
            byte type = ((byte[]) itemData[1])[i];
            if ((n = playerStats[type]) > 0) {
                sum += ((short[]) itemData[3])[i] * n;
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

        length = ((String[]) weaponData[0]).length;
        for (int i = 1; i < length; i++) {
            byte type = ((byte[]) weaponData[1])[i];
            if ((n = playerStats[type]) > 0) {
                sum += ((short[]) weaponData[7])[i] * n;
            }
        }

        length = ((String[]) spellData[0]).length;
        for (int i = 1; i < length; i++) {
            byte type = ((byte[]) spellData[1])[i];
            if ((n = playerStats[type]) > 0) {
                sum += ((short[]) spellData[6])[i] * n;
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
            // playerStats[7] holds the worn armor's row, or -1 for none. equippedRow stays -1 if
            // that row is not listed.
            equippedRow = indexOfMenuItem(armorData, playerStats[7]);
        } else {
            equippedRow = -1;
        }

        menuCursor = 0;
        phase = 13;
    }

    private void equipWeapon() {
        // Weapons check requirements against playerStats[4].
        buildMenu(weaponData, 4, "\u4f60\u6ca1\u6709\u8db3\u591f\u7684\u6280\u80fd\u53bb\u4f7f\u7528\u8fd9\u6b66\u5668!");
        if (activeMenuItems == null) {
            phase = 13;
            return;
        }
        // Select the currently held weapon, if any
        if (weaponIndex != -1) {
            equippedRow = indexOfMenuItem(weaponData, weaponIndex);
        } else {
            equippedRow = -1;
        }

        menuCursor = 0;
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
            choicesShown = true;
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
                    menuValues[n] = ((byte[]) table[3])[i];

                    // Check ability requirement
                    if (((byte[]) table[2])[i] > playerStats[stat]) {
                        enable = false;
                        choiceTexts[n] = fail;
                    } else {
                        choiceTexts[n] = getString(table, i, 4);
                    }
                    menuDisabled[n] = !enable;
                    n++;
                }
            }
        }
    }

    // Returns true when the last light source ran out and the player was sent out of the cave
    private boolean leaveDarkCave() {
        // Every condition below must hold before the player is moved. Any early exit returns
        // false.
        if (currentRoom == 13) {
            return false;
        }
        if (!inCave) {
            return false;
        }
        if (torchTime != 0) {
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
                final int length = ((String[]) spellData[0]).length;
                for (int i = 0; i < length; i++) {
                    byte type;
                    if ((type = ((byte[]) spellData[1])[i]) == 26) {
                        int cost = getSpellCost(type, i);
                        byte extra;
                        if ((extra = ((byte[]) spellData[3])[i]) != -1) {
                            cost += playerStats[extra];
                        }
                        if (cost > playerStats[9]) {
                            castable = false;
                            break check;
                        }
                        // Check ingredients
                        byte ingredient = ((byte[]) spellData[4])[i];
                        for (int j = 0; j < 8; j++) {
                            if ((ingredient & (1 << j)) != 0 && playerStats[ingredientSlots[j]] <= 0) {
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
            // Rooms 6–9 return to room 6, and rooms 10–11 return to room 5. Any other room still
            // returns true without moving.
            if (currentRoom >= 6 && currentRoom <= 9) {
                currentRoom = 6;
                enterRoom(6, true);
            } else if (currentRoom == 10 || currentRoom == 11) {
                currentRoom = 10;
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
        return ((byte[]) spellData[2])[index];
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
                torchTime = -1;
                effect = 12;
                subState = 0;
                break;

            case 28:
                playerStats[10] = 0;
                effect = 4;
                subState = 0;
                break;

            case 29:
                if (currentRoom == 13) {
                    shieldTurns = 12;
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
                if (currentRoom == 13) {
                    // Damage
                    int dp = 5 + (playerStats[2] / 5);
                    entities[currentEntity][13] -= dp;
                    pendingAction = 10;
                    effect = 16;
                    subState = 0;
                } else {
                    wrong = true;
                }
                break;

            case 32:
                if (currentRoom == 13) {
                    entities[currentEntity][15] += 2;
                    effect = 20;
                    addTextLine(new StringBuffer()
                            .append(getString(enemyData, entities[currentEntity][12], 0))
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

            phase = returnPhase;
            subState = nextState;

            // Clear Command
            returnPhase = -1;
            return;
        }
        // Outside room 13 the effect is aimed at entity 0, and returnPhase is cleared here.
        if (currentRoom != 13) {
            currentEntity = 0;
            phase = returnPhase;
            returnPhase = -1;
        }

        // Magic without a case leaves effect at -1 and consumes neither ingredients nor energy.
        if (effect != -1) {
            consumeIngredients(index);

            // Consume MP
            playerStats[9] -= cost;

            // Animation
            initParticles(entities[currentEntity][0]
                    + (spriteWidths[entities[currentEntity][5]] >> 1) - cameraX, entities[currentEntity][1]
                    + (entities[currentEntity][11] >> 1) - cameraY + viewOffsetY, effect, 1, 36);

            // Flashing Screen
            if (pendingAction == 0 && magic != 32 && currentRoom == 13) {
                pendingAction = 8;
            }
        }
    }

    private void consumeIngredients(int index) {
        // Removes one of each flagged item. Bits follow the same layout as the ingredient check in
        // the menu.
        final byte ingredient = ((byte[]) spellData[4])[index];

        for (int i = 0; i < 8; i++) {
            if ((ingredient & (1 << i)) != 0) {
                playerStats[ingredientSlots[i]]--;
            }
        }
    }

    private void activateEffect(int effect) {
        // Add Effect
        activeEffects |= effect;

        // Set Duration
        switch (effect) {
            // Bits 1, 2 and 4 keep their remaining ticks in effectTurns[0], [1] and [2]: 4, 7 and
            // 7. Other values are OR'd in with no duration.
            case 1:
                effectTurns[0] = 4;
                extraTurnCount = -1;
                return;

            case 2:
                effectTurns[1] = 7;
                return;

            case 4:
                effectTurns[2] = 7;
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
                effectTurns[i]--;
                if (effectTurns[i] <= 0) {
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
            if (((1 << i) & state) == state && effectTurns[i] > 0) {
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
            choicesShown = true;
            return;
        }
        activeMenuItems = new String[size];
        menuDisabled = new boolean[size];
        menuValues = new int[size];
        choiceTexts = new String[size];
        menuCursor = 0;
        choicesShown = true;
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
        while (freePoints > 0) {
            n = Math.abs(random.nextInt()) % 4;
            if (playerStats[mapStatSlot(n)] < 50) {
                playerStats[mapStatSlot(n)]++;
                freePoints--;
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
    private void loadBlockMasks(String map) {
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


    /**
     * Reads a short byte count and splits that many bytes into rows of three. For example, 30
     * gives 10 rows, and 31 also gives 10 rows with the last byte left unread. Returns null if the
     * header cannot be read, and a partly filled array if reading stops midway.
     */
    private byte[][] loadGlyphTable(String resource)
    {
        InputStream stream= null;
        DataInputStream reader = null;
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
            int count = reader.readShort() / 3;
            palette = new byte[count][3];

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
     * In room 0, while blinkPhase is 0, the alternate tile is drawn, matching what updateAnimation
     * redraws on each flip.
     */
    private void drawTileAt(int tile, int col, int row, Image image, Graphics graphics)
    {
        if ((currentRoom == 0) && (blinkPhase == 0)) {
            tile = alternateTile(tile);
        }

        drawCell(tile, col, row, image, graphics);
    }

    private static void clearScreen(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
    }

    private void drawTitle(Graphics graphics)
    {
        if (titleImage == null) {
            return;
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        // Anchor 3 centres the image on the middle of the 176x208 screen.
        graphics.drawImage(titleImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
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
            graphics.drawImage(blankTile, pixelX, pixelY, Graphics.TOP | Graphics.LEFT);
            return;
        }

        graphics.drawImage(image, pixelX - offsetX, pixelY - offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Removes by copying the last live entry over the found one, so the order of entries is not
     * kept.
     */
    private void removeAnimatedCell(short x, short y)
    {
        short found;
        if ((found = findAnimatedCell(x, y)) != -1) {
            if (found != lastAnimatedCell) {
                animatedCells[found][0] = animatedCells[lastAnimatedCell][0];
                animatedCells[found][1] = animatedCells[lastAnimatedCell][1];
                animatedCells[found][2] = animatedCells[lastAnimatedCell][2];
            }

            lastAnimatedCell--;
        }
    }

    /**
     * Silently ignores the add when full. lastAnimatedCell can reach animatedCells.length - 1.
     */
    private void addAnimatedCell(short x, short y, short type)
    {
        if (lastAnimatedCell >= (animatedCells.length - 1)) {
            return;
        }

        lastAnimatedCell++;
        animatedCells[lastAnimatedCell][0] = x;
        animatedCells[lastAnimatedCell][1] = y;
        animatedCells[lastAnimatedCell][2] = type;
    }

    /**
     * Returns false for every tile unless the hash check matches. Otherwise it is true for tiles
     * 30 to 37, 163 to 192, and 207 and above, the same ranges that alternateTile swaps.
     */
    private static boolean isAnimatedTile(int tile)
    {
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
    private static int alternateTile(int tile)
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
     * The old entry for the cell is removed before the new one is added, because addAnimatedCell
     * does not check for duplicates. In any room but 0 the list is left untouched.
     */
    private void updateAnimatedCellAt(int type, int x, int y)
    {
        if (currentRoom == 0) {
            if (isAnimatedTile(bufferTiles[x][y]) || ((bufferTiles[x][y] == 148) &&
                (findAnimatedCell((short)x, (short)y) != -1))) {
                removeAnimatedCell((short)x, (short)y);
            }

            if (isAnimatedTile(type)) {
                addAnimatedCell((short)x, (short)y, (short)type);
            }
        }
    }

    /**
     * Scans only rows 0 to lastAnimatedCell and returns the first match. It returns -1 when
     * lastAnimatedCell is
     * -1.
     */
    private short findAnimatedCell(short x, short y) {
        short idx = 0;
        int searching = 1;

        while ((searching != 0) && (idx <= lastAnimatedCell)) {
            if ((animatedCells[idx][0] == x) && (animatedCells[idx][1] == y)) {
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
     * Runs once per tick. It seeds up to two random tile-148 cells at frame 0, flips blinkPhase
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
            short y = (short)(Math.abs(random.nextInt()) % bufferTileRows);

            if (bufferTiles[x][y] == 148) {
                addAnimatedCell(x, y, (short)0);
            }
        }

        if ((--blinkTimer) <= 0) {
            blinkPhase++;
            frameFlag = 1;

            if (blinkPhase > 1) {
                blinkPhase = 0;
                blinkTimer = 50;
            } else {
                blinkTimer = 40;
            }
        }

        if ((--animTimer) <= 0) {
            animTimer = 10;
            timerFlag = 1;
        }

        // Only cells in animatedCells are redrawn, so an animated tile placed without
        // updateAnimatedCellAt never flips.
        for (int slot = 0; slot <= lastAnimatedCell; slot++) {
            short x = animatedCells[slot][0];
            short y = animatedCells[slot][1];
            int tile;

            if ((tile = bufferTiles[x][y]) == 148) {
                if (timerFlag != 0) {
                    short frameIndex;

                    // The third field is a frame index. If it is past the frame table, tile 148
                    // itself is drawn once before removal.
                    if ((frameIndex = animatedCells[slot][2]) < animFrames.length) {
                        tile = animFrames[frameIndex];
                    }

                    short nextFrame;

                    if ((nextFrame = (short)(frameIndex + 1)) >= animFrames.length) {
                        // removeAnimatedCell moves the last entry into this slot, and slot then
                        // advances. The moved entry is therefore skipped until the next pass.
                        removeAnimatedCell(x, y);
                    } else {
                        animatedCells[slot][2] = nextFrame;
                    }

                    drawCell(tile, x, y, tileImage, backBuffer);
                }
            } else if (frameFlag != 0) {
                if (blinkPhase == 0) {
                    tile = alternateTile(tile);
                }

                drawCell(tile, x, y, tileImage, backBuffer);
            }
        }
    }

    /**
     * Keeps overlayCells in step with a cell change. An entry for (row, col) is dropped if the old
     * tile qualifies, then a new one is added if tag qualifies. Columns hold row, col, tag, h*16
     * and w*16 (h 2 gives 32). Removal uses the same swap-with-last as removeAnimatedCell.
     */
    private void updateOverlayTileAt(int tag, int row, int col, int h, int w)
    {
        if (isEdgeTile(bufferTiles[row][col], true)) {
            short sx = (short)col;
            short sy = (short)row;

            short idx = 0;
            int searching = 1;

            while ((searching != 0) && (idx <= lastOverlayCell)) {
                if ((overlayCells[idx][0] == sy) && 
                    (overlayCells[idx][1] == sx)) {
                    searching = 0;
                } else {
                    idx++;
                }
            }

            short found;

            if ((found = searching != 0 ? (short)-1
                : idx) != -1) {
                if (found != lastOverlayCell) {
                    overlayCells[found][0] = overlayCells[lastOverlayCell][0];
                    overlayCells[found][1] = overlayCells[lastOverlayCell][1];
                    overlayCells[found][3] = overlayCells[lastOverlayCell][3];
                    overlayCells[found][4] = overlayCells[lastOverlayCell][4];
                    overlayCells[found][2] = overlayCells[lastOverlayCell][2];
                }

                lastOverlayCell--;
            }
        }

        if (isEdgeTile(tag, true)) {
            // When the cache is full, the new entry is dropped without notice.
            if (lastOverlayCell < (overlayCells.length - 1)) {
                lastOverlayCell++;
                overlayCells[lastOverlayCell][0] = (short)row;
                overlayCells[lastOverlayCell][1] = (short)col;
                overlayCells[lastOverlayCell][3] = (short)(h << 4);
                overlayCells[lastOverlayCell][4] = (short)(w << 4);
                overlayCells[lastOverlayCell][2] = (short)tag;
            }
        }
    }

    /**
     * Only the latest press is kept, so two presses between polls lose the first. Releases are
     * recorded whatever the state of canvasVisible.
     */
    protected final void keyPressed(int keyCode)
    {
        if (!canvasVisible) {
            return;
        }

        lastKeyCode = DarkDim.minisoyoKeyConvert(keyCode);
        keyPressedFlag = true;
    }

    protected final void keyReleased(int keyCode) {
        releasedKey = DarkDim.minisoyoKeyConvert(keyCode);
        keyReleasedFlag = true;
    }

    /**
     * Saves phase and subState in returnPhase and nextState so that backing out of the menu can
     * restore them. With blinkTimer at 0, the first animation tick flips at once.
     */
    private void openActionMenu()
    {
        // This must run before phase is overwritten below.
        if (phase == 1) {
            updateFrame(0, 0, -1, 0);
        }

        returnPhase = phase;
        nextState = subState;
        ringAngle = 0;
        actionPending = false;

        blinkPhase = 0;
        blinkTimer = 0;
        ringTargetAngle = 360;

        phase=15;
        subState=2;
    }

    private void showMenu(int menu)
    {
        // This phase is restored when the soft key is pressed in phases 20 to 22.
        menuReturnPhase = phase;

        if (phase == 1) {
            updateFrame(0, 0, -1, 0);
        }

        if (menu == 20) {
            activeMenuItems = new String[5];
            activeMenuItems[0] = "保存";
            activeMenuItems[1] = "读取";

            if (soundOn) {
                activeMenuItems[2] = "音效: 开启";
            } else {
                activeMenuItems[2] = "音效: 关闭";
            }

            activeMenuItems[3] = "帮助";
            activeMenuItems[4] = "退出游戏";
        } else if (menu == 21) {
            int count = 6;

            if (heroCode != null) {
                count++;
            }

            activeMenuItems = new String[count];
            activeMenuItems[0] = "读取游戏";
            activeMenuItems[1] = "新键游戏";

            if (soundOn) {
                activeMenuItems[2] = "音效: 开启";
            } else {
                activeMenuItems[2] = "音效: 关闭";
            }

            activeMenuItems[3] = "帮助";
            activeMenuItems[4] = "关于";
            activeMenuItems[5] = "退出游戏";

            // The extra entry exists only when heroCode is set, and it is always last.
            if (heroCode != null) {
                activeMenuItems[(count - 1)] = "Code anzeigen";
            }
        }

        menuDisabled = null;
        choicesShown = true;
        menuCursor = 0;
        actionPending = false;
        phase = menu;
    }

    /**
     * Record ids are read as 1 to getNumRecords(), and each record holds two UTF strings joined as
     * the label, then an int. A read failure ends the loop, and later labels stay null.
     */
    private void loadSaveList()
    {

        RecordStore store = null;
        byte[] record = null;
        ByteArrayInputStream stream = null;
        DataInputStream stream1 = null;

        try
        {
            // Creating the store on open means a first run gives an empty list.
            store = RecordStore.openRecordStore("SaveGames", true);
            int numRecords = store.getNumRecords();
            activeMenuItems = new String[numRecords];
            menuValues = new int[numRecords];

            for (int i = 0; i < numRecords; i++) {
                record = store.getRecord(i + 1);
                stream = new ByteArrayInputStream(record);
                stream1 = new DataInputStream(stream);
                activeMenuItems[i] = new StringBuffer().append(stream1.readUTF()).append(stream1.readUTF()).toString();
                menuValues[i] = stream1.readInt();
            }

            store.closeRecordStore();
        } catch (Exception e) {
            // empty handler
        }

        menuDisabled = null;
        choicesShown = true;
        menuCursor = 0;
        actionPending = false;
    }

    /**
     * Cursor positions 0 to len-1 are characters, len is the space entry and len+1 switches the
     * character set, so left and right wrap over len+2 slots. Vertical moves step by rows of ten.
     */
    private void handleTextInput(int key)
    {
        int action = mapKeyAction(key);

        // The pound key toggles between the two character sets.
        if (key == KEY_POUND) {
            charSetIndex = ((charSetIndex + 1) % 2);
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
            case LEFT:
                keyboardCursor--;

                if (keyboardCursor < 0) {
                    keyboardCursor = charSets[charSetIndex].length() + 1;
                }

                return;

            case RIGHT:
                keyboardCursor++;

                if (keyboardCursor > (charSets[charSetIndex].length() + 1)) {
                    keyboardCursor = 0;
                }

                return;

            case UP:
                if (keyboardCursor > (charSets[charSetIndex].length() - 1)) {
                    keyboardCursor = ((charSets[charSetIndex].length() - 1 - keyboardColumn) / 10 * 10 + keyboardColumn);
                    return;
                }

                keyboardCursor -= 10;

                if (keyboardCursor < 0) {
                    keyboardColumn = (keyboardCursor + 10);

                    if (keyboardColumn < 8) {
                        keyboardCursor = charSets[charSetIndex].length();
                    } else {
                        keyboardCursor = (charSets[charSetIndex].length() + 1);
                    }
                }

                return;

            case DOWN:
                if (keyboardCursor > (charSets[charSetIndex].length() - 1)) {
                    keyboardCursor = keyboardColumn;
                    return;
                }

                keyboardCursor += 10;

                if (keyboardCursor > (charSets[charSetIndex].length() - 1)) {
                    // The column is kept in keyboardColumn for the way back. For example, len 26 at
                    // position 23 moves down to column 3, which is below 8, so it lands on the
                    // space entry.
                    keyboardColumn = (keyboardCursor % 10);

                    if (keyboardColumn < 8) {
                        keyboardCursor = charSets[charSetIndex].length();
                    } else {
                        keyboardCursor = (charSets[charSetIndex].length() + 1);
                    }
                }

                return;

            case FIRE:
                if (keyboardCursor < charSets[charSetIndex].length()) {
                    // The check runs before appending, so text can reach inputMaxLength + 1
                    // characters.
                    if (inputText.length() > inputMaxLength) {
                        return;
                    }

                    inputText = new StringBuffer().append(inputText).append(charSets[charSetIndex].charAt(keyboardCursor)).toString();
                } else if (keyboardCursor == charSets[charSetIndex].length()) {
                    inputText = new StringBuffer().append(inputText).append(" ").toString();
                } else {
                    charSetIndex = ((charSetIndex + 1) % 2);
                }

                return;
        }
    }

    private void handleMenuKey(int key)
    {
        int action = mapKeyAction(key);

        if (choicesShown)
        {
            // 处理 dialogOpen为true的情况
            switch (action)
            {
                case UP:
                    if (activeMenuItems != null) {
                        if (menuCursor > 0) {
                            menuCursor--;
                        } else {
                            menuCursor = (activeMenuItems.length - 1);
                        }
                    }

                    return;

                case DOWN:
                    if (activeMenuItems != null) {
                        if (menuCursor < (activeMenuItems.length - 1)) {
                            menuCursor++;
                        } else {
                            menuCursor = 0;
                        }
                    }

                    return;

                case LEFT:
                    // Left and right are consumed only in these phases. Elsewhere they fall
                    // through to the final return and do nothing.
                    if (phase == 13)
                    {
                        equipWeapon();
                        return;
                    }

                    break;

                case RIGHT:
                    if ((phase == 12) && (returnPhase != 2)) {
                        equipArmor();
                        return;
                    }

                    break;

                default:
                    if ((phase == 20) || (phase == 21) ||
                        (phase == 22)) {
                        if ((key == -6) ||
                            (action == FIRE)) {
                            actionPending = true;
                        } else if (key == -7) {
                            phase = menuReturnPhase;
                            menuReturnPhase = -1;
                        }

                        return;
                    }

                    if (((key != -6) &&
                        (action !=
                        FIRE)) ||
                        (activeMenuItems == null))
                    {
                        if (key != -7) {
                            break;
                        }

                        if (returnPhase == 2) {
                            scrollToNode(0, true);

                            if (phase == 19) {
                                subState = nextState;
                            } else {
                                subState = 13;
                            }
                            phase = 2;

                            return;
                        }

                        if ((phase == 10) || (phase == 11) ||
                            (phase == 12) ||
                            (phase == 13) || (phase == 19))
                        {
                            // Phase 19 returns to the phase saved by showMenu. Phases 10 to 13
                            // restore the state saved by openActionMenu, and returning to phase 2
                            // runs openActionMenu again.
                            if (phase == 19) {
                                phase = menuReturnPhase;
                            }
                            else {
                                phase = returnPhase;
                                returnPhase = -1;
                                subState = nextState;

                                if (phase == 2) {
                                    openActionMenu();
                                }
                            }
                        } else {
                            actionPending = true;
                        }

                        break;
                    }

                    if ((phase == 12) || (phase == 13))
                    {
                        if ((menuCursor == equippedRow) ||
                            ((menuDisabled != null) && (menuDisabled[menuCursor]))) {
                            break;
                        }

                        actionPending = true;
                        return;
                    }

                    // In phase 10, menuDisabled must be non-null.
                    if (phase == 10) {
                        if (menuDisabled[menuCursor]) {
                            break;
                        }

                        actionPending = true;
                        return;
                    }

                    if ((phase == 19) &&
                        (activeMenuItems[menuCursor].equals("*** leer ***"))) {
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
                (action == FIRE))
            {
                // A pending nextPageStart jumps to that point instead of closing.
                if (nextPageStart > 0) {
                    pageStart = nextPageStart;
                    return;
                }

                // activeMenuItems must be non-null here. The branches below are tried in order,
                // the first one set wins, and each flag is cleared when used.
                if ((dialogEnding) ||
                    (messageText.equals(farewellText)) ||
                    (activeMenuItems.length == 1)) {
                    if (returnPhase == 23) {
                        phase = 23;
                        return;
                    }

                    if (shopOpen) {
                        shopOpen = false;
                        clearFlag(0);
                        startScript(returnScript, false);
                        return;
                    }

                    if (confirmLoad) {
                        confirmLoad = false;
                        startScript(returnScript, false);
                        return;
                    }

                    if (endingPending) {
                        endingPending = false;
                        messageText = endingText;
                        pageStart = 0;
                        phase = 29;
                        subState = 1;
                        actionPending = false;

                        if (soundOn) {
                            startMusic("/finish.mid", 1, true);
                        }

                        return;
                    }

                    if (leaveDarkCave()) {
                        return;
                    }

                    messageText = "";
                    phase = 1;
                    subState = 0;
                    checkLevelUp();
                } else {
                    // With several choices left, the choice list opens instead of closing the
                    // dialog.
                    choicesShown = true;
                }
            }
        }
    }

    /**
     * Moves points between stats and the free pool in freePoints. The cap is 30, or 90 in phase 18,
     * and row strongestAttribute is capped 10 lower. The soft key confirms only when the pool is
     * empty, or always in phase 18.
     */
    private void handleSlotKey(int key) {
        int action;

        if ((key == -7) &&
            ((freePoints == 0) || (phase == 18))) {
            actionPending = true;
        }

        int maxValue = 30;

        if (phase == 18) {
            maxValue = 90;
        }

        switch (action = mapKeyAction(key))
        {
            case LEFT:
                // In phase 18 a stat cannot drop below its starting value in menuValues.
                if ((playerStats[mapStatSlot(menuCursor)] > 0) &&
                    ((phase != 18) ||
                    (playerStats[mapStatSlot(menuCursor)] > menuValues[menuCursor]))) {
                    playerStats[mapStatSlot(menuCursor)] -= 1;
                    freePoints += 1;
                }

                return;

            case RIGHT:
                if ((playerStats[mapStatSlot(menuCursor)] < maxValue) &&
                    ((
                    menuCursor != strongestAttribute) ||
                    (playerStats[mapStatSlot(menuCursor)] < (maxValue - 10)))) {
                    if ((freePoints > 0) ||
                        (phase != 18)) {
                        playerStats[mapStatSlot(menuCursor)] += 1;
                    }

                    if (freePoints > 0) {
                        freePoints -= 1;
                    }
                    else if (phase != 18)
                    {
                        // With an empty pool outside phase 18, a point is taken from another row
                        // in turn. donorRow persists between presses so takes rotate. If no
                        // other row has a point, the raise is undone.
                        int allBlocked = 1;

                        for (int tries = 0;
                            (tries < activeMenuItems.length) && (allBlocked != 0);
                            tries++)
                        {
                            if ((donorRow != menuCursor) &&
                                (playerStats[mapStatSlot(donorRow)] > 0)) {
                                playerStats[mapStatSlot(donorRow)] -= 1;
                                allBlocked = 0;
                            }

                            donorRow = ((donorRow + 1) % activeMenuItems.length);
                        }

                        if (allBlocked != 0) {
                            playerStats[mapStatSlot(menuCursor)] -= 1;
                        }
                    }
                }

                return;

            case UP:
                if (menuCursor > 0)
                {
                    menuCursor -= 1;
                    return;
                }

                menuCursor = (activeMenuItems.length - 1);

                return;

            case DOWN:
                if (menuCursor < (activeMenuItems.length - 1))
                {
                    menuCursor += 1;
                    return;
                }

                menuCursor = 0;

                return;

            case FIRE:
                if ((freePoints == 0) || (phase == 18)) {
                    actionPending = true;
                    return;
                }
        }
    }

    private int mapKeyAction(int key)
    {
        // Soft keys map to 0, so callers act on them by raw key code and the action switches
        // ignore them.
        if ((key == -6) || (key == -7)) {
            return 0;
        }
        return DarkDim.minisoyoGameAction(key);
    }

    /**
     * Samples columns every 8 pixels across the box and then the right edge. For x 4 and width 16,
     * it checks columns 4 and 12, then 19. For width 8 the right edge is not checked separately.
     * Any count above zero means blocked.
     */
    private boolean canPlaceAt(int kind, int x, int y)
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
            if (countBlockedSamples(x, y, x, y + height - 1, vertical) > 0) {
                return false;
            }
        }

        x -= 8;

        if ((x < endX) &&
            (x > startX) &&
            (countBlockedSamples(endX, y, endX, y + height - 1, vertical) > 0)) {
            return false;
        }

        return true;
    }

    /**
     * Entity columns 0, 1 and 5 are x, y and sprite index.
     */
    private int checkCollision(int entity, int delta, int direction, boolean z) {
        int x = entities[entity][0];
        int y = entities[entity][1];
        int spare = 0;
        int h = spriteHeights[entities[entity][5]];
        int w = spriteWidths[entities[entity][5]];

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

                return countBlockedSamples(x, edge + h, x + w, edge + h, z);

            case 1:
                if (y >> 3 == ((y - delta) >> 3)) {
                    return 0;
                }

                edge = y - delta;

                return countBlockedSamples(x, edge, x + w, edge, z);

            case 2:
                if ((x + w) >> 3 == ((x + w + delta) >> 3)) {
                    return 0;
                }

                edge = x + delta;

                return countBlockedSamples(edge + w, y, edge + w, y + h, z);

            case 3:
                if (x >> 3 == ((x - delta) >> 3)) {
                    return 0;
                }

                edge = x - delta;

                return countBlockedSamples(edge, y, edge, y + h, z);
        }

        return 0;
    }


    /**
     * Turns a vertical direction (0 down, 1 up) into a horizontal one (2 right, 3 left), and the
     * reverse, picking by side 1 or 2. Any other input gives -1.
     */
    private static int rotateDirection(int dir, int side) {
        switch (dir) {
        case 3:
        case 2:
            if (side == 1) return 0;
            if (side == 2) return 1;
            break;
        case 1:
        case 0:
            if (side == 1) return 2;
            if (side == 2) return 3;
            break;
        }
        return -1;
    }

    private int getTile(int x, int y) {
        if (y < 0 || x < 0 || x >= mapColumns || y >= mapRows) return -1;
        // A collision value of 255 means no override, so the base tile shows through. Coordinates
        // are in tiles, and anything off the map is -1.
        if (roofLayer != null && (roofLayer[y][x] & 0xFF) < 255)
            return roofLayer[y][x] & 0xFF;
        return tileMap[y][x] & 0xFF;
    }

    /**
     * Classifies a cell by how far it lies outside the square 5..14 on both axes: -1 inside, 0x61
     * on the first ring out, 0x62 on the second and 0x63 beyond. So (10,10) gives -1, (4,10) gives
     * 0x61, (3,10) gives 0x62 and (2,10) gives 0x63.
     */
    private static int ringLevel(int x, int y) {
        int level = -1;
        if (x < 5 || x > 14 || y < 5 || y > 14) {
            level = 0x61;
            if (x < 4 || x > 15 || y < 4 || y > 15) {
                level = 0x62;
                if (x < 3 || x > 16 || y < 3 || y > 16)
                    level = 0x63;
            }
        }
        return level;
    }

    /**
     * Room 0 treats tiles above 135 as blocking, and room 13 treats tiles 32 to 47 and 68 as
     * blocking. Every other room has none.
     */
    private boolean isBlockingTile(int tile) {
        if (currentRoom == 0) {
            if (tile > 135) return true;
            return false;
        }
        if (currentRoom == 13) {
            if (tile > 31 && tile < 48 || tile == 68)
                return true;
            return false;
        }
        return false;
    }

    /**
     * Only room 0 has edge tiles: 132 and 133, plus 134 when diag.
     */
    private boolean isEdgeTile(int tile, boolean diag) {
        int maxTile = 133;
        if (currentRoom == 0) {
            if (diag) maxTile = 134;
            if (tile >= 132 && tile <= maxTile)
                return true;
            return false;
        }
        return false;
    }

    private boolean hasClearPath(int index) {
        int eDist = 0;
        int eRight = entities[index][0] + spriteWidths[entities[index][5]] - 1;
        int aRight = entities[0][0] + spriteWidths[entities[0][5]] - 1;
        int eBottom = entities[index][1] + entities[index][11] - 1;
        int aBottom = entities[0][1] + entities[0][11] - 1;
        int overlapX = (eBottom < entities[0][1]) ? 0 : ((entities[index][1] > aBottom) ? 0 : ((eRight < entities[0][0]) ? 0 : ((entities[index][0] > aRight) ? 0 : 1)));
        if (overlapX != 0) return true;
        if (isAdjacent(index, 0)) return true;
        if (entities[index][5] == 0xB) return true;
        int aMidX = entities[0][0] + (spriteWidths[entities[0][5]] >> 1);
        int aMidY = entities[0][1] + (entities[0][11] >> 1);
        int eMidX = entities[index][0] + 5;
        int eMidY = entities[index][1] + (entities[index][11] >> 1);
        int addY = 2;
        int tempX = eMidX - aMidX;
        int tempY = eMidY - aMidY;
        int stepX = Math.abs(tempX);
        int stepY = Math.abs(tempY);
        // step from the player towards the entity until something is hit
        if (stepX >= stepY) {
            if (tempX < 0) addY = -2;
            int hit = -1;
            // The walk advances two pixels along the longer axis and ends on the first hit. That
            // hit is the target itself when nothing else is in the way. The target's centre is
            // taken as 5 pixels right of its x, not half its width.
            for (int tempX2 = 0; hit == -1; tempX2 += addY) {
                int tempY2 = tempX2 * stepY / stepX;
                // The two flips leave tempY2 with the sign of tempY whichever way tempX2 runs,
                // since integer division truncates toward zero.
                if (tempY < 0) tempY2 = -tempY2;
                if (tempX2 < 0) tempY2 = -tempY2;
                int curIndex = index;
                int curY = tempY2 + aMidY;
                int curX = tempX2 + aMidX;
                int result = findEntityAt(curX, curY);
                // Another entity only counts if it is also found 4 pixels to either side across
                // the walk, so grazing the edge of its box does not stop the path.
                if (result != -1 && result != curIndex)
                    result = (findEntityAt(curX, curY - 4) != -1 && findEntityAt(curX, curY + 4) != -1) ? result : -1;
                hit = result;
                // A solid quarter-tile, or any other entity except type 0xB, blocks the path.
                if (hit == 1000 || hit != -1 && hit != index && entities[hit][5] != 0xB)
                    return false;
            }
        } else {
            if (tempY < 0) addY = -2;
            int hit = -1;
            for (int tempX2 = 0; hit == -1; tempX2 += addY) {
                int tempY2 = tempX2 * stepX / stepY;
                if (tempX < 0) tempY2 = -tempY2;
                if (tempX2 < 0) tempY2 = -tempY2;
                int curIndex = index;
                int curY = tempX2 + aMidY;
                int curX = tempY2 + aMidX;
                int result = findEntityAt(curX, curY);
                if (result != -1 && result != curIndex)
                    result = (findEntityAt(curX - 4, curY) != -1 && findEntityAt(curX + 4, curY) != -1) ? result : -1;
                hit = result;
                if (hit == 1000 || hit != -1 && hit != index && entities[hit][5] != 0xB)
                    return false;
            }
        }
        return true;
    }

    private int findEntityAt(int x, int y) {
        // Tiles are 16 pixels, and each is split into four 8-pixel quarters. Bit (x quarter * 2 +
        // y quarter) of blockMasks marks a quarter solid. For x=20, y=9 the quarters are 0 and 1,
        // so bit 1 is tested.
        int tile = getTile(x >> 4, y >> 4);
        // 1000 marks a solid part of a tile
        if (!isBlockingTile(tile) && (blockMasks[tile] & 1 << (((x & 0xF) >> 3 << 1) + ((y & 0xF) >> 3))) != 0) {
            return 0x3E8;
        }
        int curX = x;
        int curY = y;
        int i = firstEntity;
        boolean eBool;
        // The list is linked through entities[i][9] from firstEntity, and the body runs for
        // lastEntity before stopping, so the chain must reach lastEntity or the walk never ends.
        // Entity 0 is never reported. The hitbox is inset, covering x+1 through x+width-3.
        for (eBool = true; eBool; i = entities[i][9]) {
            int type = entities[i][5];
            int l = entities[i][0] + 1;
            int u = entities[i][1] + 1;
            int r = (l + spriteWidths[type]) - 4;
            int d = (u + entities[i][11]) - 4;
            if (curX >= l && curX <= r && curY >= u && curY <= d && i != 0)
                return i;
            if (i == lastEntity) eBool = false;
        }
        return -1;
    }

    private boolean isBlockedAt(int x, int y, boolean diag) {
        int tile = getTile(x >> 4, y >> 4);
        if (diag && !isBlockingTile(tile) && !isEdgeTile(tile, false))
            return true;
        if (!diag && isBlockingTile(tile)) return true;
        if (tile < 0) return true;
        // The quarter layout is the same as in findEntityAt. Since tile < 0 has already returned,
        // blockMasks is never indexed with -1 here. With diag, a non-edge tile is blocked where
        // its quarter bit is clear, the inverse of the normal rule.
        int offset = ((x & 0xF) >> 3 << 1) + ((y & 0xF) >> 3);
        if (diag && !isEdgeTile(tile, false)) {
            if ((blockMasks[tile] & 1 << offset) == 0)
                return true;
            return false;
        }
        if ((blockMasks[tile] & 1 << offset) != 0)
            return true;
        return false;
    }

    /**
     * Returns a weighted count of blocked samples taken every 8 pixels along a vertical (x1 == x2)
     * or horizontal segment. A blocked start sample sets 1, each later one adds 3, and a blocked
     * end point adds 2. From y1=0 to y2=24 with everything blocked, samples 0, 8, 16 and 24 give
     * 1+3+3+2 = 9.
     */
    private int countBlockedSamples(int x1, int y1, int x2, int y2, boolean diag) {
        int count = 0;
        if (x1 == x2) {
            int sy = y1;
            for (int edy = y2 - 1; sy < edy; sy += 8)
                if (isBlockedAt(x1, sy, diag)) {
                    if (sy == y1)
                        count = 1;
                    else
                        count += 3;
                }

            if (isBlockedAt(x1, y2, diag)) count += 2;
        } else {
            int sx = x1;
            for (int edx = x2 - 1; sx < edx; sx += 8)
                if (isBlockedAt(sx, y1, diag)) {
                    if (sx == x1)
                        count = 1;
                    else
                        count += 3;
                }

            if (isBlockedAt(x2, y1, diag)) count += 2;
        }
        return count;
    }

    private final void drawStatusIcons(int index, int x, int y, Graphics g) {
        int ax = x;
        int totalWidth = 0;
        if (index == 0) {
            if (playerStats[10] > 0) totalWidth += 12;
            if (currentRoom == 13) {
                if (shieldTurns > 0 || hasEffect(4)) totalWidth += 12;
                if (stunTurns > 0) totalWidth += 12;
                if (hasEffect(1)) totalWidth += 12;
                if (hasEffect(2)) totalWidth += 12;
                // Icons are centred over the player's width. Icon 0 is counted in totalWidth but
                // drawn last, after the status icons.
                ax = (x + spriteWidths[0] / 2) - totalWidth / 2;
                if (shieldTurns > 0 || hasEffect(4)) {
                    drawIcon(2, ax, y, g);
                    ax += 12;
                }
                if (stunTurns > 0) {
                    drawIcon(3, ax, y, g);
                    ax += 12;
                }
                if (hasEffect(1)) {
                    drawIcon(4, ax, y, g);
                    ax += 12;
                }
                if (hasEffect(2)) {
                    drawIcon(5, ax, y, g);
                    ax += 12;
                }
            } else {
                if (torchTime != 0 && inCave) totalWidth += 12;
                ax = (x + spriteWidths[0] / 2) - totalWidth / 2;
                if (torchTime != 0 && inCave) {
                    drawIcon(1, ax, y, g);
                    ax += 12;
                }
            }
            if (playerStats[10] > 0)
                drawIcon(0, ax, y, g);
            else
                return;
        } else
        if ((phase == 2 || returnPhase == 2) && entities[index][15] > 0)
            drawIcon(0, ax, y, g);
    }

    /**
     * Icons are 12-pixel frames side by side on sheet 7, and the clip shows only frame n. 0x14 is
     * TOP | LEFT.
     */
    private final void drawIcon(int n, int x, int y, Graphics g) {
        g.setClip(x, y, 12, 12);
        g.drawImage(spriteSheets[7], x - n * 12, y, Graphics.TOP | Graphics.LEFT);
    }

    private final void drawEntity(int i, int x, int y, Graphics g) {
        int frame = entities[i][3];
        int idx = entities[i][6];
        int type = entities[i][5];
        int h = spriteHeights[type];
        int w = spriteWidths[type];
        if (type == 0xD) {
            int n = entities[i][12];
            int matchFlags = 0;
            switch (n) {
            case 114:
                matchFlags = 5;
                break;

            case 115:
                matchFlags = 0x105;
                break;

            case 116:
                matchFlags = 0x205;
                break;

            case 117:
                matchFlags = 0x305;
                break;

            case 118:
                matchFlags = 0x405;
                break;

            case 119:
                matchFlags = 0x505;
                break;

            case 120:
                matchFlags = 0x605;
                break;

            case 121:
                matchFlags = 0x705;
                break;

            case 122:
                matchFlags = 6;
                break;

            case 123:
                matchFlags = 0x106;
                break;

            case 124:
                matchFlags = 0x206;
                break;

            case 125:
                matchFlags = 0x306;
                break;

            case 126:
                matchFlags = 0x406;
                break;

            case 111:
                matchFlags = 0x504;
                break;

            case 112:
                matchFlags = 0x604;
                break;

            case 113:
                matchFlags = 0x704;
                break;
            }
            // Shows the next frame when testFlag reports the flag that this entity's value [12]
            // maps to.
            if (testFlag(matchFlags)) frame++;
        }
        int wx = 0;
        int wy = 0;
        // Each frame maps to a spot on the sheet by sprite height. 16-pixel sprites sit 8 per row,
        // so frame 11 is at (48, 16). 24-tall sprites on sheet 6 are 24 wide and sit 8 per row,
        // putting frame 11 at (72, 24). Other 24-tall sprites are 16 wide and sit 16 per row,
        // putting frame 19 at (48, 24). 8-pixel sprites sit 16 per row. Any other height draws
        // from the sheet's corner.
        if (h == 16) {
            wx = (frame & 7) << 4;
            wy = (frame >> 3) << 4;
        } else if (h == 24)
            if (idx == 6) {
                wx = (frame & 7) * 24;
                wy = (frame & 0xFFF8) * 3;
            } else {
                wx = (frame & 0xF) << 4;
                wy = (frame & 0xFFF0) / 2 * 3;
            }
        if (h == 8) {
            wx = (frame & 0xF) << 3;
            wy = (frame >> 4) << 3;
        }
        g.setClip(x, y, w, h);
        g.drawImage(spriteSheets[entities[i][6]], x - wx, y - wy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sums the value drawChar returns for each character plus a 1-pixel gap. Null counts as 0.
     */
    private static int measureText(String str) {
        if (str == null) return 0;
        int w = 0;
        int l = str.length();
        for (int i = 0; i < l; i++)
            w += drawChar(null, str.charAt(i), 0, 0) + 1;

        return w;
    }

    /**
     * Snaps both foot points to the centre of their tile and accepts a diamond: the tile distances
     * across and down must add up to at most range. With range 2 and a one-tile vertical gap, at
     * most one tile across is allowed.
     */
    private boolean isInRange(int i, int j, int range) {
        int distX = entities[0][0] + (spriteWidths[entities[0][5]] >> 1);
        int distY = entities[0][1] + entities[0][11];
        distX = distX >> 4 << 4;
        distY = distY >> 4 << 4;
        distX += 8;
        distY += 8;
        int eDistX = entities[j][0] + (spriteWidths[entities[j][5]] >> 1);
        int eDistY = entities[j][1] + entities[j][11];
        eDistX = eDistX >> 4 << 4;
        eDistY = eDistY >> 4 << 4;
        eDistX += 8;
        eDistY += 8;
        if (eDistY < distY - (range << 4)) return false;
        if (eDistY > distY + (range << 4)) return false;
        int range2 = (range << 4) - Math.abs(eDistY - distY);
        if (eDistX < distX - range2) return false;
        return eDistX <= distX + range2;
    }

    /**
     * Tries the player's neighbour cells in the order down, up, right, left and returns the first
     * free one, or -1.
     */
    private int findFreeDirection() {
        for (int i = 0; i <= 3; i++)
            if (checkNeighborCell(0, i, 0, null)) return i;

        return -1;
    }

    /**
     * Directions 0 to 3 return whether the 16-pixel cell below, above, right of or left of the
     * entity's start cell is free. Direction -1 instead outlines every neighbour on g and always
     * returns false, so only that call needs a non-null g.
     */
    private boolean checkNeighborCell(int index, int direction, int clipIndex, Graphics g) {
        int dist2;
        int dist = dist2 = 16;
        int sx = entities[index][0];
        int sy = entities[index][1];
        // The start cell is the tile holding the entity's left edge and its bottom row (y + height
        // - 1).
        sx = sx >> 4 << 4;
        sy += entities[index][11] - 1;
        sy = sy >> 4 << 4;
        int type = entities[index][5];
        int diag = -1;
        // Types 7 and 0xB (the latter only outside caves) pass their own rule code to
        // canPlaceAt.
        if (type == 7) diag = -2;
        else
        if (type == 0xB && !inCave) diag = -3;
        if (direction == -1) {
            g.setClip(0, viewOffsetY, 176, viewHeight);
            g.setColor(clipIndex);
        }
        int curX = sx - 16;
        int curY2 = sy + 16;
        if (direction == 3 || direction == -1)
            if (canPlaceAt(diag, curX, sy) && !isOccupied(index, curX, sy) && curX >= 0 && (!isOutOfBounds(index, -16, 0) || !bossFight)) {
                if (direction == 3) return true;
                if (direction == -1) {
                    g.drawLine((curX - cameraX), (sy - cameraY) + viewOffsetY, (sx - cameraX), (sy - cameraY) + viewOffsetY);
                    g.drawLine((curX - cameraX), (sy - cameraY) + viewOffsetY, (curX - cameraX), (curY2 - cameraY) + viewOffsetY);
                    g.drawLine((curX - cameraX), (curY2 - cameraY) + viewOffsetY, (sx - cameraX), (curY2 - cameraY) + viewOffsetY);
                }
            } else {
                if (direction == 3) return false;
                if (direction == -1)
                    g.drawLine((sx - cameraX), (sy - cameraY) + viewOffsetY, (sx - cameraX), (curY2 - cameraY) + viewOffsetY);
            }
        curX = sx + dist;
        int far = curX + dist2;
        if (direction == 2 || direction == -1)
            if (canPlaceAt(diag, curX, sy) && !isOccupied(index, curX, sy) && far <= mapWidth && (!isOutOfBounds(index, 16, 0) || !bossFight)) {
                if (direction == 2) return true;
                if (direction == -1) {
                    g.drawLine((curX - cameraX), (sy - cameraY) + viewOffsetY, (far - cameraX), (sy - cameraY) + viewOffsetY);
                    g.drawLine((far - cameraX), (sy - cameraY) + viewOffsetY, (far - cameraX), (curY2 - cameraY) + viewOffsetY);
                    g.drawLine((curX - cameraX), (curY2 - cameraY) + viewOffsetY, (far - cameraX), (curY2 - cameraY) + viewOffsetY);
                }
            } else {
                if (direction == 2) return false;
                if (direction == -1)
                    g.drawLine((curX - cameraX), (sy - cameraY) + viewOffsetY, (curX - cameraX), (curY2 - cameraY) + viewOffsetY);
            }
        int curY = sy - dist;
        if (direction == 1 || direction == -1)
            if (canPlaceAt(diag, sx, curY) && !isOccupied(index, sx, curY) && curY >= 0 && (!isOutOfBounds(index, 0, -16) || !bossFight)) {
                if (direction == 1) return true;
                if (direction == -1) {
                    g.drawLine((sx - cameraX), (curY - cameraY) + viewOffsetY, (sx - cameraX), (sy - cameraY) + viewOffsetY);
                    g.drawLine((sx - cameraX), (curY - cameraY) + viewOffsetY, (curX - cameraX), (curY - cameraY) + viewOffsetY);
                    g.drawLine((curX - cameraX), (curY - cameraY) + viewOffsetY, (curX - cameraX), (sy - cameraY) + viewOffsetY);
                }
            } else {
                if (direction == 1) return false;
                if (direction == -1)
                    g.drawLine((sx - cameraX), (sy - cameraY) + viewOffsetY, (curX - cameraX), (sy - cameraY) + viewOffsetY);
            }
        curY = sy + dist2;
        if (direction == 0 || direction == -1)
            if (canPlaceAt(diag, sx, curY) && !isOccupied(index, sx, curY) && curY + dist2 <= mapHeight && (!isOutOfBounds(index, 0, 16) || !bossFight)) {
                if (direction == 0) return true;
                if (direction == -1) {
                    g.drawLine((sx - cameraX), (curY - cameraY) + viewOffsetY, (sx - cameraX), ((curY + dist2) - cameraY) + viewOffsetY);
                    g.drawLine((sx - cameraX), ((curY + dist2) - cameraY) + viewOffsetY, (curX - cameraX), ((curY + dist2) - cameraY) + viewOffsetY);
                    g.drawLine((curX - cameraX), (curY - cameraY) + viewOffsetY, (curX - cameraX), ((curY + dist2) - cameraY) + viewOffsetY);
                }
            } else {
                if (direction == 0) return false;
                if (direction == -1)
                    g.drawLine((sx - cameraX), (curY - cameraY) + viewOffsetY, (curX - cameraX), (curY - cameraY) + viewOffsetY);
            }
        return false;
    }

    /**
     * Restarts the pulse at the unchanged color, rising.
     */
    private void resetPulse() {
        brightness = 0;
        pulseStep = 1;
    }

    /**
     * Moves red and green toward 0 and blue toward 255 by brightness/16. Brightness then steps so
     * that over repeated calls it climbs to 16 and falls back to 0. For example, 0xFF8000 at
     * brightness 8 becomes 0x80407F. The color must carry no alpha byte, since the red shift keeps
     * the top bits.
     */
    private int pulseColor(int color, int step) {
        int r0 = color >> 16;
        int g0 = (color >> 8) & 0xFF;
        int b0 = color & 0xFF;
        int r1 = r0 + ((0 - r0) * brightness) / 16;
        int g1 = g0 + ((0 - g0) * brightness) / 16;
        int b1 = b0 + ((0xFF - b0) * brightness) / 16;
        color = (r1 << 16) | (g1 << 8) | b1;
        brightness += pulseStep;
        if (brightness > 16) {
            brightness = 15;
            pulseStep = -1;
        } else if (brightness < 0) {
            brightness = 1;
            pulseStep = 1;
        }
        return color;
    }

    /**
     * True when another entity's foot point (horizontal centre, bottom row) lies inside the
     * 16-pixel cell at x, y. The entity at index is ignored.
     */
    private boolean isOccupied(int index, int x, int y) {
        int right = x + 16 - 1;
        int bottom = y + 16 - 1;
        int i = firstEntity;
        boolean flag;
        do {
            int cx = entities[i][0] + (spriteWidths[entities[i][5]] >> 1);
            int cy = entities[i][1] + (entities[i][11] - 1);
            flag = true;
            if (i == index)
                flag = false;
            else
                if (cy < y)
                    flag = false;
                else
                    if (cy > bottom)
                        flag = false;
                    else
                        if (cx < x)
                            flag = false;
                        else
                            if (cx > right) flag = false;
            if (i == lastEntity)
                return flag;
            i = entities[i][9];
        } while (!flag);
        return true;
    }

    /**
     * The frame is empty pixels wide. The fill is inset one pixel and 2 tall, up to barImageY
     * pixels long: 45 normally, 31 in mode 1. For example, current 30 of max 60 gives 22 pixels. A
     * max of 0 or less leaves the bar empty.
     */
    private void drawProgressBar(int x, int y, int current, int max, int mode, Graphics g) {
        int barImageX = 0;
        int barImageY = 45;
        int empty = 47;
        if (mode == 1) {
            empty = 33;
            barImageY = 31;
            barImageX = 92;
        }
        int w = 0;
        if (max > 0) w = (barImageY * current) / max;
        g.setClip(x, y, empty, 4);
        // The bar art sits 40 pixels down in framesImage, and the fill is cut from just right of
        // the frame.
        g.drawImage(framesImage, x - barImageX, y - 40, Graphics.TOP | Graphics.LEFT);
        x++;
        y++;
        g.setClip(x, y, w, 2);
        g.drawImage(framesImage, x - barImageX - empty, y - 40, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Align 1 centres the box on x, and align 8 ends it at x. The box is 4 pixels wider than the
     * text and 14 tall, with the text inset 2 pixels.
     */
    private void drawLabel(String string, int x, int y, int align, Graphics g) {
        int ax = 0;
        int width = measureText(string);
        if (align == 1)
            ax = x - ((width + 4) / 2);
        else
        if (align == 8) ax = x - (width + 4);
        drawFrame(ax, y, width + 4, 14, 0, g);
        drawWrappedText(string, ax + 2, y + 2, 0, colorImages[1], g, true, 0, 0);
    }

    /**
     * With width 0 nothing wraps and the width of the last line is returned; otherwise the line
     * count is returned. A null string returns 1, maxLines 0 means 256, and draw needs a non-null
     * g.
     */
    private int drawWrappedText(String str, int x, int y, int width, Image font, Graphics g, boolean draw, int start, int maxLines) {
        int w = 0;
        int line = 1;
        boolean newLine = false;
        if (maxLines == 0) maxLines = 256;
        if (str == null) return 1;
        int l = str.length();
        int color = 0xFFFFFFFF;
        // The text color follows which font image is passed. Any other font uses white.
        if (font == colorImages[0])
            color = 0;
        else if (font == colorImages[2])
            color = 0xFF;
        else if (font == colorImages[3])
            color = 0xFF0000;
        else if (font == colorImages[4])
            color = 0xFF00;
        else if (font == colorImages[5]) color = 0x787878;
        if (g != null) g.setColor(color);
        int i = start;
        for (; i < l && line <= maxLines; i++) {
            char c = str.charAt(i);
            int charW = drawChar(null, c, 0, 0);
            charW = (byte) (1 + charW);
            if (c == '\n') {
                y += 11;
                w = 0;
                line++;
                continue;
            }
            if (width != 0 && w + charW > width - 6) {
                y += 11;
                w = 0;
                line++;
                // The character that did not fit is read again at the start of the next line.
                i--;
                newLine = true;
            } else if (c == 0x20 && i < l - 1) {
                // wrap before a word that would not fit on this line
                int w2 = 4;
                int j = i + 1;
                // The look-ahead starts at 4 for the space and sums raw widths without the 1-pixel
                // gap. When the word will not fit, the space itself is dropped at the break.
                char next = str.charAt(j);
                while (j < l && next != 0x20 && next != '\n') {
                    w2 += (byte) drawChar(null, next, 0, 0);
                    if (++j < l) next = str.charAt(j);
                }

                if (width != 0 && w + w2 > width - 6) {
                    y += 11;
                    w = 0;
                    line++;
                    newLine = true;
                }
            }
            if (newLine) {
                newLine = false;
                continue;
            }
            if (draw) {
                g.setClip(x + w, y, 12, 10);
                drawChar(g, c, x + w, y);
            }
            w += charW;
        }

        // The comparison is by reference. For the dialog string, nextPageStart keeps the index
        // where drawing stopped at maxLines, so the next page can start there; it is 0 when
        // everything fit.
        if (str == messageText)
            if (line > maxLines)
                nextPageStart = i;
            else
                nextPageStart = 0;
        // Restores the clip to the full 176 by 208 screen.
        if (draw) g.setClip(0, 0, 176, 208);
        if (width == 0) return w;
        return line;
    }


    /**
     * Builds a box from 8x8 pieces of framesImage: corners first, then side pieces for each 8-pixel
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
                    graphics.drawImage(this.framesImage, innerLeft, rowY - 10, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setClip(innerLeft, rowY, 160, 8);
                    graphics.drawImage(this.framesImage, innerLeft, rowY - 10, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(innerLeft + 160, rowY, fillWidth - 160, 8);
                    graphics.drawImage(this.framesImage, innerLeft + 160, rowY - 10, Graphics.TOP | Graphics.LEFT);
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
                graphics.drawImage(this.framesImage, innerLeft, rowY - 10, Graphics.TOP | Graphics.LEFT);
            }
        }

        int edgeWidth;
        if ((edgeWidth = rightX - innerLeft) <= 160) {
            graphics.setClip(innerLeft, y, rightX - innerLeft, 8);
            graphics.drawImage(this.framesImage, innerLeft, y - 8, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(innerLeft, bottomY, rightX - innerLeft, 8);
            graphics.drawImage(this.framesImage, innerLeft, bottomY - 16, Graphics.TOP | Graphics.LEFT);
            return;
        }
        graphics.setClip(innerLeft, y, 160, 8);
        graphics.drawImage(this.framesImage, innerLeft, y - 8, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(innerLeft, bottomY, 160, 8);
        graphics.drawImage(this.framesImage, innerLeft, bottomY - 16, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(innerLeft + 160, y, edgeWidth - 160, 8);
        graphics.drawImage(this.framesImage, innerLeft + 160, y - 8, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(innerLeft + 160, bottomY, edgeWidth - 160, 8);
        graphics.drawImage(this.framesImage, innerLeft + 160, bottomY - 16, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shifts the sheet left by offset so the 8-pixel column at that offset falls inside the clip.
     * Anchor 20 is TOP | LEFT.
     */
    private void drawCorner(int x, int y, int offset, Graphics graphics) {
        graphics.setClip(x, y, 8, 8);
        graphics.drawImage(this.framesImage, x - offset, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * serviceRepaints blocks until the repaint with the new loadProgress has been painted.
     */
    private void setLoadProgress(int menuState) {
        this.loadProgress = menuState;
        this.repaint();
        this.serviceRepaints();
    }

    private void drawValueRow(String text, int value, int x, int y, int valueX, Graphics graphics) {
        drawWrappedText(text, x, y, 0, this.colorImages[1], graphics, true, 0, 0);
        drawNumber(value, valueX, y, this.colorImages[1], this.cufData, 1, true, graphics);
    }

    /**
     * Scrolls just far enough that target becomes the last visible row. Example: height 120 gives
     * (120 - 36) / 12 = 7 rows, and target 9 gives scrollOffset 3, so rows 3..9 show. target must
     * be below items.length. menuDisabled and values are indexed by item, not by screen row.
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

                if ((listType == 1 || listType == 2) && row + scrollOffset == this.equippedRow) {
                    drawWrappedText(items[row + scrollOffset], 12, start + 30 + row * 12, 0, this.colorImages[4], g, true, 0, 0);
                    if (current != null) {
                        drawNumber(current[row + scrollOffset], 168, start + 30 + row * 12, this.colorImages[4], glyphs, 1, true, g);
                    }
                } else if (this.menuDisabled != null && this.menuDisabled[row + scrollOffset]) {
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
                if (listType != 1 && listType != 2 || target != this.equippedRow) {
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
    private void showQuestion(String text) {
        this.confirmAction = 0;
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
            this.messageShown = true;
            this.needsTextRefresh = false;
        }

    }

    /**
     * Text accumulates in messageText, and a measuring pass with a null Graphics counts the
     * wrapped lines. Example: 3 lines give dialogHeight 3 * 10 + 10 = 40.
     */
    private void appendToBuffer(String text) {
        this.messageText += text;
        this.needsTextRefresh = true;
        int lineCount = drawWrappedText(this.messageText, 5, 0, 166, this.colorImages[1], (Graphics)null, false, 0, 0);
        this.dialogHeight = lineCount * 10 + 10;
    }

    /**
     * Sets messageText to "" so that appendToBuffer starts from empty text.
     */
    private void resetText() {
        this.messageShown = false;
        this.confirmVisible = false;
        this.needsTextRefresh = false;
        this.messageText = "";
    }

    /**
     * Resets the paging of a dismissed message, so the next one starts on its first page.
     */
    private void closeDialog() {
        pageStart = 0;
        nextPageStart = 0;
    }

    private void drawTextBox(String text, int top, int height, int startLine, int maxLines, Graphics graphics) {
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
            if (shopOpen) {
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
            if (shopOpen) {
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
        if (shopOpen && phase == 9 && !this.hasTransientFlag()) {
            if (this.scriptIndex == 127) {
                drawColumnText("\u6b66\u5668" + '#' + "\u6280\u80fd" + '#' + "\u4f24\u5bb3" + '#' + "\u4ef7\u683c", 0, x + 5, y + 2, normalImage, glyphs, graphics);
            } else if (this.scriptIndex == 128) {
                drawColumnText("\u9632\u5177" + '#' + "\u529b\u91cf" + '#' + "\u9632\u62a4" + '#' + "\u4ef7\u683c", 0, x + 5, y + 2, normalImage, glyphs, graphics);
            } else if (this.scriptIndex == 129) {
                drawColumnText("\u914d\u6599" + '#' + "\u4ef7\u683c", 0, x + 5, y + 2, normalImage, glyphs, graphics);
            } else if (this.scriptIndex == 130) {
                drawColumnText("Ware" + '#' + "Preis", 0, x + 5, y + 2, normalImage, glyphs, graphics);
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
                if (shopOpen) {
                    fullText = drawColumnText(items[row + scrollOffset], maxChars, x + 5, y + row * 12 + 4, selectedImage, glyphs, graphics);
                    if (maxChars != 0 && fullText.length() > maxChars) {
                        hintY = y + row * 12 + 18;
                    }
                } else {
                    drawWrappedText(items[row + scrollOffset], x + 5, y + row * 12 + 4, 0, selectedImage, graphics, true, 0, 0);
                }
            } else if (shopOpen) {
                drawColumnText(items[row + scrollOffset], maxChars, x + 5, y + row * 12 + 4, normalImage, glyphs, graphics);
            } else if (this.menuDisabled != null && this.menuDisabled[row + scrollOffset]) {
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
    private String drawColumnText(String text, int maxChars, int x, int y, Image image, byte[][] glyphs, Graphics graphics) {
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
            g.drawImage(image, x + drawnWidth - totalWidth - glyph[0], y - glyph[1], Graphics.TOP | Graphics.LEFT);
            drawnWidth += glyphWidth;
        }

        return drawnWidth;
    }

    /**
     * Every entry, the last included, ends with "\n". An empty array gives "".
     */
    private static String joinCreditLines() {
        String result = "";

        for (int line = 0; line < creditLines.length; ++line) {
            result = result + creditLines[line] + "\n";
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
        } catch (Exception e) {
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

    private boolean pricesDoubled() {
        if (!this.testFlag(0) && this.testFlag(1281) && this.currentRoom == 5) {
            return true;
        }
        return false;
    }

    /**
     * Scales down as playerStats[2] grows, using integer division. Example: playerStats[2] 50
     * gives 35 for kind 20, 9 for 46, 8 for 49 and 10 for 53. Other kinds give 0. The result
     * doubles in the special state, and kind 20 turns negative from 230 upward.
     */
    private int priceFor(int kind) {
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

        if (this.pricesDoubled()) {
            modifier <<= 1;
        }

        return modifier;
    }

  // Script interpreter: condition checks, flag bits, shop prices, dialogue text and reply menus.


  /**
   * With flag 0 set (sell mode), the price is halved and then raised by playerStats[2]/200.
   * Otherwise it is cut by that share and doubled under pricesDoubled(). For 200 with
   * playerStats[2]=20: selling gives 100+10=110 and buying gives 200-20=180. The result is at
   * least 1.
   */
  private int adjustedPrice(int i) {
    int j = 0;
    if(testFlag(0))
    {
      j = i / 2;
      j += (j * playerStats[2]) / 200;
    } else
    {
      j = i - (i * playerStats[2]) / 200;
      if(pricesDoubled())
        j <<= 1; 
    }
    if(j <= 0)
      j = 1;
    return j;
  }

  /**
   * Only ids 50 and 22 have a price. With playerStats[2]=10 these are 80 and 230, and any other id
   * gives 0.
   */
  private int specialItemPrice(int i) {
    int j = 0;
    if(i == 50)
      j = 100 - (playerStats[2] << 1);
    else
    if(i == 22)
      j = 250 - (playerStats[2] << 1);
    if(pricesDoubled())
      j <<= 1;
    return j;
  }
  
  private int healPrice() {
    // The shift binds looser than the minus: (max - current) * 2 / 10. At level 10 with 80 health
    // this is 180-80=100, giving 200/10=20. The floor of 10 is applied before doubling.
    int i = (maxHealth() - playerStats[8] << 1) / 10;
    if((i -= (i * playerStats[2]) / 200) < 10)
      i = 10;
    if(pricesDoubled())
      i <<= 1;
    return i;
  }

  /**
   * With playerStats[10]=5 and playerStats[2]=20: 20-4=16. The minimum is 2.
   */
  private int curePoisonPrice() {
    int i = (playerStats[10] << 2) - playerStats[2] / 5;
    if(i < 2)
      i = 2;
    if(pricesDoubled())
      i <<= 1;
    return i;
  }

  /**
   * Rank 0 is shown as rank 1, so rankNames is indexed from 0 for rank 1.
   */
  private static String rankName(int i) {
    if(i == 0)
      i++;
    return rankNames[i - 1];
  }

  /**
   * Level 1 gives rank 1 and levels 2–4 give 2. Any other level, including 0, gives level/5+2, so
   * 5 gives 3, 10 gives 4 and 33 gives 8.
   */
  private static int computeRank() {
    int i = playerStats[13];
    int rank = 0;
    if(i == 1)
      rank = 1;
    else
    if(i >= 2 && i < 5)
      rank = 2;
    else
      rank = (i / 5 + 1) + 1;
    return rank;
  }

  /**
   * Sums the per-level cost for levels 2 through playerStats[13]. Level 3 gives 20+20=40. The loop
   * stops once a step exceeds 400.
   */
  private static int levelStartExperience() {
    int j = playerStats[13];
    int i = 1;
    int total = 0;
    int k = 0;
    while(i < j && k <= 400) {
      i++;
      k = (((i - 1) - 1) / 5 + 1) * 20;
      total += k;
    }
    return total;
  }

  /**
   * Thresholds grow by ((level-2)/5+1)*20, so they run 20, 40, 60… and the step rises every five
   * levels. With 50 experience the next threshold is 60, so this returns 10.
   */
  private static int experienceToNext() {
    int i = 1;
    int j = 0;
    int k = playerStats[0];
    for(int l = 0; j <= k && l <= 400; l = (((i - 1) - 1) / 5 + 1) * 20, j += l) {
      i++;
    }
    return j - k;
  }

  /**
   * At level 33 and above, the cap is fixed at 2380. That is the cumulative threshold reaching
   * level 33: 5×20 + 5×40 + 5×60 + 5×80 + 5×100 + 5×120 + 2×140.
   */
  private static int maxExperience() {
    if(playerStats[13] >= 33)
      return 2380;
    int i = 1;
    int j = 0;
    int k = playerStats[0];
    for(int l = 0; j <= k && l <= 400; l = (((i - 1) - 1) / 5 + 1) * 20, j += l) {
      i++;
    }
    return j;
  }

  private static int maxHealth() {
    return playerStats[13] * 9 + 90;
  }

  private static int maxMana() {
    if(playerStats[13] > 1)
      return playerStats[13] * 5;
    else
      return 0;
  }

  /**
   * Uses non-short-circuit | so all five flags are read. startScript clears them, so they only
   * last for one script.
   */
  private boolean hasTransientFlag() {
    return testFlag(1024) | 
       testFlag(1280) | 
       testFlag(1536) | 
       testFlag(257) | 
       testFlag(768);
  }

  /**
   * A flag id is bit (id >> 8) of flagBytes[id & 0xff]. For example, 1024 is bit 4 of byte 0, 257
   * is bit 1 of byte 1, and 0 is bit 0 of byte 0.
   */
  private void clearFlag(int i) {
    clearBit(i >> 8 & 0xff, i & 0xff);
  }

  private void setFlag(int i) {
    setBit(i >> 8 & 0xff, i & 0xff);
  }

  private boolean testFlag(int i) {
    return testBit(i >> 8 & 0xff, i & 0xff);
  }

  /**
   * ANDs every class-3 condition at the cursor and stops at the first other opcode. Bit 0x10 of
   * the first byte negates a test. If any of the five flags in hasTransientFlag() is set, the block
   * fails unless one of its own conditions names one of those flags.
   */
  private boolean runConditions(boolean flag) {
    boolean flag1 = true;
    byte byte1       = 0;
    int i  = 0;
    boolean flag2 = false;
    do
    {
      if(readOpcodeClass() != 3)
        break;
      boolean flag3 = false;
      int j;
      // The flag id is 11 bits: the low 3 bits of the first byte, then the second byte. This is
      // only used to spot the five special flags.
      if((j = (scripts[scriptIndex][scriptPos] & 7) << 8 | 
         scripts[scriptIndex][scriptPos + 1]) == 1024)
        flag3 = true;
      else
      if(j == 1280)
        flag3 = true;
      else
      if(j == 1536)
        flag3 = true;
      else
      if(j == 257)
        flag3 = true;
      else
      if(j == 768)
        flag3 = true;
      if(flag3)
        flag2 = true;
      byte byte0 = scripts[scriptIndex][scriptPos++];
      byte1      = scripts[scriptIndex][scriptPos++];
      boolean flag5 = false;
      if((byte0 & 0x10) != 0)
        flag5 = true;
      // A second byte of 255 marks a non-flag test. Bit 2 tests a bit of
      // askedTopics[scriptIndex]. Bit 1 runs an opcode and passes only on Boolean true, and only
      // when flag is true.
      if((byte1 & 0xff) == 255)
      {
        if((byte0 & 2) == 2)
        {
          byte byte2 = scripts[scriptIndex][scriptPos++];
          boolean flag4 = (askedTopics[scriptIndex] & 1 << byte2) != 0;
          if(!flag4)
          {
            if(!flag5)
              flag1 = false;
          } else
          if(flag5)
            flag1 = false;
        } else
        if((byte0 & 1) == 1 && flag)
        {
          int k = readOperand();
          Object obj1;
          Boolean boolean1 = (Boolean)(obj1 = runOpcode(k));
          if(!(new Boolean(true)).equals(boolean1))
          {
            if(!flag5)
              flag1 = false;
          } else
          if(flag5)
            flag1 = false;
        }
      } else
      if(!testBit(byte0 & 0xf, byte1))
      {
        if(!flag5)
          flag1 = false;
      } else
      if(flag5)
        flag1 = false;
    } while(true);
    if(hasTransientFlag() && !flag2)
      flag1 = false;
    return flag1;
  }

  private int readOperand() {
    return (scripts[scriptIndex][scriptPos++] & 0x1f) << 8 | 
        scripts[scriptIndex][scriptPos++] & 0xff;
  }

  /**
   * Arguments are a count byte followed by that many big-endian 16-bit values. A String result is
   * appended to dialogue and a Boolean answers a condition. "_stop_", "_trade_" and "_train_" make
   * readText end early. In the price cases, no argument returns the price as text, 18 asks whether
   * playerStats[23] covers it, 19 pays it, and 17 applies the effect without charge.
   */
  private Object runOpcode(int j) {
    String s = null;
    Object obj    = null;
    int i;
    short word0[] = new short[i = scripts[scriptIndex][scriptPos++]];
    for(int k = 0; k < i; k++)
      word0[k] = (short)((scripts[scriptIndex][scriptPos++] & 0xff) << 8 | 
             scripts[scriptIndex][scriptPos++] & 0xff);

    short aword0[] = word0;
    switch(j)
    {
    case 0:
      if(aword0.length == 0)
      {
        obj = Integer.toString(healPrice());
        break;
      }
      if(aword0[0] == 18)
      {
        boolean flag = playerStats[23] >= healPrice();
        obj = new Boolean(flag);
        break;
      }
      if(aword0[0] == 19)
      {
        playerStats[23] -= healPrice();
        playerStats[8] = maxHealth();
        playerStats[9] = maxMana();
        break;
      }
      if(aword0[0] == 17)
      {
        playerStats[8] = maxHealth();
        playerStats[9] = maxMana();
      }
      break;

    case 1:
      if(aword0.length == 0)
      {
        obj = Integer.toString(curePoisonPrice());
        break;
      }
      if(aword0[0] == 18)
      {
        boolean flag1 = playerStats[23] >= curePoisonPrice();
        obj = new Boolean(flag1);
        break;
      }
      if(aword0[0] == 19)
      {
        playerStats[23] -= curePoisonPrice();
        playerStats[10] = 0;
        break;
      }
      if(aword0[0] == 17)
        playerStats[10] = 0;
      break;

    case 2:
      if(playerStats[aword0[0]] >= aword0[1])
        obj = new Boolean(true);
      else
        obj = new Boolean(false);
      break;

    case 3:
      obj = new Boolean(playerStats[8] < maxHealth());
      break;

    case 4:
      if(aword0.length == 1)
        obj = Integer.toString(priceFor(aword0[0]));
      else
      if(aword0[1] == 18)
      {
        boolean flag2 = playerStats[23] >= priceFor(aword0[0]);
        obj = new Boolean(flag2);
      } else
      if(aword0[1] == 19)
        playerStats[23] -= priceFor(aword0[0]);
      break;

    case 5:
      if(aword0[0] == 83)
      {
        if(playerStats[itemSlot] < 99 || testFlag(0))
          obj = new Boolean(false);
        else
          obj = new Boolean(true);
        break;
      }
      if(playerStats[aword0[0]] >= 99)
        obj = new Boolean(true);
      else
        obj = new Boolean(false);
      break;

    case 6:
      // Gains to playerStats[23] are capped at 100000. Below the cap this falls through to the
      // plain add.
      if(aword0[0] == 23)
      {
        if(playerStats[aword0[0]] + aword0[1] > 100000)
        {
          playerStats[aword0[0]] = 100000;
          break;
        }
      } else
      if(aword0[0] == 0)
      {
        grantExperience(aword0[1]);
        break;
      }
      playerStats[aword0[0]] += aword0[1];
      break;

    case 7:
      obj = new Boolean(playerStats[aword0[0]] != 0);
      break;

    case 8:
      s = rankName(playerStats[1]);
      obj = s;
      break;

    case 9:
      s = null;
      if(computeRank() > playerStats[1])
      {
        playerStats[1] = computeRank();
        s = (new StringBuffer()).append("我听说了你的事迹.").append("你是一个").append(rankName(playerStats[1])).append("我的军队.").toString();
        if(playerStats[13] < 33)
          s = (new StringBuffer()).append(s).append(" 去继续你的冒险吧! ").toString();
        else
          s = (new StringBuffer()).append(s).append(" 试着变得更强! ").toString();
      }
      obj = s;
      break;

    case 10:
      obj = new Boolean(attributeSkills > 0 || attributeAttackDefense > 0);
      break;

    case 11:
      dialogEnding = true;
      obj = "_stop_";
      endingPending = true;
      break;

    case 12:
      phase = 18;
      if(aword0[0] == 24)
      {
        activeMenuItems = creationChoices[6];
        freePoints = attributeAttackDefense;
        menuValues = new int[2];
        for(int l = 0; l < 2; l++)
          menuValues[l] = playerStats[mapStatSlot(l)];
      } else
      if(aword0[0] == 25)
      {
        activeMenuItems = creationChoices[5];
        freePoints = attributeSkills;
        menuValues = new int[4];
        for(int i1 = 0; i1 < 4; i1++)
          menuValues[i1] = playerStats[mapStatSlot(i1)];
      }
      strongestAttribute = -1;
      menuDisabled = null;
      donorRow = 0;
      menuCursor = 0;
      obj = "_train_";
      dialogEnding = true;
      break;

    case 13:
      dialogEnding = true;
      obj = "_stop_";
      break;

    case 14:
    case 16:
      if(aword0[0] == 83)
      {
        if(testFlag(0))
        {
          playerStats[itemSlot]--;
          break;
        }
        playerStats[itemSlot]++;
        break;
      }
      playerStats[aword0[0]]++;
      break;

    case 15:
      reorderNodes();
      break;

    case 17:
      // Reads another label's text in place and restores the cursor. Setting textStopped
      // afterwards makes the enclosing readText stop after this text.
      int j1 = scriptPos;
      seekLabel(aword0[0]);
      obj = readText();
      textStopped = true;
      scriptPos = j1;
      break;

    case 18:
      confirmLoad = true;
      returnScript = scriptIndex;
      startScript(131, true);
      obj = "_trade_";
      break;

    case 20:
      playerStats[11] = aword0[0];
      shopOpen = true;
      returnScript = scriptIndex;
      // Sell mode must be set before startScript, whose empty-menu message reads flag 0.
      if(aword0[2] == 40)
        setFlag(0);
      if(aword0[1] == 41)
        startScript(127, true);
      else
      if(aword0[1] == 38)
        startScript(128, true);
      else
      if(aword0[1] == 44)
        startScript(129, true);
      else
      if(aword0[1] == 58)
        startScript(130, true);
      obj = "_trade_";
      break;

    case 21:
      if(aword0.length < 2)
      {
        obj = Integer.toString(specialItemPrice(aword0[0]));
        break;
      }
      if(aword0[0] == 70 && aword0.length < 3)
      {
        obj = Integer.toString(adjustedPrice(aword0[1]));
        break;
      }
      if(aword0[0] == 70 && aword0[1] == 18)
      {
        boolean flag3 = playerStats[23] >= adjustedPrice(aword0[2]) | testFlag(0);
        obj = new Boolean(flag3);
        break;
      }
      if(aword0[0] == 70 && aword0[1] == 19)
      {
        if(testFlag(0))
        {
          playerStats[23] += adjustedPrice(aword0[2]);
          break;
        }
        playerStats[23] -= adjustedPrice(aword0[2]);
        break;
      }
      if(aword0[1] == 18)
      {
        boolean flag4 = playerStats[23] >= specialItemPrice(aword0[0]);
        obj = new Boolean(flag4);
        break;
      }
      if(aword0[1] == 19)
        playerStats[23] -= specialItemPrice(aword0[0]);
      break;

    case 22:
      returnPhase = 23;
      dialogEnding = true;
      obj = "_stop_";
      break;

    case 23:
      if(aword0.length == 0)
      {
        playerStats[12] = Math.abs(random.nextInt() % 100);
        break;
      }
      if(aword0.length == 1)
      {
        obj = new Boolean(playerStats[12] > playerStats[aword0[0]]);
        break;
      }
      if(aword0.length == 2)
      {
        // Draws 2..aword0[1]. For example, 6 draws 2–6. The target stat never goes below 0.
        playerStats[12] = Math.abs(random.nextInt() % (aword0[1] - 1)) + 2;
        playerStats[aword0[0]] -= playerStats[12];
        if(playerStats[aword0[0]] < 0)
          playerStats[aword0[0]] = 0;
      }
      break;

    case 24:
      torchTime = 0;
      break;

    case 25:
      Integer integer = new Integer(playerStats[aword0[0]]);
      obj = integer;
      break;

    case 26:
      playerStats[aword0[0]] = aword0[1];
      break;

    // Stores the pending trade that cases 29 and 30 price and settle. Code 83 in cases 5, 14 and
    // 16 refers to this itemSlot.
    case 27:
      itemName = scriptTexts[aword0[0]];
      tradePrice = adjustedPrice(aword0[1]);
      itemSlot = aword0[2];
      break;

    case 28:
      boolean flag5 = playerStats[11] == aword0[0] | testFlag(0);
      obj = new Boolean(flag5);
      break;

    case 29:
      String s1 = (new StringBuffer()).append(itemName).append("价值").append(tradePrice).toString();
      if(testFlag(0))
        s1 = (new StringBuffer()).append(s1).append(" 出售?").toString();
      else
        s1 = (new StringBuffer()).append(s1).append("购买?").toString();
      obj = s1;
      break;

    case 30:
      if(aword0[0] == 18)
      {
        boolean flag6 = playerStats[23] >= tradePrice | testFlag(0);
        obj = new Boolean(flag6);
        break;
      }
      if(aword0[0] == 19)
      {
        if(testFlag(0))
        {
          playerStats[23] += tradePrice;
          break;
        }
        playerStats[23] -= tradePrice;
      }
      break;

    case 31:
      int j2 = Math.abs(random.nextInt() % aword0[1]) + 1;
      playerStats[aword0[0]] += j2;
      break;

    case 32:
      s = playCardGame();
      obj = s;
      break;
    }
    return obj;
  }

  private String readTextRef() {
    byte byte0      = scripts[scriptIndex][scriptPos++];
    byte byte1      = scripts[scriptIndex][scriptPos++];
    int i     = 0;
    String s = scriptTexts[(byte1 & 0xff |
        (byte0 & 0x1f) << 8) + i];
    return s;
  }

  private static boolean testBit(int i, int j) {
    int k = 1 << i;
    if((flagBytes[j] & k) == k)
      return true;
    else
      return false;
  }

  private static void setBit(int i, int j) {
    flagBytes[j] |= 1 << i;
  }

  private static void clearBit(int i, int j) {
    // Setting the bit and then XOR-ing it clears it whether or not it was set.
    flagBytes[j] = (byte)((flagBytes[j] | 1 << i) ^ 1 << i);
  }

  private void startScript(int i, boolean flag) {
    scriptParsed = false;
    dialogEnding = false;
    menuCursor = 0;
    clearFlag(1024);
    clearFlag(1280);
    clearFlag(1536);
    clearFlag(257);
    clearFlag(768);
    scriptIndex = i;
    scriptPos = 0;
    messageText = parseScript();
    pageStart = 0;
    choicesShown = !flag;
    if(shopOpen)
    {
      actionPending = false;
      // A single entry means only the closing entry was produced, so there is nothing to trade.
      if(activeMenuItems.length == 1)
        if(testFlag(0))
          messageText = "你没东西可以卖.";
        else
          messageText = "我没有什么可以提供给你的了.";
    }
    phase = 9;
  }

  private void seekLabel(int i) {
    scriptPos = 0;
    // A label is the byte 64|i. skipCommand is repeated until the cursor sits on it.
    for(byte byte0 = (byte)(64 | i); scripts[scriptIndex][scriptPos] != byte0;)
      while(skipCommand()) ;
  }

  private String readText() {
    int i = readOpcodeClass();
    String s = "";
    byte byte0;
    byte0 = scripts[scriptIndex][scriptPos];
    boolean flag = true;
    boolean more = true;
    int depth = 0;
    do
    {
      // Bytes 225 and 226 end the text only at depth 0. A false condition before byte 224 raises
      // depth, so its block is skipped up to the matching 225.
      if(((byte0 & 0xff) == 226 || (byte0 & 0xff) == 225) && depth == 0 || 
         !more || 
         textStopped)
        break;
      switch(i)
      {
      case 2:
        scriptPos++;
        break;

      case 3:
        if(depth == 0)
          flag = runConditions(true);
        else
          runConditions(false);
        break;

      case 4:
        if(flag && depth == 0)
        {
          int k;
          Object obj = runOpcode(k = readOperand());
          if(obj != null)
            if("_trade_".equals(obj.toString()))
            {
              more = false;
              s = obj.toString();
            } else
            if("_stop_".equals(obj.toString()))
              more = false;
            else
            if("_train_".equals(obj.toString()))
            {
              more = false;
            } else
            {
              if(k == 17)
              {
                s = (new StringBuffer()).append(s).append(obj.toString()).toString();
                more = false;
              } else
              {
                s = (new StringBuffer()).append(s).append(obj.toString()).toString();
              }
            }
        } else
        {
          scriptPos += 2;
          int l = (scripts[scriptIndex][scriptPos++] & 0xff) << 1;
          scriptPos += l;
        }
        break;

      case 5:
        if(flag && depth == 0)
        {
          boolean truth = ((byte0 & 0x10) != 0);
          int j1 = scripts[scriptIndex][scriptPos++] & 0xf;
          int k1 = scripts[scriptIndex][scriptPos++] & 0xff;
          if(truth)
            setBit(j1, k1);
          else
            clearBit(j1, k1);
        } else
          scriptPos += 2;
        break;

      case 6:
        if(flag && depth == 0)
          s = (new StringBuffer()).append(s).append(readTextRef()).toString();
        else
          readTextRef();
        break;

      case 7:
        if((byte0 & 0xff) == 224)
        {
          scriptPos++;
          if(flag)
          {
            s = (new StringBuffer()).append(s).append(readText()).toString();
          } else
          {
            depth++;
          }
          break;
        }
        if((byte0 & 0xff) == 225)
        {
          scriptPos++;
          depth--;
        }
        break;
      }
      if(!more || textStopped)
        break;
      i = readOpcodeClass();
      byte0 = scripts[scriptIndex][scriptPos];
    } while(true);
    return s;
  }

  /**
   * Slot 0 is the prompt returned to the caller, slots 1–30 are menu entries and slot 31 is the
   * closing entry. Byte 63 marks the final entry.
   */
  private String parseScript() {
    int i = 0;
    String strings[] = new String[32];
    scriptPos = 0;
    int i1 = 1;
  
    int l = readOpcodeClass();
    byte byte0 = scripts[scriptIndex][scriptPos];
    while(i1 != 0) 
    {
      if(byte0 == 63) {
        i1 = 0;
      }
      if(l == 1)
      {
        // While a special item flag is set, only the closing entry (slot 31) is read
        if(!hasTransientFlag() || (byte0 & 0x1f) == 31)
        {
          scriptPos++;
          int j1 = byte0 & 0x1f;
          if(j1 != 31 && j1 != 0)
          {
            textStopped = false;
            strings[j1] = readText();
          } else
          if(scriptParsed)
          {
            if(j1 == 31)
              strings[j1] = farewellText;
          } else
          {
            textStopped = false;
            strings[j1] = readText();
            if(j1 == 31)
              farewellText = strings[j1];
          }
        }
      }
      else
      if(l == 3 && runConditions(true) && readOpcodeClass() == 1)
      {
        byte0 = scripts[scriptIndex][scriptPos++];
        int k1 = byte0 & 0x1f;
        textStopped = false;
        strings[k1] = readText();
        if(k1 == 31)
          i1 = 0;
      }
      do
        if(!skipCommand())
          break;
      while(true);
      if (scriptPos < scripts[scriptIndex].length) {
        l = readOpcodeClass();
        byte0 = scripts[scriptIndex][scriptPos];
      }
      else {
        i1 = 0;
      }
    }
    scriptParsed = true;
    for(int l1 = 1; l1 < strings.length - 1; l1++) {
      if(strings[l1] != null) {
        i++;
      }
    }
    if(!hasTransientFlag()) {
        i++;
    }
    // menuTopics maps each menu position to its slot number, and the closing entry gets 31. When a
    // special flag is set there is no closing entry.
    activeMenuItems = new String[i];
    menuDisabled = null;
    int j1 = 0;
    for(int i2 = 1; i2 < strings.length - 1; i2++) {
      if(strings[i2] != null) {
        activeMenuItems[j1] = strings[i2];
        menuTopics[j1++] = i2;
      }
    }
    if(!hasTransientFlag())
    {
      if(shopOpen)
        activeMenuItems[j1] = "交易结束";
      else
      if(confirmLoad)
        activeMenuItems[j1] = "退出游戏";
      else
        activeMenuItems[j1] = "离开";
      farewellText = strings[strings.length - 1];
      menuTopics[j1] = 31;
    }
    menuCursor = 0;
    return strings[0];
  }


	/**
	 * Advances scriptPos past one script command without running it; the header byte is read
	 * before readOpcodeClass runs. Returns false only for a class-7 command whose low five header
	 * bits equal 2.
	 */
	private boolean skipCommand() {
		boolean keepGoing = true;
		byte header = scripts[this.scriptIndex][scriptPos];
		int opcodeClass = readOpcodeClass();
		scriptPos++;
		switch (opcodeClass) {
			case (0): {
				scriptPos++;
				break;
			}
			case (3): {
				// Extra operands follow only when the byte after the header is 0xFF: one byte if
				// header bit 0x02 is set, otherwise (bit 0x01) two bytes, a count, then count byte
				// pairs.
				if ((scripts[this.scriptIndex][scriptPos++] & 0xFF) == 0xFF) {
					if ((header & 0x02) == 0x02) {
						scriptPos++;
					} else if ((header & 0x01) == 0x01) {
						scriptPos += 2;
						int count = scripts[this.scriptIndex][scriptPos++];
						scriptPos += (count << 1);
					} 
				}
				break;
			}
			case (4): {
				scriptPos++;
				// The count is a signed byte; e.g. 3 skips six further bytes.
				int count = scripts[this.scriptIndex][scriptPos++];
				scriptPos += (count << 1);
				break;
			}
			case (5): {
				scriptPos++;
				break;
			}
			case (6): {
				scriptPos++;
				break;
			}
			case (7): {
				if ((header & 0x1F) == 0x02) {
					keepGoing = false;
				}
				break;
			}
			default: {
			}

		}  
		return keepGoing;
	}

	// moves a probe entity ahead of entity 0 in its facing direction and returns what it runs into
	private int findEntityAhead() {
		int steps = 6;
		int hit = -1;

		int stepX;
		int stepY;
		int facing = this.entities[0][2];
		int x = this.entities[0][0];
		int y = this.entities[0][1];
		int extra = 0;

		switch (facing) {
			case (0x00): {
				stepX = 0;
				stepY = 0x08;
				break;
			}
			case (0x01): {
				stepX = 0;
				stepY = -0x08;
				break;
			}
			case (0x02): {
				stepX = 0x08;
				stepY = 0;
				break;
			}
			case (0x03): {
				stepX = -0x08;
				stepY = 0;
				break;
			}
			default: {
				stepX = 0;
				stepY = 0;
			}
		} 
		int probe = addNode(21, this.lastSlot, x, y, 0, 0, 0, 0, extra, true);
		x += 0x04;
		y += 0x08;
		do {
			x += stepX;
			y += stepY;

			this.entities[probe][0] = x;
			this.entities[probe][1] = y;

			sortEntity(probe);

			if (!canPlaceAt(21, x, y)) {
				if (facing == 0x00) {
					steps = 0;
				}
			} 
			steps--;
			if ((hit = findOverlap(probe, 0, 0, false, false)) != -1) {
				int hitType = this.entities[hit][5];
				// Only types 13, 14, 22 to 99 and 106 count as a hit.
				if ((hitType < 22 && hitType != 13 && hitType != 14) || (hitType >= 100 && hitType != 106)) {
					hit = -1;
				}
			}
		} while ((steps > 0) && (hit < 1));

		// The probe node is always released before returning.
		moveToFreeList(probe);
		return hit;
	}

	/**
	 * Packs stats into the first 10 bytes (6x7 + 13 + 7 + 17 = 79 bits), appends their CRC-32 in
	 * bytes 10 to 13 and prints the 14 bytes as 23 base-32 digits.
	 */
	private String buildHeroCode() {
		byte[] data = new byte[15];
		// Each stat fills exactly one bit only when it is 0 or 1; larger values carry into the
		// neighbouring bits.
		int flags = ((playerStats[36] << 3) + (playerStats[47] << 2) + (playerStats[51] << 1));

		if (testFlag(0x0501)) {
			flags++;
		}
		int packedFlags = ((((((flags << 1) + playerStats[22]) << 1) + playerStats[55]) << 1) + playerStats[43]);
		int bitPos = 0;

		// writeBits ORs into data, so data must start zeroed; values wider than the width lose
		// their high bits.
		bitPos = writeBits(playerStats[2], 7, bitPos, data);
		bitPos = writeBits(playerStats[3], 7, bitPos, data);
		bitPos = writeBits(playerStats[4], 7, bitPos, data);
		bitPos = writeBits(playerStats[27], 7, bitPos, data);
		bitPos = writeBits(playerStats[5], 7, bitPos, data);
		bitPos = writeBits(playerStats[6], 7, bitPos, data);
		bitPos = writeBits(playerStats[0], 13, bitPos, data);
		bitPos = writeBits(packedFlags, 7, bitPos, data);
		bitPos = writeBits(playerStats[23], 17, bitPos, data);

		int[] table = null;

		int tableSize = 256;
		table = new int[tableSize];

		for (int n = 0; n < tableSize; n++) {
			int value = n;
			int bit = 8;

			// Reflected CRC-32 table for polynomial 0xEDB88320.
			while (--bit >= 0) {
				if ((value & 1) != 0) {
					value = ((value >>> 1) ^ 0xEDB88320);
				} else {
					value >>>= 1;
				}
			}
			table[n] = value;
		}
		crcTable = table;
		// updateCrc resumes from bossDamage, so it must be 0 for a fresh CRC.
		bossDamage = 0;
		long crc = updateCrc(data, 0, 10);

		data[10] = (byte) ((crc >> 24) & 0xFF);
		data[11] = (byte) ((crc >> 16) & 0xFF);
		data[12] = (byte) ((crc >> 8) & 0xFF);
		data[13] = (byte) (crc & 0xFF);
		crcTable = null;

		String result = "";
		int digit = 0;
		int digitBits = 0;

		// 112 bits, written five at a time as base-32 digits
		for (int bit = 0; bit < 112; bit++) {
			digit |= ((data[bit / 8] >> (7 - (bit % 8)) & 1) << (4 - digitBits));
			digitBits++;
			if (digitBits > 4) {
				result += base32Digit(digit);
				digitBits = 0;
				digit = 0;
			}
		}
		// 112 = 22 x 5 + 2, so the last digit holds two bits in its top positions.
		if (digitBits > 0) {
			result += base32Digit(digit);
		}

		return result;
	}

	/**
	 * Writes the low width bits of value, most significant first, from bit bitPos onward (bit 0 is
	 * the 0x80 bit of out[0]); returns the next free bit.
	 */
	private static int writeBits(int value, int width, int bitPos, byte[] out) {
		for (int n = 1; n <= width; n++) {
			int bit = ((value >> (width - n)) & 1);

			out[bitPos / 8] |= (bit << ((7 - (bitPos % 8))));
			bitPos++;
		}  
		return bitPos;
	}

	/**
	 * 0 to 9 give digits, 10 gives 'a' (10 + 87 = 97), 31 gives 'v'.
	 */
	private static char base32Digit(int value) {
		if (value < 10) {
			return Integer.toString(value).charAt(0);
		} else {
			return (char)(value + 87);
		}
	}

	private void playAreaMusic() {
		if (this.menuReturnPhase == 2) {
			if (bossFight) {
				startMusic("/lastfight.mid", 1, true);
			} else {
				startMusic("/fight.mid", 1, true);
			}
		} else if (this.menuReturnPhase == 26) {
			startMusic("/title.mid", 1, true);
		} else {
			startMusic(trackNameFor(currentRoom), 1, true);
		}
	}

	private static String trackNameFor(int area) {
		String name = null;

		switch (area) {
			case (0): {
				name = "overland";
				break;
			}
			case (1):
			case (12): {
				name = "wikings_town";
				break;
			}
			case (2):
			case (3):
			case (4): {
				name = "castle";
				break;
			}
			case (5): {
				name = "piratestown";
				break;
			}
			case (6):
			case (7):
			case (8):
			case (9):
			case (10):
			case (11): {
				name = "dungeons";
				break;
			}
			case (13): {
				name = "fight";
				break;
			}
		}
		if (name != null) {
			name = "/" + name + ".mid";
		}
		return name;
	}

	/**
	 * Loops forever at volume 25 of 100; any failure shows an alert that sets exiting.
	 */
	private final void startMusic(String path, int channel, boolean loop) {
		stopMusic();
		try {
			Class resourceClass = this.getClass();
			musicPlayer = Manager.createPlayer( openResource (resourceClass, path), "audio/midi" );
			musicPlayer.setLoopCount(-1);
			musicPlayer.realize();

			try {
				VolumeControl vc = (VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl");
				if (vc != null) {
					vc.setLevel(25);
				}
			} catch (Exception e) {
			}

			musicPlayer.prefetch();
			musicPlayer.start();

			try {
				Thread.sleep(250);
			} catch (Exception e) {
			}
		} catch (Exception e) {
			showError("error starting music");
		}
	}

	/**
	 * musicPlayer is cleared even when stopping fails.
	 */
	private final void stopMusic() {
		if (musicPlayer != null) {

			try {
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();

				try {
					Thread.sleep(250);
				} catch (Exception e) {
				}

			} catch (Exception e) {
				showError("error stopping music");
			}
			musicPlayer = null;
		}
	}

	private final void showError(String message) {

		alertShown = true;
		this.exiting = true;

		Alert alert = new Alert("Exception", message + "\nPress any key to terminate.", null, AlertType.ERROR);

		// The alert stays until dismissed, then this canvas returns.
		alert.setTimeout(Alert.FOREVER);

		this.darkDim.display.setCurrent(alert, this);

		try {
			Thread.sleep(50);
		} catch (Exception e) {
		}
	}

	private static boolean recordStoreExists(String name) {
		try {
			// Opening without create throws when the store is absent.
			RecordStore.openRecordStore(name, false).closeRecordStore();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * True only when record 1 reads as a single byte equal to 1; a missing store, a failed read or
	 * a longer record give false.
	 */
	private boolean isMusicEnabled() {
		byte[] record = new byte[1];

		if (recordStoreExists("music")) {
			try {
				RecordStore store;

				store = RecordStore.openRecordStore("music", false);
				store.getRecord(1, record, 0);
				store.closeRecordStore();
			} catch (Exception e) {
				return false;
			}
			if (record[0] == (byte)1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Continues the CRC kept in bossDamage, so consecutive calls chain; crcTable must be built
	 * first.
	 */
	private long updateCrc(byte[] data, int offset, int length) {
		int crc = ~bossDamage;
		while (--length >= 0) {
			crc = (crcTable[(crc ^ data[offset++]) & 0xFF] ^ (crc >>> 8));
		}
		crc = ~ (crc);
		bossDamage = crc;
		return (crc & 0xFFFFFFFFL);
	}

	// glyphs are stored as strokes: one byte holds the x/y start, the next the length and direction
	private static int drawChar(Graphics g, char ch, int x, int y) {
		if (glyphMap == null) {
			try {
				DataInputStream in = new DataInputStream(openResource("".getClass(), "/fnt.pak"));
				int dataLength = in.readInt();
				int glyphCount = (int)in.readShort();
				glyphWidths = new byte[glyphCount];
				glyphStrokes = new byte[dataLength];
				glyphOffsets = new int[glyphCount];

				glyphMap = new Hashtable(glyphCount);

				int pos = 0;
				int n = 0;

				for (n = 0; n < glyphCount; n++) {
					glyphOffsets[n] = pos;
					int value = (int)in.readByte();
					value &= 0xFF;
					glyphWidths[n] = (byte)((value & 0x0F) + 1);
					value = (int)in.readByte();
					value &= 0xFF;
					glyphStrokes[pos++] = (byte)value;
					for (int k = 0; k < value; k++) {
						glyphStrokes[pos++] = in.readByte();
						glyphStrokes[pos++] = in.readByte();
					}
				}
				n = 0;
				while (n < glyphCount) {
					char c = in.readChar();
					String key = new StringBuffer().append("").append(c).toString();

					glyphMap.put(key, new Short((short)n));
					n++;
				}
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Control characters draw nothing and have width 0.
		if (ch < 0x20) {
			return 0;
		}
		Object entry = glyphMap.get(new StringBuffer().append("").append(ch).toString());
		// Characters not in the font fall back to glyph 99.
		short glyph = 99;

		if (entry != null) {
			glyph = ((Short)entry).shortValue();
		}

		// With g null only the width is returned.
		if (g != null) {
			for (int n = 0; n < (int)glyphStrokes[glyphOffsets[glyph]]; n++) {
				// First stroke byte: high nibble dx, low nibble dy. Second: bit 0 picks horizontal
				// (0) or vertical (1), the rest is length minus one.
				int dx = (glyphStrokes[(glyphOffsets[glyph] + (n << 1) + 1)] & 0xFF) >> 4;
				int dy = glyphStrokes[(glyphOffsets[glyph] + (n << 1) + 1)] & 0x0F;
				int len = glyphStrokes[(glyphOffsets[glyph] + (n << 1) + 2)] >> 1;

				if ((glyphStrokes[(glyphOffsets[glyph] + (n << 1) + 2)] & 0x01) == 0) {
					g.fillRect(x + dx, y + dy, len + 1, 1);
				} else {
					g.fillRect(x + dx, y + dy, 1, len + 1);
				}
			}
		}
		return glyphWidths[glyph];
	}
	
	// =======================================================
	//	rc4 key schedule
	// -------------------------------------------------------
	
	private void initRc4(byte[] key) {
		for (int n = 0; n < 0x100; n++) {
			this.byteBuffer[n] = (byte) n;
		}
		int j = 0;
		for (int n = 0; n < 0x100; n++) {
			// byteBuffer holds signed bytes; the & 0xff keeps the sum correct modulo 256.
			j = (j + this.byteBuffer[n] + key[n % key.length]) & 0xff;

			int swap = this.byteBuffer[n];
			this.byteBuffer[n] = this.byteBuffer[j];
			this.byteBuffer[j] = (byte) swap;
		}
		// Keystream position restarts whenever a new key is set.
		this.frameTimer = 0;
		this.frameDelay = 0;
	}

	private static final int hashString(String text) {
		byte[] bytes = text.getBytes();
		// Bytes are mixed from last to first; an empty string returns 0x93.
		int hash = 0x93;

		try {
			int n = bytes.length;
			while (n > 0) {
				n--;
				hash = hash *  0x93;
				hash ^= bytes[n];
			}
		} catch (Exception e) {
		}
		return hash;
	}
	
	private static InputStream openResource(Class level, String path) {
		// Returns null whenever seedCounter is below 1.
		if (seedCounter >= 1) {
			if (level != null) {
				return level.getResourceAsStream(path);
			}
	
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			// Without a class the path is made absolute and resolved from the String class.
			level = "".getClass();
			return level.getResourceAsStream(path);
		} else {
			return null;
		}
	}
	
	// =======================================================
	//	static string cipher methods
	// -------------------------------------------------------
	
	// decrypt string
	
	private static String unscramble(String text) {
		String result = text;
		char[] chars = new char[result.length()];
		int position = 0;

		result.getChars(0, result.length(), chars, 0);

		for (int n = 0; n < chars.length; n++) {
			// Each char is lowered by one, then XORed with its index.
			chars[n] -= 1;
			chars[n] ^= position++;
		}
		result = new String(chars);
		return result;
	}

	// =======================================================
	//	rc4 methods
	// -------------------------------------------------------

	private void rc4Crypt(byte[] input, int inOffset, byte[] output, int outOffset, int length) {
		// i and j are saved back so consecutive calls continue one keystream.
		int i = this.frameTimer;
		int j = this.frameDelay;
		for (int n = 0; n < length; n++) {
			i = (i + 1) & 0xff;
			j = (j + this.byteBuffer[i]) & 0xff;
			int swap = this.byteBuffer[i];

			this.byteBuffer[i] = this.byteBuffer[j];
			this.byteBuffer[j] = (byte) swap;
			swap = (this.byteBuffer[this.byteBuffer[i] + this.byteBuffer[j] & 0xff]);
			output[0 + n] = (byte) (input[8 + n] ^ swap);
		}
		this.frameTimer = i;
		this.frameDelay = j;
	}

	// =======================================================
	//	sha1 methods
	// -------------------------------------------------------
	private final void resetSha1() {
		// SHA-1 initial values; sleepTime, loopCounter, tickDelta, idleTicks and repaintCount hold the
		// five chaining words.
		int h0 = 0x67452301;
		int h1 = (0xEFCDAB89);
		int h2 = (0x98BADCFE);
		int h3 = (0x10325476);
		int h4 = (0xC3D2E1F0);

		this.sleepTime = h0;
		this.loopCounter = h1;
		this.tickDelta = h2;
		this.idleTicks = h3;
		this.repaintCount = h4;
		// loopStartTime is kept in bits: sha1Block adds 512 per 64-byte block.
		this.loopStartTime = 0L;
		this.bufferLength = 0;
		this.readBuffer = new byte[64];
		this.pixelBuffer = new int[80];
	}

	private static void writeInt(byte[] out, int offset, int value) {
		out[offset] = (byte) (value >> 24);
		out[offset + 1] = (byte) (value >>> 16);
		out[offset + 2] = (byte) (value >>> 8);
		out[offset + 3] = (byte) value;
	}

	private void sha1Block(byte[] block, int offset) {
		int rounds = 80;
		int[] w = pixelBuffer;

		for (int t = 0; t < 16; t++) {
			w[t] = (block[offset] << 24);
			w[t] |= (block[offset + 1] & 0xff) << 16;
			w[t] |= (block[offset + 2] & 0xff) << 8;
			w[t] |= (block[offset + 3] & 0xff);
			offset += 4;
		}
		for (int t = 16; t < rounds; t++) {
			int mixed = (w[(t - 3)] ^ w[(t - 8)] ^ w[(t - 14)] ^ w[(t - 16)]);
			w[t] = (mixed << 1) | (mixed >>> 31);
		}
		int a = this.sleepTime;
		int b = this.loopCounter;
		int c = this.tickDelta;
		int d = this.idleTicks;
		int e = this.repaintCount;
		int t;
		for (t = 0; t < 20; t++) {
			int temp = ((a << 5) | (a >>> 27)) + ((b & c) | ((~ b) & d)) + e + w[t] + 0x5A827999;
			e = (d);
			d = (c);
			c = ((b << 30) | (b >>> (32 - 30)));
			b = (a);
			a = (temp);
		}
		for (; t < 40; t++) {
			int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[t] + 0x6ED9EBA1;
			e = (d);
			d = (c);
			c = ((b << 30) | (b >>> (32 - 30)));
			b = (a);
			a = (temp);
		}
		for (; t < 60; t++) {
			// -0x70E44324 is 0x8F1BBCDC as an int, the third SHA-1 round constant.
			int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + w[t] - 0x70E44324;
			e = (d);
			d = (c);
			c = ((b << 30) | (b >>> (32 - 30)));
			b = (a);
			a = (temp);
		}
		for (; t < rounds; t++) {
			// -0x359D3E2A is 0xCA62C1D6, the fourth round constant.
			int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[t] - 0x359D3E2A;
			e = (d);
			d = (c);
			c = ((b << 30) | (b >>> (32 - 30)));
			b = (a);
			a = (temp);
		}
		this.sleepTime += a;
		this.loopCounter += b;
		this.tickDelta += c;
		this.idleTicks += d;
		this.repaintCount += e;
		loopStartTime += 0x200;
	}

	private final byte[] sha1Digest() {
		byte[] digest = new byte[20];

		// okay, finalize!

		if (this.readBuffer != null) {
			int length = this.bufferLength;
			long bitLength = this.loopStartTime + (length << 3);

			byte[] buf = this.readBuffer;
			// Pads with 0x80 and zeros, then the 64-bit bit length big-endian. If fewer than 8
			// bytes remain after the 0x80, an extra block is needed.
			buf[(length++)] = -0x80;
			if (length > 0x40 - 8) {
				for (; length < 0x40; buf[(length++)] = 0) {
				}
				this.sha1Block(buf, 0);
				length = 0;
			}
			while (length < 0x40 - 8) {
				buf[(length++)] = 0;
			}
			writeInt(buf, 0x40 - 8, (int) (bitLength >> 32));
			writeInt(buf, 0x40 - 4, (int) bitLength);
			this.sha1Block(buf, 0);

			// set buffer to null to signal that we have finished already
			this.readBuffer = null;
			this.pixelBuffer = null;

		}
		// After the first call buffer is null, so later calls return the same digest; resetSha1
		// must run before new updates.
		writeInt(digest, 0, this.sleepTime);
		writeInt(digest, 4, this.loopCounter);
		writeInt(digest, 8, this.tickDelta);
		writeInt(digest, 12, this.idleTicks);
		writeInt(digest, 16, this.repaintCount);
		return digest;
	}

	private final void sha1Update(byte[] data, int offset, int length) {
		// Fills a partial buffer first; whole blocks are hashed straight from data and only the
		// remainder is buffered.
		if (bufferLength > 0) {
			int space = 0x40 - bufferLength;
			if (length >= space) {
				System.arraycopy(data, offset, readBuffer, bufferLength, space);
				sha1Block(readBuffer, 0);
				bufferLength = 0;
				offset += space;
				length -= space;
			}
		}
		while (length >= 0x40) {
			sha1Block(data, offset);
			offset += 0x40;
			length -= 0x40;
		}
		System.arraycopy(data, offset, readBuffer, bufferLength, length);
		bufferLength += length;
	}

	private static int readInt2(byte[] data, int pos) {
		return ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
	}

	/**
	 * Layout: byte 0 must equal displayMode, bytes 1 to 7 plus a 16-byte key are hashed into the RC4
	 * key, and the rest is encrypted. The plaintext ends with a SHA-1 of header and body, starts
	 * with a size and a -1 marker, and returns null on any mismatch. E.g. 100 packed bytes give 92
	 * plain bytes, 72 hashed, and a 64-byte payload.
	 */
	private byte[] loadVerifiedData() {
		try {
			byte[] key = new byte[16];

			System.arraycopy(unscramble("b54c5a6c").getBytes(), 0, key, 0, 8);
			System.arraycopy(unscramble("c53f1=@g").getBytes(), 0, key, 8, 8);

			byte[] packed = packedData;
			// 36 = 8 header + 8 plain header + 20 hash; that length leaves an empty payload.
			if (packed.length < 36) {
				throw new IllegalArgumentException();
			}
			if (packed[0] != displayMode) {
				throw new IllegalArgumentException();
			}
			resetSha1();
			sha1Update(packed, 1, 7);
			sha1Update(key, 0, key.length);
			initRc4(sha1Digest());
			byte[] plain = new byte[packed.length - 8];

			rc4Crypt(packed, 8, plain, 0, packed.length - 8);
			resetSha1();
			sha1Update(packed, 0, 8);
			sha1Update(plain, 0, packed.length - 28);
			byte[] hash = sha1Digest();
			for (int i = 0; i < 20; i++) {
				if (hash[i] != plain[(packed.length - 28 + i)]) {
					throw new IllegalArgumentException();
				}
			}
			int size = readInt2(plain, 0);
			int marker = readInt2(plain, 4);

			// The result has the stored size; a size below the payload length makes the copy
			// throw, giving null.
			key = new byte[size];
			if (marker != -1) {
				throw new IllegalArgumentException();
			}
			System.arraycopy(plain, 8, key, 0, packed.length - 36);
			return key;
		} catch (Exception e) {
			return null;
		}
	}
	
	// =======================================================
	//	crypto methods
	// -------------------------------------------------------

	// decrypt assets
	
	private void loadAssets() {
		try {
			packedData = loadVerifiedData();

			int pos = 0;

			// Each language entry is one big-endian int turned into decimal text; the image data
			// starts at byte 80.
			for (int n = 0; n < stringTable.length; n++) {
				stringTable[n] = "" + ((((packedData[pos] & 0xFF) << 24) | ((packedData[(pos + 1)] & 0xFF) << 16) | ((packedData[(pos + 2)] & 0xFF) << 8) | (packedData[(pos + 3)] & 0xFF)));
				pos += 4;
			}
			offscreenImage = Image.createImage(packedData, 80, packedData.length - 80);

			packedData = null;
			if (offscreenImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			// A null or short result also ends here and closes the MIDlet.
			packedData = null;
			this.midlet.notifyDestroyed();
		}
	}

	public GameCanvas(MIDlet app) {
		lastTick = 64;
		lastFrameTime = 2048L;
		startTime = 0L;
		midlet = app;
		// Assets are decoded before the canvas is shown.
		loadAssets();
		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * Draws the splash on the splash canvas, the progress while a map loads, else the screen of
	 * the current phase, with any open message over it.
	 */
	protected void paint(Graphics g) {
		if (seedCounter < 1) {
			clearScreen(g);
			if (offscreenImage != null) {
				g.drawImage(offscreenImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
			}
			return;
		}
		if (loading) {
			clearScreen(g);
			if (currentRoom >= 0 && currentRoom < mapNames.length) {
				drawWrappedText(mapNames[currentRoom], 38, 90, 0, colorImages[1], g, true, 0, 0);
			}
			g.setColor(0xffffff);
			g.drawRect(38, 104, 100, 6);
			g.fillRect(38, 104, loadProgress, 6);
			return;
		}
		paintPhase(phase, g);
		if (messageShown) {
			drawTextBox(messageText, 208 - dialogHeight >> 1, dialogHeight, 0, 0, g);
			if (confirmVisible) {
				drawLabel("\u662f", 3, 194, 4, g);
				drawLabel("\u5426", 173, 194, 8, g);
			}
		}
	}

	private void paintPhase(int state, Graphics g) {
		switch (state) {
			case 34:
				clearScreen(g);
				drawWrappedText("\u97f3\u6548?", 70, 90, 0, colorImages[1], g, true, 0, 0);
				drawLabel("\u5f00\u542f", 3, 194, 4, g);
				drawLabel("\u5173\u95ed", 173, 194, 8, g);
				break;
			case 33:
				clearScreen(g);
				Image logo = subState < 3 ? splashImage : titleLogo;
				if (logo != null) {
					g.drawImage(logo, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
				}
				// Black lines cover the logo in each 16-row band, fewer as brightness rises.
				g.setColor(0);
				for (int y = 0; y < 208; y++) {
					if ((y & 15) >= brightness + 1 >> 4) {
						g.drawLine(0, y, 175, y);
					}
				}
				break;
			case 26:
				drawTitle(g);
				break;
			case 21:
				drawTitle(g);
				drawChoiceMenu(true, menuCursor, activeMenuItems, 44, 70, colorImages[1], colorImages[4], null, cufData, g, 0);
				break;
			case 4:
				if (creationStep < 0) {
					drawKeyboard(g);
				} else if (creationStep < 4) {
					drawDialog(false, g);
				} else if (creationStep == 4) {
					drawStatPoints(g);
				} else {
					clearScreen(g);
				}
				break;
			case 7:
				clearScreen(g);
				drawFrame(5, 5, 166, 90, 0, g);
				for (int i = 0; i < 4; i++) {
					drawValueRow(creationChoices[5][i], playerStats[mapStatSlot(i)], 12, 12 + i * 12, 164, g);
				}
				drawValueRow(creationChoices[6][0], playerStats[5], 12, 62, 164, g);
				drawValueRow(creationChoices[6][1], playerStats[6], 12, 74, 164, g);
				drawChoiceMenu(true, menuCursor, activeMenuItems, 20, 110, colorImages[1], colorImages[4], null, cufData, g, 0);
				break;
			case 1:
			case 2:
			case 24:
			case 25:
			case 31:
				clearScreen(g);
				drawBackground(g);
				drawMap(g);
				if (particleSlots != null) {
					drawParticles(g);
				}
				if (state == 2) {
					drawFrame(0, 0, 176, viewOffsetY, 0, g);
					drawProgressBar(10, 9, playerStats[8], maxHealth(), 0, g);
					drawProgressBar(10, 17, playerStats[9], maxMana(), 1, g);
					if (phase == 2 && subState == 6) {
						checkNeighborCell(0, -1, pulseColor(0xffff00, 0), g);
					} else if (phase == 2 && (subState == 1 || subState == 2)) {
						g.setClip(0, viewOffsetY, 176, viewHeight);
						g.setColor(pulseColor(0xff0000, 0));
						g.drawRect(entities[currentEntity][0] - cameraX, entities[currentEntity][1] - cameraY + viewOffsetY,
								spriteWidths[entities[currentEntity][5]] - 1, entities[currentEntity][11] - 1);
					}
				}
				break;
			case 15:
				paintPhase(returnPhase, g);
				drawActionMenu(ringAngle, 36, g);
				break;
			case 9:
				drawDialog(true, g);
				break;
			case 10:
			case 11:
			case 12:
			case 13:
			case 19:
			case 22:
				clearScreen(g);
				int[] listTypes = {0, 3, 1, 2};
				drawListPage(menuCursor, activeMenuItems, menuValues, choiceTexts, 0, 0, 176, 132, colorImages[1], colorImages[4], cufData,
						state < 14 ? listTypes[state - 10] : 4, g);
				break;
			case 20:
				paintPhase(menuReturnPhase, g);
				drawChoiceMenu(true, menuCursor, activeMenuItems, 0, 40, colorImages[1], colorImages[4], null, cufData, g, 0);
				break;
			case 16:
				clearScreen(g);
				drawFrame(5, 5, 166, 90, 0, g);
				drawValueRow("\u7b49\u7ea7", playerStats[13], 12, 12, 164, g);
				drawValueRow("\u7ecf\u9a8c", playerStats[0], 12, 24, 164, g);
				drawValueRow("", experienceToNext(), 12, 36, 120, g);
				drawValueRow("/", maxExperience(), 126, 36, 164, g);
				drawValueRow("\u751f\u547d\u503c", playerStats[8], 12, 48, 120, g);
				drawValueRow("/", maxHealth(), 126, 48, 164, g);
				drawValueRow("\u6cd5\u529b\u503c", playerStats[9], 12, 60, 120, g);
				drawValueRow("/", maxMana(), 126, 60, 164, g);
				drawValueRow("\u91d1\u94b1", playerStats[23], 12, 72, 164, g);
				drawLabel("\u8fd4\u56de", 173, 194, 8, g);
				break;
			case 18:
				drawStatPoints(g);
				break;
			case 27:
			case 28:
			case 29:
			case 30:
			case 32:
				clearScreen(g);
				drawTextBox(messageText, 0, 190, pageStart, 16, g);
				drawLabel(nextPageStart > 0 ? "\u7ffb\u9875" : "\u7ee7\u7eed", 173, 194, 8, g);
				break;
			case 35:
				cameraY--;
				if (!drawScrollList(g)) {
					phase = 36;
				}
				break;
			case 38:
				if (phaseBeforePause != 38) {
					paintPhase(phaseBeforePause, g);
				}
				drawLabel("\u7ee7\u7eed", 173, 194, 8, g);
				break;
			default:
				clearScreen(g);
				break;
		}
	}
}
