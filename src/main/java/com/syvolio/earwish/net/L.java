package com.syvolio.earwish.net;

import android.util.Log;

import com.syvolio.earwish.App;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static logging helpers that can send each message to logcat and to a per-run text file. The file
 * is created once when the class loads, and all methods share one writer. Each method checks
 * writeFile and isDebug on their own, so a message can go to the file, to logcat, to both or to
 * neither.
 */
public class L {
    /**
     * Logcat tag used by the overloads that take only a message.
     */
    private static final String TAG = "way";
    /**
     * When false, nothing reaches logcat, but file output still follows writeFile.
     */
    public static boolean isDebug=true;
   /**
    * Off by default, so messages are written to the file only after a caller sets this to true.
    */
   public static boolean writeFile=false;
    static BufferedWriter writer;
    static {
        // The file is named by the current local time as year-month-day-hour-minute-second with
        // dashes, plus _log.txt, so each process run gets its own file.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String fname = simpleDateFormat.format(new Date());
        fname+="_log.txt";
        // Needs App.getContext to be ready when L is first used, as the class loads here.
        File file = new File(App.getContext().getExternalFilesDir("") + File.separator + fname);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // FileWriter truncates the file, and on an IOException the trace is printed and writer
            // is left null.
            writer =new BufferedWriter(new FileWriter(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public static void i(String msg){
        if(writeFile) {
            try {
                // Each line is the level letter, a tab, the message and CRLF; flushing after every
                // line means a crash loses no written message.
                writer.write(("i" + "\t" + msg) + "\r\n");
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(isDebug)
        Log.i(TAG, msg);
    }
    public static void d(String msg){
        if (writeFile){
            try {
                writer.write(("d"+"\t"+msg)+"\r\n");
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(isDebug)
        Log.d(TAG, msg);
    }
    public static void e(String msg){

        if (writeFile){
            try {
                writer.write(("e"+"\t"+msg)+"\r\n");
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(isDebug)
        Log.e(TAG, msg);
    }
    public static void v(String msg){
        if (writeFile){
            try {
                writer.write(("v"+"\t"+msg)+"\r\n");
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(isDebug)
        Log.v(TAG, msg);
    }


    /**
     * The file prefix is the level letter joined to the simple class name, e.g. d(Foo.class, "x")
     * writes "dFoo\tx"; logcat gets the fully qualified name as its tag.
     */
    public static void i(Class<?> clss,String msg){
        if (writeFile){
            try {
                String headmsg= "i"+clss.getSimpleName();
                writer.write((headmsg+"\t"+msg)+"\r\n");
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(isDebug)
        Log.i(clss.getName(), msg);
    }
    public static void d(Class<?> clss,String msg){
        if (writeFile){
            try {
                String headmsg= "d"+clss.getSimpleName();
                writer.write((headmsg+"\t"+msg)+"\r\n");
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(isDebug)
        Log.d(clss.getName(), msg);
    }
    public static void e(Class<?> clss,String msg){
        if (writeFile){
            try {
                String headmsg= "e"+clss.getSimpleName();
                writer.write((headmsg+"\t"+msg)+"\r\n");
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(isDebug)
        Log.e(clss.getName(), msg);
    }
    public static void v(Class<?> clss,String msg){
        if (writeFile){
            try {
                String headmsg= "v"+clss.getSimpleName();
                writer.write((headmsg+"\t"+msg)+"\r\n");
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(isDebug)
        Log.v(clss.getName(), msg);
    }

    /**
     * The string-tag overloads write the tag without any level letter, so file lines from i, d, e
     * and v look the same.
     */
    public static void i(String clssName,String msg){
        if (writeFile){
            try {
                writer.write((clssName+"\t"+msg)+"\r\n");
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(isDebug)
        Log.i(clssName, msg);
    }
    public static void d(String clssName,String msg){
        if (writeFile){
            try {

                writer.write((clssName+"\t"+msg)+"\r\n");
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(isDebug)
        Log.d(clssName, msg);
    }
    /**
     * Same file format as the other string-tag methods; only the logcat level differs.
     */
    public static void e(String clssName,String msg){
        if (writeFile){
            try {
                writer.write((clssName+"\t"+msg)+"\r\n");
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(isDebug)
        Log.e(clssName, msg);
    }
    /**
     * Verbose logcat output may be filtered out by the device's log level, while file output is
     * not.
     */
    public static void v(String clssName,String msg){
        if (writeFile){
            try {
                writer.write((clssName+"\t"+msg)+"\r\n");
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(isDebug)
        Log.v(clssName, msg);
    }
}
