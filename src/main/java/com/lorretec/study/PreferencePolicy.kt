/*
 * Pure decision helpers: whether to preload from a mode and Wi-Fi state, and turning release JSON
 * into a validated AppRelease or throwing.
 */
package com.lorretec.study

import java.net.URI

import org.json.JSONObject

/**
 * 图库预载与应用更新校验的纯策略（无网络/UI/磁盘依赖）。
 */
object PreferencePolicy {
    /**
     * Only "all", or "wifi" while on Wi-Fi, returns true; any other mode gives false.
     */
    fun preload(mode: String, wifi: Boolean): Boolean = mode == "all" || mode == "wifi" && wifi

    /**
     * 解析并校验最新版本信息：下载链接仅接受 HTTPS 且不带用户信息/片段，
     * 不符合时校验失败并抛出异常。
     */
    fun checkedRelease(j: JSONObject): AppRelease {
        val code = j.getInt("versionCode")
        require(code > 0)
        val name = j.getString("versionName")
        require(name.length <= 80)
        // A blank or literal "null" link becomes null, so the release has no download URL instead
        // of failing validation.
        val raw = j.optString("downloadUrl").takeIf { it.isNotBlank() && it != "null" }
        val url = raw?.also {
            val uri = URI(it)
            require(uri.scheme == "https" && uri.host != null && uri.rawUserInfo == null && uri.fragment == null)
        }
        return AppRelease(
            code, name, j.optString("notes").take(2000), url,
            j.optString("sha256").takeIf { it.isNotBlank() }, j.optLong("sizeBytes"),
        )
    }
}
