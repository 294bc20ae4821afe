/*
 * Builds and sends profile run result emails. A success or failure method checks the profile's
 * notification settings, collects run details into a placeholder map, and hands it to a shared
 * helper. The helper fills a classpath text template and passes the message to the dispatcher. The
 * dispatcher is a static field written through an instance setter, so one injected instance
 * configures every static call, and it must be set before the first notification. Host name and
 * port for the success message come from system properties and are cached in static fields once a
 * runtime property is found.
 */
package com.pb.spectrum.profiling.notification;

import com.pb.spectrum.api.notifications.NotificationDispatcher;
import com.pb.spectrum.api.notifications.NotificationDispatcherException;
import com.pb.spectrum.api.notifications.NotificationMessage;
import com.pb.spectrum.profiling.config.entities.ProfileConfiguration;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotificationManager {

    private static final String SPECTRUM_RUNTIME_PORT_KEY = "spectrum.runtime.port";
    private static final String SPECTRUM_RUNTIME_HOSTNAME_KEY = "spectrum.runtime.hostname";
    private static final String SPECTRUM_CONTAINER_HTTP_PORT = "spectrum.http.port";
    /**
     * Shared by all static send calls; until setDispatcher runs it is null, and dispatcher.send
     * would throw a NullPointerException that sendNotification does not catch.
     */
    private static NotificationDispatcher dispatcher;
    private static Log log = LogFactory.getLog(NotificationManager.class);
    /**
     * Filled only when the runtime host property is found; the local host lookup fallback is not
     * cached and is repeated on each call.
     */
    private static String HOST_NAME;
    /**
     * Filled only from the runtime port property; the container port fallback is read again on
     * every call.
     */
    private static String PORT_NO;

    public void setDispatcher(NotificationDispatcher dispatcher) {
        NotificationManager.dispatcher = dispatcher;
    }

    /**
     * Returns true once the dispatcher accepts the message, and false after logging a template
     * read or dispatch failure.
     */
    private static boolean sendNotification(Map<String, String> placeholdersMap, String subject, List<String> emailIds, String templateName) {
        // The relative name is resolved against this class's package, so templates live under
        // com/pb/spectrum/profiling/notification/emailtemplates on the classpath.
        try (InputStream inputStream = NotificationManager.class.getResourceAsStream("emailtemplates/" + templateName)) {
            StringWriter writer = new StringWriter();
            IOUtils.copy(inputStream, writer, "UTF-8");
            String emailString = writer.toString();
            // Each ${key} in the template is replaced by the map value for that key; placeholders
            // with no map entry stay in the text unchanged.
            StrSubstitutor sub = new StrSubstitutor(placeholdersMap);
            String emailBody = sub.replace(emailString);

            //feed the notification for sending
            NotificationMessage message = new NotificationMessage();
            message.setSubject(subject);
            message.setMessage(emailBody);
            message.setDestinations(emailIds);
            dispatcher.send(message);
            return true;
        } catch (NotificationDispatcherException e) {
            // Errors are logged, not rethrown, so a mail failure never aborts the profile run and
            // only shows as a false return.
            log.error("Error sending mail, check mail server configuration...");
            log.error(e.getMessage());
        } catch (IOException e) {
            log.error("Error processing email template...");
            log.error(e.getMessage());
        }
        return false;
    }

    /**
     * Sends only when a notification block exists, is enabled and lists at least one address;
     * otherwise it returns false without sending. The keys below must match the template's
     * placeholders exactly, including the lowercase "starttime" next to "endTime".
     */
    public static boolean sendProfileRunSuccessNotification(ProfileConfiguration profileConfiguration, ProfileRuntimeEntity profileRuntimeEntity, long totalRecordsProcessed) {

        if (profileConfiguration.getNotification() != null && profileConfiguration.getNotification().isEnable() && profileConfiguration.getNotification().getEmailIds() != null && profileConfiguration.getNotification().getEmailIds().size() > 0) {
            String subject = "Profile " + profileConfiguration.getName() + " executed successfully";
            Map<String, String> placeholdersMap = new HashMap<>();
            placeholdersMap.put("profileName", profileConfiguration.getName());
            placeholdersMap.put("runId", Long.toString(profileRuntimeEntity.getProfileRunId()));
            placeholdersMap.put("user", profileRuntimeEntity.getSubmittedByUserId());
            // Date.toString renders the epoch-millisecond time in the JVM's default time zone.
            placeholdersMap.put("starttime", (new Date(profileRuntimeEntity.getStartTime())).toString());
            placeholdersMap.put("endTime", (new Date(profileRuntimeEntity.getCompletedTime())).toString());
            // Completed minus start time in milliseconds; for example, 3,725,000 ms becomes
            // "01:02:05".
            String duration = getTimeDuration((profileRuntimeEntity.getCompletedTime() - profileRuntimeEntity.getStartTime()));
            placeholdersMap.put("duration", duration);
            placeholdersMap.put("dataSource", profileConfiguration.getDataSource());
            placeholdersMap.put("numberOfTables", Integer.toString(profileConfiguration.getCntTables()));
            placeholdersMap.put("numberOfRecords", Long.toString(totalRecordsProcessed));
            placeholdersMap.put("hostName", getHostName());
            placeholdersMap.put("portName", getPortNumber());
            placeholdersMap.put("profileId", profileConfiguration.getProfileId());
            return NotificationManager.sendNotification(placeholdersMap, subject, profileConfiguration.getNotification().getEmailIds(), "ProfileRunSuccessNotification.txt");
        }
        return false;
    }


    /**
     * Same settings check and common placeholders as the success message, plus errorMessage, but
     * without hostName, portName or profileId.
     */
    public static boolean sendProfileRunFailNotification(ProfileConfiguration profileConfiguration, ProfileRuntimeEntity profileRuntimeEntity, long totalRecordsProcessed, String errorMessage) {

        if (profileConfiguration.getNotification() != null && profileConfiguration.getNotification().isEnable() && profileConfiguration.getNotification().getEmailIds() != null && profileConfiguration.getNotification().getEmailIds().size() > 0) {
            String subject = "Profile " + profileConfiguration.getName() + " execution failed";
            Map<String, String> placeholdersMap = new HashMap<>();
            placeholdersMap.put("profileName", profileConfiguration.getName());
            placeholdersMap.put("runId", Long.toString(profileRuntimeEntity.getProfileRunId()));
            placeholdersMap.put("user", profileRuntimeEntity.getSubmittedByUserId());
            placeholdersMap.put("starttime", (new Date(profileRuntimeEntity.getStartTime())).toString());
            placeholdersMap.put("endTime", (new Date(profileRuntimeEntity.getCompletedTime())).toString());
            // Duration is added only when the completed time is later than the start time;
            // otherwise ${duration} stays unreplaced in the failure template.
            if (profileRuntimeEntity.getCompletedTime() > profileRuntimeEntity.getStartTime()) {
                String duration = getTimeDuration((profileRuntimeEntity.getCompletedTime() - profileRuntimeEntity.getStartTime()));
                placeholdersMap.put("duration", duration);
            }
            placeholdersMap.put("dataSource", profileConfiguration.getDataSource());
            placeholdersMap.put("numberOfTables", Integer.toString(profileConfiguration.getCntTables()));
            placeholdersMap.put("numberOfRecords", Long.toString(totalRecordsProcessed));
            placeholdersMap.put("errorMessage", errorMessage);
            return NotificationManager.sendNotification(placeholdersMap, subject, profileConfiguration.getNotification().getEmailIds(), "ProfileRunFailNotification.txt");
        }
        return false;
    }

    /**
     * Lookup order: cached value, then spectrum.runtime.port (cached), then spectrum.http.port
     * (not cached), then the "<port>" text.
     */
    private static String getPortNumber() {
        String portNumber = "<port>";
        if (PORT_NO != null)
            return PORT_NO;

        Properties props = System.getProperties();
        String runtimePort = props.getProperty(SPECTRUM_RUNTIME_PORT_KEY);
        if (runtimePort != null) {
            PORT_NO = runtimePort;
            return PORT_NO;
        } else {
            String configuredPort = props.getProperty(SPECTRUM_CONTAINER_HTTP_PORT);
            return configuredPort != null ? configuredPort : portNumber;
        }
    }

    /**
     * Lookup order: cached value, then spectrum.runtime.hostname (cached), then the local host
     * name, then "<server>" if resolution fails.
     */
    private static String getHostName() {
        String hostName = "<server>";
        if (HOST_NAME != null)
            return HOST_NAME;


        Properties props = System.getProperties();
        String runtimeHost = props.getProperty(SPECTRUM_RUNTIME_HOSTNAME_KEY);
        if (runtimeHost != null) {
            HOST_NAME = runtimeHost;
            return HOST_NAME;
        } else {
            try {
                return InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                log.error("Error resoving server host name");
                log.error(e.getMessage());
            }
        }

        return hostName;
    }

    /**
     * Seconds and minutes wrap at 60 but hours do not. For example, 3,725,000 ms gives seconds
     * 3725 % 60 = 5, minutes 62 % 60 = 2 and hours 1, so "01:02:05"; 90,000,000 ms gives
     * "25:00:00". leftPad only widens to two digits, so 100 hours prints as "100".
     */
    private static String getTimeDuration(long duration) {
        String diffInSeconds = StringUtils.leftPad(Long.toString(TimeUnit.MILLISECONDS.toSeconds(duration) % 60), 2, '0');
        String diffInMinutes = StringUtils.leftPad(Long.toString(TimeUnit.MILLISECONDS.toMinutes(duration) % 60), 2, '0');
        String diffInHours = StringUtils.leftPad(Long.toString(TimeUnit.MILLISECONDS.toHours(duration)), 2, '0');
        return diffInHours + ":" + diffInMinutes + ":" + diffInSeconds;
    }
}
