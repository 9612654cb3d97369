/*
 * Builds chat rows from MessageConversationModel items, putting the user's own messages on the
 * right with the photo from Social and other messages on the left with the expert photo URL given
 * to the constructor. Items are appended or removed and the list is redrawn through
 * notifyDataSetChanged. Each recycled row keeps a ViewHolder whose mCurrentModel is updated on
 * every fill, so the call button's listener, created only once per row, always passes the model
 * the row currently shows to onCallClick. The date line shows the message date as relative text
 * from ViewManager.
 */
package com.talmetec.teleyare.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.controllers.caching.CacheController;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.MessageConversationModel;
import com.talmetec.teleyare.views.ViewManager;

import java.util.ArrayList;

public class MessageConversationAdapter extends BaseAdapter {

	// #region variables
	private final Context mContext;
	private ArrayList<MessageConversationModel> mItems;
	private LayoutInflater mInflater;
	private final Language mLanguage;
	private CacheController mCacheController;
	private Social mSocial;
	private String mExpertPhotoUrl;

	// #endregion

	// #region constructor
	public MessageConversationAdapter(Context context, String expertPhotoUrl) {
		this.mContext = context;
		this.mItems = new ArrayList<MessageConversationModel>();
		this.mInflater = LayoutInflater.from(context);

		this.mLanguage = Language.getInstance(context);
		this.mCacheController = CacheController.getInstance();
		this.mSocial = Social.getInstance(context);
		this.mExpertPhotoUrl=expertPhotoUrl;
	}

	// #endregion

	// #region Adapter
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public MessageConversationModel getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so they stay valid only until the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MessageConversationModel item = mItems.get(position);
		ViewHolder holder = null;
		// New rows get a holder stored in their tag; recycled rows reuse it and only have their
		// contents rebound.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_message_conversation, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.fill(item);
		return convertView;
	}

	// #endregion

	// #region add,delete in adapter
	public void addItem(MessageConversationModel model) {
		addItem(model, null);
	}

	public void addItem(MessageConversationModel model, Bitmap bitmap) {
		mItems.add(model);
		notifyDataSetChanged();
	}

	/**
	 * Removes the first item equal to the model by equals; if none matches, the list stays the
	 * same but the view is still refreshed.
	 */
	public void DeleteItem(MessageConversationModel model) {
		mItems.remove(model);
		notifyDataSetChanged();
	}

	// #endregion

	// #region ViewHolder
	private class ViewHolder {
		View btnCall;
		ImageView imgRightPhoto;
		ImageView imgLeftPhoto;
		TextView tvMessageSelf;
		TextView tvMessageOtherParty;
		TextView tvDate;
		View lyMessageBody;

		/**
		 * Updated on each fill so the click listener installed once in m_init_btnCall reads the
		 * model of whichever message this recycled row now shows.
		 */
		MessageConversationModel mCurrentModel;

		public ViewHolder(View rootView) {
			imgRightPhoto = (ImageView) rootView.findViewById(R.id.imgSelfPhoto);
			imgLeftPhoto = (ImageView) rootView.findViewById(R.id.imgOtherParty);
			tvMessageSelf = (TextView) rootView.findViewById(R.id.tvMessageSelf);
			tvMessageOtherParty = (TextView) rootView.findViewById(R.id.tvMessageOtherParty);
			tvDate = (TextView) rootView.findViewById(R.id.tvDate);
			lyMessageBody = rootView.findViewById(R.id.lyMessageBody);
			m_init_btnCall(rootView);
		}

		private void m_init_btnCall(View rootView) {
			btnCall = rootView.findViewById(R.id.btnCall);
			btnCall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onCallClick(mCurrentModel);
				}
			});
		}

		public void fill(MessageConversationModel item) {
			mCurrentModel = item;
			// Each branch sets the visibility of both sides because a recycled row may last have
			// shown the other kind of message; without this both texts and photos could appear at
			// once.
			if (item.isSelfMessage()) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				lp.gravity = Gravity.RIGHT;
				// A new LayoutParams is built on each bind, pinning the body right and leaving a
				// 30 px gap on the left; the other branch mirrors this with a right gap.
				lp.leftMargin = 30;
				lyMessageBody.setLayoutParams(lp);

				imgRightPhoto.setVisibility(View.VISIBLE);
				imgLeftPhoto.setVisibility(View.GONE);
				tvMessageOtherParty.setVisibility(View.GONE);
				tvMessageSelf.setVisibility(View.VISIBLE);

				tvMessageSelf.setGravity(Gravity.RIGHT);
				tvMessageSelf.setText(item.getComment());
				// The own photo comes from Social, falling back to ViewManager's default user
				// image until it loads or if it cannot be loaded.
				mCacheController.downloadAndSetBitmap(imgRightPhoto, mSocial.getUserPhotoUrl(),
						ViewManager.getInstance().getDefaultUserPhotoResId(mContext));
			} else {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				lp.gravity = Gravity.LEFT;
				lp.rightMargin = 30;
				lyMessageBody.setLayoutParams(lp);

				imgRightPhoto.setVisibility(View.GONE);
				imgLeftPhoto.setVisibility(View.VISIBLE);
				tvMessageSelf.setVisibility(View.GONE);
				tvMessageOtherParty.setVisibility(View.VISIBLE);

				tvMessageOtherParty.setText(item.getComment());
				// Other-party photos all use the single URL given to the constructor, with the
				// male avatar as the fallback.
				mCacheController.downloadAndSetBitmap(imgLeftPhoto, mExpertPhotoUrl, R.drawable.ic_def_avatar_male);
			}

			// Set outside the branches because both kinds of message show their date the same way,
			// as relative text formatted with mLanguage.
			tvDate.setText(ViewManager.getInstance().getDistanceDateOfText(item.getDate(), mLanguage));
		}
	}

	// #endregion

	public void onCallClick(MessageConversationModel messageConversationModel) {

	}

}
