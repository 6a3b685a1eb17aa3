/*
 * Runs a table-driven menu system for a 128 by 160 display, along with the splash, logo and title
 * screens and the save records for settings and progress. Each page is a row of itemTable, with
 * matching action codes in itemActions. handleInput reads keys, moves the selection and passes
 * action codes to handleAction, which opens pages through pushState, changeState or openPage. All
 * three end in switchTo, which lets enterState adjust hide and icon bits, pushes the old page and
 * position onto a four-deep history, then recomputes visibility and layout. paintAll draws the
 * current page from the same shared static fields, and saveSlot and loadSlot move records through
 * data streams.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu pages are rows of itemTable. currentId is the row on screen and selectedIndex is a position
 * in that row. Selectable items sit at positions 2 through [0] - 2. The low 11 bits (mask 2047)
 * hold the text id, so 4233 is text 137 with hide bit 0x1000 set. itemActions uses the same row and
 * column positions as itemTable, and each of its values is an action code for handleAction. Row 0
 * of both tables is filled at runtime by buildStaticRow.
 */
public final class MenuScreen {
  /**
   * Holds the isPortrait result taken at the last layoutScreen; switchTo compares it when entering
   * page 17 and lays the screen out again when it differs.
   */
  public static boolean wasPaused;
  // One row per menu page: [0] is the index of the right soft key label, [1] the title text,
  // then the item text ids; [0] - 1 holds the left soft key label. Bit 0x1000 hides an item,
  // bit 0x800 marks an item drawn with an icon.
  public static int[][] itemTable =
      new int[][] {{
        0,
        154,
        154,
        154,
        154,
        154,
        154,
        154,
        154,
        154,
        154
      }, {5, 134, 148, 149, 131, 154}, {
        9,
        154,
        155,
        126,
        204,
        127,
        4233,
        128,
        131,
        210
      }, {7, 126, 134, 136, 209, 146, 131, 133}, {
        11,
        127,
        226,
        227,
        228,
        229,
        230,
        126,
        232,
        233,
        131,
        133
      }, {4, 226, 234, 154, 133}, {4, 227, 235, 154, 133}, {4, 228, 236, 154, 133}, {
        3,
        229,
        154,
        133
      },
      {3, 154, 154, 133}, {3, 126, 154, 133}, {4, 232, 258, 154, 133}, {4, 233, 259, 154, 133}, {
        3,
        204,
        154,
        133
      },
      {6, 154, 138, 123, 124, 131, 154}, {6, 154, 139, 123, 124, 131, 154}, {
        6,
        154,
        140,
        123,
        124,
        131,
        154
      }, {8, 154, 156, 157, 126, 127, 129, 131, 154}, {6, 155, 174, 175, 177, 131, 133}, {
        16,
        176,
        158,
        159,
        160,
        161,
        4258,
        4259,
        4260,
        4261,
        4262,
        4263,
        4264,
        4265,
        4266,
        131,
        133
      }, {5, 174, 153, 178, 131, 133}, {5, 175, 153, 178, 131, 133}, {
        3,
        179,
        154,
        133
      }, {6, 180, 201, 202, 203, 131, 133}, {6, 154, 142, 123, 124, 131, 154}, {
        3,
        154,
        212,
        154
      }, {6, 154, 143, 123, 124, 131, 154}, {5, 209, 206, 207, 131, 133}, {
        6,
        154,
        144,
        123,
        124,
        131,
        154
      },
      {6, 154, 145, 123, 124, 131, 154}, {5, 135, 148, 147, 131, 133}
      };
  // Action code for each entry of itemTable.
  public static byte[][] itemActions = {
    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {5, 0, 5, 5, 1, 0}, {9, 0, 27, 7, 21, 8, 23, 22, 1, 22}, {
      7,
      0,
      9,
      24,
      11,
      10,
      1,
      2
    }, {
      11,
      0,
      13,
      14,
      15,
      16,
      17,
      18,
      19,
      20,
      1,
      2,
      0,
      0,
      0,
      0,
      0,
      0
    }, {4, 0, 0, 0, 2}, {4, 0, 0, 0, 2}, {4, 0, 0, 0, 2}, {3, 0, 0, 2}, {3, 0, 0, 2}, {
      3,
      0,
      0,
      2
    }, {4, 0, 0, 0, 2}, {4, 0, 0, 0, 2}, {
      3,
      0,
      0,
      2
    }, {6, 0, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0}, {6, 0, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0, 0, 0}, {
      6,
      0,
      0,
      3,
      4,
      1,
      0,
      0,
      0,
      0,
      0,
      0
    }, {8, 0, 30, 31, 7, 8, 26, 1, 0, 0, 0, 0, 0}, {6, 0, 32, 33, 34, 1, 2}, {
      16,
      0,
      29,
      29,
      29,
      29,
      29,
      29,
      29,
      29,
      29,
      29,
      29,
      29,
      29,
      1,
      2,
      0,
      0,
      0,
      0
    }, {5, 0, 28, 35, 1, 2}, {
      5,
      0,
      28,
      35,
      1,
      2
    }, {3, 36, 1, 2}, {6, 0, 37, 37, 37, 1, 2}, {
      6,
      0,
      0,
      3,
      4,
      1,
      0
    }, {3, 0, 38, 0}, {6, 0, 0, 3, 4, 1, 0}, {
      5,
      0,
      12,
      12,
      1,
      2
    }, {6, 0, 0, 3, 4, 1, 0}, {6, 0, 0, 3, 4, 1, 0}, {5, 0, 39, 39, 1, 2}
  };
  /**
   * Zero-based index of the language picked in the language list. With the language menu enabled,
   * -1 means no language has been chosen yet.
   */
  public static int languageIndex;
  /**
   * Alias of itemTable[currentId], set in switchTo; it is the same array, so bit changes made
   * through itemTable show up here at once.
   */
  public static int[] currentPageItems;
  public static int currentId;
  public static int selectedIndex;
  /**
   * When true, the next entry to the kind 2 page keeps selectedOption instead of resetting it to
   * gradeCode; enterState clears it again.
   */
  public static boolean skipNext;
  /**
   * historyPos and historyIds are four-deep stacks of the positions and pages left by remembered
   * switches, with index 0 the most recent; resetState fills them with -1.
   */
  public static int[] historyPos;
  public static int[] historyIds;
  /**
   * Page shown before the current one; switchTo updates it only when the page actually changes, so
   * reopening the same page keeps the older value.
   */
  public static int previousId;
  /**
   * visibleCount, firstVisible and lastVisible describe the items of the current page that lack
   * the hide bit, as counted by recomputeVisible; both positions are -1 when none are visible.
   */
  public static int visibleCount;
  public static int firstVisible;
  public static int lastVisible;
  /**
   * Number of item rows that fit, at least 1; shownCount is the smaller of this and visibleCount.
   */
  public static int maxVisible;
  public static int shownCount;
  /**
   * First item position drawn by paintItems, picked by computeScrollWindow.
   */
  public static int scrollTop;
  /**
   * Outermost action code handled last; the back action on page 0 checks it for code 1.
   */
  public static int lastCmd;
  /**
   * Text id of the current audio setting, from stateLabel; it is the value drawn after item 134.
   */
  public static int labelId;
  /**
   * Set while page 17 is open and cleared by pages 2 and 16 and by showPodium. While it is set,
   * switchTo skips runLoadStep, paintPanel uses the flat fill with fadeLevel, and page 3 hides
   * items 136 and 146.
   */
  public static boolean busy;
  /**
   * Last of the gameMode values 80 or 90 seen by updateMenuMode; other modes leave it unchanged.
   */
  public static int menuMode;
  /**
   * Rises by 15 per busy paint until it reaches 120; reset to 0 when page 17 opens in game modes
   * 80, 90 or 95.
   */
  public static int fadeLevel;
  public static int drawMode;
  public static int arrowX;
  public static int textWidth;
  /**
   * itemCount is the number of wrapped rows in rowTable, pageSize how many fit, pageCount how many
   * are drawn, and scrollOffset the first row drawn.
   */
  public static int itemCount;
  public static int pageSize;
  public static int pageCount;
  public static int scrollOffset;
  /**
   * Wrapped text lines built by buildRows, each holding a text id and a line number; rows with a
   * negative line or text -100 are skipped when drawn.
   */
  public static int[][] rowTable;
  /**
   * One-element array, so setScroll can hand a single text id to buildRows.
   */
  public static int[] bufferTemp;
  public static int upArrowY;
  public static int downArrowY;
  public static int lineHeight;
  public static int lineGap;
  public static int gap;
  public static int boxX;
  public static int leftX;
  public static int boxW;
  public static int bottomY;
  public static int titleY;
  public static int topY;
  public static int leftMargin;
  public static int topMargin;
  public static int listTop;
  public static int panelW;
  public static int panelH;
  public static int padding;
  public static int midY;
  public static int thumbW;
  public static int listY;
  public static int listBottom;
  public static int screenW;
  public static int screenH;
  /**
   * Audio setting from 0 to 3: applyState turns music on for 1 and 3 and sound for 2 and 3. It is
   * saved as the first byte of record 0.
   */
  public static int subState;
  public static int previewX;
  public static int previewY;
  /**
   * Cursor over the four opponent slots, from 0 to 3; equipped1 and equipped2 hold the picked
   * slots, or -1 for an empty pick.
   */
  public static int slotIndex;
  public static int equipped1;
  public static int equipped2;
  public static int maxSlotWidth;
  public static int maxSlotHeight;
  public static int slotsTop;
  public static int slotGap;
  /**
   * Bounds for the scroller's y on the achievements page, set by layoutPreview.
   */
  public static int scrollMin;
  public static int scrollMax;
  public static int listStart;
  public static int listLength;
  public static int bodyW;
  public static int bodyH;
  public static int timer;
  /**
   * Banner countdown, from 20 down to -1; -1 means no banner is running.
   */
  public static int timerFrames;
  public static int timerMode;
  public static int score;
  public static int animTime;
  /**
   * Blink counter for the title screen text, driven by tickTimer2.
   */
  public static int fadeTimer;
  public static boolean musicOn;
  public static boolean soundOn;
  public static Actor leftButton;
  public static Actor upScroll;
  public static Actor downScroll;
  public static Actor panelLeft;
  public static Actor panelRight;
  public static Actor cursor;
  public static Actor arrowSprite;
  public static Actor[] slots;
  /**
   * Bit i lets item 2 + i of page 23 drop the icon bit; saved as the last byte of record 1.
   */
  public static byte saveVersion;
  public static byte selectedOption;
  public static Actor scroller;
  public static int[] rowHeights = new int[4];
  /**
   * 1, 2 or 3, set by actions 32 to 34 on page 18; changeState(18, tier + 1) reopens that page on
   * the matching item.
   */
  public static byte tier;
  /**
   * Chosen position on page 19 minus 2, as stored by action 29.
   */
  public static byte gradeCode;
  /**
   * 0, 1 or 2, from items 206, 207 and 208 through action 12.
   */
  public static byte mode;
  /**
   * When set, enterState leaves the icon bits of page 23 as they are.
   */
  public static boolean locked;
  private static Actor titleSprite;
  public static Actor splashSprite;
  public static Image logoImage;

  /**
   * Puts navigation back to no page, no selection and an empty history, and allocates rowTable
   * (200 wrapped rows) and the history stacks; initSprites calls it first.
   */
  private static void resetState() {
    previousId = -1;
    currentId = -1;
    selectedIndex = -1;
    subState = 0;
    // The -1 makes update send the player to the language list before anything else.
    languageIndex = PacmanCanvas.languageMenuEnabled ? -1 : 0;
    rowTable = new int[200][2];
    bufferTemp = new int[1];
    historyPos = new int[4];
    historyIds = new int[4];
    skipNext = false;
    // -1 marks an empty history slot; popHistory turns it into 2.
    for (int i = 0; i < 4; i++) {
      historyPos[i] = -1;
      historyIds[i] = -1;
    }
    busy = false;
  }

  public static void update() {
    layoutScreen();
    // With the language menu, a language must be picked first. Trial mode takes language 0, and
    // nothing else happens on this call.
    if (PacmanCanvas.languageMenuEnabled && languageIndex == -1) {
      if (PacmanCanvas.trialMode) {
        languageIndex = 0;
        return;
      }
      pushState(0);
      return;
    }
    // Otherwise the audio page opens with its cursor on the current setting.
    refreshView();
  }

  /**
   * Opens page 1 through changeState, so the page being left is remembered. findIndex looks
   * labelId up among the items: with labelId 149, row {5, 134, 148, 149, 131, 154} gives position
   * 3. A label that is not in the row gives -1, which recomputeVisible raises to firstVisible.
   */
  public static void refreshView() {
    changeState(1, findIndex(1, labelId));
  }

  /**
   * Must run before handleInput or any paint, since they use the arrow, panel and cursor actors
   * created here. layoutScreen, reached at the end through runLoadStep, reads frame heights from
   * sprite 10, so the sprite loads must come first.
   */
  public static void initSprites() {
    resetState();
    PacmanCanvas.loadSprite(10, true, false);
    PacmanCanvas.loadSprite(11, false, true);
    PacmanCanvas.loadSpriteImage(10, 11, true, false);
    PacmanCanvas.loadSpriteImage(11, 12, false, true);
    upScroll = new Actor(200, 10);
    downScroll = new Actor(200, 10);
    panelLeft = new Actor(200, 10);
    panelRight = new Actor(200, 10);
    cursor = new Actor(200, 10);
    arrowSprite = new Actor(200, 11);
    upScroll.setAnimation(3);
    downScroll.setAnimation(4);
    panelLeft.setAnimation(1);
    panelRight.setAnimation(2);
    cursor.setAnimation(0);
    runLoadStep(-1);
  }

