package com.pb.spectrum.api.notifications;

/*
 * Stand-in for the host platform's API: sends notification messages.
 */
public interface NotificationDispatcher {

    void send(NotificationMessage message) throws NotificationDispatcherException;
}
