/*
 * Shows a non-cancellable dialog listing the devices passed under "deviceModels" as radio buttons.
 * Each button is labelled with the model and a dd/MM/yyyy date, and a "no import" option comes
 * first. Typing in the title bar search filters the list by model name, highlights the matched
 * text and rebuilds the radio group. The OK button stays disabled until a radio button is checked;
 * pressing it then calls LoginActions, either cancel for the no-import option or importData for
 * the chosen device. The full list lives in devices and the filtered list in searchedDevices, and
 * radio ids map to indexes in the latter, so the two are rebuilt together.
 */
package com.cyrolor.e.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.models.firebaseModels.DeviceModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DevicesDialogFragment extends DialogFragment{

    public static final String TAG = DevicesDialogFragment.class.getSimpleName();
    /**
     * The no-import option uses id 1000; device entries use BUTTON_ID plus their index in
     * searchedDevices, so 1001 is the first listed device.
     */
    public static final int BUTTON_ID_DEFAULT = 1000;
    public static final int BUTTON_ID = 1001;

    private ArrayList<DeviceModel> devices;
    private RadioGroup rgp;
    private ArrayList<DeviceModel> searchedDevices;
    private Button buttonImport;
    /**
     * Must be set through setLoginActions before the OK button is pressed, because the click
     * handler calls it without a null check.
     */
    private LoginActions loginActions;

    public static DevicesDialogFragment newInstance(ArrayList<DeviceModel> deviceModels) {
        DevicesDialogFragment dialogFragment = new DevicesDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceModels", deviceModels);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    public void setLoginActions(final LoginActions loginActions) {
        this.loginActions = loginActions;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its device lists and callback, across configuration changes
        // such as rotation.
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside touches cannot close the dialog; the user must confirm a
        // choice.
        setCancelable(false);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_wizard, null);
        builder.setView(root);
        LinearLayout title = root.findViewById(R.id.titlebar);
        ((TextView)title.findViewById(R.id.title)).setText(getString(R.string.import_data_title));
        ImageButton btnBack = title.findViewById(R.id.back);
        btnBack.setVisibility(View.INVISIBLE);
        ImageButton btnCancel = title.findViewById(R.id.cancel);
        btnCancel.setVisibility(View.INVISIBLE);
        FrameLayout content = root.findViewById(R.id.content);
        View.inflate(getContext(), R.layout.devices_dialog_layout, content);
        final TextView dialog_prompt = root.findViewById(R.id.dialog_prompt);
        dialog_prompt.setText(R.string.import_data_choose_device);
        // The unchecked cast is needed because getSerializable returns a plain Serializable; the
        // argument must be an ArrayList of DeviceModel.
        devices = (ArrayList<DeviceModel>) getArguments().getSerializable("deviceModels");
        rgp = root.findViewById(R.id.radio_group);
        // Starts with the full list and an empty query, which lists every device.
        setSearchedDevices(devices);
        setRadioButtons("");
        buttonImport = root.findViewById(R.id.top).findViewById(R.id.button);
        // Stays disabled until onCheckedChanged reports a selection.
        enableButton(false);
        rgp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, @IdRes final int checkedId) {
                enableButton(true);
            }
        });
        buttonImport.setText(R.string.ok_string);
        buttonImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                int id = rgp.getCheckedRadioButtonId();
                // -1 is the value RadioGroup returns when no button is checked.
                if(id == -1){
                    Tecla.showMessage(R.string.import_data_selection_error);
                    return;
                } else {
                    if(id == BUTTON_ID_DEFAULT){
                        Tecla.getInstance().showWait(R.string.please_wait);
                        loginActions.cancel();
                    } else {
                        // Turns the radio id back into a list index, e.g. id 1003 gives index 2.
                        // This relies on searchedDevices still being the list the buttons were
                        // built from, which performSearch keeps by rebuilding the buttons after
                        // every filter change.
                        id = id - BUTTON_ID;
                        DeviceModel selectedDevice = searchedDevices.get(id);
                        loginActions.importData(selectedDevice, false);
                    }
                }
            }
        });
        root.findViewById(R.id.bottom).setVisibility(View.GONE);

        SearchView searchView = (SearchView) root.findViewById(R.id.titlebar).findViewById(R.id.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                performSearch(newText);
                return false;
            }
        });

        return builder.create();
    }

    /**
     * Dims the OK button with gray colours when disabled and brightens it when enabled; the
     * enabled and clickable flags always move together.
     */
    private void enableButton(final boolean enable){
        if(enable == false) {
            buttonImport.setTextColor(ContextCompat.getColor(getActivity(), R.color.semi_white));
            buttonImport.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.round_unpressed_gray));
        } else {
            buttonImport.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            buttonImport.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.round_pressed_gray));
        }
        buttonImport.setEnabled(enable);
        buttonImport.setClickable(enable);
    }

    public interface LoginActions {

        /**
         * importData receives the chosen device; this dialog always passes false for the cancel
         * flag.
         */
        void importData(DeviceModel deviceModel, boolean cancel);

        void cancel();
    }

    /**
     * Matches case-insensitively on the model name; an empty query restores the full list. For
     * example, "pix" keeps a model "Pixel 3" and drops "Galaxy". The button is disabled afterwards
     * because the old radio buttons are removed and a fresh choice is needed.
     */
    public void performSearch(String string) {
        if(string.length() > 0) {
            ArrayList<DeviceModel> searched = new ArrayList<>();
            for (DeviceModel deviceModel : devices) {
                if (deviceModel.getModel().toLowerCase().contains(string.toLowerCase())) {
                    searched.add(deviceModel);
                }
            }

            setSearchedDevices(searched);
        } else {
            setSearchedDevices(devices);
        }
        setRadioButtons(string);
        enableButton(false);
    }

    private void setSearchedDevices(ArrayList<DeviceModel> devices) {
        searchedDevices = devices;
    }

    /**
     * Returns the magnitude of a stored timestamp, e.g. -1500 becomes 1500. Long.MIN_VALUE has no
     * positive counterpart in a long, so negating it returns it unchanged.
     */
    private long abs(long timestamp) {
        if(timestamp < 0) {
            return -timestamp;
        }
        return timestamp;
    }

    public void setRadioButtons(String searchedText) {
        // Every call rebuilds the group from scratch, so ids are reassigned from BUTTON_ID in list
        // order.
        rgp.removeAllViews();
        RadioButton rbn = new RadioButton(getActivity());
        rbn.setId(BUTTON_ID_DEFAULT);
        rbn.setText(R.string.import_data_no_import);
        rgp.addView(rbn);
        for (int i = 0; i < searchedDevices.size(); i++) {
            DeviceModel deviceModel = searchedDevices.get(i);
            long val = abs(deviceModel.getTimestamp());
            Date date = new Date(val);
            // SimpleDateFormat uses the device's default time zone and locale, so the shown date
            // follows the device settings.
            SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yyyy");
            String dateText = df2.format(date);

            RadioButton rb = new RadioButton(getActivity());
            rb.setId(BUTTON_ID + i);

            if(searchedText == null) {
                rb.setText(deviceModel.getModel() + " (" + dateText + ")");
            } else {
                Spannable label = new SpannableString(deviceModel.getModel() + " (" + dateText + ")");
                if(deviceModel.getModel().toLowerCase().contains(searchedText.toLowerCase())) {
                    // The span offsets are found in the model name, which opens the label, so they
                    // line up with the label text: for "Pixel 3" and the query "xel" the span
                    // covers offsets 2 to 5.
                    int firstCharInLabel = deviceModel.getModel().toLowerCase().indexOf(searchedText.toLowerCase());
                    if(firstCharInLabel >= 0) {
                        int lastCharInLabel = firstCharInLabel + searchedText.length();
                        // Set highlight span
                        label.setSpan(new BackgroundColorSpan(Color.GREEN), firstCharInLabel, lastCharInLabel, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        rb.setText(label);
                    } else {
                        rb.setText(deviceModel.getModel() + " (" + dateText + ")");
                    }
                } else {
                    rb.setText(deviceModel.getModel() + " (" + dateText + ")");
                }
            }
            rgp.addView(rb);
        }
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message stops the dialog's teardown from
        // dismissing this fragment, so it survives a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

}
