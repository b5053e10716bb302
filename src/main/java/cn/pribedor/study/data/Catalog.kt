package cn.pribedor.study.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Index-based copies; getJSONObject and getString throw on mismatched elements.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)
fun JSONArray.strings(): List<String> = (0 until length()).map(::getString)
