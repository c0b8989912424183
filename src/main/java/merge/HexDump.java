/*
 * Static helpers over byte arrays with no shared state beyond the hex digit table. Every reader
 * and writer indexes the array directly, so callers must leave room: a short needs two bytes from
 * the offset and an int four, or an ArrayIndexOutOfBoundsException follows.
 */
package merge;

/**
 * Hex logging, null checks and the byte orders of the project's frames and images: ByteUtils reads
 * big-endian (a frame's head and key), NumberBytes little-endian (every other number).
 */
public class HexDump {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHexString(byte[] array, int length) {
        return toHexString(array, 0, length);
    }

    public static String toHexString(byte[] array, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            // High nibble then low nibble, so byte 0xA5 becomes "A5"; masking after the shift
            // keeps a negative byte from indexing past 15.
            sb.append(HEX_DIGITS[(array[i] >> 4) & 0x0F]).append(HEX_DIGITS[array[i] & 0x0F]);
        }
        return sb.toString();
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    public static class ByteUtils {

        public static short readShort(byte[] src, int offset) {
            // Big-endian: bytes 5A A5 read as 0x5AA5.
            return (short) (((src[offset] & 0xFF) << 8) | (src[offset + 1] & 0xFF));
        }

        /**
         * One char a byte.
         */
        public static char[] readChars(byte[] src, int offset, int count) {
            char[] chars = new char[count];
            for (int i = 0; i < count; i++) {
                // Masking with 0xFF keeps bytes 0x80 to 0xFF as chars 128 to 255 instead of
                // sign-extended values.
                chars[i] = (char) (src[offset + i] & 0xFF);
            }
            return chars;
        }

        /**
         * One byte a char.
         */
        public static void putChars(byte[] dest, int offset, char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                // Keeps only the low 8 bits of each char, so a char above 255 loses its high byte.
                dest[offset + i] = (byte) chars[i];
            }
        }

        public static String bytesToString(byte[] src, int offset, int length) {
            return toHexString(src, offset, length);
        }
    }

    public static class NumberBytes {

        public static short readShort(byte[] src, int offset) {
            return (short) ((src[offset] & 0xFF) | ((src[offset + 1] & 0xFF) << 8));
        }

        public static int readInt(byte[] src, int offset) {
            // The low half is masked so its sign does not spill into the top 16 bits; bytes 78 56
            // 34 12 give 0x12345678.
            return (readShort(src, offset) & 0xFFFF) | (readShort(src, offset + 2) << 16);
        }

        public static int toInt(byte[] src) {
            return readInt(src, 0);
        }

        public static short toShort(byte[] src) {
            return readShort(src, 0);
        }

        public static void putShort(byte[] dest, int offset, short value) {
            // Little-endian: low byte first, so 0x1234 is stored as 34 12.
            dest[offset] = (byte) value;
            dest[offset + 1] = (byte) (value >> 8);
        }

        public static void putInt(byte[] dest, int offset, int value) {
            putShort(dest, offset, (short) value);
            putShort(dest, offset + 2, (short) (value >> 16));
        }
    }
}
