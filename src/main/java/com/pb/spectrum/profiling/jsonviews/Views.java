/*
 * Groups Jackson view marker classes; the empty TableView names a @JsonView.
 */
package com.pb.spectrum.profiling.jsonviews;

public class Views {
    public static class TableView {

    }
}
