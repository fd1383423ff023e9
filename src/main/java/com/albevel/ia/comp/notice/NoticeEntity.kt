package com.albevel.ia.comp.notice

/**
 * 公告实体
 */
data class NoticeEntity(var title: String, var url: String)
