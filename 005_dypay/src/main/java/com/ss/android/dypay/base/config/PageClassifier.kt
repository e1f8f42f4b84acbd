/*
 * Sorts a page into a type and a guide flag by matching substrings against its fully qualified
 * class name. Rules can be built from a JSON array with parsePageRules or left as defaultRules.
 * classify walks the rules in order and returns the first match. When nothing matches, it returns
 * type "other" with the guide off.
 */
package com.ss.android.dypay.base.config

import org.json.JSONArray

class PageClassifier(
    val pageRules: List<PageRule> = defaultRules
) {
    data class PageRule(
        val type: String,
        val patterns: List<String>,
        val guideEnabled: Boolean
    )

    data class ClassifyResult(
        val type: String,
        val guideEnabled: Boolean
    )

    fun classify(fqcn: String?): ClassifyResult {
        if (fqcn.isNullOrEmpty()) return DEFAULT_RESULT

        /**
         * The first matching rule wins, so list order matters. For example, "MultiAppResolver"
         * matches clone_app before system_resolver, even though system_resolver's "Resolver" also
         * matches it.
         */
        return pageRules.firstOrNull { rule ->
            rule.patterns.any { pattern ->
                pattern.isNotEmpty() && fqcn.contains(pattern, ignoreCase = true)
            }
        }?.let { ClassifyResult(it.type, it.guideEnabled) } ?: DEFAULT_RESULT
    }

    companion object {
        const val TYPE_OTHER = "other"

        private val DEFAULT_RESULT = ClassifyResult(TYPE_OTHER, false)

        fun parsePageRules(array: JSONArray?): List<PageRule> {
            // Only a null array falls back to the defaults. An empty or all-invalid array gives an
            // empty list, so every page is classified as "other".
            if (array == null) return defaultRules
            val rules = ArrayList<PageRule>()
            for (index in 0 until array.length()) {
                // Entries that are not objects are skipped here. Rules whose patterns trim down to
                // nothing are dropped at the check below.
                val json = array.optJSONObject(index) ?: continue
                val type = parseType(json.optString("type"))
                val patterns = parsePatterns(json.optJSONArray("patterns"))
                if (patterns.isNotEmpty()) {
                    rules.add(
                        PageRule(
                            type, patterns,
                            json.optString("guide_enabled") == "1"
                        )
                    )
                }
            }
            return rules
        }

        // patterns 缺失时返回空列表，空白项被忽略
        private fun parsePatterns(array: JSONArray?): List<String> {
            if (array == null) return emptyList()
            val patterns = ArrayList<String>()
            for (index in 0 until array.length()) {
                array.optString(index).trim().takeIf { s -> s.isNotEmpty() }?.let { patterns.add(it) }
            }
            return patterns
        }

        private fun parseType(type: String?): String {
            // A missing or blank type becomes "other", because optString yields an empty string
            // when the key is absent.
            return type?.trim()?.takeIf { it.isNotEmpty() } ?: TYPE_OTHER
        }

        val defaultRules = listOf(
            PageRule(
                "jump_confirm", listOf(
                    "AppSwitchWarning",
                    "AppJump",
                    "ConfirmStart",
                    "AppStartConfirm",
                    "AppBlockDialog",
                    "ReviewStart",
                ), true
            ),
            PageRule(
                "clone_app", listOf(
                    "DoubleAppResolver",
                    "MultiAppResolver",
                    "XSpaceResolve",
                    "ListUser",
                ), true
            ),
            PageRule("system_resolver", listOf("Resolver"), true),
            PageRule("system_chooser", listOf("Chooser"), false),
            PageRule(
                "app_lock", listOf(
                    "AppUnlockPassword",
                    "AuthLaunchLockedApp",
                    "AppLock",
                ), false
            ),
        )
    }
}
