/*
 * Shows a list of experts, one row per UserModel, and turns row gestures into actions. getView
 * reuses rows through a ViewHolder whose fill binds the name, rating, counts, price, bio, photo
 * and a state colour, then wires three handlers. A tap goes to the registered listener, a long
 * press opens a report dialog, and the more button opens a popup whose call entry sends a call
 * command. All rows share the expertUuid field: fill overwrites it on each bind, and the call
 * entry sets it to the chosen expert just before onCallClick reads it.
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

public class ExpertListAdapter extends BaseAdapter {

    /**
     * Shared by all rows, so after a scroll it holds the last bound item's uuid; onCallClick reads
     * it as the call target only after the popup has reassigned it.
     */
    private String expertUuid;

    public interface ExpertListAdapterListener {

        /**
         * Default listener that ignores selections, so a row tap needs no null check before
         * setExpertListAdapterListener is called.
         */
        ExpertListAdapterListener NONE = new ExpertListAdapterListener() {

            @Override
            public void onSelectUser(UserModel user, ImageView userPhoto,
                                     TextView tvExpertFullName) {
            }
        };

        void onSelectUser(UserModel user, ImageView userPhoto,
                          TextView tvExpertFullName);
    }

    private final Context mContext;
    /**
     * Starts as NONE and is replaced by setExpertListAdapterListener; the tap handler in fill
     * calls it directly.
     */
    private ExpertListAdapterListener mListener = ExpertListAdapterListener.NONE;
    private final ArrayList<UserModel> mItems = new ArrayList<>();
    private Language mLanguage;
    private final ExpertWorkingTimeController mExpertWorkingTimeController;
    private CacheController mCacheController;

    public ExpertListAdapter(
            Context context) {
        mContext = context;
        mLanguage = Language.getInstance(context);
        // The controller is built once with G.serverTimeInMilliSecond as read at construction, and
        // each row's state is computed against it.
        mExpertWorkingTimeController = new ExpertWorkingTimeController(G.serverTimeInMilliSecond);
        mCacheController = CacheController.getInstance();

    }

    /**
     * Appends to the current items without clearing them, so adding the same users twice shows
     * them twice.
     */
    public void addAll(ArrayList<UserModel> userList) {
        mItems.addAll(userList);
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
    public long getItemId(int i) {
        // Uses the position as the id, so ids follow list order and not the user.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserModel userModel = getItem(position);
        ViewHolder holder;

        // A new row is inflated and its ViewHolder stored as the view's tag only when there is no
        // recycled view; a recycled view brings its holder back through getTag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_expert_list, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.fill(userModel, position);
        return convertView;
    }

    private class ViewHolder {

        public TextView tvPrice;
        public View tvMore;
        public TextView tvRateCount;
        public TextView tvExpertFullName;
        public TextView tvExpertShortBio;
        public TextView tvCallCount;
        public ImageView imgExpertPhoto;
        public View vExpertState;
        public RatingBar expertRatingBar;
        public ViewGroup layoutRoot;

        public ViewHolder(View rootView) {
            tvPrice = (TextView) rootView.findViewById(R.id.tvPrice);
            tvRateCount = (TextView) rootView.findViewById(R.id.tvRateCount);
            tvExpertFullName = (TextView) rootView.findViewById(R.id.tvExpertFullName);
            tvExpertShortBio = (TextView) rootView.findViewById(R.id.tvExpertShortBio);
            tvCallCount = (TextView) rootView.findViewById(R.id.tvCallCount);
            imgExpertPhoto = (ImageView) rootView.findViewById(R.id.imgUserPhoto);
            vExpertState = rootView.findViewById(R.id.vExpertState);
            expertRatingBar = (RatingBar) rootView.findViewById(R.id.expertRatingBar);
            layoutRoot = (ViewGroup) rootView.findViewById(R.id.layoutRoot);
            tvMore = rootView.findViewById(R.id.tvMore);
        }

        /**
         * Rebinds every field and handler, because a recycled holder still carries the previous
         * user's values and listeners.
         */
        public void fill(final UserModel item, int position) {

            tvExpertFullName.setText(item.getFullName());
            expertRatingBar.setRating(item.getAverageRate());
            expertUuid = item.uuid;
            // Puts the rate count in brackets: 12 rates shows as "(12)".
            tvRateCount.setText(String.format("(%d)", item.getCountRates()));
            tvCallCount.setText(ViewManager.getInstance().getFormattedTextOfCallCount(mLanguage, item.getCountCalls()));
            tvPrice.setText(ViewManager.getInstance().getFormattedExpertPrice(mLanguage, item));
            tvExpertShortBio.setText(item.getShortBio());

            m_init_imgExpertPhoto(item);

            layoutRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onSelectUser(item, imgExpertPhoto, tvExpertFullName);
                }
            });
            // mContext must be a BaseActivity, or the cast throws ClassCastException.
            layoutRoot.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new ReportExpertDialog((BaseActivity)mContext,item).show();
                    return true; // consumed: the click (profile) does not follow
                }
            });

            // The item rides on the view's tag, and the popup takes its expert from there when the
            // more button is clicked.
            tvMore.setTag(item);
            tvMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    m_showPopupMenu(view, ((UserModel)view.getTag()));
                }
            });

            m_fill_expertState(item);
        }

        private void m_init_imgExpertPhoto(UserModel item) {
            // Loads the first profile image link into the photo view, showing the male default
            // avatar until, or instead of, a loaded image.
            mCacheController.downloadAndSetBitmap(imgExpertPhoto, item.getProfileImageIDLinks(), R.drawable.ic_def_avatar_male);
        }

        private void m_fill_expertState(UserModel expert) {
            // If the state matches none of the four cases, these defaults remain: a black border
            // and the offline background.
            int color = Color.BLACK;
            int bgResId = R.drawable.bg_expert_state_offline;

            int expertState = mExpertWorkingTimeController.getStateOfExpert(expert);
            switch (expertState) {
                case ExpertWorkingTimeModel.EXPERT_STATE_ONLINE:
                    color = mContext.getResources().getColor(R.color.onlineState);
                    bgResId = R.drawable.bg_expert_state_online;
                    break;

                case ExpertWorkingTimeModel.EXPERT_STATE_OFFLINE:
                    color = mContext.getResources().getColor(R.color.offlineState);
                    bgResId = R.drawable.bg_expert_state_offline;
                    break;

                case ExpertWorkingTimeModel.EXPERT_STATE_BUSY:
                    color = mContext.getResources().getColor(R.color.busyState);
                    bgResId = R.drawable.bg_expert_state_busy;
                    break;

                case ExpertWorkingTimeModel.EXPERT_STATE_OFF_DAY:
                    color = mContext.getResources().getColor(R.color.offDayState);
                    bgResId = R.drawable.bg_expert_state_off_day;
                    break;

            }
            ((CircleImageView) imgExpertPhoto).setBorderColor(color);
            vExpertState.setBackgroundResource(bgResId);
        }
    }

    private void m_init_language(PopupMenu popupMenu) {
        // Must run after popupMenu.inflate, because before that the menu has no action_call item
        // and findItem returns null.
        MenuItem menuItem = popupMenu.getMenu().findItem(R.id.action_call);
        menuItem.setTitle(mLanguage.getText("call"));
    }

    private void m_showPopupMenu(View view,final UserModel expertModel) {
        PopupMenu popupMenu = new PopupMenu(mContext, view);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_favorite:
                        onFavoriteClick(view, item);
                        break;
                    case R.id.action_call:
                        // Points the shared field at this popup's expert, since fill may have
                        // moved it to another row since.
                        expertUuid = expertModel.uuid;
                        onCallClick(view, item);
                        break;
                }
                // Returns false, so the click is reported as not handled even after the action
                // runs.
                return false;
            }
        });
        popupMenu.inflate(R.menu.popup_menu_users);
        m_init_language(popupMenu);
        popupMenu.show();
    }

    private void onCallClick(View view, MenuItem item) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // Caller and callee uuids go out as strings under src_num and des_num; the "" +
        // concatenation turns a null uuid into the text "null".
        params.add(new BasicNameValuePair("src_num", ""+Social.getInstance(mContext).getUserUuid()));
        Log.i("LOG","user:"+Social.getInstance(mContext).getUserUuid());
        params.add(new BasicNameValuePair("des_num",""+expertUuid));
        Log.i("LOG","expert:"+expertUuid);
        Command.Call(mContext, params);
        ViewManager.getInstance().showMessage_callingToExpert(view);
    }

    private void onFavoriteClick(View view, MenuItem item) {
    }


    /**
     * Passing null replaces NONE, and a later row tap then throws NullPointerException.
     */
    public void setExpertListAdapterListener(ExpertListAdapterListener listener) {
        mListener = listener;
    }

    /**
     * Returns the adapter's own list; changes made through it do not call notifyDataSetChanged, so
     * the view is not refreshed.
     */
    public ArrayList<UserModel> getItems() {
        return mItems;
    }

    /**
     * Replaces the contents in place, so mItems stays the same list object. items is copied
     * first, as it may be that same list, which clear() empties.
     */
    public void setItems(ArrayList<UserModel> items) {
        items = new ArrayList<UserModel>(items);
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }
}
