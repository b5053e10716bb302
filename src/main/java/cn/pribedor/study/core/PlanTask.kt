/*
 * Holds one dated study-plan task and converts it to and from JSON, with the id kept outside the
 * JSON object.
 */
package cn.pribedor.study.core

import org.json.JSONObject

data class PlanTask(
    val id: String,
    val date: String,
    val module: String,
    val title: String,
    val amount: Int,
    val weight: Int,
    val status: String = "pending",
    val automatic: Boolean = false
) {
    /**
     * Writes every field but id, which the caller stores as the record key.
     */
    fun json(): JSONObject = JSONObject()
        .put("date", date)
        .put("module", module)
        .put("title", title)
        .put("amount", amount)
        .put("weight", weight)
        .put("status", status)
        .put("automatic", automatic)

    companion object {
        // A missing automatic flag reads as false.
        fun from(id: String, j: JSONObject) = PlanTask(
            id, j.getString("date"), j.getString("module"), j.getString("title"),
            j.getInt("amount"), j.getInt("weight"), j.getString("status"),
            j.optBoolean("automatic")
        )
    }
}
