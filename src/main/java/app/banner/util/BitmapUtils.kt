package app.banner.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Looper
import android.widget.ImageView
import kotlin.math.roundToInt

/**
 * 将 Bitmap 设置到 View 上
 */
internal fun Bitmap?.setBitmapToView(view: ImageView) {
    this ?: return
    // setImageBitmap must run on the main thread, so calls from other threads are posted to the
    // view.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        view.setImageBitmap(this)
    } else {
        view.post { view.setImageBitmap(this) }
    }
}

/**
 * 按照目标宽度缩放 Bitmap
 *
 * @param targetWidth 目标宽度
 * @param recycle 是否回收原来的 Bitmap（默认为 true）
 */
internal fun Bitmap?.scaleBitmap(targetWidth: Int, recycle: Boolean = true): Bitmap? {
    this ?: return null
    // Returns the same instance when the width already matches, and never recycles it in that
    // case.
    if (width == targetWidth) {
        return this
    }
    val scale = targetWidth.toFloat() / width
    // Scales both sides by the same factor, so 400x300 to width 800 gives 800x600. RGB_565 drops
    // alpha.
    val newBitmap = Bitmap.createBitmap(targetWidth, (height * scale).roundToInt(), Bitmap.Config.RGB_565)
    this.drawScaled(newBitmap, Matrix().apply { setScale(scale, scale) })
    if (recycle) {
        this.recycle()
    }
    return newBitmap
}

/**
 * 将图片绘制在目标 Bitmap 上
 *
 * @param targetBitmap 目标 Bitmap
 * @param matrix 缩放 Matrix
 */
private fun Bitmap.drawScaled(targetBitmap: Bitmap, matrix: Matrix) {
    Canvas(targetBitmap).drawBitmap(this, matrix, null)
}
