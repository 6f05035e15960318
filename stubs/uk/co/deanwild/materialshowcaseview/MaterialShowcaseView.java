// Stand-in for the MaterialShowcaseView library (not served): a full-window overlay in the mask colour with a
// round hole over the target view, the content text and a dismiss text placed below the target
// (above it when the target is in the lower half). Tapping the dismiss text, or anywhere when
// dismiss on touch is set, hides it and tells the listener.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    private static final int PADDING_DP = 16;

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mMaskPath = new Path();
    private final LinearLayout mContentBox;
    private final TextView mContentTextView;
    private final TextView mDismissTextView;
    private final int mPadding;
    private View mTarget;
    private boolean mDismissOnTouch;
    private boolean mUseAutoRadius = true;
    private int mRadius;
    private IShowcaseListener mListener;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        mPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_DP,
                context.getResources().getDisplayMetrics());
        mContentBox = new LinearLayout(context);
        mContentBox.setOrientation(LinearLayout.VERTICAL);
        mContentBox.setPadding(mPadding, mPadding, mPadding, mPadding);
        mContentTextView = new TextView(context);
        mContentBox.addView(mContentTextView);
        mDismissTextView = new TextView(context);
        mDismissTextView.setPadding(0, mPadding, 0, 0);
        mDismissTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
        mContentBox.addView(mDismissTextView);
        addView(mContentBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    /**
     * Adds the overlay to the window and calls onShowcaseDisplayed at once; the library by default
     * fades the showcase in and tells the listener after that animation.
     */
    public void show(Activity activity) {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (mListener != null) {
            mListener.onShowcaseDisplayed(this);
        }
    }

    /**
     * Removes the overlay at once, with no fade-out animation as the library uses by default.
     */
    public void hide() {
        removeFromWindow();
        if (mListener != null) {
            mListener.onShowcaseDismissed(this);
        }
    }

    public void removeFromWindow() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDismissOnTouch && event.getAction() == MotionEvent.ACTION_UP) {
            hide();
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int[] targetLocation = new int[2];
        int[] ownLocation = new int[2];
        mTarget.getLocationInWindow(targetLocation);
        getLocationInWindow(ownLocation);
        float centerX = targetLocation[0] - ownLocation[0] + mTarget.getWidth() / 2f;
        float centerY = targetLocation[1] - ownLocation[1] + mTarget.getHeight() / 2f;
        float radius = mUseAutoRadius ? Math.max(mTarget.getWidth(), mTarget.getHeight()) / 2f + mPadding : mRadius;
        mMaskPath.reset();
        mMaskPath.setFillType(Path.FillType.EVEN_ODD);
        mMaskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mMaskPath.addCircle(centerX, centerY, radius, Path.Direction.CW);
        mContentBox.setY(centerY < getHeight() / 2f
                ? centerY + radius
                : centerY - radius - mContentBox.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(mMaskPath, mMaskPaint);
    }

    public static class Builder {
        private final Activity mActivity;
        private final MaterialShowcaseView mShowcaseView;

        public Builder(Activity activity) {
            mActivity = activity;
            mShowcaseView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            mShowcaseView.mTarget = target;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mShowcaseView.mContentTextView.setText(text);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            mShowcaseView.mDismissTextView.setText(text);
            mShowcaseView.mDismissTextView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
            return this;
        }

        public Builder setMaskColour(int colour) {
            mShowcaseView.mMaskPaint.setColor(colour);
            return this;
        }

        public Builder setContentTextColor(int colour) {
            mShowcaseView.mContentTextView.setTextColor(colour);
            return this;
        }

        public Builder setDismissTextColor(int colour) {
            mShowcaseView.mDismissTextView.setTextColor(colour);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            mShowcaseView.mDismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setUseAutoRadius(boolean useAutoRadius) {
            mShowcaseView.mUseAutoRadius = useAutoRadius;
            return this;
        }

        public Builder setRadius(int radius) {
            mShowcaseView.mRadius = radius;
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            mShowcaseView.mListener = listener;
            return this;
        }

        public MaterialShowcaseView show() {
            mShowcaseView.show(mActivity);
            return mShowcaseView;
        }
    }
}
