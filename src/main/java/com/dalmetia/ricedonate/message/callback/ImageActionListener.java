/*
 * Empty callback for image taps and loads; override to react.
 */
package com.dalmetia.ricedonate.message.callback;

public class ImageActionListener {
	
	/** Image已点击 **/
	public void onImageClick() {
		
	}
	
	/** Image已加载完 **/
	public void onImageLoaded() {
		
	}
}
