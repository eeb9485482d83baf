/*
 * Keeps the device's measurement and method types in static lists shared by every instance, and
 * answers which wavelengths a given type uses. setupMeasurementType fills those lists by device.
 * updateMethodTypes reloads only the method list from the database. getSupportedWavelength reads
 * the lists together with the MeasurementSetting singleton, so for any type other than 0 they must
 * be filled before lookups.
 */
package com.elrotia.noellay.photopette.helpers;

import android.content.Context;

import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.model.MeasurementType;
import com.elrotia.noellay.photopette.model.Wavelength;
import com.elrotia.noellay.photopette.singletons.BluetoothSession;
import com.elrotia.noellay.photopette.singletons.MeasurementSetting;
import com.elrotia.noellay.photopette.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MeasurementTypeHelper {

  /**
   * These lists are static, so their contents outlive instances. setupMeasurementType only
   * appends, so calling it twice with the same input duplicates entries.
   */
  public static final ArrayList<Wavelength> wavelengths = new ArrayList<>();
  public static final ArrayList<MeasurementType> measurementTypes = new ArrayList<>();
  public static final ArrayList<MeasurementType> methodTypes = new ArrayList<>();

  /**
   * Added only for requestCode 2 when background correction is on, and only if not already
   * present.
   */
  private static final Integer BG_WAVELENGTH = 340;

  DatabaseHelper databaseHelper;
  private final Context ctx;

  public MeasurementTypeHelper (Context ctx) {
    this.ctx = ctx;
    databaseHelper = new DatabaseHelper(ctx);
  }

  //requestCode == 1 for the wavelengths to show
  //requestCode == 2 for the wavelength IDs (plus background wavelength when BG correction is on)
  //requestCode == 3 for the wavelength to calculate
  public ArrayList<Integer> getSupportedWavelength(Integer selectedType, int requestCode){
    ArrayList<Integer> supportedWavelength = new ArrayList<>();

    // Type 0 takes its wavelengths from the selected measurement type text rather than from the
    // type lists.
    if(selectedType == 0){
      if (MeasurementSetting.getInstance().selectedMeasurementType.equals("...") ||
              MeasurementSetting.getInstance().selectedMeasurementType.equals(ctx.getString(R.string.all))) {
        for (int i = 0; i < wavelengths.size(); i++) {
          supportedWavelength.add(wavelengths.get(i).getWavelength());
        }
      } else {
        // Lowercase letters are stripped before splitting on commas, so "260nm, 280nm" becomes
        // [260, 280]. Any other non-digit character left behind makes parseInt throw
        // NumberFormatException.
        List<String> showWavelength = Arrays.asList(MeasurementSetting.getInstance().selectedMeasurementType.replaceAll("[a-z]","").split("\\s*,\\s*"));
        for (String aShowWavelength : showWavelength) {
          supportedWavelength.add(Integer.parseInt(aShowWavelength.replaceAll("\\s+", "")));
        }
      }

      //if BG is on, then add BG wavelength into the supported wavelength list
      if(MeasurementSetting.getInstance().isBgCorrectionOn) {
        if (!supportedWavelength.contains(BG_WAVELENGTH) && requestCode == 2) {
          supportedWavelength.add(BG_WAVELENGTH);
        }
      }

      // Sorts ascending, so an added background wavelength lands in numeric order, e.g. [260, 280,
      // 340].
      Collections.sort(supportedWavelength);
      return supportedWavelength;

    }

    // Both loops run, so a matching method type replaces the result of a matching measurement
    // type. An unmatched ID or a requestCode outside 1 to 3 yields an empty list, apart from the
    // background wavelength for requestCode 2.
    for(MeasurementType measurementType : measurementTypes){
      if(measurementType.getMeasurementTypeID() != selectedType)
        continue;

      if(requestCode == 1){
        supportedWavelength = Utils.getArrayFromString(measurementType.getWavelengthToShow());
      }
      else if(requestCode == 2){
        supportedWavelength = Utils.getArrayFromString(measurementType.getWavelengthID());
      }
      else if(requestCode == 3){
        supportedWavelength = Utils.getArrayFromString(Integer.toString(measurementType.getWavelengthToCalculate()));
      }

      break;
    }

    for(MeasurementType methodType : methodTypes){
      if(methodType.getMeasurementTypeID() != selectedType)
        continue;

      if(requestCode == 1){
        supportedWavelength = Utils.getArrayFromString(methodType.getWavelengthToShow());
      }
      else if(requestCode == 2){
        supportedWavelength = Utils.getArrayFromString(methodType.getWavelengthID());
      }
      else if(requestCode == 3){
        supportedWavelength = Utils.getArrayFromString(Integer.toString(methodType.getWavelengthToCalculate()));
      }

      break;
    }

    //if BG is on, then add BG wavelength into the supported wavelength list
    if(MeasurementSetting.getInstance().isBgCorrectionOn) {
      if (!supportedWavelength.contains(BG_WAVELENGTH) && requestCode == 2) {
        supportedWavelength.add(BG_WAVELENGTH);
      }
    }

    Collections.sort(supportedWavelength);

    return supportedWavelength;
  }

  /**
   * Follows the order of the static wavelengths list without sorting and never adds the background
   * wavelength.
   */
  public ArrayList<Integer> getAllWavelength(){
    ArrayList<Integer> allWL = new ArrayList<>();
    for (int i = 0; i < wavelengths.size(); i++) {
      allWL.add(wavelengths.get(i).getWavelength());
    }
    return allWL;
  }

  public void setupMeasurementType(Integer deviceID, ArrayList<MeasurementType> measurementTypeArrayList, ArrayList<MeasurementType> methodTypeArrayList) {

    for (MeasurementType measurementType : measurementTypeArrayList) {
      // Types whose type value is 1 are kept for every device; the others are kept only when their
      // device list contains deviceID.
      if (measurementType.getDeviceType().contains(deviceID) || measurementType.getType() == 1) {
        measurementTypes.add(measurementType);
      }
    }

    //add method types for this device into the method type list
    for (MeasurementType methodType : methodTypeArrayList) {
      if (methodType.getDeviceType().contains(deviceID) || methodType.getType() == 1) {
        methodTypes.add(methodType);
      }
    }

  }

  public void updateMethodTypes(){
    // Clearing first stops reloads from duplicating entries. Passing an empty measurement list
    // leaves measurementTypes unchanged.
    methodTypes.clear();

    ArrayList<MeasurementType> methodTypeArrayList = databaseHelper.getAllMethodType();

    //add method types from database into the method type list
    setupMeasurementType(BluetoothSession.getInstance().currentDeviceID, new ArrayList<>(), methodTypeArrayList);
  }

  public String getFactorName(int factorID){
    String[] factorNameList = {
            ctx.getString(R.string.concentration),
            ctx.getString(R.string.ratio),
            ctx.getString(R.string.cellCount),
            ctx.getString(R.string.substraction),
            ctx.getString(R.string.addition),
            ctx.getString(R.string.multiplication),
            ctx.getString(R.string.formula),
            ctx.getString(R.string.multiplicationFactor),
            ctx.getString(R.string.dryWeight)
    };

    // factorID is 1-based: 1 gives the concentration text and 9 the dry weight text. 0 or anything
    // above 9 throws ArrayIndexOutOfBoundsException.
    return factorNameList[factorID - 1];
  }
}
