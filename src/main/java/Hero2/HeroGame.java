/*
 * Runs a map-and-battle strategy game. Legions of heroes move over tile levels, enter and capture
 * cities, hire heroes and soldiers, equip items, and fight battles of up to three heroes against
 * three. All state sits in plain arrays (heroes, cities, legions, battle slots) read by fixed
 * column numbers, while the static menuState and phase pick which key handler and which painter
 * are active. updateFrame is the per-frame entry: it advances the packed game mode, sends keys to
 * map sprites, menus or battle, runs level and global scripts through runScript, and re-sorts
 * sprites for paintHud. Progress goes to one RecordStore, where a settings record keeps the sound
 * flag and the save record's id.
 */
package Hero2;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Keeps every piece of game state as fields. Screen supplies drawing, text lines, data tables and
 * dialogs. Sprite objects in units are the actors on the current map.
 */
public final class HeroGame
{
  /**
   * Battle guns. Entries 0 and 1 are the levels of the top and bottom gun (-1 when absent).
   * Entries 2 and 3 are the animation row each gun draws; they are set to 1 when it fires. Entries
   * 4 and 5 count firing frames, and after five steps both the counter and the row go back to 0.
   */
  private short[] cannons;
  /**
   * Set during record-store work and level changes. While set, paintHud draws nothing; the next
   * updateFrame that is not idle clears it and steps the screen's load state.
   */
  private boolean busy;
  /**
   * While true, updateFrame returns at once. beginGame, startNewGame and a successful loadGame
   * clear it, and a failed map load in enterLevel sets it again.
   */
  private boolean idle;
  private boolean soundOn = true;
  /**
   * Bit 0 is set by clampViewport when the view has moved. Bit 1 makes updateFrame rebuild the
   * depth-sorted sprites list. The value 127 sets every low bit, which happens at start and after
   * a scripted level change.
   */
  protected byte redrawFlags;
  /**
   * City being visited or fought over, indexing cities and table 4. It is -1 outside a city, in
   * scripted battles and at game start, and retreat is refused while it is -1.
   */
  private int cityId;
  /**
   * Per-city state. Column 0 holds the city id once the player controls it and -1 before that, 1
   * is the city type, 2 its money and 3 the pool of soldiers that can be hired.
   */
  private int[][] cities;
  /**
   * Tile coordinates of the current legion's unit, stored by centerOnActiveUnit(false).
   * recruitHero puts a new legion's unit on this tile.
   */
  private int targetX;
  private int targetY;
  /**
   * Leading list columns that stay fixed at the left while the others scroll sideways.
   */
  private int pinnedColumns;
  /**
   * Index of the first column that scrolls sideways. The hero list also uses the value 9, its
   * equipped-item column, to decide what the confirm key does.
   */
  private int scrollOffset;
  private int columnWidth;
  /**
   * Tone data for the four sound effects, handed to the Sound objects built in the constructor.
   */
  byte[] sfxSelectData;
  byte[] sfxMoveData;
  byte[] sfxCaptureData;
  byte[] sfxDefeatData;
  protected short[] scratch;
  protected Screen screen;
  /**
   * Four floating damage numbers, each {x, y, value, age}. Age 0 marks a free entry.
   */
  private short[][] popups;
  /**
   * The units that touch the view, kept in ascending Sprite.getSortKey order so paintMapObjects
   * can interleave them with the map cells.
   */
  protected Vector sprites;
  /**
   * Three battle slots for the player's heroes. Columns: 0 hero id or -1, 1 maximum troops, 2
   * current troops, 3 target slot (-1 none, -9 partner of a combined skill), 4 and 5 screen x and
   * y, 6 chosen skill (-1 plain attack), 7 turns the slot cannot act, 8 attack animation timer, 9
   * skills used this battle, 10 and 11 attack and defence multipliers in tenths, 12 fixed damage,
   * 13 turns a buff lasts, 14 skill cooldown.
   */
  private short[][] playerSlots;
  /**
   * Side of the defending city, from table 4 column 7. It picks the battle background and bars
   * skill 7 when it is 0 and skill 5 when it is 1.
   */
  private int faction;
  /**
   * Same layout as playerSlots, plus column 15, the hero id placed at battle start. Column 15
   * survives the hero's death, so the victory code can total experience and offer that hero a
   * place.
   */
  private short[][] enemySlots;
  /**
   * Fixed enemy line-ups for scripted battles, indexed by the battle number passed to enterBattle.
   */
  private short[][] cityDefenders;
  /**
   * Battle number taken from the last script action 10.
   */
  private int scriptedBattle;
  /**
   * Player slot whose orders are being chosen. layoutSlots also moves it to the last living slot.
   */
  private int activeSlot;
  /**
   * Cursor over player slots while an ally target is chosen (phase 2).
   */
  private int allyCursor;
  /**
   * Cursor over enemy slots while an enemy target is chosen (phase 3).
   */
  private int enemyCursor;
  /**
   * Sprite whose script started the current scripted battle; it is activated once the battle is
   * won.
   */
  private Sprite pendingUnit;
  /**
   * Battle sub-state: 0 command menu, 1 picking which hero acts, 2 picking an ally target, 3
   * picking an enemy target, 4 skill list, 5 pause before the enemy turn, 6 enemy attacks playing,
   * 7 defeat, 8 victory, -1 no battle.
   */
  public static int phase;
  /**
   * Starting side chosen in the hero picker, 0 to 2. It indexes startHeroes, levelTiles and the
   * defeat messages. The legion with this index is the one whose loss ends the game.
   */
  private int stage;
  /**
   * Screen that takes keys and paints over the map: -1 map, 0 options, 1 city list, 2 items, 3
   * heroes, 4 city menu, 5 found a legion, 6 disband, 7 troops dialog, 8 plain list, 9 legion
   * commands, 10 add to legion, 11 remove from legion, 12 and 13 equipping, 14 battle.
   */
  public static int menuState;
  /**
   * Width and height of a map cell in the sub-tile units used by findCollision and screenToTile.
   * enterLevel derives it from the tile size.
   */
  protected byte[] cellSize;
  /**
   * Hero chosen in the hero list who will receive an item in menuState 13.
   */
  private int pickedHero;
  /**
   * One row per hero id. Columns: 0 the id while the hero plays for the player, else -1; 1
   * experience; 2 troop type; 3 troops; 4 the hero's own troop type; 5 skill; 6, 7 and 8 stats (6
   * attack strength, 7 caps skill uses, 8 sets legion steps); 9 equipped item or -1; 10 leader id
   * of the hero's legion or -1; 11 joinable flag; 12 skill use count; 13 city where the hero
   * stays; 14 troops being set in the troops dialog.
   */
  private short[][] heroes;
  /**
   * For each stage, the member hero ids followed by the x and y tile of the starting unit. The
   * first id leads the legion.
   */
  private short[][] startHeroes;
  /**
   * Up to five hireable hero ids, -1 when unused, with the total fee in the last entry.
   * setListItems mode 6 fills it.
   */
  private int[] recruitIds;
  private InputStream midiStream;
  protected int currentLegion;
  /**
   * Three legions, each {own index or -1 when free, leader hero id, steps used this round, steps
   * allowed}. A map unit's getBehaviour value is the index of the legion it belongs to.
   */
  private byte[][] legions;
  /**
   * For each stage, triples of column, row and cell value that loadLevelTiles writes into
   * tileGrid.
   */
  private int[][] levelTiles;
  private int columnCount;
  /**
   * Row ids of the open list (hero, item, city or legion ids), with -1 after the last valid entry.
   */
  private short[] listItems;
  private int listCount;
  /**
   * Column headings of the open list.
   */
  private String[] listLines;
  /**
   * Geometry of the loaded map. 0 is the projection kind, 1 to 4 the bit shifts of tile layers 0
   * to 3 inside a tileGrid cell, 6 and 7 the screen step per column, 8 and 9 the screen step per
   * row, 10 and 11 the tile width and height.
   */
  protected byte[] mapConfig;
  /**
   * Two entries per ground tile id g: the drawing frame at 2g-2 and a blocking mask at 2g-1. Mask
   * 15 blocks the whole cell, and other bits block single quarters.
   */
  protected short[] tileFrames;
  int saveRecordId;
  /**
   * Unit steps for directions 0 to 3: left, right, up, down.
   */
  static byte[][] directionOffsets = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
  /**
   * Entry 0 is the frame counter, which battle code also resets as a delay timer. Entry 1 packs
   * four bytes read through packedStat (0 game mode, 1 script state, 2 current level). Entry 2
   * packs two 16-bit script timers.
   */
  protected int[] counters;
  /**
   * Saved and loaded with the game; beginGame sets it to zeros.
   */
  private int[] savedCounters;
  /**
   * Per-level script arrays. Entry 0 is the level script that runTriggers runs, and the length of
   * the whole array sizes each level's visit array.
   */
  protected int[][] levelSetups;
  /**
   * Map cells as [row][col]. Each int packs several layers that mapConfig shifts and layerMasks
   * select.
   */
  protected int[][] tileGrid;
  /**
   * Bit mask for each tile layer: 0 ground, 1 objects, 2 and 3 unit data.
   */
  protected int[] layerMasks;
  /**
   * One byte array per level, made on first entry and saved with the game. Scripts read and write
   * it through tileByte, and every unit spawned on that level receives it.
   */
  private byte[][] visited;
  /**
   * Animation ids: row 0 for map objects, row 1 for units and battle graphics.
   */
  protected byte[][] tileIds;
  int settingsRecordId;
  /**
   * Map viewport {left, top, right, bottom}. The bottom edge stops one cell short of the screen so
   * the status line fits under it.
   */
  private short[] viewBounds;
  /**
   * Shared scratch and view state. Entries 0 and 1 hold the result of tileToScreen, screenToTile
   * and offsetCell, and the next call overwrites them. Entries 2 to 5 are the visible column and
   * row range, 6 and 7 the scroll offset, 8 and 9 the map size in pixels, 10 and 11 the map size
   * in tiles.
   */
  protected short[] shortBuf;
  /**
   * Two-string buffer that formatItem fills with text and that message building reuses.
   */
  private String[] textBuf;
  /**
   * Every actor on the current level, spawned from tile data or added for legions.
   */
  protected Vector units;
  private int visibleColumns;
  private int pageSize;
  private short pendingItem;
  /**
   * Count of each of the ten items held but not equipped.
   */
  private short[] itemCounts;
  private Random random;
  private short[] rankThresholds;
  private int pageOffset;
  private int pageCursor;
  /**
   * Legion units read from a save, each {legion index or -1, x, y}. loadGame creates a unit for
   * each used entry.
   */
  private byte[][] armies;
  private short[] levelXp;
  /**
   * Rows of the battle skill list, each {skill id, hero id, third value}. The third value is the
   * rank in row 0 and the partner's slot in combined-skill rows.
   */
  private int[][] skillOptions;
  /**
   * Money per soldier, indexed by troop type.
   */
  private short[] costPerUnit;
  private Player music;
  private Sound selectSound;
  private Sound moveSound;
  private Sound captureSound;
  private Sound defeatSound;
  protected String[][] messages;
  private String recordStoreName = "hero1game";
  /**
   * Scratch value shared by several painters and loops.
   */
  private short tempValue;
  /**
   * Data tables 0 to 5, each filled by the screen the first time formatItem reads it.
   */
  private Vector[] tables;

  static
  {
    // No battle and no menu before play begins.
    phase = -1;
    menuState = -1;
  }

