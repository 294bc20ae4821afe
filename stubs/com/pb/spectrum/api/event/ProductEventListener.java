package com.pb.spectrum.api.event;

import java.io.Serializable;

/*
 * Stand-in for the host platform's API: receives the events it is registered for.
 */
public interface ProductEventListener {

    void handleEvent(Serializable event) throws Exception;
}
