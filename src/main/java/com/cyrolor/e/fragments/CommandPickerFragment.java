/*
 * Builds a command-picker dialog. It has three fixed entries (Harmony, Alexa, IFTTT) that delegate
 * to the activity, plus an expandable list of command groups built by setCommandGroups. The search
 * view filters the groups: a group whose label matches is kept whole, otherwise only its matching
 * commands are kept in a new group. An empty query restores the full list. Group clicks are
 * handled by hand so that after any click or search at most one group is open. Each search rebuild
 * collapses everything and expands the first group.
 */
package com.cyrolor.e.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.adapters.CommandsListAdapter;
import com.cyrolor.e.models.CommandGroup;
import com.cyrolor.e.models.CommandItem;

import java.util.ArrayList;
import java.util.List;

public class CommandPickerFragment extends TeclaDialog {

    public final static String TAG = CommandPickerFragment.class.getSimpleName();
    /**
     * Fields declared here: titleRes, mShortcuts (filled by setCommandGroups) and mInstance (set
     * in onCreateDialog).
     */
    private int titleRes;
    CommandsListAdapter mListAdapter;
    ArrayList<CommandGroup> groups;
    List<ResolveInfo> mShortcuts;
    ImageButton btnCancel;
    ExpandableListView mCommandsListView;
    private CommandPickerFragment mInstance;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Called before the inherited title, searchView, root, builder and activity members are
        // used below.
        super.onCreateDialog(savedInstanceState);

        mInstance = this;

        setTitle(getArguments().getInt("COMMAND_PICKER_TITLE"));

        title.findViewById(R.id.back).setVisibility(View.INVISIBLE);

