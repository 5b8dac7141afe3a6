package com.elverel.hostedutils.jmx;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.TabularData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collection of utility functions for JMX handling
 */
public final class JMXUtils {

    /**
     * The JVM runtime object name
     */
    private static final String JVM_OBJECT_NAME = "java.lang:type=Runtime";

    /**
     * The JVM runtime attribute name
     */
    private static final String JVM_ATTRIBUTE_NAME = "Name";

    /**
     * The JVM name pattern
     */
    private static final Pattern JVM_NAME_PATTERN = Pattern.compile("([0-9]+)@(.*)");

    /**
     * The logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(JMXUtils.class);


    /**
     * Gets the MBean Server Connection using the JMX Connection
     * @param connector The JMX connector to get the server connection from
     * @return The MBean Server Connection
     * @throws JMXException If an exception occurs when accessing the MBean Server Connection
     */
    public static MBeanServerConnection getMBeanServerConnection(final JMXConnector connector) {
        // Get the MBean server connection from the connector
        MBeanServerConnection connection = null;
        try {
            // The connector must already be connected with connectToJMXConnector; otherwise this
            // takes the IOException path.
            connection = connector.getMBeanServerConnection();
        } catch (IOException e) {
            String errorMessage =
                    String.format("Failed to get the MBean server connection due to the following error: %s",
                            ExceptionUtils.getRootCauseMessage(e));
            LOGGER.error(errorMessage);
            throw new JMXException(errorMessage);
        }

        return connection;
    }

    /**
     * Gets the host name from the connection
     * @param connection The connection to get the host name from
     * @return The host name
     * @throws JMXException If no host name can be found
     */
    public static String getConnectionHostName(final MBeanServerConnection connection) {
        // Query the JVM runtime attribute from the connection
        final ObjectName objectName = createObjectName(JVM_OBJECT_NAME);
        // The runtime Name attribute is a String, typically "pid@host", for example
        // "12345@build01".
        final String jvmName =
                (String) getConnectionAttribute(connection, objectName, JVM_ATTRIBUTE_NAME);

        // Parse out the host name from the JVM runtime attribute
        final Matcher matcher = JVM_NAME_PATTERN.matcher(jvmName);
        // find() matches the first run of digits followed by "@" anywhere in the name, and the
        // greedy group keeps everything after it: "12345@build01" gives "build01", and "1@a@b"
        // gives "a@b".
        if (!matcher.find()) {
            // If a host name cannot be retrieved from the connection, fail fast
            final String errorMessage = "Failed to retrieve the local host from the JMX connection";
            LOGGER.error(errorMessage);
            throw new JMXException(errorMessage);
        }

        // The host name is the second group of the matcher
        final String hostName = matcher.group(2);

        return hostName;
    }

    /**
     * Gets the MBean Information of the object name
     * @param connection The connection to get the MBean information from
     * @param objectName The object name to get MBean information from
     * @return The MBean Information
     * @throws JMXException If information cannot be retrieved from the server
     */
    public static MBeanInfo getConnectionMBeanInfo(final MBeanServerConnection connection,
            final ObjectName objectName) {

        // Get the MBean information from the server
        MBeanInfo mbeanInfo = null;
        try {
            // All four checked failures become JMXException; the handler always throws, so null is
            // never returned.
            mbeanInfo = connection.getMBeanInfo(objectName);
        } catch (IOException e) {
            handleExceptionInGetConnectionMBeanInfo(e);
        } catch (IntrospectionException e) {
            handleExceptionInGetConnectionMBeanInfo(e);
        } catch (InstanceNotFoundException e) {
            handleExceptionInGetConnectionMBeanInfo(e);
        } catch (ReflectionException e) {
            handleExceptionInGetConnectionMBeanInfo(e);
        }

        return mbeanInfo;
    }

