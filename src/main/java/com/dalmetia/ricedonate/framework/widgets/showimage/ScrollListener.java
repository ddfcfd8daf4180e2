/*
 * Callback through which a view reports whether scrolling should now be allowed.
 */
package com.dalmetia.ricedonate.framework.widgets.showimage;

public interface ScrollListener {
    public void onScrollableChanged(boolean 
            scrollble);
}
