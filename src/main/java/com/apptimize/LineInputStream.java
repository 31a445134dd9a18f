package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/** Buffered socket input, read byte by byte for header lines and in blocks for frames. */
class LineInputStream extends DataInputStream {
    LineInputStream(InputStream in) {
        super(new BufferedInputStream(in));
    }
}
