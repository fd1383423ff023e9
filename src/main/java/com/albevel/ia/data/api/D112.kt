/*
 * Adds a type text to the three-column display item.
 */
package com.albevel.ia.data.api

// 带类型的一行三列显示项
interface D112 : D12 {
    val t_: String?
}
