/*
 * Runs the full-screen party, inventory, shop and slot screen. open() records the state to return
 * to, switches Game to state 11, and reset() loads images and picks the tabs and item categories
 * for screenId. Each frame, update() sends input to the topmost open overlay (detail, option list,
 * count popup, confirm, gem list, slot edit, amount dialog, use dialog); when none is open it goes
 * to the handler for the current phase. paint() draws the phase page, then every overlay, and each
 * overlay drawer checks its own flag. All state is static and shared: grid cells are addressed as
 * (focusIndex - 1) * 6 + selectedRow into itemList, and a member's slot as
 * Party.partyOrder[selectedIndex] * 7 + selectedSlot into Party.dataTableB. close() resumes the
 * battle or previous state and drops the loaded images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
   /**
    * Currency spent by spendStarPower for slot upgrades, gem inlays, herb conversion and party
    * items. drawCurrency shows it beside spirit points. Buying an entry whose pendingSlot exceeds
    * 300 adds to it instead of to the inventory.
    */
   public static short starPower = 0;
   /**
    * Per-character totals raised by applyItem effect codes 11 and 12 (this array and the next).
    * They are indexed by character id 0..2, not by party position.
    */
   public static short[] itemMaxHpBonus = new short[3];
   public static short[] itemMaxMpBonus = new short[3];
   /**
    * Per-character totals raised by applyPartyItem (this array and the next three). They are
    * indexed by the value in Party.partyOrder, so a member keeps its bonus when the order changes.
    */
   public static short[] partyMaxHpBonus = new short[3];
   public static short[] partyMaxMpBonus = new short[3];
   public static short[] partyAttackBonus = new short[3];
   public static short[] partyDefenseBonus = new short[3];
   public static Image uiSheet = null;
   public static Image rowBackground = null;
   public static Image topBarImage = null;
   /**
    * Gates the slot system: updateEquipPage refuses to enter slot selection and option 61 on
    * category 133 refuses to open slot edit while this is false.
    */
   public static boolean troopUnlocked = false;
   /**
    * Highest-priority overlay flag. While true, update() only lets updateDetail close it, and
    * drawDetail paints the item panel over everything except the page cursor and popup.
    */
   public static boolean detailVisible = false;
   public static Image[] portraits = new Image[3];
   /**
    * Column count of the 20-pixel icon grid in iconImage. Icon number n is cut from (n % 6 * 20, n
    * / 6 * 20); for example, icon 14 comes from (40, 40).
    */
   public static byte gridColumns = 6;
   /**
    * Page selector for paint and update: 0 tab bar, 1 status, 2 slots, 3 item grid, 4 entry list,
    * 5 system. updateMenu enters phase menuIndex + 1, so tab position and phase line up only for
    * the five-tab menu.
    */
   public static byte phase;
   /**
    * Upper bound for selectedIndex on the member choice and slot pages. The code sets it to
    * Party.partySize and compares with "<", so partySize acts as the highest member index.
    */
   public static byte maxIndex;
   /**
    * Number of entries reported by Game.getEntryCount at reset. It bounds focusIndex on the entry
    * list and decides which rows show data or the placeholder label.
    */
   private static int listCount;
   /**
    * Height of the entry list window in rows. Half of it (3) is the margin used to centre the
    * focused row.
    */
   private static int visibleRows = 6;
   /**
    * Edge length of a slot cell. Slots are spaced cellSize + 6 apart in both drawSlotRow and the
    * phase 2 cursor.
    */
   public static int cellSize = 25;
   /**
    * Horizontal margin used by setOptions when it spreads category tabs across the 240-pixel
    * width, and by the entry list cursor. reset assigns it before setOptions, and that order
    * matters.
    */
   private static int leftMargin = 0;
   /**
    * Game state saved by open() and restored by close().
    */
   public static int returnScreen = -1;
   /**
    * Which variant of the screen is open. 0 is the five-tab party menu and 3 is rewritten to 0.
    * The others show a single item tab whose behaviour depends on the id.
    */
   public static int screenId = -1;
   public static Image iconImage;
   /**
    * Party position being viewed. Pages read Party.partyOrder[selectedIndex] to get the character
    * id.
    */
   public static int selectedIndex = 0;
   public static int selectedSlot = 0;
   /**
    * Column within the current grid row on the item page, or the highlighted row on the system
    * page. A value of -1 means nothing is highlighted.
    */
   public static int selectedRow = -1;
   /**
    * Meaning depends on the page. On the item grid, 0 is the category tab row and n >= 1 is list
    * row n - 1. On the slot pages, 0 is member choice and 1 is slot choice. On the system page, 0
    * is the menu and 1 is the opened entry. On the entry list, it is the focused entry.
    */
   public static int focusIndex;
   /**
    * Highlighted button (0 or 1) in the confirm and amount dialogs. The use dialog also treats the
    * value 2 as a mode that applies count items at once.
    */
   public static int tabIndex;
   /**
    * Cursor position inside the amount dialog: 0 adjusts the count, 1 moves between the two
    * buttons.
    */
   public static int subMode;
   /**
    * Highlighted tab, as an index into menuIds.
    */
   public static int menuIndex = 0;
   /**
    * Current category, as an index into optionIds and optionArgs. It is -1 only on the tab bar,
    * where drawItemGrid skips icons.
    */
   public static int listIndex = -1;
   /**
    * Tab label ids into ImageBank.shortTable. In phase 0 the highlighted id also picks which page
    * paint previews.
    */
   public static int[] menuIds;
   private static int menuCount;
   /**
    * Category ids of the item page. loadItems reacts to 56, 57 and 133, and loadShopItems also to
    * 35. The paired optionArgs entry is the item category (item id / 100) to list, so by default
    * 56 lists category 2, 57 category 1 and 133 category 0.
    */
   private static int[] optionIds = {56, 57, 133};
   private static byte[] optionArgs = {2, 1, 0};
   private static int optionCount = optionIds.length;
   /**
    * Gap between category tabs, recomputed by setOptions and used by drawPageCursor to place the
    * cursor on a tab.
    */
   private static int optionSpacing = 0;
   /**
    * Tab sprites in uiSheet as {sourceX, sourceY, width, drawOffsetX}, with a fixed height of 12.
    * Rows 0-3 are normal and rows 4-7 highlighted, each indexed by a category's optionArgs value.
    */
   public static short[][] spriteRects = {{0, 124, 36, 155}, {36, 124, 36, 102}, {72, 124, 36, 49}, {108, 124, 36, 200}, {0, 136, 36, 155}, {36, 136, 36, 102}, {72, 136, 36, 49}, {108, 136, 36, 200}};
   /**
    * Row 0 holds each character's portrait y offset. Row 1 holds the uiSheet source y of that
    * character's name plate, drawn in drawPortrait.
    */
   public static byte[][] portraitOffsets = {{40, 40, 40}, {102, 114, 126}};
   public static Image frameImage;
   public static Image headImage;
   /**
    * Source rectangles {x, y, w, h} in headImage: four 60x80 heads followed by three 48x48 ones,
    * indexed by character id in drawHead.
    */
   public static short[][] headRects = {{0, 0, 60, 80}, {60, 0, 60, 80}, {120, 0, 60, 80}, {180, 0, 60, 80}, {0, 80, 48, 48}, {48, 80, 48, 48}, {96, 80, 48, 48}};
   public static Image spareImage;
   /**
    * Frame counter cycling 0..15. animTick >> 3 gives 0 or 1, so arrows and blink markers
    * alternate every eight frames.
    */
   private static byte animTick = 0;
   /**
    * Maps an attribute code (gem column 6, party item column 4) to its shortTable label id.
    */
   public static int[] attrIconIds = {10, 11, 12, 13, 14, 15, 16, 17, 18, 22, 23, 24, 25};
   public static int[] extraIconIds = {};
   public static int[] levelIconIds = {43, 44, 45, 46, 47, 48, 49};
   public static int[] rankIconIds = {50, 51, 52, 53, 54};
   public static int[] skillIconIds = {10, 11, 12, 13, 14, 15, 16, 17};
   /**
    * Snapshot of the list shown on the grid, rebuilt by loadItems, loadHerbs and loadShopItems.
    * Entry [0] is the item id (category * 100 + row) and [1] the count. Its 96 entries match the
    * inventory size assumed by findSlotIndex.
    */
   public static short[][] itemList = new short[96][];
   public static int itemCount = 0;
   /**
    * Paired with infoSlotIndex: the label id and Party.baseStats column for each of the six status
    * values. Entry 2 is replaced by Party.tempStats[...][5] in drawCharacterStats.
    */
   private static final int[] infoIconIds = {10, 11, 15, 14, 16, 17};
   private static final byte[] infoSlotIndex = {0, 1, 5, 4, 6, 7};
   /**
    * First list row shown in the three-row grid. Both grid handlers keep focusIndex - 1 within
    * scrollOffset..scrollOffset + 2.
    */
   private static int scrollOffset = 0;
   /**
    * System page entries. The values double as shortTable label ids and as the switch keys in
    * updateSystemPage and drawSystemPage.
    */
   private static final int[] menuItemIds = {76, 77, 78, 79};
   /**
    * Set once saveGame has started a save, so updateSystemPage polls Game.checkSaveDone instead of
    * waiting for the accept key. initSaveInfo clears it.
    */
   private static boolean menuReady = false;
   /**
    * shortTable id of the message on the save panel: 82 or 83 from initSaveInfo before saving, 84
    * or 85 after saveGame.
    */
   private static int resultIconId;
   /**
    * First help line shown. visibleCount is the number of scroll positions and listRows the number
    * of lines drawn, all set by initHelpText.
    */
   private static short listScroll = 0;
   private static short visibleCount = 0;
   private static short listRows = 0;
   /**
    * Count popup state. popupKind 0 discards items, 1 charges spirit points to add items (or
    * starPower), 2 removes items and credits spirit points, and 3 charges starPower to turn a herb
    * into another item. count runs 1..maxCount, and unitCost is per item.
    */
   private static boolean popupOpen = false;
   private static byte popupKind = -1;
   private static int maxCount = 99;
   private static int count = 1;
   private static int unitCost = 1;
   private static int pendingId = 1;
   /**
    * Extra value passed by openBuyPopup. A value above 300 makes a kind 1 purchase add to
    * starPower instead of the inventory. Reset to -1 after each accept.
    */
   private static int pendingSlot = -1;
   /**
    * Popup title label id for each popupKind, indexed directly by the kind.
    */
   private static int[] popupIconIds = {62, 110, 111, 68};
   /**
    * Overlay flags checked by update() in its fixed priority order. Each drawer paints only while
    * its own flag is set.
    */
   private static boolean listOpen = false;
   private static boolean detailOpen = false;
   private static boolean amountOpen = false;
   private static boolean lockedFlag = false;
   private static boolean slotChoiceOpen = false;
   private static boolean slotEditOpen = false;
   private static boolean confirmOpen = false;
   /**
    * Confirm dialog text built by buildConfirm: every row except the last is a run of label ids,
    * and the last row holds a single number shown after the final label.
    */
   private static short[][] popupLayout;
   /**
    * Options of the open option list as shortTable ids. optionIndex is the highlighted one and
    * optionTotal the count.
    */
   private static int[] activeOptions;
   private static int optionTotal;
   private static int optionIndex;
   /**
    * Item id or slot index the current overlay acts on. From the slot page openOptions stores
    * selectedSlot here, while item actions store an item id.
    */
   private static int selectedItemId = 0;
   /**
    * Gem comparison built by buildCompare, each row {attribute, direction, amount}. Direction 0
    * draws one marker, 1 another, 2 means no change. Row 0 describes the new gem and row 1 the gem
    * being replaced.
    */
   public static short[][] compareRows = new short[2][3];

   /**
    * Must be called before Game.setState so returnScreen holds the caller's state. reset then
    * reads screenId.
    */
   public static void open(int screen) {
      returnScreen = Game.state;
      screenId = screen;
      Game.setState(11);
      reset();
   }

   /**
    * Clears overlays and cursors, loads the shared images and sets up tabs and categories for
    * screenId. Portraits and heads are loaded only for the party menu (screen 0), and close()
    * frees them under the same condition.
    */
   private static void reset() {
      itemCount = 0;
      animTick = 0;
      listOpen = false;
      popupOpen = false;
      Ui.busy = false;
      menuIndex = 0;
      listIndex = -1;
      scrollOffset = 0;
      // Taken once per open. The entry list uses it as its length.
      listCount = Game.getEntryCount();
      phase = 0;
      selectedRow = -1;
      focusIndex = 0;
      tabIndex = 0;
      selectedIndex = 0;
      uiSheet = ImageBank.loadImage("/u/ui");
      rowBackground = ImageBank.loadImage("/u/row");
      iconImage = ImageBank.loadImage("/h/icon");
      topBarImage = ImageBank.loadImage("/u/top");
      if (screenId == 0) {
         portraits[0] = ImageBank.loadImage("/u/ganjiang");
         portraits[1] = ImageBank.loadImage("/u/moxie");
         portraits[2] = ImageBank.loadImage("/u/longyuan");
         headImage = ImageBank.loadImage("/h/head");
      }

      // Each branch must set menuIds before the length check below runs. Shop-like screens (1, 2,
      // 4, 5) get a single item tab and start on the grid.
      switch(screenId) {
         case 0:
            menuIds = new int[]{0, 30, 55, 74, 75};
            menuCount = menuIds.length;
            // Centres the tabs. For example, 5 tabs give (240 - 175) >> 1 = 32.
            leftMargin = 240 - menuCount * 35 >> 1;
            break;
         case 1:
            menuIds = new int[]{55};
            menuCount = menuIds.length;
            leftMargin = 22;
            // The shop type under Game.menuCursor decides whether category 35 (listed from
            // optionArgs 3) is offered. Other shop types keep the categories from earlier calls.
            if (Game.shopTypes[Game.menuCursor] == 110) {
               setOptions(new int[]{56, 57, 133, 35}, new byte[]{2, 1, 0, 3});
            } else if (Game.shopTypes[Game.menuCursor] == 111) {
               setOptions(new int[]{56, 57, 133}, new byte[]{2, 1, 0});
            }

            // Loads category 0 of the new option set and resets focusIndex to 0. The length check
            // below then moves it to 1.
            enterPhase(3);
            break;
         case 2:
            leftMargin = 22;
            menuIds = new int[]{55};
            menuCount = menuIds.length;
            initOptionsForMode();
            enterPhase(3);
            phase = 3;
            break;
         case 3:
            // A save point is the party menu opened on its save panel.
            screenId = 0;
            // The recursive call runs the screen 0 setup: portraits and the five tabs. The lines
            // after it then move to the system tab with its entry open.
            reset();
            menuIndex = 4;
            // Leaves selectedRow 0, which is menuItemIds[0] = 76, so the opened system entry is
            // the save panel and initSaveInfo fills its message.
            enterPhase(5);
            focusIndex = 1;
            initSaveInfo();
            break;
         case 4:
            leftMargin = 22;
            menuIds = new int[]{55};
            menuCount = menuIds.length;
            initOptionsForMode();
            enterPhase(3);
            phase = 3;
            break;
         case 5:
            leftMargin = 22;
            menuIds = new int[]{55};
            menuCount = menuIds.length;
            setOptions(new int[]{56}, new byte[]{2});
            enterPhase(3);
            loadHerbs();
            break;
         default:
            break;
      }

      // Single-tab screens skip the category row and start on the first grid row.
      if (menuIds.length <= 1) {
         focusIndex = 1;
      }

      if (screenId == 6 || screenId == 7) {
         focusIndex = 0;
      }

   }

   /**
    * For battle actions 3, 8, 5 and 10 the only category is 56 listing item category 2. For other
    * actions the options set earlier are kept.
    */
   private static void initOptionsForMode() {
      switch(Battle.savedAction) {
         case 3:
         case 8:
            setOptions(new int[]{56}, new byte[]{2});
            break;
         case 5:
         case 10:
            setOptions(new int[]{56}, new byte[]{2});
            return;
         default:
            break;
      }

   }

   /**
    * Resumes whatever opened the screen, chosen by Battle.savedAction. Actions 4/9 and 5/10 resume
    * the battle only when the item page stored a Battle.skillId. Action 15 sets state 10 before
    * changeState. Any other action restores the music track.
    */
   private static void close() {
      Game.showPrice = false;
      switch(Battle.savedAction) {
         case 3:
         case 8:
            break;
         case 4:
         case 9:
            if (Battle.skillId != -1) {
               Battle.turnTarget = 0;
               Midlet.gameScreen.battle.setState(2);
            }
            break;
         case 5:
         case 10:
            if (Battle.skillId != -1) {
               Battle.turnTarget = -1;
               Midlet.gameScreen.battle.setState(0);
            }
            break;
         case 6:
         case 11:
            Midlet.gameScreen.battle.initMenus(true);
            break;
         case 15:
            Game.state = 10;
            Game.changeState(1, true);
            break;
         default:
            ImageBank.setMusicTrack(ImageBank.musicTrack);
            break;
      }

      // Drops images so they can be reclaimed. paint must not run again after this without open(),
      // since drawBackground reads uiSheet and topBarImage.
      uiSheet = null;
      rowBackground = null;
      iconImage = null;
      if (screenId == 0) {
         portraits[0] = null;
         portraits[1] = null;
         portraits[2] = null;
         headImage = null;
      }

      topBarImage = null;
      menuIds = null;
      Game.menuCursor = 0;
      // Last, so the returned-to state sees the cleared menu cursor.
      Game.setState(returnScreen);
   }

   /**
    * Draws the background, then the page for the phase, then the overlays in a fixed order. Later
    * overlays cover earlier ones, so the confirm dialog sits over the option list and the detail
    * panel over both.
    */
   public static void paint(Graphics graphics) {
      Ui.resetClip(graphics);
      drawBackground(graphics);
      Ui.setMask(graphics, true, true);
      switch(phase) {
         case 0:
            // On the tab bar the highlighted tab's id previews that page without giving it input.
            switch(menuIds[menuIndex]) {
               case 0:
                  drawStatusPage(graphics);
                  break;
               case 30:
                  drawEquipPage(graphics);
                  break;
               case 55:
                  drawItemPage(graphics);
                  break;
               case 74:
                  drawEntryList(graphics);
                  break;
               case 75:
                  drawSystemPage(graphics);
                  break;
               default:
                  break;
            }
            break;
         case 1:
            drawStatusPage(graphics);
            break;
         case 2:
            drawEquipPage(graphics);
            break;
         case 3:
            drawItemPage(graphics);
            break;
         case 4:
            drawEntryList(graphics);
            break;
         case 5:
            drawSystemPage(graphics);
            break;
         default:
            break;
      }

      drawTabs(graphics);
      drawOptions(graphics);
      drawCountPopup(graphics);
      drawConfirm(graphics, popupLayout);
      drawUseDialog(graphics);
      drawAmountDialog(graphics);
      drawDetail(graphics);
      drawPageCursor(graphics);
      Ui.paintPopup(graphics);
   }

   /**
    * Draws a scrolling window of visibleRows buttons over the entries. A negative entry state adds
    * label 132 and a positive one label 71. Rows past listCount show placeholder label 89. The
    * three branches choose the first row shown; drawPageCursor repeats the same choice so the
    * cursor lines up.
    */
   private static void drawEntryList(Graphics graphics) {
      Ui.drawPanel(graphics, 8, 30, 223, 240, 931914, 0);
      // Short lists (at most 3 entries) start at row 0 and still draw all visibleRows buttons,
      // with the unused rows showing the placeholder.
      if (listCount <= visibleRows >> 1) {
         for(int row = 0; row < visibleRows; ++row) {
            Ui.drawButton(graphics, 70, 69 + 28 * row, 120, selectedRow == -1 || focusIndex != row?1:2);
            if (row < listCount) {
               Ui.resetClip(graphics);
               graphics.drawImage(rowBackground, 50, 80 + 28 * row, 3);
               if (Game.entryStates[row] < 0) {
                  Ui.drawLabel(graphics, ImageBank.shortTable[132], 50, 80 + 28 * row, 10373963, 3);
               } else if (Game.entryStates[row] > 0) {
                  Ui.drawLabel(graphics, ImageBank.shortTable[71], 50, 80 + 28 * row, 5228652, 3);
               }

               Ui.drawLabel(graphics, Party.pendingState[row], 130, 80 + 28 * row, 12758616, 3);
            } else {
               Ui.drawLabel(graphics, ImageBank.shortTable[89], 130, 80 + 28 * row, 12758616, 3);
            }
         }
      } else if (focusIndex >= Party.pendingState.length - (visibleRows >> 1)) {
         int first;
         for(int row = first = Party.pendingState.length - visibleRows; row < Party.pendingState.length; ++row) {
            Ui.drawButton(graphics, 70, 69 + 28 * (row - first), 120, selectedRow == -1 || focusIndex != row?1:2);
            if (row < listCount) {
               Ui.resetClip(graphics);
               graphics.drawImage(rowBackground, 50, 80 + 28 * (row - first), 3);
               if (Game.entryStates[row] < 0) {
                  Ui.drawLabel(graphics, ImageBank.shortTable[132], 50, 80 + 28 * (row - first), 10373963, 3);
               } else if (Game.entryStates[row] > 0) {
                  Ui.drawLabel(graphics, ImageBank.shortTable[71], 50, 80 + 28 * (row - first), 5228652, 3);
               }

               Ui.drawLabel(graphics, Party.pendingState[row], 130, 80 + 28 * (row - first), 12758616, 3);
            } else {
               Ui.drawLabel(graphics, ImageBank.shortTable[89], 130, 80 + 28 * (row - first), 12758616, 3);
            }
         }
      } else {
         int first;
         // Otherwise the focus sits three rows from the top. Focus 5 gives first = 2, drawn rows
         // 2..7, with the focused row 4th.
         for(int row = first = focusIndex <= visibleRows >> 1?0:focusIndex - (visibleRows >> 1); row < visibleRows + first; ++row) {
            Ui.drawButton(graphics, 70, 69 + 28 * (row - first), 120, selectedRow == -1 || focusIndex != row?1:2);
            if (row < listCount) {
               Ui.resetClip(graphics);
               graphics.drawImage(rowBackground, 50, 80 + 28 * (row - first), 3);
               if (Game.entryStates[row] < 0) {
                  Ui.drawLabel(graphics, ImageBank.shortTable[132], 50, 80 + 28 * (row - first), 10373963, 3);
               } else if (Game.entryStates[row] > 0) {
                  Ui.drawLabel(graphics, ImageBank.shortTable[71], 50, 80 + 28 * (row - first), 5228652, 3);
               }

               Ui.drawLabel(graphics, Party.pendingState[row], 130, 80 + 28 * (row - first), 12758616, 3);
            } else {
               Ui.drawLabel(graphics, ImageBank.shortTable[89], 130, 80 + 28 * (row - first), 12758616, 3);
            }
         }
      }

      // The scroll bar spans visibleRows * 28 - 12 pixels and positions by focusIndex over the
      // full pendingState length.
      Ui.drawScrollBar(graphics, 200, 72, visibleRows * 28 - 12, Party.pendingState.length, focusIndex, 0, 4941954);
   }

   /**
    * Runs one frame of input. While Ui.busy is set nothing moves, including animTick. Only the
    * first open overlay in this chain gets input, so the chain order must match the stacking used
    * when overlays open one another.
    */
   public static void update() {
      if (!Ui.busy) {
         ++animTick;
         if (animTick > 15) {
            animTick = 0;
         }

         if (detailVisible) {
            updateDetail();
         } else if (listOpen) {
            updateOptions();
         } else if (popupOpen) {
            updateCountPopup();
         } else if (confirmOpen) {
            updateConfirm();
         } else if (slotChoiceOpen) {
            updateInlayList();
         } else if (slotEditOpen) {
            updateSlotEdit();
         } else if (amountOpen) {
            updateAmountDialog();
         } else if (detailOpen) {
            updateUseDialog();
         } else {
            switch(phase) {
               case 0:
                  updateMenu();
                  break;
               case 1:
                  updateStatusPage();
                  break;
               case 2:
                  updateEquipPage();
                  break;
               case 3:
                  updateItemPage();
                  break;
               case 4:
                  updateEntryList();
                  break;
               case 5:
                  updateSystemPage();
                  return;
            }

         }
      }
   }

   /**
    * focusIndex 0 (member choice) shows the empty panels of types 6 and 7. Focus 1 (slot choice)
    * shows the selected slot's details (type 4) and its gem (type 5). Focus 2 shows only the
    * portrait and slot row.
    */
   private static void drawEquipPage(Graphics graphics) {
      Ui.setMask(graphics, true, true);
      drawCurrency(graphics);
      switch(focusIndex) {
         case 0:
            drawPortrait(graphics, Party.partyOrder[selectedIndex]);
            drawSlotRow(graphics, 17, 64, selectedSlot);
            drawItemInfo(graphics, 11, 145, 6, Party.partyOrder[selectedIndex]);
            drawItemInfo(graphics, 11, 225, 7, Party.partyOrder[selectedIndex]);
            return;
         case 1:
            drawPortrait(graphics, Party.partyOrder[selectedIndex]);
            drawSlotRow(graphics, 17, 64, selectedSlot);
            drawItemInfo(graphics, 11, 145, 4, Party.partyOrder[selectedIndex]);
            drawItemInfo(graphics, 11, 225, 5, Party.partyOrder[selectedIndex]);
            return;
         case 2:
            drawPortrait(graphics, Party.partyOrder[selectedIndex]);
            drawSlotRow(graphics, 17, 64, selectedSlot);
            break;
         default:
            break;
      }

   }

   /**
    * type is the item category (item id / 100) for types 0-3, or a slot panel (4-7). It fixes the
    * panel height before the matching detail drawer fills it. The gem panel content is lifted 8
    * pixels to fit its extra lines.
    */
   private static void drawItemInfo(Graphics graphics, int x, int y, int type, int index) {
      switch(type) {
         case 0:
            Ui.drawPanel(graphics, x, y, 217, 80, 931914, 3);
            drawGemInfo(graphics, x, y - 8, type, index);
            break;
         case 1:
            Ui.drawPanel(graphics, x, y, 217, 80, 931914, 3);
            drawPotionInfo(graphics, x, y, type, index);
            break;
         case 2:
            Ui.drawPanel(graphics, x, y, 217, 80, 931914, 3);
            drawConsumableInfo(graphics, x, y, type, index);
            break;
         case 3:
            Ui.drawPanel(graphics, x, y, 217, 80, 931914, 3);
            drawMaterialInfo(graphics, x, y);
            break;
         case 4:
            Ui.drawPanel(graphics, x, y, 217, 72, 931914, 3);
            drawSlotInfo(graphics, x + 15, y);
            break;
         case 5:
            Ui.drawPanel(graphics, x, y, 217, 51, 931914, 3);
            drawSlotGem(graphics, x, y);
            break;
         case 6:
            Ui.drawPanel(graphics, x, y, 217, 72, 931914, 3);
            break;
         case 7:
            Ui.drawPanel(graphics, x, y, 217, 51, 931914, 3);
      }

   }

   /**
    * Draws the member's seven slot cells at x + slot * (cellSize + 6), so slot 3 starts at 17 + 93
    * = 110. Column 2 of the slot row is the inlaid gem (-1 for none), whose icon number is taken
    * from battleTable[0][gem][1]. An empty slot whose column 1 is -1 shows a marker cut from
    * uiSheet instead.
    */
   private static void drawSlotRow(Graphics graphics, int x, int y, int selected) {
      for(int slot = 0; slot < 7; ++slot) {
         Ui.drawStyledBox(graphics, x + 6 * slot + cellSize * slot, y, cellSize, cellSize, selected == slot?6:2);
         if (Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + slot][2] != -1) {
            Ui.drawRegion(graphics, iconImage, Party.battleTable[0][Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + slot][2]][1] % gridColumns * 20, Party.battleTable[0][Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + slot][2]][1] / gridColumns * 20, 20, 20, 0, x + 2 + slot * (cellSize + 6), y + 2);
         } else if (Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + slot][1] == -1) {
            Ui.drawRegion(graphics, uiSheet, 147, 102, 15, 15, 0, x + 4 + slot * (cellSize + 6), y + 4);
         }
      }

   }

   /**
    * Draws the portrait and the uiSheet decorations around the name plate. The two arrow sprites
    * move apart by animTick >> 3 each half cycle, and the second is drawn with transform 8192.
    */
   private static void drawPortrait(Graphics graphics, int character) {
      Ui.resetClip(graphics);
      graphics.drawImage(portraits[character], 0, 0 + portraitOffsets[0][character], 20);
      graphics.setColor(68633);
      graphics.fillRect(93, 38, 54, 18);
      Ui.drawRegion(graphics, uiSheet, 43, 33, 17, 17, 0, 81 - (animTick >> 3), 38);
      Ui.drawRegion(graphics, uiSheet, 43, 33, 17, 17, 8192, 141 + (animTick >> 3), 38);
      Ui.drawRegion(graphics, uiSheet, 131, portraitOffsets[1][character], 25, 12, 0, 107, 41);
   }

   /**
    * Linear search of the first 96 inventory rows for the id at itemList[itemIndex]. It returns 0
    * when nothing matches, which looks the same as a match in row 0.
    */
   public static int findSlotIndex(int itemIndex) {
      for(int slot = 0; slot < 96; ++slot) {
         if (Party.slotTable[slot][0] == itemList[itemIndex][0]) {
            return slot;
         }
      }

      return 0;
   }

   private static void drawStatusPage(Graphics graphics) {
      Ui.setMask(graphics, true, true);
      drawCurrency(graphics);
      drawCharacterHeader(graphics, Party.partyOrder[selectedIndex]);
      drawCharacterStats(graphics, Party.partyOrder[selectedIndex]);
   }

   /**
    * Level, bars, attack and defense on the right of the header, then six values in two columns.
    * Entry info is placed at x 25 or 125 and y 162 + info / 2 * 14, so info 3 lands at (125, 176).
    */
   private static void drawCharacterStats(Graphics graphics, int character) {
      drawLevel(graphics, 140, 45, character);
      Ui.drawHpMpBars(graphics, 120, 60, character, 100);
      Ui.drawExpBar(graphics, 120, 100, character);
      drawAttack(graphics, 120, 120, character);
      drawDefense(graphics, 120, 135, character);
      Ui.drawPanel(graphics, 8, 156, 224, 63, 931914, 3);

      for(int info = 0; info < infoIconIds.length; ++info) {
         Ui.drawLabel(graphics, ImageBank.shortTable[infoIconIds[info]], 25 + (info % 2 == 0?0:1) * 100, 162 + info / 2 * 14, 12758616, 20);
         if (info == 2) {
            Ui.drawNumber(graphics, Party.tempStats[character][5], 25 + (info % 2 == 0?0:1) * 100 + 36, 162 + info / 2 * 14 + 2, 2, 20);
         } else {
            drawValue(graphics, Party.baseStats[character][infoSlotIndex[info]], 25 + (info % 2 == 0?0:1) * 100 + 36, 162 + info / 2 * 14, 2);
         }
      }

      drawSkills(graphics, character);
   }

   private static void drawSkills(Graphics graphics, int character) {
      Ui.drawPanel(graphics, 8, 220, 224, 60, 931914, 3);
      Ui.drawLabel(graphics, ImageBank.shortTable[114], 120, 231, 12758616, 3);
      int line = 0;

      // Lists only skills whose dataTableD column 12 is 1 and whose id is below 8. Each line is 14
      // pixels lower. Column 5 is the number shown, and column 0 (-2, -1, 1 or 2) picks a suffix
      // label from 122-125.
      for(byte skill = 0; skill < Party.skillGroups[character].length; ++skill) {
         if (Party.dataTableD[Party.skillGroups[character][skill]][12] == 1 && Party.skillGroups[character][skill] < 8) {
            Ui.drawLabel(graphics, Party.dataTableC[Party.skillGroups[character][skill]], 25, 238 + line * 14, 12758616, 20);
            Ui.drawNumber(graphics, Party.dataTableD[Party.skillGroups[character][skill]][5], 102, 238 + line * 14 + 2, 2, 24);
            Ui.drawRegion(graphics, ImageBank.noteImages[2], 70, 0, 5, 7, 0, 102, 238 + line * 14 + 2);
            switch(Party.dataTableD[Party.skillGroups[character][skill]][0]) {
               case -2:
                  Ui.drawLabel(graphics, ImageBank.shortTable[125], 112, 238 + line * 14, 12758616, 20);
                  break;
               case -1:
                  Ui.drawLabel(graphics, ImageBank.shortTable[124], 112, 238 + line * 14, 12758616, 20);
                  break;
               case 1:
                  Ui.drawLabel(graphics, ImageBank.shortTable[122], 112, 238 + line * 14, 12758616, 20);
                  break;
               case 2:
                  Ui.drawLabel(graphics, ImageBank.shortTable[123], 112, 238 + line * 14, 12758616, 20);
                  break;
               default:
                  break;
            }

            ++line;
         }
      }

   }

   private static void drawItemPage(Graphics graphics) {
      drawItemPageContent(graphics);
   }

   /**
    * The header depends on screenId: the party menu shows all category tabs unless the gem list is
    * open, shops show the tab row, and screens 2 and 4 show a single centred title.
    */
   private static void drawItemPageContent(Graphics graphics) {
      Ui.setMask(graphics, true, true);
      drawCurrency(graphics);
      Ui.drawPanel(graphics, 8, 31, 224, 143, 931914, 2);
      switch(screenId) {
         case 0:
            if (slotChoiceOpen) {
               drawOptionTitle(graphics, optionArgs[0], 120, 43);
            } else {
               drawOptionTabs(graphics, listIndex, 0, 43);
            }
            break;
         case 1:
            drawOptionTabs(graphics, listIndex, 0, 43);
            break;
         case 2:
         case 4:
            drawOptionTitle(graphics, optionArgs[0], 120, 43);
            break;
         default:
            break;
      }

      drawItemGrid(graphics, 25, 76);
      // The info panel follows the highlighted cell only when the grid has focus and the cell
      // holds an item. Id 205, for example, draws type 2, index 5.
      if (focusIndex > 0 && itemCount > (focusIndex - 1) * 6 + selectedRow) {
         short itemId = itemList[(focusIndex - 1) * 6 + selectedRow][0];
         drawItemInfo(graphics, 10, 188, itemId / 100, itemId % 100);
      } else {
         Ui.drawPanel(graphics, 10, 188, 217, 80, 931914, 3);
      }

   }

   /**
    * Focus 0 draws the entry column centred on y 160. Row 0 is at 160 - 2 * 38 + 10 = 94 and rows
    * are 38 apart. Focus 1 draws the panel of the entry under selectedRow.
    */
   private static void drawSystemPage(Graphics graphics) {
      Ui.drawPanel(graphics, 8, 30, 223, 240, 931914, 0);
      switch(focusIndex) {
         case 0:
            for(int row = 0; row < menuItemIds.length; ++row) {
               Ui.drawButton(graphics, 75, 160 - (menuItemIds.length >> 1) * 38 + row * 38 + 10, 90, selectedRow == -1 || selectedRow != row?1:2);
               Ui.drawLabel(graphics, ImageBank.shortTable[menuItemIds[row]], 120, 160 - (menuItemIds.length >> 1) * 38 + row * 38 + 10 + 11, 12758616, 3);
            }

            return;
         case 1:
            switch(menuItemIds[selectedRow]) {
               case 76:
                  Ui.setMask(graphics, true, true);
                  Ui.drawPanel(graphics, 40, 130, 160, 60, 931914, 4);
                  Ui.drawLabel(graphics, ImageBank.shortTable[resultIconId], 120, 160, 12758616, 3);
                  return;
               case 77:
                  Ui.setMask(graphics, true, false);
                  drawVolume(graphics);
                  return;
               case 78:
                  Ui.setMask(graphics, true, true);
                  drawHelpText(graphics);
                  return;
               case 79:
                  Ui.setMask(graphics, true, true);
                  Ui.drawPanel(graphics, 40, 130, 160, 60, 931914, 4);
                  Ui.drawLabel(graphics, ImageBank.shortTable[80], 120, 160, 12758616, 3);
                  return;
               default:
                  return;
            }
         default:
            break;
      }

   }

   /**
    * Starts a save and records the result label: 84 when Game.saveRecordStore reports success, 85
    * otherwise. Slot values other than 0 and 1 leave resultIconId unchanged, while menuReady still
    * makes the system page poll for completion.
    */
   private static void saveGame(byte slot) {
      menuReady = true;
      Game.beginSave();
      switch(slot) {
         case 0:
            if (Game.saveRecordStore("")) {
               resultIconId = 84;
            } else {
               resultIconId = 85;
            }
            break;
         case 1:
            if (Game.saveRecordStore("")) {
               resultIconId = 84;
            } else {
               resultIconId = 85;
            }
            break;
         default:
            break;
      }

   }

   /**
    * Shows the help lines six at a time. There are labels - 5 scroll positions, so 10 labels give
    * 5 positions. Five or fewer labels make pageCount zero or less, giving a single position that
    * shows every line.
    */
   private static void initHelpText() {
      Game.menuLabels = TextData.labels;
      listScroll = 0;
      Game.pageCount = Game.menuLabels.length - 6 + 1;
      if (Game.pageCount > 0) {
         visibleCount = (short)Game.pageCount;
         listRows = 6;
      } else {
         visibleCount = 1;
         listRows = (short)Game.menuLabels.length;
      }

   }

   private static void drawHelpText(Graphics graphics) {
      Ui.drawScrollBar(graphics, 189, 88, 139, visibleCount, listScroll, 0, 4941954);

      // Line i shows label listScroll + i, 24 pixels apart. listScroll never exceeds visibleCount
      // - 1, which keeps the index inside the label array.
      for(int line = 0; line < listRows; ++line) {
         Ui.drawText(graphics, Game.menuLabels[line + listScroll], 112, 88 + line * 24, 17, 12758616);
      }

   }

   /**
    * Eight bars grow by 2 pixels each and share a bottom edge: bar b starts at y 161 + (7 - b) * 2
    * with height (1 + b) * 2, so every bar ends at y 177. Bars below musicVolume are filled with
    * the first colour.
    */
   public static void drawVolume(Graphics graphics) {
      Ui.drawPanel(graphics, 50, 130, 140, 60, 2634042, 4);
      Ui.drawLabel(graphics, ImageBank.shortTable[77], 120, 158, 12758616, 33);

      for(int bar = 0; bar < 8; ++bar) {
         Ui.fillRect(graphics, 80 + bar * 10, 161 + (7 - bar) * 2, 9, (1 + bar) * 2, bar < ImageBank.musicVolume?8487610:0);
      }

      Ui.drawBlink(graphics, 59, 161, 105, animTick >> 3);
   }

   /**
    * Closes the option list, starts the count at 1, and clears keys so the press that opened the
    * popup is not read again by updateCountPopup in the same frame.
    */
   private static void openCountPopup(byte kind, int max, int itemId, int cost) {
      listOpen = false;
      popupOpen = true;
      popupKind = kind;
      count = 1;
      maxCount = max;
      pendingId = itemId;
      unitCost = cost;
      Game.clearKeys();
   }

   /**
    * Same as openCountPopup, but first stores pendingSlot, which a kind 1 accept compares against
    * 300.
    */
   private static void openBuyPopup(byte kind, int max, int itemId, int slot, int cost) {
      pendingSlot = slot;
      openCountPopup(kind, max, itemId, cost);
   }

   /**
    * Turns the grid into a gem picker for the chosen slot. It shows only category 0 (option 133,
    * arg 0), with focus on the first grid row. With a single option, the grid handlers cannot move
    * focus back to the tab row. The comparison for the first gem is built before the flag is set
    * so the first paint has it.
    */
   private static void openInlayList(int newPhase) {
      phase = (byte)newPhase;
      setOptions(new int[]{133}, new byte[]{0});
      scrollOffset = 0;
      menuIndex = 2;
      listIndex = 0;
      focusIndex = 1;
      selectedRow = 0;
      loadItems(listIndex, (byte)0);
      if (itemCount > 0) {
         buildCompare(selectedIndex, selectedSlot, itemList[0][0]);
      }

      slotChoiceOpen = true;
   }

   /**
    * Sets menuIndex back to 1, the slot tab of the five-tab menu, after a gem choice ends.
    */
   private static void closeInlayList(int newPhase) {
      phase = (byte)newPhase;
      menuIndex = 1;
      slotChoiceOpen = false;
   }

   /**
    * Restores the three default categories and reloads the last one (listIndex 2, item category 0)
    * with focus on the grid.
    */
   private static void returnToItemList(int newPhase) {
      focusIndex = 1;
      phase = (byte)newPhase;
      setOptions(new int[]{56, 57, 133}, new byte[]{2, 1, 0});
      scrollOffset = 0;
      menuIndex = 2;
      listIndex = 2;
      selectedRow = 0;
      loadItems(listIndex, (byte)0);
   }

   private static void openUseDialog(int itemId) {
      detailOpen = true;
      listOpen = false;
      selectedItemId = itemId;
   }

   private static void openAmountDialog(int itemId, int max) {
      amountOpen = true;
      listOpen = false;
      selectedItemId = itemId;
      count = 1;
      maxCount = max;
   }

   /**
    * Kind 0 uses a shorter panel with only the count. Other kinds add a box with the total,
    * unitCost * count; for example, 3 items at 200 show 600.
    */
   private static void drawCountPopup(Graphics graphics) {
      if (popupOpen) {
         Ui.drawPanel(graphics, 60, 130, 120, popupKind == 0?60:100, 931914, 4);
         Ui.drawLabel(graphics, ImageBank.shortTable[popupIconIds[popupKind]], 120, 140, 12758616, 24);
         Ui.drawLabel(graphics, ImageBank.shortTable[86], 120, 140, 12758616, 20);
         Ui.drawNumber(graphics, count, 120, 160, 2, 17);
         if (maxCount > 1) {
            Ui.drawBlink(graphics, 92, 155, 40, animTick >> 3);
         }

         if (popupKind != 0) {
            Ui.drawPanel(graphics, 80, 180, 80, 40, 931914, 4);
            Ui.drawRegion(graphics, uiSheet, 79, 0, 20, 20, 0, 95, 190);
            Ui.drawNumber(graphics, unitCost * count, 130, 200, 2, 0);
         }
      }

   }

   /**
    * Draws every layout row except the last, laying labels out at 12 pixels per character. After
    * the last label of the row before the final row, it appends the final row's single number. Row
    * 1 is shifted left by 15 pixels for labels and 20 for the number.
    */
   private static void drawConfirm(Graphics graphics, short[][] layout) {
      if (confirmOpen) {
         Ui.drawPanel(graphics, 38, 90, 162, 105, 931914, 4);

         for(int line = 0; line < layout.length - 1; ++line) {
            int offset = 0;

            for(int part = 0; part < layout[line].length; ++part) {
               Ui.drawLabel(graphics, ImageBank.shortTable[layout[line][part]], 80 + offset - (line == 1?1:0) * 15, 100 + line * 15, 12758616, 20);
               offset += ImageBank.shortTable[layout[line][part]].length * 12;
               if (line == layout.length - 2 && part == layout[line].length - 1 && layout[line + 1].length == 1) {
                  Ui.drawNumber(graphics, layout[line + 1][0], 80 + offset - (line == 1?1:0) * 20, 100 + line * 15 + 2, 2, 0);
               }
            }
         }

         // Gem choices also show the stat comparison built by buildCompare.
         if (slotEditOpen || slotChoiceOpen) {
            drawCompare(graphics, 80, 50, selectedItemId, (byte)1);
         }

         for(int button = 0; button < 2; ++button) {
            Ui.drawButton(graphics, 54 + button * 80, 160, 50, tabIndex == button?2:1);
            Ui.drawLabel(graphics, ImageBank.shortTable[65 + button], 74 + button * 80, 165, 12758616, 20);
         }

         drawCursor(graphics, 54 + tabIndex * 80, 170);
      }

   }

   /**
    * Handles the confirm dialog. Cancel closes it. On accept with the first button, it either
    * inlays the gem chosen from the item page (slot edit) or runs the slot option selected in
    * activeOptions. Every accept closes the dialog unless a branch returns first.
    */
   private static void updateConfirm() {
      if (Game.consumeKey(262144)) {
         tabIndex = 0;
         confirmOpen = false;
         return;
      }

      // The single "|" evaluates both consumeKey calls, so both keys are consumed in one frame
      // even if the first matched.
      if (Game.consumeKey(131072) | Game.consumeKey(65568)) {
         handled:
         switch(tabIndex) {
            case 0:
               // Slot edit path: inlaying needs slot column 1 above -1. When the slot is empty, a
               // failed roll only consumes the gem.
               if (slotEditOpen) {
                  if (Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][1] > -1) {
                     if (Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2] == -1) {
                        // Gems whose column 3 is 8 need slot column 1 of at least 3. This check
                        // closes the dialog without spending anything.
                        if (Party.battleTable[0][selectedItemId % 100][3] == 8 && Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][1] < 3) {
                           Ui.showToast("请将当前插槽升级到高阶", 12758616);
                           tabIndex = 0;
                           confirmOpen = false;
                           return;
                        }

                        if (spendStarPower(Party.battleTable[0][selectedItemId % 100][5])) {
                           int roll;
                           // Gem column 5 is the starPower cost and column 4 the roll threshold. A
                           // threshold of 60 accepts rolls up to 60 from Rand.randomRange(0, 100).
                           // Each outcome removes one gem and compacts the inventory.
                           if ((roll = Rand.randomRange(0, 100)) <= Party.battleTable[0][selectedItemId % 100][4]) {
                              Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2] = (short)(selectedItemId % 100);
                              // After the slot changes, stats and skill bonuses are recomputed so
                              // the status page matches.
                              Party.recalcStats((int)Party.partyOrder[selectedIndex]);
                              Battle.computeSkillBonus(Party.partyOrder[selectedIndex]);
                              Party.removeItem(selectedItemId, 1, Party.slotTable, Party.slotTable.length);
                              Party.compactItems();
                              Ui.showToast("", 12758616);
                           } else {
                              Party.removeItem(selectedItemId, 1, Party.slotTable, Party.slotTable.length);
                              Party.compactItems();
                              Ui.showToast("", 12758616);
                           }
                        } else {
                           Ui.showToast("星辰原力不足", 12758616);
                        }
                     } else {
                        if (Party.battleTable[0][selectedItemId % 100][3] == 8 && Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][1] < 3) {
                           Ui.showToast("请将当前插槽升级到高阶", 12758616);
                           tabIndex = 0;
                           confirmOpen = false;
                           return;
                        }

                        if (spendStarPower(Party.battleTable[0][selectedItemId % 100][5])) {
                           int roll;
                           if ((roll = Rand.randomRange(0, 100)) <= Party.battleTable[0][selectedItemId % 100][4]) {
                              Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2] = (short)(selectedItemId % 100);
                              Party.recalcStats((int)Party.partyOrder[selectedIndex]);
                              Battle.computeSkillBonus(Party.partyOrder[selectedIndex]);
                              Party.removeItem(selectedItemId, 1, Party.slotTable, Party.slotTable.length);
                              Party.compactItems();
                              Ui.showToast("", 12758616);
                           } else if (Game.inlayProtected) {
                              Ui.showToast("", 12758616);
                              Party.removeItem(selectedItemId, 1, Party.slotTable, Party.slotTable.length);
                              Party.compactItems();
                           } else {
                              Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2] = -1;
                              Party.recalcStats((int)Party.partyOrder[selectedIndex]);
                              Battle.computeSkillBonus(Party.partyOrder[selectedIndex]);
                              Party.removeItem(selectedItemId, 1, Party.slotTable, Party.slotTable.length);
                              Party.compactItems();
                              Ui.showToast("", 12758616);
                           }
                        } else {
                           Ui.showToast("星辰原力不足", 12758616);
                        }
                     }

                     // Reached whether or not the roll succeeded or starPower sufficed. It returns
                     // to the item list with the default categories.
                     slotEditOpen = false;
                     focusIndex = 1;
                     phase = 3;
                     setOptions(new int[]{56, 57, 133}, new byte[]{2, 1, 0});
                     scrollOffset = 0;
                     menuIndex = 2;
                     listIndex = 2;
                     selectedRow = 0;
                     loadItems(listIndex, (byte)0);
                     break;
                  }

                  Ui.showToast("封印状态不可镶嵌", 12758616);
                  break;
               }

               // Option path. Options 36, 37 and 38 either finish with "break handled" or fall out
               // of this switch into the starPower message below.
               switch(activeOptions[optionIndex]) {
                  case 36:
                     // Upgrade cost is at column (rank + 1) * 2 + 6 of the slot row, and the value
                     // for rank r is at 2r + 5. From rank 0, the cost is column 8 and the new
                     // value column 7.
                     if (spendStarPower(Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][(Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][1] + 1) * 2 + 6])) {
                        Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][1]++;
                        // A slot whose column 3 is 1 carries a skill: the skill row named by
                        // column 4 gets column 12 set to 1, its column 5 takes the value for the
                        // new rank, and its column 11 the rank.
                        if (Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][3] == 1) {
                           Party.dataTableD[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]][12] = 1;
                           switch(Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][1]) {
                              case 0:
                                 Party.dataTableD[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]][5] = Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][5];
                                 break;
                              case 1:
                                 Party.dataTableD[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]][5] = Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][7];
                                 break;
                              case 2:
                                 Party.dataTableD[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]][5] = Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][9];
                                 break;
                              case 3:
                                 Party.dataTableD[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]][5] = Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][11];
                                 break;
                              default:
                                 break;
                           }

                           Party.dataTableD[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]][11] = Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][1];
                           Ui.showToast("", 12758616);
                           focusIndex = 1;
                           tabIndex = 0;
                           break handled;
                        }

                        // Slots without a skill change stats, so those are recomputed.
                        Party.recalcStats((int)Party.partyOrder[selectedIndex]);
                        Battle.computeSkillBonus(Party.partyOrder[selectedIndex]);
                        Ui.showToast("", 12758616);
                        focusIndex = 1;
                        tabIndex = 0;
                        break handled;
                     }

                     // Reached only when starPower is short. Breaking this inner switch leads to
                     // the message below.
                     focusIndex = 1;
                     break;
                  case 37: {
                     if (Party.battleTable[0][selectedItemId % 100][3] == 8 && Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][1] < 3) {
                        Ui.showToast("请将当前插槽升级到高阶", 12758616);
                        tabIndex = 0;
                        confirmOpen = false;
                        return;
                     }

                     // Option 37 works only on an empty slot. On an occupied slot it returns and
                     // leaves the dialog open.
                     if (Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2] != -1) {
                        return;
                     }

                     // The gem comes from the grid cell under the cursor, and its table is chosen
                     // by id / 100.
                     short itemId = itemList[(focusIndex - 1) * 6 + selectedRow][0];
                     if (spendStarPower(Party.battleTable[itemId / 100][itemId % 100][5])) {
                        int roll;
                        if ((roll = Rand.randomRange(0, 100)) <= Party.battleTable[itemId / 100][itemId % 100][4]) {
                           Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2] = (short)(itemId % 100);
                           Party.recalcStats((int)Party.partyOrder[selectedIndex]);
                           Battle.computeSkillBonus(Party.partyOrder[selectedIndex]);
                           Party.removeItem(itemId, 1, Party.slotTable, Party.slotTable.length);
                           Party.compactItems();
                           Ui.showToast("", 12758616);
                           focusIndex = 1;
                           tabIndex = 0;
                           // Success closes the gem list. A failed roll below reloads it and keeps
                           // it open so another gem can be tried.
                           closeInlayList(2);
                           break handled;
                        }

                        Party.removeItem(itemId, 1, Party.slotTable, Party.slotTable.length);
                        Party.compactItems();
                        tabIndex = 0;
                        loadItems(listIndex, (byte)0);
                        Ui.showToast("", 12758616);
                        break handled;
                     }

                     tabIndex = 0;
                     Ui.showToast("星辰原力不足", 12758616);
                     break handled;
                  }
                  case 38: {
                     if (Party.battleTable[0][selectedItemId % 100][3] == 8 && Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][1] < 3) {
                        Ui.showToast("请将当前插槽升级到高阶", 12758616);
                        tabIndex = 0;
                        confirmOpen = false;
                        return;
                     }

                     // Option 38 replaces an existing gem, so it needs an occupied slot.
                     if (Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2] == -1) {
                        return;
                     }

                     short itemId = itemList[(focusIndex - 1) * 6 + selectedRow][0];
                     if (spendStarPower(Party.battleTable[itemId / 100][itemId % 100][5])) {
                        int roll;
                        if ((roll = Rand.randomRange(0, 100)) <= Party.battleTable[itemId / 100][itemId % 100][4]) {
                           Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2] = (short)(itemId % 100);
                           Party.recalcStats((int)Party.partyOrder[selectedIndex]);
                           Battle.computeSkillBonus(Party.partyOrder[selectedIndex]);
                           Party.removeItem(itemId, 1, Party.slotTable, Party.slotTable.length);
                           Party.compactItems();
                           Ui.showToast("", 12758616);
                           focusIndex = 1;
                           tabIndex = 0;
                           closeInlayList(2);
                           break handled;
                        }

                        // A failed replacement keeps the old gem when Game.inlayProtected is set,
                        // otherwise it empties the slot. The comparison is rebuilt against the
                        // resulting slot either way.
                        if (Game.inlayProtected) {
                           buildCompare(selectedIndex, selectedSlot, selectedItemId);
                           Party.removeItem(itemId, 1, Party.slotTable, Party.slotTable.length);
                           Party.compactItems();
                           Ui.showToast("", 12758616);
                        } else {
                           Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2] = -1;
                           Party.recalcStats((int)Party.partyOrder[selectedIndex]);
                           Battle.computeSkillBonus(Party.partyOrder[selectedIndex]);
                           buildCompare(selectedIndex, selectedSlot, selectedItemId);
                           Party.removeItem(itemId, 1, Party.slotTable, Party.slotTable.length);
                           Party.compactItems();
                           Ui.showToast("", 12758616);
                        }

                        focusIndex = 1;
                        tabIndex = 0;
                        closeInlayList(2);
                        break handled;
                     }

                     break;
                  }
                  default:
                     break handled;
               }

               tabIndex = 0;
               Ui.showToast("星辰原力不足", 12758616);
               break;
            case 1:
               tabIndex = 0;
               break;
            default:
               break;
         }

         confirmOpen = false;
         return;
      }

      // Moves between the two buttons. 8256 moves to the second button and 4112 back.
      if (Game.consumeKey(8256)) {
         if (tabIndex == 0) {
            ++tabIndex;
         }
      } else if (Game.consumeKey(4112) && tabIndex == 1) {
         --tabIndex;
      }

   }

   /**
    * Input for the gem list. Moving the cursor rebuilds the comparison whenever the cell holds an
    * item. Accept opens the confirm dialog with the cost of the chosen gem.
    */
   private static void updateInlayList() {
      if (!Ui.busy) {
         if (Game.consumeKey(8256)) {
            if (selectedRow < 5) {
               ++selectedRow;
            }

            if (itemCount - 1 >= (focusIndex - 1) * 6 + selectedRow) {
               buildCompare(selectedIndex, selectedSlot, itemList[(focusIndex - 1) * 6 + selectedRow][0]);
            }
         } else if (Game.consumeKey(4112)) {
            if (selectedRow > 0) {
               --selectedRow;
            }

            if (itemCount - 1 >= (focusIndex - 1) * 6 + selectedRow) {
               buildCompare(selectedIndex, selectedSlot, itemList[(focusIndex - 1) * 6 + selectedRow][0]);
            }
         } else if (Game.consumeKey(16388)) {
            // Focus can step back to the tab row (0) only when more than one category exists. The
            // gem list has one, so focus stays on the grid.
            if (focusIndex > 0 && (focusIndex != 1 || optionCount != 1)) {
               --focusIndex;
            }

            if (focusIndex > 0 && focusIndex - 1 < scrollOffset) {
               --scrollOffset;
            }

            if (itemCount - 1 >= (focusIndex - 1) * 6 + selectedRow) {
               buildCompare(selectedIndex, selectedSlot, itemList[(focusIndex - 1) * 6 + selectedRow][0]);
            }
         } else if (Game.consumeKey(33024)) {
            // The grid has 16 rows (96 items / 6). Scrolling keeps the focused row among three: at
            // scrollOffset 0, moving focus to 4 (row 3) makes scrollOffset 1.
            if (focusIndex < 16) {
               ++focusIndex;
            }

            if (scrollOffset + 3 <= focusIndex - 1) {
               ++scrollOffset;
            }

            if (itemCount - 1 >= (focusIndex - 1) * 6 + selectedRow) {
               buildCompare(selectedIndex, selectedSlot, itemList[(focusIndex - 1) * 6 + selectedRow][0]);
            }
         } else {
            if (Game.consumeKey(262144)) {
               slotChoiceOpen = false;
               focusIndex = 1;
               // The comparison rows are cleared so a later paint of the gem panel shows no stale
               // values.
               if (compareRows != null) {
                  for(int row = 0; row < compareRows.length; ++row) {
                     compareRows[row] = null;
                  }
               }

               closeInlayList(2);
               return;
            }

            // Key mask 196640 is the accept used here. An empty cell is ignored.
            if (Game.consumeKey(196640)) {
               if (itemCount - 1 < (focusIndex - 1) * 6 + selectedRow) {
                  return;
               }

               selectedItemId = itemList[(focusIndex - 1) * 6 + selectedRow][0];
               confirmOpen = true;
               tabIndex = 0;
               // Option 37 (empty slot) uses dialog layout 2 and option 38 uses layout 3. Both
               // show the gem's cost from column 5.
               if (activeOptions[optionIndex] == 37) {
                  buildConfirm(focusIndex, selectedRow, 2);
               } else {
                  buildConfirm(focusIndex, selectedRow, 3);
               }
            }
         }

      }
   }

   /**
    * Input for placing a gem picked from the item page. Focus 0 chooses the member and focus 1 the
    * slot. Moving the slot or entering slot choice rebuilds the comparison, and accept opens the
    * confirm dialog handled by the slotEditOpen path of updateConfirm.
    */
   private static void updateSlotEdit() {
      if (Ui.busy) {
         return;
      }

      switch(focusIndex) {
         case 0:
            // Leaving slot edit goes back to the item grid with the default categories.
            if (Game.consumeKey(262144) | Game.consumeKey(16388)) {
               slotEditOpen = false;
               returnToItemList(3);
               return;
            }

            if (Game.consumeKey(131072) | Game.consumeKey(65568) | Game.consumeKey(33024)) {
               ++focusIndex;
               selectedSlot = 0;
               // The slot cursor is clamped by "< 6" below, so maxIndex is not what bounds it
               // here.
               maxIndex = 7;
               break;
            }

            if (Game.consumeKey(8256)) {
               if (selectedIndex < maxIndex) {
                  ++selectedIndex;
               }
               return;
            }

            if (Game.consumeKey(4112) && selectedIndex > 0) {
               --selectedIndex;
            }
            return;
         case 1:
            if (Game.consumeKey(262144) | Game.consumeKey(16388)) {
               --focusIndex;
               maxIndex = Party.partySize;
               return;
            }

            // Chooses the dialog text by whether the slot is empty (2) or occupied (3). The inlay
            // outcome is decided in updateConfirm.
            if (Game.consumeKey(131072) | Game.consumeKey(65568)) {
               confirmOpen = true;
               if (Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2] == -1) {
                  buildConfirm(focusIndex, selectedRow, 2);
                  return;
               }

               buildConfirm(focusIndex, selectedRow, 3);
               return;
            }

            if (Game.consumeKey(8256)) {
               if (selectedSlot < 6) {
                  ++selectedSlot;
               }

               buildCompare(selectedIndex, selectedSlot, selectedItemId);
               return;
            }

            if (Game.consumeKey(4112)) {
               if (selectedSlot > 0) {
                  --selectedSlot;
               }
               // Breaks to the buildCompare after the switch, as do the member-to-slot step and
               // the right move, which returns after building it.
               break;
            }
            return;
         default:
            return;
      }

      buildCompare(selectedIndex, selectedSlot, selectedItemId);
   }

   /**
    * Input for the count popup. The count wraps: one below 1 is maxCount, and one above maxCount
    * is 1, so with a maximum of 9 going up from 9 gives 1. Accept runs the action for popupKind
    * and clears pendingSlot.
    */
   private static void updateCountPopup() {
      if (!Ui.busy) {
         if (Game.consumeKey(262144)) {
            popupOpen = false;
            // Only a discard popup came from the option list, so only it reopens the list on
            // cancel.
            if (popupKind == 0) {
               listOpen = true;
            }
         } else if (Game.consumeKey(4112)) {
            --count;
            if (count < 1) {
               count = maxCount;
            }
         } else if (Game.consumeKey(8256)) {
            ++count;
            if (count > maxCount) {
               count = 1;
            }
         } else if (Game.consumeKey(196640)) {
            popupOpen = false;
            switch(popupKind) {
               case 2:
                  // Removes the items, then credits unitCost per item. For category items unitCost
                  // is half the stored price.
                  Party.removeItem(pendingId, count, Party.slotTable, Party.slotTable.length);
                  Party.compactItems();
                  Party.addSpiritPoints(unitCost * count);
                  loadItems(listIndex, optionArgs[listIndex]);
                  break;
               case 0:
                  Party.removeItem(selectedItemId, count, Party.slotTable, Party.slotTable.length);
                  Party.compactItems();
                  loadItems(listIndex, optionArgs[listIndex]);
                  break;
               case 1:
                  // The purchase runs only when the total fits the spirit points. The toast colour
                  // differs between success and refusal.
                  if (unitCost * count <= Party.getSpiritPoints()) {
                     Party.addSpiritPoints(-(unitCost * count));
                     if (pendingSlot > 300) {
                        starPower += count;
                     } else {
                        Party.findOrAddSlot(pendingId, count, Party.slotTable, 96);
                        Party.compactItems();
                     }

                     Ui.showToast("", 16776960);
                  } else {
                     Ui.showToast("", 16711680);
                  }
                  break;
               case 3:
                  // Herb conversion: column 6 of the herb is the starPower per item. The item
                  // named by its column 3 is added before the herb is removed.
                  if (starPower < Party.battleTable[pendingId / 100][pendingId % 100][6] * count) {
                     Ui.showToast("", 12758616);
                     break;
                  }

                  starPower -= Party.battleTable[pendingId / 100][pendingId % 100][6] * count;
                  Party.findOrAddSlot(Party.battleTable[pendingId / 100][pendingId % 100][3], count, Party.slotTable, Party.slotTable.length);
                  Party.removeItem(pendingId, count, Party.slotTable, Party.slotTable.length);
                  Party.compactItems();
                  // The herb screen reloads only convertible herbs. Other screens reload the
                  // current category.
                  if (screenId == 5) {
                     Ui.showDialog("", 16711680, "药草已转入背包", 65280);
                  } else {
                     Ui.showToast("", 12758616);
                  }

                  if (screenId == 5) {
                     loadHerbs();
                  } else {
                     loadItems(listIndex, optionArgs[listIndex]);
                  }

                  count = 1;
                  break;
               default:
                  break;
            }

            pendingSlot = -1;
         }

      }
   }

   /**
    * Opens the option list for an item or slot. The key clear stops the press that opened it from
    * choosing an option in the same frame.
    */
   private static void openOptions(int[] options, int itemId) {
      listOpen = true;
      optionIndex = 0;
      activeOptions = options;
      optionTotal = activeOptions.length;
      selectedItemId = itemId;
      Game.clearKeys();
   }

   /**
    * The panel is centred on y 160. With 4 options, the top is 160 - (158 >> 1) = 81 and the
    * buttons start at 101, 32 pixels apart. Exceptions raised while drawing are caught and
    * dropped, and the frame continues with the next drawer.
    */
   private static void drawOptions(Graphics graphics) {
      if (listOpen) {
         try {
            Ui.resetClip(graphics);
            Ui.drawPanel(graphics, 60, 160 - (optionTotal * 32 + 30 >> 1), 120, optionTotal * 32 + 25, 931914, 4);

            for(int option = 0; option < optionTotal; ++option) {
               if (optionIndex == option) {
                  Ui.drawButton(graphics, 90, 160 - (optionTotal * 32 + 30 >> 1) + 20 + 32 * option, 60, 2);
               } else {
                  Ui.drawButton(graphics, 90, 160 - (optionTotal * 32 + 30 >> 1) + 20 + 32 * option, 60, 1);
               }

               Ui.drawLabel(graphics, ImageBank.shortTable[activeOptions[option]], 120, 160 - (optionTotal * 32 + 30 >> 1) + 20 + 32 * option + 10, 12758616, 3);
            }

            drawCursor(graphics, 80, 160 - (optionTotal * 32 + 30 >> 1) + 20 + 32 * optionIndex + 10);
         } catch (Exception ignored) {
         }
      }

   }

   /**
    * Applies a category 2 item to one character. Entry columns from 2 on are (code, value) pairs,
    * so a 6-column entry has pairs at 2/3 and 4/5. Codes 9 and 10 add to current stats, codes 11
    * and 12 to the bonus arrays, and each value is multiplied by amount. Other codes are ignored.
    */
   public static void applyItem(int character, int itemId, int amount) {
      int length = Party.battleTable[2][itemId % 100].length;

      for(int effect = 0; effect < length - 2 >> 1; ++effect) {
         switch(Party.battleTable[2][itemId % 100][2 + (effect << 1)]) {
            case 9:
               Party.curStats[character][2] += Party.battleTable[2][itemId % 100][2 + (effect << 1) + 1] * amount;
               break;
            case 10:
               Party.curStats[character][3] += Party.battleTable[2][itemId % 100][2 + (effect << 1) + 1] * amount;
               break;
            case 11:
               itemMaxHpBonus[character] += Party.battleTable[2][itemId % 100][2 + (effect << 1) + 1] * amount;
               break;
            case 12:
               itemMaxMpBonus[character] += Party.battleTable[2][itemId % 100][2 + (effect << 1) + 1] * amount;
               break;
            default:
               break;
         }
      }

      Party.recalcStats(character);
   }

   /**
    * Applies a category 1 item to every member, positions 0..partySize inclusive. Column 4 picks
    * the target (0-3 a bonus array, 7 experience) and column 5 is the amount per item. Each member
    * is refreshed and then recalculated so the new bonus reaches its stats.
    */
   public static void applyPartyItem(int itemId, int amount) {
      for(int member = 0; member < Party.partySize + 1; ++member) {
         switch(Party.battleTable[1][itemId % 100][4]) {
            case 0:
               partyAttackBonus[Party.partyOrder[member]] += Party.battleTable[1][itemId % 100][5] * amount;
               break;
            case 1:
               partyDefenseBonus[Party.partyOrder[member]] += Party.battleTable[1][itemId % 100][5] * amount;
               break;
            case 2:
               partyMaxHpBonus[Party.partyOrder[member]] += Party.battleTable[1][itemId % 100][5] * amount;
               break;
            case 3:
               partyMaxMpBonus[Party.partyOrder[member]] += Party.battleTable[1][itemId % 100][5] * amount;
               break;
            case 7:
               Party.addExp(Party.partyOrder[member], Party.battleTable[1][itemId % 100][5] * amount);
               break;
            default:
               break;
         }

         Party.refreshStats((int)Party.partyOrder[member]);
         Party.recalcStats((int)Party.partyOrder[member]);
      }

   }

   /**
    * Input for the member chooser of a category 2 item. Accept applies the item to the chosen
    * member. Outside mode 2 it applies one item, removes that grid slot and reloads category 2.
    * Cancel returns to the option list unless tabIndex is 2.
    */
   private static void updateUseDialog() {
      if (!Game.consumeKey(65568) && !Game.consumeKey(131072)) {
         if (Game.consumeKey(262144)) {
            detailOpen = false;
            if (tabIndex != 2) {
               listOpen = true;
            } else {
               listOpen = false;
               tabIndex = 0;
            }

            count = 1;
            selectedIndex = 0;
         } else if (Game.consumeKey(4112)) {
            if (selectedIndex > 0) {
               --selectedIndex;
            }
         } else if (Game.consumeKey(8256) && selectedIndex < Party.partySize) {
            ++selectedIndex;
         }
      } else {
         applyItem(Party.partyOrder[selectedIndex], selectedItemId, tabIndex != 2?1:count);
         if (tabIndex != 2) {
            Party.removeSlotItem((focusIndex - 1) * 6 + selectedRow);
            loadItems(listIndex, (byte)2);
         } else {
            tabIndex = 0;
         }

         Ui.showToast("", 12758616);
         listOpen = false;
         detailOpen = false;
         count = 1;
         selectedIndex = 0;
      }
   }

   /**
    * Input for the party item dialog. In subMode 0 the count wraps between 1 and maxCount (the
    * owned count), and key 33024 moves to the buttons. In subMode 1 accept on the first button
    * charges starPower and applies the item to every member.
    */
   private static void updateAmountDialog() {
      if (subMode == 0) {
         if (Game.consumeKey(262144)) {
            amountOpen = false;
            count = 1;
            selectedIndex = 0;
            subMode = 0;
         } else if (Game.consumeKey(4112)) {
            --count;
            if (count < 1) {
               count = maxCount;
            }
         } else if (Game.consumeKey(8256)) {
            ++count;
            if (count > maxCount) {
               count = 1;
            }
         } else if (Game.consumeKey(33024)) {
            if (subMode < 1) {
               ++subMode;
            }
         } else if (Game.consumeKey(16388) && subMode > 0) {
            --subMode;
         }

      } else if (Game.consumeKey(65568) || Game.consumeKey(131072)) {
         if (tabIndex == 0) {
            // The starPower cost is column 3 of the party item times the count. If it is too high
            // nothing is applied, but the dialog and option list still close.
            if (spendStarPower(Party.battleTable[1][selectedItemId % 100][3] * count)) {
               applyPartyItem(itemList[(focusIndex - 1) * 6 + selectedRow][0], count);
               // Reduces the grid slot by the count used, then reloads category 1 so the grid
               // shows the remainder.
               Party.reduceSlot((focusIndex - 1) * 6 + selectedRow, count);
               loadItems(listIndex, (byte)1);
               Ui.showToast("", 12758616);
            } else {
               Ui.showToast("星辰原力不足", 12758616);
            }

            listOpen = false;
            amountOpen = false;
            count = 1;
            selectedIndex = 0;
            tabIndex = 0;
            subMode = 0;
         } else {
            amountOpen = false;
            count = 1;
            selectedIndex = 0;
            tabIndex = 0;
            subMode = 0;
         }
      } else if (Game.consumeKey(262144)) {
         amountOpen = false;
         count = 1;
         selectedIndex = 0;
         tabIndex = 0;
         subMode = 0;
      } else if (Game.consumeKey(4112)) {
         if (tabIndex > 0) {
            --tabIndex;
         }
      } else if (Game.consumeKey(8256)) {
         if (tabIndex < 1) {
            ++tabIndex;
         }
      } else if (Game.consumeKey(33024)) {
         if (subMode < 1) {
            ++subMode;
         }
      } else if (Game.consumeKey(16388)) {
         if (subMode > 0) {
            --subMode;
         }

         tabIndex = 0;
      }

   }

   /**
    * Previews the outcome without changing Party data: copies of current and maximum HP/MP are
    * raised by the same effect pairs applyItem uses, with the same multiplier, and drawn as bars.
    */
   private static void drawUseDialog(Graphics graphics) {
      if (detailOpen) {
         Ui.drawPanel(graphics, 38, 70, 162, 160, 931914, 4);
         int curHp = Party.curStats[Party.partyOrder[selectedIndex]][2];
         int curMp = Party.curStats[Party.partyOrder[selectedIndex]][3];
         int maxHp = Party.tempStats[Party.partyOrder[selectedIndex]][2];
         int maxMp = Party.tempStats[Party.partyOrder[selectedIndex]][3];
         Ui.drawButton(graphics, 90, 85, 60, 1);
         Ui.drawLabel(graphics, ImageBank.shortTable[1 + Party.partyOrder[selectedIndex]], 120, 95, 12758616, 3);
         Ui.drawBlink(graphics, 71, 87, 80, animTick >> 3);
         Ui.drawLabel(graphics, ImageBank.shortTable[71], 120, 120, 12758616, 3);
         Ui.drawHpMpBars(graphics, 70, 123, Party.partyOrder[selectedIndex], 80);
         int length = Party.battleTable[2][selectedItemId % 100].length;

         for(int effect = 0; effect < length - 2 >> 1; ++effect) {
            switch(Party.battleTable[2][selectedItemId % 100][2 + (effect << 1)]) {
               case 9:
                  curHp += Party.battleTable[2][selectedItemId % 100][2 + (effect << 1) + 1] * (tabIndex != 2?1:count);
                  break;
               case 10:
                  curMp += Party.battleTable[2][selectedItemId % 100][2 + (effect << 1) + 1] * (tabIndex != 2?1:count);
                  break;
               case 11:
                  maxHp += Party.battleTable[2][selectedItemId % 100][2 + (effect << 1) + 1] * (tabIndex != 2?1:count);
                  break;
               case 12:
                  maxMp += Party.battleTable[2][selectedItemId % 100][2 + (effect << 1) + 1] * (tabIndex != 2?1:count);
                  break;
               default:
                  break;
            }
         }

         Ui.drawLabel(graphics, ImageBank.shortTable[90], 120, 172, 12758616, 3);
         Ui.drawStatBar(graphics, 70, 180, curHp, maxHp, 80, 0);
         Ui.drawStatBar(graphics, 70, 180, curMp, maxMp, 80, 1);
      }

   }

   /**
    * Shows the count, the total starPower cost against what is held, and the attribute with its
    * total gain (column 5 times count). The cursor sits on the count or on the button for subMode.
    */
   private static void drawAmountDialog(Graphics graphics) {
      if (amountOpen) {
         Ui.drawPanel(graphics, 38, 80, 162, 150, 931914, 4);
         Ui.drawNumber(graphics, count, 120, 110, 2, 17);

         for(int button = 0; button < 2; ++button) {
            Ui.drawButton(graphics, 54 + button * 80, 200, 50, subMode != 1 || tabIndex != button?1:2);
            Ui.drawLabel(graphics, ImageBank.shortTable[65 + button], 74 + button * 80, 205, 12758616, 20);
         }

         Ui.drawLabel(graphics, ImageBank.shortTable[67], 60, 140, 12758616, 20);
         Ui.drawLabel(graphics, ImageBank.shortTable[26], 96, 140, 12758616, 20);
         Ui.drawNumber(graphics, Party.battleTable[1][selectedItemId % 100][3] * count, 169, 143, 2, 24);
         Ui.drawRegion(graphics, ImageBank.noteImages[2], 60, 0, 5, 7, 0, 169, 143);
         Ui.drawNumber(graphics, starPower, 174, 143, 2, 20);
         Ui.drawLabel(graphics, ImageBank.shortTable[attrIconIds[Party.battleTable[1][selectedItemId % 100][4]]], 80, 160, 12758616, 20);
         Ui.drawRegion(graphics, ImageBank.controlsImage, 14, 0, 11, 11, 0, 116, 160);
         Ui.drawNumber(graphics, Party.battleTable[1][selectedItemId % 100][5] * count, 136, 163, 2, 20);
         Ui.drawBlink(graphics, 91, 105, 40, animTick >> 3);
         if (subMode == 0) {
            drawCursor(graphics, 90, 120);
         } else if (subMode == 1) {
            drawCursor(graphics, 54 + tabIndex * 80, 215);
         }

      }
   }

   /**
    * Runs the highlighted option on accept. Most choices hand over to another overlay. Option 34
    * sets detailVisible and leaves listOpen set, so closing the detail returns to this list. Keys
    * 33024 and 16388 cycle the highlight with wrap-around.
    */
   private static void updateOptions() {
      if (Game.consumeKey(65568) || Game.consumeKey(131072)) {
         switch(activeOptions[optionIndex]) {
            case 29:
               listOpen = false;
               return;
            case 34:
               detailVisible = true;
               break;
            case 36:
               listOpen = false;
               tabIndex = 0;
               confirmOpen = true;
               // The upgrade dialog takes the character id and slot, and builds the rank change
               // and cost text (layout 1).
               buildConfirm(Party.partyOrder[selectedIndex], selectedSlot, 1);
               return;
            case 37:
            case 38:
               listOpen = false;
               // Gem options need slot column 1 above -1. The gem list is opened on phase 3.
               if (Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][1] > -1) {
                  openInlayList(3);
                  return;
               }

               Ui.showToast("封印状态不可镶嵌", 12758616);
               return;
            case 61:
               // "Use" depends on the current category. Items whose effect code is 7 add
               // experience to character 0 at once. Entries longer than 4 columns hold that code
               // in column 4 and its amount in column 5, while shorter ones use columns 2 and 3.
               // Other items open the member chooser.
               switch(optionIds[listIndex]) {
                  case 56: {
                     short itemId = itemList[(focusIndex - 1) * 6 + selectedRow][0];
                     if (Party.battleTable[itemId / 100][itemId % 100].length > 4) {
                        if (Party.battleTable[itemId / 100][itemId % 100][4] == 7) {
                           Party.addExp(0, Party.battleTable[itemId / 100][itemId % 100][5]);
                           Party.removeItem(itemId, 1, Party.slotTable, Party.slotTable.length);
                           Ui.showToastValue("", 65280, Party.battleTable[itemId / 100][itemId % 100][5]);
                           Party.compactItems();
                           loadItems(listIndex, optionArgs[listIndex]);
                           listOpen = false;
                           break;
                        }

                        openUseDialog(itemId);
                        break;
                     }

                     if (Party.battleTable[itemId / 100][itemId % 100][2] == 7) {
                        Party.addExp(0, Party.battleTable[itemId / 100][itemId % 100][3]);
                        Party.removeItem(itemId, 1, Party.slotTable, Party.slotTable.length);
                        Ui.showToastValue("", 65280, Party.battleTable[itemId / 100][itemId % 100][3]);
                        Party.compactItems();
                        loadItems(listIndex, optionArgs[listIndex]);
                        listOpen = false;
                        break;
                     }

                     openUseDialog(itemId);
                     break;
                  }
                  case 57:
                     // The party item dialog allows up to the count held in the grid cell.
                     openAmountDialog(itemList[(focusIndex - 1) * 6 + selectedRow][0], itemList[(focusIndex - 1) * 6 + selectedRow][1]);
                     return;
                  case 133:
                     // Category 133 "use" starts slot edit at member choice with this gem as
                     // selectedItemId. closeInlayList only resets the tab and flag here.
                     if (troopUnlocked) {
                        listOpen = false;
                        selectedSlot = 0;
                        selectedIndex = 0;
                        selectedItemId = itemList[(focusIndex - 1) * 6 + selectedRow][0];
                        focusIndex = 0;
                        slotEditOpen = true;
                        closeInlayList(2);
                        maxIndex = Party.partySize;
                        break;
                     }

                     Ui.showToast("神兵系统尚未开启", 12758616);
                     listOpen = false;
                     break;
                  default:
                     return;
               }
               break;
            case 62:
               openCountPopup((byte)0, itemList[(focusIndex - 1) * 6 + selectedRow][1], itemList[(focusIndex - 1) * 6 + selectedRow][0], 0);
               return;
            case 110:
            case 111:
               return;
            default:
               break;
         }

         return;
      }

      if (Game.consumeKey(262144)) {
         listOpen = false;
         return;
      }

      if (Game.consumeKey(33024)) {
         // Pre-increments, then wraps. With 4 options, index 3 becomes 4, which exceeds 3, so it
         // wraps to 0.
         optionIndex = ++optionIndex > optionTotal - 1?0:optionIndex;
         return;
      }

      if (Game.consumeKey(16388)) {
         optionIndex = optionIndex - 1 < 0?optionTotal - 1:optionIndex - 1;
         return;
      }

      if (Game.consumeKey(4112)) {
         return;
      }

      // Consumed so the key does not carry over to another handler.
      Game.consumeKey(8256);
   }

   private static void drawLevel(Graphics graphics, int x, int y, int character) {
      Ui.drawLabel(graphics, ImageBank.shortTable[4], x, y, 12758616, 20);
      drawValue(graphics, Party.getLevel(character), x + 36, y, 0);
   }

   /**
    * Bottom bar: spirit points right-aligned at x 100 and starPower at x 175, each after its icon
    * from uiSheet.
    */
   private static void drawCurrency(Graphics graphics) {
      Ui.resetClip(graphics);
      Ui.drawRegion(graphics, uiSheet, 79, 0, 20, 20, 0, 59, 297);
      Ui.drawNumber(graphics, Party.getSpiritPoints(), 100, 312, 2, 33);
      Ui.drawRegion(graphics, uiSheet, 102, 0, 20, 20, 0, 131, 297);
      Ui.drawNumber(graphics, starPower, 175, 312, 2, 33);
   }

   private static void drawHead(Graphics graphics, int character) {
      Ui.drawRegion(graphics, headImage, headRects[character][0], headRects[character][1], headRects[character][2], headRects[character][3], 0, 14, 40);
   }

   private static void drawCharacterHeader(Graphics graphics, int character) {
      Ui.drawPanel(graphics, 8, 31, 224, 122, 931914, 1);
      drawHead(graphics, character);
      Ui.drawButton(graphics, 11, 128, 94, 1);
      Ui.drawLabel(graphics, ImageBank.shortTable[1 + character], 58, 138, 12758616, 3);
      Ui.drawRegion(graphics, uiSheet, 43, 33, 17, 17, 0, 3 + (animTick >> 3), 85);
      Ui.drawRegion(graphics, uiSheet, 43, 33, 17, 17, 8192, 3 - (animTick >> 3) + 93, 85);
   }

   /**
    * Draws a number with optional glyphs from noteImages[2], 3 pixels lower to align with labels.
    * Style 1 puts a glyph before the number, style 2 a glyph after it at x + 1 + digits * 5, and
    * style 3 both. Style 4 uses noteImages[3] with number size 3. Any other style draws the plain
    * number. digits is the value returned by Ui.drawNumber.
    */
   public static void drawValue(Graphics graphics, int value, int x, int y, int style) {
      y += 3;
      int digits;
      switch(style) {
         case 1:
            Ui.drawRegion(graphics, ImageBank.noteImages[2], 65, 0, 5, 7, 0, x, y);
            Ui.drawNumber(graphics, value, x + 6, y, 2, 0);
            break;
         case 2:
            digits = Ui.drawNumber(graphics, value, x, y, 2, 0);
            Ui.drawRegion(graphics, ImageBank.noteImages[2], 70, 0, 5, 7, 0, x + 1 + digits * 5, y);
            break;
         case 3:
            Ui.drawRegion(graphics, ImageBank.noteImages[2], 65, 0, 5, 7, 0, x, y);
            digits = Ui.drawNumber(graphics, value, x + 6, y, 2, 0);
            Ui.drawRegion(graphics, ImageBank.noteImages[2], 70, 0, 5, 7, 0, x + 7 + digits * 5, y);
            break;
         case 4:
            Ui.drawRegion(graphics, ImageBank.noteImages[3], 150, 0, 15, 23, 0, x, y);
            Ui.drawNumber(graphics, value, x + 17, y, 3, 0);
            break;
         default:
            Ui.drawNumber(graphics, value, x, y, 2, 0);
      }

   }

   /**
    * Picks the save panel text by whether column 4 of the current save slot is set (83) or -1
    * (82). It clears menuReady so the next accept starts a save.
    */
   private static void initSaveInfo() {
      if (Game.saveSlots[Game.saveSlot][4] != -1) {
         resultIconId = 83;
      } else {
         resultIconId = 82;
      }

      menuReady = false;
   }

   /**
    * Draws each category tab at x plus its sprite offset. The selected one uses the highlighted
    * sprite row (4 + its optionArgs value).
    */
   private static void drawOptionTabs(Graphics graphics, int selected, int x, int y) {
      for(int option = 0; option < optionCount; ++option) {
         if (option == selected) {
            Ui.drawRegion(graphics, uiSheet, spriteRects[4 + optionArgs[option]][0], spriteRects[4 + optionArgs[option]][1], spriteRects[4 + optionArgs[option]][2], 12, 0, x + spriteRects[4 + optionArgs[option]][3], y);
         } else {
            Ui.drawRegion(graphics, uiSheet, spriteRects[0 + optionArgs[option]][0], spriteRects[0 + optionArgs[option]][1], spriteRects[0 + optionArgs[option]][2], 12, 0, x + spriteRects[0 + optionArgs[option]][3], y);
         }
      }

   }

   /**
    * Kinds 0 and 2 both centre the highlighted sprite of the first category on x: a 36-wide sprite
    * at x 120 starts at 102. Other kinds draw nothing.
    */
   private static void drawOptionTitle(Graphics graphics, int kind, int x, int y) {
      switch(kind) {
         case 0:
            Ui.drawRegion(graphics, uiSheet, spriteRects[4 + optionArgs[0]][0], spriteRects[4 + optionArgs[0]][1], spriteRects[4 + optionArgs[0]][2], 12, 0, x - spriteRects[4 + optionArgs[0]][2] / 2, y);
            break;
         case 2:
            Ui.drawRegion(graphics, uiSheet, spriteRects[4 + optionArgs[0]][0], spriteRects[4 + optionArgs[0]][1], spriteRects[4 + optionArgs[0]][2], 12, 0, x - spriteRects[4 + optionArgs[0]][2] / 2, y);
            break;
         default:
            break;
      }

   }

   /**
    * Draws 18 cells (6 columns, 3 rows, 30 pixels apart) for list rows scrollOffset..scrollOffset
    * + 2. The highlight matches cell selectedRow + 6 * (focused row - scrollOffset). On the tab
    * row the focused row counts as -1, which matches no cell.
    */
   private static void drawItemGrid(Graphics graphics, int x, int y) {
      for(int cell = 0; cell < 18; ++cell) {
         int cellX = x + cell % 6 * 30 + 2;
         int cellY = y + cell / 6 * 30 + 2;
         Ui.drawStyledBox(graphics, cellX, cellY, 24, 24, selectedRow + 6 * ((focusIndex == 0?-1:focusIndex - 1) - scrollOffset) == cell?9:8);
         if (itemCount > cell + scrollOffset * 6 && selectedRow >= 0 && listIndex >= 0) {
            short itemId;
            // Ids above 300 use the icon of party item 0 rather than their own table row.
            if ((itemId = itemList[cell + scrollOffset * 6][0]) > 300) {
               Ui.drawRegion(graphics, iconImage, Party.battleTable[1][0][1] % gridColumns * 20, Party.battleTable[1][0][1] / gridColumns * 20, 20, 20, 0, cellX + 2, cellY + 2);
            } else {
               Ui.drawRegion(graphics, iconImage, Party.battleTable[itemId / 100][itemId % 100][1] % gridColumns * 20, Party.battleTable[itemId / 100][itemId % 100][1] / gridColumns * 20, 20, 20, 0, cellX + 2, cellY + 2);
               // Counts are hidden for battle actions 3 and 8 and for shop type 110, whose lists
               // are stock rather than held items.
               if (Battle.savedAction != 3 && Battle.savedAction != 8 && Game.shopTypes[Game.menuCursor] != 110) {
                  Ui.drawNumber(graphics, itemList[cell + scrollOffset * 6][1], cellX + 24, cellY + 24, 2, 40);
               }
            }
         }
      }

      // The scroll bar treats the list as 16 rows and positions by the focused row.
      Ui.drawScrollBar(graphics, x + 180 + 6, y + 2, 82, 16, focusIndex == 0?0:focusIndex - 1, 0, 4941954);
   }

   /**
    * Draws the name, then each (code, value) effect pair two per line: an even effect starts a new
    * line and an odd one is offset 95 pixels. Only codes 7 and 9-12 get a label.
    */
   private static void drawConsumableInfo(Graphics graphics, int x, int y, int type, int index) {
      int offset = 0;
      int length = Party.battleTable[type][index].length;
      Ui.drawLabel(graphics, Party.battleTable2[type][index], 120, y + 15 + 0, 12758616, 3);
      offset += 15;

      for(int effect = 0; effect < length - 2 >> 1; ++effect) {
         if (effect % 2 == 0) {
            offset += 15;
         }

         switch(Party.battleTable[type][index][2 + (effect << 1)]) {
            case 7:
               Ui.drawLabel(graphics, ImageBank.shortTable[115], x + 15 + effect % 2 * 95, y + 5 + offset, 12758616, 20);
               drawValue(graphics, Party.battleTable[type][index][2 + (effect << 1) + 1], x + 48 + effect % 2 * 95 + 20, y + offset + 6, 1);
               break;
            case 9:
               Ui.drawLabel(graphics, ImageBank.shortTable[117], x + 15 + effect % 2 * 95, y + 5 + offset, 12758616, 20);
               drawValue(graphics, Party.battleTable[type][index][2 + (effect << 1) + 1], x + 48 + effect % 2 * 95 + 20, y + offset + 6, 1);
               break;
            case 10:
               Ui.drawLabel(graphics, ImageBank.shortTable[118], x + 15 + effect % 2 * 95, y + 5 + offset, 12758616, 20);
               drawValue(graphics, Party.battleTable[type][index][2 + (effect << 1) + 1], x + 48 + effect % 2 * 95 + 20, y + offset + 6, 1);
               break;
            case 11:
               Ui.drawLabel(graphics, ImageBank.shortTable[105], x + 15 + effect % 2 * 95, y + 5 + offset, 12758616, 20);
               drawValue(graphics, Party.battleTable[type][index][2 + (effect << 1) + 1], x + 48 + effect % 2 * 95 + 20, y + offset + 6, 1);
               break;
            case 12:
               Ui.drawLabel(graphics, ImageBank.shortTable[106], x + 15 + effect % 2 * 95, y + 5 + offset, 12758616, 20);
               drawValue(graphics, Party.battleTable[type][index][2 + (effect << 1) + 1], x + 48 + effect % 2 * 95 + 20, y + offset + 6, 1);
               break;
            default:
               break;
         }
      }

      if (Game.showPrice) {
         offset += 15;
         Ui.drawLabel(graphics, ImageBank.shortTable[87], x + 15, y + 5 + offset, 12758616, 20);
         short price = Party.battleTable[type][index][0];
         // The shown price is halved for shop type 111 and doubled for battle actions 3 and 8. A
         // stored 40 shows as 20, 40 or 80.
         Ui.drawNumber(graphics, Battle.savedAction != 3 && Battle.savedAction != 8?(Game.shopTypes[Game.menuCursor] == 111?price >> 1:price):price << 1, x + 15 + 36, y + offset + 8, 2, 0);
      }

   }

   private static void drawPotionInfo(Graphics graphics, int x, int y, int type, int index) {
      Ui.drawLabel(graphics, ImageBank.shortTable[57], 120, y + 55 - 35, 12758616, 3);
      Ui.drawLabel(graphics, ImageBank.shortTable[70], x + 15, y + 55 - 20, 12758616, 20);
      Ui.drawLabel(graphics, Party.battleTable2[type][index], x + 15 + 36 + 10, y + 55 - 20, 12758616, 20);
      Ui.drawLabel(graphics, ImageBank.shortTable[attrIconIds[Party.battleTable[type][index][4]]], x + 15, y + 55 - 5, 12758616, 20);
      Ui.drawLabel(graphics, ImageBank.shortTable[64], x + 15 + 36 + 10, y + 55 - 5, 12758616, 20);
      Ui.drawNumber(graphics, Party.battleTable[type][index][5], x + 15 + 36 + 10 + 24 + 5, y + 55 - 2, 2, 0);
      if (Game.showPrice) {
         Ui.drawLabel(graphics, ImageBank.shortTable[87], x + 15, y + 55 + 9, 12758616, 20);
         short price = Party.battleTable[type][index][0];
         Ui.drawNumber(graphics, Battle.savedAction != 3 && Battle.savedAction != 8?(Game.shopTypes[Game.menuCursor] == 111?price >> 1:price):price << 1, x + 15 + 36 + 10, y + 55 + 9 + 2, 2, 0);
      }

   }

   /**
    * Shows a fixed label and price 200, the same cost that category 35 purchases charge in
    * updateItemPage.
    */
   private static void drawMaterialInfo(Graphics graphics, int x, int y) {
      Ui.drawLabel(graphics, ImageBank.shortTable[35], 120, y + 55 - 35, 12758616, 3);
      Ui.drawLabel(graphics, ImageBank.shortTable[87], x + 15, y + 40, 12758616, 20);
      Ui.drawNumber(graphics, 200, x + 15 + 36, y + 40 + 2, 2, 0);
   }

   /**
    * Gem columns used: 2 picks the name label (57 + value), 3 the level, 6 the attribute, 7 or 8
    * the amount, 4 the roll threshold, and 0 the price.
    */
   private static void drawGemInfo(Graphics graphics, int x, int y, int type, int index) {
      Ui.drawLabel(graphics, ImageBank.shortTable[57 + Party.battleTable[type][index][2]], 120, y + 55 - 35, 12758616, 3);
      y -= 5;
      // levelIconIds has seven entries, so levels 1..7 get a level label. Higher levels skip it
      // and move the rest up 15 pixels.
      if (tableValue(type, index, 3) - 1 >= 7) {
         y -= 15;
      } else {
         Ui.drawLabel(graphics, ImageBank.shortTable[4], x + 15, y + 55 - 20, 12758616, 20);
         Ui.drawLabel(graphics, ImageBank.shortTable[levelIconIds[tableValue(type, index, 3) - 1]], x + 15 + 36, y + 55 - 20, 12758616, 20);
      }

      Ui.drawLabel(graphics, ImageBank.shortTable[attrIconIds[tableValue(type, index, 6)]], x + 15, y + 55 - 6, 12758616, 20);
      Ui.drawRegion(graphics, ImageBank.noteImages[2], 65, 0, 5, 7, 0, x + 15 + 48 + 24, y + 55 - 3);
      if (Party.battleTable[type][index][7] != 0) {
         Ui.drawNumber(graphics, Party.battleTable[type][index][7], x + 15 + 48 + 24 + 20, y + 55 - 3, 2, 24);
         Ui.drawRegion(graphics, ImageBank.noteImages[2], 70, 0, 5, 7, 0, x + 15 + 48 + 24 + 20, y + 55 - 3);
      } else {
         Ui.drawNumber(graphics, Party.battleTable[type][index][8], x + 15 + 48 + 24 + 20, y + 55 - 3, 2, 24);
      }

      Ui.drawLabel(graphics, ImageBank.shortTable[63], x + 15, y + 55 + 9, 12758616, 20);
      Ui.drawNumber(graphics, Party.battleTable[type][index][4], x + 15 + 48 + 24 + 20, y + 55 + 15 - 3, 2, 24);
      Ui.drawRegion(graphics, ImageBank.noteImages[2], 70, 0, 5, 7, 0, x + 15 + 48 + 24 + 20, y + 55 + 15 - 3);
      if (slotChoiceOpen) {
         drawCompare(graphics, x + 15, y, index, (byte)0);
      }

      if (Game.showPrice) {
         Ui.drawLabel(graphics, ImageBank.shortTable[87], x + 15, y + 55 + 24, 12758616, 20);
         short price = Party.battleTable[type][index][0];
         Ui.drawNumber(graphics, Battle.savedAction != 3 && Battle.savedAction != 8?(Game.shopTypes[Game.menuCursor] == 111?price >> 1:price):price << 1, x + 15 + 36, y + 55 + 24 + 2, 2, 0);
      }

   }

   /**
    * Draws the comparison rows. Row 0 shows the new gem's attribute, a marker for the direction
    * and the amount. Row 1 shows the same for the gem now in the slot. Layout 1 moves row 1 left
    * 86 and down 15 to fit the confirm dialog.
    */
   private static void drawCompare(Graphics graphics, int x, int y, int gemId, byte layout) {
      if (compareRows[0] != null) {
         Ui.drawLabel(graphics, ImageBank.shortTable[attrIconIds[tableValue(0, gemId, 6)]], x, y + 55 + 24, 12758616, 20);
         if (compareRows[0][1] == 0) {
            Ui.drawRegion(graphics, ImageBank.controlsImage, 14, 0, 11, 11, 0, x + 36, y + 55 + 24);
         } else if (compareRows[0][1] == 2) {
            Ui.drawRegion(graphics, ImageBank.controlsImage, 36, 0, 11, 11, 0, x + 36, y + 55 + 24);
         } else {
            Ui.drawRegion(graphics, ImageBank.controlsImage, 25, 0, 11, 11, 0, x + 36, y + 55 + 24);
         }

         Ui.drawNumber(graphics, compareRows[0][2], x + 36 + 30, y + 55 + 24 + 2, 2, 24);
         if (Party.battleTable[0][gemId % 100][7] != 0) {
            Ui.drawRegion(graphics, ImageBank.noteImages[2], 70, 0, 5, 7, 0, x + 36 + 30, y + 55 + 24 + 2);
         }
      }

      if (compareRows[1] != null) {
         if (layout == 1) {
            x -= 86;
            y += 15;
         }

         Ui.drawLabel(graphics, ImageBank.shortTable[attrIconIds[tableValue(0, Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2], 6)]], x + 36 + 50, y + 55 + 24, 12758616, 20);
         if (compareRows[1][1] == 0) {
            Ui.drawRegion(graphics, ImageBank.controlsImage, 14, 0, 11, 11, 0, x + 36 + 50 + 36, y + 55 + 24);
         } else if (compareRows[1][1] == 2) {
            Ui.drawRegion(graphics, ImageBank.controlsImage, 36, 0, 11, 11, 0, x + 36 + 50 + 36, y + 55 + 24);
         } else {
            Ui.drawRegion(graphics, ImageBank.controlsImage, 25, 0, 11, 11, 0, x + 36 + 50 + 36, y + 55 + 24);
         }

         Ui.drawNumber(graphics, compareRows[1][2], x + 36 + 50 + 36 + 30, y + 55 + 24 + 2, 2, 24);
         // Attribute codes 4 and 6-10 get the suffix glyph after the amount.
         if (tableValue(0, Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2], 6) == 4 || tableValue(0, Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2], 6) == 6 || tableValue(0, Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2], 6) == 7 || tableValue(0, Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2], 6) == 8 || tableValue(0, Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2], 6) == 9 || tableValue(0, Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2], 6) == 10) {
            Ui.drawRegion(graphics, ImageBank.noteImages[2], 70, 0, 5, 7, 0, x + 36 + 50 + 36 + 30, y + 55 + 24 + 2);
         }
      }

   }

   /**
    * Describes the selected slot: owner label, rank label (rankIconIds[rank + 1], so rank -1 uses
    * the first), the current value at column rank * 2 + 5, and for rank 2 or less the next value
    * at column (rank + 1) * 2 + 5. Rank 1 reads column 7 now and 9 next. Column 3 chooses a stat
    * label (0) or a skill name with its type suffix (1).
    */
   private static void drawSlotInfo(Graphics graphics, int x, int y) {
      if (selectedIndex >= 0) {
         Ui.drawLabel(graphics, Party.dataTableA[Party.partyOrder[selectedIndex] * 7 + selectedSlot], 108, y + 55 - 45, 12758616, 20);
         Ui.drawLabel(graphics, ImageBank.shortTable[19 + Party.partyOrder[selectedIndex]], 150, y + 55 - 45, 12758616, 20);
         Ui.drawLabel(graphics, ImageBank.shortTable[119], x, y + 55 - 30, 12758616, 20);
         Ui.drawLabel(graphics, ImageBank.shortTable[rankIconIds[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][1] + 1]], x + 40, y + 55 - 30, 12758616, 20);
         // A rank below 0 has no current value, so the next-rank block moves up 15 pixels.
         if (Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][1] < 0) {
            y -= 15;
         } else {
            Ui.drawLabel(graphics, ImageBank.shortTable[39], x, y + 55 - 15, 12758616, 20);
            if (Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][3] == 0) {
               Ui.drawLabel(graphics, ImageBank.shortTable[skillIconIds[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]]], x + 60, y + 55 - 15, 12758616, 20);
               Ui.drawRegion(graphics, ImageBank.noteImages[2], 65, 0, 5, 7, 0, x + 60 + ImageBank.shortTable[skillIconIds[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]]].length * 12 + 5, y + 55 + 2 - 15);
               Ui.drawNumber(graphics, Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][1] * 2 + 5], x + 60 + ImageBank.shortTable[skillIconIds[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]]].length * 12 + 15, y + 55 + 2 - 15, 2, 0);
            } else {
               Ui.drawLabel(graphics, Party.dataTableC[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]], x + 48, y + 55 - 15, 12758616, 20);
               Ui.drawNumber(graphics, Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][1] * 2 + 5], x + 48 + Party.dataTableC[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]].length * 12 + 10, y + 55 + 2 - 15, 2, 0);
               Ui.drawRegion(graphics, ImageBank.noteImages[2], 70, 0, 5, 7, 0, x + 48 + Party.dataTableC[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]].length * 12 + 10 + 15, y + 55 + 2 - 15);
               switch(Party.dataTableD[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]][0]) {
                  case -2:
                     Ui.drawLabel(graphics, ImageBank.shortTable[125], x + 48 + Party.dataTableC[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]].length * 12 + 10 + 15 + 5, y + 55 - 15, 12758616, 20);
                     break;
                  case -1:
                     Ui.drawLabel(graphics, ImageBank.shortTable[124], x + 48 + Party.dataTableC[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]].length * 12 + 10 + 15 + 5, y + 55 - 15, 12758616, 20);
                     break;
                  case 1:
                     Ui.drawLabel(graphics, ImageBank.shortTable[122], x + 48 + Party.dataTableC[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]].length * 12 + 10 + 15 + 5, y + 55 - 15, 12758616, 20);
                     break;
                  case 2:
                     Ui.drawLabel(graphics, ImageBank.shortTable[123], x + 48 + Party.dataTableC[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]].length * 12 + 10 + 15 + 5, y + 55 - 15, 12758616, 20);
                     break;
                  default:
                     break;
               }
            }
         }

         if (Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][1] <= 2) {
            Ui.drawLabel(graphics, ImageBank.shortTable[40], x, y + 55, 12758616, 20);
            if (Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][3] == 0) {
               Ui.drawLabel(graphics, ImageBank.shortTable[skillIconIds[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]]], x + 60, y + 55, 12758616, 20);
               Ui.drawRegion(graphics, ImageBank.noteImages[2], 65, 0, 5, 7, 0, x + 60 + ImageBank.shortTable[skillIconIds[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]]].length * 12 + 5, y + 55 + 2);
               Ui.drawNumber(graphics, Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][(Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][1] + 1) * 2 + 5], x + 60 + ImageBank.shortTable[skillIconIds[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]]].length * 12 + 15, y + 55 + 2, 2, 0);
            } else if (Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][1] < 0) {
               Ui.drawLabel(graphics, ImageBank.shortTable[121], x + 48, y + 55, 12758616, 20);
               Ui.drawLabel(graphics, Party.dataTableC[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]], x + 48 + 60, y + 55, 12758616, 20);
               Ui.drawNumber(graphics, Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][(Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][1] + 1) * 2 + 5], x + 40, y + 55 + 2 + 15, 2, 0);
               Ui.drawRegion(graphics, ImageBank.noteImages[2], 70, 0, 5, 7, 0, x + 55, y + 55 + 2 + 15);
               switch(Party.dataTableD[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]][0]) {
                  case -2:
                     Ui.drawLabel(graphics, ImageBank.shortTable[125], x + 60, y + 55 + 15, 12758616, 20);
                     break;
                  case -1:
                     Ui.drawLabel(graphics, ImageBank.shortTable[124], x + 60, y + 55 + 15, 12758616, 20);
                     return;
                  case 1:
                     Ui.drawLabel(graphics, ImageBank.shortTable[122], x + 60, y + 55 + 15, 12758616, 20);
                     return;
                  case 2:
                     Ui.drawLabel(graphics, ImageBank.shortTable[123], x + 60, y + 55 + 15, 12758616, 20);
                     return;
                  default:
                     break;
               }
            } else {
               Ui.drawLabel(graphics, Party.dataTableC[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]], x + 48, y + 55, 12758616, 20);
               Ui.drawNumber(graphics, Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][(Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][1] + 1) * 2 + 5], x + 48 + Party.dataTableC[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]].length * 12 + 10, y + 55 + 2, 2, 0);
               Ui.drawRegion(graphics, ImageBank.noteImages[2], 70, 0, 5, 7, 0, x + 48 + Party.dataTableC[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]].length * 12 + 10 + 15, y + 55 + 2);
               switch(Party.dataTableD[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]][0]) {
                  case -2:
                     Ui.drawLabel(graphics, ImageBank.shortTable[125], x + 48 + Party.dataTableC[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]].length * 12 + 10 + 15 + 5, y + 55, 12758616, 20);
                     break;
                  case -1:
                     Ui.drawLabel(graphics, ImageBank.shortTable[124], x + 48 + Party.dataTableC[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]].length * 12 + 10 + 15 + 5, y + 55, 12758616, 20);
                     return;
                  case 1:
                     Ui.drawLabel(graphics, ImageBank.shortTable[122], x + 48 + Party.dataTableC[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]].length * 12 + 10 + 15 + 5, y + 55, 12758616, 20);
                     return;
                  case 2:
                     Ui.drawLabel(graphics, ImageBank.shortTable[123], x + 48 + Party.dataTableC[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][4]].length * 12 + 10 + 15 + 5, y + 55, 12758616, 20);
                     return;
                  default:
                     break;
               }
            }
         }
      }

   }

   /**
    * Shows the gem in the selected slot, or label 126 when column 2 is -1. Level, attribute and
    * amount come from the gem table row as in drawGemInfo.
    */
   private static void drawSlotGem(Graphics graphics, int x, int y) {
      if (selectedIndex >= 0) {
         Ui.drawLabel(graphics, ImageBank.shortTable[41], x + 15, y + 8, 12758616, 20);
         if (Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2] == -1) {
            Ui.drawLabel(graphics, ImageBank.shortTable[126], x + 15 + 48 + 15, y + 8, 12758616, 20);
         } else {
            Ui.drawLabel(graphics, ImageBank.shortTable[57 + Party.battleTable[0][Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2]][2]], x + 15 + 48 + 15, y + 8, 12758616, 20);
            if (Party.battleTable[0][Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2]][3] - 1 >= 7) {
               y -= 15;
            } else {
               Ui.drawLabel(graphics, ImageBank.shortTable[4], x + 15, y + 8 + 15, 12758616, 20);
               Ui.drawLabel(graphics, ImageBank.shortTable[levelIconIds[Party.battleTable[0][Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2]][3] - 1]], x + 15 + 36 + 15, y + 8 + 15, 12758616, 20);
            }

            Ui.drawLabel(graphics, ImageBank.shortTable[attrIconIds[Party.battleTable[0][Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2]][6]]], x + 15, y + 8 + 30, 12758616, 20);
            Ui.drawLabel(graphics, ImageBank.shortTable[64], x + 15 + 36 + 15, y + 8 + 30, 12758616, 20);
            if (Party.battleTable[0][Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2]][7] != 0) {
               Ui.drawNumber(graphics, Party.battleTable[0][Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2]][7], x + 15 + 36 + 15 + 24 + 20, y + 8 + 30 + 3, 2, 24);
               Ui.drawRegion(graphics, ImageBank.noteImages[2], 70, 0, 5, 7, 0, x + 15 + 36 + 15 + 24 + 20, y + 8 + 30 + 3);
            } else {
               Ui.drawNumber(graphics, Party.battleTable[0][Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2]][8], x + 15 + 48 + 24 + 20, y + 8 + 30 + 3, 2, 24);
            }
         }
      }

   }

   /**
    * Rebuilds itemList from inventory rows whose id is set (not -1) and whose id / 100 equals
    * category. Category 2 keeps ids 200..299. Rows are copied, so later inventory changes need
    * another call. Category ids other than 56, 57 and 133 leave the list empty.
    */
   private static void loadItems(int option, byte category) {
      itemCount = 0;
      switch(optionIds[option]) {
         case 56:
         case 57:
         case 133:
            for(int slot = 0; slot < Party.slotTable.length; ++slot) {
               if (Party.slotTable[slot][0] > -1 && Party.slotTable[slot][0] / 100 == category) {
                  itemList[itemCount] = new short[Party.slotTable[slot].length];
                  System.arraycopy(Party.slotTable[slot], 0, itemList[itemCount], 0, Party.slotTable[slot].length);
                  ++itemCount;
               }
            }
            break;
         default:
            break;
      }
   }

   /**
    * Lists category 2 inventory rows whose column 5 is not -1. These are the herbs the conversion
    * popup accepts.
    */
   private static void loadHerbs() {
      itemCount = 0;

      for(int slot = 0; slot < Party.slotTable.length; ++slot) {
         if (Party.slotTable[slot][0] > -1 && Party.slotTable[slot][0] / 100 == 2 && Party.slotTable[slot][5] != -1) {
            itemList[itemCount] = new short[Party.slotTable[slot].length];
            System.arraycopy(Party.slotTable[slot], 0, itemList[itemCount], 0, Party.slotTable[slot].length);
            ++itemCount;
         }
      }

   }

   /**
    * Builds the list from shop stock. Category 35 keeps {id, stock column 1}. The other categories
    * store {id, 1} followed by the item's table row, so entry [2] is table column 0, which the
    * item page uses as the price.
    */
   private static void loadShopItems(int option, byte category, short[][] stock) {
      itemCount = 0;
      switch(optionIds[option]) {
         case 35:
            for(int entry = 0; entry < stock.length; ++entry) {
               if (stock[entry][0] / 100 == category) {
                  itemList[itemCount] = new short[2];
                  itemList[itemCount][0] = stock[entry][0];
                  itemList[itemCount][1] = stock[entry][1];
                  ++itemCount;
               }
            }
            break;
         case 56:
         case 57:
         case 133:
            for(int entry = 0; entry < stock.length; ++entry) {
               if (stock[entry][0] / 100 == category) {
                  itemList[itemCount] = new short[itemData(stock[entry][0]).length + 2];
                  itemList[itemCount][0] = stock[entry][0];
                  itemList[itemCount][1] = 1;
                  System.arraycopy(itemData(stock[entry][0]), 0, itemList[itemCount], 2, itemData(stock[entry][0]).length);
                  ++itemCount;
               }
            }
            return;
         default:
            break;
      }
   }

   private static short[] itemData(int itemId) {
      return Party.battleTable[itemId / 100][itemId % 100];
   }

   /**
    * Enters a phase and resets the cursors it needs. focusIndex always ends at 0. The default
    * branch covers phase 3: it starts on the first category and loads its items, but only while
    * tabIndex is 0.
    */
   private static void enterPhase(int newPhase) {
      phase = (byte)newPhase;
      done:
      switch(newPhase) {
         case 0:
            selectedRow = -1;
            listIndex = -1;
            break;
         case 1:
            selectedRow = 0;
            break;
         case 2:
            selectedRow = 0;
            maxIndex = Party.partySize;
            break;
         case 4:
         case 5:
            count = 1;
            maxIndex = 1;
            selectedRow = 0;
            break;
         default:
            scrollOffset = 0;
            listIndex = 0;
            selectedRow = 0;
            switch(tabIndex) {
               case 0:
                  switch(screenId) {
                     case 0:
                        maxIndex = 5;
                        break;
                     case 1:
                        // Shop type 110 lists the stock table skillTableF. Other shops list held
                        // category 2 items.
                        if (Game.shopTypes[Game.menuCursor] == 110) {
                           loadShopItems(listIndex, (byte)2, Party.skillTableF);
                           break done;
                        }

                        loadItems(listIndex, (byte)2);
                        break done;
                     case 2:
                        maxIndex = 1;
                        // The battle item screen loads category 2 only for actions 5 and 10. For
                        // other actions the list stays empty.
                        switch(Battle.savedAction) {
                           case 5:
                           case 10:
                              break;
                           default:
                              break done;
                        }
                        break;
                     case 4:
                        loadShopItems(listIndex, (byte)2, Party.skillTableE);
                        break done;
                     default:
                        break done;
                  }

                  loadItems(listIndex, (byte)2);
                  break;
               default:
                  break;
            }
            break;
      }

      focusIndex = 0;
   }

   /**
    * Focus 0 moves over the entries; accept opens one, setting up its data first. Focus 1 runs the
    * opened entry. Cancel there sets focus back to 0, but the entry's handling below still runs in
    * the same frame.
    */
   private static void updateSystemPage() {
      switch(focusIndex) {
         case 0:
            if (Game.consumeKey(262144)) {
               enterPhase(0);
               return;
            }

            if (Game.consumeKey(131072) | Game.consumeKey(65568)) {
               switch(menuItemIds[selectedRow]) {
                  case 76:
                     initSaveInfo();
                     break;
                  case 78:
                     initHelpText();
                     break;
                  default:
                     break;
               }

               focusIndex = 1;
               return;
            }

            if (Game.consumeKey(33024)) {
               if (selectedRow < menuItemIds.length - 1) {
                  ++selectedRow;
                  return;
               }
               break;
            }

            // Moving up from the first entry leaves the page for the tab bar.
            if (Game.consumeKey(16388)) {
               if (selectedRow > 0) {
                  --selectedRow;
                  return;
               }

               if (selectedRow == 0) {
                  enterPhase(0);
                  return;
               }
            }
            break;
         case 1:
            if (Game.consumeKey(262144)) {
               focusIndex = 0;
            }

            switch(menuItemIds[selectedRow]) {
               case 76:
                  // After a save starts, each frame polls Game.checkSaveDone and returns to the
                  // menu when it reports completion.
                  if (menuReady) {
                     if (Game.checkSaveDone()) {
                        focusIndex = 0;
                        return;
                     }
                     break;
                  }

                  if (Game.consumeKey(196640)) {
                     saveGame((byte)Game.saveSlot);
                     return;
                  }
                  break;
               case 77:
                  if (Game.consumeKey(8256)) {
                     // Volume runs 0..8, matching the eight bars. The track is set again so the
                     // new level applies.
                     if (ImageBank.musicVolume < 8) {
                        ++ImageBank.musicVolume;
                        ImageBank.setMusicTrack(ImageBank.musicTrack);
                        return;
                     }
                     break;
                  }

                  if (Game.consumeKey(4112)) {
                     if (ImageBank.musicVolume > 0) {
                        --ImageBank.musicVolume;
                        ImageBank.setMusicTrack(ImageBank.musicTrack);
                        return;
                     }
                     break;
                  }

                  if (Game.consumeKey(196640)) {
                     focusIndex = 0;
                     return;
                  }
                  break;
               case 78:
                  // Uses held keys rather than consumed ones, so the help text scrolls one line
                  // per frame while a key is held.
                  if (Game.isKeyHeld(16388)) {
                     if (listScroll > 0) {
                        --listScroll;
                        return;
                     }
                     break;
                  }

                  if (Game.isKeyHeld(33024)) {
                     if (listScroll < visibleCount - 1) {
                        ++listScroll;
                        return;
                     }
                     break;
                  }

                  if (Game.consumeKey(196640)) {
                     focusIndex = 0;
                     return;
                  }
                  break;
               case 79:
                  if (Game.consumeKey(196640)) {
                     // Schedules exit code 13 and then leaves this screen through close().
                     Game.scheduleExit(13);
                     close();
                  }
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Accept opens the focused entry through Game.openEntry. Focus is clamped to listCount - 1, and
    * moving up from entry 0 goes back to the tab bar.
    */
   private static void updateEntryList() {
      if (Game.consumeKey(262144)) {
         enterPhase(0);
      } else if (Game.consumeKey(131072) | Game.consumeKey(65568)) {
         Game.openEntry(focusIndex);
      } else if (Game.consumeKey(33024)) {
         if (focusIndex < listCount - 1) {
            ++focusIndex;
         }
      } else if (Game.consumeKey(16388)) {
         if (focusIndex > 0) {
            --focusIndex;
         } else if (focusIndex == 0) {
            enterPhase(0);
         }
      }

   }

   private static void updateMenu() {
      if (Game.consumeKey(262144)) {
         // Cancel on the tab bar leaves the screen. The music track is set again after close().
         close();
         ImageBank.setMusicTrack(ImageBank.musicTrack);
      } else if (Game.consumeKey(33024) | Game.consumeKey(65568) | Game.consumeKey(131072)) {
         // Enters the page for the highlighted tab, since phases 1-5 follow the tab order.
         enterPhase(menuIndex + 1);
      } else if (Game.consumeKey(8256)) {
         // Post-increment: the old index is compared and the result is 0 or the incremented index.
         // With 5 tabs, index 4 wraps to 0 and index 2 becomes 3. The decrement below mirrors
         // this.
         menuIndex = menuIndex++ >= menuCount - 1?0:menuIndex;
         focusIndex = 0;
         // The item tab always reopens with the three default categories.
         if (menuIds[menuIndex] == 55) {
            setOptions(new int[]{56, 57, 133}, new byte[]{2, 1, 0});
         }

         selectedIndex = 0;
      } else if (Game.consumeKey(4112)) {
         menuIndex = menuIndex-- <= 0?menuCount - 1:menuIndex;
         focusIndex = 0;
         if (menuIds[menuIndex] == 55) {
            setOptions(new int[]{56, 57, 133}, new byte[]{2, 1, 0});
         }

         selectedIndex = 0;
      }
   }

   /**
    * Cycles the viewed member between positions 0 and Party.partySize. 16388 and the cancel key
    * return to the tab bar.
    */
   private static void updateStatusPage() {
      if (Game.consumeKey(16388) | Game.consumeKey(262144)) {
         enterPhase(0);
      } else if (Game.consumeKey(4112)) {
         if (selectedIndex > 0) {
            --selectedIndex;
         }
      } else if (Game.consumeKey(8256) && selectedIndex < Party.partySize) {
         ++selectedIndex;
      }
   }

   /**
    * Focus 0 chooses the member; moving forward to slot choice needs troopUnlocked. Focus 1
    * chooses a slot, and accept opens its option list. Focus 2 handles a two-button choice that
    * acts on the slot at selectedRow.
    */
   private static void updateEquipPage() {
      switch(focusIndex) {
         case 0:
            if (Game.consumeKey(262144) | Game.consumeKey(16388)) {
               enterPhase(0);
            } else if (Game.consumeKey(131072) | Game.consumeKey(65568) | Game.consumeKey(33024)) {
               if (troopUnlocked) {
                  ++focusIndex;
                  selectedSlot = 0;
                  maxIndex = 7;
               } else {
                  Ui.showToast("神兵系统尚未开启", 12758616);
               }
            } else if (Game.consumeKey(8256)) {
               if (selectedIndex < maxIndex) {
                  ++selectedIndex;
               }
            } else if (Game.consumeKey(4112) && selectedIndex > 0) {
               --selectedIndex;
            }
            break;
         case 1:
            if (Game.consumeKey(262144) | Game.consumeKey(16388)) {
               --focusIndex;
               maxIndex = Party.partySize;
            } else if (Game.consumeKey(131072) | Game.consumeKey(65568)) {
               // A slot at rank 3 is not offered upgrade option 36. A slot with a gem gets replace
               // (38) and details (34), while an empty one gets inlay (37).
               if (Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][1] != 3) {
                  if (Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2] != -1) {
                     openOptions(new int[]{36, 38, 34, 29}, selectedSlot);
                  } else {
                     openOptions(new int[]{36, 37, 29}, selectedSlot);
                  }
               } else if (Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedSlot][2] != -1) {
                  openOptions(new int[]{38, 34, 29}, selectedSlot);
               } else {
                  openOptions(new int[]{37, 29}, selectedSlot);
               }
            } else if (Game.consumeKey(8256)) {
               if (selectedSlot < 6) {
                  ++selectedSlot;
               }
            } else if (Game.consumeKey(4112) && selectedSlot > 0) {
               --selectedSlot;
            }
            break;
         case 2:
            if (Game.consumeKey(262144)) {
               enterPhase(0);
            } else if (Game.consumeKey(131072) | Game.consumeKey(65568)) {
               switch(tabIndex) {
                  case 0:
                     switch(activeOptions[optionIndex]) {
                        case 36:
                           // Raises the rank of the slot at selectedRow. For a skill slot (column
                           // 3 is 1), it writes columns 9 and 2 of the linked skill row, taking
                           // the value for the new rank from column 2r + 5.
                           Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedRow][1] = (short)(Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedRow][1] + 1);
                           if (Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedRow][3] == 1) {
                              Party.dataTableD[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedRow][4]][9] = 1;
                              switch(Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedRow][1]) {
                                 case 0:
                                    Party.dataTableD[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedRow][4]][2] = Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedRow][5];
                                    break;
                                 case 1:
                                    Party.dataTableD[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedRow][4]][2] = Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedRow][7];
                                    break;
                                 case 2:
                                    Party.dataTableD[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedRow][4]][2] = Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedRow][9];
                                    break;
                                 case 3:
                                    Party.dataTableD[Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedRow][4]][2] = Party.dataTableB[Party.partyOrder[selectedIndex] * 7 + selectedRow][11];
                                    break;
                                 default:
                                    break;
                              }

                              Ui.showToast("升级成功，习得技能", 12758616);
                              focusIndex = 1;
                              tabIndex = 0;
                              return;
                           }

                           Party.recalcStats((int)Party.partyOrder[selectedIndex]);
                           Ui.showToast("升级成功，属性加成", 12758616);
                           focusIndex = 1;
                           tabIndex = 0;
                           return;
                        default:
                           return;
                     }
                  case 1:
                     enterPhase(0);
                     break;
                  default:
                     break;
               }
            } else if (Game.consumeKey(8256)) {
               if (tabIndex == 0) {
                  ++tabIndex;
               }
            } else if (Game.consumeKey(4112) && tabIndex == 1) {
               --tabIndex;
            }
            break;
         default:
            break;
      }

   }

   /**
    * Focus 0 is the category row: moving sideways reloads the list and forward enters the grid. On
    * the grid, accept acts on the highlighted item according to the category id and screenId.
    * Cancel goes back to the category row on screens 0 and 1, and closes the screen on 2, 4 and 5.
    */
   private static void updateItemPage() {
      done:
      switch(focusIndex) {
         case 0:
            if (Game.consumeKey(262144) | Game.consumeKey(16388)) {
               switch(screenId) {
                  case 0:
                     enterPhase(0);
                     break done;
                  case 1:
                  case 2:
                  case 4:
                  case 5:
                     close();
                     break;
                  default:
                     break;
               }

               return;
            }

            if (Game.consumeKey(131072) | Game.consumeKey(65568) | Game.consumeKey(33024)) {
               ++focusIndex;
               scrollOffset = 0;
               selectedRow = 0;
               return;
            }

            if (Game.consumeKey(8256)) {
               if (listIndex < optionCount - 1 && optionCount > 1) {
                  ++listIndex;
                  // The source of each category matches enterPhase: shop type 110 uses skillTableF
                  // stock, battle actions 3 and 8 use skillTableE stock, and everything else uses
                  // the inventory.
                  if (Game.shopTypes[Game.menuCursor] == 110) {
                     loadShopItems(listIndex, optionArgs[listIndex], Party.skillTableF);
                     return;
                  }

                  if (Battle.savedAction != 3 && Battle.savedAction != 8) {
                     loadItems(listIndex, optionArgs[listIndex]);
                     return;
                  }

                  loadShopItems(listIndex, optionArgs[listIndex], Party.skillTableE);
                  return;
               }
               break;
            }

            if (Game.consumeKey(4112) && listIndex > 0 && optionCount > 1) {
               --listIndex;
               if (Game.shopTypes[Game.menuCursor] == 110) {
                  loadShopItems(listIndex, optionArgs[listIndex], Party.skillTableF);
                  return;
               }

               if (Battle.savedAction != 3 && Battle.savedAction != 8) {
                  loadItems(listIndex, optionArgs[listIndex]);
                  return;
               }

               loadShopItems(listIndex, optionArgs[listIndex], Party.skillTableE);
               return;
            }
            break;
         default:
            if (Game.consumeKey(262144)) {
               switch(screenId) {
                  case 0:
                  case 1:
                     focusIndex = 0;
                     break done;
                  case 2:
                  case 4:
                  case 5:
                     close();
                     break;
                  default:
                     break;
               }

               return;
            }

            if (Game.consumeKey(131072) | Game.consumeKey(65568)) {
               // An empty cell does nothing.
               if (itemCount - 1 < (focusIndex - 1) * 6 + selectedRow) {
                  return;
               }

               switch(optionIds[listIndex]) {
                  case 35:
                     // Category 35 purchases allow up to 9 at a fixed 200 each. openBuyPopup
                     // receives entry [1] as the item and entry [0] as pendingSlot.
                     openBuyPopup((byte)1, 9, itemList[(focusIndex - 1) * 6 + selectedRow][1], itemList[(focusIndex - 1) * 6 + selectedRow][0], 200);
                     break;
                  case 56:
                     switch(screenId) {
                        case 0: {
                           short itemId = itemList[(focusIndex - 1) * 6 + selectedRow][0];
                           // On the party menu, category 56 items whose column 2 is -1 get no
                           // option list.
                           if (Party.battleTable[itemId / 100][itemId % 100][2] != -1) {
                              openOptions(new int[]{61, 34, 62, 29}, itemList[(focusIndex - 1) * 6 + selectedRow][0]);
                              break;
                           }
                           break done;
                        }
                        case 1:
                        case 4: {
                           // In a normal shop the item is offered back for half its stored price
                           // (entry [2] >> 1). Shop type 110 and battle actions 3/8 instead offer
                           // a purchase of up to 9, doubled in price for actions 3 and 8.
                           if (Game.shopTypes[Game.menuCursor] != 110 && Battle.savedAction != 3 && Battle.savedAction != 8) {
                              openCountPopup((byte)2, itemList[(focusIndex - 1) * 6 + selectedRow][1], itemList[(focusIndex - 1) * 6 + selectedRow][0], itemList[(focusIndex - 1) * 6 + selectedRow][2] >> 1);
                              break;
                           }

                           short price = itemList[(focusIndex - 1) * 6 + selectedRow][2];
                           openCountPopup((byte)1, 9, itemList[(focusIndex - 1) * 6 + selectedRow][0], Battle.savedAction != 3 && Battle.savedAction != 8?price:price << 1);
                           break;
                        }
                        case 2: {
                           short itemId = itemList[(focusIndex - 1) * 6 + selectedRow][0];
                           // Items with effect codes 7, 11 or 12 cannot be chosen on the battle
                           // item screen. Any other item is stored as Battle.skillId, and close()
                           // resumes the battle with it.
                           if (Party.battleTable[itemId / 100][itemId % 100][2] != 7 && Party.battleTable[itemId / 100][itemId % 100][2] != 11 && Party.battleTable[itemId / 100][itemId % 100][2] != 12) {
                              Battle.skillId = itemId;
                              close();
                              break;
                           }

                           Ui.showToast("", 65280);
                           break;
                        }
                        case 5: {
                           short itemId = itemList[(focusIndex - 1) * 6 + selectedRow][0];
                           // The herb screen opens the conversion popup, using the herb's column 6
                           // as the starPower cost per item.
                           openCountPopup((byte)3, itemList[(focusIndex - 1) * 6 + selectedRow][1], itemId, Party.battleTable[itemId / 100][itemId % 100][6]);
                           break done;
                        }
                        default:
                           break done;
                     }
                     break;
                  case 57:
                     switch(screenId) {
                        case 0:
                           openOptions(new int[]{61, 34, 62, 29}, itemList[(focusIndex - 1) * 6 + selectedRow][0]);
                           break;
                        case 1:
                        case 4:
                           if (Game.shopTypes[Game.menuCursor] != 110 && Battle.savedAction != 3 && Battle.savedAction != 8) {
                              openCountPopup((byte)2, itemList[(focusIndex - 1) * 6 + selectedRow][1], itemList[(focusIndex - 1) * 6 + selectedRow][0], itemList[(focusIndex - 1) * 6 + selectedRow][2] >> 1);
                              break done;
                           }

                           openCountPopup((byte)1, 9, itemList[(focusIndex - 1) * 6 + selectedRow][0], Battle.savedAction != 3 && Battle.savedAction != 8?itemList[(focusIndex - 1) * 6 + selectedRow][2]:itemList[(focusIndex - 1) * 6 + selectedRow][2] << 1);
                           break;
                        default:
                           break done;
                     }
                     break;
                  case 133:
                     switch(screenId) {
                        case 0:
                           openOptions(new int[]{61, 34, 62, 29}, itemList[(focusIndex - 1) * 6 + selectedRow][0]);
                           break;
                        case 1:
                        case 4:
                           if (Game.shopTypes[Game.menuCursor] != 110 && Battle.savedAction != 3 && Battle.savedAction != 8) {
                              openCountPopup((byte)2, itemList[(focusIndex - 1) * 6 + selectedRow][1], itemList[(focusIndex - 1) * 6 + selectedRow][0], itemList[(focusIndex - 1) * 6 + selectedRow][2] >> 1);
                              break done;
                           }

                           openCountPopup((byte)1, 9, itemList[(focusIndex - 1) * 6 + selectedRow][0], Battle.savedAction != 3 && Battle.savedAction != 8?itemList[(focusIndex - 1) * 6 + selectedRow][2]:itemList[(focusIndex - 1) * 6 + selectedRow][2] << 1);
                           break;
                        case 2:
                           // The battle item screen only allows viewing details of category 133
                           // items.
                           openOptions(new int[]{34, 29}, itemList[(focusIndex - 1) * 6 + selectedRow][0]);
                           break;
                        default:
                           break done;
                     }
                     break;
                  default:
                     break;
               }

               return;
            }

            // Left and right stay within the current row (columns 0..5) and do not wrap to the
            // next row.
            if (Game.consumeKey(8256)) {
               if (selectedRow < 5) {
                  ++selectedRow;
                  return;
               }
               break;
            }

            if (Game.consumeKey(4112)) {
               if (selectedRow > 0) {
                  --selectedRow;
                  return;
               }
               break;
            }

            if (Game.consumeKey(16388)) {
               if (focusIndex > 0 && (focusIndex != 1 || optionCount != 1)) {
                  --focusIndex;
               }

               if (focusIndex > 0 && focusIndex - 1 < scrollOffset) {
                  --scrollOffset;
                  return;
               }
               break;
            }

            if (Game.consumeKey(33024)) {
               if (focusIndex < 16) {
                  ++focusIndex;
               }

               if (scrollOffset + 3 <= focusIndex - 1) {
                  ++scrollOffset;
               }
            }
            break;
      }

   }

   /**
    * Installs a new category set and spreads its 36-pixel tabs evenly across 240 pixels. With 3
    * tabs and leftMargin 22 the gap is (240 - 108 - 44) / 4 = 22; with leftMargin 32 it is 17. It
    * resets listIndex to the first category, but callers reload the list themselves.
    */
   private static void setOptions(int[] ids, byte[] args) {
      optionIds = new int[ids.length];
      optionArgs = new byte[args.length];
      System.arraycopy(ids, 0, optionIds, 0, ids.length);
      System.arraycopy(args, 0, optionArgs, 0, args.length);
      optionCount = optionIds.length;
      optionSpacing = (240 - 36 * optionCount - (leftMargin << 1)) / (optionCount + 1);
      listIndex = 0;
   }

   /**
    * Leaves the clip set to the 27x28 cursor rectangle. Drawers that need the whole screen call
    * Ui.resetClip first.
    */
   private static void drawCursor(Graphics graphics, int x, int y) {
      Ui.setClipRect(graphics, x, y, 27, 28);
      Ui.drawRegion(graphics, uiSheet, 0, 21, 27, 28, 0, x, y);
   }

   /**
    * Tabs are drawn only for menus with more than four entries, placed 40 pixels apart from x 11.
    */
   private static void drawTabs(Graphics graphics) {
      if (menuCount > 4) {
         for(int tab = 0; tab < menuCount; ++tab) {
            if (menuIndex == tab) {
               Ui.drawRegion(graphics, uiSheet, 39, 0, 39, 20, 0, 11 + tab * 40, 15);
            } else {
               Ui.drawRegion(graphics, uiSheet, 0, 0, 39, 20, 0, 11 + tab * 40, 15);
            }

            Ui.drawLabel(graphics, ImageBank.shortTable[menuIds[tab]], 16 + tab * 40, 21, 12758616, 20);
         }

      }
   }

   /**
    * Hidden while a popup, the option list, a dialog or Ui.busy is active. Otherwise it points at
    * the current page's focus, using the same layout numbers as that page's drawer.
    */
   private static void drawPageCursor(Graphics graphics) {
      if (!listOpen && !amountOpen && !detailOpen && !popupOpen && !Ui.busy && !lockedFlag && !confirmOpen) {
         switch(phase) {
            case 0:
               drawCursor(graphics, 0 + menuIndex * 40, 25);
               return;
            case 1:
               drawCursor(graphics, 10, 140);
               return;
            case 2:
               switch(focusIndex) {
                  case 0:
                     drawCursor(graphics, 88, 50);
                     return;
                  case 1:
                     drawCursor(graphics, 3 + 6 * selectedSlot + cellSize * selectedSlot, 79);
                     break;
                  default:
                     break;
               }
               return;
            case 3:
               if (focusIndex == 0) {
                  // Category tabs are spaced optionSpacing + 36 apart. With spacing 17 and margin
                  // 32, tab 1 places the cursor at 17 + 32 + 53 - 10 = 92.
                  drawCursor(graphics, 0 + optionSpacing + leftMargin + (optionSpacing + 36) * listIndex - 10, 53);
                  return;
               }

               // The grid cursor follows the column at 30-pixel steps and the visible row, focused
               // row minus scrollOffset, at 30-pixel steps.
               drawCursor(graphics, 10 + selectedRow * 30, 48 + (focusIndex - 1 - scrollOffset) * 30 + 45 + 0);
               return;
            case 4: {
               // Repeats drawEntryList's choice of first row so the cursor stays on the focused
               // entry.
               if (listCount <= visibleRows >> 1) {
                  drawCursor(graphics, 0 + leftMargin + 25, 48 + 28 * focusIndex + 33 + 0);
                  return;
               }

               if (focusIndex >= Party.pendingState.length - (visibleRows >> 1)) {
                  int first = Party.pendingState.length - visibleRows;
                  drawCursor(graphics, 0 + leftMargin + 25, 48 + 28 * (focusIndex - first) + 33 + 0);
                  return;
               }

               int first = focusIndex <= visibleRows >> 1?0:focusIndex - (visibleRows >> 1);
               drawCursor(graphics, 0 + leftMargin + 25, 48 + 28 * (focusIndex - first) + 33 + 0);
               return;
            }
            case 5:
               if (focusIndex == 0) {
                  drawCursor(graphics, 63, 160 - (menuItemIds.length >> 1) * 38 + selectedRow * 38 + 20);
               }
               break;
            default:
               break;
         }

      }
   }

   public static short tableValue(int table, int row, int column) {
      return Party.battleTable[table][row][column];
   }

   /**
    * Deducts only when the cost can be paid and leaves starPower unchanged on failure. A cost of 0
    * always succeeds.
    */
   public static boolean spendStarPower(int cost) {
      if (starPower >= cost) {
         starPower -= cost;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Draws the header from uiSheet in two halves, the right one with transform 8192. It then tiles
    * the top bar image across the width (240 / width + 1 copies, so a 50-pixel image draws 5
    * copies reaching 250) and draws the band below it.
    */
   private static void drawBackground(Graphics graphics) {
      Ui.resetClip(graphics);
      Ui.drawRegion(graphics, uiSheet, 1, 91, 120, 30, 0, 0, 0);
      Ui.drawRegion(graphics, uiSheet, 1, 91, 120, 30, 8192, 120, 0);
      Ui.setClipRect(graphics, 0, 0, 240, 320);
      int width = topBarImage.getWidth();

      for(int tile = 0; tile < 240 / width + 1; ++tile) {
         graphics.drawImage(topBarImage, 0 + tile * width, 30, 20);
      }

      Ui.resetClip(graphics);
      Ui.drawRegion(graphics, uiSheet, 1, 52, 120, 38, 0, 0, 30 + topBarImage.getHeight());
      Ui.drawRegion(graphics, uiSheet, 1, 52, 120, 38, 8192, 120, 30 + topBarImage.getHeight());
   }

   /**
    * Shows the level-based attack from Party.computeStat right-aligned before the glyph, and the
    * bonus (tempStats minus that base) after it. A base of 30 with a total of 42 shows 30 and 12.
    * drawDefense does the same with column 1.
    */
   private static void drawAttack(Graphics graphics, int x, int y, int character) {
      Ui.drawLabel(graphics, ImageBank.shortTable[8], x, y, 12758616, 20);
      Ui.drawRegion(graphics, ImageBank.noteImages[2], 65, 0, 5, 7, 0, x + 48 + 12, y + 3);
      Ui.drawNumber(graphics, Party.computeStat(Party.levels[character], character, 0), x + 48 + 12, y + 3, 2, 24);
      Ui.drawNumber(graphics, Party.tempStats[character][0] - Party.computeStat(Party.levels[character], character, 0), x + 48 + 12 + 5, y + 3, 2, 20);
   }

   private static void drawDefense(Graphics graphics, int x, int y, int character) {
      Ui.drawLabel(graphics, ImageBank.shortTable[9], x, y, 12758616, 20);
      Ui.drawRegion(graphics, ImageBank.noteImages[2], 65, 0, 5, 7, 0, x + 48 + 12, y + 3);
      Ui.drawNumber(graphics, Party.computeStat(Party.levels[character], character, 1), x + 48 + 12, y + 3, 2, 24);
      Ui.drawNumber(graphics, Party.tempStats[character][1] - Party.computeStat(Party.levels[character], character, 1), x + 48 + 12 + 5, y + 3, 2, 20);
   }

   /**
    * Fills popupLayout for drawConfirm. Kind 1 (slot upgrade) reads rank label 51 + rank, then
    * label 128, then the next rank label, with the cost from column 6 + (rank + 1) * 2 as the
    * final number. Kinds 2 and 3 use the gem's column 5 as cost, and only those kinds ignore first
    * and second.
    */
   private static void buildConfirm(int first, int second, int kind) {
      if (popupLayout != null) {
         popupLayout = null;
      }

      switch(kind) {
         case 1:
            popupLayout = new short[][]{{127, (short)(51 + Party.dataTableB[first * 7 + second][1]), 128, (short)(51 + Party.dataTableB[first * 7 + second][1] + 1)}, {67, 26}, {Party.dataTableB[first * 7 + second][6 + (Party.dataTableB[first * 7 + second][1] + 1) * 2]}};
            return;
         case 2: {
            popupLayout = new short[][]{{37, 133}, {67, 26}, {itemData(selectedItemId)[5]}};
            return;
         }
         case 3: {
            popupLayout = new short[][]{{38, 133}, {67, 26}, {itemData(selectedItemId)[5]}};
            break;
         }
         default:
            break;
      }
   }

   /**
    * Works out how the selected slot's stats would change if gemId were inlaid. It writes the
    * candidate into the slot, calls recalcStats, reads Party.tempStats, then restores the slot and
    * recalculates again, so callers see the slot and stats as they were. Attributes above 6 are
    * not in tempStats and are read from gem column 7 instead. gemId is used directly as a row
    * index, which matches category 0 ids below 100.
    */
   private static void buildCompare(int member, int slot, int gemId) {
      if (compareRows != null) {
         for(int row = 0; row < compareRows.length; ++row) {
            compareRows[row] = null;
         }
      }

      short newType = Party.battleTable[0][gemId][6];
      // Empty slot: only row 0 is filled. For example, an attribute going from 40 to 48 gives
      // {attribute, 0, 8}.
      if (Party.dataTableB[Party.partyOrder[member] * 7 + slot][2] == -1) {
         if (newType > 6) {
            short value = Party.battleTable[0][gemId][7];
            compareRows[0] = new short[]{newType, 0, value};
         } else {
            short before = Party.tempStats[Party.partyOrder[member]][newType];
            Party.dataTableB[Party.partyOrder[member] * 7 + slot][2] = (short)gemId;
            Party.recalcStats((int)Party.partyOrder[member]);
            short after = Party.tempStats[Party.partyOrder[member]][newType];
            compareRows[0] = new short[]{newType, 0, (short)(after - before)};
         }

         Party.dataTableB[Party.partyOrder[member] * 7 + slot][2] = -1;
         Party.recalcStats((int)Party.partyOrder[member]);
         return;
      }

      short oldGem = Party.dataTableB[Party.partyOrder[member] * 7 + slot][2];
      short oldType;
      // Different attributes: row 1 shows what removing the old gem loses and row 0 what the new
      // one adds, each measured from the stats in effect at that step.
      if ((oldType = Party.battleTable[0][oldGem][6]) != newType) {
         if (oldType > 6) {
            short value = Party.battleTable[0][oldGem][7];
            compareRows[1] = new short[]{oldType, 1, value};
         } else {
            short before = Party.tempStats[Party.partyOrder[member]][oldType];
            Party.dataTableB[Party.partyOrder[member] * 7 + slot][2] = -1;
            Party.recalcStats((int)Party.partyOrder[member]);
            short after = Party.tempStats[Party.partyOrder[member]][oldType];
            compareRows[1] = new short[]{oldType, 1, (short)(before - after)};
         }

         if (newType > 6) {
            short value = Party.battleTable[0][gemId][7];
            compareRows[0] = new short[]{newType, 0, value};
         } else {
            short before = Party.tempStats[Party.partyOrder[member]][newType];
            Party.dataTableB[Party.partyOrder[member] * 7 + slot][2] = (short)gemId;
            Party.recalcStats((int)Party.partyOrder[member]);
            short after = Party.tempStats[Party.partyOrder[member]][newType];
            compareRows[0] = new short[]{newType, 0, (short)(after - before)};
         }
      } else if (oldType > 6) {
         short oldValue = Party.battleTable[0][oldGem][7];
         short newValue = Party.battleTable[0][gemId][7];
         if (oldValue > newValue) {
            compareRows[0] = new short[]{oldType, 1, (short)(oldValue - newValue)};
         } else if (oldValue == newValue) {
            compareRows[0] = new short[]{oldType, 2, 0};
         } else {
            compareRows[0] = new short[]{oldType, 0, (short)(newValue - oldValue)};
         }
      } else {
         short oldValue = Party.tempStats[Party.partyOrder[member]][oldType];
         Party.dataTableB[Party.partyOrder[member] * 7 + slot][2] = (short)gemId;
         Party.recalcStats((int)Party.partyOrder[member]);
         short newValue = Party.tempStats[Party.partyOrder[member]][newType];
         if (oldValue > newValue) {
            compareRows[0] = new short[]{oldType, 1, (short)(oldValue - newValue)};
         } else if (oldValue == newValue) {
            compareRows[0] = new short[]{oldType, 2, 0};
         } else {
            compareRows[0] = new short[]{oldType, 0, (short)(newValue - oldValue)};
         }
      }

      // Puts the original gem back and recalculates so Party data matches the real slot again.
      Party.dataTableB[Party.partyOrder[member] * 7 + slot][2] = oldGem;
      Party.recalcStats((int)Party.partyOrder[member]);
   }

   /**
    * Chooses the detail panel for the open overlay: in phase 2 the slot's gem (type 5), in phase 3
    * the table matching the category id (35 → 3, 56 → 2, 57 → 1, 133 → 0, the same mapping
    * optionArgs uses).
    */
   private static void drawDetail(Graphics graphics) {
      if (detailVisible) {
         switch(phase) {
            case 2:
               drawItemInfo(graphics, 33, 118, 5, selectedItemId % 100);
               return;
            case 3:
               switch(optionIds[listIndex]) {
                  case 35:
                     drawItemInfo(graphics, 33, 118, 3, selectedItemId % 100);
                     break;
                  case 56:
                     drawItemInfo(graphics, 33, 118, 2, selectedItemId % 100);
                     return;
                  case 57:
                     drawItemInfo(graphics, 33, 118, 1, selectedItemId % 100);
                     return;
                  case 133:
                     drawItemInfo(graphics, 33, 118, 0, selectedItemId % 100);
                     return;
                  default:
                     break;
               }
               break;
            default:
               break;
         }

      }
   }

   /**
    * Any of the three keys closes the detail panel. Because listOpen was left set, the option list
    * takes input again on the next frame.
    */
   private static void updateDetail() {
      if (Game.consumeKey(65568) || Game.consumeKey(131072) || Game.consumeKey(262144)) {
         detailVisible = false;
      }

   }
}
