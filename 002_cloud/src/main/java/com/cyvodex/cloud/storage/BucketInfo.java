package com.cyvodex.cloud.storage;

import java.util.Date;

/**
 * Provider-neutral description of a storage bucket (S3 bucket, Azure container, GCS bucket), as
 * the storage clients fill it. Fields a provider does not report stay null.
 */
public class BucketInfo {
    private String name;
    private String owner;
    private Date createTime;
    private Date updateTime;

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
