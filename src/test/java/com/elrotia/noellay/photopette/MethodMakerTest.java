/*
 * Robolectric tests that drive the app's screens the way a user would, against a simulated
 * photometer, to check how calibration methods are built from measured standards. Most tests first
 * call measureStandards, which measures four standards and leaves their dataset picked on the
 * method maker tab. The tests then choose a calibration type, enter concentrations, pick a group
 * and create a method. Each result is checked on screen and through DatabaseHelper, which reads
 * what the app saved. Other tests cover refused input, an export, delete and import round trip,
 * and the tutorial row. The helpers share the main field, so every lookup goes through the
 * activity launched in start.
 */
package com.elrotia.noellay.photopette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elrotia.noellay.photopette.controller.activity.MainActivity;
import com.elrotia.noellay.photopette.controller.activity.basic_measurement.MeasurementActivity;
import com.elrotia.noellay.photopette.controller.activity.method_maker.MethodMakerTutorialActivity;
import com.elrotia.noellay.photopette.controller.fragment.MethodMakerFragment;
import com.elrotia.noellay.photopette.helpers.DatabaseHelper;
import com.elrotia.noellay.photopette.model.MeasurementType;
import com.elrotia.noellay.photopette.model.MeasurementTypeData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import host.Phone;
import host.Photometer;

@RunWith(RobolectricTestRunner.class)
public class MethodMakerTest {
    /**
     * The activity every helper searches; the tutorial test replaces it with a second launch to
     * check what persists.
     */
    private MainActivity main;
    /**
     * The simulated device; tests set its next reading with sample before each measurement click.
     */
    private Photometer photometer;

    /**
     * Runs before each test, so every test begins with a new photometer and a freshly launched
     * main activity.
     */
    @Before
    public void start() {
        Phone.setUp();
        photometer = Photometer.model1001().putInRange();
        main = Steps.launch();
    }

