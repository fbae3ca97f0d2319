import com.qq.sms.QQSMS;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The screen methods draw through the static graphics field, which paint() sets, so they are meant
 * to run inside a paint call; the Runnable side is the repaint loop in run().
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Owning MIDlet, passed to the sms helper built in the constructor.
     */
    CMIDlet midlet;
    /**
     * Payment helper read only by drawAchievement, for the fee mode, the fee codes and the channel
     * fields that make up an outgoing message.
     */
    public static QQSMS sms;

    /**
     * Set by paint() whenever a frame runs; all static drawing helpers read it, so they only work
     * while a paint is in progress.
     */
    static Graphics graphics = null;
    /**
     * Common tables read in the constructor by DataLoader from the three /HuaShanCommon resources.
     */
    static short[][] defIndex = null;
    static int[][][] triggers = null;
    static int[][][] commonData = null;

    /**
     * The two fighters. player is created in drawPrepareBattle step 3 and opponent in
     * drawBattleSetup step 4; releaseBattleAssets nulls both, and a won match that is not the last
     * one nulls opponent in runFight before the next versus screen.
     */
    static Fighter player;
    static Fighter opponent;

    /**
     * Faction picks: index 0 for the player, 1 for the opponent, each 0 to 5. They index
     * factionDirs and madDirs and give fighter sprite set 16 + value and palette mask /pbg(16 +
     * value).
     */
    static int[] selected = new int[2];
    /**
     * Full-screen images; slot 0 is filled by loadPakImage from /TILESET1.pak or by loadBuyImage.
     * Many screens set it to null to free memory, and it must be loaded again before
     * drawBackground or drawMainMenuScene read its width.
     */
    static Image[] tilesetImages = new Image[2];
    /**
     * Camera offset added to every fighter, entity and effect x. setupRound sets it to -80, so a
     * player at x 184 is drawn at 104.
     */
    static int scrollX = 160;
    static int scrollY = 0;
    /**
     * Round clock in seconds, counted down by runFight on each tick and drawn by drawGameHud as a
     * tens and a units digit frame, so it stays within 0 to 99.
     */
    static int timeLimit = 60;
    /**
     * Id of the current screen, dispatched by runFrame.
     */
    static byte state = 0;
    /**
     * Origin marker. 19 means the options or help screen was opened from the pause menu, which
     * changes their layout and where they return; 14 marks a return to play; 4 marks entry from
     * the main-menu loader; the quit dialog stores the state it came from.
     */
    static byte subState = 0;
    /**
     * Faction resource directories. Their order is the faction numbering used by selected,
     * roleStats, opponentOrder and the fighter sprite sets 16 to 21.
     */
    static String[] factionDirs = {"/ShaoLin", "/WuDang", "/EMei", "/MingJiao", "/GaiBang", "/WuDu"};
    /**
     * Alternate data directories, used for the player's colour variants 2 and 3 and for the
     * opponent in the stage-5 fight of mode 0 and every sixth fight of mode 1.
     */
    static String[] madDirs = {"/Shaolin_Mad", "/Wudang_Mad", "/Emei_Mad", "/Mingjiao_Mad", "/Gaibang_Mad", "/Wudu_Mad"};
    /**
     * Colour-preview sheets for the mode-select screen, indexed by selected[0].
     */
    static String[] selectColorDirs = {"/SelectColor_shaolin", "/SelectColor_Wudang", "/SelectColor_Emei", "/SelectColor_mingjiao",
            "/SelectColor_Gaibang", "/SelectColor_Wudu"};
    /**
     * Timestamp of the current frame; setupRound copies it into lastTick so the clock's first drop
     * comes a full second into the round.
     */
    static long frameTime;
    /**
     * Time at which tickFlag was last raised.
     */
    long lastTick = 0L;
    /**
     * True only on frames where more than 1000 ms have passed since lastTick; runFight counts the
     * round clock down on those frames.
     */
    static boolean tickFlag;
    /**
     * Play mode. Main-menu items 1 to 4 set modes 1 to 4, item 0 sets 10 (the scripted teaching
     * fight), item 7 sets 7 (help), item 8 sets 8 (credits), item 5 sets 35 and item 11 sets 11.
     * Mode 0, the six-opponent sequence, is the default and is also set when the teaching fight
     * ends.
     */
    static int gameMode;
    /**
     * Music switch; playMidi returns at once while it is false. Persisted by saveProgress.
     */
    static boolean musicOn;
    /**
     * True when restoreProgress finds no record. While set the intro cannot be skipped, and state
     * 1 applies default difficulty and clock; drawIntro clears it when the intro ends.
     */
    static boolean firstRun;
    /**
     * Set by every drawPrepareBattle call, so the next drawBattleSetup call restarts its step
     * counter at 1 instead of continuing from the value drawPrepareBattle left in animFrame.
     */
    boolean restartBattleSetup = false;
    /**
     * Arena 0 to 3 picked in drawBattleSetup; lastArena holds the previous one so an immediate
     * repeat gets one reroll.
     */
    int arena = 0;
    int lastArena = 0;
    /**
     * Music track of the current arena, played again whenever play resumes from the pause menu or
     * a purchase screen.
     */
    int stageMusic = 0;
    /**
     * Stage counter copied from player.stage. In mode 0 it indexes opponentOrder, and drawGameOver
     * shows it as the number of stages cleared in mode 1.
     */
    int bonusIndex = 0;
    /**
     * Slide-out threshold for drawDialogBox. While closing, dialogX gains half of (645 - dialogX),
     * so from 159 it goes 402, 523, 584, 614, 629, 637, 641 and passes 640 on the seventh frame.
     */
    static int dialogOutX = 640;
    /**
     * Fighter sheets. A Layer holds a loaded sheet, and Sprites are built on it with a sprite-set
     * number that indexes the /anim.bin tables.
     */
    static Layer playerSheet = new Layer();
    static Layer opponentSheet = new Layer();
    static Layer logoLayer = new Layer();
    static Sprite splashSprite;
    static Layer overlayLayer;
    /**
     * UI sprites on the /arrow sheet (set 2), built in loadSplashStep step 4. Entry 7 is used as a
     * frame atlas drawn by frame number (dialog box, soft keys, panels); entry 0 is the teaching
     * text box and entry 1 the dialog cursor.
     */
    static Sprite[] arrowFrames = new Sprite[11];
    static Layer loadingLayer = new Layer();
    static Sprite loadingSprite;
    static Layer emeiLayer;
    static Sprite emeiSelect;
    static Layer gaibangLayer;
    static Sprite gaibangSelect;
    static Layer mingjiaoLayer;
    static Sprite mingjiaoSelect;
    static Layer shaolinLayer;
    static Sprite shaolinSelect;
    static Layer wudangLayer;
    static Sprite wudangSelect;
    static Layer wuduLayer;
    static Sprite wuduSelect;
    static Layer randomLayer;
    static Sprite randomSelect;
    static Sprite overlaySprite;
    static Sprite frameSprite;
    /**
     * Character-select sheet (set 4). decidingSprites[2] serves as a frame atlas for portraits,
     * stat bars and the versus backdrop; [3] is the entry animation and [0], [1], [4], [5], [6]
     * are animations drawn over it.
     */
    static Layer decidingSheet = new Layer();
    static Sprite[] decidingSprites = new Sprite[8];
    static Layer commonSheet = new Layer();
    /**
     * Mode-select sheet (set 5): colorFrames[0] draws the highlighted row by frame number, [1] and
     * [2] are animations.
     */
    static Layer colorSheet = new Layer();
    static Sprite[] colorFrames = new Sprite[3];
    /**
     * Fight HUD sheet (set 6). banners[0] is a frame atlas for bars and clock digits, banners[1]
     * plays the round start and round end banners, banners[2] the combo counter.
     */
    static Layer interfaceSheet = new Layer();
    static Sprite[] banners = new Sprite[3];
    /**
     * Loading-screen image /LoadL, moved down by drawLoadingBar as loading progresses.
     */
    static Image loadingImage;
    static Layer mainMenuLayer = new Layer();
    static Layer mainRenLayer0 = new Layer();
    static Sprite mainRenFrame0;
    static Layer mainRenLayer1 = new Layer();
    static Sprite mainRenFrame1;
    static Layer mainRenLayer2 = new Layer();
    static Sprite mainRenFrame2;
    static Layer mainRenLayer3 = new Layer();
    static Sprite mainRenFrame3;
    static Layer optionSheet = new Layer();
    static Sprite optionSprite;
    /**
     * Arena background and foreground sheets (sprite sets 8 to 15), loaded in drawBattleSetup step
     * 7.
     */
    static Layer bgSheet = new Layer();
    static Sprite[] bgSprites = new Sprite[1];
    static Layer fgSheet = new Layer();
    static Sprite[] fgSprites = new Sprite[1];
    /**
     * Teaching overlay sheet (set 7), loaded only in mode 10.
     */
    static Layer teachLayer = new Layer();
    static Sprite[] teachFrames = new Sprite[11];
    /**
     * Effects sheet (set 22). effectFrames[0] is drawn as backdrop, ground shadow and intro
     * backdrop.
     */
    static Layer effectSheet = new Layer();
    static Sprite[] effectFrames = new Sprite[2];
    /**
     * Static all-purpose counter: a load step number in states 0, 3, 6, 12, 13 and 30, the
     * main-menu item in state 5 and the character cursor in state 7. The hand-overs between these
     * states reset it.
     */
    static int animFrame;
    /**
     * Yes/no choice in drawDialogBox, 0 for the upper option and 1 for the lower. Callers reset it
     * to 1 after acting on it.
     */
    int cursor = 1;
    /**
     * While set, drawDialogBox slides the box out toward x 645 instead of in toward 160.
     */
    boolean dialogClosing = false;
    /**
     * Current x of the dialog box; 0 means a new dialog starts off screen to the left.
     */
    int dialogX = 0;
    int menuCounter = 0;
    /**
     * Difficulty 0 to 2, drawn as option frames 3 to 5 and used in runFight for the starting value
     * of pauseFlags[9].
     */
    static int aiLevel;
    /**
     * 0 gives a 60 s clock, 1 a 99 s clock and 2 a clock that neither runs nor shows.
     */
    static int clockSetting;
    int pageIndex;
    int pageOffset;
    /**
     * Shared counter: header slide in drawRolePreview, wipe parity in drawVersusScreen and blink
     * phase of the low-life hint in drawGameHud.
     */
    int endY;
    /**
     * Progress step drawn by drawLoadingBar and drawLoadingPercent; each of their calls raises it
     * by one until it equals loadSteps.
     */
    int frameIndex;
    /**
     * Set when the round curtain has fully opened; while set, lifeBarSlide drops by 4 per frame,
     * so the life bars grow in from 94 px short to full over about 24 frames.
     */
    boolean lifeBarsSliding;
    /**
     * Costume variant 0 to 3 chosen on the mode-select screen; 2 and 3 make drawPrepareBattle load
     * the madDirs data.
     */
    int colorIndex;
    /**
     * Arena palette 0 to 3 picked in drawBattleSetup; 3 adds rain.
     */
    int arenaVariant;
    int waitTicks;
    /**
     * Four reusable particle sprites on slotLayer; particleX and particleY hold their offsets.
     */
    Sprite[] slotSprites;
    Layer slotLayer;
    int[] particleX;
    int[] particleY;
    /**
     * Cursor slot of the previous frame, compared to detect a move and restart the stat bars.
     */
    int lastAnimIndex;
    /**
     * In modes 2, 3 and 4 two picks are made on the select screen: confirmed is set after the
     * player's pick and cleared after the opponent's.
     */
    boolean confirmed;
    /**
     * Set once the pick is final; drawRolePreview then slides the screen out and moves on to state
     * 8.
     */
    boolean rolePicked;
    /**
     * Three stat values per role, 0 to 100, indexed by selectedRole; row 6 belongs to the random
     * slot and draws empty bars.
     */
    int[][] roleStats;
    /**
     * Current widths of the three animated stat bars, reset to 0 when the cursor moves.
     */
    int[] statBarWidths;
    /**
     * Vertical scroll of the purchase text in renderScreen, kept at or below 4; scrolling far
     * enough down sets inputLocked.
     */
    static int duelFlag;
    /**
     * Shared counter used as a slide offset, a text position and as scratch for life and power bar
     * widths; its meaning depends on the current screen.
     */
    int barLength;
    /**
     * Shared counter: background scroll in menus, curtain opening 0 to 120 in fights, emblem
     * position in the intro.
     */
    int bgScroll2;
    int screenTick;
    /**
     * Power split into full bars and remainder, recomputed by drawGameHud every frame.
     */
    int playerPowerBars;
    int opponentPowerBars;
    int playerPowerRest;
    int opponentPowerRest;
    /**
     * Amount subtracted from the life bar widths while they slide in; 0 once they are fully shown.
     */
    int lifeBarSlide;
    /**
     * Trailing life-bar widths that chase the real width by up to 2 px per frame, so damage shows
     * as a shrinking second bar.
     */
    int playerLifeTrail;
    int opponentLifeTrail;

    /**
     * Glyph sheet from /stringc; drawGlyph paints one glyph per frame index.
     */
    static Layer glyphLayer;

    /**
     * Small proportional system font used for all text.
     */
    static Font uiFont = Font.getFont(Font.FACE_PROPORTIONAL, 0, 8);

    /**
     * Soft-key captions indexed by drawSoftKey's labelIndex, used only when the arrow atlas is
     * missing or in state 34.
     */
    String[] menuLabels;

    static int[] rainY = new int[30];

    /**
     * Rain and fog images, loaded by loadRainImages and loadFogImages; the fog images are dropped
     * when the select screen or a fight loads.
     */
    public static Image rainImage0;
    public static Image rainImage1;
    public static Image currentFogImage;
    static int logoTicks;
    public static Image fogImage0;
    public static Image fogImage1;
    public static Image fogImage2;

    /**
     * Key bits of the previous frame. keyState & ~prevKeys gives keys newly down this frame, the
     * press test the screens use.
     */
    static int prevKeys;
    /**
     * Key bits held down as of the last pollKeys call.
     */
    static int keyState;
    /**
     * Taps that began and ended between two polls; pollKeys keeps them down for exactly one frame.
     */
    static int keyTriggered;
    /**
     * Music player, replaced by each playMidi call.
     */
    static Player bgm;
    /**
     * Sound-effect player, replaced by each playSound call.
     */
    static Player sfxPlayer;
    /**
     * State saved by hideNotify; the resume dialog in state 24 returns to it.
     */
    static byte pausedState;
    /**
     * While set, paint() draws nothing and run() skips repaints; hideNotify sets it and
     * refreshScreen clears it.
     */
    static boolean paused;
    static String[] textLines;
    static String[] textItems;
    /**
     * Help pages from getMsg, one String array per page.
     */
    static String[][] textTable;
    /**
     * Text choice for duelMode 2 on the purchase screen: 1 draws helpLines, any other value
     * labels.
     */
    static byte lang;
    /**
     * Frames since setupRound; its parity drives the red/white flash and the shake direction, and
     * the curtain only opens while it is below 25.
     */
    static int fightTicks = 0;
    /**
     * Frames of screen shake left.
     */
    static int shakeTicks = 0;
    /**
     * Stops fighter AI and hit resolution and halts stateTimer. runFight clears it once neither
     * fighter has freezeTicks, except in mode 10, where the teaching script sets and clears it.
     */
    static boolean frozen = false;
    static Sprite banner;
    /**
     * Measured in loadSplashStep step 0; vertical step between the prompt lines in
     * drawGameCenterPrompt.
     */
    static int lineSpacing;
    /**
     * Teaching timer; runFight adds one per frame in mode 10 after renderFrame has run the script,
     * and script steps that must wait subtract one to hold it.
     */
    int elapsedTicks = 0;
    static int tutorialStep;
    static int tutorialSubStep;
    /**
     * Two uses: while set, drawTutorialText keeps the text from blinking, and at round start in
     * runFight it sends play to the purchase screen when gameOver is set and hasNetwork is not.
     */
    static boolean isBossFight;
    static boolean awaitingKey;
    /**
     * The clock only runs once this is set; runFight sets it when the round-start banner has
     * finished.
     */
    static boolean roundStarted;
    static boolean roundIntroDone;
    /**
     * Frames spent waiting after a round ended; above 140 the round closes whatever the fighters
     * are doing.
     */
    int holdTicks = 0;
    /**
     * Rounds started outside mode 10, persisted; once it exceeds 2, setupRound sets gameOver.
     */
    static int runCount;
    /**
     * Number of pages drawHelpScreen flips through; 0 turns paging off.
     */
    int textPageCount = 0;
    int textPage = 0;
    int animTick3;
    /**
     * Glyph string table from /Str_index: message i has strLengths[i] glyph indices starting at
     * strData[strOffsets[i]].
     */
    static byte[] strLengths;
    static short[] strData;
    static short[] strOffsets;
    /**
     * Purchase texts drawn by renderScreen: infoLines for duelMode 1, helpLines or labels for
     * duelMode 2, failTexts for duelMode 3.
     */
    static String[] infoLines = {"开启模式的购买说明"};
    /**
     * Credit pages from getMsg, drawn in gameMode 8.
     */
    static String[][] creditLines;
    /**
     * Persisted trial flag set in setupRound once runCount passes 2. While hasNetwork is unset it
     * sends a new round to the purchase screen, and it routes locked mode-select rows there as
     * well.
     */
    static boolean gameOver;

   /**
    * Frames left of a full-screen colour flash; flashMode 1 draws it behind the fighters, 0 over
    * everything. Colour comes from flashRed, flashGreen and flashBlue.
    */
   static int flashTicks = 0;

   static int flashMode = 0;

   static int flashRed = 0;

   static int flashGreen = 0;

   static int flashBlue = 0;

   /**
    * Pixels that scrollY moves per frame while shaking.
    */
   static int shakeAmount = 0;

   /**
    * 0 while the first teaching fight runs; set to -1 when it ends at the closing curtain.
    */
   static int tutorialState;

   /**
    * Set on the mode-select screen: 1 for its middle row, 2 otherwise. Type 1 adds particles
    * around the player and refills power by 10 per frame.
    */
   static int matchType;

   /**
    * Selected row on the options screen.
    */
   int settingsRow = 1;

   /**
    * When set, runFight stops all sound once and clears it.
    */
   static boolean hasSave;

   /**
    * Draw passes in order; fighter, entity and part layers are matched against these values.
    */
   static int[] drawLayers = {0, 1, 2};

   /**
    * Replaces the arena with a red/white flash; runFight clears it once both fighters' freezeTicks
    * are spent.
    */
   static boolean flashPhase;

   /**
    * Mode-3 snapshots used to detect an opponent whose energy has not changed and power that has
    * not been spent.
    */
   int lastOpponentEnergy = 0;

   int lastPlayerPower = 0;

   /**
    * Highest main-menu index; the cursor wraps at it.
    */
   static int lastMenuItem = 9;

   /**
    * Page shown on the more-games screen; pageImages caches its picture.
    */
   int currentPage = 0;

   Image[] pageImages = new Image[2];

   /**
    * Shared scroll offset of drawScrollingText.
    */
   public static int textScrollY;

   /**
    * Persisted option; copied into player.pauseFlags[7] at round start and when the options screen
    * returns to the pause menu.
    */
   static boolean bonusFlag;

   /**
    * Selected pause-menu row: 0 to 3, or 0 to 5 in mode 3.
    */
   int pauseRow = 0;

   /**
    * Which purchase the state-33 screen handles; on success 1 sets modesUnlocked, 2 hasNetwork and
    * 3 forceRestart.
    */
   static int duelMode;

   /**
    * Counted down and saved when mode 0 is cleared while it is above 0.
    */
   static int continues;

   /**
    * Persisted unlock flag. Without it main-menu items 1 to 4 show the locked dialog, and with
    * gameOver set a new round leads to the purchase screen.
    */
   static boolean hasNetwork;

   /**
    * Persisted flag set by a duelMode 3 purchase; while set runFight keeps player power full, and
    * it is cleared and saved when the round closes.
    */
   static boolean forceRestart;
    /**
     * Sound-effect switch; playSound does nothing while it is false.
     */
    static boolean sfxOn;
    /**
     * Mode-0 opponent list: five distinct factions other than the player's, then the player's own
     * faction.
     */
    int[] opponentOrder = null;
    static Layer colorPreviewLayer;
    static Sprite colorPreviewSprite;
    static Layer bonusLayer;
    static Sprite nameSprite;
    /**
     * Main-menu sprites on set 1; [4] is drawn by frame number to label the selected item.
     */
    static Sprite[] mainMenuSprites = new Sprite[5];
    /**
     * Set when a pause-menu row opens the quit dialog; pause-menu keys are ignored until the
     * dialog closes.
     */
    boolean dialogOpen = false;
    /**
     * Main-menu timers: x0 slides mainMenuSprites[1] left and wraps after 240, y0 wraps after 290.
     */
    int x0;
    int y0;
    int versusTimer;
    /**
     * Inset of each 40x40 wipe cell; the square drawn is 40 - 2 * wipeInset wide, so 20 or more
     * draws nothing and 0 fills the cell.
     */
    int wipeInset;
    static Layer introLayer = new Layer();
    static Sprite[] introSprites = new Sprite[3];
    static Layer duelLayerA;
    static Sprite duelSpriteA;
    static Layer duelLayerB;
    static Sprite duelSpriteB;
    static Layer splashLayer = new Layer();
    static Sprite titleSplash;
    /**
     * Intro scene 0 to 6 run by drawIntro; stepTimer times scenes 5 and 6, and goNext starts the
     * closing wipe.
     */
    int introStep;
    int stepTimer;
    boolean goNext;
    /**
     * Mode-select row 0 to 2, drawn with modeNames.
     */
    int menuIndex;
    /**
     * Role under the select cursor: slots 0 to 2 and 4 to 6 map to factions 0 to 5, slot 3 to 6
     * (random).
     */
    static int selectedRole;
    static String[] modeNames = {"模式一", "模式二", "模式三"};
    /**
     * Persisted; without it mode-select rows 1 and 2 are locked.
     */
    static boolean modesUnlocked;
  /**
   * One-slot image array created in loadSplashStep step 0; loadPakImage indexes it, so loading a
   * pak image before then ends in its catch and returns -1.
   */
  static Image[] cachedImages = null;
  static boolean unused;
  static Layer arrowSheet = new Layer();
  /**
   * Temporary mask sheet, only alive inside applyPaletteMasks.
   */
  Layer paletteMaskLayer;
  /**
   * Set once the purchase text has been scrolled far enough; only then does the left soft key
   * start the sending step.
   */
  static boolean inputLocked;
  /**
   * Reset to -1 by loadStringTable.
   */
  static short[] charIndex = new short[64];
  static short strCount;
  static String[] helpLines = {"正式版的购买说明"};
  static String[] labels = {"正式版的购买说明（第二条）"};
  static String[] failTexts = {"继续游戏的购买说明"};
  /**
   * Messages confirmed sent in the two-message flow, 0 to 2, persisted.
   */
  static byte sendNumber;
  /**
   * Purchase screen step: 0 text, 2 or 6 message built, 3 sending, 4 success, 5 failure.
   */
  static int currentChar;
    /**
     * Open stream of the pak entry being read; closePak closes and clears it.
     */
    static InputStream pakStream;
    static Image currentRainImage;
    static int[] rainImageIndex = new int[30];
    static int[] rainX = new int[30];
    static byte[] rainStepY = new byte[30];
    static byte[] rainStepX = new byte[30];
    /**
     * Number of rain drops drawn per frame; drawRain seeds the first 30.
     */
    static int rainCount = 30;
    static boolean rainSeeded;
    public static Image rainImage2;
    /**
     * Active fog slots, starting at 5 and raised by 5 on each respawn of slot 0 until it reaches
     * 50.
     */
    static int fogCount = 5;
    static int[] fogOffsetX = new int[50];
    static int[] fogOffsetY = new int[50];
    static int[] fogActive = new int[50];
    static int[] fogSpeed = new int[50];
    static int[] fogType = new int[50];
    static int[] fogStartX = new int[50];
    static int[] fogStartY = new int[50];
    static int[] fogImageIndex = new int[50];
    /**
     * One 320x10 strip of a single translucent colour, filled by clearFogBuffer and stamped down
     * the screen by drawFogStrip.
     */
    private static int[] fillBuffer = new int[3200];
    static Random random = new Random();
    /**
     * Bits gathered by the key and pointer callbacks since the last pollKeys; keysReleased
     * likewise for releases.
     */
    static int keysPressed;
    static int keysReleased;
    /**
     * Pak whose header is held in pakEntryCount, pakOffsets, pakDataStart and pakEntrySizes;
     * openPakEntry reads a header only when the name changes.
     */
    static String cachedPakName;
    static int pakEntryCount;
    /**
     * Up to 20 entry offsets; pakEntrySizes[i] is offset i + 1 minus offset i.
     */
    static int[] pakOffsets = new int[20];
    static int pakDataStart;
    static int[] pakEntrySizes = new int[19];
    /**
     * All 19 entries of /BGM.pak, loaded at start-up: playMidi plays an entry as MIDI, playSound
     * plays entries 8 to 17 as WAV.
     */
    static byte[][] musicData;
    /**
     * Entry numbers of the sound and music loaded in the players, checked by isPlaying and
     * stopPlayers.
     */
    static int sfxId;
    static int midiId;
    static boolean highScorePrompt;
    /**
     * Extra save table of int pairs; saveProgress writes 8 bytes per row, and it is created with
     * no rows.
     */
    static int[][] key = new int[0][2];
    static int rewardCount;
    /**
     * Save record: 6 setting bytes, 8 per key row, 4 flags, sendNumber, 4 bytes of runCount and
     * rewardCount, 16 bytes with key empty.
     */
    static byte[] saveBuffer = new byte[16];
    /**
     * One 320x24 strip of a translucent colour, built by initShade and stamped by drawShade.
     */
    static int[] shadeBuffer;
    /**
     * Start of the current frame in run().
     */
    static long frameStartTime;
    static String name;
    static String mm;
    static String num;

    /**
     * Builds the canvas and loads what stays resident: the Sprite tables from /anim.bin and every
     * music entry (initResources), the common data tables and the 320x24 shade strip. Drawing
     * starts when run() begins repainting.
     */
    public GameCanvas(CMIDlet midlet)
    {
        pageIndex = 0;
        pageOffset = 0;
        frameIndex = 0;
        lifeBarsSliding = false;
        colorIndex = 0;
        arenaVariant = 0;
        waitTicks = 0;
        slotSprites = new Sprite[4];
        slotLayer = new Layer();
        particleX = new int[4];
        particleY = new int[4];
        lastAnimIndex = 0;
        confirmed = false;
        rolePicked = false;
        // One row per faction number as used by the select screen; the three columns are the three
        // stat bars.
        roleStats = new int[][] {
                {30, 30, 80},
                {50, 60, 40},
                {20, 80, 50},
                {80, 20, 50},
                {50, 50, 50},
                {40, 50, 60},
                {0, 0, 0},
        };
        statBarWidths = new int[3];
        playerPowerBars = 0;
        opponentPowerBars = 0;
        playerPowerRest = 0;
        opponentPowerRest = 0;
        lifeBarSlide = 94;
        playerLifeTrail = 94;
        opponentLifeTrail = 94;

        // Indexes 0 to 6 are the labelIndex values passed to drawSoftKey.
        menuLabels = new String[] {
                "确定", "返回", "跳过", "发送", "翻页", "免费下载", "退出"
        };

        this.midlet = midlet;
        sms = new QQSMS(this.midlet);
        setFullScreenMode(true);
        // Fills the Sprite tables and musicData before the first frame.
        initResources();
        defIndex = DataLoader.readIndex("/HuaShanCommondefIndex.bin");
        triggers = DataLoader.readTriggers("/HuaShanCommontrigger.bin");
        commonData = DataLoader.readData("/HuaShanCommondata.bin");
        // Shade colour 0 (black) at alpha level 5.
        initShade(0, 5);
    }

    public final void paint(Graphics g)
    {
        // Ignored while paused, so no screen logic runs in the background.
        if (paused) return;
        graphics = g;
        try {
            // An exception from a screen is printed and the rest of the frame dropped; the next
            // repaint runs the same state again.
            runFrame();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Main state-machine dispatcher, called on every repaint.
     *
     * Polls the keys, raises the one-second tick flag, starts the
     * music player once it is realized, then delegates to the
     * current state's handler.
     */
    private final void runFrame()
    {
        // Keys are sampled once per frame before any screen reads keyState and prevKeys.
        pollKeys();

        frameTime = System.currentTimeMillis();
        tickFlag = false;
        // Strictly more than one second, so at the 50 ms frame rate the flag is raised about every
        // 21st frame.
        if (frameTime - lastTick > 1000L)
        {
            tickFlag = true;
            lastTick = frameTime;
        }

        try {
            // 200 is Player.REALIZED in MMAPI; a music player still in that state is started here.
            // Failures are ignored so the frame goes on.
            if (bgm != null && bgm.getState() == 200)
                bgm.start();
        } catch (MediaException ex) {
        } catch (IllegalStateException ex) {
        }

        switch (state)
        {

        // ==================== SPLASH SCREEN ====================
        case 0:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);

            // Draw the splash only after 3 frames
            if (splashSprite != null && animFrame > 3)
                drawAnimation(splashSprite, 160, 120);

            // While loadSplashStep reports anything other than -1, only the frame counter advances
            // and the state cannot change.
            if (loadSplashStep(animFrame) != -1)
            {
                animFrame++;
                break;
            }

            // Continue after 20 frames once the splash animation has finished
            animFrame++;
            if (animFrame > 20 && splashSprite.finished)
            {
                // The logo sheet is freed before the sound question.
                state = 1;
                logoLayer.release();
                System.gc();
            }
            break;

        // ==================== SOUND QUESTION ====================
        case 1:
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
            drawDialogBox();

            // Once the dialog has slid away, store the sound choice and continue loading
            if (dialogX >= dialogOutX)
            {
                // restoreProgress loads the saved settings; the sound answer then overrides the
                // loaded musicOn and everything is written back.
                restoreProgress();
                if (firstRun)
                {
                    // Defaults for a first start: the middle difficulty and the 60 s clock.
                    aiLevel = 1;
                    clockSetting = 0;
                }
                musicOn = (cursor == 0);  // cursor 0 = "yes" selected
                dialogClosing = false;
                cursor = 1;
                dialogX = 0;
                animFrame = 0;
                saveProgress();
                // State 30 loads the menu and intro assets, then plays the intro.
                state = 30;
            }
            break;

        case 2:
            drawIntro();
            break;

        case 3:
            drawLoadingBar(5);
            // Moves to state 4 on the first frame where loadMenuStep no longer reports 1; the
            // loading bar is drawn every frame until then.
            if (loadMenuStep(animFrame) != 1)
            {
                // frameIndex restarts the progress bar; track 1 is the music of the menu screens.
                frameIndex = 0;
                playMidi(1, 99, 60);
                state = 4;
            }
            animFrame++;
            break;

        case 4:
            // Entry point of the main menu: resets shared counters, loads tileset entry 3 as the
            // menu background and marks subState 4 before running the menu in state 5.
            bgScroll2 = 0;
            barLength = 0;
            colorIndex = 0;
            frameIndex = 0;
            animFrame = 0;
            loadTilesetImage(3, 0, 0);
            subState = 4;
            state = 5;
            break;

        case 5:
            runMainMenu();
            break;

        // ==================== STEPWISE LOADING OF THE SELECT SCREEN ====================
        case 6:
            // Six-step load of the select screen, one step per frame; the percentage reaches 100
            // at frameIndex 5.
            drawLoadingPercent(5);
            // Runs on every frame of this state; the select music starts in the last step.
            stopAllSound();

            switch (animFrame)
            {
            case 0:
                // Leaving the teaching fight switches to mode 0.
                if (gameMode == 10)
                    gameMode = 0;
                scrollX = 0;
                scrollY = 0;
                // Slide offsets start off screen; drawRolePreview brings barLength and screenTick
                // back toward 0.
                barLength = -100;
                screenTick = -120;
                bgScroll2 = 0;
                endY = 0;

                // Release menu sprite resources
                mainMenuLayer.release();
                mainRenLayer0.release();
                mainRenFrame0 = null;
                mainRenLayer1.release();
                mainRenFrame1 = null;
                mainRenLayer2.release();
                mainRenFrame2 = null;
                mainRenLayer3.release();
                mainRenFrame3 = null;
                loadingLayer.release();
                loadingSprite = null;
                fogImage0 = null;
                fogImage1 = null;
                fogImage2 = null;
                currentFogImage = null;
                break;

            case 1:
                // Drops any fighters and battle sheets left from an earlier fight.
                releaseBattleAssets();
                break;

            case 2:
                if (gameMode == 0)
                {
                    // In mode 0 every /anim.bin record is read again into the Sprite tables.
                    try {
                        DataInputStream dis = new DataInputStream
                            ("".getClass().getResourceAsStream("/anim.bin"));
                        while (readAnimEntry(dis)) {}
                        dis.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                // Tileset entry 3 is also the select-screen background.
                loadTilesetImage(3, 0, 0);
                break;

            case 3:
                // Player-select sprites (Emei, Gaibang, Mingjiao,
                // Shaolin, Wudang, Wudu, Random), loaded only once
                if (emeiSelect == null)
                {
                    emeiLayer = new Layer();
                    emeiLayer.load("/selectplayer_emei");
                    emeiLayer.selectVariant(0, 0);
                    emeiSelect = new Sprite(-1, -1, 23, -1, emeiLayer, true);

                    gaibangLayer = new Layer();
                    gaibangLayer.load("/selectplayer_gaibang");
                    gaibangLayer.selectVariant(0, 0);
                    gaibangSelect = new Sprite(-1, -1, 24, -1, gaibangLayer, true);

                    mingjiaoLayer = new Layer();
                    mingjiaoLayer.load("/selectplayer_mingjiao");
                    mingjiaoLayer.selectVariant(0, 0);
                    mingjiaoSelect = new Sprite(-1, -1, 25, -1, mingjiaoLayer, true);

                    shaolinLayer = new Layer();
                    shaolinLayer.load("/selectplayer_shaolin");
                    shaolinLayer.selectVariant(0, 0);
                    shaolinSelect = new Sprite(-1, -1, 26, -1, shaolinLayer, true);

                    wudangLayer = new Layer();
                    wudangLayer.load("/selectplayer_wudang");
                    wudangLayer.selectVariant(0, 0);
                    wudangSelect = new Sprite(-1, -1, 27, -1, wudangLayer, true);

                    wuduLayer = new Layer();
                    wuduLayer.load("/selectplayer_wudu");
                    wuduLayer.selectVariant(0, 0);
                    wuduSelect = new Sprite(-1, -1, 28, -1, wuduLayer, true);

                    randomLayer = new Layer();
                    randomLayer.load("/selectplayer_random");
                    randomLayer.selectVariant(0, 0);
                    randomSelect = new Sprite(-1, -1, 29, -1, randomLayer, true);
                }
                break;

            case 4:
                // Select-screen sprites on set 4 and mode-select sprites on set 5; those built
                // with animation -1 are only drawn by frame number here.
                decidingSheet.load("/Deciding");
                decidingSheet.selectVariant(0, 0);
                decidingSprites[0] = new Sprite(-1, -1, 4, 0, decidingSheet, true);
                decidingSprites[1] = new Sprite(-1, -1, 4, 1, decidingSheet, true);
                decidingSprites[4] = new Sprite(-1, -1, 4, 4, decidingSheet, true);
                decidingSprites[2] = new Sprite(-1, -1, 4, 2, decidingSheet, true);
                decidingSprites[3] = new Sprite(-1, -1, 4, 3, decidingSheet, true);
                decidingSprites[5] = new Sprite(-1, -1, 4, 5, decidingSheet, true);
                decidingSprites[6] = new Sprite(-1, -1, 4, 6, decidingSheet, true);
                decidingSprites[2] = new Sprite(-1, -1, 4, -1, decidingSheet, true);

                colorSheet.load("/selectcolor");
                colorSheet.selectVariant(0, 15);
                colorFrames[1] = new Sprite(-1, -1, 5, 0, colorSheet, true);
                colorFrames[0] = new Sprite(-1, -1, 5, -1, colorSheet, false);
                colorFrames[2] = new Sprite(-1, -1, 5, 1, colorSheet, true);
                break;

            case 5:
                frameIndex = 0;
                animFrame = 0;
                confirmed = false;
                rolePicked = false;
                // Track 2 is the select music; state 7 is the character pick.
                playMidi(2, 99, 60);
                state = 7;
                break;

            default:
                break;
            }
            // Moves to the next load step on the next frame.
            animFrame++;
            break;

        case 7:
            drawPlayerPick();
            break;

        case 8:
            loadModeSelect();
            break;

        case 9:
            drawModeSelect();
            break;

        case 10:
            // Falls through so the versus screen draws in the same frame it is set up.
            loadVersusScreen();
            // fall through

        case 11:
            drawVersusScreen();
            break;

        case 12:
            drawPrepareBattle();
            break;

        case 13:
            drawBattleSetup();
            break;

        case 14:
            runFight();
            break;

        case 15:
            drawHelpScreen();
            break;

        case 16:
            setupRound();
            break;

        case 17:
            // Options setup: the option sheet is loaded, and unless the screen was opened from
            // pause (subState 19) the background is replaced by tileset entry 2.
            optionSheet.load("/option");
            optionSheet.selectVariant(0, 9);
            optionSprite = new Sprite(-1, -1, 3, -1, optionSheet, true);
            if (subState != 19)
                tilesetImages[0] = null;
            if (tilesetImages[0] == null)
                loadTilesetImage(2, 0, 0);
            // Sound 0 plays musicData[8] as a confirmation sound when sound effects are on.
            playSound(0, 1, 60, 5);
            state = 18;
            // fall through

        case 18:
            drawSettingsMenu();
            break;

        case 19:
            drawPauseMenu();
            break;

        case 20:
            drawGameOver();
            break;

        case 21:
            drawGameCleared();
            break;

        case 23:
            drawQuitConfirm();
            break;

        // ==================== PAUSE: return to the pending state ====================
        case 24:
            // Resume screen after the app returned to the foreground; showNotify set cursor 0
            // before coming here.
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
            drawDialogBox();
            drawSoftKey(0, true);
            // Leaves the pause once the box has slid out, restoring pausedState and restarting
            // the music that state uses. State 14 is not resumed directly; it continues as state
            // 19.
            if (dialogX >= dialogOutX)
            {
                dialogClosing = false;
                cursor = 1;
                dialogX = 0;
                frameIndex = 0;
                animFrame = 0;
                state = pausedState;
                switch (state)
                {
                case 2:
                    playMidi(0, 99, 60);
                    break;

                case 5:
                case 31:
                    playMidi(1, 99, 60);
                    break;

                case 7:
                case 9:
                case 32:
                    playMidi(2, 99, 60);
                    break;

                case 14:
                    state = 19;
                    break;

                case 15:
                case 18:
                case 23:
                case 26:
                case 27:
                    if (subState != 19)
                        playMidi(1, 99, 60);
                    break;

                case 35:
                    playMidi(1, 99, 60);
                    break;

                default:
                    break;
                }
            }
            break;

        case 28:
            drawLockedScreen();
            break;

        case 30:
            // Mirrors state 3: the bar is shown until loadMenuAndIntroStep stops reporting 1, then the intro
            // starts with music 0.
            drawLoadingBar(9);
            if (loadMenuAndIntroStep(animFrame) != 1)
            {
                frameIndex = 0;
                playMidi(0, 99, 60);
                state = 2;
            }
            animFrame++;
            break;

        case 31:
            drawMainMenuScene();
            drawDialogBox();
            // The info dialogs in 31 and 32 need dialogX strictly above dialogOutX, while
            // states 1 and 24 accept equality.
            if (dialogX > dialogOutX)
            {
                dialogClosing = false;
                cursor = 1;
                dialogX = 0;
                playMidi(1, 99, 60);
                state = 4;
            }
            break;

        case 32:
            drawSelectScreen();
            drawDialogBox();
            if (dialogX > dialogOutX)
            {
                dialogClosing = false;
                cursor = 1;
                dialogX = 0;
                state = 9;
            }
            break;

        case 33:
            drawAchievement();
            break;

        case 34:
        case 36:
            drawMoreGames();
            break;

        case 35:
            drawGameCenterPrompt();
            break;

        default:
            break;
        }
    }

    /**
     * Game-over screen. Mode 1 reports the stages cleared and waits for the left soft key; mode 0
     * reuses the dialog box. Both lead back to the menu loader in state 3.
     */
    private final void drawGameOver()
    {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        graphics.setFont(uiFont);
        if (gameMode == 1)
        {
            drawOutlinedText("您已成功闯过 " + bonusIndex + " 关", 0xffffff, 0x475e, 160, 120, 17);
            drawOutlinedText("按左软键返回主菜单", 0xffffff, 0x475e, 160, 236, 33);
            // 0x200000 is the left soft-key bit from keyCodeToMask.
            if ((keyState & ~prevKeys & 0x200000) != 0)
            {
                cursor = 1;
                animFrame = 0;
                frameIndex = 0;
                state = 3;
            }
        } else
        if (gameMode == 0)
        {
            // drawDialogBox reads state 20 to show the failure text without yes/no rows.
            drawDialogBox();
            if (dialogX > dialogOutX)
            {
                dialogClosing = false;
                dialogX = 0;
                if (cursor == 0)
                {
                    // bonusIndex is cleared so the next mode-0 run starts again from the first
                    // opponent.
                    bonusIndex = 0;
                    animFrame = 0;
                    frameIndex = 0;
                    state = 3;
                } else
                {
                    bonusIndex = 0;
                    animFrame = 0;
                    frameIndex = 0;
                    state = 3;
                }
                cursor = 1;
            }
        }
    }

    /**
     * Builds the battle one load step per call, then returns to state 16. restartBattleSetup is set by
     * drawPrepareBattle; the first call after it restarts at step 1 without clearing keys. Steps 9
     * to 13 only show progress so the bar can fill.
     */
    private final void drawBattleSetup()
    {
        if (!restartBattleSetup)
        {
            stopAllSound();
            animFrame++;
        } else
        {
            animFrame = 1;
            restartBattleSetup = false;
        }
        switch (animFrame)
        {
        case 1:
            // Arena 0 to 3; a repeat of the last arena gets one reroll, so repeats are still
            // possible.
            arena = randomRange(0, 4);
            if (lastArena == arena)
                arena = randomRange(0, 4);
            // The teaching fight always faces faction 0.
            if (gameMode == 10)
                selected[1] = 0;
            player.target = null;
            break;

        case 2:
            // In mode 0 the player's stage follows bonusIndex, which picks the opponent and the
            // last fight.
            if (gameMode == 0)
                player.stage = bonusIndex;
            break;

        case 3:
            if (gameMode == 10)
            {
                // Teaching text table and the eleven overlay frames on set 7.
                loadStringTable();
                teachLayer.load("/teach");
                teachLayer.selectVariant(0, 0);
                teachFrames[0] = new Sprite(-1, -1, 7, 0, teachLayer, true);
                teachFrames[1] = new Sprite(-1, -1, 7, 1, teachLayer, true);
                teachFrames[2] = new Sprite(-1, -1, 7, 2, teachLayer, true);
                teachFrames[3] = new Sprite(-1, -1, 7, 3, teachLayer, true);
                teachFrames[4] = new Sprite(-1, -1, 7, 4, teachLayer, true);
                teachFrames[5] = new Sprite(-1, -1, 7, 5, teachLayer, true);
                teachFrames[6] = new Sprite(-1, -1, 7, 6, teachLayer, true);
                teachFrames[7] = new Sprite(-1, -1, 7, 7, teachLayer, true);
                teachFrames[8] = new Sprite(-1, -1, 7, 8, teachLayer, true);
                teachFrames[9] = new Sprite(-1, -1, 7, 9, teachLayer, true);
                teachFrames[10] = new Sprite(-1, -1, 7, 10, teachLayer, true);
            }
            break;

        case 4:
            // Built before its sheet, which step 6 loads; its sprite and data are attached there.
            opponent = new Fighter(selected[1]);
            break;

        case 5:
            // The loading image is dropped here; in states 12 and 13 drawLoadingBar draws the
            // versus-style bar instead.
            loadingImage = null;
            loadingLayer.release();
            System.gc();
            break;

        case 6:
            opponentSheet = new Layer();
            opponentSheet.load(factionDirs[selected[1]]);
            // Last fight: stage 5 in mode 0, or every sixth opponent in mode 1 (stages 5, 11, 17
            // …), which loads the madDirs data.
            if (gameMode == 0 && player.stage == 5 || gameMode == 1 && (player.stage + 1) % 6 == 0)
            {
                // The opponent's variant never equals the player's variant, which is colorIndex.
                // Here the opponent takes 3 unless both share a faction and the player is on 3, in
                // which case it takes 2.
                if (colorIndex == 1 || colorIndex == 0 || colorIndex == 2 || selected[0] != selected[1])
                    opponentSheet.selectVariant(3, 0);
                else
                    opponentSheet.selectVariant(2, 0);
                applyPaletteMasks(opponentSheet, 16 + selected[1]);
                opponent.sprite = new Sprite(-1, -1, selected[1] + 16, 0, opponentSheet, true);
                opponent.loadData(madDirs[selected[1]]);
            } else
            {
                // When both share a faction, the opponent takes 1 unless the player is on 1, in
                // which case it takes 0. For example, colorIndex 0 with the same faction gives
                // the opponent variant 1.
                if (colorIndex == 1 || selected[0] != selected[1])
                    opponentSheet.selectVariant(0, 0);
                else
                    opponentSheet.selectVariant(1, 0);
                applyPaletteMasks(opponentSheet, 16 + selected[1]);
                opponent.sprite = new Sprite(-1, -1, selected[1] + 16, 0, opponentSheet, true);
                opponent.loadData(factionDirs[selected[1]]);
            }
            break;

        case 7:
            lastArena = arena;
            arenaVariant = randomRange(0, 4);
            // Each arena sets its music track and its background and foreground sprite sets.
            switch (arena)
            {
            case 0:
                stageMusic = 5;
                bgSheet.load("/HuaShan_NB");
                bgSheet.selectVariant(arenaVariant, 0);
                bgSprites[0] = new Sprite(-1, -1, 8, 0, bgSheet, true);
                fgSheet.load("/HuaShan_NF");
                fgSheet.selectVariant(arenaVariant, 0);
                fgSprites[0] = new Sprite(-1, -1, 9, 0, fgSheet, true);
                break;

            case 1:
                stageMusic = 3;
                bgSheet.load("/Emeishan_NB");
                bgSheet.selectVariant(arenaVariant, 0);
                bgSprites[0] = new Sprite(-1, -1, 12, 0, bgSheet, true);
                fgSheet.load("/Emeishan_NF");
                fgSheet.selectVariant(arenaVariant, 0);
                fgSprites[0] = new Sprite(-1, -1, 13, 0, fgSheet, true);
                break;

            case 2:
                stageMusic = 4;
                bgSheet.load("/ShaoLinSi_NB");
                bgSheet.selectVariant(arenaVariant, 0);
                bgSprites[0] = new Sprite(-1, -1, 10, 0, bgSheet, true);
                fgSheet.load("/ShaoLinSi_NF");
                fgSheet.selectVariant(arenaVariant, 0);
                fgSprites[0] = new Sprite(-1, -1, 11, 0, fgSheet, true);
                break;

            case 3:
                stageMusic = 5;
                bgSheet.load("/ZhuLin_NB");
                bgSheet.selectVariant(arenaVariant, 0);
                bgSprites[0] = new Sprite(-1, -1, 14, 0, bgSheet, true);
                fgSheet.load("/ZhuLin_NF");
                fgSheet.selectVariant(arenaVariant, 0);
                fgSprites[0] = new Sprite(-1, -1, 15, 0, fgSheet, true);
                break;

            default:
                break;
            }
            break;

        case 8:
            // Rain images are loaded only for arena variant 3, the only variant renderFrame rains
            // on.
            if (arenaVariant == 3)
                loadRainImages();
            lifeBarsSliding = false;
            lifeBarSlide = 94;
            break;

        default:
            break;
        }
        // Steps 9 to 13 only advance the bar; with 14 steps it is full at frameIndex 14.
        drawLoadingBar(14);
        if (animFrame > 13)
        {
            animFrame = 0;
            frameIndex = 0;
            // Before the fight the background image, the select portraits and the select sheet are
            // freed.
            tilesetImages[0] = null;
            releaseFactionSelect();
            System.gc();
            decidingSheet.release();
            // decidingSprites must hold at least 8 entries; all of them are cleared after
            // decidingSheet is released.
            for (int i1 = 0; i1 < 8; i1++)
                decidingSprites[i1] = null;

            // The last fight uses track 2, others the arena track.
            if (gameMode == 0 && player.stage == 5 || gameMode == 1 && (player.stage + 1) % 6 == 0)
                playMidi(2, 99, 60);
            else
                playMidi(stageMusic, 99, 60);
            state = 16;
        }
    }

    /**
     * First half of battle loading, one step per frame: steps 1, 3, 5 and 7 free menu assets and
     * load the player, HUD and effect sheets, the others only advance the bar. It hands over to
     * state 13 in the same call that runs step 7.
     */
    private final void drawPrepareBattle()
    {
        animFrame++;
        // The teaching fight always plays faction 3.
        if (gameMode == 10)
            selected[0] = 3;
        switch (animFrame)
        {
        case 1:
            // Step 1 frees the menu scene, fog, select sheets and the glyph sheet to make room.
            fogImage0 = null;
            fogImage1 = null;
            fogImage2 = null;
            currentFogImage = null;
            stopAllSound();
            commonSheet.release();
            colorSheet.release();
            mainMenuLayer.release();
            mainRenLayer0.release();
            mainRenFrame0 = null;
            mainRenLayer1.release();
            mainRenFrame1 = null;
            mainRenLayer2.release();
            mainRenFrame2 = null;
            mainRenLayer3.release();
            mainRenFrame3 = null;
            glyphLayer.release();
            System.gc();
            break;

        case 3:
            // A fresh layer each time; the player's colour variant picks the sheet variant, and
            // mask /pbg(16 + faction) adjusts its alpha.
            playerSheet = new Layer();
            playerSheet.load(factionDirs[selected[0]]);
            playerSheet.selectVariant(colorIndex, 0);
            applyPaletteMasks(playerSheet, 16 + selected[0]);
            player = new Fighter(selected[0]);
            // colorIndex 2 and 3 are the alternate variants that use the madDirs data; 0 and 1
            // use the normal faction data.
            if (colorIndex == 2 || colorIndex == 3)
                player.loadData(madDirs[selected[0]]);
            else
                player.loadData(factionDirs[selected[0]]);
            // Sprite set 16 + faction, one of the fighter sets 16 to 21.
            player.sprite = new Sprite(-1, -1, selected[0] + 16, 0, playerSheet, true);
            break;

        case 5:
            // HUD sheet with palette mask 6; see the banners field for each sprite's role.
            interfaceSheet.load("/interface");
            interfaceSheet.selectVariant(0, 0);
            applyPaletteMasks(interfaceSheet, 6);
            banners[0] = new Sprite(-1, -1, 6, -1, interfaceSheet, false);
            banners[1] = new Sprite(-1, -1, 6, -1, interfaceSheet, false);
            banners[1] = new Sprite(-1, -1, 6, 1, interfaceSheet, true);
            banners[2] = new Sprite(-1, -1, 6, 19, interfaceSheet, true);
            break;

        case 7:
            // Effect sprites with mask 22, the effect set.
            effectSheet.load("/effect");
            effectSheet.selectVariant(0, 0);
            applyPaletteMasks(effectSheet, 22);
            effectFrames[0] = new Sprite(-1, -1, 22, 6, effectSheet, true);
            effectFrames[1] = new Sprite(-1, -1, 22, 0, effectSheet, true);
            break;

        default:
            break;
        }
        // Set on every call, so drawBattleSetup restarts from step 1 after this screen.
        restartBattleSetup = true;
        drawLoadingBar(14);
        // animFrame reaches 7 on the seventh call.
        if (animFrame > 6)
            state = 13;
    }

    /**
     * Shared yes/no and message box. dialogX is its x position and eases halfway toward 160
     * each frame, or toward 645 while dialogClosing so that it slides out. Integer halving stops short of
     * 160: from 0 it goes 80, 120, 140, 150, 155, 157, 158, 159 and stays at 159. From above 160
     * it settles at 161, so the text window is 158 to 162 rather than exactly 160. The callers'
     * dialogOutX test ends the dialog once the box has moved out.
     */
    private final void drawDialogBox()
    {
        graphics.setFont(uiFont);
        if (dialogClosing)
            dialogX += (640 - dialogX + 5) / 2;
        else
            dialogX += (160 - dialogX) / 2;
        // Frame 75 of the atlas is the box itself, drawn at dialogX.
        arrowFrames[7].draw(graphics, dialogX, 118, 75);
        // Text and input only while the box rests in the centre
        if (dialogX < 158 || dialogX > 162)
            return;

        // The message depends on the caller's state.
        if (state == 24)
            drawOutlinedText("左软键返回游戏", 0xffffff, 0, 160, 100, 17);
        else if (state == 20)
        {
            drawOutlinedText("游戏失败", 0xffffff, 0, 160, 88, 17);
            drawOutlinedText("返回主菜单", 0xffffff, 0, 160, 108, 17);
        } else if (state == 23)
            drawOutlinedText("真的要退出吗？", 0xffffff, 0, 160, 88, 17);
        else if (state == 19)
            drawOutlinedText("返回主菜单吗？", 0xffffff, 0, 160, 88, 17);
        else if (state == 1)
            drawOutlinedText("要开启声音吗？", 0xffffff, 0, 160, 88, 17);
        else if (state == 32)
            drawOutlinedText("此状态尚未开启", 0xffffff, 0, 160, 88, 17);
        else if (state == 31)
        {
            drawOutlinedText("此模式尚未开启", 0xffffff, 0, 160, 88, 17);
            drawOutlinedText("请先进故事模式", 0xffffff, 0, 160, 108, 17);
        }
        // Yes/no rows only for question dialogs, such as states 1, 19 and 23.
        if (state != 24 && state != 29 && state != 32 && state != 31 && state != 20)
        {
            drawOutlinedText("是", 0xffffff, 0, 160, 111, 17);
            drawOutlinedText("否", 0xffffff, 0, 160, 134, 17);
            // The cursor arrow sits at y 200 for row 0 and 222 for row 1.
            drawAnimation(arrowFrames[1], 140, 200 + cursor * 22);
        }
        // Left soft-key caption for everything except the message-only dialogs and the sound
        // question.
        if (state != 29 && state != 1 && state != 32 && state != 31)
            drawSoftKey(0, true);
        // Message-only dialogs close on any newly pressed key.
        if ((keyState & ~prevKeys) != 0 && (state == 29 || state == 32 || state == 31))
            dialogClosing = true;

        // Up (key 2 or the up key) moves to row 0; the return ends input handling for this frame.
        if ((keyState & ~prevKeys & 0x201) != 0)
        {
            cursor = cursor - 1 > 0 ? cursor - 1 : 0;
            return;
        }
        // Down (key 8 or the down key) moves to row 1.
        if ((keyState & ~prevKeys & 0x8002) != 0)
        {
            cursor = cursor + 1 > 1 ? 1 : cursor + 1;
            return;
        }
        // The left soft key closes the box and keeps the current row as the answer.
        if ((keyState & ~prevKeys & 0x200000) != 0)
        {
            dialogClosing = true;
            return;
        }
        // Fire or key 5 also closes it, except on the resume screen, which only the left soft key
        // closes.
        if ((keyState & ~prevKeys & 0x1010) != 0 && state != 24)
            dialogClosing = true;
    }

    /**
     * The choice is applied only after dialogX exceeds dialogOutX. cursor 0 quits to state 34
     * after dropping loadingImage, input and music. Any other cursor stores the current state in
     * subState and returns to state 4 with music.
     */
    private final void drawQuitConfirm() {
        this.drawMainMenuScene();
        graphics.setClip(0, 0, 320, 240);
        this.drawDialogBox();
        if (this.dialogX > dialogOutX) {
            this.dialogClosing = false;
            this.dialogX = 0;
            if (this.cursor == 0) {
                loadingImage = null;
                GameCanvas.stopAllSound();
                GameCanvas.releaseMusic();
                animTick3 = 0;
                state = 34;
            } else {
                subState = state;
                GameCanvas.playMidi(1, 99, 60);
                state = 4;
            }
            this.cursor = 1;
        }
    }

    /**
     * Ending screen. Three lines rise from below one pixel per frame; when barLength passes 240,
     * about 140 frames after it was set to 100, it returns to the menu loader. The right soft key
     * skips ahead.
     */
    private final void drawGameCleared() {
        this.drawBackground();
        this.drawSoftKey(2, false);
        graphics.setClip(0, 0, 320, 210);
        ++this.barLength;
        // bgScroll2 counts down a pre-delay; runFight enters with 0, so the text starts at once.
        if (this.bgScroll2 > 0) {
            --this.bgScroll2;
        } else {
            if (this.bgScroll2 == 0) {
                // -1 marks the text phase; barLength 100 puts the first line at y 140.
                this.bgScroll2 = -1;
                this.barLength = 100;
            }
            GameCanvas.drawOutlinedText("\u606d\u559c\u60a8\u5df2\u901a\u5173", 12253693, 18270, 160, 240 - this.barLength, 17);
            GameCanvas.drawOutlinedText("\u671f\u5f85\u60a8\u4e0b\u6b21\u5c55\u73b0\u66f4", 12253693, 18270, 160, 260 - this.barLength, 17);
            GameCanvas.drawOutlinedText("\u9ad8\u8d85\u7684\u683c\u6597\u6280\u672f\uff01", 12253693, 18270, 160, 280 - this.barLength, 17);
            if (this.barLength > 240) {
                this.bgScroll2 = 0;
                this.barLength = 0;
                animFrame = 0;
                this.frameIndex = 0;
                state = 3;
            }
        }
        graphics.setClip(0, 0, 320, 240);
        // Twelve 20-pixel columns of width bgScroll2; once bgScroll2 is -1 they draw nothing.
        for (int i = 0; i < 12; ++i) {
            graphics.fillRect(i * 20, 0, this.bgScroll2, 240);
        }
        // 0x400000 is the right soft-key bit.
        if ((keyState & ~prevKeys & 0x400000) != 0) {
            this.bgScroll2 = 0;
            this.barLength = 0;
            animFrame = 0;
            this.frameIndex = 0;
            state = 3;
        }
    }

    // Scripted sequence: each step shows a message and waits for the expected input or move.
    private final void runScriptedStage() {
        // tutorialStep is the step number and tutorialSubStep the sub-step inside it. Finishing a step
        // increments tutorialStep and zeroes elapsedTicks and tutorialSubStep, so the next step starts in
        // its entry branch.
        if (tutorialStep == 0) {
            // Step 0 waits at 100 ticks: the decrement at the end of this branch cancels
            // runFight's increment, so elapsedTicks stays at 100 until the player walks past x
            // 160.
            if (this.elapsedTicks >= 100) {
                isBossFight = false;
                this.drawTutorialText(3, true);
                this.drawAnimation(teachFrames[0], 160, 185);
                this.drawAnimation(teachFrames[6], 0, 0);
                if (tutorialSubStep == 0 && player.posX > 160) {
                    isBossFight = true;
                    ++tutorialStep;
                    this.elapsedTicks = 0;
                    tutorialSubStep = 0;
                }
                --this.elapsedTicks;
            } else if (this.elapsedTicks >= 70) {
                this.drawTutorialText(2, true);
            } else if (this.elapsedTicks >= 40) {
                this.drawTutorialText(1, true);
            } else if (this.bgScroll2 >= 120 && fightTicks > 10) {
                // Once the curtain is open both fighters enter phase 2 so the player can move;
                // messages 0, 1 and 2 follow at 0, 40 and 70 ticks.
                tutorialSubStep = 0;
                roundStarted = true;
                roundIntroDone = false;
                opponent.roundPhase = 2;
                player.roundPhase = 2;
                this.drawTutorialText(0, true);
            }
        } else if (tutorialStep == 1) {
            // Step 1 runs every frame, since elapsedTicks is held at 0. A jump that brings the
            // player to y 135 or less freezes play and asks for an attack; the attack starts move
            // 1200, and once it has run 7 frames the step ends.
            if (this.elapsedTicks >= 0) {
                isBossFight = false;
                if (tutorialSubStep == 0) {
                    this.drawAnimation(teachFrames[3], 0, 0);
                    this.drawTutorialText(5, true);
                }
                if (player.posY <= 135 && tutorialSubStep != 2) {
                    awaitingKey = true;
                    this.drawAnimation(teachFrames[5], 0, 0);
                    this.drawTutorialText(7, true);
                    tutorialSubStep = 1;
                    frozen = true;
                } else if (tutorialSubStep == 2 && player.stateTimer >= 7) {
                    isBossFight = true;
                    ++tutorialStep;
                    this.elapsedTicks = 0;
                    tutorialSubStep = 0;
                }
                if (tutorialSubStep == 1 && (keyState & ~prevKeys & Fighter.K_ATK) != 0) {
                    awaitingKey = false;
                    frozen = false;
                    player.inputBuffer = 0;
                    player.actionState = 1200;
                    player.action = 1200;
                    player.stateTimer = 0;
                    ++player.moveCount;
                    tutorialSubStep = 2;
                }
                --this.elapsedTicks;
            }
        } else if (tutorialStep == 2) {
            // Step 2: the first frame (elapsedTicks 0) freezes play; after that attack presses
            // chain moves 1000, 1010 and 1020, the later two only from frame 6 of the previous
            // one, and the text is message 9 + tutorialSubStep.
            if (this.elapsedTicks > 0) {
                this.drawAnimation(teachFrames[5], 0, 0);
                this.drawTutorialText(9 + tutorialSubStep, true);
                if (tutorialSubStep == 0 && (keyState & ~prevKeys & Fighter.K_ATK) != 0) {
                    isBossFight = true;
                    awaitingKey = false;
                    frozen = false;
                    player.inputBuffer = 0;
                    player.actionState = 1000;
                    player.action = 1000;
                    player.stateTimer = 0;
                    ++player.moveCount;
                    tutorialSubStep = 1;
                } else if (tutorialSubStep == 1 && (keyState & ~prevKeys & Fighter.K_ATK) != 0 && player.stateTimer >= 6) {
                    isBossFight = true;
                    awaitingKey = false;
                    frozen = false;
                    player.inputBuffer = 0;
                    player.actionState = 1010;
                    player.action = 1010;
                    player.stateTimer = 0;
                    ++player.moveCount;
                    tutorialSubStep = 2;
                } else if (tutorialSubStep == 2 && (keyState & ~prevKeys & Fighter.K_ATK) != 0 && player.stateTimer >= 6) {
                    isBossFight = true;
                    awaitingKey = false;
                    frozen = false;
                    player.inputBuffer = 0;
                    player.actionState = 1020;
                    player.action = 1020;
                    player.stateTimer = 0;
                    ++player.moveCount;
                    tutorialSubStep = 3;
                } else if (tutorialSubStep == 3 && player.stateTimer >= 6) {
                    ++tutorialStep;
                    this.elapsedTicks = 0;
                    tutorialSubStep = 0;
                } else if (player.stateTimer == 6) {
                    awaitingKey = true;
                    frozen = true;
                }
                --this.elapsedTicks;
            } else if (this.elapsedTicks == 0) {
                isBossFight = false;
                awaitingKey = true;
                frozen = true;
            }
        } else if (tutorialStep == 3) {
            // Step 3: the first special key pressed while in move 1020 starts move 4100, and the
            // step ends at frame 17 of it. player.timeLimit is set to 1000 on each frame of the
            // step.
            if (this.elapsedTicks > 0) {
                player.timeLimit = 1000;
                this.drawAnimation(teachFrames[9], 0, 0);
                this.drawTutorialText(18, true);
                if ((keyState & ~prevKeys & Fighter.K_SP1) != 0 && player.action == 1020) {
                    awaitingKey = false;
                    frozen = false;
                    player.inputBuffer = 0;
                    player.actionState = 4100;
                    player.action = 4100;
                    player.stateTimer = 0;
                    ++player.moveCount;
                    isBossFight = true;
                }
                if (player.stateTimer == 17) {
                    awaitingKey = true;
                    frozen = true;
                    ++tutorialStep;
                    this.elapsedTicks = 0;
                }
                --this.elapsedTicks;
            } else if (this.elapsedTicks == 0) {
                isBossFight = false;
                awaitingKey = true;
                frozen = true;
            }
        } else if (tutorialStep == 4) {
            // Step 4: the second special key pressed while in 4100 starts 4200; the step ends once
            // the player is back in action 0 at frame 8.
            if (this.elapsedTicks > 0) {
                player.timeLimit = 1000;
                this.drawAnimation(teachFrames[7], 0, 0);
                this.drawTutorialText(21, true);
                if ((keyState & ~prevKeys & Fighter.K_SP2) != 0 && player.action == 4100) {
                    awaitingKey = false;
                    frozen = false;
                    player.inputBuffer = 0;
                    player.actionState = 4200;
                    player.action = 4200;
                    player.stateTimer = 0;
                    ++player.moveCount;
                    isBossFight = true;
                }
                if (player.stateTimer == 8 && player.action == 0) {
                    awaitingKey = true;
                    frozen = true;
                    ++tutorialStep;
                    this.elapsedTicks = 0;
                    tutorialSubStep = 0;
                }
                --this.elapsedTicks;
            } else if (this.elapsedTicks == 0) {
                isBossFight = false;
            }
        } else if (tutorialStep == 5) {
            // Step 5 has three parts: sub-step 0 a jump (move 41), sub-steps 1 to 3 a chain of
            // down presses, sub-step 4 the finisher 1255.
            if (this.elapsedTicks > 0) {
                if (tutorialSubStep == 0) {
                    this.drawAnimation(teachFrames[3], 0, 0);
                    this.drawTutorialText(24, true);
                    if ((keyState & ~prevKeys & Fighter.K_JF) != 0 && player.actionState == 0) {
                        isBossFight = true;
                        awaitingKey = false;
                        frozen = false;
                        player.inputBuffer = 0;
                        player.actionState = 41;
                        player.action = 41;
                        player.stateTimer = 0;
                        ++player.moveCount;
                    }
                    // Frame 4 of the jump freezes play and moves to sub-step 1.
                    if (player.stateTimer == 4 && player.actionState == 41) {
                        isBossFight = false;
                        awaitingKey = true;
                        frozen = true;
                        ++tutorialSubStep;
                    }
                } else if (tutorialSubStep == 4) {
                    this.drawAnimation(teachFrames[8], 0, 0);
                    this.drawTutorialText(25, true);
                    if ((keyState & ~prevKeys & Fighter.K_DOWN) != 0 && player.stateTimer > 10 && player.actionState == 1252) {
                        isBossFight = true;
                        awaitingKey = false;
                        frozen = false;
                        player.inputBuffer = 0;
                        player.actionState = 1255;
                        player.action = 1255;
                        player.stateTimer = 0;
                        ++player.moveCount;
                    } else if (player.stateTimer > 12) {
                        isBossFight = false;
                        awaitingKey = true;
                        frozen = true;
                        ++tutorialStep;
                        this.elapsedTicks = 0;
                        tutorialSubStep = 0;
                    } else if (player.stateTimer > 10 && player.action == 1252) {
                        isBossFight = false;
                        awaitingKey = true;
                        frozen = true;
                    }
                } else {
                    this.drawAnimation(teachFrames[8], 0, 0);
                    this.drawTutorialText(25, true);
                    // Phases 1 to 3 chain moves 1250, 1251 and 1252 (1250 + tutorialSubStep - 1). Phase
                    // 1 takes the press at any time, phase 2 needs stateTimer >= 4 and phase 3
                    // needs stateTimer > 10.
                    if ((keyState & ~prevKeys & Fighter.K_DOWN) != 0 && (player.stateTimer > 10 && tutorialSubStep != 2 || player.stateTimer >= 4 && tutorialSubStep == 2 || tutorialSubStep == 1)) {
                        isBossFight = true;
                        awaitingKey = false;
                        frozen = false;
                        player.inputBuffer = 0;
                        player.actionState = 1250 + tutorialSubStep - 1;
                        player.action = 1250 + tutorialSubStep - 1;
                        player.stateTimer = 0;
                        ++player.moveCount;
                        ++tutorialSubStep;
                    } else if (player.stateTimer >= 4 && player.actionState == 1250 || player.stateTimer > 10) {
                        isBossFight = false;
                        awaitingKey = true;
                        frozen = true;
                    }
                }
                --this.elapsedTicks;
            } else if (this.elapsedTicks == 0) {
                isBossFight = false;
            }
        } else if (tutorialStep == 6) {
            // Step 6 tops energy up to 40 each frame and waits for a down press, which starts move
            // 4900 and ends the step at once.
            if (this.elapsedTicks > 0) {
                player.energy = 40;
                this.drawAnimation(teachFrames[8], 0, 0);
                this.drawTutorialText(26, true);
                if ((keyState & ~prevKeys & Fighter.K_DOWN) != 0) {
                    isBossFight = true;
                    awaitingKey = false;
                    frozen = false;
                    player.inputBuffer = 0;
                    player.actionState = 4900;
                    player.action = 4900;
                    player.stateTimer = 0;
                    ++player.moveCount;
                    ++tutorialStep;
                    this.elapsedTicks = 0;
                }
                --this.elapsedTicks;
            } else if (this.elapsedTicks == 0) {
                isBossFight = false;
            }
        } else if (tutorialStep == 7) {
            // From 210 ticks the fighters are held at x 170 and 246 and the step waits for key
            // 0x20000. The return skips the rest of this call after saveProgress.
            if (this.elapsedTicks >= 210) {
                player.posX = 170;
                opponent.posX = 246;
                this.drawTutorialText(43, true);
                if ((keyState & ~prevKeys & 0x20000) != 0) {
                    this.saveProgress();
                    isBossFight = false;
                    ++tutorialStep;
                    this.elapsedTicks = 0;
                    return;
                }
            } else if (this.elapsedTicks >= 180) {
                this.drawTutorialText(42, true);
            } else if (this.elapsedTicks >= 150) {
                this.drawTutorialText(41, true);
            } else if (this.elapsedTicks >= 120) {
                this.drawTutorialText(39, true);
            } else if (this.elapsedTicks >= 90) {
                this.drawTutorialText(38, true);
            } else if (this.elapsedTicks >= 60) {
                this.drawTutorialText(37, true);
            } else if (this.elapsedTicks >= 30) {
                this.drawTutorialText(36, true);
            }
        } else if (tutorialStep == 8) {
            // Step 8 replays the moves automatically. Entered with elapsedTicks 0, the first frame
            // does nothing, the second (elapsedTicks 1) unfreezes and places the fighters, and
            // from the third each call issues at most one move and returns; elapsedTicks is not
            // held, so it keeps rising.
            if (this.elapsedTicks > 1) {
                if (tutorialSubStep == 0) {
                    player.inputBuffer = 0;
                    player.actionState = 41;
                    player.action = 41;
                    player.stateTimer = 0;
                    ++player.moveCount;
                    ++tutorialSubStep;
                    return;
                }
                if (tutorialSubStep == 1 && player.stateTimer > 2) {
                    player.inputBuffer = 0;
                    player.actionState = 1200;
                    player.action = 1200;
                    player.stateTimer = 0;
                    ++player.moveCount;
                    ++tutorialSubStep;
                    return;
                }
                if (tutorialSubStep == 2 && player.actionState == 0) {
                    player.inputBuffer = 0;
                    player.actionState = 1000;
                    player.action = 1000;
                    player.stateTimer = 0;
                    ++player.moveCount;
                    ++tutorialSubStep;
                    return;
                }
                if (tutorialSubStep == 3 && player.stateTimer > 5) {
                    player.inputBuffer = 0;
                    player.actionState = 1010;
                    player.action = 1010;
                    player.stateTimer = 0;
                    ++player.moveCount;
                    ++tutorialSubStep;
                    return;
                }
                if (tutorialSubStep == 4 && player.stateTimer > 5) {
                    player.inputBuffer = 0;
                    player.actionState = 1020;
                    player.action = 1020;
                    player.stateTimer = 0;
                    ++player.moveCount;
                    ++tutorialSubStep;
                    return;
                }
                if (tutorialSubStep == 5 && player.stateTimer > 5) {
                    player.inputBuffer = 0;
                    player.actionState = 4100;
                    player.action = 4100;
                    player.stateTimer = 0;
                    ++player.moveCount;
                    ++tutorialSubStep;
                    return;
                }
                if (tutorialSubStep == 6 && player.stateTimer > 16) {
                    player.inputBuffer = 0;
                    player.actionState = 4200;
                    player.action = 4200;
                    player.stateTimer = 0;
                    ++player.moveCount;
                    ++tutorialSubStep;
                    return;
                }
                if (tutorialSubStep == 7 && player.stateTimer > 7 && player.action == 0) {
                    player.inputBuffer = 0;
                    player.actionState = 41;
                    player.action = 41;
                    player.stateTimer = 0;
                    ++player.moveCount;
                    ++tutorialSubStep;
                    return;
                }
                if (tutorialSubStep == 8 && player.stateTimer > 2) {
                    player.inputBuffer = 0;
                    player.actionState = 1250;
                    player.action = 1250;
                    player.stateTimer = 0;
                    ++player.moveCount;
                    ++tutorialSubStep;
                    return;
                }
                if (tutorialSubStep == 9 && player.stateTimer > 3) {
                    player.inputBuffer = 0;
                    player.actionState = 1251;
                    player.action = 1251;
                    player.stateTimer = 0;
                    ++player.moveCount;
                    ++tutorialSubStep;
                    return;
                }
                if (tutorialSubStep == 10 && player.stateTimer > 10) {
                    player.inputBuffer = 0;
                    player.actionState = 1252;
                    player.action = 1252;
                    player.stateTimer = 0;
                    ++player.moveCount;
                    ++tutorialSubStep;
                    return;
                }
                if (tutorialSubStep == 11 && player.stateTimer > 10) {
                    player.inputBuffer = 0;
                    player.actionState = 1255;
                    player.action = 1255;
                    player.stateTimer = 0;
                    ++player.moveCount;
                    ++tutorialSubStep;
                    return;
                }
                if (tutorialSubStep == 12 && player.stateTimer > 11) {
                    player.inputBuffer = 0;
                    player.actionState = 4900;
                    player.action = 4900;
                    player.stateTimer = 0;
                    ++player.moveCount;
                    ++tutorialSubStep;
                    return;
                }
                if (tutorialSubStep == 13 && player.action == 0) {
                    this.elapsedTicks = 0;
                    ++tutorialStep;
                    isBossFight = true;
                    return;
                }
            } else if (this.elapsedTicks == 1) {
                awaitingKey = false;
                frozen = false;
                player.posX = 170;
                opponent.posX = 246;
                return;
            }
        } else if (tutorialStep == 9) {
            // Step 9 shows messages 44 to 47 and after 150 ticks goes to the select loader; state
            // 6 then switches mode 10 to mode 0.
            if (this.elapsedTicks >= 150) {
                state = 6;
                animFrame = 0;
                this.frameIndex = 0;
            } else if (this.elapsedTicks >= 120) {
                this.drawTutorialText(47, true);
            } else if (this.elapsedTicks >= 90) {
                this.drawTutorialText(46, true);
            } else if (this.elapsedTicks >= 60) {
                this.drawTutorialText(45, true);
            } else if (this.elapsedTicks >= 30) {
                this.drawTutorialText(44, true);
            }
        }
    }

    /**
     * Draws message messageIndex from the glyph table inside the teaching text box, once the box
     * animation arrowFrames[0] has finished.
     */
    final void drawTutorialText(int messageIndex, boolean blink) {
        graphics.setColor(0);
        this.drawAnimation(arrowFrames[0], 0, 75);
        graphics.setClip(0, 0, 320, 240);
        // Glyphs are hidden on every tenth frame so the text blinks, unless isBossFight pins
        // animTick3 at 1, where 1 % 10 never hides it.
        if (arrowFrames[0].finished) {
            if (isBossFight) {
                this.animTick3 = 1;
            } else {
                ++this.animTick3;
            }
            if (this.animTick3 % 10 != 0) {
                // strOffsets gives where message messageIndex starts in strData, and
                // strLengths gives how many glyph indices it has. Glyphs step 16 px right from x
                // 12, so a 10-glyph message spans x 12 to 156.
                for (int i = 0; i < strLengths[messageIndex]; ++i) {
                    GameCanvas.drawGlyph(graphics, strData[strOffsets[messageIndex] + i], 12 + i * 16, 67);
                }
            }
        }
    }

    /**
     * Sets up a new round and always ends in state 14. gameMode 10 skips audio, the run count and
     * saveProgress, and starts the fighters at 134/246 instead of 184/296 (112 px apart either way).
     */
    private final void setupRound() {
        if (gameMode == 3) {
            frozen = false;
            shakeTicks = 0;
            opponent.score = 0;
            player.score = 0;
            // The loop runs over shotDamage, and the other arrays are cleared only up to their own
            // lengths. delayTimers is cleared under the shotStun bound, so it must be at least as
            // long as shotStun.
            for (int i = 0; i < player.shotDamage.length; ++i) {
                if (i < player.shotStun.length) {
                    player.shotStun[i] = 0;
                    player.delayTimers[i] = 0;
                }
                if (i < player.extraFlags.length) {
                    player.extraFlags[i] = 0;
                }
                player.shotDamage[i] = 0;
            }
        }
        // Player energy is 100 outside modes 1 and 3 and 40 in mode 3; mode 1 leaves it unchanged.
        if (gameMode != 1 && gameMode != 3) {
            player.energy = 100;
        } else if (gameMode == 3) {
            player.energy = 40;
        }
        if (gameMode == 0 && player.stage == 5 || gameMode == 1 && (player.stage + 1) % 6 == 0) {
            opponent.energy = 100;
        } else {
            opponent.energy = 100;
        }
        opponent.pauseFlags[9] = 0;
        opponent.pauseFlags[7] = 0;
        player.pauseFlags[7] = 0;
        // Restarts the one-second tick from now.
        this.lastTick = frameTime;
        // With the camera at -80 the fighters at x 184 and 296 appear at 104 and 216.
        scrollX = -80;
        scrollY = 0;
        // Each fighter targets the other; the opponent faces left and is side 2.
        player.target = opponent;
        opponent.target = player;
        player.facing = 1;
        opponent.facing = -1;
        opponent.sideId = 2;
        opponent.roundPhase = 1;
        player.roundPhase = 1;
        player.attackPhase = 0;
        player.guardFlag = 0;
        player.hitStun = 0;
        player.roundWins = 0;
        opponent.attackPhase = 0;
        opponent.guardFlag = 0;
        opponent.hitStun = 0;
        opponent.roundWins = 0;
        opponent.actionState = 190;
        player.actionState = 190;
        // Outside mode 10 the saved record is read, the round counted and the record written back;
        // from the third round on gameOver is set.
        if (gameMode != 10) {
            this.restoreProgress();
            ++runCount;
            if (runCount > 2) {
                gameOver = true;
            }
            this.saveProgress();
            System.out.println(new StringBuffer().append("11111111a").append(runCount).toString());
        }
        if (gameMode == 10) {
            player.posX = 134;
            opponent.posX = 246;
        } else {
            player.posX = 184;
            opponent.posX = 296;
        }
        opponent.posY = Fighter.GROUND;
        player.posY = Fighter.GROUND;
        this.opponentLifeTrail = 94;
        this.playerLifeTrail = 94;
        this.lifeBarSlide = 94;
        timeLimit = clockSetting > 0 ? 99 : 60;
        fightTicks = 0;
        this.bgScroll2 = 0;
        opponent.stateTimer = 0;
        player.stateTimer = 0;
        isBossFight = true;
        roundStarted = false;
        roundIntroDone = false;
        this.holdTicks = 0;
        // Banner frame 3 marks modes 1 and 3. Otherwise roundsPlayed 0 to 2 maps to frames 0 to 2,
        // and roundsPlayed 3 or more leaves the frame unchanged.
        if (gameMode == 1 || gameMode == 3) {
            banners[1].setAnimation(3);
        } else if (player.roundsPlayed < 3) {
            banners[1].setAnimation(player.roundsPlayed);
        }
        state = 14;
    }

    /**
     * The option images 0 to 9 are loaded into optionSprite on first use and kept for later calls.
     */
    private final void drawHelpScreen() {
        if (optionSprite == null) {
            optionSheet.load("/option");
            optionSheet.selectVariant(0, 9);
            optionSprite = new Sprite(-1, -1, 3, -1, optionSheet, true);
        }
        // A subState of 19 gives a plain black screen. The exit key then returns to state 19
        // after System.gc() instead of state 4 with music.
        if (subState != 19) {
            this.drawBackground();
            optionSprite.draw(graphics, 160, 120, 2);
            graphics.setClip(0, 0, 320, 240);
            this.drawShade(62, 0, 198, 239);
        } else {
            graphics.setColor(0);
            graphics.setClip(0, 0, 320, 240);
            graphics.fillRect(0, 0, 320, 240);
        }
        // With textPageCount set, key 0x200000 pages forward. Past the last page textPage wraps to 1,
        // so page 0 shows only on entry, except in gameMode 8 where it wraps to 0.
        if (this.textPageCount > 0) {
            if ((keyState & ~prevKeys & 0x200000) != 0) {
                ++this.textPage;
                if (this.textPage >= this.textPageCount) {
                    this.textPage = 1;
                    if (gameMode == 8) {
                        this.textPage = 0;
                    }
                }
            }
        } else {
            this.drawSoftKey(1, false);
        }
        // The right soft key leaves.
        if ((keyState & ~prevKeys & 0x400000) != 0) {
            animFrame = 0;
            this.frameIndex = 0;
            if (subState == 19) {
                System.gc();
                state = 19;
            } else {
                GameCanvas.playMidi(1, 99, 60);
                state = 4;
            }
        }
        graphics.setFont(uiFont);
        graphics.setColor(16229385);
        // Help pages show in mode 7 or when opened from pause; page 0 is a chart of the number-key
        // layout, later pages come from textTable.
        if (gameMode == 7 || subState == 19) {
            if (this.textPage == 0) {
                graphics.drawLine(0, 0, 320, 0);
                graphics.drawLine(0, 70, 320, 70);
                graphics.drawLine(0, 140, 320, 140);
                graphics.drawLine(0, 210, 320, 210);
                graphics.drawLine(106, 0, 106, 280);
                graphics.drawLine(214, 0, 214, 280);
                GameCanvas.drawOutlinedText("\u89e6\u6478\u533a\u5e2e\u52a9", 18270, 16777215, 160, 45, 17);
                GameCanvas.drawOutlinedText("\u89e6\u6478\u533a\u5de6\u4e0b\u89d2\u4e3a\u5de6\u8f6f\u952e", 18270, 16777215, 160, 200, 17);
                GameCanvas.drawOutlinedText("\u89e6\u6478\u533a\u53f3\u4e0b\u89d2\u4e3a\u53f3\u8f6f\u952e", 18270, 16777215, 160, 220, 17);
                GameCanvas.drawOutlinedText("1\u952e", 18270, 16777215, 53, 100, 17);
                GameCanvas.drawOutlinedText("3\u952e", 18270, 16777215, 267, 100, 17);
                GameCanvas.drawOutlinedText("2\u952e", 18270, 16777215, 160, 100, 17);
                GameCanvas.drawOutlinedText("4\u952e", 18270, 16777215, 53, 120, 17);
                GameCanvas.drawOutlinedText("6\u952e", 18270, 16777215, 267, 120, 17);
                GameCanvas.drawOutlinedText("5\u952e", 18270, 16777215, 160, 120, 17);
                GameCanvas.drawOutlinedText("7\u952e", 18270, 16777215, 61, 250, 17);
                GameCanvas.drawOutlinedText("9\u952e", 18270, 16777215, 259, 250, 17);
                GameCanvas.drawOutlinedText("8\u952e", 18270, 16777215, 160, 250, 17);
                GameCanvas.drawOutlinedText("0\u952e", 18270, 16777215, 160, 218, 17);
            } else {
                // Lines are spaced by the font height plus 2 pixels.
                for (int i = 0; i < textTable[this.textPage].length; ++i) {
                    GameCanvas.drawOutlinedText(textTable[this.textPage][i], 12253693, 18270, 160, 5 + i * (uiFont.getHeight() + 2), 17);
                }
            }
        } else if (gameMode == 8) {
            for (int i = 0; i < creditLines[this.textPage].length; ++i) {
                GameCanvas.drawOutlinedText(creditLines[this.textPage][i], 12253693, 18270, 160, 5 + i * (uiFont.getHeight() + 2), 17);
            }
        }
        graphics.setColor(16229385);
        arrowFrames[7].draw(graphics, 0, 0, 43);
        graphics.setClip(0, 0, 320, 240);
        // Small triangle marking the left soft key.
        graphics.fillTriangle(12, 225, 12, 236, 20, 231);
        this.drawSoftKey(1, false);
    }

   /**
    * Draws one fight frame in layers: arena or flash, rain, back flash, backdrop for action 4900,
    * shadows, fighters and their entities per draw layer, effects, front flash. Outside state 19
    * it also runs the teaching script and steps both fighters; in state 19 it only redraws.
    */
   private final void renderFrame() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 240);

      if (flashPhase) {
         graphics.setClip(0, 0, 320, 240);

         // fightTicks goes up once per tick in runFight, so the flash alternates red and white
         // every tick.
         if (fightTicks % 2 == 0) {
            graphics.setColor(248, 0, 0);
            graphics.fillRect(0, 0, 320, 240);
         } else {
            graphics.setColor(248, 248, 248);
            graphics.fillRect(0, 0, 320, 240);
         }
      } else {
         // The background is not scrolled sideways; only the foreground follows scrollX.
         drawAnimation(bgSprites[0], 0, scrollY);
         drawAnimation(fgSprites[0], scrollX, scrollY);
      }

      graphics.setClip(0, 0, 320, 240);

      if (arenaVariant == 3) {
         drawRain();
      }

      // Full-screen colour flash drawn behind the fighters
      if (flashTicks > 0 && flashMode == 1) {
         graphics.setColor(flashRed, flashGreen, flashBlue);
         graphics.fillRect(0, 0, 320, 240);

         // flashTicks is the flash's remaining tick count. It is not spent in state 19, so a flash in
         // progress holds until that state is left.
         if (state != 19) {
            flashTicks--;
         }
      }

      // While either fighter is in action 4900 the arena is covered by a dark fill and the effect
      // animation at two heights.
      if (player.action == 4900 || opponent.action == 4900) {
         graphics.setColor(17, 0, 102);
         graphics.fillRect(0, 0, 320, 240);
         drawAnimation(effectFrames[0], 0, 0);
         drawAnimation(effectFrames[0], 0, 200);
      }

      // Ground shadows under both fighters
      effectFrames[0].drawFrameFlipped(graphics, player.posX + scrollX, Fighter.GROUND, 35, false, 5);
      effectFrames[0].drawFrameFlipped(graphics, opponent.posX + scrollX, Fighter.GROUND, 35, false, 5);
      effectFrames[0].setClip(0, 0, 320, 240);

      player.effectCount = opponent.effectCount = 0;

      // Fighters are drawn in the order of drawLayers. A fighter is drawn in the pass whose entry
      // equals its drawLayer, so an earlier entry ends up underneath. A drawLayer that matches no
      // entry is never drawn.
      for (int i = 0; i < drawLayers.length; i++) {
         if (player.drawLayer == drawLayers[i]) {
            drawAnimation(player.sprite, player.posX + scrollX, player.posY, player.facing < 0);

            // Type-1 matches spawn particles around the player in its draw pass.
            if (matchType == 1) {
               updateParticles();
            }
         }

         if (opponent.drawLayer == drawLayers[i]) {
            drawAnimation(opponent.sprite, opponent.posX + scrollX, opponent.posY, opponent.facing < 0);
         }

         // Entities are stepped and drawn per layer, so they interleave with the fighters.
         if (state != 19) {
            updateEntities(player, i);
            updateEntities(opponent, i);
         }
      }

      drawEffects(player);
      drawEffects(opponent);

      // The teaching script runs after the fighters are drawn, so its text lies over them but
      // under the front flash.
      if (gameMode == 10 && state != 19) {
         runScriptedStage();
      }

      if (state != 19) {
         // A fighter in one of these frames is updated before the other one
         if (player.frameData[1] != 13824 && player.frameData[1] != 14080 && player.frameData[1] != 14336
               || opponent.frameData[1] != 13824 && opponent.frameData[1] != 14080 && opponent.frameData[1] != 14336) {
            // If the opponent is in one of those frames it goes first and the player waits while
            // opponent.grabTimer is positive; otherwise the player goes first and the opponent
            // waits only when the player is in one of them with grabTimer positive. When both are,
            // neither is updated.
            if (opponent.frameData[1] != 13824 && opponent.frameData[1] != 14080 && opponent.frameData[1] != 14336) {
               player.updateState();
               player.updateFrame();

               if (player.frameData[1] != 13824 && player.frameData[1] != 14080 && player.frameData[1] != 14336
                     || player.grabTimer <= 0) {
                  opponent.updateState();
                  opponent.updateFrame();
               }
            } else {
               opponent.updateState();
               opponent.updateFrame();

               if (opponent.grabTimer <= 0) {
                  player.updateState();
                  player.updateFrame();
               }
            }
         }

         // stateTimer counts only while the fighter is neither stunned nor recovering and the fight
         // is not frozen. The round-end wait in runFight compares it against 40.
         if (player.stunTimer <= 0 && player.recoverTimer <= 0 && !frozen) {
            player.stateTimer++;
         }

         if (opponent.stunTimer <= 0 && opponent.recoverTimer <= 0 && !frozen) {
            opponent.stateTimer++;
         }
      }

      // Full-screen colour flash drawn over everything
      if (flashTicks > 0 && flashMode == 0) {
         graphics.setClip(0, 0, 320, 240);
         graphics.setColor(flashRed, flashGreen, flashBlue);
         graphics.fillRect(0, 0, 320, 240);

         if (state != 19) {
            flashTicks--;
         }
      }
   }

   /**
    * One fight frame: clock, AI and hits, freeze and shake, renderFrame, mode-specific refills,
    * HUD, round-start and round-end banners, curtains, and the choice of where to go when a round
    * or match ends. It also handles the pause key.
    */
   private final void runFight() {
      // The clock drops one per tick and stops at zero. It does not run at clockSetting 2, in modes
      // 10 and 3, or once the player's round is over.
      if (tickFlag && roundStarted && clockSetting != 2 && gameMode != 10 && gameMode != 3 && player.roundPhase != 3) {
         timeLimit--;

         if (timeLimit <= 0) {
            timeLimit = 0;
         }
      }

      // Once the round is over, flags 21 and 9 of both fighters are cleared.
      if (player.roundPhase == 3 || opponent.roundPhase == 3) {
         player.pauseFlags[21] = 0;
         opponent.pauseFlags[21] = 0;
         player.pauseFlags[9] = 0;
         opponent.pauseFlags[9] = 0;
      }

      if (!frozen) {
         // Both fighters decide before hits are resolved; resolveHits is called on the player
         // only.
         player.think();
         opponent.think();
         player.resolveHits();

         // An attached fighter copies its carrier's position, with the x offset mirrored by the
         // carrier's facing.
         if (player.attachTicks > 0) {
            player.posX = player.attachedTo.posX + (player.attachOffsetX * player.attachedTo.facing);
            player.posY = player.attachedTo.posY + player.attachOffsetY;
         }

         if (opponent.attachTicks > 0) {
            opponent.posX = opponent.attachedTo.posX + (opponent.attachOffsetX * opponent.attachedTo.facing);
            opponent.posY = opponent.attachedTo.posY + opponent.attachOffsetY;
         }
      }

      fightTicks++;

      // Hit-stop: both freezeTicks count down together, and play unfreezes only when neither is
      // positive.
      if (player.freezeTicks <= 0 && opponent.freezeTicks <= 0) {
         if (gameMode != 10) {
            frozen = false;
         }

         flashPhase = false;
      } else {
         player.freezeTicks--;
         opponent.freezeTicks--;
      }

      renderFrame();

      if (hasSave) {
         stopAllSound();
         hasSave = false;
      }

      // Shake: scrollY is pushed by shakeAmount in alternating directions on even and odd ticks
      // for shakeTicks ticks, then reset to 0 so no drift remains.
      if (shakeTicks > 0) {
         if (fightTicks % 2 == 0) {
            scrollY -= shakeAmount;
         } else {
            scrollY += shakeAmount;
         }

         shakeTicks--;
      } else {
         scrollY = 0;
      }

      // The teaching opponent never loses energy and its trail bar stays full.
      if (gameMode == 10) {
         opponent.energy = opponent.maxHealth;
         opponentLifeTrail = 94;
         elapsedTicks++;
      }

      if (forceRestart) {
         player.power = player.maxPower;
      } else if (gameMode != 3 && matchType == 1) {
         // Type-1 matches refill player power by 10 per frame up to maxPower.
         if (player.power < player.maxPower) {
            player.power = Math.min(player.maxPower, player.power + 10);
         }
      } else if (gameMode == 3) {
         // Mode 3: if the opponent's energy is unchanged after 20 frames (and it is not in
         // moveState 1280) it is refilled, power unchanged after 35 frames is refilled, and the
         // opponent's energy never drops below 2.
         player.pauseFlags[40] = 0;

         if (player.action == 4900 && player.stateTimer == 0) {
            player.specialTicks = 0;
         }

         animTick3++;

         if (animTick3 % 20 == 0) {
            if (opponent.moveState != 1280) {
               if (opponent.energy == lastOpponentEnergy) {
                  opponent.energy = opponent.maxHealth;
               }

               lastOpponentEnergy = opponent.energy;
            }
         }

         if (animTick3 % 35 == 0) {
            if (player.power == lastPlayerPower) {
               player.power = player.maxPower;
            }

            lastPlayerPower = player.power;
         }

         if (opponent.energy <= 0) {
            opponent.energy = 2;
         }
      }

      drawGameHud();

      // Round end: pick the next result banner once the current one finishes.
      if (gameMode != 10) {
         if (player.roundPhase == 3) {
            opponent.pauseFlags[9] = 0;
            isBossFight = true;

            // Animation 4 plays first after a knockout, unless either side already has two wins.
            if (player.koFlag == 1 && banners[1].animation == 3 && player.wins != 2 && opponent.wins != 2) {
               banners[1].setAnimation(4);
            } else if (banners[1].finished) {
               // Then a draw (7), match loss (8), match win (6) or round result (5), each only if
               // not already set.
               if (player.drewRound == 1 && banners[1].animation != 7) {
                  banners[1].setAnimation(7);
               } else if (player.lostRound == 1 && banners[1].animation != 8 && player.roundsPlayed >= 2 && opponent.wins > player.wins) {
                  banners[1].setAnimation(8);
               } else if (player.wonRound == 1 && banners[1].animation != 6 && player.roundsPlayed >= 2 && player.wins == 2) {
                  banners[1].setAnimation(6);
               } else if ((player.wonRound == 1 || player.lostRound == 1 || player.drewRound == 1) && banners[1].animation != 5 && player.roundsPlayed <= 2
                     && player.wins != 2 && banners[1].animation != 7 && banners[1].animation != 6 && banners[1].animation != 8) {
                  banners[1].setAnimation(5);
               }
            }

            drawAnimation(banners[1], 160, 120);

            if (banners[1].finished) {
               if (banners[1].animation == 5 || banners[1].animation == 6 || banners[1].animation == 8) {
                  // The winner's name label is drawn only over the result banners 5, 6 and 8.
                  if (player.wonRound == 1) {
                     // The winner's label is drawn at x 160 for the player or x 320 for the
                     // opponent, with frame 56 plus that side's selected entry.
                     banners[1].draw(graphics, 160, 120, 56 + selected[0]);
                     banners[1].draw(graphics, 160, 120, 138);
                  } else if (opponent.wonRound == 1) {
                     banners[1].draw(graphics, 320, 120, 56 + selected[1]);
                     banners[1].draw(graphics, 320, 120, 138);
                  }
               }
            }
         } else if (roundIntroDone && player.action == 0 && bgScroll2 >= 120) {
            // Round start: once the curtain is open and the player is idle, banner 3 plays; when
            // it has finished the round begins, unless the trial is over.
            if (banners[1].finished && banners[1].animation == 3) {
               // With gameOver set and hasNetwork unset, the left soft key opens the pause menu;
               // any other new key, or isBossFight, opens the purchase screen for duelMode 2.
               if (!hasNetwork && (keyState & ~prevKeys & 0x200000) != 0 && gameOver) {
                  awaitingKey = false;
                  frozen = false;
                  stopAllSound();
                  settingsRow = 0;
                  pauseRow = 0;
                  arrowFrames[3].setAnimation(3);
                  arrowFrames[4].setAnimation(4);
                  System.gc();
                  state = 19;
               } else if (!hasNetwork && gameOver && (keyState & ~prevKeys) != 0 || !hasNetwork && isBossFight && gameOver) {
                  isBossFight = false;
                  duelMode = 2;
                  loadBuyImage();
                  duelFlag = 0;
                  stopAllSound();
                  state = 33;
               } else if (!gameOver || hasNetwork) {
                  // Normal start: clock on, both fighters into phase 2 with roundTicks 0.
                  roundStarted = true;
                  isBossFight = false;
                  roundIntroDone = false;

                  if (gameMode != 3) {
                     if (gameMode == 4) {
                        // Starting pauseFlags[9] is aiLevel * 25 plus 50 or 25. For example,
                        // aiLevel 2 gives 100 or 75.
                        player.pauseFlags[9] = aiLevel * 25 + 50;
                        opponent.pauseFlags[9] = aiLevel * 25 + 50;
                     } else if (gameMode == 0 && player.stage == 5) {
                        opponent.pauseFlags[9] = aiLevel * 25 + 50;
                     } else {
                        opponent.pauseFlags[9] = aiLevel * 25 + 25;
                     }
                  }

                  // The bonus option gives the player pauseFlags[7] for the round.
                  if (bonusFlag) {
                     player.pauseFlags[7] = 1;
                  }

                  player.roundPhase = opponent.roundPhase = 2;
                  player.roundTicks = opponent.roundTicks = 0;
               }
            } else if (banners[1].finished) {
               banners[1].setAnimation(3);
            }

            drawAnimation(banners[1], 160, 120);
         }
      }

      graphics.setClip(0, 0, 320, 240);

      // Curtain opening at the start of a round
      if (bgScroll2 <= 120 && fightTicks < 25) {
         // The curtain opens 8 px per frame from the middle; from 0 it reaches 120 after 15
         // frames, and the life bars then start sliding in.
         bgScroll2 += 8;
         graphics.setColor(0);
         graphics.fillRect(0, 0, 320, 120 - bgScroll2);
         graphics.fillRect(0, 120 + bgScroll2, 320, 120 - bgScroll2);

         if (bgScroll2 >= 120) {
            lifeBarsSliding = true;
         }
      } else {
         // Round-end wait: after the result banner (at once in mode 10), the round closes when a
         // fighter has stayed in action 180 for over 40 frames, the opponent drew, in mode 4
         // either stateTimer passes 40, or holdTicks passes 140.
         if (((banners[1].finished && banners[1].animation != 4) || gameMode == 10) && player.roundPhase == 3) {
            holdTicks++;

            if ((player.action == 180 && player.stateTimer > 40) || (opponent.action == 180 && opponent.stateTimer > 40) || opponent.drewRound == 1
                  || (gameMode == 4 && (player.stateTimer > 40 || opponent.stateTimer > 40)) || holdTicks > 140) {
               isBossFight = true;

               if (forceRestart) {
                  forceRestart = false;
                  saveProgress();
               }

               // Curtain closing once the round is decided
               if (bgScroll2 > 0) {
                  // The curtain closes 8 px per frame; when bgScroll2 reaches 0 the screen is
                  // black and the next state is chosen.
                  bgScroll2 -= 8;
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 320, 120 - bgScroll2);
                  graphics.fillRect(0, 120 + bgScroll2, 320, 120 - bgScroll2);
               } else {
                  graphics.fillRect(0, 0, 320, 240);

                  // First teaching fight finished: save, switch to mode 0 and go to the select
                  // loader.
                  if (tutorialState == 0 && gameMode == 10) {
                     saveProgress();
                     gameMode = 0;
                     state = 6;
                     frameIndex = animFrame = 0;
                     tutorialState = -1;
                  } else if (gameMode == 10) {
                     animFrame = 0;
                     state = 3;
                  } else if ((gameMode == 0 || gameMode == 2 || gameMode == 4)
                        && (player.roundsPlayed >= 2 && opponent.wins == 2 || player.roundsPlayed >= 3 && opponent.wins > player.wins)
                        || gameMode == 1 && opponent.wins > player.wins) {
                     // Match lost: in modes 0, 2 and 4 after the opponent's second win or after
                     // three rounds with the opponent ahead, in mode 1 whenever the opponent is
                     // ahead. Modes 2 and 4 return to the menu loader.
                     if (gameMode == 2 || gameMode == 4) {
                        animFrame = 0;
                        frameIndex = 0;
                        state = 3;
                     } else {
                        // Mode 0 restarts the match record; mode 1 takes back the round just lost.
                        player.energy = player.maxHealth;

                        if (gameMode == 0) {
                           player.roundsPlayed = 0;
                           player.wins = 0;
                           opponent.wins = 0;
                        } else {
                           player.roundsPlayed--;
                           opponent.wins--;
                        }

                        // With gameOver and hasNetwork set, a loss opens the purchase screen for
                        // duelMode 3; otherwise the game-over screen, with cursor 0.
                        if (gameOver && hasNetwork) {
                           duelMode = 3;
                           loadBuyImage();
                           duelFlag = 0;
                           stopAllSound();
                           state = 33;
                        } else {
                           bonusIndex = player.stage;
                           releaseBattleAssets();
                           cursor = 0;
                           state = 20;
                        }
                     }
                  } else if ((gameMode == 0 || gameMode == 2 || gameMode == 4)
                        && (player.roundsPlayed >= 2 && player.wins == 2 || player.roundsPlayed >= 3 && player.wins >= opponent.wins)
                        || gameMode == 1 && player.wins >= opponent.wins) {
                     // Match won: the same thresholds with the player ahead, where a tie after
                     // three rounds counts as a win.
                     player.stage++;
                     bonusIndex = player.stage;
                     bgScroll2 = barLength = 0;

                     // && binds before ||: mode 2 with a positive stage, or any mode-4 win,
                     // returns to the menu loader.
                     if (player.stage > 0 && gameMode == 2 || gameMode == 4) {
                        animFrame = frameIndex = 0;
                        state = 3;
                     } else if (player.stage > 5 && gameMode == 0) {
                        // Mode 0 cleared after stage 5: free the fight, load the text table and
                        // the ending background, and show state 21.
                        releaseBattleAssets();
                        loadStringTable();
                        scrollY = scrollX = 0;

                        if (continues != 0) {
                           continues--;
                           saveProgress();
                        }

                        loadTilesetImage(2, 0, 0);
                        state = 21;
                     } else {
                        // Otherwise the opponent's sheets are freed and the versus screen picks
                        // the next opponent; the player stays loaded, so drawVersusScreen goes
                        // straight on to state 13.
                        opponentSheet.release();
                        bgSheet.release();
                        fgSheet.release();
                        commonSheet.release();
                        opponent = null;
                        System.gc();
                        player.roundsPlayed = player.wins = 0;

                        if (gameMode != 1) {
                           player.power = 0;
                        }

                        animFrame = frameIndex = 0;
                        randomRange(0, 16);
                        state = 10;
                     }
                  } else {
                     // Neither side has won the match yet: set up the next round.
                     state = 16;
                  }
               }
            }
         }
      }

      // Keys pressed this frame that were not held in the previous one
      if ((keyState & ~prevKeys & 0x200000) != 0) {
         // The left soft key pauses only once the curtain is open and during play (phase 2).
         if (bgScroll2 > 120 && player.roundPhase == 2) {
            awaitingKey = false;
            frozen = false;
            stopAllSound();
            settingsRow = 0;
            pauseRow = 0;
            arrowFrames[3].setAnimation(3);
            arrowFrames[4].setAnimation(4);
            System.gc();
            state = 19;

            return;
         }
      } else if ((keyState & ~prevKeys & 0x400000) != 0 && gameMode == 10 && tutorialState == 0 && hasNetwork) {
         // The right soft key skips the first teaching fight when hasNetwork is set.
         tutorialSubStep = elapsedTicks = 0;
         frozen = false;
         awaitingKey = false;
         gameMode = 0;
         state = 6;
         frameIndex = animFrame = 0;
      }
   }

   /**
    * Menu cursor. Up from 0 wraps to lastMenuItem and down from lastMenuItem wraps to 0. Item 11 is
    * reachable only when lastMenuItem is at least 11, and item 10 does nothing.
    */
   private final void runMainMenu() {
      drawMainMenuScene();

      // 0x804 is key 4 or the left key and 0x2008 key 6 or the right key, so the menu is browsed
      // sideways.
      if ((keyState & ~prevKeys & 0x804) != 0) {
         if (animFrame > 0) {
            animFrame--;
         } else {
            animFrame--;

            if (animFrame < 0) {
               animFrame = lastMenuItem;
            }
         }
      } else if ((keyState & ~prevKeys & 0x2008) != 0) {
         if (animFrame < lastMenuItem) {
            animFrame++;
         } else {
            animFrame++;

            if (animFrame > lastMenuItem) {
               animFrame = 0;
            }
         }
      } else if ((keyState & ~prevKeys & 0x201010) != 0) {
         // Left soft key, key 5 or fire selects; item 0 starts the teaching fight through the
         // battle loader in state 12.
         if (animFrame == 0) {
            animFrame = 0;
            tutorialStep = elapsedTicks = 0;
            tutorialState = 0;
            gameMode = 10;
            state = 12;

            return;
         }

         // Items 1 to 4 need hasNetwork; without it state 31 shows the locked message.
         if (!hasNetwork && (animFrame == 1 || animFrame == 2 || animFrame == 3 || animFrame == 4)) {
            state = 31;
            return;
         } else if (animFrame == 1) {
            gameMode = 1;
            state = 6;
            frameIndex = animFrame = 0;
            return;
         } else if (animFrame == 2) {
            gameMode = 2;
            state = 6;
            frameIndex = animFrame = 0;
            return;
         } else if (animFrame == 3) {
            gameMode = 3;
            state = 6;
            frameIndex = animFrame = 0;
            return;
         } else if (animFrame == 4) {
            gameMode = 4;
            state = 6;
            frameIndex = animFrame = 0;
            return;
         } else if (animFrame == 11) {
            gameMode = 11;
            state = 26;
            animFrame = 0;
            return;
         } else if (animFrame == 5) {
            gameMode = 35;
            state = 35;
            animFrame = 0;
            return;
         } else if (animFrame == 6) {
            settingsRow = 0;
            state = 17;
            return;
         } else if (animFrame == 7) {
            // getMsg(0, 5) makes pages 0 to 5 help pages; paging starts at page 1.
            getMsg(0, 5);
            textPage = 1;
            textPageCount = textTable.length;
            gameMode = 7;

            if (subState != 19) {
               loadTilesetImage(2, 0, 0);
            }

            state = 15;
            return;
         } else if (animFrame == 8) {
            getMsg(0, 5);
            textPage = 0;
            textPageCount = creditLines.length;
            gameMode = 8;
            loadTilesetImage(2, 0, 0);
            state = 15;
            return;
         } else if (animFrame == 9) {
            cursor = 1;
            // subState keeps the state to return to. Item 7 also reads it to skip reloading the
            // tileset when coming back from state 19.
            subState = state;
            state = 23;
         }
      }
   }

    /**
     * Reads the page texts of /msg.txt (UTF-8; a line "==" ends a page): pages first..last are
     * the help pages, the pages after them the credits.
     */
    private static final void getMsg(int first, int last)
    {
        java.util.Vector pages = new java.util.Vector();
        java.util.Vector page = new java.util.Vector();
        try
        {
            java.io.Reader in = new java.io.InputStreamReader("".getClass().getResourceAsStream("/msg.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do
            {
                // Characters are read one at a time; a newline or the end of the stream closes a
                // line and carriage returns are dropped, so CRLF files work.
                c = in.read();
                if (c == '\n' || c == -1)
                {
                    // A line of exactly == closes the page and is not stored; a final empty line
                    // at the end of the stream is not stored either.
                    if (line.toString().equals("=="))
                    {
                        pages.addElement(page);
                        page = new java.util.Vector();
                    }
                    else if (c != -1 || line.length() > 0)
                        page.addElement(line.toString());
                    line.setLength(0);
                }
                else if (c != '\r')
                    line.append((char) c);
            }
            while (c != -1);
            in.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        // A last page without a closing == is still kept.
        if (page.size() > 0)
            pages.addElement(page);
        // Example: with first 0, last 5 and eight pages, textTable gets pages 0 to 5 and
        // creditLines pages 6 and 7. Fewer than six pages leave the trailing textTable entries
        // null.
        textTable = new String[last - first + 1][];
        creditLines = new String[Math.max(0, pages.size() - last - 1)][];
        for (int i = first; i < pages.size(); ++i)
        {
            java.util.Vector lines = (java.util.Vector) pages.elementAt(i);
            String[] text = new String[lines.size()];
            lines.copyInto(text);
            if (i <= last)
                textTable[i - first] = text;
            else
                creditLines[i - last - 1] = text;
        }
    }

   /**
    * Loads /buy into background slot 0 for the purchase screen; on failure the slot stays null.
    */
   private final void loadBuyImage() {
      tilesetImages[0] = null;

      try {
         tilesetImages[0] = Image.createImage("/buy");
      } catch (Exception ex) {
      }
   }

   /**
    * Asks whether to open the address in the GameCenterUrl app property. The left soft key passes
    * it to platformRequest and then ends the MIDlet; the right soft key returns to the menu with
    * music.
    */
   private final void drawGameCenterPrompt() {
      graphics.setClip(0, 0, 320, 240);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 240);
      graphics.setFont(uiFont);

      String[] lines = {
            "你确定要访问QQ游戏中",
            "心并退出游戏吗？"
      };
      graphics.setColor(16777215);

      for (int i = 0; i < lines.length; i++) {
         // The lines are spaced lineSpacing pixels apart.
         graphics.drawString(lines[i], 160, 60 + (i * lineSpacing), 17);
      }

      // Read every frame; null if the property is missing.
      String url = CMIDlet.instance.getAppProperty("GameCenterUrl");

      if ((keyState & ~prevKeys & 0x200000) != 0) {
         try {
            CMIDlet.instance.platformRequest(url);
         } catch (Exception ex) {
            ex.printStackTrace();
         }

         CMIDlet.instance.notifyDestroyed();
      }

      if ((keyState & ~prevKeys & 0x400000) != 0) {
         playMidi(1, 99, 60);
         state = 4;
      }

      drawSoftKey(0, true);
      drawSoftKey(1, false);
   }

   /**
    * Promotion page for states 34 and 36: title, picture /GAME<page> and a scrolling description.
    * The left soft key opens the Tj<page + 1>Url property and exits; the right soft key exits in
    * state 34, reached from the quit dialog, and otherwise returns to state 5.
    */
   private final void drawMoreGames() {
      graphics.setClip(0, 0, 320, 240);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 240);
      graphics.setFont(uiFont);

      String[] titles = {
            "KO格斗天王2010",
            "极道飞车-警匪狂飙"
      };
      String[] descriptions = {
            "激爽战斗、现代战争。众多角色齐亮相！火爆的格斗+武器尽在《KO格斗天王2010》！(免费下载，不含通信费)",
            "极速飞车，热力追踪，警匪势力在公路狂飙,最终的赢家？快来体验《极道飞车-警匪狂飙》的极速快感！(免费下载，不含通信费)"
      };

      graphics.setColor(16777215);
      graphics.fillRect(10, 160, 300, 60);

      graphics.setClip(10, 160, 300, 60);
      graphics.drawRect(10, 140, 300, 60);
      // alwaysScroll keeps the description moving; the clip limits it to the white box.
      drawScrollingText(graphics, descriptions[currentPage], 0, 140, -40, 160, 20, true);

      graphics.setClip(0, 0, 320, 240);

      // Frees the picture of a page other than the current one; only page 0 is checked.
      for (int i = 0; i < 1; i++) {
         if (currentPage != i && pageImages[i] != null) {
            pageImages[i] = null;
         }
      }

      try {
         // Loaded once and reused until the screen is left.
         if (pageImages[currentPage] == null) {
            pageImages[currentPage] = Image.createImage("/GAME" + currentPage);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      graphics.drawImage(pageImages[currentPage], 160, 87, 3);

      graphics.setColor(0xff0000);
      graphics.drawString(titles[currentPage], 160, 0, 17);

      drawSoftKey(5, true);
      drawSoftKey(6, false);

      if ((keyState & ~prevKeys & 0x200000) != 0) {
         String url = CMIDlet.instance.getAppProperty("Tj" + (currentPage + 1) + "Url");

         try {
            CMIDlet.instance.platformRequest(url);
         } catch (Exception ex) {
            ex.printStackTrace();
         }

         CMIDlet.instance.notifyDestroyed();
      }

      if ((keyState & ~prevKeys & 0x400000) != 0) {
         if (state == 34) {
            CMIDlet.instance.notifyDestroyed();
         } else {
            pageImages[currentPage] = null;
            state = 5;
         }
      }
   }

   // Draws text wrapped into fixed-width lines, scrolling it upward when it does not fit
   private static final void drawScrollingText(Graphics graphics, String text, int color, int offsetY, int left, int right, int anchor, boolean alwaysScroll) {
      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, 0, 8));

      short lineHeight = (short) (graphics.getFont().stringWidth("晶") + 3);
      // Characters per line. right - left must be at least lineHeight - 1, or the divisions below
      // are by zero. With a glyph 12 wide, lineHeight is 15, and left -40, right 160 give 200 / 14
      // = 14 characters.
      short charsPerLine = (short) ((right - left) / (lineHeight - 1));
      int totalLength = text.length();
      short fullLines = (short) (totalLength / charsPerLine);
      graphics.setColor(color);

      int centerX = (right + left) >> 1;
      boolean needsScrolling = (240 - lineHeight < (fullLines * lineHeight)) || alwaysScroll;

      // textScrollY is the shared scroll offset, moving up 2 pixels per call. Once the text has
      // moved one line past its full height, it restarts that far below. State 33 holds it still.
      if (needsScrolling && state != 33) {
         textScrollY -= 2;

         if (textScrollY < (-fullLines * lineHeight - lineHeight)) {
            textScrollY = (fullLines * lineHeight + lineHeight);
         }
      } else {
         if (state != 33) {
            textScrollY = 10 - offsetY;
         }
      }

      for (int line = 0; line < fullLines; line++) {
         graphics.drawSubstring(text, line * charsPerLine, charsPerLine,
               centerX, (textScrollY + offsetY) + (line * lineHeight), anchor);
      }

      // The rest that does not fill a line is drawn as one more, shorter line.
      boolean hasOverflow = totalLength % charsPerLine != 0;

      if (hasOverflow) {
         graphics.drawSubstring(text, fullLines * charsPerLine, totalLength - (fullLines * charsPerLine),
               centerX, (textScrollY + offsetY) + (fullLines * lineHeight), anchor);
      }
   }

    /**
     * Options screen. Opened from the main menu it has five rows (aiLevel, musicOn, sfxOn,
     * clockSetting, bonusFlag); opened from pause (subState 19) only three (musicOn, sfxOn,
     * bonusFlag) in grey. Both soft keys save and leave.
     */
    private final void drawSettingsMenu() {
        drawBackground();
        graphics.setClip(0, 0, 320, 240);
        drawShade(62, 0, 198, 239);
        graphics.setFont(uiFont);
        if (subState == 19) {
            graphics.setColor(8947848);

        } else {
            graphics.setColor(16229385);

        }
        // The frame of each current value is drawn from optionSprite: 6 or 7 music, 8 or 9 sound,
        // 13 or 14 bonus, 3 + aiLevel and 10 + clockSetting.
        arrowFrames[7].draw(graphics, 160, 120, 29);
        optionSprite.draw(graphics, 160, 120, 1);
        optionSprite.draw(graphics, 160, 120, musicOn ? 6 : 7);
        optionSprite.draw(graphics, 160, 120, sfxOn ? 8 : 9);
        optionSprite.draw(graphics, 160, 120, bonusFlag ? 13 : 14);
        optionSprite.draw(graphics, 160, 120, 3 + aiLevel);
        optionSprite.draw(graphics, 160, 120, 10 + clockSetting);
        if (subState == 19) {
            drawShade(75, 30, 172, 30);
            drawShade(75, 147, 172, 30);
            // The arrow moves 39 px per row; the pause variant starts one row lower at y 159.
            switch (settingsRow) {
                case 0:
                    drawAnimation(arrowFrames[9], 160, 159);
                    break;
                case 1:
                    drawAnimation(arrowFrames[9], 160, 198);
                    break;
                case 2:
                    drawAnimation(arrowFrames[9], 160, 276);
                    break;
            }
        } else {
            switch (settingsRow) {
                case 0:
                    drawAnimation(arrowFrames[9], 160, 120);
                    break;
                case 1:
                    drawAnimation(arrowFrames[9], 160, 159);
                    break;
                case 2:
                    drawAnimation(arrowFrames[9], 160, 198);
                    break;
                case 3:
                    drawAnimation(arrowFrames[9], 160, 237);
                    break;
                case 4:
                    drawAnimation(arrowFrames[9], 160, 276);
                    break;
            }
        }
        drawSoftKey(0, true);
        drawSoftKey(1, false);

        // 判断菜单操作
        if ((keyState & ~prevKeys & 0x8002) != 0) {
            // Down moves the row, clamped at the last; up clamps at 0.
            if (subState == 19) {
                settingsRow = settingsRow + 1 > 2 ? 2 : settingsRow + 1;
            } else {
                settingsRow = settingsRow + 1 > 4 ? 4 : settingsRow + 1;
            }
        } else if ((keyState & ~prevKeys & 0x201) != 0) {
            settingsRow = settingsRow - 1 < 0 ? 0 : settingsRow - 1;
        } else if ((keyState & ~prevKeys & 0x200000) != 0) {
            // The left soft key writes the settings and reads them back, then returns to the pause
            // menu, or to the main menu with music started or stopped to match musicOn.
            settingsRow = 0;
            saveProgress();
            restoreProgress();
            animFrame = 0;
            if (subState == 19) {
                System.gc();
                state = 19;
            } else {
                if (musicOn) {
                    playMidi(1, 99, 60);
                } else {
                    stopPlayers(true, false);
                }
                state = 4;
            }

        } else if ((keyState & ~prevKeys & 0x400000) != 0) {
            saveProgress();
            restoreProgress();
            settingsRow = 0;
            animFrame = 0;
            if (subState == 19) {
                System.gc();
                state = 19;
            } else {
                playMidi(1, 99, 60);
                state = 4;
            }
        }
        // 玩家确认后
        if (subState == 19) {
            // From pause any of left, right, fire or keys 4, 5 and 6 toggles the selected row.
            if ((keyState & ~prevKeys & 0x381c) != 0) {
                switch (settingsRow) {
                    case 0:
                        musicOn = !musicOn;
                        break;
                    case 1:
                        sfxOn = !sfxOn;
                        break;
                    case 2:
                        bonusFlag = !bonusFlag;
                        break;
                }
            }
        } else if ((keyState & ~prevKeys & 0x381c) != 0) {
            // From the main menu the two numeric rows step down on left or key 4 and up on right,
            // fire or keys 5 and 6, wrapping within 0 to 2; the other rows toggle.
            switch (settingsRow) {
                case 0:
                    if ((keyState & ~prevKeys & 0x804) != 0) {
                        // aiLevel and clockSetting wrap within 0..2, matching optionSprite frames
                        // 3..5 and 10..12 drawn above.
                        aiLevel = aiLevel - 1 < 0 ? 2 : aiLevel - 1;
                    } else if ((keyState & ~prevKeys & 0x3018) != 0) {
                        aiLevel = aiLevel + 1 > 2 ? 0 : aiLevel + 1;
                    }
                    break;
                case 1:
                    musicOn = !musicOn;
                    break;
                case 2:
                    sfxOn = !sfxOn;
                    break;
                case 3:
                    if ((keyState & ~prevKeys & 0x804) != 0) {
                        clockSetting = clockSetting - 1 < 0 ? 2 : clockSetting - 1;
                    } else if ((keyState & ~prevKeys & 0x3018) != 0) {
                        clockSetting = clockSetting + 1 > 2 ? 0 : clockSetting + 1;
                    }
                    break;
                case 4:
                    bonusFlag = !bonusFlag;
                    break;
            }
        }

        // gameState changes this frame only after a leave key. Returning to 19 copies the
        // bonusFlag into player.pauseFlags[7].
        if (state == 19) {
            if (bonusFlag) {
                player.pauseFlags[7] = 1;
                return;
            } else {
                player.pauseFlags[7] = 0;
                return;
            }
        } else if (state == 4) {
            if (musicOn) {
                return;
            }
            stopPlayers(true, false);
            return;
        }
    }

    /**
     * Pause menu over a frozen fight. The menu panel slides in, and its rows resume, open options
     * or help, open the quit dialog or, in mode 3, restart the round or go back to the select
     * screen; the right soft key resumes.
     */
    private final void drawPauseMenu() {
        // State is 19 here, so renderFrame skips every update and flash countdown.
        renderFrame();
        drawGameHud();
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        // Garbage collection every 200 paused frames.
        barLength++;
        if (barLength > 200) {
            barLength = 0;
            System.gc();
        }

        // 菜单按键控制
        if (gameMode == 3) {
            // Mode 3 uses the six-row panel (frames 2 and 21 + row), others the four-row panel (1
            // and 17 + row), each drawn once its opening animation finishes.
            drawAnimation(arrowFrames[4], 160, 253);
            if (arrowFrames[4].finished) {
                arrowFrames[7].draw(graphics, 160, 120, 2);
                arrowFrames[7].draw(graphics, 160, 120, 21 + pauseRow);
                drawAnimation(arrowFrames[1], 120, 120 + 25 + pauseRow * 31);
                drawAnimation(arrowFrames[8], 160, 120 + pauseRow * 31);
            }
        } else {
            drawAnimation(arrowFrames[3], 160, 268);
            if (arrowFrames[3].finished) {
                arrowFrames[7].draw(graphics, 160, 141, 1);
                arrowFrames[7].draw(graphics, 160, 141, 17 + pauseRow);
                drawAnimation(arrowFrames[1], 120, 120 + 25 + pauseRow * 31 + 15 + 6);
                drawAnimation(arrowFrames[8], 160, 120 + pauseRow * 31 + 15 + 6);
            }
        }
        if (!this.dialogOpen) {
            drawSoftKey(0, true);
            drawSoftKey(1, false);
        }
        if (!this.dialogOpen) {
            if ((keyState & ~prevKeys & 0x400000) != 0) {
                pauseRow = 0;
                // Resuming restarts the fight music when music is on.
                if (musicOn) {
                    // Track 2 plays for stage 5 in mode 0, and in mode 1 for every sixth duel
                    // (stage 5, 11, 17 ...). Otherwise stageMusic plays.
                    if ((gameMode == 0 && player.stage == 5) || (gameMode == 1 && (player.stage + 1) % 6 == 0)) {
                        playMidi(2, 99, 60);
                    } else {
                        playMidi(this.stageMusic, 99, 60);
                    }
                } else {
                    stopAllSound();
                }
                subState = 14;
                state = 14;
            } else if ((keyState & ~prevKeys & 0x201010) != 0) {
                // subState 19 marks that the options screen (case 1) was opened from here, which
                // makes drawSettingsMenu show its three-row variant. Cases that resume play set it
                // back to 14.
                subState = 19;
                switch (pauseRow) {

                    case 0:
                        pauseRow = 0;
                        restoreProgress();
                        if (musicOn) {
                            if ((gameMode == 0 && player.stage == 5) || (gameMode == 1 && (player.stage + 1) % 6 == 0)) {
                                playMidi(2, 99, 60);
                            } else {
                                playMidi(this.stageMusic, 99, 60);
                            }
                        } else {
                            stopAllSound();
                        }
                        subState = 14;
                        state = 14;
                        break;
                    case 1:
                        state = 17;
                        settingsRow = 0;
                        break;
                    case 2:
                        if (gameMode == 3) {
                            playMidi(this.stageMusic, 99, 60);
                            subState = 14;
                            state = 16;
                            break;
                        }
                        // Help pages from /msg.txt; drawHelpScreen returns here because subState
                        // is 19.
                        getMsg(0, 5);
                        textPage = 1;
                        textPageCount = textTable.length;
                        state = 15;
                        break;
                    case 3:
                        if (gameMode == 3) {
                            subState = 14;
                            state = 6;
                            frameIndex = 0;
                            animFrame = 0;
                            break;
                        }
                        // Opens the quit dialog, drawn by the code below from the next frame.
                        this.dialogOpen = true;
                        break;
                    case 4:
                        getMsg(0, 5);
                        textPage = 1;
                        textPageCount = textTable.length;
                        state = 15;
                        break;
                    case 5:
                        this.dialogOpen = true;
                        break;
                }
            } else if ((keyState & ~prevKeys & 0x201) != 0) {
                // Up and down wrap: 0 to 5 in mode 3, 0 to 3 otherwise, so rows 4 and 5 exist only
                // in mode 3.
                if (gameMode == 3) {
                    pauseRow = pauseRow - 1 < 0 ? 5 : pauseRow - 1;
                } else {
                    pauseRow = pauseRow - 1 < 0 ? 3 : pauseRow - 1;
                }
            } else if ((keyState & ~prevKeys & 0x8002) != 0) {
                if (gameMode == 3) {
                    pauseRow = pauseRow + 1 > 5 ? 0 : pauseRow + 1;
                } else {
                    pauseRow = pauseRow + 1 > 3 ? 0 : pauseRow + 1;
                }
            }
            return;
        }
        graphics.setClip(0, 0, 320, 240);
        drawDialogBox();
        // When the dialog times out, result 0 goes to state 3. cursor is then reset to 1,
        // its default.
        if (this.dialogX >= dialogOutX) {
            this.dialogClosing = false;
            this.dialogOpen = false;
            this.dialogX = 0;
            if (this.cursor == 0) {
                animFrame = 0;
                subState = 14;
                state = 3;
            }
            this.cursor = 1;
        }

    }

    /**
     * Main-menu scene: scrolling background, fog, four character layers, title sprites, the label
     * of the item in animFrame and an opening wipe.
     */
    private final void drawMainMenuScene() {
        this.bgScroll2 -= 1;
        if (-this.bgScroll2 > 320) {
            this.bgScroll2 = 0;
        }
        // Four copies, alternately mirrored (transform 2 is TRANS_MIRROR), scroll left one pixel
        // per frame; anchor 20 is TOP|LEFT, and bgScroll2 wraps after 321 frames.
        graphics.drawRegion(tilesetImages[0], 0, 0, tilesetImages[0].getWidth(), tilesetImages[0].getHeight(), 0, this.bgScroll2, 0, 20);
        graphics.drawRegion(tilesetImages[0], 0, 0, tilesetImages[0].getWidth(), tilesetImages[0].getHeight(), 2, ((tilesetImages[0].getWidth()) + this.bgScroll2), 0, 20);
        graphics.drawRegion(tilesetImages[0], 0, 0, tilesetImages[0].getWidth(), tilesetImages[0].getHeight(), 0, ((tilesetImages[0].getWidth() * 2) + this.bgScroll2), 0, 20);
        graphics.drawRegion(tilesetImages[0], 0, 0, tilesetImages[0].getWidth(), tilesetImages[0].getHeight(), 2, ((tilesetImages[0].getWidth() * 3) + this.bgScroll2), 0, 20);
        drawFogLayer();
        drawAnimation(mainRenFrame1, 0, 0);
        drawAnimation(mainRenFrame2, 0, 0);
        drawAnimation(mainRenFrame3, 0, 0);
        drawAnimation(mainRenFrame0, 0, 0);
        // mainMenuSprites[1] drifts left from x 160 as x0 grows to 240.
        drawAnimation(mainMenuSprites[1], 160 - this.x0, 110);
        mainMenuSprites[0].draw(graphics, 160, 120, 19);
        drawAnimation(mainMenuSprites[0], 160, 120);
        drawAnimation(mainMenuSprites[2], 160, 120);
        drawAnimation(arrowFrames[5], 160, 120);
        this.x0++;
        this.y0++;

        // y0 wraps at 290 and calls randomRange only to advance the generator; otherwise x0 wraps
        // after 240 with a garbage collection.
        if (this.y0 > 290) {
            this.y0 = 0;
            randomRange(0, 120);
        } else if (this.x0 > 240) {
            System.gc();
            this.x0 = 0;
        }
        // Frame animFrame of this atlas labels the selected menu item.
        mainMenuSprites[4].draw(graphics, 160, 120, animFrame);
        // 画状态栏
        drawSoftKey(0, true);
        // 画转场
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 320, 240);
        // Opening wipe. Each 40 px cell is inset by wipeInset and drawn 40 - 2*wipeInset wide, so
        // at 5 it is 30 px and at 20 it vanishes. Later steps draw nothing until the loop stops at
        // 40. wipeInset must be a multiple of 5 up to 40, or it never equals 40. The 20x20 grid
        // covers 800x800, more than the screen.
        if (this.wipeInset != 40) {
            this.wipeInset += 5;
            for (int row = 0; row < 20; row++) {
                for (int col = 0; col < 20; col++) {
                    graphics.fillRect((col * 40) + this.wipeInset, (row * 40) + this.wipeInset, 40 - (this.wipeInset * 2), 40 - (this.wipeInset * 2));
                }
            }
        }
    }

    /**
     * Sets up the versus screen: frees the colour preview and portraits, picks the opponent in
     * modes 0 and 1, makes sure the select sprites exist, loads the backdrop and plays track 6
     * once.
     */
    private final void loadVersusScreen() {
        if (null != colorPreviewLayer) {
            colorPreviewLayer.release();
            colorPreviewLayer = null;
        }
        colorPreviewSprite = null;
        if (null != bonusLayer) {
            bonusLayer.release();
            bonusLayer = null;
        }
        if (null != nameSprite) {
            nameSprite.release();
            nameSprite = null;
        }
        if (gameMode == 0) {
            // bonusIndex must be a valid index into opponentOrder.
            selected[1] = this.opponentOrder[this.bonusIndex];
        } else if ((gameMode == 1) && (barLength == 0)) {
            // In mode 1 a random opponent is drawn when barLength is 0 and rerolled until it
            // differs from the previous one.
            int previousOpponent = selected[1];
            selected[1] = randomRange(0, 6);
            while (selected[1] == previousOpponent) {
                selected[1] = randomRange(0, 6);
            }
        }
        // Portraits are freed; the versus screen draws from the decidingSprites[2] atlas instead.
        releaseFactionSelect();
        if (decidingSprites[0] == null) {
            decidingSheet.load("/Deciding");
            decidingSheet.selectVariant(0, 0);
            decidingSprites[0] = new Sprite(-1, -1, 4, 0, decidingSheet, true);
            decidingSprites[2] = new Sprite(-1, -1, 4, 2, decidingSheet, true);
            decidingSprites[3] = new Sprite(-1, -1, 4, 3, decidingSheet, true);
            decidingSprites[2] = new Sprite(-1, -1, 4, -1, decidingSheet, true);
        }
        loadTilesetImage(3, 0, 0);
        screenTick = 0;
        bgScroll2 = 0;
        barLength = 0;// 偏移，大小
        // wipeInset 40 starts the wipe grid invisible; drawVersusScreen counts it down to close the
        // screen to white.
        wipeInset = 40;// 转场
        state = 11;
        playMidi(6, 1, 60);
    }

    /**
     * Versus animation: both portraits slide in from opposite corners, a white wipe closes the
     * screen, then it holds while versusTimer climbs and moves on to the battle loader.
     */
    private final void drawVersusScreen() {
        graphics.setClip(0, 0, 320, 240);
        // 时间控制器，大小，偏移等
        if (barLength <= 96) {
            // barLength climbs 12 per frame to 108 and bgScroll2 16 per frame to 144, nine frames
            // in all.
            barLength += 12;
            bgScroll2 += 16;
        }
        drawBackground();
        if (screenTick < 10) {
            drawAnimation(decidingSprites[0], 160, 120);
            // Frame 48 + faction is the portrait; the opponent's is placed point-symmetric about
            // the screen centre.
            decidingSprites[2].draw(graphics, barLength, bgScroll2, 48 + selected[0]);
            decidingSprites[2].draw(graphics, 320 - barLength, 240 - bgScroll2, 48 + selected[1]);
        }

        if (screenTick >= 10) {
            graphics.setColor(16777215);
            // wipeInset rises by one every other row inside a frame, so rows further down shrink
            // first. From -10 the grid is gone in about three frames.
            for (int row = 0; row < 20; row++) {
                this.endY++;
                if (this.endY % 2 == 0) {
                    this.wipeInset++;
                }
                for (int col = 0; col < 20; col++) {
                    graphics.fillRect((col * 40) + this.wipeInset, (row * 40) + this.wipeInset, 40 - (this.wipeInset * 2), 40 - (this.wipeInset * 2));
                }
            }
            // versusTimer is only a timer here. Ten frames of +8 reach 80, then twenty frames of
            // +4 reach 160, about 30 frames before moving on.
            if (this.versusTimer < 80) {
                this.versusTimer += 8;
            } else if (this.versusTimer >= 160) {
                this.versusTimer = 160;
            } else {
                this.versusTimer += 4;
            }

            decidingSprites[2].draw(graphics, 160, 120, 24);
            drawAnimation(decidingSprites[0], 160, 120);
            drawAnimation(decidingSprites[2], 160, 120);
            if (this.versusTimer >= 160) {
                this.versusTimer = 0;
                this.wipeInset = 0;
                screenTick = 0;
                bgScroll2 = 0;
                barLength = 0;
                this.animTick3 = 0;
                stopAllSound();
                // Goes to state 13 when player already exists, 12 otherwise. drawLoadingBar shows the
                // versus loading bar for both.
                if (player != null) {
                    state = 13;
                    return;
                } else {
                    state = 12;
                    return;
                }
            }
        } else if (barLength >= 96) {
            // After the slide the wipe closes 5 px per frame from 40; after ten frames screenTick
            // is 10 and wipeInset -10.
            screenTick++;
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(16777215);
            this.wipeInset -= 5;
            for (int row = 0; row < 20; row++) {
                for (int col = 0; col < 20; col++) {
                    graphics.fillRect((col * 40) + this.wipeInset, (row * 40) + this.wipeInset, 40 - (this.wipeInset * 2), 40 - (this.wipeInset * 2));
                }
            }
        }

    }

    /**
     * Loading screen. Outside states 12 and 13, or in mode 10, it frees the portraits and
     * background, loads /loading and /LoadL on first use and moves the image down 130 / loadSteps
     * px per step, from y 96 to 200 with 5 steps. In states 12 and 13 it draws the versus backdrop
     * with a green bar 213 / loadSteps px per step: 15 px for 14 steps, 210 px when full.
     */
    private final void drawLoadingBar(int loadSteps) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        // frameIndex advances by one per call up to loadSteps. loadSteps must be nonzero, since
        // it divides below.
        if (this.frameIndex != loadSteps) {
            this.frameIndex = this.frameIndex + 1;
        }
        if (state != 12 && state != 13 || gameMode == 10) {
            releaseFactionSelect();
            // State 30 keeps the background, which its loader has just filled with tileset entry
            // 0.
            if (tilesetImages[0] != null && state != 30) {
                tilesetImages[0] = null;
            }
            if (loadingImage == null || loadingSprite == null) {
                loadingLayer.load("/loading");
                loadingLayer.selectVariant(0, 5);
                loadingSprite = new Sprite(-1, -1, 37, -1, loadingLayer, true);
                try {
                    loadingImage = Image.createImage("/LoadL");
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
            }

            if (loadingImage != null && loadingSprite != null) {
                loadingSprite.draw(graphics, 160, 110, 0);
                graphics.setClip(0, 0, 320, 240);
                graphics.drawImage(loadingImage, 160, 70 + 130 / loadSteps * this.frameIndex, 3);
                drawOutlinedText("读取中...", 16777215, 18270, 160, 232, 33);
            }

        } else {
            drawBackground();
            decidingSprites[2].draw(graphics, 160, 120, 24);
            graphics.setColor(170, 221, 178);
            graphics.setClip(0, 0, 320, 240);
            graphics.fillRect(54, 116 - 2, (220 - 7) / loadSteps * this.frameIndex, 6);
            drawAnimation(decidingSprites[0], 160, 120);
            drawAnimation(decidingSprites[2], 160, 120);
        }

    }

    /**
     * Percentage loader for the select screen: a white bar 320 / loadSteps px per step and 100 /
     * loadSteps percent per step, 20 % steps for 5. In states 12 and 13 only the green bar is
     * drawn.
     */
    private final void drawLoadingPercent(int loadSteps) {
        if (this.frameIndex != loadSteps) {
            this.frameIndex = this.frameIndex + 1;
        }
        if (state != 12 && state != 13 || gameMode == 10) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(16777215);
            graphics.fillRect(0, 160, 320 / loadSteps * this.frameIndex, 6);

            drawOutlinedText(100 / loadSteps * this.frameIndex + "%", 16777215, 18270, 160, 212, 33);

            drawOutlinedText("读取中...", 16777215, 18270, 160, 232, 33);
            return;
        } else {
            graphics.setColor(170, 221, 178);
            graphics.setClip(0, 0, 320, 240);
            graphics.fillRect(54, 116 - 2, (220 - 7) / loadSteps * this.frameIndex, 6);
        }

    }

    /**
     * Intro in seven scenes (introStep 0 to 6): scene 0 loads assets, scenes 1 to 3 show three
     * factions with their select portraits, scene 4 two fighters with sparks, scene 5 a shaking
     * tileset image and scene 6 the splash. Each scene frees its assets and loads the next one's
     * before switching. Key 0 or the end of scene 6 starts a white wipe that frees everything and
     * enters the main menu.
     */
    private final void drawIntro() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        graphics.setClip(0, 0, 320, 240);
        // Scene 0 runs once: loads the first faction's sheet and select portrait.
        if (introStep == 0) {
            introLayer.load("/MingJiao");
            introLayer.selectVariant(0, 50);
            introSprites[0] = new Sprite(-1, -1, 19, 44, introLayer, true);
            introSprites[1] = new Sprite(-1, -1, 19, 26, introLayer, true);
            introSprites[2] = new Sprite(-1, -1, 19, 21, introLayer, true);

            mingjiaoLayer = new Layer();
            mingjiaoLayer.load("/selectplayer_mingjiao");
            mingjiaoLayer.selectVariant(0, 0);
            mingjiaoSelect = new Sprite(-1, -1, 25, -1, mingjiaoLayer, true);
            introStep++;
            stepTimer = 0;
            barLength = 0;
            bgScroll2 = 0;
        } else if (introStep == 1) {
            // The emblem moves 18 px per frame: 0, 18 … 90. It then holds at x = 240 - 90 = 150
            // while barLength counts to 26, and resumes until bgScroll2 reaches 320, about 13
            // more frames.
            if (bgScroll2 > 72) {
                barLength++;
                if (barLength > 25) {
                    bgScroll2 += 18;
                }
            } else {
                bgScroll2 += 18;
            }
            graphics.setColor(17, 0, 102);
            graphics.fillRect(0, 13, 320, 201);
            effectFrames[0].setClip(0, 0, 320, 200);
            drawAnimation(effectFrames[0], 0, 40);
            mingjiaoSelect.draw(graphics, 240 - bgScroll2, 215, 0);
            drawAnimation(introSprites[0], 80, 170);
            // Once barLength passes 25, the two side sprites spread from x = 80 by 30, 70 and
            // then 110 px each side, changing every two frames.
            if (barLength > 31) {
                drawAnimation(introSprites[1], -30, 170);
                drawAnimation(introSprites[2], 190, 170);
            } else if (barLength > 29) {
                drawAnimation(introSprites[1], 10, 170);
                drawAnimation(introSprites[2], 150, 170);
            } else if (barLength > 27) {
                drawAnimation(introSprites[1], 50, 170);
                drawAnimation(introSprites[2], 110, 170);
            } else if (barLength > 25) {
                drawAnimation(introSprites[1], 80, 170);
                drawAnimation(introSprites[2], 80, 170);
            }

            if (bgScroll2 >= 320) {
                for (int i = 0; i < 3; i++)
                    introSprites[i] = null;
                introLayer.release();
                mingjiaoLayer.release();
                mingjiaoLayer = null;
                mingjiaoSelect = null;
                introLayer.load("/WuDang");
                introLayer.selectVariant(0, 50);
                introSprites[0] = new Sprite(-1, -1, 17, 42, introLayer, true);
                introSprites[1] = new Sprite(-1, -1, 17, 18, introLayer, true);

                wudangLayer = new Layer();
                wudangLayer.load("/selectplayer_wudang");
                wudangLayer.selectVariant(0, 0);
                wudangSelect = new Sprite(-1, -1, 27, -1, wudangLayer, true);
                introStep++;
                barLength = 0;
                bgScroll2 = 0;
            }
        }
        else if (introStep == 2) {
            // The threshold here is 90, so the emblem holds at x = 108, entering from the left
            // since it is drawn at bgScroll2.
            if (bgScroll2 > 90) {
                barLength++;
                if (barLength > 25) {
                    bgScroll2 += 18;
                }
            } else {
                bgScroll2 += 18;
            }
            graphics.setColor(17, 0, 102);
            graphics.fillRect(0, 13, 320, 201);
            effectFrames[0].setClip(0, 0, 320, 200);
            drawAnimation(effectFrames[0], 0, 40);
            wudangSelect.draw(graphics, bgScroll2, 215, 0);
            drawAnimation(introSprites[0], 240, 170, true);
            if (barLength >= 18) {
                // Starts at x = 185 when barLength is 18 and moves 4 px left per frame.
                drawAnimation(introSprites[1], 240 - (barLength - 18) * 4 - 55, 123);
            }
            if (bgScroll2 >= 320) {
                for (int i = 0; i < 3; i++)
                    introSprites[i] = null;
                introLayer.release();
                wudangLayer.release();
                wudangLayer = null;
                wudangSelect = null;

                introLayer.load("/EMei");
                introLayer.selectVariant(0, 50);
                introSprites[0] = new Sprite(-1, -1, 18, 43, introLayer, true);
                introSprites[1] = new Sprite(-1, -1, 18, 18, introLayer, true);
                emeiLayer = new Layer();
                emeiLayer.load("/selectplayer_emei");
                emeiLayer.selectVariant(0, 0);
                emeiSelect = new Sprite(-1, -1, 23, -1, emeiLayer, true);
                introStep++;
                barLength = 0;
                bgScroll2 = 0;
            }
        }
        else if (introStep == 3) {
            if (bgScroll2 > 72) {
                barLength++;
                if (barLength > 25) {
                    bgScroll2 += 18;
                }
            } else {
                bgScroll2 += 18;
            }
            graphics.setColor(17, 0, 102);
            graphics.fillRect(0, 13, 320, 201);
            effectFrames[0].setClip(0, 0, 320, 200);
            drawAnimation(effectFrames[0], 0, 40);
            emeiSelect.draw(graphics, 240 - bgScroll2, 215, 0);
            drawAnimation(introSprites[0], 80, 170);
            if (barLength >= 26) {
                drawAnimation(introSprites[1], 80, 170);
            }
            if (bgScroll2 >= 320) {
                for (int i = 0; i < 3; i++)
                    introSprites[i] = null;
                introLayer.release();
                introLayer = null;
                introSprites[0] = null;
                introSprites[1] = null;

                emeiLayer.release();
                emeiLayer = null;
                emeiSelect = null;
                slotLayer.load("/effect");
                slotLayer.selectVariant(0, 0);
                screenTick = 0;
                barLength = 0;
                bgScroll2 = 0;
                introStep++;
            }
        }
        else if (introStep == 4) {
            screenTick++;
            graphics.setColor(17, 0, 102);
            graphics.fillRect(0, 13, 320, 201);
            effectFrames[0].setClip(0, 0, 320, 200);
            drawAnimation(effectFrames[0], 0, 40);
            // duelSpriteA and duelSpriteB were built in loadMenuAndIntroStep steps 5 to 7; the
            // scene ends when duelSpriteB's animation finishes.
            drawAnimation(duelSpriteA, 110, 170);
            drawAnimation(duelSpriteB, 210, 170, true);

            //每帧最多放出一个特效
            for (int i = 0; i < 4; i++) {
                if (slotSprites[i] == null || slotSprites[i].finished) {
                    if (slotSprites[i] == null) {
                        slotSprites[i] = new Sprite(-1, -1, 22, 0, slotLayer, false);
                    } else {
                        slotSprites[i].setAnimation(0);
                    }
                    particleX[i] = 15 - randomRange(0, 25);
                    particleY[i] = 40 - randomRange(0, 80);
                    break;
                }
            }
            for (int i = 0; i < 4; i++) {
                if (slotSprites[i] != null
                        && !slotSprites[i].finished) {
                    if (state == 14) {
                        drawAnimation(slotSprites[i],
                                particleX[i] + scrollX,
                                particleY[i]);
                    } else {
                        drawAnimation(slotSprites[i],
                                160 + particleX[i],
                                particleY[i] + 140);
                    }
                }
            }

            if (duelSpriteB.finished) {
                for (int i = 0; i < 4; i++)
                    slotSprites[i] = null;
                slotLayer.release();
                duelLayerA.release();
                duelLayerA = null;
                duelLayerB.release();
                duelLayerB = null;
                duelSpriteA = null;
                duelSpriteB = null;
                introStep++;
                bgScroll2 = 0;
                stepTimer = 0;
            }
        }
        else if (introStep == 5) {
            // Tileset entry 1 is loaded on the scene's first frame.
            if (stepTimer == 0) {
                loadTilesetImage(1, 0, 0);
            }
            stepTimer++;
            //画面抖动
            if (stepTimer < 15) {
                // While stepTimer < 15, bgScroll2 alternates 8, 0, 8 …: (0+1)%3 gives 8,
                // (8+1)%3 gives 0. The image jitters between y = 16 and y = 8.
                bgScroll2++;
                bgScroll2 %= 3;
                if (bgScroll2 == 0) bgScroll2 = 0;
                else bgScroll2 = 8;
            }
            graphics.setColor(17, 0, 102);
            graphics.fillRect(0, 13, 320, 201);
            effectFrames[0].setClip(0, 0, 320, 200);
            drawAnimation(effectFrames[0], 0, 40);
            graphics.drawImage(tilesetImages[0], 0, 8 + bgScroll2, 20);
            // After 31 frames the splash sheet is loaded and scene 6 begins.
            if (stepTimer > 30) {
                splashLayer.load("/splash");
                splashLayer.selectVariant(0, 0);
                titleSplash = new Sprite(-1, -1, 36, 0, splashLayer, true);
                introStep++;
                endY = 0;
                bgScroll2 = 0;
                stepTimer = 0;
            }
        }
        else if (introStep == 6) {
            // Tileset entry 2 becomes the background on the scene's first frame.
            if (bgScroll2 == 0) {
                loadTilesetImage(2, 0, 0);
            }
            graphics.drawImage(tilesetImages[0], 0, 0, 20);
            drawAnimation(titleSplash, 160, 120 + bgScroll2);
            // wipeInset is held at 40 while the splash is still on screen. If skip set goNext
            // earlier, the fade only draws at 35 (nothing visible) until the splash passes y =
            // 360. bgScroll2 reaches 248 after 31 frames.
            if (bgScroll2 <= 240) {
                wipeInset = 40;
                bgScroll2 += 8;
            } else {
                bgScroll2 += 8;
                endY = 0;
                screenTick = 0;
                goNext = true;
            }

            if (stepTimer > 10) {
                endY = 0;
                screenTick = 0;
                bgScroll2 = 0;
                wipeInset = 40;
                introStep++;
                stepTimer = 18;
                goNext = true;
            }
        }
        graphics.setClip(0, 0, 320, 240);
        animTick3++;
        // The skip hint is hidden every sixth frame so it blinks, and not shown at all on the
        // first run.
        if (animTick3 % 6 != 0) {
            graphics.setFont(uiFont);
            if (!firstRun)
                drawOutlinedText("按0键跳过", 16777215, 18270, 160, 232, 33);
        }
        // Key 0 skips, except on the first run.
        if ((keyState & ~prevKeys & 0x20000) != 0 && !firstRun) {
            endY = 0;
            screenTick = 0;
            wipeInset = 40;
            stepTimer = 18;
            goNext = true;
        }
        if (goNext) {
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(16777215);
            if (wipeInset != 0) {
                wipeInset -= 5;
                for (int j = 0; j < 20; j++) {
                    for (int i = 0; i < 20; i++) {
                        // wipeInset must start at a multiple of 5; otherwise it steps past 0, the
                        // else branch never runs and the transition never ends. From 40 it draws
                        // at 35, 30 … 0, eight frames. Widths stay negative (nothing drawn) until
                        // wipeInset drops below 20, then the white squares grow to full 40x40
                        // cells. The 20x20 grid of cells is larger than the 320x240 screen.
                        graphics.fillRect(40 * i + wipeInset, 40 * j + wipeInset, 40 - wipeInset * 2, 40 - wipeInset * 2);
                    }
                }
            } else {
                endY = 0;
                wipeInset = 0;
                screenTick = 20;
                splashLayer.release();
                splashLayer = null;
                titleSplash = null;
                releaseFactionSelect();
                // A skip can come before scene 4 has freed the fighter sprites or scene 3 the
                // intro sheet, so both are freed here if still present.
                if (duelSpriteB != null) {
                    for (int i = 0; i < 4; i++)
                        slotSprites[i] = null;
                    slotLayer.release();
                    duelLayerA.release();
                    duelLayerA = null;
                    duelLayerB.release();
                    duelLayerB = null;
                    duelSpriteA = null;
                    duelSpriteB = null;
                }
                if (introLayer != null) {
                    introLayer.release();
                    introLayer = null;
                    introSprites[0] = null;
                    introSprites[1] = null;
                }
                System.gc();
                animTick3 = 0;
                bgScroll2 = 0;
                barLength = 0;
                goNext = false;
                animFrame = 0;
                randomRange(0, 16);
                colorIndex = 0;
                animFrame = 0;
                firstRun = false;
                // State 5 is entered with animFrame, colorIndex and the counters reset.
                // firstRun is cleared so later intros can be skipped.
                loadTilesetImage(3, 0, 0);
                state = 5;
            }
        }
    }

    /**
     * Prepares the mode-select screen (state 9): resets row and colour, loads the particle sheet
     * and the colour preview of the chosen faction in variant 0.
     */
    private final void loadModeSelect() {
        colorIndex = 0;
        menuIndex = 0;
        screenTick = 0;

        slotLayer.load("/arrow");
        slotLayer.selectVariant(0, 25);
        colorPreviewLayer = new Layer();
        // selected[0] indexes selectColorDirs (six entries) and offsets the sprite id, so it has to be 0..5,
        // never the random role 6.
        colorPreviewLayer.load(selectColorDirs[selected[0]]);
        colorPreviewLayer.selectVariant(colorIndex, 0);
        colorPreviewSprite = new Sprite(-1, -1, 30 + selected[0], 0, colorPreviewLayer, true);
        state = 9;
    }

    /**
     * Mode-select screen. Rows 0 and 1 cycle colour variants 0 and 1, row 2 variants 2 and 3, and
     * each arrow press rebuilds the preview. The left soft key confirms (locked rows lead to the
     * locked message or the purchase screen); the right soft key goes back to the select loader.
     */
    private final void drawModeSelect() {
        drawSelectScreen();
        // Input waits until drawSelectScreen has eased barLength to 0.
        if (barLength >= 0) {
            graphics.setClip(0, 0, 320, 240);
            if ((keyState & ~prevKeys & 0x8002) != 0) {
                endY = 0;
                menuIndex = menuIndex + 1 > 2 ? 0 : menuIndex + 1;
                if (menuIndex == 2) {
                    colorIndex = 2;
                } else {
                    colorIndex = 0;
                }

            } else if ((keyState & ~prevKeys & 0x201) != 0) {
                endY = 0;
                menuIndex = menuIndex - 1 < 0 ? 2 : menuIndex - 1;
                if (menuIndex == 2) {
                    colorIndex = 2;
                } else {
                    colorIndex = 0;
                }

            }
            if ((keyState & ~prevKeys & 0x400000) != 0) {
                if (gameMode == 2 || gameMode == 3 || gameMode == 4) {
                    confirmed = false;
                }
                barLength = -100;
                screenTick = -120;
                animFrame = 0;
                colorIndex = 0;
                if (gameMode == 0)
                    opponentOrder = null;
                state = 6;
                frameIndex = 0;
                animFrame = 0;

            } else if ((keyState & ~prevKeys & 0x200000) != 0) {
                // Menus 1 and 2 are gated by modesUnlocked. Without gameOver it goes to
                // state 32; with it, the unlock prompt opens in state 33.
                if ((menuIndex == 1 || menuIndex == 2) && !modesUnlocked && !gameOver) {
                    state = 32;
                } else if ((menuIndex == 1 || menuIndex == 2) && !modesUnlocked && gameOver) {
                    duelMode = 1;
                    loadBuyImage();
                    duelFlag = 0;
                    stopAllSound();
                    state = 33;
                } else {
                    // Row 1 gives matchType 1, the other rows 2.
                    if (menuIndex == 1) {
                        matchType = 1;
                    } else {
                        matchType = 2;
                    }
                    releaseColorPreview();
                    screenTick = 0;
                    bgScroll2 = 0;
                    barLength = 0;
                    animFrame = 0;
                    randomRange(0, 16);
                    // Track 6 plays once; state 10 then sets up the versus screen.
                    playMidi(6, 1, 60);
                    state = 10;
                }
            } else if ((keyState & ~prevKeys & 0x804) != 0 && (menuIndex == 0 || menuIndex == 1)) {
                // Rows 0 and 1 wrap the colour within 0 and 1, row 2 within 2 and 3.
                colorIndex = colorIndex - 1 < 0 ? 1 : colorIndex - 1;
            } else if ((keyState & ~prevKeys & 0x804) != 0 && menuIndex == 2) {
                colorIndex = colorIndex - 1 < 2 ? 3 : colorIndex - 1;
            } else if ((keyState & ~prevKeys & 0x2008) != 0 && (menuIndex == 0 || menuIndex == 1)) {
                colorIndex = colorIndex + 1 > 1 ? 0 : colorIndex + 1;
            } else if ((keyState & ~prevKeys & 0x2008) != 0 && menuIndex == 2) {
                colorIndex = colorIndex + 1 > 3 ? 2 : colorIndex + 1;
            }
            if ((keyState & ~prevKeys & 0x201) != 0
                    || (keyState & ~prevKeys & 0x8002) != 0
                    || (keyState & ~prevKeys & 0x2008) != 0
                    || (keyState & ~prevKeys & 0x804) != 0) {
                if (null != colorPreviewLayer) {
                    colorPreviewLayer.release();
                    colorPreviewLayer = null;
                    colorPreviewSprite = null;
                }
                colorPreviewLayer = new Layer();
                colorPreviewLayer.load(selectColorDirs[selected[0]]);
                colorPreviewLayer.selectVariant(colorIndex, 0);
                colorPreviewSprite = new Sprite(-1, -1, 30 + selected[0], 0, colorPreviewLayer, true);
            }
        }
    }

    /** The colour is chosen: the colour preview's sheet is freed before the versus screen. */
    private final void releaseColorPreview()
    {
        if (colorPreviewLayer != null)
        {
            colorPreviewLayer.release();
            colorPreviewLayer = null;
        }
        colorPreviewSprite = null;
    }

