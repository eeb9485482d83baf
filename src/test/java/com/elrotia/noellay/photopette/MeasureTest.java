/*
 * Robolectric tests of the basic measurement flow on a model 1001 photometer. They cover picking
 * types and datasets, auto zero, manual and automatic measurement, notes, photos, the graph and
 * saving. start() connects the unit to a freshly launched main screen. Each test then moves
 * between screens with Steps and idles the looper for simulated time before reading views and the
 * database. The private helpers read numbers from result rows, names from the type list, texts
 * from the dataset list, and buttons from the measurement screen's bar.
 */
package com.elrotia.noellay.photopette;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrotia.noellay.photopette.controller.activity.MainActivity;
import com.elrotia.noellay.photopette.controller.activity.basic_measurement.MeasurementActivity;
import com.elrotia.noellay.photopette.helpers.DatabaseHelper;
import com.elrotia.noellay.photopette.model.Dataset;
import com.elrotia.noellay.photopette.model.DatasetResult;
import com.github.mikephil.charting.charts.CombinedChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Phone;
import host.Photometer;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
    private MainActivity main;
    private Photometer photometer;

    @Before
    public void start() {
        Phone.setUp();
        photometer = Photometer.model1001().putInRange();
        main = Steps.launch();
        Steps.connect(main, photometer);
    }

    @Test
    public void picksWavelengthsThenATypeKeepsAPinAndPicksANewDataset() {
        Activity types = Steps.types(main);
        assertEquals(Arrays.asList("260 nm", "280 nm", "600 nm", "All", "A260/A280", "CELL DENSITY (OD600) (3)",
                "NUCLEIC ACIDS (3)", "NUCLEOTIDES (8)", "PROTEINS (6)"), names(types));
        Steps.find(Steps.typeRow(types, "260 nm"), CheckBox.class, null).get(0).performClick();
        Steps.find(Steps.typeRow(types, "280 nm"), CheckBox.class, null).get(0).performClick();
        Steps.up(types);
        Steps.idle(0);
        // Two checked wavelengths are shown joined by a comma with no space.
        assertEquals("260 nm,280 nm", text(main, R.id.tvMeasurementType));

        Steps.pick(main, "A260/A280");
        assertEquals("A260/A280", text(main, R.id.tvMeasurementType));

        types = Steps.types(main);
        // Pinning moves PROTEINS (6) to index 4, the first application row, ahead of A260/A280.
        // Opening the list again shows that the pin was kept.
        Steps.find(Steps.typeRow(types, "PROTEINS (6)"), TextView.class, "Pin").get(0).performClick();
        Steps.idle(0);
        assertEquals("PROTEINS (6)", names(types).get(4));
        Steps.up(types);
        Steps.idle(0);
        types = Steps.types(main);
        assertEquals("PROTEINS (6)", names(types).get(4));
        Steps.up(types);
        Steps.idle(0);

        // With no datasets saved, only the New dataset row is offered, and picking it names the
        // dataset New dataset.
        assertEquals(Arrays.asList("New dataset"), dataset(0));
        assertEquals("New dataset", text(main, R.id.tvDataset));
    }

    @Test
    public void aGroupsArrowExpandsItAndRowsScrolledBackPickTheirOwnType() {
        Activity types = Steps.types(main);
        ExpandableListView list = types.findViewById(R.id.explvMeasurementType);
        list.setSelection(3);   // down to the Application group, then back up
        Steps.idle(0);
        list.setSelection(0);
        Steps.idle(0);
        List<View> images = Steps.find(Steps.typeRow(types, "NUCLEIC ACIDS (3)"), ImageView.class, null);
        images.get(images.size() - 1).performClick();   // its arrow
        Steps.idle(0);
        // Expanding the group adds its children, such as dsDNA, to the names shown.
        assertTrue(names(types).contains("dsDNA"));
        View all = Steps.typeRow(types, "All");
        // The All row is clicked through its own list, with the position and id that list gives
        // it. After scrolling and expanding, the reused row must still pick All.
        ExpandableListView group = (ExpandableListView) all.getParent();
        int position = group.getPositionForView(all);
        group.performItemClick(all, position, group.getItemIdAtPosition(position));
        Steps.idle(0);
        assertEquals("All", text(main, R.id.tvMeasurementType));
    }

    @Test
    public void datasetListShowsTheTypeOfEachDatasetAfterScrolling() {
        DatabaseHelper db = new DatabaseHelper(main);
        // Twelve A260/A280 datasets, more than the dataset list shows at once, so it has to
        // scroll.
        for (int i = 1; i <= 12; i++) {
            Dataset dataset = new Dataset(null, "Sample " + i);
            dataset.setMeasurementTypeName("A260/A280");
            dataset.setSetValue(0.0);
            dataset.setDeviceType("1001");
            db.setDatasetTable(dataset);
        }
        main = Steps.launch();   // the app opened again reads them
        Steps.pick(main, "A260/A280");
        main.findViewById(R.id.tableRowDatasets).performClick();
        ListView list = Steps.next(main).findViewById(R.id.lvDataset);
        View last = list.getChildAt(list.getChildCount() - 1);
        // The new-dataset row scrolls off the top and the next row in at the bottom, in that row's view.
        list.scrollListBy(list.getChildAt(1).getTop() + last.getBottom() - list.getHeight() + 1);
        Steps.idle(0);
        // Every visible row, including the one scrolled in, must show its type text.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertTrue(list.getChildAt(i).findViewById(R.id.tvMeasurementType).isShown());
        }
    }

    @Test
    public void autoPhotoTurnsOffWhenTheCameraIsDenied() {
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CompoundButton autoPhoto = main.findViewById(R.id.switchAutoPhoto);
        autoPhoto.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Grants every permission asked except CAMERA, so only the camera denial decides whether
        // auto photo stays on.
        int[] answers = new int[asked.requestedPermissions.length];
        for (int i = 0; i < answers.length; i++) {
            answers[i] = Manifest.permission.CAMERA.equals(asked.requestedPermissions[i]) ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
        Steps.idle(0);
        assertFalse(autoPhoto.isChecked());
    }

    @Test
    public void measuresTwoSamplesAndSavesThemWithANoteAndAPhoto() throws IOException {
        Steps.pick(main, "A260/A280");
        dataset(0);
        ((EditText) main.findViewById(R.id.edFactor)).setText("");
        main.findViewById(R.id.tableRowStartMeasurement).performClick();
        Steps.idle(100);
        assertEquals(main.getString(R.string.enterDilutionFactorErrorMessage),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        ((EditText) main.findViewById(R.id.edFactor)).setText("2");
        MeasurementActivity measurement = Steps.autoZero(main);
        Phone.locate(measurement, 52.52, 13.405);
        // One value per wavelength; A260/A280 reads two wavelengths, so two values are given.
        photometer.sample(0.2, 0.4);
        measurement.findViewById(R.id.btnMeasurement).performClick();
        Steps.idle(3000);
        photometer.sample(0.5, 0.25);
        photometer.pressTrigger(1);
        Steps.idle(3000);

        assertEquals("2 measurements taken", text(measurement, R.id.tvMeasurementCount));
        // Row 0 is the newest reading. With factor 2, 0.5 shows as 2 * 1.655 * 0.5 = 1.655 and
        // 0.25 as 0.8275, a ratio of 2.
        assertShows(measurement, 0, 2 * 1.655 * 0.5, 2 * 1.655 * 0.25);
        assertShows(measurement, 1, 2 * 1.655 * 0.2, 2 * 1.655 * 0.4);

        bar(measurement, R.id.ibNote).performClick();
        Steps.idle(0);
        // The bar's note goes to the newest reading, which is stored with turbid. Row 1's own note
        // button below gives the older reading clear.
        Steps.note(measurement, "", "turbid");
        ListView results = measurement.findViewById(R.id.lvDatasetResult);
        Steps.item(results, 1).findViewById(R.id.ibNote).performClick();   // the older reading's own note
        Steps.idle(0);
        Steps.note(measurement, "", "clear");

        bar(measurement, R.id.ibPhoto).performClick();
        Intent camera = shadowOf(measurement).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera's output path starts with /external_files. With that prefix removed, the path
        // under external storage is where an 8 by 8 JPEG is written as the shot.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(),
                shot.getPath().replace("/external_files", "")))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers RESULT_OK for the camera intent, as if the shot had been taken.
        shadowOf(measurement).receiveResult(camera, Activity.RESULT_OK, null);
        Steps.item(results, 0).findViewById(R.id.ibPhoto).performClick();
        Steps.idle(0);
        // Row 0's photo button opens a panel with the picture loaded.
        assertNotNull(((ImageView) Steps.panel(measurement).findViewById(R.id.ivPhoto)).getDrawable());
        Steps.up(measurement);

        shadowOf(measurement).clickMenuItem(R.id.action_graph);
        assertTrue(measurement.findViewById(R.id.llGraph).isShown());
        assertEquals(2, ((CombinedChart) measurement.findViewById(R.id.combineChart)).getData().getScatterData().getDataSets().size());
        measurement.findViewById(R.id.llYAxis).performClick();
        assertTrue(measurement.findViewById(R.id.llyAxisPicker).isShown());

        // Up from the measurement screen asks whether to save, and the positive button confirms.
        Steps.up(measurement);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Steps.idle(0);
        DatabaseHelper db = new DatabaseHelper(main);
        Dataset saved = db.getDatasets().get(0);
        List<DatasetResult> stored = db.getDatasetsResult(saved.getDatasetId());
        assertEquals(2, stored.size());
        DatasetResult newest = stored.get(0);
        assertEquals(2 * 1.655 * 0.5, newest.getWavelengthResults()[0].getAbsorbance(), 0.002);
        // The newest stored row must hold temperature 24.5, device name PM 1001, latitude and
        // longitude as text, its note, and the camera path as its photo. The older row holds
        // clear.
        assertEquals(Arrays.asList(24.5, "PM 1001", "52.52", "13.405", "turbid", shot.getPath(), "clear"), Arrays.asList(
                newest.getTemperature(), newest.getDeviceName(), newest.getLatitute(), newest.getLongitude(),
                newest.getNotes(), newest.getPhoto(), stored.get(1).getNotes()));
        ListView datasets = Steps.tab(main, 1).findViewById(R.id.lvDataset);
        assertEquals(saved.getDatasetName(), ((TextView) datasets.getAdapter().getView(1, null, datasets)
                .findViewById(R.id.tvDatasetName)).getText().toString());
        Steps.tab(main, 0);
        // After saving, the dataset list offers New dataset plus the saved one, and the saved one
        // stays picked.
        assertEquals(Arrays.asList("New dataset", saved.getDatasetName()), dataset(1));
        assertEquals(saved.getDatasetName(), text(main, R.id.tvDataset));
    }

    @Test
    public void aNoteAndAPhotoKeepARatioWithoutValue() {
        Steps.pick(main, "A260/A280");
        main.findViewById(R.id.switchAutoPhoto).performClick();
        MeasurementActivity measurement = Steps.autoZero(main);
        photometer.sample(0.2);                     // clear at 280 nm: A260/A280 has no value
        measurement.findViewById(R.id.btnMeasurement).performClick();
        Steps.idle(3000);
        bar(measurement, R.id.ibNote).performClick();
        Steps.idle(0);
        Steps.note(measurement, "", "turbid");

        DatabaseHelper db = new DatabaseHelper(main);
        DatasetResult stored = db.getDatasetsResult(db.getDatasets().get(0).getDatasetId()).get(0);
        assertEquals("turbid", stored.getNotes());
        // With auto photo on, a photo is stored without pressing the photo button. The
        // concentration stays null because the ratio has no value.
        assertNotNull(stored.getPhoto());
        assertNull(stored.getConcentration());
    }

    @Test
    public void autoZeroInAmbientLightGivesA1AndARetryPasses() {
        Steps.pick(main, "A260/A280");
        Activity zero = Steps.startMeasurement(main);
        // Ambient light of 6000 makes auto zero fail with A1. At 100, the retry started from the
        // trigger passes.
        photometer.ambient = 6000;
        zero.findViewById(R.id.btnAutozero).performClick();
        Steps.idle(1000);
        Steps.ambientLightError(zero, "Error (A1) ");

        photometer.ambient = 100;
        photometer.pressTrigger(2);
        photometer.pressTrigger(2);               // pressed again before the beep: still one run
        Steps.idle(1000);
        MeasurementActivity measurement = Steps.next(zero);
        measurement.findViewById(R.id.btnAutozero).performClick();
        Steps.idle(3000);
        assertFalse("no note before a result", bar(measurement, R.id.ibNote).isEnabled());
    }

    @Test
    public void autoMeasurementTakesThreeReadingsToCompleted() {
        Steps.pick(main, "A260/A280");
        main.findViewById(R.id.switchAutoMeasurement).performClick();
        main.findViewById(R.id.tableRowNoOfReading).performClick();
        main.findViewById(R.id.tableRowTimeInterval).performClick();
        Steps.idle(100);
        Steps.type(main.findViewById(R.id.firstDigit_picker), 3);
        Steps.type(main.findViewById(R.id.sec_number_picker), 3);
        MeasurementActivity measurement = Steps.autoZero(main);
        photometer.sample(0.3, 0.3);
        measurement.findViewById(R.id.btnMeasurement).performClick();
        Steps.idle(100);
        assertEquals("Cancel", text(measurement, R.id.btnMeasurement));
        measurement.onBackPressed();              // refused mid-run, as Up is
        assertFalse(measurement.isFinishing());
        assertEquals(measurement.getString(R.string.cannotBackErrorMessage),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

        // Nine seconds of simulated time cover the three readings. Afterwards the Completed dialog
        // shows and the button reads Measurement again.
        Steps.idle(9000);
        assertEquals("3 measurements taken", text(measurement, R.id.tvMeasurementCount));
        assertEquals("Completed", shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        assertEquals("Measurement", text(measurement, R.id.btnMeasurement));
    }

    @Test
    public void anOlderUnitConnectedNextBeepsAndMeasures() {
        photometer.switchOff();
        // A second unit, PM 1001 B on firmware 1.0.12, is connected after the first is switched
        // off.
        Photometer older = new Photometer("00:11:22:33:10:02", "PM 1001 B", 1001, 260, 280, 600);
        older.firmware = "1.0.12";
        Steps.connect(main, older.putInRange());
        Steps.pick(main, "A260/A280");
        MeasurementActivity measurement = Steps.autoZero(main);
        older.sample(0.2, 0.4);
        measurement.findViewById(R.id.btnMeasurement).performClick();
        Steps.idle(3000);

        assertEquals("1 measurement taken", text(measurement, R.id.tvMeasurementCount));
        // The first write recorded on 0x1902 must be the single byte 1.
        assertArrayEquals(new byte[]{1}, older.written(0x1902).get(0));
    }

    /** A result row shows per wavelength the absorbance and 10^-A * 100 %, and the ratio A1/A2. */
    private static void assertShows(MeasurementActivity measurement, int position, double... absorbances) {
        ListView list = measurement.findViewById(R.id.lvDatasetResult);
        View row = list.getAdapter().getView(position, null, list);
        double[] shown = new double[absorbances.length];
        for (int i = 0; i < absorbances.length; i++) {
            shown[i] = number(row, R.id.llColumn2, i);
            assertEquals(absorbances[i], shown[i], 0.002);
            // The second column shows 10^-A * 100; e.g. A = 0.5 gives about 31.623.
            assertEquals(Math.pow(10, -shown[i]) * 100, number(row, R.id.llColumn3, i), 0.001);
        }
        // The ratio is checked against the shown values, e.g. 1.655 / 0.8275 = 2.
        assertEquals(shown[0] / shown[1], Double.parseDouble(text(row, R.id.tvConcentrationResult)), 0.001);
    }

    /**
     * index picks one wavelength's value inside the column container.
     */
    private static double number(View row, int column, int index) {
        return Double.parseDouble(((TextView) ((ViewGroup) row.findViewById(column)).getChildAt(index)).getText().toString());
    }

    /** A button of the measurement screen's bottom bar (result rows use the same ids). */
    private static View bar(MeasurementActivity measurement, int id) {
        // The lookup starts from btnMeasurement's parent to stay inside the bar, because result
        // rows use the same ids and a plain findViewById could return a row's button.
        return ((View) measurement.findViewById(R.id.btnMeasurement).getParent()).findViewById(id);
    }

    /** Measurement tab, Dataset: the names offered; picks the one at the given row. */
    private List<String> dataset(int pick) {
        // Opens the dataset screen from main. It collects the name of every adapter row through
        // getView, not only the rows on screen, then clicks the row at pick.
        main.findViewById(R.id.tableRowDatasets).performClick();
        Activity datasets = Steps.next(main);
        ListView list = datasets.findViewById(R.id.lvDataset);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(text(list.getAdapter().getView(i, null, list), R.id.tvDatasetName));
        Steps.item(list, pick).performClick();
        Steps.idle(0);
        return names;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        // Trims surrounding spaces, which the Activity form keeps.
        return ((TextView) view.findViewById(id)).getText().toString().trim();
    }

    /** The names of the rows shown, top down: the Wavelength group, then the Application group. */
    private static List<String> names(Activity types) {
        List<String> names = new ArrayList<>();
        for (View name : Steps.find(types.findViewById(R.id.explvMeasurementType), TextView.class, null)) {
            // Only tvExpandedListName texts count, so other TextViews in a row, such as the Pin
            // label, are skipped.
            if (name.getId() == R.id.tvExpandedListName) names.add(((TextView) name).getText().toString());
        }
        return names;
    }
}
