package uts.sdk.modules.srFileChoose

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Payload passed to ChooseFileOptions.fail and complete, like GalleryMediaFail.
 */
open class ChooseFileFail(
    @JsonNotNull
    open var errCode: Number,
    @JsonNotNull
    open var errMsg: String,
    @JsonNotNull
    open var errSubject: String
) : UTSObject()

/**
 * errMsg is looked up in ChooseFileErrors, and errSubject is UniErrorSubject.
 */
open class ChooseFileFailImpl(errCode: Number) :
    ChooseFileFail(errCode, ChooseFileErrors.get(errCode) ?: "", UniErrorSubject)
