/*
 * Paging request fields that default to offset 0 and limit 100; the class is open so that query
 * types can extend it.
 */
package com.albevel.ia.data.api

// 分页查询条件
open class PageQ {
    var offset: Int = 0
    var limit: Int = 100
}
