/*
 * Click listener that cancels the CancelableDialog passed to its constructor each time the view it
 * is attached to is clicked.
 */
package com.torletor.demo.frame.social.view;

import android.view.View;

class ShareSelectDialog$Builder$2 implements View.OnClickListener {
    /**
     * Set only in the constructor and never reassigned.
     */
    private CancelableDialog dialog;

    ShareSelectDialog$Builder$2(CancelableDialog cancelabledialog) {
        dialog = cancelabledialog;
    }

    @Override
    public void onClick(View view) {
        dialog.cancel();
    }
}
