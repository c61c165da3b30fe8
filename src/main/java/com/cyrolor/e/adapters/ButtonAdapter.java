/*
 * Binds a list of remote buttons to a RecyclerView, adding one trailing "+" row, and switches each
 * row between three modes: edit, toolbar and plain row. In edit mode, tapping a button records its
 * position in clickedPosition and opens a menu to sort, replace, rename or delete it. In plain row
 * mode, a tap broadcasts the button's intent. The activity later drives sorting and replacement
 * through promoteItem, demoteItem and replaceButton, which act on that same clickedPosition.
 * Button order and names are written back through DbUtil. A font-size preference listener
 * re-renders every row when the size changes.
 */
package com.cyrolor.e.adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.cyrolor.e.R;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.fragments.RemoteTabFragment;
import com.cyrolor.e.helpers.PicassoHelper;
import com.cyrolor.e.models.ButtonModel;
import com.cyrolor.e.models.firebaseModels.IftttEntity;
import com.cyrolor.e.utils.ButtonUtil;
import com.cyrolor.e.utils.DbUtil;
import com.cyrolor.e.utils.Persistence;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public class ButtonAdapter extends RecyclerView.Adapter<ButtonAdapter.ButtonViewHolder>
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * View-type codes returned by getItemViewType: ROW for a stored button and ADD_ROW for the
     * single trailing "+" row.
     */
    private static final int ROW = 0, ADD_ROW = 1;

    /**
     * List shared with the caller; rename, delete, swap and replace change it in place, so the
     * caller sees those edits.
     */
    private ArrayList<ButtonModel> buttonList;

    private MainActivity activity;
    /**
     * Menu labels whose array index must match the case numbers in the matching click switch;
     * adding or reordering an entry shifts every action after it.
     */
    private final CharSequence[] itemsWithSort =
            {"Sort", "Replace", "Rename", "Delete", "Cancel"};
    private final CharSequence[] itemsNoSort =
            {"Replace", "Rename", "Delete", "Cancel"};

    private boolean isDark = false;
    private boolean isEditable = true;
    /**
     * Index of the last tapped button, or -1 when none is selected. The edit menu, toolbar
     * highlighting, swaps, replaceButton and setIftttNotShowDialog all read it.
     */
    private int clickedPosition = -1;
    private int fontSize = Persistence.Values.FONT_SIZE_REGULAR;
    private boolean isToolbarMode = false;
    private boolean isSortMode = false;
    private int mTabNumber = 0;


    /**
     * Registers this adapter as a preference listener, so it stays registered for as long as
     * persistence holds it. The font size is read from persistence, not taken from the fontSize
     * argument.
     */
    public ButtonAdapter(MainActivity activity,
                         ArrayList<ButtonModel> buttonList,
                         boolean isDark, boolean isEditable, int fontSize, int tabNumber) {
        this.activity = activity;
        this.buttonList = buttonList;
        this.isDark = isDark;
        this.isEditable = isEditable;
        this.fontSize = Tecla.persistence.getFontSize();
        mTabNumber = tabNumber;
        Tecla.persistence.registerPreferencesListener(this);

        notifyAdapterDataSetChanged();
    }

    /**
     * Holds either a Button (ROW) or an ImageButton (ADD_ROW). Both are looked up by the same view
     * id, so only the field for the holder's viewType is non-null.
     */
    class ButtonViewHolder extends RecyclerView.ViewHolder {
        int viewType;
        View buttonLayout;
        Button button;
        ImageButton addButton;
        View divider;

        ButtonViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            buttonLayout = itemView;
            divider = itemView.findViewById(R.id.divider);
            if (viewType == ROW) {
                button = (Button) itemView.findViewById(R.id.button);
            } else {
                addButton = (ImageButton) itemView.findViewById(R.id.button);
            }
        }
    }

    @Override
    public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ButtonViewHolder holder;
        View buttonView;
        LayoutInflater inflater = LayoutInflater.from(activity);

        if (viewType == ROW) {
            buttonView = inflater.inflate(R.layout.widget_button_remote, parent, false);
            holder = new ButtonViewHolder(buttonView, ROW);
        } else {
            buttonView = inflater.inflate(R.layout.widget_button_add, parent, false);
            holder = new ButtonViewHolder(buttonView, ADD_ROW);
        }
        return holder;
    }

    /**
     * Binds a button row or the "+" row according to holder.viewType. Because views are recycled,
     * every branch resets visibility, colours and listeners that an earlier binding may have set.
     */
    @Override
    public void onBindViewHolder(ButtonViewHolder holder, final int position) {
        // The listeners below capture this fixed index. They read the list again on click, so
        // after an insert or remove without a rebind, a tap may act on a different model.
        final int pos = position;
        final int buttonMargin = 8;

        if (holder.viewType == ROW) {

            ButtonModel button = buttonList.get(position);
            holder.button.setClickable(true);
            holder.button.setTextSize(fontSize);
            holder.button.setText(button.getName());

            // Sets the button height from the stored row height for the current orientation.
            if (Tecla.isPortrait() && Tecla.ButtonHeight.PORTRAIT != 0) {
                // Subtracts the 8dp margin, converted to pixels, from the stored row height. For
                // example, a height of 200 with density 2.0 gives 200 - 16 = 184 px. When the
                // stored height is 0, the layout height is left as inflated.
                holder.button.getLayoutParams().height = (int) (Tecla.ButtonHeight.PORTRAIT - (buttonMargin * Tecla.Screen.DENSITY));
            } else if (!Tecla.isPortrait() && Tecla.ButtonHeight.LANDSCAPE != 0) {
                holder.button.getLayoutParams().height = (int) (Tecla.ButtonHeight.LANDSCAPE - (buttonMargin * Tecla.Screen.DENSITY));
            }

            // Harmony buttons load their left icon asynchronously from an image; every other
            // action uses the model's own drawables.
            if (!"com.cyrolor.e.receiver.ACTION_HARMONY".equals(button.getAction())) {
                setupIcons(button, holder.button, isEditable);
            } else {
                setupHarmonyIcons(button, holder.button, isEditable);
            }

            if (isEditable) {
                String description =
                        String.format(activity.getString(R.string.edit_button_description), button.getName());
                holder.button.setTextColor(ContextCompat.getColor(activity, R.color.primaryText));
                holder.button.setContentDescription(description);

                // In portrait only the last button hides its divider; in landscape the last two
                // do.
                if (Tecla.isPortrait()) {
                    if (position == buttonList.size() - 1) {
                        holder.divider.setVisibility(View.INVISIBLE); // Last button
                    } else {
                        holder.divider.setVisibility(View.VISIBLE);
                    }
				} else {
					if (position == buttonList.size() - 1 || position == buttonList.size() - 2) {
						holder.divider.setVisibility(View.INVISIBLE);
					} else {
						holder.divider.setVisibility(View.VISIBLE);
					}
				}


                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickedPosition = pos;
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        ButtonModel buttonModel = buttonList.get(pos);

                        String title = "Edit " + buttonModel.getName();
                        builder.setTitle(title);

                        // With a single button there is nothing to sort, so the menu drops "Sort"
                        // and every case number shifts down by one. "Cancel" has no case; choosing
                        // it just closes the list dialog.
                        if (buttonList.size() == 1) {
                            builder.setItems(itemsNoSort,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case 0:
                                                    // True marks a replace. replaceButton later swaps
                                                    // out the model at clickedPosition.
                                                    activity.showCommandPicker(true);
                                                    break;
                                                case 1:
                                                    showRenameDialog(pos);
                                                    break;
                                                case 2:
                                                    showDeleteDialog(pos);
                                                    break;
                                            }
                                        }
                                    });
                        } else {
                            builder.setItems(itemsWithSort,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case 0:
                                                    activity.showSortToolbar(true);
                                                    break;
                                                case 1:
                                                    activity.showCommandPicker(true);
                                                    break;
                                                case 2:
                                                    showRenameDialog(pos);
                                                    break;
                                                case 3:
                                                    showDeleteDialog(pos);
                                                    break;
                                            }
                                        }
                                    });
                        }


                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                });
            } else {

                holder.button.setContentDescription(button.getName());
                if (isDark) {  // Dark Theme
                    // Non-edit rows restyle both the row container and the button for the current
                    // theme, which undoes any edit-mode colours left on a recycled view.
                    holder.buttonLayout.setBackgroundResource(R.drawable.background_button_dark);
                    holder.button.setBackgroundResource(R.drawable.ripple_dark);
                    holder.button.setTextColor(ContextCompat.getColor(activity, R.color.white));
                } else { // Light Theme
                    holder.buttonLayout.setBackgroundResource(R.drawable.background_button_light);
                    holder.button.setBackgroundResource(R.drawable.ripple_light);
                    holder.button.setTextColor(ContextCompat.getColor(activity, R.color.primaryText));
                }
                holder.divider.setVisibility(View.GONE);

                // Toolbar mode shows accent-tinted, non-clickable buttons. In sort mode the
                // selected button gets a border; every other button gets the no-border background.
                if (isToolbarMode) { // Toolbar mode

                    holder.button.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
                    // Index 0 is the left (action) drawable and index 2 the right (target)
                    // drawable, as placed by setupIcons. Either may be missing.
                    if (holder.button.getCompoundDrawables()[0] != null) {
                        holder.button.getCompoundDrawables()[0].setColorFilter(ContextCompat.getColor(
                                activity, R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
                    }

                    // Checks the model's target drawable rather than the view's right slot. That
                    // slot is assumed to hold a drawable whenever the model has one.
                    if (button.getTargetDrawable() != null) {
                        holder.button.getCompoundDrawables()[2].setColorFilter(ContextCompat.getColor(
                                activity, R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
                    }

                    // When this row is selected but sort mode is off, the ripple background set
                    // earlier is kept.
                    if (clickedPosition == position) {
                        if (isSortMode) {
                            if (isDark) {
                                holder.button.setBackgroundResource(R.drawable.background_border_dark);
                            } else {
                                holder.button.setBackgroundResource(R.drawable.background_border_light);
                            }
                        }
                    } else {
                        if (isDark) {
                            holder.button.setBackgroundResource(R.drawable.backgroud_no_border_dark);
                        } else {
                            holder.button.setBackgroundResource(R.drawable.background_no_border_light);
                        }
                    }

                    holder.button.setClickable(false);
                } else {  // We are in row mode
                    // A button with no intent shows an error message instead of broadcasting.
                    holder.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            clickedPosition = pos;
                            ButtonModel button = buttonList.get(pos);
                            Intent intent = button.getIntent();
                            if (intent != null) {
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                            } else {
                                activity.showMessage("Error: no intent");
                            }
                        }
                    });
                }
            }

        } else { // (viewType == ADD_ROW)

            // The "+" row appears only in edit mode and only while the list is under
            // Tecla.PORTRAIT_ROW_COUNT. Otherwise its button or whole layout is set to GONE.
            holder.buttonLayout.setBackgroundResource(R.drawable.background_button_light);
            if (isEditable) {  // Edit mode
                holder.buttonLayout.setVisibility(View.VISIBLE);
                if (buttonList.size() < Tecla.PORTRAIT_ROW_COUNT) {
                    // Sets the button height from the stored row height for the current orientation.
                    if (Tecla.isPortrait() && Tecla.ButtonHeight.PORTRAIT != 0) {
                        holder.addButton.getLayoutParams().height = (int) (Tecla.ButtonHeight.PORTRAIT - (buttonMargin * Tecla.Screen.DENSITY));
                    } else if (!Tecla.isPortrait() && Tecla.ButtonHeight.LANDSCAPE != 0) {
                        holder.addButton.getLayoutParams().height = (int) (Tecla.ButtonHeight.LANDSCAPE - (buttonMargin * Tecla.Screen.DENSITY));
                    }
                    holder.addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // False marks an add rather than a replace of the selected button.
                            activity.showCommandPicker(false);
                        }
                    });
                    holder.addButton.setVisibility(View.VISIBLE);
                } else {  // The row limit is reached, the add button is not displayed
                    holder.addButton.setVisibility(View.GONE);
                }
            } else { // Row Mode
                holder.buttonLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the right-hand target icon right away, then loads the model's image through Picasso and
     * puts it in the left slot. The right slot is re-read from the button when the load finishes,
     * so it survives the update.
     */
    private void setupHarmonyIcons(ButtonModel buttonModel, final Button finalButton, boolean isEditMode) {
        Drawable targetIcon = getTargetIcon(buttonModel);

        final int iconSize = (int) activity.getResources().getDimension(R.dimen.row_icon_size);

        if (targetIcon != null) {
           targetIcon.setBounds(0, 0, iconSize, iconSize);
        }
            // In edit mode the target icon is wrapped in a layer together with the "more" icon.
            finalButton.setCompoundDrawables(null, null, isEditMode ? getTargetIconEditMode(targetIcon) : targetIcon, null);

        PicassoHelper.getInstance().loadImageIntoTarget(buttonModel.getImage(), new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Drawable actionIcon = new BitmapDrawable(Tecla.getInstance().getResources(), bitmap);
                actionIcon.setBounds(0,0, iconSize, iconSize);
                setTintOnIcon(actionIcon);

                Drawable targetIcon = finalButton.getCompoundDrawables()[2];
                // If the view already holds a left drawable when the bitmap arrives, that drawable
                // is kept and the loaded bitmap is dropped.
                Drawable existingActionIcon = finalButton.getCompoundDrawables()[0];

                // Keep an existing action icon if the button already has one
                if (existingActionIcon != null) {
                    actionIcon = existingActionIcon;
                }

                finalButton.setCompoundDrawables(actionIcon, null, targetIcon, null);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        });



    }

    /**
     * Places the action icon on the left and the target icon on the right, each sized to
     * row_icon_size. In edit mode the right icon becomes the combined target-plus-"more" layer.
     * Either icon may be null.
     */
    private void setupIcons(ButtonModel buttonModel, Button button, boolean isEditMode) {
        Drawable actionIcon = getActionIcon(buttonModel);
        Drawable targetIcon = getTargetIcon(buttonModel);

        final int iconSize = (int) activity.getResources().getDimension(R.dimen.row_icon_size);

        if (actionIcon != null) {
            actionIcon.setBounds(0, 0, iconSize, iconSize);
        }

        if (targetIcon != null)  {
            targetIcon.setBounds(0, 0, iconSize, iconSize);
        }

        if (isEditMode) {
            LayerDrawable layerDrawable = getTargetIconEditMode(targetIcon);
            button.setCompoundDrawables(actionIcon, null, layerDrawable, null);
        } else {
            button.setCompoundDrawables(actionIcon, null, targetIcon, null);
        }
    }

    /**
     * Builds the two-layer drawable from widget_two_icons, with the target in layer "first" and
     * the edit icon in "second". mutate() keeps these layer changes from spreading to other users
     * of the same resource's shared state. Bounds follow the layer's intrinsic size, not the
     * single-icon size.
     */
    private LayerDrawable getTargetIconEditMode(Drawable targetIcon) {
        Drawable editIcon = ContextCompat.getDrawable(activity, R.drawable.ic_more_vert_black_24px);
        LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(activity, R.drawable.widget_two_icons).mutate();

        layerDrawable.setDrawableByLayerId(R.id.first, targetIcon);
        layerDrawable.setDrawableByLayerId(R.id.second, editIcon);

        layerDrawable.setBounds(0, 0, layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight());
        return layerDrawable;
    }

    private Drawable getActionIcon(ButtonModel buttonModel) {
        Drawable actionIcon = buttonModel.getActionDrawable();
        if (actionIcon != null) {
            setTintOnIcon(actionIcon);
        }
        return actionIcon;
    }

    /**
     * Icons are white only in the dark theme outside edit mode; edit mode always uses the primary
     * text colour.
     */
    private void setTintOnIcon(Drawable icon) {
        if (isDark && !isEditable) {
            icon.setColorFilter(ContextCompat.getColor(activity, R.color.white), PorterDuff.Mode.SRC_ATOP);
        } else {
            icon.setColorFilter(ContextCompat.getColor(activity, R.color.primaryText), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Action icons are always tinted, but target icons are tinted only when shouldTint allows it
     * for the button's action.
     */
    private Drawable getTargetIcon(ButtonModel buttonModel) {
        Drawable targetIcon = buttonModel.getTargetDrawable();
        if (targetIcon != null) {
            if (shouldTint(buttonModel.getAction())) {
                setTintOnIcon(targetIcon);
            }
        }
        return targetIcon;
    }

    /**
     * Actions listed here keep their drawable's own colours instead of taking the theme tint. The
     * string switch requires a non-null action.
     */
    private boolean shouldTint(String intentAction) {
        boolean shouldTint = true;
        switch (intentAction) {
            case "com.cyrolor.e.receiver.ACTION_LAUNCH_APP":
            case "com.cyrolor.e.receiver.ACTION_CALL_CONTACT":
            case "com.cyrolor.e.receiver.ACTION_MESSAGE_CONTACT":
            case "com.cyrolor.e.receiver.ACTION_EMAIL_CONTACT":
            case "com.cyrolor.e.receiver.ACTION_ALEXA_COMMAND":
            case "com.cyrolor.e.receiver.ACTION_ALEXA_RECORD":
            case "com.cyrolor.e.receiver.ACTION_HARMONY":
                shouldTint = false;
                break;
            default:
                break;
        }
        return shouldTint;
    }

    /**
     * The title uses the position argument, but the positive button removes the model at
     * clickedPosition. Those match when the dialog is opened from the edit menu, which sets
     * clickedPosition first.
     */
    private void showDeleteDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.delete)
                + " '" + buttonList.get(position).getName() + "'?");
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ButtonModel btn = buttonList.get(clickedPosition);
                DbUtil.getInstance().deletePreference(btn);
                buttonList.remove(btn);
                // After a removal, renumbers the remaining buttons from 0 and persists every
                // position, so the stored order stays gap-free.
                updateItems();
                notifyDataSetChanged();
                ((RemoteTabFragment) activity.getRemoteFragment().getRemoteTabFragment()).updateHelperMessages();
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    /**
     * Renames the model in memory and in DbUtil, then redraws every row.
     */
    private void showRenameDialog(final int position) {
        String message = activity.getResources().getString(R.string.rename_new_label);
        Tecla.showEditDialog(activity, null, message, buttonList.get(position).getName(), new Tecla.AlertEditInterface() {
            @Override
            public void onButtonClicked(String newLabel) {
                ButtonModel btn = buttonList.get(position);
                btn.setName(newLabel);
                DbUtil.getInstance().updatePreferenceName(btn.getId(), newLabel);
                notifyAdapterDataSetChanged();
            }
        });
    }

    /**
     * The list length plus one, because the trailing "+" row is always counted even when it is
     * hidden; an empty list still yields 1.
     */
    @Override
    public int getItemCount() {
        // Adding one row for the "+" button.
        return buttonList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last row is for the "+" button.
        return position < buttonList.size() ? ROW : ADD_ROW;
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other preference keys are ignored.
        if(key.equals(Persistence.Keys.PREF_FONT_SIZE)) {
            fontSize = Tecla.persistence.getFontSize();
            notifyAdapterDataSetChanged();
        }
    }

    /**
     * Updates only the model's image name and rebinds that single row, which reloads its icons.
     */
    public void updateButtonIcon(String imageName, int position) {
        ButtonModel currentButton = buttonList.get(position);
        currentButton.setImage(imageName);
        notifyItemChanged(position);
    }

    public void setIsDark(boolean isDark) {
        this.isDark = isDark;
        notifyAdapterDataSetChanged();
    }

    public void setIsEditable(boolean isEditable) {
        this.isEditable = isEditable;
        notifyAdapterDataSetChanged();
    }

    /**
     * Swaps two models and renumbers both in memory only; updateItems is what writes positions to
     * DbUtil. Out-of-range indices make this a no-op, so promoting the first button or demoting
     * the last does nothing.
     */
    private void swapItems(int item1, int item2) {
        if (item1 >= 0 && item1 < buttonList.size() && item2 >= 0 && item2 < buttonList.size()) {
            ButtonModel aux = buttonList.get(item1);

            buttonList.set(item1, buttonList.get(item2));
            buttonList.set(item2, aux);

            buttonList.get(item1).setNumber(item1);
            buttonList.get(item2).setNumber(item2);

            // Swapping the items
            notifyItemMoved(item1, item2);
            // Moves the selection with the item. Example: clickedPosition 3 promoted swaps 3 and
            // 2, so it becomes 3 - (3 - 2) = 2.
            clickedPosition -= item1 - item2;
        }
    }

    public void promoteItem() {
        swapItems(clickedPosition, clickedPosition - 1);
    }

    public void demoteItem() {
        swapItems(clickedPosition, clickedPosition + 1);
    }

    /**
     * Sets each model's number to its list index and saves every position, for example after a
     * delete or a finished sort.
     */
    public void updateItems() {
        for (int i = 0; i < buttonList.size(); i++) {
            ButtonModel btn = buttonList.get(i);
            btn.setNumber(i);
            DbUtil.getInstance().updatePreferencePosition(btn.getId(), btn.getNumber());
        }
    }

    public void setToolbarMode(boolean isToolbarMode, boolean isSortMode) {
        this.isToolbarMode = isToolbarMode;
        this.isSortMode = isSortMode;
        notifyAdapterDataSetChanged();
    }

    public void resetClickedPosition() {
        clickedPosition = -1;
    }

    /**
     * Requires clickedPosition to point at a list entry, since -1 would make get throw. The view
     * is not notified here.
     */
    public void replaceButton(ButtonModel newButton) {
        ButtonModel oldButton = buttonList.get(clickedPosition);

        ButtonUtil.replaceButtons(oldButton, newButton);
        buttonList.set(clickedPosition, newButton);
    }

    /**
     * Turns off the IFTTT confirmation for the selected button on both its intent and its stored
     * entity. The button's command data is cast to IftttEntity, so this applies only to IFTTT
     * buttons.
     */
    public void setIftttNotShowDialog() {
        ButtonModel buttonModel = buttonList.get(clickedPosition);

        Intent btnIntent = buttonModel.getIntent();
        btnIntent.putExtra("com.cyrolor.e.receiver.EXTRA_IFTTT_SHOW_DIALOG", false);
        buttonModel.setIntent(btnIntent);

        IftttEntity iftttEntity = (IftttEntity) buttonModel.getCommandDataValue();
        iftttEntity.setShowAgain(false);
        DbUtil.getInstance().saveIftttEntity(iftttEntity);
    }

    public void notifyAdapterDataSetChanged() {
        notifyDataSetChanged();
    }
}