  /**
   * With -1 it walks steps 0 to 3 in one call; any other value runs only that step. Only step 3
   * does work, calling layoutScreen, so runLoadStep(-1) and runLoadStep(3) both lay out once and
   * other values do nothing.
   */
  public static void runLoadStep(int state) {
    boolean done = false;
    int current = state;
    if (state == -1) {
      current = 0;
    }
    while (!done) {
      switch (current) {
        case 3:
          layoutScreen();
          break;
      }
      // Because of the short-circuit, current is incremented only in the -1 case, so a single step
      // ends after one pass.
      if (state == -1 && ++current != 4) {
        done = false;
      } else {
        done = true;
      }
    }
  }

  public static void clearPopup() {
    leftButton = null;
  }

  /**
   * Derives page geometry from the fixed 128 by 160 screen. With the constants here, boxX is (128
   * - 96) / 2 = 16, midY is (160 - 133) / 2 = 13 and leftMargin is (128 - 114) / 2 + 6 = 13.
   * lineGap, padding and lineHeight are read with whatever values they hold when this runs.
   */
  public static void layoutScreen() {
    wasPaused = PacmanCanvas.isPortrait();
    screenW = 114;
    screenH = 133;
    boxW = 96;
    boxX = (128 - boxW) / 2;
    midY = (160 - screenH) / 2;
    titleY = midY - lineGap / 2;
    bottomY = midY + padding;
    topY = screenH - padding - 12 - 3;
    // When the top margin is smaller than lineGap, the panel height shrinks to leave lineGap on
    // each side; for lineGap 16, screenH becomes 160 - 32 = 128.
    if ((160 - screenH) / 2 < lineGap) {
      screenH = 160 - 2 * lineGap;
    }
    listTop = topY;
    leftMargin = (128 - screenW) / 2 + 6;
    topMargin = (160 - screenH) / 2 + 6 + 1;
    leftX = leftMargin;
    listY = topMargin;
    listBottom = listTop;
    // previewX and previewY are the frame heights of animations 1 and 3 of sprite 10. previewY is
    // the room taken above and below a list when it overflows, where the scroll arrows are drawn.
    previewX = PacmanCanvas.sprites[10].animFrameHeight(1, 0);
    previewY = PacmanCanvas.sprites[10].animFrameHeight(3, 0);
    // With screenW 114, panelW is 114 * 5 / 6 = 95.
    panelW = screenW * 5 / 6;
    panelH = lineHeight + lineHeight / 2;
    padding = 2;
  }

  /**
   * Kinds 0 and 4 are the page kinds with a selectable item list.
   */
  private static boolean isListPage(int state) {
    return stateKind(state) == 0 || stateKind(state) == 4;
  }

  /**
   * Measures the body text at position 2 of a kind 4 page in font 0, at panelW for group 1 or boxW
   * for group 0. bodyH tells paintItems and paintPreview how far the list must move down.
   */
  private static void measureBodyText(int state) {
    bodyW = 128;
    if (stateGroup(state) == 0) {
      bodyW = boxW;
    } else if (stateGroup(state) == 1) {
      bodyW = panelW;
    }
    bodyH = measureItem(itemTable[state][2] & 2047, bodyW, 0);
  }

  /**
   * Runs once per frame in three steps: the handler for the page kind, then page-specific soft key
   * fixes, then the soft key presses. The fixes must come before the key checks, because the keys
   * read the labels and actions just written.
   */
  public static void handleInput() {
    cursor.update();
    switch (stateKind(currentId)) {
      case 0:
      case 4:
        // On list pages the left soft key follows the selection. An item with the icon bit gets no
        // left key (text 154, action 0); any other item gets 131 with action 1, which activates
        // the selected item.
        if ((itemTable[currentId][selectedIndex] & 2048) != 0) {
          itemActions[currentId][itemTable[currentId][0] - 1] = 0;
          itemTable[currentId][itemTable[currentId][0] - 1] = 154;
        } else {
          itemActions[currentId][itemTable[currentId][0] - 1] = 1;
          itemTable[currentId][itemTable[currentId][0] - 1] = 131;
        }
        moveSelection();
        break;
      case 1:
        scrollTextRows();
        break;
      case 2:
        handleOptionsKey();
        scrollTextRows();
        break;
      // The slot picker reads its own soft keys in updateSlots, so the return skips the shared
      // ones below.
      case 5:
        updateSlots();
        return;
      case 6:
        updateSlider();
        break;
      case 7:
        clearActors();
        break;
    }
    switch (currentId) {
      // Page 2's right soft key is blank while item 128 is selected; otherwise it shows 210 with
      // action 22, which opens page 15.
      case 2:
        if ((currentPageItems[selectedIndex] & 2047) == 128) {
          itemActions[2][itemTable[2][0]] = 0;
          itemTable[2][itemTable[2][0]] = 154;
        } else {
          itemActions[2][itemTable[2][0]] = 22;
          itemTable[2][itemTable[2][0]] = 210;
        }
        break;
      // On the pause page, refreshFlags rechecks which items to hide and reopens the page when
      // that changes.
      case 17:
        refreshFlags();
        break;
    }
    // The first mask fires the left key action at [0] - 1, and the second fires the right key
    // action at [0]; a third mask set also fires the left key action.
    if (PacmanCanvas.isJustPressed(4096L, 4096L)) {
      handleAction(itemActions[currentId][itemTable[currentId][0] - 1]);
    } else if (PacmanCanvas.isJustPressed(8192L, 8192L)) {
      handleAction(itemActions[currentId][itemTable[currentId][0]]);
    } else if (PacmanCanvas.isJustPressed(20512L, 20512L)) {
      handleAction(itemActions[currentId][itemTable[currentId][0] - 1]);
    }
  }

  /**
   * Steps the selection one item back or forward, wrapping between position 2 and [0] - 2 and
   * skipping hidden items. In row 3, {7, 126, 134, 136, 209, 146, 131, 133}, the items sit at
   * positions 2 to 5: forward from 5 wraps to 2, and with 136 hidden, forward from 2 lands on 4.
   * The clamps keep the result between firstVisible and lastVisible, and updateDescription then
   * resizes the highlight.
   */
  private static void moveSelection() {
    if (PacmanCanvas.isJustPressed(131076L, 131136L)) {
      if (isListPage(currentId)) {
        do {
          selectedIndex--;
          if (selectedIndex < 2) {
            selectedIndex = currentPageItems[0] - 2;
          }
        } while ((currentPageItems[selectedIndex] & 4096) != 0);
        if (selectedIndex < firstVisible) {
          selectedIndex = firstVisible;
        }
        updateDescription();
      }
    } else if (PacmanCanvas.isJustPressed(262400L, 262160L) && isListPage(currentId)) {
      do {
        selectedIndex++;
        if (selectedIndex > currentPageItems[0] - 2) {
          selectedIndex = 2;
        }
      } while ((currentPageItems[selectedIndex] & 4096) != 0);
      if (selectedIndex > lastVisible) {
        selectedIndex = lastVisible;
      }
      updateDescription();
    }
  }

  /**
   * Moves the first shown text row by one on a press or repeat, then clamps it to the range 0 to
   * itemCount - pageSize, or to 0 when everything fits. With 12 rows and a pageSize of 5, the
   * offset stays within 0 to 7.
   */
  public static void scrollTextRows() {
    if (PacmanCanvas.isJustPressed(131076L, 131136L)
        || PacmanCanvas.isRepeated(131076L, 131136L)) {
      scrollOffset--;
    } else if (PacmanCanvas.isJustPressed(262400L, 262160L)
        || PacmanCanvas.isRepeated(262400L, 262160L)) {
      scrollOffset++;
    }
    if (scrollOffset < 0) {
      scrollOffset = 0;
    }
    int maxOffset = 0;
    if (maxOffset >= itemCount - pageSize) {
      maxOffset = 0;
    } else {
      maxOffset = itemCount - pageSize;
    }
    if (scrollOffset > maxOffset) {
      scrollOffset = maxOffset;
    }
  }

  /**
   * Chooses scrollTop so the selection sits about half a window from the top, except near either
   * end of the list. recent keeps the visible positions up to the selection, newest first; before
   * and after count the visible items up to and past it. With visible items 2 to 9, maxVisible 5
   * and selection 8: before is 7 and after is 1, which is below 5 - 2 - 1, so scrollTop is
   * recent[3], which is 5, and rows 5 to 9 are drawn.
   */
  private static void computeScrollWindow() {
    scrollTop = 2;
    if (visibleCount > maxVisible) {
      int half = maxVisible >> 1;
      int[] recent = new int[maxVisible];
      int before = 0;
      int after = 0;
      for (int index = firstVisible; index <= currentPageItems[0] - 2; index++) {
        if ((currentPageItems[index] & 4096) == 0) {
          if (index <= selectedIndex) {
            before++;
            for (int k = recent.length - 1; k > 0; k--) {
              recent[k] = recent[k - 1];
            }
            recent[0] = index;
          } else {
            after++;
          }
        }
      }
      // With enough items after the selection, it is placed half rows down, or the window starts
      // at the first visible item when fewer than half precede it.
      if (after >= maxVisible - half - 1) {
        if (before > half) {
          scrollTop = recent[half];
        } else {
          scrollTop = recent[before - 1];
        }
      } else {
        scrollTop = recent[maxVisible - after - 1];
      }
    } else {
      scrollTop = firstVisible;
    }
  }

