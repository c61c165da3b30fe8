/*
 * Shows ButtonModel items as rows with an optional bitmap icon and a name, highlighting the first
 * case-insensitive match of searchedText in green. Icons come from a parallel images list indexed
 * by the same position as items, except for contact actions, which hide the icon. Tapping a row
 * passes its ButtonModel to MainActivity.onClickItemPicker, so the context must be a MainActivity.
 * getCount reads items directly, so setItems changes the row count without touching ArrayAdapter's
 * own list.
 */
package com.cyrolor.e.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.cyrolor.e.models.ButtonModel;

import java.util.ArrayList;

public class ItemListAdapter extends ArrayAdapter
{
    private Context context;
    private String searchedText;
    /**
     * Must stay index-aligned with images: row i shows items.get(i) together with images.get(i).
     */
    private ArrayList<ButtonModel> items;
    private ArrayList<Bitmap> images;

    public ItemListAdapter(Context context, ArrayList<ButtonModel> items, String searchedText, ArrayList<Bitmap> images)
    {
        super(context, R.layout.widget_list_item, items);
        this.context = context;
        this.items = items;
        this.searchedText = searchedText;
        this.images = images;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call, and convertView is ignored.
        View view = inflater.inflate(R.layout.widget_list_item, null);

        final ButtonModel item = items.get(position);

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView textView = (TextView) view.findViewById(R.id.label);

        String action = item.getAction();
        setUpIcon(icon, action, position);

        if(searchedText == null){
            textView.setText(item.getName());
        }else{    // highlight the first match of the searched text
            Spannable label = new SpannableString(item.getName());

            // Example: name "Volume Up" with search "up" gives index 7, so the span covers 7 to 9.
            if(item.getName().toLowerCase().contains(searchedText.toLowerCase())) {

                int firstCharInLabel = item.getName().toLowerCase().indexOf(searchedText.toLowerCase());

                if (firstCharInLabel >= 0) {
                    int lastCharInLabel = firstCharInLabel + searchedText.length();
                    //highlightBackgroundColor
                    label.setSpan(new BackgroundColorSpan(Color.GREEN), firstCharInLabel, lastCharInLabel, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(label);
                }
            }else{
                // no highlight
                textView.setText(item.getName());
            }
        }

        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The cast throws ClassCastException unless the adapter was built with a
                // MainActivity.
                MainActivity activity = ((MainActivity) context);
                activity.onClickItemPicker(item);
            }
        });

        return view;
    }

    public void setSearchedText(String searchedText) {
        this.searchedText = searchedText;
    }

    public ArrayList<ButtonModel> getItems() {
        return items;
    }

    /**
     * The row count follows this list at once, but the images list must be replaced to match it
     * through setImages.
     */
    public void setItems(ArrayList<ButtonModel> items) {
        this.items = items;
    }

    public void setImages(ArrayList<Bitmap> images) {
        this.images = images;
    }

    /**
     * The message and call contact cases are empty and fall through to the email case, so all
     * three contact actions hide the icon and never read images.
     */
    private void setUpIcon(ImageView icon, String buttonAction, int position){
        // buttonAction must be non-null, since a switch on a null String throws
        // NullPointerException.
        switch (buttonAction){
            case "com.cyrolor.e.receiver.ACTION_MESSAGE_CONTACT": {

            }
            case "com.cyrolor.e.receiver.ACTION_CALL_CONTACT": {

            }
            case "com.cyrolor.e.receiver.ACTION_EMAIL_CONTACT": {
                icon.setVisibility(View.GONE);
                break;
            }
            default:{
                // Other actions need images to hold an entry at this position, or get throws
                // IndexOutOfBoundsException.
                icon.setVisibility(View.VISIBLE);
                icon.setImageBitmap(images.get(position));
            }
        }
    }
}
