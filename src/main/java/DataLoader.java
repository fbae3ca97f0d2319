import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the move tables (big-endian): readIndex a short row count, then each row as a
 * short length and its shorts; readTriggers and readData a short count of entries, each a short
 * count of rows, each row a short length and its ints.
 */
public final class DataLoader
{
    static final short[][] readIndex(String path)
    {
        try
        {
            // The short count fixes the row array size before any row is read, so the file must
            // hold exactly that many rows.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));
            short[][] table = new short[in.readShort()][];
            for (int i = 0; i < table.length; ++i)
            {
                table[i] = new short[in.readShort()];
                for (int j = 0; j < table[i].length; ++j)
                    table[i][j] = in.readShort();
            }
            in.close();
            return table;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            // On a read error the partly read table is dropped and an empty one is returned, so a
            // fighter falls back to the common moves only.
            return new short[0][];
        }
    }

    /**
     * Trigger files use the same layout as data files; Fighter reads only their first entry.
     */
    static final int[][][] readTriggers(String path)
    {
        return readData(path);
    }

    static final int[][][] readData(String path)
    {
        try
        {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));
            // Each value is a 4-byte big-endian int.
            int[][][] table = new int[in.readShort()][][];
            for (int i = 0; i < table.length; ++i)
            {
                table[i] = new int[in.readShort()][];
                for (int j = 0; j < table[i].length; ++j)
                {
                    table[i][j] = new int[in.readShort()];
                    for (int k = 0; k < table[i][j].length; ++k)
                        table[i][j][k] = in.readInt();
                }
            }
            in.close();
            return table;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            return new int[0][][];
        }
    }
}
