/*
 * Sends the Firebase instance ID token to the backend each time Firebase refreshes it. The token
 * and the device ID go out in a single GET request queued on the shared ApiClient.
 */
package mx.pririzo.televisa.notifications

import com.android.volley.Request
import com.android.volley.Response
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import mx.pririzo.televisa.api.ApiClient
import mx.pririzo.televisa.extensions.deviceId
import mx.pririzo.televisa.models.ApiResponse

class MyFirebaseService : FirebaseInstanceIdService() {

    private val TAG = "MyFirebaseService"

    override fun onTokenRefresh() {

        // Get token
        val token = FirebaseInstanceId.getInstance().token
        val apiClient = ApiClient.getInstance(this)
        // %1$s takes the token and %2$s the device ID, and String.format writes a null token as
        // the text "null".
        val url = String.format("https://backend.example/api/v1/devices/token?token=%1\$s&device_id=%2\$s&os=Android",
                token, contentResolver.deviceId())
        // Both listeners are empty, so the parsed ApiResponse and any error are ignored.
        val request = ApiClient.GsonRequest(url, ApiResponse::class.java, Request.Method.GET, null,
                Response.Listener<ApiResponse> { }, Response.ErrorListener { }, false)
        apiClient.addToRequestQueue(request)
    }
}
