/*
 * Keeps a list of file downloads, capped at 50 by addEntry, shows it in a GroupedList with a
 * per-row popup menu, and fetches one file at a time through HttpCommunicator. The entry list, the
 * displayed list, the icons and the pending run target are static, so every instance shares them,
 * and ensureLoaded must fill entries from the settings record before other code reads it.
 * fetchNext picks a waiting entry, marks it 1 and sends a request. onResponse then appends each
 * matching reply body to that entry's output stream and either asks for the next byte range
 * through startFetch or, once the entry is complete, marks it 3 and calls fetchNext again. A reply
 * counts only when its serial matches activeRequest's, and list changes are written back through
 * saveEntries.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

/**
 * 下载管理,目前是单线下载
 */
public final class BrowserPage extends ImageViewScreen implements ResponseHandler, CommandListener {

    /**
     * Host that opens a finished file's run address and is passed to the recent-address menu shown
     * from the rename box.
     */
    private AppController host2;
    /**
     * Most recent request sent; its serial is what replies are matched against, and abortRequest
     * cancels it.
     */
    private HttpRequest activeRequest=null;//下载时的请求
    /**
     * Entry the current replies are written to; set together with activeRequest whenever a request
     * goes out, except the reissued request in onEvent, which keeps the same entry.
     */
    private FileDownloader requestedEntry=null;//当前下载的文件
    /**
     * Displayed list shared by all instances; attachController, initQueue and a successful rename
     * each replace it with a new GroupedList, and currentState reads its selection.
     */
    private static  GroupedList  downloadQueue=null;//下载列表
    /**
     * Grows by one for each request sent; its decimal string becomes the request serial, e.g. the
     * third request carries serial "3".
     */
    private static int requestCounter=0;
    /**
     * Owner screen whose area gives the first bounds and whose item bounds are recomputed on
     * suspend.
     */
    private ItemListScreen context;
    /**
     * Properties form command that records the entry's address in the recent list and forwards a
     * request.
     */
    private Command actionCommand2=new Command(PopupMenu.getString(375), Command.SCREEN, 1);
    /**
     * Rename box command that opens the recent-address menu when it has items.
     */
    private Command browseCommand=new Command(PopupMenu.getString(18)
            ,Command.SCREEN,1 );
    /**
     * Rename box command that applies the typed name.
     */
    private Command okCommand2=new Command(PopupMenu.getString(0),
            Command.SCREEN,1);
    /**
     * Back command shared by the properties form and the rename box; it only returns to the
     * previous screen.
     */
    private Command cancelCommand=new Command(PopupMenu.getString
            (1),Command.BACK,1);
    /**
     * Entry chosen from the popup or by the back key; finish and retry act on it, not on whatever
     * is selected when they run.
     */
    public FileDownloader activeEntry;//选中的下载文件
    /**
     * All entries, newest at index 0 because addEntry inserts there; null until ensureLoaded runs,
     * and saved under settings key 65558.
     */
    public static Vector entries=null;//下载列表的实例化的类容器
    /**
     * Rename box; commandAction reads the new name from it, so it must be set before okCommand2
     * can arrive.
     */
    private TextBox urlBox;//重命名输入框
    /**
     * Five 16 by 16 status images; null between suspend and resume.
     */
    public static  Image[] icons;//下载状态的图标
    

    /**
     * Copies the owner's area into bounds; the list and entries are not set up until
     * attachController.
     */
    public BrowserPage(AppController host,String cmd,ItemListScreen context){
        super(cmd,host);
        this.host2=host;
        this.context=context;
        bounds=new Rect(context.area);
    }
    
    /**
     * Scrolling and the popup key work only while the controller is not in select mode.
     */
    public final boolean canScroll(){
        if(!controller.selectMode){
            return true;
        }else{
            return false;
        }
        
    }

    /**
     * downloadQueue must already exist, which attachController ensures; the background is painted
     * first so the list draws over it.
     */
    public final void paint(Graphics g) {
      
        g.setColor(Theme.palette[0]);
        g.fillRect(0,0,bounds.width,bounds.height);
        downloadQueue.paint(g);
    }
    
    /**
     * The key code is used as an action id, so a key whose code equals one of the case ids in
     * onValuesChanged runs that action, and 144 opens the popup.
     */
    public final void handleKey(int keyCode){
        onValuesChanged(keyCode, -1);
    }

    /**
     * After the new bounds are handed to the list its layout is recomputed, so rows fit the new
     * size.
     */
    public final void setBounds(int x,int y,int w,int h){
        
        bounds.setBounds(x,y,w,h);
        downloadQueue.setBounds(bounds);
        downloadQueue.refreshLayout();
        
    }
    
