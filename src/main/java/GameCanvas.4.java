import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen builders for menus, intro and loading. All drawing assumes a fixed 320x240 area, and most
 * state is static, so every screen shares it.
 */
public final class GameCanvas extends Canvas implements Runnable {

    static Graphics graphics = null;
    static Fighter player2;
    static Fighter player1;
    static int[] playerCharIds = new int[2];
    static Image[] bgImages = new Image[2];
    static byte gameState = 0;
    static byte state2 = 0;
    static int gameMode;
    int exitFlag = 1;
    static boolean sounds;
    static boolean showMusicPopup;
    static boolean allowSwitchRound;
    int[] opponentOrder = null;
    boolean busy = false;
    int bgmIndex = 0;
    int opponentIndex = 0;
    static int dialogDuration;
    static Layer sceneLayer;
    static Layer arrowLayer;
    static Sprite arrowSprite;
    static Sprite[] menuSprites;
    static Layer loadingLayer;
    static Sprite loadingSprite;
    static Layer effectLayer;
    static Sprite effectSprite;
    static Sprite hintSprite;
    static Layer bonusLayer;
    static Sprite nameSprite;
    static Sprite sceneSprite;
    static Layer dialogLayer;
    static Sprite[] dialogSprite;
    static Image loadingImage;
    static Sprite[] chargeFrames;
    static Layer titleLayer;
    static Sprite comboFrame;
    static Sprite finisherFrame;
    static Sprite introFrame;
    static Sprite titleFrame;
    static Sprite bonusFrame;
    static int animFrame;
    int dialogResult = 1;
    boolean dialogReady = false;
    int dialogTimer = 0;
    int pageCount = 0;
    int pageIndex = 0;
    static int settingMode;
    static int difficulty;
    static boolean showExitConfirm;
    boolean dialogOpen = false;
    int chooseStyle = 0;
    int x0;
    int y0;
    int slideOffset;
    int blinkCounter;
    int startTime;
    int loadProgress;
    int barWidth;
    int[] stageData;
    int frameCounter;
    int bgWith;
    int transitionStep;
    static Font font;
    static int lastKey;
    static int touchkey;
    static int key_state;
    static String[] helpText;
    static String[][] langText;
    static byte language;

