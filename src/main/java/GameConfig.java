/**
 * Holds, in static fields, the data of three save slots (indexes 0 to 2) and the state of one
 * running game, with helpers that work on them. startSlot fills a slot's arrays, saveSlot copies
 * the pending name bytes, date and flag into it and derives four checksums from letter values and
 * date digits, and clearSlot and releaseSlots empty slots again. Most game methods index these
 * arrays by currentSlot, difficulty and mode, so those must be set first. setMode, startGame,
 * updateTick, updateDisplay and tryComplete run a timed round: its views must be assigned before
 * the ticks start, and releaseViews nulls them. buildGrid carves a random path grid that is kept
 * per slot.
 */
public final class GameConfig 
{
	/**
	 * A non-null entry is what hasSlot treats as an occupied slot; startSlot sets it and clearSlot
	 * nulls it.
	 */
	public static byte[][] slotBytes = new byte[3][];
	public static byte[][] slotCodes = new byte[3][];
	/**
	 * Each entry is a [day, month, year] triple, the layout isValidDate and randomDate use.
	 */
	public static int[][] slotDates = new int[3][];
	public static boolean[] slotFlags = new boolean[3];
	/**
	 * Four ints per slot, filled by computeChecksums: [0] digit reduction of the date, [1] letter
	 * sum, [2] consonant sum, [3] the day.
	 */
	public static int[][] slotChecksums = new int[3][];
	public static int[] slotScores = new int[3];
	/**
	 * Twelve entries per slot, indexed by mode in tryComplete to hold the best points for that
	 * mode.
	 */
	public static int[][] slotBests = new int[3][];
	/**
	 * Bit mask with bit mode set by tryComplete whenever a round reaches its target.
	 */
	public static int[] slotStars = new int[3];
	/**
	 * Five rows of seven ints per slot, with rows chosen by difficulty. [0] x or -1, [1] y, [2]
	 * taken items, [3] speed, [4] and [5] shown under events 80 and 81, [6] bits read by hasBit.
	 */
	public static int[][][] slotLevels = new int[3][][];
	public static int[] slotProgress = new int[3];
	/**
	 * Low 30 bits record which picks pickFreeBit must skip; markSelectedUsed sets them.
	 */
	public static int[] slotUsedMask = new int[3];
	/**
	 * Per slot, grid [0] is used while GameState2.menuOpen is true and grid [1] otherwise.
	 */
	public static boolean[][][] slotGrids = new boolean[3][2][];
	public static byte[][][] slotPayloads = new byte[3][][];
	public static byte[][][] slotExtras = new byte[3][][];

	/**
	 * The three pending fields are staged here until saveSlot stores them into currentSlot's
	 * arrays.
	 */
	public static byte[] pendingBytes;
	public static int[] pendingDates;
	public static boolean pendingFlag;

	/**
	 * Must name a started slot (0 to 2) before any method that indexes by it runs.
	 */
	public static int currentSlot;

	public static int extraCount;
	public static int difficulty;
	public static boolean isReady = false;

	public static SparkEffect fireworks;
	public static int cycleCount;
	public static int maxMeter;
	public static int frameCounter;
	public static byte[] scratchBytes;
	/**
	 * -1 means nothing is selected; matchesSymbol and markSelectedUsed need it to be 0 to 29.
	 */
	public static int selectedIndex = -1;

	public static RefreshingView overlay;
	public static ImageWidget mainMeter;
	public static ImageWidget secondaryMeter;
	public static ButtonSprite scoreText;
	public static ButtonSprite timeText;
	public static ImageWidget toggle;

	public static ActiveEvent board;
	public static int points;
	public static int mode;
	public static int targetPoints;
	public static int gained;
	public static int timeLimit;
	public static int ticks;
	/**
	 * -1 means no timer handle is held; releaseViews releases only handles that are 0 or more.
	 */
	public static int timerId = -1;
	public static boolean bonusDone;
	public static boolean goalReached;
	// Index 0..4 of the board goal being played; its bit goes into slotLevels[..][6] (hasBit).
	public static int goalDone;
	public static int alarmId = -1;
	public static int stepCount;
	// Word of the saved full name that the reveal screen is showing.
	public static int wordIndex;
	// Added when a game's goal is reached; covers the targets of modes 5 (250) and 9 (210).
	public static int bonusScore = 250;
	
	/**
	 * Clears every occupied slot first and then persists the result in a single saveRecord call.
	 */
	public static void releaseSlots()
	{
		for (int i = 0; i < 3; i++)
			if (hasSlot(i))
				clearSlot(i);

		RecordStoreHolder.saveRecord();
	}

	public static boolean hasSlot(int slot)
	{
		return slotBytes[slot] != null;
	}

	/**
	 * Returns true only when a non-space byte follows a space that itself came after a word;
	 * leading spaces never start the count. For "ab c" the space sets inSecondWord and 'c' returns
	 * true, while "ab " returns false.
	 */
	public static boolean hasTwoWords(byte[] data)
	{
		boolean inSecondWord = false;
		boolean inWord = false;

		for (int i = 0; i < data.length; i++)
		{
			if (data[i] == ' ')
			{
				if (inWord && !inSecondWord)
					inSecondWord = true;
			}
			else
			{
				if (!inWord)
					inWord = true;
				else if (inSecondWord)
					return true;
			}
		}

		return false;
	}

