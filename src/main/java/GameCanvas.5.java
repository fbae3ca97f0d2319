import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 开场动画、模式选择和人物选择界面。其余成员（绘制工具、按键处理、资源加载等）在本类的其他部分中声明。
public final class GameCanvas extends Canvas implements Runnable {
    static Graphics g = null;
    static short[][] shortGrid = (short[][]) null;
    static Fighter activeFighter;
    /**
     * Index 0 is the first player's role and index 1 the second's, each 0..5.
     */
    static int[] selected = new int[2];
    static Image[] tilesetImages = new Image[2];
    static int playerX = 160;
    static byte gameState = 0;
    static String[] strs = {"/SelectColor_shaolin", "/SelectColor_Wudang", "/SelectColor_Emei", "/SelectColor_mingjiao", "/SelectColor_Gaibang", "/SelectColor_Wudu"};
    static long savedTime;
    static int gameMode;
    static int matchType;
    //开场动画期间禁止跳过
    static boolean introLocked;
    //随机对手顺序
    int[] randomGuide = null;
    int subState = 0;
    static Layer colorLayer;
    static Sprite colorSprite;
    static Sprite[] uiSprites;
    static Layer emeiLayer;
    static Sprite emeiSprite;
    static Layer gaibangLayer;
    static Sprite gaibangSprite;
    static Layer mingjiaoLayer;
    static Sprite mingjiaoSprite;
    static Layer shaolinLayer;
    static Sprite shaolinSprite;
    static Layer wudangLayer;
    static Sprite wudangSprite;
    static Layer wuduLayer;
    static Sprite wuduSprite;
    static Layer randomLayer;
    static Sprite randomSprite;
    static Layer introLayer;
    static Sprite[] introSprites;
    static Layer duelLayerA;
    static Sprite duelSpriteA;
    static Layer duelLayerB;
    static Sprite duelSpriteB;
    static Layer splashLayer;
    static Sprite splashSprite;
    static Sprite[] roleSelectSprites;
    static Sprite[] modeSelectSprites;
    static Sprite[] backgroundSprites;
    //人物选择光标
    static int roleCursor;
    static boolean stateFlag;
    int barSlide;
    int fadeSize;
    int menuFrame;
    int blinkCounter;
    int introStep;
    int stepTimer;
    boolean goNext;
    int colorIndex;
    int menuIndex;
    Sprite[] particles;
    Layer effectLayer;
    int[] particleX;
    int[] particleY;
    int lastCursor;
    //双人模式下正在选择第二个人物
    boolean pickingSecond;
    boolean leaving;
    /**
     * Role shown under the cursor, 0..6, where 6 is the random entry.
     */
    static int selectedRole;
    int[][] roleStats;
    int[] statBars;
    static int promptType;
    static int promptCursor;
    int slideOffset;
    int motionOffset;
    int tick;
    static Font font;
    public static Image screenImage;
    //上一帧按键状态
    static int beforeKey_Status;
    //当前按键状态
    static int key_status;
    static String[] modeNames;
    static String[] textLines;
    static String[][] textTable;
    static boolean unlockPromptReady;
    static boolean modesUnlocked;

