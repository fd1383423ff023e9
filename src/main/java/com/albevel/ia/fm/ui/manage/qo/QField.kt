/*
 * Paging query with one optional integer task type filter, null when unset.
 */
package com.albevel.ia.fm.ui.manage.qo

import com.albevel.ia.data.api.PageQ

class QField: PageQ(){
     var taskType:Int?=null
}
