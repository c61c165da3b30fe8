/*
 * Shows a list of Harmony actions for the HarmonyActivityEntity passed under "ITEM_PICKER_ITEMS".
 * Picking a row sets the action on that entity and builds a RemoteReceiver intent carrying the hub
 * id, activity id and action name. That intent is wrapped in a ButtonModel named after the action
 * and activity, and the button goes to the activity's summary. The rows come from the
 * harmony_actions string array, whose order must match the position switch: start, stop, toggle.
 */
package com.cyrolor.e.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.cyrolor.e.R;
import com.cyrolor.e.adapters.HarmonyActionsAdapter;
import com.cyrolor.e.models.ButtonModel;
import com.cyrolor.e.models.firebaseModels.HarmonyActivityEntity;
import com.cyrolor.e.receivers.RemoteReceiver;

public class HarmonyActionsFragment extends TeclaDialog {

    @Override
    public void show(final FragmentManager manager, final String tag) {
        // Commits with state loss allowed so showing the dialog after the host has saved its state
        // does not throw; any IllegalStateException still raised is logged and the dialog is not
        // shown.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d(TAG, "Exception", e);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must run before root, builder or activity are used below, since they come from
        // TeclaDialog.
        super.onCreateDialog(savedInstanceState);
        final HarmonyActivityEntity activityEntity = (HarmonyActivityEntity) getArguments().getSerializable("ITEM_PICKER_ITEMS");
        setTitle(R.string.harmony);
        setSubtitle(R.string.harmony_action_choose);
        final String[] harmonyActions = getResources().getStringArray(R.array.harmony_actions);
        // A tap on a row picks the action, so the button row is hidden.
        root.findViewById(R.id.buttons).setVisibility(View.GONE);
        FrameLayout content = root.findViewById(R.id.content);
        View.inflate(getContext(), R.layout.widget_picker_list, content);
        final ListView actionsList = root.findViewById(R.id.list);
        final HarmonyActionsAdapter arrayAdapter = new HarmonyActionsAdapter(getActivity(), harmonyActions);
        actionsList.setAdapter(arrayAdapter);
        actionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                HarmonyActivityEntity.HarmonyAction action;
                switch (position) {
                    // default shares the START branch, so any position other than 1 or 2 starts
                    // the activity; position 1 gives STOP and position 2 gives TOGGLE.
                    default:
                    case 0:
                        action = HarmonyActivityEntity.HarmonyAction.START;
                        break;
                    case 1:
                        action = HarmonyActivityEntity.HarmonyAction.STOP;
                        break;
                    case 2:
                        action = HarmonyActivityEntity.HarmonyAction.TOGGLE;
                        break;
                }
                // Changes the entity taken from the arguments, which is then attached to the
                // button as its command data.
                activityEntity.setAction(action);
                Intent intent = RemoteReceiver.getIntent("com.cyrolor.e.receiver.ACTION_HARMONY");
                intent.putExtra("com.cyrolor.e.receiver.EXTRA_HARMONY_HUB_ID", activityEntity.getHubId());
                intent.putExtra("com.cyrolor.e.receiver.EXTRA_HARMONY_ACTIVITY_ID", activityEntity.getActivityId());
                intent.putExtra("com.cyrolor.e.receiver.EXTRA_HARMONY_ACTION", activityEntity.getAction().toString());
                ButtonModel button = new ButtonModel(intent);
                button.setCommandDataValue(activityEntity);
                // The label is the action's label, a colon and then the activity name.
                button.setName(action.getActionLabel() + ": " + activityEntity.getName());
                button.setImage(activityEntity.getImageUrl());
                activity.showSummary(button);
            }
        });
        return builder.create();
    }
}
