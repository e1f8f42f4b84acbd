/*
 * An empty FileProvider subclass, giving this module its own provider class.
 */
package uts.sdk.modules.meloDouyinShare

import androidx.core.content.FileProvider

class MeloDouyinFileProvider : FileProvider()
