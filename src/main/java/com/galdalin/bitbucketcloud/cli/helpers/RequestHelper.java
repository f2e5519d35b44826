package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;

import java.io.IOException;
import java.io.InputStream;

import org.swift.common.cli.CliClient;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;

/**
 * extended request helper. Provide ability to get responseBytes, for binary (attachtments)
 * files for example
 */
public class RequestHelper extends DefaultRequestHelper {

    protected byte[] responseBytes;
    protected int byteSize = 0;
    protected boolean needBytes = false;


    /**
     * creates object. Extended default response helper to facilitate
     * binary data handling
     * @param client   client Object
     * @param service  service name
     */
    public RequestHelper(BitbucketCloudClient client, String service) {
        super(client, service);

    }
    /**
     * Converts the response stream, and sets the responseData variable for future access
     *
     * @param inputStream   http response stream
     * @throws CliClient.ClientException
     */
    @Override
    protected void setResponseData(InputStream inputStream) throws CliClient.ClientException {

        // The byte mode is one-shot: needBytes is cleared in the finally block whether reading
        // succeeds or fails, so setNeedBytes must be called again before each binary request.
        if(needBytes) {
            // responseData is set to an empty string in byte mode, so string readers of the
            // response see no text.
            responseData = "";
            try {
                // byteSize, 0 unless set, is handed to streamToByteArray as the size to read.
                this.responseBytes = streamToByteArray(inputStream, byteSize);
            } catch (IOException exception) {
                // The IOException is wrapped in a ClientException with its text kept in the
                // message.
                throw new CliClient.ClientException("Unexpected error getting data. Error: " + exception.toString());
            } finally {
                needBytes = false;
            }

        } else {
            responseData = streamToString(inputStream);
        }
    }

    /**
     * Get the response data as a byte stream. Set {@link #setNeedBytes(boolean)} before making the request
     * @return  byte array
     */
    public byte[] getResponseBytes() {
        // Holds the bytes of the last binary response; string responses do not clear it.
        return responseBytes;
    }

    /**
     * byte size to pull for binary request
     * @return byte size
     */
    public int getByteSize() {
        return this.byteSize;
    }

    /**
     * set byte size for binary data request
     * @param byteSize    the number of bytes to get
     */
    public void setByteSize(int byteSize) {
        this.byteSize = byteSize;
    }

    /**
     * Whether the request is for bytes, or a string
     * @return true for bytes
     */
    public boolean isNeedBytes() {
        return this.needBytes;
    }

    /**
     * want to get bytes response, pass as true, else false
     * @param needBytes want bytes
     */
    public void setNeedBytes(boolean needBytes) {
        this.needBytes = needBytes;
    }
}
