package com.pb.spectrum.profiling.schedule.entities;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * When a profile runs: first at startDate (now if it is null or past), then repeatCount more times
 * (-1: forever) every repeatIntervalMillis milliseconds. In XML the start date is written as epoch
 * milliseconds, so the XML reads the same once lower-cased.
 */
@XmlRootElement(name = "schedule")
public class Schedule implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date startDate;
    private int repeatCount;
    private long repeatIntervalMillis;

    public Schedule() {
    }

    @XmlJavaTypeAdapter(EpochMillisAdapter.class)
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public long getRepeatIntervalMillis() {
        return repeatIntervalMillis;
    }

    public void setRepeatIntervalMillis(long repeatIntervalMillis) {
        this.repeatIntervalMillis = repeatIntervalMillis;
    }

    public static String serialize(Schedule schedule) throws JAXBException {
        StringWriter xml = new StringWriter();
        JAXBContext.newInstance(Schedule.class).createMarshaller().marshal(schedule, xml);
        return xml.toString();
    }

    static class EpochMillisAdapter extends XmlAdapter<Long, Date> {

        @Override
        public Date unmarshal(Long millis) {
            return new Date(millis);
        }

        @Override
        public Long marshal(Date date) {
            return date.getTime();
        }
    }
}
