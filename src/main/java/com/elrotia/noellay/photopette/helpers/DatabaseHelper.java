/*
 * Gives the app one open SQLite connection to a database supplied through SQLiteAssetHelper, and
 * maps its tables to model objects. Datasets own result rows, results own per-wavelength rows,
 * devices are keyed by address, and measurement types live in two tables: the measurementTypes
 * table and the methodType table, which has absorbance/concentration rows in methodTypeData. The
 * constructor opens the connection once and every method works through it, so closeDatabase must
 * come last. Readers build objects column by column from cursors and chain: dataset reads call
 * result reads, which call wavelength reads. Lookups by measurement type ID try measurementTypes
 * first, then methodType.
 */
package com.elrotia.noellay.photopette.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;
import com.elrotia.noellay.photopette.model.Dataset;
import com.elrotia.noellay.photopette.model.DatasetResult;
import com.elrotia.noellay.photopette.model.Device;
import com.elrotia.noellay.photopette.model.MeasurementType;
import com.elrotia.noellay.photopette.model.MeasurementTypeData;
import com.elrotia.noellay.photopette.model.MeasurementTypeSelection;
import com.elrotia.noellay.photopette.model.WavelengthResult;
import com.elrotia.noellay.photopette.util.Logs;
import com.elrotia.noellay.photopette.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Database helper (readystatesoftware/sqliteasset helper)
 */

public class DatabaseHelper extends SQLiteAssetHelper {
    /**
     * Opened once in the constructor and shared by every method. After closeDatabase it is closed,
     * and any further call through this helper fails, because SQLiteDatabase rejects work on a
     * closed connection.
     */
    private final SQLiteDatabase db;
    /**
     * File name SQLiteAssetHelper looks for; that library copies a prebuilt database of this name
     * from the app's packaged assets when no local copy exists yet.
     */
    public static final String DATABASE_NAME = "photopette.db";
    /**
     * Passed to SQLiteAssetHelper, which compares it with the version stored in the database to
     * decide whether upgrade handling runs when the connection opens.
     */
    public static final int DATABASE_VERSION = 12;

    /**
     * Table names spliced into SQL strings; the measurement type table is named by the literal
     * measurementTypes inside the queries instead of by a constant.
     */
    private static final String DATASET_TABLE = "datasets";
    private static final String DATASETRESULT_TABLE = "datasetResult";
    private static final String WAVELENGTHRESULT_TABLE = "wavelengthResult";
    private static final String DEVICE_TABLE = "devices";
    /**
     * methodType rows are read with most of the same columns as measurementTypes;
     * METHOD_TYPE_DATA_TABLE rows hang off them by measurementTypeID.
     */
    private static final String METHOD_TYPE_TABLE = "methodType";
    private static final String METHOD_TYPE_DATA_TABLE = "methodTypeData";

    /**
     * Opens the writable connection at once, so creating the helper touches the disk and, on first
     * run, makes SQLiteAssetHelper copy the packaged database. Each instance holds its own open
     * connection until closeDatabase.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        db = getWritableDatabase();
    }

    /**
     * Closes the shared connection; call it only after all other work is done, because no method
     * reopens db.
     */
    public void closeDatabase() {
        db.close();
    }

    /*For creating/modifying datasetTable*/
    public ArrayList<Dataset> getDatasets() {
        // Reads every dataset row with no WHERE or ORDER BY and maps each to a Dataset marked
        // unselected. For a row with a blank deviceType, setCustomDeviceType runs further result
        // and wavelength queries while this cursor is still open, so one call can issue many
        // queries.
        Cursor cursor = null;
        ArrayList<Dataset> listDatasets = new ArrayList<Dataset>();
        String[] columns = new String[]{"datasetID", "datasetName", "measurementTypeID", "measurementTypeName", "setValue", "unit", "calibrated", "equationName", "deviceType", "equation", "equationToShow", "standardCurve"};

        cursor = db.query(DATASET_TABLE, columns, null, null, null, null, null);

        while (cursor.moveToNext()) {
            Dataset customDataset = new Dataset();
            customDataset.setDatasetId(cursor.getInt(cursor.getColumnIndex("datasetID")));
            customDataset.setDatasetName(cursor.getString(cursor.getColumnIndex("datasetName")));
            customDataset.setMeasurementTypeID(cursor.getInt(cursor.getColumnIndex("measurementTypeID")));
            customDataset.setMeasurementTypeName(cursor.getString(cursor.getColumnIndex("measurementTypeName")));
            customDataset.setSetValue(cursor.getDouble(cursor.getColumnIndex("setValue")));
            customDataset.setUnit(cursor.getString(cursor.getColumnIndex("unit")));
            customDataset.setEquationName(cursor.getString(cursor.getColumnIndex("equationName")));
            customDataset.setSelected(false);
            // A blank stored deviceType is replaced by one inferred from the measured wavelengths;
            // the inferred value is only set on the object and is not written back to the table.
            String deviceTypeString = cursor.getString(cursor.getColumnIndex("deviceType"));
            customDataset.setDeviceType(setCustomDeviceType(deviceTypeString, customDataset));
            customDataset.setStandardCurve(cursor.getString(cursor.getColumnIndex("standardCurve")));
            customDataset.setEquation(cursor.getString(cursor.getColumnIndex("equation")));
            customDataset.setEquationToShow(cursor.getString(cursor.getColumnIndex("equationToShow")));
            Logs.showInfoLog("Dataset", customDataset.getMeasurementTypeName() + " : " + customDataset.getDeviceType());
            listDatasets.add(customDataset);
        }
        // Reverses the order the cursor returned rows in; an empty table gives an empty list.
        Collections.reverse(listDatasets);
        cursor.close();
        return listDatasets;
    }

    // Derives the device type from the first result's wavelengths when none is stored
    private String setCustomDeviceType(String deviceType, Dataset customDataset) {

        // Only null or empty strings trigger inference; any other stored value is returned
        // unchanged at the end. Inference needs the dataset to have at least one result row, since
        // get(0) on an empty list throws IndexOutOfBoundsException.
        if (deviceType == null || deviceType.equals(null) || deviceType.isEmpty()) {
            ArrayList<Integer> wavelength = new ArrayList<>();
            // Index 0 of the reversed list from getDatasetsResult, which is the last result row
            // that query's cursor returned.
            WavelengthResult[] wavelengthResults = getDatasetsResult(customDataset.getDatasetId()).get(0).getWavelengthResults();

            // Collects the integer wavelength of every wavelength row of that single result;
            // repeats are kept and only affect the size checks below.
            for (WavelengthResult wavelengthResult : Arrays.asList(wavelengthResults)) {
                wavelength.add(wavelengthResult.getWavelengthName());
            }

            // The checks run in order and the first match wins, so reordering them changes
            // results. [260] returns 1001,103001 here, while [260, 600] fails the size test and
            // goes on.
            if (wavelength.contains(260) || wavelength.contains(280)) {
                if (wavelength.size() == 1) {
                    return "1001,103001";
                }
            }

            // [600] alone gives 1001,2001; [600, 850] skips this and is caught by the 850 check
            // later.
            if (wavelength.contains(600) && wavelength.size() == 1) {
                return "1001,2001";
            }

            // Trace for [280, 600]: the size-1 checks fail on length 2, and this pair test returns
            // 1001.
            if ((wavelength.contains(260) || wavelength.contains(280)) && wavelength.contains(600)) {
                return "1001";
            }

            // Reached only once the earlier cases are ruled out. [260, 340] stops here with 2001,
            // because the 260 check needs a single wavelength and the pair test needs 600.
            if (wavelength.contains(340) || wavelength.contains(570)) {
                return "2001";
            }

            if (wavelength.contains(850)) {
                return "3001";
            }

            // [275, 630] returns 100001 here, because this check comes before the 630/410 one.
            if (wavelength.contains(430) || wavelength.contains(700) || wavelength.contains(275)) {
                return "100001";
            }

            // Any list holding 630 or 410 that none of the earlier checks caught ends here, e.g.
            // [410, 540] gives 101001.
            if (wavelength.contains(630) || wavelength.contains(410)) {
                return "101001";
            }

            // 540 alone reaches this check only because no earlier one names it; [540] gives
            // 101001,103001, while [540, 630] has already returned 101001.
            if (wavelength.contains(540) && wavelength.size() == 1) {
                return "101001,103001";
            }

            if (wavelength.contains(370)) {
                return "102001";
            }

            // [260, 540] ends here: the first check and the 540 check both need exactly one
            // wavelength, so the pair yields 103001.
            if ((wavelength.contains(260) || wavelength.contains(280)) && wavelength.contains(540)) {
                return "103001";
            }

            if (wavelength.contains(270)) {
                return "104001";
            }

            if (wavelength.contains(532)) {
                return "105001";
            }

            // Anything unmatched, including an empty wavelength array or [260, 280], falls back to
            // 100001, the same value as the 430/700/275 case.
            return "100001";
        }

        return deviceType;
    }

