/*
 * Image button for audio controls that fades only its image when disabled and leaves the
 * background at full opacity.
 */
package com.altero.pugpigaudio.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class AudioControlImageButton extends AppCompatImageButton {
    public AudioControlImageButton(Context context) {
        super(context);
    }

    public AudioControlImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioControlImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // 63 out of 255 is about 25% opacity, the same as the 0.25 alpha on the Material control
        // button.
        setImageAlpha(enabled ? 255 : 63);
    }
}
