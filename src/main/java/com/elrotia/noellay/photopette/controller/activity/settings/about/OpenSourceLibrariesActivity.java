/*
 * Shows the open source libraries list as a titled text page through TextPageActivity.
 */
package com.elrotia.noellay.photopette.controller.activity.settings.about;

import com.elrotia.noellay.photopette.R;

public class OpenSourceLibrariesActivity extends TextPageActivity {

    public OpenSourceLibrariesActivity() {
        super(R.string.openSourceLibraries, R.string.openSourceLibrariesText);
    }
}
