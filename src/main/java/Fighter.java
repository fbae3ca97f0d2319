/**
 * One fighter of the fight: its moves, its state in the round and the effect slots that
 * GameCanvas draws.
 *
 * The moves are table rows (see tools/make_fighters.py): the common rows of /HuaShanCommon*.bin
 * and the fighter's own rows, which replace common rows of the same action id. A row gives the
 * animation, the duration, the next action, flags, the start velocity and the hurt box height;
 * its data entry lists timed events (hit boxes, motion, projectiles, effects, grabs, screen
 * effects). Triggers map key presses to actions, for the keys and for the AI alike.
 *
 * GameCanvas drives it once per tick: think() (keys or AI), resolveHits() on the player for both
 * directions, then updateState() and updateFrame() on each side. GameCanvas counts stateTimer
 * itself; an action starts with stateTimer 0, and every action timing here is read from it.
 */
public final class Fighter
{
    /**
     * y grows downward, so a fighter is above the ground while posY < GROUND.
     */
    static final int GROUND = 185;
    /**
     * Bits of move column 4, read through flagsNow().
     */
    static final int FREE = 1;
    static final int AIR = 2;
    static final int HOVER = 4;
    static final int SETVY = 8;
    static final int KEEPV = 16;
    static final int ATK = 32;
    static final int HURT = 64;
    static final int INV = 128;
    /**
     * Bits of trigger column 5.
     */
    static final int T_LOW = 1;
    static final int T_BAR = 2;
    static final int T_CLOSE = 4;
    static final int T_JF = 8;
    static final int T_JB = 16;
    /**
     * A key constant may hold more than one bit; tests use & != 0, so any of its bits counts.
     */
    static final int K_LEFT = 0x804;
    static final int K_RIGHT = 0x2008;
    static final int K_DOWN = 0x8002;
    static final int K_UP = 0x201;
    static final int K_ATK = 0x1000;
    static final int K_JF = 0x400;
    static final int K_SP1 = 0x10000;
    static final int K_SP2 = 0x4000;
    /**
     * Bits that control() adds for forward and back relative to facing; they sit above every key
     * bit so they never collide with one.
     */
    static final int V_FWD = 0x40000000;
    static final int V_BACK = 0x20000000;
    /**
     * Kept in frameData[1] only while a grab holds; release and round end clear it.
     */
    static final int GRAB_FRAME = 0x3600;
    static final int FX_SPARK = 1;
    static final int FX_GUARD = 2;
    static final int FX_DUST = 4;

    int faction;
    int posX;
    int posY = GROUND;
    int facing = 1;
    Fighter target;
    Fighter attachedTo;
    int attachTicks;
    int attachOffsetX;
    int attachOffsetY;
    int sideId = 1;
    int drawLayer = 1;
    Sprite sprite;

    int roundPhase;
    int stage;
    int roundsPlayed;
    int wins;
    int wonRound;
    int lostRound;
    int drewRound;
    int koFlag;
    int roundTicks;
    int attackPhase;
    int guardFlag;
    int hitStun;
    int roundWins;
    int score;

    int energy = 100;
    int maxHealth = 100;
    int power;
    int maxPower = 300;
    int levelsPerBar = 100;
    int timeLimit;
    int comboCount;
    int comboTimer;
    int hitFlash;
    /**
     * Index 9 is the AI strength (0 = no AI); index 40 is set when action 4900 starts, and it then
     * blocks T_LOW triggers and the AI's low-energy move until resetRound.
     */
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
    int[] entityLayer = new int[8];
    int[] age = new int[8];
    int[] ticksLeft = new int[8];
    Sprite[] anims = new Sprite[8];
    int[] endsOnHurt = new int[8];
    int[] followsFacing = new int[8];
    boolean[] flipped = new boolean[8];
    int[] dirX = new int[8];
    int[] movesWhilePaused = new int[8];
    int[] scriptTicks = new int[8];
    int[] motionId = new int[8];
    /**
     * Paired arrays: slot i keeps x at 2*i and y at 2*i+1.
     */
    int[] motionData = new int[16];
    int[] vel = new int[16];
    int[] accel = new int[16];
    int[] pos = new int[16];

    int[] live = new int[8];
    int[] partLayer = new int[8];
    int[] lifeTimer = new int[8];
    int[] partNextAnim = new int[8];
    Sprite[] parts = new Sprite[8];
    Object[] frames = new Object[8];
    Object[] palettes = new Object[8];
    int[] velocity = new int[16];
    int[] acceleration = new int[16];
    int[] position = new int[16];
    boolean[] partFlip = new boolean[8];
    int[] partStun = new int[8];
    int[] partAge = new int[8];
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

    /** Entity slots: a projectile's damage (0 = harmless) and stun. */
    int[] shotDamage = new int[8];
    int[] shotStun = new int[8];
    int[] delayTimers = new int[8];
    int[] extraFlags = new int[8];

    /** Move rows (common and own), their event lists, the trigger rows (own first). */
    short[][] moves = new short[0][];
    int[][][] events = new int[0][][];
    int[][] triggerRows = new int[0][];
    int moveRows;
    int damagePct = 100;
    /** The row of the current action (-1 = none), its events done, its animation. */
    int row = -1;
    int fired;
    int anim;
    boolean newAnim = true;
    int seenMoves;
    /** Velocity: vx forward along facing, vy down. */
    int vx;
    int vy;
    int bufferTicks;
    int grabDamage;
    int aiHeld;
    int aiWait;
    int aiSeen = -1;
    int aiChain = -1;

