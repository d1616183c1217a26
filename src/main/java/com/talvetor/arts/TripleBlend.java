/*
 * Holds one art value's filter, opacity and offsetX, which Gson maps to JSON keys of the same
 * names. The getters and setters read and write the fields without checks.
 */
package com.talvetor.arts;

import com.google.gson.annotations.SerializedName;

public class TripleBlend extends Art.Value {
    @SerializedName("filter")
    private String filter;

    /**
     * Unlike the other blend values, opacity defaults to 80 here. It keeps that value, and offsetX
     * keeps 500, when the JSON leaves out these keys.
     */
    @SerializedName("opacity")
    private int opacity = 80;

    @SerializedName("offsetX")
    private int offsetX = 500;

    public String getFilter() {
        return filter;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOpacity() {
        return opacity;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    @Override
    public void init() {

    }
}
