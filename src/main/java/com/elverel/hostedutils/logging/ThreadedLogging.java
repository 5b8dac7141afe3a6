/*
 * Wraps a task so it runs with a copy of the creating thread's ThreadContext map, taken when the
 * wrapper is built, not when it runs.
 */
package com.elverel.hostedutils.logging;

import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.ThreadContext;

/**
 * This class provides a few utilities to make it easier to transfer log4j2 thread contexts to other
 * threads.
 */
public final class ThreadedLogging {
  public static Runnable copyThreadContextInto(final Runnable parentThreadFunc) {
    Map<String, String> parentThreadContext = ThreadContext.getImmutableContext();
    return () -> {
      for (Map.Entry<String, String> keyValue : parentThreadContext.entrySet()) {
        ThreadContext.put(keyValue.getKey(), keyValue.getValue());
      }
      try {
        parentThreadFunc.run();
      } finally {
        // This clears all context on the executing thread, including any entries it held before
        // the task, so pooled threads don't carry copied values into later work.
        ThreadContext.clearAll();
      }
    };
  }

  public static <T> Callable<T> copyThreadContextInto(final Callable<T> parentThreadFunc) {
    Map<String, String> parentThreadContext = ThreadContext.getImmutableContext();
    return () -> {
      for (Map.Entry<String, String> keyValue : parentThreadContext.entrySet()) {
        ThreadContext.put(keyValue.getKey(), keyValue.getValue());
      }
      try {
        return parentThreadFunc.call();
      } finally {
        ThreadContext.clearAll();
      }
    };
  }
}
