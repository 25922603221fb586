package com.altero.pugpig.ui;

import android.widget.CompoundButton;
import android.widget.LinearLayout;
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
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        PPToolbar toolbar = new PPToolbar(this);
        toolbar.setTitle(getString(R.string.pugpig_title_settings));
        toolbar.setDelegate(this);
        view.addView(toolbar);
        analytics = new Switch(this);
        analytics.setText(R.string.pugpig_settings_analytics);
        int padding = (int) PPTheme.currentTheme().scaleToDisplayDensity(16);
        analytics.setPadding(padding, padding, padding, padding);
        view.addView(analytics);
        setContentView(view);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        final AppDelegate delegate = (AppDelegate) Application.delegate();
        analytics.setChecked(delegate.analyticsEnabled());
        analytics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                delegate.setAnalyticsEnabled(checked);
            }
        });
    }

    @Override
    public boolean handleIconClick(String identifier) {
        if ("back".equals(identifier)) {
            finish();
            return true;
        }
        return false;
    }
}
