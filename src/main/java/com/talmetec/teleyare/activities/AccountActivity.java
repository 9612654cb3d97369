/*
 * Shows the user's account: name, phone number and profile photo, with buttons that open the
 * credit-charge dialog, the turnover list and the name editor. The name comes from the my_account
 * table, falling back to Social; the title and phone come from Social. A photo change runs as a
 * chain: the button starts the Crop picker, onActivityResult hands every result to both result
 * handlers, a picked image is cropped to a square, and the crop is resized, saved to the local
 * photo path, cached, shown and uploaded on a background thread. Name and photo changes are
 * reported back to the caller through RESULT_FULL_NAME and RESULT_USER_PHOTO_BITMAP. Collapsing
 * the app bar rescales the profile block.
 */
package com.talmetec.teleyare.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;
import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.controllers.caching.BaseCacheController;
import com.talmetec.teleyare.controllers.caching.CacheController;
import com.talmetec.teleyare.controllers.webservice.Command;
import com.talmetec.teleyare.dialogs.ChargeCreditDialog;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.module.UploadManager;
import com.talmetec.teleyare.views.ViewManager;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AccountActivity extends BaseActivity {
    private static final String STATE_USER_PHOTO = "STATE_USER_PHOTO";
    public static final String EXTRA_FULL_NAME = "EXTRA_FULL_NAME";
    public static final String EXTRA_USER_PHOTO_BITMAP = "EXTRA_USER_PHOTO_BITMAP";
    /**
     * Shared-element transition name: set on imgProfilePicture and passed to
     * makeSceneTransitionAnimation, so the caller's image animates into this screen's photo.
     */
    public static final String EXTRA_IMAGE = "AccountActivity:image";
    /**
     * Result codes passed to setResult so the caller can tell a photo change from a name change.
     */
    public static final int RESULT_USER_PHOTO_BITMAP = 68478;
    public static final int RESULT_FULL_NAME = 68479;
    /**
     * Passed to the crop resize as both the width and the height.
     */
    private static final int CROP_SIZE = 500;
    /**
     * Starts as Social's name, may be replaced by the my_account row, becomes "-----" when still
     * null, and is updated after a name edit.
     */
    private String mUserFullName;
    private ImageView imgProfilePicture;
    private TextView tvPhoneNumber;
    private Button btnUserName;
    private TextView tvTitle;
    private Social mSocial;
    private Language mLanguage;
    private CacheController mCacheController;
    private LinearLayout lyUserProfile;
    private float mX;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCacheController = CacheController.getInstance() ;
        mSocial = Social.getInstance(this) ;
        setContentView(R.layout.activity_account);
        mLanguage = Language.getInstance(this);
        mUserFullName = mSocial.getFullName() ;
        // Must run before m_init_btnUsername so the button shows the database name rather than the
        // Social one.
        m_init_userData () ;
        // Assigned here because the app bar offset listener registered later scales this view.
        lyUserProfile = (LinearLayout) findViewById(R.id.lyUserProfile) ;
        initActionBar();
        m_init_btnAccountCharge();
        m_init_btnAccountTurnover();
        m_init_tvTitle();
        m_init_fabChangeUserPicture();
        m_init_btnUsername();
        m_init_imgProfilePicture();
        m_init_tvPhoneNumber();
        m_init_appBarLayout();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to both handlers, and each one ignores request codes that are not its
        // own.
        m_activityResult_forFullName(requestCode, resultCode, data);
        m_activityResult_forUserPhoto(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            case android.R.id.home:{
                onBackPressed();
                break;
            }
        }

        // Consumes every item and never passes it to the superclass.
        return true;

    }
    /**
     * Acts only for request code REQUEST_FULL_NAME (FullNameActivity) when data is present. It
     * updates both labels, sends the name with the phone number through Command.signup_step2, and
     * returns it under EXTRA_FULL_NAME.
     */
    private void m_activityResult_forFullName(int requestCode, int resultCode, Intent data){
        if (requestCode == FullNameActivity.REQUEST_FULL_NAME){
            if (data != null){
                String fullName = data.getStringExtra(EXTRA_FULL_NAME);
                mUserFullName = fullName;
                btnUserName.setText(fullName);
                tvTitle.setText(fullName);
                // String concatenation with "" turns a null phone number or name into the text
                // "null" rather than failing.
                ArrayList<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("number", "" + mSocial.getPhoneNumber()));
                params.add(new BasicNameValuePair("fullname", "" + fullName));
                Command.signup_step2(getApplicationContext(), params) ;
                Intent intent = new Intent() ;
                intent.putExtra(EXTRA_FULL_NAME, fullName) ;
                setResult(RESULT_FULL_NAME, intent);
            }
        }
    }
    private void m_activityResult_forUserPhoto(int requestCode, int resultCode, Intent data) {
        // A successful pick starts a square crop written to the file "cropped" in the cache
        // directory; that crop returns here under REQUEST_CROP.
        if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
            Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
            Crop.of(data.getData(), destination).asSquare().start(this);

        } else if (requestCode == Crop.REQUEST_CROP) {
            m_handleCrop(resultCode, data);
        }
    }

    private void m_init_btnAccountCharge () {
        findViewById(R.id.btnAccountCharge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ChargeCreditDialog(AccountActivity.this).show() ;
            }
        });
    }
    private void m_init_btnAccountTurnover () {
        findViewById(R.id.btnAccountTurnover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TurnoverActivity.startActivity(AccountActivity.this);
            }
        });
    }
    private void m_init_fabChangeUserPicture () {
        findViewById(R.id.fabChangeUserPicture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crop.pickImage(AccountActivity.this);
            }
        });
    }
    private void m_init_btnUsername() {
        btnUserName = (Button) findViewById(R.id.btnUserName);
        // A missing name shows as a dash placeholder instead of an empty button.
        if ( mUserFullName == null) mUserFullName = "-----";
        btnUserName.setText( mUserFullName);
        btnUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FullNameActivity.startActivity_forResult(FullNameActivity.REQUEST_FULL_NAME, AccountActivity.this);
            }
        });
    }
    private void m_init_imgProfilePicture () {
        imgProfilePicture = (ImageView) findViewById(R.id.imgProfilePicture);
        imgProfilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full-size viewer with the cached local photo when one can be read,
                // otherwise with the default photo resource.
                Bitmap userPhoto = mCacheController.get(new File(mSocial.getLocalUserPhotoUrl())) ;
                if (userPhoto != null){
                    PhotoViewActivity.startActivity(AccountActivity.this,userPhoto);
                }else
                    PhotoViewActivity.startActivity(AccountActivity.this, ViewManager.getInstance().getDefaultUserPhotoResId(AccountActivity.this));
            }
        });
        m_loadUserPhotoFromLocal(imgProfilePicture);
        // Must match EXTRA_IMAGE as used in startActivity_forResult, or the shared-element
        // transition has no target.
        ViewCompat.setTransitionName(imgProfilePicture ,EXTRA_IMAGE);
    }
    private void m_init_tvPhoneNumber () {
        tvPhoneNumber = (TextView) findViewById(R.id.tvPhoneNumber);
        tvPhoneNumber.setText( mSocial.getPhoneNumber());
    }
    private void m_init_appBarLayout () {
        final AppBarLayout appbar = (AppBarLayout) findViewById(R.id.app_bar);
        appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Zero means the position has not been read yet, so the profile block's x is
                // captured on the first offset change only.
                if (mX == 0)
                    mX = lyUserProfile.getX();
                // verticalOffset runs from 0 (expanded) down to minus the total scroll range
                // (collapsed), so the ratio runs from 0 to 1; with a range of 300 and an offset of
                // -150 it is 0.5.
                float ratio = (float)(-verticalOffset)/ (float)appBarLayout.getTotalScrollRange();
                lyUserProfile.setScaleY(ViewManager.getRatio(ratio, 1.0f, 3.0f));
                lyUserProfile.setScaleX(ViewManager.getRatio(ratio, 1.0f, 3.0f));
            }
        });
    }
    private void m_init_tvTitle () {
        tvTitle = (TextView) findViewById(R.id.tvTitle) ;
        tvTitle.setText( mSocial.getFullName());
    }

    /**
     * Takes a result from the system picker, resolves the URI to a file path through
     * UploadManager.getPath, shows that file's cached bitmap and uploads it on a new thread to the
     * v0 endpoint. Only RESULT_OK is handled; other codes are ignored.
     */
    private void m_activityResult_userPhoto_androidMode(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {

            Uri selectedImage = data.getData();

            String path = UploadManager.getPath(this, selectedImage);

            String fileExtension = path.substring(path.lastIndexOf(".")+1);

            imgProfilePicture.setImageBitmap(mCacheController.get(new File(path)));

            final String filePath = path;

            new Thread
                    (
                            new Runnable() {
                                @Override
                                public void run () {

                                    SharedPreferences preferences = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
                                    String phone_number = preferences.getString("_PHONENUMBER", "0");

                                    UploadManager.uploadProfileAvatar(
                                            getApplicationContext(),
                                            filePath,
                                            "customerUuid",
                                            mSocial.getUserUuid(),
                                            G.BASE_URL_MOBILE_API_v0 + "uploadCustomerProfileImage/" + mSocial.getUserUuid()
                                    );
                                }
                            }
                    )
                    .start();
        }
    }

    /**
     * Asks the system picker for an image, adding crop extras for a 1:1, 200 by 200 JPEG; its
     * result arrives with request code 1.
     */
    private void m_pick_and_crop_photo_androidMode () {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");

        photoPickerIntent.putExtra("crop", "true");
        photoPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        photoPickerIntent.putExtra("scale", true);
        photoPickerIntent.putExtra("outputX", 200);
        photoPickerIntent.putExtra("outputY", 200);
        photoPickerIntent.putExtra("aspectX", 1);
        photoPickerIntent.putExtra("aspectY", 1);
        startActivityForResult(photoPickerIntent, 1);
    }
    /**
     * Returns true and shows the cached bitmap when the local photo file exists; otherwise sets
     * the default photo resource on imgProfilePicture and returns false.
     */
    private boolean m_loadUserPhotoFromLocal (ImageView imageView) {
        File imgFile = new File(mSocial.getLocalUserPhotoUrl());
        boolean isThereUserPhoto = false;
        if (imgFile.exists()) {
            Bitmap myBitmap = mCacheController.get(new File(imgFile.getAbsolutePath())) ;
            imageView.setImageBitmap(myBitmap);
            isThereUserPhoto = true;
        }else {
            imgProfilePicture.setImageResource(ViewManager.getInstance().getDefaultUserPhotoResId(getBaseContext()));
        }
        return isThereUserPhoto;
    }
    private Bitmap m_getStandardReSizedBitmap (Bitmap bm) {
        // Scales to exactly 200 by 200 without filtering, so a non-square input loses its aspect
        // ratio.
        return Bitmap.createScaledBitmap(bm, 200, 200, false);
    }
    /**
     * On success, resizes the crop output, writes it to the local photo path, puts it in the
     * memory cache, shows it, starts the upload and sets RESULT_USER_PHOTO_BITMAP without extras.
     * On Crop.RESULT_ERROR it shows the error message; a cancel does nothing.
     */
    private void m_handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            Uri croppedUri = Crop.getOutput(result);
            Bitmap bitmap = BaseCacheController.getResizedBitmap(croppedUri, CROP_SIZE, CROP_SIZE) ;
            imgProfilePicture.setImageDrawable(null);
            String filePath = mSocial.getLocalUserPhotoUrl();
            mSocial.saveUserPhotoToLocal(filePath, bitmap);
            // The bitmap goes into the memory cache for the same path that the next line reads
            // back through get.
            mCacheController.putInMemoryOnly(filePath, bitmap);
            Intent intent = new Intent();
            imgProfilePicture.setImageBitmap(mCacheController.get(new File(filePath)));
            m_upload_userPhoto_onServer(filePath);
            setResult(RESULT_USER_PHOTO_BITMAP);
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * The extension is the text after the last dot: "/x/photo.jpg" gives "jpg", and a path with no
     * dot yields the whole path. The comparison is case-sensitive, so only img, jpg, jpeg, gif and
     * png in lower case start an upload.
     */
    private void m_upload_userPhoto_onServer (final String filePath) {
        String fileExtension = filePath.substring(filePath.lastIndexOf(".")+1);
        if (fileExtension.equals("img") || fileExtension.equals("jpg") || fileExtension.equals("jpeg") || fileExtension.equals("gif") || fileExtension.equals("png")) {
            // The upload runs on its own thread because Android rejects network calls on the main
            // thread.
            new Thread
                    (
                            new Runnable() {
                                @Override
                                public void run () {
                                    UploadManager.uploadProfileAvatar(
                                            getApplicationContext(),
                                            filePath,
                                            "customerUuid",
                                            mSocial.getUserUuid(),
                                            G.BASE_URL_MOBILE_API_v1 + "uploadCustomerProfileImage/" + mSocial.getUserUuid()
                                    );
                                }
                            }
                    )
                    .start();
        }
    }
    /**
     * Takes fullname only when my_account has exactly one row, and closes the cursor only in that
     * case. A NullPointerException is printed and leaves mUserFullName unchanged.
     */
    private void m_init_userData () {
        try {
            Cursor cursor = G.getDB(this).rawQuery("SELECT * FROM my_account ", null);
            if (cursor.getCount() == 1) {
                while (cursor.moveToNext()) {
                    mUserFullName = cursor.getString(cursor.getColumnIndex("fullname"));
                }
                cursor.close();
            }

        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Starts this screen for a result, animating the caller's imageView into the profile photo
     * through EXTRA_IMAGE. The result reaches the caller's onActivityResult under requestCode.
     */
    public static void startActivity_forResult (int requestCode, BaseActivity activity, View imageView) {
        Intent intent = new Intent(activity, AccountActivity.class);
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(activity, imageView, EXTRA_IMAGE);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, options.toBundle());
    }
}
