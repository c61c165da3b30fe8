/*
 * Shows the emails a device is shared with, followed by one input row for adding a new email. The
 * last position of sharedDevices is always rendered as the input row, whatever element sits there,
 * so getItemViewType, onBindViewHolder and addItem all treat position size - 1 specially, and the
 * list must never be empty. Pressing Done in the input row passes the typed text to the add
 * listener and clears the field. Tapping a row's cancel icon passes that SharedDevice to the
 * action listener. The adapter changes the list itself only in addItem and removeItem.
 */
package com.cyrolor.e.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.models.firebaseModels.SharedDevice;

import java.util.List;

public class ObserversRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * View types returned by getItemViewType: ROW for shared emails, INSERT for the final input
     * row.
     */
    private static final int ROW = 0;
    private static final int INSERT = 1;

    /**
     * Held by reference from the caller; its last element occupies the input row's position, so it
     * must hold at least one element.
     */
    private List<SharedDevice> sharedDevices;
    private OnActionClickListener actionClickListener;
    private OnObserverAddListener observerAddListener;
    private Context context;

    public ObserversRecyclerAdapter(Context context, List<SharedDevice> sharedDevices)
    {
        this.sharedDevices = sharedDevices;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder holder;

        // Any type other than ROW gets the input-row layout.
        if(viewType == ROW)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_observer_email, parent, false);
            holder = new RowViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_add_observer, parent, false);
            holder = new AddEmailViewHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {

        // Uses the same test as getItemViewType, so the cast matches the holder created for this
        // position.
        if(position == sharedDevices.size() - 1)
        {
            final AddEmailViewHolder h = (AddEmailViewHolder) holder;

            h.emailView.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
                {
                    // Only the Done action adds an email; other editor actions return false so
                    // their default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        // observerAddListener must be set before the user presses Done; the text
                        // is passed on as typed, and then the field is emptied.
                        observerAddListener.onAdd(h.emailView.getText().toString());
                        h.emailView.setText("");
                        return true;
                    }

                    return false;
                }
            });

            // Focus moves to the input field each time this row is bound.
            h.emailView.requestFocus();
        }
        else
        {
            final SharedDevice sharedDevice = sharedDevices.get(position);
            // The email is put into a localized format string so the cancel icon gets a spoken
            // description.
            String description = String.format(context.getResources().getString(R.string.observer_remove_description), sharedDevice.getMailShared());

            RowViewHolder h = (RowViewHolder) holder;
            h.emailView.setText(sharedDevice.getMailShared());
            h.actionIcon.setContentDescription(description);
            h.actionIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // actionClickListener must be set before any cancel icon is tapped.
                    actionClickListener.onClick(sharedDevice);
                }
            });

        }
    }

    @Override
    public int getItemViewType(int position)
    {
        return position == sharedDevices.size() - 1 ? INSERT : ROW;
    }

    @Override
    public int getItemCount()
    {
        // Includes the input row, because it is the list's last element.
        return sharedDevices.size();
    }

    public void addItem(SharedDevice device)
    {
        // the last item is the insert row, so new devices go just before it
        sharedDevices.add(sharedDevices.size() - 1, device);
        // Example: [a, x] of size 2 gets the device at index 1 and becomes [a, d, x] of size 3, so
        // size - 2 = 1 is the inserted position; with an empty list the add at -1 throws
        // IndexOutOfBoundsException.
        notifyItemInserted(sharedDevices.size() - 2);
    }

    public void removeItem(SharedDevice device)
    {
        // The position is read before removal so the notification names where the item was; if the
        // device is absent, remove returns false and nothing is notified. Both lookups match by
        // equals.
        int pos = sharedDevices.indexOf(device);
        boolean success = sharedDevices.remove(device);

        if(success)
            notifyItemRemoved(pos);
    }


    /**
     * Holds one shared-email row, whose profile icon and accent-tinted cancel icon are set up once
     * here.
     */
    private class RowViewHolder extends RecyclerView.ViewHolder
    {

        private TextView emailView;
        private ImageView actionIcon;

        RowViewHolder(View itemView)
        {
            super(itemView);

            itemView.setClickable(false);

            emailView   = (TextView) itemView.findViewById(R.id.text);
            emailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

            // The icon_padding dimension is cast to whole pixels, dropping any fraction.
            int dim = (int) context.getResources().getDimension(R.dimen.icon_padding);

            actionIcon = (ImageView) itemView.findViewById(R.id.action);
            actionIcon.setPadding(dim, dim, dim, dim);
            actionIcon.setImageResource(R.drawable.ic_cancel);

            ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
            icon.setImageResource(R.drawable.ic_profile);

            actionIcon.setColorFilter(context.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }
    }



    /**
     * Holds the input row and reshapes a shared text layout into a single-line email field.
     */
    private class AddEmailViewHolder extends RecyclerView.ViewHolder
    {

        private EditText emailView;

        AddEmailViewHolder(View itemView)
        {
            super(itemView);

            itemView.setClickable(false);

            LinearLayout mainLayout = (LinearLayout) itemView.findViewById(R.id.text);
            mainLayout.setPadding(0,0,0,0);
            // The field's height is fixed to the icon_size dimension while it fills the row's
            // width.
            int height = (int) context.getResources().getDimension(R.dimen.icon_size);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);

            emailView   = (EditText) mainLayout.findViewById(R.id.edit);
            emailView.setHint(R.string.email_share_hint);
            emailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            emailView.setLayoutParams(layoutParams);
            // Done as the IME action is what the editor listener in onBindViewHolder waits for,
            // and single-line keeps Enter from adding a newline.
            emailView.setImeOptions(EditorInfo.IME_ACTION_DONE);
            emailView.setSingleLine();

            ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
            icon.setImageResource(R.drawable.ic_add_profile);

            // Hides the layout's label, divider and helper views so only the field and the icon
            // remain.
            mainLayout.findViewById(R.id.label).setVisibility(View.GONE);
            mainLayout.findViewById(R.id.divider).setVisibility(View.GONE);
            mainLayout.findViewById(R.id.helper).setVisibility(View.GONE);


        }
    }


    public interface OnActionClickListener
    {
        void onClick(SharedDevice device);
    }

    public void setActionClickListener(OnActionClickListener actionClickListener) {
        this.actionClickListener = actionClickListener;
    }

    public void setObserverAddListener(OnObserverAddListener observerAddListener) {
        this.observerAddListener = observerAddListener;
    }

    public interface OnObserverAddListener
    {
        void onAdd(String email);
    }

}
