package com.calbeto.module.cluster;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Base for Distributor and Receiver. Heartbeat messages are parts split by MESSAGE_PART_SEPARATOR:
 * host name, then host address, then whatever a subclass appends.
 */
public abstract class Cluster {
    public static final String MESSAGE_PART_SEPARATOR = " ";

    /**
     * Returns a new heartbeat message.
     *
     * @return new heartbeat message with appropriate separator
     */
    protected String createHeartbeatMessage() throws ClusterException {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            return localHost.getHostName() + MESSAGE_PART_SEPARATOR +
                    localHost.getHostAddress();
        } catch (UnknownHostException e) {
            throw new ClusterException("Could not get local host address.", e);
        }
    }

    /**
     * Returns an instance of cluster-derived class.
     *
     * @param clazz name of class to instantiate
     * @return instance of class
     */
    protected static Object createNewInstance(String clazz)
            throws ClusterException {
        Class theClass;
        try {
            // clazz must be a fully qualified class name with an accessible no-arg constructor.
            // All three failures become a ClusterException with the same message.
            theClass = Class.forName(clazz);
        } catch (ClassNotFoundException e) {
            throw new ClusterException("Unable to load class " + clazz + ".", e);
        }
        try {
            return theClass.newInstance();
        } catch (IllegalAccessException e) {
            throw new ClusterException("Unable to load class " + clazz + ".", e);
        } catch (InstantiationException e) {
            throw new ClusterException("Unable to load class " + clazz + ".", e);
        }
    }

    /**
     * Parses a self-id from a message parts array
     *
     * @param messageParts message parts array based on MESSAGE_PART_SEPARATOR
     * @return self id, or null if not fully on message parts
     */
    public static String parseSelfId(String[] messageParts) {
        // Index 2 holds the self id only in messages built by Receiver, which appends it after
        // name and address. Shorter messages yield null.
        if (messageParts.length < 3) {
            return null;
        }
        return messageParts[2];
    }
}
