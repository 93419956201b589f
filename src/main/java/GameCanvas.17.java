import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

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

final class GameCanvas extends FullCanvas implements Runnable {

	private byte fadeMode = 2;
	
	private final byte[] keyState = new byte[0x100];
	
	private int cursorIndex2;
	private int rc4J;
	private int lineCount;
	private int columnCount;
	private int rowIndex;
	private int colIndex;
	private int sha1H4;
	private long byteCount;
	private int bufferLength;
	private byte[] buffer;
	private int[] bufferInts;
	
	private static int resourceMode;

	private static long checkB2 = 1249314696;
	private static long checkC = -2053446855;
	private static long checkC2 = 299178279;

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
	private int walkToTarget() {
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
		int probe = addNode(21, this.effectId, x, y, 0, 0, 0, 0, extra, true);
		x += 0x04;
		y += 0x08;
		do {
			x += stepX;
			y += stepY;

			this.entities[probe][0] = x;
			this.entities[probe][1] = y;

			sortEntity(probe);

			if (!isPathClear(21, x, y)) {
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
	private String computeChecksumString() {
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
				result += hexDigit(digit);
				digitBits = 0;
				digit = 0;
			}
		}
		// 112 = 22 x 5 + 2, so the last digit holds two bits in its top positions.
		if (digitBits > 0) {
			result += hexDigit(digit);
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
	private static char hexDigit(int value) {
		if (value < 10) {
			return Integer.toString(value).charAt(0);
		} else {
			return (char)(value + 87);
		}
	}

	private void playAreaMusic() {
		if (this.screen == 2) {
			if (busy2) {
				startMusic("/lastfight.mid", 1, true);
			} else {
				startMusic("/fight.mid", 1, true);
			}
		} else if (this.screen == 26) {
			startMusic("/title.mid", 1, true);
		} else {
			startMusic(trackNameFor(mode), 1, true);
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

	// =======================================================
	//	sound playback methods
	// -------------------------------------------------------

	private Player player;

	/**
	 * Loops forever at volume 25 of 100; any failure shows an alert that sets exiting.
	 */
	private final void startMusic(String path, int channel, boolean loop) {
		stopMusic();
		try {
			Class resourceClass = this.getClass();
			player = Manager.createPlayer( openResource (resourceClass, path), "audio/midi" );
			player.setLoopCount(-1);
			player.realize();

			try {
				VolumeControl vc = (VolumeControl)((Controllable)player).getControl("VolumeControl");
				if (vc != null) {
					vc.setLevel(25);
				}
			} catch (Exception e) {
			}

			player.prefetch();
			player.start();

			try {
				Thread.sleep(250);
			} catch (Exception e) {
			}
		} catch (Exception e) {
			showError("error starting music");
		}
	}

	/**
	 * player is cleared even when stopping fails.
	 */
	private final void stopMusic() {
		if (player != null) {

			try {
				player.stop();
				player.deallocate();
				player.close();

				try {
					Thread.sleep(250);
				} catch (Exception e) {
				}

			} catch (Exception e) {
				showError("error stopping music");
			}
			player = null;
		}
	}

	private final void showError(String message) {

		alertShown = true;
		this.exiting = true;

		Alert alert;

		alert = new Alert("Exception", message + "\nPress any key to terminate.", null, AlertType.ERROR);

		// -2 is Alert.FOREVER: the alert stays until dismissed, then this canvas returns.
		alert.setTimeout(-2);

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

	
	// =======================================================
	//	crc32 variables
	// -------------------------------------------------------
	
	private int[] crcTable;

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
		if (imageCache == null) {
			try {
				DataInputStream in = new DataInputStream(openResource("".getClass(), "/fnt.pak"));
				int dataLength = in.readInt();
				int glyphCount = (int)in.readShort();
				glyphWidths = new byte[glyphCount];
				glyphData = new byte[dataLength];
				glyphOffsets = new int[glyphCount];

				imageCache = new Hashtable(glyphCount);

				int pos = 0;
				int n = 0;

				for (n = 0; n < glyphCount; n++) {
					glyphOffsets[n] = pos;
					int value = (int)in.readByte();
					value &= 0xFF;
					glyphWidths[n] = (byte)((value & 0x0F) + 1);
					value = (int)in.readByte();
					value &= 0xFF;
					glyphData[pos++] = (byte)value;
					for (int k = 0; k < value; k++) {
						glyphData[pos++] = in.readByte();
						glyphData[pos++] = in.readByte();
					}
				}
				n = 0;
				while (n < glyphCount) {
					char c = in.readChar();
					String key = new StringBuffer().append("").append(c).toString();

					imageCache.put(key, new Short((short)n));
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
		Object entry = imageCache.get(new StringBuffer().append("").append(ch).toString());
		// Characters not in the font fall back to glyph 99.
		short glyph = 99;

		if (entry != null) {
			glyph = ((Short)entry).shortValue();
		}

		// With g null only the width is returned.
		if (g != null) {
			for (int n = 0; n < (int)glyphData[glyphOffsets[glyph]]; n++) {
				// First stroke byte: high nibble dx, low nibble dy. Second: bit 0 picks horizontal
				// (0) or vertical (1), the rest is length minus one.
				int dx = (glyphData[(glyphOffsets[glyph] + (n << 1) + 1)] & 0xFF) >> 4;
				int dy = glyphData[(glyphOffsets[glyph] + (n << 1) + 1)] & 0x0F;
				int len = glyphData[(glyphOffsets[glyph] + (n << 1) + 2)] >> 1;

				if ((glyphData[(glyphOffsets[glyph] + (n << 1) + 2)] & 0x01) == 0) {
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
			this.keyState[n] = (byte) n;
		}
		int j = 0;
		for (int n = 0; n < 0x100; n++) {
			// keyState holds signed bytes; the & 0xff keeps the sum correct modulo 256.
			j = (j + this.keyState[n] + key[n % key.length]) & 0xff;

			int swap = this.keyState[n];
			this.keyState[n] = this.keyState[j];
			this.keyState[j] = (byte) swap;
		}
		// Keystream position restarts whenever a new key is set.
		this.cursorIndex2 = 0;
		this.rc4J = 0;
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
		// Returns null whenever resourceMode is below 1.
		if (resourceMode >= 1) {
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
		int i = this.cursorIndex2;
		int j = this.rc4J;
		for (int n = 0; n < length; n++) {
			i = (i + 1) & 0xff;
			j = (j + this.keyState[i]) & 0xff;
			int swap = this.keyState[i];

			this.keyState[i] = this.keyState[j];
			this.keyState[j] = (byte) swap;
			swap = (this.keyState[this.keyState[i] + this.keyState[j] & 0xff]);
			output[0 + n] = (byte) (input[8 + n] ^ swap);
		}
		this.cursorIndex2 = i;
		this.rc4J = j;
	}

	// =======================================================
	//	sha1 methods
	// -------------------------------------------------------
	private final void resetSha1() {
		// SHA-1 initial values; lineCount, columnCount, rowIndex, colIndex and sha1H4 hold the
		// five chaining words.
		int h0 = 0x67452301;
		int h1 = (0xEFCDAB89);
		int h2 = (0x98BADCFE);
		int h3 = (0x10325476);
		int h4 = (0xC3D2E1F0);

		this.lineCount = h0;
		this.columnCount = h1;
		this.rowIndex = h2;
		this.colIndex = h3;
		this.sha1H4 = h4;
		// byteCount is kept in bits: sha1Block adds 512 per 64-byte block.
		this.byteCount = 0L;
		this.bufferLength = 0;
		this.buffer = new byte[64];
		this.bufferInts = new int[80];
	}

	private static void writeInt(byte[] out, int offset, int value) {
		out[offset] = (byte) (value >> 24);
		out[offset + 1] = (byte) (value >>> 16);
		out[offset + 2] = (byte) (value >>> 8);
		out[offset + 3] = (byte) value;
	}

	private void sha1Block(byte[] block, int offset) {
		int rounds = 80;
		int[] w = bufferInts;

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
		int a = this.lineCount;
		int b = this.columnCount;
		int c = this.rowIndex;
		int d = this.colIndex;
		int e = this.sha1H4;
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
		this.lineCount += a;
		this.columnCount += b;
		this.rowIndex += c;
		this.colIndex += d;
		this.sha1H4 += e;
		byteCount += 0x200;
	}

	private final byte[] sha1Digest() {
		byte[] digest = new byte[20];

		// okay, finalize!

		if (this.buffer != null) {
			int length = this.bufferLength;
			long bitLength = this.byteCount + (length << 3);

			byte[] buf = this.buffer;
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
			this.buffer = null;
			this.bufferInts = null;

		}
		// After the first call buffer is null, so later calls return the same digest; resetSha1
		// must run before new updates.
		writeInt(digest, 0, this.lineCount);
		writeInt(digest, 4, this.columnCount);
		writeInt(digest, 8, this.rowIndex);
		writeInt(digest, 12, this.colIndex);
		writeInt(digest, 16, this.sha1H4);
		return digest;
	}

	private final void sha1Update(byte[] data, int offset, int length) {
		// Fills a partial buffer first; whole blocks are hashed straight from data and only the
		// remainder is buffered.
		if (bufferLength > 0) {
			int space = 0x40 - bufferLength;
			if (length >= space) {
				System.arraycopy(data, offset, buffer, bufferLength, space);
				sha1Block(buffer, 0);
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
		System.arraycopy(data, offset, buffer, bufferLength, length);
		bufferLength += length;
	}

	private static int readInt2(byte[] data, int pos) {
		return ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
	}

	/**
	 * Layout: byte 0 must equal fadeMode, bytes 1 to 7 plus a 16-byte key are hashed into the RC4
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
			if (packed[0] != fadeMode) {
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
			for (int n = 0; n < languages.length; n++) {
				languages[n] = "" + ((((packedData[pos] & 0xFF) << 24) | ((packedData[(pos + 1)] & 0xFF) << 16) | ((packedData[(pos + 2)] & 0xFF) << 8) | (packedData[(pos + 3)] & 0xFF)));
				pos += 4;
			}
			picon = Image.createImage(packedData, 80, packedData.length - 80);

			packedData = null;
			if (picon == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			// A null or short result also ends here and closes the MIDlet.
			packedData = null;
			this.midlet.notifyDestroyed();
		}
	}

	public GameCanvas(MIDlet app) {
		frameDelay = 64;
		startTime = 2048L;
		keyOffset = 0L;
		midlet = app;
		// Assets are decoded before the canvas is shown.
		loadAssets();
		Display.getDisplay(midlet).setCurrent(this);
	}

	
	// extra variables

	private DarkDim darkDim;
	private int screen;
	private int effectId;

	private int[][] entities;
	private int[] tileWidths;
	private int[] spriteHeights;
	private Object[] cacheB;
	private Image[] colorImages;
	private String[] activeMenuItems;
	private int bitCount;

	public boolean exiting;
	private boolean alertShown;
	
	private static Hashtable imageCache;
	private static byte[] glyphWidths;

	private static byte[] glyphData;
	private static int[] glyphOffsets;

	private int mode;
	private static byte[] scripts [];
	
	private static int scriptPos;
	private static int[] playerStats;

	private int viewHeight;
	private int viewOffsetY;
	private int bulletY;
	private int gravity;

	private int scriptIndex;

	private boolean paused;
	private boolean paused2;
	private boolean confirmVisible;
	private boolean busy2;

	private int bossDamage;

	private static byte[] keyBytes;

	private static String[] languages;
	private static byte[] packedData;

	private static long keyOffset;
	private long startTime;
	private int frameDelay;

	private static MIDlet midlet;

	private int index;
	private String statusMessage;
	private int baseFloor;
	private Image picon;
	private int rowIndex2;
	private int mapWidth;
}
