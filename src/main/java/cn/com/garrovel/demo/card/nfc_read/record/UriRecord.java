/*
 * Turns NFC URI records into Android Uri values and shows them as text.
 */
package cn.com.garrovel.demo.card.nfc_read.record;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.garrovel.demo.R;

import java.util.Arrays;

/**
 * An NFC Forum well-known URI record (a prefix code and the rest of the URI), or an absolute URI
 * record.
 */
public class UriRecord implements ParsedNdefRecord {
    private final Uri mUri;

    private UriRecord(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    @Override
    public View getView(Activity activity, LayoutInflater inflater, ViewGroup parent, int offset) {
        TextView text = (TextView) inflater.inflate(R.layout.tag_text, parent, false);
        text.setText(mUri.toString());
        return text;
    }

    public static boolean isUri(NdefRecord record) {
        // && binds tighter than ||, so the type check applies only to well-known records; any
        // absolute-URI record matches whatever its type.
        return record.getTnf() == NdefRecord.TNF_ABSOLUTE_URI
                || record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(record.getType(), NdefRecord.RTD_URI);
    }

    public static UriRecord parse(NdefRecord record) {
        // NdefRecord.toUri expands the well-known prefix code into the full URI and reads an
        // absolute-URI record's URI from its type field.
        return new UriRecord(record.toUri());
    }
}
