/*
 * Logs through a static logger that stamps each message with the device-serial prefix, the phone
 * model and the time, and passes it to a LogWriter as a btreader_log record. Messages are written
 * only while external storage is mounted; otherwise an error goes to the Android log and the
 * message is dropped.
 */
package com.renletro.reader;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.renletro.reader.log.LogRecord;
import com.renletro.reader.log.LogWriter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReaderLog {
    /**
     * One shared array is refilled on every writeLog call, under the class lock.
     */
    static String[] logFields = new String[4];
    static String logDirectory = null;
    static LogWriter logWriter = new LogWriter();
    static String logPrefix = null;

    public static void setLogPrefix(String prefix) {
        logPrefix = prefix;
        logWriter.flush();
    }

    public static synchronized void writeLog(String text) {
        try {
            // The directory is used only as a check here, and the writer is given no path.
            if (getLogDirectory() != null) {

                logFields[0] = logPrefix;
                logFields[1] = Build.MODEL;
                // Records time of day only, to the millisecond, on a 12-hour clock.
                logFields[2] = new SimpleDateFormat("hh:mm:ss.SSS").format(new Date());
                logFields[3] = text;

                LogRecord record = new LogRecord("btreader_log", logFields);
                logWriter.write(record);
            } else {
                Log.e("log", "获取SD路径失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static String getLogDirectory() {
        File sdDir = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sdDir = Environment.getExternalStorageDirectory();
        }

        // Returns null when external storage is not mounted, which writeLog treats as a reason to
        // skip the message.
        return sdDir == null ? null : sdDir.toString();
    }
}
