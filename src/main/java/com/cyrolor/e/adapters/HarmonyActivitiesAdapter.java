/*
 * Lists activity entities as rows with an image loaded from a URL and a name, highlighting the
 * first case-insensitive match of searchedText in green. Tapping a row hands its entity to
 * MainActivity.showHarmonyActions, so the context given to the constructor must be a MainActivity.
 * getView reads rows from the adapter's own activityEntities reference, while the row count comes
 * from ArrayAdapter's list. addAll keeps the two in step while they are the same list.
 */
package com.cyrolor.e.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.helpers.PicassoHelper;
import com.cyrolor.e.models.firebaseModels.HarmonyActivityEntity;

import java.util.ArrayList;
import java.util.Collection;

public class HarmonyActivitiesAdapter extends ArrayAdapter<HarmonyActivityEntity>
{
    private Context context;
    /**
     * Starts null, so nothing is highlighted until setSearchedText is called before the list
     * redraws.
     */
    private String searchedText;
    private ArrayList<HarmonyActivityEntity> activityEntities;
    public HarmonyActivitiesAdapter(Context context, ArrayList<HarmonyActivityEntity> activityEntities)
    {
        super(context, R.layout.choose_element, activityEntities);
        this.context = context;
        this.activityEntities = activityEntities;
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {

        // A fresh row is inflated on every call, so convertView is never reused.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.widget_list_item, null);
        final HarmonyActivityEntity item = activityEntities.get(position);

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView textView = (TextView) view.findViewById(R.id.label);

        // The icon is filled from the entity's image URL through the shared PicassoHelper.
        PicassoHelper.getInstance().loadImage(item.getImageUrl(), icon);

        String name = item.getName();

        if(searchedText == null){
            textView.setText(name);
        }else{    // highlight the first match of the searched text
            Spannable label = new SpannableString(name);

            if(name.toLowerCase().contains(searchedText.toLowerCase())) {

                // Example: name "Watch TV" with search "tv" gives index 6, so green covers 6 to 8.
                int firstCharInLabel = name.toLowerCase().indexOf(searchedText.toLowerCase());

                if (firstCharInLabel >= 0) {
                    int lastCharInLabel = firstCharInLabel + searchedText.length();
                    //highlightBackgroundColor
                    label.setSpan(new BackgroundColorSpan(Color.GREEN), firstCharInLabel, lastCharInLabel, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(label);
                }
            }else{
                // no highlight
                textView.setText(name);
            }
        }

        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                //launch harmony actions
                MainActivity activity = ((MainActivity) context);
                activity.showHarmonyActions(item);
            }
        });

        return view;
    }

    @Override
    public void addAll(@NonNull Collection<? extends HarmonyActivityEntity> collection) {
        // While activityEntities is still the list passed to the constructor, ArrayAdapter holds
        // that same list. The append, clear and re-add then leave it holding only the new
        // collection, and the list view is told of the change only once it is done.
        setNotifyOnChange(false);
        super.addAll(collection);
        this.activityEntities.clear();
        this.activityEntities.addAll(collection);
        notifyDataSetChanged();
    }

    /**
     * Changes only the list getView reads from, not the one ArrayAdapter counts, so both must hold
     * the same number of entries before a redraw.
     */
    public void setItems(ArrayList<HarmonyActivityEntity> activityEntities) {
        this.activityEntities = activityEntities;
    }

    public void setSearchedText(String searchedText) {
        this.searchedText = searchedText;
    }
}
