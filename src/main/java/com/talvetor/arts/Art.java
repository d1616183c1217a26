package com.talvetor.arts;

import com.google.gson.annotations.SerializedName;

/**
 * One art template shipped in assets/arts/&lt;path&gt;/art.json: its type names the Value class
 * that holds its settings.
 */
public class Art {
    private final String path;
    private final String type;
    private final String icon;
    private final Value value;

    Art(String path, String type, String icon, Value value) {
        this.path = path;
        this.type = type;
        this.icon = icon;
        this.value = value;
    }

    public String getPath() {
        return path;
    }

    public String getType() {
        return type;
    }

    public String getIcon() {
        return icon;
    }

    public Value getValue() {
        return value;
    }

    /**
     * Width and height give the crop ratio; both stay null when the art sets none.
     */
    public abstract static class Value {
        @SerializedName("width")
        private Integer width;

        @SerializedName("height")
        private Integer height;

        public Integer getWidth() {
            return width;
        }

        public Integer getHeight() {
            return height;
        }

        public abstract void init();
    }
}
