package com.dalmetia.ricedonate.framework.widgets.dialog;

import android.widget.PopupWindow;

/**
 * Shows an ordinary PopupWindow with no added behaviour.
 */
public class ClosablePopup extends PopupWindow{

}
