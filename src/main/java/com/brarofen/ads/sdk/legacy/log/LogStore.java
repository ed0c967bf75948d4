/*
 * Persists log events that are waiting for upload in a private file and reads them back. append()
 * adds one tab-separated line. load() parses the whole file and records in loadedLength how many
 * bytes it read. setOffset() later cuts that many bytes from the front, so events appended in
 * between are kept. Every method is synchronized on the store, so appends, reads and trims do not
 * interleave.
 */
package com.brarofen.ads.sdk.legacy.log;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Keeps the events not yet uploaded in a file, one line each: name, time, priority, params as JSON.
public class LogStore implements SizeTracker {
    private static final String TAG = LogStore.class.getSimpleName();

    private final File file;
    private final Gson gson = new Gson();
    /**
     * The generic Type Gson needs to read the params JSON back as a Map<String, String>.
     */
    private final Type paramsType = new HashMapTypeToken(this).getType();
    // bytes read by the last load(), dropped once they are uploaded
    long loadedLength;

    public LogStore(Context context, String name) {
        this.file = new File(context.getFilesDir(), "wdj_log_" + name);
    }

    // stores the event
    @Override
    public synchronized void append(LogEvent logEvent) {
        // The params JSON goes last, and Gson escapes tabs and newlines inside it, so a line
        // always holds exactly one event.
        String line = logEvent.eventName + "\t" + logEvent.timestamp + "\t" + logEvent.type.name() + "\t"
                + gson.toJson(logEvent.params) + "\n";
        try {
            // Opening in append mode creates the file if it is missing. A failed write is only
            // logged, and the event is lost.
            OutputStream out = new FileOutputStream(file, true);
            try {
                out.write(line.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "store event " + logEvent.eventName, e);
        }
    }

    // keeps only the first length bytes
    @Override
    public synchronized void setLength(long length) {
        try {
            // Mode "rw" creates the file if it does not exist.
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                raf.setLength(length);
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "set length", e);
        }
    }

    // drops the first offset bytes
    @Override
    public synchronized void setOffset(long offset) {
        // The whole file is copied into memory and then rewritten from offset on. With 500 bytes
        // and offset 200, bytes 200 to 499 (300 bytes) are written. With offset 600, nothing is
        // written and the file ends up empty.
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        long length = writeTo(rest);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(rest.toByteArray(), (int) Math.min(offset, length), (int) Math.max(0, length - offset));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "set offset", e);
        }
    }

    @Override
    public synchronized long writeTo(OutputStream outputStream) {
        long count = 0;
        // A missing file counts as empty: nothing is written and 0 is returned.
        if (!file.isFile()) {
            return 0;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    outputStream.write(buffer, 0, n);
                    count += n;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // On a read error, only the bytes read so far are counted and returned.
            Log.e(TAG, "read events", e);
        }
        return count;
    }

    synchronized List<LogEvent> load() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // loadedLength comes from the same read that supplies the lines, so it covers exactly the
        // bytes parsed here.
        loadedLength = writeTo(out);
        List<LogEvent> events = new ArrayList<LogEvent>();
        for (String line : new String(out.toByteArray(), Charset.forName("UTF-8")).split("\n")) {
            // The limit of 4 keeps the JSON part whole. Lines with fewer parts, such as the empty
            // piece after a final newline, are skipped. A malformed timestamp or priority throws
            // out of load.
            String[] parts = line.split("\t", 4);
            if (parts.length == 4) {
                Map<String, String> params = gson.fromJson(parts[3], paramsType);
                events.add(new LogEvent(parts[0], params, Long.parseLong(parts[1]), LogEvent.Priority.valueOf(parts[2])));
            }
        }
        return events;
    }
}
