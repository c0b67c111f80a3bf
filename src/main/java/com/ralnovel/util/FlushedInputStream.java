/*
 * Wraps an input stream so that skip keeps going until n bytes are skipped or the stream ends,
 * rather than stopping at the first short skip of the wrapped stream.
 */
package com.ralnovel.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FlushedInputStream extends FilterInputStream {
    public FlushedInputStream(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    public long skip(long n) throws IOException {
        // Returns fewer than n only at end of stream; an n of zero or less returns 0 at once.
        long totalBytesSkipped = 0L;
        while (totalBytesSkipped < n) {
            long bytesSkipped = in.skip(n - totalBytesSkipped);
            // With n = 10, if in.skip returns 4 and then 0, one byte is read and counted, and the
            // loop goes on from 5.
            if (bytesSkipped == 0L) {
                  // skip() made no progress: consume one byte to detect end of stream
                  int b = read();
                  if (b < 0) {
                      break;
                  } else {
                      bytesSkipped = 1L;
                  }
            }
            totalBytesSkipped += bytesSkipped;
        }
        return totalBytesSkipped;
    }
}
