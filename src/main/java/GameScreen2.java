/*
 * Runs a small state machine of front-end screens (language list, sound prompt, logo, main menu,
 * options and an interruption screen) on top of a shared resource engine. runFrame is the
 * per-frame loop: it latches the key masks, then calls updateScene and updateAfter while the
 * engine is not loading, and sleeps out the rest of frameDelay. onPaint draws through renderScene,
 * keyed on renderState. changeState releases the old scene through exitScene and runs the new
 * state's init; the prompt, logo, menu and options inits pull string tables from the engine and
 * set the soft-key labels. pushState and popState save and restore state, renderState, progress
 * and the labels around the interruption state 1004.
 */
import javax.microedition.midlet.MIDlet;

public class GameScreen2 extends AbstractScene {
	
	public boolean loading;
	public boolean musicEnabled;
	public boolean musicPaused;
	public int loadBarWidth;
	public AnimatedSprite menu;
	private String title;
	public int selectedLevel;
	/**
	 * Lowercase language code set by loadLevelAssets; null means the language assets have not been
	 * loaded yet.
	 */
	public String screen = null;
	public boolean trialMode;
	public boolean quitAfterLink = true;
	public byte demoFlag = 0;
	public int demoSeconds;
	public String linkUrl;
	private SpriteImage leftIcon;
	private SpriteImage rightIcon;
	public String topText;
	public String bottomText;
	private String savedTop;
	private String savedBottom;
	private Box mainPanel;
	private Box optionsPanel; 
	public int menuChoice;
	public int width;
	public int height;
	/**
	 * renderLogo shows logoFirst while progress is below this and logoSecond from then on.
	 */
	private int logoDuration;
	private boolean optionsOpen;
	/**
	 * renderScene dispatches on this value, not on state; changeState sets it to 0 while the
	 * switch runs.
	 */
	public int renderState;
	public int state;
	public boolean soundPlaying;
	private int musicId;
	private Updatable music;
	public int keyBit;
	public int keyMask;
	public int pressedKeys;
	public int downKeys;
	public int nextPressedKeys;
	public int nextReleasedKeys;
	private int nextDownKeys;
	public int progress;
	public Renderer engine;
	/**
	 * Target frame length in milliseconds; runFrame uses 10 while the engine is ticking and 140
	 * otherwise.
	 */
	public int frameDelay;
	private long frameStart;
	private String interruptionText = null;
	/**
	 * These three, with savedTop and savedBottom, hold what pushState saved and what popState
	 * restores.
	 */
	private int savedState;
	private int savedRender;
	private int savedProgress;
	private String[] sceneTexts;
	private SpriteImage logoFirst;
	private SpriteImage logoSecond;
	public String[] menuOptions;
	private Box textPanel;
	
	/**
	 * State -1 runs initFramework, and the first runFrame then reaches startMenu through
	 * updateAfter.
	 */
	public final void onStart() {
		changeState(-1);
	}
	
	public final void onStop() {
		AppUtil.clearCaches();
	}
	
	public final void quit() {
		// In trial mode the main menu opens on page 1 of its text table instead of stopping.
		if (trialMode) {
			menuChoice = 1;
			changeState(1003);
		} else {
			onStop();
		}
	}
	
	public void onPause() {
		loading = true;
		pauseMusic();
	}
	
	public void onResume() {
		// States at or below 0 and at or above 1000 only clear loading; the others switch to the
		// interruption screen unless the engine is mid-load, and drop any half-built key values.
		if (state <= 0 || state >= 1000) {
			loading = false;
		} else {
			loading = false;
			if (!engine.loading) {
				pushState();
			}
			keyMask = 0;
			keyBit = 0;
			if (!engine.loading && musicEnabled) {
				if (!musicPaused && state < 1000) {
					resumeMusic();
				}
			}
		}
	}
	
	public final void runFrame() {
		// frameStart first holds the start time and, after the refresh, the time the frame took.
		frameStart = AppUtil.timeMillis();
		int sleepMs;
		if (!loading) {
			saveMasks();
			if (!engine.loading) {
				updateScene();
				if (!engine.loading) {
					updateAfter();
				}
			} else if (!engine.pending) {
				engine.loading = false;
				onLoad();
				loadBarWidth = 0;
				frameDelay = 140;
			} else {
				// While work is pending, frames are only 10 ms long and each one advances the load
				// by one tick.
				frameDelay = 10;
				engine.tick(); 
			}
		}
		AppUtil.refresh();
		frameStart = AppUtil.timeMillis() - frameStart;
		// sleep for the rest of the frame, at least 10 ms
		if ((sleepMs = (int) (frameDelay - frameStart)) < 10) {
			// Example: frameDelay 140 and 35 ms of work give a 105 ms sleep; 135 ms of work gives
			// 5, which is raised to 10.
			sleepMs = 10;
		}
		AppUtil.sleep(sleepMs);
	}
	
