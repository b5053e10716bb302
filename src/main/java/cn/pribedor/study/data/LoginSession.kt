package cn.pribedor.study.data

import org.json.JSONObject

/**
 * One signed-in account on one server. expires is the access token's expiry in epoch milliseconds;
 * hasHistory says the server already holds events for this account to restore.
 */
data class LoginSession(
    val address: String,
    val access: String,
    val refresh: String,
    val userId: String,
    val name: String,
    val expires: Long,
    val hasHistory: Boolean = false,
) {
    companion object {
        /**
         * Reads a login or refresh answer: access_token, refresh_token, user_id and expires_in
         * (seconds from now), plus the address, name and has_history that the caller puts in.
         */
        fun from(json: JSONObject) = LoginSession(
            json.getString("address"),
            json.getString("access_token"),
            json.getString("refresh_token"),
            json.getString("user_id"),
            json.getString("name"),
            System.currentTimeMillis() + json.getLong("expires_in") * 1000,
            json.optBoolean("has_history"),
        )
    }
}
