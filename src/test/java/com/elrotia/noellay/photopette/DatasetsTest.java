/*
 * Robolectric tests of saved datasets, built in setup on a simulated 1001. Two A260/A280 datasets
 * are measured through the UI: the first is finished, and the second's measurement screen is left
 * open. Tests then close that screen and use the Datasets tab, or reach the dataset list through
 * its menu, to check renaming, the detail table, popups, chart, sharing, export and deletion. A
 * DatabaseHelper opened after the measurements lets assertions read the stored rows directly.
 */
package com.elrotia.noellay.photopette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elrotia.noellay.photopette.controller.activity.MainActivity;
import com.elrotia.noellay.photopette.controller.activity.dataset.DatasetListActivity;
import com.elrotia.noellay.photopette.helpers.DatabaseHelper;
import com.elrotia.noellay.photopette.helpers.FileHelper;
import com.elrotia.noellay.photopette.model.DatasetResult;
import com.github.mikephil.charting.charts.CombinedChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import host.Phone;
import host.Photometer;

/** Two datasets of two readings each: A (older, a photo per reading, a temperature warning on its second), B. */
@RunWith(RobolectricTestRunner.class)
public class DatasetsTest {
    /**
     * Per dataset, the first pair is the two sample absorbances of the reading started by button,
     * and the second pair those of the reading started by the device trigger.
     */
    private static final double[] A = {0.2, 0.4, 0.5, 0.25}, B = {0.1, 0.3, 0.6, 0.2};
    private MainActivity main;
    private Photometer photometer;
    /**
     * B's measurement screen, still open after setup; done(measurementB) leaves it through Up and
     * the confirm dialog.
     */
    private Activity measurementB;
    private DatabaseHelper db;

    @Before
    public void start() {
        Phone.setUp();
        photometer = Photometer.model1001().putInRange();
        main = Steps.launch();
        Steps.connect(main, photometer);
        done(measure(true, A));
        measurementB = measure(false, B);
        db = new DatabaseHelper(main);
    }

    @Test
    public void tabRefusesAnEmptyOrUsedNameThenRenamesAndShowsTheDetail() {
        done(measurementB);
        ListView list = Steps.tab(main, 1).findViewById(R.id.lvDataset);
        // Row 1 shows B and row 2 shows A, newest first, matching the database, whose index 0 is
        // B.
        String nameB = text(Steps.item(list, 1), R.id.tvDatasetName);
        assertEquals(Arrays.asList(nameB, "Measurement type: A260/A280"), Arrays.asList(db.getDatasets().get(0).getDatasetName(),
                text(Steps.item(list, 2), R.id.tvMeasurementType)));
        Steps.item(list, 2).findViewById(R.id.tvEdit).performClick();
        Steps.idle(0);
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.edTextInput);
        // Two refusals, each leaving the dialog open: a blank name gets the error message, and B's
        // name, already in use, gets the warning.
        for (String[] refused : new String[][]{{"  ", main.getString(R.string.renameDatasetErrorMessage)},
                {nameB, main.getString(R.string.renameDatasetWarningMessage)}}) {
            name.setText(refused[0]);
            rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(refused[1], String.valueOf(name.getError()));
            assertTrue(rename.isShowing());
        }
        name.setText(" Lake ");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(rename.isShowing());
        // The name is stored trimmed, as Lake, on A, which is database index 1.
        assertEquals(Arrays.asList(nameB, "Lake"), Arrays.asList(db.getDatasets().get(0).getDatasetName(), db.getDatasets().get(1).getDatasetName()));

