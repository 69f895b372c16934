package app.banner

import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView
import app.banner.ui.ItemAdBannerBinding
import com.bumptech.glide.request.target.CustomTarget

/**
 * Banner 图片 View
 */
internal class BannerViewHolder(val binding: ItemAdBannerBinding) : RecyclerView.ViewHolder(binding.root) {
    /**
     * 当前图片加载
     */
    var imageTarget: CustomTarget<Drawable>? = null
}
