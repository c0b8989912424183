package merge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class FileUtils {

    /**
     * Copies the stream to the file and closes the stream; on a read or write error the file may
     * be missing or short, which the caller checks.
     */
    public static void copyStreamToFile(InputStream in, File file) {
        // Resources close in reverse order, and the stream is closed even when the file cannot be
        // opened.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The 11-character 8.3 form of a name: the name cut or space-padded to 8, the extension to 3,
     * no dot, upper case. For example "alarm1.mp3" gives "ALARM1  MP3".
     */
    public static String formatFileName(String fileName) {
        // The last dot splits: "a.b.mp3" keeps the first dot in the name, giving "A.B     MP3";
        // with no dot the extension is three spaces.
        int dot = fileName.lastIndexOf('.');
        String name = dot < 0 ? fileName : fileName.substring(0, dot);
        String ext = dot < 0 ? "" : fileName.substring(dot + 1);
        // Locale.ROOT keeps the case mapping the same under every default locale.
        return (pad(name, 8) + pad(ext, 3)).toUpperCase(Locale.ROOT);
    }

    private static String pad(String s, int width) {
        // Longer parts are cut: "longfilename.mpeg" gives "LONGFILEMPE".
        StringBuilder sb = new StringBuilder(s.length() > width ? s.substring(0, width) : s);
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
