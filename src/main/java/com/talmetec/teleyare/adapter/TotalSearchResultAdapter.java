/*
 * Binds a list of UserModel experts to search-result rows, each showing name, rating, rate and
 * call counts, price, short bio, photo and a working-state color. getView reuses inflated rows
 * through a ViewHolder, and its fill writes every field and re-attaches the handlers for the item
 * at that position. A tap passes the item to the TotalSearchAdapterListener and a long tap opens a
 * ReportExpertDialog. The "more" view opens a popup menu whose call action sends a call command
 * for that row's expert. Callers replace or grow the list with setItems, addAll and clear, and
 * showNotFountAnyUser puts a placeholder row at the top.
 */
package com.talmetec.teleyare.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.controllers.ExpertWorkingTimeController;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.controllers.caching.CacheController;
import com.talmetec.teleyare.controllers.webservice.Command;
import com.talmetec.teleyare.dialogs.ReportExpertDialog;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.ExpertWorkingTimeModel;
import com.talmetec.teleyare.models.UserModel;
import com.talmetec.teleyare.views.ViewManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TotalSearchResultAdapter extends BaseAdapter implements Filterable {

    /**
     * The only store of rows. getItems hands out this same list, so edits made through it appear
     * only after the adapter is notified.
     */
    private final ArrayList<UserModel> mItems = new ArrayList<UserModel>();
    private final Context mContext;
    private CacheController mCacheController;
    private Language mLanguage;
    /**
     * Built once from the value of G.serverTimeInMilliSecond at construction. m_fill_expertState
     * asks it for each expert's state.
     */
    private final ExpertWorkingTimeController mExpertWorkingTimeController;

    /**
     * Starts as NONE, so row taps before a listener is set do nothing instead of dereferencing
     * null.
     */
    private TotalSearchAdapterListener mListener;

    /**
     * Category ID on a LoadingViewUserModel that tells fill to show the loading view and hide the
     * empty text.
     */
    private static final int SHOW_LOADING_VIEW = 123;
    /**
     * Category ID that showNotFountAnyUser puts on its placeholder; fill then shows tvEmpty
     * instead of the loading view.
     */
    private static final int SHOW_NOT_FOUND_EXPERT = 541;
    /**
     * Shared by all rows: fill overwrites it with each bound item's uuid, so the call action sets
     * it to its own expert just before onCallClick reads it.
     */
    private String expertUuid;

    public TotalSearchResultAdapter(Context context) {
        this.mContext = context;
        this.mListener = TotalSearchAdapterListener.NONE;
        this.mLanguage = Language.getInstance(context);
        mExpertWorkingTimeController = new ExpertWorkingTimeController(G.serverTimeInMilliSecond);

        mCacheController=CacheController.getInstance();
    }

    public void addAll(ArrayList<UserModel> list) {
        mItems.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public UserModel getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever rows are inserted, as
        // showNotFountAnyUser does at index 0.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserModel expert = getItem(position);
        ViewHolder holder;
        // Lookups are done only for newly inflated rows. A recycled row reuses the holder stored
        // in its tag, and fill overwrites all its content.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_total_search_result, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.fill(expert, position);

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // For any query this filter hands back the full item list with its current size, and
        // publishResults only rewrites the result object, so the shown rows stay the same.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();

                filterResults.values = mItems;
                filterResults.count = getCount();

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                filterResults.values = mItems;
                filterResults.count = getCount();
            }
        };
    }

    private void m_init_language(PopupMenu popupMenu) {
        MenuItem menuItem = popupMenu.getMenu().findItem(R.id.action_call);
        // Needs the action_call item, so it must run after the menu is inflated, as
        // m_showPopupMenu does.
        menuItem.setTitle(mLanguage.getText("call"));
    }

    private void m_showPopupMenu(final View view, final UserModel expert) {
        PopupMenu popupMenu = new PopupMenu(mContext, view);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_favorite:
                        onFavoriteClick(view, item);
                        break;
                    case R.id.action_call:
                        // call the expert whose menu was opened
                        expertUuid = expert.uuid;
                        onCallClick(view, item);
                        break;
                }
                // Returning false leaves the click unconsumed whichever item was chosen.
                return false;
            }
        });

        // Inflating comes before m_init_language, which looks up an item of this menu, and before
        // show.
        popupMenu.inflate(R.menu.popup_menu_users);
        m_init_language(popupMenu);
        popupMenu.show();
    }

    private void onCallClick(View view, MenuItem item) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // The "" + concatenation turns the uuid into a String; a null uuid becomes the text
        // "null".
        params.add(new BasicNameValuePair("src_num", "" + Social.getInstance(mContext).getUserUuid()));
        Log.i("LOG", "user:" + Social.getInstance(mContext).getUserUuid());
        params.add(new BasicNameValuePair("des_num", "" + expertUuid));
        Log.i("LOG", "expert:" + expertUuid);

        // Sends the source/destination pair, then shows the calling message anchored to the tapped
        // view.
        Command.Call(mContext, params);
        ViewManager.getInstance().showMessage_callingToExpert(view);
    }


    private void onFavoriteClick(View view, MenuItem item) {
    }

    public void setExpertListAdapterListener(TotalSearchAdapterListener listener) {
        mListener = listener;
    }

    /**
     * Returns the live list rather than a copy.
     */
    public ArrayList<UserModel> getItems(){
        return mItems;
    }

    /**
     * Copies result before clearing, as it may be the list from getItems(), which clear() empties.
     */
    public void setItems(ArrayList<UserModel> result){
        result = new ArrayList<UserModel>(result);
        mItems.clear();
        mItems.addAll(result);
        notifyDataSetChanged();
    }

    public void showNotFountAnyUser(){
        // Inserts only when the list is empty or its first row is not already a placeholder, so
        // repeated calls add one row. For example, three experts become the placeholder followed
        // by the same three.
        if(mItems.size() == 0 || !(mItems.get(0) instanceof LoadingViewUserModel)) {
            LoadingViewUserModel loadingModel = new LoadingViewUserModel();
            loadingModel.setCategoryID(SHOW_NOT_FOUND_EXPERT);
            mItems.add(0, loadingModel);
            notifyDataSetInvalidated();
        }
    }

    /**
     * Marker type. fill and showNotFountAnyUser recognize placeholders by instanceof on it, not by
     * any field.
     */
    private class LoadingViewUserModel extends UserModel {

    }


    private class ViewHolder {
        public TextView tvExpertFullName;
        public TextView tvEmpty;
        public TextView tvExpertShortBio;
        public TextView tvCallCount;
        public TextView tvRateCount;
        public TextView tvPrice;
        public ImageView imgExpertPhoto;
        public RatingBar expertRatingBar;
        public View vExpertState;
        public ViewGroup layoutRoot;
        public View tvMore;
        public View loadingView;
        public View cardView;

        /**
         * Requires mContext to be a BaseActivity, because of the initLanguage cast at the end.
         */
        public ViewHolder(View rootView) {
            tvPrice = (TextView) rootView.findViewById(R.id.tvPrice);
            tvEmpty = (TextView) rootView.findViewById(R.id.tvEmpty);
            tvRateCount = (TextView) rootView.findViewById(R.id.tvRateCount);
            tvExpertFullName = (TextView) rootView.findViewById(R.id.tvExpertFullName);
            tvExpertShortBio = (TextView) rootView.findViewById(R.id.tvExpertShortBio);
            tvCallCount = (TextView) rootView.findViewById(R.id.tvCallCount);
            imgExpertPhoto = (ImageView) rootView.findViewById(R.id.imgUserPhoto);
            vExpertState = rootView.findViewById(R.id.vExpertState);
            expertRatingBar = (RatingBar) rootView.findViewById(R.id.expertRatingBar);
            loadingView = rootView.findViewById(R.id.loadingView);
            layoutRoot = (ViewGroup)  rootView.findViewById(R.id.layoutRoot);
            tvMore = rootView.findViewById(R.id.tvMore);
            cardView= rootView.findViewById(R.id.cardView);
            ((BaseActivity) mContext).initLanguage(rootView);
        }

        public void fill(final UserModel item, final int position) {
            // A placeholder whose category ID matches neither constant keeps the loading and empty
            // visibility left from the row's previous bind, but still hides the card.
            if(item instanceof LoadingViewUserModel){
                if(item.getCategoryID() == SHOW_LOADING_VIEW){
                    loadingView.setVisibility(View.VISIBLE);
                    tvEmpty.setVisibility(View.GONE);
                }
                else if(item.getCategoryID() == SHOW_NOT_FOUND_EXPERT){
                    loadingView.setVisibility(View.GONE);
                    tvEmpty.setVisibility(View.VISIBLE);
                }
                cardView.setVisibility(View.GONE);
            }
            else {
                tvEmpty.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                cardView.setVisibility(View.VISIBLE);
            }
            // These fields are written for placeholders too, from whatever values the placeholder
            // model holds.
            tvExpertFullName.setText(item.getFullName());
            expertRatingBar.setRating(item.getAverageRate());
            expertUuid = item.uuid;

            // Shows the count in brackets, e.g. 12 ratings gives "(12)". The %d format needs an
            // integer value.
            tvRateCount.setText(String.format("(%d)", item.getCountRates()));
            tvCallCount.setText(ViewManager.getInstance().getFormattedTextOfCallCount(
                    mLanguage, item.getCountCalls()));

            tvPrice.setText(ViewManager.getInstance().getFormattedExpertPrice(mLanguage, item));

            tvExpertShortBio.setText(item.getShortBio());

            m_init_imgExpertPhoto(item);

            // Listeners are replaced on every bind so they act on this row's item, not on the item
            // the recycled view showed before.
            layoutRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onSelectUser(item,imgExpertPhoto,tvExpertFullName);
                }
            });
            layoutRoot.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The dialog needs a BaseActivity, so mContext is cast again here.
                    new ReportExpertDialog((BaseActivity) mContext, item).show();
                    return true; // consumed: the click (profile) does not follow
                }
            });
            // The popup takes its expert from the view's tag when clicked, so it matches the item
            // most recently bound to this row.
            tvMore.setTag(item);
            tvMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    m_showPopupMenu(view,(UserModel)view.getTag());
                }
            });

            m_fill_expertState(item);
        }

        /**
         * Loads the expert's profile image into the photo view, with the default male avatar as
         * the fallback resource.
         */
        private void m_init_imgExpertPhoto(final UserModel expert) {
            mCacheController.downloadAndSetBitmap(imgExpertPhoto,
                    expert.getProfileImageIDLinks(),
                    R.drawable.ic_def_avatar_male
            );
        }

        private void m_fill_expertState(final UserModel expert) {
            // Any other state keeps these defaults: black border and the offline
            // background.
            int stateColor = Color.BLACK,
                    stateBackground = R.drawable.bg_expert_state_offline;

            // The result is matched against four ExpertWorkingTimeModel states.
            int expertState = mExpertWorkingTimeController.getStateOfExpert(expert);

            switch (expertState) {
                case ExpertWorkingTimeModel.EXPERT_STATE_ONLINE:
                    stateColor = mContext.getResources().getColor(R.color.onlineState);
                    stateBackground = R.drawable.bg_expert_state_online;
                    break;
                case ExpertWorkingTimeModel.EXPERT_STATE_OFF_DAY:
                    stateColor = mContext.getResources().getColor(R.color.offDayState);
                    stateBackground = R.drawable.bg_expert_state_off_day;
                    break;
                case ExpertWorkingTimeModel.EXPERT_STATE_BUSY:
                    stateColor = mContext.getResources().getColor(R.color.busyState);
                    stateBackground = R.drawable.bg_expert_state_busy;
                    break;
                case ExpertWorkingTimeModel.EXPERT_STATE_OFFLINE:
                    stateColor = mContext.getResources().getColor(R.color.offlineState);
                    stateBackground = R.drawable.bg_expert_state_offline;
                    break;
            }

            ((CircleImageView) imgExpertPhoto).setBorderColor(stateColor);
            vExpertState.setBackgroundResource(stateBackground);
        }

    }

    /**
     * Callback for row taps. It receives the selected model together with that row's photo and
     * name views.
     */
    public interface TotalSearchAdapterListener {

        /**
         * No-op default used until setExpertListAdapterListener is called.
         */
        TotalSearchAdapterListener NONE = new TotalSearchAdapterListener() {
            @Override
            public void onSelectUser(UserModel model,ImageView imageUI,TextView nameText) {
            }
        };

        void onSelectUser(UserModel model,ImageView imageUI,TextView nameText);
    }
}
