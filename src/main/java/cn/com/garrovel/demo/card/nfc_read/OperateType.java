/*
 * Static helpers that read or write Android NFC tags, one method per tag technology (NfcV, NfcA,
 * NfcB, IsoDep, NfcF, MifareClassic, MifareUltralight, Ndef). Most readers take a caller-supplied
 * StringBuilder, open the matching technology for the Tag, exchange or read data, append a text or
 * hex dump, close the connection and return the same builder. On an IOException they log it and
 * close the connection if it is still open. The NfcB path differs: it stores the connected
 * technology in a static field and leaves it open for CommandAsyncTask, which runs a command
 * sequence on a background thread and closes it. readWithoutEncryption builds the FeliCa packet
 * that readNfcFTag sends, and parseTextRecord decodes the NDEF Text records that readNdef reads.
 */
package cn.com.garrovel.demo.card.nfc_read;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.util.Log;

import cn.com.garrovel.baselib.util.Utils;
import cn.com.garrovel.demo.util.HexDump;
import cn.com.garrovel.demo.util.transform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Every member except writeNdefTag is static, so writing NDEF needs an instance while every other
 * call goes through the class.
 */
public class OperateType {

    /**
     * NFC-V
     *
     * @param result
     * @param tag
     * @return
     */
    public static StringBuilder readNfcVTag(StringBuilder result, Tag tag) {
        // Get an instance of NfcV for the detected TAG
        NfcV nfcvTag = NfcV.get(tag);
        // NfcV.get returns null for a tag without NfcV support, and in that case result comes back
        // unchanged.
        if (nfcvTag != null) {
            try {
                nfcvTag.connect();
                if (nfcvTag.isConnected()) {

                    // For an 8-byte UID the copy at offset 2 fills indexes 2 through 9 and leaves
                    // index 10 (first block 0) and index 11 (block count 3) as they are.
                    byte[] tagUid = tag.getId();
                    byte[] cmd = new byte[]{
                            (byte) 0x22, // flags
                            (byte) 0x23, // read multiple blocks
                            (byte) 0x00, // tagUid goes here (8 bytes).
                            (byte) 0x00,
                            (byte) 0x00,
                            (byte) 0x00,
                            (byte) 0x00,
                            (byte) 0x00,
                            (byte) 0x00,
                            (byte) 0x00,
                            (byte) 0x00, // block number
                            (byte) 0x03, // Number of blocks
                    };
                    System.arraycopy(tagUid, 0, cmd, 2, tagUid.length);
                    byte[] response = nfcvTag
                            .transceive(cmd);

                    // The response is already in memory, so the connection is closed before it is
                    // inspected.
                    nfcvTag.close();

                    if (response != null) {
                        // The whole response, including any leading status byte, is decoded as
                        // UTF-8, and bytes that are not valid UTF-8 become replacement characters
                        // in the output.
                        result.append(new String(response, Charset.forName("utf-8")));
                    }
                }
            } catch (IOException e) {
                // On failure nothing is appended, and the tag is closed only if the connection is
                // still open.
                Log.i("***", "readNfcVTag: " + e.getMessage());
                try {
                    if (nfcvTag.isConnected()) {
                        nfcvTag.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * NFC-A
     *
     * @param result
     * @param tag
     * @return
     */
    public static StringBuilder readNfcATag(StringBuilder result, Tag tag) {
        // Get an instance of NfcA for the detected TAG
        NfcA nfcATag = NfcA.get(tag);

        try {
            nfcATag.connect();
            if (nfcATag.isConnected()) {
                Log.i("***", "readNfcATag:connect success ");

                byte[] cmd = {};
                byte[] response = nfcATag.transceive(cmd);
                nfcATag.close();
            }
        } catch (Exception e) {
            // The catch takes any Exception, so runtime errors from connect or transceive also
            // lead to the log and the close attempt.
            try {
                Log.i("***", "error: " + e.getMessage());
                e.printStackTrace();
                nfcATag.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Shared between readNfcBTag, which sets and connects it, and CommandAsyncTask, which reads it
     * when it runs, so the task uses whichever tag was stored most recently.
     */
    public static NfcB nfcB;

    /**
     * NFC-B
     *
     * @param result
     * @param tag
     * @return
     */

    public static StringBuilder readNfcBTag(StringBuilder result, Tag tag) {
        // Get an instance of NfcB for the detected TAG
        nfcB = NfcB.get(tag);

        try {
            nfcB.connect();
            if (nfcB.isConnected()) {
                Log.i("***", "readNfcBTag:connect success ");
                // The connection stays open here because the background task needs it. The task
                // closes it after its last command, and its output goes only to the log.
                new CommandAsyncTask().execute();
            } else {
                nfcB.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Callers receive null here rather than the builder, so they must handle a null return.
        return null;
    }

    /**
     * ISO-DEP
     *
     * @param result
     * @param tag
     * @return
     */
    public static StringBuilder ReadIsoDepTag(StringBuilder result, Tag tag) {
        // Get an instance of IsoDep for the detected TAG
        IsoDep isoDepTag = IsoDep.get(tag);
        try {
            isoDepTag.connect();

            if (isoDepTag.isConnected()) {

                byte[] response = isoDepTag.transceive(new byte[]{});
                if (response != null) {
                    // The response is shown as hex on its own line, with newlines before and after
                    // it.
                    result.append("\n" + Utils.byteArray2HexString(response) + "\n");
                }
            }
            // The tag is closed whether or not isConnected reported true.
            isoDepTag.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // The null check covers IsoDep.get returning null for a tag that lacks IsoDep
                // support.
                if (isoDepTag != null && isoDepTag.isConnected()) {
                    isoDepTag.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return result;
    }

    /**
     * NFC-F （felica）
     *
     * @param result
     * @param tag
     * @return
     */
    public static StringBuilder readNfcFTag(StringBuilder result, Tag tag) {
        // Get an instance of NfcF for the detected TAG
        NfcF nfcF = NfcF.get(tag);
        try {
            nfcF.connect();

            // The tag id is used as the IDm and 10 blocks are requested, so with an 8-byte IDm the
            // packet is 34 bytes long. The hex response is appended without separators.
            result.append(Utils.byteArray2HexString(nfcF.transceive(readWithoutEncryption(tag.getId(), 10))));

            nfcF.close();
        } catch (Exception e) {
            // Any failure is only logged, so result keeps whatever was appended before the
            // exception.
            Log.e("***", e.getMessage(), e);
        }

        return result;
    }

    /**
     * mifare classic
     *
     * @param result
     * @param tag
     * @return
     */
    public static StringBuilder readMifareClassicTag(StringBuilder result, Tag tag) {

        result.append('\n');
        final MifareClassic classic = MifareClassic.get(tag);
        // If connect fails, the caller gets result with only the leading newline added.
        try {
            classic.connect();

        } catch (IOException e) {
            e.printStackTrace();
            return result;
        }
        String type = "Unknown";
        // TYPE_PRO maps to an empty string, and any type not listed keeps the text "Unknown".
        switch (classic.getType()) {
            case MifareClassic.TYPE_CLASSIC:
                type = "Classic";
                break;
            case MifareClassic.TYPE_PLUS:
                type = "Plus";
                break;
            case MifareClassic.TYPE_PRO:
                type = "";
                break;
        }
        result.append("Mifare Classic type: ");
        result.append(type);
        result.append('\n');

        result.append("Mifare size: ");
        result.append(classic.getSize() + " bytes");
        result.append('\n');


        result.append("Mifare sectors: ");
        result.append(classic.getSectorCount());
        result.append('\n');

        result.append("Mifare blocks: ");
        result.append(classic.getBlockCount());
        result.append('\n');


        // Each sector is tried with key A set to MifareClassic.KEY_DEFAULT. A sector that rejects
        // it is reported as failed and none of its blocks are read.
        for (int j = 0; j < classic.getSectorCount(); j++) {
            try {
                if (classic.authenticateSectorWithKeyA(j, MifareClassic.KEY_DEFAULT)) {
                    result.append("Sector " + j + ":Authenticate Success.\n");
                    int bCount;
                    int bIndex;
                    // bIndex starts at the sector's first absolute block and advances once per
                    // block. For example, on a card whose sector 2 has 4 blocks it reads blocks 8,
                    // 9, 10 and 11.
                    bCount = classic.getBlockCountInSector(j);
                    bIndex = classic.sectorToBlock(j);
                    for (int i = 0; i < bCount; i++) {
                        byte[] data = classic.readBlock(bIndex);
                        result.append("Block " + bIndex + " :" + transform.bytesToHexString(data).toUpperCase() + "\n");
                        bIndex++;
                    }
                } else {
                    result.append("Sector " + j + ":Authenticate Failed\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // The tag is closed only once, after all sectors, and only if it is still connected.
            if (classic.isConnected()) {
                classic.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * MIFARE Ultralight
     *
     * @param result
     * @param tag
     * @return
     */
    public static StringBuilder readMifareUltralightTag(StringBuilder result, Tag tag) {

        MifareUltralight mifareUltralight = MifareUltralight.get(tag);
        try {
            String type = "Unknown";
            // Any type other than the two listed is shown as "Unknown".
            switch (mifareUltralight.getType()) {
                case MifareUltralight.TYPE_ULTRALIGHT:
                    type = "Ultralight";
                    break;
                case MifareUltralight.TYPE_ULTRALIGHT_C:
                    type = "Ultralight C";
                    break;
            }

            result.append("Mifare Ultralight type:" + type + "\n");
            // The pages are read only when this code opens the connection itself. If the tag is
            // already connected, only the type line is appended.
            if (!mifareUltralight.isConnected()) {
                mifareUltralight.connect();
                byte[] bytes;
                // readPages returns four pages (16 bytes) starting at page i, so successive
                // iterations overlap. Page 0 covers pages 0 to 3, page 1 covers pages 1 to 4, and
                // so on up to page 15.
                for (int i = 0; i < 16; i++) {
                    bytes = mifareUltralight.readPages(i);
                    // Indexes below 10 get a leading zero so the labels line up, for example
                    // page[03] next to page[12].
                    if (i < 10) {
                        result.append("\npage[" + "0" + i + "]" + HexDump.dumpHex(bytes));
                    } else {
                        result.append("\npage[" + i + "]" + HexDump.dumpHex(bytes));
                    }
                }
                mifareUltralight.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (mifareUltralight.isConnected()) {
                    mifareUltralight.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Builds the packet from the IDm and the block count pss, with no I/O. Its length is 6 +
     * IDm.length + 2 × pss bytes.
     */
    public static byte[] readWithoutEncryption(byte[] IDm, int pss) throws IOException {
        // FeliCa Read Without Encryption command packet:
        // length (1), command code 0x06 (1), IDm, number of services (1),
        // service code list (2 per service, little endian), number of blocks (1),
        // block list (2 bytes per element)
        ByteArrayOutputStream bo = new ByteArrayOutputStream(100);

        // First byte: placeholder for length of message
        bo.write(0);

        // Felica Read Without Encryption command
        bo.write(0x06);

        // IDm from tag
        bo.write(IDm);

        // Number of services
        bo.write(1);

        // Service code 0x090f, little endian
        bo.write(0x0f);
        // The service code 0x090f goes out low byte first, as the little-endian field requires.
        bo.write(0x09);

        // Number of blocks to read
        bo.write(pss);

        // Block list: two-byte elements for blocks [0, pss)
        for (int i = 0; i < pss; i++) {
            bo.write(0x80); // First byte: two-byte element, first service
            // write(int) keeps only the low 8 bits of i, so each block number is sent as a single
            // byte.
            bo.write(i); // Second byte: block number
        }

        // The leading zero written first reserves index 0, so the length can be filled in once the
        // full size is known.
        byte[] msg = bo.toByteArray();

        // Set length byte
        msg[0] = (byte) msg.length;

        // Example: an 8-byte IDm with pss 2 gives 0, 0x06, 8 IDm bytes, 1, 0x0f, 0x09, 2, 0x80, 0,
        // 0x80, 1. That is 18 bytes, so msg[0] is 18.
        return msg;
    }


    /**
     * Mifare Ultralight  写入
     *
     * @param tag
     * @param block
     * @param cmd
     */
    public static void writeMifareUltralightTag(Tag tag, int block,
                                                String cmd) {

        MifareUltralight mifareUltralight = MifareUltralight.get(tag);
        try {
            mifareUltralight.connect();
            // writePage writes a single 4-byte page, so cmd is expected to hold 8 hex digits, such
            // as "01020304" for bytes 1, 2, 3, 4.
            mifareUltralight.writePage(block, HexDump.hexStringToByteArray(cmd));

        } catch (Exception e) {

            // Errors from connect, parsing or writing are only logged. The caller gets no sign
            // that the write failed.
            e.printStackTrace();
        } finally {

            try {
                // The close in finally runs after both success and failure.
                mifareUltralight.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public boolean writeNdefTag(Tag tag, String msg) {

        boolean res = false;

        // The message holds exactly one Text record, built from msg by transform.createTextRecord.
        NdefMessage ndefMessage = new NdefMessage(
                new NdefRecord[]{transform.createTextRecord(msg)});

        try {
            Ndef ndef = Ndef.get(tag);
            ndef.connect();
            ndef.writeNdefMessage(ndefMessage);
            ndef.close();
            // true is returned only after connect, write and close all succeed.
            res = true;
        } catch (Exception e) {
            Log.i("***", "writeNdefTag: " + e.getMessage());
            // Any exception, including a NullPointerException when Ndef.get returns null for a tag
            // without NDEF support, makes the method return false.
            res = false;
        }

        return res;
    }


    public static StringBuilder readNdefTag(StringBuilder result, Intent intent) {
        return result;
    }

    /**
     * Reads the NDEF message of the tag, using its first record
     *
     * @param result
     * @param tag
     * @return
     */
    public static StringBuilder readNdef(StringBuilder result, Tag tag) {
        Ndef ndef = Ndef.get(tag);

        try {
            ndef.connect();
            NdefMessage ndefMessage=ndef.getNdefMessage();
            // getNdefMessage can return null for a tag with no NDEF content. Then nothing is
            // appended and the tag is only closed.
            if(ndefMessage!=null){
                result.append("\n"+"length: "+ndefMessage.getByteArrayLength()+"\n");

                // Only the first record is read. If it is not a Text record, parseTextRecord
                // returns null and the string "null" is appended.
                result.append("\n"+"Text: "+parseTextRecord(ndefMessage.getRecords()[0])+"\n");
                result.append("\n"+"Payload: "+Utils.byteArray2HexString(ndefMessage.getRecords()[0].getPayload(),false,true)+"\n");
                // The record is parsed a second time here for the log, so a malformed record would
                // already have thrown at the Text line above.
                Log.i("***", "readNdef: " + parseTextRecord(ndefMessage.getRecords()[0]));
            }
            ndef.close();
        } catch (IOException | FormatException | IllegalArgumentException e) {
            e.printStackTrace();
            try {
                if (ndef.isConnected()) {
                    ndef.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        return result;
    }

    public static String parseTextRecord(NdefRecord ndefRecord) {
        // Records that are not well-known Text records give null instead of an exception.
        if (ndefRecord.getTnf() != NdefRecord.TNF_WELL_KNOWN) {
            return null;
        }

        if (!Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
            return null;
        }

        try {
            byte[] payload = ndefRecord.getPayload();
            // Bit 7 of the status byte (octal 0200, 0x80) selects the encoding: 0 means UTF-8, 1
            // means UTF-16.
            String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
            // The low six bits (octal 0077, 0x3F) give the length of the language code, which
            // starts at index 1.
            int languageCodeLength = payload[0] & 0077;
            String languageCode = new String(payload, 1, languageCodeLength, "US-ASCII");
            // The text starts right after the language code. Example: payload 0x02 'e' 'n' 'H' 'i'
            // gives UTF-8, a language length of 2, and text from index 3 for 5 − 2 − 1 = 2 bytes,
            // which is "Hi".
            return new String(payload, languageCodeLength + 1,
                    payload.length - languageCodeLength - 1, textEncoding);
        } catch (Exception e) {
            // Any decoding error, such as an empty payload or a language length longer than the
            // payload, is turned into an IllegalArgumentException with no message.
            throw new IllegalArgumentException();
        }
    }

     /**
      * Runs the NfcB exchange off the calling thread, because transceive blocks until the tag
      * answers.
      */
     static class CommandAsyncTask extends AsyncTask<Integer, Integer, String> {

        @Override
        protected String doInBackground(Integer... params) {
            StringBuffer sb = new StringBuffer();
            try {

                byte[] cmd = {};
                byte[] resp;

                cmd = new byte[]{};
                // Each step sends one command on the nfcB connection opened by readNfcBTag and
                // records the command and response as hex lines.
                resp = nfcB.transceive(cmd);

                sb.append("" + Utils.byteArray2HexString(cmd) + "\n");
                sb.append("" + Utils.byteArray2HexString(resp) + "\n");

                cmd = new byte[]{};
                resp = nfcB.transceive(cmd);

                sb.append("" + Utils.byteArray2HexString(cmd) + "\n");
                sb.append("" + Utils.byteArray2HexString(resp) + "\n");
                sb.append("");

                cmd = new byte[]{};
                resp = nfcB.transceive(cmd);

                sb.append("" + Utils.byteArray2HexString(cmd) + "\n");
                sb.append("" + Utils.byteArray2HexString(resp) + "\n");

                cmd = new byte[]{};
                resp = nfcB.transceive(cmd);

                sb.append("" + Utils.byteArray2HexString(cmd) + "\n");
                sb.append("" + Utils.byteArray2HexString(resp) + "\n");

                cmd = new byte[]{};
                resp = nfcB.transceive(cmd);

                sb.append("" + Utils.byteArray2HexString(cmd) + "\n");
                sb.append("" + Utils.byteArray2HexString(resp) + "\n");

                cmd = new byte[]{};
                resp = nfcB.transceive(cmd);

                sb.append("" + Utils.byteArray2HexString(cmd) + "\n");
                sb.append("" + Utils.byteArray2HexString(resp) + "\n");

                cmd = new byte[]{};
                resp = nfcB.transceive(cmd);

                sb.append("" + Utils.byteArray2HexString(cmd) + "\n");
                sb.append("" + Utils.byteArray2HexString(resp) + "\n");

                // The connection is closed only after the last command succeeds. An IOException at
                // any step skips the remaining commands.
                nfcB.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
            // The collected text goes to the log and is returned whether the sequence finished or
            // stopped at an IOException.
            Log.i("***", "doInBackground: " + sb.toString());
            return sb.toString();
        }
    }
}
