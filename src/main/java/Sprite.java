import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the /anim.bin animations of one set and draws its frames out of a Layer's images.
 * A frame is a list of parts (rect, dx, dy, flags) and a rect is (image, srcX, srcY, w, h);
 * an animation is a list of entries (frame, ticks, dx, dy). The tables are filled by
 * GameCanvas.readAnimEntry.
 */
public final class Sprite
{
    /**
     * Tables are shared by all sprites and indexed by setId first.
     */
    static short[][] frameRects;
    static short[][] partData;
    static short[][] extraData;
    static short[][] frameIndexTable;
    static short[][] animEntryIndex;
    static byte[][] entryFrames;
    static byte[][] entryTicks;
    static byte[][] entryOffsets;

    int setId;
    Layer layer;
    boolean loops;
    int animation;
    boolean finished;
    int entry;
    int ticks;
    int posX;
    int posY;
    /**
     * The default clip is the 320x240 area at the origin.
     */
    int clipX = 0;
    int clipY = 0;
    int clipW = 320;
    int clipH = 240;

    Sprite(int x, int y, int setId, int animation, Layer layer, boolean loops)
    {
        this.setId = setId;
        this.layer = layer;
        this.loops = loops;
        setAnimation(animation);
    }

    /** Selects animation anim and starts it from its first entry. */
    final void setAnimation(int anim)
    {
        animation = anim;
        entry = 0;
        ticks = 0;
        finished = false;
    }

    final void setPos(int x, int y)
    {
        posX = x;
        posY = y;
    }

    final void setClip(int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    /** Advances the animation one tick; finished stays set once its end is reached. */
    final void update()
    {
        int count = entryCount();
        if (count <= 0)
            return;
        // Durations are unsigned bytes, 0 to 255; 0 and 1 both advance on every update.
        int duration = entryTicks[setId][entryBase() + entry] & 0xFF;
        // With duration 3, the first two updates only count and the third moves to the next entry.
        if (++ticks < duration)
            return;
        ticks = 0;
        if (entry + 1 < count)
        {
            ++entry;
        }
        else
        {
            // Set on every pass over the last entry, also when looping. A non-looping sprite stays
            // on its last entry.
            finished = true;
            if (loops)
                entry = 0;
        }
    }

    /** Draws the current animation frame at the setPos position. */
    final void draw(Graphics g, boolean unused, boolean flip)
    {
        if (entryCount() <= 0)
            return;
        int e = entryBase() + entry;
        // Two signed bytes per entry, dx at 2e and dy at 2e+1; a flip mirrors dx only.
        int dx = entryOffsets[setId][2 * e];
        int frame = entryFrames[setId][e] & 0xFF;
        drawFrameFlipped(g, posX + (flip ? -dx : dx), posY + entryOffsets[setId][2 * e + 1], frame, flip, 0);
    }

    /** Draws still frame frame anchored at (x, y). */
    final void draw(Graphics g, int x, int y, int frame)
    {
        drawFrameFlipped(g, x, y, frame, false, 0);
    }

    /** Draws under the sprite's own clip in place of the Graphics clip, which is restored after. */
    final void drawFrameFlipped(Graphics g, int x, int y, int frame, boolean flip, int unused)
    {
        if (layer == null || layer.images == null || frameIndexTable == null || frameIndexTable[setId] == null
                || partData[setId] == null || frameRects[setId] == null || frame < 0 || frame + 1 >= frameIndexTable[setId].length)
            return;
        if (clipW <= 0 || clipH <= 0)
            return;
        // setClip replaces the clip rather than narrowing it, so the caller's clip is saved here
        // and put back after the loop.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(clipX, clipY, clipW, clipH);
        short[] parts = partData[setId];
        // A part is 4 shorts: rect index, dx, dy, flags.
        for (int k = frameIndexTable[setId][frame]; k < frameIndexTable[setId][frame + 1]; k += 4)
        {
            // A rect is 5 shorts: image, srcX, srcY, w, h.
            int r = 5 * parts[k];
            // Image numbers wrap modulo the decoded count, so a sheet decoded with fewer images
            // still draws.
            Image image = layer.images[frameRects[setId][r] % layer.images.length];
            int w = frameRects[setId][r + 3];
            int h = frameRects[setId][r + 4];
            // Flag bit 0 mirrors the part, and a flipped frame toggles it; != binds before ^.
            boolean mirror = flip ^ (parts[k + 3] & 1) != 0;
            // Flipped parts mirror about x. With x 100, dx 10 and w 20, the part covers 70 to 90
            // instead of 110 to 130.
            int px = flip ? x - parts[k + 1] - w : x + parts[k + 1];
            g.drawRegion(image, frameRects[setId][r + 1], frameRects[setId][r + 2], w, h,
                    mirror ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0, px, y + parts[k + 2], Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    final void release()
    {
        layer = null;
        // -1 makes entryCount 0, so update and draw then do nothing.
        animation = -1;
    }

    private final int entryBase()
    {
        return animEntryIndex[setId][animation];
    }

    private final int entryCount()
    {
        // Animation a owns entries animEntryIndex[a] up to animEntryIndex[a + 1].
        if (animation < 0 || animEntryIndex == null || animEntryIndex[setId] == null || animation + 1 >= animEntryIndex[setId].length)
            return 0;
        return animEntryIndex[setId][animation + 1] - animEntryIndex[setId][animation];
    }
}
