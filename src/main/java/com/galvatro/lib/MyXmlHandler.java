/*
 * Builds one DownFileInfo from the update document as a SAX handler. An update element starts a
 * new record, and text is gathered per element. At each closing tag, a version, url, filesize or
 * message element sets the matching field. After parsing, the caller reads the result with
 * getDownFileInfo, which stays null if no update element appeared.
 */
package com.galvatro.lib;

import android.content.Context;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析更新信息：
 * &lt;update&gt;&lt;version/&gt;&lt;url/&gt;&lt;filesize/&gt;&lt;message/&gt;&lt;/update&gt;
 */
public class MyXmlHandler extends DefaultHandler {

	private Context context;
	private DownFileInfo downFileInfo;
	private final StringBuilder text = new StringBuilder();

	public void setContext(Context context) {
		this.context = context;
	}

	public DownFileInfo getDownFileInfo() {
		return downFileInfo;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		if ("update".equals(qName)) {
			downFileInfo = new DownFileInfo();
		}
		// Cleared at every start tag, so each closing tag sees only the text since the last
		// opening tag. For example, endElement for version in <update><version>1</version> sees
		// "1".
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Elements that close before any update element has started are ignored.
		if (downFileInfo == null) {
			return;
		}
		String value = text.toString().trim();
		if ("version".equals(qName)) {
			downFileInfo.setsVersion(value);
		} else if ("url".equals(qName)) {
			downFileInfo.setsUrl(value);
		} else if ("filesize".equals(qName)) {
			// A non-numeric or out-of-range filesize throws NumberFormatException out of the
			// parse.
			downFileInfo.setiFileSize(Integer.parseInt(value));
		} else if ("message".equals(qName)) {
			downFileInfo.setMessage(value);
		}
	}
}
