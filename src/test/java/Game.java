import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts CMIDlet headless in MicroEmulator, as the phone does, and reaches the game through the
 * MIDlet's own class loader: statics by reflection, keys through the canvas.
 */
final class Game
{
    static MIDlet midlet;
    static Canvas canvas;

    static final void start() throws Exception
    {
        // One emulator serves every test class in the JVM; later calls reuse it.
        if (midlet != null)
            return;
        // A daemon thread lets test code go on at once and the JVM exit when the tests end.
        Thread host = new Thread(new Runnable()
        {
            public void run()
            {
                // An in-memory record store gives each run empty saved progress. The 320x240
                // screen matches the size the game draws for.
                Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "320", "240", "CMIDlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end)
        {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            // Polls every 50 ms for up to 30 seconds until CMIDlet shows a Canvas.
            if (m != null && m.getClass().getName().equals("CMIDlet") && Display.getDisplay(m).getCurrent() instanceof Canvas)
            {
                midlet = m;
                canvas = (Canvas) Display.getDisplay(m).getCurrent();
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("CMIDlet did not start");
    }

    static final Class type(String name) throws Exception
    {
        // Game classes are looked up through the loader that loaded the MIDlet.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static final Field field(Object owner, String name) throws Exception
    {
        // A Class owner means a static field; getDeclaredField finds only fields declared on that
        // exact class, not inherited ones.
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A GameCanvas field (static or of the one canvas). */
    static final Object get(String name) throws Exception
    {
        // For a static field, Field.get ignores the canvas argument.
        return field(canvas, name).get(canvas);
    }

    static final int num(String name) throws Exception
    {
        return ((Number) get(name)).intValue();
    }

    static final void set(String name, Object value) throws Exception
    {
        field(canvas, name).set(canvas, value);
    }

    static final Object of(Object owner, String name) throws Exception
    {
        return field(owner, name).get(owner);
    }

    /** Calls a GameCanvas method that takes int arguments (or none). */
    static final Object call(String name, int... args) throws Exception
    {
        Class[] types = new Class[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; ++i)
        {
            types[i] = int.class;
            values[i] = Integer.valueOf(args[i]);
        }
        // Only a method whose parameters are all int matches.
        Method m = canvas.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(canvas, values);
    }

    /** The colour (0xRRGGBB) of a pixel of the phone's screen, as last painted. */
    static final int pixel(int x, int y) throws Exception
    {
        // Common keeps these fields private, so they are read by reflection.
        Object common = field(Common.class, "instance").get(null);
        EmulatorContext context = (EmulatorContext) field(Common.class, "emulatorContext").get(common);
        int[] rgb = new int[1];
        context.getDisplayComponent().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so comparisons use 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** Presses and releases a key, holding it over a few frames. */
    static final void key(int code) throws Exception
    {
        call("keyPressed", code);
        Thread.sleep(120);
        call("keyReleased", code);
        Thread.sleep(120);
    }

    /** Waits until state is s, pressing key (if not 0) once a second meanwhile; fails after seconds. */
    static final void until(int s, int key, int seconds) throws Exception
    {
        // A polling tick with no key lasts 50 ms and one with a key about 240 ms. 19 x 50 + 240 ms
        // puts presses about 1.2 seconds apart.
        long end = System.currentTimeMillis() + seconds * 1000L;
        for (int tick = 0; num("state") != s; ++tick)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("state " + num("state") + ", waited for " + s);
            if (key != 0 && tick % 20 == 0)
                key(key);
            else
                Thread.sleep(50);
        }
    }

    /** From the start to the main menu: the sound question answered by fire, the intro skipped. */
    static final void toMenu(boolean sound) throws Exception
    {
        start();
        until(1, 0, 30);
        Thread.sleep(1000);
        if (sound)
            key(-1);
        key(-5);
        // 'm' is pressed about once a second until the main menu (state 5) appears.
        until(5, 'm', 60);
    }

    /** Story mode from the character select (the tutorial passed): fire picks, up to the mode select. */
    static final void toModeSelect() throws Exception
    {
        if (midlet == null)
            toMenu(false);
        set("gameMode", Integer.valueOf(0));
        set("animFrame", Integer.valueOf(0));
        set("state", Byte.valueOf((byte) 6));
        until(7, 0, 10);
        Thread.sleep(3000);
        key(-5);
        until(9, 0, 10);
        Thread.sleep(1000);
    }

    /** From the mode select the left soft key takes menu 0 and the fight starts. */
    static final void toFight() throws Exception
    {
        toModeSelect();
        key(-6);
        until(14, 0, 30);
    }

    static final Object player() throws Exception
    {
        return get("player");
    }

    static final Object rival() throws Exception
    {
        return get("opponent");
    }

    static final int num(Object fighter, String name) throws Exception
    {
        return ((Number) of(fighter, name)).intValue();
    }

    static final void set(Object fighter, String name, int value) throws Exception
    {
        // setInt needs an int field, or a wider primitive one.
        field(fighter, name).setInt(fighter, value);
    }

    /** Waits until the round is on (stance 2 on the player). */
    static final void fighting(int seconds) throws Exception
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // roundPhase 2 means the round is running.
        while (num(player(), "roundPhase") != 2)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no round started, state " + num("state"));
            Thread.sleep(50);
        }
    }
}
