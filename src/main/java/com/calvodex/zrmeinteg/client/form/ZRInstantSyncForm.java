package com.calvodex.zrmeinteg.client.form;

/**
 * The sync state that a help desk keeps in memory: the instant syncs of the day (count and day of
 * month), the log checker's retries, whether a retry is under way, and the type of the running
 * upload ("Initial" or "Regular").
 */
public class ZRInstantSyncForm {
    private int zrLogCheckerCount;
    private boolean reAttemptStatus;
    private int zrUploadingDate;
    private int zrUploadingCount;
    private String uploadType;

    public int getZrLogCheckerCount() {
        return zrLogCheckerCount;
    }

    public void setZrLogCheckerCount(int zrLogCheckerCount) {
        this.zrLogCheckerCount = zrLogCheckerCount;
    }

    public Boolean getReAttemptStatus() {
        return reAttemptStatus;
    }

    public void setReAttemptStatus(boolean reAttemptStatus) {
        this.reAttemptStatus = reAttemptStatus;
    }

    /** The day of month the instant sync count belongs to. */
    public int getZrUploadingDate() {
        return zrUploadingDate;
    }

    public int getZrUploadingCount() {
        return zrUploadingCount;
    }

    public void setInstantSyncDetails(int count, int dayOfMonth) {
        this.zrUploadingCount = count;
        this.zrUploadingDate = dayOfMonth;
    }

    public String getUploadType() {
        return uploadType;
    }

    public void setUploadType(String uploadType) {
        this.uploadType = uploadType;
    }
}
