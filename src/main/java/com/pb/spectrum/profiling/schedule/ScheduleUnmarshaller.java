package com.pb.spectrum.profiling.schedule;

import com.g1.cdq.util.xml.MarshallerException;
import com.pb.spectrum.api.scheduling.ScheduleCondition;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads the lower-cased XML of a Schedule (see Schedule.serialize) into a ScheduleCondition. A
 * missing start date means "now"; the repeat count and interval are required.
 */
public class ScheduleUnmarshaller {

    public ScheduleCondition unmarshall(Document document) throws MarshallerException {
        Date startDate = text(document, "startdate") == null ? null : new Date(number(document, "startdate"));
        return new ScheduleCondition(startDate, (int) number(document, "repeatcount"),
                number(document, "repeatintervalmillis"));
    }

    private static String text(Document document, String element) {
        NodeList nodes = document.getElementsByTagName(element);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static long number(Document document, String element) throws MarshallerException {
        try {
            return Long.parseLong(text(document, element));
        } catch (NumberFormatException e) {
            throw new MarshallerException("Missing or invalid " + element + " in the schedule", e);
        }
    }
}
