package com.dalmetia.ricedonate.framework.widgets;

/**
 * Listener a DonateResultScrollView holds for its owner; the view never calls it.
 */
public interface ScrollUpListener {
}
