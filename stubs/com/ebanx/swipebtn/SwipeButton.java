// Stand-in for the SwipeButton library's com.ebanx.swipebtn.SwipeButton: a track with a label
// (android:text) and a thumb. Dragging the thumb past 85% of the track, or a click (performClick,
// as accessibility services and tests do), reports onStateChange(true); the thumb then slides
// back. Disabled, it ignores both.
package com.ebanx.swipebtn;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SwipeButton extends FrameLayout {
    private final TextView label, thumb;
    private OnStateChangeListener listener;
    private float downX, startX;
    private boolean dragging;

    public SwipeButton(Context context) { this(context, null); }

    public SwipeButton(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public SwipeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        // Only android:text is read from the layout; the library's own attributes, such as its
        // button images and background colours, have no effect in this stub.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        label = part(a.getText(0), 0xFFFFFFFF, 0, LayoutParams.MATCH_PARENT);
        a.recycle();
        thumb = part("»", 0xFF1E88E5, 0xFFFFFFFF, size);
        if (getBackground() == null) setBackground(rounded(0xFF1E88E5));
        setMinimumHeight(size);
        setClickable(true);
    }

    private TextView part(CharSequence text, int color, int background, int width) {
        TextView t = new TextView(getContext());
        t.setText(text);
        t.setTextColor(color);
        t.setTextSize(18);
        t.setGravity(Gravity.CENTER);
        if (background != 0) t.setBackground(rounded(background));
        addView(t, new LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));
        return t;
    }

    private GradientDrawable rounded(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(28 * getResources().getDisplayMetrics().density);
        return g;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) { this.listener = listener; }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled()) return false;
        float travel = Math.max(0, getWidth() - thumb.getWidth());
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            thumb.animate().cancel();
            downX = e.getX();
            startX = thumb.getTranslationX();
            dragging = downX <= thumb.getRight() + startX;
        } else if (action == MotionEvent.ACTION_MOVE && dragging) {
            thumb.setTranslationX(Math.max(0, Math.min(travel, startX + e.getX() - downX)));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (action == MotionEvent.ACTION_UP && dragging && travel > 0 && thumb.getTranslationX() >= 0.85f * travel) complete();
            else thumb.animate().translationX(0).setStartDelay(0).setDuration(200).start();
            dragging = false;
        }
        return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        if (isEnabled()) complete();
        return true;
    }

    private void complete() {
        thumb.setTranslationX(Math.max(0, getWidth() - thumb.getWidth()));
        // This stub always reports true and slides back, whereas the library's button can keep an
        // active state and report false when it is swiped back.
        if (listener != null) listener.onStateChange(true);
        thumb.animate().translationX(0).setStartDelay(400).setDuration(200).start();
    }
}
