/*
 * Tests CardManager's command and reply handling against PtyModule, which plays the card reader on
 * a pty. Each test installs a responder that reads the request frame (command byte at index 4,
 * data from index 5) and answers with PtyModule.cardFrame. Callback outcomes are logged as strings
 * and taken in order with PtyModule.next. next waits at most 150 pump steps, 1.5 s of the app's
 * clock, so a timeout only shows after the looper is idled for 3 s.
 */
package cn.com.garrovel.cardlib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.com.garrovel.PtyModule;
import cn.com.garrovel.baselib.serialport.Config;
import cn.com.garrovel.baselib.util.Utils;
import cn.com.garrovel.cardlib.noncontact.iso14443a.s50s70.Block;
import cn.com.garrovel.cardlib.noncontact.iso14443a.s50s70.Key;
import cn.com.garrovel.cardlib.noncontact.iso14443a.s50s70.Sector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * CardManager against the card reader module played on a pty.
 */
@RunWith(RobolectricTestRunner.class)
public class CardManagerTest {
    /**
     * Used both by the module, to compute the expected cryptogram itself, and by the manager, to
     * encrypt the challenge.
     */
    private static final byte[] DES_KEY = Utils.hexString2ByteArray("0123456789ABCDEF");
    private final List<String> mResults = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each outcome becomes one string: success or failure with the data in hex, or timeout.
     */
    private final Operation.Callback mCallback = new Operation.Callback() {
        @Override
        public void onSuccess(byte[] result) {
            mResults.add("success " + Utils.byteArray2HexString(result));
        }

        @Override
        public void onFailure(byte[] result) {
            mResults.add("failure " + Utils.byteArray2HexString(result));
        }

        @Override
        public void onTimeout() {
            mResults.add("timeout");
        }
    };
    private PtyModule mModule;
    private CardManager mManager;

    @Before
    public void setUp() throws Exception {
        mModule = new PtyModule(request -> null);
        mManager = new CardManager(new Config(mModule.path(), 115200));
        assertTrue(mManager.initStart());
    }

    @After
    public void tearDown() throws Exception {
        mManager.close();
        mModule.close();
    }

    private static byte[] data(byte[] frame) {
        // Strips the five header bytes and the check byte. Example: for 40 00 0A 00 5A 80 0E 00 00
        // 00 DE it gives 80 0E 00 00 00.
        return Arrays.copyOfRange(frame, 5, frame.length - 1);
    }