    private final void drawIntro() {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.setClip(0, 0, 320, 240);
        if (introStep == 0) {
            introLayer.load_changeToRGB565("/MingJiao");
            introLayer.setOffset(0, 50);
            introSprites[0] = new Sprite(-1, -1, 19, 44, introLayer, true);
            introSprites[1] = new Sprite(-1, -1, 19, 26, introLayer, true);
            introSprites[2] = new Sprite(-1, -1, 19, 21, introLayer, true);

            mingjiaoLayer = new Layer();
            mingjiaoLayer.load_changeToRGB565("/selectplayer_mingjiao");
            mingjiaoLayer.setOffset(0, 0);
            mingjiaoSprite = new Sprite(-1, -1, 25, -1, mingjiaoLayer, true);
            introStep++;
            stepTimer = 0;
            slideOffset = 0;
            motionOffset = 0;
        } else if (introStep == 1) {
            // The emblem moves 18 px per frame: 0, 18 … 90. It then holds at x = 240 - 90 = 150
            // while slideOffset counts to 26, and resumes until motionOffset reaches 320, about 13
            // more frames.
            if (motionOffset > 72) {
                slideOffset++;
                if (slideOffset > 25) {
                    motionOffset += 18;
                }
            } else {
                motionOffset += 18;
            }
            g.setColor(17, 0, 102);
            g.fillRect(0, 13, 320, 201);
            backgroundSprites[0].setClip(0, 0, 320, 200);
            drawAnimation(backgroundSprites[0], 0, 40);
            mingjiaoSprite.draw(g, 240 - motionOffset, 215, 0);
            drawAnimation(introSprites[0], 80, 170);
            // Once slideOffset passes 25, the two side sprites spread from x = 80 by 30, 70 and
            // then 110 px each side, changing every two frames.
            if (slideOffset > 31) {
                drawAnimation(introSprites[1], -30, 170);
                drawAnimation(introSprites[2], 190, 170);
            } else if (slideOffset > 29) {
                drawAnimation(introSprites[1], 10, 170);
                drawAnimation(introSprites[2], 150, 170);
            } else if (slideOffset > 27) {
                drawAnimation(introSprites[1], 50, 170);
                drawAnimation(introSprites[2], 110, 170);
            } else if (slideOffset > 25) {
                drawAnimation(introSprites[1], 80, 170);
                drawAnimation(introSprites[2], 80, 170);
            }

            // The current stage's layers are released before the next stage's images are loaded
            // into introLayer.
            if (motionOffset >= 320) {
                for (int i = 0; i < 3; i++)
                    introSprites[i] = null;
                introLayer.release();
                mingjiaoLayer.release();
                mingjiaoLayer = null;
                mingjiaoSprite = null;
                introLayer.load_changeToRGB565("/WuDang");
                introLayer.setOffset(0, 50);
                introSprites[0] = new Sprite(-1, -1, 17, 42, introLayer, true);
                introSprites[1] = new Sprite(-1, -1, 17, 18, introLayer, true);

                wudangLayer = new Layer();
                wudangLayer.load_changeToRGB565("/selectplayer_wudang");
                wudangLayer.setOffset(0, 0);
                wudangSprite = new Sprite(-1, -1, 27, -1, wudangLayer, true);
                introStep++;
                slideOffset = 0;
                motionOffset = 0;
            }
        }
        else if (introStep == 2) {
            // The threshold here is 90, so the emblem holds at x = 108, entering from the left
            // since it is drawn at motionOffset.
            if (motionOffset > 90) {
                slideOffset++;
                if (slideOffset > 25) {
                    motionOffset += 18;
                }
            } else {
                motionOffset += 18;
            }
            g.setColor(17, 0, 102);
            g.fillRect(0, 13, 320, 201);
            backgroundSprites[0].setClip(0, 0, 320, 200);
            drawAnimation(backgroundSprites[0], 0, 40);
            wudangSprite.draw(g, motionOffset, 215, 0);
            drawAnimation(introSprites[0], 240, 170, true);
            if (slideOffset >= 18) {
                // Starts at x = 185 when slideOffset is 18 and moves 4 px left per frame.
                drawAnimation(introSprites[1], 240 - (slideOffset - 18) * 4 - 55, 123);
            }
            if (motionOffset >= 320) {
                for (int i = 0; i < 3; i++)
                    introSprites[i] = null;
                introLayer.release();
                wudangLayer.release();
                wudangLayer = null;
                wudangSprite = null;

                introLayer.load_changeToRGB565("/EMei");
                introLayer.setOffset(0, 50);
                introSprites[0] = new Sprite(-1, -1, 18, 43, introLayer, true);
                introSprites[1] = new Sprite(-1, -1, 18, 18, introLayer, true);
                emeiLayer = new Layer();
                emeiLayer.load_changeToRGB565("/selectplayer_emei");
                emeiLayer.setOffset(0, 0);
                emeiSprite = new Sprite(-1, -1, 23, -1, emeiLayer, true);
                introStep++;
                slideOffset = 0;
                motionOffset = 0;
            }
        }
        else if (introStep == 3) {
            if (motionOffset > 72) {
                slideOffset++;
                if (slideOffset > 25) {
                    motionOffset += 18;
                }
            } else {
                motionOffset += 18;
            }
            g.setColor(17, 0, 102);
            g.fillRect(0, 13, 320, 201);
            backgroundSprites[0].setClip(0, 0, 320, 200);
            drawAnimation(backgroundSprites[0], 0, 40);
            emeiSprite.draw(g, 240 - motionOffset, 215, 0);
            drawAnimation(introSprites[0], 80, 170);
            if (slideOffset >= 26) {
                drawAnimation(introSprites[1], 80, 170);
            }
            if (motionOffset >= 320) {
                for (int i = 0; i < 3; i++)
                    introSprites[i] = null;
                introLayer.release();
                // Nulling introLayer here makes the null check in the final cleanup skip it.
                introLayer = null;
                introSprites[0] = null;
                introSprites[1] = null;

                emeiLayer.release();
                emeiLayer = null;
                emeiSprite = null;
                effectLayer.load_changeToRGB565("/effect");
                effectLayer.setOffset(0, 0);
                tick = 0;
                slideOffset = 0;
                motionOffset = 0;
                introStep++;
            }
        }
        else if (introStep == 4) {
            tick++;
            g.setColor(17, 0, 102);
            g.fillRect(0, 13, 320, 201);
            backgroundSprites[0].setClip(0, 0, 320, 200);
            drawAnimation(backgroundSprites[0], 0, 40);
            drawAnimation(duelSpriteA, 110, 170);
            drawAnimation(duelSpriteB, 210, 170, true);

            //每帧最多放出一个特效
            for (int i = 0; i < 4; i++) {
                // A finished sprite is rewound instead of reallocated. The four slots are reused.
                if (particles[i] == null || particles[i].finished) {
                    if (particles[i] == null) {
                        particles[i] = new Sprite(-1, -1, 22, 0, effectLayer, false);
                    } else {
                        particles[i].setFrame(0);
                    }
                    particleX[i] = 15 - NEW_Random(0, 25);
                    particleY[i] = 40 - NEW_Random(0, 80);
                    break;
                }
            }
            for (int i = 0; i < 4; i++) {
                if (particles[i] != null
                        && !particles[i].finished) {
                    if (gameState == 14) {
                        drawAnimation(particles[i],
                                particleX[i] + playerX,
                                particleY[i]);
                    } else {
                        drawAnimation(particles[i],
                                160 + particleX[i],
                                particleY[i] + 140);
                    }
                }
            }

            if (duelSpriteB.finished) {
                for (int i = 0; i < 4; i++)
                    particles[i] = null;
                effectLayer.release();
                duelLayerA.release();
                duelLayerA = null;
                duelLayerB.release();
                duelLayerB = null;
                duelSpriteA = null;
                duelSpriteB = null;
                introStep++;
                motionOffset = 0;
                stepTimer = 0;
            }
        }
        else if (introStep == 5) {
            if (stepTimer == 0) {
                loadImageSet(1, 0, 0);
            }
            stepTimer++;
            //画面抖动
            if (stepTimer < 15) {
                // While stepTimer < 15, motionOffset alternates 8, 0, 8 …: (0+1)%3 gives 8,
                // (8+1)%3 gives 0. The image jitters between y = 16 and y = 8.
                motionOffset++;
                motionOffset %= 3;
                if (motionOffset == 0) motionOffset = 0;
                else motionOffset = 8;
            }
            g.setColor(17, 0, 102);
            g.fillRect(0, 13, 320, 201);
            backgroundSprites[0].setClip(0, 0, 320, 200);
            drawAnimation(backgroundSprites[0], 0, 40);
            g.drawImage(tilesetImages[0], 0, 8 + motionOffset, 20);
            // This step lasts 31 frames.
            if (stepTimer > 30) {
                splashLayer.load_changeToRGB565("/splash");
                splashLayer.setOffset(0, 0);
                splashSprite = new Sprite(-1, -1, 36, 0, splashLayer, true);
                introStep++;
                barSlide = 0;
                motionOffset = 0;
                stepTimer = 0;
            }
        }
        else if (introStep == 6) {
            if (motionOffset == 0) {
                loadImageSet(2, 0, 0);
            }
            g.drawImage(tilesetImages[0], 0, 0, 20);
            drawAnimation(splashSprite, 160, 120 + motionOffset);
            // fadeSize is held at 40 while the splash is still on screen. If skip set goNext
            // earlier, the fade only draws at 35 (nothing visible) until the splash passes y =
            // 360. motionOffset reaches 248 after 31 frames.
            if (motionOffset <= 240) {
                fadeSize = 40;
                motionOffset += 8;
            } else {
                motionOffset += 8;
                barSlide = 0;
                tick = 0;
                goNext = true;
            }

            if (stepTimer > 10) {
                barSlide = 0;
                tick = 0;
                motionOffset = 0;
                fadeSize = 40;
                introStep++;
                stepTimer = 18;
                goNext = true;
            }
        }
        g.setClip(0, 0, 320, 240);
        blinkCounter++;
        // The skip hint is hidden one frame in six so it blinks.
        if (blinkCounter % 6 != 0) {
            g.setFont(font);
            if (!introLocked)
                drawOutlinedText("按0键跳过", 16777215, 18270, 160, 232, 33);
        }
        // New presses only: the bit is set this frame and was clear last frame. Skipping jumps
        // straight to the fade and final cleanup, and the cleanup checks for null because any
        // stage may still be loaded.
        if ((key_status & ~beforeKey_Status & 0x20000) != 0 && !introLocked) {
            barSlide = 0;
            tick = 0;
            fadeSize = 40;
            stepTimer = 18;
            goNext = true;
        }
        if (goNext) {
            g.setClip(0, 0, 320, 240);
            g.setColor(16777215);
            if (fadeSize != 0) {
                fadeSize -= 5;
                for (int j = 0; j < 20; j++) {
                    for (int i = 0; i < 20; i++) {
                        // fadeSize must start at a multiple of 5; otherwise it steps past 0, the
                        // else branch never runs and the transition never ends. From 40 it draws
                        // at 35, 30 … 0, eight frames. Widths stay negative (nothing drawn) until
                        // fadeSize drops below 20, then the white squares grow to full 40x40
                        // cells. The 20x20 grid of cells is larger than the 320x240 screen.
                        g.fillRect(40 * i + fadeSize, 40 * j + fadeSize, 40 - fadeSize * 2, 40 - fadeSize * 2);
                    }
                }
            } else {
                barSlide = 0;
                fadeSize = 0;
                tick = 20;
                splashLayer.release();
                splashLayer = null;
                splashSprite = null;
                clearAnimations();
                // The duel resources are still loaded only if skip came during step 4 or earlier,
                // since step 4 nulls them on its own exit.
                if (duelSpriteB != null) {
                    for (int i = 0; i < 4; i++)
                        particles[i] = null;
                    effectLayer.release();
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
                blinkCounter = 0;
                motionOffset = 0;
                slideOffset = 0;
                goNext = false;
                roleCursor = 0;
                NEW_Random(0, 16);
                colorIndex = 0;
                roleCursor = 0;
                introLocked = false;
                // State 5 is entered with roleCursor, colorIndex and the counters reset.
                // introLocked is cleared so later intros can be skipped.
                loadImageSet(3, 0, 0);
                gameState = 5;
            }
        }
    }

    private final void drawSelectFaction() {
        colorIndex = 0;
        menuIndex = 0;
        tick = 0;

        effectLayer.load_changeToRGB565("/arrow");
        effectLayer.setOffset(0, 25);
        colorLayer = new Layer();
        // selected[0] indexes strs (six entries) and offsets the sprite id, so it has to be 0..5,
        // never the random role 6.
        colorLayer.load_changeToRGB565(strs[selected[0]]);
        colorLayer.setOffset(colorIndex, 0);
        colorSprite = new Sprite(-1, -1, 30 + selected[0], 0, colorLayer, true);
        gameState = 9;
    }

    private final void drawHelpPage() {
        drawSelectScreen();
        if (slideOffset >= 0) {
            g.setClip(0, 0, 320, 240);
            if ((key_status & ~beforeKey_Status & 0x8002) != 0) {
                barSlide = 0;
                // menuIndex cycles 0..2. Changing the menu resets colorIndex to the start of that
                // menu's range: 0..1 for menus 0 and 1, 2..3 for menu 2.
                menuIndex = menuIndex + 1 > 2 ? 0 : menuIndex + 1;
                if (menuIndex == 2) {
                    colorIndex = 2;
                } else {
                    colorIndex = 0;
                }

            } else if ((key_status & ~beforeKey_Status & 0x201) != 0) {
                barSlide = 0;
                menuIndex = menuIndex - 1 < 0 ? 2 : menuIndex - 1;
                if (menuIndex == 2) {
                    colorIndex = 2;
                } else {
                    colorIndex = 0;
                }

            }
            if ((key_status & ~beforeKey_Status & 0x400000) != 0) {
                if (gameMode == 2 || gameMode == 3 || gameMode == 4) {
                    pickingSecond = false;
                }
                slideOffset = -100;
                tick = -120;
                roleCursor = 0;
                colorIndex = 0;
                if (gameMode == 0)
                    randomGuide = null;
                gameState = 6;
                menuFrame = 0;
                roleCursor = 0;

            } else if ((key_status & ~beforeKey_Status & 0x200000) != 0) {
                // Menus 1 and 2 are gated by modesUnlocked. Without unlockPromptReady it goes to
                // state 32; with it, the unlock prompt opens in state 33.
                if ((menuIndex == 1 || menuIndex == 2) && !modesUnlocked && !unlockPromptReady) {
                    gameState = 32;
                } else if ((menuIndex == 1 || menuIndex == 2) && !modesUnlocked && unlockPromptReady) {
                    promptType = 1;
                    initUnlockPrompt();
                    promptCursor = 0;
                    clearKeysAndSync();
                    gameState = 33;
                } else {
                    // Menu 1 gives matchType 1; menus 0 and 2 give 2.
                    if (menuIndex == 1) {
                        matchType = 1;
                    } else {
                        matchType = 2;
                    }
                    SelectColor_selItem();
                    tick = 0;
                    motionOffset = 0;
                    slideOffset = 0;
                    roleCursor = 0;
                    NEW_Random(0, 16);
                    playMusic(6, 1, 60);
                    gameState = 10;
                }
            } else if ((key_status & ~beforeKey_Status & 0x804) != 0 && (menuIndex == 0 || menuIndex == 1)) {
                colorIndex = colorIndex - 1 < 0 ? 1 : colorIndex - 1;
            } else if ((key_status & ~beforeKey_Status & 0x804) != 0 && menuIndex == 2) {
                colorIndex = colorIndex - 1 < 2 ? 3 : colorIndex - 1;
            } else if ((key_status & ~beforeKey_Status & 0x2008) != 0 && (menuIndex == 0 || menuIndex == 1)) {
                colorIndex = colorIndex + 1 > 1 ? 0 : colorIndex + 1;
            } else if ((key_status & ~beforeKey_Status & 0x2008) != 0 && menuIndex == 2) {
                colorIndex = colorIndex + 1 > 3 ? 2 : colorIndex + 1;
            }
            // Any direction press rebuilds the color layer. The old one is released first so only
            // one is held.
            if ((key_status & ~beforeKey_Status & 0x201) != 0
                    || (key_status & ~beforeKey_Status & 0x8002) != 0
                    || (key_status & ~beforeKey_Status & 0x2008) != 0
                    || (key_status & ~beforeKey_Status & 0x804) != 0) {
                if (null != colorLayer) {
                    colorLayer.release();
                    colorLayer = null;
                    colorSprite = null;
                }
                colorLayer = new Layer();
                colorLayer.load_changeToRGB565(strs[selected[0]]);
                colorLayer.setOffset(colorIndex, 0);
                colorSprite = new Sprite(-1, -1, 30 + selected[0], 0, colorLayer, true);
            }
        }
    }

//模式选择界面
    private final void drawSelectScreen() {
        drawBackground();
        modeSelectSprites[1].draw(g, 0, 0, 4);
        drawAnimation(modeSelectSprites[1], 0, 0);
        drawAnimation(modeSelectSprites[2], 0, 0);
        drawPanel(0, true);
        drawPanel(1, false);
        if (slideOffset < 0) {
            // This eases toward 0 by half the remaining gap plus 16 and clamps at 0. From -100:
            // -100 + 132/2 = -34, then -34 + 66/2 = -1, then -1 + 33/2 = 15, clamped to 0. Input
            // in drawHelpPage waits until slideOffset >= 0.
            slideOffset = slideOffset + (32 - slideOffset) * 1 / 2 > 0 ? 0 : slideOffset + (32 - slideOffset) * 1 / 2;
        }
        tick++;
        // The menu highlight is drawn on even ticks only, so it blinks.
        if (tick % 2 == 0) {
            modeSelectSprites[0].draw(g, 0, 0, 0 + menuIndex);
        }
        drawOutlinedText(modeNames[menuIndex], 12253693, 18270, 160, 147, 17);
        if (colorSprite != null) {
            drawAnimation(colorSprite, 160, 180);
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
        if (tick % 5 == 0) {
            for (int K_total = 0; K_total < 4; K_total++) {
                if (particles[K_total] == null
                        || particles[K_total].finished) {
                    if (particles[K_total] == null) {
                        particles[K_total] = new Sprite(-1, -1, 2, 7, effectLayer, false);
                    } else {
                        particles[K_total].setFrame(7);
                    }
                    if (gameState == 14) {
                        particleX[K_total] = 20 - NEW_Random(0, 40) + activeFighter.posX;
                        particleY[K_total] = -NEW_Random(0, 50)
                                + activeFighter.posY + 160;
                    } else {
                        particleX[K_total] = 15 - NEW_Random(0, 30);
                        particleY[K_total] = 15 - NEW_Random(0, 30);
                    }
                    break;
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            if (particles[i] != null && !particles[i].finished) {
                if (gameState == 14) {
                    drawAnimation(particles[i], particleX[i] + playerX, particleY[i]);
                } else {
                    drawAnimation(particles[i], 160 + particleX[i], 160 + particleY[i] + 50);
                }
            }
        }
    }

    private final void drawPlayerPick() {
        boolean clearBT = false;
        drawRolePreview();
        if ((key_status & ~beforeKey_Status & 0x400000) != 0 && slideOffset >= 0) {

            roleCursor = 1;
            selectedRole = 1;
            // Outside modes 2..4, or before the second pick, backing out leaves for state 3.
            // During the second pick it returns to the first player's choice.
            if ((gameMode != 2 && gameMode != 3 && gameMode != 4) || !pickingSecond) {
                clearKeysAndSync();
                tick = 0;
                motionOffset = 0;
                slideOffset = 0;
                gameState = 3;
            } else {
                clearBT = true;
                slideOffset = -100;
                loadRoleLayer();
                pickingSecond = false;
            }

        } else if ((key_status & ~beforeKey_Status & 0x2008) != 0) {
            slideOffset = -100;
            // roleCursor wraps within 0..6.
            roleCursor++;
            if (roleCursor > 6) {
                roleCursor = 0;
            }

        } else if ((key_status & ~beforeKey_Status & 0x804) != 0) {
            slideOffset = -100;
            roleCursor--;
            if (roleCursor < 0) {
                roleCursor = 6;
            }

        }
        if ((key_status & ~beforeKey_Status & 0x201010) != 0
                && slideOffset >= 0) {
            if (gameMode != 2 && gameMode != 3 && gameMode != 4) {
                tick = 0;
                motionOffset = 0;
                slideOffset = 0;
                if (roleCursor == 3) {
                    selected[0] = NEW_Random(0, 6);
                } else if (roleCursor != 3) {
                    selected[0] = selectedRole;
                }
                // The order is built only when randomGuide is null, so it survives returning to
                // this screen. drawHelpPage clears it when backing out in mode 0.
                if (gameMode == 0 && randomGuide == null) {
                    randomGuide = new int[6];
                    //前五个对手互不相同，且不是玩家自己选的人物
                    for (int i = 0; i < randomGuide.length - 1; i++) {
                        boolean op = true;
                        while (op) {

                            int op_i = NEW_Random(0, 6);
                            int k = i != 0 ? i - 1 : 0;

                            for (; k >= 0; k--) {

                                if (op_i == randomGuide[k] || op_i == selected[0]) {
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
                            randomGuide[i] = op_i;
                        }
                    }
                    // The last entry is the player's own role. With roles 0..5, entries 0..4 are
                    // therefore the other five roles in random order.
                    randomGuide[5] = selected[0];

                }
                leaving = true;

            } else if (pickingSecond) {
                tick = 0;
                motionOffset = 0;
                slideOffset = 0;
                if (roleCursor == 3) {
                    selected[1] = NEW_Random(0, 6);
                } else if (roleCursor != 3) {
                    selected[1] = selectedRole;
                }
                pickingSecond = false;
                leaving = true;
            } else {
                clearBT = true;
                slideOffset = -100;
                if (roleCursor == 3) {
                    selected[0] = NEW_Random(0, 6);
                } else if (roleCursor != 3) {
                    selected[0] = selectedRole;
                }
                roleCursor = 6;
                pickingSecond = true;
            }
        }
        //光标位置对应的人物，3号位为随机
        switch (roleCursor) {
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
        if (gameState == 9) {
            slideOffset = -120;
            menuIndex = 1;
        }
        // Bars restart from 0 whenever the cursor moves. Outside state 7 they stay at 0.
        if (lastCursor != roleCursor) {
            clearBT = true;
        }
        lastCursor = roleCursor;
        if (clearBT || gameState != 7) {
            for (int i = 0; i < statBars.length; i++) {
                statBars[i] = 0;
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
                shaolinLayer.load_changeToRGB565("/selectplayer_shaolin");
                shaolinLayer.setOffset(0, 0);
                shaolinSprite = new Sprite(-1, -1, 26, -1, shaolinLayer, true);
                break;

            case 1:
                clearAnimations();
                wudangLayer = new Layer();
                wudangLayer.load_changeToRGB565("/selectplayer_wudang");
                wudangLayer.setOffset(0, 0);
                wudangSprite = new Sprite(-1, -1, 27, -1, wudangLayer, true);
                break;

            case 2:
                clearAnimations();
                emeiLayer = new Layer();
                emeiLayer.load_changeToRGB565("/selectplayer_emei");
                emeiLayer.setOffset(0, 0);
                emeiSprite = new Sprite(-1, -1, 23, -1, emeiLayer, true);
                break;

            case 3:
                clearAnimations();
                mingjiaoLayer = new Layer();
                mingjiaoLayer.load_changeToRGB565("/selectplayer_mingjiao");
                mingjiaoLayer.setOffset(0, 0);
                mingjiaoSprite = new Sprite(-1, -1, 25, -1, mingjiaoLayer, true);
                break;

            case 4:
                clearAnimations();
                gaibangLayer = new Layer();
                gaibangLayer.load_changeToRGB565("/selectplayer_gaibang");
                gaibangLayer.setOffset(0, 0);
                gaibangSprite = new Sprite(-1, -1, 24, -1, gaibangLayer, true);
                break;

            case 5:
                clearAnimations();
                wuduLayer = new Layer();
                wuduLayer.load_changeToRGB565("/selectplayer_wudu");
                wuduLayer.setOffset(0, 0);
                wuduSprite = new Sprite(-1, -1, 28, -1, wuduLayer, true);
                break;

            case 6:
                clearAnimations();
                randomLayer = new Layer();
                randomLayer.load_changeToRGB565("/selectplayer_random");
                randomLayer.setOffset(0, 0);
                randomSprite = new Sprite(-1, -1, 29, -1, randomLayer, true);
                break;

            default:
                break;
        }
    }

    private final void drawLockedScreen() {
        g.setClip(0, 0, 320, 240);
        g.setColor(0x000000);
        g.fillRect(0, 0, 320, 240);
        drawOutlinedText("该游戏人物尚未解锁", 0xffffff, 0, 160, 88, 17);
        drawOutlinedText("需要通关故事模式！", 0xffffff, 0, 160, 120, 17);
        drawOutlinedText("按任意键返回", 0xffffff, 0, 160, 180, 17);

        // 任意按键返回
        if ((key_status & ~beforeKey_Status) != 0) {
            gameState = 6;
            menuFrame = 0;
            roleCursor = 0;
        }
    }

    private final void drawRolePreview() {
        drawBackground();
        // Nothing but the entry animation is drawn until roleSelectSprites[3] finishes.
        if (roleSelectSprites[3].finished) {
            if (leaving) {
                slideOffset -= 20;
            } else if (slideOffset < 0) {
                slideOffset += 20;
            }
            g.setClip(0, 0, 320, 240);
            switch (selectedRole) {
                case 0:
                    if (null != shaolinSprite) {
                        // x = 320 - slideOffset - 70: 350 (off screen) at -100, 250 at rest. It
                        // slides in 20 px per frame, five frames.
                        shaolinSprite.draw(g, 320 - slideOffset - 70, 183, 0);
                    }
                    break;

                case 1:
                    if (null != wudangSprite) {
                        wudangSprite.draw(g, 320 - slideOffset - 70, 183, 0);
                    }
                    break;

                case 2:
                    if (null != emeiSprite) {
                        emeiSprite.draw(g, 320 - slideOffset - 70, 183, 0);
                    }
                    break;

                case 3:
                    if (null != mingjiaoSprite) {
                        mingjiaoSprite.draw(g, 320 - slideOffset - 70, 183, 0);
                    }
                    break;

                case 4:
                    if (null != gaibangSprite) {
                        gaibangSprite.draw(g, 320 - slideOffset - 70, 183, 0);
                    }
                    break;

                case 5:
                    if (null != wuduSprite) {
                        wuduSprite.draw(g, 320 - slideOffset - 70, 183, 0);
                    }
                    break;

                case 6:
                    if (null != randomSprite) {
                        randomSprite.draw(g, 320 - slideOffset - 70, 183, 0);
                    }
                    break;

                default:
                    break;
            }
            roleSelectSprites[2].draw(g, 160, 120, 64);
            roleSelectSprites[2].draw(g, 160, 120, 0);
            // Cursor and stats appear only once tick has climbed back to 0. The cursor x is 160 +
            // 25 per slot.
            if (tick >= 0) {
                roleSelectSprites[2].draw(g, 0, 0, roleCursor + 10);
                roleSelectSprites[2].draw(g, 0, 0, 17);
                drawAnimation(uiSprites[10], 0, 0);
                //属性条逐帧增长到目标长度
                for (int i = 0; i < 3; i++) {
                    // Each bar grows 4 px per frame until it reaches 53 * stat / 100. It stops at
                    // the first multiple of 4 at or above that value, e.g. stat 80 gives a target
                    // of 42, and the bar ends at 44. roleStats needs a row for selectedRole 6 as
                    // well.
                    if (statBars[i] < 53 * roleStats[selectedRole][i] / 100) {
                        statBars[i] += 4;
                    }
                    roleSelectSprites[2].setClip(48, 60 + i * 19, statBars[i], 8);
                    roleSelectSprites[2].draw(g, 0, 0, 6 + i);
                }
                roleSelectSprites[2].setClip(0, 0, 320, 240);
                if ((gameMode != 2 && gameMode != 3 && gameMode != 4) || !pickingSecond) {
                    drawAnimation(roleSelectSprites[5], 160 + roleCursor * 25, 120);
                } else {
                    // Slot 3 is the random entry, so roles 3..5 sit one slot further right. This
                    // reverses the cursor-to-role switch in drawPlayerPick to mark the first
                    // player's pick.
                    if (selected[0] >= 3) {
                        drawAnimation(roleSelectSprites[5], 160 + (selected[0] + 1) * 25, 120);
                        drawAnimation(roleSelectSprites[1], 160 + (selected[0] + 1) * 25, 120);
                    } else {
                        drawAnimation(roleSelectSprites[5], 160 + selected[0] * 25, 120);
                        drawAnimation(roleSelectSprites[1], 160 + selected[0] * 25, 120);
                    }
                    drawAnimation(roleSelectSprites[6], 160 + roleCursor * 25, 120);
                    drawAnimation(roleSelectSprites[4], 160 + roleCursor * 25, 120);
                }
                drawAnimation(roleSelectSprites[4], 160 + roleCursor * 25, 120);
            } else {
                roleSelectSprites[2].draw(g, slideOffset, 0, 17);
            }
            // The top and bottom bars slide in 5 px per frame over five frames.
            if (barSlide < 25 && tick >= -120) {
                barSlide += 5;
            }

            uiSprites[7].draw(g, 0, -barSlide + 25, 43);
            uiSprites[7].draw(g, 20, 230 - barSlide + 25, 37);
            uiSprites[7].draw(g, 0, -barSlide + 25, 44);
            uiSprites[7].draw(g, 305, 230 - barSlide + 25, 38);
            if (!leaving) {
                tick = tick + 30 > 0 ? 0 : tick + 30;
            } else {
                // Leaving from tick 0 takes five frames (-30 … -150), then state 8 starts.
                tick -= 30;
                if (tick < -120) {
                    leaving = false;
                    gameState = 8;
                }
            }
        } else {
            drawAnimation(roleSelectSprites[3], 160, 120);
        }
    }
}