        Steps.item(list, 2).findViewById(R.id.llDatasetItem).performClick();
        Activity detail = Steps.next(main);
        ListView table = detail.findViewById(R.id.lvDatasetDetail);
        // Item 0 is A's newest reading, 0.5 and 0.25: 1.655 × 0.5 = 0.8275 and 1.655 × 0.25 =
        // 0.41375, shown as 0.827 and 0.413.
        Steps.item(table, 0).findViewById(R.id.llFirstRowResult).performClick();
        View newest = Steps.item(table, 0);
        assertEquals(Arrays.asList("260", "280", "0.827", "0.413", "Ratio"), Arrays.asList(cell(newest, R.id.llColumn1, 0),
                cell(newest, R.id.llColumn1, 1), cell(newest, R.id.llColumn2, 0), cell(newest, R.id.llColumn2, 1),
                text(newest, R.id.tvConcentrationText)));
        // A was measured with auto photo on, so the reading has a time and a photo button.
        assertTrue(newest.findViewById(R.id.tvDataAndTime).getVisibility() == View.VISIBLE
                && newest.findViewById(R.id.ibPhoto).getVisibility() == View.VISIBLE);
        newest.findViewById(R.id.ivWarning).performClick();
        // The warning popup lists the arrow before the text, so it sits below its icon; it is the
        // warning carried by A's 30 degree reading.
        assertEquals("\u25B2|" + main.getString(R.string.tWarning).trim() + "|", popup());
        newest.findViewById(R.id.tvCuveTip).performClick();
        // The cuvette tip lists the text before a down arrow, so it opens above its anchor.
        assertEquals(main.getString(R.string.doneByPlastic) + "|\u25BC|", popup());
        shadowOf(detail).clickMenuItem(R.id.action_graph);
        CombinedChart chart = detail.findViewById(R.id.combineChart);
        assertTrue(chart.isShown());
        assertEquals(2, chart.getData().getScatterData().getDataSets().size());
        detail.findViewById(R.id.llYAxis).performClick();
        // Choosing value 1 on the Y-axis picker switches the axis label to transmittance.
        Steps.type(detail.findViewById(R.id.yAxisPicker), 1);
        assertEquals(main.getString(R.string.transmittanceFullText), text(detail.getWindow().getDecorView(), R.id.tvYAxis));
        chart.performLongClick();
        // A long press on the chart starts a chooser whose wrapped intent carries one stream.
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(1, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void activityExportsBothDatasetsAsMeasuredWithAZipOfThePhotosThenDeletesThem() throws Exception {
        shadowOf(measurementB).clickMenuItem(R.id.action_dataset);
        DatasetListActivity datasets = Steps.next(measurementB);
        ListView list = datasets.findViewById(R.id.lvDataset);
        String nameA = text(Steps.item(list, 2), R.id.tvDatasetName), nameB = text(Steps.item(list, 1), R.id.tvDatasetName);
        // A long press enters selection mode; select all then covers both datasets for the export
        // and, later, the delete.
        Steps.item(list, 1).findViewById(R.id.llDatasetItem).performLongClick();
        datasets.findViewById(R.id.ibSelectAll).performClick();
        datasets.findViewById(R.id.ibExport).performClick();
        confirm();
        Intent send = shadowOf(datasets).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<File> files = new ArrayList<>();
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) files.add(FileHelper.readFile(uri.getPath()));
        // The first stream is the CSV, written to the app's external Documents folder.
        assertEquals(datasets.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), files.get(0).getParentFile());
        List<String> rows = new ArrayList<>();
        // Only lines opening with a quote and a dataset name are data rows; all other lines are
        // skipped.
        for (String line : Files.readAllLines(files.get(0).toPath())) if (line.startsWith("\"" + nameA) || line.startsWith("\"" + nameB)) rows.add(line);
        assertEquals(4, rows.size());
        // Rows run newest first: B's trigger reading, then B's first reading, then the same two
        // for A.
        assertRow(rows.get(0), nameB, B[2], B[3]);
        assertRow(rows.get(1), nameB, B[0], B[1]);
        assertRow(rows.get(2), nameA, A[2], A[3]);
        assertRow(rows.get(3), nameA, A[0], A[1]);
        // The second file is the map, and the third is a zip holding A's two photos; B was
        // measured without photos.
        assertTrue(files.get(1).getName().startsWith("Map "));
        try (ZipFile photos = new ZipFile(files.get(2))) {
            assertEquals(2, Collections.list(photos.entries()).size());
        }

