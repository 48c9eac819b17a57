/*
 * Runs a payment flow inside a WebView. On creation it reads the product extras and posts an
 * order-prepare request off the main thread. When a receipt comes back, it loads the payment page
 * with the amount, buyer details and receipt id. When the WebView finishes loading the completion
 * URL, the activity closes and opens PurchaseCompletionActivity with that receipt and the caller's
 * ResultReceiver. The completion page has effect only after loadPaymentWeb has stored a receipt.
 */
package co.pelvibex.PelviBex.purchase

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.os.ResultReceiver
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.lifecycle.lifecycleScope

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.app.MyApp
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.util.PelviBexUtil
import co.pelvibex.PelviBex.widget.PelviBexActivity

import com.zenronex.library.util.Setting
import com.zenronex.library.util.TextUtil
import com.zenronex.library.web.JavaScriptHandler

import java.net.URL

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class PaymentWebActivity : PelviBexActivity(), JavaScriptHandler {
    /**
     * Intent extras describing the product. The code reads "parentId", "id", "subtype" and a
     * "userData" bundle whose "price" is a numeric string; if this is null, no order is prepared.
     */
    private var doc: Bundle? = null
    /**
     * Compared for exact string equality in onPageFinished, so a query string or redirect variant
     * of this page will not trigger completion.
     */
    private var payCompletionUrl: String = "https://secureapi.test.eximbay.com/Gateway/BasicProcessor/230/GlobalMobileStep3.jsp"
    /**
     * Written only by loadPaymentWeb and read by showPurchaseCompletionActivity; while it is null,
     * reaching the completion page does nothing.
     */
    private var orderPrepareReceipt: Bundle? = null
    /**
     * Kept so a second call to requestPayPrepare while a request is still running is ignored
     * instead of creating a duplicate order.
     */
    private var orderPrepareJob: Deferred<Boolean>? = null
    /**
     * Not used here; it is passed through to the completion screen so that screen can report back
     * to whoever started this one.
     */
    private var receiver: ResultReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.payment_web_activity)

        initWebView()
        init()
    }

    private fun initWebView() {
        val web = findViewById<WebView>(R.id.contentWeb)
        val webSettings = web.settings
        webSettings.setSupportMultipleWindows(true)
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true

        findViewById<WebView>(R.id.contentWeb).webChromeClient = object : WebChromeClient() {
            // Only logs the request; the message is neither sent nor given a new WebView.
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                Log.e(TAG, "+ onCreateWindow(): resultMsg=\n" + resultMsg)
                return true
            }

            override fun onCloseWindow(window: WebView) {
                Log.e(TAG, "+ onCloseWindow(): ")
                super.onCloseWindow(window)
            }
        }
        findViewById<WebView>(R.id.contentWeb).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                Log.e(TAG, "+ onPageFinished(): url=$url")
                // This is the only route to the completion screen; it depends on the gateway
                // finishing on exactly payCompletionUrl.
                if (url != null && url == payCompletionUrl) {
                    showPurchaseCompletionActivity()
                }
            }
        }
    }

    private fun init() {
        doc = intent.extras

        receiver = intent.extras?.getParcelable<ResultReceiver>("receiver")

        // The payment page needs the prepared order's receipt id, so nothing is loaded until this
        // request succeeds.
        requestPayPrepare() // 주문 생성을 먼저 수행.
    }

    fun onClick(view: View) {
        // The soft keyboard is hidden before handling any click, so it does not stay on screen
        // after the activity finishes.
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)
        when (view.id) {
            R.id.layoutBack -> {
                finish()
            }
        }
    }

    private fun requestPayPrepare() {
        if (doc == null) {
            return
        }
        if (orderPrepareJob?.isActive == true) {
            return
        }

        lifecycleScope.launch {
            // This local shadows the field; it only carries the receipt from the IO block to
            // loadPaymentWeb, which then stores it in the field.
            var orderPrepareReceipt: Bundle? = null

            orderPrepareJob = async {
                // The network call runs on IO, while parsing the response and showing the toast
                // switch back to Main.
                withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
                    val headers = JSONObject()
                    // An empty or missing stored token still yields a header, just "Bearer " with
                    // nothing usable after it.
                    headers.put("Authorization", "Bearer " + Setting.getString("accessToken"))

                    val payload = PelviBexRestRequestor.buildPayload()
                    if (doc != null) {
                        payload.put("bucketId", "SVCBucket_702720250142720")
                        val parentIds = JSONArray()
                        parentIds.put(doc!!.getString("parentId"))
                        payload.put("parentIds", parentIds)
                        val productIds = JSONArray()
                        productIds.put(doc!!.getString("id"))
                        payload.put("productIds", productIds)

                        val userData = doc!!.getBundle("userData")
                        if (userData != null) {
                            // The price is scaled down by integer division, for example "15999"
                            // gives 15. A non-numeric price makes parseInt throw.
                            val price = Integer.parseInt(userData.getString("price", "0"))
                            payload.put("amount", price / 1000)
                        }
                    }
                    payload.put("currency", "KRW")

                    val resBody = PelviBexRestRequestor.post(
                        "https://api.shop.example/v2/orders/eximbay/prepare", headers, payload, null, true, false
                    )

                    if (resBody != null) {
                        withContext(Dispatchers.Main) {
                            if (PelviBexRestRequestor.isAvailable(resBody)) {
                                val resBodyValue = resBody.getBundle("resBody")!!
                                val receipts = resBodyValue.getParcelableArrayList<Bundle>("receipts")
                                // Only the first receipt is used; an empty list leaves the receipt
                                // null, so no page is loaded and no message is shown.
                                if (!receipts.isNullOrEmpty()) {
                                    PelviBexUtil.unescapedDocs(receipts)
                                    orderPrepareReceipt = receipts[0]
                                }
                            } else {
                                showToast(resBody.getString("resMessage"), false)
                            }
                        }
                    }
                }
                true
            }
            // Waiting here ensures the local receipt has been filled before it is checked.
            orderPrepareJob?.await()

            orderPrepareReceipt?.let {
                Log.e(TAG, "+ requestPayPrepare(): orderPrepareReceipt=\n${TextUtil.formatBundleToString(it)}")
                loadPaymentWeb(it)
            }
        }
    }

    /**
     * Called once the order exists, on the main thread from requestPayPrepare. It records the
     * receipt, sets the title from the product subtype and builds the payment URL. Any exception,
     * such as a bad price, is printed and the page simply stays empty.
     */
    fun loadPaymentWeb(receipt: Bundle) {
        try {
            if (doc != null) {
                orderPrepareReceipt = receipt
                val matchLevel = doc!!.getString("subtype", "")
                // Only "ALL" and "CLASS" change the title bar; other subtypes keep the layout's
                // default.
                if (matchLevel == "ALL") {
                    setTitleBar(Key.getString(R.string.membership_subscription), R.drawable.selector_button_close, 0, 0)
                } else if (matchLevel == "CLASS") {
                    setTitleBar(Key.getString(R.string.purchase_a_class), R.drawable.selector_button_close, 0, 0)
                }

                var displayName: String? = null
                Key.getUserInfo()?.let {
                    val names = it.getBundle("names")
                    displayName = names?.getString("fullname")
                }

                var phoneNumber: String? = null
                Key.getUserInfo()?.let {
                    phoneNumber = it.getString("email")
                }

                var amount = 0
                val userData = doc!!.getBundle("userData")
                if (userData != null) {
                    // Uses the same divide-by-1000 rule as the prepare request, so the amount sent
                    // to the page matches the order amount.
                    val price = Integer.parseInt(userData.getString("price", "0"))
                    amount = price / 1000
                }

                val builder = Uri.parse("http://pg.payments.example/PG/eximbay/index.php").buildUpon()
                builder.appendQueryParameter("ostype", "M")
                builder.appendQueryParameter("cur", "KRW")
                builder.appendQueryParameter("amount", "$amount")
                builder.appendQueryParameter("buyer", displayName)
                builder.appendQueryParameter("email", phoneNumber)
                builder.appendQueryParameter("tel", "010-0000-0000")
                // Links the payment page back to the prepared order.
                builder.appendQueryParameter("param1", receipt.getString("id"))

                val uri = builder.build()
                val url = URL(uri.toString())
                if (MyApp.onDebug) {
                    Log.i(TAG, "+ refresh(): url= " + url.toString())
                }
                findViewById<WebView>(R.id.contentWeb).loadUrl(url.toString())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showPurchaseCompletionActivity() {
        orderPrepareReceipt?.let {
            // finish() only schedules the close, so the new activity still starts from this
            // context.
            finish()
            val intent = Intent(this, PurchaseCompletionActivity::class.java)
            intent.putExtras(it)
            intent.putExtra("receiver", receiver)
            startActivity(intent, ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, R.anim.slide_out_left).toBundle())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
