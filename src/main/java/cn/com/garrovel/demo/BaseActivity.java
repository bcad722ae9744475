/*
 * Gives demo screens a shared setup: a subclass supplies a layout, and onCreate wires preferences,
 * toolbar, a scrolling message log and a notification sound. showMsg and clearMsg write to the log
 * view when the layout has one, and onDestroy frees the sound pool.
 */
package cn.com.garrovel.demo;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.garrovel.demo.util.TimeUtils;

public abstract class BaseActivity extends AppCompatActivity {

    protected SharedPreferences mPreferences;
    protected TextView mTvMsg;
    protected SoundPool mSoundPool;

    /**
     * setContentView must run before initView, which looks up views by ID; init runs first so
     * mPreferences is ready when subclass overrides of initView or initData use it.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResID());
        init();
        initView();
        initData();
        initSound();
    }

    protected void initSound() {
        mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        mSoundPool.load(this, R.raw.success, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.clear, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_clear) {
            clearMsg();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Plays sample ID 1 once at full left and right volume and normal rate; the ID returned by
     * load in initSound is not kept, so this depends on that sample being 1.
     */
    public void playSound() {
        mSoundPool.play(1, 1, 1, 0, 0, 1);
    }

    protected void initView() {
        initToolbar();
        mTvMsg = findViewById(R.id.tv_msg);
        if (mTvMsg != null) {
            mTvMsg.setMovementMethod(ScrollingMovementMethod.getInstance());
        }
    }

    /**
     * 加载数据
     */
    protected void initData() {

    }

    /**
     * Each entry is prefixed with TimeUtils.getTime() and a colon and followed by a blank line;
     * layouts without tv_msg silently drop messages.
     */
    protected void showMsg(String msg) {
        if (mTvMsg != null) {
            String time = TimeUtils.getTime();
            mTvMsg.append(time + ":" + msg + "\n\n");
        }
    }

    protected void clearMsg() {
        if (mTvMsg != null) {
            mTvMsg.setText("");
        }
    }

    protected void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    protected abstract int getLayoutResID();

    protected void init() {
        // The name matches the one MainActivity opens, so both screens read and write the same
        // settings.
        mPreferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSoundPool.release();
    }
}
