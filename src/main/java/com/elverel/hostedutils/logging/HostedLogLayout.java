/*
 * Renders each log4j2 event as one JSON object followed by the platform line separator, for use as
 * a layout in log4j2 configuration. toSerializable writes each event with a fresh Jackson
 * generator. It writes fixed fields for time, level, thread name, logger name and formatted
 * message. Then it calls addThrowableInfo and addThreadContextInfo, which must run before the
 * object is ended, so their fields land inside it.
 */
package com.elverel.hostedutils.logging;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * A layout to output log messages as a single-line JSON object of key:value pairs. You can configure this layout
 * in your log4j2.xml by using the following code,
 * <pre>
 * <Appenders>
 *   <Console name="CONSOLE_TARGET" target="SYSTEM_OUT">
 *     <HostedLogLayout />
 *   </Console>
 * </Appenders>
 * </pre>
 *
 */
@Plugin(name = "HostedLogLayout", category = "Core", elementType = "layout", printObject = true)
public class HostedLogLayout extends AbstractStringLayout {
  /**
   * Prints ISO-8601 with milliseconds and offset; print takes the event's epoch milliseconds
   * directly.
   */
  private static final DateTimeFormatter DATE_TIME_FORMATTER = ISODateTimeFormat.dateTime();

  protected HostedLogLayout(final Charset charset) {
    super(charset);
  }

  @PluginFactory
  public static HostedLogLayout createLayout() {
    return new HostedLogLayout(StandardCharsets.UTF_8);
  }

  @Override
  public String toSerializable(final LogEvent loggingEvent) {
    StringWriter writer = new StringWriter();
    JsonFactory factory = new JsonFactory();
    try {
      JsonGenerator generator = factory.createGenerator(writer);
      generator.writeStartObject();
      generator.writeStringField("ts", DATE_TIME_FORMATTER.print(loggingEvent.getTimeMillis()));
      generator.writeStringField("sev", loggingEvent.getLevel().toString());
      generator.writeStringField("tid", loggingEvent.getThreadName());
      generator.writeStringField("ln", loggingEvent.getLoggerName());
      generator.writeStringField("msg", loggingEvent.getMessage().getFormattedMessage());
      addThrowableInfo(generator, loggingEvent);
      addThreadContextInfo(generator, loggingEvent);
      generator.writeEndObject();
      // Closing flushes the generator's buffered JSON into the writer, so the line separator
      // appended next follows the complete object.
      generator.close();
      writer.append(System.lineSeparator());
      return writer.toString();
    } catch (IOException e) {
      return "{\"error during logging: " + e.getMessage() + "\"}";
    }
  }

  @Override
  public Map<String, String> getContentFormat() {
    // Return an empty map.
    return new HashMap<>();
  }

  private void addThrowableInfo(final JsonGenerator generator, final LogEvent loggingEvent) throws IOException {
    Throwable thrown = loggingEvent.getThrown();
    if (thrown == null) {
      return;
    }

    String exceptionString;
    try (StringWriter stringWriter = new StringWriter();) {
      try (PrintWriter printWriter = new PrintWriter(stringWriter);) {
        // The stack trace, including its causes and their newlines, becomes one JSON string;
        // Jackson escapes the newlines, so the log line stays single.
        thrown.printStackTrace(printWriter);
        printWriter.flush();
        exceptionString = stringWriter.toString();
      }
    }
    generator.writeStringField("th", exceptionString);
  }

  private void addThreadContextInfo(final JsonGenerator generator, final LogEvent loggingEvent) throws IOException {
    Map<String, String> threadContext = loggingEvent.getContextData().toMap();
    // The "v" object is written only when context data exists, so events without context have no
    // "v" key at all.
    if (!threadContext.isEmpty()) {
      generator.writeFieldName("v");
      generator.writeStartObject();
      for (Map.Entry<String, String> keyValue : threadContext.entrySet()) {
        generator.writeStringField(keyValue.getKey(), keyValue.getValue());
      }
      generator.writeEndObject();
    }
  }
}
