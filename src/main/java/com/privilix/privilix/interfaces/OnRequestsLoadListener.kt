package com.privilix.privilix.interfaces

/** A page that MainActivity holds to tell about loaded requests; the code calls nothing on it yet. */
interface OnRequestsLoadListener
