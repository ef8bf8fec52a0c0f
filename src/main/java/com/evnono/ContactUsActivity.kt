/*
 * Contact form screen. It checks name, email, mobile number and message in that order, then
 * submits them with the device id and server token from PreferenceStore. When a file has been
 * picked through the system content picker, the fields go out with it as a multipart upload;
 * otherwise they go as a plain form call. The form is disabled before the request is queued, and
 * ContactUsCallback receives the response.
 */
package com.evnono

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.callbacks.ContactUsCallback
import app.network.ApiService
import app.network.PreferenceStore
import com.evnono.network.apiv2.BaseResponse
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import java.io.File
import java.util.HashMap

class ContactUsActivity : AppCompatActivity() {
    /**
     * Set by onActivityResult from the picker's uri. When it is non-null, submitting uses the
     * multipart upload. Nothing here clears it, so later submits send the same file again.
     */
    private var selectedFileUri: Uri? = null
    /**
     * Links the picker started from uploadFile to its result in onActivityResult.
     */
    private val pickFileRequestCode = 100

    companion object {
        const val DEFAULT_VALUE : Int = 0
    }

    /**
     * Switches every input and the submit button together and swaps the button label, so nothing
     * can be edited or resubmitted while a request is pending.
     */
    fun setFormEnabled(enabled: Boolean) {
        findViewById<EditText>(R.id.tvFullName).isEnabled = enabled
        findViewById<EditText>(R.id.tvEmail).isEnabled = enabled
        findViewById<EditText>(R.id.tvMobileNumber).isEnabled = enabled
        findViewById<EditText>(R.id.tvMessage).isEnabled = enabled
        findViewById<Button>(R.id.btnSubmit).isEnabled = enabled
        findViewById<Button>(R.id.btnSubmit).text = if (enabled) "Submit" else "Submitting.."
    }

    /**
     * Wraps a string as a text/plain part for the multipart field map.
     */
    private fun createRequestBody(s: String): RequestBody {
        return RequestBody.create(MediaType.parse("text/plain"), s)
    }

