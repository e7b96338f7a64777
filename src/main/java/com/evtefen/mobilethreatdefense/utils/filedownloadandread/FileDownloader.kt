/*
 * Downloading a file here is a chain of network calls that starts as soon as the object is built.
 * First a POST asks for a file token, then a GET fetches the file with that token, and the body is
 * saved to app-private storage with its uri recorded in security preferences. The endpoint, body
 * and download URL depend on whether the stored user type is "Public" or "Enterprise". Both
 * requests send failures to handleError, which shows toasts and broadcasts "file error". The one
 * Realm instance serves the public VPN profile lookup and logout.
 */
package com.evtefen.mobilethreatdefense.utils.filedownloadandread

import android.content.Context
import android.net.Uri
import android.util.Log
import app.network.VolleyManager
import app.storage.FilesInfo
import app.storage.SecurityPrefs
import app.storage.UserPrefs
import app.storage.VpnProfileRecord
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import io.realm.Realm
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.FileOutputStream
import java.io.InputStream

class FileDownloader(val context: Context, val fileType : String)    {

    // Realm may not be initialised yet, in which case it is initialised first
    private val realm: Realm = try {
        Realm.getDefaultInstance()
    } catch (e: IllegalStateException) {
        Realm.init(context.applicationContext)
        Realm.getDefaultInstance()
    } catch (e: Exception) {
        // Any other exception gets the same init-then-retry, so a second failure propagates out of
        // the constructor.
        Realm.init(context.applicationContext)
        Realm.getDefaultInstance()
    }



    /**
     * Property initialisers run in declaration order, so realm already exists before this request
     * is queued and before its callbacks can read it.
     */
    init {
        val token = UserPrefs.accessor.getAccountToken(context)
        requestFileToken(token)
    }

    // Requests file token
    private fun requestFileToken(token: String?) {
        var url = ""
        var parameters : JSONObject? = null

            // A user type other than the two below leaves url empty and parameters null.
            when(UserPrefs.accessor.getUserType(context)) {
                "Public" -> url = "https://api.vendor.example/v2/filetoken"

               "Enterprise" -> {
                    url = "https://app.vendor.example/appapi/v3/enterprise/filetoken"
                    // Enterprise body is {"osUDID": <android id>}, while the public request posts
                    // no body.
                    parameters = JSONObject().apply {
                        put("osUDID", HelperFunctions.getAndroidId(context))
                    }
                }
            }
        Log.i("FileToken", "URL: $url User: ${UserPrefs.accessor.getUserType(context)} $parameters")
        val fileTokenRequest = object : JsonObjectRequest(Request.Method.POST, url, parameters,
            Response.Listener<JSONObject> {
                // Expects a body shaped like {"success": true, "response": {"file_token": "..."}}.
                if (it.getBoolean("success")) {
                    val responseData = it.getJSONObject("response")
                    val fileToken = responseData.getString("file_token")
                    val userType = UserPrefs.accessor.getUserType(context)

                    when(userType) {
                        "Enterprise" -> {
                            val userEmail = UserPrefs.accessor.getEnterpriseUserEmail(context)
                            // For fileType "ssl" this ends in .../filetoken/<email>/ssl/android.
                            val enterpriseFileUrl = "https://app.vendor.example/appapi/v3/enterprise/filetoken/$userEmail/$fileType/android"
                            downloadFile(enterpriseFileUrl, fileType, fileToken)
                        }

                        "Public" -> {
                            // With no stored VpnProfileRecord nothing is downloaded and no
                            // broadcast is sent.
                            val vpnProfile = realm.where(VpnProfileRecord::class.java).findFirst()
                            if (vpnProfile != null) {
                                val publicFileUrl = "https://api.vendor.example/v2/servefile/" + vpnProfile.getCertUri() + "/default/ssl/" + fileToken + "/$fileType"
                                downloadFile(publicFileUrl, fileType, fileToken)
                            }
                        }
                    }

                } else {
                    HelperFunctions.showLongToast(context, "Success: Fail, something went wrong!")
                }
            }, Response.ErrorListener {
                handleError(it)
            }) {

            // The token request authenticates with the account token, while downloadFile uses the
            // file token instead.
            override fun getHeaders(): MutableMap<String, String>? {
                return VolleyManager.ijuraHeaders(context, token!!)
            }
        }

        fileTokenRequest.setRetryPolicy(VolleyManager.createRetryPolicy(true))
        VolleyManager.obtainInstance(context).addToRequestQueue(fileTokenRequest)
    }

