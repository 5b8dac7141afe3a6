/*
 * Runs JMXUtils against a real RMI connector server on the loopback interface. Class setup creates
 * an RMI registry on a free port and a connector server over the platform MBean server, both
 * listening through loopback server sockets, and teardown stops and unexports them. One test
 * follows the connect, read, listen and close path, one checks that each kind of failure is
 * wrapped in JMXException, and one checks how open data is turned into maps and lists.
 */
package com.elverel.hostedutils.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.rmi.RMIConnectorServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class JMXUtilsTest
{
    /**
     * The registry, the connector server and freeLoopbackPort all create their server sockets
     * here, bound to the loopback address with a backlog of 50.
     */
    private static final RMIServerSocketFactory LOOPBACK_SOCKETS =
            port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());

    private static Registry s_registry;
    private static JMXConnectorServer s_connectorServer;
    private static String s_serviceUrl;

    /**
     * Binding port 0 lets the system choose a free port; the socket is closed again so the caller
     * can bind that port.
     */
    private static int freeLoopbackPort() throws IOException
    {
        try (ServerSocket socket = LOOPBACK_SOCKETS.createServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    public static void startConnectorServer() throws IOException
    {
        // Remote objects exported after this point advertise the loopback address, matching where
        // the sockets listen.
        System.setProperty("java.rmi.server.hostname", InetAddress.getLoopbackAddress().getHostAddress());
        int port = freeLoopbackPort();
        // The client socket factory is null, so clients use default RMI sockets while the registry
        // listens through LOOPBACK_SOCKETS.
        s_registry = LocateRegistry.createRegistry(port, null, LOOPBACK_SOCKETS);
        // The JNDI form names the registry on this port and the binding jmxrmi, under which the
        // connector server registers itself on start.
        s_serviceUrl = "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi";
        // The attribute map makes the connector server export its own RMI object through the
        // loopback factory as well; it serves the platform MBean server, so the java.lang MBeans
        // read below are present.
        s_connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(JMXUtils.createServiceURL(s_serviceUrl),
                Map.of(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, LOOPBACK_SOCKETS),
                ManagementFactory.getPlatformMBeanServer());
        s_connectorServer.start();
    }

    @AfterAll
    public static void stopConnectorServer() throws IOException
    {
        s_connectorServer.stop();
        // Passing true unexports the registry even while calls are in progress.
        UnicastRemoteObject.unexportObject(s_registry, true);
    }

    @Test
    public void readsFromRealConnectorServer() throws IOException
    {
        // The listener is added before connecting, so the notification sent when the connection
        // opens is captured and checked below.
        List<Notification> connectionNotifications = new ArrayList<>();
        NotificationListener connectionListener = (notification, handback) -> connectionNotifications.add(notification);
        JMXConnector connector = JMXUtils.createJMXConnector(JMXUtils.createServiceURL(s_serviceUrl));
        connector.addConnectionNotificationListener(connectionListener, null, null);
        JMXUtils.connectToJMXConnector(connector);
        MBeanServerConnection connection = JMXUtils.getMBeanServerConnection(connector);

        String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
        // The text after the first @ of the runtime name is the host name getConnectionHostName is
        // expected to return.
        assertEquals(runtimeName.substring(runtimeName.indexOf('@') + 1), JMXUtils.getConnectionHostName(connection));
        assertEquals(System.getProperty("java.vm.name"), JMXUtils.getConnectionAttribute(connection,
                JMXUtils.createObjectName("java.lang:type=Runtime"), "VmName"));
        // The trailing ,* makes this a pattern, and at least one memory pool is expected to match
        // it.
        assertFalse(JMXUtils.queryConnectionNames(connection,
                JMXUtils.createObjectName("java.lang:type=MemoryPool,*")).isEmpty());
        ObjectName memory = JMXUtils.createObjectName("java.lang:type=Memory");
        assertTrue(Arrays.stream(JMXUtils.getConnectionMBeanInfo(connection, memory).getAttributes())
                .map(MBeanAttributeInfo::getName).anyMatch("HeapMemoryUsage"::equals));

        // Adding and then removing a no-op listener only checks that both calls succeed against
        // the Memory MBean.
        NotificationListener listener = (notification, handback) -> { };
        JMXUtils.addNotificationListener(connection, memory, listener, null, null);
        JMXUtils.removeNotificationListener(connection, memory, listener);

        // The open notification from connecting must have arrived by now.
        assertFalse(connectionNotifications.isEmpty());
        JMXUtils.removeConnectionNotificationListener(connector, connectionListener);
        JMXUtils.destroyJMXConnector(connector);
        // Once destroyed the connector is closed, so asking it for a connection must fail with
        // JMXException.
        assertThrows(JMXException.class, () -> JMXUtils.getMBeanServerConnection(connector));
    }

    @Test
    public void failuresThrowJMXException() throws IOException
    {
        // Each input is malformed for its parser: the first is not a service:jmx: URL, and the
        // second has no domain separated by a colon.
        assertThrows(JMXException.class, () -> JMXUtils.createServiceURL("jmx:not-a-service"));
        assertThrows(JMXException.class, () -> JMXUtils.createObjectName("no-domain"));

        // The port is chosen free and nothing is bound to it, so connecting is expected to fail
        // and be wrapped.
        String nothingListening = "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + freeLoopbackPort() + "/jmxrmi";
        assertThrows(JMXException.class, () -> JMXUtils.connectToJMXConnector(
                JMXUtils.createJMXConnector(JMXUtils.createServiceURL(nothingListening))));

        JMXConnector connector = JMXUtils.createJMXConnector(JMXUtils.createServiceURL(s_serviceUrl));
        JMXUtils.connectToJMXConnector(connector);
        try
        {
            MBeanServerConnection connection = JMXUtils.getMBeanServerConnection(connector);
            ObjectName memory = JMXUtils.createObjectName("java.lang:type=Memory");
            // Memory has no attribute Nope, and this listener was never added, so both calls fail
            // inside JMX and must surface as JMXException.
            assertThrows(JMXException.class, () -> JMXUtils.getConnectionAttribute(connection, memory, "Nope"));
            assertThrows(JMXException.class,
                    () -> JMXUtils.removeNotificationListener(connection, memory, (notification, handback) -> { }));
        }
        finally
        {
            // Destroying in finally keeps a failed assertion from leaving the connection open.
            JMXUtils.destroyJMXConnector(connector);
        }
    }
    @Test
    public void transformsOpenDataToListsAndMaps() throws Exception
    {
        // One row type holding a string name and a long used value; the tabular type indexes rows
        // by name, so each put needs a distinct name.
        CompositeType rowType = new CompositeType("pool", "memory pool", new String[] { "name", "used" },
                new String[] { "name", "used" }, new OpenType<?>[] { SimpleType.STRING, SimpleType.LONG });
        CompositeData eden = new CompositeDataSupport(rowType, new String[] { "name", "used" },
                new Object[] { "eden", 10L });
        TabularDataSupport pools = new TabularDataSupport(
                new TabularType("pools", "memory pools", rowType, new String[] { "name" }));
        pools.put(eden);
        pools.put(new CompositeDataSupport(rowType, new String[] { "name", "used" }, new Object[] { "old", 20L }));

        // A single composite becomes a map from item names to values.
        assertEquals(Map.of("name", "eden", "used", 10L), JMXUtils.transformMetricData(eden));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) JMXUtils.transformMetricData(pools);
        assertEquals(2, rows.size());
        assertEquals(30L, rows.stream().mapToLong(row -> (Long) row.get("used")).sum());
        // A value that is not open data is returned as it is.
        assertEquals(42, JMXUtils.transformMetricData(42));
    }
}
