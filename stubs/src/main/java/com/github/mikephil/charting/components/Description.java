// Stand-in for MPAndroidChart's Description (library not served here): the stand-in chart draws no
// description, so only the switch is kept.
package com.github.mikephil.charting.components;

public class Description {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
