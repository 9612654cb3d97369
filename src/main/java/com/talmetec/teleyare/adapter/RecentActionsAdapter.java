/*
 * Shows a list of recent-action records in a RecyclerView, with one shared footer row after the
 * items. Callers pass a list into the constructor and extend or clear it through addAll and clear,
 * and each of these triggers a full rebind. Each item row shows the title, HTML content, a
 * relative date, a cached photo and an action-type icon. Row clicks and the footer's load-more
 * button go to an optional listener, and the footer's loading view is exposed so the host can show
 * or hide it.
 */
package com.talmetec.teleyare.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.controllers.ExpertWorkingTimeController;
import com.talmetec.teleyare.controllers.caching.CacheController;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.RecentActionModel;
import com.talmetec.teleyare.views.ViewManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecentActionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only ITEM_TYPE_MAIN and ITEM_TYPE_FOOTER are returned by getItemViewType, so
     * onCreateViewHolder only ever sees those two values.
     */
    private static final int ITEM_TYPE_MAIN = 0;
    private static final int ITEM_TYPE_HEADER = 1;
    private static final int ITEM_TYPE_FOOTER = 2;
    private static final int USING_HEADER = 0;
    private static final int USING_FOOTER = 1;

    private final Context mContext;
    private Language mLanguage;
    /**
     * The caller's list is stored as is, not copied, so getItems returns this same live list.
     */
    private ArrayList<RecentActionModel> mItems;
    private AdapterRecentActionModelListener mListener;

    private CacheController mCacheController;
    private ExpertWorkingTimeController mExpertWorkingTimeController;
    /**
     * Built once in the constructor and handed out for every footer request, so all footer state
     * (load-more button, loading view) lives in this single holder.
     */
    private _ViewHolderFooter mFooterViewHolder;
    private _ViewHolderHeader mHeaderViewHolder;

    public RecentActionsAdapter( ViewGroup parent,Context context,
            ArrayList<RecentActionModel> items) {
        // A null list becomes an empty one, so getItemCount still returns 1 and only the footer
        // row shows.
        if (items == null){
            items = new ArrayList<>();
        }
        mItems = items;
        mContext = context;
        mLanguage = Language.getInstance(context);

        mCacheController = CacheController.getInstance();
        // Reads G.serverTimeInMilliSecond once, at construction, so later changes to that value
        // are not seen by this controller.
        mExpertWorkingTimeController = new ExpertWorkingTimeController(G.serverTimeInMilliSecond);

        // The footer is inflated here rather than on demand, which lets getFooterLoadingView
        // return a real view right after construction.
        m_init_footer(context,parent);
    }

    private void m_init_header(Context context, ViewGroup parent) {
        mHeaderViewHolder =
                new _ViewHolderHeader(LayoutInflater.from(context).inflate(R.layout.header_main, parent, false));
    }

    /**
     * The parent supplies layout params, and attachToRoot is false because the RecyclerView
     * attaches item views itself.
     */
    private void m_init_footer(Context context, ViewGroup parent) {
        mFooterViewHolder =
                new _ViewHolderFooter(LayoutInflater.from(context).inflate(R.layout.footer_main, parent, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // header and footer holders are created once and reused
        if (viewType == ITEM_TYPE_HEADER){
            holder = mHeaderViewHolder;
        }
        else if (viewType == ITEM_TYPE_FOOTER){
            holder = mFooterViewHolder;
        }
        else {
            // Item rows are inflated per creation, and RecyclerView recycles them through
            // onBindViewHolder.
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_recent_actions, parent, false);
            holder = new _ViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Chooses the binding by holder class, not by position, so the shared footer holder is
        // matched wherever it appears.
        if (holder instanceof _ViewHolderHeader){
            _ViewHolderHeader viewHolder = (_ViewHolderHeader) holder;
            viewHolder.fill();
        }
        else if (holder instanceof _ViewHolderFooter){
            _ViewHolderFooter viewHolder = (_ViewHolderFooter) holder;
            viewHolder.fill();
        }
        else{
            // no header row is shown, so items start at adapter position 0
            int header_size = 0;
            final RecentActionModel item = mItems.get(position + header_size);

            _ViewHolder viewHolder = (_ViewHolder)holder;
            viewHolder.fill(item,position);
        }
    }

    // items plus one footer row
    @Override
    public int getItemCount() {
        // The + 0 is a header slot that is never counted. With 3 items this returns 4: rows 0 to 2
        // are items and row 3 is the footer.
        return mItems.size() + 0 + 1;
    }


    @Override
    public int getItemViewType(int position) {
        // With 3 items, position 3 equals getItemCount() - 1 and yields the footer type, while
        // positions 0 to 2 yield the main type.
        return isFooterPosition(position) ? ITEM_TYPE_FOOTER : ITEM_TYPE_MAIN;
    }


    public void setAdapterListener(AdapterRecentActionModelListener listener) {
        mListener = listener;
    }

    /**
     * Returns the adapter's own list, so a caller who edits it must then call
     * notifyDataSetChanged.
     */
    public ArrayList<RecentActionModel> getItems() {
        return mItems;
    }

    public void addAll(List<RecentActionModel> recentActionModels) {
        mItems.addAll(recentActionModels);
        // Rebinds every row, including the footer, not just the appended range.
        notifyDataSetChanged();
    }

    public void addAll(int position,ArrayList<RecentActionModel> recentActionModels) {
        // The position indexes into mItems. ArrayList throws IndexOutOfBoundsException if it is
        // below 0 or above the current size.
        mItems.addAll(position, recentActionModels);
        notifyDataSetChanged();
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public int getCount() {
        return mItems.size();
    }

    /**
     * Lets the host toggle the footer's progress view while a page loads. It works from
     * construction onward because the footer is built eagerly.
     */
    public View getFooterLoadingView() {
        return mFooterViewHolder.loadingView;
    }


    private class _ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgAction;
        public ImageView imgPhoto;
        public TextView tvTitle;
        public TextView tvContent;
        public TextView tvDate;
        public ViewGroup layoutRoot;

        public static final String FORMAT_HH_MM = "%02d/%02d : %02d/%02d";

        public _ViewHolder(View rootView) {
            super(rootView);
            imgAction = (ImageView) rootView.findViewById(R.id.imgAction);
            imgPhoto = (ImageView) rootView.findViewById(R.id.imgPhoto);
            tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
            tvContent = (TextView) rootView.findViewById(R.id.tvContent);
            tvDate = (TextView) rootView.findViewById(R.id.tvDate);
            layoutRoot = (ViewGroup) rootView.findViewById(R.id.layoutRoot);
        }


        /**
         * Sets a new click listener on every bind, and it captures the current item, so a recycled
         * row reports the item now bound to it.
         */
        public void fill(final RecentActionModel item,int position) {

            tvContent.setText(item.getContentHTML());
            // setTextDirection exists only from API 17, so older devices keep the default
            // direction.
            if (Build.VERSION.SDK_INT >= 17) {
                tvContent.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            }
            tvTitle.setText(item.getTitle());

            m_fill_tvDate(item);
            m_fill_imgPhoto(item);
            m_fill_imgActionType(imgAction, item.getActionType());

            layoutRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If no listener is set, clicks are ignored. The photo view is passed along
                    // with the item.
                    if (mListener != null)
                        mListener.onItemClick(item, imgPhoto);
                }
            });

        }

        private void m_fill_tvDate(RecentActionModel item) {
            // The Date constructor treats getDate() as milliseconds since the epoch.
            Date date = new Date(item.getDate());
            // ViewManager turns the date into text relative to now, in the adapter's language.
            tvDate.setText(ViewManager.getInstance().getDistanceDateOfText(date,mLanguage));
        }

        private void m_fill_imgPhoto(RecentActionModel item) {
            // Loads the photo URL into imgPhoto through the shared cache controller, passing the
            // male default avatar drawable as the fallback.
            mCacheController.downloadAndSetBitmap(
                    imgPhoto, item.getPhotoURL(),
                    R.drawable.ic_def_avatar_male);
        }

        private void m_fill_imgActionType(ImageView imgAction, int actionType) {
            // Any action type other than 1 to 5 falls through to the unknown icon.
            switch (actionType) {
                case 3:
                    imgAction.setImageResource(R.mipmap.ic_favorite_small);
                    break;
                case 2:
                    imgAction.setImageResource(R.mipmap.ic_comment_small);
                    break;
                case 4:
                    imgAction.setImageResource(R.mipmap.ic_good_rate_small);
                    break;
                case 1:
                    imgAction.setImageResource(R.mipmap.ic_new_expert_small);
                    break;
                case 5:
                    imgAction.setImageResource(R.mipmap.ic_call_small);
                    break;
                default:
                    imgAction.setImageResource(R.mipmap.ic_unknow_small);
                    break;
            }
        }
    }


    private class _ViewHolderHeader extends RecyclerView.ViewHolder {
        private View rootView;

        public _ViewHolderHeader(View rootView) {
            super(rootView);
            // The adapter's context must be a BaseActivity, or this cast throws
            // ClassCastException. initLanguage is applied to the inflated view once, at
            // construction.
            BaseActivity activity = (BaseActivity) mContext;
            activity.initLanguage(rootView);

            this.rootView = rootView;

            m_init_btnCategories(rootView);
        }

        /**
         * Nothing to bind per position, because the header's only behaviour is wired in the
         * constructor.
         */
        public void fill(){}

        private void m_init_btnCategories(View rootView) {

            View btnCategory = rootView.findViewById(R.id.btnCategory);
            btnCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the adapter context to open the main category screen.
                    ViewManager.getInstance().startMainCategoryActivity(mContext);
                }
            });

        }
    }

    private class _ViewHolderFooter extends RecyclerView.ViewHolder {
        public View btnLoadMore;
        public View rootView;
        public View loadingView;

        public _ViewHolderFooter(View rootView) {
            super(rootView);
            // The same BaseActivity requirement as the header, met once when the adapter builds
            // the footer.
            BaseActivity activity = (BaseActivity) mContext;
            activity.initLanguage(rootView);

            this.rootView = rootView;

            m_init_btnLoadMore(rootView);
            loadingView = rootView.findViewById(R.id.loadingView);
        }

        /**
         * Empty because the footer keeps no per-position data.
         */
        public void fill(){}

        private void m_init_btnLoadMore(View rootView) {

            btnLoadMore = rootView.findViewById(R.id.btnLoadMore);
            btnLoadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the click to the host through onLoadMoreClick, passing the clicked
                    // view.
                    mListener.onLoadMoreClick(v);
                }
            });

        }
    }


    private boolean isHeaderPosition(int position){
        return position == 0;
    }
    private boolean isFooterPosition(int position){
        // Derived from getItemCount, so the footer stays the last row as the list grows or is
        // cleared.
        return position == getItemCount()-1;
    }

    /**
     * Set through setAdapterListener. onItemClick comes from item rows and onLoadMoreClick from
     * the footer button.
     */
    public interface AdapterRecentActionModelListener {
        void onItemClick(RecentActionModel recentActionModel, ImageView imgPhoto);

        void onLoadMoreClick(View v);
    }
}
