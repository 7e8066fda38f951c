package com.dortavan.dmsmate.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Big-endian and little-endian byte helpers, CRC16 framing for device packets, and image file
 * helpers.
 */
public class ByteUtil {
    private static int[] CRC16Table = new int[]{0, 63737, 63985, 264, 64481, 792, 528, 64233, 65473, 1848, 1584, 65225, 1056, 64729, 64977, 1320, 63361, 3960, 3696, 63113, 3168, 62617, 62865, 3432, 2112, 61625, 61873, 2376, 62369, 2904, 2640, 62121, 59137, 8184, 7920, 58889, 7392, 58393, 58641, 7656, 6336, 57401, 57649, 6600, 58145, 7128, 6864, 57897, 4224, 59513, 59761, 4488, 60257, 5016, 4752, 60009, 61249, 6072, 5808, 61001, 5280, 60505, 60753, 5544, 50689, 16120, 16368, 50953, 15840, 50457, 50193, 15592, 14784, 49465, 49201, 14536, 49697, 15064, 15312, 49961, 12672, 51577, 51313, 12424, 51809, 12952, 13200, 52073, 52801, 14008, 14256, 53065, 13728, 52569, 52305, 13480, 8448, 55801, 55537, 8200, 56033, 8728, 8976, 56297, 57025, 9784, 10032, 57289, 9504, 56793, 56529, 9256, 54913, 11896, 12144, 55177, 11616, 54681, 54417, 11368, 10560, 53689, 53425, 10312, 53921, 10840, 11088, 54185, 33793, 31992, 32240, 34057, 32736, 34585, 34321, 32488, 31680, 33593, 33329, 31432, 32801, 30936, 31184, 33065, 29568, 35705, 35441, 29320, 34913, 28824, 29072, 35177, 35905, 29880, 30128, 36169, 30624, 36697, 36433, 30376, 25344, 39929, 39665, 25096, 39137, 24600, 24848, 39401, 40129, 25656, 25904, 40393, 26400, 40921, 40657, 26152, 38017, 27768, 28016, 38281, 28512, 38809, 38545, 28264, 27456, 37817, 37553, 27208, 37025, 26712, 26960, 37289, 16896, 47865, 48113, 17160, 47585, 16664, 16400, 47337, 48577, 17720, 17456, 48329, 17952, 48857, 49105, 18216, 46465, 19832, 19568, 46217, 20064, 46745, 46993, 20328, 19008, 45753, 46001, 19272, 45473, 18776, 18512, 45225, 42241, 24056, 23792, 41993, 24288, 42521, 42769, 24552, 23232, 41529, 41777, 23496, 41249, 23000, 22736, 41001, 21120, 43641, 43889, 21384, 43361, 20888, 20624, 43113, 44353, 21944, 21680, 44105, 22176, 44633, 44881, 22440};

    public static byte[] int2Byte(int vlength) {
        byte[] rtn = new byte[4];

        for (int i = 0; i < rtn.length; ++i) {
            // Big-endian: 0x01020304 gives {1, 2, 3, 4}.
            rtn[i] = (byte) (vlength >> (3 - i) * 8 & 255);
        }

        return rtn;
    }

    /**
     * Reads b[0..3] big-endian as unsigned, so {FF,FF,FF,FF} gives 4294967295 rather than -1.
     */
    public static final long unsignedIntToLong(byte[] b) {
        long i = 0L;
        i |= b[0] & 255;
        i <<= 8;
        i |= b[1] & 255;
        i <<= 8;
        i |= b[2] & 255;
        i <<= 8;
        i |= b[3] & 255;
        return i;
    }

    /**
     * Big-endian: {0x12, 0x34} gives 0x1234 = 4660.
     */
    public static final int unsignedShortToInt(byte[] b) {
        int i = 0;
        i |= b[0] & 255;
        i <<= 8;
        i |= b[1] & 255;
        return i;
    }

