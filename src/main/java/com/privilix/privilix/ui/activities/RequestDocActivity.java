/*
 * Displays a request attachment named in the intent extras, either as an image or as a PDF, inside
 * the BaseActivity frame. onCreate reads the extras and chooses a branch. initActionBar keeps the
 * base's ActionBar and gives it a back arrow and a close button. When a PDF loads, setupActionBar
 * turns the second action into a share button that sends the request URL as text. Back returns
 * RESULT_OK with the request id.
 */
package com.privilix.privilix.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.github.barteksc.pdfviewer.PDFView;
import com.privilix.privilix.R;
import com.privilix.privilix.customView.ActionBar;

import java.io.File;

public class RequestDocActivity extends BaseActivity {

    private ActionBar actionBar;

    /**
     * Keys for the intent extras. The file location comes from EXTRA_REQUEST_URI, which is read as
     * a URI string for images and as a file path for PDFs.
     */
    private static final String EXTRA_REQUEST_URL = "request_url";
    private static final String EXTRA_REQUEST_ID = "request_id";
    public final static String EXTRA_REQUEST_URI = "request_uri";
    public final static String EXTRA_EXTENSION = "request_extension";
    public final static String EXTRA_TYPE = "request_type";

    private String uri;
    private String url;
    /**
     * Defaults to 0 when the id extra is absent, and is handed back unchanged in the result.
     */
    private long requestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.activity_request_view);

        uri = getIntent().getStringExtra(EXTRA_REQUEST_URI);
        url = getIntent().getStringExtra(EXTRA_REQUEST_URL);
        requestId = getIntent().getLongExtra(EXTRA_REQUEST_ID, 0);
        String extension = getIntent().getStringExtra(EXTRA_EXTENSION);
        String type = getIntent().getStringExtra(EXTRA_TYPE);

        // A type containing "image", such as "image/png", wins over the extension. Otherwise only
        // the exact, case-sensitive extension "pdf", with no dot, loads a PDF.
        if (type != null && type.contains("image"))
            createImage();
        else {
            if (extension!=null && extension.equals("pdf"))
                createPDF();
        }
    }

    @Override
    protected void initActionBar(ActionBar actionBar) {
        this.actionBar=actionBar;
        actionBar.setTitle(R.string.title_activity_requests);
        actionBar.setHomeListener(R.drawable.arrow_back,view -> onBackPressed());
        // A zero icon and a null listener clear the first and third actions, leaving only the
        // close button on the right.
        actionBar.setActionFirstListener(0,null);
        actionBar.setActionSecondListener(R.drawable.activity_close_icon,view -> onBackPressed());
        actionBar.setActionThirdListener(0,null);
        actionBar.hideStatus();
        showActionBar(true);
    }

    private void setupActionBar(View.OnClickListener onClickListener) {
        // Does nothing until initActionBar has stored the bar, so the share button only appears if
        // that ran before createPDF.
        if (actionBar!=null)
            actionBar.setActionSecondListener(R.drawable.ic_share,onClickListener);
    }

    private void createImage() {
        ImageView ivImaged = findViewById(R.id.iv_image);
        if (ivImaged != null) {
            ivImaged.setImageURI(Uri.parse(uri));
            ivImaged.setVisibility(View.VISIBLE);
        }
    }

    private void createPDF() {
        if (uri != null) {
            // The uri extra is used directly as a file system path here, whereas createImage
            // parses it as a URI.
            File pdfFile = new File(uri);

            PDFView pdfView;
            pdfView = findViewById(R.id.v_pdf);
            if (pdfView != null) {
                pdfView.fromFile(pdfFile).load();
                pdfView.setVisibility(View.VISIBLE);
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
        // The result is RESULT_OK even when nothing was shown.
        intent.putExtra(EXTRA_REQUEST_ID,requestId);
        setResult(RESULT_OK,intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
