/*
 * Builds shared Glide request options, all with high priority and automatic disk caching, either
 * center-cropped or rounded through FixGlideRoundTransform.
 */
package com.dortevex.rishiqing.widget

import com.blankj.utilcode.util.Utils
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

object GlideUtils {
    /**
     * The no-argument form passes 4 as the dp value.
     */
    fun getRoundOptions() = getRoundOptions(4)

    /**
     * Sets priority and caching inline rather than through getDefaultOptions, then adds a
     * FixGlideRoundTransform built from the application context and dp.
     */
    fun getRoundOptions(dp: Int): RequestOptions =
        RequestOptions().centerCrop()
            .priority(Priority.HIGH)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .transform(FixGlideRoundTransform(Utils.getApp(), dp))

    fun getCenterCropOptions(): RequestOptions = getDefaultOptions().centerCrop()

    private fun getDefaultOptions(): RequestOptions = RequestOptions()
        .priority(Priority.HIGH)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
}
