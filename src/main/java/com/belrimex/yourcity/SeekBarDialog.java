/*
 * Shows a label over a seek bar and stores the chosen whole number as an int. The bar itself
 * always runs from 0 to max − min, and every shown or stored value adds min back on. The
 * constructor reads the range, onGetDefaultValue records the XML default, onCreateDialogView
 * builds the views and places the bar at the persisted value, and onDialogClosed writes the bar's
 * value back. onProgressChanged keeps the label in step with the bar.
 */
package com.belrimex.yourcity;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Lets the user pick a whole number from android:min to android:max and stores it as an int.
 */
public class SeekBarDialog extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	/**
	 * The range is read from the platform's own attribute namespace, so the XML writes it as
	 * android:min and android:max.
	 */
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	/**
	 * Kept so that onCreateDialogView can build its views.
	 */
	private Context context;
	private int min, max, defaultValue;
	private SeekBar seekBar;
	private TextView valueText;

    public SeekBarDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // A missing attribute falls back to 0 for min and 100 for max.
        min = attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
        max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An XML default that is not an int falls back to min.
        defaultValue = a.getInt(index, min);
        return defaultValue;
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 24, 24, 24);

        valueText = new TextView(context);
        valueText.setTextSize(16);
        layout.addView(valueText, new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT,
        		ViewGroup.LayoutParams.WRAP_CONTENT));

        seekBar = new SeekBar(context);
        // Shifted to start at zero: with min 25 and max 200, the bar runs 0..175, and progress 125
        // stands for 150.
        seekBar.setMax(max - min);
        // The listener is set before setProgress, so a change of progress already updates the
        // label.
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(getPersistedInt(defaultValue) - min);
        // setProgress gives no callback when the progress doesn't change, for example when the
        // stored value equals min and the bar stays at 0, so the label is filled here directly.
        onProgressChanged(seekBar, seekBar.getProgress(), false);
        layout.addView(seekBar, new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT,
        		ViewGroup.LayoutParams.WRAP_CONTENT));

        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The value is read even on cancel, but it is stored only when the positive button closed
        // the dialog and the change listener accepts it.
        int value = seekBar.getProgress() + min;
        if (positiveResult && callChangeListener(value))
            persistInt(value);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Shows the real value, not the bar offset.
        valueText.setText(String.valueOf(progress + min));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