  /**
   * Action codes come from itemActions. Some actions call handleAction again. lastCmd is assigned
   * after the switch, so it ends up holding the outermost action.
   */
  public static void handleAction(int action) {
    switch (action) {
      // Action 1 runs the action of the selected item, so a soft key with action 1 works as the
      // select key.
      case 1:
        handleAction(itemActions[currentId][selectedIndex]);
        break;
      // Back pops the previous page and position. On page 0, after action 1, it also restarts
      // sound 32768; page 1 goes back only when it was opened from page 3.
      case 2: {
        boolean goBack = true;
        switch (currentId) {
          case 0:
            if (lastCmd == 1) {
              TextRenderer.playSound(32768, -1);
            }
            break;
          case 1:
            if (previousId != 3) {
              goBack = false;
            }
            break;
        }
        if (goBack) {
          switchTo(popHistory(historyIds), popHistory(historyPos), false);
        }
        // Pages 20 and 21 with a single visible item get a second pop, so back does not stop on
        // them.
        if ((currentId == 20 || currentId == 21)
            && visibleCount == 1) {
          switchTo(popHistory(historyIds), popHistory(historyPos), false);
        }
        break;
      }
      // Confirm on a kind 4 page; what it does depends on the current page.
      case 3:
        if (stateKind(currentId) == 3
            && !PacmanCanvas.isJustPressed(4096L, 4096L)) {
          return;
        }
        switch (currentId) {
          case 14:
            startNewGame();
            break;
          case 15:
            saveSlot(0);
            PacmanCanvas.setNextState(100);
            break;
          // Page 16 clears busy and loads menu page 20 or 21 (chosen by isPlaying) in multiplayer,
          // or 19 otherwise. It then saves record 0, reloads records 1 and 2, calls releaseSlots,
          // saves record 2 and resumes. In multiplayer, primary is false outside menuMode 90, and
          // scores are tracked first in mode 90.
          case 16: {
            busy = false;
            boolean primary = true;
            boolean secondary = false;
            boolean notMode90 = menuMode != 90;
            if (PacmanCanvas.isMultiplayer) {
              if (notMode90) {
                primary = false;
              } else {
                PacmanCanvas.trackScores();
              }
              secondary = true;
            }
            PacmanCanvas.loadMenuPage(
                PacmanCanvas.isMultiplayer ? (PacmanCanvas.isPlaying ? 20 : 21) : 19,
                primary,
                secondary,
                true);
            saveSlot(0);
            loadSlot(1);
            loadSlot(2);
            PacmanCanvas.releaseSlots();
            saveSlot(2);
            PacmanCanvas.resume();
            break;
          }
          // Page 24 clears story progress when isPlaying is set and free-play progress otherwise,
          // then writes record 1 so the reset is stored.
          case 24:
            if (PacmanCanvas.isPlaying) {
              PacmanCanvas.cachedScore = 0;
              resetMenu();
              resetFlags();
            } else {
              openPage(23, false);
              resetSlots();
            }
            saveSlot(1);
            break;
          // Page 26 wipes all progress, rewrites all three records and goes back.
          case 26:
            resetAll();
            saveSlot(0);
            saveSlot(1);
            saveSlot(2);
            handleAction(2);
            break;
          case 28:
            PacmanCanvas.trackScores();
            PacmanCanvas.releaseResources();
            PacmanCanvas.setNextState(70);
            break;
          case 29:
            PacmanCanvas.finishStage();
            PacmanCanvas.resume();
            break;
        }
        break;
      case 4:
        handleAction(2);
        break;
      // Audio choice: sets subState from the selected item's text and saves record 0. Opened from
      // the options page, it returns there; otherwise the game moves to state 20 and page 1's
      // right key becomes back (133, action 2) for later visits.
      case 5:
        setAudioFromLabel(currentPageItems[selectedIndex] & 2047);
        saveSlot(0);
        if (previousId == 3) {
          handleAction(2);
        } else {
          PacmanCanvas.setNextState(20);
          itemActions[1][itemTable[1][0]] = 2;
          itemTable[1][itemTable[1][0]] = 133;
        }
        break;
      case 7:
        pushState(3);
        break;
      case 8:
        pushState(4);
        break;
      case 9:
        changeState(1, findIndex(1, labelId));
        break;
      // Pages opened at position 4 here and by actions 22, 26, 31 and 35 start on item 124 of
      // their row, whose action 4 goes back, so select right after opening goes back.
      case 10:
        changeState(26, 4);
        break;
      case 11:
        // Opens page 27 on the current mode: mode 0 selects position 2 (item 206), and any other
        // mode selects position 3.
        changeState(27, (mode == 0) ? 2 : 3);
        break;
      // Maps 206, 207 and 208 to modes 0, 1 and 2. Row 27 lists only 206 and 207, and any other
      // text leaves mode unchanged.
      case 12:
        switch (currentPageItems[selectedIndex] & 2047) {
          case 206:
            mode = 0;
            break;
          case 207:
            mode = 1;
            break;
          case 208:
            mode = 2;
            break;
        }
        saveSlot(0);
        handleAction(2);
        break;
      // Actions 13 to 21 each open one page, 5 to 13 in order, with history.
      case 13:
        pushState(5);
        break;
      case 14:
        pushState(6);
        break;
      case 15:
        pushState(7);
        break;
      case 16:
        pushState(8);
        break;
      case 17:
        pushState(9);
        break;
      case 18:
        pushState(10);
        break;
      case 19:
        pushState(11);
        break;
      case 20:
        pushState(12);
        break;
      case 21:
        pushState(13);
        break;
      case 22:
        changeState(15, 4);
        break;
      case 23:
        startNewGame();
        break;
      case 24:
        // Adding 2 turns the language index into its position in row 0.
        changeState(0, languageIndex + 2);
        break;
      case 25:
        // Subtracting 2 turns the row position back into a zero-based language index.
        selectLanguage(selectedIndex - 2);
        break;
      case 26:
        changeState(16, 4);
        break;
      // For example, tier 2 reopens page 18 at position 3, item 175.
      case 27:
        changeState(18, tier + 1);
        break;
      case 28:
        PacmanCanvas.transitionMode = 0;
        PacmanCanvas.setNextState(60);
        break;
      // The position on page 19 minus 2 gives the entry, 0 to 12 for positions 2 to 14. It is
      // stored as playerState and gradeCode, and records 0 and 1 are saved before state 70.
      case 29:
        PacmanCanvas.playerState = selectedIndex - 2;
        gradeCode = (byte) PacmanCanvas.playerState;
        PacmanCanvas.difficulty = 0;
        saveSlot(0);
        saveSlot(1);
        PacmanCanvas.isMultiplayer = false;
        PacmanCanvas.setNextState(70);
        break;
      // Resumes play. In menuMode 90 it goes to state 90 with minigame music, calling initMenu
      // first when minigameState is 2; in any other mode it goes to state 80 with board music.
      case 30:
        if (menuMode == 90) {
          PacmanCanvas.setNextState(90);
          if (PacmanCanvas.minigameState == 2) {
            PacmanCanvas.initMenu();
          }
          PacmanCanvas.playMinigameMusic();
        } else {
          PacmanCanvas.setNextState(80);
          PacmanCanvas.updateSelection();
          PacmanCanvas.playBoardMusic();
        }
        break;
      case 31: {
        int nextPage = 29;
        if (menuMode == 90) {
          nextPage = 28;
        }
        changeState(nextPage, 4);
        break;
      }
      // Tier 1 sets isPlaying and offers page 20 only when a story is in progress; otherwise
      // openMenu starts at once through action 36.
      case 32:
        tier = 1;
        PacmanCanvas.isPlaying = true;
        if (PacmanCanvas.hasStoryInProgress()) {
          pushState(20);
        } else {
          openMenu();
        }
        break;
      case 33:
        tier = 2;
        PacmanCanvas.isPlaying = false;
        if (PacmanCanvas.hasFreeGameInProgress()) {
          pushState(21);
        } else {
          pushState(23);
        }
        break;
      case 34:
        tier = 3;
        changeState(19, 2 + gradeCode);
        break;
      // Starting over: with progress in the current kind of game, page 24 asks first and opens on
      // its back item. Without progress, the story path starts at once and free play opens page
      // 23.
      case 35:
        if ((PacmanCanvas.isPlaying && PacmanCanvas.hasStoryInProgress())
            || (!PacmanCanvas.isPlaying && PacmanCanvas.hasFreeGameInProgress())) {
          changeState(24, 4);
        } else if (PacmanCanvas.isPlaying) {
          PacmanCanvas.cachedScore = 0;
          openMenu();
        } else {
          pushState(23);
        }
        break;
      // Resets colorSlots and flags a new board, clears cachedScore for a story with none in
      // progress, then runs action 28, which moves to state 60.
      case 36:
        resetOptions();
        PacmanCanvas.newBoardPending = true;
        if (PacmanCanvas.isPlaying && !PacmanCanvas.hasStoryInProgress()) {
          PacmanCanvas.cachedScore = 0;
        }
        handleAction(28);
        break;
      // Row 23's positions 2 to 4 become cachedScore 0 to 2 before the game starts.
      case 37:
        PacmanCanvas.cachedScore = selectedIndex - 2;
        openMenu();
        break;
      // Leaving the podium page 25 returns to page 2 and restarts the looping sound.
      case 38:
        switch (currentId) {
          case 25:
            pushState(2);
            closeDialog();
            break;
        }
        break;
    }
    lastCmd = action;
  }

  /**
   * Stops sounds and reopens page 2 with the cursor on item 137, which is position 6 in row 2
   * because 4233 masks to 137. It then calls selectSavedGame, moves to state 50 and resets the
   * level.
   */
  private static void startNewGame() {
    TextRenderer.clearSounds();
    changeState(2, findIndex(2, 137));
    PacmanCanvas.selectSavedGame();
    PacmanCanvas.setNextState(50);
    PacmanCanvas.resetLevel();
  }

  /**
   * Re-picking the language that is already loaded, while there is history to return to, just goes
   * back. Any other pick reloads.
   */
  private static void selectLanguage(int page) {
    languageIndex = page;
    if (historyIds[0] != -1
        && TextRenderer.loadedLanguage == TextRenderer.languageAt(page)) {
      handleAction(2);
    } else {
      TextRenderer.unloadLanguage();
      // Without the language menu language 0 is the one loaded, whatever page was picked.
      TextRenderer.loadLanguage(TextRenderer.languageAt(PacmanCanvas.languageMenuEnabled ? page : 0));
      saveSlot(0);
      // On the first pick, with no history yet, records 1 and 2 are written too.
      if (historyIds[0] == -1) {
        saveSlot(1);
        saveSlot(2);
      }
      // gameMode 10 keeps its state; any other mode moves on to state 48.
      if (PacmanCanvas.gameMode != 10) {
        PacmanCanvas.setNextState(48);
      }
    }
  }

  /**
   * Row 0 is sized from TextRenderer.languageCount the first time it is used. With 5 languages,
   * [0] becomes 8, languages sit at positions 2 to 6, the left key at 7 and the right key at 8. The
   * row has 11 entries, so more than 7 languages do not fit. Language items keep text 154 and are
   * drawn from languageNames with action 25.
   */
  private static void buildStaticRow() {
    if (itemTable[0][0] == 0) {
      int count = TextRenderer.languageCount;
      itemTable[0][0] = 1 + count + 2;
      itemActions[0][0] = (byte) (1 + count + 2);
      itemTable[0][1] = 154;
      itemActions[0][1] = 0;
      itemTable[0][itemTable[0][0] - 1] = 131;
      itemActions[0][itemTable[0][0] - 1] = 1;
      for (int i = 0; i < count; i++) {
        itemTable[0][2 + i] = 154;
        itemActions[0][2 + i] = 25;
      }
    }
    // The right key is refreshed on every entry: blank on a first visit with empty history, and
    // back (133, action 2) when there is a page to return to.
    itemActions[0][itemTable[0][0]] = (byte) (historyIds[0] == -1 ? 0 : 2);
    itemTable[0][itemTable[0][0]] = historyIds[0] == -1 ? 154 : 133;
  }

  /**
   * textWidth sizes the highlight box in drawSelectionBox. Item 134 is drawn as its text, ": ", then the
   * labelId text, so its width adds all three parts.
   */
  private static void updateDescription() {
    TextRenderer.setFont(0);
    textWidth = 0;
    int itemId = currentPageItems[selectedIndex] & 2047;
    if (itemId == 134) {
      textWidth =
          TextRenderer.getTextWidth(labelId)
              + TextRenderer.stringWidth(TextRenderer.toCharArray(": "));
    }
    // On page 0 the language name's width replaces everything computed above.
    if (currentId == 0) {
      textWidth =
          TextRenderer.stringWidth(TextRenderer.languageNames[TextRenderer.languageAt(
                  selectedIndex - 2)]);
    } else {
      textWidth += TextRenderer.getTextWidth(itemId);
    }
  }

  /**
   * Returns the first position from 2 up to [0] - 1 whose text id, with flag bits masked off,
   * matches, or -1 if none does. In row 2, {9, 154, 155, 126, 204, 127, 4233, ...}, findIndex(2,
   * 137) returns 6.
   */
  private static int findIndex(int state, int itemId) {
    int found = -1;
    for (int index = 2; index < itemTable[state][0]; index++) {
      if ((itemTable[state][index] & 2047) == itemId) {
        found = index;
        break;
      }
    }
    return found;
  }

  /**
   * Sets or clears the given flag bits of one itemTable entry; the text id in the low 11 bits is
   * untouched.
   */
  private static void setFlag(boolean set, int state, int index, int mask) {
    if (set) {
      itemTable[state][index] |= mask;
    } else {
      itemTable[state][index] &= ~mask;
    }
  }

  /**
   * Prepares a page before switchTo makes it current, so currentId here still names the page being
   * left. The first switch drops what that old page held: the slot actors of kind 5 and sprite 12
   * of kind 7. The second switch refreshes the hide (4096) and icon (2048) bits and the texts of
   * the new page from game state.
   */
  private static void enterState(int state) {
    switch (stateKind(currentId)) {
      case 5:
        clearSlots();
        break;
      case 7:
        clearCache();
        break;
    }
    switch (stateKind(state)) {
      case 0:
        switch (state) {
          case 0:
            buildStaticRow();
            break;
          // Item 137 on page 2 is hidden when there is no saved game, in trial mode, or when
          // findIndex does not find it.
          case 2: {
            busy = false;
            int index = findIndex(2, 137);
            setFlag(
                !TextRenderer.hasSavedGame()
                    || index < 0
                    || PacmanCanvas.trialMode,
                2,
                index,
                4096);
            break;
          }
          // Item 136 is hidden without the language menu, in trial mode or while busy; item 146 is
          // hidden while busy.
          case 3: {
            int index = findIndex(3, 136);
            setFlag(
                !PacmanCanvas.languageMenuEnabled
                    || busy
                    || PacmanCanvas.trialMode,
                3,
                index,
                4096);
            int otherIndex = findIndex(3, 146);
            setFlag(busy, 3, otherIndex, 4096);
            break;
          }
          // Opening page 17 sets busy, pauses the renderer, stops the banner and sounds, and
          // updates menuMode before refreshFlags, which reads it.
          case 17:
            busy = true;
            TextRenderer.onPause();
            stopTimer();
            if (PacmanCanvas.gameMode == 80
                || PacmanCanvas.gameMode == 90
                || PacmanCanvas.gameMode == 95) {
              fadeLevel = 0;
            }
            updateMenuMode();
            refreshFlags();
            TextRenderer.stopSounds();
            break;
          case 18:
            break;
          // Choices 0 to 3 each get the icon bit while their minigame is locked; choices 4 to 6
          // all follow minigame 4.
          case 19: {
            boolean hidden = false;
            for (int choice = 0; choice <= 6; choice++) {
              if (choice >= 4) {
                hidden =
                    !PacmanCanvas.isMinigameUnlocked(4);
              } else {
                hidden =
                    !PacmanCanvas.isMinigameUnlocked(choice);
              }
              setFlag(hidden, 19, choice + 2, 2048);
            }
            break;
          }
          // Item 153 is hidden with no story in progress, and cachedScore starts at the stored
          // story board; page 21 does the same for free play.
          case 20: {
            int index = findIndex(20, 153);
            setFlag(
                !PacmanCanvas.hasStoryInProgress(),
                20,
                index,
                4096);
            PacmanCanvas.cachedScore = PacmanCanvas.storyBoard;
            break;
          }
          case 21: {
            int index = findIndex(21, 153);
            setFlag(
                !PacmanCanvas.hasFreeGameInProgress(),
                21,
                index,
                4096);
            PacmanCanvas.cachedScore = PacmanCanvas.freePlayBoard;
            break;
          }
          // count is [0] - 3, so row 23 {6, 180, 201, 202, 203, 131, 133} checks bits 0 to 2 of
          // saveVersion against positions 2 to 4. With saveVersion 1, item 201 loses the icon bit,
          // and 202 and 203 get it.
          case 23: {
            int count = itemTable[23][0] - 3;
            if (!locked) {
              for (int bit = 0; bit < count; bit++) {
                setFlag(
                    (saveVersion & 1 << bit) == 0,
                    23,
                    bit + 2,
                    2048);
              }
            }
            break;
          }
        }
        break;
      case 1:
        switch (state) {
          // Whichever of 259 or 260 is in row 12 becomes 260 in trial mode and 259 otherwise;
          // layoutItems then wraps that text for display.
          case 12: {
            int index;
            if ((index = findIndex(12, 259)) == -1) {
              index = findIndex(12, 260);
            }
            if (index != -1) {
              if (PacmanCanvas.trialMode) {
                itemTable[12][index] = 260;
              } else {
                itemTable[12][index] = 259;
              }
            }
            break;
          }
        }
        break;
      // Page 9 starts on gradeCode unless skipNext is set, and its text rows are rebuilt for that
      // option.
      case 2:
        if (skipNext) {
          skipNext = false;
        } else {
          selectedOption = gradeCode;
        }
        layoutButtons();
        break;
      case 3:
        TextRenderer.setFont(0);
        setScroll(
            itemTable[state][1],
            boxW,
            listBottom);
        break;
      // Page 16 shows text 140 in multiplayer and 141 otherwise. On every kind 4 page, position 2
      // is hidden from the list and measured as a paragraph, which paintPreview draws above the
      // items.
      case 4:
        switch (state) {
          case 16:
            if (PacmanCanvas.isMultiplayer) {
              itemTable[16][2] = 140;
            } else {
              itemTable[16][2] = 141;
            }
            break;
        }
        setFlag(true, state, 2, 4096);
        measureBodyText(state);
        break;
      case 6:
        initPreview();
        break;
      case 7:
        showShop();
        break;
    }
  }

