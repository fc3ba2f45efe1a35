package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * 요청 관리자 - 네트워크 작업 조율
 */
public final class RequestManager implements MessageListener, Runnable {
    
    /**
     * 캐시 항목 저장소
     */
    private Session store;
    
    /**
     * Session configuration
     */
    public Session config;
    
    /**
     * 리소스 관리자 - 이미지 등
     */
    public UrlCache resourceLoader;
    
    /**
     * URL 캐시 필터
     */
    private UrlCache urlFilter;
    
    /**
     * 요청 디스패처
     */
    private HttpCommunicator dispatcher;
    
    /**
     * 이벤트 전송자
     */
    public EventDispatcher eventSender;
    
    /**
     * 완료된 요청을 넘겨받는 세션
     */
    private Session session;
    
    /**
     * 메시지 큐
     */
    private BoundedQueue messageQueue = new BoundedQueue();
    
    /**
     * 큐 프로세서 스레드
     */
    private Thread worker;
    
    /**
     * 실행 플래그
     */
    private boolean running;
    
    /**
     * 싱글톤 인스턴스
     */
    private static RequestManager instance;
    
    /**
     * 최근 방문 항목 ({제목, URL} 배열, 최대 4개)
     */
    private Vector pendingUrls = new Vector();
    
    /**
     * 세션 만료 여부
     */
    public boolean timedOut = false;
    
    /**
     * 마지막 새로고침 시간 (ms)
     */
    public long lastRefreshTime = 0;
    
    /**
     * 카테고리 ID 벡터 (새로고침 대상)
     */
    public Vector categoryIds;
    
    /**
     * 새로고침 플래그
     */
    int refreshFlags;
    
    /**
     * 새로고침 간격 (분)
     */
    public int refreshIntervalMinutes;
    
    /**
     * 새로고침 태스크 ID (타이머)
     */
    private int refreshId;
    
    /**
     * 마지막 새로고침 요청
     */
    private HttpRequest lastRequest;
    
    /**
     * 레이아웃 메트릭
     * [0] = 링크 x, [1] = 링크 높이, [2] = 줄 간격, [3] = 제목 아래 간격,
     * [4] = 섹션 간격, [5] = 링크 사이 가로 간격
     */
    public int[] layoutMetrics;
    
    /**
     * 마지막으로 배치된 아이템
     */
    public static BaseItem lastItem;
    
    /**
     * 생성된 아이템 벡터
     */
    private static Vector layoutItems;
    
    /**
     * 추가된 레이아웃 높이
     */
    public static int layoutHeight;

    /**
     * Constructor - 요청 관리자 초기화
     */
    private RequestManager() {
        running = true;
        
        // Session 인스턴스에서 리소스 추출
        config = Session.getInstance();
        
        // 리소스 로더 추출
        resourceLoader = config.memoryManager.resourceStore;
        
        // URL 필터 추출
        urlFilter = config.memoryManager.pageStore;
        
        // 요청 디스패처 추출
        dispatcher = config.network;
        
        // 이벤트 전송자 추출
        eventSender = config.events;
        
        // 세션 참조 저장
        store = config;
        
        // session is the same Session singleton as config and store. Delivery therefore goes
        // back into the active session.
        session = Session.getInstance();
        
        // 큐 프로세서 스레드 시작
        worker = new Thread(this);
        // The worker starts before the stored settings are loaded. Messages enqueued early can be
        // handled before the refresh fields are set.
        worker.start();
        
        // 설정값 로드
        RequestManager rm = this;
        RecordDatabase ps = RecordDatabase.settings();
        // These settings keys are shared with configure, which writes them back.
        rm.categoryIds = ps.getVector(65543, 2);
        rm.refreshFlags = ps.getInt(65542);
        rm.refreshIntervalMinutes = ps.getInt(65544);
        
        // 카테고리가 있으면 새로고침 스케줄 시작
        if (rm.categoryIds != null && rm.categoryIds.size() > 0) {
            rm.scheduleRefresh();
        }
    }
    
