package com.pb.spectrum.metadata.integration.api.model;

/*
 * Stand-in for the host platform's API: the kind of a model.
 */
public enum ModelType {
    Physical, Logical
}
