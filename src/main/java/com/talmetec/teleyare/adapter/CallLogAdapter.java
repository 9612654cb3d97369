/*
 * Binds call-log entries to list rows, giving each inflated row one view holder that is reused
 * when the row is recycled. For each row, the holder fills in cost, name, date, duration and
 * photo, then sets the missed-call state and the click handler. Entries of the expert subtype take
 * a preformatted date, a call-type icon and a priced zero cost. Plain entries convert their
 * timestamp and show a no-cost text. Row clicks go to the listener set through
 * setOnAdapterListener. Text comes from the shared Language instance and photos from the shared
 * CacheController.
 */
package com.talmetec.teleyare.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.caching.CacheController;
import com.talmetec.teleyare.helper.Helper;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.CallLogModel;
import com.talmetec.teleyare.models.ExpertCallLogModel;

import java.util.ArrayList;
import java.util.HashMap;

public class CallLogAdapter extends ArrayAdapter<CallLogModel> {
    private final ArrayList<CallLogModel> mItems;
    private final Context mContext;
    private HashMap<ImageView, String> imageMap;
    private AdapterListener mListener;
    private Language mLanguage;
    private CacheController mCacheController;

    public CallLogAdapter(Context context, ArrayList<CallLogModel> items) {
        super(context, R.layout.item_call_log, items);
        this.imageMap = new HashMap<>();
        // Starts with the do-nothing listener, so taps made before a listener is set are ignored
        // and mListener never needs a null check.
        this.mListener = AdapterListener.NONE;
        this.mItems = items;
        this.mContext = context;
        mLanguage = Language.getInstance(context);
        mCacheController = CacheController.getInstance();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final CallLogModel item = getItem(position);
        ViewHolder holder;  //to reduce find view
        // A fresh row gets its holder stored as the view's tag. A recycled row already carries
        // one, so findViewById runs only once per inflated row.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_call_log, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else
            holder = (ViewHolder) view.getTag();

        holder.fill(item);


        return view;
    }

    public void setOnAdapterListener(CallLogAdapter.AdapterListener listener) {
        this.mListener = listener;
    }

    public interface AdapterListener {
        void onItemClick(View rootView, CallLogModel item);

        /**
         * Do-nothing listener used as the default in place of null.
         */
        AdapterListener NONE = new CallLogAdapter.AdapterListener() {
            @Override
            public void onItemClick(View rootView, CallLogModel item) {

            }
        };


    }

    private class ViewHolder {
        public ImageView imgCallType;
        public TextView tvCallLength;
        public TextView tvExpertFullName;
        public TextView tvDate;
        public TextView tvCallCost;
        public ImageView imgExpertPhoto;
        public ViewGroup layoutRoot;

        public ViewHolder(View rootView) {
            tvExpertFullName = (TextView) rootView.findViewById(R.id.tvExpertFullName);
            tvDate = (TextView) rootView.findViewById(R.id.tvDate);
            imgExpertPhoto = (ImageView) rootView.findViewById(R.id.imgUserPhoto);
            imgCallType = (ImageView) rootView.findViewById(R.id.imgCallType);
            layoutRoot = (ViewGroup) rootView.findViewById(R.id.layoutRoot);
            tvCallLength = (TextView) rootView.findViewById(R.id.tvCallLength);
            tvCallCost = (TextView) rootView.findViewById(R.id.tvCallCost);
        }

        public void fill(final CallLogModel item) {
            // Order matters: m_fill_rootLayout runs after m_fill_tvCallDuration, so for missed
            // expert calls the missed-call text replaces the duration text. It also hides the cost
            // that m_fill_tvCost has just written.
            m_fill_tvCost(item);
            tvExpertFullName.setText(item.getFullName());
            m_fill_tvDate(item);
            m_fill_tvCallDuration(item);
            m_fill_imgExpertPhoto(item);
            m_fill_rootLayout(item);

        }

