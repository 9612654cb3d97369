/*
 * Shows one photo of the banner slideshow and reports taps on banner pages. Each factory stores a
 * title and either a Uri or a BannerModel in the arguments. onCreate turns these into mUri,
 * falling back to the banner's photo Uri. m_init_imageView then picks a loading path by Uri
 * scheme. Local files are decoded at once; network Uris and banner photos go through the shared
 * disk-cache controller, which calls back into this fragment; resource Uris load a drawable id.
 * loadingView is shown while a download runs and hidden when it ends.
 */
package com.talmetec.teleyare.fragments.sliding;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.controllers.caching.UltraBitmapDiskCacheDownloaderController;
import com.talmetec.teleyare.fragments.BaseFragment;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.BannerModel;

public class SlidingPhotosPageFragment extends BaseFragment implements UltraBitmapDiskCacheDownloaderController.UltraBitmapDiskCacheURLControllerListener{

    protected static final String ARG_TITLE = "SlidingPhotosPageFragment:ARG_TITLE";
    protected static final String ARG_URL = "SlidingPhotosPageFragment:ARG_URL";
    private static final String ARG_BANNER = "ARG_BANNER";

    private static final String SCHEMA_RESOURCE = "resource";

    private static final int URI_MODE_INTERNET = 0;
    private static final int URI_MODE_LOCAL = 1;
    private static final int URI_MODE_RESOURCE = 2;

    private SlidingPhotosFragment.OnSlidingPhotosFragmentListener mListener = SlidingPhotosFragment.OnSlidingPhotosFragmentListener.NONE;

    protected View loadingView;

    protected Language mLanguage;

    protected Uri mUri;
    protected UltraBitmapDiskCacheDownloaderController mCacheController;

    private BannerModel mBanner;

    public static SlidingPhotosPageFragment newInstance(String title, Uri uri) {
        SlidingPhotosPageFragment fragment = new SlidingPhotosPageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putParcelable(ARG_URL, uri);
        fragment.setArguments(args);

        return fragment;
    }

    public static SlidingPhotosPageFragment newInstance(String title, BannerModel bannerModel) {
        SlidingPhotosPageFragment fragment = new SlidingPhotosPageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putParcelable(ARG_BANNER, bannerModel);
        fragment.setArguments(args);

        return fragment;
    }

    public static SlidingPhotosPageFragment newInstance(String title, int imageResId) {
        SlidingPhotosPageFragment fragment = new SlidingPhotosPageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        Uri uri = Uri.parse(SCHEMA_RESOURCE + "://" + imageResId);
        args.putParcelable(ARG_URL, uri);
        fragment.setArguments(args);

        return fragment;
    }

    public static SlidingPhotosPageFragment newInstance(String title, String localPathOfImage) {
        SlidingPhotosPageFragment fragment = new SlidingPhotosPageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        // A plain path parses to a Uri with no scheme, which m_getUriMode treats as local.
        Uri uri = Uri.parse(localPathOfImage);
        args.putParcelable(ARG_URL, uri);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLanguage = Language.getInstance(getActivity());
        String title = getArguments().getString(ARG_TITLE);
        // The title is used as a key into the translations. The slideshow passes an empty string.
        mTitle = mLanguage.getText(title);
        mUri = getArguments().getParcelable(ARG_URL);
        mBanner = getArguments().getParcelable(ARG_BANNER);

        // An explicit Uri takes precedence over the banner's photo Uri.
        if(mUri == null && mBanner != null){
            mUri = mBanner.getUriPhoto();
        }

        // The controller is fetched for the G.DIR_CACHE directory, and every page makes the same
        // getInstance call.
        mCacheController = UltraBitmapDiskCacheDownloaderController.getInstance(G.DIR_CACHE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sliding_photos_page, container, false);
        // Must be found before m_init_imageView, which may hide it at once or pass this fragment
        // to the cache as listener.
        loadingView = rootView.findViewById(R.id.loadingView);
        m_init_imageView(rootView);

        return rootView;
    }

    public void reloadPhoto(){

    }

    public void setOnSlidingListener(SlidingPhotosFragment.OnSlidingPhotosFragmentListener listener){
        mListener = listener;
    }

    @Override
    public void onDownloading(float percent) {

    }
    @Override
    public void onFinish(String url, Bitmap cachedBitmap, boolean isDownloaded) {
        // Called by the cache controller with the loaded bitmap. The bitmap replaces the image and
        // the loading view is hidden.
        loadingView.setVisibility(View.GONE);
        imgPhoto.setImageBitmap(cachedBitmap);
    }
    @Override
    public void onError(Exception e) {
        // The view keeps its default image; the photo is not asked for again.
        loadingView.setVisibility(View.GONE);
    }
    @Override
    public void onStartingDownload(String url) {
        // Shown only for downloads. The local and resource paths hide it right away.
        loadingView.setVisibility(View.VISIBLE);
    }

    private ImageView imgPhoto;

    protected void m_init_imageView(View rootView){
        imgPhoto = (ImageView) rootView.findViewById(R.id.imgPhoto);
        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only banner pages with a data Uri report a tap. The bg_banner page and other
                // images ignore it.
                if(mBanner != null && mBanner.getDataUri() != null){
                    mListener.onBannerClick(mBanner);
                }
            }
        });

        // Branch order matters. Local paths are decoded directly, http, https and ftp go through
        // the cache asynchronously, and the banner check comes before the resource check. So a
        // resource Uri with a banner set loads the banner photo instead.
        int uriMode = m_getUriMode(mUri);
        if(uriMode == URI_MODE_LOCAL){
            loadingView.setVisibility(View.GONE);
            // The cache is keyed by the path string, so a later page with the same path reuses the
            // decoded bitmap.
            Bitmap bitmap = mCacheController.get(mUri.toString());
            if(bitmap == null) {
                // On a cache miss the file is decoded synchronously on this thread. A path that
                // can't be decoded yields null, and the image stays unchanged.
                bitmap = BitmapFactory.decodeFile(mUri.toString());
                mCacheController.putInMemoryOnly(mUri.toString(), bitmap);
            }
            if(bitmap != null) {
                imgPhoto.setImageBitmap(bitmap);
                mCacheController.put(mUri.toString(), bitmap);
            }
        }else if(uriMode == URI_MODE_INTERNET){
            // Asynchronous: the controller reports back through onStartingDownload, onFinish or
            // onError.
            mCacheController.get(mUri.toString(), this);
        }else if(mBanner != null){
            // Reached only for resource Uris, because banner photos with local or network Uris
            // took the branches above.
            mCacheController.get(mBanner.getUriPhoto().toString(), this);
        }else if(uriMode == URI_MODE_RESOURCE){
            loadingView.setVisibility(View.GONE);
            int resId = Integer.parseInt(mUri.getAuthority());
            imgPhoto.setImageResource(resId);
        }
    }

    /**
     * Maps a Uri to one of the URI_MODE values. Any scheme other than http, https, ftp or
     * resource is treated as local.
     */
    private int m_getUriMode(Uri uri){
        String scheme = uri.getScheme();
        // A plain file path has no scheme
        if(scheme == null){
            return URI_MODE_LOCAL;
        }
        // The comparison is case-sensitive, so a scheme written as HTTP in capitals is treated as
        // local.
        if(scheme.equals("http") || scheme.equals("https") || scheme.equals("ftp")){
            return URI_MODE_INTERNET;
        }
        if(scheme.equals(SCHEMA_RESOURCE)){
            return URI_MODE_RESOURCE;
        }
        return URI_MODE_LOCAL;
    }
}
