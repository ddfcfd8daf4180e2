/*
 * Callback through which UserMainChildrenScrollView reports its new vertical scroll position.
 */
package com.dalmetia.ricedonate.im.mainpage;

public interface OffsetListener
{
	public void onOffsetChanged(int offset);
}
