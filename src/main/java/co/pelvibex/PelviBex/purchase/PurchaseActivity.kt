/*
 * Shows the purchase screen with two product cards, all-access and single class, and runs the
 * in-app purchase for whichever card the user picks. Setup reads the intent extras to decide which
 * cards are visible, then asks InAppManager for the products; its callback fills both cards and
 * attaches the subscription button handlers. A subscription click checks sign-in, connects, and
 * runs processPurchase: prepare, then query SKU details, then launch the Play billing flow. Play
 * reports back through onPurchasesUpdated and handlePurchase, which send the purchase to
 * InAppManager and open the completion screen. orderProduct and skuDetails carry the chosen
 * product from the click to those later callbacks.
 */
package co.pelvibex.PelviBex.purchase

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.ResultReceiver
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.popup.ConfirmPopUp
import co.pelvibex.PelviBex.signin.SignInMainActivity
import co.pelvibex.PelviBex.util.PelviBexUtil
import co.pelvibex.PelviBex.widget.PelviBexActivity

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.google.android.material.button.MaterialButton
import com.zenronex.library.util.Setting
import com.zenronex.library.util.TextUtil

import java.util.Calendar

/**
 * Implements PurchasesUpdatedListener, so Play billing results for flows launched here arrive in
 * onPurchasesUpdated; the activity is passed twice to the InAppManager constructor.
 */
class PurchaseActivity : PelviBexActivity(), View.OnClickListener, PurchasesUpdatedListener {
    /**
     * Read from the "subtypes" extra; only the exact value "ALL" hides the all-access card, and a
     * missing extra leaves it shown.
     */
    private var purchaseType: String? = null
    /**
     * A null or empty id hides the single-class card and shows the how-to-purchase group instead.
     */
    private var classId: String? = null
    /**
     * Null until the product request returns, so the all-access okBtn does nothing before then
     * because onClick uses ?.let.
     */
    var allAccessProduct:Bundle? = null
    /**
     * Filled by the same product callback; its "userData" and "content" bundles supply the card's
     * price and benefit text.
     */
    var singleClassProduct:Bundle? = null
    /**
     * Supplies the single-class card's cover image, class title and master name.
     */
    private var singleClassParent:Bundle? = null
    /**
     * Key looked up in the parent's "files" bundle to find the list of cover image names.
     */
    private var coverImgKey:String? = "classImage4on3"

    /**
     * Needed because the billing callbacks receive only Purchase objects, so the product sent to
     * sendPurchaseResultAsync must be kept from processPurchase.
     */
    private var orderProduct:Bundle? = null // 지금 구매하려는 상품 정보
    /**
     * Read in onPurchasesUpdated only for the SKU and type of the analytics event; both fall back
     * to empty strings when it is still null.
     */
    var skuDetails:SkuDetails? = null // 지금 구매하려는 상품 정보

    /**
     * Passed on unchanged to the web payment and completion activities.
     */
    private var receiver:ResultReceiver? = null

    lateinit var inAppManager:InAppManager

    /**
     * Elapsed-realtime stamp of the last accepted subscription click, used by isPossibleClick.
     */
    private var mLastClickTime:Long = 0

