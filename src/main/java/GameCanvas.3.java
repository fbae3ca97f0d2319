import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
   static Graphics graphics = null;

   static short[][] shortTable = (short[][]) null;

   static Fighter player;

   static Fighter opponent;

   static int[] spriteOffsets = new int[2];

   static int cursorX = 0;

   static int cursorY = 0;

   static int flashMode = 0;

   static int flashRed = 0;

   static int fadeStep = 0;

   static int flashBlue = 0;

   static int levelIndex = 0;

   static int shakeAmount = 0;

   static boolean hudVisible = false;

   static Image[] buyImages = new Image[2];

   static int scrollX = 160;

   static int scrollY = 0;

   static int timeLimit = 60;

   static byte state = 0;

   static byte difficulty2 = 0;

   static boolean keyHeld;

   static int gameMode;

   static int subState;

   static int bannerIndex;

   int exitFlag = 1;

   static boolean musicOn;

   boolean needsRedraw = false;

   static boolean hasSave;

   int bonusIndex = 0;

   static Layer headAnim;

   static Sprite[] arrowFrames;

   static Sprite banner;

   static Layer commonSheet;

   static Sprite[] banners;

   static Layer layerE;

   static Layer bgSprites2;

   static Sprite[] bgSprites;

   static Layer fontSprites;

   static Sprite[] fgSprites;

   static Sprite[] effectFrames;

   static int animFrame;

   static int curStage;

   int cursor = 1;

   int elapsedTicks = 0;

   static int enemyCount;

   static int bossPhase;

   static boolean isBossFight;

   static boolean confirmed2;

   static boolean assetsLoaded;

   static boolean bossFlag;

   static int[] dirOffsets;

   static boolean flashPhase;

   int hitFlash = 0;

   int deathTimer = 0;

   int holdTicks = 0;

   int frameLimit = 0;

   int counter = 0;

   static int maxBars;

   int currentPage = 0;

   Image[] pageImages = new Image[2];

   public static int gameSpeed;

   static int bonusLevel;

   static int difficulty;

   static boolean bonusFlag;

   int bgScroll = 0;

   int frameIndex;

   int animTick3;

   int hitCount;

   boolean animating;

   int friction;

   int[] particleY;

   static int duelMode;

   static int duelFlag;

   static int continues;

   int barLength;

   int bgScroll2;

   int gaugeC;

   static Font uiFont;

   String[] menuLabels;

   public static Image backBuffer;

   static int prevKeys;

   static int keyState;

   static int reserved;

   static String[] infoLines;

   static String[][] textTable;

   static String[][] creditLines;

   static boolean hasNetwork;

   static boolean okAvailable;

   static boolean forceRestart;

   static String currentText;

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

      if (friction == 3) {
         drawStageOverlay();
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

      if (player.action == 4900 || opponent.action == 4900) {
         graphics.setColor(17, 0, 102);
         graphics.fillRect(0, 0, 320, 240);
         drawAnimation(effectFrames[0], 0, 0);
         drawAnimation(effectFrames[0], 0, 200);
      }

      // Ground shadows under both fighters
      effectFrames[0].drawFrameFlipped(graphics, player.posX + scrollX, 185, 35, false, 5);
      effectFrames[0].drawFrameFlipped(graphics, opponent.posX + scrollX, 185, 35, false, 5);
      effectFrames[0].setClip(0, 0, 320, 240);

      player.effectCount = opponent.effectCount = 0;

      // Fighters are drawn in the order of dirOffsets. A fighter is drawn in the pass whose entry
      // equals its drawLayer, so an earlier entry ends up underneath. A drawLayer that matches no
      // entry is never drawn.
      for (int i = 0; i < dirOffsets.length; i++) {
         if (player.drawLayer == dirOffsets[i]) {
            drawFighterSprite(player.sprite, player.posX + scrollX, player.posY + 0, player.facing < 0);

            if (bannerIndex == 1) {
               drawPlayerMarker();
            }
         }

         if (opponent.drawLayer == dirOffsets[i]) {
            drawFighterSprite(opponent.sprite, opponent.posX + scrollX, opponent.posY + 0, opponent.facing < 0);
         }

         if (state != 19) {
            drawFighterLayer(player, i);
            drawFighterLayer(opponent, i);
         }
      }

      drawFighterEffects(player);
      drawFighterEffects(opponent);

      if (gameMode == 10 && state != 19) {
         updateTraining();
      }

      if (state != 19) {
         // A fighter in one of these frames is updated before the other one
         if (player.frameData[1] != 13824 && player.frameData[1] != 14080 && player.frameData[1] != 14336
               || opponent.frameData[1] != 13824 && opponent.frameData[1] != 14080 && opponent.frameData[1] != 14336) {
            // When both fighters are in one of these frames, neither is updated this tick. When
            // only the opponent is, it goes first and the player waits until the opponent's
            // grabTimer runs out. Otherwise the player goes first, and the opponent waits only
            // while the player is in such a frame with grabTimer above zero.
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

         // idleTicks counts only while the fighter is neither stunned nor recovering and the HUD
         // is hidden. The round-end wait in drawIntro2 compares it against 40.
         if (player.stunTimer <= 0 && player.recoverTimer <= 0 && !hudVisible) {
            player.idleTicks++;
         }

         if (opponent.stunTimer <= 0 && opponent.recoverTimer <= 0 && !hudVisible) {
            opponent.idleTicks++;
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
      if (keyHeld && assetsLoaded && difficulty != 2 && gameMode != 10 && gameMode != 3 && player.roundState != 3) {
         timeLimit--;

         if (timeLimit <= 0) {
            timeLimit = 0;
         }
      }

      if (player.roundState == 3 || opponent.roundState == 3) {
         player.stats[21] = 0;
         opponent.stats[21] = 0;
         player.stats[9] = 0;
         opponent.stats[9] = 0;
      }

      if (!hudVisible) {
         player.think();
         opponent.think();
         player.resolveHits();

         // An attached fighter is pinned to its partner. The x offset is mirrored by the partner's
         // facing, so offset 20 with facing -1 places it 20 to the partner's left.
         if (player.attachTicks > 0) {
            player.posX = player.attachedTo.posX + (player.attachOffsetX * player.attachedTo.facing);
            player.posY = player.attachedTo.posY + player.attachOffsetY;
         }

         if (opponent.attachTicks > 0) {
            opponent.posX = opponent.attachedTo.posX + (opponent.attachOffsetX * opponent.attachedTo.facing);
            opponent.posY = opponent.attachedTo.posY + opponent.attachOffsetY;
         }
      }

      cursorX++;

      // Both freeze counters drop together while either is positive, so the one already at zero
      // goes negative. The test uses <= 0 for that reason.
      if (player.freezeTicks <= 0 && opponent.freezeTicks <= 0) {
         if (gameMode != 10) {
            hudVisible = false;
         }

         flashPhase = false;
      } else {
         player.freezeTicks--;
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
         opponent.health = opponent.maxHealth;
         gaugeC = 94;
         elapsedTicks++;
      }

      if (forceRestart) {
         player.power = player.maxPower;
      } else if (gameMode != 3 && bannerIndex == 1) {
         if (player.power < player.maxPower) {
            player.power += 10;
         }
      } else if (gameMode == 3) {
         player.stats[40] = 0;

         if (player.action == 4900 && player.idleTicks == 0) {
            player.specialTicks = 0;
         }

         animTick3++;

         // Every 20 ticks, if the opponent's health equals the value sampled 20 ticks earlier, it
         // is refilled. This check is skipped in moveState 1280.
         if (animTick3 % 20 == 0) {
            if (opponent.moveState != 1280) {
               if (opponent.health == hitFlash) {
                  opponent.health = opponent.maxHealth;
               }

               hitFlash = opponent.health;
            }
         }

         // Every 35 ticks the same is done for the player's power.
         if (animTick3 % 35 == 0) {
            if (player.power == deathTimer) {
               player.power = player.maxPower;
            }

            deathTimer = player.power;
         }

         // In mode 3 the opponent's health is floored at 2, so it never reaches zero.
         if (opponent.health <= 0) {
            opponent.health = 2;
         }
      }

      drawGameHud();

      if (gameMode != 10) {
         if (player.roundState == 3) {
            opponent.stats[9] = 0;
            isBossFight = true;

            // Banner choice: 7 when the player drew the round, 8 when the player lost and the
            // opponent leads, and 6 when the player has 2 wins. Animation 5 is used for any other
            // decided round, up to round 2.
            if (player.roundEndFlag == 1 && banners[1].animation == 3 && player.wins != 2 && opponent.wins != 2) {
               banners[1].setAnimation(4);
            } else if (banners[1].finished) {
               if (player.drewRound == 1 && banners[1].animation != 7) {
                  banners[1].setAnimation(7);
               } else if (player.lostRound == 1 && banners[1].animation != 8 && player.roundNumber >= 2 && opponent.wins > player.wins) {
                  banners[1].setAnimation(8);
               } else if (player.wonRound == 1 && banners[1].animation != 6 && player.roundNumber >= 2 && player.wins == 2) {
                  banners[1].setAnimation(6);
               } else if ((player.wonRound == 1 || player.lostRound == 1 || player.drewRound == 1) && banners[1].animation != 5 && player.roundNumber <= 2
                     && player.wins != 2 && banners[1].animation != 7 && banners[1].animation != 6 && banners[1].animation != 8) {
                  banners[1].setAnimation(5);
               }
            }

            drawAnimation(banners[1], 160, 120);

            if (banners[1].finished) {
               if (banners[1].animation == 5 || banners[1].animation == 6 || banners[1].animation == 8) {
                  if (player.wonRound == 1) {
                     // The winner's label is drawn at x 160 for the player or x 320 for the
                     // opponent, with frame 56 plus that side's spriteOffsets entry.
                     banners[1].drawFrame(graphics, 160, 120, 56 + spriteOffsets[0]);
                     banners[1].drawFrame(graphics, 160, 120, 138);
                  } else if (opponent.wonRound == 1) {
                     banners[1].drawFrame(graphics, 320, 120, 56 + spriteOffsets[1]);
                     banners[1].drawFrame(graphics, 320, 120, 138);
                  }
               }
            }
         } else if (bossFlag && player.action == 0 && bgScroll2 >= 120) {
            if (banners[1].finished && banners[1].animation == 3) {
               if (!hasNetwork && (keyState & ~prevKeys & 0x200000) != 0 && okAvailable) {
                  confirmed2 = false;
                  hudVisible = false;
                  clearKeys();
                  exitFlag = 0;
                  bgScroll = 0;
                  arrowFrames[3].setAnimation(3);
                  arrowFrames[4].setAnimation(4);
                  System.gc();
                  state = 19;
               } else if (!hasNetwork && (keyState & ~prevKeys) != 0 || !hasNetwork && isBossFight && okAvailable) {
                  isBossFight = false;
                  duelMode = 2;
                  loadBuyImage();
                  duelFlag = 0;
                  clearKeys();
                  state = 33;
               } else if (!okAvailable || hasNetwork) {
                  assetsLoaded = true;
                  isBossFight = false;
                  bossFlag = false;

                  if (gameMode != 3) {
                     if (gameMode == 4) {
                        // Starting stats[9] is bonusLevel * 25 plus 50 or 25. For example,
                        // bonusLevel 2 gives 100 or 75.
                        player.stats[9] = bonusLevel * 25 + 50;
                        opponent.stats[9] = bonusLevel * 25 + 50;
                     } else if (gameMode == 0 && player.stageIndex == 5) {
                        opponent.stats[9] = bonusLevel * 25 + 50;
                     } else {
                        opponent.stats[9] = bonusLevel * 25 + 25;
                     }
                  }

                  if (bonusFlag) {
                     player.stats[7] = 1;
                  }

                  // Both fighters enter round state 2 with their round tick counts cleared.
                  player.roundState = opponent.roundState = 2;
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
      if (bgScroll2 <= 120 && cursorX < 25) {
         bgScroll2 += 8;
         graphics.setColor(0);
         graphics.fillRect(0, 0, 320, 120 - bgScroll2);
         graphics.fillRect(0, 120 + bgScroll2, 320, 120 - bgScroll2);

         if (bgScroll2 >= 120) {
            animating = true;
         }
      } else {
         if (((banners[1].finished && banners[1].animation != 4) || gameMode == 10) && player.roundState == 3) {
            holdTicks++;

            // The round-end screen is held until a fighter in action 180 has idled over 40 ticks,
            // or the opponent drew. In mode 4 either fighter idling over 40 ticks is enough, and
            // after 140 ticks it moves on regardless.
            if ((player.action == 180 && player.idleTicks > 40) || (opponent.action == 180 && opponent.idleTicks > 40) || opponent.drewRound == 1
                  || (gameMode == 4 && (player.idleTicks > 40 || opponent.idleTicks > 40)) || holdTicks > 140) {
               isBossFight = true;

               if (forceRestart) {
                  forceRestart = false;
                  resetStage();
               }

               // Curtain closing once the round is decided
               if (bgScroll2 > 0) {
                  bgScroll2 -= 8;
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 320, 120 - bgScroll2);
                  graphics.fillRect(0, 120 + bgScroll2, 320, 120 - bgScroll2);
               } else {
                  graphics.fillRect(0, 0, 320, 240);

                  if (subState == 0 && gameMode == 10) {
                     resetStage();
                     gameMode = 0;
                     state = 6;
                     frameIndex = animFrame = 0;
                     subState = -1;
                  } else if (gameMode == 10) {
                     animFrame = 0;
                     state = 3;
                  } else if ((gameMode == 0 || gameMode == 2 || gameMode == 4)
                        && (player.roundNumber >= 2 && opponent.wins == 2 || player.roundNumber >= 3 && opponent.wins > player.wins)
                        || gameMode == 1 && opponent.wins > player.wins) {
                     if (gameMode == 2 || gameMode == 4) {
                        animFrame = 0;
                        frameIndex = 0;
                        state = 3;
                     } else {
                        player.health = player.maxHealth;

                        if (gameMode == 0) {
                           player.roundNumber = 0;
                           player.wins = 0;
                           opponent.wins = 0;
                        } else {
                           player.roundNumber--;
                           opponent.wins--;
                        }

                        if (okAvailable && hasNetwork) {
                           duelMode = 3;
                           loadBuyImage();
                           duelFlag = 0;
                           clearKeys();
                           state = 33;
                        } else {
                           bonusIndex = player.stageIndex;
                           loadCharacterData();
                           cursor = 0;
                           state = 20;
                        }
                     }
                  } else if ((gameMode == 0 || gameMode == 2 || gameMode == 4)
                        && (player.roundNumber >= 2 && player.wins == 2 || player.roundNumber >= 3 && player.wins >= opponent.wins)
                        || gameMode == 1 && player.wins >= opponent.wins) {
                     player.stageIndex++;
                     bonusIndex = player.stageIndex;
                     bgScroll2 = barLength = 0;

                     // && binds tighter than ||, so mode 4 always takes this branch whatever the
                     // stage index.
                     if (player.stageIndex > 0 && gameMode == 2 || gameMode == 4) {
                        animFrame = frameIndex = 0;
                        state = 3;
                     } else if (player.stageIndex > 5 && gameMode == 0) {
                        loadCharacterData();
                        loadStringTable();
                        scrollY = scrollX = 0;

                        if (continues != 0) {
                           continues--;
                           resetStage();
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
                        player.roundNumber = player.wins = 0;

                        if (gameMode != 1) {
                           player.power = 0;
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
         if (bgScroll2 > 120 && player.roundState == 2) {
            confirmed2 = false;
            hudVisible = false;
            clearKeys();
            exitFlag = 0;
            bgScroll = 0;
            arrowFrames[3].setAnimation(3);
            arrowFrames[4].setAnimation(4);
            System.gc();
            state = 19;

            return;
         }
      } else if ((keyState & ~prevKeys & 0x400000) != 0 && gameMode == 10 && subState == 0 && hasNetwork) {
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
      drawMainMenu();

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
            subState = 0;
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
            selectMenuRange(0, 5);
            counter = 1;
            frameLimit = textTable.length;
            gameMode = 7;

            if (difficulty2 != 19) {
               loadTilesetImage(2, 0, 0);
            }

            state = 15;
            return;
         } else if (animFrame == 8) {
            selectMenuRange(0, 5);
            counter = 0;
            frameLimit = 0;
            frameLimit = creditLines.length;
            gameMode = 8;
            loadTilesetImage(2, 0, 0);
            state = 15;
            return;
         } else if (animFrame == 9) {
            cursor = 1;
            // difficulty2 keeps the state to return to. Item 7 also reads it to skip reloading the
            // tileset when coming back from state 19.
            difficulty2 = state;
            state = 23;
         }
      }
   }

   private final void loadBuyImage() {
      // Cleared first so a failed load leaves null rather than the previous image.
      buyImages[0] = null;

      try {
         buyImages[0] = Image.createImage("/buy");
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

      String url = ((MIDlet) CMIDlet.instance).getAppProperty("GameCenterUrl");

      // After confirming, the app exits even if the platform request threw.
      if ((keyState & ~prevKeys & 0x200000) != 0) {
         try {
            ((MIDlet) CMIDlet.instance).platformRequest(url);
         } catch (Exception ex) {
            ex.printStackTrace();
         }

         ((MIDlet) CMIDlet.instance).notifyDestroyed();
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
            pageImages[currentPage] = Image.createImage(new StringBuffer().append("/GAME").append(currentPage).toString());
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
         String url = ((MIDlet) CMIDlet.instance).getAppProperty(new StringBuffer().append("Tj").append(currentPage + 1).append("Url").toString());

         try {
            ((MIDlet) CMIDlet.instance).platformRequest(url);
         } catch (Exception ex) {
            ex.printStackTrace();
         }

         ((MIDlet) CMIDlet.instance).notifyDestroyed();
      }

      if ((keyState & ~prevKeys & 0x400000) != 0) {
         // Back from state 34 quits the app. From any other state it frees the page image and
         // returns to state 5.
         if (state == 34) {
            ((MIDlet) CMIDlet.instance).notifyDestroyed();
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
         graphics.drawSubstring(text, 0 + (col * linesPerColumn), linesPerColumn,
               centerOffset, (gameSpeed + offsetY) + (col * charHeight), anchor);
      }

      boolean hasOverflow = ((totalLength % linesPerColumn == 0) ? 0 : 1) == 1;

      if (hasOverflow) {
         graphics.drawSubstring(text, numColumns * linesPerColumn, totalLength - (numColumns * linesPerColumn),
               centerOffset, (gameSpeed + offsetY) + (numColumns * charHeight), anchor);
      }
   }
}
