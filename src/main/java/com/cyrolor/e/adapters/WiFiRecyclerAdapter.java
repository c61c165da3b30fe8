/*
 * Shows a list of WiFiResponse networks in a RecyclerView, one SSID per row, with an icon that
 * marks open or secured networks. It reuses the device-row layout. Its view holder adjusts that
 * layout's padding and hides the arrow and bonded views when the holder is created. A tap on a row
 * hands its WiFiResponse to the listener set through setOnItemClickListener.
 */
package com.cyrolor.e.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.models.WiFiResponse;

import java.util.List;

public class WiFiRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private Context context;
    private List<WiFiResponse> items;
    private OnItemClickListener onItemClickListener;

    public WiFiRecyclerAdapter(Context context, List<WiFiResponse> items) {
        this.context = context;
        this.items = items;
    }

    public interface OnItemClickListener {
        void onItemClick(WiFiResponse ssid);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder holder;
        // Every item uses the same layout, so viewType is ignored.
        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.widget_list_item_tecla, parent, false);
        holder = new SSIDViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final WiFiResponse item = items.get(position);
        SSIDViewHolder h = (SSIDViewHolder) holder;
        h.label.setText(item.getSSID());
        // Only the OPEN type gets the plain signal icon; every other type falls through to default
        // and shows the lock icon.
        switch (item.getType()) {
            case OPEN:
                h.icon.setImageResource(R.drawable.ic_signal_wifi_4_bar_black);
                break;
            default:
                h.icon.setImageResource(R.drawable.ic_signal_wifi_lock_black);
        }

        // The showDivider flag is stored on the item view under the recycler_divider key, the same
        // key the device list uses.
        h.itemView.setTag(R.id.recycler_divider, item.showDivider());
        h.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener field is read when the tap happens, so setOnItemClickListener must
                // have run before then.
                onItemClickListener.onItemClick(item);
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }


    /**
     * An inner (non-static) class, so its constructor can read the adapter's context to load
     * dimension resources.
     */
    private class SSIDViewHolder extends RecyclerView.ViewHolder{

        private LinearLayout content;
        private ImageView icon;
        private TextView label;

        SSIDViewHolder(View itemView) {
            super(itemView);
            content = (LinearLayout) itemView.findViewById(R.id.content);
            // Padding is applied once per holder and replaces the layout's own padding:
            // padding_start on both sides, padding_normal on the top and bottom.
            int paddingStart = (int) context.getResources().getDimension(R.dimen.padding_start);
            int paddingNormal = (int) context.getResources().getDimension(R.dimen.padding_normal);
            content.setPadding(paddingStart, paddingNormal, paddingStart, paddingNormal);
            icon = (ImageView) itemView.findViewById(R.id.device_icon);
            label = (TextView) itemView.findViewById(R.id.name);
            itemView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
            itemView.findViewById(R.id.bonded).setVisibility(View.GONE);

        }
    }

}
