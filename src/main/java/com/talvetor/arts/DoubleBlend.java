package com.talvetor.arts;

import d.a.b.x.c_2;

/**
 * Defaults are opacity 140 and flipMode 2, and filter starts null. Setters store values without
 * any range check.
 */
public class DoubleBlend extends Art.Value {
    @c_2("filter")
    private String filter;

    @c_2("opacity")
    private int opacity = 140;

    @c_2("flipMode")
    private int flipMode = 2;

    public String getFilter() {
        return filter;
    }

    public int getFlipMode() {
        return flipMode;
    }

    public int getOpacity() {
        return opacity;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setFlipMode(int flipMode) {
        this.flipMode = flipMode;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    @Override
    public void init() {

    }
}
