package com.talvario.drivewell.widgets;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A warning text that is shown only while Bluetooth is off.
 */
public class BluetoothWarningTextView extends AppCompatTextView {

    public BluetoothWarningTextView(Context context) {
        super(context);
        refresh();
    }

    public BluetoothWarningTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refresh();
    }

    public BluetoothWarningTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refresh();
    }

    public static boolean isBluetoothOn(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        try {
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }

    public void refresh() {
        setVisibility(isBluetoothOn(getContext()) ? View.GONE : View.VISIBLE);
    }
}
