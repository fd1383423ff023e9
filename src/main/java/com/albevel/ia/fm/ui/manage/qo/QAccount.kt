/*
 * Paging query with optional user, farm and begin and end filters, all null until set.
 */
package com.albevel.ia.fm.ui.manage.qo

import com.albevel.ia.data.api.PageQ

class QAccount: PageQ(){
    var user:String?=null
    var farm:String?=null
    var begin:String?=null
    var end:String?=null
}
