package com.apptimize;

import java.net.URI;

/** Asked for images the cache cannot download itself (they come from the live editor). */
interface ImageListener {
    void request(URI uri);
}
