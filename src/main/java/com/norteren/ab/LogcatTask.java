/*
 * Streams the output of the logcat command to another app in batches. The reader thread appends
 * each line to the shared buffer and notifies; the SendTask thread waits on the buffer, broadcasts
 * the collected text with this app's package name, clears it and pauses a second. start creates
 * the single instance, which launches both threads, and the reader's exit clears the instance and
 * wakes the sender so it can end.
 */
package com.norteren.ab;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatTask implements Runnable {
    private static LogcatTask theInstance = null;
    StringBuffer buffer = new StringBuffer();
    /**
     * Set by stop or when reading ends; the reader checks it only after a line arrives, so
     * stopping waits for the next log line.
     */
    boolean stopped = false;
    Context context;

    private LogcatTask(Context context) {
        this.context = context;
        new Thread(new SendTask()).start();
        new Thread(this).start();
    }

    /**
     * Does nothing while an instance exists; a new start works once the reader has finished and
     * cleared theInstance.
     */
    public static void start(Context c) {
        if (theInstance == null)
            theInstance = new LogcatTask(c);
    }

    public static void stop(Context c) {
        if (theInstance != null)
            theInstance.stopped = true;
    }

    private void saveText(String text) {
        synchronized (buffer) {
            buffer.append(text);
            buffer.append("\n");
            buffer.notify();
        }
    }

    @Override
    public void run() {
        Log.i("LogcatTask", "started");
        try {
            Runtime mRuntime = Runtime.getRuntime();
            Process mProcess = mRuntime.exec("logcat");
            BufferedReader mReader = new BufferedReader(new InputStreamReader(
                    mProcess.getInputStream()));
            while (true) {
                String line = mReader.readLine();
                if (line == null)
                    break;
                saveText(line);
                if (stopped)
                    break;
            }
            mProcess.destroy();

            Log.i("LogcatTask", "finished");
        } catch (IOException ex) {
            Log.e("LogcatTask", "error", ex);
        } finally {
            // Runs on every exit, so start can create a new instance and the notify below wakes
            // the sender to see stopped.
            theInstance = null;
            stopped = true;
            synchronized (buffer) {
                buffer.notify();
            }
        }
    }

    class SendTask implements Runnable {

        @Override
        public void run() {
            synchronized (buffer) {
                while (true) {
                    if (stopped)
                        break;

                    try {
                        // Waiting releases the lock so saveText can append; during the sleep below
                        // the lock stays held, so lines read then wait in saveText until the next
                        // wait.
                        buffer.wait();
                    } catch (Throwable ex) {

                    }

                    // A wakeup with nothing collected, such as the final one, sends nothing.
                    if (buffer.length() != 0) {
                        Intent intent = new Intent(
                                "com.norteren.appbuilder2.logcat");
                        intent.setPackage("com.norteren.appbuilder2");
                        synchronized (buffer) {
                            intent.putExtra("text", buffer.toString());
                            buffer.setLength(0);
                        }
                        intent.putExtra("name", context.getPackageName());
                        context.sendBroadcast(intent);

                        try {
                            Thread.sleep(1000);
                        } catch (Throwable ex) {

                        }

                    }

                }
            }

        }
    }
}
