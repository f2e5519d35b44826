/*
 * Fetches one commit from a full URL using a fresh request helper and wraps the returned JSON in a
 * RemoteCommit tied to the given repository.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.objects.RemoteCommit;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRepository;

import org.swift.common.cli.CliClient;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;

public class CommitHelper extends Helper {
    public CommitHelper(BitbucketCloudClient client) {
        super(client);
    }

    protected RemoteCommit getCommit(RemoteRepository remoteRepository, String url)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        try {
            // A not-found response becomes a ClientException naming the URL. Any other
            // RemoteRestException passes to the caller unchanged.
            helper.makeUrlRequest(url);
        } catch (CliClient.RemoteResourceNotFoundException exception) {
            throw new CliClient.ClientException("Commit not found using url " + url + ".");
        }
        return new RemoteCommit(remoteRepository, helper.getResponseJson());
    }
}
