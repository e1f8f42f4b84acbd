/*
 * Holds the result codes and map keys used in results passed to IDyPayResultCallback, plus
 * getErrorResult, which builds the failure map that pay reports for a null or empty payInfo.
 */
package com.ss.android.dypay.api

object DyPayConstant {

  /**
   * dypay 结果 code
   */
  const val RESULT_CODE_SUCCESS = 0
  const val RESULT_CODE_CANCEL = 1
  const val RESULT_CODE_FAILED = 2
  const val RESULT_CODE_PROCESSING = 3
  const val CJ_PAY_SDK_VERSION_ERROR = 100
  const val RESULT_CODE_DUPLICATED_BLOCK = 103

  /**
   * pay 方法回调结果信息
   */

  // 结果钥匙
  const val KEY_RESULT_CODE = "resultCode"
  // 结果描述钥匙
  const val KEY_RESULT_MSG = "errorMsg"
  // 额外参数钥匙
  const val KEY_EXTRA_PARAMS = "extraParams"

  /**
   * Codes are stored as strings. For example, getErrorResult("x") gives resultCode "2" and
   * errorMsg "x", with no extraParams entry.
   */
  fun getErrorResult(errorMsg: String = ""): Map<String, String> {
    return mapOf(
        KEY_RESULT_CODE to RESULT_CODE_FAILED.toString(),
        KEY_RESULT_MSG to errorMsg
    )
  }

  /**
   * 收银台动画 key，对应已弃用的 setAnimationResourceMap
   */
  const val DY_PAY_SDK_ACTIVITY_ADD_IN_ANIMATION_KEY = ""
  const val DY_PAY_SDK_ACTIVITY_REMOVE_OUT_ANIMATION_KEY = ""
  const val DY_PAY_SDK_ACTIVITY_FADE_IN_ANIMATION_KEY = ""
  const val DY_PAY_SDK_ACTIVITY_FADE_OUT_ANIMATION_KEY = ""
}
