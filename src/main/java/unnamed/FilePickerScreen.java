/*
 * A modal panel over the lower part of the canvas lets the user name and place a file for a URL,
 * then save it locally, open it, or pass it to a server-side download. The constructor picks a
 * start folder (stored setting, default path, or the last folder kept in static fields) and
 * derives a file name from the given name and URL. It then sizes the panel by kind and calls
 * layout, which fixes the field and button rectangles and wrapped hint lines used by paint and by
 * pointer hit-testing. Key and pointer events move selectedIndex or scroll, and performAction runs
 * the chosen step. A non-null dialog blocks all input and is drawn on top.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * commandAction receives the OK and back commands of the file-name TextBox opened by
 * performAction.
 */
public final class FilePickerScreen extends BaseScreen implements
		CommandListener,HeaderCallback{

	/**
	 * Last folder used by a DOWNLOAD save; when non-empty it becomes the start folder of the next
	 * DOWNLOAD screen. saveToFile sets it.
	 */
	public static String downloadPath = "";
	/**
	 * Last folder used by the other kinds; when non-empty it becomes their start folder.
	 * performAction and saveToFile set it.
	 */
	private static String browsePath = "";
	private final static int TYPE_IMAGE = 2;
	private final static int TYPE_ART = 3;
	/**
	 * Kinds 5 and 6 are tested as literals: like TYPE_MY they get the short layout with a size
	 * line, and saveToFile reads their bytes from the current image data (5) or the data field
	 * (6).
	 */
	private final static int TYPE_MY = 1;

	private final static int DOWNLOAD = 4;
	/**
	 * Number of key-focusable positions: 6 with the online button, 5 without it, 2 for the short
	 * layout.
	 */
	private int itemCount = 6;

	private static final int MODE_FILE_NAME = 0;
	private static final int MODE_FILE_PATH = 1;
	private static final int MODE_OPEN = 2;
	private static final int MODE_SAVE = 3;
	private static final int MODE_BROWSE = 4;
	/**
	 * Selection indices in drawing order. Without the online button, index 4 stands for the back
	 * button, as paint and performAction both treat it.
	 */
	private static final int MODE_BACK = 5;

	private int selectedIndex = 0;
	/**
	 * Index hit on pointer press, or -1 when the press missed every rectangle; release passes it
	 * to performAction.
	 */
	private int previousIndex;
	private String title = "";
	public byte kind = TYPE_MY;
	private String fileName;

	/**
	 * Set when ByteUtil.getFileType returns 17; it makes MODE_OPEN the default selection and
	 * switches the open button label.
	 */
	private boolean isSpecialType = false;
	/**
	 * Cleared when the URL's host ends with the suffix tested in the constructor; this removes the
	 * online button and its hint.
	 */
	private boolean canOpenOnline = true;

	private String url;
	public long size;
	/**
	 * Cleared by dismiss and by a successful DOWNLOAD save, set through setPending, read through
	 * isPending.
	 */
	private boolean pending = false;

	/**
	 * Static folder prefix joined directly with fileName to form the file URL. After the first
	 * constructor it is never null.
	 */
	private static String basePath;
	private static Command backCommand = new Command(PopupMenu
			.getString(1), Command.BACK, 2);
	private static Command okCommand = new Command(PopupMenu
			.getString(0), Command.OK, 1);

	/**
	 * The field and button rectangles are in unscrolled screen coordinates; hit tests add the
	 * scroll offset to pointer y to compare against them.
	 */
	private Rect nameRect = new Rect();// 文件名的fiedl position
	private Rect pathRect = new Rect();// 路径名的field position

	private Rect  pathButtonRect = new Rect();// 设置路径的按钮position
	private Rect openRect = new Rect();// 下载并打开的按钮position
	private Rect saveRect = new Rect();// 只下载，不打开的按钮position

	private Rect browseRect = new Rect();
	/**
	 * Drawn with string 2 and acting as the back button.
	 */
	private Rect helpRect = new Rect();

    /**
     * While non-null, handleEvent swallows every event and paint draws it above the panel.
     */
    public AlertScreen dialog;
	private boolean dragged = false;
	private int dragStartY;
	private int titleY = 0;
	private int sizeY = 0;
	private int pathY = 0;
	private int listTop = 0;
	/**
	 * Rows that fit between the title row and the bottom bar, one row being font height plus 3
	 * pixels.
	 */
	private int visibleRows;
	private int rowCount;
	/**
	 * Scroll position in whole rows, kept within 0 and rowCount minus visibleRows by the drag
	 * handler.
	 */
	private int scrollOffset;
	/**
	 * Wrapped hint lines as char arrays, built only for kinds 2, 3 and 4.
	 */
	private Vector lines;
	private AppController owner;
	public byte[] data = null;
	public Hashtable headers;
	/**
	 * Entry id passed to owner.serializeEntry when a DOWNLOAD save builds its bytes.
	 */
	public int fileId = -1;

	public FilePickerScreen(byte type, IntPairCallback sink, String name,
							String url , AppController owner) {
		super(AppContext.getInstance());
		kind = type;
		this.owner = owner;
		this.url = url;
		// basePath is static, so the stored setting and default path are read only once; later
		// screens reuse or override it.
		if (basePath == null) {
			char[] chars = RecordDatabase.settings().getChars(524316);
			if (chars != null && chars.length > 0) {
				// A failure creating the String is ignored, leaving basePath null so the default
				// path is tried next.
				try {
					basePath = new String(chars);
				} catch (Exception e) {
				}
			}
			if (basePath == null) {
				basePath = ByteUtil.defaultPath();
			}
			if (basePath == null) {
				basePath = "";
			}
		}
		// A non-empty remembered folder for this kind overrides the stored start folder.
		if(type == DOWNLOAD && !downloadPath.equals("")){
			basePath = downloadPath;
		}else{
			if (!browsePath.equals("")) {
				basePath = browsePath;
			}
		}
		if (url != null) {
			String host = UrlCache.getFullHost(url);
			if (host.endsWith(".files.example")) {
				 canOpenOnline = false;
			}
		}
		// For DOWNLOAD the URL's file name is appended to the given name, e.g. name "page" and URL
		// name "a.jpg" give "page_a.jpg". Other kinds prefer the given name and fall back to the
		// URL's.
		String urlName = ByteUtil.fileNameFromUrl(UrlCache.encodeQuery(url, true));
		if (kind == DOWNLOAD) {
			if (urlName != null && urlName.length() > 0) {
				this.fileName = name + "_" + urlName;
			} else {
				this.fileName = name;
			}
		} else {
			if (name!=null && name.length() > 0) {
				this.fileName = name;
			} else {
				this.fileName = urlName;
			}
			int fileType = ByteUtil.getFileType(this.fileName);

			// 17 是需要安装的文件类型
			if (fileType == 17) {
				this.isSpecialType = true;
			} else {
				this.isSpecialType = false;
			}
		}
		// Kinds other than 1, 5 and 6 get the full button layout. The image and art kinds append a
		// fixed suffix to the title, and DOWNLOAD replaces the title.
		if (type != TYPE_MY && type != 5 && type != 6) {
			title = PopupMenu.getString(218);

			if (type == TYPE_IMAGE) {
				title += "\u0424\u0430\u0439\u043b";
			} else if (type == TYPE_ART) {
				title += "\u041f\u0440\u043e\u0438\u0437\u0432\u0435\u0434\u0435\u043d\u0438\u0435 \u0438\u0441\u043a\u0443\u0441\u0441\u0442\u0432\u0430";
			} else if (type == DOWNLOAD) {
				title = PopupMenu.getString(315);
			}

			if (canOpenOnline) {
				this.itemCount = 6;
			} else {
				this.itemCount = 5;
			}
		} else {
			title = PopupMenu.getString(211);
			this.itemCount = 2;
		}

		bounds = new Rect(display.getClipRect());
		if (type != TYPE_MY && type != 5 && 6 != type) {
			// The button layout takes the full height. For example a height of 320, bar 30, row 20
			// and item height 18 give (320-30-20)/18 = 15 visible rows.
			bounds.height = display.getHeight();
			int itemH = (AppConfig.getFont(AppConfig.FONT_NORMAL).getHeight() + 3);
			this.visibleRows = (this.bounds.height - UiDraw.barHeight - UiDraw.rowHeight)
					/ itemH;
			this.selectedIndex = isSpecialType ? MODE_OPEN
					: MODE_SAVE;
		} else
		{
			// The short layout is five font rows plus 15 pixels of gaps plus the title and bottom
			// bars, e.g. font 16 gives 95 pixels plus both bars.
			int itemH = AppConfig.getFont(AppConfig.FONT_NORMAL).getHeight();
			int h = 5 * itemH + 15;
			bounds.height = h
					+ UiDraw.barHeight + UiDraw.rowHeight;

			visibleRows = 5;
		}

		bounds.x = 0;
		// Anchored to the bottom of the display. layout must run after bounds is final because
		// every rectangle is placed from bounds.y and bounds.width.
		bounds.y = display.getHeight() - bounds.height;

		layout();
	}

	private void layout() {
		Font f = Theme.getActiveFont();
		// Content starts 2 pixels below the title row, and every row advances by font height plus
		// 3.
		int y = bounds.y + 2 + UiDraw.rowHeight;

		this.titleY = y;
		y += f.getHeight() + 3;

		// 文件名
		int left = 3;
		this.nameRect.x = left;
		this.nameRect.width = bounds.width - 9;
		this.nameRect.y = y;
		this.nameRect.height = f.getHeight() + 3;

		y += f.getHeight() + 3;

		this.pathY = y;
		y += f.getHeight() + 3;

		// 路径
		int w = f.stringWidth(PopupMenu.getString(217)) + 6;

		this.pathRect.x = left;
		this.pathRect.width = (bounds.width - 12 - w + 3);
		this.pathRect.y = y;
		this.pathRect.height = f.getHeight() + 3;

		this.pathButtonRect.x = this.pathRect.x + this.pathRect.width;
		this.pathButtonRect.y = y;
		this.pathButtonRect.width = w;
		this.pathButtonRect.height = f.getHeight() + 3;

		y += 3;

		// Kinds 1, 5 and 6 skip the buttons and hints and get only the size line below.
		if (kind != TYPE_MY && kind != 5 && 6 != kind) {
			if (kind == TYPE_IMAGE || kind == TYPE_ART || kind == DOWNLOAD) {
				y += f.getHeight() + 3;
				int rows = 1;
				// For DOWNLOAD no width is set on openRect here, and placeButton treats a zero
				// width as having no previous button, so the save button starts at x 3.
				this.openRect.x = left;
				this.openRect.y = y;

				String openTxt;
				if (kind == DOWNLOAD) {
					openTxt = PopupMenu.getString(417);
				} else {
					openTxt = PopupMenu.getString(218);
					this.openRect.width = f.stringWidth(PopupMenu.getString(8)) + 6;
					this.openRect.height = f.getHeight() + 3;
				}
				this.saveRect.width = f.stringWidth(openTxt) + 6;
				this.saveRect.height = f.getHeight() + 3;

				// Each following button is placed after the previous one. Every wrap adds a row to
				// y and rows so the scroll extent covers the extra button line.
				boolean newLine = placeButton(openRect, saveRect);

				if (canOpenOnline) {
					String txt = PopupMenu.getString(316);

					if (kind == TYPE_IMAGE) {
						txt = PopupMenu.getString(248);
					}
					this.browseRect.width = f.stringWidth(txt) + 6;
					this.browseRect.height = f.getHeight() + 3;
					newLine = placeButton(saveRect, browseRect);

					if (newLine) {
						y += browseRect.height + 3;
						rows++;
					}
				}

				this.helpRect.width = f.stringWidth(PopupMenu.getString(2)) + 6;
				this.helpRect.height = f.getHeight() + 3;
				// The back button follows whichever button is last: the online button when shown,
				// else the save button.
				newLine = placeButton(canOpenOnline ? this.browseRect
						: this.saveRect, helpRect);

				if (newLine) {
					y += helpRect.height + 3;
					rows++;
				}

				// Hint lines start one row below the last button row.
				this.listTop = y + f.getHeight() + 3;

				StringBuffer sb = new StringBuffer();
				String openCmd = isSpecialType ? "\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430"
						: "\u041e\u0442\u043a\u0440\u044b\u0442\u044c";
				sb.append("\u0421\u043e\u0432\u0435\u0442\u044b:");
				// Numbering continues from index so the optional online hint and the two closing
				// hints stay consecutive. Without DOWNLOAD and with the online button they are
				// numbered 3, 4 and 5; for DOWNLOAD they are 2, 3 and 4.
				int index = 3;
				if (kind == DOWNLOAD) {
					sb.append("1.\"").append("\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u043d\u0430 \u043c\u0435\u0441\u0442\u043d\u043e\u043c").append(
									"\" \u041d\u0435\u0442 \u043f\u043e\u0442\u043e\u043a\u043e\u0432\u043e\u0433\u043e \u0432\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0434\u0435\u043d\u0438\u044f, \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0443 \u0432 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435 ").append('\n');
					index = 2;
				} else {
					sb.append("1.\"").append(openCmd)
							.append("\u00bb:\u0422\u0435\u043b\u0435\u0444\u043e\u043d \u043f\u043e\u0441\u0442\u0430\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u0441 \u0431\u0440\u0430\u0443\u0437\u0435\u0440\u043e\u043c \u0434\u043b\u044f \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 ")
							.append(openCmd).append('\n')
							.append("2. \"\u0421\u043a\u0430\u0447\u0430\u0442\u044c\": \u0441 \u043f\u043e\u043c\u043e\u0449\u044c\u044e QQ \u0431\u0440\u0430\u0443\u0437\u0435\u0440\u0430 \u0434\u043b\u044f \u0441\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u044f \u0438 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u044f");
				}

				if (canOpenOnline) {
					if (kind == TYPE_IMAGE) {
						sb.append(index).append("\"Offlie \u0441\u043a\u0430\u0447\u0430\u0442\u044c\": \u043d\u0435\u0442 \u043f\u043e\u0442\u0440\u0435\u0431\u043b\u0435\u043d\u0438\u044f \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u0435\u043c \u0442\u0440\u0430\u0444\u0438\u043a\u0430 \u0434\u043b\u044f \u0444\u0430\u0439\u043b\u0430 \u043f\u0440\u0438 \u0441\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u0438 \u043d\u0430 \u0441\u0435\u0440\u0435\u0433\u043e\u0439 \u0434\u0438\u0441\u043a QQ");
					} else {
						sb.append(index).append("\"\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u043d\u0430 \u0441\u0435\u0442\u0435\u0432\u043e\u0439 \u0434\u0438\u0441\u043a\": \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c \u0431\u0435\u0437 \u043a\u0430\u043a\u043e\u0433\u043e-\u043b\u0438\u0431\u043e \u043f\u043e\u0442\u0440\u0435\u0431\u043b\u0435\u043d\u0438\u044f \u0442\u0440\u0430\u0444\u0438\u043a\u0430 \u043c\u043e\u0436\u0435\u0442 \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0444\u0430\u0439\u043b \u043d\u0430 \u0434\u0438\u0441\u043a QQ \u0441\u0435\u0442\u0438, \u043d\u043e \u0440\u0430\u0437\u043b\u0438\u0447\u0438\u044f \u0432 \u0441\u0435\u0442\u0435\u0432\u043e\u0439 \u0441\u0440\u0435\u0434\u0435, \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0443\u0434\u0430\u043b\u0435\u043d\u043d\u044b\u0439 \u0444\u0430\u0439\u043b \u043c\u043e\u0436\u0435\u0442 \u043e\u0442\u043b\u0438\u0447\u0430\u0442\u044c\u0441\u044f \u043e\u0442 \u0442\u0435\u043a\u0443\u0449\u0435\u0433\u043e \u043e\u0442\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u044f\n");
					}
					index++;
				}

				sb.append(index++).append("\u0427\u0430\u0441\u0442\u044c \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0445 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u043e\u0432 \u0438\u043c\u0435\u044e\u0442 \u043e\u0433\u0440\u0430\u043d\u0438\u0447\u0435\u043d\u0438\u044f: \u0438\u043c\u044f \u0444\u0430\u0439\u043b\u0430 \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u0441\u043e \u0441\u043f\u0435\u0446\u0438\u0430\u043b\u044c\u043d\u044b\u043c \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u043c, \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0434\u043b\u0438\u043d\u043d\u044b\u043c, \u0438\u043c\u044f \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043a\u0438\u0442\u0430\u0439\u0441\u043a\u0438\u0439");

				sb.append(index).append("\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435, \u043f\u0443\u0442\u0438 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u044f \u043d\u0435\u043a\u043e\u0440\u043d\u0435\u0432\u043e\u0439 \u043a\u0430\u0442\u0430\u043b\u043e\u0433");

				// The wrap width leaves a 3-pixel margin on each side.
				this.lines = ByteUtil.wrapText(sb.toString(), f,
						bounds.width - 6, -1);

				// Scroll extent in rows: four fixed rows (name label, name, path label, path), the
				// button rows, and the hint lines.
				rowCount = rows + 4 + lines.size();
			}
			return;
		}

		// The size line sits one row below the path field; the short layout has five rows in all.
		this.sizeY = y + (f.getHeight() + 3);

		rowCount = 5;
	}

	/**
	 * Places subject 15 pixels right of last on the same row, or at x 3 one row below when it
	 * would cross bounds.width - 3, and returns true on a wrap. For example, width 240 with last
	 * at x 3 and width 60 gives nextX 78; a subject 170 wide reaches 248 > 237 and wraps.
	 */
	private boolean placeButton(Rect last, Rect subject) {
		boolean isNewLine = false;
		int nextX = (last.width != 0 ? (last.x + last.width + 15)
				: 3);
		//是否换行
		if (nextX + subject.width > (bounds.width - 3)) {
			// 换行
			subject.x = 3;
			subject.y = last.y + last.height + 3;
			isNewLine = true;
		} else {
			subject.y = last.y;
			subject.x = nextX;
		}
		return isNewLine;
	}

	protected final void paint(Graphics g) {

		g.setColor(Navigator.getSkin().getBackColor());
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

		Font ft = Theme.getActiveFont();

		g.setFont(Theme.getActiveFont());
		UiDraw.drawTitleBar(title, bounds.x , bounds.y,
				bounds.width, UiDraw.alignCenter, g);

		int itemH = AppConfig.getFont(AppConfig.FONT_NORMAL).getHeight();
		// Scroll offset converted from rows to pixels; absY in handleEvent uses the same factor.
		int rowOffset = scrollOffset
				* (itemH + 3);
		Rect clipRect=ByteUtil.getClip(g);
		// Content is clipped between the title row and the bottom bar so scrolled rows never draw
		// over either bar.
		g.clipRect(bounds.x,
				bounds.y + UiDraw.rowHeight,
				bounds.width, bounds.height	-UiDraw.rowHeight-UiDraw.barHeight );

		// After this translate, items are drawn at their layout positions. top and bottom are in
		// the same shifted space, and each item is drawn only when it overlaps that band.
		g.translate(0, -rowOffset);
		// 上下到边界
		int top = rowOffset + bounds.y;
		int bottom = rowOffset + bounds.y
				+ bounds.height - UiDraw.barHeight;

		if (titleY+itemH> top
				&& titleY < bottom) {
			g.setColor(Theme.palette[1]);
			g.drawString(PopupMenu.getString(213), 3, titleY, Graphics.LEFT
					| Graphics.TOP);
		}

		// 文件名
		if (nameRect.y + nameRect.height > top
				&& nameRect.y < bottom) {

			UiDraw.drawTextField(this.fileName, null, ft, 3,
					nameRect.y, nameRect.width, nameRect.height,
					0, false, true, true, false, g);
			if (selectedIndex == MODE_FILE_NAME) {
				UiDraw.drawPanelFrame(3, nameRect.y,
						nameRect.width, nameRect.height, g);
			}
		}

		if (pathY +itemH  > top && pathY < bottom) {
			g.setColor(Theme.palette[1]);
			g.drawString(PopupMenu.getString(216), 3, pathY, Graphics.LEFT | Graphics.TOP);
		}
		// 路径
		if (pathRect.y + pathRect.height > top
				&& pathRect.y < bottom) {
			UiDraw.drawTextField(basePath, null, ft, 3,
					pathRect.y, pathRect.width, pathRect.height,
					0, false, true, true, false, g);
			if (selectedIndex == MODE_FILE_PATH) {
				UiDraw.drawPanelFrame(3, pathRect.y,
						pathRect.width, nameRect.height, g);
			}
		}

		if (pathButtonRect.y + pathButtonRect.height > top
				&& pathButtonRect.y < bottom) {
			UiDraw.drawButton(
					(selectedIndex == MODE_FILE_PATH),
					pathButtonRect.x, pathButtonRect.y,
					pathButtonRect.width,
					pathButtonRect.height, PopupMenu.getString(217),
					g);
		}

        String leftLabel="";
        String rightLabel="";
        if (kind != TYPE_MY && kind != 5 && kind != 6) {
			if (kind == TYPE_IMAGE || kind == TYPE_ART || kind == DOWNLOAD) {
				if (openRect.y + openRect.height > top
						&& openRect.y < bottom) {
					String saveTxt;
					// DOWNLOAD has no open button, and its save button uses string 417.
					if (kind != DOWNLOAD) {
						String openTxt;
						if (isSpecialType) {
							openTxt = PopupMenu.getString(236);
						} else {
							openTxt = PopupMenu.getString(8);
						}
						UiDraw.drawButton((selectedIndex == MODE_OPEN),
								openRect.x, openRect.y, openRect.width, openRect.height,
								openTxt, g);

						saveTxt = PopupMenu.getString(218);
					} else {
						saveTxt = PopupMenu.getString(417);
					}
					UiDraw.drawButton((selectedIndex == MODE_SAVE),
							saveRect.x, saveRect.y, saveRect.width, saveRect.height,
							saveTxt, g);

					// The back button's index is 5 with the online button and 4 without, matching
					// the key order and performAction.
					boolean backSelected;
					if (canOpenOnline) {
						String txt = PopupMenu.getString(316);
						if (kind == TYPE_IMAGE)
							txt = PopupMenu.getString(248);

						UiDraw.drawButton((selectedIndex == MODE_BROWSE),
								browseRect.x, browseRect.y, browseRect.width,
								browseRect.height, txt, g);
						backSelected = selectedIndex == MODE_BACK;
					} else {
						backSelected = selectedIndex == MODE_BROWSE;
					}
					UiDraw.drawButton(backSelected,
							helpRect.x, helpRect.y, helpRect.width, helpRect.height,
							PopupMenu.getString(2), g);
				}
				//操作帮助信息

				g.setColor(0xF11616);
				for (int i = 0; i < lines.size(); i++) {
					char[] line = (char[]) lines.elementAt(i);
					// Each hint line is one row (font height plus 3) below the previous, starting
					// at listTop.
					int y = listTop + i * (itemH + 3);

					if (y + itemH > top
							&& y < bottom) {
						g.drawChars(line, 0, line.length, 3, y, Graphics.LEFT
								| Graphics.TOP);
					}
				}
				rightLabel=PopupMenu.getString(1);
			}
		} else {
			if (sizeY +itemH > top && sizeY < bottom) {
				g.setColor(Theme.palette[1]);
				String sizeTXT;
				// Sizes above 1024 show whole kilobytes by integer division (5000 gives "4K"), 1
				// to 1024 show bytes, and 0 or less shows string 212.
				if (size > 1024) {
					sizeTXT = (size / 1024) + "K";
				} else if (size>0) {
					sizeTXT = size + " B";
				}else {
					sizeTXT =PopupMenu.getString(212);
				}
				g.drawString(PopupMenu.getString(215) + ": " + sizeTXT, 3, sizeY
						, Graphics.LEFT | Graphics.TOP);
			}
            leftLabel=PopupMenu.getString(0);
            rightLabel=PopupMenu.getString(2);
		}

		// The translate is undone before the clip is restored, so the scroll thumb and bars draw
		// in screen coordinates.
		g.translate(0, rowOffset);

		ByteUtil.restoreClip(clipRect,g);
		// The thumb is sized from the pixel offset against the total content height, rowCount rows
		// of font height plus 3.
		UiDraw.drawScrollThumb(rowOffset, rowCount
				* (itemH + 3), bounds.width, bounds.y
				+ UiDraw.rowHeight, bounds.height - UiDraw.rowHeight
				- UiDraw.barHeight, g);

		//提示框
        if(dialog!=null){
        	// The dialog is painted after the panel so it overlays it; the right softkey label
        	// appears only when the dialog's index is ERROR_DISK_FULL.
        	dialog.invalidate(false);
            dialog.paint(display.getClipRect().height-UiDraw.barHeight,g);
			leftLabel=PopupMenu.getString(0);
			if(dialog.getIndex() == AppController.ERROR_DISK_FULL)
				rightLabel = PopupMenu.getString(2);
			else
				rightLabel = "";
        }

		UiDraw.drawBottomBarDefault(bounds, leftLabel, rightLabel, g);
	}

	public final boolean handleEvent(MessageEvent event) {
		if(dialog!=null){
			return true;
		}
		switch (event.getEventType()) {

		case 260:
		case 261:
		case 262: {
			// Pointer y is shifted into layout coordinates by adding the scroll offset in pixels,
			// undoing paint's translate.
			int absY = event.arg2
					+ scrollOffset
					* (AppConfig.getFont(AppConfig.FONT_NORMAL)
							.getHeight() + 3);

			if (260 == event.getEventType()) {

				previousIndex = selectedIndex;
				if (nameRect.contains(event.arg1,
						absY)) {
					selectedIndex = MODE_FILE_NAME;
				}else

					if(pathRect.contains(event.arg1, absY) ||
						pathButtonRect.contains(event.arg1,
							absY)){

						selectedIndex = MODE_FILE_PATH;
				}else
						if (openRect.contains(event.arg1, absY)) {
					selectedIndex = MODE_OPEN;
				} else if (saveRect.contains(event.arg1, absY)) {
					selectedIndex = MODE_SAVE;
				} else if (browseRect.contains(event.arg1, absY)) {
					selectedIndex = MODE_BROWSE;
				} else if (helpRect.contains(event.arg1,
						absY)) {
					selectedIndex = MODE_BACK;
				} else {
					// A press outside every rectangle leaves the selection as it was, and the
					// later release passes -1, which matches no action.
					previousIndex = -1;
				}

				if (previousIndex != -1) {
					previousIndex = selectedIndex;
				}

				dragStartY = event.arg2;
				display.addDirtyRect(bounds.x, bounds.y, bounds.width,
						bounds.height);
				break;
			}

			//拖动
			if (261 == event.getEventType()) {
				int itemH = (AppConfig.getFont(AppConfig.FONT_NORMAL)
						.getHeight() + 3);
				// Movement counts as a drag only after at least one row. Scrolling moves whole
				// rows, up when the finger moves down; for example, with a row of 19, moving from
				// y 200 to 150 scrolls forward (200-150)/19 = 2 rows, then clamps.
				if (Math.abs(event.arg2 - this.dragStartY) >= itemH) {
					dragged = true;
					if (rowCount > visibleRows) {
						int off = (dragStartY - event.arg2) / itemH;
						scrollOffset += off;
						if (scrollOffset + visibleRows > rowCount) {
							scrollOffset = rowCount - visibleRows;
						}
						if (scrollOffset < 0) {
							scrollOffset = 0;
						}
						// The anchor resets only after a scroll, so smaller moves add up until
						// they reach a full row.
						dragStartY = event.arg2;
						display.addDirtyRect(bounds.x, bounds.y, bounds.width,
								bounds.height);
					}
				}
				break;
			}

			// 抬起
			if (262 == event.getEventType()) {
				// A release without a drag acts as a tap on the item found at press time.
				if (!dragged) {
					performAction(previousIndex);
				}
				previousIndex = -1;
				dragged = false;
			}
			break;

		}
		case 257: {
			int keyCode = event.arg1;
			int act = display.getGameAction(keyCode);

			if(display.isSelectKey(keyCode))
				dismiss();
			if(display.isBackKey(keyCode)){
				display.goBack();
				break;
			}
			if (act == Canvas.FIRE) {

				performAction(selectedIndex);
				break;
			}
			// Up and left first scroll the content back; only at the top do they move the
			// selection backward with wrap-around, e.g. 0 goes to itemCount - 1. DOWNLOAD jumps
			// over MODE_OPEN because it has no open button.
			if (act == Canvas.UP || act == Canvas.LEFT) {
				if (scrollOffset > 0) {
					scrollOffset--;
				} else {
					selectedIndex = (selectedIndex + itemCount-1)
							% itemCount;
					if (selectedIndex == MODE_OPEN && kind == DOWNLOAD) {
						selectedIndex--;
					}
				}

				display.addDirtyRect(bounds.x, bounds.y, bounds.width,
						bounds.height);
			} else if (act == Canvas.DOWN || act == Canvas.RIGHT) {
				// On the last item, down first scrolls through the remaining rows, then wraps to
				// the first item with the scroll reset. For DOWNLOAD, moving down from the path
				// goes straight from 1 to 3.
				if (selectedIndex == itemCount-1) {
					if(scrollOffset < (rowCount - this.visibleRows)){
						scrollOffset += 1;
					} else {
						selectedIndex = 0;
						scrollOffset = 0;
					}
				}else {
					if (selectedIndex == MODE_FILE_PATH && kind == DOWNLOAD) {
						selectedIndex++;
					}
					selectedIndex = selectedIndex + 1;
				}
				display.repaintClip();
			}

		}

			break;

		default:
			break;
		}
		return true;
	}

	private void performAction(int index) {
		switch (index) {
		case MODE_FILE_NAME:
			String caption = PopupMenu.getString(213);
			String text = fileName;
			// The TextBox allows 100 characters more than the current name, e.g. 112 for a
			// 12-character name; constraint 0 is TextField.ANY.
			int maxSize = 100 + (text != null ? text.length() : 0);

			TextBox box = new TextBox(caption, text, maxSize, 0);
			box.addCommand(okCommand);
			box.addCommand(backCommand);
			box.setCommandListener(this);
			// The edited text comes back through commandAction.
			display.show(box, true);

			break;
		case MODE_FILE_PATH:
			TextScreen folderBrowser = new TextScreen(display);
			folderBrowser.startFolderPick( this,PopupMenu.getString(383));
			break;
		case MODE_OPEN:
			owner.openUrl(this.url, false);
			dismiss();
			break;
		case MODE_SAVE:
			// isNameInvalid shows its own dialog when the name fails, so nothing else happens
			// here.
			if (!isNameInvalid()) {
				if(kind ==DOWNLOAD ){
					// DOWNLOAD writes the serialized entry straight to a file instead of starting
					// a transfer.
					int result=saveToFile();
					if (result == 0) {
						pending = false;
						display.repaintClip();
						owner.pageStack.showToast(PopupMenu.getString(416), false);
					}else if (dialog == null) {
						// A dialog from the file check already names the cause.
						dialog = new AlertScreen(
								display,
								"\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c, \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0435 \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u044b\u0435 \u043f\u0440\u0438\u0447\u0438\u043d\u044b: \u043f\u0443\u0442\u044c \u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u043e\u0433\u043e \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u044f, \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d\u043e \u043b\u0438 \u0438\u043c\u044f \u0444\u0430\u0439\u043b\u0430 \u0438 \u0438\u043c\u044f \u0444\u0430\u0439\u043b\u0430 \u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u043e \u043b\u0438 \u0437\u0430\u043f\u0438\u0441\u0430\u043d\u043e\n",
								1, AppController.DIALOG_NOTICE, true);
					}
					// Returning here skips the browsePath update at the end, which DOWNLOAD does
					// not use.
					return;
				}else{
					// A URL already known to BrowserPage gets a notice instead of a second
					// download.
					if (BrowserPage.containsUrl(this.url)) {
						dialog = new AlertScreen(display,
								PopupMenu.getString(350), 1, AppController.ERROR_DISK_FULL, true);

					} else {
						startDownload();
					}
				}
			}
			break;
		case MODE_BROWSE:
			if (canOpenOnline) {

				boolean done;
				if (isNameInvalid()) {
					done = false;
				} else {
					if (kind == DOWNLOAD) {
						// DOWNLOAD names gain an .html suffix unless they already end with it in
						// any case.
						if(fileName!=null&&!fileName.toLowerCase().endsWith(".html"))
							fileName+=".html";
					}

					// 通过服务器代理下载：把原始 GET 请求作为 POST 内容发送
					StringBuffer sb = new StringBuffer();
					// Only the Cookie and QCookie entries of the URL's cookies are copied into the
					// request text.
					Hashtable cookies = CookieStore.getInstance().getCookies(url);
					sb.append("GET ").append(url).append(" HTTP/1.1 \r\n");
					sb.append("Host: ").append(UrlCache.getHostName(true, url).substring(7)).append("\r\n");
					sb.append("Connection: keep-alive").append("\r\n");
					sb.append("User-Agent: ").append(AppConfig.getUserAgent()).append("\r\n");
					sb.append("Q-UA: ").append(AppConfig.getQua()).append("\r\n");
					sb.append("Accept: ")
							.append("application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6")
							.append("\r\n");
					Object cookie = cookies.get("Cookie");
					Object qCookie = cookies.get("QCookie");
					if (cookie != null) {
						sb.append("Cookie").append(": ").append(cookie.toString()).append("\r\n");
					}
					if (qCookie != null) {
						sb.append("QCookie").append(": ").append(qCookie.toString()).append("\r\n");
					}
					String referer;
					if (headers != null && (referer = (String) headers.get("Referer")) != null) {
						sb.append("Referer").append(": ").append(referer).append("\r\n");
					}
					// The auth header is added only for hosts AppConfig marks as needing it.
					if (AppConfig.needsAuth(UrlCache.getFullHost(url))) {
						sb.append("Q-AUTH").append(": ").append(AppConfig.authToken).append("\r\n");
					}
					sb.append("qfilename: ").append(UrlCache.urlEncode(fileName, true)).append("\r\n");
					sb.append("doc: download \r\n");

					// The request is created as a GET and then turned into a POST whose body is
					// the raw request text built above.
					HistoryEntry rq = new HistoryEntry(ServerUrls.downloadUrl, null, "", "GET");
					rq.method = "POST";
					rq.contentType = "application/multipart-formdata";
					rq.body = sb.toString().getBytes();
					// The panel closes even when no new page could be added.
					if (owner.addNewPage(false)) {
						owner.pageStack.getSelectedItem().viewer.load(rq);
					}
					done = true;
				}
				if (done) {
					dismiss();
				}

			} else {
				// Without the online button, index 4 is the back button.
				dismiss();
			}
			break;
		case MODE_BACK:
			dismiss();
			break;
		default:
			break;
		}

		// Every action on a non-DOWNLOAD screen records the current folder, so the next such
		// screen starts there.
		if (kind != DOWNLOAD) {
			browsePath = basePath;
		}
	}

	/**
	 * Clears pending and marks the panel area dirty for repaint.
	 */
	public final void dismiss() {
		pending = false;
		display.addDirtyRect(bounds.x, bounds.y, bounds.width,
				bounds.height);
	}

	public final boolean isPending() {
		return this.pending;
	}

	public final void setPending(boolean b) {
		pending = b;
	}

	public final void commandAction(Command c, Displayable d) {
		// OK copies the text as typed, even empty; the name is checked only when an action runs.
		// Both commands return to the previous displayable.
		if (c.equals(okCommand)) {
			String txt = ((TextBox) d).getString();
			fileName = txt;
		}
        display.goBack();

	}

	private void normalizeFileName(){
		// StreamUtils.uniqueFileName takes the name and the folder; any suffix must be added
		// before this call so the returned name keeps it.
		fileName=StreamUtils.uniqueFileName(fileName, basePath);
	}

	/**
	 * 0 成功，-1 失败，-5 到 -9 表示写文件时失败的步骤
	 */
	public final int saveToFile() {
		byte[] data;
		// The bytes come from the current image (kind 5), the data field (kind 6), the serialized
		// entry (DOWNLOAD), or a reload of the URL (others).
		if (kind == 5) {
			data = AppConfig.currentImageData();
		} else if (6==kind) {
			data=this.data;
		}else if(DOWNLOAD==kind){
            byte[]	sdata= owner.serializeEntry(fileId);
			// Free space is checked for the serialized size before the 8-byte header is added; on
			// an error showFileError opens a dialog and the save returns -1.
			if(showFileError(StreamUtils.checkSpaceFor(this.fileName,basePath,sdata.length)))
				return -1;
			// 4 字节标识 + 4 字节长度 + 内容
			byte[] tmp =new byte[4];
			tmp[0]=(byte)0x1;
			tmp[1]=(byte)0x2f;
			tmp[2]=(byte)0xa;
			tmp[3]=(byte)0xfc;
			int dataLen = sdata.length;
			data = new byte[dataLen+8];
			byte[] tmpLen =new byte[4];
			// The length is stored big-endian, e.g. 300 bytes become 00 00 01 2C.
			tmpLen[0]=(byte)(dataLen >> 24);
			tmpLen[1]=(byte) ((dataLen >> 16) & 0xFF);
			tmpLen[2]=(byte) ((dataLen >> 8) & 0xFF);
			tmpLen[3]=(byte) dataLen;

			// Layout is the 4-byte marker, the 4-byte length, then the payload, for dataLen + 8
			// bytes in all.
			System.arraycopy(tmp, 0, data, 0, 4);
			System.arraycopy(tmpLen, 0, data, 4, 4);
			System.arraycopy(sdata, 0, data, 8, sdata.length);
		} else {
			data = Navigator.loadBytes(this.url);
		}
		// Stays -1 when there is no data or opening the connection fails. Each later step sets its
		// own code first, so an exception leaves the failed step: a failing create returns -6.
		int pass = -1;
		if (data != null && data.length > 0) {
			try {
				if (kind==DOWNLOAD && !fileName.endsWith(".rob")) {
					// The .rob suffix is added before normalizeFileName, so the fixed-up name
					// keeps it; a second save attempt does not add it again.
					fileName +=".rob";
				}
				normalizeFileName();
				FileConnection connection = (FileConnection) Connector.open(basePath
						+ this.fileName, Connector.READ_WRITE);
				pass = -5;
				if (connection.exists()) {
					// An existing file is deleted and created again, so the write replaces it
					// rather than adding to it.
					connection.delete();// 删除老文件
				}
				pass = -6;
				connection.create();
				pass = -7;
				DataOutputStream out = connection.openDataOutputStream();
				pass = -8;
				out.write(data);
				pass = -9;
				out.flush();
				out.close();
				connection.close();
				// 0 is set only after the stream and connection are both closed.
				pass = 0;
			} catch (Exception e) {
			}
		}
		// The folder is remembered even when the save failed.
		if(kind==DOWNLOAD){
			downloadPath = basePath;
		}else {
			browsePath = basePath;
		}
		// downloadPath is written to the settings store on every save, whatever the kind.
		RecordDatabase.settings().putChars(524310, downloadPath.toCharArray());
		return pass;
	}

	protected final void onHide() {
	}

	public final void onFileChosen(String name, String path) {
		// Only a folder that differs case-insensitively is stored, persisted and laid out again.
		String newPath = StreamUtils.buildUrl(name, path);
		if (!newPath.equalsIgnoreCase(basePath)) {
			basePath = newPath;
			RecordDatabase.settings().putChars(524316,
					basePath.toCharArray());
			layout();
		}
	}

	public final boolean startDownload() {
		// DOWNLOAD names gain a .txt suffix unless they already end with it in any case; it is
		// added before normalizeFileName so the unique name keeps it.
		if(kind ==DOWNLOAD&& fileName!=null&&!fileName.equals("")){
			if(!fileName.toLowerCase().endsWith(".txt"))
				fileName+=".txt";
		}
		normalizeFileName();
		FileDownloader dl=new FileDownloader();
		dl.remoteName=url;
		dl.rootPath = basePath;
		dl.fileName= this.fileName;
		// The long size is cast to int for the downloader.
		dl.totalBytes=(int)size;
		if(headers!=null){
			dl.contentType=(String)headers.get("Referer");
		}
		// On a space-check error a dialog is shown and nothing is created.
		if (showFileError(StreamUtils.checkSpaceFor(dl.fileName,dl.rootPath,dl.totalBytes))) {
			return false;
		}
		// The file is created first, then the downloader goes to the owner's downloads page and
		// the panel is dismissed.
		StreamUtils.createFile(dl.fileName,dl.rootPath);
		owner.openDownloadsPage(dl);
		dismiss();
		return true;
	}

	/**
	 * Error codes 5, 3, 6 and 4 each open a notice dialog with their own message (code 3's depends
	 * on kind) and return true; any other code returns false so the caller goes on.
	 */
	private boolean showFileError(int error) {
		if(error==5){
			dialog = new AlertScreen(display, PopupMenu.getString(371), 1,
					AppController.DIALOG_NOTICE, true);
			return true;
		}
		else
		if(error==3){
			String msg;
			if(kind==DOWNLOAD)
				 msg=PopupMenu.getString(419);
			else
				msg=PopupMenu.getString(359);
			dialog = new AlertScreen(display,msg, 1, AppController.DIALOG_NOTICE, true);
			return true;
		}
		else
		if(error==6){
			dialog = new AlertScreen(display, PopupMenu.getString(372), 1,
					AppController.DIALOG_NOTICE, true);
			return true;
		}
		else
		if(error==4){
			dialog = new AlertScreen(display, PopupMenu.getString(373), 1,
					AppController.DIALOG_NOTICE, true);
			return true;
		}
		return false;

	}

	/**
	 * Returns true when StreamUtils rejects the name, after opening a dialog: one message for a
	 * non-blank name, another for a null or blank one.
	 */
	private boolean isNameInvalid(){
		boolean nameOK=StreamUtils.isValidFileName(fileName);
		if(!nameOK){
			if(fileName!=null&&!fileName.trim().equals(""))
				dialog=new AlertScreen(display, PopupMenu.getString(364), 1, AppController.DIALOG_NOTICE,true);
			else
				dialog=new AlertScreen(display, PopupMenu.getString(365), 1, AppController.DIALOG_NOTICE,true);
		}

		if(!nameOK) {
			return true;
		}
		return false;
	}
}
