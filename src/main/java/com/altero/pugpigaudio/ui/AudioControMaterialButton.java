/*
 * Material button for audio controls that dims itself when disabled, so its state shows without a
 * separate disabled style.
 */
package com.altero.pugpigaudio.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.button.MaterialButton;

public class AudioControMaterialButton extends MaterialButton {
    public AudioControMaterialButton(Context context) {
        super(context);
    }

    public AudioControMaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioControMaterialButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // An alpha of 0.25 matches the 63/255 image alpha used by the image control button.
        setAlpha(enabled ? 1f : 0.25f);
    }
}
