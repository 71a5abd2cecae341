/*
 * Stand-in for the Xray core's binding; it carries no traffic. runXray checks the config (a TUN
 * descriptor in env "xray.tun.fd", an outbound) and logs the start to log.error.
 */
package libXray

import java.io.File
import org.json.JSONObject

object LibXray {
    fun invoke(request: String): String {
        val error = try {
            val req = JSONObject(request)
            val config = JSONObject(req.getJSONObject("payload").getString("xrayJson"))
            val fd = config.getJSONObject("env").getString("xray.tun.fd").toInt()
            val outbounds = config.optJSONArray("outbounds")?.length() ?: 0
            when {
                req.getString("method") != "runXray" -> "unknown method"
                outbounds == 0 -> "no outbounds"
                else -> {
                    config.optJSONObject("log")?.optString("error")?.let { File(it).appendText("Xray started on tun fd $fd\n") }
                    null
                }
            }
        } catch (e: Exception) {
            e.toString()
        }
        return JSONObject().put("success", error == null).put("error", error).toString()
    }
}
