/*
 * Paging query whose opt defaults to 0 unless passed to the constructor, while the text, farm,
 * ware and begin and end filters start null.
 */
package com.albevel.ia.fm.ui.manage.qo

import com.albevel.ia.data.api.PageQ

class QWareOpt : PageQ{
    var opt=0
    var q:String?=null
    var farm:String?=null
    var ware:String?=null
    var begin:String?=null
    var end:String?=null

    constructor() : super() {}

    constructor(opt:Int) : super() {
        this.opt = opt
    }
}
