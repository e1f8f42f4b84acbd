/*
 * Keeps only weak references to the entrance view and the pay model, so holding this object keeps
 * neither alive. Callers must therefore expect get() to return null.
 */
package com.ss.android.dypay.activity.cashier.presenter

import com.ss.android.dypay.activity.cashier.EntranceHost
import com.ss.android.dypay.activity.cashier.PayHost
import com.ss.android.dypay.activity.cashier.PayInfoManagerImpl
import java.lang.ref.WeakReference

class PresenterHolder(view: EntranceHost, model: PayHost) {

    //View 层的代理类的弱引用
    var viewRef: WeakReference<EntranceHost>? = null
    //逻辑处理的大类的弱引用
    var modelRef: WeakReference<PayHost>? = null

    init {
        viewRef = WeakReference(view)
        modelRef = WeakReference(model)
    }

    companion object {
        var loginOpt= PayInfoManagerImpl.LoginOptType.AWEME_LOGIN_OPT
    }
}