  /**
   * Opens a page with history and the default cursor of openPage: position 1 for kind 0 pages, 0
   * for others. Both are below 2, so recomputeVisible raises the cursor to the first visible item.
   */
  public static void pushState(int state) {
    openPage(state, true);
  }

  /**
   * Opens a page at an explicit position, with history.
   */
  public static void changeState(int state, int selection) {
    switchTo(state, selection, true);
  }

  public static void openPage(int state, boolean remember) {
    if (stateKind(state) == 0) {
      switchTo(state, 1, remember);
    } else {
      switchTo(state, 0, remember);
    }
  }

  /**
   * The order matters. enterState must see the old currentId; the old page and position are pushed
   * before they are overwritten; and recomputeVisible runs after the hide bits are final, so the
   * selection lands on a visible item before layoutItems measures it.
   */
  private static void switchTo(int state, int selection, boolean remember) {
    enterState(state);
    if (state == 17 && wasPaused != PacmanCanvas.isPortrait()) {
      layoutScreen();
    }
    if (remember) {
      pushHistory(currentId, historyIds);
    }
    int oldId = currentId;
    currentId = state;
    if (remember) {
      pushHistory(selectedIndex, historyPos);
    }
    selectedIndex = selection;
    currentPageItems = itemTable[currentId];
    recomputeVisible();
    layoutItems();
    if (!busy) {
      runLoadStep(-1);
    }
    // gameMode 55 is chosen when the page changes while in mode 50, and paintPanel and
    // paintMessage narrow the frame by timer in that mode; otherwise mode 50 is set.
    PacmanCanvas.setNextState(
        (PacmanCanvas.gameMode == 50 && oldId != currentId)
            ? 55
            : 50);
    // previousId changes only on a real page change, so reopening page 17 in place keeps the page
    // it came from.
    if (oldId != currentId) {
      previousId = oldId;
    }
  }

  /**
   * Prepares what each page kind needs before painting: the highlight width for list pages,
   * wrapped text rows for text pages (with fixed texts on pages 8 and 10), and the slot actors for
   * kind 5.
   */
  private static void layoutItems() {
    switch (stateKind(currentId)) {
      case 0:
        drawMode = 1;
        updateDescription();
        break;
      case 1:
        drawMode = 1;
        switch (currentId) {
          case 8:
            showTopMenu();
            break;
          case 10:
            showBottomMenu();
            break;
          default:
            TextRenderer.setFont(0);
            // The wrap area starts below half the title plate plus a quarter lineGap, the same
            // offset paintTextRows draws at, so the rows built here match the rows drawn.
            int offset = panelH / 2 + lineGap / 4;
            int height = listBottom - offset;
            setScroll(
                currentPageItems[2], 128 - 2 * leftX, height);
            break;
        }
        break;
      case 2:
        drawMode = 1;
        break;
      case 4:
        drawMode = 1;
        updateDescription();
        break;
      case 5:
        initSlots();
        break;
    }
  }

  /**
   * Maps a page number to its kind: 1 for pages 5 to 8 and 10 to 12, 2 for page 9, 4 for pages 14
   * to 16, 24, 26, 28 and 29, 5 for page 22, 6 for page 13 and 7 for page 25. Every other page,
   * such as 0 to 4, 17 to 21, 23, 27 and 30, is kind 0.
   */
  public static int stateKind(int state) {
    if (state != 5
        && state != 6
        && state != 7
        && state != 8
        && state != 10
        && state != 11
        && state != 12) {
      if (state == 14
          || state == 16
          || state == 24
          || state == 15
          || state == 26
          || state == 28
          || state == 29) {
        return 4;
      } else if (state == 22) {
        return 5;
      }
      if (state == 9) {
        return 2;
      }
      if (state == 13) {
        return 6;
      } else if (state == 25) {
        return 7;
      } else {
        return 0;
      }
    } else {
      return 1;
    }
  }

  /**
   * Page 25 is group 2, and every other page is group 1.
   */
  public static int stateGroup(int state) {
    switch (state) {
      case 25:
        return 2;
      default:
        return 1;
    }
  }

  /**
   * Pushes onto a four-entry stack at index 0, dropping whatever was at index 3.
   */
  private static void pushHistory(int value, int[] history) {
    for (int i = 3; i >= 1; i--) {
      history[i] = history[i - 1];
    }
    history[0] = value;
  }

  /**
   * Takes index 0 and shifts the rest up, leaving index 3 as it was. A negative entry, such as the
   * -1 that fills an empty stack, comes back as 2, so back from an empty history opens page 2 at
   * position 2.
   */
  private static int popHistory(int[] history) {
    int value = history[0];
    for (int i = 0; i < 3; i++) {
      history[i] = history[i + 1];
    }
    if (value < 0) {
      value = 2;
    }
    return value;
  }

  /**
   * Returns the top y of the item list: below the title plate for a group 1 page that shows a
   * title, and one previewY lower when the visible items overflow.
   */
  private static int computeX() {
    int top = 0;
    if (stateGroup(currentId) == 1) {
      top = topMargin + 0;
      if (currentPageItems[1] != 154) {
        top = topMargin + panelH / 2 + padding;
      }
    } else if (stateGroup(currentId) == 0) {
      top = bottomY + 0;
      if (currentPageItems[1] == 154) {
        top -= lineGap / 2;
      }
    }
    if (maxVisible < visibleCount) {
      top += previewY;
    }
    return top;
  }

  /**
   * Returns the height available to the item list: listTop, less the title plate share when a
   * title is shown. If the visible items would not fit at one row per lineGap + 2, it also gives
   * up 2 * previewY.
   */
  private static int computeLeftEdge() {
    int height = topY;
    int title = currentPageItems[1];
    if (stateGroup(currentId) == 1) {
      height = listTop - 0;
      if (title != 154) {
        height = listTop - (panelH / 2 + padding);
      }
    } else if (stateGroup(currentId) == 0 && title == 154) {
      height += lineGap / 2;
    }
    if (visibleCount > (height + 2) / (lineGap + 2)) {
      height -= 2 * previewY;
    }
    return height;
  }

  /**
   * Rows fit at a pitch of lineGap + 2 with no gap after the last one, hence the + 2 on the
   * height; a height of 58 with lineGap 10 gives 60 / 12 = 5.
   */
  private static int computeVisibleSlots() {
    int height = computeLeftEdge();
    return (height + 2) / (lineGap + 2);
  }

  private static void recomputeVisible() {
    visibleCount = 0;
    firstVisible = -1;
    lastVisible = -1;
    maxVisible = 100;
    // The visible items are counted before computeVisibleSlots runs, because it reads
    // visibleCount.
    for (int index = 2; index <= currentPageItems[0] - 2; index++) {
      if ((currentPageItems[index] & 4096) == 0) {
        if (firstVisible == -1) {
          firstVisible = index;
        }
        lastVisible = index;
        visibleCount++;
      }
    }
    maxVisible = computeVisibleSlots();
    if (selectedIndex < firstVisible) {
      selectedIndex = firstVisible;
    }
    // At least one row is kept, so computeScrollWindow always has a window of one or more slots.
    if (maxVisible == 0) {
      maxVisible = 1;
    }
    shownCount =
        visibleCount > maxVisible ? maxVisible : visibleCount;
  }

  /**
   * Wraps a single text through buildRows, using the one-element bufferTemp.
   */
  private static void setScroll(int textId, int width, int height) {
    bufferTemp[0] = textId;
    buildRows(1, bufferTemp, width, height);
  }

  /**
   * Wraps each text into rowTable, one row per line: [0] is the text id and [1] the line number.
   * pageSize is (height + spacing) / (lineHeight + spacing); a height of 60 with font 10 and
   * spacing 2 gives 5. rowTable holds 200 rows in all.
   */
  public static void buildRows(int count, int[] textIds, int width, int height) {
    pageSize =
        (height + TextRenderer.lineSpacing())
            / (TextRenderer.lineHeight + TextRenderer.lineSpacing());
    scrollOffset = 0;
    itemCount = 0;
    for (int i = 0; i < count; i++) {
      int lines;
      // A text reported as zero lines still takes one row, so it keeps its place in the list.
      if ((lines = TextRenderer.countLines(textIds[i], width)) == 0) {
        lines = 1;
      }
      for (int line = 0; line < lines; line++) {
        rowTable[itemCount + line][0] = textIds[i];
        rowTable[itemCount + line][1] = line;
      }
      itemCount += lines;
    }
    // When the rows overflow, the page gives up 2 * previewY of height and pageSize is recomputed;
    // with previewY 6, the documented height of 60 becomes 48 and pageSize drops from 5 to (48 +
    // 2) / 12 = 4.
    if (itemCount > pageSize) {
      height = height - previewY * 2;
      pageSize =
          (height + TextRenderer.lineSpacing())
              / (TextRenderer.lineHeight + TextRenderer.lineSpacing());
    }
    pageCount = itemCount > pageSize ? pageSize : itemCount;
  }

  /**
   * Height of a wrapped text in the given font: lines times lineHeight, plus spacing between
   * lines. Three lines at height 10 with spacing 2 give 34. It leaves that font selected.
   */
  private static int measureItem(int textId, int width, int font) {
    TextRenderer.setFont(font);
    int height = TextRenderer.lineHeight;
    int lines = TextRenderer.countLines(textId, width);
    return height * lines
        + TextRenderer.lineSpacing() * (lines - 1);
  }

  /**
   * Between two group 1 pages, timer counts down and state 50 follows when it reaches 0. Otherwise
   * it waits for leftButton's animation to finish, moves that actor back two animations and sets
   * state 50.
   */
  public static void tryAdvance() {
    if (stateGroup(currentId) == 1
        && stateGroup(previousId) == 1) {
      timer--;
      if (timer == 0) {
        PacmanCanvas.setNextState(50);
      }
    } else if (leftButton.isAnimationDone()) {
      leftButton.setAnimation(leftButton.animation - 2);
      PacmanCanvas.setNextState(50);
    }
  }

  /**
   * Item 156 is shown in menuMode 80 or when isPortrait matches levelCompleteFlag, and hidden
   * otherwise; item 157 is hidden only when gameOverFlag is set in menuMode 90. changed records
   * whether any bit flipped, and only then is page 17 reopened without history, which reruns
   * recomputeVisible and the layout.
   */
  private static void refreshFlags() {
    boolean changed = false;
    int index = findIndex(17, 156);
    if (menuMode == 80
        || (index >= 0
            && PacmanCanvas.isPortrait()
                == PacmanCanvas.levelCompleteFlag)) {
      if ((itemTable[17][index] & 4096) != 0) {
        itemTable[17][index] &= ~4096;
        changed = true;
      }
    } else if ((itemTable[17][index] & 4096) == 0) {
      itemTable[17][index] |= 4096;
      changed = true;
    }
    index = findIndex(17, 157);
    if (PacmanCanvas.gameOverFlag
        && menuMode == 90) {
      if ((itemTable[17][index] & 4096) == 0) {
        itemTable[17][index] |= 4096;
        changed = true;
      }
    } else if ((itemTable[17][index] & 4096) != 0) {
      itemTable[17][index] &= ~4096;
      changed = true;
    }
    if (changed) {
      openPage(17, false);
    }
  }

  private static void openMenu() {
    resetMenu();
  }

  /**
   * slotIndex returns to 0, and action 36 starts the game.
   */
  private static void resetMenu() {
    slotIndex = 0;
    handleAction(36);
  }

  /**
   * Creates four slot actors with palettes 1 to 4 and records the widest and tallest frame among
   * them; layoutSlots and paintOpponentPicker size everything from those maxima. Both picks start
   * empty at -1.
   */
  private static void initSlots() {
    slots = new Actor[4];
    for (int i = 0; i < 4; i++) {
      slots[i] = new Actor(0, 8);
      slots[i].setPalette(i + 1);
      slots[i].setAnimation(1);
    }
    maxSlotWidth = 0;
    maxSlotHeight = 0;
    for (int i = 0; i < 4; i++) {
      int size;
      if (maxSlotWidth
          < (size =
          PacmanCanvas.sprites[slots[i].spriteIndex].animFrameWidth(
              slots[i].animation,
              0))) {
        maxSlotWidth = size;
      }
      if (maxSlotHeight
          < (size =
          PacmanCanvas.sprites[slots[i].spriteIndex].animFrameHeight(
              slots[i].animation,
              0))) {
        maxSlotHeight = size;
      }
    }
    equipped2 = equipped1 = -1;
    layoutSlots();
    updateSubtitle();
  }

