/*
 * Stateless helpers used across screens. They filter lists of document Bundles by id or type and
 * replace each match's JSON-string text fields with parsed Bundles, load remote images through
 * Glide, and build file and streaming URLs. They also read the signed-in Firebase user's first
 * provider profile other than "firebase", launch share and browser intents, validate name and
 * password input, and map language codes to labels or canonical codes. The document helpers change
 * the Bundles passed in, in place. A Bundle processed a second time is left as it is, because its
 * fields are no longer Strings.
 */
package co.pelvibex.PelviBex.util

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import androidx.core.content.FileProvider
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonParser
import com.zenronex.library.app.LibApp
import com.zenronex.library.util.JsonConverter
import com.zenronex.library.util.Setting
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

object PelviBexUtil {
    /**
     * Log tag used by every Log.e call in this object.
     */
    val TAG = PelviBexUtil::class.java.simpleName


    /**
     * Returns the docs whose "id" equals an entry of idList, in idList's order rather than docs'
     * order: ids [b, a] over docs [a, b] give [b, a]. A doc is added once per matching id, so a
     * repeated id adds the same Bundle twice. Each match is converted in place by escapeDoc.
     * Either input being empty gives null, while no match gives an empty list.
     */
    @Throws(Exception::class)
    fun extractDocsWithId(idList: ArrayList<String>, docs: ArrayList<Bundle>): ArrayList<Bundle>? {
        if (idList.isNullOrEmpty() || docs.isNullOrEmpty()) {
            return null
        }

        val filteredDocs = ArrayList<Bundle>()
        for (id in idList) {
            if (id.isNullOrEmpty()) {
                continue
            }

            for (doc in docs) {
                val docId = doc.getString("id")
                // A doc with a missing or empty "id" never matches.
                if (!docId.isNullOrEmpty() && docId == id) {
                    escapeDoc(doc)

                    filteredDocs.add(doc)
                }
            }
        }

        return filteredDocs
    }

    /**
     * Same filtering on the "type" string, but the result keeps the order of docs. Empty type or
     * docs gives null, and no match gives an empty list.
     */
    @Throws(Exception::class)
    fun extractDocsWithType(type: String, docs: ArrayList<Bundle>): ArrayList<Bundle>? {
        if (type.isNullOrEmpty() || docs.isNullOrEmpty()) {
            return null
        }

        val filteredDocs = ArrayList<Bundle>()
        for (doc in docs) {
            val docType = doc.getString("type")
            if (!docType.isNullOrEmpty() && docType == type) {
                escapeDoc(doc)

                filteredDocs.add(doc)
            }
        }

        return filteredDocs
    }

    /**
     * Converts each Bundle in place and returns nothing, so callers read the results from the same
     * list.
     */
    @Throws(Exception::class)
    fun unescapedDocs(docs: ArrayList<Bundle>) {
        if (docs.isNullOrEmpty()) {
            return
        }

        for (doc in docs) {
            escapeDoc(doc)
        }
    }

    @Throws(Exception::class)
    fun escapeDoc(doc: Bundle) {
        if (doc.isEmpty) {
            return
        }

        var rawText = doc.get("title")
        if (rawText != null && rawText is String) {
            // When parsing yields no Bundle, putBundle stores null under the key, so the original
            // string is gone.
            val bundle = unescapedJsonToBundle(rawText)
            doc.putBundle("title", bundle)
        }
        rawText = doc.get("subtitle")
        if (rawText != null && rawText is String) {
            doc.putBundle("subtitle", unescapedJsonToBundle(rawText))
        }
        rawText = doc.get("content")
        if (rawText != null && rawText is String) {
            doc.putBundle("content", unescapedJsonToBundle(rawText))
        }
        rawText = doc.get("name")
        if (rawText != null && rawText is String) {
            doc.putBundle("name", unescapedJsonToBundle(rawText))
        }
        rawText = doc.get("productName")
        if (rawText != null && rawText is String) {
            doc.putBundle("productName", unescapedJsonToBundle(rawText))
        }
    }

    /**
     * Gson parses and re-serializes the text, so the converter receives compact JSON. A null input
     * is treated as an empty object, and any result that is not a Bundle becomes null.
     */
    fun unescapedJsonToBundle(rawJson: String?): Bundle? {
        val bundle = JsonConverter.readFromJsonString(JsonParser.parseString(rawJson ?: "{}").toString())
        return if (bundle is Bundle) bundle else null
    }

