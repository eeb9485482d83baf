/*
 * Export starts in selectExportItems, whose four ticks live in selectedTrueFalse and are kept
 * between calls. OK with at least one tick runs sendData, which can also be called directly.
 * sendData builds both CSV strings for every selected dataset, writes them to the Documents folder
 * under a timestamped name, zips the collected photo and curve files, and hands all ticked files
 * to a mail chooser. The helper keeps state between its methods: building the dataset CSV refills
 * the photo and curve path lists that the zips read. createCSVHeaderString also sets deviceType,
 * which createCSVDataString then reads for the same dataset, so the header must be built before
 * the rows.
 */
package com.elrotia.noellay.photopette.helpers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.model.Dataset;
import com.elrotia.noellay.photopette.model.DatasetResult;
import com.elrotia.noellay.photopette.model.WavelengthResult;
import com.elrotia.noellay.photopette.util.FilesWithAESEncryption;
import com.elrotia.noellay.photopette.util.Logs;
import com.elrotia.noellay.photopette.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the two dataset list screens, DatasetListActivity and the Datasets tab (DatasetsFragment),
 * do with their datasets: delete one with its photos, and export the selected ones (dataset CSV,
 * map CSV, photos zip, standard curves zip) through a mail chooser. Each screen keeps one
 * instance over its own selection list, so the export ticks last as long as the screen.
 */
public class DatasetListHelper {

    /**
     * Tag for the Log.d output of deletePhotos.
     */
    private final String CLASS_TAG = DatasetListHelper.class.getSimpleName();

    /**
     * Used for strings, dialogs, file paths, the FileProvider authority and starting the chooser.
     */
    private final Context context;
    private final DatabaseHelper databaseHelper;
    /**
     * The owning screen's own selection list, held by reference, so each export reads whatever is
     * selected at that moment.
     */
    private final ArrayList<Dataset> selectedDatasetArrayList;
    /**
     * Absolute paths of result photos. createCSVStringForExcelOrDrive clears and refills it on
     * each export, one entry per result that has a photo, and getFilesAndSaveInZip reads it.
     */
    private final ArrayList<String> photoToAttachArrayList = new ArrayList<>();
    /**
     * Device type codes of the dataset being written. createCSVHeaderString and
     * createCSVStringForMap reassign it, and createCSVDataString reads it.
     */
    private List<Integer> deviceType = new ArrayList<>();

    /**
     * Absolute paths of standard curve files for the current export, each added at most once.
     */
    private final ArrayList<String> curveToAttachArrayList = new ArrayList<>();

    AlertDialog.Builder exportItemDialogBuilder;
    List<String> exportItemList;
    /**
     * One tick per export item, by index: 0 dataset CSV, 1 map CSV, 2 photos zip, 3 standard
     * curves zip. All start ticked. The dialog writes into this array, so a later dialog or a
     * direct sendData call uses the last ticks.
     */
    boolean[] selectedTrueFalse = {true, true, true, true};

    /**
     * Only stores references; nothing is loaded until a method is called.
     */
    public DatasetListHelper(Context context, DatabaseHelper databaseHelper, ArrayList<Dataset> selectedDatasetArrayList) {
        this.context = context;
        this.databaseHelper = databaseHelper;
        this.selectedDatasetArrayList = selectedDatasetArrayList;
    }

    private String getString(int resId) {
        return context.getString(resId);
    }

    /**
     * Delete the dataset's photos and remove the dataset from the database
     *
     * @param datasetId the selected dataset's id
     */
    public void deleteDataset(int datasetId) {
        // deletePhotos looks up the dataset's results by id, so it must run while the dataset is
        // still in the database.
        deletePhotos(datasetId);
        databaseHelper.deleteDataset(datasetId);
    }

    /**
     * Delete the photos of a dataset before deleting the dataset
     *
     * @param datasetId the selected dataset's id
     */
    private void deletePhotos(int datasetId) {

        ArrayList<DatasetResult> datasetResultArrayList = databaseHelper.getDatasetsResult(datasetId);
        for (DatasetResult dr : datasetResultArrayList) {
            // An empty photo string means the result has no photo, so there is no file to remove.
            if (!dr.getPhoto().equals("")) {
                // The outcome is only logged; a failed file deletion does not stop the dataset
                // from being deleted.
                boolean fileDeleted = FileHelper.deleteFile(dr.getPhoto());
                Log.d(CLASS_TAG, String.format("deletePhotos result: %b", fileDeleted));
            }
        }
    }

