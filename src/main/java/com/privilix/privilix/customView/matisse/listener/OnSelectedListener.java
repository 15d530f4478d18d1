package com.privilix.privilix.customView.matisse.listener;

import android.net.Uri;

import java.util.List;

/** Receives the current selection, as content uris and as file paths. */
public interface OnSelectedListener {
    void onSelected(List<Uri> uriList, List<String> pathList);
}
