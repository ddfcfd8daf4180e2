/*
 * Click listener that forwards every click to the page controller's handleClick, ignoring which
 * view was clicked.
 */
package com.dalmetia.ricedonate.institution.page;

import android.view.View;

class SpacialInstitutionWebPage$1 implements android.view.View.OnClickListener {
    private InstitutionPageController page;
    SpacialInstitutionWebPage$1(InstitutionPageController page) {
        this.page = page;
    }


    @Override
    public void onClick(View v) {
        this.page.handleClick();
    }
}
