/*
 * Binds comments on experts to rows showing the commenter's name, a date text, the message and a
 * photo. Photos are requested from the shared CacheController with a listener that shows the
 * default avatar when a download starts. When the bitmap arrives, it is faded in through a switch
 * animation if it was just downloaded, or set directly if it came from cache. Tapping a photo
 * calls onUserPhotoClick with the row's current comment; that method is empty here, and a subclass
 * can override it.
 */
package com.talmetec.teleyare.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.caching.CacheController;
import com.talmetec.teleyare.controllers.caching.UltraBitmapDiskCacheDownloaderController;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.StructComment;
import com.talmetec.teleyare.views.ViewManager;
import com.talmetec.teleyare.views.animations.OnSwitchAnimationListener;
import com.talmetec.teleyare.views.animations.SwitchAnimationAdapter;

import java.util.ArrayList;
import java.util.Date;

public class CommentAdapter extends ArrayAdapter<StructComment> {
    private Context mContext;
    private CacheController mCacheController;
    private Language mLanguage;

    public CommentAdapter(Context context, ArrayList<StructComment> items) {
        super(context, R.layout.item_comments_of_experts, items);
        mContext = context;
        mCacheController = CacheController.getInstance();
        mLanguage = Language.getInstance(mContext);

    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        /** Get data set (list/array) adapter's*/
        StructComment item = getItem(position);

        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_comments_of_experts, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder= (ViewHolder)view.getTag();
        }

        //region bind models
        holder.fill(this, item, position);
        //endregion



        return view;
    }



    /**
     * Empty hook for photo taps; a subclass can override it to react.
     */
    public void onUserPhotoClick(StructComment item,ImageView viewHolder){

    }

    private class ViewHolder {


        public ImageView imgUserPhoto;
        public TextView tvName;
        public ViewGroup layoutRoot;
        /**
         * Refreshed on every fill because the photo's click listener is set only once per holder
         * and reads this field.
         */
        private StructComment curItem;
        public TextView tvComment;
        public TextView tvDate;

        public ViewHolder(View rootView) {

            tvName = (TextView) rootView.findViewById(R.id.tvName);
            tvDate = (TextView) rootView.findViewById(R.id.tvDate);
            tvComment = (TextView) rootView.findViewById(R.id.tvComment);

            m_init_imgUserPhoto(rootView);
        }

        private void m_init_imgUserPhoto(View rootView) {
            imgUserPhoto = (ImageView) rootView.findViewById(R.id.imgUserPhoto);
            imgUserPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onUserPhotoClick(curItem, imgUserPhoto);
                }
            });
        }


        public void fill(ArrayAdapter<StructComment> adp, final StructComment item, int position) {
            curItem = item;
            tvName.setText(item.fullname);
            // item.date is used as milliseconds since the epoch by java.util.Date. ViewManager
            // turns it into text in the current language.
            tvDate.setText(ViewManager.getInstance().getDistanceDateOfText(new Date(item.date), mLanguage));


            tvComment.setText(item.message);

            m_fill_imgUserPhoto(item);
        }

        private void m_fill_imgUserPhoto(final StructComment item) {

                // The listener decides how the bitmap is shown, depending on whether it came from
                // cache or a fresh download.
                mCacheController.get(imgUserPhoto, item.userPhotoLink, new UltraBitmapDiskCacheDownloaderController.UltraBitmapDiskCacheURLControllerListener() {
                    @Override
                    public void onDownloading(float progress) {

                    }

                    @Override
                    public void onFinish(String url, final Bitmap cachedBitmap, boolean isDownloaded) {
                        // A freshly downloaded bitmap is swapped in through the switch animation
                        // with a duration of 200, and the image is set inside onSwitch. A cached
                        // bitmap is set at once.
                        if (isDownloaded) {
                            SwitchAnimationAdapter sw = new SwitchAnimationAdapter(imgUserPhoto, 200L, new OnSwitchAnimationListener() {
                                @Override
                                public void onSwitch(View view) {
                                    imgUserPhoto.setImageBitmap(cachedBitmap);
                                }
                            });
                            sw.start();
                        } else
                            imgUserPhoto.setImageBitmap(cachedBitmap);
                    }

                    @Override
                    public void onError(Exception ex) {

                    }

                    @Override
                    public void onStartingDownload(String url) {
                        // Shows the default avatar while the download is in progress, so a
                        // recycled row does not keep the previous comment's photo.
                        imgUserPhoto.setImageResource(R.drawable.ic_def_avatar_male);
                    }
                });

        }
    }
}
