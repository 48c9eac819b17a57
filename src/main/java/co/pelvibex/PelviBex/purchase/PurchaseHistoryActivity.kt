/*
 * Shows the user's purchase history as two lists, active subscriptions and expired ones, and fills
 * in the localized labels and the price guide on the same screen. onCreate builds a
 * PurchaseHistory and gives each RecyclerView an adapter over one of its two lists. A coroutine
 * started in the constructor waits until the activity is started, requests the history, then calls
 * updateList to toggle the empty-state texts and refresh both adapters. Each row picks a
 * single-class or all-access layout from its "subtype" value, and its date line depends on which
 * list it is in.
 */
package co.pelvibex.PelviBex.purchase

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.livedata.PurchaseHistory
import co.pelvibex.PelviBex.widget.PelviBexActivity
import com.zenronex.library.util.DateUtil
import com.zenronex.library.util.Setting
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.launch

class PurchaseHistoryActivity : PelviBexActivity(), View.OnClickListener {
	private lateinit var mPurchaseHistory: PurchaseHistory;
	private lateinit var noExpiredAdapter: ReceiptListAdapter
	private lateinit var expiredAdapter: ReceiptListAdapter

	/** 구매내역 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.purchase_history_activity)

		// This must be set before either adapter is built below, because each adapter is handed
		// one of this object's lists.
		mPurchaseHistory = PurchaseHistory();

		findViewById<RecyclerView>(R.id.noExpiredList).let {
			it.layoutManager = LinearLayoutManager(it.context, LinearLayoutManager.VERTICAL, false)
			noExpiredAdapter = ReceiptListAdapter(mPurchaseHistory.noExpiredItems, true)
			it.adapter = noExpiredAdapter
		}
		findViewById<RecyclerView>(R.id.expiredList).let {
			it.layoutManager = LinearLayoutManager(it.context, LinearLayoutManager.VERTICAL, false)
			expiredAdapter = ReceiptListAdapter(mPurchaseHistory.expiredItems, false)
			it.adapter = expiredAdapter
		}

		applyLanguage();
	}

	override fun finish() {
		super.finish()
		overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom)
	}

	/**
	 * This runs in the constructor, before onCreate. whenStarted suspends until the lifecycle
	 * reaches STARTED, which comes after onCreate, so the lateinit history and adapters are set by
	 * the time init() uses them.
	 */
	init {
		lifecycleScope.launch {
			whenStarted {
				Log.e(TAG, "+ init{}.whenStarted: ")
				init()
			}
		}
	}

	/**
	 * If request returns null there is nothing to await, and the lists are refreshed at once with
	 * whatever the history already holds.
	 */
	suspend fun init() {
		val listener = mPurchaseHistory.request(lifecycleScope);
		listener?.await();
		updateList();
	}

	override fun onClick(v: View) {
		(getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)
		when (v.id) {
			R.id.purchaseBtn -> {
				showPurchaseActivity()
			}
			R.id.closeBtn -> {
				this@PurchaseHistoryActivity.finish();
			}
		}
	}

	/**
	 * The adapters read the lists they were given in onCreate. notifyDataSetChanged therefore
	 * shows new rows only if the history fills those same list objects. The guide group appears
	 * only when both lists are empty.
	 */
	private fun updateList() {
		if (mPurchaseHistory.noExpiredItems.size == 0 && mPurchaseHistory.expiredItems.size == 0) {
			this@PurchaseHistoryActivity.findViewById<TextView>(R.id.noExpiredListNotExistTxt).visibility = View.VISIBLE;
			this@PurchaseHistoryActivity.findViewById<TextView>(R.id.expiredListNotExistTxt).visibility = View.VISIBLE;
			this@PurchaseHistoryActivity.findViewById<androidx.constraintlayout.widget.Group>(R.id.guideViewGroup).visibility = View.VISIBLE;
		} else {
			if (mPurchaseHistory.noExpiredItems.size == 0) {
				this@PurchaseHistoryActivity.findViewById<TextView>(R.id.noExpiredListNotExistTxt).visibility = View.VISIBLE;
			} else {
				this@PurchaseHistoryActivity.findViewById<TextView>(R.id.noExpiredListNotExistTxt).visibility = View.GONE;
			}
			noExpiredAdapter.notifyDataSetChanged()

			if (mPurchaseHistory.expiredItems.size == 0) {
				this@PurchaseHistoryActivity.findViewById<TextView>(R.id.expiredListNotExistTxt).visibility = View.VISIBLE;
			} else {
				this@PurchaseHistoryActivity.findViewById<TextView>(R.id.expiredListNotExistTxt).visibility = View.GONE;
			}
			expiredAdapter.notifyDataSetChanged()

			this@PurchaseHistoryActivity.findViewById<androidx.constraintlayout.widget.Group>(R.id.guideViewGroup).visibility = View.GONE;
		}
	}

