/*
 * Runs the game screen as a singleton built on GameScreen2: each lifecycle hook first calls the
 * superclass, then, in state 1, passes control to one shared GameScreen3. The screen also draws
 * the loading bar, stores progress, scores, times and dated records in the numbered records of
 * AppUtil, and provides geometry and random helpers. initGame must run before the other state-1
 * hooks because it creates the game, and its resetEngineAndStorage call must finish before the
 * menu reads any record.
 */
import java.util.Random;

public final class GameCanvas extends GameScreen2 
{
    /**
     * Set by the constructor; getInstance returns the most recently built canvas, or null before
     * any is built.
     */
    private static GameCanvas instance;

	public boolean showDots;

	public boolean ready;

	/**
	 * Counts renderOverlay calls; tick % 3 gives the 0 to 2 dots shown after the loading text, and
	 * resetTick starts the count again.
	 */
	private int tick;

	private String loadingText;

    private GameScreen3 game;

    /**
     * Indices into names; 0 means drawNames leaves that side empty.
     */
    public int leftIndex;
    public int rightIndex;
    private String leftName;
    private String rightName;

	public String[] names;
		
	/**
	 * Seeded from the clock, and shared by randomRange, randomInt and the negative-font path of
	 * showText.
	 */
	private static Random random = new Random(System.currentTimeMillis());

	/**
	 * Cache of record 11: 30 ints, three modes of recordSize ints each, where slots 0 to 8 of a
	 * mode hold mode, variant, value, year, month, day, hour, minute and second.
	 */
	public int[] records;

	public boolean musicPlaying;

	public boolean keyRepeat;

	public boolean menuActive;

	public boolean needsRedraw;

	public boolean directExit;

	/**
	 * Stride of records per mode; record 11 uses twice this many bytes per mode, so 20 bytes per
	 * mode and 60 for three, of which 18 are written.
	 */
	public static int recordSize = 10;

	/**
	 * Non-leap month lengths; saveRecord adds one day to February in years divisible by 4.
	 */
	public static final byte[] DAYS_IN_MONTH = {
        31, 
        28, 
        31, 
        30, 
        31, 
        30, 
        31, 
        31, 
        30, 
        31, 
        30, 
        31
    };


    public GameCanvas()
    {
        // The engine is set before the instance is published, so getInstance never returns a
        // canvas without a renderer.
        engine = Renderer.getInstance();
        instance = this;
    }


    public static final GameCanvas getInstance()
    {
        return instance;
    }


    public final void runStateAction()
    {
        super.runStateAction();
        switch (state)
        {
            case 1:
                initGame();
                break;
        }
    }


    public final void exitScene()
    {
        super.exitScene();
        switch (state)
        {
            case 1:
                exitGame();
                break;
        }
    }


    public final void updateScene()
    {
        super.updateScene();
        switch (state)
        {
            case 1:
                updateGame();
                break;
        }
    }


    public final void updateAfter()
    {
        progress ++;
        super.updateAfter();
        switch (state)
        {
            case 1:
                tickGame();
                break;
        }
    }

