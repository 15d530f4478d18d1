/*
 * Displays a file saved on the device, either as a PDF or as a text file rendered as HTML, chosen
 * by the extension passed in the Intent. onCreate needs both the path and the format extras and
 * passes the format lowercased to initViews, which loads the matching view and makes it visible.
 * The title comes from the content-name extra. The second action button turns into a share button
 * only once a PDF has loaded, and sharing sends the content extra as plain text, not the file.
 */
package com.privilix.privilix.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.github.barteksc.pdfviewer.PDFView;
import com.privilix.privilix.R;
import com.privilix.privilix.contracts.IContract;
import com.privilix.privilix.customView.ActionBar;
import com.privilix.privilix.ui.dialogs.InfoMainDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class OpenFilesActivity extends BaseActivity implements IContract.ITypeFile {

    public static final String FILE_PATH = "file_path";
    public static final String FILE_FORMAT = "file_format";
    public static final String FILE_CONTENT = "file_content";
    public static final String FILE_CONTENT_NAME = "file_content_name";

    private ActionBar actionBar;
    private PDFView vPdf;
    private TextView tvText;
    private ScrollView svText;

    private String fileContent, fileName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContent(R.layout.activity_read_files_layout);

        findViews();

        Bundle data = getIntent().getExtras();
        // Without extras, or without either key, nothing is shown and no error dialog appears.
        if (data != null && data.containsKey(FILE_PATH) && data.containsKey(FILE_FORMAT)) {
            String filePath = data.getString(FILE_PATH);
            String fileFormat = data.getString(FILE_FORMAT);

            fileContent = data.getString(FILE_CONTENT);
            fileName = data.getString(FILE_CONTENT_NAME);

            // When the keys are present but hold null values, the error dialog opens, and its
            // button callback is empty.
            if (filePath != null && fileFormat != null) {
                initViews(filePath, fileFormat.toLowerCase());
            } else {

                final InfoMainDialog infoMainDialog = new InfoMainDialog(OpenFilesActivity.this);
                infoMainDialog.setMessage(
                        getString(R.string.dialog_error_read_file));
                infoMainDialog.setPositiveButton(
                        getString(R.string.dialog_ok),
                        (dialog) -> {
                        });
                infoMainDialog.show();
            }
        }
    }

    @Override
    protected void initActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;

        actionBar.setHomeListener(R.drawable.arrow_back, (view -> OpenFilesActivity.this.onBackPressed()));
        actionBar.setActionFirstListener(0, null);

        // Starts as a second close button; setupActionBar may swap it for share.
        actionBar.setActionSecondListener(R.drawable.activity_close_icon, (view -> OpenFilesActivity.this.onBackPressed()));
        actionBar.setActionThirdListener(0, null);

        actionBar.hideStatus();
        showActionBar(true);
    }

    /**
     * A null listener gives the close icon bound to back; any other listener gives the share icon
     * with that listener.
     */
    private void setupActionBar(View.OnClickListener listener) {
        if (actionBar != null) {
            actionBar.setTitle(fileName);
            actionBar.setActionSecondListener(listener != null ? R.drawable.ic_share : R.drawable.activity_close_icon,
                    listener != null ? listener : (view -> OpenFilesActivity.this.onBackPressed()));
        }
    }

    private void findViews() {

        vPdf = findViewById(R.id.v_pdf);
        tvText = findViewById(R.id.tv_text);
        svText = findViewById(R.id.sv_text);
    }

    private void initViews(String filePath, String fileFormat) {

        setupActionBar(null);

        // The comparison includes the dot and relies on the lowercasing in onCreate: ".PDF"
        // becomes ".pdf" and matches.
        if (".pdf".equals(fileFormat)) {

            File file = new File(filePath);
            // A missing file shows nothing and no dialog, the same as an unknown extension.
            if (file.exists()) {
                try {
                    vPdf.fromFile(file)
                            .load();

                    vPdf.setVisibility(View.VISIBLE);

                    setupActionBar((view) -> shareFileContent(view));
                } catch (Exception e) {
                    // On a load error the button returns to close and an error dialog opens.
                    setupActionBar(null);
                    e.printStackTrace();

                    final InfoMainDialog infoMainDialog = new InfoMainDialog(OpenFilesActivity.this);
                    infoMainDialog.setMessage(
                            getString(R.string.dialog_error_read_file));
                    infoMainDialog.setPositiveButton(
                            getString(R.string.dialog_ok),
                            (dialog) -> infoMainDialog.cancel());
                    infoMainDialog.show();

                }
            }
        }

        // This is a separate check, not an else; a format can match at most one of the two anyway.
        if (".txt".equals(fileFormat)) {

            File file = new File(filePath);
            if (file.exists()) {
                try (BufferedReader  br = new BufferedReader(new FileReader(file))) {
                    String         line;
                    StringBuilder  text = new StringBuilder();

                    // readLine strips line breaks, so "a\nb" is joined as "ab" before being parsed
                    // as HTML.
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                    }


                    // The overload that takes a flag exists from API 24; older versions use the
                    // single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tvText.setText(Html.fromHtml(text.toString(), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        tvText.setText(Html.fromHtml(text.toString()));
                    }

                    // Text files keep the close button; only the PDF branch offers sharing.
                    svText.setVisibility(View.VISIBLE);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private void shareFileContent(View v) {

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setAction(Intent.ACTION_SEND);
        // Sends the FILE_CONTENT extra given at launch, which is null when it was not passed.
        sendIntent.putExtra(Intent.EXTRA_TEXT, fileContent);
        sendIntent.setType("text/plain");

        startActivity(sendIntent);
    }


    @Override
    public void onBackPressed() {

        // Always reports RESULT_CANCELED to a caller that started this activity for a result.
        setResult(RESULT_CANCELED);
        finish();
        OpenFilesActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
