/*
 * Turns the records of one NDEF message into ParsedNdefRecord objects that can build their own
 * views. parse only unwraps the message and hands its record array to getRecords. Each record is
 * checked as a URI, then as text, then as a smart poster, and the first match wins. Any record
 * that none of these accept gets a fallback view that shows its raw payload.
 */
package cn.com.garrovel.demo.card.nfc_read;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.garrovel.demo.R;
import cn.com.garrovel.demo.card.nfc_read.record.ParsedNdefRecord;
import cn.com.garrovel.demo.card.nfc_read.record.SmartPoster;
import cn.com.garrovel.demo.card.nfc_read.record.TextRecord;
import cn.com.garrovel.demo.card.nfc_read.record.UriRecord;

import java.util.ArrayList;
import java.util.List;

public class NdefMessageParser {

    // Utility class
    private NdefMessageParser() {

    }

    public static List<ParsedNdefRecord> parse(NdefMessage message){
        return getRecords(message.getRecords());
    }

    /**
     * The result has one entry per record, in input order, and an empty array gives an empty list.
     */
    public static List<ParsedNdefRecord> getRecords(NdefRecord[] records){
        List<ParsedNdefRecord> elements = new ArrayList<ParsedNdefRecord>();
        for (final NdefRecord record : records){
            if (UriRecord.isUri(record)){
                elements.add(UriRecord.parse(record));
            }else if (TextRecord.isText(record)){
                elements.add(TextRecord.parse(record));
            }else if (SmartPoster.isPoster(record)){
                elements.add(SmartPoster.parse(record));
            }else {
                // The fallback keeps a reference to the record and builds its view only when
                // getView is called. The offset argument is ignored.
                elements.add(new ParsedNdefRecord() {
                    @Override
                    public View getView(Activity activity, LayoutInflater inflater, ViewGroup parent, int offset) {
                        TextView tv = (TextView) inflater.inflate(R.layout.tag_text, parent, false);
                        // The payload bytes are decoded with the platform default charset.
                        tv.setText(new String(record.getPayload()));
                        return tv;
                    }
                });
            }
        }
        return elements;
    }
}