    @Test
    public void mifareReadsABlockWithItsKey() {
        mModule.answer(request -> {
            // Bytes 9 to 14 must equal the default key; the block is returned only for a read with
            // key type A and that key.
            boolean keyOpens = Arrays.equals(Arrays.copyOfRange(request, 9, 15), Key.KEY_DEFAULT);
            // The block echoes request bytes 5 and 6, hence the expected 03 02 at its start.
            byte[] block = {request[5], request[6], (byte) 0xA5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x5A};
            return request[4] == Command.COMMAND_CODE_READ_CARD && request[7] == Key.Type.A && keyOpens
                    ? PtyModule.cardFrame(1, request[4], block) : PtyModule.cardFrame(0, request[4], new byte[0]);
        });
        mManager.readCard(Sector.S_3, Block.B_2, Key.Type.A, (byte) 0, Key.KEY_DEFAULT, mCallback);
        assertEquals("success 0302A5" + "00".repeat(12) + "5A", PtyModule.next(mResults));
        // The key is not written to the log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // No log message may contain the key in hex.
            assertFalse(item.msg, item.msg.contains(Utils.byteArray2HexString(Key.KEY_DEFAULT, true, true)));
        }
    }

    @Test
    public void fm1208AuthenticatesWithTheEncryptedRandomAndErasesTheDF() throws Exception {
        byte[] random = Utils.hexString2ByteArray("1122334455667788");
        byte[] expected = Utils.desEncrypt(random, DES_KEY);
        mModule.answer(request -> {
            byte[] apdu = data(request);
            // GET CHALLENGE: 00 84 00 00 Le, answered with Le bytes of random.
            if (apdu.length == 5 && apdu[0] == Command.COMMAND_APDU_CLA_RANDOM && apdu[1] == Command.COMMAND_APDU_INS_RANDOM) {
                return PtyModule.cardFrame(1, request[4], Utils.mergerArrays(Arrays.copyOf(random, apdu[4]), new byte[]{(byte) 0x90, 0}));
            }
            // Erase DF always passes. External authenticate passes only when its data after the
            // 5-byte APDU header equals the cryptogram computed here. Anything else gets status 0
            // and 63 00.
            boolean passed = apdu[1] == Command.COMMAND_APDU_INS_ERASE_DF
                    || apdu[1] == Command.COMMAND_APDU_INS_EXTERNAL_AUTHENTICATE
                    && Arrays.equals(Arrays.copyOfRange(apdu, 5, apdu.length), expected);
            return PtyModule.cardFrame(passed ? 1 : 0, request[4], passed ? new byte[]{(byte) 0x90, 0} : new byte[]{0x63, 0});
        });
        mManager.getRandomNum((byte) 8, mCallback);
        String challenge = PtyModule.next(mResults);
        assertEquals("success 11223344556677889000", challenge);
        // substring(8) skips "success" and its space, and copying 8 bytes drops the trailing 90 00
        // status.
        byte[] encrypted = mManager.encryptRandomNum(Arrays.copyOf(Utils.hexString2ByteArray(challenge.substring(8)), 8), DES_KEY);
        mManager.externalAuthenticate((byte) 0, encrypted, mCallback);
        assertEquals("success 9000", PtyModule.next(mResults));
        assertEquals(Command.COMMAND_CODE_CPU_APDU_ISO14443_A, mModule.requests.get(1)[4]);

        mManager.eraseDF(mCallback);
        assertEquals("success 9000", PtyModule.next(mResults));
        // The length bytes 00 0A equal the frame size 11 less one, as in cardFrame.
        assertEquals("40000A005A800E000000DE", Utils.byteArray2HexString(mModule.requests.get(2)));
    }

    @Test
    public void sle4442ReadsDataFromAnOffset() {
        byte[] memory = new byte[256];
        for (int i = 0; i < memory.length; i++) {
            memory[i] = (byte) i;
        }
        // The module reads the offset from index 5 and the count from index 7; other commands get
        // no reply.
        mModule.answer(request -> request[4] == Command.COMMAND_CODE_READ_DATA_SLE4442
                ? PtyModule.cardFrame(1, request[4], Arrays.copyOfRange(memory, request[5], request[5] + request[7])) : null);
        mManager.readICData((byte) 0x20, new byte[]{0, 4}, mCallback);
        // Offset 0x20 with length 00 04 gives bytes 20 to 23, since each memory byte holds its own
        // address.
        assertEquals("success 20212223", PtyModule.next(mResults));
    }

    @Test
    public void writeQueuedWhileBytesArriveStillGoesOut() throws Exception {
        // The app's data callback is still busy with the module's bytes when a command is written,
        // and more bytes come meanwhile.
        CountDownLatch busy = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // The callback signals busy on its first bytes and then blocks until done is released.
        mManager.setDataCallback((buffer, size) -> {
            busy.countDown();
            try {
                done.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        mModule.answer(request -> PtyModule.cardFrame(1, request[4], new byte[]{0x01}));
        mModule.send(new byte[]{0x11});
        // Waits until the callback is holding the 0x11 byte before the command is issued.
        PtyModule.await(() -> busy.getCount() == 0);
        mManager.getVersionTypeA(mCallback);
        mModule.send(new byte[]{0x22});
        // For 200 ms the callback stays blocked while 0x22 is sent after the command; the reply
        // must still come once the callback is released.
        Thread.sleep(200);
        done.countDown();
        assertEquals("success 01", PtyModule.next(mResults));
    }

    @Test
    public void replyRules() {
        // A failure status reaches onFailure with the reply's data.
        mModule.answer(request -> PtyModule.cardFrame(0, request[4], new byte[]{0x6A, (byte) 0x82}));
        mManager.findCardTypeA(mCallback);
        // A second call while one waits is dropped.
        mManager.getVersionTypeA(mCallback);
        assertEquals("failure 6A82", PtyModule.next(mResults));
        PtyModule.pump(10);
        assertEquals(Collections.emptyList(), mResults);
        assertEquals(1, mModule.requests.size());
        assertArrayEquals(CommandFactory.createFindCardTypeACommand(), mModule.requests.get(0));

        // A reply whose check byte is wrong is not taken: the call times out.
        mModule.answer(request -> {
            byte[] reply = PtyModule.cardFrame(1, request[4], new byte[]{1, 2});
            // Flipping the lowest bit of the check byte leaves the rest of the frame intact.
            reply[reply.length - 1] ^= 0x01;
            return reply;
        });
        mManager.getVersionTypeA(mCallback);
        PtyModule.pump(10);
        assertEquals(Collections.emptyList(), mResults);
        // 3 s matches Config's default reply timeout.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("timeout", PtyModule.next(mResults));

        // No reply times out.
        mModule.answer(request -> null);
        mManager.findCardTypeB(mCallback);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("timeout", PtyModule.next(mResults));

        // A long reply (length 0x0195: a high byte, and a low byte over 127) passes the check.
        byte[] response = new byte[400];
        // 400 data bytes make a 406-byte frame whose length field is 405, 0x0195; its low byte
        // 0x95 is negative as a Java byte.
        Arrays.fill(response, (byte) 0x3C);
        mModule.answer(request -> PtyModule.cardFrame(1, request[4], response));
        mManager.psamSendApdu(new byte[]{0, (byte) 0xB0, 0, 0, 0}, mCallback);
        assertEquals("success " + Utils.byteArray2HexString(response), PtyModule.next(mResults));
    }
}
