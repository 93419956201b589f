import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Script interpreter: condition checks, flag bits, shop prices, dialogue text and reply menus.
final class GameCanvas extends FullCanvas implements Runnable {
  private Player player; 
  private boolean paused; 
  private Random random;

  private int phase; 
  private int command; 
  private int nextState;
  private static String[] sharedTexts;
  private int mapHeight2; 
  private int savey;
  private int activeObject; 
  private int activeZone; 
  private int mode;

  private boolean scrollableX; 
  private int scrollx; 
  private boolean hasDealt; 
  private boolean busy2; 
  
  private boolean fading;
  private boolean alive;
  
  private int attributeAttackDefense;
  private int attributeSkills;
  private static String[] rankNames;
  private Object[] cacheC;
  private String currentName;
  private boolean dialogOpen;
  private int animFrame;
  private int scriptIndex;
  private int dialogHeight2;
  private boolean fadeIn, fadeOut;
  private int battleTurn;

  private static byte[][] scripts; 
  private static int scriptPos;
  private static byte[] flagBytes;
  private static int[] chapterFlags; 
  private static int[] chapterIds;
  private static int[] playerStats; 
  private static String[] itemNames; 
  private static String appName; 
  private static boolean debugMode, musicEnabled, confirmSave; 
  private static String itemName; 
  private static int buildNumber, itemSlot; 
  private static boolean confirmLoad;
    
  private String[] inputLines;
  private String inputText; 

  private static String[] menuItems;
  private static String[][] dialogs;
  
  private static int[] dialogIds; 
  private String[] activeMenuItems; 
  private boolean[] menuEnabled; 
  private int[] choiceArgs; 
  private String[] choiceTexts;
  private boolean actionPending;
  private int bossY;

  private int bossDx;
  private int animFrame2, animSpeed;

  private static int[] costs; 
  
  private static String[] stringTable;
  private static byte[] packedData; 
  
  private Image backgroundImage; 
  private int[] bufferInts; 
  
  private static long checkC2 = 299178279;

