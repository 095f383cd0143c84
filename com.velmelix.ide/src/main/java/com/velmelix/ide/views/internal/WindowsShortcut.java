package com.velmelix.ide.views.internal;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;

/**
 * Reader of a Windows shell link (.lnk) file: the target it points to is the local base path of
 * its link info, followed by the common path suffix.
 */
public class WindowsShortcut {

	private static final int HEADER_SIZE = 0x4C;
	private static final int HAS_LINK_TARGET_ID_LIST = 0x1;
	private static final int HAS_LINK_INFO = 0x2;
	private static final int VOLUME_ID_AND_LOCAL_BASE_PATH = 0x1;

	private final String realFilename;

	public WindowsShortcut(Path file) throws IOException, ParseException {
		ByteBuffer link = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
		try {
			if (link.getInt(0) != HEADER_SIZE)
				throw new ParseException("Not a shell link: " + file, 0);
			int flags = link.getInt(0x14);
			int pos = HEADER_SIZE;
			if ((flags & HAS_LINK_TARGET_ID_LIST) != 0)
				pos += 2 + (link.getShort(pos) & 0xFFFF);
			if ((flags & HAS_LINK_INFO) == 0 || (link.getInt(pos + 8) & VOLUME_ID_AND_LOCAL_BASE_PATH) == 0)
				throw new ParseException("No local target in " + file, pos);
			realFilename = string(link, pos + link.getInt(pos + 16)) + string(link, pos + link.getInt(pos + 24));
		} catch (IndexOutOfBoundsException e) {
			throw new ParseException("Truncated shell link: " + file, link.limit());
		}
	}

	/**
	 * The null-terminated string at offset, in the system code page.
	 */
	private static String string(ByteBuffer link, int offset) {
		int end = offset;
		while (link.get(end) != 0)
			end++;
		return new String(link.array(), offset, end - offset, Charset.defaultCharset());
	}

	public String getRealFilename() {
		return realFilename;
	}
}
