package com.talvetor.arts;

import d.a.b.x.c_2;

/**
 * Defaults are opacity 140 and mode 2, and filter and photo start null. Setters store values as
 * given, with no range enforced.
 */
public class FitBlend extends Art.Value {
    @c_2("filter")
    private String filter;

    @c_2("photo")
    private String photo;

    @c_2("opacity")
    private int opacity = 140;

    @c_2("mode")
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
