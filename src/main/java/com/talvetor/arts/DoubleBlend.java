/*
 * Holds one art value's filter, opacity and flipMode, which Gson maps to JSON keys of the same
 * names. The getters and setters read and write the fields without checks.
 */
package com.talvetor.arts;

import com.google.gson.annotations.SerializedName;

public class DoubleBlend extends Art.Value {
    @SerializedName("filter")
    private String filter;

    @SerializedName("opacity")
    private int opacity = 140;

    @SerializedName("flipMode")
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
