package com.privilix.privilix.customView.matisse.internal.entity;

import com.privilix.privilix.customView.matisse.MimeType;
import com.privilix.privilix.customView.matisse.engine.impl.GlideEngine;
import com.privilix.privilix.customView.matisse.listener.OnCheckedListener;
import com.privilix.privilix.customView.matisse.listener.OnSelectedListener;

import java.util.Set;

/** The picker's settings, shared by every screen that shows it. */
public final class SelectionSpec {

    private static final SelectionSpec INSTANCE = new SelectionSpec();

    /** The types the album queries list. */
    public Set<MimeType> mimeTypeSet = MimeType.ofAll();
    /** Checked items show their place in the selection instead of a tick. */
    public boolean countable;
    public int maxSelectable = Integer.MAX_VALUE;
    /** The "all" album starts with a camera cell. */
    public boolean capture;
    public CaptureStrategy captureStrategy;
    public GlideEngine imageEngine = new GlideEngine();
    public OnSelectedListener onSelectedListener;
    public OnCheckedListener onCheckedListener;

    private SelectionSpec() {
    }

    public static SelectionSpec getInstance() {
        return INSTANCE;
    }
}
