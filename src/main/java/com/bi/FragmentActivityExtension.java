package com.bi;

/**
 * Lets the current fragment of SingleModeActivity take the back press first.
 */
public interface FragmentActivityExtension {
    /**
     * Returns true when the back press was consumed, so the activity does not handle it.
     */
    boolean onBackPressed();
}
