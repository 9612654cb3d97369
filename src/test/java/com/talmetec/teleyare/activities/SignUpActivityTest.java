/*
 * Walks a photo through the pick and crop steps of SignUpActivity, then checks that it is shown
 * and uploaded. The test writes a real PNG to the cache, answers the picker and then the crop
 * request with that file's URI, and checks that the avatar ImageView has a drawable. It then polls
 * the server's recorded users until that user's profileImage points under files/uploads/.
 */
package com.talmetec.teleyare.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.soundcloud.android.crop.Crop;
import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.Social;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void aPickedPhotoIsCroppedShownAndUploaded() throws Exception {
        Social social = Social.getInstance(getApplication());
        social.installApp();
        social.setUserUuId("c0b97f14-dba5-11e5-a"); // Ali (stubs/server/data.json)
        // A real 300 by 300 PNG in the cache gives the pick and crop results a file that can be
        // read.
        File photo = new File(getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();

        // pickImage starts the picker for a result, which the activity's shadow records so it can
        // be answered next.
        Crop.pickImage(signUp); // as AccountActivity's photo button does
        ShadowActivity.IntentForResult pick = shadowOf(signUp).getNextStartedActivityForResult();
        // A successful pick with the file's URI makes SignUpActivity start the crop step.
        shadowOf(signUp).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(signUp).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        // The crop result names its output in MediaStore.EXTRA_OUTPUT. The same file is used,
        // since no real cropping happens.
        shadowOf(signUp).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo)));

        assertNotNull(((ImageView) signUp.findViewById(R.id.signup_img_avatar)).getDrawable());
        // The upload is asynchronous. If the user is missing, m_ali returns null and the call
        // throws, and runUntil passes that exception on as a test failure.
        runUntil(() -> m_ali().getString("profileImage").startsWith("files/uploads/"));
    }

    /**
     * Finds the server's recorded user with this uuid, or returns null when none matches.
     */
    private JSONObject m_ali() {
        for (JSONObject user : standIn.server.recorded("users"))
            if (user.optString("uuid").equals("c0b97f14-dba5-11e5-a"))
                return user;
        return null;
    }
}
