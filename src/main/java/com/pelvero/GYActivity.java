package com.pelvero;

/**
 * The launcher activity, and the one a notification opens by default.
 */
public class GYActivity extends GYBaseActivity {
}
