/*
 * Holds app-wide constants and a few helpers over persistent settings: broadcast action names
 * built from the package name, preference and JSON field keys, date formats and sign-in type
 * codes. The language helpers read the stored language code, build a localized Resources through a
 * configuration context and serve strings from it. User info is kept as a JSON string in Setting
 * and mirrored in a cached Bundle, and save, update and remove keep the two in step under the
 * object's lock. View-enable flags live in a separate SharedPreferences file, and the id getters
 * pick public or private values by the stored sign-in type.
 */
package co.pelvibex.PelviBex.app

import android.Manifest
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.os.Environment
import android.util.Log
import co.pelvibex.PelviBex.R
import com.zenronex.library.util.JsonConverter
import com.zenronex.library.util.Setting
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

object Key {
    @JvmField
    var TAG: String = Key::class.java.simpleName

    /**
     * These action names are evaluated once, when Key is first accessed, so MyApp.get() must
     * already return the running application by then; each becomes the package name, a dot and the
     * suffix.
     */
    val ACTION_RECEIVED_PUSH = "${MyApp.get().packageName}.ACTION_RECEIVED_PUSH"

    val ACTION_START_ACTIVITY = "${MyApp.get().packageName}.ACTION_START_ACTIVITY"

    val ACTION_SHOW_TAB = "${MyApp.get().packageName}.ACTION_SHOW_TAB"

    val ACTION_UPDATE_WATCH_CONTINUE = "${MyApp.get().packageName}.ACTION_UPDATE_WATCH_CONTINUE"

    val ACTION_UPDATE_WATCH_LATER = "${MyApp.get().packageName}.ACTION_UPDATE_WATCH_LATER"
    val ACTION_UPDATE_MY_NOTE = "${MyApp.get().packageName}.ACTION_UPDATE_MY_NOTE"
    val ACTION_CHANGE_LANGUAGE = "${MyApp.get().packageName}.ACTION_CHANGE_LANGUAGE"

    val ACTION_SELECTED_PHOTO = "${MyApp.get().packageName}.ACTION_SELECTED_PHOTO"

    val ACTION_CAPTURED_PHOTO = "${MyApp.get().packageName}.ACTION_CAPTURED_PHOTO"

    val ACTION_CHANGED_PROFILE_PHOTO = "${MyApp.get().packageName}.ACTION_CHANGED_PROFILE_PHOTO"

    val ACTION_PURCHASE_COMPLETE = "${MyApp.get().packageName}.ACTION_PURCHASE_COMPLETE"

    const val CATEGORY = "category"

    /**
     * The lowercase names matter because setLanguageResources compares the stored language string
     * against toString(), which yields exactly "kr", "jp" or "en".
     */
    enum class Language {
        kr,
        jp,
        en
    }


    const val HELP_EMAIL = "help@support.example"

