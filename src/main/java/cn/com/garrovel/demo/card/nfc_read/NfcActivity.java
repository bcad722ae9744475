/*
 * Reads NFC tags in reader mode while the activity is resumed and shows a text summary of each
 * tag, and can also write 16 bytes to a MIFARE Classic block. onResume turns on reader mode with
 * mReaderCallback, and onPause turns it off. For each tag, the callback saves the MifareClassic
 * handle in mfc and builds the summary with ReadTypeCard. It wraps that summary in a single-record
 * NDEF message and passes it to showTagInfo, which hands the view work to the UI thread. The write
 * button uses the mfc left by the last scan, so a write only reaches a card after a MIFARE Classic
 * tag has been discovered.
 */
package cn.com.garrovel.demo.card.nfc_read;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.garrovel.demo.R;
import cn.com.garrovel.demo.card.nfc_read.record.ParsedNdefRecord;
import cn.com.garrovel.demo.util.transform;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NfcActivity extends AppCompatActivity implements View.OnClickListener {

    private Button writeData;
    private static final String TAG = "NfcActivity";

    /**
     * Holds the last message built by the callback, which is always a single wrapped record.
     */
    private NdefMessage[] msgs;
    private static final DateFormat TIME_FORMAT = SimpleDateFormat.getDateTimeInstance();
    private LinearLayout mTagContent;
    /**
     * Set again on every discovered tag. MifareClassic.get returns null for tags without that
     * technology, so write then reports an unsupported card.
     */
    private MifareClassic mfc;//mifare classic卡
    MifareUltralight ultralight;
    private EditText etSector;//mifare classic卡扇区编辑框
    private EditText etBlock;//mifare classic卡块号编辑框
    private EditText etData;//mifare classic卡写入数据
    private AlertDialog mDialog;
    private AlertDialog alt;

    /**
     * Starts the activity with no extras.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, NfcActivity.class);
        context.startActivity(starter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_viewer);
        initView();
    }

    private void initView() {
        mTagContent = findViewById(R.id.list);
        etSector = findViewById(R.id.etSector);
        etBlock = findViewById(R.id.etBlock);
        etData = findViewById(R.id.etData);
        writeData = findViewById(R.id.button2);
        writeData.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableReaderMode();//打开NFC阅读器模式
    }

    @Override
    protected void onPause() {
        super.onPause();
        disableReaderMode();//关闭NFC阅读器模式

    }

    /**
     * setIntent makes getIntent() in the reader callback return this newest intent when it looks
     * up EXTRA_ID.
     */
    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        enableReaderMode();
    }
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.button2) {
            write(etData.getText().toString().trim());
        }
    }

    /**
     * Checks run in a fixed order: a 16-byte length, a non-empty sector, a non-empty block, then a
     * scanned MIFARE Classic tag. Each failed check shows a toast and returns. For example,
     * "abcdefghijklmnop" (16 ASCII characters) passes the length check.
     */
    private void write(final String s) {
        // This counts bytes of the trimmed text in the default charset; what gets written is that
        // text in UTF-8.
        if (s.getBytes().length!=16){
            Toast.makeText(this, "length must be 16,Current length is" + s.getBytes().length, Toast.LENGTH_SHORT).show();
            return;
        }
        if(TextUtils.isEmpty(etSector.getText().toString())){
            Toast.makeText(this, "Sector is null", Toast.LENGTH_SHORT).show();
            return;
        }
        if(TextUtils.isEmpty(etBlock.getText().toString())){
            Toast.makeText(this, "Block is null", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mfc != null) {

            try {
                // A non-numeric field makes parseInt throw. The outer catch turns that into a
                // "writeData" toast.
                final int sectorAddress = Integer.parseInt(etSector.getText().toString().trim());
                final int blockAddress = Integer.parseInt(etBlock.getText().toString().trim());
                // The write only goes ahead when the tag is not already connected; otherwise the
                // user is told it is not connected.
                if (!mfc.isConnected()) {
                    mfc.connect();
                    byte[] datas = s.getBytes(Charset.forName("UTF-8"));
                    // Copies at most 16 UTF-8 bytes and fills any shortfall with zeros, so
                    // writeBlock always gets exactly one 16-byte MIFARE Classic block.
                    final byte[] test = new byte[16];
                    for (int i = 0; i < 16; i++) {
                        if (i < datas.length) {
                            test[i] = datas[i];
                        } else {
                            test[i] = 0;
                        }
                    }
                    Toast.makeText(this, "writing ...", Toast.LENGTH_SHORT).show();
                    // Authentication and the block write are blocking tag I/O, so they run on a
                    // worker thread, and the results are posted back to the UI with runOnUiThread.
                    new Thread(()->{
                        try {
                            Log.e("data", "run: writing data：" + new String(test));
                            // This authenticates by sector index, but writeBlock takes an absolute
                            // block index. The block field must therefore hold the absolute
                            // number: on a 1K card, the first block of sector 1 is block 4, with 4
                            // blocks per sector.
                            Boolean aBoolean = mfc.authenticateSectorWithKeyA(sectorAddress,
                                    MifareClassic.KEY_DEFAULT);
                            // A failed key A authentication skips the write and is reported as such.
                            if (aBoolean) {
                                mfc.writeBlock(blockAddress, test);
                            }
                            runOnUiThread(()->{
                                Toast.makeText(NfcActivity.this, aBoolean ? "Completed" : "Authenticate Failed",
                                        Toast.LENGTH_SHORT).show();});
                            // The tag is closed after each attempt, because the next write only
                            // proceeds if isConnected() is false.
                            mfc.close();
                        } catch (Exception e) {
                            Log.e("***", "writeData_Ex:" +
                                    e.getMessage());
                            // The tag is also closed on failure, for the same reason, so a later
                            // write can connect again.
                            try {
                                mfc.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            runOnUiThread(()->{
                                Toast.makeText(NfcActivity.this, "error" +
                                                e.getMessage(),
                                        Toast.LENGTH_SHORT).show();});
                        }
                    }).start();
                }else{
                    Toast.makeText(this, "NFC NOT connect", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, "writeData"+e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, " not supported this "+
                    "type of card ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 打开 NFC 读卡器模式
     *
     * 每个发现的tag都交给mReaderCallback处理，并包装成一个通用的Ndef消息来显示结果
     */
    private void enableReaderMode() {
        // Reader mode needs API 19 (KITKAT). On older devices and devices without an adapter,
        // nothing is polled. Only NFC-A and NFC-B technologies are asked for in the flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
            if (nfc != null) {
                nfc.enableReaderMode(this, mReaderCallback,
                        NfcAdapter.FLAG_READER_NFC_A | NfcAdapter
                                .FLAG_READER_NFC_B,
                        null);
            }
        }
    }

    /**
     * 关闭 NFC 读卡器模式
     *
     */
    private void disableReaderMode() {
        // Mirrors the checks in enableReaderMode, so it only disables a mode that could have been
        // enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
            if (nfc != null) {
                nfc.disableReaderMode(this);
            }
        }
    }

    /**
     * Runs for every tag found while reader mode is on. It replaces mfc and msgs each time, so
     * only the latest tag is kept.
     */
    private NfcAdapter.ReaderCallback mReaderCallback = new NfcAdapter.ReaderCallback() {
        @Override
        public void onTagDiscovered(Tag tag) {
            byte[] empty = new byte[0];
            byte[] id = getIntent()
                    .getByteArrayExtra(NfcAdapter.EXTRA_ID);
            mfc = MifareClassic.get(tag);
            String cardInfo = ReadTypeCard(tag);
            // TNF_UNKNOWN requires an empty type. The card summary becomes the payload.
            NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, id, cardInfo.getBytes());
            NdefMessage msg = new NdefMessage(new NdefRecord[]{record});
            msgs = new NdefMessage[]{msg};
            showTagInfo(msgs);
        }
    };

    /**
     * Builds the summary in two passes: first the reversed ID and the short tech names, then one
     * section per recognised technology, in tech-list order.
     */
    private String ReadTypeCard(Tag tag) {
        StringBuilder sb = new StringBuilder();
        byte[] id = tag.getId();
        sb.append("ID: ").append(transform.getReversed(id)).append("\n");
        sb.append("Type:  ");
        String[] techList = tag.getTechList();
        for (String s : techList) {
            // substring(17) removes the 17-character "android.nfc.tech." prefix, so
            // "android.nfc.tech.NfcA" becomes "NfcA". Every name, including the last, is followed
            // by ", ".
            sb.append(s.substring(17)).append(", ");
        }

        // These are separate ifs rather than an else-if chain, so a tag listing several
        // technologies gets a section for each.
        for (String tech : tag.getTechList()) {
            if (tech.equals(NfcA.class.getName())) {
                OperateType.ReadIsoDepTag(sb, tag);
            }

            if (tech.equals(MifareClassic.class.getName())) {
                OperateType.readMifareClassicTag(sb, tag);
            }
            if (tech.equals(MifareUltralight.class.getName())) {
                OperateType.readMifareUltralightTag(sb, tag);
            }

            if (tech.equals(NfcV.class.getName())) {
                OperateType.readNfcVTag(sb, tag);
            }
            if (tech.equals(NfcB.class.getName())) {
                OperateType.readNfcBTag(sb, tag);
            }
            if (tech.equals(NfcF.class.getName())) {
                OperateType.readNfcFTag(sb, tag);
            }

            if (tech.equals(Ndef.class.getName())) {
                OperateType.readNdef(sb, tag);
            }
        }
        Log.i("***", "ReadTypeCard: "+sb.toString());
        return sb.toString();
    }

    /**
     * 在 UI上显示扫描到的NDEF 信息
     */
    private void showTagInfo(NdefMessage[] msgs) {
        // Both the clearing and the building are posted to the UI thread. Runnables posted this
        // way run in order, so the old views are removed before the new ones are added.
        MessageClear();
        if (msgs != null && msgs.length != 0) {
            runOnUiThread(() -> {
                LayoutInflater inflater = LayoutInflater.from(NfcActivity.this);
                LinearLayout content = mTagContent;
                // Parse the first message in the list
                // Build views for all of the sub records
                Date now = new Date();
                // Only the first message is parsed, which matches the single message the callback
                // builds.
                List<ParsedNdefRecord> records = NdefMessageParser.parse(msgs[0]);
                final int size = records.size();
                for (int i = 0; i < size; i++) {
                    TextView timeView = new TextView(NfcActivity.this);
                    timeView.setTextSize(18);
                    timeView.setText("Data: " + TIME_FORMAT.format(now));
                    // The time view goes in at index 0 on each pass. With one record and only the
                    // tag_viewer_text view left after clearing, the children go from [header] to
                    // [time, header], then [time, record, header], then [time, record, divider,
                    // header].
                    content.addView(timeView, 0);
                    ParsedNdefRecord record = records.get(i);
                    content.addView(record.getView(NfcActivity.this, inflater, content, i), 1 + i);
                    content.addView(inflater.inflate(R.layout.tag_divider, content, false), 2 + i);
                }
            });
        }
    }

    private void MessageClear() {
        runOnUiThread(() -> {
            // The loop runs backwards so that removing a child does not shift the indices of
            // children not yet visited.
            for (int i = mTagContent.getChildCount() - 1; i >= 0; i--) {
                View v = mTagContent.getChildAt(i);
                // The tag_viewer_text view is kept, and every other child is removed.
                if (v.getId() != R.id.tag_viewer_text) {
                    mTagContent.removeViewAt(i);
                }
            }
        });
    }

}