    /**
     * Clears to black, then dispatches on renderState rather than state, so drawing can follow a
     * different state than the logic.
     */
    public final void renderScene(GraphicsWrapper graphics)
    {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, width, height);
        super.renderScene(graphics);
        switch (renderState)
        {
            case 1:
                paintGame(graphics);
                break;
        }
    }


    /**
     * Needs game to be non-null, which initGame ensures.
     */
    public final void onLoad()
    {
        game.updateLogic();
    }


    public final void resetTick()
	{
		tick = 0;
	}


    /**
     * Clears the texts and advances tick on every call, then draws a grey bar with a red outline.
     * For a 240 by 320 screen, the bar is 192 by 20 at x 24 and y 140.
     */
    public final void renderOverlay(GraphicsWrapper graphics)
	{
		setTexts(null, null);
		tick++;
		
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, width, height);
		
		graphics.setColor(0x777777);
		
		int barLength = (4 * width) / 5;
		int barHeight = height / 16;
		int barX = (width - barLength) / 2;
		int barY = height / 2 - barHeight;
		graphics.fillRect(barX - 1, barY - 1, barLength + 2, barHeight + 2);
		
		graphics.setColor(0xff0000);
		graphics.drawRect(barX - 1, barY - 1, barLength + 2, barHeight + 2);
		
		graphics.setColor(0x00ff00);
		
		// Loading bar progress
		if (engine.loadedCount < engine.baseCount) 
		{
			// While the base items load, the width is 20 times loaded over base, not scaled to
			// barLength: 3 of 6 loaded gives 10 pixels.
			graphics.fillRect(barX, barY, (20 * engine.loadedCount / engine.baseCount), barHeight);
			// loadBarWidth holds the drawn bar width and is also read by onResume, where 0 means the
			// bar is idle.
			loadBarWidth = (20 * engine.loadedCount / engine.baseCount);
		} 
		else 
		{
			int sectionsTotal = engine.baseCount + engine.extraCount - 1;
			if (sectionsTotal > 0) 
			{
				// Scales by everything to be loaded: barLength 192 with 8 loaded of 6 base plus 6
				// extra gives 128. loadBarWidth only grows and never exceeds barLength.
				int progressWidth = (barLength * engine.loadedCount) / (engine.baseCount + engine.extraCount);
				if (progressWidth > loadBarWidth && progressWidth <= barLength)
					loadBarWidth = progressWidth;
				graphics.fillRect(barX, barY, loadBarWidth, barHeight);
			} 
			else
				graphics.fillRect(barX, barY, barLength, barHeight);
			}
		
		// Feedback text
		loadingText = menuOptions[0];
		// Percentage of the drawn width over the full bar: 128 of 192 gives 66 after integer
		// division.
		loadingText += " " + ((loadBarWidth * 100) / (barLength)) + "%";										  
		// When showDots is set, the percentage text is replaced by the second menu option followed
		// by 0 to 2 dots.
		if (showDots) 
		{
			loadingText = menuOptions[1];
			for (int i = 0; i < tick % 3; i++)
				loadingText += ".";
		}

		graphics.setColor(0xFFFFFF);
		ByteUtils.drawLabel(0, loadingText, width / 2, 2 * height / 3, 3);
	}

    public final void onPause()
    {
        super.onPause();
    }


    /**
     * Reopens the panel in state 1 only when a game exists, menuChoice is not 2, the engine is not
     * busy, the loading bar is idle and the game is in state 2.
     */
    public final void onResume()
    {
        super.onResume();
        if (game != null && menuChoice != 2 && !engine.busy && loadBarWidth == 0) 
        {
            if (game.state == 2 && game.panel.state != 1) 
            { 
                game.panel.setState(1);
            }
        }
    }

	/**
	 * Screen size is read again on each entry; the game object is built once and reused
	 * afterwards.
	 */
	private void initGame()
    {
		width = AppUtil.getScreenWidth();
		height = AppUtil.getScreenHeight();
        if (game == null)
        {
            game = new GameScreen3(this);
        }
        game.resetViewport();
        // Storage is set up here, before showMenuScreen reads any record.
        resetEngineAndStorage();
        game.showMenuScreen(2);
	}

    private void updateGame()
    {
        game.handleState();
    }

    private void tickGame()
    {
        game.tick();
    }

    private void paintGame(GraphicsWrapper graphics)
    {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, width, height);
        game.paint(graphics);
    }

    private void exitGame()
    {
        game.exitState();
    }

    /**
     * The engine is reset first, then the tick; initStorage must run before loadRecords so that a
     * fresh store is zeroed before it is read.
     */
    private void resetEngineAndStorage()
    {
        engine.reset();
        // Reset the loading tick
        resetTick();
		// Initiates the memory (if needed)
		initStorage();
		loadRecords();
    }

    /**
     * Drops every key press seen so far, so a key that opened a screen does not act in it too.
     */
    public final void clearKeys()
    {
        pressedKeys = 0;
        downKeys = 0;
        nextPressedKeys = 0;
    }

    /**
     * Names are looked up again only when the pair changes, or every time both indices are 0; both
     * indices must be valid positions in names.
     */
    public final void setPair(int left, int right)
    {
        if (leftIndex != left || rightIndex != right || leftIndex == 0 && rightIndex == 0)
        {
            leftIndex = left;
            rightIndex = right;
            leftName = names[leftIndex];
            rightName = names[rightIndex];
        }
    }


    /**
     * The clip is widened to the whole screen first; the left name is drawn at the bottom-left
     * point and the right name at the bottom-right point.
     */
    public final void drawNames(GraphicsWrapper graphics)
    {
        graphics.setClipRect(0, 0, width, height);
        graphics.setColor(0xFFFF00);
        if (leftIndex != 0)
        {
            showText(0, leftName, 0xFFFF00, 0, 0, height, 0x24);
        }

        if (rightIndex != 0)
        {
            showText(0, rightName, 0xFFFF00, 0, width, height, 0x28);
        }
    }


    /**
     * value matters only when font is negative, where it is the bound for randomInt and so must
     * not be 0.
     */
    public final void showText(int font, String text, int value, int spare, int x, int y, int anchor)
    {
        // A negative font also draws one random value before the label, moving the shared random
        // sequence on.
        if (font < 0)
        {
            randomInt(value);
        }

        ByteUtils.drawLabel(font, text, x, y, anchor);
    }


    /**
        Checks whether either of the action keys was pressed this frame.
    **/
    public final boolean isActionPressed()
    {
        // True when key bit 0x4000 or 0x10000 was pressed this frame.
        if (isKeyPressed(0x4000) || isKeyPressed(0x10000))
        {
            return true;
        }
        else 
        {
            if (isKeyPressed(0x4000) || isKeyPressed(0x10000))
            {
                return true;
            }
        }
        return false;
    }


    public final void fillBackground(GraphicsWrapper graphics, int color)
    {
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
    }


    /**
        Use this simple shortcut to map the values such that each int that fits between
        the inMin & inMax values would fit proportionally between the outMin & outMax values.
        Optionally mark the mapping to be reversed.
    **/
    public static final int interpolate(int current, int inMin, int inMax, int outMin, int outMax, boolean reversed)
    {
        // Coerce the wanted value to the origin range
        if (current < inMin)
            current = inMin;
        else if (current > inMax)
            current = inMax;
        // If reversed swap-out the current value with it's opposite in the range
        if (reversed)
            current = inMax + inMin - current;
        // Return the mapped value
        return outMin + ((current - inMin) * (outMax - outMin) / (inMax - inMin));
    }


    /**
        Fast bounding box test, returns true when the boxes do not overlap.
    **/
    public static final boolean isOutside(int thisX, int thisY, int[][] thisRect, int[] other)
    {
        // thisRect holds the left-top and right-bottom offsets from getBounds, relative to thisX
        // and thisY. other needs at least 8 entries: [6] and [7] give its left and top, and [2]
        // and [3] its width and height. The method returns true as soon as one axis shows a gap.
        if (thisX + thisRect[0][0] > other[2] + other[6])
        {
            return true;
        }
        else if (thisY + thisRect[0][1] > other[3] + other[7])
        {
            return true;
        }
        else if (thisX + thisRect[1][0] < other[6])
        {
            return true;
        }
        else if (thisY + thisRect[1][1] < other[7])
        {
            return true;
        }
        return false;
    }


    /**
        Returns int[2][2] = {
            {left, top},
            {right, bottom}};
    **/
    public static final int[][] getBounds(Placeable animInst)
    {
        int[][] result = new int[2][2];
        // Frame values 0 to 3 of frame 0 act as left, top, width and height, so right is left plus
        // width and bottom is top plus height.
        result[0][0] = Renderer.getInstance().getFrameValue(animInst, 0, 0);
        result[0][1] = Renderer.getInstance().getFrameValue(animInst, 0, 1);
        result[1][0] = result[0][0] + Renderer.getInstance().getFrameValue(animInst, 0, 2);
        result[1][1] = result[0][1] + Renderer.getInstance().getFrameValue(animInst, 0, 3);
        // Return the result as is
        return result;
    }


    /**
        Returns the bounding rectangle of the target Placeable.
        The rect is int[] = {
            left,
            0,
            width,
            top + height}.
    **/
    public static final int[] readRect(Placeable animInst)
    {
        int[] result = new int[4];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = Renderer.getInstance().getFrameValue(animInst, 0, i);
        }

        // Replaces height with top plus height and sets top to 0: values {-8,-16,16,16} become
        // {-8,0,16,0}.
        result[3] = result[3] + result[1];
        result[1] = 0;

        return result;
    }


    /**
        Returns null when the rectangles do not overlap, else int[4]:
        [0]:overlap width,
        [1]:overlap height,
        [2]:1 when this center is not left of the other center,
        [3]:1 when this center is not above the other center
    **/
    public static final int[] intersect(int thisX, int thisY, int[] thisRect, int otherX, int otherY, int[] otherRect)
    {
        // Halves round up, (w + 1) / 2. For this at (0,0) and other at (8,0), both {0,0,10,10}:
        // the centres are 5 and 13 apart by 8, so the overlap is 5+5-8=2 wide and 10 high, and the
        // result is {2,10,0,1}.
        int thisHalfWidth = (thisRect[2] + 1) / 2;
        int thisHalfHeight = (thisRect[3] + 1) / 2;
        // Adding pivots to the position
        int centerX = thisX + (thisRect[0] + thisHalfWidth);
        int centerY = thisY + (thisRect[1] + thisHalfHeight);
        // Get the other half sizes
        int otherHalfWidth = (otherRect[2] + 1) / 2;
        int otherHalfHeight = (otherRect[3] + 1) / 2;
        // Again, adding pivots to the position
        int otherCenterX = otherX + (otherRect[0] + otherHalfWidth);
        int otherCenterY = otherY + (otherRect[1] + otherHalfHeight);
        // Distance between the centers
        int thisLeft = Math.abs(centerX - otherCenterX);
        int thisTop = Math.abs(centerY - otherCenterY);
        // Get the overlap on each axis
        int intersectX = thisHalfWidth + otherHalfWidth - thisLeft;
        int intersectY = thisHalfHeight + otherHalfHeight - thisTop;
        // Prepare the result array instead of returning just a boolean
        if (intersectX > 0 && intersectY > 0)
        {
            int[] result = new int[4];
            // Store the overlap values as they are
            result[0] = intersectX;
            result[1] = intersectY;
            // Store on which side of the other center this center lies
            result[2] = (centerX >= otherCenterX) ? 1 : 0;
            result[3] = (centerY >= otherCenterY) ? 1 : 0;
            return result;
        }
        return null;
    }


    /**
        Returns a random value from lowInt (inclusive) to upInt (exclusive),
        or lowInt when the range is empty.
    **/
    public static final int randomRange(int lowInt, int upInt)
    {
        if (upInt > lowInt)
        {
            // The remainder picks an offset below the span: randomRange(3,7) gives 3 plus a value
            // from 0 to 3, so 3 to 6.
            return lowInt + Math.abs(random.nextInt()) % (upInt - lowInt);
        }
        return lowInt;
    }


    /**
        Returns a non-negative int below upBound using the randomizer from 'java.util'
    **/
    public static final int randomInt(int upBound)
    {
        // The sign is removed after the modulo, so a positive upBound gives 0 to upBound-1; an
        // upBound of 0 throws ArithmeticException.
        return Math.abs(random.nextInt() % upBound);
    }


	/**
		Clears the stored records when the first record is missing.
	**/
	public static final void initStorage()
	{
		// A missing record 0 is taken as a fresh store, and every default record is written.
		if (AppUtil.loadRecord(0) == null)
		{
			System.out.println("initRMS -->> clearRMS");
			resetStorage();
		}
	}


    /**
     * Writes zeros to records 0, 2, 4, 6, 9 and 10; records 9 and 10 each hold 10 ints.
     */
    public static final void resetStorage()
    {
        // Zeroes record 0 (flag byte), 2 (total score int), 4 (stage byte), 6 (slot byte), 9 (ten
        // scores) and 10 (ten times); records 8, 11, 12 and 13 are left as they are.
        byte[] byteArray = null;

        byteArray = new byte[1];
        byteArray[0] = 0;
        AppUtil.saveRecord(0, byteArray, byteArray.length);
        byteArray = new byte[4];
        ByteUtils.writeInt(0, byteArray, 0);
        AppUtil.saveRecord(2, byteArray, byteArray.length);
        byteArray = new byte[1];
        byteArray[0] = 0;
        AppUtil.saveRecord(4, byteArray, byteArray.length);
        byteArray = new byte[1];
        byteArray[0] = 0;
        AppUtil.saveRecord(6, byteArray, byteArray.length);
        byteArray = new byte[40];
        for (int i = 0; i < byteArray.length; i += 4)
        {
            ByteUtils.writeInt(0, byteArray, i);
        }
        AppUtil.saveRecord(9, byteArray, byteArray.length);
        byteArray = new byte[40];
        for (int i = 0; i < byteArray.length; i += 4)
        {
            ByteUtils.writeInt(0, byteArray, i);
        }
        AppUtil.saveRecord(10, byteArray, byteArray.length);
    }


    public final int getLevelChoice()
    {
        // Record 13 is written by saveLanguageChoice; -1 means nothing was saved.
        byte[] byteArray = AppUtil.loadRecord(13);
        if (byteArray == null)
        {
            return -1;
        }
        return ByteUtils.readInt(byteArray, 0);
    }
    

    public final void saveLanguageChoice(int languageIndex)
    {
        byte[] byteArray = new byte[4];
        ByteUtils.writeInt(languageIndex, byteArray, 0);
        AppUtil.saveRecord(13, byteArray, byteArray.length);
    }


    public final int getDemoLimit()
    {
        int spareInt = 0;

        // Record 12 holds an int at offset 0; when it is absent the limit is 2.
        byte[] byteArray = AppUtil.loadRecord(12);
        if (byteArray != null)
        {
            return ByteUtils.readInt(byteArray, spareInt);
        }
        return 2;
    }
    

    public final void saveDemoTimer(int value)
    {
        super.saveDemoTimer(value);
    }


	/**
		Checks the flag stored in record 0.
	**/
	public static final boolean hasSavedGame()
	{
		// Record 0 is set to 1 by markIntroSeen and to 0 by resetStorage.
		byte[] array = AppUtil.loadRecord(0);
		if (array != null && array[0] != 0)
		{
			return true;
		}
		return false;
	}
	
	
	public static final void markIntroSeen()
	{
		byte[] array = new byte[1];
		array[0] = 1;
		AppUtil.saveRecord(0, array, array.length);
	}


    public static final boolean isBonusUnlocked()
    {
        // Record 8 is set to 1 by updateStats; a missing record counts as locked.
        byte[] array = AppUtil.loadRecord(8);
        if (array != null && array[0] != 0)
        {
            return true;
        }
        return false;
    }


    public static final void updateStats()
    {
        byte[] array = new byte[1];
        array[0] = 1;
        AppUtil.saveRecord(8, array, array.length);
    }


    /**
        Returns true when value is above the amount stored for the given mode.
    **/
    public final boolean exceedsLimit(int index, int value)
    {
        // Compares against the value field that saveRecord stored for the mode: index 1 reads
        // records[12]. index must be 0 to 2.
        if (value > records[index * recordSize + 2])
        {
            System.out.println("mode " + index + " money " + value);
            return true;
        }
        return false;
    }


    public final void saveRecord(int index, int value)
    {
        byte[] byteArray = AppUtil.loadRecord(11);
        if (byteArray == null)
        {
            byteArray = new byte[60];
        }
        // Each mode uses 20 bytes starting at 20 times index: an index byte, a variant byte, a
        // 4-byte value, then six shorts for the date and time. index must be 0 to 2 to fit the 60
        // bytes.
        int offset = 2 * recordSize * index;
        byteArray[offset] = (byte)index;
        offset++;
        byteArray[offset] = (byte)game.player.variant;
        offset++;
        ByteUtils.writeInt(value, byteArray, offset);
        offset += 4;
        long time = System.currentTimeMillis();
        short second = (short)((time / 1000L) % 60L);
        short minute = (short)(((time / 1000L) / 60L) % 60L);
        // Both the hour and the day count add 32 to the hours since the epoch before splitting, so
        // the two stay consistent with each other.
        short hour = (short)((32L + (((time / 1000L) / 60L) / 60L)) % 24L);
        time = (32L + (((time / 1000L) / 60L) / 60L)) / 24L;
        // Years count up from 0x7B2, 1970, the epoch year of currentTimeMillis.
        short year = 0x7B2;
        // Whole years are subtracted while the remaining days exceed the year length, with every
        // year divisible by 4 counted as 366 days. For example, 400 days in 1970 leaves 35 in
        // 1971.
        while (time > ((year % 4 == 0) ? 366L : 365L)) 
        {
            time -= 365L;
            if (year % 4 == 0) 
            {
                time--;
            }
            year++;
        }
        short month = 0;
        // February has a 29th day in those years.
        while (time > DAYS_IN_MONTH[month] + ((month == 1 && year % 4 == 0) ? 1 : 0)) 
        {
            time -= DAYS_IN_MONTH[month] + ((month == 1 && year % 4 == 0) ? 1 : 0);
            month++;
        }
        // With 35 days left, January takes 31 and leaves 4; month becomes 2 after this increment,
        // and day is 4.
        month++;
        short day = (short)time;
        System.out.println("year " + year);
        System.out.println("momth " + month);
        System.out.println("day " + day);
        System.out.println("hour " + hour);
        System.out.println("minute " + minute);
        System.out.println("second " + second);
        ByteUtils.writeShort(year, byteArray, offset);
        offset += 2;
        ByteUtils.writeShort(month, byteArray, offset);
        offset += 2;
        ByteUtils.writeShort(day, byteArray, offset);
        offset += 2;
        ByteUtils.writeShort(hour, byteArray, offset);
        offset += 2;
        ByteUtils.writeShort(minute, byteArray, offset);
        offset += 2;
        ByteUtils.writeShort(second, byteArray, offset);

        AppUtil.saveRecord(11, byteArray, byteArray.length);
        // Refreshes the cache so that exceedsLimit sees the new value at once.
        loadRecords();
    }


    public final void loadRecords()
    {
        // The array is allocated once; if record 11 is missing, earlier values stay as they are.
        if (records == null)
        {
            records = new int[30];
        }
        byte[] byteArray = AppUtil.loadRecord(11);
        if (byteArray == null)
        {
            return;
        }
        int recordPos = 0;
        int offset;
        for (int index = 0; index < 3; index++) 
        {
            offset = 2 * recordSize * index;
            recordPos = recordSize * index;
            // Byte fields are sign-extended into the int cache.
            records[recordPos] = byteArray[offset];
            offset++;
            recordPos++;
            records[recordPos] = byteArray[offset];
            offset++;
            recordPos++;
            records[recordPos] = ByteUtils.readInt(byteArray, offset);
            offset += 4;
            recordPos++;

            for (int i = 0; i < 6; i++) 
            {
                records[recordPos] = ByteUtils.readShort(byteArray, offset);
                offset += 2;
                recordPos++;
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // ---------------------------------- STORED MEMORY FIELDS ---------------------------------
    // -----------------------------------------------------------------------------------------
    
    
	public final void saveSlot()
	{
		byte[] array = new byte[1];
		array[0] = (byte)game.player.variant;
		AppUtil.saveRecord(6, array, array.length);
	}
	
	
	public static final int loadSlot()
	{
		byte[] array = AppUtil.loadRecord(6);
		// There is no null check: record 6 must exist, as resetStorage or saveSlot ensures.
		return array[0];
	}


	public static final int loadProgress()
	{
		byte[] array = AppUtil.loadRecord(2);
		if (array == null)
		{
			return 0;
		}
		return ByteUtils.readInt(array, 0);
	}
	
	
	public final void saveProgress(boolean setLock)
	{
		byte[] byteArray = null;
		int slot = 0;
		// Levels below 2 save nothing, not even the total score or stage.
		if (game.levelIndex < 2)
		{
			return;
		}

		byteArray = new byte[4];
		ByteUtils.writeInt(game.player.totalScore, byteArray, 0);
		AppUtil.saveRecord(2, byteArray, byteArray.length);
        saveStage();
        // Scores and times sit at levelIndex minus 2, one less if setLock, capped at 9; at level 2
        // with setLock that is -1: level 1 has no slot, so nothing more is saved.
        slot = game.levelIndex - 2;
        // levelIndex 5 gives slot 3, or 2 with setLock.
        if (setLock)
        {
            slot--;
        }
        // The cap tests levelIndex minus 2 and not slot, so any levelIndex of 12 or more lands in
        // slot 9 whether or not setLock is given.
        if (game.levelIndex - 2 >= 10)
        {
            slot = 9;
        }
        if (slot < 0)
        {
            return;
        }
        // Both tables are read in full and written back whole, so the other nine slots keep their
        // values; missing records read as zeros.
        int[] scores = loadScores();
        int[] times = loadTimes();

		times[slot] = game.player.steps;
        scores[slot] = game.player.points;

        byteArray = new byte[4 * 10];
        for (int i = 0; i < scores.length; i++) 
        {
            ByteUtils.writeInt(scores[i], byteArray, i * 4);
        }
        AppUtil.saveRecord(9, byteArray, byteArray.length);
        byteArray = new byte[4 * 10];
        for (int i = 0; i < times.length; i++) 
        {
            ByteUtils.writeInt(times[i], byteArray, i * 4);
        }
        AppUtil.saveRecord(10, byteArray, byteArray.length);
	}

    
    public static final int[] loadScores()
    {
        byte[] byteArray = AppUtil.loadRecord(9);
        int[] scores = new int[10];
        if (byteArray != null) 
        {
            for (int i = 0; i < scores.length; i++) 
            {
                scores[i] = ByteUtils.readInt(byteArray, i * 4);
            }
        }
        return scores;
    }

    
    public static final int[] loadTimes()
    {
        byte[] byteArray = AppUtil.loadRecord(10);
        int[] times = new int[10];
        if (byteArray != null) 
        {
            for (int i = 0; i < times.length; i++) 
            {
                times[i] = ByteUtils.readInt(byteArray, i * 4);
            }
        }
        return times;
    }
    
    
    public static final int loadStage()
    {
        byte[] byteArray = AppUtil.loadRecord(4);
        if (byteArray == null)
        {
            return 0;
        }
        // Stage is stored as one signed byte by saveStage, so only levelIndex values from -128 to
        // 127 read back unchanged.
        return byteArray[0];
    }


    public final void saveStage()
    {
        byte[] byteArray = null;

        byteArray = new byte[1];
        byteArray[0] = (byte)game.levelIndex;
        AppUtil.saveRecord(4, byteArray, byteArray.length);
    }


    /**
        Remaps key code 13 depending on the current menu before passing it on.
    **/
    public final void onKeyPressed(int keyCode) 
    {
        // Key 13 is turned into 15 when a game exists. Menu state 2 stops the application instead,
        // unless state is 0x3ec. Menu state 13 outside state 0x3ec, or an open crazy result, gives
        // 14 instead. With no game, state 0x3eb maps to 15 and any other state stops.
        if (keyCode == 0xd) 
        {
            if (game != null) 
            {
                keyCode = 0xf;
                if (game.menu != null) 
                {
                    if (game.menu.state == 2 && state != 0x3ec) 
                    {
                        onStop();
                        return;
                    }

                    if (game.menu.state == 0xd && state != 0x3ec) 
                    {
                        keyCode = 0xe;
                    }
                    else if (game.crazyResultOpen)
                    {
                        keyCode = 0xe;
                    }
                }
            }
            else if (state == 0x3eb) 
            {
                keyCode = 0xf;
            }
            else 
            {
                onStop();
                return;
            }
        }
        super.onKeyPressed(keyCode);
    }
}
