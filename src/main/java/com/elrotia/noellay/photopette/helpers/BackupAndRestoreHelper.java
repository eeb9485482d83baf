/*
 * Copies the app database file photopette.db to a Photopette folder on external storage as
 * photopette.db.noe and back, and reports when that copy was last written. Each method builds the
 * same backup path itself, so the three share no state. Both copy methods act only when external
 * storage reports it can be written, and return false on any exception instead of throwing.
 */
package com.elrotia.noellay.photopette.helpers;

import android.content.Context;
import android.os.Environment;

import com.elrotia.noellay.photopette.util.Logs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Date;

@Deprecated
public class BackupAndRestoreHelper {

    public boolean restoreDBFromInternalMemory(Context context) {
        try {
            File sd = Environment.getExternalStorageDirectory();

            // Overwrites the live database file with the backup in one transferFrom call; a
            // missing backup makes the input stream throw, which ends in a false result.
            if (sd.canWrite()) {
                String currentDBPath = sd.getAbsolutePath() + "/Photopette/";
                File currentData = context.getDatabasePath("photopette.db");
                String backupDBPath = String.format("%s.noe", "photopette.db");
                File backupDB = new File(currentDBPath, backupDBPath);


                try (FileChannel src = new FileInputStream(backupDB).getChannel();
                     FileChannel dst = new FileOutputStream(currentData).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
                Logs.showInfoLog("BackupAndRestoreHelper", "Import Successful!");

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public String getBackupFileInfoFromInternalMemory() {
            File sd = Environment.getExternalStorageDirectory();

                String currentDBPath = sd.getAbsolutePath() + "/Photopette/";
                String backupDBPath = String.format("%s.noe", "photopette.db");
                File backupDB = new File(currentDBPath, backupDBPath);

                // Returns the backup's last-modified time as Date text, or an empty string when
                // there is no backup file.
                if(backupDB.exists()){

                    String date = new Date(backupDB.lastModified()).toString();
                    Logs.showInfoLog("BackupAndRestoreHelper", "Back up file exists");
                    return date;
                }
                else{
                    Logs.showInfoLog("BackupAndRestoreHelper", "Back up file not exists");
                    return "";
                }
        }


    public boolean backUpDBToInternalMemory(Context context) {
        try {
            File sd = Environment.getExternalStorageDirectory();
            if (sd.canWrite()) {
                String currentDBPath = sd.getAbsolutePath() + "/Photopette/";
                String backupDBPath = String.format("%s.noe", "photopette.db");
                File currentDB = context.getDatabasePath("photopette.db");
                File backupDB = new File(currentDBPath, backupDBPath);
                // Creates the Photopette folder before the copy, since FileOutputStream does not
                // create missing parent folders.
                new File(currentDBPath).mkdirs();

                // try-with-resources closes both channels even if the transfer fails.
                try (FileChannel src = new FileInputStream(currentDB).getChannel();
                     FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
                Logs.showInfoLog("BackupAndRestoreHelper", "Export Successful! " + new Date(backupDB.lastModified()).toString());
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

}
