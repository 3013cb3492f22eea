/*
 * Listens for user state notifications for one SDK instance and, only when a logout starts, hands
 * the stored context to that instance's push-amp controller for its logout handling. Every other
 * state is ignored. Any error, including one thrown by the controller, is caught and logged at
 * error level, so it never reaches the notifier.
 */
package com.moengage.pushamp.internal.observers

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.state.State
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.notifier.state.UserStateObserver
import com.moengage.pushamp.internal.PushAmpInstanceProvider

class PushAmpUserStateObserver(private val context: Context, private val sdkInstance: SdkInstance) :
    UserStateObserver {

    private val tag = "PushAmp_5.2.2_PushAmpUserStateObserver"

    override fun onStateChange(data: UserStateData) {
        try {
            sdkInstance.logger.log {
                "$tag onStateChange() : $data"
            }
            val state = data.state

            when (state) {
                State.LOGOUT_STARTED -> {
                    PushAmpInstanceProvider.getControllerForInstance(sdkInstance).onLogout(context)
                }
                else -> {
                    // not handling
                }
            }
        } catch (exception: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, exception) {
                "$tag onStateChange() : "
            }
        }
    }
}
