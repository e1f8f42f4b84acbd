/*
 * Resolves a prefixed resource name at runtime through getIdentifier, where an id of 0 means not
 * found.
 */
package uts.sdk.modules.meloMediaNotification

import android.content.Context

// 按 "melo_player_" + key 读取字符串资源；资源不存在时返回空串。
fun meloPlayerText(context: Context, key: String): String {
  val id = context.resources.getIdentifier("melo_player_" + key, "string", context.packageName);
  return if (id == 0) "" else context.getString(id);
}