	private fun showPurchaseActivity() {
		// The slide-in and slide-out animations go in the options bundle, so they apply to this
		// launch only.
		startActivity(Intent(this, PurchaseActivity::class.java), ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_right, R.anim.slide_out_left).toBundle())
	}

	private fun applyLanguage() {
		setTitleBar(Key.getString(R.string.purchase_history), R.drawable.selector_button_close, 0, 0);
		this@PurchaseHistoryActivity.findViewById<TextView>(R.id.noExpiredListTitle).text = Key.getString(R.string.subscriptions)
		this@PurchaseHistoryActivity.findViewById<TextView>(R.id.noExpiredListNotExistTxt).text = Key.getString(R.string.no_subscription_classes)
		this@PurchaseHistoryActivity.findViewById<TextView>(R.id.expiredListTitle).text = Key.getString(R.string.expired_subscription_items)
		this@PurchaseHistoryActivity.findViewById<TextView>(R.id.expiredListNotExistTxt).text = Key.getString(R.string.no_subscription_classes)
		this@PurchaseHistoryActivity.findViewById<TextView>(R.id.purchaseGuideTxt).text = Key.getString(R.string.purchase_guide)
		// priceDesc0 and priceDesc1 contain views with the same ids, so each lookup is scoped to
		// its own container. Without that, findViewById would return the first match for both
		// blocks.
		this@PurchaseHistoryActivity.findViewById<View>(R.id.priceDesc0).let {
			it.findViewById<ImageView>(R.id.iconImg).setImageResource(R.drawable.icon_all_xs)
			it.findViewById<TextView>(R.id.titleTxt).text = getString(R.string.all_access)
			it.findViewById<TextView>(R.id.priceUnit).text = Key.getString(R.string.price_unit)
			it.findViewById<TextView>(R.id.priceTxt).text = getString(R.string.all_access_limited_time_price)
			it.findViewById<TextView>(R.id.periodTxt).text = Key.getString(R.string.all_access_period)
			it.findViewById<TextView>(R.id.contentTxt).text = Key.getString(R.string.all_access_content)
		}
		this@PurchaseHistoryActivity.findViewById<View>(R.id.priceDesc1).let {
			it.findViewById<ImageView>(R.id.iconImg).setImageResource(R.drawable.icon_single_s)
			it.findViewById<TextView>(R.id.titleTxt).text = getString(R.string.single_class)
			it.findViewById<TextView>(R.id.priceUnit).text = Key.getString(R.string.price_unit)
			it.findViewById<TextView>(R.id.priceTxt).text = getString(R.string.single_class_price)
			it.findViewById<TextView>(R.id.periodTxt).text = Key.getString(R.string.single_class_period)
			it.findViewById<TextView>(R.id.contentTxt).text = Key.getString(R.string.single_class_content)
		}
		this@PurchaseHistoryActivity.findViewById<com.google.android.material.button.MaterialButton>(R.id.subscriptionBtn).text = Key.getString(R.string.membership_subscription)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
	}

	private inner class ReceiptListAdapter(items: ArrayList<Bundle>, isNoExpiredList: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		/**
		 * View type 0 means single-class rows and 1 means all-access rows. getItemViewType returns
		 * one of these two values, and onCreateViewHolder checks for it.
		 */
		var ITEM_VIEW_CLASS = 0
			private set
		val ITEM_VIEW_ALL = 1
		private var listItems: ArrayList<Bundle> = items
		private var isNoExpiredList: Boolean = isNoExpiredList
		private val endCal = Calendar.getInstance();

		override fun getItemViewType(position: Int): Int {
			// Only the exact string "ALL" selects the all-access layout. Any other subtype, or a
			// missing one (null), falls through to the single-class layout.
			return when (listItems.get(position).getString("subtype")) {
				"ALL" -> {
					ITEM_VIEW_ALL
				}
				else -> {
					ITEM_VIEW_CLASS
				}
			}
		}

		override fun getItemCount(): Int {
			return listItems.size
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
			if (viewType == ITEM_VIEW_CLASS) {
				// The view is inflated with no parent, so its root layout_* attributes are not
				// applied. The explicit params make the row fill the list's width, with a height
				// that wraps its content.
				return SingleClassViewHolder(View.inflate(getContext(), R.layout.purchase_list_item_single_class, null)).also {
					it.itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				}
			} else {
				return AllAccessViewHolder(View.inflate(getContext(), R.layout.purchase_list_item_all_access, null)).also {
					it.itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				}
			}
		}

		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			val itemHolder = holder as ItemViewHolder
			val items = listItems.get(position)
			itemHolder.onBindViewData(items)
		}

		abstract inner class ItemViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
			abstract fun onBindViewData(items: Bundle)
		}
		inner class SingleClassViewHolder internal constructor(itemView: View) : ItemViewHolder(itemView) {
			override fun onBindViewData(item: Bundle) {
				try {
					// The activated state is true only in the active list, so state-list drawables
					// in the row can style active and expired entries differently.
					itemView.isActivated = isNoExpiredList
					// The stored "language" setting is used as the key into the parent's localized
					// name and title bundles, with the kr value as the default.
					val language = Setting.getString("language", Key.Language.kr.toString())
					val parent = mPurchaseHistory.getParent(item.getString("parentId"))
					var masterName: String? = ""
					var itemTitle: String? = ""

					if (parent != null) {
						masterName = parent.getBundle("userData")?.getBundle("name")?.getString(language)
						itemTitle = parent.getBundle("title")?.getString(language)
					}
					// If no parent is found, both parts stay empty and the text reads " ()". If a
					// parent is found but a key is missing, the Kotlin template prints "null" in
					// that place.
					itemView.findViewById<AppCompatTextView>(R.id.masterNameTxt).text = "$masterName ($itemTitle)"

					val orderItemDate = item.getLong("orderDate")
					val expireItemDate = item.getLong("expireDate")
					item.getBundle("userData")?.getString("androidId", "")
					if (isNoExpiredList) {
						// 구독 종료일이 현재로부터 100년 넘는경우 => 구독권의 종료일은 현재시간으로 부터 100년 뒤
						val curDate = Calendar.getInstance();
						// Integer division turns days into whole years. For example, 36,600 days
						// gives 100 and takes the far-future branch, while 36,499 days gives 99.
						val daysBetween: Int = DateUtil.daysBetween(curDate.timeInMillis, expireItemDate) / 365
						// An end date 100 or more years away marks an open-ended subscription.
						// Such a row shows its order date with the purchase label instead of an
						// end date.
						if (daysBetween >= 100) {
							itemView.findViewById<TextView>(R.id.dateTxt).text = Key.SDF_DATE.format(Date(orderItemDate));
							itemView.findViewById<TextView>(R.id.dateTypeTxt).text = Key.getString(R.string.purchase);
						} else {
							// Bundle.getLong returns 0 for a missing key. In that case the date
							// text is not set, and the expired label is still applied.
							if (expireItemDate != 0L) {
								itemView.findViewById<TextView>(R.id.dateTxt).text = Key.SDF_DATE.format(Date(expireItemDate));
							}
							itemView.findViewById<TextView>(R.id.dateTypeTxt).text = Key.getString(R.string.expired);
						}
					} else {
						if (expireItemDate != 0L) {
							itemView.findViewById<TextView>(R.id.dateTxt).text = Key.SDF_DATE.format(Date(expireItemDate));
						}
						itemView.findViewById<TextView>(R.id.dateTypeTxt).text = Key.getString(R.string.expired);
					}
				} catch (e: Exception) {
					e.printStackTrace();
				}
			}
		}

		inner class AllAccessViewHolder internal constructor(itemView: View) : ItemViewHolder(itemView) {
			override fun onBindViewData(item: Bundle) {
				try {
					itemView.isActivated = isNoExpiredList
					// dateTxt
					val orderItmeDate = item.getLong("orderDate");
					val expireItemDate = item.getLong("expireDate");
					// All-access rows always show the expire date with the expired label,
					// whichever list they are in. Only the activated state above tells the two
					// lists apart.
					itemView.findViewById<TextView>(R.id.dateTxt).text = Key.SDF_DATE.format(Date(expireItemDate))
					itemView.findViewById<TextView>(R.id.dateTypeTxt).text = Key.getString(R.string.expired)
				} catch (e: Exception) {
					e.printStackTrace();
				}
			}
		}
	}


}
