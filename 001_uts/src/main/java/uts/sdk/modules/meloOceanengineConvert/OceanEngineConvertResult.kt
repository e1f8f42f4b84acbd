/*
 * Outcome handed to callbacks; Index sets platform to "android" and fills error_message only for
 * "exception".
 */
package uts.sdk.modules.meloOceanengineConvert

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OceanEngineConvertResult(
	@JsonNotNull
	var success : Boolean = false,
	@JsonNotNull
	var status : String,
	@JsonNotNull
	var platform : String,
	@JsonNotNull
	var error_message : String
) : UTSObject()