	/**
	 * Strips leading and trailing spaces and collapses each inner run of spaces to one. For "  a
	 * b " start is 2, end is 5, one doubled space is counted, and the result is the three bytes "a
	 * b". Empty input or all spaces gives an empty array.
	 */
	public static byte[] trimSpaces(byte[] data)
	{
		int start = 0;
		int end = data.length - 1;
		int spaceCount = 0;

		for (; start < data.length && data[start] == ' '; start++);
		for (; end >= 0 && data[end] == ' '; end--);

		if (end < start)
			return new byte[0];

		for (int i = start + 1; i < end; i++)
			if (data[i] == ' ' && data[i - 1] == ' ')
				spaceCount++;

		byte[] result = new byte[(end - start + 1) - spaceCount];
		int index = 0;

		// data[i - 1] is read only when data[i] is a space, which never happens at i == start, so
		// index -1 is never touched.
		for (int i = start; i <= end; i++)
			if (data[i] != ' ' || data[i - 1] != ' ')
				result[index++] = data[i];

		return result;
	}

	/**
	 * Expects [day, month, year] and accepts years 1000 to 9999 only. February 29 passes whenever
	 * year & 3 is zero.
	 */
	public static boolean isValidDate(int[] date)
	{
		int day = date[0];
		int month = date[1];
		int year = date[2];

		if (year < 1000 || year > 9999)
			return false;

		if (day <= 0 || day > 31)
			return false;

		if (month <= 0 || month > 12)
			return false;

		if (day == 31 && (month == 2 || month == 4 || month == 6 || month == 9 || month == 11))
			return false;

		if (month == 2 && (day == 30 || (day == 29 && (year & 3) != 0)))
			return false;

		return true;
	}

	/**
	 * Every row of slotLevels starts with -1 in column [0]; the other columns, the scores and the
	 * masks start at zero. slotCodes, slotDates and slotGrids are left as they were.
	 */
	public static void startSlot(int slot, byte[] nameBytes)
	{
		slotBytes[slot] = nameBytes;
		slotScores[slot] = 0;
		slotBests[slot] = new int[12];
		slotLevels[slot] = new int[5][7];
		slotProgress[slot] = 0;

		for (int i = 0; i < slotLevels[slot].length; i++)
			slotLevels[slot][i][0] = -1;

		slotUsedMask[slot] = 0;
		slotStars[slot] = 0;
		slotPayloads[slot] = new byte[10][];
		slotExtras[slot] = new byte[10][];
	}

	/**
	 * Stores the pending arrays themselves rather than copies, so clearPending afterwards only
	 * drops the staging references. pendingDates must hold three ints and pendingBytes must be
	 * non-null, or the checksums fail.
	 */
	public static void saveSlot(int slot)
	{
		slotCodes[slot] = pendingBytes;
		slotDates[slot] = pendingDates;
		slotFlags[slot] = pendingFlag;
		computeChecksums(slot);
	}

	public static void computeChecksums(int slot)
	{
		slotChecksums[slot] = new int[4];
		slotChecksums[slot][0] = dateChecksum(slotDates[slot]);
		slotChecksums[slot][2] = wordChecksum(slotCodes[slot]);
		slotChecksums[slot][1] = letterChecksum(slotCodes[slot]);
		slotChecksums[slot][3] = dayField(slotDates[slot]);
	}

	/**
	 * Leaves slotScores, slotStars, slotUsedMask, slotLevels and slotGrids untouched; startSlot
	 * resets most of them when the slot is reused.
	 */
	public static void clearSlot(int slot)
	{
		slotBytes[slot] = null;
		slotCodes[slot] = null;
		slotDates[slot] = null;
		slotChecksums[slot] = null;
		slotBests[slot] = null;
		slotPayloads[slot] = null;
		slotExtras[slot] = null;
	}

	public static void clearPending()
	{
		pendingBytes = null;
		pendingDates = null;
		pendingFlag = true;
	}

	public static boolean isPlayMode(int value)
	{
		return value == 2 || value == 1;
	}

	/**
	 * Type 1 sums all letters, with no special values kept; type 2 sums the consonants and keeps
	 * 11 and 22; any other type gives -1.
	 */
	public static int computeChecksum(byte[] data, int type)
	{
		int result = -1;

		switch (type)
		{
			case 1:
				byte[] letters = keepLetters(data);
				result = sumLetterValues(letters, false);
				break;

			case 2:
				byte[] consonants = keepConsonants(data);
				result = sumLetterValues(consonants, true);
				break;
		}

		return result;
	}

	/**
	 * Type 3 returns the day unchanged. Type 0 reduces day + month + year, so 15/8/1990 gives
	 * 2013, then 6.
	 */
	public static int computeDateChecksum(int[] data, int type)
	{
		int result = -1;

		switch (type)
		{
			case 3:
				result = data[0];
				break;

			case 0:
				result = reduceDigits(data[0] + data[1] + data[2], false);
				break;
		}

		return result;
	}

