import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable
{
    static Graphics graphics = null;
    static Fighter opponent;
    static int[] choice = new int[2];
    static Image[] tileImages = new Image[2];
    static Image[] cachedImages = null;
    static InputStream pakStream;
    static int scrollX = 160;
    static int scrollY = 0;
    static byte state = 0;
    static boolean isTrial;
    static boolean isLoading;
    static Sprite aurFrame;
    static Sprite banner;
    static Sprite backFrame;
    static Layer introAnim;
    static int curStage;
    static int[] dirOffsets;
    static int bonusLevel;
    int frameIndex;
    int combo;
    static short[] frameOffsets;
    static Image currentRainImage;
    static int[] partHp;
    static int[] partMax;
    static int[] partAtk;
    static byte[] partFlags;
    static byte[] partStates;
    static int maxLevel;
    static boolean demoMode;
    public static Image logoImage;
    public static Image logoImage2;
    public static Image rainImage2;
    public static Image buttonImage;
    static int fogCount;
    static int[] enemyX;
    static int[] enemyY;
    static int[] enemyHp;
    static int[] enemyState;
    static int[] enemyType;
    static int[] enemyTimer;
    static int[] enemyDir;
    static int[] enemyFlags;
    private static int[] fillBuffer;
    public static Image fogImage0;
    public static Image cursorImage;
    public static Image fogImage2;
    static Random random;
    static int keysPressed;
    static int keysReleased;
    static int prevKeys;
    static int keyState;
    static int keyTriggered;
    static String gameVersion;
    static int lastSavedSlot;
    static int[] itemIds;
    static int pakDataStart;
    static int[] itemCounts;
    static byte[][] musicData;
    static Player bgm;
    static Player sfxPlayer;
    static int bgmId;
    static int midiId;
    static byte pendingStage;
    static String[] infoLines;
    static String[] labels;
    static String[][] textTable;
    static String currentText;
    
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
            final int[] partAtk = GameCanvas.partAtk;
            final int n = i;
            partAtk[n] += GameCanvas.partFlags[i];
            final int[] partMax = GameCanvas.partMax;
            final int n2 = i;
            partMax[n2] -= GameCanvas.partStates[i];
            // The wrap loops keep y within 0..240 and x within 0..320.
            while (GameCanvas.partAtk[i] < 0) {
                final int[] partAtk2 = GameCanvas.partAtk;
                final int n3 = i;
                partAtk2[n3] += 240;
            }
            while (GameCanvas.partAtk[i] > 240) {
                final int[] partAtk3 = GameCanvas.partAtk;
                final int n4 = i;
                partAtk3[n4] -= 240;
            }
            while (GameCanvas.partMax[i] > 320) {
                final int[] partMax2 = GameCanvas.partMax;
                final int n5 = i;
                partMax2[n5] -= 320;
            }
            while (GameCanvas.partMax[i] < 0) {
                final int[] partMax3 = GameCanvas.partMax;
                final int n6 = i;
                partMax3[n6] += 320;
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
                    final int[] enemyX = GameCanvas.enemyX;
                    final int n = i;
                    enemyX[n] -= GameCanvas.enemyState[i];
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
                        if (fighter.sprites[i].done) {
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
                if (fighter.stopOnEdge[i] != 0 && fighter.stageLength == 1280) {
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
                        fighter.parts[j].setAction(fighter.actionIds[j]);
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
                else if (fighter.lifeTimer[j] > 0 && fighter.pauseTicks <= 0) {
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
                if (fighter.hitStun[j] <= 0 && fighter.pauseTicks <= 0) {
                    fighter.velocity[j * 2] += fighter.acceleration[j * 2];
                    fighter.velocity[j * 2 + 1] += fighter.acceleration[j * 2 + 1];
                    fighter.position[j * 2] += fighter.velocity[j * 2];
                    fighter.position[j * 2 + 1] += fighter.velocity[j * 2 + 1];
                }
                // A part is removed when its animation is done or it leaves the 320x240 screen,
                // after scrolling, by more than its margins.
                if (fighter.parts[j].done || fighter.position[j * 2] + GameCanvas.scrollX > 320 + fighter.marginX[j] || fighter.position[j * 2] + GameCanvas.scrollX < -fighter.marginX[j] || fighter.position[j * 2 + 1] + GameCanvas.scrollY < -fighter.marginY[j] || fighter.position[j * 2 + 1] + GameCanvas.scrollY > 240 + fighter.marginY[j]) {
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
            case 6: {
                return 2097152;
            }
            case 7: {
                return 4194304;
            }
            case 98: {
                return 32768;
            }
            case 102: {
                return 2048;
            }
            case 103: {
                return 4096;
            }
            case 104: {
                return 8192;
            }
            case 106: {
                return 524288;
            }
            case 109: {
                return 131072;
            }
            case 110: {
                return 65536;
            }
            case 114: {
                return 256;
            }
            case 116: {
                return 512;
            }
            case 117: {
                return 262144;
            }
            case 118: {
                return 16384;
            }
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
                        if (16 + GameCanvas.choice[1] != n8 && 16 + GameCanvas.choice[0] != n8) {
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
            dataInputStream.read(array);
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
        this.loadPakImage("/TILESET1.pak", 0, n, n2, 0, n3);
        if (GameCanvas.state == 19 || GameCanvas.state == 12 || GameCanvas.state == 13) {
            final int width = GameCanvas.tileImages[n3].getWidth();
            final int height = GameCanvas.tileImages[n3].getHeight();
            final int[] array = new int[width * height];
            GameCanvas.tileImages[n3].getRGB(array, 0, width, 0, 0, width, height);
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
                GameCanvas.pakStream.read(array, 0, 1024);
                n5 -= 1024;
            }
            if (n5 > 0) {
                GameCanvas.pakStream.read(array, 0, n5);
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
            n5 = 0 | (0xFF & GameCanvas.pakStream.read()) | (0xFF & GameCanvas.pakStream.read()) << 8;
            n6 = 0 | (0xFF & GameCanvas.pakStream.read()) | (0xFF & GameCanvas.pakStream.read()) << 8;
            n7 = 0 | (0xFF & GameCanvas.pakStream.read()) | (0xFF & GameCanvas.pakStream.read()) << 8;
            if (GameCanvas.pakStream.read(array, 0, n5) != n5) {
                return -1;
            }
            // The tail is placed after room for one chunk, so the buffer ends up as head, chunk,
            // tail. n5 + n7 + n6 must fit in 51200 bytes.
            if (GameCanvas.pakStream.read(array, n5 + n7, n6) != n6) {
                return -1;
            }
            int read;
            // A 2-byte variant count follows the tail; asking for variant n2 needs a count of at
            // least n2, otherwise -1.
            if ((read = (0 | (0xFF & GameCanvas.pakStream.read()) | (0xFF & GameCanvas.pakStream.read()) << 8)) < n2) {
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
        closePak();
        try {
            // The pak is closed before decoding; only head, chunk and tail are passed to
            // createImage.
            GameCanvas.tileImages[n4] = Image.createImage(array, 0, n5 + n7 + n6);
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
            GameCanvas.pakStream.read(array);
            closePak();
            GameCanvas.musicData[n] = array;
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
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
            final ByteArrayInputStream stream;
            GameCanvas.bgm = Manager.createPlayer(stream = new ByteArrayInputStream(GameCanvas.musicData[n]), "audio/midi");
            stream.close();
            System.gc();
            GameCanvas.bgm.realize();
            GameCanvas.bgm.prefetch();
            ((VolumeControl)((Controllable)GameCanvas.bgm).getControl("VolumeControl")).setLevel(n3);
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
        if (GameCanvas.isTrial && n >= 0 && n <= 9) {
            n += 8;
            try {
                stopPlayers(false, true);
                GameCanvas.sfxPlayer = Manager.createPlayer(new ByteArrayInputStream(GameCanvas.musicData[n]), "audio/x-wav");
                System.gc();
                GameCanvas.sfxPlayer.realize();
                GameCanvas.sfxPlayer.prefetch();
                ((VolumeControl)((Controllable)GameCanvas.sfxPlayer).getControl("VolumeControl")).setLevel(n3);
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
}