        // The selection made for the export is still active, so delete removes both datasets and
        // the empty-list message shows.
        datasets.findViewById(R.id.ibDelete).performClick();
        confirm();
        assertTrue(db.getDatasets().isEmpty());
        assertTrue(datasets.findViewById(R.id.tvNoDataset).isShown());
    }

    @Test
    public void deletingADatasetOnTheTabRemovesItsResultsAndPhotos() {
        done(measurementB);
        ListView list = Steps.tab(main, 1).findViewById(R.id.lvDataset);
        // Index 1 is A, the dataset measured with photos.
        int idA = db.getDatasets().get(1).getDatasetId();
        List<DatasetResult> results = db.getDatasetsResult(idA);
        assertTrue(FileHelper.readFile(results.get(0).getPhoto()).exists());
        Steps.item(list, 2).findViewById(R.id.tvDelete).performClick();
        confirm();
        assertEquals(1, db.getDatasets().size());
        // The list drops from three items to two.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(db.getDatasetsResult(idA).isEmpty());
        for (DatasetResult result : results) {
            // Each reading's per-wavelength results and its photo file are gone too.
            assertEquals(0, db.getWavelengthResult(result.getDatasetResultId()).length);
            assertFalse(FileHelper.readFile(result.getPhoto()).exists());
        }
    }

    /** A dataset CSV row: the name, then absorbance and transmittance per wavelength, then the ratio A1/A2. */
    private static void assertRow(String row, String name, double a1, double a2) {
        // Dropping the first quote and splitting on the quoted separator leaves cell 0 as the bare
        // name; cells 4 and 6 hold the two absorbances and cell 8 the ratio.
        String[] cells = row.substring(1).split("\",\"");
        assertEquals(name, cells[0]);
        // The displayed absorbance is 1.655 × the sampled one, so 0.6 gives 0.993, and
        // transmittance is 10^-A × 100, about 10.16 %; the tolerances allow for rounding in the
        // file.
        assertEquals(1.655 * a1, Double.parseDouble(cells[4]), 0.002);
        assertEquals(Math.pow(10, -Double.parseDouble(cells[4])) * 100, Double.parseDouble(cells[5]), 0.001);
        assertEquals(1.655 * a2, Double.parseDouble(cells[6]), 0.002);
        assertEquals(Double.parseDouble(cells[4]) / Double.parseDouble(cells[6]), Double.parseDouble(cells[8]), 0.001);
    }

    /** The texts of the popup shown last: its arrow and its text. */
    private static String popup() {
        // The popup comes from the application's shadow and must still be showing.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup content = (ViewGroup) popup.getContentView();
        String texts = "";
        // Each child's text is followed by a bar, so an arrow-above layout reads as arrow|text|.
        for (int i = 0; i < content.getChildCount(); i++) texts += ((TextView) content.getChildAt(i)).getText() + "|";
        return texts;
    }

    /** Measurement tab: A260/A280 into a new dataset, auto-zero on the blank, two readings; the measurement screen. */
    private Activity measure(boolean photo, double... a) {
        pick("A260/A280");
        main.findViewById(R.id.tableRowDatasets).performClick();
        ListView names = Steps.next(main).findViewById(R.id.lvDataset);
        Steps.item(names, 0).performClick();
        Steps.idle(0);
        // Auto photo is switched on just for this measurement and off again at the end, so the
        // next call starts with it off.
        if (photo) main.findViewById(R.id.switchAutoPhoto).performClick();
        Activity zero = Steps.startMeasurement(main);
        // An empty sample serves as the blank for auto-zero.
        photometer.sample();
        zero.findViewById(R.id.btnAutozero).performClick();
        Steps.idle(1000);
        Activity measurement = Steps.next(zero);
        photometer.sample(a[0], a[1]);
        measurement.findViewById(R.id.btnMeasurement).performClick();
        // The idle times give the simulated device time to answer before the next step.
        Steps.idle(3000);
        // Only the photo dataset's trigger reading is taken at 30 degrees, which gives A its
        // temperature warning.
        photometer.setTemperature(photo ? 30 : 25);
        photometer.sample(a[2], a[3]);
        photometer.pressTrigger(1);
        Steps.idle(3000);
        if (photo) main.findViewById(R.id.switchAutoPhoto).performClick();
        return measurement;
    }

    /** Up on the measurement screen, and confirm leaving it. */
    private static void done(Activity measurement) {
        Steps.up(measurement);
        confirm();
    }

    /** The positive button of the dialog shown last. */
    private static void confirm() {
        // Idling first lets the dialog appear; idling afterwards lets its action run.
        Steps.idle(0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Steps.idle(0);
    }

    /** Measurement tab, Measurement type: taps the named application type. */
    private void pick(String name) {
        main.findViewById(R.id.tableRowMeasurementType).performClick();
        // Walks up from the label to the list's direct child, so the click goes through the list
        // and reaches its item-click handling.
        View row = label(Steps.next(main).findViewById(R.id.explvMeasurementType), name);
        while (!(row.getParent() instanceof ExpandableListView)) row = (View) row.getParent();
        ExpandableListView list = (ExpandableListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Steps.idle(0);
    }

    private static View label(View view, String name) {
        // Depth-first search for the expanded-list label with this text; returns null when none
        // matches.
        if (view.getId() == R.id.tvExpandedListName && name.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = label(((ViewGroup) view).getChildAt(i), name);
            if (found != null) return found;
        }
        return null;
    }

    private static String cell(View row, int column, int index) {
        return ((TextView) ((ViewGroup) row.findViewById(column)).getChildAt(index)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString().trim();
    }
}
