/*
 * Process-wide logging helper reached through a lazily created singleton. init() must run before
 * logging or reading, because it stores the Context and subscribes the instance to the default
 * EventBus. Log events posted there are then passed on the main thread to every registered
 * LogListener. logMessage() filters by build type and module name, echoes messages to Log.d and
 * appends timestamped mixer messages to a file under Common.CACHE_PATH. The read and delete
 * helpers use a file in the app's files directory, and both writers open, append to and close
 * their stream on each call.
 */
package com.lanlefen.usbfusion.utils;

import android.content.Context;
import android.text.TextUtils;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileUtils;
import com.lanlefen.usbfusion.common.Common;
import com.lanlefen.usbfusion.model.EventMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FileLogUtils {

    private static volatile FileLogUtils m_instance = null;
    private static final Object lock = new Object();

    public static final String LOG_TEXT_ACTION = "LOG_ACTION";
    public static final String LOG_TEXT_EXTRA = "LOG_EXTRA";

    private final String LOG_FILENAME = "log.txt";
    private final String MIXER_LOG_FILENAME = "log2.txt";
    private Context mContext;
    /**
     * Filled only by addLogListener, which skips a listener already present by equals().
     */
    public ArrayList<LogListener> mListeners = new ArrayList<LogListener>();

    private FileLogUtils()
    {
    }

    public static synchronized FileLogUtils getInstance() {
        if (m_instance == null) {
            synchronized (lock) {
                if (m_instance == null) {
                    m_instance = new FileLogUtils();
                }
            }
        }
        return m_instance;
    }


    public void init(Context context)
    {
        mContext = context;
        // Registering makes handleLogEvent receive LogEvent posts, and deInit() undoes it;
        // registering the same instance twice makes EventBus throw.
        EventBus.getDefault().register(this);
    }

    public void deInit()
    {
        EventBus.getDefault().unregister(this);
    }

    public void deleteLogFile() {
        try {

            File file = new File(mContext.getFilesDir(), LOG_FILENAME);
            if (file.exists())
            {
                file.delete();
            }
        } catch (Exception exc)
        {
            exc.printStackTrace();
        }
    }

    public String readFromLogFile()
    {
        File file = new File(mContext.getFilesDir(), LOG_FILENAME);
        // Returns null when the file is absent; otherwise each line is followed by "\n\r", so the
        // result ends with that pair whatever line endings the file had.
        if (!file.exists())
        {
            return null;
        }

        BufferedReader fis = null;
        try {
            fis = new BufferedReader(new FileReader(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        String ret = null;
        try {

            StringBuilder sb = new StringBuilder();
            String line = fis.readLine();
            while (line != null){
                sb.append(line).append("\n\r");
                line = fis.readLine();
            }
            ret = sb.toString();

            fis.close();

        } catch (IOException e )
        {
            e.printStackTrace();
        }
        finally {
            // If reading fails, ret stays null and the exception is only printed.
            return ret;
        }
    }

    public void writeToLogFile(String msg)
    {
        if(msg == null)
            return;
        FileOutputStream fileout = null;
        try {
            // The stream is opened in append mode, so every call adds to the end of the file.
            FileUtils.createOrExistsFile(Common.CACHE_PATH+"/"+LOG_FILENAME);
            File file = new File(Common.CACHE_PATH+"/"+LOG_FILENAME);
            fileout = new FileOutputStream(file,true);
            if (!file.exists())
            {
                file.createNewFile();
            }
        } catch(IOException exc)
        {
            exc.printStackTrace();
        }
        try {
            // The text is encoded with the platform default charset, then the stream is flushed
            // and closed in the same call.
            fileout.write(msg.getBytes());
            fileout.flush();
            fileout.close();
        } catch(Exception exc)
        {
            exc.printStackTrace();
        }
    }
    public void writeToMixerLogFile(String msg)
    {
        if(msg == null)
            return;
        FileOutputStream fileout = null;
        try {
            // Same append flow as writeToLogFile, but aimed at the mixer log file.
            FileUtils.createOrExistsFile(Common.CACHE_PATH+"/"+MIXER_LOG_FILENAME);
            File file = new File(Common.CACHE_PATH+"/"+MIXER_LOG_FILENAME);
            fileout = new FileOutputStream(file,true);
            if (!file.exists())
            {
                file.createNewFile();
            }
        } catch(IOException exc)
        {
            exc.printStackTrace();
        }
        try {
            fileout.write(msg.getBytes());
            fileout.flush();
            fileout.close();
        } catch(Exception exc)
        {
            exc.printStackTrace();
        }
    }

    public void logMessage(String module, String msg)
    {
        // Release builds return here, so nothing is logged or written.
        if(AppUtils.isAppDebug()==false)
            return ;
        // Messages are dropped until init() has set the context, and empty or null messages are
        // ignored; module must not be null because equals is called on it.
        if (mContext == null || TextUtils.isEmpty(msg)) {
            return;
        }

        // Only these three module names produce output, and any other name is dropped silently.
        // Only the mixer module is also written to its file, prefixed with the current time as
        // formatted by java.sql.Timestamp.
        if (module.equals("debug_mixer")) {
                if(AppUtils.isAppDebug())
                    Log.d(module, msg);
                String ts_info = new Timestamp(System.currentTimeMillis()).toString();
                writeToMixerLogFile(ts_info + " "+msg+"\n\r");
        }
        else if(module.equals("debug_command"))
        {
            if(AppUtils.isAppDebug())
                Log.d(module, msg);
        }
        else if(module.equals("debug_connect"))
        {
            if(AppUtils.isAppDebug())
                Log.d(module, msg);
        }
    }

    public void addLogListener(LogListener listener)
    {
        if (!mListeners.contains(listener))
        {
            mListeners.add(listener);
        }
    }

    /**
     * Runs on the main thread whatever thread posted the event, so listeners may touch UI. Each
     * listener receives the event's log text in the order it was added.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleLogEvent(EventMessage.LogEvent event)
    {
        for (LogListener listener : mListeners)
        {
            listener.onLog(event.log);
        }
    }

    public interface LogListener
    {
        void onLog(String msg);
    }
}
