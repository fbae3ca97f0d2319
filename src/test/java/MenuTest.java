/*
 * Runs each main-menu item from state 5, the menu, which the @Before waits for. The emulator boots
 * only for the first test of the run, and every test returns to the menu for the next one. pick()
 * moves the highlighted item, held in animFrame, and selects it with fire.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The main menu's items, each run from the menu as a player does. */
public class MenuTest
{
    @Before
    public void atTheMenu() throws Exception
    {
        if (Game.midlet == null)
            Game.toMenu(false);
        Game.until(5, 0, 10);
        Thread.sleep(300);
    }

    static void pick(int item) throws Exception
    {
        // Steps with key -4 until animFrame equals item; the touch test shows the items wrap
        // between 0 and 9.
        while (Game.num("animFrame") != item)
            Game.key(-4);
        Game.key(-5);
    }

    @Test
    public void optionsAreStoredAndReadBack() throws Exception
    {
        pick(6);
        Game.until(18, 0, 5);
        int level = Game.num("aiLevel");
        // One press changes aiLevel by one modulo 3, so 2 becomes 0; the three -2 presses and a
        // further -4 must leave clockSetting at 1.
        Game.key(-4);
        Game.key(-2);
        Game.key(-2);
        Game.key(-2);
        Game.key(-4);
        assertEquals((level + 1) % 3, Game.num("aiLevel"));
        assertEquals(1, Game.num("clockSetting"));
        // Leaving with -7 stores the settings: after both fields are overwritten, restoreProgress
        // must read the changed values back.
        Game.key(-7);
        Game.until(5, 0, 5);
        Game.set("aiLevel", Integer.valueOf(level));
        Game.set("clockSetting", Integer.valueOf(0));
        Game.call("restoreProgress");
        assertEquals((level + 1) % 3, Game.num("aiLevel"));
        assertEquals(1, Game.num("clockSetting"));
    }

    @Test
    public void helpAndAboutPagesTurnAndReturn() throws Exception
    {
        pick(7);
        Game.until(15, 0, 5);
        int pages = Game.num("textPageCount");
        assertTrue(pages >= 2);
        assertEquals(1, Game.num("textPage"));
        // Each left-soft press turns a page, and pages - 1 of them end on page 1 again; the About
        // page, item 8, starts at page 0 instead.
        for (int i = 1; i < pages; ++i)
            Game.key(-6);
        assertEquals(1, Game.num("textPage"));
        Game.key(-7);
        Game.until(5, 0, 5);
        pick(8);
        Game.until(15, 0, 5);
        assertEquals(0, Game.num("textPage"));
        assertTrue(Game.num("textPageCount") >= 1);
        Game.key(-7);
        Game.until(5, 0, 5);
    }

    @Test
    public void lockedModesShowTheMessageAndGameCentreReturns() throws Exception
    {
        pick(2);
        Game.until(31, 0, 5);
        Thread.sleep(500);
        Game.key('g');
        Game.until(5, 0, 5);
        pick(5);
        Game.until(35, 0, 5);
        Game.key(-7);
        Game.until(5, 0, 5);
    }

    @Test
    public void exitDialogNoReturnsYesShowsMoreGames() throws Exception
    {
        pick(9);
        Game.until(23, 0, 5);
        Thread.sleep(500);
        Game.key(-5);
        Game.until(5, 0, 5);
        pick(9);
        Game.until(23, 0, 5);
        Thread.sleep(500);
        // Fire alone answered the dialog by returning to the menu; key -1 first changes the
        // answer, and fire then opens state 34 with pageImages loaded.
        Game.key(-1);
        Game.key(-5);
        Game.until(34, 0, 5);
        assertFalse(Game.get("pageImages") == null);
        // Writing state 4 leaves that page so the next @Before can reach the menu again.
        Game.set("state", Byte.valueOf((byte) 4));
    }

    @Test
    public void hiddenGameIsPausedAndResumes() throws Exception
    {
        Game.call("hideNotify");
        Game.call("showNotify");
        // Hiding and showing the canvas brings up state 24, and the left soft key goes back to the
        // menu.
        Game.until(24, 0, 5);
        Thread.sleep(500);
        Game.key(-6);
        Game.until(5, 0, 5);
    }

    @Test
    public void touchZoneActsAsItsKey() throws Exception
    {
        int item = Game.num("animFrame");
        Game.call("pointerPressed", 40, 100);
        Thread.sleep(150);
        Game.call("pointerReleased", 40, 100);
        Thread.sleep(150);
        // A touch at (40, 100) moves the highlight one item back, wrapping from 0 to 9.
        assertEquals(item == 0 ? 9 : item - 1, Game.num("animFrame"));
    }
}
