/*
 * Checks that Log2 lines land in logs/Service-<yyyyMMdd>.txt under the working directory. It also
 * checks that ReaderLog writes to btreader_log-<yyyyMMdd>.txt in external storage only while that
 * storage is mounted. A prefix set by setLogPrefix, followed by a space, is expected only on lines
 * written after it.
 */
package com.renletro.reader;

import static org.junit.Assert.*;

import android.os.Environment;

import com.renletro.http.IdGenerator;
import com.renletro.log.Log2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ReaderLogTest {
    static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    static String read(File file) throws Exception {
        // A missing file reads as empty, so the polling loops can run before the file exists.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    @Test
    public void log2LinesReachTheServiceLog() throws Exception {
        // A unique id, so a line left in today's file by an earlier run cannot satisfy the check.
        String line = "line " + IdGenerator.nextId();
        Log2.info(line);
        File file = new File("logs", "Service-" + today() + ".txt");
        // Polls up to 100 times at 100 ms, 10 seconds in all, since the line may reach the file
        // after Log2.info returns.
        for (int i = 0; i < 100 && !read(file).contains(line); i++)
            Thread.sleep(100);
        assertTrue(read(file).contains(line));
    }

    @Test
    public void readerLogWritesToExternalStorageWhenMounted() throws Exception {
        ShadowEnvironment.setExternalStorageState("mounted");
        File file = new File(Environment.getExternalStorageDirectory(), "btreader_log-" + today() + ".txt");
        String first = IdGenerator.nextId(), second = IdGenerator.nextId(), third = IdGenerator.nextId();
        String prefix = "SN-" + IdGenerator.nextId();
        ReaderLog.writeLog(first);
        ReaderLog.setLogPrefix(prefix);
        ReaderLog.writeLog(second);
        // Read straight away with no polling: ReaderLog is expected to have written the line
        // before writeLog returns.
        String text = read(file);
        assertTrue(text.contains(first) && text.contains(prefix + " ") && text.contains(second));
        // The prefix appears once, because the line written before setLogPrefix carries none.
        assertEquals(text.indexOf(prefix), text.lastIndexOf(prefix));
        assertTrue(text.indexOf(prefix) > text.indexOf(first));

        ShadowEnvironment.setExternalStorageState("removed");
        ReaderLog.writeLog(third);
        assertFalse(read(file).contains(third));
    }
}
