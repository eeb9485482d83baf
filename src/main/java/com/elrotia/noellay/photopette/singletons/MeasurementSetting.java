/*
 * Keeps the current measurement choices in one shared instance with public, mutable fields, so
 * every screen reads and changes the same settings.
 */
package com.elrotia.noellay.photopette.singletons;

public class MeasurementSetting {

    public String connectedDeviceName = "...";
    public String selectedMeasurementType = "...";
    public int selectedMeasurementID = 0;
    public String selectedDataset = "...";
    /**
     * Begins at -1 rather than 0 as the other numeric fields do.
     */
    public long selectedDatasetID = -1;

    public boolean autoPhotoFlag = false;
    public boolean alertmeWhenDoneFlag = false;
    public boolean autoMeasurementFlag = false;
    public int numberOfReadings = 0;
    public int timeInterval = 0;
    public double dillutionFactor = 1.0;
    public boolean isBgCorrectionOn = false;


    public int tip = 0;

    private static MeasurementSetting sharedInstance = new MeasurementSetting();

    /**
     * The instance is created when the class loads, so getInstance hands back one object for the
     * life of the process.
     */
    public static MeasurementSetting getInstance() {
        if (sharedInstance == null) {
            synchronized (MeasurementSetting.class) {
                sharedInstance = new MeasurementSetting();
            }
        }

        return sharedInstance;
    }
}
