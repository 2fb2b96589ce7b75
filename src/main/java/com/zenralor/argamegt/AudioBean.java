/*
 * Holds one audio item's metadata. toString renders only the @Expose fields as JSON under their
 * serialized names, so _id is left out. initUrl builds a content Uri from a base Uri plus _id, and
 * getUrlPath parses that string back.
 */
package com.zenralor.argamegt;

import android.content.ContentUris;
import android.net.Uri;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AudioBean implements Serializable {

    @Expose
    @SerializedName("path")
    private String _data;
    @Expose
    @SerializedName(value = "name")
    private String _display_name;
    @Expose
    @SerializedName("primaryDirectory")
    private String primary_directory;
    @Expose
    @SerializedName("relativePath")
    private String relative_path;
    @Expose
    private String title;
    private long _id;
    @Expose
    private long duration;
    @Expose
    private String urlPath;

    @Override
    public String toString() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
    }

    public Uri getUrlPath() {
        return Uri.parse(urlPath);
    }

    public void initUrl(Uri uri) {
        urlPath = ContentUris.withAppendedId(uri, _id).toString();
    }
}
