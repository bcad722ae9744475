/*
 * Stand-in for the ID card photo decoder SDK (native, not served): Init() answers 0 and unpack()
 * answers 1 after leaving a plain placeholder photo, 102x126 in one solid colour, as a 24-bit BMP
 * at <external storage>/wltlib/zp.bmp, where IDCardManager reads the decoded photo.
 */
package com.ivsign.android.IDCReader;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IDCReaderSDK {
    private static final int WIDTH = 102;
    private static final int HEIGHT = 126;

    public static int Init() {
        return 0;
    }

    public static int unpack(byte[] wlt, byte[] path) {
        File dir = new File(Environment.getExternalStorageDirectory(), "wltlib");
        dir.mkdirs();
        int rowSize = WIDTH * 3 + 3 & ~3;
        ByteBuffer bmp = ByteBuffer.allocate(54 + rowSize * HEIGHT).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54)
                .putInt(40).putInt(WIDTH).putInt(HEIGHT).putShort((short) 1).putShort((short) 24)
                .putInt(0).putInt(rowSize * HEIGHT).putInt(2835).putInt(2835).putInt(0).putInt(0);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                bmp.put((byte) 0xC0).put((byte) 0xA0).put((byte) 0x80);
            }
            bmp.position(bmp.position() + rowSize - WIDTH * 3);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "zp.bmp"))) {
            out.write(bmp.array());
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return 1;
    }
}
