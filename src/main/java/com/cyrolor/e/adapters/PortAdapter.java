/*
 * Feeds a list of port groups, each holding port items, into an expandable list. Group rows show
 * the port label, with colours and an arrow that follow the expansion state. Child rows show an
 * item's action, button and optional description, plus a configuration icon when the item's
 * configured-actions map is not fully set. A tap on a child row goes back to the owning fragment
 * through showCommand, and a tap on the icon goes through showConfiguredInfo. The adapter holds
 * the groups list by reference, and setGroups swaps it without notifying the list view.
 */
package com.cyrolor.e.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.fragments.TeclaESwitchesFragment;

import java.util.ArrayList;
import java.util.List;

public class PortAdapter extends BaseExpandableListAdapter {

    private TeclaESwitchesFragment fragment;
    private MainActivity activity;
    private ArrayList<TeclaESwitchesFragment.PortGroup> groups;

    public PortAdapter(MainActivity activity, ArrayList<TeclaESwitchesFragment.PortGroup> groups, TeclaESwitchesFragment fragment) {
        this.activity = activity;
        this.groups = groups;
        this.fragment = fragment;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 when there are no groups at all; otherwise groupPosition must be a valid index
        // into groups.
        int size = 0;
        if (getGroupCount() > 0){
            final List<TeclaESwitchesFragment.PortItem> chList = groups.get(groupPosition).getPortItems();
            size = chList.size();
        }
        return size;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        final List<TeclaESwitchesFragment.PortItem> chList = groups.get(groupPosition).getPortItems();
        return chList.get(childPosition);
    }

    /**
     * Ids are plain positions: the group id is groupPosition and the child id is childPosition, so
     * children in different groups share ids.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final TeclaESwitchesFragment.PortGroup group = (TeclaESwitchesFragment.PortGroup) getGroup(groupPosition);

        // The category layout is inflated only when no recycled view is passed in. A recycled view
        // keeps the colours it last had, which is why both branches below set the background, the
        // text colour and the arrow visibility.
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.widget_command_category, null);
        }

        final TextView tv = (TextView) convertView.findViewById(R.id.command_group_label);
        final ImageView iv_state = (ImageView) convertView.findViewById(R.id.command_group_view_state);
        final LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.command_group_layout);
        // Expanded groups get the primary colour, white text and no arrow. Collapsed groups get
        // the divider colour, black text and the down arrow.
        if (isExpanded){
            layout.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
            tv.setTextColor(activity.getResources().getColor(R.color.white));
            iv_state.setVisibility(View.GONE);
        } else {
            layout.setBackgroundColor(activity.getResources().getColor(R.color.colorDividerLightBg));
            tv.setTextColor(activity.getResources().getColor(R.color.black));
            iv_state.setVisibility(View.VISIBLE);
            iv_state.setImageDrawable(Tecla.getInstance().getResources().getDrawable(R.drawable.ic_keyboard_arrow_down));
        }

        tv.setTypeface(null, Typeface.BOLD);
        tv.setText(group.getPort());

        return convertView;

    }




    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final TeclaESwitchesFragment.PortItem child = (TeclaESwitchesFragment.PortItem) getChild(groupPosition, childPosition);
        if (convertView == null) {
            final LayoutInflater infalInflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.widget_port_picker, null);
        }

        final TextView tv = (TextView) convertView.findViewById(R.id.label);
        final TextView title = (TextView) convertView.findViewById(R.id.title);
        final TextView description = (TextView) convertView.findViewById(R.id.description);
        final ImageView configuration = (ImageView) convertView.findViewById(R.id.configuration);

        // The icon is hidden first because a recycled row may still show it for an earlier item;
        // only the block below makes it visible again.
        configuration.setVisibility(View.GONE);
        tv.setText(child.getAction());

        title.setText(child.getButton());
        // The description line is shown only for a non-null, non-empty description, and hidden
        // otherwise.
        if (child.getDescription() != null && !child.getDescription().equals("")){
            description.setVisibility(View.VISIBLE);
            description.setText(child.getDescription());

        } else description.setVisibility(View.GONE);
        // Reads the configured-actions map by keys 0 and 1. With one entry, the flag takes that
        // entry's value. With more entries, the flag is true only when keys 0 and 1 both map to
        // true. For example, {0: true, 1: false} gives false and shows the icon, while {1: true}
        // alone gives true and keeps it hidden. An empty map skips the block, so the icon stays
        // hidden.
        if (child.getConfiguredActions().size() > 0){
            boolean isIftttConfigured = true;
            if (child.getConfiguredActions().size() == 1){
                if (child.getConfiguredActions().containsKey(0)){
                    isIftttConfigured = child.getConfiguredActions().get(0);
                } else if (child.getConfiguredActions().containsKey(1)){
                    isIftttConfigured = child.getConfiguredActions().get(1);
                }
            } else if (child.getConfiguredActions().get(0) &&
                    child.getConfiguredActions().get(1)){
                isIftttConfigured = true;
            } else isIftttConfigured = false;

            if (!isIftttConfigured){
                configuration.setVisibility(View.VISIBLE);
                // The listener captures this row's child, so each rebind installs a new listener
                // for the current item.
                configuration.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        fragment.showConfiguredInfo(child.getSwitchId(), child.getConfiguredActions());

                    }
                });
            }

        }
        // The whole row opens the item's command through the fragment, whatever the icon state.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.showCommand(child);
            }
        });

        return convertView;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public ArrayList<TeclaESwitchesFragment.PortGroup> getGroups() {
        return groups;
    }

    public void setGroups(ArrayList<TeclaESwitchesFragment.PortGroup> groups) {
        this.groups = groups;
    }

}
