package app.banner

/**
 * Banner 服务器返回的数据
 *
 * @param banner Banner 数据源
 * @param closeType 关闭模式
 */
internal data class BannerData(
    val banner: List<BannerItem>,
    val closeType: String
)
