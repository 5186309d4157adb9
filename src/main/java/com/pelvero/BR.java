/*
 * Constant ids for binding properties: _all is zero, viewModel is one.
 */
package com.pelvero;

public class BR {
    public static final int _all = 0;
    public static final int viewModel = 1;
}