  /**
   * The cursor's x is the centre of quarter slotIndex of the box, less a quarter of the cursor
   * width: with boxW 96, slot 0 centres at 16 + 12 = 28 and slot 3 at 16 + 84 = 100. thumbW is 6/5
   * of the tallest slot and slotGap is a fifth of thumbW. slotsTop centres the slot row, the gap
   * and one thumbnail in the list height, and is kept at 0 or more.
   */
  private static void layoutSlots() {
    int cursorWidth =
        PacmanCanvas.sprites[8].animFrameWidth(1, 0);
    int cursorX =
        (128 - boxW) / 2
            + (2 * slotIndex + 1) * boxW / 4 / 2
            - cursorWidth / 4;
    cursor.setX(cursorX);
    thumbW = maxSlotHeight * 6 / 5;
    slotGap = thumbW / 5;
    slotsTop =
        bottomY
            + 0
            + (computeLeftEdge()
                    - maxSlotHeight
                    - slotGap
                    - thumbW)
                / 2;
    if (slotsTop < 0) {
      slotsTop = 0;
    }
    for (int i = 0; i < 4; i++) {
      // Each frame resets the slot x to (i + 1) * 128 / 5, which gives 25, 51, 76 and 102;
      // paintOpponentPicker then moves the picked slots to 64 - thumbW or 64 + thumbW.
      slots[i].setX((i + 1) * 128 / 5);
      slots[i].setY(
          slotsTop
              + maxSlotHeight * 3 / 2
              + thumbW / 2
              + slotGap);
    }
    cursor.setY(slotsTop + maxSlotHeight * 3 / 4);
  }

  /**
   * The select mask toggles the slot under the cursor: a picked slot is released, and otherwise it
   * fills the first empty pick; with both picks taken, a third pick does nothing. The soft keys
   * return before updateSubtitle, because their actions can replace the page.
   */
  private static void updateSlots() {
    layoutSlots();
    for (int i = 0; i < 4; i++) {
      slots[i].update();
    }
    if (PacmanCanvas.isJustPressed(32784L, 32772L)) {
      moveOpponentCursor(false);
    }
    if (PacmanCanvas.isJustPressed(65600L, 65792L)) {
      moveOpponentCursor(true);
    }
    if (PacmanCanvas.isJustPressed(16416L, 16416L)) {
      if (isOpponentPicked(slotIndex)) {
        if (equipped1 == slotIndex) {
          equipped1 = -1;
        } else if (equipped2 == slotIndex) {
          equipped2 = -1;
        }
      } else if (equipped1 == -1) {
        equipped1 = slotIndex;
      } else if (equipped2 == -1) {
        equipped2 = slotIndex;
      }
    } else if (PacmanCanvas.isJustPressed(4096L, 4096L)) {
      handleAction(itemActions[currentId][itemTable[currentId][0] - 1]);
      return;
    } else if (PacmanCanvas.isJustPressed(8192L, 8192L)) {
      handleAction(
          itemActions[currentId][itemTable[currentId][0]]);
      return;
    }
    updateSubtitle();
  }

  /**
   * Row 22 is {3, 179, 154, 133}, so [0] - 1 is position 2, the left key. It shows 212 with action
   * 36 once two slots are picked, and is blank otherwise.
   */
  private static void updateSubtitle() {
    if (countSelected() == 2) {
      itemTable[22][itemTable[22][0] - 1] = 212;
      itemActions[22][itemTable[22][0] - 1] = 36;
    } else {
      itemTable[22][itemTable[22][0] - 1] = 154;
      itemActions[22][itemTable[22][0] - 1] = 0;
    }
  }

  /**
   * The cursor wraps around the four slots, 0 to 3.
   */
  private static void moveOpponentCursor(boolean forward) {
    if (forward) {
      slotIndex++;
      if (slotIndex > 3) {
        slotIndex = 0;
      }
    } else {
      slotIndex--;
      if (slotIndex < 0) {
        slotIndex = 3;
      }
    }
  }

  private static boolean isOpponentPicked(int slot) {
    return slot == equipped1 || slot == equipped2;
  }

  private static int countSelected() {
    int count = 0;
    if (equipped1 >= 0) {
      count++;
    }
    if (equipped2 >= 0) {
      count++;
    }
    return count;
  }

  /**
   * Puts the three colorSlots back to 0, 1 and 2.
   */
  private static void resetOptions() {
    PacmanCanvas.colorSlots[0] = 0;
    PacmanCanvas.colorSlots[1] = 1;
    PacmanCanvas.colorSlots[2] = 2;
  }

  private static void clearSlots() {
    slots = null;
  }

  /**
   * Rebuilds the text rows of page 9 for selectedOption, in the same area that showTopMenu and
   * showBottomMenu use.
   */
  private static void layoutButtons() {
    showPanel(
        128 - 2 * leftX,
        listBottom - lineGap - lineGap / 2,
        false);
  }

  /**
   * Lists six texts: 191, 270 + grade * 3, 154, 192, 271 + grade * 3 and 243; for grade 2 the
   * grade texts are 276 and 277. Callers from the game pass fromGame and get playerState, with
   * gradeCode used when playerState is 0 or less, and their rows go to layoutMessages instead of
   * rowTable.
   */
  public static void showPanel(int width, int height, boolean fromGame) {
    int[] textIds = new int[20];
    int grade = selectedOption;
    if (fromGame) {
      grade = PacmanCanvas.playerState;
      if (grade <= 0) {
        grade = gradeCode;
      }
    }
    textIds[0] = 191;
    textIds[1] = 270 + grade * 3;
    textIds[2] = 154;
    textIds[3] = 192;
    textIds[4] = 271 + grade * 3;
    textIds[5] = 243;
    TextRenderer.setFont(0);
    if (fromGame) {
      PacmanCanvas.layoutMessages(6, textIds, width, height);
      return;
    }
    buildRows(6, textIds, width, height);
  }

  /**
   * Wraps three fixed texts into rowTable for page 8.
   */
  private static void showTopMenu() {
    int count = 0;
    int[] textIds = new int[20];
    textIds[count++] = 242;
    textIds[count++] = 243;
    textIds[count++] = 154;
    TextRenderer.setFont(0);
    buildRows(
        count,
        textIds,
        128 - 2 * leftX,
        listBottom - lineGap - lineGap / 2);
  }

  /**
   * Wraps seven texts for page 10, or ten when the language menu is on, with 154 entries placed
   * between them.
   */
  private static void showBottomMenu() {
    int count = 0;
    int[] textIds = new int[20];
    textIds[count++] = 248;
    textIds[count++] = 250;
    textIds[count++] = 252;
    if (PacmanCanvas.languageMenuEnabled) {
      textIds[count++] = 154;
      textIds[count++] = 253;
      textIds[count++] = 254;
    }
    textIds[count++] = 154;
    textIds[count++] = 256;
    textIds[count++] = 154;
    textIds[count++] = 257;
    TextRenderer.setFont(0);
    buildRows(
        count,
        textIds,
        128 - 2 * leftX,
        listBottom - lineGap - lineGap / 2);
  }

  /**
   * Cycles selectedOption through 0 to 3 with wraparound and rebuilds the rows; paintMinigameInfo
   * shows text 158 + selectedOption.
   */
  private static void handleOptionsKey() {
    if (PacmanCanvas.isJustPressed(32784L, 32772L)) {
      selectedOption--;
      if (selectedOption < 0) {
        selectedOption = 3;
      }
      layoutButtons();
    } else if (PacmanCanvas.isJustPressed(65600L, 65792L)) {
      selectedOption++;
      if (selectedOption > 3) {
        selectedOption = 0;
      }
      layoutButtons();
    }
  }

  /**
   * Stores the three ranked actor indexes, sets each actor's animation by place (41, 1, 8), and
   * finds the place held by actor 0. Message 182 + that place is measured with borders on both
   * sides and capped at 120 to size the box paintPodium draws; if actor 0 is not ranked, the
   * message is 181. Page 25 then opens and sound 32776 is played after loadPrefs.
   */
  public static void showPodium(int first, int second, int third) {
    busy = false;
    PacmanCanvas.rankedPlayers[0] = first;
    PacmanCanvas.rankedPlayers[1] = second;
    PacmanCanvas.rankedPlayers[2] = third;
    int playerPlace = -1;
    for (int place = 0; place < 3; place++) {
      int actorIndex;
      if ((actorIndex = PacmanCanvas.rankedPlayers[place]) == 0) {
        playerPlace = place;
      }
      Actor actor;
      int animation;
      if (place == 0) {
        actor = PacmanCanvas.actors[actorIndex];
        animation = 41;
      } else if (place == 1) {
        actor = PacmanCanvas.actors[actorIndex];
        animation = 1;
      } else {
        actor = PacmanCanvas.actors[actorIndex];
        animation = 8;
      }
      actor.setAnimation(animation);
    }
    // For example, when actor 0 ranks second, playerPlace is 1 and the message is 183.
    int messageId = 182 + playerPlace;
    score = TextRenderer.getTextWidth(messageId);
    score += 2 * PacmanCanvas.getBorderWidth();
    if (score > 120) {
      score = 120;
    }
    PacmanCanvas.drawSprite(messageId, score, 160);
    pushState(25);
    TextRenderer.stopSounds();
    TextRenderer.setAudioActive(true);
    TextRenderer.prefetchSound(32776);
    loadPrefs();
    TextRenderer.playSound(32776, 1);
    sleepAndSync();
    PacmanCanvas.updateFrameTime();
  }

  /**
   * Loads sprite 12 for the podium page; clearCache releases it when the page is left.
   */
  private static void showShop() {
    PacmanCanvas.loadSprite(12, true, false);
    PacmanCanvas.loadSpriteImage(12, 13, true, false);
  }

  private static void clearCache() {
    PacmanCanvas.sprites[12] = null;
    System.gc();
  }

  /**
   * Calls update on the first three actors each frame while page 25 is shown.
   */
  private static void clearActors() {
    for (int i = 0; i < 3; i++) {
      PacmanCanvas.actors[i].update();
    }
  }

  /**
   * Caches the heights of four icon animations of sprite 20, and each of the 26 entries' text
   * height at the list width. An entry that is enabled but not at state 2 gets one extra line,
   * matching the counter line paintAchievements appends. For example, 2 lines plus the extra one,
   * at line height 10 with spacing 2, give 36.
   */
  public static void initPreview() {
    scroller.setPosition(0, 0);
    scroller.setAnimation(0);
    int width = 128 - 2 * leftX;
    for (int i = 0; i <= 3; i++) {
      rowHeights[i] =
          PacmanCanvas.sprites[20].animFrameHeight(0 + i, 0);
    }
    TextRenderer.setFont(0);
    for (int entry = 0; entry < 26; entry++) {
      PacmanCanvas.entryHeights[entry] =
          (TextRenderer.countLines(0 + entry, width)
                  + ((PacmanCanvas.enabledFlags[entry]
                          && PacmanCanvas.slotStates[entry] != 2)
                      ? 1
                      : 0))
              * (TextRenderer.lineHeight
                  + TextRenderer.lineSpacing());
    }
    layoutPreview();
  }

  /**
   * Sums every entry's icon, text and gap heights, then sets the scroller range: scrollMax is
   * listStart, with the first entry at the top, and scrollMin puts the end of the last entry at
   * the list bottom. With a total of 300, listStart 30 and listLength 100, scrollMin is -170.
   */
  private static void layoutPreview() {
    int offset = panelH / 2 + 2;
    listStart = (160 - screenH) / 2 + offset + previewY;
    listLength = listBottom - offset - 2 * previewY;
    int total = 0;
    for (int entry = 0; entry < 26; entry++) {
      byte icon = PacmanCanvas.entryIcons[entry];
      // Entries not at state 2 use icon 3, as in paintAchievements.
      if (PacmanCanvas.slotStates[entry] != 2) {
        icon = 3;
      }
      total +=
          rowHeights[icon]
              + PacmanCanvas.entryHeights[entry]
              + gap;
    }
    scrollMin = listStart - total + listLength;
    scrollMax = listStart;
    scroller.setY(scrollMax);
  }

  /**
   * Held or just pressed keys move the scroller by a fixed scrollBy step, and its y is then
   * clamped to the range scrollMin through scrollMax.
   */
  private static void updateSlider() {
    scroller.update();
    if (PacmanCanvas.isJustPressed(131076L, 131136L)
        || PacmanCanvas.isDown(131076L, 131136L)) {
      scroller.scrollBy(8192);
    } else if (PacmanCanvas.isJustPressed(262400L, 262160L)
        || PacmanCanvas.isDown(262400L, 262160L)) {
      scroller.scrollBy(-8192);
    }
    if (scroller.getY() > scrollMax) {
      scroller.setY(scrollMax);
    }
    if (scroller.getY() < scrollMin) {
      scroller.setY(scrollMin);
    }
  }

  /**
   * Clears story progress and puts colorSlots back to their starting order.
   */
  private static void resetFlags() {
    PacmanCanvas.storyBoard = 0;
    PacmanCanvas.storyInProgress = 0;
    PacmanCanvas.storyNewBoardPending = 0;
    PacmanCanvas.colorSlots[0] = 0;
    PacmanCanvas.colorSlots[1] = 1;
    PacmanCanvas.colorSlots[2] = 2;
  }

  /**
   * Clears the free-play board and its in-progress flag.
   */
  private static void resetSlots() {
    PacmanCanvas.freePlayBoard = 0;
    PacmanCanvas.freePlayInProgress = 0;
  }

  /**
   * Progress reset. bonusY is cleared at positions 2, 5, 8, 11 and 14, the same ones that
   * saveB writes.
   */
  private static void resetAll() {
    PacmanCanvas.firstRun = 0;
    PacmanCanvas.tutorialSeen = 0;
    for (int i = 0; i < 5; i++) {
      PacmanCanvas.bonusY[i * 3 + 2] = 0;
    }
    // saveVersion 1 leaves only the first item of page 23 without the icon bit.
    saveVersion = 1;
    PacmanCanvas.instructionsSeenMask = 0L;
    PacmanCanvas.choiceMask = 0;
    PacmanCanvas.resetProgress();
    mode = (byte) 0;
    tier = (byte) 0;
    gradeCode = (byte) 0;
    resetFlags();
    resetSlots();
  }

