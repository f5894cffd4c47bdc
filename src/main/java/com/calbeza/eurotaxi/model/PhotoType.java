/*
 * id and name are fixed when the object is built; the local path, remote path and update date
 * start null and are filled in through setters. A null or empty local path counts as no photo
 * taken on this device, and the update date tells thumbnails of a reused file apart.
 */
package com.calbeza.eurotaxi.model;

import java.util.Date;

/**
 * A photo the driver must take for a report reason: the server's photo (remotePath, relative to
 * the server URL) and the one taken on this device (localPath).
 */
public class PhotoType {

    private String id;
    private String name;
    private String localPath;
    private String remotePath;
    private Date lastUpdateDate;

    public PhotoType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }
}
