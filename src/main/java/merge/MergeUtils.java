/*
 * Packs several files into one image: a generated head comes first, then each file's bytes padded
 * with zeros to a multiple of 512, and the whole file is padded to a multiple of 512 as well. The
 * head is a 32-byte block holding a magic, a version and the file count, followed by one 32-byte
 * entry per file with its name, start offset, length and checksum. buildHead or buildHeadWithNames
 * compute every offset from the file lengths before anything is written, using the same 512
 * rounding that writeMergedFile uses when copying. The data is written first, leaving a gap the
 * size of the head, and the head is filled in afterwards.
 */
package merge;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 简易工具，将文件合成一个文件
 */
public class MergeUtils {

    private static final String TAG = "MergeUtils";

    /**
     * Merges the files behind a generated head
     */
    public static String mergeFiles2(String path, List<String> filePaths) throws Exception {
        // File names in the head come from each file's own name.
        byte[] head = buildHead(filePaths);
        Log.i(TAG, "mergeFiles: head" + HexDump.toHexString(head, head.length));
        return writeMergedFile(head, filePaths, path);
    }

    public static String mergeFilesWithNames(String path, List<String> filePaths, List<String> names) throws Exception {
        // Names are matched to files by position, so both lists must be the same length.
        if (filePaths.size() != names.size()) {
            throw new IllegalArgumentException("files num must equals to fileNames num");
        }
        byte[] head = buildHeadWithNames(filePaths, names);
        return writeMergedFile(head, filePaths, path);
    }

