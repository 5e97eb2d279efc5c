package com.fenroren.tsugunai.extensions;

/**
 * The channel extension, which MainActivity tells of each lifecycle step.
 */
public class ChannelExtensionFragment extends ExtensionFragment {
}
