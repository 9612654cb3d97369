/*
 * Shows a list of LanguageModel rows, each with its name translated through Language.getText, a
 * flag image loaded by CacheController with ic_language as the fallback, and a tap on the row root
 * forwarded to an optional listener. getView recycles rows and keeps a ViewHolder in each row's
 * tag. The public mutators change the backing list and then call notifyDataSetChanged so the list
 * redraws; set replaces only a row whose name already matches.
 */
package com.talmetec.teleyare.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.caching.CacheController;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.LanguageModel;

import java.util.ArrayList;
import java.util.List;

public class LanguageAdapter extends BaseAdapter {

	// #region interface
	public interface AdapterLanguageModelListener {
		/**
		 * Receives the model bound to the tapped row at the moment of the tap.
		 */
		public void onItemClick(LanguageModel languageModel);
	}

	// #endregion

	// #region variables
	private final Context mContext;
	private List<LanguageModel> mItems;
	private Language mLanguage;
	private CacheController mCacheController;

	private AdapterLanguageModelListener mListener;

	// #endregion

	// #region constructor
	public LanguageAdapter(Context context, ArrayList<LanguageModel> items) {
		// The caller's list is stored rather than copied, so add, clear and set here also change
		// that list; a null list becomes an empty one.
		mItems = items != null ? items : new ArrayList<LanguageModel>();
		mContext = context;
		mLanguage = Language.getInstance(context);
		mCacheController = CacheController.getInstance();
	}

	// #endregion

	// #region Adapter
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public LanguageModel getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int i) {
		// The id is just the position, so it does not stay with an item when items are added or
		// removed.
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final LanguageModel item = getItem(position);

		ViewHolder holder = null;

		// A null convertView means a new row is inflated and given a holder; otherwise the holder
		// saved in its tag is reused, so the findViewById lookups happen only once per row view.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_language, parent, false);

			holder = new ViewHolder(convertView);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.fill(item, position);

		return convertView;
	}

	// #endregion

	// #region public methods
	public void setAdapterLanguageListener(AdapterLanguageModelListener listener) {
		this.mListener = listener;
	}

	/**
	 * Scans from the start and returns the index of the first item whose name equals the given
	 * model's name, or -1; with items named English and Arabic, searching for Arabic returns 1.
	 */
	public int findByName(LanguageModel languageModel) {
		for (int i = 0; i < getCount(); i++) {
			LanguageModel lng = getItem(i);
			if (lng.getName().equals(languageModel.getName())) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * A model whose name is not in the list is ignored rather than added.
	 */
	public void set(LanguageModel languageModel) {
		int position = findByName(languageModel);
		if (position != -1) {
			this.mItems.set(position, languageModel);
			notifyDataSetChanged();
		}
	}

	public void add(LanguageModel languageModel) {
		this.mItems.add(languageModel);
		notifyDataSetChanged();
	}

	public void clear() {
		this.mItems.clear();
		notifyDataSetChanged();
	}

	public void addAll(List<LanguageModel> languageModels) {
		this.mItems.addAll(languageModels);
		notifyDataSetChanged();
	}

	// #endregion

	// #region ViewHolder
	private class ViewHolder {

		public TextView txtName;
		public ImageView imgLogo;
		public ViewGroup layoutRoot;

		public ViewHolder(View view) {
			txtName = (TextView) view.findViewById(R.id.txtName);
			imgLogo = (ImageView) view.findViewById(R.id.imgLogo);
			layoutRoot = (ViewGroup) view.findViewById(R.id.layoutRoot);
		}

		public void fill(final LanguageModel item, int position) {
			txtName.setText(mLanguage.getText(item.getName()));

			// load flag
			mCacheController.downloadAndSetBitmap(imgLogo, item.getFlag(), R.drawable.ic_language);

			// The click listener is set on every fill so it captures this item; a recycled row
			// keeping its old listener would report the item it showed before, and mListener is
			// read at click time so a listener set later still works.
			layoutRoot.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onItemClick(item);
					}
				}
			});
		}

	}

	// #endregion

}
