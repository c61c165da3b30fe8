/*
 * Feeds an expandable list with command groups as headers and their commands as rows, reading both
 * from the groups list on every call. When searchedText is non-null, the first case-insensitive
 * match in each header or row label gets a green background. Tapping a row switches on the
 * command's action string. Contact actions send a local broadcast that asks for contacts, the
 * app-launch action starts an application-loading task, five device actions open a summary in
 * MainActivity, and any other action only shows a message. setGroups and setSearchedText swap the
 * data without notifying the list, so the caller must do that.
 */
package com.cyrolor.e.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.asynctasks.full.LoadApplications;
import com.cyrolor.e.models.ButtonModel;
import com.cyrolor.e.models.CommandGroup;
import com.cyrolor.e.models.CommandItem;
import com.cyrolor.e.receivers.RemoteReceiver;

import java.util.ArrayList;

public class CommandsListAdapter extends BaseExpandableListAdapter
{
    /**
     * Null means no search is active, and labels are shown without highlighting.
     */
    String searchedText;
    private MainActivity activity;
    /**
     * Held by reference from the constructor, not copied; every getter indexes straight into it by
     * position.
     */
    private ArrayList<CommandGroup> groups;


    public CommandsListAdapter(MainActivity activity, ArrayList<CommandGroup> groups, String searchedText)
    {
        this.activity = activity;
        this.groups = groups;
        this.searchedText = searchedText;
    }

    @Override
    public int getGroupCount()
    {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        int size = 0;

        // With no groups the count stays 0 instead of indexing into an empty list; otherwise
        // groupPosition must be a valid index.
        if(getGroupCount() > 0) {
            ArrayList<CommandItem> chList = groups.get(groupPosition).getCommands();
            size = chList.size();
        }
        return size;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        ArrayList<CommandItem> chList = groups.get(groupPosition).getCommands();
        return chList.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        // Group ids are simply the positions.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Child ids are the child position alone, so children in different groups share ids such
        // as 0 and 1.
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        final CommandGroup group = (CommandGroup) getGroup(groupPosition);

        // A recycled header view is reused when the list supplies one; only otherwise is a fresh
        // one inflated, without a parent.
        if (convertView == null)
        {
            LayoutInflater inf = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.widget_command_category, null);
        }

        TextView tv = (TextView) convertView.findViewById(R.id.command_group_label);
        if (searchedText == null) {
            tv.setText(group.getLabel());
        }else{
            // highlight the first match of the searched text
            Spannable label = new SpannableString(group.getLabel());

            if(group.getLabel().toLowerCase().contains(searchedText.toLowerCase())) {

                // Example: label "Call Contact" with search "con" gives index 5, so the span
                // covers 5 to 8, the "Con" of Contact; only this first match is marked.
                int firstCharInLabel = group.getLabel().toLowerCase().indexOf(searchedText.toLowerCase());

                // This holds here because contains already succeeded, so the highlighted label is
                // set; the check only guards against indexOf returning -1.
                if (firstCharInLabel >= 0) {
                    int lastCharInLabel = firstCharInLabel + searchedText.length();
                    //highlightBackgroundColor
                    label.setSpan(new BackgroundColorSpan(Color.GREEN), firstCharInLabel, lastCharInLabel, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv.setText(label);
                }
            }else{
                // no highlight
                tv.setText(group.getLabel());
            }
        }



        ImageView iv_state = (ImageView) convertView.findViewById(R.id.command_group_view_state);

        // The arrow follows the expansion state passed in and points up when the group is open;
        // drawables come from the app-wide Tecla instance, not the activity.
        if(isExpanded)
            iv_state.setImageDrawable(Tecla.getInstance().getResources().getDrawable(R.drawable.ic_keyboard_arrow_up));
        else
            iv_state.setImageDrawable(Tecla.getInstance().getResources().getDrawable(R.drawable.ic_keyboard_arrow_down));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent)
    {

        final CommandItem child = (CommandItem) getChild(groupPosition, childPosition);

        // As with headers, a recycled row view is reused, and a new one is inflated only when none
        // is given.
        if (convertView == null)
        {
            LayoutInflater inf = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.widget_list_item, null);
        }

        TextView tv = (TextView) convertView.findViewById(R.id.label);

