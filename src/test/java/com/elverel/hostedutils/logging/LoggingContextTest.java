/*
 * Checks that LoggingContext sets thread context entries for its lifetime and restores what was
 * there before, both with try-with-resources and with runWithin, and that ThreadedLogging carries
 * the caller's context into tasks run on another thread.
 */
package com.elverel.hostedutils.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.ThreadContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class LoggingContextTest
{
    @AfterEach
    public void clearContext()
    {
        // Clearing after each test keeps entries set here from leaking into the next test run on
        // the same thread.
        ThreadContext.clearAll();
    }

    @Test
    public void restoresPreviousValuesOnClose()
    {
        ThreadContext.put("user", "alice");
        // A null value is expected to be stored as the text <null>, and on close a key that had no
        // earlier value is removed again.
        try (LoggingContext context = LoggingContext.create("user", "bob", "request", null))
        {
            assertEquals("bob", ThreadContext.get("user"));
            assertEquals("<null>", ThreadContext.get("request"));
        }
        assertEquals("alice", ThreadContext.get("user"));
        assertNull(ThreadContext.get("request"));

        // runWithin applies the context only while the task runs, so the outer value is back
        // afterwards.
        LoggingContext.create("user", "carol").runWithin(() -> assertEquals("carol", ThreadContext.get("user")));
        assertEquals("alice", ThreadContext.get("user"));
    }

    @Test
    public void oddArgumentCountIsRejected()
    {
        // Arguments come as key and value pairs, so three arguments leave a key without a value.
        assertThrows(IllegalArgumentException.class, () -> LoggingContext.create("user", "bob", "request"));
    }

    @Test
    public void threadContextIsCopiedToOtherThreads() throws Exception
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try
        {
            String[] seen = new String[1];
            try (LoggingContext context = LoggingContext.create("request", "r-7"))
            {
                // The cast picks the Runnable overload; the second call passes a Callable and gets
                // its result back through the future.
                executor.submit(ThreadedLogging.copyThreadContextInto(
                        (Runnable) () -> seen[0] = ThreadContext.get("request"))).get();
                assertEquals("r-7", seen[0]);
                assertEquals("r-7", executor.submit(ThreadedLogging.copyThreadContextInto(
                        () -> ThreadContext.get("request"))).get());
            }
            // After the tasks finish, the worker thread's context is empty again, so the copy
            // lasts only for each task.
            assertTrue(executor.submit(() -> ThreadContext.isEmpty()).get());
        }
        finally
        {
            executor.shutdown();
        }
    }
}
