/*
 * Checks through the bgm player and midiId which tune plays: track 0 at the menu once sound is
 * switched on, track 1 after leaving the options, and none after music is switched off there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest
{
    static void playing(int track) throws Exception
    {
        Thread.sleep(500);
        // The half-second wait gives the player time to reach STARTED.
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

    /** A tune that is no longer playing is closed when the next one replaces it. */
    @Test
    public void aStoppedTuneIsClosedWhenReplaced() throws Exception
    {
        if (Game.midlet == null)
            Game.toMenu(true);
        Game.set("musicOn", Boolean.TRUE);
        // The tune is stopped by hand, so the second playMidi call meets a player that is no
        // longer playing.
        Game.call("playMidi", 6, 1, 60);
        Player tune = (Player) Game.get("bgm");
        tune.stop();
        Game.call("playMidi", 1, 99, 60);
        assertEquals(Player.CLOSED, tune.getState());
    }
}
