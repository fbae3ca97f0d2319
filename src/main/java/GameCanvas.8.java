import com.qq.sms.QQSMS;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    public static QQSMS sms;
    static Graphics g = null;
    static Image[] imgLabel = new Image[2];
    static byte gameState = 0;
    static int iMenu;
    static boolean gamePaused;
    static boolean showInstructions;
    static boolean gameRunning;
    static boolean highScorePrompt;
    int levelIndex2 = 0;
    static int[][] key;
    static GameSprite winSheep1;
    static GameSprite sprtGoodHelp;
    static int modeAnimationFrame1;
    int select = 1;
    static int specialEffect;
    static int rewardCount;
    static int bonusLevel;
    static int difficulty;
    static boolean bonusFlag;
    int modeAnimationFrame2;
    int zlen;
    boolean match_flag;
    static int duelMode;
    static int scrollOffset;
    static boolean judgeAdDisplay;
    public static Image imgSumihiru;
    static int lastbkeys;
    static int gamekeyLastPressed;
    static int bosskeyPressed;
    static int[] table;
    static byte[] buffer;
    static int[] m_nScoreBuf;
    static byte gameState1;
    static boolean m_scoreRepaint;
    static long m_nScoreTime;
    static String[] instructionText;
    static byte lang;
    static byte bonusCount;
    static int currentChar;
    static String name;
    static boolean showSpecialOffer;
    static boolean showAd;
    static boolean showUserGuide;
    static boolean showDestroyed;
    static String mm;
    static String num;

    // Record layout: six setting bytes, the key table as big-endian ints,
    // four flags, bonusCount, specialEffect as a big-endian int, rewardCount.
    static final void saveProgress() {
        int index = 0;

        try {
            RecordStore save = RecordStore.openRecordStore("FTG6", true);
            buffer[index++] = (byte)bonusLevel;
            buffer[index++] = (byte)difficulty;
            buffer[index++] = bonusFlag ? (byte)1 : (byte)0;
            buffer[index++] = gamePaused ? (byte)1 : (byte)0;
            buffer[index++] = showInstructions ? (byte)1 : (byte)0;
            buffer[index++] = showAd ? (byte)1 : (byte)0;

            for(int i = 0; i < key.length; ++i) {
                for(int j = 0; j < 2; ++j) {
                    buffer[index++] = (byte)(( key[i][j] >> 24 ) & 0xFF );
                    buffer[index++] = (byte)(( key[i][j] >> 16 ) & 0xFF );
                    buffer[index++] = (byte)(( key[i][j] >>  8 ) & 0xFF );
                    buffer[index++] = (byte)(( key[i][j]       ) & 0xFF );
                }
            }

            buffer[index++] = highScorePrompt ? (byte)1 : (byte)0;
            buffer[index++] = showUserGuide ? (byte)1 : (byte)0;
            buffer[index++] = showSpecialOffer ? (byte)1 : (byte)0;
            buffer[index++] = showDestroyed ? (byte)1 : (byte)0;
            buffer[index++] = bonusCount;
            buffer[index++] = (byte)((specialEffect >> 24) & 255);
            buffer[index++] = (byte)((specialEffect >> 16) & 255);
            buffer[index++] = (byte)((specialEffect >> 8) & 255);
            buffer[index++] = (byte)(specialEffect & 255);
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
            data = null;
            RecordStore record;
            if((record = RecordStore.openRecordStore("FTG6", true)).getNumRecords() == 0) {
                gameRunning = true;
                return;
            }

            gameRunning = false;
            data = record.getRecord(1);
            record.closeRecordStore();
            bonusLevel = data[index++];
            difficulty = data[index++];
            bonusFlag = data[index++] == 1;
            gamePaused = data[index++] == 1;
            showInstructions = data[index++] == 1;
            showAd = data[index++] == 1;

            for(int i = 0; i < key.length; ++i) {
                for(int j = 0; j < 2; ++j) {
                    key[i][j] = ( (data[index++] & 0xFF) << 24 ) |
                                ( (data[index++] & 0xFF) << 16 ) |
                                ( (data[index++] & 0xFF) <<  8 ) |
                                ( (data[index++] & 0xFF) <<  0 );
                }
            }

            highScorePrompt = data[index++] == 1;
            showUserGuide = data[index++] == 1;
            showSpecialOffer = data[index++] == 1;
            showDestroyed = data[index++] == 1;
            bonusCount = data[index++];
            specialEffect =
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
        int row = 0;
        g.setClip(x, y, width, height);

        // covers the clip with the overlay in 24-pixel strips
        for(row = 0; row < 10; ++row) {
            g.drawRGB(m_nScoreBuf, 0, 320, 0, row * 24, 320, 24, true);
        }


        if((gameState == 19 || gameState == 18) && width == 172) {
            sprtGoodHelp.draw(g, x, y, 27);
        }
    }

    public final void showNotify() {
        m_nScoreTime = System.currentTimeMillis();
        resetKeyState();
        if(gameState == 27 || gameState == 26) {
            ((MIDlet)CMIDlet.instance).notifyDestroyed();
        }

        if(gameState == 14 || gameState == 19) {
            System.gc();
            gameState = 19;
        } else if(gameState != 0 && gameState != 33) {
            select = 0;
            gameState = 24;
        }

        refreshScreen();
    }

    public final void refreshScreen() {
        if(m_scoreRepaint) {
            m_scoreRepaint = false;
        }
        ((Canvas)this).repaint();
    }

    public final void pauseGame() {
        m_scoreRepaint = true;
    }

    public final void hideNotify() {
        if(gameState != 24) {
            gameState1 = gameState;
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
                    if(!m_scoreRepaint) {
                        ((Canvas)this).repaint();
                        ((Canvas)this).serviceRepaints();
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

    private final void drawAchievement() {
        renderScreen();
        switch(currentChar) {
        case 0:
            switch(duelMode) {
            case 1:
                lang = 1;
                break;
            case 2:
                if(bonusCount == 1) {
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

            if((bosskeyPressed & ~lastbkeys & 32770) != 0) {
                switch(duelMode) {
                case 1:
                    if(scrollOffset >= -220) {
                        scrollOffset += -4;
                    }
                    break;
                case 2:
                    if(scrollOffset >= -220) {
                        scrollOffset += -4;
                    }
                    break;
                case 3:
                    if(scrollOffset >= -150) {
                        scrollOffset += -4;
                    }
                }
            } else if((bosskeyPressed & ~lastbkeys & 513) != 0 && scrollOffset <= 0) {
                scrollOffset += 4;
            }

            if((bosskeyPressed & ~gamekeyLastPressed & 2097152) != 0 && judgeAdDisplay) {
                currentChar = 2;
            } else if((bosskeyPressed & ~gamekeyLastPressed & 4194304) != 0) {
                judgeAdDisplay = false;
                switch(duelMode) {
                case 1:
                    loadTilesetImage(3, 0, 0);
                    playMidi(2, 99, 60);
                    gameState = 9;
                    break;
                case 2:
                    playMidi(levelIndex2, 99, 60);
                    imgLabel[0] = null;
                    gameState = 14;
                    break;
                case 3:
                    if(iMenu == 0) {
                        gameState = 3;
                    } else {
                        zlen = 0;
                        gameState = 20;
                    }
                }
            }
            break;
        case 2:
        case 6:
            judgeAdDisplay = false;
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
                if((bosskeyPressed & ~gamekeyLastPressed & 2097152) != 0) {
                    currentChar = 3;
                } else if((bosskeyPressed & ~gamekeyLastPressed & 4194304) != 0) {
                    playMidi(levelIndex2, 99, 60);
                    imgLabel[0] = null;
                    gameState = 14;
                }
            } else {
                currentChar = 3;
            }
            break;
        case 3:
            Object msg = null;
            if(sms.getFeeMode() == 1) {
                currentChar = 4;
            } else if(bonusCount == 0) {
                bonusCount = 1;
                lang = 1;
                currentChar = 6;
            } else {
                bonusCount = 2;
                lang = 0;
                currentChar = 4;
            }

            saveProgress();
            break;
        case 4:
            switch(duelMode) {
            case 1:
                showUserGuide = true;
                break;
            case 2:
                showSpecialOffer = true;
                break;
            case 3:
                showDestroyed = true;
            }

            saveProgress();
            if((bosskeyPressed & ~gamekeyLastPressed & 2097152) != 0 || (bosskeyPressed & ~gamekeyLastPressed & 4194304) != 0) {
                currentChar = 0;
                switch(duelMode) {
                case 1:
                    playMidi(2, 99, 60);
                    loadTilesetImage(3, 0, 0);
                    gameState = 9;
                    modeAnimationFrame1 = 0;
                    modeAnimationFrame2 = 0;
                    break;
                case 2:
                    playMidi(levelIndex2, 99, 60);
                    imgLabel[0] = null;
                    gameState = 14;
                    break;
                case 3:
                    imgLabel[0] = null;
                    gameState = 16;
                default:
                }
            }
            break;
        case 5:
            if((bosskeyPressed & ~gamekeyLastPressed & 2097152) != 0 || (bosskeyPressed & ~gamekeyLastPressed & 4194304) != 0) {
                currentChar = 0;
                switch(duelMode) {
                case 1:
                    gameState = 6;
                    modeAnimationFrame1 = 0;
                    modeAnimationFrame2 = 0;
                    break;
                case 2:
                    playMidi(levelIndex2, 99, 60);
                    imgLabel[0] = null;
                    gameState = 14;
                    break;
                case 3:
                    gameState = 3;
                }
            }
        }
    }
}
