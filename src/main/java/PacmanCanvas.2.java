import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class PacmanCanvas extends GameCanvas implements Runnable, PlayerListener
{
	public static String statusText;
	public static int sharedValue;
	public static int[] entryPositions;
	public static int[] columnCount;
	public static InputStream archiveStream;
	public static int ghostCount;
	public static long frameTime;
	public static long lastInputTime;
	public static long frameTicks;
	public static long timeOffset;
	private static long savedTime;
	public static PacmanCanvas instance;
	public static boolean useAltMask;
	private static long currentTime;
	private static long baseTime;
	public static int runFlags;
	private static Graphics screenGraphics;
	public static Random random;
	public static short animIntervalMs;
	public static int activeTasks;
	private static byte phase2;
	private static final short[] cosTable;
	public static pacmanparty game;
	public static Sprite[] sprites;
	public static int reloadPending;
	public static int gameMode;
	private static int prevState;
	private static int nextState;
	public static boolean soundOn;
	public static boolean gameLoaded;
	public static Actor[] effects;
	public static boolean isVendorBuild;
	public static boolean cheatMode;
	public static int bonusCount2;
	public static int levelIndex;
	public static Actor loadLayer;
	public static boolean layersReady;
	public static byte layerFlags;
	public static int bonusCount;
	public static int actorCount;
	public static int activeCount;
	public static Actor[] activeEffects;
	public static int offsetY2;
	public static int playerFrame;
	public static int cursorX;
	public static int cursorY;
	public static int cursorFrame;
	public static int scrollX;
	public static int scrollY;
	public static int scrollStep;
	public static int blinkTimer;
	public static int blinkFrame;
	public static int menuCursor;
	public static int menuCount;
	public static int menuScroll;
	public static int messageTimer;
	public static int messageId;
	public static int turnCounter;
	public static int roundCounter;
	public static int roundLimit;
	public static int[] animFrames;
	public static int dragValue;
	public static int actionDelay;
	public static int firstPlayerIndex;
	public static int secondPlayerIndex;
	public static int animationStep;
	public static Actor[] actors;
	public static int[] resultValues;
	public static int menuSelection;
	public static int menuY;
	public static int idleTicks;
	public static int menuSpacing;
	public static int idleTicks2;
	public static Sprite activeLayer;
	public static GameState layerA;
	public static GameState gameState2;
	public static int menuOffset2;
	public static int hudLeft;
	public static int hudTop;
	public static int hudX;
	public static int hudY;
	public static int hudWidth;
	public static int bonusX2;
	public static int bonusY2;
	public static int[] digitWidths;
	public static int cachedScore;
	public static boolean[] dirtyFlags;
	public static int[] colorSlots;
	public static final int[] charTable;
	public static short[] cookies;
	public static int achievementFlag;

	/**
	 * Exceptions from shutdown are swallowed so exit never throws.
	 */
	public static void exitApp()
	{
		try
		{
			showMenu();
			game.notifyDestroyed();
		}
		catch (Exception e)
		{
			return;
		}
	}

	public static DataInputStream openResource(String name) throws Exception
	{
		// The leading slash resolves the name from the root of the archive holding pacmanparty. A
		// missing resource throws IOException rather than returning null.
		String path = "/" + name;
		InputStream stream;
		if ((stream = Class.forName("pacmanparty").getResourceAsStream(path)) == null)
		{
			throw new IOException("File not found: " + path);
		}
		return new DataInputStream(stream);
	}

	public static boolean isIdle()
	{
		if (activeTasks == 0)
		{
			return true;
		}
		return false;
	}

	private static void paintFrame(Graphics g)
	{
		if (TextRenderer.isExiting())
			return;
		// Overlay takes precedence over the pause screen, which takes precedence over the per-mode
		// drawing; phase2 of 1 draws nothing.
		if (phase2 == 1)
		{
			return;
		}
		else if (TextRenderer.overlayMode != 0)
		{
			TextRenderer.paintOverlay(g);
		}
		else if ((runFlags & 2) == 2)
		{
			TextRenderer.paintPaused(g);
		}
		else
		{
			renderState(g);
		}
	}

	public final void run()
	{
		while ((runFlags & 1) == 1)
		{
			// Counts every pass, including paused ones; renderDots uses it modulo 4.
			reloadPending++;
			try
			{
				if (TextRenderer.isExiting())
				{
					exitApp();
					return;
				}
				if ((runFlags & 2) == 2)
				{
					Thread.sleep(100);
					paintFrame(screenGraphics);
					instance.flushGraphics();
					continue;
				}
			}
			catch (Exception e) {}
			currentTime = System.currentTimeMillis();
			if (baseTime == 0)
				baseTime = currentTime;
			long deltaTime = currentTime - baseTime;
			// Bit 4 must be set (after a load step completes) before a frame gap longer than
			// animIntervalMs can pause the game; a value of 0 or less disables this check.
			if (animIntervalMs > 0 && (runFlags & 4) == 4 && deltaTime > animIntervalMs)
			{
				pauseGame();
			}
			if (useAltMask)
			{
				if (deltaTime < 100)
				{
					try
					{
						Thread.sleep(100 - deltaTime);
					}
					catch (Exception e) {}
					long ct = System.currentTimeMillis();
					// The post-sleep clock reading is kept only if it is under 1000 ms past the
					// pre-sleep reading; otherwise the old time stands and deltaTime stays below
					// 100.
					if (ct - currentTime < 1000)
						currentTime = ct;
					deltaTime = currentTime - baseTime;
				}
			}
			// Caps one update step at 4000 ms, so a long stall advances timers by at most four
			// seconds.
			if (deltaTime > 4000)
			{
				deltaTime = 4000;
			}
			sleep();
			baseTime = currentTime;
			// The previous frame's value is kept in lastInputTime before frameTime is reset for
			// processInput.
			lastInputTime = frameTime;
			frameTime = 0;
			processInput();
			frameTicks = 0;
			if (TextRenderer.overlayMode != 0)
			{
				TextRenderer.updateOverlay();
			}
			else if ((runFlags & 2) != 2)
			{
				updateState(deltaTime);
			}
			updateSplashState();
			if ((runFlags & 8) == 8)
			{
				// While bit 8 is set, the thread spins here until something else sets the pause
				// bit.
				while ((runFlags & 2) != 2)
				{
					try
					{
						Thread.sleep(1);
					}
					catch (Exception e) {}
				}
			}
			TextRenderer.postFrame();
			if ((runFlags & 1) == 1)
			{
				paintFrame(screenGraphics);
				instance.flushGraphics();
			}
		}
	}

	/**
	 * With a positive animIntervalMs, pausing is left to the gap check in run.
	 */
	public final void hideNotify()
	{
		if (animIntervalMs <= 0)
		{
			pauseGame();
		}
	}

	/**
	 * The timer is stopped even when the pause conditions fail.
	 */
	public static void pauseGame()
	{
		stopTimer();
		// Pausing requires bit 4, pauseAllowed, running, not yet paused and bit 8 clear.
		if ((runFlags & 4) == 4 && TextRenderer.pauseAllowed)
		{
			if ((runFlags & 1) == 1 && (runFlags & 2) != 2 && (runFlags & 8) != 8)
			{
				runFlags |= 2;
				TextRenderer.onPause();
			}
		}
	}

	private static void resumeGame()
	{
		if ((runFlags & 2) == 2)
		{
			stopTimer();
			System.gc();
			TextRenderer.releaseCache();
			System.gc();
			TextRenderer.onResume();
			// Resuming resets the flags to exactly running plus bit 4, which also clears bit 8.
			runFlags = 1;
			runFlags |= 4;
			currentSound();
			stopTimer();
		}
	}

	public static void showMenu()
	{
		if ((runFlags & 1) == 1)
		{
			if (TextRenderer.soundEnabled)
			{
				TextRenderer.stopAll();
			}
			// Clearing all flags ends the run loop after its current pass.
			runFlags = 0;
		}
	}

	private static void createMenu()
	{
		new GameMenu(instance);
	}

	public static void repaintScreen()
	{
		paintFrame(screenGraphics);
		instance.flushGraphics();
	}

	/**
	 * cosine(a) is computed as sine(90 - a), so any int angle is accepted.
	 */
	public static final int cosine(int angle)
	{
		return sine(90 - angle);
	}

	// The table holds one quarter wave in 2-degree steps; the other quarters are mirrored from it.
	public static int sine(int angle)
	{
		// Negative angles are wrapped into 0..359; every branch indexes 0..45. For example,
		// sine(-30) uses angle 330 and reads index 15.
		int idx = angle % 360;
		if (idx < 0)
		{
			idx += 360;
		}
		if (idx < 90)
		{
			return cosTable[idx / 2];
		}
		else if (idx < 180)
		{
			idx -= 90;
			return -cosTable[(90 - idx) / 2];
		}
		else if (idx < 270)
		{
			idx -= 180;
			return -cosTable[idx / 2];
		}
		idx -= 270;
		return cosTable[(90 - idx) / 2];
	}

	private static void unloadResources()
	{
		soundOn = false;
		gameLoaded = false;
		Screen.timerFrames = -1;
		runFlags &= ~4;
	}

	private static void updateState(long deltaTime)
	{
		stopEffects();
		Screen.tickMenu();
		switch (gameMode)
		{
			case 0:
				setNextState(10);
				isVendorBuild = game.getAppProperty("MIDlet-Vendor").trim().equals("Acme Interactive Corp.");
				break;
			case 10:
				if (loadStep())
				{
					runFlags |= 4;
					Screen.updateFrame();
				}
				break;
			case 20:
				Screen.updateSplash(deltaTime);
				break;
			case 30:
				Screen.updateLogo(deltaTime);
				break;
			case 40:
				Screen.updateMain();
				break;
			case 45:
				finishLoad();
				break;
			case 48:
				boolean skip = false;
				// Runs every remaining load step within a single frame.
				while (!skip)
				{
					skip = loadStepSkip(0);
				}
				if (Screen.historyIds[0] != -1)
				{
					Screen.openMenu(2);
				}
				else
				{
					Screen.resetTimer();
				}
				break;
			case 50:
				Screen.updateMenu();
				break;
			case 55:
				Screen.updateResults();
				break;
			case 60:
				if (advanceLoad())
				{
					setNextState(80);
				}
				break;
			case 70:
				if (loadNext())
				{
					setNextState(90);
					if (isLatched())
					{
						setState(1);
					}
					else
					{
						applyState(false);
						setState(3);
					}
				}
				break;
			case 80:
				updateTimers();
				Screen.updateHud();
				updateIntro(deltaTime);
				break;
			case 90:
				updateScene(deltaTime);
				Screen.updateHud();
				break;
			case 95:
				updateCredits();
				break;
			case 100:
				exitApp();
				break;
		}
		changeState();
	}

	/**
	 * Requesting the current mode is ignored; the switch itself happens in changeState at the end
	 * of updateState.
	 */
	public static void setNextState(int f)
	{
		if (f != gameMode)
			nextState = f;
	}

	public static void changeState()
	{
		if (nextState == gameMode)
			return;
		// prevState holds the mode being left and the entry action for the new mode runs once.
		prevState = gameMode;
		gameMode = nextState;
		switch (gameMode)
		{
			case 10:
				startLoad(10, 36);
				break;
			case 20:
				Screen.enterSplash();
				currentSound();
				stopTimer();
				break;
			case 30:
				Screen.enterLogo();
				currentSound();
				stopTimer();
				break;
			case 40:
				Screen.enterMain();
				currentSound();
				stopTimer();
				break;
			case 45:
				startLoad(45, 11);
				break;
			case 48:
				startLoad(48, 20);
				break;
			case 50:
				Screen.enterMenu();
				if (Screen.silentMode)
				{
					TextRenderer.stopMusic();
				}
				break;
			case 55:
				// If the two slot states differ, this entry immediately redirects to mode 50 and
				// enters it in the same call.
				if (Screen.slotState(Screen.leftSlot) == 1 && Screen.slotState(Screen.rightSlot) == 1)
				{
					Screen.resultPhase = 5;
				}
				else if (Screen.slotState(Screen.leftSlot) == 0 && Screen.slotState(Screen.rightSlot) == 0)
				{
					Screen.resultSprite.setAnimation(Screen.resultSprite.animationId + 2);
				}
				else
				{
					setNextState(50);
					changeState();
				}
				break;
			case 60:
				collectGarbage2();
				prepareRound(cachedScore);
				startLoad(60, 20);
				break;
			case 70:
				collectGarbage2();
				createMenu2();
				startLoad(70, 10 + 2 * menuOffset2);
				break;
			case 80:
				loadTitle2();
				break;
			case 90:
				loadTitle2();
				break;
			case 95:
				Screen.stopTimer();
				clearEffects();
				TextRenderer.stopMusic();
				break;
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData)
	{
		TextRenderer.handlePlayerEvent(player, event);
	}

	private static void initEffects()
	{
		effects = new Actor[10];
		for (int i = 0; i < 10; i++)
		{
			effects[i] = new Actor(1, -1);
			effects[i].setAnimation(-1);
		}
	}

	private static void setEffect(int index, int x, int y)
	{
		if (index < 0)
			return;
		effects[index].setPosition(x, y);
	}

	private static boolean isEffectActive(int index)
	{
		if (index < 0)
			return false;
		return effects[index].isSelectable();
	}

	private static void stopEffects()
	{
		if (effects == null)
		{
			return;
		}
		for (int i = 0; i < 10; i++)
		{
			// Any effect reporting isSelectable is reset to no animation each frame before it
			// animates.
			if (effects[i].isSelectable())
			{
				effects[i].setAnimation(-1);
			}
			effects[i].animate();
		}
	}

	public static void clearEffects()
	{
		if (effects == null)
		{
			return;
		}
		for (int i = 0; i < 10; i++)
		{
			effects[i].setAnimation(-1);
		}
	}

	private static void renderState(Graphics g)
	{
		switch (gameMode)
		{
			case 0:
				g.setClip(0, 0, 128, 160);
				g.setColor(0);
				g.fillRect(0, 0, 128, 160);
				break;
			case 10:
				renderLoading(g);
				break;
			case 20:
				Screen.paintFooter(g);
				break;
			case 30:
				Screen.paintLogo(g);
				break;
			case 40:
				Screen.paintMain(g);
				break;
			case 45:
				renderProgress(g);
				break;
			case 48:
				Screen.paintMenu(g);
				break;
			case 50:
				Screen.paintMenu(g);
				break;
			case 55:
				Screen.paintFrame(g);
				if (!Screen.silentMode && Screen.slotMode(Screen.leftSlot) != 1 && Screen.slotMode(Screen.leftSlot) != 2)
				{
				}
				break;
			case 60:
				renderProgress(g);
				break;
			case 70:
				renderProgress(g);
				break;
			case 80:
				paintPreview(g);
				break;
			case 90:
				paintSubMenu(g);
				break;
			case 95:
				paintCredits(g);
				break;
		}
		renderEffects(g);
		Screen.paintTimer(g);
	}

	private static void renderEffects(Graphics g)
	{
		if (effects == null)
		{
			return;
		}
		g.setClip(0, 0, 128, 160);
		for (int i = 0; i < 10; i++)
		{
			effects[i].paint(g);
		}
	}

	public static void fillScreen(Graphics g, int color)
	{
		g.setColor(color);
		g.fillRect(0, 0, 128, 160);
	}

	private static void collectGarbage2()
	{
		Screen.freeResources();
		System.gc();
	}

	private static void initLayers(boolean error)
	{
		if (!layersReady)
		{
			addLayerWithSound(7, true, false);
			addLayerWithSound(8, false, true);
			sprites[7].frameData = layerA;
			sprites[8].frameData = gameState2;
		}
		// Only indices 0, 4, 8, 12 and 16 are written.
		charTable[0] = 7;
		for (int i = 1; i <= 4; i++)
		{
			charTable[i * 4 + 0] = 8;
		}
		activeLayer = sprites[7];
		if (actors[0] != null)
		{
			actors[0].pendingPage = 7;
			actors[1].pendingPage = 8;
			actors[2].pendingPage = 8;
		}
		// If false is passed, the next call creates layers 7 and 8 again.
		layersReady = error;
		for (int i = 0; i < 3; i++)
		{
			applyColor(i, colorSlots[i]);
		}
	}

	private static void initHud()
	{
		int sp = activeLayer.findFrame(34, 0);
		hudX = activeLayer.frameX(sp);
		hudY = activeLayer.frameY(sp);
		hudWidth = 20;
		hudLeft = activeLayer.pointX(sp, 1) - activeLayer.originX(sp);
		hudTop = activeLayer.pointY(sp, 1) - activeLayer.originY(sp);
		bonusX2 = activeLayer.pointX(sp, 0) - activeLayer.originX(sp);
		bonusY2 = activeLayer.pointY(sp, 0) - activeLayer.originY(sp);
		dirtyFlags = new boolean[3];
	}

	private static boolean loadStep()
	{
		// Steps 0..14 (and step 15 without the minigame cheat) skip the wait below.
		stepDone:
		{
			switch (bonusCount2)
			{
				case 0:
					TextRenderer.initialize();
					sprites = new Sprite[21];
					loadTitle();
					break stepDone;
				case 1:
					addLayerWithSound(19, true, false);
					addLayerWithSound(9, false, false);
					addLayerWithSound(18, false, false);
					addLayerWithSound(20, false, true);
					break stepDone;
				case 2:
					layerA = addLayerPlain(8, true, false);
					break stepDone;
				case 3:
					gameState2 = addLayerPlain(9, false, false);
					break stepDone;
				case 4:
					addLayerSlotSound(9, 10, false, false);
					break stepDone;
				case 5:
					addLayerSlotSound(19, 20, false, false);
					break stepDone;
				case 6:
					addLayerSlotSound(18, 19, false, false);
					addLayerSlotSound(20, 21, false, true);
					break stepDone;
				case 7:
					TextRenderer.loadSounds();
					digitWidths = new int[12];
					break stepDone;
				case 8:
					initLayers(true);
					initHud();
					break stepDone;
				case 9:
					for (int i = 0; i < 12; i++)
					{
						digitWidths[i] = sprites[19].frameWidth(10 + i, 0);
					}
					break stepDone;
				case 10:
					TextRenderer.allocateBuffer(32768);
					break stepDone;
				case 11:
					Screen.initScreens();
					initEffects();
					break stepDone;
				case 12:
					initPreview();
					Screen.loadCharacter(0);
					Screen.loadCharacter(1);
					Screen.loadCharacter(2);
					initCharacters();
					break stepDone;
				case 13:
					break stepDone;
				case 14:
					loadGameLayers();
					break stepDone;
				case 15:
					System.gc();
					String c8 = game.getAppProperty("Cheat-StartCookies");
					if (c8 != null)
					{
						// The cast to short keeps only the low 16 bits of the parsed value.
						cookies[8] = (short)Integer.parseInt(c8.trim());
					}
					String cp = game.getAppProperty("Cheat-StartPCookies");
					if (cp != null)
					{
						cookies[9] = (short)Integer.parseInt(cp.trim());
					}
					menuY = 0;
					idleTicks = 0;
					menuSpacing = 0;
					String m0 = game.getAppProperty("Cheat-Player0MoveXSquares");
					if (m0 != null)
					{
						menuY = Integer.parseInt(m0.trim());
					}
					String m1 = game.getAppProperty("Cheat-Player1MoveXSquares");
					if (m1 != null)
					{
						idleTicks = Integer.parseInt(m1.trim());
					}
					String m2 = game.getAppProperty("Cheat-Player2MoveXSquares");
					if (m2 != null)
					{
						menuSpacing = Integer.parseInt(m2.trim());
					}
					idleTicks2 = -1;
					String a6 = game.getAppProperty("Cheat-WinMinigame");
					if (a6 != null)
					{
						idleTicks2 = Integer.parseInt(a6.trim());
					}
					achievementFlag = -2;
					String ac = game.getAppProperty("Cheat-UnlockAchievements");
					// Screen.locked is cleared only when the achievement cheat is absent, and set
					// only when the minigame cheat reads "true".
					if (ac != null)
					{
						achievementFlag = -1;
					}
					else
					{
						Screen.locked = false;
					}
					String mf = game.getAppProperty("Cheat-UnlockMinigames");
					if (mf != null)
					{
						if (mf.trim().compareTo("true") == 0)
						{
							Screen.locked = true;
						}
						break;
					}
					break stepDone;
				default:
					break;
			}
			// Steps 16 to 35 map to loadStepSkip cases 0 to 19, so case 1 runs at step 17 and case
			// 19 at step 35.
			if (Screen.pendingPage != -1 && bonusCount2 >= 16 && bonusCount2 < 36)
			{
				loadStepSkip(16);
			}
			else
			{
				try
				{
					Thread.sleep(50);
				}
				catch (Exception e) {}
			}
		}
		return loadNext2();
	}

	private static void loadTitle()
	{
		if (!soundOn)
		{
			TextRenderer.loadFonts();
			TextRenderer.selectFont(0);
			TextRenderer.setFontStyle(0);
			Screen.paddingTop = TextRenderer.lineHeight;
			TextRenderer.selectFont(0);
			TextRenderer.setFontStyle(0);
			Screen.lineSpacing = TextRenderer.lineHeight;
			Screen.itemSpacing = TextRenderer.lineHeight;
			soundOn = true;
			currentSound();
		}
	}

	private static void loadGameLayers()
	{
		if (!gameLoaded)
		{
			TextRenderer.loadStrings();
			TextRenderer.prepareText();
			Screen.loadCharacter(4);
			TextRenderer.loadText(TextRenderer.textResource(cheatMode && Screen.pendingPage != -1 ? Screen.pendingPage : 0));
			TextRenderer.setTextMode(2);
			gameLoaded = true;
			currentSound();
		}
	}

	private static boolean loadNext()
	{
		loadStage(0, bonusCount2);
		return loadNext2();
	}

	public static void addLayer(int next, boolean backTrack, boolean reverse, boolean rerun)
	{
		bonusCount = next;
		layerFlags = 0;
		if (backTrack)
		{
			layerFlags |= 2;
		}
		if (reverse)
		{
			layerFlags |= 4;
		}
		if (rerun)
		{
			layerFlags |= 1;
		}
		setNextState(45);
	}

	private static void finishLoad()
	{
		// Steps 7 and up load Screen parts from 0, step 6 is the reverse pass, and steps 0..5 load
		// sprites; each runs only if its layerFlags bit is set.
		if (bonusCount2 >= 7)
		{
			if ((layerFlags & 1) != 0)
			{
				Screen.loadPart(bonusCount2 - 7);
			}
		}
		else if (bonusCount2 >= 6)
		{
			if ((layerFlags & 4) != 0)
			{
				dragX2();
			}
		}
		else if ((layerFlags & 2) != 0)
		{
			loadSpriteStep(bonusCount2);
		}
		if (loadNext2())
		{
			if (bonusCount == 25)
			{
				// With player indices 0, 1 and 2 all distinct, this yields the third index; for
				// example 0 and 2 give 1.
				Screen.showRanking(firstPlayerIndex, secondPlayerIndex, 3 - firstPlayerIndex - secondPlayerIndex);
			}
			else
			{
				if (bonusCount == 19 || bonusCount == 20 || bonusCount == 21)
				{
					byte mode = 0;
					if (bonusCount == 19)
						mode = Screen.selectedStyle;
					Screen.openScreen(2);
					Screen.setScreenParam(18, Screen.currentLevel + 1);
					Screen.setScreenParam(bonusCount, 2 + mode);
				}
				else
				{
					Screen.openScreen(bonusCount);
				}
				Screen.refresh();
			}
		}
		currentSound();
	}

	private static boolean loadStepSkip(int offset)
	{
		switch (bonusCount2 - offset)
		{
			case 1:
				TextRenderer.reloadText();
				break;
			case 19:
				Screen.loadPlayer(0);
				if (!cheatMode && Screen.historyIds[0] == -1)
				{
					Screen.loadPlayer(1);
					Screen.loadPlayer(2);
				}
				currentSound();
				break;
		}
		if (gameMode == 48)
		{
			return loadNext2();
		}
		return false;
	}

	private static void startLoad(int next, int delta)
	{
		bonusCount2 = 0;
		levelIndex = delta;
		setNextState(next);
		if (loadLayer == null)
		{
			loadLayer = new Actor(0, 7);
		}
		if (TextRenderer.soundEnabled)
		{
			TextRenderer.stopMusic();
			TextRenderer.resetSound(true);
		}
		currentSound();
	}

	private static boolean loadNext2()
	{
		// Returns true once the counter passes levelIndex, so a load of levelIndex N runs N+1
		// steps. With menuOffset2 = 3, mode 70 loads 16, so 17 steps.
		bonusCount2++;
		currentSound();
		if (bonusCount2 > levelIndex)
		{
			return true;
		}
		return false;
	}

	private static void renderLoading(Graphics g)
	{
		g.setClip(0, 0, 128, 160);
		g.setClip(0, 0, 128, 160);
		fillGradient(g, 27625, 59866);
		if (gameMode != 10 && gameMode != 48)
		{
			renderDots(g);
		}
		// levelIndex must be nonzero here; every startLoad call passes at least 10. For example,
		// step 18 of 36 gives 63 px, drawn as 3 px squares every 4 px with a shadow offset by one
		// pixel.
		int fillW = 126 * bonusCount2 / levelIndex;
		for (int i = 1; i <= fillW; i += 4)
		{
			g.setColor(6758926);
			g.fillRect(i + 1, 157, 3, 3);
			g.setColor(16774796);
			g.fillRect(i, 156, 3, 3);
		}
	}

	private static void renderProgress(Graphics g)
	{
		renderLoading(g);
	}

	private static void renderDots(Graphics g)
	{
		TextRenderer.setFontStyle(0);
		String dots = "";
		for (int i = 0; i < 4; i++)
		{
			dots += (i < reloadPending % 4) ? '.' : ' ';
		}
		// Width is measured with a fixed "..." so the label's left edge does not move as the dot
		// count cycles 0..3.
		int txtW = TextRenderer.textWidth(152) + TextRenderer.stringWidth("...");
		TextRenderer.drawString(g, TextRenderer.getText(152) + dots, 128 - txtW - 8, 156, 36);
	}

	public static void addLayerSimple(int next, boolean backTrack)
	{
		addLayerWithSound(next, backTrack, backTrack);
	}

	public static void addLayerWithSound(int next, boolean backTrack, boolean rerun)
	{
		// The "s" archive stays open across calls, and frames, until a call with rerun closes it.
		// Entries must be selected between one open and its close.
		if (backTrack)
		{
			loadArchive("s", 21, TextRenderer.spriteOffsets);
		}
		selectEntry(next);
		sprites[next] = new Sprite();
		sprites[next].init();
		if (rerun)
		{
			closeArchive();
		}
	}

	public static void addLayerSlot(int next, int delta, boolean backTrack)
	{
		addLayerSlotSound(next, delta, backTrack, backTrack);
	}

	/**
	 * The "i" archive is opened at step 2 and closed by the last call in step 6; reverse is the
	 * close flag here.
	 */
	public static void addLayerSlotSound(int next, int delta, boolean backTrack, boolean reverse)
	{
		if (backTrack)
		{
			loadArchive("i", 22, TextRenderer.imageOffsets);
		}
		selectEntry(delta);
		sprites[next].load(true);
		if (reverse)
		{
			closeArchive();
		}
	}

	private static GameState addLayerPlain(int next, boolean backTrack, boolean reverse)
	{
		if (backTrack)
		{
			loadArchive("i", 22, TextRenderer.imageOffsets);
		}
		selectEntry(next);
		GameState x = new GameState();
		x.load(true);
		if (reverse)
		{
			closeArchive();
		}
		return x;
	}

	private static void updateEffects()
	{
		int id;
		for (int i = 0; i < actorCount; i++)
		{
			Actor de = activeEffects[i];
			if ((id = de.getAnimation()) >= 180 || id == 166)
			{
				// Masking clears the sign bit so the remainder is 0..15, and the loop below then
				// advances 1..16 frames.
				id = 0 + (random.nextInt() & Integer.MAX_VALUE) % 16;
				while (id >= 0)
				{
					de.advanceFrame();
					id--;
				}
			}
		}
	}

	// Inserts the actor into the list kept sorted by depth and returns its index.
	private static int insertEffect(Actor effect)
	{
		if (effect == null)
		{
			return -1;
		}
		int i = 0;
		if (activeCount == 0)
		{
			i = 0;
			activeEffects[0] = effect;
		}
		else if (activeEffects[activeCount - 1].depth < effect.depth)
		{
			i = activeCount;
			activeEffects[activeCount] = effect;
		}
		else
		{
			while (i < activeCount - 1 && activeEffects[i].depth < effect.depth)
			{
				i++;
			}
			int j = activeCount;
			while (j >= i + 1)
			{
				activeEffects[j] = activeEffects[j - 1];
				j--;
			}
			activeEffects[i] = effect;
		}
		activeCount++;
		return i;
	}

}
