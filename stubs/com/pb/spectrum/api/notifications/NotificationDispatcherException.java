package com.pb.spectrum.api.notifications;

/*
 * Stand-in for the host platform's API: failure to send a notification.
 */
public class NotificationDispatcherException extends Exception {

    public NotificationDispatcherException(String message, Throwable cause) {
        super(message, cause);
    }
}
