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
 * Canvas that runs the whole game as one state machine keyed by `state`; each repaint draws and
 * advances exactly one frame. Most fields are static, so every screen shares the same sheets,
 * sprites and key state.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    CMIDlet midlet;
    public static QQSMS sms;

    static Graphics graphics = null;
    static short[][] defIndex = null;
    static int[][][] triggers = null;
    static int[][][] commonData = null;

    static Fighter battleMenu;
    static Fighter opponent;

    static int[] selected = new int[2];
    static Image[] optionImages = new Image[2];
    static int scrollX = 160;
    static int scrollY = 0;
    static int timeLimit = 60;
    static byte state = 0;
    static byte subState = 0;
    static String[] factionDirs = {"/ShaoLin", "/WuDang", "/EMei", "/MingJiao", "/GaiBang", "/WuDu"};
    static String[] madDirs = {"/Shaolin_Mad", "/Wudang_Mad", "/Emei_Mad", "/Mingjiao_Mad", "/Gaibang_Mad", "/Wudu_Mad"};
    static String[] selectColorDirs = {"/SelectColor_shaolin", "/SelectColor_Wudang", "/SelectColor_Emei", "/SelectColor_mingjiao",
            "/SelectColor_Gaibang", "/SelectColor_Wudu"};
    static long frameTime;
    long lastTick = 0L;
    static boolean tickFlag;
    static int gameMode;
    static boolean isLoading;
    static boolean soundOn;
    boolean needsRedraw = false;
    int faction = 0;
    int lastFaction = 0;
    int stageMusic = 0;
    int bonusIndex = 0;
    static int cycleLimit = 640;
    static Layer bodyAnim = new Layer();
    static Layer headAnim = new Layer();
    static Layer bundle = new Layer();
    static Sprite splashSprite;
    static Layer overlayLayer;
    static Sprite[] arrowFrames = new Sprite[11];
    static Layer backLoader = new Layer();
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
    static Layer decidingSheet = new Layer();
    static Sprite[] ballSprites = new Sprite[8];
    static Layer commonSheet = new Layer();
    static Layer colorSheet = new Layer();
    static Sprite[] colorFrames = new Sprite[3];
    static Layer flyAnim = new Layer();
    static Sprite[] banners = new Sprite[3];
    static Image backgroundImage;
    static Layer chargeAnim = new Layer();
    static Layer layerE = new Layer();
    static Sprite mainRenFrame0;
    static Layer comboAnim = new Layer();
    static Sprite comboFrame;
    static Layer finisherAnim = new Layer();
    static Sprite finisherFrame;
    static Layer introAnim = new Layer();
    static Sprite introFrame;
    static Layer selectLayer = new Layer();
    static Sprite optionSprite;
    static Layer bgSprites2 = new Layer();
    static Sprite[] bgSprites = new Sprite[1];
    static Layer fontSprites = new Layer();
    static Sprite[] fgSprites = new Sprite[1];
    static Layer teachLayer = new Layer();
    static Sprite[] selectFrames = new Sprite[11];
    static Layer effectBankSprites = new Layer();
    static Sprite[] effectFrames = new Sprite[2];
    static int animFrame;
    int cursor = 1;
    boolean busy = false;
    int hitCooldown = 0;
    int menuCounter = 0;
    static int bonusLevel;
    static int difficulty;
    int pageIndex;
    int pageOffset;
    int endY;
    int frameIndex;
    boolean animating;
    int cursorIndex;
    int levelIndex2;
    int waitTicks;
    Sprite[] slotSprites;
    Layer slotLayer;
    int[] particleX;
    int[] particleY;
    int lastAnimIndex;
    boolean confirmed;
    boolean cancelled;
    int[][] palettes;
    int[] colorValues;
    static int duelFlag;
    int barLength;
    int bgScroll2;
    int animX;
    int hitStreak;
    int cursorX2;
    int combo;
    int pressTick;
    int cameraX;
    int cameraY;
    int gaugeC;

    static Layer cutsceneAnim;

    static Font uiFont = Font.getFont(64, 0, 8);

    String[] menuLabels;

    static int[] partAtk = new int[30];

    public static Image logoImage;
    public static Image logoImage2;
    public static Image buttonImage;
    static int logoTicks;
    public static Image fogImage0;
    public static Image cursorImage;
    public static Image fogImage2;

    static int prevKeys;
    static int keyState;
    static int keyTriggered;
    static Player bgm;
    static Player sfxPlayer;
    static byte pendingStage;
    static boolean exiting;
    static String[] textLines;
    static String[] textItems;
    static String[][] textTable;
    static byte lang;
    static int cursorX = 0;
    static int levelIndex = 0;
    static boolean hudVisible = false;
    static Sprite banner;
    static int curStage;
    int elapsedTicks = 0;
    static int enemyCount;
    static int bossPhase;
    static boolean isBossFight;
    static boolean confirmed2;
    static boolean assetsLoaded;
    static boolean bossFlag;
    int holdTicks = 0;
    static int runCount;
    int frameLimit = 0;
    int counter = 0;
    int animTick3;
    static byte[] frameCounts;
    static short[] frameData;
    static short[] frameOffsets;
    static String[] infoLines = {"开启模式的购买说明"};
    static String[][] creditLines;
    static boolean gameOver;

   static int cursorY = 0;

   static int flashMode = 0;

   static int flashRed = 0;

   static int fadeStep = 0;

   static int flashBlue = 0;

   static int shakeAmount = 0;

   static int tutorialState;

   static int bannerIndex;

   int exitFlag = 1;

   static boolean hasSave;

   static int[] dirOffsets = {0, 1, 2};

   static boolean flashPhase;

   int hitFlash = 0;

   int deathTimer = 0;

   static int maxBars = 9;

   int currentPage = 0;

   Image[] pageImages = new Image[2];

   public static int gameSpeed;

   static boolean bonusFlag;

   int bgScroll = 0;

   static int duelMode;

   static int continues;

   static boolean hasNetwork;

   static boolean forceRestart;
    static boolean showMusicPopup;
    int[] opponentOrder = null;
    static Layer arrowLayer;
    static Sprite arrowSprite;
    static Layer bonusLayer;
    static Sprite nameSprite;
    static Sprite[] chargeFrames = new Sprite[5];
    boolean dialogOpen = false;
    int x0;
    int y0;
    int slideOffset;
    int startTime;
    static Layer introLayer = new Layer();
    static Sprite[] introSprites = new Sprite[3];
    static Layer duelLayerA;
    static Sprite duelSpriteA;
    static Layer duelLayerB;
    static Sprite duelSpriteB;
    static Layer splashLayer = new Layer();
    static Sprite titleSplash;
    int introStep;
    int stepTimer;
    boolean goNext;
    int menuIndex;
    /**
     * Role shown under the cursor, 0..6, where 6 is the random entry.
     */
    static int selectedRole;
    static String[] modeNames = {"模式一", "模式二", "模式三"};
    static boolean modesUnlocked;
  static Image[] cachedImages = null;
  static boolean unused;
  static Layer arrowSprites = new Layer();
  Layer dialogAnim;
  static boolean inputLocked;
  static short[] charIndex = new short[64];
  static short strCount;
  static String[] helpLines = {"正式版的购买说明"};
  static String[] labels = {"正式版的购买说明（第二条）"};
  static String[] failTexts = {"继续游戏的购买说明"};
  static byte sendNumber;
  static int currentChar;
    static InputStream pakStream;
    static Image currentRainImage;
    static int[] partHp = new int[30];
    static int[] partMax = new int[30];
    static byte[] partFlags = new byte[30];
    static byte[] partStates = new byte[30];
    static int maxLevel = 30;
    static boolean demoMode;
    public static Image rainImage2;
    static int fogCount = 5;
    static int[] enemyX = new int[50];
    static int[] enemyY = new int[50];
    static int[] enemyHp = new int[50];
    static int[] enemyState = new int[50];
    static int[] enemyType = new int[50];
    static int[] enemyTimer = new int[50];
    static int[] enemyDir = new int[50];
    static int[] enemyFlags = new int[50];
    private static int[] fillBuffer = new int[3200];
    static Random random = new Random();
    static int keysPressed;
    static int keysReleased;
    static String gameVersion;
    static int lastSavedSlot;
    static int[] itemIds = new int[20];
    static int pakDataStart;
    static int[] itemCounts = new int[19];
    static byte[][] musicData;
    static int bgmId;
    static int midiId;
    static boolean highScorePrompt;
    static int[][] key = new int[0][2];
    static int rewardCount;
    static byte[] buffer = new byte[16];
    static int[] m_nScoreBuf;
    static long m_nScoreTime;
    static String name;
    static String mm;
    static String num;

    public GameCanvas(CMIDlet midlet)
    {
        pageIndex = 0;
        pageOffset = 0;
        frameIndex = 0;
        animating = false;
        cursorIndex = 0;
        levelIndex2 = 0;
        waitTicks = 0;
        slotSprites = new Sprite[4];
        slotLayer = new Layer();
        particleX = new int[4];
        particleY = new int[4];
        lastAnimIndex = 0;
        confirmed = false;
        cancelled = false;
        palettes = new int[][] {
                {30, 30, 80},
                {50, 60, 40},
                {20, 80, 50},
                {80, 20, 50},
                {50, 50, 50},
                {40, 50, 60},
                {0, 0, 0},
        };
        colorValues = new int[3];
        hitStreak = 0;
        cursorX2 = 0;
        combo = 0;
        pressTick = 0;
        cameraX = 94;
        cameraY = 94;
        gaugeC = 94;

        menuLabels = new String[] {
                "确定", "返回", "跳过", "发送", "翻页", "免费下载", "退出"
        };

        this.midlet = midlet;
        sms = new QQSMS(this.midlet);
        setFullScreenMode(true);
        initResources();
        defIndex = DataLoader.readIndex("/HuaShanCommondefIndex.bin");
        triggers = DataLoader.readTriggers("/HuaShanCommontrigger.bin");
        commonData = DataLoader.readData("/HuaShanCommondata.bin");
        initScoreBoard(0, 5);
    }

    public final void paint(Graphics g)
    {
        if (exiting) return;
        // Stored statically so the draw helpers can reach the current Graphics without passing it;
        // it is valid only during this paint call.
        graphics = g;
        // Any exception is printed and the frame dropped, so one failing step does not stop later
        // repaints from running the state machine.
        try {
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
        pollKeys();

        // tickFlag is true on at most one frame per second. The gap must exceed 1000 ms, so at a
        // 1000 ms frame period it fires only every other frame.
        frameTime = System.currentTimeMillis();
        tickFlag = false;
        if (frameTime - lastTick > 1000L)
        {
            tickFlag = true;
            lastTick = frameTime;
        }

        // Player.REALIZED is 200. A failing start is ignored so that music trouble never blocks
        // drawing.
        try {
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

            // While checkSplash reports anything other than -1, only the frame counter advances
            // and the state cannot change.
            if (checkSplash(animFrame) != -1)
            {
                animFrame++;
                break;
            }

            // Continue after 20 frames once the splash animation has finished
            animFrame++;
            if (animFrame > 20 && splashSprite.finished)
            {
                state = 1;
                // Only state 0 draws splashSprite, so its sheet is freed as soon as the splash
                // ends and before later loading begins.
                bundle.release();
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
            if (hitCooldown >= cycleLimit)
            {
                // The choice is acted on only after the box has slid off, so the answer and the
                // slide-out finish before loading starts.
                updateAudio();
                if (soundOn)
                {
                    bonusLevel = 1;
                    difficulty = 0;
                }
                isLoading = (cursor == 0);  // cursor 0 = "yes" selected
                busy = false;
                // Resets the shared dialog fields so the next dialog opens centred on the second
                // option and slides in from the left edge.
                cursor = 1;
                hitCooldown = 0;
                animFrame = 0;
                saveProgress();
                state = 30;
            }
            break;

        case 2:
            drawIntro();
            break;

        case 3:
            engine(5);
            // Moves to state 4 on the first frame where checkPhase no longer reports 1; the
            // loading bar is drawn every frame until then.
            if (checkPhase(animFrame) != 1)
            {
                frameIndex = 0;
                playMidi(1, 99, 60);
                state = 4;
            }
            animFrame++;
            break;

        case 4:
            bgScroll2 = 0;
            barLength = 0;
            cursorIndex = 0;
            frameIndex = 0;
            animFrame = 0;
            loadTilesetImage(3, 0, 0);
            subState = 4;
            state = 5;
            break;

        case 5:
            drawLoading();
            break;

        // ==================== STEPWISE LOADING OF THE SELECT SCREEN ====================
        case 6:
            engine_bai(5);
            clearKeys();

            switch (animFrame)
            {
            case 0:
                // Mode 10 never reaches the select screen as itself; it is downgraded to mode 0
                // here.
                if (gameMode == 10)
                    gameMode = 0;
                scrollX = 0;
                scrollY = 0;
                barLength = -100;
                animX = -120;
                bgScroll2 = 0;
                endY = 0;

                // Release menu sprite resources
                chargeAnim.release();
                layerE.release();
                mainRenFrame0 = null;
                comboAnim.release();
                comboFrame = null;
                finisherAnim.release();
                finisherFrame = null;
                introAnim.release();
                introFrame = null;
                backLoader.release();
                loadingSprite = null;
                fogImage0 = null;
                cursorImage = null;
                fogImage2 = null;
                buttonImage = null;
                break;

            case 1:
                loadCharacterData();
                break;

            case 2:
                if (gameMode == 0)
                {
                    try {
                        DataInputStream dis = new DataInputStream
                            ("".getClass().getResourceAsStream("/anim.bin"));
                        while (readAnimEntry(dis)) {}
                        dis.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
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
                decidingSheet.load("/Deciding");
                decidingSheet.selectVariant(0, 0);
                ballSprites[0] = new Sprite(-1, -1, 4, 0, decidingSheet, true);
                ballSprites[1] = new Sprite(-1, -1, 4, 1, decidingSheet, true);
                ballSprites[4] = new Sprite(-1, -1, 4, 4, decidingSheet, true);
                ballSprites[2] = new Sprite(-1, -1, 4, 2, decidingSheet, true);
                ballSprites[3] = new Sprite(-1, -1, 4, 3, decidingSheet, true);
                ballSprites[5] = new Sprite(-1, -1, 4, 5, decidingSheet, true);
                ballSprites[6] = new Sprite(-1, -1, 4, 6, decidingSheet, true);
                ballSprites[2] = new Sprite(-1, -1, 4, -1, decidingSheet, true);

                colorSheet.load("/selectcolor");
                colorSheet.selectVariant(0, 15);
                colorFrames[1] = new Sprite(-1, -1, 5, 0, colorSheet, true);
                colorFrames[0] = new Sprite(-1, -1, 5, -1, colorSheet, false);
                colorFrames[2] = new Sprite(-1, -1, 5, 1, colorSheet, true);
                break;

            case 5:
                // animFrame is zeroed here, and the increment after the switch leaves it at 1 on
                // the first frame of state 7.
                frameIndex = 0;
                animFrame = 0;
                confirmed = false;
                cancelled = false;
                playMidi(2, 99, 60);
                state = 7;
                break;

            default:
                break;
            }
            animFrame++;
            break;

        case 7:
            drawPlayerPick();
            break;

        case 8:
            drawSelectFaction();
            break;

        case 9:
            drawHelpPage();
            break;

        // Falls through on purpose: a story intro frame also draws the story scene in the same
        // call.
        case 10:
            buildStoryIntro();
            // fall through

        case 11:
            buildStoryScene();
            break;

        case 12:
            drawPrepareBattle();
            break;

        case 13:
            drawBattleSetup();
            break;

        case 14:
            drawIntro2();
            break;

        case 15:
            drawHelpScreen();
            break;

        case 16:
            drawOptionMenu();
            break;

        case 17:
            selectLayer.load("/option");
            selectLayer.selectVariant(0, 9);
            optionSprite = new Sprite(-1, -1, 3, -1, selectLayer, true);
            // Unless subState is 19, the cached option image is dropped so that loadTilesetImage
            // rebuilds it. This is the one-time setup before the main menu; it falls through so
            // that the first menu frame is drawn in the same call.
            if (subState != 19)
                optionImages[0] = null;
            if (optionImages[0] == null)
                loadTilesetImage(2, 0, 0);
            drawOverlay(0, 1, 60, 5);
            state = 18;
            // fall through

        case 18:
            buildMainMenu();
            break;

        case 19:
            buildCharacterSelect();
            break;

        case 20:
            drawVictory();
            break;

        case 21:
            drawLoseScreen();
            break;

        case 23:
            drawQuitConfirm();
            break;

        // ==================== PAUSE: return to the pending state ====================
        case 24:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
            drawDialogBox();
            drawPanel(0, true);
            // Leaves the pause once the box has slid out, restoring pendingStage and restarting
            // the music that state uses. State 14 is not resumed directly; it continues as state
            // 19.
            if (hitCooldown >= cycleLimit)
            {
                busy = false;
                cursor = 1;
                hitCooldown = 0;
                frameIndex = 0;
                animFrame = 0;
                state = pendingStage;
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
                    // With subState 19 these states keep the current track rather than restarting
                    // music 1.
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
            // Mirrors state 3: the bar is shown until checkTimer stops reporting 1, then the intro
            // starts with music 0.
            engine(9);
            if (checkTimer(animFrame) != 1)
            {
                frameIndex = 0;
                playMidi(0, 99, 60);
                state = 2;
            }
            animFrame++;
            break;

        case 31:
            buildIntroScene2();
            drawDialogBox();
            // The info dialogs in 31 and 32 need hitCooldown strictly above cycleLimit, while
            // states 1 and 24 accept equality.
            if (hitCooldown > cycleLimit)
            {
                busy = false;
                cursor = 1;
                hitCooldown = 0;
                playMidi(1, 99, 60);
                state = 4;
            }
            break;

        case 32:
            drawSelectScreen();
            drawDialogBox();
            if (hitCooldown > cycleLimit)
            {
                busy = false;
                cursor = 1;
                hitCooldown = 0;
                state = 9;
            }
            break;

        case 33:
            drawAchievement();
            break;

        case 34:
        case 36:
            drawCutscene();
            break;

        case 35:
            drawEnding();
            break;

        default:
            break;
        }
    }

    private final void drawVictory()
    {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        graphics.setFont(uiFont);
        // Mode 1 shows how many stages were cleared and waits for a newly pressed 0x200000 key.
        // Mode 0 asks through the sliding dialog.
        if (gameMode == 1)
        {
            drawOutlinedText("您已成功闯过 " + bonusIndex + " 关", 0xffffff, 0x475e, 160, 120, 17);
            drawOutlinedText("按左软键返回主菜单", 0xffffff, 0x475e, 160, 236, 33);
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
            drawDialogBox();
            if (hitCooldown > cycleLimit)
            {
                busy = false;
                hitCooldown = 0;
                if (cursor == 0)
                {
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
     * Builds the battle one load step per call, then returns to state 16. needsRedraw is set by
     * drawPrepareBattle; the first call after it restarts at step 1 without clearing keys. Steps 9
     * to 13 only show progress so the bar can fill.
     */
    private final void drawBattleSetup()
    {
        if (!needsRedraw)
        {
            clearKeys();
            animFrame++;
        } else
        {
            animFrame = 1;
            needsRedraw = false;
        }
        switch (animFrame)
        {
        case 1:
            // One reroll makes repeating the previous stage less likely, but it can still repeat.
            faction = randomRange(0, 4);
            if (lastFaction == faction)
                faction = randomRange(0, 4);
            if (gameMode == 10)
                selected[1] = 0;
            battleMenu.target = null;
            break;

        case 2:
            if (gameMode == 0)
                battleMenu.stage = bonusIndex;
            break;

        case 3:
            if (gameMode == 10)
            {
                loadStringTable();
                teachLayer.load("/teach");
                teachLayer.selectVariant(0, 0);
                selectFrames[0] = new Sprite(-1, -1, 7, 0, teachLayer, true);
                selectFrames[1] = new Sprite(-1, -1, 7, 1, teachLayer, true);
                selectFrames[2] = new Sprite(-1, -1, 7, 2, teachLayer, true);
                selectFrames[3] = new Sprite(-1, -1, 7, 3, teachLayer, true);
                selectFrames[4] = new Sprite(-1, -1, 7, 4, teachLayer, true);
                selectFrames[5] = new Sprite(-1, -1, 7, 5, teachLayer, true);
                selectFrames[6] = new Sprite(-1, -1, 7, 6, teachLayer, true);
                selectFrames[7] = new Sprite(-1, -1, 7, 7, teachLayer, true);
                selectFrames[8] = new Sprite(-1, -1, 7, 8, teachLayer, true);
                selectFrames[9] = new Sprite(-1, -1, 7, 9, teachLayer, true);
                selectFrames[10] = new Sprite(-1, -1, 7, 10, teachLayer, true);
            }
            break;

        case 4:
            opponent = new Fighter(selected[1]);
            break;

        case 5:
            backgroundImage = null;
            backLoader.release();
            System.gc();
            break;

        case 6:
            headAnim = new Layer();
            headAnim.load(factionDirs[selected[1]]);
            // Boss round: stage 5 in mode 0, or every sixth stage in mode 1, for example stage 5
            // or 11, because (5 + 1) % 6 == 0. The same test picks the music when setup ends.
            if (gameMode == 0 && battleMenu.stage == 5 || gameMode == 1 && (battleMenu.stage + 1) % 6 == 0)
            {
                // The opponent's variant never equals the player's variant, which is cursorIndex.
                // Here the opponent takes 3 unless both share a faction and the player is on 3, in
                // which case it takes 2.
                if (cursorIndex == 1 || cursorIndex == 0 || cursorIndex == 2 || selected[0] != selected[1])
                    headAnim.selectVariant(3, 0);
                else
                    headAnim.selectVariant(2, 0);
                // The palette slot 16 + faction matches the sprite id selected[1] + 16 used on the
                // next line.
                loadPaletteFrames(headAnim, 16 + selected[1]);
                opponent.sprite = new Sprite(-1, -1, selected[1] + 16, 0, headAnim, true);
                opponent.loadData(madDirs[selected[1]]);
            } else
            {
                // When both share a faction, the opponent takes 1 unless the player is on 1, in
                // which case it takes 0. For example, cursorIndex 0 with the same faction gives
                // the opponent variant 1.
                if (cursorIndex == 1 || selected[0] != selected[1])
                    headAnim.selectVariant(0, 0);
                else
                    headAnim.selectVariant(1, 0);
                loadPaletteFrames(headAnim, 16 + selected[1]);
                opponent.sprite = new Sprite(-1, -1, selected[1] + 16, 0, headAnim, true);
                opponent.loadData(factionDirs[selected[1]]);
            }
            break;

        case 7:
            lastFaction = faction;
            levelIndex2 = randomRange(0, 4);
            // Only factions 0 to 3 have a stage. Any other value loads no background and leaves
            // stageMusic at its earlier value.
            switch (faction)
            {
            case 0:
                stageMusic = 5;
                bgSprites2.load("/HuaShan_NB");
                bgSprites2.selectVariant(levelIndex2, 0);
                bgSprites[0] = new Sprite(-1, -1, 8, 0, bgSprites2, true);
                fontSprites.load("/HuaShan_NF");
                fontSprites.selectVariant(levelIndex2, 0);
                fgSprites[0] = new Sprite(-1, -1, 9, 0, fontSprites, true);
                break;

            case 1:
                stageMusic = 3;
                bgSprites2.load("/Emeishan_NB");
                bgSprites2.selectVariant(levelIndex2, 0);
                bgSprites[0] = new Sprite(-1, -1, 12, 0, bgSprites2, true);
                fontSprites.load("/Emeishan_NF");
                fontSprites.selectVariant(levelIndex2, 0);
                fgSprites[0] = new Sprite(-1, -1, 13, 0, fontSprites, true);
                break;

            case 2:
                stageMusic = 4;
                bgSprites2.load("/ShaoLinSi_NB");
                bgSprites2.selectVariant(levelIndex2, 0);
                bgSprites[0] = new Sprite(-1, -1, 10, 0, bgSprites2, true);
                fontSprites.load("/ShaoLinSi_NF");
                fontSprites.selectVariant(levelIndex2, 0);
                fgSprites[0] = new Sprite(-1, -1, 11, 0, fontSprites, true);
                break;

            case 3:
                stageMusic = 5;
                bgSprites2.load("/ZhuLin_NB");
                bgSprites2.selectVariant(levelIndex2, 0);
                bgSprites[0] = new Sprite(-1, -1, 14, 0, bgSprites2, true);
                fontSprites.load("/ZhuLin_NF");
                fontSprites.selectVariant(levelIndex2, 0);
                fgSprites[0] = new Sprite(-1, -1, 15, 0, fontSprites, true);
                break;

            default:
                break;
            }
            break;

        case 8:
            // Variant 3 of a stage is the only one that needs the rain images.
            if (levelIndex2 == 3)
                loadRainImages();
            animating = false;
            cameraX = 94;
            break;

        default:
            break;
        }
        engine(14);
        if (animFrame > 13)
        {
            animFrame = 0;
            frameIndex = 0;
            optionImages[0] = null;
            clearAnimations();
            System.gc();
            decidingSheet.release();
            // ballSprites must hold at least 8 entries; all of them are cleared after
            // decidingSheet is released.
            for (int i1 = 0; i1 < 8; i1++)
                ballSprites[i1] = null;

            if (gameMode == 0 && battleMenu.stage == 5 || gameMode == 1 && (battleMenu.stage + 1) % 6 == 0)
                playMidi(2, 99, 60);
            else
                playMidi(stageMusic, 99, 60);
            state = 16;
        }
    }

    /**
     * Loads the player side on odd steps 1, 3, 5 and 7, then hands over to drawBattleSetup. Step 7
     * runs in the same call that moves to state 13, because the test below is animFrame > 6.
     */
    private final void drawPrepareBattle()
    {
        animFrame++;
        // Mode 10 always plays faction 3, whatever was picked.
        if (gameMode == 10)
            selected[0] = 3;
        switch (animFrame)
        {
        case 1:
            // Every menu and select resource is dropped before the fighter sheets load, so that
            // peak memory holds only one set.
            fogImage0 = null;
            cursorImage = null;
            fogImage2 = null;
            buttonImage = null;
            clearKeys();
            commonSheet.release();
            colorSheet.release();
            chargeAnim.release();
            layerE.release();
            mainRenFrame0 = null;
            comboAnim.release();
            comboFrame = null;
            finisherAnim.release();
            finisherFrame = null;
            introAnim.release();
            introFrame = null;
            cutsceneAnim.release();
            System.gc();
            break;

        case 3:
            bodyAnim = new Layer();
            bodyAnim.load(factionDirs[selected[0]]);
            bodyAnim.selectVariant(cursorIndex, 0);
            loadPaletteFrames(bodyAnim, 16 + selected[0]);
            battleMenu = new Fighter(selected[0]);
            // cursorIndex 2 and 3 are the alternate variants that use the madDirs data; 0 and 1
            // use the normal faction data.
            if (cursorIndex == 2 || cursorIndex == 3)
                battleMenu.loadData(madDirs[selected[0]]);
            else
                battleMenu.loadData(factionDirs[selected[0]]);
            battleMenu.sprite = new Sprite(-1, -1, selected[0] + 16, 0, bodyAnim, true);
            break;

        case 5:
            flyAnim.load("/interface");
            flyAnim.selectVariant(0, 0);
            loadPaletteFrames(flyAnim, 6);
            banners[0] = new Sprite(-1, -1, 6, -1, flyAnim, false);
            banners[1] = new Sprite(-1, -1, 6, -1, flyAnim, false);
            banners[1] = new Sprite(-1, -1, 6, 1, flyAnim, true);
            banners[2] = new Sprite(-1, -1, 6, 19, flyAnim, true);
            break;

        case 7:
            effectBankSprites.load("/effect");
            effectBankSprites.selectVariant(0, 0);
            loadPaletteFrames(effectBankSprites, 22);
            effectFrames[0] = new Sprite(-1, -1, 22, 6, effectBankSprites, true);
            effectFrames[1] = new Sprite(-1, -1, 22, 0, effectBankSprites, true);
            break;

        default:
            break;
        }
        // Set on every call so that drawBattleSetup starts from step 1 no matter where animFrame
        // ended here.
        needsRedraw = true;
        engine(14);
        if (animFrame > 6)
            state = 13;
    }

    /**
     * Shared yes/no and message box. hitCooldown is its x position and eases halfway toward 160
     * each frame, or toward 645 while busy so that it slides out. Integer halving stops short of
     * 160: from 0 it goes 80, 120, 140, 150, 155, 157, 158, 159 and stays at 159. From above 160
     * it settles at 161, so the text window is 158 to 162 rather than exactly 160. The callers'
     * cycleLimit test ends the dialog once the box has moved out.
     */
    private final void drawDialogBox()
    {
        graphics.setFont(uiFont);
        if (busy)
            hitCooldown += (640 - hitCooldown + 5) / 2;
        else
            hitCooldown += (160 - hitCooldown) / 2;
        arrowFrames[7].draw(graphics, hitCooldown, 118, 75);
        // Text and input only while the box rests in the centre
        if (hitCooldown < 158 || hitCooldown > 162)
            return;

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
        // Yes/no and the cursor appear only in question states; states 20, 24, 29, 31 and 32 just
        // show a message.
        if (state != 24 && state != 29 && state != 32 && state != 31 && state != 20)
        {
            drawOutlinedText("是", 0xffffff, 0, 160, 111, 17);
            drawOutlinedText("否", 0xffffff, 0, 160, 134, 17);
            drawAnimation(arrowFrames[1], 140, 200 + cursor * 22);
        }
        if (state != 29 && state != 1 && state != 32 && state != 31)
            drawPanel(0, true);
        // Any newly pressed key dismisses the message-only states 29, 31 and 32.
        if ((keyState & ~prevKeys) != 0 && (state == 29 || state == 32 || state == 31))
            busy = true;

        // keyState & ~prevKeys keeps only keys that went down this frame, so holding a key moves
        // the cursor once. The cursor is clamped to 0 and 1.
        if ((keyState & ~prevKeys & 0x201) != 0)
        {
            cursor = cursor - 1 > 0 ? cursor - 1 : 0;
            return;
        }
        if ((keyState & ~prevKeys & 0x8002) != 0)
        {
            cursor = cursor + 1 > 1 ? 1 : cursor + 1;
            return;
        }
        if ((keyState & ~prevKeys & 0x200000) != 0)
        {
            busy = true;
            return;
        }
        // In the pause (state 24) only the 0x200000 key closes the box; the 0x1010 keys do not.
        if ((keyState & ~prevKeys & 0x1010) != 0 && state != 24)
            busy = true;
    }

    /**
     * The choice is applied only after hitCooldown exceeds cycleLimit. cursor 0 quits to state 34
     * after dropping bgImage, input and music. Any other cursor stores the current state in
     * difficulty2 and returns to state 4 with music.
     */
    private final void drawQuitConfirm() {
        this.buildIntroScene2();
        graphics.setClip(0, 0, 320, 240);
        this.drawDialogBox();
        if (this.hitCooldown > cycleLimit) {
            this.busy = false;
            this.hitCooldown = 0;
            if (this.cursor == 0) {
                backgroundImage = null;
                GameCanvas.clearKeys();
                GameCanvas.releaseMusic();
                animTick3 = 0;
                state = 34;
            } else {
                subState = state;
                GameCanvas.playMidi(1, 99, 60);
                state = 4;
            }
            // cursor goes back to 1, so the dialog next opens on the non-quit choice.
            this.cursor = 1;
        }
    }

    /**
     * Stripes narrow one pixel per call until bgScroll2 reaches 0. Then three text lines rise one
     * pixel per call until barLength passes 240, and the screen moves to state 3.
     */
    private final void drawLoseScreen() {
        this.drawBackground();
        this.drawPanel(2, false);
        // Text is clipped to the top 210 rows. The clip is widened again before the stripes are
        // drawn.
        graphics.setClip(0, 0, 320, 210);
        ++this.barLength;
        if (this.bgScroll2 > 0) {
            --this.bgScroll2;
        } else {
            // bgScroll2 == 0 is seen only once, because it is set to -1 as a marker. barLength
            // restarts at 100, so the lines start at y 140, 160 and 180 and reach 241 after 141
            // more calls.
            if (this.bgScroll2 == 0) {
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
        for (int i = 0; i < 12; ++i) {
            // Twelve columns start at x 0, 20, ... 220, each filled bgScroll2 px wide. Once
            // bgScroll2 is -1 the width is negative and MIDP fillRect draws nothing.
            graphics.fillRect(i * 20, 0, this.bgScroll2, 240);
        }
        // A fresh press of 0x400000 skips the rest and goes to state 3 with the same resets as the
        // normal end.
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
        // enemyCount is the step number and bossPhase the sub-step inside it. Finishing a step
        // increments enemyCount and zeroes elapsedTicks and bossPhase, so the next step starts in
        // its entry branch.
        if (enemyCount == 0) {
            if (this.elapsedTicks >= 100) {
                isBossFight = false;
                this.drawFrames(3, true);
                this.drawAnimation(selectFrames[0], 160, 185);
                this.drawAnimation(selectFrames[6], 0, 0);
                if (bossPhase == 0 && battleMenu.posX > 160) {
                    isBossFight = true;
                    ++enemyCount;
                    this.elapsedTicks = 0;
                    bossPhase = 0;
                }
                // The decrement offsets one tick per call while this step waits for the player to
                // pass x 160.
                --this.elapsedTicks;
            } else if (this.elapsedTicks >= 70) {
                this.drawFrames(2, true);
            } else if (this.elapsedTicks >= 40) {
                this.drawFrames(1, true);
            } else if (this.bgScroll2 >= 120 && cursorX > 10) {
                bossPhase = 0;
                assetsLoaded = true;
                bossFlag = false;
                opponent.stance = 2;
                battleMenu.stance = 2;
                this.drawFrames(0, true);
            }
        } else if (enemyCount == 1) {
            if (this.elapsedTicks >= 0) {
                isBossFight = false;
                if (bossPhase == 0) {
                    this.drawAnimation(selectFrames[3], 0, 0);
                    this.drawFrames(5, true);
                }
                if (battleMenu.posY <= 135 && bossPhase != 2) {
                    confirmed2 = true;
                    this.drawAnimation(selectFrames[5], 0, 0);
                    this.drawFrames(7, true);
                    bossPhase = 1;
                    hudVisible = true;
                } else if (bossPhase == 2 && battleMenu.stateTimer >= 7) {
                    isBossFight = true;
                    ++enemyCount;
                    this.elapsedTicks = 0;
                    bossPhase = 0;
                }
                // Forcing a move always writes the same five fields. inputBuffer is cleared and
                // action and actionState are set together. stateTimer is zeroed so later
                // stateTimer checks count from the move's first frame, and moveCount is bumped.
                if (bossPhase == 1 && (keyState & ~prevKeys & 0x1000) != 0) {
                    confirmed2 = false;
                    hudVisible = false;
                    battleMenu.inputBuffer = 0;
                    battleMenu.actionState = 1200;
                    battleMenu.action = 1200;
                    battleMenu.stateTimer = 0;
                    ++battleMenu.moveCount;
                    bossPhase = 2;
                }
                --this.elapsedTicks;
            }
        } else if (enemyCount == 2) {
            // From step 2 on, the step body runs only while elapsedTicks is positive. At exactly
            // 0, right after the previous step reset it, only the entry flags are set.
            if (this.elapsedTicks > 0) {
                this.drawAnimation(selectFrames[5], 0, 0);
                this.drawFrames(9 + bossPhase, true);
                if (bossPhase == 0 && (keyState & ~prevKeys & 0x1000) != 0) {
                    isBossFight = true;
                    confirmed2 = false;
                    hudVisible = false;
                    battleMenu.inputBuffer = 0;
                    battleMenu.actionState = 1000;
                    battleMenu.action = 1000;
                    battleMenu.stateTimer = 0;
                    ++battleMenu.moveCount;
                    bossPhase = 1;
                } else if (bossPhase == 1 && (keyState & ~prevKeys & 0x1000) != 0 && battleMenu.stateTimer >= 6) {
                    isBossFight = true;
                    confirmed2 = false;
                    hudVisible = false;
                    battleMenu.inputBuffer = 0;
                    battleMenu.actionState = 1010;
                    battleMenu.action = 1010;
                    battleMenu.stateTimer = 0;
                    ++battleMenu.moveCount;
                    bossPhase = 2;
                } else if (bossPhase == 2 && (keyState & ~prevKeys & 0x1000) != 0 && battleMenu.stateTimer >= 6) {
                    isBossFight = true;
                    confirmed2 = false;
                    hudVisible = false;
                    battleMenu.inputBuffer = 0;
                    battleMenu.actionState = 1020;
                    battleMenu.action = 1020;
                    battleMenu.stateTimer = 0;
                    ++battleMenu.moveCount;
                    bossPhase = 3;
                } else if (bossPhase == 3 && battleMenu.stateTimer >= 6) {
                    ++enemyCount;
                    this.elapsedTicks = 0;
                    bossPhase = 0;
                } else if (battleMenu.stateTimer == 6) {
                    confirmed2 = true;
                    hudVisible = true;
                }
                --this.elapsedTicks;
            } else if (this.elapsedTicks == 0) {
                isBossFight = false;
                confirmed2 = true;
                hudVisible = true;
            }
        } else if (enemyCount == 3) {
            if (this.elapsedTicks > 0) {
                battleMenu.timeLimit = 1000;
                this.drawAnimation(selectFrames[9], 0, 0);
                this.drawFrames(18, true);
                // This press counts only while move 1020 from the previous step is still the
                // current action. The step ends when stateTimer equals 17.
                if ((keyState & ~prevKeys & 0x10000) != 0 && battleMenu.action == 1020) {
                    confirmed2 = false;
                    hudVisible = false;
                    battleMenu.inputBuffer = 0;
                    battleMenu.actionState = 4100;
                    battleMenu.action = 4100;
                    battleMenu.stateTimer = 0;
                    ++battleMenu.moveCount;
                    isBossFight = true;
                }
                if (battleMenu.stateTimer == 17) {
                    confirmed2 = true;
                    hudVisible = true;
                    ++enemyCount;
                    this.elapsedTicks = 0;
                }
                --this.elapsedTicks;
            } else if (this.elapsedTicks == 0) {
                isBossFight = false;
                confirmed2 = true;
                hudVisible = true;
            }
        } else if (enemyCount == 4) {
            if (this.elapsedTicks > 0) {
                battleMenu.timeLimit = 1000;
                this.drawAnimation(selectFrames[7], 0, 0);
                this.drawFrames(21, true);
                // Likewise 4200 only chains from 4100. The step ends once stateTimer is 8 with no
                // action running.
                if ((keyState & ~prevKeys & 0x4000) != 0 && battleMenu.action == 4100) {
                    confirmed2 = false;
                    hudVisible = false;
                    battleMenu.inputBuffer = 0;
                    battleMenu.actionState = 4200;
                    battleMenu.action = 4200;
                    battleMenu.stateTimer = 0;
                    ++battleMenu.moveCount;
                    isBossFight = true;
                }
                if (battleMenu.stateTimer == 8 && battleMenu.action == 0) {
                    confirmed2 = true;
                    hudVisible = true;
                    ++enemyCount;
                    this.elapsedTicks = 0;
                    bossPhase = 0;
                }
                --this.elapsedTicks;
            } else if (this.elapsedTicks == 0) {
                isBossFight = false;
            }
        } else if (enemyCount == 5) {
            if (this.elapsedTicks > 0) {
                if (bossPhase == 0) {
                    this.drawAnimation(selectFrames[3], 0, 0);
                    this.drawFrames(24, true);
                    // Move 41 can only start from actionState 0, and the sub-step advances on its
                    // frame 4.
                    if ((keyState & ~prevKeys & 0x400) != 0 && battleMenu.actionState == 0) {
                        isBossFight = true;
                        confirmed2 = false;
                        hudVisible = false;
                        battleMenu.inputBuffer = 0;
                        battleMenu.actionState = 41;
                        battleMenu.action = 41;
                        battleMenu.stateTimer = 0;
                        ++battleMenu.moveCount;
                    }
                    if (battleMenu.stateTimer == 4 && battleMenu.actionState == 41) {
                        isBossFight = false;
                        confirmed2 = true;
                        hudVisible = true;
                        ++bossPhase;
                    }
                } else if (bossPhase == 4) {
                    this.drawAnimation(selectFrames[8], 0, 0);
                    this.drawFrames(25, true);
                    // The final press must land after frame 10 of move 1252. The press check comes
                    // first, so a timely press wins over the stateTimer > 12 exit below.
                    if ((keyState & ~prevKeys & 0x8002) != 0 && battleMenu.stateTimer > 10 && battleMenu.actionState == 1252) {
                        isBossFight = true;
                        confirmed2 = false;
                        hudVisible = false;
                        battleMenu.inputBuffer = 0;
                        battleMenu.actionState = 1255;
                        battleMenu.action = 1255;
                        battleMenu.stateTimer = 0;
                        ++battleMenu.moveCount;
                    } else if (battleMenu.stateTimer > 12) {
                        isBossFight = false;
                        confirmed2 = true;
                        hudVisible = true;
                        ++enemyCount;
                        this.elapsedTicks = 0;
                        bossPhase = 0;
                    } else if (battleMenu.stateTimer > 10 && battleMenu.action == 1252) {
                        isBossFight = false;
                        confirmed2 = true;
                        hudVisible = true;
                    }
                } else {
                    this.drawAnimation(selectFrames[8], 0, 0);
                    this.drawFrames(25, true);
                    // Phases 1 to 3 chain moves 1250, 1251 and 1252 (1250 + bossPhase - 1). Phase
                    // 1 takes the press at any time, phase 2 needs stateTimer >= 4 and phase 3
                    // needs stateTimer > 10.
                    if ((keyState & ~prevKeys & 0x8002) != 0 && (battleMenu.stateTimer > 10 && bossPhase != 2 || battleMenu.stateTimer >= 4 && bossPhase == 2 || bossPhase == 1)) {
                        isBossFight = true;
                        confirmed2 = false;
                        hudVisible = false;
                        battleMenu.inputBuffer = 0;
                        battleMenu.actionState = 1250 + bossPhase - 1;
                        battleMenu.action = 1250 + bossPhase - 1;
                        battleMenu.stateTimer = 0;
                        ++battleMenu.moveCount;
                        ++bossPhase;
                    } else if (battleMenu.stateTimer >= 4 && battleMenu.actionState == 1250 || battleMenu.stateTimer > 10) {
                        isBossFight = false;
                        confirmed2 = true;
                        hudVisible = true;
                    }
                }
                --this.elapsedTicks;
            } else if (this.elapsedTicks == 0) {
                isBossFight = false;
            }
        } else if (enemyCount == 6) {
            if (this.elapsedTicks > 0) {
                // Energy is forced to 40 on every call while this step runs. The press starts move
                // 4900 and advances to step 7 in the same call.
                battleMenu.energy = 40;
                this.drawAnimation(selectFrames[8], 0, 0);
                this.drawFrames(26, true);
                if ((keyState & ~prevKeys & 0x8002) != 0) {
                    isBossFight = true;
                    confirmed2 = false;
                    hudVisible = false;
                    battleMenu.inputBuffer = 0;
                    battleMenu.actionState = 4900;
                    battleMenu.action = 4900;
                    battleMenu.stateTimer = 0;
                    ++battleMenu.moveCount;
                    ++enemyCount;
                    this.elapsedTicks = 0;
                }
                --this.elapsedTicks;
            } else if (this.elapsedTicks == 0) {
                isBossFight = false;
            }
        } else if (enemyCount == 7) {
            // From 210 ticks the fighters are held at x 170 and 246 and the step waits for key
            // 0x20000. The return skips the rest of this call after nextStage.
            if (this.elapsedTicks >= 210) {
                battleMenu.posX = 170;
                opponent.posX = 246;
                this.drawFrames(43, true);
                if ((keyState & ~prevKeys & 0x20000) != 0) {
                    this.saveProgress();
                    isBossFight = false;
                    ++enemyCount;
                    this.elapsedTicks = 0;
                    return;
                }
            } else if (this.elapsedTicks >= 180) {
                this.drawFrames(42, true);
            } else if (this.elapsedTicks >= 150) {
                this.drawFrames(41, true);
            } else if (this.elapsedTicks >= 120) {
                this.drawFrames(39, true);
            } else if (this.elapsedTicks >= 90) {
                this.drawFrames(38, true);
            } else if (this.elapsedTicks >= 60) {
                this.drawFrames(37, true);
            } else if (this.elapsedTicks >= 30) {
                this.drawFrames(36, true);
            }
        } else if (enemyCount == 8) {
            // Step 8 replays the taught sequence with no input: 41, 1200, 1000, 1010, 1020, 4100,
            // 4200, 41, 1250, 1251, 1252, 1255, 4900. Each move starts once the previous move's
            // stateTimer passes its threshold. Every branch returns, so at most one move starts
            // per call.
            if (this.elapsedTicks > 1) {
                if (bossPhase == 0) {
                    battleMenu.inputBuffer = 0;
                    battleMenu.actionState = 41;
                    battleMenu.action = 41;
                    battleMenu.stateTimer = 0;
                    ++battleMenu.moveCount;
                    ++bossPhase;
                    return;
                }
                if (bossPhase == 1 && battleMenu.stateTimer > 2) {
                    battleMenu.inputBuffer = 0;
                    battleMenu.actionState = 1200;
                    battleMenu.action = 1200;
                    battleMenu.stateTimer = 0;
                    ++battleMenu.moveCount;
                    ++bossPhase;
                    return;
                }
                if (bossPhase == 2 && battleMenu.actionState == 0) {
                    battleMenu.inputBuffer = 0;
                    battleMenu.actionState = 1000;
                    battleMenu.action = 1000;
                    battleMenu.stateTimer = 0;
                    ++battleMenu.moveCount;
                    ++bossPhase;
                    return;
                }
                if (bossPhase == 3 && battleMenu.stateTimer > 5) {
                    battleMenu.inputBuffer = 0;
                    battleMenu.actionState = 1010;
                    battleMenu.action = 1010;
                    battleMenu.stateTimer = 0;
                    ++battleMenu.moveCount;
                    ++bossPhase;
                    return;
                }
                if (bossPhase == 4 && battleMenu.stateTimer > 5) {
                    battleMenu.inputBuffer = 0;
                    battleMenu.actionState = 1020;
                    battleMenu.action = 1020;
                    battleMenu.stateTimer = 0;
                    ++battleMenu.moveCount;
                    ++bossPhase;
                    return;
                }
                if (bossPhase == 5 && battleMenu.stateTimer > 5) {
                    battleMenu.inputBuffer = 0;
                    battleMenu.actionState = 4100;
                    battleMenu.action = 4100;
                    battleMenu.stateTimer = 0;
                    ++battleMenu.moveCount;
                    ++bossPhase;
                    return;
                }
                if (bossPhase == 6 && battleMenu.stateTimer > 16) {
                    battleMenu.inputBuffer = 0;
                    battleMenu.actionState = 4200;
                    battleMenu.action = 4200;
                    battleMenu.stateTimer = 0;
                    ++battleMenu.moveCount;
                    ++bossPhase;
                    return;
                }
                if (bossPhase == 7 && battleMenu.stateTimer > 7 && battleMenu.action == 0) {
                    battleMenu.inputBuffer = 0;
                    battleMenu.actionState = 41;
                    battleMenu.action = 41;
                    battleMenu.stateTimer = 0;
                    ++battleMenu.moveCount;
                    ++bossPhase;
                    return;
                }
                if (bossPhase == 8 && battleMenu.stateTimer > 2) {
                    battleMenu.inputBuffer = 0;
                    battleMenu.actionState = 1250;
                    battleMenu.action = 1250;
                    battleMenu.stateTimer = 0;
                    ++battleMenu.moveCount;
                    ++bossPhase;
                    return;
                }
                if (bossPhase == 9 && battleMenu.stateTimer > 3) {
                    battleMenu.inputBuffer = 0;
                    battleMenu.actionState = 1251;
                    battleMenu.action = 1251;
                    battleMenu.stateTimer = 0;
                    ++battleMenu.moveCount;
                    ++bossPhase;
                    return;
                }
                if (bossPhase == 10 && battleMenu.stateTimer > 10) {
                    battleMenu.inputBuffer = 0;
                    battleMenu.actionState = 1252;
                    battleMenu.action = 1252;
                    battleMenu.stateTimer = 0;
                    ++battleMenu.moveCount;
                    ++bossPhase;
                    return;
                }
                if (bossPhase == 11 && battleMenu.stateTimer > 10) {
                    battleMenu.inputBuffer = 0;
                    battleMenu.actionState = 1255;
                    battleMenu.action = 1255;
                    battleMenu.stateTimer = 0;
                    ++battleMenu.moveCount;
                    ++bossPhase;
                    return;
                }
                if (bossPhase == 12 && battleMenu.stateTimer > 11) {
                    battleMenu.inputBuffer = 0;
                    battleMenu.actionState = 4900;
                    battleMenu.action = 4900;
                    battleMenu.stateTimer = 0;
                    ++battleMenu.moveCount;
                    ++bossPhase;
                    return;
                }
                if (bossPhase == 13 && battleMenu.action == 0) {
                    this.elapsedTicks = 0;
                    ++enemyCount;
                    isBossFight = true;
                    return;
                }
            } else if (this.elapsedTicks == 1) {
                confirmed2 = false;
                hudVisible = false;
                battleMenu.posX = 170;
                opponent.posX = 246;
                return;
            }
        } else if (enemyCount == 9) {
            // After 150 ticks the sequence leaves for state 6 with the animation counters zeroed.
            if (this.elapsedTicks >= 150) {
                state = 6;
                animFrame = 0;
                this.frameIndex = 0;
            } else if (this.elapsedTicks >= 120) {
                this.drawFrames(47, true);
            } else if (this.elapsedTicks >= 90) {
                this.drawFrames(46, true);
            } else if (this.elapsedTicks >= 60) {
                this.drawFrames(45, true);
            } else if (this.elapsedTicks >= 30) {
                this.drawFrames(44, true);
            }
        }
    }

    /**
     * Draws the arrow animation at y 75 and, after it finishes, message messageIndex as a row of
     * glyphs at y 67.
     */
    final void drawFrames(int messageIndex, boolean blink) {
        graphics.setColor(0);
        this.drawAnimation(arrowFrames[0], 0, 75);
        graphics.setClip(0, 0, 320, 240);
        // Text appears only once the arrow animation has finished playing.
        if (arrowFrames[0].finished) {
            if (isBossFight) {
                this.animTick3 = 1;
            } else {
                ++this.animTick3;
            }
            // With isBossFight set, animTick3 is pinned to 1 and the text shows every frame.
            // Otherwise it counts up and the text is skipped on every tenth tick (10, 20, ...),
            // which makes it blink briefly.
            if (this.animTick3 % 10 != 0) {
                // frameOffsets gives where message messageIndex starts in frameData, and
                // frameCounts gives how many glyph indices it has. Glyphs step 16 px right from x
                // 12, so a 10-glyph message spans x 12 to 156.
                for (int i = 0; i < frameCounts[messageIndex]; ++i) {
                    GameCanvas.drawIndexedText(graphics, frameData[frameOffsets[messageIndex] + i], 12 + i * 16, 67);
                }
            }
        }
    }

    /**
     * Sets up a new round and always ends in state 14. gameMode 10 skips audio, the run count and
     * nextStage, and starts the fighters at 134/246 instead of 184/296 (112 px apart either way).
     */
    private final void drawOptionMenu() {
        if (gameMode == 3) {
            hudVisible = false;
            levelIndex = 0;
            opponent.score = 0;
            battleMenu.score = 0;
            // The loop runs over hitFlags, and the other arrays are cleared only up to their own
            // lengths. delayTimers is cleared under the hitLog bound, so it must be at least as
            // long as hitLog.
            for (int i = 0; i < battleMenu.hitFlags.length; ++i) {
                if (i < battleMenu.hitLog.length) {
                    battleMenu.hitLog[i] = 0;
                    battleMenu.delayTimers[i] = 0;
                }
                if (i < battleMenu.extraFlags.length) {
                    battleMenu.extraFlags[i] = 0;
                }
                battleMenu.hitFlags[i] = 0;
            }
        }
        // Modes other than 1 and 3 start the player at 100 energy and mode 3 at 40. Mode 1 keeps
        // the player's current energy.
        if (gameMode != 1 && gameMode != 3) {
            battleMenu.energy = 100;
        } else if (gameMode == 3) {
            battleMenu.energy = 40;
        }
        if (gameMode == 0 && battleMenu.stage == 5 || gameMode == 1 && (battleMenu.stage + 1) % 6 == 0) {
            opponent.energy = 100;
        } else {
            opponent.energy = 100;
        }
        opponent.pauseFlags[9] = 0;
        opponent.pauseFlags[7] = 0;
        battleMenu.pauseFlags[7] = 0;
        this.lastTick = frameTime;
        scrollX = -80;
        scrollY = 0;
        // Each fighter links to the other as rival, and they face each other: player 1, opponent
        // -1.
        battleMenu.target = opponent;
        opponent.target = battleMenu;
        battleMenu.facing = 1;
        opponent.facing = -1;
        opponent.sideId = 2;
        opponent.stance = 1;
        battleMenu.stance = 1;
        battleMenu.attackPhase = 0;
        battleMenu.guardFlag = 0;
        battleMenu.hitStun = 0;
        battleMenu.roundWins = 0;
        opponent.attackPhase = 0;
        opponent.guardFlag = 0;
        opponent.hitStun = 0;
        opponent.roundWins = 0;
        opponent.actionState = 190;
        battleMenu.actionState = 190;
        if (gameMode != 10) {
            this.updateAudio();
            // runCount rises on every setup outside mode 10, and the third one sets gameOver.
            ++runCount;
            if (runCount > 2) {
                gameOver = true;
            }
            this.saveProgress();
            System.out.println(new StringBuffer().append("11111111a").append(runCount).toString());
        }
        if (gameMode == 10) {
            battleMenu.posX = 134;
            opponent.posX = 246;
        } else {
            battleMenu.posX = 184;
            opponent.posX = 296;
        }
        opponent.posY = 185;
        battleMenu.posY = 185;
        this.gaugeC = 94;
        this.cameraY = 94;
        this.cameraX = 94;
        timeLimit = difficulty > 0 ? 99 : 60;
        cursorX = 0;
        this.bgScroll2 = 0;
        opponent.stateTimer = 0;
        battleMenu.stateTimer = 0;
        isBossFight = true;
        assetsLoaded = false;
        bossFlag = false;
        this.holdTicks = 0;
        // Banner frame 3 marks modes 1 and 3. Otherwise rank 0 to 2 maps to frames 0 to 2, and
        // rank 3 or more leaves the frame unchanged.
        if (gameMode == 1 || gameMode == 3) {
            banners[1].setFrame(3);
        } else if (battleMenu.rank < 3) {
            banners[1].setFrame(battleMenu.rank);
        }
        state = 14;
    }

    /**
     * The option images 0 to 9 are loaded into frameSprite on first use and kept for later calls.
     */
    private final void drawHelpScreen() {
        if (optionSprite == null) {
            selectLayer.load("/option");
            selectLayer.selectVariant(0, 9);
            optionSprite = new Sprite(-1, -1, 3, -1, selectLayer, true);
        }
        // A difficulty2 of 19 gives a plain black screen. The exit key then returns to state 19
        // after System.gc() instead of state 4 with music.
        if (subState != 19) {
            this.drawBackground();
            optionSprite.draw(graphics, 160, 120, 2);
            graphics.setClip(0, 0, 320, 240);
            this.drawScoreBoard(62, 0, 198, 239);
        } else {
            graphics.setColor(0);
            graphics.setClip(0, 0, 320, 240);
            graphics.fillRect(0, 0, 320, 240);
        }
        // With frameLimit set, key 0x200000 pages forward. Past the last page counter wraps to 1,
        // so page 0 shows only on entry, except in gameMode 8 where it wraps to 0.
        if (this.frameLimit > 0) {
            if ((keyState & ~prevKeys & 0x200000) != 0) {
                ++this.counter;
                if (this.counter >= this.frameLimit) {
                    this.counter = 1;
                    if (gameMode == 8) {
                        this.counter = 0;
                    }
                }
            }
        } else {
            this.drawPanel(1, false);
        }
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
        if (gameMode == 7 || subState == 19) {
            // Page 0 draws the touch-zone grid: rows split at y 70, 140 and 210, columns at x 106
            // and 214, roughly thirds of 320.
            if (this.counter == 0) {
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
                for (int i = 0; i < textTable[this.counter].length; ++i) {
                    // Each line sits the uiFont height plus 2 px below the last, starting at y 5.
                    GameCanvas.drawOutlinedText(textTable[this.counter][i], 12253693, 18270, 160, 5 + i * (uiFont.getHeight() + 2), 17);
                }
            }
        } else if (gameMode == 8) {
            for (int i = 0; i < creditLines[this.counter].length; ++i) {
                GameCanvas.drawOutlinedText(creditLines[this.counter][i], 12253693, 18270, 160, 5 + i * (uiFont.getHeight() + 2), 17);
            }
        }
        graphics.setColor(16229385);
        arrowFrames[7].draw(graphics, 0, 0, 43);
        graphics.setClip(0, 0, 320, 240);
        graphics.fillTriangle(12, 225, 12, 236, 20, 231);
        this.drawPanel(1, false);
    }

   /**
    * Draws one fight frame and, unless state is 19, also advances both fighters, so in state 19
    * the scene freezes but keeps being drawn. The flash and shake counters also stop counting down
    * in state 19.
    */
   private final void renderFrame() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 240);

      if (flashPhase) {
         graphics.setClip(0, 0, 320, 240);

         // cursorX goes up once per tick in drawIntro2, so the flash alternates red and white
         // every tick.
         if (cursorX % 2 == 0) {
            graphics.setColor(248, 0, 0);
            graphics.fillRect(0, 0, 320, 240);
         } else {
            graphics.setColor(248, 248, 248);
            graphics.fillRect(0, 0, 320, 240);
         }
      } else {
         drawAnimation(bgSprites[0], 0, scrollY);
         drawAnimation(fgSprites[0], scrollX, scrollY);
      }

      graphics.setClip(0, 0, 320, 240);

      if (levelIndex2 == 3) {
         drawRain();
      }

      // Full-screen colour flash drawn behind the fighters
      if (cursorY > 0 && flashMode == 1) {
         graphics.setColor(flashRed, fadeStep, flashBlue);
         graphics.fillRect(0, 0, 320, 240);

         // cursorY is the flash's remaining tick count. It is not spent in state 19, so a flash in
         // progress holds until that state is left.
         if (state != 19) {
            cursorY--;
         }
      }

      if (battleMenu.action == 4900 || opponent.action == 4900) {
         graphics.setColor(17, 0, 102);
         graphics.fillRect(0, 0, 320, 240);
         drawAnimation(effectFrames[0], 0, 0);
         drawAnimation(effectFrames[0], 0, 200);
      }

      // Ground shadows under both fighters
      effectFrames[0].drawFrameFlipped(graphics, battleMenu.posX + scrollX, 185, 35, false, 5);
      effectFrames[0].drawFrameFlipped(graphics, opponent.posX + scrollX, 185, 35, false, 5);
      effectFrames[0].setClip(0, 0, 320, 240);

      battleMenu.effectCount = opponent.effectCount = 0;

      // Fighters are drawn in the order of dirOffsets. A fighter is drawn in the pass whose entry
      // equals its drawLayer, so an earlier entry ends up underneath. A drawLayer that matches no
      // entry is never drawn.
      for (int i = 0; i < dirOffsets.length; i++) {
         if (battleMenu.drawLayer == dirOffsets[i]) {
            drawAnimation(battleMenu.sprite, battleMenu.posX + scrollX, battleMenu.posY, battleMenu.facing < 0);

            if (bannerIndex == 1) {
               updateParticles();
            }
         }

         if (opponent.drawLayer == dirOffsets[i]) {
            drawAnimation(opponent.sprite, opponent.posX + scrollX, opponent.posY, opponent.facing < 0);
         }

         if (state != 19) {
            updateEntities(battleMenu, i);
            updateEntities(opponent, i);
         }
      }

      drawActors(battleMenu);
      drawActors(opponent);

      if (gameMode == 10 && state != 19) {
         runScriptedStage();
      }

      if (state != 19) {
         // A fighter in one of these frames is updated before the other one
         if (battleMenu.frameData[1] != 13824 && battleMenu.frameData[1] != 14080 && battleMenu.frameData[1] != 14336
               || opponent.frameData[1] != 13824 && opponent.frameData[1] != 14080 && opponent.frameData[1] != 14336) {
            // When both fighters are in one of these frames, neither is updated this tick. When
            // only the opponent is, it goes first and the player waits until the opponent's
            // grabTimer runs out. Otherwise the player goes first, and the opponent waits only
            // while the player is in such a frame with grabTimer above zero.
            if (opponent.frameData[1] != 13824 && opponent.frameData[1] != 14080 && opponent.frameData[1] != 14336) {
               battleMenu.updateState();
               battleMenu.updateFrame();

               if (battleMenu.frameData[1] != 13824 && battleMenu.frameData[1] != 14080 && battleMenu.frameData[1] != 14336
                     || battleMenu.grabTimer <= 0) {
                  opponent.updateState();
                  opponent.updateFrame();
               }
            } else {
               opponent.updateState();
               opponent.updateFrame();

               if (opponent.grabTimer <= 0) {
                  battleMenu.updateState();
                  battleMenu.updateFrame();
               }
            }
         }

         // idleTicks counts only while the fighter is neither stunned nor recovering and the HUD
         // is hidden. The round-end wait in drawIntro2 compares it against 40.
         if (battleMenu.stunTimer <= 0 && battleMenu.recoverTimer <= 0 && !hudVisible) {
            battleMenu.stateTimer++;
         }

         if (opponent.stunTimer <= 0 && opponent.recoverTimer <= 0 && !hudVisible) {
            opponent.stateTimer++;
         }
      }

      // Full-screen colour flash drawn over everything
      if (cursorY > 0 && flashMode == 0) {
         graphics.setClip(0, 0, 320, 240);
         graphics.setColor(flashRed, fadeStep, flashBlue);
         graphics.fillRect(0, 0, 320, 240);

         if (state != 19) {
            cursorY--;
         }
      }
   }

   /**
    * One fight tick. AI and hit resolution run before attachment and rendering, so positions are
    * final when drawn. The HUD, round banner and curtain are drawn after the scene, and keys are
    * read last.
    */
   private final void drawIntro2() {
      // The clock drops one per tick and stops at zero. It does not run at difficulty 2, in modes
      // 10 and 3, or once the player's round is over.
      if (tickFlag && assetsLoaded && difficulty != 2 && gameMode != 10 && gameMode != 3 && battleMenu.stance != 3) {
         timeLimit--;

         if (timeLimit <= 0) {
            timeLimit = 0;
         }
      }

      if (battleMenu.stance == 3 || opponent.stance == 3) {
         battleMenu.pauseFlags[21] = 0;
         opponent.pauseFlags[21] = 0;
         battleMenu.pauseFlags[9] = 0;
         opponent.pauseFlags[9] = 0;
      }

      if (!hudVisible) {
         battleMenu.think();
         opponent.think();
         battleMenu.resolveHits();

         // An attached fighter is pinned to its partner. The x offset is mirrored by the partner's
         // facing, so offset 20 with facing -1 places it 20 to the partner's left.
         if (battleMenu.attachTicks > 0) {
            battleMenu.posX = battleMenu.attachedTo.posX + (battleMenu.attachOffsetX * battleMenu.attachedTo.facing);
            battleMenu.posY = battleMenu.attachedTo.posY + battleMenu.attachOffsetY;
         }

         if (opponent.attachTicks > 0) {
            opponent.posX = opponent.attachedTo.posX + (opponent.attachOffsetX * opponent.attachedTo.facing);
            opponent.posY = opponent.attachedTo.posY + opponent.attachOffsetY;
         }
      }

      cursorX++;

      // Both freeze counters drop together while either is positive, so the one already at zero
      // goes negative. The test uses <= 0 for that reason.
      if (battleMenu.freezeTicks <= 0 && opponent.freezeTicks <= 0) {
         if (gameMode != 10) {
            hudVisible = false;
         }

         flashPhase = false;
      } else {
         battleMenu.freezeTicks--;
         opponent.freezeTicks--;
      }

      renderFrame();

      if (hasSave) {
         clearKeys();
         hasSave = false;
      }

      // Shake: scrollY is pushed by shakeAmount in alternating directions on even and odd ticks
      // for levelIndex ticks, then reset to 0 so no drift remains.
      if (levelIndex > 0) {
         if (cursorX % 2 == 0) {
            scrollY -= shakeAmount;
         } else {
            scrollY += shakeAmount;
         }

         levelIndex--;
      } else {
         scrollY = 0;
      }

      // Mode 10 keeps the opponent at full health every tick.
      if (gameMode == 10) {
         opponent.energy = opponent.maxHealth;
         gaugeC = 94;
         elapsedTicks++;
      }

      if (forceRestart) {
         battleMenu.power = battleMenu.maxPower;
      } else if (gameMode != 3 && bannerIndex == 1) {
         if (battleMenu.power < battleMenu.maxPower) {
            battleMenu.power = Math.min(battleMenu.maxPower, battleMenu.power + 10);
         }
      } else if (gameMode == 3) {
         battleMenu.pauseFlags[40] = 0;

         if (battleMenu.action == 4900 && battleMenu.stateTimer == 0) {
            battleMenu.specialTicks = 0;
         }

         animTick3++;

         // Every 20 ticks, if the opponent's health equals the value sampled 20 ticks earlier, it
         // is refilled. This check is skipped in moveState 1280.
         if (animTick3 % 20 == 0) {
            if (opponent.moveState != 1280) {
               if (opponent.energy == hitFlash) {
                  opponent.energy = opponent.maxHealth;
               }

               hitFlash = opponent.energy;
            }
         }

         // Every 35 ticks the same is done for the player's power.
         if (animTick3 % 35 == 0) {
            if (battleMenu.power == deathTimer) {
               battleMenu.power = battleMenu.maxPower;
            }

            deathTimer = battleMenu.power;
         }

         // In mode 3 the opponent's health is floored at 2, so it never reaches zero.
         if (opponent.energy <= 0) {
            opponent.energy = 2;
         }
      }

      drawGameHud();

      if (gameMode != 10) {
         if (battleMenu.stance == 3) {
            opponent.pauseFlags[9] = 0;
            isBossFight = true;

            // Banner choice: 7 when the player drew the round, 8 when the player lost and the
            // opponent leads, and 6 when the player has 2 wins. Animation 5 is used for any other
            // decided round, up to round 2.
            if (battleMenu.roundEndFlag == 1 && banners[1].animation == 3 && battleMenu.wins != 2 && opponent.wins != 2) {
               banners[1].setFrame(4);
            } else if (banners[1].finished) {
               if (battleMenu.drewRound == 1 && banners[1].animation != 7) {
                  banners[1].setFrame(7);
               } else if (battleMenu.lostRound == 1 && banners[1].animation != 8 && battleMenu.rank >= 2 && opponent.wins > battleMenu.wins) {
                  banners[1].setFrame(8);
               } else if (battleMenu.wonRound == 1 && banners[1].animation != 6 && battleMenu.rank >= 2 && battleMenu.wins == 2) {
                  banners[1].setFrame(6);
               } else if ((battleMenu.wonRound == 1 || battleMenu.lostRound == 1 || battleMenu.drewRound == 1) && banners[1].animation != 5 && battleMenu.rank <= 2
                     && battleMenu.wins != 2 && banners[1].animation != 7 && banners[1].animation != 6 && banners[1].animation != 8) {
                  banners[1].setFrame(5);
               }
            }

            drawAnimation(banners[1], 160, 120);

            if (banners[1].finished) {
               if (banners[1].animation == 5 || banners[1].animation == 6 || banners[1].animation == 8) {
                  if (battleMenu.wonRound == 1) {
                     // The winner's label is drawn at x 160 for the player or x 320 for the
                     // opponent, with frame 56 plus that side's spriteOffsets entry.
                     banners[1].draw(graphics, 160, 120, 56 + selected[0]);
                     banners[1].draw(graphics, 160, 120, 138);
                  } else if (opponent.wonRound == 1) {
                     banners[1].draw(graphics, 320, 120, 56 + selected[1]);
                     banners[1].draw(graphics, 320, 120, 138);
                  }
               }
            }
         } else if (bossFlag && battleMenu.action == 0 && bgScroll2 >= 120) {
            if (banners[1].finished && banners[1].animation == 3) {
               if (!hasNetwork && (keyState & ~prevKeys & 0x200000) != 0 && gameOver) {
                  confirmed2 = false;
                  hudVisible = false;
                  clearKeys();
                  exitFlag = 0;
                  bgScroll = 0;
                  arrowFrames[3].setFrame(3);
                  arrowFrames[4].setFrame(4);
                  System.gc();
                  state = 19;
               } else if (!hasNetwork && gameOver && (keyState & ~prevKeys) != 0 || !hasNetwork && isBossFight && gameOver) {
                  isBossFight = false;
                  duelMode = 2;
                  loadBuyImage();
                  duelFlag = 0;
                  clearKeys();
                  state = 33;
               } else if (!gameOver || hasNetwork) {
                  assetsLoaded = true;
                  isBossFight = false;
                  bossFlag = false;

                  if (gameMode != 3) {
                     if (gameMode == 4) {
                        // Starting stats[9] is bonusLevel * 25 plus 50 or 25. For example,
                        // bonusLevel 2 gives 100 or 75.
                        battleMenu.pauseFlags[9] = bonusLevel * 25 + 50;
                        opponent.pauseFlags[9] = bonusLevel * 25 + 50;
                     } else if (gameMode == 0 && battleMenu.stage == 5) {
                        opponent.pauseFlags[9] = bonusLevel * 25 + 50;
                     } else {
                        opponent.pauseFlags[9] = bonusLevel * 25 + 25;
                     }
                  }

                  if (bonusFlag) {
                     battleMenu.pauseFlags[7] = 1;
                  }

                  // Both fighters enter round state 2 with their round tick counts cleared.
                  battleMenu.stance = opponent.stance = 2;
                  battleMenu.roundTicks = opponent.roundTicks = 0;
               }
            } else if (banners[1].finished) {
               banners[1].setFrame(3);
            }

            drawAnimation(banners[1], 160, 120);
         }
      }

      graphics.setClip(0, 0, 320, 240);

      // Curtain opening at the start of a round
      if (bgScroll2 <= 120 && cursorX < 25) {
         bgScroll2 += 8;
         graphics.setColor(0);
         graphics.fillRect(0, 0, 320, 120 - bgScroll2);
         graphics.fillRect(0, 120 + bgScroll2, 320, 120 - bgScroll2);

         if (bgScroll2 >= 120) {
            animating = true;
         }
      } else {
         if (((banners[1].finished && banners[1].animation != 4) || gameMode == 10) && battleMenu.stance == 3) {
            holdTicks++;

            // The round-end screen is held until a fighter in action 180 has idled over 40 ticks,
            // or the opponent drew. In mode 4 either fighter idling over 40 ticks is enough, and
            // after 140 ticks it moves on regardless.
            if ((battleMenu.action == 180 && battleMenu.stateTimer > 40) || (opponent.action == 180 && opponent.stateTimer > 40) || opponent.drewRound == 1
                  || (gameMode == 4 && (battleMenu.stateTimer > 40 || opponent.stateTimer > 40)) || holdTicks > 140) {
               isBossFight = true;

               if (forceRestart) {
                  forceRestart = false;
                  saveProgress();
               }

               // Curtain closing once the round is decided
               if (bgScroll2 > 0) {
                  bgScroll2 -= 8;
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 320, 120 - bgScroll2);
                  graphics.fillRect(0, 120 + bgScroll2, 320, 120 - bgScroll2);
               } else {
                  graphics.fillRect(0, 0, 320, 240);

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
                        && (battleMenu.rank >= 2 && opponent.wins == 2 || battleMenu.rank >= 3 && opponent.wins > battleMenu.wins)
                        || gameMode == 1 && opponent.wins > battleMenu.wins) {
                     if (gameMode == 2 || gameMode == 4) {
                        animFrame = 0;
                        frameIndex = 0;
                        state = 3;
                     } else {
                        battleMenu.energy = battleMenu.maxHealth;

                        if (gameMode == 0) {
                           battleMenu.rank = 0;
                           battleMenu.wins = 0;
                           opponent.wins = 0;
                        } else {
                           battleMenu.rank--;
                           opponent.wins--;
                        }

                        if (gameOver && hasNetwork) {
                           duelMode = 3;
                           loadBuyImage();
                           duelFlag = 0;
                           clearKeys();
                           state = 33;
                        } else {
                           bonusIndex = battleMenu.stage;
                           loadCharacterData();
                           cursor = 0;
                           state = 20;
                        }
                     }
                  } else if ((gameMode == 0 || gameMode == 2 || gameMode == 4)
                        && (battleMenu.rank >= 2 && battleMenu.wins == 2 || battleMenu.rank >= 3 && battleMenu.wins >= opponent.wins)
                        || gameMode == 1 && battleMenu.wins >= opponent.wins) {
                     battleMenu.stage++;
                     bonusIndex = battleMenu.stage;
                     bgScroll2 = barLength = 0;

                     // && binds tighter than ||, so mode 4 always takes this branch whatever the
                     // stage index.
                     if (battleMenu.stage > 0 && gameMode == 2 || gameMode == 4) {
                        animFrame = frameIndex = 0;
                        state = 3;
                     } else if (battleMenu.stage > 5 && gameMode == 0) {
                        loadCharacterData();
                        loadStringTable();
                        scrollY = scrollX = 0;

                        if (continues != 0) {
                           continues--;
                           saveProgress();
                        }

                        loadTilesetImage(2, 0, 0);
                        state = 21;
                     } else {
                        // Stage sheets are released and the opponent is dropped before state 10
                        // picks the next opponent.
                        headAnim.release();
                        bgSprites2.release();
                        fontSprites.release();
                        commonSheet.release();
                        opponent = null;
                        System.gc();
                        battleMenu.rank = battleMenu.wins = 0;

                        if (gameMode != 1) {
                           battleMenu.power = 0;
                        }

                        animFrame = frameIndex = 0;
                        randomRange(0, 16);
                        state = 10;
                     }
                  } else {
                     state = 16;
                  }
               }
            }
         }
      }

      // Keys pressed this frame that were not held in the previous one
      if ((keyState & ~prevKeys & 0x200000) != 0) {
         // Pausing is only possible once the curtain is fully open and the round is in progress.
         // The return skips the rest of this tick.
         if (bgScroll2 > 120 && battleMenu.stance == 2) {
            confirmed2 = false;
            hudVisible = false;
            clearKeys();
            exitFlag = 0;
            bgScroll = 0;
            arrowFrames[3].setFrame(3);
            arrowFrames[4].setFrame(4);
            System.gc();
            state = 19;

            return;
         }
      } else if ((keyState & ~prevKeys & 0x400000) != 0 && gameMode == 10 && tutorialState == 0 && hasNetwork) {
         bossPhase = elapsedTicks = 0;
         hudVisible = false;
         confirmed2 = false;
         gameMode = 0;
         state = 6;
         frameIndex = animFrame = 0;
      }
   }

   /**
    * Menu cursor. Up from 0 wraps to maxBars and down from maxBars wraps to 0. Item 11 is
    * reachable only when maxBars is at least 11, and item 10 does nothing.
    */
   private final void drawLoading() {
      buildIntroScene2();

      if ((keyState & ~prevKeys & 0x804) != 0) {
         if (animFrame > 0) {
            animFrame--;
         } else {
            animFrame--;

            if (animFrame < 0) {
               animFrame = maxBars;
            }
         }
      } else if ((keyState & ~prevKeys & 0x2008) != 0) {
         if (animFrame < maxBars) {
            animFrame++;
         } else {
            animFrame++;

            if (animFrame > maxBars) {
               animFrame = 0;
            }
         }
      } else if ((keyState & ~prevKeys & 0x201010) != 0) {
         if (animFrame == 0) {
            animFrame = 0;
            enemyCount = elapsedTicks = 0;
            tutorialState = 0;
            gameMode = 10;
            state = 12;

            return;
         }

         // Without a network, items 1 to 4 all go to state 31 instead of starting a mode.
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
            exitFlag = 0;
            state = 17;
            return;
         } else if (animFrame == 7) {
            getMsg(0, 5);
            counter = 1;
            frameLimit = textTable.length;
            gameMode = 7;

            if (subState != 19) {
               loadTilesetImage(2, 0, 0);
            }

            state = 15;
            return;
         } else if (animFrame == 8) {
            getMsg(0, 5);
            counter = 0;
            frameLimit = creditLines.length;
            gameMode = 8;
            loadTilesetImage(2, 0, 0);
            state = 15;
            return;
         } else if (animFrame == 9) {
            cursor = 1;
            // difficulty2 keeps the state to return to. Item 7 also reads it to skip reloading the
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
                c = in.read();
                if (c == '\n' || c == -1)
                {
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
        if (page.size() > 0)
            pages.addElement(page);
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

   private final void loadBuyImage() {
      // Cleared first so a failed load leaves null rather than the previous image.
      optionImages[0] = null;

      try {
         optionImages[0] = Image.createImage("/buy");
      } catch (Exception ex) {
      }
   }

   private final void drawEnding() {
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
         // The lines are spaced curStage pixels apart.
         graphics.drawString(lines[i], 160, 60 + (i * curStage), 17);
      }

      String url = CMIDlet.instance.getAppProperty("GameCenterUrl");

      // After confirming, the app exits even if the platform request threw.
      if ((keyState & ~prevKeys & 0x200000) != 0) {
         try {
            CMIDlet.instance.platformRequest(url);
         } catch (Exception ex) {
            ex.printStackTrace();
         }

         CMIDlet.instance.notifyDestroyed();
      }

      // Back returns to state 4 and restarts the music.
      if ((keyState & ~prevKeys & 0x400000) != 0) {
         playMidi(1, 99, 60);
         state = 4;
      }

      drawPanel(0, true);
      drawPanel(1, false);
   }

   private final void drawCutscene() {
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
      drawScrollingText(graphics, descriptions[currentPage], 0, 140, -40, 160, 20, true);

      graphics.setClip(0, 0, 320, 240);

      for (int i = 0; i < 1; i++) {
         if (currentPage != i && pageImages[i] != null) {
            pageImages[i] = null;
         }
      }

      try {
         if (pageImages[currentPage] == null) {
            // Images are named /GAME plus the page number, so page 0 loads /GAME0.
            pageImages[currentPage] = Image.createImage("/GAME" + currentPage);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      graphics.drawImage(pageImages[currentPage], 160, 87, 3);

      graphics.setColor(0xff0000);
      graphics.drawString(titles[currentPage], 160, 0, 17);

      drawPanel(5, true);
      drawPanel(6, false);

      if ((keyState & ~prevKeys & 0x200000) != 0) {
         // The property key is Tj plus page number plus one plus Url, so page 0 reads Tj1Url.
         String url = CMIDlet.instance.getAppProperty("Tj" + (currentPage + 1) + "Url");

         try {
            CMIDlet.instance.platformRequest(url);
         } catch (Exception ex) {
            ex.printStackTrace();
         }

         CMIDlet.instance.notifyDestroyed();
      }

      if ((keyState & ~prevKeys & 0x400000) != 0) {
         // Back from state 34 quits the app. From any other state it frees the page image and
         // returns to state 5.
         if (state == 34) {
            CMIDlet.instance.notifyDestroyed();
         } else {
            pageImages[currentPage] = null;
            state = 5;
         }
      }
   }

   // Draws text wrapped into fixed-width lines, scrolling it upward when it does not fit
   private static final void drawScrollingText(Graphics graphics, String text, int color, int offsetY, int left, int right, int anchor, boolean showText) {
      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, 0, 8));

      // Line height is one wide glyph's width plus 3 pixels.
      short charHeight = (short) (graphics.getFont().stringWidth("晶") + 3);
      // Characters per line. right - left must be at least charHeight - 1, or the divisions below
      // are by zero. With a glyph 12 wide, charHeight is 15, and left -40, right 160 give 200 / 14
      // = 14 characters.
      short linesPerColumn = (short) ((right - left) / (charHeight - 1));
      int totalLength = text.length();
      // Count of full lines only. The remainder is drawn after the loop, so 50 characters at 14
      // per line give 3 full lines plus 8.
      short numColumns = (short) (totalLength / linesPerColumn);
      graphics.setColor(color);

      // Midpoint of left and right, such as 60 for -40 and 160.
      int centerOffset = (right + left) >> 1;
      boolean needsScrolling = (240 - charHeight < (numColumns * charHeight)) || showText;

      // gameSpeed is the shared scroll offset, moving up 2 pixels per call. Once the text has
      // moved one line past its full height, it restarts that far below. State 33 holds it still.
      if (needsScrolling && state != 33) {
         gameSpeed -= 2;

         if (gameSpeed < (-numColumns * charHeight - charHeight)) {
            gameSpeed = (numColumns * charHeight + charHeight);
         }
      } else {
         if (state != 33) {
            // Text that fits stays at a fixed offset of 10 - offsetY, so with offsetY added it is
            // drawn from y 10.
            gameSpeed = 10 - offsetY;
         }
      }

      for (int col = 0; col < numColumns; col++) {
         graphics.drawSubstring(text, col * linesPerColumn, linesPerColumn,
               centerOffset, (gameSpeed + offsetY) + (col * charHeight), anchor);
      }

      boolean hasOverflow = totalLength % linesPerColumn != 0;

      if (hasOverflow) {
         graphics.drawSubstring(text, numColumns * linesPerColumn, totalLength - (numColumns * linesPerColumn),
               centerOffset, (gameSpeed + offsetY) + (numColumns * charHeight), anchor);
      }
   }

    private final void buildMainMenu() {
        drawBackground();
        graphics.setClip(0, 0, 320, 240);
        drawScoreBoard(62, 0, 198, 239);
        graphics.setFont(uiFont);
        if (subState == 19) {
            graphics.setColor(8947848);

        } else {
            graphics.setColor(16229385);

        }
        arrowFrames[7].draw(graphics, 160, 120, 29);
        optionSprite.draw(graphics, 160, 120, 1);
        optionSprite.draw(graphics, 160, 120, isLoading ? 6 : 7);
        optionSprite.draw(graphics, 160, 120, showMusicPopup ? 8 : 9);
        optionSprite.draw(graphics, 160, 120, bonusFlag ? 13 : 14);
        optionSprite.draw(graphics, 160, 120, 3 + bonusLevel);
        optionSprite.draw(graphics, 160, 120, 10 + difficulty);
        // Rows are 39 px apart. The three-row variant starts at 159 instead of 120, one row lower.
        if (subState == 19) {
            drawScoreBoard(75, 30, 172, 30);
            drawScoreBoard(75, 147, 172, 30);
            switch (exitFlag) {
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
            switch (exitFlag) {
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
        drawPanel(0, true);
        drawPanel(1, false);

        // 判断菜单操作
        if ((keyState & ~prevKeys & 0x8002) != 0) {
            if (subState == 19) {
                exitFlag = exitFlag + 1 > 2 ? 2 : exitFlag + 1;
            } else {
                exitFlag = exitFlag + 1 > 4 ? 4 : exitFlag + 1;
            }
        } else if ((keyState & ~prevKeys & 0x201) != 0) {
            exitFlag = exitFlag - 1 < 0 ? 0 : exitFlag - 1;
        } else if ((keyState & ~prevKeys & 0x200000) != 0) {
            exitFlag = 0;
            saveProgress();
            updateAudio();
            animFrame = 0;
            if (subState == 19) {
                System.gc();
                state = 19;
            } else {
                if (isLoading) {
                    playMidi(1, 99, 60);
                } else {
                    stopPlayers(true, false);
                }
                state = 4;
            }

        } else if ((keyState & ~prevKeys & 0x400000) != 0) {
            saveProgress();
            updateAudio();
            exitFlag = 0;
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
            // 0x381c is the union of 0x804 and 0x3018, so any of these keys toggles a flag. For
            // the cycling rows 0x804 steps back and 0x3018 forward.
            if ((keyState & ~prevKeys & 0x381c) != 0) {
                switch (exitFlag) {
                    case 0:
                        isLoading = !isLoading;
                        break;
                    case 1:
                        showMusicPopup = !showMusicPopup;
                        break;
                    case 2:
                        bonusFlag = !bonusFlag;
                        break;
                }
            }
        } else if ((keyState & ~prevKeys & 0x381c) != 0) {
            switch (exitFlag) {
                case 0:
                    if ((keyState & ~prevKeys & 0x804) != 0) {
                        // settingMode and difficulty wrap within 0..2, matching bonusFrame frames
                        // 3..5 and 10..12 drawn above.
                        bonusLevel = bonusLevel - 1 < 0 ? 2 : bonusLevel - 1;
                    } else if ((keyState & ~prevKeys & 0x3018) != 0) {
                        bonusLevel = bonusLevel + 1 > 2 ? 0 : bonusLevel + 1;
                    }
                    break;
                case 1:
                    isLoading = !isLoading;
                    break;
                case 2:
                    showMusicPopup = !showMusicPopup;
                    break;
                case 3:
                    if ((keyState & ~prevKeys & 0x804) != 0) {
                        difficulty = difficulty - 1 < 0 ? 2 : difficulty - 1;
                    } else if ((keyState & ~prevKeys & 0x3018) != 0) {
                        difficulty = difficulty + 1 > 2 ? 0 : difficulty + 1;
                    }
                    break;
                case 4:
                    bonusFlag = !bonusFlag;
                    break;
            }
        }

        // gameState changes this frame only after a leave key. Returning to 19 copies the
        // exit-confirm choice into player2.scrollX[7].
        if (state == 19) {
            if (bonusFlag) {
                battleMenu.pauseFlags[7] = 1;
                return;
            } else {
                battleMenu.pauseFlags[7] = 0;
                return;
            }
        } else if (state == 4) {
            if (isLoading) {
                return;
            }
            stopPlayers(true, false);
            return;
        }
    }

    private final void buildCharacterSelect() {
        renderFrame();
        drawGameHud();
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        barLength++;
        // System.gc is requested once every 201 frames while this screen shows.
        if (barLength > 200) {
            barLength = 0;
            System.gc();
        }

        // 菜单按键控制
        if (gameMode == 3) {
            drawAnimation(arrowFrames[4], 160, 253);
            if (arrowFrames[4].finished) {
                arrowFrames[7].draw(graphics, 160, 120, 2);
                arrowFrames[7].draw(graphics, 160, 120, 21 + bgScroll);
                drawAnimation(arrowFrames[1], 120, 120 + 25 + bgScroll * 31);
                drawAnimation(arrowFrames[8], 160, 120 + bgScroll * 31);
            }
        } else {
            drawAnimation(arrowFrames[3], 160, 268);
            if (arrowFrames[3].finished) {
                arrowFrames[7].draw(graphics, 160, 141, 1);
                arrowFrames[7].draw(graphics, 160, 141, 17 + bgScroll);
                drawAnimation(arrowFrames[1], 120, 120 + 25 + bgScroll * 31 + 15 + 6);
                drawAnimation(arrowFrames[8], 160, 120 + bgScroll * 31 + 15 + 6);
            }
        }
        // Panels and input are suspended while the dialog is open; the dialog is drawn below
        // instead.
        if (!this.dialogOpen) {
            drawPanel(0, true);
            drawPanel(1, false);
        }
        if (!this.dialogOpen) {
            if ((keyState & ~prevKeys & 0x400000) != 0) {
                bgScroll = 0;
                if (isLoading) {
                    // Track 2 plays for duelFlag 5 in mode 0, and in mode 1 for every sixth duel
                    // (duelFlag 5, 11, 17 ...). Otherwise bgmIndex plays.
                    if ((gameMode == 0 && battleMenu.stage == 5) || (gameMode == 1 && (battleMenu.stage + 1) % 6 == 0)) {
                        playMidi(2, 99, 60);
                    } else {
                        playMidi(this.stageMusic, 99, 60);
                    }
                } else {
                    clearKeys();
                }
                subState = 14;
                state = 14;
            } else if ((keyState & ~prevKeys & 0x201010) != 0) {
                // state2 19 marks that the options screen (case 1) was opened from here, which
                // makes buildMainMenu show its three-row variant. Cases that resume play set it
                // back to 14.
                subState = 19;
                // Mode 3 has six entries (0..5) and other modes four (0..3). Cases 4 and 5 are
                // reached only in mode 3, and cases 2 and 3 act differently there.
                switch (bgScroll) {

                    case 0:
                        bgScroll = 0;
                        updateAudio();
                        if (isLoading) {
                            if ((gameMode == 0 && battleMenu.stage == 5) || (gameMode == 1 && (battleMenu.stage + 1) % 6 == 0)) {
                                playMidi(2, 99, 60);
                            } else {
                                playMidi(this.stageMusic, 99, 60);
                            }
                        } else {
                            clearKeys();
                        }
                        subState = 14;
                        state = 14;
                        break;
                    case 1:
                        state = 17;
                        exitFlag = 0;
                        break;
                    case 2:
                        if (gameMode == 3) {
                            playMidi(this.stageMusic, 99, 60);
                            subState = 14;
                            state = 16;
                            break;
                        }
                        getMsg(0, 5);
                        counter = 1;
                        frameLimit = textTable.length;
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
                        this.dialogOpen = true;
                        break;
                    case 4:
                        getMsg(0, 5);
                        counter = 1;
                        frameLimit = textTable.length;
                        state = 15;
                        break;
                    case 5:
                        this.dialogOpen = true;
                        break;
                }
            } else if ((keyState & ~prevKeys & 0x201) != 0) {
                // Unlike the options menu, this cursor wraps around.
                if (gameMode == 3) {
                    bgScroll = bgScroll - 1 < 0 ? 5 : bgScroll - 1;
                } else {
                    bgScroll = bgScroll - 1 < 0 ? 3 : bgScroll - 1;
                }
            } else if ((keyState & ~prevKeys & 0x8002) != 0) {
                if (gameMode == 3) {
                    bgScroll = bgScroll + 1 > 5 ? 0 : bgScroll + 1;
                } else {
                    bgScroll = bgScroll + 1 > 3 ? 0 : bgScroll + 1;
                }
            }
            return;
        }
        graphics.setClip(0, 0, 320, 240);
        drawDialogBox();
        // When the dialog times out, result 0 goes to state 3. dialogResult is then reset to 1,
        // its default.
        if (this.hitCooldown >= cycleLimit) {
            this.busy = false;
            this.dialogOpen = false;
            this.hitCooldown = 0;
            if (this.cursor == 0) {
                animFrame = 0;
                subState = 14;
                state = 3;
            }
            this.cursor = 1;
        }

    }

    private final void buildIntroScene2() {
        // Scroll one pixel left per frame and jump back after 320 px. The four tiles alternate
        // plain and mirrored (transform 2), anchored top-left (20). They still cover the screen at
        // the jump only if the image is at least 160 px wide, since 4 x 160 - 320 = 320.
        this.bgScroll2 -= 1;
        if (-this.bgScroll2 > 320) {
            this.bgScroll2 = 0;
        }
        graphics.drawRegion(optionImages[0], 0, 0, optionImages[0].getWidth(), optionImages[0].getHeight(), 0, this.bgScroll2, 0, 20);
        graphics.drawRegion(optionImages[0], 0, 0, optionImages[0].getWidth(), optionImages[0].getHeight(), 2, ((optionImages[0].getWidth()) + this.bgScroll2), 0, 20);
        graphics.drawRegion(optionImages[0], 0, 0, optionImages[0].getWidth(), optionImages[0].getHeight(), 0, ((optionImages[0].getWidth() * 2) + this.bgScroll2), 0, 20);
        graphics.drawRegion(optionImages[0], 0, 0, optionImages[0].getWidth(), optionImages[0].getHeight(), 2, ((optionImages[0].getWidth() * 3) + this.bgScroll2), 0, 20);
        drawFogLayer();
        drawAnimation(comboFrame, 0, 0);
        drawAnimation(finisherFrame, 0, 0);
        drawAnimation(introFrame, 0, 0);
        drawAnimation(mainRenFrame0, 0, 0);
        drawAnimation(chargeFrames[1], 160 - this.x0, 110);
        chargeFrames[0].draw(graphics, 160, 120, 19);
        drawAnimation(chargeFrames[0], 160, 120);
        drawAnimation(chargeFrames[2], 160, 120);
        drawAnimation(arrowFrames[5], 160, 120);
        this.x0++;
        this.y0++;

        // x0 resets only on frames where y0 does not.
        if (this.y0 > 290) {
            this.y0 = 0;
            randomRange(0, 120);
        } else if (this.x0 > 240) {
            System.gc();
            this.x0 = 0;
        }
        chargeFrames[4].draw(graphics, 160, 120, animFrame);
        // 画状态栏
        drawPanel(0, true);
        // 画转场
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 320, 240);
        // Opening wipe. Each 40 px cell is inset by startTime and drawn 40 - 2*startTime wide, so
        // at 5 it is 30 px and at 20 it vanishes. Later steps draw nothing until the loop stops at
        // 40. startTime must be a multiple of 5 up to 40, or it never equals 40. The 20x20 grid
        // covers 800x800, more than the screen.
        if (this.startTime != 40) {
            this.startTime += 5;
            for (int ii = 0; ii < 20; ii++) {
                for (int jj = 0; jj < 20; jj++) {
                    graphics.fillRect((jj * 40) + this.startTime, (ii * 40) + this.startTime, 40 - (this.startTime * 2), 40 - (this.startTime * 2));
                }
            }
        }
    }

    private final void buildStoryIntro() {
        // Menu layers are freed before the "/Deciding" assets load, releasing memory for the
        // versus screen.
        if (null != arrowLayer) {
            arrowLayer.release();
            arrowLayer = null;
        }
        arrowSprite = null;
        if (null != bonusLayer) {
            bonusLayer.release();
            bonusLayer = null;
        }
        if (null != nameSprite) {
            nameSprite.release();
            nameSprite = null;
        }
        if (gameMode == 0) {
            // opponentIndex must be a valid index into opponentOrder.
            selected[1] = this.opponentOrder[this.bonusIndex];
        } else if ((gameMode == 1) && (barLength == 0)) {
            // In mode 1 a random opponent is drawn when frameCounter is 0 and rerolled until it
            // differs from the previous one.
            int tmp_num = selected[1];
            selected[1] = randomRange(0, 6);
            while (selected[1] == tmp_num) {
                selected[1] = randomRange(0, 6);
            }
        }
        clearAnimations();
        // The versus sprites load only once; later calls reuse them.
        if (ballSprites[0] == null) {
            decidingSheet.load("/Deciding");
            decidingSheet.selectVariant(0, 0);
            ballSprites[0] = new Sprite(-1, -1, 4, 0, decidingSheet, true);
            ballSprites[2] = new Sprite(-1, -1, 4, 2, decidingSheet, true);
            ballSprites[3] = new Sprite(-1, -1, 4, 3, decidingSheet, true);
            ballSprites[2] = new Sprite(-1, -1, 4, -1, decidingSheet, true);
        }
        loadTilesetImage(3, 0, 0);
        animX = 0;
        bgScroll2 = 0;
        barLength = 0;// 偏移，大小
        // startTime 40 starts the wipe grid invisible; buildStoryScene counts it down to close the
        // screen to white.
        startTime = 40;// 转场
        state = 11;
        playMidi(6, 1, 60);
    }

    private final void buildStoryScene() {
        graphics.setClip(0, 0, 320, 240);
        // 时间控制器，大小，偏移等
        if (barLength <= 96) {
            barLength += 12;
            bgScroll2 += 16;
        }
        drawBackground();
        if (animX < 10) {
            drawAnimation(ballSprites[0], 160, 120);
            ballSprites[2].draw(graphics, barLength, bgScroll2, 48 + selected[0]);
            ballSprites[2].draw(graphics, 320 - barLength, 240 - bgScroll2, 48 + selected[1]);
        }

        if (animX >= 10) {
            graphics.setColor(16777215);
            // startTime rises by one every other row inside a frame, so rows further down shrink
            // first. From -10 the grid is gone in about three frames.
            for (int ii = 0; ii < 20; ii++) {
                this.endY++;
                if (this.endY % 2 == 0) {
                    this.startTime++;
                }
                for (int jj = 0; jj < 20; jj++) {
                    graphics.fillRect((jj * 40) + this.startTime, (ii * 40) + this.startTime, 40 - (this.startTime * 2), 40 - (this.startTime * 2));
                }
            }
            // slideOffset is only a timer here. Ten frames of +8 reach 80, then twenty frames of
            // +4 reach 160, about 30 frames before moving on.
            if (this.slideOffset < 80) {
                this.slideOffset += 8;
            } else if (this.slideOffset >= 160) {
                this.slideOffset = 160;
            } else {
                this.slideOffset += 4;
            }

            ballSprites[2].draw(graphics, 160, 120, 24);
            drawAnimation(ballSprites[0], 160, 120);
            drawAnimation(ballSprites[2], 160, 120);
            if (this.slideOffset >= 160) {
                this.slideOffset = 0;
                this.startTime = 0;
                animX = 0;
                bgScroll2 = 0;
                barLength = 0;
                this.animTick3 = 0;
                clearKeys();
                // Goes to state 13 when player2 already exists, 12 otherwise. engine shows the
                // versus loading bar for both.
                if (battleMenu != null) {
                    state = 13;
                    return;
                } else {
                    state = 12;
                    return;
                }
            }
        } else if (barLength >= 96) {
            animX++;
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(16777215);
            this.startTime -= 5;
            for (int ii = 0; ii < 20; ii++) {
                for (int jj = 0; jj < 20; jj++) {
                    graphics.fillRect((jj * 40) + this.startTime, (ii * 40) + this.startTime, 40 - (this.startTime * 2), 40 - (this.startTime * 2));
                }
            }
        }

    }

    private final void engine(int loadSteps) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        // loadProgress advances by one per call up to loadSteps. loadSteps must be nonzero, since
        // it divides below.
        if (this.frameIndex != loadSteps) {
            this.frameIndex = this.frameIndex + 1;
        }
        // Reads as (not 12 and not 13) or mode 10. That case shows the generic loading screen;
        // otherwise the versus-screen bar is drawn.
        if (state != 12 && state != 13 || gameMode == 10) {
            clearAnimations();
            if (optionImages[0] != null && state != 30) {
                optionImages[0] = null;
            }
            // If createImage fails, loadingImage stays null. The graphic is skipped and loading is
            // tried again on the next call.
            if (backgroundImage == null || loadingSprite == null) {
                backLoader.load("/loading");
                backLoader.selectVariant(0, 5);
                loadingSprite = new Sprite(-1, -1, 37, -1, backLoader, true);
                try {
                    backgroundImage = Image.createImage("/LoadL");
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
            }

            if (backgroundImage != null && loadingSprite != null) {
                loadingSprite.draw(graphics, 160, 110, 0);
                graphics.setClip(0, 0, 320, 240);
                // Integer division comes first. With loadSteps 3 the image moves 43 px per step
                // and ends at y 199, not 200.
                graphics.drawImage(backgroundImage, 160, 70 + 130 / loadSteps * this.frameIndex, 3);
                drawOutlinedText("读取中...", 16777215, 18270, 160, 232, 33);
            }

        } else {
            drawBackground();
            ballSprites[2].draw(graphics, 160, 120, 24);
            graphics.setColor(170, 221, 178);
            graphics.setClip(0, 0, 320, 240);
            // Same truncation: loadSteps 4 gives 53 px per step, 212 of 213.
            graphics.fillRect(54, 116 - 2, (220 - 7) / loadSteps * this.frameIndex, 6);
            drawAnimation(ballSprites[0], 160, 120);
            drawAnimation(ballSprites[2], 160, 120);
        }

    }

    private final void engine_bai(int loadSteps) {
        if (this.frameIndex != loadSteps) {
            this.frameIndex = this.frameIndex + 1;
        }
        if (state != 12 && state != 13 || gameMode == 10) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(16777215);
            // Percentages truncate too: loadSteps 3 shows 33%, 66%, 99%, never 100%.
            graphics.fillRect(0, 160, 320 / loadSteps * this.frameIndex, 6);

            drawOutlinedText(100 / loadSteps * this.frameIndex + "%", 16777215, 18270, 160, 212, 33);

            drawOutlinedText("读取中...", 16777215, 18270, 160, 232, 33);
            return;
        } else {
            // This branch draws only the bar, over whatever is already on screen.
            graphics.setColor(170, 221, 178);
            graphics.setClip(0, 0, 320, 240);
            graphics.fillRect(54, 116 - 2, (220 - 7) / loadSteps * this.frameIndex, 6);
        }

    }

    private final void drawIntro() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        graphics.setClip(0, 0, 320, 240);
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
            // while slideOffset counts to 26, and resumes until motionOffset reaches 320, about 13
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
            // Once slideOffset passes 25, the two side sprites spread from x = 80 by 30, 70 and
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

            // The current stage's layers are released before the next stage's images are loaded
            // into introLayer.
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
            // since it is drawn at motionOffset.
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
                // Starts at x = 185 when slideOffset is 18 and moves 4 px left per frame.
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
                // Nulling introLayer here makes the null check in the final cleanup skip it.
                introLayer = null;
                introSprites[0] = null;
                introSprites[1] = null;

                emeiLayer.release();
                emeiLayer = null;
                emeiSelect = null;
                slotLayer.load("/effect");
                slotLayer.selectVariant(0, 0);
                animX = 0;
                barLength = 0;
                bgScroll2 = 0;
                introStep++;
            }
        }
        else if (introStep == 4) {
            animX++;
            graphics.setColor(17, 0, 102);
            graphics.fillRect(0, 13, 320, 201);
            effectFrames[0].setClip(0, 0, 320, 200);
            drawAnimation(effectFrames[0], 0, 40);
            drawAnimation(duelSpriteA, 110, 170);
            drawAnimation(duelSpriteB, 210, 170, true);

            //每帧最多放出一个特效
            for (int i = 0; i < 4; i++) {
                // A finished sprite is rewound instead of reallocated. The four slots are reused.
                if (slotSprites[i] == null || slotSprites[i].finished) {
                    if (slotSprites[i] == null) {
                        slotSprites[i] = new Sprite(-1, -1, 22, 0, slotLayer, false);
                    } else {
                        slotSprites[i].setFrame(0);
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
            if (stepTimer == 0) {
                loadTilesetImage(1, 0, 0);
            }
            stepTimer++;
            //画面抖动
            if (stepTimer < 15) {
                // While stepTimer < 15, motionOffset alternates 8, 0, 8 …: (0+1)%3 gives 8,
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
            graphics.drawImage(optionImages[0], 0, 8 + bgScroll2, 20);
            // This step lasts 31 frames.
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
            if (bgScroll2 == 0) {
                loadTilesetImage(2, 0, 0);
            }
            graphics.drawImage(optionImages[0], 0, 0, 20);
            drawAnimation(titleSplash, 160, 120 + bgScroll2);
            // fadeSize is held at 40 while the splash is still on screen. If skip set goNext
            // earlier, the fade only draws at 35 (nothing visible) until the splash passes y =
            // 360. motionOffset reaches 248 after 31 frames.
            if (bgScroll2 <= 240) {
                startTime = 40;
                bgScroll2 += 8;
            } else {
                bgScroll2 += 8;
                endY = 0;
                animX = 0;
                goNext = true;
            }

            if (stepTimer > 10) {
                endY = 0;
                animX = 0;
                bgScroll2 = 0;
                startTime = 40;
                introStep++;
                stepTimer = 18;
                goNext = true;
            }
        }
        graphics.setClip(0, 0, 320, 240);
        animTick3++;
        // The skip hint is hidden one frame in six so it blinks.
        if (animTick3 % 6 != 0) {
            graphics.setFont(uiFont);
            if (!soundOn)
                drawOutlinedText("按0键跳过", 16777215, 18270, 160, 232, 33);
        }
        // New presses only: the bit is set this frame and was clear last frame. Skipping jumps
        // straight to the fade and final cleanup, and the cleanup checks for null because any
        // stage may still be loaded.
        if ((keyState & ~prevKeys & 0x20000) != 0 && !soundOn) {
            endY = 0;
            animX = 0;
            startTime = 40;
            stepTimer = 18;
            goNext = true;
        }
        if (goNext) {
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(16777215);
            if (startTime != 0) {
                startTime -= 5;
                for (int j = 0; j < 20; j++) {
                    for (int i = 0; i < 20; i++) {
                        // fadeSize must start at a multiple of 5; otherwise it steps past 0, the
                        // else branch never runs and the transition never ends. From 40 it draws
                        // at 35, 30 … 0, eight frames. Widths stay negative (nothing drawn) until
                        // fadeSize drops below 20, then the white squares grow to full 40x40
                        // cells. The 20x20 grid of cells is larger than the 320x240 screen.
                        graphics.fillRect(40 * i + startTime, 40 * j + startTime, 40 - startTime * 2, 40 - startTime * 2);
                    }
                }
            } else {
                endY = 0;
                startTime = 0;
                animX = 20;
                splashLayer.release();
                splashLayer = null;
                titleSplash = null;
                clearAnimations();
                // The duel resources are still loaded only if skip came during step 4 or earlier,
                // since step 4 nulls them on its own exit.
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
                cursorIndex = 0;
                animFrame = 0;
                soundOn = false;
                // State 5 is entered with roleCursor, colorIndex and the counters reset.
                // introLocked is cleared so later intros can be skipped.
                loadTilesetImage(3, 0, 0);
                state = 5;
            }
        }
    }

    private final void drawSelectFaction() {
        cursorIndex = 0;
        menuIndex = 0;
        animX = 0;

        slotLayer.load("/arrow");
        slotLayer.selectVariant(0, 25);
        arrowLayer = new Layer();
        // selected[0] indexes strs (six entries) and offsets the sprite id, so it has to be 0..5,
        // never the random role 6.
        arrowLayer.load(selectColorDirs[selected[0]]);
        arrowLayer.selectVariant(cursorIndex, 0);
        arrowSprite = new Sprite(-1, -1, 30 + selected[0], 0, arrowLayer, true);
        state = 9;
    }

    private final void drawHelpPage() {
        drawSelectScreen();
        if (barLength >= 0) {
            graphics.setClip(0, 0, 320, 240);
            if ((keyState & ~prevKeys & 0x8002) != 0) {
                endY = 0;
                // menuIndex cycles 0..2. Changing the menu resets colorIndex to the start of that
                // menu's range: 0..1 for menus 0 and 1, 2..3 for menu 2.
                menuIndex = menuIndex + 1 > 2 ? 0 : menuIndex + 1;
                if (menuIndex == 2) {
                    cursorIndex = 2;
                } else {
                    cursorIndex = 0;
                }

            } else if ((keyState & ~prevKeys & 0x201) != 0) {
                endY = 0;
                menuIndex = menuIndex - 1 < 0 ? 2 : menuIndex - 1;
                if (menuIndex == 2) {
                    cursorIndex = 2;
                } else {
                    cursorIndex = 0;
                }

            }
            if ((keyState & ~prevKeys & 0x400000) != 0) {
                if (gameMode == 2 || gameMode == 3 || gameMode == 4) {
                    confirmed = false;
                }
                barLength = -100;
                animX = -120;
                animFrame = 0;
                cursorIndex = 0;
                if (gameMode == 0)
                    opponentOrder = null;
                state = 6;
                frameIndex = 0;
                animFrame = 0;

            } else if ((keyState & ~prevKeys & 0x200000) != 0) {
                // Menus 1 and 2 are gated by modesUnlocked. Without unlockPromptReady it goes to
                // state 32; with it, the unlock prompt opens in state 33.
                if ((menuIndex == 1 || menuIndex == 2) && !modesUnlocked && !gameOver) {
                    state = 32;
                } else if ((menuIndex == 1 || menuIndex == 2) && !modesUnlocked && gameOver) {
                    duelMode = 1;
                    loadBuyImage();
                    duelFlag = 0;
                    clearKeys();
                    state = 33;
                } else {
                    // Menu 1 gives matchType 1; menus 0 and 2 give 2.
                    if (menuIndex == 1) {
                        bannerIndex = 1;
                    } else {
                        bannerIndex = 2;
                    }
                    SelectColor_selItem();
                    animX = 0;
                    bgScroll2 = 0;
                    barLength = 0;
                    animFrame = 0;
                    randomRange(0, 16);
                    playMidi(6, 1, 60);
                    state = 10;
                }
            } else if ((keyState & ~prevKeys & 0x804) != 0 && (menuIndex == 0 || menuIndex == 1)) {
                cursorIndex = cursorIndex - 1 < 0 ? 1 : cursorIndex - 1;
            } else if ((keyState & ~prevKeys & 0x804) != 0 && menuIndex == 2) {
                cursorIndex = cursorIndex - 1 < 2 ? 3 : cursorIndex - 1;
            } else if ((keyState & ~prevKeys & 0x2008) != 0 && (menuIndex == 0 || menuIndex == 1)) {
                cursorIndex = cursorIndex + 1 > 1 ? 0 : cursorIndex + 1;
            } else if ((keyState & ~prevKeys & 0x2008) != 0 && menuIndex == 2) {
                cursorIndex = cursorIndex + 1 > 3 ? 2 : cursorIndex + 1;
            }
            // Any direction press rebuilds the color layer. The old one is released first so only
            // one is held.
            if ((keyState & ~prevKeys & 0x201) != 0
                    || (keyState & ~prevKeys & 0x8002) != 0
                    || (keyState & ~prevKeys & 0x2008) != 0
                    || (keyState & ~prevKeys & 0x804) != 0) {
                if (null != arrowLayer) {
                    arrowLayer.release();
                    arrowLayer = null;
                    arrowSprite = null;
                }
                arrowLayer = new Layer();
                arrowLayer.load(selectColorDirs[selected[0]]);
                arrowLayer.selectVariant(cursorIndex, 0);
                arrowSprite = new Sprite(-1, -1, 30 + selected[0], 0, arrowLayer, true);
            }
        }
    }

    /** The colour is chosen: the colour preview's sheet is freed before the versus screen. */
    private final void SelectColor_selItem()
    {
        if (arrowLayer != null)
        {
            arrowLayer.release();
            arrowLayer = null;
        }
        arrowSprite = null;
    }

//模式选择界面
    private final void drawSelectScreen() {
        drawBackground();
        colorFrames[1].draw(graphics, 0, 0, 4);
        drawAnimation(colorFrames[1], 0, 0);
        drawAnimation(colorFrames[2], 0, 0);
        drawPanel(0, true);
        drawPanel(1, false);
        if (barLength < 0) {
            // This eases toward 0 by half the remaining gap plus 16 and clamps at 0. From -100:
            // -100 + 132/2 = -34, then -34 + 66/2 = -1, then -1 + 33/2 = 15, clamped to 0. Input
            // in drawHelpPage waits until slideOffset >= 0.
            barLength = barLength + (32 - barLength) / 2 > 0 ? 0 : barLength + (32 - barLength) / 2;
        }
        animX++;
        // The menu highlight is drawn on even ticks only, so it blinks.
        if (animX % 2 == 0) {
            colorFrames[0].draw(graphics, 0, 0, menuIndex);
        }
        drawOutlinedText(modeNames[menuIndex], 12253693, 18270, 160, 147, 17);
        if (arrowSprite != null) {
            drawAnimation(arrowSprite, 160, 180);
        }
        if (menuIndex == 1) {
            updateParticles();
        }
    }

    /**
     * At most one particle starts every 5 ticks. In state 14 they follow activeFighter; otherwise
     * they are drawn around (160, 210).
     */
    private final void updateParticles() {
        if (animX % 5 == 0) {
            for (int K_total = 0; K_total < 4; K_total++) {
                if (slotSprites[K_total] == null
                        || slotSprites[K_total].finished) {
                    if (slotSprites[K_total] == null) {
                        slotSprites[K_total] = new Sprite(-1, -1, 2, 7, slotLayer, false);
                    } else {
                        slotSprites[K_total].setFrame(7);
                    }
                    if (state == 14) {
                        particleX[K_total] = 20 - randomRange(0, 40) + battleMenu.posX;
                        particleY[K_total] = -randomRange(0, 50)
                                + battleMenu.posY + 160;
                    } else {
                        particleX[K_total] = 15 - randomRange(0, 30);
                        particleY[K_total] = 15 - randomRange(0, 30);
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

    private final void drawPlayerPick() {
        boolean clearBT = false;
        drawRolePreview();
        if ((keyState & ~prevKeys & 0x400000) != 0 && barLength >= 0) {

            animFrame = 1;
            selectedRole = 1;
            // Outside modes 2..4, or before the second pick, backing out leaves for state 3.
            // During the second pick it returns to the first player's choice.
            if ((gameMode != 2 && gameMode != 3 && gameMode != 4) || !confirmed) {
                clearKeys();
                animX = 0;
                bgScroll2 = 0;
                barLength = 0;
                state = 3;
            } else {
                clearBT = true;
                barLength = -100;
                loadRoleLayer();
                confirmed = false;
            }

        } else if ((keyState & ~prevKeys & 0x2008) != 0) {
            barLength = -100;
            // roleCursor wraps within 0..6.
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
        if ((keyState & ~prevKeys & 0x201010) != 0
                && barLength >= 0) {
            if (gameMode != 2 && gameMode != 3 && gameMode != 4) {
                animX = 0;
                bgScroll2 = 0;
                barLength = 0;
                if (animFrame == 3) {
                    selected[0] = randomRange(0, 6);
                } else if (animFrame != 3) {
                    selected[0] = selectedRole;
                }
                // The order is built only when randomGuide is null, so it survives returning to
                // this screen. drawHelpPage clears it when backing out in mode 0.
                if (gameMode == 0 && opponentOrder == null) {
                    opponentOrder = new int[6];
                    //前五个对手互不相同，且不是玩家自己选的人物
                    for (int i = 0; i < opponentOrder.length - 1; i++) {
                        boolean op = true;
                        while (op) {

                            int op_i = randomRange(0, 6);
                            int k = i != 0 ? i - 1 : 0;

                            for (; k >= 0; k--) {

                                if (op_i == opponentOrder[k] || op_i == selected[0]) {
                                    break;
                                }

                            }
                            // Accept op_i only if the scan ran off the front (k < 0), meaning it
                            // matched neither an earlier pick nor selected[0]. For i == 0 the scan
                            // checks randomGuide[0], which still holds its default 0, so that slot
                            // instead only needs op_i != selected[0]. Without that, role 0 could
                            // never be the first opponent.
                            if (!(k < 0 || (i == 0 && op_i != selected[0]))) {
                                continue;
                            }

                            op = false;
                            opponentOrder[i] = op_i;
                        }
                    }
                    // The last entry is the player's own role. With roles 0..5, entries 0..4 are
                    // therefore the other five roles in random order.
                    opponentOrder[5] = selected[0];

                }
                cancelled = true;

            } else if (confirmed) {
                animX = 0;
                bgScroll2 = 0;
                barLength = 0;
                if (animFrame == 3) {
                    selected[1] = randomRange(0, 6);
                } else if (animFrame != 3) {
                    selected[1] = selectedRole;
                }
                confirmed = false;
                cancelled = true;
            } else {
                clearBT = true;
                barLength = -100;
                if (animFrame == 3) {
                    selected[0] = randomRange(0, 6);
                } else if (animFrame != 3) {
                    selected[0] = selectedRole;
                }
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
        // Bars restart from 0 whenever the cursor moves. Outside state 7 they stay at 0.
        if (lastAnimIndex != animFrame) {
            clearBT = true;
        }
        lastAnimIndex = animFrame;
        if (clearBT || state != 7) {
            for (int i = 0; i < colorValues.length; i++) {
                colorValues[i] = 0;
            }
        }
    }

    /**
     * Loads the large portrait for selectedRole, 0..6, after clearAnimations(). drawRolePreview
     * skips a portrait whose sprite is null.
     */
    private final void loadRoleLayer() {
        switch (selectedRole) {
            case 0:
                clearAnimations();
                shaolinLayer = new Layer();
                shaolinLayer.load("/selectplayer_shaolin");
                shaolinLayer.selectVariant(0, 0);
                shaolinSelect = new Sprite(-1, -1, 26, -1, shaolinLayer, true);
                break;

            case 1:
                clearAnimations();
                wudangLayer = new Layer();
                wudangLayer.load("/selectplayer_wudang");
                wudangLayer.selectVariant(0, 0);
                wudangSelect = new Sprite(-1, -1, 27, -1, wudangLayer, true);
                break;

            case 2:
                clearAnimations();
                emeiLayer = new Layer();
                emeiLayer.load("/selectplayer_emei");
                emeiLayer.selectVariant(0, 0);
                emeiSelect = new Sprite(-1, -1, 23, -1, emeiLayer, true);
                break;

            case 3:
                clearAnimations();
                mingjiaoLayer = new Layer();
                mingjiaoLayer.load("/selectplayer_mingjiao");
                mingjiaoLayer.selectVariant(0, 0);
                mingjiaoSelect = new Sprite(-1, -1, 25, -1, mingjiaoLayer, true);
                break;

            case 4:
                clearAnimations();
                gaibangLayer = new Layer();
                gaibangLayer.load("/selectplayer_gaibang");
                gaibangLayer.selectVariant(0, 0);
                gaibangSelect = new Sprite(-1, -1, 24, -1, gaibangLayer, true);
                break;

            case 5:
                clearAnimations();
                wuduLayer = new Layer();
                wuduLayer.load("/selectplayer_wudu");
                wuduLayer.selectVariant(0, 0);
                wuduSelect = new Sprite(-1, -1, 28, -1, wuduLayer, true);
                break;

            case 6:
                clearAnimations();
                randomLayer = new Layer();
                randomLayer.load("/selectplayer_random");
                randomLayer.selectVariant(0, 0);
                randomSelect = new Sprite(-1, -1, 29, -1, randomLayer, true);
                break;

            default:
                break;
        }
    }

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

    private final void drawRolePreview() {
        drawBackground();
        // Nothing but the entry animation is drawn until roleSelectSprites[3] finishes.
        if (ballSprites[3].finished) {
            if (cancelled) {
                barLength -= 20;
            } else if (barLength < 0) {
                barLength += 20;
            }
            graphics.setClip(0, 0, 320, 240);
            switch (selectedRole) {
                case 0:
                    if (null != shaolinSelect) {
                        // x = 320 - slideOffset - 70: 350 (off screen) at -100, 250 at rest. It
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
            ballSprites[2].draw(graphics, 160, 120, 64);
            ballSprites[2].draw(graphics, 160, 120, 0);
            // Cursor and stats appear only once tick has climbed back to 0. The cursor x is 160 +
            // 25 per slot.
            if (animX >= 0) {
                ballSprites[2].draw(graphics, 0, 0, animFrame + 10);
                ballSprites[2].draw(graphics, 0, 0, 17);
                drawAnimation(arrowFrames[10], 0, 0);
                //属性条逐帧增长到目标长度
                for (int i = 0; i < 3; i++) {
                    // Each bar grows 4 px per frame until it reaches 53 * stat / 100. It stops at
                    // the first multiple of 4 at or above that value, e.g. stat 80 gives a target
                    // of 42, and the bar ends at 44. roleStats needs a row for selectedRole 6 as
                    // well.
                    if (colorValues[i] < 53 * palettes[selectedRole][i] / 100) {
                        colorValues[i] += 4;
                    }
                    ballSprites[2].setClip(48, 60 + i * 19, colorValues[i], 8);
                    ballSprites[2].draw(graphics, 0, 0, 6 + i);
                }
                ballSprites[2].setClip(0, 0, 320, 240);
                if ((gameMode != 2 && gameMode != 3 && gameMode != 4) || !confirmed) {
                    drawAnimation(ballSprites[5], 160 + animFrame * 25, 120);
                } else {
                    // Slot 3 is the random entry, so roles 3..5 sit one slot further right. This
                    // reverses the cursor-to-role switch in drawPlayerPick to mark the first
                    // player's pick.
                    if (selected[0] >= 3) {
                        drawAnimation(ballSprites[5], 160 + (selected[0] + 1) * 25, 120);
                        drawAnimation(ballSprites[1], 160 + (selected[0] + 1) * 25, 120);
                    } else {
                        drawAnimation(ballSprites[5], 160 + selected[0] * 25, 120);
                        drawAnimation(ballSprites[1], 160 + selected[0] * 25, 120);
                    }
                    drawAnimation(ballSprites[6], 160 + animFrame * 25, 120);
                    drawAnimation(ballSprites[4], 160 + animFrame * 25, 120);
                }
                drawAnimation(ballSprites[4], 160 + animFrame * 25, 120);
            } else {
                ballSprites[2].draw(graphics, barLength, 0, 17);
            }
            // The top and bottom bars slide in 5 px per frame over five frames.
            if (endY < 25 && animX >= -120) {
                endY += 5;
            }

            arrowFrames[7].draw(graphics, 0, -endY + 25, 43);
            arrowFrames[7].draw(graphics, 20, 230 - endY + 25, 37);
            arrowFrames[7].draw(graphics, 0, -endY + 25, 44);
            arrowFrames[7].draw(graphics, 305, 230 - endY + 25, 38);
            if (!cancelled) {
                animX = animX + 30 > 0 ? 0 : animX + 30;
            } else {
                // Leaving from tick 0 takes five frames (-30 … -150), then state 8 starts.
                animX -= 30;
                if (animX < -120) {
                    cancelled = false;
                    state = 8;
                }
            }
        } else {
            drawAnimation(ballSprites[3], 160, 120);
        }
    }

  private final void renderScreen() {
    graphics.setColor(16777215);
    drawBackground();
    graphics.setClip(23, 27, 198, 160);
    // Each case sets its own clip and positions; text lines are spaced one font height plus 2
    // pixels apart, so a 16-pixel font gives 18 pixels per line.
    switch (currentChar) {
      case 0:
        switch (duelMode) {
          case 2:
            // Once the scrolling text has moved more than 220 pixels up, inputLocked turns on and
            // the left soft-key panel below becomes visible.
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
            // This list uses a shorter scroll distance (150) before it unlocks input.
            if (duelFlag < -150) {
              inputLocked = true;
            }

            for (int i = 0; i < failTexts.length; ++i) {
              drawOutlinedText(failTexts[i], 16777215, 0, 113, 60 + duelFlag + i * (uiFont.getHeight() + 2), 17);
            }
        }

        // drawCursor resets the clip to the full 320x240 screen, so anything drawn after it is no
        // longer limited to the text box.
        drawCursor(10, 103, 225, 103);
        if (inputLocked) {
          drawPanel(0, true);
        }

        drawPanel(1, false);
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
        // The two progress lines appear only after at least one send has succeeded; the second
        // line shows the next number, sendNumber + 1.
        if (sendNumber > 0) {
          drawOutlinedText("\u7b2c" + sendNumber + "\u6761\u6210\u529f", 16777215, 2829099, 113, 40, 17);
          drawOutlinedText("\u53d1\u9001\u7b2c" + (sendNumber + 1) + "\u6761\uff1f", 16777215, 2829099, 113, 60, 17);
        }

        drawPanel(0, true);
        drawPanel(1, false);
        return;
      default:
        return;
    }
  }

  /** Draws a blinking up arrow at (upX, upY) and a down arrow at (downX, downY). */
  private final void drawCursor(int upX, int upY, int downX, int downY) {
    graphics.setClip(0, 0, 320, 240);
    ++this.animTick3;
    // The arrows are red on three frames out of four and yellow on every fourth frame.
    if (this.animTick3 % 4 != 0) {
      graphics.setColor(16711680);
    } else {
      graphics.setColor(16776960);
    }

    // Each arrow is a 12-pixel shaft with a two-row head, near the top for the up arrow and near
    // the bottom for the down arrow.
    graphics.drawLine(5 + upX, upY, 5 + upX, 11 + upY);
    graphics.drawLine(4 + upX, 2 + upY, 6 + upX, 2 + upY);
    graphics.drawLine(3 + upX, 3 + upY, 7 + upX, 3 + upY);
    graphics.drawLine(5 + downX, downY, 5 + downX, 11 + downY);
    graphics.drawLine(4 + downX, downY + 11 - 2, 6 + downX, downY + 11 - 2);
    graphics.drawLine(3 + downX, downY + 11 - 3, 7 + downX, downY + 11 - 3);
  }

  private final void drawBackground() {
    graphics.setClip(0, 0, 320, 240);
    // States 7, 9 and 32 get the scrolling background; states 10 to 13 draw the image plus a
    // mirrored copy at x 160; every other state draws a single still copy.
    if (state != 7 && state != 9 && state != 32) {
      if (state == 11 || state == 10 || state == 12 || state == 13) {
        graphics.drawRegion(optionImages[0], 0, 0, optionImages[0].getWidth(), optionImages[0].getHeight(), 0, 0, 0, 20);
        graphics.drawRegion(optionImages[0], 0, 0, optionImages[0].getWidth(), optionImages[0].getHeight(), 2, 160, 0, 20);
        return;
      }

      graphics.drawRegion(optionImages[0], 0, 0, optionImages[0].getWidth(), optionImages[0].getHeight(), 0, 0, 0, 20);
      return;
    }

    // The background moves 1 pixel left per frame and jumps back to 0 after 320 pixels. Copies
    // alternate plain and mirrored (transform 2), so the pattern repeats every two image widths.
    --this.bgScroll2;
    if (-this.bgScroll2 > 320) {
      this.bgScroll2 = 0;
    }

    graphics.drawRegion(optionImages[0], 0, 0, optionImages[0].getWidth(), optionImages[0].getHeight(), 0, this.bgScroll2, 0, 20);
    graphics.drawRegion(optionImages[0], 0, 0, optionImages[0].getWidth(), optionImages[0].getHeight(), 2, optionImages[0].getWidth() + this.bgScroll2, 0, 20);
    graphics.drawRegion(optionImages[0], 0, 0, optionImages[0].getWidth(), optionImages[0].getHeight(), 0, optionImages[0].getWidth() * 2 + this.bgScroll2, 0, 20);
    graphics.drawRegion(optionImages[0], 0, 0, optionImages[0].getWidth(), optionImages[0].getHeight(), 2, optionImages[0].getWidth() * 3 + this.bgScroll2, 0, 20);
  }

  private final void drawGameHud() {
    banners[0].draw(graphics, 160, 120, 10);
    banners[0].draw(graphics, 160, 120, 137);
    // cameraX is a slide-in offset that drops by 4 per frame while animating is set; once it
    // reaches 0, animating is cleared.
    if (this.cameraX > 0 && this.animating) {
      this.cameraX -= 4;
    } else {
      this.animating = false;
    }

    // Life bars are 94 pixels at full health; hp 50 of maxHp 100 gives 47. maxHp must not be zero.
    this.barLength = 94 * battleMenu.energy / battleMenu.maxHealth;
    // The trailing bar moves 2 pixels per frame, or 1 when it is 1 pixel away, so it never
    // overshoots. From 50 toward 47 it goes 48, then 47.
    if (this.cameraY > this.barLength) {
      this.cameraY -= this.cameraY - this.barLength <= 1 ? 1 : 2;
    } else if (this.cameraY < this.barLength) {
      this.cameraY += this.barLength - this.cameraY <= 1 ? 1 : 2;
    }

    // At exactly 1 hp the trailing bar is pinned to 2 pixels.
    if (battleMenu.energy == 1) {
      this.cameraY = 2;
    }

    // The trailing bar is drawn only while it still differs from the real bar.
    if (this.cameraY != this.barLength) {
      banners[0].setClip(9, 26, this.cameraY - this.cameraX, 10);
      banners[0].draw(graphics, 160, 120, 139);
    }

    banners[0].setClip(9, 26, this.barLength - this.cameraX, 10);
    banners[0].draw(graphics, 160, 120, 12);
    this.barLength = 94 * opponent.energy / opponent.maxHealth;
    if (this.gaugeC > this.barLength) {
      this.gaugeC -= this.gaugeC - this.barLength <= 1 ? 1 : 2;
    } else if (this.gaugeC < this.barLength) {
      this.gaugeC += this.barLength - this.gaugeC <= 1 ? 1 : 2;
    }

    if (opponent.energy == 1) {
      this.gaugeC = 2;
    }

    if (this.gaugeC != this.barLength) {
      // The opponent's bars are right-aligned at x 311 and grow to the left; a full 94-pixel bar
      // starts at x 217.
      banners[0].setClip(311 - this.gaugeC + this.cameraX, 26, this.gaugeC, 10);
      banners[0].draw(graphics, 160, 120, 140);
    }

    banners[0].setClip(311 - this.barLength + this.cameraX, 26, 94, 10);
    banners[0].draw(graphics, 160, 120, 13);
    // Level splits into whole filled bars and a remainder that fills an 81-pixel gauge. With
    // levelsPerBar 100 and level 250, that is 2 bars, and 50 gives 40 pixels. levelsPerBar must
    // not be zero.
    this.hitStreak = battleMenu.power / battleMenu.levelsPerBar;
    this.combo = battleMenu.power % battleMenu.levelsPerBar;
    this.barLength = 81 * this.combo / battleMenu.levelsPerBar;
    banners[0].setClip(22, 210, this.barLength, 12);
    banners[0].draw(graphics, 160, 120, 14);
    this.cursorX2 = opponent.power / opponent.levelsPerBar;
    this.pressTick = opponent.power % opponent.levelsPerBar;
    this.barLength = 81 * this.pressTick / opponent.levelsPerBar;
    banners[0].setClip(298 - this.barLength, 210, this.barLength, 12);
    banners[0].draw(graphics, 160, 120, 15);
    banners[0].setClip(0, 0, 320, 240);
    banners[0].draw(graphics, 160, 120, 11);
    if (this.hitStreak != 0) {
      // The bar-count frame is 31 + count - 1; nothing is drawn at 0 bars.
      banners[0].draw(graphics, 19, 212, 31 + this.hitStreak - 1);
    }

    if (this.cursorX2 != 0) {
      banners[0].draw(graphics, 301, 212, 31 + this.cursorX2 - 1);
    }

    if (gameMode != 4 && battleMenu.energy < battleMenu.maxHealth / 2 && battleMenu.pauseFlags[40] == 0 && gameMode != 10) {
      ++this.endY;
      // The hint blinks by showing on three frames out of four.
      if (this.endY % 4 != 0) {
        drawOutlinedText("\u9690\u85cf\u8d85\u6740\u53ef\u4ee5\u53d1\u52a8\uff01", 12253693, 18270, 160, 65, 17);
      }
    }

    if (gameMode != 10) {
      // comboTimer is only counted down here, so in mode 10 it never decreases.
      if (battleMenu.comboTimer > 0) {
        --battleMenu.comboTimer;
        if (battleMenu.comboCount > 1) {
          this.drawAnimation(banners[2], 106, 80);
          // Combo digits are frames 19 + digit. The tens digit is drawn only from 10 upward, so a
          // combo of 23 uses frames 21 and 22.
          if (battleMenu.comboCount / 10 > 0) {
            banners[2].draw(graphics, 32, 80, 19 + battleMenu.comboCount / 10);
          }

          banners[2].draw(graphics, 53, 80, 19 + battleMenu.comboCount % 10);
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
    if (battleMenu.hitFlash > 0) {
      banners[0].draw(graphics, 160, 120, 16);
    }

    if (opponent.hitFlash > 0) {
      banners[0].draw(graphics, 160, 120, 17);
    }

    if (difficulty != 2 && gameMode != 10 && gameMode != 3) {
      // The timer shows two digits, tens then ones, so it expects timeLimit from 0 to 99.
      banners[0].draw(graphics, 154, 32, timeLimit / 10);
      banners[0].draw(graphics, 164, 32, timeLimit % 10);
    } else if (gameMode == 10) {
      drawOutlinedText("\u6559\u5b66", 16777215, 18270, 160, 32, 33);
    } else {
      drawOutlinedText("\u65e0\u9650", 16777215, 18270, 160, 32, 33);
    }

    // This draws the bottom panel in mode 10 only when subState is 0 and hasNetwork is set.
    if (gameMode == 10 && tutorialState == 0 && hasNetwork) {
      graphics.setClip(0, 220, 320, 20);
      graphics.setFont(uiFont);
      drawPanel(2, false);
    }

    graphics.setColor(8381434);
    graphics.setClip(0, 0, 320, 240);
    graphics.fillTriangle(12, 233, 2, 233, 8, 239);
    graphics.setColor(0);
  }

  /** Runs one loading step; returns 1 if the step exists, 0 otherwise. */
  private final int checkTimer(int step) {
    switch (step) {
      case 0:
        // Step 0 also releases the previous fighters and sheets before anything new is loaded.
        loadTilesetImage(0, 0, 0);
        this.opponentOrder = null;
        this.bonusIndex = 0;
        clearKeys();
        this.loadCharacterData();
        return 1;
      case 1:
        this.updateAudio();
        scrollX = scrollY = 0;
        return 1;
      case 2:
        loadFogImages();
        clearFogBuffer();
        return 1;
      case 3:
        chargeAnim.load("/mainmenu");
        chargeAnim.selectVariant(0, 80);
        return 1;
      case 4:
        chargeFrames[0] = new Sprite(-1, -1, 1, 0, chargeAnim, true);
        chargeFrames[1] = new Sprite(-1, -1, 1, 1, chargeAnim, true);
        chargeFrames[2] = new Sprite(-1, -1, 1, 2, chargeAnim, true);
        chargeFrames[4] = new Sprite(-1, -1, 1, -1, chargeAnim, false);
        layerE.load("/mainmenu_ren0");
        layerE.selectVariant(0, 0);
        mainRenFrame0 = new Sprite(-1, -1, 38, 0, layerE, true);
        comboAnim.load("/mainmenu_ren1");
        comboAnim.selectVariant(0, 0);
        comboFrame = new Sprite(-1, -1, 39, 0, comboAnim, true);
        finisherAnim.load("/mainmenu_ren2");
        finisherAnim.selectVariant(0, 0);
        finisherFrame = new Sprite(-1, -1, 40, 0, finisherAnim, true);
        introAnim.load("/mainmenu_ren3");
        introAnim.selectVariant(0, 0);
        introFrame = new Sprite(-1, -1, 41, 0, introAnim, true);
        return 1;
      case 5:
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
        effectBankSprites.load("/effect");
        effectBankSprites.selectVariant(0, 0);
        effectFrames[0] = new Sprite(-1, -1, 22, 6, effectBankSprites, true);
        effectFrames[1] = new Sprite(-1, -1, 22, 0, effectBankSprites, true);
        return 1;
      case 8:
        return 1;
      default:
        return 0;
    }
  }

  /**
   * This follows the same stepped loading as checkTimer but stops after step 4, returning 0 for
   * any later step.
   */
  private final int checkPhase(int step) {
    switch (step) {
      case 0:
        bgScroll = 0;
        this.opponentOrder = null;
        this.bonusIndex = 0;
        clearKeys();
        this.loadCharacterData();
        return 1;
      case 1:
        this.updateAudio();
        scrollX = scrollY = 0;
        return 1;
      case 2:
        loadFogImages();
        clearFogBuffer();
        return 1;
      case 3:
        chargeAnim.load("/mainmenu");
        chargeAnim.selectVariant(0, 80);
        return 1;
      case 4:
        chargeFrames[0] = new Sprite(-1, -1, 1, 0, chargeAnim, true);
        chargeFrames[1] = new Sprite(-1, -1, 1, 1, chargeAnim, true);
        chargeFrames[2] = new Sprite(-1, -1, 1, 2, chargeAnim, true);
        chargeFrames[4] = new Sprite(-1, -1, 1, -1, chargeAnim, false);
        layerE.load("/mainmenu_ren0");
        layerE.selectVariant(0, 0);
        mainRenFrame0 = new Sprite(-1, -1, 38, 0, layerE, true);
        comboAnim.load("/mainmenu_ren1");
        comboAnim.selectVariant(0, 0);
        comboFrame = new Sprite(-1, -1, 39, 0, comboAnim, true);
        finisherAnim.load("/mainmenu_ren2");
        finisherAnim.selectVariant(0, 0);
        finisherFrame = new Sprite(-1, -1, 40, 0, finisherAnim, true);
        introAnim.load("/mainmenu_ren3");
        introAnim.selectVariant(0, 0);
        introFrame = new Sprite(-1, -1, 41, 0, introAnim, true);
        return 1;
      default:
        return 0;
    }
  }

  /**
   * This is stepped splash loading; unlike the other loaders, it returns -1 past the last step.
   */
  private final int checkSplash(int step) {
    switch (step) {
      case 0:
        cachedImages = new Image[1];
        // Face 64 is proportional and size 8 is small; curStage becomes the width of one sample
        // glyph plus 2 pixels of spacing.
        graphics.setFont(Font.getFont(64, 0, 8));
        curStage = (graphics.getFont().stringWidth("\u6676") + 2);
        return 1;
      case 1:
        loadStringTable();
        scrollX = scrollY = 0;
        return 1;
      case 2:
        bundle.load("/BJAlogo");
        bundle.selectVariant(0, 0);
        splashSprite = new Sprite(-1, -1, 0, 0, bundle, true);
        return 1;
      case 3:
        return 1;
      case 4:
        arrowSprites.load("/arrow");
        arrowSprites.selectVariant(0, 0);
        arrowFrames[0] = new Sprite(-1, -1, 2, 0, arrowSprites, true);
        arrowFrames[1] = new Sprite(-1, -1, 2, 1, arrowSprites, true);
        arrowFrames[5] = new Sprite(-1, -1, 2, 5, arrowSprites, true);
        arrowFrames[8] = new Sprite(-1, -1, 2, 8, arrowSprites, true);
        arrowFrames[7] = new Sprite(-1, -1, 2, 7, arrowSprites, true);
        arrowFrames[7] = new Sprite(-1, -1, 2, 7, arrowSprites, true);
        arrowFrames[9] = new Sprite(-1, -1, 2, 9, arrowSprites, true);
        arrowFrames[3] = new Sprite(-1, -1, 2, 3, arrowSprites, true);
        arrowFrames[4] = new Sprite(-1, -1, 2, 4, arrowSprites, true);
        arrowFrames[10] = new Sprite(-1, -1, 2, 10, arrowSprites, true);
        return 1;
      case 5:
        cutsceneAnim.load("/stringc");
        cutsceneAnim.selectVariant(0, 300);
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
   * This drops both fighter references and releases the shared sheets so their memory can be
   * reclaimed before the next load.
   */
  private final void loadCharacterData() {
    battleMenu = null;
    opponent = null;
    flyAnim.release();
    bgSprites2.release();
    fontSprites.release();
    decidingSheet.release();
    commonSheet.release();
    colorSheet.release();
    flyAnim.release();
    teachLayer.release();
    bodyAnim.release();
    headAnim.release();
    effectBankSprites.release();
    this.clearAnimations();
    System.gc();
  }

  /**
   * Each field is nulled after release, so calling this again skips anything already freed.
   */
  private final void clearAnimations() {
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

  static final void loadStringTable() {
    cutsceneAnim = new Layer();
    cutsceneAnim.load("/stringc");
    cutsceneAnim.selectVariant(0, 100);
    // All 64 charIndex entries start as -1.
    for (int i = 0; i < 64; ++i) {
      charIndex[i] = -1;
    }

    try {
      // The resource layout is a short count, then count length bytes, then one short per
      // character for all strings in order. Lengths are signed bytes, so each must be 0 to 127.
      DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/Str_index"));
      strCount = stream.readShort();
      frameCounts = new byte[strCount];
      frameOffsets = new short[strCount];
      stream.readFully(frameCounts);
      // Each string's start offset is the running sum of the preceding lengths.
      short total = 0;
      for (int i = 0; i < strCount; ++i) {
        frameOffsets[i] = total;
        total += frameCounts[i];
      }

      // With lengths 3, 5 and 2, the offsets are 0, 3 and 8, and strData holds 10 shorts.
      frameData = new short[total];
      for (int i = 0; i < total; ++i) {
        frameData[i] = stream.readShort();
      }

      stream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  static final void drawIndexedText(Graphics g, int x, int y, int frame) {
    cutsceneAnim.paint(g, x, y, frame, 0);
  }

  /**
   * When arrowFrames[7] is loaded and state is not 34, the soft-key label is an image frame 37 +
   * labelIndex; otherwise menuLabels[labelIndex] is drawn as text. leftSide picks the screen
   * corner.
   */
  private final void drawPanel(int labelIndex, boolean leftSide) {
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
   * This draws the text eight times at 1-pixel offsets in outlineColor, then once on top. It
   * always switches to uiFont and leaves the color at 0. Outside state 33 it also resets the clip
   * to the full screen, which undoes any clip the caller set.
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
   * This loads the masks from "/pbg" + paletteIndex and applies mask i to target.pixels[slot *
   * maskCount + i]; with 4 masks and slot 2, that is entries 8 to 11. The temporary layer is
   * released afterwards.
   */
  private final void loadPaletteFrames(Layer target, int paletteIndex) {
    this.dialogAnim = new Layer();
    this.dialogAnim.load("/pbg" + paletteIndex);
    this.dialogAnim.selectVariant(0, 0);

    for (int i = 0; i < this.dialogAnim.pixels.length; ++i) {
      int index = i + target.slot * this.dialogAnim.pixels.length;
      target.pixels[index] = blendAlpha(target.pixels[index], this.dialogAnim.pixels[i]);
    }

    this.dialogAnim.release();
    this.dialogAnim = null;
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
      // The loop covers the mask's pixel count, so the mask must not be larger than the base
      // image.
      int count = maskWidth * maskHeight;

      for (int i = 0; i < count; ++i) {
        // A mask byte of 0 keeps the base pixel's own alpha; for example, 0x80 gives alpha 128.
        int alpha = maskPixels[i] & 255;
        if (alpha != 0) {
          basePixels[i] = alpha << 24 | basePixels[i] & 16777215;
        }
      }
    }

    return Image.createRGBImage(basePixels, width, height, true);
  }

  private static final int[] extractPixels(Image image) {
    int width = image.getWidth();
    int height = image.getHeight();
    int[] pixels = new int[width * height];
    image.getRGB(pixels, 0, width, 0, 0, width, height);
    return pixels;
  }

  public final void drawHero(Fighter fighter, int index) {
    // When fixed is 1, facing is recomputed each frame from the sign of gravity times dirX; a
    // product of 0 or less means flipped.
    if (fighter.fixed[index] == 1) {
      fighter.flipped[index] = fighter.facing * fighter.dirX[index] <= 0;
    }

    // A paused fighter still moves this element if lockFlags is 1; drawing happens either way.
    if (fighter.pauseTimer <= 0 || fighter.lockFlags[index] == 1) {
      // A value of -1 means scripted motion every frame and 0 means velocity physics. A positive n
      // runs scripted motion while building up velocity for n frames, then counts down to 0, which
      // switches to physics.
      switch (fighter.actionTypes[index]) {
        case -1:
          fighter.applyMotion(fighter, fighter.pos, fighter.motionId[index], fighter.motionData[index * 2], fighter.motionData[index * 2 + 1], index * 2);
          break;
        case 0:
          fighter.vel[index * 2] += fighter.accel[index * 2];
          fighter.vel[index * 2 + 1] += fighter.accel[index * 2 + 1];
          // Horizontal velocity is multiplied by gravity, which also acts as the facing sign.
          fighter.pos[index * 2] += fighter.vel[index * 2] * fighter.facing;
          fighter.pos[index * 2 + 1] += fighter.vel[index * 2 + 1];
          break;
        default:
          fighter.applyMotion(fighter, fighter.pos, fighter.motionId[index], fighter.motionData[index * 2], fighter.motionData[index * 2 + 1], index * 2);
          fighter.vel[index * 2] += fighter.accel[index * 2];
          fighter.vel[index * 2 + 1] += fighter.accel[index * 2 + 1];
          fighter.actionTypes[index]--;
          break;
      }
    }

    this.drawAnimation(fighter.anims[index], fighter.pos[index * 2] + scrollX, fighter.pos[index * 2 + 1] + scrollY, fighter.flipped[index]);
  }

  public final void drawActors(Fighter fighter) {
    graphics.setClip(0, 0, 320, 240);

    // A slot is freed as soon as its animation reports finished, so the last frame is drawn once
    // before the slot is cleared.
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
     * Draws maxLevel drops on a 320x240 screen and seeds 30 on the first call. partMax holds a
     * drop's x and partAtk its y; both wrap, so a drop leaving one edge reappears at the other.
     */
    public static final void drawRain() {
        if (!demoMode) {
            for (int i = 0; i < 30; ++i) {
                // Seeds x every 8 pixels (0 to 232), y from 0 to 237 (99 * 240 / 100), a y step of
                // 110 to 117, an x step of 107 to 112 and image 0 to 2.
                GameCanvas.partMax[i] = i * 8;
                GameCanvas.partAtk[i] = randomRange(0, 100) * 240 / 100;
                GameCanvas.partFlags[i] = (byte)(110 + randomRange(0, 8));
                GameCanvas.partStates[i] = (byte)(107 + randomRange(0, 6));
                GameCanvas.partHp[i] = randomRange(0, 3);
            }
            demoMode = true;
        }
        graphics.setColor(-2368549);
        for (int i = 0; i < GameCanvas.maxLevel; ++i) {
            partAtk[i] += partFlags[i];
            partMax[i] -= partStates[i];
            // The wrap loops keep y within 0..240 and x within 0..320.
            while (GameCanvas.partAtk[i] < 0) {
                partAtk[i] += 240;
            }
            while (GameCanvas.partAtk[i] > 240) {
                partAtk[i] -= 240;
            }
            while (GameCanvas.partMax[i] > 320) {
                partMax[i] -= 320;
            }
            while (GameCanvas.partMax[i] < 0) {
                partMax[i] += 320;
            }
            // result unused; only advances the random sequence
            randomRange(13, 23);
            switch (GameCanvas.partHp[i]) {
                case 0: {
                    GameCanvas.currentRainImage = GameCanvas.logoImage;
                    break;
                }
                case 1: {
                    GameCanvas.currentRainImage = GameCanvas.logoImage2;
                    break;
                }
                case 2: {
                    GameCanvas.currentRainImage = GameCanvas.rainImage2;
                    break;
                }
            }
            graphics.drawImage(GameCanvas.currentRainImage, GameCanvas.partMax[i], GameCanvas.partAtk[i], 0);
        }
        // About one frame in 100, the whole screen is filled white after the drops.
        if (randomRange(0, 100) >= 99) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 320, 240);
        }
    }
    
    static final void loadRainImages() {
        try {
            GameCanvas.logoImage = Image.createImage("/rain0.png");
            GameCanvas.logoImage2 = Image.createImage("/rain1.png");
            GameCanvas.rainImage2 = Image.createImage("/rain2.png");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Draws up to 50 fog puffs, only in slots below fogCount. A slot with enemyHp 0 respawns at x
     * offset 320 with y from 10 to 199, speed 1 or 2 and image 0 to 2. Each respawn of slot 0 adds
     * 5 slots, and the loop caps them at 50.
     */
    public static final void drawFog() {
        for (int i = 0; i < 50; ++i) {
            if (i < GameCanvas.fogCount) {
                if (GameCanvas.enemyHp[i] == 0) {
                    GameCanvas.enemyTimer[i] = 320;
                    GameCanvas.enemyDir[i] = randomRange(10, 200);
                    GameCanvas.enemyState[i] = randomRange(1, 3);
                    GameCanvas.enemyType[i] = 0;
                    GameCanvas.enemyFlags[i] = randomRange(0, 3);
                    GameCanvas.enemyHp[i] = 1;
                    if (i == 0 && GameCanvas.fogCount < 50) {
                        GameCanvas.fogCount += 5;
                    }
                }
                // enemyTimer is the fixed start offset and enemyX the distance moved. After a
                // reset enemyX is 240, so the puff restarts at 560; at speed 2 it needs about 381
                // frames to pass -200.
                final int drawX = GameCanvas.enemyX[i] + GameCanvas.enemyTimer[i];
                final int drawY = GameCanvas.enemyY[i] + GameCanvas.enemyDir[i];
                // Past x -200 the slot is marked for respawn on the next frame; this frame still
                // draws it at the old position.
                if (drawX < -200) {
                    GameCanvas.enemyX[i] = 240;
                    GameCanvas.enemyY[i] = 0;
                    GameCanvas.enemyHp[i] = 0;
                }
                if (GameCanvas.enemyHp[i] == 1) {
                    enemyX[i] -= enemyState[i];
                }
                switch (GameCanvas.enemyFlags[i]) {
                    case 0: {
                        GameCanvas.buttonImage = GameCanvas.fogImage0;
                        break;
                    }
                    case 1: {
                        GameCanvas.buttonImage = GameCanvas.cursorImage;
                        break;
                    }
                    case 2: {
                        GameCanvas.buttonImage = GameCanvas.fogImage2;
                        break;
                    }
                }
                graphics.drawImage(GameCanvas.buttonImage, drawX, drawY, 0);
            }
        }
    }
    
    /**
     * Every pixel gets one fixed ARGB value, which drawFogStrip blends because processAlpha is
     * true.
     */
    public static final void clearFogBuffer() {
        for (int i = 0; i < GameCanvas.fillBuffer.length; ++i) {
            GameCanvas.fillBuffer[i] = 687207925;
        }
    }
    
    public static final void drawFogStrip(final int x, final int y, final int width, final int height) {
        // Draws the buffer in bands 10 rows high, so fillBuffer needs at least width * 10 entries,
        // 3200 for the full screen. When height is not a multiple of 10, the last band runs past
        // it.
        for (int i = 0; i < height; i += 10) {
            graphics.drawRGB(GameCanvas.fillBuffer, 0, width, x, y + i, width, 10, true);
        }
    }
    
    public static final void loadFogImages() {
        try {
            GameCanvas.fogImage0 = Image.createImage("/fog0.png");
            GameCanvas.cursorImage = Image.createImage("/fog1.png");
            GameCanvas.fogImage2 = Image.createImage("/fog2.png");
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
     * Handles only entries whose group equals dirOffsets[n]. actionCount -2 runs until its sprite
     * is done, -1 runs forever, 0 removes without drawing, and a positive count draws and counts
     * down.
     */
    public final void updateEntities(final Fighter fighter, final int n) {
        graphics.setClip(0, 0, 320, 240);
        for (int i = 0; i < fighter.active.length; ++i) {
            if (fighter.active[i] != 0 && fighter.group[i] == GameCanvas.dirOffsets[n]) {
                fighter.age[i]++;
                switch (fighter.actionCount[i]) {
                    case -2: {
                        drawHero(fighter, i);
                        if (fighter.anims[i].finished) {
                            fighter.active[i] = 0;
                            break;
                        }
                        break;
                    }
                    case -1: {
                        drawHero(fighter, i);
                        break;
                    }
                    case 0: {
                        fighter.active[i] = 0;
                        break;
                    }
                    default: {
                        drawHero(fighter, i);
                        fighter.actionCount[i]--;
                        break;
                    }
                }
                // With stopOnEdge set, the effect is removed whenever stageLength is 1280, after
                // it has drawn this frame.
                if (fighter.stopOnEdge[i] != 0 && fighter.moveState == 1280) {
                    fighter.active[i] = 0;
                }
            }
        }
        for (int j = 0; j < fighter.live.length; ++j) {
            if (fighter.live[j] != 0 && fighter.group2[j] == GameCanvas.dirOffsets[n]) {
                // A timer at 0 switches to the follow-up action, or removes the part when that
                // action is -1. The timer then drops to -1, so this happens only once.
                if (fighter.lifeTimer[j] == 0) {
                    if (fighter.actionIds[j] != -1) {
                        fighter.parts[j].setFrame(fighter.actionIds[j]);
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
                    // Only positive timers tick, and not while pauseTicks is positive; a timer
                    // below 0 stays there.
                    fighter.lifeTimer[j]--;
                }
                ++fighter.tickCount;
                fighter.counter[j]++;
                // Drawn before moving, so the frame shows the position from the previous tick.
                drawAnimation(fighter.parts[j], fighter.position[j * 2] + GameCanvas.scrollX, fighter.position[j * 2 + 1] + GameCanvas.scrollY, fighter.flags[j]);
                // Positions, velocities and accelerations are interleaved, x at 2j and y at 2j+1.
                // Acceleration adds to velocity before velocity adds to position.
                if (fighter.partStun[j] <= 0 && fighter.pauseTimer <= 0) {
                    fighter.velocity[j * 2] += fighter.acceleration[j * 2];
                    fighter.velocity[j * 2 + 1] += fighter.acceleration[j * 2 + 1];
                    fighter.position[j * 2] += fighter.velocity[j * 2];
                    fighter.position[j * 2 + 1] += fighter.velocity[j * 2 + 1];
                }
                // A part is removed when its animation is done or it leaves the 320x240 screen,
                // after scrolling, by more than its margins.
                if (fighter.parts[j].finished || fighter.position[j * 2] + GameCanvas.scrollX > 320 + fighter.marginX[j] || fighter.position[j * 2] + GameCanvas.scrollX < -fighter.marginX[j] || fighter.position[j * 2 + 1] + GameCanvas.scrollY < -fighter.marginY[j] || fighter.position[j * 2 + 1] + GameCanvas.scrollY > 240 + fighter.marginY[j]) {
                    fighter.live[j] = 0;
                    fighter.frames[j] = null;
                    fighter.palettes[j] = null;
                }
            }
        }
    }
    
    /**
     * Returns a value in [n, n2) when n2 > n, and n2 when both are equal. The >>> 1 clears the
     * sign bit so the remainder is never negative; randomRange(0, 3) gives 0, 1 or 2.
     */
    static final int randomRange(final int n, final int n2) {
        if (n2 != n) {
            return n + (GameCanvas.random.nextInt() >>> 1) % (n2 - n);
        }
        return n2;
    }
    
    public final void keyPressed(final int n) {
        GameCanvas.keysPressed |= keyCodeToMask(n);
    }
    
    public final void keyReleased(final int n) {
        GameCanvas.keysReleased |= keyCodeToMask(n);
    }
    
    // maps a device key code to its bit in the key state masks
    private static final int keyCodeToMask(final int n) {
        // Negative and positive codes map alike; an unlisted code gives 0 and sets no bit.
        switch (Math.abs(n)) {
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
            case 56:
            case 98: {
                return 32768;
            }
            case 52:
            case 102: {
                return 2048;
            }
            case 53:
            case 103: {
                return 4096;
            }
            case 54:
            case 104: {
                return 8192;
            }
            case 106: {
                return 524288;
            }
            case 48:
            case 109: {
                return 131072;
            }
            case 57:
            case 110: {
                return 65536;
            }
            case 49:
            case 114: {
                return 256;
            }
            case 50:
            case 116: {
                return 512;
            }
            case 117: {
                return 262144;
            }
            case 55:
            case 118: {
                return 16384;
            }
            case 51:
            case 121: {
                return 1024;
            }
            default: {
                return 0;
            }
        }
    }
    
    protected final void pointerPressed(final int n, final int n2) {
        // The touch area is split into rows of about 70 pixels and columns of 80. A touch exactly
        // on a boundary, such as y = 70 or x = 160, matches no cell.
        if (n2 >= 0 && n2 <= 70) {
            if (n > 0 && n < 80) {
                GameCanvas.keysPressed |= keyCodeToMask(49);
            }
            if (n > 80 && n < 160) {
                GameCanvas.keysPressed |= keyCodeToMask(50);
            }
            if (n > 160 && n < 240) {
                GameCanvas.keysPressed |= keyCodeToMask(51);
            }
        }
        else if (n2 > 70 && n2 < 140) {
            if (n >= 0 && n < 80) {
                GameCanvas.keysPressed |= keyCodeToMask(52);
            }
            if (n >= 80 && n < 160) {
                GameCanvas.keysPressed |= keyCodeToMask(53);
            }
            if (n > 160 && n < 240) {
                GameCanvas.keysPressed |= keyCodeToMask(54);
            }
        }
        else if (n2 > 140 && n2 < 210) {
            if (n >= 0 && n < 80) {
                GameCanvas.keysPressed |= keyCodeToMask(55);
            }
            if (n >= 80 && n < 160) {
                GameCanvas.keysPressed |= keyCodeToMask(56);
            }
            if (n > 160 && n < 240) {
                GameCanvas.keysPressed |= keyCodeToMask(57);
            }
        }
        else {
            if (n2 > 210 && n2 < 320 && n >= 80 && n < 160) {
                GameCanvas.keysPressed |= keyCodeToMask(48);
                return;
            }
            if (n2 > 300 && n2 < 320) {
                if (n >= 0 && n < 50) {
                    GameCanvas.keysPressed |= keyCodeToMask(21);
                }
                if (n > 190 && n < 240) {
                    GameCanvas.keysPressed |= keyCodeToMask(22);
                }
            }
        }
    }
    
    protected final void pointerReleased(final int n, final int n2) {
        // The release position is ignored, and every cell's bit is released.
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
    
    /**
     * Call once per frame. A key pressed and released between two polls is still seen: keysPressed
     * sets it in keyState for this poll and keyTriggered records it so the next poll clears it.
     */
    private static final void pollKeys() {
        // Taken before the masks change, so it holds the previous poll's state.
        GameCanvas.prevKeys = GameCanvas.keyState;
        GameCanvas.keyState &= ~GameCanvas.keysReleased;
        // Clears keys tapped within the last poll, since no further release will arrive for them.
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
            // There are 42 animation slots, and records are read until readAnimEntry returns
            // false. Music is loaded afterwards even if reading failed.
            final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
            Sprite.frameRects = new short[42][];
            Sprite.partData = new short[42][];
            Sprite.extraData = new short[42][];
            Sprite.frameIndexTable = new short[42][];
            Sprite.partIndexTable = new short[42][];
            Sprite.maskA = new byte[42][];
            Sprite.maskB = new byte[42][];
            Sprite.maskC = new byte[42][];
            while (readAnimEntry(dataInputStream)) {}
            dataInputStream.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        this.loadAllMusic();
    }
    
    /**
     * Reads one record into slot n of the Sprite tables. It returns false on id 255, an empty
     * stream or any exception, which ends the loop in initResources; an id of 42 or more throws
     * and so also ends loading.
     */
    public static final boolean readAnimEntry(final DataInputStream dataInputStream) {
        try {
            if (dataInputStream.available() > 0) {
                final int n = readTyped(dataInputStream, 3);
                if (n == 255) {
                    return false;
                }
                final int typed = readTyped(dataInputStream, 4);
                Sprite.frameRects[n] = new short[5 * typed];
                for (int i = 0; i < 5 * typed; ++i) {
                    Sprite.frameRects[n][i] = dataInputStream.readShort();
                }
                final int typed2 = readTyped(dataInputStream, 3);
                Sprite.frameIndexTable[n] = new short[typed2 + 1];
                int n4 = 0;
                for (int j = 1; j <= typed2; ++j) {
                    // Each group adds count * 4 shorts, and the table holds running offsets with 0
                    // at index 0. Example: counts 2 and 3 give {0, 8, 20} and 20 shorts of part
                    // data.
                    n4 += readTyped(dataInputStream, 3) * 4;
                    Sprite.frameIndexTable[n][j] = (short)n4;
                }
                Sprite.partData[n] = new short[n4];
                for (int k = 0; k < n4; ++k) {
                    Sprite.partData[n][k] = dataInputStream.readShort();
                }
                // The 12 shorts per group are kept only for slots 16 and up. Lower slots still
                // read and discard them so the stream stays aligned for the fields that follow.
                if (n >= 16) {
                    Sprite.extraData[n] = new short[12 * typed2];
                    for (int l = 0; l < 12 * typed2; ++l) {
                        Sprite.extraData[n][l] = dataInputStream.readShort();
                    }
                }
                else {
                    for (int n5 = 0; n5 < 12 * typed2; ++n5) {
                        dataInputStream.readShort();
                    }
                }
                System.gc();
                final int typed3 = readTyped(dataInputStream, 3);
                Sprite.partIndexTable[n] = new short[typed3 + 1];
                int n6 = 0;
                for (int n7 = 1; n7 <= typed3; ++n7) {
                    // Running offsets as above but without the * 4. Counts 5 and 7 give {0, 5,
                    // 12}, so maskA and maskB get 12 bytes and maskC gets 24.
                    n6 += readTyped(dataInputStream, 3);
                    Sprite.partIndexTable[n][n7] = (short)n6;
                }
                Sprite.maskA[n] = readBytes(dataInputStream, n6);
                Sprite.maskB[n] = readBytes(dataInputStream, n6);
                Sprite.maskC[n] = readBytes(dataInputStream, n6 << 1);
                // In state 13 this runs after every record, so a listed slot is cleared even when
                // this record has just filled it. Of slots 16 to 21 only the two named in choice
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
                    for (int n8 = 16; n8 <= 21; ++n8) {
                        if (16 + GameCanvas.selected[1] != n8 && 16 + GameCanvas.selected[0] != n8) {
                            Sprite.partData[n8] = null;
                            Sprite.frameRects[n8] = null;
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
    
    /**
     * Type 0 is a signed byte, 1 a short, 2 an int, 3 an unsigned byte, anything else an unsigned
     * short. Any error, including end of stream, returns 0.
     */
    public static final int readTyped(final DataInputStream dataInputStream, final int n) {
        try {
            if (n == 0) {
                return dataInputStream.readByte();
            }
            if (n == 1) {
                return dataInputStream.readShort();
            }
            if (n == 2) {
                return dataInputStream.readInt();
            }
            if (n == 3) {
                return dataInputStream.readUnsignedByte();
            }
            return dataInputStream.readUnsignedShort();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }
    
    public static final byte[] readBytes(final DataInputStream dataInputStream, final int n) {
        final byte[] array = new byte[n];
        try {
            dataInputStream.readFully(array);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return array;
    }
    
    public final void drawAnimation(final Sprite sprite, final int n, final int i) {
        this.drawAnimation(sprite, n, i, false, false);
    }
    
    public final void drawAnimation(final Sprite sprite, final int n, final int i, final boolean b) {
        this.drawAnimation(sprite, n, i, b, false);
    }
    
    /**
     * The position is set before update and draw. The fourth argument becomes draw's third and the
     * fifth becomes its second.
     */
    public final void drawAnimation(final Sprite sprite, final int n, final int n2, final boolean b, final boolean b2) {
        sprite.setPos(n, n2);
        sprite.update();
        sprite.draw(GameCanvas.graphics, b2, b);
    }
    
    final int loadTilesetImage(final int n, final int n2, final int n3) {
        if (this.loadPakImage("/TILESET1.pak", 0, n, n2, 0, n3) == -1) {
            return -1;
        }
        if (GameCanvas.state == 19 || GameCanvas.state == 12 || GameCanvas.state == 13) {
            final int width = GameCanvas.optionImages[n3].getWidth();
            final int height = GameCanvas.optionImages[n3].getHeight();
            final int[] array = new int[width * height];
            GameCanvas.optionImages[n3].getRGB(array, 0, width, 0, 0, width, height);
        }
        System.gc();
        return 1;
    }
    
    // opens a pak resource and skips forward to the start of entry n
    static final void openPakEntry(final String s, final int n) {
        try {
            GameCanvas.pakStream = s.getClass().getResourceAsStream(s);
            int n2 = 0;
            // The pak name is compared by reference, so only the same String instance reuses the
            // cached offset table. String literals are interned, so repeated calls with one
            // literal hit the cache.
            if (s != GameCanvas.gameVersion) {
                GameCanvas.gameVersion = s;
                // The header is a 2-byte little-endian entry count, then one 4-byte little-endian
                // offset per entry, counted from the end of the header.
                GameCanvas.lastSavedSlot = (0xFF & GameCanvas.pakStream.read()) | (0xFF & GameCanvas.pakStream.read()) << 8;
                GameCanvas.pakDataStart = 2 + (GameCanvas.lastSavedSlot << 2);
                int i = 0;
                // For /SFX.pak the table is written from slot n upward and the loop end moves up
                // by n, so all offsets are still read while slots below n keep their earlier
                // values.
                if (s.equals("/SFX.pak")) {
                    i = n;
                    GameCanvas.lastSavedSlot += n;
                }
                while (i < GameCanvas.lastSavedSlot) {
                    GameCanvas.itemIds[i] = (0xFF & GameCanvas.pakStream.read()) | (0xFF & GameCanvas.pakStream.read()) << 8 | ((0xFF & GameCanvas.pakStream.read()) << 16 | (0xFF & GameCanvas.pakStream.read()) << 24);
                    if (i != 0) {
                        // Each entry's size is the gap to the next offset, so the last entry in
                        // the table gets no size here.
                        GameCanvas.itemCounts[i - 1] = GameCanvas.itemIds[i] - GameCanvas.itemIds[i - 1];
                    }
                    ++i;
                }
            }
            else {
                n2 = GameCanvas.pakDataStart;
            }
            // A fresh stream starts at byte 0. On a first open the header has just been read, so
            // only the entry offset is skipped; on a cached open the header is skipped as well.
            // Example: 3 entries give a data start of 2 + 3 * 4 = 14, so offset 100 means skipping
            // 114 bytes from the fresh stream.
            int n5 = n2 + GameCanvas.itemIds[n];
            final byte[] array = new byte[1024];
            // Skips forward by reading into a 1 KB scratch buffer. Example: 2500 bytes is two
            // 1024-byte reads, then 452.
            while (n5 > 1024) {
                new DataInputStream(GameCanvas.pakStream).readFully(array, 0, 1024);
                n5 -= 1024;
            }
            if (n5 > 0) {
                new DataInputStream(GameCanvas.pakStream).readFully(array, 0, n5);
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
    
    final int loadPakImage(final String s, int i, final int n, final int n2, final int n3, final int n4) {
        final byte[] array = new byte[51200];
        int n5;
        int n6;
        int n7;
        try {
            if (GameCanvas.cachedImages[i] != null) {
                GameCanvas.cachedImages[i] = null;
                System.gc();
            }
            // Numbers 13 and up map back onto entries from 0, so 13 and 0 read the same entry.
            openPakEntry(s, (n >= 13) ? (n - 13) : n);
            // An image entry starts with three 2-byte little-endian lengths: a head, a tail and
            // one variant chunk.
            n5 = (0xFF & GameCanvas.pakStream.read()) | (0xFF & GameCanvas.pakStream.read()) << 8;
            n6 = (0xFF & GameCanvas.pakStream.read()) | (0xFF & GameCanvas.pakStream.read()) << 8;
            n7 = (0xFF & GameCanvas.pakStream.read()) | (0xFF & GameCanvas.pakStream.read()) << 8;
            if (GameCanvas.pakStream.read(array, 0, n5) != n5) {
                return -1;
            }
            // The tail is placed after room for one chunk, so the buffer ends up as head, chunk,
            // tail. n5 + n7 + n6 must fit in 51200 bytes.
            if (GameCanvas.pakStream.read(array, n5 + n7, n6) != n6) {
                return -1;
            }
            // A 2-byte variant count follows the tail; asking for variant n2 needs a count of at
            // least n2, otherwise -1.
            if (((0xFF & GameCanvas.pakStream.read()) | (0xFF & GameCanvas.pakStream.read()) << 8) < n2) {
                return -1;
            }
            if (n2 != 0) {
                // Every variant is n7 bytes, so variant n2 starts n2 * n7 bytes on. Example: with
                // 300-byte chunks, variant 2 skips 600 bytes.
                GameCanvas.pakStream.skip(n2 * n7);
            }
            if (GameCanvas.pakStream.read(array, n5, n7) != n7) {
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
            // The pak is closed before decoding; only head, chunk and tail are passed to
            // createImage.
            GameCanvas.optionImages[n4] = Image.createImage(array, 0, n5 + n7 + n6);
        }
        catch (Exception ex2) {
            return -1;
        }
        System.gc();
        return 1;
    }
    
    static final void loadMusicData(final int n) {
        try {
            openPakEntry("/BGM.pak", n);
            // The size comes from itemCounts, which holds a size only for entries followed by
            // another offset.
            final byte[] array = new byte[GameCanvas.itemCounts[n]];
            new DataInputStream(GameCanvas.pakStream).readFully(array);
            GameCanvas.musicData[n] = array;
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
     * Plays musicData[n] as MIDI with loop count n2 and volume n3, only while isLoading is set.
     * The volume control is fetched after realize and prefetch, because a Player exposes controls
     * only once realized. In MMAPI a loop count of -1 loops forever and 0 is rejected.
     */
    static final void playMidi(final int n, final int n2, final int n3) {
        if (!GameCanvas.isLoading) {
            return;
        }
        try {
            stopPlayers(true, false);
            if (GameCanvas.bgm != null) {
                GameCanvas.bgm.close();
            }
            final ByteArrayInputStream stream = new ByteArrayInputStream(GameCanvas.musicData[n]);
            GameCanvas.bgm = Manager.createPlayer(stream, "audio/midi");
            stream.close();
            System.gc();
            GameCanvas.bgm.realize();
            GameCanvas.bgm.prefetch();
            ((VolumeControl) GameCanvas.bgm.getControl("VolumeControl")).setLevel(n3);
            GameCanvas.bgm.setLoopCount(n2);
            GameCanvas.bgm.start();
            // Set only after start succeeds, so a failure keeps the previous id.
            GameCanvas.midiId = n;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * 400 is Player.STARTED, so a paused or finished player counts as not playing. b picks the
     * MIDI player, matched against midiId, or the sound player, matched against bgmId.
     */
    static final boolean isPlaying(final int n, final boolean b) {
        boolean b2 = false;
        if (GameCanvas.bgm != null && b) {
            if (GameCanvas.bgm.getState() == 400 && GameCanvas.midiId == n) {
                b2 = true;
            }
        }
        else if (GameCanvas.sfxPlayer != null && GameCanvas.sfxPlayer.getState() == 400 && !b && GameCanvas.bgmId == n) {
            b2 = true;
        }
        return b2;
    }
    
    /**
     * Stops and closes both players.
     */
    static final void clearKeys() {
        stopPlayers(true, true);
    }
    
    /**
     * With both flags, both players are stopped and closed unconditionally. b alone closes the
     * MIDI player only when midiId is at most 8 and it is playing; b2 alone closes the sound
     * player only when bgmId is at least 8 and it is playing. Each is stopped, deallocated, closed
     * and dropped, in that order.
     */
    static final void stopPlayers(final boolean b, final boolean b2) {
        try {
            if (b2 && b) {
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
            else if (b) {
                if (GameCanvas.bgm != null && GameCanvas.midiId <= 8 && isPlaying(GameCanvas.midiId, true)) {
                    GameCanvas.bgm.stop();
                    GameCanvas.bgm.deallocate();
                    GameCanvas.bgm.close();
                    GameCanvas.bgm = null;
                }
            }
            else if (b2 && GameCanvas.sfxPlayer != null && GameCanvas.bgmId >= 8 && isPlaying(GameCanvas.bgmId, false)) {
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
        // Slots 0 to 18 match BGM.pak entries one to one.
        GameCanvas.musicData = new byte[19][];
        for (int i = 0; i < 19; ++i) {
            loadMusicData(i);
        }
    }
    
    /**
     * Only in trial mode and for n from 0 to 9: plays musicData[n + 8], slots 8 to 17, as WAV,
     * replacing the current sound, with loop count n2 and volume n3.
     */
    static final void drawOverlay(int n, final int n2, final int n3, final int n4) {
        if (GameCanvas.showMusicPopup && n >= 0 && n <= 9) {
            n += 8;
            try {
                stopPlayers(false, true);
                if (GameCanvas.sfxPlayer != null) {
                    GameCanvas.sfxPlayer.close();
                }
                GameCanvas.sfxPlayer = Manager.createPlayer(new ByteArrayInputStream(GameCanvas.musicData[n]), "audio/x-wav");
                System.gc();
                GameCanvas.sfxPlayer.realize();
                GameCanvas.sfxPlayer.prefetch();
                ((VolumeControl) GameCanvas.sfxPlayer.getControl("VolumeControl")).setLevel(n3);
                GameCanvas.sfxPlayer.setLoopCount(n2);
                GameCanvas.sfxPlayer.start();
                GameCanvas.bgmId = n;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Drops all 19 buffers, so loadAllMusic must run again before anything can play.
     */
    static final void releaseMusic() {
        try {
            clearKeys();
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
    // four flags, bonusCount, runCount as a big-endian int, rewardCount.
    static final void saveProgress() {
        int index = 0;

        try {
            RecordStore save = RecordStore.openRecordStore("FTG6", true);
            buffer[index++] = (byte)bonusLevel;
            buffer[index++] = (byte)difficulty;
            buffer[index++] = bonusFlag ? (byte)1 : (byte)0;
            buffer[index++] = showMusicPopup ? (byte)1 : (byte)0;
            buffer[index++] = isLoading ? (byte)1 : (byte)0;
            buffer[index++] = gameOver ? (byte)1 : (byte)0;

            for(int i = 0; i < key.length; ++i) {
                for(int j = 0; j < 2; ++j) {
                    buffer[index++] = (byte)(( key[i][j] >> 24 ) & 0xFF );
                    buffer[index++] = (byte)(( key[i][j] >> 16 ) & 0xFF );
                    buffer[index++] = (byte)(( key[i][j] >>  8 ) & 0xFF );
                    buffer[index++] = (byte)(( key[i][j]       ) & 0xFF );
                }
            }

            buffer[index++] = highScorePrompt ? (byte)1 : (byte)0;
            buffer[index++] = modesUnlocked ? (byte)1 : (byte)0;
            buffer[index++] = hasNetwork ? (byte)1 : (byte)0;
            buffer[index++] = forceRestart ? (byte)1 : (byte)0;
            buffer[index++] = sendNumber;
            buffer[index++] = (byte)((runCount >> 24) & 255);
            buffer[index++] = (byte)((runCount >> 16) & 255);
            buffer[index++] = (byte)((runCount >> 8) & 255);
            buffer[index++] = (byte)(runCount & 255);
            buffer[index] = (byte) (rewardCount & 255);

            if(save.getNumRecords() == 0) {
                save.addRecord(buffer, 0, buffer.length);
            } else {
                save.setRecord(1, buffer, 0, buffer.length);
            }

            save.closeRecordStore();
        } catch (Exception objErr) {
            System.out.println("e" + objErr.toString());
        }

        System.gc();
    }

    final void updateAudio() {
        int index = 0;
        byte[] data;

        try {
            RecordStore record = RecordStore.openRecordStore("FTG6", true);
            if(record.getNumRecords() == 0) {
                soundOn = true;
                return;
            }

            soundOn = false;
            data = record.getRecord(1);
            record.closeRecordStore();
            bonusLevel = data[index++];
            difficulty = data[index++];
            bonusFlag = data[index++] == 1;
            showMusicPopup = data[index++] == 1;
            isLoading = data[index++] == 1;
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

    private static final void initScoreBoard(int color, int alphaIndex) {
        m_nScoreBuf = null;
        m_nScoreBuf = new int[7680];
        // alpha levels for the translucent overlay
        int[] alphas = new int[]{0, 117440512, 838860800, 1275068416, 1694498816, 2130706432, -1744830464, -1325400064};

        int i;
        for(i = 0; i < alphas.length; ++i) {
            alphas[i] = color | alphas[i];
        }

        for(i = 0; i < m_nScoreBuf.length; ++i) {
            m_nScoreBuf[i] = alphas[alphaIndex];
        }

    }

    public static final void drawScoreBoard(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);

        // covers the rectangle with the overlay in 24-pixel strips
        for(int row = y; row < y + height; row += 24) {
            graphics.drawRGB(m_nScoreBuf, 0, 320, x, row, width, Math.min(24, y + height - row), true);
        }


        if((state == 19 || state == 18) && width == 172) {
            optionSprite.draw(graphics, x, y, 27);
        }
    }

    public final void showNotify() {
        m_nScoreTime = System.currentTimeMillis();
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
        if(exiting) {
            exiting = false;
        }
        repaint();
    }

    public final void pauseGame() {
        exiting = true;
    }

    public final void hideNotify() {
        if(state != 24) {
            pendingStage = state;
        }

        pauseGame();
        clearKeys();
        resetKeyState();
    }

    public final void run() {
        while(true) {
            try {
                while(true) {
                    m_nScoreTime = System.currentTimeMillis();
                    if(!exiting) {
                        repaint();
                        serviceRepaints();
                    }

                    while(System.currentTimeMillis() - m_nScoreTime < 50L) {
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
                    optionImages[0] = null;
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
                    optionImages[0] = null;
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
                    optionImages[0] = null;
                    state = 14;
                    break;
                case 3:
                    optionImages[0] = null;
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
                    optionImages[0] = null;
                    state = 14;
                    break;
                case 3:
                    state = 3;
                }
            }
        }
    }
}
