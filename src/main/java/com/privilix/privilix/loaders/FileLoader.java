/*
 * Downloads one file with Retrofit when the loader is forced, writes it to app storage, records
 * the saved path on the message in the database and delivers that absolute path, or null on any
 * failure. The constructor reads the URL, extension, message id and storage choice from the
 * Bundle. onForceLoad builds the target File and streams the body into it with
 * writeResponseBodyToDisk, and only a complete write leads to the database update. The result
 * arrives through the enqueued callback, not from a synchronous load.
 */
package com.privilix.privilix.loaders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.loader.content.Loader;

import com.privilix.privilix.R;
import com.privilix.privilix.api.ApiFileClient;
import com.privilix.privilix.api.FileApiService;
import com.privilix.privilix.utils.DatabaseUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

public class FileLoader extends Loader<String> {

    public static final String FILE_URL_KEY = "file_url_key";
    public static final String MESSAGE_ID = "message_id";
    public static final String FILE_FORMAT = "file_format_key";
    public static final String STORAGE = "storage";

    public static final int INTERNAL_STORAGE = 1;
    public static final int EXTERNAL_STORAGE = 2;

    private File file;

    @SuppressLint("StaticFieldLeak")
    private final Context context;
    private String format;
    private String idMessage;
    private String urlFile;
    private String storageType;

    /**
     * The four values are read only when the URL key is present; otherwise every field stays null.
     */
    public FileLoader(@NonNull Context context, Bundle args) {
        super(context);

        this.context = context;
        if (args.containsKey(FILE_URL_KEY)) {
            urlFile = args.getString(FILE_URL_KEY);
            format = args.getString(FILE_FORMAT);
            idMessage = args.getString(MESSAGE_ID);
            storageType = args.getString(STORAGE);
        }
    }

    @Override
    protected void onForceLoad() {
        super.onForceLoad();

        FileApiService downloadService = ApiFileClient.createService(FileApiService.class);

        Call<ResponseBody> call = downloadService.downloadFile(urlFile);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull retrofit2.Response<ResponseBody> response) {

                if (response.isSuccessful()) {

                    boolean writtenToDisk;

                    // STORAGE is read as a String, so "1" selects internal storage and any other
                    // value, such as "2", selects the external app directory.
                    if (storageType.equals(String.valueOf(INTERNAL_STORAGE))) {
                        // format is appended as given and must carry its own dot: id "42" with
                        // ".pdf" gives filesDir/file_42.pdf.
                        file = new File(context.getFilesDir() + File.separator + "file_" + idMessage + format);
                    } else {
                        file = new File(context.getExternalFilesDir(null) + "/"
                                + context.getString(R.string.public_file_directory) + idMessage + format);
                    }

                    // The null check short-circuits, so a successful response with no body counts
                    // as a failed write.
                    writtenToDisk = response.body() != null && writeResponseBodyToDisk(response.body(), file);

                    if (writtenToDisk) {
                        // Only a complete write reaches here, so the path of a partial file is
                        // never saved.
                        DatabaseUtils.updateMessageFile(idMessage, file.getAbsolutePath());
                        FileLoader.this.deliverResult(file.getAbsolutePath());
                    } else {
                        FileLoader.this.deliverResult(null);
                    }
                } else {
                    FileLoader.this.deliverResult(null);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable throwable) {

                FileLoader.this.deliverResult(null);
            }
        });

    }

    /**
     * Copies the body in 4 KB chunks and returns true only when every read, write, flush and close
     * succeeded.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body, File file) {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            byte[] fileReader = new byte[4096];

            // This may be -1 when the length is unknown; it feeds only the progress log.
            long fileSize = body.contentLength();
            long fileSizeDownloaded = 0;

            inputStream = body.byteStream();

            outputStream = new FileOutputStream(file);

            while (true) {
                int read = inputStream.read(fileReader);
                // -1 marks the end of the stream; otherwise only the first read bytes of the
                // buffer are valid.
                if (read == -1) {
                    break;
                }

                outputStream.write(fileReader, 0, read);

                fileSizeDownloaded += read;

                Log.d("FILE LOADER", "file download: " + fileSizeDownloaded + " of " + fileSize);
            }

            outputStream.flush();

            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // a failed close reports the download as failed
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                return false;
            }
        }
    }
}
