/*
 * Builds the navigation drawer list: position 0 holds a single shared header showing the user's
 * photo, name, phone and credit, and the later positions hold menu rows. The constructor fills
 * mMenuItemList from a menu resource, with a null placeholder at index 0 so that list positions
 * match adapter positions. It also creates the one header holder up front, which, outside guest
 * mode, starts a getCustomer web request. That request updates the Social store and then refills
 * the header. The drawer calls onSliding as it opens, and row clicks go to the registered
 * NavigationView listener.
 */
package com.talmetec.teleyare.adapter;

import android.graphics.Bitmap;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.controllers.caching.CacheController;
import com.talmetec.teleyare.controllers.caching.UltraBitmapDiskCacheDownloaderController;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.module.ModuleWebservice;
import com.talmetec.teleyare.views.ViewManager;
import com.talmetec.teleyare.views.animations.OnSwitchAnimationListener;
import com.talmetec.teleyare.views.animations.SwitchAnimationAdapter;
import com.talmetec.teleyare.views.animations.SwitchRotateFadeAnimation;
import com.talmetec.teleyare.views.animations.SwitchZoomFadeAnimation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType: only position 0 is the header, and every other
     * position is a menu row.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private NavigationView.OnNavigationItemSelectedListener mListener;
    /**
     * The group of the row above the one being bound; -1 above the first item.
     */
    private int mPreviousGroupId = -1;
    private BaseActivity mContext;
    private TextView mtvPhoneNumber;
    private TextView mtvUserName;
    private ImageView imgCreditReload;
    private LayoutInflater mInflater;

    /**
     * Index 0 is always null for the header, so item i sits at adapter position i and getItemCount
     * counts the header too.
     */
    private List<MenuItem> mMenuItemList = new ArrayList<>();
    private Menu mMenu;
    /**
     * Created once in the constructor and handed back by onCreateViewHolder for every header
     * request, so the header views, and the outer fields its constructor sets, stay the same
     * objects for the adapter's whole life.
     */
    private _ViewHolderHeader mHeaderViewHolder;
    /**
     * Decodes both the cached local avatar file and the downloaded avatar; the constructor caps
     * its size at 400 before any header work.
     */
    private CacheController mCacheController = new CacheController(G.DIR_CACHE);
    private TextView mtvCredit;
    private Social mSocial;
    private Language mLanguage;

    /**
     * The order matters: mContext, mSocial, mLanguage and mInflater must be set before the header
     * holder is built, because its constructor reads them and may start a network request.
     */
    public NavigationAdapter(BaseActivity context, RecyclerView recyclerView) {
        super();
        mCacheController.setMaxWidthHeightSize(400);
        mContext = context;
        mSocial = Social.getInstance(context);
        mLanguage = Language.getInstance(context);
        mInflater = LayoutInflater.from(mContext);
        m_init_menu();
        mHeaderViewHolder = new _ViewHolderHeader(mInflater.inflate(R.layout.nav_header_main, recyclerView, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A header request gets the prebuilt holder rather than a new inflation, so the header is
        // never re-created.
        RecyclerView.ViewHolder holder = null;
        if (viewType == TYPE_HEADER) {
            holder = mHeaderViewHolder;
        } else {
            View view = mInflater.inflate(R.layout.item_icon_title, parent, false);
            holder = new _ViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof _ViewHolderHeader) {
            // Binding refreshes the header from Social with no animations and no forced photo
            // reload.
            mHeaderViewHolder.fill(false, false);
        } else {
            // Position is at least 1 here, so position - 1 is never negative; for position 1 it
            // reads the null header entry.
            MenuItem current = mMenuItemList.get(position);
            // fill compares with the row above (-1 for the header's null entry).
            MenuItem above = mMenuItemList.get(position - 1);
            mPreviousGroupId = above == null ? -1 : above.getGroupId();
            final _ViewHolder holderItem = (_ViewHolder) holder;
            holderItem.fill(current);
        }
    }

    @Override
    public int getItemCount() {
        return mMenuItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * slideOffset is used directly as alpha, so the header views fade in as the drawer opens. Text
     * rows slide in from the side chosen by the layout direction: -1 normally, 1 for
     * right-to-left.
     */
    public void onSliding(float slideOffset) {
        float direction = -1;
        if (mContext.isDirectionRightToLeft()) direction = 1;

        // The avatar is given a 0 to 360 range, so it turns while it fades in.
        getUserPhotoImageView().setRotation(ViewManager.getRatio(slideOffset, 0, 360));
        getUserPhotoImageView().setAlpha(slideOffset);

        mtvUserName.setAlpha(slideOffset);
        // Each text line gets a different start offset (300, 200 and 100 times direction) and the
        // same end of 0, so the lines arrive staggered.
        mtvUserName.setTranslationX(ViewManager.getRatio(slideOffset, direction * 300, 0));


        mtvPhoneNumber.setAlpha(slideOffset);
        mtvPhoneNumber.setTranslationX(ViewManager.getRatio(slideOffset, direction * 200, 0));


        mtvCredit.setAlpha(slideOffset);
        mtvCredit.setTranslationX(ViewManager.getRatio(slideOffset, direction * 100, 0));

        // imgGuest is animated only in guest mode, the mode in which the header constructor shows
        // guestLayout.
        if (mSocial.isGuestMode()) {
            mHeaderViewHolder.imgGuest.setRotation(ViewManager.getRatio(slideOffset, 0, 360));
            mHeaderViewHolder.imgGuest.setAlpha(slideOffset);
        }

    }

    /**
     * Unlike binding, this refill animates any name or credit text that changed.
     */
    public void requestInitHeader() {
        mHeaderViewHolder.fill(false, true);
    }


    public void setNavigationItemSelectedListener(NavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener) {
        mListener = onNavigationItemSelectedListener;
    }

    public ImageView getUserPhotoImageView() {
        return mHeaderViewHolder.imgUserPhoto;
    }

    private void m_makeRequestForUserInfo() {
        m_makeRequestForUserInfo(null);
    }

    /**
     * A non-null viewRefresh marks a manual refresh from the credit reload icon. It turns on the
     * success toast, and the spinning animation on that view is cleared in both the success and
     * failure paths.
     */
    private void m_makeRequestForUserInfo(final View viewRefresh) {
        Log.i("LOG", "user_id= " + mSocial.getUserUuid());

        final ModuleWebservice module = new ModuleWebservice(getActivity());
        final ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String msgWebServiceXML, boolean isDataLogicNeeded) {
                // Passed to fill so that the avatar is downloaded again only when the server
                // returns a different profileImage URL.
                boolean isUserPhotoChanged = false;
                try {
                    JSONObject jsonObject = new JSONObject(msgWebServiceXML);
                    String name = jsonObject.getString("name");
                    String family_name = jsonObject.getString("family");
                    int gender = jsonObject.getInt("gender");

                    // The stored name is compared with the trimmed server value but saved
                    // untrimmed. If a later field is missing, the JSONException comes after these
                    // setters have already run, so partial updates stay saved.
                    if (!mSocial.getName().equals(name.trim())) {
                        mSocial.setName(name);
                    }
                    if (!mSocial.getFamily().equals(family_name.trim())) {
                        mSocial.setFamily(family_name);
                    }

                    if (mSocial.getGender() != gender) {
                        mSocial.setGender(gender);
                    }


                    String user_photo_url = jsonObject.getString("profileImage");
                    // The URL is compared exactly, with no trimming, so any difference in
                    // characters counts as a new photo.
                    isUserPhotoChanged = !mSocial.getUserPhotoUrl().equals(user_photo_url);
                    if (isUserPhotoChanged) {
                        mSocial.setUserPhotoUrl(user_photo_url);
                    }


                    // Credit is stored as the raw string. m_fill_tvCredit later parses it with
                    // Long.valueOf, so it must be a whole number such as "1500".
                    mSocial.setCredit(jsonObject.getString("credit"));
                    if (viewRefresh != null)
                        Toast.makeText(getActivity(), mLanguage.getText("your_credit_is_refreshed"), Toast.LENGTH_SHORT).show();

                    // This refill animates the changed texts and goes to the network for the
                    // avatar only if its URL changed.
                    mHeaderViewHolder.fill(isUserPhotoChanged, true);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse errors go through the same path as network failures: the spinner is
                    // stopped and the connection error toast is shown.
                    this.onFail(e);
                }

                mSocial.getCredit();

                if (viewRefresh != null)
                    viewRefresh.clearAnimation();
            }

            @Override
            public void onFail(Exception e) {
                if (viewRefresh != null)
                    viewRefresh.clearAnimation();
                Toast.makeText(getActivity(), mLanguage.getText("connection_error_in_receiving_data"), Toast.LENGTH_SHORT).show();
            }
        };

        // The request is a GET on the base API URL plus "getCustomer/" plus the user's UUID; the
        // response body is parsed as JSON, not XML.
        module.url(G.BASE_URL_MOBILE_API_v1 + "getCustomer/" + mSocial.getUserUuid());
        module.setOnModuleWebserviceListener(listener);
        module.cacheDir(G.DIR_CACHE);
        // Caching is switched off, so the cache directory and 60-minute expiry set around this
        // call do not serve stale credit.
        module.enableCache(false);
        module.cacheExpireTimeInMinutes(60);
        // Each request waits 1500 before it is sent, including manual credit refreshes.
        module.setSleepBeforeRequest(1500);
        module.setMethod(ModuleWebservice.METHOD_GET);
        module.connectionTimeout(30);
        module.socketTimeout(30000);
        module.request();

    }

    /**
     * Returns null when the local photo file is missing or when anything throws while reading it,
     * so callers pass null straight to setImageBitmap or the photo viewer.
     */
    private Bitmap m_getLocalUserPhoto() {
        try {
            File file = new File(mSocial.getLocalUserPhotoUrl());
            if (file.exists()) return mCacheController.get(file);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private BaseActivity getActivity() {
        return mContext;
    }

    private void m_init_menu() {
        // A PopupMenu with no anchor is used only to get an empty Menu instance to inflate into;
        // it is never shown.
        PopupMenu popupMenu = new PopupMenu(mContext, null);
        mMenu = popupMenu.getMenu();

        int menuId = R.menu.menu_main_drawer;

        // Guest users get a separate menu resource.
        if (mSocial.isGuestMode()) menuId = R.menu.menu_main_drawer_guest;

        MenuInflater menuInflater = new MenuInflater(mContext);
        menuInflater.inflate(menuId, mMenu);

        // Placeholder for the header at position 0
        mMenuItemList.add(null);

        String key;
        MenuItem menuItem;
        boolean is_expert = mSocial.isExpert();
        // Rows are added in menu order after the null header entry, so divider placement depends
        // on items of a group being next to each other.
        for (int i = 0; i < mMenu.size(); i++) {
            menuItem = mMenu.getItem(i);
            if (!menuItem.isVisible()) continue;
            // Items in the expert group are dropped unless Social reports an expert user, and
            // hidden items are always dropped.
            if (!is_expert && menuItem.getGroupId() == R.id.nav_group_expert) continue;
            // Each title is used as a language key and replaced by its translation. Titles must be
            // plain Strings for this cast to work.
            key = (String) menuItem.getTitle();
            menuItem.setTitle(mLanguage.getText(key));
            mMenuItemList.add(menuItem);
        }
    }

    /**
     * Header row: binds the views, publishes three of them to the outer fields read by onSliding,
     * and starts the first user info request outside guest mode.
     */
    public class _ViewHolderHeader extends RecyclerView.ViewHolder {
        private ImageView imgUserPhoto;
        private TextView tvUserName;
        private TextView tvCredit;
        private TextView tvPhoneNumber;
        private View guestLayout;
        private View lyUsername;
        private ImageView imgGuest;


        public _ViewHolderHeader(View itemView) {
            super(itemView);

            // Applies the activity's language handling to the inflated header before its views are
            // looked up.
            mContext.initLanguage(itemView);

            tvPhoneNumber = (TextView) itemView.findViewById(R.id.tvPhoneNumber);
            tvUserName = (TextView) itemView.findViewById(R.id.tvUsername);
            imgUserPhoto = (ImageView) itemView.findViewById(R.id.imgAvatar);
            imgGuest = (ImageView) itemView.findViewById(R.id.imgGuest);
            tvCredit = (TextView) itemView.findViewById(R.id.tvCredit);
            // This holder assigns the outer adapter field so that the click listener below and
            // onSliding can reach the same view.
            imgCreditReload = (ImageView) itemView.findViewById(R.id.imgCreditReload);
            lyUsername = itemView.findViewById(R.id.lyUsername);
            guestLayout = itemView.findViewById(R.id.guestLayout);

            mtvPhoneNumber = tvPhoneNumber;
            mtvUserName = tvUserName;
            mtvCredit = tvCredit;

            imgUserPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the cached local photo, or null if there is none, in the activity's
                    // bitmap viewer, anchored on the avatar view.
                    ViewManager.getInstance().startActivityForShowingBitmapOf(mContext, m_getLocalUserPhoto(), imgUserPhoto);
                }
            });


            imgCreditReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation rotateInfinity = AnimationUtils.loadAnimation(v.getContext(), R.anim.rotate_infinity);

                    // The infinite rotation keeps running until the request listener clears it on
                    // success or failure.
                    imgCreditReload.startAnimation(rotateInfinity);
                    m_makeRequestForUserInfo(imgCreditReload);
                }
            });


            // Guest mode shows the guest layout and makes no server call, so the name and credit
            // shown come only from what Social already holds.
            if (mSocial.isGuestMode()) {
                guestLayout.setVisibility(View.VISIBLE);
                lyUsername.setVisibility(View.GONE);
            } else {
                guestLayout.setVisibility(View.GONE);
                lyUsername.setVisibility(View.VISIBLE);
                m_makeRequestForUserInfo();
            }
        }

        /**
         * Set by each fill call before its helpers run, and read by the name and credit helpers to
         * decide whether to animate.
         */
        private boolean mUseAnimation = true;

        /**
         * Credit is filled first, so a credit string that Long.valueOf cannot parse throws before
         * the name, phone and photo are updated.
         */
        public void fill(boolean isUserPhotoChanged, boolean useAnimation) {
            mUseAnimation = useAnimation;
            m_fill_tvCredit();
            m_fill_tvUserName();
            m_fill_tvPhoneNumber();
            m_fill_imgUserPhoto(isUserPhotoChanged);
        }


        private void m_fill_tvPhoneNumber() {
            tvPhoneNumber.setText(mSocial.getPhoneNumber());
        }


        private void m_fill_tvUserName() {
            // Animates only when animation is on and the trimmed text differs; the new text is set
            // inside onSwitch, at the point the switch animation swaps views.
            if (mUseAnimation && !tvUserName.getText().toString().trim().equals(mSocial.getFullName().trim()))
                new SwitchAnimationAdapter(tvUserName, 300, new OnSwitchAnimationListener() {
                    @Override
                    public void onSwitch(View oldViewForSwitch) {
                        tvUserName.setText(mSocial.getFullName());
                    }
                }).start();
            else tvUserName.setText(mSocial.getFullName());
        }

        private void m_fill_tvCredit() {
            // For example, a stored credit of "1500" becomes the Long 1500 and is put into the
            // translated format string; the format must accept a long argument.
            final String creditText = String.format(mLanguage.getText("format_your_credit"), Long.valueOf(mSocial.getCredit()));
            if (mUseAnimation && !tvCredit.getText().toString().trim().equals(creditText.trim()))
                new SwitchZoomFadeAnimation(tvCredit, 300, new OnSwitchAnimationListener() {
                    @Override
                    public void onSwitch(View oldViewForSwitch) {
                        tvCredit.setText(creditText);
                    }
                }).start();
            else {
                tvCredit.setText(creditText);
            }
        }


        /**
         * Shows the cached local file when the photo did not change and the file decodes. If there
         * is no remote URL, it falls back to the local photo helper. Otherwise it asks the cache
         * controller for the remote URL.
         */
        private void m_fill_imgUserPhoto(boolean isUserPhotoChanged) {
            Bitmap localUserPhoto = mCacheController.get(new File(mSocial.getLocalUserPhotoUrl()));
            if (!isUserPhotoChanged && localUserPhoto != null) imgUserPhoto.setImageBitmap(localUserPhoto);
            else if (!isUserPhotoChanged && mSocial.getUserPhotoUrl().equals("")) {
                imgUserPhoto.setImageBitmap(m_getLocalUserPhoto());
            } else {
                // The cache controller may answer from disk or from the network;
                // isNetworkDownloaded in onFinish tells these apart.
                mCacheController.get(mSocial.getUserPhotoUrl(), new UltraBitmapDiskCacheDownloaderController.UltraBitmapDiskCacheURLControllerListener() {
                            @Override
                            public void onDownloading(float speedKB) {

                            }

                            @Override
                            public void onFinish(final String url, final Bitmap bitmap, boolean isNetworkDownloaded) {
                                // A fresh download, or a missing local copy, is animated in and
                                // written to the local path so that later fills can take the first
                                // branch.
                                boolean isLocalUserPhotoFileNotExists = !new File(mSocial.getLocalUserPhotoUrl()).exists();
                                if (isNetworkDownloaded || isLocalUserPhotoFileNotExists) {
                                    new SwitchRotateFadeAnimation(imgUserPhoto, 300, new OnSwitchAnimationListener() {
                                        @Override
                                        public void onSwitch(View oldViewForSwitch) {
                                            imgUserPhoto.setImageBitmap(bitmap);
                                        }
                                    }).start();

                                    mSocial.saveUserPhotoToLocal(mSocial.getLocalUserPhotoUrl(), bitmap);
                                } else {
                                    // A disk cache hit while the local file already exists is
                                    // shown without animation and not saved again.
                                    imgUserPhoto.setImageBitmap(bitmap);
                                }

                            }

                            @Override
                            public void onError(Exception ex) {
                            }

                            @Override
                            public void onStartingDownload(String url) {
                                // While the download runs, the local photo is shown, or the image
                                // is cleared if it cannot be read.
                                imgUserPhoto.setImageBitmap(m_getLocalUserPhoto());

                            }
                        }
                );
            }

        }

    }

    /**
     * Menu row: each bind stores its MenuItem as the root view's tag, and the click handler reads
     * it back, so the holder needs no position lookup.
     */
    public class _ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView tvTitle;
        public View rootView;
        public ImageView imgIcon;
        public View dividerView;

        public _ViewHolder(View itemView) {
            super(itemView);

            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
            dividerView = itemView.findViewById(R.id.dividerView);
            rootView = itemView.findViewById(R.id.rootView);
            rootView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tag is the item from the latest fill, so a recycled row reports the item it
            // currently shows. Clicks are ignored while no listener is set.
            MenuItem item = (MenuItem) v.getTag();
            if (mListener != null) mListener.onNavigationItemSelected(item);
        }

        public void fill(MenuItem current) {
            rootView.setTag(current);
            tvTitle.setText(current.getTitle());
            imgIcon.setImageDrawable(current.getIcon());
            // The divider compares against the group of the row above, which onBindViewHolder has
            // just set. The -1 of the header means the first item never gets a divider.
            if (current.getGroupId() != mPreviousGroupId && mPreviousGroupId != -1)
                dividerView.setVisibility(View.VISIBLE);
            else dividerView.setVisibility(View.GONE);

            // Leaves the last bound group in the shared field, but onBindViewHolder overwrites it
            // before each row's fill, so bind order does not affect dividers.
            mPreviousGroupId = current.getGroupId();
        }
    }


}
