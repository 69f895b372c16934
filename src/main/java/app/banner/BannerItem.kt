package app.banner

/**
 * 每条 Banner 的数据
 *
 * @param title 标题
 * @param logo 图片 URL
 * @param url 点击后打开链接的 URL
 * @param width Banner 的宽度，用于高度计算
 * @param height Banner 的高度，用于高度计算
 */
internal data class BannerItem(
    val title: String,
    val logo: String,
    val url: String,
    val width: Int,
    val height: Int
)