    /**
     * Loads the file with this id from the API files endpoint into v, with a one-second
     * cross-fade, Glide's automatic disk cache and the memory cache. context must be an Activity:
     * any other Context fails the cast, which the catch logs, and nothing loads.
     */
    fun downloadImage(docId: String, fileId: String, v: ImageView, context: Context) {
        try {
            // Glide.with throws for a destroyed Activity, so loads for a finishing one are
            // skipped.
            if ((context as Activity).isFinishing) {
                return
            }

            val url = "https://apiv2.app.example/v2/files/{fileId}".replace("{fileId}", fileId)
            Glide.with(context)
                .load(url)
                .transition(DrawableTransitionOptions.withCrossFade(1000))
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .skipMemoryCache(false)
                )
                .into(v)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Same request as the id-based overload, but for a caller-supplied url.
     */
    fun downloadImage(url: String, v: ImageView, context: Context) {
        try {
            if ((context as Activity).isFinishing) {
                return
            }

            Glide.with(context)
                .load(url)
                .transition(DrawableTransitionOptions.withCrossFade(1000))
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .skipMemoryCache(false)
                )
                .into(v)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Cancels any pending Glide request for v and releases the image it holds, so an earlier load
     * cannot land in the view later.
     */
    fun clearImage(v: ImageView, context: Context) {
        Glide.with(context).clear(v)
    }

    /**
     * Builds the streaming URL for the first entry of userData.fileList[videoKey]. A missing id,
     * userData, fileList or key makes a !! throw, and an empty list makes get(0) throw. Either way
     * the catch logs it and null is returned.
     */
    fun buildVideoUrl(item: Bundle, videoKey: String): String? {
        var url: String? = null
        try {
            val docId = item.getString("id")!!

            val userData = item.getBundle("userData")
            val oFileList = userData?.getBundle("fileList")
            val oFileItemList = oFileList?.getParcelableArrayList<Bundle>(videoKey)
            val fileId = oFileItemList?.get(0)?.getString("id")!!

            // Concatenating the Boolean true yields the text "true", so the query ends in
            // streaming=true.
            url = "https://apiv2.app.example/v2/docs/{docId}/files/{fileId}"
                .replace("{docId}", docId)
                .replace("{fileId}", fileId) + "?streaming=" + true
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        return url
    }

    /**
     * Same file URL that the id-based downloadImage loads, returned without loading it.
     */
    fun buildFileDownloadUrl(fileId: String): String {
        return "https://apiv2.app.example/v2/files/{fileId}".replace("{fileId}", fileId)
    }

    /**
     * Returns false for a null auth or when no user is signed in. Before returning true it logs,
     * at error level, each linked provider profile's id, uid, name, email and photo URL.
     */
    fun existFirebaseAuthUser(auth: FirebaseAuth?): Boolean {
        if (auth == null) {
            return false
        }

        val user = auth.getCurrentUser()
        if (user == null) {
            Log.e(TAG, "+ existFirebaseAuthUser(): null ")
            return false
        }

        Log.e(TAG, "+ existFirebaseAuthUser(): cnt=" + user.providerData.size)
        for (profile in user.providerData) {
            // Id of the provider (ex: google.com)
            val providerId = profile.providerId

            // UID specific to the provider
            val uid = profile.uid

            // Name, email address, and profile photo Url
            val name = profile.displayName
            val email = profile.email
            val photoUrl = profile.photoUrl

            Log.e(TAG, "\n{\n$providerId\n$uid\n$name\n$email\n$photoUrl\n}")
        }

        return true
    }

    /**
     * providerData includes Firebase's own "firebase" entry, so this returns the first other
     * provider, such as "google.com". With no user, or with only that entry, it returns null.
     */
    fun getFirebaseAuthProviderId(auth: FirebaseAuth): String? {
        val user = auth.getCurrentUser()
        if (user == null) {
            return null
        }

        for (profile in user.providerData) {
            val providerId = profile.providerId
            if (providerId != "firebase") {
                Log.e(TAG, "+ getFirebaseAuthProviderId(): providerId=$providerId")
                return providerId
            }
        }

        return null
    }
    /**
     * Picks the same profile as getFirebaseAuthProviderId and returns its display name, which may
     * itself be null.
     */
    fun getFirebaseAuthName(auth: FirebaseAuth): String? {
        val user = auth.getCurrentUser()
        if (user == null) {
            return null
        }

        for (profile in user.providerData) {
            val providerId = profile.providerId
            if (providerId != "firebase") {
                val name = profile.displayName
                Log.e(TAG, "+ getFirebaseAuthProviderId(): name=$name")
                return name
            }
        }

        return null
    }
    /**
     * Picks the same profile and returns its email, which may be null.
     */
    fun getFirebaseAuthEmail(auth: FirebaseAuth): String? {
        val user = auth.getCurrentUser()
        if (user == null) {
            return null
        }

        for (profile in user.providerData) {
            val providerId = profile.providerId
            if (providerId != "firebase") {
                val email = profile.email
                Log.e(TAG, "+ getFirebaseAuthProviderId(): email=$email")
                return email
            }
        }

        return null
    }

    /**
     * Compares case-insensitively. apple.com, google.com and facebook.com map to fixed brand
     * names, "password" maps to the localized email string, and null or anything else maps to an
     * empty string. The !! throws if Key.getString returns null.
     */
    fun getFirebaseAuthProviderTitle(providerId: String?): String {
        return when (providerId?.lowercase(Locale.getDefault())) {
            "apple.com" -> "Apple"
            "google.com" -> "Google"
            "facebook.com" -> "Facebook"
            "password" -> Key.getString(R.string.email)!!
            else -> ""
        }
    }

    /**
     * Opens the system chooser, titled with the app name, to send title as text. Any exception is
     * logged and ignored.
     */
    fun share(title: String, appDeepLink: String?, teaserUrl: String?, context: Context) {
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND

            intent.putExtra(Intent.EXTRA_TEXT, title)

            intent.type = "text/*"
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)))
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Sends file as an image through the chooser, using a content URI from the app's FileProvider
     * authority. A file outside the provider's configured paths makes getUriForFile throw
     * IllegalArgumentException, which is logged.
     */
    fun share(item: Bundle, file: File, context: Context) {
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND

            val contentUri = FileProvider.getUriForFile(context, "co.pelvibex.PelviBex.provider", file)
            intent.putExtra(Intent.EXTRA_STREAM, contentUri)

            intent.type = "image/*"
            // The chooser target isn't known yet, so every activity that can handle the send is
            // granted read and write access to the URI up front.
            val resInfoList = context.packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            )
            for (resInfo in resInfoList) {
                val packageName = resInfo.activityInfo.packageName
                context.grantUriPermission(
                    packageName,
                    contentUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)))
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Returns an error message, or null when the name is acceptable
    fun isValidNameFormat(name: String?): String? {
        // Length is checked first, over the whole string, and a null name counts as empty and
        // fails. Then only Korean jamo and syllables, ASCII letters, digits and whitespace are
        // allowed. "Kim 7" passes, "A" fails the length check, and "Kim!" fails the character
        // check.
        try {
            val p4 = Pattern.compile(".{2,16}", Pattern.CASE_INSENSITIVE)
            val m4 = p4.matcher(name ?: "")
            if (!m4.matches()) {
                return Key.getString(R.string.name_must_be_2_to_16)
            }

            val korean = "ㄱ-ㅎ" + "ㅏ-ㅣ" + "가-힣"
            val english = "a-zA-Z" + "0-9"
            val patternStr = "^[$korean$english\\s" + "]*$"
            val p5 = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE)
            // name is non-null here, because a null became "" and already failed the length check.
            val m5 = p5.matcher(name)
            // The pattern is anchored at both ends, so find succeeds only when every character is
            // allowed.
            if (!m5.find()) {
                return Key.getString(R.string.name_not_valid)
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    // Returns an error message, or null when the password is acceptable
    fun isValidPwdFormat(pwd: String?): String? {
        // Checks run in order: length 8 to 15, then the character-type count, then a final
        // character-set pattern. "abcd1234" passes, "abcdefgh" gets the combine message, and
        // "abc12" gets the length message.
        try {
            // Body of a regex character class. The backslashes escape the -, [, ], \ and / class
            // metacharacters so the text can sit between brackets in p2 and p5.
            val special = "!@#\$%^&*()_+\\-=\\[\\]{};':\"\\\\|,.<>\\/?~`"

            val p4 = Pattern.compile(".{8,15}", Pattern.CASE_INSENSITIVE)
            val m4 = p4.matcher(pwd ?: "")
            if (!m4.matches()) {
                return Key.getString(R.string.pwd_must_be_8_to_15)
            }
            // At least two of letters, digits and special characters are required
            var cntTypeofInput = 0
            val p0 = Pattern.compile("[" + "a-zA-Z" + "]", Pattern.CASE_INSENSITIVE)
            val m0 = p0.matcher(pwd)
            if (m0.find()) {
                ++cntTypeofInput
            }
            val p1 = Pattern.compile("[" + "0-9" + "]", Pattern.CASE_INSENSITIVE)
            val m1 = p1.matcher(pwd)
            if (m1.find()) {
                ++cntTypeofInput
            }
            val p2 = Pattern.compile("[$special]", Pattern.CASE_INSENSITIVE)
            val m2 = p2.matcher(pwd)
            if (m2.find()) {
                ++cntTypeofInput
            }
            if (cntTypeofInput < 2) {
                return Key.getString(R.string.combine_english_numbers_special_characters)
            }

            val p5 = Pattern.compile("^[" + "a-zA-Z" + "0-9" + special + ".{8,15}" + "]*$", Pattern.CASE_INSENSITIVE)
            val m5 = p5.matcher(pwd)
            if (!m5.find()) {
                return Key.getString(R.string.not_a_valid_pwd_format)
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Matches in lower case and takes fewer aliases than getCaptionLanguageCode: "jp" and "zh"
     * give null here. Unknown or null codes also give null.
     */
    fun getCaptionLanguageTitle(languageCode: String?): String? {
        return when (languageCode?.lowercase(Locale.getDefault())) {
            "ko", "kr", "ko-kr" -> Key.getString(R.string.korean)
            "en", "en-us" -> Key.getString(R.string.english)
            "ja", "ja-jp" -> Key.getString(R.string.japanese)
            "es-es" -> Key.getString(R.string.spanish)
            "zh-cn" -> Key.getString(R.string.chinese)
            "id-id" -> Key.getString(R.string.indonesian)
            "th-th" -> Key.getString(R.string.thai)
            else -> null
        }
    }
    /**
     * Normalizes short or alternate codes to the language-region form: "JP" becomes "ja-jp" and
     * "in" becomes "id-id". Anything else gives null.
     */
    fun getCaptionLanguageCode(languageCode: String?): String? {
        return when (languageCode?.lowercase(Locale.getDefault())) {
            "ko", "kr", "ko-kr" -> "ko-kr"
            "en", "en-us" -> "en-us"
            "ja", "ja-jp", "jp" -> "ja-jp"
            "es-es", "es" -> "es-es"
            "zh-cn", "cn", "zh" -> "zh-cn"
            "id", "id-id", "in" -> "id-id"
            "th", "th-th" -> "th-th"
            else -> null
        }
    }
    /**
     * Reduces a code to one of the app languages ko, en or ja. Regional forms such as "en-us"
     * aren't matched and give null.
     */
    fun getAppLanguageCode(languageCode: String?): String? {
        return when (languageCode?.lowercase(Locale.getDefault())) {
            "ko", "kr" -> "ko"
            "en" -> "en"
            "ja", "jp" -> "ja"
            else -> null
        }
    }

    /**
     * Milliseconds are truncated to whole seconds. For example, 3725000 gives "1:02:05" and 65000
     * gives "1:05". Minutes are padded to two digits only when hours are shown; seconds are
     * always padded.
     */
    fun formatTime(timeInMillis: Int): String {
        val duration = TimeUnit.MILLISECONDS.toSeconds(timeInMillis.toLong()).toInt()
        val hrs = duration / 3600
        val mins = duration % 3600 / 60
        // duration % 3600 % 60 equals duration % 60, the seconds left after whole minutes.
        val secs = duration % 3600 % 60
        val time = if (hrs > 0) {
            String.format("%01d", hrs) + ":" + String.format("%02d", mins) + ":" + String.format("%02d", secs)
        }
        else {
            String.format("%01d", mins) + ":" + String.format("%02d", secs)
        }
        return time
    }

    fun runBrowserApp(url: String?) {
        url?.also { _url ->
            try {
                var u = "$_url?lan=${Setting.getString("language", Key.Language.kr.toString())}"
                if (u.isEmpty()) {
                    return
                }

                if (!u.startsWith("http://") && !u.startsWith("https://")) {
                    u = "http://$u"
                }

                val mIntent = Intent(Intent.ACTION_VIEW, Uri.parse(u))
                // NEW_TASK lets the activity start from a context that isn't an Activity.
                mIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // R.anim.slide_in_bottom is passed as the enter animation and R.anim.fade_out as
                // the exit animation.
                LibApp.get().startActivity(mIntent, ActivityOptions.makeCustomAnimation(LibApp.get() as Context, R.anim.slide_in_bottom, R.anim.fade_out).toBundle())
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