    /**
     * Inserts a new dataset row from the object's fields and returns SQLiteDatabase.insert's
     * result: the new row ID, or -1 if the insert failed. The object's datasetId is not written,
     * so callers need the returned ID to link results to this dataset.
     */
    public long setDatasetTable(Dataset customDataset) {
        ContentValues cv = new ContentValues();
        cv.put("datasetName", customDataset.getDatasetName());
        cv.put("measurementTypeID", customDataset.getMeasurementTypeID());
        cv.put("measurementTypeName", customDataset.getMeasurementTypeName());
        cv.put("setValue", customDataset.getSetValue());
        cv.put("unit", customDataset.getUnit());
        cv.put("equationName", customDataset.getEquationName());
        cv.put("deviceType", customDataset.getDeviceType());
        cv.put("equation", customDataset.getEquation());
        cv.put("equationToShow", customDataset.getEquationToShow());
        cv.put("standardCurve", customDataset.getStandardCurve());

        return db.insert(DATASET_TABLE, null, cv);
    }

    public boolean isDatasetNameExists(String datasetName) {
        // Exact match with the name bound as a parameter. A null argument becomes the text null
        // through String.valueOf, so it matches only a dataset literally named that.
        Cursor cursor = db.rawQuery("SELECT * FROM " + DATASET_TABLE + " WHERE datasetName = ?", new String[]{String.valueOf(datasetName)});

        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }

        while (cursor.moveToNext()) {
            cursor.close();
            return true;
        }