  /**
   * Stops all sounds, then prefetches and plays sound 32768 with -1, the same sound the back
   * action on page 0 restarts.
   */
  public static void closeDialog() {
    TextRenderer.stopSounds();
    TextRenderer.setAudioActive(true);
    TextRenderer.prefetchSound(32768);
    TextRenderer.playSound(32768, -1);
    PacmanCanvas.updateFrameTime();
  }

  /**
   * Starts the 20-frame banner in the given mode; mode 0 also steps the audio setting forward, so
   * the banner shows the new value.
   */
  private static void setMode(int newMode) {
    timerMode = newMode;
    switch (timerMode) {
      case 0:
        stepAudioSetting(true);
        break;
    }
    timerFrames = 20;
  }

  private static boolean isTimerActive() {
    return timerFrames >= 0;
  }

  /**
   * Counts the banner down one frame per call until it reaches -1, marking the screen dirty each
   * time so the slide repaints.
   */
  public static void tickTimer() {
    if (timerFrames >= 0) {
      timerFrames--;
      PacmanCanvas.markAllDirty();
    }
  }

  public static void stopTimer() {
    timerFrames = -1;
  }

  /**
   * The key starts a banner only when none is running; pressing it again during a banner is
   * ignored.
   */
  public static void checkTimerKey() {
    if (PacmanCanvas.isJustPressed(2048L, 2048L)
        && !isTimerActive()) {
      setMode(0);
    }
  }

  /**
   * Records gameMode 80 or 90 as menuMode; any other mode returns without a change.
   */
  public static void updateMenuMode() {
    int newMode;
    if (PacmanCanvas.gameMode == 80) {
      newMode = 80;
    } else {
      if (PacmanCanvas.gameMode != 90) {
        return;
      }
      newMode = 90;
    }
    menuMode = newMode;
  }

  /**
   * Draws the page background: nothing for kind 7, whose podium paintAll draws, and the panel for
   * every other kind.
   */
  public static void paint(Graphics g) {
    switch (stateKind(currentId)) {
      case 7:
        return;
      default:
        if (stateGroup(currentId) == 1) {
          paintPanel(g);
        } else {
          paintFallback(g);
        }
        return;
    }
  }

  /**
   * Busy pages get a flat fill and raise fadeLevel by 15 per frame up to 120; other pages use
   * fillScreen. In gameMode 55 the frame narrows around its centre by scale, the distance of timer
   * from 3: with screenW 114 and timer 1, the width is 114 * 2 * 2 / 5 = 91 and x moves right by
   * 11.
   */
  private static void paintPanel(Graphics g) {
    g.setClip(0, 0, 128, 160);
    if (busy) {
      g.setColor(5451520);
      g.fillRect(0, 0, 128, 160);
      if (fadeLevel < 120) {
        fadeLevel += 15;
      }
    } else {
      PacmanCanvas.fillScreen(g, 8473354);
    }
    int width = screenW;
    int height = screenH;
    int x = (128 - width) / 2;
    int y = (160 - height) / 2;
    if (PacmanCanvas.gameMode == 55) {
      int scale;
      if ((scale = 2 - timer + 1) <= 0) {
        scale = -(2 - timer + 1);
      }
      int fullWidth = width;
      width = width * scale * 2 / 5;
      x += (fullWidth - width) / 2;
    }
    drawFrame(g, x, y, width, height);
    if (currentPageItems[1] != 154
        && stateKind(currentId) != 3) {
      paintMessage(g);
    }
  }

  private static void paintFallback(Graphics g) {
    paintPanel(g);
  }

  /**
   * Fills the whole rectangle with one colour, leaving a 2-pixel border, then fills the inner area
   * under a clip with 4-pixel bands of two alternating colours. The loop runs 2 pixels past the
   * bottom, and the clip trims the last band.
   */
  private static void drawFrame(Graphics g, int x, int y, int width, int height) {
    g.setClip(0, 0, 128, 160);
    g.setColor(5913619);
    g.fillRect(x, y, width, height);
    y += 2;
    height -= 4;
    x += 2;
    width -= 4;
    g.setClip(x, y, width, height);
    // Alternating stripes fill the inner area.
    for (int rowY = y, end = rowY + height + 2, stripe = 0;
        rowY < end;
        stripe++) {
      g.setColor(
          (stripe & 1) == 1 ? 13277762 : 12288822);
      g.fillRect(x, rowY, width, 4);
      rowY += 4;
    }
  }

  /**
   * Draws the title plate, panelW by panelH, centred in the margin above the panel: with screenH
   * 133 and panelH 15, y is (160 - 133 - 15) / 2 = 6. In mode 55 it narrows with timer, as
   * paintPanel does.
   */
  private static void paintMessage(Graphics g) {
    int y;
    int scale;
    int width = panelW;
    int height = panelH;
    int x = (128 - width) / 2;
    y = (160 - screenH - height) / 2;
    if (PacmanCanvas.gameMode == 55) {
      if ((scale = 2 - timer + 1) <= 0) {
        scale = -(2 - timer + 1);
      }
      int fullWidth = width;
      width = width * scale * 2 / 5;
      x += (fullWidth - width) / 2;
    }
    g.setClip(0, 0, 128, 160);
    g.setColor(5913619);
    g.fillRect(x, y, width, height);
    g.setColor(16765019);
    g.fillRect(
        x + 2,
        y + 2,
        width - 4,
        height - 4);
    g.setClip(0, 0, 128, 160);
  }

  /**
   * Places the two side markers, panelLeft and panelRight. On page 9 they bracket the option text
   * 158 + selectedOption with 2 pixels on each side; otherwise they span textWidth plus half a
   * lineGap, centred on the screen.
   */
  private static void paintButtons(Graphics g, int baseY) {
    int left;
    int right;
    switch (stateKind(currentId)) {
      case 2: {
        TextRenderer.setFont(0);
        int textId = 158 + selectedOption;
        int width = TextRenderer.getTextWidth(textId);
        left = (128 - width) / 2 - 1 - 1;
        right = left + width + 2 + 2;
        break;
      }
      default: {
        int start = (128 -
            (textWidth + lineGap / 2 + 0)) / 2;
        right = start + (textWidth + lineGap / 2 + 0);
        left = start - 0;
        cursor.setGap(previewX);
        break;
      }
    }
    panelLeft.setPosition(left, baseY);
    panelLeft.paint(g);
    panelLeft.update();
    panelRight.setPosition(right, baseY);
    panelRight.paint(g);
    panelRight.update();
  }

  /**
   * For overflowing lists, puts the arrows one pixel above and below the centred block of
   * shownCount rows; text pages draw their own arrows in paintListInner.
   */
  private static void paintListArrows(Graphics g) {
    switch (stateKind(currentId)) {
      case 1:
        break;
      default:
        if (maxVisible < visibleCount) {
          int top;
          int listHeight;
          top =
              0 + computeX()
                  + (computeLeftEdge()
                          - (listHeight =
                          shownCount * (lineGap + 2) - 2))
                      / 2;
          upArrowY = top - 1;
          upScroll.setPosition(64, upArrowY);
          upScroll.paint(g);
          upScroll.update();
          downArrowY = top + listHeight + 1 + 0;
          downScroll.setPosition(64, downArrowY);
          downScroll.paint(g);
          downScroll.update();
        }
        break;
    }
  }

  public static void paintList(Graphics g, int x, int y, int width, int height) {
    paintListInner(g, x, y, width, height, true);
  }

  /**
   * Draws wrapped rows from scrollOffset, at most pageCount of them. Overflowing text gives up
   * previewY at the top and at the bottom, and center puts the block in the middle of what is
   * left. Each arrow appears only when there are rows beyond it: up while scrollOffset is above 0,
   * down while it is below itemCount - pageSize.
   */
  public static void paintListInner(Graphics g, int x, int y, int width, int height, boolean center) {
    g.setClip(0, 0, 128, 160);
    TextRenderer.setFont(0);
    if (itemCount > pageSize) {
      y += previewY;
      height -= 2 * previewY;
    }
    // The block height has no spacing after the last line: 4 rows at height 10 with spacing 2 give
    // 46.
    int textHeight =
        pageCount
                * (TextRenderer.lineHeight
                    + TextRenderer.lineSpacing())
            - TextRenderer.lineSpacing();
    if (center) {
      y += (height - textHeight) / 2;
    }
    int rowY = y;
    for (int row = scrollOffset;
        row < scrollOffset + pageCount
            && row < itemCount;
        row++) {
      if (rowTable[row][1] >= 0
          && rowTable[row][0] != -100) {
        TextRenderer.drawBlock(
            g,
            rowTable[row][0],
            x,
            rowY,
            width,
            TextRenderer.lineHeight,
            rowTable[row][1],
            drawMode);
      }
      rowY += TextRenderer.lineHeight + TextRenderer.lineSpacing();
    }
    if (itemCount > pageSize) {
      upArrowY = y;
      if (scrollOffset > 0) {
        upScroll.setPosition(64, upArrowY);
        upScroll.paint(g);
        upScroll.update();
      }
      downArrowY = y + textHeight;
      if (scrollOffset < itemCount - pageSize) {
        downScroll.setPosition(64, downArrowY);
        downScroll.paint(g);
        downScroll.update();
      }
    }
  }

  /**
   * Uses the same offset below the title plate that layoutItems used to build the rows.
   */
  private static void paintTextRows(Graphics g) {
    int offset = panelH / 2 + lineGap / 4;
    int top = listY + offset;
    int height = listBottom - offset;
    paintList(g, leftX, top, 128 - 2 * leftX, height);
  }

  /**
   * Paints one menu frame in layers: background panel, title, the body for the page kind, list
   * arrows, then soft keys on top. The title is drawn only when position 1 is not 154; it is
   * placed at a computed top for group 1 pages and at titleY otherwise.
   */
  public static void paintAll(Graphics g) {
    paint(g);
    int titleTop;
    g.setClip(0, 0, 128, 160);
    if (stateKind(currentId) == 3) {
      titleTop =
          computeX()
              + (computeLeftEdge()
                      - itemCount
                          * (lineGap + TextRenderer.lineSpacing())
                      + TextRenderer.lineSpacing())
                  / 2;
    } else if (stateGroup(currentId) == 1) {
      titleTop = (160 - screenH - lineGap) / 2;
    } else {
      titleTop = titleY;
    }
    int title;
    if ((title = currentPageItems[1]) != 154) {
      TextRenderer.setFont(0);
      TextRenderer.drawBlock(
          g,
          title,
          boxX,
          titleTop,
          boxW,
          160,
          0,
          17);
    }
    switch (stateKind(currentId)) {
      case 0:
        paintItems(g);
        if (!busy) {}
        break;
      case 1:
        paintTextRows(g);
        break;
      case 2:
        paintMinigameInfo(g);
        break;
      case 3:
        if (!busy) {}
        break;
      case 4:
        paintPreview(g);
        if (!busy) {}
        break;
      case 5:
        paintOpponentPicker(g);
        break;
      case 6:
        paintAchievements(g);
        break;
      case 7:
        paintPodium(g);
        break;
    }
    paintListArrows(g);
    paintSoftKeys(g);
  }

  /**
   * Maps the left label at [0] - 1 and the right label at [0] to a key frame of sprite 11. 154,
   * and any label not listed, give -1, which draws nothing; 210 is recognised only on the right.
   */
  private static void paintSoftKeys(Graphics g) {
    int leftArrow = -1;
    int rightArrow = -1;
    switch (currentPageItems[currentPageItems[0] - 1]) {
      case 123:
      case 131:
      case 153:
      case 212:
        leftArrow = 3;
        break;
      case 124:
      case 133:
        leftArrow = 5;
        break;
      case 128:
        leftArrow = 4;
        break;
      case 154:
        leftArrow = -1;
        break;
    }
    paintSoftKey(g, 0, leftArrow);
    switch (currentPageItems[currentPageItems[0]]) {
      case 123:
      case 131:
      case 153:
      case 212:
        rightArrow = 3;
        break;
      case 124:
      case 133:
        rightArrow = 5;
        break;
      case 128:
      case 210:
        rightArrow = 4;
        break;
      case 154:
        rightArrow = -1;
        break;
    }
    paintSoftKey(g, 2, rightArrow);
  }

  /**
   * Sides 0, 1 and 2 put the key at x 0, 64 or 128 on the bottom edge. The key background frame is
   * drawn at that x, and the label frame is shifted half a key width inward for the corner keys;
   * the middle key uses the animated arrowSprite instead.
   */
  public static void paintSoftKey(Graphics g, int side, int arrowId) {
    int shift = 0;
    int keyWidth =
        PacmanCanvas.sprites[11].animFrameWidth(0, 0);
    int keyFrame = 0 + side;
    if (side == 0) {
      shift = keyWidth / 2;
    } else if (side == 2) {
      shift = -keyWidth / 2;
    }
    int x = side * 128 >> 1;
    if (arrowId != -1) {
      PacmanCanvas.sprites[11].drawFrame(g, keyFrame, 0, x, 160, 0);
      if (side == 1) {
        arrowSprite.setAnimation(arrowId);
        arrowSprite.setPosition(x, 160);
        arrowSprite.paint(g);
        arrowSprite.update();
      } else {
        PacmanCanvas.sprites[11].drawFrame(
            g, arrowId, 0, x + shift, 160, 0);
      }
    }
  }

