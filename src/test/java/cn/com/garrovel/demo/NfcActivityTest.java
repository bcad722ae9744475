/*
 * Feeds NfcActivity Tag objects built on a dynamic INfcTag proxy. answer() serves the proxy's
 * calls, and connect() records which technology is active. transceive() then dispatches each raw
 * command by that technology to byte-array memories that the assertions inspect afterwards: MIFARE
 * blocks, vicinity blocks and logged NFC-B commands. discover() hands a tag to the adapter and
 * runs the main looper, and entries() reads back what the screen lists.
 */
package cn.com.garrovel.demo;

import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.com.garrovel.baselib.util.Utils;
import cn.com.garrovel.demo.card.nfc_read.ISO15693;
import cn.com.garrovel.demo.card.nfc_read.NdefMessageParser;
import cn.com.garrovel.demo.card.nfc_read.NfcActivity;
import cn.com.garrovel.demo.card.nfc_read.OperateType;
import cn.com.garrovel.demo.card.nfc_read.record.ParsedNdefRecord;
import cn.com.garrovel.demo.util.transform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The NFC screen, handed tags whose stand-in tag service plays a MIFARE Classic 1K card (sector
 * 15 keeps a key of its own), a MIFARE Ultralight, an NDEF tag, an NFC-B tag, a FeliCa tag or an
 * ISO 15693 tag of 28 blocks of 4 bytes. Android's own tag technology code runs against that
 * service, so one technology of a tag may be connected at a time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcActivityTest.AndroidTagTechnology.class)
public class NfcActivityTest {
    /**
     * Replaces the host's tag technology shadow, which keeps no connected technology on the tag.
     */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class AndroidTagTechnology {
    }

    /**
     * Read as a little-endian number, these bytes give the ID the screen shows: 04 11 22 33
     * becomes 0x33221104.
     */
    private static final byte[] UID = {0x04, 0x11, 0x22, 0x33};
    /**
     * 64 blocks of 16 bytes make 1024 bytes, or 16 sectors of 4 blocks, which matches the 1K sizes
     * the screen reports.
     */
    private final byte[][] mBlocks = new byte[64][16];
    private final List<Integer> mWritten = new ArrayList<>();
    /**
     * 28 blocks of 4 bytes, which matches the block count and size that the system-info reply
     * advertises.
     */
    private final byte[][] mVicinityBlocks = new byte[28][4];
    /**
     * A copy-on-write list, because it is filled during the screen's NFC-B read while the test
     * thread polls its size.
     */
    private final List<byte[]> mNfcBCommands = new CopyOnWriteArrayList<>();
    /**
     * volatile, because connect() and the later transceive calls can run on a thread other than
     * the one that set it.
     */
    private volatile int mConnected;
    /**
     * The status connect() returns. Zero lets it succeed, and the gone-tag test sets -1.
     */
    private int mConnectResult;
    private NfcActivity mActivity;

    @Before
    public void setUp() {
        // The NFC feature must be declared before setup, so the activity finds an adapter.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        mActivity = Robolectric.buildActivity(NfcActivity.class).setup().get();
        // A marker byte in block 4, so the sector-1 read shows non-zero data ("Block 4 :AB00...").
        mBlocks[4][0] = (byte) 0xAB;
    }

