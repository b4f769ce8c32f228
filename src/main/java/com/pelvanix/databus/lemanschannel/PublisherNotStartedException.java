/*
 * Checked exception publishAsync throws when called before the publisher has started.
 */
package com.pelvanix.databus.lemanschannel;

public class PublisherNotStartedException extends Exception {
    public PublisherNotStartedException(String message) {
        super(message);
    }
}
