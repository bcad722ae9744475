package cn.com.garrovel;

import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import cn.com.garrovel.baselib.util.Utils;

import static org.junit.Assert.fail;

/**
 * Plays a serial module on a pty pair made by socat: the app opens path(), the module takes each
 * request frame at the other end and writes what the responder answers (null: no answer).
 */
public class PtyModule implements Closeable {
    public final List<byte[]> requests = new CopyOnWriteArrayList<>();
    private final Process mSocat;
    private final String mPath;
    private final RandomAccessFile mEnd;
    private final FileOutputStream mOut;
    private volatile Function<byte[], byte[]> mResponder;

    public PtyModule(Function<byte[], byte[]> responder) throws IOException {
        mResponder = responder;
        mSocat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0")
                .redirectErrorStream(true).start();
        BufferedReader log = new BufferedReader(new InputStreamReader(mSocat.getInputStream()));
        List<String> ptys = new ArrayList<>();
        for (String line; !(line = log.readLine()).contains("starting data transfer loop"); ) {
            if (line.contains("PTY is ")) {
                ptys.add(line.substring(line.indexOf("PTY is ") + 7).trim());
            }
        }
        mPath = ptys.get(0);
        mEnd = new RandomAccessFile(ptys.get(1), "rw");
        mOut = new FileOutputStream(mEnd.getFD());
        Thread thread = new Thread(this::serve);
        thread.setDaemon(true);
        thread.start();
    }

    public String path() {
        return mPath;
    }

    public void answer(Function<byte[], byte[]> responder) {
        mResponder = responder;
    }

    /**
     * Sends bytes the module's own way, unasked.
     */
    public void send(byte[] bytes) throws IOException {
        mOut.write(bytes);
    }

    private void serve() {
        byte[] buffer = new byte[8192];
        try {
            FileInputStream in = new FileInputStream(mEnd.getFD());
            for (int n; (n = in.read(buffer)) > 0; ) {
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                frame.write(buffer, 0, n);
                // A long frame comes in pieces: take them until the line goes quiet.
                Thread.sleep(30);
                while (in.available() > 0) {
                    frame.write(buffer, 0, in.read(buffer));
                    Thread.sleep(30);
                }
                requests.add(frame.toByteArray());
                byte[] reply = mResponder.apply(frame.toByteArray());
                if (reply != null) {
                    mOut.write(reply);
                }
            }
        } catch (IOException | InterruptedException e) {
            // socat has ended
        }
    }

    @Override
    public void close() throws IOException {
        mSocat.destroy();
        mEnd.close();
    }

    /**
     * A card reader module's reply frame: 0x40, length, status, command, data, XOR check byte.
     */
    public static byte[] cardFrame(int status, int command, byte[] data) {
        byte[] frame = new byte[6 + data.length];
        byte[] length = Utils.intToByteArrays(frame.length - 1);
        frame[0] = 0x40;
        frame[1] = length[0];
        frame[2] = length[1];
        frame[3] = (byte) status;
        frame[4] = (byte) command;
        System.arraycopy(data, 0, frame, 5, data.length);
        frame[frame.length - 1] = Utils.getBcc(frame);
        return frame;
    }

    /**
     * Lets real time pass for the serial threads and the app's clock run on, in steps of 20 ms
     * and 10 ms (a frame is taken once the port has been quiet for 10 ms).
     */
    public static void pump(int steps) {
        for (int i = 0; i < steps; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Pumps until done holds, short of a reply timeout.
     */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            pump(1);
        }
        if (!done.getAsBoolean()) {
            fail("nothing came");
        }
    }

    /**
     * Awaits the first of results and takes it.
     */
    public static <T> T next(List<T> results) {
        await(() -> !results.isEmpty());
        return results.remove(0);
    }
}
