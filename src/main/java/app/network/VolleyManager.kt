/*
 * Keeps one process-wide Volley request queue and supplies retry policies and header maps for
 * requests. Callers get the shared instance from obtainInstance and pass requests to
 * addToRequestQueue. The header builders that take a Context choose their headers from the user
 * type stored in UserPrefs.
 */
package app.network

import android.content.Context
import app.storage.UserPrefs
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.evtefen.mobilethreatdefense.utils.HelperFunctions

class VolleyManager(context: Context) {
    /**
     * The queue is built on first use from the application context, so it does not hold on to the
     * caller's Activity.
     */
    private val requestQueue: RequestQueue by lazy {
        Volley.newRequestQueue(context.applicationContext)
    }

    fun <T> addToRequestQueue(request: Request<T>){
        this.requestQueue.add(request)
    }

    companion object {
        @Volatile private var inst:VolleyManager? = null

        fun obtainInstance(context: Context):VolleyManager {
            // The second check inside the lock stops two racing threads from each creating an
            // instance. Once an instance exists, the context of later calls is ignored.
            return inst ?: synchronized(this) {inst ?: VolleyManager(context).also { inst = it }}
        }

        // The flag is ignored: every request gets a 30 s timeout without retries.
        fun createRetryPolicy(noRetry:Boolean):DefaultRetryPolicy {
            // 30 * 1000 gives a 30000 ms timeout, with a backoff multiplier of 0.
            return DefaultRetryPolicy(30 * 1000, 0, 0f)
        }

        /**
         * Each builder returns a new map, so a caller can add entries without changing another
         * caller's headers.
         */
        fun apiKeyHeaders(keyAPI:String): HashMap<String, String> {
            return hashMapOf("apikey" to keyAPI)
        }

        fun emailHeaders(email:String, osUDID:String) :HashMap<String, String>{
            return hashMapOf("email" to email, "osudid" to osUDID)
        }

        fun subscriptionHeaders(subscriptionCode:String):HashMap<String, String> {
            return hashMapOf("subscription-code" to subscriptionCode)
        }

        fun twilioHeaders(keyAPI:String, twilioId: String):HashMap<String, String> {
            return hashMapOf("apikey" to keyAPI, "user-id" to twilioId)
        }

        fun apiKeyAndIjuraIdHeaders(keyAPI:String, ijuraId: String): MutableMap<String, String> {
            return hashMapOf("apikey" to keyAPI, "ijura-id" to ijuraId)
        }

        /**
         * For "Public", both values must be non-null, or the map stays empty; for example
         * ("Public", "k", null) gives {}. Any user type other than "Public" or "Enterprise" also
         * gives an empty map.
         */
        fun userTypeHeaders(userType:String, apiKey: String?, ijuraId:String?):MutableMap<String, String> {
            val headers:MutableMap<String, String> = HashMap()
            when (userType) {
                "Public" ->
                    if(apiKey != null && ijuraId != null){
                        headers["apikey"] = apiKey
                        headers["ijura-id"] = ijuraId
                    }
                "Enterprise" -> if(ijuraId!= null){ headers["ijura-id"] = ijuraId }
            }
            return headers
        }

        fun ijuraHeaders(context: Context, ijuraId: String): MutableMap<String, String> {
            // A null or unrecognised user type leaves the map empty.
            val userType:String? = UserPrefs.getUserType(context)
            val headers:MutableMap<String, String> = HashMap()

            when(userType) {
                "Public" -> {
                    // The `!!` operator throws if no API key is stored for a "Public" user.
                    val apiKey = UserPrefs.getApiKey(context)!!
                    headers["apikey"] = apiKey
                    headers["ijura-id"] = ijuraId
                }
                "Enterprise" ->  { headers["ijura-id"] = ijuraId }
            }
            return headers
        }

        fun fileTokenHeaders(context: Context, fileToken:String):HashMap<String, String> {
            val userType:String? = UserPrefs.getUserType(context)
            val headers:HashMap <String,String> = hashMapOf()

            // A "Public" user sends only the API key, and fileToken goes unused. An "Enterprise"
            // user sends the account token as ijura-id, plus the device id and the file token.
            when(userType){
                "Public" -> {
                    headers["apikey"] = UserPrefs.getApiKey(context)!!
                }
                "Enterprise" ->{
                    headers["ijura-id"] =  UserPrefs.getAccountToken(context)!!
                    headers["osudid"] = HelperFunctions.getAndroidId(context)
                    headers["file-token"] = fileToken
                }
            }
            return headers
        }
    }
}