  /**
   * With flag 0 set (sell mode), the price is halved and then raised by playerStats[2]/200.
   * Otherwise it is cut by that share and doubled under isSpecialState(). For 200 with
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
      if(isSpecialState())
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
  private int discountFor(int i) {
    int j = 0;
    if(i == 50)
      j = 100 - (playerStats[2] << 1);
    else
    if(i == 22)
      j = 250 - (playerStats[2] << 1);
    if(isSpecialState())
      j <<= 1;
    return j;
  }
  
  private int buyPrice() {
    // The shift binds looser than the minus: (max - current) * 2 / 10. At level 10 with 80 health
    // this is 180-80=100, giving 200/10=20. The floor of 10 is applied before doubling.
    int i = (maxHealth() - playerStats[8] << 1) / 10;
    if((i -= (i * playerStats[2]) / 200) < 10)
      i = 10;
    if(isSpecialState())
      i <<= 1;
    return i;
  }

  /**
   * With playerStats[10]=5 and playerStats[2]=20: 20-4=16. The minimum is 2.
   */
  private int serviceFee() {
    int i = (playerStats[10] << 2) - playerStats[2] / 5;
    if(i < 2)
      i = 2;
    if(isSpecialState())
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
  private static int totalExperience() {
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

  private static int maxStamina() {
    if(playerStats[13] > 1)
      return playerStats[13] * 5;
    else
      return 0;
  }

  /**
   * Uses non-short-circuit | so all five flags are read. startScript clears them, so they only
   * last for one script.
   */
  private boolean hasSpecialItem() {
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
   * the first byte negates a test. If any of the five flags in hasSpecialItem() is set, the block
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
      // chapterFlags[scriptIndex]. Bit 1 runs an opcode and passes only on Boolean true, and only
      // when flag is true.
      if((byte1 & 0xff) == 255)
      {
        if((byte0 & 2) == 2)
        {
          byte byte2 = scripts[scriptIndex][scriptPos++];
          boolean flag4 = (chapterFlags[scriptIndex] & 1 << byte2) != 0;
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
    if(hasSpecialItem() && !flag2)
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
    case 0: // '\0'
      if(aword0.length == 0)
      {
        obj = Integer.toString(buyPrice());
        break;
      }
      if(aword0[0] == 18)
      {
        boolean flag = playerStats[23] >= buyPrice();
        obj = new Boolean(flag);
        break;
      }
      if(aword0[0] == 19)
      {
        playerStats[23] -= buyPrice();
        playerStats[8] = maxHealth();
        playerStats[9] = maxStamina();
        break;
      }
      if(aword0[0] == 17)
      {
        playerStats[8] = maxHealth();
        playerStats[9] = maxStamina();
      }
      break;

    case 1: // '\001'
      if(aword0.length == 0)
      {
        obj = Integer.toString(serviceFee());
        break;
      }
      if(aword0[0] == 18)
      {
        boolean flag1 = playerStats[23] >= serviceFee();
        obj = new Boolean(flag1);
        break;
      }
      if(aword0[0] == 19)
      {
        playerStats[23] -= serviceFee();
        playerStats[10] = 0;
        break;
      }
      if(aword0[0] == 17)
        playerStats[10] = 0;
      break;

    case 2: // '\002'
      if(playerStats[aword0[0]] >= aword0[1])
        obj = new Boolean(true);
      else
        obj = new Boolean(false);
      break;

    case 3: // '\003'
      obj = new Boolean(playerStats[8] < maxHealth());
      break;

    case 4: // '\004'
      if(aword0.length == 1)
        obj = Integer.toString(calcModifier(aword0[0]));
      else
      if(aword0[1] == 18)
      {
        boolean flag2 = playerStats[23] >= calcModifier(aword0[0]);
        obj = new Boolean(flag2);
      } else
      if(aword0[1] == 19)
        playerStats[23] -= calcModifier(aword0[0]);
      break;

    case 5: // '\005'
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

    case 6: // '\006'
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

    case 7: // '\007'
      obj = new Boolean(playerStats[aword0[0]] != 0);
      break;

    case 8: // '\b'
      s = rankName(playerStats[1]);
      obj = s;
      break;

    case 9: // '\t'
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

    case 10: // '\n'
      obj = new Boolean(attributeSkills > 0 || attributeAttackDefense > 0);
      break;

    case 11: // '\013'
      fadeIn = true;
      obj = "_stop_";
      fadeOut = true;
      break;

    case 12: // '\f'
      phase = 18;
      if(aword0[0] == 24)
      {
        activeMenuItems = dialogs[6];
        bossDx = attributeAttackDefense;
        choiceArgs = new int[2];
        for(int l = 0; l < 2; l++)
          choiceArgs[l] = playerStats[mapStatSlot(l)];
      } else
      if(aword0[0] == 25)
      {
        activeMenuItems = dialogs[5];
        bossDx = attributeSkills;
        choiceArgs = new int[4];
        for(int i1 = 0; i1 < 4; i1++)
          choiceArgs[i1] = playerStats[mapStatSlot(i1)];
      }
      animSpeed = -1;
      menuEnabled = null;
      animFrame2 = 0;
      obj = "_train_";
      fadeIn = true;
      break;

    case 13: // '\r'
      fadeIn = true;
      obj = "_stop_";
      break;

    case 14: // '\016'
    case 16: // '\020'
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

    case 15: // '\017'
      reorderNodes();
      break;

    case 17: // '\021'
      // Reads another label's text in place and restores the cursor. Setting musicEnabled
      // afterwards makes the enclosing readText stop after this text.
      int j1 = scriptPos;
      seekLabel(aword0[0]);
      obj = readText();
      musicEnabled = true;
      scriptPos = j1;
      break;

    case 18: // '\022'
      confirmLoad = true;
      dialogHeight2 = scriptIndex;
      startScript(131, true);
      obj = "_trade_";
      break;

    case 20: // '\024'
      playerStats[11] = aword0[0];
      confirmSave = true;
      dialogHeight2 = scriptIndex;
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

    case 21: // '\025'
      if(aword0.length < 2)
      {
        obj = Integer.toString(discountFor(aword0[0]));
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
        boolean flag4 = playerStats[23] >= discountFor(aword0[0]);
        obj = new Boolean(flag4);
        break;
      }
      if(aword0[1] == 19)
        playerStats[23] -= discountFor(aword0[0]);
      break;

    case 22: // '\026'
      command = 23;
      fadeIn = true;
      obj = "_stop_";
      break;

    case 23: // '\027'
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

    case 24: // '\030'
      battleTurn = 0;
      break;

    case 25: // '\031'
      Integer integer = new Integer(playerStats[aword0[0]]);
      obj = integer;
      break;

    case 26: // '\032'
      playerStats[aword0[0]] = aword0[1];
      break;

    // Stores the pending trade that cases 29 and 30 price and settle. Code 83 in cases 5, 14 and
    // 16 refers to this itemSlot.
    case 27: // '\033'
      itemName = itemNames[aword0[0]];
      buildNumber = adjustedPrice(aword0[1]);
      itemSlot = aword0[2];
      break;

    case 28: // '\034'
      boolean flag5 = playerStats[11] == aword0[0] | testFlag(0);
      obj = new Boolean(flag5);
      break;

    case 29: // '\035'
      String s1 = (new StringBuffer()).append(itemName).append("价值").append(buildNumber).toString();
      if(testFlag(0))
        s1 = (new StringBuffer()).append(s1).append(" 出售?").toString();
      else
        s1 = (new StringBuffer()).append(s1).append("购买?").toString();
      obj = s1;
      break;

    case 30: // '\036'
      if(aword0[0] == 18)
      {
        boolean flag6 = playerStats[23] >= buildNumber | testFlag(0);
        obj = new Boolean(flag6);
        break;
      }
      if(aword0[0] == 19)
      {
        if(testFlag(0))
        {
          playerStats[23] += buildNumber;
          break;
        }
        playerStats[23] -= buildNumber;
      }
      break;

    case 31: // '\037'
      int j2 = Math.abs(random.nextInt() % aword0[1]) + 1;
      playerStats[aword0[0]] += j2;
      break;

    case 32: // ' '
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
    String s = itemNames[(byte1 & 0xff |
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
    debugMode = false;
    fadeIn = false;
    bossY = 0;
    clearFlag(1024);
    clearFlag(1280);
    clearFlag(1536);
    clearFlag(257);
    clearFlag(768);
    scriptIndex = i;
    scriptPos = 0;
    currentName = parseScript();
    animFrame = 0;
    dialogOpen = !flag;
    if(confirmSave)
    {
      actionPending = false;
      // A single entry means only the closing entry was produced, so there is nothing to trade.
      if(activeMenuItems.length == 1)
        if(testFlag(0))
          currentName = "你没东西可以卖.";
        else
          currentName = "我没有什么可以提供给你的了.";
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
         musicEnabled)
        break;
      switch(i)
      {
      case 2: // '\002'
        scriptPos++;
        break;

      case 3: // '\003'
        if(depth == 0)
          flag = runConditions(true);
        else
          runConditions(false);
        break;

      case 4: // '\004'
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

      case 5: // '\005'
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

      case 6: // '\006'
        if(flag && depth == 0)
          s = (new StringBuffer()).append(s).append(readTextRef()).toString();
        else
          readTextRef();
        break;

      case 7: // '\007'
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
      if(!more || musicEnabled)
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
        if(!hasSpecialItem() || (byte0 & 0x1f) == 31)
        {
          scriptPos++;
          int j1 = byte0 & 0x1f;
          if(j1 != 31 && j1 != 0)
          {
            musicEnabled = false;
            strings[j1] = readText();
          } else
          if(debugMode)
          {
            if(j1 == 31)
              strings[j1] = appName;
          } else
          {
            musicEnabled = false;
            strings[j1] = readText();
            if(j1 == 31)
              appName = strings[j1];
          }
        }
      }
      else
      if(l == 3 && runConditions(true) && readOpcodeClass() == 1)
      {
        byte0 = scripts[scriptIndex][scriptPos++];
        int k1 = byte0 & 0x1f;
        musicEnabled = false;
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
    debugMode = true;
    for(int l1 = 1; l1 < strings.length - 1; l1++) {
      if(strings[l1] != null) {
        i++;
      }
    }
    if(!hasSpecialItem()) {
        i++;
    }
    // chapterIds maps each menu position to its slot number, and the closing entry gets 31. When a
    // special flag is set there is no closing entry.
    activeMenuItems = new String[i];
    menuEnabled = null;
    int j1 = 0;
    for(int i2 = 1; i2 < strings.length - 1; i2++) {
      if(strings[i2] != null) {
        activeMenuItems[j1] = strings[i2];
        chapterIds[j1++] = i2;
      }
    }
    if(!hasSpecialItem())
    {
      if(confirmSave)
        activeMenuItems[j1] = "交易结束";
      else
      if(confirmLoad)
        activeMenuItems[j1] = "退出游戏";
      else
        activeMenuItems[j1] = "离开";
      appName = strings[strings.length - 1];
      chapterIds[j1] = 31;
    }
    bossY = 0;
    return strings[0];
  }
}
