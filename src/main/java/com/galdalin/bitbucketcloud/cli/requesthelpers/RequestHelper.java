/*
 * Lets a request's response be kept as raw bytes instead of text. A caller sets needBytes, and
 * optionally byteSize, before the request; setResponseData then reads the stream into
 * responseBytes and clears the flag, so it covers one response only. Otherwise the stream is read
 * into responseData as a string.
 */
package com.galdalin.bitbucketcloud.cli.requesthelpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;

import java.io.IOException;
import java.io.InputStream;

import org.swift.common.cli.CliClient;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;

/**
 * This is a helper to extend DefaultRequestHelper to allow for byte retrieval
 */
public class RequestHelper extends DefaultRequestHelper {
    protected byte[] responseBytes;
    protected int byteSize = 0;
    protected boolean needBytes = false;

    public RequestHelper(BitbucketCloudClient client, String service) {
        super(client, service);
    }

    protected void setResponseData(InputStream inputStream) throws CliClient.ClientException {
        if (needBytes) {
            // Text data is emptied so that an earlier text response is not read alongside these
            // bytes.
            responseData = "";
            try {
                responseBytes = streamToByteArray(inputStream, byteSize);
            } catch (IOException exception) {
                throw new CliClient.ClientException("Unexpected error getting data. Error: " + exception.toString());
            } finally {
                // Cleared in finally so that even a failed byte read leaves later responses read
                // as text.
                needBytes = false;
            }
        } else responseData = streamToString(inputStream);
    }

    public byte[] getResponseBytes() {
        return responseBytes;
    }

    public int getByteSize() {
        return byteSize;
    }

    public void setByteSize(int byteSize) {
        this.byteSize = byteSize;
    }

    public boolean isNeedBytes() {
        return needBytes;
    }

    public void setNeedBytes(boolean needBytes) {
        this.needBytes = needBytes;
    }
}
