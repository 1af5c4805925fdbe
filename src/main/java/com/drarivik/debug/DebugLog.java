/*
 * Sends messages to Logcat only while enabled is true, and refreshEnabled sets that switch from
 * whether a debug marker exists in the package's folder on external storage. logAtDepth reads the
 * current stack and puts the calling class, method and line in front of each message, with the
 * process and thread ids after it. log forwards to logAtDepth and skips one wrapper frame.
 */
package com.drarivik.debug;

import android.os.Environment;
import android.os.Process;
import android.util.Log;

import com.drarivik.browser.KApplication;

import java.io.File;

/**
 * 
 * 调试信息工具类
 *
 */
public class DebugLog {

    /**
     * 
     * 标记是否启用LOG，由 {@link #refreshEnabled()} 重置
     */
    public static boolean enabled = false;
    
    private static int pid = Process.myPid();

    
    /**
     * 
     * 根据SDCard上的debug文件是否存在重置开关
     */
    public static void refreshEnabled(){
        boolean local = false;
        
        // Only existence counts, so a file or a folder named debug turns logging on; a change
        // takes effect only on the next call.
        if(new File(Environment.getExternalStorageDirectory(), KApplication.getInstance().getPackageName()+"/debug").exists()){
            local = true;
        }
        
        if (local) {
            // 文件存在
            enabled = true;
        } else {
            // 不存在
            enabled = false;
        }
    }
    
    
    /**
     * 
     * 函数调用栈级别为1的日志输出
     * 
     * @param tag 标签
     * @param msg 消息
     */
    public static void log(String tag, String msg){
        logAtDepth(tag, msg, 1);
    }
    
    /**
     * 
     * 
     * 带函数调用栈级别的日志输出
     * 
     * 注意：如果需要执行很耗时或者计算量很大的操作，加这个日志之前请先判断变量是否为true
     * 
     * @param tag 标签
     * @param msg 消息
     * @param depth 栈深度，一个方法调用它就+1
     */
    public static void logAtDepth(String tag, String msg, int depth){
        if(enabled){
            try{
                String fileName = null;
                String funcName = null;
                int lineNum = 0;
                StackTraceElement[] stacks = new Throwable().getStackTrace();
                // stacks[0] is this method, so index 1 + depth skips depth wrapper frames; through
                // log, depth 1 reports log's caller. A shorter stack logs the prefix as
                // null:null:ln0.
                if(stacks.length>=2 + depth){
                    StackTraceElement caller = stacks[1 + depth];
                    fileName = caller.getClassName();
                    String[] splitedFN = fileName.split("\\.");
                    if(splitedFN.length>0){
                        fileName = splitedFN[splitedFN.length-1];
                    }
                    funcName = caller.getMethodName();
                    lineNum = caller.getLineNumber();
                }
                Log.i(tag,"["+fileName+":"+funcName+":ln"+lineNum+"] "+msg+" (pid: "+pid+", tid: "+Process.myTid()+")");
            }catch(Throwable e){
                // Any failure while building the prefix still logs the bare message.
                Log.i(tag,msg);
            }
            
        }
    }
    
}
