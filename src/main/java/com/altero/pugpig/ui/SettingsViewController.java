/*
 * Shows one switch, padded by 16 dp, under a titled PPToolbar. The switch's state mirrors the app
 * delegate's analytics setting, and toggling it changes that setting.
 */
package com.altero.pugpig.ui;

import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;

/**
 * The user's settings: whether usage statistics go to the analytics backends.
 */
public class SettingsViewController extends AppCompatViewController implements PPToolbarDelegate {
    private Switch analytics;

    @Override
    public void init() {
        super.init();
        analytics = new Switch(this);
        analytics.setText(R.string.pugpig_settings_analytics);
        int padding = (int) PPTheme.currentTheme().scaleToDisplayDensity(16);
        analytics.setPadding(padding, padding, padding, padding);
        FrameLayout settings = new FrameLayout(this);
        settings.addView(analytics, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        PPToolbar.setContentView(this, getString(R.string.pugpig_title_settings), this, settings);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        final AppDelegate delegate = (AppDelegate) Application.delegate();
        // The state is set before the listener is attached, so loading it does not write the
        // setting back.
        analytics.setChecked(delegate.analyticsEnabled());
        analytics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Every toggle is stored at once; there is no separate save step.
                delegate.setAnalyticsEnabled(checked);
            }
        });
    }
}