        searchView.setVisibility(View.VISIBLE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
            public boolean onQueryTextChange(String query) {
                performSearch(query);
                return false;
            }
        });

        root.findViewById(R.id.buttons).setVisibility(View.GONE);

        FrameLayout content = (FrameLayout) root.findViewById(R.id.content);
        View.inflate(getContext(), R.layout.widget_picker_command, content);

        LinearLayout harmony = (LinearLayout) root.findViewById(R.id.harmony);
        TextView harmonyLabel = (TextView) harmony.findViewById(R.id.label);
        harmonyLabel.setText(R.string.harmony);
        ImageView harmonyIcon = (ImageView) harmony.findViewById(R.id.icon);
        harmonyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_harmony));
        harmony.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The Harmony entry hands control to the activity, which checks what Harmony
                // needs.
                activity.checkHarmonyRequirements(true, null);
            }
        });
        harmony.setClickable(true);

        LinearLayout alexa = (LinearLayout) root.findViewById(R.id.alexa);
        TextView alexaLabel = (TextView) alexa.findViewById(R.id.label);
        alexaLabel.setText(R.string.alexa);
        ImageView alexaIcon = (ImageView) alexa.findViewById(R.id.icon);
        alexaIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_alexa_voice));
        alexa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The Alexa entry opens the Alexa picker through the activity.
                activity.showAlexaPicker();
            }
        });
        alexa.setClickable(true);

        LinearLayout ifttt = (LinearLayout) root.findViewById(R.id.ifttt);
        TextView iftttLabel = (TextView) ifttt.findViewById(R.id.label);
        iftttLabel.setText(R.string.ifttt);
        ImageView iftttIcon = (ImageView) ifttt.findViewById(R.id.icon);
        iftttIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_ifttt));
        ifttt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The IFTTT entry hands control to the activity's IFTTT check.
                activity.checkIftttRequirements();
            }
        });
        ifttt.setClickable(true);

        // The list sits inside the commands view, which sits inside the inflated content.
        mCommandsListView =
                (ExpandableListView) content.findViewById(R.id.commands).findViewById(R.id.list);
        // Passing null removes the default expand/collapse arrow from the group rows.
        mCommandsListView.setGroupIndicator(null);
        groups = setCommandGroups();
        mListAdapter = new CommandsListAdapter((MainActivity) getActivity(), groups, null);
        mCommandsListView.setAdapter(mListAdapter);
        mCommandsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {

                // Only one group stays expanded; clicking an expanded group collapses it
                for (int i = 0; i < mListAdapter.getGroupCount(); i++) {
                    if (i != groupPosition) {
                        mCommandsListView.collapseGroup(i);
                    } else {
                        // collapseGroup returns false when the group was already collapsed, so
                        // that case expands it and the click works as a toggle. Example: with
                        // group 0 open, clicking group 2 collapses 0; collapsing 2 returns false,
                        // so 2 expands.
                        if (!mCommandsListView.collapseGroup(i))
                            mCommandsListView.expandGroup(i);
                    }
                }

                // Returning true consumes the click, so the list does not also run its default
                // toggle and undo the one above.
                return true;
            }
        });

        // The list opens with the first group, Featured, expanded.
        mCommandsListView.expandGroup(0);

        return builder.create();
    }

    /**
     * Results are built as a new list, so groups stays unfiltered and an empty query can restore
     * it. Example: "media" keeps the whole Media group. A query that matches only one command in a
     * group gives a new group with the same label and just that command.
     */
    public void performSearch(String text) {

        if (text.length() >0) {

            ArrayList<CommandGroup> groupsCopy = new ArrayList<>();

            for (int i = 0; i < groups.size(); i++) {

                CommandGroup group = groups.get(i);

                // A match on the group label keeps the original group object with all its
                // commands, and child filtering is skipped.
                if (group.getLabel().toLowerCase().contains(text.toLowerCase())) {
                    groupsCopy.add(group);
                    continue;
                }

                ArrayList<CommandItem> childList = group.getCommands();
                ArrayList <CommandItem> newChildList = new ArrayList<>();

                for (int j = 0; j < childList.size(); j++) {
                    if (childList.get(j).getLabel().toLowerCase().contains(text.toLowerCase()))
                        newChildList.add(childList.get(j));
                }

                // A group with no matching command is left out entirely.
                if (newChildList.size() > 0)
                    groupsCopy.add(new CommandGroup(group.getLabel(), newChildList));
            }

            mListAdapter.setGroups(groupsCopy);
            mListAdapter.setSearchedText(text);
            mListAdapter.notifyDataSetChanged();

            // Collapsing every group and then expanding group 0 leaves just the first result open.
            for (int i = 0; i < mListAdapter.getGroupCount(); i++) {
                mCommandsListView.collapseGroup(i);
            }

            mCommandsListView.expandGroup(0);

        } else {

            // The unfiltered list goes back to the adapter, and its expansion is reset the same
            // way as after a search.
            mListAdapter.setGroups(groups);
            mListAdapter.setSearchedText(null);
            mListAdapter.notifyDataSetChanged();

            for (int i = 0; i < mListAdapter.getGroupCount(); i++) {
                mCommandsListView.collapseGroup(i);
            }

            mCommandsListView.expandGroup(0);
        }
    }

    /**
     * Builds the command groups in a fixed order from receiver action strings. The same action can
     * appear in several groups; for example, ACTION_CALL_CONTACT is in Featured, Call management
     * and Communication.
     */
    public ArrayList<CommandGroup> setCommandGroups() {
        // Prepare data list
        ArrayList<CommandGroup> commandGroups = new ArrayList<>();
        final PackageManager pm = getActivity().getPackageManager();

        // Featured
        ArrayList<CommandItem> featuredItems = new ArrayList<>();
        featuredItems.add(new CommandItem("com.cyrolor.e.receiver.ACTION_CALL_CONTACT"));
        featuredItems.add(new CommandItem("com.cyrolor.e.receiver.ACTION_MESSAGE_CONTACT"));
        featuredItems.add(new CommandItem("com.cyrolor.e.receiver.ACTION_LAUNCH_APP"));
        CommandGroup featuredGroup = new CommandGroup(getString(R.string.featured), featuredItems);

        // Call management
        ArrayList<CommandItem> callManagementItems = new ArrayList<>();
        callManagementItems.add(new CommandItem("com.cyrolor.e.receiver.ACTION_CALL_CONTACT"));
        callManagementItems.add(new CommandItem("com.cyrolor.e.receiver.ACTION_VOLUME_UP"));
        callManagementItems.add(new CommandItem("com.cyrolor.e.receiver.ACTION_VOLUME_DOWN"));
        CommandGroup callManagementGroup = new CommandGroup(getString(R.string.call_management), callManagementItems);

        // Communication
        ArrayList<CommandItem> communicationItems = new ArrayList<>();
        communicationItems.add(new CommandItem("com.cyrolor.e.receiver.ACTION_EMAIL_CONTACT"));
        communicationItems.add(new CommandItem("com.cyrolor.e.receiver.ACTION_CALL_CONTACT"));
        communicationItems.add(new CommandItem("com.cyrolor.e.receiver.ACTION_MESSAGE_CONTACT"));
        CommandGroup communicationGroup = new CommandGroup(getString(R.string.communication), communicationItems);

        // Media
        ArrayList<CommandItem> mediaItems = new ArrayList<>();
        mediaItems.add(new CommandItem("com.cyrolor.e.receiver.ACTION_VOLUME_UP"));
        mediaItems.add(new CommandItem("com.cyrolor.e.receiver.ACTION_VOLUME_DOWN"));
        CommandGroup mediaGroup = new CommandGroup(getString(R.string.media), mediaItems);

        // System
        ArrayList<CommandItem> systemItems = new ArrayList<>();
        systemItems.add(new CommandItem("com.cyrolor.e.receiver.ACTION_RECENT_APPS"));
        systemItems.add(new CommandItem("com.cyrolor.e.receiver.ACTION_NOTIFICATIONS"));
        systemItems.add(new CommandItem("com.cyrolor.e.receiver.ACTION_SETTINGS"));
        CommandGroup systemGroup = new CommandGroup(getString(R.string.system), systemItems);

        // Apps
        ArrayList<CommandItem> appsItems = new ArrayList<>();

        // Activities that answer ACTION_CREATE_SHORTCUT are looked up and kept in mShortcuts.
        Intent mainIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        mShortcuts = pm.queryIntentActivities(mainIntent, 0);

        for(ResolveInfo shortcut : mShortcuts) {
            CharSequence label = shortcut.loadLabel(pm);
        }

        CommandGroup appsGroup = new CommandGroup(getString(R.string.apps), appsItems);

        // The order of these calls is the order shown in the list, so Featured is group 0, the
        // group expanded at start and after each search.
        commandGroups.add(featuredGroup);
        commandGroups.add(callManagementGroup);
        commandGroups.add(communicationGroup);
        commandGroups.add(mediaGroup);
        commandGroups.add(systemGroup);

        return commandGroups;
    }
}