//模式选择界面
    private final void drawSelectScreen() {
        drawBackground();
        colorFrames[1].draw(graphics, 0, 0, 4);
        drawAnimation(colorFrames[1], 0, 0);
        drawAnimation(colorFrames[2], 0, 0);
        drawSoftKey(0, true);
        drawSoftKey(1, false);
        if (barLength < 0) {
            // This eases toward 0 by half the remaining gap plus 16 and clamps at 0. From -100:
            // -100 + 132/2 = -34, then -34 + 66/2 = -1, then -1 + 33/2 = 15, clamped to 0. Input
            // in drawModeSelect waits until barLength >= 0.
            barLength = barLength + (32 - barLength) / 2 > 0 ? 0 : barLength + (32 - barLength) / 2;
        }
        screenTick++;
        if (screenTick % 2 == 0) {
            colorFrames[0].draw(graphics, 0, 0, menuIndex);
        }
        drawOutlinedText(modeNames[menuIndex], 12253693, 18270, 160, 147, 17);
        if (colorPreviewSprite != null) {
            drawAnimation(colorPreviewSprite, 160, 180);
        }
        if (menuIndex == 1) {
            updateParticles();
        }
    }

    /**
     * At most one particle starts every 5 ticks. In state 14 they follow player; otherwise
     * they are drawn around (160, 210).
     */
    private final void updateParticles() {
        if (screenTick % 5 == 0) {
            for (int i = 0; i < 4; i++) {
                if (slotSprites[i] == null
                        || slotSprites[i].finished) {
                    if (slotSprites[i] == null) {
                        slotSprites[i] = new Sprite(-1, -1, 2, 7, slotLayer, false);
                    } else {
                        slotSprites[i].setAnimation(7);
                    }
                    if (state == 14) {
                        particleX[i] = 20 - randomRange(0, 40) + player.posX;
                        particleY[i] = -randomRange(0, 50)
                                + player.posY + 160;
                    } else {
                        particleX[i] = 15 - randomRange(0, 30);
                        particleY[i] = 15 - randomRange(0, 30);
                    }
                    break;
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            if (slotSprites[i] != null && !slotSprites[i].finished) {
                if (state == 14) {
                    drawAnimation(slotSprites[i], particleX[i] + scrollX, particleY[i]);
                } else {
                    drawAnimation(slotSprites[i], 160 + particleX[i], 160 + particleY[i] + 50);
                }
            }
        }
    }

    /**
     * Character pick. Left and right move the cursor over seven slots, and confirm stores the
     * pick. Modes other than 2, 3 and 4 pick only the player and build opponentOrder in mode 0;
     * modes 2, 3 and 4 pick the player and then the opponent. The right soft key steps back.
     */
    private final void drawPlayerPick() {
        boolean resetStatBars = false;
        drawRolePreview();
        // Right soft key: leave to the menu loader, or in two-pick modes after the first pick,
        // undo it and reload the portrait.
        if ((keyState & ~prevKeys & 0x400000) != 0 && barLength >= 0) {

            // The cursor goes back to slot 1.
            animFrame = 1;
            selectedRole = 1;
            if ((gameMode != 2 && gameMode != 3 && gameMode != 4) || !confirmed) {
                stopAllSound();
                screenTick = 0;
                bgScroll2 = 0;
                barLength = 0;
                state = 3;
            } else {
                resetStatBars = true;
                barLength = -100;
                loadRoleLayer();
                confirmed = false;
            }

        } else if ((keyState & ~prevKeys & 0x2008) != 0) {
            // Moving the cursor restarts the portrait slide from off screen.
            barLength = -100;
            // animFrame wraps within 0..6.
            animFrame++;
            if (animFrame > 6) {
                animFrame = 0;
            }

        } else if ((keyState & ~prevKeys & 0x804) != 0) {
            barLength = -100;
            animFrame--;
            if (animFrame < 0) {
                animFrame = 6;
            }

        }
        // Confirm with the left soft key, key 5 or fire, once the slide has settled.
        if ((keyState & ~prevKeys & 0x201010) != 0
                && barLength >= 0) {
            if (gameMode != 2 && gameMode != 3 && gameMode != 4) {
                screenTick = 0;
                bgScroll2 = 0;
                barLength = 0;
                if (animFrame == 3) {
                    // The random slot draws a faction 0 to 5.
                    selected[0] = randomRange(0, 6);
                } else if (animFrame != 3) {
                    selected[0] = selectedRole;
                }
                // The order is built only when opponentOrder is null, so it survives returning to
                // this screen. drawModeSelect clears it when backing out in mode 0.
                if (gameMode == 0 && opponentOrder == null) {
                    opponentOrder = new int[6];
                    //前五个对手互不相同，且不是玩家自己选的人物
                    for (int i = 0; i < opponentOrder.length - 1; i++) {
                        // Five slots need five distinct factions other than selected[0], and
                        // exactly five exist, so every slot can be filled.
                        boolean searching = true;
                        while (searching) {

                            int candidate = randomRange(0, 6);
                            int k = i != 0 ? i - 1 : 0;

                            for (; k >= 0; k--) {

                                if (candidate == opponentOrder[k] || candidate == selected[0]) {
                                    break;
                                }

                            }
                            // Accept candidate only if the scan ran off the front (k < 0), meaning it
                            // matched neither an earlier pick nor selected[0]. For i == 0 the scan
                            // checks opponentOrder[0], which still holds its default 0, so that slot
                            // instead only needs candidate != selected[0]. Without that, role 0 could
                            // never be the first opponent.
                            if (!(k < 0 || (i == 0 && candidate != selected[0]))) {
                                continue;
                            }

                            searching = false;
                            opponentOrder[i] = candidate;
                        }
                    }
                    // The sixth opponent is the player's own faction, the stage-5 fight that
                    // drawBattleSetup treats as the last.
                    opponentOrder[5] = selected[0];

                }
                rolePicked = true;

            } else if (confirmed) {
                screenTick = 0;
                bgScroll2 = 0;
                barLength = 0;
                if (animFrame == 3) {
                    selected[1] = randomRange(0, 6);
                } else if (animFrame != 3) {
                    selected[1] = selectedRole;
                }
                confirmed = false;
                rolePicked = true;
            } else {
                resetStatBars = true;
                barLength = -100;
                if (animFrame == 3) {
                    selected[0] = randomRange(0, 6);
                } else if (animFrame != 3) {
                    selected[0] = selectedRole;
                }
                // After the player's pick the cursor jumps to the last slot, and confirmed turns
                // the next pick into the opponent's.
                animFrame = 6;
                confirmed = true;
            }
        }
        //光标位置对应的人物，3号位为随机
        switch (animFrame) {
            case 0:
                selectedRole = 0;
                break;

            case 1:
                selectedRole = 1;
                break;

            case 2:
                selectedRole = 2;
                break;

            case 3:
                selectedRole = 6;
                break;

            case 4:
                selectedRole = 3;
                break;

            case 5:
                selectedRole = 4;
                break;

            case 6:
                selectedRole = 5;
                break;

            default:
                break;
        }
        if (state == 9) {
            barLength = -120;
            menuIndex = 1;
        }
        if (lastAnimIndex != animFrame) {
            resetStatBars = true;
        }
        lastAnimIndex = animFrame;
        // Stat bars restart after a cursor move, a reset request, or when the screen has left
        // state 7.
        if (resetStatBars || state != 7) {
            for (int i = 0; i < statBarWidths.length; i++) {
                statBarWidths[i] = 0;
            }
        }
    }

    /**
     * Loads the large portrait for selectedRole, 0..6, after releaseFactionSelect(). drawRolePreview
     * skips a portrait whose sprite is null.
     */
    private final void loadRoleLayer() {
        switch (selectedRole) {
            case 0:
                releaseFactionSelect();
                shaolinLayer = new Layer();
                shaolinLayer.load("/selectplayer_shaolin");
                shaolinLayer.selectVariant(0, 0);
                shaolinSelect = new Sprite(-1, -1, 26, -1, shaolinLayer, true);
                break;

            case 1:
                releaseFactionSelect();
                wudangLayer = new Layer();
                wudangLayer.load("/selectplayer_wudang");
                wudangLayer.selectVariant(0, 0);
                wudangSelect = new Sprite(-1, -1, 27, -1, wudangLayer, true);
                break;

            case 2:
                releaseFactionSelect();
                emeiLayer = new Layer();
                emeiLayer.load("/selectplayer_emei");
                emeiLayer.selectVariant(0, 0);
                emeiSelect = new Sprite(-1, -1, 23, -1, emeiLayer, true);
                break;

            case 3:
                releaseFactionSelect();
                mingjiaoLayer = new Layer();
                mingjiaoLayer.load("/selectplayer_mingjiao");
                mingjiaoLayer.selectVariant(0, 0);
                mingjiaoSelect = new Sprite(-1, -1, 25, -1, mingjiaoLayer, true);
                break;

            case 4:
                releaseFactionSelect();
                gaibangLayer = new Layer();
                gaibangLayer.load("/selectplayer_gaibang");
                gaibangLayer.selectVariant(0, 0);
                gaibangSelect = new Sprite(-1, -1, 24, -1, gaibangLayer, true);
                break;

            case 5:
                releaseFactionSelect();
                wuduLayer = new Layer();
                wuduLayer.load("/selectplayer_wudu");
                wuduLayer.selectVariant(0, 0);
                wuduSelect = new Sprite(-1, -1, 28, -1, wuduLayer, true);
                break;

            case 6:
                releaseFactionSelect();
                randomLayer = new Layer();
                randomLayer.load("/selectplayer_random");
                randomLayer.selectVariant(0, 0);
                randomSelect = new Sprite(-1, -1, 29, -1, randomLayer, true);
                break;

            default:
                break;
        }
    }

    /**
     * Locked-character message; any new key goes back to the select loader.
     */
    private final void drawLockedScreen() {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 320, 240);
        drawOutlinedText("该游戏人物尚未解锁", 0xffffff, 0, 160, 88, 17);
        drawOutlinedText("需要通关故事模式！", 0xffffff, 0, 160, 120, 17);
        drawOutlinedText("按任意键返回", 0xffffff, 0, 160, 180, 17);

        // 任意按键返回
        if ((keyState & ~prevKeys) != 0) {
            state = 6;
            frameIndex = 0;
            animFrame = 0;
        }
    }

    /**
     * Select screen drawing: the entry animation, then the sliding portrait of selectedRole, the
     * stat bars, the cursors and the header and footer strips, plus the slide-out after a final
     * pick.
     */
    private final void drawRolePreview() {
        drawBackground();
        // Nothing but the entry animation is drawn until decidingSprites[3] finishes.
        if (decidingSprites[3].finished) {
            if (rolePicked) {
                barLength -= 20;
            } else if (barLength < 0) {
                barLength += 20;
            }
            graphics.setClip(0, 0, 320, 240);
            switch (selectedRole) {
                case 0:
                    if (null != shaolinSelect) {
                        // x = 320 - barLength - 70: 350 (off screen) at -100, 250 at rest. It
                        // slides in 20 px per frame, five frames.
                        shaolinSelect.draw(graphics, 320 - barLength - 70, 183, 0);
                    }
                    break;

                case 1:
                    if (null != wudangSelect) {
                        wudangSelect.draw(graphics, 320 - barLength - 70, 183, 0);
                    }
                    break;

                case 2:
                    if (null != emeiSelect) {
                        emeiSelect.draw(graphics, 320 - barLength - 70, 183, 0);
                    }
                    break;

                case 3:
                    if (null != mingjiaoSelect) {
                        mingjiaoSelect.draw(graphics, 320 - barLength - 70, 183, 0);
                    }
                    break;

                case 4:
                    if (null != gaibangSelect) {
                        gaibangSelect.draw(graphics, 320 - barLength - 70, 183, 0);
                    }
                    break;

                case 5:
                    if (null != wuduSelect) {
                        wuduSelect.draw(graphics, 320 - barLength - 70, 183, 0);
                    }
                    break;

                case 6:
                    if (null != randomSelect) {
                        randomSelect.draw(graphics, 320 - barLength - 70, 183, 0);
                    }
                    break;

                default:
                    break;
            }
            decidingSprites[2].draw(graphics, 160, 120, 64);
            decidingSprites[2].draw(graphics, 160, 120, 0);
            // Cursor and stats appear only once screenTick has climbed back to 0. The cursor x is 160 +
            // 25 per slot.
            if (screenTick >= 0) {
                decidingSprites[2].draw(graphics, 0, 0, animFrame + 10);
                decidingSprites[2].draw(graphics, 0, 0, 17);
                drawAnimation(arrowFrames[10], 0, 0);
                //属性条逐帧增长到目标长度
                for (int i = 0; i < 3; i++) {
                    // Each bar grows 4 px per frame toward 53 * stat / 100: for stat 80 the target
                    // is 42, so it stops at 44 after 11 frames.
                    if (statBarWidths[i] < 53 * roleStats[selectedRole][i] / 100) {
                        statBarWidths[i] += 4;
                    }
                    decidingSprites[2].setClip(48, 60 + i * 19, statBarWidths[i], 8);
                    decidingSprites[2].draw(graphics, 0, 0, 6 + i);
                }
                decidingSprites[2].setClip(0, 0, 320, 240);
                // One cursor normally; in two-pick modes after the player's pick a second marker
                // stays on the player's slot, whose x skips slot 3 for factions 3 to 5.
                if ((gameMode != 2 && gameMode != 3 && gameMode != 4) || !confirmed) {
                    drawAnimation(decidingSprites[5], 160 + animFrame * 25, 120);
                } else {
                    if (selected[0] >= 3) {
                        drawAnimation(decidingSprites[5], 160 + (selected[0] + 1) * 25, 120);
                        drawAnimation(decidingSprites[1], 160 + (selected[0] + 1) * 25, 120);
                    } else {
                        drawAnimation(decidingSprites[5], 160 + selected[0] * 25, 120);
                        drawAnimation(decidingSprites[1], 160 + selected[0] * 25, 120);
                    }
                    drawAnimation(decidingSprites[6], 160 + animFrame * 25, 120);
                    drawAnimation(decidingSprites[4], 160 + animFrame * 25, 120);
                }
                drawAnimation(decidingSprites[4], 160 + animFrame * 25, 120);
            } else {
                decidingSprites[2].draw(graphics, barLength, 0, 17);
            }
            // The header and footer strips slide in 5 px per frame until endY is 25.
            if (endY < 25 && screenTick >= -120) {
                endY += 5;
            }

            arrowFrames[7].draw(graphics, 0, -endY + 25, 43);
            arrowFrames[7].draw(graphics, 20, 230 - endY + 25, 37);
            arrowFrames[7].draw(graphics, 0, -endY + 25, 44);
            arrowFrames[7].draw(graphics, 305, 230 - endY + 25, 38);
            if (!rolePicked) {
                screenTick = screenTick + 30 > 0 ? 0 : screenTick + 30;
            } else {
                // Leaving from screenTick 0 takes five frames (-30 … -150), then state 8 starts.
                screenTick -= 30;
                if (screenTick < -120) {
                    rolePicked = false;
                    state = 8;
                }
            }
        } else {
            drawAnimation(decidingSprites[3], 160, 120);
        }
    }

  /**
   * Purchase screen drawing for drawAchievement (state 33): the background and, inside a 198x160
   * text box, either the scrolling purchase text or a status line for the current step.
   */
  private final void renderScreen() {
    graphics.setColor(16777215);
    drawBackground();
    graphics.setClip(23, 27, 198, 160);
    switch (currentChar) {
      case 0:
        switch (duelMode) {
          case 2:
            // Scrolling past -220 (or -150 for duelMode 3) enables the confirm key.
            if (duelFlag < -220) {
              inputLocked = true;
            }

            if (lang == 1) {
              for (int i = 0; i < helpLines.length; ++i) {
                drawOutlinedText(helpLines[i], 16777215, 0, 113, 60 + duelFlag + i * (uiFont.getHeight() + 2), 17);
              }
            } else {
              for (int i = 0; i < labels.length; ++i) {
                drawOutlinedText(labels[i], 16777215, 0, 113, 60 + duelFlag + i * (uiFont.getHeight() + 2), 17);
              }
            }
            break;
          case 1:
            if (duelFlag < -220) {
              inputLocked = true;
            }

            for (int i = 0; i < infoLines.length; ++i) {
              drawOutlinedText(infoLines[i], 16777215, 0, 113, 60 + duelFlag + i * (uiFont.getHeight() + 2), 17);
            }
            break;
          case 3:
            if (duelFlag < -150) {
              inputLocked = true;
            }

            for (int i = 0; i < failTexts.length; ++i) {
              drawOutlinedText(failTexts[i], 16777215, 0, 113, 60 + duelFlag + i * (uiFont.getHeight() + 2), 17);
            }
        }

        // drawScrollArrows resets the clip to the full 320x240 screen, so anything drawn after it is no
        // longer limited to the text box.
        drawScrollArrows(10, 103, 225, 103);
        if (inputLocked) {
          drawSoftKey(0, true);
        }

        drawSoftKey(1, false);
        return;
      case 2:
        drawOutlinedText("\u6b63\u5728\u53d1\u9001...", 16777215, 2829099, 113, 40, 17);
        return;
      case 3:
        drawOutlinedText("\u6b63\u5728\u53d1\u9001...", 16777215, 2829099, 113, 40, 17);
        return;
      case 4:
        drawOutlinedText("\u53d1\u9001\u6210\u529f", 16777215, 2829099, 113, 40, 17);
        drawOutlinedText("\u6309\u5de6/\u53f3\u8f6f\u952e\u8fd4\u56de", 16777215, 2829099, 113, 140, 17);
        return;
      case 5:
        drawOutlinedText("\u53d1\u9001\u5931\u8d25", 16777215, 2829099, 113, 40, 17);
        drawOutlinedText("\u6309\u5de6/\u53f3\u8f6f\u952e\u8fd4\u56de", 16777215, 2829099, 113, 140, 17);
        return;
      case 6:
        if (sendNumber > 0) {
          drawOutlinedText("\u7b2c" + sendNumber + "\u6761\u6210\u529f", 16777215, 2829099, 113, 40, 17);
          drawOutlinedText("\u53d1\u9001\u7b2c" + (sendNumber + 1) + "\u6761\uff1f", 16777215, 2829099, 113, 60, 17);
        }

        drawSoftKey(0, true);
        drawSoftKey(1, false);
        return;
      default:
        return;
    }
  }

  /** Draws a blinking up arrow at (upX, upY) and a down arrow at (downX, downY). */
  private final void drawScrollArrows(int upX, int upY, int downX, int downY) {
    graphics.setClip(0, 0, 320, 240);
    ++this.animTick3;
    if (this.animTick3 % 4 != 0) {
      graphics.setColor(16711680);
    } else {
      graphics.setColor(16776960);
    }

    graphics.drawLine(5 + upX, upY, 5 + upX, 11 + upY);
    graphics.drawLine(4 + upX, 2 + upY, 6 + upX, 2 + upY);
    graphics.drawLine(3 + upX, 3 + upY, 7 + upX, 3 + upY);
    graphics.drawLine(5 + downX, downY, 5 + downX, 11 + downY);
    graphics.drawLine(4 + downX, downY + 11 - 2, 6 + downX, downY + 11 - 2);
    graphics.drawLine(3 + downX, downY + 11 - 3, 7 + downX, downY + 11 - 3);
  }

  /**
   * Draws tilesetImages[0]: scrolling mirrored copies on the select screens (7, 9 and 32), two
   * halves with the right one mirrored on the versus and loading screens (10 to 13), one copy
   * elsewhere. The image must be loaded.
   */
  private final void drawBackground() {
    graphics.setClip(0, 0, 320, 240);
    if (state != 7 && state != 9 && state != 32) {
      if (state == 11 || state == 10 || state == 12 || state == 13) {
        graphics.drawRegion(tilesetImages[0], 0, 0, tilesetImages[0].getWidth(), tilesetImages[0].getHeight(), 0, 0, 0, 20);
        graphics.drawRegion(tilesetImages[0], 0, 0, tilesetImages[0].getWidth(), tilesetImages[0].getHeight(), 2, 160, 0, 20);
        return;
      }

      graphics.drawRegion(tilesetImages[0], 0, 0, tilesetImages[0].getWidth(), tilesetImages[0].getHeight(), 0, 0, 0, 20);
      return;
    }

    --this.bgScroll2;
    if (-this.bgScroll2 > 320) {
      this.bgScroll2 = 0;
    }

    graphics.drawRegion(tilesetImages[0], 0, 0, tilesetImages[0].getWidth(), tilesetImages[0].getHeight(), 0, this.bgScroll2, 0, 20);
    graphics.drawRegion(tilesetImages[0], 0, 0, tilesetImages[0].getWidth(), tilesetImages[0].getHeight(), 2, tilesetImages[0].getWidth() + this.bgScroll2, 0, 20);
    graphics.drawRegion(tilesetImages[0], 0, 0, tilesetImages[0].getWidth(), tilesetImages[0].getHeight(), 0, tilesetImages[0].getWidth() * 2 + this.bgScroll2, 0, 20);
    graphics.drawRegion(tilesetImages[0], 0, 0, tilesetImages[0].getWidth(), tilesetImages[0].getHeight(), 2, tilesetImages[0].getWidth() * 3 + this.bgScroll2, 0, 20);
  }

  /**
   * Fight HUD: life bars with trailing damage bars, power bars, low-life hint, combo counters, hit
   * flashes and the clock. barLength is overwritten here as scratch.
   */
  private final void drawGameHud() {
    banners[0].draw(graphics, 160, 120, 10);
    banners[0].draw(graphics, 160, 120, 137);
    // lifeBarSlide is a slide-in offset that drops by 4 per frame while lifeBarsSliding is set; once it
    // reaches 0, lifeBarsSliding is cleared.
    if (this.lifeBarSlide > 0 && this.lifeBarsSliding) {
      this.lifeBarSlide -= 4;
    } else {
      this.lifeBarsSliding = false;
    }

    // Life bars are 94 px: energy 50 of maxHealth 100 gives 47.
    this.barLength = 94 * player.energy / player.maxHealth;
    if (this.playerLifeTrail > this.barLength) {
      // The trail moves 2 px per frame, or 1 when it is 1 px away, so it never overshoots.
      this.playerLifeTrail -= this.playerLifeTrail - this.barLength <= 1 ? 1 : 2;
    } else if (this.playerLifeTrail < this.barLength) {
      this.playerLifeTrail += this.barLength - this.playerLifeTrail <= 1 ? 1 : 2;
    }

    // At energy 1 the trail is set to 2 px.
    if (player.energy == 1) {
      this.playerLifeTrail = 2;
    }

    if (this.playerLifeTrail != this.barLength) {
      banners[0].setClip(9, 26, this.playerLifeTrail - this.lifeBarSlide, 10);
      banners[0].draw(graphics, 160, 120, 139);
    }

    banners[0].setClip(9, 26, this.barLength - this.lifeBarSlide, 10);
    banners[0].draw(graphics, 160, 120, 12);
    this.barLength = 94 * opponent.energy / opponent.maxHealth;
    if (this.opponentLifeTrail > this.barLength) {
      this.opponentLifeTrail -= this.opponentLifeTrail - this.barLength <= 1 ? 1 : 2;
    } else if (this.opponentLifeTrail < this.barLength) {
      this.opponentLifeTrail += this.barLength - this.opponentLifeTrail <= 1 ? 1 : 2;
    }

    if (opponent.energy == 1) {
      this.opponentLifeTrail = 2;
    }

    if (this.opponentLifeTrail != this.barLength) {
      // The opponent's bars grow from the right edge at x 311.
      banners[0].setClip(311 - this.opponentLifeTrail + this.lifeBarSlide, 26, this.opponentLifeTrail, 10);
      banners[0].draw(graphics, 160, 120, 140);
    }

    banners[0].setClip(311 - this.barLength + this.lifeBarSlide, 26, 94, 10);
    banners[0].draw(graphics, 160, 120, 13);
    // Power as full bars plus a remainder scaled to 81 px: with levelsPerBar 100, power 250 gives
    // 2 bars and 40 px. levelsPerBar must not be 0.
    this.playerPowerBars = player.power / player.levelsPerBar;
    this.playerPowerRest = player.power % player.levelsPerBar;
    this.barLength = 81 * this.playerPowerRest / player.levelsPerBar;
    banners[0].setClip(22, 210, this.barLength, 12);
    banners[0].draw(graphics, 160, 120, 14);
    this.opponentPowerBars = opponent.power / opponent.levelsPerBar;
    this.opponentPowerRest = opponent.power % opponent.levelsPerBar;
    this.barLength = 81 * this.opponentPowerRest / opponent.levelsPerBar;
    banners[0].setClip(298 - this.barLength, 210, this.barLength, 12);
    banners[0].draw(graphics, 160, 120, 15);
    banners[0].setClip(0, 0, 320, 240);
    banners[0].draw(graphics, 160, 120, 11);
    // The bar count is drawn as frame 31 + bars - 1.
    if (this.playerPowerBars != 0) {
      banners[0].draw(graphics, 19, 212, 31 + this.playerPowerBars - 1);
    }

    if (this.opponentPowerBars != 0) {
      banners[0].draw(graphics, 301, 212, 31 + this.opponentPowerBars - 1);
    }

    // Below half life, outside modes 4 and 10 and while pauseFlags[40] is 0, a hint blinks, hidden
    // every fourth frame.
    if (gameMode != 4 && player.energy < player.maxHealth / 2 && player.pauseFlags[40] == 0 && gameMode != 10) {
      ++this.endY;
      if (this.endY % 4 != 0) {
        drawOutlinedText("\u9690\u85cf\u8d85\u6740\u53ef\u4ee5\u53d1\u52a8\uff01", 12253693, 18270, 160, 65, 17);
      }
    }

    if (gameMode != 10) {
      // Combo counts above 1 show while comboTimer runs, as a tens digit if any and a units digit,
      // frames 19 + digit.
      if (player.comboTimer > 0) {
        --player.comboTimer;
        if (player.comboCount > 1) {
          this.drawAnimation(banners[2], 106, 80);
          if (player.comboCount / 10 > 0) {
            banners[2].draw(graphics, 32, 80, 19 + player.comboCount / 10);
          }

          banners[2].draw(graphics, 53, 80, 19 + player.comboCount % 10);
        }
      }

      if (opponent.comboTimer > 0) {
        --opponent.comboTimer;
        if (opponent.comboCount > 1) {
          this.drawAnimation(banners[2], 267, 80);
          if (opponent.comboCount / 10 > 0) {
            banners[2].draw(graphics, 181, 80, 19 + opponent.comboCount / 10);
            banners[2].draw(graphics, 214, 80, 19 + opponent.comboCount % 10);
          } else {
            banners[2].draw(graphics, 214, 80, 19 + opponent.comboCount % 10);
          }
        }
      }
    }

    banners[0].setClip(0, 0, 320, 240);
    if (player.hitFlash > 0) {
      banners[0].draw(graphics, 160, 120, 16);
    }

    if (opponent.hitFlash > 0) {
      banners[0].draw(graphics, 160, 120, 17);
    }

    // Clock digits unless the clock is off (clockSetting 2) or in modes 10 and 3, which show a
    // text label instead.
    if (clockSetting != 2 && gameMode != 10 && gameMode != 3) {
      banners[0].draw(graphics, 154, 32, timeLimit / 10);
      banners[0].draw(graphics, 164, 32, timeLimit % 10);
    } else if (gameMode == 10) {
      drawOutlinedText("\u6559\u5b66", 16777215, 18270, 160, 32, 33);
    } else {
      drawOutlinedText("\u65e0\u9650", 16777215, 18270, 160, 32, 33);
    }

    // This draws the bottom panel in mode 10 only when tutorialState is 0 and hasNetwork is set.
    if (gameMode == 10 && tutorialState == 0 && hasNetwork) {
      graphics.setClip(0, 220, 320, 20);
      graphics.setFont(uiFont);
      drawSoftKey(2, false);
    }

    graphics.setColor(8381434);
    graphics.setClip(0, 0, 320, 240);
    graphics.fillTriangle(12, 233, 2, 233, 8, 239);
    graphics.setColor(0);
  }

  /** Runs one loading step; returns 1 if the step exists, 0 otherwise. */
  private final int loadMenuAndIntroStep(int step) {
    switch (step) {
      case 0:
        // Loads tileset entry 0, clears the mode-0 progress and frees any fight.
        loadTilesetImage(0, 0, 0);
        this.opponentOrder = null;
        this.bonusIndex = 0;
        stopAllSound();
        this.releaseBattleAssets();
        return 1;
      case 1:
        this.restoreProgress();
        scrollX = scrollY = 0;
        return 1;
      case 2:
        // Fog images and the translucent strip for the menu fog.
        loadFogImages();
        clearFogBuffer();
        return 1;
      case 3:
        mainMenuLayer.load("/mainmenu");
        mainMenuLayer.selectVariant(0, 80);
        return 1;
      case 4:
        mainMenuSprites[0] = new Sprite(-1, -1, 1, 0, mainMenuLayer, true);
        mainMenuSprites[1] = new Sprite(-1, -1, 1, 1, mainMenuLayer, true);
        mainMenuSprites[2] = new Sprite(-1, -1, 1, 2, mainMenuLayer, true);
        mainMenuSprites[4] = new Sprite(-1, -1, 1, -1, mainMenuLayer, false);
        mainRenLayer0.load("/mainmenu_ren0");
        mainRenLayer0.selectVariant(0, 0);
        mainRenFrame0 = new Sprite(-1, -1, 38, 0, mainRenLayer0, true);
        mainRenLayer1.load("/mainmenu_ren1");
        mainRenLayer1.selectVariant(0, 0);
        mainRenFrame1 = new Sprite(-1, -1, 39, 0, mainRenLayer1, true);
        mainRenLayer2.load("/mainmenu_ren2");
        mainRenLayer2.selectVariant(0, 0);
        mainRenFrame2 = new Sprite(-1, -1, 40, 0, mainRenLayer2, true);
        mainRenLayer3.load("/mainmenu_ren3");
        mainRenLayer3.selectVariant(0, 0);
        mainRenFrame3 = new Sprite(-1, -1, 41, 0, mainRenLayer3, true);
        return 1;
      case 5:
        // Steps 5 to 7 build the two fighter sprites and the effect sprites that intro scene 4
        // uses.
        duelLayerA = new Layer();
        duelLayerA.load("/ShaoLin");
        duelLayerA.selectVariant(0, 40);
        return 1;
      case 6:
        duelSpriteA = new Sprite(-1, -1, 16, 21, duelLayerA, true);
        duelLayerB = new Layer();
        duelLayerB.load("/GaiBang");
        duelLayerB.selectVariant(0, 40);
        return 1;
      case 7:
        duelSpriteB = new Sprite(-1, -1, 20, 22, duelLayerB, true);
        effectSheet.load("/effect");
        effectSheet.selectVariant(0, 0);
        effectFrames[0] = new Sprite(-1, -1, 22, 6, effectSheet, true);
        effectFrames[1] = new Sprite(-1, -1, 22, 0, effectSheet, true);
        return 1;
      case 8:
        // Step 8 loads nothing; it gives the bar one more step.
        return 1;
      default:
        return 0;
    }
  }

  /**
   * This follows the same stepped loading as loadMenuAndIntroStep but stops after step 4, returning 0 for
   * any later step.
   */
  private final int loadMenuStep(int step) {
    switch (step) {
      case 0:
        pauseRow = 0;
        this.opponentOrder = null;
        this.bonusIndex = 0;
        stopAllSound();
        this.releaseBattleAssets();
        return 1;
      case 1:
        this.restoreProgress();
        scrollX = scrollY = 0;
        return 1;
      case 2:
        loadFogImages();
        clearFogBuffer();
        return 1;
      case 3:
        mainMenuLayer.load("/mainmenu");
        mainMenuLayer.selectVariant(0, 80);
        return 1;
      case 4:
        mainMenuSprites[0] = new Sprite(-1, -1, 1, 0, mainMenuLayer, true);
        mainMenuSprites[1] = new Sprite(-1, -1, 1, 1, mainMenuLayer, true);
        mainMenuSprites[2] = new Sprite(-1, -1, 1, 2, mainMenuLayer, true);
        mainMenuSprites[4] = new Sprite(-1, -1, 1, -1, mainMenuLayer, false);
        mainRenLayer0.load("/mainmenu_ren0");
        mainRenLayer0.selectVariant(0, 0);
        mainRenFrame0 = new Sprite(-1, -1, 38, 0, mainRenLayer0, true);
        mainRenLayer1.load("/mainmenu_ren1");
        mainRenLayer1.selectVariant(0, 0);
        mainRenFrame1 = new Sprite(-1, -1, 39, 0, mainRenLayer1, true);
        mainRenLayer2.load("/mainmenu_ren2");
        mainRenLayer2.selectVariant(0, 0);
        mainRenFrame2 = new Sprite(-1, -1, 40, 0, mainRenLayer2, true);
        mainRenLayer3.load("/mainmenu_ren3");
        mainRenLayer3.selectVariant(0, 0);
        mainRenFrame3 = new Sprite(-1, -1, 41, 0, mainRenLayer3, true);
        return 1;
      default:
        return 0;
    }
  }

  /**
   * Start-up loading, one step per frame in state 0: font metrics, glyph table, logo, UI arrow
   * sprites and glyph sheet. Returns 1 for steps 0 to 7 and -1 afterwards, which lets state 0 move
   * on once the logo has finished.
   */
  private final int loadSplashStep(int step) {
    switch (step) {
      case 0:
        // cachedImages must exist before the first loadPakImage call.
        cachedImages = new Image[1];
        // Size 8 is small; lineSpacing becomes the width of one sample
        // glyph plus 2 pixels of spacing.
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, 0, 8));
        lineSpacing = graphics.getFont().stringWidth("\u6676") + 2;
        return 1;
      case 1:
        loadStringTable();
        scrollX = scrollY = 0;
        return 1;
      case 2:
        logoLayer.load("/BJAlogo");
        logoLayer.selectVariant(0, 0);
        splashSprite = new Sprite(-1, -1, 0, 0, logoLayer, true);
        return 1;
      case 3:
        return 1;
      case 4:
        arrowSheet.load("/arrow");
        arrowSheet.selectVariant(0, 0);
        arrowFrames[0] = new Sprite(-1, -1, 2, 0, arrowSheet, true);
        arrowFrames[1] = new Sprite(-1, -1, 2, 1, arrowSheet, true);
        arrowFrames[5] = new Sprite(-1, -1, 2, 5, arrowSheet, true);
        arrowFrames[8] = new Sprite(-1, -1, 2, 8, arrowSheet, true);
        arrowFrames[7] = new Sprite(-1, -1, 2, 7, arrowSheet, true);
        arrowFrames[7] = new Sprite(-1, -1, 2, 7, arrowSheet, true);
        arrowFrames[9] = new Sprite(-1, -1, 2, 9, arrowSheet, true);
        arrowFrames[3] = new Sprite(-1, -1, 2, 3, arrowSheet, true);
        arrowFrames[4] = new Sprite(-1, -1, 2, 4, arrowSheet, true);
        arrowFrames[10] = new Sprite(-1, -1, 2, 10, arrowSheet, true);
        return 1;
      case 5:
        glyphLayer.load("/stringc");
        glyphLayer.selectVariant(0, 300);
        return 1;
      case 6:
        return 1;
      case 7:
        return 1;
      default:
        return -1;
    }
  }

  /**
   * Frees both fighters and the fight, select and effect sheets, including the select portraits;
   * the arrow, menu and glyph sheets stay.
   */
  private final void releaseBattleAssets() {
    player = null;
    opponent = null;
    interfaceSheet.release();
    bgSheet.release();
    fgSheet.release();
    decidingSheet.release();
    commonSheet.release();
    colorSheet.release();
    interfaceSheet.release();
    teachLayer.release();
    playerSheet.release();
    opponentSheet.release();
    effectSheet.release();
    this.releaseFactionSelect();
    System.gc();
  }

  /**
   * Releases and nulls each select portrait and its layer if present; repeated calls find them
   * null and skip them.
   */
  private final void releaseFactionSelect() {
    if (null != emeiLayer) {
      emeiLayer.release();
      emeiLayer = null;
    }

    if (null != emeiSelect) {
      emeiSelect.release();
      emeiSelect = null;
    }

    if (null != gaibangLayer) {
      gaibangLayer.release();
      gaibangLayer = null;
    }

    if (null != gaibangSelect) {
      gaibangSelect.release();
      gaibangSelect = null;
    }

    if (null != mingjiaoLayer) {
      mingjiaoLayer.release();
      mingjiaoLayer = null;
    }

    if (null != mingjiaoSelect) {
      mingjiaoSelect.release();
      mingjiaoSelect = null;
    }

    if (null != shaolinLayer) {
      shaolinLayer.release();
      shaolinLayer = null;
    }

    if (null != shaolinSelect) {
      shaolinSelect.release();
      shaolinSelect = null;
    }

    if (null != wudangLayer) {
      wudangLayer.release();
      wudangLayer = null;
    }

    if (null != wudangSelect) {
      wudangSelect.release();
      wudangSelect = null;
    }

    if (null != wuduLayer) {
      wuduLayer.release();
      wuduLayer = null;
    }

    if (null != wuduSelect) {
      wuduSelect.release();
      wuduSelect = null;
    }

    if (null != randomLayer) {
      randomLayer.release();
      randomLayer = null;
    }

    if (null != randomSelect) {
      randomSelect.release();
      randomSelect = null;
    }

    System.gc();
  }

  /**
   * Loads the glyph sheet and the message table of /Str_index: a short count, one length byte per
   * message, then each message's glyph indices as shorts.
   */
  static final void loadStringTable() {
    glyphLayer = new Layer();
    glyphLayer.load("/stringc");
    glyphLayer.selectVariant(0, 100);
    for (int i = 0; i < 64; ++i) {
      charIndex[i] = -1;
    }

    try {
      DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/Str_index"));
      strCount = stream.readShort();
      strLengths = new byte[strCount];
      strOffsets = new short[strCount];
      stream.readFully(strLengths);
      // Each string's start offset is the running sum of the preceding lengths.
      short total = 0;
      for (int i = 0; i < strCount; ++i) {
        strOffsets[i] = total;
        total += strLengths[i];
      }

      strData = new short[total];
      for (int i = 0; i < total; ++i) {
        strData[i] = stream.readShort();
      }

      stream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Paints frame glyph of the glyph sheet at (x, y).
   */
  static final void drawGlyph(Graphics g, int glyph, int x, int y) {
    glyphLayer.paint(g, glyph, x, y, 0);
  }

  /**
   * Draws a soft-key caption in the bottom 20-pixel strip: left at x 20 or right at x 305 as atlas
   * frame 37 + labelIndex, or as menuLabels text in state 34 or before the atlas exists.
   */
  private final void drawSoftKey(int labelIndex, boolean leftSide) {
    graphics.setClip(0, 220, 320, 20);
    graphics.setFont(uiFont);
    if (leftSide) {
      if (arrowFrames[7] != null && state != 34) {
        arrowFrames[7].draw(graphics, 0, 0, 43);
        arrowFrames[7].draw(graphics, 20, 230, 37 + labelIndex);
      } else {
        drawOutlinedText(this.menuLabels[labelIndex], 0, 5370096, 2, 238, 36);
      }
    } else if (arrowFrames[7] != null && state != 34) {
      arrowFrames[7].draw(graphics, 0, 0, 44);
      arrowFrames[7].draw(graphics, 305, 230, 37 + labelIndex);
    } else {
      drawOutlinedText(this.menuLabels[labelIndex], 0, 5370096, 318, 238, 40);
    }
  }

  /**
   * Draws text with a 1-pixel outline by stamping it in outlineColor at the eight neighbouring
   * offsets and then in textColor on top. It resets the clip to the full screen except in state
   * 33, where the purchase text box clip must stay, and leaves the colour at 0.
   */
  static final void drawOutlinedText(String text, int textColor, int outlineColor, int x, int y, int anchor) {

    graphics.setFont(uiFont);

    if (state != 33) {
      graphics.setClip(0, 0, 320, 240);
    }
    graphics.setColor(outlineColor);  // 描边颜色（如黑色、白色、红色等）
    graphics.drawString(text, x + 1, y + 1, anchor);  // 右下
    graphics.drawString(text, x + 1, y - 1, anchor);  // 右上
    graphics.drawString(text, x - 1, y + 1, anchor);  // 左下
    graphics.drawString(text, x - 1, y - 1, anchor);  // 左上
    graphics.drawString(text, x + 1, y, anchor);      // 右
    graphics.drawString(text, x - 1, y, anchor);      // 左
    graphics.drawString(text, x, y + 1, anchor);      // 下
    graphics.drawString(text, x, y - 1, anchor);      // 上
    graphics.setColor(textColor);  // 文字颜色（如白色、黄色等）
    graphics.drawString(text, x, y, anchor);          // 文字主体
    graphics.setColor(0);
  }

  /**
   * Loads mask sheet /pbg<paletteIndex> and merges mask image i into the target's image i + slot *
   * maskCount, so with 4 mask images and slot 2 images 8 to 11 are replaced. The mask layer is
   * released right after.
   */
  private final void applyPaletteMasks(Layer target, int paletteIndex) {
    this.paletteMaskLayer = new Layer();
    this.paletteMaskLayer.load("/pbg" + paletteIndex);
    this.paletteMaskLayer.selectVariant(0, 0);

    for (int i = 0; i < this.paletteMaskLayer.images.length; ++i) {
      int index = i + target.slot * this.paletteMaskLayer.images.length;
      target.images[index] = blendAlpha(target.images[index], this.paletteMaskLayer.images[i]);
    }

    this.paletteMaskLayer.release();
    this.paletteMaskLayer = null;
  }

  /** Uses the mask's low byte as alpha for the base image wherever it is non-zero. */
  private static final Image blendAlpha(Image base, Image mask) {
    int width = base.getWidth();
    int height = base.getHeight();
    int maskWidth = mask.getWidth();
    int maskHeight = mask.getHeight();
    int[] basePixels = extractPixels(base);
    int[] maskPixels = extractPixels(mask);
    if (maskPixels != null) {
      int count = maskWidth * maskHeight;

      for (int i = 0; i < count; ++i) {
        int alpha = maskPixels[i] & 255;
        if (alpha != 0) {
          basePixels[i] = alpha << 24 | basePixels[i] & 16777215;
        }
      }
    }

    return Image.createRGBImage(basePixels, width, height, true);
  }

  /**
   * Copies an image into a new ARGB array, rows of width ints one after another.
   */
  private static final int[] extractPixels(Image image) {
    int width = image.getWidth();
    int height = image.getHeight();
    int[] pixels = new int[width * height];
    image.getRGB(pixels, 0, width, 0, 0, width, height);
    return pixels;
  }

  /**
   * Moves and draws entity index of a fighter. scriptTicks -1 applies the motion function every
   * frame, 0 adds accel to vel and vel to pos, and a positive count applies the motion and
   * accumulates velocity for that many frames before falling to plain integration.
   */
  public final void updateEntity(Fighter fighter, int index) {
    // When followsFacing is 1, flipped is recomputed each frame from the sign of facing times dirX; a
    // product of 0 or less means flipped.
    if (fighter.followsFacing[index] == 1) {
      fighter.flipped[index] = fighter.facing * fighter.dirX[index] <= 0;
    }

    // A paused fighter still moves this element if movesWhilePaused is 1; drawing happens either way.
    if (fighter.pauseTimer <= 0 || fighter.movesWhilePaused[index] == 1) {
      switch (fighter.scriptTicks[index]) {
        case -1:
          fighter.applyMotion(fighter, fighter.pos, fighter.motionId[index], fighter.motionData[index * 2], fighter.motionData[index * 2 + 1], index * 2);
          break;
        case 0:
          fighter.vel[index * 2] += fighter.accel[index * 2];
          fighter.vel[index * 2 + 1] += fighter.accel[index * 2 + 1];
          // Horizontal velocity is multiplied by facing (+1 or -1).
          fighter.pos[index * 2] += fighter.vel[index * 2] * fighter.facing;
          fighter.pos[index * 2 + 1] += fighter.vel[index * 2 + 1];
          break;
        default:
          fighter.applyMotion(fighter, fighter.pos, fighter.motionId[index], fighter.motionData[index * 2], fighter.motionData[index * 2 + 1], index * 2);
          fighter.vel[index * 2] += fighter.accel[index * 2];
          fighter.vel[index * 2 + 1] += fighter.accel[index * 2 + 1];
          fighter.scriptTicks[index]--;
          break;
      }
    }

    this.drawAnimation(fighter.anims[index], fighter.pos[index * 2] + scrollX, fighter.pos[index * 2 + 1] + scrollY, fighter.flipped[index]);
  }

  /**
   * Advances and draws a fighter's two effect pools; a slot switches off when its sprite finishes.
   */
  public final void drawEffects(Fighter fighter) {
    graphics.setClip(0, 0, 320, 240);

    for (int i = 0; i < fighter.animActive.length; ++i) {
      if (fighter.animActive[i] != 0) {
        ++fighter.animTicks[i];
        this.drawAnimation(fighter.animSprites[i], fighter.animPos[i * 2] + scrollX, fighter.animPos[i * 2 + 1] + scrollY, fighter.animFlip[i]);
        if (fighter.animSprites[i].finished) {
          fighter.animActive[i] = 0;
        }
      }
    }

    for (int i = 0; i < fighter.fxActive.length; ++i) {
      if (fighter.fxActive[i] != 0) {
        ++fighter.fxTicks[i];
        this.drawAnimation(fighter.fxSprites[i], fighter.fxPos[i * 2] + scrollX, fighter.fxPos[i * 2 + 1] + scrollY, fighter.fxFlip[i]);
        if (fighter.fxSprites[i].finished) {
          fighter.fxActive[i] = 0;
        }
      }
    }
  }
    
    /**
     * Draws rainCount drops on a 320x240 screen and seeds 30 on the first call. rainX holds a
     * drop's x and rainY its y; both wrap, so a drop leaving one edge reappears at the other.
     */
    public static final void drawRain() {
        if (!rainSeeded) {
            for (int i = 0; i < 30; ++i) {
                rainX[i] = i * 8;
                // Drops start 8 px apart in x at random heights 0 to 237.
                rainY[i] = randomRange(0, 100) * 240 / 100;
                // Per-frame steps: 110 to 117 px down and 107 to 112 px left, so a drop crosses
                // the screen in about two frames.
                rainStepY[i] = (byte)(110 + randomRange(0, 8));
                rainStepX[i] = (byte)(107 + randomRange(0, 6));
                rainImageIndex[i] = randomRange(0, 3);
            }
            rainSeeded = true;
        }
        graphics.setColor(-2368549);
        for (int i = 0; i < rainCount; ++i) {
            rainY[i] += rainStepY[i];
            rainX[i] -= rainStepX[i];
            while (rainY[i] < 0) {
                rainY[i] += 240;
            }
            while (rainY[i] > 240) {
                rainY[i] -= 240;
            }
            while (rainX[i] > 320) {
                rainX[i] -= 320;
            }
            while (rainX[i] < 0) {
                rainX[i] += 320;
            }
            // result unused; only advances the random sequence
            randomRange(13, 23);
            switch (rainImageIndex[i]) {
                case 0: {
                    currentRainImage = rainImage0;
                    break;
                }
                case 1: {
                    currentRainImage = rainImage1;
                    break;
                }
                case 2: {
                    currentRainImage = rainImage2;
                    break;
                }
            }
            graphics.drawImage(currentRainImage, rainX[i], rainY[i], 0);
        }
        // Lightning: a white frame when randomRange returns 99, about one frame in a hundred.
        if (randomRange(0, 100) >= 99) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 320, 240);
        }
    }
    
    /**
     * Loads the three rain images; a failure is printed and leaves the rest null.
     */
    static final void loadRainImages() {
        try {
            rainImage0 = Image.createImage("/rain0.png");
            rainImage1 = Image.createImage("/rain1.png");
            rainImage2 = Image.createImage("/rain2.png");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Draws up to 50 fog puffs, only in slots below fogCount. A slot with fogActive 0 respawns at x
     * offset 320 with y from 10 to 199, speed 1 or 2 and image 0 to 2. Each respawn of slot 0 adds
     * 5 slots, and the loop caps them at 50.
     */
    public static final void drawFog() {
        for (int i = 0; i < 50; ++i) {
            if (i < fogCount) {
                if (fogActive[i] == 0) {
                    fogStartX[i] = 320;
                    fogStartY[i] = randomRange(10, 200);
                    fogSpeed[i] = randomRange(1, 3);
                    fogType[i] = 0;
                    fogImageIndex[i] = randomRange(0, 3);
                    fogActive[i] = 1;
                    if (i == 0 && fogCount < 50) {
                        fogCount += 5;
                    }
                }
                // fogStartX is the fixed start offset and fogOffsetX the distance moved. After a
                // reset fogOffsetX is 240, so the puff restarts at 560; at speed 2 it needs about 381
                // frames to pass -200.
                final int drawX = fogOffsetX[i] + fogStartX[i];
                final int drawY = fogOffsetY[i] + fogStartY[i];
                if (drawX < -200) {
                    fogOffsetX[i] = 240;
                    fogOffsetY[i] = 0;
                    fogActive[i] = 0;
                }
                if (fogActive[i] == 1) {
                    fogOffsetX[i] -= fogSpeed[i];
                }
                switch (fogImageIndex[i]) {
                    case 0: {
                        currentFogImage = fogImage0;
                        break;
                    }
                    case 1: {
                        currentFogImage = fogImage1;
                        break;
                    }
                    case 2: {
                        currentFogImage = fogImage2;
                        break;
                    }
                }
                graphics.drawImage(currentFogImage, drawX, drawY, 0);
            }
        }
    }
    
    public static final void clearFogBuffer() {
        for (int i = 0; i < fillBuffer.length; ++i) {
            fillBuffer[i] = 687207925;
        }
    }
    
    public static final void drawFogStrip(final int x, final int y, final int width, final int height) {
        for (int i = 0; i < height; i += 10) {
            graphics.drawRGB(fillBuffer, 0, width, x, y + i, width, 10, true);
        }
    }
    
    public static final void loadFogImages() {
        try {
            fogImage0 = Image.createImage("/fog0.png");
            fogImage1 = Image.createImage("/fog1.png");
            fogImage2 = Image.createImage("/fog2.png");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static final void drawFogLayer() {
        drawFog();
        drawFogStrip(0, 0, 320, 240);
    }
    
    /**
     * Handles only entries whose entityLayer equals drawLayers[layer]. ticksLeft -2 runs until its sprite
     * is done, -1 runs forever, 0 removes without drawing, and a positive count draws and counts
     * down.
     */
    public final void updateEntities(final Fighter fighter, final int layer) {
        graphics.setClip(0, 0, 320, 240);
        for (int i = 0; i < fighter.active.length; ++i) {
            if (fighter.active[i] != 0 && fighter.entityLayer[i] == GameCanvas.drawLayers[layer]) {
                fighter.age[i]++;
                switch (fighter.ticksLeft[i]) {
                    case -2: {
                        updateEntity(fighter, i);
                        if (fighter.anims[i].finished) {
                            fighter.active[i] = 0;
                            break;
                        }
                        break;
                    }
                    case -1: {
                        updateEntity(fighter, i);
                        break;
                    }
                    case 0: {
                        fighter.active[i] = 0;
                        break;
                    }
                    default: {
                        updateEntity(fighter, i);
                        fighter.ticksLeft[i]--;
                        break;
                    }
                }
                // With endsOnHurt set, the effect is removed whenever moveState is 1280 (hurt), after
                // it has drawn this frame.
                if (fighter.endsOnHurt[i] != 0 && fighter.moveState == 1280) {
                    fighter.active[i] = 0;
                }
            }
        }
        for (int j = 0; j < fighter.live.length; ++j) {
            if (fighter.live[j] != 0 && fighter.partLayer[j] == GameCanvas.drawLayers[layer]) {
                if (fighter.lifeTimer[j] == 0) {
                    if (fighter.partNextAnim[j] != -1) {
                        fighter.parts[j].setAnimation(fighter.partNextAnim[j]);
                    }
                    else {
                        fighter.live[j] = 0;
                        fighter.frames[j] = null;
                        fighter.palettes[j] = null;
                    }
                    fighter.velocity[j * 2] = 0;
                    fighter.velocity[j * 2 + 1] = 0;
                    fighter.acceleration[j * 2] = 0;
                    fighter.acceleration[j * 2 + 1] = 0;
                    fighter.lifeTimer[j]--;
                }
                else if (fighter.lifeTimer[j] > 0 && fighter.pauseTimer <= 0) {
                    // Only positive timers tick, and not while pauseTimer is positive; a timer
                    // below 0 stays there.
                    fighter.lifeTimer[j]--;
                }
                ++fighter.tickCount;
                fighter.partAge[j]++;
                drawAnimation(fighter.parts[j], fighter.position[j * 2] + GameCanvas.scrollX, fighter.position[j * 2 + 1] + GameCanvas.scrollY, fighter.partFlip[j]);
                if (fighter.partStun[j] <= 0 && fighter.pauseTimer <= 0) {
                    fighter.velocity[j * 2] += fighter.acceleration[j * 2];
                    fighter.velocity[j * 2 + 1] += fighter.acceleration[j * 2 + 1];
                    fighter.position[j * 2] += fighter.velocity[j * 2];
                    fighter.position[j * 2 + 1] += fighter.velocity[j * 2 + 1];
                }
                if (fighter.parts[j].finished || fighter.position[j * 2] + GameCanvas.scrollX > 320 + fighter.marginX[j] || fighter.position[j * 2] + GameCanvas.scrollX < -fighter.marginX[j] || fighter.position[j * 2 + 1] + GameCanvas.scrollY < -fighter.marginY[j] || fighter.position[j * 2 + 1] + GameCanvas.scrollY > 240 + fighter.marginY[j]) {
                    fighter.live[j] = 0;
                    fighter.frames[j] = null;
                    fighter.palettes[j] = null;
                }
            }
        }
    }
    
    /**
     * Returns a value in [min, max) when max > min, and max when both are equal. The >>> 1 clears the
     * sign bit so the remainder is never negative; randomRange(0, 3) gives 0, 1 or 2.
     */
    static final int randomRange(final int min, final int max) {
        if (max != min) {
            return min + (GameCanvas.random.nextInt() >>> 1) % (max - min);
        }
        return max;
    }
    
    public final void keyPressed(final int keyCode) {
        GameCanvas.keysPressed |= keyCodeToMask(keyCode);
    }
    
    public final void keyReleased(final int keyCode) {
        GameCanvas.keysReleased |= keyCodeToMask(keyCode);
    }
    
    // maps a device key code to its bit in the key state masks
    private static final int keyCodeToMask(final int keyCode) {
        switch (Math.abs(keyCode)) {
            case 1: {
                return 1;
            }
            case 2: {
                return 2;
            }
            case 3: {
                return 4;
            }
            case 4: {
                return 8;
            }
            case 5: {
                return 16;
            }
            case 21:
            case 6: {
                return 2097152;
            }
            case 22:
            case 7: {
                return 4194304;
            }
            case Canvas.KEY_NUM8:
            case 98: {
                return 32768;
            }
            case Canvas.KEY_NUM4:
            case 102: {
                return 2048;
            }
            case Canvas.KEY_NUM5:
            case 103: {
                return 4096;
            }
            case Canvas.KEY_NUM6:
            case 104: {
                return 8192;
            }
            case 106: {
                return 524288;
            }
            case Canvas.KEY_NUM0:
            case 109: {
                return 131072;
            }
            case Canvas.KEY_NUM9:
            case 110: {
                return 65536;
            }
            case Canvas.KEY_NUM1:
            case 114: {
                return 256;
            }
            case Canvas.KEY_NUM2:
            case 116: {
                return 512;
            }
            case 117: {
                return 262144;
            }
            case Canvas.KEY_NUM7:
            case 118: {
                return 16384;
            }
            case Canvas.KEY_NUM3:
            case 121: {
                return 1024;
            }
            default: {
                return 0;
            }
        }
    }
    
    protected final void pointerPressed(final int x, final int y) {
        if (y >= 0 && y <= 70) {
            if (x > 0 && x < 80) {
                GameCanvas.keysPressed |= keyCodeToMask(49);
            }
            if (x > 80 && x < 160) {
                GameCanvas.keysPressed |= keyCodeToMask(50);
            }
            if (x > 160 && x < 240) {
                GameCanvas.keysPressed |= keyCodeToMask(51);
            }
        }
        else if (y > 70 && y < 140) {
            if (x >= 0 && x < 80) {
                GameCanvas.keysPressed |= keyCodeToMask(52);
            }
            if (x >= 80 && x < 160) {
                GameCanvas.keysPressed |= keyCodeToMask(53);
            }
            if (x > 160 && x < 240) {
                GameCanvas.keysPressed |= keyCodeToMask(54);
            }
        }
        else if (y > 140 && y < 210) {
            if (x >= 0 && x < 80) {
                GameCanvas.keysPressed |= keyCodeToMask(55);
            }
            if (x >= 80 && x < 160) {
                GameCanvas.keysPressed |= keyCodeToMask(56);
            }
            if (x > 160 && x < 240) {
                GameCanvas.keysPressed |= keyCodeToMask(57);
            }
        }
        else {
            if (y > 210 && y < 320 && x >= 80 && x < 160) {
                GameCanvas.keysPressed |= keyCodeToMask(48);
                return;
            }
            if (y > 300 && y < 320) {
                if (x >= 0 && x < 50) {
                    GameCanvas.keysPressed |= keyCodeToMask(21);
                }
                if (x > 190 && x < 240) {
                    GameCanvas.keysPressed |= keyCodeToMask(22);
                }
            }
        }
    }
    
    protected final void pointerReleased(final int x, final int y) {
        GameCanvas.keysReleased |= keyCodeToMask(49);
        GameCanvas.keysReleased |= keyCodeToMask(50);
        GameCanvas.keysReleased |= keyCodeToMask(51);
        GameCanvas.keysReleased |= keyCodeToMask(52);
        GameCanvas.keysReleased |= keyCodeToMask(53);
        GameCanvas.keysReleased |= keyCodeToMask(54);
        GameCanvas.keysReleased |= keyCodeToMask(55);
        GameCanvas.keysReleased |= keyCodeToMask(56);
        GameCanvas.keysReleased |= keyCodeToMask(57);
        GameCanvas.keysReleased |= keyCodeToMask(21);
        GameCanvas.keysReleased |= keyCodeToMask(48);
        GameCanvas.keysReleased |= keyCodeToMask(22);
    }
    
    private static final void pollKeys() {
        GameCanvas.prevKeys = GameCanvas.keyState;
        GameCanvas.keyState &= ~GameCanvas.keysReleased;
        GameCanvas.keyState &= ~GameCanvas.keyTriggered;
        // keys both pressed and released since the last poll
        GameCanvas.keyTriggered = (GameCanvas.keysPressed & GameCanvas.keysReleased);
        GameCanvas.keyState |= GameCanvas.keysPressed;
        GameCanvas.keysPressed = 0;
        GameCanvas.keysReleased = 0;
    }
    
    static final void resetKeyState() {
        GameCanvas.keyState = 0;
        GameCanvas.prevKeys = 0;
        GameCanvas.keyTriggered = 0;
    }
    
    final void initResources() {
        try {
            final DataInputStream animStream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
            Sprite.frameRects = new short[42][];
            Sprite.partData = new short[42][];
            Sprite.extraData = new short[42][];
            Sprite.frameIndexTable = new short[42][];
            Sprite.animEntryIndex = new short[42][];
            Sprite.entryFrames = new byte[42][];
            Sprite.entryTicks = new byte[42][];
            Sprite.entryOffsets = new byte[42][];
            while (readAnimEntry(animStream)) {}
            animStream.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        this.loadAllMusic();
    }
    
    /**
     * Reads one record into slot setId of the Sprite tables. It returns false on id 255, an empty
     * stream or any exception, which ends the loop in initResources; an id of 42 or more throws
     * and so also ends loading.
     */
    public static final boolean readAnimEntry(final DataInputStream in) {
        try {
            if (in.available() > 0) {
                final int setId = readTyped(in, 3);
                if (setId == 255) {
                    return false;
                }
                final int rectCount = readTyped(in, 4);
                Sprite.frameRects[setId] = new short[5 * rectCount];
                for (int i = 0; i < 5 * rectCount; ++i) {
                    Sprite.frameRects[setId][i] = in.readShort();
                }
                final int frameCount = readTyped(in, 3);
                Sprite.frameIndexTable[setId] = new short[frameCount + 1];
                int partLength = 0;
                for (int j = 1; j <= frameCount; ++j) {
                    partLength += readTyped(in, 3) * 4;
                    Sprite.frameIndexTable[setId][j] = (short)partLength;
                }
                Sprite.partData[setId] = new short[partLength];
                for (int k = 0; k < partLength; ++k) {
                    Sprite.partData[setId][k] = in.readShort();
                }
                if (setId >= 16) {
                    Sprite.extraData[setId] = new short[12 * frameCount];
                    for (int l = 0; l < 12 * frameCount; ++l) {
                        Sprite.extraData[setId][l] = in.readShort();
                    }
                }
                else {
                    for (int skipped = 0; skipped < 12 * frameCount; ++skipped) {
                        in.readShort();
                    }
                }
                System.gc();
                final int animCount = readTyped(in, 3);
                Sprite.animEntryIndex[setId] = new short[animCount + 1];
                int entryCount = 0;
                for (int anim = 1; anim <= animCount; ++anim) {
                    // Running offsets as above but without the * 4. Counts 5 and 7 give {0, 5,
                    // 12}, so entryFrames and entryTicks get 12 bytes and entryOffsets gets 24.
                    entryCount += readTyped(in, 3);
                    Sprite.animEntryIndex[setId][anim] = (short)entryCount;
                }
                Sprite.entryFrames[setId] = readBytes(in, entryCount);
                Sprite.entryTicks[setId] = readBytes(in, entryCount);
                Sprite.entryOffsets[setId] = readBytes(in, entryCount << 1);
                // In state 13 this runs after every record, so a listed slot is cleared even when
                // this record has just filled it. Of slots 16 to 21 only the two in selected
                // are kept.
                if (GameCanvas.state == 13) {
                    Sprite.partData[0] = null;
                    Sprite.partData[1] = null;
                    Sprite.partData[23] = null;
                    Sprite.partData[24] = null;
                    Sprite.partData[25] = null;
                    Sprite.partData[26] = null;
                    Sprite.partData[27] = null;
                    Sprite.partData[28] = null;
                    Sprite.partData[29] = null;
                    Sprite.partData[36] = null;
                    Sprite.frameRects[0] = null;
                    Sprite.frameRects[23] = null;
                    Sprite.frameRects[24] = null;
                    Sprite.frameRects[25] = null;
                    Sprite.frameRects[26] = null;
                    Sprite.frameRects[27] = null;
                    Sprite.frameRects[28] = null;
                    Sprite.frameRects[29] = null;
                    Sprite.frameRects[5] = null;
                    for (int fighterSet = 16; fighterSet <= 21; ++fighterSet) {
                        if (16 + GameCanvas.selected[1] != fighterSet && 16 + GameCanvas.selected[0] != fighterSet) {
                            Sprite.partData[fighterSet] = null;
                            Sprite.frameRects[fighterSet] = null;
                        }
                    }
                }
                return true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return false;
    }
    
    public static final int readTyped(final DataInputStream in, final int type) {
        try {
            if (type == 0) {
                return in.readByte();
            }
            if (type == 1) {
                return in.readShort();
            }
            if (type == 2) {
                return in.readInt();
            }
            if (type == 3) {
                return in.readUnsignedByte();
            }
            return in.readUnsignedShort();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }
    
    public static final byte[] readBytes(final DataInputStream in, final int length) {
        final byte[] bytes = new byte[length];
        try {
            in.readFully(bytes);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return bytes;
    }
    
    public final void drawAnimation(final Sprite sprite, final int x, final int y) {
        this.drawAnimation(sprite, x, y, false, false);
    }
    
    public final void drawAnimation(final Sprite sprite, final int x, final int y, final boolean flip) {
        this.drawAnimation(sprite, x, y, flip, false);
    }
    
    public final void drawAnimation(final Sprite sprite, final int x, final int y, final boolean flip, final boolean unusedFlag) {
        sprite.setPos(x, y);
        sprite.update();
        sprite.draw(GameCanvas.graphics, unusedFlag, flip);
    }
    
    final int loadTilesetImage(final int entry, final int variant, final int imageSlot) {
        if (this.loadPakImage("/TILESET1.pak", 0, entry, variant, 0, imageSlot) == -1) {
            return -1;
        }
        if (GameCanvas.state == 19 || GameCanvas.state == 12 || GameCanvas.state == 13) {
            final int width = GameCanvas.tilesetImages[imageSlot].getWidth();
            final int height = GameCanvas.tilesetImages[imageSlot].getHeight();
            final int[] pixels = new int[width * height];
            GameCanvas.tilesetImages[imageSlot].getRGB(pixels, 0, width, 0, 0, width, height);
        }
        System.gc();
        return 1;
    }
    
    // opens a pak resource and skips forward to the start of the given entry
    static final void openPakEntry(final String pakName, final int entry) {
        try {
            GameCanvas.pakStream = pakName.getClass().getResourceAsStream(pakName);
            int headerSkip = 0;
            if (pakName != GameCanvas.cachedPakName) {
                GameCanvas.cachedPakName = pakName;
                GameCanvas.pakEntryCount = (0xFF & GameCanvas.pakStream.read()) | (0xFF & GameCanvas.pakStream.read()) << 8;
                GameCanvas.pakDataStart = 2 + (GameCanvas.pakEntryCount << 2);
                int i = 0;
                // For /SFX.pak the table is written from slot entry upward and the loop end moves up
                // by entry, so all offsets are still read while slots below entry keep their earlier
                // values.
                if (pakName.equals("/SFX.pak")) {
                    i = entry;
                    GameCanvas.pakEntryCount += entry;
                }
                while (i < GameCanvas.pakEntryCount) {
                    GameCanvas.pakOffsets[i] = (0xFF & GameCanvas.pakStream.read()) | (0xFF & GameCanvas.pakStream.read()) << 8 | ((0xFF & GameCanvas.pakStream.read()) << 16 | (0xFF & GameCanvas.pakStream.read()) << 24);
                    if (i != 0) {
                        GameCanvas.pakEntrySizes[i - 1] = GameCanvas.pakOffsets[i] - GameCanvas.pakOffsets[i - 1];
                    }
                    ++i;
                }
            }
            else {
                headerSkip = GameCanvas.pakDataStart;
            }
            int skip = headerSkip + GameCanvas.pakOffsets[entry];
            final byte[] scratch = new byte[1024];
            while (skip > 1024) {
                new DataInputStream(GameCanvas.pakStream).readFully(scratch, 0, 1024);
                skip -= 1024;
            }
            if (skip > 0) {
                new DataInputStream(GameCanvas.pakStream).readFully(scratch, 0, skip);
            }
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    static final void closePak() {
        try {
            GameCanvas.pakStream.close();
            GameCanvas.pakStream = null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        System.gc();
    }
    
    final int loadPakImage(final String pakName, int cacheSlot, final int entry, final int variant, final int unusedArg, final int imageSlot) {
        final byte[] data = new byte[51200];
        int headLength;
        int tailLength;
        int chunkLength;
        try {
            if (GameCanvas.cachedImages[cacheSlot] != null) {
                GameCanvas.cachedImages[cacheSlot] = null;
                System.gc();
            }
            openPakEntry(pakName, (entry >= 13) ? (entry - 13) : entry);
            headLength = (0xFF & GameCanvas.pakStream.read()) | (0xFF & GameCanvas.pakStream.read()) << 8;
            tailLength = (0xFF & GameCanvas.pakStream.read()) | (0xFF & GameCanvas.pakStream.read()) << 8;
            chunkLength = (0xFF & GameCanvas.pakStream.read()) | (0xFF & GameCanvas.pakStream.read()) << 8;
            if (GameCanvas.pakStream.read(data, 0, headLength) != headLength) {
                return -1;
            }
            // The tail is placed after room for one chunk, so the buffer ends up as head, chunk,
            // tail. headLength + chunkLength + tailLength must fit in 51200 bytes.
            if (GameCanvas.pakStream.read(data, headLength + chunkLength, tailLength) != tailLength) {
                return -1;
            }
            // A 2-byte variant count follows the tail; asking for a variant needs a count of at
            // least variant, otherwise -1.
            if (((0xFF & GameCanvas.pakStream.read()) | (0xFF & GameCanvas.pakStream.read()) << 8) < variant) {
                return -1;
            }
            if (variant != 0) {
                // Every variant is chunkLength bytes, so a variant starts variant * chunkLength bytes on.
                // Example: with 300-byte chunks, variant 2 skips 600 bytes.
                GameCanvas.pakStream.skip(variant * chunkLength);
            }
            if (GameCanvas.pakStream.read(data, headLength, chunkLength) != chunkLength) {
                return -1;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
        finally {
            closePak();
        }
        try {
            GameCanvas.tilesetImages[imageSlot] = Image.createImage(data, 0, headLength + chunkLength + tailLength);
        }
        catch (Exception ex2) {
            return -1;
        }
        System.gc();
        return 1;
    }
    
    static final void loadMusicData(final int track) {
        try {
            openPakEntry("/BGM.pak", track);
            // The size comes from pakEntrySizes, which holds a size only for entries followed by
            // another offset.
            final byte[] data = new byte[GameCanvas.pakEntrySizes[track]];
            new DataInputStream(GameCanvas.pakStream).readFully(data);
            GameCanvas.musicData[track] = data;
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            closePak();
        }
    }
    
    /**
     * Plays musicData[track] as MIDI with loopCount and volume, only while musicOn is set.
     * The volume control is fetched after realize and prefetch, because a Player exposes controls
     * only once realized. In MMAPI a loop count of -1 loops forever and 0 is rejected.
     */
    static final void playMidi(final int track, final int loopCount, final int volume) {
        if (!GameCanvas.musicOn) {
            return;
        }
        try {
            stopPlayers(true, false);
            if (GameCanvas.bgm != null) {
                GameCanvas.bgm.close();
            }
            final ByteArrayInputStream stream = new ByteArrayInputStream(GameCanvas.musicData[track]);
            GameCanvas.bgm = Manager.createPlayer(stream, "audio/midi");
            stream.close();
            System.gc();
            GameCanvas.bgm.realize();
            GameCanvas.bgm.prefetch();
            ((VolumeControl) GameCanvas.bgm.getControl("VolumeControl")).setLevel(volume);
            GameCanvas.bgm.setLoopCount(loopCount);
            GameCanvas.bgm.start();
            GameCanvas.midiId = track;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Only a STARTED player counts, so a paused or finished one is not playing. midi picks the
     * MIDI player, matched against midiId, or the sound player, matched against sfxId.
     */
    static final boolean isPlaying(final int id, final boolean midi) {
        boolean playing = false;
        if (GameCanvas.bgm != null && midi) {
            if (GameCanvas.bgm.getState() == Player.STARTED && GameCanvas.midiId == id) {
                playing = true;
            }
        }
        else if (GameCanvas.sfxPlayer != null && GameCanvas.sfxPlayer.getState() == Player.STARTED && !midi && GameCanvas.sfxId == id) {
            playing = true;
        }
        return playing;
    }
    
    static final void stopAllSound() {
        stopPlayers(true, true);
    }
    
    /**
     * With both flags, both players are stopped and closed unconditionally. midi alone closes the
     * MIDI player only when midiId is at most 8 and it is playing; sound alone closes the sound
     * player only when sfxId is at least 8 and it is playing. Each is stopped, deallocated, closed
     * and dropped, in that order.
     */
    static final void stopPlayers(final boolean midi, final boolean sound) {
        try {
            if (sound && midi) {
                if (GameCanvas.bgm != null) {
                    GameCanvas.bgm.stop();
                    GameCanvas.bgm.deallocate();
                    GameCanvas.bgm.close();
                    GameCanvas.bgm = null;
                }
                if (GameCanvas.sfxPlayer != null) {
                    GameCanvas.sfxPlayer.stop();
                    GameCanvas.sfxPlayer.deallocate();
                    GameCanvas.sfxPlayer.close();
                    GameCanvas.sfxPlayer = null;
                }
            }
            else if (midi) {
                if (GameCanvas.bgm != null && GameCanvas.midiId <= 8 && isPlaying(GameCanvas.midiId, true)) {
                    GameCanvas.bgm.stop();
                    GameCanvas.bgm.deallocate();
                    GameCanvas.bgm.close();
                    GameCanvas.bgm = null;
                }
            }
            else if (sound && GameCanvas.sfxPlayer != null && GameCanvas.sfxId >= 8 && isPlaying(GameCanvas.sfxId, false)) {
                GameCanvas.sfxPlayer.stop();
                GameCanvas.sfxPlayer.deallocate();
                GameCanvas.sfxPlayer.close();
                GameCanvas.sfxPlayer = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    final void loadAllMusic() {
        GameCanvas.musicData = new byte[19][];
        for (int i = 0; i < 19; ++i) {
            loadMusicData(i);
        }
    }
    
    /**
     * Only while sfxOn is set and for sound from 0 to 9: plays musicData[sound + 8], slots 8 to 17, as WAV,
     * replacing the current sound, with loopCount and volume.
     */
    static final void playSound(int sound, final int loopCount, final int volume, final int unusedArg) {
        if (GameCanvas.sfxOn && sound >= 0 && sound <= 9) {
            sound += 8;
            try {
                stopPlayers(false, true);
                if (GameCanvas.sfxPlayer != null) {
                    GameCanvas.sfxPlayer.close();
                }
                GameCanvas.sfxPlayer = Manager.createPlayer(new ByteArrayInputStream(GameCanvas.musicData[sound]), "audio/x-wav");
                System.gc();
                GameCanvas.sfxPlayer.realize();
                GameCanvas.sfxPlayer.prefetch();
                ((VolumeControl) GameCanvas.sfxPlayer.getControl("VolumeControl")).setLevel(volume);
                GameCanvas.sfxPlayer.setLoopCount(loopCount);
                GameCanvas.sfxPlayer.start();
                GameCanvas.sfxId = sound;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    static final void releaseMusic() {
        try {
            stopAllSound();
            for (int i = 0; i < 19; ++i) {
                GameCanvas.musicData[i] = null;
            }
            GameCanvas.musicData = null;
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Record layout: six setting bytes, the key table as big-endian ints,
    // four flags, sendNumber, runCount as a big-endian int, rewardCount.
    static final void saveProgress() {
        int index = 0;

        try {
            RecordStore save = RecordStore.openRecordStore("FTG6", true);
            saveBuffer[index++] = (byte)aiLevel;
            saveBuffer[index++] = (byte)clockSetting;
            saveBuffer[index++] = bonusFlag ? (byte)1 : (byte)0;
            saveBuffer[index++] = sfxOn ? (byte)1 : (byte)0;
            saveBuffer[index++] = musicOn ? (byte)1 : (byte)0;
            saveBuffer[index++] = gameOver ? (byte)1 : (byte)0;

            for(int i = 0; i < key.length; ++i) {
                for(int j = 0; j < 2; ++j) {
                    saveBuffer[index++] = (byte)(( key[i][j] >> 24 ) & 0xFF );
                    saveBuffer[index++] = (byte)(( key[i][j] >> 16 ) & 0xFF );
                    saveBuffer[index++] = (byte)(( key[i][j] >>  8 ) & 0xFF );
                    saveBuffer[index++] = (byte)(( key[i][j]       ) & 0xFF );
                }
            }

            saveBuffer[index++] = highScorePrompt ? (byte)1 : (byte)0;
            saveBuffer[index++] = modesUnlocked ? (byte)1 : (byte)0;
            saveBuffer[index++] = hasNetwork ? (byte)1 : (byte)0;
            saveBuffer[index++] = forceRestart ? (byte)1 : (byte)0;
            saveBuffer[index++] = sendNumber;
            saveBuffer[index++] = (byte)((runCount >> 24) & 255);
            saveBuffer[index++] = (byte)((runCount >> 16) & 255);
            saveBuffer[index++] = (byte)((runCount >> 8) & 255);
            saveBuffer[index++] = (byte)(runCount & 255);
            saveBuffer[index] = (byte) (rewardCount & 255);

            if(save.getNumRecords() == 0) {
                save.addRecord(saveBuffer, 0, saveBuffer.length);
            } else {
                save.setRecord(1, saveBuffer, 0, saveBuffer.length);
            }

            save.closeRecordStore();
        } catch (Exception objErr) {
            System.out.println("e" + objErr.toString());
        }

        System.gc();
    }

    final void restoreProgress() {
        int index = 0;
        byte[] data;

        try {
            RecordStore record = RecordStore.openRecordStore("FTG6", true);
            if(record.getNumRecords() == 0) {
                firstRun = true;
                return;
            }

            firstRun = false;
            data = record.getRecord(1);
            record.closeRecordStore();
            aiLevel = data[index++];
            clockSetting = data[index++];
            bonusFlag = data[index++] == 1;
            sfxOn = data[index++] == 1;
            musicOn = data[index++] == 1;
            gameOver = data[index++] == 1;

            for(int i = 0; i < key.length; ++i) {
                for(int j = 0; j < 2; ++j) {
                    key[i][j] = ( (data[index++] & 0xFF) << 24 ) |
                                ( (data[index++] & 0xFF) << 16 ) |
                                ( (data[index++] & 0xFF) <<  8 ) |
                                ( (data[index++] & 0xFF) <<  0 );
                }
            }

            highScorePrompt = data[index++] == 1;
            modesUnlocked = data[index++] == 1;
            hasNetwork = data[index++] == 1;
            forceRestart = data[index++] == 1;
            sendNumber = data[index++];
            runCount =
                  ((255 & data[index++]) << 24) | ((255 & data[index++]) << 16)
                | ((255 & data[index++]) << 8) | (255 & data[index++]);
            rewardCount = data[index];
        } catch(Exception objErr) {
            objErr.printStackTrace();
        }

        System.gc();
    }

    private static final void initShade(int color, int alphaIndex) {
        shadeBuffer = null;
        shadeBuffer = new int[7680];
        // alpha levels for the translucent overlay
        int[] alphas = new int[]{0, 117440512, 838860800, 1275068416, 1694498816, 2130706432, -1744830464, -1325400064};

        int i;
        for(i = 0; i < alphas.length; ++i) {
            alphas[i] = color | alphas[i];
        }

        for(i = 0; i < shadeBuffer.length; ++i) {
            shadeBuffer[i] = alphas[alphaIndex];
        }

    }

    public static final void drawShade(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);

        // covers the rectangle with the overlay in 24-pixel strips
        for(int row = y; row < y + height; row += 24) {
            graphics.drawRGB(shadeBuffer, 0, 320, x, row, width, Math.min(24, y + height - row), true);
        }


        if((state == 19 || state == 18) && width == 172) {
            optionSprite.draw(graphics, x, y, 27);
        }
    }

    public final void showNotify() {
        frameStartTime = System.currentTimeMillis();
        resetKeyState();
        if(state == 27 || state == 26) {
            CMIDlet.instance.notifyDestroyed();
        }

        if(state == 14 || state == 19) {
            System.gc();
            state = 19;
        } else if(state != 0 && state != 33) {
            cursor = 0;
            state = 24;
        }

        refreshScreen();
    }

    public final void refreshScreen() {
        if(paused) {
            paused = false;
        }
        repaint();
    }

    public final void pauseGame() {
        paused = true;
    }

    public final void hideNotify() {
        if(state != 24) {
            pausedState = state;
        }

        pauseGame();
        stopAllSound();
        resetKeyState();
    }

    public final void run() {
        while(true) {
            try {
                while(true) {
                    frameStartTime = System.currentTimeMillis();
                    if(!paused) {
                        repaint();
                        serviceRepaints();
                    }

                    while(System.currentTimeMillis() - frameStartTime < 50L) {
                        Thread.yield();
                    }
                }
            } catch (Exception paramErr) {
                paramErr.printStackTrace();
            }
        }
    }

    /** Sends text to the sms:// address through WMA; false when it cannot be sent. */
    static final boolean sendMessage(String text, String address) {
        try {
            MessageConnection connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            connection.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private final void drawAchievement() {
        renderScreen();
        switch(currentChar) {
        case 0:
            switch(duelMode) {
            case 1:
                lang = 1;
                break;
            case 2:
                if(sendNumber == 1) {
                    lang = 1;
                    currentChar = 6;
                }

                if(sms.getFeeMode() == 1) {
                    lang = 1;
                } else {
                    lang = 2;
                }
                break;
            case 3:
                lang = 1;
            }

            if((keyState & ~keysReleased & 32770) != 0) {
                switch(duelMode) {
                case 1:
                    if(duelFlag >= -220) {
                        duelFlag += -4;
                    }
                    break;
                case 2:
                    if(duelFlag >= -220) {
                        duelFlag += -4;
                    }
                    break;
                case 3:
                    if(duelFlag >= -150) {
                        duelFlag += -4;
                    }
                }
            } else if((keyState & ~keysReleased & 513) != 0 && duelFlag <= 0) {
                duelFlag += 4;
            }

            if((keyState & ~prevKeys & 2097152) != 0 && inputLocked) {
                currentChar = 2;
            } else if((keyState & ~prevKeys & 4194304) != 0) {
                inputLocked = false;
                switch(duelMode) {
                case 1:
                    loadTilesetImage(3, 0, 0);
                    playMidi(2, 99, 60);
                    state = 9;
                    break;
                case 2:
                    playMidi(stageMusic, 99, 60);
                    tilesetImages[0] = null;
                    state = 14;
                    break;
                case 3:
                    if(gameMode == 0) {
                        state = 3;
                    } else {
                        animTick3 = 0;
                        state = 20;
                    }
                }
            }
            break;
        case 2:
        case 6:
            inputLocked = false;
            if(sms.getFeeMode() == 1) {
                if(duelMode == 3) {
                    mm = sms.getDoFeeCode(1, 91)[0];
                    num = "sms://" + sms.getDoFeeCode(1, 91)[1];
                } else {
                    mm = sms.getDoFeeCode(duelMode, 91)[0];
                    num = "sms://" + sms.getDoFeeCode(duelMode, 91)[1];
                }
            } else {
                switch(duelMode) {
                case 1:
                   name = " 10 01 Z600";
                   break;
                case 2:
                   name = " 01 03 Z600";
                   break;
                case 3:
                   name = " 02 02 Z600";
                   break;
                } 

                String[] msg = null;
                msg = sms.requestSMS(2);
                mm = msg[0]+" 91 012 Z600 " + sms.getChannelFirst() + " " + sms.getChannelSecond() + " " + sms.getInterChannel() + " " + sms.getTerm() + " " + sms.getQQ() + name;
                num = "sms://" + msg[1];
            }

            if(currentChar == 6) {
                if((keyState & ~prevKeys & 2097152) != 0) {
                    currentChar = 3;
                } else if((keyState & ~prevKeys & 4194304) != 0) {
                    playMidi(stageMusic, 99, 60);
                    tilesetImages[0] = null;
                    state = 14;
                }
            } else {
                currentChar = 3;
            }
            break;
        case 3:
            if(!sendMessage(mm, num)) {
                currentChar = 5;
                break;
            }
            if(sms.getFeeMode() == 1) {
                currentChar = 4;
            } else if(sendNumber == 0) {
                sendNumber = 1;
                lang = 1;
                currentChar = 6;
            } else {
                sendNumber = 2;
                lang = 0;
                currentChar = 4;
            }

            saveProgress();
            break;
        case 4:
            switch(duelMode) {
            case 1:
                modesUnlocked = true;
                break;
            case 2:
                hasNetwork = true;
                break;
            case 3:
                forceRestart = true;
            }

            saveProgress();
            if((keyState & ~prevKeys & 2097152) != 0 || (keyState & ~prevKeys & 4194304) != 0) {
                currentChar = 0;
                switch(duelMode) {
                case 1:
                    playMidi(2, 99, 60);
                    loadTilesetImage(3, 0, 0);
                    state = 9;
                    animFrame = 0;
                    frameIndex = 0;
                    break;
                case 2:
                    playMidi(stageMusic, 99, 60);
                    tilesetImages[0] = null;
                    state = 14;
                    break;
                case 3:
                    tilesetImages[0] = null;
                    state = 16;
                default:
                }
            }
            break;
        case 5:
            if((keyState & ~prevKeys & 2097152) != 0 || (keyState & ~prevKeys & 4194304) != 0) {
                currentChar = 0;
                switch(duelMode) {
                case 1:
                    state = 6;
                    animFrame = 0;
                    frameIndex = 0;
                    break;
                case 2:
                    playMidi(stageMusic, 99, 60);
                    tilesetImages[0] = null;
                    state = 14;
                    break;
                case 3:
                    state = 3;
                }
            }
        }
    }
}