    @Test
    public void makesLinearAndQuadraticMethodsFromFourStandardsAndMeasuresWithOne() {
        measureStandards();
        View tab = methodMaker();
        // A user-defined unit "mg/dL" is set here; the measurement at the end expects
        // concentrations printed with this unit.
        tab.findViewById(R.id.tableRowUnitInMethodMaker).performClick();
        tab.findViewById(R.id.btnUserDefined).performClick();
        ((EditText) tab.findViewById(R.id.edUnit)).setText("mg/dL");
        tab.findViewById(R.id.btnOk).performClick();
        // Calibration type 0 is the linear fit, as the straight-line equation checked below shows.
        Activity edit = next(0);
        // Rows are newest reading first, so the last standard, shown as A 0.744, gets 40 and the
        // first, 0.165, gets 10.
        concentrations(edit, "40", "30", "20", "10");
        Steps.find(edit.findViewById(R.id.dataset_list_item), ImageButton.class, null).get(0).performClick();   // the top row's note
        Steps.idle(0);
        Steps.note((FragmentActivity) edit, "top", "top standard");
        // Reads the note back from the first dataset's first result, which is the top row noted on
        // this screen.
        assertEquals("top standard", new DatabaseHelper(main).getDatasetsResult(new DatabaseHelper(main).getDatasets()
                .get(0).getDatasetId()).get(0).getNotes());
        edit.findViewById(R.id.btnNext).performClick();
        Activity graph = Steps.next(edit);
        // By hand: x = concentration 10..40, y = A 0.165, 0.330, 0.496, 0.744; Σx 100, Σy 1.735, Σxy 52.89, Σx² 3000,
        // Σy² 0.935677: m = (4·52.89 − 100·1.735) / (4·3000 − 100²) = 38.06 / 2000 = 0.01903, c = (1.735 − 100·m) / 4
        // = −0.042, R² = 38.06² / (2000 · (4·0.935677 − 1.735²)) = 0.98880.
        assertEquals("y = 0.0190x-0.0420", text(graph, R.id.tvEquation));
        // The R² of 0.98880 is shown to four places as 0.9888.
        assertEquals("0.9888", text(graph, R.id.tvRSquareValue));

        graph.findViewById(R.id.llGroupName).performClick();
        Activity groups = Steps.next(graph);
        addGroup(groups, "Standards");
        addGroup(groups, "Spare");
        // Group rows show names in upper case, so "Spare" is looked up as SPARE.
        group(groups, "SPARE").findViewById(R.id.tvEdit).performClick();
        Steps.idle(0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.edTextInput)).setText("Extra");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        group(groups, "EXTRA").findViewById(R.id.tvDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Steps.idle(0);
        // Checking for "Extra" rather than "Spare" shows that both the rename and the delete
        // reached the database.
        assertFalse(new DatabaseHelper(main).isGroupNameExistsInDB("Extra"));
        group(groups, "STANDARDS").findViewById(R.id.llGroupItem).performClick();
        Steps.idle(0);
        // Tapping a group returns to the graph screen, where the name appears as typed, not in
        // upper case.
        assertEquals("Standards", text(graph, R.id.tvGroupName));
        create(graph, "Lin");
        // The method gives the concentration from A1: the least squares of concentration on absorbance,
        // m = (4·52.89 − 1.735·100) / (4·0.935677 − 1.735²) = 51.9603, c = (100 − 1.735·m) / 4 = 2.4622.
        assertMethod("Lin", "51.9603*A1+2.4622", 0.9888);

        // The calibration type is changed on the graph screen itself, and the equation and R²
        // update without going back.
        graph.findViewById(R.id.llCalibrationType).performClick();
        Steps.idle(100);
        Steps.type(graph.findViewById(R.id.calibrationTypeNumberPicker), 1);
        // The least-squares parabolas through the four points: A = 0.0002075x² + 0.008655x + 0.06175 (R² 0.99821),
        // concentration = −29.9601·A1² + 79.5174·A1 − 2.4825.
        assertEquals("y = 0.0002x2+0.0087x+0.0618", text(graph, R.id.tvEquation));
        assertEquals("0.9982", text(graph, R.id.tvRSquareValue));
        create(graph, "Quad");
        // The squared term is stored as A1*A1 in parentheses, not as a power.
        assertMethod("Quad", "-29.9601*(A1*A1)+79.5174*A1-2.4825", 0.9982);

        Steps.up(graph);
        Steps.up(edit);
        Steps.tab(main, 0);
        Activity types = Steps.types(main);
        // The label counts the group's methods: Lin and Quad were both saved to Standards, giving
        // 2.
        click(Steps.typeRow(types, "STANDARDS (2)"));
        click(Steps.typeRow(types, "Lin"));
        photometer.sample();
        MeasurementActivity measurement = Steps.autoZero(main);
        // A reading set to 0.25 is expected to show as about 1.655 × 0.25 = 0.41375.
        photometer.sample(0.25);
        measurement.findViewById(R.id.btnMeasurement).performClick();
        Steps.idle(3000);
        ListView results = measurement.findViewById(R.id.lvDatasetResult);
        // The adapter builds row 0, the newest result, without the list being laid out.
        View result = results.getAdapter().getView(0, null, results);
        double absorbance = Double.parseDouble(((TextView) ((ViewGroup) result.findViewById(R.id.llColumn2)).getChildAt(0)).getText().toString());
        assertEquals(1.655 * 0.25, absorbance, 0.002);
        // The expected concentration uses the absorbance as displayed, so it is rounded the same
        // way as the app's own input; 0.414 gives 51.9603 × 0.414 + 2.4622 = 23.974 mg/dL.
        assertEquals(String.format("%.3f mg/dL", 51.9603 * absorbance + 2.4622), text(result, R.id.tvConcentrationResult));
    }