    /**
     * 싱글톤 인스턴스 획득
     * 
     * @return RequestManager 싱글톤 인스턴스
     */
    public static RequestManager getInstance() {
        // Creation is not synchronized. Two threads calling this at the same time could each build
        // an instance and start a worker.
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    /**
     * Session이 변경되었을 때 참조 재설정
     */
    protected final void reinitialize() {
        config = Session.getInstance();
        resourceLoader = config.memoryManager.resourceStore;
        urlFilter = config.memoryManager.pageStore;
        dispatcher = config.network;
        eventSender = config.events;
        store = Session.getInstance();
        session = Session.getInstance();
    }
    
    /**
     * 메시지 큐에 작업 추가
     * 
     * @param message 처리할 메시지
     */
    public void enqueue(PairKeyComparator message) {
        // Null messages are ignored. Everything else is queued at priority 5 with no timeout.
        if (message == null) return;
        // priority=5, earlyNotify=false, timeout=-1
        messageQueue.offer(message, 5, false, -1L);
    }
    
    /**
     * 큐 프로세서 루프 - 지속적으로 메시지 처리
     */
    public final void run() {
    	while (running) {
    		try {
                // Exceptions in one message are caught below, so one bad message never stops the
                // worker. Only clearing running ends the loop.
                PairKeyComparator msg = (PairKeyComparator) messageQueue.take(0, null, 0L);
                if (msg == null) {
                    continue;
                }
                
                int cmd = msg.type;
                GrowableBuffer a = msg.keys;
                
                switch (cmd) {
                case 1:
                    // 홈페이지 구성
                    // [인수 구조]
                    // [0] 페이지 키 (String)
                    // [1] 본문 (byte[])
                    loadHomepage((String) a.get(0), 
                                 (byte[]) a.get(1));
                    break;
                    
                case 2:
                    // 캐시된 응답 사용
                    // [인수 구조]
                    // [0] 페이지 키 (String)
                    // [1] url (String)
                    // [2] referer (String)
                    // [3] charset (String)
                    // [4] body (byte[])
                    // [5] responseId (String)
                    fetchWithFallback((String) a.get(0), 
                               (String) a.get(5), 
                               (String) a.get(1), 
                               (String) a.get(2), 
                               (String) a.get(3), 
                               (byte[]) a.get(4));
                    break;
                    
                default:
                    // 알 수 없는 명령 - 무시
                    break;
                }
            } catch (Exception e) {
                // 처리 오류 - 계속 진행
            }
        }
    }
    
    /**
     * HTTP 요청 전송
     * 
     * @param url 페이지 키
     * @param request HTTP 요청 객체
     * @return String 응답 ID
     */
    public final String sendRequest(String url, HttpRequest request) {
        // 요청 종류 50은 55로 처리
        if (request.kind == 50) {
            request.kind = 55;
        }
        
        return executeRequest(url, request, true, false);
    }
    
    /**
     * HTTP 요청 준비 (전처리)
     * 
     * - 본문 유무에 따라 GET/POST 결정
     * - Content-Type 기본값 설정
     * - 호스트가 없는 주소면 캐시 사용
     * 
     * @param request HTTP 요청
     */
    private static void prepareRequest(HttpRequest request) {
        byte[] body = request.requestBody;
        if ((body != null) && (body.length > 0)) {
            request.method = "POST";
            
            // Content-Type 헤더 확인 및 설정
            String contentType = request.getHeader("Content-Type");
            // A caller-set Content-Type is kept. Only a missing or blank one is replaced with form
            // encoding.
            if (contentType == null || contentType.trim().equals("")) {
                request.putHeader("Content-Type", "application/x-www-form-urlencoded");
            }
        } else {
            request.method = "GET";
        }
        
        // Every prepared request gets queue position 5, replacing any earlier value.
        request.queuePosition = 5;
        
        // A URL with no host name is served from the cache and not from the network.
        if (AppConfig.isEmpty(UrlCache.getHostName(false, request.url))) {
            request.useCache = true;
        }
    }
    
    /**
     * 새 캐시 항목 등록
     * 
     * - 기존 항목과 예약 작업을 제거하고 새 항목을 등록
     * 
     * @param existingEntry 기존 항목
     * @param url 페이지 키
     * @param responseId 응답 ID
     * @param request HTTP 요청
     * @return CacheEntry 새로운 캐시 항목
     */
    private ValueListener registerTask(ValueListener existingEntry, String url, String responseId, 
                             HttpRequest request) {
        // 기존 항목 제거
        if (existingEntry != null) {
            // The existing entry is removed before the scheduler cancel and the key removal, so
            // nothing old under this key survives the new registration.
            store.removeEntry(existingEntry, true);
        }
        
        // 예약 작업 취소
        Session topSession = Session.getInstance();
        topSession.eventQueue.removeByName(url);
        
        // 캐시 목록 확인
        if (store.getEntry(url) != null) {
            store.removeByKey(url);
        }
        
        // 새로운 항목 생성
        ValueListener entry = new ValueListener();
        entry.host = entry.key = url;
        
        if (responseId != null) {
            // A null responseId keeps the CacheEntry's own default response id.
            entry.uid = responseId;
        }
        
        entry.path = request.url;
        entry.finalUrl = request.resolvedUrl;
        
        // 캐시 목록에 추가
        store.storeEntry(entry);
        
        return entry;
    }
    
    /**
     * 요청 정보 저장
     * 
     * @param entry 캐시 항목
     * @param request HTTP 요청
     * @return HTTP 요청 (지원하지 않는 종류면 null)
     */
    private HttpRequest applyTaskInfo(ValueListener entry, HttpRequest request) {
        // 메시지 타입 결정
        int messageType = -1;
        // Supported request types map to message types: 55 to 104, 57 to 105 and 52 to 101. Any
        // other type returns null before the request is changed or stored.
        int type = request.kind;
        if (type != 55) {
            if (type != 57) {
                if (type == 52) {
                    messageType = 101;
                }
            } else {
                messageType = 105;
            }
        } else {
            messageType = 104;
        }
        
        if (messageType == -1) {
            return null;
        }
        
        // 요청에 항목 정보 기록
        request.userData = entry.key;
        request.requestId = entry.uid;
        // Every accepted request gets a fresh sequence number, even when it reuses an entry's key
        // and response id.
        request.sequence = ByteUtil.nextSequence();
        
        // 캐시 목록에 요청 정보 저장
        store.attachItem(entry.key, request);
        
        return request;
    }
    
    /**
     * 캐시 항목 등록 및 전송
     * 
     * 1. 새 항목 등록
     * 2. 같은 URL의 저장된 응답이 있으면 그대로 전달
     * 3. 없으면 디스패처에 전송
     * 
     * @param url 페이지 키
     * @param request HTTP 요청
     * @param checkCache 사용되지 않음
     * @param hasCacheControl 항목의 keepAlive 값
     * @return String 응답 ID
     */
    protected final String executeRequest(String url, HttpRequest request, 
                        boolean checkCache, boolean hasCacheControl) {
        ValueListener entry = null;
        
        try {
            // 항목 등록
            entry = store.getEntry(url);
            ValueListener registered = registerTask(entry, url, null, request);
            
            // registerTask always creates and returns a new entry, so this early return never
            // fires in the shown code.
            if ((entry != null) && (entry == registered)) {
                return entry.uid;
            }
            
            // 요청 준비
            entry = registered;
            entry.fromCache = false;
            entry.keepAlive = hasCacheControl;
            
            // 작업 등록
            if (applyTaskInfo(entry, request) != null) {
                String redirectedUrl = UrlCache.unescapeAmp(request.url, 0);
                request.setRedirect(redirectedUrl);
                
                // Type 57 skips the reuse of a stored response and always goes to the dispatcher.
                if (request.kind != 57) {
                    entry.attachResources(request);
                    
                    // 저장된 응답 확인
                    HttpRequest stored = store.getPage(url);
                    // A stored response is reused only when its URL equals the request URL,
                    // ignoring case. It and every queued request for the key are then replayed
                    // with this request's ids and delivered without a network call.
                    if ((stored != null) && (stored.url.equalsIgnoreCase(request.url))) {
                        stored.redirectsEnabled = false;
                        stored.userData = request.userData;
                        stored.requestId = request.requestId;
                        stored.sequence = request.sequence;
                        
                        byte[] body = stored.responseBody;
                        int length = body.length;
                        // Each stored response is appended to itself, so its body is re-fed to the
                        // delivery path in full.
                        stored.appendResponse(body, 0, length, false);
                        session.onResponse(stored);
                        
                        // 대기 중인 요청도 동일하게 처리
                        Vector pendingRequests = store.getPageList(url);
                        if (pendingRequests != null) {
                            for (int i = 0; i < pendingRequests.size(); i++) {
                                HttpRequest pending = (HttpRequest) pendingRequests.elementAt(i);
                                pending.redirectsEnabled = false;
                                pending.userData = request.userData;
                                pending.requestId = request.requestId;
                                pending.sequence = request.sequence;
                                
                                byte[] pendingBody = pending.responseBody;
                                pending.appendResponse(pendingBody, 0, pendingBody.length, false);
                                session.onResponse(pending);
                            }
                        }
                        
                        // After the replay the queued requests are dropped, so they are not
                        // delivered twice.
                        store.removePage(url);
                        return entry.uid;
                    }
                }
                
                // 스킴 타입별 처리
                switch (UrlCache.getSchemeType(redirectedUrl)) {
                case 1:
                case 5:
                case 9:
                    // Only types 55, 56 and 57 send a start event and go through GET/POST
                    // preparation. Other types are dispatched as they are.
                    if ((request.kind == 55) || 
                        (request.kind == 56) || 
                        (request.kind == 57)) {
                        
                        request.showProgress = AppConfig.showProgress;
                        
                        // 이벤트 생성
                        int eventType = 510;
                        if (request.kind == 56) {
                            eventType = 600;
                        } else if (request.kind == 57) {
                            eventType = 710;
                            request.showProgress = false;
                        }
                        
                        eventSender.sendCommand(eventType, request.userData, 
                                               request.requestId, null, 5);
                        
                        // 요청 준비
                        prepareRequest(request);
                    }
                    
                    // 디스패처에 전송
                    dispatcher.fetchText(request);
                    return entry.uid;
                    
                // For unsupported schemes, null is returned here before the entry is removed. The
                // entry therefore stays in the store, unlike the unsupported-type path below.
                default:
                    // 지원하지 않는 스킴
                    return null;
                }
            }
        } catch (Exception e) {
            try {
                if (entry != null) {
                    store.removeEntry(entry, true);
                }
            } catch (Exception e2) {
                // 무시
            }
            return null;
        }
        
        try {
            if (entry != null) {
                store.removeEntry(entry, true);
            }
        } catch (Exception e) {
            // 무시
        }
        
        return null;
    }
    
    /**
     * URL 필터에 저장된 응답으로 요청 처리
     * 
     * 응답을 넘기지 못하면 5011 이벤트를 보내고 항목을 제거한다.
     * 
     * @param pageKey 페이지 키
     * @param responseId 응답 ID
     * @param url 요청 URL
     * @param referer 리퍼러
     * @param charset 문자셋 (사용되지 않음)
     * @param data 요청 데이터
     * @return String 응답 ID
     */
    private String fetchWithFallback(String pageKey, String responseId, String url, 
                               String referer, String charset, byte[] data) {
        ValueListener entry = null;
        boolean dispatched = false;
        boolean discard = false;
        
        try {
            // 캐시 키 생성
            String cacheKey = ValueListener.buildKey(pageKey, url, data);
            
            // Nothing is done unless the URL filter holds a response for this page, URL and data
            // key. Returning before the try block's work still runs the finally block, so a 5011
            // event is sent.
            if (!urlFilter.contains(cacheKey)) {
                return responseId;
            }
            
            // 요청 생성
            HttpRequest head = new HttpRequest(55, url, data);
            head.putHeader("Referer", referer);
            head.userData = pageKey;
            head.requestId = responseId;
            
            // 항목 등록
            entry = store.getEntry(pageKey);
            ValueListener registered = registerTask(entry, pageKey, responseId, head);
            
            if ((entry != null) && (entry == registered)) {
                return entry.uid;
            }
            entry = registered;
            
            // 저장된 응답 조회
            DataRecord cachedData = urlFilter.copyEntry(cacheKey);
            if (cachedData == null) {
                return responseId;
            }
            
            // 캐시 데이터 설정
            head.setBody(cachedData.attachment, false);
            head.cacheState = cachedData.state;
            entry.buffered = true;
            entry.fromCache = true;
            
            // 본문이 없으면 실패 처리
            if ((cachedData.attachment == null) || (cachedData.attachment.length <= 0)) {
                discard = true;
                return responseId;
            }
            
            // 작업 등록 및 전달
            if (applyTaskInfo(entry, head) != null) {
                entry.path = head.url;
                entry.finalUrl = head.resolvedUrl;
                session.onResponse(head);
                dispatched = true;
            }
            
            return responseId;
            
        } catch (Exception e) {
            discard = true;
            return responseId;
        } finally {
            // dispatched is set only after delivery. Every earlier return, every exception, and a
            // type rejected by applyTaskInfo therefore ends in the 5011 failure event, with the
            // entry removed if one was registered.
            try {
                if (!dispatched) {
                    eventSender.sendCommandWithReferer(5011, pageKey, responseId, "", 5);
                    discard = true;
                }
                
                if ((entry != null) && discard) {
                    store.removeEntry(entry, true);
                }
            } catch (Exception e2) {
                // 무시
            }
        }
    }
    
    /**
     * 버퍼 데이터를 요청 결과로 전달
     * 
     * @param resourceId 페이지 키
     * @param data 버퍼 데이터
     * @param cacheState 캐시 상태
     * @return String 응답 ID
     */
    public final String sendBuffer(String resourceId, byte[] data, byte cacheState) {
        // 응답 ID 생성
        String responseId = ByteUtil.nextId();
        
        try {
            // 요청 생성
            HttpRequest request = new HttpRequest(55, "tencent://Buffer/", null);
            request.userData = resourceId;
            request.cacheState = cacheState;
            
            // 항목 등록
            ValueListener existing = store.getEntry(resourceId);
            ValueListener entry = registerTask(existing, resourceId, responseId, request);
            
            if ((existing != null) && (existing == entry)) {
                return existing.uid;
            }
            
            // 버퍼 데이터 설정
            request.setBody(data, false);
            entry.buffered = true;
            
            // 작업 등록
            applyTaskInfo(entry, request);
            
            entry.path = request.url;
            entry.finalUrl = request.resolvedUrl;
            session.onResponse(request);
            
        } catch (Exception e) {
            // 오류 처리
        }
        
        // A fresh id is returned even when registration or delivery failed.
        return responseId;
    }
    
    /**
     * 홈페이지 구성
     * 
     * - 본문을 파싱하고 "자주 사용하는" 섹션에 최근 방문 항목을 삽입
     * 
     * @param url 페이지 키
     * @param body 본문 데이터
     * @return String 기존 항목의 키 (또는 null)
     */
    private String loadHomepage(String url, byte[] body) {
        ValueListener entry = null;
        
        try {
            HttpRequest head = new HttpRequest(55, "tencent://homepage/", null);
            head.showProgress = false;
            
            // 항목 등록
            entry = store.getEntry(url);
            ValueListener registered = registerTask(entry, url, null, head);
            
            if ((entry != null) && (entry == registered)) {
                return entry.key;
            }
            entry = registered;
            
            // 기본값 설정
            entry.fromCache = true;
            entry.buffered = true;
            entry.charset = "utf-8";
            entry.document = new DataBlock();
            entry.document.load(body);
            
            // HTML 파싱 수행
            BinaryFormParser parser = new BinaryFormParser(entry, entry.document, false);
            parser.parse(body);
            entry.close(true);
            
            // 섹션 제목 아이템의 x/너비를 문서에 맞춤
            for (int i = 0; i < entry.document.items.size(); i++) {
                BaseItem item = (BaseItem) entry.document.items.get(i);
                if (item.type == 50) {
                    item.x = entry.document.x;
                    item.width = entry.document.width;
                }
            }
            
            int itemCount = entry.document.items.size();
            
            // 최근 방문 항목 수집 (최대 4개)
            int recentCount = 0;
            Vector recent = HistoryScreen.getHistory();
            // Emptied on each load, so the homepage shows the history as it is now.
            pendingUrls.removeAllElements();
            if (recent != null) {
                for (int i = 0; i < recent.size(); i++) {
                    // This gathers up to 4 recent entries that are not already present.
                    if (pendingUrls.size() < 4 && pendingUrls.indexOf(recent.elementAt(i)) == -1) {
                        pendingUrls.addElement(recent.elementAt(i));
                    }
                }
            }
            if (pendingUrls != null && pendingUrls.size() != 0) {
                recentCount = pendingUrls.size();
            }
            
            // 레이아웃 메트릭 계산
            layoutMetrics = new int[6];
            
            // 각 아이템의 메트릭 수집
            for (int i = 0; i < itemCount; i++) {
                BaseItem item = (BaseItem) entry.document.items.get(i);
                
                // The link x and height come from the first plain link, meaning type 49 with no
                // children.
                if ((item.type == 49) && (item.children == null) && 
                    (layoutMetrics[0] == 0) && (layoutMetrics[1] == 0)) {
                    layoutMetrics[0] = item.x;
                    layoutMetrics[1] = item.height;
                }
                
                if ((item.type == 49) && (item.children == null) && (layoutMetrics[2] == 0)) {
                    BaseItem nextItem = item;
                    for (int j = i + 1; j < itemCount; j++) {
                        BaseItem subItem = (BaseItem) entry.document.items.get(j);
                        // The row gap is the first positive vertical distance below this link that
                        // is smaller than the link's own height. The horizontal gap is measured to
                        // the first later plain link, whatever row that link is on.
                        int distance = subItem.y - nextItem.y - nextItem.height;
                        
                        if ((distance < nextItem.height) && (distance > 0) && (layoutMetrics[2] == 0)) {
                            layoutMetrics[2] = distance;
                        }
                        
                        if ((subItem.type == 49) && (subItem.children == null) && (layoutMetrics[5] == 0)) {
                            layoutMetrics[5] = subItem.x - nextItem.x - nextItem.width;
                        }
                    }
                }
                
                if ((item.type == 50) && (item.getIntAttribute((short)204) > 0) && (layoutMetrics[3] == 0)) {
                    BaseItem nextItem = item;
                    for (int j = i + 1; j < itemCount; j++) {
                        BaseItem subItem = (BaseItem) entry.document.items.get(j);
                        int distance = subItem.y - nextItem.y - nextItem.height;
                        
                        if ((distance < nextItem.height) && (distance > 0) && (layoutMetrics[3] == 0)) {
                            layoutMetrics[3] = distance;
                        }
                    }
                }
                
                // The section gap is measured from a link directly above a section title to that
                // title.
                if ((item.type == 50) && (i > 0) && (layoutMetrics[4] == 0)) {
                    BaseItem nextItem = item;
                    BaseItem prevItem = (BaseItem) entry.document.items.get(i - 1);
                    
                    if ((prevItem.type == 49) && (layoutMetrics[4] == 0)) {
                        layoutMetrics[4] = nextItem.y - prevItem.y - prevItem.height;
                    }
                }
            }
            
            // 섹션 제목 및 "더보기" 아이템 생성
            GrowableBuffer items = new GrowableBuffer();
            Hashtable attrs = new Hashtable();
            attrs.put("203", "Наиболее часто используемые");
            // The count attribute is set to the recent items plus the "more" link.
            attrs.put("204", (recentCount + 1) + "");
            
            BaseItem categoryItem = new BinaryAttributes(entry.document, BinaryAttributes.encode(attrs));
            categoryItem.type = 50;
            
            Hashtable moreAttrs = new Hashtable();
            moreAttrs.put("155", "Больше истории...");
            BaseItem moreItem = new BinaryAttributes(entry.document, BinaryAttributes.encode(moreAttrs));
            moreItem.type = 28672;
            moreItem.width = Theme.getActiveFont().stringWidth(moreItem.getStringAttribute((short)155));
            moreItem.x = layoutMetrics[0];
            moreItem.height = layoutMetrics[1];
            moreItem.disabled = false;
            
            int insertIndex = -1;
            int verticalOffset = layoutMetrics[3];
            
            for (int i = 0; i < itemCount; i++) {
                BaseItem item = (BaseItem) entry.document.items.get(i);
                
                // The recent links are spliced under the section title with this exact text. The
                // title is rebuilt, the links are stacked with the measured row gap, and the
                // "more" link follows.
                if ((item.type == 50) && item.getStringAttribute((short)203).equals("Наиболее часто используемые")) {
                    insertIndex = i;
                    categoryItem.x = item.x;
                    categoryItem.width = item.width;
                    categoryItem.height = item.height;
                    categoryItem.y = item.y;
                    items.insert(i, categoryItem);
                    
                    // 최근 방문 아이템 추가
                    for (int j = 0; j < recentCount; j++) {
                        Hashtable bookmarkAttrs = new Hashtable();
                        String[] pair = (String[]) pendingUrls.elementAt(j);
                        String urlText = pair[0];
                        
                        // 너비를 넘으면 자르기
                        if (Theme.getActiveFont().stringWidth(urlText) > item.width) {
                            urlText = ByteUtil.fitText(urlText, item.width, 
                                Theme.getActiveFont(), AppConfig.getDefaultCharSize());
                        }
                        
                        bookmarkAttrs.put("155", urlText);
                        bookmarkAttrs.put("110", pair[1]);
                        bookmarkAttrs.put("12", "2");
                        
                        BaseItem bookmarkItem = new BinaryAttributes(entry.document, 
                            BinaryAttributes.encode(bookmarkAttrs));
                        bookmarkItem.type = 49;
                        bookmarkItem.x = layoutMetrics[0];
                        bookmarkItem.width = Theme.getActiveFont().stringWidth(
                            bookmarkItem.getStringAttribute((short)155));
                        bookmarkItem.height = layoutMetrics[1];
                        bookmarkItem.y = categoryItem.y + categoryItem.height + verticalOffset;
                        bookmarkItem.disabled = false;
                        
                        verticalOffset += bookmarkItem.height + layoutMetrics[2];
                        
                        // 아이템 삽입
                        items.insert(i + j + 1, bookmarkItem);
                        entry.document.height += bookmarkItem.height;
                    }
                    
                    // "더보기" 아이템 삽입
                    moreItem.y = categoryItem.y + categoryItem.height + verticalOffset;
                    items.insert(i + recentCount + 1, moreItem);
                    
                    // 문서 높이 업데이트
                    entry.document.height += moreItem.height + layoutMetrics[2] * 
                        recentCount + layoutMetrics[3];
                    verticalOffset += moreItem.height + layoutMetrics[4];
                }
                
                // 삽입 위치 이후의 아이템들을 y 좌표 조정
                if ((insertIndex >= 0) && (i > insertIndex)) {
                    item.y += verticalOffset;
                    
                    if (item.children != null) {
                        for (int j = 0; j < item.children.length; j++) {
                            item.children[j].y += verticalOffset;
                        }
                    }
                    
                    // Items after the insertion point move down by the added height. Their index
                    // also shifts by recentCount + 2, and recentCount + 1 of those slots are the
                    // inserted items. This matches the splice only because the original title slot
                    // is replaced and not kept.
                    items.insert(i + recentCount + 2, item);
                } else if (i != insertIndex) {
                    items.insert(i, item);
                }
            }
            
            // 업데이트된 아이템 목록 설정
            entry.document.items = items;
            
            // The quick-links section is added after the splice, so it is placed below the shifted
            // content.
            layoutItems(entry.document, AppConfig.quickLinks);
            
            // 이벤트 디스패치
            ResultSink.getInstance().reportCompletion(entry);
            
            if (entry.active) {
                ResultSink.getInstance().post(entry);
            }
            
            return null;
            
        } catch (Exception e) {
            return null;
        } finally {
            // The homepage entry is always removed after dispatch, so it is never kept in the
            // store.
            try {
                if (entry != null) {
                    store.removeEntry(entry, true);
                }
            } catch (Exception e) {
                // 무시
            }
        }
    }
    
    /**
     * 페이지 로드 취소
     *
     * - 항목이 있고 URL이 맞으면 항목 제거
     * - 항목이 없으면 큐에서 {키, URL} 쌍의 요청을 제거
     *
     * @param pageKey 페이지 키
     * @param url 페이지 URL
     * @return boolean 처리 여부
     */
    public final boolean cancelLoad(String pageKey, String url) {
        if ((pageKey == null) || (url == null)) {
            return false;
        }
        
        ValueListener entry = store.getEntry(pageKey);
        
        if (entry != null) {
            // Removing a registered entry requires the URL to match its referer or resolvedUrl,
            // ignoring case. Otherwise the call reports false and leaves everything unchanged.
            if (!url.equalsIgnoreCase(entry.path) && 
                !url.equalsIgnoreCase(entry.finalUrl)) {
                return false;
            }
            eventSender.queue.remove(entry.uid);
            store.removeEntry(entry, true);
        } else {
            String[] keyUrlPair = new String[2];
            keyUrlPair[0] = pageKey;
            keyUrlPair[1] = url;
            // With no entry, a queued type-2 fetch of this key and URL is dropped: the pair is
            // what PairKeyComparator.compareValues matches type-2 messages against.
            messageQueue.remove(keyUrlPair);
        }
        
        return true;
    }
    
    /**
     * 방문 보고
     * 
     * @param pageKey 페이지 키
     * @param title 제목
     * @param url URL
     * @param referer 리퍼러
     */
    protected final void reportVisit(String pageKey, String title, String url, String referer) {
        Session topSession = Session.getInstance();
        
        if (!topSession.cacheEnabled) {
            return;
        }
        
        // 저장된 요청이 같은 URL이면 그대로 알림
        HttpRequest stored = store.getPage(pageKey);
        // When the stored response already has this exact URL (case-sensitive here), a visit is
        // only notified and no request is sent.
        if ((stored != null) && (stored.url.equals(url))) {
            ResultSink.getInstance().notifyVisit(pageKey, title, url, referer);
            return;
        }
        
        // 새로운 요청 생성
        HttpRequest request = new HttpRequest(55, url, null);
        prepareRequest(request);
        request.redirectsEnabled = true;
        request.showProgress = false;
        request.putHeader("Referer", referer);
        request.userData = pageKey;
        request.sequence = ByteUtil.nextSequence();
        request.requestId = ByteUtil.nextId();
        
        // 디스패처에 전송
        dispatcher.fetchText(request);
    }
    
    /**
     * 캐시 항목 제거
     * 
     * @param url 페이지 키
     */
    public final void removeEntry(String url) {
        if (url == null) {
            return;
        }
        
        // 홈 URL 해제
        if (url.equals(config.currentUrl)) {
            this.config.setCurrentUrl((String) null);
        }
        
        store.removePage(url);
        store.removeByKey(url);
        
        Session.getInstance().memoryManager.remove(url);
        Session.getInstance().network.abortUrl(url);
    }
    
    /**
     * 이미지 반환
     * 
     * @param url URL
     * @return Image 이미지 객체 (또는 null)
     */
    public final Image getImage(String url) {
        return resourceLoader.getImage(url);
    }
    
    /**
     * 리소스 데이터 추출
     * 
     * @param url URL
     * @return byte[] 리소스 데이터 (또는 null)
     */
    public final byte[] getResourceBytes(String url) {
        if (url == null) {
            return null;
        }
        
        UrlCache resourceLoader = this.resourceLoader;
        DataRecord data = resourceLoader.copyEntry(url);
        
        if ((data != null) && (data.payload != null)) {
            return data.payload;
        } else {
            return null;
        }
    }
    
    /**
     * 값을 설정 정보에 저장
     * 
     * @param key 키
     * @param value 값
     */
    public final void storeValue(String key, String value) {
        try {
            Session config = this.config;
            
            if (config.memoryManager != null) {
                this.config.memoryManager.storeValue(key, value);
            }
        } catch (Exception e) {
            // 무시
        }
    }
    
    /**
     * 태스크 이벤트 핸들러
     * 
     * - 새로고침 타이머 처리
     * - 예약된 요청 실행
     * 
     * @param eventId 이벤트 ID
     * @param task 태스크 정보
     */
    public final void onMessage(int eventId, ScheduledTask task) {
        if (eventId == refreshId) {
            long currentTime = System.currentTimeMillis();
            
            // If AppContext's loop has made no idle pass for 300000 ms (5 minutes) or more,
            // refreshing stops and timedOut is set. The loop writes lastRefreshTime on each idle
            // pass and calls resume() on the next input event.
            if (currentTime - lastRefreshTime >= 300000L) {
                // 5분 이상 경과 - 세션 타임아웃
                timedOut = true;
                cancelRefresh();
                return;
            }
            // 정상 새로고침
            sendRefresh();
            return;
        }
        
        if (task.isRequest) {
            // 예약된 요청 실행
            HttpRequest request = new HttpRequest(55, task.url, null);
            // Method code 1 means GET, and anything else means POST. Only method 0 attaches a
            // body, so a code other than 0 or 1 sends a POST with no body.
            request.method = (task.method == 1) ? "GET" : "POST";
            
            if (task.method == 0) {
                request.requestBody = task.body;
            }
            
            request.redirectsEnabled = false;
            request.putHeader("Referer", task.referer);
            
            // Scheduled requests are registered with keepAlive set to true, unlike sendRequest.
            executeRequest(task.key, request, true, true);
            return;
        }
        
        // 기타 태스크 - 이벤트 전송
        String key = task.key;
        String title = task.title;
        String url = task.url;
        String referer = task.referer;
        
        Vector args = new Vector(2);
        args.addElement(url);
        args.addElement(referer);
        
        eventSender.sendCommand(1000, key, title, args, 5);
    }
    
    /**
     * 저장된 요청의 URL 일치 확인
     * 
     * @param pageKey 페이지 키
     * @param url URL
     * @return boolean 일치 여부
     */
    public final boolean matchesHost(String pageKey, String url) {
        HttpRequest stored = store.getPage(pageKey);
        
        if ((stored != null) && (stored.url.equalsIgnoreCase(url))) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * 새로고침 스케줄 등록
     * 
     * 1. ID 생성 (카테고리 ID hashCode)
     * 2. 타이머 태스크 생성 및 등록
     */
    private void scheduleRefresh() {
        // The timer id is the hash of the category vector, so a different category list gives a
        // different id. handleEvent compares incoming events with this id to recognize the refresh
        // tick.
        refreshId = categoryIds.hashCode();
        
        // 분을 밀리초로 변환
        ScheduledTask refreshTask = new ScheduledTask(refreshId, (byte) 1,
            refreshIntervalMinutes * 1000 * 60, -2147483647, this);
        refreshTask.url = "";
        // The task is keyed "0", which is the key cancelRefresh cancels by.
        refreshTask.key = "0";
        
        Session topSession = Session.getInstance();
        topSession.eventQueue.add(refreshTask);
    }
    
    /**
     * 새로고침 스케줄 취소
     */
    private void cancelRefresh() {
        Session topSession = Session.getInstance();
        topSession.eventQueue.removeByName("0");
        refreshId = 0;
    }
    
    /**
     * 새로고침 요청 전송
     * 
     * 이전 요청이 없거나 끝났거나, 로그인이 필요했는데 이제 쿠키에
     * msid가 있으면 카테고리 ID 목록으로 새 요청을 보낸다.
     */
    private void sendRefresh() {
        if (categoryIds == null || categoryIds.size() <= 0) {
            return;
        }
        
        Hashtable cookies = CookieStore.getInstance().getCookies(
            "http://" + UrlCache.getHostName(false, Config.userUrl)
        );
        
        // This assumes CookieCache always returns a table for the service host. A null table would
        // throw here.
        Object qCookie = cookies.get("QCookie");
        
        // A refresh is sent when there is no earlier refresh, or the last one has a responseCode
        // other than -1 (treated as finished). It is also sent when the last one needed auth and
        // the service cookie now contains "msid". Because && binds tighter than ||, the auth test
        // applies only as the third alternative.
        if (lastRequest == null || lastRequest.responseCode != -1
                || lastRequest.authRequired && qCookie != null
                && qCookie.toString().toLowerCase().indexOf("msid") >= 0) {
            
            // 요청 생성
            HttpRequest request = new HttpRequest(101, "", null);
            request.flags = refreshFlags;
            request.codes = new short[categoryIds.size()];
            request.userData = "1";
            
            // 카테고리 ID 배열 설정
            for (int i = 0; i < categoryIds.size(); i++) {
                // Category ids are narrowed to short, so values outside -32768..32767 wrap.
                request.codes[i] = (short) ((Integer) categoryIds.elementAt(i)).intValue();
            }
            
            // 마지막 요청 저장
            lastRequest = request;
            
            // 디스패처에 전송
            dispatcher.fetchText(request);
        }
    }
    
    /**
     * 설정 초기화
     * 
     * - 새로고침 설정 업데이트
     * - 카테고리 ID 저장
     * 
     * @param categoryIds 카테고리 ID 벡터
     * @param intervalMinutes 새로고침 간격
     */
    public final void configure(Vector categoryIds, int intervalMinutes) {
        // 간격 저장
        refreshIntervalMinutes = intervalMinutes;
        
        // 기존 타이머 취소
        cancelRefresh();
        
        // 카테고리 ID 설정
        this.categoryIds = categoryIds;
        
        // 새로고침 스케줄 시작
        if (this.categoryIds != null && this.categoryIds.size() > 0) {
            scheduleRefresh();
        }
        
        // 설정 저장 (RMS)
        RecordDatabase prefs = RecordDatabase.settings();
        // refreshFlags is stored back unchanged, because configure never changes it.
        prefs.putInt(65542, refreshFlags);
        prefs.putInt(65544, refreshIntervalMinutes);
        
        if (this.categoryIds != null && this.categoryIds.size() > 0) {
            prefs.putVector(65543, this.categoryIds);
        } else {
            // An empty category list removes the stored vector, so the constructor will not
            // schedule a refresh at the next start.
            prefs.remove(65543);
        }
    }
    
    /** Reminders are on: the manager runs and has categories to poll (AppContext's loop asks). */
    static boolean remindersOn() {
        return instance != null && instance.categoryIds != null && instance.categoryIds.size() > 0;
    }

    /**
     * 세션 재개
     * 
     * 1. timedOut 플래그 확인
     * 2. 플래그 클리어
     * 3. 즉시 새로고침 전송
     * 4. 설정 재적용
     */
    public final synchronized void resume() {
        // Only a session that has timed out is resumed. The flag is cleared first so that the
        // immediate refresh and the rescheduling in configure happen once.
        if (timedOut) {
            timedOut = false;
            sendRefresh();
            // configure cancels the stopped timer, schedules it again and writes the settings back
            // to storage.
            configure(categoryIds, refreshIntervalMinutes);
        }
    }
    
    /**
     * 리소스 데이터 추가
     * 
     * @param url URL
     * @param data 데이터
     * @param body 본문
     * @param timeout 사용되지 않음
     */
    public final void pushData(String url, String data, byte[] body, boolean timeout) {
        resourceLoader.createEntry(url, data, (short)0, body);
    }
    
    /**
     * 본문을 파싱해 콜백으로 전달
     * 
     * - 처리 후 캐시 항목 제거
     * 
     * @param resourceId 페이지 키
     * @param url 요청 URL
     * @param body 본문
     * @param callback 콜백
     */
    public final void pushDataWithCallback(String resourceId, String url, byte[] body, 
                                     Callback callback) {
        ValueListener entry = null;
        
        try {
            // 요청 생성
            HttpRequest request = new HttpRequest(55, url, null);
            request.showProgress = false;
            
            // 항목 등록
            entry = store.getEntry(resourceId);
            // Unlike the other loaders, this one does not check whether the old entry was
            // returned. It goes on to parse into whatever registerTask returns.
            entry = registerTask(entry, resourceId, null, request);
            
            entry.fromCache = false;
            entry.buffered = false;
            entry.charset = "utf-8";
            entry.document = new DataBlock();
            entry.document.load(body);
            
            // HTML 파싱
            BinaryFormParser parser = new BinaryFormParser(entry, entry.document, false);
            parser.parse(body);
            entry.close(true);
            
            // 콜백 실행
            callback.onLoad(entry.snapshot());
            
            // 결과 전송
            ResultSink.getInstance().complete(entry, request);
            
        } catch (Exception e) {
            // 예외 처리
        } finally {
            try {
                if (entry != null) {
                    // The entry is removed whether the callback succeeded or not.
                    store.removeEntry(entry, true);
                }
            } catch (Exception e2) {
                // 무시
            }
        }
    }
    
    /**
     * 문서 끝에 링크 섹션 추가
     * 
     * directives: [1] 첫 링크 URL, [2..] {텍스트, URL} 쌍
     * 
     * @param document 문서
     * @param directives 링크 목록
     * @return Vector 생성된 아이템들
     */
    public final Vector layoutItems(DataBlock document, Vector directives) {
        // Null or empty directives mean no section is built, and the static layoutItems from an
        // earlier call is left unchanged.
        if ((directives == null) || (directives.size() == 0)) {
            return null;
        }
        
        layoutItems = new Vector();
        
        // 레이아웃 파라미터 초기화
        int itemCount = 0;
        int[] metrics = layoutMetrics;
        int topOffset = 0;
        int[] xOffsets = new int[4];
        xOffsets[3] = 5;
        xOffsets[2] = 10;
        
        int docItemCount = document.items.size();
        // This reads the last existing item, so document.items must not be empty. Its height is
        // reused as the row height for the whole link section.
        BaseItem bottomItem = (BaseItem) document.items.get(docItemCount - 1);
        // The new section starts 6 pixels below the bottom of the last existing item.
        topOffset = bottomItem.y + bottomItem.height + 6;
        
        // 새 섹션 배경 아이템 생성
        BaseItem headerItem = new BaseItem(document);
        headerItem.x = 0;
        headerItem.y = topOffset;
        headerItem.width = AppConfig.screenWidth;
        // The background covers two rows plus two row gaps, matching the two-row limit used below.
        headerItem.height = (bottomItem.height << 1) + (metrics[2] << 1);
        headerItem.type = 28673;
        
        document.items.insert(docItemCount, headerItem);
        
        // 섹션 제목 생성
        BaseItem titleItem = createTextItem(document, "Гор. кл.", 
            String.valueOf(directives.elementAt(1)), 
            metrics[0], 
            topOffset + metrics[2],
            Theme.getActiveFont().stringWidth("Гор. кл."),
            bottomItem.height);
        
        document.items.insert(docItemCount + 1, titleItem);
        layoutItems.addElement(titleItem);
        // metrics is the shared layoutMetrics array, not a copy. Moving the start x past the title
        // and one 10-pixel gap changes layoutMetrics[0] for later callers as well.
        metrics[0] += Theme.getActiveFont().stringWidth("Гор. кл.") + xOffsets[2];
        
        // 링크별 아이템 생성
        for (int i = 2; i < directives.size(); i += 2) {
            String itemText = (String) directives.elementAt(i);
            
            if (itemText.equals("")) {
                continue;
            }
            
            int itemWidth = Theme.getActiveFont().stringWidth(itemText);
            BaseItem newItem = null;
            
            // An item goes on the current row only if it fits on a screen with 6 pixels of margin
            // and fits in the space left on this row. That space is the screen width minus the
            // accumulated gaps (xOffsets[0]), the accumulated text widths (xOffsets[1]), the start
            // x (metrics[0]) and the right margin (xOffsets[3]).
            if (itemWidth <= AppConfig.screenWidth - 6
                    && AppConfig.screenWidth - xOffsets[0] - xOffsets[1] - metrics[0] - xOffsets[3] >= itemWidth) {
                // 현재 줄에 맞는 경우
                newItem = createTextItem(document, 
                    String.valueOf(directives.elementAt(i)),
                    String.valueOf(directives.elementAt(i + 1)),
                    metrics[0] + xOffsets[0] + xOffsets[1], 
                    topOffset + metrics[2],
                    Theme.getActiveFont().stringWidth(itemText),
                    bottomItem.height);
                
                xOffsets[0] += xOffsets[2];
                xOffsets[1] += Theme.getActiveFont().stringWidth(itemText);
                lastItem = newItem;
                
                // Items are inserted at docItemCount + i + 1, where i steps through directives by
                // 2 and skips some entries. Positions leave gaps, so this relies on insert
                // accepting an index past the current end.
                document.items.insert(docItemCount + i + 1, newItem);
                layoutItems.addElement(newItem);
            } else if (AppConfig.screenWidth - xOffsets[0] - xOffsets[1] - xOffsets[3] - metrics[0] <= 0) {
                // 새로운 줄 필요 (최대 2줄)
                itemCount++;
                if (itemCount < 2) {
                    xOffsets[0] = 0;
                    xOffsets[1] = 0;
                    
                    topOffset += bottomItem.height + metrics[2];
                    newItem = createTextItem(document,
                        String.valueOf(directives.elementAt(i)),
                        String.valueOf(directives.elementAt(i + 1)),
                        metrics[0] + xOffsets[0] + xOffsets[1],
                        topOffset + metrics[2],
                        Theme.getActiveFont().stringWidth(itemText),
                        bottomItem.height);
                    
                    xOffsets[0] += xOffsets[2];
                    xOffsets[1] += Theme.getActiveFont().stringWidth(itemText);
                    lastItem = newItem;
                    
                    document.items.insert(docItemCount + i + 1, newItem);
                    layoutItems.addElement(newItem);
                }
            } else {
                // 현재 줄 끝에서 분할
                String[] parts = null;
                try {
                    parts = splitText(itemText,
                        AppConfig.screenWidth - xOffsets[0] - xOffsets[1] - xOffsets[3] - metrics[0],
                        Theme.getActiveFont(),
                        AppConfig.getDefaultCharSize());
                    
                    String firstPart = parts[0];
                    String secondPart = parts[1];
                    
                    if (Theme.getActiveFont().stringWidth(secondPart) <= AppConfig.screenWidth) {
                        itemCount++;
                        if (itemCount < 2) {
                            if (!firstPart.equals("")) {
                                newItem = createTextItem(document,
                                    String.valueOf(directives.elementAt(i)),
                                    String.valueOf(directives.elementAt(i + 1)),
                                    metrics[0], 
                                    topOffset + metrics[2],
                                    AppConfig.screenWidth - metrics[0] - xOffsets[3],
                                    (bottomItem.height << 1) + metrics[2]);
                                
                                BaseItem tempItem = createTextItem(document,
                                    firstPart,
                                    String.valueOf(directives.elementAt(i + 1)),
                                    metrics[0] + xOffsets[0] + xOffsets[1],
                                    topOffset + metrics[2],
                                    Theme.getActiveFont().stringWidth(firstPart),
                                    bottomItem.height);
                                
                                BaseItem[] subItems = new BaseItem[2];
                                subItems[0] = tempItem;
                                topOffset += bottomItem.height;
                                
                                tempItem = createTextItem(document,
                                    secondPart,
                                    String.valueOf(directives.elementAt(i + 1)),
                                    metrics[0],
                                    topOffset + metrics[2],
                                    Theme.getActiveFont().stringWidth(secondPart),
                                    bottomItem.height);
                                
                                subItems[1] = tempItem;
                                newItem.children = subItems;
                            } else {
                                topOffset += bottomItem.height;
                                newItem = createTextItem(document,
                                    String.valueOf(directives.elementAt(i)),
                                    String.valueOf(directives.elementAt(i + 1)),
                                    metrics[0],
                                    topOffset + metrics[2],
                                    Theme.getActiveFont().stringWidth(secondPart),
                                    bottomItem.height);
                            }
                            
                            // After a split, the next row already holds the second piece plus one
                            // gap. The offsets are therefore reset to those values instead of
                            // being added to.
                            xOffsets[0] = xOffsets[2];
                            xOffsets[1] = Theme.getActiveFont().stringWidth(secondPart);
                            lastItem = newItem;
                            
                            document.items.insert(docItemCount + i + 1, newItem);
                            layoutItems.addElement(newItem);
                        }
                    }
                } catch (Exception e) {
                    // 분할 오류 - 무시
                }
            }
        }
        
        // 최종 높이 계산
        document.height += (bottomItem.height << 1) + (metrics[2] << 1) + 6;
        // The added height is always the full two-row block plus 6, whether or not the second row
        // was used.
        layoutHeight = (bottomItem.height << 1) + (metrics[2] << 1) + 6;
        
        return layoutItems;
    }
    
    /**
     * 텍스트 링크 아이템 생성 헬퍼
     */
    private static BaseItem createTextItem(DataBlock document, String title, String url, 
                                     int x, int y, int width, int height) {
        Hashtable attrs = new Hashtable();
        attrs.put("155", title);
        attrs.put("110", url);
        attrs.put("12", "2");
        
        BaseItem item = new BinaryAttributes(document, BinaryAttributes.encode(attrs));
        item.type = 49;
        item.disabled = true;
        item.x = x;
        item.y = y;
        item.height = height;
        item.width = width;
        
        return item;
    }
    
    /**
     * 텍스트 분할 헬퍼
     * 
     * 텍스트를 폭에 맞게 분할
     * 
     * @param text 원본 텍스트
     * @param maxWidth 최대 폭
     * @param font 폰트
     * @param charWidth 문자 폭 계수
     * @return String[] [분할된 첫 부분, 나머지]
     */
    private static String[] splitText(String text, int maxWidth, Font font, byte charWidth) {
        String[] result = new String[2];
        
        // This is the starting guess for the split point, one character short of maxWidth divided
        // by charWidth. For example, maxWidth 60 and charWidth 6 start the measurement at 9
        // characters. The guess is clamped to 0 so that charsWidth is never given a negative
        // length.
        int initialCount = maxWidth / charWidth - 1;
        if (initialCount < 0) {
            initialCount = 0;
        }
        
        int textLength = text.length();
        char[] charArray = text.toCharArray();
        // The loop below advances splitPoint only while it is below textLength - 1. If the whole
        // text fits within maxWidth, currentWidth stops changing and the loop never ends, so
        // callers must pass text wider than maxWidth.
        int currentWidth = font.charsWidth(charArray, 0, initialCount);
        
        int splitPoint = initialCount - 1;
        while (currentWidth <= maxWidth) {
            if (splitPoint < textLength - 1) {
                splitPoint++;
                currentWidth = font.charsWidth(charArray, 0, splitPoint + 1);
            }
        }
        
        // splitPoint is the first index whose prefix, including that character, no longer fits, so
        // result[0] stops just before it. When splitPoint is 0 or -1, result[0] is forced to "",
        // and the caller then places the whole item on the next line.
        result[0] = text.substring(0, splitPoint);
        if (splitPoint <= 0) {
            result[0] = "";
        }
        
        // Here splitPoint is at least initialCount - 1 and can be -1 when initialCount is 0, and
        // substring throws in that case. The caller's catch block then drops the item.
        result[1] = text.substring(splitPoint);
        
        return result;
    }
}
