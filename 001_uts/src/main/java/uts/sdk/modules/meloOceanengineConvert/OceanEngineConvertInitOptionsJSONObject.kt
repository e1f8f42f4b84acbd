/*
 * JS-side form of the init options; initOceanEngineConvertByJs copies these fields into
 * OceanEngineConvertInitOptions and wraps each UTSCallback.
 */
package uts.sdk.modules.meloOceanengineConvert

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class OceanEngineConvertInitOptionsJSONObject : UTSJSONObject() {
	var privacy_agreed : Boolean? = null
	var channel : String? = null
	var user_unique_id : String? = null
	var enable_log : Boolean? = null
	var success : UTSCallback? = null
	var fail : UTSCallback? = null
	var complete : UTSCallback? = null
}
