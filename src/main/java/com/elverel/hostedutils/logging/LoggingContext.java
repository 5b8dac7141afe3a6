package com.elverel.hostedutils.logging;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.ThreadContext;
import org.apache.commons.lang.Validate;

/**
 * A wrapper around log4j2's ThreadContext, which provides automatic closing of the context: the previous
 * values of the given keys are restored when the context is closed.
 *
 * <p><code>
 * try (LoggingContext loggingContext = LoggingContext.create("foo", foo, "bar", bar)) {
 *   // do something
 * }
 * </code></p>
 * <p>If you have some code that creates a Runnable, and you want to make sure that they're executed within a specific logging
 * context, you can write this:
 * </p><p><code>
 *   Runnable runnable = () -> {};
 *   LoggingContext.create("foo", "bar").runWithin(runnable);
 *   // or
 *   LoggingContext.create("foo", "bar").runWithin(() -> {
 *     // do something
 *   });
 * </code></p>
 */
public class LoggingContext
  implements AutoCloseable {
  /**
   * Holds the value each key had before this context set it. An empty Optional means the key was
   * absent, so close() removes it instead of restoring it.
   */
  private Map<String, Optional<String>> m_attributeNamesToPreviousValue = new HashMap<>();
  private boolean m_closed = false;

  // You'd like this to be of type Map<String, String>, but java doesn't allow you to specify varargs of that signature
  public LoggingContext(final Object... mapArgs) {
    // Arguments are key, value pairs: keys at even indexes, values at odd ones. If a key repeats,
    // the value recorded as "previous" is the one set by the earlier pair, and close() restores
    // that.
    if (mapArgs.length % 2 != 0) {
      throw new IllegalArgumentException("Expected an even number of arguments");
    }
    for (int i = 0; i <= mapArgs.length - 2; i += 2) {
      Validate.notNull(
        mapArgs[ i ],
        String.format("Attribute keys in mapArgs cannot be null, but arg %s is!", i));
      String key = mapArgs[ i ].toString();
      m_attributeNamesToPreviousValue.put(key, Optional.ofNullable(ThreadContext.get(key)));
      // A null value is stored as "<null>" rather than passed to ThreadContext.
      ThreadContext.put(key, toStringSafely(mapArgs[ i + 1 ]));
    }
  }

  private String toStringSafely(final Object obj) {
    if (obj == null) {
      return "<null>";
    }
    return obj.toString();
  }

  @Override
  public void close() {
    // Closing twice is a no-op, so try-with-resources plus an explicit close() restores only once.
    if (m_closed) {
      // This might happen if you use try-with-resources, but you also explicitly call close().
      return;
    }
    for (Map.Entry<String, Optional<String>> entry : m_attributeNamesToPreviousValue.entrySet()) {
      if (entry.getValue().isPresent()) {
        ThreadContext.put(entry.getKey(), entry.getValue().get());
      } else {
        ThreadContext.remove(entry.getKey());
      }
    }
    m_closed = true;
  }

  public static LoggingContext create(final Object... mapArgs) {
    return new LoggingContext(mapArgs);
  }

  /**
   * The context lives on the calling thread, so the runnable runs here. It is closed afterwards
   * even if the runnable throws.
   */
  public void runWithin(final Runnable runnable) {
    try {
      runnable.run();
    } finally {
      close();
    }
  }
}
