package com.dortevex.rishiqing.widget.service

import com.dortevex.rishiqing.widget.data.InspirationEntity

/**
 *   "智能布局"信息放感部分的对象
 */
data class InspirationCombined(
    val first: InspirationEntity,
    var second: InspirationEntity? = null,
    var third: InspirationEntity? = null
)
