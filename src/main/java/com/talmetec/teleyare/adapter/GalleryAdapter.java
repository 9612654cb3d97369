/*
 * Shows gallery thumbnails in a RecyclerView and reports taps to an OnAdapterListener. Each bind
 * stores the GalleryModel on the item view's tag, sets the item width and play icon from the
 * document type, and loads the thumbnail through the adapter's own CacheController with loading
 * and error states. onCreateViewHolder captures the Context that fill later uses for dimensions,
 * so a holder must be created before any bind reads it. onStop cancels pending downloads and
 * clears the cache.
 */
package com.talmetec.teleyare.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.controllers.caching.CacheController;
import com.talmetec.teleyare.controllers.caching.UltraBitmapDiskCacheDownloaderController;
import com.talmetec.teleyare.models.GalleryModel;
import com.talmetec.teleyare.views.animations.OnSwitchAnimationListener;
import com.talmetec.teleyare.views.animations.SwitchZoomFadeAnimation;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter._ViewHolder> {

    public interface OnAdapterListener {
        void onClickGallery(final View view,final GalleryModel model);
    }

    private Context mContext;
    private OnAdapterListener mListener;
    private boolean mStop;
    private List<_ViewHolder> mViewHolderList;
    private ArrayList<GalleryModel> mGalleryModelList;
    /**
     * Each adapter has its own cache controller over G.DIR_CACHE, and onStop cancels and clears
     * only this one.
     */
    private CacheController mCacheController = new CacheController(G.DIR_CACHE);

    public GalleryAdapter(ArrayList<GalleryModel> galleryModelList) {
        // Configures the cache with the value 400 before any download is requested.
        mCacheController.setMaxWidthHeightSize(400);
        if (galleryModelList == null) {
            galleryModelList = new ArrayList<GalleryModel>();
        }
        mViewHolderList = new ArrayList<_ViewHolder>();
        // Keeps the caller's list object itself, so add and setGalleryModels also change the list
        // that was passed in.
        mGalleryModelList = galleryModelList;
    }

    @Override
    public _ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_gallery, parent, false);

        // Taken from the inflated view because the constructor has no Context; fill reads it for
        // the item widths.
        mContext = view.getContext();

        _ViewHolder dataObjectHolder = new _ViewHolder(view);
        mViewHolderList.add(dataObjectHolder);
        return dataObjectHolder;
    }

    @Override
    public void onBindViewHolder(_ViewHolder holder, int position) {
        GalleryModel docModel = mGalleryModelList.get(position);
        // The tag is what onClick hands to the listener, so it must be set on each bind for a
        // recycled item view to report its current model.
        holder.itemView.setTag(docModel);

        holder.fill(docModel);
    }

    @Override
    public int getItemCount() {
        return mGalleryModelList.size();
    }


    /**
     * Appends at the end but refreshes the whole list rather than just the inserted item.
     */
    public void add(GalleryModel galleryModel) {
        mGalleryModelList.add(galleryModel);
        notifyDataSetChanged();
    }

    public void setOnAdapterListener(OnAdapterListener listener) {
        mListener = listener;
    }

    /**
     * Sets mStop, then cancels downloads still in progress and empties this adapter's cache.
     */
    public void onStop() {
        mStop = true;
        mCacheController.cancelAllDownload();
        mCacheController.clearCache();
    }


    public void setGalleryModels(List<GalleryModel> galleryModels){
        // Copied first: galleryModels may be this same list, which clear() empties.
        galleryModels = new ArrayList<GalleryModel>(galleryModels);
        mGalleryModelList.clear();
        mGalleryModelList.addAll(galleryModels);
        notifyDataSetChanged();
    }

    public class _ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView imgDocument;
        public View lyRoot;
        public ImageView imgPlay;
        public View loadingView;

        public _ViewHolder(final View itemRootView) {
            super(itemRootView);
            imgDocument = (ImageView) itemRootView.findViewById(R.id.imgDocument);
            imgPlay = (ImageView) itemRootView.findViewById(R.id.imgPlay);
            loadingView = itemRootView.findViewById(R.id.loadingView);
            lyRoot = itemRootView.findViewById(R.id.lyRoot);
            // The click listener sits on the item view, which is also where onBindViewHolder puts
            // the model tag, so view.getTag() in onClick is the bound model.
            itemRootView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // Taps are ignored until setOnAdapterListener has supplied a listener.
            if (mListener != null) {
                mListener.onClickGallery(view,(GalleryModel) view.getTag());
            }
        }

        public void fill(GalleryModel galleryModel) {

            // 0: image, 1: video, 2: voice
            if(galleryModel.getDocumentType() == 0){
                lyRoot.getLayoutParams().width = (int) mContext.getResources().getDimension(R.dimen.gallery_width_normal);
                imgPlay.setVisibility(View.GONE);
            }else if(galleryModel.getDocumentType() == 1){
                // Videos get a wider item and a visible play icon; a type other than 0, 1 or 2
                // leaves the width and icon as the recycled view last had them.
                lyRoot.getLayoutParams().width = (int) mContext.getResources().getDimension(R.dimen.gallery_width_video);
                imgPlay.setVisibility(View.VISIBLE);
            }else if(galleryModel.getDocumentType() == 2){
                lyRoot.getLayoutParams().width = (int) mContext.getResources().getDimension(R.dimen.gallery_width_normal);
                imgPlay.setVisibility(View.GONE);
            }

            m_download_pictures_from_url_and_show_it(galleryModel);

        }

        private void m_download_pictures_from_url_and_show_it(final GalleryModel galleryModel) {

            // Stops a switch animation still running from this view's previous binding, so it
            // cannot swap in the old bitmap over the new one.
            imgDocument.clearAnimation();

            mCacheController.get(imgDocument, galleryModel.getThumbnailPhotoLink(), new UltraBitmapDiskCacheDownloaderController.UltraBitmapDiskCacheURLControllerListener() {
                @Override
                public void onStartingDownload(String url) {
                    // Clears the recycled view's old image while the download runs, with the
                    // loading indicator shown over it.
                    imgDocument.setImageBitmap(null);
                    loadingView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onDownloading(float percent) {
                }

                @Override
                public void onFinish(String url, final Bitmap bmp, boolean isDownloaded) {
                    loadingView.setVisibility(View.GONE);

                    // A freshly downloaded bitmap is swapped in through a 200 ms zoom-fade, with
                    // setImageBitmap called inside onSwitch; otherwise it is set straight away
                    // with no animation.
                    if (isDownloaded) {
                        new SwitchZoomFadeAnimation(imgDocument, 200L,new OnSwitchAnimationListener() {
                            @Override
                            public void onSwitch(View view) {
                                imgDocument.setImageBitmap(bmp);
                            }
                        }).start();
                    } else {
                        imgDocument.setImageBitmap(bmp);
                    }
                }

                @Override
                public void onError(Exception e) {
                    // On failure the old image is cleared and a system warning icon shown, and the
                    // loading indicator is hidden as in onFinish.
                    imgDocument.setImageBitmap(null);
                    imgDocument.setImageResource(android.R.drawable.stat_sys_warning);
                    loadingView.setVisibility(View.GONE);
                }
            });
        }

    }

    private String m_getFileName_fromURL(String url) {
        String cutter = "/";

        // Returns the text after the last "/": "a/b/photo.jpg" gives "photo.jpg", and a URL
        // without "/" comes back whole, since lastIndexOf returns -1.
        return url.substring(url.lastIndexOf(cutter) + 1);
    }
}
