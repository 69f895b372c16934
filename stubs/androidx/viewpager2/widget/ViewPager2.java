// Stand-in for androidx.viewpager2 (Google's repository is not served here): shows the adapter's
// page at the current item, again after each change or move, and nothing when the adapter is
// empty. No swiping or page animation.
package androidx.viewpager2.widget;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ViewPager2 extends FrameLayout {
    private RecyclerView.Adapter adapter;
    private int currentItem;

    public ViewPager2(Context context) {
        super(context);
    }

    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        // A null adapter throws here, while the library accepts it.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                showCurrentItem();
            }
        });
        showCurrentItem();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        // Any value is kept and bound as is, while the library clamps it to the adapter's range.
        currentItem = item;
        showCurrentItem();
    }

    private void showCurrentItem() {
        removeAllViews();
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(this, 0);
        adapter.onBindViewHolder(holder, currentItem);
        addView(holder.itemView);
    }
}
