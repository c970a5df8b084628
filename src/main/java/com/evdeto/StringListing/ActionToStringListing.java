/*
 * Callback contract with one no-argument hook, actionToStringListingFinish, returning nothing.
 */
package com.evdeto.StringListing;

public interface ActionToStringListing {
    public void actionToStringListingFinish();
}
