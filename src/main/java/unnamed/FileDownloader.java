/*
 * Writes downloaded data to a file under rootPath through a FileConnection and keeps byte counts,
 * retries and status for the download. open creates the file if needed and opens an output stream,
 * close releases both handles, and resume reopens them when they are gone. Static helpers append
 * ints and length-prefixed UTF-8 strings to a GrowableBuffer and decode a UTF-8 slice of a byte
 * array.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Writes downloaded data to a local file; status is set to 4 on a file error.
 */
public final class FileDownloader {
	public String fileName;
	public int totalBytes;
	public String remoteName;
	public String description;
	public int downloadBytes;
	public String contentType;
	public String httpMethod;
	public String rootPath;
	public boolean enabled;
	public int retryCount;
	public int status;

	public int mode;
	public int chunkSize;

	private FileConnection connection;
	DataOutputStream outputStream;

	public FileDownloader() {
		fileName = "";
		remoteName = "";
		status = 0;
		contentType = "";
		httpMethod = "GET";
		rootPath = "file:///e:/";
		connection = null;
		enabled = true;
		description = "";
		retryCount = 0;
		connection = null;
		outputStream = null;
	}

	public final void open() {

		if (!rootPath.endsWith("/")) {
			rootPath = (new StringBuffer()).append(rootPath).append("/").toString();
		}

		try {
			connection = (FileConnection) Connector.open((new StringBuffer()).append(rootPath).append(fileName).toString());

			if (!connection.exists()) {
				connection.create();
			}

			outputStream = connection.openDataOutputStream();
		}
		catch (Exception e) {
			status = 4;
			// Failure leaves both handles null, so a later resume tries again.
			close();
		}
	}

	public final void resume() {

		// The do/while(false) acts as a block that each break leaves early.
		do {
			// Nothing is done unless chunkSize is positive and a handle is missing.
			if (chunkSize <= 0) {
				break;
			}

			if (connection != null && outputStream != null) {
				break;
			}

			close();
			open();
			if (downloadBytes > 0 && connection != null) {
				DataInputStream inputStream = null;

				try {
					inputStream = connection.openDataInputStream();
					byte buffer[] = new byte[2048];
					int count;
					// copy the bytes already in the file into the reopened output stream
					while ((count = inputStream.read(buffer, 0, buffer.length)) >= 0) {
						outputStream.write(buffer, 0, count);
					}

				}
				catch (IOException e) {
					// On a read or write error, the reopened stream is kept with whatever was
					// copied.
					break;

				}
				finally {

					if (inputStream != null) {
						try {
							inputStream.close();
						}
						catch (IOException e) {
						}
					}
				}

				break;
			}
		} while (false);
	}

	
	/**
	 * A totalBytes of 0 always gives false; with downloadBytes 500 and totalBytes 400 it gives
	 * true.
	 */
	public final boolean isComplete()
    {
        if(totalBytes == 0)
            return false;
        if(downloadBytes >= totalBytes)
            return true;
        else
            return false;
    }

	/**
	 * Both handles are set to null even when close throws, so a later resume reopens. The
	 * connection is closed even when closing the stream throws.
	 */
	public final void close() {
		try {

			if (outputStream != null) {
				try {
					outputStream.close();
				}
				catch (IOException e) {
					status = 4;
				}
			}
			
			if (connection != null) {
				connection.close();
			}
			
		}
		catch (IOException e) {
			status = 4;
		} finally {
			outputStream = null;
			connection = null;
		}

	}

	/**
	 * Appends exactly the bytes that ByteUtil.intToBytes returns.
	 */
	static void writeInt(int i, GrowableBuffer v) {
		byte buffer[] = ByteUtil.intToBytes(i);
		v.addBytes(buffer, 0, buffer.length);
	}

	/**
	 * The length prefix counts encoded bytes, not characters.
	 */
	static void writeString(String s, GrowableBuffer v) {
		byte buffer[] = ByteUtil.toUtf8Bytes(s);
		byte lenBytes[] = ByteUtil.intToBytes(buffer.length);
		v.addBytes(lenBytes, 0, lenBytes.length);
		v.addBytes(buffer, 0, buffer.length);
	}

	/**
	 * Copies j bytes from offset i and decodes them. An out-of-range slice makes arraycopy throw.
	 */
	public static String readString(int i, int j, byte buffer[]) {
		byte bts[] = new byte[j];
		System.arraycopy(buffer, i, bts, 0, j);
		String s = ByteUtil.decodeUtf8(bts, 0, bts.length);
		return s;
	}

	public final String toString() {
		return (new StringBuffer()).append("downloadBytes = ").append(downloadBytes).append(" totalBytes = ").append(totalBytes).append(" status = ").append(status).toString();
	}
}
