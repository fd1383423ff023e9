/*
 * Plain data class of six mutable fields, giving value-based equality, copy and toString.
 */
package com.albevel.ia.data.model

data class Version(
    var value: Long,
    var no: String,
    var url: String,
    var memo: String,
    var force: String,
    var md5: String
)