    /**
     * Labels are set before init runs; okBtn handlers are attached here, but subscriptionBtn
     * handlers are attached only after the products arrive.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.purchase_activity)
        applyLanguage()
        findViewById<View>(R.id.allAccessView).findViewById<Button>(R.id.okBtn).setOnClickListener(this)
        findViewById<View>(R.id.singleClassView).findViewById<Button>(R.id.okBtn).setOnClickListener(this)
        init()
    }

    /**
     * Closes the billing connection that InAppManager opened.
     */
    override fun onDestroy() {
        super.onDestroy()
        inAppManager.endConnection()
    }
    /**
     * The exit animation is set after super.finish so it replaces the default transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom)
    }
    private fun init() {
        try {
            purchaseType = intent.getStringExtra("subtypes")
            classId = intent.getStringExtra("id")
            receiver = intent.extras?.getParcelable<ResultReceiver>("receiver")
            findViewById<View>(R.id.allAccessView).visibility = if (purchaseType != "ALL") View.VISIBLE else View.GONE
            findViewById<View>(R.id.allAccessView).findViewById<View>(R.id.option1).visibility = View.VISIBLE
            findViewById<View>(R.id.allAccessView).findViewById<View>(R.id.option2).visibility = View.VISIBLE
            // ORing in the strike-through flag keeps any paint flags the layout already set on the
            // old price.
            findViewById<View>(R.id.allAccessView).findViewById<TextView>(R.id.oldPriceTxt).paintFlags = findViewById<View>(R.id.allAccessView).findViewById<TextView>(R.id.oldPriceTxt).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            findViewById<View>(R.id.allAccessView).findViewById<TextView>(R.id.oldPriceTxt).visibility = View.VISIBLE
            findViewById<View>(R.id.allAccessView).findViewById<TextView>(R.id.limitedTimeOfferTxt).visibility = View.VISIBLE
            // The how-to group is the reverse of the single-class card: shown only when no class
            // id was passed.
            val visibility = if (classId.isNullOrEmpty()) View.VISIBLE else View.GONE
            findViewById<Group>(R.id.howToPurchaseSingleClassGroup).visibility = visibility
            findViewById<View>(R.id.singleClassView).visibility = if(!classId.isNullOrEmpty()) View.VISIBLE else View.GONE
            // The spacer is shown only when both cards are visible; for example, classId "c1" with
            // subtype "CLASS" shows it, while subtype "ALL" hides it.
            findViewById<View>(R.id.dummyView).visibility = if(!classId.isNullOrEmpty() && findViewById<View>(R.id.allAccessView).visibility == View.VISIBLE) View.VISIBLE else View.GONE
            findViewById<View>(R.id.singleClassView).findViewById<Group>(R.id.masterCardGroup).visibility = View.VISIBLE
            inAppManager = InAppManager(lifecycleScope, this, this)
            // The callback uses only the first entry of the "docs" and "parents" lists; a missing
            // key gives null, which the apply methods treat as no product.
            inAppManager.requestProductsAsync(classId, true, classId == null){ docs, aaProducts ->
                val doc = docs?.get("docs")?.get(0)
                val parent = docs?.get("parents")?.get(0)
                applySingleClassProductResult(doc, parent)
                applyAllAccessProductResult(aaProducts?.get(0))
            }
        } catch (e: Exception) {
            // A setup failure is only printed, which leaves the cards in their layout state.
            e.printStackTrace()
        }
    }

    override fun onClick(v: View) {
        // The soft keyboard is hidden before any click is handled.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)
        when (v.id) {
            R.id.backBtn -> finish()
            // The card's okBtn takes its product to the web checkout.
            R.id.okBtn -> (if (v.parent == findViewById(R.id.allAccessView)) allAccessProduct else singleClassProduct)?.let { showPaymentWebActivity(it) }
        }
    }

    /**
     * AllAccess 상품 배치
     * @param doc
     */
    private fun applyAllAccessProductResult(doc: Bundle?) {
        // Stores the result even when it is null, which turns the okBtn into a no-op.
        try {
            this.allAccessProduct = doc
            if (null != doc) {
                // Only subtype "ALL" replaces the title; any other subtype keeps the layout text.
                when (doc.getString("subtype")) {
                    "ALL" -> findViewById<View>(R.id.allAccessView).findViewById<TextView>(R.id.titleTxt).text = Key.getString(R.string.all_access)
                }
                doc.getBundle("userData")?.let {
                    val price = it.getString("price", "0")
                    // Integer division of the stored price: "9900000" shows 9900, "12345" shows
                    // 12, and the default "0" shows 0. A non-numeric price throws, and the catch
                    // leaves the rest of the card unfilled.
                    val displayPrice = price.toInt() / 1000
                    findViewById<View>(R.id.allAccessView).findViewById<TextView>(R.id.priceTxt).text = TextUtil.formatCurrency(displayPrice)
                    val duration = it.getInt("duration")
                    val cal = Calendar.getInstance()
                    // A missing duration gives 0, so the renewal date is today; a duration of 30
                    // gives the date 30 days from now, formatted by Key.SDF_DATE.
                    cal.add(Calendar.DAY_OF_YEAR, duration)
                    val nextBillingDate = Key.SDF_DATE.format(cal.time)
                    // The formatted date replaces the "{date}" placeholder in the localized
                    // renewal text.
                    findViewById<View>(R.id.allAccessView).findViewById<TextView>(R.id.priceBenefitTxt).text = Key.getString(R.string.membership_auto_renews_on_date)!!.replace("{date}", nextBillingDate)
                }
                findViewById<View>(R.id.allAccessView).findViewById<MaterialButton>(R.id.subscriptionBtn).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (!isPossibleClick())
                            return
                        // A stored signInType of 0, the default, counts as not signed in and opens
                        // the sign-in screen instead of billing.
                        if (Setting.getInt("signInType", 0) == 0) {
                            showSignInMainActivity()
                        } else {
                            inAppManager.connect {
                                // Reads allAccessProduct when connect calls back, not when the
                                // click happened.
                                processPurchase(allAccessProduct)
                            }
                        }
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Does nothing for a null product, and stops without feedback when prepare returns no receipt.
     */
    internal fun processPurchase(product:Bundle?) {
        if (null != product) {
            orderProduct = product // 지금 구매하는 상품 정보 저장
            inAppManager.prepare(product){ receipt ->
                if(null != receipt) {
                    inAppManager.querySkuDetailsAsync(product){ result, skuDetailList->
                        if (skuDetailList.isNullOrEmpty()) {
                            // 상품 정보 잘못됨
                            Log.e(TAG, "+ doGooglePayment(): not exists sku detail")
                            ConfirmPopUp.show(this@PurchaseActivity, Key.getString(R.string.error_in_billing), null, false, object : ConfirmPopUp.DialogListener {
                                override fun onCancel() {}
                                override fun onConfirm() {}
                            })
                            return@querySkuDetailsAsync
                        }
                        if(result.responseCode == BillingResponseCode.OK) {
                            // 구글결제 시작
                            skuDetails = skuDetailList[0]
                            // The outcome of the flow arrives later in onPurchasesUpdated, not
                            // here.
                            inAppManager.launchBillingFlow(this@PurchaseActivity, skuDetails!!)
                        }
                    }
                }
            }
        }
    }

    /**
     * SingleClass 상품 배치
     * @param doc
     */
    private fun applySingleClassProductResult(doc: Bundle?, parent:Bundle?) {
        try {
            singleClassProduct = doc
            singleClassParent = parent
            // The language setting, Korean by default, is the key used to choose strings from the
            // "content", "title" and "name" bundles.
            val uiLangCode = Setting.getString("language", Key.Language.kr.toString())
            if (singleClassProduct != null) {
                when (singleClassProduct?.getString("subtype")) {
                    "CLASS" -> findViewById<View>(R.id.singleClassView).findViewById<TextView>(R.id.titleTxt).text = Key.getString(R.string.single_class)
                }
                singleClassProduct?.getBundle("userData")?.let {
                    val price = it.getString("price", "0")
                    val displayPrice = price.toInt() / 1000
                    findViewById<View>(R.id.singleClassView).findViewById<TextView>(R.id.priceTxt).text = TextUtil.formatCurrency(displayPrice)
                }
                // Set to null, which empties the text, when the content bundle has no entry for
                // the current language.
                findViewById<View>(R.id.singleClassView).findViewById<TextView>(R.id.priceBenefitTxt).text = singleClassProduct?.getBundle("content")?.getString(uiLangCode)
                findViewById<View>(R.id.singleClassView).findViewById<MaterialButton>(R.id.subscriptionBtn).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (!isPossibleClick())
                            return
                        if (Setting.getInt("signInType", 0) == 0) {
                            showSignInMainActivity()
                        } else {
                            inAppManager.connect {
                                processPurchase(singleClassProduct)
                            }
                        }
                    }
                })
            }
            singleClassParent?.let {
                // A parent without "id" or "files" throws here, and the catch leaves the image and
                // names unset.
                val id = it.getString("id")!!
                val files:Bundle = it.getBundle("files")!!
                val targetFile = files.getStringArrayList(coverImgKey)
                // The first image name in the list is downloaded into the card; an empty or
                // missing list clears the image instead.
                if (!targetFile.isNullOrEmpty()) {
                    val imgName = targetFile[0]
                    PelviBexUtil.downloadImage(id, imgName, findViewById<View>(R.id.singleClassView).findViewById<ImageView>(R.id.masterImg), context!!)
                } else {
                    PelviBexUtil.clearImage(findViewById<View>(R.id.singleClassView).findViewById<ImageView>(R.id.masterImg), context!!)
                }
                findViewById<View>(R.id.singleClassView).findViewById<TextView>(R.id.classNameTxt).text = it.getBundle("title")?.getString(uiLangCode)
                val user = it.getBundle("userData")
                if (user != null) {
                    // The master name is updated only when the parent has a "userData" bundle;
                    // otherwise the layout text stays.
                    findViewById<View>(R.id.singleClassView).findViewById<TextView>(R.id.masterNameTxt).text = user.getBundle("name")?.getString(uiLangCode)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 구글결제 후 결과
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchaseList: MutableList<Purchase>?) {
        val sku = skuDetails?.sku ?: ""
        val type = skuDetails?.type ?: ""
        // Every billing result is reported with its response code, including cancels.
        InAppManager.sendFirebaseEventOnPurchasesUpdated("onPurchasesUpdated", sku, type, billingResult.responseCode)
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> {
                Log.e(TAG, "+ onPurchasesUpdated(): OK")
                if (!purchaseList.isNullOrEmpty()) {
                    // Each purchase in the list is handled separately, and all of them are paired
                    // with the same orderProduct.
                    for (purchase in purchaseList)
                        handlePurchase(purchase)
                }
            }
            BillingResponseCode.USER_CANCELED -> {
                // A cancel is only logged; no popup is shown.
                Log.e(TAG, "+ onPurchasesUpdated(): USER_CANCELED")
            }
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // Handle an error caused by a user already purchasing the item.
                Log.e(TAG, "+ onPurchasesUpdated(): ITEM_ALREADY_OWNED")
                ConfirmPopUp.show(this, Key.getString(R.string.purchased_already), null, false, object : ConfirmPopUp.DialogListener {
                    override fun onCancel() {}
                    override fun onConfirm() {}
                })
            }
            else -> {
                // Handle any other error codes.
                Log.e(TAG, "+ onPurchasesUpdated(): Item not found or Google play billing error")
                ConfirmPopUp.show(this, Key.getString(R.string.error_in_billing), null, false, object : ConfirmPopUp.DialogListener {
                    override fun onCancel() {}
                    override fun onConfirm() {}
                })
            }
        }
    }
    /**
     * The purchase is sent to InAppManager with the stored product; a null receipt stops the
     * chain. A non-OK result from processingPurchases ends without any message.
     */
    private fun handlePurchase(purchase: Purchase) {
        inAppManager.sendPurchaseResultAsync(orderProduct, purchase){ receipt->
            if(null != receipt) {
                inAppManager.processingPurchases(purchase, receipt){ billingResult, msg ->
                    if (billingResult.responseCode == BillingResponseCode.OK) {
                        Log.e(TAG, "+ processingPurchases():\n" + billingResult.debugMessage)
                        showPurchaseCompletionActivity((receipt))
                        // Tells other screens listening for ACTION_PURCHASE_COMPLETE that a
                        // purchase finished.
                        LocalBroadcastManager.getInstance(context!!).sendBroadcast(Intent(Key.ACTION_PURCHASE_COMPLETE))
                    }
                }
            }
        }
    }

    private fun showPaymentWebActivity(doc:Bundle?) {
        val i = Intent(this, PaymentWebActivity::class.java)
        // Copies every product field into the extras; onClick calls this only with a non-null
        // product.
        i.putExtras(doc!!)
        i.putExtra("receiver", receiver)
        startActivity(i, ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_right, R.anim.slide_out_left).toBundle())
    }

