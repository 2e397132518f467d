/*
 * Activity that shows the backoffice layout and, on a fresh start only, puts the splash and then
 * the FAQ screen into fl_container.
 */
package com.zenvetix.backoffice.presentation;

import android.app.Activity;
import android.os.Bundle;

import com.playwar.backoffice.unity.R;
import com.zenvetix.backoffice.presentation.faq.FAQFragment;
import com.zenvetix.backoffice.presentation.splash.SplashFragment;

/**
 * Class Activity (Backoffice): hosts the screens in fl_container.
 */
public class BackofficeActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backoffice);

        // A recreated activity gets its fragments back from the saved state, so adding them again
        // would stack duplicates.
        if (savedInstanceState == null)
        {
            SplashFragment.start(this, R.id.fl_container);
            // Started second, so FAQ lies over the splash; the tests expect both as two children
            // of the container.
            FAQFragment.start(this, R.id.fl_container);
        }
    }
}
