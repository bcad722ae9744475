package cn.com.garrovel.demo.card.nfc_read.record;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An NDEF record parsed for display.
 */
public interface ParsedNdefRecord {
    /**
     * The view that shows this record; offset is its place among the message's records.
     */
    View getView(Activity activity, LayoutInflater inflater, ViewGroup parent, int offset);
}
