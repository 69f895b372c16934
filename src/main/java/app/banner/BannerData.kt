package app.banner

/**
 * Banner 服务器返回的数据
 *
 * @param banners Banner 数据源
 * @param closeType 关闭模式
 */
internal data class BannerData(
    val banners: List<BannerItem>,
    val closeType: String
)
