package com.dalmetia.ricedonate.framework.widgets.imageview;

/**
 * 
 * 进度条刷新接口
 *
 */
public interface ProgressListener {
	
	/**
	 * 图片加载进度接口
	 * @param currentProgress
	 */
	void onProgress(int currentProgress);
}