	// Sums the digits repeatedly until one digit is left; 11 and 22 may be kept as they are.
	public static int reduceDigits(int value, boolean preserveMasterNumbers)
	{
		// Example: 2013 gives 6. With preservation on, 29 stops at 11; with it off, 11 goes on to
		// 2. Values below 10, negatives included, come back unchanged.
		int sum;

		while (value >= 10 && (!preserveMasterNumbers || (value != 11 && value != 22)))
		{
			sum = 0;
			do
			{
				sum += value % 10;
				value /= 10;
			}
			while (value != 0);

			value = sum;
		}

		return value;
	}

	/**
	 * Callers pass keepLetters or keepConsonants output, so every byte here is a letter or a
	 * consonant.
	 */
	public static int sumLetterValues(byte[] data, boolean preserveMasterNumbers)
	{
		int total = 0;

		for (int i = 0; i < data.length; i++)
		{
			byte ch = Glyphs.toLowerByte(data[i]);
			// Folds the alphabet onto 1 to 9 cyclically: a, j and s give 1, and i and r give 9, so
			// "abc" totals 6.
			total += (ch - 'a') % 9 + 1;
		}

		return reduceDigits(total, preserveMasterNumbers);
	}

	// Keeps the consonants; y and w count as vowels or consonants depending on their neighbours.
	private static byte[] keepConsonants(byte[] data)
	{
		int count = 0;
		byte[] result = new byte[data.length];
		// True when the byte before was counted as a vowel; a y or w that follows a vowel-like
		// byte can become a vowel itself.
		boolean onCurrent = false;

		for (int i = 0; i < data.length; i++)
		{
			if (Glyphs.isVowel(data[i]))
			{
				onCurrent = true;
			}
			else if (data[i] == 'y' || data[i] == 'Y')
			{
				// A y is a consonant at the start of a word, or when a non-space follows it and
				// the byte before was not vowel-like. So the y of "yes" is kept, while the y of
				// "maya" and a final y are dropped as vowels.
				if (i == 0 || data[i - 1] == ' ' || (i < data.length - 1 && data[i + 1] != ' ' && !onCurrent))
				{
					result[count++] = data[i];
					onCurrent = false;
				}
				else
				{
					onCurrent = true;
				}
			}
			else if (data[i] == 'w' || data[i] == 'W')
			{
				// A w is a consonant when a non-space follows it or no vowel-like byte precedes
				// it. The w of "own" is kept, but the final w of "law" is dropped.
				if ((i < data.length - 1 && data[i + 1] != ' ') || !onCurrent)
				{
					result[count++] = data[i];
					onCurrent = false;
				}
				else
				{
					onCurrent = true;
				}
			}
			else
			{
				// Spaces reset onCurrent but are never copied, so the consonants of all words run
				// together.
				onCurrent = false;
				if (data[i] != ' ')
					result[count++] = data[i];
			}
		}

		byte[] trimmed = new byte[count];
		System.arraycopy(result, 0, trimmed, 0, count);
		return trimmed;
	}

	public static boolean isBreakAt(byte[] data, int position)
	{
		boolean onCurrent = false;

		// Must classify y and w exactly as keepConsonants does. Returns true when the byte
		// at position is a non-space treated as a consonant; a space, or a position outside the
		// array, gives false.
		for (int i = 0; i < data.length; i++)
		{
			if (Glyphs.isVowel(data[i]))
			{
				onCurrent = true;
			}
			else if (data[i] == 'y' || data[i] == 'Y')
			{
				if (i == 0 || data[i - 1] == ' ' || (i < data.length - 1 && data[i + 1] != ' ' && !onCurrent))
					onCurrent = false;
				else
					onCurrent = true;
			}
			else if (data[i] == 'w' || data[i] == 'W')
			{
				if ((i < data.length - 1 && data[i + 1] != ' ') || !onCurrent)
					onCurrent = false;
				else
					onCurrent = true;
			}
			else
			{
				onCurrent = false;
			}

			// The test runs after onCurrent has been updated for index i, so it reflects how this
			// very byte was classified.
			if (i == position && data[i] != ' ')
				return !onCurrent;
		}

		return false;
	}

	private static int wordChecksum(byte[] data)
	{
		return computeChecksum(data, 2);
	}

	/**
	 * Copies only bytes that Glyphs.isLetter accepts, then trims the buffer to the count found.
	 */
	public static byte[] keepLetters(byte[] data)
	{
		int count = 0;
		byte[] result = new byte[data.length];

		for (int i = 0; i < data.length; i++)
			if (Glyphs.isLetter(data[i]))
				result[count++] = data[i];

		byte[] trimmed = new byte[count];
		System.arraycopy(result, 0, trimmed, 0, count);
		return trimmed;
	}

