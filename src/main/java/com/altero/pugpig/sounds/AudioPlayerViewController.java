/*
 * Hosts the full-screen audio player. init inflates the layout, titles the toolbar and wires it to
 * a delegate, then adds the player fragment into the container view. The toolbar's back icon and
 * the back handler both simply finish the screen.
 */
package com.altero.pugpig.sounds;

import androidx.fragment.app.FragmentTransaction;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpigaudio.ui.fragment.AudioPlayerFragment;

public class AudioPlayerViewController extends AppCompatViewController implements AppCompatViewController.OnBackPressedHandler {
    @Override
    public void init() {
        super.init();
        setContentView(R.layout.audio_player);
        setOnBackPressedHandler(this);

        PPToolbar toolbar = (PPToolbar) findViewById(R.id.audio_player_toolbar);
        String title = PPStringUtils.get(R.string.pugpig_audioplayer_navigation_title);
        toolbar.setTitle(title);
        toolbar.setContentDescription(title);
        toolbar.setDelegate(new AudioPlayerToolbarDelegate(this));

        // Add the fragment.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.add(R.id.containerView, new AudioPlayerFragment());
        fragmentTransaction.commit();
    }

    /**
     * Only the identifier "back" is handled; any other identifier returns false, reporting it as
     * not handled.
     */
    public boolean handleToolbarIcon(String identifier) {
        if (identifier.equals("back")) {
            finish();
            return true;
        }

        return false;
    }

    @Override
    public boolean hasHandledBackPress() {
        // Returning true after finish marks the back press as consumed.
        finish();
        return true;
    }
}
