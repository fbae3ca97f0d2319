/*
 * Covers the unlock screen, state 33, in name order. In a_ the send fails, the character stays 5
 * and no mode unlocks. In b_ two won rounds lead to the screen at the third round setup.
 * restoreProgress shows the used-up count persisting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest
{
    @Test
    public void a_modeUnlockSendFailsAndUnlocksNothing() throws Exception
    {
        Game.toMenu(false);
        Game.set("gameOver", Boolean.TRUE);
        Game.toModeSelect();
        Game.key(-2);
        Game.key(-6);
        Game.until(33, 0, 5);
        assertEquals(1, Game.num("duelMode"));
        Game.call("keyPressed", -2);
        // The key stays held until inputLocked turns true, and only then is it released.
        while (!((Boolean) Game.get("inputLocked")).booleanValue())
            Thread.sleep(50);
        Game.call("keyReleased", -2);
        Game.key(-6);
        Thread.sleep(500);
        assertEquals(5, Game.num("currentChar"));
        assertFalse(((Boolean) Game.get("modesUnlocked")).booleanValue());
        Game.key(-7);
        Game.until(6, 0, 5);
    }

    @Test
    public void b_freeFightsRunOutAtTheThirdRoundSetupAndStaySo() throws Exception
    {
        Game.toFight();
        FightTest.round();
        FightTest.knockOut();
        FightTest.round();
        FightTest.knockOut();
        Game.until(33, 0, 60);
        // duelMode 2 here, against 1 in a_, tells the two offers apart; runCount has reached 3,
        // and restoreProgress must read it back after the field is cleared.
        assertEquals(2, Game.num("duelMode"));
        assertEquals(3, Game.num("runCount"));
        Game.key(-7);
        Game.until(14, 0, 5);
        Game.set("gameOver", Boolean.FALSE);
        Game.set("runCount", Integer.valueOf(0));
        Game.call("restoreProgress");
        assertTrue(((Boolean) Game.get("gameOver")).booleanValue());
        assertEquals(3, Game.num("runCount"));
        assertFalse(((Boolean) Game.get("hasNetwork")).booleanValue());
    }
}
