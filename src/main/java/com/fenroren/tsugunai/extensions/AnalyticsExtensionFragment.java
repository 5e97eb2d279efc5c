package com.fenroren.tsugunai.extensions;

/**
 * The analytics extension; analytics events are only built and logged in this app.
 */
public class AnalyticsExtensionFragment extends ExtensionFragment {
}
