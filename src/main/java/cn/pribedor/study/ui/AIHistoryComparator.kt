/*
 * Orders JSON objects by descending created_at; a missing value reads as zero.
 */
package cn.pribedor.study.ui

import org.json.JSONObject

private class AIHistoryComparator : Comparator<JSONObject> {
    override fun compare(left: JSONObject, right: JSONObject): Int =
        right.optLong("created_at").compareTo(left.optLong("created_at"))
}
