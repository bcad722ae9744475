/*
 * Checks MagneticManager against a serial module run on a pty, whose answer function builds each
 * reply from the request's command byte. Replies are framed by reply() as 0x02, payload and a
 * check byte, and trackReply() prefixes the payload length. The manager's command callbacks and
 * its swipe callback both append strings to one shared result list. Each test takes those strings
 * in order and then checks the raw request frames the module recorded. setUp must start the
 * manager before any test runs, and tearDown closes the manager before the module.
 */
package cn.com.garrovel.cardlib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.com.garrovel.PtyModule;
import cn.com.garrovel.baselib.serialport.Config;
import cn.com.garrovel.baselib.util.Utils;
import cn.com.garrovel.cardlib.contact.magnetic.MagneticCallback;
import cn.com.garrovel.cardlib.contact.magnetic.MagneticManager;
import cn.com.garrovel.cardlib.contact.magnetic.MagneticUtils;
import cn.com.garrovel.cardlib.contact.magnetic.Parameter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * MagneticManager against the magnetic stripe module played on a pty.
 */
@RunWith(RobolectricTestRunner.class)
public class MagneticManagerTest {
    /**
     * Three tagged tracks, each a tag byte, a length and that many bytes; the swipe test shows
     * them arriving as track1 "B1234", track2 "12=3" and track3 "99".
     */
    private static final byte[] TRACKS = bytes(0x73, 5, 'B', '1', '2', '3', '4', 0x41, 4, '1', '2', '=', '3', 0x7E, 2, '9', '9');
    /**
     * Synchronized because the callbacks append to it while the test thread takes entries from it
     * through PtyModule.next or remove(0).
     */
    private final List<String> mResults = Collections.synchronizedList(new ArrayList<>());
    private final MagneticCallback mSwipes = new MagneticCallback() {
        @Override
        public void onSuccess(byte[] track1, byte[] track2, byte[] track3) {
            // A null track prints as "null", so "null|12|null" tells an absent track apart from an
            // empty string.
            mResults.add(text(track1) + "|" + text(track2) + "|" + text(track3));
        }

        @Override
        public void onFailure(byte[] errorInfo) {
            // The failure bytes are kept as hex, so a test can compare them with the exact frame
            // it answered with.
            mResults.add("failure " + Utils.byteArray2HexString(errorInfo));
        }
    };
    private PtyModule mModule;
    private MagneticManager mManager;

