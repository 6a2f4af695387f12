package com.prirovex.bms.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to SettingsViewModel.setAutoConnect.
internal class AutoConnectReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, SettingsViewModel::class.java, "setAutoConnect", "setAutoConnect(Z)V", 0),
    (Boolean) -> Any? {
    /**
     * The bound receiver is cast here, so anything other than a SettingsViewModel throws
     * ClassCastException.
     */
    override fun invoke(on: Boolean) {
        (boundReceiver as SettingsViewModel).setAutoConnect(on)
    }
}
