/*
 * Category model that adds a read-only name to the inherited id.
 */
package com.evdeto.model;

public class Category extends BaseModel {
    private String name;

    public String getName() {
        return name;
    }
}
