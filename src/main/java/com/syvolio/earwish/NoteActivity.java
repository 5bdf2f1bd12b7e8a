/*
 * Shows the note layout, and onBack closes the screen for whichever view calls it.
 */
package com.syvolio.earwish;

import android.os.Bundle;
import android.view.View;

public class NoteActivity  extends CheckPermission {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,true);
        setContentView(R.layout.activity_note);
    }
    public void onBack(View v){
        finish();
    }
}
