/*
 * Moves Android log output off the calling thread. Each static LOGx method wraps its level, tag
 * and message in a LogItem and pushes it onto the queue of the single shared instance, and that
 * instance's thread prints the items in arrival order. The holder class builds the instance and
 * starts its thread on the first LOGx call. run wakes on each push, or after at most 1000 ms, and
 * empties the queue before it waits again.
 */
package com.eltenix.common;

import android.util.Log;

public class LogAsyncWriter extends ListThread{

    /**
     * Starting the thread in the constructor means the only instance begins consuming as soon as
     * the holder creates it.
     */
    private LogAsyncWriter(){
        start();
    }

    private static class SingletonHolder{
        private static final LogAsyncWriter instance = new LogAsyncWriter();
    }

    private static LogAsyncWriter getInstance(){
        return SingletonHolder.instance;
    }

    private static class LogItem{
        String tag;
        String msg;
        int level;
        public LogItem(int level, String tag, String msg){
            this.level = level;
            this.tag = tag;
            this.msg = msg;
        }

        /**
         * Maps the stored level to the matching android.util.Log call; a level outside the five
         * constants prints nothing.
         */
        public void print(){
            switch (level) {
                case LOG_LEVEL_E:{
                    Log.e(tag, msg);
                } break;
                case LOG_LEVEL_W:{
                    Log.w(tag, msg);
                } break;
                case LOG_LEVEL_D:{
                    Log.d(tag, msg);
                } break;
                case LOG_LEVEL_V:{
                    Log.v(tag, msg);
                } break;
                case LOG_LEVEL_I:{
                    Log.i(tag, msg);
                } break;
            }
        }
    }

    /**
     * An exception from creating or queuing the item is printed to stderr instead of reaching the
     * caller; the other four LOGx methods do the same.
     */
    public static void LOGV(final String header, final String contens){
        try {
            getInstance().Push(new LogItem(LOG_LEVEL_V, header, contens));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void LOGD(final String header, final String contens){
        try {
            getInstance().Push(new LogItem(LOG_LEVEL_D, header, contens));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void LOGI(final String header, final String contens){
        try {
            getInstance().Push(new LogItem(LOG_LEVEL_I, header, contens));
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public static void LOGW(final String header, final String contens){
        try {
            getInstance().Push(new LogItem(LOG_LEVEL_W, header, contens));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void LOGE(final String header, final String contens){
        try {
            getInstance().Push(new LogItem(LOG_LEVEL_E, header, contens));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * These values are only compared in LogItem.print, so their numeric order carries no severity
     * meaning.
     */
    private static final int LOG_LEVEL_I = 0;
    private static final int LOG_LEVEL_V = 1;
    private static final int LOG_LEVEL_D = 2;
    private static final int LOG_LEVEL_W = 3;
    private static final int LOG_LEVEL_E = 4;


    @Override
    public void run() {
        super.run();
        while (isRuning()){
            // The 1000 ms timeout also picks up items whose notify came while this thread was
            // printing rather than waiting.
            WaitforSignalObject(1000);
            try {
                LogItem item = (LogItem)Pop();
                // Drains everything queued so far; Pop returns null once the queue is empty, which
                // ends the inner loop.
                while (item != null){
                    item.print();
                    item = (LogItem)Pop();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }
}