    private static TransceiveResult success(byte[] response) {
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, response);
    }

    private TransceiveResult vicinity(byte[] command) {
        // command[1] is the ISO 15693 command code: 0x2B get system information, 0x20 read single
        // block, 0x21 write single block.
        switch (command[1]) {
            case 0x2B:
                byte[] info = new byte[15];
                // Bytes 12 and 13 of the system-info reply hold the block count minus one and the
                // block size minus one: 27 gives 28 blocks, 3 gives 4 bytes.
                info[12] = 27;
                info[13] = 3;
                return success(info);
            case 0x20:
                // In addressed commands the 8-byte UID takes bytes 2 to 9, so the block number
                // sits at index 10. A zero status byte precedes the data.
                return success(Utils.mergerArrays(new byte[1], mVicinityBlocks[command[10]]));
            case 0x21:
                // Write data follows the block number at bytes 11 to 14, and only the addressed
                // block changes.
                mVicinityBlocks[command[10]] = Arrays.copyOfRange(command, 11, 15);
                return success(new byte[1]);
            default:
                return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
        }
    }

    private TransceiveResult transceive(byte[] command) {
        // Dispatch follows the technology last connected, since a tag has only one connected
        // technology at a time.
        if (mConnected == TagTechnology.NFC_V) {
            return vicinity(command);
        } else if (mConnected == TagTechnology.NFC_B) {
            // Every NFC-B command is logged and answered with the single byte 0x50, and the test
            // counts them.
            mNfcBCommands.add(command);
            return success(new byte[]{0x50});
        } else if (mConnected == TagTechnology.NFC_F) {
            // Read Without Encryption is answered only when it carries this tag's IDm.
            return command[1] == 0x06 && Arrays.equals(Arrays.copyOfRange(command, 2, 2 + UID.length), UID)
                    ? success(new byte[]{0x08, 0x07, 0x04, 0x11, 0x22, 0x33, 0, 0})
                    : new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
        }
        // MIFARE commands: 0x60 authenticates with key A, 0x30 reads a 16-byte block and 0xA0
        // writes one. The block number is at byte 1.
        int block = command[1] & 0xFF;
        switch (command[0]) {
            case 0x60:
                // Key A sits at bytes 6 to 11, after the command, the block and the four UID
                // bytes. Sector 15 (blocks 60 to 63) always fails, so the default key opens every
                // other sector. For example, block 4 is in sector 1.
                boolean opens = block / 4 != 15 && Arrays.equals(Arrays.copyOfRange(command, 6, 12), MifareClassic.KEY_DEFAULT);
                return new TransceiveResult(opens ? TransceiveResult.RESULT_SUCCESS : TransceiveResult.RESULT_FAILURE, new byte[0]);
            case 0x30:
                // The stored array itself is returned, with no copy.
                return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, mBlocks[block]);
            case (byte) 0xA0:
                // The written data is taken from bytes 2 to 17, and the block is logged so the
                // test can check which blocks were written.
                mBlocks[block] = Arrays.copyOfRange(command, 2, 18);
                mWritten.add(block);
                return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[0]);
            default:
                return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
        }
    }

    private Object answer(Method method, Object[] args, NdefMessage ndef) {
        switch (method.getName()) {
            case "connect":
                // args[1] is the technology being connected, and it routes every later transceive.
                mConnected = (int) args[1];
                return mConnectResult;
            case "isPresent":
            case "isTagUpToDate":
                return true;
            case "isNdef":
                return ndef != null;
            case "ndefRead":
                return ndef;
            case "getMaxTransceiveLength":
                return 253;
            case "transceive":
                return transceive((byte[]) args[1]);
            default:
                // Calls the test does not model answer false, 0 or null by return type.
                return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
        }
    }

    private Tag tag(NdefMessage ndef, int... techs) {
        // The proxy routes every service call through answer(), so Android's tech classes run
        // their own code against it.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[]{INfcTag.class}, (proxy, method, args) -> answer(method, args, ndef));
        Bundle[] extras = new Bundle[techs.length];
        for (int i = 0; i < techs.length; i++) {
            extras[i] = new Bundle();
            // The SAK 0x08 and ATQA extras are what Android's MIFARE Classic code reads to report
            // a 1K Classic.
            if (techs[i] == TagTechnology.NFC_A) {
                extras[i].putShort("sak", (short) 0x08);
                extras[i].putByteArray("atqa", new byte[]{0x04, 0x00});
            } else if (techs[i] == TagTechnology.NDEF) {
                // Android's Ndef class reads the cached message and its limits from these extras.
                extras[i].putParcelable("ndefmsg", ndef);
                extras[i].putInt("ndefmaxlength", 144);
                extras[i].putInt("ndefcardstate", 2);
                extras[i].putInt("ndeftype", 2);
            }
        }
        // The UID, the techs and their extras stay paired by index, so each tech in techs gets the
        // matching Bundle.
        return new Tag(UID, techs, extras, 1, 0, service);
    }

    private Tag mifareTag() {
        return tag(null, TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC);
    }

    private void discover(Tag tag) {
        // The dispatch goes through the adapter's shadow, as an NFC discovery would.
        shadowOf(NfcAdapter.getDefaultAdapter(mActivity)).dispatchTagDiscovered(tag);
        // Idling the main looper runs the UI work the discovery posted, so entries() sees the
        // result.
        ShadowLooper.idleMainLooper();
    }

    private List<String> entries() {
        LinearLayout list = mActivity.findViewById(R.id.list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows that are not TextViews are reported as "divider", so the list can be compared
            // as plain strings.
            texts.add(list.getChildAt(i) instanceof TextView ? ((TextView) list.getChildAt(i)).getText().toString() : "divider");
        }
        return texts;
    }

    @Test
    public void discoveredTagsShowNewestOnly() {
        discover(mifareTag());
        List<String> shown = entries();
        // The four entries are the data row, the tag info, a divider and the prompt, so an earlier
        // tag is never kept.
        assertEquals(4, shown.size());
        assertTrue(shown.get(0).startsWith("Data: "));
        String info = shown.get(1);
        assertTrue(info, info.startsWith("ID: " + 0x33221104L + "\nType:  NfcA, MifareClassic, "));
        assertTrue(info, info.contains("Mifare Classic type: Classic\nMifare size: 1024 bytes\nMifare sectors: 16\nMifare blocks: 64\n"));
        // The sector-1 read shows block 4 as 16 hex bytes: the AB marker and then 15 zero bytes.
        assertTrue(info, info.contains("Sector 1:Authenticate Success.\nBlock 4 :AB" + "00".repeat(15) + "\n"));
        assertTrue(info, info.contains("Sector 15:Authenticate Failed\n"));
        assertEquals(Arrays.asList("divider", "Hold a tag to the reader"), shown.subList(2, 4));

        // A second tag replaces the first: still four entries, and the new info has no MIFARE
        // lines.
        discover(tag(new NdefMessage(transform.createTextRecord("hello")), TagTechnology.NFC_A, TagTechnology.NDEF));
        shown = entries();
        assertEquals(4, shown.size());
        assertTrue(shown.get(1), shown.get(1).contains("\nText: hello\n"));
        assertTrue(shown.get(1), !shown.get(1).contains("Mifare"));
    }

    @Test
    public void ultralightTagShowsItsPagesAndNdefText() {
        discover(tag(new NdefMessage(transform.createTextRecord("hello")),
                TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT, TagTechnology.NDEF));
        String info = entries().get(1);
        assertTrue(info, info.contains("\npage[15]"));
        assertTrue(info, info.contains("\nText: hello\n"));
    }

    @Test
    public void nfcBAndFelicaTagsAreRead() throws Exception {
        discover(tag(null, TagTechnology.NFC_B));
        // Polls at most 100 times 20 ms, so about two seconds, for the seven NFC-B commands to
        // arrive.
        for (int i = 0; i < 100 && mNfcBCommands.size() < 7; i++) {
            Thread.sleep(20);
        }
        assertEquals(7, mNfcBCommands.size());

        discover(tag(null, TagTechnology.NFC_F));
        assertTrue(entries().get(1), entries().get(1).contains("NfcF, 0807041122330000"));
    }

    @Test
    public void tagGoneBeforeConnectStillShows() {
        // The tag service's I/O error: connect() throws an IOException without a message.
        mConnectResult = -1;
        // The NFC-V connect fails, yet the tag's ID must still be listed.
        discover(tag(null, TagTechnology.NFC_V));
        assertTrue(entries().get(1), entries().get(1).startsWith("ID: "));
        // Reading an NfcA tag whose connect fails must return without an exception escaping.
        OperateType.readNfcATag(new StringBuilder(), tag(null, TagTechnology.NFC_A));
    }

    @Test
    public void iso15693ReadsEveryBlockAndWritesTheOneAsked() throws Exception {
        // The NfcV technology is connected directly, without the screen, so ISO15693 is tested on
        // its own.
        NfcV nfcV = NfcV.get(tag(null, TagTechnology.NFC_V));
        nfcV.connect();
        ISO15693 vicinity = new ISO15693(nfcV);
        // Writing block 5 must succeed and change only that block.
        assertTrue(vicinity.writeBlock(5, new byte[]{1, 2, 3, 4}));
        // Block 2 stays all zeroes after the block-5 write.
        assertArrayEquals(new byte[4], mVicinityBlocks[2]);
        // The block count comes from the system-info reply, so the read ends at block[27].
        String blocks = vicinity.readBlocks(0, vicinity.getBlockNumber());
        assertTrue(blocks, blocks.contains("\nblock[05]01020304\n") && blocks.endsWith("\nblock[27]00000000"));
    }

    private void write(String data, String sector, String block) {
        ((EditText) mActivity.findViewById(R.id.etData)).setText(data);
        ((EditText) mActivity.findViewById(R.id.etSector)).setText(sector);
        ((EditText) mActivity.findViewById(R.id.etBlock)).setText(block);
        // The write button reads all three fields, so each call sets every field first.
        mActivity.findViewById(R.id.button2).performClick();
    }

    @Test
    public void writesABlockWithKeyA() throws Exception {
        discover(mifareTag());
        write("0123456789ABCDEF", "1", "5");
        // The "writing ..." toast shows at once, and the write finishes later.
        assertEquals("writing ...", ShadowToast.getTextOfLatestToast());
        // The loop idles the looper for up to about two seconds until the toast changes from
        // "writing ...".
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast().equals("writing ..."); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Completed", ShadowToast.getTextOfLatestToast());
        // Only block 5 was written, and it holds the 16 ASCII bytes given.
        assertEquals(Arrays.asList(5), mWritten);
        assertArrayEquals("0123456789ABCDEF".getBytes(), mBlocks[5]);
    }

    @Test
    public void writeChecksItsInput() {
        discover(mifareTag());
        // Data that is not 16 characters long is refused before any tag I/O.
        write("short", "1", "5");
        assertEquals("length must be 16,Current length is5", ShadowToast.getTextOfLatestToast());
        write("0123456789ABCDEF", "", "5");
        assertEquals("Sector is null", ShadowToast.getTextOfLatestToast());
        write("0123456789ABCDEF", "1", "");
        assertEquals("Block is null", ShadowToast.getTextOfLatestToast());
        // None of the three refused inputs reached the tag.
        assertEquals(0, mWritten.size());
    }

    @Test
    public void parserRecordKinds() throws Exception {
        // The parsed records are a text record, a URI, a smart poster holding text and a URI, and
        // a MIME record.
        NdefRecord uri = NdefRecord.createUri("https://example.com/a");
        NdefRecord poster = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, new byte[0],
                new NdefMessage(transform.createTextRecord("Example"), uri).toByteArray());
        // The é checks that text records round-trip non-ASCII characters.
        NdefMessage message = new NdefMessage(transform.createTextRecord("héllo"), uri, poster,
                NdefRecord.createMime("text/plain", "other".getBytes()));
        List<String> texts = new ArrayList<>();
        LinearLayout parent = mActivity.findViewById(R.id.list);
        for (ParsedNdefRecord record : NdefMessageParser.parse(message)) {
            texts.add(((TextView) record.getView(mActivity, LayoutInflater.from(mActivity), parent, 0)).getText().toString());
        }
        // Each record renders as one TextView, and the poster renders its title and URI on two
        // lines.
        assertEquals(Arrays.asList("héllo", "https://example.com/a", "Example\nhttps://example.com/a", "other"), texts);
    }
}
