/*
 * Starts the example server with an extra FailingController whose GET /fail/{kind} route fails in
 * a different way for each kind. It then checks that every failure comes back at the expected
 * status as JSON whose error object carries the message. A second test starts one server per
 * properties file and expects the stack field to hold the trace only under writestack.properties.
 * get sends every request with the same Basic Authorization header, and error checks status and
 * content type before handing back the error node.
 */
package com.elverel.hostedutils.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.hostedutils.example.RestExample;
import com.elverel.hostedutils.rest.HttpBasicAuth;
import com.elverel.hostedutils.rest.HttpStatusException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

public class GlobalExceptionHandlerTest
{
    @RestController
    public static class FailingController
    {
        @GetMapping("/fail/{kind}")
        public String fail(@PathVariable final String kind,
                @RequestHeader(name = "Authorization", required = false) final String authorization)
        {
            switch (kind)
            {
                case "argument":
                    throw new IllegalArgumentException("bad argument");
                case "unauthorized":
                    // Parses the fixed Authorization header sent by get. The test expects this
                    // kind to answer 401 with a WWW-Authenticate challenge.
                    return HttpBasicAuth.parse(authorization).getUserName();
                case "status":
                    throw new HttpStatusException(403, "forbidden item");
                case "unsupported":
                    throw new UnsupportedOperationException("not yet");
                default:
                    throw new IllegalStateException("broken " + kind);
            }
        }
    }

    /**
     * Shared by exceptionsBecomeJsonErrorResponses only; stackIsWrittenWhenPropertyIsTrue starts
     * and stops its own servers.
     */
    private static Server s_server;

    @BeforeAll
    public static void startServer() throws Exception
    {
        s_server = RestExample.start("example.properties", FailingController.class);
    }

    @AfterAll
    public static void stopServer() throws Exception
    {
        s_server.stop();
    }

    private static HttpResponse<String> get(final Server server, final String path) throws Exception
    {
        return HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(RestExample.baseUrl(server) + path))
                        .header("Authorization", "Basic bm8tY29sb24=").build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode error(final HttpResponse<String> response, final int status) throws Exception
    {
        // The body is passed as the failure message, so a wrong status shows what the server
        // actually answered.
        assertEquals(status, response.statusCode(), response.body());
        // A missing Content-Type header becomes an empty string, so it fails this assertion
        // instead of throwing.
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        return new ObjectMapper().readTree(response.body()).get("error");
    }

    @Test
    public void exceptionsBecomeJsonErrorResponses() throws Exception
    {
        // A path with no handler is expected as 404, with a message naming the method and the
        // path.
        assertEquals("No handler found for GET /nowhere", error(get(s_server, "/nowhere"), 404).get("message").asText());
        assertEquals("bad argument", error(get(s_server, "/fail/argument"), 400).get("message").asText());

        HttpResponse<String> unauthorized = get(s_server, "/fail/unauthorized");
        assertEquals("The authorization data is invalid.", error(unauthorized, 401).get("message").asText());
        // A 401 must also carry a challenge equal to the one HttpBasicAuth builds.
        assertEquals(HttpBasicAuth.wwwBasicAuthorizationHeader(),
                unauthorized.headers().firstValue("WWW-Authenticate").get());

        // The status comes from the HttpStatusException itself. UnsupportedOperationException maps
        // to 501, and any other exception falls through to 500.
        assertEquals("forbidden item", error(get(s_server, "/fail/status"), 403).get("message").asText());
        assertEquals("not yet", error(get(s_server, "/fail/unsupported"), 501).get("message").asText());
        assertEquals("broken other", error(get(s_server, "/fail/other"), 500).get("message").asText());
    }

    @Test
    public void stackIsWrittenWhenPropertyIsTrue() throws Exception
    {
        for (String propertiesFile : new String[] { "writestack.properties", "example.properties" })
        {
            Server server = RestExample.start(propertiesFile, FailingController.class);
            try
            {
                JsonNode stack = error(get(server, "/fail/other"), 500).get("stack");
                // Comparing against the boolean demands that the trace starts with the exception
                // text under writestack.properties and forbids it under example.properties.
                assertEquals(propertiesFile.equals("writestack.properties"),
                        stack.asText().startsWith("java.lang.IllegalStateException: broken other"));
            }
            finally
            {
                // Stopping in finally means a failed assertion does not leave the server running
                // on its port.
                server.stop();
            }
        }
    }
}