        if (searchedText == null) {
            tv.setText(child.getLabel());
        }else{
            // highlight the first match of the searched text
            Spannable label = new SpannableString(child.getLabel());

            // Same first-match highlight as the group headers, applied to the command's label.
            if(child.getLabel().toLowerCase().contains(searchedText.toLowerCase())) {

                int firstCharInLabel = child.getLabel().toLowerCase().indexOf(searchedText.toLowerCase());

                if (firstCharInLabel >= 0) {
                    int lastCharInLabel = firstCharInLabel + searchedText.length();
                    //highlightBackgroundColor
                    label.setSpan(new BackgroundColorSpan(Color.GREEN), firstCharInLabel, lastCharInLabel, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv.setText(label);
                }
            }else{
                // no highlight
                tv.setText(child.getLabel());
            }
        }

        ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
        iv.setImageDrawable(child.getIcon());

        // A new listener is attached on every bind and replaces the one from the view's earlier
        // row, so a reused view acts on its current child.
        convertView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String action = child.getAction();

                // The action must be non-null, since a switch on a null String throws
                // NullPointerException.
                switch (action)
                {
                    case "com.cyrolor.e.receiver.ACTION_EMAIL_CONTACT" :{
                        // The broadcast action and operation extra use the "com.cyrolor.com.main"
                        // prefix, not the "com.cyrolor.e.receiver" prefix of the case labels;
                        // they must match what the contacts receiver listens for. The local
                        // broadcast stays inside this app.
                        Intent intent = new Intent("com.cyrolor.com.main.ACTION_GET_CONTACTS");
                        intent.putExtra("com.cyrolor.com.EXTRA_OPERATION", "com.cyrolor.com.main.ACTION_EMAIL_CONTACT");
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        break;
                    }
                    case "com.cyrolor.e.receiver.ACTION_MESSAGE_CONTACT" :{
                        Intent intent = new Intent("com.cyrolor.com.main.ACTION_GET_CONTACTS");
                        intent.putExtra("com.cyrolor.com.EXTRA_OPERATION", "com.cyrolor.com.main.ACTION_MESSAGE_CONTACT");
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        break;
                    }
                    case "com.cyrolor.e.receiver.ACTION_CALL_CONTACT" :{
                        Intent intent = new Intent("com.cyrolor.com.main.ACTION_GET_CONTACTS");
                        intent.putExtra("com.cyrolor.com.EXTRA_OPERATION", "com.cyrolor.com.main.ACTION_CALL_CONTACT");
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        break;
                    }
                    case "com.cyrolor.e.receiver.ACTION_LAUNCH_APP" :{
                        // Runs the application-loading task, built with the activity.
                        new LoadApplications(activity).execute();
                        break;
                    }
                    case "com.cyrolor.e.receiver.ACTION_VOLUME_UP" :
                    case "com.cyrolor.e.receiver.ACTION_VOLUME_DOWN" :
                    case "com.cyrolor.e.receiver.ACTION_RECENT_APPS" :
                    case "com.cyrolor.e.receiver.ACTION_NOTIFICATIONS" :
                    case "com.cyrolor.e.receiver.ACTION_SETTINGS" :{
                        // These five actions share one path: RemoteReceiver maps the action to an
                        // intent and a display name, which become a ButtonModel passed to
                        // showSummary.
                        ButtonModel btn = new ButtonModel(RemoteReceiver.getIntent(action));
                        btn.setName(RemoteReceiver.getLabel(action));
                        activity.showSummary(btn);
                        break;
                    }
                    default :
                    {
                        // Any other action only shows a message that names the command's label in
                        // lowercase.
                        activity.showMessage("TODO: Trigger " + child.getLabel().toLowerCase() + " configuration flow");
                    }
                }
            }
        });

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }


    public ArrayList<CommandGroup> getGroups() {
        return groups;
    }

    /**
     * Replaces the list reference only; the caller must call notifyDataSetChanged for the list to
     * redraw.
     */
    public void setGroups(ArrayList<CommandGroup> groups) {
        this.groups = groups;
    }

    public String getSearchedText() {
        return searchedText;
    }

    /**
     * Takes effect on the next getGroupView or getChildView call; null turns highlighting off.
     */
    public void setSearchedText(String searchedText) {
        this.searchedText = searchedText;
    }

}