    Fighter(int faction)
    {
        this.faction = faction;
    }

    /** Reads base+"defIndex.bin", "trigger.bin" and "data.bin" and merges them over the common tables. */
    final void loadData(String base)
    {
        // Empty defaults let a failed read leave the fighter with the common tables only.
        short[][] own = new short[0][];
        int[][][] ownData = new int[0][][];
        int[][][] ownTriggers = new int[0][][];
        try
        {
            own = DataLoader.readIndex(base + "defIndex.bin");
            ownData = DataLoader.readData(base + "data.bin");
            ownTriggers = DataLoader.readTriggers(base + "trigger.bin");
        }
        catch (RuntimeException ex)
        {
            ex.printStackTrace();
        }
        short[][] common = GameCanvas.defIndex == null ? new short[0][] : GameCanvas.defIndex;
        int[][][] commonData = GameCanvas.commonData == null ? new int[0][][] : GameCanvas.commonData;
        moves = new short[own.length + common.length][];
        events = new int[moves.length][][];
        moveRows = 0;
        // Own rows are added first and common rows only for ids not yet present, so find() returns
        // the fighter's own version of an action.
        for (int i = 0; i < own.length; ++i)
        {
            // A row with a negative id is not a move: its column 1 scales every damage this
            // fighter deals.
            if (own[i][0] < 0)
                damagePct = own[i][1];
            else
                addMove(own[i], i < ownData.length ? ownData[i] : null);
        }
        for (int i = 0; i < common.length; ++i)
        {
            if (find(common[i][0]) < 0)
                addMove(common[i], i < commonData.length ? commonData[i] : null);
        }
        int[][] ownTriggerRows = ownTriggers.length > 0 ? ownTriggers[0] : new int[0][];
        int[][] commonTriggerRows = GameCanvas.triggers != null && GameCanvas.triggers.length > 0 ? GameCanvas.triggers[0] : new int[0][];
        // Own triggers come first, so trigger() tries them before the common ones.
        triggerRows = new int[ownTriggerRows.length + commonTriggerRows.length][];
        System.arraycopy(ownTriggerRows, 0, triggerRows, 0, ownTriggerRows.length);
        System.arraycopy(commonTriggerRows, 0, triggerRows, ownTriggerRows.length, commonTriggerRows.length);
        // The tables were replaced, so the current action's row is looked up again.
        row = find(action);
    }

    private final void addMove(short[] move, int[][] data)
    {
        moves[moveRows] = move;
        events[moveRows++] = data == null ? new int[0][] : data;
    }

    final int find(int id)
    {
        for (int i = 0; i < moveRows; ++i)
        {
            if (moves[i][0] == id)
                return i;
        }
        return -1;
    }

    /** Column c of the current row: 1 anim, 2 duration, 3 next, 4 flags, 5 vx, 6 vy, 7 height. */
    final int col(int c)
    {
        // No row or a short row reads as 0, except the hurt box height, which falls back to 76 so
        // the fighter can still be hit.
        return row < 0 || c >= moves[row].length ? (c == 7 ? 76 : 0) : moves[row][c];
    }

    final int flagsNow()
    {
        // Without a row the fighter counts as free.
        return row < 0 ? FREE : col(4);
    }

    /** Starts action id at its first tick; an unknown id starts idle. */
    final void start(int id)
    {
        // If action 0 is missing as well, row stays -1 and the fighter behaves as free with no
        // events.
        row = find(id);
        if (row < 0)
        {
            id = 0;
            row = find(0);
        }
        action = actionState = id;
        // Raising moveCount marks a new action even when the same id restarts; updateState and the
        // AI compare against it.
        seenMoves = ++moveCount;
        stateTimer = 0;
        fired = 0;
        stunTimer = 0;
        recoverTimer = 0;
        int f = flagsNow();
        anim = col(1);
        newAnim = true;
        // Every action with the HURT flag reports moveState 1280, whatever its id.
        moveState = (f & HURT) != 0 ? 1280 : id;
        if ((f & KEEPV) == 0)
            vx = col(5);
        // SETVY wins over HOVER when a row has both.
        if ((f & SETVY) != 0)
            vy = col(6);
        else if ((f & HOVER) != 0)
            vy = 0;
        if (id == 4900)
            pauseFlags[40] = 1;
        // A knockdown begun on the ground gets an upward push, so it leaves the ground and move()
        // lands it into 1295.
        if (id == 1290 && posY >= GROUND && vy >= 0)
            vy = -4;
        frameData[0] = (short) anim;
    }

    /** Clears what belongs to one round; called when the round intro (190) is requested. */
    final void resetRound()
    {
        // Energy, power, wins and position are not touched here.
        stunTimer = recoverTimer = grabTimer = attachTicks = freezeTicks = pauseTimer = 0;
        wonRound = lostRound = drewRound = koFlag = 0;
        comboCount = comboTimer = hitFlash = inputBuffer = bufferTicks = 0;
        vx = vy = guardFlag = aiHeld = aiWait = 0;
        frameData[1] = 0;
        pauseFlags[40] = 0;
        for (int i = 0; i < 8; ++i)
        {
            active[i] = live[i] = animActive[i] = fxActive[i] = shotDamage[i] = 0;
        }
    }