	/**
	 * Places each source byte at a random still-free position. With r drawn from
	 * RandomSource.nextInt(length - i), the loop stops at the (r + 1)-th unused index. For length
	 * 3 and first r = 2 that is index 2. An empty array gives an empty result.
	 */
	public static byte[] shuffleBytes(byte[] source)
	{
		byte[] result = new byte[source.length];
		boolean[] used = new boolean[source.length];

		for (int i = 0; i < source.length; i++)
		{
			int remaining = RandomSource.nextInt(source.length - i);
			int index = -1;

			while (remaining >= 0)
			{
				index++;
				if (!used[index])
					remaining--;
			}

			result[index] = source[i];
			used[index] = true;
		}

		return result;
	}

	/**
	 * Turns a value into a resource index per category: base 96 for category 0, 106 for 1, 116 for
	 * 2 and 127 for 3. In category 2, 11 and 22 map to 125 and 126, so value 7 gives 122. Unknown
	 * categories give -1.
	 */
	public static int tileIndex(int value, int category)
	{
		switch (category)
		{
			case 0:
				return 96 + value - 1;

			case 2:
				if (value == 11)
					return 125;
				if (value == 22)
					return 126;
				return 116 + value - 1;

			case 1:
				return 106 + value - 1;

			case 3:
				return 127 + value - 1;

			default:
				return -1;
		}
	}

	public static byte[] rankText(int value, int type)
	{
		return Resources.getText(tileIndex(value, type));
	}

	public static int letterChecksum(byte[] data)
	{
		return computeChecksum(data, 1);
	}

	private static int dateChecksum(int[] data)
	{
		return computeDateChecksum(data, 0);
	}

	private static int dayField(int[] date)
	{
		return computeDateChecksum(date, 3);
	}

	/**
	 * Joins, with one space between, a text drawn from the ten indexes after 213 and one from the
	 * ten after 223.
	 */
	public static byte[] buildHeader()
	{
		int firstId = 213 + RandomSource.nextInt(10);
		int secondId = 223 + RandomSource.nextInt(10);
		byte[] prefix = Resources.getText(firstId);
		prefix = Glyphs.concat(prefix, Glyphs.charToBytes(' '));
		return Glyphs.concat(prefix, Resources.getText(secondId));
	}

	/**
	 * The month is drawn first so the day range can depend on it. Years run 1808 to 2007, and the
	 * leap test matches isValidDate, so every date returned passes it.
	 */
	public static int[] randomDate()
	{
		int[] date = new int[3];

		date[1] = RandomSource.nextInt(12) + 1;
		date[2] = RandomSource.nextInt(200) + 1808;

		int maxDay;

		if (date[1] == 1 || date[1] == 3 || date[1] == 5 || date[1] == 7 || date[1] == 8 || date[1] == 10 || date[1] == 12)
			maxDay = 31;
		else if (date[1] == 4 || date[1] == 6 || date[1] == 9 || date[1] == 11)
			maxDay = 30;
		else if ((date[2] & 3) == 0)
			maxDay = 29;
		else
			maxDay = 28;

		date[0] = RandomSource.nextInt(maxDay) + 1;
		return date;
	}

	public static void adjustMeter(ImageWidget meter, int percent, boolean notify)
	{
		// Invalidating both before and after the clip change repaints the old area as well as the
		// new one.
		if (notify)
			meter.invalidate(meter.layer);

		// Works on a new Rect, so meter.bounds is not changed by the edits below.
		Rect bounds = new Rect(meter.bounds);
		// Clips the meter to the lower percent of its height while the bottom edge stays put.
		// Example: top 44, height 100 and percent 20 give a clip from 124 to the bottom at 144.
		int offset = bounds.bottom() - bounds.height * percent / 100;
		bounds.height -= offset - bounds.y;
		bounds.y = offset;
		meter.setClip(bounds, false);

		if (notify)
			meter.invalidate(meter.layer);
	}

	/**
	 * Each of the three bytes falls into a 25-wide band (1 to 25 gives 0, up to 76 to 100 giving
	 * 3) that picks one of four texts at 293, 297 and 301. For example 60 gives band 2, so the
	 * text is 295. The three texts are joined by blank lines.
	 */
	public static byte[] formatSummary(byte[] data)
	{
		byte[] result = Resources.getText(293 + (data[0] - 1) / 25);
		result = Glyphs.concat(result, Glyphs.toBytes("\n\n"));
		result = Glyphs.concat(result, Resources.getText(297 + (data[1] - 1) / 25));
		result = Glyphs.concat(result, Glyphs.toBytes("\n\n"));
		result = Glyphs.concat(result, Resources.getText(301 + (data[2] - 1) / 25));
		return result;
	}

	public static int averageOf(byte[] data)
	{
		// Integer division truncates, so the bytes 10, 10 and 11 average to 10.
		return (data[0] + data[1] + data[2]) / 3;
	}

	// The verdict for the average, in the same 25-wide bands as formatSummary: 315 to 318.
	public static int resultMessage(byte[] results)
	{
		return 315 + (averageOf(results) - 1) / 25;
	}