    /**
     * Shows the four export items with ticks taken from selectedTrueFalse. The dialog is rebuilt
     * on every call.
     */
    public void selectExportItems() {

        final String[] exportItemArray = new String[]{getString(R.string.datasetCSV), getString(R.string.mapOverlayCSV), getString(R.string.photo),
                getString(R.string.standardCurve)};
        exportItemDialogBuilder = new AlertDialog.Builder(context);

        exportItemList = Arrays.asList(exportItemArray);

        // The same array is passed as the checked state, and each toggle is written back at once.
        // The ticks are therefore already stored when a button is pressed.
        exportItemDialogBuilder.setMultiChoiceItems(exportItemArray, selectedTrueFalse, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                selectedTrueFalse[i] = b;
            }
        });

        // The dialog closes only through OK or Cancel.
        exportItemDialogBuilder.setCancelable(false);
        exportItemDialogBuilder.setTitle(getString(R.string.exportItemHeader));
        exportItemDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // If nothing is ticked, OK just closes the dialog without building any files or
                // opening the chooser.
                if (selectedTrueFalse[0] ||
                        selectedTrueFalse[1] ||
                        selectedTrueFalse[2] ||
                        selectedTrueFalse[3]) {
                    sendData();
                }
            }
        });

        // Cancel does not restore the ticks: toggles made in this dialog were already written to
        // selectedTrueFalse and remain for the next export.
        exportItemDialogBuilder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        AlertDialog dialog = exportItemDialogBuilder.create();
        dialog.show();

    }

    /**
     * Create the export files for the selected items and share them
     */
    public void sendData() {
        // Both CSV strings are built whatever the ticks are. Building the dataset CSV also refills
        // the photo and curve lists, so it must come before the zips below.
        String dataToShare = createCSVStringForExcelOrDrive();
        String mapDataToShare = createCSVStringForMap();

        // Dashes become spaces and colons and commas are removed, so the timestamp can be used in
        // file names. All four files of one export share it.
        String currentDateTime = Utils.getCurrentDateTimeWithoutSecondsWithLocaleUS().replace("-", " ").replace(":", "").replace(",", "");

        // Create file and write content from String
        Uri fileUri = FileHelper.createAndWriteStringFile(context, currentDateTime, ".csv", dataToShare, Environment.DIRECTORY_DOCUMENTS);
        // Create file and write content from String
        Uri mapFileUri = FileHelper.createAndWriteStringFile(context, "Map " + currentDateTime, ".csv", mapDataToShare, Environment.DIRECTORY_DOCUMENTS);


        // Attachments go in a fixed order: dataset CSV, map CSV, photos zip, curves zip. Each is
        // added only if ticked and not null.
        ArrayList<Uri> uriList = new ArrayList<>();

        if (selectedTrueFalse[0] && fileUri != null) {
            uriList.add(fileUri);
        }
        if (selectedTrueFalse[1] && mapFileUri != null) {
            uriList.add(mapFileUri);
        }
        // Photo and curve zips are named "<item label> <timestamp>.zip".
        if (selectedTrueFalse[2]) {
            Uri selectedPhotosUri = getFilesAndSaveInZip(photoToAttachArrayList, getString(R.string.photo), currentDateTime);
            if (selectedPhotosUri != null)
                uriList.add(selectedPhotosUri);
        }
        if (selectedTrueFalse[3]) {
            Uri selectedCurvesUri = getFilesAndSaveInZip(curveToAttachArrayList, getString(R.string.standardCurve), currentDateTime);
            if (selectedCurvesUri != null)
                uriList.add(selectedCurvesUri);
        }

        // Calls the private overload that wraps the list in a mail intent.
        sendData(uriList);
    }

    /**
     * Turns a list of paths into one zip in the Documents folder and returns a content URI for it.
     * It returns null when the list is empty.
     */
    private Uri getFilesAndSaveInZip(ArrayList<String> stringArrayList, String extension, String currentDateTime) {
        ArrayList<File> list = new ArrayList<>();
        Uri uri;
        for (String i : stringArrayList) {
            // Uri.parse followed by toString gives back the same string, so each File is built
            // from the stored path as it is.
            File file = new File(Uri.parse(i).toString());
            list.add(file);
        }
        // With no paths, no zip is written and null is returned, so sendData leaves that item out.
        if (list.size() != 0) {
            FilesWithAESEncryption.AddFilesWithAESEncryption(
                    FileHelper.getFilePath(context, Environment.DIRECTORY_DOCUMENTS)
                            + "/" + extension + " " + currentDateTime + ".zip",
                    list, false);

            // The zip is opened again by the same folder, name and extension used to write it, so
            // FileProvider can return a content URI for it. The authority is the package name plus
            // ".provider".
            File zipFile = FileHelper.readFile(FileHelper.getFilePath(context, Environment.DIRECTORY_DOCUMENTS),
                            extension + " " + currentDateTime, ".zip");
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", zipFile);
        } else {
            uri = null;
        }

        return uri;
    }

    /**
     * Wraps the URIs in a mail intent of type message/rfc822 with the dataset subject and body,
     * then shows it in a chooser.
     */
    private void sendData(ArrayList<Uri> uriArrayList) {

        Intent backIntent;

        backIntent = Utils.getIntent(
                getString(R.string.mailSubjectForDataset),
                getString(R.string.mailBodyForDataset),
                uriArrayList,
                "message/rfc822"
        );

        try {
            context.startActivity(Intent.createChooser(backIntent, getString(R.string.sendData)));
        } catch (ActivityNotFoundException exception) {
            // If no app can handle the intent, show toast
            Toast.makeText(context, getString(R.string.noEmailClient), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Create a complete string from a dataset considering all its measurements, equation and time differences, which will be used as CSV
     *
     * @return the created string
     */
    private String createCSVStringForExcelOrDrive() {

        String dataToCSVStr = "";
        // Both lists are cleared so the zips contain only files from the datasets in this export.
        photoToAttachArrayList.clear();
        curveToAttachArrayList.clear();

        // Each dataset adds a block: a warning line, a blank line, the header, one line per
        // result, then four newlines.
        for(Dataset selectedDataset : selectedDatasetArrayList) {

            String mEquation = "";
            // Get Dataset's results
            ArrayList<DatasetResult> datasetResultArrayList = databaseHelper.getDatasetsResult(selectedDataset.getDatasetId());

            Logs.showInfoLog("Dataset", selectedDataset.getDatasetId() + " . "  +
                    selectedDataset.getMeasurementTypeName() + " . " +
                    selectedDataset.getStandardCurve() + " . " +
                    selectedDataset.getEquation() + " . " +
                    selectedDataset.getEquationToShow());

            // Measurement types with ID 47 or below, and datasets without an equation, get an
            // empty equation. If a standard curve is stored, the raw equation is used and the
            // curve file is queued for zipping. Otherwise the display equation is used.
            if(!(selectedDataset.getMeasurementTypeID() > 47) || selectedDataset.getEquation() == null) {
                mEquation = "";
            } else if (selectedDataset.getStandardCurve() != null &&
                    selectedDataset.getStandardCurve().length() != 0) {
                File curve = FileHelper.readFile(selectedDataset.getStandardCurve());
                // The contains check makes sure a curve file shared by several datasets goes into
                // the zip only once.
                if (!curveToAttachArrayList.contains(curve.getAbsolutePath()))
                    curveToAttachArrayList.add(curve.getAbsolutePath());
                mEquation = selectedDataset.getEquation();
            } else {
                mEquation = selectedDataset.getEquationToShow();
            }

            // The wavelengths are chosen once and used by both the header and the rows, so the
            // absorbance and transmittance columns match.
            ArrayList<Integer> wavelengthToShow = getWavelengths(selectedDataset, datasetResultArrayList);

            dataToCSVStr += (getString(R.string.csvWarning) + "\n\n");

            // Java evaluates this concatenation left to right, so the header, which sets
            // deviceType, is built before the rows that read it. The header columns come from the
            // first result.
            dataToCSVStr += createCSVHeaderString(selectedDataset, datasetResultArrayList.get(0), wavelengthToShow) +
                    createCSVDataString(selectedDataset, datasetResultArrayList, mEquation, wavelengthToShow) +
                    "\n\n\n\n";
        }

        return dataToCSVStr;
    }

    /**
     * Create a CSV header string based on measurement type wavelength(s)
     *
     * @param selectedDataset: which dataset will be formed
     * @param DatasetResult: a DatasetResult to get data from dataset result table
     * @return the created CSV header string
     */
    private String createCSVHeaderString(Dataset selectedDataset, DatasetResult DatasetResult, ArrayList<Integer> wavelengthToShow) {

        String absorbanceStr = "",
                transmittanceStr = "",
                result = "";

        boolean concetrationValueInLogAbs = false;

        // The first four columns are the same for all devices and match the first four fields of
        // each data row.
        result = "\"" + getString(R.string.dataset) + "\",\"" +
                getString(R.string.date) + "\",\"" +
                getString(R.string.timeDifference) + "\",\"" +
                getString(R.string.measurementType) + "\"";

        deviceType.clear();
        // deviceType is replaced with this dataset's codes here. createCSVDataString reads it for
        // the same dataset.
        deviceType = Utils.getArrayListFromString(selectedDataset.getDeviceType());

        // Code 3001 gets one NTU column and 4001 one nickel column. Any other dataset gets an
        // absorbance and transmittance pair for each of the first result's wavelengths that is in
        // wavelengthToShow.
        if (deviceType.contains(3001)) {
            result += ",\"" + getString(R.string.ntu) + "\"";
        } else if (deviceType.contains(4001)) {
            result += ",\"" + getString(R.string.nickelHeader) + "\"";
        } else {
            WavelengthResult[] wavelengthResults = databaseHelper.getWavelengthResult(DatasetResult.getDatasetResultId());

            for (WavelengthResult wavelengthResult : wavelengthResults) {
                // Example: if wavelengthToShow is [450, 600] and the first result has 450, 520 and
                // 600, the header gets pairs for 450 and 600 only, which is four columns.
                if (wavelengthToShow.contains(wavelengthResult.getWavelengthName())) {
                    absorbanceStr = ",\"" + getString(R.string.absorbance) + " (" + wavelengthResult.getWavelengthName() + getString(R.string.nm) + ")\"";
                    transmittanceStr = ",\"" + getString(R.string.transmittance) + "(" + wavelengthResult.getWavelengthName() + getString(R.string.nm) + ")\"";
                    result += absorbanceStr + transmittanceStr;
                }
            }
        }

        // The equation name labels the concentration column when the dataset has a unit.
        String mEquation = selectedDataset.getEquationName();

        // When the first result's concentration is exactly 222.22, the concentration column is
        // left out of the header. The data rows make the same test separately for each result.
        if (DatasetResult.getConcentration() != null &&
                DatasetResult.getConcentration() == 222.22) {
            concetrationValueInLogAbs = true;
        }

        // With a non-empty unit the column is "<equation name> (<unit>)"; otherwise it uses the
        // ratio label.
        if (!concetrationValueInLogAbs)
            result += "," +
                    "\"" +
                    ((selectedDataset.getUnit() != null &&
                            selectedDataset.getUnit().length() != 0) ?
                            (mEquation + " (" + selectedDataset.getUnit() + ")") :
                            (getString(R.string.ratio))) + "\"";
        // The last eight columns are in the same order the data rows fill them.
        result += ",\"" + getString(R.string.svDiff) + "\"";
        result += ",\"" + getString(R.string.correction) + "\"";
        result += ",\"" + getString(R.string.notes) + "\"";
        result += ",\"" + getString(R.string.photo) + "\"";
        result += ",\"" + getString(R.string.temperature) + "\"";
        result += ",\"" + getString(R.string.gps) + "\"";
        result += ",\"" + getString(R.string.warning) + "\"";
        result += ",\"" + getString(R.string.equation) + "\"" + "\n";

        return result;
    }

    /**
     * Chooses which wavelength names are exported. For a stored measurement type with a wavelength
     * list, the third string of that list is parsed. Otherwise the first result's wavelength
     * results are used.
     */
    private ArrayList<Integer> getWavelengths(Dataset selectedDataset, ArrayList<DatasetResult> datasetResultArrayList) {
        if (selectedDataset.getMeasurementTypeID() != 0) {
            // Get all wavelengths of the measurement type
            ArrayList<String> wavelengthFromMeasType = databaseHelper.getWavelengthsListByMeasurementTypeID(selectedDataset.getMeasurementTypeID());
            if (wavelengthFromMeasType.size() != 0) {
                // Only element 2 of the list returned for the type is used here.
                return  Utils.getArrayFromString(wavelengthFromMeasType.get(2));
            } else {
                ArrayList<Integer> wavelengthToShow = new ArrayList<>();
                // Device code 4 keeps just the first wavelength of the first result; other devices
                // keep all of them.
                if (Utils.getArrayListFromString(selectedDataset.getDeviceType()).contains(4)) {
                    wavelengthToShow.add(datasetResultArrayList.get(0).getWavelengthResults()[0].getWavelengthName());
                } else {
                    for (int i = 0; i < datasetResultArrayList.get(0).getWavelengthResults().length; i++) {
                        wavelengthToShow.add(datasetResultArrayList.get(0).getWavelengthResults()[i].getWavelengthName());
                    }
                }
                return wavelengthToShow;
            }
        } else {
            // Add all wavelengths of the first result
            ArrayList<Integer> wavelengthToShow = new ArrayList<>();
            // Measurement type ID 0 always uses every wavelength of the first result.
            for (int i = 0; i < datasetResultArrayList.get(0).getWavelengthResults().length; i++) {
                wavelengthToShow.add(datasetResultArrayList.get(0).getWavelengthResults()[i].getWavelengthName());
            }
            return wavelengthToShow;
        }
    }

    /**
     * Create a full string of data for a selected dataset to be exported in a .csv file
     *
     * @param selectedDataset      a selected dataset
     * @param dataSetResultList contains the dataset results of the selected dataset
     * @return the created CSV dataset string
     */
    private String createCSVDataString(Dataset selectedDataset, ArrayList<DatasetResult> dataSetResultList, String equation, ArrayList<Integer> wavelengthToShow) {

        WavelengthResult[] wavelengthResults;
        String result = "";

        // Format the equation to match mathematical expression
        if (equation != "") {
            // An equation containing "A1" has every A1 replaced by A, so "2*A1+0.3" becomes "Conc
            // = 2*A+0.3". Otherwise it is split on "/" into a ratio, so "450/600" becomes "Conc =
            // A (450) / A (600)".
            if (equation.contains("A1")) {
                equation = equation.replaceAll("A1", "A");
                equation = "Conc = " + equation;
            } else {
                List<String> mEquationArr = Arrays.asList(equation.split("/"));

                equation = "Conc = " + "A" + " (" + mEquationArr.get(0) + ") / " +
                        "A" + " (" + mEquationArr.get(1) + ")";

            }
        }


        // One line per result, in the order the database returned them.
        for (int i = 0; i < dataSetResultList.size(); i++) {

            wavelengthResults = databaseHelper.getWavelengthResult(dataSetResultList.get(i).getDatasetResultId());


            // Each photo path is queued once per result that has one, for the photos zip.
            if (!dataSetResultList.get(i).getPhoto().equals("")) {
                File photo = FileHelper.readFile(dataSetResultList.get(i).getPhoto());
                photoToAttachArrayList.add(photo.getAbsolutePath());
            }

            // Get the time difference between the last and current dataset result
            long timeDifference;
            // Every time difference is measured against the last result in the list, and the last
            // result's own row gets 0. Example with three results: rows 0 and 1 hold their
            // difference to row 2, and row 2 holds 0.
            if (i == dataSetResultList.size() - 1) {
                timeDifference = 0;
            } else {
                timeDifference = Utils.getTimeDifference(dataSetResultList.get(dataSetResultList.size() - 1).getDataTime(), dataSetResultList.get(i).getDataTime());
            }

            // Data are separate by comma ","
            result +=
                    "\"" + selectedDataset.getDatasetName() + "\",\"" +
                            dataSetResultList.get(i).getDataTime() + "\",\"" +
                            timeDifference + "\",\"" +
                            selectedDataset.getMeasurementTypeName() + "\"";

            // For devices other than 3001 and 4001, each shown wavelength writes a pair. When
            // absorbance is present, values above 3.5 are written as "> 3.5" and transmittance
            // below 0.032 as "< 0.032". Without an absorbance, both values are formatted as they
            // are.
            if (!deviceType.contains(3001) && !deviceType.contains(4001)) {
                for (WavelengthResult wavelengthResult : wavelengthResults) {
                    if (wavelengthToShow.contains(wavelengthResult.getWavelengthName())) {
                        String absorbance = "";
                        String transmittance = "";

                        if (wavelengthResult.getAbsorbance() != null) {
                            if (wavelengthResult.getAbsorbance() > 3.5) {
                                absorbance += "> " + Utils.showNDecimalPlace(3.5);
                            } else {
                                absorbance += Utils.showNDecimalPlace(wavelengthResult.getAbsorbance());
                            }

                            if (wavelengthResult.getTransmittance() < 0.032) {
                                transmittance += "< " + Utils.showNDecimalPlace(0.032);
                            } else {
                                transmittance += Utils.showNDecimalPlace(wavelengthResult.getTransmittance());
                            }
                        } else {
                            absorbance += Utils.showNDecimalPlace(wavelengthResult.getAbsorbance());
                            transmittance += Utils.showNDecimalPlace(wavelengthResult.getTransmittance());

                        }
                        // String will have each sample found in a column with a comma before

                        result += ",\"" + absorbance + "\",\"" + transmittance + "\"";
                    }
                }
            } else {
                // Codes 3001 and 4001 write one value, the first wavelength result's
                // transmittance, under the NTU or nickel column.
                result += ",\"" + Utils.showNDecimalPlace(wavelengthResults[0].getTransmittance()) + "\"";
            }


            String status = getString((dataSetResultList.get(i).getStatus() == 1 ? R.string.on : R.string.off));

            // Each result's concentration is written unless it is exactly 222.22, the same value
            // that removes the column from the header.
            if (dataSetResultList.get(i).getConcentration() == null ||
                    !(dataSetResultList.get(i).getConcentration() == 222.22)) {
                result += ",\"" + Utils.showNDecimalPlace(dataSetResultList.get(i).getConcentration()) + "\"";
            }

            // The svDiff, correction and photo columns stay empty. Latitude and longitude share
            // one quoted field, so the comma between them does not split the column.
            result += ",\"" + "" + "\"" +
                    ",\"" + "" + "\"" +
                    ",\"" + dataSetResultList.get(i).getNotes() + "\"" +
                    ",\"" + "" + "\"" +
                    ",\"" + Utils.showNDecimalPlace("0.0", dataSetResultList.get(i).getTemperature()) + "\"" +
                    ",\"" + dataSetResultList.get(i).getLatitute() + "," + dataSetResultList.get(i).getLongitude() + "\"" +
                    ",\"" + dataSetResultList.get(i).getWarning() + "\"" +
                    ",\"" + equation + "\"";


            result += "\n";

            // An auto-zero result is followed by an extra one-field line naming it.
            if (dataSetResultList.get(i).getIsAutoZero() == 1) {
                result += "\"" + getString(R.string.autoZero) + "\"" + "\n";
            }

        }

        return result;
    }

    /**
     * Builds one map row per result across all selected datasets. Every row has the same thirteen
     * fields as the fixed header added at the end.
     */
    private String createCSVStringForMap() {

        String dataToCSVStr = "";
        for(Dataset selectedDataset : selectedDatasetArrayList) {

            // Get Dataset's results
            ArrayList<DatasetResult> datasetResultArrayList = databaseHelper.getDatasetsResult(selectedDataset.getDatasetId());

            // deviceType is set again here for each dataset, because the map rows are built on
            // their own, outside the dataset CSV pass.
            deviceType = Utils.getArrayListFromString(selectedDataset.getDeviceType());

            WavelengthResult[] wavelengthResults;

            ArrayList<Integer> wavelengthToShow = getWavelengths(selectedDataset, datasetResultArrayList);

            for (DatasetResult mDatasetResult : datasetResultArrayList) {

                wavelengthResults = databaseHelper.getWavelengthResult(mDatasetResult.getDatasetResultId());

                String concentration = "";

                // The same 222.22 test leaves the concentration empty. Otherwise the formatted
                // value is written, followed by a space and the unit when the unit is not null.
                if (mDatasetResult.getConcentration() != null &&
                        mDatasetResult.getConcentration() == 222.22) {
                    concentration = "";
                } else {
                    if (selectedDataset.getUnit() != null) {
                        concentration =
                                Utils.showNDecimalPlace(mDatasetResult.getConcentration()) + " " + selectedDataset.getUnit();
                    } else {
                        concentration =
                                Utils.showNDecimalPlace(mDatasetResult.getConcentration());
                    }
                }

                String wLengths = "";
                String transmittance = "";
                String absorbance = "";
                // Wavelength names are added only for shown wavelengths, but absorbance and
                // transmittance are added for every wavelength result. The ", \r" separator
                // depends only on the position in the list, so it follows every entry but the
                // last.
                for (int i = 0; i < wavelengthResults.length; i++) {
                    if (wavelengthToShow.contains(wavelengthResults[i].getWavelengthName())) {

                        wLengths += wavelengthResults[i].getWavelengthName() + " nm";
                    }
                    // The 3.5 and 0.032 limits apply only to devices other than 3001 and 4001.
                    // Those two devices have their raw values formatted.
                    absorbance += (!deviceType.contains(3001) && !deviceType.contains(4001) && wavelengthResults[i].getAbsorbance() > 3.5) ? ("> " + Utils.showNDecimalPlace(3.5)) : Utils.showNDecimalPlace(wavelengthResults[i].getAbsorbance());
                    transmittance += (!deviceType.contains(3001) && !deviceType.contains(4001) && wavelengthResults[i].getTransmittance() < 0.032) ? ("< " + Utils.showNDecimalPlace(0.032)) : Utils.showNDecimalPlace(wavelengthResults[i].getTransmittance());

                    if (i < wavelengthResults.length - 1) {
                        wLengths += ", \r";
                        transmittance += ", \r";
                        absorbance += ", \r";
                    }
                }

                // The three branches differ only in which of the absorbance, transmittance, NTU
                // and nickel columns hold the value, so each row still lines up with the header.
                if (deviceType.contains(3001)) {

                    dataToCSVStr +=
                            "\"" + selectedDataset.getMeasurementTypeName() +
                                    "\",\"" + mDatasetResult.getLatitute() +
                                    "\",\"" + mDatasetResult.getLongitude() +
                                    "\",\"" + wLengths +
                                    "\",\"\",\"\",\"" + // empty absorbance and transmittance, value goes in the NTU column
                                    transmittance +
                                    "\",\"\",\"" + // empty nickel column
                                    concentration +
                                    "\",\"" + mDatasetResult.getTemperature() +
                                    "\",\"" + mDatasetResult.getDeviceName() +
                                    "\",\"" + mDatasetResult.getDataTime() +
                                    "\",\"" + mDatasetResult.getNotes() +

                                    "\"\n";
                } else if (deviceType.contains(4001)) {

                    dataToCSVStr += "\"" + selectedDataset.getMeasurementTypeName() +
                            "\",\"" + mDatasetResult.getLatitute() +
                            "\",\"" + mDatasetResult.getLongitude() +
                            "\",\"" + wLengths +
                            "\",\"\",\"\",\"\",\"" + // empty absorbance, transmittance and NTU, value goes in the nickel column
                            transmittance +
                            "\",\"" + concentration +
                            "\",\"" + mDatasetResult.getTemperature() +
                            "\",\"" + mDatasetResult.getDeviceName() +
                            "\",\"" + mDatasetResult.getDataTime() +
                            "\",\"" + mDatasetResult.getNotes() +
                            "\"\n";

                } else {
                    dataToCSVStr +=
                            "\"" + selectedDataset.getMeasurementTypeName() +
                                    "\",\"" + mDatasetResult.getLatitute() +
                                    "\",\"" + mDatasetResult.getLongitude() +
                                    "\",\"" + wLengths +
                                    "\",\"" + absorbance +
                                    "\",\"" + transmittance +
                                    "\",\"\",\"\",\"" + // empty NTU and nickel columns
                                    concentration +
                                    "\",\"" + mDatasetResult.getTemperature() +
                                    "\",\"" + mDatasetResult.getDeviceName() +
                                    "\",\"" + mDatasetResult.getDataTime() +
                                    "\",\"" + mDatasetResult.getNotes() +
                                    "\"\n";
                }
            }
        }

        // The header is added after the loop, so it appears once at the top, even when no rows
        // were written.
        dataToCSVStr = "\"Measurement Name\",\"GPS Latitude\",\"GPS Longitude\",\"Wavelength\",\"Absorbance\",\"Transmittance(%)\",\"NTU\",\"Nickel (g/L)\",\"Concentration\",\"Temperature\",\"Device Name\",\"Date\",\"Comment\"\n" + dataToCSVStr;

        return dataToCSVStr;
    }
}
