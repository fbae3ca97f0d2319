/*
 * Plays one story-mode match through the keys and reflection, with the tests run in name order
 * because each one carries on the fight the previous one left. round() starts each round by
 * holding the opponent still and placing the player 45 units to its left, and stores both fighters
 * in the static player and rival fields for the later tests. knockOut() wins a round with
 * one-energy hits. The wins add up across tests: c_ wins the first round, d_ ends one on time, e_
 * wins the second and moves on a stage, and f_ lets the opponent win.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A story-mode fight, played with the keys against a passive opponent, round after round. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest
{
    /**
     * Shared between tests and refreshed only by round(); b_ and c_ use the fighters that a_
     * stored.
     */
    static Object player;
    static Object rival;

    /** The full version (the test's own call), so the free-fight limit does not stop the rounds. */
    @BeforeClass
    public static void fight() throws Exception
    {
        Game.toMenu(false);
        Game.set("hasNetwork", Boolean.TRUE);
        Game.call("saveProgress");
        Game.toFight();
    }

    /** Waits for the round, holds the opponent still and puts the player in reach of it. */
    static void round() throws Exception
    {
        Game.fighting(30);
        player = Game.player();
        rival = Game.rival();
        ((int[]) Game.of(rival, "pauseFlags"))[9] = 0;
        Thread.sleep(300);
        Game.set(player, "posX", Game.num(rival, "posX") - 45);
        Thread.sleep(200);
    }

    static void until(Object fighter, String name, int value) throws Exception
    {
        // Polls at most 100 times at 50 ms, about five seconds, and the final assertEquals reports
        // the last value read if it never matched.
        for (int i = 0; i < 100 && Game.num(fighter, name) != value; ++i)
            Thread.sleep(50);
        assertEquals(value, Game.num(fighter, name));
    }

    /** Attacks with 'g' until the round is over. */
    static void knockOut() throws Exception
    {
        // Energy 1 makes any landed hit end the round; the loop allows 40 presses of about 240 ms
        // each through Game.key, so roughly ten seconds.
        Game.set(rival, "energy", 1);
        for (int i = 0; i < 40 && Game.num(player, "roundPhase") != 3; ++i)
        {
            // The distance of 45 is set again before every press, so each press starts from the
            // same spacing whatever the last hit did.
            Game.set(player, "posX", Game.num(rival, "posX") - 45);
            Game.key('g');
        }
        assertEquals(3, Game.num(player, "roundPhase"));
    }

    @Test
    public void a_hitLowersLifeAndCountsTheCombo() throws Exception
    {
        round();
        Game.key('g');
        // Full energy is 100; this waits up to 40 polls of 50 ms for the first hit to register.
        for (int i = 0; i < 40 && Game.num(rival, "energy") == 100; ++i)
            Thread.sleep(50);
        assertTrue(Game.num(rival, "energy") < 100);
        assertTrue(Game.num(player, "comboCount") >= 1);
    }

    /** Row 1 (0x8090B0 at x 75-135, y 77-91) and the cursor beside it (0xF0D000) survive the grey bands. */
    @Test
    public void a_pauseOptionsShowTheirRowsAndCursor() throws Exception
    {
        Game.key(-6);
        // Key -6 opens the pause screen, state 19, and the 1.5 s wait comes before any further
        // key; -2 then fire enter the options, state 18.
        Game.until(19, 0, 5);
        Thread.sleep(1500);
        Game.key(-2);
        Game.key(-5);
        Game.until(18, 0, 5);
        int row = 0;
        int cursor = 0;
        // Polled for up to five seconds because the screen image only changes when the game
        // paints.
        for (int i = 0; i < 50 && (row != 0x8090B0 || cursor != 0xF0D000); ++i)
        {
            Thread.sleep(100);
            row = Game.pixel(100, 84);
            cursor = Game.pixel(76, 84);
        }
        // Key -7 twice goes back through the pause screen to the fight, state 14, before the
        // asserts, so a failed check does not leave later tests stuck in the options.
        Game.key(-7);
        Game.until(19, 0, 5);
        Game.key(-7);
        Game.until(14, 0, 5);
        assertEquals(0x8090B0, row);
        assertEquals(0xF0D000, cursor);
    }

    @Test
    public void b_hiddenSuperOnlyUnderHalfLife() throws Exception
    {
        // At full energy (100) the 'b' key must not start action 4900; waiting for action 0 lets
        // whatever move it did start finish first.
        Game.key('b');
        Thread.sleep(300);
        assertTrue(Game.num(player, "action") != 4900);
        until(player, "action", 0);
        // 40 is below half of 100, so the same key now starts action 4900; energy is set back to
        // 100 for the tests that follow.
        Game.set(player, "energy", 40);
        Game.key('b');
        until(player, "action", 4900);
        until(player, "action", 0);
        Game.set(player, "energy", 100);
    }

    @Test
    public void c_knockOutByTheKeysWinsTheRound() throws Exception
    {
        knockOut();
        // Both fighters reach roundPhase 3, and as this is the first round played and won, wins,
        // wonRound and roundsPlayed are each 1.
        assertEquals(3, Game.num(rival, "roundPhase"));
        assertEquals(1, Game.num(player, "wonRound"));
        assertEquals(1, Game.num(player, "wins"));
        assertEquals(1, Game.num(player, "roundsPlayed"));
    }

    @Test
    public void d_timeOutEndsTheRound() throws Exception
    {
        round();
        // A time limit of 1 ends the round without a knock-out, so koFlag stays 0 while
        // roundsPlayed rises to 2.
        Game.set("timeLimit", Integer.valueOf(1));
        until(player, "roundPhase", 3);
        assertEquals(3, Game.num(rival, "roundPhase"));
        assertEquals(0, Game.num(player, "koFlag"));
        assertEquals(2, Game.num(player, "roundsPlayed"));
    }

    @Test
    public void e_secondWinTakesTheMatchToTheNextOpponent() throws Exception
    {
        round();
        // The player already holds one win from c_, so this knock-out makes two, passes through
        // state 11 and moves stage from 0 to 1.
        assertEquals(0, Game.num(player, "stage"));
        knockOut();
        assertEquals(2, Game.num(player, "wins"));
        Game.until(11, 0, 30);
        assertEquals(1, Game.num(player, "stage"));
    }

    @Test
    public void f_lostMatchOffersTheContinueDialog() throws Exception
    {
        // Waits for the fight against the next opponent; the rival gets one win and the player one
        // round played, so one lost round ends the match.
        Game.until(14, 0, 30);
        round();
        Game.set("gameOver", Boolean.FALSE);
        Game.set(rival, "wins", 1);
        Game.set(player, "roundsPlayed", 1);
        ((int[]) Game.of(rival, "pauseFlags"))[9] = 100;
        Game.set(player, "energy", 1);
        Game.until(20, 0, 60);
    }
}
