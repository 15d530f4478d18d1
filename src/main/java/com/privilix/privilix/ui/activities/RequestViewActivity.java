/*
 * Displays a request attachment named in the intent extras as an image or a PDF, building its own
 * action bar into the ll_tabbar layout. onCreate reads the extras, draws a close-only bar, then
 * chooses the image or PDF branch. A loaded PDF rebuilds the bar with a share button that sends
 * the request URL as plain text. Back returns RESULT_OK carrying the request id.
 */
package com.privilix.privilix.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.privilix.privilix.R;
import com.privilix.privilix.customView.appViews.ActionBarViews;

import java.io.File;

public class RequestViewActivity extends AppCompatActivity {

    private static final String EXTRA_REQUEST_URL = "request_url";
    private static final String EXTRA_REQUEST_ID = "request_id";
    public final static String EXTRA_REQUEST_URI = "request_uri";
    public final static String EXTRA_EXTENSION = "request_extension";
    public final static String EXTRA_TYPE = "request_type";

    private String uri;
    private String url;
    /**
     * 0 when the id extra is missing; it is sent back in the result intent.
     */
    private long requestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_view);

        uri = getIntent().getStringExtra(EXTRA_REQUEST_URI);
        url = getIntent().getStringExtra(EXTRA_REQUEST_URL);
        requestId = getIntent().getLongExtra(EXTRA_REQUEST_ID, 0);
        String extension = getIntent().getStringExtra(EXTRA_EXTENSION);
        String type = getIntent().getStringExtra(EXTRA_TYPE);

        // Drawn before any content so the bar exists even when neither branch applies or the views
        // are absent.
        setupActionBar(null);

        // An image type such as "image/jpeg" takes priority. Otherwise only the lowercase
        // extension "pdf", without a dot, is shown.
        if (type != null && type.contains("image"))
            createImage();
        else {
            if (extension!=null && extension.equals("pdf"))
                createPDF();
        }
    }

    private void setupActionBar(View.OnClickListener onClickListener) {
        // Clears and rebuilds the bar on each call. A null listener gives a close icon that goes
        // back, a listener gives a share icon using it, and the left icon always goes back.
        LinearLayout llActionBar=findViewById(R.id.ll_tabbar);
        llActionBar.removeAllViews();
        llActionBar.addView(ActionBarViews.getLLActionBar(llActionBar.getContext(),R.id.iv_home,R.id.tv_title,R.string.title_activity_requests,"",R.id.iv_share,onClickListener!=null?R.drawable.ic_share:R.drawable.activity_close_icon,
                view -> onBackPressed(),onClickListener!=null?onClickListener:view -> onBackPressed()));
    }


    private void createImage() {
        ImageView ivImaged = findViewById(R.id.iv_image);
        if (ivImaged != null) {
            // Here the extra is parsed as a URI string.
            ivImaged.setImageURI(Uri.parse(uri));
            ivImaged.setVisibility(View.VISIBLE);
        }
    }

    private void createPDF() {
        if (uri != null) {
            // Here the same extra is treated as a plain file path.
            File pdfFile = new File(uri);

            PDFView pdfView;
            pdfView = findViewById(R.id.v_pdf);
            if (pdfView != null) {
                pdfView.fromFile(pdfFile).load();
                pdfView.setVisibility(View.VISIBLE);
                // The share button replaces the close button only after the view is found and the
                // load has started.
                setupActionBar(view -> {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                });
            }
        }
    }


    @Override
    public void onBackPressed() {
        Intent intent=new Intent();
        intent.putExtra(EXTRA_REQUEST_ID,requestId);
        // RESULT_OK is set whether or not anything was displayed.
        setResult(RESULT_OK,intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