    /**
     * Single dispatcher for popup items, dialog results and keys: each id in the switch selects
     * one action on the selected entry, and ids not listed go to the superclass.
     */
    public final void onValuesChanged(int id,int value) {
        switch(id){
            case(144) :{
                // The popup opens only when none is showing, select mode is off, the list has rows
                // and currentState is neither -1 nor -2; -1 also covers no selection. When the
                // guard fails, control falls out of this block into default and the superclass
                // handles 144.
                if((((PageView)controller).popup==null)&&(!controller.selectMode)
                        &&(currentState()!=-2)&&(currentState()!=-1)
                        &&(downloadQueue.getItemCount()>0)){
                    activeEntry=(FileDownloader)downloadQueue.getSelectedItem();
                    PageView page=(PageView)controller;
                    page.popup = new PopupMenu(display);
                    int i=downloadQueue.getSelectedIndex();
                    int status=currentState();
                    // The last ItemEntry argument is 0 or 2 per item, chosen from the selected
                    // entry's state. State 3 gets item 171, state 0 or 1 also gets 171 with
                    // another label, and any other state gets item 181 with 0 for states 2 and 4
                    // and 2 otherwise.
                    int resume=2;
                    if(status==3){
                        page.popup.addItem(new ItemEntry(PopupMenu.getString(8),171
                                ,this,0)) ;
                    }else if((status!=1)&&(status!=0)){
                        if((status==2)||(status==4))
                            resume=0;
                        page.popup.addItem(new ItemEntry(PopupMenu.getString(358),181
                                ,this
                                ,resume)) ;
                    }else{
                        page.popup.addItem(new ItemEntry(PopupMenu.getString(341),171
                                ,this,0)) ;
                    }
                    // For item 172 the flag is reset to 0 for any nonnegative state; a negative
                    // state other than -1 and -2 keeps what the branch above left, e.g. -3 keeps
                    // 2.
                    if(status>=0)
                        resume=0;
                    page.popup.addItem(new ItemEntry(PopupMenu.getString(80),172
                            ,this
                            ,resume)) ;
                    // Item 173 gets flag 0 only for states 3 and 4.
                    int properties=2;
                    if((status==3)||(status==4))
                        properties=0;
                    page.popup.addItem(new ItemEntry(PopupMenu.getString(352)
                            ,173,this
                            ,properties)) ;
                    // Item 189 gets flag 0 only for state 3, the state in which case 189 opens the
                    // file.
                    int run=2;
                    if(status==3)
                        run=0;
                    page.popup.addItem(new ItemEntry(PopupMenu.getString(366)
                            ,189,this
                            ,run)) ;
                    if(page.popup.getItemCount()>0){
                        page.popup.layout();
                        // The popup is right-aligned 20 pixels from the display edge.
                        int popX=display.getWidth()-page.popup.getWidth()-20;
                        // The popup top follows the selected row on screen: header height plus the
                        // rows above it in view. E.g. header 24, row height 20, index 5 and scroll
                        // offset 3 give 24 + 2*20 = 64; the first row is pushed half a row lower.
                        int popY=UiDraw.rowHeight+(i-downloadQueue.getScrollOffset())*downloadQueue.rowHeight;
                        if(i==0){
                            popY+=downloadQueue.rowHeight/2;
                        }
                        // If the popup would cross the bottom bar it is lifted to sit on it: clip
                        // height 320, bar 30, popup 100 and top 250 give 350 > 290, so the top
                        // becomes 190.
                        if((popY +page.popup.getHeight())>(
                                display.getClipRect().height-UiDraw.barHeight)) {
                            popY=display.getClipRect().height-
                                    UiDraw.barHeight-page.popup.getHeight();
                        }
                        page.popup.setPosition(popX,popY);
                        display.repaintClip();
                    }
                    // Returning here keeps the built popup from also reaching the superclass
                    // through default.
                    return;
                }
            }
            default:
                super.onValuesChanged(id, value);
                break;
            case(171) :{
                downloadQueue.requestClose();
                break;
            }
            /**
             * 取消
             */
            case(172) :{
                // Nothing happens without a selected entry. The selected entry is kept in
                // activeEntry, and the confirmation dialog is attached to the current screen only
                // when it is a PageView.
                if((currentState()!=-2)&&(currentState()!=-1)){
                    activeEntry=(FileDownloader)downloadQueue.getSelectedItem();
                    BaseScreen screen=null;
                    if((screen=display.getCurrentScreen() )instanceof PageView){
                        ((PageView)screen).menu =new AlertScreen(display,
                                PopupMenu.getString(355)
                                ,6,AppController.DIALOG_DOWNLOAD_INPUT,true,
                                PopupMenu.getString(403));
                    }
                }
                break;
            }
            case(173) :{
                // Unlike 172 there is no state check here; the dialog is only shown when the
                // current screen is a PageView.
                activeEntry=(FileDownloader)downloadQueue.getSelectedItem();
                BaseScreen screen=null;
                if((screen=display.getCurrentScreen() )instanceof PageView){
                    ((PageView)screen).menu =new AlertScreen(display,
                            PopupMenu.getString(356)
                            ,1
                            ,AppController.ERROR_SECURE,true
                         );
                }
                break;
            }
            /**
             * 属性
             */
            case(174) :{
                // Shows a form built from the selected entry's fields. The downloaded size is
                // capped at the total, e.g. total 1000 and downloaded 1200 shows 1000; the state
                // line has one label for state 3 and another for the rest. Both form commands
                // return to commandAction.
                BrowserPage current=this;
                FileDownloader entry=(FileDownloader)downloadQueue.getSelectedItem();
                
                Form form=new Form(PopupMenu.getString(353));
                StringItem name=new StringItem(PopupMenu.getString(213),entry.fileName);
                StringItem url=new StringItem(PopupMenu.getString(330),entry.remoteName);
                StringItem path=new StringItem(PopupMenu.getString(331),entry.rootPath);
                String tempV=PopupMenu.getString(334);
                if(entry.status ==3)tempV=PopupMenu.getString(333);
                StringItem state=new StringItem(PopupMenu.getString(332),tempV);
                StringItem size=new StringItem(PopupMenu.getString(336),
                        ""+entry.totalBytes+" B");
                StringItem downSize=new StringItem(PopupMenu.getString(335),""
                        +((entry.totalBytes<entry.downloadBytes)?
                           entry.totalBytes:entry.downloadBytes)+" B");
                StringItem mime=new StringItem(PopupMenu.getString(337),
                		PopupMenu.getString(338));
                
                form.append(name);
                form.append(url);
                form.append(path);
                form.append(state);
                form.append(size);
                form.append(downSize);
                form.append(mime);
                
                form.addCommand(current.cancelCommand); 
                form.addCommand(current.actionCommand2);
                form.setCommandListener(current);
                display.show(form );
                
                break;
            }
            /**
             * 重试
             */
            case(181) :{
                // Restarts the selected entry from its saved byte count; see resetCurrent.
                resetCurrent();
                break;
            }
            // Ids 183 to 186 are taken here with no action, so they never reach the superclass.
            case(183) :{
                break;
            }
            case(184) :{
                break;
            }
            case(185) :{
                break;
            }
            case(186) :{
                break;
            }
            /**
             * 重命名
             */
            case(188) :{
                // Opens a text box prefilled with the file name. Its capacity is 100 characters
                // plus the name length, e.g. 105 for a five-character name, or 100 when the name
                // is null; constraint 0 allows any text.
                BrowserPage current=this;
                FileDownloader entry=(FileDownloader)downloadQueue.getSelectedItem();
                int maxSize=100;
                if(entry.fileName!=null)
                    maxSize=100+entry.fileName.length();
                current.urlBox=null;
                current.urlBox=new TextBox(PopupMenu.getString(360),entry.fileName,maxSize,0);
                current.urlBox.addCommand(current.okCommand2);
                current.urlBox.addCommand(current.cancelCommand);
                current.urlBox.addCommand(current.browseCommand);
                current.urlBox.setCommandListener(current);
                display.show(current.urlBox);
                break;
            }
            /**
             * 运行
             */
            case(189) :{
                downloadQueue.getSelectedIndex();
                FileDownloader entry=(FileDownloader)downloadQueue.getSelectedItem();
                
                // Only a complete entry (state 3) is opened: it is parked in currentEntry for
                // buildPayload, then the host opens Config.openFileUrl.
                if(entry.status==3){
                        BrowserPage.currentEntry=entry;
                        String ext=Config.openFileUrl;
                        host2.openLink(1,null,ext);
                }
                break;
            }
            case(191) :{
                display.goBack();
                break;
            }
            case(212) :{
                // Jumps between ends: from the first row to the bottom, from any other row to the
                // top.
                if(downloadQueue.getSelectedIndex()==0)
                    downloadQueue.scrollToBottom();
                else downloadQueue.scrollToTop();
                break;
            }
        }
    }
    
