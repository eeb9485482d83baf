/*
 * Shows the legal disclaimer as a titled text page by passing two string ids to TextPageActivity.
 */
package com.elrotia.noellay.photopette.controller.activity.settings.about;

import com.elrotia.noellay.photopette.R;

public class LegalDisclaimerActivity extends TextPageActivity {

    public LegalDisclaimerActivity() {
        super(R.string.legalDisclaimer, R.string.legalDisclaimerText);
    }
}
