package com.drarotro.easycapture.core.model;

/** Search options of the autocomplete lists. */
public class Autocomplete {

    public enum SearchMode {
        START_WITH, CONTAINS
    }
}
