/*
 * Backs up the app's SQLite database and its pictures directory to the hidden Google Drive
 * app-data space, lists the stored backups, and restores or deletes a chosen one. The
 * DriveSignInActivity parent signs in on each start and calls onDriveClientReady, which either
 * uploads and then lists (BACKUP mode) or only lists (RESTORE mode). Drive calls run on the
 * parent's single-thread mExecutor, and their task listeners update the views on the main thread.
 * Each database backup is paired with a Drive folder named after the backup's creation time in
 * milliseconds, which is how restore and delete find its pictures.
 */
package com.elrotia.noellay.photopette.controller.activity.settings.backup_restore_drive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.adapters.BackUpDBListViewAdapter;
import com.elrotia.noellay.photopette.controller.activity.settings.LanguageActivity;
import com.elrotia.noellay.photopette.controller.fragment.DatasetsFragment;
import com.elrotia.noellay.photopette.helpers.DatabaseHelper;
import com.elrotia.noellay.photopette.helpers.MeasurementTypeHelper;
import com.elrotia.noellay.photopette.model.DbBackUp;
import com.elrotia.noellay.photopette.model.Wavelength;
import com.elrotia.noellay.photopette.util.Utils;
import com.elrotia.noellay.photopette.wrapper.ContextWrapper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class BackupAndRestoreDriveActivity extends DriveSignInActivity {

    //TAG
    private static final String CLASS_TAG = "BackupAndRestoreDrive";

    //UI
    private LinearLayout llNoBackup;
    private TextView tvConnectedAccount, tvChangeAccount;
    private Button btnBackupNow;
    private ProgressBar progressBar;
    private ListView lvDbBackUp;
    BackUpDBListViewAdapter backUpDBListViewAdapter;
    ArrayList<DbBackUp> dbBackUpArrayList = new ArrayList<>();

    /**
     * Current mode, BACKUP or RESTORE; the starting 0 is replaced in onCreate from the intent or
     * the saved state. After a successful upload listing it becomes RESTORE, and
     * onSaveInstanceState keeps that so a recreated screen does not upload again.
     */
    private int backupOrRestore = 0;
    private static final int BACKUP = 1;
    private static final int RESTORE = 2;

    /**
     * Mode the screen was launched from. When a listing finds no backups and this is BACKUP, the
     * screen relaunches itself with both extras set to RESTORE; that second instance shows the
     * empty-state view instead of relaunching again.
     */
    private int from;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, LanguageActivity.newLocale)));
    }

    @Override
    protected void onDriveClientReady(String connectedAccount) {
        tvConnectedAccount.setText(Utils.getSpannedText(getResources().getString(R.string.connectedAccount, connectedAccount)));
        // Every onStart with a signed-in account ends up here. Only the first one in BACKUP mode
        // uploads a backup; the screen then lists, as in RESTORE mode.
        continueBackUpOrRestore();
    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_up_and_restore_to_drive);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.backUpAndRestoreScreenTitle));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        getDataFromIntent();
        // The intent is read first and the saved state second, so after recreation the saved mode
        // wins over the launch extra; getInt falls back to the intent's value when the key is
        // absent.
        if (savedInstanceState != null) {
            backupOrRestore = savedInstanceState.getInt("BackUpOrRestore", backupOrRestore);
        }
        InitializeId();
        CatchEvent();
    }

    private void getDataFromIntent() {
        Intent intent = getIntent();
        backupOrRestore = intent.getIntExtra("BackUpOrRestore", BACKUP);
        from = intent.getIntExtra("from", BACKUP);
    }

    private void InitializeId() {
        //UI
        llNoBackup = findViewById(R.id.llNoBackup);
        lvDbBackUp = findViewById(R.id.lvDbBackUp);
        progressBar = findViewById(R.id.progressBar);
        btnBackupNow = findViewById(R.id.btnBackupNow);
        tvConnectedAccount = findViewById(R.id.tvConnectedAccount);
        tvChangeAccount = findViewById(R.id.tvChangeAccount);
    }

    private void CatchEvent() {
        btnBackupNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backUpFileInAppFolder();
            }
        });
        tvChangeAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeAccount();
            }
        });
    }

    /**
     * The spinner is shown before the work moves to a background task; the listeners of each path
     * hide it again.
     */
    private void continueBackUpOrRestore() {
        progressBar.setVisibility(View.VISIBLE);

        if (backupOrRestore == BACKUP) {
            backUpFileInAppFolder();
        } else {
            retrieveFilesFromAppFolder();
        }
    }

    /**
     * Signing out first means the relaunched screen's onStart finds no last signed-in account and
     * shows the account picker. The new instance starts in RESTORE mode with from set to BACKUP,
     * so if the new account has no backups it relaunches once more to show the empty state. The
     * transition animation is turned off so the swap looks like a refresh.
     */
    private void changeAccount() {
        signOut().addOnSuccessListener(v -> {
            Intent intent = new Intent(this, BackupAndRestoreDriveActivity.class);
            intent.putExtra("BackUpOrRestore", RESTORE);
            intent.putExtra("from", BACKUP);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }).addOnFailureListener(e -> {
            Log.e(CLASS_TAG, "Error while changeAccount", e);
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * The Task result is true once the database file and any matching picture folder are written.
     * Then the measurement types are updated from the new database and DatasetsFragment's shared
     * list is reloaded; an exception in that follow-up work gets its own post-processing message,
     * separate from a failed download.
     */
    public void restoreDB(DbBackUp dbBackUp) {
        progressBar.setVisibility(View.VISIBLE);
        restoreDbFromAppFolder(dbBackUp).addOnSuccessListener(b -> {
            try {
                if (b) {
                    List<Integer> wv = new ArrayList<>();
                    for (Wavelength wavelength : MeasurementTypeHelper.wavelengths) {
                        wv.add(wavelength.getWavelength());
                    }

                    MeasurementTypeHelper measurementTypeHelper = new MeasurementTypeHelper(this);
                    measurementTypeHelper.updateMethodTypes();
                    // The shared dataset list is read again, so the tabs and the dataset picker show
                    // the restored datasets.
                    DatasetsFragment.datasetList.clear();
                    DatasetsFragment.datasetList.addAll(new DatabaseHelper(this).getDatasets());

                    progressBar.setVisibility(View.GONE);
                    Utils.okAlertDialogShow(this, "", getString(R.string.restoreSuccessful));
                } else {
                    Utils.okAlertDialogShow(this, "", getString(R.string.restoreFail));
                }
            } catch (Exception e) {
                Log.e(CLASS_TAG, "Error while restoreDB", e);
                Utils.okAlertDialogShow(this, "", getString(R.string.restorePostProcessingFail));
            }
        }).addOnFailureListener(e -> {
            Log.e(CLASS_TAG, "Error while restore DB", e);
            Utils.okAlertDialogShow(this, "", getString(R.string.restoreFail));
            progressBar.setVisibility(View.GONE);
        });
    }

    /**
     * The adapter and the backup_header row are created together, once, so later listings only
     * notify the existing adapter and never add a second header. With an empty list only the
     * no-backup view is shown.
     */
    private void continueForListViewUpdate() {
        progressBar.setVisibility(View.GONE);

        if (dbBackUpArrayList.size() != 0) {
            llNoBackup.setVisibility(View.GONE);

            if (backUpDBListViewAdapter == null) {
                backUpDBListViewAdapter = new BackUpDBListViewAdapter(this, dbBackUpArrayList);

                @SuppressLint("InflateParams") ViewGroup header = (ViewGroup) getLayoutInflater()
                        .inflate(R.layout.backup_header, lvDbBackUp, false);
                lvDbBackUp.addHeaderView(header);

                lvDbBackUp.setAdapter(backUpDBListViewAdapter);
            } else {
                updateAdapter();
            }

            // The success dialog appears only in BACKUP mode, since in RESTORE mode the listing is
            // not the result of an upload. The screen then turns to RESTORE mode, so a later start
            // lists the backups without uploading another.
            if (backupOrRestore == BACKUP) {
                Utils.okAlertDialogShow(this, "", getString(R.string.backUpSuccessful));
                backupOrRestore = RESTORE;
            }
        } else {
            llNoBackup.setVisibility(View.VISIBLE);
        }
    }

    public void updateAdapter() {
        backUpDBListViewAdapter.notifyDataSetChanged();
    }
    //==========================================================================================

    @SuppressWarnings("UnstableApiUsage")
    private void backUpFileInAppFolder() {
        // Runs on mExecutor: uploads the database file, creates the picture folder, then uploads
        // each picture, all as blocking Drive calls. Any exception fails the Task and reaches the
        // failure listener; the success listener lists the backups again only after every upload
        // returned.
        Tasks.call(mExecutor, () -> {
            Drive drive = getDriveClient();
            java.io.File dbFile = getDatabasePath(DatabaseHelper.DATABASE_NAME);
            // The name joins DATABASE_NAME, ".noe - " and DATABASE_VERSION, so a name N with
            // version 3 gives "N.noe - 3"; retrieveFilesFromAppFolder finds backups by the "N.noe"
            // part. The parent "appDataFolder" places the file in the app's hidden Drive space.
            File metadata = new File()
                    .setName(String.format("%s.noe - %d", DatabaseHelper.DATABASE_NAME, DatabaseHelper.DATABASE_VERSION))
                    .setDescription(Integer.toString(DatabaseHelper.DATABASE_VERSION))
                    .setParents(Collections.singletonList("appDataFolder"))
                    .setMimeType("application/x-sqlite3")
                    .setStarred(true);

            FileContent mediaContent = new FileContent("application/x-sqlite3", dbFile);
            // createdTime is among the requested response fields because the picture folder below
            // is named after it.
            File googleDriveFile = drive.files().create(metadata, mediaContent).setFields("id, name, createdTime").execute();

            // folder named after the backup's creation time holds the pictures
            File metadataFolder = new File()
                    .setName(Long.toString(googleDriveFile.getCreatedTime().getValue()))
                    .setMimeType("application/vnd.google-apps.folder")
                    .setParents(Collections.singletonList("appDataFolder"));

            // A createdTime of 1000 ms, for example, names the folder "1000"; restore and delete
            // rebuild this string from the backup's time to find the folder.
            File parentFolder = drive.files().create(metadataFolder).execute();

            java.io.File picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // getExternalFilesDir or listFiles can return null, and then only the database is
            // uploaded. Only the directory's direct entries are sent, entries without an extension
            // are skipped, and the MIME type is looked up from the extension.
            if (picturesDir != null) {
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                java.io.File[] files = picturesDir.listFiles();
                if (files != null) {
                    for (java.io.File file : files) {
                        String fileExtension = FilenameUtils.getExtension(file.getPath());
                        if (!fileExtension.isEmpty()) {
                            String fileMimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
                            FileContent imageContent = new FileContent(fileMimeType, file);
                            metadata = new File()
                                    .setName(file.getName())
                                    .setMimeType(fileMimeType)
                                    .setParents(Collections.singletonList(parentFolder.getId()));
                            drive.files().create(metadata, imageContent).execute();
                        }
                    }
                }
            }

            return googleDriveFile;
        }).addOnSuccessListener(googleDriveFile -> {
                    Log.d(CLASS_TAG, String.format("Successful created and uploaded file to AppData: ID %s, name %s", googleDriveFile.getId(), googleDriveFile.getName()));
                    retrieveFilesFromAppFolder();
                }
        ).addOnFailureListener(e -> {
            Log.e(CLASS_TAG, "Error while executing backUpFileInAppFolder", e);
            Toast.makeText(this, getString(R.string.errorWhileBackup), Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
        });
    }

    /**
     * Lists files in appDataFolder whose name contains DATABASE_NAME followed by ".noe", the
     * naming the upload uses, asking only for id, name and createdTime.
     */
    private void retrieveFilesFromAppFolder() {
        Tasks.call(mExecutor, () -> {
            Drive drive = getDriveClient();
            return drive.files().list()
                    .setSpaces("appDataFolder")
                    .setQ("mimeType='application/x-sqlite3'")
                    .setFields("files(id, name, createdTime)")
                    .setQ(String.format("name contains '%s.noe'", DatabaseHelper.DATABASE_NAME))
                    .execute();
        }).addOnSuccessListener(queryResult -> {
            // list the data field in response
            List<File> files = queryResult.getFiles();
            // An empty result on a screen launched from BACKUP relaunches in RESTORE mode rather
            // than showing the empty view here.
            if (files.size() == 0 && from == BACKUP) {
                //no data found in Google Drive
                Intent intent = new Intent(this, BackupAndRestoreDriveActivity.class);
                intent.putExtra("BackUpOrRestore", RESTORE);
                intent.putExtra("from", RESTORE);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
            } else {
                try {
                    // The list is cleared and refilled in place, so the field keeps the same
                    // object that was passed to the adapter's constructor.
                    dbBackUpArrayList.clear();
                    for (File file : files) {
                        DbBackUp dbBackUp = new DbBackUp(file);
                        dbBackUpArrayList.add(dbBackUp);
                    }

                    progressBar.setVisibility(View.GONE);

                    continueForListViewUpdate();
                } catch (Exception e) {
                    Log.e(CLASS_TAG, "Error while retrieveFilesFromAppFolder", e);
                    Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }
        }).addOnFailureListener(e -> {
            Log.e(CLASS_TAG, "Error while execute query in retrieveFilesFromAppFolder", e);
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
        });
    }

    @SuppressWarnings("UnstableApiUsage")
    private Task<Boolean> restoreDbFromAppFolder(DbBackUp dbBackUp) {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        mExecutor.execute(() -> {
            Drive drive = getDriveClient();
            try {
                java.io.File localFile = getDatabasePath(DatabaseHelper.DATABASE_NAME);
                // the backup is downloaded beside the database, which it replaces only once complete
                java.io.File downloadFile = new java.io.File(localFile.getPath() + ".download");

                OutputStream outputStream = new FileOutputStream(downloadFile);
                // with the file id in the metadata field, we can download the file
                Drive.Files.Get get = drive.files().get(dbBackUp.getDriveId()).setFields("createdTime");
                // The same Get request, limited to createdTime, is used twice: here to stream the
                // file's bytes, and below through execute() to read its metadata.
                get.executeMediaAndDownloadTo(outputStream);
                outputStream.close();

                // delete old data from local
                outputStream = new FileOutputStream(localFile);
                // Opening the FileOutputStream truncates the live database file; Files.copy then
                // writes the downloaded bytes into it before the temporary file is deleted.
                Files.copy(downloadFile.toPath(), outputStream);
                outputStream.close();
                downloadFile.delete();

                // The backup's createdTime in milliseconds rebuilds the name of its picture
                // folder, for example 1000 gives "1000". If no folder has that name only the
                // database is restored; if several do, only the first one's pictures are
                // downloaded.
                File file = get.execute();
                List<File> driveFolder = drive.files().list().setSpaces("appDataFolder")
                        .setFields("files(id)")
                        .setQ(String.format("mimeType='application/vnd.google-apps.folder' and name = '%s'", file.getCreatedTime().getValue()))
                        .execute().getFiles();
                if (driveFolder.size() > 0) {
                    restoreFilesFromAppFolder(driveFolder.get(0).getId());
                }


                source.setResult(true);
            } catch (IOException e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    @SuppressWarnings("UnstableApiUsage")
    private void restoreFilesFromAppFolder(String parentId) throws IOException {
        Drive drive = getDriveClient();
        String pageToken = null;
        do {
            FileList fileList = drive.files().list()
                    .setSpaces("appDataFolder")
                    .setQ(String.format("'%s' in parents", parentId))
                    .setFields("nextPageToken, files(id, name)")
                    .setPageToken(pageToken)
                    .execute();

            java.io.File picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            for (File file : fileList.getFiles()) {
                java.io.File localFile = new java.io.File(picturesDir, file.getName());
                OutputStream outputStream = new FileOutputStream(localFile);
                drive.files().get(file.getId()).executeMediaAndDownloadTo(outputStream);
                outputStream.close();
            }
            pageToken = fileList.getNextPageToken();
        } while (pageToken != null);
    }

    /**
     * Deletes the chosen database file by its Drive id, then each folder whose name equals the
     * backup's creation time in milliseconds, the name the upload gives its picture folder. On
     * success the list view is redrawn from its current data.
     */
    public void deleteDataFromAppFolder(DbBackUp dbBackUp) {
        Tasks.call(mExecutor, () -> {
            Drive drive = getDriveClient();
            // delete the file in the appDataFolder
            drive.files().delete(dbBackUp.getDriveId()).execute();

            List<File> driveFolder = drive.files().list().setSpaces("appDataFolder")
                    .setFields("files(id)")
                    .setQ(String.format("mimeType='application/vnd.google-apps.folder' and name = '%s'", dbBackUp.getCreatedDate().getTime()))
                    .execute().getFiles();

            if (driveFolder.size() > 0) {
                for (File file : driveFolder) {
                    drive.files().delete(file.getId()).execute();
                }
            }

            // this operation does not return any data, so simply return null
            return null;
        }).addOnSuccessListener(v -> {
            Log.d(CLASS_TAG, "Success delete data from App Folder");
            Toast.makeText(this, getString(R.string.backupDeleted), Toast.LENGTH_SHORT).show();
            updateAdapter();
        }).addOnFailureListener(e -> {
            Log.e(CLASS_TAG, "Fail delete data from App Folder", e);
            Utils.okAlertDialogShow(this, "", getString(R.string.backupDeletedError));
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key the intent uses; onCreate reads it back in preference to the
        // launch extra.
        outState.putInt("BackUpOrRestore", backupOrRestore);
    }

    //region ActionBar
    @Override

    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();



        if (id == android.R.id.home) {
            this.finish();

            return true;

        }



        return super.onOptionsItemSelected(item);

    }
    //endregion

}
