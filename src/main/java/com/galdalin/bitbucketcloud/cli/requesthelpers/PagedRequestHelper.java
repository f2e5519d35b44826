package com.galdalin.bitbucketcloud.cli.requesthelpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.helpers.Helper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;

/**
 * This handles paged requests and calls, creating a new request and returning a JSONObject with each call
 */
public class PagedRequestHelper extends RequestHelper {
    protected String request, nextParameters;
    /**
     * Starts true so a caller's loop fetches the first page before any response is seen.
     */
    protected boolean hasNext = true;
    protected DefaultRequestHelper helper;
    protected final int pageLength = 100;

    public PagedRequestHelper(BitbucketCloudClient client, String request, Map<String, String> parameters) {
        super(client, client.getDefaultServiceExtension());
        this.request = request;
        // A null map is replaced with an empty one; a map the caller passes in is changed in place
        // by the pagelen entry below.
        if (parameters == null) parameters = new HashMap<String, String>();

        // Add the pagelen parameter
        parameters.put("pagelen", Integer.toString(pageLength));

        // Get the helper to use for this call
        helper = client.getRequestHelper();

        // Set the first set of parameters
        helper.setParameters(parameters);
    }

    public PagedRequestHelper(Helper helper, String request, Map<String, String> parameters) {
        this(helper.client, request, parameters);
    }

    public JSONObject getNext() throws CliClient.ClientException, CliClient.RemoteRestException {
        // The first call uses the parameters set in the constructor; later calls switch to the
        // query taken from the previous page.
        if (nextParameters == null)
            helper.makeRequest(request);
        else {
            // Update the parameters to the query of the previous page's "next" link
            helper.setParameters(nextParameters);

            // Make the call
            helper.makeRequest(request);
        }

        JSONObject json = helper.getResponseJsonLegacy();
        // A page without a "next" key is the last one, after which hasNext reports false.
        hasNext = json.containsKey("next");
        // Only the query part of the "next" link is kept, prefixed with "?", so the following call
        // reuses the same request path with the server's paging parameters.
        if (hasNext) nextParameters = "?" + StringUtils.substringAfter((String) json.get("next"), "?");

        return json;
    }

    public boolean hasNext() {
        return hasNext;
    }
}
