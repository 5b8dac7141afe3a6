package com.elverel.hostedutils.rest;

import com.elverel.hostedutils.JsonHelper;
import com.elverel.hostedutils.UrlHelper;
import com.elverel.hostedutils.exceptions.AlreadyExistsException;
import com.elverel.hostedutils.exceptions.NotFoundException;

import java.io.IOException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An HTTP based REST client for a collection of resources.
 * @param <TResource>    the type of the REST resource.
 */
public final class HttpRestClient<TResource>{

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpRestClient.class);

    private final String m_collectionUrl;
    private final SerializationFormat m_serializationFormat;

    /**
     * Creates a new HTTP based REST client.
     * @param collectionUrl            the URL of the collection.
     * @param serializationFormat    the format of the resource serialization.
     */
    public HttpRestClient(final String collectionUrl, final SerializationFormat serializationFormat) {
        // Any format other than JSON, null included, is rejected with
        // UnsupportedOperationException.
        if (serializationFormat != SerializationFormat.JSON)
        {
            throw new UnsupportedOperationException(
                "Only JSON format is supported. Actual: " + serializationFormat);
        }

        m_collectionUrl = collectionUrl;
        m_serializationFormat = serializationFormat;
    }

    /**
     * Returns an enumerator for all available resources within the collection.
     * @param resourceClass    the class of the resources.
     * @return    the enumerator for all available resources within the collection.
     */
    public Iterable<TResource> list(final Class<TResource> resourceClass) {
        // Every operation releases its connection in finally, whether the request succeeds, fails
        // or throws.
        HttpGet http = new HttpGet(m_collectionUrl);
        try {
          String response = executeHttpRequest(http);
          return JsonHelper.objectsFromJsonString(resourceClass, response);
        } finally {
          http.releaseConnection();
        }
    }

   /**
    * Retrieves information about a specific resource instance.
    * @param resourceName    the name of the resource to get information about.
    * @param resourceClass    the class of the resource.
    * @return    the resource instance matching the specified resource name.
    */
    public TResource get(final String resourceName, final Class<TResource> resourceClass) {
        // The resource name is URL-encoded and appended after a slash, so names with reserved
        // characters address one path segment.
        HttpGet http = new HttpGet(m_collectionUrl + "/" + UrlHelper.encode(resourceName));
        try {
          String response = executeHttpRequest(http);
          return JsonHelper.objectFromJsonString(resourceClass, response);
        } finally {
          http.releaseConnection();
        }
    }

    /**
     * Creates a new resource instance.
     * @param resource    the resource instance.
     */
    public void create(final TResource resource) {
        HttpPost http = new HttpPost(m_collectionUrl);
        try {
          byte[] body = JsonHelper.objectToJsonBlob(resource);
          http.setHeader("charset", "utf-8");
          http.setHeader("Content-Type", "application/json");
          http.setEntity(new ByteArrayEntity(body));
          executeHttpRequest(http);
        } finally {
          http.releaseConnection();
        }
    }

    /**
     * Updates an existing resource instance.
     * @param resource    the resource instance.
     */
    public void update(final TResource resource) {
        // PUT goes to the collection URL itself, not to a per-resource URL, so the resource's
        // identity travels only in the body.
        HttpPut http = new HttpPut(m_collectionUrl);
        try {
          byte[] body = JsonHelper.objectToJsonBlob(resource);
          http.setHeader("charset", "utf-8");
          http.setHeader("Content-Type", "application/json");
          http.setEntity(new ByteArrayEntity(body));
          executeHttpRequest(http);
        } finally {
          http.releaseConnection();
        }
    }

    /**
     * Deletes the existing resource instance.
     * @param resourceName    the name of the resource to delete.
     */
    public void delete(final String resourceName) {
        HttpDelete http = new HttpDelete(m_collectionUrl + "/" + UrlHelper.encode(resourceName));
        try {
          executeHttpRequest(http);
        } finally {
          http.releaseConnection();
        }
    }

    /**
     * Builds a new client per request and closes it afterwards. The body is read fully before the
     * client closes, because the entity stream cannot be read after that. A missing entity gives
     * "".
     */
    private String executeHttpRequest(final HttpRequestBase httpRequest) {
        LOGGER.debug("Executing HTTP request " + httpRequest.getMethod() + " " + httpRequest.getURI());
        
        HttpResponse httpResponse;
        String responseBody;
        try {
          try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            httpResponse = httpClient.execute(httpRequest);
            HttpEntity entity = httpResponse.getEntity();
            try {
              responseBody = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
            } finally {
              // Consumes whatever remains of the entity even if reading it to a string failed, so
              // the underlying stream is released.
              EntityUtils.consume(entity);
            }
          }
        } catch (IOException e) {
          // Every I/O failure surfaces as IllegalStateException carrying the root cause message,
          // so callers see no checked exceptions.
          String errorMessage = String.format("Failed to execute the HTTP request due to the following error: %s", ExceptionUtils.getRootCauseMessage(e));
          LOGGER.error(errorMessage);
          throw new IllegalStateException(errorMessage, e);
        }

        StatusLine statusLine = httpResponse.getStatusLine();


        // Only 200, 201, 202 and 204 count as success; a 204 normally returns "". 404 and 409 map
        // to dedicated exceptions. Every other status, 401 and 3xx included, becomes
        // IllegalStateException.
        switch (statusLine.getStatusCode()) {
            case 200:
            case 201:
            case 202:
            case 204:
                LOGGER.trace("Resource request succeeded " + httpRequest.getMethod() + " " + httpRequest.getURI());
                return responseBody;
            case 404:
                LOGGER.warn("Resource not found " + httpRequest.getURI());
                throw new NotFoundException("Resource not found " + httpRequest.getURI());
            case 409:
                LOGGER.warn("Resource already exist " + httpRequest.getURI());
                throw new AlreadyExistsException("Resource already exist ");
            default:
                // The response body is written to the error log in full.
                LOGGER.error("Error executing HTTP request: " + statusLine.getReasonPhrase() + " " + responseBody);
                throw new IllegalStateException("Error executing request: " + statusLine.getReasonPhrase());
        }
    }
}
