/*
 * Scans for nearby linkable Tecla devices through the host activity's hardware manager, lists
 * them, and walks the chosen device through linking, a version query and opening its settings
 * screen. onResume calls startScan, which fills the list from the manager, starts the manager's
 * linkable scan with this fragment as listener and runs a 30-second countdown; manager callbacks
 * rebuild the list, and the timer, onPause or a row tap end the scan through stopScan. A tapped
 * row requests a link, onLinked asks for the version, and hardwareOperationSucceeded either reads
 * the manifest and checks for a mandatory upgrade when online or opens settings directly when
 * offline. isScanning and linkableTeclasList are shared between these steps, and onCreateView must
 * have run before any scan starts because every step touches its views.
 */
package com.cyrolor.e.fragments;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrolor.e.R;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.adapters.TeclaERecyclerAdapter;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.helpers.CustomDividerItemDecoration;
import com.cyrolor.e.models.MonitorDevice;
import com.cyrolor.e.models.MonitorSectionOrRow;
import com.cyrolor.e.models.firebaseModels.SharedDevice;
import com.cyrolor.e.services.TeclaEHardwareManager;
import com.cyrolor.e.utils.TeclaAdapterUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * TeclaEFragment object is responsible for presenting the user interface to the user. It hosts
 * the scan algorithms with the hardware.
 */
