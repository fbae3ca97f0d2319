import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen and the shared drawing state for every mode; most fields are static, so the helpers
 * assume a single instance is active.
 */
public final class GameCanvas extends Canvas implements Runnable {
  static Graphics graphics = null;
  static Fighter battleMenu;
  static Fighter opponent;
  static Image[] bgImages = new Image[2];
  static Image[] cachedImages = null;
  static int scrollX = 160;
  static int scrollY = 0;
  static int timeLimit = 60;
  static byte state = 0;
  static int gameMode;
  static int subState;
  static boolean optionFlag;
  int[] bonusOrder = null;
  int bonusIndex = 0;
  static Layer bodyAnim;
  static Layer headAnim;
  static Layer bundle;
  static Sprite bodyFrame;
  static Layer arrowSprites;
  static Sprite[] arrowFrames;
  static Layer backLoader;
  static Sprite aurFrame;
  static Layer aurAnim;
  static Sprite cardSprite;
  static Layer gaibangSprites;
  static Sprite deathFrame;
  static Layer deathAnim;
  static Sprite idleFrame;
  static Layer effectSprites;
  static Sprite effectFrame;
  static Layer frameSprites;
  static Sprite dialogSprite;
  static Layer bonusLoader;
  static Sprite jumpFrame;
  static Layer attackAnim;
  static Sprite banner;
  static Layer menuSpritesB;
  static Sprite bannerSprite;
  static Layer decidingSheet;
  static Layer commonSheet;
  static Layer colorSheet;
  static Layer flyAnim;
  static Sprite[] banners;
  static Layer chargeAnim;
  static Sprite[] chargeFrames;
  static Layer layerE;
  static Sprite mainRenFrame0;
  static Layer comboAnim;
  static Sprite comboFrame;
  static Layer finisherAnim;
  static Sprite finisherFrame;
  static Layer introAnim;
  static Sprite introFrame;
  static Layer bgSprites2;
  static Layer fontSprites;
  static Layer cursorSprites;
  static Layer effectBankSprites;
  static Sprite[] effectFrames;
  Layer dialogAnim;
  static int curStage;
  static int difficulty;
  int bgScroll = 0;
  int endY;
  int frameIndex;
  int animTick3;
  boolean animating;
  static int duelMode;
  static int textOffset;
  static boolean inputLocked;
  int barLength;
  int bgScroll2;
  int hitStreak;
  int cursorX2;
  int combo;
  int pressTick;
  int cameraX;
  int cameraY;
  int gaugeC;
  static short[] charIndex;
  static short strCount;
  static byte[] strLengths;
  static short[] strData;
  static short[] frameOffsets;
  static Layer cutsceneAnim;
  static Font uiFont;
  String[] menuLabels;
  static int prevKeys;
  static String[] infoLines;
  static String[] helpLines;
  static String[] labels;
  static String[] failTexts;
  static String[][] textTable;
  static byte textVariant;
  static byte sendNumber;
  static int currentChar;
  static boolean hasNetwork;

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
            if (textOffset < -220) {
              inputLocked = true;
            }

            if (textVariant == 1) {
              for (int i = 0; i < helpLines.length; ++i) {
                drawOutlinedText(helpLines[i], 16777215, 0, 113, 60 + textOffset + i * (uiFont.getHeight() + 2), 17);
              }
            } else {
              for (int i = 0; i < labels.length; ++i) {
                drawOutlinedText(labels[i], 16777215, 0, 113, 60 + textOffset + i * (uiFont.getHeight() + 2), 17);
              }
            }
            break;
          case 1:
            if (textOffset < -220) {
              inputLocked = true;
            }

            for (int i = 0; i < infoLines.length; ++i) {
              drawOutlinedText(infoLines[i], 16777215, 0, 113, 60 + textOffset + i * (uiFont.getHeight() + 2), 17);
            }
            break;
          case 3:
            // This list uses a shorter scroll distance (150) before it unlocks input.
            if (textOffset < -150) {
              inputLocked = true;
            }

            for (int i = 0; i < failTexts.length; ++i) {
              drawOutlinedText(failTexts[i], 16777215, 0, 113, 60 + textOffset + i * (uiFont.getHeight() + 2), 17);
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
        graphics.drawRegion(bgImages[0], 0, 0, bgImages[0].getWidth(), bgImages[0].getHeight(), 0, 0, 0, 20);
        graphics.drawRegion(bgImages[0], 0, 0, bgImages[0].getWidth(), bgImages[0].getHeight(), 2, 160, 0, 20);
        return;
      }

