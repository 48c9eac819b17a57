/*
 * Shows a lesson video's caption script as one scrollable text, colors the caption that matches
 * the player time, and lets the user turn text selections into saved highlight or memo notes.
 * setScript must run first. It joins the chosen language's captions into the text view and writes
 * each caption's character range back into its bundle, and setCurrentCaption later reads those
 * ranges to color the caption and scroll it toward the middle. User notes are spans on that same
 * text, tracked by id in userNoteItems. Touching the text opens a PopupWindow whose menu depends
 * on whether a note span or a plain selection was hit. Note save and delete requests run as
 * coroutines that share the onReq flag.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.app.ActivityOptions
import android.content.Intent
import android.graphics.Color
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.text.Selection
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.ActionMode
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.share.SharingActivity
import co.pelvibex.PelviBex.widget.FontColorSpan
import co.pelvibex.PelviBex.widget.PlayerStopTouchView
import co.pelvibex.PelviBex.widget.ScriptTextSelectionCallBack
import co.pelvibex.PelviBex.widget.ScriptTextView
import co.pelvibex.PelviBex.widget.UserNoteSpan

import com.zenronex.library.template.BasicFragment
import com.zenronex.library.util.DisplayUtil
import com.zenronex.library.util.Setting

import java.util.HashMap

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScriptFragment : BasicFragment() {
	/**
	 * Set in onCreate by casting the activity, so this fragment only works inside
	 * LessonPlayerVerticalActivity; any other host throws ClassCastException.
	 */
	lateinit var host: LessonPlayerVerticalActivity
	/**
	 * The language bundle chosen by setScript; its "captions" list carries the start/end offsets
	 * written there, and null means no script is shown.
	 */
	private var curScript: Bundle? = null
	/**
	 * The single span marking the current caption, kept so the next caption can remove it before
	 * adding its own.
	 */
	private var curCaptionSpan: ForegroundColorSpan? = null
	private var curCaptionColor = Color.WHITE

	/**
	 * Mode values passed to buildScriptPopupMenu: a fresh selection, an existing highlight, or an
	 * existing memo.
	 */
	private var SCRIPT_POPUP_NEW = 0
	private var SCRIPT_POPUP_HIGHLIGHT_EDIT = 1
	private var SCRIPT_POPUP_MEMO_EDIT = 2
	/**
	 * The note span the open popup refers to; cleared by the popup's dismiss listener and read by
	 * the scroll listener to keep the popup beside that span.
	 */
	private var selNoteSpan: UserNoteSpan? = null
	lateinit var scriptPopup: PopupWindow

	/**
	 * Note spans keyed by the note's "id", filled by addUserNoteSpan and searched by
	 * findUserNoteSpan on touch.
	 */
	var userNoteItems = HashMap<String, UserNoteSpan>()

	/**
	 * Maps the character offset where a layout line starts to that line's index; emptied by
	 * setScript and rebuilt lazily in setCurrentCaption once layout exists.
	 */
	private val lineMap: HashMap<Int, Int> = HashMap()

	/**
	 * True while a save or delete request is pending; a second request started meanwhile returns
	 * at once without sending anything.
	 */
	private var onReq = false
//	===================================================================================================

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The cast happens before any view exists, so later methods can use host freely.
		host = activity as LessonPlayerVerticalActivity
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		contentView = inflater.inflate(R.layout.script_fragment, container, false)
		return contentView
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		val playerStopTouchView =
			requireView().findViewById<PlayerStopTouchView>(R.id.playerStopTouchView)
		playerStopTouchView.init(host)

		initScriptPopup()
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
	}

