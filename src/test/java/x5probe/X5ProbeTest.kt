package x5probe

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.alibaba.fastjson.JSONObject
import com.solsatro.x5.activity.DownloadOpenActivity
import com.solsatro.x5.provide.BDPJsBridge
import com.solsatro.x5.user.App
import com.solsatro.x5.utils.BDPUtils
import com.solsatro.x5.web.JsBridgeWebView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class X5ProbeTest {
    @Test
    fun probe() {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val launcher = act.activityResultRegistry.register("k", ActivityResultContracts.StartActivityForResult()) {}
        val view = JsBridgeWebView(act)
        println("isX5=" + view.getIsX5Core() + " inner=" + view.view.javaClass)
        view.addJavascriptInterface(BDPJsBridge(act, launcher))
        val sys = view.view as WebView
        val bridge = shadowOf(sys).getJavascriptInterface(JsBridgeWebView.BRIDGE_NAME) as JsBridgeWebView.Bridge
        bridge.call("saveUserInfo", "{\"userName\":\"张三\",\"userCard\":\"123\"}", "c1")
        shadowOf(Looper.getMainLooper()).idle()
        println("js1=" + shadowOf(sys).lastEvaluatedJavascript + " user=" + App.accountObject)
        bridge.call("nope", "", "c2"); shadowOf(Looper.getMainLooper()).idle()
        println("js2=" + shadowOf(sys).lastEvaluatedJavascript)
        bridge.call("doAction", "", "c3"); shadowOf(Looper.getMainLooper()).idle()
        println("js3=" + shadowOf(sys).lastEvaluatedJavascript)
        val loc = android.location.Location("gps").apply { latitude = 45.7; longitude = 126.6 }
        com.solsatro.x5.web.WebJsCallback(view, "c4").success(loc); shadowOf(Looper.getMainLooper()).idle()
        println("js4=" + shadowOf(sys).lastEvaluatedJavascript)
        val png = BDPUtils.getWatermarkView(act, "126.6", "45.7", "某地址")
        println("png=" + png.size)
        println("gallery=" + App.galleryDir)
        // pdf
        val f = File(act.externalCacheDir, "a.pdf"); f.writeBytes("%PDF-1.4 x".toByteArray())
        val data = JSONObject(); data["actionType"] = "openNetFile"; data["fileName"] = "a.pdf"; data["url"] = "http://127.0.0.1:1/a.pdf"
        val dl = Robolectric.buildActivity(DownloadOpenActivity::class.java, Intent().putExtra(Intent.EXTRA_TEXT, data)).setup().get()
        println("title=" + dl.toolbar?.title)
        dl.downloadFinish(f.absolutePath.also { data["filePath"] = it })
        shadowOf(Looper.getMainLooper()).idle()
        repeat(20) { Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle() }
        val err = dl.findViewById<android.widget.TextView>(com.solsatro.x5.R.id.pdf_error_txt)
        println("pdfErr=" + err?.text + " vis=" + err?.visibility)
    }
}
