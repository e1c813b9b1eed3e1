package com.cyvodex.cloud.storage;

import java.util.Date;

/**
 * Provider-neutral description of a blob (object) in a storage bucket, as the S3, Azure and GCS
 * clients fill it. Fields a provider does not report stay null.
 */
public class BlobInfo {
    private String bucketName;
    private String name;
    private String owner;
    /**
     * Size in bytes; a Long because GCS may report none.
     */
    private Long size;
    private Date createTime;
    private Date updateTime;

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Null means not reported, not zero; unboxing it to long throws.
     */
    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    /**
     * The stored Date is returned as is, so a caller changing it changes this object.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
