/*
 * Holds a saved art entry that Gson maps to the JSON keys art, author, created, name, ready and
 * updated, while path exists only in memory. The accessors read and write the fields without
 * checks. toString prints the name, art, author and both dates, but not path or ready.
 */
package com.talvetor.arts;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Save {
    @SerializedName("art")
    String art;

    @SerializedName("author")
    String author;

    @SerializedName("created")
    Date created;

    @SerializedName("name")
    String name;

    /**
     * Because it is transient, Gson never writes or reads this field. After loading, it stays null
     * until a caller sets it with setPath.
     */
    transient String path;

    /**
     * A boxed Boolean stays null when the JSON has no ready key, so callers that unbox getReady
     * must handle null.
     */
    @SerializedName("ready")
    Boolean ready;

    @SerializedName("updated")
    Date updated;

    public String getArt() {
        return art;
    }

    public String getAuthor() {
        return author;
    }

    public Date getCreated() {
        return created;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public Boolean getReady() {
        return ready;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setArt(String art) {
        this.art = art;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setReady(Boolean ready) {
        this.ready = ready;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    @Override
    public String toString() {
        return "Save{" +
                "name='" + name + '\'' +
                ", art='" + art + '\'' +
                ", author='" + author + '\'' +
                ", created=" + created +
                ", updated=" + updated +
                '}';
    }
}
