/*
 * id and name are fixed when the object is built. The photo type list starts empty and is returned
 * itself, so callers add types by changing it directly.
 */
package com.calbeza.eurotaxi.model;

import java.util.ArrayList;

/**
 * A reason the server asks the driver for a photo report, with the photos it needs.
 */
public class ReportReason {

    private long id;
    private String name;
    private ArrayList<PhotoType> photoTypeList = new ArrayList<>();

    public ReportReason(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<PhotoType> getPhotoTypeList() {
        return photoTypeList;
    }
}
