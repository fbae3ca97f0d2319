/*
 * Starts practice, menu item 3, through two fire presses and the left soft key, then checks that
 * gameMode is 3 and the player starts with 40 energy. A hit on a one-energy opponent must leave it
 * at 2 or more with the round still on. On the pause screen, key -1 then fire, done twice,
 * confirms quitting to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With the full version (set by the test's own call): practice mode and the pause menu's quit. */
public class ModesTest
{
    @Test
    public void practiceKeepsTheOpponentUpAndThePauseMenuQuits() throws Exception
    {
        Game.toMenu(false);
        Game.set("hasNetwork", Boolean.TRUE);
        Game.call("saveProgress");
        MenuTest.pick(3);
        Game.until(7, 0, 10);
        Thread.sleep(3000);
        Game.key(-5);
        Thread.sleep(1000);
        Game.key(-5);
        Game.until(9, 0, 10);
        Thread.sleep(1000);
        Game.key(-6);
        Game.until(14, 0, 30);
        assertEquals(3, Game.num("gameMode"));
        Game.fighting(30);
        assertEquals(40, Game.num(Game.player(), "energy"));
        FightTest.round();
        Game.set(FightTest.rival, "energy", 1);
        Game.key('g');
        Thread.sleep(1000);
        assertTrue(Game.num(FightTest.rival, "energy") >= 2);
        assertEquals(2, Game.num(FightTest.player, "roundPhase"));
        Game.key(-6);
        Game.until(19, 0, 5);
        Thread.sleep(1500);
        Game.key(-1);
        Game.key(-5);
        Thread.sleep(800);
        Game.key(-1);
        Game.key(-5);
        Game.until(5, 0, 20);
    }
}
