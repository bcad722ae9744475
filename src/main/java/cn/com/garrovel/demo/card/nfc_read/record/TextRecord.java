/*
 * Decodes NFC text records to a string and shows it. isText selects records by well-known TNF and
 * text type, and parse reads the status byte to skip the language code and decode the rest.
 */
package cn.com.garrovel.demo.card.nfc_read.record;

import android.app.Activity;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.garrovel.demo.R;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * An NFC Forum well-known text record: a status byte (bit 7 set for UTF-16, bits 0-5 the length
 * of the language code), the language code, then the text.
 */
public class TextRecord implements ParsedNdefRecord {
    private final String mText;

    private TextRecord(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    @Override
    public View getView(Activity activity, LayoutInflater inflater, ViewGroup parent, int offset) {
        TextView text = (TextView) inflater.inflate(R.layout.tag_text, parent, false);
        text.setText(mText);
        return text;
    }

    public static boolean isText(NdefRecord record) {
        return record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT);
    }

    public static TextRecord parse(NdefRecord record) {
        byte[] payload = record.getPayload();
        Charset encoding = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
        // Bit 6 is ignored, and the language code itself is dropped.
        int languageCodeLength = payload[0] & 0x3F;
        // Example: payload 02 65 6E 48 69 has status 02, so it is UTF-8 with a 2-byte language
        // code; the text is the 2 bytes from offset 3.
        return new TextRecord(new String(payload, 1 + languageCodeLength,
                payload.length - 1 - languageCodeLength, encoding));
    }
}
