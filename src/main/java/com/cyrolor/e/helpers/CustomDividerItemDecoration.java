package com.cyrolor.e.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyrolor.e.R;

/**
 * Draws a one-pixel divider under each item whose view is tagged Boolean.TRUE under
 * R.id.recycler_divider. Adds no offsets, so adding it twice to a list changes nothing visible.
 */
public class CustomDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int height;

    public CustomDividerItemDecoration(Context context) {
        paint.setColor(ContextCompat.getColor(context, R.color.colorDividerLightBg));
        height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!Boolean.TRUE.equals(child.getTag(R.id.recycler_divider))) continue;
            int bottom = child.getBottom() + Math.round(child.getTranslationY());
            c.drawRect(parent.getPaddingLeft() + child.getPaddingLeft(), bottom - height,
                    parent.getWidth() - parent.getPaddingRight(), bottom, paint);
        }
    }
}