    public static int byte2int(byte[] res) {
        // Little-endian: res[0] is the lowest byte, so {1, 0, 0, 0} gives 1.
        return res[0] & 255 | res[1] << 8 & 0xff00 | res[2] << 24 >>> 8 | res[3] << 24;
    }

    /**
     * Big-endian over content[offset, offset+len); len is decremented so each later byte gets a
     * smaller shift. {0x01, 0x02} with len 2 gives 258. With len above 4 the high bytes shift out.
     */
    public static int bytes2Int(byte[] content, int offset, int len) {
        int i = 0;
        int end = offset + len;

        for (int j = offset; j < end; ++j) {
            i += (content[j] & 255) << 8 * (len - 1);
            --len;
        }

        return i;
    }

    /**
     * Little-endian for len 1 to 4; any other len returns 0.
     */
    public static int byte2int(byte[] res, int len) {
        int targets = 0;
        switch (len) {
            case 1:
                targets |= res[0] & 255;
                break;
            case 2:
                targets |= res[1] & 255;
                targets <<= 8;
                targets |= res[0] & 255;
                break;
            case 3:
                targets |= res[2] & 255;
                targets <<= 8;
                targets |= res[1] & 255;
                targets <<= 8;
                targets |= res[0] & 255;
                break;
            case 4:
                targets |= res[3] & 255;
                targets <<= 8;
                targets |= res[2] & 255;
                targets <<= 8;
                targets |= res[1] & 255;
                targets <<= 8;
                targets |= res[0] & 255;
        }

        return targets;
    }

    /**
     * Big-endian counterpart of byte2int(res, len); any len outside 1 to 4 returns 0.
     */
    public static int byte2intL(byte[] res, int len) {
        int targets = 0;
        switch (len) {
            case 1:
                targets |= res[0] & 255;
                break;
            case 2:
                targets |= res[0] & 255;
                targets <<= 8;
                targets |= res[1] & 255;
                break;
            case 3:
                targets |= res[0] & 255;
                targets <<= 8;
                targets |= res[1] & 255;
                targets <<= 8;
                targets |= res[2] & 255;
                break;
            case 4:
                targets |= res[0] & 255;
                targets <<= 8;
                targets |= res[1] & 255;
                targets <<= 8;
                targets |= res[2] & 255;
                targets <<= 8;
                targets |= res[3] & 255;
        }

        return targets;
    }

    /**
     * Lowercase hex with two digits per byte, so {0x0A, 0xFF} gives "0aff". Returns null, not "",
     * for a null or empty input.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src != null && src.length > 0) {
            for (int i = 0; i < src.length; ++i) {
                String hv = Integer.toHexString(src[i] & 255);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }

                stringBuilder.append(hv);
            }

            return stringBuilder.toString();
        } else {
            return null;
        }
    }

    /**
     * Table-driven CRC16 that starts from 0. The result is little-endian: low byte first, then
     * high byte.
     */
    private static byte[] crc16_head_check(byte[] receive) {
        int status = 0;

        for (int i = 0; i < receive.length; ++i) {
            int temp = 255 & status ^ 255 & receive[i];
            // Masking with 255 before ^ comes from precedence: & binds tighter than ^, so this
            // reads (status>>8 & 255) ^ table value.
            status = 255 & status >> 8 ^ CRC16Table[temp];
        }

        return new byte[]{(byte) (status % 256), (byte) (status / 256)};
    }

