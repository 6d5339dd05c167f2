/*
 * Shows one image full screen, loaded from a URL passed in the launching intent, with
 * pinch-to-zoom capped at six times its scale. Both the system back key and the on-screen back
 * arrow go through onBackPressed, so either one leaves with the same slide-right animation.
 */
package com.welmevan.fap;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.welmevan.fap.customViews.MyActivityInternet;
import com.welmevan.fap.utils.Utils;
import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler;
import com.bogdwellers.pinchtozoom.ImageViewerCorrector;

/**
 * Full screen activity that shows an image with pinch to zoom
 */
public class ImageActivity extends MyActivityInternet {

    public static final String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";
    private ImageView photoView;

    private String imageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        // getStringExtra gives null when the launching intent carries no value under
        // EXTRA_IMAGE_URL.
        imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);

        photoView = findViewById(R.id.photo_view);
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBackPressed so the arrow also gets the custom exit transition.
                onBackPressed();
            }
        });

        Utils.loadImageViewAux(false, photoView, (ProgressBar) findViewById(R.id.progressBar),
                imageUrl, null, -1, null);

        ImageMatrixTouchHandler imageMatrixTouchHandler = new ImageMatrixTouchHandler(this);
        // The cast relies on the handler's default corrector being an ImageViewerCorrector, which
        // is where the maximum zoom is set.
        ImageViewerCorrector imageViewerCorrector = ((ImageViewerCorrector) imageMatrixTouchHandler
                .getImageMatrixCorrector());
        imageViewerCorrector.setMaxScale(6);
        photoView.setOnTouchListener(imageMatrixTouchHandler);
    }

    @Override
    public void onBackPressed() {
        // The transition is overridden right after finishing starts, so it replaces the default
        // exit animation.
        super.onBackPressed();
        // Override transition animation.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onConnectivityChanged(boolean status) {

    }
}
