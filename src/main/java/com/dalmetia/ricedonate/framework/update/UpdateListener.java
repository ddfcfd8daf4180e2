package com.dalmetia.ricedonate.framework.update;

import com.dalmetia.ricedonate.framework.widgets.dialog.RiceAlertDialog;

/**
 * Lets the caller take over the optional-update dialog and learn when the user skips it.
 */
public interface UpdateListener {
	/**
	 * 更新版本被跳过
	 */
	public void onUpdateSkipped();
	
	/**
	 * 显示需要让用户选择的 Dialog
	 * 如果没有实现该监听器，则会显示UpdateChecker内建的Dialog
	 * 如果已经实现该监听器，则可选更新的 Dialog 将会被该接口传递给调用方进行处理
	 */
	public void showDialog(RiceAlertDialog dialog);
}