    /**
     * Builds a fixed 14-byte read frame: 4-byte header, header CRC, 6 command bytes, then a CRC
     * over the first 12 bytes.
     */
    public static byte[] getReadData(int type, int k, int len) {
        byte[] senddata = new byte[14];
        byte[] crcdata = new byte[12];
        byte[] crcheaddata = new byte[4];
        senddata[0] = 85;
        senddata[1] = -86;
        // The length byte equals the total frame size, 14.
        senddata[2] = 14;
        senddata[3] = 0;

        for (int i = 0; i < crcheaddata.length; ++i) {
            crcheaddata[i] = senddata[i];
        }

        // The header CRC covers only bytes 0 to 3.
        byte[] headcrc16 = crc16_head_check(crcheaddata);
        senddata[4] = headcrc16[0];
        senddata[5] = headcrc16[1];
        senddata[6] = 2;
        senddata[7] = 3;
        senddata[8] = (byte) type;
        senddata[9] = (byte) k;
        senddata[10] = (byte) len;
        senddata[11] = 0;

        for (int i = 0; i < crcdata.length; ++i) {
            crcdata[i] = senddata[i];
        }

        // The trailing CRC covers the header CRC as well, that is, bytes 0 to 11.
        byte[] crc16 = crc16_head_check(crcdata);
        senddata[12] = crc16[0];
        senddata[13] = crc16[1];
        return senddata;
    }

    /**
     * Write frame with 3 at byte 8 and the payload at offset 12. The total length is payload + 14.
     */
    public static byte[] getAPPSendWriteData(int type, int k, byte[] data) {
        byte[] senddata = new byte[12 + data.length + 2];
        byte[] crcdata = new byte[12 + data.length];
        byte[] crcheaddata = new byte[4];
        senddata[0] = 85;
        senddata[1] = -86;
        // The length fits in one byte, so a payload over 241 bytes wraps this value.
        senddata[2] = (byte) senddata.length;
        senddata[3] = 0;

        for (int i = 0; i < crcheaddata.length; ++i) {
            crcheaddata[i] = senddata[i];
        }

        byte[] headcrc16 = crc16_head_check(crcheaddata);
        senddata[4] = headcrc16[0];
        senddata[5] = headcrc16[1];
        senddata[6] = 2;
        senddata[7] = 3;
        senddata[8] = 3;
        senddata[9] = (byte) type;
        senddata[10] = (byte) k;
        senddata[11] = 0;

        for (int i = 0; i < data.length; ++i) {
            senddata[12 + i] = data[i];
        }
        for (int i = 0; i < crcdata.length; ++i) {
            crcdata[i] = senddata[i];
        }

        byte[] crc16 = crc16_head_check(crcdata);
        senddata[senddata.length - 2] = crc16[0];
        senddata[senddata.length - 1] = crc16[1];

        return senddata;
    }

    /**
     * Same layout as getAPPSendWriteData, except byte 8 is 1.
     */
    public static byte[] getNormalSendWriteData(int type, int k, byte[] data) {
        byte[] senddata = new byte[12 + data.length + 2];
        byte[] crcdata = new byte[12 + data.length];
        byte[] crcheaddata = new byte[4];
        senddata[0] = 85;
        senddata[1] = -86;
        senddata[2] = (byte) senddata.length;
        senddata[3] = 0;

        for (int i = 0; i < crcheaddata.length; ++i) {
            crcheaddata[i] = senddata[i];
        }

        byte[] headcrc16 = crc16_head_check(crcheaddata);
        senddata[4] = headcrc16[0];
        senddata[5] = headcrc16[1];
        senddata[6] = 2;
        senddata[7] = 3;
        senddata[8] = 1;
        senddata[9] = (byte) type;
        senddata[10] = (byte) k;
        senddata[11] = 0;

        for (int i = 0; i < data.length; ++i) {
            senddata[12 + i] = data[i];
        }
        for (int i = 0; i < crcdata.length; ++i) {
            crcdata[i] = senddata[i];
        }

        byte[] crc16 = crc16_head_check(crcdata);
        senddata[senddata.length - 2] = crc16[0];
        senddata[senddata.length - 1] = crc16[1];

        return senddata;
    }

