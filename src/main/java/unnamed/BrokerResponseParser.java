/*
 * Decodes broker response bytes that may arrive in pieces over several parseResponse calls: a
 * length-prefixed transfer header, then length-prefixed content-info blocks, each followed by its
 * body. The state field picks which decoder runs next. Offset, bytesRead, pending and the current
 * entry's info persist between calls, so an entry cut off mid-buffer resumes on the next call.
 * Bodies of levels 0, 1 and 4 are appended to the caller's request, level 5 bodies become new
 * image requests, and other levels are skipped; what one call produces is gathered in collector
 * and returned.
 */
package unnamed;

import java.util.Vector;

public final class BrokerResponseParser {
    /**
     * Holds what one parseResponse call produces; it is cleared at the start of each call and
     * returned as an array at the end.
     */
    GrowableBuffer collector;
    /**
     * Header length plus the transferId of the decoded TransferResponse; parseResponse stops
     * looping once bytesRead exceeds it.
     */
    int headerSize;
    /**
     * Bytes consumed since the transfer header, counting the header itself; unlike offset it is
     * not reset on each call.
     */
    int bytesRead;
    /**
     * Read position within the merged buffer of the current call.
     */
    int offset;
    /**
     * Set from the first request reaching contentInfoDecoder and replaced only while null, so
     * later body bytes keep going to that same request.
     */
    HttpRequest currentRequest;
    TransferResponse transferResponse;
    BrokerContentInfo headInfo;
    BrokerContentInfo imageInfo;
    BrokerContentInfo otherInfo;
    // 2: transfer header, 3: content info, 4: streamed body, 5: image entry, 6: skipped entry
    byte state;
    /**
     * Parallel name and value lists of the header block parsed most recently by parseHeaders.
     */
    private Vector[] headerLists = new Vector[] {new Vector(1), new Vector(1)};
    /**
     * Unconsumed tail of the previous call's buffer, saved only when keepRemainder was true.
     */
    byte[] pending;
    /**
     * Body bytes of headInfo's entry delivered so far; reaching its size ends that body.
     */
    int chunkRead;
    /**
     * Set-Cookie and Set-QCookie names and values, accumulated across every header block parsed
     * and never cleared here.
     */
    Vector[] cookieValues;

    public BrokerResponseParser() {
        this.collector = new GrowableBuffer();
        // A new parser expects the transfer header first.
        this.state = (byte)2;
    }

