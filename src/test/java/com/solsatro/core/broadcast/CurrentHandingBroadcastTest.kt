/*
 * Round-trips CurrentHandingBroadcast. A registered postman receives face-detection messages
 * tagged with FACE_DETECTION_STATE under OPT, and plain sends without that tag are dropped.
 * Nothing arrives after unregistering.
 */
package com.solsatro.core.broadcast

import android.os.Looper
import com.alibaba.fastjson.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CurrentHandingBroadcastTest {

    @Test
    fun registerSendUnregister() {
        val app = RuntimeEnvironment.getApplication()
        val got = mutableListOf<JSONObject>()
        CurrentHandingBroadcast.register(app, object : CurrentHandingBroadcast.BRPostman() {
            override fun onMessage(jsonObject: JSONObject) {
                // The collector keeps the base class's handling before recording the message.
                super.onMessage(jsonObject)
                got += jsonObject
            }
        })
        CurrentHandingBroadcast.sendFaceDetectionState(app, JSONObject().fluentPut("state", 1))
        // without the face-detection opt the message is dropped
        CurrentHandingBroadcast.sendBroadcast(app, JSONObject().fluentPut("state", 2))
        // Robolectric delivers broadcasts on the main looper, so messages are only checked after
        // draining it.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1), got.map { it.getIntValue("state") })
        assertEquals(FACE_DETECTION_STATE, got[0].getString(OPT))

        CurrentHandingBroadcast.unregister(app)
        CurrentHandingBroadcast.sendFaceDetectionState(app, JSONObject().fluentPut("state", 3))
        shadowOf(Looper.getMainLooper()).idle()
        // The third message, sent after unregistering, never arrives.
        assertEquals(1, got.size)
    }
}