        return false;

    }

    /**
     * Returns the first row with this ID, mapped as in getDatasets, or null when no row exists.
     * Device type inference runs here too, so the at-least-one-result rule applies to rows with a
     * blank deviceType.
     */
    public Dataset getDatasetbyID(int id) {

        Cursor cursor = null;
        Dataset customDataset = null;

        // The int is wrapped in quotes, so the match depends on SQLite comparing the datasetID
        // column with that text by value.
        cursor = db.rawQuery("SELECT * FROM " + DATASET_TABLE + " WHERE datasetID = '" + id + "'", null);

        if (cursor.getCount() <= 0) {
            cursor.close();
            return null;
        }

        while (cursor.moveToNext()) {
            customDataset = new Dataset();
            customDataset.setDatasetId(cursor.getInt(cursor.getColumnIndex("datasetID")));
            customDataset.setDatasetName(cursor.getString(cursor.getColumnIndex("datasetName")));
            customDataset.setMeasurementTypeID(cursor.getInt(cursor.getColumnIndex("measurementTypeID")));
            customDataset.setMeasurementTypeName(cursor.getString(cursor.getColumnIndex("measurementTypeName")));
            customDataset.setSetValue(cursor.getDouble(cursor.getColumnIndex("setValue")));
            customDataset.setUnit(cursor.getString(cursor.getColumnIndex("unit")));
            customDataset.setEquationName(cursor.getString(cursor.getColumnIndex("equationName")));
            customDataset.setSelected(false);
            String deviceTypeString = cursor.getString(cursor.getColumnIndex("deviceType"));
            customDataset.setDeviceType(setCustomDeviceType(deviceTypeString, customDataset));
            customDataset.setEquation(cursor.getString(cursor.getColumnIndex("equation")));
            customDataset.setEquationToShow(cursor.getString(cursor.getColumnIndex("equationToShow")));
            customDataset.setStandardCurve(cursor.getString(cursor.getColumnIndex("standardCurve")));
            cursor.close();
            return customDataset;
        }
        return null;
    }

    /**
     * Removes the dataset, then its wavelength rows, then its result rows. Wavelength rows are
     * found through the result rows, so deleteWavelengthResult must run before the results are
     * deleted; swapping the last two steps would leave wavelength rows behind.
     */
    public void deleteDataset(int id) {
        db.execSQL("Delete FROM " + DATASET_TABLE + " WHERE datasetID = '" + id + "'");
        deleteWavelengthResult(id);
        db.execSQL("Delete FROM " + DATASETRESULT_TABLE + " WHERE datasetID = '" + id + "'");
    }

    /**
     * Overwrites every mapped column of the row whose datasetID equals dataset.getDatasetId();
     * null string fields become NULL columns, and an ID with no row changes nothing.
     */
    public void updateDataset(Dataset dataset) {
        ContentValues cv = new ContentValues();
        cv.put("datasetName", dataset.getDatasetName());
        cv.put("measurementTypeID", dataset.getMeasurementTypeID());
        cv.put("measurementTypeName", dataset.getMeasurementTypeName());
        cv.put("setValue", dataset.getSetValue());
        cv.put("unit", dataset.getUnit());
        cv.put("equationName", dataset.getEquationName());
        cv.put("deviceType", dataset.getDeviceType());
        cv.put("equation", dataset.getEquation());
        cv.put("equationToShow", dataset.getEquationToShow());
        cv.put("standardCurve", dataset.getStandardCurve());
        db.update(DATASET_TABLE, cv, "datasetID=" + dataset.getDatasetId(), null);
    }

    /*For creating/modifying datasetsResultTable*/
    public ArrayList<DatasetResult> getDatasetsResult(int datasetID) {
        // Loads all result rows of one dataset, each with its own wavelength rows, so the call
        // costs one extra query per result. An unknown datasetID gives an empty list.
        Cursor cursor = null;
        ArrayList<DatasetResult> listDatasetsResult = new ArrayList<DatasetResult>();
        cursor = db.rawQuery("SELECT * FROM " + DATASETRESULT_TABLE + " WHERE datasetID = '" + datasetID + "'", null);

        while (cursor.moveToNext()) {
            DatasetResult customDatasetResult = new DatasetResult();
            customDatasetResult.setDatasetResultId(cursor.getInt(cursor.getColumnIndex("datasetResultID")));
            customDatasetResult.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
            customDatasetResult.setNotes(cursor.getString(cursor.getColumnIndex("notes")));
            customDatasetResult.setTemperature(cursor.getDouble(cursor.getColumnIndex("temperature")));
            // The NULL check lets a missing concentration reach the object as null rather than as
            // a number from getDouble.
            if (cursor.isNull(cursor.getColumnIndex("concentration"))) {
                customDatasetResult.setConcentration(null);
            } else {
                customDatasetResult.setConcentration(cursor.getDouble(cursor.getColumnIndex("concentration")));
            }
            customDatasetResult.setDataTime(cursor.getString(cursor.getColumnIndex("dateTime")));
            customDatasetResult.setLatitute(cursor.getString(cursor.getColumnIndex("latitude")));
            customDatasetResult.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
            customDatasetResult.setDeviceName(cursor.getString(cursor.getColumnIndex("deviceName")));
            customDatasetResult.setWarning(cursor.getString(cursor.getColumnIndex("warning")));
            customDatasetResult.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            customDatasetResult.setIsAutoZero(cursor.getInt(cursor.getColumnIndex("isAutoZero")));
            customDatasetResult.setIsMetalTip(cursor.getInt(cursor.getColumnIndex("isMetalTip")));
            // Uses this row's datasetResultID, so each result gets only its own wavelength rows.
            customDatasetResult.setWavelengthResults(getWavelengthResult(cursor.getInt(cursor.getColumnIndex("datasetResultID"))));
            listDatasetsResult.add(customDatasetResult);
        }
        // Reversed like the dataset list; setCustomDeviceType reads index 0 of this list.
        Collections.reverse(listDatasetsResult);
        cursor.close();
        return listDatasetsResult;
    }

    /**
     * Inserts one result under datasetID and returns the new datasetResultID, or -1 on failure.
     * Wavelength rows are not written here; callers pass the returned ID to setWavelengthResult
     * for each wavelength.
     */
    public long setDatasetResult(DatasetResult customDatasetResult, int datasetID) {
        ContentValues cv = new ContentValues();
        cv.put("photo", customDatasetResult.getPhoto());
        cv.put("notes", customDatasetResult.getNotes());
        cv.put("temperature", customDatasetResult.getTemperature());
        cv.put("concentration", customDatasetResult.getConcentration());
        cv.put("dateTime", customDatasetResult.getDataTime());
        cv.put("latitude", customDatasetResult.getLatitute());
        cv.put("longitude", customDatasetResult.getLongitude());
        cv.put("deviceName", customDatasetResult.getDeviceName());
        cv.put("warning", customDatasetResult.getWarning());
        cv.put("status", customDatasetResult.getStatus());
        cv.put("isAutoZero", customDatasetResult.getIsAutoZero());
        cv.put("isMetalTip", customDatasetResult.getIsMetalTip());
        cv.put("datasetID", datasetID);
        return db.insert(DATASETRESULT_TABLE, null, cv);

    }

    /**
     * Rewrites all columns of the row matched by the object's datasetResultID, including its
     * datasetID link, so passing a different datasetID moves the result to that dataset.
     */
    public void updateDatasetResult(DatasetResult customDatasetResult, int datasetID) {

        ContentValues cv = new ContentValues();
        cv.put("photo", customDatasetResult.getPhoto());
        cv.put("notes", customDatasetResult.getNotes());
        cv.put("temperature", customDatasetResult.getTemperature());
        cv.put("concentration", customDatasetResult.getConcentration());
        cv.put("dateTime", customDatasetResult.getDataTime());
        cv.put("latitude", customDatasetResult.getLatitute());
        cv.put("longitude", customDatasetResult.getLongitude());
        cv.put("deviceName", customDatasetResult.getDeviceName());
        cv.put("warning", customDatasetResult.getWarning());
        cv.put("status", customDatasetResult.getStatus());
        cv.put("isAutoZero", customDatasetResult.getIsAutoZero());
        cv.put("isMetalTip", customDatasetResult.getIsMetalTip());
        cv.put("datasetID", datasetID);
        db.update(DATASETRESULT_TABLE, cv, "datasetResultID='" + customDatasetResult.getDatasetResultId() + "'", null);

        getDatasetsResult(datasetID);
    }

    /**
     * Writes every column from the object, so callers must first copy all fields from the stored
     * row; any field left unset replaces the stored value with whatever the object holds.
     */
    private void updateDatasetResultFull(DatasetResult customDatasetResult, int datasetID) {
        ContentValues cv = new ContentValues();
        cv.put("photo", customDatasetResult.getPhoto());
        cv.put("notes", customDatasetResult.getNotes());
        cv.put("temperature", customDatasetResult.getTemperature());
        cv.put("concentration", customDatasetResult.getConcentration());
        cv.put("dateTime", customDatasetResult.getDataTime());
        cv.put("latitude", customDatasetResult.getLatitute());
        cv.put("longitude", customDatasetResult.getLongitude());
        cv.put("deviceName", customDatasetResult.getDeviceName());
        cv.put("warning", customDatasetResult.getWarning());
        cv.put("status", customDatasetResult.getStatus());
        cv.put("isAutoZero", customDatasetResult.getIsAutoZero());
        cv.put("isMetalTip", customDatasetResult.getIsMetalTip());
        cv.put("datasetID", datasetID);
        db.update(DATASETRESULT_TABLE, cv, "datasetResultID='" + customDatasetResult.getDatasetResultId() + "'", null);
    }

    /**
     * Targets the row with the largest datasetResultID in the whole table, whatever dataset it
     * belongs to. It copies that row's stored columns into a new object, swaps in the new notes
     * and writes it back through updateDatasetResultFull.
     */
    public void updateNotetoLatestDatasetResult(String notes) {
        String selectDatasetsResultMax = "SELECT * FROM " + DATASETRESULT_TABLE + " WHERE datasetResultID = (SELECT MAX(datasetResultID) FROM " + DATASETRESULT_TABLE + ")";
        Cursor cursor = db.rawQuery(selectDatasetsResultMax, null);

        // A count below one means the table is empty: MAX over no rows is NULL, and no
        // datasetResultID equals NULL.
        if (cursor.getCount() <= 0) {
            cursor.close();
            Logs.showInfoLog("Error", "No Data");
        } else {
            while (cursor.moveToNext()) {
                DatasetResult customDatasetResult = new DatasetResult();
                customDatasetResult.setDatasetResultId(cursor.getInt(cursor.getColumnIndex("datasetResultID")));
                customDatasetResult.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
                customDatasetResult.setNotes(notes);
                customDatasetResult.setTemperature(cursor.getDouble(cursor.getColumnIndex("temperature")));
                // Keeps a stored NULL concentration as null, so the write-back does not replace it
                // with a number.
                customDatasetResult.setConcentration(cursor.isNull(cursor.getColumnIndex("concentration")) ? null : cursor.getDouble(cursor.getColumnIndex("concentration")));
                customDatasetResult.setDataTime(cursor.getString(cursor.getColumnIndex("dateTime")));
                customDatasetResult.setLatitute(cursor.getString(cursor.getColumnIndex("latitude")));
                customDatasetResult.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
                customDatasetResult.setDeviceName(cursor.getString(cursor.getColumnIndex("deviceName")));
                customDatasetResult.setWarning(cursor.getString(cursor.getColumnIndex("warning")));
                customDatasetResult.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                customDatasetResult.setIsAutoZero(cursor.getInt(cursor.getColumnIndex("isAutoZero")));
                customDatasetResult.setIsMetalTip(cursor.getInt(cursor.getColumnIndex("isMetalTip")));
                // datasetID is taken from the row itself, so the result stays linked to the same
                // dataset.
                updateDatasetResultFull(customDatasetResult, cursor.getInt(cursor.getColumnIndex("datasetID")));
            }
            cursor.close();
        }
    }

    /**
     * Same read-modify-write as the notes variant, replacing only photo on the newest result row
     * across all datasets; an empty table only logs.
     */
    public void updatePhototoLatestDatasetResult(String photo) {

        String selectDatasetsResultMax = "SELECT * FROM " + DATASETRESULT_TABLE + " WHERE datasetResultID = (SELECT MAX(datasetResultID) FROM " + DATASETRESULT_TABLE + ")";
        Cursor cursor = db.rawQuery(selectDatasetsResultMax, null);

        if (cursor.getCount() <= 0) {
            cursor.close();
            Logs.showInfoLog("Error", "No Data");
        } else {
            while (cursor.moveToNext()) {
                DatasetResult customDatasetResult = new DatasetResult();
                customDatasetResult.setDatasetResultId(cursor.getInt(cursor.getColumnIndex("datasetResultID")));
                customDatasetResult.setPhoto(photo);
                customDatasetResult.setNotes(cursor.getString(cursor.getColumnIndex("notes")));
                customDatasetResult.setTemperature(cursor.getDouble(cursor.getColumnIndex("temperature")));
                customDatasetResult.setConcentration(cursor.isNull(cursor.getColumnIndex("concentration")) ? null : cursor.getDouble(cursor.getColumnIndex("concentration")));
                customDatasetResult.setDataTime(cursor.getString(cursor.getColumnIndex("dateTime")));
                customDatasetResult.setLatitute(cursor.getString(cursor.getColumnIndex("latitude")));
                customDatasetResult.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
                customDatasetResult.setDeviceName(cursor.getString(cursor.getColumnIndex("deviceName")));
                customDatasetResult.setWarning(cursor.getString(cursor.getColumnIndex("warning")));
                customDatasetResult.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                customDatasetResult.setIsAutoZero(cursor.getInt(cursor.getColumnIndex("isAutoZero")));
                customDatasetResult.setIsMetalTip(cursor.getInt(cursor.getColumnIndex("isMetalTip")));
                updateDatasetResultFull(customDatasetResult, cursor.getInt(cursor.getColumnIndex("datasetID")));
            }
            cursor.close();
        }
    }

    /*For creating/modifying wavelengthResult*/
    public WavelengthResult[] getWavelengthResult(int datasetResultID) {
        // Returns one result's wavelength rows as an array, which is empty when there are none.
        // Absorbance and transmittance keep NULL as null, while wavelengthName is read as an int.
        Cursor cursor = null;
        ArrayList<WavelengthResult> wavelengthResults = new ArrayList<>();
        cursor = db.rawQuery("SELECT * FROM " + WAVELENGTHRESULT_TABLE + " WHERE datasetResultID = '" + datasetResultID + "'", null);

        while (cursor.moveToNext()) {
            WavelengthResult wavelengthResult = new WavelengthResult();
            wavelengthResult.setWavelengthResultId(cursor.getInt(cursor.getColumnIndex("wavelengthResultID")));
            if (cursor.isNull(cursor.getColumnIndex("absorbance")))
                wavelengthResult.setAbsorbance(null);
            else
                wavelengthResult.setAbsorbance(cursor.getDouble(cursor.getColumnIndex("absorbance")));

            if (cursor.isNull(cursor.getColumnIndex("transmittance")))
                wavelengthResult.setTransmittance(null);
            else
                wavelengthResult.setTransmittance(cursor.getDouble(cursor.getColumnIndex("transmittance")));

            wavelengthResult.setWavelengthName(cursor.getInt(cursor.getColumnIndex("wavelengthName")));
            wavelengthResults.add(wavelengthResult);
        }
        cursor.close();
        return wavelengthResults.toArray(new WavelengthResult[wavelengthResults.size()]);
    }

    /**
     * Inserts one wavelength row and returns its row ID, or -1. getWavelengthResult finds these
     * rows only by datasetResultID, so the value passed here decides which result they belong to.
     */
    public long setWavelengthResult(WavelengthResult wavelengthResult, int datasetResultID) {
        ContentValues cv = new ContentValues();
        cv.put("absorbance", wavelengthResult.getAbsorbance());
        cv.put("transmittance", wavelengthResult.getTransmittance());
        cv.put("wavelengthName", wavelengthResult.getWavelengthName());
        cv.put("datasetResultID", datasetResultID);
        return db.insert(WAVELENGTHRESULT_TABLE, null, cv);

    }

    /**
     * Loads the dataset's results, including their wavelength arrays, only to get their IDs, then
     * deletes the wavelength rows of each. It finds nothing once the result rows are gone, so it
     * must run before they are deleted.
     */
    private void deleteWavelengthResult(int id) {
        ArrayList<DatasetResult> customDatasetResults = getDatasetsResult(id);
        for (DatasetResult customDatasetResult : customDatasetResults) {
            db.execSQL("Delete FROM " + WAVELENGTHRESULT_TABLE + " WHERE datasetResultID = '" + customDatasetResult.getDatasetResultId() + "'");
        }
    }

    /**
     * Checks the deviceConvenienceName column, not deviceName or address, by exact bound-parameter
     * match.
     */
    public boolean isDeviceNameExists(String deviceName) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + DEVICE_TABLE + " WHERE deviceConvenienceName = ?", new String[]{String.valueOf(deviceName)});

        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }

        while (cursor.moveToNext()) {
            cursor.close();
            return true;
        }
        return false;
    }

    /**
     * Never returns null. With no row for the address, the Device comes back with none of its
     * setters called; with several rows, the last row's values win.
     */
    public Device getDevice(String deviceAddress) {
        Device device = new Device();
        Cursor cursor = db.rawQuery("SELECT * FROM " + DEVICE_TABLE + " WHERE deviceAddress = ?", new String[]{String.valueOf(deviceAddress)});
        while (cursor.moveToNext()) {
            device.setDeviceAddress(cursor.getString(cursor.getColumnIndex("deviceAddress")));
            device.setDeviceName(cursor.getString(cursor.getColumnIndex("deviceName")));
            device.setDeviceConvenienceName(cursor.getString(cursor.getColumnIndex("deviceConvenienceName")));
        }
        cursor.close();
        return device;
    }

    /**
     * Tells updateDevice whether to update or insert, by testing for any row with this address.
     */
    private boolean isDeviceExists(String deviceAddress) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + DEVICE_TABLE + " WHERE deviceAddress = ?", new String[]{String.valueOf(deviceAddress)});

        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }

        while (cursor.moveToNext()) {
            cursor.close();
            return true;
        }

        return false;
    }

    /**
     * Works as an upsert keyed by deviceAddress: a row already stored for the address gets all
     * three columns rewritten, otherwise a new row is inserted. The check and the write are
     * separate statements, not one transaction.
     */
    public void updateDevice(Device device) {
        ContentValues cv = new ContentValues();
        cv.put("deviceAddress", device.getDeviceAddress());
        cv.put("deviceName", device.getDeviceName());
        cv.put("deviceConvenienceName", device.getDeviceConvenienceName());
        if (isDeviceExists(device.getDeviceAddress())) {
            db.update(DEVICE_TABLE, cv, "deviceAddress=?", new String[]{String.valueOf(device.getDeviceAddress())});
        } else {
            db.insert(DEVICE_TABLE, null, cv);
        }
    }

    /**
     * Maps every row of measurementTypes. standardCurve, rSquare, equationToShow, type and groupID
     * are checked for NULL so they reach the object as null. An empty table gives an empty list.
     */
    public ArrayList<MeasurementType> getAllMeasurementType() {
        Cursor cursor = db.rawQuery("SELECT * FROM measurementTypes", null);
        ArrayList<MeasurementType> allMeasurementTypes = new ArrayList<>();
        if (cursor.getCount() <= 0) {
            cursor.close();
        } else {

            while (cursor.moveToNext()) {
                MeasurementType measurementType = new MeasurementType();
                measurementType.setMeasurementTypeID(cursor.getInt(cursor.getColumnIndex("measurementTypeID")));
                measurementType.setMeasurementTypeName(cursor.getString(cursor.getColumnIndex("measurementTypeName")));
                measurementType.setFactorName(cursor.getInt(cursor.getColumnIndex("factorName")));
                measurementType.setUnit(cursor.getString(cursor.getColumnIndex("unit")));
                measurementType.setEquation(cursor.getString(cursor.getColumnIndex("equation")));
                measurementType.setFactorAvailable(cursor.getInt(cursor.getColumnIndex("factorAvailable")));
                measurementType.setWavelengthToCalculate(cursor.getInt(cursor.getColumnIndex("wavelengthToCalculate")));
                measurementType.setWavelengthID(cursor.getString(cursor.getColumnIndex("wavelengthID")));
                measurementType.setDataTime(cursor.getString(cursor.getColumnIndex("dateTime")));
                measurementType.setCreatedBy(cursor.getString(cursor.getColumnIndex("createdBy")));
                measurementType.setReference(cursor.getString(cursor.getColumnIndex("reference")));
                measurementType.setInstruction(cursor.getString(cursor.getColumnIndex("instruction")));
                measurementType.setPinID(cursor.getInt(cursor.getColumnIndex("pinID")));
                measurementType.setDeviceAddress(cursor.getString(cursor.getColumnIndex("deviceAddress")));
                // deviceType is stored as one text value and turned into a list by
                // Utils.getArrayListFromString; the write methods turn the list back into text
                // with Utils.getDeviceTypeString.
                measurementType.setDeviceType(Utils.getArrayListFromString(cursor.getString(cursor.getColumnIndex("deviceType"))));
                measurementType.setStandardCurve(cursor.isNull(cursor.getColumnIndex("standardCurve")) ? null : cursor.getString(cursor.getColumnIndex("standardCurve")));
                measurementType.setrSquare(cursor.isNull(cursor.getColumnIndex("rSquare")) ? null : cursor.getDouble((cursor.getColumnIndex("rSquare"))));
                measurementType.setEquationToShow(cursor.isNull(cursor.getColumnIndex("equationToShow")) ? null : cursor.getString(cursor.getColumnIndex("equationToShow")));
                measurementType.setCalibrationType(cursor.getInt(cursor.getColumnIndex("calibrationType")));
                measurementType.setWavelengthToShow(cursor.getString(cursor.getColumnIndex("wavelengthToShow")));
                measurementType.setType(cursor.isNull(cursor.getColumnIndex("type")) ? null : cursor.getInt(cursor.getColumnIndex("type")));
                measurementType.setGroupID(cursor.isNull(cursor.getColumnIndex("groupID")) ? null : cursor.getInt(cursor.getColumnIndex("groupID")));
                allMeasurementTypes.add(measurementType);
            }
            cursor.close();
        }
        return allMeasurementTypes;
    }

    /**
     * Looks up the ID in measurementTypes first. If the ID read back afterwards is 0, the same
     * lookup is repeated in methodType and that object is returned. An ID present in both tables
     * therefore resolves to the measurementTypes row.
     */
    public MeasurementType getMeasurementTypeByMeasurementTypeID(int measurementTypeID) {
        Cursor cursor = db.rawQuery("SELECT * FROM measurementTypes WHERE measurementTypeID = " + measurementTypeID, null);
        MeasurementType measurementType = new MeasurementType();
        if (cursor.getCount() <= 0) {
            cursor.close();
        } else {

            while (cursor.moveToNext()) {
                measurementType.setMeasurementTypeID(cursor.getInt(cursor.getColumnIndex("measurementTypeID")));
                measurementType.setMeasurementTypeName(cursor.getString(cursor.getColumnIndex("measurementTypeName")));
                measurementType.setFactorName(cursor.getInt(cursor.getColumnIndex("factorName")));
                measurementType.setUnit(cursor.getString(cursor.getColumnIndex("unit")));
                measurementType.setEquation(cursor.getString(cursor.getColumnIndex("equation")));
                measurementType.setFactorAvailable(cursor.getInt(cursor.getColumnIndex("factorAvailable")));
                measurementType.setWavelengthToCalculate(cursor.getInt(cursor.getColumnIndex("wavelengthToCalculate")));
                measurementType.setWavelengthID(cursor.getString(cursor.getColumnIndex("wavelengthID")));
                measurementType.setDataTime(cursor.getString(cursor.getColumnIndex("dateTime")));
                measurementType.setCreatedBy(cursor.getString(cursor.getColumnIndex("createdBy")));
                measurementType.setReference(cursor.getString(cursor.getColumnIndex("reference")));
                measurementType.setInstruction(cursor.getString(cursor.getColumnIndex("instruction")));
                measurementType.setPinID(cursor.getInt(cursor.getColumnIndex("pinID")));
                measurementType.setDeviceAddress(cursor.getString(cursor.getColumnIndex("deviceAddress")));
                measurementType.setDeviceType(Utils.getArrayListFromString(cursor.getString(cursor.getColumnIndex("deviceType"))));
                measurementType.setStandardCurve(cursor.isNull(cursor.getColumnIndex("standardCurve")) ? null : cursor.getString(cursor.getColumnIndex("standardCurve")));
                measurementType.setrSquare(cursor.isNull(cursor.getColumnIndex("rSquare")) ? null : cursor.getDouble((cursor.getColumnIndex("rSquare"))));
                measurementType.setEquationToShow(cursor.isNull(cursor.getColumnIndex("equationToShow")) ? null : cursor.getString(cursor.getColumnIndex("equationToShow")));
                measurementType.setCalibrationType(cursor.getInt(cursor.getColumnIndex("calibrationType")));
                measurementType.setWavelengthToShow(cursor.getString(cursor.getColumnIndex("wavelengthToShow")));
                measurementType.setType(cursor.isNull(cursor.getColumnIndex("type")) ? null : cursor.getInt(cursor.getColumnIndex("type")));
                measurementType.setGroupID(cursor.isNull(cursor.getColumnIndex("groupID")) ? null : cursor.getInt(cursor.getColumnIndex("groupID")));
            }
            cursor.close();
        }
        if (measurementType.equals(null) || measurementType.getMeasurementTypeID() == 0) {
            return getMethodTypesFromMeasurementTypeID(measurementTypeID);
        } else {
            return measurementType;
        }
    }

    /**
     * Compares the deviceType column with the number as a whole value and fills only ID, equation,
     * dateTime and deviceAddress. With several matching rows the last one wins; with none, the
     * object comes back with no setters called.
     */
    public MeasurementType getCalibratedMeasurementType(int deviceTypeID) {
        Cursor cursor = db.rawQuery("SELECT * FROM measurementTypes WHERE deviceType = " + deviceTypeID, null);
        MeasurementType measurementType = new MeasurementType();
        if (cursor.getCount() <= 0) {
            cursor.close();
        } else {

            while (cursor.moveToNext()) {
                measurementType.setMeasurementTypeID(cursor.getInt(cursor.getColumnIndex("measurementTypeID")));
                measurementType.setEquation(cursor.getString(cursor.getColumnIndex("equation")));
                measurementType.setDataTime(cursor.getString(cursor.getColumnIndex("dateTime")));
                measurementType.setDeviceAddress(cursor.getString(cursor.getColumnIndex("deviceAddress")));
            }
            cursor.close();
        }
        return measurementType;
    }

    /**
     * Counts rows by fetching them all; setMeasurementType uses it to seed the first methodType
     * ID.
     */
    public int measurementTypeCount() {
        Cursor cursor = db.rawQuery("SELECT * FROM measurementTypes", null);
        int measurementTypeCount = cursor.getCount();
        cursor.close();

        return measurementTypeCount;
    }

    private int getLargestPinIDFromMeasurementType() {

        // Returns 0 when the table is empty or every pinID is NULL, because the subquery then
        // gives NULL and no pinID equals it.
        Cursor cursor = db.rawQuery("SELECT pinID FROM measurementTypes WHERE pinID = (SELECT max(pinID) FROM measurementTypes)", null);
        int pinID = 0;
        if (cursor.getCount() <= 0) {
            cursor.close();
        } else {

            while (cursor.moveToNext()) {
                pinID = cursor.getInt(cursor.getColumnIndex("pinID"));
            }

            cursor.close();
        }
        return pinID;
    }

    /**
     * Takes the higher pinID of both tables: 4 in measurementTypes and 7 in methodType gives 7. On
     * a tie both branches return the same number, and two empty tables give 0.
     */
    public int getLargestPinID() {
        int pinIDMeasurementType = getLargestPinIDFromMeasurementType();
        int pinIDMethodType = getLargestPinIDFromMethodType();

        if (pinIDMeasurementType < pinIDMethodType) {
            return pinIDMethodType;
        } else {
            return pinIDMeasurementType;
        }
    }

    /**
     * Returns a flat list with three entries per matching row: wavelengthID, wavelengthToCalculate
     * as decimal text, then wavelengthToShow. One row with wavelengthToCalculate 600 gives its
     * wavelengthID, "600", then its wavelengthToShow.
     */
    public ArrayList<String> getWavelengthsListByMeasurementTypeID(int measurementTypeID) {
        ArrayList<String> wavelengths = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT wavelengthID,wavelengthToCalculate,wavelengthToShow FROM measurementTypes WHERE measurementTypeID = " + measurementTypeID, null);
        if (cursor.getCount() <= 0) {
            cursor.close();
        } else {

            while (cursor.moveToNext()) {
                wavelengths.add(cursor.getString(cursor.getColumnIndex("wavelengthID")));
                wavelengths.add(Integer.toString(cursor.getInt(cursor.getColumnIndex("wavelengthToCalculate"))));
                wavelengths.add(cursor.getString(cursor.getColumnIndex("wavelengthToShow")));
            }

            cursor.close();
        }
        // The methodType fallback runs only when measurementTypes gave no row, so rows from the
        // two tables are never combined; if neither has the ID the list is empty.
        if (wavelengths.size() == 0) {
            wavelengths = getWavelengthsListByMethodTypeID(measurementTypeID);
        }
        return wavelengths;
    }

    public boolean setPinFromMeasurementType(int measurementTypeID, int pinID) {
        // execSQL runs the UPDATE at once and throws on failure. An UPDATE gives no rows to count.
        db.execSQL("UPDATE measurementTypes SET pinID = " + pinID + " WHERE measurementTypeID = " + measurementTypeID);
        return true;
    }


    /**
     * Rewrites every column of the measurementTypes row with this ID, including pinID, with the
     * deviceType list turned into text. It never writes methodType, so an ID that exists only
     * there updates no row.
     */
    public void updateMeasurementType(MeasurementType measurementType) {
        ContentValues cv = new ContentValues();
        cv.put("measurementTypeID", measurementType.getMeasurementTypeID());
        cv.put("measurementTypeName", measurementType.getMeasurementTypeName());
        cv.put("factorName", measurementType.getFactorName());
        cv.put("unit", measurementType.getUnit());
        cv.put("equation", measurementType.getEquation());
        cv.put("factorAvailable", measurementType.getFactorAvailable());
        cv.put("wavelengthToCalculate", measurementType.getWavelengthToCalculate());
        cv.put("wavelengthID", measurementType.getWavelengthID());
        cv.put("dateTime", measurementType.getDataTime());
        cv.put("createdBy", measurementType.getCreatedBy());
        cv.put("reference", measurementType.getReference());
        cv.put("instruction", measurementType.getInstruction());
        cv.put("deviceAddress", measurementType.getDeviceAddress());
        cv.put("pinID", measurementType.getPinID());
        cv.put("deviceType", Utils.getDeviceTypeString(measurementType.getDeviceType()));
        cv.put("standardCurve", measurementType.getStandardCurve());
        cv.put("rSquare", measurementType.getrSquare());
        cv.put("equationToShow", measurementType.getEquationToShow());
        cv.put("calibrationType", measurementType.getCalibrationType());
        cv.put("wavelengthToShow", measurementType.getWavelengthToShow());
        cv.put("type", measurementType.getType());
        cv.put("groupID", measurementType.getGroupID());
        db.update("measurementTypes", cv, "measurementTypeID='" + measurementType.getMeasurementTypeID() + "'", null);
    }

    /**
     * Gathers rows with type 1 from measurementTypes first, then from methodType. The third
     * constructor argument is true for the first table's rows and false for the second's, which is
     * the only field telling the two sources apart.
     */
    public ArrayList<MeasurementTypeSelection> getAllGroupMeasurementType() {

        ArrayList<MeasurementTypeSelection> measurementTypeSelections = new ArrayList<>();

        // Get data from measurementTypeTable
        Cursor cursor = db.rawQuery("SELECT * FROM measurementTypes WHERE type = 1", null);
        if (cursor.getCount() <= 0) {
            cursor.close();
        } else {

            while (cursor.moveToNext()) {
                measurementTypeSelections.add(new MeasurementTypeSelection(cursor.getInt(cursor.getColumnIndex("measurementTypeID")), cursor.getString(cursor.getColumnIndex("measurementTypeName")), true, 1));
            }

            cursor.close();
        }

        //get data from methodTypeTable
        cursor = db.rawQuery("SELECT * FROM " + METHOD_TYPE_TABLE + " WHERE type = 1", null);
        if (cursor.getCount() <= 0) {
            cursor.close();
        } else {

            while (cursor.moveToNext()) {
                measurementTypeSelections.add(new MeasurementTypeSelection(cursor.getInt(cursor.getColumnIndex("measurementTypeID")), cursor.getString(cursor.getColumnIndex("measurementTypeName")), false, 1));
            }

            cursor.close();
        }

        return measurementTypeSelections;
    }

    /**
     * True when either table has a row with exactly this measurementTypeName; measurementTypes is
     * checked first, then methodType.
     */
    public boolean isGroupNameExistsInDB(String measurementTypeName) {
        Cursor cursor = db.rawQuery("SELECT * FROM measurementTypes WHERE measurementTypeName = ?", new String[]{String.valueOf(measurementTypeName)});

        if (cursor.getCount() <= 0) {
            cursor.close();
        } else {
            while (cursor.moveToNext()) {
                cursor.close();
                return true;
            }
        }

        cursor = db.rawQuery("SELECT * FROM " + METHOD_TYPE_TABLE + " WHERE measurementTypeName = ?", new String[]{String.valueOf(measurementTypeName)});

        if (cursor.getCount() <= 0) {
            cursor.close();
        } else {
            while (cursor.moveToNext()) {
                cursor.close();
                return true;
            }
        }
        return false;
    }

    public boolean updateNameToMethodType(int measurementTypeID, String name) {
        // The new name is bound as a parameter. execSQL runs the UPDATE and throws on failure.
        db.execSQL("UPDATE " + METHOD_TYPE_TABLE + " SET measurementTypeName = ? WHERE measurementTypeID = " + measurementTypeID, new Object[]{String.valueOf(name)});
        return true;
    }

    /**
     * Removes the methodType row, then its methodTypeData rows. measurementTypes is not touched,
     * so a row there with the same ID stays.
     */
    public void deleteMethodType(int id) {
        db.execSQL("Delete FROM " + METHOD_TYPE_TABLE + " WHERE measurementTypeID = '" + id + "'");
        deleteMeasurementTypeDataID(id);
    }

    /**
     * First deletes the methodType row whose own ID equals groupID. It then finds every row whose
     * groupID column equals it and removes each through deleteMethodType, so their data rows go
     * too.
     */
    public void deleteMethodTypeByGroup(int groupID) {
        db.execSQL("Delete FROM " + METHOD_TYPE_TABLE + " WHERE measurementTypeID = '" + groupID + "'");
        // This query runs after the first delete, so the row whose own ID equals groupID is
        // already gone and is not visited here even if its groupID names itself.
        Cursor cursor = db.rawQuery("SELECT measurementTypeID FROM " + METHOD_TYPE_TABLE + " WHERE groupID = '" + groupID + "'", null);

        while (cursor.moveToNext()) {
            deleteMethodType(cursor.getInt(cursor.getColumnIndex("measurementTypeID")));
        }

        cursor.close();
    }

    /**
     * Inserts into methodType, not measurementTypes, and returns the new row ID or -1. The
     * object's own measurementTypeID is never written. A null deviceType list is stored as an
     * empty string.
     */
    public long setMeasurementType(MeasurementType measurementType) {
        ContentValues cv = new ContentValues();
        // Only when methodType is empty is the ID set here, to the measurementTypes row count plus
        // one: with 40 rows there, the first method type gets 41. Later inserts omit the column,
        // so its value comes from the table definition.
        if (methodTypeCount() == 0) {
            cv.put("measurementTypeID", (measurementTypeCount() + 1));
        }
        cv.put("factorName", measurementType.getFactorName());
        cv.put("equation", measurementType.getEquation());

        cv.put("unit", measurementType.getUnit());
        cv.put("factorAvailable", measurementType.getFactorAvailable());
        cv.put("wavelengthID", measurementType.getWavelengthID());
        cv.put("measurementTypeName", measurementType.getMeasurementTypeName());
        cv.put("wavelengthToCalculate", measurementType.getWavelengthToCalculate());
        cv.put("dateTime", measurementType.getDataTime());
        cv.put("createdBy", measurementType.getCreatedBy());
        cv.put("instruction", measurementType.getInstruction());
        cv.put("reference", measurementType.getReference());
        cv.put("standardCurve", measurementType.getStandardCurve());
        cv.put("rSquare", measurementType.getrSquare());
        cv.put("equationToShow", measurementType.getEquationToShow());
        cv.put("calibrationType", measurementType.getCalibrationType());
        cv.put("pinID", measurementType.getPinID());
        cv.put("deviceType", measurementType.getDeviceType() == null ? "" : Utils.getDeviceTypeString(measurementType.getDeviceType()));
        cv.put("wavelengthToShow", measurementType.getWavelengthToShow());
        cv.put("type", measurementType.getType());
        cv.put("groupID", measurementType.getGroupID());

        return db.insert(METHOD_TYPE_TABLE, null, cv);
    }

    /**
     * Same mapping as getAllMeasurementType, but over methodType and without deviceAddress; an
     * empty table gives an empty list.
     */
    public ArrayList<MeasurementType> getAllMethodType() {
        Cursor cursor = db.rawQuery("SELECT * FROM " + METHOD_TYPE_TABLE, null);
        ArrayList<MeasurementType> allMeasurementTypes = new ArrayList<>();
        if (cursor.getCount() <= 0) {
            cursor.close();
        } else {

            while (cursor.moveToNext()) {
                MeasurementType measurementType = new MeasurementType();
                measurementType.setMeasurementTypeID(cursor.getInt(cursor.getColumnIndex("measurementTypeID")));
                measurementType.setMeasurementTypeName(cursor.getString(cursor.getColumnIndex("measurementTypeName")));
                measurementType.setFactorName(cursor.getInt(cursor.getColumnIndex("factorName")));
                measurementType.setUnit(cursor.getString(cursor.getColumnIndex("unit")));
                measurementType.setEquation(cursor.getString(cursor.getColumnIndex("equation")));
                measurementType.setFactorAvailable(cursor.getInt(cursor.getColumnIndex("factorAvailable")));
                measurementType.setWavelengthToCalculate(cursor.getInt(cursor.getColumnIndex("wavelengthToCalculate")));
                measurementType.setWavelengthID(cursor.getString(cursor.getColumnIndex("wavelengthID")));
                measurementType.setDataTime(cursor.getString(cursor.getColumnIndex("dateTime")));
                measurementType.setCreatedBy(cursor.getString(cursor.getColumnIndex("createdBy")));
                measurementType.setReference(cursor.getString(cursor.getColumnIndex("reference")));
                measurementType.setInstruction(cursor.getString(cursor.getColumnIndex("instruction")));
                measurementType.setStandardCurve(cursor.isNull(cursor.getColumnIndex("standardCurve")) ? null : cursor.getString(cursor.getColumnIndex("standardCurve")));
                measurementType.setrSquare(cursor.isNull(cursor.getColumnIndex("rSquare")) ? null : cursor.getDouble((cursor.getColumnIndex("rSquare"))));
                measurementType.setEquationToShow(cursor.isNull(cursor.getColumnIndex("equationToShow")) ? null : cursor.getString(cursor.getColumnIndex("equationToShow")));
                measurementType.setCalibrationType(cursor.getInt(cursor.getColumnIndex("calibrationType")));
                measurementType.setPinID(cursor.getInt(cursor.getColumnIndex("pinID")));
                measurementType.setDeviceType(Utils.getArrayListFromString(cursor.getString(cursor.getColumnIndex("deviceType"))));
                measurementType.setWavelengthToShow(cursor.getString(cursor.getColumnIndex("wavelengthToShow")));
                measurementType.setType(cursor.isNull(cursor.getColumnIndex("type")) ? null : cursor.getInt(cursor.getColumnIndex("type")));
                measurementType.setGroupID(cursor.isNull(cursor.getColumnIndex("groupID")) ? null : cursor.getInt(cursor.getColumnIndex("groupID")));
                allMeasurementTypes.add(measurementType);
            }
            cursor.close();
        }
        return allMeasurementTypes;
    }

    /**
     * Lookup in methodType only. It returns a new MeasurementType even when no row matches, with
     * no setters called, so callers test its fields instead of checking for null. With several
     * rows the last one wins.
     */
    public MeasurementType getMethodTypesFromMeasurementTypeID(int measurementTypeID) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + METHOD_TYPE_TABLE + " WHERE measurementTypeID = " + measurementTypeID, null);
        MeasurementType measurementType = new MeasurementType();
        if (cursor.getCount() <= 0) {
            cursor.close();
        } else {

            while (cursor.moveToNext()) {
                measurementType.setMeasurementTypeID(cursor.getInt(cursor.getColumnIndex("measurementTypeID")));
                measurementType.setMeasurementTypeName(cursor.getString(cursor.getColumnIndex("measurementTypeName")));
                measurementType.setFactorName(cursor.getInt(cursor.getColumnIndex("factorName")));
                measurementType.setUnit(cursor.getString(cursor.getColumnIndex("unit")));
                measurementType.setEquation(cursor.getString(cursor.getColumnIndex("equation")));
                measurementType.setFactorAvailable(cursor.getInt(cursor.getColumnIndex("factorAvailable")));
                measurementType.setWavelengthToCalculate(cursor.getInt(cursor.getColumnIndex("wavelengthToCalculate")));
                measurementType.setWavelengthID(cursor.getString(cursor.getColumnIndex("wavelengthID")));
                measurementType.setDataTime(cursor.getString(cursor.getColumnIndex("dateTime")));
                measurementType.setCreatedBy(cursor.getString(cursor.getColumnIndex("createdBy")));
                measurementType.setReference(cursor.getString(cursor.getColumnIndex("reference")));
                measurementType.setInstruction(cursor.getString(cursor.getColumnIndex("instruction")));
                measurementType.setStandardCurve(cursor.isNull(cursor.getColumnIndex("standardCurve")) ? null : cursor.getString(cursor.getColumnIndex("standardCurve")));
                measurementType.setrSquare(cursor.isNull(cursor.getColumnIndex("rSquare")) ? null : cursor.getDouble((cursor.getColumnIndex("rSquare"))));
                measurementType.setEquationToShow(cursor.isNull(cursor.getColumnIndex("equationToShow")) ? null : cursor.getString(cursor.getColumnIndex("equationToShow")));
                measurementType.setCalibrationType(cursor.getInt(cursor.getColumnIndex("calibrationType")));
                measurementType.setWavelengthToShow(cursor.getString(cursor.getColumnIndex("wavelengthToShow")));
                measurementType.setDeviceType(Utils.getArrayListFromString(cursor.getString(cursor.getColumnIndex("deviceType"))));
                measurementType.setType(cursor.isNull(cursor.getColumnIndex("type")) ? null : cursor.getInt(cursor.getColumnIndex("type")));
                measurementType.setGroupID(cursor.isNull(cursor.getColumnIndex("groupID")) ? null : cursor.getInt(cursor.getColumnIndex("groupID")));
            }
            cursor.close();
        }

        return measurementType;
    }

    /**
     * Checks methodType alone; isGroupNameExistsInDB checks both tables.
     */
    public boolean isContainMethodType(String measurementTypeName) {
        Cursor cursor = db.rawQuery("SELECT measurementTypeName FROM " + METHOD_TYPE_TABLE + " WHERE measurementTypeName = ?", new String[]{String.valueOf(measurementTypeName)});

        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }

        cursor.close();

        return true;
    }

    /**
     * Row count of methodType; setMeasurementType reads zero as the signal to assign the first ID
     * itself.
     */
    private int methodTypeCount() {
        Cursor cursor = db.rawQuery("SELECT measurementTypeName FROM " + METHOD_TYPE_TABLE, null);
        int methodTypeCount = cursor.getCount();
        cursor.close();
        return methodTypeCount;
    }

    private int getLargestPinIDFromMethodType() {
        // Same NULL-safe maximum as the measurementTypes variant, returning 0 when no pinID is
        // found.
        Cursor cursor = db.rawQuery("SELECT pinID FROM " + METHOD_TYPE_TABLE + " WHERE pinID = (SELECT max(pinID) FROM " + METHOD_TYPE_TABLE + ")", null);
        int pinID = 0;
        if (cursor.getCount() <= 0) {
            cursor.close();
        } else {

            while (cursor.moveToNext()) {
                pinID = cursor.getInt(cursor.getColumnIndex("pinID"));
            }

            cursor.close();
        }
        return pinID;
    }

    public boolean setPinFromMethodType(int measurementTypeID, int pinID) {
        // As with the measurementTypes variant, execSQL runs the UPDATE and throws on failure.
        db.execSQL("UPDATE " + METHOD_TYPE_TABLE + " SET pinID = " + pinID + " WHERE measurementTypeID = " + measurementTypeID);
        return true;
    }

    /**
     * Same three-entries-per-row layout as getWavelengthsListByMeasurementTypeID, over methodType
     * only. It is that method's fallback and has no fallback of its own, so a missing ID gives an
     * empty list.
     */
    private ArrayList<String> getWavelengthsListByMethodTypeID(int measurementTypeID) {
        ArrayList<String> wavelengths = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT wavelengthID,wavelengthToCalculate,wavelengthToShow FROM " + METHOD_TYPE_TABLE + " WHERE measurementTypeID = " + measurementTypeID, null);
        if (cursor.getCount() <= 0) {
            cursor.close();
        } else {

            while (cursor.moveToNext()) {
                wavelengths.add(cursor.getString(cursor.getColumnIndex("wavelengthID")));
                wavelengths.add(Integer.toString(cursor.getInt(cursor.getColumnIndex("wavelengthToCalculate"))));
                wavelengths.add(cursor.getString(cursor.getColumnIndex("wavelengthToShow")));
            }

            cursor.close();
        }
        return wavelengths;
    }

    // For Measurement Type Data
    public ArrayList<MeasurementTypeData> getMeasurementTypeData(int measurementTypeID) {
        // Returns the absorbance/concentration rows stored under one measurement type ID, with
        // NULL kept as null in both. Each row's own methodTypeDataID is stored through
        // setMethodTypeID, not the ID the rows were queried by.
        Cursor cursor = null;
        ArrayList<MeasurementTypeData> listMeasurementTypeData = new ArrayList<MeasurementTypeData>();
        cursor = db.rawQuery("SELECT * FROM " + METHOD_TYPE_DATA_TABLE + " WHERE measurementTypeID = '" + measurementTypeID + "'", null);

        while (cursor.moveToNext()) {
            MeasurementTypeData measurementTypeData = new MeasurementTypeData();
            measurementTypeData.setMethodTypeID(cursor.getInt(cursor.getColumnIndex("methodTypeDataID")));
            measurementTypeData.setAbsorbance(cursor.isNull(cursor.getColumnIndex("absorbance")) ? null : cursor.getDouble(cursor.getColumnIndex("absorbance")));
            measurementTypeData.setConcentration(cursor.isNull(cursor.getColumnIndex("concentration")) ? null : cursor.getDouble(cursor.getColumnIndex("concentration")));
            listMeasurementTypeData.add(measurementTypeData);
        }

        cursor.close();
        return listMeasurementTypeData;
    }

    /**
     * Adds one absorbance/concentration row under measurementTypeID and returns its row ID, or -1.
     * In this class such rows are removed only all together, by deleteMeasurementTypeDataID.
     */
    public long setMeasurementTypeData(MeasurementTypeData measurementTypeData, int measurementTypeID) {
        ContentValues cv = new ContentValues();
        cv.put("absorbance", measurementTypeData.getAbsorbance());
        cv.put("concentration", measurementTypeData.getConcentration());
        cv.put("measurementTypeID", measurementTypeID);
        return db.insert(METHOD_TYPE_DATA_TABLE, null, cv);
    }

    /**
     * Deletes every data row of that type ID; deleteMethodType calls it after removing the type
     * itself, and an ID with no rows changes nothing.
     */
    public void deleteMeasurementTypeDataID(int measurementTypeID) {
        db.execSQL("Delete FROM " + METHOD_TYPE_DATA_TABLE + " WHERE measurementTypeID = '" + measurementTypeID + "'");
    }
}
