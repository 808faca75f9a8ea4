// Stand-in for HoldingButton (com.dewarder.holdinglibrary): a FrameLayout whose holding view, when
// enabled, is held down to expand, dragged towards the other side of the layout to reach the cancel
// offset, and let go to collapse. The holding view is the descendant tagged "hbl_holding_view".
package com.dewarder.holdinglibrary;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class HoldingButtonLayout extends FrameLayout {

    private static final String HOLDING_VIEW_TAG = "hbl_holding_view";

    private final List<HoldingButtonLayoutListener> listeners = new ArrayList<>();
    private float cancelOffset = 0.5f;
    private boolean buttonEnabled = true;
    private boolean expanded;
    private float downX;
    private float direction;

    public HoldingButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addListener(HoldingButtonLayoutListener listener) {
        listeners.add(listener);
    }

    /** The share of the layout's width (0..1) a drag must reach to cancel. */
    public void setCancelOffset(float cancelOffset) {
        this.cancelOffset = cancelOffset;
    }

    /** While disabled, touches go to the children as if this layout were a plain FrameLayout. */
    public void setButtonEnabled(boolean enabled) {
        buttonEnabled = enabled;
    }

    /** Collapses as cancelled when expanded; safe from inside the listener's callbacks. */
    public void cancel() {
        if (expanded) {
            collapse(true);
        }
    }

    private View getHoldingView() {
        return findViewWithTag(HOLDING_VIEW_TAG);
    }

    private boolean isOnHoldingView(View holdingView, MotionEvent event) {
        if (holdingView.getVisibility() != VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        holdingView.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(holdingView, rect);
        return rect.contains((int) event.getX(), (int) event.getY());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && buttonEnabled) {
            if (isOnHoldingView(getHoldingView(), event)) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!buttonEnabled) {
                    return false;
                }
                View holdingView = getHoldingView();
                if (!isOnHoldingView(holdingView, event)) {
                    return false;
                }
                expand(event, holdingView);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (expanded) {
                    float offset = getOffset(event);
                    for (int i = 0; i < listeners.size() && expanded; i++) {
                        listeners.get(i).onOffsetChanged(offset, offset >= cancelOffset);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (expanded) {
                    collapse(getOffset(event) >= cancelOffset);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                return true;
            default:
                return true;
        }
    }

    private void expand(MotionEvent event, View holdingView) {
        downX = event.getX();
        // The drag goes from the holding view towards the other side of the layout.
        Rect rect = new Rect();
        holdingView.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(holdingView, rect);
        direction = rect.centerX() > getWidth() / 2 ? -1 : 1;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        expanded = true;
        for (int i = 0; i < listeners.size() && expanded; i++) {
            listeners.get(i).onBeforeExpand();
        }
        for (int i = 0; i < listeners.size() && expanded; i++) {
            listeners.get(i).onExpand();
        }
    }

    private void collapse(boolean isCancel) {
        expanded = false;
        for (HoldingButtonLayoutListener listener : new ArrayList<>(listeners)) {
            listener.onBeforeCollapse();
        }
        for (HoldingButtonLayoutListener listener : new ArrayList<>(listeners)) {
            listener.onCollapse(isCancel);
        }
    }

    private float getOffset(MotionEvent event) {
        if (getWidth() == 0) {
            return 0f;
        }
        float offset = (event.getX() - downX) * direction / getWidth();
        return Math.max(0f, Math.min(1f, offset));
    }
}
