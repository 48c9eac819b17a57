/*
 * Once its activity is created, this fragment checks whether a Firebase user is already signed in
 * and, if so, trades that user's ID token and instance-ID token with the backend for a stored
 * access token. Control runs from onActivityCreated to requestSignIn, then to checkRegisteredUser,
 * and ends either by posting SUCCESS or by going through signOutFirebase into clearSignIn, which
 * posts NONE. Observers follow the outcome only through liveData. mFirebaseAuth and
 * googleSignInClient are set in onCreate, and requestSignIn and signOutFirebase both depend on
 * them.
 */
package co.pelvibex.PelviBex.signin

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.analytics.MyAnalytics
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.util.PelviBexUtil
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.zenronex.library.template.BasicFragment
import com.zenronex.library.util.Setting
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SignInBackendFragment : BasicFragment() {
    companion object {
        /**
         * These are the status values. Only NONE and SUCCESS are ever posted to liveData. FAILURE
         * is used only as the result of the async exchange, and it leads to a sign-out that ends
         * in NONE.
         */
        const val NONE = 0
        const val FAILURE = 1
        const val SUCCESS = 2
    }

    // TAG is the library's BasicFragment.TAG (this class's simple name). A Kotlin property of the
    // same name here became a private field that the listener classes below read by getfield,
    // which the JVM refuses (IllegalAccessError).

    private var authJob: Deferred<Int>? = null
    private lateinit var mFirebaseAuth: FirebaseAuth
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Values are set with postValue, so the Firebase callbacks and coroutines can update it from
     * whatever thread they run on.
     */
    var liveData = MutableLiveData<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFirebaseAuth = FirebaseAuth.getInstance()

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        // The !! throws if the fragment has no context, so this must run while the fragment is
        // attached.
        googleSignInClient = GoogleSignIn.getClient(context!!, gso)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.sign_in_task_fragment, container, false)
        return contentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after onCreate, so mFirebaseAuth is already initialised when requestSignIn reads
        // it.
        requestSignIn()
    }

    private fun requestSignIn() {
        // With no signed-in Firebase user there is nothing to exchange, so NONE is reported at
        // once and no sign-out happens.
        if (!PelviBexUtil.existFirebaseAuthUser(mFirebaseAuth)) {
            liveData.postValue(NONE)
            return
        }

        // The callbacks below write these. idToken is set in the first stage, before the
        // instance-ID task is started, so it is already set when the second stage succeeds.
        var idToken: String? = null
        var fcmToken: String? = null
        // Passing false asks Firebase for its cached ID token and does not force a refresh.
        mFirebaseAuth.currentUser!!.getIdToken(false)
            .continueWithTask(object: Continuation<GetTokenResult, Task<InstanceIdResult>> {
                override fun then(task: Task<GetTokenResult>): Task<InstanceIdResult> {
                    if (!task.isSuccessful) {
                        // An exception thrown in a continuation makes the chained task fail, so a
                        // failed ID-token fetch ends in the else branch below and signs the user
                        // out.
                        throw task.exception!!
                    }
                    idToken = task.result!!.token
                    Log.e(TAG, "+ requestSignIn(): idToken received")

                    return FirebaseInstanceId.getInstance().instanceId
                }
            }).addOnCompleteListener(object: OnCompleteListener<InstanceIdResult> {
                override fun onComplete(task: Task<InstanceIdResult>) {
                    if (task.isSuccessful) {
                        fcmToken = task.result!!.token
                        Log.e(TAG, "+ requestSignIn(): fcmToken received")
                        checkRegisteredUser(idToken!!, fcmToken!!)
                    } else {
                        Log.e(TAG, "+ requestSignIn()#failure: ${task.exception}")
                        signOutFirebase()
                    }
                }
            })
    }

    private fun checkRegisteredUser(idToken: String, fcmToken: String) {
        // If an earlier exchange is still running, the also block returns from
        // checkRegisteredUser, so only one backend call is in flight at a time.
        authJob
            ?.takeIf { it.isActive }
            ?.also { return }

        lifecycleScope.launch {
            // The async job runs in lifecycleScope and is cancelled with the fragment's lifecycle.
            // authJob keeps it so the guard above can see it.
            authJob = async {
                Log.e(TAG, "+ checkRegisteredUser() start")

                // Starts as FAILURE, so every path that does not reach the SUCCESS assignment
                // returns FAILURE, including exceptions caught below.
                var result = FAILURE
                var response: Bundle? = null
                // The blocking POST runs on the IO dispatcher. The response is then handled on
                // Main.
                withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
                    val payload = PelviBexRestRequestor.buildPayload()
                    payload.put("platform", "android")
                    payload.put("idToken", idToken)
                    payload.put("fcmToken", fcmToken)
                    response = PelviBexRestRequestor.post("https://apiv2.backend.example/v2/firebase/auth",
                        null, payload, null, true,
                        true)
                }
                // With no response there is nothing to parse, so FAILURE is returned and the
                // caller signs the user out.
                if (response == null) {
                    Log.e(TAG, "+ checkRegisteredUser(): no response")
                    Log.e(TAG, "+ checkRegisteredUser() finish")
                    return@async FAILURE
                }
                withContext(Dispatchers.Main) {
                    response!!.apply {
                        try {
                            // Everything saved below happens only when
                            // PelviBexRestRequestor.isAvailable accepts the response for this
                            // code.
                            if (PelviBexRestRequestor.isAvailable(response!!, 1010)) {
                                Log.e(TAG, "+ checkRegisteredUser(): success")
                                // Inside this block, getString and getLong read the resBody
                                // bundle. resStr is read from the outer response bundle.
                                with (getBundle("resBody")!!) {
                                    val header: Bundle = getBundle("header")!!
                                    val resCode = header.getInt("code")
                                    val resStr = response!!.getString("resStr")
                                    // 다음 중 1개: password, google.com, facebook.com, apple.com
                                    val providerType = PelviBexUtil.getFirebaseAuthProviderId(mFirebaseAuth)!!
                                    Setting.putString("providerId", providerType)
                                    Setting.putString("idToken", idToken)
                                    Setting.putString("accessToken", getString("accessToken"))
                                    Setting.putLong("accessTokenExpiredAt", getLong("accessTokenExpiredAt"))
                                    // A missing or malformed resStr throws here. Settings already
                                    // written above stay written even though the result remains
                                    // FAILURE.
                                    val resJsonObj = JSONObject(resStr)
                                    val user = resJsonObj.optJSONObject("user")
                                    // If the JSON has no user object, the saved user info and the
                                    // marketing flag are left unchanged.
                                    if (user != null) {
                                        Key.saveUserInfo(resJsonObj.getJSONObject("user"))
                                        // If acceptMarketing is absent, the flag is stored as
                                        // false, so a stale true from an earlier sign-in does not
                                        // carry over.
                                        if (user.has("acceptMarketing"))
                                            Setting.putBoolean("agreement_receive_marketing", user.getBoolean("acceptMarketing"))
                                        else
                                            Setting.putBoolean("agreement_receive_marketing", false)
                                    }

                                    MyAnalytics.logEventLogin()
                                }
                                // Reached only after every value has been saved without an
                                // exception.
                                result = SUCCESS
                            } else {
                                Log.e(TAG, "+ checkRegisteredUser(): failure")
                                result = FAILURE
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                Log.e(TAG, "+ checkRegisteredUser() finish")
                result
            }
            authJob?.apply {
                // Suspends until the exchange finishes. SUCCESS is posted, FAILURE triggers a
                // sign-out, and any other value is ignored.
                val result: Int? = await()
                when (result) {
                    SUCCESS -> {
                        liveData.postValue(SUCCESS)
                    }
                    FAILURE -> {
                        signOutFirebase()
                    }

                }
            }
        }
    }

    internal fun signOutFirebase() {
        // If the provider id is null or not one of the four listed, nothing is signed out and
        // liveData is not updated.
        PelviBexUtil.getFirebaseAuthProviderId(mFirebaseAuth)
            ?.also { providerId ->
                when (providerId) {
                    "google.com" -> {
                        // Google Sign-In을 로그아웃
                        mFirebaseAuth.signOut()
                        // clearSignIn waits for the Google client's sign-out to complete.
                        // onComplete runs whether that sign-out succeeded or failed.
                        googleSignInClient.signOut()
                            .addOnCompleteListener(object: OnCompleteListener<Void> {
                                override fun onComplete(task: Task<Void>) {
                                    clearSignIn()
                                }
                            })
                    }
                    "facebook.com" -> {
                        mFirebaseAuth.signOut()
                        // The Facebook session is ended as well, so the next sign-in does not
                        // silently reuse it.
                        LoginManager.getInstance().logOut()
                        clearSignIn()
                    }
                    "apple.com" -> {
                        mFirebaseAuth.signOut()
                        clearSignIn()
                    }
                    "password" -> {
                        mFirebaseAuth.signOut()
                        clearSignIn()
                    }
                }
            }
    }

    /**
     * This is the single place where sign-out is reported to observers. It removes the stored
     * tokens, resets signInType and posts NONE.
     */
    private fun clearSignIn() {
        Setting.remove("idToken")
        Setting.remove("fcmToken")
        Setting.remove("accessToken")
        Setting.putInt("signInType", 0)

        liveData.postValue(NONE)
    }
}