    /**
     * Gets a set of object names from the server with a query pattern
     * @param connection The connection that is used to get the server information
     * @param objectNamePattern The pattern used to query the server
     * @return A set of the object names
     * @throws JMXException If there is an exception that occurs querying the names of the connection
     */
    public static Set<ObjectName> queryConnectionNames(final MBeanServerConnection connection, final ObjectName objectNamePattern) {
        // Query the names of the MBeans that match the query object name patten
        Set<ObjectName> objectNames;
        try {
            // A null query means no extra filtering, so every name matching the pattern is
            // returned; a null pattern matches all MBeans.
            objectNames  = connection.queryNames(objectNamePattern, null);
        } catch (IOException e) {
            final String errorMessage =
                    String.format("Failed to query the names of the connection due to the following error: %s",
                            ExceptionUtils.getRootCauseMessage(e));
            LOGGER.error(errorMessage);
            throw new JMXException(errorMessage);
        }

        return objectNames;
    }

    /**
     * Adds a notification listener to the connection
     * @param connection The connection used to add the listener
     * @param name The name of the object to listen to
     * @param listener The listener itself
     * @param filter The filter for the listener
     * @param handback The hand back object to pass in to the listener
     * @throws JMXException If the listener cannot be added to the connection
     */
    public static void addNotificationListener(
            final MBeanServerConnection connection, final ObjectName name,
            final NotificationListener listener, final NotificationFilter filter,
            final Object handback) {

        try {
            // The handler always throws, so a failed registration never returns silently.
            connection.addNotificationListener(name, listener, filter, handback);
        } catch (InstanceNotFoundException e) {
            handleExceptionInAddNotificationListener(e);
        } catch (IOException e) {
            handleExceptionInAddNotificationListener(e);
        }
    }

    /**
     * Removes the notification listener from the connection
     * @param connection The connection used to remove the listener
     * @param objectName The name of the object used to remove the listener
     * @param notificationListener The notification listener to be removed
     * @throws JMXException If the exception occurs removing the listener
     */
    public static void removeNotificationListener(
            final MBeanServerConnection connection, final ObjectName objectName,
            final NotificationListener notificationListener) {

        try {
            // This overload removes every registration of the listener on that MBean, whatever
            // filter or handback it was added with.
            connection.removeNotificationListener(objectName, notificationListener);
        } catch (IOException e) {
            handleExceptionInRemoveNotificationListener(e);
        } catch (InstanceNotFoundException e) {
            handleExceptionInRemoveNotificationListener(e);
        } catch (ListenerNotFoundException e) {
            handleExceptionInRemoveNotificationListener(e);
        }
    }

    /**
     * Transforms the metric data to another structure
     * @param metricData The metric data to be transformed
     * @return The transformed metric data
     */
    public static Object transformMetricData(final Object metricData)
    {
        // Tabular data is checked first; any other value, including null, is returned unchanged.
        if (metricData instanceof TabularData)
        {
            return transformTabularData((TabularData)metricData);
        }
        else if (metricData instanceof CompositeData)
        {
            return transformCompositeData((CompositeData)metricData);
        }

        return metricData;
    }

    /**
     * Transforms the TabularData to a list of maps
     * @param tabularData The tabularData to be transform
     * @return The transformed list
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> transformTabularData(final TabularData tabularData)
    {
        final List<Map<String, Object>> result = new ArrayList<>();

        // For each CompositeData element in tabularData, add it to the result
        // list as a map
        for (final CompositeData compositeData : (Collection<CompositeData>) tabularData.values())
        {
            result.add(transformCompositeData(compositeData));
        }

        return result;
    }

    /**
     * Transforms the CompositeData to a Map
     * @param compositeData The composite data to be transform
     * @return The transformed map
     */
    public static Map<String, Object> transformCompositeData(final CompositeData compositeData)
    {
        // A HashMap keeps no key order. Nested CompositeData or TabularData values are stored as
        // they are and are not converted.
        final Map<String, Object> result = Maps.newHashMap();

        final CompositeType compositeType = compositeData.getCompositeType();

        // For each key and value in compositeData, add the key value pair to
        // to the output result map
        for (final String key : compositeType.keySet())
        {
            result.put(key, compositeData.get(key));
        }

        return result;
    }

