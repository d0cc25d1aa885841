/*
 * Returns the MD5 digest of a string's UTF-8 bytes as lowercase hex. A successful result is 32
 * characters. If the algorithm or encoding is unavailable, it returns an empty string. A null
 * argument throws NullPointerException from getBytes.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    /**
     * md5签名
     */
    public static String md5(String st) {
        String re = "";
        MessageDigest messageDigest = null;

        try {

            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(st.getBytes("UTF-8"));
            byte[] resultByte = messageDigest.digest();

            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < resultByte.length; i++)
            {
                // Masking with 0xFF maps a negative byte into 0 to 255. A single hex digit gets a
                // leading zero, so byte 0x0A becomes "0a".
                if (Integer.toHexString(0xFF & resultByte[i]).length() == 1)
                {
                    buffer.append("0")
                            .append(Integer.toHexString(0xFF & resultByte[i]));
                } else
                {
                    buffer.append(Integer.toHexString(0xFF & resultByte[i]));
                }
            }
            re = buffer.toString();
        } catch (NoSuchAlgorithmException e) {
            return re;
        } catch (UnsupportedEncodingException e) {
            return re;
        }

        return re;

    }
}
