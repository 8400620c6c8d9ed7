package com.calvonex.smart.anyang.m.bean

/**
 * Title: 展品评论
 */
data class ExhibitComment(var id: Int, var title: String, var content: String, var createtime: String, var name: String, var avatar: String, var likeNum: Int)
