/*
 * Copies the app's logcat output into errorlog.txt under AppConfig.DIR_LOG on a background thread
 * every five seconds. The lazily created singleton's constructor makes the log directory, builds
 * the two logcat command lines and starts the reader thread, so the first getInstance call starts
 * logging. Each cycle dumps the buffer with logcat -d, appends it through getLogBufferedWriter,
 * then clears the buffer with logcat -c so the next dump doesn't repeat lines.
 * getLogBufferedWriter rotates the file to errorlog_backup.txt once it passes 10 MB.
 */
package com.priralio.code.util;

import com.priralio.code.base.AppConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class LogToFileTask {

    private ArrayList<String> getLogOrder;
    private ArrayList<String> clearLogOrder;
    private Runnable readTask;
    /**
     * Checked before each dump cycle and before each copied line; false ends both.
     */
    private boolean logSwitch = true;
    
    /**
     * The device-info header goes only into the first dump of this instance that gets a writer.
     */
    private boolean isFirstWrite = true;

    private Thread readThread;

    private LogToFileTask() {
        FileUtils.createOrExistsDir(AppConfig.DIR_LOG);
        initOrder();
        initTask();
        readThread = new Thread(readTask);
        readThread.start();
    }

    private static class SingleHodler {
        private static final LogToFileTask instance = new LogToFileTask();
    }

    public static LogToFileTask getInstance() {
        return SingleHodler.instance;
    }

    /**
     * Turning logging off lets the reader thread exit. Turning it on again doesn't start a new
     * thread, since only the constructor starts one.
     */
    public void toggleLogSwitch(boolean flag) {
        this.logSwitch = flag;
    }

    private void initTask() {
        readTask = () -> {
            while (logSwitch) {
                try {
                    // The sleep comes before the dump, so the first dump happens five seconds
                    // after start; an interrupt only cuts the current wait short.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                saveAppLogToFile();
            }
        };
    }

    private void initOrder() {
        getLogOrder = new ArrayList<>();
        getLogOrder.add("logcat");//命令开始
        getLogOrder.add("-d");
        getLogOrder.add("-v");
        // -d dumps the current buffer and exits, so readLine reaches end of stream; -v time
        // prefixes each line with its timestamp.
        getLogOrder.add("time");

        clearLogOrder = new ArrayList<>();
        clearLogOrder.add("logcat");
        clearLogOrder.add("-c");
    }

    //上面整个命令"logcat,-d,-v,time"
    private void saveAppLogToFile() {
        Process process = null, clear = null;
        BufferedReader bufferedReader = null;
        BufferedWriter bw = null;
        try {
            process = Runtime.getRuntime().exec(getLogOrder.toArray(new String[getLogOrder.size()]));
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            bw = getLogBufferedWriter();
            // With no writer the method returns before the clear command, so the buffer is kept
            // for the next cycle; the finally block still ends the dump process.
            if (bw == null) return;
            if(isFirstWrite){
                bw.write(DevicesUtill.getDeviceInfo() +"\n");
                isFirstWrite=false;
            }
            String text;
            int count = 0;
            // At most 10,001 lines are copied per cycle. The clear below still runs, so lines past
            // that limit are not written.
            while ((text = bufferedReader.readLine()) != null && count <= 10000 && logSwitch) {
                bw.write(text);
                bw.write("\n");
                count++;
            }
            // waitFor makes the clear finish before the next cycle's dump starts.
            clear = Runtime.getRuntime().exec(clearLogOrder.toArray(new String[clearLogOrder.size()]));
            clear.waitFor();
        } catch (Exception e) {

        } finally {
            // Every exit closes the streams and ends both logcat processes, so none pile up per cycle.
            CloseUtils.closeIO(bufferedReader, bw);
            if (process != null) process.destroy();
            if (clear != null) clear.destroy();
        }
    }

    /**
     * Log缓冲类
     */
    public synchronized static BufferedWriter getLogBufferedWriter() {
        // Returns an appending writer on errorlog.txt after any rotation, or null if the file
        // can't be created; the caller must close it. synchronized keeps two callers from rotating
        // at once.
        String logFile= AppConfig.DIR_LOG+"errorlog.txt";
        File file = new File(logFile);//文件file
        file = isUseBackUp(file, logFile);//检查文件大小是否大于10M
        BufferedWriter bw = null;//缓冲流
        try {
            if (!file.exists()) {//文件不存在
                file.createNewFile();//创建新文件
            }
            if (FileUtils.createOrExistsFile(file)) {
                FileWriter fileWriter = new FileWriter(file, true);//写入用流
                bw = new BufferedWriter(fileWriter);//加快速度使用字符缓冲流把写入用流扔进去
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bw;
    }

    //检查文件大小是否大于10M
    private static final int MB = 1024*1024;//1M=1024*1024byte
    /**
     * Once the log exceeds 10 MB (10,485,760 bytes), copies it to errorlog_backup.txt, deletes it
     * and recreates it empty. An existing backup is deleted first only when it is itself over 10
     * MB. The same File is returned, now naming the fresh file.
     */
    private static File isUseBackUp(File file, String logFile) {
        if (file.exists() && file.length() > MB*10) {//Returns the length of the file denoted by this abstract pathname.
            String logFile_path = AppConfig.DIR_LOG + "errorlog_backup.txt";
            File f = new File(logFile_path);
            if (f.exists()) {
                if(f.length() > MB*10){
                    FileUtils.deleteFile(f);
                }
            }
            FileUtils.copyFile(logFile, logFile_path);
            FileUtils.deleteFile(file);
            FileUtils.createOrExistsFile(logFile);
        }
        return file;
    }
    
}