	/**
	 * Picks one of the 30 bits not yet set in the current slot's mask, all equally likely. When
	 * all 30 are used, the mask is cleared and any bit is returned. With bits 0 and 2 set and
	 * choice 1, the second free bit, 3, is returned. The pick is not recorded here;
	 * markSelectedUsed does that.
	 */
	public static int pickFreeBit()
	{
		int free = 0;

		for (int i = 0; i < 30; i++)
			if ((slotUsedMask[currentSlot] & 1 << i) == 0)
				free++;

		if (free == 0)
		{
			slotUsedMask[currentSlot] = 0;
			return RandomSource.nextInt(30);
		}

		int choice = RandomSource.nextInt(free);

		for (int i = 0; i < 30; i++)
			if ((slotUsedMask[currentSlot] & 1 << i) == 0 && --choice < 0)
				return i;

		return -1;
	}

	public static boolean matchesSymbol(int value)
	{
		// Reads every second text from 234 on, as chosen by selectedIndex, and parses it as a
		// decimal.
		byte[] symbolText = Resources.getText(234 + (selectedIndex << 1));
		int decoded = Glyphs.decimalToInt(symbolText);

		return decoded == value;
	}

	public static void markSelectedUsed()
	{
		slotUsedMask[currentSlot] |= 1 << selectedIndex;
	}

	/**
	 * Difficulties outside 0 to 2 give 0.
	 */
	public static int baseScore()
	{
		switch (difficulty)
		{
			case 0:
				return 300;

			case 1:
				return 250;

			case 2:
				return 210;
		}

		return 0;
	}

	public static void setMode(int value)
	{
		// Every mode starts with points, ticks and goalReached cleared and timeLimit at 999; only
		// modes 4, 5, 8 and 10 set a shorter limit.
		points = 0;
		ticks = 0;
		mode = value;
        goalReached = false;
		timeLimit = 999;

		// Modes 3, 7 and 9 skip setAudio, and values above 10 leave targetPoints as it was.
		switch (value)
		{
			case 0:
				SlotManager.addSlot((byte)34);
				setAudio(1);
				targetPoints = 300;
				break;

			case 1:
				SlotManager.addSlot((byte)40);
				setAudio(1);
				targetPoints = 300;
				break;

			case 2:
				SlotManager.addSlot((byte)37);
				setAudio(1);
				targetPoints = 210;
				break;

			case 3:
				SlotManager.addSlot((byte)42);
				targetPoints = 0;
				break;

			case 4:
				SlotManager.addSlot((byte)41);
				setAudio(0);
				targetPoints = 300;
				timeLimit = 90;
				break;

			case 5:
				SlotManager.addSlot((byte)39);
				setAudio(0);
				targetPoints = 250;
				timeLimit = 90;
				break;

			case 6:
				SlotManager.addSlot((byte)33);
				setAudio(1);
				targetPoints = 250;
				break;

			case 7:
				SlotManager.addSlot((byte)36);
				targetPoints = 0;
				break;

			case 8:
				SlotManager.addSlot((byte)38);
				setAudio(0);
				targetPoints = 250;
				timeLimit = 180;
				break;

			case 9:
				SlotManager.addSlot((byte)35);
				targetPoints = 210;
				break;

			case 10:
				SlotManager.addSlot((byte)43);
				setAudio(0);
				targetPoints = 210;
				timeLimit = 150;
				break;
		}
	}

	/**
	 * Maps the twelve indexes 0 to 11 onto codes 199 to 210, but not in order (5 gives 209, 7
	 * gives 206, 10 gives 205); other indexes give -1.
	 */
	public static int keyCodeFor(int index)
	{
		switch (index)
		{
			case 0:
				return 199;
			case 1:
				return 200;
			case 2:
				return 201;
			case 3:
				return 202;
			case 4:
				return 203;
			case 5:
				return 209;
			case 6:
				return 204;
			case 7:
				return 206;
			case 8:
				return 208;
			case 9:
				return 207;
			case 10:
				return 205;
			case 11:
				return 210;
		}

		return -1;
	}

	public static void setAudio(int value)
	{
		// updateDisplay reads this value back through SlotManager under 9 and treats 2 as its
		// bonus case.
		SlotManager.addSlotAtValue((byte)9, value);
	}

	public static void startGame()
	{
		// The handle is kept in timerId so releaseViews can free it; overlay must be set before
		// this call.
		timerId = ResourcePool.allocate(1000, 75, true);
		ResourcePool.start(timerId);
		overlay.update();
	}

	public static void updateTick()
	{
		// ticks advance only while event 75 is locked, but the overlay repaints on every call.
		if (EventBus.isLocked(75))
			ticks++;

		overlay.repaintRegion();

		if (EventBus.isLocked(75) || EventBus.isLocked(76) || EventBus.isLocked(84))
			updateDisplay();
	}

