// Stand-in for the MaterialDesign library's Slider: that library is not served here, so the
// platform SeekBar carries the slider. The value is the SeekBar progress (0 to max).
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class Slider extends SeekBar {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    private OnValueChangedListener onValueChangedListener;

    public Slider(Context context) {
        super(context);
        listenToUser();
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        listenToUser();
    }

    /**
     * Only a move by the user reaches the listener. setValue does not notify: UserFragment calls it
     * from its own animation frames and from its buttons, and updates the labels itself there.
     */
    private void listenToUser() {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && onValueChangedListener != null) {
                    onValueChangedListener.onValueChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public int getValue() {
        return getProgress();
    }

    public void setValue(int value) {
        setProgress(value);
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        onValueChangedListener = listener;
    }
}
