/*
 * Parses and shows smart poster records. isPoster picks well-known records of the smart poster
 * type. parse reads their payload as a nested NDEF message and hands its URI and text records to
 * UriRecord and TextRecord. getView shows the title, if any, above the URI.
 */
package cn.com.garrovel.demo.card.nfc_read.record;

import android.app.Activity;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.garrovel.demo.R;

import java.util.Arrays;

/**
 * An NFC Forum smart poster: an NDEF message in the payload holding one URI record and, if any,
 * a text record as its title.
 */
public class SmartPoster implements ParsedNdefRecord {
    private final UriRecord mUri;
    /**
     * Null when the poster has no text record.
     */
    private final TextRecord mTitle;

    private SmartPoster(UriRecord uri, TextRecord title) {
        mUri = uri;
        mTitle = title;
    }

    @Override
    public View getView(Activity activity, LayoutInflater inflater, ViewGroup parent, int offset) {
        TextView text = (TextView) inflater.inflate(R.layout.tag_text, parent, false);
        // Without a title, only the URI shows.
        text.setText(mTitle == null ? mUri.getUri().toString() : mTitle.getText() + "\n" + mUri.getUri());
        return text;
    }

    public static boolean isPoster(NdefRecord record) {
        return record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(record.getType(), NdefRecord.RTD_SMART_POSTER);
    }

    /**
     * Throws IllegalArgumentException when the payload is no NDEF message or holds no URI.
     */
    public static SmartPoster parse(NdefRecord record) {
        UriRecord uri = null;
        TextRecord title = null;
        try {
            // When several URI or text records occur, the last of each kind wins; records of other
            // types are skipped.
            for (NdefRecord inner : new NdefMessage(record.getPayload()).getRecords()) {
                if (UriRecord.isUri(inner)) {
                    uri = UriRecord.parse(inner);
                } else if (TextRecord.isText(inner)) {
                    title = TextRecord.parse(inner);
                }
            }
        } catch (FormatException e) {
            // The NdefMessage constructor throws FormatException for a malformed payload; it is
            // rethrown unchecked with the cause kept.
            throw new IllegalArgumentException(e);
        }
        if (uri == null) {
            throw new IllegalArgumentException("smart poster without a URI");
        }
        return new SmartPoster(uri, title);
    }
}
