/*
 * Wraps a stream so that at most limit bytes can be read or skipped through it, after which reads
 * report end of stream.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends FilterInputStream {

	/**
	 * Bytes still allowed; every successful read or skip subtracts what it consumed.
	 */
	public int limit;

	public LimitedInputStream(int _limit, InputStream _in) {
		super(_in);
		limit = _limit;
	}

	@Override
	public int available() throws IOException {
		return Math.min(super.available(), limit);
	}

	@Override
	public int read() throws IOException {
		if (limit <= 0) return -1;
		int result = super.read();
		if (result >= 0) limit--;
		return result;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (limit <= 0) return -1;
		// The request is capped at what remains, e.g. limit 5 and len 100 asks for only 5 bytes.
		int result = super.read(b, off, Math.min(len, limit));
		if (result >= 0) limit -= result;
		return result;
	}

	@Override
	public long skip(long n) throws IOException {
		long result = super.skip(Math.min(n, limit));
		if (result >= 0) limit -= (int) result;
		return result;
	}

}
