package com.dortevex.rishiqing.widget

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/**
 * Center-crops, then rounds the corners by dp. A later transform() replaces an earlier
 * centerCrop() in Glide's options, so the crop is done here.
 */
class FixGlideRoundTransform(context: Context, dp: Int) : BitmapTransformation() {
    private val radius = context.dip(dp)

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight)
        return TransformationUtils.roundedCorners(pool, cropped, radius)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("FixGlideRoundTransform$radius".toByteArray())
    }

    override fun equals(other: Any?) = other is FixGlideRoundTransform && other.radius == radius

    override fun hashCode() = "FixGlideRoundTransform".hashCode() + radius
}
