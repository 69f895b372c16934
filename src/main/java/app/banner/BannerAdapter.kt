package app.banner

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.banner.ui.ItemAdBannerBinding
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Banner 循环 Adapter
 */
internal class BannerAdapter : RecyclerView.Adapter<BannerViewHolder>() {

    /**
     * 数据源
     */
    var banners: MutableList<BannerItem>? = null

    /**
     * 屏幕宽度
     */
    var screenWidth: Int = 0

    /**
     * Banner 关闭模式
     */
    var closeMode: String = "1"

    override fun getItemCount(): Int {
        // The count is Int.MAX_VALUE so the list scrolls with no end; positions map back to real
        // items by modulo.
        return if (banners.isNullOrEmpty()) 0 else Int.MAX_VALUE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        return BannerViewHolder(ItemAdBannerBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        val banners = this.banners ?: return
        if (banners.isEmpty()) {
            return
        }
        // For example, with 3 banners, position 7 shows index 1.
        val realPosition = position % banners.size
        val banner = banners[realPosition]

        // 根据宽高比例及当前屏幕宽度计算 View 高度，加载图片
        holder.binding.image.apply {
            layoutParams = layoutParams.apply {
                // Keeps the image's aspect ratio at full screen width: a 750x300 banner on a
                // 1080-wide screen gets height 432.
                height = (banner.height.toFloat() / banner.width * screenWidth).toInt()
            }

            // A recycled holder drops its earlier load, so only this banner's image reaches it.
            Glide.with(this).clear(holder.imageTarget)
            holder.imageTarget = Glide.with(this)
                .load(banner.logo)
                .into(object : CustomTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        setImageDrawable(resource)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
        }

        // 初始化关闭按钮
        holder.binding.closeButton.apply {
            // INVISIBLE hides the button in mode "2" but keeps its layout space.
            visibility = if (closeMode == "2") {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }

            // Only mode "1" lets the button remove a banner. Any other mode shows it with no
            // action.
            if (closeMode == "1") {
                setOnClickListener {
                    // The bound banner itself is removed, as earlier removals shift the indexes.
                    banners.remove(banner)
                    // The count stays Int.MAX_VALUE (or drops to 0) and every position maps to a
                    // new banner, so the whole list is refreshed.
                    notifyDataSetChanged()
                }
            } else {
                setOnClickListener(null)
            }
        }

        // 点击 Banner 打开指定 URL
        holder.itemView.setOnClickListener {
            it.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(banner.url)))
        }
    }
}
