/*
 * The constructor inflates photo_pick_popup. It wires the take and pick buttons to the caller's
 * listener, and the cancel button and root view to a DismissListener. Both photo buttons share
 * that one listener, so it must tell them apart by view id. Clicking them does not close the
 * popup; the caller's listener has to dismiss it when wanted. The caller shows the popup itself.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dalmetia.ricedonate.R;

/**
 * Bottom popup to take a photo or pick one from the album; the owner's listener gets the click on
 * either button; cancel or a tap beside the buttons just closes it.
 */
public class PhotoPickPopup extends PopupWindow {

	public PhotoPickPopup(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.photo_pick_popup, null);

		view.findViewById(R.id.btn_take_photo).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.btn_pick_photo).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.btn_cancel).setOnClickListener(new DismissListener(this));
		// The root fills the space around the buttons, so a tap there closes the popup.
		view.findViewById(R.id.root).setOnClickListener(new DismissListener(this));

		setContentView(view);
		// Full width, and only as tall as its content.
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable, so the popup takes key events, including the back key.
		setFocusable(true);
	}

	/**
	 * Click listener that closes the given PhotoPickPopup.
	 */
	static class DismissListener implements View.OnClickListener {

		private PhotoPickPopup popWindow;
		DismissListener(PhotoPickPopup popWindow) {
			this.popWindow = popWindow;
		}

		@Override
		public void onClick(View v) {
			popWindow.dismiss();
		}

	}
}
