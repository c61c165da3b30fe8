/*
 * Renders a mixed list of MonitorSectionOrRow entries in a RecyclerView as section titles, device
 * rows and empty-state messages. getItemViewType picks one of three view types, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills it from the same entry. Device rows
 * show the shared device's name and an icon chosen by its Bluetooth bond state. A tap on a row is
 * passed to the listener set through setOnItemClickListener. Every entry also stores its
 * showDivider flag on its item view under the recycler_divider tag key.
 */
package com.cyrolor.e.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.models.MonitorDevice;
import com.cyrolor.e.models.MonitorSectionOrRow;

import java.util.List;

public class TeclaERecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType. Sections and empty rows both use
     * TextViewHolder; only device rows use RowViewHolder.
     */
    private static final int SECTION = 0;
    private static final int ROW = 1;
    private static final int EMPTY_ROW = 2;

    private List<MonitorSectionOrRow> mData;
    private Context context;
    private OnItemClickListener onItemClickListener;

    public TeclaERecyclerAdapter(Context context, List<MonitorSectionOrRow> data) {

        mData = data;
        this.context = context;

    }

    /**
     * Receives the MonitorDevice of a tapped device row.
     */
    public interface OnItemClickListener {
        void onItemClick(MonitorDevice shareDevice);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder holder;
        if (viewType == ROW) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.widget_list_item_tecla, parent, false);
            holder = new RowViewHolder(v);
        } else if(viewType == SECTION){
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.widget_title, parent, false);
            holder = new TextViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.widget_message, parent, false);
            // Empty-message views are styled once, when created: centred text at 16sp, with the
            // empty_message_padding dimension on the left and right only. Rebinding therefore
            // changes only the text.
            final int padding = (int) context.getResources().getDimension(R.dimen.empty_message_padding);
            TextView text = (TextView) v.findViewById(R.id.text);
            text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            text.setPadding(padding, 0, padding, 0);
            holder = new TextViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final MonitorSectionOrRow item = mData.get(position);
        // The branches test isRow, then isSection, and treat the rest as empty messages. The casts
        // hold only when getItemViewType gave this entry the matching view type.
        if (item.isRow()) {
            final RowViewHolder h = (RowViewHolder) holder;
            h.nameView.setText(item.getRow().getSharedDevice().getName());

            h.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is read at click time, so it must be set before the first tap.
                    onItemClickListener.onItemClick(item.getRow());
                }
            });


            // A device counts as bonded only when it has a BluetoothDevice whose bond state is
            // BOND_BONDED. A missing device, or any other state, gets the plain icon.
            if (item.getRow().getSharedDevice().getBluetoothDevice() != null && item.getRow().getSharedDevice().getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED){
                h.deviceView.setImageResource(R.drawable.ic_teclae_logo);
            } else {
                h.deviceView.setImageResource(R.drawable.ic_teclae);
            }
            h.itemView.setTag(R.id.recycler_divider, item.showDivider());
        } else if (item.isSection()) {
            final TextViewHolder h = (TextViewHolder) holder;
            h.nameView.setText(item.getSection());
            h.itemView.setTag(R.id.recycler_divider, item.showDivider());
        } else {
            final TextViewHolder h = (TextViewHolder) holder;
            h.nameView.setText(item.getEmptyMessage());
            h.itemView.setTag(R.id.recycler_divider, item.showDivider());
        }
    }

    @Override
    public int getItemViewType(int position) {
        MonitorSectionOrRow data = mData.get(position);
        // isEmptyRow is tested first, then isRow. Anything that is neither becomes SECTION.
        return data.isEmptyRow() ? EMPTY_ROW : data.isRow() ? ROW : SECTION;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    private class TextViewHolder extends RecyclerView.ViewHolder{

        private TextView nameView;

        TextViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.text);
        }
    }

    /**
     * Caches the row layout's views so that binding does not look them up again.
     */
    private class RowViewHolder extends RecyclerView.ViewHolder{

        private TextView nameView;
        private ImageView bondedView;
        private ImageView deviceView;
        private LinearLayout content;

        RowViewHolder(View itemView) {
            super(itemView);
            content = (LinearLayout) itemView.findViewById(R.id.content);
            nameView = (TextView) itemView.findViewById(R.id.name);
            bondedView = (ImageView) itemView.findViewById(R.id.bonded);
            deviceView = (ImageView) itemView.findViewById(R.id.device_icon);

        }

    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.onItemClickListener = onItemClickListener;
    }
}
