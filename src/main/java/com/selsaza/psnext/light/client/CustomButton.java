/*
 * Builds the button label from a separate text span plus optional images inside the button
 * element. getText returns the stored string rather than reading the DOM.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Image;

public class CustomButton extends Button
{
    private String text;

    private Element textSpan;
    
	public void addImage(ImageResource imageResource) {
        insertImage(new Image(imageResource));
    }

    private void insertImage(Image img) {
        img.getElement().getStyle().setVerticalAlign(
                Style.VerticalAlign.MIDDLE);
        // The image goes in front of the current first child. So setText then addImage gives
        // image, text, while addImage then setText gives text, image, because setText also inserts
        // at index 0.
        DOM.insertBefore(getElement(), img.getElement(), DOM
                .getFirstChild(getElement()));
    }

    @Override
    public void setText(String text) {
        this.text = text;
        if (textSpan != null) {
            textSpan.removeFromParent();
        }
        Element span = DOM.createElement("span");
        span.setInnerText(text);
        span.setAttribute("style",
                "padding-left:3px; vertical-align:middle;");
        // Each call removes the previous span and inserts a new span at the front.
        DOM.insertChild(getElement(), span, 0);
        textSpan = span;
    }

    @Override
    public String getText() {
        return text;
    }

}