    final boolean hittable()
    {
        return (flagsNow() & INV) == 0 && attachTicks <= 0;
    }

    final boolean airborne()
    {
        return posY < GROUND || vy < 0;
    }

    // ------------------------------------------------------------------ decisions

    /** The decision step: keys for the player, the AI when pauseFlags[9] is set, else nothing. */
    final void think()
    {
        // Outside roundPhase 2 no input is read, and guarding is dropped so it cannot carry over.
        if (target == null || roundPhase != 2)
        {
            guardFlag = 0;
            return;
        }
        int keys = 0;
        int edge = 0;
        // A set AI strength takes over even for GameCanvas.player.
        if (pauseFlags[9] > 0)
        {
            edge = aiThink();
            keys = aiHeld | edge;
        }
        else if (this == GameCanvas.player)
        {
            keys = GameCanvas.keyState;
            edge = keys & ~GameCanvas.prevKeys;
        }
        // A fighter with neither AI nor keys still passes through control() with no keys and so
        // falls back to idle when free.
        control(edge, keys);
    }

    /** Applies one tick of input: triggers first, then walking, crouching and guarding. */
    final void control(int edge, int keys)
    {
        int fwd = facing > 0 ? K_RIGHT : K_LEFT;
        int back = facing > 0 ? K_LEFT : K_RIGHT;
        // Example: facing 1 with K_LEFT held adds V_BACK, so the fighter guards.
        int held = keys | ((keys & fwd) != 0 ? V_FWD : 0) | ((keys & back) != 0 ? V_BACK : 0);
        guardFlag = (held & V_BACK) != 0 ? 1 : 0;
        // Buffered presses count as fresh presses, so a press made slightly before a trigger's
        // window opens still fires when the window opens.
        if ((edge | inputBuffer) != 0 && trigger(edge | inputBuffer, held))
        {
            inputBuffer = 0;
            bufferTicks = 0;
            return;
        }
        // A press replaces the buffer, it does not add to it; without new presses the buffer
        // clears on the fifth following tick.
        if (edge != 0)
        {
            // Direction keys are not buffered, so a late walk key never fires a trigger.
            inputBuffer = edge & ~(K_LEFT | K_RIGHT);
            bufferTicks = 5;
        }
        else if (bufferTicks > 0 && --bufferTicks == 0)
        {
            inputBuffer = 0;
        }
        if ((flagsNow() & FREE) != 0 && !airborne())
        {
            // Forward beats back, back beats down; with none held the fighter goes to 0.
            int want = (held & V_FWD) != 0 ? 10 : (held & V_BACK) != 0 ? 11 : (keys & K_DOWN) != 0 ? 20 : 0;
            // Restarting only on a change keeps the walk animation from resetting every tick.
            if (want != action)
                start(want);
        }
    }

    /** Starts the first trigger row that the keys and the current state allow. */
    final boolean trigger(int edge, int held)
    {
        for (int i = 0; i < triggerRows.length; ++i)
        {
            int[] t = triggerRows[i];
            // Column 1: any of these keys newly pressed; column 2: all of these keys held.
            if ((edge & t[1]) == 0 || (held & t[2]) != t[2])
                continue;
            // Column 3: -1 needs free on the ground, -2 needs action 41 or 42; any other value is
            // the action to cancel from once stateTimer reaches column 4.
            boolean ok = t[3] == -1 ? (flagsNow() & FREE) != 0 && !airborne()
                    : t[3] == -2 ? action == 41 || action == 42
                    : action == t[3] && stateTimer >= t[4];
            // T_LOW needs energy below half: with maxHealth 100, energy 49 passes and 50 does not.
            // T_CLOSE needs a grounded, hittable, unhurt rival under 60 px away.
            if (!ok || (t[5] & T_LOW) != 0 && (energy * 2 >= maxHealth || pauseFlags[40] != 0)
                    || (t[5] & T_BAR) != 0 && power < levelsPerBar
                    || (t[5] & T_CLOSE) != 0 && !(Math.abs(target.posX - posX) < 60 && !target.airborne() && target.hittable()
                            && (target.flagsNow() & HURT) == 0))
                continue;
            // The bar is paid only after every check has passed.
            if ((t[5] & T_BAR) != 0)
                power -= levelsPerBar;
            start(t[0]);
            // Jump flags override the start velocity the row set.
            if ((t[5] & T_JF) != 0)
                vx = 4;
            else if ((t[5] & T_JB) != 0)
                vx = -4;
            return true;
        }
        return false;
    }

    private static final int rnd(int n)
    {
        return GameCanvas.randomRange(0, n);
    }

