/*
 * Holds one art value's filter, photo, opacity and mode, which Gson maps to JSON keys of the same
 * names. The getters and setters read and write the fields without checks.
 */
package com.talvetor.arts;

import com.google.gson.annotations.SerializedName;

public class FitBlend extends Art.Value {
    @SerializedName("filter")
    private String filter;

    @SerializedName("photo")
    private String photo;

    /**
     * This 140 and the mode default of 2 stay in place when the JSON omits these keys, because
     * Gson fills an object made by the implicit constructor.
     */
    @SerializedName("opacity")
    private int opacity = 140;

    @SerializedName("mode")
    private int mode = 2;

    public String getFilter() {
        return filter;
    }

    public int getMode() {
        return mode;
    }

    public int getOpacity() {
        return opacity;
    }

    public String getPhoto() {
        return photo;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    @Override
    public void init() {

    }
}
