// The host side's fix for Robolectric's own ResultReceiver shadow, whose send() always calls the
// receiver's own onReceiveResult: a receiver that was read from a parcel (one that another app was
// handed, such as the cashier's status receivers in the Douyin stand-in's launch) then drops what
// it is sent. This one lets Android's own send() run, which hands it on through the binder.
package io.dcloud.host

import android.os.Bundle
import android.os.ResultReceiver
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Routes every send through Robolectric's reflector to Android's own ResultReceiver.send on the
 * captured real object, so Android itself chooses between local delivery and the binder.
 */
@Implements(ResultReceiver::class)
class ResultReceiverShadow {
    @RealObject
    private lateinit var receiver: ResultReceiver

    @Implementation
    protected fun send(resultCode: Int, resultData: Bundle?) {
        reflector(AndroidResultReceiver::class.java, receiver).send(resultCode, resultData)
    }

    @ForType(ResultReceiver::class)
    interface AndroidResultReceiver {
        @Direct
        fun send(resultCode: Int, resultData: Bundle?)
    }
}
