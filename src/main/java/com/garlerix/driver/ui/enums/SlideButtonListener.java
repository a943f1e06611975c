/*
 * A callback interface with one method, handleSlide, which takes no arguments and returns nothing.
 */
package com.garlerix.driver.ui.enums;

public interface SlideButtonListener
{

    public void handleSlide();
}