    /**
     * Gets an attribute from the connection
     * @param connection The connection to get the attribute from
     * @param objectName The object name of the attribute
     * @param attributeName The attribute name
     * @return The acquired attribute
     * @throws JMXException If an error occurs when get the attribute
     */
    public static Object getConnectionAttribute(final MBeanServerConnection connection,
            final ObjectName objectName, final String attributeName) {

        // Get the attribute from the connection using the object name metadata
        Object attribute = null;
        try {
            // Unchecked exceptions from getAttribute pass through unwrapped; the five checked ones
            // always end in JMXException.
            attribute = connection.getAttribute(objectName, attributeName);
        } catch (AttributeNotFoundException e) {
            handleExceptionInGetConnectionAttribute(e, attributeName);
        } catch (InstanceNotFoundException e) {
            handleExceptionInGetConnectionAttribute(e, attributeName);
        } catch (IOException e) {
            handleExceptionInGetConnectionAttribute(e, attributeName);
        } catch (MBeanException e) {
            handleExceptionInGetConnectionAttribute(e, attributeName);
        } catch (ReflectionException e) {
            handleExceptionInGetConnectionAttribute(e, attributeName);
        }

        return attribute;
    }

    /**
     * Creates an ObjectName object from the name string
     * @param name The name to be used to create the object
     * @return The ObjectName object
     * @throws JMXException If the name is malformed
     */
    public static ObjectName createObjectName(final String name) {
        ObjectName objectName = null;

        try {
            // The name has the form "domain:key=value", as in JVM_OBJECT_NAME, and may contain
            // wildcards such as "java.lang:type=*" for use with queryConnectionNames.
            objectName = new ObjectName(name);

        } catch (MalformedObjectNameException e) {
            final String errorMessage =
                    String.format("Failed to create the object name: %s because it is malformed due to the following error: %s",
                            name, ExceptionUtils.getRootCauseMessage(e));

            LOGGER.error(errorMessage);
            throw new JMXException(errorMessage);
        }

        return objectName;
    }

    /**
     * A helper function to create the JMXService URL object
     * @param url The service URL to use string in the URL
     * @return The JMXService URL
     * @throws JMXException If the URL is malformed
     */
    public static JMXServiceURL createServiceURL(final String url) {

        JMXServiceURL serviceURL = null;
        try {
            // The string must start with "service:jmx:" followed by a protocol name, or a
            // MalformedURLException is raised.
            serviceURL = new JMXServiceURL(url);

        } catch (MalformedURLException e) {
            final String errorMessage =
                    String.format("Failed to create a service URL due to the following error: %s",
                            ExceptionUtils.getRootCauseMessage(e));
            LOGGER.error(errorMessage);
            throw new JMXException(errorMessage);
        }

        return serviceURL;
    }

    /**
     * Creates the JMXConnector using the service URL
     * @param serviceURL The JMXService URL to use to create the connector
     * @return The JMX Connector
     * @throws JMXException If an exception occurs when JMX Connector is created
     */
    public static JMXConnector createJMXConnector(final JMXServiceURL serviceURL) {
        JMXConnector jmxConnector = null;
        try {
            // This only creates the connector, with a null environment that means defaults.
            // Callers still need connectToJMXConnector before use and destroyJMXConnector when
            // done.
            jmxConnector = JMXConnectorFactory.newJMXConnector(serviceURL, null);
        } catch (IOException e) {
            final String errorMessage =
                    String.format("Failed to create the JMX connector due to the following error: %s",
                            ExceptionUtils.getRootCauseMessage(e));

            LOGGER.error(errorMessage);
            throw new JMXException(errorMessage, e);
        }

        return jmxConnector;
    }

