/*
 * Result of a single poster job, carrying one required filePath string.
 */
package uts.sdk.modules.meloLiteFfmpeg

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LitePosterResult(@JsonNotNull
open var filePath: String) : UTSObject()
