// Stand-in for devlight's ArcProgressStackView (devlight.io.library.ArcProgressStackView): concentric
// arcs, one per model from the outside in, each a full background ring under its progress (0-100).
package devlight.io.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class ArcProgressStackView extends View {

    public static class Model {

        private float mProgress;
        private final int mBgColor;
        private final int mColor;

        /** The title is not drawn by this stand-in. */
        public Model(String title, float progress, int bgColor, int color) {
            setProgress(progress);
            mBgColor = bgColor;
            mColor = color;
        }

        public float getProgress() {
            return mProgress;
        }

        public void setProgress(float progress) {
            mProgress = Math.max(0f, Math.min(100f, progress));
        }
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private ArrayList<Model> mModels = new ArrayList<>();

    public ArcProgressStackView(Context context) {
        this(context, null);
    }

    public ArcProgressStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setModels(ArrayList<Model> models) {
        mModels = models;
        invalidate();
    }

    /** Redraws with the models' current progress. */
    public void animateProgress() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mModels.isEmpty()) return;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float step = size / 2f / mModels.size();
        float stroke = step * 0.8f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        mPaint.setStrokeWidth(stroke);
        for (int i = 0; i < mModels.size(); i++) {
            Model model = mModels.get(i);
            float radius = size / 2f - step * i - stroke / 2f;
            mRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
            mPaint.setColor(model.mBgColor);
            canvas.drawArc(mRect, 0f, 360f, false, mPaint);
            mPaint.setColor(model.mColor);
            canvas.drawArc(mRect, -90f, 360f * model.getProgress() / 100f, false, mPaint);
        }
    }
}
