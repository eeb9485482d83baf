/*
 * Shows the about screen: the app version, a localized release date and the connected device's
 * firmware version, with links to the legal, open-source libraries and privacy screens and to an
 * external web page. onCreate sets up the toolbar, then finds the views, fills them and wires the
 * clicks, in that order, since each step uses the fields the one before it set. The firmware row
 * reads the shared BluetoothSession singleton once, when the screen is created.
 */
package com.elrotia.noellay.photopette.controller.activity.settings.about;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.controller.activity.settings.LanguageActivity;
import com.elrotia.noellay.photopette.singletons.BluetoothSession;
import com.elrotia.noellay.photopette.util.Utils;
import com.elrotia.noellay.photopette.wrapper.ContextWrapper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class AboutActivity extends AppCompatActivity {

    //UI
    private TextView tvLegalDisclaimer, tvOpenSourceLib, tvCompanyName, tvPrivacyPolicy, tvAppVersion, tvFwVersion, tvReleaseDate;
    private LinearLayout llFwVersion;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with LanguageActivity.newLocale and then by ViewPump before
        // the activity uses it, so every resource and inflated view of this screen goes through
        // both wrappers.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, LanguageActivity.newLocale)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.aboutScreenTitle));
        // getSupportActionBar is checked because it can return null; without an action bar the
        // up-arrow setup is skipped instead of throwing.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // These three calls must stay in this order: designLayout and catchEvent dereference the
        // view fields that initializeId assigns, and would throw NullPointerException if run
        // before it.
        initializeId();
        designLayout();
        catchEvent();
    }

    private void initializeId() {
        //UI
        tvLegalDisclaimer = findViewById(R.id.tvLegalDisclaimer);
        tvPrivacyPolicy = findViewById(R.id.tvPrivacyPolicy);
        tvAppVersion = findViewById(R.id.tvAppVersion);
        tvFwVersion = findViewById(R.id.tvFwVersion);
        tvReleaseDate = findViewById(R.id.tvReleaseDate);
        tvOpenSourceLib = findViewById(R.id.tvOpenSourceLib);
        tvCompanyName = findViewById(R.id.tvCompanyName);
        llFwVersion = findViewById(R.id.llFwVersion);
    }

    /**
     * The texts are filled once, at creation. The version name comes from Utils.getVersionName,
     * and the fixed release date is passed through Utils.changeDateWithLocale before being
     * formatted into its string resource.
     */
    private void designLayout() {
        //tvAppVersion
        tvAppVersion.setText(getString(R.string.appVersionWithData, Utils.getVersionName(this)));

        //tvReleaseDate
        tvReleaseDate.setText(getString(R.string.dateOfReleaseWithDate, Utils.changeDateWithLocale(this, "22 March 2022")));

        // The firmware row is visible only while a device is connected and has reported a
        // non-empty version; otherwise it is GONE so it takes no space. The value is read only
        // here, so a connection change while the screen is open does not update it.
        if (BluetoothSession.getInstance().mConnected && !BluetoothSession.getInstance().fwVersion.equals("")) {
            llFwVersion.setVisibility(View.VISIBLE);
            tvFwVersion.setText(getString(R.string.fwVersionWithData, BluetoothSession.getInstance().fwVersion));
        } else {
            llFwVersion.setVisibility(View.GONE);
        }
    }

    private void catchEvent() {
        // Three of the four taps open screens of the app; the company name instead sends an
        // ACTION_VIEW intent for a web address, which Android hands to an app that can show it,
        // such as a browser.
        tvLegalDisclaimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), LegalDisclaimerActivity.class);
                startActivity(intent);
            }
        });
        tvOpenSourceLib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), OpenSourceLibrariesActivity.class);
                startActivity(intent);
            }
        });
        tvCompanyName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example"));
                startActivity(intent);
            }
        });
        tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        });
    }

    //region ActionBar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow arrives as android.R.id.home; finishing returns to the screen
        // below in the back stack instead of starting a new parent screen.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion

}
