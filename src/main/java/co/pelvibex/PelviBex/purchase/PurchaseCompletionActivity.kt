/*
 * Shows the outcome of a purchase and reports it back to the caller. The launching intent's extras
 * carry the receipt, a product name bundle keyed by language, and an optional ResultReceiver. Once
 * the activity is started, init() waits for PurchaseHistory to refresh, then looks up the receipt
 * id to decide success or failure and sets the message. Pressing back or confirm sends 2000 or
 * 2001 to the receiver and closes the screen.
 */
package co.pelvibex.PelviBex.purchase

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.livedata.PurchaseHistory
import co.pelvibex.PelviBex.widget.PelviBexActivity

import com.google.android.material.button.MaterialButton
import com.zenronex.library.util.Setting
import com.zenronex.library.util.TextUtil

import kotlinx.coroutines.launch

class PurchaseCompletionActivity: PelviBexActivity() {

    private var receipt: Bundle?= null
    private lateinit var mPurchaseHistory: PurchaseHistory
    private var isSucceed= false
    private var receiver: ResultReceiver?= null


    /**
     * whenStarted delays init() until the lifecycle reaches STARTED, so onCreate has already set
     * the layout and the lateinit mPurchaseHistory that init() reads.
     */
    init {
        lifecycleScope.launch {
            whenStarted {
                Log.e(TAG, "+ init{}.whenStarted: ")
                init()
            }
        }
    } // init


    suspend fun init() {
        try {
            receipt= intent.extras

            receiver= intent.extras?.getParcelable("receiver")

            // With no extras the screen keeps its default message and isSucceed stays false, so
            // closing it reports 2001.
            if(receipt == null)    return

            // Product Info.
            val language= Setting.getString("language", Key.Language.kr.toString())
            // productName is a bundle keyed by language code; when the language setting is unset,
            // the kr key is read.
            findViewById<TextView>(R.id.productNameTxt).text= "( " + receipt?.getBundle("productName")?.getString(language, "") + " )"

            // 구매정보 업데이트 상태 확인
            val done= mPurchaseHistory.request(lifecycleScope)?.await()

            // Receipt Info.
            val receiptId= receipt?.getString("id")
            Log.e(TAG, "+ init(): receiptId=$receiptId")

            // A missing receipt id leaves both the message and isSucceed unchanged.
            if(receiptId != null) {
                val receiptBundle= mPurchaseHistory.hasReceipt(receiptId)
                Log.e(TAG, "+ init(): purchaseReceipt ->\n" + TextUtil.formatBundleToString(receiptBundle))

                // Success requires the refreshed history to hold this receipt, and signInType is
                // then stored as 2.
                if(receiptBundle != null) {
                    isSucceed= true
                    findViewById<TextView>(R.id.msgTxt).text= Key.getString(R.string.purchase_completed)
                    Setting.putInt("signInType", 2)
                }
                else {
                    isSucceed= false
                    findViewById<TextView>(R.id.msgTxt).text= Key.getString(R.string.purchase_failed)

                }
            }


        }
        catch (e: Exception) {
            // Any exception ends init() early and keeps isSucceed at whatever value it had
            // reached.
            e.printStackTrace()
        }
    } // init()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.purchase_completion_activity)

        mPurchaseHistory= PurchaseHistory()

        applyLanguage()

    } // onCreate()


    fun onClick(v: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)

        // Back and confirm both send the result before finish(), so the caller gets the outcome
        // however the screen is closed.
        when(v.id) {
            R.id.backLayout    -> {
                sendResult()
                finish()
            }
            R.id.confirmBtn     -> {
                sendResult()
                finish()
            }
        } // when
    } // onClick()


    /**
     * Sends an empty bundle with 2000 on success and 2001 otherwise; without a receiver nothing is
     * sent.
     */
    private fun sendResult() {
        if(receiver != null) {
            val bundle= Bundle()

            if(isSucceed)   receiver?.send(2000, bundle)
            else            receiver?.send(2001, bundle)
        }
    } // sendResult()


    private fun applyLanguage() {
        setTitleBar(Key.getString(R.string.purchase_completion), R.drawable.selector_button_close, 0, 0)

        (findViewById<MaterialButton>(R.id.confirmBtn)).text= Key.getString(R.string.confirm)
    } // applyLanguage()


    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

    } // onActivityResult()



}
