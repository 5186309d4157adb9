/*
 * Empty class whose only constructor takes no arguments and does nothing.
 */
package com.pelvero;

public class DataBindingInfo {
    public DataBindingInfo() {
        //do nothing
    }
}