    /**
     * Returns null for null or empty input, otherwise the collected results. Exceptions are
     * swallowed, so a failure partway through still returns what was collected before it.
     */
    public final Object[] parseResponse(HttpRequest request, byte[] data, int start, int length, boolean keepRemainder) {
        if(data != null && length > 0) {
            this.collector.clear();

            try {
                boolean done = false;
                byte[] merged;
                // prepend bytes left over from the previous call
                if(data != null && length > 0) {
                    byte[] joined;
                    // Example: 6 pending bytes and a 10-byte slice give a 16-byte buffer with the
                    // old bytes first, so a block split across calls is decoded whole.
                    if(this.pending != null && this.pending.length > 0) {
                        joined = new byte[length + this.pending.length];
                        System.arraycopy(this.pending, 0, joined, 0, this.pending.length);
                        System.arraycopy(data, start, joined, this.pending.length, length);
                        this.pending = null;
                    } else if(start == 0 && length == data.length) {
                        joined = data;
                    } else {
                        joined = new byte[length];
                        System.arraycopy(data, start, joined, 0, length);
                    }

                    merged = joined;
                } else {
                    merged = null;
                }

                byte[] buffer = merged;
                // Offsets are relative to the merged buffer, which starts with the first
                // unconsumed byte.
                this.offset = 0;
                int total = buffer.length;

                // decodeTransferHeader returns true while the header is incomplete, which ends the
                // loop; once it succeeds, state leaves 2 and nothing here sets it back.
                while(this.state != 2 || !(done = this.decodeTransferHeader(buffer))) {
                    if(this.state == 3) {
                        BrokerContentInfo info;
                        // An incomplete content-info block breaks out with offset still at its
                        // start, so the whole block goes into pending and is retried.
                        if((info = this.decodeContentInfo(buffer)) == null) {
                            break;
                        }

                        switch(info.level) {
                            case 0:
                            case 1:
                            case 4:
                                this.transferDecoder(request, info);
                                break;
                            case 5:
                                this.state = (byte)5;
                                this.imageInfo = info;
                                break;
                            default:
                                this.state = (byte)6;
                                this.otherInfo = info;
                                break;
                        }
                    }

                    if(this.state == 4) {
                        done = this.contentInfoDecoder(buffer, request);
                    } else if(this.state == 5) {
                        done = this.imageDecoder(buffer, request);
                    } else if(this.state == 6) {
                        done = this.otherResDecoder(buffer);
                    }

                    // Stops when a decoder needs more bytes or has used up the buffer, when the
                    // buffer is consumed, or once bytesRead passes headerSize.
                    if(done || this.bytesRead > this.headerSize || this.offset >= total) {
                        break;
                    }
                }

                // Without keepRemainder, unconsumed bytes are dropped while state and entry info
                // are kept.
                if(this.offset < total && keepRemainder) {
                    int remaining = buffer.length - this.offset;
                    this.pending = new byte[remaining];
                    System.arraycopy(buffer, this.offset, this.pending, 0, remaining);
                }
            } catch (Exception e) {
                ;
            }

            return this.collector.toObjectArray();
        } else {
            return null;
        }
    }

