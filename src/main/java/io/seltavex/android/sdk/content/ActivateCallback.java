/*
 * Callbacks that report the start and end of a code activation and user updates.
 */
package io.seltavex.android.sdk.content;

public interface ActivateCallback
{
    void onActivateCodeStart(SeltavexCode code, int from);

    void onActivateCodeDone(SeltavexCode code, int errorCode);

    void onCurrentUserUpdated(SeltavexUser user);
}
