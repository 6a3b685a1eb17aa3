import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// Main game canvas: shared static state, the resource-archive reader,
// the key-state bookkeeping and the canvas constructor.
public final class PacmanCanvas
   extends GameCanvas
   implements Runnable, PlayerListener
{
   public static String resourcePrefix;
   public static String statusText;
   public static int[] entryOffsets;
   public static int currentChunk;
   public static int chunkEntryCount;
   public static int[] entryPositions;
   public static int[] highScores;
   public static InputStream archiveStream;
   public static int pending;
   public static int delay;
   public static long keysPressedFrame;
   public static long frameTime;
   public static long keysHeld;
   public static int keyCount;
   public static long[] keyTimestamps;
   public static long keysTimedOut;
   public static long elapsedTime;
   public static long elapsedTime2;
   private static long lastInputTime;
   private static int resetCountdown;
   private static int chordValue;
   private static int chordModulus;
   private static boolean paused;
   private static long keysMaskSaved;
   private static final int[][] keyMasks = new int[][]{
           {'0'}, {'1'}, {'2'}, {'3'}, {'4'}, {'5'}, {'6'}, {'7'}, {'8'}, {'9'}, {'#'}, {'*'},
           {-6}, {-7}, {-5}, {-3}, {-4}, {-1}, {-2}, {-32766},
           {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
           {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
           {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
           {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
           {0}, {0}, {0}, {0}};
   public static int keyFlags;
   public static PacmanCanvas instance;
   public static boolean useAltMask;
   private static long currentTime;
   private static long baseTime;
   public static int runFlags;
   private static Graphics screenGraphics;
   public static Random random;
   public static short currentSound;
   public static int frameCounter;
   private static byte phase2;
   private static final short[] cosTable;
   public static pacmanparty game;
   public static Sprite[] sprites;
   public static int phase;
   public static int gameMode;
   private static int prevState;
   private static int nextState;
   public static boolean soundOn;
   public static boolean gameLoaded;
   public static Actor[] effects;
   public static boolean isLicensedBuild;
   public static boolean cheatMode;
   public static int bonusCount2;
   public static int levelIndex;
   public static Actor loadLayer;
   public static boolean layersReady;
   public static byte layerFlags;
   public static int levelWidth;
   public static short[] levelShorts;
   public static short[] frameData;
   public static int effectCount;
   public static int activeCount;
   public static Actor[] activeEffects;
   public static byte[] mapData;
   public static int pelletCount;
   public static int columnCount;
   public static int columnOffset;
   public static int delay2;
   public static byte[] tileData;
   public static short mapWidth;
   public static short mapHeight;
   public static boolean isFiring;
   public static Image backgroundImage;
   public static Graphics bufferGraphics;
   public static short imageCount;
   public static short bonusValue;
   public static short frameHeight;
   public static Image[] frames;
   public static int currentMap;
   public static int bonusScore;
   public static int cursorX;
   public static int cursorY;
   public static int offsetY2;
   public static int playerFrame;
   public static int centerX;
   public static int centerY;
   public static int cameraX;
   public static int cameraY;
   public static int ghostCount;
   public static int energyTimer;
   public static int targetX;
   public static int targetY;
   public static int anchorX;
   public static int anchorY;
   public static int readPos;
   public static byte[] chunkData;
   public static byte[] levelTiles;
   public static byte[] levelBytes;
   public static boolean[] frameUsed;
   public static int usedFrameCount;
   public static byte[] header;
   public static byte[] footer;
   public static int headerLength;
   public static int footerLength;
   public static int dataLength;
   public static int[] animFrames;
   public static boolean[] ghostAlive;
   public static boolean[] ghostScared;
   public static int[] baseX;
   public static int[] baseY;
   public static int ghostSpeed;
   public static int ghostDelay;
   public static int scatterTimer;
   public static int chaseTimer;
   public static int frightTimer;
   public static int releaseTimer;
   public static int eatenCount;
   public static int dotCounter;
   public static int dotLimit;
   public static int modeIndex;
   public static int[] pathX;
   public static int[] actorStates;
   public static int[] actorFlags;
   public static int[] frameIndexes;
   public static byte[] levelBytes2;
   public static int[][] routeX;
   public static int[][] routeY;
   public static int[][] routeDir;
   public static int[] pathLength;
   public static int routeStep;
   public static int routeTarget;
   public static int routeStart;
   public static int routeEnd;
   public static boolean routeActive;
   public static long lastEffectTime;
   public static int effectTimer;
   public static int effectFrame;
   public static int effectKind;
   public static int[][] groups;
   public static int[] blockedCounts;
   public static boolean fireHeld;
   public static int fireMode;
   public static int fireStep;
   public static int selectedIndex;
   public static Actor enemy;
   public static boolean pendingFire;
   public static int bonusCount;
   public static int packedSize;
   public static byte levelCleared;
   public static int gameTicks;
   public static long frameDuration;
   public static int activeActorIndex;
   public static int currentState;
   public static boolean isPlaying;
   public static boolean sfxPlaying;
   public static byte pendingFlag;
   public static int markedIndex;
   public static int cameraShift;
   public static int ghostScore;
   public static Actor[] actors;
   public static int[] cycleTable;
   public static Actor bonus;
   public static byte firstRun;
   public static int actionCount;
   public static int[] actionTypes;
   public static Actor[] actionTargets;
   public static int[] actionArgs;
   public static int[] cycleDurations;
   public static int queueCount;
   public static Actor[] houseFlags;
   public static int[][] queueLanes;
   public static int[] cycleIndex;
   public static Actor[] groupPieces;
   public static int[] cycleHist;
   public static int anchorX2;
   public static int anchorY2;
   public static int actorRange;
   public static int[] actorMasks;
   public static Actor[] routeNodes;
   public static int[] actorX;
   public static int[] actorY;
   public static int mergeCount;
   public static boolean isDiagonal;
   public static int edgeCount;
   public static int[] cycleAim;
   public static int[] cycleHit;
   public static int[] cycleMiss;
   public static Actor[] nodePieces;
   public static boolean hasPendingSound;
   public static int missCount;
   public static int comboCount;
   public static int labelY;
   public static int labelX;
   public static Actor[] ghostSprites;
   public static int bestScore;
   public static int[] cursorPos;
   public static int choiceIndex;
   public static int choiceCount;
   public static int[] choiceTable;
   public static int phaseType;
   public static boolean menuDirty;
   public static boolean pauseDirty;
   public static Actor pacmanSprite;
   public static int shotCount;
   public static int menuOffset;
   public static int menuHeight;
   public static int itemCount;
   public static int menuY;
   public static int idleTicks;
   public static int menuSpacing;
   public static int idleTicks2;
   public static int[] dirDx;
   public static int[] dirDy;
   public static int[] dirFlags;
   public static short[] emptyShorts;
   public static int[] pelletX;
   public static int[] keySequence;
   public static int[] bonusX;
   public static int[] bonusY;
   public static int[] keyCodesA;
   public static int[] keyCodesB;
   public static Sprite activeLayer;
   public static Stage layerA;
   public static Stage gameState2;
   public static int choicesLeft;
   public static int choicesMade;
   public static int countdown;
   public static byte cycleMode;
   public static boolean isMultiplayer;
   public static int deathAnim;
   public static int playerState;
   public static long startNanos;
   public static int gameState;
   public static int menuOffset2;
   public static int[] slotIds;
   public static int[] slotParams;
   public static boolean[] cycleDone;
   public static Actor[] chaseSprites;
   public static Actor[] eyeSprites;
   public static int difficulty;
   public static int blendMode;
   public static long elapsedNanos;
   public static long delayTimer;
   public static boolean gameOverFlag;
   public static long introTimer;
   public static Actor introSprite;
   public static int progressWidth;
   public static Image backBuffer;
   public static Graphics buffer;
   public static int hudRight;
   public static int hudLeft;
   public static int hudTop;
   public static int hudX;
   public static int hudY;
   public static int hudWidth;
   public static int bonusX2;
   public static int bonusY2;
   public static int[] digitWidths;
   public static Actor[] counterSprites;
   public static short[][] pendingBonus;
   public static int[][] bonusTimers;
   public static int livesLeft;
   public static int fillStep;
   public static int choiceA;
   public static int choiceB;
   public static int choiceC;
   public static int focusChoice;
   public static boolean levelCompleteFlag;
   public static int choiceMask;
   public static int cachedScore;
   public static byte cheatStep;
   public static byte houseState;
   public static byte cheatCount;
   public static byte houseCount;
   public static boolean dirty;
   public static boolean[] dirtyFlags;
   public static int bonusIndex;
   public static int[] previousCounts;
   public static int[] orderArray;
   public static int[] colorSlots;
   public static final int[] charTable;
   public static int[] extraInts;
   public static int digitRest;
   public static int digitIndex;
   public static char[] digitChars;
   public static boolean musicOn;
   public static int pendingState;
   public static int[] letterCounts;
   public static short[] cookies;
   public static byte[] packedFlags;
   public static byte houseKind;
   public static Actor hudSprite;
   public static int achievementFlag;
   public static short[] extraShorts;
   public static byte[] extraBytes;
   public static boolean[] enabledFlags;

   public PacmanCanvas() {
      super(false);
   }


   public static void openArchive(String prefix, int unusedParam, int[] offsets) {
      resourcePrefix = prefix;
      entryOffsets   = offsets;
      currentChunk      = -1;
   }

   public static void closeArchive() {
      entryPositions = null;
      highScores = null;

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
            highScores = new int[chunkEntryCount];
            statusText = new StringBuffer().append(resourcePrefix).append(currentChunk).toString();
            if (archiveStream != null) {
               archiveStream.close();
               archiveStream = null;
            }

            archiveStream = openResource(statusText);
            pending = 4 * chunkEntryCount;
            entryPositions[0] = pending;

            for(int i = 0; i < chunkEntryCount; ++i) {
               highScores[i] = readLittleEndianInt(archiveStream);
            }

            for(int i = 1; i < chunkEntryCount; ++i) {
               entryPositions[i] = entryPositions[i - 1] + highScores[i - 1];
            }
         }

         target = pos - entryOffsets[currentChunk];
         if (entryPositions[target] > pending) {
            archiveStream.skip(entryPositions[target] - pending);
         } else if (entryPositions[target] < pending) {
            archiveStream.close();
            archiveStream = openResource(statusText);
            archiveStream.skip(entryPositions[target]);
         }

         pending = entryPositions[target];
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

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

   public static byte[] readBytes(int count) {
      try {
         byte[] b = new byte[count];
         pending += archiveStream.read(b);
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
            highScores = new int[chunkEntryCount];
            statusText = new StringBuffer().append(resourcePrefix).append(currentChunk).toString();
            if (archiveStream != null) {
               archiveStream.close();
               archiveStream = null;
            }

            archiveStream = openResource(statusText);
            pending = 4 * chunkEntryCount;
            entryPositions[0] = pending;

            for(int i = 0; i < chunkEntryCount; ++i) {
               highScores[i] = readLittleEndianInt(archiveStream);
            }

            for(int i = 1; i < chunkEntryCount; ++i) {
               entryPositions[i] = entryPositions[i - 1] + highScores[i - 1];
            }
         }

         target = pos - entryOffsets[currentChunk];
         if (entryPositions[target] > pending) {
            archiveStream.skip(entryPositions[target] - pending);
         } else if (entryPositions[target] < pending) {
            archiveStream.close();
            archiveStream = openResource(statusText);
            archiveStream.skip(entryPositions[target]);
         }

         byte[] data = new byte[highScores[target]];
         archiveStream.read(data, 0, data.length);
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

   private static short shortAt(byte[] data, int offset) {
      short v;
      return v = (short)((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
   }

   // Big-endian unsigned 16-bit value.
   public static int unsignedShortAt(byte[] data, int offset) {
      int v = (data[offset + 1] & 255) + ((data[offset] & 255) << 8);
      return v & 65535;
   }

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

   private static long keyMask(int key) {
      long mask = 0L;

      for(int i = 0; i < keyMasks.length; ++i) {
         for(int j = 0; j < keyMasks[i].length; ++j) {
            if (keyMasks[i][j] == key) {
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

      if ((runFlags & 2) == 2) {
         if ((mask & selectMask(32L, 32L)) != 0L) {
            reloadAssets();
         }
         return;
      }

      // Digit keys build up an 8-digit code that unlocks extra flags.
      if (paused && (mask >= 1L) && (mask <= 512L)) {
         chordValue *= 10;
         chordValue += bitIndex(mask) - bitIndex(1L);
         chordValue %= chordModulus;
         switch (chordValue) {
            case 12378912:
               keyFlags |= 1;
               chordValue = 0;
               break;
            case 79797979:
               keyFlags |= 2;
               chordValue = 0;
               break;
            default:
               break;
         }
      }

      keysPressedFrame |= mask;
      frameTime |= mask;
   }

   private static boolean hasFlag(int flag) {
      if ((keyFlags & flag) != 0) {
         return true;
      }
      return false;
   }


   public final void keyReleased(int keyCode) {
      releaseKey(keyCode);
   }


   private static void checkTimedKeys() {
      for(int i = 0; i < keyCount; ++i) {
         long bit = 1L << i;
         if ((keysHeld & bit) != 0L) {
            if (phase - keyTimestamps[i] < 5L) {
               keysTimedOut |= bit;
            }

            keyTimestamps[i] = (phase - keyTimestamps[i]) < 5L ? 0L : phase;
         }
      }
   }

   private static void initKeys() {
      keyCount = keyMasks.length;
      keyTimestamps = new long[keyCount];
      paused = true;
      chordModulus = 1;
      keyFlags = 0;
      chordValue = 0;

      for(int i = 0; i < 8; ++i) {
         chordModulus *= 10;
      }
   }

   private static void tickKeys() {
      if (frameTime != 0L || System.currentTimeMillis() - lastInputTime > 200L) {
         elapsedTime2 |= keysPressedFrame;
         lastInputTime = System.currentTimeMillis();
      }

      if (resetCountdown > 0) {
         resetCountdown--;
         keysPressedFrame = 0L;
         frameTime = 0L;
         elapsedTime = 0L;
         if (resetCountdown == 0) {
            resetTimers();
         }
      }
   }

   private static void clearKeyState() {
      keysHeld = 0L;
      elapsedTime2 = 0L;
      keysTimedOut = 0L;
      long bits = keysMaskSaved;

      for(int i = 0; i < 32; ++i) {
         if ((bits & 1L) != 0L) {
            for(int j = 0; j < keyMasks[i].length; ++j) {
               releaseKey(keyMasks[i][j]);
            }
         }

         bits >>= 1;
      }
   }

   private static void resetTimers() {
      frameTime = 0;
      keysHeld = 0;
      elapsedTime = 0;
      keysPressedFrame = 0;
      elapsedTime2 = 0;
      lastInputTime = System.currentTimeMillis();
   }

   private static int bitIndex(long mask) {
      for(int i = 0; i < keyMasks.length; ++i) {
         if (1L << i == mask) {
            return i;
         }
      }

      return Integer.MIN_VALUE;
   }

   public static boolean isHeld(long bit, long patch) {
      return delay == 1 ? ((keysHeld & patch) != 0L) : ((keysHeld & bit) != 0L);
   }

   public static boolean isPressed(long bit, long patch) {
      return delay == 1 ? ((keysPressedFrame & patch) != 0L) : ((keysPressedFrame & bit) != 0L);
   }

   public static boolean isLatched(long bit, long patch) {
      return delay == 1 ? ((elapsedTime2 & patch) != 0L) : ((elapsedTime2 & bit) != 0L);
   }

   private static long selectMask(long bit, long patch) {
      return delay == 1 ? patch : bit;
   }

   public static void setHoldFrames(int frames) {
      if (resetCountdown < frames) {
         resetCountdown = frames;
      }

      keysPressedFrame = 0L;
      frameTime = 0L;
      keysHeld = 0L;
      elapsedTime = 0L;
   }

   public PacmanCanvas(pacmanparty game, Display display) {
      super(false);
      PacmanCanvas.game = game;
      instance = this;
      TextRenderer.init();
      random = new Random();
      ((Canvas)this).setFullScreenMode(true);
      screenGraphics = ((GameCanvas)this).getGraphics();
      initKeys();
      showMenu();
      updateFrameTime();
      runFlags |= 4;

      resetTouch();
   }


   public static long updateFrameTime() {
      currentTime = System.currentTimeMillis();
      long delta = currentTime - baseTime;
      baseTime = currentTime;
      return delta;
   }


   static {
      int[] pair = new int[]{0, 3};
      int[] shortSequence = new int[]{0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 12, 13, 14, 15, 17, 18, 19, 20, 21};
      int[] longSequence = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 13, 14, 15, 16, 18, 19, 20, 21, 22};
      int[] quad = new int[]{0, 1, 2, 3};
      int[] range = new int[]{0, 6};
      useAltMask = true;
      baseTime = 0L;
      runFlags = 1;
      screenGraphics = null;
      phase2 = 0;
      cosTable = new short[]{};
      levelShorts = new short[21];
      frameData = new short[22];
      animFrames = new int[3];
      ghostAlive = new boolean[3];
      ghostScared = new boolean[3];
      baseX = new int[3];
      baseY = new int[3];
      pathX = new int[3];
      actorStates = new int[3];
      actorFlags = new int[3];
      frameIndexes = new int[3];
      levelBytes2 = new byte[10];
      routeX = new int[3][7];
      routeY = new int[3][7];
      routeDir = new int[3][7];
      pathLength = new int[3];
      groups = new int[3][4];
      blockedCounts = new int[3];
      markedIndex = -1;
      actors = new Actor[3];
      cycleTable = new int[107];
      actionTypes = new int[18];
      actionTargets = new Actor[18];
      actionArgs = new int[18];
      cycleDurations = new int[3];
      houseFlags = new Actor[3];
      queueLanes = new int[3][3];
      cycleIndex = new int[3];
      groupPieces = new Actor[3];
      cycleHist = new int[4];
      ghostSprites = new Actor[3];
      cursorPos = new int[2];
      dirDx = new int[]{-4, 4, 0};
      dirDy = new int[]{0, 0, 8};
      dirFlags = new int[]{};
      emptyShorts = new short[]{};
      pelletX = new int[]{};
      keySequence = new int[]{};
      bonusX = new int[]{};
      bonusY = new int[]{};
      keyCodesA = new int[]{54, 55, 56, 57, 58, 59};
      keyCodesB = new int[]{46, 47, 48, 49, 50, 51, 52, 53};
      slotIds = new int[10];
      slotParams = new int[10];
      cycleDone = new boolean[3];
      counterSprites = new Actor[3];
      pendingBonus = new short[3][2];
      bonusTimers = new int[3][2];
      previousCounts = new int[3];
      orderArray = new int[]{0, 0, 0};
      colorSlots = new int[]{0, 1, 2};
      charTable = new int[]{};
      extraInts = new int[]{};
      digitChars = new char[]{};
      letterCounts = new int[26];
      extraShorts = new short[]{};
      extraBytes = new byte[]{};
      enabledFlags = new boolean[]{true, true, true, true, false, false, true, true, true, true, true, true,
         true, true, true, true, true, true, true, true, true, false, false, false, false, false, false, false, false};
   }
}
