package com.dravivo.connectionbus;

import com.dravivo.basis.connectionbus.ConnectionBusException;

/**
 * Thrown to indicate something went wrong during configuration of DataStores.
 */

public class ConnectionBusConfigurationException extends ConnectionBusException {

    /**
     * Changing this value breaks deserialization of instances serialized under the old one.
     */
    private static final long serialVersionUID = 7150007967872427756L;


    /**
     * Constructs a new {@code ConnectionBusConfigurationException} with the specified detail message.
     *
     * @param message the detail message of this exception.
     */
    public ConnectionBusConfigurationException(final String message) {
        super(message);
    }


    /**
     * Constructs a new {@code ConnectionBusConfigurationException} with the specified detail message and cause.
     *
     * @param message the detail message of this exception.
     * @param cause   the root cause of this exception or an Error to be wrapped
     */
    public ConnectionBusConfigurationException(final String message, final Throwable cause) {
        super(message, cause);
    }


    /**
     * Constructs a new {@code ConnectionBusConfigurationException} wrapping the root cause.
     *
     * @param cause the root cause of this exception or an Error to be wrapped
     */
    public ConnectionBusConfigurationException(final Throwable cause) {
        super(cause);
    }


    /**
     * Returning this skips capturing the stack, which makes construction cheaper; logs then show
     * only the message and cause chain.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
