/*
 * Checks the JSON written by HostedLogLayout in two ways: through the logging configuration that
 * writes target/hosted-log.json, and by calling the layout directly on a hand-built event. The
 * fields asserted are ts, sev, tid, ln, msg, th and v, where v holds the thread context values.
 */
package com.elverel.hostedutils.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.Test;

public class HostedLogLayoutTest
{
    @Test
    public void writesEventAsOneJsonLine() throws Exception
    {
        try (LoggingContext context = LoggingContext.create("request", "r-42"))
        {
            // The event is logged while the context is open, so the request value is attached to
            // it before close restores the previous context.
            LogManager.getLogger("layout.test").error("payment failed", new IllegalStateException("card declined"));
        }

        // The file can hold lines from other tests, so only lines with this message are kept, and
        // exactly one is expected.
        List<String> lines = Files.readAllLines(Paths.get("target/hosted-log.json")).stream()
                .filter(line -> line.contains("payment failed")).collect(Collectors.toList());
        assertEquals(1, lines.size());

        JsonNode event = new ObjectMapper().readTree(lines.get(0));
        assertTrue(event.get("ts").asText().matches("\\d{4}-\\d\\d-\\d\\dT.*"));
        assertEquals("ERROR", event.get("sev").asText());
        assertEquals(Thread.currentThread().getName(), event.get("tid").asText());
        assertEquals("layout.test", event.get("ln").asText());
        assertEquals("payment failed", event.get("msg").asText());
        assertTrue(event.get("th").asText().startsWith("java.lang.IllegalStateException: card declined"));
        // The thread context values are nested as an object under v rather than written as
        // top-level fields.
        assertEquals("r-42", event.get("v").get("request").asText());

        LogEvent queued;
        try (LoggingContext context = LoggingContext.create("request", "r-43"))
        {
            // The event is built while r-43 is in the context and serialized after close, so the
            // assertion shows the layout reads context values from the event, not from the current
            // thread.
            queued = Log4jLogEvent.newBuilder().setLevel(Level.INFO).setMessage(new SimpleMessage("queued")).build();
        }
        assertTrue(HostedLogLayout.createLayout().toSerializable(queued).contains("\"v\":{\"request\":\"r-43\"}"));
    }
}