    /**
     * ensureLoaded comes first so entries exists before a fresh list is built; the list keeps the
     * page's y and height but starts at x 0.
     */
    public final void attachController(ItemListScreen parent){
       
        ensureLoaded();
        downloadQueue = new GroupedList(this);
        Rect bounds2=new Rect(0,bounds.y,bounds.width,bounds.height);
        downloadQueue.setBounds(bounds2);
        HttpCommunicator http = HttpCommunicator.getInstance();
        // The same page is attached again each time the downloads tab is reopened; an earlier
        // registration is dropped first so every response is delivered once.
        http.detach(this);
        http.addKeyedListener((byte) 3, this);
        
        // After the superclass attaches, the skin is turned off and the viewer on, the same skin
        // state that resume sets again.
        super.attachController(parent);
        Navigator.getSkin().setEnabled(false);
        super.viewer.setEnabled(true);
        
        
    }
    
    /**
     * Event types 260 and above go to the list, key events (257) pass through back-key, navigation
     * and popup handling, and anything left goes to the superclass.
     */
    public final boolean handleEvent(MessageEvent event) {
        // Event y rebased to the page top, used when the event is forwarded to the list.
        int offsetY=event.arg2-bounds.y;
        if (event.getEventType() >= 260) {
         // Only positions above the list content plus one header row reach the list; the event is
         // consumed either way, so a y past the last row is dropped.
         if(event.arg2<downloadQueue.contentHeight+UiDraw.rowHeight){
             event.arg2=offsetY;
             downloadQueue.onInput(event);
         }
            return true;
        }else{
        boolean handled = false;
        if (event.getEventType() == 257) {

            // The back key opens the cancel dialog (172) when select mode is off and there are
            // rows, or sends 53 to the controller in select mode; with an empty list and select
            // mode off it goes on to normal key handling.
            if (display.isBackKey(event.arg1)){
                // 软键: 控制器不忙时弹出取消确认, 忙时停止
                if((!controller.selectMode)&&(downloadQueue.getItemCount()>0)){
                    onValuesChanged(172,-1);
                    return true;
                }
                if(controller.selectMode){
                    controller.onValuesChanged(53,-1);//停止
                    return true;
                }
            }
            // The key is mapped from arg1, and from arg2 when arg1 gives no match.
            int keyCode=Theme.lookupKeyCode(event.arg1);
            if(keyCode==-1){
                keyCode=Theme.lookupKeyCode(event.arg2);
            }
            switch (keyCode) {
                
                // Keys 2 and 10 are consumed with no action.
                case 2:
                case 10:
                    return true;
                case 20:
                case 23:
                case 25:
                    // On an empty list or with the first row (or none) selected, these keys select
                    // row 0 and put the controller into select mode through stop; otherwise they
                    // fall through.
                    if (downloadQueue.getItemCount() == 0
                            || downloadQueue.getSelectedIndex() <= 0) {
                        downloadQueue.setSelected(0);
                        stop(true);
                        this.refreshDisplay();
                        return true;
                    }
                    // fall through
                case 22:
                    // Reached directly only with 22, since a fall-through from above already has a
                    // row past 0 selected; on the first row or an empty list it acts like the case
                    // above.
                    if (downloadQueue.getItemCount() == 0
                            || downloadQueue.getSelectedIndex() == 0) {
                        downloadQueue.setSelected(0);
                        stop(true);
                        this.refreshDisplay();
                        return true;
                    }
                    // fall through
                case 19:
                case 21:
                    // In select mode these keys go straight to the superclass; otherwise the list
                    // handles them below.
                    if(controller.selectMode){
                        return super.handleEvent(event);
                    }
                    break;
                default:
                    break;
                }
            // Only arg1 is checked here, with no arg2 fallback; 144 opens the popup, every other
            // key goes to the list, and an unhandled key ends at the superclass.
            if(Theme.lookupKeyCode(event.arg1)==144){
                if ((((PageView)controller).popup == null) && canScroll()) {
                    onValuesChanged(144, -1);
                    handled = true;
                }
            }else{
                handled = downloadQueue.handleKeyEvent(event);
            }
            }
        if (handled) {
            return true;
        }

        return super.handleEvent(event);
      }
    }

