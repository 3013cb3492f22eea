/*
 * Stand-in for the core SDK (com.moengage.core, not served): the user's state changes, the
 * observers the modules register for an instance, and the notifier that calls them.
 */
package com.moengage.core.internal.notifier.state

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

enum class State {
    LOGOUT_STARTED,
    LOGOUT_COMPLETED
}

class UserStateData(val state: State, val instanceId: String) {
    override fun toString(): String = "UserStateData(state=$state, instanceId=$instanceId)"
}

interface UserStateObserver {
    fun onStateChange(data: UserStateData)
}

object UserStateNotifier {
    private val observers = ConcurrentHashMap<String, CopyOnWriteArrayList<UserStateObserver>>()

    fun addObserver(instanceId: String, observer: UserStateObserver) {
        observers.getOrPut(instanceId) { CopyOnWriteArrayList() }.add(observer)
    }

    fun notifyObservers(data: UserStateData) {
        observers[data.instanceId]?.forEach { it.onStateChange(data) }
    }
}