        private void m_fill_rootLayout(final CallLogModel item) {

            // Only expert entries change the icon and cost visibility. Other entries keep whatever
            // visibility the row already had.
            if (item instanceof ExpertCallLogModel) {
                // No-answer and busy calls are both treated as missed calls. Each branch sets
                // visibility explicitly, because a recycled row may carry the other state.
                switch (((ExpertCallLogModel) item).getCallType()) {
                    // missed call types
                    case ExpertCallLogModel.CALL_TYPE_NO_ANSWER:
                    case ExpertCallLogModel.CALL_TYPE_BUSY:
                        imgCallType.setVisibility(View.VISIBLE);
                        tvCallLength.setText(mLanguage.getText("missed_call"));
                        tvCallCost.setVisibility(View.GONE);
                        break;
                    default:
                        imgCallType.setVisibility(View.GONE);
                        tvCallCost.setVisibility(View.VISIBLE);
                        break;
                }
            }


            // A new listener is attached on every bind and captures the current item, so a
            // recycled row reports the entry it now shows.
            layoutRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View rootView) {
                    mListener.onItemClick(rootView, item);
                }
            });
        }

        private void m_fill_tvCost(CallLogModel item) {
            // A zero cost is still formatted as a price for expert entries. Other entries show the
            // localized no-cost text instead.
            if (item.getCost() == 0) {
                if (item instanceof ExpertCallLogModel) {
                    tvCallCost.setText(String.format(mLanguage.getText("format_caption_prise"), item.getCost()));
                } else {
                    tvCallCost.setText(mLanguage.getText("without_cost"));
                }
            } else {
                // If formatting throws, for example because the localized pattern does not fit the
                // cost argument, the raw cost is shown after a dollar sign.
                try {
                    tvCallCost.setText(String.format(mLanguage.getText("format_caption_prise"), item.getCost()));
                } catch (Exception e) {
                    tvCallCost.setText(" $ " + item.getCost());
                    e.printStackTrace();
                }
            }
        }

        private void m_fill_tvDate(CallLogModel item) {
            // Expert entries carry a ready-made date string. Other entries have their stored date
            // converted by Helper.
            if (item instanceof ExpertCallLogModel) {
                tvDate.setText(((ExpertCallLogModel) item).getsDate());
            } else {
                String date = Helper.getStringDate(item.getDate());
                tvDate.setText(date);
            }
        }

        private void m_fill_imgExpertPhoto(CallLogModel item) {
            // Loading is handed to the shared cache controller, along with the entry's image links
            // and the default avatar drawable.
            mCacheController.downloadAndSetBitmap(imgExpertPhoto, item.getProfileImageIDLinks(), R.drawable.ic_def_avatar_male);
        }

        private void m_fill_tvCallDuration(final CallLogModel item) {
            int length = 0, second = 0, minute = 0;
            // An empty duration counts as zero seconds. Any other text must be a whole number of
            // seconds, or parseInt throws NumberFormatException.
            if (item.getDuration().equals(""))
                length = 0;
            else
                length = Integer.parseInt(item.getDuration());

            // Example: "125" gives minute 2 and second 5, which uses format_call_length. "120"
            // gives 2 and 0, which uses the minutes-only format. "45" gives 0 and 45, which uses
            // the seconds format.
            minute = length / 60;
            second = length % 60;


            if (minute == 0) {
                if (second == 0) {
                    // For a zero-length call, expert entries show a seconds text with 0. Other
                    // entries show the without_call text, where String.format ignores the extra
                    // argument if the pattern has no placeholder.
                    if (item instanceof ExpertCallLogModel)
                        tvCallLength.setText(String.format(Language.getInstance(mContext).getText("format_call_length_in_second"), second));

                    else
                        tvCallLength.setText(String.format(Language.getInstance(mContext).getText("without_call"), second));

                } else
                    tvCallLength.setText(String.format(Language.getInstance(mContext).getText("format_call_length_in_second"), second));
            } else {

                if (second == 0)
                    tvCallLength.setText(String.format(Language.getInstance(mContext).getText("format_call_length_in_min"), minute));
                else
                    tvCallLength.setText(String.format(Language.getInstance(mContext).getText("format_call_length"), minute, second));

            }
        }
    }
}