    public final void refreshDisplay() {
        // Repaints only while this page is the controller's selected item, so replies arriving
        // while another page is shown do not redraw it.
        if (controller.getSelectedItem() == this) {
            super.refreshDisplay();
        }
    }
    
	public final void addEntry(FileDownloader entry) {
        //防超过50
        if(entries.size()==50){
            // With exactly 50 entries the last one, the oldest since new entries go to the front,
            // is dropped before the insert, keeping the count at 50.
            entries.removeElementAt(entries.size()-1);
        }
        // 加到第一个
        entries.insertElementAt(entry,0);
        // The list is saved, rebuilt with the first group open and the new row selected. fetchNext
        // starts a download only when none is in state 1, and it picks the oldest waiting entry,
        // which is the new one only if no other is waiting.
        saveEntries();
        GroupedList.firstGroupOpen=true;
        downloadQueue.rebuildItems(entries);
        downloadQueue.setSelected(0);
        fetchNext();
    }
	/**
	 * True at 50 or more; canAdd also accepts a full list when its oldest entry is in none of
	 * states 0, 1 or 2.
	 */
	public static boolean isFull(){
	    if(entries.size()>=50)return true;
	    else return false;
	}
	
    /**
     * Requests the next piece of a partly fetched entry and does nothing once the entry reports
     * complete. Unlike fetchNext it does not change the status, open the stream or add a
     * Content-Length header, and files of 307200 bytes or less get no range header.
     */
    private void startFetch(FileDownloader entry){
    	if(!entry.isComplete()){
            HttpRequest request = new HttpRequest(56, entry.remoteName, null);
            if(entry.totalBytes >307200 ){//文件较大时分段请求
	            String range;
	            // The window starts at the byte count and ends 307200 further on, or at the total
	            // when that is nearer. E.g. total 1000000 and 614400 downloaded give
	            // bytes=614400-921600; with 921600 downloaded the header is bytes=921600-1000000.
	            // An HTTP range end is inclusive.
	            if(entry.downloadBytes+307200< entry.totalBytes)
	                range="bytes="+entry.downloadBytes+"-"+(entry.downloadBytes+307200);
	            else 
	                range="bytes="+entry.downloadBytes+"-"+entry.totalBytes;
	            request.putHeader("range",range);// 断点续传部分
            }
            
            request.method = entry.httpMethod;
            request.useCache = true;
            request.queuePosition = 1;
            requestCounter++;
            // serial is reused as a per-request sequence number. Responses whose number differs
            // from activeRequest's belong to a superseded request and are ignored.
            request.serial=requestCounter+"";
            
            request.putHeader("Accept", "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
            // A non-blank contentType is sent as the Referer header.
            if (!((entry.contentType == null) || entry.contentType
                    .trim().equals(""))) {
                request.putHeader("Referer", entry.contentType);
                
            }
            
            // activeRequest and requestedEntry are set before sending, so a reply is matched to
            // this serial and written to this entry.
            activeRequest=request;
            requestedEntry=entry;
            HttpCommunicator.getInstance().fetchText(request);
    	}
    	
    }
    
    /**
     * Starts the oldest waiting entry (state 0) only when no entry is in state 1, which keeps
     * downloads to one at a time; the list is saved whether or not anything started.
     */
    public final void fetchNext() {
        FileDownloader entry = null;
        if (findByState(1) == null && (entry = findByState(0)) != null) {
                // The chosen entry is marked 1 first; if another entry was fetched last, its
                // stream is closed.
                entry.status = 1;
                if ((requestedEntry != entry) && (requestedEntry != null)) {
                    requestedEntry.close();
                }
                HttpRequest request = new HttpRequest(56, entry.remoteName,
                        null);
                
                // Ranges are sent only while the entry is enabled, which onEvent clears. Large
                // files get a 307200-byte window as in startFetch; a smaller file with bytes
                // already saved asks for the rest, e.g. bytes=5000-.
                if(entry.enabled){
                if (entry.totalBytes > 307200) {
                    // 断点续传部分
                    String range;
                    if(entry.downloadBytes+307200< entry.totalBytes)
                        range="bytes="+entry.downloadBytes+"-"+(entry.downloadBytes+307200);
                    else 
                        range="bytes="+entry.downloadBytes+"-"+entry.totalBytes;
                    request.putHeader("range",range); 
                } else if (entry.downloadBytes > 0) {
                    request.putHeader("range", "bytes="+entry.downloadBytes+"-");// 断点续传部分
                }}
                request.method = entry.httpMethod;
                request.useCache = true;
                request.queuePosition = 1;
                requestCounter++;
                request.serial=requestCounter+"";
                request.putHeader("Content-Length","0");
                request.putHeader("Accept", "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6"); 
                if (!((entry.contentType == null) || entry.contentType.trim()
                        .equals(""))) {
                    request.putHeader("Referer", entry.contentType);
                    
                }
                activeRequest = request;
                requestedEntry = entry;
                // A chunkSize of 0 opens the output stream anew, any other value resumes it; the
                // stream must be ready before onResponse writes replies.
                if (entry.chunkSize == 0)
                    entry.open();
                else
                    entry.resume();
                   
                HttpCommunicator.getInstance().fetchText(request);
        }
        saveEntries();
    }
    
    /**
     * Scans from the end, so the oldest matching entry wins. States -1 and -2 are skipped, so
     * asking for either returns null.
     */
    private static FileDownloader findByState(int status) {
        for (int i = entries.size() - 1; i >= 0; --i) {
            FileDownloader entry = (FileDownloader) entries.elementAt(i);
            if (entry.status != -1
                    && entry.status != -2
                    && entry.status == status) {
                return entry;
            }
        }
        return null;
    }
    
    /**
     * With b true the active entry's download is stopped (state 1 becomes 2 and the request is
     * aborted), its stream closed unless complete, and its file deleted; in both cases the
     * selected row is removed and the list saved.
     */
    public final void finish(boolean  b) {
        if(b){
            if(activeEntry.status == 1){
                activeEntry.status=2;
                this.abortRequest();//中止request
            }
            if(activeEntry.status != 3){
                activeEntry.close();
            }
            StreamUtils.deleteFile(activeEntry.fileName,activeEntry.rootPath);
          
        }
        // Whether the removed row was last is read before removal, so the selection can move to
        // the new last row instead of past the end.
        boolean isLast= downloadQueue.isLastSelected();
        downloadQueue.removeSelected();
        saveEntries();
        if(isLast)
        downloadQueue.setSelected(downloadQueue.getItemCount()-1);
        // Removing a running entry frees the slot, so the next waiting one may start; the list is
        // then rebuilt keeping the current selection index.
        if(findByState(1)==null){
        	this.fetchNext();
        }
        initQueue(2,downloadQueue.getSelectedIndex());
        this.refreshDisplay();
    }
    
    private void stop(boolean b) {
        {
            // Puts the controller into select mode with display mode 3, which turns off canScroll
            // and the popup.
            this.controller.selectMode=true;
            this.controller.setDisplayMode(3);
        }
    }
    
    public static int currentState(){
        // Returns -1 when nothing is selected, the same value as an entry in state -1, otherwise
        // the selected entry's status.
        if(downloadQueue.getSelectedItem() ==null){
            return -1;
        }
        return ((FileDownloader)downloadQueue.getSelectedItem()).status;
    }
    
    /**
     * 重试
     */
    public final void retry(){
        // For a complete (3) or failed (4) entry the file is deleted and the byte count reset, so
        // it downloads from the start; other states keep their bytes. It then waits in state 0,
        // fetchNext starts it if nothing else is running, and the list is rebuilt with row 0
        // selected.
        FileDownloader currentEntry=activeEntry;
        if(currentEntry.status == 3||currentEntry.status == 4){
            StreamUtils.deleteFile(currentEntry.fileName,currentEntry.rootPath);
            currentEntry.downloadBytes=0;
        }
        currentEntry.status=0;
        fetchNext();
        initQueue(1, 0);
    }
    
    public final void abortRequest() {
        if (activeRequest != null) {
            activeRequest.abort();
        }
    }
    
    /**
     * The icons are dropped when suspended and reloaded by resume. Every element is nulled so the
     * images can be released.
     */
    public final void suspend() {
        if (icons != null) {
            for (int i = 0; i < icons.length; i++) {
                icons[i]=null;
            }
            icons = null;
        }
        // The owner recomputes its item bounds after this page is suspended.
        context.updateItemBounds();
    }
    
    public final void resume() {
        // loadIcons reloads only if suspend cleared the icons; the skin is turned off again as in
        // attachController.
        loadIcons();
        Navigator.getSkin().setEnabled(false);
    }
    
    public final void resetCurrent(){
        // Unlike retry, the file and byte count are kept, so the download resumes from where it
        // stopped. Nothing happens without a selection, and the entry starts now only if no other
        // entry is in state 1.
        FileDownloader  currentEntry=((FileDownloader) downloadQueue.getSelectedItem());
        if(currentEntry!=null){
            currentEntry.status=0;
            fetchNext();
        }
    }
    
    public static boolean canAdd() {
        // Below 50 entries adding is allowed. At 50 or more it depends on the oldest entry, the
        // one addEntry would drop: adding is refused while that entry is in state 0, 1 or 2.
        if(entries.size()<50) return true;
        FileDownloader lastone=(FileDownloader)entries.lastElement();
        if(( lastone.status==2)||
                (lastone.status==1)
                ||(lastone.status==0)) return false;
        return true;
    }
    
    public final void commandAction(Command cmd, Displayable displayable) {
        // Rename: an unchanged name after trimming just returns, an invalid name shows one alert
        // when blank and another otherwise, and a valid name renames the file in rootPath and then
        // the entry.
        if(cmd.equals(okCommand2)){
            int i;
            boolean b=true;
            FileDownloader entry=(FileDownloader)downloadQueue.getSelectedItem();
            String newName=urlBox.getString();
            // 名字未变
            if(newName.trim().equals(entry.fileName)){
                display.goBack();
                return ;
            }
            //重命名
            b=StreamUtils.isValidFileName(newName.trim());
            if(!b){//不能重命名
                if(newName.trim().equals("")){//空的
                    ((PageView)controller).menu = new AlertScreen(display, PopupMenu
                        .getString(365), 1, 
                        AppController.ERROR_NO_NETWORK,true
                       );        
                }else{
                    ((PageView)controller).menu = new AlertScreen(display, PopupMenu
                        .getString(364), 1, 
                                AppController.ERROR_NO_NETWORK,true
                       );
                }
                display.goBack();
                return ;
            }
            // The file on storage is renamed first; the entry changes only if that succeeded,
            // otherwise a failure alert is shown and the entry keeps its old name.
            b=StreamUtils.renameFile(entry.fileName,entry.rootPath,urlBox.getString().trim());
            if(b){
                for(i=0;i<entries.size();i++){
                    FileDownloader tempEntry=(FileDownloader)entries.elementAt(i);
                    // Only the selected entry is renamed, even when another has the same file
                    // name. Its description is cleared and the list is rebuilt so the new name
                    // shows.
                    if(tempEntry==entry){
                        tempEntry.fileName=urlBox.getString().trim();
                        tempEntry.description="";
                        entries.setElementAt(tempEntry,i);
                        break;
                    }
                    
                }
                // After saving, a new list is built with the second group open and its top one
                // header row down.
                saveEntries();
                GroupedList.secondGroupOpen=true;
                downloadQueue=new GroupedList(this);
                Rect rect=new Rect(0,UiDraw.rowHeight,bounds.width,bounds.height);
                downloadQueue.setBounds(rect);
                downloadQueue.requestRepaint();
            }else{
                ((PageView)controller).menu = new AlertScreen(display, PopupMenu
                        .getString(384), 1, 
                                AppController.ERROR_NO_NETWORK,true
                       );
            }
            display.goBack();
            return ;
        }else if(cmd.equals(cancelCommand)){
            display.goBack();
        }else if(cmd.equals(actionCommand2)){
            //进行导航
            FileDownloader entry=(FileDownloader)downloadQueue.getSelectedItem();
            // The properties form's command records the entry address in the recent-address menu
            // before forwarding a request and returning.
            RecentItemsMenu.getInstance().addItem(entry.remoteName);
            forwardRequest(PopupMenu.getString(268),false);
            display.goBack();
        }else if(cmd.equals(browseCommand)){
            // Browsing needs saved addresses; with none the command does nothing and the rename
            // box stays.
            if (RecentItemsMenu.getInstance().hasItems()) {
                RecentItemsMenu.getInstance().show(urlBox,host2);
            }
             
        }
    }
    public static GroupedList getQueue(){
       return downloadQueue;  
        
    }
    /**
     * Pending file to open, set by case 189 and cleared by buildPayload, so each value is used
     * once.
     */
    public static FileDownloader currentEntry;

    /**
     * Builds a form body naming the file's full path, rootPath followed by fileName, as
     * qfilepath=<encoded path>, or null when no file is pending. The bytes use the platform's
     * default encoding.
     */
    public static byte[] buildPayload() {
        if(currentEntry==null) return null;
        StringBuffer buffer = new StringBuffer();
        String path=currentEntry.rootPath+currentEntry.fileName;
        buffer.append("qfilepath=") 
        .append(UrlCache.urlEncode(path, true));
        byte[] buff = buffer.toString().getBytes();
        // Cleared so a second call returns null until another file is chosen.
        currentEntry=null;
        return buff;
    }

    /**
     * Replaces the list with a new one placed one header row down. Flags 0 and 1 select row 0,
     * flag 2 selects crtInex, and any other flag also selects 0.
     */
    private void initQueue(int flag,int crtInex){
        downloadQueue = new GroupedList(this);
        Rect rect=new Rect(0,UiDraw.rowHeight,bounds.width,bounds.height);
        downloadQueue.setBounds(rect);
        int selectedIndex2=0;
        if(flag==0){
            selectedIndex2=0;
        }else if(flag==1){
            selectedIndex2=0;
        }else if(flag==2){
            selectedIndex2=crtInex;    
        }
        downloadQueue.setSelected(selectedIndex2);
        downloadQueue.requestRepaint();
    }

    
    
    /**
     * Called for each reply to a download request. An empty body may resend the range; a body for
     * the active serial is appended to requestedEntry, the total size is learned from headers, and
     * the entry is then completed, failed, or asked for its next range. Any exception ends
     * processing silently.
     */
    public final void onResponse(HttpRequest request) {
        try{
            request.readResponse();
            byte[] body;
            if(((body=request.responseBody)==null)||
                    (body.length==0)){
                // An empty, unfinished reply for an entry not in state 2, 3 or 4 resends the
                // current range, but only when it belongs to the active request.
                if((!request.finished)&&(requestedEntry.status != 3)
                        &&(requestedEntry.status != 2)
                        &&(requestedEntry.status != 4)){
                    if(request.serial==activeRequest.serial){
                        //需要重新开始
                        startFetch(requestedEntry);
                        return;
                    }
                }
                return;
            }
            
            if (activeRequest != null) {
                // 是当前活动连接
                if ((activeRequest.serial.equals(request.serial)) && (requestedEntry != null)) {
                    // The size is taken from Content-Length only when none is known; a missing or
                    // bad header leaves 0.
                    if(requestedEntry.totalBytes==0){
                        String content_length=activeRequest.getHeader("Content-Length");
                        try {
                            requestedEntry.totalBytes =Integer.
                                    parseInt(content_length);
                        } catch(Exception e){
                        
                        }
                    }
                    // 获得content-range 字段
                    String activeLen=activeRequest.getHeader("Content-Length");
                    String comLen=request.getHeader("Content-Range");
                    
                    // On an entry with chunkSize 0 and a non-blank Content-Length, the total after
                    // the slash in Content-Range wins over Content-Length. E.g. Content-Range
                    // bytes 0-307200/1000000 gives 1000000; without Content-Range the
                    // Content-Length value is used.
                    if ((activeLen != null) && !(activeLen.trim().equals(""))
                            && (requestedEntry.chunkSize == 0)) {
                        String clength=activeLen;
                        int index2=0;
                        if((comLen!=null)&&(index2=comLen.indexOf("/"))>0)
                             clength=comLen.substring(index2+1);
                        try {
                            requestedEntry.totalBytes = Integer.
                                    parseInt(clength);
                        } catch(Exception e){
                            
                        }
                    }
                    // 写入收到的数据
                    if((body.length>0)&&(requestedEntry.status == 1)){
                        // Data is written only while the entry is in state 1, and the byte count
                        // grows only after a successful write; a missing stream or a write error
                        // marks the entry 4.
                        FileDownloader entry=requestedEntry;
                        try {
                            if (entry.outputStream == null) {
                                throw new IOException("dos == null,can't write");
                            }
                            entry.outputStream.write(body, 0, body.length);
                            entry.downloadBytes += body.length;
                        } catch (Exception e) {
                            entry.status = 4;
                        }
                        refreshDisplay();
                    }
                    // A completed file is closed, marked 3, and the next waiting entry starts. The
                    // list is then rebuilt with the first row selected. fetchNext moves
                    // requestedEntry on, so the checks below keep to the entry this reply is for.
                    FileDownloader replied=requestedEntry;
                    if(replied.isComplete()){
                        replied.close();
                        replied.status=3;
                        installSkin(replied);
                        fetchNext();
                        initQueue(0,0);
                    }
                    // A failed entry is closed, its request aborted, and the next waiting entry
                    // started.
                    if(replied.status==4){
                        replied.close();
                        activeRequest.abort();
                        fetchNext();
                    }
                    // 没有长度信息时以已下载大小为准
                    if((!request.finished)&&(replied.totalBytes==0)){
                        // The entry is closed and marked 3 with its size set to the bytes written,
                        // e.g. 4096 downloaded gives a total of 4096.
                        replied.close();
                        replied.totalBytes=replied.downloadBytes;
                        replied.status=3;
                        fetchNext();
                        initQueue(0,0);
                    }
                    // Any other unfinished reply for an entry not in state 2, 3 or 4 asks for the
                    // next window through startFetch; a finished reply ends the loop here.
                    if((!request.finished)&&(replied.status != 3)
                            &&(replied.status != 2)
                            &&(replied.status != 4)){
                        startFetch(replied);
                    }
                }
            }
        }catch(Exception e){
            
        }
    }
        
    
    
    /** A finished skin from the catalogue (its address names its id) is stored as a theme and shown. */
    private static void installSkin(FileDownloader entry) {
        // The skin id comes from the address; the file is stored only when the id is positive, the
        // address host matches the skin catalogue host and the slot is available.
        int skinId = Theme.parseIdParam(entry.remoteName);
        if (skinId <= 0 || !UrlCache.getFullHost(Config.skinUrl).equals(UrlCache.getFullHost(entry.remoteName))
                || !Theme.isSlotAvailable(skinId)) {
            return;
        }
        try {
            // The whole file is read into a buffer of downloadBytes length; a shorter file makes
            // readFully throw, and any IOException leaves the theme unchanged.
            byte[] skin = new byte[entry.downloadBytes];
            DataInputStream in = Connector.openDataInputStream(entry.rootPath + entry.fileName);
            in.readFully(skin);
            in.close();
            Theme.storeSlot(skin, skinId);
        } catch (IOException e) {
        }
    }

    /**
     * Network error path: an incomplete entry is resent up to three times through startFetch,
     * counted in retryCount, then marked 4, closed, and followed by the next waiting entry. When
     * downloaded equals total nothing happens.
     */
    public final void onEventText(int errorCode, HttpRequest request, String msg) {
        
        if (requestedEntry.downloadBytes != requestedEntry.totalBytes) {
            if(requestedEntry.retryCount<3){
                requestedEntry.retryCount++;
                startFetch(requestedEntry);
                return;
            }
            requestedEntry.status =4;
            requestedEntry.close();
            fetchNext();
            this.refreshDisplay();
        }
        
    }
    
    public final void onEvent(int cmd, HttpRequest request, Vector headerset) {
        // Only event 6009 is handled: the entry is switched off for ranges, and the request is
        // sent again under a new serial without the range header, so replies to the old serial are
        // ignored. requestedEntry stays the same.
        if(cmd==6009){
            HttpRequest  request2=null;
            requestedEntry.enabled=false;
            request2 = new HttpRequest(56, requestedEntry.remoteName,
                    null);
            // The reply's header table itself, without range, becomes the new request's headers.
            Hashtable headers=request.headers;
            headers.remove("range");
            if(headers==null)request2.headers.clear();
            else request2.headers=headers;
            
            request2.method = requestedEntry.httpMethod;
            request2.useCache = true;
            request2.queuePosition = 1;
            requestCounter++;
            request2.serial=requestCounter+"";
            request2.putHeader("Accept", "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
            activeRequest = request2;
            HttpCommunicator.getInstance().fetchText(request2);
            
        }
    }
    
    /**
     * Record layout: an int count, then per entry an int length and a body holding fileName,
     * remoteName, downloadBytes, totalBytes, status, chunkSize and rootPath, each string as an int
     * length followed by its bytes. E.g. a one-entry record is 4 + 4 + entryLen bytes.
     */
    private static void loadEntries(byte[] bytes){
        //读到容器BrowserPage.entries
        int fileCount=0;
        int curPos=0;FileDownloader entry=null;
        
        fileCount=ByteUtil.readInt(bytes,curPos);
        curPos+=4;
        for(int i=0;i<fileCount;i++){
            entry=new FileDownloader();
            int entryLen=ByteUtil.readInt(bytes,curPos);
            curPos+=4;
            {
                int fieldPos=curPos;
                int n=ByteUtil.readInt(bytes,fieldPos);//文件名
                fieldPos+=4;
                entry.fileName=FileDownloader.readString(fieldPos,n,bytes);
                fieldPos+=n;
                n=ByteUtil.readInt(bytes,fieldPos);//url名
                fieldPos+=4;
                entry.remoteName=FileDownloader.readString(fieldPos,n,bytes);
                fieldPos+=n;
                //down Bytes
                entry.downloadBytes=ByteUtil.readInt(bytes,fieldPos);
                fieldPos+=4;
                //totaly size
                entry.totalBytes=ByteUtil.readInt(bytes,fieldPos);
                fieldPos+=4;
                entry.status=ByteUtil.readInt(bytes,fieldPos);
                fieldPos+=4;
                entry.chunkSize=ByteUtil.readInt(bytes,fieldPos);
                fieldPos+=4;
                n=ByteUtil.readInt(bytes,fieldPos); 
                fieldPos+=4;
                entry.rootPath=FileDownloader.readString(fieldPos,n,bytes);
            }
            // The next entry is found from entryLen rather than from fieldPos, so extra bytes at
            // the end of a body are skipped.
            curPos+=entryLen;
            // Loaded entries are appended in stored order, which keeps the newest first.
            entries.addElement(entry);
        }
        
    }
    
    /**
     * Writes entries in the layout loadEntries reads, to settings key 65558. Because states 0 and
     * 1 are stored as 2 and fetchNext starts only state 0, reloaded entries wait until retried or
     * resumed. Any exception is swallowed.
     */
    public static void saveEntries() {
        try{
            if(entries==null) return;
            GrowableBuffer outerBuffer = new GrowableBuffer((byte) 1);
            outerBuffer.addBytes(ByteUtil.intToBytes(entries.size()),0,4);
            int written = 0;
            for (int i = 0; i < entries.size(); i++) {
                FileDownloader entry = (FileDownloader) entries.elementAt(i);
                    // Entries in state -1 or -2 are not written, nor counted.
                    if (entry.status == -1 || entry.status == -2) {
                        continue;
                    }
                    written++;
                    
                    GrowableBuffer byteArrayStream = new GrowableBuffer((byte) 1);
                    FileDownloader.writeString(entry.fileName,byteArrayStream);
                    FileDownloader.writeString(entry.remoteName,byteArrayStream);
                    FileDownloader.writeInt(entry.downloadBytes,byteArrayStream);
                    FileDownloader.writeInt(entry.totalBytes,byteArrayStream);
                    
                    // 下载中或等待中的保存为暂停
                    if((entry.status!=1)
                        && (entry.status!=0))
                        FileDownloader.writeInt(entry.status,byteArrayStream);
                    else
                        FileDownloader.writeInt(2,byteArrayStream);
                    FileDownloader.writeInt(entry.chunkSize,byteArrayStream);
                    FileDownloader.writeString(entry.rootPath,byteArrayStream);
                    
                    byte[] bytes1=byteArrayStream.toByteArray();
                    outerBuffer.addBytes(ByteUtil.intToBytes(bytes1.length),0,4);
                    outerBuffer.addBytes(bytes1,0,bytes1.length);
                 }
            byte bytes[] = outerBuffer.toByteArray();
            // The placeholder count at offset 0 is overwritten with the number written, e.g. five
            // entries with one in state -1 store 4.
            ByteUtil.putInt(bytes, 0, written);
            RecordDatabase.settings().putBytes(65558,bytes);
        }catch(Exception ex){
            
        }
    }
    
    
    /**
     * Loads entries first, so it works before the page is attached; the match is exact on
     * remoteName.
     */
    public static boolean containsUrl(String url){
        ensureLoaded();
        for(int i=0;i<entries.size();i++){
            FileDownloader current=(FileDownloader)entries.elementAt(i);
            if(url.equals(current.remoteName))
                return true;
        }
        return false;
    }
    
    /**
     * 加载图片
     */
    private static void loadIcons(){
        if (icons == null) {
            // Uses icon variant 1 when the theme mode is 1, else 0; each of the five frames is a
            // 16 by 16 cut of /download.png, and a frame that fails to load stays null.
            int light = (Theme.getCurrentMode() == 1) ? 1 : 0;
            icons = new Image[5];
            for (int i = 0; i < 5; i++) {
                try{
                    icons[i]=UiDraw.loadIcon("/download.png", i,(light != 0)
                            ? 1
                                    : 0, 16, 16);
                }catch(Exception e){
                    
                }
            }
        }
    }
    
    public static void ensureLoaded(){
        // Loads only while entries is null; a missing record gives an empty list, and the icons
        // are loaded at the same time.
        if(entries==null){
            entries=new Vector();
            byte bytes[] = RecordDatabase.settings().getBytes(65558);
            if(bytes!=null){
                loadEntries(bytes);
            }
            loadIcons();
            
        }
    }
    
}