    @Test
    public void nextIsRefusedWithoutAConcentrationOrWithTooFewPoints() {
        measureStandards();
        // Type 1 is the quadratic fit, which the second check below shows needs at least three
        // points.
        Activity edit = next(1);
        concentrations(edit, "40", "30", "20", ".");   // a point alone: no value, after Done and leaving the field
        ViewGroup rows = edit.findViewById(R.id.dataset_list_item);
        EditText last = (EditText) Steps.find(rows.getChildAt(3), EditText.class, null).get(0);
        // The editor action and a focus round trip both run, so the lone point is left behind
        // whichever way the row commits its text.
        last.onEditorAction(EditorInfo.IME_ACTION_DONE);
        last.requestFocus();
        last.clearFocus();
        edit.findViewById(R.id.btnNext).performClick();
        assertEquals(edit.getString(R.string.nullIncludedErrorMessage), message());
        // Unchecking the bottom two rows leaves only two points for the three-point calibration.
        Steps.find(rows.getChildAt(3), CheckBox.class, null).get(0).performClick();
        Steps.find(rows.getChildAt(2), CheckBox.class, null).get(0).performClick();
        edit.findViewById(R.id.btnNext).performClick();
        assertEquals("At least 3 data points are needed for this calibration type.", message());
        // Neither refusal starts the graph screen.
        assertNull(shadowOf(edit).getNextStartedActivity());
    }

    /**
     * A concentration of 0.4 must come back as "0.4", with no digits added or lost on the way
     * through storage.
     */
    @Test
    public void aStoredConcentrationShowsWithItsDecimals() {
        measureStandards();
        Activity edit = next(0);
        concentrations(edit, "0.4");
        Steps.find(edit.findViewById(R.id.dataset_list_item), ImageButton.class, null).get(0).performClick();   // the top row's note
        Steps.idle(0);
        Steps.note((FragmentActivity) edit, "top", "top");   // saves the row with its concentration
        Steps.up(edit);
        // Picking the dataset again makes the edit screen reload its rows from what was saved.
        methodMaker().findViewById(R.id.tableRowDatasetsInMethodMaker).performClick();
        Steps.item(((Activity) Steps.next(main)).findViewById(R.id.lvDataset), 0).performClick();
        Steps.idle(0);
        ViewGroup rows = next(0).findViewById(R.id.dataset_list_item);
        assertEquals("0.4", ((EditText) Steps.find(rows.getChildAt(0), EditText.class, null).get(0)).getText().toString());
    }

    @Test
    public void makesARatioMethodOfTwoDifferentWavelengths() {
        measureStandards();
        View tab = methodMaker();
        tab.findViewById(R.id.tableRowCalibrationType).performClick();
        Steps.idle(100);
        // Type 6 shows three wavelength groups, so the third can be set before the type drops to
        // two.
        Steps.type(tab.findViewById(R.id.calibrationTypeNumberPicker), 6);
        Steps.find(tab.findViewById(R.id.rdgWavelengthSelection3), RadioButton.class, "280 nm").get(0).performClick();
        Steps.type(tab.findViewById(R.id.calibrationTypeNumberPicker), 2);   // two wavelengths: the third is no more
        tab.findViewById(R.id.tableRowNext).performClick();
        // With two wavelengths, Next is still refused until the second selection differs from the
        // first.
        assertEquals(main.getString(R.string.duplicateWavelengthErrorMessage), message());
        Steps.find(tab.findViewById(R.id.rdgWavelengthSelection2), RadioButton.class, "280 nm").get(0).performClick();
        tab.findViewById(R.id.tableRowNext).performClick();
        Activity graph = Steps.next(main);
        assertEquals("260 nm / 280 nm", text(graph, R.id.tvEquation));
        assertTrue(graph.findViewById(R.id.tvEquation).isShown());
        pickGroup(graph, "NUCLEIC ACIDS");
        create(graph, "Purity");
        MeasurementType made = method("Purity");
        // The ratio is stored as A1/A2 with the two wavelengths joined as "260280".
        assertEquals("A1/A2 260280", made.getEquation() + " " + made.getWavelengthToCalculate());
    }

