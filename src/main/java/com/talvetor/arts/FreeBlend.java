package com.talvetor.arts;

import d.a.b.x.c_2;

/**
 * Uses the same keys and defaults as FitBlend: opacity 140, mode 2, and a null filter and photo.
 * Values are not checked.
 */
public class FreeBlend extends Art.Value {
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