//	===================================================================================================

	private fun TEST_SPAN() {
		// Replaces the script with a fixed sample, colors offsets 0 to 6 and puts a MEMO note span
		// on the first character.
		val text = "012345\n6789*"
		var spannable: Spannable = SpannableString(text)

		val scriptTxt =
			requireView().findViewById<ScriptTextView>(R.id.scriptTxt)
		scriptTxt.setText(spannable)

		var spannableString = scriptTxt.getText() as SpannableString
		spannableString.setSpan(FontColorSpan(curCaptionColor), 0, 6, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
		spannableString.setSpan(UserNoteSpan("MEMO", 0, 1), 0, 1,
			Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
	}

//	===================================================================================================

	fun setScript(selLanguage: String?) {
		// A null language clears the text and forgets the current script.
		if (selLanguage == null) {
			curScript = null
			val scriptTxt =
				requireView().findViewById<ScriptTextView>(R.id.scriptTxt)
			scriptTxt.setText(null)
			return
		}

		try {
			var findScript: Bundle? = null
			// Every bundle is checked without stopping early, so if several share the language the
			// last one in the list is used.
			for (bundle in host.videoScriptList) {
				val language = bundle.getString("language")

				Log.e(TAG, "+ applyScript(): language=" + language)
				if (!language.isNullOrEmpty() && language == selLanguage) {
					findScript = bundle
				}
			}

			if (findScript != null) {
				curScript = findScript

				val scriptTxt =
					requireView().findViewById<ScriptTextView>(R.id.scriptTxt)
				scriptTxt.setText(null)

				// Line starts change with new text, so the map is dropped here and rebuilt on the
				// next caption update.
				lineMap.clear()
//				스크립트 문자열 만들기
				val captions = curScript?.getParcelableArrayList<Bundle>("captions")
				val strBuf = StringBuilder()
				// Captions are joined with newline separators, and each caption's [start, end)
				// offset is stored back into its own bundle; for captions "Hi" and "Yo" the text
				// is "Hi\nYo" with ranges 0–2 and 3–5. A missing "captions" list throws at the !!
				// and is caught below, leaving the text empty.
				for (i in captions!!.indices) {
					val caption = captions[i]
					val text = caption.getString("text", "")

					val start = strBuf.length
					val end = start + text.length

					caption.putInt("start", start)
					caption.putInt("end", end)

					strBuf.append(text)

					// No newline after the last caption, so the text never ends with an empty
					// line.
					if (i < captions.size - 1) {
						strBuf.append("\n")
					}
				}

				// The text is set as a SpannableString because the span methods below cast getText
				// back to that type.
				val spannable = SpannableString(strBuf.toString())
				scriptTxt.setText(spannable)
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	fun getLineMap(): HashMap<Int, Int> {
		return lineMap
	}

	fun setCurrentCaption(curTime: Int) {
		// While paused the highlight and scroll position stay as they are.
		if (host.isPaused)
			return

		try {
			val captions = curScript?.getParcelableArrayList<Bundle>("captions") ?: return
			var curCaption: Bundle? = null
			// A caption matches when curTime equals one of the values in its "timeRange" list; the
			// break only leaves the inner loop, so when several captions match, the last one wins.
			for (caption in captions) {
				val timeRange = caption.getIntegerArrayList("timeRange")
				if (timeRange != null) {
					for (time in timeRange) {
						if (time == curTime) {
							curCaption = caption;
							break
						}
					}
				}
			}

			if (curCaption != null) {
				val start = curCaption.getInt("start")
				val end = curCaption.getInt("end")

				setCurCaptionSpan(start, end)

				val scriptTxt =
					requireView().findViewById<ScriptTextView>(R.id.scriptTxt)
				// The map is built only once per script, on the first matched caption, since
				// getLayout is needed and is ready by then.
				if (lineMap.isEmpty()) {
					val lineCount = scriptTxt.getLineCount()
					for (i in 0 until lineCount) {
						val lineStart = scriptTxt.getLayout().getLineStart(i)
						lineMap.put(lineStart, i)
					}
				}
				val curLine = lineMap[start] ?: 0

				// Posted so the measurement runs after the text view has laid out the new span.
				scriptTxt.post {
					val rect = Rect()
					val scriptScroll =
						requireView().findViewById<NestedScrollView>(R.id.scriptScroll)
					scriptScroll.getLocalVisibleRect(rect)
					val scrollHeight = rect.height()
					// The target puts the caption's top one line above the middle of the visible
					// area. With a visible height of 800 and lineHeight 50 the threshold is 350; a
					// caption at lineY 1000 scrolls to 650. When the line is above the visible top
					// and lineY is under 350, the view scrolls to 0 instead.
					val scrollOffset = scrollHeight / 2
					val lineY = scriptTxt.getLayout().getLineTop(curLine)

					if (rect.top > lineY) {
						if (scrollOffset - scriptTxt.lineHeight > lineY) {
							scriptScroll.smoothScrollTo(0, 0)
						} else {
							scriptScroll.smoothScrollTo(
								0,
								(lineY - (scrollOffset - scriptTxt.lineHeight))
							)
						}
					} else if (scrollOffset - scriptTxt.lineHeight < lineY) {
						scriptScroll.smoothScrollTo(
							0,
							(lineY - (scrollOffset - scriptTxt.lineHeight))
						)
					}
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	//	스크립트에 캡션 스트라이크 스팬 적용
	private fun setCurCaptionSpan(start: Int, end: Int) {
		try {
			val scriptTxt =
				requireView().findViewById<ScriptTextView>(R.id.scriptTxt)
			// If the text is not a SpannableString the cast throws and the catch below leaves the
			// old highlight in place.
			val sb = scriptTxt.getText() as SpannableString

			if (curCaptionSpan != null) {
				sb.removeSpan(curCaptionSpan)
			}

			// A new span object is made each time so removeSpan above always targets the one span
			// this fragment added.
			curCaptionSpan = ForegroundColorSpan(curCaptionColor);

			sb.setSpan(curCaptionSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * Removes the caption color and, when asked, scrolls back to the top after the pending layout
	 * pass.
	 */
	fun clearCurCaption(scrollToTop: Boolean) {
		try {
			val scriptTxt =
				requireView().findViewById<ScriptTextView>(R.id.scriptTxt)
			val sb = scriptTxt.getText() as SpannableString

			if (curCaptionSpan != null) {
				sb.removeSpan(curCaptionSpan)
				curCaptionSpan = null
			}

			if (scrollToTop) {
				scriptTxt.post {
					val scriptScroll =
						requireView().findViewById<NestedScrollView>(R.id.scriptScroll)
					scriptScroll.smoothScrollTo(0, 0)
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

//	===================================================================================================

	@Synchronized
	fun addUserNoteSpan(id: String, userNote: Bundle) {
		try {
			// The id is written into the note so deleteUserNoteSpan and the delete menu can find
			// the map key from the span alone.
			userNote.putString("id", id)
			val userData = userNote.getBundle("userData")!!
			val startPosition = userData.getInt("startPosition")
			// The key "endPosition " includes a trailing space; getScriptTextSelection and
			// setScriptTextSelection use the same spelling, so all three must change together.
			val endPosition = userData.getInt("endPosition ")
			val type = userNote.getString("type")
			val title = userNote.getString("title")
			Log.e(TAG, "+ addUserNoteSpan(): " + startPosition + "~" + endPosition + " / " + title?.length + " ->\n["+title+"]")

			val scriptTxt =
				requireView().findViewById<ScriptTextView>(R.id.scriptTxt)
			val sb = scriptTxt.text as SpannableString
			val span = UserNoteSpan(type, startPosition, endPosition)
			span.userNote = userNote
			sb.setSpan(span, startPosition, endPosition, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

			// A repeated id replaces the map entry; the span already on the text from the earlier
			// call is not removed here.
			userNoteItems.put(id, span)

			Log.e(TAG, "+ addUserNoteSpan(): userNoteItems.ids=" + userNoteItems.keys)
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	@Synchronized
	fun deleteUserNoteSpan(userNoteSpan: UserNoteSpan) {
		try {
			val scriptTxt =
				requireView().findViewById<ScriptTextView>(R.id.scriptTxt)
			val sb = scriptTxt.text as SpannableString
			// The span is removed from the text first, then the map entry is dropped by the id
			// stored in the note.
			sb.removeSpan(userNoteSpan)

			val itemId = userNoteSpan.userNote.getString("id")
			if (userNoteItems.containsKey(itemId)) {
				userNoteItems.remove(itemId)
				Log.e(TAG, "+ deleteUserNoteSpan(): deleted=" + itemId)
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

//	===================================================================================================
//	textSelection <--> userNote 전환
	private fun findUserNoteSpan(position: Int, position2: Int): UserNoteSpan? {
		// Returns the first span, in HashMap iteration order, whose inclusive range [start, end]
		// contains position; overlapping notes have no defined priority.
		var item: UserNoteSpan?

		for (id in userNoteItems.keys) {
			item = userNoteItems[id]
			if (item != null && item.start <= position && position <= item.end) {
				return item
			}
		}

		return null
	}

//	===================================================================================================
//	스크립트 텍스트뷰 팝업메뉴관련

	private fun initScriptPopup() {
		val scriptTxt =
			requireView().findViewById<ScriptTextView>(R.id.scriptTxt)
		// Installs the custom action-mode callback for text selection, and the menu shown is this
		// fragment's PopupWindow.
		val callback: ActionMode.Callback = ScriptTextSelectionCallBack()
		scriptTxt.customSelectionActionModeCallback = callback

		scriptPopup = PopupWindow()

		val view =
			View.inflate(context, R.layout.script_action_popup, null)
		scriptPopup.contentView = view
		scriptPopup.width = ViewGroup.LayoutParams.WRAP_CONTENT
		scriptPopup.height = ViewGroup.LayoutParams.WRAP_CONTENT
		// Dismissing the popup by any path forgets the note it was showing.
		scriptPopup.setOnDismissListener {
			selNoteSpan = null
		}

		val scriptScroll =
			requireView().findViewById<NestedScrollView>(R.id.scriptScroll)
		// On scroll the popup follows the live selection if there is one, otherwise the selected
		// note span; setScriptPopupPosition dismisses it when the target leaves the visible area.
		scriptScroll.setOnScrollChangeListener(
			NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
				if (scriptTxt.hasSelection()) {
					setScriptPopupPosition(scriptTxt.selectionStart, scriptTxt.selectionEnd)
				} else if (selNoteSpan != null) {
					setScriptPopupPosition(selNoteSpan!!.start, selNoteSpan!!.end)
				}
			}
		)

		scriptTxt.setSelectionChangeListener(object : ScriptTextView.SelectionChangeListener {
			override fun onTextSelected() {
				// Only repositions an already open popup; opening is left to onTextTouched.
				if (scriptPopup.isShowing) {
					setScriptPopupPosition(scriptTxt.selectionStart, scriptTxt.selectionEnd)
				}
			}

			override fun onTextUnselected() {
				scriptPopup.dismiss()
			}

			override fun onTextTouched(startPosition: Int, endPosition: Int) {
				val userNoteSpan: UserNoteSpan? = findUserNoteSpan(startPosition, endPosition)

				Log.e(TAG, "+ onTextTouched(): startPosition/endPosition/userNote= "+startPosition+" / "+endPosition+" / userNoteSpan:\n"+userNoteSpan?.userNote)

				// A touched note span takes priority over any current selection, which is dropped
				// by clearing focus.
				if (userNoteSpan != null) {
					if (scriptTxt.hasSelection()) {
//			  				 스팬메모 팝업이 먼저 열려야 한다면 기존 텍스트선택 포커스 clear한다.
						scriptTxt.clearFocus()
					}

					val type = userNoteSpan.userNote.getString("type")
					val isMemo = "MEMO" == type
					val isHighlight = "HIGHLIGHT" == type
					// Types other than "MEMO" and "HIGHLIGHT" rebuild no menu, so the popup keeps
					// its previous items but still moves to the span.
					if (isHighlight) {
						buildScriptPopupMenu(SCRIPT_POPUP_HIGHLIGHT_EDIT, userNoteSpan)
					} else if (isMemo) {
						buildScriptPopupMenu(SCRIPT_POPUP_MEMO_EDIT, userNoteSpan)
					}

					setScriptPopupPosition(userNoteSpan.start, userNoteSpan.end)
				} else if (scriptTxt.hasSelection()) {
					buildScriptPopupMenu(SCRIPT_POPUP_NEW, null)
					setScriptPopupPosition(scriptTxt.selectionStart, scriptTxt.selectionEnd)
				}
			}
		})
	}

	private fun buildScriptPopupMenu(type: Int, savedNoteSpan: UserNoteSpan?) {
		// The popup's layout root is cleared and refilled on each call, so items from the previous
		// mode never remain.
		val viewGroup = scriptPopup.contentView as ViewGroup;
		viewGroup.removeAllViews()

		if (type == SCRIPT_POPUP_NEW) {
			var textView = View.inflate(context, R.layout.script_action_popup_menu, null) as TextView
			textView.text = Key.getString(R.string.highlight)
			textView.setPadding(DisplayUtil.DpToPx(16f), 0, DisplayUtil.DpToPx(4f), DisplayUtil.DpToPx(7f))
			val layoutParams = LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT
			)
			viewGroup.addView(textView, layoutParams)
			textView.setOnClickListener {
//				선택영역을 하이라이트로 저장
				val bundle = getScriptTextSelection()
				bundle.putString("type", "HIGHLIGHT")
				// The save runs as a coroutine; the popup closes right away without waiting for
				// the response.
				lifecycleScope.launch {
					requestUserNoteSave(bundle)
				}

				scriptPopup.dismiss()
				val scriptTxt =
					requireView().findViewById<ScriptTextView>(R.id.scriptTxt)
				scriptTxt.clearFocus()
			}

			textView = View.inflate(context, R.layout.script_action_popup_menu, null) as TextView
			textView.text = Key.getString(R.string.memo)
			val layoutParams2 = LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 1.0f
			)
			viewGroup.addView(textView, layoutParams2)
			textView.setOnClickListener {
//  		       	 스크립트 텍스트 선택영역 읽기
				val bundle = getScriptTextSelection()

//				메모편집 다이얼로그 show
				showMemoEditFragment(bundle)

				scriptPopup.dismiss()
//  		           스크립트텍스트 선택영역 해제
				val scriptTxt =
					requireView().findViewById<ScriptTextView>(R.id.scriptTxt)
				scriptTxt.clearFocus()
			}

			textView = View.inflate(context, R.layout.script_action_popup_menu, null) as TextView
			textView.text = Key.getString(R.string.share)
			viewGroup.addView(textView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
			textView.setOnClickListener {
//				선택영역을 노트 카드로 공유
				showSharingActivity(getScriptTextSelection())
				scriptPopup.dismiss()
			}
		} else if (type == SCRIPT_POPUP_HIGHLIGHT_EDIT) {
			var textView = View.inflate(context, R.layout.script_action_popup_menu, null) as TextView
			textView.text = Key.getString(R.string.highlight_correction)
			textView.setPadding(DisplayUtil.DpToPx(8f), 0, DisplayUtil.DpToPx(4f), DisplayUtil.DpToPx(7f))
			val layoutParams = LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT
			)
			viewGroup.addView(textView, layoutParams)
			textView.setOnClickListener {
				if (savedNoteSpan != null) {
					val userNote = savedNoteSpan.userNote

					// Selects the note's saved range in the text; the popup then closes and the
					// note reference is cleared.
					setScriptTextSelection(savedNoteSpan)

					scriptPopup.dismiss()
					selNoteSpan = null
				}
			}

			textView = View.inflate(context, R.layout.script_action_popup_menu, null) as TextView
			textView.text = Key.getString(R.string.delete)
			val layoutParams2 = LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 1.0f
			)
			viewGroup.addView(textView, layoutParams2)
			textView.setOnClickListener {
				if (savedNoteSpan != null) {
					val id = savedNoteSpan.userNote.getString("id")
					if (id != null) {
						// A note without an "id" is never sent for deletion, but the popup still
						// closes.
						lifecycleScope.launch {
							requestUserNoteDelete(id)
						}
					}
					scriptPopup.dismiss()
				}
			}
		} else if (type == SCRIPT_POPUP_MEMO_EDIT) {
			var textView = View.inflate(context, R.layout.script_action_popup_menu, null) as TextView
			textView.text = Key.getString(R.string.memo_correction)

			val layoutParams = LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 1.0f
			)
			viewGroup.addView(textView, layoutParams)
			textView.setOnClickListener {
				if (savedNoteSpan != null) {
					val userNote = savedNoteSpan.userNote

//					메모편집 다이얼로그 show
					showMemoEditFragment(userNote)

					scriptPopup.dismiss()
//  		           스크립트텍스트 UserNoteSpan 선택영역 해제
					val scriptTxt =
						requireView().findViewById<ScriptTextView>(R.id.scriptTxt)
					scriptTxt.clearFocus()
				}
			}

			textView = View.inflate(context, R.layout.script_action_popup_menu, null) as TextView
			textView.text = Key.getString(R.string.delete)
			val layoutParams2 = LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 1.0f
			)
			viewGroup.addView(textView, layoutParams2)
			textView.setOnClickListener {
				if (savedNoteSpan != null) {
					val id = savedNoteSpan.userNote.getString("id")
					if (id != null) {
						lifecycleScope.launch {
							requestUserNoteDelete(id)
						}
					}
					scriptPopup.dismiss()
				}
			}
		}

		// Stored last so the scroll listener can reposition this popup; NEW mode stores null.
		selNoteSpan = savedNoteSpan
	}

	private fun setScriptPopupPosition(selStart: Int, selEnd: Int) {
//				보이기 전 선택영영 화면의 중심을 구함
		Log.e(TAG, "+ setScriptPopupPosition(): start / end= "+selStart+" / "+selEnd)
		val scrollLoc = IntArray(2)
		val scriptScroll =
			requireView().findViewById<NestedScrollView>(R.id.scriptScroll)
		scriptScroll.getLocationOnScreen(scrollLoc)
		Log.e(TAG, "+ setScriptPopupPosition(): scriptScrollLoc x.y= "+scrollLoc[0]+"."+scrollLoc[1])
		val scrollY = scriptScroll.scrollY
		Log.e(TAG, "+ setScriptPopupPosition(): scriptScroll.scrollY= "+scrollY)

		val txtLoc = IntArray(2)
		val scriptTxt =
			requireView().findViewById<ScriptTextView>(R.id.scriptTxt)
		scriptTxt.getLocationOnScreen(txtLoc)
		Log.e(TAG, "+ setScriptPopupPosition(): scriptTxtLoc x.y= "+txtLoc[0]+"."+txtLoc[1])

		var selBounds = RectF()
		var path = Path()
		// Gets the selection's bounds in text-view coordinates from the layout's selection path.
		scriptTxt.layout.getSelectionPath(selStart, selEnd, path)
		path.computeBounds(selBounds, true)
		Log.e(TAG, "+ setScriptPopupPosition(): selBounds / centerX= "+selBounds+ " / "+ selBounds.centerX())

//		텍스트선택 화면중심에서 popup center로 이동시키기 위한 x좌표옵셋
		val popMenuView = scriptPopup.contentView
		// Measured with unspecified specs to get the popup's natural size before it is shown.
		popMenuView.measure(
			View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
			View.MeasureSpec.makeMeasureSpec(
				0,
				View.MeasureSpec.UNSPECIFIED
			)
		)
		val popW: Int = popMenuView.measuredWidth
		val popH: Int = popMenuView.measuredHeight
		Log.e(TAG, "+ setScriptPopupPosition(): popW / popH= "+popW+" / "+popH)

		var offsetX = 0f
		// Both branches give (selection width − popup width) / 2, centering the popup on the
		// selection: a width of 100 under a 300-wide popup gives −100, and 500 gives +100.
		if (selBounds.width() <= popW) {//	selW <= popW
			offsetX = -(popW - selBounds.width()) / 2;
		} else {//	selW > popW
			offsetX = (selBounds.width() - popW) / 2;
		}

		val popX = txtLoc[0] + selBounds.left + offsetX
		// The popup's bottom edge sits on the selection's top edge.
		val popY = txtLoc[1] + selBounds.top - popH
		Log.e(TAG, "+ setScriptPopupPosition(): popY= "+popY)

		// When the selection's top is above the scroll view's top or below its bottom on screen,
		// the popup is dismissed instead of moved.
		if (txtLoc[1] + selBounds.top < scrollLoc[1]) {
			scriptPopup.dismiss()
		} else if (txtLoc[1] + selBounds.top > scrollLoc[1] + scriptScroll.height) {
			scriptPopup.dismiss()
		} else {
			if (!scriptPopup.isShowing) {
				// showAtLocation uses screen coordinates, which is why both locations above come
				// from getLocationOnScreen.
				scriptPopup.showAtLocation(scriptTxt, Gravity.NO_GRAVITY, popX.toInt(), popY.toInt())
				scriptPopup.setElevation(1f)
			} else {
				scriptPopup.update(popX.toInt(), popY.toInt(), -1, -1, true)
				scriptPopup.setElevation(1f)
			}
		}
	}

	fun getScriptTextSelection(): Bundle {
		val scriptTxt =
			requireView().findViewById<ScriptTextView>(R.id.scriptTxt)
		val selStart = scriptTxt.selectionStart
		val selEnd = scriptTxt.selectionEnd
		// With no selection, start equals end and the title is empty.
		val selectText = scriptTxt.text.subSequence(selStart, selEnd).toString()

		Log.e(TAG, "+ getScriptSelectionText(): " + selStart + "~" + selEnd + " ->\n["+selectText+"]")

		val userDataBundle = Bundle()
		// The note records the caption language from settings, the selected offsets and the
		// selected text as its title; "start" and "end" are always 0 here.
		userDataBundle.putString("languageCode", Setting.getString("player_caption_language"));
		userDataBundle.putInt("startPosition", selStart);
		userDataBundle.putInt("endPosition ", selEnd);
		userDataBundle.putInt("start", 0);
		userDataBundle.putInt("end", 0);

		val bundle = Bundle();
		// parentId is null if the host has no current document.
		bundle.putString("parentId", host.curDoc?.getString("id"))

		bundle.putBundle("userData", userDataBundle)

		bundle.putString("title", selectText)

		return bundle
	}

	private fun setScriptTextSelection(savedSpan: UserNoteSpan) {
		val userData = savedSpan.userNote.getBundle("userData")!!
		// Reads the same keys getScriptTextSelection writes, including "endPosition " with its
		// trailing space.
		val selStart = userData.getInt("startPosition")
		val selEnd = userData.getInt("endPosition ")

		val scriptTxt =
			requireView().findViewById<ScriptTextView>(R.id.scriptTxt)
		Selection.setSelection(scriptTxt.text as Spannable, selStart, selEnd)
	}

//	메모편집 다이얼로그
	private fun showMemoEditFragment(srcUserNote: Bundle) {
		val doc = host.curDoc
		// Needs host.curDoc; a null document throws at the !!, and nothing here catches it. The
		// editor gets a clone of it.
		val docClone = doc!!.clone() as Bundle

		val listener: MemoEditFragment.OnSaveListener = MemoEditSaveListener(this, srcUserNote)
		val memoEditFragment = MemoEditFragment(srcUserNote, docClone, listener)
		memoEditFragment.show(host, R.id.bottomFragmentContainer)
	}

//	공유하기 액션
	private fun showSharingActivity(userNote: Bundle) {
		val context = requireActivity();
		val intent = Intent(context, SharingActivity::class.java)
		val doc = host.curDoc
		// The sharing screen also receives a cloned document and the note bundle as "child".
		intent.putExtra("doc", doc!!.clone() as Bundle);
		intent.putExtra("child", userNote);

		startActivity(
			intent,
			ActivityOptions.makeCustomAnimation(
				requireActivity(),
				R.anim.slide_in_right,
				R.anim.slide_out_left
			).toBundle()
		)
	}

//	===================================================================================================
//	유저노트 저장
	suspend fun requestUserNoteSave(userNote: Bundle) {
		// Returns without saving if a save or delete request is already pending.
		if (onReq)
			return

		onReq = true

		val response = Ref.ObjectRef<Any?>()
		// postUserNote fills response on the IO dispatcher; a null result skips the handler.
		withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
			postUserNote(userNote, response)
		}

		if (response.element != null) {
			withContext(Dispatchers.Main) {
				// The handler runs on the main thread because it may update the text spans.
				handleUserNoteSaveResponse(userNote, response)
			}
		}

		onReq = false
	}

	suspend fun requestUserNoteDelete(id: String) {
		if (onReq)
			return

		onReq = true
		val response = Ref.ObjectRef<Any>()
		withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
			// The request object is built and invoked at once and places its result in response.
			DeleteNoteRequest(id, response)()
		}

		if (response.element != null)
			withContext(Dispatchers.Main) {
				// Runs only when the delete request produced a response, on the main thread.
				DeleteNoteResponseHandler(this@ScriptFragment, response, id)()
			}

		// The flag is reset whether or not a response came back, so the next request may proceed.
		onReq = false
	}

//	===================================================================================================

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
	}
}
