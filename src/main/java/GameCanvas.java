import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * FullCanvas from the Nokia UI API draws over the whole screen with no command area. Because the
 * class implements Runnable, an instance can be handed to a Thread, which then calls run().
 */
final class GameCanvas extends FullCanvas implements Runnable
{

    /**
     * Instance fields without an initialiser start at zero, false or null until assigned.
     */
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
    private int counter;
    private boolean busy;
    private int energy;
    private static String[] menuLabels;
    private static String[] commandNames;
    private static int[] highScores;
    private static String[] combatTexts;
    private static String defaultMapName;
    private String statusMessage;


    private Image tileImage;
    private Image hudImage;
    private Image splashImage;
    private Image titleLogo;

    private Image blankTile;
    private int mapWidth;
    private int mapHeight;
    private int mapWidth2;
    private int mapHeight2;
    /**
     * Java bytes are signed, so any tile value above 127 reads back negative unless it is masked
     * with 0xFF. The same holds for the other byte arrays here.
     */
    private byte[][] tileMap;
    private byte[][] collisionLayer;
    /**
     * A short holds only -32768 to 32767, so larger values wrap around when stored here.
     */
    private short[][] roofData;
    private int activeObject;
    private int activeZone;
    private byte[] blockMasks;
    private int mode;
    private int baseFloor;
    private byte cursorIndex;
    private int delay;
    private String bgImagePath;
    private int cameraX;
    private int cameraY;
    private boolean atEdgeX;
    private boolean atEdgeY;
    private boolean scrollableX;
    private boolean scrollableY;
    private int targetX;
    private int targetY;
    private int actionType ;
    private short[] frameIndices;
    private int cursorY;
    private int cooldown;
    private int barrier;
    private short[][] markers;
    private Image arrowImage;
    private Image hudImage2;
    private Graphics backBuffer;
    private int backgroundWidth;
    private int backgroundHeight;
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
    private int lastTileIndex;
    private short[][] collisionMap;
    private short[][] boxPositions;
    private short[] animFrames;
    private int boxCount;
    private boolean animating;
    private int animTimer;
    private short[][] enemyMap;
    private int cacheTail;
    private boolean hasDealt;
    private int aiMode;
    private boolean busy2;
    private int flashTimer;
    private int[][] animationSlots;
    private int attackAnim;
    private int fadeTarget;
    private int particleEffect;
    private int emitterX;
    private int emitterY;
    private int emitTimer;
    private int particleMode;
    private boolean fading;
    private int activeTile;
    private Image[] spriteSheets;
    private int animIndex;
    private int animTimer2;
    private String playerName;
    private int[][] entities;
    private int[][] backupMonsterTable;
    private int[][][] animationTable;
    private int[] tileWidths;
    private int[] spriteHeights;
    private int hp;
    private int maxHp;
    private boolean alive;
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
    private static String[] rankNames;
    private static byte[] keyBytes;
    private Object[] cacheA;
    private Object[] cacheB;
    private Object[] cacheC;
    private Object[] armorData;
    private Object[] assets;
    private String currentName;
    private boolean confirmVisible;
    private boolean cutsceneActive;
    private boolean needsTextRefresh;
    private int dialogHeight;
    private boolean dialogOpen;
    private int dialogColumn;
    private int animFrame;
    private int scriptIndex;
    private int dialogHeight2;
    private boolean fadeIn;
    private boolean fadeOut;
    private int fadeStep;
    private int battleTurn;
    private int armorPenalty;
    private int stunTurns;
    private int activeEffects;
    private int[] colorRgb;
    private int alertCount;
    private int aiCooldown;
    private int manaLimit;
    private Image iconImage;

    /**
     * Each row of this array of arrays may have its own length. Like every static array here, it
     * stays null until assigned.
     */
    private static byte[][] scripts;
    private static int scriptPos;
    private static byte[] flagBytes;
    private static int[] chapterFlags;
    private static int[] chapterIds;

    private static int[] playerStats;
    private static String[] itemNames;
    private static String appName;
    private static boolean debugMode;
    private static boolean musicEnabled;

    private static boolean confirmSave;
    private static String itemName;
    private static int buildNumber;
    private static int itemSlot;
    
    private static boolean confirmLoad;
    private Image[] colorImages;
    private byte[][] cufData;

    private byte[][] digitGlyphs;

    private String[] charSets;

    private int bossHp;
    private int bossPhase;
    private int bossTimer;
    private String inputText;
    private int inputMaxLength;

    private static String[] menuItems;
    private static String[][] dialogs;
    private static int[] dialogIds;

    private String[] activeMenuItems;

    private boolean[] menuEnabled;

    private int[] choiceArgs;

    private String[] choiceTexts;
    private boolean actionPending;
    private int bossX;
    private int bossY;

    private int bossDx;
    private int animFrame2;

    private int animSpeed;

    private int animTimer3;

    private int animFrame3;
    private int brightness;
    private int bonusTimer;
    private int hitCount;
    private int bitCount;

    private int animPhase;

    private int animLoops;
    private int battleResult;
    private int dayLength;
    private int poisonTimer;
    /**
     * This is the only public field, so code outside this class can read and set it directly.
     */
    public boolean exiting;

    private boolean alertShown;
    private int bossDamage;

    private int[] crcTable;

    private int lastKeyCode;
    private int lastPressedKey;
    private int lastDelta;

    private boolean keyPressedFlag;
    private boolean hasSave;
    /**
     * Being static, this cache is shared by every instance and outlives any single canvas while
     * the class stays loaded. Hashtable rejects null keys and null values with a
     * NullPointerException.
     */
    private static Hashtable imageCache;

    private static byte[] dataA;

    private static byte[] dataB;

    private static int[] costs;

    private static String[] stringTable;
    private static byte[] packedData;
    private int tickCount = 0;
    private int lastTick;
    private long lastFrameTime;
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

}
