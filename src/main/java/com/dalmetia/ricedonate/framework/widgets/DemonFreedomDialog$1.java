/*
 * Click handler that calls DemonFreedomDialog.access$2500() and then dismisses the dialog it was
 * constructed with.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.view.View;

class DemonFreedomDialog$1
  implements View.OnClickListener
{
  private DemonFreedomDialog dialog;

  DemonFreedomDialog$1(DemonFreedomDialog dialog)
  {
    this.dialog = dialog;
  }

  public void onClick(View view)
  {
    DemonFreedomDialog.access$2500();
    this.dialog.dismiss();
  }
}
