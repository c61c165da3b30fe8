/*
 * Lists the devices shared with the signed-in user and opens a ping screen for the device that is
 * tapped. When resumed, and on each pull-to-refresh (which calls onResume), it asks FirebaseHelper
 * for the devices shared with the user's email. It wraps them as MonitorDevice rows and rebuilds
 * the RecyclerView, or shows the empty view when there are none. The static action field, shared
 * by all instances, records which indicator to dismiss when the reply arrives, and whether a
 * tapped device is waiting for network access before its ping.
 */
package com.cyrolor.e.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.adapters.TeclaERecyclerAdapter;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.helpers.CustomDividerItemDecoration;
import com.cyrolor.e.helpers.FirebaseHelper;
import com.cyrolor.e.models.MonitorDevice;
import com.cyrolor.e.models.MonitorSectionOrRow;
import com.cyrolor.e.models.firebaseModels.SharedDevice;
import com.cyrolor.e.utils.NetworkConnectionUtil;
import com.cyrolor.e.utils.TeclaAdapterUtil;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class MonitorFragment extends Fragment {


    public static final String TAG = MonitorFragment.class.getSimpleName();
    public static final String ACTION_GET_DEVICE_ID = "ACTION_GET_DEVICE_ID";

    @Inject
    Context context;

    private MainActivity activity;

    /**
     * ACTION_SHOW_INFO keeps the default value 0. These codes and action are static, so their
     * values are shared by every instance of the fragment.
     */
    private static int ACTION_SHOW_INFO;
    private static int ACTION_HIDE_LOADING = 1;
    private static int ACTION_REFRESH = 2;
    /**
     * -1 means a first load is due. ACTION_HIDE_LOADING means the wait indicator is up or the
     * first load has already started, so onResume skips fetching. ACTION_REFRESH marks a
     * pull-to-refresh. ACTION_SHOW_INFO means selectedItem should be pinged on the next resume.
     */
    private static int action;

    private View rootView;
    private TextView teclaNumberHeader;
    private RecyclerView listView;
    private LinearLayout emptyView;
    private FrameLayout indeterminate;
    private MonitorDevice selectedItem;
    private Handler mHandler;

    private List<MonitorDevice> remoteTeclas;
    /**
     * Gate for onLoadFinished: a reply rebuilds the list only while this is true, and each reply
     * flips it. onCreateView and pull-to-refresh set it to true, so the reply that follows them
     * updates the layout.
     */
    private boolean partLoadIsFinished;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Run after every reply, success or error, to dismiss the indicator the current action
     * started; any other action value leaves the UI as it is.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {

            if (action == ACTION_HIDE_LOADING) {
                Tecla.getInstance().hideWait();
                action = ACTION_HIDE_LOADING;

            } else if (action == ACTION_REFRESH) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        // First resume after onCreateView: action goes from -1 to ACTION_HIDE_LOADING and the wait
        // indicator is shown. A later resume that still finds ACTION_HIDE_LOADING returns without
        // fetching.
        if (action == -1) {
            action = ACTION_HIDE_LOADING;
            Tecla.getInstance().showWait(R.string.please_wait);
        } else if (action == ACTION_HIDE_LOADING) {
            return;
        }

        // The request is asynchronous, so the ACTION_SHOW_INFO check below runs before the reply
        // arrives.
        FirebaseHelper.getInstance().readSharedDevices(Tecla.persistence.getUserEmail(), "mailShared", new FirebaseHelper.FirebaseSharedDeviceListener() {

            @Override
            public void onSuccess(ArrayList<SharedDevice> dataList) {

                // Replaced on each successful reply, so remoteTeclas always holds the devices from
                // the latest reply.
                remoteTeclas = new ArrayList<>();

                for (SharedDevice device : dataList){
                    MonitorDevice remoteTecla = new MonitorDevice();
                    remoteTecla.setSharedDevice(device);
                    remoteTeclas.add(remoteTecla);
                }

                if (partLoadIsFinished) {
                    partLoadIsFinished = false;
                    // The reply can arrive after the fragment has left; getString then throws.
                    if (isAdded())
                        onLoadFinished();
                } else {
                    partLoadIsFinished = true;
                }

                refreshRunnable.run();
            }

            @Override
            public void onError() {
                refreshRunnable.run();
            }
        });

        // A device tapped while offline is pinged here, on the first resume after the tap, and
        // action is reset to -1.
        if (action == ACTION_SHOW_INFO) {
            action = -1;
            if (selectedItem != null) {
                showPing(selectedItem);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mHandler = new Handler();
        activity = (MainActivity) getActivity();

        activity.hideTeclaHeader();
        // -1 makes the next onResume show the wait indicator and fetch the devices.
        action = -1;

        rootView = inflater.inflate(R.layout.fragment_monitor, container, false);
        emptyView = (LinearLayout) rootView.findViewById(R.id.empty);
        listView = (RecyclerView) rootView.findViewById(R.id.list);
        indeterminate = (FrameLayout) rootView.findViewById(R.id.indetermined_frame);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshList);

        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(activity, R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Setting the gate makes the reply rebuild the list, and ACTION_REFRESH makes the
                // runnable stop the spinner rather than hide the wait indicator.
                partLoadIsFinished = true;
                action = ACTION_REFRESH;
                onResume();
            }
        });

        teclaNumberHeader = (TextView) rootView.findViewById(R.id.tecla_number_header);
        teclaNumberHeader.setVisibility(View.GONE);
        handleInvalidLinkEmail();

        partLoadIsFinished = true;
        return rootView;
    }

    /**
     * When comes from deep link check if user is authorize to access deep link.
     */
    private void handleInvalidLinkEmail() {
        String deepLinkEmail = Tecla.persistence.getEmailFromDeepLink();
        String userEmail = Tecla.persistence.getUserEmail();

        // The message appears only when the deep-link email is non-empty and differs from the
        // signed-in user's email; the stored value is cleared either way, so it is reported once.
        if (!deepLinkEmail.isEmpty() && !userEmail.equals(deepLinkEmail)) {
            Tecla.showMessage(R.string.invalid_deep_link_email);
        }
        Tecla.persistence.setEmailFromDeepLink("");
    }

    private void onLoadFinished() {
        updateLayout(convertIntoAdapterList(remoteTeclas));
    }

    private List<MonitorSectionOrRow> convertIntoAdapterList(List<MonitorDevice> remoteDevices) {

        List<MonitorSectionOrRow> mData;

        // A list that isValidList rejects gives null, which updateLayout turns into the empty
        // view.
        if (!TeclaAdapterUtil.isValidList(remoteDevices)) {
            mData = null;

        } else {

            mData = new ArrayList<>();

                if (TeclaAdapterUtil.isValidList(remoteDevices)) {
                    mData.addAll(TeclaAdapterUtil.constructAdapterListRow(remoteDevices));
                } else {
                    MonitorSectionOrRow remoteMessage = MonitorSectionOrRow.createEmptyRow(getString(R.string.remote_empty_message));
                    mData.add(remoteMessage);
                }
        }

        return mData;
    }


    private void updateLayout(List<MonitorSectionOrRow> mData) {
        if (TeclaAdapterUtil.isValidList(mData)) {

            LinearLayoutManager manager = new LinearLayoutManager(getContext());
            manager.setOrientation(LinearLayoutManager.VERTICAL);

            TeclaERecyclerAdapter adapter = new TeclaERecyclerAdapter(activity, mData);
            listView.setLayoutManager(manager);
            // The decoration is added only once, because updateLayout runs again on later reloads
            // and each added decoration would draw another divider.
            if (listView.getItemDecorationCount() == 0)
                listView.addItemDecoration(new CustomDividerItemDecoration(activity));
            listView.setAdapter(adapter);

            adapter.setOnItemClickListener(new TeclaERecyclerAdapter.OnItemClickListener() {

                @Override
                public void onItemClick(MonitorDevice item) {

                    // Offline taps are deferred: the item and ACTION_SHOW_INFO are stored so that
                    // onResume pings the device once the user comes back.
                    if (Tecla.isConnectedToNetwork()) {

                        showPing(item);

                    } else {
                        selectedItem = item;
                        action = ACTION_SHOW_INFO;
                        NetworkConnectionUtil.showInternetRequirement(activity);
                    }
                }
            });

            // Update tecla number
            if (remoteTeclas.size() == 1) {
                teclaNumberHeader.setText(R.string.teclae_one_found);
            } else {

                String teclasStr = String.format(getString(R.string.teclae_more_found), remoteTeclas.size());
                teclaNumberHeader.setText(teclasStr);
            }

            showTeclaLists();

        } else {
            hideTeclaLists();
        }
    }

    private void showTeclaLists() {
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        teclaNumberHeader.setVisibility(View.VISIBLE);
    }

    private void hideTeclaLists() {
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        teclaNumberHeader.setVisibility(View.GONE);
    }

    private void showPing(MonitorDevice device) {

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

        Bundle extras = new Bundle();

        extras.putSerializable("LOCAL_TECLAE", device);

        PingFragment pingFragment = new PingFragmentMonitor();
        pingFragment.setArguments(extras);

        // Replacing the container and adding the transaction to the back stack under TAG lets the
        // back button return to this list.
        ft.replace(R.id.fragment_container, pingFragment);
        ft.addToBackStack(TAG);
        ft.commit();
    }
}