  /**
   * Rows with [0] of 3 or less have no item positions and draw nothing. The list block, shownCount
   * rows at a pitch of lineGap + 2, is centred in the area given by computeX and computeLeftEdge;
   * on kind 4 pages that area starts below the body text of height bodyH. Unselected rows are
   * drawn first, then the highlight box, then the selected row and the cursor, so the selection
   * sits on top.
   */
  private static void paintItems(Graphics g) {
    TextRenderer.setFont(0);
    if (itemTable[currentId][0] <= 3) {
      return;
    }
    if (drawMode == 4) {
      arrowX = boxX;
    } else if (drawMode == 1) {
      arrowX = 64;
    }
    // For example, 3 rows with lineGap 10 make a block 3 * 12 - 2 = 34 high.
    int listHeight = shownCount * (lineGap + 2) - 2;
    int top = computeX();
    int height = computeLeftEdge();
    if (stateKind(currentId) == 4) {
      int extended = height + lineGap / 2;
      top += bodyH;
      height = extended - bodyH;
      if (stateGroup(currentId) == 0) {
        top -= lineGap;
        height += lineGap;
      }
    }
    int rowY = top + (height - listHeight) / 2;
    computeScrollWindow();
    byte drawn = 0;
    int selectedY = 0;
    for (int index = scrollTop;
        index <= currentPageItems[0] - 2 && drawn < maxVisible;
        index++) {
      if ((currentPageItems[index] & 4096) == 0) {
        drawn++;
        if (index == selectedIndex) {
          selectedY = rowY;
        } else {
          paintItem(g, index, arrowX, rowY, drawMode);
        }
        rowY += lineGap + 2;
      }
    }
    int boxWidth = drawLabelBox(g, selectedY);
    paintItem(g, selectedIndex, arrowX, selectedY, drawMode);
    cursor.setPosition(0 + (128 - boxWidth) / 2, selectedY + lineGap / 2);
    cursor.paint(g);
  }

  /**
   * Icon items shift left by half the icon width and get the icon drawn to the right of their
   * text. Item 134 is drawn with ": " and the labelId text, and on page 0 each 154 entry shows the
   * language name for its position minus 2.
   */
  private static void paintItem(Graphics g, int index, int x, int y, int anchor) {
    int entry = currentPageItems[index];
    int itemId = entry & 2047;
    int iconWidth = PacmanCanvas.sprites[10].animFrameWidth(5, 0);
    if ((entry & 2048) != 0) {
      x -= iconWidth / 2;
    }
    if (itemId == 134) {
      TextRenderer.drawString(
          g,
          new StringBuffer()
              .append(TextRenderer.getString(itemId))
              .append(": ")
              .append(TextRenderer.getString(labelId))
              .toString(),
          x,
          y,
          anchor);
    } else if (currentId == 0 && itemId == 154) {
      TextRenderer.drawText(
          g,
          TextRenderer.languageNames[TextRenderer.languageAt(
                  index - 2)],
          x,
          y,
          anchor);
    } else {
      TextRenderer.drawString(g, itemId, x, y, anchor);
    }
    if ((entry & 2048) != 0) {
      int iconX =
          x + (TextRenderer.getTextWidth(itemId) + iconWidth) / 2 + 2;
      int iconY = y + lineGap / 2;
      PacmanCanvas.sprites[10].drawFrame(
          g, 5, 0, iconX, iconY, 0);
    }
  }

  /**
   * Width is textWidth plus half a lineGap plus 2 for the border, plus the icon width and 2 more
   * for icon items, and the box is centred. With textWidth 40 and lineGap 10, the box is 47 wide
   * at x 40. Returns the width so paintItems can centre the cursor on it.
   */
  private static int drawSelectionBox(Graphics g, int rowY) {
    int contentWidth = textWidth + lineGap / 2 + 0;
    int contentHeight = lineGap + 0;
    int width = contentWidth + 2;
    int height = contentHeight + 2;
    int x = (128 - width) / 2 + 0;
    if ((itemTable[currentId][selectedIndex] & 2048)
        != 0) {
      int iconWidth =
          PacmanCanvas.sprites[10].animFrameWidth(5, 0);
      width += iconWidth + 2;
      x -= iconWidth / 2;
    }
    int y = rowY + ((lineGap - height) / 2 + 0);
    g.setColor(8473354);
    g.fillRect(x, y, width, height);
    g.setColor(7348224);
    g.fillRect(x, y, width, height);
    g.setColor(16773467);
    g.fillRect(x + 1, y + 1, width - 2, height - 2);
    return width;
  }

  private static int drawLabelBox(Graphics g, int rowY) {
    g.setClip(0, 0, 128, 160);
    return drawSelectionBox(g, rowY);
  }

  /**
   * Draws the option title 158 + selectedOption, the wrapped rows for that option, and the side
   * markers around the title.
   */
  private static void paintMinigameInfo(Graphics g) {
    TextRenderer.setFont(0);
    TextRenderer.drawBlock(
        g,
        158 + selectedOption,
        leftX,
        listY,
        128 - 2 * leftX,
        160,
        0,
        17);
    paintTextRows(g);
    paintButtons(g, listY + lineGap / 2);
  }

  /**
   * Draws the body paragraph measured by measureBodyText, then the choice list that paintItems
   * places below it.
   */
  private static void paintPreview(Graphics g) {
    int textId = itemTable[currentId][2] & 2047;
    int x = (128 - bodyW) / 2;
    int y = computeX();
    if (stateGroup(currentId) == 0) {
      y -= lineGap / 2;
    }
    TextRenderer.setFont(0);
    TextRenderer.drawBlock(
        g,
        textId,
        x,
        y,
        bodyW,
        bodyH,
        0,
        17);
    paintItems(g);
  }

  /**
   * Draws all four slots at quarter positions of the box, each with its own palette, then two
   * boxes left and right of the centre; the picked slots are moved into them, equipped1 on the
   * left and equipped2 on the right.
   */
  private static void paintOpponentPicker(Graphics g) {
    for (int i = 0x0; i < 4; i++) {
      int x;
      x =
          (128 - boxW) / 2
              + (2 * i + 1) * boxW / 4 / 2;
      PacmanCanvas.sprites[8].palette =
          (short) slots[i].palette;
      PacmanCanvas.sprites[8].drawFrame(
          g,
          slots[i].animation,
          0,
          x,
          slotsTop + maxSlotHeight,
          0);
    }
    int size = thumbW;
    int boxHeight = thumbW;
    int top = slots[0].getY() - maxSlotHeight / 2 - boxHeight / 2;
    g.setColor(5913619);
    g.fillRect(
        64 - size * 3 / 2,
        top,
        size,
        boxHeight);
    g.fillRect(
        64 + size / 2,
        top,
        size,
        boxHeight);
    if (equipped1 != -1) {
      slots[equipped1].setX(64 - size);
      slots[equipped1].paint(g);
    }
    if (equipped2 != -1) {
      slots[equipped2].setX(64 + size);
      slots[equipped2].paint(g);
    }
    cursor.paint(g);
  }

  /**
   * Draws frame 0 of sprite 12 at (64, 80) and stands each ranked actor at the sprite's point for
   * its place, offset from the frame origin. The message box under first place is score wide, with
   * boxTop 80 less three quarters of that place's y offset, and extends to the bottom of the
   * screen.
   */
  private static void paintPodium(Graphics g) {
    g.setClip(0, 0, 128, 160);
    PacmanCanvas.fillWholeScreen(g, 27625, 59866);
    g.setColor(7648785);
    g.fillRect(0, 80, 128, 80);
    PacmanCanvas.sprites[12].drawFrame(
        g, 0, 0, 64, 80, 0);
    for (int part = PacmanCanvas.sprites[12].findFrame(0, 0),
        place = 0;
        place < 3;
        place++) {
      int originX =
          PacmanCanvas.sprites[12].originX(part);
      int originY =
          PacmanCanvas.sprites[12].originY(part);
      int offsetX =
          -originX
              + PacmanCanvas.sprites[12].pointX(
                      part, place);
      int offsetY =
          -originY
              + PacmanCanvas.sprites[12].pointY(
                      part, place);
      int actorIndex =
          PacmanCanvas.rankedPlayers[place];
      PacmanCanvas.actors[actorIndex].setPosition(
          64 + offsetX, 80 + offsetY);
      PacmanCanvas.actors[actorIndex].paint(g);
      if (place == 0) {
        int boxTop = 80 - offsetY * 3 / 4;
        PacmanCanvas.drawBox(
            g,
            (128 - score) / 2,
            boxTop,
            score,
            160 - boxTop,
            2);
      }
    }
    paintSoftKey(g, 0, 3);
  }

  /**
   * Walks the entries from the scroller's y, first skipping those that end above listStart, then
   * drawing until the rows pass the list bottom, inside a clip on the list. Each row is its icon
   * height, then its text block, then gap, the same sum layoutPreview uses. Locked entries show
   * icon 3 at frame 0 and, when enabled, a second line with text 205 and the entry's counter.
   */
  private static void paintAchievements(Graphics g) {
    int scrollY = scroller.getY();
    int rowY = scrollY;
    int entry = 0;
    byte icon = PacmanCanvas.entryIcons[0];
    boolean unlocked = PacmanCanvas.slotStates[0] == 2;
    if (!unlocked) {
      icon = 3;
    }
    int rowHeight =
        rowHeights[icon]
            + PacmanCanvas.entryHeights[0]
            + gap;
    int top = listStart;
    int skipLimit = top - rowHeight;
    int bottom = top + listLength;
    // Skip the rows above the visible area.
    while (rowY < skipLimit) {
      entry++;
      rowY += rowHeight;
      byte nextIcon = PacmanCanvas.entryIcons[entry];
      boolean nextUnlocked = PacmanCanvas.slotStates[entry] == 2;
      if (!nextUnlocked) {
        nextIcon = 3;
      }
      rowHeight =
          rowHeights[nextIcon]
              + PacmanCanvas.entryHeights[entry]
              + gap;
      skipLimit = top - rowHeight;
    }
    TextRenderer.setFont(0);
    g.setClip(0, top, 128, listLength);
    while (rowY < bottom) {
      byte rowIcon = PacmanCanvas.entryIcons[entry];
      int frame = scroller.frame;
      boolean rowUnlocked = PacmanCanvas.slotStates[entry] == 2;
      if (!rowUnlocked) {
        rowIcon = 3;
        frame = 0;
      }
      int x = leftX;
      PacmanCanvas.sprites[20].drawFrame(
          g, rowIcon, frame, x + (128 - 2 * leftX) / 2, rowY + rowHeights[rowIcon], 0);
      int width = 128 - 2 * leftX;
      int textY = rowY + rowHeights[rowIcon];
      String text = TextRenderer.getString(0 + entry);
      if (rowIcon != -1 && PacmanCanvas.enabledFlags[entry] && !rowUnlocked) {
        text =
            new StringBuffer()
                .append(text)
                .append("\n")
                .append(TextRenderer.getString(205))
                .append(" ")
                .append(PacmanCanvas.getCounter(entry))
                .toString();
      }
      TextRenderer.drawTextBlock(
          g,
          TextRenderer.toCharArray(text),
          x,
          textY,
          width,
          PacmanCanvas.entryHeights[entry],
          0,
          17);
      rowY =
          textY
              + (PacmanCanvas.entryHeights[entry]
                  + gap);
      entry++;
    }
    g.setClip(0, 0, 128, 160);
    // Each arrow shows only while the scroller can move further in its direction.
    upArrowY = listStart - 1;
    if (scrollY < scrollMax) {
      upScroll.setPosition(64, upArrowY);
      upScroll.paint(g);
      upScroll.update();
    }
    downArrowY = listStart + listLength + 1;
    if (scrollY > scrollMin) {
      downScroll.setPosition(64, downArrowY);
      downScroll.paint(g);
      downScroll.update();
    }
  }

  /**
   * Draws the banner while timerFrames is 0 or more. It slides down over the first five frames and
   * back up over the last five: at timerFrames 18 it sits height * 3 / 5 above the top edge, and
   * at 3 it sits height * 2 / 5 above.
   */
  public static void paintTitle(Graphics g) {
    if (timerFrames < 0) {
      return;
    }
    TextRenderer.setFont(0);
    int width = screenW;
    int height = TextRenderer.lineHeight * 3 / 2;
    int x = (128 - width) / 2;
    int y = 0;
    if (20 - timerFrames < 5) {
      y = 0 - height * (5 - (20 - timerFrames)) / 5;
    } else if (timerFrames < 5) {
      y = 0 - height * (5 - timerFrames) / 5;
    }
    int textY = y + (height - TextRenderer.lineHeight) / 2;
    drawFrame(g, x, y, width, height);
    // Mode 1 shows text 135 with the music state; mode 0 shows text 134 with the current audio
    // label.
    if (timerMode == 1) {
      TextRenderer.drawString(
          g,
          new StringBuffer()
              .append(TextRenderer.getString(135))
              .append(": ")
              .append(
                  TextRenderer.getString(
                (TextRenderer.isMusicEnabled()
                        ? 147
                        : 148)))
              .toString(),
          64,
          textY,
          17);
    } else if (timerMode == 0) {
      TextRenderer.drawString(
          g,
          new StringBuffer()
              .append(TextRenderer.getString(134))
              .append(": ")
              .append(TextRenderer.getString(labelId))
              .toString(),
          64,
          textY,
          17);
    }
    g.setClip(0, 0, 128, 160);
  }

  /**
   * Record 0, six bytes: subState, a zero pad byte, languageIndex, tier, gradeCode, mode. loadC
   * reads all six in this order and loadB reads only the third, so any change must be made in all
   * three. Each value keeps only its low 8 bits and comes back sign-extended, so -1 survives but
   * values outside -128 to 127 do not.
   */
  private static void saveSettings(DataOutputStream out) throws IOException {
    out.writeByte(subState);
    out.writeByte(0);
    out.writeByte(languageIndex);
    out.writeByte(tier);
    out.writeByte(gradeCode);
    out.writeByte(mode);
  }

