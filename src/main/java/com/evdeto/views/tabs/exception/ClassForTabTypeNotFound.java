/*
 * Checked exception with no message or cause; callers must catch or declare it.
 */
package com.evdeto.views.tabs.exception;

public class ClassForTabTypeNotFound extends Exception {

    public ClassForTabTypeNotFound() {
        super();
    }
}