  public HeroGame(Screen screen, int levels)
  {
    this.cellSize = new byte[] { 24, 24 };
    // All redraw bits are set, so the first frame does a full rebuild.
    this.redrawFlags = 127;
    this.idle = true;
    this.savedCounters = new int[32];
    this.counters = new int[3];
    this.random = new Random();
    this.busy = false;
    this.activeSlot = 0;
    this.enemyCursor = 0;
    this.allyCursor = 0;
    this.listItems = new short[80];
    this.skillOptions = new int[3][3];
    this.pageSize = 7;
    this.visibleColumns = 4;
    this.pinnedColumns = 2;
    this.listCount = 0;
    this.columnCount = 0;
    this.columnWidth = 0;
    this.pageOffset = 0;
    this.scrollOffset = 0;
    this.pageCursor = 0;
    this.listLines = new String[0];
    this.heroes = new short[67][15];
    this.pickedHero = -1;
    this.recruitIds = new int[] { -1, -1, -1, -1, -1, -1 };
    this.legions = new byte[3][4];
    this.armies = new byte[][] { { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 } };
    this.stage = 0;
    // Each row lists member heroes, then the starting x and y tile; loadLevel reads the last two
    // entries as coordinates.
    this.startHeroes = new short[][] { { 33, 34, 36, 25, 15 }, { 14, 41, 21, 11 }, { 52, 22, 28 } };
    this.currentLegion = 0;
    this.itemCounts = new short[10];
    this.pendingItem = -1;
    this.tables = new Vector[6];
    //城市
    this.cities = new int[27][6];
    this.textBuf = new String[2];
    this.tempValue = 0;
    this.cityId = 0;
    this.faction = 0;
    this.targetX = 0;
    this.targetY = 0;
    // Slots start empty (hero -1, target -1), with both multipliers at 10, which means 1.0.
    this.playerSlots = new short[][] { { -1, 0, 0, -1, 0, 0, -1, -1, 0, 0, 10, 10, 0, 0, 0 }, { -1, 0, 0, -1, 0, 0, -1, -1, 0, 0, 10, 10, 0, 0, 0 }, { -1, 0, 0, -1, 0, 0, -1, -1, 0, 0, 10, 10, 0, 0, 0 } };
    this.enemySlots = new short[][] { { -1, 0, 0, -1, 0, 0, -1, -1, 0, 0, 10, 10, 0, 0, 0, -1 }, { -1, 0, 0, -1, 0, 0, -1, -1, 0, 0, 10, 10, 0, 0, 0, -1 }, { -1, 0, 0, -1, 0, 0, -1, -1, 0, 0, 10, 10, 0, 0, 0, -1 } };
    this.cannons = new short[] { -1, -1, 0, 0, 0, 0 };
    // Rows are indexed by the battle number of enterBattle.
    this.cityDefenders = new short[][] { { 42, 61 }, { 61, 62 }, { 65 }, { 2, 62 }, { 3, 4, 5 } };
    this.levelTiles = new int[][] { { 25, 18, 17039374, 25, 22, 33816590, 25, 21, 33947662 }, new int[0], { 22, 30, 84344846 } };
    this.pendingUnit = null;
    this.scriptedBattle = -1;
    // getSkillRank counts how many of these use counts a hero has reached.
    this.rankThresholds = new short[] { 2, 3, 5, 8, 13, 21, 34, 56, 89 };
    // Minimum experience for levels 0 to 5.
    this.levelXp = new short[] { 0, 300, 800, 1100, 1900, 3000 };
    this.costPerUnit = new short[] { 10, 20, 15 };
    this.popups = new short[][] { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
    this.sfxSelectData = new byte[] { 2, 74, 58, 64, 4, 0, 11, 30, -126, 48, 41, 2, 112, 0 };
    this.sfxMoveData = new byte[] { 2, 74, 58, 64, 4, 0, 21, 30, -126, 48, 41, 2, 80, 43, 2, 112, 45, 2, -80, 35, 0, 0 };
    this.sfxCaptureData = new byte[] { 2, 74, 58, 64, 4, 0, 17, 34, -126, 40, 48, -126, -52, 42, -62, 108, 34, -48, 0 };
    this.sfxDefeatData = new byte[] { 2, 74, 58, 64, 4, 0, 21, 30, -126, -80, 43, 2, -112, 41, 2, 112, 41, 2, 80, 35, 0, 0 };
    this.midiStream = null;
    this.settingsRecordId = 1;
    this.saveRecordId = -1;
    this.screen = screen;
    this.shortBuf = new short[12];
    this.tileIds = new byte[2][];
    this.viewBounds = new short[4];
    this.viewBounds[0] = 0;
    this.viewBounds[1] = 0;
    this.viewBounds[2] = Screen.screenWidth;
    // The viewport ends one cell above the screen bottom, where the legion status line is drawn.
    this.viewBounds[3] = (short)(Screen.screenHeight - this.cellSize[1]);
    // One visit array per level, created when that level is first entered.
    this.visited = new byte[levels][];
    this.units = new Vector();
    this.sprites = new Vector();
    this.random.setSeed(System.currentTimeMillis());
    for (int i = 0; i < this.tables.length; ++i)
      this.tables[i] = new Vector(1);
    // Settings are read first so that soundOn is known before the music may start.
    loadSettings();
    this.selectSound = new Sound(this.sfxSelectData, 1);
    this.moveSound = new Sound(this.sfxMoveData, 1);
    this.captureSound = new Sound(this.sfxCaptureData, 1);
    this.defeatSound = new Sound(this.sfxDefeatData, 1);
    try
    {
      // If the MIDI resource or player cannot be made, the exception is swallowed and play goes on
      // without music; later music calls each sit in their own try.
      this.midiStream = getClass().getResourceAsStream("/1.mid");
      this.music = Manager.createPlayer(this.midiStream, "audio/midi");
      if (this.soundOn)
        this.music.start();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Creates a map unit on tile (paramInt2, paramInt3) and appends it to units. paramInt1 is the
   * legion index plus one; a positive value picks animation tileIds[1][paramInt1-1] and its frame
   * flags, and 0 creates a unit without frames. The unit gets the first level's visit array.
   */
  final void addUnitAt(int paramInt1, int paramInt2, int paramInt3)
  {
    System.out.println(new StringBuffer().append("idObj:").append(paramInt1).toString());
    Sprite localSprite = new Sprite(this, 0, 0);
    int i = 0;
    int[][] arrayOfInt = null;
    if (paramInt1 > 0)
    {
      byte j = this.tileIds[1][(paramInt1 - 1)];
      i = this.screen.frameFlags[j];
      arrayOfInt = this.screen.animations[j];
    }
    localSprite.initialize(paramInt2, paramInt3, arrayOfInt, i, 0, this.visited[0]);
    this.units.addElement(localSprite);
  }

  /**
   * Commits the active slot's chosen skill. An enemy-targeted skill or a plain attack also
   * resolves its damage at once. It then returns false while any living hero still has no target
   * and can act; true means every hero has given orders, so the enemy turn can start.
   */
  final boolean isTurnOver()
  {
    // applySkill also runs for a plain attack (skill -1); its switch then changes nothing and the
    // use count stays put.
    applySkill(this.activeSlot, this.playerSlots[this.activeSlot][3], this.playerSlots[this.activeSlot][6]);
    // Table 3 column 6 is a skill's target kind: 0 an ally, 1 an enemy, anything else the hero
    // itself. Ally and self skills only change slot fields, so they deal no damage here.
    if ((formatItem(3, this.playerSlots[this.activeSlot][6], 6, 0, null, false) == 1 || this.playerSlots[this.activeSlot][6] == -1)
        && this.playerSlots[this.activeSlot][0] != -1)
      computeDamage(this.activeSlot, 0);
    for (int j = 0; j < this.playerSlots.length; ++j)
      if ((this.playerSlots[j][0] != -1) && (this.playerSlots[j][3] == -1) && (this.playerSlots[j][7] == 0))
        return false;
    return true;
  }

  /**
   * Returns false, changing nothing, while any living enemy is still animating (column 8 above 0).
   * Otherwise it ticks each living hero: a buff with turns left loses one, an expired buff resets
   * both multipliers to 10 and fixed damage to 0, the chosen skill clears, and the cannot-act and
   * cooldown counters drop by one toward 0.
   */
  final boolean advanceBattleTimers()
  {
    int i;
    for (i = 0; i < this.enemySlots.length; ++i)
      if ((this.enemySlots[i][0] != -1) && (this.enemySlots[i][8] > 0))
        return false;
    for (i = 0; i < this.playerSlots.length; ++i)
      if (this.playerSlots[i][0] != -1)
      {
        if (this.playerSlots[i][13] > 0)
        {
          --this.playerSlots[i][13];
        }
        else
        {
          this.playerSlots[i][10] = 10;
          this.playerSlots[i][11] = 10;
          this.playerSlots[i][12] = 0;
        }
        this.playerSlots[i][6] = -1;
        if (this.playerSlots[i][7] > 0)
          --this.playerSlots[i][7];
        if (this.playerSlots[i][14] > 0)
          --this.playerSlots[i][14];
      }
    return true;
  }

  /**
   * Called after an enemy slot empties. With no enemy left it plays the capture sound and enters
   * victory phase 8, whose handler waits 12 frames counted in counters[0].
   */
  final void checkEnemyWiped()
  {
    for (int i = 0; i < this.enemySlots.length; ++i)
      if (this.enemySlots[i][0] != -1)
        return;
    playCaptureSound();
    phase = 8;
    this.counters[0] = 0;
  }

  /**
   * Called after a player slot empties. With no hero left it stops every enemy animation, plays
   * the defeat sound and enters phase 7, which waits 12 frames before resolving the loss.
   */
  final void checkPlayerDefeat()
  {
    int i;
    for (i = 0; i < this.playerSlots.length; ++i)
      if (this.playerSlots[i][0] != -1)
        return;
    for (i = 0; i < this.enemySlots.length; ++i)
      this.enemySlots[i][8] = 0;
    playDefeatSound();
    phase = 7;
    this.counters[0] = 0;
  }

  /**
   * Win test used by updateFrame: true when every city whose money is above 0 has column 0 set.
   * Cities with money at 0 or below are not counted.
   */
  final boolean allCitiesControlled()
  {
    for (int i = 0; i < this.cities.length; ++i)
    {
      if ((this.cities[i][2] > 0) && (this.cities[i][0] == -1))
        return false;
    }
    return true;
  }

  /**
   * First active legion that still has two or more steps, meaning used < allowed - 1, or -1. With
   * 3 allowed, a legion that has used 1 qualifies and one that has used 2 does not.
   */
  final int findReadyLegion()
  {
    for (int i = 0; i < this.legions.length; ++i)
    {
      if ((this.legions[i][0] != -1) && (this.legions[i][2] < this.legions[i][3] - 1))
        return i;
    }
    return -1;
  }

  /**
   * Spends one step of the current legion and returns true while it still has another. Spending
   * the last step returns false and hands control on: to the next active legion in order if it has
   * two or more steps, else to the first legion from findReadyLegion, else the round ends. Each
   * hand-over names the new leader and recenters the view. With 3 steps allowed, calls at 0 and 1
   * used return true, and the third call hands over.
   */
  final boolean advanceLegionTurn()
  {
    int i;
    if (this.legions[this.currentLegion][2] < this.legions[this.currentLegion][3] - 1)
    {
      ++this.legions[this.currentLegion][2];
      return true;
    }
    // The last step is still counted, so hasMovesLeft becomes false for this legion.
    ++this.legions[this.currentLegion][2];
    if ((i = findNextLegion()) == -1)
    {
      this.screen.showMessage(this.screen.getLine(this.screen.texts[19], 10), null);
      endRound();
      centerOnActiveUnit(true);
    }
    else
    {
      this.currentLegion = i;
      // The next legion in order may have only its final step left; in that case a legion with
      // more steps is searched for instead.
      if (this.legions[this.currentLegion][2] < this.legions[this.currentLegion][3] - 1)
      {
        formatItem(2, this.legions[this.currentLegion][1], 0, 0, this.textBuf, false);
        this.screen.showMessage(new StringBuffer().append(this.textBuf[0]).append(this.screen.getLine(this.screen.texts[18], 2)).append(this.screen.getLine(this.screen.texts[19], 11)).toString(), null);
        centerOnActiveUnit(true);
      }
      else if ((i = findReadyLegion()) == -1)
      {
        this.screen.showMessage(this.screen.getLine(this.screen.texts[19], 10), null);
        endRound();
        centerOnActiveUnit(true);
      }
      else
      {
        this.currentLegion = i;
        formatItem(2, this.legions[this.currentLegion][1], 0, 0, this.textBuf, false);
        this.screen.showMessage(new StringBuffer().append(this.textBuf[0]).append(this.screen.getLine(this.screen.texts[18], 2)).append(this.screen.getLine(this.screen.texts[19], 11)).toString(), null);
        centerOnActiveUnit(true);
      }
    }
    return false;
  }

  /**
   * True while steps used is below steps allowed. Unlike findReadyLegion, this also counts the
   * final step.
   */
  final boolean hasMovesLeft()
  {
    if (this.legions[this.currentLegion][2] < this.legions[this.currentLegion][3])
      return true;
    return false;
  }

  /**
   * Ends the round once no active legion has two or more steps left, the same test findReadyLegion
   * uses.
   */
  final void checkRoundEnd()
  {
    for (int i = 0; i < this.legions.length; ++i)
      if ((this.legions[i][0] != -1) && (this.legions[i][2] < this.legions[i][3] - 1))
        return;
    this.screen.showMessage(this.screen.getLine(this.screen.texts[19], 10), null);
    endRound();
    centerOnActiveUnit(true);
  }

  /**
   * Puts heroId into the first empty slot of side 0 (player) or side 1 (enemy). When that side is
   * full, the hero is left out. Player heroes bring their current troops. Enemies also store the
   * id in column 15, and above level 2 get half again: 400 troops become 600. Both start with no
   * target.
   */
  final void placeUnit(int heroId, int side)
  {
    int i;
    if (side == 0)
    {
      for (i = 0; i < this.playerSlots.length; ++i)
      {
        if (this.playerSlots[i][0] == -1)
        {
          this.playerSlots[i][0] = (short)heroId;
          // Maximum and current troops both start at the hero's present troop count.
          this.playerSlots[i][2] = (this.playerSlots[i][1] = this.heroes[heroId][3]);
          this.playerSlots[i][3] = -1;
          break;
        }
      }
      return;
    }
    for (i = 0; i < this.enemySlots.length; ++i)
      if (this.enemySlots[i][0] == -1)
      {
        this.enemySlots[i][15] = (this.enemySlots[i][0] = (short)heroId);
        if (getLevelFromXp(this.heroes[heroId][1]) > 2)
          this.enemySlots[i][2] = (this.enemySlots[i][1] = (short)(this.heroes[heroId][3] + this.heroes[heroId][3] / 2));
        else
          this.enemySlots[i][2] = (this.enemySlots[i][1] = this.heroes[heroId][3]);
        this.enemySlots[i][3] = -1;
        return;
      }
  }

  /**
   * Removes the first unit whose behaviour equals currentLegion, which is that legion's map unit.
   */
  final void removeLegionUnit()
  {
    for (int i = 0; i < this.units.size(); ++i)
    {
      Sprite sprite;
      if ((sprite = (Sprite)this.units.elementAt(i)).getBehaviour() == this.currentLegion)
      {
        this.units.removeElementAt(i);
        return;
      }
    }
  }

  /**
   * Acts on the city menu choice. 0 opens the list of idle heroes to found a legion (menuState 5).
   * 1 opens legion commands when a legion is selected. 2 offers to hire the city's free heroes. 3
   * closes the menu. Other values, including -1, leave menuState unchanged.
   */
  final void handleCityMenu(int choice)
  {
    switch (choice)
    {
    case 0:
      menuState = 5;
      setListItems(this.screen.split(this.screen.texts[8]), 0);
      return;
    case 1:
      if (this.currentLegion != -1)
      {
        menuState = 9;
        return;
      }
      break;
    case 2:
      // List mode 6 fills recruitIds with the heroes the city can afford and the total fee.
      // menuState stays 4, so only recruitIds is used here.
      setListItems(this.screen.split(this.screen.texts[12]), 6);
      if (this.recruitIds[0] == -1)
      {
        this.screen.showMessage(this.screen.getLine(this.screen.texts[19], 13), null);
        return;
      }
      this.textBuf[1] = this.screen.getLine(this.screen.texts[19], 14);
      // Builds one prompt: the intro line, each hero name followed by a comma, then the fee line
      // with the total put in.
      for (int i = 0; i < this.recruitIds.length - 1; ++i)
      {
        if (this.recruitIds[i] != -1)
        {
          formatItem(2, this.recruitIds[i], 0, 0, this.textBuf, false);
          this.textBuf[1] = new StringBuffer().append(this.textBuf[1]).append(this.textBuf[0]).append(",").toString();
        }
      }
      this.textBuf[0] = this.screen.getLine(this.screen.texts[19], 15);
      String[] args = { new StringBuffer().append("").append(this.recruitIds[(this.recruitIds.length - 1)]).toString() };
      this.textBuf[0] = this.screen.format(this.textBuf[0], args);
      this.textBuf[1] = new StringBuffer().append(this.textBuf[1]).append(this.textBuf[0]).toString();
      if (this.screen.confirm(this.textBuf[1]))
      {
        // Hired heroes join the player (column 0 set to their id, joinable flag 1), and the city
        // pays the whole fee from its money.
        for (int i = 0; i < this.recruitIds.length - 1; ++i)
          if (this.recruitIds[i] != -1)
          {
            this.heroes[this.recruitIds[i]][0] = (short)this.recruitIds[i];
            this.heroes[this.recruitIds[i]][11] = 1;
            this.recruitIds[i] = -1;
          }
        this.cities[this.cityId][2] -= this.recruitIds[(this.recruitIds.length - 1)];
      }
      return;
    case 3:
      menuState = -1;
      break;
    default:
      break;
    }
  }

  /**
   * Legion command menu: 0 adds heroes (menuState 10), 1 removes heroes (11), 2 opens the troops
   * dialog (7), and 3 or -1 return to the city menu.
   */
  final void handleCommandKey(int choice)
  {
    switch (choice)
    {
    case 3:
    case -1:
      menuState = 4;
      break;
    case 0:
      menuState = 10;
      setListItems(this.screen.split(this.screen.texts[8]), 0);
      return;
    case 1:
      menuState = 11;
      setListItems(this.screen.split(this.screen.texts[8]), 0);
      return;
    case 2:
      menuState = 7;
      setListItems(this.screen.split(this.screen.texts[22]), 0);
      return;
    default:
      break;
    }
  }

  /**
   * Battle key handler, branched on phase. The confirm keys are -6, -5 and KEY_NUM5 (53). -2 or
   * KEY_NUM8 moves to the next entry, and -1 or KEY_NUM2 to the previous one. A cursor move calls
   * the handler again with the same key until it lands on a usable slot. Other code also calls it
   * with -2 to pick the next hero that can act.
   */
  final void handleBattleKey(int key)
  {
    int i;
    switch (phase)
    {
    case 0:
      // Command menu: cancel returns to hero selection, 0 attacks (enemy targeting, phase 3), 1
      // opens the skill list (phase 4), 2 retreats.
      switch (this.screen.showMenu(this.screen.split(this.screen.texts[20]), 3, -1, -1, false))
      {
      case -1:
        phase = 1;
        break;
      case 0:
        phase = 3;
        break;
      case 1:
        phase = 4;
        setListItems(this.screen.split(this.screen.texts[21]), 5);
        break;
      case 2:
        // Retreat is refused in scripted battles, where cityId is -1. Otherwise each surviving
        // hero keeps the troops it has now, and the battle screen closes.
        if (this.cityId == -1)
        {
          this.screen.showMessage(this.screen.getLine(this.screen.texts[18], 9), null);
          break;
        }
        phase = -1;
        menuState = -1;
        for (i = 0; i < this.playerSlots.length; ++i)
          if (this.playerSlots[i][0] != -1)
            this.heroes[this.playerSlots[i][0]][3] = this.playerSlots[i][2];
        break;
      default:
        break;
      }
      return;
    case 1:
      switch (key)
      {
      case -6:
      case -5:
      case 53:
        // The command menu opens only when no hero is still animating.
        for (i = 0; i < this.playerSlots.length; ++i)
        {
          if (this.playerSlots[i][8] > 0)
            return;
        }
        phase = 0;
        break;
      case -2:
      case 56:
        if (this.activeSlot < this.playerSlots.length - 1)
          ++this.activeSlot;
        else
          this.activeSlot = 0;
        // Stops on a slot that is alive, has no target yet and can act; otherwise it steps again.
        if ((this.playerSlots[this.activeSlot][3] == -1) && (this.playerSlots[this.activeSlot][0] != -1) && (this.playerSlots[this.activeSlot][7] <= 0))
          break;
        handleBattleKey(-2);
        break;
      case -1:
      case 50:
        if (this.activeSlot > 0)
          --this.activeSlot;
        else
          this.activeSlot = (this.playerSlots.length - 1);
        if ((this.playerSlots[this.activeSlot][3] == -1) && (this.playerSlots[this.activeSlot][0] != -1) && (this.playerSlots[this.activeSlot][7] <= 0))
          break;
        handleBattleKey(-1);
        break;
      default:
        break;
      }
      return;
    case 2:
      switch (key)
      {
      case -6:
      case -5:
      case 53:
        // A combined skill (id above 15) also uses up the partner's turn. The -9 in the partner's
        // target column makes isTurnOver count it as done.
        if (this.playerSlots[this.activeSlot][6] > 15)
        {
          int j = this.pageCursor + this.pageOffset;
          int k = this.skillOptions[j][2];
          this.playerSlots[k][3] = -9;
        }
        // Starts the attack animation; updateBattle runs column 8 from 1 to 8 and then back to 0.
        this.playerSlots[this.activeSlot][8] = 1;
        this.playerSlots[this.activeSlot][3] = (short)this.allyCursor;
        // If heroes still need orders, control returns to selection on the next usable hero.
        // Otherwise phase 5 starts the enemy turn after its delay.
        if (!isTurnOver())
        {
          phase = 1;
          handleBattleKey(-2);
          break;
        }
        phase = 5;
        this.counters[0] = 0;
        break;
      case -2:
      case 56:
        if (this.allyCursor < this.playerSlots.length - 1)
          ++this.allyCursor;
        else
          this.allyCursor = 0;
        // An empty slot cannot be targeted, so the cursor steps on.
        if (this.playerSlots[this.allyCursor][0] == -1)
          handleBattleKey(-2);
        break;
      case -1:
      case 50:
        if (this.allyCursor > 0)
          --this.allyCursor;
        else
          this.allyCursor = (this.playerSlots.length - 1);
        if (this.playerSlots[this.allyCursor][0] == -1)
          handleBattleKey(-1);
        break;
      default:
        break;
      }
      return;
    case 3:
      switch (key)
      {
      case -6:
      case -5:
      case 53:
        phase = 1;
        this.playerSlots[this.activeSlot][3] = (short)this.enemyCursor;
        if (this.playerSlots[this.activeSlot][6] > 15)
        {
          int j = this.pageCursor + this.pageOffset;
          int k = this.skillOptions[j][2];
          this.playerSlots[k][3] = -9;
        }
        this.playerSlots[this.activeSlot][8] = 1;
        playSelectSound();
        if (!isTurnOver())
        {
          handleBattleKey(-2);
          return;
        }
        // A plain attack resolved inside isTurnOver can wipe out the enemy and set phase 8; that
        // result is kept.
        if (phase != 8)
          phase = 5;
        this.counters[0] = 0;
        return;
      case -2:
      case 56:
        if (this.enemyCursor < this.enemySlots.length - 1)
          ++this.enemyCursor;
        else
          this.enemyCursor = 0;
        if (this.enemySlots[this.enemyCursor][0] == -1)
          handleBattleKey(-2);
        return;
      case -1:
      case 50:
        if (this.enemyCursor > 0)
          --this.enemyCursor;
        else
          this.enemyCursor = (this.enemySlots.length - 1);
        if (this.enemySlots[this.enemyCursor][0] == -1)
          handleBattleKey(-1);
        return;
      default:
        return;
      }
    case 4:
      switch (key)
      {
      case -7:
        phase = 0;
        break;
      case -6:
      case -5:
      case 53:
      {
        // Skill uses per battle are capped at a tenth of stat 7 plus its item bonus: 45 allows 4
        // uses.
        if (this.playerSlots[this.activeSlot][9] >= (this.heroes[this.playerSlots[this.activeSlot][0]][7] + getEquipBonus(this.playerSlots[this.activeSlot][0], 7)) / 10)
        {
          System.out.println("maxSkill");
          this.screen.showMessage(this.screen.getLine(this.screen.texts[19], 16), null);
          return;
        }
        if (this.playerSlots[this.activeSlot][14] > 0)
        {
          System.out.println("Skillfreeze");
          this.screen.showMessage(this.screen.getLine(this.screen.texts[19], 17), null);
          return;
        }
        if (this.playerSlots[this.activeSlot][14] > 0)
          --this.playerSlots[this.activeSlot][14];
        int j = this.pageCursor + this.pageOffset;
        // Skill 7 cannot be used against faction 0, nor skill 5 against faction 1.
        if ((this.skillOptions[j][0] == 7 && this.faction == 0) || (this.skillOptions[j][0] == 5 && this.faction == 1))
        {
          this.screen.showMessage(this.screen.getLine(this.screen.texts[19], 26), null);
          return;
        }
        this.playerSlots[this.activeSlot][9]++;
        this.playerSlots[this.activeSlot][6] = (short)this.skillOptions[j][0];
        // The skill's target kind picks the next phase: ally targeting, enemy targeting, or, for
        // self skills, an immediate commit.
        if ((i = formatItem(3, this.playerSlots[this.activeSlot][6], 6, 0, null, false)) == 0)
        {
          phase = 2;
          this.allyCursor = this.activeSlot;
          break;
        }
        if (i == 1)
        {
          phase = 3;
          break;
        }
        phase = 1;
        this.playerSlots[this.activeSlot][3] = (short)this.enemyCursor;
        if (this.playerSlots[this.activeSlot][6] > 15)
        {
          int k = this.pageCursor + this.pageOffset;
          int l = this.skillOptions[k][2];
          this.playerSlots[l][3] = -9;
        }
        this.playerSlots[this.activeSlot][8] = 1;
        // For a self skill, the target ends up as the hero's own slot.
        this.playerSlots[this.activeSlot][3] = (short)this.activeSlot;
        playMoveSound();
        if (!isTurnOver())
        {
          handleBattleKey(-2);
          break;
        }
        phase = 5;
        this.counters[0] = 0;
        break;
      }
      case -2:
      case -1:
      case 50:
      case 56:
        // Up and down move the cursor through the skill list.
        scrollList(key);
        break;
      default:
        break;
      }
      return;
    // Keys are ignored while the enemy turn plays out.
    case 5:
      return;
    case 6:
      return;
    default:
      break;
    }
  }

  /**
   * Key handler for every screen except the map, chosen by menuState. In list screens the key
   * first moves the cursor through scrollList. Then -7 goes back and -6 acts on the row at
   * pageOffset + pageCursor, where -1 marks an empty row.
   */
  final void handleStateKey(int paramInt)
  {
    switch (menuState)
    {
    case 0:
      // The options menu has two texts, and soundOn picks which one is shown.
      handleOptionKey(this.screen.showMenu(this.soundOn ? this.screen.split(this.screen.texts[9]) : this.screen.split(this.screen.texts[1]), 6, -1, -1, true));
      return;
    case 1:
      scrollList(paramInt);
      if (paramInt == -7)
      {
        menuState = 0;
        return;
      }
      if (paramInt == -6)
        return;
      break;
    case 2:
      scrollList(paramInt);
      if (paramInt == -7)
      {
        menuState = 0;
        return;
      }
      if (paramInt == -6)
      {
        // Choosing an item opens the hero list to pick who wears it, with the sideways scroll set
        // to column 4.
        this.pendingItem = this.listItems[(this.pageOffset + this.pageCursor)];
        if (this.pendingItem != -1)
        {
          menuState = 12;
          setListItems(this.screen.split(this.screen.texts[8]), 0);
          this.scrollOffset = 4;
        }
        return;
      }
      break;
    case 3:
      scrollList(paramInt);
      if (paramInt == -7)
      {
        menuState = 0;
        return;
      }
      if (paramInt == -6)
      {
        // Only when the list is scrolled to column 9, the equipped item, does confirm open the
        // item chooser for the selected hero.
        if (this.scrollOffset == 9)
        {
          this.pickedHero = this.listItems[(this.pageOffset + this.pageCursor)];
          if (this.pickedHero != -1)
          {
            menuState = 13;
            setListItems(this.screen.split(this.screen.texts[13]), 1);
          }
        }
        return;
      }
      break;
    case 4:
      handleCityMenu(this.screen.showMenu(this.screen.split(this.screen.texts[10]), 4, -1, -1, false));
      return;
    case 5:
      scrollList(paramInt);
      if (paramInt == -7)
      {
        menuState = 4;
        return;
      }
      if (paramInt == -6)
      {
        // At most three legions: founding a fourth is refused before recruitHero runs.
        if (countActiveLegions() > 2)
        {
          this.screen.showMessage(this.screen.getLine(this.screen.texts[19], 27), null);
          return;
        }
        if (this.listItems[(this.pageOffset + this.pageCursor)] != -1)
        {
          // A hero with no troops cannot lead a new legion.
          if (this.heroes[this.listItems[(this.pageOffset + this.pageCursor)]][3] == 0)
          {
            this.screen.showMessage(this.screen.getLine(this.screen.texts[19], 37), null);
            return;
          }
          recruitHero();
          menuState = 4;
        }
        return;
      }
      break;
    case 6:
      scrollList(paramInt);
      if (paramInt == -7)
      {
        menuState = 4;
        return;
      }
      if (paramInt == -6)
      {
        short s;
        // Disbands legion s: its members leave it (column 10 set to -1), the entry is freed, and
        // units with that behaviour are removed.
        if ((s = this.listItems[(this.pageOffset + this.pageCursor)]) != -1)
        {
          for (int j = 0; j < this.heroes.length; ++j)
          {
            if ((this.heroes[j][0] != -1) && (this.heroes[j][10] == this.legions[s][1]))
              this.heroes[j][10] = -1;
          }
          this.legions[s][0] = -1;
          for (int j = 0; j < this.units.size(); ++j)
            if (((Sprite)this.units.elementAt(j)).getBehaviour() == s)
              this.units.removeElementAt(j);
        }
        setListItems(this.screen.split(this.screen.texts[8]), 3);
        return;
      }
      break;
    case 7:
      scrollList(paramInt);
      switch (paramInt)
      {
      case -7:
        menuState = 9;
        break;
      case -6:
      {
        short s = this.listItems[(this.pageOffset + this.pageCursor)];
        formatItem(1, getLevelFromXp(this.heroes[s][1]), 1, 0, this.textBuf, false);
        // On confirm, the pending additions are paid for: the troop pool loses the count, and the
        // money loses count times the troop type's unit cost.
        int cost = getPendingTroops();
        this.cities[this.cityId][3] -= cost;
        this.cities[this.cityId][2] -= cost * this.costPerUnit[getCityTroopType()];
        // After paying, every member's troops become the count set in the dialog.
        for (int j = 0; j < this.heroes.length; ++j)
        {
          if (this.heroes[j][10] == this.legions[this.currentLegion][1])
            this.heroes[j][3] = this.heroes[j][14];
        }
        menuState = 9;
        break;
      }
      case -4:
      case 54:
      {
        short s = this.listItems[(this.pageOffset + this.pageCursor)];
        // maxSteps holds the troop capacity for the hero's level, from table 1 column 1.
        short maxSteps = (short)formatItem(1, getLevelFromXp(this.heroes[s][1]), 1, 0, this.textBuf, false);
        int cost = getPendingTroops();
        // The city must keep at least one soldier in its pool after the soldiers already pending.
        if (this.cities[this.cityId][3] - cost < 1)
        {
          this.screen.showMessage(this.screen.getLine(this.screen.texts[19], 9), null);
          break;
        }
        // Switching the hero to the city's troop type, once confirmed, drops the hero's troops and
        // pending count to 0.
        if (this.heroes[s][2] != getCityTroopType())
        {
          if (this.screen.confirm(this.screen.getLine(this.screen.texts[19], 8)))
          {
            this.heroes[s][2] = getCityTroopType();
            this.heroes[s][14] = 0;
            this.heroes[s][3] = 0;
          }
          break;
        }
        int pending = getPendingTroops();
        // Adds one soldier while below capacity and while the money exceeds the cost of all
        // pending soldiers plus this one. With cost 10 and 4 pending, money must be above 50.
        if ((this.heroes[s][14] < maxSteps) && (this.cities[this.cityId][2] > (pending + 1) * this.costPerUnit[getCityTroopType()]))
          this.heroes[s][14]++;
        break;
      }
      case -3:
      case 52:
      {
        short s = this.listItems[(this.pageOffset + this.pageCursor)];
        // Takes one pending soldier away; the count stops at 0.
        if (this.heroes[s][14] > 0)
          this.heroes[s][14]--;
        break;
      }
      case 48:
      {
        short s = this.listItems[(this.pageOffset + this.pageCursor)];
        // KEY_NUM0 clears the pending count after the player confirms.
        if (this.screen.confirm(this.screen.getLine(this.screen.texts[18], 4)))
          this.heroes[s][14] = 0;
        break;
      }
      case 57:
      {
        // KEY_NUM9 fills the hero to capacity in one go, within the pool and the money, and pays
        // at once.
        short s = this.listItems[(this.pageOffset + this.pageCursor)];
        short maxSteps = (short)formatItem(1, getLevelFromXp(this.heroes[s][1]), 1, 0, this.textBuf, false);
        if (this.screen.confirm(this.screen.getLine(this.screen.texts[18], 5)))
        {
          if (this.heroes[s][2] != getCityTroopType())
          {
            if (!this.screen.confirm(this.screen.getLine(this.screen.texts[19], 8)))
              break;
            this.heroes[s][2] = getCityTroopType();
            this.heroes[s][14] = 0;
            this.heroes[s][3] = 0;
          }
          int cost = getPendingTroops();
          int own = Math.max(0, this.heroes[s][14] - this.heroes[s][3]);
          int exceed;
          // Fill to the limit, leaving the pool and the money that the pending additions need.
          // Example: cap 500, 300 troops, pool 150, money 2000 at cost 10, nothing pending. That
          // gives min(150, 200) = 150, then min(150, 200) = 150.
          if (this.cities[this.cityId][3] - cost > maxSteps - this.heroes[s][14])
            exceed = maxSteps - this.heroes[s][14];
          else
            exceed = this.cities[this.cityId][3] - cost;
          if (this.cities[this.cityId][2] / this.costPerUnit[getCityTroopType()] - cost < exceed)
            exceed = this.cities[this.cityId][2] / this.costPerUnit[getCityTroopType()] - cost;
          // The hero's own pending troops are stored now, so they are paid now.
          this.heroes[s][3] = (this.heroes[s][14] += exceed);
          this.cities[this.cityId][3] -= exceed + own;
          this.cities[this.cityId][2] -= this.costPerUnit[getCityTroopType()] * (exceed + own);
        }
        break;
      }
      default:
        break;
      }
      return;
    case 8:
      scrollList(paramInt);
      if (paramInt == -7)
      {
        menuState = 4;
        return;
      }
      if (paramInt == -6)
        return;
      break;
    case 9:
      // Legion command menu; the chosen entry goes to handleCommandKey.
      handleCommandKey(this.screen.showMenu(this.screen.split(this.screen.texts[11]), 4, -1, -1, true));
      return;
    case 10:
      scrollList(paramInt);
      if (paramInt == -7)
      {
        menuState = 9;
        setListItems(this.screen.split(this.screen.texts[8]), 3);
        return;
      }
      if (paramInt == -6)
      {
        short s;
        // Adding a hero: the row must hold a hero, and a legion that already has three members
        // refuses.
        if ((s = this.listItems[(this.pageCursor + this.pageOffset)]) == -1)
          return;
        if (countLegionHeroes() > 2)
        {
          this.screen.showMessage(this.screen.getLine(this.screen.texts[19], 7), null);
          return;
        }
        // With no legion selected, this hero founds one in the first free entry and becomes its
        // leader.
        if (this.currentLegion == -1)
        {
          this.currentLegion = findFreeLegion();
          this.legions[this.currentLegion][0] = (byte)this.currentLegion;
          this.legions[this.currentLegion][1] = (byte)s;
        }
        this.heroes[s][10] = (short)this.legions[this.currentLegion][1];
        formatItem(2, s, 0, 0, this.textBuf, false);
        this.screen.showMessage(new StringBuffer().append("[").append(this.textBuf[0]).append("]").append(this.screen.getLine(this.screen.texts[19], 2)).toString(), null);
        setListItems(this.screen.split(this.screen.texts[8]), 0);
        return;
      }
      break;
    case 11:
      scrollList(paramInt);
      if (paramInt == -7)
      {
        menuState = 9;
        setListItems(this.screen.split(this.screen.texts[8]), 3);
        return;
      }
      if (paramInt == -6)
      {
        short s;
        // The first hero of the stage's starting legion cannot be removed.
        if ((s = this.listItems[(this.pageCursor + this.pageOffset)]) == this.startHeroes[this.stage][0])
        {
          this.screen.showMessage(this.screen.getLine(this.screen.texts[19], 6), null);
          return;
        }
        if (s != -1)
        {
          // The removed hero stays behind in the current city.
          this.heroes[s][10] = -1;
          this.heroes[s][13] = (short)this.cityId;
          formatItem(2, s, 0, 0, this.textBuf, false);
          this.screen.showMessage(new StringBuffer().append("[").append(this.textBuf[0]).append("]").append(this.screen.getLine(this.screen.texts[19], 1)).toString(), null);
          setListItems(this.screen.split(this.screen.texts[8]), 0);
          // An emptied legion is disbanded: its unit is removed, control passes to the next
          // legion, and the round ends if no legion has two or more steps.
          if (countLegionHeroes() == 0)
          {
            formatItem(2, this.legions[this.currentLegion][1], 0, 0, this.textBuf, false);
            this.screen.showMessage(new StringBuffer().append(this.textBuf[0]).append(this.screen.getLine(this.screen.texts[19], 5)).toString(), null);
            this.legions[this.currentLegion][0] = -1;
            removeLegionUnit();
            int j = findNextLegion();
            this.currentLegion = -1;
            menuState = -1;
            this.currentLegion = j;
            checkRoundEnd();
            centerOnActiveUnit(true);
            return;
          }
          // When the leader leaves, the lowest-id remaining member becomes leader, and every
          // member's column 10 is changed to that id.
          if (this.legions[this.currentLegion][1] == s)
          {
            int j = -1;
            for (int k = 0; k < this.heroes.length; ++k)
            {
              if ((this.heroes[k][0] != -1) && (this.heroes[k][10] == s))
              {
                if (j == -1)
                {
                  j = k;
                  this.legions[this.currentLegion][1] = (byte)k;
                }
                this.heroes[k][10] = (short)j;
              }
            }
          }
        }
      }
      break;
    case 12:
      scrollList(paramInt);
      if (paramInt == -7)
      {
        menuState = 2;
        setListItems(this.screen.split(this.screen.texts[13]), 1);
        return;
      }
      if (paramInt == -6)
      {
        short s;
        if ((s = this.listItems[(this.pageOffset + this.pageCursor)]) != -1)
        {
          formatItem(5, this.pendingItem, 0, 0, this.textBuf, false);
          if (this.screen.confirm(this.screen.getLine(new StringBuffer().append(this.screen.texts[19]).append(this.textBuf[0]).toString(), 12)))
          {
            // An item the hero already wears goes back into stock before the new one is taken out.
            if (this.heroes[s][9] == -1)
            {
              this.heroes[s][9] = this.pendingItem;
              this.itemCounts[this.pendingItem]--;
            }
            else
            {
              this.itemCounts[this.heroes[s][9]]++;
              this.heroes[s][9] = this.pendingItem;
              this.itemCounts[this.pendingItem]--;
            }
            menuState = 2;
            setListItems(this.screen.split(this.screen.texts[13]), 1);
          }
        }
        return;
      }
      break;
    case 13:
      scrollList(paramInt);
      if (paramInt == -7)
      {
        menuState = 3;
        setListItems(this.screen.split(this.screen.texts[8]), 0);
        return;
      }
      if (paramInt == -6)
      {
        this.pendingItem = this.listItems[(this.pageOffset + this.pageCursor)];
        if (this.pendingItem != -1)
        {
          formatItem(5, this.pendingItem, 0, 0, this.textBuf, false);
          if (this.screen.confirm(this.screen.getLine(new StringBuffer().append(this.screen.texts[19]).append(this.textBuf[0]).toString(), 12)))
          {
            if (this.heroes[this.pickedHero][9] == -1)
            {
              this.heroes[this.pickedHero][9] = this.pendingItem;
              this.itemCounts[this.pendingItem]--;
            }
            else
            {
              this.itemCounts[this.heroes[this.pickedHero][9]]++;
              this.heroes[this.pickedHero][9] = this.pendingItem;
              this.itemCounts[this.pendingItem]--;
            }
            menuState = 3;
            setListItems(this.screen.split(this.screen.texts[8]), 0);
            // Returning to the hero list at column 9 keeps the item chooser ready for the next
            // confirm.
            this.scrollOffset = 9;
          }
        }
        return;
      }
      break;
    case 14:
      // Battle keys are handled, then a repaint is requested for the next frame.
      handleBattleKey(paramInt);
      this.screen.requestRepaint();
      return;
    default:
      break;
    }
  }

  /**
   * Moves the list cursor. -4 or KEY_NUM6 scrolls columns forward and -3 or KEY_NUM4 back. -2 or
   * KEY_NUM8 moves down a row and -1 or KEY_NUM2 up. Rows move the cursor within the page and
   * scroll the page only at its edge. Down past the last row wraps to the top, while up stops at
   * the first. With 10 rows and a page of 7, cursor 6 goes to offsets 1, 2, 3, then back to offset
   * 0, cursor 0.
   */
  final void scrollList(int key)
  {
    // Key 0 means no key, so nothing changes and no repaint is asked for.
    if (key == 0)
      return;

    switch (key)
    {
    case -4:
    case 54:
      // Horizontal scroll keeps scrollOffset between pinnedColumns and listLines.length -
      // visibleColumns + pinnedColumns, so the last page of columns is always full.
      if (this.scrollOffset < this.listLines.length - this.visibleColumns + this.pinnedColumns)
        this.scrollOffset += 1;
      break;
    case -3:
    case 52:
      // Columns before pinnedColumns are fixed and never scroll.
      if (this.scrollOffset > this.pinnedColumns)
        this.scrollOffset -= 1;
      break;
    case -2:
    case 56:
      if (this.pageCursor + 1 < this.pageSize)
        this.pageCursor += 1;
      else if (this.pageOffset + this.pageSize < this.listCount)
        this.pageOffset += 1;
      else
        this.pageOffset = (this.pageCursor = 0);
      break;
    case -1:
    case 50:
      if (this.pageCursor > 0)
        this.pageCursor -= 1;
      else if (this.pageOffset > 0)
        this.pageOffset -= 1;
      break;
    }

    this.screen.requestRepaint();
  }

  /**
   * Options menu: -1 closes it, 0 city list, 1 hero list, 2 item list, 3 toggles sound, 4 saves
   * and reports the result, 5 saves after asking and goes back to the main screen.
   */
  final void handleOptionKey(int choice)
  {
    switch (choice)
    {
    case -1:
      menuState = -1;
      break;
    case 0:
      menuState = 1;
      setListItems(this.screen.split(this.screen.texts[12]), 2);
      return;
    case 1:
      menuState = 3;
      setListItems(this.screen.split(this.screen.texts[8]), 0);
      return;
    case 2:
      menuState = 2;
      setListItems(this.screen.split(this.screen.texts[13]), 1);
      return;
    case 3:
      // Turning sound off stops the music now. Turning it on leaves the restart to updateBattle,
      // which starts the music on the next map frame.
      this.soundOn = (!this.soundOn);
      if (this.soundOn)
        break;
      try
      {
        this.music.stop();
      }
      catch (Exception e)
      {
      }
      return;
    case 4:
      this.screen.showMessage(this.screen.getText(4, saveGame(0) ? 4 : 5), null);
      return;
    case 5:
      // The main screen is shown whether or not saving worked.
      if (saveAndExit(true))
        menuState = -1;
      returnToMenu();
      return;
    default:
      break;
    }
  }

  /**
   * Applies skill paramInt3, used by player slot paramInt1, to target paramInt2, which is a player
   * or enemy slot as the skill needs. Strength grows with the user's rank from getSkillRank. Buff
   * skills write column 12 (fixed damage) and 13 (turns), and cooldown skills set column 14 to 3
   * turns.
   */
  final void applySkill(int paramInt1, int paramInt2, int paramInt3)
  {
    short i = this.playerSlots[paramInt1][0];
    // Rank comes from the user's use count before this use is added.
    int j = getSkillRank(this.heroes[i][12]);
    int k;
    switch (paramInt3)
    {
    case 0:
      // Adds the target's full maximum plus 20 per rank, then clamps, so the target always ends at
      // its maximum.
      this.playerSlots[paramInt2][2] += this.playerSlots[paramInt2][1] + j * 20;
      if (this.playerSlots[paramInt2][2] > this.playerSlots[paramInt2][1])
        this.playerSlots[paramInt2][2] = this.playerSlots[paramInt2][1];
      break;
    case 1:
      // Chance rises with rank: rank 1 works on rolls 81 to 99 (19 in 100), rank 2 on rolls 71 to
      // 99.
      if (Math.abs(this.random.nextInt() % 100) > 100 - (20 + 10 * (j - 1)))
        this.playerSlots[paramInt2][7] = -1;
      break;
    case 2:
      // Raises the user's own defence multiplier: rank 1 gives 12 (1.2 times), and each further
      // rank adds 4.
      this.playerSlots[paramInt1][11] = ((short)(12 + 4 * (j - 1)));
      break;
    case 3:
      // Every other living ally gets the same value as its attack multiplier.
      for (k = 0; k < this.playerSlots.length; ++k)
      {
        if ((k != paramInt1) && (this.playerSlots[k][0] != -1))
          this.playerSlots[k][10] = ((short)(12 + 4 * (j - 1)));
      }
      break;
    case 4:
      // The enemy target cannot act for rank + 1 enemy turns.
      this.enemySlots[paramInt2][7] = ((short)(j + 1));
      break;
    case 5:
      // Fixed damage of 20 per rank, lasting rank turns: rank 3 deals 60 for 3 turns.
      this.playerSlots[paramInt1][12] = ((short)(20 * j));
      this.playerSlots[paramInt1][13] = ((short)j);
      break;
    case 6:
    case 7:
    case 8:
      // Fixed damage of 30 per rank for one turn.
      this.playerSlots[paramInt1][12] = ((short)(30 * j));
      this.playerSlots[paramInt1][13] = 1;
      break;
    case 10:
      // Skills 10, 12 and 20 to 22 only start the cooldown here; computeDamage applies their
      // effect.
      this.playerSlots[paramInt1][14] = 3;
      break;
    case 11:
      this.playerSlots[paramInt1][14] = 3;
      // On rolls 81 to 99 the enemy also cannot act for 1 or 2 turns.
      if (Math.abs(this.random.nextInt()) % 100 > 80)
        this.enemySlots[paramInt2][7] = ((short)(1 + Math.abs(this.random.nextInt()) % 2));
      break;
    case 12:
      this.playerSlots[paramInt1][14] = 3;
      break;
    case 13:
      this.playerSlots[paramInt1][14] = 3;
      // Damage is three times the gap between the two heroes' stat 6: 50 against 35 gives 45.
      this.playerSlots[paramInt1][12] = ((short)(3 * Math.abs(this.heroes[this.playerSlots[paramInt1][0]][6] - this.heroes[this.enemySlots[paramInt2][0]][6])));
      this.playerSlots[paramInt1][13] = 1;
      break;
    case 14:
      this.playerSlots[paramInt1][14] = 3;
      this.playerSlots[paramInt1][12] = this.heroes[this.playerSlots[paramInt1][0]][6];
      this.playerSlots[paramInt1][13] = 1;
      this.enemySlots[paramInt2][7] = 1;
      break;
    case 15:
      this.playerSlots[paramInt1][14] = 3;
      // Damage equals the user's own current troops.
      this.playerSlots[paramInt1][12] = this.playerSlots[paramInt1][2];
      this.playerSlots[paramInt1][13] = 1;
      break;
    case 16:
      for (k = 0; k < this.playerSlots.length; ++k)
      {
        if (this.playerSlots[k][0] == -1)
          continue;
        // Every living ally gains 100 troops, up to its maximum, and a defence multiplier of 2.0.
        this.playerSlots[k][2] += 100;
        if (this.playerSlots[k][1] < this.playerSlots[k][2])
          this.playerSlots[k][2] = this.playerSlots[k][1];
        this.playerSlots[k][11] = 20;
      }
      break;
    case 17:
      for (k = 0; k < this.playerSlots.length; ++k)
      {
        if (this.playerSlots[k][0] == -1)
          continue;
        // Both multipliers become 2.0 for every living ally.
        this.playerSlots[k][10] = 20;
        this.playerSlots[k][11] = 20;
      }
      break;
    case 19:
      this.playerSlots[paramInt1][12] = 150;
      break;
    case 20:
      this.playerSlots[paramInt1][14] = 3;
      break;
    case 21:
      this.playerSlots[paramInt1][14] = 3;
      break;
    case 22:
      this.playerSlots[paramInt1][14] = 3;
      break;
    default:
      break;
    }
    // Skill -1 means a plain attack. Only real skills raise the hero's use count, which feeds
    // getSkillRank ranks.
    if (paramInt3 != -1)
      this.heroes[i][12] += 1;
  }

  /**
   * Draws the frame for the current mode. It draws nothing while busy and only the hero picker in
   * mode 5. Otherwise it draws the map under the menus that sit over it, then the current legion's
   * status line, then the menuState screen.
   */
  final void paintHud(Graphics g)
  {
    if (this.busy)
      return;

    if (packedStat(0, 0, false) == 5)
    {
      paintHeroPicker(g);
      return;
    }

    // The map is drawn only for the map itself and for the menus drawn over it; list screens cover
    // the whole view.
    if ((menuState == 0) || (menuState == 4) || (menuState == 9) || (menuState == -1))
    {
      paintMapBackground(g);
      paintMapObjects(g);
    }

    if ((menuState != 14) && (this.currentLegion != -1))
    {
      formatItem(2, this.legions[this.currentLegion][1], 0, 0, this.textBuf, false);
      Screen.drawShadowText(new StringBuffer().append(this.textBuf[0]).append(this.screen.getLine(this.screen.texts[18], 2)).toString(), 16, this.viewBounds[3] + 6, g, 16777215, 0);
      // Steps left out of steps allowed: 3 allowed with 1 used shows 2/3.
      Screen.drawShadowText(new StringBuffer().append(this.screen.getLine(this.screen.texts[19], 28)).append(Integer.toString(this.legions[this.currentLegion][3] - this.legions[this.currentLegion][2])).append("/").append(Integer.toString(this.legions[this.currentLegion][3])).toString(), this.viewBounds[2] / 2, this.viewBounds[3] + 6, g, 16777215, 0);
    }

    paintState(g);
  }

  /**
   * Draws soft-key labels label and label+1 from text 17 at the bottom corners of a centred panel
   * of the given size. label -1 draws none.
   */
  final void paintPanelKeys(Graphics g, int label, int width, int height)
  {
    if (label == -1)
      return;
    int i = (Screen.screenHeight - height) / 2 + height - 2;
    int j = (this.viewBounds[2] - width) / 2;

    this.screen.drawSoftKey(j + 4, i, g, this.screen.getLine(this.screen.texts[17], label), false, 14546333);

    this.screen.drawSoftKey(j + width - 4, i, g, this.screen.getLine(this.screen.texts[17], label + 1), true, 14546333);
  }

  /**
   * Draws the city list panel: the heading strip, pinned then scrolled column titles, a bar on the
   * cursor row, rows from paintCityColumn, and scroll arrows. The panel covers the viewport plus
   * the status line, 3 pixels in from each edge.
   */
  final void paintCityList(Graphics g)
  {
    int i = this.viewBounds[2] - 6;
    int j = this.viewBounds[3] + this.cellSize[1] - 6;
    int k = (this.viewBounds[2] - i) / 2;
    int l = (this.viewBounds[3] + this.cellSize[1] - j) / 2;

    this.screen.drawPanel(g, k, l, i, j, 9934986);

    k += 2;
    l += 2;

    g.setColor(13948357);
    g.fillRect(k, l - 1, i - 6, this.screen.lineHeight + 2);
    g.setColor(16645872);
    g.drawRect(k, l - 1, i - 6, this.screen.lineHeight + 2);

    ++k;
    ++l;

    int i1;
    for (i1 = 0; i1 < this.pinnedColumns; ++i1)
    {
      Screen.drawShadowText(this.listLines[i1], k + i1 * this.columnWidth, l, g, 24320, 13619151);
    }

    // Scrolled columns start at scrollOffset and are drawn right after the pinned ones: with 2
    // pinned, column scrollOffset is drawn in position 2.
    for (i1 = this.scrollOffset; i1 < this.scrollOffset + this.visibleColumns - this.pinnedColumns; ++i1) {
      Screen.drawShadowText(this.listLines[i1], k + (i1 - this.scrollOffset + this.pinnedColumns) * this.columnWidth, l, g, 24320, 13619151);
    }

    --k;
    --l;

    int m = l + (this.screen.lineHeight + 4);

    g.setColor(12369575);
    g.fillRect(k, m, i - 6, j - m);

    g.setColor(16645872);
    g.drawRect(k, m, i - 6, j - m);

    m += 2;
    k += 2;

    g.setColor(9935232);
    // The highlight bar follows pageCursor, one line per row.
    g.fillRect(k, m + this.pageCursor * this.screen.lineHeight, i - 8, this.screen.lineHeight - 1);

    for (i1 = 0; i1 < this.pinnedColumns; ++i1)
    {
      paintCityColumn(g, k + i1 * this.columnWidth, m, i1);
    }

    for (i1 = this.scrollOffset; i1 < this.scrollOffset + this.visibleColumns - this.pinnedColumns; ++i1) {
      paintCityColumn(g, k + (i1 - this.scrollOffset + this.pinnedColumns) * this.columnWidth, m, i1);
    }
    paintScrollArrows(g);
  }

  /**
   * Draws one column for a page of city rows: 0 the name, 1 the type label from table 4 column 2
   * (---- for -1), 4 the number of idle heroes there, any other the raw cities value. paramInt3 is
   * both the screen column and the cities column read.
   */
  final void paintCityColumn(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
  {
    paramGraphics.setColor(5000265);

    for (int i = this.pageOffset; i < this.pageOffset + this.pageSize; ++i)
    {
      short s = this.listItems[i];
      int j = this.cities[s][paramInt3];

      switch (paramInt3)
      {
      case 0:
        formatItem(4, j, 0, 0, this.textBuf, false);
        paramGraphics.drawString(this.textBuf[0], paramInt1, paramInt2, 20);
        break;
      case 1:
        // The byte cast keeps a -1 lookup as -1, so it shows as ----.
        this.tempValue = ((byte)formatItem(4, this.listItems[i], 2, 0, null, false));
        if (this.tempValue == -1)
          this.textBuf[0] = "----";
        else
          this.textBuf[0] = this.screen.getLine(this.screen.texts[15], this.tempValue);
        paramGraphics.drawString(this.textBuf[0], paramInt1, paramInt2, 20);
        break;
      case 4:
        this.tempValue = countIdleHeroes(this.listItems[i]);
        paramGraphics.drawString(Integer.toString(this.tempValue), paramInt1, paramInt2, 20);
        break;
      default:
        paramGraphics.drawString(Integer.toString(j), paramInt1, paramInt2, 20);
        break;
      }

      paramInt2 += this.screen.lineHeight;
    }
  }

  /**
   * Draws and ages each active popup. It rises 4 pixels per frame and is freed when its age
   * reaches 32, 31 frames after addDamagePopup.
   */
  final void paintPopups(Graphics g)
  {
    for (int j = 0; j < this.popups.length; ++j)
    {
      if (this.popups[j][3] == 0)
        continue;
      if (this.popups[j][3] < 32)
      {
        Screen.drawShadowText(Integer.toString(this.popups[j][2]), this.popups[j][0], this.popups[j][1], g, 16777215, 0);

        this.popups[j][3] += 1;
        this.popups[j][1] -= 4;
      }
      else
      {
        this.popups[j][3] = 0;
      }
    }
  }

  /**
   * Draws the troops dialog used by menuState 6 and 7. It shows legion rows with name, own troop
   * type and current type; for the selected hero, pending troops over capacity between moving
   * arrows; and the city's money and pool after pending purchases. keys chooses the soft-key
   * labels.
   */
  final void paintTroopsDialog(Graphics g, int keys)
  {
    int j = this.viewBounds[2] - 6;
    int k = this.viewBounds[3] + this.cellSize[1] - 6;
    int l = (this.viewBounds[2] - j) / 2;
    int i1 = (this.viewBounds[3] + this.cellSize[1] - k) / 2;
    int i2 = l + 6;

    this.screen.drawPanel(g, l, i1, j, k, 9934986);

    l += 2;
    i1 += 2;

    g.setColor(13948357);
    g.fillRect(l, i1 - 1, j - 6, this.screen.lineHeight + 2);
    g.setColor(16645872);
    g.drawRect(l, i1 - 1, j - 6, this.screen.lineHeight + 2);

    ++l;
    ++i1;

    for (int i3 = 0; i3 < this.listLines.length; ++i3) {
      Screen.drawShadowText(this.listLines[i3], l + i3 * this.columnWidth, i1, g, 24320, 13619151);
    }

    --l;
    --i1;

    int i4 = i1 + (this.screen.lineHeight + 4);

    g.setColor(12369575);
    g.fillRect(l, i4, j - 6, k - i4);

    g.setColor(16645872);
    g.drawRect(l, i4, j - 6, k - i4);

    i4 += 2;
    l += 2;

    g.setColor(9935232);
    g.fillRect(l, i4 + this.pageCursor * this.screen.lineHeight, j - 8, this.screen.lineHeight - 1);

    g.setColor(5000265);
    short s;
    // Rows stop at the first empty entry.
    for (int m = this.pageOffset; m < this.pageOffset + this.pageSize && (s = this.listItems[m]) != -1; ++m)
    {
      formatItem(2, this.heroes[s][0], 0, 0, this.textBuf, false);
      g.drawString(this.textBuf[0], l, i4, 20);

      this.textBuf[0] = this.screen.getLine(this.screen.texts[16], this.heroes[s][4]);
      g.drawString(this.textBuf[0], l + this.columnWidth, i4, 20);

      this.textBuf[0] = this.screen.getLine(this.screen.texts[16], this.heroes[s][2]);
      g.drawString(this.textBuf[0], l + this.columnWidth * 2, i4, 20);

      i4 += this.screen.lineHeight;
    }

    i4 += 2;

    short n = this.listItems[(this.pageOffset + this.pageCursor)];

    this.tempValue = this.heroes[n][1];
    this.tempValue = getLevelFromXp(this.tempValue);

    this.tempValue = ((short)formatItem(1, this.tempValue, 1, 0, this.textBuf, false));
    g.drawString(new StringBuffer().append(this.screen.getLine(this.screen.texts[8], 3)).append(": ").toString(), l, i4, 20);

    l += 36;
    // The two arrows move one pixel on alternate frames.
    this.screen.drawFrame(g, this.screen.arrowImage, l + this.counters[0] % 2, i4 + 6, 2, 0);

    l += 2;

    this.textBuf[0] = new StringBuffer().append(Integer.toString(this.heroes[n][14])).append("/").append(Integer.toString(this.tempValue)).toString();

    g.drawString(this.textBuf[0], l, i4, 20);
    int i5 = l + this.screen.font.stringWidth(this.textBuf[0]);

    i5 += 2;
    this.screen.drawFrame(g, this.screen.arrowImage, i5 - this.counters[0] % 2, i4 + 6, 2, 1);

    int i6 = i4 + this.screen.lineHeight;

    ++i6;
    g.setColor(13948357);
    g.fillRect(i2 - 2, i6, j - 6, 2);

    g.setColor(0);
    i6 += 8;

    this.tempValue = getCityTroopType();

    int o = getPendingTroops();

    // Money shown already has the pending soldiers taken off: 1000 money with 5 pending at 15 each
    // shows 925.
    this.textBuf[0] = new StringBuffer().append(this.screen.getLine(this.screen.texts[18], 7)).append(this.cities[this.cityId][2] - o * this.costPerUnit[this.tempValue]).toString();
    Screen.drawShadowText(this.textBuf[0], i2, i6, g, 24320, 13619151);

    int i7 = i6 + this.screen.lineHeight;

    this.textBuf[0] = new StringBuffer().append(this.screen.getLine(this.screen.texts[18], 6)).append(this.cities[this.cityId][3] - o).append("(").append(this.screen.getLine(this.screen.texts[16], this.tempValue)).append(")").toString();
    Screen.drawShadowText(this.textBuf[0], i2, i7, g, 24320, 13619151);

    int i8 = i7 + this.screen.lineHeight;

    Screen.drawShadowText(this.screen.getLine(this.screen.texts[18], 3), i2, i8, g, 24320, 13619151);

    paintScrollArrows(g);
    paintPanelKeys(g, keys, j, k);
  }

  /**
   * Draws both sides' slots and the guns. A player hero stands at its layout point, 12 pixels
   * further left while it holds a target. An idle hero shows its troop bar, plus a marker when it
   * cannot act; an animating one shows its attack, or its skill effect on the target. Enemies
   * follow the same pattern with their own frames, and a skill use flashes its name every other
   * frame.
   */
  final void paintBattlefield(Graphics g)
  {
    for (int i = 0; i < this.playerSlots.length; ++i)
    {
      if (this.playerSlots[i][0] == -1)
        continue;
      int j = this.playerSlots[i][4];
      short k = this.heroes[this.playerSlots[i][0]][2];
      if (this.playerSlots[i][3] != -1)
        j -= 12;
      if (this.playerSlots[i][8] == 0)
      {
        this.screen.drawAnimation(g, this.screen.animations[this.tileIds[1][(3 + k)]][0], j, this.playerSlots[i][5] + 12, this.counters[0], -1, this.viewBounds);
        g.setColor(16711680);
        // Bar width is troops scaled to 16 pixels of the level capacity: 300 of 600 fills 8.
        g.fillRect(j - 8, this.playerSlots[i][5] - 16, this.playerSlots[i][2] * 16 / getTroopCapacity(this.playerSlots[i][0]), 3);

        g.setColor(16776960);
        g.drawRect(j - 8, this.playerSlots[i][5] - 16, 16, 3);
        if (this.playerSlots[i][7] > 0)
          this.screen.drawAnimation(g, this.screen.animations[this.tileIds[1][31]][0], j, this.playerSlots[i][5] - 8, this.counters[0], -1, this.viewBounds);
      }
      else if (this.playerSlots[i][6] == -1)
      {
        this.screen.drawAnimation(g, this.screen.animations[this.tileIds[1][(3 + k)]][2], j, this.playerSlots[i][5] + 16, this.counters[0], -1, this.viewBounds);
      }
      else
      {
        int l;
        // Skills of target kind 1 play on the targeted enemy; ally and self kinds play on the
        // player slot named in column 3.
        if ((l = formatItem(3, this.playerSlots[i][6], 6, 0, null, false)) != 0 && l != 2)
        {
          this.screen.drawAnimation(g, this.screen.animations[this.tileIds[1][(8 + this.playerSlots[i][6])]][0], this.enemySlots[this.playerSlots[i][3]][4], this.enemySlots[this.playerSlots[i][3]][5], this.counters[0], -1, this.viewBounds);
        }
        else
        {
          this.screen.drawAnimation(g, this.screen.animations[this.tileIds[1][(8 + this.playerSlots[i][6])]][0], this.playerSlots[this.playerSlots[i][3]][4], this.playerSlots[this.playerSlots[i][3]][5], this.counters[0], -1, this.viewBounds);
        }
      }
    }

    // Gun 0 is drawn at y 84 and gun 1 at the bottom of the view; column 2 or 3 picks the
    // animation row.
    if (this.cannons[0] != -1)
      this.screen.drawAnimation(g, this.screen.animations[this.tileIds[0][6]][this.cannons[2]], 36, 84, this.counters[0], -1, this.viewBounds);
    if (this.cannons[1] != -1)
      this.screen.drawAnimation(g, this.screen.animations[this.tileIds[0][6]][this.cannons[3]], 36, this.viewBounds[3] - 12, this.counters[0], -1, this.viewBounds);

    for (int i = 0; i < this.enemySlots.length; ++i)
    {
      if (this.enemySlots[i][0] == -1)
        continue;
      short k = this.heroes[this.enemySlots[i][0]][2];
      // Hero 65 always uses troop type 3 graphics.
      if (this.enemySlots[i][0] == 65)
        k = 3;
      // Animation values 0 and 1 still draw the standing frame; from 2 on, the attack or skill is
      // drawn.
      if (this.enemySlots[i][8] < 2)
      {
        this.screen.drawAnimation(g, this.screen.animations[this.tileIds[1][(3 + k)]][1], this.enemySlots[i][4], this.enemySlots[i][5] + 16, this.counters[0], -1, this.viewBounds);

        g.setColor(16776960);
        g.fillRect(this.enemySlots[i][4] - 8, this.enemySlots[i][5] - 12, this.enemySlots[i][2] * 16 / this.enemySlots[i][1], 3);

        g.setColor(16711680);
        g.drawRect(this.enemySlots[i][4] - 8, this.enemySlots[i][5] - 12, 16, 3);

        if (this.enemySlots[i][7] > 0)
          this.screen.drawAnimation(g, this.screen.animations[this.tileIds[1][31]][0], this.enemySlots[i][4], this.enemySlots[i][5] - 8, this.counters[0], -1, this.viewBounds);
      }
      else if (this.enemySlots[i][6] == -1)
      {
        this.screen.drawAnimation(g, this.screen.animations[this.tileIds[1][(3 + k)]][3], this.enemySlots[i][4] + 24, this.enemySlots[i][5] + 16, this.counters[0], -1, this.viewBounds);
      }
      else
      {
        this.screen.drawAnimation(g, this.screen.animations[this.tileIds[1][(3 + k)]][1], this.enemySlots[i][4], this.enemySlots[i][5] + 16, this.counters[0], -1, this.viewBounds);
        this.screen.drawAnimation(g, this.screen.animations[this.tileIds[1][(8 + this.enemySlots[i][6])]][1], this.enemySlots[i][4], this.enemySlots[i][5], this.counters[0], -1, this.viewBounds);
        g.setColor(16777215);
        if (this.counters[0] % 2 == 0)
        {
          formatItem(3, this.enemySlots[i][6], 0, 0, this.textBuf, false);
          g.drawString(this.textBuf[0], this.enemySlots[i][4] + 24, this.enemySlots[i][5], 20);
        }
      }
    }
  }

  /**
   * Draws the selection arrow 24 pixels beside (x, y), to the left for transform 1 and to the
   * right otherwise, one pixel further out on odd frames.
   */
  final void paintArrow(Graphics g, int x, int y, int transform)
  {
    int arrowX;
    if (transform == 1)
      arrowX = x - (24 + this.counters[0] % 2);
    else
      arrowX = x + (24 + this.counters[0] % 2);
    y += 12;
    this.screen.drawFrame(g, this.screen.arrowImage, arrowX, y - 1, 1, transform);
  }

  /**
   * Draws the skill list in a panel two thirds wide and three quarters high. The first row is the
   * hero's own skill with its rank plus one; combined skills follow with a fixed label. For a
   * combined row, the partner's name and own skill appear under the header.
   */
  final void paintSkillPanel(Graphics g)
  {
    int i = 2 * this.viewBounds[2] / 3;
    int j = 3 * this.viewBounds[3] / 4;
    int k = (this.viewBounds[2] - i) / 2;
    int l = (this.viewBounds[3] - j) / 2;

    this.screen.drawPanel(g, k, l, i, j, 9934986);

    k += 2;
    l += 2;

    g.setColor(13948357);
    g.fillRect(k, l - 1, i - 6, this.screen.lineHeight + 2);
    g.setColor(16645872);
    g.drawRect(k, l - 1, i - 6, this.screen.lineHeight + 2);

    ++k;
    ++l;

    for (int i1 = 0; i1 < 2; ++i1) {
      Screen.drawShadowText(this.listLines[i1], k + i1 * this.columnWidth, l, g, 24320, 13619151);
    }

    int infoY = l + 3 * this.screen.lineHeight;

    --k;
    --l;

    int m = l + (this.screen.lineHeight + 4);

    g.setColor(12369575);
    g.fillRect(k, m, i - 6, j - m);

    g.setColor(16645872);
    g.drawRect(k, m, i - 6, j - m);

    m += 2;
    k += 2;
    g.setColor(9935232);
    g.fillRect(k, m + this.pageCursor * this.screen.lineHeight, i - 8, this.screen.lineHeight - 1);

    g.setColor(5000265);
    for (int i1 = this.pageOffset; i1 < this.pageOffset + this.pageSize; ++i1)
    {
      formatItem(3, this.skillOptions[i1][0], 0, 0, this.textBuf, false);
      g.drawString(this.textBuf[0], k, m, 20);
      if (i1 == 0)
        g.drawString(Integer.toString(this.skillOptions[i1][2] + 1), k + 3 * this.columnWidth / 2, m, 20);
      else
        g.drawString(this.screen.getLine(this.screen.texts[19], 4), k + 3 * this.columnWidth / 2, m, 20);
      m += this.screen.lineHeight;
    }

    if (this.pageCursor + this.pageOffset > 0)
    {
      formatItem(2, this.skillOptions[(this.pageCursor + this.pageOffset)][1], 0, 0, this.textBuf, false);
      this.textBuf[1] = this.textBuf[0];
      formatItem(3, this.heroes[this.skillOptions[(this.pageCursor + this.pageOffset)][1]][5], 0, 0, this.textBuf, false);
      g.drawString(new StringBuffer().append(this.textBuf[1]).append(":").append(this.textBuf[0]).toString(), k, infoY, 20);
    }

    // The key labels sit one tile height higher than the panel's bottom.
    paintPanelKeys(g, 8, i, j - this.mapConfig[11]);
  }

  /**
   * Clears the view and draws the background for the defending faction and both sides. The active
   * hero is named at top right, then the phase adds its overlay: the command menu, the arrow at
   * the acting, ally or enemy slot with the target's name, or the skill panel.
   */
  final void paintBattle(Graphics g)
  {
    g.setColor(0);
    g.fillRect(this.viewBounds[0], this.viewBounds[1], this.viewBounds[2] - this.viewBounds[0], this.viewBounds[3] - this.viewBounds[1]);

    if (this.faction == 0)
      this.screen.drawFrame(g, this.screen.battleBackground, this.viewBounds[2] / 2, Screen.screenHeight / 2, 0, -1);
    else
      this.screen.drawFrame(g, this.screen.altBattleBackground, this.viewBounds[2] / 2, Screen.screenHeight / 2, 0, -1);
    paintBattlefield(g);

    if (this.playerSlots[this.activeSlot][0] != -1)
    {
      formatItem(2, this.playerSlots[this.activeSlot][0], 0, 0, this.textBuf, false);
      Screen.drawShadowText(this.textBuf[0], this.viewBounds[2] - 48, 2, g, 16777215, 0);
    }

    switch (phase)
    {
    case 0:
      this.screen.drawFrame(g, this.screen.menuSkin, -1, -1, 3, this.screen.menuStyle);
      paintArrow(g, this.playerSlots[this.activeSlot][4], this.playerSlots[this.activeSlot][5], 1);
      return;
    case 1:
      paintArrow(g, this.playerSlots[this.activeSlot][4], this.playerSlots[this.activeSlot][5], 1);
      return;
    case 2:
      paintArrow(g, this.playerSlots[this.allyCursor][4], this.playerSlots[this.allyCursor][5], 1);
      return;
    case 3:
      paintArrow(g, this.enemySlots[this.enemyCursor][4], this.enemySlots[this.enemyCursor][5], 4);
      if (this.enemySlots[this.enemyCursor][0] != -1)
      {
        formatItem(2, this.enemySlots[this.enemyCursor][0], 0, 0, this.textBuf, false);
        Screen.drawShadowText(this.textBuf[0], 2, 2, g, 16777215, 0);
      }
      break;
    case 4:
      paintSkillPanel(g);
      return;
    default:
      break;
    }
  }

  /**
   * Chooses the painter by menuState; -1 and 8 add nothing over the map.
   */
  final void paintState(Graphics g)
  {
    switch (menuState)
    {
    case 0:
      this.screen.drawFrame(g, this.screen.menuSkin, -1, -1, 4, this.screen.menuStyle);
      return;
    case 1:
      paintCityList(g);
      paintSoftKey(g, 5, false);
      return;
    case 2:
      paintItemList(g);
      return;
    case 3:
      // With column 9 at the scroll position, different key labels are drawn, because confirm then
      // opens the item chooser.
      if (this.scrollOffset == 9)
      {
        paintHeroList(g, 6);
        return;
      }
      paintHeroList(g, -1);
      paintSoftKey(g, 5, false);
      return;
    case 4:
      this.screen.drawFrame(g, this.screen.menuSkin, -1, -1, 4, this.screen.menuStyle);
      return;
    case 5:
      paintHeroList(g, 2);
      return;
    case 6:
      paintTroopsDialog(g, 0);
      return;
    case 7:
      paintTroopsDialog(g, 10);
      return;
    case 8:
      return;
    case 9:
      this.screen.drawFrame(g, this.screen.menuSkin, -1, -1, 4, this.screen.menuStyle);
      return;
    case 10:
      paintHeroList(g, 2);
      return;
    case 11:
      paintHeroList(g, 4);
      break;
    case 12:
      paintHeroList(g, 12);
      return;
    case 13:
      paintItemList(g);
      return;
    case 14:
      paintBattle(g);
      paintPopups(g);
      return;
    default:
      break;
    }
  }

  /**
   * Draws one hero column for a page of rows: 0 name, 1 level, 2 and 4 troop type labels (2 shows
   * ---- for -1), 5 skill name, 9 item name or ----, 10 the legion leader's name or the unassigned
   * label, any other the raw number. paramInt3 is also the heroes column read.
   */
  final void paintHeroColumn(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
  {
    paramGraphics.setColor(5000265);

    for (int i = this.pageOffset; i < this.pageOffset + this.pageSize; ++i)
    {
      short s1 = this.listItems[i];
      short s2 = this.heroes[s1][paramInt3];

      switch (paramInt3)
      {
      case 0:
        formatItem(2, s2, 0, 0, this.textBuf, false);
        paramGraphics.drawString(this.textBuf[0], paramInt1, paramInt2, 20);
        break;
      case 1:
        formatItem(1, getLevelFromXp(s2), 0, 0, this.textBuf, false);
        paramGraphics.drawString(this.textBuf[0], paramInt1, paramInt2, 20);
        break;
      case 2:
        if (s2 == -1)
          this.textBuf[0] = "----";
        else
          this.textBuf[0] = this.screen.getLine(this.screen.texts[16], s2);
        paramGraphics.drawString(this.textBuf[0], paramInt1, paramInt2, 20);
        break;
      case 4:
        this.textBuf[0] = this.screen.getLine(this.screen.texts[16], s2);
        paramGraphics.drawString(this.textBuf[0], paramInt1, paramInt2, 20);
        break;
      case 5:
        formatItem(3, s2, 0, 0, this.textBuf, false);
        paramGraphics.drawString(this.textBuf[0], paramInt1, paramInt2, 20);
        break;
      case 9:
        if (s2 == -1)
          this.textBuf[0] = "----";
        else
          formatItem(5, s2, 0, 0, this.textBuf, false);
        paramGraphics.drawString(this.textBuf[0], paramInt1, paramInt2, 20);
        break;
      case 10:
        if (s2 == -1)
        {
          paramGraphics.drawString(this.screen.getLine(this.screen.texts[18], 1), paramInt1, paramInt2, 20);
          break;
        }
        formatItem(2, s2, 0, 0, this.textBuf, false);
        paramGraphics.drawString(this.textBuf[0], paramInt1, paramInt2, 20);
        break;
      default:
        paramGraphics.drawString(Integer.toString(s2), paramInt1, paramInt2, 20);
        break;
      }

      paramInt2 += this.screen.lineHeight;
    }
  }

  /**
   * Same frame as paintCityList, filled from paintHeroColumn, with soft keys from paramInt (-1 for
   * none).
   */
  final void paintHeroList(Graphics paramGraphics, int paramInt)
  {
    int i = this.viewBounds[2] - 6;
    int j = this.viewBounds[3] + this.cellSize[1] - 6;
    int k = (this.viewBounds[2] - i) / 2;
    int l = (this.viewBounds[3] + this.cellSize[1] - j) / 2;

    this.screen.drawPanel(paramGraphics, k, l, i, j, 9934986);

    k += 2;
    l += 2;

    paramGraphics.setColor(13948357);
    paramGraphics.fillRect(k, l - 1, i - 6, this.screen.lineHeight + 2);
    paramGraphics.setColor(16645872);
    paramGraphics.drawRect(k, l - 1, i - 6, this.screen.lineHeight + 2);

    ++k;
    ++l;

    int i1;
    for (i1 = 0; i1 < this.pinnedColumns; ++i1)
    {
      Screen.drawShadowText(this.listLines[i1], k + i1 * this.columnWidth, l, paramGraphics, 24320, 13619151);
    }

    for (i1 = this.scrollOffset; i1 < this.scrollOffset + this.visibleColumns - this.pinnedColumns; ++i1) {
      Screen.drawShadowText(this.listLines[i1], k + (i1 - this.scrollOffset + this.pinnedColumns) * this.columnWidth, l, paramGraphics, 24320, 13619151);
    }

    --k;
    --l;

    int m = l + (this.screen.lineHeight + 4);

    paramGraphics.setColor(12369575);
    paramGraphics.fillRect(k, m, i - 6, j - m);

    paramGraphics.setColor(16645872);
    paramGraphics.drawRect(k, m, i - 6, j - m);

    m += 2;
    k += 2;

    paramGraphics.setColor(9935232);
    paramGraphics.fillRect(k, m + this.pageCursor * this.screen.lineHeight, i - 8, this.screen.lineHeight - 1);

    for (i1 = 0; i1 < this.pinnedColumns; ++i1)
    {
      paintHeroColumn(paramGraphics, k + i1 * this.columnWidth, m, i1);
    }

    for (i1 = this.scrollOffset; i1 < this.scrollOffset + this.visibleColumns - this.pinnedColumns; ++i1) {
      paintHeroColumn(paramGraphics, k + (i1 - this.scrollOffset + this.pinnedColumns) * this.columnWidth, m, i1);
    }

    paintScrollArrows(paramGraphics);
    paintPanelKeys(paramGraphics, paramInt, i, j);
  }

  /**
   * Draws the object layer and the units in depth order. Rows go top to bottom and columns right
   * to left, each cell stepping by the map's projected column and row steps, with even rows of a
   * kind 5 map shifted half a tile. After each cell, every sprite at or before that cell in the
   * sorted list is painted, so units and objects overlap in the right order. Sprite overlays are
   * drawn last, on top of everything.
   */
  private void paintMapObjects(Graphics g)
  {
    if (this.tileGrid == null)
      return;

    // The first cell is the rightmost visible column of the top visible row, changed to map pixels
    // and then moved by the scroll offset.
    tileToScreen(this.shortBuf[4] - 1, this.shortBuf[3], this.shortBuf);

    int i = this.shortBuf[0] + this.shortBuf[6];
    int j = this.shortBuf[1] + this.shortBuf[7];
    int k = 0;
    // Half a tile in each direction, used for the culling box around each cell centre.
    int l = this.mapConfig[10] >> 1;
    int m = this.mapConfig[11] >> 1;

    for (int row = this.shortBuf[3]; row < this.shortBuf[5]; ++row)
    {
      int x = i;
      int y = j;
      if (this.mapConfig[0] == 5 && row % 2 == 0)
        x += this.mapConfig[10] >> 1;
      for (int col = this.shortBuf[4] - 1; col >= this.shortBuf[2]; --col)
      {
        int visible = 0;
        // Kinds 0 and 1 are culled by the visible range alone; other kinds test each cell's box
        // against the viewport.
        if ((this.mapConfig[0] < 2) || ((x + l > this.viewBounds[0]) && (y + m > this.viewBounds[1]) && (x - l < this.viewBounds[2]) && (y - m < this.viewBounds[3])))
        {
          visible = 1;
          int obj;
          // Object ids are 1-based; 0 means the cell has no object.
          if ((obj = this.tileGrid[row][col] >> this.mapConfig[2] & this.layerMasks[1]) > 0)
            this.screen.drawAnimation(g, this.screen.animations[this.tileIds[0][obj - 1]][0], x, y, this.counters[0], -1, this.viewBounds);
        }
        // draw the sprites standing on this cell, in sorted order
        Sprite sprite;
        for (; k < this.sprites.size() && ((sprite = (Sprite)this.sprites.elementAt(k)).state[Sprite.STATE_Y] <= row && (sprite.state[Sprite.STATE_Y] != row || sprite.state[Sprite.STATE_X] >= col)); ++k)
        {
          // Sprites at culled cells are still stepped past without drawing, so k stays in step
          // with the cell order.
          if (visible != 0)
            sprite.paintFrame(g, this.viewBounds);
        }
        // Moving one column left moves x by the negative column step and y by the positive one.
        x -= this.mapConfig[6];
        y += this.mapConfig[7];
      }
      i += this.mapConfig[9];
      j += this.mapConfig[8];
    }
    for (int n = 0; n < this.sprites.size(); ++n)
      ((Sprite)this.sprites.elementAt(n)).paintOverlay(g, this.viewBounds);
  }

  /**
   * Draws one soft-key label from text 17 at the left or right end of the status line.
   */
  final void paintSoftKey(Graphics g, int label, boolean left)
  {
    int i = this.viewBounds[3] + this.mapConfig[11] - this.screen.lineHeight / 2;
    if (left)
    {
      this.screen.drawSoftKey(8, i, g, this.screen.getLine(this.screen.texts[17], label), false, 14546333);
      return;
    }
    this.screen.drawSoftKey(this.viewBounds[2] - 8, i, g, this.screen.getLine(this.screen.texts[17], label), true, 14546333);
  }

  /**
   * Draws list scroll hints. Arrows at the bottom centre show whether rows lie above or below the
   * cursor, and arrows at the top right whether more columns lie either way. One arrow image is
   * used, with transforms picking the direction.
   */
  final void paintScrollArrows(Graphics g)
  {
    int i = this.viewBounds[2] / 2 - 2;
    int j = this.viewBounds[3] + this.cellSize[1] - 16;
    if (this.listCount > 1)
    {
      if (this.pageOffset + this.pageCursor > 0 && this.pageOffset + this.pageCursor < this.listCount - 1)
      {
        this.screen.drawFrame(g, this.screen.arrowImage, i, j, 1, 0);
        this.screen.drawFrame(g, this.screen.arrowImage, i, j, 1, 3);
      }
      else if (this.pageOffset + this.pageCursor == 0)
      {
        this.screen.drawFrame(g, this.screen.arrowImage, i, j, 1, 3);
      }
      else if (this.pageOffset + this.pageCursor == this.listCount - 1)
      {
        this.screen.drawFrame(g, this.screen.arrowImage, i, j, 1, 0);
      }
    }
    byte k = this.screen.lineHeight;
    int l = this.viewBounds[2] - 10;
    if (this.columnCount > this.visibleColumns)
    {
      if (this.scrollOffset > this.pinnedColumns && this.scrollOffset < this.columnCount - this.pinnedColumns)
      {
        this.screen.drawFrame(g, this.screen.arrowImage, l, k, 1, 1);
        this.screen.drawFrame(g, this.screen.arrowImage, l, k, 1, 4);
        return;
      }
      if (this.scrollOffset - this.pinnedColumns == 0)
      {
        this.screen.drawFrame(g, this.screen.arrowImage, l, k, 1, 1);
        return;
      }
      this.screen.drawFrame(g, this.screen.arrowImage, l, k, 1, 4);
    }
  }

  /**
   * Fills the view and the status line with black, then draws ground tiles with the same walk and
   * culling as paintMapObjects. Ground id g draws tileFrames[2g-2]; id 0 and ids past the table
   * are skipped.
   */
  private void paintMapBackground(Graphics g)
  {
    g.setColor(0);
    g.fillRect(this.viewBounds[0], this.viewBounds[1], this.viewBounds[2] - this.viewBounds[0], this.viewBounds[3] - this.viewBounds[1] + this.mapConfig[11]);

    if (this.tileGrid == null)
      return;

    tileToScreen(this.shortBuf[4] - 1, this.shortBuf[3], this.shortBuf);

    int i = this.shortBuf[0] + this.shortBuf[6];
    int j = this.shortBuf[1] + this.shortBuf[7];
    int k = this.mapConfig[10] >> 1;
    int l = this.mapConfig[11] >> 1;

    for (int i2 = this.shortBuf[3]; i2 < this.shortBuf[5]; ++i2)
    {
      int i1 = i;
      int i3 = j;
      if (this.mapConfig[0] == 5 && i2 % 2 == 0)
        i1 += (this.mapConfig[10] >> 1);
      for (int i4 = this.shortBuf[4] - 1; i4 >= this.shortBuf[2]; --i4)
      {
        int i5;
        if (((this.mapConfig[0] < 2) || ((i1 + k > this.viewBounds[0]) && (i3 + l > this.viewBounds[1]) && (i1 - k < this.viewBounds[2]) && (i3 - l < this.viewBounds[3])))
            && ((i5 = (this.tileGrid[i2][i4] >> this.mapConfig[1] & this.layerMasks[0]) * 2) > 0) && (i5 <= this.tileFrames.length))
          this.screen.drawTile(g, this.tileFrames[(i5 - 2)], i1, i3, this.viewBounds, 0);
        i1 -= this.mapConfig[6];
        i3 += this.mapConfig[7];
      }
      i += this.mapConfig[9];
      j += this.mapConfig[8];
    }
  }

  /**
   * Item columns: 0 the name, 1 the count held, 2 the affected stat's name (table 0, at the row
   * from table 5 column 1) followed by + and the bonus from table 5 column 2.
   */
  final void paintItemColumn(Graphics g, int x, int y, int column)
  {
    g.setColor(5000265);

    for (int i = this.pageOffset; i < this.pageOffset + this.pageSize; ++i)
    {
      short s = this.listItems[i];

      switch (column)
      {
      case 0:
        formatItem(5, s, 0, 0, this.textBuf, false);
        g.drawString(this.textBuf[0], x, y, 20);
        break;
      case 1:
        g.drawString(Integer.toString(this.itemCounts[s]), x, y, 20);
        break;
      case 2:
        this.tempValue = ((short)formatItem(5, s, 2, 0, null, false));
        formatItem(0, formatItem(5, s, 1, 0, null, false), 0, 0, this.textBuf, false);
        g.drawString(new StringBuffer().append(this.textBuf[0]).append("+").append(Integer.toString(this.tempValue)).toString(), x, y, 20);
        break;
      default:
        break;
      }

      y += this.screen.lineHeight;
    }
  }

  /**
   * Same frame as paintCityList, showing items, with key labels 12 and 13.
   */
  final void paintItemList(Graphics paramGraphics)
  {
    int i = this.viewBounds[2] - 6;
    int j = this.viewBounds[3] + this.cellSize[1] - 6;
    int k = (this.viewBounds[2] - i) / 2;
    int l = (this.viewBounds[3] + this.cellSize[1] - j) / 2;

    this.screen.drawPanel(paramGraphics, k, l, i, j, 9934986);

    k += 2;
    l += 2;

    paramGraphics.setColor(13948357);
    paramGraphics.fillRect(k, l - 1, i - 6, this.screen.lineHeight + 2);
    paramGraphics.setColor(16645872);
    paramGraphics.drawRect(k, l - 1, i - 6, this.screen.lineHeight + 2);

    ++k;
    ++l;

    int i1;
    for (i1 = 0; i1 < this.pinnedColumns; ++i1)
    {
      Screen.drawShadowText(this.listLines[i1], k + i1 * this.columnWidth, l, paramGraphics, 24320, 13619151);
    }

    for (i1 = this.scrollOffset; i1 < this.scrollOffset + this.visibleColumns - this.pinnedColumns; ++i1) {
      Screen.drawShadowText(this.listLines[i1], k + (i1 - this.scrollOffset + this.pinnedColumns) * this.columnWidth, l, paramGraphics, 24320, 13619151);
    }

    --k;
    --l;

    int m = l + (this.screen.lineHeight + 4);

    paramGraphics.setColor(12369575);
    paramGraphics.fillRect(k, m, i - 6, j - m);

    paramGraphics.setColor(16645872);
    paramGraphics.drawRect(k, m, i - 6, j - m);

    m += 2;
    k += 2;

    paramGraphics.setColor(9935232);
    paramGraphics.fillRect(k, m + this.pageCursor * this.screen.lineHeight, i - 8, this.screen.lineHeight - 1);

    for (i1 = 0; i1 < this.pinnedColumns; ++i1)
    {
      paintItemColumn(paramGraphics, k + i1 * this.columnWidth, m, i1);
    }

    for (i1 = this.scrollOffset; i1 < this.scrollOffset + this.visibleColumns - this.pinnedColumns; ++i1) {
      paintItemColumn(paramGraphics, k + (i1 - this.scrollOffset + this.pinnedColumns) * this.columnWidth, m, i1);
    }

    paintPanelKeys(paramGraphics, 12, i, j);
    paintScrollArrows(paramGraphics);
  }

  final void paintHeroPicker(Graphics g)
  {
    int i = this.viewBounds[2] - 6;
    int j = this.viewBounds[3] + this.cellSize[1] - 6;
    int k = (this.viewBounds[2] - i) / 2;
    int l = (this.viewBounds[3] + this.cellSize[1] - j) / 2;

    this.screen.drawPanel(g, k, l, i, j, 9934986);

    k += 2;
    l += 4;

    g.setColor(13948357);
    g.fillRect(k, l - 1, i - 6, this.screen.lineHeight + 2);
    g.setColor(16645872);
    g.drawRect(k, l - 1, i - 6, this.screen.lineHeight + 2);

    ++k;
    ++l;

    Screen.drawShadowText("选择主角:", k, l, g, 24320, 13619151);

    --k;
    --l;

    int m = l + (this.screen.lineHeight + 8);

    g.setColor(12369575);
    g.fillRect(k, m, i - 6, j - m);

    g.setColor(16645872);
    g.drawRect(k, m, i - 6, j - m);

    g.fillRect(k, m + 3 * this.screen.lineHeight + 8, i - 6, 2);

    m += 2;
    k += 2;

    // The frame index is 3 per choice plus the frame counter modulo 3, so each choice has its own
    // three-frame loop.
    this.screen.drawFrame(g, this.screen.arrowImage, this.viewBounds[2] - 24, m + 24, 3 + this.pageCursor * 3 + this.counters[0] % 3, -1);

    g.setColor(16645872);

    g.drawRect(i - 37, m - 1, 36, this.screen.lineHeight * 3);
    g.setColor(9935232);
    g.fillRect(k, m + this.pageCursor * this.screen.lineHeight, i - 44, this.screen.lineHeight - 1);

    g.setColor(5000265);

    for (int i1 = this.pageOffset; i1 < this.pageOffset + this.pageSize; ++i1)
    {
      g.drawString(this.screen.getLine(this.screen.texts[19], 20 + i1), k + 4, m, 20);

      m += this.screen.lineHeight;
    }

    int n = m + this.screen.lineHeight;

    this.textBuf[0] = new StringBuffer().append(this.screen.getLine(this.screen.texts[19], 32)).append(this.screen.getLine(this.screen.texts[19], 33 + this.pageCursor)).toString();
    g.drawString(this.textBuf[0], k + 4, n, 20);

    paintPanelKeys(g, 2, i, j);
    paintScrollArrows(g);
  }

  /**
   * Picks a random living player slot, each equally likely, or slot 0 when none lives.
   */
  final int pickRandomHeroSlot()
  {
    int i = 0;
    int[] living = { 0, 0, 0 };
    for (int j = 0; j < this.playerSlots.length; ++j)
    {
      if (this.playerSlots[j][0] == -1)
        continue;
      living[i] = j;
      ++i;
    }

    if (i == 0)
      return 0;
    return living[(Math.abs(this.random.nextInt() % i))];
  }

  final short getCityTroopType()
  {
    // City column 1, the city type, maps 0 to troop type 1, 1 to type 2, and anything else to type
    // 0. The troop type indexes costPerUnit, so type 2 costs 15 per troop.
    switch (this.cities[this.cityId][1])
    {
    case 0:
      return 1;
    case 1:
      return 2;
    default:
      return 0;
    }
  }

  /**
   * Total soldiers the current legion's members are set to gain in the troops dialog; only
   * increases count. A hero raised from 300 to 350 and another lowered from 200 to 150 give 50.
   */
  final int getPendingTroops()
  {
    int i = 0;
    for (int j = 0; j < this.heroes.length; ++j)
      if ((this.heroes[j][10] == this.legions[this.currentLegion][1]) && (this.heroes[j][14] - this.heroes[j][3] > 0))
        i += this.heroes[j][14] - this.heroes[j][3];
    return i;
  }

  final int getEquipBonus(int hero, int stat)
  {
    // The bonus applies only when the item's stat column (1) equals the requested stat minus 6.
    // Example: stat 6 matches item stat 0.
    short i = 0;
    short s;
    if ((s = this.heroes[hero][9]) != -1)
    {
      if (formatItem(5, s, 1, 0, null, false) == stat - 6)
        i = ((short)formatItem(5, s, 2, 0, null, false));
    }
    return i;
  }

  /**
   * Resolves one attack. paramInt2 0 means player slot paramInt1 hits the enemy slot in its column
   * 3; 1 means the reverse. Damage grows with the attacker's stat 6 against half the defender's,
   * with the attacker's troops and the troop ratio, then with type bonuses; fixed damage in column
   * 12 replaces it. The damage is applied and shown as a popup, and a slot at 0 troops is emptied,
   * laid out again and checked for the end of battle. Returns the computed damage.
   */
  final int computeDamage(int paramInt1, int paramInt2)
  {
    short k = 0;
    short m = 0;
    short j;
    short s1;
    int i1;
    short i2;
    if (paramInt2 == 0)
    {
      if (this.playerSlots[paramInt1][12] > 0)
        k = this.playerSlots[paramInt1][12];
      System.out.println(new StringBuffer().append("hurt1:").append(k).toString());
      j = this.playerSlots[paramInt1][0];
      s1 = this.enemySlots[this.playerSlots[paramInt1][3]][0];
      i1 = this.playerSlots[paramInt1][2];
      i2 = this.enemySlots[this.playerSlots[paramInt1][3]][2];
      // Skill 22 attacks as if with half again the troops.
      if (this.playerSlots[paramInt1][6] == 22)
        i1 = i1 * 15 / 10;
    }
    else
    {
      if (this.enemySlots[paramInt1][12] > 0)
        m = this.enemySlots[paramInt1][12];
      System.out.println(new StringBuffer().append("hurt2:").append(m).toString());
      j = this.enemySlots[paramInt1][0];
      s1 = this.playerSlots[this.enemySlots[paramInt1][3]][0];
      i1 = this.enemySlots[paramInt1][2];
      i2 = this.playerSlots[this.enemySlots[paramInt1][3]][2];
    }
    int i3 = this.heroes[j][6] + getEquipBonus(j, 6);
    System.out.println(new StringBuffer().append("hidB:").append(s1).toString());
    // An empty defender slot takes no damage.
    if (s1 == -1)
      return 0;
    int i4 = (this.heroes[s1][6] + getEquipBonus(s1, 6)) / 2;
    // Player attacks scale by the attacker's attack multiplier, enemy attacks by the defending
    // hero's defence multiplier, both in tenths.
    if (paramInt2 == 0)
      i3 = i3 * this.playerSlots[paramInt1][10] / 10;
    else
      i4 = i4 * this.playerSlots[this.enemySlots[paramInt1][3]][11] / 10;
    int i5 = 10;
    // Attacking with the hero's own troop type gives 1.5 times.
    if (this.heroes[j][2] == this.heroes[j][4])
      i5 = 15;
    // Type advantage: attacker type 1 against type 0 gives 1.5 times, 2 against 1 gives 1.3, 0
    // against 2 gives 1.2, and any other pair 1.0.
    int[][] arrayOfInt = { { 1, 0, 15 }, { 2, 1, 13 }, { 0, 2, 12 } };
    int i10 = 10;
    for (int i11 = 0; i11 < arrayOfInt.length; ++i11)
    {
      if ((this.heroes[j][2] == arrayOfInt[i11][0]) && (this.heroes[s1][2] == arrayOfInt[i11][1]))
      {
        i10 = arrayOfInt[i11][2];
        break;
      }
    }

    // Example: attack 60 against defence 80 (halved to 40), 500 troops against 500, no bonuses.
    // 10·3600/5200 = 6, then 60·6·500·10/400 = 4500, then 4500·1000/(1000·100) = 45, so 45 troops
    // are lost.
    int i12 = i3 * (10 * i3 * i3 / (i3 * i3 + i4 * i4)) * i1 * i5 / 400;
    int i13 = i12 * (i1 * 2) / ((i1 + i2) * 10 * 10);
    int n = i13 * i10 / 10;

    // Player skills change the result: 4 deals nothing, 10, 12 and 21 may wipe out the whole
    // target on a roll, 18 deals 1.5 times, and 20 sets a fixed value.
    if (paramInt2 == 0)
    {
      switch (this.playerSlots[paramInt1][6])
      {
      case 4:
        n = 0;
        break;
      case 10:
        // Skill 10 needs a higher stat 6 and a roll above 100 minus the target's stat 7: stat 30
        // wipes the target on rolls 71 to 99.
        if (Math.abs(this.random.nextInt() % 100) > 100 - this.heroes[s1][7] && this.heroes[j][6] > this.heroes[s1][6])
          n = this.enemySlots[this.playerSlots[paramInt1][3]][2];
        break;
      case 12:
        // Skill 12 needs a higher stat 6 and then wipes the target when the roll beats the stat
        // gap: a 30-point gap wipes on rolls 31 to 99. Otherwise it deals nothing.
        if (this.heroes[j][6] > this.heroes[s1][6])
        {
          if (Math.abs(this.random.nextInt() % 100) > this.heroes[j][6] - this.heroes[s1][6])
          {
            n = this.enemySlots[this.playerSlots[paramInt1][3]][2];
            break;
          }
          n = 0;
          break;
        }
        n = 0;
        break;
      case 18:
        n = n * 15 / 10;
        break;
      case 20:
        n = (this.heroes[this.skillOptions[(this.pageCursor + this.pageOffset)][2]][6] + this.heroes[j][6]) / 2;
        break;
      case 21:
        if (Math.abs(this.random.nextInt()) % 100 > (this.heroes[this.skillOptions[(this.pageCursor + this.pageOffset)][2]][6] + this.heroes[j][6]) * 65 / 100 - this.heroes[s1][6])
          n = this.enemySlots[this.playerSlots[paramInt1][3]][2];
        break;
      default:
        break;
      }

      // Fixed damage, when set, replaces the computed value in the popup and in the troops lost.
      if (k == 0)
      {
        addDamagePopup(this.enemySlots[this.playerSlots[paramInt1][3]][4], this.enemySlots[this.playerSlots[paramInt1][3]][5], n);
        this.enemySlots[this.playerSlots[paramInt1][3]][2] -= n;
      }
      else
      {
        this.enemySlots[this.playerSlots[paramInt1][3]][2] -= k;
        addDamagePopup(this.enemySlots[this.playerSlots[paramInt1][3]][4], this.enemySlots[this.playerSlots[paramInt1][3]][5], k);
      }

      // A defeated enemy keeps column 15, which the victory code reads later.
      if (this.enemySlots[this.playerSlots[paramInt1][3]][2] <= 0)
      {
        this.enemySlots[this.playerSlots[paramInt1][3]][2] = 0;
        this.enemySlots[this.playerSlots[paramInt1][3]][0] = -1;
        layoutSlots();
        checkEnemyWiped();
      }
    }
    else
    {
      // A defending hero whose chosen skill is 9 dodges with chance 15 per rank: rank 2 blocks
      // rolls 86 to 99.
      switch (this.playerSlots[this.enemySlots[paramInt1][3]][6])
      {
      case 9:
      {
        int i14 = getSkillRank(this.heroes[s1][12]);
        if (Math.abs(this.random.nextInt() % 100) > 100 - i14 * 15)
        {
          n = 0;
          System.out.println(new StringBuffer().append("skill:").append(this.playerSlots[this.enemySlots[paramInt1][3]][6]).append("ok").toString());
          break;
        }
        System.out.println(new StringBuffer().append("skill:").append(this.playerSlots[this.enemySlots[paramInt1][3]][6]).append("notok").toString());
        break;
      }
      default:
        break;
      }

      if (m == 0)
      {
        // Enemy skills: 0, 1 and 4 deal no damage this turn; 5 to 8, 13 and 14 deal the fixed
        // value chosen in runEnemyTurn; 15 deals the attacker's troops times column 10 in tenths.
        switch (this.enemySlots[paramInt1][6])
        {
        case 0:
        case 1:
        case 4:
          n = 0;
          break;
        case 5:
        case 6:
        case 7:
        case 8:
        case 13:
        case 14:
          n = this.enemySlots[paramInt1][12];
          break;
        case 15:
          n = i1 * this.enemySlots[paramInt1][10] / 10;
          break;
        default:
          break;
        }
        this.playerSlots[this.enemySlots[paramInt1][3]][2] -= n;
        if (n > 0)
          addDamagePopup(this.playerSlots[this.enemySlots[paramInt1][3]][4], this.playerSlots[this.enemySlots[paramInt1][3]][5], n);
      }
      else
      {
        addDamagePopup(this.playerSlots[this.enemySlots[paramInt1][3]][4], this.playerSlots[this.enemySlots[paramInt1][3]][5], m);
        this.playerSlots[this.enemySlots[paramInt1][3]][2] -= m;
      }
      // A defeated hero also loses all troops on the map, and the slot empties.
      if (this.playerSlots[this.enemySlots[paramInt1][3]][2] <= 0)
      {
        this.playerSlots[this.enemySlots[paramInt1][3]][2] = 0;
        this.heroes[s1][3] = 0;
        this.playerSlots[this.enemySlots[paramInt1][3]][0] = -1;
        layoutSlots();
        checkPlayerDefeat();
      }
    }

    return n;
  }

  /**
   * Finds the band of levelXp that holds xp: 900 lies between 800 and 1099, giving level 2. At or
   * above the last entry (3000) it returns 5, and a negative xp also runs the search out to 5.
   */
  final short getLevelFromXp(int xp)
  {
    short s = 0;
    if (xp < this.levelXp[(this.levelXp.length - 1)])
    {
      for (; s < this.levelXp.length - 1 && (xp < this.levelXp[s] || xp >= this.levelXp[(s + 1)]); ++s)
        ;
      return s;
    }
    s = (short)(this.levelXp.length - 1);
    return s;
  }

  /**
   * Counts player heroes staying in city who are not in any legion.
   */
  final short countIdleHeroes(int city)
  {
    short s = 0;
    for (int i = 0; i < this.heroes.length; ++i)
      if ((this.heroes[i][0] != -1) && (this.heroes[i][13] == city) && (this.heroes[i][10] == -1))
        ++s;
    return s;
  }

  /**
   * Counts members of the current legion; currentLegion must be a valid index.
   */
  final int countLegionHeroes()
  {
    int i = 0;
    for (int j = 0; j < this.heroes.length; ++j)
      if ((this.heroes[j][0] != -1) && (this.heroes[j][10] == this.legions[this.currentLegion][1]))
        ++i;
    return i;
  }

  /**
   * Steps per round come from the slowest member: the lowest stat 8 plus item bonus, divided by
   * 20, plus 1. A slowest value of 45 gives 3, and a legion with no members gets 1.
   */
  final int getLegionSteps(int leader)
  {
    int i = 0;
    for (int j = 0; j < this.heroes.length; ++j)
    {
      if ((this.heroes[j][0] == -1) || (this.heroes[j][10] != leader))
        continue;
      if (i == 0)
        i = this.heroes[j][8] + getEquipBonus(j, 8);
      else if (i > this.heroes[j][8] + getEquipBonus(j, 8))
        i = this.heroes[j][8] + getEquipBonus(j, 8);
    }
    System.out.println(new StringBuffer().append("step:").append(i / 20 + 1).toString());
    return i / 20 + 1;
  }

  /**
   * Asks for a repaint, then finds the current legion's unit that is still present (frame not -1).
   * With force set, the view centres on it and its action resets to 0. Otherwise only its tile is
   * stored in targetX and targetY.
   */
  final void centerOnActiveUnit(boolean force)
  {
    this.screen.requestRepaint();
    for (int i = 0; i < this.units.size(); ++i)
    {
      Sprite sprite;
      if (((sprite = (Sprite)this.units.elementAt(i)).getBehaviour() == this.currentLegion) && (sprite.state[Sprite.STATE_FRAME] != -1))
      {
        if (force)
        {
          clampViewport(sprite.position[0], sprite.position[1], false, false);
          sprite.setState(sprite.state[Sprite.STATE_DIR], 0);
          return;
        }
        this.targetX = sprite.state[Sprite.STATE_X];
        this.targetY = sprite.state[Sprite.STATE_Y];
        return;
      }
    }
  }

  final int countActiveLegions()
  {
    int i = 0;
    for (int j = 0; j < this.legions.length; ++j)
    {
      if (this.legions[j][0] != -1)
        ++i;
    }
    return i;
  }

  /**
   * Troop capacity for the hero's level, from table 1 column 1. The lookup also overwrites
   * textBuf.
   */
  final int getTroopCapacity(int hero)
  {
    return ((short)formatItem(1, getLevelFromXp(this.heroes[hero][1]), 1, 0, this.textBuf, false));
  }

  /**
   * Index of the first free legion, or legions.length (3) when all are in use.
   */
  final short findFreeLegion()
  {
    short s;
    for (s = 0; s < this.legions.length && this.legions[s][0] != -1; ++s)
      ;
    return s;
  }

  final short[] offsetCell(int x, int y, int distance, int dir)
  {
    // Moves distance units in direction dir (left, right, up, down in directionOffsets) along the
    // map's projected axes, scaled by the tile height.
    int dx = distance * directionOffsets[dir][0];
    int dy = distance * directionOffsets[dir][1];
    int offsetX = dx * this.mapConfig[6] / this.mapConfig[11] + dy * this.mapConfig[9] / this.mapConfig[11];

    int offsetY = dy * this.mapConfig[8] / this.mapConfig[11] + -dx * this.mapConfig[7] / this.mapConfig[11];

    this.shortBuf[0] = (short)(x + offsetX);
    this.shortBuf[1] = (short)(y + offsetY);
    return this.shortBuf;
  }

  /**
   * Next active legion after currentLegion, wrapping round and never returning currentLegion
   * itself; -1 when no other is active.
   */
  final int findNextLegion()
  {
    for (int i = this.currentLegion + 1; i < this.legions.length; ++i)
    {
      if (this.legions[i][0] != -1)
        return i;
    }
    for (int i = 0; i < this.currentLegion; ++i)
    {
      if (this.legions[i][0] != -1)
        return i;
    }
    return -1;
  }

  /**
   * Non-negative random value, taken modulo bound when bound is positive.
   */
  protected final int randomInt(int bound)
  {
    int j = Math.abs(this.random.nextInt());
    if (bound > 0)
      j %= bound;
    return j;
  }

  /**
   * Reads or writes entry index of a level's visit array; a negative level means the current one.
   * Returns 7 when that level has no array or index is out of range, and 0 after a write.
   * runScript treats 7 as "scripts off".
   */
  final byte tileByte(int level, int index, int value, boolean write)
  {
    if (level < 0)
      level = packedStat(2, 0, false);
    byte[] visits;
    if ((visits = this.visited[level]) == null)
      return 7;
    if ((index >= 0) && (index < visits.length))
    {
      if (visits == null)
        return 0;
      if (write)
      {
        visits[index] = ((byte)value);
        return 0;
      }
      return visits[index];
    }
    return 7;
  }

  // Reads or writes a packed byte (index < 4) or short field in counters[1] / counters[2].
  final int packedStat(int i, int j, boolean write)
  {
    // Byte fields: index 2 is bits 16 to 23 of counters[1]. Short fields rely on Java keeping only
    // the low 5 bits of a shift count: index 4 shifts by 64, which acts as 0, and index 5 by 80,
    // which acts as 16. So they are the low and high halves of counters[2].
    int k = 0;
    if (write)
    {
      if (i < 4)
      {
        int l = i * 8;
        this.counters[1] &= ~(255 << l);
        this.counters[1] |= j << l;
      }
      else
      {
        int l = i * 16;
        this.counters[2] &= ~(65535 << l);
        this.counters[2] |= j << l;
      }
    }
    else if (i < 4)
      k = this.counters[1] >> i * 8 & 0xFF;
    else
      k = this.counters[2] >> i * 16 & 0xFFFF;
    return k;
  }

  final int getSkillRank(int uses)
  {
    int j;
    // Counts the thresholds at or below the use count. Example: 6 passes 2, 3 and 5, giving rank 3,
    // and anything below 2 gives 0.
    for (j = 0; (j < this.rankThresholds.length) && (uses >= this.rankThresholds[j]); j++)
      ;
    return j;
  }

  /**
   * Projects tile (col, row) to the centre of its tile in map pixels: x = colStepX·col +
   * rowStepX·row and y = rowStepY·row + colStepY·(cols − col − 1), then half a tile is added (kind
   * 5 adds another half to x). On a flat 24-pixel grid, col 2, row 1 gives (60, 36). The result
   * goes into p, or shortBuf when p is null.
   */
  final short[] tileToScreen(int col, int row, short[] p)
  {
    if (p == null)
      p = this.shortBuf;
    p[0] = ((short)(this.mapConfig[6] * col + this.mapConfig[9] * row));
    p[1] = ((short)(this.mapConfig[8] * row + this.mapConfig[7] * (this.shortBuf[10] - col - 1)));

    if (this.mapConfig[0] == 5)
      p[0] += this.mapConfig[10] >> 1;
    p[0] += this.mapConfig[10] >> 1;
    p[1] += this.mapConfig[11] >> 1;
    return p;
  }

  /**
   * Adds s to sprites in ascending sort-key order, unless it does not touch the view. A key at or
   * below the first goes in front and one at or above the last goes at the end. Otherwise a binary
   * search keeps k below the key and inserts after k, so an equal key lands right after its match.
   */
  private boolean insertSpriteSorted(Sprite s)
  {
    if (!s.checkTouch(this.viewBounds))
      return false;

    if (this.sprites.size() == 0)
    {
      this.sprites.addElement(s);
    }
    else
    {
      int j = s.getSortKey(this.mapConfig[0]);
      int k = 0;
      int m = this.sprites.size() - 1;
      int n = (0 + m) / 2;
      if (j <= ((Sprite)this.sprites.elementAt(0)).getSortKey(this.mapConfig[0]))
      {
        this.sprites.insertElementAt(s, 0);
      }
      else
      {
        if (j < ((Sprite)this.sprites.elementAt(m)).getSortKey(this.mapConfig[0]))
        {
          // binary search for the insert position
          while (m - k > 1)
          {
            int i1 = ((Sprite)this.sprites.elementAt(n)).getSortKey(this.mapConfig[0]);
            if (j == i1)
            {
              k = n;
              break;
            }
            if (j > i1)
              k = n;
            else
              m = n;
            n = (k + m) / 2;
          }
          this.sprites.insertElementAt(s, k + 1);
          return true;
        }
        this.sprites.insertElementAt(s, m + 1);
      }
    }

    return true;
  }

  /**
   * True unless the game is in play mode 4 with no menu open.
   */
  protected final boolean isInputBlocked()
  {
    if (packedStat(0, 0, false) != 4)
      return true;
    if (menuState != -1)
      return true;
    return false;
  }

  /**
   * Resets heroes and cities from tables 2 and 4 and frees all legions, then forms the stage's
   * starting legion from startHeroes and places its unit.
   */
  final void loadLevel()
  {
    for (short s = 0; s < this.heroes.length; ++s)
      for (int i = 0; i < this.heroes[s].length; ++i)
        this.heroes[s][i] = 0;
    for (short s = 0; s < this.heroes.length; ++s)
    {
      this.heroes[s][0] = -1;
      // Table 2 column 9 is the hero's starting level, turned into the minimum experience for that
      // level.
      this.tempValue = ((short)formatItem(2, s, 9, 0, null, false));
      this.heroes[s][1] = this.levelXp[this.tempValue];
      this.heroes[s][2] = ((short)formatItem(2, s, 5, 0, null, false));
      this.tempValue = getLevelFromXp(this.heroes[s][1]);
      // Each hero starts with a full troop load for that level.
      this.heroes[s][3] = ((short)formatItem(1, this.tempValue, 1, 0, null, false));
      this.heroes[s][4] = ((short)formatItem(2, s, 5, 0, null, false));
      this.heroes[s][5] = ((short)formatItem(2, s, 6, 0, null, false));
      // Stats pass through a byte cast, so table values above 127 become negative.
      this.heroes[s][6] = ((short)(byte)formatItem(2, s, 2, 0, null, false));
      this.heroes[s][7] = ((short)(byte)formatItem(2, s, 3, 0, null, false));
      this.heroes[s][8] = ((short)(byte)formatItem(2, s, 4, 0, null, false));
      this.heroes[s][9] = -1;
      this.heroes[s][10] = -1;
      this.heroes[s][11] = ((short)(byte)formatItem(2, s, 8, 0, null, false));
      this.heroes[s][12] = 0;
      this.heroes[s][13] = ((short)formatItem(2, s, 1, 0, null, false));
    }
    for (int i = 0; i < this.legions.length; ++i)
      this.legions[i][0] = -1;
    for (short s = 0; s < this.cities.length; ++s)
    {
      this.cities[s][0] = -1;
      // A city's type and money come from table 4, and its troop pool starts empty.
      this.cities[s][1] = ((short)formatItem(4, s, 2, 0, null, false));
      this.cities[s][2] = ((short)formatItem(4, s, 1, 0, null, false));
      this.cities[s][3] = 0;
    }
    // The starting legion uses the entry whose index equals the stage.
    this.currentLegion = ((byte)this.stage);
    this.legions[this.currentLegion][0] = ((byte)this.currentLegion);
    this.legions[this.currentLegion][1] = ((byte)this.startHeroes[this.stage][0]);
    // Every entry except the last two is a member, and the first one leads. In stage 0, heroes 33,
    // 34 and 36 join under 33 and the unit starts on tile (25, 15).
    for (short s = 0; s < this.startHeroes[this.stage].length - 2; ++s)
    {
      this.heroes[this.startHeroes[this.stage][s]][10] = (short)this.legions[this.currentLegion][1];
      this.heroes[this.startHeroes[this.stage][s]][0] = this.startHeroes[this.stage][s];
      this.heroes[this.startHeroes[this.stage][s]][11] = 1;
    }
    this.legions[this.currentLegion][2] = 0;
    this.legions[this.currentLegion][3] = ((byte)getLegionSteps(this.legions[this.currentLegion][1]));
    addUnitAt(this.currentLegion + 1, this.startHeroes[this.stage][(this.startHeroes[this.stage].length - 2)], this.startHeroes[this.stage][(this.startHeroes[this.stage].length - 1)]);
  }

  /**
   * Restores a save. With ask set it asks first, and a refusal returns true without loading. It
   * then reads the save record in saveGame's order, enters the saved level and restores the units
   * and armies. Returns true only when the level loaded; read errors are swallowed and leave
   * whatever was read so far.
   */
  final boolean loadGame(boolean ask)
  {
    if (ask && !this.screen.confirm(this.screen.getText(6, -1)))
      return true;
    this.screen.setGame(this);
    menuState = -1;
    this.cityId = -1;
    this.pendingUnit = null;
    // Army entries not found in the save stay at -1 and create no unit.
    for (int i = 0; i < this.armies.length; ++i)
      this.armies[i][0] = -1;

    boolean flag1 = false;
    try
    {
      this.busy = true;
      RecordStore recordstore = RecordStore.openRecordStore(this.recordStoreName, true);
      // A negative save id means nothing has been saved yet.
      if (this.saveRecordId < 0)
      {
        recordstore.closeRecordStore();
        return false;
      }
      byte[] abyte0;
      if ((abyte0 = recordstore.getRecord(this.saveRecordId)) == null)
      {
        recordstore.closeRecordStore();
        return false;
      }
      ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0, 0, abyte0.length);
      DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
      try
      {
        for (int i1 = 0; i1 < this.heroes.length; ++i1)
          for (int j1 = 0; j1 < this.heroes[i1].length; ++j1)
            this.heroes[i1][j1] = datainputstream.readShort();
        for (int k1 = 0; k1 < this.cities.length; ++k1)
          for (int l1 = 0; l1 < this.cities[k1].length; ++l1)
            this.cities[k1][l1] = datainputstream.readInt();
        for (int i2 = 0; i2 < this.itemCounts.length; ++i2)
          this.itemCounts[i2] = datainputstream.readShort();
        for (int j2 = 0; j2 < this.legions.length; ++j2)
          for (int k2 = 0; k2 < this.legions[j2].length; ++k2)
            this.legions[j2][k2] = datainputstream.readByte();
        this.currentLegion = datainputstream.readShort();
        this.stage = datainputstream.readShort();
        int l2 = datainputstream.readInt();
        System.out.println(new StringBuffer().append("read legions:").append(l2).toString());
        for (int i3 = 0; i3 < l2; ++i3)
        {
          this.armies[i3][0] = datainputstream.readByte();
          this.armies[i3][1] = datainputstream.readByte();
          this.armies[i3][2] = datainputstream.readByte();
        }

        this.soundOn = datainputstream.readBoolean();
        // counters is replaced by the saved array. The visit arrays follow, each led by a length
        // byte, where 0 means none.
        this.counters = ((int[])this.screen.readArray(datainputstream, 0, 1));
        for (int k3 = 0; k3 < this.visited.length; ++k3)
        {
          byte byte0;
          if ((byte0 = datainputstream.readByte()) == 0)
          {
            this.visited[k3] = null;
          }
          else
          {
            this.visited[k3] = new byte[byte0];
            datainputstream.read(this.visited[k3]);
          }
        }
        this.savedCounters = ((int[])this.screen.readArray(datainputstream, 0, 1));
        // enterLevel clears units and respawns them from the map. The saved unit states are then
        // read onto them in order, which matches only if the map spawns the same units.
        if (enterLevel(packedStat(2, 0, false), -1, -1, 0, true))
        {
          System.out.println(new StringBuffer().append("npcsload:").append(this.units.size()).toString());
          for (int i4 = 0; i4 < this.units.size(); ++i4)
            ((Sprite)this.units.elementAt(i4)).load(datainputstream);
          // Mode 3 skips the entry scripts; updateFrame then switches to mode 4.
          packedStat(0, 3, true);
          for (int i4 = 0; i4 < this.armies.length; ++i4)
            if (this.armies[i4][0] != -1)
              addUnitAt(this.armies[i4][0] + 1, this.armies[i4][1], this.armies[i4][2]);
          flag1 = true;
          this.idle = false;
        }
      }
      catch (Exception exception)
      {
      }

      datainputstream.close();
      recordstore.closeRecordStore();
    }
    catch (Exception exception1)
    {
    }
    return flag1;
  }

  /**
   * Loads map i, sizes a cell, records i as the current level, rebuilds units from tile layers 2
   * and 3, and applies the stage tile overrides. A first visit creates the visit array (filled
   * with 1) and sets mode 2; a return sets mode 1. updateFrame then runs the matching entry
   * scripts.
   */
  private boolean enterLevel(int i, int x, int y, int dir, boolean loading)
  {
    // A failed load shows a message with the level number and sets idle, which stops updateFrame.
    if (!this.screen.loadMap(i, this, true))
    {
      String[] arrayOfString = { new StringBuffer().append("").append(i).toString() };
      this.screen.showMessage(this.screen.format(this.screen.texts[9], arrayOfString), null);
      this.idle = true;
      return false;
    }

    // Cell size scales the tile width to a 24-unit cell for each projection kind: a 44-pixel tile
    // on kind 2 gives 24. Kind 5 uses the tile width as is, and other kinds use the tile size.
    switch (this.mapConfig[0])
    {
    case 2:
      this.cellSize[0] = (this.cellSize[1] = (byte)(this.mapConfig[10] * 24 / 44));
      break;
    case 3:
      this.cellSize[0] = (this.cellSize[1] = (byte)(this.mapConfig[10] * 24 / 42));
      break;
    case 4:
      this.cellSize[0] = (this.cellSize[1] = (byte)(this.mapConfig[10] * 24 / 33));
      break;
    case 5:
      this.cellSize[0] = (this.cellSize[1] = this.mapConfig[10]);
      break;
    default:
      this.cellSize[0] = this.mapConfig[10];
      this.cellSize[1] = this.mapConfig[11];
      break;
    }

    packedStat(2, i, true);
    // Clears both script timers.
    this.counters[2] = 0;
    this.units.removeAllElements();
    if (this.visited[i] == null)
    {
      this.visited[i] = new byte[this.levelSetups.length + 1];
      for (int i1 = 0; i1 < this.visited[i].length; ++i1)
        this.visited[i][i1] = 1;
      packedStat(0, 2, true);
    }
    else
    {
      packedStat(0, 1, true);
    }
    loadLevelTiles();
    for (int i1 = 0; i1 < this.tileGrid.length; ++i1)
    {
      for (int j1 = 0; j1 < this.tileGrid[i1].length; ++j1)
      {
        int k1 = this.tileGrid[i1][j1] >> this.mapConfig[3] & this.layerMasks[2];
        int l1 = this.tileGrid[i1][j1] >> this.mapConfig[4] & this.layerMasks[3];
        // A cell spawns a unit when layer 2 (a 1-based animation id) or layer 3 (a value handed to
        // the unit) is set.
        if (k1 > 0 || l1 > 0)
        {
          Sprite localSprite = new Sprite(this, 0, 0);
          int i2 = 0;
          int[][] arrayOfInt = null;
          if (k1 > 0)
          {
            byte j2 = this.tileIds[1][(k1 - 1)];
            i2 = this.screen.frameFlags[j2];
            arrayOfInt = this.screen.animations[j2];
          }
          localSprite.initialize(j1, i1, arrayOfInt, i2, l1, this.visited[i]);
          this.units.addElement(localSprite);
        }
      }
    }

    return true;
  }

  /**
   * Reads the settings record (id 1): sound flag, settings record id and save record id, each id a
   * byte. An empty store gets a fresh settings record instead. busy stays set until updateFrame
   * clears it.
   */
  final void loadSettings()
  {
    try
    {
      this.busy = true;
      RecordStore recordstore;
      if ((recordstore = RecordStore.openRecordStore(this.recordStoreName, true)).getNumRecords() <= 0)
      {
        recordstore.closeRecordStore();
        saveSettingsRecord();
        return;
      }
      byte[] abyte0;
      if ((abyte0 = recordstore.getRecord(1)) != null)
      {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0, 0, abyte0.length);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try
        {
          this.soundOn = datainputstream.readBoolean();
          this.settingsRecordId = datainputstream.readByte();
          this.saveRecordId = datainputstream.readByte();
        }
        catch (Exception exception)
        {
        }
      }
      recordstore.closeRecordStore();
    }
    catch (Exception exception1)
    {
      exception1.printStackTrace();
    }
  }

  /**
   * Starts a new game from the hero picker: clears visit arrays and counters, switches to mode 4
   * and runs the global scripts for trigger 0.
   */
  final boolean beginGame()
  {
    menuState = -1;
    this.cityId = -1;
    this.pendingUnit = null;
    for (int i = 0; i < this.visited.length; ++i)
      this.visited[i] = null;
    for (int i = 0; i < this.savedCounters.length; ++i)
      this.savedCounters[i] = 0;
    for (int i = 0; i < this.counters.length; ++i)
      this.counters[i] = 0;
    this.idle = false;
    packedStat(0, 4, true);
    runTriggers(0, false);
    return true;
  }

  final Sprite findCollision(int x, int y, int halfWidth, int halfHeight, Sprite self, boolean checkEvents)
  {
    // Returns another unit it touches, self when terrain, an object or the map edge
    // blocks, or null when the spot is free.
    short[] tile = screenToTile(x, y, null, false);
    short px = tile[0];
    short py = tile[1];
    int col = tile[0] / this.cellSize[0];
    int row = tile[1] / this.cellSize[1];
    // The mover's box around the point, in sub-tile units.
    short[] box = { (short)(tile[0] - halfWidth), (short)(tile[1] - halfHeight), (short)(tile[0] + halfWidth), (short)(tile[1] + halfHeight) };
    if (box[0] >= 0 && box[1] >= 0 && box[2] < this.shortBuf[10] * this.cellSize[0] && box[3] < this.shortBuf[11] * this.cellSize[1])
    {
      for (int i = 0; i < this.units.size(); ++i)
      {
        Sprite other;
        if ((other = (Sprite)this.units.elementAt(i)) != self && other.intersects(box, col, row))
        {
          // With checkEvents set, a unit without frames only counts when its handler accepts
          // event 4.
          if (!checkEvents || other.frames != null)
            return other;
          if (other.tick(Sprite.ACT_RETURN, 0))
            return other;
        }
      }
      byte halfW = (byte)(this.cellSize[0] >> 1);
      byte halfH = (byte)(this.cellSize[1] >> 1);
      // Offset of the point from the centre of its cell.
      int dx = px - (col * this.cellSize[0] + halfW);
      int dy = py - (row * this.cellSize[1] + halfH);
      int startCol = -1;
      int startRow = -1;
      int left = (col - 1) * this.cellSize[0];
      int top = (row - 1) * this.cellSize[1];
      // Picks the 2x2 block of cells nearest the point. A start of 0 means the point lies right of
      // or below its cell centre, so the block is this cell and the next; otherwise it is the
      // previous cell and this one.
      if (dx > 0)
      {
        startCol++;
        left += this.cellSize[0];
      }
      if (dy > 0)
      {
        startRow++;
        top += this.cellSize[1];
      }
      byte[][] quarters = { { 0, 0 }, { halfW, 0 }, { halfW, halfH }, { 0, halfH } };
      // check the 2x2 cells around the point against objects and ground blocking bits
      for (int r = 0; r < 2; ++r)
      {
        for (int c = 0; c < 2; ++c)
        {
          int cx;
          int cy;
          if ((cx = col + startCol + c) >= 0 && cx < this.shortBuf[10] && (cy = row + startRow + r) >= 0 && cy < this.shortBuf[11])
          {
            int obj;
            if ((obj = this.tileGrid[cy][cx] >> this.mapConfig[2] & this.layerMasks[1]) > 0)
            {
              byte frame = this.tileIds[0][obj - 1];
              int flags;
              // Object frame flags: bits 4 to 9 at zero mean the object fills its cell; otherwise
              // bits 16 to 23 and 24 to 31 give a half-width and half-height around the cell
              // centre.
              if (((flags = this.screen.frameFlags[frame]) >> 4 & 0x3f) == 0)
              {
                short[] objCell = { (short)(left + c * this.cellSize[0]), (short)top, 0, 0 };
                objCell[2] = (short)(objCell[0] + this.cellSize[0]);
                objCell[3] = (short)(objCell[1] + this.cellSize[1]);
                if (Screen.rectsOverlap(box, objCell))
                  return self;
              }
              else
              {
                int hw = flags >> 16 & 0xff;
                int hh = flags >> 24 & 0xff;
                int mx = left + (this.cellSize[0] >> 1) + c * this.cellSize[0];
                int my = top + (this.cellSize[1] >> 1);
                if (Screen.rectsOverlap(box, new short[] { (short)(mx - hw), (short)(my - hh), (short)(mx + hw), (short)(my + hh) }))
                  return self;
              }
            }
            short[] cell = { (short)(left + c * this.cellSize[0]), (short)top, 0, 0 };
            cell[2] = (short)(cell[0] + this.cellSize[0]);
            cell[3] = (short)(cell[1] + this.cellSize[1]);
            if (Screen.rectsOverlap(box, cell))
            {
              int ground;
              // Ground id 0, meaning no ground, blocks.
              if ((ground = (this.tileGrid[cy][cx] >> this.mapConfig[1] & this.layerMasks[0]) * 2) < 2)
                return self;
              if (this.tileFrames[ground - 1] == 15)
                return self;
              if (this.tileFrames[ground - 1] != 0)
              {
                for (int q = 0; q < 4; ++q)
                {
                  // Each of bits 0 to 3 blocks one quarter of the cell, inset 2 units on every
                  // side so a mover can brush past its edge.
                  if ((this.tileFrames[ground - 1] >> q & 1) != 0)
                  {
                    short[] part = { (short)(left + c * this.cellSize[0] + quarters[q][0] + 2), (short)(top + quarters[q][1] + 2), 0, 0 };
                    part[2] = (short)(part[0] + halfW - 4);
                    part[3] = (short)(part[1] + halfH - 4);
                    if (Screen.rectsOverlap(box, part))
                      return self;
                  }
                }
              }
            }
          }
        }
        top += this.cellSize[1];
      }
      return null;
    }
    return self;
  }

  /**
   * Does nothing with sound off. Otherwise it stops any of the four effects that reports state 0,
   * so effects do not overlap, then plays the select effect once at gain 240.
   */
  final void playSelectSound()
  {
    if (!this.soundOn)
      return;
    if (this.selectSound.getState() == 0)
      this.selectSound.stop();
    if (this.moveSound.getState() == 0)
      this.moveSound.stop();
    if (this.captureSound.getState() == 0)
      this.captureSound.stop();
    if (this.defeatSound.getState() == 0)
      this.defeatSound.stop();
    this.selectSound.setGain(240);
    this.selectSound.play(1);
  }

  /**
   * Same as playSelectSound, but plays the move effect.
   */
  final void playMoveSound()
  {
    if (!this.soundOn)
      return;
    if (this.selectSound.getState() == 0)
      this.selectSound.stop();
    if (this.moveSound.getState() == 0)
      this.moveSound.stop();
    if (this.captureSound.getState() == 0)
      this.captureSound.stop();
    if (this.defeatSound.getState() == 0)
      this.defeatSound.stop();
    this.moveSound.setGain(240);
    this.moveSound.play(1);
  }

  /**
   * Same as playSelectSound, but plays the capture effect, used when the enemy side is wiped out.
   */
  final void playCaptureSound()
  {
    if (!this.soundOn)
      return;
    if (this.selectSound.getState() == 0)
      this.selectSound.stop();
    if (this.moveSound.getState() == 0)
      this.moveSound.stop();
    if (this.captureSound.getState() == 0)
      this.captureSound.stop();
    if (this.defeatSound.getState() == 0)
      this.defeatSound.stop();
    this.captureSound.setGain(240);
    this.captureSound.play(1);
  }

  /**
   * Same as playSelectSound, but plays the defeat effect.
   */
  final void playDefeatSound()
  {
    if (!this.soundOn)
      return;
    if (this.selectSound.getState() == 0)
      this.selectSound.stop();
    if (this.moveSound.getState() == 0)
      this.moveSound.stop();
    if (this.captureSound.getState() == 0)
      this.captureSound.stop();
    if (this.defeatSound.getState() == 0)
      this.defeatSound.stop();
    this.defeatSound.setGain(240);
    this.defeatSound.play(1);
  }

  final short[] screenToTile(int i, int j, short[] p, boolean wholeCells)
  {
    if (p == null)
      p = this.shortBuf;
    // This is the inverse of tileToScreen's projection. With wholeCells false the result is scaled
    // by cellSize to give sub-tile units. With wholeCells true a negative result becomes -1 instead
    // of being truncated toward 0.
    int k = this.mapConfig[7] * i + this.mapConfig[6] * j - this.shortBuf[10] * this.mapConfig[7] * this.mapConfig[6];
    if (!wholeCells)
      k *= this.cellSize[1];
    if ((k < 0) && (wholeCells))
      p[1] = -1;
    else
      p[1] = ((short)(k / (this.mapConfig[7] * this.mapConfig[9] + this.mapConfig[6] * this.mapConfig[8])));

    // Staggered kind 5 maps shift x by the same extra half tile that tileToScreen adds.
    if (this.mapConfig[0] == 5)
      i -= (this.mapConfig[10] >> 1);
    int l = this.mapConfig[8] * i - this.mapConfig[9] * j + this.mapConfig[9] * this.mapConfig[7] * this.shortBuf[10];
    if (!wholeCells)
      l *= this.cellSize[0];
    if ((l < 0) && (wholeCells))
      p[0] = -1;
    else
      p[0] = ((short)(l / (this.mapConfig[6] * this.mapConfig[8] + this.mapConfig[9] * this.mapConfig[7])));

    return p;
  }

  /**
   * When asked and confirmed, runs exit trigger 3 on the global scripts, the level script and the
   * units, then saves; a failed save shows the error and returns false. Otherwise, a refusal
   * included, it only hands the game to the screen and returns true.
   */
  final boolean saveAndExit(boolean ask)
  {
    if (ask && this.screen.confirm(this.screen.getText(7, -1)))
    {
      runTriggers(3, false);
      runTriggers(3, true);
      notifySprites(3, 0);
      if (!saveGame(0))
      {
        this.screen.showMessage(this.screen.getText(4, 5), null);
        return false;
      }
    }
    this.screen.setGame(this);
    return true;
  }

  /**
   * Clears the targets and skills of living player slots and frees every popup.
   */
  final void clearBattleStateAll()
  {
    int i;
    for (i = 0; i < this.playerSlots.length; ++i)
    {
      if (this.playerSlots[i][0] == -1)
        continue;
      this.playerSlots[i][3] = -1;
      this.playerSlots[i][6] = -1;
    }
    for (i = 0; i < this.popups.length; ++i)
      this.popups[i][3] = 0;
  }

  /**
   * Advances one frame with key code i (0 for none) and returns true only while idle. Modes 1 and
   * 2, set by enterLevel, run the level's entry scripts, with stage intro messages on a first
   * visit; mode 3, after loading, skips them. All three then switch to mode 4 and recenter. Mode 4
   * is play: the win check, the battle update, menu keys, legion switching and sprite input. Mode
   * 5 is the hero picker. Afterwards the script timers tick and sprites are re-sorted when
   * flagged.
   */
  final boolean updateFrame(int i)
  {
    if (this.idle)
      return true;
    this.counters[0] += 1;
    int j = packedStat(0, 0, false);
    if (this.busy)
    {
      // The busy period ends here: the screen's load state steps through -1 to 1 and a repaint is
      // asked for.
      this.screen.setLoadState(-1);
      this.busy = false;
      this.screen.setLoadState(1);
      this.screen.requestRepaint();
    }
    switch (j)
    {
    case 1:
      runTriggers(1, true);
      notifySprites(1, 0);
      packedStat(0, 4, true);
      centerOnActiveUnit(true);
      break;
    case 2:
      runTriggers(0, true);
      notifySprites(0, 0);
      switch (this.stage)
      {
      case 0:
        this.screen.showMessage(this.messages[0][0], null);
        this.screen.showMessage(this.messages[0][1], null);
        this.screen.showMessage(this.messages[0][2], null);
        this.screen.showMessage(this.messages[0][3], null);
        break;
      case 1:
        this.screen.showMessage(this.messages[0][4], null);
        this.screen.showMessage(this.messages[0][5], null);
        this.screen.showMessage(this.messages[0][6], null);
        this.screen.showMessage(this.messages[0][7], null);
        this.screen.showMessage(this.messages[0][8], null);
        this.screen.showMessage(this.messages[0][9], null);
        // Stage 1 opens with scripted battle 3.
        enterBattle(3, -1);
        break;
      case 2:
        this.screen.showMessage(this.messages[0][10], null);
        this.screen.showMessage(this.messages[0][11], null);
        this.screen.showMessage(this.messages[0][12], null);
        break;
      default:
        break;
      }
      runTriggers(1, true);
      notifySprites(1, 0);
      packedStat(0, 4, true);
      centerOnActiveUnit(true);
      break;
    case 3:
      packedStat(0, 4, true);
      centerOnActiveUnit(true);
      break;
    case 4:
      // All cities held: a randomly chosen closing message naming the current leader, then back to
      // the main screen.
      if (allCitiesControlled())
      {
        formatItem(2, this.legions[this.currentLegion][1], 0, 0, this.textBuf, false);
        int k = Math.abs(this.random.nextInt() % 2);
        String[] args = { this.textBuf[0] };
        this.screen.showMessage(this.screen.format(this.screen.getLine(this.screen.texts[18], 10 + k), args), null);
        if (k == 0)
          this.screen.showMessage(this.screen.getLine(this.screen.texts[18], 12), null);
        this.screen.showMessage(this.screen.getLine(this.screen.texts[18], 13), null);
        returnToMenu();
      }

      // Runs every frame: it advances a battle, or restarts the music on the map.
      updateBattle();
      // -9 or -6 on the map opens the options menu.
      if (((i == -9) || (i == -6)) && (menuState == -1))
      {
        menuState = 0;
        break;
      }

      // -7 on the map ends the round after confirmation.
      if ((i == -7) && (menuState == -1) && this.screen.confirm(this.screen.getLine(this.screen.texts[19], 23)))
      {
        endRound();
        centerOnActiveUnit(true);
      }

      if (menuState != -1)
      {
        handleStateKey(i);
        this.screen.refresh();
        break;
      }

      // KEY_NUM3 switches to the next legion, unless this legion's unit is mid-move (action 1).
      if (i == 51)
      {
        for (int k = 0; k < this.units.size(); ++k)
        {
          Sprite localSprite;
          if (((localSprite = (Sprite)this.units.elementAt(k)).getBehaviour() == this.currentLegion) && (localSprite.state[Sprite.STATE_FRAME] != -1) && (localSprite.state[Sprite.STATE_ACT] == 1))
            return false;
        }
        int k;
        if ((k = findNextLegion()) != -1)
        {
          this.currentLegion = k;
          centerOnActiveUnit(true);
          this.screen.requestRepaint();
        }
      }
      // Any other input goes to the units, which can move or trigger scripts.
      notifySprites(-1, i);
      break;
    case 5:
      if ((i != 53) && (i != -6) && (i != -5))
      {
        if (i == -7)
          returnToMenu();
        else
          scrollList(i);
      }
      else
      {
        // Confirm takes the picker row as the stage and starts the game.
        this.stage = (this.pageCursor + this.pageOffset);
        System.out.println(new StringBuffer().append("gameLevel:").append(this.stage).toString());
        this.screen.showMessage(this.screen.getLine(this.screen.texts[18], 14), null);
        beginGame();
      }
      this.screen.refresh();
      break;
    default:
      break;
    }

    // Timers 4 and 5 count down once per frame. Reaching 0 fires trigger 8 on the level script for
    // timer 5 and on the global scripts for timer 4. A value of 30 fires 30 frames later.
    for (int k = 4; k <= 5; k++)
    {
      int m;
      if ((m = packedStat(k, 0, false)) > 0)
      {
        m--;
        packedStat(k, m, true);
        if (m <= 0)
          runTriggers(8, k == 5);
      }
    }

    // Bit 1 asks for a re-sort: sprites is cleared and every unit touching the view is inserted
    // again in order.
    if (this.redrawFlags != 0)
    {
      if ((this.redrawFlags & 0x2) != 0)
      {
        this.sprites.removeAllElements();
        for (int k = 0; k < this.units.size(); k++)
          insertSpriteSorted((Sprite)this.units.elementAt(k));
      }
      this.screen.refresh();
    }

    return false;
  }

  /**
   * While menuState is 14, drives the battle each frame; otherwise it only keeps the music
   * playing. Player animation timers run from 1 to 8 and stop at 0. Phase 5 waits 16 frames and
   * then lets the enemies choose, phase 6 plays their attacks one at a time, and phases 7 and 8
   * wait 12 frames before applying defeat or victory.
   */
  final void updateBattle()
  {
    if (menuState == 14)
    {
      try
      {
        // Music stops while a battle is shown and restarts on the map.
        if ((this.soundOn) && (this.music.getState() == Player.STARTED))
          this.music.stop();
      }
      catch (Exception e)
      {
      }
      for (int k = 0; k < this.playerSlots.length; ++k)
      {
        if (this.playerSlots[k][8] > 0)
        {
          if (this.playerSlots[k][8] < 8)
            this.playerSlots[k][8] += 1;
          else
            this.playerSlots[k][8] = 0;
        }
      }
      switch (phase)
      {
      case 5:
        if (this.counters[0] < 16)
        {
          ++this.counters[0];
          break;
        }
        // runEnemyTurn may fire the guns and choose enemy skills. The player's orders and
        // animations are then cleared.
        runEnemyTurn();
        for (int j = 0; j < this.playerSlots.length; ++j)
        {
          if (this.playerSlots[j][0] == -1)
            continue;
          this.playerSlots[j][3] = -1;
          this.playerSlots[j][6] = -1;
          this.playerSlots[j][8] = 0;
        }
        // Each enemy that can act starts an attack on a random living hero; one that cannot act
        // takes one turn off its counter.
        for (int j = 0; j < this.enemySlots.length; ++j)
        {
          if ((this.enemySlots[j][0] != -1) && (this.enemySlots[j][7] == 0))
          {
            this.enemySlots[j][8] = 1;
            this.enemySlots[j][3] = ((short)pickRandomHeroSlot());
          }
          else if (this.enemySlots[j][7] > 0)
          {
            --this.enemySlots[j][7];
          }
        }
        break;
      case 6:
        // Gun firing animation: after 5 steps the gun returns to its idle row.
        for (int j = 0; j < 2; ++j)
        {
          if ((this.cannons[j] != -1) && (this.cannons[(j + 2)] == 1))
          {
            if (this.cannons[(j + 4)] < 5)
              ++this.cannons[(j + 4)];
            else
            {
              this.cannons[(j + 4)] = 0;
              this.cannons[(j + 2)] = 0;
            }
          }
        }
        for (int k = 0; k < this.enemySlots.length; ++k)
        {
          if ((this.enemySlots[k][0] != -1) && (this.enemySlots[k][8] > 0))
          {
            // If the chosen target died meanwhile, a new living target is picked.
            if (this.playerSlots[this.enemySlots[k][3]][0] == -1)
              this.enemySlots[k][3] = ((short)pickRandomHeroSlot());
            // Only the first attacking enemy advances in a frame, because break leaves the loop;
            // attacks therefore resolve one after another, each after 12 frames.
            if (this.enemySlots[k][8] < 12)
            {
              ++this.enemySlots[k][8];
              break;
            }
            computeDamage(k, 1);
            this.enemySlots[k][8] = 0;
            // Enemy skill 0 restores the enemy to half its maximum troops after attacking.
            if (this.enemySlots[k][6] == 0)
              this.enemySlots[k][2] = ((short)(this.enemySlots[k][1] / 2));
            this.enemySlots[k][6] = -1;
            this.enemySlots[k][10] = 0;
            this.enemySlots[k][12] = 0;
          }
        }
        // advanceBattleTimers returns false while any enemy is still animating. The player regains
        // control only after every attacker has finished.
        // While every living hero is still stunned, the enemies take another turn.
        if ((advanceBattleTimers()) && (phase != 7))
        {
          phase = 5;
          for (int k = 0; k < this.playerSlots.length; ++k)
            if ((this.playerSlots[k][0] != -1) && (this.playerSlots[k][7] <= 0))
              phase = 1;
          if (phase == 1)
            handleBattleKey(-2);
          else
            this.counters[0] = 0;
        }
        break;
      case 7:
        if (this.counters[0] < 12)
        {
          ++this.counters[0];
          break;
        }
        // Losing with the starting legion, the one whose index equals stage, ends the game with
        // that stage's message.
        if (this.currentLegion == this.stage)
        {
          removeLegionUnit();
          menuState = -1;
          this.screen.showMessage(this.messages[0][13 + this.stage], null);
          returnToMenu();
          break;
        }
        // Otherwise the legion is lost: its members leave play, its unit is removed, and control
        // moves to the next legion.
        formatItem(2, this.legions[this.currentLegion][1], 0, 0, this.textBuf, false);
        this.screen.showMessage(new StringBuffer().append(this.textBuf[0]).append(this.screen.getLine(this.screen.texts[19], 36)).toString(), null);
        for (int j = 0; j < this.heroes.length; ++j)
        {
          if (this.heroes[j][10] == this.legions[this.currentLegion][1])
          {
            this.heroes[j][0] = -1;
            this.heroes[j][10] = -1;
          }
        }
        removeLegionUnit();
        this.legions[this.currentLegion][0] = -1;
        phase = -1;
        menuState = -1;
        this.currentLegion = findNextLegion();
        centerOnActiveUnit(true);
        break;
      case 8:
      {
        if (this.counters[0] < 12)
        {
          ++this.counters[0];
          break;
        }
        // Experience reward: the total maximum troops of every enemy placed, split evenly among
        // the survivors. Enemies with 600 and 400 and two survivors give 500 each.
        int count = 0;
        for (int j = 0; j < this.enemySlots.length; ++j)
          if (this.enemySlots[j][15] != -1)
            count += this.enemySlots[j][1];
        int survivedCount = 0;
        for (int j = 0; j < this.playerSlots.length; ++j)
          if (this.playerSlots[j][0] != -1)
            ++survivedCount;
        this.screen.showMessage(new StringBuffer().append(this.screen.getLine(this.screen.texts[19], 24)).append(this.screen.getLine(this.screen.texts[19], 29)).append(Integer.toString(count / survivedCount)).toString(), null);
        for (int j = 0; j < this.playerSlots.length; ++j)
        {
          if (this.playerSlots[j][0] == -1)
            continue;
          // Survivors keep the troops they have left on the map.
          this.heroes[this.playerSlots[j][0]][3] = this.playerSlots[j][2];
          short prevLevel = getLevelFromXp(this.heroes[this.playerSlots[j][0]][1]);
          this.heroes[this.playerSlots[j][0]][1] += (short)(count / survivedCount);
          // A hero who gains a level gets a message naming the new level.
          if (getLevelFromXp(this.heroes[this.playerSlots[j][0]][1]) != prevLevel)
          {
            formatItem(2, this.playerSlots[j][0], 0, 0, this.textBuf, false);
            this.textBuf[1] = this.textBuf[0];
            formatItem(1, getLevelFromXp(this.heroes[this.playerSlots[j][0]][1]), 0, 0, this.textBuf, false);
            this.screen.showMessage(new StringBuffer().append(this.textBuf[1]).append(this.screen.texts[14]).append(this.textBuf[0]).toString(), null);
          }
          System.out.println(new StringBuffer().append("score:").append(count / survivedCount).toString());
        }
        menuState = -1;
        phase = -1;
        // A scripted battle activates the sprite that started it.
        if (this.pendingUnit != null)
          this.pendingUnit.activate();
        int announced = 0;
        for (int k = 0; k < this.enemySlots.length; ++k)
        {
          short s1;
          if ((s1 = this.enemySlots[k][15]) != -1)
          {
            // A defeated enemy hero whose table 2 column 10 is 0 joins the player; only the first
            // such hero is announced.
            this.tempValue = ((short)formatItem(2, s1, 10, 0, null, false));
            if (this.tempValue == 0)
            {
              this.heroes[s1][0] = s1;
              this.heroes[s1][11] = 1;
              if (announced == 0)
              {
                formatItem(2, s1, 0, 0, this.textBuf, false);
                this.screen.showMessage(new StringBuffer().append(this.textBuf[0]).append(this.screen.getLine(this.screen.texts[19], 30)).toString(), null);
                announced = 1;
              }
            }
          }
        }
        // After a city battle the city becomes the player's and its menu opens.
        if (this.cityId != -1)
        {
          this.cities[this.cityId][0] = (short)this.cityId;
          formatItem(4, this.cityId, 0, 0, this.textBuf, false);
          menuState = 4;
        }
        break;
      }
      default:
        break;
      }
      return;
    }
    try
    {
      if ((this.soundOn) && (this.music.getState() != Player.STARTED))
        this.music.start();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Passes an event, or a key for event -1, to the units in order and stops at the first that
   * returns true.
   */
  private void notifySprites(int event, int key)
  {
    for (int i = 0; i < this.units.size(); ++i)
      if (((Sprite)this.units.elementAt(i)).tick(event, key))
        return;
  }

  /**
   * Stores the whole game in one record: heroes as shorts, cities as ints, item counts, legions as
   * bytes, current legion and stage, the legion count and (legion, x, y) bytes, the sound flag,
   * counters, visit arrays, savedCounters, then each unit's own state. Refuses when no map is
   * loaded. The first save adds a record and keeps its id; later saves overwrite it.
   */
  final boolean saveGame(int slot)
  {
    if (this.tileGrid == null)
      return false;
    boolean flag = false;
    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
    DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
    try
    {
      try
      {
        for (int i = 0; i < this.heroes.length; ++i)
          for (int j = 0; j < this.heroes[i].length; ++j)
            dataoutputstream.writeShort(this.heroes[i][j]);
        for (int i = 0; i < this.cities.length; ++i)
          for (int j = 0; j < this.cities[i].length; ++j)
            dataoutputstream.writeInt(this.cities[i][j]);
        for (int i = 0; i < this.itemCounts.length; ++i)
          dataoutputstream.writeShort(this.itemCounts[i]);
        for (int i = 0; i < this.legions.length; ++i)
          for (int j = 0; j < this.legions[i].length; ++j)
            dataoutputstream.writeByte(this.legions[i][j]);
        dataoutputstream.writeShort(this.currentLegion);
        dataoutputstream.writeShort(this.stage);
        int legionCount = countActiveLegions();
        System.out.println(new StringBuffer().append("write legions:").append(legionCount).toString());
        dataoutputstream.writeInt(legionCount);
        for (int i = 0; i < this.units.size(); ++i)
        {
          Sprite localSprite;
          if (((localSprite = (Sprite)this.units.elementAt(i)).state[Sprite.STATE_FRAME] != -1) && (localSprite.getBehaviour() < 3))
          {
            // Each army entry is three bytes: legion index, x, y. Only units still present
            // (state[STATE_FRAME] != -1) with legion index below 3 are written.
            dataoutputstream.writeByte((byte)localSprite.getBehaviour());
            dataoutputstream.writeByte(localSprite.state[Sprite.STATE_X]);
            dataoutputstream.writeByte(localSprite.state[Sprite.STATE_Y]);
          }
        }

        dataoutputstream.writeBoolean(this.soundOn);
        // Arrays go through the screen's writer; loadGame reads them back with readArray.
        this.screen.writeArray(dataoutputstream, this.counters, 1);
        // A visit array is written as a length byte followed by its bytes, and 0 marks a level
        // never entered.
        for (int i = 0; i < this.visited.length; ++i)
        {
          if (this.visited[i] == null)
          {
            dataoutputstream.writeByte(0);
          }
          else
          {
            dataoutputstream.writeByte(this.visited[i].length);
            dataoutputstream.write(this.visited[i]);
          }
        }

        this.screen.writeArray(dataoutputstream, this.savedCounters, 1);
        System.out.println(new StringBuffer().append("npcs:").append(this.units.size()).toString());
        for (int i = 0; i < this.units.size(); ++i)
          ((Sprite)this.units.elementAt(i)).save(dataoutputstream);
      }
      catch (Exception localException1)
      {
        return false;
      }
      dataoutputstream.close();
      byte[] abyte0 = bytearrayoutputstream.toByteArray();
      RecordStore recordstore = RecordStore.openRecordStore(this.recordStoreName, true);
      if (this.saveRecordId < 0)
        this.saveRecordId = recordstore.addRecord(abyte0, 0, abyte0.length);
      else
        recordstore.setRecord(this.saveRecordId, abyte0, 0, abyte0.length);
      recordstore.closeRecordStore();
      // The settings record keeps the save's id, so Continue finds it after a relaunch.
      saveSettingsRecord();
      flag = true;
    }
    catch (Exception localException2)
    {
    }

    return flag;
  }

  /**
   * Writes the sound flag and both record ids, each id as its low byte. Creates the record when
   * the store is empty and otherwise overwrites settingsRecordId.
   */
  final boolean saveSettingsRecord()
  {
    boolean flag = false;
    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
    DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
    try
    {
      try
      {
        dataoutputstream.writeBoolean(this.soundOn);
        dataoutputstream.write(this.settingsRecordId);
        dataoutputstream.write(this.saveRecordId);
      }
      catch (Exception localException1)
      {
        dataoutputstream.close();
      }
      dataoutputstream.close();
      byte[] abyte0 = bytearrayoutputstream.toByteArray();
      RecordStore recordstore = RecordStore.openRecordStore(this.recordStoreName, true);
      if (recordstore.getNumRecords() <= 0)
        this.settingsRecordId = recordstore.addRecord(abyte0, 0, abyte0.length);
      else
        recordstore.setRecord(this.settingsRecordId, abyte0, 0, abyte0.length);
      recordstore.closeRecordStore();
      flag = true;
    }
    catch (Exception localException2)
    {
    }

    return flag;
  }

  /**
   * Opens the hero picker: a list of three rows and one column, in mode 5.
   */
  final boolean startNewGame()
  {
    this.idle = false;
    this.pageSize = 3;
    this.visibleColumns = 1;
    this.pinnedColumns = 0;
    this.listCount = 3;
    this.columnCount = 1;
    this.pageOffset = 0;
    this.scrollOffset = 0;
    this.pageCursor = 0;
    packedStat(0, 5, true);
    return true;
  }

  /**
   * Gun shot on player slot paramInt2. A level 1 gun has strength 450 and each further level adds
   * 150; the defence is half the hero's stat 6. A level 1 gun against stat 60 and 500 troops:
   * 80·(64000/7300 = 8)·450/400 = 720, then 720·900/(950·10) = 68 troops lost.
   */
  final void attackWithCannon(int paramInt1, int paramInt2)
  {
    if (this.playerSlots[paramInt2][0] == -1)
      return;
    int i = 450 + (this.cannons[paramInt1] - 1) * 150;
    short s = this.playerSlots[paramInt2][2];
    int k = this.heroes[this.playerSlots[paramInt2][0]][6] / 2;
    int j = 80 * (800 * 80 / (6400 + k * k)) * i / 400;
    int l = j * (i * 2) / ((i + s) * 10);

    this.playerSlots[paramInt2][2] -= l;
    addDamagePopup(this.playerSlots[paramInt2][4], this.playerSlots[paramInt2][5], l);
    if (this.playerSlots[paramInt2][2] <= 0)
    {
      this.heroes[this.playerSlots[paramInt2][0]][3] = 0;
      this.playerSlots[paramInt2][2] = 0;
      this.playerSlots[paramInt2][0] = -1;
      layoutSlots();
      checkPlayerDefeat();
    }
  }

  /**
   * Centres the view on (i, j), given in map pixels or, with inTiles, as a tile. The scroll offset
   * is clamped so the view never shows beyond the map's top-left or past its pixel size in
   * shortBuf 8 and 9. Returns false when nothing changed and force is off. Otherwise it recomputes
   * the visible range and sets redraw bit 0.
   */
  final boolean clampViewport(int i, int j, boolean inTiles, boolean force)
  {
    if (inTiles)
    {
      tileToScreen(i, j, this.shortBuf);
      i = this.shortBuf[0];
      j = this.shortBuf[1];
    }
    // The old offset is kept so an unchanged view can return early.
    short word0 = this.shortBuf[6];
    short word1 = this.shortBuf[7];
    this.shortBuf[6] = ((short)((this.viewBounds[2] + this.viewBounds[0] >> 1) - i));
    if (this.shortBuf[6] > this.viewBounds[0])
      this.shortBuf[6] = this.viewBounds[0];
    if (this.viewBounds[2] - this.shortBuf[6] > this.shortBuf[8])
      this.shortBuf[6] = ((short)(this.viewBounds[2] - this.shortBuf[8]));
    this.shortBuf[7] = ((short)((this.viewBounds[3] + this.viewBounds[1] >> 1) - j));
    if (this.shortBuf[7] > this.viewBounds[1])
      this.shortBuf[7] = this.viewBounds[1];
    if (this.viewBounds[3] - this.shortBuf[7] > this.shortBuf[9])
      this.shortBuf[7] = ((short)(this.viewBounds[3] - this.shortBuf[9]));
    if (!force && word0 == this.shortBuf[6] && word1 == this.shortBuf[7])
      return false;
    if (this.mapConfig[0] < 2)
    {
      // Kinds 0 and 1: visible columns and rows come from the scroll offset, rounded outward and
      // clamped to the map. Other kinds walk the whole map and cull per cell.
      this.shortBuf[2] = ((short)((this.viewBounds[0] - this.shortBuf[6]) / this.mapConfig[10]));
      this.shortBuf[4] = ((short)((this.viewBounds[2] - this.shortBuf[6] + this.mapConfig[10] - 1) / this.mapConfig[10]));
      this.shortBuf[3] = ((short)((this.viewBounds[1] - this.shortBuf[7]) / this.mapConfig[11]));
      this.shortBuf[5] = ((short)((this.viewBounds[3] - this.shortBuf[7] + this.mapConfig[11] - 1) / this.mapConfig[11]));
      if (this.shortBuf[2] < 0)
        this.shortBuf[2] = 0;
      if (this.shortBuf[3] < 0)
        this.shortBuf[3] = 0;
      if (this.shortBuf[5] > this.shortBuf[11])
        this.shortBuf[5] = this.shortBuf[11];
      if (this.shortBuf[4] > this.shortBuf[10])
        this.shortBuf[4] = this.shortBuf[10];
    }
    else
    {
      this.shortBuf[3] = 0;
      this.shortBuf[2] = 0;
      this.shortBuf[4] = this.shortBuf[10];
      this.shortBuf[5] = this.shortBuf[11];
    }
    this.redrawFlags |= 1;
    return true;
  }

  /**
   * Starts a popup in the first free entry; when all four are busy, this number is not shown.
   */
  final void addDamagePopup(int x, int y, int value)
  {
    for (int l = 0; l < this.popups.length; ++l)
    {
      if (this.popups[l][3] != 0)
        continue;
      System.out.println(new StringBuffer().append("x:").append(x).toString());
      this.popups[l][0] = ((short)x);
      this.popups[l][1] = ((short)y);
      System.out.println(new StringBuffer().append("y:").append(y).toString());
      this.popups[l][2] = ((short)value);
      this.popups[l][3] += 1;
      return;
    }
  }

  /**
   * Sets up a battle and switches to menuState 14, phase 1. Both sides are cleared, and the
   * current legion's heroes that still have troops are placed. The enemy is the fixed line-up of
   * battle when battle is not -1. Otherwise it is the city's unowned, joinable heroes staying
   * there, with guns from table 4 column 4. The faction's background image is loaded and the other
   * one dropped.
   */
  final void enterBattle(int battle, int city)
  {
    this.cannons[0] = -1;
    this.cannons[1] = -1;
    this.cannons[2] = 0;
    this.cannons[3] = 0;
    clearBattleStateAll();
    int k;
    for (k = 0; k < this.playerSlots.length; ++k)
    {
      this.playerSlots[k][0] = -1;
      this.playerSlots[k][3] = -1;
      this.playerSlots[k][1] = 0;
      this.playerSlots[k][6] = -1;
      this.playerSlots[k][7] = 0;
      this.playerSlots[k][8] = 0;
      this.playerSlots[k][9] = 0;
      this.playerSlots[k][10] = 10;
      this.playerSlots[k][11] = 10;
      this.playerSlots[k][12] = 0;
      this.playerSlots[k][13] = 0;
      this.playerSlots[k][14] = 0;
    }
    for (k = 0; k < this.enemySlots.length; ++k)
    {
      this.enemySlots[k][0] = -1;
      this.enemySlots[k][3] = -1;
      this.enemySlots[k][6] = -1;
      this.enemySlots[k][7] = 0;
      this.enemySlots[k][8] = 0;
      this.enemySlots[k][1] = 0;
      this.enemySlots[k][9] = 0;
      this.enemySlots[k][10] = 10;
      this.enemySlots[k][11] = 10;
      this.enemySlots[k][12] = 0;
      this.enemySlots[k][13] = 0;
      this.enemySlots[k][14] = 0;
      this.enemySlots[k][15] = -1;
    }
    for (short s = 0; s < this.heroes.length; ++s)
    {
      if ((this.heroes[s][0] != -1) && (this.heroes[s][10] == this.legions[this.currentLegion][1]) && (this.heroes[s][3] > 0))
        placeUnit(this.heroes[s][0], 0);
    }
    // A scripted battle always uses faction 0 and is not tied to a city.
    if (battle != -1)
    {
      this.cityId = -1;
      this.faction = 0;
      for (short s = 0; s < this.cityDefenders[battle].length; ++s)
        placeUnit(this.cityDefenders[battle][s], 1);
    }
    else
    {
      this.faction = ((short)formatItem(4, this.cityId, 7, 0, null, false));
      int j1 = 0;
      for (int i1 = 0; i1 < this.heroes.length; ++i1)
      {
        if ((this.heroes[i1][13] == this.cityId) && (this.heroes[i1][0] == -1) && (this.heroes[i1][11] == 1))
        {
          placeUnit(i1, 1);
          ++j1;
        }
      }
      // A lone city defender is joined by hero 66.
      if (j1 == 1)
        placeUnit(66, 1);
      short s1;
      // A gun count above 2 makes the top gun level 2 and gives the rest to the bottom gun: 3
      // gives levels 2 and 1.
      if ((s1 = (short)formatItem(4, this.cityId, 4, 0, null, false)) > 0)
      {
        if (s1 > 2)
        {
          this.cannons[0] = 2;
          this.cannons[1] = (short)(s1 - 2);
        }
        else
        {
          this.cannons[0] = s1;
        }
      }
    }
    if (this.faction == 0)
    {
      this.screen.unloadImage(this.screen.altBattleBackground);
      this.screen.loadImage(3, this.screen.battleBackground, true);
    }
    else
    {
      this.screen.unloadImage(this.screen.battleBackground);
      this.screen.loadImage(4, this.screen.altBattleBackground, true);
    }

    layoutSlots();
    menuState = 14;
    phase = 1;
  }

  /**
   * Starts the enemy turn. When at least one enemy can act, it sets phase 6, rolls the guns and
   * lets each able enemy with skill uses left try its hero's skill. With no able enemy, phase
   * stays 1 and the player acts again.
   */
  final void runEnemyTurn()
  {
    phase = 1;
    int i = 0;
    while (i < this.enemySlots.length)
    {
      if ((this.enemySlots[i][0] == -1) || (this.enemySlots[i][7] != 0))
      {
        ++i;
        continue;
      }
      phase = 6;
      // Gun 0 fires when the roll beats 30 - 10·stage: on stage 0 rolls 31 to 99 fire, on stage 2
      // rolls 11 to 99.
      if ((this.cannons[0] != -1) && (Math.abs(this.random.nextInt() % 100) > 30 - this.stage * 10))
      {
        attackWithCannon(0, pickRandomHeroSlot());
        this.cannons[2] = 1;
      }
      // Gun 1 fires on rolls 21 to 99.
      if ((this.cannons[1] != -1) && (Math.abs(this.random.nextInt() % 100) > 20))
      {
        attackWithCannon(1, pickRandomHeroSlot());
        this.cannons[3] = 1;
      }
      break;
    }

    if (phase != 6)
      return;

    // Skill uses are capped at a tenth of stat 7, as for the player but without the item bonus.
    for (i = 0; i < this.enemySlots.length; ++i)
    {
      if ((this.enemySlots[i][0] == -1) || (this.enemySlots[i][7] != 0) || (this.enemySlots[i][9] >= this.heroes[this.enemySlots[i][0]][7] / 10))
        continue;
      short s;
      switch (s = this.heroes[this.enemySlots[i][0]][5])
      {
      // Skill 0 is only used below a third of maximum troops; its healing happens after the attack
      // in updateBattle.
      case 0:
        if (this.enemySlots[i][2] < this.enemySlots[i][1] / 3)
        {
          this.enemySlots[i][6] = s;
          this.enemySlots[i][9]++;
        }
        break;
      // Skill 1 frees the first ally that cannot act.
      case 1:
        for (int j = 0; j < this.enemySlots.length; ++j)
        {
          if ((this.enemySlots[j][0] != -1) && (this.enemySlots[j][7] > 0))
          {
            this.enemySlots[j][7] = 0;
            this.enemySlots[j][6] = s;
            this.enemySlots[i][9]++;
            break;
          }
        }
        break;
      case 4:
      {
        int k = 0;
        for (int j = 0; j < this.playerSlots.length; ++j)
          if ((this.playerSlots[j][0] != -1) && (this.playerSlots[j][7] == 0))
            ++k;
        // Needs a roll of 61 to 99 and more than one hero able to act; a random living hero then
        // cannot act for 2 or 3 turns.
        if ((Math.abs(this.random.nextInt() % 100) > 60) && (k > 1))
        {
          int j = pickRandomHeroSlot();
          System.out.println(new StringBuffer().append("fightA:").append(j).toString());
          this.playerSlots[j][7] = ((short)(2 + Math.abs(this.random.nextInt() % 2)));
          this.enemySlots[i][9]++;
          this.enemySlots[i][6] = s;
        }
        break;
      }
      case 5:
        if (Math.abs(this.random.nextInt() % 100) > 60)
        {
          this.enemySlots[i][9]++;
          this.enemySlots[i][6] = s;
          // Fixed damage from 40 to 79.
          this.enemySlots[i][12] = ((short)(40 + Math.abs(this.random.nextInt() % 40)));
        }
        break;
      case 6:
        if (Math.abs(this.random.nextInt() % 100) > 60)
        {
          this.enemySlots[i][9]++;
          this.enemySlots[i][6] = s;
          // Fixed damage from 120 to 239.
          this.enemySlots[i][12] = ((short)(120 + Math.abs(this.random.nextInt() % 120)));
        }
        break;
      case 7:
      case 8:
        if (Math.abs(this.random.nextInt() % 100) > 60)
        {
          this.enemySlots[i][9]++;
          this.enemySlots[i][6] = s;
          // Fixed damage from 100 to 199.
          this.enemySlots[i][12] = ((short)(100 + Math.abs(this.random.nextInt() % 100)));
        }
        break;
      case 13:
        if (Math.abs(this.random.nextInt() % 100) > 60)
        {
          // Cooldown skills 13 to 15: while column 14 is above 0, a good roll only lowers it;
          // otherwise the skill fires and sets the cooldown to 3.
          if (this.enemySlots[i][14] > 0)
          {
            this.enemySlots[i][14]--;
            break;
          }
          this.enemySlots[i][3] = ((short)pickRandomHeroSlot());
          this.enemySlots[i][14] = 3;
          this.enemySlots[i][9]++;
          this.enemySlots[i][6] = s;
          // Damage is stat 6 plus the troop gap between this enemy and its new target.
          this.enemySlots[i][12] = ((short)(this.heroes[this.enemySlots[i][0]][6] + Math.abs(this.enemySlots[i][2] - this.playerSlots[this.enemySlots[i][3]][2])));
        }
        break;
      case 14:
        if (Math.abs(this.random.nextInt() % 100) > 60)
        {
          if (this.enemySlots[i][14] > 0)
          {
            this.enemySlots[i][14]--;
            break;
          }
          this.enemySlots[i][14] = 3;
          this.enemySlots[i][9]++;
          this.enemySlots[i][6] = s;
          // Damage is stat 6 times 100/75: 60 gives 80.
          this.enemySlots[i][12] = ((short)(this.heroes[this.enemySlots[i][0]][6] * 100 / 75));
        }
        break;
      case 15:
        if (Math.abs(this.random.nextInt() % 100) > 60)
        {
          if (this.enemySlots[i][14] > 0)
          {
            this.enemySlots[i][14]--;
            break;
          }
          this.enemySlots[i][14] = 3;
          this.enemySlots[i][9]++;
          this.enemySlots[i][6] = s;
          // Column 10 at 5 makes computeDamage deal half the attacker's troops.
          this.enemySlots[i][10] = 5;
        }
        break;
      default:
        break;
      }
    }
  }

  /**
   * Places living slots in a column, centred on the upper half of the view: players at the right
   * edge minus 24, enemies at x 24, rows 36 pixels apart. A view bottom of 200 with 3 heroes gives
   * y 88, 124 and 160.
   */
  final void layoutSlots()
  {
    int i = 0;
    for (int j = 0; j < this.playerSlots.length; ++j)
      if (this.playerSlots[j][0] != -1)
        ++i;

    int j = this.viewBounds[2] - 24;
    int k = 56 + (this.viewBounds[3] / 2 - i * 36) / 2;

    int l = 0;
    for (int i1 = 0; i1 < this.playerSlots.length; ++i1)
    {
      if (this.playerSlots[i1][0] == -1)
        continue;
      // This also leaves activeSlot and enemyCursor on the last living slot of each side.
      this.activeSlot = i1;
      this.playerSlots[i1][4] = ((short)j);
      this.playerSlots[i1][5] = ((short)(k + 36 * (l + 1)));
      ++l;
    }

    int m = 0;
    for (int i1 = 0; i1 < this.enemySlots.length; ++i1)
      if (this.enemySlots[i1][0] != -1)
        ++m;
    int n = 56 + (this.viewBounds[3] / 2 - m * 36) / 2;

    int i2 = 0;
    for (int i1 = 0; i1 < this.enemySlots.length; ++i1)
    {
      if (this.enemySlots[i1][0] == -1)
        continue;
      this.enemyCursor = i1;
      this.enemySlots[i1][4] = 24;
      this.enemySlots[i1][5] = ((short)(n + 36 * (i2 + 1)));
      ++i2;
    }
  }

  /**
   * Writes value into one layer of cell (col, row): the value is masked, the layer's old bits
   * cleared and the new ones shifted in. Returns false for a layer outside 0 to 4, a layer without
   * a mask, or a cell outside the grid.
   */
  final boolean setTileValue(int col, int row, int layer, int value)
  {
    if (layer >= 0 && layer <= 4)
    {
      int i;
      if ((i = this.layerMasks[layer]) == 0)
        return false;
      byte shift = this.mapConfig[layer + 1];
      if (col >= 0 && row >= 0 && row < this.tileGrid.length && col < this.tileGrid[row].length)
      {
        int j = value & i;
        this.tileGrid[row][col] &= ~(i << shift);
        this.tileGrid[row][col] |= j << shift;
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Founds a legion led by the selected hero in the first free entry, sets its steps for the
   * round, and places its unit on targetX, targetY, the tile stored when the city was entered.
   */
  final void recruitHero()
  {
    short s = this.listItems[(this.pageOffset + this.pageCursor)];
    short p1;
    if ((p1 = findFreeLegion()) == -1)
    {
      this.screen.showMessage(this.screen.getLine(this.screen.texts[19], 27), null);
      return;
    }
    this.heroes[s][10] = s;
    this.legions[p1][0] = (byte)p1;
    this.legions[p1][1] = (byte)s;
    this.legions[p1][2] = 0;
    this.legions[p1][3] = (byte)getLegionSteps(this.legions[p1][1]);
    addUnitAt(p1 + 1, this.targetX, this.targetY);
    formatItem(2, s, 0, 0, this.textBuf, false);
    this.screen.showMessage(new StringBuffer().append(this.textBuf[0]).append(this.screen.getLine(this.screen.texts[18], 2)).append(this.screen.getLine(this.screen.texts[19], 0)).toString(), null);
  }

  /**
   * Prepares a list screen: headings, page height, column widths, which columns stay pinned, and
   * the row ids for mode. Modes: 0 heroes filtered by menuState, 1 held items, 2 controlled
   * cities, 3 active legions, 5 battle skills, 6 hireable heroes.
   */
  final void setListItems(String[] labels, int mode)
  {
    this.listLines = labels;
    // Rows per page come from the view height minus three lines: a height of 184 with 16-pixel
    // lines gives 8.
    this.pageSize = ((this.viewBounds[3] - 3 * this.screen.lineHeight) / this.screen.lineHeight);
    this.visibleColumns = 4;
    this.pinnedColumns = 2;
    this.listCount = 0;
    this.columnCount = labels.length;
    this.columnWidth = 2 + this.screen.measureColumns(this.listLines, null);
    // As many columns as fit across the view at the widest column's width.
    this.visibleColumns = (this.viewBounds[2] / this.columnWidth);
    this.pageOffset = 0;
    this.scrollOffset = 0;

    // The pinned columns stay at the left while the rest scroll sideways. With fewer than 4
    // columns only one is pinned, and if every column fits, all are pinned and there is no
    // sideways scroll.
    if (this.columnCount < 4)
      this.pinnedColumns = 1;
    this.scrollOffset = this.pinnedColumns;
    if (this.columnCount < this.visibleColumns)
    {
      this.visibleColumns = this.columnCount;
      this.pinnedColumns = this.visibleColumns;
      this.scrollOffset = this.visibleColumns;
    }
    this.pageCursor = 0;
    int i = 0;
    // Clearing listItems to -1 marks every row past the end as empty.
    for (int j = 0; j < this.listItems.length; ++j)
      this.listItems[j] = -1;
    switch (mode)
    {
    case 0:
      for (short s = 0; s < this.heroes.length; ++s)
      {
        if ((this.heroes[s][0] == -1) || (this.heroes[s][11] != 1))
          continue;
        switch (menuState)
        {
        case 3:
        case 12:
          this.listItems[i] = s;
          ++i;
          break;
        case 5:
        case 10:
          if ((this.heroes[s][10] == -1) && (this.heroes[s][13] == this.cityId))
          {
            this.listItems[i] = s;
            ++i;
          }
          break;
        case 7:
        case 11:
          if ((this.heroes[s][0] != -1) && (this.heroes[s][10] == this.legions[this.currentLegion][1]))
          {
            // Opening a legion's list resets each member's pending troops to its current troops.
            this.heroes[s][14] = this.heroes[s][3];
            this.listItems[i] = s;
            ++i;
          }
          break;
        default:
          break;
        }
      }
      this.listCount = i;
      break;
    case 1:
      for (short s = 0; s < this.itemCounts.length; ++s)
      {
        if (this.itemCounts[s] > 0)
        {
          this.listItems[i] = s;
          ++i;
        }
      }
      this.listCount = i;
      // The item list always shows its three columns.
      this.visibleColumns = 3;
      break;
    case 2:
      for (short s = 0; s < this.cities.length; ++s)
      {
        if (this.cities[s][0] != -1)
        {
          this.listItems[i] = s;
          ++i;
        }
      }
      this.listCount = i;
      break;
    case 3:
      for (short s = 0; s < this.legions.length; ++s)
      {
        if (this.legions[s][0] != -1)
        {
          this.listItems[i] = s;
          ++i;
        }
      }
      this.listCount = i;
      break;
    case 5:
    {
      for (int j = 0; j < this.skillOptions.length; ++j)
        this.skillOptions[j][0] = -1;

      short l = this.playerSlots[this.activeSlot][0];
      short s1 = this.heroes[l][5];
      int k1 = getSkillRank(this.heroes[l][12]);

      // Row 0 holds the active hero's own skill: skill id, hero id, and rank from getSkillRank of
      // the use count.
      this.skillOptions[0][0] = s1;
      this.skillOptions[0][1] = l;
      this.skillOptions[0][2] = k1;
      int j = 1;

      // combined skills: another ready hero whose skill pairs with the active one
      for (int l1 = 0; l1 < this.playerSlots.length; ++l1)
      {
        if ((this.playerSlots[l1][0] == -1) || (l1 == this.activeSlot) || (this.playerSlots[l1][3] != -1))
          continue;
        short s2 = this.playerSlots[l1][0];
        short s3 = this.heroes[s2][5];
        int i2 = getSkillRank(this.heroes[s2][12]);

        for (int i3 = 16; i3 < 23; ++i3)
        {
          int j3 = formatItem(3, i3, 1, 0, null, false);
          int k3 = formatItem(3, i3, 2, 0, null, false);
          int l3 = formatItem(3, i3, 3, 0, null, false);
          int i4 = formatItem(3, i3, 4, 0, null, false);

          // Combined skills 16-22 are listed from table 3. Columns 1 and 2 are the two required
          // skills, and columns 3 and 4 are the minimum ranks. Either hero may hold either half.
          // For these rows column 2 of skillOptions is the partner's slot, not a rank.
          if ((s3 == j3 && this.skillOptions[0][0] == k3 && i2 >= l3 && this.skillOptions[0][2] >= i4)
              || (s3 == k3 && this.skillOptions[0][0] == j3 && i2 >= i4 && this.skillOptions[0][2] >= l3))
          {
            this.skillOptions[j][0] = i3;
            this.skillOptions[j][1] = s2;
            this.skillOptions[j][2] = l1;
            ++j;
          }
        }
      }
      this.listCount = j;
      break;
    }
    case 6:
    {
      for (int j = 0; j < this.recruitIds.length; ++j)
        this.recruitIds[j] = -1;

      // k starts as the city's money and falls with each fee; the fee total is what was spent.
      int k = this.cities[this.cityId][2];
      for (int l = 0; l < this.heroes.length - 1; ++l)
      {
        if ((this.heroes[l][0] == -1) && (this.heroes[l][11] == 0) && (this.heroes[l][13] == this.cityId))
        {
          // The hire fee is twice the sum of stats 6, 7 and 8. Example: 50 + 40 + 30 gives 240.
          // Heroes are taken in id order, five at most, while the city's money lasts, and the
          // last hero id is never offered.
          int j1 = (this.heroes[l][6] + this.heroes[l][7] + this.heroes[l][8]) * 2;
          if ((k >= j1) && (i < this.recruitIds.length - 1))
          {
            k -= j1;
            this.recruitIds[i] = l;
            ++i;
          }
          else
          {
            System.out.println(new StringBuffer().append("money:").append(k).toString());
            System.out.println(new StringBuffer().append("fee:").append(j1).toString());
            System.out.println(new StringBuffer().append("heroid:").append(l).toString());
          }
        }
      }
      this.recruitIds[(this.recruitIds.length - 1)] = (this.cities[this.cityId][2] - k);
      break;
    }
    default:
      break;
    }

    // A page never has more rows than the list.
    if (this.pageSize > this.listCount)
      this.pageSize = this.listCount;
  }

  /**
   * Applies each stage's tile overrides to tileGrid. Entries of the chosen stage get their full
   * value, and those of other stages only the low 8 bits.
   */
  final void loadLevelTiles()
  {
    for (int i = 0; i < this.levelTiles.length; ++i)
    {
      for (int j = 0; j < this.levelTiles[i].length / 3; ++j)
      {
        if (i == this.stage)
        {
          this.tileGrid[this.levelTiles[i][3 * j + 1]][this.levelTiles[i][3 * j]] = this.levelTiles[i][3 * j + 2];
        }
        else
        {
          int k = this.levelTiles[i][3 * j + 2] & 0xff;
          this.tileGrid[this.levelTiles[i][3 * j + 1]][this.levelTiles[i][3 * j]] = k;
        }
      }
    }
  }

  /**
   * Stores settings, closes any menu and resets the screen to its main state.
   */
  final void returnToMenu()
  {
    saveSettingsRecord();
    menuState = -1;
    this.screen.setGame(this);
    this.screen.reset();
    this.screen.refresh();
  }

  /**
   * Ends the round. Every active legion gets fresh steps from getLegionSteps. Each real city
   * (table 4 column 1 above 0) earns its income (column 5) and new soldiers (column 6, up to
   * column 3). The view briefly moves to cities with coordinates in columns 8 and 9, then returns
   * to the current legion.
   */
  final void endRound()
  {
    this.screen.requestRepaint();
    for (int i = 0; i < this.legions.length; ++i)
    {
      if (this.legions[i][0] != -1)
      {
        this.legions[i][3] = ((byte)getLegionSteps(this.legions[i][1]));
        this.legions[i][2] = 0;
      }
    }

    System.out.println(new StringBuffer().append("roundover:").append(this.currentLegion).toString());
    for (short s = 0; s < this.cities.length; ++s)
    {
      this.tempValue = ((short)formatItem(4, s, 1, 0, null, false));
      if (this.tempValue > 0)
      {
        this.tempValue = ((short)formatItem(4, s, 5, 0, null, false));
        this.cities[s][2] += this.tempValue;
        // Money is capped at 10000, and a negative total is also set to 10000.
        if (this.cities[s][2] > 10000)
          this.cities[s][2] = 10000;
        else if (this.cities[s][2] < 0)
          this.cities[s][2] = 10000;
        this.tempValue = ((short)formatItem(4, s, 6, 0, null, false));
        this.cities[s][3] += this.tempValue;
        this.tempValue = ((short)formatItem(4, s, 3, 0, null, false));
        if (this.cities[s][3] > this.tempValue)
          this.cities[s][3] = this.tempValue;
        // Cities with a map position are scrolled to and redrawn one after another as their income
        // arrives.
        int j = formatItem(4, s, 8, 0, null, false);
        int k = formatItem(4, s, 9, 0, null, false);
        if ((j > 0) && (k > 0))
        {
          clampViewport(j * this.cellSize[0], k * this.cellSize[1], false, false);
          try
          {
            this.screen.refresh();
          }
          catch (Exception e)
          {
          }
        }
      }
    }
    centerOnActiveUnit(true);
  }

  /**
   * Runs every entry of a script array that matches trigger paramInt1 and the state. Bits 20 to 23
   * pick the action, and the remaining bits hold its arguments. A state of 7, what tileByte gives
   * for a level without visit data, disables the whole script. Returns true when a
   * Sprite.ACT_RETURN entry matched or a level change ran.
   */
  final boolean runScript(int[] paramArrayOfInt, int paramInt1, int paramInt2, int paramInt3, String[] paramArrayOfString, Sprite paramSprite)
  {
    if ((paramArrayOfInt == null) || (paramInt2 == 7))
      return false;

    boolean flag = false;
    for (int i = 0; i < paramArrayOfInt.length; ++i)
    {
      int j;
      // bits 28-31: trigger type, bits 24-26: required state, bit 27: compare against paramInt3 instead of paramInt2
      if (((paramArrayOfInt[i] >> 28 & 0xF) == paramInt1) && (((j = paramArrayOfInt[i] >> 24 & 0x7) == 0)
          || (((paramArrayOfInt[i] >> 27 & 0x1) == 0) ? j == paramInt2 : j == paramInt3)))
      {
        // findCollision treats a true result for this trigger as blocking.
        if (paramInt1 == Sprite.ACT_RETURN)
        {
          this.screen.requestRepaint();
          flag = true;
        }
        switch (paramArrayOfInt[i] >> 20 & 0xF)
        {
        // Action 0 shows each line of string bits 10 to 17 as its own message.
        case 0:
        {
          int i1 = paramArrayOfInt[i] >> 10 & 0xFF;
          String[] arrayOfString = this.screen.split(paramArrayOfString[i1]);
          for (int i4 = 0; i4 < arrayOfString.length; ++i4)
          {
            arrayOfString[i4].charAt(0);
            this.screen.showMessage(arrayOfString[i4], null);
          }
          break;
        }
        // Action 1 changes level: level in bits 12 to 19, x in 7 to 11, y in 2 to 6, direction in
        // 0 and 1.
        case 1:
        {
          int i1 = paramArrayOfInt[i] >> 12 & 0xFF;
          int j1 = paramArrayOfInt[i] >> 7 & 0x1F;
          int i2 = paramArrayOfInt[i] >> 2 & 0x1F;
          int i3 = paramArrayOfInt[i] & 0x3;
          // Exit scripts run first; then the new level loads, loadLevel rebuilds the stage's
          // heroes and legion, and a full redraw is flagged. The rest of the script is skipped.
          runTriggers(3, true);
          notifySprites(3, 0);
          this.busy = true;
          enterLevel(i1, j1, i2, i3, false);
          loadLevel();
          centerOnActiveUnit(true);
          this.sprites.removeAllElements();
          this.redrawFlags = 127;
          return true;
        }
        case 2:
        {
          int i1 = paramArrayOfInt[i] & 0xFFFFF;
          if (paramSprite != null)
          {
            paramSprite.position[2] = ((short)i1);
            break;
          }
          // Action 2 sets a timer: the level script sets timer 5, other scripts timer 4, and a
          // unit's script its own position[2].
          if (paramArrayOfInt == this.levelSetups[0])
          {
            packedStat(5, i1, true);
            break;
          }
          packedStat(4, i1, true);
          break;
        }
        case 3:
        {
          // Action 3 writes visit entry bits 4 to 11 with value bits 0 to 3. The level is stored
          // plus one, so 0 means the current level.
          int i1 = (paramArrayOfInt[i] >> 12 & 0xFF) - 1;
          tileByte(i1, paramArrayOfInt[i] >> 4 & 0xFF, paramArrayOfInt[i] & 0xF, true);
          if (i1 == packedStat(2, 0, false))
          {
            for (int j1 = 0; j1 < this.units.size(); ++j1)
              this.units.elementAt(j1);
          }
          break;
        }
        // Action 4 enters city bits 0 to 7. The unit's tile is stored first. An uncontrolled city
        // with money asks whether to attack, and a controlled one opens its menu.
        case 4:
        {
          this.cityId = (paramArrayOfInt[i] & 0xFF);
          centerOnActiveUnit(false);
          formatItem(4, this.cityId, 0, 0, this.textBuf, false);
          if (formatItem(4, this.cityId, 1, 0, null, false) > 0)
          {
            if (this.cities[this.cityId][0] == -1)
            {
              if (this.screen.confirm(new StringBuffer().append(this.screen.getLine(this.screen.texts[19], 19)).append(this.textBuf[0]).append("?").toString()))
                enterBattle(-1, this.cityId);
              break;
            }
            menuState = 4;
            this.screen.showMessage(new StringBuffer().append(this.screen.getLine(this.screen.texts[19], 3)).append(this.textBuf[0]).toString(), null);
          }
          break;
        }
        // Action 5 brings hero 24 into play once, staying in city 9; trigger 1 skips it.
        case 5:
        {
          if (paramInt1 == 1)
            break;
          if (this.heroes[24][0] == -1)
          {
            this.heroes[24][0] = 24;
            this.heroes[24][13] = 9;
            this.screen.showMessage(this.screen.getLine(this.screen.texts[19], 31), null);
          }
          break;
        }
        // Action 6 gives item bits 10 to 19 once: the unit's action moves from 0 to 1.
        case 6:
          if (paramSprite.state[Sprite.STATE_ACT] == 0)
          {
            paramSprite.setState(paramSprite.state[Sprite.STATE_DIR], 1);
            int i1 = paramArrayOfInt[i] >> 10 & 0x3FF;
            this.itemCounts[i1]++;
            formatItem(5, i1, 0, 0, this.textBuf, false);
            this.screen.showMessage(new StringBuffer().append(this.screen.getLine(this.screen.texts[19], 18)).append(this.textBuf[0]).toString(), null);
          }
          break;
        // Action 7 captures city bits 14 to 19, and the unowned heroes staying there join.
        case 7:
          this.cityId = (paramArrayOfInt[i] >> 14 & 0x3F);
          System.out.println(new StringBuffer().append("cityID:").append(this.cityId).toString());
          this.cities[this.cityId][0] = (short)this.cityId;
          for (short s = 0; s < this.heroes.length; ++s)
          {
            if ((this.heroes[s][0] == -1) && (this.heroes[s][13] == this.cityId))
            {
              this.heroes[s][0] = s;
              this.heroes[s][11] = 1;
            }
          }
          break;
        // Action 8 sets visit entry i1 of level i3 to i2 when i2 is positive. On the current
        // level, units of species i1 are hidden either way.
        case 8:
        {
          int j1 = packedStat(2, 0, false);
          int i3 = paramArrayOfInt[i] >> 10 & 0xFF;
          int i1 = paramArrayOfInt[i] & 0x1F;
          int i2 = paramArrayOfInt[i] >> 5 & 0x1F;
          if (this.visited[i3] != null)
          {
            if (i2 > 0)
              this.visited[i3][i1] = ((byte)i2);
            if (i3 == j1)
            {
              for (int j2 = 0; j2 < this.units.size(); ++j2)
              {
                Sprite localSprite;
                if ((localSprite = (Sprite)this.units.elementAt(j2)).state[Sprite.STATE_SPECIES] == i1)
                  localSprite.state[Sprite.STATE_FRAME] = -1;
              }
            }
          }
          break;
        }
        // Action 9 saves the game.
        case 9:
          saveGame(paramArrayOfInt[i] & 0xFF);
          break;
        // Action 10 starts scripted battle bits 1 to 10, remembering the sprite to activate after
        // a win.
        case 10:
          this.scriptedBattle = (paramArrayOfInt[i] >> 1 & 0x3FF);
          this.pendingUnit = paramSprite;
          this.cityId = -1;
          enterBattle(this.scriptedBattle, -1);
          break;
        case 11:
        {
          int i1 = paramArrayOfInt[i] >> 14 & 0x3F;
          // Action 11 is a yes/no prompt from string bits 14 to 19, asked only when the low byte
          // is 0. Yes runs the entries for trigger 9 and no those for trigger 10.
          if (((paramArrayOfInt[i] & 0xFF) <= 0) && (this.screen.confirm(paramArrayOfString[i1])))
          {
            runScript(paramArrayOfInt, 9, paramInt2, paramInt3, paramArrayOfString, paramSprite);
            break;
          }
          runScript(paramArrayOfInt, 10, paramInt2, paramInt3, paramArrayOfString, paramSprite);
          break;
        }
        case 12:
        {
          int i1 = paramArrayOfInt[i] >> 14 & 0x3F;
          String[] arrayOfString;
          // Action 12 is a choice prompt: the first line is the question and the rest are options.
          // The chosen index reruns the script with trigger 11 and that index as the state.
          if (((paramArrayOfInt[i] & 0xFF) <= 0) && ((arrayOfString = this.screen.split(paramArrayOfString[i1])).length > 1))
          {
            String[] options = new String[arrayOfString.length - 1];
            for (int i5 = 0; i5 < options.length; ++i5)
              options[i5] = arrayOfString[(i5 + 1)];
            int choice;
            if ((choice = this.screen.choose(arrayOfString[0], options)) >= 0)
              runScript(paramArrayOfInt, 11, choice, choice, paramArrayOfString, paramSprite);
          }
          break;
        }
        case 13:
          break;
        // Action 14 calls setTileValue with column bits 15 to 19, row 10 to 14, layer 7 to 9 and
        // value 0 to 6.
        case 14:
          setTileValue(paramArrayOfInt[i] >> 15 & 0x1F, paramArrayOfInt[i] >> 10 & 0x1F, paramArrayOfInt[i] >> 7 & 0x7, paramArrayOfInt[i] & 0x7F);
          break;
        default:
          break;
        }
      }
    }
    return flag;
  }

  /**
   * Runs one trigger. With level set, it runs the current level's script with visit entry 0 as the
   * state. Otherwise it runs the global scripts with script state byte 1. Both pass byte 1 as the
   * alternative state.
   */
  private void runTriggers(int trigger, boolean level)
  {
    int i = packedStat(1, 0, false);
    if (level)
    {
      if (this.levelSetups != null)
        runScript(this.levelSetups[0], trigger, tileByte(-1, 0, 0, false), i, this.messages[0], null);
      return;
    }
    runScript(this.screen.scripts, trigger, i, i, this.screen.texts, null);
  }

  /**
   * Reads from data table table at (row, col) through the screen's lookup, with fallback and hex
   * passed along; text results go into out. The table is loaded into tables the first time it is
   * read.
   */
  final int formatItem(int table, int row, int col, int fallback, String[] out, boolean hex)
  {
    if (this.tables[table].isEmpty())
      this.screen.loadTable(table, this.tables[table]);
    return this.screen.lookup(this.tables[table], row, col, fallback, out, hex);
  }
}
