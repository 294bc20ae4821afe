package com.pb.spectrum.api.notifications;

/*
 * Stand-in for the host platform's API: the notification dispatcher. Writes each message as a
 * UTF-8 text file in the outbox folder instead of mailing it.
 */

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;

public class OutboxNotificationDispatcher implements NotificationDispatcher {

    private final AtomicLong count = new AtomicLong();
    private String outboxFolder;

    public void setOutboxFolder(String outboxFolder) {
        this.outboxFolder = outboxFolder;
    }

    @Override
    public void send(NotificationMessage message) throws NotificationDispatcherException {
        String text = "Subject: " + message.getSubject() + "\nTo: " + String.join(", ", message.getDestinations())
                + "\n\n" + message.getMessage();
        try {
            Path folder = Files.createDirectories(Paths.get(outboxFolder));
            Path file = folder.resolve("message-" + System.currentTimeMillis() + "-" + count.incrementAndGet() + ".txt");
            Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new NotificationDispatcherException("Cannot write the message to the outbox " + outboxFolder, e);
        }
    }
}