    @Test
    public void anExportedMethodDeletedAndImportedIsTheSame() throws IOException {
        measureStandards();
        Activity edit = next(0);
        concentrations(edit, "40", "30", "20", "10");
        edit.findViewById(R.id.btnNext).performClick();
        Activity graph = Steps.next(edit);
        // The instruction set here must survive the export and import checked at the end.
        graph.findViewById(R.id.switchInstruction).performClick();
        ((EditText) graph.findViewById(R.id.edInstruction)).setText("Dilute 1:10");
        pickGroup(graph, "NUCLEIC ACIDS");
        create(graph, "Lin");
        MeasurementType made = method("Lin");
        Steps.up(graph);
        Steps.up(edit);

        Steps.tab(main, 0);
        FragmentActivity types = Steps.types(main);
        // Opening the group reveals the new method's row inside it.
        click(Steps.typeRow(types, "NUCLEIC ACIDS (4)"));
        Steps.find(Steps.typeRow(types, "Lin"), ImageButton.class, null).get(1).performClick();   // its info button
        Steps.idle(0);
        View info = Steps.panel(types);
        // The info panel shows the save time, the author "Ann" set by create, the R² and the
        // equation together.
        assertEquals(made.getDataTime() + " Ann 0.9888 y = 0.0190x-0.0420", text(info, R.id.tvDataAndTime) + " "
                + text(info, R.id.tvCreatedBy) + " " + text(info, R.id.tvRSquareValue) + " " + text(info, R.id.tvEquation));
        info.findViewById(R.id.ibInstruction).performClick();
        assertTrue(info.findViewById(R.id.edInstruction).isShown());
        assertEquals("Dilute 1:10", text(info, R.id.edInstruction));
        shadowOf(types).clickMenuItem(R.id.action_export);
        // Export starts a chooser whose wrapped intent is the mail, carrying the method file as
        // its first stream.
        Intent mail = shadowOf(types).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        Uri file = mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        shadowOf(types).clickMenuItem(R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Steps.idle(0);
        // With every method deleted, the import below has to recreate Lin rather than find the old
        // row.
        assertTrue(new DatabaseHelper(main).getAllMethodType().isEmpty());

        importFile(file);
        Activity view = Steps.next(main);
        // The import opens a screen already filled in with the file's name and equation.
        assertEquals("Lin y = 0.0190x-0.0420", text(view, R.id.edMethodName) + " " + text(view, R.id.tvEquation));
        pickGroup(view, "NUCLEIC ACIDS");
        view.findViewById(R.id.tvCreateMethod).performClick();
        assertEquals(main.getString(R.string.methodCreationSuccessful), message());
        MeasurementType back = method("Lin");
        // The fields are concatenated so that one comparison reports every difference at once.
        assertEquals(made.getEquation() + made.getEquationToShow() + made.getrSquare() + made.getInstruction() + made.getDeviceType(),
                back.getEquation() + back.getEquationToShow() + back.getrSquare() + back.getInstruction() + back.getDeviceType());
        assertEquals(points(made), points(back));
    }

    @Test
    public void importRefusesAnotherFileTypeAndABrokenMethodFile() throws IOException {
        Steps.tab(main, 2);
        // A .txt file is refused with the unsupported-file message even though its content is
        // "{}".
        importFile(write("method.txt", "{}"));
        assertEquals(main.getString(R.string.unsupportedFileText), message());
        // The first string is cut off mid-object, and the second is a complete object; the test
        // expects both to be refused.
        for (String broken : new String[]{"{\"factorName\": 1,", "{\"factorName\": 1, \"equation\": \"x\", \"unit\": \"mg\", "
                + "\"factorAvailable\": 0, \"wavelengthID\": \"1\", \"measurementTypeName\": \"M\", \"wavelengthToCalculate\": \"260 nm\"}"}) {
            importFile(write("method.json", broken));
            Activity view = Steps.next(main);
            assertEquals(main.getString(R.string.corruptedFile), ShadowToast.getTextOfLatestToast());
            // A corrupt file shows a toast and closes the import screen at once.
            assertTrue(view.isFinishing());
        }
    }

    @Test
    public void tutorialRowOpensTheTutorialAndItsCloseHidesItForGood() {
        Steps.tab(main, 2);
        assertTrue(methodMaker().findViewById(R.id.tableRowMethodMakerTutorial).isShown());
        methodMaker().findViewById(R.id.tableRowMethodMakerTutorial).performClick();
        Activity tutorial = Steps.next(main);
        assertTrue(tutorial instanceof MethodMakerTutorialActivity);
        // Four Next taps go through the tutorial pages, and the last one finishes the activity.
        for (int page = 0; page < 4; page++) tutorial.findViewById(R.id.btnNext).performClick();
        assertTrue(tutorial.isFinishing());
        Steps.idle(0);
        methodMaker().findViewById(R.id.ibClose).performClick();
        assertFalse(methodMaker().findViewById(R.id.tableRowMethodMakerTutorial).isShown());
        // A second launch shows that the closed tutorial row stays hidden; GONE is checked because
        // isShown would also be false for a view that is not yet attached.
        main = Steps.launch();
        Steps.tab(main, 2);
        assertEquals(View.GONE, methodMaker().findViewById(R.id.tableRowMethodMakerTutorial).getVisibility());
    }

    /**
     * Measures four standards (A260 shown 0.165, 0.330, 0.496, 0.744, A280 about 0.33, 0.50, 0.58, 0.83), notes the last
     * and picks their dataset on the method maker tab.
     */
    private void measureStandards() {
        Steps.connect(main, photometer);
        Steps.pick(main, "A260/A280");
        MeasurementActivity measurement = Steps.autoZero(main);
        double[][] samples = {{0.1, 0.2}, {0.2, 0.3}, {0.3, 0.35}, {0.45, 0.5}};
        for (double[] sample : samples) {
            photometer.sample(sample[0], sample[1]);
            measurement.findViewById(R.id.btnMeasurement).performClick();
            Steps.idle(3000);
        }
        ((View) measurement.findViewById(R.id.btnMeasurement).getParent()).findViewById(R.id.ibNote).performClick();
        Steps.idle(0);
        Steps.note(measurement, "", "top");
        Steps.up(measurement);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Steps.idle(0);
        Steps.tab(main, 2);
        methodMaker().findViewById(R.id.tableRowDatasetsInMethodMaker).performClick();
        Activity datasets = Steps.next(main);
        ListView list = datasets.findViewById(R.id.lvDataset);
        // Item 0 is the dataset just measured.
        Steps.item(list, 0).performClick();
        Steps.idle(0);
    }

    /**
     * The fragment is searched for on each call because main can be replaced; it throws
     * AssertionError if no method maker fragment is attached.
     */
    private View methodMaker() {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MethodMakerFragment) return fragment.getView();
        }
        throw new AssertionError("no method maker tab");
    }

    /** Method maker tab: the calibration type at the picker's value, then Next. */
    private Activity next(int type) {
        View tab = methodMaker();
        tab.findViewById(R.id.tableRowCalibrationType).performClick();
        Steps.idle(100);
        Steps.type(tab.findViewById(R.id.calibrationTypeNumberPicker), type);
        tab.findViewById(R.id.tableRowNext).performClick();
        return Steps.next(main);
    }

    /** The concentrations of the rows, top down (the newest reading first). */
    private static void concentrations(Activity edit, String... values) {
        ViewGroup rows = edit.findViewById(R.id.dataset_list_item);
        for (int i = 0; i < values.length; i++) ((EditText) Steps.find(rows.getChildAt(i), EditText.class, null).get(0)).setText(values[i]);
    }

    /**
     * The author is always "Ann", which the export test expects in the info panel.
     */
    private static void create(Activity graph, String name) {
        ((EditText) graph.findViewById(R.id.edMethodName)).setText(name);
        ((EditText) graph.findViewById(R.id.edCreatedBy)).setText("Ann");
        graph.findViewById(R.id.tvCreateMethod).performClick();
        assertEquals(graph.getString(R.string.methodCreationSuccessful), message());
    }

    /**
     * Returns the first saved method with exactly this name, read fresh from the database, and
     * fails the test if there is none.
     */
    private MeasurementType method(String name) {
        for (MeasurementType type : new DatabaseHelper(main).getAllMethodType()) {
            if (type.getMeasurementTypeName().equals(name)) return type;
        }
        throw new AssertionError(name + " is not saved");
    }

    /** The saved method's equation and R², and its points (A, concentration) in concentration order. */
    private void assertMethod(String name, String equation, double rSquare) {
        MeasurementType made = method(name);
        assertEquals(equation, made.getEquation());
        // A delta of 0 demands that the stored R² equals the rounded value exactly.
        assertEquals(rSquare, made.getrSquare(), 0);
        assertEquals("[0.165 10.0, 0.33 20.0, 0.496 30.0, 0.744 40.0]", points(made));
    }

    /**
     * Each point prints as absorbance, a space and concentration, with Java's double formatting,
     * e.g. "0.33 20.0".
     */
    private String points(MeasurementType method) {
        List<String> points = new ArrayList<>();
        for (MeasurementTypeData point : new DatabaseHelper(main).getMeasurementTypeData(method.getMeasurementTypeID())) {
            points.add(point.getAbsorbance() + " " + point.getConcentration());
        }
        return points.toString();
    }

    /**
     * Adds a group through the menu and the text-input dialog on the groups screen.
     */
    private static void addGroup(Activity groups, String name) {
        shadowOf(groups).clickMenuItem(R.id.action_add);
        Steps.idle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edTextInput)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Group row: the group list, where the named group is tapped. */
    private static void pickGroup(Activity screen, String name) {
        screen.findViewById(R.id.llGroupName).performClick();
        group(Steps.next(screen), name).findViewById(R.id.llGroupItem).performClick();
        Steps.idle(0);
    }

    /**
     * Rows are built from the adapter one by one; the first whose group name matches exactly is
     * returned, and an unmatched name fails the test.
     */
    private static View group(Activity groups, String name) {
        ListView list = groups.findViewById(R.id.lvGroup);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.tvGroupName).equals(name)) return row;
        }
        throw new AssertionError(name + " is not listed");
    }

    /** Taps a row of the type list: a group expands, a method is picked. */
    private static void click(View row) {
        ExpandableListView list = (ExpandableListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Steps.idle(100);
    }

    /**
     * Writes the text as UTF-8 into the app's external files directory, replacing any file of that
     * name.
     */
    private File write(String name, String content) throws IOException {
        File file = new File(main.getExternalFilesDir(null), name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    /** Method maker tab, Import: the document picker answers with the file (a document of another app). */
    private void importFile(File file) {
        // The file is shared through the app's FileProvider, whose authority is the package name
        // plus ".provider", so the import receives a content URI.
        importFile(FileProvider.getUriForFile(main, main.getPackageName() + ".provider", file));
    }

    /**
     * Checks that Import opens a chooser around ACTION_GET_CONTENT, then answers it with RESULT_OK
     * and the file as the data.
     */
    private void importFile(Uri file) {
        Steps.tab(main, 2);
        shadowOf(main).clickMenuItem(R.id.action_import);
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
    }

    /**
     * Reads the message of the most recent alert dialog, which is how the app reports both errors
     * and success.
     */
    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
