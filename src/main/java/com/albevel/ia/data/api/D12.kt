/*
 * Three nullable text columns shown as one display row.
 */
package com.albevel.ia.data.api

// 一行三列显示项
interface D12 {
    val d_: String?
    val d1_: String?
    val d2_: String?
}