  /**
   * Record 1, 25 bytes: instructionsSeenMask (8), tutorialSeen, five bonusY bytes, firstRun, choiceMask
   * (4), then six single bytes ending with saveVersion. loadD must read the same sequence.
   */
  private static void saveB(DataOutputStream out) throws IOException {
    out.writeLong(PacmanCanvas.instructionsSeenMask);
    out.writeByte(PacmanCanvas.tutorialSeen);
    for (int i = 0; i < 5; i++) {
      out.writeByte(PacmanCanvas.bonusY[i * 3 + 2]);
    }
    out.writeByte(PacmanCanvas.firstRun);
    out.writeInt(PacmanCanvas.choiceMask);
    out.writeByte(PacmanCanvas.storyBoard);
    out.writeByte(PacmanCanvas.freePlayBoard);
    out.writeByte(PacmanCanvas.storyInProgress);
    out.writeByte(PacmanCanvas.freePlayInProgress);
    out.writeByte(PacmanCanvas.storyNewBoardPending);
    out.writeByte(saveVersion);
  }

  /**
   * Record 2, 62 bytes: 18 shorts of cookies, then 26 bytes of slotStates. loadA reads it
   * back.
   */
  private static void saveAchievements(DataOutputStream out) throws IOException {
    for (int i = 0; i < 18; i++) {
      out.writeShort(PacmanCanvas.cookies[i]);
    }
    for (int i = 0; i < 26; i++) {
      out.writeByte(PacmanCanvas.slotStates[i]);
    }
  }

  /**
   * Reads record 2 in the order saveAchievements writes it: 18 shorts, then 26 bytes.
   */
  private static void loadA(DataInputStream in) throws IOException {
    for (int i = 0; i < 18; i++) {
      PacmanCanvas.cookies[i] = in.readShort();
    }
    for (int i = 0; i < 26; i++) {
      PacmanCanvas.slotStates[i] = in.readByte();
    }
  }

  /**
   * Skips subState and the pad byte of record 0 and takes only languageIndex, so the audio setting
   * is left alone.
   */
  private static void loadB(DataInputStream in) throws IOException {
    in.readByte();
    in.readByte();
    languageIndex = in.readByte();
  }

  /**
   * Full read of record 0; setStateRaw applies the stored audio setting at once rather than only
   * storing it.
   */
  private static void loadC(DataInputStream in) throws IOException {
    setStateRaw(in.readByte());
    in.readByte();
    languageIndex = in.readByte();
    tier = in.readByte();
    gradeCode = in.readByte();
    mode = in.readByte();
  }

  /**
   * Reads record 1 in the same order saveB writes it.
   */
  private static void loadD(DataInputStream in) throws IOException {
    PacmanCanvas.instructionsSeenMask = in.readLong();
    PacmanCanvas.tutorialSeen = in.readByte();
    for (int i = 0; i < 5; i++) {
      PacmanCanvas.bonusY[i * 3 + 2] = in.readByte();
    }
    PacmanCanvas.firstRun = in.readByte();
    PacmanCanvas.choiceMask = in.readInt();
    PacmanCanvas.storyBoard = in.readByte();
    PacmanCanvas.freePlayBoard = in.readByte();
    PacmanCanvas.storyInProgress = in.readByte();
    PacmanCanvas.freePlayInProgress = in.readByte();
    PacmanCanvas.storyNewBoardPending = in.readByte();
    saveVersion = in.readByte();
  }

  /**
   * Builds one record in memory and stores it with writeRecord: slot 0 holds settings, 1 progress,
   * 2 achievements, and 3 the canvas state. Slot 3 is stored as record 3 while isPlaying is set
   * and as record 4 otherwise. Any exception is caught without effect, and the stream is closed in
   * finally.
   */
  public static void saveSlot(int slot) {
    DataOutputStream out = null;
    try {
      ByteArrayOutputStream buffer =
          new ByteArrayOutputStream();
      out = new DataOutputStream(buffer);
      if (slot == 0) {
        saveSettings(out);
      }
      if (slot == 1) {
        saveB(out);
      }
      if (slot == 2) {
        saveAchievements(out);
      }
      if (slot == 3) {
        PacmanCanvas.saveState(out);
        if (!PacmanCanvas.isPlaying) {
          slot++;
        }
      }
      TextRenderer.writeRecord(slot, buffer);
    } catch (Throwable e) {
    } finally {
      try {
        if (out != null) {
          out.close();
        }
      } catch (Throwable closeError) {
      }
    }
    PacmanCanvas.updateFrameTime();
  }

  /**
   * Slot 4 is a partial read of record 0 that restores only languageIndex. A missing or empty record
   * resets defaults for slots 0, 3 and 4; slots 1 and 2 keep their current values.
   */
  public static void loadSlot(int slot) {
    DataInputStream in = null;
    int recordId;
    switch (slot) {
      // Slot 3 picks record 3 or 4 by isPlaying, matching saveSlot.
      case 3:
        recordId = slot;
        if (!PacmanCanvas.isPlaying) {
          recordId++;
        }
        break;
      case 4:
        recordId = 0;
        break;
      default:
        recordId = slot;
        break;
    }
    ByteArrayInputStream source =
        TextRenderer.readRecord(recordId);
    try {
      // An absent or zero-length record takes the defaults branch instead.
      if (source != null && source.available() != 0) {
        in = new DataInputStream(source);
        if (slot == 4) {
          loadB(in);
        }
        if (slot == 0) {
          loadC(in);
        }
        if (slot == 1) {
          loadD(in);
        }
        if (slot == 2) {
          loadA(in);
        }
        if (slot == 3) {
          PacmanCanvas.loadState(in);
        }
      } else {
        if (slot == 4) {
          languageIndex = PacmanCanvas.languageMenuEnabled ? -1 : 0;
        }
        if (slot == 0) {
          resetGameState();
        }
        if (slot == 3) {
          PacmanCanvas.resetActors();
        }
      }
    } catch (Exception e) {
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (Throwable closeError) {}
    }
    PacmanCanvas.updateFrameTime();
  }

  /**
   * Defaults for a missing record 0: audio setting 0 is applied at once, the language returns to
   * unset or 0, and all progress is cleared.
   */
  private static void resetGameState() {
    setStateRaw(0);
    languageIndex = PacmanCanvas.languageMenuEnabled ? -1 : 0;
    resetAll();
  }

  public static void initSplash() {
    PacmanCanvas.loadSprite(1, true);
    PacmanCanvas.loadSpriteImage(1, 2, true);
    splashSprite = new Actor(0, 1);
    splashSprite.setDrawTransform((short) 0);
    splashSprite.setPosition(64, 80);
  }

  /**
   * An animTime of 0 means the splash has not started: the first call sets it to 1 without adding
   * elapsed, and later calls add elapsed. Once the sum passes 3000, the splash is freed and state
   * 30 follows.
   */
  public static void updateSplash(long elapsed) {
    boolean finished = false;
    animTime =
        animTime == 0 ? 1
            : (int) (animTime + elapsed);
    if (animTime > 3000) {
      animTime = 0;
      finished = true;
    }
    if (finished) {
      clearSplash();
      PacmanCanvas.setNextState(30);
    }
  }

  public static void paintSplash(Graphics g) {
    if (splashSprite != null) {
      g.setColor(splashColor());
      g.fillRect(0, 0, 128, 160);
      splashSprite.setPosition(64, 80);
      splashSprite.paint(g);
    }
  }

  /**
   * The background takes getColor(0, 1) of sprite 1's sheet image.
   */
  private static int splashColor() {
    return PacmanCanvas.sprites[1].sheetImage.getColor(0, 1);
  }

  /**
   * Drops the splash actor and sprite 1 and requests garbage collection.
   */
  private static void clearSplash() {
    splashSprite = null;
    PacmanCanvas.sprites[1] = null;
    System.gc();
  }

  /**
   * Opens the archive, decodes entry 1 into logoImage, closes the archive and restarts animTime
   * for updateLogo.
   */
  public static void loadLogo() {
    PacmanCanvas.openArchive(
        "i", 22, TextRenderer.imageOffsets);
    byte[] data = PacmanCanvas.loadEntry(1);
    logoImage =
        Image.createImage(data, 0, data.length);
    PacmanCanvas.closeArchive();
    animTime = 0;
  }

  /**
   * Adds elapsed each call; once the sum passes 3000, the logo is freed and state 40 follows.
   */
  public static void updateLogo(long elapsed) {
    animTime = (int) (animTime + elapsed);
    if (animTime > 3000) {
      animTime = 0;
      clearLogo();
      PacmanCanvas.setNextState(40);
    }
  }

  public static void paintLogo(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 128, 160);
    // Centers the logo on the screen.
    g.drawImage(logoImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
  }

  private static void clearLogo() {
    logoImage = null;
    System.gc();
  }

  public static void initTitle() {
    PacmanCanvas.loadSprite(0, true);
    PacmanCanvas.loadSpriteImage(0, 0, true);
    titleSprite = new Actor(0, 0);
    titleSprite.setDrawTransform((short) 0);
    resetTimer();
  }

  /**
   * The key check leaves the title screen: the sprite is freed, the layout redone, page 2 opened
   * with history and the looping sound started, with setHoldFrames(3).
   */
  public static void updateTitle() {
    titleSprite.update();
    tickTimer2();
    if (PacmanCanvas.isJustPressed(32L, 32L)) {
      clearTitle();
      layoutScreen();
      pushState(2);
      closeDialog();
      PacmanCanvas.setHoldFrames(3);
    }
  }

  public static void paintTitleScreen(Graphics g) {
    PacmanCanvas.fillWholeScreen(g, 27625, 59866);
    if (titleSprite != null) {
      titleSprite.setPosition(64, 80);
      titleSprite.paint(g);
    }
    paintBlink(g);
  }

  private static void clearTitle() {
    titleSprite = null;
    PacmanCanvas.sprites[0] = null;
    System.gc();
  }

  private static void resetTimer() {
    fadeTimer = 0;
  }

  /**
   * fadeTimer counts down each frame and jumps from -20 to 20, so paintBlink shows text 105 for
   * the 20 frames it is above 0 and hides it for the 20 frames from 0 to -19.
   */
  private static void tickTimer2() {
    fadeTimer--;
    if (fadeTimer <= -20) {
      fadeTimer = 20;
    }
  }

  private static void paintBlink(Graphics g) {
    if (fadeTimer > 0) {
      TextRenderer.setFont(0);
      TextRenderer.drawBlock(
          g,
          105,
          0,
          0,
          128,
          160,
          0,
          33);
    }
  }

  /**
   * Steps subState and passes over 2 and 3, so stepping only alternates between 0 and 1: forward
   * from 1 goes to 2, then 3, then 0. audioChanged is false only when music is on both before and
   * after, and applyState restarts music only when it is true.
   */
  private static void stepAudioSetting(boolean forward) {
    int oldState = subState;
    // States 2 and 3 are skipped when stepping.
    do {
      advanceState(forward);
    } while (subState == 2 || subState == 3);
    applyState(
        (oldState != 1 && oldState != 3)
            || (subState != 1
                && subState != 3));
  }

  private static void advanceState(boolean forward) {
    if (forward) {
      if (++subState > 3) {
        subState = 0;
      }
    } else if (--subState < 0) {
      subState = 3;
    }
  }

  /**
   * Sets subState directly and applies it with the same audioChanged test as stepAudioSetting.
   */
  private static void setStateRaw(int state) {
    int oldState = subState;
    subState = state;
    applyState(
        (oldState != 1 && oldState != 3)
            || (subState != 1
                && subState != 3));
  }

  /**
   * Updates labelId and passes music on for settings 1 and 3 and sound on for 2 and 3 to
   * TextRenderer.setAudio. When the setting has changed into a music-on state, it restarts audio
   * for the context: the looping sound when not busy and coming from page 3 in mode 50, minigame
   * music in mode 90 unless minigameState is 3, and board music in mode 80.
   */
  private static void applyState(boolean audioChanged) {
    labelId = stateLabel();
    TextRenderer.setAudio(
        subState == 1 || subState == 3,
        subState == 2 || subState == 3,
        audioChanged);
    if (audioChanged) {
      if ((subState == 1 || subState == 3)) {
        if (!busy
            && previousId == 3
            && PacmanCanvas.gameMode == 50) {
          closeDialog();
        } else if (PacmanCanvas.gameMode == 90) {
          if (PacmanCanvas.minigameState != 3) {
            PacmanCanvas.playMinigameMusic();
          }
        } else if (PacmanCanvas.gameMode == 80) {
          PacmanCanvas.playBoardMusic();
        }
      }
    }
  }

  /**
   * 149, 150 and 151 map to 1, 2 and 3, and any other text, such as 148, maps to 0; this is the
   * inverse of stateLabel.
   */
  private static void setAudioFromLabel(int itemId) {
    setStateRaw(
        itemId == 149
            ? 1
            : (itemId == 150
                ? 2
                : (itemId == 151 ? 3 : 0)));
  }

  private static int stateLabel() {
    int label = 148;
    if (subState == 1) {
      label = 149;
    } else if (subState == 2) {
      label = 150;
    } else if (subState == 3) {
      label = 151;
    }
    return label;
  }

  /**
   * Remembers the music and sound flags and initialises audio when either is on.
   */
  public static void loadPrefs() {
    musicOn = TextRenderer.isMusicEnabled();
    soundOn = TextRenderer.isSoundEnabled();
    if (musicOn || soundOn) {
      TextRenderer.initAudio(true, true);
    }
  }

  /**
   * Waits 60 milliseconds, ignoring any exception, then reapplies the remembered music and sound
   * flags with the change flag false.
   */
  public static void sleepAndSync() {
    try {
      Thread.sleep(60L);
    } catch (Exception e) {}
    TextRenderer.setAudio(musicOn, soundOn, false);
  }
}