    /**
     * Handles only results that carry the picker's request code and a data uri. The uri is stored,
     * and the display name from the cursor's first row replaces the uploadFile label.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == pickFileRequestCode && data != null) {
            val uri = data.data
            if (uri != null) {
                selectedFileUri = uri;
                val cursor = contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DISPLAY_NAME), null, null, null)
                if (cursor != null) {
                    cursor.moveToFirst()
                    findViewById<TextView>(R.id.uploadFile).text = cursor.getString(0)
                    cursor.close()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)

        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Opens the system picker for any openable content type; the choice comes back in
        // onActivityResult under pickFileRequestCode.
        findViewById<TextView>(R.id.uploadFile)?.setOnClickListener(View.OnClickListener {
            val intent = Intent()
            intent.type = "*/*"
            intent.action = Intent.ACTION_GET_CONTENT
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(intent, pickFileRequestCode)
        })

        // Checking stops at the first bad field, so only one error shows per click; for example,
        // an empty name leaves the email unchecked even if it is also wrong.
        findViewById<Button>(R.id.btnSubmit)?.setOnClickListener(View.OnClickListener {
            val fullName: String = findViewById<EditText>(R.id.tvFullName).text.toString()
            if (fullName.isEmpty()) findViewById<EditText>(R.id.tvFullName).error = "Invalid Name"
            else {
                val emailId: String = findViewById<EditText>(R.id.tvEmail).text.toString()
                // Fails when the email is empty or when Patterns.EMAIL_ADDRESS does not match the
                // whole string.
                if (emailId.isEmpty() || (emailId.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(emailId).matches())) findViewById<EditText>(R.id.tvEmail).error = "Invalid Email"
                else {
                    val mobileNumber: String = findViewById<EditText>(R.id.tvMobileNumber).text.toString()
                    // Only the length is checked: exactly 10 characters passes, while 9 or 11
                    // characters sets the error.
                    if (mobileNumber.isEmpty() || mobileNumber.length != 10) findViewById<EditText>(R.id.tvMobileNumber).error = "Invalid Mobile Number"
                    else {
                        val message: String = findViewById<EditText>(R.id.tvMessage).text.toString()
                        if (message.isEmpty()) findViewById<EditText>(R.id.tvMessage).error = "Invalid Message"
                        else {
                            // disable the form while submitting
                            setFormEnabled(false)

                            // A new PreferenceStore supplies the device id and server token sent
                            // with either request.
                            val preferenceStore = PreferenceStore(this)
                            // Sent as the multipart "key" field; the plain form call passes the
                            // same value as the integer 4.
                            val key : String = "4"
                            val deviceId = preferenceStore.deviceId
                            val serverToken = preferenceStore.serverToken
                            "=======> deviceId $deviceId ,fullName ${fullName}emailId: $emailId, mobileNumber: $mobileNumber, message : $message ".also { println(it) }
                            val contactCallback = ContactUsCallback(this@ContactUsActivity)
                            // The request type depends on whether a file was picked; either call
                            // is queued to the same callback.
                            val call: Call<BaseResponse>? = if (this.selectedFileUri != null) {

                                // Stays empty when the query returns no cursor.
                                var path = ""

                                // The DATA column supplies the filesystem path used for the file
                                // body. A picked document without one is first copied into the
                                // cache, under its display name.
                                contentResolver.query(
                                    selectedFileUri!!,
                                    arrayOf(
                                        MediaStore.Images.Media._ID,
                                        MediaStore.Images.Media.DISPLAY_NAME,
                                        MediaStore.Images.Media.DATE_TAKEN,
                                        MediaStore.Images.Media.DATA
                                    ),
                                    null, null, null
                                )?.use { cursor ->
                                    // Get the column index of MediaStore.Images.Media.DATA
                                    val columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                                    // Moves to the row describing the picked uri before any column
                                    // is read.
                                    cursor.moveToFirst()

                                    // A missing DATA column (index -1) and a null DATA value both
                                    // lead to the cache copy.
                                    path = (if (columnIndex < 0) null else cursor.getString(columnIndex)) ?: run {
                                        // Only the last part of the display name is used, so the copy stays in the cache
                                        val name = File(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME))).name
                                        // Opening the output stream truncates any earlier cached
                                        // file with the same name.
                                        val copy = File(cacheDir, name)
                                        // use closes both streams even if the copy throws; a null
                                        // input stream throws here.
                                        contentResolver.openInputStream(selectedFileUri!!)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
                                        copy.path
                                    }
                                }

                                val file = File(path);
                                // The MIME type comes from the resolver for the original uri, not
                                // from the local path.
                                val mimeType = contentResolver.getType(selectedFileUri!!)

                                val requestFile = RequestBody.create(MediaType.parse(mimeType), file)

                                // The file goes in form field uploadFile under the local file's
                                // name, which is the display name when a cache copy was made.
                                val body = MultipartBody.Part.createFormData("uploadFile", file.getName(), requestFile);

                                val map : HashMap<String, RequestBody> = HashMap()

                                map["key"] = createRequestBody(key)
                                map["deviceId"] = createRequestBody(deviceId)
                                // A null token is sent here as an empty string, while the plain
                                // form call passes it unchanged.
                                map["serverToken"] = createRequestBody(serverToken ?: "")
                                map["fullName"] = createRequestBody(fullName)
                                map["emailId"] = createRequestBody(emailId)
                                map["mobileNumber"] = createRequestBody(mobileNumber)
                                map["message"] = createRequestBody(message)

                                // The text fields travel as a part map next to the single file
                                // part.
                                ApiService.create().uploadFile(map, body)
                            } else ApiService.create().submitContactForm(4, deviceId, serverToken, fullName, emailId, mobileNumber, message)

                            // The request runs asynchronously, and its outcome goes to
                            // contactCallback.
                            call?.enqueue(contactCallback);
                        }

                    }
                }
            }
        })
    }

    /**
     * Closes this screen, then hands over to the default up handling.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }
}
