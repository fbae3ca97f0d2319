import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest
{
    static void playing(int track) throws Exception
    {
        Thread.sleep(500);
        assertEquals(Player.STARTED, ((Player) Game.get("bgm")).getState());
        assertEquals(track, Game.num("midiId"));
    }

    @Test
    public void musicFollowsTheScreensAndTheSwitch() throws Exception
    {
        Game.toMenu(true);
        playing(0);
        MenuTest.pick(6);
        Game.until(18, 0, 5);
        Game.key(-6);
        Game.until(5, 0, 5);
        playing(1);
        MenuTest.pick(6);
        Game.until(18, 0, 5);
        Game.key(-2);
        Game.key(-4);
        Game.key(-6);
        Game.until(5, 0, 5);
        assertNull(Game.get("bgm"));
    }
}
