/*
 * Checked exception publishAsync throws when a message lacks stream name or data.
 */
package com.pelvanix.databus.lemanschannel;

public class InvalidMessageException extends Exception {
    public InvalidMessageException(String message) {
        super(message);
    }
}
