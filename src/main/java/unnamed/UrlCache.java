package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class UrlCache {

	private MemoryManager listener;

	/**
	 * Cached records keyed by URL.
	 */
	public Hashtable entries;

	protected UrlCache(MemoryManager listener) {
		entries = new Hashtable();
		this.listener = listener;
	}

	private static int indexOfString(Vector vector, String s) {
		boolean flag = false;
		int i;
		for (i = 0; i < vector.size(); i++) {
			if (s.equals((String) vector.elementAt(i))) {
				flag = true;
				break;
			}
		}
		return (flag) ? i : -1;
	}

	/**
	 * Stores a record under the given URL, taking over the owner list of an
	 * existing record for the same URL.
	 *
	 * @param key
	 * @param url
	 * @param dataRecord
	 * @return
	 */
	private synchronized boolean putEntry(String key, String url, DataRecord dataRecord) {
		DataRecord datarecord;
		if (entries.containsKey(url)) {
			datarecord = (DataRecord) entries.get(url);
			int index;
			if (key != null && (index = indexOfString(datarecord.entries, key)) < 0) {
				datarecord.entries.addElement(key);
			}
			dataRecord.title = url;
			dataRecord.timestamp = System.currentTimeMillis();
			// The new record takes over the owner list of the record it replaces under the same
			// URL.
			dataRecord.entries = datarecord.entries;
		} else {
			dataRecord.entries.addElement(key);
			dataRecord.title = url;
			dataRecord.timestamp = System.currentTimeMillis();
		}
		// A type-2 record with an index keeps no payload in memory and counts as clean; every
		// other record is marked dirty.
		if (dataRecord.type == 2) {
			if (dataRecord.index >= 0) {
				dataRecord.dirty = false;
				dataRecord.clearPayload();
			} else {
				dataRecord.dirty = true;
			}
		} else {
			dataRecord.dirty = true;
		}
		entries.put(url, dataRecord);
		return true;
	}

	/**
	 * Adds an owner to the record cached for the URL.
	 *
	 * @param sender
	 * @param url
	 * @return
	 */
	public final synchronized boolean addOwner(String sender, String url) {
		if (entries.containsKey(url)) {
			DataRecord datarecord = (DataRecord) entries.get(url);
			datarecord.timestamp = System.currentTimeMillis();
			// A null sender only refreshes the timestamp and returns false.
			if (sender != null) {
				datarecord.entries.addElement(sender);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the record cached for the URL and refreshes its timestamp.
	 *
	 * @param url
	 * @return
	 */
	public final synchronized DataRecord getEntry(String url) {
		DataRecord dataRecord = null;
		if (entries.containsKey(url)) {
			dataRecord = (DataRecord) entries.get(url);
			dataRecord.timestamp = System.currentTimeMillis();
		}
		return dataRecord;
	}

	/**
	 * Removes the owner from one record (or from all records when url is
	 * null) and drops records left without owners.
	 *
	 * @param sender
	 * @param url
	 */
	public final synchronized void release(String sender, String url) {
		// Records are collected first and removed after the enumeration ends, so the table is not
		// changed while it is being walked.
		Vector remove = new Vector();

		if (url == null) {
			for (Enumeration enumeration = entries.elements(); enumeration
					.hasMoreElements();) {
				DataRecord dataRecord = (DataRecord) enumeration.nextElement();
				releaseOwner(sender, dataRecord, remove);
			}
		} else {
			DataRecord dataRecord;
			if ((dataRecord = (DataRecord) entries.get(url)) != null) {
				releaseOwner(sender, dataRecord, remove);
			}
		}
		for (int i = 0; i < remove.size(); i++) {
			DataRecord dataRecord = (DataRecord) remove.elementAt(i);
			// Records are removed by title, which putEntry sets to the URL key.
			entries.remove(dataRecord.title);
			dataRecord.reset();
		}
	}

	/**
	 * @param url
	 * @return whether a record is cached for the URL
	 */
	public final synchronized boolean contains(String url) {
		if (entries.containsKey(url))
			return true;
		return false;
	}

	/**
	 * Removes the owner from the record; records without owners are added to
	 * the removal list.
	 *
	 * @param owner
	 * @param record
	 * @param remove
	 * @return
	 */
	private synchronized boolean releaseOwner(String owner, DataRecord record,
			Vector remove) {
		if (owner == null || record == null)
			return false;
		Vector owners;
		// A record that already has no owners is dropped on any release call that reaches it.
		if ((owners = record.entries).size() > 0) {
			int index;
			if ((index = indexOfString(owners, owner)) >= 0) {
				record.entries.removeElementAt(index);
				// Only the first match is removed, so an owner added twice needs two releases.
				if (record.entries.size() <= 0) {
					remove.addElement(record);
				}
			}
		} else {
			remove.addElement(record);
		}
		return false;
	}

	/**
	 * Drops every record whose state is not 3.
	 */
	public final synchronized void evictAll() {
		Enumeration enumeration = entries.keys();
		while (enumeration.hasMoreElements()) {
			Object obj = enumeration.nextElement();
			DataRecord dataRecord;
			if ((dataRecord = (DataRecord) entries.get(obj)).state != 3) {
				dataRecord.reset();
				entries.remove(obj);
			}
		}
	}

	/**
	 * Estimated memory use: 512 bytes per record plus its data.
	 *
	 * @return
	 */
	public final synchronized int totalSize() {
		int i = 0;
		for (Enumeration enumeration = entries.elements();
                enumeration.hasMoreElements();) {
			DataRecord dataRecord = (DataRecord) enumeration.nextElement();
				// With one record holding a 1000-byte payload and no attachment, the total is
				// 1512.
				int extraSize = 512;
				if (dataRecord.attachment != null)
					extraSize += dataRecord.attachment.length;
				if (dataRecord.payload != null)
					extraSize += dataRecord.payload.length;
				i += extraSize;
		}

		return i;
	}

	/**
	 * Creates an Image from the payload cached for the URL.
	 *
	 * @param url
	 * @return
	 */
	public final Image getImage(String url) {
		Image image = null;
		DataRecord dataRecord;
		if ((dataRecord = getEntry(url)) != null) {
			if ((dataRecord = getEntry(url)) == null)
				return null;
			byte entry[] = dataRecord.payload;
			try {
				if (entry != null && entry.length > 0)
					image = Image.createImage(entry, 0, entry.length);
			} catch (Throwable _ex) {
			}
			// For clean records with an index, the payload is dropped once the image has been
			// built.
			if (!dataRecord.dirty && dataRecord.index >= 0) {
				dataRecord.clearPayload();
			}
		}
		return image;
	}

	/**
	 * Creates a record for the URL and stores it in the cache.
	 *
	 * @param key
	 * @param url
	 * @param imageId
	 * @param payLoad
	 * @return
	 */
	public final DataRecord createEntry(String key, String url,
			short imageId, byte payLoad[]) {
		DataRecord dataRecord;
		if (key != null && key.equals("tencent://homepage/"))
			dataRecord = new DataRecord((byte) 3);
		else
			dataRecord = new DataRecord((byte) 2);

		dataRecord.title = url;
		dataRecord.payload = payLoad;
		dataRecord.count = imageId;
		dataRecord.type = 2;

		putEntry(key, url, dataRecord);
		return dataRecord;
	}

	/**
	 * Returns the record cached for the key; when its payload is cleared
	 * afterwards, a copy of the record is returned instead.
	 *
	 * @param key
	 */
	public final DataRecord copyEntry(String key) {
		DataRecord cached = null, parsed;
		if ((cached = getEntry(key)) != null) {
			parsed = cached;
			if (listener != null) {
				listener.onEntryUsed(parsed.sender, parsed);
			}

			// The copy is made before clearPayload, so the returned record keeps its field
			// references while the cached one loses its payload.
			if (!parsed.dirty && parsed.index >= 0) {
				cached = parsed;
				DataRecord record = new DataRecord((byte) 1);
				record.title = cached.title;
				record.index = cached.index;
				record.timestamp = cached.timestamp;
				if (cached.entries != null) {
					record.entries = ByteUtil.copyVector(cached.entries);
				} else {
					record.entries = null;
				}
				record.sender = cached.sender;
				record.body = cached.body;
				record.attachment = cached.attachment;
				record.payload = cached.payload;
				cached = record;
				parsed.clearPayload();
			} else {
				cached = parsed;
			}
		}
		return cached;
	}

	public final void storeEntry(DataRecord dataRecord) {
		// Stored records get type 1, so putEntry marks them dirty and keeps their payload.
		dataRecord.type = 1;
		putEntry(dataRecord.sender, dataRecord.title, dataRecord);
		if (this.listener != null) {
			this.listener.onEntryUsed(dataRecord.sender, dataRecord);
		}
	}

	public UrlCache() {}

	/**
	 * Replaces every "&amp;" after the start position with "&".
	 *
	 * @return
	 */
	public static String unescapeAmp(String url, int start) {
		int end = start;
		while (url != null) {
			end = url.indexOf("&amp;", end);
			// A match at position 0 also ends the loop, so a leading "&amp;" is left as it is.
			if (end <= 0)
				return url;

			if (url.length() == end + 5) {
				return url.substring(0, end) + "&";
			} else {
				url = url.substring(0, end) + "&"
						+ url.substring(end + 5, url.length());
				// Scanning resumes after the inserted '&', so "a&amp;amp;b" becomes "a&amp;b" and
				// not "a&b".
				end += 1;
			}
		}
		return null;
	}

	/**
	 * Percent-encodes a string.
	 *
	 * @param original
	 *            the string to encode
	 * @param useUtf8
	 *            encode the UTF-8 bytes instead of the platform bytes
	 * @return escaped string
	 */
	public static String urlEncode(String original, boolean useUtf8) {
		if (original == null || original.length() <= 0) {
			return "";
		}
		byte[] in;
		if (useUtf8) {
			in = ByteUtil.toUtf8Bytes(original);
		} else {
			in = original.getBytes();
		}
		return percentEncode(in);
	}

	public static String urlEncodeCharset(String original, String charset) {
		if (original == null || original.length() <= 0) {
			return "";
		}
		byte[] in = null;
		try {
			in = original.getBytes(charset);
		} catch (UnsupportedEncodingException ex) {

		}
		return percentEncode(in);
	}

	public static String percentEncode(byte[] in) {
		if (in == null) {
			return "";
		}

		// Each input byte produces at most three output bytes ("%XX"), so this buffer never
		// overflows; the extra byte is unused headroom.
		byte[] result = new byte[in.length * 3 + 1];
		int index = 0;
		for (int i = 0; i < in.length; i++) {
			if ((in[i] >= 'a' && in[i] <= 'z') || (in[i] >= 'A' && in[i] <= 'Z')
				|| (in[i] >= '0' && in[i] <= '9')
				|| in[i] == '.' || in[i] == '-' || in[i] == '*' || in[i] == '_') {
				result[index++] = in[i];
			} else if (in[i] == ' ') {
				result[index++] = '%';
				result[index++] = '2';
				result[index++] = '0';
			} else {
				result[index++] = '%';
				// The mask removes the sign extension of negative bytes, so byte 0xE4 is written
				// as "%E4" rather than with a sign.
				int upper = (in[i] >> 4) & 0x0F;
				if (upper < 10) {
					result[index++] = (byte) ('0' + upper);
				} else {
					result[index++] = (byte) ('A' + upper - 10);
				}
				int lower = in[i] & 0x0F;
				if (lower < 10) {
					result[index++] = (byte) ('0' + lower);
				} else {
					result[index++] = (byte) ('A' + lower - 10);
				}
			}
		}
		return new String(result, 0, index);
	}

	public static String urlDecode(String encoded, boolean utf8) {

		char[] chars = encoded.toCharArray();
		// Four bytes per char is the largest any branch below writes for one input char.
		byte[] data = new byte[chars.length << 2];
		int pos = 0;

		for (int i = 0; i < chars.length; i++) {
			// A '%' is decoded only when two characters follow it; a trailing "%4" is copied as
			// plain characters.
			if (chars[i] == '%' && i + 2 < chars.length) {
				int c = 0;
				for (int cursor = 1; cursor < 3; cursor++) {
					if (chars[i + cursor] <= '9' && chars[i + cursor] >= '0') {
						// Each hex digit shifts in four bits, so "%41" gives 0x41. A non-hex digit
						// adds nothing and leaves the value unshifted.
						c = (c << 4) + (chars[i + cursor] - '0');
					} else if (chars[i + cursor] <= 'F'
							&& chars[i + cursor] >= 'A') {
						c = (c << 4) + (chars[i + cursor] - 'A' + 10);
					} else if (chars[i + cursor] <= 'f'
							&& chars[i + cursor] >= 'a') {
						c = (c << 4) + (chars[i + cursor] - 'a' + 10);
					}
				}
				data[pos++] = (byte) c;
				i += 2;
			} else {
				if (!utf8) {
					// Without UTF-8, every char is stored as one byte, as the escapes are, before
					// the platform decoding below.
					data[pos++] = (byte) chars[i];
				} else {
					char c = chars[i];
					if (c < 0x80) {
						data[pos++] = (byte) c;

					} else if (c < 0x800) {
						data[pos++] = (byte) ((c >> 6 & 0x1f) | 0xc0);
						data[pos++] = (byte) ((c & 0x3f) | 0x80);

					} else if (c < 0x10000) {
						data[pos++] = (byte) ((c >> 12 & 0x0f) | 0xe0);
						data[pos++] = (byte) ((c >> 6 & 0x3f) | 0x80);
						data[pos++] = (byte) ((c & 0x3f) | 0x80);

					} else if (c < 0x200000) {
						data[pos++] = (byte) ((c >> 18 & 0x07) | 0xf0);
						data[pos++] = (byte) ((c >> 12 & 0x3f) | 0x80);
						data[pos++] = (byte) ((c >> 6 & 0x3f) | 0x80);
						data[pos++] = (byte) ((c & 0x3f) | 0x80);
					}
				}
			}
		}
		String retStr = null;
		if (utf8) {
			try {
				// When UTF-8 decoding throws, the trace is printed and null is returned.
				retStr = ByteUtil.decodeUtf8(data, 0, pos);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			retStr = new String(data, 0, pos);
		}
		return retStr;
	}

	/**
	 * @param unescaped
	 * @return protocol: 0-invalid 1-http 2-wtai/tel 3-mailto 4-javascript
	 *         5-https 6-sms 8-file 9-page
	 */
	public static short getSchemeType(String unescaped) {
		if (unescaped == null || unescaped.length() < 3) {
			return 0;
		}

		String url = unescaped.toLowerCase();

		if (url.startsWith("http:") || url.startsWith("hotpre:")
				|| url.startsWith("dttp:")) {
			return 1;
		} else if (url.startsWith("https:")) {
			return 5;
		} else if (url.startsWith("page:")) {
			return 9;
		} else if (url.startsWith("wtai:")) {
			return 2;
		} else if (url.startsWith("mailto:")) {
			return 3;
		} else if (url.startsWith("sms:")) {
			return 6;
		} else if (url.startsWith("javascript:")) {
			return 4;
		} else if (url.startsWith("file:")) {
			return 8;
		} else if (url.startsWith("tel:")) {
			return 2;
		} else {
			return 0;
		}
	}

	/**
	 * Resolves a link against the base URL and escapes its spaces.
	 *
	 * @param hrefUnescaped
	 *            the link as written in the page
	 * @param baseEscaped
	 *            the URL of the page
	 * @return
	 */
	public static String resolveAndEncode(String hrefUnescaped,
			String baseEscaped) {
		if (hrefUnescaped != null)
			hrefUnescaped = hrefUnescaped.trim();

		hrefUnescaped = unescapeAmp(hrefUnescaped, 0);

		short hrefProtocol = getSchemeType(hrefUnescaped);

		hrefUnescaped = resolveRelative(hrefUnescaped, hrefProtocol,
				baseEscaped);

		StringBuffer hrefEscaped = new StringBuffer();
		for (int i = 0; i < hrefUnescaped.length(); i++) {
			if (hrefUnescaped.charAt(i) == ' ') {
				hrefEscaped.append("%20");
			} else {
				hrefEscaped.append(hrefUnescaped.charAt(i));
			}
		}
		return hrefEscaped.toString();
	}

	/**
	 * Resolves a relative link ("/x", "?q", "./x", "../x", "#a") against the
	 * base URL. Links of other protocols are returned unchanged.
	 *
	 * @param hrefUnescaped
	 *            the link to resolve
	 * @param baseEscaped
	 *            the base URL
	 */
	public static String resolveRelative(
			String hrefUnescaped, short hrefProtocol, String baseEscaped) {
		boolean isRelativePath = false;

		switch (hrefProtocol) {
		case 0:
			isRelativePath = true;
			break;
		case 1:
		case 5:
		case 9:
			isRelativePath = false;
			break;
		default:
			return hrefUnescaped;
		}
		try {
			String rawHref = hrefUnescaped;
			if (hrefUnescaped == null || hrefUnescaped.length() <= 0) {
				return addPathSlash(baseEscaped);
			} else {
				hrefUnescaped = hrefUnescaped.trim();
				if (hrefUnescaped.length() <= 0) {
					return addPathSlash(rawHref);
				}
			}

			// absolute links need no base
			if (isRelativePath == false) {
				return addPathSlash(hrefUnescaped);
			}

			if (baseEscaped == null || baseEscaped.length() <= 0) {
				return addPathSlash(rawHref);
			} else {
				baseEscaped = baseEscaped.trim();
				if (baseEscaped.length() <= 0) {
					return addPathSlash(rawHref);
				}
			}

			// drop the query of the base
			int result = baseEscaped.indexOf('?');
			if (result > 0) {
				baseEscaped = baseEscaped.substring(0, result);
			}

			boolean isHttp = false;
			int slashPos;

			// for http(s) URLs the path starts after "http://"
			if (baseEscaped.substring(0, 4).toLowerCase().compareTo("http") == 0) {
				isHttp = true;
				slashPos = baseEscaped.indexOf('/', 8);
			} else {
				slashPos = baseEscaped.indexOf('/', 0);
			}

			if (slashPos <= 0) {
				slashPos = baseEscaped.length();
			}

			int lastSlash = baseEscaped.lastIndexOf('/');
			if (lastSlash < (isHttp ? 8 : 0)) {
				lastSlash = baseEscaped.length();
			}

			boolean isPureAnchor = rawHref.startsWith("#");

			String urlPath = null;

			if (hrefUnescaped.length() > 0 && hrefUnescaped.charAt(0) == '/') {
				// root-relative: keep only scheme and host
				urlPath = baseEscaped.substring(0, slashPos);
			}
			else if (hrefUnescaped.startsWith("?")) {
				hrefUnescaped = baseEscaped + hrefUnescaped;
				return addPathSlash(hrefUnescaped);
			}
			else if (hrefUnescaped.startsWith("./")) {
				urlPath = baseEscaped.substring(0, lastSlash);
				hrefUnescaped = hrefUnescaped.substring(2);
			}
			else {
				// count and strip the leading "../"
				int parentDirCount = -1;
				boolean bParentDirFlag = true;
				while (bParentDirFlag) {
					parentDirCount++;
					bParentDirFlag = hrefUnescaped.startsWith("../");
					if (bParentDirFlag) {
						hrefUnescaped = hrefUnescaped.substring(3);
					}
				}

				// A pure anchor keeps the full base without its query, so "#a" is appended right
				// after the page name.
				if (!isPureAnchor) {
					urlPath = baseEscaped.substring(0, lastSlash);

					// go up one directory per "../", never above the host
					while (parentDirCount-- > 0) {
						int lastRemainSlash = urlPath.lastIndexOf('/');
						if (lastRemainSlash > 0) {
							if (slashPos <= lastRemainSlash) {
								urlPath = urlPath.substring(0, lastRemainSlash);
							}
						}
					}
				}
				else {
					urlPath = baseEscaped;
				}
			}

			if (hrefUnescaped == null || hrefUnescaped.length() == 0) {

				return addPathSlash(urlPath);
			}

			// This adds the missing separator between directory and link; the next case drops a
			// doubled one.
			if (hrefUnescaped.charAt(0) != '/' && urlPath.length() > 0
					&& urlPath.charAt(urlPath.length() - 1) != '/' && !isPureAnchor)
				return addPathSlash(urlPath + '/' + hrefUnescaped);
			if (hrefUnescaped.charAt(0) == '/' && urlPath.length() > 0
					&& urlPath.charAt(urlPath.length() - 1) == '/'
					&& !isPureAnchor)
				return addPathSlash(urlPath
						+ hrefUnescaped.substring(1, hrefUnescaped.length()));
			return addPathSlash(urlPath + hrefUnescaped);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "http://portal.example/";
	}

	/**
	 * Inserts a '/' before the query when the URL has no path.
	 *
	 * @param url
	 * @return
	 */
	public static String addPathSlash(String url) {
		try {
			int pos0question = url.indexOf('?');
			// URLs without a query, or with "/?" already present, are returned unchanged.
			if (pos0question < 0 || url.indexOf("/?") > 0) {
				return url;
			}
			int pos1slash = url.indexOf('/', 8);
			if (pos1slash <= 0) {
				pos1slash = url.length();
			}
			int pos2slash = url.indexOf('/', pos1slash);
			if (pos2slash >= 0) {
				return url;
			}
			StringBuffer sb = new StringBuffer(url);
			sb.insert(pos0question, '/');
			return sb.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return url;
	}

	public static String getHostName(boolean noDomain, String url) {
		int slashSlash = findAuthorityStart(url);
		int slash = findAuthorityEnd(url, slashSlash);
		String result = url.substring(0, slash);
		if (noDomain && slashSlash > 3) {
			// cut off everything up to the ':' or '/' before the "//"
			int i;
			// The scan starts before the ":/" that precedes the "//" and moves back to the
			// previous ':' or '/'.
			for (i = slashSlash - 4; i > 0; --i) {
				char ch = result.charAt(i);
				if (ch == ':') {
					break;
				} else if (ch == '/') {
					break;
				}
			}
			if (i > 0) {
				result = result.substring(i + 1);
			}
		}
		return result;

	}

	/**
	 * Appends "key=value&..." to result, percent-encoding the characters of
	 * the values that are not allowed in a URI.
	 */
	public static void appendQuery(StringBuffer result, char[] chars,
			boolean utf8) {
		if (result == null || chars == null) {
			return;
		}
		StringBuffer key = new StringBuffer();
		StringBuffer val = new StringBuffer();
		// State 0 collects a key up to '='; state 1 collects its value up to '&'.
		int state = 0;
		for (int i = 0; i < chars.length; ++i) {
			switch (state) {
			case 0:
				if (chars[i] == '=') {
					state = 1;
					val = new StringBuffer();
				} else {
					key.append(chars[i]);
				}
				break;
			case 1:
				if (chars[i] == '&') {
					result.append(key).append("=").append(val.toString())
							.append("&");
					state = 0;
					key = new StringBuffer();
					val = new StringBuffer();
				} else {
					char ch = chars[i];
					if (Character.isDigit(ch) || Character.isLowerCase(ch)
							|| Character.isUpperCase(ch) || ch == '-'
							|| ch == '_' || ch == '.' || ch == '!'
							|| ch == '~' || ch == '+' || ch == '$'
							|| ch == '\'' || ch == '(' || ch == ')'
							|| ch == '*' || ch == ',' || ch == ';'
							|| ch == '=' || ch == ':' || ch == '@'
							|| ch == '/' || ch == '?') {
						val.append(chars[i]);
					} else if (chars[i] == '%' && i < chars.length - 2
							&& isHexDigit(chars[i + 1])
							&& isHexDigit(chars[i + 2])) {
						val.append(chars[i]);
						val.append(chars[i + 1]);
						val.append(chars[i + 2]);
						i += 2;
					} else {
						val.append(urlEncode(String.valueOf(chars[i]), true));
					}
				}
				break;

			default:
				break;
			}
		}
		if (state == 1) {
			result.append(key).append("=").append(val.toString());
		} else {
			// A final key with no '=' is appended bare, unless the input ended with '&', whose
			// pair was already written.
			if (chars[chars.length - 1] != '&')
				result.append(key);
		}
	}

	/**
	 * Encodes the query and fragment of the URL with appendQuery.
	 */
	public static String encodeQuery(String url, boolean utf8) {
		if (url == null) {
			return "";
		}
		int pos1 = 0;
		// A '?' at index 0, as the last character or inside the fragment leaves the URL unchanged.
		if (((pos1 = url.indexOf("?")) > 0)
				&& (pos1 != url.length() - 1)
				&& (url.indexOf('#') < 0 || pos1 < url.indexOf('#'))) {
			boolean haveNumberSign = url.lastIndexOf('#') >= 0;
			String endFragment = null;
			String s = null;
			if (haveNumberSign) {
				// Only the last '#' splits off the fragment, and the fragment goes through the
				// same key/value encoding.
				s = url.substring(pos1 + 1, url.lastIndexOf('#'));
				endFragment = url.substring(url.lastIndexOf('#') + 1, url
						.length());
			} else {
				s = url.substring(pos1 + 1, url.length());

			}
			StringBuffer result = new StringBuffer();
			result.append(url.substring(0, pos1 + 1));
			char[] charArray = s.toCharArray();

			appendQuery(result, charArray, true);
			if (endFragment != null && endFragment.length() > 0) {
				result.append('#');
				appendQuery(result, endFragment.toCharArray(), true);
			}
			return result.toString();
		}
		return url;
	}

	public static boolean isHexDigit(char c) {
		return Character.isDigit(c) || (c >= 'A' && c <= 'F')
				|| (c >= 'a' && c <= 'f');
	}

	public static boolean isIpAddress(String url) {
		String host = getFullHost(url);
		String[] partStrs = ByteUtil.split(host, ".");
		if (partStrs.length != 4)
			return false;

		int part = 0;
		for (int i = 0; i < 4; i++) {
			try {
				part = Integer.parseInt(partStrs[i]);
				if (part < 0 || part > 255) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
			if (part == 0 && (i == 0 || i == 3))
				return false;
		}
		return true;
	}

	public static boolean isSecondLevelDomain(String domain) {
		domain = domain.toLowerCase();
		int iDot = domain.indexOf('.', 1);
		if (iDot > 0) {
			if (!(".com.cn".equals(domain) || ".gov.cn".equals(domain) || ".org.cn"
					.equals(domain))) {
				return false;
			}
		}
		return true;
	}

	public static boolean containsString(String[] target, String ele) {
		if (ele == null || ele.length() == 0)
			return false;
		for (int i = 0; i < target.length; i++) {
			if (target[i].equals(ele))
				return true;
		}
		return false;
	}

	public static String getFullHost(String url) {
		String[] hosts = splitUrl(url);
		if (hosts == null || hosts.length <= 1)
			return null;
		else
			return hosts[1];
	}

	public static String getDomain(String url) {
		String[] hosts = splitUrl(url);
		if (hosts == null || hosts.length <= 1)
			return null;
		else
			return hosts[0];
	}

	/*
	 * Splits protocol://host[:port][/path][?query].
	 * @return : String[3] { domain, host, path }
	 */
	public static String[] splitUrl(String url) {
		if (url == null || url.length() <= 0)
			return null;

		String path = null;
		String domains[] = new String[3];
		int start = findAuthorityStart(url);
		int end = findAuthorityEnd(url, start);
		path = "/";
		if (end < url.length()) {
			path = url.substring(end);
			int iQuestionMark = path.indexOf('?');
			// The query is cut first; the fragment is cut only when there is no '?'.
			if (iQuestionMark > 0) {
				path = path.substring(0, iQuestionMark);
			} else {
				int iHornMark = path.indexOf('#');
				if (iHornMark > 0) {
					path = path.substring(0, iHornMark);
				}
			}
		}

		if (end - start <= 0) {
			return null;
		} else {
			String partStrs = null;
			if (end > 0 || end != url.length()) {
				partStrs = url.substring(start, end);
			} else {
				partStrs = url.substring(start);
			}

			// The port is removed before the host is split into labels.
			int iHornMark = partStrs.indexOf(":");
			if (iHornMark > 0) {
				partStrs = partStrs.substring(0, iHornMark);
			}

			String result = partStrs;
			String[] ss = ByteUtil.split(partStrs, ".");
			if (ss.length > 2) {
				StringBuffer domain = new StringBuffer();
				for (int i = 1; i < ss.length; i++) {
					domain.append(".").append(ss[i]);
				}
				if (!isSecondLevelDomain(domain.toString())) {
					result = domain.toString();
				}
			}
			domains[0] = result;
			domains[1] = partStrs;
			domains[2] = path;
		}
		return domains;
	}

	public static int findAuthorityStart(String url) {
		int result = 0;
		int len = url.length();
		// This returns the index just after the last "//" that comes before any single '/' or '?',
		// and 0 when there is none; a URL without a scheme is treated as starting with the host.
		for (int i = 0; i < len; i++) {
			char ch = url.charAt(i);
			if (ch == '/') {
				if (i + 1 < len && url.charAt(i + 1) == '/') {
					result = i + 2;
					i++;
				} else {
					break;
				}
			} else if (ch == '?') {
				break;
			}
		}
		return result;
	}

	/**
	 * Puts scheme (for example "http://") in front of a URL that has none.
	 */
	public static String withScheme(String url, String scheme) {
		if (url == null || url.indexOf("://") >= 0) {
			return url;
		}
		return scheme + url;
	}

	public static String stripPagePrefix(String url) {
		if (url == null || url.length() < 8)
			return url;
		if (url.startsWith("page://")) {
			int pos = url.indexOf("http://");
			if (pos == -1) {
				pos = url.indexOf("https://");
			}
			if (pos != -1) {
				url = url.substring(pos);
			}
		}
		return url;
	}

	public static int findAuthorityEnd(String url, int authorityStart) {
		// The authority ends at the first '/', else at the first '?', else at the end of the
		// string.
		int end = url.indexOf('/', authorityStart);
		if (end < 0) {
			end = url.indexOf('?', authorityStart);
		}
		if (end < 0) {
			end = url.length();
		}
		return end;
	}

	public static boolean isValidUrl(String url) {
		if (url == null || url.length() < 3) {
			return false;
		}

		if (url.equals("http://") || url.equals("http://http://"))
			return false;

		if (url.startsWith("http://")) {
			if (url.length() < 11) {
				return false;
			}
		}

		int fPos = url.indexOf('.');
		if (url.startsWith("http://")) {
			if (fPos < 8) {
				return false;
			}
		} else if (fPos <= 0) {
			return false;
		}

		int len = url.length();

		// the last dot must be followed by at least two characters
		int lastPos = url.lastIndexOf('.');
		// Rejects a URL ending in "." or ".x".
		if (lastPos == len - 1 || lastPos == len - 2) {
			return false;
		}

		return true;
	}
}
