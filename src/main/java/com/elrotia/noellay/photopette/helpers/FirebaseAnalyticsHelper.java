package com.elrotia.noellay.photopette.helpers;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.singletons.BluetoothSession;
import com.elrotia.noellay.photopette.util.Utils;

/**
 * This class  uses built in FireBase Analytics for collecting natural data for basic insight into
 * applications
 */

public class FirebaseAnalyticsHelper {

    // The reference to the API Analytics
    private final FirebaseAnalytics mFirebaseAnalytics;
    //keep class context so it is reachable from all methods
    private Context context;

    public FirebaseAnalyticsHelper(Context context) {
        super();
        this.context = context;
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Every event carries the BluetoothSession serial number under the key from the string
     * resource. The value is sent as text: 5 becomes "5".
     */
    public void setBundle(String eventName, String reference, int value) {

        Bundle bundle = new Bundle();
        bundle.putString(context.getString(R.string.serialNumberForAnalytics), BluetoothSession.getInstance().serialNumber);
        bundle.putString(reference, Integer.toString(value));

        mFirebaseAnalytics.logEvent(eventName,bundle);
    }

    public void setBundle(String eventName, String reference, double value) {

        Bundle bundle = new Bundle();
        bundle.putString(context.getString(R.string.serialNumberForAnalytics), BluetoothSession.getInstance().serialNumber);
        // Doubles are formatted through Utils.showNDecimalPlace with the pattern "0.0" before
        // sending.
        bundle.putString(reference, Utils.showNDecimalPlace("0.0",value));

        mFirebaseAnalytics.logEvent(eventName,bundle);
    }

    public void setBundle(String eventName){
        Bundle bundle = new Bundle();
        bundle.putString(context.getString(R.string.serialNumberForAnalytics), BluetoothSession.getInstance().serialNumber);

        mFirebaseAnalytics.logEvent(eventName,bundle);
    }

    private void settings() {
        //set custom settings to it.
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        // 1,000,000 ms is 1000 seconds, about 16.7 minutes of inactivity before a session ends.
        long millisecond = 1000000;
        mFirebaseAnalytics.setSessionTimeoutDuration(millisecond);
    }

}
