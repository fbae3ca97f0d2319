/*
 * Checks that the main menu starts without background music and that its cursor, read from
 * animFrame, wraps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsAndReachesTheMainMenuWhoseCursorWraps() throws Exception
    {
        Game.toMenu(false);
        assertNull(Game.get("bgm"));
        assertEquals(0, Game.num("animFrame"));
        // Key -3 steps back from 0 to 9, then two -4 presses go 9, 0, 1.
        Game.key(-3);
        assertEquals(9, Game.num("animFrame"));
        Game.key(-4);
        Game.key(-4);
        assertEquals(1, Game.num("animFrame"));
    }
}
