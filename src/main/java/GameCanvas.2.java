import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas implements Runnable {
    static Graphics graphics = null;
    static Fighter battleMenu;
    static Fighter opponent;
    static int cursorX = 0;
    static int levelIndex = 0;
    static boolean hudVisible = false;
    static Image[] bgImages = new Image[2];
    static int scrollX = 160;
    static int scrollY = 0;
    static int timeLimit = 60;
    /**
     * state selects the active screen, and the methods here switch screens by assigning it.
     */
    static byte state = 0;
    static byte difficulty2 = 0;
    static long frameTime;
    long lastTick = 0L;
    static int gameMode;
    boolean needsRedraw = false;
    static int cycleLimit;
    static ImageBank bundle;
    static Sprite[] arrowFrames;
    static Sprite banner;
    static Sprite[] banners;
    static Image bgImage;
    static ImageBank loader;
    static Sprite frameSprite;
    static ImageBank bgSprites2;
    static Sprite[] selectFrames;
    static Sprite[] effectFrames;
    static int animFrame;
    static int curStage;
    int cursor = 1;
    boolean busy = false;
    int hitCooldown = 0;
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
    static int difficulty;
    int frameIndex;
    int animTick3;
    int barLength;
    int bgScroll2;
    int combo;
    int cameraX;
    int cameraY;
    int gaugeC;
    static byte[] frameCounts;
    static short[] frameData;
    static short[] frameOffsets;
    static Font uiFont;
    public static Image backBuffer;
    /**
     * keyState holds this frame's keys and prevKeys last frame's. keyState & ~prevKeys & mask is
     * nonzero only for a key newly pressed this frame, so a held key acts once.
     */
    static int prevKeys;
    static int keyState;
    static String[] infoLines;
    static String[][] textTable;
    static String[][] creditLines;
    static byte lang;
    static boolean gameOver;

    /**
     * The choice is applied only after hitCooldown exceeds cycleLimit. cursor 0 quits to state 34
     * after dropping bgImage, input and music. Any other cursor stores the current state in
     * difficulty2 and returns to state 4 with music.
     */
    private final void drawQuitConfirm() {
        this.drawIntro2();
        graphics.setClip(0, 0, 320, 240);
        this.drawConfirmDialog();
        if (this.hitCooldown > cycleLimit) {
            this.busy = false;
            this.hitCooldown = 0;
            if (this.cursor == 0) {
                bgImage = null;
                GameCanvas.clearKeys();
                GameCanvas.releaseMusic();
                animTick3 = 0;
                state = 34;
            } else {
                difficulty2 = state;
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
        this.resetView();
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
                Fighter player = battleMenu;
                opponent.stance = 2;
                player.stance = 2;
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
                    this.nextStage();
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
            Fighter player = battleMenu;
            int zeroScore = 0;
            opponent.score = 0;
            player.score = zeroScore;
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
        if (gameMode == 0 && battleMenu.comboHits == 5 || gameMode == 1 && (battleMenu.comboHits + 1) % 6 == 0) {
            opponent.energy = 100;
        } else {
            opponent.energy = 100;
        }
        opponent.pauseFlags[9] = 0;
        int[] playerFlags = battleMenu.pauseFlags;
        int pauseSlot = 7;
        opponent.pauseFlags[7] = 0;
        playerFlags[pauseSlot] = 0;
        this.lastTick = frameTime;
        scrollX = -80;
        scrollY = 0;
        // Each fighter links to the other as rival, and they face each other: player 1, opponent
        // -1.
        battleMenu.rival = opponent;
        opponent.rival = battleMenu;
        battleMenu.facing = 1;
        opponent.facing = -1;
        opponent.sideId = 2;
        Fighter player = battleMenu;
        opponent.stance = 1;
        player.stance = 1;
        Fighter player2 = battleMenu;
        Fighter player3 = battleMenu;
        Fighter player4 = battleMenu;
        int zero = 0;
        battleMenu.attackPhase = 0;
        player4.guardFlag = zero;
        player3.hitStun = zero;
        player2.roundWins = zero;
        Fighter player5 = opponent;
        Fighter player6 = opponent;
        Fighter player7 = opponent;
        zero = 0;
        opponent.attackPhase = 0;
        player7.guardFlag = zero;
        player6.hitStun = zero;
        player5.roundWins = zero;
        Fighter player8 = battleMenu;
        int startAction = 190;
        opponent.actionState = 190;
        player8.actionState = startAction;
        if (gameMode != 10) {
            this.updateAudio();
            // runCount rises on every setup outside mode 10, and the third one sets gameOver.
            ++runCount;
            if (runCount > 2) {
                gameOver = true;
            }
            this.nextStage();
            System.out.println(new StringBuffer().append("11111111a").append(runCount).toString());
        }
        if (gameMode == 10) {
            battleMenu.posX = 134;
            opponent.posX = 246;
        } else {
            battleMenu.posX = 184;
            opponent.posX = 296;
        }
        Fighter player9 = battleMenu;
        opponent.posY = 185;
        player9.posY = 185;
        this.gaugeC = 94;
        this.cameraY = 94;
        this.cameraX = 94;
        timeLimit = difficulty > 0 ? 99 : 60;
        cursorX = 0;
        this.bgScroll2 = 0;
        Fighter player10 = battleMenu;
        opponent.stateTimer = 0;
        player10.stateTimer = 0;
        isBossFight = true;
        assetsLoaded = false;
        bossFlag = false;
        this.holdTicks = 0;
        // Banner frame 3 marks modes 1 and 3. Otherwise rank 0 to 2 maps to frames 0 to 2, and
        // rank 3 or more leaves the frame unchanged.
        if (gameMode == 1 || gameMode == 3) {
            banners[1].setFrame(3);
        } else if (battleMenu.rank < 3) {
            banners[1].setFrame(0 + battleMenu.rank);
        }
        state = 14;
    }

    /**
     * The option images 0 to 9 are loaded into frameSprite on first use and kept for later calls.
     */
    private final void drawHelpScreen() {
        if (frameSprite == null) {
            loader.open("/option");
            loader.loadImages(0, 9);
            frameSprite = new Sprite(-1, -1, 3, -1, loader, true);
        }
        // A difficulty2 of 19 gives a plain black screen. The exit key then returns to state 19
        // after System.gc() instead of state 4 with music.
        if (difficulty2 != 19) {
            this.resetView();
            frameSprite.draw(graphics, 160, 120, 2);
            graphics.setClip(0, 0, 320, 240);
            this.drawBorder(62, 0, 198, 239);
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
            if (difficulty2 == 19) {
                System.gc();
                state = 19;
            } else {
                GameCanvas.playMidi(1, 99, 60);
                state = 4;
            }
        }
        graphics.setFont(uiFont);
        graphics.setColor(16229385);
        if (gameMode == 7 || difficulty2 == 19) {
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
}
