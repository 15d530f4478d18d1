/*
 * Shows a local file named in the intent extras, either a PDF in the PDF view or a text file in a
 * scrolling text view, with the text parsed as HTML. onCreate reads the extras and findViews binds
 * the three views. initViews then picks a branch by the lowercased format string and makes the
 * matching view visible. setupActionBar rebuilds the action bar whenever its right button changes.
 * It starts as a close button and, after a PDF loads, becomes a share button that sends the
 * fileContent extra as plain text. Back returns RESULT_CANCELED.
 */
package com.privilix.privilix.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.privilix.privilix.R;
import com.privilix.privilix.contracts.IContract;
import com.privilix.privilix.customView.appViews.ActionBarViews;
import com.privilix.privilix.ui.dialogs.InfoMainDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ReadFilesActivity extends AppCompatActivity implements IContract.ITypeFile {

    /**
     * Keys for the intent extras. A caller must supply FILE_PATH and FILE_FORMAT; FILE_CONTENT and
     * FILE_CONTENT_NAME are optional and leave their fields null when absent.
     */
    public final static String FILE_PATH = "file_path";
    public final static String FILE_FORMAT = "file_format";
    public final static String FILE_CONTENT_NAME = "file_content_name";
    public final static String FILE_CONTENT = "file_content";

    private ScrollView svText;
    private TextView tvText;
    private com.github.barteksc.pdfviewer.PDFView vPdf;

    /**
     * Text sent by the PDF share button. It is the extra's string, not the file itself.
     */
    private String fileContent;
    /**
     * Title shown in the action bar; null when the extra is absent.
     */
    private String fileName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_files_layout);
        findViews();
        Bundle extra=getIntent().getExtras();
        if (extra!=null) {
            // If either required key is missing, nothing is loaded and no dialog appears.
            if (extra.containsKey(FILE_PATH) && extra.containsKey(FILE_FORMAT)){
                String filePath=extra.getString(FILE_PATH);
                String fileFormat=extra.getString(FILE_FORMAT);
                fileContent=extra.getString(FILE_CONTENT);
                fileName=extra.getString(FILE_CONTENT_NAME);
                if (filePath!=null && fileFormat!=null){
                    // The format is lowercased so that, for example, ".PDF" matches the ".pdf"
                    // branch. The leading dot is part of the expected value.
                    initViews(filePath,fileFormat.toLowerCase());
                }else{
                    InfoMainDialog dialog=new InfoMainDialog(ReadFilesActivity.this);
                    dialog.setMessage(getString(R.string.dialog_error_read_file));
                    // The OK listener does nothing, so the activity stays open behind the dialog.
                    dialog.setPositiveButton(getString(R.string.dialog_ok),dialogInterface -> {});
                    dialog.show();
                }
            }
        }
    }

    /**
     * Replaces the whole tab bar on each call. A null listener gives a close icon that goes back;
     * a listener gives a share icon wired to it. The left icon always goes back.
     */
    private void setupActionBar(View.OnClickListener onClickListener) {
        LinearLayout llTabBar=findViewById(R.id.ll_tabbar);
        llTabBar.removeAllViews();
        llTabBar.addView(ActionBarViews.getLLActionBar(llTabBar.getContext(),R.id.iv_home,R.id.tv_title,-1,fileName,R.id.iv_share,onClickListener!=null?R.drawable.ic_share:R.drawable.activity_close_icon,
                view -> onBackPressed(),
                onClickListener!=null?onClickListener:view -> onBackPressed()));

    }

    private void findViews() {
        vPdf=findViewById(R.id.v_pdf);
        tvText=findViewById(R.id.tv_text);
        svText=findViewById(R.id.sv_text);
    }

    private void initViews(String file_path, String file_format) {
        // Start with the close-only bar so it exists even when the file is missing or has another
        // format.
        setupActionBar(null);

        if (".pdf".equals(file_format)){
            File pdfFile = new File(file_path);
            // A missing file leaves the PDF view untouched and shows no error.
            if (pdfFile.exists()) {
                try {
                    vPdf.fromFile(pdfFile).load();
                    vPdf.setVisibility(View.VISIBLE);
                    // The bar is swapped for the share button only after load() returns without
                    // throwing.
                    setupActionBar(view -> {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, fileContent);
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);
                    });
                } catch (Exception e) {
                    // Resets to the close-only bar and reports the failure in a dialog that the OK
                    // button dismisses.
                    setupActionBar(null);
                    e.printStackTrace();
                    InfoMainDialog dialog=new InfoMainDialog(ReadFilesActivity.this);
                    dialog.setMessage(getString(R.string.dialog_error_read_file));
                    dialog.setPositiveButton(getString(R.string.dialog_ok),view -> dialog.cancel());
                    dialog.show();
                }
            }
        }
        if (".txt".equals(file_format)){
            File logFile = new File(file_path);
            if (logFile.exists()) {
                try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
                    String line;
                    StringBuilder text = new StringBuilder();
                    // readLine strips line terminators and the lines are appended with no
                    // separator, so breaks in the shown text come only from HTML markup in the
                    // file.
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                    }
                    // API 24 and later take an explicit legacy mode flag; older versions use the
                    // one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tvText.setText(Html.fromHtml(text.toString(), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        tvText.setText(Html.fromHtml(text.toString()));
                    }
                    svText.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    // A read error is only logged, and the scroll view is not made visible.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Always reports RESULT_CANCELED, then closes with a fade.
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
