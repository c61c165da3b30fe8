/*
 * Shows a searchable dialog that lists button items with their icons, so the user can pick one.
 * onCreateDialog reads the title and subtitle resources and the item list from the arguments,
 * converts each item's target drawable to a bitmap once, and builds the adapter. performSearch
 * then filters the items and bitmaps together by name. The search field is hidden for the number
 * and email choosers.
 */
package com.cyrolor.e.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;

import com.cyrolor.e.R;
import com.cyrolor.e.adapters.ItemListAdapter;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.models.ButtonModel;

import java.util.ArrayList;

/**
 * Fragment to let user choose an intent action
 */

public class ItemPickerFragment extends TeclaDialog {

    public static final String TAG = ItemPickerFragment.class.getSimpleName();
    private ArrayList<ButtonModel> items;
    /**
     * Built once in onCreateDialog, so searches reuse these bitmaps instead of converting the
     * drawables again.
     */
    private ArrayList<Bitmap> images;
    private ItemListAdapter adapter;
    private int titleRes;
    private int subtitleRes;
    private ListView itemsList;

    @Override
    public void show(FragmentManager manager, String fragmentTag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            //add the fragment
            ft.add(this, fragmentTag);
            ft.commitAllowingStateLoss();

        } catch (IllegalStateException ex) {
            Log.d(TAG, "Exception", ex);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        titleRes = getArguments().getInt("ITEM_PICKER_TITLE");
        setTitle(titleRes);

        subtitleRes = getArguments().getInt("ITEM_PICKER_SUBTITLE");
        setSubtitle(subtitleRes);

        // The subtitle resource, not the title, decides whether search is shown.
        setUpSearchVisibility(subtitleRes);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                performSearch(newText);
                return false;
            }
        });

        // Hides the dialog buttons; the list itself is the only content.
        root.findViewById(R.id.buttons).setVisibility(View.GONE);

        FrameLayout content = (FrameLayout) root.findViewById(R.id.content);
        View.inflate(getContext(), R.layout.widget_picker_list, content);

        images = new ArrayList<>();


        // Must be a serializable ArrayList under "ITEM_PICKER_ITEMS". images is built in the same
        // order, so images.get(i) is always the bitmap for items.get(i).
        items = (ArrayList<ButtonModel>) getArguments().getSerializable("ITEM_PICKER_ITEMS");
        for (ButtonModel item : items) {
            images.add(Tecla.drawableToBitmap(item.getTargetDrawable()));

        }

        itemsList = (ListView) root.findViewById(R.id.list);
        itemsList.setClickable(false);
        adapter = new ItemListAdapter(getActivity(), items, null, images);
        itemsList.setAdapter(adapter);

        return builder.create();
    }


    public void performSearch(String text) {

        if (text.length() > 0) {
            ArrayList<ButtonModel> matchingItems = new ArrayList<>();
            ArrayList<Bitmap> bitmaps = new ArrayList<>();

            // Items and images are walked by the same index so the pairs stay aligned: for items
            // A, B, C and a query matching A and C, the adapter gets [A, C] and [imgA, imgC].
            for (int i = 0; i < items.size(); i++) {
                ButtonModel item = items.get(i);
                Bitmap bitmap = images.get(i);

                if (item.getName().toLowerCase().contains(text.toLowerCase())) {
                    matchingItems.add(item);
                    bitmaps.add(bitmap);
                }
            }

            adapter.setItems(matchingItems);
            adapter.setImages(bitmaps);
            adapter.setSearchedText(text);
            adapter.notifyDataSetChanged();

        } else {
            // An empty query restores the original lists and clears the highlight text.
            adapter.setImages(images);
            adapter.setItems(items);
            adapter.setSearchedText(null);
            adapter.notifyDataSetChanged();
        }
    }


    private void setUpSearchVisibility(int title) {

        // The number and email choosers hide search; any other resource shows it.
        switch (title) {

            case R.string.choose_number:
            case R.string.choose_email:
                searchView.setVisibility(View.GONE);
                break;
            default:
                searchView.setVisibility(View.VISIBLE);
                break;
        }
    }

}