    private final void buildMainMenu() {
        drawBackground();
        graphics.setClip(0, 0, 320, 240);
        drawBox(62, 0, 198, 239);
        graphics.setFont(font);
        if (state2 == 19) {
            graphics.setColor(8947848);

        } else {
            graphics.setColor(16229385);

        }
        menuSprites[7].drawFrame(graphics, 160, 120, 29);
        bonusFrame.drawFrame(graphics, 160, 120, 1);
        bonusFrame.drawFrame(graphics, 160, 120, sounds ? 6 : 7);
        bonusFrame.drawFrame(graphics, 160, 120, showMusicPopup ? 8 : 9);
        bonusFrame.drawFrame(graphics, 160, 120, showExitConfirm ? 13 : 14);
        bonusFrame.drawFrame(graphics, 160, 120, 3 + settingMode);
        bonusFrame.drawFrame(graphics, 160, 120, 10 + difficulty);
        // Rows are 39 px apart. The three-row variant starts at 159 instead of 120, one row lower.
        if (state2 == 19) {
            drawBox(75, 30, 172, 30);
            drawBox(75, 147, 172, 30);
            switch (exitFlag) {
                case 0:
                    new_show_animation(menuSprites[9], 160, 159);
                    break;
                case 1:
                    new_show_animation(menuSprites[9], 160, 198);
                    break;
                case 2:
                    new_show_animation(menuSprites[9], 160, 276);
                    break;
            }
        } else {
            switch (exitFlag) {
                case 0:
                    new_show_animation(menuSprites[9], 160, 120);
                    break;
                case 1:
                    new_show_animation(menuSprites[9], 160, 159);
                    break;
                case 2:
                    new_show_animation(menuSprites[9], 160, 198);
                    break;
                case 3:
                    new_show_animation(menuSprites[9], 160, 237);
                    break;
                case 4:
                    new_show_animation(menuSprites[9], 160, 276);
                    break;
            }
        }
        drawPanel(0, true);
        drawPanel(1, false);

        // 判断菜单操作
        if ((key_state & ~touchkey & 0x8002) != 0) {
            if (state2 == 19) {
                exitFlag = exitFlag + 1 > 2 ? 2 : exitFlag + 1;
            } else {
                exitFlag = exitFlag + 1 > 4 ? 4 : exitFlag + 1;
            }
        } else if ((key_state & ~touchkey & 0x201) != 0) {
            exitFlag = exitFlag - 1 < 0 ? 0 : exitFlag - 1;
        } else if ((key_state & ~touchkey & 0x200000) != 0) {
            exitFlag = 0;
            applySettings();
            updateAudio();
            animFrame = 0;
            if (state2 == 19) {
                System.gc();
                gameState = 19;
            } else {
                if (sounds) {
                    playMidi(1, 99, 60);
                } else {
                    stopPlayers(true, false);
                }
                gameState = 4;
            }

        } else if ((key_state & ~touchkey & 0x400000) != 0) {
            applySettings();
            updateAudio();
            exitFlag = 0;
            animFrame = 0;
            if (state2 == 19) {
                System.gc();
                gameState = 19;
            } else {
                playMidi(1, 99, 60);
                gameState = 4;
            }
        }
        // 玩家确认后
        if (state2 == 19) {
            // 0x381c is the union of 0x804 and 0x3018, so any of these keys toggles a flag. For
            // the cycling rows 0x804 steps back and 0x3018 forward.
            if ((key_state & ~touchkey & 0x381c) != 0) {
                switch (exitFlag) {
                    case 0:
                        sounds = !sounds;
                        break;
                    case 1:
                        showMusicPopup = !showMusicPopup;
                        break;
                    case 2:
                        showExitConfirm = !showExitConfirm;
                        break;
                }
            }
        } else if ((key_state & ~touchkey & 0x381c) != 0) {
            switch (exitFlag) {
                case 0:
                    if ((key_state & ~touchkey & 0x804) != 0) {
                        // settingMode and difficulty wrap within 0..2, matching bonusFrame frames
                        // 3..5 and 10..12 drawn above.
                        settingMode = settingMode - 1 < 0 ? 2 : settingMode - 1;
                    } else if ((key_state & ~touchkey & 0x3018) != 0) {
                        settingMode = settingMode + 1 > 2 ? 0 : settingMode + 1;
                    }
                    break;
                case 1:
                    sounds = !sounds;
                    break;
                case 2:
                    showMusicPopup = !showMusicPopup;
                    break;
                case 3:
                    if ((key_state & ~touchkey & 0x804) != 0) {
                        difficulty = difficulty - 1 < 0 ? 2 : difficulty - 1;
                    } else if ((key_state & ~touchkey & 0x3018) != 0) {
                        difficulty = difficulty + 1 > 2 ? 0 : difficulty + 1;
                    }
                    break;
                case 4:
                    showExitConfirm = !showExitConfirm;
                    break;
            }
        }

        // gameState changes this frame only after a leave key. Returning to 19 copies the
        // exit-confirm choice into player2.scrollX[7].
        if (gameState == 19) {
            if (showExitConfirm) {
                player2.scrollX[7] = 1;
                return;
            } else {
                player2.scrollX[7] = 0;
                return;
            }
        } else if (gameState == 4) {
            if (sounds) {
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
        frameCounter++;
        // System.gc is requested once every 201 frames while this screen shows.
        if (frameCounter > 200) {
            frameCounter = 0;
            System.gc();
        }

        // 菜单按键控制
        if (gameMode == 3) {
            new_show_animation(menuSprites[4], 160, 253);
            if (menuSprites[4].animDone) {
                menuSprites[7].drawFrame(graphics, 160, 120, 2);
                menuSprites[7].drawFrame(graphics, 160, 120, 21 + chooseStyle);
                new_show_animation(menuSprites[1], 120, 120 + 25 + chooseStyle * 31);
                new_show_animation(menuSprites[8], 160, 120 + chooseStyle * 31);
            }
        } else {
            new_show_animation(menuSprites[3], 160, 268);
            if (menuSprites[3].animDone) {
                menuSprites[7].drawFrame(graphics, 160, 141, 1);
                menuSprites[7].drawFrame(graphics, 160, 141, 17 + chooseStyle);
                new_show_animation(menuSprites[1], 120, 120 + 25 + chooseStyle * 31 + 15 + 6);
                new_show_animation(menuSprites[8], 160, 120 + chooseStyle * 31 + 15 + 6);
            }
        }
        // Panels and input are suspended while the dialog is open; the dialog is drawn below
        // instead.
        if (!this.dialogOpen) {
            drawPanel(0, true);
            drawPanel(1, false);
        }
        if (!this.dialogOpen) {
            if ((key_state & ~touchkey & 0x400000) != 0) {
                chooseStyle = 0;
                if (sounds) {
                    // Track 2 plays for duelFlag 5 in mode 0, and in mode 1 for every sixth duel
                    // (duelFlag 5, 11, 17 ...). Otherwise bgmIndex plays.
                    if ((gameMode == 0 && player2.duelFlag == 5) || (gameMode == 1 && (player2.duelFlag + 1) % 6 == 0)) {
                        playMidi(2, 99, 60);
                    } else {
                        playMidi(this.bgmIndex, 99, 60);
                    }
                } else {
                    clearKeys();
                }
                state2 = 14;
                gameState = 14;
            } else if ((key_state & ~touchkey & 0x201010) != 0) {
                // state2 19 marks that the options screen (case 1) was opened from here, which
                // makes buildMainMenu show its three-row variant. Cases that resume play set it
                // back to 14.
                state2 = 19;
                // Mode 3 has six entries (0..5) and other modes four (0..3). Cases 4 and 5 are
                // reached only in mode 3, and cases 2 and 3 act differently there.
                switch (chooseStyle) {

                    case 0:
                        chooseStyle = 0;
                        updateAudio();
                        if (sounds) {
                            if ((gameMode == 0 && player2.duelFlag == 5) || (gameMode == 1 && (player2.duelFlag + 1) % 6 == 0)) {
                                playMidi(2, 99, 60);
                            } else {
                                playMidi(this.bgmIndex, 99, 60);
                            }
                        } else {
                            clearKeys();
                        }
                        state2 = 14;
                        gameState = 14;
                        break;
                    case 1:
                        gameState = 17;
                        exitFlag = 0;
                        break;
                    case 2:
                        if (gameMode == 3) {
                            playMidi(this.bgmIndex, 99, 60);
                            state2 = 14;
                            gameState = 16;
                            break;
                        }
                        getMsg(0, 5);
                        pageIndex = 1;
                        pageCount = langText.length;
                        gameState = 15;
                        break;
                    case 3:
                        if (gameMode == 3) {
                            state2 = 14;
                            gameState = 6;
                            loadProgress = 0;
                            animFrame = 0;
                            break;
                        }
                        this.dialogOpen = true;
                        break;
                    case 4:
                        getMsg(0, 5);
                        pageIndex = 1;
                        pageCount = langText.length;
                        gameState = 15;
                        break;
                    case 5:
                        this.dialogOpen = true;
                        break;
                }
            } else if ((key_state & ~touchkey & 0x201) != 0) {
                // Unlike the options menu, this cursor wraps around.
                if (gameMode == 3) {
                    chooseStyle = chooseStyle - 1 < 0 ? 5 : chooseStyle - 1;
                } else {
                    chooseStyle = chooseStyle - 1 < 0 ? 3 : chooseStyle - 1;
                }
            } else if ((key_state & ~touchkey & 0x8002) != 0) {
                if (gameMode == 3) {
                    chooseStyle = chooseStyle + 1 > 5 ? 0 : chooseStyle + 1;
                } else {
                    chooseStyle = chooseStyle + 1 > 3 ? 0 : chooseStyle + 1;
                }
            }
            return;
        }
        graphics.setClip(0, 0, 320, 240);
        drawDialogBox();
        // When the dialog times out, result 0 goes to state 3. dialogResult is then reset to 1,
        // its default.
        if (this.dialogTimer >= dialogDuration) {
            this.dialogReady = false;
            this.dialogOpen = false;
            this.dialogTimer = 0;
            if (this.dialogResult == 0) {
                animFrame = 0;
                state2 = 14;
                gameState = 3;
            }
            this.dialogResult = 1;
        }

    }

    private final void buildIntroScene2() {
        // Scroll one pixel left per frame and jump back after 320 px. The four tiles alternate
        // plain and mirrored (transform 2), anchored top-left (20). They still cover the screen at
        // the jump only if the image is at least 160 px wide, since 4 x 160 - 320 = 320.
        this.bgWith -= 1;
        if (-this.bgWith > 320) {
            this.bgWith = 0;
        }
        graphics.drawRegion(bgImages[0], 0, 0, bgImages[0].getWidth(), bgImages[0].getHeight(), 0, this.bgWith, 0, 20);
        graphics.drawRegion(bgImages[0], 0, 0, bgImages[0].getWidth(), bgImages[0].getHeight(), 2, ((bgImages[0].getWidth()) + this.bgWith), 0, 20);
        graphics.drawRegion(bgImages[0], 0, 0, bgImages[0].getWidth(), bgImages[0].getHeight(), 0, ((bgImages[0].getWidth() * 2) + this.bgWith), 0, 20);
        graphics.drawRegion(bgImages[0], 0, 0, bgImages[0].getWidth(), bgImages[0].getHeight(), 2, ((bgImages[0].getWidth() * 3) + this.bgWith), 0, 20);
        drawFogLayer();
        new_show_animation(comboFrame, 0, 0);
        new_show_animation(finisherFrame, 0, 0);
        new_show_animation(introFrame, 0, 0);
        new_show_animation(titleFrame, 0, 0);
        new_show_animation(chargeFrames[1], 160 - this.x0, 110);
        chargeFrames[0].drawFrame(graphics, 160, 120, 19);
        new_show_animation(chargeFrames[0], 160, 120);
        new_show_animation(chargeFrames[2], 160, 120);
        new_show_animation(menuSprites[5], 160, 120);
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
        chargeFrames[4].drawFrame(graphics, 160, 120, animFrame);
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
            arrowLayer.unload();
            arrowLayer = null;
        }
        arrowSprite = null;
        if (null != bonusLayer) {
            bonusLayer.unload();
            bonusLayer = null;
        }
        if (null != nameSprite) {
            nameSprite.release();
            nameSprite = null;
        }
        if (gameMode == 0) {
            // opponentIndex must be a valid index into opponentOrder.
            playerCharIds[1] = this.opponentOrder[this.opponentIndex];
        } else if ((gameMode == 1) && (frameCounter == 0)) {
            // In mode 1 a random opponent is drawn when frameCounter is 0 and rerolled until it
            // differs from the previous one.
            int tmp_num = playerCharIds[1];
            playerCharIds[1] = randomRange(0, 6);
            while (playerCharIds[1] == tmp_num) {
                playerCharIds[1] = randomRange(0, 6);
            }
        }
        clearAnimations();
        // The versus sprites load only once; later calls reuse them.
        if (dialogSprite[0] == null) {
            dialogLayer.load("/Deciding");
            dialogLayer.loadFrames(0, 0);
            dialogSprite[0] = new Sprite(-1, -1, 4, 0, dialogLayer, true);
            dialogSprite[2] = new Sprite(-1, -1, 4, 2, dialogLayer, true);
            dialogSprite[3] = new Sprite(-1, -1, 4, 3, dialogLayer, true);
            dialogSprite[2] = new Sprite(-1, -1, 4, -1, dialogLayer, true);
        }
        loadTilesetImage(3, 0, 0);
        transitionStep = 0;
        bgWith = 0;
        frameCounter = 0;// 偏移，大小
        // startTime 40 starts the wipe grid invisible; buildStoryScene counts it down to close the
        // screen to white.
        startTime = 40;// 转场
        gameState = 11;
        playMidi(6, 1, 60);
    }

    private final void buildStoryScene() {
        graphics.setClip(0, 0, 320, 240);
        // 时间控制器，大小，偏移等
        if (frameCounter <= 96) {
            frameCounter += 12;
            bgWith += 16;
        }
        drawBackground();
        if (transitionStep < 10) {
            new_show_animation(dialogSprite[0], 160, 120);
            dialogSprite[2].drawFrame(graphics, frameCounter, bgWith, 48 + playerCharIds[0]);
            dialogSprite[2].drawFrame(graphics, 320 - frameCounter, 240 - bgWith, 48 + playerCharIds[1]);
        }

        if (transitionStep >= 10) {
            graphics.setColor(16777215);
            // startTime rises by one every other row inside a frame, so rows further down shrink
            // first. From -10 the grid is gone in about three frames.
            for (int ii = 0; ii < 20; ii++) {
                this.blinkCounter++;
                if (this.blinkCounter % 2 == 0) {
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

            dialogSprite[2].drawFrame(graphics, 160, 120, 24);
            new_show_animation(dialogSprite[0], 160, 120);
            new_show_animation(dialogSprite[2], 160, 120);
            if (this.slideOffset >= 160) {
                this.slideOffset = 0;
                this.startTime = 0;
                transitionStep = 0;
                bgWith = 0;
                frameCounter = 0;
                this.barWidth = 0;
                clearKeys();
                // Goes to state 13 when player2 already exists, 12 otherwise. engine shows the
                // versus loading bar for both.
                if (player2 != null) {
                    gameState = 13;
                    return;
                } else {
                    gameState = 12;
                    return;
                }
            }
        } else if (frameCounter >= 96) {
            transitionStep++;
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
        if (this.loadProgress != loadSteps) {
            this.loadProgress = this.loadProgress + 1;
        }
        // Reads as (not 12 and not 13) or mode 10. That case shows the generic loading screen;
        // otherwise the versus-screen bar is drawn.
        if (gameState != 12 && gameState != 13 || gameMode == 10) {
            clearAnimations();
            if (bgImages[0] != null && gameState != 30) {
                bgImages[0] = null;
            }
            // If createImage fails, loadingImage stays null. The graphic is skipped and loading is
            // tried again on the next call.
            if (loadingImage == null || loadingSprite == null) {
                loadingLayer.load("/loading");
                loadingLayer.loadFrames(0, 5);
                loadingSprite = new Sprite(-1, -1, 37, -1, loadingLayer, true);
                try {
                    loadingImage = Image.createImage("/LoadL");
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
            }

            if (loadingImage != null && loadingSprite != null) {
                loadingSprite.drawFrame(graphics, 160, 110, 0);
                graphics.setClip(0, 0, 320, 240);
                // Integer division comes first. With loadSteps 3 the image moves 43 px per step
                // and ends at y 199, not 200.
                graphics.drawImage(loadingImage, 160, 70 + 130 / loadSteps * this.loadProgress, 3);
                drawOutlinedText("读取中...", 16777215, 18270, 160, 232, 33);
            }

        } else {
            drawBackground();
            dialogSprite[2].drawFrame(graphics, 160, 120, 24);
            graphics.setColor(170, 221, 178);
            graphics.setClip(0, 0, 320, 240);
            // Same truncation: loadSteps 4 gives 53 px per step, 212 of 213.
            graphics.fillRect(54, 116 - 2, (220 - 7) / loadSteps * this.loadProgress, 6);
            new_show_animation(dialogSprite[0], 160, 120);
            new_show_animation(dialogSprite[2], 160, 120);
        }

    }

    private final void engine_bai(int loadSteps) {
        if (this.loadProgress != loadSteps) {
            this.loadProgress = this.loadProgress + 1;
        }
        if (gameState != 12 && gameState != 13 || gameMode == 10) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(16777215);
            // Percentages truncate too: loadSteps 3 shows 33%, 66%, 99%, never 100%.
            graphics.fillRect(0, 160, 320 / loadSteps * this.loadProgress, 6);

            drawOutlinedText(new StringBuffer().append(100 / loadSteps * this.loadProgress).
                    append("%").toString(), 16777215, 18270, 160, 212, 33);

            drawOutlinedText("读取中...", 16777215, 18270, 160, 232, 33);
            return;
        } else {
            // This branch draws only the bar, over whatever is already on screen.
            graphics.setColor(170, 221, 178);
            graphics.setClip(0, 0, 320, 240);
            graphics.fillRect(54, 116 - 2, (220 - 7) / loadSteps * this.loadProgress, 6);
        }

    }

}
