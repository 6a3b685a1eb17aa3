/*
 * Runs a MIDP game on one canvas. The run loop times each frame, turns key events into bit masks,
 * calls updateState for the current gameMode and then paints through renderState. Nearly all data
 * lives in static fields, so the loaders, the board logic, the minigame code and the painters
 * share the same arrays and counters. Resources come from numbered archive chunk files, read by
 * calling openArchive, then selectEntry or loadEntry, then closeArchive. Mode changes are
 * requested with setNextState and applied by changeState at the end of each update, where each
 * mode's entry work runs once; loading modes then do one step per frame until advanceLoadStep
 * reports the end. The board game moves through currentState values set by setState, and the
 * minigames through minigameState values set by setMinigameState.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Main game canvas: shared static state, the resource-archive reader,
// the key-state bookkeeping and the canvas constructor.
public final class PacmanCanvas
   extends GameCanvas
   implements Runnable, PlayerListener {
   /**
    * Name prefix of the open archive. The chunk number is appended to it to form the resource
    * name, so prefix "s" with chunk 3 opens "/s3".
    */
   public static String resourcePrefix;
   public static String chunkFileName;
   /**
    * Cumulative entry table of the open archive: chunk i holds the global entries from
    * entryOffsets[i] up to, but not including, entryOffsets[i + 1], so the last element is one
    * past the final entry.
    */
   public static int[] entryOffsets;
   /**
    * Chunk whose file is open in archiveStream. It is -1 after openArchive or closeArchive, which
    * makes the next selectEntry or loadEntry open a file.
    */
   public static int currentChunk;
   public static int chunkEntryCount;
   /**
    * Byte offset of each entry inside the current chunk file, counted from the file start, so the
    * size table at the front is included.
    */
   public static int[] entryPositions;
   public static int[] entrySizes;
   public static DataInputStream archiveStream;
   /**
    * Byte offset that archiveStream has reached inside the chunk file. The read helpers advance
    * it, which lets selectEntry decide whether to skip forward or reopen the file.
    */
   public static int pending;
   /**
    * When it is 1, isJustPressed, isDown, isRepeated and selectMask use their second mask
    * argument; any other value uses the first.
    */
   public static int delay;
   /**
    * Keys currently held: pressKey sets a key's bits and releaseKey clears them.
    */
   public static long keysPressedFrame;
   /**
    * Keys pressed since the last frame. run moves this mask into keysHeld and clears it, so a
    * press reaches keysHeld for one frame.
    */
   public static long frameTime;
   /**
    * Keys that went down during the previous frame interval, copied by run from frameTime;
    * isJustPressed tests this mask.
    */
   public static long keysHeld;
   public static int keyCount;
   /**
    * Per key bit, the phase value of its last press, used by checkDoubleTaps; reset to 0 after a
    * double tap.
    */
   public static long[] lastPressTicks;
   /**
    * Keys pressed twice within five frames; set by checkDoubleTaps and emptied by clearKeyState
    * after each update.
    */
   public static long keysDoubleTapped;
   /**
    * Holds a key mask, not a time: releaseKey sets the bits of released keys and run clears it
    * every frame.
    */
   public static long elapsedTime;
   /**
    * Auto-repeat mask. updateKeyTimers copies the held keys into it on a new press or after 200
    * ms, and clearKeyState empties it after each update.
    */
   public static long keysRepeated;
   private static long lastRepeatTime;
   /**
    * Frames left during which all key state is wiped each frame. setHoldFrames raises it; when it
    * reaches 0, clearAllKeys runs once more.
    */
   private static int resetCountdown;
   /**
    * The last eight digits typed, read as a decimal number, while codeEntryEnabled is set.
    */
   private static int chordValue;
   /**
    * Becomes 10 to the eighth power in initKeys, which keeps chordValue to eight digits.
    */
   private static int chordModulus;
   private static boolean codeEntryEnabled;
   private static long keysMaskSaved;
   /**
    * Row i lists the key codes that map to bit i of every key mask. Rows 0 to 9 are the digit
    * characters, rows 10 and 11 are '#' and '*', rows 12 to 19 hold negative key codes, and the
    * remaining rows hold 0. pressKey returns early on key code 0, so a press never sets the zero
    * rows. Example: mask 16416 is bits 5 and 14, the '5' key and key code -5.
    */
   private static final int[][] bitKeyCodes = new int[][]{
           {'0'}, {'1'}, {'2'}, {'3'}, {'4'}, {'5'}, {'6'}, {'7'}, {'8'}, {'9'}, {'#'}, {'*'},
           {-6}, {-7}, {-5}, {-3}, {-4}, {-1}, {-2}, {-32766},
           {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
           {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
           {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
           {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
           {0}, {0}, {0}, {0}};
   /**
    * Bits set by the digit code entry in pressKey; hasCheatFlag tests them.
    */
   public static int cheatFlags;
   public static PacmanCanvas instance;
   /**
    * When true, run stretches every frame to at least 100 ms.
    */
   public static boolean useAltMask;
   /**
    * Time taken at the start of the frame being processed; baseTime holds the previous frame's,
    * and their difference is the frame delta.
    */
   private static long currentTime;
   private static long baseTime;
   /**
    * Loop state bits: 1 keeps run looping, 2 means paused, 4 allows pausing once loading has
    * finished, and 8 makes run wait after an update until bit 2 is set.
    */
   public static int runFlags;
   private static Graphics screenGraphics;
   public static Random random;
   /**
    * Frame gap in milliseconds after which run pauses the game. With 0 or less, pausing is left to
    * hideNotify.
    */
   public static short pauseGapMs;
   /**
    * 1 when sizeChanged last saw a width greater than the height, otherwise 0; isPortrait tests
    * it.
    */
   public static int landscapeMode;
   /**
    * A value of 1 makes paintFrame draw nothing.
    */
   private static byte suppressPaint;
   private static final short[] sineTable;
   public static pacmanparty game;
   /**
    * Sprite sheets by index, 21 slots allocated in load step 0. The code gives several indices
    * fixed uses, for example 7 and 8 for the characters, 18 for the slot panel and 19 for digits
    * and reel symbols.
    */
   public static Sprite[] sprites;
   /**
    * Frame counter raised once per pass of run, paused passes included; used for blinking and
    * double-tap timing.
    */
   public static int phase;
   /**
    * Top-level mode switched on by updateState and renderState; changed only in changeState.
    */
   public static int gameMode;
   private static int previousMode;
   /**
    * Mode requested by setNextState and applied by changeState.
    */
   private static int nextMode;
   public static boolean fontsLoaded;
   public static boolean languageLoaded;
   /**
    * Ten reusable one-shot effect actors. Fields that refer to one of them hold its index, or -1
    * for none.
    */
   public static Actor[] effects;
   public static boolean trialMode;
   public static boolean languageMenuEnabled;
   /**
    * Step counter of the running load, reset by startLoad and raised by advanceLoadStep.
    */
   public static int loadStepIndex;
   /**
    * Last step number of the running load; advanceLoadStep reports completion once loadStepIndex
    * passes it.
    */
   public static int levelIndex;
   public static Actor loadLayer;
   public static boolean layersReady;
   /**
    * Set by loadMenuPage: bit 1 runs the MenuScreen load steps, bit 2 runs the per-step
    * changeState work, and bit 4 runs resetRound.
    */
   public static byte layerFlags;
   public static int menuLoadPage;
   /**
    * Per sprite sheet, 1 when the parsed level uses it and -1 when not; loadSprites and
    * unloadLevel follow it.
    */
   public static short[] spriteUsed;
   /**
    * Per image archive entry, the sprite sheet that receives its image, or -1.
    */
   public static short[] imageSpriteIds;
   /**
    * Number of level objects. The count pass of parseLevel starts it at 3, so the three player
    * actors added later fit in activeEffects.
    */
   public static int effectCount;
   public static int activeCount;
   /**
    * Level objects kept in ascending depth order, which is the order drawObjects paints them in.
    */
   public static Actor[] activeEffects;
   public static byte[] levelData;
   /**
    * Map column and row held at the top-left cell of the tile ring buffer.
    */
   public static int bufferFirstColumn;
   public static int bufferFirstRow;
   /**
    * Ring slot (0 to 16) that holds bufferFirstColumn; ringRowOffset is the same for rows (0 to
    * 18).
    */
   public static int columnOffset;
   public static int ringRowOffset;
   /**
    * Tile index of every map cell of layer 0, row by row, tileMapWidth cells per row.
    */
   public static byte[] tileData;
   public static short mapWidth;
   public static short mapHeight;
   /**
    * False until updateCamera has run once for the loaded map. While false the camera jumps
    * straight to its target and updateView redraws the whole ring buffer.
    */
   public static boolean isFiring;
   /**
    * Off-screen ring buffer of 136 by 152 pixels, which is 17 by 19 tiles of 8 pixels.
    */
   public static Image backgroundImage;
   public static Graphics bufferGraphics;
   /**
    * Number of layers in the loaded tile map entry.
    */
   public static short imageCount;
   /**
    * Width in tiles of map layer 0; frameHeight is its height in tiles.
    */
   public static short tileMapWidth;
   public static short frameHeight;
   /**
    * Tile images by tile index; only tiles the map uses get an image.
    */
   public static Image[] frames;
   public static int currentMap;
   /**
    * Palette block used for the tileset; loadTileImages clamps it to the last block present.
    */
   public static int tilesetPalette;
   public static int cursorX;
   public static int cursorY;
   /**
    * Camera top-left in 10-bit fixed point; maxViewX and maxViewY bound it.
    */
   public static int viewX;
   public static int viewY;
   public static int maxViewX;
   public static int maxViewY;
   /**
    * Offset subtracted when drawing world objects. cameraY is viewY less 20 pixels, so world
    * drawing lands below the 20-pixel HUD strip.
    */
   public static int cameraX;
   public static int cameraY;
   /**
    * viewX and viewY in whole pixels.
    */
   public static int viewLeft;
   public static int viewTop;
   /**
    * Position the camera eases towards; anchorX and anchorY are the point it centres on, 64 and 70
    * pixels further on.
    */
   public static int targetX;
   public static int targetY;
   public static int anchorX;
   public static int anchorY;
   /**
    * Read cursor into chunkData for the private readByte.
    */
   public static int readPos;
   public static byte[] chunkData;
   /**
    * Per-cell 2-bit transform values of layer 0, or null when the layer has none.
    */
   public static byte[] tileTransforms;
   public static byte[] tileArchive;
   /**
    * Which tile indices layer 0 uses, so loadTileImages builds images only for those.
    */
   public static boolean[] tileUsed;
   /**
    * Number of tiles in the tileset, read in loadTileImages stage 0.
    */
   public static int dataOffset;
   /**
    * Bytes placed before every tile's own data when an image is built: a 33-byte block followed by
    * the chosen palette block. footer holds the 12 bytes placed after.
    */
   public static byte[] header;
   public static byte[] footer;
   public static int dataPos;
   /**
    * Offset from a player's base position to the result bubble over its character, set by
    * initMinigame.
    */
   public static int bubbleOffsetX;
   public static int bubbleOffsetY;
   /**
    * Symbol each reel showed when it stopped, 1 to 8, which then starts that player's turn.
    */
   public static int[] animFrames;
   /**
    * Reel still spinning for this player.
    */
   public static boolean[] playerActive;
   /**
    * Reel has stopped and lined up.
    */
   public static boolean[] playerDone;
   public static int[] baseX;
   public static int[] baseY;
   public static int doneTicks;
   public static int slotPanelX;
   public static int slotPanelY;
   public static int slotPanelHeight;
   public static int slotPanelWidth;
   public static int reelWidth;
   public static int reelHeight;
   public static int reelTop;
   public static int symbolHeight;
   /**
    * Pixels in one full turn of a reel: eight symbols of symbolHeight, each followed by a 6-pixel
    * gap.
    */
   public static int reelLength;
   /**
    * Scroll offset of each reel, kept within 0 to reelLength - 1.
    */
   public static int[] reelPositions;
   public static int[] reelSpeeds;
   public static int[] reelX;
   /**
    * Distance from the last symbol seen above the reel's middle line to that line; scrollColumns
    * subtracts it from the reel position when the reel stops.
    */
   public static int[] frameIndexes;
   /**
    * layoutTiles fills slots 1 to 8 with a shuffle of symbols 1 to 8.
    */
   public static byte[] reelSymbols;
   /**
    * Per reel, the draw positions and frames fillReel computes for the symbols visible this frame;
    * symbolCount holds how many there are.
    */
   public static int[][] symbolX;
   public static int[][] symbolY;
   public static int[][] symbolFrame;
   public static int[] symbolCount;
   public static int promptWidth;
   public static int specialSquare;
   /**
    * Id of the last message shown, or -1; blockedTimer holds the second id of a message pair, or
    * -1. updateSelection lays them out again.
    */
   public static int lastX;
   public static int blockedTimer;
   public static boolean groupHasCharacterZero;
   public static long lastEffectTime;
   /**
    * Text id shown above eventPlayer for one second after rollEvent, or -1.
    */
   public static int pendingHit;
   public static int eventPlayer;
   public static int groupCount;
   /**
    * Groups found by findGroups: indices 0 to 2 of each row list players, and index 3 holds the
    * member count.
    */
   public static int[][] groups;
   /**
    * Per player, how many other players share its cell; layoutActors offsets those with a count
    * above 0.
    */
   public static int[] blockedCounts;
   public static boolean fireHeld;
   public static int fireMode;
   /**
    * Option highlighted in the two-way choice, 1 or 2.
    */
   public static int fireStep;
   /**
    * Square under squareMarker, or -1 once the marker's animation has finished.
    */
   public static int selectedIndex;
   public static Actor squareMarker;
   /**
    * Set when a won story board leads to another board, so fire on the result screen loads that
    * board instead of opening the podium.
    */
   public static boolean pendingFire;
   /**
    * Players with the most and second most points, set by isBoardOver.
    */
   public static int firstPlayerIndex;
   public static int secondPlayerIndex;
   public static byte tutorialSeen;
   public static int pendingEvents;
   public static long frameDuration;
   /**
    * Player whose turn it is, 0 to 2; nextActorTurn raises it to 3 after the last player.
    */
   public static int activeActorIndex;
   /**
    * Board-game state number, changed through setState.
    */
   public static int currentState;
   /**
    * True in story play, false in free play.
    */
   public static boolean isPlaying;
   /**
    * Asks the next board load to start a new free-play board instead of restoring the saved one;
    * storyNewBoardPending does the same for story play.
    */
   public static boolean newBoardPending;
   public static byte storyNewBoardPending;
   /**
    * Board number; boardTable holds eight entries per board, and -1 means no board.
    */
   public static int boardIndex;
   public static int transitionMode;
   /**
    * Index in activeEffects of the first of the three slots that updateObjects re-sorts.
    */
   public static int playerEffectStart;
   public static Actor[] actors;
   /**
    * Board snapshot written by storeState: per player its x, y and 17 values (57 ints for three
    * players), then two values per house square, which leaves room for 25 house squares in the 107
    * ints.
    */
   public static int[] savedState;
   public static Actor cursorActor;
   public static byte firstRun;
   /**
    * Stack of pending board actions; entries are taken from the top, index actionCount - 1.
    */
   public static int actionCount;
   public static int[] actionTypes;
   public static Actor[] actionTargets;
   public static int[] actionArgs;
   /**
    * Inverse of rankedPlayers: the place of each player.
    */
   public static int[] playerPlaces;
   public static int queueCount;
   public static Actor[] queueHouses;
   public static int[][] queuePlayers;
   /**
    * Per player, how many players stand on the same house piece, itself included; 0 when it is not
    * on a house.
    */
   public static int[] sharedCounts;
   public static Actor[] occupiedPieces;
   /**
    * How often each of the four minigames was picked, so pickLeastPicked favours the rarest.
    */
   public static int[] pickCounts;
   public static int pathStartX;
   public static int pathStartY;
   /**
    * Number of board squares along the path, one per 16 pixels of path length.
    */
   public static int squareCount;
   /**
    * Per square: node flags 1 to 16 and 0x800, 0x40 for a plain marked square, and direction bits
    * 0x8000 to 0x80000.
    */
   public static int[] squareFlags;
   public static Actor[] squarePieces;
   public static int[] squareX;
   public static int[] squareY;
   public static int diagonalCount;
   public static boolean diagonalPending;
   /**
    * Path nodes read from the level, kept only while buildBoard runs.
    */
   public static int nodeCount;
   public static int[] nodeX;
   public static int[] nodeY;
   public static int[] nodeFlags;
   public static Actor[] nodePieces;
   public static boolean hasPendingSound;
   /**
    * Page counter of the intro and tutorial texts, 0 to 8.
    */
   public static int missCount;
   public static int rivalCharacter;
   public static int labelY;
   public static int highlightCell;
   public static Actor[] tutorialMarkers;
   public static int choiceTextId;
   public static int[] cursorPos;
   /**
    * Option picked in the choice state, 1 to choiceCount.
    */
   public static int choiceIndex;
   public static int choiceCount;
   /**
    * Text ids in pairs per option: choiceTable[(i - 1) * 2] and the entry after it.
    */
   public static int[] choiceTable;
   public static int phaseType;
   public static boolean actionAnimDone;
   public static boolean actionAnimHalfway;
   public static Actor actionSprite;
   public static int secondOptionY;
   public static int firstOptionY;
   /**
    * State that transition state 18 moves to after its two saving frames; saveState writes it
    * first.
    */
   public static int menuHeight;
   public static int itemCount;
   public static int cheatPlayer0Squares;
   public static int cheatPlayer1Squares;
   public static int cheatPlayer2Squares;
   /**
    * -1 unless the Cheat-WinMinigame property is set; any other value lets the '9' key finish a
    * minigame with places 0, 1, 2.
    */
   public static int cheatWinMinigame;
   /**
    * Offsets for players that share a cell, used in turn: 4 pixels left, 4 right, then 8 down.
    */
   public static int[] dirDx;
   public static int[] dirDy;
   /**
    * Eight ints per board: entry 0 is the map number and entry 7 the text shown after winning it
    * in story play.
    */
   public static int[] boardTable;
   /**
    * Pairs per object slot: sprite sheet index, then image archive entry; each level object names
    * a pair by its slot.
    */
   public static short[] emptyShorts;
   /**
    * Intro text per rival character 1 to 4, written into keySequence[1].
    */
   public static int[] rivalIntroTexts;
   /**
    * Text ids of the eight intro pages.
    */
   public static int[] keySequence;
   /**
    * Tutorial pages in pairs: text id, then the squareFlags mask whose first matching square is
    * highlighted.
    */
   public static int[] bonusX;
   /**
    * Triples of square mask, hint text id and shown flag; the flag is set once the hint has been
    * shown.
    */
   public static int[] bonusY;
   /**
    * Text ids of the choice on squares flagged 2; keyCodesB serves squares flagged 8.
    */
   public static int[] keyCodesA;
   public static int[] keyCodesB;
   public static Sprite playerCharacterSheet;
   public static GameState playerCharacterImage;
   public static GameState rivalCharacterImage;
   /**
    * Places still open when rankedPlayers is filled from the back; choicesMade counts places taken
    * from the front.
    */
   public static int choicesLeft;
   public static int choicesMade;
   /**
    * Frames left in the panel opening animation; panels grow while it is above 0.
    */
   public static int countdown;
   public static byte panelOpenMode;
   public static boolean isMultiplayer;
   /**
    * Frames to wait before the minigame clock counts down.
    */
   public static int deathAnim;
   /**
    * Current minigame, 0 to 3, or -1 when none is loaded.
    */
   public static int playerState;
   /**
    * Bit per minigame whose instructions phase has run.
    */
   public static long instructionsSeenMask;
   /**
    * Minigame phase: 1 and 2 run only before the first play of a minigame, 3 is the countdown, 4
    * play, 5 results and 6 a pending notice.
    */
   public static int minigameState;
   /**
    * Number of sprite sheets the current minigame loads; minigameSheetIds and slotParams give the
    * sheet and image entry for each.
    */
   public static int       slotCount;
   public static int[] minigameSheetIds;
   public static int[] slotParams;
   /**
    * Player was saved this round by spending a life, so it cannot spend another.
    */
   public static boolean[] savedByLife;
   public static Actor[] minigameActors;
   public static Actor[] eyeSprites;
   public static int difficulty;
   public static int blendMode;
   public static long timeLeftMillis;
   /**
    * Milliseconds until the remaining places are filled in by the computer, or -1 when off.
    */
   public static long delayTimer;
   public static boolean gameOverFlag;
   /**
    * Countdown before play, starting at 3999 ms; -1 when finished.
    */
   public static long countdownTimer;
   public static Actor introSprite;
   /**
    * Y coordinate of the countdown digit; during each second it moves from near the top down to
    * 80.
    */
   public static int progressWidth;
   public static Image backBuffer;
   public static Graphics buffer;
   public static int hudRight;
   public static int hudLeft;
   public static int hudTop;
   public static int hudX;
   public static int hudY;
   public static int hudWidth;
   /**
    * Offsets of the two number anchors inside the HUD icon frame, taken from points 0 and 1 of
    * frame 34; hudLeft and hudTop are the other pair.
    */
   public static int bonusX2;
   public static int bonusY2;
   /**
    * Widths of digit frames 0 to 9 of sheet 19, then of the minus and plus frames at 10 and 11.
    */
   public static int[] digitWidths;
   public static Actor[] counterSprites;
   /**
    * Per player, two change values shown blinking in the HUD, cleared when their timer in
    * bonusTimers falls below one second.
    */
   public static short[][] hudChanges;
   public static int[][] bonusTimers;
   /**
    * Result rows revealed so far, 0 to 3; fillStep is the fill progress of the row being revealed,
    * 0 to 15.
    */
   public static int livesLeft;
   public static int fillStep;
   /**
    * Effect slots shown on the result screen, -1 for none.
    */
   public static int choiceA;
   public static int choiceB;
   public static int choiceC;
   public static int headerEffect;
   public static boolean levelCompleteFlag;
   /**
    * Bit per minigame that has been played in multiplayer; isMinigameUnlocked tests it.
    */
   public static int choiceMask;
   /**
    * Board number that the next board load uses.
    */
   public static int cachedScore;
   /**
    * Next story board, 0 to 2; freePlayBoard is the free-play board.
    */
   public static byte storyBoard;
   public static byte freePlayBoard;
   public static byte storyInProgress;
   public static byte freePlayInProgress;
   /**
    * Whole HUD needs redrawing; dirtyFlags marks single player panels.
    */
   public static boolean dirty;
   public static boolean[] dirtyFlags;
   /**
    * Index into extraInts for the message panel colour, 0 to 5.
    */
   public static int bonusIndex;
   public static int[] previousCounts;
   /**
    * Player at each place, first place at index 0.
    */
   public static int[] rankedPlayers;
   /**
    * Character chosen by each player; character 0 uses sheet 7, the others sheet 8.
    */
   public static int[] colorSlots;
   /**
    * Four ints per character: sprite sheet index at +0 and palette at +2.
    */
   public static final int[] charTable;
   public static int[] extraInts;
   public static int digitRest;
   public static int digitIndex;
   public static char[] digitChars;
   public static boolean musicOn;
   public static int textWidth;
   public static int[] entryHeights;
   /**
    * Eighteen progress counters that showNotice compares with thresholds.
    */
   public static short[] cookies;
   /**
    * Per notice: 0 locked, 1 unlocked and waiting to be shown, 2 shown.
    */
   public static byte[] slotStates;
   /**
    * Notice being shown, or -1.
    */
   public static byte houseKind;
   public static Actor hudSprite;
   /**
    * -2 normally; -1 when the unlock property is set, which lets the '9' key walk through every
    * notice, and it counts up during that walk.
    */
   public static int achievementFlag;
   public static short[] thresholds;
   public static byte[] entryIcons;
   public static boolean[] enabledFlags;

   /**
    * GameCanvas with key events not suppressed, so keyPressed and keyReleased are called.
    */
   public PacmanCanvas() {
      super(false);
   }


   /**
    * Only records the prefix and table; the chunk file opens later, when selectEntry or loadEntry
    * sees currentChunk at -1.
    */
   public static void openArchive(String prefix, int unusedParam, int[] offsets) {
      resourcePrefix = prefix;
      entryOffsets   = offsets;
      currentChunk      = -1;
   }

   /**
    * Drops the tables and the stream, ignoring close errors. Resetting currentChunk makes the next
    * selectEntry open a file again.
    */
   public static void closeArchive() {
      entryPositions = null;
      entrySizes = null;

      try {
         archiveStream.close();
      } catch (Exception e) {
      }

      archiveStream = null;
      System.gc();
      currentChunk = -1;
   }

   // Positions the archive stream at the start of the given entry, opening the
   // chunk file that holds it and reading its size table when needed.
   public static boolean selectEntry(int pos) {
      try {
         int target = -1;

         // Finds the chunk whose range holds pos. With spriteOffsets {0, 2, 3, ...}, pos 1 lies in
         // chunk 0 and pos 2 in chunk 1. A pos outside the table leaves target at -1, which fails
         // further down and returns false.
         for(int i = 0; i < entryOffsets.length - 1; ++i) {
            if (pos >= entryOffsets[i] && pos < entryOffsets[i + 1]) {
               target = i;
               break;
            }
         }

         if (currentChunk != target) {
            currentChunk = target;
            // A chunk file begins with one little-endian int size per entry, so entry data starts
            // 4 * chunkEntryCount bytes in.
            chunkEntryCount = entryOffsets[target + 1] - entryOffsets[target];
            entryPositions = new int[chunkEntryCount];
            entrySizes = new int[chunkEntryCount];
            chunkFileName = new StringBuffer().append(resourcePrefix).append(currentChunk).toString();
            if (archiveStream != null) {
               archiveStream.close();
               archiveStream = null;
            }

            archiveStream = openResource(chunkFileName);
            pending = 4 * chunkEntryCount;
            entryPositions[0] = pending;

            for(int i = 0; i < chunkEntryCount; ++i) {
               entrySizes[i] = readLittleEndianInt(archiveStream);
            }

            // Prefix sums of the sizes: two entries of sizes 10 and 20 start at 8 and 18.
            for(int i = 1; i < chunkEntryCount; ++i) {
               entryPositions[i] = entryPositions[i - 1] + entrySizes[i - 1];
            }
         }

         // Turns the global pos into an index within the chunk.
         target = pos - entryOffsets[currentChunk];
         // The stream only moves forward: a later entry is reached by skipping, an earlier one by
         // reopening the file and skipping from its start.
         if (entryPositions[target] > pending) {
            archiveStream.skipBytes(entryPositions[target] - pending);
         } else if (entryPositions[target] < pending) {
            archiveStream.close();
            archiveStream = openResource(chunkFileName);
            archiveStream.skipBytes(entryPositions[target]);
         }

         // The stream now sits at the entry start, which the read helpers advance from.
         pending = entryPositions[target];
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Returns 0 on an I/O error; pending is advanced so selectEntry stays in step with the stream.
    */
   public static byte readByte() {
      try {
         byte v = (byte)archiveStream.read();
         ++pending;
         return v;
      } catch (IOException e) {
         return 0;
      }
   }

   public static short readUnsignedByte() {
      try {
         short v = (short)(archiveStream.read() & 0xFF);
         ++pending;
         return v;
      } catch (IOException e) {
         return 0;
      }
   }

   /**
    * Little-endian, low byte first.
    */
   public static short readShort() {
      try {
         short v = (short)((archiveStream.read() & 0xFF) + ((archiveStream.read() & 0xFF) << 8));
         pending += 2;
         return v;
      } catch (IOException e) {
         return 0;
      }
   }

   public static int readInt() {
      try {
         int v = (archiveStream.read() & 0xFF)
            + ((archiveStream.read() & 0xFF) << 8)
            + ((archiveStream.read() & 0xFF) << 16)
            + ((archiveStream.read() & 0xFF) << 24);
         pending += 4;
         return v;
      } catch (IOException e) {
         return 0;
      }
   }

   /**
    * Returns null on an I/O error.
    */
   public static byte[] readBytes(int count) {
      try {
         byte[] b = new byte[count];
         archiveStream.readFully(b);
         pending += count;
         return b;
      } catch (IOException e) {
         return null;
      }
   }

   // Reads a whole archive entry into memory.
   public static byte[] loadEntry(int pos) {
      try {
         int target = -1;

         for(int i = 0; i < entryOffsets.length - 1; ++i) {
            if (pos >= entryOffsets[i] && pos < entryOffsets[i + 1]) {
               target = i;
               break;
            }
         }

         if (currentChunk != target) {
            currentChunk = target;
            chunkEntryCount = entryOffsets[target + 1] - entryOffsets[target];
            entryPositions = new int[chunkEntryCount];
            entrySizes = new int[chunkEntryCount];
            chunkFileName = new StringBuffer().append(resourcePrefix).append(currentChunk).toString();
            if (archiveStream != null) {
               archiveStream.close();
               archiveStream = null;
            }

            archiveStream = openResource(chunkFileName);
            pending = 4 * chunkEntryCount;
            entryPositions[0] = pending;

            for(int i = 0; i < chunkEntryCount; ++i) {
               entrySizes[i] = readLittleEndianInt(archiveStream);
            }

            for(int i = 1; i < chunkEntryCount; ++i) {
               entryPositions[i] = entryPositions[i - 1] + entrySizes[i - 1];
            }
         }

         target = pos - entryOffsets[currentChunk];
         if (entryPositions[target] > pending) {
            archiveStream.skipBytes(entryPositions[target] - pending);
         } else if (entryPositions[target] < pending) {
            archiveStream.close();
            archiveStream = openResource(chunkFileName);
            archiveStream.skipBytes(entryPositions[target]);
         }

         // The entry size comes from the chunk's size table.
         byte[] data = new byte[entrySizes[target]];
         archiveStream.readFully(data);
         // Records where the stream stopped, the end of the entry.
         pending = entryPositions[target] + data.length;
         return data;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   private static short unsignedByteAt(byte[] data, int offset) {
      return (short)(data[offset] & 255);
   }

   /**
    * Little-endian signed 16-bit value.
    */
   private static short shortAt(byte[] data, int offset) {
      return (short)((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
   }

   // Big-endian unsigned 16-bit value.
   public static int unsignedShortAt(byte[] data, int offset) {
      return ((data[offset + 1] & 255) + ((data[offset] & 255) << 8)) & 65535;
   }

   /**
    * Reads from the stream without moving pending, so the caller sets pending itself.
    */
   private static int readLittleEndianInt(InputStream stream) {
      try {
         return (stream.read() & 255)
            + ((stream.read() & 255) << 8)
            + ((stream.read() & 255) << 16)
            + ((stream.read() & 255) << 24);
      } catch (IOException e) {
         return 0;
      }
   }

   /**
    * Builds the mask of every bit whose row lists key; a code listed in several rows sets several
    * bits.
    */
   private static long keyMask(int key) {
      long mask = 0L;

      for(int i = 0; i < bitKeyCodes.length; ++i) {
         for(int j = 0; j < bitKeyCodes[i].length; ++j) {
            if (bitKeyCodes[i][j] == key) {
               mask |= 1L << i;
            }
         }
      }

      return mask;
   }

   private static void releaseKey(int key) {
      long mask;
      if ((mask = keyMask(key)) == 0L) {
         return;
      }
      keysPressedFrame &= ~mask;
      elapsedTime |= mask;
   }

   /**
    * Key events arrive outside the game loop and only set bits that the loop reads each frame.
    */
   public final void keyPressed(int keyCode) {
      pressKey(keyCode);
   }


   private static void pressKey(int keyCode) {
      if (keyCode == 0) {
         return;
      }
      long mask;
      if ((mask = keyMask(keyCode)) == 0L) {
         return;
      }

      // While paused, the only effect of a key is that bit 5 (the '5' key) resumes; other presses
      // are dropped and never reach the masks.
      if ((runFlags & 2) == 2) {
         if ((mask & selectMask(32L, 32L)) != 0L) {
            resume();
         }
         return;
      }

      // Digit keys build up an 8-digit code that unlocks extra flags.
      if (codeEntryEnabled && (mask >= 1L) && (mask <= 512L)) {
         // Shifts in the new digit: bitIndex(mask) - bitIndex(1L) is the digit itself. The modulus
         // keeps the last eight digits, so typing 9 then 1 after 12345678 gives 34567891. When the
         // value matches one of two fixed codes, a cheatFlags bit is set and the entry starts
         // over.
         chordValue *= 10;
         chordValue += bitIndex(mask) - bitIndex(1L);
         chordValue %= chordModulus;
         switch (chordValue) {
            case 12378912:
               cheatFlags |= 1;
               chordValue = 0;
               break;
            case 79797979:
               cheatFlags |= 2;
               chordValue = 0;
               break;
            default:
               break;
         }
      }

      // The press shows in the held mask until release and in frameTime until the next frame.
      keysPressedFrame |= mask;
      frameTime |= mask;
   }

   private static boolean hasCheatFlag(int flag) {
      if ((cheatFlags & flag) != 0) {
         return true;
      }
      return false;
   }


   public final void keyReleased(int keyCode) {
      releaseKey(keyCode);
   }


   /**
    * Runs once per frame after keysHeld has been refilled. A key pressed again within 5 frames of
    * its last press is marked double-tapped, and its tick then drops to 0 so a third press does
    * not count as another double tap straight away.
    */
   private static void checkDoubleTaps() {
      for(int i = 0; i < keyCount; ++i) {
         long bit = 1L << i;
         if ((keysHeld & bit) != 0L) {
            if (phase - lastPressTicks[i] < 5L) {
               keysDoubleTapped |= bit;
            }

            lastPressTicks[i] = (phase - lastPressTicks[i]) < 5L ? 0L : phase;
         }
      }
   }

   /**
    * Allocates one tick per key row and enables digit code entry.
    */
   private static void initKeys() {
      keyCount = bitKeyCodes.length;
      lastPressTicks = new long[keyCount];
      codeEntryEnabled = true;
      chordModulus = 1;
      cheatFlags = 0;
      chordValue = 0;

      for(int i = 0; i < 8; ++i) {
         chordModulus *= 10;
      }
   }

   private static void updateKeyTimers() {
      // A new press this frame, or 200 ms since the last repeat, copies the held keys into
      // keysRepeated, which gives about five repeats a second.
      if (frameTime != 0L || System.currentTimeMillis() - lastRepeatTime > 200L) {
         keysRepeated |= keysPressedFrame;
         lastRepeatTime = System.currentTimeMillis();
      }

      // While the countdown runs, every mask is emptied each frame so keys already down are not
      // acted on.
      if (resetCountdown > 0) {
         resetCountdown--;
         keysPressedFrame = 0L;
         frameTime = 0L;
         elapsedTime = 0L;
         if (resetCountdown == 0) {
            clearAllKeys();
         }
      }
   }

   /**
    * Runs after each update, so keysHeld, keysRepeated and keysDoubleTapped are seen by one update
    * only.
    */
   private static void clearKeyState() {
      keysHeld = 0L;
      keysRepeated = 0L;
      keysDoubleTapped = 0L;
      long bits = keysMaskSaved;

      for(int i = 0; i < 32; ++i) {
         if ((bits & 1L) != 0L) {
            for(int j = 0; j < bitKeyCodes[i].length; ++j) {
               releaseKey(bitKeyCodes[i][j]);
            }
         }

         bits >>= 1;
      }
   }

   /**
    * Also restarts the repeat timer so no repeat fires at once; keysDoubleTapped is left as it is.
    */
   private static void clearAllKeys() {
      frameTime = 0;
      keysHeld = 0;
      elapsedTime = 0;
      keysPressedFrame = 0;
      keysRepeated = 0;
      lastRepeatTime = System.currentTimeMillis();
   }

   /**
    * Bit number of a single-bit mask, or Integer.MIN_VALUE when the mask has no bit or several.
    */
   private static int bitIndex(long mask) {
      for(int i = 0; i < bitKeyCodes.length; ++i) {
         if (1L << i == mask) {
            return i;
         }
      }

      return Integer.MIN_VALUE;
   }

   /**
    * True when any key of the mask went down during the previous frame interval, so a press is
    * seen once.
    */
   public static boolean isJustPressed(long bit, long patch) {
      return delay == 1 ? ((keysHeld & patch) != 0L) : ((keysHeld & bit) != 0L);
   }

   /**
    * Tests keys currently held, so it stays true on every frame until release unless setHoldFrames
    * wipes the state.
    */
   public static boolean isDown(long bit, long patch) {
      return delay == 1 ? ((keysPressedFrame & patch) != 0L) : ((keysPressedFrame & bit) != 0L);
   }

   public static boolean isRepeated(long bit, long patch) {
      return delay == 1 ? ((keysRepeated & patch) != 0L) : ((keysRepeated & bit) != 0L);
   }

   private static long selectMask(long bit, long patch) {
      return delay == 1 ? patch : bit;
   }

   /**
    * Wipes key state now and for the next frames updates, keeping the larger count, so a key still
    * held from one screen does not act on the next. Example: setHoldFrames(3) drops all input for
    * three frames.
    */
   public static void setHoldFrames(int frames) {
      if (resetCountdown < frames) {
         resetCountdown = frames;
      }

      keysPressedFrame = 0L;
      frameTime = 0L;
      keysHeld = 0L;
      elapsedTime = 0L;
   }

   /**
    * Sets the static instance that the static paint helpers flush through. unloadResources clears
    * bit 4 right after it is set, so pausing stays off until startup loading finishes.
    */
   public PacmanCanvas(pacmanparty game, Display display) {
      super(false);
      PacmanCanvas.game = game;
      instance = this;
      TextRenderer.init();
      random = new Random();
      setFullScreenMode(true);
      screenGraphics = getGraphics();
      initKeys();
      clearAllKeys();
      updateFrameTime();
      runFlags |= 4;

      unloadResources();
   }


   /**
    * Resets the frame clock after long work such as loading, so the next frame's delta does not
    * include it; returns the time since the previous reset.
    */
   public static long updateFrameTime() {
      currentTime = System.currentTimeMillis();
      long delta = currentTime - baseTime;
      baseTime = currentTime;
      return delta;
   }


   static {
      // Entry offset tables of the sprite, image, tileset and level archives, opened with prefixes
      // "s", "i", "t" and "l"; see selectEntry for how they map entries to chunk files.
      int[] shortSequence = new int[]{0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 12, 13, 14, 15, 17, 18, 19, 20, 21};
      int[] longSequence = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 13, 14, 15, 16, 18, 19, 20, 21, 22};
      int[] quad = new int[]{0, 1, 2, 3};
      int[] range = new int[]{0, 6};
      TextRenderer.spriteOffsets = shortSequence;
      TextRenderer.imageOffsets = longSequence;
      TextRenderer.labelD = quad;
      TextRenderer.labelE = range;
      useAltMask = true;
      baseTime = 0L;
      runFlags = 1;
      screenGraphics = null;
      suppressPaint = 0;
      sineTable = new short[]{};
      spriteUsed = new short[21];
      imageSpriteIds = new short[22];
      animFrames = new int[3];
      playerActive = new boolean[3];
      playerDone = new boolean[3];
      baseX = new int[3];
      baseY = new int[3];
      reelPositions = new int[3];
      reelSpeeds = new int[3];
      reelX = new int[3];
      frameIndexes = new int[3];
      reelSymbols = new byte[10];
      symbolX = new int[3][7];
      symbolY = new int[3][7];
      symbolFrame = new int[3][7];
      symbolCount = new int[3];
      groups = new int[3][4];
      blockedCounts = new int[3];
      boardIndex = -1;
      actors = new Actor[3];
      // 57 ints for the three players plus two per house square.
      savedState = new int[107];
      actionTypes = new int[18];
      actionTargets = new Actor[18];
      actionArgs = new int[18];
      playerPlaces = new int[3];
      queueHouses = new Actor[3];
      queuePlayers = new int[3][3];
      sharedCounts = new int[3];
      occupiedPieces = new Actor[3];
      pickCounts = new int[4];
      tutorialMarkers = new Actor[3];
      cursorPos = new int[2];
      dirDx = new int[]{-4, 4, 0};
      dirDy = new int[]{0, 0, 8};
      boardTable = new int[]{0, 0, 0, 0, 0, 0, 0, 40, 1, 0, 0, 0, 0, 0, 0, 41, 2, 0, 0, 0, 0, 0, 0, 42};
      // Used by parseLevel: slot 0 is sheet 2 with image entry 3, slot 1 is sheet 3 with image
      // entry 4.
      emptyShorts = new short[]{2, 3, 3, 4};
      rivalIntroTexts = new int[]{70, 71, 72, 73};
      keySequence = new int[]{60, 61, 62, 63, 64, 65, 66, 67};
      // Eight tutorial pages of text id and square mask.
      bonusX = new int[]{26, 0, 27, 4, 28, 1, 29, 2, 30, 8, 31, 16, 32, 0, 33, 0};
      // Five hints of square mask, text id and a shown flag that starts at 0.
      bonusY = new int[]{1, 34, 0, 2, 35, 0, 8, 36, 0, 16, 37, 0, 4, 38, 0};
      keyCodesA = new int[]{54, 55, 56, 57, 58, 59};
      keyCodesB = new int[]{46, 47, 48, 49, 50, 51, 52, 53};
      minigameSheetIds = new int[10];
      slotParams = new int[10];
      savedByLife = new boolean[3];
      counterSprites = new Actor[3];
      hudChanges = new short[3][2];
      bonusTimers = new int[3][2];
      previousCounts = new int[3];
      rankedPlayers = new int[]{0, 0, 0};
      colorSlots = new int[]{0, 1, 2};
      charTable = new int[]{7, 0, 0, 0, 8, 0, 1, 1, 8, 0, 2, 2, 8, 0, 3, 3, 8, 0, 4, 4};
      extraInts = new int[]{-1259611263, -1266595062, -1270077420, -863941878, -1262124969, -1268000130};
      // Table read by splitLastDigit.
      digitChars = new char[]{0, 1, 2, 2, 3, 3, 4, 5, 5, 6, 7, 7, 8, 8, 9, 0};
      entryHeights = new int[26];
      // One threshold per notice, compared in showNotice.
      thresholds = new short[]{1, 10, 1, 10, 1, 1, 4, 4, 3, 3, 10, 50, 5, 30, 1, 5, 1, 5, 1, 10, 50, 3, 1, 2, 4, 1, 1, 2, 4};
      entryIcons = new byte[]{0, 1, 0, 1, 2, 2, 1, 2, 1, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 1, 2, 0, 0, 0, 2};
      enabledFlags = new boolean[]{true, true, true, true, false, false, true, true, true, true, true, true,
         true, true, true, true, true, true, true, true, true, false, false, false, false, false, false, false, false};
   }

	/**
	 * Stops the loop and ends the MIDlet; any failure is ignored.
	 */
	public static void exitApp()
	{
		try
		{
			stopGameLoop();
			game.notifyDestroyed();
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Loads name from the root of the JAR through the class pacmanparty; a missing file throws
	 * IOException naming the path.
	 */
	public static DataInputStream openResource(String name) throws Exception
	{
		String path = "/" + name;
		InputStream stream;
		if ((stream = Class.forName("pacmanparty").getResourceAsStream(path)) == null)
		{
			throw new IOException("File not found: " + path);
		}
		return new DataInputStream(stream);
	}

	public static boolean isPortrait()
	{
		if (landscapeMode == 0)
		{
			return true;
		}
		return false;
	}

	private static void paintFrame(Graphics g)
	{
		// Nothing is drawn while TextRenderer reports that the application is exiting.
		if (TextRenderer.isExiting())
			return;
		// Overlay takes precedence over the pause screen, which takes precedence over the per-mode
		// drawing; suppressPaint of 1 draws nothing.
		if (suppressPaint == 1)
		{
			return;
		}
		else if (TextRenderer.overlayTextId != 0)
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

	/**
	 * The game loop: one pass per frame while bit 1 of runFlags is set.
	 */
	public final void run()
	{
		while ((runFlags & 1) == 1)
		{
			phase++;
			try
			{
				if (TextRenderer.isExiting())
				{
					exitApp();
					return;
				}
				// Paused: redraw the pause screen about ten times a second and skip all updates.
				if ((runFlags & 2) == 2)
				{
					Thread.sleep(100);
					paintFrame(screenGraphics);
					instance.flushGraphics();
					continue;
				}
			}
			catch (Exception e) {}
			// baseTime of 0 marks the first frame, whose delta is then 0.
			currentTime = System.currentTimeMillis();
			if (baseTime == 0)
				baseTime = currentTime;
			long deltaTime = currentTime - baseTime;
			// Bit 4 must be set (after a load step completes) before a frame gap longer than
			// pauseGapMs can pause the game; a value of 0 or less disables this check.
			if (pauseGapMs > 0 && (runFlags & 4) == 4 && deltaTime > pauseGapMs)
			{
				pauseGame();
			}
			// Frames shorter than 100 ms sleep out the rest. If the clock moves a second or more
			// during the sleep, the earlier time is kept so the jump is not counted.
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
					if (ct - currentTime < 1000)
						currentTime = ct;
					deltaTime = currentTime - baseTime;
				}
			}
			// Caps the delta at 4 seconds so a stall cannot push timers too far in one frame.
			if (deltaTime > 4000)
			{
				deltaTime = 4000;
			}
			// updateKeyTimers reads this frame's frameTime, so it must run before frameTime is
			// moved into keysHeld below.
			updateKeyTimers();
			baseTime = currentTime;
			// The previous frame's value is kept in keysHeld before frameTime is reset for
			// checkDoubleTaps.
			keysHeld = frameTime;
			frameTime = 0;
			checkDoubleTaps();
			elapsedTime = 0;
			// A text overlay takes over updates; otherwise the mode update runs unless the game is
			// paused.
			if (TextRenderer.overlayTextId != 0)
			{
				TextRenderer.updateOverlay();
			}
			else if ((runFlags & 2) != 2)
			{
				updateState(deltaTime);
			}
			// Clears the one-frame masks after the update has used them.
			clearKeyState();
			// With bit 8 set, the loop waits here until the pause bit is set.
			if ((runFlags & 8) == 8)
			{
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
			// Paints only if the update did not stop the loop.
			if ((runFlags & 1) == 1)
			{
				paintFrame(screenGraphics);
				instance.flushGraphics();
			}
		}
	}

	/**
	 * With a positive pauseGapMs, pausing is left to the gap check in run.
	 */
	public final void hideNotify()
	{
		if (pauseGapMs <= 0)
		{
			pauseGame();
		}
	}

	/**
	 * Clears key state in every case, but pauses only when loading has finished (bit 4),
	 * TextRenderer allows it, the loop is running, not already paused and bit 8 is clear.
	 */
	public static void pauseGame()
	{
		clearAllKeys();
		if ((runFlags & 4) == 4 && TextRenderer.pauseAllowed)
		{
			if ((runFlags & 1) == 1 && (runFlags & 2) != 2 && (runFlags & 8) != 8)
			{
				runFlags |= 2;
				TextRenderer.onPause();
			}
		}
	}

	/**
	 * Setting runFlags to 1 and then adding 4 clears the pause bit and bit 8. Cached data is
	 * freed, and the frame clock is reset so the paused time is not one long delta.
	 */
	public static void resume()
	{
		if ((runFlags & 2) == 2)
		{
			clearAllKeys();
			System.gc();
			TextRenderer.releaseCache();
			System.gc();
			TextRenderer.onResume();
			runFlags = 1;
			runFlags |= 4;
			updateFrameTime();
			clearAllKeys();
		}
	}

	/**
	 * Clearing runFlags ends run after its current pass; sounds stop first when enabled.
	 */
	public static void stopGameLoop()
	{
		if ((runFlags & 1) == 1)
		{
			if (TextRenderer.soundEnabled)
			{
				TextRenderer.stopSounds();
			}
			runFlags = 0;
		}
	}

	/**
	 * Paints and flushes from the calling thread, outside the normal frame.
	 */
	public static void repaintScreen()
	{
		paintFrame(screenGraphics);
		instance.flushGraphics();
	}

	/**
	 * cosine(a) is sine(90 - a).
	 */
	public static final int cosine(int angle)
	{
		return sine(90 - angle);
	}

	// The table holds one quarter wave in 2-degree steps; the other quarters are mirrored from it.
	public static int sine(int angle)
	{
		// Brings any angle into 0..359; Java's % keeps the sign, so -30 becomes 330.
		int idx = angle % 360;
		if (idx < 0)
		{
			idx += 360;
		}
		// Example: 120 degrees is 30 past 90 and is read at index (90 - 30) / 2 = 30, the same as
		// 60 degrees.
		if (idx < 90)
		{
			return sineTable[idx / 2];
		}
		else if (idx < 180)
		{
			idx -= 90;
			return sineTable[(90 - idx) / 2];
		}
		else if (idx < 270)
		{
			idx -= 180;
			return -sineTable[idx / 2];
		}
		idx -= 270;
		return -sineTable[(90 - idx) / 2];
	}

	/**
	 * Marks fonts and language as not loaded so load steps 0 and 14 load them, and clears bit 4 so
	 * the game cannot pause during loading.
	 */
	private static void unloadResources()
	{
		fontsLoaded = false;
		languageLoaded = false;
		MenuScreen.timerFrames = -1;
		runFlags &= ~4;
	}

	/**
	 * Frame update: advance the effects and the menu timer, do the work of gameMode, then apply
	 * any mode change asked for during it.
	 */
	private static void updateState(long deltaTime)
	{
		stopEffects();
		MenuScreen.tickTimer();
		switch (gameMode)
		{
			// Mode 0 only starts the first load; trialMode is set when the MIDlet-Vendor property
			// matches a fixed vendor name.
			case 0:
				setNextState(10);
				trialMode = game.getAppProperty("MIDlet-Vendor").trim().equals("Acme Interactive Corp.");
				break;
			case 10:
				// One startup load step per frame; after the last one, pausing is allowed and the
				// menu starts.
				if (loadStep())
				{
					runFlags |= 4;
					MenuScreen.update();
				}
				break;
			case 20:
				MenuScreen.updateSplash(deltaTime);
				break;
			case 30:
				MenuScreen.updateLogo(deltaTime);
				break;
			case 40:
				MenuScreen.updateTitle();
				break;
			case 45:
				finishLoad();
				break;
			case 48:
				// Runs all remaining steps in one frame: in mode 48 loadStepSkip returns true once
				// advanceLoadStep passes levelIndex.
				boolean skip = false;
				while (!skip)
				{
					skip = loadStepSkip(0);
				}
				if (MenuScreen.historyIds[0] != -1)
				{
					MenuScreen.handleAction(2);
				}
				else
				{
					MenuScreen.refreshView();
				}
				break;
			case 50:
				MenuScreen.handleInput();
				break;
			case 55:
				MenuScreen.tryAdvance();
				break;
			case 60:
				// One level load step per frame; the board mode starts after the last one.
				if (handlePhase())
				{
					setNextState(80);
				}
				break;
			case 70:
				// Minigame assets load one step per frame. Then a minigame whose instructions have
				// not run starts at state 1, and one played before goes straight to the countdown,
				// state 3.
				if (loadNext())
				{
					setNextState(90);
					if (isUnlocked())
					{
						setMinigameState(1);
					}
					else
					{
						resetGame(false);
						setMinigameState(3);
					}
				}
				break;
			case 80:
				updateGame();
				MenuScreen.checkTimerKey();
				updateTimers(deltaTime);
				break;
			case 90:
				updateMinigameMode(deltaTime);
				MenuScreen.checkTimerKey();
				break;
			case 95:
				checkUprightKey();
				break;
			case 100:
				exitApp();
				break;
		}
		changeState();
	}

	/**
	 * Only records the request for changeState. Asking for the current mode does nothing, and the
	 * last request in a frame wins.
	 */
	public static void setNextState(int f)
	{
		if (f != gameMode)
			nextMode = f;
	}

	/**
	 * Returns at once when no change is pending.
	 */
	public static void changeState()
	{
		if (nextMode == gameMode)
			return;
		// previousMode holds the mode being left and the entry action for the new mode runs once.
		previousMode = gameMode;
		gameMode = nextMode;
		switch (gameMode)
		{
			// startLoad also calls setNextState with this mode, which is already current, so no
			// second change follows.
			case 10:
				// Startup loading has levelIndex 36, so it runs 37 steps, 0 to 36.
				startLoad(10, 36);
				break;
			case 20:
				MenuScreen.initSplash();
				updateFrameTime();
				clearAllKeys();
				break;
			case 30:
				MenuScreen.loadLogo();
				updateFrameTime();
				clearAllKeys();
				break;
			case 40:
				MenuScreen.initTitle();
				updateFrameTime();
				clearAllKeys();
				break;
			case 45:
				startLoad(45, 11);
				break;
			case 48:
				startLoad(48, 20);
				break;
			case 50:
				MenuScreen.layoutScreen();
				if (MenuScreen.busy)
				{
					TextRenderer.stopMusic();
				}
				break;
			case 55:
				// Moving between two screens of group 1 starts a short menu timer and moving
				// between two of group 0 advances the left button animation; any other move goes
				// back to mode 50 at once.
				if (MenuScreen.stateGroup(MenuScreen.currentId) == 1 && MenuScreen.stateGroup(MenuScreen.previousId) == 1)
				{
					MenuScreen.timer = 5;
				}
				else if (MenuScreen.stateGroup(MenuScreen.currentId) == 0 && MenuScreen.stateGroup(MenuScreen.previousId) == 0)
				{
					MenuScreen.leftButton.setAnimation(MenuScreen.leftButton.animation + 2);
				}
				else
				{
					setNextState(50);
					// changeState is called again so mode 50's entry work runs in this same frame.
					changeState();
				}
				break;
			case 60:
				// initCamera stores cachedScore as the board index before the load starts.
				collectGarbage2();
				initCamera(cachedScore);
				startLoad(60, 20);
				break;
			case 70:
				collectGarbage2();
				loadLevelAssets();
				// Steps 0 to slotCount - 1 load the minigame's sheets and the next slotCount steps
				// their images, through moveCursor; the load ends after step 10 + 2 * slotCount.
				startLoad(70, 10 + 2 * slotCount);
				break;
			case 80:
				markAllDirty();
				break;
			case 90:
				markAllDirty();
				break;
			case 95:
				MenuScreen.stopTimer();
				clearEffects();
				TextRenderer.stopMusic();
				break;
		}
	}

	/**
	 * Media player events are handed to TextRenderer.
	 */
	public final void playerUpdate(Player player, String event, Object eventData)
	{
		TextRenderer.handlePlayerEvent(player, event);
	}

	/**
	 * Ten effect actors start with no animation; stopEffects updates them every frame.
	 */
	private static void initEffects()
	{
		effects = new Actor[10];
		for (int i = 0; i < 10; i++)
		{
			effects[i] = new Actor(1, -1);
			effects[i].setAnimation(-1);
		}
	}

	/**
	 * A negative index means no effect and is ignored.
	 */
	private static void setEffect(int index, int x, int y)
	{
		if (index < 0)
			return;
		effects[index].setPosition(x, y);
	}

	/**
	 * false for a negative index, so callers can pass -1 freely.
	 */
	private static boolean isEffectDone(int index)
	{
		if (index < 0)
			return false;
		return effects[index].isAnimationDone();
	}

	private static void stopEffects()
	{
		if (effects == null)
		{
			return;
		}
		for (int i = 0; i < 10; i++)
		{
			// Any effect reporting isAnimationDone is reset to no animation each frame before it
			// animates.
			if (effects[i].isAnimationDone())
			{
				effects[i].setAnimation(-1);
			}
			effects[i].update();
		}
	}

	/**
	 * Stops every effect; does nothing before initEffects has run.
	 */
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

	/**
	 * Draws the current mode, then the effects and the menu title on top.
	 */
	private static void renderState(Graphics g)
	{
		switch (gameMode)
		{
			case 0:
				// The screen is handled as a fixed 128 by 160 pixels throughout.
				g.setClip(0, 0, 128, 160);
				g.setColor(0);
				g.fillRect(0, 0, 128, 160);
				break;
			case 10:
				renderLoading(g);
				break;
			case 20:
				MenuScreen.paintSplash(g);
				break;
			case 30:
				MenuScreen.paintLogo(g);
				break;
			case 40:
				MenuScreen.paintTitleScreen(g);
				break;
			case 45:
				renderProgress(g);
				break;
			case 48:
				MenuScreen.paintAll(g);
				break;
			case 50:
				MenuScreen.paintAll(g);
				break;
			case 55:
				MenuScreen.paint(g);
				if (!MenuScreen.busy && MenuScreen.stateKind(MenuScreen.currentId) != 1 && MenuScreen.stateKind(MenuScreen.currentId) != 2)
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
				renderFrame(g);
				break;
			case 90:
				renderStatus(g);
				break;
			case 95:
				drawUprightScreen(g);
				break;
		}
		renderEffects(g);
		MenuScreen.paintTitle(g);
	}

	/**
	 * Effects are drawn with the clip reset to the whole screen.
	 */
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

	/**
	 * Closes any popup before collecting garbage.
	 */
	private static void collectGarbage2()
	{
		MenuScreen.clearPopup();
		System.gc();
	}

	/**
	 * Board character sheets 7 and 8 are loaded only while layersReady is false, and take the
	 * images loaded in load steps 2 and 3. charTable then maps character 0 to sheet 7 and
	 * characters 1 to 4 to sheet 8. The argument becomes layersReady, so after initLayers(false)
	 * the next call loads the sheets again.
	 */
	private static void initLayers(boolean error)
	{
		if (!layersReady)
		{
			// The first load opens the sprite archive and the second closes it.
			loadSprite(7, true, false);
			loadSprite(8, false, true);
			sprites[7].sheetImage = playerCharacterImage;
			sprites[8].sheetImage = rivalCharacterImage;
		}
		charTable[0] = 7;
		for (int i = 1; i <= 4; i++)
		{
			charTable[i * 4 + 0] = 8;
		}
		playerCharacterSheet = sprites[7];
		// The player actors exist only after load step 12; before that only the tables are set.
		if (actors[0] != null)
		{
			actors[0].spriteIndex = 7;
			actors[1].spriteIndex = 8;
			actors[2].spriteIndex = 8;
		}
		layersReady = error;
		for (int i = 0; i < 3; i++)
		{
			initHudIcon(i, colorSlots[i]);
		}
	}

	/**
	 * Measures HUD icon frame 34 of sheet 7: its size and its two number anchors relative to its
	 * origin.
	 */
	private static void initHud()
	{
		int sp = playerCharacterSheet.findFrame(34, 0);
		hudX = playerCharacterSheet.frameWidth(sp);
		hudY = playerCharacterSheet.frameHeight(sp);
		hudWidth = 20;
		hudLeft = playerCharacterSheet.pointX(sp, 1) - playerCharacterSheet.originX(sp);
		hudTop = playerCharacterSheet.pointY(sp, 1) - playerCharacterSheet.originY(sp);
		bonusX2 = playerCharacterSheet.pointX(sp, 0) - playerCharacterSheet.originX(sp);
		bonusY2 = playerCharacterSheet.pointY(sp, 0) - playerCharacterSheet.originY(sp);
		dirtyFlags = new boolean[3];
	}

	private static boolean loadStep()
	{
		// Steps 0..14 (and step 15 without the minigame cheat) skip the wait below.
		stepDone:
		{
			switch (loadStepIndex)
			{
				case 0:
					TextRenderer.init();
					// All 21 sheet slots start empty.
					sprites = new Sprite[21];
					initFonts();
					break stepDone;
				case 1:
					// The first load opens the sprite archive and the last closes it, so the four
					// loads share one open archive.
					loadSprite(19, true, false);
					loadSprite(9, false, false);
					loadSprite(18, false, false);
					loadSprite(20, false, true);
					break stepDone;
				case 2:
					// The image archive opened here stays open until step 6 closes it; each step
					// in between selects the next entry.
					playerCharacterImage = loadImage(8, true, false);
					break stepDone;
				case 3:
					rivalCharacterImage = loadImage(9, false, false);
					break stepDone;
				case 4:
					loadSpriteImage(9, 10, false, false);
					break stepDone;
				case 5:
					loadSpriteImage(19, 20, false, false);
					break stepDone;
				case 6:
					loadSpriteImage(18, 19, false, false);
					loadSpriteImage(20, 21, false, true);
					break stepDone;
				case 7:
					TextRenderer.loadSounds();
					// Room for digits 0 to 9 plus the minus and plus frames.
					digitWidths = new int[12];
					break stepDone;
				case 8:
					initLayers(true);
					initHud();
					break stepDone;
				case 9:
					for (int i = 0; i < 12; i++)
					{
						// Digit frames start at animation 10 of sheet 19.
						digitWidths[i] = sprites[19].animFrameWidth(10 + i, 0);
					}
					break stepDone;
				case 10:
					TextRenderer.prefetchSound(32768);
					break stepDone;
				case 11:
					MenuScreen.initSprites();
					initEffects();
					break stepDone;
				case 12:
					initAchievements();
					MenuScreen.loadSlot(0);
					MenuScreen.loadSlot(1);
					MenuScreen.loadSlot(2);
					initPlayers();
					break stepDone;
				case 13:
					break stepDone;
				case 14:
					loadLanguage();
					break stepDone;
				case 15:
					System.gc();
					// Optional application properties preset counters 8 and 9 and the players'
					// extra moves; values are trimmed and parsed as decimal integers.
					String c8 = game.getAppProperty("Cheat-StartCookies");
					if (c8 != null)
					{
						cookies[8] = (short)Integer.parseInt(c8.trim());
					}
					String cp = game.getAppProperty("Cheat-StartPCookies");
					if (cp != null)
					{
						cookies[9] = (short)Integer.parseInt(cp.trim());
					}
					cheatPlayer0Squares = 0;
					cheatPlayer1Squares = 0;
					cheatPlayer2Squares = 0;
					String m0 = game.getAppProperty("Cheat-Player0MoveXSquares");
					if (m0 != null)
					{
						cheatPlayer0Squares = Integer.parseInt(m0.trim());
					}
					String m1 = game.getAppProperty("Cheat-Player1MoveXSquares");
					if (m1 != null)
					{
						cheatPlayer1Squares = Integer.parseInt(m1.trim());
					}
					String m2 = game.getAppProperty("Cheat-Player2MoveXSquares");
					if (m2 != null)
					{
						cheatPlayer2Squares = Integer.parseInt(m2.trim());
					}
					cheatWinMinigame = -1;
					String a6 = game.getAppProperty("Cheat-WinMinigame");
					if (a6 != null)
					{
						cheatWinMinigame = Integer.parseInt(a6.trim());
					}
					// -2 keeps the unlock walk off; -1 lets updateSlots start it on the '9' key.
					achievementFlag = -2;
					String ac = game.getAppProperty("Cheat-UnlockAchievements");
					// MenuScreen.locked is cleared only when the achievement cheat is absent, and set
					// only when the minigame cheat reads "true".
					if (ac != null)
					{
						achievementFlag = -1;
					}
					else
					{
						MenuScreen.locked = false;
					}
					String mf = game.getAppProperty("Cheat-UnlockMinigames");
					if (mf != null)
					{
						if (mf.trim().compareTo("true") == 0)
						{
							MenuScreen.locked = true;
						}
						break;
					}
					break stepDone;
				default:
					break;
			}
			// Steps 16 to 35 have no case of their own. With a language already chosen,
			// loadStepSkip(16) reloads the text at step 17 and saves at step 35; otherwise each
			// step only waits 50 ms.
			if (MenuScreen.languageIndex != -1 && loadStepIndex >= 16 && loadStepIndex < 36)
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
		return advanceLoadStep();
	}

	/**
	 * Loads fonts once and takes the line height for the menu spacing.
	 */
	private static void initFonts()
	{
		if (!fontsLoaded)
		{
			TextRenderer.loadFonts();
			TextRenderer.setFont(0);
			TextRenderer.setFontStyle(0);
			MenuScreen.lineHeight = TextRenderer.lineHeight;
			TextRenderer.setFont(0);
			TextRenderer.setFontStyle(0);
			MenuScreen.lineGap = TextRenderer.lineHeight;
			MenuScreen.gap = TextRenderer.lineHeight;
			fontsLoaded = true;
			updateFrameTime();
		}
	}

	private static void loadLanguage()
	{
		if (!languageLoaded)
		{
			TextRenderer.loadStrings();
			TextRenderer.prepareText();
			MenuScreen.loadSlot(4);
			// The chosen language is used only when the language menu is enabled and a language
			// was picked; otherwise language 0.
			TextRenderer.loadLanguage(TextRenderer.languageAt(languageMenuEnabled && MenuScreen.languageIndex != -1 ? MenuScreen.languageIndex : 0));
			TextRenderer.setTextMode(2);
			languageLoaded = true;
			updateFrameTime();
		}
	}

	/**
	 * One minigame asset step per frame through moveCursor.
	 */
	private static boolean loadNext()
	{
		moveCursor(0, loadStepIndex);
		return advanceLoadStep();
	}

	/**
	 * Starts mode 45, whose steps 0 to 11 run the parts the flags enable and then open page next.
	 */
	public static void loadMenuPage(int next, boolean backTrack, boolean reverse, boolean rerun)
	{
		menuLoadPage = next;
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
		// Steps 7 and up load MenuScreen parts from 0, step 6 is the reverse pass, and steps 0..5 load
		// sprites; each runs only if its layerFlags bit is set.
		if (loadStepIndex >= 7)
		{
			if ((layerFlags & 1) != 0)
			{
				MenuScreen.runLoadStep(loadStepIndex - 7);
			}
		}
		else if (loadStepIndex >= 6)
		{
			if ((layerFlags & 4) != 0)
			{
				resetRound();
			}
		}
		else if ((layerFlags & 2) != 0)
		{
			changeState(loadStepIndex);
		}
		if (advanceLoadStep())
		{
			// Page 25 is the podium; the third place is the index left over, since 0 + 1 + 2 = 3.
			if (menuLoadPage == 25)
			{
				MenuScreen.showPodium(firstPlayerIndex, secondPlayerIndex, 3 - firstPlayerIndex - secondPlayerIndex);
			}
			else
			{
				// Pages 19 to 21 open on top of page 18; page 19 also passes gradeCode.
				if (menuLoadPage == 19 || menuLoadPage == 20 || menuLoadPage == 21)
				{
					byte mode = 0;
					if (menuLoadPage == 19)
						mode = MenuScreen.gradeCode;
					MenuScreen.pushState(2);
					MenuScreen.changeState(18, MenuScreen.tier + 1);
					MenuScreen.changeState(menuLoadPage, 2 + mode);
				}
				else
				{
					MenuScreen.pushState(menuLoadPage);
				}
				MenuScreen.closeDialog();
			}
		}
		// Resets the frame clock so the load step's time is not counted as a frame delta.
		updateFrameTime();
	}

	/**
	 * Does the extra work of a step counted from offset: step 1 reloads text and step 19 saves the
	 * slots. It advances the counter only in mode 48, so mode 48 can call it in a loop until it
	 * returns true.
	 */
	private static boolean loadStepSkip(int offset)
	{
		switch (loadStepIndex - offset)
		{
			case 1:
				TextRenderer.reloadText();
				break;
			case 19:
				MenuScreen.saveSlot(0);
				if (!languageMenuEnabled && MenuScreen.historyIds[0] == -1)
				{
					MenuScreen.saveSlot(1);
					MenuScreen.saveSlot(2);
				}
				updateFrameTime();
				break;
		}
		if (gameMode == 48)
		{
			return advanceLoadStep();
		}
		return false;
	}

	/**
	 * Resets the step counter and sets delta as the last step; loadLayer is created on first use
	 * and kept.
	 */
	private static void startLoad(int next, int delta)
	{
		loadStepIndex = 0;
		levelIndex = delta;
		setNextState(next);
		if (loadLayer == null)
		{
			loadLayer = new Actor(0, 7);
		}
		if (TextRenderer.soundEnabled)
		{
			TextRenderer.stopMusic();
			TextRenderer.setAudioActive(true);
		}
		updateFrameTime();
	}

	private static boolean advanceLoadStep()
	{
		// Returns true once the counter passes levelIndex, so a load of levelIndex N runs N+1
		// steps. With slotCount = 3, mode 70 loads 16, so 17 steps.
		loadStepIndex++;
		updateFrameTime();
		if (loadStepIndex > levelIndex)
		{
			return true;
		}
		return false;
	}

	/**
	 * The bar is 126 * step / last step pixels, drawn as 3-pixel squares every 4 pixels over a
	 * shadow square one pixel to the right and below. Example: step 18 of 36 fills 63 pixels.
	 */
	private static void renderLoading(Graphics g)
	{
		g.setClip(0, 0, 128, 160);
		g.setClip(0, 0, 128, 160);
		fillWholeScreen(g, 27625, 59866);
		// The dots text shows except during startup loading and mode 48.
		if (gameMode != 10 && gameMode != 48)
		{
			renderDots(g);
		}
		int fillW = 126 * loadStepIndex / levelIndex;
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

	/**
	 * Shows phase % 4 dots padded with spaces to four characters; the width is measured with three
	 * dots, so the text does not move as the dots change.
	 */
	private static void renderDots(Graphics g)
	{
		TextRenderer.setFontStyle(0);
		String dots = "";
		for (int i = 0; i < 4; i++)
		{
			dots += (i < phase % 4) ? '.' : ' ';
		}
		int txtW = TextRenderer.getTextWidth(152) + TextRenderer.stringWidth(TextRenderer.toCharArray("..."));
		TextRenderer.drawString(g, TextRenderer.getString(152) + dots, 128 - txtW - 8, 156, 36);
	}

	/**
	 * Opens and closes the archive around a single load.
	 */
	public static void loadSprite(int next, boolean backTrack)
	{
		loadSprite(next, backTrack, backTrack);
	}

	/**
	 * backTrack opens the sprite archive before the load and rerun closes it after, so a run of
	 * loads can share one open archive.
	 */
	public static void loadSprite(int next, boolean backTrack, boolean rerun)
	{
		if (backTrack)
		{
			openArchive("s", 21, TextRenderer.spriteOffsets);
		}
		selectEntry(next);
		sprites[next] = new Sprite();
		sprites[next].init();
		if (rerun)
		{
			closeArchive();
		}
	}

	public static void loadSpriteImage(int next, int delta, boolean backTrack)
	{
		loadSpriteImage(next, delta, backTrack, backTrack);
	}

	/**
	 * Same pattern for the image archive: image entry delta goes into sheet next.
	 */
	public static void loadSpriteImage(int next, int delta, boolean backTrack, boolean reverse)
	{
		if (backTrack)
		{
			openArchive("i", 22, TextRenderer.imageOffsets);
		}
		selectEntry(delta);
		sprites[next].load(true);
		if (reverse)
		{
			closeArchive();
		}
	}

	/**
	 * Loads image entry next into a new holder, opening and closing the image archive as asked.
	 */
	private static GameState loadImage(int next, boolean backTrack, boolean reverse)
	{
		if (backTrack)
		{
			openArchive("i", 22, TextRenderer.imageOffsets);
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

	/**
	 * Objects of kind 166 or 180 and above are moved 1 to 16 frames ahead at random, so equal
	 * objects do not animate in step.
	 */
	private static void updateEffects()
	{
		int id;
		for (int i = 0; i < effectCount; i++)
		{
			Actor de = activeEffects[i];
			if ((id = de.getKind()) >= 180 || id == 166)
			{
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
	private static int insertLevelObject(Actor effect)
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
			// Finds the first entry whose depth is not less, so a new object goes before existing
			// ones of equal depth. Example: depths 1, 3, 5 and a new 3 give index 1. The shift
			// uses the free slot at activeCount, which parseLevel sized for.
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

    private static void loadLevelData(final int n) {
        openArchive("l", 6, TextRenderer.labelE);
        // Each level uses two archive entries: 2n holds tiles and 2n + 1 holds objects. Map size
        // comes from tileMapWidth and frameHeight, so loadTileMap must run first.
        PacmanCanvas.levelData = loadEntry(n * 2 + 1);
        closeArchive();
        PacmanCanvas.mapWidth = PacmanCanvas.tileMapWidth;
        PacmanCanvas.mapHeight = PacmanCanvas.frameHeight;
        // Largest scroll: the map width in pixels less the 128-pixel screen, in 10-bit fixed
        // point; the height uses the 140-pixel play area. Example: a 40-tile-wide map gives (320 -
        // 128) << 10.
        PacmanCanvas.maxViewX = PacmanCanvas.mapWidth * 8 - 128 << 10;
        PacmanCanvas.maxViewY = PacmanCanvas.mapHeight * 8 - 140 << 10;
        // Rounds down to a whole pixel.
        PacmanCanvas.maxViewY &= 0xFFFFFC00;
    }

    /**
     * Loads every sheet the parsed level marked that is not yet loaded, sharing one open archive.
     */
    private static void loadSprites() {
        openArchive("s", 21, TextRenderer.spriteOffsets);
        for (int i = 0; i < 21; ++i) {
            if (PacmanCanvas.spriteUsed[i] != -1 && PacmanCanvas.sprites[i] == null) {
                loadSprite(i, false, false);
            }
        }
        closeArchive();
    }

    /**
     * Each image entry that parseLevel marked is loaded into its sheet.
     */
    private static void loadImages() {
        openArchive("i", 22, TextRenderer.imageOffsets);
        for (int i = 0; i < 22; ++i) {
            final short n;
            if ((n = PacmanCanvas.imageSpriteIds[i]) != -1) {
                loadSpriteImage(n, i, false);
            }
        }
        closeArchive();
    }

    // First pass (create == false) counts objects and path points, second pass builds them.
    private static void parseLevel(final boolean create) {
        if (!create) {
            // Three slots are reserved for the player actors that buildBoard inserts.
            PacmanCanvas.effectCount = 3;
        }
        PacmanCanvas.nodeCount = 0;
        // The object count is byte 6 and the objects start at byte 7; bytes 0 to 5 are skipped.
        int n = 2;
        n += 4;
        final short objectCount = unsignedByteAt(PacmanCanvas.levelData, 6);
        ++n;
        // The count pass resets which sheets and images the level needs.
        if (!create) {
            for (int i = 0; i < 21; ++i) {
                PacmanCanvas.spriteUsed[i] = -1;
            }
            for (int j = 0; j < 22; ++j) {
                PacmanCanvas.imageSpriteIds[j] = -1;
            }
        }
        for (int k = 0; k < objectCount; ++k) {
            // Every object starts with a kind byte and little-endian x and y. Kind 150 has nothing
            // more; other kinds add param, slot, a skipped byte and extra.
            final short kind = unsignedByteAt(PacmanCanvas.levelData, n);
            ++n;
            final short x = shortAt(PacmanCanvas.levelData, n);
            n += 2;
            final short y = shortAt(PacmanCanvas.levelData, n);
            n += 2;
            short param;
            short spriteId;
            short extra;
            if (kind >= 150 && kind <= 150) {
                param = 0;
                spriteId = -1;
                extra = 0;
            } else {
                param = unsignedByteAt(PacmanCanvas.levelData, n);
                ++n;
                final short slot = unsignedByteAt(PacmanCanvas.levelData, n);
                ++n;
                ++n;
                extra = unsignedByteAt(PacmanCanvas.levelData, n);
                ++n;
                // slot names a pair in emptyShorts: slot 1 gives sheet 3 and image entry 4.
                final int pairIndex = slot * 2;
                spriteId = PacmanCanvas.emptyShorts[pairIndex];
                final short imageSlot = PacmanCanvas.emptyShorts[pairIndex + 1];
                PacmanCanvas.spriteUsed[spriteId] = 1;
                PacmanCanvas.imageSpriteIds[imageSlot] = spriteId;
            }
            switch (kind) {
                case 160:
                case 161:
                case 162:
                case 163:
                case 164: {
                    // Path kinds 160 to 164 carry a point count followed by 4 bytes per point. The
                    // count pass skips them and adds them to nodeCount.
                    final byte pointCount = PacmanCanvas.levelData[n++];
                    if (create) {
                        Actor actor;
                        (actor = new Actor(kind, x << 10, y << 10, spriteId, extra)).setParam(param);
                        insertLevelObject(actor);
                        int first = 0;
                        // The first point of kind 162 is the path start: it is flagged 0x804,
                        // keeps the actor, and sets pathStartX and pathStartY. Setting actor to
                        // null leaves the remaining points of that object without a piece.
                        if (kind == 162) {
                            PacmanCanvas.nodeX[PacmanCanvas.nodeCount] = shortAt(PacmanCanvas.levelData, n);
                            n += 2;
                            PacmanCanvas.nodeY[PacmanCanvas.nodeCount] = shortAt(PacmanCanvas.levelData, n);
                            n += 2;
                            PacmanCanvas.nodeFlags[PacmanCanvas.nodeCount] |= 0x804;
                            PacmanCanvas.pathStartX = PacmanCanvas.nodeX[PacmanCanvas.nodeCount];
                            PacmanCanvas.pathStartY = PacmanCanvas.nodeY[PacmanCanvas.nodeCount];
                            PacmanCanvas.nodePieces[PacmanCanvas.nodeCount] = actor;
                            actor = null;
                            ++PacmanCanvas.nodeCount;
                            first = 1;
                        }
                        for (byte p = (byte) first; p < pointCount; ++p) {
                            PacmanCanvas.nodeX[PacmanCanvas.nodeCount] = shortAt(PacmanCanvas.levelData, n);
                            n += 2;
                            PacmanCanvas.nodeY[PacmanCanvas.nodeCount] = shortAt(PacmanCanvas.levelData, n);
                            n += 2;
                            // OR-ing assumes nodeFlags was freshly allocated with zeros by the
                            // count pass.
                            PacmanCanvas.nodeFlags[PacmanCanvas.nodeCount] |= nodeFlagFor(kind);
                            if (actor != null) {
                                PacmanCanvas.nodePieces[PacmanCanvas.nodeCount] = actor;
                            }
                            ++PacmanCanvas.nodeCount;
                        }
                        break;
                    }
                    // Count pass: the object and its points are only counted, and their 4 bytes
                    // per point are skipped.
                    ++PacmanCanvas.effectCount;
                    PacmanCanvas.nodeCount += pointCount;
                    n += 4 * pointCount;
                    break;
                }
                default: {
                    if (create) {
                        final Actor actor;
                        (actor = new Actor(kind, x << 10, y << 10, spriteId, extra)).setParam(param);
                        insertLevelObject(actor);
                        break;
                    }
                    ++PacmanCanvas.effectCount;
                    break;
                }
            }
        }
        Actor[] pieces;
        if (!create) {
            // Allocates the arrays that the create pass fills, with one spare node slot.
            PacmanCanvas.activeEffects = new Actor[PacmanCanvas.effectCount];
            PacmanCanvas.activeCount = 0;
            PacmanCanvas.nodeX = new int[PacmanCanvas.nodeCount + 1];
            PacmanCanvas.nodeY = new int[PacmanCanvas.nodeCount + 1];
            PacmanCanvas.nodeFlags = new int[PacmanCanvas.nodeCount + 1];
            pieces = new Actor[PacmanCanvas.nodeCount + 1];
        }
        else {
            // The path arrays exist only until buildBoard has used them.
            buildBoard();
            PacmanCanvas.nodeX = null;
            PacmanCanvas.nodeY = null;
            PacmanCanvas.nodeFlags = null;
            pieces = null;
        }
        PacmanCanvas.nodePieces = pieces;
    }

    /**
     * Frees the images and data of every sheet the level used, then the object list.
     */
    private static void unloadLevel() {
        if (PacmanCanvas.spriteUsed != null) {
            for (int i = 0; i < 21; ++i) {
                if (PacmanCanvas.spriteUsed[i] != -1 && PacmanCanvas.sprites[i] != null) {
                    PacmanCanvas.sprites[i].releaseImages();
                    PacmanCanvas.sprites[i].releaseData();
                    PacmanCanvas.sprites[i] = null;
                }
            }
        }
        PacmanCanvas.activeCount = 0;
        PacmanCanvas.activeEffects = null;
        PacmanCanvas.effectCount = 0;
        PacmanCanvas.tileTransforms = null;
        System.gc();
    }

    /**
     * In state 1 objects are drawn into the tile ring buffer; adding this cancels the camera
     * offset and shifts a world x by (columnOffset - bufferFirstColumn) * 8 into the ring. In
     * other states it is 0.
     */
    private static int getScrollPixelX() {
        if (currentState == 1) {
            return (PacmanCanvas.columnOffset - PacmanCanvas.bufferFirstColumn) * 8 + (PacmanCanvas.cameraX >> 10);
        }
        return 0;
    }

    private static int getScrollPixelY() {
        if (currentState == 1) {
            return (PacmanCanvas.ringRowOffset - PacmanCanvas.bufferFirstRow) * 8 + (PacmanCanvas.cameraY >> 10);
        }
        return 0;
    }

    /**
     * Moves each visible object into screen space to paint it and back again, so its stored
     * position stays in world coordinates.
     */
    private static void drawObjects(final Graphics graphics) {
        for (int i = 0; i < PacmanCanvas.effectCount; ++i) {
            final Actor actor;
            if ((actor = PacmanCanvas.activeEffects[i]) != null && actor.hidden == 0) {
                actor.move(-PacmanCanvas.cameraX + (getScrollPixelX() << 10), -PacmanCanvas.cameraY + (getScrollPixelY() << 10));
                actor.paint(graphics);
                actor.move(PacmanCanvas.cameraX - (getScrollPixelX() << 10), PacmanCanvas.cameraY - (getScrollPixelY() << 10));
            }
        }
    }

    /**
     * Marks objects outside the 128 by 140 view as hidden; visible ones animate unless
     * visibilityOnly. Objects with no animation stay hidden, except kind 149, which is shown
     * without a bounds test.
     */
    private static void updateObjects(final boolean visibilityOnly) {
        for (int i = 0; i < PacmanCanvas.effectCount; ++i) {
            final Actor actor;
            (actor = PacmanCanvas.activeEffects[i]).hidden = 1;
            boolean checkBounds = true;
            if (actor.animation == -1) {
                if (actor.getKind() != 149) {
                    continue;
                }
                checkBounds = false;
            }
            if (checkBounds) {
                final int spriteIndex = actor.spriteIndex;
                final int frame = PacmanCanvas.sprites[spriteIndex].findFrame(actor.animation, actor.frame);
                final int left = actor.getX() - PacmanCanvas.sprites[spriteIndex].originX(frame);
                final int top = actor.getY() - PacmanCanvas.sprites[spriteIndex].originY(frame);
                final int right = left + PacmanCanvas.sprites[spriteIndex].frameWidth(frame);
                final int bottom = top + PacmanCanvas.sprites[spriteIndex].frameHeight(frame);
                if (left > PacmanCanvas.viewLeft + 128 || right < PacmanCanvas.viewLeft || top > PacmanCanvas.viewTop + 140 || bottom < PacmanCanvas.viewTop) {
                    continue;
                }
            }
            actor.hidden = 0;
            if (!visibilityOnly) {
                actor.update();
            }
        }
        if (visibilityOnly) {
            return;
        }
        // Sort the three actors starting at playerEffectStart by draw order.
        final int first = PacmanCanvas.playerEffectStart;
        final int end = PacmanCanvas.playerEffectStart + 3;
        for (int j = first; j < end - 1; ++j) {
            for (int k = j + 1; k < end; ++k) {
                final int zOrder = PacmanCanvas.activeEffects[j].depth;
                final int zOrder2 = PacmanCanvas.activeEffects[k].depth;
                // On equal depth the sheet 7 actor moves later, so it is painted over the others.
                if (zOrder > zOrder2 || (zOrder == zOrder2 && PacmanCanvas.activeEffects[j].spriteIndex == 7)) {
                    final Actor actor2 = PacmanCanvas.activeEffects[j];
                    PacmanCanvas.activeEffects[j] = PacmanCanvas.activeEffects[k];
                    PacmanCanvas.activeEffects[k] = actor2;
                }
            }
        }
    }

    /**
     * Created once, 17 by 19 tiles of 8 pixels, larger than the 128 by 140 play area so a partly
     * scrolled view still fits.
     */
    private static void createBackBuffer() {
        if (PacmanCanvas.backgroundImage == null) {
            PacmanCanvas.backgroundImage = Image.createImage(136, 152);
            PacmanCanvas.bufferGraphics = PacmanCanvas.backgroundImage.getGraphics();
        }
    }

    /**
     * Reads map entry 2 * n: a 4-byte header, a skipped block whose length is byte 4, the layer
     * count, then per layer a flag byte, width, height, two skipped bytes, one tile byte per cell
     * and, when flagged, packed transforms. Only layer 0 is kept.
     */
    private static boolean loadTileMap(final int currentChunk) {
        openArchive("l", 6, TextRenderer.labelE);
        PacmanCanvas.chunkData = loadEntry(currentChunk * 2 + 0);
        closeArchive();
        PacmanCanvas.readPos = 4;
        final short skip = readByte(PacmanCanvas.chunkData);
        PacmanCanvas.readPos += skip;
        PacmanCanvas.imageCount = readByte(PacmanCanvas.chunkData);
        PacmanCanvas.isFiring = false;
        PacmanCanvas.currentMap = currentChunk;
        for (int i = 0; i < PacmanCanvas.imageCount; ++i) {
            final boolean b = readByte(PacmanCanvas.chunkData) == 1;
            final short n = (short)(readByte(PacmanCanvas.chunkData) + (readByte(PacmanCanvas.chunkData) << 8));
            final short n2 = (short)(readByte(PacmanCanvas.chunkData) + (readByte(PacmanCanvas.chunkData) << 8));
            readByte(PacmanCanvas.chunkData);
            readByte(PacmanCanvas.chunkData);
            final int size = n * n2;
            final byte[] array = new byte[size];
            for (int j = 0; j < size; ++j) {
                final short byte1;
                // A tile byte of 255 leaves the cell at 0.
                if ((byte1 = readByte(PacmanCanvas.chunkData)) != 255) {
                    array[j] = (byte)byte1;
                }
            }
            byte[] array2 = null;
            if (b) {
                array2 = new byte[size];
                // Four 2-bit tile transforms are packed into each byte.
                final int packed = size >> 2;
                for (int k = 0; k < packed; ++k) {
                    if (PacmanCanvas.chunkData[PacmanCanvas.readPos + k] != 0) {
                        for (int l = 0; l < 4; ++l) {
                            // The highest bits come first: the packed byte 0b11100100 gives
                            // transforms 3, 2, 1 and 0. Zero bytes are skipped because the array
                            // already holds 0.
                            array2[(k << 2) + l] = (byte)(PacmanCanvas.chunkData[PacmanCanvas.readPos + k] >> (3 - l) * 2 & 0x3);
                        }
                    }
                }
                PacmanCanvas.readPos += packed;
            }
            if (i == 0) {
                PacmanCanvas.tileMapWidth = n;
                PacmanCanvas.frameHeight = n2;
                PacmanCanvas.tileData = array;
                PacmanCanvas.tileTransforms = array2;
            }
        }
        PacmanCanvas.chunkData = null;
        return true;
    }

    private static void releaseFrames() {
        PacmanCanvas.isFiring = false;
        PacmanCanvas.tileData = null;
        if (PacmanCanvas.frames != null) {
            for (int i = 0; i < PacmanCanvas.frames.length; ++i) {
                PacmanCanvas.frames[i] = null;
            }
            PacmanCanvas.frames = null;
        }
    }

    // Stage 0 reads the palette and image header, stages 1 to 9 build the tile images in slices.
    private static void loadTileImages(final int n, int n2, final int n3) {
        int n4 = 0;
        int n5 = 0;
        if (n3 > 0) {
            // Stages 1 to 9 each build a share of the dataOffset tiles, from n4 up to n5,
            // continuing where the last stage stopped reading.
            n5 = n4 = PacmanCanvas.dataOffset;
        }
        switch (n3) {
            case 0: {
                openArchive("t", 3, TextRenderer.labelD);
                PacmanCanvas.tileArchive = loadEntry(n);
                closeArchive();
                PacmanCanvas.dataPos = 0;
                // Palette count in the low 7 bits; a requested palette past the end uses the last
                // one.
                final int n6 = PacmanCanvas.tileArchive[PacmanCanvas.dataPos++] & 0x7F;
                if (n2 >= n6) {
                    n2 = n6 - 1;
                }
                final short n7 = (short)((PacmanCanvas.tileArchive[PacmanCanvas.dataPos++] & 0xFF) + ((PacmanCanvas.tileArchive[PacmanCanvas.dataPos++] & 0xFF) << 8));
                final byte[] array = new byte[n7];
                PacmanCanvas.header = new byte[33 + n7];
                PacmanCanvas.footer = new byte[12];
                // Every palette block is read to move the cursor past it; only block n2 is kept,
                // after the 33-byte block.
                for (int i = 0; i < n6; ++i) {
                    PacmanCanvas.dataPos = copyBytes(PacmanCanvas.tileArchive, array, PacmanCanvas.dataPos);
                    if (i == n2) {
                        System.arraycopy(array, 0, PacmanCanvas.header, 33, n7);
                    }
                }
                final byte[] array2 = new byte[33];
                PacmanCanvas.dataPos = copyBytes(PacmanCanvas.tileArchive, array2, PacmanCanvas.dataPos);
                PacmanCanvas.dataPos = copyBytes(PacmanCanvas.tileArchive, PacmanCanvas.footer, PacmanCanvas.dataPos);
                System.arraycopy(array2, 0, PacmanCanvas.header, 0, 33);
                PacmanCanvas.dataOffset = (PacmanCanvas.tileArchive[PacmanCanvas.dataPos++] & 0xFF);
                PacmanCanvas.tileUsed = new boolean[PacmanCanvas.dataOffset];
                PacmanCanvas.frames = new Image[PacmanCanvas.dataOffset];
                // Marks every tile the map uses; the stages build images only for those.
                for (int j = 0; j < PacmanCanvas.tileData.length; ++j) {
                    PacmanCanvas.tileUsed[PacmanCanvas.tileData[j] & 0xFF] = true;
                }
                return;
            }
            // Stage ranges of the tile count: 0 to 1/16, 1/16 to 1/8, 1/8 to 1/4, 1/4 to 3/8, 3/8
            // to 1/2, 1/2 to 5/8, 5/8 to 3/4, 3/4 to 7/8, then 7/8 to the end. With 64 tiles,
            // stage 4 builds tiles 16 to 23.
            case 1: {
                n4 = 0;
                n5 >>= 4;
                break;
            }
            case 2: {
                n4 >>= 4;
                n5 >>= 3;
                break;
            }
            case 3: {
                n4 >>= 3;
                n5 >>= 2;
                break;
            }
            case 4: {
                n4 >>= 2;
                n5 = n5 * 3 >> 3;
                break;
            }
            case 5: {
                n4 = n4 * 3 >> 3;
                n5 >>= 1;
                break;
            }
            case 6: {
                n4 >>= 1;
                n5 = n5 * 5 >> 3;
                break;
            }
            case 7: {
                n4 = n4 * 5 >> 3;
                n5 = n5 * 3 >> 2;
                break;
            }
            case 8: {
                n4 = n4 * 3 >> 2;
                n5 = n5 * 7 >> 3;
                break;
            }
            case 9: {
                n4 = n4 * 7 >> 3;
                break;
            }
            default: {
                break;
            }
        }
        for (int k = n4; k < n5; ++k) {
            // Each tile is a 2-byte little-endian length and its bytes; tiles the map does not use
            // are still read past.
            final short n8 = (short)((PacmanCanvas.tileArchive[PacmanCanvas.dataPos++] & 0xFF) + ((PacmanCanvas.tileArchive[PacmanCanvas.dataPos++] & 0xFF) << 8));
            final byte[] array3 = new byte[n8];
            PacmanCanvas.dataPos = copyBytes(PacmanCanvas.tileArchive, array3, PacmanCanvas.dataPos);
            if (PacmanCanvas.tileUsed[k]) {
                // The image bytes are header, tile data and footer joined, decoded by
                // Image.createImage.
                final byte[] array4 = new byte[PacmanCanvas.header.length + array3.length + PacmanCanvas.footer.length];
                System.arraycopy(PacmanCanvas.header, 0, array4, 0, PacmanCanvas.header.length);
                System.arraycopy(array3, 0, array4, PacmanCanvas.header.length, n8);
                System.arraycopy(PacmanCanvas.footer, 0, array4, PacmanCanvas.header.length + n8, PacmanCanvas.footer.length);
                PacmanCanvas.frames[k] = Image.createImage(array4, 0, array4.length);
            }
        }
        // The last stage drops the archive and helper tables.
        if (n3 == 9) {
            PacmanCanvas.tileArchive = null;
            PacmanCanvas.tileUsed = null;
            PacmanCanvas.header = null;
            PacmanCanvas.footer = null;
        }
        System.gc();
    }

    /**
     * Fills the whole destination and returns the next read position.
     */
    private static int copyBytes(final byte[] array, final byte[] array2, final int n) {
        System.arraycopy(array, n, array2, 0, array2.length);
        return n + array2.length;
    }

    /**
     * Unsigned byte at readPos, advancing it.
     */
    private static short readByte(final byte[] array) {
        short n = (short)array[PacmanCanvas.readPos];
        ++PacmanCanvas.readPos;
        if (n < 0) {
            n += 256;
        }
        return n;
    }

    private static void drawMap(final Graphics graphics) {
        drawWrappedMap(graphics);
    }

    // Scrolls the 17x19 tile ring buffer and redraws only the newly exposed tiles.
    private static void updateView() {
        // Before the first camera update, or after a jump of a whole buffer or more, the full
        // buffer is redrawn.
        boolean b = !PacmanCanvas.isFiring;
        if (!b) {
            final int dx;
            // Moving left by part of a tile rounds up to whole tiles: dx of -3 exposes one column.
            if ((dx = PacmanCanvas.viewLeft - PacmanCanvas.bufferFirstColumn * 8) < 0) {
                final int n;
                if ((n = (-dx + 7) / 8) >= 17) {
                    b = true;
                }
                else {
                    PacmanCanvas.bufferFirstColumn -= n;
                    PacmanCanvas.columnOffset -= n;
                    // The ring slot wraps, so the new first column takes the slot of the dropped
                    // last column.
                    if (PacmanCanvas.columnOffset < 0) {
                        PacmanCanvas.columnOffset += 17;
                    }
                    int n2 = 0;
                    // The last buffer row is left out when the buffer reaches past the map bottom.
                    if (PacmanCanvas.bufferFirstRow + 19 > PacmanCanvas.mapHeight) {
                        n2 = 1;
                    }
                    drawTileRegion(PacmanCanvas.bufferFirstColumn, PacmanCanvas.bufferFirstRow, n, 19 - n2);
                }
            }
            else if (dx > 8) {
                final int n;
                if ((n = (dx - 1) / 8) >= 17) {
                    b = true;
                }
                else {
                    PacmanCanvas.bufferFirstColumn += n;
                    PacmanCanvas.columnOffset += n;
                    if (PacmanCanvas.columnOffset >= 17) {
                        PacmanCanvas.columnOffset -= 17;
                    }
                    int n3 = 0;
                    if (PacmanCanvas.bufferFirstRow + 19 > PacmanCanvas.mapHeight) {
                        n3 = 1;
                    }
                    drawTileRegion(PacmanCanvas.bufferFirstColumn + 17 - n, PacmanCanvas.bufferFirstRow, n, 19 - n3);
                }
            }
        }
        if (!b) {
            final int dy;
            if ((dy = PacmanCanvas.viewTop - PacmanCanvas.bufferFirstRow * 8) < 0) {
                final int n4;
                if ((n4 = (-dy + 7) / 8) >= 19) {
                    b = true;
                }
                else {
                    PacmanCanvas.bufferFirstRow -= n4;
                    PacmanCanvas.ringRowOffset -= n4;
                    if (PacmanCanvas.ringRowOffset < 0) {
                        PacmanCanvas.ringRowOffset += 19;
                    }
                    drawTileRegion(PacmanCanvas.bufferFirstColumn, PacmanCanvas.bufferFirstRow, 17, n4);
                }
            }
            else if (dy > 12) {
                final int n4;
                if ((n4 = (dy - 1) / 8) >= 19) {
                    b = true;
                }
                else {
                    PacmanCanvas.bufferFirstRow += n4;
                    PacmanCanvas.ringRowOffset += n4;
                    if (PacmanCanvas.ringRowOffset >= 19) {
                        PacmanCanvas.ringRowOffset -= 19;
                    }
                    int n5 = 0;
                    if (PacmanCanvas.bufferFirstRow + 19 > PacmanCanvas.mapHeight) {
                        n5 = 1;
                    }
                    drawTileRegion(PacmanCanvas.bufferFirstColumn, PacmanCanvas.bufferFirstRow + 19 - n4, 17, n4 - n5);
                }
            }
        }
        // A full redraw aligns the buffer to the view's top-left tile and resets both ring
        // offsets.
        if (b) {
            PacmanCanvas.bufferFirstColumn = PacmanCanvas.viewLeft / 8;
            PacmanCanvas.bufferFirstRow = PacmanCanvas.viewTop / 8;
            PacmanCanvas.columnOffset = 0;
            PacmanCanvas.ringRowOffset = 0;
            drawTileRegion(PacmanCanvas.bufferFirstColumn, PacmanCanvas.bufferFirstRow, 17, 19);
        }
    }

    /**
     * Draws tiles of map columns n onward and rows n2 onward into their ring slots, clamped to the
     * 17 by 19 buffered area.
     */
    private static void drawTileRegion(int n, int n2, final int n3, final int n4) {
        int n5 = n + n3;
        int n7 = n2 + n4;
        if (n < PacmanCanvas.bufferFirstColumn) {
            n = PacmanCanvas.bufferFirstColumn;
        }
        if (n5 > PacmanCanvas.bufferFirstColumn + 17) {
            n5 = PacmanCanvas.bufferFirstColumn + 17;
        }
        if (n2 < PacmanCanvas.bufferFirstRow) {
            n2 = PacmanCanvas.bufferFirstRow;
        }
        if (n7 > PacmanCanvas.bufferFirstRow + 19) {
            n7 = PacmanCanvas.bufferFirstRow + 19;
        }
        if (n < n5 && n2 < n7) {
            setBufferClip(0, 0, 136, 152);
            int rowBase = n2 * PacmanCanvas.tileMapWidth;
            // This is the ring slot of tile column n. With columnOffset 5 and n = bufferFirstColumn +
            // 16, (16 + 5) % 17 = 4, which gives x = 32.
            final int startX = (n + (PacmanCanvas.columnOffset - PacmanCanvas.bufferFirstColumn)) % 17 * 8;
            final int startY = (n2 + (PacmanCanvas.ringRowOffset - PacmanCanvas.bufferFirstRow)) % 19 * 8;
            // Columns that pass the map width wrap to column 0 inside the loops, which reset col
            // and shorten colEnd.
            final int wrapBase = n - n % PacmanCanvas.tileMapWidth;
            int colEnd = n5 - wrapBase;
            final int colStart = n - wrapBase;
            // A single column or a single row uses one loop; the general case loops over both.
            if (n3 == 1) {
                int drawY = startY;
                for (int row = n2; row < n7; ++row) {
                    // Slots past the buffer height start again at the top.
                    if (drawY >= 152) {
                        drawY -= 152;
                    }
                    final int index;
                    // Cells past the end of tileData are skipped.
                    if ((index = colStart + rowBase) < PacmanCanvas.tileData.length) {
                        drawTile(PacmanCanvas.bufferGraphics, PacmanCanvas.tileData[index], startX, drawY, index);
                    }
                    rowBase += PacmanCanvas.tileMapWidth;
                    drawY += 8;
                }
                return;
            }
            if (n4 == 1) {
                int drawX = startX;
                for (int col = colStart; col < colEnd; ++col) {
                    if (col == PacmanCanvas.tileMapWidth) {
                        col = 0;
                        colEnd -= PacmanCanvas.tileMapWidth;
                    }
                    if (drawX >= 136) {
                        drawX -= 136;
                    }
                    final int index;
                    if ((index = col + rowBase) < PacmanCanvas.tileData.length) {
                        drawTile(PacmanCanvas.bufferGraphics, PacmanCanvas.tileData[index], drawX, startY, index);
                    }
                    drawX += 8;
                }
                return;
            }
            int drawX = startX;
            for (int col = colStart; col < colEnd; ++col) {
                if (col == PacmanCanvas.tileMapWidth) {
                    col = 0;
                    colEnd -= PacmanCanvas.tileMapWidth;
                }
                if (drawX >= 136) {
                    drawX -= 136;
                }
                int rowIndex = rowBase;
                int drawY = startY;
                for (int row = n2; row < n7; ++row) {
                    if (drawY >= 152) {
                        drawY -= 152;
                    }
                    final int index;
                    if ((index = col + rowIndex) < PacmanCanvas.tileData.length) {
                        drawTile(PacmanCanvas.bufferGraphics, PacmanCanvas.tileData[index], drawX, drawY, index);
                    }
                    rowIndex += PacmanCanvas.tileMapWidth;
                    drawY += 8;
                }
                drawX += 8;
            }
        }
    }

    // Copies the wrapped back buffer to the screen in up to four pieces.
    private static void drawWrappedMap(final Graphics graphics) {
        // n and n2 are the buffer pixels of the first buffered column and row; n3 and n4 are the
        // view's top-left in buffer pixels, wrapped once.
        final int n = PacmanCanvas.columnOffset * 8;
        final int n2 = PacmanCanvas.ringRowOffset * 8;
        int n3 = (PacmanCanvas.columnOffset - PacmanCanvas.bufferFirstColumn) * 8 + PacmanCanvas.viewLeft;
        int n4 = (PacmanCanvas.ringRowOffset - PacmanCanvas.bufferFirstRow) * 8 + PacmanCanvas.viewTop;
        if (n3 > 136) {
            n3 -= 136;
        }
        if (n4 > 152) {
            n4 -= 152;
        }
        // The screen is split at the buffer's wrap point: when the view's buffer x is past 8, so
        // 128 pixels from it cross 136, and not before n, it needs a left and a right piece. Rows
        // work the same with 12, which is 152 less 140.
        final boolean b2 = !(n3 >= n && n3 > 8);
        final boolean b3 = !(n4 >= n2 && n4 > 12);
        int n5;
        int n6;
        int n7;
        int n8;
        int n9;
        int n10;
        if (b2) {
            if (b3) {
                n5 = 0;
                n6 = 20;
                n7 = 128;
                n8 = 140;
                // A single piece: the whole buffer drawn with its top-left at minus the view's
                // offset, 20 pixels down.
                n9 = 0 - n3;
                n10 = 20 - n4;
            }
            else {
                // n13 rows fit before the buffer's bottom; the rest come from the buffer's top.
                final int n13 = 152 - n4;
                drawWrappedRegion(0, 20, 128, n13, 0 - n3, 20 - n4, graphics);
                n5 = 0;
                n6 = 20 + n13;
                n7 = 128;
                n8 = 140 - n13;
                n9 = 0 - n3;
                n10 = 20 + n13;
            }
        }
        else if (b3) {
            final int n14 = 136 - n3;
            drawWrappedRegion(0, 20, n14, 140, 0 - n3, 20 - n4, graphics);
            n5 = 0 + n14;
            n6 = 20;
            n7 = 128 - n14;
            n8 = 140;
            n9 = 0 + n14;
            n10 = 20 - n4;
        }
        else {
            final int n15 = 136 - n3;
            final int n16 = 152 - n4;
            drawWrappedRegion(0, 20, n15, n16, 0 - n3, 20 - n4, graphics);
            drawWrappedRegion(0 + n15, 20, 128 - n15, n16, 0 + n15, 20 - n4, graphics);
            drawWrappedRegion(0, 20 + n16, n15, 140 - n16, 0 - n3, 20 + n16, graphics);
            n5 = 0 + n15;
            n6 = 20 + n16;
            n7 = 128 - n15;
            n8 = 140 - n16;
            n9 = 0 + n15;
            n10 = 20 + n16;
        }
        drawWrappedRegion(n5, n6, n7, n8, n9, n10, graphics);
        // Leaves the clip at the play area below the HUD.
        drawClippedRegion(0, 20, 128, 140, graphics);
    }

    private static void drawWrappedRegion(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final Graphics graphics) {
        // Empty pieces are skipped.
        if (n4 <= 0) {
            return;
        }
        drawClippedRegion(n, n2, n3, n4, graphics);
        // The whole buffer image is drawn, and only the clipped piece shows.
        graphics.drawImage(PacmanCanvas.backgroundImage, n5, n6, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Intersects the mode's panel clip with the rectangle.
     */
    private static void drawClippedRegion(final int n, final int n2, final int n3, final int n4, final Graphics graphics) {
        setPanelClip(graphics);
        graphics.clipRect(n, n2, n3, n4);
    }

    private static void setBufferClip(final int n, final int n2, final int n3, final int n4) {
        PacmanCanvas.bufferGraphics.setClip(n, n2, n3, n4);
    }

    /**
     * With a transform layer, drawRegion applies the cell's value as the Sprite transform: 0 to 3
     * are TRANS_NONE, TRANS_MIRROR_ROT180, TRANS_MIRROR and TRANS_ROT180.
     */
    private static void drawTile(final Graphics graphics, final byte b, final int n, final int n2, final int n3) {
        final int n4 = b & 0xFF;
        if (PacmanCanvas.tileTransforms != null) {
            graphics.drawRegion(PacmanCanvas.frames[n4], 0, 0, 8, 8, PacmanCanvas.tileTransforms[n3], n, n2, Graphics.TOP | Graphics.LEFT);
            return;
        }
        graphics.drawImage(PacmanCanvas.frames[n4], n, n2, Graphics.TOP | Graphics.LEFT);
    }

    private static void updateCamera() {
        // First call for a map: the camera jumps to the anchor less 64 and 70 pixels (65536 and
        // 71680 in fixed point), which centres it in the 128 by 140 play area.
        if (!PacmanCanvas.isFiring) {
            PacmanCanvas.maxViewX = PacmanCanvas.mapWidth * 8 - 128 << 10;
            PacmanCanvas.maxViewY = PacmanCanvas.mapHeight * 8 - 140 << 10;
            PacmanCanvas.targetX = PacmanCanvas.anchorX - 65536;
            PacmanCanvas.targetY = PacmanCanvas.anchorY - 71680;
            PacmanCanvas.viewX = PacmanCanvas.targetX;
            PacmanCanvas.viewY = PacmanCanvas.targetY;
        }
        int targetX = PacmanCanvas.targetX;
        int targetY = PacmanCanvas.targetY;
        PacmanCanvas.cursorX = PacmanCanvas.viewX;
        PacmanCanvas.cursorY = PacmanCanvas.viewY;
        // Keeps the target inside the map.
        if (targetX < 0) {
            targetX = 0;
        }
        if (targetX > PacmanCanvas.maxViewX) {
            targetX = PacmanCanvas.maxViewX;
        }
        if (targetY < 0) {
            targetY = 0;
        }
        if (targetY > PacmanCanvas.maxViewY) {
            targetY = PacmanCanvas.maxViewY;
        }
        // A horizontal move is limited to 128 pixels (131072) per frame.
        if (targetX > PacmanCanvas.viewX && targetX - PacmanCanvas.viewX > 131072) {
            targetX = PacmanCanvas.viewX + 131072;
        }
        if (targetX < PacmanCanvas.viewX && PacmanCanvas.viewX - targetX > 131072) {
            targetX = PacmanCanvas.viewX - 131072;
        }
        if (!PacmanCanvas.isFiring) {
            PacmanCanvas.viewX = targetX;
            PacmanCanvas.viewY = targetY;
        }
        else {
            // After the first call the camera moves halfway to the target each frame, so it eases
            // in.
            PacmanCanvas.viewX = PacmanCanvas.viewX + targetX >> 1;
            PacmanCanvas.viewY = PacmanCanvas.viewY + targetY >> 1;
        }
        // Positions are snapped to whole pixels before viewLeft and viewTop are taken from
        // them.
        PacmanCanvas.viewX &= 0xFFFFFC00;
        PacmanCanvas.viewY &= 0xFFFFFC00;
        if (PacmanCanvas.viewX < 0) {
            PacmanCanvas.viewX = 0;
        }
        if (PacmanCanvas.viewY < 0) {
            PacmanCanvas.viewY = 0;
        }
        if (PacmanCanvas.viewX > PacmanCanvas.maxViewX - 128) {
            PacmanCanvas.viewX = PacmanCanvas.maxViewX - 128;
        }
        if (PacmanCanvas.viewY > PacmanCanvas.maxViewY - 140) {
            PacmanCanvas.viewY = PacmanCanvas.maxViewY - 140;
        }
        PacmanCanvas.viewX &= 0xFFFFFC00;
        PacmanCanvas.viewY &= 0xFFFFFC00;
        // Whole-pixel position used for culling and the ring buffer.
        PacmanCanvas.viewLeft = PacmanCanvas.viewX >> 10;
        PacmanCanvas.viewTop = PacmanCanvas.viewY >> 10;
        // Copies newly exposed tiles into the ring buffer.
        updateView();
        if (!PacmanCanvas.isFiring) {
            // The first call sets every object's visibility.
            updateObjects(true);
        }
        PacmanCanvas.isFiring = true;
    }

    // Positions the camera so that the actor sits near the middle of the screen (fixed point, 10 bits).
    private static void centerOn(Actor actor) {
        viewX = actor.posX - 1024 * 64;
        viewY = actor.posY - 1024 * 70;
        targetX = viewX;
        targetY = viewY;
        anchorX = actor.posX;
        anchorY = actor.posY;
        // -1 never equals a snapped view position, so viewChanged reports a change until the next
        // updateCamera.
        cursorX = -1;
        cursorY = -1;
    }

    /**
     * True while the camera is moving: updateCamera stores the position before each move in
     * cursorX and cursorY. States that wait for false act only once the camera has settled.
     */
    public static boolean viewChanged() {
        if (viewX == cursorX && viewY == cursorY) {
            return false;
        }
        return true;
    }

    /**
     * Moves the target by offset and the anchor with it; 32768 is 32 pixels in fixed point.
     */
    private static void scrollX(int offset) {
        targetX = viewX + offset;
        anchorX = targetX + 65536;
    }

    private static void scrollY(int offset) {
        targetY = viewY + offset;
        anchorY = targetY + 71680;
    }

    /**
     * Prepares the reel minigame: the shuffled symbols, the tallest symbol height, random speeds
     * of 12 to 16 pixels per frame, and the panel sizes from sheet 18.
     */
    private static void layoutTiles() {
        int first = 1;
        // Shuffle the symbols 1..8 into slots 1..8 without repeats.
        for (int slot = 0; slot < 9; slot++) {
            if (slot >= 1) {
                // Draws again until the symbol differs from every earlier slot.
                while (first != 0) {
                    reelSymbols[slot] = (byte)(1 + (random.nextInt() & Integer.MAX_VALUE) % 8);
                    first = 0;
                    for (int other = 0; other < slot; other++) {
                        if (reelSymbols[slot] != reelSymbols[other]) continue;
                        first = 1;
                        break;
                    }
                }
                first = 1;
                continue;
            }
        }
        // symbolHeight is only ever raised here, to the tallest symbol frame.
        for (int slot = 1; slot <= 8; slot++) {
            int tileWidth;
            if ((tileWidth = sprites[19].animFrameHeight(0 + reelSymbols[slot], 0)) <= symbolHeight) continue;
            symbolHeight = tileWidth;
        }
        // Example: a tallest symbol of 20 pixels gives 8 * 26 = 208.
        reelLength = 8 * (symbolHeight + 6);
        for (int slot = 0; slot < 3; slot++) {
            reelSpeeds[slot] = 12 + (random.nextInt() & Integer.MAX_VALUE) % 5;
        }
        slotPanelHeight = sprites[18].animFrameHeight(1, 0);
        slotPanelWidth = sprites[18].animFrameWidth(1, 0);
        reelHeight = sprites[18].animFrameHeight(2, 0);
        reelWidth = sprites[18].animFrameWidth(2, 0);
        layoutPanels();
    }

    /**
     * Centres the slot panel horizontally and, in portrait, vertically in the space above three
     * text lines but not above y 20; in landscape it sits at y 8.
     */
    private static void layoutPanels() {
        promptWidth = 88;
        // The prompt is laid out when the board mode is current or was just left.
        if (gameMode == 80 || previousMode == 80) {
            showMessage(isPortrait() ? 197 : 222);
        }
        // Example: a 100-pixel-wide panel gives x 14.
        slotPanelX = 128 - slotPanelWidth >> 1;
        slotPanelY = 160 - 3 * TextRenderer.lineHeight - slotPanelHeight >> 1;
        if (slotPanelY < 20) {
            slotPanelY = 20;
        }
        if (!isPortrait()) {
            slotPanelY = 8;
        }
        reelTop = slotPanelY + sprites[18].getPartY(2, 0);
        for (int index = 0; index < 3; index++) {
            // The first two reels swap places on screen.
            int slot = index;
            int mapped;
            if (index == 0) {
                mapped = 1;
                slot = mapped;
            } else if (index == 1) {
                mapped = 0;
                slot = mapped;
            }
            reelX[slot] = slotPanelX + sprites[18].getPartX(2, index);
            baseX[slot] = reelX[slot] + 2;
            baseY[slot] = reelTop - 5;
        }
        // The panel is drawn into the ring buffer once; drawColumns draws only the reels over it.
        drawSlotPanel(bufferGraphics);
    }

    /**
     * Clips to the reel window less the frame border at top and bottom, then draws the symbols
     * fillReel placed.
     */
    private static void drawReel(Graphics graphics, int index) {
        int inset = sprites[18].animFrameHeight(7, 0);
        graphics.setClip(reelX[index], reelTop + inset, reelWidth, reelHeight - 2 * inset);
        for (int row = 0; row < symbolCount[index]; row++) {
            sprites[19].drawFrame(graphics, symbolFrame[index][row], 0, symbolX[index][row], symbolY[index][row], 0);
        }
    }

    /**
     * Lays out the symbols visible in reel index for its scroll: cells is the number of symbol
     * spans passed and offset how far into the current one.
     */
    private static void fillReel(int index) {
        symbolCount[index] = 0;
        int startX = reelPositions[index];
        int baseStart = reelX[index];
        int span = symbolHeight + 6;
        int cells = startX / span;
        int offset = startX % span;
        // Example: symbolHeight 20 (span 26) and position 60 give cells 2 and offset 8, so symbol
        // slot 3 starts 8 pixels above reelTop.
        int tile = 1 + cells;
        int tileY = reelTop - offset;
        // When the offset falls in the 6-pixel gap, the first symbol shown is the next one,
        // starting below reelTop.
        if (offset >= symbolHeight) {
            tileY = reelTop + span - offset;
            if (++tile > 8) {
                tile = 1;
            }
        }
        do {
            int tileWidth = sprites[19].animFrameHeight(0 + reelSymbols[tile], 0);
            // Remember which symbol is above the middle line while the reel still spins.
            if (tileY < reelTop + reelHeight / 2 && playerActive[index]) {
                frameIndexes[index] = reelTop + reelHeight / 2 - tileY;
                animFrames[index] = reelSymbols[tile];
            }
            symbolCount[index]++;
            symbolX[index][symbolCount[index] - 1] = baseStart + reelWidth / 2;
            symbolY[index][symbolCount[index] - 1] = tileY + (symbolHeight - tileWidth) / 2;
            symbolFrame[index][symbolCount[index] - 1] = 0 + reelSymbols[tile];
            // Symbols continue until 30 pixels past the reel window, so partly visible ones are
            // included.
            tileY += span;
            if (++tile > 8) {
                tile = 1;
            }
        } while (tileY < reelTop + reelHeight + 30);
    }

    /**
     * A reel whose player has stopped it moves once by frameIndexes to line up and is marked done;
     * the others keep moving by their speed, wrapping within reelLength.
     */
    private static void scrollColumns() {
        for (int index = 0; index < 3; index++) {
            if (!playerActive[index] && reelSpeeds[index] != 0) {
                reelSpeeds[index] = 0;
                playerDone[index] = true;
                reelPositions[index] -= frameIndexes[index];
                if (reelPositions[index] < 0) {
                    reelPositions[index] += reelLength;
                }
            } else {
                reelPositions[index] -= reelSpeeds[index];
                if (reelPositions[index] < 0) {
                    reelPositions[index] += reelLength;
                }
            }
            fillReel(index);
        }
    }

    /**
     * Fills the panel and reel backgrounds and draws the frame at positions shifted by the ring
     * offset, since it draws into the ring buffer.
     */
    private static void drawSlotPanel(Graphics graphics) {
        int shiftX = getScrollPixelX();
        int shiftY = getScrollPixelY();
        graphics.setColor(-1275046895);
        graphics.fillRect(slotPanelX + 1 + shiftX, slotPanelY + 1 + shiftY, slotPanelWidth - 2, slotPanelHeight - 2);
        for (int index = 0; index < 3; index++) {
            graphics.setColor(441599);
            graphics.fillRect(reelX[index] + 2 + shiftX, reelTop + 2 + shiftY, reelWidth - 4, reelHeight - 4);
        }
        sprites[18].drawFrame(graphics, 1, 0, slotPanelX + shiftX, slotPanelY + shiftY, 0);
    }

    private static void drawColumns(Graphics graphics) {
        for (int index = 0; index < 3; index++) {
            PacmanCanvas.drawReel(graphics, index);
        }
        drawObjects(graphics);
        drawPlayers(graphics);
        // The prompt box shows until the player's reel stops.
        if (!playerDone[0]) {
            drawBox(graphics, 128 - promptWidth >> 1, slotPanelY + slotPanelHeight + 2, promptWidth, 56, 16);
        }
    }

    // Runs one step of level loading; each call handles the current phase.
    private static boolean handlePhase() {
        switch (loadStepIndex) {
            case 0: {
                System.gc();
                isMultiplayer = true;
                createBackBuffer();
                break;
            }
            case 1: {
                // boardTable has eight entries per board, and entry 0 is passed to both loadTileMap
                // and loadLevelData.
                loadTileMap(boardTable[boardIndex * 8 + 0]);
                MenuScreen.saveSlot(0);
                MenuScreen.saveSlot(1);
                MenuScreen.saveSlot(2);
                break;
            }
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            case 6: 
            case 7: 
            case 8: 
            case 9: 
            case 10: 
            case 11: {
                // Steps 2 to 11 are loadTileImages stages 0 to 9, which must run in this order.
                loadTileImages(currentMap, tilesetPalette, loadStepIndex - 2);
                break;
            }
            case 12: {
                System.gc();
                break;
            }
            case 13: {
                loadLevelData(boardTable[boardIndex * 8 + 0]);
                break;
            }
            case 14: {
                System.gc();
                break;
            }
            case 15: {
                // Steps 15 to 18 count the objects, load the sheets and images they need, then
                // create them.
                parseLevel(false);
                break;
            }
            case 16: {
                loadSprites();
                break;
            }
            case 17: {
                loadImages();
                break;
            }
            case 18: {
                parseLevel(true);
                break;
            }
            case 19: {
                updateEffects();
                lastX = -1;
                blockedTimer = -1;
                // transitionMode 0 builds a new round or resumes a saved chapter. Any other value
                // restores a state, and only mode 1 also regroups and plans moves. The mode is
                // cleared afterwards, so the next load starts with mode 0.
                if (transitionMode == 0) {
                    // The saved board is reloaded unless a new one was asked for: newBoardPending
                    // in free play, or the story flag in story play.
                    if (!newBoardPending && (!isPlaying || storyNewBoardPending != 1)) {
                        MenuScreen.loadSlot(0);
                        MenuScreen.loadSlot(1);
                        MenuScreen.loadSlot(2);
                        MenuScreen.loadSlot(3);
                        // A first story board with no tutorial seen starts with the intro pages,
                        // state 12.
                        if (isPlaying && cachedScore == 0 && tutorialSeen == 0) {
                            PacmanCanvas.setState(12);
                        }
                    } else {
                        if (isPlaying) {
                            storyBoard = (byte)cachedScore;
                            storyInProgress = 1;
                        } else {
                            freePlayBoard = (byte)cachedScore;
                            freePlayInProgress = 1;
                        }
                        storyNewBoardPending = 0;
                        PacmanCanvas.resetActors();
                        // A new board places each player on the square its cell value gives, after
                        // resetActors zeroed the values.
                        for (int index = 0; index < 3; ++index) {
                            int actorIndex = actors[index].getCell();
                            actors[index].setPosition(squareX[actorIndex], squareY[actorIndex]);
                        }
                        PacmanCanvas.layoutAllActors();
                        int restart = 0;
                        if (isPlaying && cachedScore == 0) {
                            restart = 1;
                        }
                        MenuScreen.saveSlot(0);
                        MenuScreen.saveSlot(1);
                        MenuScreen.saveSlot(2);
                        MenuScreen.saveSlot(3);
                        newBoardPending = false;
                        if (restart != 0) {
                            PacmanCanvas.setState(12);
                        }
                    }
                    for (int index = 0; index < 3; ++index) {
                        initHudIcon(index, colorSlots[index]);
                    }
                    // The view starts on player 0.
                    centerOn(actors[0]);
                } else {
                    PacmanCanvas.restoreState();
                    if (transitionMode == 1) {
                        // The restore puts back the points from before the minigame, so its
                        // places are paid again, as the ranking does without a minigame.
                        PacmanCanvas.applyBonus();
                        PacmanCanvas.findGroups();
                        PacmanCanvas.nextRound();
                    }
                    transitionMode = 0;
                }
                clearEffects();
                updateCamera();
                break;
            }
            case 20: {
                updateAnimations();
                loadBoardMusic();
                // In state 9 playBoardMusic is skipped. Every other state reaches it.
                if (currentState == 9) {
                    MenuScreen.loadPrefs();
                    TextRenderer.playSound(32775, 1);
                    MenuScreen.sleepAndSync();
                    break;
                }
                playBoardMusic();
            }
        }
        return advanceLoadStep();
    }

    /**
     * Drops everything tied to the current board so the next load starts clean, including sheets 2
     * to 5 and the ring buffer; boardIndex -1 marks no board.
     */
    private static void resetRound() {
        unloadLevel();
        lastX = -1;
        blockedTimer = -1;
        TextRenderer.stopSounds();
        TextRenderer.setAudioActive(true);
        clearEffects();
        for (int index = 0; index < 3; ++index) {
            tutorialMarkers[index] = null;
        }
        squareMarker = null;
        cursorActor = null;
        actionSprite = null;
        nodeFlags = null;
        nodePieces = null;
        nodeX = null;
        nodeY = null;
        squareFlags = null;
        squarePieces = null;
        squareX = null;
        squareY = null;
        squareCount = 0;
        for (int index = 0; index < 3; ++index) {
            queueHouses[index] = null;
            occupiedPieces[index] = null;
        }
        backgroundImage = null;
        bufferGraphics = null;
        tileTransforms = null;
        tileArchive = null;
        tileUsed = null;
        frames = null;
        levelData = null;
        sprites[2] = null;
        sprites[3] = null;
        sprites[4] = null;
        sprites[5] = null;
        boardIndex = -1;
        System.gc();
    }

    // Moves the actor into screen space, draws it and moves it back.
    private static void drawActor(Graphics graphics, Actor actor) {
        actor.move(-cameraX + (PacmanCanvas.getScrollPixelX() << 10), -cameraY + (PacmanCanvas.getScrollPixelY() << 10));
        actor.paint(graphics);
        actor.move(cameraX - (PacmanCanvas.getScrollPixelX() << 10), cameraY - (PacmanCanvas.getScrollPixelY() << 10));
    }

    /**
     * Message box: in the tutorial at labelY and 46 high, otherwise in a 70-high area from y 55.
     * Returns its top, or -1 while it opens.
     */
    private static int drawBanner(Graphics graphics) {
        if (currentState == 13) {
            return drawBox(graphics, 5, labelY, 118, 46, 2);
        }
        return drawBox(graphics, 5, 55, 118, 70, 2);
    }

    /**
     * Yes-or-no panel of seven lines around y 90; the options sit on the third and second lines
     * from the bottom, with the cursor to the left of the highlighted one.
     */
    private static void drawMenuLabel(Graphics graphics) {
        TextRenderer.setFont(0);
        int lineSize = TextRenderer.lineHeight;
        int boxH = 7 * lineSize;
        int boxY = 90 - boxH / 2;
        PacmanCanvas.drawLabelBlockInner(graphics, 21, boxY, 86, boxH, 16, false);
        firstOptionY = boxY + boxH - 3 * lineSize;
        secondOptionY = boxY + boxH - 2 * lineSize;
        TextRenderer.drawString(graphics, 123, 64, firstOptionY, 3);
        TextRenderer.drawString(graphics, 124, 64, secondOptionY, 3);
        int labelW = TextRenderer.getTextWidth(fireStep == 1 ? 123 : 124);
        MenuScreen.cursor.setPosition(64 - labelW / 2 - 2, fireStep == 1 ? firstOptionY : secondOptionY);
        MenuScreen.cursor.paint(graphics);
    }

    /**
     * One 17-pixel row per group, showing its members' pieces 32 pixels apart with separator frame
     * 44 between them; in menu mode 1 with no group holding character 0, two text lines are added.
     */
    private static void drawChoiceRows(Graphics graphics) {
        int inset = sprites[11].animFrameHeight(7, 0);
        int boxH = 17 * groupCount + 16;
        if (MenuScreen.mode == 1 && !groupHasCharacterZero) {
            boxH += 2 * TextRenderer.lineHeight;
        }
        int boxY = 160 - boxH - inset;
        PacmanCanvas.drawOpeningPanel(graphics, 16, boxY, 96, boxH, -1266595062);
        if (MenuScreen.mode == 1 && !groupHasCharacterZero) {
            TextRenderer.drawString(graphics, 209, 64, boxY + boxH - 8 - TextRenderer.lineHeight, 3);
        }
        boxY += 8;
        for (int group = 0; group < groupCount; ++group) {
            int pieces = groups[group][3];
            // Centres the row: with 3 pieces it starts at 64 - 40 + 8 = 32, so the pieces sit at
            // 32, 64 and 96.
            int pieceX = 64 - (pieces + pieces - 1) * 8 + 8;
            for (int piece = 0; piece < pieces; ++piece) {
                drawPiece(graphics, pieceX, boxY + 8, colorSlots[groups[group][piece]]);
                pieceX += 32;
            }
            int sepX = 64 - (pieces + pieces - 1) * 8 + 24;
            for (int sep = 0; sep < pieces - 1; ++sep) {
                sprites[7].drawFrame(graphics, 44, 0, sepX, boxY + 8, 0);
                sepX += 32;
            }
            boxY += 17;
        }
        MenuScreen.paintSoftKey(graphics, 1, 7);
    }

    /**
     * Two-line bar around y 90 showing the current choice text.
     */
    private static void drawScoreBar(Graphics graphics) {
        TextRenderer.setFont(0);
        int barH = TextRenderer.lineHeight * 2;
        int barY = 90 - barH / 2;
        PacmanCanvas.drawOpeningPanel(graphics, 5, barY, 118, barH, -1266595062);
        TextRenderer.drawBlock(graphics, choiceTextId, 10, barY + 5, 108, barH - 10, 0, 3);
    }

    private static void drawPiece(Graphics graphics, int x, int y, int piece) {
        Sprite[] spriteSet;
        int spriteIndex;
        // Character 0 uses sheet 7 as it is; any other character uses sheet 8 with its palette
        // from charTable.
        if (piece == 0) {
            spriteSet = sprites;
            spriteIndex = 7;
        } else {
            // charTable holds four entries per colour, and entry 2 recolours sprites[8]. The
            // frameOffset stays set on sprites[8] after this call.
            sprites[8].palette = (short)charTable[piece * 4 + 2];
            spriteSet = sprites;
            spriteIndex = 8;
        }
        spriteSet[spriteIndex].drawFrame(graphics, 40, 0, x, y, 0);
    }

    /**
     * Small panel above the message box with a character piece and text 196: flag true shows the
     * player's piece at x 32 and the text to its right, false the rival's at x 96 with the text to
     * its left.
     */
    private static void drawHeaderPanel(Graphics graphics, boolean flag) {
        int bannerTop = drawBanner(graphics);
        int hW = sprites[18].animFrameHeight(3, 0);
        int hH = sprites[18].animFrameWidth(3, 0);
        int boxW = hW * 2 + sprites[8].animFrameHeight(40, 0);
        int boxH = hH * 2 + sprites[8].animFrameWidth(40, 0);
        int textW = TextRenderer.getTextWidth(196);
        int totalW = boxH + 4 * textW;
        Graphics graphics1;
        int textId;
        int textX;
        int textY;
        int textStep;
        if (flag) {
            PacmanCanvas.drawOpeningPanel(graphics, 32 - boxH / 2 - textW, bannerTop - boxW, totalW, boxW, -1266595062);
            int midY = bannerTop - (boxW >> 1);
            PacmanCanvas.drawPiece(graphics, 32, midY, 0);
            graphics1 = graphics;
            textId = 196;
            textX = 32 + (boxH >> 1);
            textY = midY - 2;
            textStep = 4;
        } else {
            PacmanCanvas.drawOpeningPanel(graphics, 96 - boxH - textW, bannerTop - boxW, totalW, boxW, -1266595062);
            int midY = bannerTop - (boxW >> 1);
            PacmanCanvas.drawPiece(graphics, 96, midY, rivalCharacter);
            graphics1 = graphics;
            textId = 196;
            textX = 96 - (boxH >> 1);
            textY = midY - 2;
            textStep = 8;
        }
        TextRenderer.drawString(graphics1, textId, textX, textY, textStep);
    }

    /**
     * Paints the board: map, objects, square markers, the current piece, cursor and marker, then
     * the HUD. In state 1 only the map and the HUD are drawn here.
     */
    private static void renderWorld(Graphics graphics) {
        boolean moved = PacmanCanvas.viewChanged();
        if (!isFiring) {
            PacmanCanvas.updateCamera();
            PacmanCanvas.updateObjects(true);
        }
        // 20480 is 20 pixels: world drawing starts below the 20-pixel HUD strip.
        cameraX = viewX - 0;
        cameraY = viewY - 20480;
        drawMap(graphics);
        if (currentState == 1) {
            drawStatus(graphics);
            return;
        }
        drawObjects(graphics);
        // Tutorial markers are drawn only once the camera has settled.
        if (currentState == 13 && !moved) {
            for (int index = 2; index >= 0; --index) {
                PacmanCanvas.drawActor(graphics, tutorialMarkers[index]);
            }
        }
        if (currentState != 13 && currentState != 12) {
            for (int index = 0; index < 3; ++index) {
                if (actors[index].animation == -1) continue;
                actors[index].move(-cameraX, -cameraY);
                actors[index].move(cameraX, cameraY);
            }
        }
        PacmanCanvas.drawOverlays(graphics);
        if (currentState == 16) {
            int firstEffect = playerEffectStart;
            int endEffect = playerEffectStart + 3;
            for (int effect = firstEffect; effect < endEffect; ++effect) {
                activeEffects[effect].drawMode = 1;
            }
        }
        PacmanCanvas.drawCharacter(graphics);
        PacmanCanvas.drawActor(graphics, cursorActor);
        if (selectedIndex >= 0) {
            PacmanCanvas.drawActor(graphics, squareMarker);
        }
        // A rolled remark floats 16 pixels above the player it belongs to.
        if (pendingHit != -1) {
            TextRenderer.drawString(graphics, pendingHit, -(cameraX >> 10) + actors[eventPlayer].getX(), -(cameraY >> 10) + actors[eventPlayer].getY() - 16, 33);
        }
        if (currentState != 1) {
            drawStatus(graphics);
        }
    }

    /**
     * Board mode paint: the world, then either a pending notice panel or the overlay of the
     * current state, then the soft-key arrows.
     */
    private static void renderFrame(Graphics graphics) {
        TextRenderer.setFont(0);
        boolean moved = PacmanCanvas.viewChanged();
        PacmanCanvas.renderWorld(graphics);
        // A pending notice replaces the state overlay and the arrows.
        if (currentState != 1 && hasActiveSlot()) {
            PacmanCanvas.drawBonusMenu(graphics);
            return;
        }
        switch (currentState) {
            case 2: {
                // A piece in actor state 8 waits for confirmation, shown with the header panel.
                if (actors[activeActorIndex].state == 8) {
                    drawHeaderPanel(graphics, false);
                    MenuScreen.paintSoftKey(graphics, 1, 9);
                    break;
                }
                if (fireHeld) {
                    MenuScreen.paintSoftKey(graphics, 1, 11);
                    break;
                }
                MenuScreen.paintSoftKey(graphics, 1, 10);
                break;
            }
            case 5: {
                if (moved) break;
                drawActionAnimation(graphics);
                break;
            }
            case 15: {
                if (moved) break;
                drawMenuLabel(graphics);
                break;
            }
            case 3: {
                drawChoiceRows(graphics);
                break;
            }
            case 10: {
                drawScoreBar(graphics);
                break;
            }
            case 0: {
                MenuScreen.paintSoftKey(graphics, 1, 8);
                break;
            }
            case 13: {
                if (moved) break;
                drawBanner(graphics);
                MenuScreen.paintSoftKey(graphics, 1, 9);
                break;
            }
            case 14: {
                drawBanner(graphics);
                MenuScreen.paintSoftKey(graphics, 1, 9);
                break;
            }
            case 16: {
                drawResults(graphics);
                break;
            }
            case 11: {
                drawBanner(graphics);
                MenuScreen.paintSoftKey(graphics, 1, 9);
                break;
            }
            // A full-width strip with text 104 while state 18 saves.
            case 18: {
                TextRenderer.setFont(0);
                int blockH = TextRenderer.lineHeight * 2;
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(16773467);
                graphics.fillRect(0, (160 - blockH) / 2, 128, blockH);
                TextRenderer.drawString(graphics, 104, 64, 80, 3);
                break;
            }
            case 1: {
                drawMinigame(graphics);
                break;
            }
            case 6: {
                drawHeaderPanel(graphics, false);
                MenuScreen.paintSoftKey(graphics, 0, 3);
                break;
            }
            case 12: {
                // The low bit of missCount moves the panel between the two sides as it changes
                // parity.
                drawHeaderPanel(graphics, (missCount & 1) == 0);
                MenuScreen.paintSoftKey(graphics, 1, 9);
            }
        }
        PacmanCanvas.drawArrows(graphics);
    }

    // Draws the marker of every flagged node that lies inside the visible area.
    private static void drawOverlays(Graphics graphics) {
        int clipId = sprites[2].findFrame(4, 0);
        int minX = -sprites[2].originX(clipId);
        int minY = -sprites[2].originY(clipId);
        int maxX = minX + sprites[2].frameWidth(clipId);
        int maxY = minY + sprites[2].frameHeight(clipId);
        for (int index = 0; index < squareCount; ++index) {
            // Squares under the marker are skipped; the bounds test uses frame 4's box around each
            // square.
            if ((squareFlags[index] & 0x40) == 0 || selectedIndex == index) continue;
            int nodeLeft = squareX[index];
            int nodeTop = squareY[index];
            if (nodeLeft + maxX < viewLeft || nodeLeft + minX > viewLeft + 128 || nodeTop + maxY < viewTop || nodeTop + minY > viewTop + 140) continue;
            sprites[2].drawFrame(graphics, 4, 0, squareX[index] - (cameraX >> 10) + PacmanCanvas.getScrollPixelX(), squareY[index] - (cameraY >> 10) + PacmanCanvas.getScrollPixelY(), 0);
        }
    }

    /**
     * The three point totals are passed to drawHud, which shows them as the players' numbers.
     */
    private static void drawStatus(Graphics graphics) {
        drawHud(graphics, actors[0].getPoints(), actors[1].getPoints(), actors[2].getPoints());
    }

    /**
     * Back to state 0 with player 0 to move and every player's 17 values zeroed.
     */
    public static void resetActors() {
        currentState = 0;
        activeActorIndex = 0;
        for (int index = 0; index < 3; ++index) {
            for (int step = 0; step < 17; ++step) {
                actors[index].setValue(step, 0);
            }
            actors[index].setPlayerIndex(index);
        }
    }

    /**
     * Writes menuHeight, activeActorIndex, three colours, 17 vars per player, then two vars for
     * every node flagged 0x10. loadState reads the same sequence, so both must change together.
     * The node count and flags must also be the same when the data is read back. Any exception
     * ends the write silently.
     */
    public static void saveState(DataOutputStream stream) {
        try {
            stream.writeInt(menuHeight);
            stream.writeInt(activeActorIndex);
            for (int index = 0; index < 3; ++index) {
                stream.writeInt(colorSlots[index]);
            }
            for (int index = 0; index < 3; ++index) {
                for (int step = 0; step < 17; ++step) {
                    stream.writeInt(actors[index].getValue(step));
                }
            }
            for (int index = 0; index < squareCount; ++index) {
                if ((squareFlags[index] & 0x10) == 0) continue;
                for (int step = 0; step < 2; ++step) {
                    stream.writeInt(squarePieces[index].getValue(step));
                }
            }
        } catch (Exception ex) {
            // a failed save is ignored
        }
    }

    /**
     * Reads the layout written by saveState, and its first int becomes minigameState. nodeX, nodeY,
     * nodeFlags and nodePieces must already be loaded, because player positions and node vars are
     * taken from them. An exception stops reading where it is, so fields read before it keep their
     * new values.
     */
    public static void loadState(DataInputStream stream) {
        try {
            // The first int written by saveState, menuHeight, is read into currentState.
            currentState = stream.readInt();
            activeActorIndex = stream.readInt();
            for (int index = 0; index < 3; ++index) {
                colorSlots[index] = stream.readInt();
            }
            for (int index = 0; index < 3; ++index) {
                for (int step = 0; step < 17; ++step) {
                    int readValue = stream.readInt();
                    actors[index].setValue(step, readValue);
                }
                // Places each player on its saved square and reapplies its character colour to the
                // piece and the HUD icon.
                int actorIndex = actors[index].getCell();
                actors[index].setPosition(squareX[actorIndex], squareY[actorIndex]);
                actors[index].setFrame(0);
                actors[index].setAnimation(1);
                int colorIndex = colorSlots[index];
                actors[index].setPalette(charTable[colorIndex * 4 + 2]);
                counterSprites[index].setPalette(charTable[colorIndex * 4 + 2]);
            }
            for (int index = 0; index < squareCount; ++index) {
                if ((squareFlags[index] & 0x10) == 0) continue;
                for (int step = 0; step < 2; ++step) {
                    int readValue = stream.readInt();
                    squarePieces[index].setValue(step, readValue);
                }
                squarePieces[index].applyHouseState();
            }
        } catch (Exception ex) {
            // a broken save leaves the state as far as it was read
        }
    }

    /**
     * Resets the camera to 64 and 70 pixels with a matching target and anchor, and records the
     * board to load.
     */
    private static void initCamera(int stage) {
        boardIndex = stage;
        viewX = 65536;
        viewY = 71680;
        targetX = viewX;
        targetY = viewY;
        anchorX = viewX + 65536;
        anchorY = viewY + 71680;
        cameraX = viewX - 0;
        cameraY = viewY - 20480;
        currentState = 0;
    }

    // Two-way choice: fire confirms, left/right toggle between option 1 and 2
    private static void updateChoice() {
        // Mask 16416 is the '5' key and key code -5. Fire on option 1 runs the top action; option
        // 2 drops it and goes back to state 4 for the next one.
        if (isDown(16416L, 16416L)) {
            if (fireStep == 1) {
                int index = actionCount - 1;
                Actor actor = actionActor(index);
                actor.select();
                startAction(actionTypes[index], actor.getX(), actor.getY());
                setState(5);
            } else {
                actionCount--;
                setState(4);
            }
        } else if (isDown(131076L, 131136L)) {
            setHoldFrames(3);
            fireStep--;
            if (fireStep == 0) {
                fireStep = 2;
            }
        } else if (isDown(262400L, 262160L)) {
            setHoldFrames(3);
            fireStep++;
            if (fireStep == 3) {
                fireStep = 1;
            }
        }
        MenuScreen.cursor.update();
    }

    /**
     * Restarts the marker animation on cell; selectedIndex stays set until it finishes.
     */
    public static void moveMarker(int cell) {
        selectedIndex = cell;
        squareMarker.reset();
        squareMarker.setPosition(squareX[cell], squareY[cell]);
    }

    /**
     * Asks for a new board in the current play type and reloads through mode 60.
     */
    public static void finishStage() {
        clearAllKeys();
        if (isPlaying) {
            storyNewBoardPending = 1;
        } else {
            newBoardPending = true;
        }
        transitionMode = 0;
        setNextState(60);
    }

    private static void applyRoundResult() {
        pendingFire = false;
        // Story: a win by player 0 moves on to the next board; a loss on board 0 ends the story, a
        // later loss replays the board. Free play ends either way.
        if (isPlaying) {
            if (firstPlayerIndex == 0) {
                // After the increment storyBoard is 1 to 3, so bits 1 to 3 of saveVersion are the
                // ones set here.
                storyBoard++;
                MenuScreen.saveVersion |= 1 << storyBoard;
                if (storyBoard >= 3) {
                    storyBoard = 0;
                    storyInProgress = 0;
                    incrementCounter17();
                    showNotice();
                } else {
                    pendingFire = true;
                    storyNewBoardPending = 1;
                }
            } else if (storyBoard == 0) {
                storyInProgress = 0;
            } else {
                storyNewBoardPending = 1;
            }
        } else {
            freePlayBoard = 0;
            freePlayInProgress = 0;
        }
        // Points and turn state are cleared before the slots are saved.
        resetActors();
        MenuScreen.saveSlot(0);
        MenuScreen.saveSlot(1);
        MenuScreen.saveSlot(2);
        MenuScreen.saveSlot(3);
        // A won third board has set storyBoard back to 0 above: the story is over.
        if (isPlaying && firstPlayerIndex == 0 && storyBoard == 0) {
            isPlaying = false;
        }
    }

    // Centers the view on the highlighted board cell and places the label above or below it
    private static void positionTutorialView() {
        if (highlightCell == -1) {
            labelY = 67;
            return;
        }
        int boardHeight = mapHeight * 8;
        targetX = (squareX[highlightCell] - 64) << 10;
        int top;
        // A cell in the top half puts the label 24 pixels below it and the view 32 pixels above
        // it; in the bottom half the label goes above and the cell sits 32 pixels from the bottom
        // of the 140-pixel area.
        if (squareY[highlightCell] < boardHeight / 2) {
            labelY = squareY[highlightCell] + 24;
            top = squareY[highlightCell] - 32;
        } else {
            labelY = squareY[highlightCell] - 46 - 24;
            top = squareY[highlightCell] - 140 + 32;
        }
        targetY = top << 10;
        // Turns labelY into a screen position: plus the 20-pixel HUD strip, minus the view top.
        labelY += 20;
        labelY -= targetY >> 10;
        anchorX = targetX + 65536;
        anchorY = targetY + 71680;
        cursorX = -1;
        cursorY = -1;
    }

    /**
     * Enters a board state and runs its one-time entry work; every entry also steps the panel
     * countdown once.
     */
    public static void setState(int state) {
        int previous = currentState;
        currentState = state;
        switch (state) {
            case 0:
                // State 0 shows any pending notice, places the players, selects player 0 and
                // passes through state 18, which saves over two frames and then returns to state
                // 0.
                showNotice();
                for (int i = 0; i < 3; i++) {
                    int cell = actors[i].getCell();
                    actors[i].setPosition(squareX[cell], squareY[cell]);
                    actors[i].setAnimation(1);
                }
                layoutAllActors();
                actors[0].select();
                enterTransition(previous, 0);
                break;
            case 1:
                // The reel minigame starts with the camera reset and the reels laid out.
                isFiring = false;
                updateCamera();
                layoutTiles();
                initMinigame();
                break;
            case 2:
                // Player 0's turn starts with the symbol its reel stopped on.
                activeActorIndex = 0;
                actors[0].startTurn(animFrames[0]);
                layoutActors(1);
                break;
            case 6:
                rivalCharacter = colorSlots[1 + (random.nextInt() & 0x7fffffff) % 2];
                // The message is picked before applyRoundResult runs, because the choice depends
                // on isPlaying and on firstPlayerIndex as they are before the round is reset.
                showMessage(isPlaying ? firstPlayerIndex == 0 ? boardTable[boardIndex * 8 + 7] : 43 : firstPlayerIndex == 0 ? 44 : 45);
                applyRoundResult();
                // applyRoundResult calls resetActors, which sets currentState to 0, so state 6 is
                // set again here.
                currentState = state;
                break;
            case 10: {
                frameDuration = System.currentTimeMillis();
                int cell = actors[activeActorIndex].getCell();
                int mask = squareFlags[cell];
                // Squares flagged 2 but not 8 offer keyCodesA with 3 options; squares flagged 8
                // offer keyCodesB with 4, or 3 on specialSquare.
                if ((mask & 0xa) == 2) {
                    choiceTable = keyCodesA;
                    choiceCount = 3;
                } else if ((mask & 8) != 0) {
                    choiceTable = keyCodesB;
                    choiceCount = cell == specialSquare ? 3 : 4;
                }
                choiceTextId = choiceTable[0];
                break;
            }
            case 11:
                // Shows both texts of the picked option.
                showMessagePair(choiceTable[(choiceIndex - 1) * 2], choiceTable[(choiceIndex - 1) * 2 + 1]);
                break;
            case 12:
                for (int i = 0; i < 3; i++) {
                    actors[i].setAnimation(-1);
                }
                missCount = 0;
                // rivalCharacter comes from colorSlots and is used as a 1-based index, so those slots
                // must hold values of 1 or more.
                rivalCharacter = colorSlots[1 + (random.nextInt() & 0x7fffffff) % 2];
                // Rivals 1 to 4 take their intro from rivalIntroTexts.
                keySequence[1] = rivalIntroTexts[rivalCharacter - 1];
                showMessage(keySequence[missCount]);
                break;
            case 13:
                hasPendingSound = true;
                for (int i = 0; i < 3; i++) {
                    // Three markers; a tutorial page uses all three only when its mask is 16,
                    // otherwise just the first.
                    tutorialMarkers[i] = new Actor(0, 2);
                    tutorialMarkers[i].setAnimation(12);
                }
                missCount = 0;
                highlightCell = -1;
                positionTutorialView();
                showMessage(bonusX[missCount * 2]);
                break;
            case 15:
                hasPendingSound = true;
                break;
            case 17:
                showMessage(69);
                break;
            default:
                break;
        }
        tickCountdown();
    }

    private static void enterTransition(int previous, int next) {
        if (previous != 18) {
            setState(18);
            menuHeight = next;
            itemCount = 0;
        }
    }

    // Spreads actors that share a board cell so they do not overlap
    public static void layoutActors(int first) {
        for (int i = first; i < 3; i++) {
            blockedCounts[i] = 0;
            for (int j = first; j < 3; j++) {
                if (i != j && actors[i].getCell() == actors[j].getCell()) {
                    blockedCounts[i]++;
                }
            }
        }
        int offsetIndex = 0;
        // Players that share a cell take the dirDx and dirDy offsets in turn, from player 2 down:
        // 4 pixels left, 4 right, then 8 down.
        for (int i = 2; i >= first; i--) {
            int cell = actors[i].getCell();
            int x = squareX[cell];
            int y = squareY[cell];
            if (blockedCounts[i] != 0) {
                actors[i].setPosition(x + dirDx[offsetIndex], y + dirDy[offsetIndex]);
                offsetIndex++;
            } else {
                actors[i].setPosition(x, y);
            }
        }
    }

    private static void layoutAllActors() {
        layoutActors(0);
    }

    /**
     * Waits for the marker to finish, then starts the next player's turn; after the third player,
     * resolveTurn settles the round.
     */
    private static void nextActorTurn() {
        if (!squareMarker.isAnimationDone()) {
            return;
        }
        if (selectedIndex != -1) {
            return;
        }
        currentState = 2;
        activeActorIndex++;
        if (activeActorIndex < 3) {
            actors[activeActorIndex].startTurn(animFrames[activeActorIndex]);
            return;
        }
        resolveTurn();
    }

    /**
     * Board mode frame: HUD icons, remark timeout, marker, pending notice, camera and objects,
     * then the state's input and logic, then the queued sound.
     */
    private static void updateGame() {
        pendingEvents = 0;
        // Opening the menu returns before playQueuedEvent for this frame.
        if (isDown(8192L, 8192L)) {
            MenuScreen.openPage(17, false);
            return;
        }
        updateAllCounters();
        // A remark is shown for one second.
        if (pendingHit != -1 && System.currentTimeMillis() - lastEffectTime > 1000L) {
            pendingHit = -1;
        }
        squareMarker.update();
        if (squareMarker.isAnimationDone()) {
            selectedIndex = -1;
        }
        if (currentState != 1) {
            // A pending notice takes all input until dismissed.
            if (updateSlots()) {
                return;
            }
            if (currentState != 18) {
                updateAnimations();
                updateCamera();
                updateObjects(false);
            }
        }
        switch (currentState) {
            case 0:
            case 3:
                // While looking around in states 0 and 3, the direction keys move the target 32
                // pixels at a time.
                if (isJustPressed(32784L, 32772L)) {
                    scrollY(-32768);
                }
                if (isJustPressed(65600L, 65792L)) {
                    scrollY(32768);
                }
                if (isJustPressed(131076L, 131136L)) {
                    scrollX(-32768);
                }
                if (isJustPressed(262400L, 262160L)) {
                    scrollX(32768);
                }
                break;
            case 18: {
                // State 18 saves slots 0 and 1, then 2 and 3, on two frames, and on the third
                // frame enters menuHeight.
                if (itemCount >= 2) {
                    setState(menuHeight);
                }
                switch (itemCount) {
                    case 0:
                        MenuScreen.saveSlot(0);
                        MenuScreen.saveSlot(1);
                        break;
                    case 1:
                        MenuScreen.saveSlot(2);
                        MenuScreen.saveSlot(3);
                        break;
                    default:
                        break;
                }
                itemCount++;
                break;
            }
            default:
                break;
        }
        actorInput: {
            switch (currentState) {
                case 0:
                    // Fire in state 0 starts the reel minigame, whose stopped symbols start the
                    // players' turns.
                    if (isDown(16416L, 16416L)) {
                        setState(1);
                    }
                    break actorInput;
                case 1:
                    // After all reels have stopped and 20 more frames have passed, player 0's turn
                    // begins.
                    if (updateMinigame()) {
                        isFiring = false;
                        updateCamera();
                        setState(2);
                    }
                    break actorInput;
                case 2:
                    break;
                case 3:
                    if (isDown(16416L, 16416L)) {
                        // In menu mode 1 with no group holding character 0, the minigame is
                        // skipped: players are ranked by points, paid for their places and shown
                        // the results. Otherwise a minigame is picked, the board saved, and mode
                        // 70 loads it.
                        if (MenuScreen.mode == 1 && !groupHasCharacterZero) {
                            computeRanking();
                            resetBoard();
                            for (int i = 0; i < 3; i++) {
                                actors[i].setPosition(-1000, -1000);
                            }
                            applyBonus();
                            setState(16);
                        } else {
                            difficulty = 0;
                            playerState = pickLeastPicked();
                            pickCounts[playerState]++;
                            transitionMode = 1;
                            suspendBoard();
                        }
                    }
                    break actorInput;
                case 4: {
                    // Actions are taken from the top of the stack; with none left, the board
                    // either ends or the next round starts.
                    if (actionCount <= 0) {
                        setState(isBoardOver() ? 6 : 0);
                        break actorInput;
                    }
                    int index = actionCount - 1;
                    Actor actor = actionActor(index);
                    actor.select();
                    // For player 0, buying or upgrading asks yes or no first.
                    if (actionArgs[index] == 0) {
                        int messageId = -1;
                        if (actionTypes[index] == 0) {
                            messageId = 101;
                        }
                        if (actionTypes[index] == 1) {
                            messageId = 100;
                        }
                        if (messageId != -1) {
                            fireStep = 1;
                            showMessage(messageId);
                            setState(15);
                            break actorInput;
                        }
                    }
                    startAction(actionTypes[index], actor.getX(), actor.getY());
                    setState(5);
                    break actorInput;
                }
                case 5:
                    // The action waits for the camera. At the animation's midpoint its effect is
                    // applied, and when the animation ends the next action starts.
                    if (!viewChanged()) {
                        if (isActionHalfway()) {
                            runAction(actionCount - 1);
                            actionCount--;
                        }
                        if (isActionAnimDone()) {
                            stopActionAnimation();
                            setState(4);
                        } else {
                            updateActionAnimation();
                        }
                    }
                    break actorInput;
                case 6:
                    if (isDown(4096L, 4096L)) {
                        clearAllKeys();
                        // Fire on the result: a won story board with boards left loads the next
                        // board; otherwise the podium page opens.
                        if (pendingFire) {
                            // Remembers storyBoard before the transition starts.
                            cachedScore = storyBoard;
                            transitionMode = 0;
                            setNextState(60);
                            break actorInput;
                        }
                        loadMenuPage(25, false, true, true);
                        break actorInput;
                    }
                    updateMessage();
                    break actorInput;
                case 10: {
                    boolean waiting = true;
                    // Options cycle at random while waiting. Player 0 confirms after 1.5 s in
                    // state 11; a computer player's option stops changing after 1.125 s and is
                    // applied after 2.5 s.
                    long extraDelay = activeActorIndex == 0 ? 0L : 1000L;
                    if (System.currentTimeMillis() - frameDuration > 1500L + extraDelay) {
                        if (activeActorIndex == 0) {
                            setState(11);
                        } else {
                            waiting = false;
                        }
                    } else if (activeActorIndex == 0 || activeActorIndex != 0 && System.currentTimeMillis() - frameDuration < 1125L) {
                        // Example: choiceCount 4 gives 1 to 4.
                        choiceIndex = 1 + (random.nextInt() & 0x7fffffff) % (choiceCount - 1 + 1);
                        choiceTextId = choiceTable[(choiceIndex - 1) * 2];
                    }
                    if (waiting) {
                        break actorInput;
                    }
                }
                // a computer player's pick is final: apply it as in state 11
                case 11: {
                    updateMessage();
                    // Player 0 applies the option on fire; a computer player falls through and
                    // applies it at once.
                    if (activeActorIndex == 0 && !isDown(16416L, 16416L)) {
                        break actorInput;
                    }
                    Actor actor = actors[activeActorIndex];
                    int cell = actor.getCell();
                    int mask = squareFlags[cell];
                    if ((mask & 8) != 0) {
                        applyPlayerEffect(choiceIndex);
                    } else if ((mask & 2) != 0) {
                        applyScoreChange(choiceIndex);
                    }
                    if (actor.isTurnDone()) {
                        nextActorTurn();
                        break actorInput;
                    }
                    // The piece still has steps left, so the turn goes back to moving.
                    blockedTimer = -1;
                    currentState = 2;
                    break actorInput;
                }
                case 12:
                    updateMessage();
                    if (isDown(16416L, 16416L)) {
                        setHoldFrames(3);
                        // Each fire shows the next of the eight intro pages.
                        missCount++;
                        if (missCount < 8) {
                            showMessage(keySequence[missCount]);
                        }
                    }
                    // There are eight intro pages. The tutorial follows only while tutorialSeen is
                    // 0.
                    if (missCount >= 8) {
                        if (tutorialSeen == 0) {
                            setState(13);
                        } else {
                            setState(0);
                        }
                    }
                    break actorInput;
                case 13:
                    if (viewChanged()) {
                        break actorInput;
                    }
                    if (hasPendingSound) {
                        playSound(3);
                        hasPendingSound = false;
                    }
                    for (int i = 0; i < 3; i++) {
                        tutorialMarkers[i].update();
                    }
                    updateMessage();
                    if (isDown(16416L, 16416L)) {
                        setHoldFrames(3);
                        missCount++;
                        if (missCount < 8) {
                            showMessage(bonusX[missCount * 2]);
                            int cellMask = bonusX[missCount * 2 + 1];
                            // The first square matching the page's mask is highlighted and the
                            // view moves to it.
                            for (int cell = 0; cell < squareCount; cell++) {
                                if ((squareFlags[cell] & cellMask) != 0) {
                                    if (cellMask == 16) {
                                        for (int j = 0; j < 3; j++) {
                                            // The two squares after cell must exist, since three
                                            // consecutive squares are marked.
                                            tutorialMarkers[j].setPosition(squareX[cell + j] - 8, squareY[cell + j] - 8);
                                            tutorialMarkers[j].setAnimation(13);
                                        }
                                    } else {
                                        for (int j = 0; j < 3; j++) {
                                            tutorialMarkers[j].setPosition(-1000, -1000);
                                            tutorialMarkers[j].setAnimation(12);
                                        }
                                        tutorialMarkers[0].setPosition(squareX[cell] - 8, squareY[cell] - 8);
                                    }
                                    highlightCell = cell;
                                    positionTutorialView();
                                    hasPendingSound = true;
                                    playSound(3);
                                    break;
                                }
                            }
                        }
                    }
                    if (missCount >= 8) {
                        playSound(3);
                        for (int i = 0; i < 3; i++) {
                            actors[i].setAnimation(1);
                        }
                        for (int i = 0; i < 3; i++) {
                            tutorialMarkers[i] = null;
                        }
                        tutorialSeen = 1;
                        setState(0);
                    }
                    break actorInput;
                case 14:
                    if (isDown(16416L, 16416L)) {
                        // This break leaves only the switch, so after dismissing the hint the
                        // piece handling below runs in the same frame.
                        currentState = 2;
                        MenuScreen.saveSlot(0);
                        MenuScreen.saveSlot(1);
                        MenuScreen.saveSlot(2);
                        break;
                    }
                    updateMessage();
                    break actorInput;
                case 15:
                    if (viewChanged()) {
                        break actorInput;
                    }
                    if (hasPendingSound) {
                        playSound(3);
                        hasPendingSound = false;
                    }
                    updateChoice();
                    break actorInput;
                case 16:
                    // The result panel reveals rows until fire moves on to the next round.
                    tickCountdown();
                    updateRound();
                    if (isDown(16416L, 16416L)) {
                        setState(0);
                        clearEffects();
                        nextRound();
                    }
                    break actorInput;
                case 17:
                    updateMessage();
                    if (isDown(16416L, 16416L)) {
                        // firstRun 1 keeps the end notice, state 17, from showing again.
                        firstRun = 1;
                        MenuScreen.saveSlot(0);
                        MenuScreen.saveSlot(1);
                        MenuScreen.saveSlot(2);
                        finishGame();
                    }
                    break actorInput;
                default:
                    break actorInput;
            }
            // Reached only from state 2 and from state 14 after fire; every other case leaves
            // through actorInput.
            Actor actor = actors[activeActorIndex];
            // Actor state 8 waits for fire to confirm; otherwise holding fire sets fireMode 8
            // instead of 4.
            if (actor.state == 8) {
                if (isDown(16416L, 16416L)) {
                    actor.confirm();
                }
            } else {
                if (isDown(16416L, 16416L)) {
                    fireHeld = true;
                    fireMode = 8;
                } else {
                    fireHeld = false;
                    fireMode = 4;
                }
                // When the piece has finished moving, the square it landed on takes effect.
                if (squareMarker.isAnimationDone() && selectedIndex == -1 && actor.isTurnDone()) {
                    int cell = actor.getCell();
                    int mask = squareFlags[cell];
                    // Landing on any flagged square (0x1f) adds one to counter 13, and in story
                    // play shows each hint the first time.
                    if ((mask & 0x1f) != 0) {
                        addToCounter13(1);
                        if (isPlaying) {
                            // bonusY holds triples: cell mask, message id, already-shown flag
                            boolean shown = false;
                            for (int i = 0; i < 5; i++) {
                                if ((mask & bonusY[i * 3]) == 0 || bonusY[i * 3 + 2] != 0) {
                                    continue;
                                }
                                playSound(3);
                                showMessage(bonusY[i * 3 + 1]);
                                bonusY[i * 3 + 2] = 1;
                                setState(14);
                                shown = true;
                                break;
                            }
                            if (shown) {
                                break actorInput;
                            }
                        }
                    }
                    // Flag 1 gives 5 points; flags 2 or 8 open a choice, state 10.
                    if ((mask & 1) != 0) {
                        actor.addPoints(5);
                        actor.addCount(1);
                    } else if ((mask & 0xa) != 0) {
                        setState(10);
                        break actorInput;
                    }
                    if (actor.isTurnDone()) {
                        nextActorTurn();
                    }
                }
            }
        }
        playQueuedEvent();
    }

    /**
     * Lays out text messageId in a box whose size depends on the state: the tutorial, the reel
     * prompt, the normal 118 by 70, or the yes-or-no panel. The id is kept so updateSelection can
     * lay it out again.
     */
    public static void showMessage(int messageId) {
        TextRenderer.setFont(0);
        int x;
        int y;
        if (currentState == 13) {
            x = 118;
            y = 46;
        } else if (currentState == 1) {
            x = promptWidth;
            y = 56;
        } else if (currentState != 4 && currentState != 15) {
            x = 118;
            y = 70;
        } else {
            x = 86;
            y = 7 * TextRenderer.lineHeight;
        }
        drawSprite(messageId, x, y);
        lastX = messageId;
        blockedTimer = -1;
    }

    /**
     * Lays out two texts together and keeps both ids for updateSelection.
     */
    private static void showMessagePair(int first, int second) {
        cursorPos[0] = first;
        cursorPos[1] = second;
        layoutMessages(2, cursorPos, 118, 70);
        lastX = first;
        blockedTimer = second;
    }

    // Sorts players by score, then swaps neighbours at random (20%) to vary the order
    private static void computeRanking() {
        rankedPlayers[0] = 0;
        rankedPlayers[1] = 1;
        rankedPlayers[2] = 2;
        // Sorts by points, highest first; ties keep the lower index first.
        for (int i = 0; i < 2; i++) {
            for (int j = i + 1; j < 3; j++) {
                int first = rankedPlayers[i];
                int second = rankedPlayers[j];
                if (actors[first].getPoints() < actors[second].getPoints()) {
                    rankedPlayers[i] = second;
                    rankedPlayers[j] = first;
                }
            }
        }
        for (int i = 0; i < 2; i++) {
            int first = rankedPlayers[i];
            int second = rankedPlayers[i + 1];
            // Each adjacent pair swaps with chance 20 in 101.
            if (0 + (random.nextInt() & 0x7fffffff) % 101 < 20) {
                rankedPlayers[i] = second;
                rankedPlayers[i + 1] = first;
            }
        }
    }

    /**
     * In menu mode 2 with no group holding character 0, ranking and bonuses apply directly;
     * otherwise state 3 shows the groups before a minigame.
     */
    private static void finishGame() {
        if (MenuScreen.mode == 2 && !groupHasCharacterZero) {
            computeRanking();
            nextRound();
            applyBonus();
            return;
        }
        setState(3);
    }

    // After all moves: players that passed others take points from them
    private static void resolveTurn() {
        boolean scoresChanged = false;
        for (int i = 0; i < 3; i++) {
            if (actors[i].movedThisTurn()) {
                int gained = 0;
                int start = actors[i].startPosition();
                int end = start + (actors[i].progress() - actors[i].previousProgress());
                for (int j = 0; j < 3; j++) {
                    if (i != j) {
                        int otherStart = actors[j].startPosition();
                        int otherEnd = otherStart + (actors[j].progress() - actors[j].previousProgress());
                        // A player that started at or behind another and ended ahead of it takes
                        // up to 3 points from it. Example: starts 10 and 12 with moves of 5 and 1
                        // give ends 15 and 13, so points move.
                        if (start <= otherStart && end > otherEnd) {
                            gained += actors[j].takePoints(3);
                        }
                    }
                }
                actors[i].addPoints(gained);
                if (i == 0) {
                    addToCounter8(gained);
                    scoresChanged = true;
                }
            }
        }
        int leaderProgress = actors[0].progress();
        for (int i = 1; i < 3; i++) {
            // Actor 0 leading any other actor by squareCount or more ends the game by lead.
            // Example: with squareCount 40, progress 85 against 45 triggers it. Only the first such
            // actor is handled.
            if (leaderProgress - actors[i].progress() >= squareCount) {
                recordEvent3();
                scoresChanged = true;
                break;
            }
        }
        if (scoresChanged) {
            showNotice();
        }
        layoutAllActors();
        // Players meeting on houses lead to a minigame, the first story game showing the end
        // notice before it.
        if (findGroups()) {
            if (isPlaying && firstRun == 0) {
                setState(17);
                return;
            }
            finishGame();
            return;
        }
        nextRound();
    }

    // Collects players standing on the same board piece into groups.
    private static boolean findGroups() {
        boolean found = false;
        groupCount = 0;
        countSharedPieces();
        int size = 0;
        for (int p = 0; p < 3; p++) {
            // All three on one piece form one group of three.
            if (sharedCounts[p] == 3) {
                groups[groupCount][size++] = p;
                found = true;
            }
        }
        if (size != 0) {
            groups[groupCount][3] = 3;
            groupCount++;
        }
        int pairSize = 0;
        // Two on one piece form a group, and the piece's owner joins it when not already in it.
        for (int p = 0; p < 3; p++) {
            if (sharedCounts[p] == 2) {
                groups[groupCount][pairSize++] = p;
                found = true;
            }
        }
        if (pairSize != 0) {
            int first = groups[groupCount][0];
            int owner = -1;
            if (occupiedPieces[first] != null) {
                owner = occupiedPieces[first].getOwner();
            }
            if (owner != -1) {
                boolean missing = true;
                for (int k = 0; k < pairSize; k++) {
                    if (groups[groupCount][k] == owner) {
                        missing = false;
                        break;
                    }
                }
                if (missing) {
                    groups[groupCount][pairSize++] = owner;
                }
            }
            groups[groupCount][3] = pairSize;
            groupCount++;
        }
        int singleStart = groupCount;
        for (int p = 0; p < 3; p++) {
            int owner;
            // A player alone on a piece owned by someone else forms a pair with the owner.
            if (sharedCounts[p] == 1 && (owner = occupiedPieces[p].getOwner()) != -1 && owner != p) {
                groups[groupCount][0] = p;
                groups[groupCount][1] = owner;
                groups[groupCount][3] = 2;
                groupCount++;
                found = true;
            }
        }
        // drop duplicate pairs
        int end = groupCount;
        for (int i = groupCount - 1; i >= singleStart; i--) {
            for (int j = singleStart; j < i; j++) {
                // A pair equal to an earlier one in either order is overwritten by the last pair
                // and the count shrinks.
                if (groups[i][0] == groups[j][0] && groups[i][1] == groups[j][1]
                        || groups[i][0] == groups[j][1] && groups[i][1] == groups[j][0]) {
                    end--;
                    groups[i][0] = groups[end][0];
                    groups[i][1] = groups[end][1];
                    break;
                }
            }
        }
        groupCount = end;
        // Set when any member of any group plays character 0.
        groupHasCharacterZero = false;
        for (int g = 0; g < groupCount && !groupHasCharacterZero; g++) {
            int members = groups[g][3];
            for (int k = 0; k < members; k++) {
                if (colorSlots[groups[g][k]] == 0) {
                    groupHasCharacterZero = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Saves the board into savedState, frees it and loads the minigame through mode 70;
     * handlePhase step 19 restores the board afterwards.
     */
    private static void suspendBoard() {
        storeState();
        resetRound();
        setNextState(70);
    }

    private static void storeState() {
        int pos = 0;
        for (int p = 0; p < 3; p++) {
            savedState[pos++] = actors[p].getX();
            savedState[pos++] = actors[p].getY();
            for (int v = 0; v < 17; v++) {
                int value = actors[p].getValue(v);
                savedState[pos++] = value;
            }
        }
        // Only house squares (0x10) are stored, in square order, which restoreState reads back the
        // same way.
        for (int sq = 0; sq < squareCount; sq++) {
            if ((squareFlags[sq] & 0x10) != 0) {
                for (int v = 0; v < 2; v++) {
                    int value = squarePieces[sq].getValue(v);
                    savedState[pos++] = value;
                }
            }
        }
    }

    private static void restoreState() {
        int pos = 0;
        for (int p = 0; p < 3; p++) {
            int x = savedState[pos++];
            int y = savedState[pos++];
            actors[p].setPosition(x, y);
            int screenX = actors[p].getX();
            int screenY = actors[p].getY();
            for (int v = 0; v < 17; v++) {
                int value = savedState[pos++];
                actors[p].setValue(v, value);
            }
            // The screen coordinates are read after setPosition and written over saved values 1 and 2,
            // so those two saved entries never survive a restore.
            actors[p].values[1] = screenX;
            actors[p].values[2] = screenY;
        }
        for (int sq = 0; sq < squareCount; sq++) {
            if ((squareFlags[sq] & 0x10) != 0) {
                for (int v = 0; v < 2; v++) {
                    int value = savedState[pos++];
                    squarePieces[sq].setValue(v, value);
                }
                squarePieces[sq].applyHouseState();
            }
        }
    }

    /**
     * Options on choice squares flagged 8, for the moving player: 1 loses 5 points, 2 takes up to
     * 3 from each other player, 3 adds steps equal to its spin value, 4 skips its next turn.
     */
    private static void applyPlayerEffect(int effect) {
        Actor player = actors[activeActorIndex];
        switch (effect) {
            case 1:
                player.addPoints(-5);
                return;
            case 2:
                {
                    int total = 0;
                    for (int p = 0; p < 3; p++) {
                        if (p != activeActorIndex) {
                            // total is the sum of what takePoints returns for the other two
                            // players.
                            total += actors[p].takePoints(3);
                        }
                    }
                    player.addPoints(total);
                    if (activeActorIndex == 0) {
                        addToCounter9(total);
                        showNotice();
                        return;
                    }
                    break;
                }
            case 3:
                {
                    player.addSteps(player.getSpin());
                    return;
                }
            case 4:
                player.setSkipTurn(true);
                break;
            default:
                break;
        }
    }

    /**
     * Options on squares flagged 2: +5, -5, or a random 1 to 5 with a random sign.
     */
    private static void applyScoreChange(int effect) {
        int amount = 0;
        switch (effect) {
            case 1:
                amount = 5;
                break;
            case 2:
                amount = -5;
                break;
            case 3:
                amount = 1 + (random.nextInt() & 0x7fffffff) % 5;
                if ((random.nextInt() & 0x7fffffff) % 2 == 0) {
                    amount = -amount;
                }
                break;
            default:
                break;
        }
        actors[activeActorIndex].addPoints(amount);
    }

    public static void queueInput(int flag) {
        if (eventSound(flag) != -1) {
            pendingEvents |= flag;
        }
    }

    // Plays the highest-priority queued event and clears the queue.
    private static void playQueuedEvent() {
        int flag = -1;
        if ((pendingEvents & 0x10) != 0) {
            flag = 16;
        } else if ((pendingEvents & 8) != 0) {
            flag = 8;
        } else if ((pendingEvents & 2) != 0) {
            flag = 2;
        } else if ((pendingEvents & 4) != 0) {
            flag = 4;
        } else if ((pendingEvents & 1) != 0) {
            flag = 1;
        }
        pendingEvents = 0;
        int sound = eventSound(flag);
        if (sound != -1) {
            TextRenderer.playSound(sound, 1);
        }
    }

    private static int eventSound(int flag) {
        if (flag == 16) {
            return -1;
        }
        if (flag == 8) {
            return -1;
        }
        if (flag == 2) {
            return -1;
        }
        if (flag == 4) {
            return -1;
        }
        if (flag == 1) {
            return -1;
        }
        return -1;
    }

    public static boolean hasStoryInProgress() {
        if (storyInProgress != 0) {
            return true;
        }
        return false;
    }

    public static boolean hasFreeGameInProgress() {
        if (freePlayInProgress != 0) {
            return true;
        }
        return false;
    }

    public static void rollEvent(int player) {
        // Chance 5 in 101 per call.
        if ((random.nextInt() & 0x7fffffff) % 101 < 5) {
            lastEffectTime = System.currentTimeMillis();
            eventPlayer = player;
            int base;
            switch (colorSlots[player]) {
                case 0:
                    base = 95;
                    break;
                case 1:
                    base = 80;
                    break;
                case 2:
                    base = 75;
                    break;
                case 3:
                    base = 85;
                    break;
                case 4:
                    base = 90;
                    break;
                // For a slot outside 0..4, lastEffectTime and eventPlayer are already set and
                // pendingHit keeps its previous value.
                default:
                    return;
            }
            // Text id is the character's base plus 0 to 4.
            pendingHit = base + (random.nextInt() & 0x7fffffff) % 5;
        }
    }

    // Picks a random index among those with the lowest count.
    private static int pickLeastPicked() {
        int min = pickCounts[0];
        for (int i = 0; i < 4; i++) {
            if (min > pickCounts[i]) {
                min = pickCounts[i];
            }
        }
        int[] candidates = new int[4];
        for (int i = 0; i < 4; i++) {
            candidates[i] = -1;
        }
        int found = 0;
        for (int i = 0; i < 4; i++) {
            if (pickCounts[i] == min) {
                candidates[found++] = i;
            }
        }
        // Example: counts {1, 0, 2, 0} pick 1 or 3 with equal chance.
        return candidates[(random.nextInt() & 0x7fffffff) % found];
    }

    private static void swapNodes(int first, int second) {
        int flags = nodeFlags[first];
        int x = nodeX[first];
        int y = nodeY[first];
        Actor piece = nodePieces[first];
        nodeFlags[first] = nodeFlags[second];
        nodeX[first] = nodeX[second];
        nodeY[first] = nodeY[second];
        nodePieces[first] = nodePieces[second];
        nodeFlags[second] = flags;
        nodeX[second] = x;
        nodeY[second] = y;
        nodePieces[second] = piece;
    }

    // Moves path nodes (0x800) to the front and merges nodes at the same position.
    private static void mergeNodes() {
        // A node without 0x800 swaps with the first path node after it, so path nodes end up first
        // in their original order.
        for (int i = 0; i < nodeCount; i++) {
            if ((nodeFlags[i] & 0x800) == 0) {
                for (int j = i + 1; j < nodeCount; j++) {
                    if ((nodeFlags[j] & 0x800) != 0) {
                        swapNodes(i, j);
                        break;
                    }
                }
            }
        }
        int remaining = nodeCount;
        // From the back, a node at the same position as an earlier one merges its flags and piece
        // into it and is replaced by the last remaining node.
        for (int i = nodeCount - 1; i > 0; i--) {
            int x = nodeX[i];
            int y = nodeY[i];
            int j = 0;
            while (j < i) {
                if (nodeX[j] != x || nodeY[j] != y) {
                    j++;
                    continue;
                }
                nodeFlags[j] |= nodeFlags[i];
                if (nodePieces[j] == null) {
                    nodePieces[j] = nodePieces[i];
                }
                remaining--;
                nodeFlags[i] = nodeFlags[remaining];
                nodeX[i] = nodeX[remaining];
                nodeY[i] = nodeY[remaining];
                nodePieces[i] = nodePieces[remaining];
                nodePieces[remaining] = null;
                break;
            }
        }
        nodeCount = remaining;
    }

    /**
     * Path kinds 160 to 164 map to square flags 1, 2, 0x800, 8 and 16; other kinds give 0.
     */
    private static int nodeFlagFor(short type) {
        int flag = 0;
        switch (type) {
            case 160:
                flag = 1;
                break;
            case 161:
                flag = 2;
                break;
            case 162:
                flag = 2048;
                break;
            case 163:
                flag = 8;
                break;
            case 164:
                flag = 16;
                break;
            default:
                return flag;
        }
        return flag;
    }

    /**
     * Advances the square index by the longer axis of the step in 16-pixel squares and gives that
     * square the node's flags and piece. Example: a step of 48 by 0 advances 3 squares.
     */
    private static int advanceSquare(int square, int fromX, int fromY, int toX, int toY, int node) {
        int dx = toX - fromX > 0 ? toX - fromX : -(toX - fromX);
        int dy = toY - fromY > 0 ? toY - fromY : -(toY - fromY);
        int target = square + (dx >= dy ? dx : dy) / 16;
        squareFlags[target] |= nodeFlags[node];
        if (nodePieces[node] != null) {
            squarePieces[target] = nodePieces[node];
        }
        return target;
    }

    // Direction flags: 0x8000 up, 0x10000 down, 0x20000 left, 0x40000 right, 0x80000 second diagonal.
    private static void setDirection(int square, int fromX, int fromY, int toX, int toY) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        if (dx == 0) {
            squareFlags[square] |= dy > 0 ? 0x10000 : 0x8000;
            diagonalPending = false;
            return;
        }
        if (dy == 0) {
            squareFlags[square] |= dx > 0 ? 0x40000 : 0x20000;
            diagonalPending = false;
            return;
        }
        // Two diagonal steps in a row mark the square with 0x80000 and count it.
        if (diagonalPending) {
            squareFlags[square] |= 0x80000;
            diagonalCount++;
        }
        diagonalPending = true;
        squareFlags[square] |= dx > 0 ? 0x40000 : 0x20000;
        squareFlags[square] |= dy > 0 ? 0x10000 : 0x8000;
    }

    /**
     * Turns the path nodes into one square per 16 pixels: total length, then flags and directions
     * per square, then positions walked from the path start, then houses, players and markers.
     */
    private static void buildBoard() {
        diagonalPending = false;
        mergeNodes();
        int length = 0;
        int prevX = nodeX[0];
        int prevY = nodeY[0];
        // Length adds the longer axis of each step, starting from node 0, so the first node adds
        // nothing. Example: path nodes at (0,0), (64,0) and (64,32) give 96 and 7 squares.
        for (int i = 0; i < nodeCount; i++) {
            if ((nodeFlags[i] & 0x800) != 0) {
                int x = nodeX[i];
                int y = nodeY[i];
                int dx = x - prevX > 0 ? x - prevX : -(x - prevX);
                int dy = y - prevY > 0 ? y - prevY : -(y - prevY);
                prevX = x;
                prevY = y;
                length += dx >= dy ? dx : dy;
            }
        }
        squareCount = 1 + length / 16;
        squareFlags = new int[squareCount];
        squarePieces = new Actor[squareCount];
        squareX = new int[squareCount];
        squareY = new int[squareCount];
        squareFlags[0] = nodeFlags[0];
        int square = 0;
        int fromX = nodeX[0];
        int fromY = nodeY[0];
        diagonalCount = 0;
        for (int i = 1; i < nodeCount; i++) {
            if ((nodeFlags[i] & 0x800) != 0) {
                int toX = nodeX[i];
                int toY = nodeY[i];
                // On a straight segment, other nodes lying on it pass their flags to the square at
                // their distance from the segment start; their flags are then cleared so they
                // apply once.
                if (fromX == toX || fromY == toY) {
                    int minY = fromY <= toY ? fromY : toY;
                    int maxY = fromY >= toY ? fromY : toY;
                    int minX = fromX <= toX ? fromX : toX;
                    int maxX = fromX >= toX ? fromX : toX;
                    for (int j = 1; j < nodeCount; j++) {
                        if ((nodeFlags[j] & 0x800) == 0) {
                            int nx = nodeX[j];
                            int ny = nodeY[j];
                            if (minX == maxX && minX == nx && minY <= ny && ny <= maxY
                                    || minY == maxY && minY == ny && minX <= nx && nx <= maxX) {
                                advanceSquare(square, fromX, fromY, nx, ny, j);
                                nodeFlags[j] &= 0x800;
                            }
                        }
                    }
                }
                setDirection(square, fromX, fromY, toX, toY);
                int previous = square;
                square = advanceSquare(square, fromX, fromY, toX, toY, i);
                // Squares passed over by a long step take the direction bits of the step's first
                // square.
                for (int k = previous + 1; k < square; k++) {
                    squareFlags[k] |= squareFlags[previous] & 0xf8000;
                }
                fromX = toX;
                fromY = toY;
            }
        }
        // The last square points back to the start, closing the loop.
        setDirection(square, fromX, fromY, nodeX[0], nodeY[0]);
        int x = pathStartX;
        int y = pathStartY;
        for (int sq = 0; sq < squareCount; sq++) {
            squareX[sq] = x;
            squareY[sq] = y;
            // A square with a straight direction and no node flag gets 0x40, the plain square that
            // drawOverlays marks.
            if ((squareFlags[sq] & 0xf8000) != 0 && (squareFlags[sq] & 0x80000) == 0 && (squareFlags[sq] & 0x1f) == 0) {
                squareFlags[sq] |= 0x40;
            }
            for (int n = 0; n < nodeCount; n++) {
                if (nodePieces[n] != null && nodeX[n] == x && nodeY[n] == y) {
                    squarePieces[sq] = nodePieces[n];
                    break;
                }
            }
            int stepX = 0;
            int stepY = 0;
            if ((squareFlags[sq] & 0x8000) != 0) {
                stepY = -16;
            }
            if ((squareFlags[sq] & 0x10000) != 0) {
                stepY = 16;
            }
            if ((squareFlags[sq] & 0x20000) != 0) {
                stepX = -16;
            }
            if ((squareFlags[sq] & 0x40000) != 0) {
                stepX = 16;
            }
            // Diagonal steps move 16 pixels across and 8 vertically.
            if (stepX != 0 && stepY != 0) {
                stepY >>= 1;
            }
            x += stepX;
            y += stepY;
        }
        // Every square flagged 0x10 must have a piece, since clearOwner is called without a check.
        // With several squares flagged 8, the last one becomes specialSquare.
        for (int sq = 0; sq < squareCount; sq++) {
            if ((squareFlags[sq] & 0x10) != 0) {
                squarePieces[sq].clearOwner();
            } else if ((squareFlags[sq] & 8) != 0) {
                specialSquare = sq;
            }
        }
        initPlayers();
        for (int p = 0; p < 3; p++) {
            int index = actors[p].getCell();
            actors[p].setPosition(squareX[index], squareY[index]);
            actors[p].setAnimation(1);
            // Player actors join the sorted object list; player 0's index becomes
            // playerEffectStart.
            int location = insertLevelObject(actors[p]);
            if (p == 0) {
                playerEffectStart = location;
            }
            savedByLife[p] = false;
        }
        actors[0].select();
        // Cursor and marker actors are created fresh for every board.
        cursorActor = new Actor(0, 2);
        cursorActor.setAnimation(-1);
        squareMarker = new Actor(0, 2);
        squareMarker.setAnimation(11);
        selectedIndex = -1;
        fireHeld = false;
        fireMode = 4;
        pendingHit = -1;
    }

    /**
     * Creates the player actors on the first call and reapplies palette and speed on every call.
     */
    private static void initPlayers() {
        for (int p = 0; p < 3; p++) {
            int character = colorSlots[p];
            if (actors[p] == null) {
                actors[p] = new Actor(149, charTable[character * 4 + 0]);
                actors[p].setPlayerIndex(p);
                initHudIcon(p, character);
            }
            actors[p].setPalette(charTable[character * 4 + 2]);
            counterSprites[p].setPalette(charTable[character * 4 + 2]);
            actors[p].moveSpeed = 5;
        }
    }

    /**
     * In board mode, lays out the last message or message pair again, moving the tutorial view
     * first in state 13.
     */
    public static void updateSelection() {
        byte none;
        if (gameMode == 80 || nextMode == 80) {
            if (PacmanCanvas.currentState == 13) {
                positionTutorialView();
            }
            none = -1;
            if (lastX != none) {
                if (blockedTimer == none) {
                    showMessage(lastX);
                }
                else {
                    showMessagePair(lastX, blockedTimer);
                }
            }
        }
    }

    /**
     * Draws map and objects into the ring buffer, then repaints the screen.
     */
    private static void drawBoardScene() {
        cameraX = viewX - 0;
        cameraY = viewY - 20480;
        drawMap(bufferGraphics);
        drawObjects(bufferGraphics);
        repaintScreen();
    }

    /**
     * Starts every reel spinning and measures where the result bubble sits over character frame
     * 33.
     */
    private static void initMinigame() {
        for (int p = 0; p < 3; p++) {
            animFrames[p] = 1;
            playerActive[p] = true;
            playerDone[p] = false;
        }
        System.currentTimeMillis();
        int frame = playerCharacterSheet.findFrame(33, 0);
        int module = playerCharacterSheet.getModule(frame, 0);
        int left = playerCharacterSheet.originX(module);
        int width = playerCharacterSheet.frameWidth(frame);
        int height = playerCharacterSheet.frameHeight(frame);
        bubbleOffsetX = left + (width - left) / 2;
        bubbleOffsetY = height / 2;
        scrollColumns();
    }

    /**
     * Returns true once all reels have stopped and 20 more frames have passed.
     */
    private static boolean updateMinigame() {
        scrollColumns();
        boolean allDone = true;
        for (int p = 0; p < 3; p++) {
            allDone = allDone && playerDone[p];
        }
        if (allDone) {
            doneTicks++;
            if (doneTicks > 20) {
                doneTicks = 0;
                return true;
            }
        }
        for (int p = 0; p < 3; p++) {
            if (playerActive[p]) {
                // Each frame a computer reel stops with chance 5 in 100; once the player's reel
                // has stopped, each reel still spinning stops with chance 30 in 100.
                if (p != 0 && 1 + (random.nextInt() & 0x7fffffff) % 100 > 95) {
                    playerActive[p] = false;
                }
                if (!playerActive[0] && 1 + (random.nextInt() & 0x7fffffff) % 100 > 70) {
                    playerActive[p] = false;
                }
            }
        }
        // Fire stops the player's reel.
        if (isJustPressed(16416L, 16416L)) {
            playerActive[0] = false;
        }
        return false;
    }

    private static void drawMinigame(Graphics graphics) {
        drawColumns(graphics);
    }

    /**
     * Each player's character frame 33 stands at its reel base; a stopped reel's symbol shows in a
     * bubble above it.
     */
    private static void drawPlayers(Graphics graphics) {
        for (int p = 0; p < 3; p++) {
            int character = colorSlots[p];
            sprites[charTable[character * 4 + 0]].palette = (short) charTable[character * 4 + 2];
            sprites[charTable[character * 4 + 0]].drawFrame(graphics, 33, 0, baseX[p], baseY[p], 0);
            if (playerDone[p]) {
                sprites[19].drawFrame(graphics, 0 + animFrames[p], 0, baseX[p] + bubbleOffsetX, baseY[p] - bubbleOffsetY, 0);
            }
        }
    }

    // Finds the board piece each player stands on and how many players share it.
    private static void countSharedPieces() {
        for (int p = 0; p < 3; p++) {
            sharedCounts[p] = 0;
            occupiedPieces[p] = null;
        }
        for (int p = 0; p < 3; p++) {
            int index = actors[p].getCell();
            if ((squareFlags[index] & 0x10) != 0) {
                occupiedPieces[p] = squarePieces[index];
            }
        }
        for (int p = 0; p < 3; p++) {
            if (occupiedPieces[p] != null) {
                for (int other = 0; other < 3; other++) {
                    // Compares piece references, so players share only when on the same piece
                    // object, and each counts itself.
                    if (occupiedPieces[p] == occupiedPieces[other]) {
                        sharedCounts[p]++;
                    }
                }
            }
        }
    }


    /**
     * Rebuilds the contest queue from sharedCounts. Each lane whose value is 1 gets its own entry
     * ending in -1. All lanes at 2 or more share one entry, headed by the best-placed of them.
     * Each lane lands in at most one entry, so there are never more than three.
     */
    private static void buildTargetList() {
        queueCount = 0;

        int lane;
        for (lane = 0; lane < 3; ++lane) {
            if (sharedCounts[lane] == 1) {
                queueHouses[queueCount] = occupiedPieces[lane];
                queuePlayers[queueCount][0] = lane;
                queuePlayers[queueCount][1] = -1;
                ++queueCount;
            }
        }

        int index;
        // Rank of each player by its place in the order
        for (lane = 0; lane < 3; ++lane) {
            // Inverts rankedPlayers from place-to-player into player-to-place. For example, {2,0,1}
            // gives playerPlaces[2]=0, [0]=1 and [1]=2. This needs rankedPlayers to hold 0, 1 and 2
            // once each, or some ranks keep old values.
            index = rankedPlayers[lane];
            playerPlaces[index] = lane;
        }

        index = 3;

        int count;
        for (lane = 0; lane < 3; ++lane) {
            // Finds the best place among players that share a piece; 3 means none does.
            if (sharedCounts[lane] >= 2 && playerPlaces[lane] < index) {
                index = playerPlaces[lane];
            }
        }

        if (index != 3) {
            lane = rankedPlayers[index];
            count = 0;
            queueHouses[queueCount] = occupiedPieces[lane];
            int[] lanes = queuePlayers[queueCount];
            lanes[count++] = lane;

            for (index = 0; index < 3; ++index) {
                if (index != lane && sharedCounts[index] >= 2) {
                    queuePlayers[queueCount][count++] = index;
                }
            }

            // -1 ends a list shorter than three.
            if (count < 3) {
                queuePlayers[queueCount][count] = -1;
            }

            ++queueCount;
        }

    }

    /**
     * No bounds check here. nextRound adds at most one action per queue entry, so the arrays need
     * room for three.
     */
    private static void addAction(int type, Actor target, int arg) {
        actionTypes[actionCount] = type;
        actionTargets[actionCount] = target;
        actionArgs[actionCount] = arg;
        ++actionCount;
    }

    /**
     * Turns each queue entry into actions and fees. An unowned piece may be bought by its first
     * player; on an owned piece a better-placed visitor takes it over, the owner may upgrade, and
     * visitors pay 3 points per level to whoever keeps it. Then the actions run in state 4, or the
     * board ends in state 6 or the next round starts in state 0.
     */
    private static void nextRound() {
        buildTargetList();
        actionCount = 0;

        for (int entry = 0; entry < queueCount; ++entry) {
            int receiver = -1;
            Actor piece = queueHouses[entry];
            int owner = piece.getOwner();
            int level = piece.getLevel();
            int laneCount = 0;

            // Counts players in the entry up to the -1 end.
            for (int lane = 0; lane < 3 && queuePlayers[entry][lane] != -1; ++lane) {
                ++laneCount;
            }

            int collected = 0;
            if (owner == -1) {
                int first = queuePlayers[entry][0];
                // Buying needs more than 5 points.
                if (actors[first].getPoints() > 5) {
                    addAction(0, piece, first);
                }
            } else if (laneCount >= 2) {
                int start = 1;
                int first = queuePlayers[entry][0];
                if (first == owner) {
                    receiver = owner;
                    if (level < 3 && actors[owner].getPoints() > 5) {
                        addAction(1, piece, owner);
                    }
                } else if (first != owner) {
                    // A lower place number is the better place.
                    if (playerPlaces[first] < playerPlaces[owner]) {
                        receiver = first;
                        if (first == 0) {
                            onPlayerOutranked();
                            showNotice();
                        }

                        addAction(3, piece, first);
                    } else {
                        receiver = owner;
                        // start 0 makes every visitor other than the owner pay, the first one
                        // included.
                        start = 0;
                    }
                }

                for (int lane = start; lane < laneCount; ++lane) {
                    int other;
                    if ((other = queuePlayers[entry][lane]) != owner) {
                        // Example: a level 2 piece charges 6 points.
                        int fee = 3 * piece.getLevel();
                        collected += actors[other].takePoints(fee);
                    }
                }
            } else {
                int first = queuePlayers[entry][0];
                if (first != owner) {
                    if (playerPlaces[first] >= playerPlaces[owner]) {
                        receiver = owner;
                        int fee = 3 * piece.getLevel();
                        collected += actors[first].takePoints(fee);
                    } else {
                        if (first == 0) {
                            onPlayerOutranked();
                            showNotice();
                        }

                        addAction(3, piece, first);
                    }
                } else if (level < 3 && actors[owner].getPoints() > 5) {
                    addAction(1, piece, owner);
                }
            }

            if (receiver != -1) {
                if (collected != 0) {
                    actors[receiver].addPoints(collected);
                }

                // Player 0 keeping its own piece is counted.
                if (owner == 0 && receiver == 0) {
                    recordEvent11();
                    showNotice();
                }
            }
        }

        // With actions queued state 4 runs them; otherwise the board ends or a new round starts.
        setState(actionCount == 0 ? isBoardOver() ? 6 : 0 : 4);
    }

    /**
     * Actor the action plays on: its target piece, or for type 4 the receiving player.
     */
    private static Actor actionActor(int index) {
        Actor target = actionTargets[index];
        switch (actionTypes[index]) {
            case 0:
                return target;
            case 1:
                return target;
            case 2:
                return target;
            case 3:
                return target;
            case 4:
                return actors[actionArgs[index]];
            default:
                return target;
        }
    }

    /**
     * Applies action index: 0 buy, 1 upgrade, 2 clear the owner, 3 take over for player arg, 4 pay
     * 3 points per level to player arg.
     */
    private static void runAction(int index) {
        Actor target = actionTargets[index];
        int arg = actionArgs[index];
        int amount;
        switch (actionTypes[index]) {
            case 0:
                buyHouse(target, arg);
                break;
            case 1:
                queueInput(16);
                upgradeHouse(target);
                break;
            case 2:
                target.clearOwner();
                break;
            case 3:
                target.setOwner(arg);
                break;
            case 4:
                amount = 3 * target.getLevel();
                actors[arg].addPoints(amount);
                break;
            default:
                break;
        }

    }

    /**
     * Costs 5 points and needs more than 5. For player 0 it counts the purchase, and counts again
     * when the player now owns every house.
     */
    private static void buyHouse(Actor target, int player) {
        if (actors[player].getPoints() > 5) {
            queueInput(16);
            actors[player].takePoints(5);
            target.setOwner(player);
            if (player == 0) {
                recordEvent1();
                int allTaken = 1;

                // Every marked node must already belong to the player
                for (int node = 0; node < squareCount; ++node) {
                    if ((squareFlags[node] & 16) != 0 && squarePieces[node].getOwner() != player) {
                        allTaken = 0;
                        break;
                    }
                }

                if (allTaken != 0) {
                    recordEvent2();
                }

                showNotice();
            }

        }
    }

    /**
     * The piece must have an owner, since actors[-1] would throw. nextRound only queues type 1 for
     * owned pieces.
     */
    private static void upgradeHouse(Actor target) {
        int owner = target.getOwner();
        if (actors[owner].getPoints() > 5) {
            queueInput(16);
            actors[owner].takePoints(5);
            target.upgrade();
        }
    }

    /**
     * Places the action sprite on the piece with animation 8, or 9 for type 2;
     * updateActionAnimation tracks its midpoint and end.
     */
    private static void startAction(int type, int x, int y) {
        phaseType = type;
        actionAnimDone = false;
        actionAnimHalfway = false;
        int animation = -1;
        switch (phaseType) {
            case 0:
                animation = 8;
                break;
            case 1:
                animation = 8;
                break;
            case 2:
                animation = 9;
                break;
            case 3:
                animation = 8;
                break;
            default:
                break;
        }

        if (actionSprite == null) {
            actionSprite = new Actor(0, 2);
        }

        actionSprite.setPosition(x, y);
        actionSprite.setAnimation(animation);
    }

    /**
     * Two animation calls in a row restart the sprite and then hide it.
     */
    private static void stopActionAnimation() {
        if (actionSprite != null) {
            actionSprite.setAnimation(0);
            actionSprite.setAnimation(-1);
        }

    }

    private static boolean isActionHalfway() {
        return actionAnimHalfway;
    }

    private static boolean isActionAnimDone() {
        return actionAnimDone;
    }

    private static void updateActionAnimation() {
        actionAnimHalfway = false;
        switch (phaseType) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (actionSprite == null) {
                    return;
                }

                // Halfway through the current animation
                if (actionSprite.animation >= 0 && actionSprite.frame == sprites[2].frameCounts[actionSprite.animation] / 2) {
                    actionAnimHalfway = true;
                }

                actionAnimDone = actionSprite.isAnimationDone();
                actionSprite.update();
                return;
            // Type 4 has no animation and completes at once.
            case 4:
                actionAnimDone = true;
                actionAnimHalfway = true;
                break;
            default:
                break;
        }

    }

    private static void drawActionAnimation(Graphics graphics) {
        switch (phaseType) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (actionSprite == null) {
                    return;
                }

                actionSprite.move(-cameraX, -cameraY);
                actionSprite.paint(graphics);
                actionSprite.move(cameraX, cameraY);
                break;
            default:
                break;
        }
    }

    /**
     * The remaining places are filled about 3 seconds later: updateTimerTick acts once the timer
     * falls below 1000 ms.
     */
    private static void scheduleDelay() {
        delayTimer = 4000L;
        gameOverFlag = true;
    }

    /**
     * Fills rankedPlayers from the back, so successive calls take places 2, 1 and 0. Calling it with
     * choicesLeft at 0 would index -1.
     */
    public static void placeFromBack(int player) {
        clearSavedByLife(player);
        --choicesLeft;
        rankedPlayers[choicesLeft] = player;
        // Player 0 being placed outside the first phase ends its play and, unless difficulty is 1,
        // starts the delay that places the rest.
        if (player == 0 && !isIntro()) {
            gameOverFlag = true;
            if (choicesLeft > 0 && difficulty != 1) {
                scheduleDelay();
            }
        }

    }

    /**
     * Fills rankedPlayers from the front and ignores calls once all three places are taken.
     */
    public static void placeFromFront(int player) {
        if (choicesMade < 3)
        {
            rankedPlayers[choicesMade] = player;
            ++choicesMade;
            if (player == 0 && choicesMade < 3) {
                scheduleDelay();
            }

        }
    }

    /**
     * Shows the results once: poses, bonuses, jingle and minigame state 5.
     */
    public static void startRound() {
        if (!isRoundActive())
        {
            resetBoard();
            applyBonus();
            playStartSound();
            setMinigameState(5);
        }

    }

    /**
     * Sets the three places directly, then does as startRound.
     */
    private static void startResultsInOrder(int first, int second, int third) {
        for (int player = 0; player < 3; ++player) {
            clearSavedByLife(player);
        }

        if (!isRoundActive())
        {
            rankedPlayers[0] = first;
            rankedPlayers[1] = second;
            rankedPlayers[2] = third;
            resetBoard();
            applyBonus();
            playStartSound();
            setMinigameState(5);
        }

    }

    /**
     * Stops other sounds and plays the results jingle once.
     */
    private static void playStartSound() {
        TextRenderer.stopSounds();
        TextRenderer.setAudioActive(true);
        TextRenderer.prefetchSound(32773);
        MenuScreen.loadPrefs();
        TextRenderer.playSound(32773, 1);
        MenuScreen.sleepAndSync();
        updateFrameTime();
    }

    /**
     * In multiplayer, first place earns 10 points and second 5.
     */
    private static void applyBonus() {
        if (isMultiplayer) {
            int first = rankedPlayers[0];
            actors[first].addPoints(10);
            int second = rankedPlayers[1];
            actors[second].addPoints(5);
        }

    }

    /**
     * Result screen poses: animation 41 for first place, 1 for second and 8 for third; palettes
     * are reapplied and the reveal restarts.
     */
    private static void resetBoard() {
        int player;
        int place;
        for (place = 0; place < 3; ++place) {
            player = rankedPlayers[place];
            Actor actor;
            int animation;
            if (place == 0) {
                actor = actors[player];
                animation = 41;
            } else if (place == 1) {
                actor = actors[player];
                animation = 1;
            } else {
                actor = actors[player];
                animation = 8;
            }

            actor.setAnimation(animation);
        }

        for (place = 0; place < 3; ++place) {
            player = colorSlots[place];
            actors[place].setPalette(charTable[player * 4 + 2]);
        }

        // Starts the 6-frame panel opening from the centre.
        setDirection(0);
        livesLeft = 0;
        fillStep = 0;
        choiceA = -1;
        choiceB = -1;
        choiceC = -1;
        headerEffect = -1;
        delayTimer = -1L;
    }

    /**
     * Reveals the result rows one by one, 15 frames per row, after the panel has opened.
     */
    private static void updateRound() {
        int player;
        if (!isCountingDown() && livesLeft < 3) {
            ++fillStep;
            if (fillStep == 15) {
                ++livesLeft;
                if (livesLeft < 3) {
                    fillStep = 0;
                }
            }
        }

        // Each pose moves to its next animation when it ends.
        for (int place = 0; place < 3; ++place) {
            player = rankedPlayers[place];
            actors[player].update();
            if (actors[player].isAnimationDone()) {
                actors[player].nextAnimation();
            }
        }

        if (isJustPressed(16416L, 16416L)) {
            // First press finishes the reveal, the next one continues
            if (isCountingDown() || livesLeft != 3 || fillStep != 15) {
                countdown = 0;
                livesLeft = 3;
                fillStep = 15;
                recordEvent12();
                return;
            }

            // In game mode 80 the press does not change state, but clearAllKeys still runs.
            if (gameMode != 80) {
                // Outside board mode, the second fire shows a pending notice or ends the game.
                if (hasActiveSlot()) {
                    setMinigameState(6);
                } else {
                    showGameOver();
                }
            }

            clearAllKeys();
        }

    }

    /**
     * For player 0, the points gained since the last call are counted. Each player's score is then
     * set to the stored value and the current points are stored.
     */
    public static void trackScores() {
        for (int player = 0; player < 3; ++player) {
            if (previousCounts[player] != 0) {
                if (player == 0) {
                    int gained = actors[player].getPoints() - previousCounts[player];
                    addCounter14(gained);
                }

                actors[player].setScore(previousCounts[player]);
            }

            previousCounts[player] = actors[player].getPoints();
        }

    }

    /**
     * In mode 70's entry this runs before startLoad reads slotCount.
     */
    private static void loadLevelAssets() {
        minigameActors = new Actor[3];
        eyeSprites = new Actor[3];

        for (int index = 0; index < 3; ++index) {
            eyeSprites[index] = new Actor(1, 9);
        }

        if (isMultiplayer) {
            trackScores();
            setChoiceBit(playerState);
        }

        switch (playerState) {
            case 0:
                MenuRenderer.loadLevel1();
                break;
            case 1:
                MenuRenderer.loadLevel2();
                break;
            case 2:
                MenuRenderer.loadLevel3();
                break;
            case 3:
                MenuRenderer.loadLevel4();
                break;
            default:
                break;
        }

        if (!isMultiplayer) {
            setAllCounters(1);
        }

    }

    /**
     * Load step current: step 0 also reloads the board character sheets. Steps 0 to slotCount - 1
     * load sheets, opening the archive at the first and closing it at the last; the next slotCount
     * steps load their images the same way. Example: slotCount 3 loads sheets at steps 0 to 2 and
     * images at 3 to 5.
     */
    private static void moveCursor(int first, int current) {
        int step;
        if ((step = current - first) == 0) {
            initLayers(false);
        }

        if (step >= 0 && step < slotCount) {
            loadSprite(minigameSheetIds[step], step == 0, step == slotCount - 1);
            return;
        } else if (step >= slotCount && step < 2 * slotCount) {
            int slot = step - slotCount;
            int param = slotParams[slot];
            loadSpriteImage(minigameSheetIds[slot], param, step == slotCount, step == 2 * slotCount - 1);
        }

    }

    /**
     * Restarts the current minigame: all places open, timers off, panels marked dirty; keepLevel
     * skips the level reset.
     */
    private static void resetGame(boolean keepLevel) {
        choicesLeft = 3;
        choicesMade = 0;
        delayTimer = -1L;
        countdownTimer = -1L;
        progressWidth = 160;
        if (introSprite != null) {
            introSprite = null;
        }

        gameOverFlag = false;
        // A snapshot of isPortrait(). updateMinigameMode leaves for state 95 as soon as the live value
        // differs from it.
        levelCompleteFlag = isPortrait();
        markAllDirty();

        for (int index = 0; index < 3; ++index) {
            eyeSprites[index].setAnimation(0);
            clearSavedByLife(index);
        }

        switch (playerState) {
            case 0:
                if (!keepLevel) {
                    MenuRenderer.resetLevel1();
                }

                MenuRenderer.startLevel1();
                break;
            case 1:
                if (!keepLevel) {
                    MenuRenderer.resetLevel2();
                }

                MenuRenderer.startLevel2();
                break;
            case 2:
                if (!keepLevel) {
                    MenuRenderer.resetLevel3();
                }

                MenuRenderer.startLevel3();
                break;
            case 3:
                if (!keepLevel) {
                    MenuRenderer.resetLevel4();
                }

                MenuRenderer.startLevel4();
                break;
            default:
                break;
        }

    }

    public static void releaseResources() {
        int index;
        introSprite = null;
        minigameActors = null;
        eyeSprites = null;

        // Clears only the sprite sheets listed in minigameSheetIds.
        for (index = 0; index < slotCount; ++index) {
            int sprite = minigameSheetIds[index];
            sprites[sprite] = null;
        }

        for (index = 0; index < 3; ++index) {
            previousCounts[index] = 0;
        }

        for (index = 0; index < 3; ++index) {
            initHudIcon(index, colorSlots[index]);
        }

        switch (playerState) {
            case 0:
                MenuRenderer.unloadLevel1();
                break;
            case 1:
                MenuRenderer.unloadLevel2();
                break;
            case 2:
                MenuRenderer.unloadLevel3();
                break;
            case 3:
                MenuRenderer.unloadLevel4();
                break;
            default:
                break;
        }

        backBuffer = null;
        buffer = null;
    }

    /**
     * Minigame frame: cheat key, orientation check, menu key, then the minigameState work, eye
     * sprites and HUD.
     */
    private static void updateMinigameMode(long elapsed) {
        // With the cheat property set, the '9' key ends the game with places 0, 1 and 2.
        if (cheatWinMinigame != -1 && isJustPressed(512L, 512L)) {
            startResultsInOrder(0, 1, 2);
        }

        int proceed = 1;
        // A turn of the screen leaves for the upright prompt, mode 95, except in notice state 6.
        if (isPortrait() != levelCompleteFlag && minigameState != 6) {
            MenuScreen.updateMenuMode();
            setNextState(95);
            proceed = 0;
        }

        // Mask 8192 is key code -7; it opens menu page 17 except on the results.
        if (isJustPressed(8192L, 8192L) && minigameState != 5) {
            MenuScreen.openPage(17, false);
            proceed = 0;
        }

        if (proceed == 0) {
            return;
        }

        switch (minigameState) {
            case 1:
                updateScene(elapsed);
                if (deathAnim != 0) {
                    --deathAnim;
                } else {
                    // State 1 ends after 6 s: timeLeftMillis / 1000 becomes 0 below 1000 ms.
                    timeLeftMillis -= elapsed;
                    if (timeLeftMillis / 1000L == 0L) {
                        setMinigameState(2);
                    }
                }
                break;
            // The first fire skips the panel opening, the next one starts the countdown.
            case 2:
                tickCountdown();
                updateMessage();
                if (isJustPressed(16416L, 16416L)) {
                    if (isCountingDown()) {
                        clearCountdown();
                    } else {
                        resetGame(true);
                        setMinigameState(3);
                    }
                }
                break;
            case 3:
                updateIntro(elapsed);
                // The value picked here is counted down in state 4, and while it is above zero
                // only updateAllCounters runs. This case returns early, so eye sprites and ghosts are not
                // updated during the intro.
                deathAnim = playerState != 2 && playerState != 3 && playerState != 6 && playerState != 10 ? 0 : 12;
                return;
            // Play: the clock counts down and updateTimerTick fills the remaining places when due.
            case 4:
                updateAllCounters();
                if (deathAnim != 0) {
                    --deathAnim;
                    break;
                }
                updateScene(elapsed);
                timeLeftMillis -= elapsed;
                updateTimerTick(elapsed);
                break;
            case 5:
                tickCountdown();
                updateRound();
                break;
            case 6:
                // Waits for the panel to open, then shows notices until none is left, which ends
                // the game.
                tickCountdown();
                if (!isCountingDown()) {
                    updateSlots();
                    if (!hasActiveSlot()) {
                        showGameOver();
                    }
                }
                break;
            default:
                break;
        }

        updateEyeSprites();
        markActivePanelsDirty();
    }

    /**
     * Multiplayer goes back to the board through changeState(-1); single play opens page 19.
     */
    public static void showGameOver()
    {
        if (isMultiplayer)
        {
            changeState(-1);
        }
        else
        {
            loadMenuPage(19, true, false, true);
        }
    }

    // When the choice timer runs out, the remaining places are filled in
    private static void updateTimerTick(long elapsed) {
        if (delayTimer != -1L) {
            delayTimer -= elapsed;
            if (delayTimer < 1000L) {
                int playerPick = 0;
                int cpuPick = 0;
                // Places taken from the front: with one taken, a random computer player goes next
                // and the other after it; with two taken, the missing player is 3 minus the
                // computer player already placed.
                if (choicesMade != 0) {
                    if (choicesMade == 1) {
                        int pick = 1 + (random.nextInt() & Integer.MAX_VALUE) % 2;
                        // The delay is set only after player 0 has chosen, so players 1 and 2
                        // remain, and 3 minus one gives the other. With rankedPlayers {0,2}, cpuPick
                        // is 1.
                        cpuPick = 3 - pick;
                        placeFromFront(pick);
                    } else if (choicesMade == 2) {
                        if (rankedPlayers[0] != 0) {
                            cpuPick = 3 - rankedPlayers[0];
                        } else {
                            cpuPick = 3 - rankedPlayers[1];
                        }
                    }

                    if (choicesMade != 3) {
                        placeFromFront(cpuPick);
                    }
                } else if (choicesLeft != 0) {
                    if (choicesLeft == 2) {
                        playerPick = 1 + (random.nextInt() & Integer.MAX_VALUE) % 2;
                        placeFromBack(3 - playerPick);
                    } else if (choicesLeft == 1) {
                        if (rankedPlayers[2] != 0) {
                            playerPick = 3 - rankedPlayers[2];
                        } else {
                            playerPick = 3 - rankedPlayers[1];
                        }
                    }

                    placeFromBack(playerPick);
                }

                // Both computer characters stop animating before the results.
                minigameActors[1].setAnimation(-1);
                minigameActors[2].setAnimation(-1);
                startRound();
                delayTimer = -1L;
            }
        }

    }

    private static boolean isOver() {
        if (minigameState == 6) {
            return true;
        }
        return false;
    }

    private static boolean isPlaying() {
        if (minigameState == 2) {
            return true;
        }
        return false;
    }

    public static boolean isIntro() {
        if (minigameState == 1) {
            return true;
        }
        return false;
    }

    /**
     * True while this minigame's instructions phase has not run.
     */
    private static boolean isUnlocked()
    {
        if ((instructionsSeenMask & 1 << playerState) == 0L) {
            return true;
        }
        return false;
    }

    /**
     * Marks this minigame's instructions phase as run.
     */
    private static void unlockLevel()
    {
        instructionsSeenMask |= (long) (1 << playerState);
    }

    public static boolean isRoundActive() {
        if (minigameState == 5) {
            return true;
        }
        return false;
    }

    private static void updateScene(long elapsed) {
        switch (playerState) {
            case 0:
                MenuRenderer.updateLevel1();
                return;
            case 1:
                MenuRenderer.updateLevel2();
                return;
            case 2:
                MenuRenderer.updateLevel3();
                return;
            case 3:
                MenuRenderer.updateLevel4();
                break;
            default:
                break;
        }

    }

    // -1 runs every step from 0 to 5, any other value only that step
    private static void changeState(int target) {
        boolean done = false;
        int step = target;
        if (target == -1) {
            step = 0;
        }

        while (!done) {
            switch (step) {
                case 0:
                    // finishLoad calls this for one step per frame. Step 0 frees the minigame and
                    // clears playerState, step 1 reloads the board characters, and step 5 returns
                    // to mode 60 unless in mode 45.
                    releaseResources();
                    System.gc();
                    playerState = -1;
                    break;
                case 1:
                    initLayers(true);
                    break;
                case 5:
                    if (gameMode != 45) {
                        setNextState(60);
                    }
                    break;
                default:
                    break;
            }

            if (target == -1) {
                done = ++step == 6;
                continue;
            }

            done = true;
        }

        updateFrameTime();
    }

    public static int getBorderWidth() {
        return 6;
    }

    /**
     * Sets how the next panel opens and starts its 6-frame opening.
     */
    private static void setDirection(int mode) {
        panelOpenMode = (byte) mode;
        countdown = 6;
    }

    /**
     * Goes down to -1 and stops there; isCountingDown is true only above 0.
     */
    private static void tickCountdown() {
        if (countdown >= 0) {
            --countdown;
        }

    }

    private static boolean isCountingDown() {
        if (countdown > 0) {
            return true;
        }
        return false;
    }

    private static void clearCountdown() {
        countdown = 0;
    }

    /**
     * Picks the panel colour index: 0, or a random 0 to 5.
     */
    private static void pickPanelColor(boolean randomize) {
        bonusIndex = 0;
        if (randomize) {
            bonusIndex += (random.nextInt() & Integer.MAX_VALUE) % 6;
        }

    }

    /**
     * Lays out a single message in a width by height box.
     */
    public static void drawSprite(int item, int width, int height) {
        MenuScreen.bufferTemp[0] = item;
        layoutMessages(1, MenuScreen.bufferTemp, width, height);
    }

    /**
     * Builds the text rows for the box less a 6-pixel border on each side, resets the panel colour
     * and shows the panel with no opening animation.
     */
    public static void layoutMessages(int count, int[] items, int width, int height) {
        int border = getBorderWidth();
        int innerWidth = width - 2 * border;
        int innerHeight = height - 2 * border;
        TextRenderer.setFont(0);
        MenuScreen.buildRows(count, items, innerWidth, innerHeight);
        pickPanelColor(false);
        clearCountdown();
    }

    private static void updateMessage() {
        MenuScreen.scrollTextRows();
    }

    /**
     * Enters a minigame phase and runs its one-time work.
     */
    private static void setMinigameState(int state) {
        minigameState = state;
        switch (state) {
            case 1:
                resetGame(false);
                // The first phase lasts 6000 ms.
                timeLeftMillis = 6000L;
                loadMinigameMusic();
                playMinigameMusic();
                clearCountdown();
                deathAnim = 4;
                return;
            case 2:
                // The instructions phase is marked as run and saved.
                unlockLevel();
                MenuScreen.saveSlot(1);
                initMenu();
                setDirection(0);
                gameOverFlag = false;
                pickPanelColor(true);
                return;
            case 3:
                markAllDirty();
                startTimerPhase();

                for (int index = 0; index < 3; ++index) {
                    savedByLife[index] = false;
                }
                return;
            case 5:
                // Results: records that this minigame was played, and a win when player 0 is
                // first.
                setBit4(playerState);
                setBit16(playerState);
                // rankedPlayers[0] holds the player in first place. Results are saved before the
                // banners for both outcomes.
                if (rankedPlayers[0] == 0) {
                    updateWinStreak(true);
                    updateLoseStreak(false);
                    setBit5(playerState);
                    addCounter14One();
                } else {
                    updateWinStreak(false);
                    updateLoseStreak(true);
                }

                showNotice();
                gameOverFlag = true;
                setHoldFrames(3);
                // Single play saves slots 2 and 1 at once; multiplayer saves on the board.
                if (!isMultiplayer) {
                    MenuScreen.saveSlot(2);
                    MenuScreen.saveSlot(1);
                }
                break;
            case 6:
                setDirection(0);
                gameOverFlag = true;
                return;
            default:
                break;
        }

    }

    public static void initMenu() {
        MenuScreen.showPanel(120, 128, true);
    }

    /**
     * Starts the 3999 ms countdown and its jingle.
     */
    private static void startTimerPhase() {
        countdownTimer = 3999L;
        choicesLeft = 3;
        introSprite = new Actor(1, 19);
        introSprite.setPosition(64, 80);
        introSprite.setAnimation(-1);
        TextRenderer.stopSounds();
        TextRenderer.setAudioActive(true);
        TextRenderer.prefetchSound(32774);
        MenuScreen.loadPrefs();
        TextRenderer.playSound(32774, 1);
        MenuScreen.sleepAndSync();
        updateFrameTime();
    }

    private static void updateIntro(long elapsed) {
        if (countdownTimer > 0L) {
            // The first frame only moves from 3999 to 3998, so a long load delta is not counted.
            countdownTimer = countdownTimer == 3999L ? 3998L : countdownTimer - elapsed;
            // The digit's y follows the fraction of the second left: at 2750 ms it is 160 - 750 *
            // 160 / 1000 = 40, and from 500 ms left in each second it stays at 80.
            progressWidth = 160 - (int) countdownTimer % 1000 * 160 / 1000;
            if (progressWidth > 80) {
                progressWidth = 80;
                // Below 1000 ms the digits give way to animation 23 of the intro sprite; play
                // starts when it ends.
                if (countdownTimer < 1000L) {
                    introSprite.setAnimation(23);
                    countdownTimer = -1L;
                    progressWidth = 160;
                }
            }
        } else if (introSprite != null) {
            introSprite.update();
            if (introSprite.isAnimationDone()) {
                introSprite = null;
                loadMinigameMusic();
                setMinigameState(4);
                playMinigameMusic();
            }
        }

    }

    /**
     * Edges that only touch count as overlapping, since the tests use strict comparisons.
     */
    public static boolean intersects(int src_x, int src_y, int src_w, int src_h,
                                    int target_x, int target_y, int target_w, int target_h) {

        // SRC variables
        int src_x2 = src_x + src_w;
        int src_y2 = src_y + src_h;

        // TARGET variables
        int target_x2 = target_x + target_w;
        int target_y2 = target_y + target_h;

        // Check collision
        if (target_x > src_x2) { // target AFTER src
            return false;
        }
        if (target_x2 < src_x) { // target BEFORE src
            return false;
        }

        if (target_y > src_y2) { // target below src
            return false;
        }
        if (target_y2 < src_y) { // target above src
            return false;
        }

        return true;
    }

    /**
     * Prefetches the current minigame's tune after stopping all sounds.
     */
    private static void loadMinigameMusic() {
        TextRenderer.stopSounds();
        TextRenderer.setAudioActive(true);

        switch (playerState) {
            case 0:
                TextRenderer.prefetchSound(32770);
                break;

            case 1:
                TextRenderer.prefetchSound(32772);
                break;

            case 2:
                TextRenderer.prefetchSound(32771);
                break;
            case 3:
                TextRenderer.prefetchSound(32771);
                break;
        }

        updateFrameTime();
    }

    public static void playMinigameMusic() {
        TextRenderer.stopSounds();
        // At minigameState 3, 5 and 6, and for an unlisted mode, the renderer is cleared with no layer
        // set.
        if (minigameState != 3 && minigameState != 6 && minigameState != 5) {
            int id;
            switch (playerState) {
                case 0:
                    id = 32770;
                    break;

                case 1:
                    id = 32772;
                    break;

                case 2:
                    id = 32771;
                    break;
                case 3:
                    id = 32771;
                    break;
                default:
                    return;
            }
            TextRenderer.playSound(id, -1);
        }
    }

    private static void loadBoardMusic() {
        if (cachedScore == 0) {
            TextRenderer.prefetchSound(32769);
            TextRenderer.prefetchSound(32775);
        } else if (cachedScore == 1) {
            TextRenderer.prefetchSound(32769);
            TextRenderer.prefetchSound(32775);
        } else {
            TextRenderer.prefetchSound(32769);
            TextRenderer.prefetchSound(32775);
        }
        updateFrameTime();
    }

    /**
     * Loops the board tune except in states 7 and 9.
     */
    public static void playBoardMusic() {
        if (currentState != 9 && currentState != 7) {
            TextRenderer.stopSounds();
            TextRenderer.playSound(32769, -1);
        }
    }

    /**
     * Gives every player the same life count.
     */
    private static void setAllCounters(int count) {
        for (int i = 0; i < 3; i++) {
            actors[i].setCounter(count);
        }
    }

    public static boolean hasLives(int ghostIndex) {
        if (actors[ghostIndex].getCounter() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Spends one of the player's lives to save it, at most once per round and not in the first
     * phase; for player 0 the use is also counted.
     */
    public static boolean tryUseLife(int ghostIndex) {
        boolean result = false;

        if (!isIntro() && !isSavedByLife(ghostIndex) && hasLives(ghostIndex)) {
            result = true;

            actors[ghostIndex].addCount(-1);
            savedByLife[ghostIndex] = true;

            if (ghostIndex == 0) {
                recordDot();
                resetCounter14();
            }

            markAllDirty();
        }

        return result;
    }

    private static boolean isSavedByLife(int ghostIndex) {
        return savedByLife[ghostIndex];
    }

    public static void clearSavedByLife(int ghostIndex) {
        savedByLife[ghostIndex] = false;

        markAllDirty();
    }

    // Splits off the lowest decimal digit of a non-negative value without a division
    private static void splitLastDigit(int magnitude) {
        // Example: 23 gives digitIndex 3 and digitRest 2; 7 gives 7 and 0.
        digitIndex = 429496729 * magnitude + (magnitude >>> 1) + (magnitude >>> 3) >>> 28 & 0xff;
        digitIndex = digitChars[digitIndex];
        digitRest = (magnitude - digitIndex >> 1) * -858993459;
    }

    /**
     * Frame 34 normally, 36 when saved by a life or selected in board mode; one more outside board
     * mode.
     */
    private static void updateHudIcon(int ghostIndex) {
        int dirOffset = 0;
        if (gameMode != 80) {
            dirOffset = 1;
        }

        int frame;
        if (!savedByLife[ghostIndex] && (!actors[ghostIndex].isSelected() || gameMode != 80)) {
            frame = 34;
        } else {
            frame = 36;
        }
        counterSprites[ghostIndex].setAnimation(frame + dirOffset);
    }

    private static void updateAllCounters() {
        for (int i = 0; i < 3; i++) {
            updateHudIcon(i);
            counterSprites[i].update();
        }
    }

    // Counts down the bonus values shown in the HUD
    private static void updateTimers(long idle) {
        if (gameMode == 80) {
            for (int ghostIndex = 2; ghostIndex >= 0; ghostIndex--) {
                for (int side = 0; side < 2; side++) {
                    if (hudChanges[ghostIndex][side] != 0) {
                        markDirtyPrevious(ghostIndex);
                        // A change clears one second before its 5-second timer ends, so it shows
                        // for 4 s.
                        bonusTimers[ghostIndex][side] -= idle;

                        if (bonusTimers[ghostIndex][side] < 1000) {
                            hudChanges[ghostIndex][side] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * charTable holds 4 entries per color: entry 0 is the sprite and entry 2 the palette. The
     * actor is created once and reused, and both bonus sides are cleared.
     */
    private static void initHudIcon(int slot, int colorIndex) {
        if (counterSprites[slot] == null) {
            counterSprites[slot] = new Actor(149, charTable[colorIndex * 4 + 0]);
        }

        counterSprites[slot].spriteIndex = charTable[(colorIndex * 4 + 0)];
        counterSprites[slot].setPalette(charTable[(colorIndex * 4 + 2)]);

        hudChanges[slot][0] = 0;
        bonusTimers[slot][0] = 0;
        hudChanges[slot][1] = 0;
        bonusTimers[slot][1] = 0;
    }

    /**
     * Adds to the shown change and restarts its 4-second display.
     */
    public static void showHudChange(int ghostIndex, int bonus, boolean fromPacman) {
        int index = fromPacman ? 1 : 0;
        hudChanges[ghostIndex][index] += (short) bonus;
        bonusTimers[ghostIndex][index] = 5000;
        markDirty(ghostIndex);
    }

    private static void updateEyeSprites() {
        if( eyeSprites != null ) {
            for( int i = 0; i < 3; i++ ) {
                eyeSprites[ i ].update();
            }
        }
    }

    /**
     * Also marks the panel to its left on screen, where slots 0 and 1 are swapped.
     */
    private static void markDirtyNeighbours(int ghostIndex) {
        markDirty(ghostIndex);

        if (ghostIndex == 0) {
            markDirty(1);
        } else if (ghostIndex == 2) {
            markDirty(0);
        } else {
            return;
        }
    }

    /**
     * Also marks the panel to its right on screen.
     */
    private static void markDirtyPrevious(int ghostIndex) {
        markDirty(ghostIndex);

        if (ghostIndex == 1) {
            markDirty(0);
        } else if (ghostIndex == 0) {
            markDirty(2);
        } else {
            return;
        }
    }

    /**
     * Saved or selected players animate, so their panels are redrawn every frame.
     */
    private static void markActivePanelsDirty() {
        for (int ghostIndex = 2; ghostIndex >= 0; ghostIndex--) {
            if (isSavedByLife(ghostIndex)
                    || (actors[ghostIndex].isSelected() && gameMode == 80)) {
                markDirtyNeighbours(ghostIndex);
            }
        }
    }

    /**
     * In mode 95 the '5' key opens page 17.
     */
    private static void checkUprightKey() {
        if (isJustPressed(32L, 32L)) {
            MenuScreen.pushState(17);
            setHoldFrames(3);
        }
    }

    /**
     * Calls startResultsInOrder with the argument positions (0 = high, 1 = medium, 2 = low) ordered by
     * value, largest first. For example, (1, 3, 2) gives startResultsInOrder(1, 2, 0).
     */
    public static void assignOrder(int high, int medium, int low) {
        int[] idList = new int[3];
        idList[0] = high;
        idList[1] = medium;
        idList[2] = low;

        // Sort the values in descending order
        for (int i = 0; i < 2; i++) {
            // One bubble pass plus a final compare sorts three values.
            if (idList[i] < idList[i + 1]) {
                int aux = idList[i];

                idList[i] = idList[i + 1];
                idList[i + 1] = aux;
            }
        }

        if (idList[0] < idList[1]) {
            int aux = idList[0];

            idList[0] = idList[1];
            idList[1] = aux;
        }

        // Replace each sorted value by the index of its argument
        for (int i = 0; i < 3; i++) {
            // Each matched argument is set to -100, so equal values map to successive argument
            // indices.
            if (idList[i] == high) {
                idList[i] = 0;
                high = -100;
            } else if (idList[i] == medium) {
                idList[i] = 1;
                medium = -100;
            } else if (idList[i] == low) {
                idList[i] = 2;
                low = -100;
            }
        }

        startResultsInOrder(idList[0], idList[1], idList[2]);
    }

    private static void setChoiceBit(int ghostId) {
        choiceMask |= (1 << ghostId);
    }

    /**
     * Always true with cheat bit 1 or MenuScreen.locked set; otherwise only minigames already
     * played in multiplayer.
     */
    public static boolean isMinigameUnlocked(int ghostId) {
        if (!hasCheatFlag(1) && !MenuScreen.locked) {
            if ((choiceMask & (1 << ghostId)) != 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    public static void markAllDirty() {
        dirty = true;

        for (int i = 0; i < 3; i++) {
            markDirty(i);
        }
    }

    public static void markDirty(int ghostIndex) {
        dirtyFlags[ghostIndex] = true;
    }

    /**
     * The play area below the HUD in board mode and during countdown and play, otherwise the whole
     * screen.
     */
    private static void setPanelClip(Graphics g) {
        if (gameMode == 80) {
            g.setClip(0, 20, 128, 140);
        } else {
            switch (minigameState) {
                case 3:
                case 4:
                    g.setClip(0, 20, 128, 140);
                    break;

                default:
                    g.setClip(0, 0, 128, 160);
                    break;
            }
        }
    }

    /**
     * Result panel: title, the place text once all rows are shown, then one row per revealed place
     * with the character and, in multiplayer, the point frame with " x 10", " x 5" or " x 0".
     */
    private static void drawResults(Graphics g) {
        int[] cycleOrder = new int[3];
        cycleOrder[0] = 10;
        cycleOrder[1] = 5;
        cycleOrder[2] = 0;

        int arrowBoxWidth = sprites[7].animFrameWidth(1, 0);

        drawTransitionRect(g, 3, 5, 122, 150);

        if (isCountingDown()) {
            return;
        }

        TextRenderer.setFont(0);

        int height = TextRenderer.lineHeight * 2;
        height += 5;

        // Row of the player's own entry
        int cursorIndex = -1;

        for (int row = 0; row < 3; row++) {
            int colorId = rankedPlayers[row];
            height += sprites[actors[colorId].spriteIndex].animFrameHeight(1, 0);
            if (colorId == 0) {
                cursorIndex = row;
            }
        }

        // Centres the content vertically.
        int cursor = (160 - height) / 2;

        int border = getBorderWidth();
        int x0 = 3 + border;
        int textWidth = 128 - ((3 + border) * 2);

        int backgroundColor = 13843456;
        fillRectColor(g, backgroundColor, x0, cursor - 1, textWidth, TextRenderer.lineHeight * 2 + 2);

        int str = 181;

        // The title depends on the minigame and on whether the board is showing.
        if (playerState == 10) {
            str = 185;
        } else if (gameMode == 80) {
            str = 103;
        }

        TextRenderer.drawString(g, str, 64, cursor, 17);
        int startY = cursor + TextRenderer.lineHeight;

        // Text 182 plus player 0's row, so 182, 183 or 184 by place.
        if (livesLeft >= 3) {
            TextRenderer.drawString(g, 182 + cursorIndex, 64, startY, 17);

            if (isEffectDone(headerEffect)) {
                headerEffect = -1;
            }

            setEffect(headerEffect, 64, startY + TextRenderer.lineHeight / 2);
        }

        int rowY = startY + (TextRenderer.lineHeight + 5);

        // Tallest row among the character frames
        int rowHeight = sprites[7].animFrameHeight(1, 0);

        short xFrameBak = sprites[7].palette;

        for (int k = 0; k < 4; k++) {
            sprites[7].palette = (short) charTable[1 + k * 4 + 2];
            if (rowHeight < sprites[8].animFrameHeight(1, 0)) {
                rowHeight = sprites[8].animFrameHeight(1, 0);
            }
        }
        sprites[7].palette = xFrameBak;

        int maxDrawableRow = 0 + livesLeft;
        String str2 = " x ";

        // Rows up to livesLeft are drawn. The row equal to it fills in sevenths: fillStep 3
        // on a width of 118 gives 50 pixels, and 7 or more gives the full row.
        for (int i = 0; i < 3 && i <= maxDrawableRow; i++) {
            int colorId = rankedPlayers[i];

            // Row geometry: the frame box is centred, and the filled band covers four fifths of
            // the row height.
            int xCursor = (128 - arrowBoxWidth) / 2;
            int heightCursor = rowHeight * 4 / 5;
            int yCursor = rowY + rowHeight / 2;

            // The last row grows step by step
            int fillWidth = textWidth;
            if (i == maxDrawableRow) {
                fillWidth = textWidth * fillStep / 7;
            }

            if (fillWidth > textWidth) {
                fillWidth = textWidth;
            }

            g.setColor(backgroundColor);
            g.fillRect(x0, yCursor - heightCursor / 2, fillWidth, heightCursor);

            if (fillWidth != textWidth) {
                break;
            }

            int xText = isMultiplayer ? xCursor : 64;

            actors[colorId].setPosition(xText, yCursor + heightCursor / 2);
            actors[colorId].paint(g);

            int x = xCursor + arrowBoxWidth;
            rowY += rowHeight;
            if (isMultiplayer) {
                sprites[7].drawFrame(g, 42, 0, x, yCursor, 0);
            }

            int x3 = x + (sprites[7].animFrameWidth(42, 0) / 2 + 1);
            String colorsStr = str2 + "" + cycleOrder[i];
            int x2 = x3 - sprites[7].animFrameWidth(42, 0) / 2;
            if (isMultiplayer) {
                TextRenderer.drawString(g, colorsStr, x3, yCursor, 6);
            }

            int effect;
            int effectX;
            if (i == 0) {
                if (isEffectDone(choiceA)) {
                    choiceA = -1;
                }

                if (isEffectDone(choiceB)) {
                    choiceB = -1;
                }

                setEffect(choiceA, x2, yCursor + (heightCursor / 2));
                effect = choiceB;
                effectX = xCursor;
            } else {
                // Only first and second place carry effect slots.
                if (i != 1) {
                    continue;
                }
                if (isEffectDone(choiceC)) {
                    choiceC = -1;
                }

                effect = choiceC;
                effectX = 64;
            }
            setEffect(effect, effectX, yCursor + (heightCursor / 2));
        }

        MenuScreen.paintSoftKey(g, 1, 9);
    }

    /**
     * Asks for the screen to be held upright; the second text blinks, five frames on and five off.
     */
    private static void drawUprightScreen(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);

        g.setColor(16777215);

        TextRenderer.setFont(0);

        if (!gameOverFlag) {
            TextRenderer.drawBlock(g, 200, 5, 0, 118, 80, 0, 3);
        } else {
            TextRenderer.drawBlock(g, 221, 5, 0, 118, 80, 0, 3);
        }

        // Blinking text
        if ((phase % 10) < 5) {
            TextRenderer.drawBlock(g, 106, 5, 80, 118, 80, 0, 3);
        }
    }

    public static void drawMinigameActor(Graphics g, int ghostId) {
        int frameID;

        // A frameID of -1 draws nothing, eyes included.
        if ((frameID = minigameActors[ghostId].animation) != -1) {
            minigameActors[ghostId].paint(g);

            // A saved player shows eyes at the last point of its current frame.
            if (isSavedByLife(ghostId)) {
                int spriteIndex = charTable[colorSlots[ghostId] * 4 + 0];
                int frameOffset = minigameActors[ghostId].frame;

                int frame0 = sprites[spriteIndex].findFrame(frameID, frameOffset);

                // The last point of the frame anchors the eyes
                int p = sprites[spriteIndex].frameCount(frame0) - 1;
                int ox = -sprites[spriteIndex].originX(frame0);
                int oy = -sprites[spriteIndex].originY(frame0);

                int fx = ox + sprites[spriteIndex].pointX(frame0, p);
                int fy = oy + sprites[spriteIndex].pointY(frame0, p);

                int ax = fx + minigameActors[ghostId].getX();
                int ay = fy + minigameActors[ghostId].getY();

                eyeSprites[ghostId].setPosition(ax, ay);
                eyeSprites[ghostId].paint(g);
            }
        }
    }

    /**
     * Portrait uses layout 16, a row across the top; landscape uses layout 4, a column at the
     * left.
     */
    public static void drawHud(Graphics g, int x, int y, int width) {
        int layout;

        if (isPortrait()) {
            layout = 16;
        } else {
            layout = 4;
        }

        drawHudPanels(g, x, y, width, layout);
    }

    /**
     * Position of HUD slot from the layout bits: 0x20 with 4 stacks at the bottom left, 0x10
     * spreads a row at the top, 0x20 alone a row at the bottom, 4 a column at the left, 8 a column
     * at the right. Example: layout 16, slot 1, width 43, screen 128 gives x = 21 + 42 - hudX / 2.
     */
    private static int[] computePanelPosition(int slot, int layout, int x, int y, int width, int height, int screenWidth, int screenHeight) {
        int[] pos = new int[2];

        if ((layout & 0x20) != 0 && (layout & 4) != 0) {
            pos[0] = x + 3;
            pos[1] = 160 - MenuScreen.lineGap - 2 - (2 - slot) * height;
        } else if ((layout & 0x10) != 0) {
            pos[0] = x + width / 2 + slot * (screenWidth / 3) - (hudX >> 1);
            pos[1] = y + height;
        } else if ((layout & 0x20) != 0) {
            pos[0] = x + (screenWidth / 3) / 2 + slot * (screenWidth / 3) - (hudX >> 1);
            pos[1] = screenHeight - MenuScreen.lineGap - height / 2;
        } else if ((layout & 4) != 0) {
            pos[0] = x + 3;
            pos[1] = y + (hudY + 2) + slot * height;
        } else if ((layout & 8) != 0) {
            pos[0] = 128 - width - 3;
            pos[1] = y + (hudY + 2) + slot * height;
        }

        return pos;
    }

    /**
     * Draws only the panels marked dirty in the 20-pixel strip and clears their marks.
     */
    public static void drawHudPanels(Graphics g, int x, int y, int width, int layout) {
        boolean drawLives = dirty;

        for (int i = 0; i < 3; i++) {
            if (dirtyFlags[i]) {
                drawLives = true;
            }
        }

        if (!drawLives) {
            return;
        }

        g.setClip(0, 0, 128, 20);

        // In these states the HUD stays hidden; portrait only blanks the strip.
        if (gameMode != 80 && (isRoundActive() || isPlaying() || isIntro() || isOver()) || gameMode == 50 || gameMode == 55
                || gameMode == 80 && (currentState == 12 || currentState == 13
                || currentState == 6 || currentState == 1)) {
            if (layout == 16) {
                g.setColor(5451520);
                g.fillRect(0, 0, 128, 20);

                g.setClip(0, 0, 128, 160);
            }
            return;
        }

        int[] cycleOrder = new int[3];
        cycleOrder[0] = x;
        cycleOrder[1] = y;
        cycleOrder[2] = width;
        int tracerX = hudY;

        boolean changedY = playerState == 10;

        g.setColor(5451520);

        // Clear the whole HUD
        if (dirty) {
            // Clears the dirty panels' backgrounds first, then draws icons, then numbers, each 43
            // pixels wide.
            g.fillRect(0, 0, 128, 20);
            dirty = false;
        }

        // Slots 0 and 1 are shown swapped
        for (int i = 2; i >= 0; i--) {
            if (dirtyFlags[i]) {
                int slot = i;
                if (i < 2) {
                    slot = 1 - slot;
                }

                g.fillRect(43 * slot, 0, 43, 20);
            }
        }

        for (int i = 2; i >= 0; i--) {
            if (dirtyFlags[i]) {
                int slot = i;
                if (i < 2) {
                    slot = 1 - slot;
                }

                int[] pos = computePanelPosition(slot, layout, 0, 0, 43, tracerX, 128, 160);
                counterSprites[i].setPosition(pos[0], pos[1]);
                updateHudIcon(i);
                counterSprites[i].paint(g);
            }
        }

        // Draw the numbers
        for (int i = 0; i < 3; i++) {
            if (dirtyFlags[i]) {
                dirtyFlags[i] = false;
                int slot = i;
                if (i < 2) {
                    slot = 1 - slot;
                }

                int[] pos = computePanelPosition(slot, layout, 0, 0, 43, tracerX, 128, 160);
                int ax = pos[0];
                int ay = pos[1];

                int lives = actors[i].getCounter();

                boolean writePlayer = true;
                boolean useLives = true;

                for (int side = 0; side < 2; side++) {
                    // In board mode a pending change blinks in place of one of the two numbers.
                    if (gameMode == 80 && hudChanges[i][side] != 0) {
                        boolean showScore = (side == 0);

                        if (showScore) {
                            useLives = false;
                        } else {
                            writePlayer = false;
                        }

                        int bonusX0 = (showScore ? bonusX2 : hudLeft);
                        int bonusY0 = (showScore ? bonusY2 : hudTop);

                        // Blinking bonus value
                        if ((phase % 10) < 5) {
                            drawNumber(g, hudChanges[i][side], ax + bonusX0, ay + bonusY0, true, 8, 1);
                        }
                    }
                }

                // The value passed for this player when not negative, then the life count unless
                // playerState is 10.
                if (cycleOrder[i] >= 0 && writePlayer) {
                    drawNumber(g, cycleOrder[i], ax + hudLeft, ay + hudTop, false, 8, 1);
                }

                if (!changedY && lives >= 0 && useLives) {
                    drawNumber(g, lives, ax + bonusX2, ay + bonusY2, false, 8, 1);
                }
            }
        }

        setPanelClip(g);
    }

    /**
     * Draws value with digit frames 10 + digit of sheet 19 and, when showSign, frame 20 for minus
     * or 21 for plus; anchor bit 8 right-aligns at x.
     */
    private static void drawNumber(Graphics g, int value, int x, int y, boolean showSign, int anchor, int spacing) {
        // Extract the digits, lowest first
        int buffer[] = new int[10];
        int digits = 0;

        // Ten digits cover any positive int. digits ends one past the highest nonzero digit, and 0
        // still draws one digit.
        int backup = value > 0 ? value : -value;

        for (int i = 0; i < 10; i++) {
            splitLastDigit(backup);
            buffer[i] = digitIndex;
            backup = digitRest;

            if (buffer[i] != 0) {
                digits = i + 1;
            }
        }

        int count = digits == 0 ? 1 : digits;

        int xh = x;

        // Anchored right: write leftwards from x
        if ((anchor & 8) != 0) {
            // Right-aligned: lowest digit first, stepping left by each width and back by spacing.
            for (int i = 0; i < count; i++) {
                xh -= digitWidths[buffer[i]];
                sprites[19].drawFrame(g, 10 + buffer[i], 0, xh, y, 0);

                xh += spacing;
            }

            if (showSign) {
                if (value < 0) {
                    xh -= digitWidths[10];
                    sprites[19].drawFrame(g, 20, 0, xh, y, 0);
                    return;
                }
                xh -= digitWidths[11];
                sprites[19].drawFrame(g, 21, 0, xh, y, 0);
                return;
            }
        } else {
            // Anchored left: sign first, then the digits from the highest
            if (showSign) {
                if (value < 0) {
                    sprites[19].drawFrame(g, 20, 0, xh, y, 0);
                    xh += digitWidths[10];
                } else {
                    sprites[19].drawFrame(g, 21, 0, xh, y, 0);
                    xh += digitWidths[11];
                }
            }

            // Left-aligned: highest digit first.
            for (int i = count - 1; i >= 0; i--) {
                xh -= spacing;
                sprites[19].drawFrame(g, 10 + buffer[i], 0, xh, y, 0);
                xh += digitWidths[buffer[i]];
            }
        }
    }

    private static void drawTransitionRect(Graphics g, int xx, int yy, int ww, int hh) {
        drawTransitionRectDefault(g, xx, yy, ww, hh);
    }

    private static void drawTransitionRectDefault(Graphics g, int xx, int yy, int ww, int hh) {
        drawOpeningPanel(g, xx, yy, ww, hh, -1259611263);
    }

    // Shrinks the rectangle while the transition countdown runs
    private static void drawOpeningPanel(Graphics g, int xx, int yy, int ww, int hh, int color) {
        if (countdown > 0) {
            int s = 6 - countdown;

            // Mode 1 grows from the bottom-left; other modes from the centre. Example: centre mode
            // with countdown 3 draws a 120-wide box 60 wide around the same centre.
            switch (panelOpenMode) {
                case 1:
                    xx = xx * s / 6;
                    yy = 160 - (160 - yy) * s / 6;
                    ww = ww * s / 6;
                    hh = hh * s / 6;
                    break;

                default: {
                    int cx = xx + ww / 2;
                    int cy = yy + hh / 2;

                    ww = ww * s / 6;
                    hh = hh * s / 6;

                    xx = cx - ww / 2;
                    yy = cy - hh / 2;
                    break;
                }
            }
        }
        drawRectFrame(g, xx, yy, ww, hh, color);
    }

    // Framed box; the given fill colour is only used in modes 80/16 and 90/5
    private static void drawRectFrame(final Graphics g, int x, int y, int w, int h, int color) {
        if ((PacmanCanvas.gameMode != 80 || PacmanCanvas.currentState != 16) && (PacmanCanvas.gameMode != 90 || PacmanCanvas.minigameState != 5)) {
            color = -3501759;
        }
        // A dark border, a light 1-pixel outline and the fill inside; the colour's alpha byte is
        // dropped.
        g.setColor(4990996);
        g.fillRect(x, y, w, h);
        g.setColor(16444301);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.setColor(color & 0xffffff);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
    }

    public static int drawBox(final Graphics g, final int x, int y, final int w, final int h, final int anchor) {
        return drawLabelBlockInner(g, x, y, w, h, anchor, true);
    }

    /**
     * Draws a message panel and its text rows. With scroll, the panel shrinks to its rows when
     * there are fewer than a page, and anchor 2 centres it in the space or 32 puts it at the
     * bottom. Returns the top y, or -1 while the panel is still opening.
     */
    private static int drawLabelBlockInner(final Graphics g, final int x, int y, final int w, int h, final int anchor, final boolean scroll) {
        TextRenderer.setFont(0);
        int maxH = 0;
        int border = getBorderWidth();
        if (scroll) {
            maxH = h;
            if (MenuScreen.itemCount < MenuScreen.pageSize) {
                maxH = MenuScreen.itemCount * TextRenderer.lineHeight + 2 * border;
            }
        }
        switch (anchor) {
        	case 2: {
        		y += (h - maxH) / 2;
        		break;
        	}
        	case 32: {
        		y += h - maxH;
        		break;
        	}
        }
        if (scroll) {
            h = maxH;
        }
        drawOpeningPanel(g, x, y, w, h, PacmanCanvas.extraInts[PacmanCanvas.bonusIndex]);
        int result = y;
        if (PacmanCanvas.isCountingDown()) {
            return -1;
        }
        int innerX = x + border;
        int innerY = y + border;
        int innerW = w - border * 2;
        int innerH = h - border * 2;
        if (scroll) {
            MenuScreen.paintList(g, innerX, innerY, innerW, innerH);
        }
        else {
            MenuScreen.paintListInner(g, innerX, innerY, innerW, innerH, false);
        }
        return result;
    }

    private static void drawTextLabel(final Graphics g, final int font, final int bgColor, final String s, int x, int y, final int anchor, final int forcedW) {
        TextRenderer.setFont(font);
        int w = (forcedW != -1) ? forcedW : TextRenderer.stringWidth(TextRenderer.toCharArray(s));
        int h = TextRenderer.lineHeight;
        // LEFT and TOP add 3 pixels of padding. RIGHT and BOTTOM move the whole box to the other
        // side of the point.
        if ((anchor & Graphics.LEFT) != 0x0) {
            x += 3;
        }
        else if ((anchor & Graphics.RIGHT) != 0x0) {
            x -= 3 + w;
        }
        else if ((anchor & Graphics.HCENTER) != 0x0) {
            x -= w / 2;
        }
        if ((anchor & Graphics.TOP) != 0x0) {
            y += 3;
        }
        else if ((anchor & Graphics.BOTTOM) != 0x0) {
            y -= 3 + h;
        }
        else if ((anchor & Graphics.VCENTER) != 0x0) {
            y -= h / 2;
        }
        drawRectFrame(g, x - 3 - 1, y - 3, forcedW + 6, h + 6, bgColor);
        // Position is already resolved, so the text is drawn at TOP|LEFT.
        TextRenderer.drawString(g, s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void renderStatus(final Graphics g) {
        // The screen is blanked whenever isPortrait() disagrees with levelCompleteFlag.
        if (isPortrait() != PacmanCanvas.levelCompleteFlag) {
            fillScreen(g, 0);
        }
        else {
            renderMain(g);
        }
        switch (PacmanCanvas.minigameState) {
            case 2: {
                g.setClip(0, 0, 128, 160);
                TextRenderer.setFont(0);
                drawBox(g, 4, 16, 120, 128, 2);
                if (!isCountingDown()) {
                    MenuScreen.paintSoftKey(g, 1, 9);
                    break;
                }
                break;
            }
            case 1: {
                g.setClip(0, 0, 128, 160);
                TextRenderer.setFont(0);
                int y = 80 - TextRenderer.lineHeight;
                if (PacmanCanvas.playerState == 9) {
                    y = 20;
                }
                int lines = 3;
                if (TextRenderer.countLines(194, 78) > 1) {
                    ++lines;
                }
                String message = "";
                if (PacmanCanvas.phase % 10 < 5) {
                    message = TextRenderer.getString(194);
                }
                else if (TextRenderer.countLines(194, 78) > 1) {
                    message += "\n";
                }
                // The shown number is timeLeftMillis / 1000, so 12345 displays as 12.
                TextRenderer.drawTextBlock(g, TextRenderer.toCharArray(message + "\n" + TextRenderer.getString(193) + ":" + PacmanCanvas.timeLeftMillis / 1000L), 25, y, 78, TextRenderer.lineHeight * lines, 0, 3);
                break;
            }
            case 6: {
                g.setClip(0, 0, 128, 160);
                g.setColor(5451520);
                g.fillRect(0, 0, 128, 20);
                // In state 6 the whole screen is filled only when isPortrait() and levelCompleteFlag
                // disagree; otherwise only the top 20-pixel strip is.
                if (isPortrait() != PacmanCanvas.levelCompleteFlag) {
                    g.setColor(5451520);
                    g.fillRect(0, 0, 128, 160);
                }
                drawBonusMenu(g);
                break;
            }
        }
    }

    /**
     * Draws the current minigame scene, then the countdown digit or the intro sprite, then the
     * results or the placing timer and arrows.
     */
    private static void renderMain(final Graphics g) {
        if (isRoundActive()) {
            fillScreen(g, 5451520);
            drawResults(g);
        }
        else {
            setPanelClip(g);
            switch (PacmanCanvas.playerState) {
                case 0: {
                    StatePainter.drawIdle(g);
                    break;
                }
                case 1: {
                    StatePainter.drawStep(g);
                    break;
                }
                case 2: {
                    StatePainter.drawHit(g);
                    break;
                }
                case 3: {
                    StatePainter.drawWin(g);
                    break;
                }
                default:
            }
            // Frames are 0 plus the seconds left.
            if (PacmanCanvas.countdownTimer > 0L) {
                setPanelClip(g);
                // The frame index is countdownTimer / 1000, so 2500 draws frame 2. A value of exactly
                // 3999 draws nothing.
                if (PacmanCanvas.countdownTimer != 3999L) {
                    int time = (int)PacmanCanvas.countdownTimer / 1000;
                    // the last second shows frame 22
                    if (time == 0) {
                        time = 22;
                    }
                    PacmanCanvas.sprites[19].drawFrame(g, 0 + time, 0, 64, PacmanCanvas.progressWidth, 0);
                }
            }
            else if (PacmanCanvas.introSprite != null) {
                PacmanCanvas.introSprite.paint(g);
            }
            if (isRoundActive()) {
                drawResults(g);
            }
            else {
                if (PacmanCanvas.delayTimer > 0L) {
                    drawDelayTimer(g);
                }
                drawArrows(g);
            }
        }
    }

    /**
     * Soft-key arrows, except in the menu modes 50 and 55.
     */
    private static void drawArrows(final Graphics g) {
        if (PacmanCanvas.gameMode != 50 && PacmanCanvas.gameMode != 55) {
            MenuScreen.paintSoftKey(g, 2, 6);
        }
    }

    /**
     * Seconds left before the remaining places are filled, as a digit frame: 2500 ms shows 2.
     */
    private static void drawDelayTimer(final Graphics g) {
        int time = (int)PacmanCanvas.delayTimer / 1000;
        PacmanCanvas.sprites[19].drawFrame(g, 0 + time, 0, 64, 80, 0);
    }

    public static void drawOverlay(Graphics g, int which) {
        drawTimerText(g, which, false);
    }

    /**
     * Positions the time label by corner bits: 8 right, 4 left, 0x10 top, 0x20 bottom; 0x20 with a
     * side puts it above frame 6 of sheet 11.
     */
    private static void drawTimerText(Graphics g, int which, boolean noBox) {
        if (!isRoundActive() && !isPlaying() 
            && !isIntro()
            && PacmanCanvas.gameMode != 50 
            && PacmanCanvas.gameMode != 55) {
            int halign = 3;
            int x = 64;
            int y = 80;
            if ((which & 0x8) != 0x0 && (which & 0x20) != 0x0) {
                halign = 40;
                x = 127;
                y = 159 - (PacmanCanvas.sprites[11].animFrameHeight(6, 0) + 1);
            }
            else if ((which & 0x4) != 0x0 && (which & 0x20) != 0x0) {
                halign = 36;
                x = 1;
                y = 159 - (PacmanCanvas.sprites[11].animFrameHeight(6, 0) + 1);
            }
            else {
                if ((which & 0x4) != 0x0) {
                    halign = 6;
                    x = 1;
                }
                else if ((which & 0x8) != 0x0) {
                    halign = 10;
                    x = 127;
                }
                if ((which & 0x10) != 0x0) {
                    halign = 17;
                    y = 1;
                    if (noBox || isPortrait()) {
                        // At the top edge, the text moves below the HUD strip when noBox is set or
                        // isPortrait() is true.
                        y = 1 + PacmanCanvas.hudWidth;
                    }
                }
                else if ((which & 0x20) != 0x0) {
                    halign = 33;
                    y = 159;
                    if (noBox) {
                        y = 159 - PacmanCanvas.hudWidth;
                    }
                }
            }
            TextRenderer.setFont(0);
            // Measured for a two-digit value so the box keeps its size.
            int boxW = TextRenderer.stringWidth(TextRenderer.toCharArray(TextRenderer.getString(193) + ":45")) + 2;
            int fontIdx = 0;
            int bgColor = -863941878;
            String label = TextRenderer.getString(193) + ":";
            // keep the label width stable for single-digit seconds
            if (PacmanCanvas.timeLeftMillis < 10000L) {
                label += " ";
            }
            drawTextLabel(g, fontIdx, bgColor, label + PacmanCanvas.timeLeftMillis / 1000L, x, y, halign, boxW);
        }
    }

    /**
     * Fills the whole screen with color.
     */
    public static void fillWholeScreen(final Graphics g, final int color, final int ignored) {
        fillRectColor(g, color, 0, 0, 128, 160);
    }

    public static void fillRectColor(final Graphics g, final int color, final int x, final int y, final int w, final int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * Notice panel: title text 199, the icon and the notice's own text (id houseKind), centred but
     * not above the HUD.
     */
    private static void drawBonusMenu(final Graphics g) {
        if (hasActiveSlot()) {
            TextRenderer.setFont(0);
            int menuY = 0;
            int menuH = 0;
            int menuX = 21;
            int menuW = 86;
            int typeW = MenuScreen.rowHeights[PacmanCanvas.entryIcons[PacmanCanvas.houseKind]];
            int valueH = TextRenderer.countLines(0 + PacmanCanvas.houseKind, menuW - getBorderWidth() * 2) * (TextRenderer.lineHeight + TextRenderer.lineSpacing());
            menuH = typeW + PacmanCanvas.textWidth + valueH + 2 * getBorderWidth();
            menuY = (160 - menuH) / 2;
            if (menuY < PacmanCanvas.hudWidth) {
                menuY = PacmanCanvas.hudWidth;
            }
            drawOpeningPanel(g, menuX, menuY, menuW, menuH, -1270077420);
            if (!isCountingDown()) {
                int textY = menuY + getBorderWidth();
                int textX = menuX + getBorderWidth();
                int textW = menuW - getBorderWidth() * 2;
                TextRenderer.drawBlock(g, 199, textX, textY, textW, PacmanCanvas.textWidth, 0, 3);
                PacmanCanvas.hudSprite.setPosition(64, textY + typeW + PacmanCanvas.textWidth);
                PacmanCanvas.hudSprite.paint(g);
                TextRenderer.drawBlock(g, 0 + PacmanCanvas.houseKind, textX, textY + typeW + PacmanCanvas.textWidth, textW, valueH, 0, 3);
                MenuScreen.paintSoftKey(g, 1, 9);
                drawArrows(g);
            }
        }
    }

    /**
     * Clears all counters and notice states and the stored scores.
     */
    public static void resetProgress() {
        for (int i = 0; i < 18; ++i) {
            PacmanCanvas.cookies[i] = 0;
        }
        for (int i = 0; i < 26; ++i) {
            PacmanCanvas.slotStates[i] = 0;
        }
        PacmanCanvas.houseKind = -1;
        for (int i = 0; i < 3; ++i) {
            PacmanCanvas.previousCounts[i] = 0;
        }
    }

    private static void initAchievements() {
        // This is the only place the counter and state arrays are allocated. It must run before
        // resetProgress, showNotice or any record method.
        MenuScreen.scroller = new Actor(1, 20);
        PacmanCanvas.cookies = new short[18];
        PacmanCanvas.slotStates = new byte[26];
        PacmanCanvas.houseKind = -1;
        (PacmanCanvas.hudSprite = new Actor(-1, 20)).setFrame(-1);
        PacmanCanvas.musicOn = false;
    }

    /**
     * Shows notice achievementFlag + 1 whatever its state, for the unlock walk.
     */
    private static void advanceSlot() {
        ++PacmanCanvas.achievementFlag;
        PacmanCanvas.houseKind = (byte)PacmanCanvas.achievementFlag;
        PacmanCanvas.hudSprite.setAnimation((short)PacmanCanvas.entryIcons[PacmanCanvas.houseKind]);
        PacmanCanvas.musicOn = true;
        MenuScreen.initPreview();
        TextRenderer.setFont(0);
        PacmanCanvas.textWidth = TextRenderer.countLines(199, 86 - getBorderWidth() * 2) * (TextRenderer.lineHeight + TextRenderer.lineSpacing());
    }

    /**
     * While a notice shows, fire dismisses it, and true is returned so the caller skips its own
     * update.
     */
    private static boolean updateSlots() {
        if (PacmanCanvas.houseKind != -1) {
            PacmanCanvas.hudSprite.update();
            if (PacmanCanvas.musicOn) {
                PacmanCanvas.musicOn = false;
            }
            if (isJustPressed(16416L, 16416L)) {
                // A dismissed slot becomes state 2, so showNotice never shows it again.
                PacmanCanvas.slotStates[PacmanCanvas.houseKind] = 2;
                PacmanCanvas.houseKind = -1;
                if (PacmanCanvas.achievementFlag + 1 < 26 && PacmanCanvas.achievementFlag >= 0) {
                    advanceSlot();
                }
                // showNotice can show a pending slot only if the walk did not already choose one.
                // If neither chose one, saveSlot(2) runs.
                showNotice();
                if (PacmanCanvas.houseKind == -1) {
                    MenuScreen.saveSlot(2);
                    PacmanCanvas.musicOn = true;
                }
                clearAllKeys();
            }
            return true;
        }
        // With the unlock property, the '9' key clears all progress and starts walking every
        // notice from 0.
        if (PacmanCanvas.achievementFlag == -1 && isJustPressed(512L, 512L)) {
            resetProgress();
            advanceSlot();
        }
        return false;
    }

    private static boolean hasActiveSlot() {
        return PacmanCanvas.houseKind != -1;
    }

    // Unlocks every slot whose threshold is reached and shows the first pending one
    public static void showNotice() {
        // Each locked notice is checked against its counter: most need the counter at or above the
        // threshold, 6 and 7 count set bits among bits 0 to 6, 21 needs equality, and 22 to 24
        // test a bit of counter 16.
        for (int i = 0; i < 26; ++i) {
            if (PacmanCanvas.slotStates[i] == 0) {
                switch (i) {
                    case 0: {
                        // Example: thresholds[1] is 10, so notice 1 unlocks when counter 0 reaches
                        // 10.
                        if (PacmanCanvas.thresholds[0] <= PacmanCanvas.cookies[0]) {
                            PacmanCanvas.slotStates[0] = 1;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (PacmanCanvas.thresholds[1] <= PacmanCanvas.cookies[0]) {
                            PacmanCanvas.slotStates[1] = 1;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (PacmanCanvas.thresholds[2] <= PacmanCanvas.cookies[1]) {
                            PacmanCanvas.slotStates[2] = 1;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (PacmanCanvas.thresholds[3] <= PacmanCanvas.cookies[1]) {
                            PacmanCanvas.slotStates[3] = 1;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (PacmanCanvas.thresholds[4] <= PacmanCanvas.cookies[2]) {
                            PacmanCanvas.slotStates[4] = 1;
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (PacmanCanvas.thresholds[5] <= PacmanCanvas.cookies[3]) {
                            PacmanCanvas.slotStates[5] = 1;
                            break;
                        }
                        break;
                    }
                    case 6: {
                        int count = 0;
                        for (int j = 0; j <= 6; ++j) {
                            if ((PacmanCanvas.cookies[4] & 1 << j) != 0x0) {
                                ++count;
                            }
                        }
                        if (PacmanCanvas.thresholds[6] == count) {
                            PacmanCanvas.slotStates[6] = 1;
                            break;
                        }
                        break;
                    }
                    case 7: {
                        int count = 0;
                        for (int j = 0; j <= 6; ++j) {
                            if ((PacmanCanvas.cookies[5] & 1 << j) != 0x0) {
                                ++count;
                            }
                        }
                        if (PacmanCanvas.thresholds[7] == count) {
                            PacmanCanvas.slotStates[7] = 1;
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if (PacmanCanvas.thresholds[8] <= PacmanCanvas.cookies[6]) {
                            PacmanCanvas.slotStates[8] = 1;
                            break;
                        }
                        break;
                    }
                    case 9: {
                        if (PacmanCanvas.thresholds[9] <= PacmanCanvas.cookies[7]) {
                            PacmanCanvas.slotStates[9] = 1;
                            break;
                        }
                        break;
                    }
                    case 10: {
                        if (PacmanCanvas.thresholds[10] <= PacmanCanvas.cookies[8]) {
                            PacmanCanvas.slotStates[10] = 1;
                            break;
                        }
                        break;
                    }
                    case 11: {
                        if (PacmanCanvas.thresholds[11] <= PacmanCanvas.cookies[8]) {
                            PacmanCanvas.slotStates[11] = 1;
                            break;
                        }
                        break;
                    }
                    case 12: {
                        if (PacmanCanvas.thresholds[12] <= PacmanCanvas.cookies[9]) {
                            PacmanCanvas.slotStates[12] = 1;
                            break;
                        }
                        break;
                    }
                    case 13: {
                        if (PacmanCanvas.thresholds[13] <= PacmanCanvas.cookies[9]) {
                            PacmanCanvas.slotStates[13] = 1;
                            break;
                        }
                        break;
                    }
                    case 14: {
                        if (PacmanCanvas.thresholds[14] <= PacmanCanvas.cookies[10]) {
                            PacmanCanvas.slotStates[14] = 1;
                            break;
                        }
                        break;
                    }
                    case 15: {
                        if (PacmanCanvas.thresholds[15] <= PacmanCanvas.cookies[10]) {
                            PacmanCanvas.slotStates[15] = 1;
                            break;
                        }
                        break;
                    }
                    case 16: {
                        if (PacmanCanvas.thresholds[16] <= PacmanCanvas.cookies[11]) {
                            PacmanCanvas.slotStates[16] = 1;
                            break;
                        }
                        break;
                    }
                    case 17: {
                        if (PacmanCanvas.thresholds[17] <= PacmanCanvas.cookies[11]) {
                            PacmanCanvas.slotStates[17] = 1;
                            break;
                        }
                        break;
                    }
                    case 18: {
                        if (PacmanCanvas.thresholds[18] <= PacmanCanvas.cookies[12]) {
                            PacmanCanvas.slotStates[18] = 1;
                            break;
                        }
                        break;
                    }
                    case 19: {
                        if (PacmanCanvas.thresholds[19] <= PacmanCanvas.cookies[12]) {
                            PacmanCanvas.slotStates[19] = 1;
                            break;
                        }
                        break;
                    }
                    case 20: {
                        if (PacmanCanvas.thresholds[20] <= PacmanCanvas.cookies[13]) {
                            PacmanCanvas.slotStates[20] = 1;
                            break;
                        }
                        break;
                    }
                    case 21: {
                        if (PacmanCanvas.thresholds[21] == PacmanCanvas.cookies[14]) {
                            PacmanCanvas.slotStates[21] = 1;
                            break;
                        }
                        break;
                    }
                    case 22: {
                        if ((PacmanCanvas.thresholds[22] & PacmanCanvas.cookies[16]) != 0x0) {
                            PacmanCanvas.slotStates[22] = 1;
                            break;
                        }
                        break;
                    }
                    case 23: {
                        if ((PacmanCanvas.thresholds[23] & PacmanCanvas.cookies[16]) != 0x0) {
                            PacmanCanvas.slotStates[23] = 1;
                            break;
                        }
                        break;
                    }
                    case 24: {
                        if ((PacmanCanvas.thresholds[24] & PacmanCanvas.cookies[16]) != 0x0) {
                            PacmanCanvas.slotStates[24] = 1;
                            break;
                        }
                        break;
                    }
                    case 25: {
                        if (PacmanCanvas.thresholds[25] <= PacmanCanvas.cookies[17]) {
                            PacmanCanvas.slotStates[25] = 1;
                            break;
                        }
                        break;
                    }
                    case 26: {
                        if ((PacmanCanvas.thresholds[26] & PacmanCanvas.cookies[15]) != 0x0) {
                            PacmanCanvas.slotStates[26] = 1;
                            break;
                        }
                        break;
                    }
                    case 27: {
                        if ((PacmanCanvas.thresholds[27] & PacmanCanvas.cookies[15]) != 0x0) {
                            PacmanCanvas.slotStates[27] = 1;
                            break;
                        }
                        break;
                    }
                    case 28: {
                        if ((PacmanCanvas.thresholds[28] & PacmanCanvas.cookies[15]) != 0x0) {
                            PacmanCanvas.slotStates[28] = 1;
                            break;
                        }
                        break;
                    }
                }
            }
            // The first unlocked notice not yet shown is displayed; notices 10 and 11 wait for
            // board mode.
            if (PacmanCanvas.houseKind == -1 && PacmanCanvas.slotStates[i] == 1 && (PacmanCanvas.gameMode == 80 || (i != 10 && i != 11))) {
                MenuScreen.saveSlot(2);
                PacmanCanvas.houseKind = (byte)i;
                PacmanCanvas.hudSprite.setAnimation((short)PacmanCanvas.entryIcons[PacmanCanvas.houseKind]);
                setDirection(0);
                PacmanCanvas.musicOn = true;
                MenuScreen.initPreview();
                TextRenderer.setFont(0);
                PacmanCanvas.textWidth = TextRenderer.countLines(199, 86 - getBorderWidth() * 2) * (TextRenderer.lineHeight + TextRenderer.lineSpacing());
            }
        }
    }

    /**
     * Ids that share a counter in showNotice return the same value. Ids with no case here return
     * 0.
     */
    public static int getCounter(final int id) {
        int result = 0;
        switch (id) {
            case 0:
            case 1: {
                result = PacmanCanvas.cookies[0];
                break;
            }
            case 2:
            case 3: {
                result = PacmanCanvas.cookies[1];
                break;
            }
            case 8: {
                result = PacmanCanvas.cookies[6];
                break;
            }
            case 9: {
                result = PacmanCanvas.cookies[7];
                break;
            }
            case 10:
            case 11: {
                result = PacmanCanvas.cookies[8];
                break;
            }
            case 12:
            case 13: {
                result = PacmanCanvas.cookies[9];
                break;
            }
            case 14:
            case 15: {
                result = PacmanCanvas.cookies[10];
                break;
            }
            case 16:
            case 17: {
                result = PacmanCanvas.cookies[11];
                break;
            }
            case 18:
            case 19: {
                result = PacmanCanvas.cookies[12];
                break;
            }
            case 20: {
                result = PacmanCanvas.cookies[13];
                break;
            }
            case 6: {
                result = 0;
                for (int i = 0; i <= 6; ++i) {
                    if ((PacmanCanvas.cookies[4] & 1 << i) != 0x0) {
                        ++result;
                    }
                }
                break;
            }
            case 7: {
                result = 0;
                for (int i = 0; i <= 6; ++i) {
                    if ((PacmanCanvas.cookies[5] & 1 << i) != 0x0) {
                        ++result;
                    }
                }
                break;
            }
        }
        return result;
    }

    /**
     * Increments counter 0 and marks counter 14 with -1 when it is 0.
     */
    public static void recordDot() {
        ++PacmanCanvas.cookies[0];
        if (PacmanCanvas.cookies[14] == 0) {
            PacmanCanvas.cookies[14] = -1;
        }
    }

    private static void recordEvent1() {
        ++PacmanCanvas.cookies[1];
    }

    private static void recordEvent2() {
        ++PacmanCanvas.cookies[2];
    }

    private static void recordEvent3() {
        ++PacmanCanvas.cookies[3];
    }

    private static void setBit4(final int n) {
        // Only n from 0 to 15 fits in the short; showNotice reads bits 0 to 6.
        PacmanCanvas.cookies[4] |= (short)(1 << n);
    }

    private static void setBit5(final int n) {
        PacmanCanvas.cookies[5] |= (short)(1 << n);
    }

    private static void updateWinStreak(final boolean b) {
        final short[] cookies = PacmanCanvas.cookies;
        final int n = 6;
        final short n2;
        // This is a streak: true extends it and false resets it to 0. updateLoseStreak follows the
        // same rule.
        if (b) {
            n2 = (short)(cookies[n] + 1);
        }
        else {
            n2 = 0;
        }
        cookies[n] = n2;
    }

    private static void updateLoseStreak(final boolean b) {
        final short[] cookies = PacmanCanvas.cookies;
        final int n = 7;
        final short n2;
        if (b) {
            n2 = (short)(cookies[n] + 1);
        }
        else {
            n2 = 0;
        }
        cookies[n] = n2;
    }

    public static void addToCounter8(final int n) {
        PacmanCanvas.cookies[8] += n;
    }

    public static void addToCounter9(final int n) {
        PacmanCanvas.cookies[9] += n;
    }

    private static void onPlayerOutranked() {
        ++PacmanCanvas.cookies[10];
    }

    private static void recordEvent11() {
        ++PacmanCanvas.cookies[11];
    }

    private static void recordEvent12() {
        ++PacmanCanvas.cookies[12];
    }

    private static void addToCounter13(final int n) {
        PacmanCanvas.cookies[13] += n;
    }

    private static void addCounter14One() {
        addCounter14(1);
    }

    /**
     * Counts only in multiplayer.
     */
    private static void addCounter14(final int n) {
        if (PacmanCanvas.isMultiplayer) {
            PacmanCanvas.cookies[14] += n;
        }
    }

    private static void resetCounter14() {
        PacmanCanvas.cookies[14] = 0;
    }

    public static void setBit16(final int n) {
        PacmanCanvas.cookies[16] |= (short)(1 << n);
    }

    public static void incrementCounter17() {
        ++PacmanCanvas.cookies[17];
    }

    /**
     * Marks every waiting notice as shown without showing it.
     */
    public static void releaseSlots() {
        for (int i = 0; i < 26; ++i) {
            if (PacmanCanvas.slotStates[i] == 1) {
                PacmanCanvas.slotStates[i] = 2;
            }
        }
        PacmanCanvas.houseKind = -1;
    }

    // The camera follows the piece last selected while it walks or an action plays on it.
    private static void updateAnimations() {
        if (Actor.selected != null && (currentState == 2 || currentState == 5 || currentState == 15)) {
            targetX = Actor.selected.posX - 65536;
            targetY = Actor.selected.posY - 71680;
            anchorX = Actor.selected.posX;
            anchorY = Actor.selected.posY;
        }
    }

    // The piece whose turn it is, drawn again over the square markers.
    private static void drawCharacter(Graphics graphics) {
        if (currentState == 2) {
            drawActor(graphics, actors[activeActorIndex]);
        }
    }

    // A short beep for the board's hints and tutorial pages, while the sound setting is on.
    private static void playSound(int note) {
        if (TextRenderer.isMusicEnabled()) {
            try {
                // Plays MIDI note 72 plus note for 120 ms at volume 60; errors are ignored.
                Manager.playTone(72 + note, 120, 60);
            } catch (Throwable e) {
            }
        }
    }

    // Main-menu item 137 continues the saved board game, the story one when both are saved.
    public static void selectSavedGame() {
        // Story play is chosen only when its record 3 exists.
        isPlaying = hasStoryInProgress() && TextRenderer.readRecord(3) != null;
        cachedScore = isPlaying ? storyBoard : freePlayBoard;
        newBoardPending = false;
    }

    /**
     * Reloads the current board through mode 60 without restoring a minigame state.
     */
    public static void resetLevel() {
        transitionMode = 0;
        setNextState(60);
    }

    // A board ends after the round in which a player completes two laps. The most points place
    // first, the lower index first on a tie.
    private static boolean isBoardOver() {
        int laps = 0;
        for (int i = 0; i < 3; i++) {
            // Laps are progress divided by squareCount: progress 85 on 40 squares is 2.
            laps = Math.max(laps, actors[i].progress() / squareCount);
        }
        firstPlayerIndex = 0;
        for (int i = 1; i < 3; i++) {
            if (actors[i].getPoints() > actors[firstPlayerIndex].getPoints()) {
                firstPlayerIndex = i;
            }
        }
        // Second place starts from the first index that is not the leader and takes any higher
        // score.
        secondPlayerIndex = firstPlayerIndex == 0 ? 1 : 0;
        for (int i = 0; i < 3; i++) {
            if (i != firstPlayerIndex && actors[i].getPoints() > actors[secondPlayerIndex].getPoints()) {
                secondPlayerIndex = i;
            }
        }
        return laps >= 2;
    }

    // isPortrait() holds while the screen stands upright; a turn to landscape mid-minigame leads to mode 95.
    protected void sizeChanged(int w, int h) {
        // Only records the orientation; the minigame and renderStatus compare it with
        // levelCompleteFlag.
        landscapeMode = w > h ? 1 : 0;
    }
}
