// Stand-in for HoldingButton (com.dewarder.holdinglibrary): what a HoldingButtonLayout reports while
// its holding view is pressed, dragged and let go.
package com.dewarder.holdinglibrary;

public interface HoldingButtonLayoutListener {

    void onBeforeExpand();

    void onExpand();

    void onBeforeCollapse();

    void onCollapse(boolean isCancel);

    void onOffsetChanged(float offset, boolean isCancel);
}