	public static void updateDisplay()
	{
		// Views are nulled by releaseViews, so ticks after a round ends do nothing here.
		if (mainMeter == null)
			return;

		if (EventBus.isLocked(75))
		{
			if (scoreText != null)
				scoreText.setText(Glyphs.intToDecimal(ticks));
			else if (secondaryMeter != null)
			{
				// Slides the meter left as time runs out: with right() at 110, width 100 and 45 of
				// 90 ticks, x becomes 60.
				int newX = secondaryMeter.clip.right() - secondaryMeter.clip.width * ticks / timeLimit;
				secondaryMeter.moveTo(newX, secondaryMeter.bounds.y);
			}

			if (ticks >= timeLimit)
				EventBus.markUsed(77);
		}

		if (EventBus.isLocked(76))
		{
			// goalReached and bonusDone make startRound run only once; after the bonus, later passes
			// just show the toggle.
			if (points >= targetPoints)
			{

				if (SlotManager.values[SlotManager.indexOf(9)] != 2)
				{
					if (!goalReached)
					{
						startRound();
                        goalReached = true;
					}
				}
				else
				{
                    if (!bonusDone)
					{
						startRound();
						bonusDone = true;
					}
					else if (!toggle.shown)
						toggle.setShown(true);
				}
			}

			// The shown value is capped at the target so the meter never passes full.
			int displayValue = points;
			if (points > targetPoints)
				displayValue = targetPoints;

			// Moves the meter from one width left of clip.x up to clip.x. With x 20, width 100 and
			// 150 of 300 points, x becomes -30.
			int newX = mainMeter.clip.x - mainMeter.clip.width + mainMeter.clip.width * displayValue / targetPoints;

			mainMeter.moveTo(newX, mainMeter.bounds.y);

			if (SlotManager.getValue(9) != 2)
			{
				if (mode == 2 || mode == 1)
					timeText.setText(Glyphs.intToDecimal(points));
			}

			if (SlotManager.getValue(9) == 2)
				((ButtonSprite)GameMain.getSprite(9, 0)).setText(Glyphs.intToDecimal(slotScores[currentSlot]));
		}

		// Each pass flips the toggle; after the fifth time it is shown, the alarm that startRound
		// allocated is freed.
		if (EventBus.isLocked(84))
		{
			if (toggle.shown)
				toggle.setShown(false);
			else
			{
				toggle.setShown(true);
				stepCount++;

				if (stepCount == 5)
				{
					ResourcePool.release(alarmId);
					alarmId = -1;
				}
			}
		}

		// Shows columns [5] and [4] of the current difficulty's level row; scoreText and timeText
		// must be set while events 81 and 80 are locked.
		if (EventBus.isLocked(81))
			scoreText.setText(Glyphs.intToDecimal(slotLevels[currentSlot][difficulty][5]));

		if (EventBus.isLocked(80))
			timeText.setText(Glyphs.intToDecimal(slotLevels[currentSlot][difficulty][4]));
	}

	/**
	 * Resets stepCount before allocating the alarm, so the blink count of event 84 starts fresh
	 * for each round.
	 */
	public static void startRound()
	{
		fireworks.layer = 50;
		fireworks.setLifeTimer(200);
		fireworks.buildPalette(65535, 65280);
		fireworks.power = 30;
		fireworks.gravity = 1000;
		fireworks.invalidate((byte)1);

		stepCount = 0;
		toggle.setShown(false);

		alarmId = ResourcePool.allocate(300, 84, true);
		ResourcePool.start(alarmId);
	}

	/**
	 * The star bit is set whenever the target is reached, but the gain is added only while
	 * GameState2.menuOpen is true and points beat the stored best. With best 200 and points 260,
	 * 60 is added to the slot score and 260 becomes the best. Views are released on every path.
	 */
	public static boolean tryComplete()
	{
		boolean completed = false;

		if (points >= targetPoints)
		{
			completed = true;
			gained = points - slotBests[currentSlot][mode];
			slotStars[currentSlot] |= 1 << mode;

			if (GameState2.menuOpen)
			{
				if (gained > 0)
				{
					// With notify false, only the slot score grows; the round's points field stays
					// as it is.
					addPoints(gained, false);
					slotBests[currentSlot][mode] = points;
					RecordStoreHolder.saveRecord();
				}
			}
		}

		releaseViews();
		return completed;
	}

	public static void releaseViews()
	{
		if (timerId >= 0)
		{
			ResourcePool.release(timerId);
			timerId = -1;
		}

		if (alarmId >= 0)
		{
			ResourcePool.release(alarmId);
			alarmId = -1;
		}

		overlay = null;
		mainMeter = null;
		secondaryMeter = null;
		scoreText = null;
		timeText = null;
		toggle = null;
	}

	/**
	 * Progress values 1 to 8 map to icons, with 6 to 8 sharing 35; any other value gives -1.
	 */
	private static short iconFor(int level)
	{
		switch (level)
		{
			case 1:
				return 23;

			case 2:
				return 27;

			case 5:
				return 53;

			case 3:
				return 51;

			case 6:
			case 7:
			case 8:
				return 35;

			case 4:
				return 31;
		}

		return -1;
	}

		public static int tierOf(int level)
	{
		// Levels 0 to 2 give tier 0; every other value, negatives included, gives 1.
		switch (level)
		{
			case 0:
			case 1:
			case 2:
				return 0;

			default:
				return 1;
		}
	}

	public static int bonusThreshold()
	{
		switch (difficulty)
		{
			case 0:
				return 1500;

			case 1:
				return 3000;

			case 2:
				return 4500;
		}

		return 0;
	}

	private static int capPoints()
	{
		switch (difficulty)
		{
			case 0:
				return 2000;

			case 1:
				return 3500;

			case 2:
				return 5000;
		}

		return 0;
	}

