/*
 * Holds one tile's position, size, margin and border width as plain mutable fields. Callers set
 * the values and read them back. Nothing here checks ranges or ties one value to another.
 */
package com.priralio.code.ui.layout;

/**
 * Position and size of one video tile on the 24 x 24 layout grid.
 */
public class LayoutRuler {

    private float xPosition;
    private float yPosition;
    private float width;
    private float height;
    /**
     * Only a setter exposes this value; the class itself does no layout math with it.
     */
    private float margin;
    /** -1 hides the tile's border. */
    private int borderWdith = 0;

    public float getxPosition() {
        return xPosition;
    }

    public void setxPosition(float xPosition) {
        this.xPosition = xPosition;
    }

    public float getyPosition() {
        return yPosition;
    }

    public void setyPosition(float yPosition) {
        this.yPosition = yPosition;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setMargin(float margin) {
        this.margin = margin;
    }

    /**
     * The value is 0 until a setter changes it.
     */
    public int getBorderWdith() {
        return borderWdith;
    }

    public void setBorderWdith(int borderWdith) {
        this.borderWdith = borderWdith;
    }
}
