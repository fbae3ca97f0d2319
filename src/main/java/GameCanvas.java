import com.qq.sms.QQSMS;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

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
    static short[][] defIndex = (short[][]) null;
    static int[][][] triggers = (int[][][]) null;
    static int[][][] commonData = (int[][][]) null;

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
    static int cycleLimit;
    static Layer bodyAnim;
    static Layer headAnim;
    static Layer bundle;
    static Sprite splashSprite;
    static Layer overlayLayer;
    static Sprite[] arrowFrames;
    static Layer backLoader;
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
    static Layer decidingSheet;
    static Sprite[] ballSprites;
    static Layer commonSheet;
    static Layer colorSheet;
    static Sprite[] colorFrames;
    static Layer flyAnim;
    static Sprite[] banners;
    static Image backgroundImage;
    static Layer chargeAnim;
    static Layer layerE;
    static Sprite mainRenFrame0;
    static Layer comboAnim;
    static Sprite comboFrame;
    static Layer finisherAnim;
    static Sprite finisherFrame;
    static Layer introAnim;
    static Sprite introFrame;
    static Layer selectLayer;
    static Sprite optionSprite;
    static Layer bgSprites2;
    static Sprite[] bgSprites;
    static Layer fontSprites;
    static Sprite[] fgSprites;
    static Layer teachLayer;
    static Sprite[] selectFrames;
    static Layer effectBankSprites;
    static Sprite[] effectFrames;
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

    static Font uiFont;

    String[] menuLabels;

    static int[] partAtk;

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

    public GameCanvas(CMIDlet midlet)
    {
        int[][] offsets = {
                {0, 0},
                {0, 25},
                {0, 50},
                {0, 75},
                {0, 100},
                {0, 125},
        };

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
        String[] splashPaths = {"/Splash", "/menubg", "/help", "/select"};

        this.midlet = midlet;
        sms = new QQSMS(this.midlet);
        setFullScreenMode(true);
        initResources();
        defIndex = DataLoader.readIndex("/HuaShanCommondefIndex.bin");
        triggers = DataLoader.readTriggers("/HuaShanCommontrigger.bin");
        commonData = DataLoader.readData("/HuaShanCommondata.bin");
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
                resetScene();
                state = 30;
            }
            break;

        case 2:
            drawIntro();
            break;

        case 3:
            drawLoadingProgress(5);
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
            drawLoadingPercent(5);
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
                        while (readAnimBlock(dis)) {}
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
                    emeiLayer.loadSheet("/selectplayer_emei");
                    emeiLayer.selectVariant(0, 0);
                    emeiSelect = new Sprite(-1, -1, 23, -1, emeiLayer, true);

                    gaibangLayer = new Layer();
                    gaibangLayer.loadSheet("/selectplayer_gaibang");
                    gaibangLayer.selectVariant(0, 0);
                    gaibangSelect = new Sprite(-1, -1, 24, -1, gaibangLayer, true);

                    mingjiaoLayer = new Layer();
                    mingjiaoLayer.loadSheet("/selectplayer_mingjiao");
                    mingjiaoLayer.selectVariant(0, 0);
                    mingjiaoSelect = new Sprite(-1, -1, 25, -1, mingjiaoLayer, true);

                    shaolinLayer = new Layer();
                    shaolinLayer.loadSheet("/selectplayer_shaolin");
                    shaolinLayer.selectVariant(0, 0);
                    shaolinSelect = new Sprite(-1, -1, 26, -1, shaolinLayer, true);

                    wudangLayer = new Layer();
                    wudangLayer.loadSheet("/selectplayer_wudang");
                    wudangLayer.selectVariant(0, 0);
                    wudangSelect = new Sprite(-1, -1, 27, -1, wudangLayer, true);

                    wuduLayer = new Layer();
                    wuduLayer.loadSheet("/selectplayer_wudu");
                    wuduLayer.selectVariant(0, 0);
                    wuduSelect = new Sprite(-1, -1, 28, -1, wuduLayer, true);

                    randomLayer = new Layer();
                    randomLayer.loadSheet("/selectplayer_random");
                    randomLayer.selectVariant(0, 0);
                    randomSelect = new Sprite(-1, -1, 29, -1, randomLayer, true);
                }
                break;

            case 4:
                decidingSheet.loadSheet("/Deciding");
                decidingSheet.selectVariant(0, 0);
                ballSprites[0] = new Sprite(-1, -1, 4, 0, decidingSheet, true);
                ballSprites[1] = new Sprite(-1, -1, 4, 1, decidingSheet, true);
                ballSprites[4] = new Sprite(-1, -1, 4, 4, decidingSheet, true);
                ballSprites[2] = new Sprite(-1, -1, 4, 2, decidingSheet, true);
                ballSprites[3] = new Sprite(-1, -1, 4, 3, decidingSheet, true);
                ballSprites[5] = new Sprite(-1, -1, 4, 5, decidingSheet, true);
                ballSprites[6] = new Sprite(-1, -1, 4, 6, decidingSheet, true);
                ballSprites[2] = new Sprite(-1, -1, 4, -1, decidingSheet, true);

                colorSheet.loadSheet("/selectcolor");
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
            drawStoryIntro();
            // fall through

        case 11:
            drawStoryScene();
            break;

        case 12:
            drawPrepareBattle();
            break;

        case 13:
            drawBattleSetup();
            break;

        case 14:
            drawHelpScreen2();
            break;

        case 15:
            drawHelpScreen();
            break;

        case 16:
            drawOptionMenu();
            break;

        case 17:
            selectLayer.loadSheet("/option");
            selectLayer.selectVariant(0, 9);
            optionSprite = new Sprite(-1, -1, 3, -1, selectLayer, true);
            // Unless subState is 19, the cached option image is dropped so that loadTilesetImage
            // rebuilds it. This is the one-time setup before the main menu; it falls through so
            // that the first menu frame is drawn in the same call.
            if (subState != 19)
                optionImages[0] = null;
            if (optionImages[0] == null)
                loadTilesetImage(2, 0, 0);
            playSfx(0, 5);
            state = 18;
            // fall through

        case 18:
            drawMainMenu();
            break;

        case 19:
            drawCharSelect();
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
            drawLoadingProgress(9);
            if (checkTimer(animFrame) != 1)
            {
                frameIndex = 0;
                playMidi(0, 99, 60);
                state = 2;
            }
            animFrame++;
            break;

        case 31:
            drawIntro2();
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
            drawBonusScreen();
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
                teachLayer.loadSheet("/teach");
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
            headAnim.loadSheet(factionDirs[selected[1]]);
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
                bgSprites2.loadSheet("/HuaShan_NB");
                bgSprites2.selectVariant(levelIndex2, 0);
                bgSprites[0] = new Sprite(-1, -1, 8, 0, bgSprites2, true);
                fontSprites.loadSheet("/HuaShan_NF");
                fontSprites.selectVariant(levelIndex2, 0);
                fgSprites[0] = new Sprite(-1, -1, 9, 0, fontSprites, true);
                break;

            case 1:
                stageMusic = 3;
                bgSprites2.loadSheet("/Emeishan_NB");
                bgSprites2.selectVariant(levelIndex2, 0);
                bgSprites[0] = new Sprite(-1, -1, 12, 0, bgSprites2, true);
                fontSprites.loadSheet("/Emeishan_NF");
                fontSprites.selectVariant(levelIndex2, 0);
                fgSprites[0] = new Sprite(-1, -1, 13, 0, fontSprites, true);
                break;

            case 2:
                stageMusic = 4;
                bgSprites2.loadSheet("/ShaoLinSi_NB");
                bgSprites2.selectVariant(levelIndex2, 0);
                bgSprites[0] = new Sprite(-1, -1, 10, 0, bgSprites2, true);
                fontSprites.loadSheet("/ShaoLinSi_NF");
                fontSprites.selectVariant(levelIndex2, 0);
                fgSprites[0] = new Sprite(-1, -1, 11, 0, fontSprites, true);
                break;

            case 3:
                stageMusic = 5;
                bgSprites2.loadSheet("/ZhuLin_NB");
                bgSprites2.selectVariant(levelIndex2, 0);
                bgSprites[0] = new Sprite(-1, -1, 14, 0, bgSprites2, true);
                fontSprites.loadSheet("/ZhuLin_NF");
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
        drawLoadingProgress(14);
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
            bodyAnim.loadSheet(factionDirs[selected[0]]);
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
            flyAnim.loadSheet("/interface");
            flyAnim.selectVariant(0, 0);
            loadPaletteFrames(flyAnim, 6);
            banners[0] = new Sprite(-1, -1, 6, -1, flyAnim, false);
            banners[1] = new Sprite(-1, -1, 6, -1, flyAnim, false);
            banners[1] = new Sprite(-1, -1, 6, 1, flyAnim, true);
            banners[2] = new Sprite(-1, -1, 6, 19, flyAnim, true);
            break;

        case 7:
            effectBankSprites.loadSheet("/effect");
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
        drawLoadingProgress(14);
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
            hitCooldown += (640 - hitCooldown + 5) * 1 / 2;
        else
            hitCooldown += (160 - hitCooldown) * 1 / 2;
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
}
