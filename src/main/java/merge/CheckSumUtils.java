package merge;

public class CheckSumUtils {

    /**
     * The sum of the bytes taken unsigned. A 2-byte checksum field holds its low 16 bits.
     */
    public static int calculate(byte[] data, int offset, int length) {
        int sum = 0;
        for (int i = offset; i < offset + length; i++) {
            // The int wraps, but its low 16 bits stay exact for any length.
            sum += data[i] & 0xFF;
        }
        return sum;
    }
}
