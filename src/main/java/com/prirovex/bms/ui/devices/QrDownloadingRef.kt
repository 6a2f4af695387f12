package com.prirovex.bms.ui.devices

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to DevicesViewModel::qrDownloading. */
internal class QrDownloadingRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, DevicesViewModel::class.java, "qrDownloading", "qrDownloading()V", 0),
    Function0<Any?> {
    /**
     * A receiver that is not a DevicesViewModel makes this cast throw ClassCastException.
     */
    override fun invoke() {
        (boundReceiver as DevicesViewModel).qrDownloading()
    }
}