    /**
     * The AI, strength pauseFlags[9] (25..100): it guards a swing or a projectile in reach, chains
     * its moves, walks in, throws projectiles from afar and attacks or throws up close. It returns
     * the keys pressed this tick and leaves the keys it holds in aiHeld.
     */
    final int aiThink()
    {
        int level = pauseFlags[9];
        int d = Math.abs(target.posX - posX);
        int fwd = facing > 0 ? K_RIGHT : K_LEFT;
        int back = facing > 0 ? K_LEFT : K_RIGHT;
        // A threat is a rival attack within 110 px or one of the rival's projectiles within 140
        // px.
        boolean threat = (target.flagsNow() & ATK) != 0 && d < 110 || target.shotNear(this);
        // Each rival move is judged once. The chance to guard is level/140, so level 70 guards
        // half the time, by holding back for 10 ticks.
        if (threat && aiSeen != target.moveCount)
        {
            aiSeen = target.moveCount;
            if (rnd(140) < level)
            {
                aiHeld = back;
                aiWait = 10;
                return 0;
            }
        }
        // Chains are judged once per own move. While no cancel window is open yet, aiChain stays
        // unset and the check repeats on later ticks.
        if ((flagsNow() & ATK) != 0 && aiChain != moveCount)
        {
            int chainCount = 0;
            for (int i = 0; i < triggerRows.length; ++i)
            {
                if (triggerRows[i][3] == action && stateTimer >= triggerRows[i][4])
                    ++chainCount;
            }
            if (chainCount > 0)
            {
                aiChain = moveCount;
                // With chance level/100 a random open row is taken. Otherwise pick equals the
                // count, nothing matches and this move gets no chain.
                int pick = rnd(100) < level ? rnd(chainCount) : chainCount;
                for (int i = 0; i < triggerRows.length; ++i)
                {
                    if (triggerRows[i][3] == action && stateTimer >= triggerRows[i][4] && pick-- == 0)
                        return triggerRows[i][1];
                }
            }
            // No other decision is made while the AI's own attack runs.
            return 0;
        }
        if (aiWait > 0)
        {
            --aiWait;
            return 0;
        }
        // The wait shrinks with strength: level 100 gives max(3, 4) = 4, level 25 gives 13.
        aiWait = rnd(Math.max(3, 16 - level / 8));
        aiHeld = 0;
        int roll = rnd(100);
        // In action 41 or 42 the AI only attacks (even roll) or presses down (odd roll), within 90
        // px and with chance level percent.
        if (action == 41 || action == 42)
            return d < 90 && roll < level ? (roll % 2 == 0 ? K_ATK : K_DOWN) : 0;
        if ((flagsNow() & FREE) == 0)
            return 0;
        // These are the same conditions as a T_LOW trigger: energy below half and flag 40 clear.
        if (energy * 2 < maxHealth && pauseFlags[40] == 0 && d < 110 && roll < level / 3)
            return K_DOWN;
        if (power >= levelsPerBar && d < 90 && roll < level / 3)
            return K_SP2;
        // From afar: rolls below 12 jump forward; the next 20 rolls (beyond 150 px) or 8 rolls
        // fire a special, at most once per 40 ticks; otherwise the AI walks, backing off on rolls
        // below 36.
        if (d > 64)
        {
            if (roll < 12)
                return K_JF;
            if (roll < 12 + (d > 150 ? 20 : 8) && specialTicks <= 0)
            {
                specialTicks = 40;
                return K_SP1;
            }
            aiHeld = roll < 36 ? back : fwd;
            aiWait += 4;
            return 0;
        }
        // Up close: it steps in and attacks, attacks, backs off for 6 extra ticks, or jumps, in
        // that order of roll.
        if (roll < 20 && d < 60)
        {
            aiHeld = fwd;
            return K_ATK;
        }
        if (roll < 70)
            return K_ATK;
        if (roll < 85)
        {
            aiHeld = back;
            aiWait += 6;
            return 0;
        }
        return roll < 92 ? K_JF : K_UP;
    }

