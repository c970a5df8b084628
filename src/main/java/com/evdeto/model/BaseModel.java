/*
 * Root model that holds a string id; subclasses may write it, and getId reads it.
 */
package com.evdeto.model;

public class BaseModel {
    protected String id;

    public String getId() {
        return id;
    }
}
