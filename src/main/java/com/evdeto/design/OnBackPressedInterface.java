/*
 * Callback with one no-argument method, action, for code to run on a back press.
 */
package com.evdeto.design;

public interface OnBackPressedInterface {

    void action();
}
