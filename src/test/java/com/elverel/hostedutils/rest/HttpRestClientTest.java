/*
 * Exercises HttpRestClient against a live example server that is started once for the whole class
 * and reached through its /items collection. One test walks items through create, list, update,
 * get and delete. The other checks that failure answers and unreachable servers surface as
 * exceptions. The server is shared static state, so each test deletes the items it creates and
 * leaves the collection empty for the other.
 */
package com.elverel.hostedutils.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.hostedutils.example.RestExample;
import com.elverel.hostedutils.example.RestExample.Item;
import com.elverel.hostedutils.exceptions.AlreadyExistsException;
import com.elverel.hostedutils.exceptions.NotFoundException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class HttpRestClientTest
{
    private static Server s_server;
    private static String s_itemsUrl;

    @BeforeAll
    public static void startServer() throws Exception
    {
        s_server = RestExample.start("example.properties");
        // The collection URL is derived from the running server's base URL, so tests never depend
        // on a fixed port.
        s_itemsUrl = RestExample.baseUrl(s_server) + "/items";
    }

    @AfterAll
    public static void stopServer() throws Exception
    {
        s_server.stop();
    }

    /**
     * Keeps the iteration order, so assertions on the result also check the order in which list
     * returns items.
     */
    private static List<String> names(final Iterable<Item> items)
    {
        List<String> names = new ArrayList<>();
        items.forEach(item -> names.add(item.getName()));
        return names;
    }

    @Test
    public void roundTripThroughCollection()
    {
        HttpRestClient<Item> client = new HttpRestClient<>(s_itemsUrl, SerializationFormat.JSON);
        client.create(new Item("round-a", 1));
        client.create(new Item("round-b", 2));
        // Expects list to return the items in creation order.
        assertEquals(List.of("round-a", "round-b"), names(client.list(Item.class)));

        // Update sends the whole item keyed by its name, so the later get reads back quantity 10
        // in place of 1.
        client.update(new Item("round-a", 10));
        assertEquals(10, client.get("round-a", Item.class).getQuantity());

        client.delete("round-b");
        assertEquals(List.of("round-a"), names(client.list(Item.class)));
        client.delete("round-a");
    }

    @Test
    public void failureAnswersBecomeExceptions() throws Exception
    {
        HttpRestClient<Item> client = new HttpRestClient<>(s_itemsUrl, SerializationFormat.JSON);
        assertThrows(NotFoundException.class, () -> client.get("missing", Item.class));

        client.create(new Item("twice", 1));
        assertThrows(AlreadyExistsException.class, () -> client.create(new Item("twice", 2)));
        client.delete("twice");

        // A String is not an Item, so the test expects creating it in the item collection to fail
        // with IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> new HttpRestClient<String>(s_itemsUrl, SerializationFormat.JSON).create("not an item"));

        // Binding to port 0 picks a free loopback port, and closing the socket frees it again, so
        // list connects to a port where nothing listens and a connection failure is expected as
        // IllegalStateException.
        int port;
        try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            port = socket.getLocalPort();
        }
        assertThrows(IllegalStateException.class, () -> new HttpRestClient<Item>(
                "http://127.0.0.1:" + port + "/items", SerializationFormat.JSON).list(Item.class));
    }
}