    private static String text(byte[] track) {
        return track == null ? "null" : new String(track);
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * A module reply: head, payload and the LRC of the two.
     */
    private static byte[] reply(byte[] payload) {
        // The trailing zero reserves the slot for the check byte, which the next line computes
        // over the frame.
        byte[] frame = Utils.mergerArrays(Utils.mergerArrays(new byte[]{0x02}, payload), (byte) 0);
        frame[frame.length - 1] = MagneticUtils.calculateLRC(frame);
        return frame;
    }

    private static byte[] trackReply(byte[] tracks) {
        // A single length byte caps the track block at 255 bytes; the cast would wrap anything
        // longer.
        return reply(Utils.mergerArrays(new byte[]{(byte) tracks.length}, tracks));
    }

    @Before
    public void setUp() throws Exception {
        // request[1] is the command byte after the leading 0x1B. The track-read command gets the
        // TRACKS frame, and every other command gets its own byte echoed, followed by "OK".
        mModule = new PtyModule(request -> request[1] == Command.COMMAND_MAGNETIC_GET_MAGNETIC_ENCRYPT_DATA
                ? trackReply(TRACKS) : reply(new byte[]{request[1], 'O', 'K'}));
        mManager = new MagneticManager(new Config(mModule.path(), 9600), mSwipes);
        // The tests need the port open before any command or swipe, so a failed start stops them
        // here.
        assertTrue(mManager.initStart());
    }

    @After
    public void tearDown() throws Exception {
        mManager.close();
        mModule.close();
    }

    @Test
    public void commandsSendTheirFramesAndBringReplies() {
        Operation.Callback callback = new Operation.Callback() {
            @Override
            public void onSuccess(byte[] result) {
                mResults.add(Utils.byteArray2HexString(result));
            }

            @Override
            public void onFailure(byte[] result) {
                mResults.add("failure");
            }

            @Override
            public void onTimeout() {
                mResults.add("timeout");
            }
        };
        mManager.getVersionMagnetic(callback);
        // The callback receives the whole reply frame, head and check byte included, not only the
        // payload.
        assertEquals(Utils.byteArray2HexString(reply(bytes(0x56, 'O', 'K'))), PtyModule.next(mResults));
        mManager.setParameter(Parameter.BAUDRATE_9600, callback);
        assertEquals(Utils.byteArray2HexString(reply(bytes(0x42, 'O', 'K'))), PtyModule.next(mResults));
        mManager.reset(callback);
        assertEquals(Utils.byteArray2HexString(reply(bytes(0x52, 'O', 'K'))), PtyModule.next(mResults));
        // Each request is 0x1B, the command, any parameter, 0x0D 0x0A and then the XOR of every
        // earlier byte. For example, 1B^56=4D, 4D^0D=40 and 40^0A=4A.
        assertArrayEquals(bytes(0x1B, 0x56, 0x0D, 0x0A, 0x4A), mModule.requests.get(0));
        // The 9600 baud parameter travels as the single byte 0x04: 1B^42^04^0D^0A gives 0x5A.
        assertArrayEquals(bytes(0x1B, 0x42, 0x04, 0x0D, 0x0A, 0x5A), mModule.requests.get(1));
        assertArrayEquals(bytes(0x1B, 0x52, 0x0D, 0x0A, 0x4E), mModule.requests.get(2));

        // Closed while a command awaits its reply, the module takes commands again once started.
        mModule.answer(request -> null);
        // With the module silent, this reset waits for a reply that never comes, and the manager
        // is closed during that wait.
        mManager.reset(callback);
        mManager.close();
        // A fresh initStart after that close must succeed, and the next reset must get its echoed
        // reply.
        assertTrue(mManager.initStart());
        mModule.answer(request -> reply(new byte[]{request[1], 'O', 'K'}));
        mManager.reset(callback);
        assertEquals(Utils.byteArray2HexString(reply(bytes(0x52, 'O', 'K'))), PtyModule.next(mResults));
    }

    @Test
    public void swipeBringsItsTracks() throws Exception {
        // The module's unprompted 0xAA 0x01 swipe notice makes the manager send its track-read
        // command and parse the answer.
        mModule.send(bytes(0xAA, 0x01));
        assertEquals("B1234|12=3|99", PtyModule.next(mResults));
        // The track-read command is the first and only request, framed like the others with its
        // XOR check.
        assertArrayEquals(bytes(0x1B, 0x46, 0x0D, 0x0A, 0x1B ^ 0x46 ^ 0x0D ^ 0x0A), mModule.requests.get(0));
    }

    @Test
    public void swipeBranchesAndTrackParsing() throws Exception {
        // The module's swipe error.
        mModule.send(bytes(0x55, 0x01));
        // A 0x55 0x01 notice goes straight to onFailure with those two bytes, and no track read
        // follows.
        assertEquals("failure 5501", PtyModule.next(mResults));
        // A track reply with a wrong check byte, and the module's error reply (0x03 0x55).
        byte[] badCheck = trackReply(TRACKS);
        // Flipping the lowest bit makes the check byte disagree with the rest of the frame.
        badCheck[badCheck.length - 1] ^= 0x01;
        // Both answers must surface whole through onFailure: the frame with a bad check byte and
        // the module's 0x03 0x55 error reply.
        for (byte[] answer : new byte[][]{badCheck, bytes(0x02, 0x03, 0x55, 0x54)}) {
            mModule.answer(request -> answer);
            mModule.send(bytes(0xAA, 0x01));
            assertEquals("failure " + Utils.byteArray2HexString(answer), PtyModule.next(mResults));
        }

        // An empty track is null (its zero length is followed by one filler byte); an absent one
        // too.
        mManager.onSuccess(trackReply(bytes(0x73, 0, 0, 0x41, 2, '1', '2')));
        // The first track has length 0 and a filler byte, and the third tag never appears, so both
        // come out null.
        assertEquals("null|12|null", mResults.remove(0));
        // A track longer than the reply holds, or a reply shorter than its length, fails.
        mManager.onSuccess(trackReply(bytes(0x73, 9, 'B', '1')));
        // The length 9 claims more bytes than the two that follow it.
        assertTrue(mResults.remove(0).startsWith("failure"));
        // The frame's own length byte (9) exceeds what the frame holds, and the raw bytes come
        // back in the failure.
        mManager.onSuccess(bytes(0x02, 9, 0x73, 1, 'B', 0));
        assertEquals("failure 020973014200", mResults.remove(0));
    }
}
