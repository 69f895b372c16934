package app.banner

import androidx.recyclerview.widget.RecyclerView
import app.banner.ui.ItemAdBannerBinding

/**
 * Banner 图片 View
 */
internal class BannerViewHolder(val binding: ItemAdBannerBinding) : RecyclerView.ViewHolder(binding.root)
