/*
 * Reports free space on external and internal storage, launches the package installer for an APK
 * file and deletes files in a directory by name prefix.
 */
package com.talsavia.ptsdk.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.talsavia.ptsdk.core.state.GlobalData;

import java.io.File;

public class StorageUtils {

    public static long getAvailableExternalSize() {
        String status = Environment.getExternalStorageState();
        long freeSpace = -1;
        // Returns -1 when external storage is not mounted, so callers can tell it apart from a
        // real size.
        if (!status.equals(Environment.MEDIA_MOUNTED)) {
            return freeSpace;
        }
        String sdcard = Environment.getExternalStorageDirectory().getPath();
        File file = new File(sdcard);
        StatFs statFs = new StatFs(file.getPath());
        // Four blocks are held back: 1000 free blocks of 4096 bytes report 996 * 4096 = 4,079,616
        // bytes. With fewer than four free blocks the result is negative.
        long blocks = statFs.getAvailableBlocks() - 4;
        freeSpace = blocks * statFs.getBlockSize();
        return freeSpace;
    }

    public static long getAvailableDataSize() {
        File path = Environment.getDataDirectory();
        StatFs statFs = new StatFs(path.getPath());
        long size = statFs.getBlockSize();
        long blocks = statFs.getAvailableBlocks() - 4;
        long freeSpace = size * blocks;
        return freeSpace;
    }

    public static void installApk(String filepath){

        // The file is made readable by all so the installer, running as another app, can open it.
        // GlobalData.currentActivity must be set to start the activity.
        new File(filepath).setReadable(true,false);
        Intent i = new Intent(Intent.ACTION_VIEW);

        i.setDataAndType(Uri.fromFile(new File(filepath)), "application/vnd.android.package-archive") ;
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GlobalData.currentActivity.startActivity(i);
    }

    /**
     *
     * @param path absolute path to the directory.
     * @param fileStartName filename prefix.
     *
     * delete all files within "path" folder and the file name start with "fileStartName" .
     */
    public static void deleteFilesWithPrefix(String path, String fileStartName){
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            String[] children = file.list();
            for (String child : children) {
                // Only direct children are checked and deleted, and an empty prefix matches every
                // name.
                if(child.startsWith(fileStartName)){
                    new File(path + "/" + child).delete();
                }
            }
        }
    }
}
