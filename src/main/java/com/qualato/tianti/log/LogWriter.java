/*
 * Implements Logger by echoing each message to Android's log under the instance tag and queuing it
 * for one background Looper thread, which appends it to a per-day file in the "dht_log" cache
 * directory. The queue, writer and worker are static, so lines from every instance land in the
 * same file. Callers queue a line and post message 1. The worker drains the whole queue under the
 * class lock, rolls the file past about 5 MB, and keeps files for the two newest dates. shutdown
 * and shutdownSafely close the writer under the same lock and post message 3 or 2 to stop the
 * worker.
 */
package com.qualato.tianti.log;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.a.a.log.Logger;
import com.qualato.tianti.storage.PersistPaths;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LogWriter implements Logger {
    /**
     * Created lazily by the worker through openLogFile, and closed and nulled by either shutdown
     * method, both under the class lock.
     */
    private static BufferedWriter writer;
    private static ConcurrentLinkedQueue<String> pending;
    /**
     * Dates read from log file names, used to choose old files to delete; it is static, yet each
     * constructor replaces it with an empty list.
     */
    private static List<String> dates;

    private static Handler handler;

    public LogWriter(String tag) {
        this.tag = tag;
        dates = new ArrayList<>();
        // Created once and shared, so lines queued through earlier instances survive a new
        // instance being built.
        if (pending == null) {
            pending = new ConcurrentLinkedQueue<>();
        }
        startWorker();
    }

    public static void startWorker() {
        // handler is set on the new thread and cleared when the worker quits, so a call after a
        // shutdown starts a fresh worker.
        if (handler != null) {
            return;
        }
        new Thread("LogThread") {
            @Override
            public void run() {
                Looper.prepare();
                handler = new Handler(Looper.myLooper()) {
                    // Characters written to the current file, seeded with the file's byte length
                    // from openLogFile; the line breaks are not counted.
                    long written = 0;

                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what) {
                            // 写入日志
                            case 1: {
                                // Under the class lock, so shutdown cannot close or null the
                                // writer while queued lines are written.
                                synchronized (LogWriter.class) {
                                    if (writer == null) {
                                        written = openLogFile();
                                    }
                                    // Drains everything queued, so one message may write lines
                                    // from several calls, and later messages then find nothing to
                                    // write.
                                    while (!pending.isEmpty()) {
                                        String line = pending.poll();
                                        try {
                                            if (writer != null) {
                                                writer.write(line);
                                                writer.write("\r\n");
                                                writer.flush();
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } finally {
                                            written += line.length();
                                        }
                                        // Past 5 * 1024 * 1024 = 5,242,880 the file is reopened.
                                        // On the same day, openLogFile then finds that file over 5
                                        // MB and deletes it, so writing restarts in an empty file.
                                        if (written > 5 * 1024 * 1024) {
                                            try {
                                                writer.close();
                                                written = openLogFile();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            // 安全退出
                            case 2: {
                                // Unlike case 3, messages already due are still handled before the
                                // loop stops. Clearing handler lets startWorker run a new thread
                                // later.
                                getLooper().quitSafely();
                                handler = null;
                                break;
                            }
                            // 立即退出
                            case 3: {
                                // Drops the queued messages, but lines left in pending stay there
                                // until a new worker drains them.
                                getLooper().quit();
                                handler = null;
                                break;
                            }
                        }
                    }

                };
                Looper.loop();
            }
        }.start();
    }

    /**
     * The writer is closed on the caller's thread and then the worker is told to quit; a write
     * already running there finishes first, since both hold the class lock.
     */
    public static synchronized void shutdown() {
        try {
            if (writer != null) {
                writer.close();
                writer = null;
            }
            if (handler != null) {
                handler.sendEmptyMessage(3);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as shutdown, but posts code 2, so the worker stops only after the messages already due
     * are handled.
     */
    public static synchronized void shutdownSafely() {
        try {
            if (writer != null) {
                writer.close();
                writer = null;
            }
            if (handler != null) {
                handler.sendEmptyMessage(2);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the instance only. If no worker exists yet, the line waits in pending until
     * a later message drains it.
     */
    private synchronized void enqueue(String text) {
        pending.offer(text);
        Handler handler = LogWriter.handler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(1, text));
        }
    }

    private static long openLogFile() {
        String logDir = PersistPaths.cachePath("dht_log");
        File dir = new File(logDir);
        if (!dir.exists()) {
            dir.mkdir();
        }
        // java.sql.Date prints as yyyy-mm-dd, ten characters, so each day gets its own file and
        // substring(0, 10) below reads the date back from a name.
        String date = new Date(System.currentTimeMillis()).toString();
        File logFile = new File(logDir + File.separator + date + ".log");
        // A day's file already over 5 MB is removed and started again rather than appended to.
        if (logFile.length() > 5 * 1024 * 1024) {
            logFile.delete();
        }
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        File[] files = dir.listFiles();
        for (File file : files) {
            String fileDate = file.getName().substring(0, 10);
            if (!dates.contains(fileDate)) {
                dates.add(fileDate);
            }
        }
        // 只保留最近两天的日志
        if (dates.size() > 2) {
            String[] names = dir.list();
            // Sorted newest first, and plain string order matches date order for yyyy-mm-dd. For
            // example, dates d1 < d2 < d3 sort to d3, d2, d1, and the loop from index 2 deletes
            // every file whose name contains d1.
            Collections.sort(dates, new Comparator() {
                public int reverseCompare(String o1, String o2) {
                    return o1.compareTo(o2) * -1;
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return reverseCompare((String) o1, (String) o2);
                }
            });
            for (int i = 2; i < dates.size(); i++) {
                String oldDate = dates.get(i);
                for (String name : names) {
                    if (name.contains(oldDate)) {
                        String oldPath = logDir + File.separator + name;
                        File oldFile = new File(oldPath);
                        oldFile.delete();
                    }
                }
            }
        }
        try {
            writer = new BufferedWriter(new FileWriter(logFile, true), 1024 * 10);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This length seeds the worker's written counter for the new file.
        return logFile.length();
    }


    /**
     * 普通信息日志
     *
     * @param msg 日志信息
     */
    @Override
    public void info(String msg) {
        info(msg, (Throwable) null);
    }

    /**
     * 错误日志，带出错原因
     *
     * @param msg       数据信息
     * @param throwable 异常信息
     */
    @Override
    public void info(String msg, Throwable throwable) {
        // Both cases go to logcat at error level. With a throwable, the file line gets its stack
        // trace text appended after two spaces.
        if (throwable != null) {
            Log.e(tag, msg, throwable);
            msg += "  " + Log.getStackTraceString(throwable);
        } else {
            Log.e(tag, msg);
        }
        enqueue(msg);
    }

    /**
     * 带参数数据信息日志
     *
     * @param format 数据格式
     * @param args   参数
     */
    @Override
    public void info(String format, Object... args) {
        // "{}" placeholders take the args, as in FallbackLogger; with no args the text stays as is.
        if (args != null && args.length > 0) {
            format = String.format(format.replace("{}", "%s"), args);
        }
        // When args are given, String.format reads a literal % in the text as a format sign.
        Log.d(tag, format);
        enqueue(format);
    }

    /**
     * 普通信息日志
     *
     * @param msg 日志信息
     */
    @Override
    public void debug(String msg) {
        debug(msg, (Throwable) null);
    }

    /**
     * 错误日志，带出错原因
     *
     * @param msg       数据信息
     * @param throwable 异常信息
     */
    @Override
    public void debug(String msg, Throwable throwable) {
        // Same as the two-argument info, but the stack trace is joined with a single space.
        if (throwable != null) {
            Log.e(tag, msg, throwable);
            msg += " " + Log.getStackTraceString(throwable);
        } else {
            Log.e(tag, msg);
        }
        enqueue(msg);

    }

    /**
     * 带参数数据信息日志
     *
     * @param format 数据格式
     * @param args   参数
     */
    @Override
    public void debug(String format, Object... args) {
        // Same placeholder handling as the varargs info, so "a={} b={}" with 1 and 2 becomes "a=1
        // b=2"; logcat gets it at info level.
        if (args != null && args.length > 0) {
            format = String.format(format.replace("{}", "%s"), args);
        }
        Log.i(tag, format);
        enqueue(format);
    }

    /**
     * Used only as the logcat tag; it is not written to the file.
     */
    private String tag;
}
