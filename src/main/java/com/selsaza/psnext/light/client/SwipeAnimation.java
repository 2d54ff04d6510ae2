/*
 * Moves an element's scrollTop from startScroll to endScroll in step with the animation's
 * progress.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.animation.client.Animation;
import com.google.gwt.user.client.Element;

public class SwipeAnimation extends Animation{
	
	private Element scrollElement;
	private int startScroll;
	private int endScroll;
	
@Override
public void onUpdate(double progress){
	// For example, start 100, end 300 and progress 0.5 give a position of 200.
	int position = startScroll + (int)(progress*(endScroll - startScroll));
	scrollElement.setPropertyInt("scrollTop", position);
}
}
