package com.pb.spectrum.api.event;

import java.io.IOException;
import java.io.Serializable;

/*
 * Stand-in for the host platform's API: dispatches events to the listeners registered for their class.
 */
public interface ProductEventManager {

    void registerListener(Class<? extends Serializable> eventType, ProductEventListener listener);

    void unregisterListener(Class<? extends Serializable> eventType, ProductEventListener listener);

    void dispatch(Serializable event) throws IOException;
}
