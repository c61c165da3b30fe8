/*
 * Shows contacts as rows with a picture and the full name, highlighting the part of the name that
 * matches a search text. Tapping a row hands its contact back to the hosting activity. addAll
 * refreshes the list's contents, and setItems and setSearchedText change what getView reads.
 */
package com.cyrolor.e.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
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
import com.cyrolor.e.helpers.BitmapHelper;
import com.cyrolor.e.models.ContactModel;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Displays the contacts in the phone in a List
 */
public class ChooseContactAdapter extends ArrayAdapter<ContactModel> {

    private ArrayList<ContactModel> contacts;
    private Context context;
    private String searchedText;

    public ChooseContactAdapter(Context context, ArrayList<ContactModel> contacts) {
        super(context, R.layout.choose_element, contacts);
        this.context = context;
        this.contacts = contacts;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call; convertView is not reused.
        View view = LayoutInflater.from(context).inflate(R.layout.widget_list_item, null);
        final ContactModel item = contacts.get(position);

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView textView = (TextView) view.findViewById(R.id.label);

        icon.setImageDrawable(new BitmapHelper(context).getDrawable(item.getPictureName()));

        // Full name is first name, a space, then last name.
        String name = String.format("%1$s%2$s%3$s", item.getFirstName(),
                " ", item.getLastName());

        if (searchedText == null) { //No searching
            textView.setText(name);
        } else {  // There is searching of names
            Spannable label = new SpannableString(name);

            // Matching ignores case and highlights only the first match. Example: name "Ana Lopez"
            // with search "LO" matches at index 4, so the span covers 4 to 6.
            if (name.toLowerCase().contains(searchedText.toLowerCase())) {
                int firstCharInLabel = name.toLowerCase().indexOf(searchedText.toLowerCase());
                if (firstCharInLabel >= 0) {
                    int lastCharInLabel = firstCharInLabel + searchedText.length();

                    label.setSpan(new BackgroundColorSpan(Color.GREEN), firstCharInLabel, lastCharInLabel,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(label);
                }
            } else {
                textView.setText(name);
            }
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requires the adapter's context to be a MainActivity; any other context makes
                // this cast throw.
                MainActivity activity = (MainActivity) context;
                activity.onClickChoosePicker(item);
            }
        });

        return view;
    }

    /**
     * Unless setItems has swapped it, contacts is the same list passed to the superclass. In that
     * case super.addAll appends to it and the clear then leaves only the new collection. The list
     * view is told of the change only once it is done.
     */
    @Override
    public void addAll(@NonNull Collection<? extends ContactModel> collection) {
        setNotifyOnChange(false);
        super.addAll(collection);
        contacts.clear();
        contacts.addAll(collection);
        notifyDataSetChanged();
    }

    /**
     * Replaces only the list that getView reads, not the superclass's list. getCount still
     * reflects the old contents, and no refresh is triggered.
     */
    public void setItems(ArrayList<ContactModel> items) {
        this.contacts = items;
    }

    /**
     * Takes effect on the next redraw; null turns highlighting off.
     */
    public void setSearchedText(String searchedText) {
        this.searchedText = searchedText;
    }
}
