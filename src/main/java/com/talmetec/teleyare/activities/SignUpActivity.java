/*
 * Handles two flows of results for the sign-up screen besides hosting its fragment. Verification
 * results are passed through to the caller. Avatar results are handled in two steps: a picked
 * image is cropped to a square, then the crop is scaled to 200 by 200 pixels and written as PNG to
 * user.png under G.DIR_FINAL. The bitmap is then cached in memory, shown in the avatar view and
 * uploaded on a background thread.
 */
package com.talmetec.teleyare.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;
import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.controllers.caching.CacheController;
import com.talmetec.teleyare.fragments.SignUpFragment;
import com.talmetec.teleyare.module.UploadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Hosts SignUpFragment. A verified sign-up goes back to the caller with the verification's success
 * code; a saved profile (onChangeUserProfile) moves on to RecentActionsActivity.
 */
public class SignUpActivity extends BaseActivity implements SignUpFragment.SignUpListener {

    public static final String EXTRA_FULL_NAME = "EXTRA_FULL_NAME";

    protected static final String EXTRA_GENDER_TYPE = "EXTRA_GENDER_TYPE";

    protected ImageView imgUserPhoto;

    /**
     * Fetched in onCreate, before any result callback can use it to store or read the avatar
     * bitmap.
     */
    protected CacheController mCacheController;

    public static final int REQUEST_FULL_NAME = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        mCacheController = CacheController.getInstance();

        initActionBar();

        m_init_signUpFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A verified sign-up goes back to the screen that started it (LoginActivity).
        if (requestCode == SignUpFragment.REQUEST_CODE_VERIFICATION && resultCode == CodeVerificationActivity.RESULT_AUTHENTICATE_SUCCESSFULLY) {
            setResult(resultCode);
            finish();
        }
        // Runs for every result, even right after finish above; it acts only on the Crop request
        // codes.
        m_activityResult_forUserPhoto(requestCode, resultCode, data);
    }

    @Override
    public void onChangeUserProfile(String name, String family, String email, int genderType) {
        startActivity(new Intent(this, RecentActionsActivity.class));
        finish();
    }

    private void m_beginCrop(Uri source) {
        // Crops always go to the same "cropped" file in the cache directory, so each crop
        // overwrites the previous one.
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
        // The square crop's outcome comes back to onActivityResult with Crop.REQUEST_CROP.
        Crop.of(source, destination).asSquare().start(this);
    }

    private void m_handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            Uri selectedImage = Crop.getOutput(result);

            // Fixed path, so every new avatar replaces the stored user.png.
            final String filePath = G.DIR_FINAL + "/" + "user.png";

            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
                // Scales to exactly 200 by 200; since the crop is square, the aspect ratio is
                // kept.
                bitmap = m_getStandardReSizedBitmap(bitmap);

                FileOutputStream out = new FileOutputStream(filePath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();

                // Stored in the memory cache so the avatar view below can take it without decoding
                // the file again.
                mCacheController.putInMemoryOnly(filePath, bitmap);

            } catch (IOException e) {
                // On IOException only the stack trace is printed, and the code below still runs.
                e.printStackTrace();
            }
            // The path is fixed, so "user.png" yields "png" and the extension check always passes.
            String fileExtension = filePath.substring(filePath.lastIndexOf(".") + 1);

            if (fileExtension.equals("img") || fileExtension.equals("jpg") || fileExtension.equals("jpeg") || fileExtension.equals("gif") || fileExtension.equals("png")) {

                imgUserPhoto = (ImageView) findViewById(R.id.signup_img_avatar);
                imgUserPhoto.setImageBitmap(mCacheController.get(filePath));

                // upload the cropped avatar in the background
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UploadManager.uploadProfileAvatar(getApplicationContext(), filePath, "customerUuid", Social.getInstance(getBaseContext()).getUserUuid(), G.BASE_URL_MOBILE_API_v0 + "uploadCustomerProfileImage/" + Social.getInstance(getBaseContext()).getUserUuid());

                    }
                }).start();
            }


        } else if (resultCode == Crop.RESULT_ERROR) {
            // Only the crop error shows a message; any other result code, such as a cancel, does
            // nothing.
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    private void m_activityResult_forUserPhoto(int requestCode, int resultCode, Intent data) {
        // A pick needs RESULT_OK, while a crop result is passed on for any code and sorted out in
        // m_handleCrop.
        if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
            m_beginCrop(data.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            m_handleCrop(resultCode, data);
        }
    }

    private Bitmap m_getStandardReSizedBitmap(Bitmap actual) {
        int w = 200;
        int h = 200;

        // Filtering is off, so the scaling is nearest-neighbour.
        return Bitmap.createScaledBitmap(actual, w, h, false);
    }

    protected void m_init_signUpFragment() {
        // Places the sign-up form in frameContent.
        SignUpFragment.attach(getSupportFragmentManager(), R.id.frameContent);
    }

    /**
     * Static launcher; the caller gets the verification outcome back under the given requestCode.
     */
    public static void startActivity_forResult(int requestCode, BaseActivity baseActivity) {

        Intent intent = new Intent(baseActivity, SignUpActivity.class);
        baseActivity.startActivityForResult(intent, requestCode);
    }
}
