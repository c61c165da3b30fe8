/*
 * Runs a settings screen that shows the ten switch inputs of a linked board, grouped under four
 * port flags, and walks the user through dialog steps to attach or remove a command on a switch's
 * press or long-press event. On creation it asks the hardware manager for the board's two
 * exception bitmasks, decodes them into per-switch event maps, and may merge records read through
 * FirebaseHelper before writing each row's description. A change first updates the in-memory
 * PortItem maps, then rebuilds and sends both masks to the board, and only after the board
 * confirms is the record saved remotely. The pending model newTeclaSwitch and the action field
 * carry state between the request and the callbacks that later roll it forward or back.
 */
package com.cyrolor.e.fragments;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.adapters.PortAdapter;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.fragments.switchConfigurationFragments.ActionSwitchFragment;
import com.cyrolor.e.fragments.switchConfigurationFragments.CommandSwitchFragment;
import com.cyrolor.e.fragments.switchConfigurationFragments.ConfigureSwitchFragment;
import com.cyrolor.e.fragments.switchConfigurationFragments.SummarySwitchFragment;
import com.cyrolor.e.helpers.FirebaseHelper;
import com.cyrolor.e.helpers.databaseHelper.AppDatabase;
import com.cyrolor.e.models.TeclaSwitchDb;
import com.cyrolor.e.models.firebaseModels.TeclaSwitchModel;
import com.cyrolor.e.models.firebaseModels.TeclaSwitchType;
import com.cyrolor.e.services.TeclaEHardwareManager;
import com.cyrolor.e.utils.DbUtil;
import com.cyrolor.e.utils.SwitchConfigActionListener;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class TeclaESwitchesFragment extends Fragment implements SwitchConfigActionListener, FirebaseHelper.FirebaseSwitchesListener, TeclaEHardwareManager.TeclaLinkCallback, TeclaEHardwareManager.HardwareManagerCallback {
    private static final String TAG = TeclaESwitchesFragment.class.getSimpleName();
    /**
     * The values of the action field; they tell the hardware callbacks whether a mask write
     * belongs to a new configuration or to a removal, and ACTION_INVALID makes both branches do
     * nothing.
     */
    private static final int ACTION_SET_EXCEPTION = 1;
    private static final int ACTION_RESTORE_EXCEPTION = 2;
    private static final int ACTION_INVALID = -1;
    /**
     * Read when the fragment is created; the code uses indexes 0 to 9 of the name and type arrays
     * and 0 to 3 of the section array, so each resource array needs at least that many entries.
     */
    String[] teclaSwitches = Tecla.resources.getStringArray(R.array.tecla_switches);
    String[] teclaSwitchesTypes = Tecla.resources.getStringArray(R.array.tecla_switches_actions);
    String[] teclaSwitchesSections = Tecla.resources.getStringArray(R.array.tecla_switches_sections);
    /**
     * Holds the ten PortItems in list order, with ids 2 and 3 swapped. The list position, not the
     * switch id, is the bit index in both exception masks.
     */
    ArrayList<PortItem> switches;
    /**
     * Each group wraps a subList view of switches, so changes made to the PortItems through
     * switches show up in the adapter's groups.
     */
    ArrayList<PortGroup> groups;
    private View rootView;
    private ExpandableListView mPortsListView;
    MainActivity activity;
    ConfigureSwitchFragment configureSwitchFragment;
    ActionSwitchFragment actionSwitchFragment;
    CommandSwitchFragment commandSwitchFragment;
    SummarySwitchFragment summarySwitchFragment;
    /**
     * Holds the arguments of the wizard dialog last opened, so onConfigurationChanged can rebuild
     * whichever step is showing.
     */
    int switchPort, actionSelected, command;
    boolean showBack;
    private PortAdapter portAdapter;

    private ImageView imageFlagE, imageFlagA, imageFlagB, imageFlagW;
    /**
     * Assigned in onCreateView and passed as the callback to hardware requests; the hardware
     * callbacks are interfaces of this fragment.
     */
    private TeclaESwitchesFragment mInstance;
    String deviceName;
    String losantId;
    private String userId;
    /**
     * The change in flight. It is read again by the hardware and remote-store callbacks to commit
     * the change or undo it.
     */
    private TeclaSwitchModel newTeclaSwitch;
    @Inject
    AppDatabase appDatabase;
    /**
     * Set just before each mask write, and compared when PACKET_SET_SWITCH_EXCEPTIONS succeeds or
     * fails.
     */
    private int action;

    /**
     * Injection has to finish here because appDatabase is read later in showConfiguredInfo. userId
     * may be absent from the arguments; onConfigurationFinish then looks it up before saving.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
        ((Tecla)activity.getApplication()).getAppComponent().inject(this);

        this.userId = getArguments().getString("USER_ID");
        // Until a configure or restore step starts, a SET_SWITCH_EXCEPTIONS result has no matching
        // action and both callback branches skip it.
        this.action = ACTION_INVALID;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInstance = this;

        activity = (MainActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_teclae_switches, container, false);
        deviceName = activity.mTeclaEHardwareManager.getDeviceName();
        // The board id is read from the manager's cached packet responses, so it is only set if
        // PACKET_GET_LOSANT_ID was answered before this view was built.
        losantId = activity.mTeclaEHardwareManager.packetResponses.get(TeclaEHardwareManager.Packet.PACKET_GET_LOSANT_ID);
        TextView infoText = (TextView) rootView.findViewById(R.id.info).findViewById(R.id.text);
        infoText.setText(R.string.switches);
        final RelativeLayout flagPortA = (RelativeLayout) rootView.findViewById(R.id.port_flag_A);
        final RelativeLayout flagPortB = (RelativeLayout) rootView.findViewById(R.id.port_flag_B);
        final RelativeLayout flagPortW = (RelativeLayout) rootView.findViewById(R.id.port_flag_w);
        final RelativeLayout flagPortE = (RelativeLayout) rootView.findViewById(R.id.port_flag_e);
        mPortsListView = (ExpandableListView) rootView.findViewById(R.id.list);
        imageFlagA = (ImageView) flagPortA.findViewById(R.id.port_flag_A_image);
        imageFlagB = (ImageView) flagPortB.findViewById(R.id.port_flag_B_image);
        imageFlagW = (ImageView) flagPortW.findViewById(R.id.port_flag_w_image);
        imageFlagE = (ImageView) flagPortE.findViewById(R.id.port_flag_e_image);
        // The items are built before the groups because setPortGroups slices the switches list by
        // position.
        constructPortItems();
        groups = setPortGroups();

        portAdapter = new PortAdapter((MainActivity) getActivity(), groups, TeclaESwitchesFragment.this);
        mPortsListView.setAdapter(portAdapter);
        // Returning true consumes the click, so the list's default toggle does not run on top of
        // expandOrCollapseGroup.
        mPortsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView adapterView, View view, int i, long l) {
              expandOrCollapseGroup(i);
                return true;
            }
        });
        // Group 0 (port E) starts expanded and its flag is tinted as selected; the list height is
        // then recomputed for the expanded state.
        mPortsListView.expandGroup(0);
        getExpandableListViewSize();
        imageFlagE.getDrawable().setColorFilter(activity.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        flagPortA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandOrCollapseGroup(1);

            }
        });

        flagPortB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandOrCollapseGroup(2);
            }
        });

        flagPortW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandOrCollapseGroup(3);
            }
        });

        flagPortE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandOrCollapseGroup(0);
            }
        });

        // The masks arrive later through hardwareOperationSucceeded, which reads the cached
        // response and parses it.
        activity.mTeclaEHardwareManager.makeRequest(TeclaEHardwareManager.Packet.PACKET_GET_SWITCH_EXCEPTIONS, mInstance);

        return rootView;
    }

    /**
     * Sets the list to a fixed height that fits every group header plus the children of expanded
     * groups, so the list itself never needs to scroll. Each row is measured with measure(0, 0),
     * which is an UNSPECIFIED spec in both directions. For example, four 48px headers with group 0
     * open holding one 60px child give totalHeight 252 and totalItems 5, so the height is 252 plus
     * four divider heights.
     */
    private void getExpandableListViewSize() {
        int totalHeight = 0;
        int totalItems = 0;
        for (int groupPos = 0; groupPos < portAdapter.getGroupCount(); groupPos++) {
            View groupItem = portAdapter.getGroupView(groupPos, true, null, mPortsListView);
            groupItem.measure(0, 0);
            totalHeight += groupItem.getMeasuredHeight();

            if (mPortsListView.isGroupExpanded(groupPos)) {
                for (int childPos = 0; childPos < portAdapter.getChildrenCount(groupPos); childPos++) {
                    boolean isLastChild = false;
                    if (childPos == portAdapter.getChildrenCount(groupPos) - 1) {
                        isLastChild = true;
                    }
                    View listItem = portAdapter.getChildView(groupPos, childPos, isLastChild, null, mPortsListView);
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                    totalItems++;
                }
            }

            // Counts the group header itself; the number of dividers is one less than the number
            // of rows.
            totalItems++;
        }

        ViewGroup.LayoutParams params = mPortsListView.getLayoutParams();
        params.height = totalHeight + (mPortsListView.getDividerHeight() * (totalItems - 1));
        mPortsListView.setLayoutParams(params);
        mPortsListView.requestLayout();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set on every resume so the shared header's back and action buttons act for this screen;
        // the action button opens the first wizard step.
        activity.setTeclaHeaderOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.getSupportFragmentManager().popBackStack();
            }
        });

        activity.setTeclaHeaderOnActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startScanningForPort();
            }
        });

        // Registers for link events so onUnlinked can close the screen if the board disconnects.
        activity.mTeclaEHardwareManager.setTeclaLinkCallback(mInstance);
    }

    /**
     * Behaves like an accordion: at most one group stays open. collapseGroup returns false when
     * the group was already collapsed, so a closed target gets expanded and its flag selected,
     * while an open target stays collapsed and its flag is cleared.
     */
    private void expandOrCollapseGroup(int groupPosition) {
        // Port E's flag is cleared first because it starts out selected from onCreateView. The
        // loop then sets every flag to match the new state.
        imageFlagE.getDrawable().setColorFilter(activity.getResources().getColor(R.color.colorBtnEditBgPressedDark), PorterDuff.Mode.SRC_ATOP);
        for ( int i = 0; i < portAdapter.getGroupCount(); i++ ) {
            if ( i != groupPosition ) {
                mPortsListView.collapseGroup(i);
                unSelectedFlag(i);
            } else {
                boolean isCollapsed = mPortsListView.collapseGroup(i);
                if (!isCollapsed) {
                    mPortsListView.expandGroup(i);
                    selectedFlag(i);
                } else {
                    unSelectedFlag(groupPosition);
                }
            }
        }

        getExpandableListViewSize();
    }

    /**
     * Group positions 1, 2 and 3 map to flags A, B and W; position 0 and any other value fall to
     * flag E.
     */
    private void unSelectedFlag(int flagPosition) {
        switch (flagPosition) {
            case 1:
                imageFlagA.getDrawable().setColorFilter(activity.getResources().getColor(R.color.colorBtnEditBgPressedDark), PorterDuff.Mode.SRC_ATOP);
                break;
            case 2:
                imageFlagB.getDrawable().setColorFilter(activity.getResources().getColor(R.color.colorBtnEditBgPressedDark), PorterDuff.Mode.SRC_ATOP);
                break;
            case 3:
                imageFlagW.getDrawable().setColorFilter(activity.getResources().getColor(R.color.colorBtnEditBgPressedDark), PorterDuff.Mode.SRC_ATOP);
                break;
            default:
                imageFlagE.getDrawable().setColorFilter(activity.getResources().getColor(R.color.colorBtnEditBgPressedDark), PorterDuff.Mode.SRC_ATOP);
                break;
        }
    }

    /**
     * Uses the same position-to-flag mapping as unSelectedFlag, with the primary colour that marks
     * the open group.
     */
    private void selectedFlag(int flagPosition) {
        switch (flagPosition) {
            case 1:
                imageFlagA.getDrawable().setColorFilter(activity.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                break;
            case 2:
                imageFlagB.getDrawable().setColorFilter(activity.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                break;
            case 3:
                imageFlagW.getDrawable().setColorFilter(activity.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                break;
            default:
                imageFlagE.getDrawable().setColorFilter(activity.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                break;
        }
    }

    // Switches 2 and 3 are stored in swapped list positions (see getPortItem)
    private void constructPortItems() {
        switches = new ArrayList<>();
        switches.add(new PortItem(0, teclaSwitches[0], teclaSwitchesTypes[0], ""));
        switches.add(new PortItem(1, teclaSwitches[1], teclaSwitchesTypes[1], ""));
        switches.add(new PortItem(3, teclaSwitches[3], teclaSwitchesTypes[3], ""));
        switches.add(new PortItem(2, teclaSwitches[2], teclaSwitchesTypes[2], ""));
        switches.add(new PortItem(4, teclaSwitches[4], teclaSwitchesTypes[4], ""));
        switches.add(new PortItem(5, teclaSwitches[5], teclaSwitchesTypes[5], ""));
        switches.add(new PortItem(6, teclaSwitches[6], teclaSwitchesTypes[6], ""));
        switches.add(new PortItem(7, teclaSwitches[7], teclaSwitchesTypes[7], ""));
        switches.add(new PortItem(8, teclaSwitches[8], teclaSwitchesTypes[8], ""));
        switches.add(new PortItem(9, teclaSwitches[9], teclaSwitchesTypes[9], ""));
    }

    /**
     * A flag section as the adapter shows it: a title plus a view of some of the PortItems.
     */
    public class PortGroup {
        private String port;
        private List<PortItem> portItems;

        public PortGroup(String switchGroup, List<PortItem> portItems) {
            this.port = switchGroup;
            this.portItems = portItems;
        }

        public String getPort() {
            return port;
        }

        public void setPort(String name) {
            this.port = name;
        }

        public List<PortItem> getPortItems() {
            return portItems;
        }

        public void setPortItems(ArrayList<PortItem> groupItems) {
            this.portItems = groupItems;
        }

    }

    /**
     * Slices switches by list position. E gets position 0 (id 0), A gets positions 1 and 2 (ids 1
     * and 3), B gets positions 3 and 4 (ids 2 and 4), and W gets positions 5 to 9 (ids 5 to 9).
     */
    public ArrayList<PortGroup> setPortGroups() {
        ArrayList<PortGroup> port_groups = new ArrayList<>();

        PortGroup group_e = new PortGroup(teclaSwitchesSections[0], switches.subList(0, 1));
        port_groups.add(group_e);

        PortGroup group_a = new PortGroup(teclaSwitchesSections[1], switches.subList(1, 3));
        port_groups.add(group_a);

        PortGroup group_b = new PortGroup(teclaSwitchesSections[2], switches.subList(3, 5));
        port_groups.add(group_b);

        PortGroup group_w = new PortGroup(teclaSwitchesSections[3], switches.subList(5, 10));
        port_groups.add(group_w);

        return port_groups;
    }

    /**
     * Both branches move to the UI thread with runOnUiThread because they touch views and dialogs,
     * whatever thread the manager reports from.
     */
    @Override
    public void hardwareOperationSucceeded(TeclaEHardwareManager.Packet packet_id) {
        Log.d(TAG, "Request " + packet_id + " succeeded!");

        switch (packet_id) {
            case PACKET_GET_SWITCH_EXCEPTIONS:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Tecla.getInstance().hideWait();
                        parseSwitchExceptions();
                    }
                });
                break;
            case PACKET_SET_SWITCH_EXCEPTIONS:
                Log.i(TAG, "IFTTT switch exceptions set");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // In a new configuration the board has accepted the masks, so the remote
                        // record is saved next. In a removal the local maps were already trimmed
                        // before sending, so only the display needs a refresh.
                        if (action == ACTION_SET_EXCEPTION) {
                            saveSwitchOnFirebase();
                        } else if (action == ACTION_RESTORE_EXCEPTION){
                            Tecla.showMessage("Switch configuration restored");
                            setPortDescription();
                            cancelSwitchConfig();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Reverses the local map change that went along with the failed mask write, so the maps again
     * match what the board holds. The screen is then redrawn and the wizard closed.
     */
    @Override
    public void hardwareOperationFailed(TeclaEHardwareManager.Packet packet_id, int error) {
        switch (packet_id) {
            case PACKET_SET_SWITCH_EXCEPTIONS:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // saveSwitchConfig added the event before sending, so it is removed here;
                        // restoreSwitchEvent removed it, so it is put back.
                        if (action == ACTION_SET_EXCEPTION) {
                            Tecla.showMessage("Error saving switches to tecla-e");
                            removeSwitchEvent(newTeclaSwitch);
                        } else if (action == ACTION_RESTORE_EXCEPTION) {
                            setSwitchEvent(newTeclaSwitch);
                            Tecla.showMessage("Failed to restore switch configuration");
                        }
                        setPortDescription();
                        cancelSwitchConfig();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Decodes the cached JSON into IE1 (press, event 0) and IE2 (long press, event 1). It builds a
     * map from event id to the switch ids whose bits are set, and marks those items as IFTTT. Gson
     * returns null for a null response string, and in that case nothing changes.
     */
    private void parseSwitchExceptions() {
        SwitchExceptions exceptions = new Gson().fromJson(activity.mTeclaEHardwareManager.packetResponses.get(TeclaEHardwareManager.Packet.PACKET_GET_SWITCH_EXCEPTIONS),
                TeclaESwitchesFragment.SwitchExceptions.class);

        if (exceptions != null) {
            HashMap<Integer, ArrayList<Integer>> setSwitches = new HashMap<>();
            // An entry is created only for a non-zero mask, so readSwitchStates receives keys just
            // for the events that are in use.
            if (exceptions.IE1 != 0) {
                setSwitches.put(0, new ArrayList<Integer>());
                verifySetException(exceptions.IE1, 0, setSwitches);
            }
            if (exceptions.IE2 != 0) {
                setSwitches.put(1, new ArrayList<Integer>());
                verifySetException(exceptions.IE2, 1, setSwitches);
            }
            // Remote records are read only with a network and a known user; either way the
            // descriptions are refreshed once, here or in onSuccess/onError.
            if (Tecla.isConnectedToNetwork() && userId != null) {
                FirebaseHelper.getInstance().readSwitchStates(userId, losantId, setSwitches, this);
            } else {
                setPortDescription();
            }
        }
    }

    /**
     * Goes through the mask from its lowest bit: bit i marks list position i, which getPortItem's
     * swap maps back to a switch id. For example, 5 (binary 101) marks positions 0 and 2, which
     * are switch ids 0 and 3. The loop only runs while the value is positive, so 0 or a negative
     * mask adds nothing.
     */
    private void verifySetException(int exception, int eventId, HashMap<Integer, ArrayList<Integer>> setSwitches) {
        int index = 0;
        while (exception > 0) {
            int lastBit = (exception & 1);
            if (lastBit > 0) {
                PortItem item = switches.get(index);
                setSwitches.get(eventId).add(item.getSwitchId());
                item.getConfiguredEvents().put(eventId, TeclaSwitchType.IFTTT);
            }
            index++;
            exception >>= 1;
        }
    }

    /**
     * The JSON shape of the board's exception packet. Gson maps the keys IE1 and IE2 to these
     * fields by name, and a key that is absent leaves its field at 0.
     */
    public class SwitchExceptions {
        private int IE1;
        private int IE2;
    }

    /**
     * Rebuilds both masks from scratch out of every item's configured events, so each write sends
     * the full state and not a delta. Only IFTTT events set bits. For example, switch id 3
     * (position 2) with event 0 and id 4 (position 4) with event 1 give {"IE1":4,"IE2":16}.
     */
    private String buildJsonToSend() {
        SwitchExceptions exceptions = new SwitchExceptions();

        for (int i = 0; i < switches.size(); i++) {
            for (Map.Entry<Integer, TeclaSwitchType> entry : switches.get(i).getConfiguredEvents().entrySet()) {
                switch (entry.getValue()) {
                    case IFTTT:
                        switch (entry.getKey()) {
                            case 0:
                                // The shift binds tighter than the OR, so this sets bit i of the
                                // mask.
                                exceptions.IE1 = exceptions.IE1 | 1 << i;
                                break;
                            case 1:
                                exceptions.IE2 = exceptions.IE2 | 1 << i;
                                break;
                            default:
                                break;
                        }
                    default:
                        break;
                }
            }
        }

        Gson gson = new Gson();

        return gson.toJson(exceptions);
    }

    /**
     * Called with the remote records for this board. isAdded is checked because the reply can
     * arrive after the fragment is detached, and getString needs an attached fragment.
     */
    @Override
    public void onSuccess(ArrayList<TeclaSwitchModel> teclaSwitchModels) {
        if (isAdded()) {
            setupDescription(teclaSwitchModels);
        }
    }

    /**
     * Called when the remote read fails, guarded by isAdded like onSuccess.
     */
    @Override
    public void onError() {
        // The descriptions then come from the board masks alone.
        if (isAdded()) {
            setPortDescription();
        }
    }

    /**
     * Remote records are laid over the events already decoded from the board masks, then every
     * description is redrawn once.
     */
    private void setupDescription(ArrayList<TeclaSwitchModel> switchModels) {
        for (TeclaSwitchModel switchModel : switchModels) {
            setSwitchEvent(switchModel);
        }
        setPortDescription();
    }

    /**
     * Sets the text under each switch from how many events it has. With one event the text names
     * that event (0 is press, anything else long press) if the type is IFTTT, and is blank for
     * other types. With none it is blank, and with two or more it uses the two-action string.
     */
    private void setPortDescription() {
        for (PortItem port : switches) {
            if (port.getConfiguredEvents().size() == 1) {
                int eventId = port.getConfiguredEvents().keySet().iterator().next();
                String event;
                if (eventId == 0) {
                    event = activity.getString(R.string.teclae_press);
                } else {
                    event = activity.getString(R.string.teclae_longPress);
                }
                TeclaSwitchType switchType = port.getConfiguredEvents().get(eventId);
                switch (switchType) {
                    case IFTTT:
                        port.description = String.format(getString(R.string.teclae_switch_ifttt_action), event);
                        break;
                    default:
                        port.description = "";
                        break;
                }
            } else if (port.getConfiguredEvents().size() == 0) {
                port.description = "";
            } else {
                port.description = getString(R.string.teclae_switch_2_action);
            }
        }

        // Needed because the groups share these PortItem objects and the adapter has to redraw
        // their descriptions.
        portAdapter.notifyDataSetChanged();
    }

    /**
     * Overwrites any earlier type for the same event. The configured flag is stored only for the
     * IFTTT type, so configuredActions holds entries only for IFTTT events.
     */
    private void setSwitchEvent(TeclaSwitchModel switchModel) {
        PortItem portItem = getPortItem(switchModel.getSwitchId());
        portItem.getConfiguredEvents().put(switchModel.getEventId(), switchModel.getCommandType());
        if (switchModel.getCommandType().equals(TeclaSwitchType.IFTTT)) {
            portItem.getConfiguredActions().put(switchModel.getEventId(), switchModel.getConfigured());
        }
    }

    /**
     * Clears both maps for the event, so setPortDescription and buildJsonToSend no longer count
     * it.
     */
    private void removeSwitchEvent(TeclaSwitchModel switchModel) {
        PortItem portItem = getPortItem(switchModel.getSwitchId());
        portItem.getConfiguredEvents().remove(switchModel.getEventId());
        portItem.getConfiguredActions().remove(switchModel.getEventId());
    }

    /**
     * Turns a switch id into its list position, undoing the 2/3 swap made in constructPortItems;
     * for example, id 3 gives position 2. Other ids map to the same position and must fall between
     * 0 and 9.
     */
    private PortItem getPortItem(int switchId) {
        int portPosition;
        switch (switchId) {
            case 2:
                portPosition = 3;
                break;
            case 3:
                portPosition = 2;
                break;
            default:
                portPosition = switchId;
                break;
        }
        return switches.get(portPosition);
    }


    /**
     * Shows the IFTTT setup reminder unless it was turned off for this board and switch. The Room
     * lookup runs in doInBackground, off the main thread, and the dialog opens in onPostExecute on
     * the UI thread.
     */
    public void showConfiguredInfo(final int switchId, final HashMap<Integer, Boolean> configuredActions) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean result = true;
                TeclaSwitchDb switchDb = appDatabase.teclaSwitchDao().getById(losantId, switchId);
                // The first time a board and switch are seen, a row is stored with showAgain true
                // and the dialog is shown. Later calls return the stored flag.
                if (switchDb == null) {
                    switchDb = new TeclaSwitchDb();
                    switchDb.setLosantId(losantId);
                    switchDb.setSwitchId(switchId);
                    switchDb.setShowAgain(true);
                    appDatabase.teclaSwitchDao().insertTeclaSwitch(switchDb);
                } else {
                    result = switchDb.isShowAgain();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean showDialog) {
                super.onPostExecute(showDialog);
                if (showDialog) {
                    showIftttConfigurationDialog(switchId, configuredActions);
                }
            }
        }.execute();
    }

    /**
     * Builds a message naming the events that still need setup. With one entry it names that
     * event. Otherwise it reads keys 0 and 1 and lists each one whose flag is false, joined by "
     * and ". For example, {0:false, 1:false} lists both, while {0:true, 1:false} lists only long
     * press.
     */
    private void showIftttConfigurationDialog(final int switchId, final HashMap<Integer, Boolean> configuredActions) {
        View checkboxLayout = getLayoutInflater().inflate(R.layout.widget_checkbox_field, null);
        final CheckBox checkBox = (CheckBox) checkboxLayout.findViewById(R.id.checkbox);
        checkBox.setText(R.string.ifttt_dialog_checkbox);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String message = "";
        if (configuredActions.size() == 1) {
            int eventId = configuredActions.keySet().iterator().next();
            if (eventId == 0) {
                message = getString(R.string.teclae_press);
            } else {
                message = getString(R.string.teclae_longPress);
            }
            message = "'" + message + "'";
        } else {
            if (!configuredActions.get(0)) {
                message += "'" + getString(R.string.teclae_press) + "'";
            }

            if (!configuredActions.get(1)) {
                if (!TextUtils.isEmpty(message)) {
                    message += " and ";
                }
                message += "'" + getString(R.string.teclae_longPress) + "'";
            }
        }

        message = String.format(getString(R.string.teclae_switch_ifttt_configuration_dialog), message);

        builder.setMessage(message);
        builder.setView(checkboxLayout);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // A checked box stores false for this board and switch through DbUtil.
                if (checkBox.isChecked()) {
                    DbUtil.getInstance().updateSwitch(losantId, switchId, false);
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Opens the action step for a switch that is already known, with no back button, because there
     * is no scanning step to return to.
     */
    public void showCommand(PortItem item) {
        startSelectActionForPort(item.getSwitchId(), false);
    }

    /**
     * Posted to the UI thread because it is also called from hardware and remote-store callbacks.
     */
    public void cancelSwitchConfig() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishSwitchConfig();
            }
        });
    }

    /**
     * Closes all four wizard steps; steps that were never created are null and are skipped by
     * dismiss.
     */
    private void finishSwitchConfig() {
        dismiss(configureSwitchFragment);
        dismiss(actionSwitchFragment);
        dismiss(commandSwitchFragment);
        dismiss(summarySwitchFragment);
    }

    private void dismiss(DialogFragment df) {
        if (df != null) {
            df.dismiss();
        }
    }

    /**
     * True only when the step exists, its Dialog has been created and that dialog is showing.
     */
    private boolean isVisible(DialogFragment df) {
        boolean result = false;
        if (df != null) {
            Dialog d = df.getDialog();
            if (d != null) {
                result = d.isShowing();
            }
        }
        return result;
    }

    /**
     * First wizard step. The chain goes onPortReceived, then onActionSelected, onCommandSelected
     * and onConfigurationFinish, or onRestoreSelected from the command step.
     */
    private void startScanningForPort() {
        configureSwitchFragment = new ConfigureSwitchFragment();
        configureSwitchFragment.setListener(this);
        configureSwitchFragment.show(activity.getSupportFragmentManager(), ConfigureSwitchFragment.TAG);
    }

    /**
     * Stores the arguments in fields as well as in the Bundle so onConfigurationChanged can reopen
     * this step after a configuration change.
     */
    private void startSelectActionForPort(int port, boolean showBack) {
        actionSwitchFragment = new ActionSwitchFragment();
        actionSwitchFragment.setListener(this);
        switchPort = port;
        this.showBack = showBack;
        Bundle args = new Bundle();
        args.putInt("PORT_ITEM", port);
        args.putBoolean("PORT_SHOW_BACK", showBack);
        actionSwitchFragment.setArguments(args);
        actionSwitchFragment.show(activity.getSupportFragmentManager(), ActionSwitchFragment.TAG);
    }

    private void startSelectCommand(int port, int action) {
        commandSwitchFragment = new CommandSwitchFragment();
        commandSwitchFragment.setListener(this);
        switchPort = port;
        actionSelected = action;
        Bundle args = new Bundle();
        args.putInt("PORT_ITEM", port);
        args.putInt("ACTION_ITEM", action);
        PortItem item = getPortItem(port);
        // Restore is offered only when this switch already has a command for the chosen event,
        // since onRestoreSelected reads that entry.
        if (item.getConfiguredEvents().containsKey(action)) {
            args.putBoolean("ENABLE_RESTORE", true);
        }
        commandSwitchFragment.setArguments(args);
        commandSwitchFragment.show(activity.getSupportFragmentManager(), CommandSwitchFragment.TAG);
    }

    /**
     * deviceName is passed as a Serializable String for the summary dialog to show.
     */
    private void startSummary(int port, int action, int command) {
        summarySwitchFragment = new SummarySwitchFragment();
        summarySwitchFragment.setListener(this);
        switchPort = port;
        actionSelected = action;
        this.command = command;
        Bundle args = new Bundle();
        args.putInt("PORT_ITEM", port);
        args.putInt("ACTION_ITEM", action);
        args.putInt("COMMAND_ITEM", command);
        args.putSerializable("DEVICE_NAME", deviceName);
        summarySwitchFragment.setArguments(args);
        summarySwitchFragment.show(activity.getSupportFragmentManager(), SummarySwitchFragment.TAG);
    }

    /**
     * Shows the cancelled message and closes every open wizard dialog.
     */
    @Override
    public void onConfigCancel() {
        Tecla.showMessage(R.string.cancelled);
        cancelSwitchConfig();
    }

    /**
     * Acts only while the scanning step is showing: it is dismissed and a new one is opened in its
     * place. The other steps are not handled here.
     */
    @Override
    public void onBackPressed() {
        if (isVisible(configureSwitchFragment)) {
            configureSwitchFragment.dismiss();
            startScanningForPort();
        }
    }

    /**
     * A port picked in the scanning step opens the action step with a back button.
     */
    @Override
    public void onPortReceived(int port) {
        startSelectActionForPort(port, true);
    }

    @Override
    public void onActionSelected(int port, int action) {
        startSelectCommand(port, action);
    }

    /**
     * Only command 0 goes on to the summary; commands 1 and 2 show a message and keep the wizard
     * on the command step.
     */
    @Override
    public void onCommandSelected(int port, int action, int command) {
        switch (command) {
            case 0:
                startSummary(port, action, command);
                break;
            case 1:
                Tecla.showMessage("Type Key Coming soon");
                break;
            case 2:
                Tecla.showMessage("Next Device Coming soon");
                break;
            default:
                break;
        }
    }

    /**
     * Turns the wizard's numbers into a model. Command 0 becomes IFTTT, 1 KEY_EVENT and 2
     * NEXT_DEVICE, and the port and action become the switch id and event id. The model is then
     * saved once a user id is known.
     */
    @Override
    public void onConfigurationFinish(final int port, final int action, final int command) {
        newTeclaSwitch = new TeclaSwitchModel();
        newTeclaSwitch.setIdLosant(this.losantId);
        newTeclaSwitch.setSwitchId(port);
        newTeclaSwitch.setEventId(action);

        switch (command) {
            case 0:
                newTeclaSwitch.setCommandType(TeclaSwitchType.IFTTT);
                break;
            case 1:
                newTeclaSwitch.setCommandType(TeclaSwitchType.KEY_EVENT);
                break;
            case 2:
                newTeclaSwitch.setCommandType(TeclaSwitchType.NEXT_DEVICE);
                break;
        }

        // Only IFTTT commands start as not configured, because they need setup outside the board;
        // saveSwitchOnFirebase may later replace this flag.
        newTeclaSwitch.setConfigured(!newTeclaSwitch.getCommandType().equals(TeclaSwitchType.IFTTT));

        // With no user id from the arguments, the board's saved pairing is checked. A board paired
        // to a user is saved under that user; otherwise the board is stored for the signed-in user
        // and that user's uid is used.
        if (userId == null) {
            final String losantId = activity.mTeclaEHardwareManager.packetResponses.get(TeclaEHardwareManager.Packet.PACKET_GET_LOSANT_ID);
            FirebaseHelper.getInstance().checkSavedBoard(losantId, new FirebaseHelper.FirebaseSavedBoardListener() {
                @Override
                public void onPairedBoard(String userId) {
                    TeclaESwitchesFragment.this.userId = userId;
                    newTeclaSwitch.setIdUser(userId);
                    saveSwitchConfig(newTeclaSwitch);
                }

                @Override
                public void onNotPairedBoard() {
                    FirebaseHelper.getInstance().saveLosantIdToUser(losantId, activity.mTeclaEHardwareManager.getDeviceName());
                    TeclaESwitchesFragment.this.userId = Tecla.firebase.getUser().getUid();
                    newTeclaSwitch.setIdUser(TeclaESwitchesFragment.this.userId);
                    saveSwitchConfig(newTeclaSwitch);
                }

                @Override
                public void onError() {

                }
            });

        } else {
            newTeclaSwitch.setIdUser(this.userId);
            saveSwitchConfig(newTeclaSwitch);
        }
    }

    /**
     * Builds the model from the switch's current entry, so that a failed board write can put the
     * same type and flag back through setSwitchEvent.
     */
    @Override
    public void onRestoreSelected(int port, int action) {
        newTeclaSwitch = new TeclaSwitchModel();
        newTeclaSwitch.setIdLosant(losantId);
        newTeclaSwitch.setSwitchId(port);
        newTeclaSwitch.setEventId(action);
        PortItem portItem = getPortItem(port);
        newTeclaSwitch.setCommandType(portItem.getConfiguredEvents().get(action));
        newTeclaSwitch.setConfigured(portItem.getConfiguredActions().get(action));
        restoreSwitchEvent();
    }

    /**
     * Removes the event locally before sending, so buildJsonToSend already leaves its bit clear.
     * It is also used to undo a board write after the remote save fails.
     */
    private void restoreSwitchEvent() {
        removeSwitchEvent(newTeclaSwitch);
        this.action = ACTION_RESTORE_EXCEPTION;
        setSwitchesOnBoard();
    }

    /**
     * Adds the event locally before sending, so the rebuilt masks include the new bit;
     * hardwareOperationFailed removes it again if the board rejects the write.
     */
    private void saveSwitchConfig(final TeclaSwitchModel newTeclaSwitch) {
        setSwitchEvent(newTeclaSwitch);
        this.action = ACTION_SET_EXCEPTION;
        setSwitchesOnBoard();
    }

    /**
     * Sends the masks for all ten switches; the result arrives in hardwareOperationSucceeded or
     * hardwareOperationFailed.
     */
    private void setSwitchesOnBoard() {
        activity.mTeclaEHardwareManager.sendPayload(TeclaEHardwareManager.Packet.PACKET_SET_SWITCH_EXCEPTIONS, buildJsonToSend(), mInstance);
    }

    /**
     * Runs only after the board has accepted the new masks. On success an IFTTT command opens a
     * dialog whose button handler opens a web page, and a Boolean result replaces the configured
     * flag. On failure the board change is undone through restoreSwitchEvent.
     */
    private void saveSwitchOnFirebase() {
        FirebaseHelper.getInstance().saveSwitch(newTeclaSwitch, new FirebaseHelper.FirebaseOperationCompleted() {
            @Override
            public void onSuccess(Object object) {
                if (newTeclaSwitch.getCommandType().equals(TeclaSwitchType.IFTTT)) {
                    Tecla.showComplexDialogMessage(activity, getResources().getString(R.string.tecla_e_ifttt_configuration),
                            getResources().getString(R.string.ok_string), Tecla.resources.getString(R.string.later), new Tecla.AlertInterface() {
                                @Override
                                public void onButtonClicked(boolean accepted) {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ifttt.com/features/redeem?code=REDEEM_CODE_PLACEHOLDER"));
                                    startActivity(browserIntent);
                                }
                            });

                    // The Boolean goes through setSwitchEvent, which overwrites the stored
                    // configured flag for this event.
                    if (object != null && object instanceof Boolean) {
                        newTeclaSwitch.setConfigured((Boolean) object);
                        setSwitchEvent(newTeclaSwitch);
                    }
                }

                setPortDescription();
                cancelSwitchConfig();
            }

            @Override
            public void onError(Object object) {
                // The board already holds the new bit, so a removal write is sent; its result then
                // shows the restored or failed-to-restore message.
                restoreSwitchEvent();
                if (isAdded()) {
                    Tecla.showMessage("Error saving switches to database");
                }
            }
        });
    }

    /**
     * Link events other than a disconnect need no handling on this screen.
     */
    @Override
    public void onLinked(BluetoothDevice teclaDevice) {

    }

    @Override
    public void onLinkError(TeclaEHardwareManager.AppError appError) {

    }

    /**
     * When the board disconnects, the settings screen and any open wizard dialog are closed.
     */
    @Override
    public void onUnlinked(BluetoothDevice teclaDevice) {
        activity.closeSettingsFragment();
        cancelSwitchConfig();
    }

    /**
     * Stops wizard dialogs from staying on screen after the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        cancelSwitchConfig();
    }

    /**
     * Reopens whichever of the action, command or summary steps is showing, with the arguments
     * stored in the fields; the scanning step is not rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isVisible(actionSwitchFragment)) {
            actionSwitchFragment.dismiss();
            startSelectActionForPort(switchPort, showBack);
        }
        if (isVisible(commandSwitchFragment)) {
            commandSwitchFragment.dismiss();
            startSelectCommand(switchPort, actionSelected);
        }
        if (isVisible(summarySwitchFragment)) {
            summarySwitchFragment.dismiss();
            startSummary(switchPort, actionSelected, command);
        }
    }

    /**
     * One switch row: its id, label, type text, description, and two maps keyed by event id (0 is
     * press, 1 is long press). setPortDescription writes the description field directly.
     */
    public class PortItem implements Serializable {
        private int switchId;
        private String button;
        private String action;
        private String description;
        /**
         * Maps event id to command type; an event has a command only if its key is present.
         */
        private HashMap<Integer, TeclaSwitchType> configuredEvents;
        /**
         * Maps event id to the configured flag and is filled only for IFTTT events by
         * setSwitchEvent.
         */
        private HashMap<Integer, Boolean> configuredActions;

        public PortItem(int switchId, String button, String action, String description) {
            this.switchId = switchId;
            this.button = button;
            this.action = action;
            this.description = description;
            configuredEvents = new HashMap<>();
            configuredActions = new HashMap<>();
        }

        public int getSwitchId() {
            return switchId;
        }

        public void setSwitchId(int switchId) {
            this.switchId = switchId;
        }

        public String getButton() {
            return button;
        }

        public void setButton(String button) {
            this.button = button;
        }

        public HashMap<Integer, TeclaSwitchType> getConfiguredEvents() {
            return configuredEvents;
        }

        public HashMap<Integer, Boolean> getConfiguredActions() {
            return configuredActions;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
