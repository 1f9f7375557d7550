package ai.vital.spark.client.java

import org.apache.commons.httpclient.methods.RequestEntity
import org.apache.commons.io.IOUtils

/**
 * Streams the given input as the request body, chunked, since its length is not known ahead.
 */
class BlockCompactStreamRequestEntity implements RequestEntity {

	private final InputStream inputStream

	BlockCompactStreamRequestEntity(InputStream inputStream) {
		this.inputStream = inputStream
	}

	boolean isRepeatable() {
		return false
	}

	void writeRequest(OutputStream out) throws IOException {
		try {
			IOUtils.copy(inputStream, out)
		} finally {
			inputStream.close()
		}
	}

	long getContentLength() {
		return -1
	}

	String getContentType() {
		return "application/octet-stream"
	}
}
