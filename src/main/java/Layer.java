import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image sheet. The resource holds a byte variant count, a byte image count, then for each
 * variant in turn its images, each a short length and the PNG bytes. selectVariant decodes the
 * images of one colour variant.
 */
public final class Layer
{
    /**
     * Whole resource as read by load; null until load succeeds and again after release, in which
     * case selectVariant does nothing.
     */
    byte[] data;
    Image[] images;
    int slot = 0;

    Layer()
    {
    }

    /** Reads the sheet resource path; the images are decoded by selectVariant. */
    final void load(String path)
    {
        images = null;
        data = null;
        try
        {
            InputStream in = "".getClass().getResourceAsStream(path);
            // The extra byte keeps the first read asking for at least one byte even when
            // available() reports 0, since a zero-length read returns 0 and would end the loop.
            byte[] buffer = new byte[in.available() + 1];
            int length = 0;
            int n;
            while ((n = in.read(buffer, length, buffer.length - length)) > 0)
            {
                length += n;
                // Doubling once full keeps room for the next read; the loop ends only when read
                // returns 0 or -1.
                if (length == buffer.length)
                {
                    byte[] bigger = new byte[length * 2];
                    System.arraycopy(buffer, 0, bigger, 0, length);
                    buffer = bigger;
                }
            }
            in.close();
            data = new byte[length];
            System.arraycopy(buffer, 0, data, 0, length);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /** Decodes the first n images (0 = all) of the given variant; a missing variant takes the last. */
    final void selectVariant(int variant, int n)
    {
        if (data == null)
            return;
        try
        {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
            int variants = in.readUnsignedByte();
            int count = in.readUnsignedByte();
            // Out-of-range variants are clamped; a sheet with no variants gives -1, then 0.
            if (variant >= variants)
                variant = variants - 1;
            if (variant < 0)
                variant = 0;
            // With count 6: n 4 decodes 4 images, n 0 or 9 decodes all 6.
            int decoded = (n <= 0 || n > count) ? count : n;
            images = new Image[decoded];
            // Every stored image is read, to step past the earlier variants. With count 6 and
            // variant 1, i 6 to 11 land at indexes 0 to 5.
            for (int i = 0; i < variants * count; ++i)
            {
                byte[] png = new byte[in.readUnsignedShort()];
                in.readFully(png);
                int index = i - variant * count;
                if (i / count == variant && index < decoded)
                    images[index] = Image.createImage(png, 0, png.length);
            }
            in.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /** Draws image number image of the sheet at (x, y). */
    final void paint(Graphics g, int image, int x, int y, int anchor)
    {
        // An entry stays null when reading stopped early.
        if (images != null && image >= 0 && image < images.length && images[image] != null)
            g.drawImage(images[image], x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    final void release()
    {
        data = null;
        images = null;
    }
}
