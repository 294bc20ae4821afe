/*
 * Holds the counter read and advanced by getNextSequenceNumber; the number is also the entity id,
 * stored under the property SequenceNumber, so each increment rewrites the id.
 */
package com.pb.spectrum.profiling.persistence;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

@NodeEntity
public class SequenceNumberEntity
{
    @Id
    @Property(name="SequenceNumber")
    private long sequenceNumber;

    public long getSequenceNumber()
    {
        return sequenceNumber;
    }

    public void setSequenceNumber(long sequenceNumber)
    {
        this.sequenceNumber = sequenceNumber;
    }
}