public class TeclaEFragment extends Fragment implements TeclaEHardwareManager.LinkableTeclasListener,
        TeclaEHardwareManager.TeclaLinkCallback, TeclaEHardwareManager.HardwareManagerCallback {
    /**
     * Used as the log tag and as the back stack name when the settings fragment is pushed.
     */
    public static final String TAG = TeclaEFragment.class.getSimpleName();

    /**
     * Scan length in seconds; the progress bar and timer both use it multiplied by 1000, so 30
     * becomes 30000 ms.
     */
    public static final int SCAN_TIMEOUT = 30;

    private View rootView;
    /**
     * Set in onCreateView and handed to the hardware manager as listener and callback; it stays
     * null until the view is created.
     */
    private TeclaEFragment mInstance;
    private RecyclerView linkableTeclasRecyclerView;
    private LinearLayout scanLayout;
    private ProgressBar scanTimeoutBar;
    private LinearLayout bottomLayout;
    private LinearLayout resultGraphic;
    private LinearLayout resultLayout;
    /**
     * Lets stopScan switch the screen to results only once per scan, even though the timer,
     * onPause and a row tap can each call it.
     */
    private boolean isScanning = false;
    /**
     * Rebuilt on each list update; it is null until the first updateTeclaList, which startScan
     * runs before anything reads its size.
     */
    private List<BluetoothDevice> linkableTeclasList;
    private TextView resultMessage;
    private TextView teclaNumberHeader;

    /**
     * Cast from getActivity(), so the host must be a MainActivity or the cast throws.
     */
    MainActivity activity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        mInstance = this;
        activity.hideTeclaHeader();

        rootView = inflater.inflate(R.layout.fragment_teclae, container, false);

        scanLayout = (LinearLayout) rootView.findViewById(R.id.scan_layout);
        scanTimeoutBar = (ProgressBar) rootView.findViewById(R.id.timeout);
        // Max and starting progress are both in milliseconds, so the bar starts full and the timer
        // ticks drain it toward zero.
        scanTimeoutBar.setMax(SCAN_TIMEOUT * 1000);
        scanTimeoutBar.setProgress(SCAN_TIMEOUT * 1000);

        resultLayout = (LinearLayout) rootView.findViewById(R.id.result_layout);
        resultGraphic = (LinearLayout) resultLayout.findViewById(R.id.result_graphic);

        bottomLayout = (LinearLayout) resultLayout.findViewById(R.id.bottom_layout);
        resultMessage = (TextView) bottomLayout.findViewById(R.id.button_message);
        View buttonContainer = bottomLayout.findViewById(R.id.button_container);
        Button scanAgainButton = (Button) buttonContainer.findViewById(R.id.button);
        // Scan again restarts the whole scan, and startScan resets the views back to the scanning
        // state.
        scanAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });
        scanAgainButton.setText(getString(R.string.scan_again));

        teclaNumberHeader = (TextView) rootView.findViewById(R.id.tecla_number_header);
        // Stays hidden until updateTeclaList finds at least one device.
        teclaNumberHeader.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new scan starts on every resume and is stopped again in onPause.
        startScan();
    }

    /**
     * Runs 30000 ms with 100 ms ticks, about 300 ticks, each setting the bar to the time left;
     * with 12500 ms left the bar shows 12500 of 30000. On finish it ends the scan as not from a
     * click, so the bottom layout with the scan again button appears.
     */
    CountDownTimer scanTimer = new CountDownTimer(SCAN_TIMEOUT * 1000, 100) {
        public void onTick(long millisUntilFinished) {
            scanTimeoutBar.setProgress((int) millisUntilFinished);
            scanTimeoutBar.invalidate();
        }

        public void onFinish() {
            stopScan(false);
        }
    };

    /**
     * Copies the device set in its iteration order, builds a fresh adapter on each call, then lays
     * out the empty or non-empty result state.
     */
    private void updateTeclaList(Set<BluetoothDevice> teclas) {
        linkableTeclasList = new ArrayList<>();

        for (BluetoothDevice tecla : teclas) {
            linkableTeclasList.add(tecla);
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        TeclaERecyclerAdapter adapter = new TeclaERecyclerAdapter(activity, convertIntoAdapterList());

        linkableTeclasRecyclerView = (RecyclerView) rootView.findViewById(R.id.teclas_list);
        linkableTeclasRecyclerView.setLayoutManager(linearLayoutManager);
        // The same RecyclerView keeps its decorations across calls, so without this check each
        // update would add another divider.
        if (linkableTeclasRecyclerView.getItemDecorationCount() == 0)
            linkableTeclasRecyclerView.addItemDecoration(new CustomDividerItemDecoration(activity));
        linkableTeclasRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(mTeclaClickListener);

        // With no devices the result layout fills the parent and shows its graphic; otherwise it
        // is pinned to the bottom and the header shows the count, for example the
        // teclae_more_found text formatted with 3 for three devices.
        if (linkableTeclasList.size() == 0) {
            resultLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            resultGraphic.setVisibility(View.VISIBLE);
            teclaNumberHeader.setVisibility(View.GONE);
        } else {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            resultLayout.setLayoutParams(lp);
            resultGraphic.setVisibility(View.GONE);
            teclaNumberHeader.setVisibility(View.VISIBLE);

            if (linkableTeclasList.size() == 1) {
                teclaNumberHeader.setText(R.string.teclae_one_found);
            } else {
                String teclasStr = String.format(getString(R.string.teclae_more_found), linkableTeclasList.size());
                teclaNumberHeader.setText(teclasStr);
            }
        }
    }

    /**
     * Wraps each device in a SharedDevice carrying its name, then in a MonitorDevice flagged true,
     * and passes the rows to TeclaAdapterUtil only when isValidList accepts them; otherwise the
     * adapter gets an empty list.
     */
    private List<MonitorSectionOrRow> convertIntoAdapterList() {
        List<MonitorSectionOrRow> mData = new ArrayList<>();
        List<MonitorDevice> teclas = new ArrayList<>();

        if (linkableTeclasList != null && linkableTeclasList.size() > 0) {
            Log.d(TAG, "Linkable Teclas: " + linkableTeclasList.toString());
            for (BluetoothDevice tecla : linkableTeclasList) {
                MonitorDevice localTecla = new MonitorDevice(new SharedDevice(tecla.getName(), tecla), true);
                teclas.add(localTecla);
            }
        }

        if (TeclaAdapterUtil.isValidList(teclas)) {
            mData.addAll(TeclaAdapterUtil.constructAdapterListRow(teclas));
        }

        return mData;
    }

    private void startScan() {
        // Runs first so linkableTeclasList and the RecyclerView field are assigned before they are
        // used below and in stopScan.
        updateTeclaList(activity.mTeclaEHardwareManager.getLinkableTeclas());

        resultMessage.setVisibility(View.GONE);
        resultLayout.setVisibility(View.GONE);
        scanLayout.setVisibility(View.VISIBLE);

        linkableTeclasRecyclerView.setVisibility(View.VISIBLE);
        activity.mTeclaEHardwareManager.startLinkableScan(mInstance);
        scanTimer.start();
        isScanning = true;
    }

    /**
     * Always stops the manager scan and cancels the timer, even when no scan is running, but
     * changes the views only while isScanning is set. A click passes true so the scan again area
     * stays hidden while a link is in progress.
     */
    private void stopScan(boolean isFromClick) {
        activity.mTeclaEHardwareManager.stopLinkableScan();
        scanTimer.cancel();

        if (isScanning) {
            scanLayout.setVisibility(View.GONE);
            resultMessage.setVisibility(View.VISIBLE);

            linkableTeclasRecyclerView.setVisibility(View.VISIBLE);
            // With no devices the graphic keeps the visible state set by updateTeclaList.
            if (linkableTeclasList.size() != 0) resultGraphic.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);

            if (isFromClick) bottomLayout.setVisibility(View.GONE);
            else bottomLayout.setVisibility(View.VISIBLE);
        }
        isScanning = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        stopScan(false);
    }

    @Override
    public void onScanError(TeclaEHardwareManager.AppError error) {
        // With Bluetooth off, return to the previously active fragment
        switch(error) {
            case APP_ERROR_BLUETOOTH_OFF:
                Tecla.showMessage(R.string.bluetooth_disabled);
                // The fragment switch is posted to the UI thread whichever thread delivered the
                // error.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setActiveFragment(Tecla.persistence.getActiveFragment());
                    }
                });
                break;
        }
    }

    @Override
    public void onLinkableListUpdated() {
        // View changes are posted to the UI thread because the list is rebuilt inside this
        // callback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateTeclaList(activity.mTeclaEHardwareManager.getLinkableTeclas());
            }
        });
    }

    private void requestLink(BluetoothDevice tecla) {
        // The wait indicator shown here is hidden by the link error, unlink, failure or manifest
        // callbacks below.
        Tecla.getInstance().showWait(R.string.please_wait);
        activity.mTeclaEHardwareManager.requestLink(tecla, mInstance);
    }

    private void clearLinkableTeclasListener() {
        activity.mTeclaEHardwareManager.clearLinkableTeclasListener();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener on detach keeps the manager from calling back into a fragment that
        // is no longer attached.
        clearLinkableTeclasListener();
    }

    /**
     * Does nothing for a null device; otherwise passes the device name under "TECLA_NAME" and
     * replaces the container, keeping this screen on the back stack. commitAllowingStateLoss lets
     * the commit go through even after the activity state has been saved, which matters here
     * because this runs from asynchronous callbacks.
     */
    private void showTeclaESettings(BluetoothDevice tecla) {
        if (tecla == null) {
            return;
        }

        activity.setTeclaESettingsAsActiveFragment();
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("TECLA_NAME", tecla.getName());

        TeclaESettingsFragment teclaESettingsFragment = new TeclaESettingsFragment();
        teclaESettingsFragment.setArguments(bundle);

        fragmentTransaction.replace(R.id.fragment_container, teclaESettingsFragment);
        fragmentTransaction.addToBackStack(TAG);
        fragmentTransaction.commitAllowingStateLoss();

        Tecla.getInstance().showWait(R.string.please_wait);
    }

    private TeclaERecyclerAdapter.OnItemClickListener mTeclaClickListener = new TeclaERecyclerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(MonitorDevice teclaE) {
            // The scan is stopped as a click before linking, so the results show without the scan
            // again button.
            stopScan(true);
            BluetoothDevice tecla = teclaE.getSharedDevice().getBluetoothDevice();
            Log.d(TAG, "Selected " + tecla.getName() + " with address: " + tecla.getAddress());
            requestLink(tecla);
        }
    };

    @Override
    public void onLinked(BluetoothDevice tecla) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Resets versionFrom to -1 and stores a null response for the Losant ID packet
                // before asking for the version; the answer arrives in hardwareOperationSucceeded
                // or hardwareOperationFailed.
                activity.mTeclaEHardwareManager.versionFrom = -1;
                activity.mTeclaEHardwareManager.packetResponses.put(TeclaEHardwareManager.Packet.PACKET_GET_LOSANT_ID, null);
                checkLatestVersion();
            }
        });
    }

    private void checkLatestVersion() {
        activity.mTeclaEHardwareManager.makeRequest(TeclaEHardwareManager.Packet.PACKET_TRIPLE_VERSION_REQUEST, mInstance);
    }

    @Override
    public void onLinkError(TeclaEHardwareManager.AppError code) {
        // A link error hides the wait indicator and unlinks the device.
        Tecla.getInstance().hideWait();
        activity.mTeclaEHardwareManager.unlink();
    }

    @Override
    public void onUnlinked(BluetoothDevice tecla) {
        // A null device is ignored, with no message and the wait indicator left as it is.
        if (tecla == null) {
            return;
        }
        Tecla.getInstance().hideWait();
        Tecla.showMessage(R.string.tecla_e_disconnected);
    }

    @Override
    public void hardwareOperationSucceeded(TeclaEHardwareManager.Packet packet_id) {
        Log.d(TAG, "Request " + packet_id + " succeeded!");
        // The firmware and triple version replies are handled the same way; other packets are
        // ignored.
        switch (packet_id) {
            case PACKET_FW_VERSION_REQUEST:
            case PACKET_TRIPLE_VERSION_REQUEST: {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When online, the manifest is read for the reported hardware version
                        // before settings open; when offline, settings open at once.
                        if (Tecla.getInstance().isDeviceOnline()) {
                            activity.mTeclaEHardwareManager.readManifest(new TeclaEHardwareManager.OnManifestReadListener() {
                                @Override
                                public void onManifestRead() {
                                    Log.d(TAG, "Manifest ready!");
                                    activity.mTeclaEHardwareManager.resetUpgradeState();

                                    Tecla.getInstance().hideWait();

                                    // After the manifest is read the upgrade state is reset and
                                    // the UI waits MS_WAIT_UI_VERY_SHORT before the activity
                                    // checks for a mandatory upgrade, which calls showSettings to
                                    // continue.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.checkMandatoryUpgradeRequirement(new OnShowSettingsListener() {
                                                @Override
                                                public void showSettings() {
                                                    showTeclaESettings(activity.mTeclaEHardwareManager.getDevice());
                                                }
                                            });
                                        }
                                    }, Tecla.MsWait.MS_WAIT_UI_VERY_SHORT);
                                }

                                @Override
                                public void onManifestReadError(VolleyError error) {
                                    Log.e(TAG, "Error reading manifest");
                                    // On a manifest error only the wait indicator is hidden, so
                                    // the settings screen does not open.
                                    Tecla.getInstance().hideWait();
                                }
                            }, activity.mTeclaEHardwareManager.hardwareVersion);
                        } else {
                            showTeclaESettings(activity.mTeclaEHardwareManager.getDevice());
                        }
                    }
                });
            }
            default:
                break;
        }
    }

    @Override
    public void hardwareOperationFailed(TeclaEHardwareManager.Packet packet_id, int errorCode) {
        // Any failed packet hides the wait indicator and shows the message for its error code.
        Tecla.getInstance().hideWait();
        Tecla.showCommunicationErrorMessage(errorCode);
    }

    /**
     * Passed to checkMandatoryUpgradeRequirement so the activity can hand control back to open the
     * settings screen.
     */
    public interface OnShowSettingsListener {
        void showSettings();
    }
}
