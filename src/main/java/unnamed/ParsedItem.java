/*
 * Takes a snapshot of one page item for outside use. It records the item's position shifted by the
 * view offsets, its size from its bounds, a kind code chosen from the item's style attribute 12
 * (or its type), and a name, link, text or resource bytes. After all branches, names and links are
 * URL-decoded according to the view's setting.
 */
package unnamed;

public final class ParsedItem {

	static ParsedItem parseItem(ViewState view, BaseItem window) {
		ParsedItem content = new ParsedItem();
		if (window != null) {
			Rect itemArea = window.getBounds();
			// An item at x 10 in a view with offsetX -4 is reported at x 6.
			content.x = window.x + view.offsetX;
			content.y = window.y + view.offsetY;
			content.itemWidth = itemArea.width;
			content.itemHeight = itemArea.height;

			int windowStyle = window.getIntAttribute((short) 12);
			switch (windowStyle) {
			case 2:
			case 93: {
				content.kind = 1;
				if (windowStyle == 2) {
					content.name = window
							.getStringAttribute((short) 110);
				} else {
					int groupId = window.getIntAttribute((short) 201);
					// Integer.MIN_VALUE is treated as no group. The loop does not break, so when
					// several groups share the id, the last one wins.
					if (groupId != Integer.MIN_VALUE && view.block.forms != null) {
						for (int i = 0, length = view.block.forms.size(); i < length; i++) {
							NamedGroup group = (NamedGroup) view.block.forms
									.get(i);
							if (groupId == group.groupId) {
								content.name = group.action;
							}
						}
					}
				}

				StringBuffer contentBuffer = new StringBuffer();
				// Text comes from attribute 155 of each child in order, or from the item itself
				// when it has no children.
				if(window.children != null){
					for(int i = 0;i < window.children.length;i++){
						contentBuffer.append(window.children[i].getStringAttribute((short) 155));
					}
				}else{
					contentBuffer.append(window
						.getStringAttribute((short) 155));
				}
				content.content = contentBuffer.toString();
				break;
			}
			case 48:
			case 83: {
				if (window instanceof CheckItem) {
					CheckItem box = (CheckItem) window;
					content.link = box.name;
					content.content = box.text;

					// Checkbox kinds that are not listed leave kind at its default of 0.
					if (box.kind == 6) {
						content.kind = 2;
					} else if (box.kind == 0) {
						// A text field of kind 0 gives kind 6 when the label contains an 'n' in
						// either case, and kind 4 otherwise.
						if (box.label != null
								&& box.label.toLowerCase().indexOf((int) 'n') >= 0) {
							content.kind = 6;
						} else {
							content.kind = 4;
						}
					} else if (box.kind == 12) {
						content.kind = 4;
					} else if (box.kind == 1) {
						content.kind = 5;
					} else if (box.kind == 2) {
						content.kind = 7;
					}
				}
				break;
			}
			default: {
				// Only type 36 fills in fields here. Any other type keeps just the position and
				// size.
				switch (window.type) {
				case 36: {
					content.name = window
							.getStringAttribute((short) 110);
					content.link = window
							.getStringAttribute((short) 148);
					content.data = RequestManager.getInstance().getResourceBytes(window
							.getStringAttribute((short) 148));
					content.kind = 2;
					content.size = Navigator.getResourceSize(content.link);
					break;
				}

				}
				break;
			}
			}
		}
		if (content.name != null) {
			content.name = UrlCache.urlDecode(content.name, view.decodeUrls);
		}
		if (content.link != null) {
			content.link = UrlCache.urlDecode(content.link, view.decodeUrls);
		}
		return content;
	}

	public String name;

	public int x;
	public int y;

	public int itemWidth;

	public int itemHeight;

	public byte kind;

	public byte[] data;

	public String link;

	public long size;

	public String content;

	

}
