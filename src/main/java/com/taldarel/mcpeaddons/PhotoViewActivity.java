package com.taldarel.mcpeaddons;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Shows the one image given in the URL extra, under the TITLE extra when there is one.
 */
public class PhotoViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);

        String title = getIntent().getStringExtra("TITLE");
        TextView titleView = findViewById(R.id.txt_photo_title);
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        SimpleDraweeView photoView = findViewById(R.id.photo);
        photoView.setImageURI(getIntent().getStringExtra("URL"));
    }
}
