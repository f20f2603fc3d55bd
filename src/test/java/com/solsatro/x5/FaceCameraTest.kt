/*
 * Walks the face-data flow. doAction getFaceData starts CameraActivity for a result without
 * answering, and the screen opens the front camera once its surface is created. Each preview frame
 * the screen accepts reaches the page as an answer to the same callback id, carrying a Base64
 * image under faceDada. faceDetectorState is answered and finishes the screen with RESULT_OK.
 * ShadowCamera is set up first so that a front camera exists at index 1.
 */
package com.solsatro.x5

import android.app.Activity
import android.hardware.Camera
import android.util.Base64
import android.view.SurfaceView
import com.alibaba.fastjson.JSON
import com.solsatro.x5.BridgePage.Companion.answer
import com.solsatro.x5.BridgePage.Companion.browser
import com.solsatro.x5.BridgePage.Companion.idle
import com.solsatro.x5.BridgePage.Companion.page
import com.solsatro.x5.activity.CameraActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

/** The page's getFaceData opens the face camera, its frames come back as {faceDada}, faceDetectorState closes it. */
@RunWith(RobolectricTestRunner::class)
class FaceCameraTest {

    @Test
    fun faceDataReachesPageAndStateClosesScreen() {
        // Clears camera info left by earlier tests so that exactly these two cameras exist.
        ShadowCamera.clearCameraInfo()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        val browser = browser().get()
        val page = page(browser)
        // no answer before there is face data
        assertNull(page.call("doAction", """{"actionType":"getFaceData"}""", "face"))

        val intent = shadowOf(browser).nextStartedActivityForResult.intent
        val screen = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
        assertEquals("人脸识别", screen.toolbar!!.title)
        // The fake holder has no real surface; calling each surfaceCreated by hand is what makes
        // the screen open its camera.
        val holder = shadowOf(screen.findViewById<SurfaceView>(R.id.face_surface_view)).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        assertEquals(1, ShadowCamera.getLastOpenedCameraId()) // the front camera

        // The screen's private mCamera field is read by reflection to reach the shadow camera and
        // its preview size.
        val camera = CameraActivity::class.java.getDeclaredField("mCamera").apply { isAccessible = true }.get(screen) as Camera
        val size = camera.parameters.previewSize
        // width * height * 3 / 2 is the byte size of one YUV 4:2:0 frame: a full luminance plane
        // plus chroma at half that size.
        val frame = ByteArray(size.width * size.height * 3 / 2)
        shadowOf(camera).invokePreviewCallback(frame)
        idle()
        val js = shadowOf(page.view).lastEvaluatedJavascript
        val prefix = "window.BDPJsBridgeCallback(\"face\", true, "
        assertTrue(js, js.startsWith(prefix))
        // Base64 text; Robolectric's YuvImage.compressToJpeg writes no bytes, so it is empty here
        Base64.decode(JSON.parseObject(js.removePrefix(prefix).removeSuffix(")")).getString("faceDada"), 0)

        // at most one frame a second
        page.call("toast", "x", "t")
        // The toast's answer just overwrote lastEvaluatedJavascript, so a frame accepted now would
        // show up as a newer script.
        shadowOf(camera).invokePreviewCallback(frame)
        idle()
        // This is still the toast's answer: the frame sent within a second of the first was
        // dropped.
        assertEquals(answer("t", true), shadowOf(page.view).lastEvaluatedJavascript)
        Thread.sleep(1000) // the screen times frames by the wall clock
        shadowOf(camera).invokePreviewCallback(frame)
        idle()
        assertTrue(shadowOf(page.view).lastEvaluatedJavascript.startsWith(prefix))

        // faceDetectorState is answered at once and closes the camera screen.
        assertEquals(answer("s", true), page.call("doAction", """{"actionType":"faceDetectorState","state":1}""", "s"))
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }
}
