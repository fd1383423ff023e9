/*
 * Selectable stock item for a job, listed by name in WorkResourceItemAdapter.
 */
package com.albevel.ia.fm.ui.manage.vo

// 作业可选资源（库存物品）
class WorkResourceItem {
    var id: String? = null
    var name: String? = null
    var type: String? = null
    var wu: String? = null
    var priceText: String? = null
}
