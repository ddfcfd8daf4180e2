/*
 * Uses two stored counters to gate a numbered sequence of guides. Each guide shows only after the
 * one before it has been both shown and finished. A value of -100 in either counter blocks all of
 * them.
 */
package com.dalmetia.ricedonate.framework.widgets.dialog;

import com.dalmetia.ricedonate.util.PrefsUtil;

/**
 * 引导Manager
 * 
 * 依次按顺序展示已有的引导界面，如果之前的引导界面没有完成则不继续往下展示
 */
public class GuideManager {
	
	/**
	 * 引导界面完成监听
	 */
	public interface OnCompleteListener {
		public void onComplete();
	}
	
	/**
	 * 是否展示引导窗口
	 * 
	 * @param index 当前引导编号，只有紧接在已展示且已完成的引导之后才展示
	 */
	public static boolean tryShow(int index) {
		boolean show = false;
		
		int shownIndex = PrefsUtil.getInt2("guide", "show_416", 0);
		int finishedIndex = PrefsUtil.getInt2("guide", "finish_416", 0);
		if (shownIndex != -100 && finishedIndex != -100) {
			// With both counters at 2, tryShow(3) stores 3 as shown and returns true. tryShow(4)
			// then stays false until setFinished(3) is called. The default of 0 makes 1 the first
			// index.
			if (index - shownIndex == 1 && index - finishedIndex == 1) {
				PrefsUtil.putInt2("guide", "show_416", index);
				show = true;
			}
		}
		
		return show;
	}
	
	/**
	 * 设置引导完成
	 * 
	 * @param index 当前引导编号
	 */
	public static void setFinished(int index) {
		PrefsUtil.putInt2("guide", "finish_416", index);
	}

	/**
	 * 重置引导状态（完成编号设为-100，之后不再展示引导）
	 */
	public static void reset() {
		setFinished(-100);
	}
}
