/*
 * Typed init options: privacy_agreed must be true for init to go ahead, enable_log switches SDK
 * logging, and complete runs after success or fail.
 */
package uts.sdk.modules.meloOceanengineConvert

import io.dcloud.uts.UTSObject

open class OceanEngineConvertInitOptions(
	var privacy_agreed : Boolean? = null,
	var channel : String? = null,
	var user_unique_id : String? = null,
	var enable_log : Boolean? = null,
	var success : ((result : OceanEngineConvertResult) -> Unit)? = null,
	var fail : ((result : OceanEngineConvertResult) -> Unit)? = null,
	var complete : ((result : OceanEngineConvertResult) -> Unit)? = null
) : UTSObject()
