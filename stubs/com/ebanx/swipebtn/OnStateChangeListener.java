// Stand-in for the SwipeButton library's OnStateChangeListener: told when a swipe completes.
package com.ebanx.swipebtn;

public interface OnStateChangeListener {
    void onStateChange(boolean active);
}
