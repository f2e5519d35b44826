package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;

/**
 * Helper class, to handle paged requests
 */
public class PagedRequestHelper extends Helper{
    protected String request;
    protected String nextParameters;
    protected boolean hasNext=true;
    protected DefaultRequestHelper helper;
    final protected int pageLength = 100;

    /**
     * Creates the paged request helper with the specified request, and client
     * @param client            java cli client object
     * @param request           request url
     * @param parameters        request parameters
     */
    public PagedRequestHelper(BitbucketCloudClient client, String request, Map<String,String> parameters) {
        super(client);
        this.request = request;
        if(parameters == null) parameters = new HashMap<String, String>();
        // A null map is replaced by an empty one; a caller's map is changed in place to carry
        // pagelen of 100.
        parameters.put("pagelen", Integer.toString(pageLength));
        this.helper = client.getRequestHelper();
        helper.setParameters(parameters);
    }

    /**
     * Creates the paged request helper with the specified helper.
     * @param helper command helper object
     * @param request  serice request url
     * @param parameters request parameters
     */
    public PagedRequestHelper(Helper helper, String request, Map<String,String> parameters) {
        this(helper.client, request, parameters);
    }

    /**
     * Get the next page of results as a JSON object
     * @return JSON object
     */
    public JSONObject getNext() throws CliClient.ClientException, CliClient.RemoteRestException {
        // The first call reuses the parameters set in the constructor, including pagelen; later
        // calls replace them with the query string taken from the previous page's next link.
        if(nextParameters == null) {
            this.helper.makeRequest(request);
        } else {
            this.helper.setParameters(this.nextParameters);
            this.helper.makeRequest(request);
        }

        JSONObject json = this.helper.getResponseJsonLegacy();
        // hasNext starts true so callers loop at least once; it turns false when a page has no
        // next key, and nextParameters then keeps its last value.
        hasNext = json.containsKey("next");
        if (hasNext) {
            String next = (String) json.get("next");
            // Only the query part of the next link is kept, with a leading "?", so the request
            // path stays the one given to the constructor. A link without "?" yields just "?".
            nextParameters = "?" + StringUtils.substringAfter(next, "?");
        }

        return json;
    }

    /**
     * Whether there are more results available
     * @return there is more data to get
     */
    public boolean hasNext() {
        return this.hasNext;
    }

}
