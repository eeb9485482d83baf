package com.elrotia.noellay.photopette.controller.activity.splash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.controller.activity.MainActivity;
import com.elrotia.noellay.photopette.controller.activity.settings.LanguageActivity;
import com.elrotia.noellay.photopette.controller.fragment.TutorialFragment;
import com.elrotia.noellay.photopette.util.PreferenceManager;
import com.elrotia.noellay.photopette.wrapper.ContextWrapper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * The quick start tutorial, paged with Next; Skip or Next on the last page ends it. The extra
 * "from" is 1 when SplashActivity starts it on the first launch: ending it then marks the first
 * launch as done and opens MainActivity. From Settings (2) ending it, or Back, returns there.
 */
public class TutorialActivity extends AppCompatActivity {

    private ViewPager vpTutorial;
    private Button btnSkip, btnNext;

    private int from;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, LanguageActivity.newLocale)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        from = getIntent().getIntExtra("from", 0);

        initializeId();
        vpTutorial.setAdapter(getPagerAdapter());
        catchEvent();
    }

    private void initializeId() {
        vpTutorial = findViewById(R.id.vpTutorial);
        btnSkip = findViewById(R.id.btnSkip);
        btnNext = findViewById(R.id.btnNext);
    }

    /**
     * The pages of TutorialFragment, ids 1 to 3. This adapter gives each page its visibility hint,
     * which plays the shown page's animation and pauses the others.
     */
    protected PagerAdapter getPagerAdapter() {
        return new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return TutorialFragment.newInstance(position + 1);
            }

            @Override
            public int getCount() {
                return 3;
            }
        };
    }

    private void catchEvent() {
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vpTutorial.getCurrentItem() < vpTutorial.getAdapter().getCount() - 1) {
                    vpTutorial.setCurrentItem(vpTutorial.getCurrentItem() + 1);
                } else {
                    finishTutorial();
                }
            }
        });

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTutorial();
            }
        });
    }

    private void finishTutorial() {
        if (from == 1) {
            new PreferenceManager(this).setFirstTimeLaunch(false);
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
