/*
 * Paging query with optional text, farm and type filters; the second constructor presets type.
 */
package com.albevel.ia.fm.ui.manage.qo

import com.albevel.ia.data.api.PageQ

class QWare : PageQ {
    var q: String? = null
    var farm: String? = null
    var type: String? = null

    constructor() : super() {}

    constructor(type: String) : super() {
        this.type = type
    }
}