	// maps a key code to its digit bit (keyBit) and its action mask (keyMask)
	public final void setKey(int keyCode) {
		// Both masks start from the "no key" values, so a code that maps to nothing still sets the
		// high bits and isKeyPressed of a real key stays false.
		keyBit = 1073741824;
		// Codes 14, 15 and 13, or their negatives through Math.abs, map straight to 16384, 32768
		// and 8192 and leave keyBit at its no-key value.
		if (Math.abs(keyCode) == Math.abs(14)) {
			keyMask = 16384;
			return;
		}
		if (Math.abs(keyCode) == Math.abs(15)) {
			keyMask = 32768;
			return;
		}
		if (Math.abs(keyCode) == Math.abs(13)) {
			keyMask = 8192;
			return;
		}
		// Every other code goes through mapKeyClass; the classes 1, 2, 5, 6 and 8 each become one
		// mask bit, and anything else becomes 536870912.
		keyMask = mapKeyClass(keyCode);
		switch (keyMask) {
			case 1:
				keyMask = 131072;
				break;
			case 2:
				keyMask = 524288;
				break;
			case 5:
				keyMask = 1048576;
				break;
			case 6:
				keyMask = 262144;
				break;
			case 8:
				keyMask = 65536;
				break;
			default:
				keyMask = 536870912;
				break;
		}
		// Since the shift comes after the arithmetic, codes 1 to 10 set bit keyCode: code 3 gives
		// keyBit 8 and, through class 1, keyMask 131072.
		if (keyCode >= 1 && keyCode <= 10) {
			keyBit = 1 << keyCode - 1 + 1;
		} else if (keyCode == 11) {
			keyBit = 2048;
		} else if (keyCode == 12) {
			keyBit = 4096;
		}
	}
	
	/**
	 * Pairs of codes share a class; for example, 3 and 17 both return 1, so setKey gives them the
	 * same mask. Unmatched codes return 0.
	 */
	public final int mapKeyClass(int keyCode) {
		switch (keyCode) {
			case 3:
			case 17:
				return 1;
			case 5:
			case 19:
				return 2;
			case 7:
			case 20:
				return 5;
			case 9:
			case 18:
				return 6;
			case 6:
			case 16:
				return 8;
		}
		return 0;
	}
	
	/**
	 * Only the latest press is kept in nextDownKeys, while nextPressedKeys collects every press
	 * until the next saveMasks.
	 */
	public void onKeyPressed(int keyCode) {
		// Presets the no-key values so the OR below never carries bits from an earlier event.
		keyBit = 1073741824;
		keyMask = 536870912;
		setKey(keyCode);
		nextPressedKeys |= keyBit;
		nextPressedKeys |= keyMask;
		// Clearing first means the down mask holds only this latest key.
		nextDownKeys = 0;
		nextDownKeys |= keyBit;
		nextDownKeys |= keyMask;
	}
	
	/**
	 * A release clears its bits from the pending down mask so isJustPressed stops reporting the
	 * key on the next frame.
	 */
	public final void onKeyReleased(int keyCode) {
		keyBit = 1073741824;
		keyMask = 536870912;
		setKey(keyCode);
		nextReleasedKeys |= keyBit;
		nextReleasedKeys |= keyMask;
		nextDownKeys &= ~keyBit;
		nextDownKeys &= ~keyMask;
	}
	
	/**
	 * Runs at the start of every non-loading frame, so the updates see one fixed snapshot; the
	 * press and release accumulators start again, while nextDownKeys carries over until a release
	 * clears it.
	 */
	public final void saveMasks() {
		pressedKeys = nextPressedKeys;
		downKeys = nextDownKeys;
		nextPressedKeys = 0;
		nextReleasedKeys = 0;
	}
	
	/**
	 * The argument is a mask, and the test passes only if every one of its bits is in pressedKeys.
	 */
	public final boolean isKeyPressed(int keyCode) {
		if ((pressedKeys & keyCode) == keyCode) {
			return true;
		}
		return false;
	}
	
