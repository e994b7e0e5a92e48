/*
 * Holds one map listing as public mutable fields, set positionally by the constructor without
 * checks or copies.
 */
package com.dorrizo.mapbrowser.api;

public class MapData {
    public String id;
    public String name;
    public String description;
    public String author;
    public String downloadUrl;
    public String thumbnailUrl;
    /**
     * Holds the backend's upload date string.
     */
    public String version;
    public long downloads;
    /**
     * MapApiClient's parser always passes 0.0, so no backend rating reaches this field.
     */
    public double rating;
    public boolean downloadAvailable;
    
    public MapData(String id, String name, String description, String author, String downloadUrl, String thumbnailUrl, String version, long downloads, double rating, boolean downloadAvailable) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.author = author;
        this.downloadUrl = downloadUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.version = version;
        this.downloads = downloads;
        this.rating = rating;
        this.downloadAvailable = downloadAvailable;
    }
}
