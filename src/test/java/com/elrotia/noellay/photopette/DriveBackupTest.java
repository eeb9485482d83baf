/*
 * Robolectric tests walk the backup and restore screens that open from the Settings tab. Each test
 * builds its path with settings(), backUp() and delete(), then uses await() to wait for Drive work
 * that runs off the main thread. Every test removes the backups it made before it ends, either
 * through a row's Delete or through DriveServer.delete. That keeps the server empty whatever order
 * the tests run in, and restoreWithNoBackupShowsTheNoBackupPanel depends on that empty state.
 */
package com.elrotia.noellay.photopette;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.elrotia.noellay.photopette.controller.activity.MainActivity;
import com.elrotia.noellay.photopette.helpers.DatabaseHelper;
import com.elrotia.noellay.photopette.helpers.FileHelper;
import com.elrotia.noellay.photopette.model.Dataset;
import com.elrotia.noellay.photopette.model.DbBackUp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import host.DriveServer;
import host.SignInService;

@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {

    /**
     * Polls done until it returns true, idling the main looper between checks so posted callbacks,
     * dialogs and list updates can run. It fails with "timed out" once 30000 ms have passed since
     * the call. The 20 ms sleep gives background threads time to progress between polls.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * True only when the latest alert dialog is still showing and its message equals the string
     * resource. A missing dialog, a dismissed one or one with another message returns false, so
     * await keeps waiting.
     */
    private static boolean dialogSays(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && RuntimeEnvironment.getApplication().getString(message).equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    /** Splash, tutorial, main screen, Settings tab, Backup & Restore row. */
    private static Activity settings() {
        Activity main = Steps.launch();
        Steps.tab((MainActivity) main, 3);
        // The Backup and Restore buttons that callers click next are looked up on main itself, so
        // this click must show them inside the same activity rather than start a new one.
        main.findViewById(R.id.llBackupAndRestore).performClick();
        return main;
    }

    /** Settings, Back up now (signing in when asked): the backup screen, after its success dialog. */
    private static Activity backUp(Activity main) throws InterruptedException {
        main.findViewById(R.id.btnBackup).performClick();
        Activity backup = Steps.next(main);
        // The sign-in answer is given on the new backup screen before the wait starts, so the
        // upload can go ahead. The wait then ends only when the success dialog is up.
        SignInService.answer(backup);
        await(() -> dialogSays(R.string.backUpSuccessful));
        return backup;
    }

    /** A backup row's Delete, confirmed, until Drive has deleted it. */
    private static void delete(View row) throws InterruptedException {
        // Clears toasts first, so a backupDeleted toast left by an earlier delete cannot end the
        // wait below at once.
        ShadowToast.reset();
        row.findViewById(R.id.tvDelete).performClick();
        // Confirms the delete in the dialog that the row's Delete button opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> RuntimeEnvironment.getApplication().getString(R.string.backupDeleted).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void backupThenRestoreBringsBackTheDeletedDatasetAndPicture() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = new DatabaseHelper(app);
        // Stores two datasets, River then Lake, each with device type 1001, so that one can be
        // deleted and the other kept.
        for (String name : new String[]{"River", "Lake"}) {
            Dataset dataset = new Dataset(null, name);
            dataset.setDeviceType("1001");
            db.setDatasetTable(dataset);
        }
        byte[] jpg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        // The restore must put River.jpg back in this pictures folder with the same bytes.
        File pictures = new File(FileHelper.getFilePath(app, Environment.DIRECTORY_PICTURES));
        File picture = new File(pictures, "River.jpg");
        Files.write(picture.toPath(), jpg);
        for (int i = 1; i <= 100; i++) Files.write(new File(pictures, "Lake" + i + ".jpg").toPath(), jpg);   // over one listing page

        Activity main = settings();
        Activity backup = backUp(main);
        // Leaving the backup screen returns to main, which is still on the Settings tab.
        Steps.up(backup);

        // Remembers the first dataset before it is deleted. After the restore it is compared by
        // position, so the restored list must keep the same order.
        Dataset gone = db.getDatasets().get(0);
        ListView tab = Steps.tab((MainActivity) main, 1).findViewById(R.id.lvDataset);
        Steps.item(tab, 1).findViewById(R.id.tvDelete).performClick();   // the tab's first row, after its header
        // Idles so the confirmation dialog exists before its positive button is looked up.
        Steps.idle(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Steps.idle(0);
        // Removes every picture, and each delete must succeed, so the 101 files checked later can
        // only have come from the restore.
        for (File file : pictures.listFiles()) assertTrue(file.delete());
        // One dataset left proves the delete reached the database before the restore runs.
        assertEquals(1, db.getDatasets().size());
        Steps.tab((MainActivity) main, 3);

        main.findViewById(R.id.btnRestore).performClick();
        Activity restore = Steps.next(main);
        ListView list = restore.findViewById(R.id.lvDbBackUp);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);   // header + one backup
        View row = Steps.item(list, 1);
        row.findViewById(R.id.ibRestore).performClick();
        await(() -> dialogSays(R.string.restoreSuccessful));

        // A fresh DatabaseHelper reads the database as the restore left it.
        ArrayList<Dataset> restored = new DatabaseHelper(app).getDatasets();
        assertEquals(2, restored.size());
        assertEquals(gone.getDatasetName(), restored.get(0).getDatasetName());
        assertArrayEquals(jpg, Files.readAllBytes(picture.toPath()));
        // 101 is River.jpg plus Lake1.jpg to Lake100.jpg, so the pictures past the first listing
        // page came back too.
        assertEquals(101, pictures.listFiles().length);

        // Deleting the only backup leaves Drive empty for other tests, and the list drops from 2
        // rows to the header alone.
        delete(row);
        assertEquals(1, list.getAdapter().getCount());

        Steps.up(restore);
        assertEquals(3, tab.getAdapter().getCount());   // header + both datasets, without a new start
    }

    @Test
    public void turningTheBackupScreenUploadsNoOtherBackup() throws Exception {
        Activity main = settings();
        Activity backup = backUp(main);
        // Row count before the turn, header included.
        int rows = ((ListView) backup.findViewById(R.id.lvDbBackUp)).getAdapter().getCount();
        // recreate destroys and rebuilds the activity as a configuration change would. The rebuilt
        // screen must not start another upload, so its row count has to match.
        backup.recreate();
        Steps.idle(0);
        // The old instance is gone after recreate, so the resumed activity is fetched from the
        // lifecycle registry.
        Activity turned = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        ListView list = turned.findViewById(R.id.lvDbBackUp);
        await(() -> list.getAdapter() != null);
        assertEquals(rows, list.getAdapter().getCount());
        // Row 0 is the header. Each backup row from 1 on is removed on Drive, so later tests start
        // with none.
        for (int i = 1; i < rows; i++) DriveServer.delete(((DbBackUp) list.getAdapter().getItem(i)).getDriveId());
    }

    @Test
    public void aFailedRestoreKeepsTheDatabase() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Dataset dataset = new Dataset(null, "River");
        dataset.setDeviceType("1001");
        new DatabaseHelper(app).setDatasetTable(dataset);
        Activity main = settings();
        Activity backup = backUp(main);
        ListView list = backup.findViewById(R.id.lvDbBackUp);
        DriveServer.delete(((DbBackUp) list.getAdapter().getItem(1)).getDriveId());   // from another phone meanwhile
        Steps.item(list, 1).findViewById(R.id.ibRestore).performClick();
        await(() -> dialogSays(R.string.restoreFail));
        // The dataset saved before the backup is still first, so the failed restore left the
        // database unchanged.
        assertEquals("River", new DatabaseHelper(app).getDatasets().get(0).getDatasetName());
    }

    @Test
    public void deletingTheFirstOfTwoBackupsLeavesOneRow() throws Exception {
        Activity main = settings();
        // Makes two backups. Each time the success dialog is dismissed and the screen left, so the
        // next Back up now click is made on main.
        for (int i = 0; i < 2; i++) {
            Activity backup = backUp(main);
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            Steps.up(backup);
        }
        main.findViewById(R.id.btnRestore).performClick();
        Activity restore = Steps.next(main);
        ListView list = restore.findViewById(R.id.lvDbBackUp);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);   // header + two backups

        Steps.item(list, 1).findViewById(R.id.tvDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Steps.item(list, 1);   // the list as shown at once, before Drive answers
        // The two children are the header and the one remaining backup, already shown before Drive
        // confirms the delete.
        assertEquals(2, list.getChildCount());
        // Waits for the first delete's toast. delete() below clears toasts before its own delete.
        await(() -> RuntimeEnvironment.getApplication().getString(R.string.backupDeleted).equals(ShadowToast.getTextOfLatestToast()));
        delete(Steps.item(list, 1));   // the other one too, so Drive is left empty
    }

    @Test
    public void restoreWithNoBackupShowsTheNoBackupPanel() throws Exception {
        Activity main = settings();
        main.findViewById(R.id.btnRestore).performClick();
        Activity restore = Steps.next(main);
        SignInService.answer(restore);
        await(() -> shadowOf(restore).peekNextStartedActivity() != null);   // it reopens itself to say so
        Activity again = Steps.next(restore);
        View panel = again.findViewById(R.id.llNoBackup);
        await(() -> panel.getVisibility() == View.VISIBLE);
        // A count of 0 means the list has neither header nor rows when no backup exists.
        assertEquals(0, ((ListView) again.findViewById(R.id.lvDbBackUp)).getCount());
    }
}