	/**
	 * Clears level rows 0 to 3 only; row 4 and grid [1] are handled by resetStage. Column [1] of
	 * each row is kept, and the bests are cleared in place, so the slot must have been started.
	 */
	public static void resetSlotState()
	{
		slotScores[currentSlot] = 0;

		for (int i = 0; i < slotBests[currentSlot].length; i++)
			slotBests[currentSlot][i] = 0;

		slotProgress[currentSlot] = 0;
		
		for (int i = 0; i < slotLevels[currentSlot].length - 1; i++)
		{
			slotLevels[currentSlot][i][0] = -1;
			slotLevels[currentSlot][i][2] = 0;
			slotLevels[currentSlot][i][3] = 0;
			slotLevels[currentSlot][i][4] = 0;
			slotLevels[currentSlot][i][5] = 0;
			slotLevels[currentSlot][i][6] = 0;
		}

		slotUsedMask[currentSlot] = 0;
		slotGrids[currentSlot][0] = null;
	}

	public static void resetStage()
	{
		slotLevels[currentSlot][4][0] = -1;
		slotGrids[currentSlot][1] = null;
	}

	public static void addPoints(int amount, boolean notify)
	{
		// The sum is capped by capPoints: at difficulty 0, a score of 1900 plus 300 ends at 2000.
		slotScores[currentSlot] += amount;
		int cap = capPoints();

		if (slotScores[currentSlot] > cap)
			slotScores[currentSlot] = cap;

		// Copying into points and marking 76 makes the next updateDisplay pass redraw the meter.
		if (notify)
		{
			points = slotScores[currentSlot];
			EventBus.markUsed(76);
		}
	}

	public static short currentIcon()
	{
		return iconFor(slotProgress[currentSlot]);
	}

	public static boolean hasBit(int bit)
	{
		// Reads column [6] of the current difficulty's row; bit must be 0 to 30.
		return (slotLevels[currentSlot][difficulty][6] & 1 << bit) != 0;
	}

	public static void saveBoard()
	{
		slotLevels[currentSlot][difficulty][0] = board.eventX;
		slotLevels[currentSlot][difficulty][1] = board.eventY;
		slotLevels[currentSlot][difficulty][2] = board.getTakenItems();
		slotLevels[currentSlot][difficulty][3] = board.getSpeed();
	}

	public static void loadBoard()
	{
		// The taken items and speed are set after reset(), so the saved values win over whatever
		// reset() leaves.
		board.setPosition(slotLevels[currentSlot][difficulty][0], slotLevels[currentSlot][difficulty][1]);
		board.reset();
		board.setTakenItems(slotLevels[currentSlot][difficulty][2]);
		board.setSpeed(slotLevels[currentSlot][difficulty][3]);
	}

