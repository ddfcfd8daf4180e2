/*
 * Callback that UserMainChildrenScrollView calls with its new vertical scroll position on each
 * scroll change.
 */
package com.dalmetia.ricedonate.im.mainpage;

public interface ScrollListener
{
	public void onScrolled(int offset);
}
