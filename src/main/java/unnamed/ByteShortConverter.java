package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * 将short数组转换为byte 和 byte转换为short数组
 */
public class ByteShortConverter {

    /**
     * Converts a byte array to an array of short values.
     *
     * @param byteArr The byte array.
     * @return An array of short values, or null if 'byteArr' is null.
     */
    public static short[] toShortArray(byte[] byteArr)
    {
        if (byteArr == null)
            return null;

        // Little-endian: the bytes {0x34, 0x12} become the short 0x1234.
        ByteBuffer src = ByteBuffer.wrap(byteArr).order(
                ByteOrder.LITTLE_ENDIAN);
        ShortBuffer dst = src.asShortBuffer();
        // Integer division drops a trailing odd byte. An empty input gives an empty array.
        short[] shortArr = new short[byteArr.length / 2];
        dst.get(shortArr);
        return shortArr;
    }

    /**
     * Converts an array of short values to a byte array.
     *
     * @param shortArr The array of short values.
     * @return A byte array, or null if 'shortArr' is null.
     */
    public static byte[] toByteArray(final short[] shortArr)
    {
        if (shortArr == null)
            return null;

        // Each short takes two bytes, so 3 shorts give 6 bytes.
        byte[] byteArr = new byte[shortArr.length * 2];
        ByteBuffer dst = ByteBuffer.wrap(byteArr).order(ByteOrder.LITTLE_ENDIAN);
        dst.asShortBuffer().put(shortArr);
        return byteArr;
    }

}
