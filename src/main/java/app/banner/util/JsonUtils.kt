/*
 * Parses a nullable string into a JSONObject, giving an empty object for null.
 */
package app.banner.util

import org.json.JSONObject

/**
 * String 扩展函数，转换为 [JSONObject]
 */
internal fun String?.toJsonObject(): JSONObject {
    // Non-null text that isn't valid JSON makes the JSONObject constructor throw JSONException.
    return if (this == null) JSONObject() else JSONObject(this)
}
