import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the one GameCanvas, shows it and runs its repaint loop on a thread.
 */
public final class CMIDlet extends MIDlet
{
    static CMIDlet instance;
    GameCanvas canvas;

    public CMIDlet()
    {
        instance = this;
    }

    protected final void startApp()
    {
        // startApp runs again after each pause, so the canvas and its thread are made only once;
        // later calls only show the canvas again.
        if (canvas == null)
        {
            canvas = new GameCanvas(this);
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(boolean unconditional)
    {
        GameCanvas.stopAllSound();
    }
}
