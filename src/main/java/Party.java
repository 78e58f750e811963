/*
 * Keeps the party's shared state: member order, levels and experience, stat tables, the 96-row
 * inventory and the data tables read from "/d/<name>.hy" resources. resetState loads the tables
 * first, because slot filling, stat recalculation and skill activation all index battleTable and
 * dataTableB. Stats go through three arrays: computeStat yields curve values, recalcStats builds
 * tempStats from them plus passive and linked bonuses, and then copies the result into curStats.
 * Overworld movement works on partyOrder. Followers replay the positions the member ahead of them
 * held earlier, through the history arrays, and a cursor sprite stands in for the party while
 * flying.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Party {
	public static final byte[] TAG_BYTES = new byte[] { (byte) 1, (byte) 2,
			(byte) 3 };
	public static final String[] characterNames = { "楚云生", "凌诗岚", "若兮" };
	public static short[][] dataTableA = null;
	public static short[][] dataTableB = null;

	public static short[][] dataTableC = null;
	public static short[][] dataTableD = null;

	/**
	 * Capped at 99 by levelUp, and at Settings.maxLevel when that is not -1.
	 */
	public static byte[] levels = new byte[3];

	/**
	 * Experience gained within the current level only, because levelUp subtracts each level's cost
	 * as it is passed.
	 */
	public static int[] expPoints = new int[3];
	private static int spiritPoints = 0;
	/**
	 * Eight stats per member; indices 0 to 3 are rewritten from the growth curves, and the rest
	 * are copied unchanged by recalcStats.
	 */
	public static short[][] baseStats;
	/**
	 * Live values; indices 2 and 3 are only lowered by recalcStats and are refilled by
	 * refreshStats.
	 */
	public static short[][] curStats;
	/**
	 * Scratch copy that recalcStats fills with a member's maximums before they are moved into
	 * curStats.
	 */
	public static short[][] tempStats;
	public static int statCount;
	/**
	 * Column 0 holds an item id or -1 for an empty row, column 1 the count, and later columns
	 * values copied from battleTable when the row is created.
	 */
	public static short[][] slotTable = new short[96][19];
	public static short[][] skillTableE;
	public static short[][] skillTableF;
	/**
	 * Used both as the flying cursor's position and as the target for updateParty; the camera
	 * offset keeps it 120 and 160 pixels from the view's corner.
	 */
	public static int cursorX = -1;
	public static int cursorY = -1;
	public static byte moveMode = 1;
	/**
	 * Slot 0 is the lead, and -1 marks an empty slot.
	 */
	public static byte[] partyOrder = new byte[3];
	/**
	 * Index of the last filled slot, not a count: 0 means only the lead, so loops run to <=
	 * partySize.
	 */
	public static byte partySize = 0;
	/** Rows of the enemy table that a random battle draws its enemies from. */
	public static byte[] enemyPool = { 0, 1 };
	/**
	 * Four past positions (row 0 newest) for the two member-following slots; row 3 is the oldest
	 * and is what a follower is moved to.
	 */
	private static short[][] historyX = new short[4][2];
	private static short[][] historyY = new short[4][2];
	private static byte[][] historyDir = new byte[4][2];
	private static byte[][] historyState = new byte[4][2];
	public static short[][][] battleTable;
	public static short[][] pendingState;
	public static short[][][] battleTable2;
	public static final byte[][] formations;
	public static final byte[][] skillGroups;
	public static final String[] messageLines;
	public static final String[] skillNames;
	public static byte skillListSize;
	public static byte[] resultBytes;
	public static byte resultFlag;

	/**
	 * The order matters: battle data must be loaded before resetPartyOrder, because initLevelState
	 * puts starting items in the slots through battleTable.
	 */
	public static void resetState() {

		loadBattleData("i");
		loadBaseData("wk");
		// A new game clears every bonus, the save buffers and the inventory, then sets up the
		// single-member party with 200 spirit points.
		if (Game.newGame) {
			Settings.maxLevel = -1;
			GameScreen.starPower = 0;
			for (byte n = 0; n < 3; n++) {
				GameScreen.itemMaxHpBonus[n] = 0;
				GameScreen.itemMaxMpBonus[n] = 0;
				GameScreen.partyMaxHpBonus[n] = 0;
				GameScreen.partyMaxMpBonus[n] = 0;
				GameScreen.partyAttackBonus[n] = 0;
				GameScreen.partyDefenseBonus[n] = 0;
			}

			Game.playTime = 0L;
			Game.saveBuffer = new byte[Game.saveSize];
			Game.sessionTimes = new long[20];
			Game.sessionStarts = new long[20];
			Game.sessionEnds = new long[20];
			// The slots are cleared first, so the two starting items land in rows 0 and 1.
			clearSlots();
			resetPartyOrder();
			setSpiritPoints(200);
			return;
		}
		// A loaded game uses recalcStats rather than refreshStats, so saved current values at
		// indices 2 and 3 survive unless they exceed the new maximums.
		if (Game.loadGame) {
			for (byte n = 0; n < 3; n++) {
				computeBaseStats(n);
				recalcStats(n);
			}
			return;
		}
	}

	/**
	 * Three separate literals are built so that changes to one table never show up in the other
	 * two; statCount becomes 8.
	 */
	public static void initBaseTables() {

		baseStats = new short[][] { { 40, 20, 60, 100, 0, 100, 0, 100 },
				{ 36, 24, 56, 100, 0, 100, 0, 100 },
				{ 44, 16, 64, 100, 0, 120, 0, 100 } };
		curStats = new short[][] { { 40, 20, 60, 100, 0, 100, 0, 100 },
				{ 36, 24, 56, 100, 0, 100, 0, 100 },
				{ 44, 16, 64, 100, 0, 120, 0, 100 } };
		tempStats = new short[][] { { 40, 20, 60, 100, 0, 100, 0, 100 },
				{ 36, 24, 56, 100, 0, 100, 0, 100 },
				{ 44, 16, 64, 100, 0, 120, 0, 100 } };
		statCount = curStats[0].length;
	}

	/**
	 * Leaves member 0 alone as lead, with the other two slots empty.
	 */
	private static void resetPartyOrder() {
		partyOrder[0] = 0;
		partyOrder[1] = -1;
		partyOrder[2] = -1;
		partySize = 0;
		initLevelState(true);
	}

	/**
	 * With fresh true, levels start at 1, 1 and 10, experience is zeroed, stats are refilled, and
	 * slots get 3 of item 200 and 2 of item 203. Only Game.freshStart changes when fresh
	 * is false.
	 */
	public static void initLevelState(boolean fresh) {
		if (fresh) {
			levels[0] = 1;
			levels[1] = 1;
			levels[2] = 10;
			for (byte n = 0; n < 3; n++) {
				expPoints[n] = 0;
				computeBaseStats(n);
				refreshStats(n);
			}

			findOrAddSlot(200, 3, slotTable, 96);
			findOrAddSlot(203, 2, slotTable, 96);
		}
		Game.freshStart = fresh;
	}

	/**
	 * While the party flies, only the cursor is moved and shown. Otherwise each member from 0
	 * to partySize is moved, and the lead's state is reset to -1 at the end.
	 */
	public static void updateParty(boolean apply) {
		if (Game.flying) {
			if (apply) {
				// Pose 0 is used for the cursor regardless of moveMode.
				ImageBank.cursorSprite
						.setPose(cursorX, cursorY, (byte) 0);
				syncHistory();
				Camera.setOffset(cursorX - 120, cursorY - 160);
			}
			ImageBank.cursorSprite.setVisible(true);
			return;
		}
		byte n = 0;
		while (true) {
			// Ends after the last filled slot, syncing history so followers restart on the lead
			// instead of stale positions.
			if (n > partySize) {
				if (apply) {
					syncHistory();
					Camera.setOffset(cursorX - 120, cursorY - 160);
				}
				// Only the lead's state is cleared; followers keep the states set by setPose.
				ImageBank.levels[partyOrder[0]].state = -1;
				return;
			}
			if (apply) {
				ImageBank.levels[partyOrder[n]]
						.setPose(cursorX, cursorY, moveMode);
			}
			ImageBank.levels[partyOrder[n]].setVisible(true);
			n++;
		}
	}

	/**
	 * Scans from the end and shifts later members left on a match; apply sets whether the removed
	 * sprite stays visible. Example: {0,2,1} removing 2 gives {0,1,-1} with partySize 2 to 1.
	 */
	public static void removeFromParty(byte member, boolean apply) {
		for (byte index = partySize; index >= 0; index--) {
			if (partyOrder[index] == member) {
				partyOrder[index] = -1;
				ImageBank.levels[member].setVisible(apply);
				shiftPartyLeft(index);
				partySize--;
			}
		}
	}

	private static void shiftPartyLeft(byte from) {
		// Pulls slot i+1 into slot i up to slot 1, so the last slot always ends as -1.
		for (byte i = from; i < 2; i++) {
			partyOrder[i] = partyOrder[i + 1];
			partyOrder[i + 1] = -1;
		}
	}

	/**
	 * Only slots 1 and 2 are filled here. A member already present, or a full party, leaves
	 * everything unchanged.
	 */
	public static void addToParty(byte member) {
		if (isNotInParty(member)) {
			for (byte slot = 1; slot < 3; slot++) {
				if (partyOrder[slot] == -1) {
					partyOrder[slot] = member;
					ImageBank.levels[member].setVisible(true);
					partySize++;
					sortParty();
					return;
				}
			}
			return;
		}
	}

	/**
	 * Ascending selection-style sort over slots 0 to partySize, so join order doesn't matter:
	 * adding 1 to {0,2,-1} gives {0,1,2}.
	 */
	private static void sortParty() {
		for (int tmp = 0; tmp < partySize; tmp++) {
			for (int j = tmp + 1; j <= partySize; j++) {
				if (Party.partyOrder[j] < Party.partyOrder[tmp]) {
					byte swap = Party.partyOrder[j];
					Party.partyOrder[j] = Party.partyOrder[tmp];
					Party.partyOrder[tmp] = swap;
				}
			}
		}
	}

	// returns true when the member is not yet in the party
	private static boolean isNotInParty(byte member) {
		for (byte i = 0; i <= partySize; i++) {
			if (partyOrder[i] == member) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The fall-through records the rear slot first, so each follower's position is saved before
	 * the slot ahead of it moves that follower.
	 */
	public static void shiftHistory() {
		switch (partySize) {
		case 3:
			recordHistory(2);
		case 2:
			recordHistory(1);
		case 1:
			recordHistory(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Pushes the history down one row, stores the member in this slot at row 0, and moves the next
	 * member to row 3. That follower therefore lands where this member was three calls earlier.
	 */
	private static void recordHistory(int slot) {
		for (byte row = 3; row > 0; row--) {
			historyX[row][slot] = historyX[row - 1][slot];
			historyY[row][slot] = historyY[row - 1][slot];
			historyDir[row][slot] = historyDir[row - 1][slot];
			historyState[row][slot] = historyState[row - 1][slot];
		}
		historyX[0][slot] = ImageBank.levels[partyOrder[slot]].x;
		historyY[0][slot] = ImageBank.levels[partyOrder[slot]].y;
		historyDir[0][slot] = ImageBank.levels[partyOrder[slot]].dir;
		historyState[0][slot] = ImageBank.levels[partyOrder[slot]].state;
		ImageBank.levels[partyOrder[slot + 1]]
				.x = historyX[3][slot];
		ImageBank.levels[partyOrder[slot + 1]]
				.y = historyY[3][slot];
		// setDir is called only on a real change of direction, so a steady walk doesn't reset the
		// sprite's direction each step.
		if (ImageBank.levels[partyOrder[slot + 1]].dir != historyDir[3][slot]) {
			ImageBank.levels[partyOrder[slot + 1]].setDir(historyDir[3][slot]);
		}
		ImageBank.levels[partyOrder[slot + 1]].state = historyState[3][slot];
	}

	/**
	 * Collapses all history onto the lead's position and direction so followers stack on the lead;
	 * historyState is left as it was.
	 */
	public static void syncHistory() {
		for (byte row = 0; row < 4; row++) {
			for (byte col = 0; col < 2; col++) {
				historyX[row][col] = ImageBank.levels[partyOrder[0]].x;
				historyY[row][col] = ImageBank.levels[partyOrder[0]].y;
				historyDir[row][col] = ImageBank.levels[partyOrder[0]].dir;
			}
		}
	}

	/**
	 * Snaps the cursor to the lead's 16-pixel tile, e.g. x 37 gives tile 2 and x 32, with the
	 * cursor drawn 4 pixels lower, and hides the members.
	 */
	public static void startMove() {
		clearHp();
		Game.flying = true;
		int tileX = ImageBank.levels[partyOrder[0]].x / 16;
		int tileY = ImageBank.levels[partyOrder[0]].y / 16;
		ImageBank.cursorSprite.setPose(tileX * 16, tileY * 16 + 4,
				(byte) 0);
		ImageBank.cursorSprite.setVisible(true);
		for (byte n = 0; n <= partySize; n++) {
			ImageBank.levels[partyOrder[n]].frame = 0;
			ImageBank.levels[partyOrder[n]].setVisible(false);
		}
	}

	/**
	 * Landing is refused on a tile where Hit.overlaps reports the cursor, and flying stays
	 * set. Otherwise the party is placed on the cursor's tile.
	 */
	public static void placeAtCursor() {
		clearHp();
		if (Hit.overlaps(ImageBank.cursorSprite)) {
			Game.flying = true;
			Ui.showToast("这里不能降落", 12758616);
			return;
		}
		// Tile snapping as in startMove, e.g. cursor y 70 gives tile 4 and y 64.
		int tileX = ImageBank.cursorSprite.x / 16;
		int tileY = ImageBank.cursorSprite.y / 16;
		Game.flying = false;
		for (byte n = 0; n <= partySize; n++) {
			if (partyOrder[n] != -1) {
				// Each member is placed n pixels higher than the lead, so slot order decides the
				// drawing order of the stacked sprites.
				ImageBank.levels[partyOrder[n]].setPose(tileX * 16,
						tileY * 16 - n, (byte) 1);
				ImageBank.levels[partyOrder[n]].setVisible(true);
			}
		}
		// Without this, followers would replay positions from before the flight.
		syncHistory();
		ImageBank.cursorSprite.setVisible(false);
	}

	/**
	 * Same placement as placeAtCursor but without the landing test, so it always clears flying.
	 */
	public static void placePartyNoCheck() {
		Game.flying = false;
		clearHp();
		int tileX = ImageBank.cursorSprite.x / 16;
		int tileY = ImageBank.cursorSprite.y / 16;
		for (byte n = 0; n <= partySize; n++) {
			if (partyOrder[n] != -1) {
				ImageBank.levels[partyOrder[n]].setPose(tileX * 16,
						tileY * 16 - n, (byte) 1);
				ImageBank.levels[partyOrder[n]].setVisible(true);
			}
		}
		syncHistory();
		ImageBank.cursorSprite.setVisible(false);
	}

	/**
	 * Resets the animation frame of every member in the party.
	 */
	private static void clearHp() {
		for (byte n = 0; n <= partySize; n++) {
			ImageBank.levels[partyOrder[n]].frame = 0;
		}
	}

	/**
	 * The state is reset to -1 only when checkTarget(-1) returns false.
	 */
	public static void clearPending(Sprite sprite) {
		if (!sprite.checkTarget((byte) -1)) {
			sprite.state = -1;
		}
	}

	/**
	 * Maximums for indices 0 to 3 come from computeStat at the current level, and the rest from
	 * baseStats.
	 */
	public static void recalcStats(int index) {
		for (int stat = 0; stat < statCount; stat++) {
			if (stat < 4) {
				if (stat == 2) {
					Party.tempStats[index][stat] = Party
							.computeStat(levels[index],
									index, stat);
				} else if (stat == 3) {
					Party.tempStats[index][stat] = Party
							.computeStat(levels[index],
									index, stat);
				} else {
					Party.tempStats[index][stat] = Party
							.computeStat(levels[index],
									index, stat);
				}
			} else {
				Party.tempStats[index][stat] = Party.baseStats[index][stat];
			}
		}
		// Passive entries (column 3 equal to 0) among the member's seven dataTableB rows add a
		// rank-based value to the stat named in column 4. Rank r in column 1 reads column 5+2r,
		// e.g. rank 2 reads column 9; rank -1 adds nothing.
		for (int stat = 0; stat < 7; stat++) {
			if (Party.dataTableB != null && Party.dataTableB[index * 7 + stat][3] == 0) {
				switch (Party.dataTableB[index * 7 + stat][1]) {
				case 0:
					Party.tempStats[index][Party.dataTableB[index * 7 + stat][4]] += Party.dataTableB[index * 7 + stat][5];
					break;
				case 1:
					Party.tempStats[index][Party.dataTableB[index * 7 + stat][4]] += Party.dataTableB[index * 7 + stat][7];
					break;
				case 2:
					Party.tempStats[index][Party.dataTableB[index * 7 + stat][4]] += Party.dataTableB[index * 7 + stat][9];
					break;
				case 3:
					Party.tempStats[index][Party.dataTableB[index * 7 + stat][4]] += Party.dataTableB[index * 7 + stat][11];
					break;
				default:
					break;
				}
			}
		}
		// The last stat is skipped. Each linked battleTable[0] row adds column 7 flatly when
		// column 8 is 0, and otherwise scales by percent: 50 with column 7 = 20 and column 8 = 5
		// gives 50*120/100+5 = 65.
		for (int stat = 0; stat < Party.statCount - 1; stat++) {
			int[] links;
			if ((links = findSkillLinks(stat, index)) != null) {
				for (int k = 0; k < links.length; k++) {
					if (Party.battleTable[0][Party.dataTableB[index * 7
							+ links[k]][2]][8] == 0) {
						Party.tempStats[index][stat] += Party.battleTable[0][Party.dataTableB[index * 7
								+ links[k]][2]][7];
					} else {
						Party.tempStats[index][stat] = (short) (Party.tempStats[index][stat]
								* (100 + Party.battleTable[0][Party.dataTableB[index * 7
										+ links[k]][2]][7])
								/ 100 + Party.battleTable[0][Party.dataTableB[index * 7
										+ links[k]][2]][8]);
					}
				}
			}
		}
		// Indices 2 and 3 change only when the current value exceeds the new maximum, so a
		// level-up or bonus never refills them.
		for (int stat = 0; stat < Party.statCount; stat++) {
			if (stat != 2 && stat != 3
					|| Party.curStats[index][stat] > Party.tempStats[index][stat]) {
				Party.curStats[index][stat] = Party.tempStats[index][stat];
			}
		}
	}

	/**
	 * Same as recalcStats but refills indices 2 and 3 to their new maximums.
	 */
	public static void refreshStats(int index) {
		recalcStats(index);
		Party.curStats[index][2] = Party.tempStats[index][2];
		Party.curStats[index][3] = Party.tempStats[index][3];
	}

	public static void computeBaseStats(int index) {
		// Level 0 leaves baseStats untouched.
		if (Party.levels[index] == 0) {
			return;
		}
		for (int stat = 0; stat < 4; stat++) {
			Party.baseStats[index][stat] = computeStat(Party.levels[index],
					index, stat);
		}
	}

	/**
	 * Each stat is (A*(L-1)^2 + B*(L-1) + C) / D from that stat's per-member curve, plus flat
	 * bonuses, with integer division before the bonuses. The bonusTable column steps every ten
	 * levels: level 15 reads column 1 and level 21 reads column 2.
	 */
	public static short computeStat(int level, int index, int stat) {
		short s = 0;
		int bonus = Battle.bonusTable[stat][(level - 1) / 10];
		if (stat == 0) {
			s = (short) ((Battle.attackCurve[index][Battle.termA]
					* (level - 1) * (level - 1)
					+ Battle.attackCurve[index][Battle.termB] * (level - 1) + Battle.attackCurve[index][Battle.termC])
					/ Battle.attackCurve[index][Battle.termD] + GameScreen.partyAttackBonus[index] + bonus);
		} else if (stat == 1) {
			s = (short) ((Battle.defenseCurve[index][Battle.termA]
					* (level - 1) * (level - 1)
					+ Battle.defenseCurve[index][Battle.termB] * (level - 1) + Battle.defenseCurve[index][Battle.termC])
					/ Battle.defenseCurve[index][Battle.termD] + GameScreen.partyDefenseBonus[index] + bonus);
		} else if (stat == 2) {
			s = (short) ((Battle.hpCurve[index][Battle.termA]
					* (level - 1) * (level - 1)
					+ Battle.hpCurve[index][Battle.termB] * (level - 1) + Battle.hpCurve[index][Battle.termC])
					/ Battle.hpCurve[index][Battle.termD] + GameScreen.itemMaxHpBonus[index] + GameScreen.partyMaxHpBonus[index] + bonus);
		} else if (stat == 3) {
			s = (short) ((Battle.mpCurve[index][Battle.termA]
					* (level - 1) * (level - 1)
					+ Battle.mpCurve[index][Battle.termB] * (level - 1) + Battle.mpCurve[index][Battle.termC])
					/ Battle.mpCurve[index][Battle.termD] + GameScreen.itemMaxMpBonus[index] + GameScreen.partyMaxMpBonus[index] + bonus);
		}
		return s;
	}

	/**
	 * Spends experience one level at a time, so a surplus carries into the next level. Returns the
	 * number of levels gained, after the maxLevel cap.
	 */
	private static int levelUp(int index) {
		// A member already at 99 has its experience pinned to that level's cost.
		if (Party.levels[index] >= 99) {
			Party.levels[index] = 99;
			expPoints[index] = expForLevel(Party.levels[index]);
			return 0;
		}
		byte before = Party.levels[index];
		while (Party.levels[index] < 99 && getExp(index) >= expForLevel(Party.levels[index])) {
			expPoints[index] -= expForLevel(Party.levels[index]);
			Party.levels[index]++;
		}
		// The cap is applied after the loop, so experience spent beyond the cap is not given back.
		if (Settings.maxLevel != -1 && Party.levels[index] >= Settings.maxLevel) {
			Party.levels[index] = (byte) Settings.maxLevel;
		}
		if (before < Party.levels[index]) {
			computeBaseStats(index);
			refreshStats(index);
			return Party.levels[index] - before;
		}
		return 0;
	}

	public static void addExp(int index, int amount) {
		expPoints[index] += amount;
		levelUp(index);
	}

	/**
	 * Dry run of levelUp on a local copy: neither level nor experience is changed.
	 */
	public static int previewLevelGain(int index, int amount) {
		if (Party.levels[index] >= 99) {
			return 0;
		}
		byte level = Party.levels[index];
		for (int total = expPoints[index] + amount; level < 99 && total >= expForLevel(level); total -= expForLevel(level), level++) {
		}
		if (Settings.maxLevel != -1 && level >= Settings.maxLevel) {
			level = (byte) Settings.maxLevel;
		}
		if (level > Party.levels[index]) {
			return level - Party.levels[index];
		}
		return 0;
	}

	/**
	 * Quadratic in level-1, like computeStat, but the bonus column is chosen by level/10, so level
	 * 10 already reads column 1.
	 */
	public static int expForLevel(int level) {
		return Battle.growthCurve[0][Battle.termA] * (level - 1) * (level - 1)
				+ Battle.growthCurve[0][Battle.termB] * (level - 1) + Battle.growthCurve[0][Battle.termC]
				+ Battle.bonusTable[4][level / 10];
	}

	public static int getExp(int index) {
		return expPoints[index];
	}

	public static byte getLevel(int index) {
		return Party.levels[index];
	}

	/**
	 * No range check; the value is narrowed to a byte. Uses recalcStats, so indices 2 and 3 are
	 * not refilled.
	 */
	public static void setLevel(int level, int index) {
		Party.levels[index] = (byte) level;
		computeBaseStats(index);
		recalcStats(index);
	}

	/**
	 * Unlike setLevel, this refills indices 2 and 3 through refreshStats.
	 */
	public static void addLevel(int index, int amount) {
		Party.levels[index] += amount;
		computeBaseStats((byte) index);
		refreshStats((byte) index);
	}

	private static void clearSlots() {
		for (int row = 0; row < 96; row++) {
			for (int col = 0; col < 19; col++) {
				slotTable[row][col] = -1;
			}
		}
	}

	/**
	 * The id splits into group and item: 203 gives group 2, item 3. Negative ids, ids whose group
	 * overflows a byte (e.g. 12800) and non-positive amounts return -1. A stack is merged when the
	 * id matches, else the first empty row gets a new entry. The result is the row index, or -1
	 * when no row fits or the group is above 2.
	 */
	public static int findOrAddSlot(int id, int amount, short[][] slots,
			int count) {
		byte group = (byte) (id / 100);
		byte item = (byte) (id % 100);
		if ((byte) (id % 100) < 0) {
			return -1;
		}
		if ((byte) (id / 100) < 0) {
			return -1;
		}
		if (amount <= 0) {
			return -1;
		}
		for (int slot = 0; slot < count; slot++) {
			if (group == 0) {
				if (slots[slot][0] == id) {
					slots[slot][1] += amount;
					return slot;
				}
				// An empty row stops the search. This relies on compactItems keeping used rows
				// before empty ones, so a matching id further down would not be found.
				if (slots[slot][0] == -1) {
					slots[slot][0] = (short) id;
					slots[slot][1] = (short) amount;
					// Group 0 copies only battleTable columns 0 to 8, into slot columns 2 to 10.
					slots[slot][2] = Party.battleTable[group][item][0];
					slots[slot][3] = Party.battleTable[group][item][1];
					slots[slot][4] = Party.battleTable[group][item][2];
					slots[slot][5] = Party.battleTable[group][item][3];
					slots[slot][6] = Party.battleTable[group][item][4];
					slots[slot][7] = Party.battleTable[group][item][5];
					slots[slot][8] = Party.battleTable[group][item][6];
					slots[slot][9] = Party.battleTable[group][item][7];
					slots[slot][10] = Party.battleTable[group][item][8];
					return slot;
				}
			} else if (group == 1 || group == 2) {
				if (slots[slot][0] == id) {
					slots[slot][1] += amount;
					return slot;
				}
				if (slots[slot][0] == -1) {
					slots[slot][0] = (short) id;
					slots[slot][1] = (short) amount;
					// Groups 1 and 2 copy the whole battleTable row, so it must have at most 17
					// values to fit in the 19 columns.
					for (int k = 0; k < Party.battleTable[group][item].length; k++) {
						slots[slot][k + 2] = Party.battleTable[group][item][k];
					}
					return slot;
				}
			}
		}
		return -1;
	}

	private static void clearRow(int row, short[][] ss) {
		for (int col = 0; col < ss[row].length; col++) {
			ss[row][col] = -1;
		}
	}

	/**
	 * Moves used rows to the front in their existing order, with -1 rows after them; rows are
	 * moved by reference into a fresh table.
	 */
	public static void compactItems() {
		short[][] compacted = new short[96][19];
		int n = 0;
		for (int row = 0; row < compacted.length; row++) {
			for (int col = 0; col < compacted[0].length; col++) {
				compacted[row][col] = -1;
			}
		}
		for (int row = 0; row < 96; row++) {
			if (slotTable[row][0] > -1) {
				compacted[n] = slotTable[row];
				n++;
			}
		}
		slotTable = compacted;
	}

	/**
	 * The row index comes from GameScreen.findSlotIndex; a count of 1 or less clears the row.
	 * Compacting afterwards keeps findOrAddSlot's first-empty-row stop working.
	 */
	public static void removeSlotItem(int id) {
		if (slotTable[GameScreen.findSlotIndex(id)][1] <= 1) {
			clearRow(GameScreen.findSlotIndex(id), slotTable);
		} else {
			slotTable[GameScreen.findSlotIndex(id)][1]--;
		}
		compactItems();
	}

	/**
	 * Same pattern as removeSlotItem but subtracts amount, clearing the row once the count is 0 or
	 * less.
	 */
	public static void reduceSlot(int id, int amount) {
		slotTable[GameScreen.findSlotIndex(id)][1] -= amount;
		if (slotTable[GameScreen.findSlotIndex(id)][1] <= 0) {
			clearRow(GameScreen.findSlotIndex(id), slotTable);
		}
		compactItems();
	}

	/**
	 * Affects every row with this id, and doesn't compact, so gaps can remain in the table passed
	 * in.
	 */
	public static void removeItem(int id, int amount, short[][] slots,
			int count) {
		for (int slot = 0; slot < count; slot++) {
			if (slots[slot][0] != -1 && id == slots[slot][0]) {
				slots[slot][1] -= amount;
				if (slots[slot][1] <= 0) {
					slots[slot][1] = 0;
				}
				if (slots[slot][1] <= 0) {
					clearRow(slot, slots);
				}
			}
		}
	}

	/**
	 * A spend that would go below zero is undone and reported as false: 30 with -50 gives -20,
	 * which is restored to 30. Gains always succeed.
	 */
	public static boolean addSpiritPoints(int amount) {
		spiritPoints += amount;
		if (amount < 0 && spiritPoints < 0) {
			spiritPoints -= amount;
			return false;
		}
		return true;
	}

	public static int getSpiritPoints() {
		return spiritPoints;
	}

	public static void setSpiritPoints(int value) {
		spiritPoints = value;
	}

	/**
	 * Group 0: an unsigned-byte row count, then each row as an unsigned-byte length and that many
	 * shorts. Groups 1 and 2: a signed-byte count, then that many rows of battleTable2 with short
	 * lengths, then the same number of battleTable rows with unsigned-byte lengths.
	 * battleTable2[0] stays null.
	 */
	private static void loadBattleData(String name) {
		try {
			DataInputStream stream =

			new DataInputStream(name.getClass().getResourceAsStream(
					new StringBuffer().append("/d/").append(name)
							.append(".hy").toString()));
			int unused1 = 0;
			int unused2 = 0;
			Party.battleTable = new short[3][][];
			Party.battleTable2 = new short[3][][];

			int count = stream.readUnsignedByte();
			Party.battleTable[0] = new short[count][];
			for (int row = 0; row < count; row++) {
				int len = stream.readUnsignedByte();
				Party.battleTable[0][row] = new short[len];
				for (int col = 0; col < len; col++) {
					Party.battleTable[0][row][col] = stream
							.readShort();
				}
			}
			for (int row = 1; row < 3; row++) {
				byte count2 = stream.readByte();
				Party.battleTable2[row] = new short[count2][];
				for (int col = 0; col < count2; col++) {
					short len = stream.readShort();
					Party.battleTable2[row][col] = new short[len];
					for (int k = 0; k < len; k++) {
						Party.battleTable2[row][col][k] = stream
								.readShort();
					}
				}
				Party.battleTable[row] = new short[count2][];
				for (int col = 0; col < count2; col++) {
					int len = stream.readUnsignedByte();
					Party.battleTable[row][col] = new short[len];
					for (int k = 0; k < len; k++) {
						Party.battleTable[row][col][k] = stream
								.readShort();
						// Negative values in column 10 of the group 1 and 2 rows are stored as 0.
						if (k == 10 && Party.battleTable[row][col][k] < 0) {
							Party.battleTable[row][col][k] = 0;
						}
					}
				}
			}

			stream.close();
			System.gc();
			return;
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Two counts are read, each shared by a pair of tables: A and B use the first, C and D the
	 * second. A and C rows have short lengths, B and D rows unsigned-byte lengths. Other code
	 * indexes B as member*7+k, so it needs 21 rows for three members.
	 */
	private static void loadBaseData(String name) {
		try {
			DataInputStream stream =

			new DataInputStream(name.getClass().getResourceAsStream(
					new StringBuffer().append("/d/").append(name)
							.append(".hy").toString()));
			int unused1 = 0;
			int unused2 = 0;

			byte count = stream.readByte();
			Party.dataTableA = new short[count][];
			for (int row = 0; row < count; row++) {
				short len = stream.readShort();
				Party.dataTableA[row] = new short[len];
				for (int col = 0; col < len; col++) {
					Party.dataTableA[row][col] = stream
							.readShort();
				}
			}

			Party.dataTableB = new short[count][];
			for (int row = 0; row < count; row++) {
				int len = stream.readUnsignedByte();
				Party.dataTableB[row] = new short[len];
				for (int col = 0; col < len; col++) {
					Party.dataTableB[row][col] = stream
							.readShort();
				}
			}

			count = stream.readByte();
			Party.dataTableC = new short[count][];
			for (int row = 0; row < count; row++) {
				short len = stream.readShort();
				Party.dataTableC[row] = new short[len];
				for (int col = 0; col < len; col++) {
					Party.dataTableC[row][col] = stream
							.readShort();
				}
			}

			Party.dataTableD = new short[count][];
			for (int row = 0; row < count; row++) {
				int len = stream.readUnsignedByte();
				Party.dataTableD[row] = new short[len];
				for (int col = 0; col < len; col++) {
					Party.dataTableD[row][col] = stream
							.readShort();
				}
			}

			stream.close();
			System.gc();
			return;
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * An unsigned-byte row count, then each row as a short length followed by that many shorts.
	 */
	public static void loadEntryTitles(String name) {
		try {
			DataInputStream stream =

			new DataInputStream(name.getClass().getResourceAsStream(
					new StringBuffer().append("/d/").append(name)
							.append(".hy").toString()));
			int unused1 = 0;
			int unused2 = 0;

			int count = stream.readUnsignedByte();
			Party.pendingState = new short[count][];

			for (int row = 0; row < count; row++) {
				short len = stream.readShort();
				Party.pendingState[row] = new short[len];
				for (int col = 0; col < len; col++) {
					Party.pendingState[row][col] = stream
							.readShort();
				}
			}

			stream.close();
			System.gc();
			return;
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * After this, findOrAddSlot, findSkillLinks and the link step of recalcStats need
	 * loadBattleData run again before use.
	 */
	public static void unloadBattleData() {
		Party.battleTable = null;
		Party.battleTable2 = null;
	}

	private static int getSkillDamage(int type) {
		return Party.dataTableD[type][5];
	}

	/**
	 * Fills the three messageLines: a kind label, then the percentage from dataTableD[type][5],
	 * then value as the cost. Type -1 blanks them, and unlisted types leave them unchanged.
	 */
	public static void buildActionText(int type, int value) {
		switch (type) {
		case -1:
			Party.messageLines[0] = "";
			Party.messageLines[1] = "";
			Party.messageLines[2] = "";
			break;
		case 0:
		case 4:
		case 6:
		case 8:
			Party.messageLines[0] = "单体攻击";
			Party.messageLines[1] = new StringBuffer().append("伤害")
					.append(getSkillDamage(type)).append("%").toString();
			Party.messageLines[2] = new StringBuffer().append("耗灵：")
					.append(value).toString();
			return;
		case 1:
		case 3:
		case 7:
		case 9:
			Party.messageLines[0] = "群体攻击";
			Party.messageLines[1] = new StringBuffer().append("伤害：")
					.append(getSkillDamage(type)).append("%").toString();
			Party.messageLines[2] = new StringBuffer().append("耗灵：")
					.append(value).toString();
			return;
		case 2:
			Party.messageLines[0] = "单体回复";
			Party.messageLines[1] = new StringBuffer().append("回复：")
					.append(getSkillDamage(type)).append("%生命").toString();
			Party.messageLines[2] = new StringBuffer().append("耗灵：")
					.append(value).toString();
			return;
		case 5:
			Party.messageLines[0] = "群体回复";
			Party.messageLines[1] = new StringBuffer().append("回复：")
					.append(getSkillDamage(type)).append("%生命").toString();
			Party.messageLines[2] = new StringBuffer().append("耗灵：")
					.append(value).toString();
			return;
		default:
			break;
		}
	}

	/**
	 * Two tables, each given as a short row count followed by rows with short lengths.
	 */
	public static void loadShopStock(String name) {
		try {
			DataInputStream stream =

			new DataInputStream(name.getClass().getResourceAsStream(
					new StringBuffer().append("/d/").append(name)
							.append(".hy").toString()));

			short count = stream.readShort();
			Party.skillTableE = new short[count][];
			for (int row = 0; row < count; row++) {
				short len = stream.readShort();
				Party.skillTableE[row] = new short[len];
				for (int col = 0; col < len; col++) {
					Party.skillTableE[row][col] = stream
							.readShort();
				}
			}

			count = stream.readShort();
			Party.skillTableF = new short[count][];
			for (int row = 0; row < count; row++) {
				short len = stream.readShort();
				Party.skillTableF[row] = new short[len];
				for (int col = 0; col < len; col++) {
					Party.skillTableF[row][col] = stream
							.readShort();
				}
			}

			stream.close();
			System.gc();
			return;
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Collects which of the member's seven entries link to a battleTable[0] row whose column 6
	 * names this stat, along with that row's column 3 value. It returns null when none do, which
	 * recalcStats relies on.
	 */
	private static int[] findSkillLinks(int skill, int slot) {
		int n = 0;
		int[] links = new int[7];
		int[] slotsIdx = new int[7];
		for (int p = 0; p < 7; p++) {
			if (Party.dataTableB != null && Party.dataTableB[slot * 7 + p][2] != -1
					&& Party.battleTable[0][Party.dataTableB[slot * 7 + p][2]][6] == skill) {
				links[n] = Party.battleTable[0][Party.dataTableB[slot * 7 + p][2]][3];
				slotsIdx[n] = p;
				n++;
			}
		}
		if (n == 0) {
			return null;
		}
		Rand.shuffle(links, links.length);
		int[] ordered = new int[n];
		int q = 0;
		// The positions come out in the order of the values after Rand.shuffle. Setting
		// slotsIdx[t] to -1 keeps any position from being emitted twice.
		for (int r = 0; r < links.length; r++) {
			for (int t = 0; t < n; t++) {
				if (links[r] != 0 && slotsIdx[t] != -1
						&& links[r] == Party.battleTable[0][Party.dataTableB[slot
								* 7 + slotsIdx[t]][2]][3]) {
					ordered[q] = slotsIdx[t];
					slotsIdx[t] = -1;
					q++;
				}
			}
		}
		return ordered;
	}

	/**
	 * Every entry still at rank -1 is raised to rank 0. Entries with column 3 equal to 1 write
	 * into their dataTableD row: column 12 set to 1, column 5 from the rank value, and column 11
	 * set to the rank. Other entries recompute stats and the skill bonus instead.
	 */
	public static void activateSkills(byte member) {
		for (int skill = 0; skill < 7; skill++) {
			if (Party.dataTableB[member * 7 + skill][1] == -1) {
				Party.dataTableB[member * 7 + skill][1]++;
				if (Party.dataTableB[member * 7 + skill][3] == 1) {
					Party.dataTableD[Party.dataTableB[member * 7 + skill][4]][12] = 1;
					switch (Party.dataTableB[member * 7 + skill][1]) {
					case 0:
						Party.dataTableD[Party.dataTableB[member * 7 + skill][4]][5] = Party.dataTableB[member * 7 + skill][5];
						break;
					case 1:
						Party.dataTableD[Party.dataTableB[member * 7 + skill][4]][5] = Party.dataTableB[member * 7 + skill][7];
						break;
					case 2:
						Party.dataTableD[Party.dataTableB[member * 7 + skill][4]][5] = Party.dataTableB[member * 7 + skill][9];
						break;
					case 3:
						Party.dataTableD[Party.dataTableB[member * 7 + skill][4]][5] = Party.dataTableB[member * 7 + skill][11];
						break;
					default:
						break;
					}
					Party.dataTableD[Party.dataTableB[member * 7 + skill][4]][11] = Party
							.dataTableB[member * 7 + skill][1];
				} else {
					recalcStats(member);
					Battle.computeSkillBonus(member);
				}
			}
		}
	}

	/**
	 * Like activateSkills for one entry, but it keeps an existing rank. It stores value%100 as the
	 * linked battleTable[0] row, so 205 becomes 5, and a negative value keeps the current link.
	 * Stats and the skill bonus are always recomputed.
	 */
	public static void activateSkill(byte member, byte skill, short value) {
		if (Party.dataTableB[member * 7 + skill][1] == -1) {
			Party.dataTableB[member * 7 + skill][1] = 0;
		}
		if (Party.dataTableB[member * 7 + skill][3] == 1) {
			Party.dataTableD[Party.dataTableB[member * 7 + skill][4]][12] = 1;
			switch (Party.dataTableB[member * 7 + skill][1]) {
			case 0:
				Party.dataTableD[Party.dataTableB[member * 7 + skill][4]][5] = Party.dataTableB[member * 7 + skill][5];
				break;
			case 1:
				Party.dataTableD[Party.dataTableB[member * 7 + skill][4]][5] = Party.dataTableB[member * 7 + skill][7];
				break;
			case 2:
				Party.dataTableD[Party.dataTableB[member * 7 + skill][4]][5] = Party.dataTableB[member * 7 + skill][9];
				break;
			case 3:
				Party.dataTableD[Party.dataTableB[member * 7 + skill][4]][5] = Party.dataTableB[member * 7 + skill][11];
				break;
			default:
				break;
			}
			Party.dataTableD[Party.dataTableB[member * 7 + skill][4]][11] = Party.dataTableB[member
					* 7 + skill][1];
		}
		if (value >= 0) {
			// Column 2 is the row that findSkillLinks and recalcStats look up in battleTable[0].
			Party.dataTableB[member * 7 + skill][2] = (short) (value % 100);
		}
		recalcStats(member);
		Battle.computeSkillBonus(member);
	}

	static {
		byte[] initBytes = { 103, 102 };
		battleTable = null;
		pendingState = null;

		battleTable2 = null;
		int[] tableIds = { 8, 9, 5, 6, 12,
				13, 10, 7 };
		formations = new byte[][] { { 1, 4, 6, 2, 5, 3 }, { 5, 4, 6, 2, 1, 3 },
				{ 3, 4, 6, 2, 1, 5 } };
		byte[] initFlags = { 1, 1, 1 };
		byte[] initCounts = { 50, 50, 100,
				100, 100, -1, -1, 100 };
		skillGroups = new byte[][] { { 0, 1, 2, 8 }, { 3, 4, 9 }, { 5, 6, 7 } };
		// Exactly three lines, matching what buildActionText writes.
		messageLines = new String[3];
		skillNames = new String[] { "火球术", "烈焰爆", "千刃术" };
		resultFlag = 0;
		int[] initInts = { 50, 51, 52, 53, 54 };
	}
}
