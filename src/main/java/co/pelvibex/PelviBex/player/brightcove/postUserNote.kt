/*
 * Builds a bearer-authorised POST whose body is a one-element JSON array holding the note's fields
 * plus a userData object of language and positions. The requestor's result is stored in
 * response.element for the caller.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.os.Bundle
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import com.zenronex.library.util.Setting
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

fun postUserNote(userNote: Bundle, response: Ref.ObjectRef<Any?>) {
	val reqHeader = JSONObject()
	reqHeader.put(
		"Authorization",
		"Bearer " + Setting.getString("accessToken")
	)
	val reqBody = JSONArray()
	val reqData = JSONObject()
	reqBody.put(reqData)
	val userData = JSONObject()
	reqData.put("userData", userData)
	val bundle = userNote.getBundle("userData")
	// This throws if the note has no userData bundle, while missing int keys read as 0.
	userData.put("languageCode", bundle!!.getString("languageCode"))
	userData.put("startPosition", bundle.getInt("startPosition"))
	userData.put("endPosition ", bundle.getInt("endPosition "))
	userData.put("start", bundle.getInt("start"))
	userData.put("end", bundle.getInt("end"))
	reqData.put("title", userNote.getString("title"))
	reqData.put("content", userNote.getString("content"))
	reqData.put("type", userNote.getString("type"))
	reqData.put("parentId", userNote.getString("parentId"))
	val endpoint = "https://apiv2.example/v2/buckets/YOUR_BUCKET_ID/docs"
	// This overwrites response.element, which handleUserNoteSaveResponse later casts to a Bundle.
	response.element = PelviBexRestRequestor.post(endpoint, reqHeader, null, reqBody, true, false)
}
