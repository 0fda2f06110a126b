/*
 * Shows either a sign-in screen or a signed-in profile screen, chosen by whether a user id is
 * stored for the current issuer in the app's preferences. On the sign-in screen, Google, Facebook
 * and email/password attempts each build a user JSON in getUserJson and hand it to the back office
 * with a listener object that receives `this`. On the profile screen, the Edit and Logout buttons
 * double as Cancel and Finish while editing, and camera or gallery photos are routed through
 * onActivityResult. All per-user data lives in preferences keys suffixed with
 * backOffice.currentIssuer, and loadingBar is the modal wait dialog shown and hidden by
 * enableDisableLoginsButton. onCreate must build the Google client and Facebook callback before
 * any view or activity result uses them; onStart and onStop connect and disconnect that client.
 */
package pt.aldalor.apic.user_profile

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import android.widget.Toast.LENGTH_SHORT

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.gson.JsonObject
import com.microsoft.appcenter.analytics.Analytics

import java.io.File
import java.io.FileNotFoundException
import java.util.Arrays.asList

import pt.aldalor.apic.App
import pt.aldalor.apic.ChildEventMainActivity
import pt.aldalor.apic.MainActivity
import pt.aldalor.apic.hostTransaction
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic.WebviewSimple
import pt.aldalor.apic.networking.QRreader

/**
 * fragment que controla a utilizaçao da API para efetuar login
 */
