/**
 * One fighter of the fight: its moves, its state in the round and the effect slots that
 * GameCanvas draws.
 */
public final class Fighter
{
    int faction;
    int posX;
    int posY;
    int facing = 1;
    Fighter target;
    Fighter attachedTo;
    int attachTicks;
    int attachOffsetX;
    int attachOffsetY;
    int sideId = 1;
    int drawLayer;
    Sprite sprite;

    int stance;
    int stage;
    int rank;
    int wins;
    int wonRound;
    int lostRound;
    int drewRound;
    int roundEndFlag;
    int roundTicks;
    int attackPhase;
    int guardFlag;
    int hitStun;
    int roundWins;
    int score;

    int energy = 100;
    int maxHealth = 100;
    int power;
    int maxPower = 1000;
    int levelsPerBar = 1000;
    int timeLimit;
    int comboCount;
    int comboTimer;
    int hitFlash;
    int[] pauseFlags = new int[41];

    int action;
    int actionState;
    int moveState;
    int stateTimer;
    int inputBuffer;
    int moveCount;
    short[] frameData = new short[12];
    int grabTimer;
    int stunTimer;
    int recoverTimer;
    int freezeTicks;
    int pauseTimer;
    int specialTicks;
    int effectCount;

    int[] active = new int[8];
    int[] group = new int[8];
    int[] age = new int[8];
    int[] actionCount = new int[8];
    Sprite[] anims = new Sprite[8];
    int[] stopOnEdge = new int[8];
    int[] fixed = new int[8];
    boolean[] flipped = new boolean[8];
    int[] dirX = new int[8];
    int[] lockFlags = new int[8];
    int[] actionTypes = new int[8];
    int[] motionId = new int[8];
    int[] motionData = new int[16];
    int[] vel = new int[16];
    int[] accel = new int[16];
    int[] pos = new int[16];

    int[] live = new int[8];
    int[] group2 = new int[8];
    int[] lifeTimer = new int[8];
    int[] actionIds = new int[8];
    Sprite[] parts = new Sprite[8];
    Object[] frames = new Object[8];
    Object[] palettes = new Object[8];
    int[] velocity = new int[16];
    int[] acceleration = new int[16];
    int[] position = new int[16];
    boolean[] flags = new boolean[8];
    int[] partStun = new int[8];
    int[] counter = new int[8];
    int[] marginX = new int[8];
    int[] marginY = new int[8];
    int tickCount;

    int[] animActive = new int[8];
    int[] animTicks = new int[8];
    Sprite[] animSprites = new Sprite[8];
    int[] animPos = new int[16];
    boolean[] animFlip = new boolean[8];
    int[] fxActive = new int[8];
    int[] fxTicks = new int[8];
    Sprite[] fxSprites = new Sprite[8];
    int[] fxPos = new int[16];
    boolean[] fxFlip = new boolean[8];

    int[] hitFlags = new int[8];
    int[] hitLog = new int[8];
    int[] delayTimers = new int[8];
    int[] extraFlags = new int[8];

    Fighter(int faction)
    {
        this.faction = faction;
    }

    final void loadData(String base)
    {
    }

    final void think()
    {
    }

    final void resolveHits()
    {
    }

    final void updateState()
    {
    }

    final void updateFrame()
    {
    }

    final int applyMotion(Fighter f, int[] pos, int motionId, int p1, int p2, int posIdx)
    {
        return 0;
    }
}
