/*
 * Runs IDCardManager against a card module played on a pty, which picks each reply from the
 * command in request bytes 7 and 8. Every callback, whether a card, a failure message or
 * "timeout", lands in one shared list that the tests read back with PtyModule.next. setUp must
 * start the manager before any read. tearDown closes the manager before the module behind it.
 */
package cn.com.garrovel.idcardlib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import cn.com.garrovel.PtyModule;
import cn.com.garrovel.baselib.serialport.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * IDCardManager against the ID card module played on a pty.
 */
@RunWith(RobolectricTestRunner.class)
public class IDCardManagerTest {
    /**
     * Fixed-width card text: name 15 chars, sex code "1", nation code "13", birthday, address 35,
     * 18-digit number, authority 15, then the two validity dates, 110 chars in all.
     */
    private static final String TEXT = pad("张三", 15) + "1" + "13" + "19900101" + pad("北京市东城区景山前街4号", 35)
            + "110101199001011234" + pad("北京市公安局东城分局", 15) + "20200101" + "20400101";
    /**
     * Synchronized so the callbacks and the test thread can share it without further locking.
     */
    private final List<Object> mResults = Collections.synchronizedList(new ArrayList<>());
    private PtyModule mModule;
    private IDCardManager mManager;

    private static String pad(String text, int length) {
        return String.format("%-" + length + "s", text);
    }

    /**
     * A reply of the given length with status at index 9.
     */
    private static byte[] reply(int length, int status) {
        // Every byte but the status stays zero.
        byte[] reply = new byte[length];
        reply[9] = (byte) status;
        return reply;
    }

    private static final Function<byte[], byte[]> CARD = request -> {
        // Command as a big-endian pair: 0x2001 is answered with a 15-byte reply with status 0x9F,
        // and 0x2002 with 19 bytes and 0x90. Anything else gets the 1295-byte read reply.
        switch (request[7] << 8 | request[8]) {
            case 0x2001:
                return reply(15, 0x9F);
            case 0x2002:
                return reply(19, 0x90);
            default:
                byte[] read = reply(1295, 0x90);
                // 128 chars in UTF-16LE make 256 bytes, copied at offset 14. The zero bytes after
                // them go to the photo decoder.
                byte[] text = pad(TEXT, 128).getBytes(StandardCharsets.UTF_16LE);
                System.arraycopy(text, 0, read, 14, text.length);
                return read;
        }
    };

    @Before
    public void setUp() throws Exception {
        mModule = new PtyModule(CARD);
        mManager = new IDCardManager(new Config(mModule.path(), 115200), new IDCardOperation.IDCardCallback() {
            @Override
            public void onSuccess(IDCard idCard) {
                mResults.add(idCard);
            }

            @Override
            public void onFailure(String msg) {
                mResults.add(msg);
            }

            @Override
            public void onTimeout() {
                mResults.add("timeout");
            }
        });
        // Every test needs the port open, so a false return stops the test here.
        assertTrue(mManager.initStart());
    }

    @After
    public void tearDown() throws Exception {
        mManager.close();
        mModule.close();
    }

    @Test
    public void readsACard() {
        mManager.readIDCard();
        IDCard card = (IDCard) PtyModule.next(mResults);
        assertEquals("张三", card.getName().trim());
        // Sex code "1" must decode to 男 and nation code 13 to 瑶.
        assertEquals("男", card.getSex());
        assertEquals("瑶", card.getNationality());
        assertEquals("19900101", card.getBirthday());
        assertEquals("北京市东城区景山前街4号", card.getAddress().trim());
        assertEquals("110101199001011234", card.getIdNumber());
        assertEquals("北京市公安局东城分局", card.getAuthority().trim());
        assertEquals("20200101", card.getValidFrom());
        assertEquals("20400101", card.getValidTo());
        // The placeholder photo is 102 x 126.
        assertEquals(102, card.getPhoto().getWidth());
        assertEquals(126, card.getPhoto().getHeight());
        // One request each for find, select and read.
        assertEquals(3, mModule.requests.size());
    }

    @Test
    public void autoReadReadsUntilStopped() {
        mManager.startAutoReadIDCard();
        assertTrue(PtyModule.next(mResults) instanceof IDCard);
        assertTrue(PtyModule.next(mResults) instanceof IDCard);
        mManager.stopAutoReadIDCard();
        // The round in flight finishes; none follows.
        PtyModule.pump(50);
        // Requests counted after the round in flight has had time to end; a second pump must add
        // none.
        int requests = mModule.requests.size();
        PtyModule.pump(50);
        assertEquals(requests, mModule.requests.size());
    }

    @Test
    public void findFailureAndTimeout() {
        // Status 0x80 on the find reply must end the read at that step.
        mModule.answer(request -> reply(15, 0x80));
        mManager.readIDCard();
        assertEquals("find card failure", PtyModule.next(mResults));
        // A null answer leaves requests unanswered, so the timeout fires once the main looper
        // idles 3 s.
        mModule.answer(request -> null);
        mManager.readIDCard();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("timeout", PtyModule.next(mResults));
    }

    @Test
    public void selectAndReadFailures() {
        // Byte 8 of 0x02 marks the select command; the other commands still get normal replies.
        mModule.answer(request -> request[8] == 0x02 ? reply(19, 0x80) : CARD.apply(request));
        mManager.readIDCard();
        assertEquals("select card failure", PtyModule.next(mResults));
        // 0x30 in byte 7 marks the read command; a reply shorter than 1295 bytes fails, and its
        // length appears in the message.
        mModule.answer(request -> request[7] == 0x30 ? reply(1000, 0x90) : CARD.apply(request));
        mManager.readIDCard();
        assertEquals("read card failure,length:1000", PtyModule.next(mResults));
    }

    @Test
    public void nationalityCodes() {
        // Codes 0 and 57 both map to the empty name.
        String[] names = {"", "汉", "瑶", "鄂伦春", "基诺", "", "其他", "外国血统中国籍人士"};
        int[] codes = {0, 1, 13, 52, 56, 57, 97, 98};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(names[i], NationDeal.decodeNation(codes[i]));
        }
    }
}
