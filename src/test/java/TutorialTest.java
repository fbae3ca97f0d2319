/*
 * Drives the first tutorial steps from the first menu entry, checking that gameMode stays 10 and
 * that held keys advance tutorialStep to 1, then 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TutorialTest
{
    static void hold(int code, String field, int value) throws Exception
    {
        Game.call("keyPressed", code);
        // Polls at most 100 times, 50 ms apart, releasing the key even on timeout.
        for (int i = 0; i < 100 && Game.num(field) != value; ++i)
            Thread.sleep(50);
        Game.call("keyReleased", code);
        assertEquals(value, Game.num(field));
    }

    @Test
    public void firstStepsAreTaughtByTheirKeys() throws Exception
    {
        Game.toMenu(false);
        MenuTest.pick(0);
        Game.until(14, 0, 30);
        assertEquals(10, Game.num("gameMode"));
        Game.fighting(20);
        Game.key(-7);
        assertEquals(10, Game.num("gameMode"));
        hold(-4, "tutorialStep", 1);
        Thread.sleep(500);
        Game.key(-1);
        // Waits up to 3 s for frozen before pressing 'g'.
        for (int i = 0; i < 60 && !((Boolean) Game.get("frozen")).booleanValue(); ++i)
            Thread.sleep(50);
        Game.key('g');
        hold(0, "tutorialStep", 2);
    }
}
