/*
 * Builds a dialog titled "select device" from the shared wizard layout, with the back button
 * hidden and the search field removed. newInstance stores a title resource id under "title", while
 * onCreateDialog casts the host activity to MainActivity, so the fragment must be shown from that
 * activity. onStart prepares a Bluetooth intent filter for found devices, the end of discovery and
 * adapter state changes. doFinish reports a result to the target fragment and then closes the
 * dialog.
 */
package com.cyrolor.e.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrolor.e.R;
import com.cyrolor.e.activities.MainActivity;

public class DevicePickerFragment extends DialogFragment {

    public static final String TAG = DevicePickerFragment.class.getSimpleName();

    public static final String DEVICE_NAME = "tecla-e";
    private static final long SCAN_PERIOD = 10000;
    private Handler mHandler;
    private View rootView;
    private ImageButton btnClose;
    private MainActivity activity = null;

    public static DevicePickerFragment newInstance(int title) {
        DevicePickerFragment frag = new DevicePickerFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        frag.setArguments(args);
        return(frag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateDialog");
        // The cast throws ClassCastException when the hosting activity is not a MainActivity.
        activity = (MainActivity) getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The layout is inflated with a null parent because AlertDialog places it in its own
        // container through setView.
        rootView = activity.getLayoutInflater().inflate(R.layout.dialog_wizard, null);
        builder.setView(rootView);
        final LinearLayout titlebar = rootView.findViewById(R.id.titlebar);
        TextView title = titlebar.findViewById(R.id.title);
        title.setText(R.string.select_device);
        titlebar.findViewById(R.id.back).setVisibility(View.INVISIBLE);
        // Pressing the close button shows a short "cancelled" toast from the string resources.
        btnClose = titlebar.findViewById(R.id.cancel);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), getResources().getText(R.string.cancelled), Toast.LENGTH_SHORT).show();
            }
        });
        rootView.findViewById(R.id.search).setVisibility(View.GONE);
        mHandler = new Handler();
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }


    private void doFinish(int result, Intent intent) {
        // Requires a target fragment set through setTargetFragment; getTargetFragment returns null
        // otherwise and this call would throw a NullPointerException.
        getTargetFragment().onActivityResult(getTargetRequestCode(), result, intent);
        dismiss();
    }
}