      graphics.drawRegion(bgImages[0], 0, 0, bgImages[0].getWidth(), bgImages[0].getHeight(), 0, 0, 0, 20);
      return;
    }

    // The background moves 1 pixel left per frame and jumps back to 0 after 320 pixels. Copies
    // alternate plain and mirrored (transform 2), so the pattern repeats every two image widths.
    --this.bgScroll2;
    if (-this.bgScroll2 > 320) {
      this.bgScroll2 = 0;
    }

    graphics.drawRegion(bgImages[0], 0, 0, bgImages[0].getWidth(), bgImages[0].getHeight(), 0, this.bgScroll2, 0, 20);
    graphics.drawRegion(bgImages[0], 0, 0, bgImages[0].getWidth(), bgImages[0].getHeight(), 2, bgImages[0].getWidth() + this.bgScroll2, 0, 20);
    graphics.drawRegion(bgImages[0], 0, 0, bgImages[0].getWidth(), bgImages[0].getHeight(), 0, bgImages[0].getWidth() * 2 + this.bgScroll2, 0, 20);
    graphics.drawRegion(bgImages[0], 0, 0, bgImages[0].getWidth(), bgImages[0].getHeight(), 2, bgImages[0].getWidth() * 3 + this.bgScroll2, 0, 20);
  }

  private final void drawGameHud() {
    banners[0].paint(graphics, 160, 120, 10);
    banners[0].paint(graphics, 160, 120, 137);
    // cameraX is a slide-in offset that drops by 4 per frame while animating is set; once it
    // reaches 0, animating is cleared.
    if (this.cameraX > 0 && this.animating) {
      this.cameraX -= 4;
    } else {
      this.animating = false;
    }

    // Life bars are 94 pixels at full health; hp 50 of maxHp 100 gives 47. maxHp must not be zero.
    this.barLength = 94 * battleMenu.hp / battleMenu.maxHp;
    // The trailing bar moves 2 pixels per frame, or 1 when it is 1 pixel away, so it never
    // overshoots. From 50 toward 47 it goes 48, then 47.
    if (this.cameraY > this.barLength) {
      this.cameraY -= this.cameraY - this.barLength <= 1 ? 1 : 2;
    } else if (this.cameraY < this.barLength) {
      this.cameraY += this.barLength - this.cameraY <= 1 ? 1 : 2;
    }

    // At exactly 1 hp the trailing bar is pinned to 2 pixels.
    if (battleMenu.hp == 1) {
      this.cameraY = 2;
    }

    // The trailing bar is drawn only while it still differs from the real bar.
    if (this.cameraY != this.barLength) {
      banners[0].setRegion(9, 26, this.cameraY - this.cameraX, 10);
      banners[0].paint(graphics, 160, 120, 139);
    }

    banners[0].setRegion(9, 26, this.barLength - this.cameraX, 10);
    banners[0].paint(graphics, 160, 120, 12);
    this.barLength = 94 * opponent.hp / opponent.maxHp;
    if (this.gaugeC > this.barLength) {
      this.gaugeC -= this.gaugeC - this.barLength <= 1 ? 1 : 2;
    } else if (this.gaugeC < this.barLength) {
      this.gaugeC += this.barLength - this.gaugeC <= 1 ? 1 : 2;
    }

    if (opponent.hp == 1) {
      this.gaugeC = 2;
    }

    if (this.gaugeC != this.barLength) {
      // The opponent's bars are right-aligned at x 311 and grow to the left; a full 94-pixel bar
      // starts at x 217.
      banners[0].setRegion(311 - this.gaugeC + this.cameraX, 26, this.gaugeC, 10);
      banners[0].paint(graphics, 160, 120, 140);
    }

    banners[0].setRegion(311 - this.barLength + this.cameraX, 26, 94, 10);
    banners[0].paint(graphics, 160, 120, 13);
    // Level splits into whole filled bars and a remainder that fills an 81-pixel gauge. With
    // levelsPerBar 100 and level 250, that is 2 bars, and 50 gives 40 pixels. levelsPerBar must
    // not be zero.
    this.hitStreak = battleMenu.level / battleMenu.levelsPerBar;
    this.combo = battleMenu.level % battleMenu.levelsPerBar;
    this.barLength = 81 * this.combo / battleMenu.levelsPerBar;
    banners[0].setRegion(22, 210, this.barLength, 12);
    banners[0].paint(graphics, 160, 120, 14);
    this.cursorX2 = opponent.level / opponent.levelsPerBar;
    this.pressTick = opponent.level % opponent.levelsPerBar;
    this.barLength = 81 * this.pressTick / opponent.levelsPerBar;
    banners[0].setRegion(298 - this.barLength, 210, this.barLength, 12);
    banners[0].paint(graphics, 160, 120, 15);
    banners[0].setRegion(0, 0, 320, 240);
    banners[0].paint(graphics, 160, 120, 11);
    if (this.hitStreak != 0) {
      // The bar-count frame is 31 + count - 1; nothing is drawn at 0 bars.
      banners[0].paint(graphics, 19, 212, 31 + this.hitStreak - 1);
    }

    if (this.cursorX2 != 0) {
      banners[0].paint(graphics, 301, 212, 31 + this.cursorX2 - 1);
    }

    if (gameMode != 4 && battleMenu.hp < battleMenu.maxHp / 2 && battleMenu.flags[40] == 0 && gameMode != 10) {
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
            banners[2].paint(graphics, 32, 80, 19 + battleMenu.comboCount / 10);
          }

          banners[2].paint(graphics, 53, 80, 19 + battleMenu.comboCount % 10);
        }
      }

      if (opponent.comboTimer > 0) {
        --opponent.comboTimer;
        if (opponent.comboCount > 1) {
          this.drawAnimation(banners[2], 267, 80);
          if (opponent.comboCount / 10 > 0) {
            banners[2].paint(graphics, 181, 80, 19 + opponent.comboCount / 10);
            banners[2].paint(graphics, 214, 80, 19 + opponent.comboCount % 10);
          } else {
            banners[2].paint(graphics, 214, 80, 19 + opponent.comboCount % 10);
          }
        }
      }
    }

    banners[0].setRegion(0, 0, 320, 240);
    if (battleMenu.hitFlash > 0) {
      banners[0].paint(graphics, 160, 120, 16);
    }

    if (opponent.hitFlash > 0) {
      banners[0].paint(graphics, 160, 120, 17);
    }

    if (difficulty != 2 && gameMode != 10 && gameMode != 3) {
      // The timer shows two digits, tens then ones, so it expects timeLimit from 0 to 99.
      banners[0].paint(graphics, 154, 32, timeLimit / 10);
      banners[0].paint(graphics, 164, 32, timeLimit % 10);
    } else if (gameMode == 10) {
      drawOutlinedText("\u6559\u5b66", 16777215, 18270, 160, 32, 33);
    } else {
      drawOutlinedText("\u65e0\u9650", 16777215, 18270, 160, 32, 33);
    }

    // This draws the bottom panel in mode 10 only when subState is 0 and hasNetwork is set.
    if (gameMode == 10 && subState == 0 && hasNetwork) {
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
        this.bonusOrder = null;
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
        chargeAnim.init(0, 80);
        return 1;
      case 4:
        chargeFrames[0] = new Sprite(-1, -1, 1, 0, chargeAnim, true);
        chargeFrames[1] = new Sprite(-1, -1, 1, 1, chargeAnim, true);
        chargeFrames[2] = new Sprite(-1, -1, 1, 2, chargeAnim, true);
        chargeFrames[4] = new Sprite(-1, -1, 1, -1, chargeAnim, false);
        layerE.load("/mainmenu_ren0");
        layerE.init(0, 0);
        mainRenFrame0 = new Sprite(-1, -1, 38, 0, layerE, true);
        comboAnim.load("/mainmenu_ren1");
        comboAnim.init(0, 0);
        comboFrame = new Sprite(-1, -1, 39, 0, comboAnim, true);
        finisherAnim.load("/mainmenu_ren2");
        finisherAnim.init(0, 0);
        finisherFrame = new Sprite(-1, -1, 40, 0, finisherAnim, true);
        introAnim.load("/mainmenu_ren3");
        introAnim.init(0, 0);
        introFrame = new Sprite(-1, -1, 41, 0, introAnim, true);
        return 1;
      case 5:
        attackAnim = new Layer();
        attackAnim.load("/ShaoLin");
        attackAnim.init(0, 40);
        return 1;
      case 6:
        banner = new Sprite(-1, -1, 16, 21, attackAnim, true);
        menuSpritesB = new Layer();
        menuSpritesB.load("/GaiBang");
        menuSpritesB.init(0, 40);
        return 1;
      case 7:
        bannerSprite = new Sprite(-1, -1, 20, 22, menuSpritesB, true);
        effectBankSprites.load("/effect");
        effectBankSprites.init(0, 0);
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
        this.bonusOrder = null;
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
        chargeAnim.init(0, 80);
        return 1;
      case 4:
        chargeFrames[0] = new Sprite(-1, -1, 1, 0, chargeAnim, true);
        chargeFrames[1] = new Sprite(-1, -1, 1, 1, chargeAnim, true);
        chargeFrames[2] = new Sprite(-1, -1, 1, 2, chargeAnim, true);
        chargeFrames[4] = new Sprite(-1, -1, 1, -1, chargeAnim, false);
        layerE.load("/mainmenu_ren0");
        layerE.init(0, 0);
        mainRenFrame0 = new Sprite(-1, -1, 38, 0, layerE, true);
        comboAnim.load("/mainmenu_ren1");
        comboAnim.init(0, 0);
        comboFrame = new Sprite(-1, -1, 39, 0, comboAnim, true);
        finisherAnim.load("/mainmenu_ren2");
        finisherAnim.init(0, 0);
        finisherFrame = new Sprite(-1, -1, 40, 0, finisherAnim, true);
        introAnim.load("/mainmenu_ren3");
        introAnim.init(0, 0);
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
        curStage = (short) (graphics.getFont().stringWidth("\u6676") + 2);
        return 1;
      case 1:
        loadStringTable();
        scrollX = scrollY = 0;
        return 1;
      case 2:
        bundle.load("/BJAlogo");
        bundle.init(0, 0);
        bodyFrame = new Sprite(-1, -1, 0, 0, bundle, true);
        return 1;
      case 3:
        return 1;
      case 4:
        arrowSprites.load("/arrow");
        arrowSprites.init(0, 0);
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
        cutsceneAnim.init(0, 300);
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
    cursorSprites.release();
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
    if (null != backLoader) {
      backLoader.release();
      backLoader = null;
    }

    if (null != aurFrame) {
      aurFrame.release();
      aurFrame = null;
    }

    if (null != aurAnim) {
      aurAnim.release();
      aurAnim = null;
    }

    if (null != cardSprite) {
      cardSprite.release();
      cardSprite = null;
    }

    if (null != gaibangSprites) {
      gaibangSprites.release();
      gaibangSprites = null;
    }

    if (null != deathFrame) {
      deathFrame.release();
      deathFrame = null;
    }

    if (null != deathAnim) {
      deathAnim.release();
      deathAnim = null;
    }

    if (null != idleFrame) {
      idleFrame.release();
      idleFrame = null;
    }

    if (null != effectSprites) {
      effectSprites.release();
      effectSprites = null;
    }

    if (null != effectFrame) {
      effectFrame.release();
      effectFrame = null;
    }

    if (null != frameSprites) {
      frameSprites.release();
      frameSprites = null;
    }

    if (null != dialogSprite) {
      dialogSprite.release();
      dialogSprite = null;
    }

    if (null != bonusLoader) {
      bonusLoader.release();
      bonusLoader = null;
    }

    if (null != jumpFrame) {
      jumpFrame.release();
      jumpFrame = null;
    }

    System.gc();
  }

  static final void loadStringTable() {
    cutsceneAnim = new Layer();
    cutsceneAnim.load("/stringc");
    cutsceneAnim.init(0, 100);
    // All 64 charIndex entries start as -1.
    for (int i = 0; i < 64; ++i) {
      charIndex[i] = -1;
    }

    try {
      DataInputStream stream;
      // The resource layout is a short count, then count length bytes, then one short per
      // character for all strings in order. Lengths are signed bytes, so each must be 0 to 127.
      strCount = (stream = new DataInputStream("".getClass().getResourceAsStream("/Str_index"))).readShort();
      strLengths = new byte[strCount];
      frameOffsets = new short[strCount];
      stream.readFully(strLengths);
      // Each string's start offset is the running sum of the preceding lengths.
      short total = 0;
      for (int i = 0; i < strCount; ++i) {
        frameOffsets[i] = total;
        total += strLengths[i];
      }

      // With lengths 3, 5 and 2, the offsets are 0, 3 and 8, and strData holds 10 shorts.
      strData = new short[total];
      for (int i = 0; i < total; ++i) {
        strData[i] = stream.readShort();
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
        arrowFrames[7].paint(graphics, 0, 0, 43);
        arrowFrames[7].paint(graphics, 20, 230, 37 + labelIndex);
      } else {
        drawOutlinedText(this.menuLabels[labelIndex], 0, 5370096, 2, 238, 36);
      }
    } else if (arrowFrames[7] != null && state != 34) {
      arrowFrames[7].paint(graphics, 0, 0, 44);
      arrowFrames[7].paint(graphics, 305, 230, 37 + labelIndex);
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
    this.dialogAnim.init(0, 0);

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
    int[] maskPixels;
    if ((maskPixels = extractPixels(mask)) != null) {
      // The loop covers the mask's pixel count, so the mask must not be larger than the base
      // image.
      int count = maskWidth * maskHeight;

      for (int i = 0; i < count; ++i) {
        int alpha;
        // A mask byte of 0 keeps the base pixel's own alpha; for example, 0x80 gives alpha 128.
        if ((alpha = maskPixels[i] & 255) != 0) {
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
      fighter.flipped[index] = fighter.gravity * fighter.dirX[index] <= 0;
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
          fighter.pos[index * 2] += fighter.vel[index * 2] * fighter.gravity;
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
}
