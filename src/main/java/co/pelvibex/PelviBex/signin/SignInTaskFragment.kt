/*
 * Runs the social sign-in flow for Google, Facebook and Apple: each entry point obtains a provider
 * credential, signs it in to FirebaseAuth, then chains a forced ID token refresh and an FCM
 * instance token fetch. Google and Facebook first clear any previous session, and Apple does so
 * only when no pending result exists. Both tokens go to checkRegisteredUser, which posts them to
 * the backend on an IO coroutine and, on the main thread, opens SignUpEasyActivity or stores the
 * session in Setting and opens MainActivity. The onReq flag and the progress bar are shared by all
 * three flows, so a second tap is ignored while one is running.
 */
package co.pelvibex.PelviBex.signin

import android.app.ActivityOptions
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.lifecycleScope
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.app.MyApp
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.intro.IntroActivity
import co.pelvibex.PelviBex.main.MainActivity
import co.pelvibex.PelviBex.util.PelviBexUtil
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookAuthorizationException
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.OAuthProvider
import com.google.firebase.iid.FirebaseInstanceId
import com.zenronex.library.template.BasicFragment
import com.zenronex.library.util.FileUtil
import com.zenronex.library.util.Setting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SignInTaskFragment: BasicFragment() {
    /**
     * Request code for the Google sign-in intent; onActivityResult treats a result as a Google
     * sign-in only when its request code equals this value.
     */
    private val RC_SIGN_IN = 9001
    lateinit var mFirebaseAuth : FirebaseAuth
    /**
     * Receives results through onActivityResult and delivers the Facebook login outcome to the
     * callback registered in signInFacebook.
     */
    private lateinit var mCallbackManager: CallbackManager
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * The running server check; checkRegisteredUser starts no second request while this job is
     * still active.
     */
    private var authJob : Job? = null
    /**
     * True from the start of a Firebase token chain until that chain fails or the server check
     * ends; the three public sign-in methods return at once while it is set.
     */
    var onReq = false

    /**
     * Assigned in onViewCreated, so showProgress and hideProgress must not run before the view
     * exists.
     */
    private lateinit var progress :ContentLoadingProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Google and Facebook clients are set up here, before any view exists, so the sign-in
        // methods can be called as soon as the fragment is created.
        mFirebaseAuth = FirebaseAuth.getInstance()
        initGoogleSignIn()
        initFacebookSignIn()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.sign_in_task_fragment, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        progress = view.findViewById(R.id.loadingProgress)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Signs out of Firebase and of the provider recorded for the current user. Only the Google
     * case returns a task, the client's asynchronous sign-out, so a caller can wait for it. The
     * password, Facebook and Apple cases sign out in place and return null, and an unknown or
     * missing provider does nothing and also returns null.
     */
    private fun signOutFirebase(): Task<Void>? {
                return when(PelviBexUtil.getFirebaseAuthProviderId(mFirebaseAuth)){
            "password"->{
                mFirebaseAuth.signOut()
                null
            }
            "google.com"->{
                mFirebaseAuth.signOut()
                googleSignInClient.signOut()
            }
            "facebook.com"->{
                mFirebaseAuth.signOut()
                LoginManager.getInstance().logOut()
                null
            }
            "apple.com"->{
                mFirebaseAuth.signOut()
                null
            }
            else->null
        }
    }

    private fun initGoogleSignIn(){
        // Configure Google Sign In
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()
        // requestIdToken with the web client ID is what makes account.idToken available to
        // firebaseAuthWithGoogle; activity is non-null here because this runs from onCreate.
        googleSignInClient = GoogleSignIn.getClient(activity!!, gso)
    }

    fun signInGoogle(){
        if(onReq){
            return
        }

        // When a Google sign-out task exists, the picker opens only after that task completes,
        // whatever its outcome; with no task, the picker opens at once.
        val task = signOutFirebase()
        if(task!=null){
            task.addOnCompleteListener{
                val signInIntent = googleSignInClient.signInIntent
                startActivityForResult(signInIntent, RC_SIGN_IN)
            }
        }else{
            val signInIntent = googleSignInClient.signInIntent
            startActivityForResult(signInIntent, RC_SIGN_IN)
        }
    }

    /**
     * Exchanges the Google ID token for a Firebase credential and runs the shared chain: Firebase
     * sign-in, a forced ID token refresh through getIdToken(true), then the FCM instance token.
     * Throwing a stage's exception inside continueWithTask fails the next task, so any failure
     * skips to the final listener, which hides progress and clears onReq.
     */
    private fun firebaseAuthWithGoogle(account:GoogleSignInAccount) {
        val credential = GoogleAuthProvider.getCredential(account.idToken, null)
        // Both are filled in by later stages of the chain. By the time the final listener sees
        // success, both have been assigned, and the !! below relies on that.
        var idToken :String ?=null
        var fcmToken :String ?=null
        onReq = true
        showProgress()
        mFirebaseAuth.signInWithCredential(credential)
        .continueWithTask {
            if(!it.isSuccessful){
                throw it.exception!!
            }
            PelviBexUtil.existFirebaseAuthUser(mFirebaseAuth)
            mFirebaseAuth.currentUser?.getIdToken(true)
        }.continueWithTask {
            if(!it.isSuccessful){
                throw it.exception!!
            }
            idToken = it.result!!.token
            Log.e(TAG,"+ firebaseAuthWithGoogle(): idToken received")
            FirebaseInstanceId.getInstance().instanceId
        }.addOnCompleteListener {

            if(it.isSuccessful){
                fcmToken = it.result!!.token
                Log.e(TAG,"+ firebaseAuthWithGoogle(): fcmToken received")
                checkRegisteredUser(idToken!!, fcmToken!!)
            }else{
                hideProgress()
                onReq = false
                Log.e(TAG,"+ firebaseAuthWithGoogle()#failure: "+(it.exception))
            }
        }
    }

    /**
     * Signs out of Firebase at once and revokes the app's Google access. The outcome is only
     * logged, and because the listener is tied to the activity, it is dropped if that activity
     * stops first.
     */
    fun revokeAccessGoogle(){
        mFirebaseAuth.signOut()
        // Google revoke access
        googleSignInClient.revokeAccess().addOnCompleteListener(activity!!) {
            if(it.isSuccessful){
                Log.e(TAG,"revokeAccessGoogle(): success / currentUser: ${mFirebaseAuth.currentUser}")
            }else{
                Log.e(TAG,"+ revokeAccessGoogle()#failure")
            }
        }
    }

    private fun initFacebookSignIn(){
        mCallbackManager = CallbackManager.Factory.create()
    }

    /**
     * Clears the previous session without waiting for it, starts the Facebook login with
     * public_profile and email, and registers the callback that mCallbackManager invokes once
     * onActivityResult forwards the result.
     */
    fun signInFacebook(){
        if(onReq){
            return
        }

        signOutFirebase()
        LoginManager.getInstance().logInWithReadPermissions(this, listOf("public_profile", "email"))
        LoginManager.getInstance().registerCallback(mCallbackManager, object :FacebookCallback<LoginResult>{
            override fun onSuccess(loginResult: LoginResult) {
                Log.e(TAG,"signInFacebook:onSuccess(): ")
                firebaseAuthWithFacebook(loginResult.accessToken)
            }

            override fun onCancel() {
                Log.e(TAG,"signInFacebook:onCancel(): ")
            }

            // An authorization error while a Facebook token is still current logs that session
            // out, so the next attempt starts without it.
            override fun onError(exception: FacebookException) {
                Log.e(TAG,"signInFacebook:onError(): ", exception)
                if (exception is FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut()
                    }
                }
            }

        })
    }

    /**
     * The lock is held only while the chain is being set up; its listeners run later, outside it.
     * The chain itself has the same stages and failure handling as firebaseAuthWithGoogle.
     */
    @Synchronized
    private fun firebaseAuthWithFacebook(token:AccessToken){
        val userId = token.userId
        Log.e(TAG,"+ firebaseAuthWithFacebook():  Facebook userId=${userId}")

        val credential = FacebookAuthProvider.getCredential(token.token)
        var idToken :String ?=null
        var fcmToken :String ?=null
        onReq = true
        showProgress()
        mFirebaseAuth.signInWithCredential(credential)
        .continueWithTask {
            if(!it.isSuccessful){
                throw it.exception!!
            }
            PelviBexUtil.existFirebaseAuthUser(mFirebaseAuth)
            mFirebaseAuth.currentUser?.getIdToken(true)
        }.continueWithTask {
            if(!it.isSuccessful){
                throw it.exception!!
            }
            idToken = it.result!!.token
            Log.e(TAG,"+ firebaseAuthWithFacebook(): idToken received")
            FirebaseInstanceId.getInstance().instanceId
        }.addOnCompleteListener {
            if(it.isSuccessful){
                fcmToken = it.result!!.token
                Log.e(TAG,"+ firebaseAuthWithFacebook(): fcmToken received")

                checkRegisteredUser(idToken!!, fcmToken!!)
            }else{
                hideProgress()
                onReq = false
                Log.e(TAG,"+ firebaseAuthWithFacebook()#failure: "+(it.exception))
            }
        }
    }

    /**
     * Apple sign-in has no activity result. Firebase runs the provider flow itself and returns a
     * task, so this method both starts the flow and feeds its result into the token chain.
     */
    fun signInApple(){
        if(onReq){
            return
        }

        var idToken :String ?=null
        var fcmToken :String ?=null

        // A non-null pending result means an earlier provider sign-in is still in progress. It is
        // kept: signing out would drop the user it signs in.
        val pendingResultTask:Task<AuthResult>? = mFirebaseAuth.pendingAuthResult
        if (pendingResultTask == null) signOutFirebase()

        // The locale parameter falls back to Key.Language.kr when no language setting is saved.
        val provider = OAuthProvider.newBuilder("apple.com")
        // Request read access to the user's email and name.
        provider.setScopes(listOf("email", "name"))
        // Requesting a provider with a custom locale.
        provider.addCustomParameter("locale", Setting.getString("language", Key.Language.kr.toString()))

        // A pending result is logged and then continues through the token chain below instead of a
        // new flow.
        if(pendingResultTask!=null){
            pendingResultTask
                .addOnSuccessListener { authResult->
                    Log.e(TAG,"+ signInApple()#pending:onSuccess:$authResult")
                    authResult.user
                }
                .addOnFailureListener { e->
                    Log.e(TAG,"+ signInApple()#pending:onFailure",e)
                }
        }
            onReq = true
            showProgress()

            // The provider flow runs outside the app. Its result, or the pending one, continues
            // through the same token chain as Google and Facebook.
            (pendingResultTask ?: mFirebaseAuth.startActivityForSignInWithProvider(activity!!,provider.build()))
            .continueWithTask {
                if(!it.isSuccessful){
                    throw it.exception!!
                }
                PelviBexUtil.existFirebaseAuthUser(mFirebaseAuth)
                mFirebaseAuth.currentUser?.getIdToken(true)
            }.continueWithTask {
                if(!it.isSuccessful){
                    throw it.exception!!
                }
                idToken = it.result!!.token
                Log.e(TAG,"+ signInApple(): idToken received")
                FirebaseInstanceId.getInstance().instanceId
            }.addOnCompleteListener {

                if(it.isSuccessful){
                    fcmToken = it.result!!.token
                    Log.e(TAG,"+ signInApple(): fcmToken received")

                    checkRegisteredUser(idToken!!, fcmToken!!)
                }else{
                    hideProgress()
                    onReq = false
                    Log.e(TAG,"+ signInApple()#failure: "+(it.exception))
                }
            }
    }

    /**
     * Posts both tokens, with platform android, to the backend auth endpoint on Dispatchers.IO,
     * then reads the returned Bundle on the main thread. If resCode is 200 and the header code is
     * 200, SignUpEasyActivity opens with the tokens. If the header code is 1010, the code stores
     * providerId, both tokens, the server accessToken with its expiry and the user object, then
     * opens MainActivity. Any other resCode, including -1 when the key is missing, clears the
     * sign-in. Any other header code only shows its message.
     */
    private fun checkRegisteredUser(idToken: String, fcmToken:String){
        // A second call made while the server check is still running is dropped.
        if(authJob!=null && authJob!!.isActive)
            return

        authJob = lifecycleScope.launch {
            var resData: Bundle?=null
            // resData is assigned inside this IO block and read after it; withContext returns only
            // when the request has finished.
            withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
                val param = PelviBexRestRequestor.buildPayload()
                param.put("platform", "android")
                param.put("idToken", idToken)
                param.put("fcmToken", fcmToken)
                resData = PelviBexRestRequestor.post("https://apiv2.app.example/v2/firebase/auth", null, param, null, true, true)
            }

            // A null response skips the message handling, and progress is still hidden and onReq
            // cleared below.
            if(resData!=null){
                withContext(Dispatchers.Main) {
                    resData!!.apply {
                        var msg:String?=null
                        try{
                            val resCode = getInt("resCode", -1)
                            msg = getString("resMessage")
                            // A missing resBody or header throws here. The catch then turns the
                            // exception message, or failing that the last message read, into the
                            // toast.
                            val resBody = getBundle("resBody")!!
                            val resStr = getString("resStr")

                            if (resCode == 200) {
                                val header = resBody.getBundle("header")!!
                                val code = header.getInt("code")
                                header.getString("version")
                                msg = header.getString("message")
                                if(code==200){
                                    showSignUpEasyActivity(idToken, fcmToken)
                                    // return@withContext leaves only this block, so the toast is
                                    // skipped, but hideProgress and the onReq reset after it still
                                    // run.
                                    return@withContext
                                }else if(code==1010){
                                    // The !! assumes Firebase still has a signed-in user with a
                                    // provider at this point.
                                    val providerId = PelviBexUtil.getFirebaseAuthProviderId(mFirebaseAuth)!!
                                    // Save the Firebase idToken and the server accessToken to settings.
                                    Setting.putString("providerId", providerId)
                                    Setting.putString("idToken", idToken)
                                    Setting.putString("fcmToken", fcmToken)

                                    val accessToken = resBody.getString("accessToken")
                                    Setting.putString("accessToken", accessToken)
                                    Setting.putLong("accessTokenExpiredAt", resBody.getLong("accessTokenExpiredAt"))
                                    // The raw response text is parsed again so that the nested
                                    // user object can be saved as JSON.
                                    val userInfo = JSONObject(resStr)
                                    Key.saveUserInfo(userInfo.getJSONObject("user"))

                                    //테스트 목적
                                    if(MyApp.onTest && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Environment.isExternalStorageLegacy()){
                                        // The test file holds only the access token,
                                        // pretty-printed with an indent of three spaces.
                                        val jsonData = JSONObject()
                                        jsonData.put("accessToken", accessToken)
                                        val path = "${Key.testStorage}/debug.json"
                                        FileUtil.saveText(path, jsonData.toString(3), false)
                                    }

                                    showMainActivity()
                                    return@withContext
                                }
                            }else{
                                // clearSignIn leaves this screen for the intro, and the toast
                                // below still shows resMessage.
                                clearSignIn()
                            }
                        }catch (e:Exception){
                            e.printStackTrace()
                            msg = e.message ?: msg
                        }
                        showToast(msg, false)
                    }
                }
            }

            hideProgress()
            onReq = false
        }
    }

    /**
     * Drops the stored ID and access tokens, resets signInType to 0 and Key's view state, then
     * replaces the whole task with IntroActivity. finish() does not detach the fragment at once,
     * so activity is still set when the options bundle is built below.
     */
    fun clearSignIn(){
        Key.resetViewDisable()
        Setting.remove("idToken")
        Setting.remove("accessToken")
        Setting.putInt("signInType", 0)
        activity?.finish()

        val intent = Intent(activity, IntroActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent, ActivityOptions.makeCustomAnimation(activity!!, R.anim.slide_in_right, R.anim.slide_out_left).toBundle())
    }

    /**
     * The Facebook callback manager sees every result first; afterwards, only a result with
     * request code RC_SIGN_IN is read as a Google sign-in.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        mCallbackManager.onActivityResult(requestCode, resultCode, data)

        if(requestCode==RC_SIGN_IN){
            val task:Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            try{
                // A cancelled or failed picker throws ApiException, which is only logged; onReq
                // has not been set yet, so nothing needs resetting.
                val account = task.getResult(ApiException::class.java)!!
                firebaseAuthWithGoogle(account)
            }catch (e:ApiException){
                Log.w(TAG, "Google sign in failed", e)
            }
        }
    }

    /**
     * Does nothing when Firebase has no current user. Otherwise it passes the provider, name,
     * email and both tokens to SignUpEasyActivity and leaves this activity in place.
     */
    fun showSignUpEasyActivity(idToken: String, fcmToken: String) {
        val user = mFirebaseAuth.currentUser
        if(user!=null){
            val nextActivity = Intent(context, SignUpEasyActivity::class.java)
            val bundle = Bundle()
            bundle.putString("providerId", PelviBexUtil.getFirebaseAuthProviderId(mFirebaseAuth))
            bundle.putString("name", PelviBexUtil.getFirebaseAuthName(mFirebaseAuth))
            bundle.putString("email", PelviBexUtil.getFirebaseAuthEmail(mFirebaseAuth))
            bundle.putString("idToken", idToken)
            bundle.putString("fcmToken", fcmToken)
            nextActivity.putExtras(bundle)
            startActivity(nextActivity, ActivityOptions.makeCustomAnimation(context!!, R.anim.slide_in_right, R.anim.fade_out).toBundle())
        }
    }

    /**
     * Finishing this activity and clearing the task means back navigation cannot return to the
     * sign-in screen.
     */
    fun showMainActivity(){
        activity?.finish()

        val mainActivity = Intent(context, MainActivity::class.java)
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(mainActivity, ActivityOptions.makeCustomAnimation(context!!, R.anim.fade_in, R.anim.fade_out).toBundle())
    }

    private fun showProgress(){
        // Visibility is set explicitly before show(). The show() and hide() methods of
        // ContentLoadingProgressBar apply their own short delay and minimum display time.
        progress.visibility = View.VISIBLE
        progress.show()
    }

    fun hideProgress(){
        progress.hide()
    }
}