    private static String writeMergedFile(byte[] head, List<String> filePaths, String path) throws Exception {
        Log.i(TAG, "mergeFiles: head" + HexDump.toHexString(head, head.length));
        File newFile = createOutputFile(path, false);
        Log.i(TAG, "mergeFiles: write head");
        Log.i(TAG, "mergeFiles: files");
        // The streams and channels are closed however the copy ends.
        try (FileOutputStream fos = new FileOutputStream(newFile);
             FileChannel outFileChannel = fos.getChannel()) {
            // Starting past the head leaves room for it; it is written into that gap once the data
            // is in place.
            outFileChannel.position(head.length);
            for (String filePath : filePaths) {
                File file = new File(filePath);
                try (FileChannel inFileChannel = new FileInputStream(file).getChannel()) {
                    inFileChannel.transferTo(0, inFileChannel.size(), outFileChannel);
                    // Pads each file up to the next multiple of 512: a 1000-byte file gets 24 zero
                    // bytes, and a 1024-byte file gets none.
                    int len = (int) Math.ceil(file.length() / 512.0) * 512 - (int) file.length();//需要填充多少个byte
                    if (len > 0) {
                        byte[] b = new byte[len];
                        //填充byte
                        Arrays.fill(b, 0, len, (byte) 0);
                        //将byte转换为ByteBuffer。因为FileChannel只能写入ByteBuffer
                        ByteBuffer buffer = ByteBuffer.wrap(b);
                        //将填充的ByteBuffer写入到新文件尾部
                        outFileChannel.write(buffer);
                    }
                }
            }
        }

        //写完整体后再把头写进去
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(newFile, "rw")) {
            randomAccessFile.seek(0);
            randomAccessFile.write(head);
            //512对齐
            int length = (int) randomAccessFile.length();
            int bias = length & 511;// 等效于 length % 512，由于512=2**9，只需取最低9位
            if (bias != 0) {//在不是512的倍数情况进行正常的512补齐
                int fixLength = 512 - bias;// 需要补齐的数量位置
                byte[] alignData = new byte[fixLength];
                randomAccessFile.seek(length);//移动文件指针至文件之后
                randomAccessFile.write(alignData);
            }
            Log.i(TAG, "mergeFiles: " + randomAccessFile.length());
        }
        Log.d(TAG, "mergeFiles() returned: " + newFile.getPath());
        return newFile.getPath();
    }


    private static File createOutputFile(String path, boolean isTemp) {
        Log.d(TAG, "getMergedFile() called with: filePath = [" + path + "], isTempFile = [" + isTemp + "]");
        // A storage state other than mounted is only logged, and the file is still created under
        // path.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.w(TAG, "getFile: no external storage mounted");
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        // The name only has second resolution; a name already taken in the folder gets a number,
        // so a second merge in the same second writes a file of its own.
        String name = simpleDateFormat.format(new Date()) + ".bin";
        if (isTemp) {
            name = "temp" + name;
        }
        File file = new File(path, name);
        // Numbers a name already in use as name-1.bin, then name-2.bin and so on, until one is
        // free.
        for (int i = 1; file.exists(); i++) {
            file = new File(path, name.replace(".bin", "-" + i + ".bin"));
        }
        Log.d(TAG, "getMergedFile() returned: " + file.getPath());
        return file;
    }



    /**
     * Fill in the head of the sd and file head data
     */
    private static byte[] buildHead(List<String> filePaths) {
        // The head size is 32 bytes for the count block plus 32 per file: two files give 96 bytes.
        byte[] bytes = new byte[32 + 32 * filePaths.size()];
        int index = 0;
        fillSdHead(bytes, filePaths, index);
        index += 32;
        //sd 文件头
        fillFileHeads(bytes, filePaths, index);
        return bytes;
    }

    private static byte[] buildHeadWithNames(List<String> filePaths, List<String> fileNames) {
        byte[] bytes = new byte[32 + 32 * filePaths.size()];
        int index = 0;
        fillSdHead(bytes, filePaths, index);
        index += 32;
        //sd 文件头
        fillFileHeadsWithNames(bytes, filePaths, fileNames, index);
        return bytes;
    }

    /**
     * sd头部分
     */
    private static void fillSdHead(byte[] head, List<String> filePaths, int index) {
        //magic
        HexDump.ByteUtils.putChars(head, index, "DATA".toCharArray());
        index += 4;
        //version
        HexDump.ByteUtils.putChars(head, index, "1.00".toCharArray());
        index += 4;
        //total file
        head[index] = (byte) filePaths.size();
        index += 1;
        //reserved, 23 bytes
        index += 23;
        Log.i(TAG, "fillInSdHead() : " + HexDump.toHexString(head, 32));
    }

    /**
     * regular file head for SdCard
     */
    private static void fillFileHeads(byte[] head, List<String> filePaths, int index) {
        // Offsets start after the head and advance by each file's padded length: with a 96-byte
        // head, a 1000-byte file starts at 96 and the next one at 96 + 1024 = 1120.
        int fileOffset = 32 + 32 * filePaths.size();
        for (int i = 0; i < filePaths.size(); i++) {
            File file = new File(filePaths.get(i));
            fillFileHead(head, index, file, fileOffset);
            //此处长度加上的是512对齐后的长度
            fileOffset += (int) Math.ceil(file.length() / 512.0) * 512;
            index += 32;
        }
    }

    private static void fillFileHeadsWithNames(byte[] head, List<String> filePaths, List<String> fileNames, int index) {
        int fileOffset = 32 + 32 * filePaths.size();
        for (int i = 0; i < filePaths.size(); i++) {
            File file = new File(filePaths.get(i));
            String name  = fileNames.get(i);
            fillFileHeadNamed(head, index, file, name, fileOffset);
            //此处长度加上的是512对齐后的长度
            fileOffset += (int) Math.ceil(file.length() / 512.0) * 512;
            index += 32;
        }
    }

    private static void fillFileHead(byte[] head, int index, File file, int fileOffset) {
        fillFileHeadNamed(head, index, file, file.getName(), fileOffset);
    }

    /**
     * Each entry is 32 bytes: an 11-byte name, one attribute byte, two reserved bytes, a 2-byte
     * version, then a 4-byte start offset, 4-byte length, 4-byte key index (left zero) and 4-byte
     * checksum.
     */
    private static void fillFileHeadNamed(byte [] head, int index, File file, String name, int fileOffset) {
        name = FileUtils.formatFileName(name);
        Log.i(TAG, "calculateFileHead:fileName " + name);
        //file name
        HexDump.ByteUtils.putChars(head, index, name.toCharArray());
        index += 11;//文件名称
        //attr长度
        byte attr = 0;//文件属性
        head[index] = attr;
        index += 1;
        //保留2字节
        index += 2;
        //version
        short version = 0;
        HexDump.NumberBytes.putShort(head, index, version);//版本号
        index += 2;
        //start offset
        HexDump.NumberBytes.putInt(head, index, fileOffset);//文件起始地址
        index += 4;
        Log.i(TAG, "calculateFileHead:file.length() " + file.length());
        //file length
        HexDump.NumberBytes.putInt(head, index, (int) file.length());//文件长度
        index += 4;
        //file 密钥索引
        index += 4;
        //文件校验和
        HexDump.NumberBytes.putInt(head, index, calculateCheckSum(file));
        index += 4;
        Log.i(TAG, "calculateFileHead: file " + file.getName() + " " + HexDump.toHexString(head, 32, index - 32));
    }

    private static int calculateCheckSum(File file) {
        // The whole file is read into one array before the checksum is computed; if the read fails
        // before the sum is set, 0 goes into the head.
        int checkSum = 0;
        try {
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
            byte[] bytes = new byte[(int) randomAccessFile.length()];
            randomAccessFile.read(bytes);
            checkSum = CheckSumUtils.calculate(bytes, 0, bytes.length);
            randomAccessFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "calculateCheckSumForFile() returned: " + checkSum);
        return checkSum;
    }
}
