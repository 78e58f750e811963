/*
 * Runs a gauge-based battle screen: it builds ally and enemy units from Party data and from tables
 * read by loadEnemyData and loadBossData, fills each unit's speed gauge every frame, and gives the
 * turn to the first unit whose gauge reaches its limit. update() drives a state machine held in
 * `state` and changed through setState, while render() draws the overlay for the same state. Input
 * states pick an action, state 7 plays it and turns contact frames into damage through
 * performAttack and calcDamage, and states 11 to 13 handle rewards, defeat and a finisher. reset()
 * must run first so initBattle builds the units, gauges, sprites and reward lists that every other
 * method indexes.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Battle {
   /**
    * Three pooled effect sprites used round-robin through effectIndex, which wraps from 2 back to
    * 0. initMenus copies entry 0, so loadImages must fill this array before menus are built.
    */
   public static Sprite[] skillEffects = new Sprite[3];
   private byte effectIndex = 0;
   /**
    * Column selector for item skills: calcDamage reads battleTable[2][skillId % 100] at column 2 +
    * mode * 2, and updateTargetSelect steps mode from -1 up through each effect pair.
    * performAttack also uses mode 1 to place an ally popup 20 px lower.
    */
   public static byte mode = 0;
   /**
    * Six marker sprites for critical hits, evasions and counters. They share popupIndex with
    * popupData, so one slot holds both a number and its marker.
    */
   public Sprite[] popups = new Sprite[6];
   private Image gridImage;
   public static byte savedAction = -1;
   /**
    * -1 when the current action is not an item skill; otherwise it is reduced modulo 100 to pick a
    * row of Party.battleTable[2].
    */
   public static short skillId = -1;
   /**
    * Number of animation loops that hasFinished must see before an action ends. Skill action 11
    * sets it to 2 so the attack plays twice; every end-of-action path puts it back to 1.
    */
   private byte actionFlag = 1;
   /**
    * Bit 16 marks a unit as present in the fight; unit flags OR it with the table row, which
    * unitType reads back from the low 16 bits.
    */
   public static int teamMask = 65536;
   /**
    * Multiplier applied to experience rewards in initEnemy and initBoss.
    */
   public static short speedScale = 1;
   /**
    * Current battle state: -1 fills gauges, 0 picks an ally, 1 is the action menu, 2 picks an
    * enemy, 3 is the skill list, 5 and 6 wait on another screen, 7 plays an action, 10 rolls to
    * leave, 11 is victory, 12 defeat and 13 the finisher.
    */
   private int state;
   /**
    * Kind of action being carried out: -100 means the acting ally has chosen nothing yet, 0 a
    * plain attack, -1 and -2 one or every ally, 1 and 2 one or every enemy, and 10 an enemy
    * attack. Skill values come from column 0 of Party.dataTableD.
    */
   public static int turnTarget;
   /**
    * Ally slot taking or receiving the action; 100 stands for every ally at once, which also turns
    * off cursor cycling because it exceeds allyCount.
    */
   public static int activeIndex = -1;
   /**
    * Slot of the ally that opened the menu, restored on cancel; during an enemy turn it holds the
    * ally chosen as the victim.
    */
   private int lastActive = -1;
   /**
    * Enemy slot under the cursor, or 100 for every enemy. During an enemy turn it holds the acting
    * enemy.
    */
   private int targetIndex = -1;
   /**
    * Target saved when an action is chosen so cancel can restore it; during an enemy turn it names
    * the attacking enemy.
    */
   private int cursorIndex = -1;
   /**
    * Counts 0 to 15 and wraps; animTick >> 3 is 0 for eight frames then 1 for eight, which makes
    * markers bob by 4 px and timeline icons by 1 px.
    */
   private int animTick = 0;
   private byte listCount;
   private byte scrollTop;
   private byte cursor;
   /**
    * Row of Party.dataTableD and index into menuSprites for the chosen skill; -1 means no skill.
    * setState clears it for states -1, 1, 11 and 12.
    */
   public int selectedItem = -1;
   /**
    * Ally slot that needs its rewards recomputed after returning from the screen opened in state
    * 5; -1 means nothing is pending.
    */
   public static int pendingMove = -1;
   public static short noneValue = -1;
   /**
    * Seven percentages per party member. Columns 0 and 1 come from tempStats 6 and 4, and columns
    * 2 to 6 are summed from equipment by computeSkillBonus. rollSkillAction and rollItemAction
    * roll against them.
    */
   public static short[][] skillBonuses = new short[3][7];
   public boolean turnDone = false;
   private byte cooldown = -1;
   public static boolean resultShown = false;
   /**
    * Skill rows of the current member whose dataTableD column 12 equals 1; null when the member
    * has none.
    */
   public static byte[] usableItems;
   /**
    * Mana cost of the highlighted skill, checked in updateSkillMenu and deducted in
    * playSkillEffect.
    */
   private int itemCost = 0;
   public boolean retreatPending = false;
   /**
    * Cycles 1, 2, 0; state -1 re-sorts the draw order only when it is 1, so once every third
    * frame.
    */
   private int animFrame = 0;
   /**
    * Base level that initEnemy adjusts by -1 or 0 for normal enemies.
    */
   public static byte playerLevel;
   /**
    * Screen centre (120, 160) in world coordinates, captured at battle start; every unit position
    * is an offset from it.
    */
   private int originX;
   private int originY;
   public int enemyCount;
   public int allyCount;
   private Image background;
   private Image iconImage;
   /**
    * Per-enemy flags: teamMask OR the row in enemyTable or bossTable.
    */
   private int[] enemyFlags;
   public int[] allyFlags;
   private byte[] enemyLevel;
   /**
    * Gauge gain per frame for each enemy, from table column 5.
    */
   private int[] enemyGaugeStep;
   /**
    * Pairs per enemy: [2i] is the current gauge and [2i + 1] its limit. Absent enemies keep -1 in
    * both.
    */
   private int[] enemyGauge;
   public int[] allyGaugeStep;
   /**
    * Same pair layout as enemyGauge for allies; initMenus sets every limit to 4800.
    */
   public static int[] allyGauge;
   /**
    * Vertical lift per enemy, from stat column 8, used to place bars, icons and popups above the
    * sprite.
    */
   private short[] enemyOffsetY;
   /**
    * Allies occupy slots 0 to allyCount - 1 and enemies follow, so enemy i is always at allyCount
    * + i.
    */
   public static Sprite[] unitSprites;
   /**
    * Unit slots in painting order, kept sorted by sortDrawOrder so units lower on screen paint
    * last.
    */
   private byte[] drawOrder;
   /**
    * Next slot of the six-entry popup ring; each use advances it and wraps 6 back to 0.
    */
   private byte popupIndex = 0;
   private boolean[] popupShown = new boolean[6];
   private Sprite[] popupSprites = new Sprite[6];
   /**
    * Per popup: [0] frames left (set to 30, marker hidden at 15), [1] the signed value, [2] and
    * [3] screen x and y. A value of -9999 is drawn as no number.
    */
   private int[][] popupData = new int[6][4];
   /**
    * Set by calcRawDamage when the power is zero or less; drawUnits then skips that popup.
    */
   private boolean[] popupMiss = new boolean[6];
   /**
    * Ally status pairs of 12 ints: [2k] strength and [2k + 1] turns left. Pair 0 drains a
    * percentage of max HP each turn; pair 1 quarters gauge gain while [3] is positive.
    */
   private int[][] compareRows = new int[3][12];
   /**
    * Enemy status pairs in the same layout: action 8 sets a 10% drain for 3 turns in pair 0,
    * action 9 sets pair 1 to 25 and 40 turns, which cuts gauge gain to a quarter.
    */
   private int[][] enemySkillState = new int[3][12];
   /**
    * One sprite per Party.dataTableD row plus a last entry used by startFinisher.
    */
   public Sprite[] menuSprites = null;
   private Sprite menuCursor = null;
   private String[] unitNames;
   /**
    * Per-enemy stats: [0] attack, [1] defence, [2] HP, [4] evasion percent, [6] critical percent,
    * [8] vertical lift and [14] a damage percent. Boss rows also hold level [11], experience [15],
    * gold [16] and drops [17] to [19].
    */
   private int[][] enemyStats;
   private int[] enemyMaxHp;
   /**
    * Number of reward entries, the same as rewardList.length.
    */
   private byte lootCount;
   /**
    * Reward step shown by the victory screen; -1 shows the banner before any reward.
    */
   private byte lootIndex;
   /**
    * Experience totals captured at battle start, restored by refreshUnit and restart.
    */
   private int[] savedExp = new int[3];
   /**
    * Level shown for each ally during rewards, raised by one per confirmed level-up.
    */
   private byte[] itemCounts;
   /**
    * Reward entries: one experience value per ally, then gold at allyCount, then item drops.
    */
   private int[] rewardList;
   /**
    * Pending level-ups per ally from Party.previewLevelGain, counted down as updateRewards shows
    * each one.
    */
   private byte[] itemCharges;
   /**
    * Percent chance per normal enemy of adding one extra drop; setDefaultSummonChance sets 15.
    */
   private byte summonChance = 0;
   private static short[][] enemyTable;
   private static short statColumns;
   private static short[][] summonTable;
   private static short summonColumns;
   private static String[] unitNameTable;
   private static short[][] bossTable;
   private static int bossColumns;
   private static int unitNameCount;
   public static byte battleMode = 0;
   public static byte[] enemyIds = new byte[3];
   public static byte[] enemyIdList;
   /**
    * Number of enemies in a boss fight, also a factor in boss experience.
    */
   public static byte enemyCountConfig = -1;
   /**
    * Column indices into each curve row: squared term, linear term, constant and divisor.
    */
   public static byte termA = 0;
   public static byte termB = 1;
   public static byte termC = 2;
   public static byte termD = 3;
   public static short[][] mpCurve;
   public static short[][] hpCurve;
   public static short[][] attackCurve;
   public static short[][] defenseCurve;
   public static short[][] growthCurve;
   /**
    * Rows of per-band bonuses indexed by (level - 1) / 10: row 5 attack, 6 defence, 7 HP and 8
    * experience.
    */
   public static int[][] bonusTable;
   /**
    * One-shot flags raised by applySkillEffect for the next hit; applyDamage and applyDamageToAlly
    * clear them after one hit.
    */
   private static boolean hitFlag = false;
   private static boolean critFlag = false;
   private static boolean counterFlag = false;
   private static Image uiImage = null;
   /**
    * Three line colours for the HP bar followed by three for the mana bar, consumed by
    * drawStatBars.
    */
   private static int[] teamColors = new int[]{13648648, 16737332, 12062986, 614591, 2143201, 465325};
   /**
    * Frame counter for the low-mana blink, 0 to 8; the mana line is drawn while it is below 4.
    */
   private static int barBlink = 0;
   private boolean flashing = false;
   private int flashTick = 0;
   /**
    * Maps a battle slot to the party member index used by Party arrays.
    */
   private static int[] teamIndex = new int[3];
   /**
    * Timeline icon x and width in iconImage per party member; row 3 is the enemy icon.
    */
   private static byte[][] barRegions = new byte[][]{{38, 22}, {20, 17}, {0, 20}, {61, 15}};
   /**
    * Boss positions by unit type, used instead of enemyPositions when Game.bossFight is set.
    */
   private static short[][] enemyOffsets = new short[][]{{-20, 30}, {-20, 40}, {-10, 20}, {-20, 40}, {-10, 10}, {-20, 40}, {-10, 0}, {-10, 80}, {-10, 0}, {-10, 80}, {-10, 50}, {-10, 50}, {0, 40}, {-20, 30}};
   /**
    * Offsets from the origin indexed [allyCount - 1][slot]; enemyPositions uses [enemyCount -
    * 1][slot] the same way.
    */
   private final byte[][][] allyPositions = new byte[][][]{{{29, 33}}, {{26, 74}, {20, -1}}, {{0, 37}, {24, 95}, {24, -13}}};
   private final byte[][][] enemyPositions = new byte[][][]{{{-30, 32}}, {{-44, -1}, {-44, 76}}, {{-38, -20}, {-63, 37}, {-38, 95}}};

   static {
      String[] defaultNames = new String[]{"元兵", "元兵", "元兵", "海沙派", "海沙派", "海沙派", "元兵", "元兵", "元兵", "元兵", "元兵", "元兵", "元兵", "元兵", "元兵", "元兵", "元兵", "元兵"};
   }

   /**
    * Ui.busy is cleared first because update() does nothing while it is set; state -1 then starts
    * gauge filling.
    */
   public final void reset() {
      this.turnDone = false;
      Ui.busy = false;
      this.targetIndex = 0;
      activeIndex = 0;
      this.initBattle();
      this.setState(-1);
   }

   /**
    * Draws the background and units first, then an overlay chosen by state.
    */
   public final void render(Graphics graphics) {
      Ui.fillScreen(graphics, 4469075);
      graphics.drawImage(this.background, 0, 0, 0);
      this.drawUnits(graphics);
      switch(this.state) {
      case -1:
         drawBottomBar(graphics);
         this.drawTimeline(graphics, 300);
         return;
      case 0:
         this.drawTargetMarkers(graphics, true, false);
         // activeIndex 100 means the action covers every ally, so the single-ally status panel is
         // replaced by the bar and timeline.
         if (activeIndex > 3) {
            drawBottomBar(graphics);
            this.drawTimeline(graphics, 300);
            return;
         }
         drawAllyStatus(graphics, teamIndex[activeIndex]);
         return;
      case 1:
         this.menuCursor.draw(graphics);
         return;
      case 2:
         this.drawTargetMarkers(graphics, false, true);
         drawBottomBar(graphics);
         this.drawTimeline(graphics, 300);
         return;
      case 3:
         this.drawItemMenu(graphics, teamIndex[activeIndex]);
         return;
      case 5:
      case 6:
         return;
      case 7:
         drawBottomBar(graphics);
         this.drawTimeline(graphics, 300);
         return;
      case 11:
         this.drawVictory(graphics);
         return;
      case 13:
         // The flash alternates two fill colours on every frame and stops once flashTick passes 8,
         // so it lasts nine frames.
         if (this.flashing) {
            if (this.flashTick % 2 == 0) {
               Ui.fillScreen(graphics, 11272192);
            } else {
               Ui.fillScreen(graphics, 16777215);
            }

            ++this.flashTick;
            if (this.flashTick > 8) {
               this.flashing = false;
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Advances the shared frame counters and runs the handler for the current state; nothing runs
    * while Ui.busy is set.
    */
   public final void update() {
      if (Ui.busy) {
         return;
      }
      ++this.animTick;
      if (this.animTick > 15) {
         this.animTick = 0;
      }

      ++this.animFrame;
      if (this.animFrame % 3 == 0) {
         this.animFrame = 0;
      }

      switch(this.state) {
      case -1:
         this.advanceTurn();
         if (this.animFrame == 1) {
            this.sortDrawOrder(-1);
         }
         return;
      case 0:
         this.updateSelectTarget();
         return;
      case 1:
         this.updateActionMenu();
         return;
      case 2:
         this.updateSelectEnemy();
         return;
      case 3:
         this.updateSkillMenu();
         return;
      case 5:
         // Returning from the screen opened in state 5: a pending ally ends the turn and gets its
         // rewards recomputed, otherwise control goes back to the action menu.
         if (pendingMove != -1) {
            this.finishTurn(this.lastActive, true);
            this.refreshUnit(pendingMove, true);
            pendingMove = -1;
            return;
         }
         this.setState(1);
         return;
      case 6:
         this.setState(1);
         return;
      case 7:
         this.updateAction();
         return;
      case 10: {
         if (Game.bossFight) {
            Ui.showToast("无法逃跑", 12758616);
            this.setState(0);
            return;
         }
         int roll;
         // A roll above 50 leaves the battle through Game.scheduleExit(14); a failed roll uses up
         // the ally's turn.
         if ((roll = Rand.randomRange(0, 100)) > 50) {
            Ui.showToast("成功逃跑", 12758616);
            Game.scheduleExit(14);
            return;
         }
         Ui.showToast("逃跑失败", 12758616);
         this.finishTurn(this.lastActive, true);
         return;
      }
      case 11:
         this.updateRewards();
         return;
      case 12:
         this.updateDefeat();
         return;
      case 13:
         this.updateResult();
         break;
      default:
         break;
      }
   }

   /**
    * The number rises as its counter falls: y is popupData[3] - 50 plus the frames left, so at 30
    * frames it sits 20 px above the stored y and at 16 frames 34 px above.
    */
   private void drawPopup(Graphics graphics, int slot) {
      if (this.popupData[slot][1] == -9999) {
         return;
      }
      // A value of zero or less picks the other label icon in drawLabel; the magnitude is always
      // drawn.
      if (this.popupData[slot][1] <= 0) {
         drawLabel(graphics, Math.abs(this.popupData[slot][1]), this.popupData[slot][2], this.popupData[slot][3] - 20 - 30 + this.popupData[slot][0], 17, true);
         return;
      }
      drawLabel(graphics, Math.abs(this.popupData[slot][1]), this.popupData[slot][2], this.popupData[slot][3] - 20 - 30 + this.popupData[slot][0], 17, false);
   }

   /**
    * Paints units in drawOrder, then skill sprites, enemy bars, popups, status icons and pooled
    * effects, so later layers cover earlier ones.
    */
   private void drawUnits(Graphics graphics) {
      for(int i = 0; i < this.allyCount + this.enemyCount; ++i) {
         // Exceptions are caught per unit so one failing sprite does not stop the rest from
         // drawing.
         try {
            unitSprites[this.drawOrder[i]].draw(graphics);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      for(int i = 0; i < this.menuSprites.length; ++i) {
         this.menuSprites[i].draw(graphics);
      }

      // Enemy bars are only shown while gauges fill (-1) and while choosing an enemy (2).
      if (((this.state == 2 ? 1 : 0) | (this.state == -1 ? 1 : 0)) != 0) {
         this.drawEnemyBars(graphics);
      }

      for(int i = 0; i < 6; ++i) {
         if (this.popupSprites[i].hasFinished(1)) {
            this.popupSprites[i].setVisible(false);
         }

         // Each frame a popup is drawn its counter drops by one; its marker sprite is hidden once
         // 15 or fewer frames remain, while the number stays until the counter goes below zero.
         if (this.popupData[i][0] >= 0 && !this.popupMiss[i]) {
            this.drawPopup(graphics, i);
            this.popups[i].draw(graphics);
            this.popupData[i][0]--;
            if (this.popupData[i][0] <= 15) {
               this.popups[i].setVisible(false);
            }
         }

         this.popupSprites[i].draw(graphics);
      }

      for(int i = 0; i < this.allyCount; ++i) {
         // Status icons are hidden while an action plays in state 7.
         if (this.state != 7) {
            this.drawAllyStatusIcons(graphics, i);
         }
      }

      for(byte i = 0; i < 3; ++i) {
         skillEffects[i].draw(graphics);
      }

   }

   /**
    * Exchange sort by sprite y: a lower unit moves later in drawOrder so it covers the units
    * behind it. For y values 40, 10, 25 the order becomes 10, 25, 40. lastSlot and lastUnit record
    * the last comparison for the focus swap.
    */
   private void sortDrawOrder(int focus) {
      int lastSlot = 0;
      byte lastUnit = 0;

      for(int i = 0; i < this.allyCount + this.enemyCount - 1; ++i) {
         for(int j = i + 1; j < this.allyCount + this.enemyCount; ++j) {
            if (unitSprites[this.drawOrder[j]].y < unitSprites[this.drawOrder[i]].y) {
               lastSlot = i;
               lastUnit = this.drawOrder[i];
               this.drawOrder[i] = this.drawOrder[j];
               this.drawOrder[j] = lastUnit;
            } else {
               lastSlot = j;
               lastUnit = this.drawOrder[j];
            }
         }
      }

      if (focus != -1) {
         // moves the focused unit to the slot drawn last
         for(int i = 0; i < this.allyCount + this.enemyCount; ++i) {
            if (focus == this.drawOrder[i] && focus != lastUnit) {
               this.drawOrder[i] = lastUnit;
               this.drawOrder[lastSlot] = (byte)focus;
            }
         }
      }
   }

   /**
    * Starts the hurt animation on the target, computes the hit through calcDamage (or the finisher
    * path), and records the number in the current popup slot before advancing the ring.
    */
   private void performAttack(int ally, int enemy, boolean onEnemy, boolean showHit, boolean withEffect, boolean fixedDamage) {
      int hitX;
      short hitY;
      if (onEnemy) {
         // targetIndex 100 means the skill covers every enemy, so each living, non-dead-posed
         // enemy plays the hurt animation.
         if (this.targetIndex == 100) {
            for(int i = 0; i < this.enemyCount; ++i) {
               if (!unitSprites[this.allyCount + i].dead && unitSprites[this.allyCount + i].state != 3) {
                  unitSprites[this.allyCount + i].setAnim((byte)2);
                  unitSprites[this.allyCount + i].frame = 1;
               }
            }
         } else if (!unitSprites[this.allyCount + enemy].dead && unitSprites[this.allyCount + enemy].state != 3) {
            unitSprites[this.allyCount + enemy].setAnim((byte)2);
            unitSprites[this.allyCount + enemy].frame = 1;
         }

         hitX = unitSprites[this.allyCount + enemy].x - 20;
         hitY = unitSprites[this.allyCount + enemy].y;
      } else {
         if (activeIndex == 100) {
            for(int i = 0; i < this.allyCount; ++i) {
               // Allies only flinch when the action is not a heal (-1 or -2) or when the ally is
               // already dead.
               if ((turnTarget != -2 && turnTarget != -1 || unitSprites[ally].dead) && isTeamMember(this.allyFlags[i]) && unitSprites[i].state != 3) {
                  unitSprites[i].setAnim((byte)2);
                  unitSprites[i].frame = 1;
               }
            }
         } else if ((turnTarget != -2 && turnTarget != -1 || unitSprites[ally].dead) && isTeamMember(this.allyFlags[ally]) && unitSprites[ally].state != 3) {
            unitSprites[ally].setAnim((byte)2);
            unitSprites[ally].frame = 1;
         }

         hitX = unitSprites[ally].x + 50;
         hitY = unitSprites[ally].y;
      }

      // Finisher path: the popup shows the enemy's remaining HP, then HP is set to 0 and the
      // sprite hidden.
      if (fixedDamage) {
         this.popupData[this.popupIndex][0] = 30;
         this.popupData[this.popupIndex][1] = this.enemyStats[enemy][2];
         this.popupData[this.popupIndex][2] = hitX - Camera.getCameraX();
         this.popupData[this.popupIndex][3] = hitY - Camera.getCameraY() - this.enemyOffsetY[enemy] + 30;
         if (this.enemyStats[enemy][2] > 0) {
            this.enemyStats[enemy][2] = 0;
            unitSprites[this.allyCount + enemy].setVisible(false);
         }
      } else {
         // calcDamage applies the change to HP itself; this method only positions and stores the
         // number.
         int damage = this.calcDamage(ally, enemy, withEffect);
         this.popupData[this.popupIndex][0] = 30;
         this.popupData[this.popupIndex][1] = damage;
         if (!onEnemy) {
            if (turnTarget != -2 && turnTarget != -1 || unitSprites[ally].dead) {
               this.popupData[this.popupIndex][2] = hitX - Camera.getCameraX();
               this.popupData[this.popupIndex][3] = hitY - Camera.getCameraY() - 100 + 30;
            } else if (mode == 0) {
               this.popupData[this.popupIndex][2] = hitX - Camera.getCameraX();
               this.popupData[this.popupIndex][3] = hitY - Camera.getCameraY() - 100 + 30;
            } else if (mode == 1) {
               this.popupData[this.popupIndex][2] = hitX - Camera.getCameraX();
               this.popupData[this.popupIndex][3] = hitY - Camera.getCameraY() - 100 + 50;
            }
         } else {
            this.popupData[this.popupIndex][2] = hitX - Camera.getCameraX();
            this.popupData[this.popupIndex][3] = hitY - Camera.getCameraY() - this.enemyOffsetY[enemy] + 30;
         }
      }

      // The hit sprite is placed beside the target; for allies it appears only on harmful actions.
      if (showHit) {
         if (!onEnemy) {
            if (turnTarget != -2 && turnTarget != -1 || unitSprites[ally].dead) {
               this.popupSprites[this.popupIndex].setPose(hitX + 5, hitY - 10, (byte)0);
               this.popupSprites[this.popupIndex].setVisible(true);
            }
         } else {
            this.popupSprites[this.popupIndex].setPose(hitX + 15, hitY - 5, (byte)0);
            this.popupSprites[this.popupIndex].setVisible(true);
         }
      }

      // Advances the six-slot ring, so a seventh popup within one ring reuses slot 0.
      ++this.popupIndex;
      if (this.popupIndex >= 6) {
         this.popupIndex = 0;
      }

   }

   /**
    * A counter's hit with the given power. Against an enemy it deals 15% of the power, so power
    * 200 gives 30; against an ally it goes through the attack/defence formula.
    */
   private void performCounterHit(int ally, int enemy, boolean onEnemy, boolean showHit, int power) {
      // Same popup bookkeeping as performAttack, but the damage comes from calcRawDamage and is
      // applied here directly.
      int hitX;
      short hitY;
      int damage;
      if (onEnemy) {
         unitSprites[this.allyCount + enemy].setAnim((byte)2);
         unitSprites[this.allyCount + enemy].frame = 1;
         hitX = unitSprites[this.allyCount + enemy].x + 10;
         hitY = unitSprites[this.allyCount + enemy].y;
         damage = this.calcRawDamage(power, enemy, false);
         this.applyDamage(enemy, damage);
      } else {
         unitSprites[ally].setAnim((byte)2);
         unitSprites[ally].frame = 1;
         hitX = unitSprites[ally].x - 10;
         hitY = unitSprites[ally].y;
         damage = this.calcRawDamage(power, ally, true);
         this.applyDamageToAlly(ally, damage);
      }

      this.popupData[this.popupIndex][0] = 30;
      this.popupData[this.popupIndex][1] = damage;
      if (!onEnemy) {
         this.popupData[this.popupIndex][2] = hitX - Camera.getCameraX();
         this.popupData[this.popupIndex][3] = hitY - Camera.getCameraY() - 100;
      } else {
         this.popupData[this.popupIndex][2] = hitX - Camera.getCameraX() - 20;
         this.popupData[this.popupIndex][3] = hitY - Camera.getCameraY() - this.enemyOffsetY[enemy];
      }

      if (showHit) {
         if (!onEnemy) {
            this.popupSprites[this.popupIndex].setPose(hitX + 5, hitY - 10, (byte)0);
            this.popupSprites[this.popupIndex].setVisible(true);
         } else {
            this.popupSprites[this.popupIndex].setPose(hitX + 15, hitY - 5, (byte)0);
            this.popupSprites[this.popupIndex].setVisible(true);
         }
      }

      ++this.popupIndex;
      if (this.popupIndex >= 6) {
         this.popupIndex = 0;
      }

   }

   /**
    * Bar fill is 30 * HP / maxHP + 1 px of 30, so 45 of 90 HP gives 16 px. Up to three status
    * icons with their turn counts are drawn 16 px apart above the bar.
    */
   private void drawEnemyBars(Graphics graphics) {
      for(int i = 0; i < this.enemyCount; ++i) {
         if (isTeamMember(this.enemyFlags[i]) && this.enemyStats[i][2] > 0) {
            if (Game.bossFight) {
               Ui.drawBar(graphics, unitSprites[this.allyCount + i].x - Camera.getCameraX() - 40, unitSprites[this.allyCount + i].y - Camera.getCameraY() - this.enemyOffsetY[i] + 8, 5, UiStyle.barColors[3], 30 * this.enemyStats[i][2] / this.enemyMaxHp[i] + 1, 30);
               int shown = 0;
               for(int effect = 0; effect < 3; ++effect) {
                  if (this.enemySkillState[i][(effect << 1) + 1] > 0) {
                     Ui.drawRegion(graphics, this.gridImage, 9 * effect, 0, 9, 9, 0, unitSprites[this.allyCount + i].x - Camera.getCameraX() - 31 + shown * 16, unitSprites[this.allyCount + i].y - Camera.getCameraY() - this.enemyOffsetY[i] - 20);
                     Ui.drawNumber(graphics, this.enemySkillState[i][(effect << 1) + 1], unitSprites[this.allyCount + i].x - Camera.getCameraX() - 31 + shown * 16 + 7, unitSprites[this.allyCount + i].y - Camera.getCameraY() - this.enemyOffsetY[i] - 20 + 3, 2, 0);
                     ++shown;
                  }
               }
               continue;
            }

            Ui.drawBar(graphics, unitSprites[this.allyCount + i].x - Camera.getCameraX() - 40, unitSprites[this.allyCount + i].y - Camera.getCameraY() - this.enemyOffsetY[i] + 8, 5, UiStyle.barColors[3], 30 * this.enemyStats[i][2] / this.enemyMaxHp[i] + 1, 30);
            int shown = 0;
            for(int effect = 0; effect < 3; ++effect) {
               if (this.enemySkillState[i][(effect << 1) + 1] > 0) {
                  Ui.drawRegion(graphics, this.gridImage, 9 * effect, 0, 9, 9, 0, unitSprites[this.allyCount + i].x - Camera.getCameraX() - 31 + shown * 16, unitSprites[this.allyCount + i].y - Camera.getCameraY() - this.enemyOffsetY[i] - 20);
                  Ui.drawNumber(graphics, this.enemySkillState[i][(effect << 1) + 1], unitSprites[this.allyCount + i].x - Camera.getCameraX() - 31 + shown * 16 + 7, unitSprites[this.allyCount + i].y - Camera.getCameraY() - this.enemyOffsetY[i] - 20 + 3, 2, 0);
                  ++shown;
               }
            }
         }
      }
   }

   /**
    * Markers sit at the screen centre plus the slot offset and shift left 4 px for half of each
    * 16-frame cycle.
    */
   private void drawTargetMarkers(Graphics graphics, boolean allies, boolean enemies) {
      Ui.resetClip(graphics);
      if (enemies) {
         // A target index at or past enemyCount (the value 100) marks every living enemy.
         if (this.targetIndex >= this.enemyCount) {
            for(int i = 0; i < this.enemyCount; ++i) {
               if (isTeamMember(this.enemyFlags[i]) && this.enemyStats[i][2] > 0) {
                  Ui.drawRegion(graphics, ImageBank.controlsImage, 0, 0, 14, 11, 0, 120 + this.enemyPositions[this.enemyCount - 1][i][0] - (this.animTick >> 3 << 2) + 10, 160 + this.enemyPositions[this.enemyCount - 1][i][1] - 35);
               }
            }
         } else if (Game.bossFight) {
            Ui.drawRegion(graphics, ImageBank.controlsImage, 0, 0, 14, 11, 0, 120 + enemyOffsets[unitType(this.enemyFlags[this.targetIndex])][0] - (this.animTick >> 3 << 2) + 10, 160 + enemyOffsets[unitType(this.enemyFlags[this.targetIndex])][1] - 35);
         } else {
            Ui.drawRegion(graphics, ImageBank.controlsImage, 0, 0, 14, 11, 0, 120 + this.enemyPositions[this.enemyCount - 1][this.targetIndex][0] - (this.animTick >> 3 << 2) + 10, 160 + this.enemyPositions[this.enemyCount - 1][this.targetIndex][1] - 35);
         }
      }

      if (allies) {
         // With activeIndex 100 no single slot matches, so every living ally gets a marker.
         if (activeIndex < this.allyCount) {
            Ui.drawRegion(graphics, ImageBank.controlsImage, 0, 0, 14, 11, 8192, 120 + this.allyPositions[this.allyCount - 1][activeIndex][0] - (this.animTick >> 3 << 2) + 10, 160 + this.allyPositions[this.allyCount - 1][activeIndex][1] - 40);
            return;
         }

         for(int i = 0; i < this.allyCount; ++i) {
            if (isTeamMember(this.allyFlags[i]) && Party.curStats[i][2] > 0) {
               Ui.drawRegion(graphics, ImageBank.controlsImage, 0, 0, 14, 11, 8192, 120 + this.allyPositions[this.allyCount - 1][i][0] - (this.animTick >> 3 << 2) + 10, 160 + this.allyPositions[this.allyCount - 1][i][1] - 40);
            }
         }
      }
   }

   /**
    * Called every frame in state -1. Allies are checked before enemies, so an ally whose gauge
    * fills on the same frame acts first.
    */
   private void advanceTurn() {
      if (this.allEnemiesDead()) {
         this.setState(11);
         return;
      }

      if (this.checkAllyTurns()) {
         if (isTeamMember(this.allyFlags[activeIndex])) {
            this.setState(0);
            // -100 tells updateSelectTarget that the ally has not chosen an action yet.
            turnTarget = -100;
         }
         return;
      }

      if (this.checkEnemyTurns()) {
         // The acting enemy starts its attack animation and turnTarget 10 routes state 7 to the
         // enemy-attack branch of updateAction.
         if (Game.bossFight && isTeamMember(this.enemyFlags[this.targetIndex])) {
            unitSprites[this.targetIndex + this.allyCount].setAnim((byte)1);
            turnTarget = 10;
            this.sortDrawOrder(-1);
         } else if (isTeamMember(this.enemyFlags[this.targetIndex])) {
            unitSprites[this.targetIndex + this.allyCount].setAnim((byte)1);
            turnTarget = 10;
            this.sortDrawOrder(-1);
         }

         this.setState(7);
      }
   }

   /**
    * Rolls passive effects for one hit. For an ally attacker the first successful action from
    * rollSkillAction is applied; for an enemy attacker the enemy's critical chance is tried first
    * and only otherwise the ally's counter chance.
    */
   private void applySkillEffect(boolean byAlly, int ally, int enemy) {
      if (byAlly) {
         short action;
         if ((action = rollSkillAction(ally)) != noneValue) {
            switch(action) {
            // Action 6: a critical hit. critFlag makes the attack formulas use 150% power, and a
            // marker appears over the enemy.
            case 6:
               critFlag = true;
               this.popupShown[this.popupIndex] = true;
               this.popups[this.popupIndex].setPose(unitSprites[enemy + this.allyCount].x - 20, unitSprites[enemy + this.allyCount].y - this.enemyOffsetY[enemy], (byte)0);
               this.popups[this.popupIndex].setVisible(true);
               return;
            case 8:
               // Action 8 only applies when no drain is active: 10% of max HP per turn for 3
               // turns.
               if (this.enemySkillState[enemy][1] <= 0) {
                  this.enemySkillState[enemy][0] = 10;
                  this.enemySkillState[enemy][1] = 3;
                  return;
               }
               break;
            case 9:
               // Action 9 only applies when no slow is active: enemy gauge gain drops to 25% for
               // 40 turns.
               if (this.enemySkillState[enemy][3] <= 0) {
                  this.enemySkillState[enemy][2] = 25;
                  this.enemySkillState[enemy][3] = 40;
                  return;
               }
               break;
            case 11:
               // Action 11 makes the attack animation play twice before the action ends.
               this.actionFlag = 2;
               return;
            case 12:
               if (!isTeamMember(this.enemyFlags[enemy]) && this.enemySkillState[enemy][5] <= 0) {
                  this.enemySkillState[enemy][4] = 7;
                  this.enemySkillState[enemy][5] = 99;
               }
               break;
            default:
               break;
            }
            return;
         }
      } else {
         // Enemy critical chance comes from enemy stat column 6.
         if (isTeamMember(this.enemyFlags[enemy]) && Rand.randomRange(0, 100) < this.enemyStats[enemy][6]) {
            critFlag = true;
            this.popupShown[this.popupIndex] = true;
            this.popups[this.popupIndex].setPose(unitSprites[ally].x + 50, unitSprites[ally].y - 40, (byte)0);
            this.popups[this.popupIndex].setVisible(true);
            return;
         }

         short counter;
         switch(counter = rollItemAction(ally)) {
         case 10:
            // The counter marker and flag only matter during an enemy attack (turnTarget 10),
            // where calcDamage reads counterFlag.
            if (turnTarget == 10) {
               this.popups[this.popupIndex].setPose(unitSprites[ally].x + 30, unitSprites[ally].y - 20, (byte)2);
               this.popups[this.popupIndex].setVisible(true);
               counterFlag = true;
            }
            break;
         default:
            break;
         }
      }
   }

   private static void resetSkillBonus(int member) {
      for(int i = 0; i < skillBonuses[member].length; ++i) {
         skillBonuses[member][i] = 0;
      }

   }

   /**
    * Sums equipment effects for one member. Each of seven slots is row member * 7 + slot of
    * Party.dataTableB, whose column 2 holds an item row or -1. The item's effect type (column 6)
    * picks the bonus column and column 7 is added. Two items of type 8 worth 10 and 15 give column
    * 3 a total of 25.
    */
   public static void computeSkillBonus(int member) {
      resetSkillBonus(member);

      for(int slot = 0; slot < 7; ++slot) {
         if (Party.dataTableB != null && Party.dataTableB[member * 7 + slot][2] != -1) {
            short[] bonuses;
            int column;
            short current;
            short added;
            switch(Party.battleTable[0][Party.dataTableB[member * 7 + slot][2]][6]) {
            case 8:
               bonuses = skillBonuses[member];
               column = 3;
               current = bonuses[column];
               added = Party.battleTable[0][Party.dataTableB[member * 7 + slot][2]][7];
               break;
            case 9:
               bonuses = skillBonuses[member];
               column = 4;
               current = bonuses[column];
               added = Party.battleTable[0][Party.dataTableB[member * 7 + slot][2]][7];
               break;
            case 10:
               bonuses = skillBonuses[member];
               column = 5;
               current = bonuses[column];
               added = Party.battleTable[0][Party.dataTableB[member * 7 + slot][2]][7];
               break;
            case 11:
               bonuses = skillBonuses[member];
               column = 2;
               current = bonuses[column];
               added = Party.battleTable[0][Party.dataTableB[member * 7 + slot][2]][7];
               break;
            case 12:
               bonuses = skillBonuses[member];
               column = 6;
               current = bonuses[column];
               // Type 12 values are capped at 100 per item before adding.
               added = Party.battleTable[0][Party.dataTableB[member * 7 + slot][2]][7] > 100 ? 100 : Party.battleTable[0][Party.dataTableB[member * 7 + slot][2]][7];
               break;
            // Unknown effect types add nothing to any column.
            default:
               continue;
            }

            bonuses[column] = (short)(current + added);
         }
      }

      // Columns 0 and 1 are overwritten from tempStats after the equipment pass, so equipment
      // never changes them.
      skillBonuses[member][0] = Party.tempStats[member][6];
      skillBonuses[member][1] = Party.tempStats[member][4];
   }

   /**
    * Tries each bonus in a fixed order with a fresh roll from Rand.randomRange(0, 100); the first
    * roll at or below its value wins. A value of 0 never triggers because it must also be
    * positive. Returns noneValue when all fail.
    */
   private static short rollSkillAction(int ally) {
      int roll;
      if ((roll = Rand.randomRange(0, 100)) <= skillBonuses[teamIndex[ally]][0] && skillBonuses[teamIndex[ally]][0] > 0) {
         return 6;
      } else if ((roll = Rand.randomRange(0, 100)) <= skillBonuses[teamIndex[ally]][2] && skillBonuses[teamIndex[ally]][2] > 0) {
         return 11;
      } else if ((roll = Rand.randomRange(0, 100)) <= skillBonuses[teamIndex[ally]][3] && skillBonuses[teamIndex[ally]][3] > 0) {
         return 8;
      } else if ((roll = Rand.randomRange(0, 100)) <= skillBonuses[teamIndex[ally]][4] && skillBonuses[teamIndex[ally]][4] > 0) {
         return 9;
      } else {
         return (roll = Rand.randomRange(0, 100)) <= skillBonuses[teamIndex[ally]][6] && skillBonuses[teamIndex[ally]][6] > 0 ? 12 : noneValue;
      }
   }

   /**
    * Counter roll against column 5: returns 10 on success, otherwise noneValue.
    */
   private static short rollItemAction(int ally) {
      int roll;
      return (roll = Rand.randomRange(0, 100)) <= skillBonuses[teamIndex[ally]][5] && skillBonuses[teamIndex[ally]][5] > 0 ? 10 : noneValue;
   }

   /**
    * Sets state directly rather than through setState, so selectedItem is not cleared here. A
    * gauge is reset to 0 only when it has reached its limit.
    */
   private void finishTurn(int index, boolean ally) {
      this.state = -1;
      skillId = -1;
      if (ally) {
         if (allyGauge[index << 1] >= allyGauge[(index << 1) + 1]) {
            allyGauge[index << 1] = 0;
         }
      } else if (this.enemyGauge[index << 1] >= this.enemyGauge[(index << 1) + 1]) {
         this.enemyGauge[index << 1] = 0;
      }

   }

   /**
    * Runs each frame of state 7 and chooses the branch by turnTarget: -1 and -2 heal allies, 1 and
    * 2 are skills on enemies, 10 is an enemy attack, 11 and 12 go to updateCounter, and anything
    * else is a plain ally attack.
    */
   private void updateAction() {
      switch(turnTarget) {
      case -2:
      case -1:
         this.updateTargetSelect(false);
         return;
      case 1:
      case 2:
         this.updateTargetSelect(true);
         return;
      case 10:
         // Damage is dealt while Hit.collides reports contact on the enemy's sprite.
         if (Hit.collides(unitSprites[this.allyCount + this.targetIndex])) {
            this.performAttack(activeIndex, this.targetIndex, false, true, true, false);
         }

         if (unitSprites[activeIndex].hasFinished(1)) {
            this.refreshAlly(activeIndex);
         }

         // The enemy attack lasts until its animation loops actionFlag times, or ends at once if
         // every ally is down.
         if (!unitSprites[this.allyCount + this.targetIndex].hasFinished(this.actionFlag) && !this.allAlliesDead()) {
            break;
         }

         this.actionFlag = 1;
         this.refreshAlly(activeIndex);
         // The attacking enemy returns to its slot only while it is still alive.
         if (isTeamMember(this.enemyFlags[this.cursorIndex]) && this.enemyStats[this.targetIndex][2] > 0) {
            if (Game.bossFight) {
               unitSprites[this.cursorIndex + this.allyCount].setPose(this.originX + enemyOffsets[unitType(this.enemyFlags[this.cursorIndex])][0], this.originY + enemyOffsets[unitType(this.enemyFlags[this.cursorIndex])][1], (byte)0);
            } else {
               unitSprites[this.cursorIndex + this.allyCount].setPose(this.originX + this.enemyPositions[this.enemyCount - 1][this.cursorIndex][0], this.originY + this.enemyPositions[this.enemyCount - 1][this.cursorIndex][1], (byte)0);
            }
         }

         this.sortDrawOrder(-1);
         // Defeat is checked before the turn ends so state 12 wins over state -1.
         if (this.allAlliesDead()) {
            this.setState(12);
            return;
         }

         this.finishTurn(this.cursorIndex, false);
         return;
      case 11:
      case 12:
         this.updateCounter(true);
         return;
      default:
         // Plain attack: the ally was already moved next to the enemy by updateSelectEnemy, and
         // damage lands while Hit.collides reports contact on the ally sprite.
         if (Hit.collides(unitSprites[activeIndex])) {
            this.performAttack(activeIndex, this.targetIndex, true, true, true, false);
         }

         if (unitSprites[this.allyCount + this.targetIndex].hasFinished(1)) {
            this.refreshEnemy(this.targetIndex);
         }

         // The attack ends when the ally's animation loops actionFlag times, when every enemy is
         // dead, or when the target dies.
         if (!unitSprites[activeIndex].hasFinished(this.actionFlag) && !this.allEnemiesDead() && this.enemyStats[this.targetIndex][2] > 0) {
            break;
         }

         this.actionFlag = 1;
         this.refreshEnemy(this.targetIndex);
         // Puts the ally back in its own slot after the lunge.
         unitSprites[activeIndex].setPose(this.originX + this.allyPositions[this.allyCount - 1][activeIndex][0], this.originY + this.allyPositions[this.allyCount - 1][activeIndex][1], (byte)0);
         unitSprites[activeIndex].setVisible(true);
         this.sortDrawOrder(-1);
         if (this.allEnemiesDead()) {
            this.setState(11);
            return;
         }

         if (hitFlag) {
            return;
         }

         this.finishTurn(this.lastActive, true);
         break;
      }

   }

   /**
    * HP may go negative here; refreshEnemy later clamps it to 0 and shows the dead pose.
    */
   private void applyDamage(int enemy, int amount) {
      if (isTeamMember(this.enemyFlags[enemy])) {
         this.enemyStats[enemy][2] -= amount;
         counterFlag = false;
         critFlag = false;
         hitFlag = false;
      }

   }

   /**
    * Clamps HP at the member's maximum from tempStats.
    */
   private static void healAlly(int ally, int amount) {
      Party.curStats[teamIndex[ally]][2] += amount;
      if (Party.curStats[teamIndex[ally]][2] > Party.tempStats[teamIndex[ally]][2]) {
         Party.curStats[teamIndex[ally]][2] = Party.tempStats[teamIndex[ally]][2];
      }

   }

   /**
    * HP is clamped at 0, and the one-shot flags are cleared even when the ally is not in the team.
    */
   private void applyDamageToAlly(int ally, int amount) {
      if (isTeamMember(this.allyFlags[ally])) {
         Party.curStats[teamIndex[ally]][2] -= amount;
         if (Party.curStats[teamIndex[ally]][2] <= 0) {
            Party.curStats[teamIndex[ally]][2] = 0;
         }
      }

      counterFlag = false;
      critFlag = false;
      hitFlag = false;
   }

   /**
    * Drives skills during state 7. With onEnemies false it handles heals and item skills on
    * allies; with onEnemies true it waits on the skill sprite in menuSprites and applies hits on
    * contact.
    */
   private void updateTargetSelect(boolean onEnemies) {
      if (!onEnemies) {
         if (skillId != -1) {
            // Item skill: when a pooled effect finishes, one performAttack runs per effect pair of
            // battleTable[2][skillId % 100]. A row of length 6 holds (6 - 2) >> 1 = 2 pairs, so
            // mode goes 0 then 1.
            for(byte slot = 0; slot < 3; ++slot) {
               if (skillEffects[slot].isActive() && skillEffects[slot].hasFinished(1)) {
                  mode = -1;

                  for(int i = 0; i < Party.battleTable[2][skillId % 100].length - 2 >> 1; ++i) {
                     ++mode;
                     this.performAttack(activeIndex, -1, false, true, false, false);
                  }

                  skillEffects[slot].setVisible(false);
               }
            }

            // The item is applied and one copy removed only after all three pooled effects are
            // idle.
            if (!skillEffects[0].isActive() && !skillEffects[1].isActive()) {
               if (skillEffects[2].isActive()) {
                  return;
               }

               GameScreen.applyItem(teamIndex[activeIndex], skillId, 1);
               Party.removeItem(skillId, 1, Party.slotTable, 96);
               this.finishTurn(this.lastActive, true);
            }
            return;
         }

         for(byte slot = 0; slot < 3; ++slot) {
            if (skillEffects[slot].isActive() && skillEffects[slot].hasFinished(1)) {
               skillEffects[slot].setVisible(false);
            }
         }

         if (!skillEffects[0].isActive() && !skillEffects[1].isActive()) {
            if (skillEffects[2].isActive()) {
               return;
            }

            // A heal on every ally (activeIndex 100) runs once for each living member.
            if (activeIndex == 100) {
               for(byte i = 0; i <= Party.partySize; ++i) {
                  if (Party.curStats[teamIndex[i]][2] > 0) {
                     this.performAttack(i, -1, false, true, false, false);
                  }
               }
            } else {
               this.performAttack(activeIndex, -1, false, true, false, false);
            }

            this.playSkillEffect(false);
            this.finishTurn(this.lastActive, true);
         }
         return;
      }

      // Skill on enemies: every contact frame deals damage to the living target, or to every
      // living enemy when targetIndex is 100.
      if (this.menuSprites[this.selectedItem] != null) {
         if (Hit.collides(this.menuSprites[this.selectedItem])) {
            if (this.targetIndex == 100) {
               for(byte i = 0; i < this.enemyCount; ++i) {
                  if (isTeamMember(this.enemyFlags[i]) && this.enemyStats[i][2] > 0) {
                     this.performAttack(this.lastActive, i, true, onEnemies, true, false);
                  }
               }
            } else if (isTeamMember(this.enemyFlags[this.targetIndex]) && this.enemyStats[this.targetIndex][2] > 0) {
               this.performAttack(this.lastActive, this.targetIndex, true, onEnemies, true, false);
            }
         }

         if (this.targetIndex == 100) {
            // The skill ends when its sprite loops actionFlag times or every enemy is dead; a
            // single-target skill also ends when its target dies.
            if (this.menuSprites[this.selectedItem].isActive() && this.menuSprites[this.selectedItem].hasFinished(this.actionFlag) || this.allEnemiesDead()) {
               this.actionFlag = 1;
               if (turnTarget == 2) {
                  for(int i = 0; i < this.enemyCount; ++i) {
                     this.refreshEnemy(i);
                  }
               } else {
                  this.refreshEnemy(this.targetIndex);
               }

               this.playSkillEffect(false);
               if (isTeamMember(this.allyFlags[this.lastActive])) {
                  if (this.allEnemiesDead()) {
                     this.setState(11);
                     return;
                  }

                  this.finishTurn(this.lastActive, true);
                  return;
               }
            }
         } else if (this.menuSprites[this.selectedItem].isActive() && this.menuSprites[this.selectedItem].hasFinished(this.actionFlag) || this.allEnemiesDead() || this.enemyStats[this.targetIndex][2] <= 0) {
            this.actionFlag = 1;
            if (turnTarget == 2) {
               for(int i = 0; i < this.enemyCount; ++i) {
                  this.refreshEnemy(i);
               }
            } else {
               this.refreshEnemy(this.targetIndex);
            }

            this.playSkillEffect(false);
            if (isTeamMember(this.allyFlags[this.lastActive])) {
               if (this.allEnemiesDead()) {
                  this.setState(11);
                  return;
               }

               this.finishTurn(this.lastActive, true);
               return;
            }
         }
      }
   }

   /**
    * Counter-attack by the enemy at cursorIndex. With activeIndex 100 it hits every ally, otherwise
    * only the active ally; with turnTarget 12 it hits none.
    */
   private void updateCounter(boolean showHit) {
      if (Hit.collides(unitSprites[this.allyCount + this.cursorIndex])) {
         for(byte i = 0; i < this.allyCount; ++i) {
            // Only allies still in the team are hit, and only while the party member at index 0
            // has HP.
            if ((activeIndex == 100 || activeIndex == i) && turnTarget != 12 && isTeamMember(this.allyFlags[i]) && Party.curStats[0][2] > 0) {
               this.performAttack(i, this.cursorIndex, false, showHit, true, false);
            }
         }
      }

      if (turnTarget == 12) {
         for(int i = 0; i < this.allyCount; ++i) {
            if (unitSprites[i].hasFinished(1)) {
               this.refreshAlly(i);
            }
         }
      } else if (unitSprites[teamIndex[activeIndex]].hasFinished(1)) {
         this.refreshAlly(activeIndex);
      }

      // Once the enemy animation loops, allies return to idle or dead poses and the enemy goes
      // back to its slot.
      if (unitSprites[this.allyCount + this.cursorIndex].hasFinished(this.actionFlag)) {
         this.actionFlag = 1;
         if (turnTarget == 12) {
            for(int i = 0; i < this.allyCount; ++i) {
               this.refreshAlly(i);
            }
         } else {
            this.refreshAlly(activeIndex);
         }

         if (isTeamMember(this.enemyFlags[this.cursorIndex])) {
         }

         unitSprites[this.cursorIndex + this.allyCount].setPose(this.originX + this.enemyPositions[this.enemyCount - 1][this.cursorIndex][0], this.originY + this.enemyPositions[this.enemyCount - 1][this.cursorIndex][1], (byte)0);
         if (this.allAlliesDead()) {
            this.setState(12);
            return;
         }

         if (Party.curStats[0][2] >= 0) {
            this.finishTurn(this.cursorIndex, false);
         }
      }
   }

   /**
    * State 0 has two uses: with turnTarget -100 it waits for confirm to open the action menu;
    * otherwise it picks an ally as the target of a heal or item skill.
    */
   private void updateSelectTarget() {
      if (turnTarget == -100) {
         // Key masks are the bits that Game documents. The confirm keys (fire, 5, left soft) open
         // the action menu.
         if (Game.consumeKey(196640) && isTeamMember(this.allyFlags[activeIndex])) {
            this.setState(1);
            // The action menu's cursor starts on the attack entry, whose animation number depends
            // on the menu layout chosen by Game.soundEnabled.
            this.menuCursor.setAnim(Game.soundEnabled ? (byte)7 : (byte)2);
            return;
         }
      } else {
         if (skillId != -1) {
            if (Game.consumeKey(196640)) {
               skillEffects[this.effectIndex].setPose(unitSprites[activeIndex].x + 50, unitSprites[activeIndex].y, (byte)0);
               skillEffects[this.effectIndex].setVisible(true);
               // Advances the pooled effect index, wrapping 2 back to 0.
               this.effectIndex = ++this.effectIndex > 2 ? (byte)0 : this.effectIndex;
               // mode starts at -1 because updateTargetSelect increments it before each effect
               // pair.
               mode = -1;
               this.setState(7);
            } else if (Game.consumeKey(262144)) {
               activeIndex = this.lastActive;
               this.targetIndex = this.cursorIndex;
               skillId = -1;
               this.setState(1);
            }

            if (Game.consumeKey(20500)) {
               // activeIndex 100 (every ally) disables cycling.
               if (activeIndex > this.allyCount) {
                  return;
               }

               --activeIndex;
               if (activeIndex < 0) {
                  activeIndex = (byte)(this.allyCount - 1);
               }

               // selectAlly skips members with no HP in the direction of travel.
               this.selectAlly(activeIndex, -1);
               return;
            }

            if (Game.consumeKey(41280)) {
               if (activeIndex > this.allyCount) {
                  return;
               }

               ++activeIndex;
               if (activeIndex > this.allyCount - 1) {
                  activeIndex = 0;
               }

               this.selectAlly(activeIndex, 1);
            }
            return;
         }

         if (Game.consumeKey(20500)) {
            if (activeIndex > this.allyCount) {
               return;
            }

            --activeIndex;
            if (activeIndex < 0) {
               activeIndex = (byte)(this.allyCount - 1);
            }

            this.selectAlly(activeIndex, -1);
            this.setState(this.state);
            return;
         }

         if (Game.consumeKey(41280)) {
            if (activeIndex > this.allyCount) {
               return;
            }

            ++activeIndex;
            if (activeIndex > this.allyCount - 1) {
               activeIndex = 0;
            }

            this.selectAlly(activeIndex, 1);
            this.setState(this.state);
            return;
         }

         // Confirming a heal starts the skill sprite and deducts mana in playSkillEffect before
         // state 7 applies the heal.
         if (Game.consumeKey(196640)) {
            this.playSkillEffect(true);
            this.setState(7);
            return;
         }

         if (Game.consumeKey(262144)) {
            activeIndex = this.lastActive;
            this.targetIndex = this.cursorIndex;
            this.menuCursor.setAnim(Game.soundEnabled ? (byte)7 : (byte)2);
            this.setState(1);
         }
      }
   }

   /**
    * State 2: the cursor moves over living enemies, confirm commits the attack or skill, and the
    * back key returns to the action menu.
    */
   private void updateSelectEnemy() {
      if (Game.consumeKey(24644)) {
         if (this.targetIndex > this.enemyCount) {
            return;
         }

         --this.targetIndex;
         if (this.targetIndex < 0) {
            this.targetIndex = (byte)(this.enemyCount - 1);
         }

         this.selectEnemy(this.targetIndex, -1);
         this.setState(this.state);
         return;
      }

      if (Game.consumeKey(37136)) {
         if (this.targetIndex > this.enemyCount) {
            return;
         }

         ++this.targetIndex;
         if (this.targetIndex > this.enemyCount - 1) {
            this.targetIndex = 0;
         }

         this.selectEnemy(this.targetIndex, 1);
         this.setState(this.state);
         return;
      }

      if (Game.consumeKey(196640)) {
         // Any item skill is treated as a single-enemy skill.
         if (skillId != -1) {
            turnTarget = 1;
         }

         switch(turnTarget) {
         case 0:
            // A plain attack moves the ally onto the target's slot with pose 1 before state 7
            // plays it.
            unitSprites[this.lastActive].setPose(this.originX + this.enemyPositions[this.enemyCount - 1][this.targetIndex][0], this.originY + this.enemyPositions[this.enemyCount - 1][this.targetIndex][1], (byte)1);
            this.sortDrawOrder(-1);
            this.setState(7);
            return;
         case 1:
         case 2:
            if (isTeamMember(this.allyFlags[activeIndex])) {
               this.playSkillEffect(true);
               this.setState(7);
            }
            break;
         default:
            break;
         }
         return;
      }

      if (Game.consumeKey(262144) && isTeamMember(this.allyFlags[activeIndex])) {
         activeIndex = this.lastActive;
         this.targetIndex = this.cursorIndex;
         skillId = -1;
         this.setState(1);
      }

   }

   /**
    * lootIndex -1 shows the victory banner; later steps show the dialog filled by updateRewards.
    */
   private void drawVictory(Graphics graphics) {
      if (Ui.busy) {
         return;
      }

      if (this.lootIndex < 0) {
         Ui.drawStyledBox(graphics, 40, 160 - UiStyle.fontHeight - 6, 160, UiStyle.fontHeight + 6 << 1, 0);
         Ui.drawText(graphics, "战斗胜利", 120, 160, 3, 12758616);
         return;
      }

      if (this.lootIndex < this.lootCount) {
         Game.drawDialog(graphics);
      }
   }

   /**
    * Each confirm advances one reward. With 2 allies and one drop, lootCount is 4: steps 0 and 1
    * show experience, 2 adds gold, 3 adds the item and 4 exits.
    */
   private void updateRewards() {
      if (Game.consumeKey(196640) && Game.isConfirmHeld()) {
         // While level-ups are pending, each confirm shows one and raises the displayed level
         // instead of moving on.
         if (this.cooldown > 0) {
            ++this.itemCounts[this.lootIndex];
            Game.showLevelUp(teamIndex[this.lootIndex], this.itemCounts[this.lootIndex]);
            --this.cooldown;
            return;
         }

         ++this.lootIndex;
         if (this.lootIndex < this.allyCount) {
            Game.showExpGain(teamIndex[this.lootIndex], this.rewardList[this.lootIndex]);
            if (this.itemCharges[this.lootIndex] > 0) {
               this.cooldown = this.itemCharges[this.lootIndex];
               return;
            }
         } else {
            if (this.lootIndex == this.allyCount) {
               Game.addGoldReward(this.rewardList[this.lootIndex]);
               return;
            }

            if (this.lootIndex < this.lootCount) {
               if (Game.bossFight) {
                  Game.addItem(this.rewardList[this.lootIndex], 1);
                  return;
               }

               // Normal fights give 1 to 3 of each dropped item; boss drops give 1.
               Game.addItem(this.rewardList[this.lootIndex], Rand.randomRange(1, 3));
               return;
            }

            Game.scheduleExit(14);
         }
      }

   }

   /**
    * Runs every frame of state 12: a permitted retreat restores HP and exits with code 14;
    * otherwise a revive offer is shown once; after that the battle exits with code 13.
    */
   private void updateDefeat() {
      if (this.checkRetreatAllowed()) {
         for(int i = 0; i < this.allyCount; ++i) {
            Party.curStats[i][2] = Party.tempStats[i][2];
         }

         this.retreatPending = false;
         Game.scheduleExit(14);
         return;
      }

      if (Game.canRevive && !resultShown && Game.soundEnabled) {
         resultShown = true;
         Game.openPurchaseMenu(-2, true);
         return;
      }

      Game.scheduleExit(13);
   }

   /**
    * Restarts after defeat: restores HP and mana to their maximums, resets pending experience and
    * puts allies in their idle pose.
    */
   public final void restart() {
      resultShown = false;
      this.finishTurn(this.cursorIndex, false);

      for(int i = 0; i < this.allyCount; ++i) {
         this.rewardList[teamIndex[i]] = this.savedExp[teamIndex[i]];
         Party.curStats[teamIndex[i]][2] = Party.tempStats[teamIndex[i]][2];
         Party.curStats[teamIndex[i]][3] = Party.tempStats[teamIndex[i]][3];
         this.savedExp[i] = this.rewardList[i];
         this.refreshUnit(i, false);
         unitSprites[i].setAnim((byte)0);
      }

   }

   /**
    * Recomputes an ally's pending experience and level-ups from savedExp. A dead ally gets
    * nothing.
    */
   public final void refreshUnit(int ally, boolean resetAnim) {
      if (Party.curStats[teamIndex[ally]][2] > 0) {
         this.rewardList[ally] = this.savedExp[ally];
         this.itemCharges[ally] = (byte)Party.previewLevelGain(teamIndex[ally], this.rewardList[ally]);
         this.itemCounts[ally] = Party.getLevel(teamIndex[ally]);
      } else {
         this.rewardList[ally] = 0;
         this.itemCharges[ally] = 0;
         this.itemCounts[ally] = 0;
      }

      if (resetAnim) {
         unitSprites[ally].setAnim((byte)0);
      }

   }

   /**
    * Two passes: the first counts skills flagged in column 12, the second fills an array of
    * exactly that size. Returns the count; usableItems stays null when it is 0.
    */
   private static byte collectUsableItems(int member) {
      if (usableItems != null) {
         usableItems = null;
      }

      byte usable = 0;
      byte total = (byte)Party.skillGroups[member].length;

      for(byte i = 0; i < total; ++i) {
         if (Party.dataTableD[Party.skillGroups[member][i]][12] == 1) {
            ++usable;
         }
      }

      if (usable > 0) {
         usableItems = new byte[usable];
         byte count = 0;

         for(byte i = 0; i < total; ++i) {
            if (Party.dataTableD[Party.skillGroups[member][i]][12] == 1) {
               usableItems[count] = Party.skillGroups[member][i];
               ++count;
            }
         }

         return count;
      } else {
         return 0;
      }
   }

   /**
    * Cost is the member's mana stat times a percentage from dataTableD, divided by 100; the column
    * is 1 plus the value in column 11. Mana 200 at 15% costs 30.
    */
   private void updateSkillCost() {
      if (usableItems == null) {
         this.selectedItem = -1;
         this.itemCost = 0;
      } else {
         this.selectedItem = usableItems[this.cursor];
         this.itemCost = Party.computeStat(Party.levels[teamIndex[activeIndex]], teamIndex[activeIndex], 3) * Party.dataTableD[this.selectedItem][1 + Party.dataTableD[this.selectedItem][11]] / 100;
      }

      Party.buildActionText(this.selectedItem, this.itemCost);
   }

   /**
    * Shows three rows starting at scrollTop, 27 px apart. Rows at or past listCount are skills not
    * yet learned and get a fixed label instead of a name.
    */
   private void drawItemMenu(Graphics graphics, int member) {
      Ui.resetClip(graphics);
      Ui.drawPanel(graphics, 37, 73, 166, 174, 1847617, 4);
      Ui.drawPanel(graphics, 47, 163, 146, 78, 997449, 4);
      Ui.drawScrollBar(graphics, 186, 78, 73, Party.skillGroups[member].length, this.cursor, 0, 4941954);

      for(int row = this.scrollTop; row < this.scrollTop + 3; ++row) {
         if (this.cursor == row) {
            Ui.drawButton(graphics, 53, 78 + (row - this.scrollTop) * 27 + 3, 120, 1);
         } else {
            drawNestedRect(graphics, 53, 78 + (row - this.scrollTop) * 27 + 3, 0, 0, 120, 20, 3);
         }

         if (row >= this.listCount) {
            Ui.drawLabel(graphics, ImageBank.shortTable[94], 113, 92 + (row - this.scrollTop) * 27, this.cursor == row ? 16777215 : 12758616, 3);
         } else {
            Ui.drawLabel(graphics, Party.dataTableC[usableItems[row]], 113, 96 + (row - this.scrollTop) * 27, this.cursor == row ? 16777215 : 12758616, 33);
         }
      }

      if (this.cursor < this.listCount) {
         for(int i = 0; i < Party.messageLines.length; ++i) {
            Ui.drawText(graphics, Party.messageLines[i], 120, 176 - UiStyle.lineHeight + i * 27, 17, 12758616);
         }
      }

   }

   private void updateSkillMenu() {
      // Moving up scrolls once the cursor reaches the top visible row; wrapping past 0 jumps to
      // the last skill. With five skills it lands on cursor 4 and scrollTop 2.
      if (Game.consumeKey(16388)) {
         --this.cursor;
         if (this.scrollTop > 0 && this.cursor - this.scrollTop < 1) {
            --this.scrollTop;
         }

         if (this.cursor < 0) {
            this.cursor = (byte)(Party.skillListSize - 1);
            this.scrollTop = (byte)(Party.skillListSize - 3);
            if (this.scrollTop < 0) {
               this.scrollTop = 0;
            }
         }

         if (this.cursor < this.listCount) {
            this.updateSkillCost();
            return;
         }
      } else if (Game.consumeKey(33024)) {
         // Moving down scrolls while the cursor is between 2 and the second-to-last row. With five
         // skills cursor 2 sets top 1, cursor 3 sets top 2, cursor 4 leaves it, and cursor 5 wraps
         // both to 0.
         ++this.cursor;
         if (this.cursor > 1 && this.cursor < Party.skillListSize - 1) {
            ++this.scrollTop;
         }

         if (this.cursor > Party.skillListSize - 1) {
            this.cursor = 0;
            this.scrollTop = 0;
         }

         if (this.cursor < this.listCount) {
            this.updateSkillCost();
            return;
         }
      } else {
         if (Game.consumeKey(196640)) {
            // Only learned skills with enough current mana proceed; mana is compared here but
            // deducted later.
            if (this.cursor < this.listCount) {
               if (Party.curStats[teamIndex[activeIndex]][3] < this.itemCost) {
                  Ui.showToast("魔法不足", 16711680);
                  return;
               }

               this.useSkill();
               return;
            }

            Ui.showToast("技能尚未习得", 16711680);
            return;
         }

         if (Game.consumeKey(262144)) {
            activeIndex = this.lastActive;
            this.targetIndex = this.cursorIndex;
            this.setState(1);
         }
      }

   }

   /**
    * Copies the skill's target kind into turnTarget and saves the acting ally and target for
    * cancel. -2 and -1 go to ally selection; 1 and 2 go to enemy selection, with 100 meaning every
    * enemy.
    */
   private void useSkill() {
      turnTarget = Party.dataTableD[this.selectedItem][0];
      this.lastActive = activeIndex;
      this.cursorIndex = this.targetIndex;
      switch(turnTarget) {
      case -2:
         activeIndex = 100;
         this.setState(0);
         break;
      case -1:
         activeIndex = this.lastActive;
         this.setState(0);
         return;
      case 1:
         this.targetIndex = this.cursorIndex;
         this.setState(2);
         return;
      case 2:
         this.targetIndex = 100;
         this.setState(2);
         return;
      default:
         break;
      }

   }

   /**
    * Returns a signed value: negative for healing, positive for damage, -9999 for an evasion. Most
    * branches apply the change to HP themselves.
    */
   private int calcDamage(int ally, int enemy, boolean withEffect) {
      int damage = 0;
      this.popupShown[this.popupIndex] = false;
      switch(turnTarget) {
      case -2:
      case -1: {
         int missing = 0;
         // Item skill heal: the amount is the lesser of the lost HP or mana (effect type 9 or 10)
         // and the table value. It is only returned for display; the item itself is applied by
         // GameScreen.applyItem.
         if (skillId != -1) {
            switch(Party.battleTable[2][skillId % 100][2 + (mode << 1)]) {
            case 9:
               missing = Party.tempStats[teamIndex[ally]][2] - Party.curStats[teamIndex[ally]][2];
               break;
            case 10:
               missing = Party.tempStats[teamIndex[ally]][3] - Party.curStats[teamIndex[ally]][3];
               break;
            default:
               break;
            }

            damage = -(missing > Party.battleTable[2][skillId % 100][2 + (mode << 1) + 1] ? Party.battleTable[2][skillId % 100][2 + (mode << 1) + 1] : missing);
            break;
         }

         int lost;
         // Skill heal: the lesser of lost HP and max HP times the skill percent in column 5. Max
         // 300 at 20% caps at 60, so 45 lost heals 45.
         damage = -((lost = Party.tempStats[teamIndex[ally]][2] - Party.curStats[teamIndex[ally]][2]) > Party.tempStats[ally][2] * Party.dataTableD[this.selectedItem][5] / 100 ? Party.tempStats[ally][2] * Party.dataTableD[this.selectedItem][5] / 100 : lost);
         healAlly(ally, -damage);
         break;
      }
      case 1:
      case 2:
         // Skill damage: attack power times (100 + column 5) / 100, then a random 90% to 110%.
         // Power 40 with 50 gives 60, then 54 to 66.
         if ((damage = this.calcAttackPower(withEffect, ally, enemy) * (Party.dataTableD[this.selectedItem][5] + 100) / 100) > 1) {
            damage = Rand.randomRange(90, 110) * damage / 100;
         }

         this.applyDamage(enemy, damage);
         break;
      case 10:
         if (isTeamMember(this.allyFlags[ally])) {
            // Ally evasion chance comes from tempStats column 4.
            if (Rand.randomRange(0, 100) < Party.tempStats[ally][4]) {
               damage = -9999;
               this.popups[this.popupIndex].setPose(unitSprites[ally].x, unitSprites[ally].y - 20, (byte)1);
               this.popups[this.popupIndex].setVisible(true);
            } else if ((damage = this.calcDefensePower(withEffect, ally, enemy)) > 1) {
               damage = Rand.randomRange(90, 110) * damage / 100;
            }
         }

         // A counter uses the damage just rolled as its power; performCounterHit hits the enemy
         // for 15% of it.
         if (counterFlag) {
            this.performCounterHit(ally, enemy, true, true, damage);
            this.refreshEnemy(enemy);
         }

         if (damage != -9999) {
            this.applyDamageToAlly(ally, damage);
         }
         break;
      case 11:
      case 12:
         if (isTeamMember(this.enemyFlags[enemy])) {
            // Enemy stat 14 scales this attack by a percentage.
            damage = this.calcDefensePower(withEffect, ally, enemy) * this.enemyStats[enemy][14] / 100;
         } else {
            damage = this.calcDefensePower(withEffect, ally, enemy);
         }

         if (damage > 1) {
            damage = Rand.randomRange(90, 110) * damage / 100;
         }

         this.applyDamageToAlly(ally, damage);
         break;
      default:
         if (isTeamMember(this.enemyFlags[enemy])) {
            // Enemy evasion chance comes from stat column 4.
            if (Rand.randomRange(0, 100) < this.enemyStats[enemy][4]) {
               damage = -9999;
               this.popups[this.popupIndex].setPose(unitSprites[this.allyCount + enemy].x - 20, unitSprites[ally].y - 40, (byte)1);
               this.popups[this.popupIndex].setVisible(true);
            } else {
               damage = this.calcAttackPower(withEffect, ally, enemy);
            }
         }

         if (damage > 1) {
            damage = Rand.randomRange(90, 110) * damage / 100;
         }

         // Only positive damage is applied, so an evasion leaves HP untouched.
         if (damage > 0) {
            this.applyDamage(enemy, damage);
         }
         break;
      }

      return damage;
   }

   /**
    * Returns true once any enemy in a boss fight with battleMode 1 still has HP; retreatPending
    * keeps the answer true afterwards.
    */
   private boolean checkRetreatAllowed() {
      for(int i = 0; i < this.enemyFlags.length; ++i) {
         if (this.enemyMaxHp[i] != 0 && this.enemyStats[i][2] != 0 && battleMode == 1 && this.enemyMaxHp[i] != 0 && Game.bossFight) {
            this.retreatPending = true;
            return this.retreatPending;
         }
      }

      return this.retreatPending;
   }

   /**
    * Damage is attack squared over (attack + defence), at least 1. Attack 60 against defence 40
    * gives 3600 / 100 = 36; a critical raises attack to 90 and gives 8100 / 130 = 62.
    */
   private int calcAttackPower(boolean withEffect, int ally, int enemy) {
      if (withEffect) {
         this.applySkillEffect(true, ally, enemy);
      }

      int attack = 0;
      int damage = 0;
      if (isTeamMember(this.allyFlags[ally])) {
         attack = Party.tempStats[teamIndex[ally]][0];
         if (critFlag) {
            attack = attack * 150 / 100;
         }
      }

      if (isTeamMember(this.enemyFlags[enemy])) {
         if (attack > 0) {
            if ((damage = attack * attack / (attack + this.enemyStats[enemy][1])) <= 0) {
               damage = 1;
            }

            this.popupMiss[this.popupIndex] = false;
         } else {
            this.popupMiss[this.popupIndex] = false;
            damage = 1;
         }
      }

      return damage;
   }

   /**
    * Mirror of calcAttackPower for enemy attacks: enemy stat 0 against the ally's defence in
    * tempStats column 1.
    */
   private int calcDefensePower(boolean withEffect, int ally, int enemy) {
      if (withEffect) {
         this.applySkillEffect(false, ally, enemy);
      }

      int attack = 0;
      int damage = 0;
      if (isTeamMember(this.enemyFlags[enemy])) {
         attack = this.enemyStats[enemy][0];
         if (critFlag) {
            attack = attack * 150 / 100;
         }
      }

      if (isTeamMember(this.allyFlags[ally])) {
         if (attack > 0) {
            if ((damage = attack * attack / (attack + Party.tempStats[teamIndex[ally]][1])) <= 0) {
               damage = 1;
            }

            this.popupMiss[this.popupIndex] = false;
         } else {
            this.popupMiss[this.popupIndex] = false;
            damage = 1;
         }
      }

      return damage;
   }

   /**
    * Against an ally the power goes through the attack-over-defence formula; power 50 against
    * defence 30 gives 2500 / 80 = 31. Power of zero or less yields 1 and marks the popup as
    * hidden.
    */
   private int calcRawDamage(int power, int index, boolean vsAlly) {
      int damage;
      if (power > 0) {
         if (vsAlly) {
            damage = power * power / (power + Party.tempStats[index][1]);
         } else {
            damage = power * 15 / 100;
         }

         if (damage <= 0) {
            damage = 1;
         }

         this.popupMiss[this.popupIndex] = false;
      } else {
         this.popupMiss[this.popupIndex] = true;
         damage = 1;
      }

      return damage;
   }

   /**
    * Returns true when no present enemy has HP left, including when there are no enemies.
    */
   private boolean allEnemiesDead() {
      for(int i = 0; i < this.enemyCount; ++i) {
         if (isTeamMember(this.enemyFlags[i]) && this.enemyStats[i][2] > 0) {
            return false;
         }
      }

      return true;
   }

   private boolean allAlliesDead() {
      for(int i = 0; i < this.allyCount; ++i) {
         if (Party.curStats[teamIndex[i]][2] > 0) {
            return false;
         }
      }

      return true;
   }

   /**
    * Steps by step, wrapping at both ends, until it finds an enemy with HP; the search only ends
    * when such an enemy exists.
    */
   private void selectEnemy(int index, int step) {
      while(this.enemyStats[index][2] <= 0) {
         if ((index += step) < 0) {
            index = (byte)(this.enemyCount - 1);
         } else if (index > this.enemyCount - 1) {
            index = 0;
         }
      }

      this.targetIndex = index;
   }

   /**
    * Same wrapping search as selectEnemy over allies' current HP; the result goes into
    * activeIndex.
    */
   private void selectAlly(int index, int step) {
      while(Party.curStats[teamIndex[index]][2] <= 0) {
         if ((index += step) < 0) {
            index = (byte)(this.allyCount - 1);
         } else if (index > this.allyCount - 1) {
            index = 0;
         }
      }

      activeIndex = index;
   }

   /**
    * Adds each living ally's step to its gauge, a quarter of it while pair 1 is active. A full
    * gauge is clamped to its limit and stays there until finishTurn sets it to 0. A step of 120
    * from 0 reaches 4800 in 40 frames.
    */
   private boolean checkAllyTurns() {
      for(byte i = 0; i < this.allyCount; ++i) {
         if (isTeamMember(this.allyFlags[i]) && Party.curStats[teamIndex[i]][2] > 0) {
            if (this.compareRows[i][3] <= 0) {
               allyGauge[i << 1] += this.allyGaugeStep[i];
            } else {
               allyGauge[i << 1] += this.allyGaugeStep[i] / 4;
            }

            if (allyGauge[i << 1] >= allyGauge[(i << 1) + 1]) {
               allyGauge[i << 1] = allyGauge[(i << 1) + 1];
               // Drain ticks when the gauge fills: max HP times the percent in compareRows[i][0] /
               // 100, so 10% of 400 takes 40.
               if (this.compareRows[i][1] > 1) {
                  this.showStatusDamage(unitSprites[i], true, Party.tempStats[teamIndex[i]][2] * this.compareRows[i][0] / 100, false, i);
                  Party.curStats[teamIndex[i]][2] -= Party.tempStats[teamIndex[i]][2] * this.compareRows[i][0] / 100;
                  this.compareRows[i][1]--;
                  if (Party.curStats[teamIndex[i]][2] <= 0) {
                     Party.curStats[teamIndex[i]][2] = 0;
                     this.compareRows[i][0] = 0;
                     this.compareRows[i][1] = 0;
                     unitSprites[i].setAnim((byte)3);
                     if (this.allAlliesDead()) {
                        this.setState(12);
                        return false;
                     }
                     continue;
                  }
               }

               // Every active status except the drain loses one turn.
               for(int effect = 0; effect < 6; ++effect) {
                  if (this.compareRows[i][(effect << 1) + 1] > 0 && effect != 0) {
                     this.compareRows[i][(effect << 1) + 1]--;
                  }
               }

               if (allyGauge[i << 1] >= allyGauge[(i << 1) + 1]) {
                  activeIndex = i;
                  this.lastActive = activeIndex;
                  // Preselects the first living enemy for the ally's attack.
                  this.selectEnemy(0, 1);
                  return true;
               }
            }
         }
      }

      return false;
   }

   private boolean checkEnemyTurns() {
      for(byte i = 0; i < this.enemyCount; ++i) {
         if (isTeamMember(this.enemyFlags[i]) && this.enemyStats[i][2] > 0) {
            if (this.enemySkillState[i][3] <= 0) {
               this.enemyGauge[i << 1] += this.enemyGaugeStep[i];
            } else {
               // While slowed, an enemy gains only 25% of its step.
               this.enemyGauge[i << 1] += this.enemyGaugeStep[i] * 25 / 100;
            }

            if (this.enemyGauge[i << 1] >= this.enemyGauge[(i << 1) + 1]) {
               this.enemyGauge[i << 1] = this.enemyGauge[(i << 1) + 1];
               if (this.enemySkillState[i][1] > 0) {
                  this.showStatusDamage(unitSprites[i + this.allyCount], false, this.enemyMaxHp[i] * this.enemySkillState[i][0] / 100, false, i);
                  this.enemyStats[i][2] -= this.enemyMaxHp[i] * this.enemySkillState[i][0] / 100;
                  this.enemySkillState[i][1]--;
                  if (this.enemyStats[i][2] <= 0) {
                     this.enemyStats[i][2] = 0;
                     unitSprites[this.allyCount + i].setVisible(false);
                     this.enemySkillState[i][0] = 0;
                     this.enemySkillState[i][1] = 0;
                     if (this.allEnemiesDead()) {
                        this.setState(11);
                        return false;
                     }
                     continue;
                  }
               }

               for(int effect = 0; effect < 6; ++effect) {
                  if (this.enemySkillState[i][(effect << 1) + 1] > 0 && effect != 0) {
                     this.enemySkillState[i][(effect << 1) + 1]--;
                  }
               }

               this.targetIndex = i;
               this.cursorIndex = this.targetIndex;
               this.lastActive = -1;
               // The victim is a random ally, moved on to the next living one by selectAlly;
               // lastActive is cleared first and then set to the chosen ally.
               this.selectAlly(Rand.randomRange(0, this.allyCount - 1), 1);
               this.lastActive = activeIndex;
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Two menu layouts, chosen by Game.soundEnabled, use different cursor animation numbers for the
    * entries. The arrow keys move the highlight by switching animation, and confirm dispatches on
    * the highlighted animation.
    */
   private void updateActionMenu() {
      if (Game.soundEnabled) {
         if (Game.consumeKey(4112)) {
            switch(this.menuCursor.state) {
            case 10:
               this.menuCursor.setAnim((byte)7);
               return;
            default:
               this.menuCursor.setAnim((byte)11);
               return;
            }
         }

         if (Game.consumeKey(8256)) {
            switch(this.menuCursor.state) {
            case 11:
               this.menuCursor.setAnim((byte)7);
               return;
            default:
               this.menuCursor.setAnim((byte)10);
               return;
            }
         }

         if (Game.consumeKey(16388)) {
            switch(this.menuCursor.state) {
            case 8:
               if (Game.soundEnabled) {
                  this.menuCursor.setAnim((byte)12);
                  return;
               }
               break;
            case 9:
               this.menuCursor.setAnim((byte)7);
               return;
            case 12:
               return;
            default:
               this.menuCursor.setAnim((byte)8);
               return;
            }
         } else {
            if (Game.consumeKey(33024)) {
               switch(this.menuCursor.state) {
               case 8:
                  this.menuCursor.setAnim((byte)7);
                  return;
               case 12:
                  this.menuCursor.setAnim((byte)8);
                  return;
               default:
                  this.menuCursor.setAnim((byte)9);
                  return;
               }
            }

            if (Game.consumeKey(196640)) {
               // Saves the acting ally, target and highlighted entry before any screen is opened.
               this.lastActive = activeIndex;
               this.cursorIndex = this.targetIndex;
               savedAction = this.menuCursor.state;
               switch(this.menuCursor.state) {
               case 7:
                  turnTarget = 0;
                  this.setState(2);
                  return;
               case 8:
                  turnTarget = -100;
                  this.setState(6);
                  GameScreen.open(4);
                  Game.retreatFlag = true;
                  return;
               case 9:
                  turnTarget = -100;
                  this.setState(10);
                  break;
               case 10:
                  turnTarget = -100;
                  this.setState(5);
                  GameScreen.open(2);
                  return;
               case 11:
                  turnTarget = -100;
                  this.setState(3);
                  return;
               case 12:
                  turnTarget = -100;
                  Game.openPurchaseMenu(-7, true);
                  return;
               default:
                  break;
               }
               return;
            }

            if (Game.consumeKey(262144)) {
               turnTarget = -100;
               this.setState(0);
               return;
            }
         }
      } else {
         if (Game.consumeKey(4112)) {
            switch(this.menuCursor.state) {
            case 5:
               this.menuCursor.setAnim((byte)2);
               return;
            default:
               this.menuCursor.setAnim((byte)6);
               return;
            }
         }

         if (Game.consumeKey(8256)) {
            switch(this.menuCursor.state) {
            case 6:
               this.menuCursor.setAnim((byte)2);
               return;
            default:
               this.menuCursor.setAnim((byte)5);
               return;
            }
         }

         if (Game.consumeKey(16388)) {
            switch(this.menuCursor.state) {
            case 3:
               if (Game.soundEnabled) {
                  this.menuCursor.setAnim((byte)12);
                  return;
               }
               break;
            case 4:
               this.menuCursor.setAnim((byte)2);
               return;
            case 12:
               return;
            default:
               this.menuCursor.setAnim((byte)3);
               return;
            }
         } else {
            if (Game.consumeKey(33024)) {
               switch(this.menuCursor.state) {
               case 3:
                  this.menuCursor.setAnim((byte)2);
                  return;
               case 12:
                  this.menuCursor.setAnim((byte)3);
                  return;
               default:
                  this.menuCursor.setAnim((byte)4);
                  return;
               }
            }

            if (Game.consumeKey(196640)) {
               this.lastActive = activeIndex;
               this.cursorIndex = this.targetIndex;
               savedAction = this.menuCursor.state;
               switch(this.menuCursor.state) {
               case 2:
                  turnTarget = 0;
                  this.setState(2);
                  return;
               case 3:
                  turnTarget = -100;
                  this.setState(6);
                  GameScreen.open(4);
                  Game.retreatFlag = true;
                  return;
               case 4:
                  turnTarget = -100;
                  this.setState(10);
                  break;
               case 5:
                  turnTarget = -100;
                  this.setState(5);
                  GameScreen.open(2);
                  return;
               case 6:
                  turnTarget = -100;
                  this.setState(3);
                  return;
               case 12:
                  turnTarget = -100;
                  Game.openPurchaseMenu(-7, true);
                  return;
               default:
                  break;
               }
               return;
            }

            if (Game.consumeKey(262144)) {
               turnTarget = -100;
               this.setState(0);
            }
         }
      }

   }

   /**
    * Stores the new state and runs its entry work: clearing the selected skill, building the skill
    * list for state 3, clearing pendingMove for state 5, or preparing the defeat screen for state
    * 12.
    */
   public final void setState(int state) {
      this.state = state;
      switch(this.state) {
      case -1:
         this.selectedItem = -1;
         return;
      case 0:
         return;
      case 11:
         this.turnDone = true;
         this.cooldown = -1;
         // falls through to clear the selected skill
      case 1:
         this.selectedItem = -1;
         break;
      case 3:
         this.scrollTop = 0;
         this.cursor = 0;
         // The visible list holds only usable skills, but skillListSize counts every skill the
         // member has, so the cursor can rest on unlearned rows.
         this.listCount = collectUsableItems(teamIndex[activeIndex]);
         Party.skillListSize = (byte)Party.skillGroups[teamIndex[activeIndex]].length;
         this.updateSkillCost();
         return;
      case 5:
         pendingMove = -1;
         return;
      case 6:
         return;
      case 7:
         return;
      case 12:
         resultShown = false;
         this.selectedItem = -1;
         Ui.showToast("战斗失败", 12758616);
         return;
      case 13:
         return;
      default:
         break;
      }

   }

   /**
    * The order matters: the origin must exist before units are placed, allies before enemies
    * because enemy counts depend on allyCount, and rewardList must be sized before initUnits adds
    * experience to it. loadImages must run before initUnits because initMenus copies
    * skillEffects[0].
    */
   private void initBattle() {
      this.originX = 120 + Camera.getCameraX();
      this.originY = 160 + Camera.getCameraY();
      this.initAllies();
      this.initEnemies();
      this.compareRows = new int[this.allyCount][12];
      this.enemySkillState = new int[this.enemyCount][12];
      this.rewardList = new int[this.allyCount + 1];
      this.itemCharges = new byte[this.allyCount];
      this.itemCounts = new byte[this.allyCount];
      this.gridImage = ImageBank.loadImage("/f/b");
      this.loadImages();
      this.initUnits();
   }

   /**
    * Popups and pooled effects load one sprite and copy it to the other slots; uiImage and the
    * head image are loaded only when absent.
    */
   private void loadImages() {
      this.background = ImageBank.loadImage("/f/F_BG");
      if (uiImage == null) {
         uiImage = ImageBank.loadImage("/f/fightUI");
      }

      if (GameScreen.headImage == null) {
         GameScreen.headImage = ImageBank.loadImage("/h/head");
      }

      this.iconImage = ImageBank.loadImage("/f/f_icon");

      for(int i = 0; i < this.popups.length; ++i) {
         if (i == 0) {
            this.popups[i] = ImageBank.loadSprite(303);
         } else {
            this.popups[i] = Sprite.copyOf(this.popups[0]);
         }

         this.popups[i].setVisible(false);
      }

      for(byte i = 0; i < 3; ++i) {
         if (i == 0) {
            skillEffects[i] = ImageBank.loadSprite(11);
         } else {
            skillEffects[i] = Sprite.copyOf(skillEffects[0]);
         }

         skillEffects[i].setVisible(false);
      }

   }

   /**
    * Drops the battle's image and sprite references and clears skill selection, runs System.gc,
    * then loads Ui.sharedImage and noteImages[3].
    */
   public final void releaseImages() {
      for(int i = 0; i < this.allyCount + this.enemyCount; ++i) {
         unitSprites[i] = null;
      }

      this.menuCursor = null;

      for(int i = 0; i < this.menuSprites.length; ++i) {
         this.menuSprites[i] = null;
      }

      this.iconImage = null;
      savedAction = -1;
      skillId = -1;

      for(int i = 0; i < skillEffects.length; ++i) {
         skillEffects[i] = null;
      }

      if (GameScreen.spareImage != null) {
         GameScreen.spareImage = null;
      }

      this.background = null;
      GameScreen.headImage = null;
      uiImage = null;
      System.gc();
      Ui.sharedImage = ImageBank.loadImage("/h/bg");
      ImageBank.noteImages[3] = ImageBank.loadImage("/u/n3");
   }

   /**
    * Builds menus and ally sprites through initMenus, which allocates unitSprites, then loads
    * enemy sprites, gauges and stats into it. Enemy gauges start at a random 0 to 1000.
    */
   private void initUnits() {
      this.menuCursor = ImageBank.loadSprite(200);
      this.menuCursor.setPose(this.originX - 1, this.originY + 20, Game.soundEnabled ? (byte)7 : (byte)2);
      this.menuCursor.setVisible(true);

      for(int i = 0; i < 6; ++i) {
         for(int j = 0; j < this.popupData[i].length; ++j) {
            this.popupData[i][j] = 0;
         }

         this.popupShown[i] = false;
      }

      this.popupIndex = 0;
      this.initMenus(false);

      for(byte i = 0; i < 6; ++i) {
         if (i == 0) {
            this.popupSprites[i] = ImageBank.loadSprite(204);
         } else {
            this.popupSprites[i] = Sprite.copyOf(this.popupSprites[0]);
         }

         this.popupSprites[i].setVisible(false);
      }

      this.enemyGauge = new int[this.enemyCount << 1];
      this.enemyGaugeStep = new int[this.enemyCount];
      this.enemyStats = new int[this.enemyCount][];
      this.enemyLevel = new byte[this.enemyCount];
      this.unitNames = new String[this.enemyCount];
      this.enemyMaxHp = new int[this.enemyCount];
      this.enemyOffsetY = new short[this.enemyCount];

      for(int i = 0; i < this.enemyGauge.length; ++i) {
         this.enemyGauge[i] = -1;
      }

      for(int i = 0; i < this.enemyCount; ++i) {
         if (Game.bossFight) {
            if (isTeamMember(this.enemyFlags[i])) {
               this.enemyGauge[i << 1] = Rand.randomRange(0, 1000);
               this.enemyGauge[(i << 1) + 1] = bossTable[unitType(this.enemyFlags[i])][7];
               this.enemyGaugeStep[i] = bossTable[unitType(this.enemyFlags[i])][5];
               unitSprites[i + this.allyCount] = ImageBank.loadSprite(bossTable[unitType(this.enemyFlags[i])][9]);
            }

            this.initBoss(i);
         } else {
            if (isTeamMember(this.enemyFlags[i])) {
               this.enemyGauge[i << 1] = Rand.randomRange(0, 1000);
               this.enemyGauge[(i << 1) + 1] = enemyTable[unitType(this.enemyFlags[i])][7];
               this.enemyGaugeStep[i] = enemyTable[unitType(this.enemyFlags[i])][5];
               unitSprites[i + this.allyCount] = ImageBank.loadSprite(enemyTable[unitType(this.enemyFlags[i])][9]);
            }

            this.initEnemy(i);
         }

         if (isTeamMember(this.enemyFlags[i])) {
            // Max HP is taken from the freshly built stats, so enemy bars start full.
            this.enemyMaxHp[i] = this.enemyStats[i][2];
            this.enemyOffsetY[i] = (short)this.enemyStats[i][8];
         }

         if (Game.bossFight) {
            unitSprites[i + this.allyCount].setPose(this.originX + enemyOffsets[unitType(this.enemyFlags[i])][0], this.originY + enemyOffsets[unitType(this.enemyFlags[i])][1], (byte)0);
         } else {
            unitSprites[i + this.allyCount].setPose(this.originX + this.enemyPositions[this.enemyCount - 1][i][0], this.originY + this.enemyPositions[this.enemyCount - 1][i][1], (byte)0);
         }

         unitSprites[i + this.allyCount].setVisible(true);
         this.drawOrder[i + this.allyCount] = (byte)(i + this.allyCount);
      }

      // Experience totals are saved only after initEnemy or initBoss has added every enemy's
      // reward.
      for(int i = 0; i < this.allyCount; ++i) {
         this.savedExp[i] = this.rewardList[i];
         this.refreshUnit(i, false);
      }

      // Reward steps are ally experience, gold and any drops, in rewardList order.
      this.lootCount = (byte)this.rewardList.length;
      this.lootIndex = -1;
      this.sortDrawOrder(-1);
   }

   /**
    * Enemy level is playerLevel minus 0 or 1, at least 1. Attack, defence and HP come from the
    * level curves; other columns come straight from enemyTable.
    */
   private void initEnemy(int index) {
      if (isTeamMember(this.enemyFlags[index])) {
         this.enemyLevel[index] = (byte)(playerLevel + Rand.randomRange(-1, 0));
         if (this.enemyLevel[index] < 1) {
            this.enemyLevel[index] = 1;
         }

         this.enemyStats[index] = new int[statColumns];

         for(int col = 0; col < statColumns; ++col) {
            if (col == 0) {
               this.enemyStats[index][col] = calcAttack(unitType(this.enemyFlags[index]), this.enemyLevel[index]);
            } else if (col == 2) {
               this.enemyStats[index][col] = calcHp(unitType(this.enemyFlags[index]), this.enemyLevel[index]);
            } else if (col == 1) {
               this.enemyStats[index][col] = calcDefense(unitType(this.enemyFlags[index]), this.enemyLevel[index]);
            } else {
               this.enemyStats[index][col] = enemyTable[unitType(this.enemyFlags[index])][col];
            }
         }

         // Base experience is a quadratic in (level - 1) from growthCurve row 1 plus the band
         // bonus in bonusTable row 8.
         int exp = growthCurve[1][termA] * (this.enemyLevel[index] - 1) * (this.enemyLevel[index] - 1) + growthCurve[1][termB] * (this.enemyLevel[index] - 1) + growthCurve[1][termC] + bonusTable[8][(this.enemyLevel[index] - 1) / 10];

         for(int i = 0; i < this.allyCount; ++i) {
            byte level;
            if ((level = Party.getLevel(i)) >= Settings.maxLevel && Settings.maxLevel != -1) {
               this.rewardList[i] += 0;
            } else {
               // Each ally gains exp + (enemyLevel - allyLevel) * exp / 5, at least 1, times
               // speedScale. With exp 50, enemy level 12 and ally level 10 that is 50 + 20 = 70.
               // Allies at Settings.maxLevel gain nothing; -1 means no cap.
               this.rewardList[i] += (exp + (this.enemyLevel[index] - level) * exp / 5 > 0 ? exp + (this.enemyLevel[index] - level) * exp / 5 : 1) * speedScale;
            }
         }

         // Gold is baseGold times a random 70% to 140%; at level 15 that is 21 scaled to 14 to 29.
         this.rewardList[this.allyCount] = baseGold(this.enemyLevel[0]) * Rand.randomRange(70, 140) / 100;
         // An extra drop grows rewardList by one, picked from the summonTable row for the enemy's
         // level band at a random column.
         if (Rand.randomRange(0, 100) <= this.summonChance) {
            int[] previous;
            int length = (previous = this.rewardList).length;
            this.rewardList = new int[this.rewardList.length + 1];
            System.arraycopy(previous, 0, this.rewardList, 0, length);
            this.rewardList[length] = summonTable[(this.enemyLevel[index] - 1) / 10][Rand.randomRange(0, summonColumns - 1)];
         }
      }
   }

   /**
    * One more coin per ten levels, from 20 below level 10 up to 26 at level 60 and above.
    */
   private static short baseGold(int level) {
      if (level < 10) {
         return 20;
      }
      if (level < 20) {
         return 21;
      }
      if (level < 30) {
         return 22;
      }
      if (level < 40) {
         return 23;
      }
      if (level < 50) {
         return 24;
      }
      if (level < 60) {
         return 25;
      }
      return 26;
   }

   /**
    * Copies the boss row; HP (column 2) is stored at 100 times the table value. Experience is
    * column 15 times enemyCountConfig times speedScale times 10, so 3 with two enemies at scale 1
    * gives 60 before the per-ally scaling. Gold is column 16 times 10.
    */
   private void initBoss(int index) {
      if (isTeamMember(this.enemyFlags[index])) {
         this.unitNames[index] = unitNameTable[enemyIds[index]];
         this.enemyStats[index] = new int[bossColumns];

         for(int col = 0; col < bossColumns; ++col) {
            this.enemyStats[index][col] = bossTable[unitType(this.enemyFlags[index])][col];
            if (col == 2) {
               this.enemyStats[index][col] *= 100;
            }
         }

         this.enemyLevel[index] = (byte)this.enemyStats[index][11];
         int exp = this.enemyStats[index][15] * enemyCountConfig * speedScale * 10;

         for(int i = 0; i < this.allyCount; ++i) {
            this.rewardList[i] = exp * speedScale;
         }

         this.rewardList[this.allyCount] = this.enemyStats[index][16] * 10;
         int[] previous;
         int length = (previous = this.rewardList).length;
         int drops = 0;

         // Columns 17 to 19 hold up to three drops; -1 marks an empty column, and rewardList grows
         // by the number of filled ones.
         for(int i = 0; i < 3; ++i) {
            if (this.enemyStats[index][17 + i] != -1) {
               ++drops;
            }
         }

         if (drops != 0) {
            this.rewardList = new int[this.rewardList.length + drops];
            System.arraycopy(previous, 0, this.rewardList, 0, length);

            for(int i = 0; i < drops; ++i) {
               this.rewardList[length + i] = this.enemyStats[index][17 + i];
            }
         }
      }
   }

   private void setDefaultSummonChance() {
      this.summonChance = 15;
   }

   /**
    * Evaluates (a * (L - 1)^2 + b * (L - 1) + c) / d plus the band bonus for (L - 1) / 10. With a
    * 1, b 10, c 50, d 1 and level 3 that is 4 + 20 + 50 = 74 plus the bonus. Row 4 is used while
    * Game.switches[7] is set, otherwise row 3.
    */
   private static int calcAttack(int type, int level) {
      int row = Game.switches[7] != 0 ? 4 : 3;
      return (attackCurve[row][termA] * (level - 1) * (level - 1) + attackCurve[row][termB] * (level - 1) + attackCurve[row][termC]) / attackCurve[row][termD] + bonusTable[5][(level - 1) / 10];
   }

   private static int calcHp(int type, int level) {
      int row = Game.switches[7] != 0 ? 4 : 3;
      return (hpCurve[row][termA] * (level - 1) * (level - 1) + hpCurve[row][termB] * (level - 1) + hpCurve[row][termC]) / hpCurve[row][termD] + bonusTable[7][(level - 1) / 10];
   }

   private static int calcDefense(int type, int level) {
      int row = Game.switches[7] != 0 ? 4 : 3;
      return (defenseCurve[row][termA] * (level - 1) * (level - 1) + defenseCurve[row][termB] * (level - 1) + defenseCurve[row][termC]) / defenseCurve[row][termD] + bonusTable[6][(level - 1) / 10];
   }

   /**
    * Reads /d/<name>.hy as big-endian shorts: enemy, drop and five curve tables, each preceded by
    * its row and column counts, then bonus rows that each carry their own length followed by ints.
    * Reading must follow this exact order. An IOException stops loading silently, leaving tables
    * read so far replaced and the rest unchanged.
    */
   public static void loadEnemyData(String name) {
      try {
         DataInputStream stream;
         short enemyRows = (stream = new DataInputStream(name.getClass().getResourceAsStream(new StringBuffer().append("/d/").append(name).append(".hy").toString()))).readShort();
         statColumns = stream.readShort();
         enemyTable = new short[enemyRows][statColumns];
         for(int i = 0; i < enemyRows; ++i) {
            for(int j = 0; j < statColumns; ++j) {
               enemyTable[i][j] = stream.readShort();
            }
         }

         short summonRows = stream.readShort();
         summonColumns = stream.readShort();
         summonTable = new short[summonRows][summonColumns];
         for(int i = 0; i < summonRows; ++i) {
            for(int j = 0; j < summonColumns; ++j) {
               summonTable[i][j] = stream.readShort();
            }
         }

         short rows = stream.readShort();
         short cols = stream.readShort();
         mpCurve = new short[rows][cols];
         for(int i = 0; i < rows; ++i) {
            for(int j = 0; j < cols; ++j) {
               mpCurve[i][j] = stream.readShort();
            }
         }

         rows = stream.readShort();
         cols = stream.readShort();
         hpCurve = new short[rows][cols];
         for(int i = 0; i < rows; ++i) {
            for(int j = 0; j < cols; ++j) {
               hpCurve[i][j] = stream.readShort();
            }
         }

         rows = stream.readShort();
         cols = stream.readShort();
         attackCurve = new short[rows][cols];
         for(int i = 0; i < rows; ++i) {
            for(int j = 0; j < cols; ++j) {
               attackCurve[i][j] = stream.readShort();
            }
         }

         rows = stream.readShort();
         cols = stream.readShort();
         defenseCurve = new short[rows][cols];
         for(int i = 0; i < rows; ++i) {
            for(int j = 0; j < cols; ++j) {
               defenseCurve[i][j] = stream.readShort();
            }
         }

         rows = stream.readShort();
         cols = stream.readShort();
         growthCurve = new short[rows][cols];
         for(int i = 0; i < rows; ++i) {
            for(int j = 0; j < cols; ++j) {
               growthCurve[i][j] = stream.readShort();
            }
         }

         short bonusRows;
         bonusTable = new int[bonusRows = stream.readShort()][];
         for(int i = 0; i < bonusRows; ++i) {
            short length = stream.readShort();
            bonusTable[i] = new int[length];
            for(int j = 0; j < length; ++j) {
               bonusTable[i][j] = stream.readInt();
            }
         }

         stream.close();
         System.gc();
      } catch (IOException e) {
      }
   }

   /**
    * Reads a name count byte, that many UTF strings, a column count byte, then count by columns
    * shorts into bossTable.
    */
   public static void loadBossData(String name) {
      try {
         DataInputStream stream;
         unitNameCount = (stream = new DataInputStream(name.getClass().getResourceAsStream(new StringBuffer().append("/d/").append(name).append(".hy").toString()))).readByte();
         unitNameTable = new String[unitNameCount];
         for(int i = 0; i < unitNameCount; ++i) {
            unitNameTable[i] = stream.readUTF();
         }

         bossColumns = stream.readByte();
         bossTable = new short[unitNameCount][bossColumns];
         for(int i = 0; i < unitNameCount; ++i) {
            for(int j = 0; j < bossColumns; ++j) {
               bossTable[i][j] = stream.readShort();
            }
         }

         stream.close();
         System.gc();
      } catch (IOException e) {
      }
   }

   /**
    * With start true, places the chosen skill's sprite near its target using per-skill offsets,
    * plays the caster's animation and deducts the mana cost. With start false, hides the sprite
    * and returns every ally to its slot.
    */
   private void playSkillEffect(boolean start) {
      if (start) {
         switch(this.selectedItem) {
         case 0:
            // Item skills use pose 0; other skills take their pose from dataTableD column 7.
            this.menuSprites[this.selectedItem].setPose(this.originX + this.enemyPositions[this.enemyCount - 1][this.targetIndex][0] - 20, this.originY + this.enemyPositions[this.enemyCount - 1][this.targetIndex][1] - 43, skillId == -1 ? (byte)Party.dataTableD[this.selectedItem][7] : (byte)0);
            this.menuSprites[this.selectedItem].setVisible(true);
            break;
         case 1:
            this.menuSprites[this.selectedItem].setPose(this.originX + this.enemyPositions[this.enemyCount - 1][0][0] - 20, this.originY - 62, skillId == -1 ? (byte)Party.dataTableD[this.selectedItem][7] : (byte)0);
            this.menuSprites[this.selectedItem].setVisible(true);
            break;
         case 2:
            // Skill rows 2 and 5 use the pooled effects on allies instead of a skill sprite.
            skillEffects[this.effectIndex].setPose(unitSprites[activeIndex].x + 50, unitSprites[activeIndex].y, (byte)0);
            skillEffects[this.effectIndex].setVisible(true);
            this.effectIndex = ++this.effectIndex > 2 ? (byte)0 : this.effectIndex;
            break;
         case 3:
            this.menuSprites[this.selectedItem].setPose(this.originX + this.enemyPositions[this.enemyCount - 1][0][0] - 20, this.originY + this.enemyPositions[this.enemyCount - 1][0][1], skillId == -1 ? (byte)Party.dataTableD[this.selectedItem][7] : (byte)0);
            this.menuSprites[this.selectedItem].setVisible(true);
            break;
         case 4:
            this.menuSprites[this.selectedItem].setPose(this.originX + this.enemyPositions[this.enemyCount - 1][this.targetIndex][0] - 20, this.originY + this.enemyPositions[this.enemyCount - 1][this.targetIndex][1] - 10, skillId == -1 ? (byte)Party.dataTableD[this.selectedItem][7] : (byte)0);
            this.menuSprites[this.selectedItem].setVisible(true);
            break;
         case 5:
            for(byte i = 0; i < this.allyCount; ++i) {
               if (Party.curStats[teamIndex[i]][2] > 0 || this.selectedItem == 100) {
                  skillEffects[this.effectIndex].setPose(unitSprites[i].x + 50, unitSprites[i].y, (byte)0);
                  skillEffects[this.effectIndex].setVisible(true);
                  this.effectIndex = ++this.effectIndex > 2 ? (byte)0 : this.effectIndex;
               }

               if (this.selectedItem == 100) {
                  this.refreshUnit(i, true);
               }
            }
            break;
         case 6:
            this.menuSprites[this.selectedItem].setPose(this.originX + this.enemyPositions[this.enemyCount - 1][this.targetIndex][0] - 20, this.originY + this.enemyPositions[this.enemyCount - 1][this.targetIndex][1] - 90, skillId == -1 ? (byte)Party.dataTableD[this.selectedItem][7] : (byte)0);
            this.menuSprites[this.selectedItem].setVisible(true);
            break;
         case 7:
            this.menuSprites[this.selectedItem].setPose(this.originX, this.originY - 78, skillId == -1 ? (byte)Party.dataTableD[this.selectedItem][7] : (byte)0);
            this.menuSprites[this.selectedItem].setVisible(true);
            break;
         case 8:
            this.menuSprites[this.selectedItem].setPose(this.originX + this.enemyPositions[this.enemyCount - 1][this.targetIndex][0] - 20, this.originY + this.enemyPositions[this.enemyCount - 1][this.targetIndex][1] - 66, skillId == -1 ? (byte)Party.dataTableD[this.selectedItem][7] : (byte)0);
            this.menuSprites[this.selectedItem].setVisible(true);
            break;
         case 9:
            this.menuSprites[this.selectedItem].setPose(this.originX + this.enemyPositions[this.enemyCount - 1][0][0] - 20, this.originY + this.enemyPositions[this.enemyCount - 1][0][1], skillId == -1 ? (byte)Party.dataTableD[this.selectedItem][7] : (byte)0);
            this.menuSprites[this.selectedItem].setVisible(true);
            break;
         default:
            break;
         }

         // Column 8 of -1 leaves the caster's animation unchanged; otherwise column 9 picks the
         // caster's animation.
         switch(Party.dataTableD[this.selectedItem][8]) {
         case -1:
            this.sortDrawOrder(-1);
            break;
         default:
            unitSprites[this.lastActive].setAnim((byte)Party.dataTableD[this.selectedItem][9]);
            unitSprites[this.lastActive].setVisible(true);
            this.sortDrawOrder(-1);
            break;
         }

         // Mana is deducted only when the skill actually starts, after target confirmation.
         Party.curStats[teamIndex[this.lastActive]][3] -= this.itemCost > 0 ? this.itemCost : 0;
         return;
      }

      this.menuSprites[this.selectedItem].setVisible(false);

      for(byte i = 0; i < this.allyCount; ++i) {
         if (isTeamMember(this.allyFlags[i])) {
            unitSprites[i].setPose(this.originX + this.allyPositions[this.allyCount - 1][i][0], this.originY + this.allyPositions[this.allyCount - 1][i][1], Party.curStats[teamIndex[i]][2] > 0 ? (byte)0 : (byte)3);
         }

         unitSprites[i].setVisible(true);
      }

      this.sortDrawOrder(-1);
   }

   /**
    * Packs non-empty entries of Party.partyOrder (empty is -1) into teamIndex. If every member is
    * at 0 HP, HP and mana are first refilled to their computed maximums.
    */
   private void initAllies() {
      this.allyCount = 0;

      for(int i = 0; i <= Party.partySize; ++i) {
         if (Party.partyOrder[i] != -1) {
            teamIndex[this.allyCount] = Party.partyOrder[i];
            ++this.allyCount;
         }
      }

      if (this.partyWiped()) {
         for(int i = 0; i < this.allyCount; ++i) {
            Party.curStats[teamIndex[i]][2] = Party.computeStat(Party.levels[teamIndex[i]], teamIndex[i], 2);
            Party.curStats[teamIndex[i]][3] = Party.computeStat(Party.levels[teamIndex[i]], teamIndex[i], 3);
         }
      }

      this.allyFlags = new int[this.allyCount];

      for(int i = 0; i < this.allyCount; ++i) {
         computeSkillBonus(i);
         this.allyFlags[i] = 0 | teamMask;
      }

   }

   /**
    * Boss fights use the configured ids. Otherwise the count is random between max(2, allies) and
    * 3 or allies + 1: one ally meets 2 enemies, two meet 2 or 3, three meet 3. Each type is one of
    * the first two entries of Party.enemyPool.
    */
   private void initEnemies() {
      if (Game.bossFight) {
         this.enemyCount = enemyCountConfig;
         this.enemyFlags = new int[this.enemyCount];

         for(int i = 0; i < this.enemyFlags.length; ++i) {
            this.enemyFlags[i] = enemyIds[i] | teamMask;
         }
         return;
      }

      this.setDefaultSummonChance();
      this.enemyCount = (byte)Rand.randomRange(this.allyCount < 2 ? 2 : this.allyCount, this.allyCount > 2 ? 3 : this.allyCount + 1);
      enemyIdList = new byte[this.enemyCount];

      for(int i = 0; i < this.enemyCount; ++i) {
         enemyIdList[i] = Party.enemyPool[Rand.randomRange(0, 1)];
      }

      this.enemyFlags = new int[this.enemyCount];

      for(int i = 0; i < enemyIdList.length; ++i) {
         this.enemyFlags[i] = enemyIdList[i] | teamMask;
      }

   }

   /**
    * An ally at 0 HP or less is clamped to 0, loses its pending rewards and shows the dead pose;
    * others return to idle.
    */
   private void refreshAlly(int ally) {
      if (!unitSprites[ally].dead && isTeamMember(this.allyFlags[ally])) {
         if (Party.curStats[teamIndex[ally]][2] <= 0) {
            Party.curStats[teamIndex[ally]][2] = 0;
            this.rewardList[ally] = 0;
            this.itemCharges[ally] = 0;
            unitSprites[ally].setAnim((byte)3);
            return;
         }

         unitSprites[ally].setAnim((byte)0);
      }
   }

   /**
    * Enemy HP at or below 0 is clamped to 0 and the dead pose is shown; living enemies return to
    * idle.
    */
   private void refreshEnemy(int enemy) {
      if (!unitSprites[this.allyCount + enemy].dead && isTeamMember(this.enemyFlags[enemy])) {
         if (this.enemyStats[enemy][2] <= 0) {
            this.enemyStats[enemy][2] = 0;
            unitSprites[this.allyCount + enemy].setAnim((byte)3);
            return;
         }

         unitSprites[this.allyCount + enemy].setAnim((byte)0);
      }
   }

   // units taking part in the fight carry the team bit
   private static boolean isTeamMember(int flags) {
      if ((flags & teamMask) != 0) {
         return true;
      }
      return false;
   }

   // the low 16 bits hold the unit's table row
   private static short unitType(int flags) {
      return (short)(flags & 0xffff);
   }

   /**
    * Records a drain tick as a popup. An amount of zero or less stores -2 and leaves popupIndex
    * where it is, so the next popup overwrites that slot.
    */
   private short showStatusDamage(Sprite sprite, boolean onAlly, int amount, boolean withCrit, int index) {
      int hitX;
      int hitY;
      if (onAlly) {
         hitX = sprite.x + 20;
         hitY = sprite.y - this.enemyOffsetY[index];
      } else {
         hitX = sprite.x - 5;
         hitY = sprite.y - this.enemyOffsetY[index];
      }

      this.popupData[this.popupIndex][0] = 30;
      if (amount <= 0) {
         this.popupData[this.popupIndex][1] = -2;
         this.popupData[this.popupIndex][2] = hitX - Camera.getCameraX();
         this.popupData[this.popupIndex][3] = hitY - Camera.getCameraY();
         return 0;
      }

      // The optional critical roll raises the shown amount to 120%.
      if (withCrit) {
         if (!onAlly) {
            if (isTeamMember(this.allyFlags[index])) {
               if (Rand.randomRange(0, 100) < Party.curStats[teamIndex[index]][6]) {
                  this.popupData[this.popupIndex][1] = amount * 120 / 100;
                  this.popupShown[this.popupIndex] = true;
                  this.popups[this.popupIndex].setPose(unitSprites[index + this.allyCount].x, unitSprites[index + this.allyCount].y - this.enemyOffsetY[index] - 20, (byte)0);
                  this.popups[this.popupIndex].setVisible(true);
               } else {
                  this.popupData[this.popupIndex][1] = amount;
               }
            }
         } else if (isTeamMember(this.enemyFlags[index])) {
            if (Rand.randomRange(0, 100) < this.enemyStats[index][6]) {
               this.popupData[this.popupIndex][1] = amount * 120 / 100;
               this.popupShown[this.popupIndex] = true;
               this.popups[this.popupIndex].setPose(unitSprites[index].x, unitSprites[index].y - 20, (byte)0);
               this.popups[this.popupIndex].setVisible(true);
            } else {
               this.popupData[this.popupIndex][1] = amount;
            }
         }
      } else {
         this.popupData[this.popupIndex][1] = amount;
      }

      this.popupData[this.popupIndex][2] = hitX - Camera.getCameraX();
      this.popupData[this.popupIndex][3] = hitY - Camera.getCameraY();
      ++this.popupIndex;
      if (this.popupIndex >= 6) {
         this.popupIndex = 0;
      }

      return (short)amount;
   }

   /**
    * Draws up to three active statuses above the ally, 16 px apart, each with its turn count.
    */
   private void drawAllyStatusIcons(Graphics graphics, int ally) {
      if (isTeamMember(this.allyFlags[ally]) && Party.tempStats[ally][2] > 0) {
         int shown = 0;

         for(int effect = 0; effect < 3; ++effect) {
            if (this.compareRows[ally][(effect << 1) + 1] > 0) {
               Ui.drawRegion(graphics, this.gridImage, 9 * effect, 0, 9, 9, 0, 120 + this.allyPositions[this.allyCount - 1][ally][0] + 6 + shown * 16, 160 + this.allyPositions[this.allyCount - 1][ally][1] - 57);
               Ui.drawRegion(graphics, ImageBank.noteImages[3], 165, 0, 15, 23, 0, 120 + this.allyPositions[this.allyCount - 1][ally][0] + 6 + shown * 16 + 7 - 20, 160 + this.allyPositions[this.allyCount - 1][ally][1] - 57 + 3);
               Ui.drawNumber(graphics, Math.abs(this.compareRows[ally][(effect << 1) + 1]), 120 + this.allyPositions[this.allyCount - 1][ally][0] + 6 + shown * 16 + 7, 160 + this.allyPositions[this.allyCount - 1][ally][1] - 57 + 3, 3, 20);
               ++shown;
            }
         }
      }
   }

   /**
    * Only members 0 to 3 have a panel: name, portrait aligned to the 320 px bottom edge, and HP
    * and mana bars.
    */
   private static void drawAllyStatus(Graphics graphics, int member) {
      if (member > 3) {
         return;
      }

      Ui.resetClip(graphics);
      drawTopBar(graphics);
      drawBottomBar(graphics);
      Ui.drawLabel(graphics, ImageBank.shortTable[1 + member], 120, 13, 16777215, 3);
      Ui.drawRegion(graphics, GameScreen.headImage, GameScreen.headRects[4 + member][0], GameScreen.headRects[4 + member][1], GameScreen.headRects[4 + member][2], GameScreen.headRects[4 + member][3], 0, 0, 320 - GameScreen.headRects[4 + member][3]);
      Ui.resetClip(graphics);
      drawStatBars(graphics, 140, 320, member);
   }

   /**
    * Two end caps and 58 four-pixel tiles fill x 0 to 240 across the top; drawBottomBar does the
    * same at y 283.
    */
   private static void drawTopBar(Graphics graphics) {
      Ui.resetClip(graphics);
      Ui.drawRegion(graphics, uiImage, 6, 0, 4, 23, 8192, 0, 0);
      Ui.drawRegion(graphics, uiImage, 6, 0, 4, 23, 0, 236, 0);

      for(int i = 0; i < 58; ++i) {
         Ui.drawRegion(graphics, uiImage, 0, 0, 4, 23, 0, 4 + i * 4, 0);
      }

   }

   private static void drawBottomBar(Graphics graphics) {
      Ui.resetClip(graphics);
      Ui.drawRegion(graphics, uiImage, 18, 0, 4, 37, 8192, 0, 283);
      Ui.drawRegion(graphics, uiImage, 18, 0, 4, 37, 0, 236, 283);

      for(int i = 0; i < 58; ++i) {
         Ui.drawRegion(graphics, uiImage, 12, 0, 4, 37, 0, 4 + i * 4, 283);
      }

   }

   /**
    * Each bar is 70 px long and filled by current * 70 / max, so 150 of 300 fills 35 px.
    */
   private static void drawStatBars(Graphics graphics, int x, int y, int member) {
      if (barBlink < 4) {
         drawLine3(graphics, x + 25, y - 13, teamColors[3], teamColors[4], teamColors[5], 70);
      } else {
         drawLine3(graphics, x + 25, y - 13, 12924380, 7671512, 5312692, 70);
      }

      drawLine3(graphics, x + 25, y - 28, 15788224, 9336636, 4402705, 70);
      drawLine3(graphics, x + 25, y - 13, 15788224, 9336636, 4402705, 70);
      // the mana bar blinks while mana is below a quarter
      if (Party.curStats[member][3] < Party.tempStats[member][3] / 4) {
         // While mana is below a quarter the counter runs 0 to 8; the mana line shows while it is
         // below 4, so it blinks on for 4 frames and off for 5.
         ++barBlink;
         if (barBlink > 8) {
            barBlink = 0;
         }
      } else {
         barBlink = 0;
      }

      for(int row = 0; row < 2; ++row) {
         short current = Party.curStats[member][2 + row];
         short max = Party.tempStats[member][2 + row];
         if (row == 0 || barBlink < 4) {
            drawLine3(graphics, x + 25, y - 28 + 15 * row, teamColors[row * 3], teamColors[row * 3 + 1], teamColors[row * 3 + 2], (current > 0 ? current : (short)0) * 70 / max);
         }

         Ui.drawNumber(graphics, Party.curStats[member][2 + row] < 0 ? 0 : Party.curStats[member][2 + row], 35 + x + 25, y - 35 + 15 * row, 2, 24);
         Ui.drawRegion(graphics, ImageBank.noteImages[2], 60, 0, 5, 7, 0, 35 + x + 25, y - 35 + 15 * row);
         Ui.drawNumber(graphics, Party.tempStats[member][2 + row], 40 + x + 25, y - 35 + 15 * row, 2, 20);
      }

      Ui.drawLabel(graphics, ImageBank.shortTable[100], x, y - 35, 16777215, 20);
      Ui.drawLabel(graphics, ImageBank.shortTable[101], x, y - 35 + 15, 16777215, 20);
   }

   /**
    * Draws three one-pixel lines stacked downward in the given colours to form a bar.
    */
   private static void drawLine3(Graphics graphics, int x, int y, int top, int middle, int bottom, int length) {
      graphics.setColor(top);
      graphics.drawLine(x, y, x + length, y);
      graphics.setColor(middle);
      graphics.drawLine(x, y + 1, x + length, y + 1);
      graphics.setColor(bottom);
      graphics.drawLine(x, y + 2, x + length, y + 2);
   }

   /**
    * Fills depth rectangles, each 1 px smaller on every side, alternating the two colours; depth 3
    * gives three nested fills.
    */
   private static void drawNestedRect(Graphics graphics, int x, int y, int oddColor, int evenColor, int width, int height, int depth) {
      for(int i = 0; i < depth; ++i) {
         graphics.setColor(i % 2 == 0 ? evenColor : oddColor);
         graphics.fillRect(x + i, y + i, width - 2 * i, height - 2 * i);
      }

   }

   /**
    * The last menuSprites entry plays the finisher in front of the enemies, and updateResult then
    * runs in state 13.
    */
   public final void startFinisher(int ally) {
      this.menuSprites[this.menuSprites.length - 1].setVisible(true);
      this.menuSprites[this.menuSprites.length - 1].setPose(this.originX + this.enemyPositions[this.enemyCount - 1][0][0] - 10, this.originY, (byte)0);
      unitSprites[ally].setAnim((byte)1);
      this.setState(13);
   }

   private void updateResult() {
      // On contact every living enemy takes the fixed-damage path of performAttack, which sets its
      // HP to 0.
      if (Hit.collides(this.menuSprites[this.menuSprites.length - 1])) {
         for(byte i = 0; i < this.enemyCount; ++i) {
            if (this.enemyStats[i][2] > 0) {
               this.performAttack(0, i, true, false, true, true);
            }
         }
      }

      if (this.menuSprites[this.menuSprites.length - 1].hasFinished(1)) {
         this.menuSprites[this.menuSprites.length - 1].setVisible(false);
         unitSprites[activeIndex].setAnim((byte)0);
         this.setState(11);
      }

   }

   /**
    * Builds one sprite per Party.dataTableD row: rows of type 11 copy skillEffects[0], rows
    * sharing a sprite id with an earlier row copy it, and the rest load their own. It also
    * allocates unitSprites, so with rebuild true the enemy sprites are recreated here.
    */
   public final void initMenus(boolean rebuild) {
      if (rebuild) {
         this.initAllies();
         this.compareRows = new int[this.allyCount][12];
      }

      this.menuSprites = new Sprite[Party.dataTableD.length + 1];

      for(int i = 0; i < this.menuSprites.length; ++i) {
         if (i == this.menuSprites.length - 1) {
            // The extra last slot is a copy of slot 0, used by startFinisher.
            this.menuSprites[i] = Sprite.copyOf(this.menuSprites[0]);
            this.menuSprites[i].setVisible(false);
            break;
         }

         if (Party.dataTableD[i][6] == 11) {
            this.menuSprites[i] = Sprite.copyOf(skillEffects[0]);
         } else if (i > 0) {
            for(int j = i - 1; j >= 0; --j) {
               if (Party.dataTableD[i][6] == Party.dataTableD[j][6]) {
                  this.menuSprites[i] = Sprite.copyOf(this.menuSprites[j]);
                  this.menuSprites[i].setVisible(false);
                  break;
               }

               this.menuSprites[i] = ImageBank.loadSprite(Party.dataTableD[i][6]);
            }
         } else {
            this.menuSprites[i] = ImageBank.loadSprite(Party.dataTableD[i][6]);
         }

         this.menuSprites[i].setVisible(false);
      }

      unitSprites = new Sprite[this.allyCount + this.enemyCount];
      this.drawOrder = new byte[this.allyCount + this.enemyCount];
      allyGauge = new int[this.allyCount << 1];
      this.allyGaugeStep = new int[this.allyCount];

      for(int i = 0; i < allyGauge.length; ++i) {
         allyGauge[i] = -1;
      }

      for(byte i = 0; i < this.allyCount; ++i) {
         if (isTeamMember(this.allyFlags[i])) {
            // Ally sprite ids are 201 onward by party member; every ally gauge has a limit of
            // 4800, a random start up to 1000 and a step from tempStats column 5.
            unitSprites[i] = ImageBank.loadSprite(200 + teamIndex[i] + 1);
            allyGauge[i << 1] = Rand.randomRange(0, 1000);
            allyGauge[(i << 1) + 1] = 4800;
            this.allyGaugeStep[i] = Party.tempStats[teamIndex[i]][5];
         }

         if (Party.curStats[teamIndex[i]][2] > 0) {
            unitSprites[i].setPose(this.originX + this.allyPositions[this.allyCount - 1][i][0], this.originY + this.allyPositions[this.allyCount - 1][i][1], (byte)0);
         } else {
            unitSprites[i].setPose(this.originX + this.allyPositions[this.allyCount - 1][i][0], this.originY + this.allyPositions[this.allyCount - 1][i][1], (byte)3);
         }

         unitSprites[i].setVisible(true);
         this.drawOrder[i] = i;
      }

      if (rebuild) {
         for(int i = 0; i < this.enemyCount; ++i) {
            if (Game.bossFight) {
               unitSprites[i + this.allyCount] = ImageBank.loadSprite(bossTable[unitType(this.enemyFlags[i])][9]);
               unitSprites[i + this.allyCount].setPose(this.originX + enemyOffsets[unitType(this.enemyFlags[i])][0], this.originY + enemyOffsets[unitType(this.enemyFlags[i])][1], (byte)0);
            } else {
               unitSprites[i + this.allyCount] = ImageBank.loadSprite(enemyTable[unitType(this.enemyFlags[i])][9]);
               unitSprites[i + this.allyCount].setPose(this.originX + this.enemyPositions[this.enemyCount - 1][i][0], this.originY + this.enemyPositions[this.enemyCount - 1][i][1], (byte)0);
            }

            if (this.enemyStats[i][2] > 0) {
               unitSprites[i + this.allyCount].setVisible(true);
            } else {
               unitSprites[i + this.allyCount].setVisible(false);
            }

            this.drawOrder[i + this.allyCount] = (byte)(i + this.allyCount);
         }

         this.sortDrawOrder(-1);
      }
   }

   /**
    * Draws the number and puts the icon to its left: x minus half of 15 times the value
    * Ui.drawNumber returns, minus 15. isHeal picks the icon at x 150 instead of 165.
    */
   private static void drawLabel(Graphics graphics, int value, int x, int y, int anchor, boolean isHeal) {
      if (isHeal) {
         Ui.drawRegion(graphics, ImageBank.noteImages[3], 150, 0, 15, 23, 0, x - (Ui.drawNumber(graphics, value, x, y, 3, anchor) * 15 >> 1) - 15, y);
         return;
      }

      Ui.drawRegion(graphics, ImageBank.noteImages[3], 165, 0, 15, 23, 0, x - (Ui.drawNumber(graphics, value, x, y, 3, anchor) * 15 >> 1) - 15, y);
   }

   /**
    * True when every ally has 0 HP or less; initAllies then refills the party.
    */
   private boolean partyWiped() {
      for(int i = 0; i < this.allyCount; ++i) {
         if (Party.curStats[teamIndex[i]][2] > 0) {
            return false;
         }
      }

      return true;
   }

   /**
    * Gauges map to a 178 px track starting at x 26: 2400 of 4800 puts the icon at 26 + 89 = 115.
    * Ally icons sit 20 px above the track and enemy icons on it.
    */
   private void drawTimeline(Graphics graphics, int y) {
      Ui.resetClip(graphics);
      Ui.drawRegion(graphics, this.iconImage, 77, 0, 24, 17, 0, 18, y - 6);
      Ui.drawRegion(graphics, this.iconImage, 103, 9, 9, 7, 0, 36, y - 1);

      for(int i = 0; i < 16; ++i) {
         Ui.drawRegion(graphics, this.iconImage, 102, 0, 10, 7, 0, 45 + i * 10, y - 1);
      }

      Ui.drawRegion(graphics, this.iconImage, 103, 9, 9, 7, 8192, 205, y - 1);
      Ui.drawRegion(graphics, this.iconImage, 77, 0, 24, 17, 24576, 208, y - 6);

      for(int i = 0; i < this.allyCount; ++i) {
         if (Party.curStats[teamIndex[i]][2] > 0) {
            Ui.drawRegion(graphics, this.iconImage, barRegions[teamIndex[i]][0], 0, barRegions[teamIndex[i]][1], 20, 0, 26 + allyGauge[i << 1] * 178 / allyGauge[(i << 1) + 1], y - 20);
         }
      }

      for(int i = 0; i < this.enemyCount; ++i) {
         if (this.enemyStats[i][2] > 0) {
            Ui.drawRegion(graphics, this.iconImage, barRegions[3][0], 0, barRegions[3][1], 20, 0, 26 + this.enemyGauge[i << 1] * 178 / this.enemyGauge[(i << 1) + 1], y);
         }
      }

      switch(this.state) {
      case 0:
         // While an ally target is chosen, the selected allies' icons are drawn again, raised by
         // the bob offset.
         if (turnTarget != -100) {
            for(int i = 0; i < this.allyCount; ++i) {
               if ((activeIndex == i || activeIndex == 100) && Party.curStats[teamIndex[i]][2] > 0) {
                  Ui.drawRegion(graphics, this.iconImage, barRegions[teamIndex[i]][0], 0, barRegions[teamIndex[i]][1], 20, 0, 26 + allyGauge[i << 1] * 178 / allyGauge[(i << 1) + 1], y - (this.animTick >> 3) - 20);
               }
            }
            return;
         }
         return;
      case 2:
         for(int i = 0; i < this.enemyCount; ++i) {
            if (this.enemyStats[i][2] > 0 && (this.targetIndex == i || this.targetIndex == 100)) {
               Ui.drawRegion(graphics, this.iconImage, barRegions[3][0], 0, barRegions[3][1], 20, 0, 26 + this.enemyGauge[i << 1] * 178 / this.enemyGauge[(i << 1) + 1], y - (this.animTick >> 3));
            }
         }
         return;
      default:
         return;
      }
   }
}
