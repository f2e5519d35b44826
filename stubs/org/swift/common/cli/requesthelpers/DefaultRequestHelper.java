// Stand-in for the command-line framework this client extends: written from the project's own calls.
package org.swift.common.cli.requesthelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.JsonUtils;

/**
 * REST requests with basic authentication to the client's server. The Java system property
 * {@code <client name>.server} (for example -Dbitbucketcloud.server=http://localhost:8990) points
 * the client at another server.
 */
public class DefaultRequestHelper {
    public enum RequestType {
        GET, POST, PUT, DELETE
    }

    protected DefaultRemoteClient client;
    protected String service;
    protected RequestType requestType = RequestType.GET;
    protected JSONObject postData;
    protected String parameters = "";
    protected String responseData;
    protected String errorMessage;
    protected boolean shouldPrintErrorMessages = true;

    public DefaultRequestHelper(DefaultRemoteClient client, String service) {
        this.client = client;
        this.service = service;
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    public void setPostData(JSONObject postData) {
        this.postData = postData;
    }

    public void setParameters(Map<String, String> parameters) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            query.append(query.length() == 0 ? '?' : '&').append(CliUtils.encode(entry.getKey())).append('=').append(CliUtils.encode(entry.getValue()));
        }
        this.parameters = query.toString();
    }

    /** A query string as it is, such as the query of a next link. */
    public void setParameters(String parameters) {
        this.parameters = StringUtils.isBlank(parameters) || parameters.startsWith("?") ? StringUtils.defaultString(parameters) : "?" + parameters;
    }

    public void setShouldPrintErrorMessages(boolean shouldPrintErrorMessages) {
        this.shouldPrintErrorMessages = shouldPrintErrorMessages;
    }

    protected String getServerUrl() {
        return StringUtils.removeEnd(System.getProperty(client.getClientName() + ".server", client.getServer()), "/");
    }

    /**
     * The request under the server and service, with the parameters set. Characters a URL path
     * cannot hold (space, non-ASCII, %) are quoted; /, + and letters stay as they are.
     */
    public void makeRequest(String request) throws CliClient.ClientException, CliClient.RemoteRestException {
        try {
            makeUrlRequest(getServerUrl() + service + new URI(null, null, request, null).toASCIIString() + parameters);
        } catch (URISyntaxException exception) {
            throw new CliClient.ClientException("Invalid request " + CliUtils.quoteString(request) + ". " + exception.getMessage());
        }
    }

    public void makeUrlRequest(String fullUrl) throws CliClient.ClientException, CliClient.RemoteRestException {
        errorMessage = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fullUrl).openConnection();
            connection.setRequestMethod(requestType.name());
            connection.setRequestProperty("Accept", "application/json");
            if (StringUtils.isNotBlank(client.getUser())) {
                String login = client.getUser() + ":" + client.getPassword();
                connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
            }
            if (postData != null && (requestType == RequestType.POST || requestType == RequestType.PUT)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream body = connection.getOutputStream()) {
                    body.write(postData.toJSONString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                InputStream errorStream = connection.getErrorStream();
                errorMessage = getErrorMessage(status, errorStream == null ? "" : streamToString(errorStream));
                if (shouldPrintErrorMessages && client.getVerbose()) {
                    client.getOut().println("Request " + requestType + " " + fullUrl + " failed: " + errorMessage);
                }
                throw status == 404 ? new CliClient.RemoteResourceNotFoundException(errorMessage) : new CliClient.RemoteRestException(errorMessage);
            }
            setResponseData(connection.getInputStream());
        } catch (IOException exception) {
            errorMessage = "Unable to reach " + fullUrl + ". " + exception;
            throw new CliClient.RemoteRestException(errorMessage);
        }
    }

    /** The server's message from an error response: error.message or message, else the text. */
    protected String getErrorMessage(int status, String text) {
        JSONObject json = JsonUtils.getJsonOrNull(text);
        String message = json == null ? null : StringUtils.firstNonBlank(JsonUtils.getString(json, "error", "message"), JsonUtils.getString(json, "message"));
        return status + " " + StringUtils.defaultIfBlank(message, text).trim();
    }

    /** The last request's error: thrown when asked, else printed. */
    public void printErrorMessages(boolean throwException) throws CliClient.RemoteRestException {
        if (throwException) {
            throw new CliClient.RemoteRestException(errorMessage);
        }
        client.getOut().println(errorMessage);
    }

    protected void setResponseData(InputStream inputStream) throws CliClient.ClientException {
        responseData = streamToString(inputStream);
    }

    protected String streamToString(InputStream inputStream) throws CliClient.ClientException {
        try (InputStream stream = inputStream) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new CliClient.ClientException("Unexpected error getting data. Error: " + exception);
        }
    }

    /** All bytes of the stream; size, when known, sizes the buffer. */
    protected byte[] streamToByteArray(InputStream inputStream, int size) throws IOException {
        try (InputStream stream = inputStream) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.max(size, 32));
            stream.transferTo(bytes);
            return bytes.toByteArray();
        }
    }

    public String getResponseData() {
        return responseData;
    }

    public JSONObject getResponseJson() throws CliClient.ClientException {
        JSONObject json = JsonUtils.getJsonOrNull(responseData);
        if (json == null) {
            throw new CliClient.ClientException("Response is not a JSON object: " + StringUtils.abbreviate(responseData, 200));
        }
        return json;
    }

    public JSONObject getResponseJsonLegacy() throws CliClient.ClientException {
        return getResponseJson();
    }
}