    /** True when one of this fighter's projectiles is close to f. */
    final boolean shotNear(Fighter f)
    {
        for (int i = 0; i < active.length; ++i)
        {
            if (active[i] != 0 && shotDamage[i] > 0 && Math.abs(pos[2 * i] - f.posX) < 140)
                return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ hits and the round end

    /** Hits in both directions (called on the player only), then the KO and time-out check. */
    final void resolveHits()
    {
        if (target == null)
            return;
        if (roundPhase == 2 && target.roundPhase == 2)
        {
            // The player's hits are checked first. A hit restarts the rival's action, so the
            // rival's own boxes of that tick are gone and the player wins a trade.
            strike(target);
            target.strike(this);
        }
        checkRoundEnd();
    }

    /** The hit boxes of this tick and the live projectiles against vic's hurt box. */
    final void strike(Fighter vic)
    {
        if (!vic.hittable())
            return;
        int[][] ev = row < 0 ? new int[0][] : events[row];
        // fired keeps one bit per event, so only the first 31 events of a row are used.
        for (int i = 0; i < ev.length && i < 31; ++i)
        {
            int[] e = ev[i];
            // Type 0 events are hit boxes, live from tick e[0] through e[2]; each can hit once per
            // action.
            if (e[1] != 0 || (fired & (1 << i)) != 0 || stateTimer < e[0] || stateTimer > e[2])
                continue;
            // The box is mirrored for facing. Example: posX 100, facing -1, offset 10, width 30
            // give x0 90 and x1 60, so the box spans 60..90.
            int x0 = posX + facing * e[3];
            int x1 = posX + facing * (e[3] + e[5]);
            if (overlaps(vic, Math.min(x0, x1), posY + e[4], e[5], e[6]))
            {
                fired |= 1 << i;
                // The spark sits halfway between the box centre and the victim, at the box's mid
                // height.
                hit(vic, e[7], e[8], e[9], e[10], (x0 + x1) / 2 + (vic.posX - (x0 + x1) / 2) / 2, posY + e[4] + e[6] / 2);
                // At most one hit lands per call, from a box or else from a projectile.
                return;
            }
        }
        for (int i = 0; i < active.length; ++i)
        {
            // A projectile hits as a 28x28 box around its position and is spent on hitting.
            if (active[i] != 0 && shotDamage[i] > 0 && overlaps(vic, pos[2 * i] - 14, pos[2 * i + 1] - 14, 28, 28))
            {
                hit(vic, shotDamage[i], shotStun[i], 3, 0, pos[2 * i], pos[2 * i + 1]);
                active[i] = shotDamage[i] = 0;
                return;
            }
        }
    }

    private static final boolean overlaps(Fighter vic, int x, int y, int w, int h)
    {
        // The hurt box is 32 px wide around posX and col(7) tall above the feet at posY. Edges
        // that only touch do not count.
        return x < vic.posX + 16 && x + w > vic.posX - 16 && y < vic.posY && y + h > vic.posY - vic.col(7);
    }

    /**
     * One hit on vic: guarded (a little damage, guard stun) when vic holds back on the ground in a
     * free state; otherwise damage, hurt (1280) or knockdown (1290), the combo, the gauges and the
     * hit effects.
     */
    final void hit(Fighter vic, int damage, int stun, int push, int launch, int x, int y)
    {
        // Integer scaling: 12 damage at 150 percent is 18, and 7 at 50 percent is 3.
        damage = damage * damagePct / 100;
        // The victim turns to face the attacker, so a negative vx below slides it away.
        if (vic.posX != posX)
            vic.facing = posX > vic.posX ? 1 : -1;
        // A hit counts toward the combo if the victim is already hurt, except while held in a grab
        // (1310).
        boolean combo = (vic.flagsNow() & HURT) != 0 && vic.action != 1310;
        // A fighter already in guard stun (30) keeps guarding, so a string of hits stays blocked.
        if (vic.guardFlag != 0 && !vic.airborne() && (vic.flagsNow() & FREE) != 0 || vic.action == 30)
        {
            // Guarded hits take a fifth of the damage and never KO: 9 damage takes 1 point.
            vic.energy = Math.max(1, vic.energy - damage / 5);
            vic.start(30);
            vic.stunTimer = stun / 2 + 2;
            vic.vx = -push - 1;
            // Power gain: the attacker gets 1x damage when guarded and 4x when it hits, the victim
            // 2x either way.
            gainPower(damage, 1);
            vic.gainPower(damage, 2);
            spawnFx(fxActive, fxSprites, fxPos, fxFlip, FX_GUARD, x, y);
            return;
        }
        vic.energy = Math.max(0, vic.energy - damage);
        score += damage;
        comboCount = combo ? Math.min(99, comboCount + 1) : 1;
        comboTimer = 40;
        vic.hitFlash = 6;
        gainPower(damage, 4);
        vic.gainPower(damage, 2);
        boolean air = vic.airborne();
        // A launch, an airborne victim or a KO gives a knockdown; a negative vy sends the victim
        // upward.
        if (launch > 0 || air || vic.energy <= 0)
        {
            vic.start(1290);
            vic.vy = -(launch > 0 ? launch : 5);
            vic.vx = -Math.max(push, 2);
        }
        else
        {
            vic.start(1280);
            vic.stunTimer = stun;
            vic.vx = -push;
        }
        spawnFx(fxActive, fxSprites, fxPos, fxFlip, FX_SPARK, x, y);
        // The threshold applies to the scaled damage.
        if (damage >= 10)
        {
            for (int i = 0; i < 3; ++i)
                spawnPart(x, y);
            GameCanvas.shakeTicks = 6;
            GameCanvas.shakeAmount = 3;
            freeze(3);
        }
    }

    private final void gainPower(int damage, int rate)
    {
        // Power is capped at maxPower, which is three bars at the defaults.
        power = Math.min(maxPower, power + damage * rate);
    }

    /** Holds the fight for n ticks (GameCanvas counts freezeTicks down and then lifts the freeze). */
    private final void freeze(int n)
    {
        if (GameCanvas.gameMode == 10 || target == null)
            return;
        GameCanvas.frozen = true;
        // Both fighters share one freeze count, and a longer freeze is never cut short by a
        // shorter one.
        freezeTicks = target.freezeTicks = Math.max(freezeTicks, n);
    }

    /**
     * Ends the round on a KO (energy 0) or when the clock has run out: both go to roundPhase 3, the
     * result flags and wins are set, the player's roundsPlayed counts the round, and the winner poses (180).
     * Practice (3) and the tutorial (10) have no round end.
     */
    final void checkRoundEnd()
    {
        int mode = GameCanvas.gameMode;
        if (mode == 3 || mode == 10)
        {
            // Energy is held at 1 or more, so these modes never see a KO.
            energy = Math.max(1, energy);
            return;
        }
        boolean ko = energy <= 0 || target.energy <= 0;
        // The round ends only in phase 2, on a KO or once GameCanvas.timeLimit is 0 or less.
        if (roundPhase != 2 || !ko && GameCanvas.timeLimit > 0)
            return;
        // On a KO only who still stands counts, so a double KO is a draw; on time the energy
        // difference decides.
        int diff = ko ? (energy > 0 ? 1 : 0) - (target.energy > 0 ? 1 : 0) : energy - target.energy;
        roundPhase = target.roundPhase = 3;
        // Only this fighter's roundsPlayed counts the round, which is why this runs on the player
        // alone.
        ++roundsPlayed;
        koFlag = target.koFlag = ko ? 1 : 0;
        finishRound(diff, ko);
        target.finishRound(-diff, ko);
        if (ko)
        {
            freeze(14);
            GameCanvas.flashPhase = GameCanvas.gameMode != 10;
            GameCanvas.shakeTicks = 10;
            GameCanvas.shakeAmount = 4;
        }
    }

    final void finishRound(int result, boolean ko)
    {
        wonRound = result > 0 ? 1 : 0;
        lostRound = result < 0 ? 1 : 0;
        drewRound = result == 0 ? 1 : 0;
        frameData[1] = 0;
        grabTimer = attachTicks = inputBuffer = 0;
        if (result > 0)
        {
            ++wins;
            start(180);
        }
        else if (ko && energy <= 0)
        {
            // A loser already falling or lying down keeps that motion and is not restarted.
            if (action != 1290 && action != 1295)
            {
                start(1290);
                vy = -6;
                vx = -3;
            }
        }
        else
        {
            start(185);
        }
    }

    // ------------------------------------------------------------------ the tick

    /**
     * Advances one tick: a changed actionState or moveCount (a forced move, or the round intro 190)
     * starts that action; then the stun, the duration and next action, the timed events, gravity,
     * landing, facing and spacing. Nothing moves while the fight is frozen (GameCanvas.frozen).
     */
    final void updateState()
    {
        if (GameCanvas.frozen)
        {
            // Nothing advances while frozen, stateTimer included.
            pauseTimer = 1;
            return;
        }
        pauseTimer = 0;
        // Setting actionState or raising moveCount from outside starts that action here on the
        // next tick.
        if (actionState != action || moveCount != seenMoves)
        {
            if (actionState == 190)
                resetRound();
            start(actionState);
            // Any forced action other than 190 ends the intro at once. So does 190 when it has no
            // row, because start() then falls back to 0.
            if (action != 190)
                introDone();
        }
        if (roundPhase == 2)
            ++roundTicks;
        if (specialTicks > 0)
            --specialTicks;
        // A held fighter is freed as soon as its holder's grab ends.
        if (attachTicks > 0 && (attachedTo == null || attachedTo.grabTimer <= 0))
            attachTicks = 0;
        if (grabTimer > 0)
        {
            // The victim's hold follows the grab countdown tick by tick; at 0 the throw lands.
            target.attachTicks = --grabTimer;
            if (grabTimer == 0)
                throwRelease();
        }
        // Hurt and guard stun end by stunTimer, not by the row's duration: airborne to 42, else to
        // idle.
        if (action == 1280 || action == 30)
        {
            if (--stunTimer <= 0)
                start(airborne() ? 42 : 0);
        }
        else if (col(2) > 0 && stateTimer >= col(2) && !(roundPhase == 3 && action == 1295))
        {
            // A duration of 0 never ends. A KO loser lying in 1295 stays there through phase 3,
            // and a next action of 0 in the air becomes 42.
            int was = action;
            int next = col(3);
            start(next == 0 && airborne() ? 42 : next);
            if (was == 190)
                introDone();
        }
        // A victim left in 1310 with no hold falls as a knockdown.
        if (action == 1310 && attachTicks <= 0)
            start(1290);
        // Events run before move(), so a velocity they set applies in the same tick.
        runEvents();
        move();
        if (target != null)
        {
            // A fighter turns only when free or in 43, on the ground and more than 2 px apart, so
            // overlapping fighters do not flip back and forth.
            if (((flagsNow() & FREE) != 0 || action == 43) && !airborne() && Math.abs(target.posX - posX) > 2)
                facing = target.posX > posX ? 1 : -1;
            int dx = target.posX - posX;
            // Both fighters run this, each moving (28 - |dx|) / 2 + 1 away: at dx 10 each steps 10
            // px. At dx 0 the player moves left and the rival right.
            if (Math.abs(dx) < 28 && Math.abs(target.posY - posY) < 60 && attachTicks <= 0 && target.attachTicks <= 0)
                posX -= (dx == 0 ? (this == GameCanvas.player ? 1 : -1) : dx > 0 ? 1 : -1) * ((28 - Math.abs(dx)) / 2 + 1);
            // The fighters stay at most 280 px apart, and every fighter stays inside 20..460.
            if (Math.abs(dx) > 280)
                posX = target.posX - (dx > 0 ? 280 : -280);
        }
        posX = Math.max(20, Math.min(460, posX));
    }

    /** The player's round intro has ended: GameCanvas may now show the round banners and start the round. */
    private final void introDone()
    {
        if (this == GameCanvas.player)
            GameCanvas.roundIntroDone = true;
    }

    /** Fires the one-shot events of the current action whose tick has come. */
    final void runEvents()
    {
        int[][] ev = row < 0 ? new int[0][] : events[row];
        for (int i = 0; i < ev.length && i < 31; ++i)
        {
            int[] e = ev[i];
            // An event fires on the first tick at or after e[0], so one whose tick was passed
            // still fires once.
            if (e[1] == 0 || (fired & (1 << i)) != 0 || stateTimer < e[0])
                continue;
            fired |= 1 << i;
            switch (e[1])
            {
            case 1:
                // Bit 1 of e[4] sets vx, bit 2 sets vy.
                if ((e[4] & 1) != 0)
                    vx = e[2];
                if ((e[4] & 2) != 0)
                    vy = e[3];
                break;

            case 2:
                shoot(e[2], e[3], e[4], e[5], e[6]);
                break;

            case 3:
                spawnFx(animActive, animSprites, animPos, animFlip, e[2], posX + e[3] * facing, posY + e[4]);
                break;

            case 4:
                grab(e[2], e[3], e[4]);
                break;

            case 5:
                freeze(e[2]);
                GameCanvas.flashTicks = e[3];
                GameCanvas.flashMode = 1;
                // e[4] packs the flash colour as 0xRRGGBB: 0xFF8000 gives 255, 128, 0.
                GameCanvas.flashRed = e[4] >> 16 & 0xFF;
                GameCanvas.flashGreen = e[4] >> 8 & 0xFF;
                GameCanvas.flashBlue = e[4] & 0xFF;
                GameCanvas.shakeTicks = e[5];
                GameCanvas.shakeAmount = 2;
                break;

            case 6:
                aura(e[2], e[3]);
                break;

            default:
                break;
            }
        }
    }

    /** Velocity, gravity (not while hovering), landing, and the slide of a hurt or guarding fighter. */
    final void move()
    {
        // A held fighter is placed by its holder and does not move itself.
        if (attachTicks > 0)
            return;
        int f = flagsNow();
        posX += vx * facing;
        if (airborne())
        {
            // Gravity adds 1 per tick up to a falling speed of 14, except while hovering.
            if ((f & HOVER) == 0 && vy < 14)
                ++vy;
            posY += vy;
            // Landing: a knockdown goes to 1295 and an air action to 43. Other actions stop
            // sliding, unless they attack, which keeps the slide.
            if (posY >= GROUND)
            {
                posY = GROUND;
                vy = 0;
                if (action == 1290)
                    start(1295);
                else if ((f & AIR) != 0)
                    start(43);
                else if ((f & ATK) == 0)
                    vx = 0;
            }
        }
        else if (((f & HURT) != 0 || action == 30) && vx != 0)
        {
            // Hurt and guard slides lose 1 per tick toward 0.
            vx += vx > 0 ? -1 : 1;
        }
    }

    /** The grab of a throw: a close, standing, unhurt rival is held for hold ticks. */
    final void grab(int reach, int hold, int damage)
    {
        Fighter vic = target;
        // The reach is exclusive: at exactly reach px there is no grab.
        if (vic == null || roundPhase != 2 || Math.abs(vic.posX - posX) >= reach || vic.airborne() || !vic.hittable()
                || (vic.flagsNow() & HURT) != 0)
            return;
        vic.start(1310);
        vic.vx = vic.vy = 0;
        vic.attachedTo = this;
        vic.attachTicks = hold;
        vic.attachOffsetX = 30;
        vic.attachOffsetY = -24;
        grabTimer = hold;
        grabDamage = damage;
        frameData[1] = GRAB_FRAME;
    }

    /** The end of the hold: the rival is thrown (knocked down) with the grab's damage. */
    final void throwRelease()
    {
        frameData[1] = 0;
        Fighter vic = target;
        if (vic == null || vic.action != 1310)
            return;
        vic.attachTicks = 0;
        // The thrown fighter lands 40 px in front; a launch of 7 makes every throw a knockdown.
        vic.posX = posX + 40 * facing;
        hit(vic, grabDamage, 0, 4, 7, vic.posX, vic.posY - 40);
    }

    // ------------------------------------------------------------------ effect slots

    private static final int effectAnim(int fxAnim)
    {
        short[] effectAnims = Sprite.animEntryIndex == null ? null : Sprite.animEntryIndex[22];
        // Only indices below the table length minus one are kept, others fall back to 0: with 5
        // entries, 0..3 stay and 4 becomes 0. A missing or too short table gives -1, and nothing
        // spawns.
        return effectAnims == null || effectAnims.length < 2 ? -1 : fxAnim + 1 < effectAnims.length ? fxAnim : 0;
    }

    private static final Sprite effect(Sprite s, int fxAnim)
    {
        if (s == null)
            return new Sprite(-1, -1, 22, fxAnim, GameCanvas.effectSheet, false);
        s.setAnimation(fxAnim);
        return s;
    }

    private static final int free(int[] used)
    {
        for (int i = 0; i < used.length; ++i)
        {
            if (used[i] == 0)
                return i;
        }
        return -1;
    }

    /** A one-shot effect in the anim or fx slots (drawn over everything, freed when finished). */
    final void spawnFx(int[] used, Sprite[] sprites, int[] at, boolean[] flip, int fxAnim, int x, int y)
    {
        fxAnim = effectAnim(fxAnim);
        int i = free(used);
        // Effects and parts share effectCount and stop spawning once it reaches 6; a full slot
        // array also drops the effect.
        if (fxAnim < 0 || i < 0 || effectCount >= 6)
            return;
        ++effectCount;
        sprites[i] = effect(sprites[i], fxAnim);
        at[2 * i] = x;
        at[2 * i + 1] = y;
        flip[i] = facing < 0;
        used[i] = 1;
    }

    /** A debris part flung up from a heavy hit; GameCanvas moves it and drops it after 12 ticks. */
    final void spawnPart(int x, int y)
    {
        int fxAnim = effectAnim(FX_DUST);
        int i = free(live);
        if (fxAnim < 0 || i < 0 || effectCount >= 6)
            return;
        ++effectCount;
        parts[i] = effect(parts[i], fxAnim);
        partLayer[i] = GameCanvas.drawLayers[2];
        lifeTimer[i] = 12;
        partNextAnim[i] = -1;
        // Debris flies up at 3..7 px per tick with a sideways spread, and acceleration 1 pulls it
        // back down.
        velocity[2 * i] = rnd(9) - 4;
        velocity[2 * i + 1] = -3 - rnd(5);
        acceleration[2 * i] = 0;
        acceleration[2 * i + 1] = 1;
        position[2 * i] = x;
        position[2 * i + 1] = y;
        partFlip[i] = false;
        partStun[i] = partAge[i] = 0;
        marginX[i] = marginY[i] = 40;
        live[i] = 1;
    }

    /** An entity slot that GameCanvas draws and moves through applyMotion; returns it or -1. */
    private final int entity(int fxAnim, int layer, int ticks, int motion, int mx, int my, int x, int y)
    {
        fxAnim = effectAnim(fxAnim);
        int i = free(active);
        if (fxAnim < 0 || i < 0)
            return -1;
        anims[i] = effect(anims[i], fxAnim);
        entityLayer[i] = GameCanvas.drawLayers[layer];
        age[i] = 0;
        ticksLeft[i] = ticks;
        followsFacing[i] = motion;
        dirX[i] = 1;
        flipped[i] = facing < 0;
        endsOnHurt[i] = motion;
        movesWhilePaused[i] = 0;
        scriptTicks[i] = -1;
        motionId[i] = motion;
        motionData[2 * i] = mx;
        motionData[2 * i + 1] = my;
        vel[2 * i] = vel[2 * i + 1] = accel[2 * i] = accel[2 * i + 1] = 0;
        pos[2 * i] = x;
        pos[2 * i + 1] = y;
        // Entities start harmless; shoot() arms its slot afterwards. Entities do not count toward
        // effectCount.
        shotDamage[i] = 0;
        active[i] = 1;
        return i;
    }

    /** A projectile flying straight ahead: it hits like a box of 28x28 around its position. */
    final void shoot(int fxAnim, int speed, int damage, int stun, int height)
    {
        // The shot starts 30 px in front at height px above the feet, lives 60 ticks and moves
        // speed px per tick along facing.
        int i = entity(fxAnim, 2, 60, 0, speed * facing, 0, posX + 30 * facing, posY - height);
        if (i >= 0)
        {
            shotDamage[i] = damage;
            shotStun[i] = stun;
        }
    }

    /** An aura behind the fighter that follows it and goes when it is hit. */
    final void aura(int fxAnim, int ticks)
    {
        // Motion 1 keeps the aura 40 px above the fighter's feet, and it ends when the fighter is
        // hurt.
        entity(fxAnim, 0, ticks, 1, 0, -40, posX, posY - 40);
    }

    /**
     * Scripted motion of entity slot posIdx/2: motion 1 follows f at offset (p1 along its facing,
     * p2); any other moves by (p1, p2) per tick.
     */
    final int applyMotion(Fighter f, int[] pos, int motionId, int p1, int p2, int posIdx)
    {
        if (motionId == 1)
        {
            pos[posIdx] = f.posX + p1 * f.facing;
            pos[posIdx + 1] = f.posY + p2;
        }
        else
        {
            pos[posIdx] += p1;
            pos[posIdx + 1] += p2;
        }
        return 0;
    }

    /**
     * Keeps the sprite on the action's animation, the draw layer and frame record, drops
     * projectiles that left the screen, and points the camera at the middle of the two fighters.
     */
    final void updateFrame()
    {
        if (hitFlash > 0)
            --hitFlash;
        // The animation is set only when new or changed, so a running animation is not restarted
        // every tick.
        if (sprite != null && (newAnim || sprite.animation != anim))
            sprite.setAnimation(anim);
        newAnim = false;
        drawLayer = GameCanvas.drawLayers[1];
        for (int i = 0; i < active.length; ++i)
        {
            int x = pos[2 * i] + GameCanvas.scrollX;
            // Projectiles are dropped once their screen x, position plus scroll, is beyond -40 or
            // 360.
            if (active[i] != 0 && shotDamage[i] > 0 && (x < -40 || x > 360))
                active[i] = shotDamage[i] = 0;
        }
        // The camera centres on the midpoint and is clamped to -160..0: a midpoint of 240 gives
        // -80.
        if (target != null)
            GameCanvas.scrollX = Math.max(-160, Math.min(0, 160 - (posX + target.posX) / 2));
    }
}