    internal fun showPurchaseCompletionActivity(resultReceipt: Bundle?) {
        // This screen finishes before the completion screen starts, so back navigation from the
        // completion screen does not return here.
        finish()
        val i = Intent(this, PurchaseCompletionActivity::class.java)
        // The receipt bundle becomes the completion screen's extras.
        i.putExtras(resultReceipt!!)
        i.putExtra("receiver", receiver)
        startActivity(i, ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, R.anim.slide_out_left).toBundle())
    }

    internal fun showSignInMainActivity() {
        // This screen stays open under sign-in; the sign-in state is checked again only on the
        // next subscription click.
        val i = Intent(context, SignInMainActivity::class.java)
        startActivity(i, ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, R.anim.slide_out_left).toBundle())
    }

    private fun applyLanguage() {
        // Sets the title bar text and close icon; all labels come from Key.getString.
        setTitleBar(Key.getString(R.string.membership_selection), R.drawable.selector_button_close, 0, 0)
        findViewById<View>(R.id.allAccessView).findViewById<TextView>(R.id.periodTxt).text = Key.getString(R.string.all_access_period)
        findViewById<View>(R.id.allAccessView).findViewById<View>(R.id.option0).findViewById<TextView>(R.id.optionTitleTxt).text = Key.getString(R.string.all_lesson_available)
        findViewById<View>(R.id.allAccessView).findViewById<View>(R.id.option0).findViewById<TextView>(R.id.optionDescTxt).text = Key.getString(R.string.updated_1_person_per_month)
        findViewById<View>(R.id.allAccessView).findViewById<View>(R.id.option1).findViewById<TextView>(R.id.optionTitleTxt).text = Key.getString(R.string.mail_notification_service)
        findViewById<View>(R.id.allAccessView).findViewById<View>(R.id.option1).findViewById<TextView>(R.id.optionDescTxt).text = Key.getString(R.string.notified_via_email_prior_to_renewal)
        findViewById<View>(R.id.allAccessView).findViewById<View>(R.id.option2).findViewById<TextView>(R.id.optionTitleTxt).text = Key.getString(R.string.multi_device)
        findViewById<View>(R.id.allAccessView).findViewById<View>(R.id.option2).findViewById<TextView>(R.id.optionDescTxt).text = Key.getString(R.string.various_devices_one_payment)
        findViewById<View>(R.id.allAccessView).findViewById<MaterialButton>(R.id.subscriptionBtn).text = Key.getString(R.string.membership_subscription)
        findViewById<TextView>(R.id.howToPurchaseSingleClassTextView).text = Key.getString(R.string.how_to_purchase_single_class)
        findViewById<View>(R.id.singleClassView).findViewById<TextView>(R.id.periodTxt).text = Key.getString(R.string.single_class_period)
        findViewById<View>(R.id.singleClassView).findViewById<View>(R.id.option0).findViewById<TextView>(R.id.optionTitleTxt).text = Key.getString(R.string.multi_device)
        findViewById<View>(R.id.singleClassView).findViewById<View>(R.id.option0).findViewById<TextView>(R.id.optionDescTxt).text = Key.getString(R.string.various_devices_one_payment)
        findViewById<View>(R.id.singleClassView).findViewById<MaterialButton>(R.id.subscriptionBtn).text = Key.getString(R.string.purchase_a_class)
        findViewById<TextView>(R.id.guideTxt).text = TextUtil.fromHtml(Key.getString(R.string.purchase_description))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only calls super; no request code is handled here.
        super.onActivityResult(requestCode, resultCode, data)
    }
    internal fun isPossibleClick():Boolean {
        // Rejects a click less than 1000 ms after the last accepted one. For example, with an
        // accepted click at 5000, a click at 5600 is rejected and one at 6000 is accepted.
        // Rejected clicks do not restart the timer, and both subscription buttons share it.
        if(SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return false;
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        return true
    }
}
