/*
 * Shows the privacy policy as a titled text page, handing its string ids to TextPageActivity.
 */
package com.elrotia.noellay.photopette.controller.activity.settings.about;

import com.elrotia.noellay.photopette.R;

public class PrivacyPolicyActivity extends TextPageActivity {

    public PrivacyPolicyActivity() {
        super(R.string.privacyPolicy, R.string.privacyPolicyText);
    }
}