    /**
     * Fetches the file body as a string and passes it on to writeFile.
     */
    fun downloadFile(url: String?, fileType: String, fileToken: String) {
        val fileDownloadRequest = object : StringRequest(Request.Method.GET, url,
            Response.Listener<String> {
                writeFile(it, fileType)
            }, Response.ErrorListener {
                handleError(it)
            }) {
            override fun getHeaders(): MutableMap<String, String>? {

                return VolleyManager.fileTokenHeaders(context, fileToken)
            }
        }

        fileDownloadRequest.setRetryPolicy(VolleyManager.createRetryPolicy(true))
        VolleyManager.obtainInstance(context).addToRequestQueue(fileDownloadRequest)
    }

    // Writes file to internal storage and passes its uri on for import
    private fun writeFile(fileString: String?, fileType: String) {
        val inputStream : InputStream = ByteArrayInputStream(fileString?.toByteArray())
        // Only "ssl" maps to ssl.crt, and every other fileType is saved as vendor.ovpn.
        val fileName = if(fileType == "ssl") "ssl.crt" else "vendor.ovpn"

        // MODE_PRIVATE replaces any earlier copy of the same file.
        val out: FileOutputStream? = context.openFileOutput(fileName, Context.MODE_PRIVATE)
        val buf = ByteArray(1024)
        var len : Int
        // Copies in 1024-byte chunks, and also assigns len before the comparison, so the loop
        // stops when read returns -1.
        while (inputStream.read(buf).also { len = it } !=-1){
            out?.write(buf, 0, len)
        }
        inputStream.close()
        out?.flush()
        out?.close()
        var uri: Uri? = null
        context.filesDir.listFiles().forEach {
            if (it.name == fileName) {
                uri = Uri.fromFile(it)
            }
        }
        // A null uri reaches importFile as the string "null" through Kotlin's nullable toString().
        importFile(fileType, uri)

    }

    // Stores the file uri in the security preferences
    private fun importFile(fileType: String, uri: Uri?) {
        // The broadcast carries the file name, so listeners can tell which download finished.
        if (fileType == "ssl") {
            SecurityPrefs.accessor.apply {
                setSslCertUri(context, uri.toString())
            }
            HelperFunctions.sendDownloadBroadcast(context, "ssl.crt")
        } else {
            // The VPN profile stores both a path and a uri for the same file.
            val path = FilesInfo.getFilePath(context, "vendor.ovpn")
            SecurityPrefs.accessor.apply {
                setVpnProfile(context, path, uri.toString())
            }
            HelperFunctions.sendDownloadBroadcast(context, "vendor.ovpn")
        }
    }

    fun handleError(error: VolleyError) {
        when (error) {
            is TimeoutError, is NoConnectionError, is NetworkError ->  {
                HelperFunctions.showLongToast(context, error.message.toString())
                HelperFunctions.sendDownloadBroadcast(context, "file error")
            }
            else -> {
                val errorData = HelperFunctions.parseErrorBody(error)
                // Each entry in the "error" array, when there is one, is shown in turn. "User does
                // not exist" gets a generic toast and no file error report.
                errorData?.optJSONArray("error")?.let {
                    for (i in 0 until it.length()) {
                        val errorEntry = it.getJSONObject(i)
                        val errorMessage =errorEntry.optString("desc", "Something went wrong!")

                        if (errorMessage == "User does not exist") {
                            HelperFunctions.showLongToast(context, "Something went wrong!")
                        } else {
                            HelperFunctions.showLongToast(context,
                                errorMessage
                            )
                            HelperFunctions.sendDownloadBroadcast(context, "file error")
                        }
                    }
                }

                // A top-level {"success": false, "message": "..."} is handled separately, and
                // "User does not exist" there logs the user out using the shared realm.
                if (errorData != null) {
                    if (!errorData.getBoolean("success")) {
                        val errorMessage = errorData.getString("message")
                        if(errorMessage == "User does not exist") {
                           HelperFunctions.logout(context, realm)
                        } else {
                            HelperFunctions.showLongToast(context, errorData.optString("message"))
                            HelperFunctions.sendDownloadBroadcast(context, "file error")
                        }
                    }
                }
            }
        }
    }

}
