/*
 * Shows gallery items in a horizontal list and opens a photo viewer, video player or external view
 * when one is tapped. The newInstance overloads turn URL lists or key-to-link maps into a
 * GalleryModel list and store it in the fragment arguments. onCreateView reads that list back to
 * build GalleryAdapter and then calls the listener's onInit. setDocumentsToGallery later replaces
 * the adapter's items, so it needs onCreateView to have run first. The listener starts as the
 * no-op NONE, and setting a real one after the view exists fires onInit at once.
 */
package com.talmetec.teleyare.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.PhotoViewActivity;
import com.talmetec.teleyare.activities.VideoPlayerActivity;
import com.talmetec.teleyare.adapter.GalleryAdapter;
import com.talmetec.teleyare.models.GalleryModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GalleryFragment extends BaseFragment {

    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_GALLERY_MODEL_ARRAY_LIST = "ARG_GALLERY_MODEL_ARRAY_LIST";
    private static final String SMALL_KEY_EXTENSION = "_small";

    private RecyclerView mRecyclerView;
    private GalleryAdapter mAdapter;

    /**
     * NONE keeps this non-null, so onCreateView can call onInit before any listener has been set.
     */
    private OnGalleryFragmentListener mListener = OnGalleryFragmentListener.NONE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        m_init_mRecyclerView(rootView);
        mListener.onInit();
        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // mAdapter is created in onCreateView, so forwarding the stop relies on the view having
        // been built.
        mAdapter.onStop();
    }

    /**
     * Map entries are paired into models by m_getGalleryModelsFromMap; both overloads need
     * mAdapter, which exists only after onCreateView.
     */
    public void setDocumentsToGallery(HashMap<String, String> documentsToGallery) {
        mAdapter.setGalleryModels(m_getGalleryModelsFromMap(documentsToGallery));
    }

    public void setDocumentsToGallery(List<GalleryModel> galleryModels) {
        mAdapter.setGalleryModels(galleryModels);
    }

    public void setOnGalleryFragmentListener(OnGalleryFragmentListener listener) {
        mListener = listener;
        // If the view already exists, onInit has already gone to the previous listener, so the new
        // one is told now; otherwise onCreateView will call it.
        if (mAdapter != null)
            mListener.onInit();
    }

    //----- privates -----
    private void m_init_mRecyclerView(View rootView) {
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager =
                new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(m_getRecyclerAdapter());
    }

    private RecyclerView.Adapter m_getRecyclerAdapter() {
        // The list is read from the arguments written by newInstance(title, galleryModels), so the
        // fragment has to be created through a newInstance overload.
        mAdapter = new GalleryAdapter(getArguments().<GalleryModel>getParcelableArrayList(ARG_GALLERY_MODEL_ARRAY_LIST));
        mAdapter.setOnAdapterListener(new GalleryAdapter.OnAdapterListener() {
            @Override
            public void onClickGallery(View view, GalleryModel galleryModel) {
                // Type 0 opens the photo viewer, 1 the video player, and 2 an external ACTION_VIEW
                // intent; any other type is ignored.
                // An item with one link only (from a URL list, or a map without its "_small" key)
                // uses that link for both.
                String thumbnail = galleryModel.getThumbnailPhotoLink(), main = galleryModel.getMainSourceLink();
                switch (galleryModel.getDocumentType()) {
                    case 0:
                        // PhotoViewActivity receives the thumbnail URI first and the main URI
                        // second.
                        PhotoViewActivity.startActivity(getBaseActivity(),
                                Uri.parse(thumbnail != null ? thumbnail : main),
                                Uri.parse(main != null ? main : thumbnail));
                        break;
                    case 1:
                        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                        intent.putExtra("EXTRA_LINK_OF_VIDEO", galleryModel.getMainSourceLink());
                        startActivity(intent);
                        break;
                    case 2:
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(galleryModel.getMainSourceLink()));
                        startActivity(browserIntent);
                        break;
                }
            }
        });

        return mAdapter;
    }

    /**
     * Each key that does not contain "_small" becomes one model whose main link is its value and
     * whose thumbnail is the value under the same key plus "_small", or null if that key is
     * absent. For example, {"a":"A", "a_small":"As", "b":"B"} gives two models, (A, As) and (B,
     * null). A key with "_small" anywhere in it is skipped, not only one that ends with it. Item
     * order follows the map's key set, and a null map gives an empty list.
     */
    private static ArrayList<GalleryModel> m_getGalleryModelsFromMap(Map<String, String> pictureURLsMap) {
        ArrayList<GalleryModel> galleryModels = new ArrayList<>();
        if (pictureURLsMap != null) {
            Set<String> keys = pictureURLsMap.keySet();
            for (String k : keys) {
                if (!k.contains(SMALL_KEY_EXTENSION)) {
                    GalleryModel galleryModel = new GalleryModel();
                    galleryModel.setMainSourceLink(pictureURLsMap.get(k));
                    galleryModel.setThumbnailPhotoLink(pictureURLsMap.get(k + SMALL_KEY_EXTENSION));
                    galleryModels.add(galleryModel);
                }
            }
        }
        return galleryModels;
    }

    //----- public methods -----
    public static GalleryFragment newInstance(String title) {
        // With no URL list the gallery starts empty.
        return newInstance(title, null, false);
    }

    /**
     * Each URL becomes a model that has only its thumbnail link set and no main link; a null list
     * gives an empty gallery.
     */
    public static GalleryFragment newInstance(String title, ArrayList<String> pictureURLsList, boolean isArrayOfSmallPictures) {
        ArrayList<GalleryModel> galleryModels = new ArrayList<>();

        if(pictureURLsList != null) {
            for (String s : pictureURLsList) {
                GalleryModel galleryModel = new GalleryModel();
                galleryModel.setThumbnailPhotoLink(s);
                galleryModels.add(galleryModel);
            }
        }

        return newInstance(title, galleryModels);
    }

    public static GalleryFragment newInstance(String title, Map<String, String> pictureURLsMap) {
        ArrayList<GalleryModel> galleryModels = m_getGalleryModelsFromMap(pictureURLsMap);
        return newInstance(title, galleryModels);
    }

    public static GalleryFragment newInstance(String title, ArrayList<GalleryModel> galleryModels) {

        // A null list is replaced by an empty one, so the arguments always hold a list for the
        // adapter.
        if (galleryModels == null)
            galleryModels = new ArrayList<>();

        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putSerializable(ARG_GALLERY_MODEL_ARRAY_LIST, galleryModels);
        fragment.setArguments(args);
        return fragment;
    }

    public interface OnGalleryFragmentListener {
        /**
         * No-op default that stays in place until setOnGalleryFragmentListener is called.
         */
        public static OnGalleryFragmentListener NONE = new OnGalleryFragmentListener() {
            @Override
            public void onItemClick(int position) {
            }

            @Override
            public void onInit() {
            }
        };

        public void onInit();

        public void onItemClick(int position);
    }

}