class UserProfile : Fragment(), GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
    /**
     * Content URI of the MediaStore row that takeAPhoto creates for the camera to write into. The
     * REQUEST_IMAGE_CAPTURE result reads it back, and onDestroyView deletes the file behind it
     * when it is set.
     */
    private var uri: Uri? = null
    /**
     * Every per-user key is built as a name plus "_" plus backOffice.currentIssuer, so each issuer
     * has its own session, profile fields and GUID.
     */
    lateinit var preferences: SharedPreferences
    /**
     * Created in setFacebookCallback during onCreate. onActivityResult forwards Facebook request
     * codes to it, so it must exist before any such result arrives.
     */
    private lateinit var callbackManager: CallbackManager
    /**
     * Null until the end of onCreateView and again after onDestroyView. While it is null,
     * enableDisableLoginsButton only hides the keyboard.
     */
    var loadingBar: ProgressDialog? = null
    /**
     * Assigned on each onCreateView to either the signed-in or the sign-in layout. Every later
     * view lookup goes through it, so no method that reads it may run before onCreateView.
     */
    lateinit var rootView: View
    /**
     * Built in onCreate with the sign-in and LocationServices APIs. It is connected in onStart and
     * disconnected in onStop, and Logout signs out of Google only while it reports being
     * connected.
     */
    var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Cached last known fix. goToRegisterScreen and putCoordinatesIfExists fill it only while it
     * is null and fine-location permission is granted, so once set it is never refreshed for this
     * fragment instance.
     */
    private var mLastLocation: Location? = null

    /**
     * Runs before onCreateView. It prepares the preferences, the Google client and the Facebook
     * callback that the view code and onActivityResult depend on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be set before onCreateView, which reads the stored user id from it straight away.
        preferences = App.getInstance().preferences

        /*
            Inicializar informação sobre o google que quero que seja fornecida ao efetuar login
            podemos requrer, id de token, email, nome, etc
            A API de LocationServices.API é necessária para pedir as ultimas coordenadas.
        */
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_client_id))
                .requestEmail()
                .build()
        // The client is only built here. It is connected in onStart, and the same instance
        // receives both connection callbacks and failures.
        mGoogleApiClient = GoogleApiClient.Builder(requireActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(LocationServices.API)
                .build()

        // Registers the Facebook result handler once per fragment instance, before any login
        // button can be pressed.
        setFacebookCallback()
    }

    /**
     * Picks the layout from the stored user id. Any value other than the -1 default means a
     * session exists for the current issuer, and the profile layout is inflated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Pairs with the "Exit" event sent in onDestroyView.
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Enter", "Login"))

        // sessao iniciada, vai para o perfil
        if (preferences.getInt("UserId_" + App.getInstance().backOffice.currentIssuer, -1) != -1) {
            // The profile branch asks the back office for fresh user data with a hash built from
            // the stored user id and GUID for this issuer. It then fills the screen from the
            // values already cached in preferences.
            rootView = inflater.inflate(R.layout.userprofile_loggedin, container, false)

            // loadingBar is only created at the end of this method and let go in onDestroyView, so
            // this call only closes the keyboard.
            enableDisableLoginsButton(rootView, false)

            // obtem informacao do utilizador atualizada
            App.getInstance().backOffice.getUser(UserInfoListener(this), Utils.hashGenerator(
                    App.getInstance().preferences.getInt("UserId_" + App.getInstance().backOffice.currentIssuer,
                            -1).toString(), App.getInstance().preferences.getString("GUID_" + App.getInstance().backOffice.currentIssuer, null)))

            // Fills the profile fields, photo and QR code from preferences before any new data
            // arrives from the getUser request above.
            setupSignedLayout(rootView)
            Utils.navigationBar(rootView, getString(R.string.perfil), requireActivity())
            rootView.findViewById<LinearLayout>(R.id.toolbar).setBackgroundColor(resources.getColor(R.color.white))

        }
        else {
            // userprofile fora de sessão

            rootView = inflater.inflate(R.layout.userprofile_login, container, false)

            // loadingBar does not exist yet, so this call only closes the keyboard.
            enableDisableLoginsButton(rootView, true)

            // definir botão do login via google
            rootView.findViewById<View>(R.id.google_login).setOnClickListener {
                Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name,
                        Utils.getAnalyticsMap("LoginSubmission", GOOGLE_PLUS_LOGIN_TYPE))
                // Shows the wait bar before the Google sign-in activity opens. The RC_SIGN_IN
                // branches of onActivityResult hide it again on cancel, on failure, or when Play
                // services are unavailable. On success it stays up and loginSocial takes over.
                enableDisableLoginsButton(rootView, false)

                //abrir o popup de login do google
                val signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
                // The result comes back to this fragment's onActivityResult under RC_SIGN_IN,
                // which is kept distinct from the photo request codes.
                startActivityForResult(signInIntent, RC_SIGN_IN)
            }

            // definir botão de login via facebook
            rootView.findViewById<View>(R.id.fb_login).setOnClickListener {
                Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name,
                        Utils.getAnalyticsMap("LoginSubmission", FACEBOOK_LOGIN_TYPE))
                // The wait bar stays up until FacebookLoginCallback, which receives results
                // through callbackManager, decides what follows.
                enableDisableLoginsButton(rootView, false)
                val loginManager = LoginManager.getInstance()
                // Asks for the public_profile and email read permissions. Passing the fragment
                // lets the result return to its onActivityResult, where it is forwarded to
                // callbackManager.
                loginManager.logInWithReadPermissions(this, asList("public_profile", "email"))
            }

            val senha = rootView.findViewById<EditText>(R.id.form_password)
            // The toggle listener holds the password field so it can change how that field's text
            // is shown.
            rootView.findViewById<View>(R.id.show_hide_pw).setOnTouchListener(PasswordToggleListener(senha))
            rootView.findViewById<View>(R.id.submit).setOnClickListener{
                Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name,
                        Utils.getAnalyticsMap("LoginSubmission", CUSTOM_LOGIN_TYPE))
                // Validation comes first, and the wait bar appears only once loginCustom actually
                // sends the request.
                checkLoginInput()
            }
            rootView.findViewById<View>(R.id.register).setOnClickListener {
                goToRegisterScreen()
            }
            // The listener receives this fragment so it can act on the screen.
            rootView.findViewById<View>(R.id.forgot_password).setOnClickListener(ForgotPasswordListener(this))
            rootView.findViewById<View>(R.id.private_policy).setOnClickListener{
                // The policy URL is read from PARAMS_POLITICAPRIVACIDADE_ plus the issuer. A
                // missing key defaults to "" and shows not_available. With a URL but no
                // connection, need_internet is shown. Otherwise WebviewSimple opens with the
                // INFO_THEME title and the URL as arguments.
                if (preferences.getString("PARAMS_POLITICAPRIVACIDADE_" + App.getInstance().backOffice.currentIssuer, "") != "") {
                    if (Utils.isOnline(requireActivity())) {
                    val bundle = Bundle()
                    bundle.putString("INFO_THEME", resources.getString(R.string.private_policy))
                    bundle.putString("URL", preferences.getString("PARAMS_POLITICAPRIVACIDADE_" + App.getInstance().backOffice.currentIssuer, ""))

                    val fragment = WebviewSimple()
                    fragment.arguments = bundle
                    hostTransaction(this, fragment)
                    } else {
                        Toast.makeText(requireActivity(), getString(R.string.need_internet), LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(requireActivity(), getString(R.string.not_available), LENGTH_SHORT).show()
                }
            }

            Utils.navigationBar(rootView, getString(R.string.login_label), requireActivity())
        }
        //guardar preferencia para desativar a "mensagem de primeiro uso"
        preferences.edit().putBoolean("FIRST_TIME", false).apply()

        // Barra de "loading"
        loadingBar = ProgressDialog(requireActivity())
        loadingBar!!.isIndeterminate = true
        loadingBar!!.setCancelable(false)
        return rootView

    }

    /**
     * Passing false shows the modal wait bar, which blocks touches on the buttons behind it;
     * passing true dismisses the bar if it is showing. The keyboard is always hidden first.
     */
    internal fun enableDisableLoginsButton(rootView: View, state: Boolean) {
        //fecha o teclado se estiver aberto
        Utils.hideKeyboard(requireActivity())

        if (loadingBar != null) {
            if (!state) {
                loadingBar!!.show()
                // The content is replaced after show(), so the wait layout overrides the view
                // ProgressDialog installs when it is first created.
                loadingBar!!.setContentView(R.layout.wait)
            } else {
                if (loadingBar!!.isShowing) {
                    loadingBar!!.dismiss()
                }
            }
        }
    }

    // verifica se o input de dados de login estao de acordo com as normas
    private fun checkLoginInput() {
        val email = rootView.findViewById<TextView>(R.id.form_email).text.toString()
        val password = rootView.findViewById<TextView>(R.id.form_password).text.toString()
        val error = rootView.findViewById<TextView>(R.id.error)
        if (Utils.isOnline(requireActivity()) && Utils.validEmail(email) && password.isNotEmpty()) {
            loginCustom(email, password, error, rootView)
        }
        else {
            when {
                !Utils.isOnline(requireActivity()) -> error.text = getString(R.string.no_internet)
                !Utils.validEmail(email) -> error.text = getString(R.string.invalid_email)
                password.isEmpty() -> error.text = getString(R.string.no_password)
            }
            error.visibility = View.VISIBLE
        }
    }

    // Efetuar pedido de coordenadas caso ainda nao possua e registar o seu user
    private fun goToRegisterScreen() {
        if (mLastLocation == null) {
            if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
            }
        }
        val userRegister = UserRegister()
        if (mLastLocation != null) {
            val bundle = Bundle()
            bundle.putString("Lat", mLastLocation!!.latitude.toString())
            bundle.putString("Long", mLastLocation!!.longitude.toString())
            userRegister.arguments = bundle
        }
        Utils.createFragment(this, userRegister)
    }

    // cria e obtem um objeto JSON com os dados para um utilizador
    private fun getUserJson(email: String?, password: String?, loginType: String?, name: String?, imgUrl: String?, token: String?): JsonObject {
        val user = JsonObject()

        try {
            user.addProperty("name", name)
            user.addProperty("email", email)
            user.addProperty("password", password)
            user.addProperty("deviceToken", preferences.getString("NotificationCode", null))
            user.addProperty("picture", imgUrl)
            user.addProperty("deviceType", "android")
            user.addProperty("socialNetwork", loginType != CUSTOM_LOGIN_TYPE)
            user.addProperty("loginType", loginType)
            user.addProperty("appVersion", getDevice() + " | " + getAndroidVersion() + " | "
                    + getVersionCode(requireActivity()))
            user.addProperty("token", token)

            // coordenadas
            putCoordinatesIfExists(user)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        return user
    }

    // Registar utilizador sem necessidade de informacao alem da social
    internal fun loginSocial(email: String?, loginType: String?, name: String?, imgUrl: String?, token: String?, networkType: String) {
        // reseta mensagem de erro do login cliente
        val error = rootView.findViewById<TextView>(R.id.error)
        // Hides any error left by an earlier email/password attempt and resets its text to the
        // generic invalid-data message.
        error.visibility = View.INVISIBLE
        error.text = getString(R.string.dados_invalidos)

        // cria um JSON para o utilizador social especifico
        val user = getUserJson(email, PASSWORD, loginType, name, imgUrl, token)

        val listener = SocialLoginListener(this)
        if (networkType == FACEBOOK_LOGIN_TYPE) {
            App.getInstance().backOffice.facebookLogin(listener, user)
        } else if (networkType == "google") {
            App.getInstance().backOffice.googleLogin(listener, user)
        } else {
            Toast.makeText(App.getInstance().mainActivity,
                    App.getInstance().mainActivity.resources.getString(R.string.invalid_mode), LENGTH_SHORT).show()
        }
    }

    // Login normal
    private fun loginCustom(email: String, password: String, error: TextView, rootView: View) {
        // Shows the wait bar first. CustomLoginListener receives the error view and rootView so it
        // can report the outcome on screen.
        enableDisableLoginsButton(rootView, false)

        error.visibility = View.INVISIBLE
        // Email/password requests send the fixed name "android", an empty picture and no token.
        val user = getUserJson(email, password, CUSTOM_LOGIN_TYPE, "android", "", null)
        App.getInstance().backOffice.loginUser(CustomLoginListener(this, error, rootView), user)
    }

    // coloca as coordenadas geograficas "ultimas conhecidas" do telemóvel no JSON do utilizador
    // utlizado ao efetuar login ou registar
    private fun putCoordinatesIfExists(user: JsonObject) {
        val hasLocationPermission = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        Log.d(TAG, "Permissao de localização: $hasLocationPermission")

        if (mLastLocation == null) {
            if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
            }
        }
        if (mLastLocation != null) {
            user.addProperty("latitude", mLastLocation!!.latitude)
            user.addProperty("longitude", mLastLocation!!.longitude)
            Log.d(TAG, "Added last location ")
        }
    }

    // definir os componentes do layout para utilizador logado
    internal fun setupSignedLayout(v: View) {
        // Logout
        val logout = rootView.findViewById<Button>(R.id.logout)
        logout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (logout.text == getString(R.string.concluir)) {
                    editInfo(false)
                }
                else {
                    Logout(1)
                }
            }
        })

        // Editar informacao
        val edit = v.findViewById<Button>(R.id.editInfo)
        edit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (edit.text == getString(R.string.edit_information)) {
                    editInfo(true)
                } else {
                    goBack()

                }
            }
        })

        // The listener receives this fragment, which it can use for follow-up actions such as
        // Logout.
        v.findViewById<TextView>(R.id.delete_account).setOnClickListener(DeleteAccountListener(this))

        //obtencao dos dados do perfil
        val username = v.findViewById<TextView>(R.id.username)
        val usernameEdit = v.findViewById<TextView>(R.id.usernameEdit)
        // Each stored field is copied into both the read-only and the edit view. An empty value
        // leaves the layout's own text in place.
        val name = preferences.getString("Username_" + App.getInstance().backOffice.currentIssuer, "")!!
        if (name.isNotEmpty()) {
            username.text = name
            usernameEdit.text = name
        }

        val email = v.findViewById<TextView>(R.id.email)
        val emailEdit = v.findViewById<TextView>(R.id.emailEdit)
        val emailS = preferences.getString("Email_" + App.getInstance().backOffice.currentIssuer, "")!!
        if (emailS.isNotEmpty()) {
            email.text = emailS
            emailEdit.text = emailS
        }

        val phoneNumber = v.findViewById<TextView>(R.id.phoneNumber)
        val phoneNumberEdit = v.findViewById<TextView>(R.id.phoneNumberEdit)
        val phoneNumberS = preferences.getString("Phone_" + App.getInstance().backOffice.currentIssuer, "")!!
        if (phoneNumberS.isNotEmpty()) {
            phoneNumber.text = phoneNumberS
            phoneNumberEdit.text = phoneNumberS
        }

        val userPhoto = v.findViewById<ImageView>(R.id.userphoto)
        val userPhotoEdit = v.findViewById<ImageView>(R.id.userphoto_edit)

        // Sets the template image before Glide starts, and both photo views load from the same
        // stored URL.
        userPhoto.setImageResource(R.drawable.login_template)

        fetchUserPicture(userPhoto)
        fetchUserPicture(userPhotoEdit)

        rootView.findViewById<FrameLayout>(R.id.browse_photo).setOnClickListener {
            photoPickMethodDialog()
        }

        // The QR contact payload uses the texts shown right now, so the name, phone and email come
        // from preferences, or from the layout defaults when those are empty. It is built once per
        // setup.
        val shownName = username.text.toString()
        val shownPhoneNumber = phoneNumber.text.toString()
        val shownEmail = email.text.toString()
        val qrCode = v.findViewById<View>(R.id.qr_code) as ImageView
        qrCode.setImageBitmap(Utils.createQRCode(QRreader.contactPayload(shownName, shownPhoneNumber, shownEmail), requireActivity()))
    }

    /**
     * Item 0 opens the camera and item 1 the gallery. The permission check runs with code 11 or
     * 12, the same codes onRequestPermissionsResult matches to start takeAPhoto or
     * chooseFromGallery after a grant.
     */
    private fun photoPickMethodDialog() {
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                0 -> if (Utils.checkPhotoPermissions(this@UserProfile, 11)) {
                    takeAPhoto()
                }
                1 -> if (Utils.checkPhotoPermissions(this@UserProfile, 12)) {
                    chooseFromGallery()
                }
            }
            dialog.dismiss()
        }
        val options = arrayOf<CharSequence>(getString(R.string.take_photo), getString(R.string.choose_from_gallery))
        val builder = AlertDialog.Builder(requireActivity())
        builder.setItems(options, dialogClickListener).show()
    }

    //abrir galeria para o utilizador selecionar uma foto de perfil
    private fun chooseFromGallery() {
        val photoPickerIntent = Intent(Intent.ACTION_PICK)
        photoPickerIntent.type = "image/*"
        startActivityForResult(photoPickerIntent, IMAGE_FROM_GALLERY)
    }

    /**
     * editInfo(true) swaps each read-only view for its edit field, relabels the buttons to Cancel
     * and Finish, and stores EDITING_PROFILE as true. editInfo(false) checks the input before
     * saving: a trimmed name shorter than 3 characters (for example "ab ") shows name_minimum, and
     * a blank or invalid trimmed email shows invalid_email. In both cases the screen stays in edit
     * mode.
     */
    private fun editInfo(editting: Boolean) {

        val edit = rootView.findViewById<Button>(R.id.editInfo)
        val logout = rootView.findViewById<Button>(R.id.logout)
        val userPhoto = rootView.findViewById<ImageView>(R.id.userphoto)
        val userPhotoEdit = rootView.findViewById<ImageView>(R.id.userphoto_edit)

        val username = rootView.findViewById<TextView>(R.id.username)
        val usernameEdit = rootView.findViewById<EditText>(R.id.usernameEdit)

        val email = rootView.findViewById<TextView>(R.id.email)
        val emailEdit = rootView.findViewById<EditText>(R.id.emailEdit)

        val phoneNumber = rootView.findViewById<TextView>(R.id.phoneNumber)
        val phoneNumberEdit = rootView.findViewById<EditText>(R.id.phoneNumberEdit)

        if (editting) {
            username.visibility = View.GONE
            usernameEdit.visibility = View.VISIBLE
            email.visibility = View.GONE
            emailEdit.visibility = View.VISIBLE
            phoneNumber.visibility = View.GONE
            phoneNumberEdit.visibility = View.VISIBLE

            userPhoto.visibility = View.GONE
            userPhotoEdit.visibility = View.VISIBLE

            edit.text = resources.getString(R.string.cancelar)
            logout.text = resources.getString(R.string.concluir)
            preferences.edit().putBoolean("EDITING_PROFILE", true).apply()
        } else {
            //efetua a edicao no backend
            val userNameEdit = usernameEdit.text.toString()
            if (userNameEdit.trim().length >= 3) {
                if (emailEdit.text.toString().trim().isNotEmpty() && Utils.validEmail(emailEdit.text.toString().trim())) {
                    // The public-profile views are passed as null from here, so updateUser always
                    // sends IS_PUBLIC as false on this path.
                    updateUser(edit, logout, userPhoto, userPhotoEdit, username, usernameEdit, email, emailEdit,
                            phoneNumber, phoneNumberEdit, null, null, null)
                } else {
                    Toast.makeText(requireActivity(), resources.getText(R.string.invalid_email), LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(requireActivity(), getString(R.string.name_minimum), LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Shows the wait bar, then sends the edited fields as typed, without trimming. The picture is
     * taken from the stored ProfilePicture value rather than the screen. UpdateUserListener
     * receives every view involved so it can update the screen with the result. IS_PUBLIC is false
     * when no switch is given; otherwise it follows the switch.
     */
    internal fun updateUser(edit: Button, logout: Button, userPhoto: ImageView, userPhotoEdit: ImageView,
                            username: TextView, usernameEdit: EditText, email: TextView, emailEdit: EditText,
                            phoneNumber: TextView, phoneNumberEdit: EditText, publicLabel: TextView?, publicBox: LinearLayout?, publicSwitch: Switch?) {
        enableDisableLoginsButton(rootView, false)

        val user = JsonObject()
        try {
            user.addProperty("Email", emailEdit.text.toString())
            user.addProperty("Name", usernameEdit.text.toString())
            user.addProperty("Employee_ID", 49)//Employee_ID
            user.addProperty("picture", preferences.getString("ProfilePicture_" + App.getInstance().backOffice.currentIssuer, null))
            user.addProperty("phoneNumber", phoneNumberEdit.text.toString())
            if (publicSwitch == null) {
                user.addProperty("IS_PUBLIC", false)
            } else {
                user.addProperty("IS_PUBLIC", publicSwitch.isChecked)
            }
            App.getInstance().backOffice.updateUser(user, UpdateUserListener(this, username, usernameEdit, email, emailEdit, phoneNumber, phoneNumberEdit, userPhoto, userPhotoEdit, logout, edit, publicLabel, publicBox, publicSwitch))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Leaves edit mode without saving. Each edit field is reset from the read-only text still on
     * screen, the button labels go back to Edit and Logout, and EDITING_PROFILE is cleared.
     */
    fun goBack() {

        val edit = rootView.findViewById<Button>(R.id.editInfo)
        val logout = rootView.findViewById<Button>(R.id.logout)
        val username = rootView.findViewById<TextView>(R.id.username)
        val usernameEdit = rootView.findViewById<EditText>(R.id.usernameEdit)

        val email = rootView.findViewById<TextView>(R.id.email)
        val emailEdit = rootView.findViewById<EditText>(R.id.emailEdit)

        val phoneNumber = rootView.findViewById<TextView>(R.id.phoneNumber)
        val phoneNumberEdit = rootView.findViewById<EditText>(R.id.phoneNumberEdit)

        usernameEdit.setText(username.text)
        emailEdit.setText(email.text)
        phoneNumberEdit.setText(phoneNumber.text)
        edit.text = resources.getString(R.string.edit_information)
        logout.setText(R.string.logout)
        username.visibility = View.VISIBLE
        usernameEdit.visibility = View.GONE
        email.visibility = View.VISIBLE
        emailEdit.visibility = View.GONE
        phoneNumber.visibility = View.VISIBLE
        phoneNumberEdit.visibility = View.GONE
        preferences.edit().putBoolean("EDITING_PROFILE", false).apply()
    }

    // coloca a foto de perfil do utilizador, usando glide
    internal fun fetchUserPicture(userPhoto: ImageView) {
        val urlPicture = preferences.getString("ProfilePicture_" + App.getInstance().backOffice.currentIssuer, "")

        val requestOptions = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.login_template)
                .circleCrop()

        Glide.with(this)
                .asBitmap()
                .load(urlPicture)
                .apply(requestOptions)
                .into(userPhoto)
    }

    // Faz o flow de actividades de tirar fotos ou escolher da galeria
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == IMAGE_FROM_GALLERY) {
            if (data != null && data.data != null) {
                val selectedImage = data.data
                var bitmap: Bitmap?

                try {
                    // use closes the input stream after decoding.
                    bitmap = requireActivity().contentResolver.openInputStream(selectedImage!!).use { BitmapFactory.decodeStream(it) }
                    // A pick that is no image decodes to null and is skipped, as after the camera.
                    if (bitmap != null) changeUserPhoto(bitmap)

                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            }
        }
        else if (requestCode == REQUEST_IMAGE_CAPTURE){
            try{
                // Reads the full-size image the camera wrote to the MediaStore row created in
                // takeAPhoto.
                val bitmap = BitmapFactory.decodeFile(Utils.getRealPathFromURI(uri!!, requireActivity()))
                if (bitmap != null){
                    changeUserPhoto(bitmap)
                }
            }catch (e: FileNotFoundException){
                e.printStackTrace()
            }
        }
        else if (requestCode == RC_SIGN_IN && isGooglePlayServicesAvailable(requireActivity())) {
            // caso o umtilizador selecione efetuar login via google
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            // This point is reached only when Play services are available. Otherwise
            // isGooglePlayServicesAvailable may show its error dialog, the result is dropped and
            // the branch below dismisses the wait bar.
            if (result != null && result.isSuccess) {
                // On success, the account's profile data and ID token go to
                // handleGoogleSignInResult. The wait bar stays up for the back-office call.
                val acct = result.signInAccount
                handleGoogleSignInResult(acct)
            } else {
                // utilizador cancelou login via google
                if (result != null && result.status.statusCode == SIGN_IN_CANCELLED) {
                    enableDisableLoginsButton(rootView, true)
                }
                else {
                    Toast.makeText(requireActivity(), getString(R.string.login_error), LENGTH_SHORT).show()
                    //reabilitar botao de submit
                    enableDisableLoginsButton(rootView, true)
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(GoogleSignOutCallback)
                }
            }
        }
        else if (requestCode == RC_SIGN_IN) {
            // Play services were not available, so the result is ignored and the wait bar is
            // hidden.
            enableDisableLoginsButton(rootView, true)
        }
        else if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            // Lets the Facebook SDK deliver the result to the FacebookLoginCallback registered in
            // setFacebookCallback.
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Codes 11 and 12 come from photoPickMethodDialog. A denial, or any other request code, shows
     * permission_needed.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 11 && Utils.checkGrantedPermissions(grantResults)){
            takeAPhoto()
        }
        else if (requestCode == 12 && Utils.checkGrantedPermissions(grantResults)){
            chooseFromGallery()
        }
        else {
            Toast.makeText(requireActivity(), getString(R.string.permission_needed), LENGTH_SHORT).show()
        }
    }

    /**
     * A MediaStore row is inserted first, and its URI is passed as EXTRA_OUTPUT so the camera
     * writes the full image there. The URI is kept in the uri field for onActivityResult and
     * onDestroyView. If no camera app can handle the intent, nothing is started, but the row and
     * the uri field remain set.
     */
    fun takeAPhoto(){
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name) + "_Photo_" + System.currentTimeMillis())
        uri = requireActivity().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)

        if (intent.resolveActivity(requireActivity().packageManager) != null){
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)
        }
    }

    //altera a foto do utilizador, fazendo upload da mesma para o servidor
    private fun changeUserPhoto(selectedImage: Bitmap) {
        val userPhotoEdit = rootView.findViewById<FrameLayout>(R.id.browse_photo)
        Utils.rotateBitmap(selectedImage, 90)

        userPhotoEdit.isEnabled = false
        enableDisableLoginsButton(rootView, false)

        Log.d("BITMAP", " " + selectedImage.width + "/" + selectedImage.height)

        val changePhotoTask = ChangePhotoTask(this, userPhotoEdit, selectedImage)

        changePhotoTask.execute()
    }

    // verifica se o telemovel tem serviços google play
    private fun isGooglePlayServicesAvailable(activity: Activity): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(activity)
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(activity, status, 2404).show()
            }
            return false
        }
        Log.i("GoogleServices version:", "" + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE)
        return true
    }

    // obtem dados de login com login google
    // Organiza dados num JSON e solicita registo no servidor
    private fun handleGoogleSignInResult(acct: GoogleSignInAccount?) {
        if (acct != null) {

            val personName = acct.displayName
            val personEmail = acct.email
            val personPhoto = acct.photoUrl
            var personPhotoUrl: String? = null
            if (personPhoto != null) {
                personPhotoUrl = personPhoto.toString()
            }

            Log.d(TAG,"---- GOOGLE ----")
            Log.d(TAG,"Nome: " + personName)
            Log.d(TAG,"Email: " + personEmail!!)

            loginSocial(personEmail, GOOGLE_PLUS_LOGIN_TYPE, personName, personPhotoUrl,
                    acct.idToken, "google")
        }
    }

    /**
     * Must run before any Facebook login result is forwarded. It registers
     * FacebookLoginCallback(this) on the shared LoginManager instance through a new
     * callbackManager.
     */
    private fun setFacebookCallback() {
        callbackManager = CallbackManager.Factory.create()

        val loginManager = LoginManager.getInstance()

        //Lidar com a resposta
        loginManager.registerCallback(callbackManager, FacebookLoginCallback(this))
    }

    // efetua o logout do utilizador
    internal fun Logout(code: Int) {
        if (code == 1) {
            App.getInstance().backOffice.logoutUser(null)
        }

        val editor = preferences.edit()
        editor.remove("UserId_" + App.getInstance().backOffice.currentIssuer)
        editor.remove("Username_" + App.getInstance().backOffice.currentIssuer)
        editor.remove("Email_" + App.getInstance().backOffice.currentIssuer)
        editor.remove("ProfilePicture_" + App.getInstance().backOffice.currentIssuer)
        editor.remove("Phone_" + App.getInstance().backOffice.currentIssuer)
        editor.remove("userPoiLikes_" + App.getInstance().backOffice.currentIssuer)

        val allEntries = preferences.all
        // Removes every key that starts with "Option", whatever its issuer, each one applied
        // immediately through its own editor rather than the batch below.
        for ((key) in allEntries) {
            if (key.startsWith("Option")) {
                App.getInstance().preferences.edit().remove(key).apply()
            }
        }

        editor.remove("IsPublic_" + App.getInstance().backOffice.currentIssuer)
        editor.remove("Trace_" + App.getInstance().backOffice.currentIssuer)
        editor.remove("GUID_" + App.getInstance().backOffice.currentIssuer)

        // Commits every issuer-keyed removal at once. Once UserId_ is gone, the next onCreateView
        // inflates the sign-in layout.
        editor.apply()

        //desliga a sessão do utilizador
        val loginManager = LoginManager.getInstance()
        if (loginManager != null) {
            loginManager.logOut()
        }

        //signout do google
        if (mGoogleApiClient!!.isConnected) {
            // Google sign-out is skipped while the client is disconnected, for example between
            // onStop and onStart.
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(LogoutSignOutCallback)
        }

        if (code == 1) {
            Toast.makeText(requireActivity(), getString(R.string.logout_efetuado), LENGTH_SHORT).show()
        } else if (code == 0) {
            Toast.makeText(requireActivity(), getString(R.string.deleted_sucessfully), LENGTH_SHORT).show()
        }
        updateLayout()
    }

    //atualiza o layout do utilizador de autenticado para não autenticado e reabilita os botoes de login
    fun updateLayout() {
        // The layout is swapped only while the fragment is attached, in either host activity.
        if (isAdded) {
            // Hides any wait bar left from the logout or delete request. The host must be either
            // MainActivity or ChildEventMainActivity for the cast below.
            enableDisableLoginsButton(rootView, true)

            val host = requireActivity()
            if (host is MainActivity) host.startUserProfileFrag() else (host as ChildEventMainActivity).startUserProfileFrag()
        }
    }

    /**
     * Sends the "Exit" event that pairs with "Enter", deletes the camera photo file if one was
     * created, and dismisses and drops the wait bar.
     */
    override fun onDestroyView() {
        Log.d("ondestroy", "userprofile")
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Exit", "Login"))
        if (uri != null) {
            val file = File(Utils.getRealPathFromURI(uri!!, requireActivity()))
            file.delete()
        }
        // The wait bar belongs to this view; a later view makes its own.
        loadingBar?.dismiss()
        loadingBar = null
        super.onDestroyView()
    }

    /**
     * Paired with disconnect in onStop, so the client is connected only while the fragment is
     * started.
     */
    override fun onStart() {
        super.onStart()
        mGoogleApiClient!!.connect()
    }

    override fun onStop(){
        super.onStop()
        mGoogleApiClient!!.disconnect()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // não guarda o estado do fragment
    }

    /**
     * Only error code 16 is handled here: it shows a generic error and leaves the screen. Every
     * other failure code is ignored.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        if (connectionResult.errorCode == 16) {
            Toast.makeText(requireActivity(), getString(R.string.error), LENGTH_SHORT).show()
            requireActivity().onBackPressed()
        }
    }

    override fun onConnected(bundle: Bundle?) {

    }

    override fun onConnectionSuspended(i: Int) {

    }

    /**
     * Request codes 1, 2 and 9001 must stay distinct for onActivityResult routing.
     * SIGN_IN_CANCELLED is compared with the Google sign-in status code.
     */
    companion object {
        const val TAG = "UserProfile"
        private const val PASSWORD = "password"
        private const val CUSTOM_LOGIN_TYPE = "custom"
        const val FACEBOOK_LOGIN_TYPE = "facebook"
        private const val GOOGLE_PLUS_LOGIN_TYPE = "google+"
        private const val IMAGE_FROM_GALLERY = 1
        private const val REQUEST_IMAGE_CAPTURE = 2
        private const val RC_SIGN_IN = 9001
        private const val SIGN_IN_CANCELLED = 12501

        /**
         * Produces the third part of appVersion, for example "Code version 7". It returns the
         * literal text "null" when the package cannot be found.
         */
        fun getVersionCode(context: Context): String {
            return try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                "Code version ${pInfo.versionCode}"
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                "null"
            }
        }

        /**
         * Manufacturer, model and product joined by single spaces, as the first part of
         * appVersion.
         */
        fun getDevice(): String {
            return "${Build.MANUFACTURER} ${Build.MODEL} ${Build.PRODUCT}"
        }

        /**
         * SDK level as "API <n>", for example "API 29", the middle part of appVersion.
         */
        fun getAndroidVersion(): String {
            return "API ${Build.VERSION.SDK_INT}"
        }
    }

}