	// Carves a random path through the grid by depth-first backtracking, then links the two edge tiles to it.
	private static boolean[] buildGrid(int width, int height, int fromTile, int toTile)
	{
		boolean[] result = new boolean[width * height];
		// Bits in walls[c] mark which of c's eight neighbours are carved or lie outside the grid:
		// 1 up, 2 up-right, 4 right, 8 down-right, 16 down, 32 down-left, 64 left, 128 up-left.
		int[] walls = new int[width * height];
		int[] stack = new int[width * height];
		int[] targets = {fromTile, toTile};

		int stackTop = 0;

		for (int i = 0; i < height; i++)
		{
			// Border cells get the bit of their outer side, so no border cell is ever chosen while
			// carving.
			if (i == 0 || i == height - 1)
				for (int j = 0; j < width; j++)
					if (i == 0)
						walls[j] |= 1;
					else
						walls[i * width + j] |= 16;
			else
			{
				walls[i * width] |= 64;
				walls[i * width + width - 1] |= 4;
			}
		}

		int index = RandomSource.nextInt((width - 2) * (height - 2));
		// Turns index into row r = index / (width - 2) and column c, then into cell (r + 1) *
		// width + c + 1. For width 6, index 5 gives cell 14.
		int current = index + width + (2 * (index / (width - 2))) + 1;
		int previous = -1;

		int[] neighbors = new int[4];
		int neighborCount = 0;

		while (current >= 0)
		{
			neighborCount = 0;

			// A neighbour qualifies only if nothing but current touches it, even diagonally, which
			// keeps the path one cell wide.
			if (current >= width && !result[current - width] && (walls[current - width] & ~16) == 0)
				neighbors[neighborCount++] = current - width;

			if (current % width < width - 1 && !result[current + 1] && (walls[current + 1] & ~64) == 0)
				neighbors[neighborCount++] = current + 1;

			if (current < (width * height) - width && !result[current + width] && (walls[current + width] & ~1) == 0)
				neighbors[neighborCount++] = current + width;

			if (current % width > 0 && !result[current - 1] && (walls[current - 1] & ~4) == 0)
				neighbors[neighborCount++] = current - 1;

			int next;

			if (neighborCount > 0)
				next = neighbors[RandomSource.nextInt(neighborCount)];
			else
				next = -1;

			// A cell reached again by backtracking already marked its diagonals. The bits that
			// flank the new direction are cleared, as the allowed mask does on a first visit, so
			// the branch can grow past them.
			if (result[current])
			{
				if (next >= 0)
				{
					if ((next == current - width && next % width < width - 1) || (next == current + 1 && next >= width))
						walls[(current - width) + 1] &= ~32;
					if ((next == current + 1 && next < (width * height) - width) || (next == current + width && next % width < width - 1))
						walls[(current + width) + 1] &= ~128;
					if ((next == current + width && next % width > 0) || (next == current - 1 && next < (width * height) - width))
						walls[(current + width) - 1] &= ~2;
					if ((next == current - 1 && next >= width) || (next == current - width && next % width > 0))
						walls[(current - width) - 1] &= ~8;
				}
			}
			else
			{
				result[current] = true;

				// Each blocked side removes its three bits: a border, the cell came from, or the
				// cell it goes to next. Here 124 is everything but up, up-right and up-left.
				int allowed = 0xff;

				if (current < width || previous == current - width || next == current - width)
					allowed = 124;

				if (current % width == width - 1 || previous == current + 1 || next == current + 1)
					allowed = (allowed & ~4) & ~2 & ~8;

				if (current >= (width * height) - width || previous == current + width || next == current + width)
					allowed = (allowed & ~16) & ~8 & ~32;

				if (current % width == 0 || previous == current - 1 || next == current - 1)
					allowed = (allowed & ~64) & ~128 & ~32;

				if ((allowed & 1) != 0)
					walls[current - width] |= 16;
				if ((allowed & 2) != 0)
					walls[(current - width) + 1] |= 32;
				if ((allowed & 4) != 0)
					walls[current + 1] |= 64;
				if ((allowed & 8) != 0)
					walls[(current + width) + 1] |= 128;
				if ((allowed & 16) != 0)
					walls[current + width] |= 1;
				if ((allowed & 32) != 0)
					walls[(current + width) - 1] |= 2;
				if ((allowed & 64) != 0)
					walls[current - 1] |= 4;
				if ((allowed & 128) != 0)
					walls[(current - width) - 1] |= 8;
			}

			if (next >= 0)
			{
				// The stack holds the path back to the start; a dead end pops one cell and clears
				// previous.
				stack[stackTop++] = current;
				previous = current;
				current = next;
			}
			else
			{
				previous = -1;
				if (stackTop == 0)
				{
					current = -1;
					continue;
				}

				stackTop--;
				current = stack[stackTop];
			}
		}

		// Edge codes are 0 for top, 2 right, 4 bottom and 6 left, with corners counted as top
		// first; targets off the edges are skipped.
		for (int i = 0; i < targets.length; i++)
		{
			int edge = 0;

			if (targets[i] < width)
				edge = 0;
			else if (targets[i] % width == width - 1)
				edge = 2;
			else if (targets[i] >= (width * height) - width)
				edge = 4;
			else if (targets[i] % width == 0)
				edge = 6;
			else
				continue;

			boolean done = false;

			while (!done)
			{
				result[targets[i]] = true;
				// The walk inward stops once any neighbour other than the outward one is carved.
				if (edge != 0 && result[targets[i] - width] || edge != 2 && result[targets[i] + 1] || edge != 4 && result[targets[i] + width] || edge != 6 && result[targets[i] - 1])
				{
					done = true;
				}
				else
				{
					// A carved diagonal neighbour is joined by carving the cell between, which
					// also ends the walk.
					if ((edge == 2 && ((walls[targets[i]] & 128) != 0)) || (edge == 6 && ((walls[targets[i]] & 2) != 0)))
					{
						result[targets[i] - width] = true;
						done = true;
					}
					if ((edge == 4 && ((walls[targets[i]] & 2) != 0)) || (edge == 0 && ((walls[targets[i]] & 8) != 0)))
					{
						result[targets[i] + 1] = true;
						done = true;
					}
					if ((edge == 6 && ((walls[targets[i]] & 8) != 0)) || (edge == 2 && ((walls[targets[i]] & 32) != 0)))
					{
						result[targets[i] + width] = true;
						done = true;
					}
					if ((edge == 0 && ((walls[targets[i]] & 32) != 0)) || (edge == 4 && ((walls[targets[i]] & 128) != 0)))
					{
						result[targets[i] - 1] = true;
						done = true;
					}
				}

				// Otherwise the target steps one cell inward and is carved on the next pass.
				if (!done)
				{
					switch (edge)
					{
						case 0:
							targets[i] += width;
							break;

						case 2:
							targets[i] -= 1;
							break;

						case 4:
							targets[i] -= width;
							break;

						case 6:
							targets[i] += 1;
							break;
					}
				}
			}
		}

		return result;
	}

	public static void setGrid(int width, int height, int fromTile, int toTile)
	{
		// getGrid must see the same GameState2.menuOpen value as this call to find the grid again.
		slotGrids[currentSlot][(GameState2.menuOpen ? 0 : 1)] = buildGrid(width, height, fromTile, toTile);
	}

	public static boolean[] getGrid()
	{
		return slotGrids[currentSlot][(GameState2.menuOpen ? 0 : 1)];
	}

}
