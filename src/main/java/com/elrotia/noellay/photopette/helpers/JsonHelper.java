/*
 * Writes one MeasurementType and its calibration points as indented UTF-8 JSON with
 * android.util.JsonWriter, and parses a JSON string of such records back into MeasurementType
 * objects. writeJsonStream wraps the stream and calls writeMeasurementType, which writes the
 * type's fields and, only when factorName is 1, writes a "data" array through writeDataArray and
 * writeData. readJsonStream walks an array stored under a single-space key and rebuilds each
 * record, reading the calibration points under the same factorName rule.
 */
package com.elrotia.noellay.photopette.helpers;

import android.util.JsonWriter;

import com.elrotia.noellay.photopette.model.MeasurementType;
import com.elrotia.noellay.photopette.model.MeasurementTypeData;
import com.elrotia.noellay.photopette.util.Logs;
import com.elrotia.noellay.photopette.util.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    public void writeJsonStream(OutputStream os, MeasurementType measurementType, ArrayList<MeasurementTypeData> measurementTypeDataArrayList) throws IOException {

        // The writer buffers output, so nothing is guaranteed to reach os until close is called
        // below.
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(os,"UTF-8"));
        writer.setIndent("  ");
        writeMeasurementType(writer,measurementType,measurementTypeDataArrayList);
        // Closing the JsonWriter flushes the JSON and also closes the wrapped writer and os, so
        // callers cannot write to os afterwards.
        writer.close();
        Logs.showInfoLog("json",os.toString());
    }

    public void writeMeasurementType(JsonWriter writer, MeasurementType measurementType, ArrayList<MeasurementTypeData> measurementTypeDataArrayList) throws IOException {
        // The object is opened and closed here, so the writer must be at a point where a value is
        // allowed, such as a fresh stream or just after a name.
        writer.beginObject();
        writer.name("factorName").value(measurementType.getFactorName());
        writer.name("equation").value(measurementType.getEquation());
        writer.name("unit").value(measurementType.getUnit());
        writer.name("factorAvailable").value(measurementType.getFactorAvailable());
        writer.name("wavelengthID").value(measurementType.getWavelengthID());
        writer.name("measurementTypeName").value(measurementType.getMeasurementTypeName());
        // Both wavelength fields are written as strings; on reading, JSONObject.getInt still
        // accepts a numeric string such as "450".
        writer.name("wavelengthToCalculate").value(""+measurementType.getWavelengthToCalculate());
        writer.name("wavelengthToShow").value(""+measurementType.getWavelengthToShow());
        writer.name("dateTime").value(measurementType.getDataTime());
        writer.name("createdBy").value(measurementType.getCreatedBy());
        writer.name("instruction").value(measurementType.getInstruction());
        writer.name("reference").value(measurementType.getReference());
        writer.name("equationToShow").value(measurementType.getEquationToShow());
        // For example, calibration type 2 is written as "CT2".
        writer.name("calibrationType").value("CT" + measurementType.getCalibrationType());
        writer.name("pinID").value(measurementType.getPinID());
        writer.name("deviceType").value(Utils.getDeviceTypeString(measurementType.getDeviceType()));
        // Splits the digits of wavelengthToCalculate into three-digit groups: 450600 gives
        // "450600", 6 / 3 = 2 passes, wavelength1 "450" and wavelength2 "600"; integer division
        // means a 7-digit value also gives only two groups.
        for(int i=0;i<Integer.toString(measurementType.getWavelengthToCalculate()).length()/3;i++){
            writer.name("wavelength" + (i+1)).value(Integer.toString(measurementType.getWavelengthToCalculate()).substring(i*3,(i*3)+3));
        }
        // Only factorName 1 adds standardCurve, rSquare and data; any other value ends the object
        // after the wavelength keys.
        if(measurementType.getFactorName()==1){
            //add standard curve data
            writer.name("standardCurve").value(measurementType.getStandardCurve());
            //add r square
            writer.name("rSquare").value(measurementType.getrSquare());
            //add array of data of r square
            writer.name("data");
            writeDataArray(writer,measurementTypeDataArrayList);
        }

        writer.endObject();
    }

    public void writeDataArray(JsonWriter writer, ArrayList<MeasurementTypeData> measurementTypeDataArrayList) throws IOException {
        // An empty list writes [] so the "data" key still has a value.
        writer.beginArray();
        for (MeasurementTypeData data:measurementTypeDataArrayList) {
            writeData(writer,data);
        }
        writer.endArray();
    }

    public void writeData(JsonWriter writer, MeasurementTypeData data) throws IOException {
        writer.beginObject();
        writer.name("absorbance").value(data.getAbsorbance());
        writer.name("concentration").value(data.getConcentration());
        writer.endObject();
    }

    /**
     * Read measurement type json format
     * <p></p>
     * @param measurementTypeAndData
     */

    public void readJsonStream(String measurementTypeAndData){

        MeasurementType measurementType;
        JSONArray responseData;
        try {
            JSONObject jsonObjectMain = new JSONObject(measurementTypeAndData);
            // The input must be an object whose record array sits under the key " "; a missing key
            // or a wrong type throws JSONException.
            responseData = jsonObjectMain.getJSONArray(" ");
            for(int i=0;i<responseData.length();i++){
                JSONObject bleData = responseData.getJSONObject(i);
                measurementType = new MeasurementType();
                measurementType.setFactorName(bleData.getInt("factorName"));
                measurementType.setEquation(bleData.getString("equation"));
                measurementType.setUnit(bleData.getString("unit"));
                measurementType.setFactorAvailable(bleData.getInt("factorAvailable"));
                measurementType.setWavelengthID(bleData.getString("wavelengthID"));
                measurementType.setMeasurementTypeName(bleData.getString("measurementTypeName"));
                measurementType.setWavelengthToCalculate(bleData.getInt("wavelengthToCalculate"));
                measurementType.setDataTime(bleData.getString("dateTime"));
                measurementType.setCreatedBy(bleData.getString("createdBy"));
                measurementType.setInstruction(bleData.getString("instruction"));
                measurementType.setReference(bleData.getString("reference"));
                measurementType.setEquationToShow(bleData.getString("equationToShow"));
                // writeMeasurementType writes it with a "CT" prefix: the type is the last digit.
                measurementType.setCalibrationType(Character.getNumericValue(bleData.getString("calibrationType").charAt(bleData.getString("calibrationType").length() - 1)));
                // pinID is always reset to 0 and the JSON's pinID is not read.
                measurementType.setPinID(0);

                // Matches the writer's rule, so only factorName 1 records carry rSquare and data.
                if(measurementType.getFactorName() == 1){
                    // standardCurve is set to an empty string, not read from the JSON.
                    measurementType.setStandardCurve("");
                    measurementType.setrSquare(bleData.getDouble("rSquare"));
                    // A factorName 1 record without a "data" array throws here.
                    JSONArray otherData = bleData.getJSONArray("data");
                    ArrayList<MeasurementTypeData> dataArrayList = new ArrayList<>();
                    for(int j=0; j < otherData.length();j++){
                        JSONObject otherDataJSON = otherData.getJSONObject(j);
                        MeasurementTypeData data = new MeasurementTypeData();
                        data.setAbsorbance(otherDataJSON.getDouble("absorbance"));
                        data.setConcentration(otherDataJSON.getDouble("concentration"));
                        //add data to array list
                        dataArrayList.add(data);
                    }
                }
            }
        } catch (JSONException e) {
            // One bad record ends the whole parse; records before it were already handled and
            // later ones are skipped.
            e.printStackTrace();
        }
    }

}
