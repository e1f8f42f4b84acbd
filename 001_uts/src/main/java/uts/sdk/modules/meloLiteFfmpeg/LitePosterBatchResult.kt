/*
 * Result of a batch poster job, holding only a required numeric count.
 */
package uts.sdk.modules.meloLiteFfmpeg

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LitePosterBatchResult(@JsonNotNull
open var count: Number) : UTSObject()