	/**
	 * The same all-bits test, but against downKeys, the key from the latest press that had not
	 * been released at the last saveMasks.
	 */
	public final boolean isJustPressed(int keyCode) {
		if ((downKeys & keyCode) == keyCode) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false for every rectangle, so the zone checks in checkTouchZones and
	 * renderLanguageSelect never inject presses.
	 */
	public final boolean hitTest(int x, int y, int width, int height) {
		return false;
	}
	
	public final void onPaint() {
		GraphicsWrapper graphics = AppUtil.getGraphicsWrapper();
		// The clip is reset to the full screen because renderText and other drawing may leave it
		// changed.
		graphics.setClipRect(0, 0, width, height);
		if (!engine.loading) {
			renderScene(graphics);
			try {
				// Any exception from the demo label is swallowed, so the scene drawn above stays
				// on screen.
				renderDemoLabel(graphics);
			} catch (Exception e) {}
		} else {
			renderOverlay(graphics);
		}
	}
	
	public final void registerLoaders() {
		// Each of the nine slots gets one loader; slots 7 and 8 are filled out of order.
		Loadable[] loaders = new Loadable[9];
		loaders[0] = new SpriteLayer();
		loaders[1] = new Animation();
		loaders[2] = new ImageSprite();
		loaders[3] = new MapLayer();
		loaders[4] = new ImageLoader();
		loaders[5] = new MapLayerLoader();
		loaders[6] = new AnimationSet();
		loaders[8] = new StringTable();
		loaders[7] = new GridReader();
		engine.loaders = loaders;
	}
	
	public final void changeState(int newState) {
		// The order matters: exitScene still sees the old state and releases its scene; the new
		// init runs next, and renderState is set last so that drawing resumes only after the init.
		renderState = 0;
		exitScene();
		AppUtil.runGc();
		state = newState;
		runStateAction();
		renderState = newState;
	}
	
	public void runStateAction() {
		// Labels are cleared first, so a state whose init sets none shows none; an exception from
		// an init is printed and the switch still completes.
		setTexts(null, null);
		try {
			switch (state) {
				case -1:
					initFramework();
					break;
				case 1000:
					openLanguageSelect();
					break;
				case 1001:
					initSoundPrompt();
					break;
				case 1002:
					initLogo();
					break;
				case 1003:
					initMainMenu();
					break;
				case 1005:
					initOptions();
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * States with no case here, such as -1, do nothing in this phase.
	 */
	public void updateScene() {
		switch (state) {
			case 1000:
				updateLanguageSelect();
				return;
			case 1001:
				updateSoundPrompt();
				return;
			case 1002:
				updateLogo();
				return;
			case 1003:
				updateMainMenu();
				return;
			case 1004:
				finishTransition();
				return;
			case 1005:
				updateOptions();
				return;
		}
		
	}
	
	/**
	 * Runs after updateScene in the same frame, and only while the engine is not loading.
	 */
	public void updateAfter() {
		switch (state) {
			case -1:
				startMenu();
				return;
			case 1000:
				return;
			case 1001:
				return;
			case 1002:
				updateLoading();
				return;
			case 1004:
				maybePop();
				return;
		}
	}
	
	public void renderScene(GraphicsWrapper graphics) {
		switch (renderState) {
			case 1000:
				renderLanguageSelect(graphics);
				return;
			case 1001:
				renderSoundPrompt(graphics);
				return;
			case 1002:
				renderLogo(graphics);
				return;
			case 1003:
				renderMainMenu(graphics);
				return;
			case 1004:
				renderSplash(graphics);
				return;
			case 1005:
				renderOptions(graphics);
				return;
		}
	}
	
	public void exitScene() {
		switch (state) {
			case 1000:
				releaseLanguageSelect();
				return;
			case 1001:
				releaseSoundPrompt();
				return;
			case 1002:
				releaseLogo();
				return;
			case 1003:
				releaseMainMenu();
				return;
			case 1005:
				releaseOptions();
				return;
		}
	}
	
	public void renderOverlay(GraphicsWrapper graphics) { }
	
	public void onLoad() { }
	
	private void initFramework() {
		registerLoaders();
		ImageSprite.useResourceName = false;
		engine.loading = false;
		engine.initialized = false;
		selectedLevel = 0;
		ByteUtils.loadLanguage();
		frameDelay = 140;
		// The screen size is read here, before any scene uses width and height for its layout.
		width = AppUtil.getScreenWidth();
		height = AppUtil.getScreenHeight();
	}
	
	/**
	 * If there is no saved language and more than one exists, the language list opens first;
	 * otherwise the saved language is picked here.
	 */
	private void startMenu() {
		checkDemo();
		int choice;
		// With the 0 that getLevelChoice returns in this class, the list is skipped and
		// selectedLevel becomes 0.
		if ((choice = getLevelChoice()) == -1 && AppConfig.strings.length != 1) {
			changeState(1000);
			return;
		} else {
			if (choice != -1) {
				selectedLevel = choice;
			}
		}
		// Trial mode goes straight to the main menu, and otherwise the sound prompt comes next.
		if (trialMode) {
			changeState(1003);
		} else {
			changeState(1001);
		}
	}
	
	// switches to the interruption screen, remembering the current state and texts
	private void pushState() {
		// Already interrupted: returning keeps the saved values from being overwritten with the
		// interruption state itself.
		if (state == 1004) {
			return;
		}
		pauseMusic();
		// Labels are swapped only once sceneTexts has been loaded; entry 5 is the label shown
		// during the interruption.
		if (sceneTexts != null) {
			savedTop = topText;
			savedBottom = bottomText;
			topText = null;
			bottomText = sceneTexts[5];
			setTexts(topText, bottomText);
		}
		savedState = state;
		savedRender = renderState;
		savedProgress = progress;
		state = 1004;
		renderState = 1004;
	}
	
	private void maybePop() {
		// When the saved state was 1000, 1001 or 1003, or music is enabled, the interruption ends
		// by itself; otherwise finishTransition waits for the 32768 key.
		if (musicEnabled || savedState == 1000 || savedState == 1001 || savedState == 1003) {
			popState();
		}
	}
	
	private void finishTransition() {
		// Both press masks are cleared so that the restored scene does not act on the same press.
		if (isKeyPressed(32768)) {
			nextPressedKeys = 0;
			pressedKeys = 0;
			popState();
			resumeMusic();
		}
	}
	
	private void renderSplash(GraphicsWrapper graphics) {
		// Nothing is drawn until interruptionText has been loaded by loadTexts or initLogo.
		if (interruptionText == null) {
			return;
		}
		clearScreen(graphics, 2377373);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(16777215);
		int centerX = width / 2;
		int centerY = height / 2;
		ByteUtils.drawLabel(-1, interruptionText, centerX, centerY, 33);
		renderTexts(graphics, 16777215, -1);
	}
	
	private void popState() {
		// Clearing the key masks keeps a press made during the interruption from reaching the
		// restored scene.
		pressedKeys = 0;
		downKeys = 0;
		state = savedState;
		renderState = savedRender;
		progress = savedProgress;
		topText = savedTop;
		bottomText = savedBottom;
		setTexts(topText, bottomText);
	}
	
	/**
	 * Callers treat -1 as meaning there is no stored choice.
	 */
	public int getLevelChoice() {
		return 0;
	}
	
	public final void buildLanguageMenu() {
		int i;
		engine.loading = false;
		int length;
		SpriteImage[] icons = new SpriteImage[length = AppConfig.strings.length];
		int itemHeight = 0;
		for (i = 0; i < length; i++) {
			// One icon per language, read from a file name built from that language's lowercase
			// code.
			icons[i] = AppUtil.loadImage(0, "/l__".concat(AppConfig.strings[i].toLowerCase()).concat(".png"));
			if (itemHeight < icons[i].getHeight()) {
				itemHeight = icons[i].getHeight();
			}
		}
		// The row height is the tallest icon plus 4 pixels.
		itemHeight += 4;
		int listHeight;
		// the list takes at most half of the screen
		if ((listHeight = itemHeight * length) >= height / 2) {
			// Example: height 320, itemHeight 30 and 12 languages give 360, which is at least 160,
			// so the list becomes 160 / 30 = 5 rows, or 150 pixels.
			listHeight = height / 2 / itemHeight * itemHeight;
		}
		int listY = (height - listHeight) / 2;
		menu = new AnimatedSprite(listY, listHeight, itemHeight, 0xFFFFFFFF, 0, 0, length);
		menu.frames = icons;
		menu.setScrollSteps(4);
		for (i = 0; i < length; i++) {
			// The labels are empty because each row is drawn from its icon.
			menu.addItem("", true);
		}
	}
	
	public final void openLanguageSelect() {
		buildLanguageMenu();
		setHints("/ok.png", null);
	}
	
	public final void updateLanguageSelect() {
		checkTouchZones();
		// 262144 moves down and 131072 up; 16384 or 65536 saves the index through GameCanvas and
		// then continues as startMenu does; 8192 stops.
		if (isKeyPressed(262144)) {
			menu.moveDown();
		} else if (isKeyPressed(131072)) {
			menu.moveUp();
		} else if (isKeyPressed(16384) || isKeyPressed(65536)) {
			selectedLevel = menu.getSelectedIndex();
			GameCanvas.getInstance().saveLanguageChoice(selectedLevel);
			int choice;
			if ((choice = getLevelChoice()) != -1) {
				selectedLevel = choice;
			}
			if (trialMode) {
				changeState(1003);
			} else {
				changeState(1001);
			}
		} else if (isKeyPressed(8192)) {
			onStop();
		}
	}
	
	public final void checkTouchZones() {
		// The margin is the space above and below the list; codes 17 and 18 become masks 131072
		// and 262144 through mapKeyClass.
		int margin = (height - menu.height) / 2;
		if (hitTest(0, height - 40, 80, 40)) {
			onKeyPressed(14);
			return;
		}
		if (hitTest(width - 80, height - 40, 80, 40)) {
			onKeyPressed(15);
			return;
		}
		if (hitTest(0, 0, width, margin)) {
			onKeyPressed(17);
		}
		if (hitTest(0, height - margin, width, margin)) {
			onKeyPressed(18);
		}
	}
	
	public final void renderLanguageSelect(GraphicsWrapper graphics) {
		clearScreen(graphics, 2377373);
		// Top of the highlight bar: with originY 85, itemSize 30, selection 3 and topIndex 1, it
		// is 85 + 60 - 15 = 130.
		int top = menu.originY + menu.itemSize * (menu.getSelectedIndex() - menu.topIndex) - menu.itemSize / 2;
		graphics.setColor(0);
		graphics.fillRect(0, top, width, menu.itemSize);
		int centerX = width >> 1;
		menu.drawItems(graphics, centerX, 3);
		renderHints(graphics);
		// scroll arrows above and below the list
		if (menu.itemCount != menu.visibleCount) {
			graphics.setColor(16777215);
			// The arrows sit 20 pixels beyond the top and bottom edges of the list.
			int arrowTop = menu.originY - menu.itemSize / 2 - 20;
			int arrowRight = centerX + 10;
			int arrowLeft = centerX - 10;
			graphics.fillTriangle(centerX, arrowTop, arrowRight, arrowTop + 10, arrowLeft, arrowTop + 10);
			int arrowBottom;
			int arrowBottomY = (arrowBottom = menu.originY - menu.itemSize / 2 + menu.height + 20) - 10;
			graphics.fillTriangle(centerX, arrowBottom, arrowRight, arrowBottomY, arrowLeft, arrowBottom - 10);
		}
		// The same zone injection runs during painting, with code 16 for the left corner.
		int margin = (height - menu.height) / 2;
		if (hitTest(0, height - 40, 80, 40)) {
			onKeyPressed(16);
			return;
		}
		if (hitTest(0, 0, width, margin)) {
			onKeyPressed(17);
		}
		if (hitTest(0, height - margin, width, margin)) {
			onKeyPressed(18);
		}
	}
	
	public final void releaseLanguageSelect() {
		leftIcon = null;
		menu = null;
		AppUtil.runGc();
	}
	
	public final void loadTexts() {
		// Opens the "/s_d" pack, queues resources by id, loads them together, then reads each one
		// back by the same id.
		engine.load("/s_d");
		engine.request(6);
		engine.request(3);
		engine.request(4);
		engine.request(6);
		engine.request(2);
		engine.loadAll();
		title = ((StringTable)engine.getResource(3)).strings[0];
		StringTable sceneTable = (StringTable)engine.getResource(4);
		menuOptions = ((StringTable)engine.getResource(6)).strings;
		interruptionText = ((StringTable)engine.getResource(2)).strings[0];
		sceneTexts = sceneTable.strings;
		// Entries 1 and 2 become the labels and their saved copies, so a later popState brings
		// them back.
		topText = sceneTexts[1];
		bottomText = sceneTexts[2];
		savedTop = topText;
		savedBottom = bottomText;
		setTexts(topText, bottomText);
	}
	
	public final void initSoundPrompt() {
		engine.loading = false;
		// The language assets load only once; screen keeps the language code after the first call.
		if (screen == null) {
			loadLevelAssets();
		}
		loadTexts();
		ByteUtils.showMessage(screen, 0);
		progress = 0;
	}
	
	public final void updateSoundPrompt() {
		// Both answers lead to the logo state 1002; only soundPlaying differs between them.
		if (isKeyPressed(16384) || isKeyPressed(65536)) {
			soundPlaying = true;
			changeState(1002);
		} else if (isKeyPressed(32768)) {
			soundPlaying = false;
			changeState(1002);
		} else if (isKeyPressed(8192)) {
			onStop();
		}
	}
	
	public final void renderSoundPrompt(GraphicsWrapper graphics) {
		clearScreen(graphics, 2377373);
		int centerY = height / 2;
		// The title band is the font height plus 6 pixels, centered vertically.
		int textHeight = ByteUtils.measureHeight(0) + 6;
		graphics.setColor(0);
		graphics.fillRect(0, centerY - textHeight / 2, width, textHeight);
		graphics.setColor(16777215);
		int centerX = width / 2;
		ByteUtils.drawLabel(0, title, centerX, centerY, 3);
		renderTexts(graphics, 16777215, -1);
	}
	
	public final void releaseSoundPrompt() {
		// Frees the engine's loaded tables before the references are dropped.
		engine.release();
		title = null;
		topText = null;
		bottomText = null;
		setTexts(topText, bottomText);
		AppUtil.runGc();
	}
	
	public final void initLogo() {
		progress = 0;
		engine.loading = false;
		if (screen == null) {
			loadLevelAssets();
		}
		// The interruption text is loaded here only if no earlier scene loaded it.
		if (interruptionText == null) {
			engine.load("/s_d");
			engine.request(2);
			engine.loadAll();
			interruptionText = ((StringTable)engine.getResource(2)).strings[0];
		}
		logoFirst = AppUtil.loadImage(0, "/logo0.png");
		logoSecond = AppUtil.loadImage(0, "/logo1.png");
		logoDuration = 12;
	}
	
	public final void updateLogo() {
		if (isKeyPressed(8192)) {
			onStop();
		}
	}
	
	public final void updateLoading() {
		// Integer division: a frameDelay of 140 gives 100 / 140 = 0, so the limit is 12; with 10
		// it is 22. Progress above the limit jumps to 100, and progress above 100 leaves the logo
		// for 1005 or, if isEnabled(5000) holds, for state 1.
		int limit = logoDuration + 100 / frameDelay;
		if (progress == logoDuration + 1) {
			return;
		} else if (progress > 100) {
			if (!AppUtil.isEnabled(5000)) {
				changeState(1005);
				return;
			}
			if (trialMode) {
				changeState(1);
			} else {
				changeState(1);
			}
		} else if (progress > limit) {
			progress = 100;
		}
	}
	
	public final void renderLogo(GraphicsWrapper graphics) {
		int centerX = width / 2;
		int centerY = height / 2;
		// The first logo is shown until progress reaches logoDuration.
		if (progress < logoDuration) {
			clearScreen(graphics, 16777215);
			graphics.drawImage(logoFirst, centerX, centerY, 3);
		} else {
			clearScreen(graphics, 16777215);
			graphics.drawImage(logoSecond, centerX, centerY, 3);
		}
	}
	
	public final void releaseLogo() {
		logoFirst = null;
		logoSecond = null;
		AppUtil.runGc();
	}
	
	public final void initOptions() {
		engine.loading = false;
		engine.load("/s_d");
		engine.request(5);
		engine.request(4);
		engine.request(6);
		engine.loadAll();
		StringTable optionTable;
		String[] optionStrings = (optionTable = (StringTable)engine.getResource(5)).strings;
		// The text panel covers the middle half of the screen, from height/4 with a height of
		// height/2.
		textPanel = Box.create(0, height / 4, width, height / 2, true);
		textPanel.setColors(16777215, 16711680);
		textPanel.setText(optionStrings[0], 2, -1);
		StringTable listTable = (StringTable)engine.getResource(4);
		// menuOptions is read only if no earlier scene has loaded it.
		if (menuOptions == null) {
			menuOptions = ((StringTable)engine.getResource(6)).strings;
		}
		sceneTexts = listTable.strings;
		topText = null;
		bottomText = sceneTexts[4];
		setTexts(topText, bottomText);
	}
	
	public final void updateOptions() {
		if (isKeyPressed(32768)) {
			AppUtil.clearCaches();
			return;
		}
		// Scrolling uses the held key, so it repeats on every frame the key stays down.
		if (isJustPressed(262144)) {
			textPanel.scroll(1);
			return;
		}
		if (isJustPressed(131072)) {
			textPanel.scroll(-1);
		}
	}
	
	public final void renderOptions(GraphicsWrapper graphics) {
		clearScreen(graphics, 2377373);
		graphics.setColor(0);
		textPanel.draw(graphics, 3);
		renderTexts(graphics, 16777215, -1);
	}
	
	public final void releaseOptions() {
		engine.release();
		textPanel = null;
		topText = null;
		bottomText = null;
		setTexts(topText, bottomText);
		AppUtil.runGc();
	}
	
	public final void initMainMenu() {
		musicEnabled = false;
		if (screen == null) {
			loadLevelAssets();
		}
		ByteUtils.showMessage(screen, 0);
		engine.loading = false;
		engine.initialized = false;
		String path = "/s_".concat("d");
		engine.load(path);
		engine.request(0);
		engine.request(1);
		engine.request(6);
		engine.request(4);
		engine.loadAll();
		StringTable mainTable;
		String[] mainStrings = (mainTable = (StringTable)engine.getResource(0)).strings;
		mainPanel = Box.create(0, 0, width, height, true);
		mainPanel.setColors(0, 16777215);
		// The page comes from menuChoice: 0 normally, 1 after quit in trial mode, 2 after the demo
		// timeout; the table must have that entry.
		mainPanel.setText(mainStrings[menuChoice], 2, -1);
		StringTable optionTable;
		String[] optionStrings = (optionTable = (StringTable)engine.getResource(1)).strings;
		optionsPanel = Box.create(0, height / 4, width, height / 2, false);
		optionsPanel.setColors(0, 16777215);
		optionsPanel.setText(optionStrings[0], 2, -1);
		StringTable listTable = (StringTable)engine.getResource(4);
		if (menuOptions == null) {
			menuOptions = ((StringTable)engine.getResource(6)).strings;
		}
		sceneTexts = listTable.strings;
		// For a nonzero menuChoice the top label is set only when SHOW_OPTIONS holds, and
		// otherwise stays null from runStateAction.
		if (menuChoice == 0) {
			topText = sceneTexts[0];
		} else if (AppConfig.SHOW_OPTIONS) {
			topText = sceneTexts[3];
		}
		bottomText = sceneTexts[4];
		setTexts(topText, bottomText);
	}
	
	public final void updateMainMenu() {
		// Only page 0 has the full menu; the other pages react only to 16384/65536 (opening
		// linkUrl when SHOW_OPTIONS holds) and to 32768.
		if (menuChoice == 0) {
			if (isKeyPressed(16384) || isKeyPressed(65536)) {
				if (optionsOpen) {
					AppUtil.clearCaches();
				} else {
					int choice;
					if ((choice = getLevelChoice()) != -1) {
						selectedLevel = choice;
					}
					changeState(1001);
				}
			} else if (isKeyPressed(32768)) {
				// Toggling also swaps the labels: entries 1 and 2 while options are open, 0 and 4
				// when they are closed.
				optionsOpen = !optionsOpen;
				StringTable table = (StringTable)engine.getResource(4);
				if (menuOptions == null) {
					menuOptions = ((StringTable)engine.getResource(6)).strings;
				}
				sceneTexts = table.strings;
				if (optionsOpen) {
					topText = sceneTexts[1];
					bottomText = sceneTexts[2];
				} else {
					topText = sceneTexts[0];
					bottomText = sceneTexts[4];
				}
				setTexts(topText, bottomText);
			} else if (isJustPressed(262144)) {
				mainPanel.scroll(1);
			} else if (isJustPressed(131072)) {
				mainPanel.scroll(-1);
			} else if (isKeyPressed(8192)) {
				// 8192 first closes the options view, and stops only when the view is already
				// closed.
				if (optionsOpen) {
					optionsOpen = !optionsOpen;
					topText = sceneTexts[0];
					bottomText = sceneTexts[4];
					setTexts(topText, bottomText);
				} else {
					onStop();
				}
			}
		} else if ((isKeyPressed(16384) || isKeyPressed(65536)) && AppConfig.SHOW_OPTIONS) {
			openUrl(linkUrl);
			AppUtil.clearCaches();
		} else if (isKeyPressed(32768)) {
			AppUtil.clearCaches();
		}
	}
	
	public final void renderMainMenu(GraphicsWrapper graphics) {
		clearScreen(graphics, 2377373);
		graphics.setColor(0);
		if (optionsOpen) {
			optionsPanel.draw(graphics, 3);
		} else {
			mainPanel.draw(graphics, 3);
		}
		renderTexts(graphics, 16777215, -1);
	}
	
	public final void releaseMainMenu() {
		engine.release();
		mainPanel = null;
		optionsPanel = null;
		topText = null;
		bottomText = null;
		setTexts(topText, bottomText);
		AppUtil.runGc();
	}
	
	private void checkDemo() {
		trialMode = AppUtil.isDemoMode();
		if (trialMode) {
			// getDemoLimit returns 0 in this class, so checkDemoTimeout would fire on its first
			// call.
			demoSeconds = getDemoLimit();
			linkUrl = "http://m.portal.example";
		}
	}
	
	private void openUrl(String url) {
		// Music is stopped before control passes to the platform.
		if (soundPlaying && music != null) {
			music.onReset();
		}
		try {
			// MIDlet.platformRequest returns true when the suite must exit before the request can
			// be served; quitAfterLink decides whether to exit then, and an exception always
			// destroys the MIDlet.
			if (((MIDlet)PlatformMIDlet.instance).platformRequest(url) && quitAfterLink) {
				onStop();
				((MIDlet)PlatformMIDlet.instance).notifyDestroyed();
			}
		} catch (Exception e) {
			onStop();
			((MIDlet)PlatformMIDlet.instance).notifyDestroyed();
		}
	}
	
	public final void resetDemoTimer() {
		if (trialMode) {
			demoSeconds = 2;
		}
	}
	
	public final void tickDemo() {
		if (trialMode) {
			demoSeconds--;
			// Each tick stores the new count, so it survives a restart.
			saveDemoTimer(demoSeconds);
		}
	}
	
	public final boolean checkDemoTimeout() {
		if (!trialMode) {
			return false;
		}
		// At zero or below, resources are released and page 2 of the main menu opens; true tells
		// the caller the state has changed.
		if (demoSeconds <= 0) {
			engine.release();
			AppUtil.runGc();
			menuChoice = 2;
			changeState(1003);
			return true;
		}
		return false;
	}
	
	private void renderDemoLabel(GraphicsWrapper graphics) {
		if (trialMode) {
			StringBuffer buffer;
			(buffer = new StringBuffer()).append("Demo");
			int zero = 0;
			// These locals hide the screen-size fields; the white box is sized to fit the word
			// "Demo" at (2, 24).
			int width = ByteUtils.measureString(0, buffer.toString());
			int height = ByteUtils.measureHeight(0);
			int zero1 = 0;
			int zero2 = 0;
			demoFlag = 1;
			graphics.setColor(16777215);
			graphics.fillRect(2, 24, width, height);
			graphics.setColor(16711680);
			ByteUtils.drawLabel(0, buffer.toString(), zero1 + 2, zero2 + 24, 20);
		}
	}
	
	public void saveDemoTimer(int seconds) {
		byte[] bytes = new byte[4];
		// writeInt packs the count into four bytes, stored as record 12.
		ByteUtils.writeInt(seconds, bytes, 0);
		AppUtil.saveRecord(12, bytes, bytes.length);
	}
	
	public int getDemoLimit() {
		return 0;
	}
	
	public final void setHints(String leftPath, String rightPath) {
		// A null path removes that icon, so renderHints skips it.
		if (leftPath == null) {
			leftIcon = null;
		} else {
			leftIcon = AppUtil.loadImage(0, leftPath);
		}
		if (rightPath == null) {
			rightIcon = null;
		} else {
			rightIcon = AppUtil.loadImage(0, rightPath);
		}
	}
	
	public final void renderHints(GraphicsWrapper graphics) {
		if (leftIcon != null) {
			int y = height - 2;
			graphics.drawImage(leftIcon, 2, y, 36);
		}
		if (rightIcon != null) {
			int x = width - 2;
			int y = height - 2;
			graphics.drawImage(rightIcon, x, y, 40);
		}
	}
	
	public final void setTexts(String top, String bottom) {
		topText = top;
		bottomText = bottom;
	}
	
	public final void renderTexts(GraphicsWrapper graphics, int textColor, int outlineColor) {
		// topText is drawn in the bottom-left corner and bottomText in the bottom-right one.
		if (topText != null) {
			renderText(graphics, topText, textColor, outlineColor, true);
		}
		if (bottomText != null) {
			renderText(graphics, bottomText, textColor, outlineColor, false);
		}
	}
	
	// draws a soft-key label in the bottom left (left == true) or bottom right corner
	public final void renderText(GraphicsWrapper graphics, String text, int textColor, int outlineColor, boolean left) {
		int width = ByteUtils.measureString(-1, text) + 2;
		int height = ByteUtils.measureHeight(-1);
		// Example: screen width 240 and text 50 px wide give a width of 52, right = 240 - 3 - 52 =
		// 185 and centerX = 185 + 26 = 211.
		int right = this.width - 3 - width;
		int x = left ? 3 : right;
		int bottomY = this.height - 3 - height;
		int centerX = x + width / 2;
		graphics.setClipRect(0, 0, this.width, this.height);
		drawOutlinedText(graphics, text, centerX, bottomY, textColor, outlineColor, 17);
	}
	
	public final void drawOutlinedText(GraphicsWrapper graphics, String text, int x, int y, int textColor, int outlineColor, int alignment) {
		// An outline color of -1 turns the outline off; otherwise four copies offset by one pixel
		// are drawn first, so the text sits on top of them.
		if (outlineColor != -1) {
			graphics.setColor(outlineColor);
			ByteUtils.drawLabel(-1, text, x - 1, y, alignment);
			ByteUtils.drawLabel(-1, text, x + 1, y, alignment);
			ByteUtils.drawLabel(-1, text, x, y - 1, alignment);
			ByteUtils.drawLabel(-1, text, x, y + 1, alignment);
		}
		graphics.setColor(textColor);
		ByteUtils.drawLabel(-1, text, x, y, alignment);
	}
	
	public final void clearScreen(GraphicsWrapper graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, width, height);
	}
	
	public final void loadLevelAssets() {
		// selectedLevel indexes AppConfig.strings, so it must be within that array.
		screen = AppConfig.strings[selectedLevel].toLowerCase();
		MessageBox.count = 1;
		AppUtil.allocateFonts(MessageBox.count);
		AppUtil.setFont(0, 0, 0, 8);
	}
	
	public final void loadMusic(int id) {
		music = AppUtil.createSound(0, new StringBuffer().append(id).append(".mid").toString());
	}
	
	public final void playMusic(int id, int loopCount) {
		// A new sound is created only when the id changes or none exists, and the old one is reset
		// first.
		if (musicId != id || music == null) {
			if (music != null) {
				music.onReset();
			}
			musicId = id;
			loadMusic(id);
		}
		// If the sound could not be created, it returns without setting soundPlaying.
		if (music == null) {
			return;
		}
		music.setLoopCount(loopCount);
		music.play();
		soundPlaying = true;
	}
	
	public final void stopMusic() {
		// music must not be null here, because it is used without a check.
		music.onReset();
		soundPlaying = false;
	}
	
	public final void pauseMusic() {
		if (soundPlaying && music != null) {
			// soundPlaying stays true, so resumeMusic can play the same sound again.
			music.onReset();
		}
	}
	
	public final void resumeMusic() {
		if (soundPlaying && music != null) {
			music.play();
		}
	}
	
}
