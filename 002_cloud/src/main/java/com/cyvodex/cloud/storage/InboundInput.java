package com.cyvodex.cloud.storage;

import com.cyvodex.jdbc.IRISObject;

/**
 * One polled blob as the storage InboundAdapter hands it to the host's CreateInboundInput: the
 * blob's name, its metadata text and its content as an IRIS stream. The host reads it through
 * the getters.
 */
public class InboundInput {
    private final String blobName;
    private final String metaData;
    private final IRISObject content;

    /**
     * @param blobName Name of the blob in its bucket
     * @param metaData Metadata text of the blob, or null
     * @param content Content as an IRIS %GlobalBinaryStream, or null for an empty blob
     */
    public InboundInput(String blobName, String metaData, IRISObject content) {
        this.blobName = blobName;
        this.metaData = metaData;
        this.content = content;
    }

    public String getBlobName() {
        return blobName;
    }

    public String getMetaData() {
        return metaData;
    }

    public IRISObject getContent() {
        return content;
    }
}