    /**
     * Each formatter fixes Locale.getDefault() when Key is initialized, so a later locale choice
     * made through setLanguageResources does not change the month names SDF_DATE_DAY prints.
     */
    val SDF_DATE = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())

    val SDF_DATE_N_TIME = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault())
    val SDF_DATE_N_TIME_SEC = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
    val SDF_DATE_DAY = SimpleDateFormat("MMM dd. yyyy", Locale.getDefault())

    // user authority
    const val SIGN_IN_TYPE_NONE = 0

    const val SIGN_IN_TYPE_FREE = 1

    const val SIGN_IN_TYPE_PAID = 2

    // define fonts
    const val FONT_NORMAL = "fonts/noto_sans_kr_regular_hestia.otf"

    const val FONT_MEDIUM = "fonts/noto_sans_kr_medium_hestia.otf"

    const val FONT_BOLD = "fonts/noto_sans_kr_bold_hestia.otf"

    const val HOME_TEASER = "HOME_TEASER"
    const val PROMOTION_TEASER = "PROMOTION_TEASER"
    const val SEELATER = "SEELATER"
    const val CLASS_INFO = "CLASS_INFO"
    const val LESSON = "LESSON"
    const val LESSONPLAYED = "LESSONPLAYED"
    const val PAUSED = "PAUSED"
    const val INTRO = "INTRO"

    const val PRODUCT = "PRODUCT"

    const val BANNER = "BANNER"

    const val COMINGSOON = "COMINGSOON"

    const val NOTICE = "NOTICE"

    const val EDITOR = "EDITOR"

    const val MASTER = "MASTER"

    const val FAQ = "FAQ"
    const val ALARM = "ALARM"

    const val RECEIPT = "RECEIPT"

    /**
     * The accountId and policyId getters below choose between these public and private variants
     * based on the stored sign-in type.
     */
    const val accountId_public = "accountId_public"

    const val accountId_private = "accountId_private"

    const val policyId_public = "policyId_public"

    const val policyId_private = "policyId_private"

    const val agreement_receive_marketing = "agreement_receive_marketing"

    const val agreement_notice = "agreement_notice"

    const val agreement_content = "agreement_content"

    const val agreement_private_ask = "agreement_private_ask"

    const val view_intro = "view_intro"                                               // intro에서 볼 것인지

    const val allow_push = "allow_push"                                               // push 거절/동의

    const val appTitle = "appTitle"

    const val appSubTitle = "appSubTitle"

    const val play_volume = "play_volume"

    const val play_brightness = "play_brightness"

    const val player_speed_title = "player_speed_title"

    const val player_last_caption_language = "player_last_caption_language"

    const val player_caption_language = "player_caption_language"

    const val continuous_playback_setting = "continuous_playback_setting"

    const val player_speed = "player_speed"

    const val play_position = "play_position"

    const val RESULT_PURCHASE_SUCCESS = 2000

    const val RESULT_PURCHASE_FAILURE = 2001

    const val RESULT_PLAYER = 5000

    const val RESULT_PLAYER_FULL_SCREEN = 4000

    /**
     * The leading slash lets these names be appended directly to a directory path string.
     */
    const val FILE_LESSON_SHARE_NAME = "/lesson_share.png"

    const val FILE_PROFILE_PHOTO_NAME = "/profile_photo.png"

    const val FILE_PROFILE_PHOTO_SIZE = 1080

    const val fetchProducts = "fetchProducts"

    const val fetchPreferenceTypes = "fetchPreferenceTypes"

    const val preferences = "preferences"

    const val fetchLinkedIds = "fetchLinkedIds"

    const val fetchCategories = "fetchCategories"

    const val fetchParents = "fetchParents"

    const val fetchDocs = "fetchDocs"

    const val docs = "docs"

    const val pageSize = "pageSize"

    const val coverImgKey = "coverImgKey"

    const val collections = "collections"

    const val playingTime = "playingTime"

    const val videoKey = "videoKey"

    const val parentId = "parentId"

    const val userData = "userData"

    const val acceptMarketing = "acceptMarketing"

    const val expireDate = "expireDate"

    const val categoryName = "categoryName"

    const val categories = "categories"

    const val doc = "doc"

    const val notification = "notification"

    const val job = "job"

    const val parents = "parents"

    const val linkedDocs = "linkedDocs"

    const val categoryIds = "categoryIds"

    const val subtypes = "subtypes"

    const val parentIds = "parentIds"

    const val types = "types"

    const val index = "index"

    const val content = "content"

    const val subtitle = "subtitle"

    const val files = "files"

    const val poster = "poster"

    const val bucketId = "bucketId"

    const val providerId = "providerId"

    const val fileList = "fileList"

    const val created = "created"

    const val date = "date"

    const val updated = "updated"

    const val preference = "preference"

    const val memo = "memo"

    const val thumbnail = "thumbnail"

    const val products = "products"

    const val fcmToken = "fcmToken"

    const val orderPrepareId = "orderPrepareId"

    const val receipts = "receipts"

    const val start = "start"

    const val end = "end"

    const val speed = "speed"

    const val startPosition = "startPosition"

    const val endPosition = "endPosition "

    const val videoIdSub = "videoIdSub"

    const val result = "result"

    const val videoId = "videoId"

    const val id = "id"

    const val checked = "checked"

    const val linkedIds = "linkedIds"

    const val user = "user"

    const val page = "page"

    const val orderDate = "orderDate"

    const val platform = "platform"

    const val idToken = "idToken"

    const val accessToken = "accessToken"

    const val accessTokenExpiredAt = "accessTokenExpiredAt"

    const val Authorization = "Authorization"

    const val Bearer = "Bearer"

    const val title = "title"

    const val caption = "caption"

    const val text = "text"

    const val data = "data"

    const val payload = "payload"

    const val userId = "userId"

    const val name = "name"

    const val email = "email"

    const val code = "code"

    const val resCode = "resCode"

    const val resBody = "resBody"

    const val resStr = "resStr"

    const val type = "type"

    const val subtype = "subtype"

    const val url = "url"

    const val filePath = "filePath"

    const val signInType = "signInType"

    const val version = "version"

    const val message = "message"

    const val header = "header"

    const val resMessage = "resMessage"

    const val language = "language"

    const val userMessage = "userMessage"

    const val className = "className"

    const val key = "key"

    const val action = "action"

    val permissions_all_app = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA,
    )

    val permissions_photo_edit = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA,
    )

    /**
     * Set only by setLanguageResources; until that runs, getString and getStringArray return null.
     */
    private var languageResources: Resources? = null


    /**
     * Copies the application's current configuration so that only the locale changes, then sets
     * the locale from the stored language code; any value other than kr, en or jp leaves the
     * copied device locale in place. The new Resources come from a separate configuration context
     * and do not alter the application's own resources, so callers must use getString here to see
     * the chosen language. Example: a stored "jp" gives a Locale of "ja", and getString then
     * resolves Japanese resources where they exist.
     */
    fun setLanguageResources() {
        Log.e(TAG, "+ changeLanguageResources(): ")
        val res = MyApp.get().resources
        val conf = Configuration(res.configuration)

        // The literal "language" matches Key.language, the same key that MyApp.initApp defaults to
        // kr.
        val language = Setting.getString("language")
        if (language == Language.kr.toString()) {
            conf.setLocale(Locale(Locale.KOREAN.toLanguageTag()))

        } else if (language == Language.en.toString()) {
            conf.setLocale(Locale(Locale.ENGLISH.toLanguageTag()))

        } else if (language == Language.jp.toString()) {
            conf.setLocale(Locale(Locale.JAPANESE.toLanguageTag()))
        }

        val newContext = MyApp.get().createConfigurationContext(conf)
        languageResources = newContext.resources
    }

    fun getString(id: Int): String? {
        return languageResources?.getString(id)
    }

    fun getStringArray(id: Int): Array<String>? {
        return languageResources?.getStringArray(id)
    }


    /**
     * Ignores null input; otherwise stores the JSON as a string indented by 3 and replaces the
     * cached Bundle with a conversion of the same object, so getUserInfo and the stored copy
     * agree. An exception in the conversion is printed, which can leave the new string written
     * while the cache still holds the old Bundle.
     */
    @Synchronized
    fun saveUserInfo(userInfoJson: JSONObject?) {
        if (userInfoJson != null) {
            try {
                Setting.putString("userInfo", userInfoJson.toString(3))
                userInfo = JsonConverter.JSONObjectToBundle(userInfoJson)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Merges only the Int and String values of modUserInfoJson into the stored user info.
     */
    @Synchronized
    fun updateUserInfo(modUserInfoJson: JSONObject?) {
        if (modUserInfoJson != null) {
            try {
                var userInfoJson = JSONObject(Setting.getString("userInfo"))
                // Values of any other type are skipped: booleans, longs, doubles, nested objects,
                // arrays and JSON nulls. Example: {"name":"A","age":3,"paid":true} updates name
                // and age but leaves paid as it was stored.
                modUserInfoJson.keys().forEach {
                    if (modUserInfoJson.get(it) is Int) {
                        userInfoJson.put(it, modUserInfoJson.getInt(it))

                    } else if (modUserInfoJson.get(it) is String) {
                        userInfoJson.put(it, modUserInfoJson.getString(it))
                    }
                }

                // Calling the synchronized saveUserInfo from here does not deadlock because the
                // JVM lock on Key is reentrant; it rewrites the string and refreshes the cache
                // together.
                saveUserInfo(userInfoJson)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Clears both the stored string and the cache, so the next getUserInfo reads from Setting
     * again.
     */
    @Synchronized
    fun removeUserInfo() {
        Setting.remove("userInfo")
        userInfo = null
    }


    /**
     * Not synchronized: returns the cached Bundle, or parses the stored string when the cache is
     * empty; if the parsed result is not a Bundle, null is cached and the read is tried again on
     * the next call.
     */
    fun getUserInfo(): Bundle? {
        var tempUserInfo = userInfo
        if (tempUserInfo == null) {
            tempUserInfo = JsonConverter.readFromJsonString(Setting.getString("userInfo")) as? Bundle
        }
        userInfo = tempUserInfo
        return tempUserInfo
    }

    /**
     * Cache shared by the user info methods; null means not yet loaded or removed.
     */
    private var userInfo: Bundle? = null

    const val view_enable_setting = "view_enable_setting"

    /**
     * A null or empty id is ignored; otherwise false is written under the id in the
     * view_enable_setting preferences file, and apply() persists it asynchronously.
     */
    fun setViewDisable(id: String?) {
        if (!id.isNullOrEmpty()) {
            val pref = MyApp.get().getSharedPreferences(Key.view_enable_setting, Context.MODE_PRIVATE)
            with(pref.edit()) {
                putBoolean(id, false)
                apply()
            }
        }
    }

    /**
     * Ids that were never disabled read as true because of the default passed to getBoolean, while
     * a null or empty id always reads as false.
     */
    fun isViewEnabled(id: String?): Boolean {
        if (id.isNullOrEmpty()) return false
        val pref = MyApp.get().getSharedPreferences(Key.view_enable_setting, Context.MODE_PRIVATE)
        if (pref != null) {
            val enable = pref.getBoolean(id, true)
            Log.i(TAG, "+ isViewEnabled(): $id=$enable")
            return enable
        }
        return false
    }

    /**
     * Clearing the whole file re-enables every id, since isViewEnabled then falls back to its
     * default of true.
     */
    fun resetViewDisable() {
        val pref = MyApp.get().getSharedPreferences(Key.view_enable_setting, Context.MODE_PRIVATE)
        val editor = pref.edit()
        with(editor) {
            clear()
            apply()
        }
        Log.i(TAG, "+ resetViewDisable(): ${editor}")
    }

    /**
     * app 내부 전용 공간 생성
     * 앱 삭제 시 함께 삭제됨
     */

    val appPicStorage: File? get() {
        // getExternalFilesDir returns null when shared storage is unavailable, so callers must
        // handle a null directory.
        return MyApp.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    }

    val appDocStorage: File? get() {
        return MyApp.get().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
    }


    /**
     * Builds the path Downloads/<app_name>/test in public storage on every access. mkdirs returns
     * false both on failure and when the directory already exists, so the exists check tells the
     * two apart and null is returned only when the directory is truly missing.
     */
    val testStorage: File? get() {
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val logPath = storageDir.path + "/" + MyApp.get().getString(R.string.app_name) + "/test"
        var directory: File? = File(logPath)
        if (directory?.mkdirs() == false && directory?.exists() == false) {
            Log.d(TAG, "+ getStorageDir(): fail to create directory")
            directory = null
        }
        return directory
    }


    /**
     * SIGN_IN_TYPE_NONE and SIGN_IN_TYPE_FREE both read the public id and only SIGN_IN_TYPE_PAID
     * reads the private one; any other stored type returns the empty string. Example: a signInType
     * of 2 returns the value stored under policyId_private.
     */
    val policyId: String get() {
        var policyId = ""
        when (Setting.getInt(Key.signInType)) {
            Key.SIGN_IN_TYPE_NONE -> {
                policyId = Setting.getString(Key.policyId_public)
            }

            Key.SIGN_IN_TYPE_FREE -> {
                policyId = Setting.getString(Key.policyId_public)
            }

            Key.SIGN_IN_TYPE_PAID -> {
                policyId = Setting.getString(Key.policyId_private)
            }
        }
        return policyId
    }

    /**
     * Same selection as policyId: types 0 and 1 read accountId_public, type 2 reads
     * accountId_private, and anything else yields an empty string.
     */
    val accountId: String get() {
        var accountId = ""
        when (Setting.getInt(Key.signInType)) {
            Key.SIGN_IN_TYPE_NONE -> {
                accountId = Setting.getString(Key.accountId_public)
            }

            Key.SIGN_IN_TYPE_FREE -> {
                accountId = Setting.getString(Key.accountId_public)
            }

            Key.SIGN_IN_TYPE_PAID -> {
                accountId = Setting.getString(Key.accountId_private)
            }
        }
        return accountId
    }

}
