/*
 * Shows TurnoverModel transactions as rows with date, trace code, unsigned amount with an increase
 * or decrease icon, a type label and an alternating background. getView inflates item_turnover
 * only for new views, applies language through the BaseActivity context, and hands each row to a
 * ViewHolder whose fill writes every field. Each row has a front face (lyMain) and a back face
 * (lyBehind), and a tap runs a 3D rotation that swaps which one is visible. setItems replaces the
 * contents of the list kept from the constructor.
 */
package com.talmetec.teleyare.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.helper.Helper;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.TurnoverModel;
import com.talmetec.teleyare.views.animations.OnSwitchAnimationListener;
import com.talmetec.teleyare.views.animations.Switch3DRotateAnimation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class TurnoverAdapter extends BaseAdapter {

    private final ArrayList<TurnoverModel> mItems;
    private final Context mContext;
    private Language mLanguage;
    private ArrayList<NameValuePair> params;
    private String expertUuid;
    private HashMap<ImageView, String> imageMap = new HashMap<>();

    private final String LANGUAGE_DIRECTION;
    private SharedPreferences.Editor editor;

    /**
     * A null list becomes a new empty list, so getCount and setItems never touch null.
     */
    public TurnoverAdapter(Context context, ArrayList<TurnoverModel> items) {
        // The caller's list is kept, not copied. setItems later clears and refills that same list.
        this.mItems = (items == null) ? new ArrayList<TurnoverModel>() : items;
        this.mContext = context;
        mLanguage = Language.getInstance(context);

        SharedPreferences shared = mContext.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        editor = shared.edit();
        // Read once (Social's direction, defaulting to "rtl"). Later changes to the preference
        // don't reach this adapter.
        LANGUAGE_DIRECTION = Social.getInstance(context).getDirection();
    }

    /**
     * Starts with an empty list that setItems fills later.
     */
    public TurnoverAdapter(Context context) {
        this(context, null);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public TurnoverModel getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position used as id; ids are not stable across setItems calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TurnoverModel turnoverModel = getItem(position);
        ViewHolder holder;
        // Requires mContext to be a BaseActivity for the initLanguage cast, which runs only on
        // freshly inflated rows.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_turnover, parent, false);

            ((BaseActivity) mContext).initLanguage(convertView);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.fill(turnoverModel, position);

        return convertView;
    }

    /**
     * Passing null empties the list and still notifies the view.
     */
    public void setItems(List<TurnoverModel> turnoverList) {
        // Copied first: turnoverList may be mItems itself, which clear() empties.
        turnoverList = turnoverList == null ? null : new ArrayList<TurnoverModel>(turnoverList);
        this.mItems.clear();
        if (turnoverList != null) {
            this.mItems.addAll(turnoverList);
        }
        notifyDataSetChanged();
    }

    private class ViewHolder {
        public TextView tvLabelDate;
        public TextView tvLabelPrice;
        public TextView tvTransactionAmount;
        public TextView tvTransactionDate;
        public TextView tvTransactionType;
        public TextView tvTraceCode;

        public ImageView imgIncreaseDecrease;

        public ViewGroup lyRoot;
        public ViewGroup lyMain;
        public ViewGroup lyBehind;

        public ViewHolder(View view) {
            tvLabelDate = (TextView) view.findViewById(R.id.tvLabelDate);
            tvLabelPrice = (TextView) view.findViewById(R.id.tvLabelPrice);

            tvTransactionAmount = (TextView) view.findViewById(R.id.tvTransactionAmount);
            tvTransactionDate = (TextView) view.findViewById(R.id.tvTransactionDate);
            tvTransactionType = (TextView) view.findViewById(R.id.tvTransactionType);
            tvTraceCode = (TextView) view.findViewById(R.id.tvTraceCode);

            imgIncreaseDecrease = (ImageView) view.findViewById(R.id.imgIncreaseDecrease);

            lyRoot = (ViewGroup) view.findViewById(R.id.lyRoot);
            lyMain = (ViewGroup) view.findViewById(R.id.lyMain);
            lyBehind = (ViewGroup) view.findViewById(R.id.lyBehind);
        }

        public void fill(final TurnoverModel turnover, int position) {
            // Resets to the front face on every bind, since a recycled row may have been flipped
            // while it showed another transaction.
            lyMain.setVisibility(View.VISIBLE);
            lyBehind.setVisibility(View.GONE);

            // The date's millisecond value is turned into display text by Helper.getStringDate.
            tvTransactionDate.setText(Helper.getStringDate(turnover.getTransactionDate().getTime()));

            // The %d format requires an integer trace code.
            tvTraceCode.setText(String.format("%d", turnover.getTraceCode()));

            m_fill_transactionAmountUI(turnover);
            m_fill_transactionTypeUI(turnover);

            tvTransactionType.setText(tvTransactionType.getText().toString());

            m_fill_lyRootBackgroundUI(turnover, position);

            lyRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View rootView) {
                    // The animation calls onSwitch partway through a 200 ms rotation. The face
                    // swap reads the current visibility, so repeated taps alternate front and
                    // back.
                    final long DURATION = 200;

                    new Switch3DRotateAnimation(rootView, DURATION, new OnSwitchAnimationListener() {
                        @Override
                        public void onSwitch(View view) {
                            if (lyMain.getVisibility() == View.VISIBLE) {
                                lyMain.setVisibility(View.GONE);
                                lyBehind.setVisibility(View.VISIBLE);
                            } else {
                                lyMain.setVisibility(View.VISIBLE);
                                lyBehind.setVisibility(View.GONE);
                            }
                        }
                    }).start();
                }
            });
        }

        private void m_fill_lyRootBackgroundUI(TurnoverModel turnover, int position) {
            // Even positions get black at alpha 20 of 255 and odd positions get textColorPrimary,
            // e.g. rows 0, 2 and 4 are shaded.
            if (position % 2 == 0) {
                lyRoot.setBackgroundColor(Color.argb(20, 0, 0, 0));
            } else {
                lyRoot.setBackgroundColor(mContext.getResources().getColor(R.color.textColorPrimary));
            }
        }

        private void m_fill_transactionAmountUI(TurnoverModel turnover) {
            // A negative amount is shown negated with the decrease icon, e.g. -50 shows 50. Zero
            // and positive amounts show unchanged with the increase icon.
            if (turnover.getTransactionAmount() < 0) {
                tvTransactionAmount.setText(String.format(mLanguage.getText("format_d_dollar"),
                                (turnover.getTransactionAmount() * -1))
                );
                imgIncreaseDecrease.setImageResource(R.drawable.ic_decrease);
            } else {
                tvTransactionAmount.setText(String.format(mLanguage.getText("format_d_dollar"),
                                turnover.getTransactionAmount())
                );
                imgIncreaseDecrease.setImageResource(R.drawable.ic_increase);
            }
        }

        private void m_fill_transactionTypeUI(TurnoverModel turnover) {
            // Codes 0 to 4 map to language keys. Any other code looks up the key "---".
            switch (turnover.getTransactionType()) {
                case 0:
                    tvTransactionType.setText(mLanguage.getText("gift"));
                    break;

                case 1:
                    tvTransactionType.setText(mLanguage.getText("call"));
                    break;

                case 2:
                    tvTransactionType.setText(mLanguage.getText("consultation"));
                    break;

                case 3:
                    tvTransactionType.setText(mLanguage.getText("web_pay"));
                    break;

                case 4:
                    tvTransactionType.setText(mLanguage.getText("card_charge"));
                    break;
                default:
                    tvTransactionType.setText(mLanguage.getText("---"));
                    break;
            }
        }
    }
}
