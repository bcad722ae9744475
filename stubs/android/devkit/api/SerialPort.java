/*
 * Stand-in for the device's serial port (its native part belongs to the device): it opens the
 * tty file at the given path for reading and writing. The baud rate is not applied; on the pty
 * that plays a module here it has no meaning.
 */
package android.devkit.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {
    private RandomAccessFile mFile;
    private FileInputStream mInputStream;
    private FileOutputStream mOutputStream;

    /**
     * Throws IOException (FileNotFoundException) when the tty is missing or may not be opened.
     */
    public SerialPort(String path, int baudrate, int flags) throws SecurityException, IOException {
        if (!new File(path).exists()) {
            throw new FileNotFoundException(path);
        }
        mFile = new RandomAccessFile(path, "rw");
        mInputStream = new FileInputStream(mFile.getFD());
        mOutputStream = new FileOutputStream(mFile.getFD());
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    public void close() {
        try {
            mFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
