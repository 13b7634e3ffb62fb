// Stand-in for the app's renamed copy of Universal Image Loader, which is not served: the reason handed to onLoadingFailed.
package com.tcl.common.imageloader.core.assist;

/** Why an image failed to load; the app's listeners don't read it, so it carries nothing. */
public class FailReason {
}
