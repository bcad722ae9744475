/*
 * Shows menu entries as icon-and-title rows in a RecyclerView and forwards taps to one
 * OnItemClickListener. The adapter holds the caller's list by reference; replace swaps in a new
 * list and redraws everything, and getMenus returns the current list so a listener can map a
 * tapped position back to its entry.
 */
package cn.com.garrovel.demo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnItemClickListener mOnItemClickListener;
    private static final String TAG = "MenuAdapter";
    private LayoutInflater mInflater;
    private List<MenuEntity> mMenus;


    /**
     * notifyDataSetChanged redraws every row because no per-item difference is computed.
     */
    public void replace(List<MenuEntity> menus) {
        mMenus = menus;
        notifyDataSetChanged();
    }

    public List<MenuEntity> getMenus() {
        return mMenus;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public MenuAdapter(Context context, List<MenuEntity> menus) {
        this.mInflater = LayoutInflater.from(context);
        this.mMenus = menus;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View menuView = mInflater.inflate(R.layout.list_item_menu, parent, false);
        return new MenuHolder(menuView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        MenuHolder menuHolder = (MenuHolder) holder;
        menuHolder.mmIvIcon.setImageResource(mMenus.get(position).getIconId());
        menuHolder.mmTvTitle.setText(mMenus.get(position).getTitle());
        // Listeners are attached only if one is set by the time a row is bound; rows bound earlier
        // get no click handling until they are bound again.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens rather than captured at bind
                    // time, so it reflects where the row sits now.
                    int pos = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(holder.itemView, pos);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getLayoutPosition();
                    mOnItemClickListener.onItemLongClick(holder.itemView, pos);
                    // Returning false leaves the long press unconsumed, so the view may also
                    // deliver a normal click afterwards.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mMenus == null ? 0 : mMenus.size();
    }


    private static class MenuHolder extends RecyclerView.ViewHolder {
        public ImageView mmIvIcon;
        public TextView mmTvTitle;

        public MenuHolder(View itemView) {
            super(itemView);
            mmTvTitle = itemView.findViewById(R.id.tv_title);
            mmIvIcon = itemView.findViewById(R.id.iv_icon);
        }
    }

}