    /**
     * Unsigned byte sum written big-endian into ivbLen bytes. The sum {0xFF, 0x01} = 256 with
     * ivbLen 2 gives {1, 0}.
     */
    private byte[] SumCheck(byte[] datas, int ivbLen) {
        byte[] ret = new byte[ivbLen];
        long sumcheck = 0L;

        for (byte data : datas) {
            long dataInt = data;
            if (dataInt < 0L) {
                dataInt += 256L;
            }

            sumcheck += dataInt;
        }

        for (int i = 0; i < ivbLen; ++i) {
            ret[ivbLen - i - 1] = (byte) (sumcheck >> i * 8 & 255L);
        }

        return ret;
    }

    /**
     * Checks that the last two bytes hold the CRC16 of everything before them. An input shorter
     * than 2 bytes throws.
     */
    public static boolean checkData(byte[] data) {
        byte[] needCheck = new byte[data.length - 2];

        for (int i = 0; i < needCheck.length; ++i) {
            needCheck[i] = data[i];
        }

        byte[] crc16 = crc16_head_check(needCheck);
        return crc16[0] == data[data.length - 2] && crc16[1] == data[data.length - 1];
    }

    public static void byte2image(byte[] data, String path) {
        // Inputs under 3 bytes or an empty path are skipped without writing anything.
        if (data.length < 3 || path.equals("")) {
            return;
        }

        try (FileOutputStream imageOutput = new FileOutputStream(new File(path))) {
            imageOutput.write(data, 0, data.length);
            imageOutput.close();
            System.out.println("Make Picture success,Please find image in " + path);
        } catch (Exception e) {
            System.out.println("Exception: " + e);
            e.printStackTrace();
        }

    }

    public static Bitmap Bytes2Bitmap(byte[] data) {
        // An empty array returns null without decoding; a null array throws.
        return data.length != 0 ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
    }

    /**
     * Scales to the absolute target size without keeping the aspect ratio; 200x100 to 100x100
     * gives scale factors 0.5 and 1.0.
     */
    public static Bitmap getZoomImage(Bitmap src, double newWidth, double newHeight) {
        if (src == null) {
            return null;
        }
        else if (src.isRecycled()) {
            return null;
        } else if (newWidth <= 0.0D || newHeight <= 0.0D) {
            return null;
        }
        else {
            float width = src.getWidth();
            float height = src.getHeight();
            Matrix matrix = new Matrix();
            float scaleWidth = (float) newWidth / width;
            float scaleHeight = (float) newHeight / height;
            matrix.postScale(scaleWidth, scaleHeight);
            return Bitmap.createBitmap(src, 0, 0, (int) width, (int) height, matrix, true);
        }
    }


    public static void saveBitmapToSDCard(Bitmap mBitmap, String filePath) {

        File file = new File(filePath);

        // Any existing file at this path is replaced.
        if (file.exists()) {
            file.delete();
        }

        try (FileOutputStream out = new FileOutputStream(file)) {
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            out.close();
            System.out.println("----------save success-------------------");
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public static void createFile(String dirName) {
        File myFile = new File(dirName);
        // A dot anywhere in the path means a file; otherwise only the last directory is created,
        // not its parents.
        if (dirName.indexOf(".") != -1) {
            try {
                myFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            System.out.println("创建了文件");
        } else {
            myFile.mkdir();
            System.out.println("创建了文件夹");
        }

    }

    public static void saveBitmapToSD(Bitmap bitmap) {
        File filePath = Environment.getExternalStorageDirectory();
        // The name is the current time in ms, so saves within the same millisecond overwrite each
        // other.
        File file = new File(filePath, "/DMSmate/" + System.currentTimeMillis() + ".jpg");
        String state = Environment.getExternalStorageState();
        System.out.println(state + "/Cool/000000000000000000000000000");

        try (FileOutputStream fos = new FileOutputStream(file)) {

            //以质量90保存为JPG
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static final int unsignedShortToInt(byte b0, byte b1) {
        int i = 0;
        i |= b0 & 255;
        i <<= 8;
        i |= b1 & 255;
        return i;
    }

    /**
     * Formats in the default time zone and locale, so 0 gives the epoch shown in local time.
     */
    public static String ms2Date(long ms){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date(ms));
    }

}
