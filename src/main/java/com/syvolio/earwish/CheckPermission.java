/*
 * Shared superclass for the app's activities. Subclasses call the two-argument onCreate to choose
 * whether MainActivity.checkPermissionAll runs, and layouts can bind photo and close as click
 * handlers, since both take a View.
 */
package com.syvolio.earwish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

/**
 * Base of every screen: asks for the location permission where the screen wants it, and holds the
 * navigation the screens share.
 */
public class CheckPermission extends Activity {

    /**
     * askPermission says whether this screen asks for the location permission that reading the
     * Wi-Fi name needs.
     */
    protected void onCreate(Bundle savedInstanceState, boolean askPermission) {
        super.onCreate(savedInstanceState);
        if (askPermission) {
            MainActivity.checkPermissionAll(this);
        }
    }

    public void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    /**
     * Back on the main screen leaves the app.
     */
    public void onBackPress() {
        // Named onBackPress, not onBackPressed, so it overrides nothing and runs only where it is
        // called.
        finish();
    }

    /**
     * Opens the phone's gallery of pictures.
     */
    public void photo(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivity(intent);
    }

    public void close(View view) {
        finish();
    }
}
