/*
 * Runs PrintManager against a printer played on a pty, which answers only status queries, using
 * the current mStatus byte. Each print or command call is checked byte for byte against what the
 * pty recorded. The callbacks turn each answer into "success" or "failure" plus the status in hex,
 * or into "timeout", in one shared list. The QR raster is read back into pixels and decoded with
 * ZXing to prove it prints the right text.
 */
package cn.com.garrovel.printlib;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.com.garrovel.PtyModule;
import cn.com.garrovel.baselib.serialport.Config;
import cn.com.garrovel.baselib.util.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * PrintManager against the printer played on a pty: it answers each status query with a status
 * byte.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintManagerTest {
    /**
     * Ends every print: a 0x0A byte, then the status query 0x10 0x04 0x04.
     */
    private static final byte[] STATUS_QUERY = {0x0A, 0x10, 0x04, 0x04};
    private final List<String> mResults = Collections.synchronizedList(new ArrayList<>());
    private final PrintOperation.Callback mCallback = new PrintOperation.Callback() {
        @Override
        public void onSuccess(byte[] data) {
            mResults.add("success " + Utils.byteArray2HexString(data));
        }

        @Override
        public void onFailure(byte[] data) {
            mResults.add("failure " + Utils.byteArray2HexString(data));
        }

        @Override
        public void onTimeout() {
            mResults.add("timeout");
        }
    };
    /**
     * Volatile so that the answer function sees the test's writes. The default 0x12 yields
     * "success 12".
     */
    private volatile byte mStatus = 0x12;
    private PtyModule mPrinter;
    private PrintManager mManager;

    @Before
    public void setUp() throws Exception {
        // Matches any request whose last three bytes are 0x10 0x04 plus one more byte, such as
        // 0x10 0x04 0x04 after a print or 0x10 0x04 0x02 from checkPaper. Any other request gets
        // null and no reply.
        mPrinter = new PtyModule(request -> request[request.length - 3] == 0x10 && request[request.length - 2] == 0x04
                ? new byte[]{mStatus} : null);
        mManager = new PrintManager(new Config(mPrinter.path(), 115200));
        assertTrue(mManager.initStart());
    }

    @After
    public void tearDown() throws Exception {
        mManager.close();
        mPrinter.close();
    }

    private byte[] lastPrint() {
        return mPrinter.requests.get(mPrinter.requests.size() - 1);
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    @Test
    public void printTextSendsGb2312() throws Exception {
        mManager.printText("打印 Test", mCallback);
        assertEquals("success 12", PtyModule.next(mResults));
        // Text goes out as GB2312 bytes with no command before it.
        assertArrayEquals(join("打印 Test".getBytes("GB2312"), STATUS_QUERY), lastPrint());
    }

    @Test
    public void printsBarcodeQrCodeAndImage() throws Exception {
        mManager.printBarcode("123456", mCallback);
        assertEquals("success 12", PtyModule.next(mResults));
        // GS h 60 sets the height and GS w 2 the bar width. GS k with system 0x48 and count 6
        // precedes the six digits.
        assertArrayEquals(join(new byte[]{0x1D, 0x68, 0x3C, 0x1D, 0x77, 0x02, 0x1D, 0x6B, 0x48, 6},
                "123456".getBytes(), STATUS_QUERY), lastPrint());

        mManager.printQrCode("https://example.com/qr", mCallback);
        assertEquals("success 12", PtyModule.next(mResults));
        byte[] qr = lastPrint();
        // 200 raster rows of an 8-byte header plus 25 data bytes (200 dots / 8), then the 4-byte
        // query: 200 * 33 + 4 = 6604.
        assertEquals(200 * (8 + 25) + 4, qr.length);
        // Read the rows back as dots, in a white border, and decode them.
        int[] pixels = new int[240 * 240];
        Arrays.fill(pixels, Color.WHITE);
        for (int y = 0; y < 200; y++) {
            // Each row is its own GS v 0 raster: mode 0, 25 bytes wide, one row high.
            assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 25, 0, 1, 0}, Arrays.copyOfRange(qr, y * 33, y * 33 + 8));
            for (int x = 0; x < 200; x++) {
                // Dot x is bit x % 8 of byte x / 8, most significant first. Set dots are black,
                // shifted 20 pixels into the 240 x 240 canvas to leave a white margin.
                if ((qr[y * 33 + 8 + x / 8] & 0x80 >> x % 8) != 0) {
                    pixels[(y + 20) * 240 + x + 20] = Color.BLACK;
                }
            }
        }
        BinaryBitmap dots = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(240, 240, pixels)));
        assertEquals("https://example.com/qr", new QRCodeReader().decode(dots).getText());

        // An image half dark, half light prints resized to 240 x 320 dots.
        Bitmap image = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        for (int y = 0; y < 50; y++) {
            for (int x = 0; x < 50; x++) {
                image.setPixel(x, y, Color.BLACK);
            }
        }
        mManager.printImg(image, mCallback);
        assertEquals("success 12", PtyModule.next(mResults));
        byte[] raster = lastPrint();
        // 240 dots make 30 bytes a row, over 320 rows, under one 8-byte header: 8 + 9600 + 4 =
        // 9612.
        assertEquals(8 + 30 * 320 + 4, raster.length);
        // Height is 0x40 + 0x01 * 256 = 320 rows.
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 30, 0, 0x40, 0x01}, Arrays.copyOf(raster, 8));
        byte[] dark = new byte[14];
        Arrays.fill(dark, (byte) 0xFF);
        // Row 100: the dark half is 50 of 100 pixels, so 120 of 240 dots, or 15 bytes. Bytes 0 to
        // 13 must all be set.
        assertArrayEquals(dark, Arrays.copyOfRange(raster, 8 + 30 * 100, 8 + 30 * 100 + 14));
        // Bytes 14 and 15 lie at the scaled edge and go unchecked. Bytes 16 to 29 must be clear.
        assertArrayEquals(new byte[14], Arrays.copyOfRange(raster, 8 + 30 * 100 + 16, 8 + 30 * 101));
    }

    @Test
    public void commandsAndAlignment() {
        mManager.init();
        mManager.setAlign(Align.CENTER);
        mManager.setAlign(Align.RIGHT);
        mManager.setAlign(7);
        mManager.checkPaper(mCallback);
        assertEquals("success 12", PtyModule.next(mResults));
        mManager.feedPaper(mCallback);
        assertEquals("success 12", PtyModule.next(mResults));
        byte[] sent = join(mPrinter.requests.toArray(new byte[0][]));
        // Expected stream: ESC @ for init, then ESC a 1 and ESC a 2. setAlign(7) ends as ESC a 0.
        // After that come checkPaper's 0x10 0x04 0x02 and feedPaper's ESC d 0x83 (−0x7D as a byte,
        // 131), 0x0A and the status query.
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1B, 0x61, 1, 0x1B, 0x61, 2, 0x1B, 0x61, 0, 0x10, 0x04, 0x02,
                0x1B, 0x64, -0x7D, 0x0A, 0x10, 0x04, 0x04}, sent);
    }

    @Test
    public void statusBranches() {
        // Status bytes 0x0C and 0x20 must each be reported as a failure carrying that byte.
        for (byte fault : new byte[]{0x0C, 0x20}) {
            mStatus = fault;
            mManager.feedPaper(mCallback);
            assertEquals("failure " + Utils.byteArray2HexString(new byte[]{fault}), PtyModule.next(mResults));
        }
        // A zero status counts as success.
        mStatus = 0x00;
        mManager.feedPaper(mCallback);
        assertEquals("success 00", PtyModule.next(mResults));
        // With no answer at all, the timeout fires once the main looper idles 3 s.
        mPrinter.answer(request -> null);
        mManager.feedPaper(mCallback);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("timeout", PtyModule.next(mResults));
    }
}
