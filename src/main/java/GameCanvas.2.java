import com.nokia.mid.ui.FullCanvas;
import javax.microedition.media.Player;

/**
 * Every table and flag below is static. Each is built once when the class is initialised, shared
 * by all instances, and keeps its contents if another GameCanvas is created in the same VM.
 * FullCanvas takes the whole screen and does not accept Commands, so the softkeys reach the canvas
 * as key events.
 */
final class GameCanvas extends FullCanvas implements Runnable {
    private Player player;
    // 地图资源名与显示名，下标一一对应
    private static String[] mapFileNames;
    private static String[] mapDisplayNames;
    // 正弦表：0..90 度，每 5 度一项，16.16 定点数
    private static int[] sineTable;
    private static String[] creditLines;
    private static String endingText;
    private static String[] rankTitles;
    private static byte[] tierTable;
    private static byte[][] cachedBlocks;
    private static int cachedBlockCount;
    private static byte[] flagBytes;
    private static int[] cachedBlockKeys;
    private static int[] slotValues;
    private static int[] tileValues;
    private static String[] texts;
    private static boolean loadingFlag;
    private static boolean pauseFlag;
    private static boolean busyFlag;
    private static String pendingMessage;
    private static int messageTimer;
    private static int messageOffset;
    private static boolean messageShown;
    // 角色创建：问题与对应选项
    private static String[] setupQuestions;
    private static String[][] setupAnswers;
    private static int[] menuTextIds;
    private static String[] stringTable;
    private static byte[] packedData;
    private static int packedDataPos;

    static {
        // Twenty slots, all null at class load.
        stringTable = new String[20];
        // The length 519 is the highest index written below plus one, so this length and the
        // assignment list must change together. packedDataPos starts at 0, the first byte.
        packedData = new byte[519];
        packedDataPos = 0;
        // Both map tables have 13 entries and are matched by index, so "overland" pairs with entry
        // 0 of mapDisplayNames and "walfjord" with entry 12. Adding, removing or reordering a map
        // has to touch both arrays at the same position.
        mapFileNames = new String[]{"overland", "achwad", "castle", "castle2", "druide", "mubrak", "pir1", "pir2", "pir3",
                "pir4", "uyrp1", "uyrp2", "walfjord"};
        mapDisplayNames = new String[]{"\u4e16\u754c\u5730\u56fe", "\u963f\u5e2d\u74e6\u5fb7", "\u7687\u5bab", "\u7687\u5bab OG",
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
        rankTitles = new String[]{"\u5192\u9669\u5bb6", "\u52c7\u8005", "\u58eb\u5175", "Veteran", "Gardist", "S\u00f6ldner",
                "Krieger", "\u519b\u5b98", "Junker", "Elitekrieger", "Pr\u00e4torianer", "Ritter", "Ordensritter",
                "Tempelritter", "Paladin", "Waffenmeister", "General", "Feldherr", "Kriegsherr", "Volksheld",
                "Champion", "Held"};
        // 33 entries that rise from 1 to 6 and never drop. Any index past 32 throws.
        tierTable = new byte[]{1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6,
                6, 6};
        // Holds 132 slots, the same size as cachedBlockKeys. cachedBlockCount starts at 0, so at
        // class load no slot holds a block and every entry is null.
        cachedBlocks = new byte[132][];
        cachedBlockCount = 0;
        // Fixed sizes are 7 flag bytes, 31 slot values and 96 tile values. Each array starts all
        // zero, and an index at or past its size throws.
        flagBytes = new byte[7];
        cachedBlockKeys = new int[132];
        slotValues = new int[31];
        tileValues = new int[96];
        // Holds 849 text slots, all null until something fills them. Reading an unfilled entry
        // yields null, not an empty string.
        texts = new String[849];
        // These are set explicitly to their Java defaults. At start the game is not loading, not
        // paused and not busy, no message is pending, the message timer and offset are 0 and
        // nothing is shown.
        loadingFlag = false;
        pauseFlag = false;
        busyFlag = false;
        pendingMessage = null;
        messageTimer = 0;
        messageOffset = 0;
        messageShown = false;
        // There are four questions but seven answer rows, so setupQuestions.length cannot serve as
        // the row count of setupAnswers.
        setupQuestions = new String[]{"\u9009\u62e9\u60a8\u7684\u96be\u6613\u5ea6",
                "\u4f60\u60f3\u521b\u9020\u81ea\u5df1\u7684\u89d2\u8272\u8fd8\u662f\u60f3\u8ba9\u547d\u8fd0\u6765\u66ff\u4f60\u51b3\u5b9a?",
                "\u4f60\u5e0c\u671b\u653b\u51fb\u66f4\u5f3a\u8fd8\u662f\u9632\u5fa1\u66f4\u5f3a?",
                "\u4f60\u6700\u5f3a\u7684\u80fd\u529b\u662f\u54ea\u4e2a?"};
        // Rows 0 to 3 follow the four setupQuestions in order, with 3, 2, 2 and 4 choices. Rows 4
        // to 6 have no question of their own. Row 5 repeats row 3's entries in the same order with
        // a trailing colon, and row 6 does the same for row 2. Reordering row 2 or row 3 means
        // reordering its labelled twin as well.
        setupAnswers = new String[][]{{"\u7b80\u5355", "\u4e2d\u7b49", "\u56f0\u96be"},
                {"\u81ea\u5df1\u7f16\u5199", "\u81ea\u52a8\u751f\u6210"}, {"\u653b\u51fb", "\u9632\u5fa1"},
                {"\u9b45\u529b", "\u667a\u6167", "\u6280\u80fd", "\u529b\u91cf"},
                {"\u662f", "\u91cd\u65b0\u81ea\u52a8\u751f\u6210", "\u91cd\u65b0\u624b\u52a8\u7f16\u5199"},
                {"\u9b45\u529b:", "\u667a\u6167:", "\u6280\u80fd:", "\u529b\u91cf:"},
                {"\u653b\u51fb:", "\u9632\u5fa1:"}};
        // Eight entries, and the last two are -1. That is not a valid index into texts, so these
        // entries have to be recognised before any lookup. The other values, 45 and 64 to 68, fall
        // inside the range of texts, 0 to 848.
        menuTextIds = new int[]{64, 65, 66, 67, 68, 45, -1, -1};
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
}
