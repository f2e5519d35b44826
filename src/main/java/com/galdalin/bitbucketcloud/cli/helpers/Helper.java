/*
 * Base class for helpers, holding the BitbucketCloudClient whose settings and request helpers they
 * use.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;

public class Helper {
    public BitbucketCloudClient client;

    Helper(BitbucketCloudClient client) {
        this.client = client;
    }
}