    /**
     * Reads the 4-byte length at start and returns it only if that many bytes remain from start,
     * else -1; the length includes the prefix itself, since callers copy and skip exactly that
     * many bytes from start. Example: start 10 and length 30 in a 60-byte buffer give 30; in a
     * 35-byte buffer they give -1.
     */
    private static int readLength(byte[] data, int start) {
        try {
            int length = data.length;
            int size;
            return length - start < 4?-1:(length - start < (size = ByteUtil.readInt(data, start))?-1:size);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns true, leaving state at 2, while the header is incomplete or fails to decode; on
     * success it moves to state 3 with offset and bytesRead just past the header.
     */
    private boolean decodeTransferHeader(byte[] data) {
        boolean incomplete = true;

        try {
            int length;
            if((length = readLength(data, 0)) >= 0) {
                WupPacket packet;
                (packet = new WupPacket()).setEncoding("utf-8");
                packet.decode(data);
                this.transferResponse = new TransferResponse();
                this.transferResponse = (TransferResponse)packet.get(this.transferResponse, "BrokerTransferResponse");
                this.headerSize = length + this.transferResponse.transferId;
                this.offset = length;
                this.bytesRead = length;
                this.state = (byte)3;
                incomplete = false;
            }
        } catch (Exception e) {
            ;
        }

        return incomplete;
    }

    /**
     * Returns null without moving offset when the block is incomplete, fails to decode or has a
     * negative size; otherwise it advances offset and bytesRead past the block.
     */
    private BrokerContentInfo decodeContentInfo(byte[] data) {
        try {
            int length;
            if((length = readLength(data, this.offset)) < 0) {
                return null;
            } else {
                byte[] block = new byte[length];
                System.arraycopy(data, this.offset, block, 0, length);
                WupPacket packet;
                (packet = new WupPacket()).setEncoding("UTF-8");
                packet.decode(block);
                BrokerContentInfo info = (BrokerContentInfo)packet.get(new BrokerContentInfo(), "BrokerContentInfo");
                if(info == null || info.size < 0) {
                    return null;
                }

                this.offset += length;
                this.bytesRead += length;
                return info;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Moves to state 4 before the body arrives, so the body bytes of this entry are read by
     * contentInfoDecoder, counting from zero.
     */
    private void transferDecoder(HttpRequest request, BrokerContentInfo info) {
        this.state = (byte)4;
        this.headInfo = info;
        this.chunkRead = 0;
        BrokerContentInfo head = this.headInfo;
        if(head != null) {
            // Fills headerLists from the entry's title and copies its non-cookie headers onto the
            // request, so the URL lookups below can read them.
            this.parseHeaders(head.title, request);
            String url;
            // FileURL takes precedence over CurUrl. Only FileURL also sets the kind.
            if((url = request.getHeader("FileURL")) != null && url.length() > 0) {
                request.kind = 54;
                request.currentUrl = url;
            } else if((url = request.getHeader("CurUrl")) != null && url.length() > 0) {
                request.currentUrl = url;
            }

            Vector names = this.headerLists[0];
            Vector values = this.headerLists[1];
            String need = null;
            String nkey = null;
            String tip = null;

            // Keeps the first non-empty value of each of q-need, q-nkey and q-tip and ignores
            // later duplicates.
            for(int i = 0; i < names.size(); ++i) {
                if("q-need".equals((String)names.elementAt(i)) && need == null && ((String)values.elementAt(i)).length() > 0) {
                    need = (String)values.elementAt(i);
                } else if("q-nkey".equals((String)names.elementAt(i)) && nkey == null && ((String)values.elementAt(i)).length() > 0) {
                    nkey = (String)values.elementAt(i);
                } else if("q-tip".equals((String)names.elementAt(i)) && tip == null && ((String)values.elementAt(i)).length() > 0) {
                    tip = (String)values.elementAt(i);
                }
            }

            // A non-empty q-need adds a kind-58 request carrying the caller's identifiers,
            // collected before any body chunk of this entry; q-nkey and q-tip go on it only when
            // both are present.
            if(need != null) {
                HttpRequest notice;
                (notice = new HttpRequest((byte)58, null, null)).bytesReceived = 0L;
                notice.userData = request.userData;
                notice.requestId = request.requestId;
                notice.serial = request.serial;
                notice.queuePosition = request.queuePosition;
                notice.redirectsEnabled = request.redirectsEnabled;
                notice.currentUrl = request.currentUrl;
                if(nkey != null && tip != null) {
                    notice.putHeader("q-nkey", nkey);
                    notice.putHeader("q-tip", tip);
                }

                this.collector.add(notice);
            }
        }
    }

    /**
     * Passes at most the rest of the entry's body to currentRequest and returns true once the
     * buffer is used up. Example: size 100, chunkRead 80 and 40 bytes left give count 20 and
     * chunkRead 100, so the append is final, state returns to 3, and the other 20 bytes remain for
     * the next content info.
     */
    private boolean contentInfoDecoder(byte[] data, HttpRequest request) {
        int total = data.length;
        BrokerContentInfo info = this.headInfo;
        int size = info.size;
        if(this.currentRequest == null) {
            this.currentRequest = request;
        }

        int count;
        if(total - this.offset + this.chunkRead <= size) {
            count = total - this.offset;
        } else {
            count = size - this.chunkRead;
        }

        this.chunkRead += count;
        boolean more = true;
        if(this.chunkRead == size) {
            more = false;
            this.state = (byte)3;
        }

        this.currentRequest.appendResponse(data, this.offset, count, more);
        this.collector.add(this.currentRequest);
        this.offset += count;
        this.bytesRead += count;
        return total - this.offset <= 0;
    }

    /**
     * Waits, returning true with offset unchanged and state still 5, until the whole image body is
     * in the buffer, so the next call resumes here without rereading its content info. It then
     * builds a kind-52 request for info.url with the caller's identifiers, a Referer, the title
     * headers and a wImgCacheFNV header from info.version. It hands that request all size bytes as
     * one final chunk and returns true only if nothing follows the image.
     */
    private boolean imageDecoder(byte[] data, HttpRequest request) {
        boolean done;
        int total = data.length;
        BrokerContentInfo info = this.imageInfo;
        int size = info.size;
        if(total - this.offset < size) {
            done = true;
        } else {
            boolean finished = total - this.offset <= size;

            HttpRequest imageRequest;
            (imageRequest = new HttpRequest((byte)52, info.url, null)).bytesReceived = size;
            imageRequest.userData = request.userData;
            imageRequest.requestId = request.requestId;
            imageRequest.serial = request.serial;
            imageRequest.queuePosition = request.queuePosition;
            imageRequest.redirectsEnabled = request.redirectsEnabled;
            imageRequest.putHeader("Referer", request.currentUrl);
            this.parseHeaders(info.title, imageRequest);
            imageRequest.putHeader("wImgCacheFNV", String.valueOf(info.version));
            imageRequest.appendResponse(data, this.offset, size, false);
            this.collector.add(imageRequest);
            this.offset += info.size;
            this.bytesRead += info.size;
            this.state = (byte)3;
            this.imageInfo = null;
            done = finished;
        }

        return done;
    }

    /**
     * Skips an entry of any other level the same way: it waits for the whole body, then passes
     * over size bytes and returns to state 3.
     */
    private boolean otherResDecoder(byte[] data) {
        boolean done;
        int total = data.length;
        BrokerContentInfo info = this.otherInfo;
        int size = info.size;
        if(total - this.offset < size) {
            done = true;
        } else {
            boolean finished = total - this.offset <= size;
            this.offset += info.size;
            this.bytesRead += info.size;
            this.state = (byte)3;
            this.otherInfo = null;
            done = finished;
        }

        return done;
    }

    /**
     * Returns 200 for null or blank text, -2 for a status line with fewer than two parts when
     * split on spaces or for any exception, and otherwise the second part as a number, or -1 if it
     * is not an integer. Each later line is split at its first colon, so a line such as
     * Content-Type: text/html gives name Content-Type and value text/html; lines with no colon or
     * a leading colon are ignored.
     */
    private int parseHeaders(String headerText, HttpRequest request) {
        // Blank text or a bad status line leaves the lists empty, not holding the last block.
        this.headerLists = new Vector[] {new Vector(1), new Vector(1)};
        if(headerText == null) {
            return 200;
        } else {
            try {
                String text;
                if((text = headerText.trim()).length() == 0) {
                    return 200;
                }

                int status = -1;
                Vector cookieNames;
                Vector cookieData;
                if(this.cookieValues == null) {
                    this.cookieValues = new Vector[2];
                    cookieNames = new Vector();
                    cookieData = new Vector();
                } else {
                    cookieNames = this.cookieValues[0];
                    cookieData = this.cookieValues[1];
                }

                Vector names = new Vector();
                Vector values = new Vector();
                String[] lines = ByteUtil.split(text, "\r\n");

                for(int i = 0; i < lines.length; ++i) {
                    if(i == 0) {
                        // status line: "<protocol> <code> ..."
                        String[] parts;
                        if((parts = ByteUtil.split(lines[i].toString(), " ")).length < 2) {
                            return -2;
                        }

                        try {
                            status = Integer.parseInt(parts[1].trim());
                        } catch (Exception e) {
                            ;
                        }
                    } else {
                        String line;
                        int colon;
                        if((colon = (line = lines[i].trim()).indexOf(58)) > 0) {
                            String name = line.substring(0, colon).trim();
                            String value = line.substring(colon + 1, line.length()).trim();
                            names.addElement(name);
                            values.addElement(value);
                            // Cookie headers are kept out of the request and added to cookieValues
                            // instead.
                            if(!"Set-Cookie".equals(name) && !"Set-QCookie".equals(name)) {
                                request.putHeader(name, value);
                            } else {
                                cookieNames.addElement(name);
                                cookieData.addElement(value);
                            }
                        }
                    }
                }

                this.headerLists[0] = names;
                this.headerLists[1] = values;
                this.cookieValues[0] = cookieNames;
                this.cookieValues[1] = cookieData;
                return status;
            } catch (Exception e) {
                return -2;
            }
        }
    }
}