    /**
     * Destroys the JMX Connector
     * @param connector The JMX Connector to shutdown
     */
    public static void destroyJMXConnector(final JMXConnector connector) {
        try {
            // Closing an already closed connector has no effect, and close failures are only
            // logged, so teardown never throws from here.
            connector.close();
        } catch (IOException e) {
            final String warningMessage =
                    String.format("Failed to close the JMX connector due to the following error: %s",
                            ExceptionUtils.getRootCauseMessage(e));

            LOGGER.warn(warningMessage);
        }
    }

    /**
     * Connects to a JMX Connector
     * @param connector The Connector to make the connection to
     * @throws JMXException If the connection fails to be established
     */
    public static void connectToJMXConnector(final JMXConnector connector) {
        try {
            // Calling connect again after a successful connect has no effect.
            connector.connect();
        } catch (IOException e) {
            final String errorMessage =
                    String.format("Failed to connect to the JMX connector due to the following error: %s",
                            ExceptionUtils.getRootCauseMessage(e));
            LOGGER.error(errorMessage);
            throw new JMXException(errorMessage, e);
        }
    }

    /**
     * Removes a connection notification listener from the connector
     * @param connector The connector to remove the listener from
     * @param notificationListener The listener to be removed
     * @throws JMXException If the listener cannot be removed
     */
    public static void removeConnectionNotificationListener(
            final JMXConnector connector, final NotificationListener notificationListener) {

        try {
            // This removes every registration of the listener; a listener that was never
            // registered ends in JMXException.
            connector.removeConnectionNotificationListener(notificationListener);
        } catch (ListenerNotFoundException e) {
            final String errorMessage =
                    String.format("Failed to remove the connection notification listener due to the following error: %s",
                            ExceptionUtils.getRootCauseMessage(e));
            LOGGER.error(errorMessage);
            throw new JMXException(errorMessage, e);
        }
    }

    /**
     * A private constructor that prevents the creation of this utils class
     */
    private JMXUtils() {

    }

    /**
     * Handles an exception thrown in the getConnectionMBeanInfo() function
     * @param e The exception to handle
     */
    private static void handleExceptionInGetConnectionMBeanInfo(final Exception e) {
        // This always throws, which lets getConnectionMBeanInfo return its variable after the
        // catch blocks without ever returning null.
        final String errorMessage =
                String.format("Failed to get the MBean information of the connection due to the following error: %s",
                        ExceptionUtils.getRootCauseMessage(e));
        LOGGER.error(errorMessage);
        throw new JMXException(errorMessage);
    }

    /**
     * Handles an exception thrown in the getConnectionAttribute() function
     * @param e The exception to handle
     * @param attributeName The name of the attribute
     */
    private static void handleExceptionInGetConnectionAttribute(final Exception e, final String attributeName) {
        // This always throws, so getConnectionAttribute never returns null after a failure; only
        // the attribute name, not the object name, appears in the message.
        final String errorMessage =
                String.format("Failed to get the attribute: %s of the connection due to the following error: %s",
                        attributeName, ExceptionUtils.getRootCauseMessage(e));
        LOGGER.error(errorMessage);
        throw new JMXException(errorMessage);
    }

    /**
     * Handles an exception thrown in the addNotificationListener() function
     * @param e The exception to handle
     */
    private static void handleExceptionInAddNotificationListener(final Exception e) {
        // This always throws, so a failed add is never silent.
        final String errorMessage =
                String.format("Failed to add notification listener due to the following error: %s",
                        ExceptionUtils.getRootCauseMessage(e));
        LOGGER.error(errorMessage);
        throw new JMXException(errorMessage);
    }

    /**
     * Handles an exception thrown in the removeNotificationListener() function
     * @param e The exception to handle
     */
    private static void handleExceptionInRemoveNotificationListener(final Exception e) {
        // This always throws, so a failed removal is never silent.
        final String errorMessage =
                String.format("Failed to remove notification listener due to the following error: %s",
                        ExceptionUtils.getRootCauseMessage(e));
        LOGGER.error(errorMessage);
        throw new JMXException(errorMessage);
    }
}
