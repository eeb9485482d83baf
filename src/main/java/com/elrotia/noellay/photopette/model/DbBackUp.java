package com.elrotia.noellay.photopette.model;

import com.google.api.services.drive.model.File;

import java.util.Date;

/**
 * One database backup in the Drive app folder. The created date in milliseconds is also the name
 * of the backup's picture folder.
 */
public class DbBackUp {
    private String driveId;
    private Date createdDate;

    public DbBackUp(File file) {
        this.driveId = file.getId();
        this.createdDate = new Date(file.getCreatedTime().getValue());
    }

    public String getDriveId() {
        return driveId;
    }

    public Date getCreatedDate() {
        return createdDate;
    }
}
