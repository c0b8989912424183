package merge;

import com.actions.ibluz.manager.BluzManager;

/**
 * The project's one frame: head (2, big-endian), reserved (2), key (2, big-endian), total length
 * with this 16-byte header (2, little-endian), arg1 (4, little-endian), arg2 (4, little-endian),
 * then the payload.
 */
public class OtaPacket {

    public static final short HEAD = 0x5AA5;
    public static final int HEADER_LENGTH = 16;

    public static byte[] buildPacket(int key, int arg1, int arg2, byte[] data) {
        // Null data builds a bare 16-byte header.
        int dataLength = data == null ? 0 : data.length;
        byte[] packet = new byte[HEADER_LENGTH + dataLength];
        // Bytes 2 and 3 stay zero.
        packet[0] = (byte) (HEAD >> 8);
        packet[1] = (byte) HEAD;
        packet[4] = (byte) (key >> 8);
        packet[5] = (byte) key;
        // The length counts the header: a 2-byte payload gives 18, written 12 00. Only the low 16
        // bits fit.
        HexDump.NumberBytes.putShort(packet, 6, (short) packet.length);
        HexDump.NumberBytes.putInt(packet, 8, arg1);
        HexDump.NumberBytes.putInt(packet, 12, arg2);
        if (data != null) {
            System.arraycopy(data, 0, packet, HEADER_LENGTH, dataLength);
        }
        return packet;
    }

    public static boolean isValidHead(short head) {
        // Compare against a head read big-endian, as ByteUtils.readShort does.
        return head == HEAD;
    }

    /**
     * Every key that buildKey gives is a group base (a multiple of 0x100) plus the func id.
     */
    public static boolean isValidKey(short key) {
        for (int group = 1; group <= 5; group++) {
            // The low byte is taken as the func id; masking with 0xFFFF compares the key unsigned,
            // so a key with its top bit set is not negative here.
            if (buildKey(group, key & 0xFF) == (key & 0xFFFF)) {
                return true;
            }
        }
        return false;
    }

    public static int buildKey(int groupId, int funcId) {
        return BluzManager.buildKey(groupId, funcId);
    }
}
