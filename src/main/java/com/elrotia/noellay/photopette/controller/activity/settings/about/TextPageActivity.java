/*
 * Builds a read-only page from two string resource ids that each subclass fixes in its no-argument
 * constructor. The context is wrapped for the chosen locale and for ViewPump before any views
 * exist. onCreate then inflates the layout, installs the toolbar as the action bar, and fills the
 * title and text from the stored ids. Up finishes the activity.
 */
package com.elrotia.noellay.photopette.controller.activity.settings.about;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.controller.activity.settings.LanguageActivity;
import com.elrotia.noellay.photopette.wrapper.ContextWrapper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * A page of text below a toolbar with Up: the pages AboutActivity opens. Each page names its title
 * and text.
 */
public abstract class TextPageActivity extends AppCompatActivity {

    private final int titleId;
    private final int textId;

    /**
     * Subclasses need a public no-argument constructor that calls this, because the system creates
     * activities without arguments.
     */
    protected TextPageActivity(int titleId, int textId) {
        this.titleId = titleId;
        this.textId = textId;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale wrapper sits inside the ViewPump wrapper, the same nesting TutorialActivity
        // uses.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, LanguageActivity.newLocale)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_page);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // This must run before setTitle and getSupportActionBar, so the title goes to this toolbar
        // and the Up setup finds a bar.
        setSupportActionBar(toolbar);
        setTitle(getString(titleId));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        TextView tvText = findViewById(R.id.tvText);
        tvText.setText(textId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up arrives as android.R.id.home; finish returns to the screen that opened this page.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
