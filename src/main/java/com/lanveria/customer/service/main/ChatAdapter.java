/*
 * Backs the chat ListView by keeping an in-memory list of MqttMessage rows, choosing a layout per
 * message type and direction, and binding text, image, voice, hint and robot-menu rows. Binding
 * also drives sending: when an outgoing row is bound in any status other than SUCCESS, FAIL,
 * INPROGRESS or RESEND, it is saved to the local greenDAO table and published through
 * ConversationClient, with a 30-second timer that marks it failed unless the publish callback
 * cancels the timer first. Older messages are paged from the local table through a row-id cache
 * built at construction, and once local rows run out the host BaseActivity's history manager is
 * asked for network history. Voice playback shares one MediaPlayer and static flags, and refreshes
 * requested from other threads go through a weakly held Handler.
 */
package com.lanveria.customer.service.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseActivity;
import com.lanveria.customer.service.activity.LanveriaImageBrowser;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.Direct;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.Status;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.Type;
import com.lanveria.customer.service.domain.BoyimProto;
import com.lanveria.customer.service.domain.DaoMaster;
import com.lanveria.customer.service.domain.DaoSession;
import com.lanveria.customer.service.domain.MessageDao;
import com.lanveria.customer.service.okhttp.OkHttpUtils;
import com.lanveria.customer.service.okhttp.callback.FileCallBack;
import com.lanveria.customer.service.utils.AvatarLoader;
import com.lanveria.customer.service.utils.ChatHttpService;
import com.lanveria.customer.service.utils.ChatTimeFormat;
import com.lanveria.customer.service.utils.ConversationCache;
import com.lanveria.customer.service.utils.CryptoUtils;
import com.lanveria.customer.service.utils.DensityUtil;
import com.lanveria.customer.service.utils.DialogUtil;
import com.lanveria.customer.service.utils.ImageUtils;
import com.lanveria.customer.service.utils.MessageFactory;
import com.lanveria.customer.service.utils.PermissionUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also the player's error listener and the long-click handler for text bubbles and robot menus;
 * see onError and onLongClick.
 */
public class ChatAdapter extends BaseAdapter implements OnErrorListener
	, OnLongClickListener {
	/**
	 * Created on the constructing thread, so the adapter must be built on a thread with a Looper,
	 * normally the UI thread; other threads post their refresh and scroll requests through it.
	 */
	Handler uiHandler;
	/**
	 * Index 0 is the oldest row: history pages are inserted at 0 and new messages are appended,
	 * and getView, getCount and the handler all read this list.
	 */
	List<MqttMessage> messages=null;
	private String topic;
	private String receiverId;
	protected ConversationClient serviceManager;
	private LayoutInflater inflater;
	private Activity hostActivity;
	private boolean use24HourFormat;
	private BaseActivity baseActivity;
	MediaPlayer mediaPlayer;
	private AnimationDrawable voiceAnimation = null;
	/**
	 * Static, so every adapter instance shares it: onPrepared sets voicePlaying and stopVoice
	 * clears it; VoiceCompletionListener sets voiceCompleted, playVoice clears it, and
	 * isRepeatClick reads it.
	 */
	public static boolean voicePlaying;
	public static boolean voiceCompleted;
	/**
	 * Static tap state read and written only by isRepeatClick to alternate play and stop on
	 * repeated taps of one position.
	 */
	private static int lastClickedPosition=-1;
	private static int sameItemClickCount=0;
	/**
	 * Cache for getLastMessageTime; null or empty means it is computed again from messages.
	 */
	protected String lastMessageTime;
	private boolean canLoadMore=true;
	/**
	 * Guards loadMoreMessages and loadMorePage so a second request is dropped while one runs; each
	 * onPostExecute clears it.
	 */
	private boolean loadingHistory;
	
	private String serviceAccount;
	/**
	 * Set together in onPrepared and passed to stopVoice when a bubble is tapped during playback.
	 */
	private MqttMessage playingMessage;
	private ViewHolder playingViewHolder;
	
	private DaoSession daoSession;
	private MessageDao messageDao;
	private DaoMaster daoMaster;
	/**
	 * Paging state for the local table: historyOffset is the next index into messageIds, and
	 * hasMoreHistory turns false after the last local page, which switches callers to network
	 * history.
	 */
	private boolean hasMoreHistory = true;
	private int historyOffset = 0;
	private SQLiteDatabase database;
	/**
	 * Value of serviceManager.getRawClientKey(); every local history query filters the From column
	 * by it.
	 */
	private String currentUserIdentity;
	/**
	 * Position-to-row-id cache of the current user's rows, filled once by loadMessageIds; rows
	 * that saveMessage inserts later are not added to it.
	 */
	private SparseArray<Long> messageIds = new SparseArray<Long>();
	private Hashtable<String, Long> contentWidthMap = new Hashtable<String, Long>();
	
	protected ChatHttpService uploader;
	/**
	 * The timer is one daemon timer per adapter, created on first use; timeoutTasks maps each
	 * message that awaits a publish result to its pending task, and the map is synchronized
	 * because the timer thread removes entries.
	 */
	private Timer timeoutTimer;
	private Map<MqttMessage, TimerTask> timeoutTasks;
	/*for copy用于复制发送出去的对话*/
	protected PopupWindow copyPopup;
	/**
	 * Message whose copy text the popup puts on the clipboard; onLongClick sets it before showing
	 * the popup.
	 */
	private MqttMessage copyMessage;
	private ClipboardManager clipboardManager;
	/*对于客服label选中之后显示相关信息*/
	protected PopupWindow userInfoPopup;
	
	/**
	 * Sets only the timeout map and the handler; messages stays null, so getCount returns 0, and
	 * no inflater, player or database is created.
	 */
	public ChatAdapter(){
		timeoutTasks=Collections.synchronizedMap(new HashMap<MqttMessage, TimerTask>());
		
		uiHandler=new ChatHandler(this);
	}
	
	/**
	 * context is cast to Activity, while initDatabase, the clipboard and the popups use
	 * baseActivity, which is set only when context is a BaseActivity. serviceManager and inflater
	 * are assigned before initDatabase and the popup setup because both read them.
	 */
	public ChatAdapter(Context context, String serviceAccount, String receiverId, String topic, MqttMessage.ChatType chatType) {
		timeoutTasks=Collections.synchronizedMap(new HashMap<MqttMessage, TimerTask>());
		
		this.serviceAccount = serviceAccount;
		this.receiverId=receiverId;
		this.topic=topic;
		uiHandler=new ChatHandler(this);
		if(context instanceof BaseActivity){
			baseActivity=(BaseActivity) context;
		}
		// Shared client for this context; it supplies the config, the user key, the header and
		// publishing.
		serviceManager=ConversationClient.getInstanceFor(context);
		use24HourFormat=serviceManager.getConfig().isUse24HourFormat();
		messages=new ArrayList<MqttMessage>();
		inflater = LayoutInflater.from(context);
		hostActivity = (Activity) context;
		mediaPlayer = new MediaPlayer();
		// Errors during playback reach onError below.
		mediaPlayer.setOnErrorListener(this);
		/*对于messages中的聊天记录需要从本地获取*/
		initDatabase();
		
		initCopyMenu();
		initUserInfoPopup();
	}

	public List<MqttMessage> getMessages() {
		return messages;
	}
	
	public void setCanLoadMore(boolean canLoadMore) {
		this.canLoadMore = canLoadMore;
	}
	
	public boolean isCanLoadMore() {
		return canLoadMore;
	}
	
	/**
	 * Scans from index 0, the oldest row, for the first message that is neither ROBOT nor HINT and
	 * returns its time as a string. Sent rows use msgTime and received rows pullmsgTime. A time of
	 * 1500 gives "1500"; a time of 0 or no matching row gives an empty string.
	 */
	public String computeLastMessageTime(){
		MqttMessage oldestMessage = null;
		for (MqttMessage message : messages) {
			if (message.getType() != MqttMessage.Type.ROBOT
					&& message.getType() != MqttMessage.Type.HINT) {
				oldestMessage = message;
				break;
			}
		}
		if (oldestMessage == null) {
			return "";
		}
		
		long messageTime = oldestMessage.getDirect()==Direct.SEND ? oldestMessage.getMsgTime() : oldestMessage.getPullmsgTime();
		// The ternary mixes long and String, so String.valueOf receives an Object: either the
		// boxed time or the empty string.
		return String.valueOf(messageTime!=0 ? messageTime : "");
	}
	
	/**
	 * Recomputes only while the cache is null or empty; a cached value stays until
	 * setLastMessageTime replaces it.
	 */
	public String getLastMessageTime(){
		if(TextUtils.isEmpty(lastMessageTime)){
			lastMessageTime=computeLastMessageTime();
		}
		return 	lastMessageTime;
	}
	
	public void setLastMessageTime(String time){
		lastMessageTime=time;
	}

	/**
	 * Appends at the newest end without notifying the ListView; a refresh such as
	 * refreshAndScrollToBottom has to follow.
	 */
	public void addMessage(MqttMessage mm){
		if(messages==null){
			messages=new ArrayList<MqttMessage>();
		}
		messages.add(mm);
	}
	
	/**
	 * Removes the first element that equals msg; no refresh is triggered.
	 */
	public void removeMessage(MqttMessage msg) {
		if(messages == null){
			return;
		}
		messages.remove(msg);
	}
	
	/**
	 * Inserts the whole list starting at index and shifts existing rows down; index 0 places a
	 * history page above the current rows, and index must lie between 0 and the current size.
	 */
	public void addMessages(List<MqttMessage> messageList,int index){
		if(messages==null){
			messages=new ArrayList<MqttMessage>();
		}
		messages.addAll(index, messageList);
	}
	
	/**
	 * Runs on the calling thread during construction: opens the writable database through the
	 * DevOpenHelper, builds the session and DAO, reads the user key, then fills the id cache,
	 * which needs both the DAO and the key.
	 */
	private void initDatabase() {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(baseActivity, "lanveria_kefu.db", null);
        database = helper.getWritableDatabase();
        daoMaster = new DaoMaster(database);
        daoSession = daoMaster.newSession();
        messageDao = daoSession.getMessageDao();
        currentUserIdentity = serviceManager.getRawClientKey();
        
        loadMessageIds();
    }

    /**
     * Loads every row whose From equals the current user, reverses the list and stores each id
     * under its position 0, 1, 2 and so on; loadHistory and loadHistoryPage index into this cache.
     */
    private void loadMessageIds() {
        QueryBuilder<com.lanveria.customer.service.domain.Message> queryBuilder = messageDao.queryBuilder();
        queryBuilder.where(MessageDao.Properties.From.eq(currentUserIdentity));
        List<com.lanveria.customer.service.domain.Message> list = queryBuilder.list();
        // Rows listed as ids 5, 8, 9 end up cached as 0 to 9, 1 to 8, 2 to 5.
        Collections.reverse(list);
        // 写入缓存里
        int index = 0;
        for (com.lanveria.customer.service.domain.Message message : list) {
            messageIds.put(index++, message.getId());
        }
    }
    
    /**
     * Reads the next page of up to 20 local rows on a background thread and prepends it through
     * the host activity. When the read yields nothing, local paging ends and ten rows are
     * requested from the network, starting at the oldest shown time.
     */
    public void loadHistory() {
        new AsyncTask<Void, Void, List<MqttMessage>>() {
            
            @Override
            protected List<MqttMessage> doInBackground(Void... params) {

                List<com.lanveria.customer.service.domain.Message> list = new ArrayList<com.lanveria.customer.service.domain.Message>();
                
                // An empty cache or finished paging skips both queries, so an empty list reaches
                // onPostExecute and triggers the network request.
                int currentSize = messageIds.size();
                
                if (currentSize > 0 && hasMoreHistory) {
                    // A page is the rows of the cached ids historyOffset to historyOffset + 19
                    // (newest first in the cache), read oldest first. With 45 cached ids: ids at
                    // 0-19, then 20-39; the third call has 45-40-20 < 0 and takes the else branch.
                    if (currentSize - historyOffset - 20 >= 0) {
                        // 当前序列数够用
                        QueryBuilder<com.lanveria.customer.service.domain.Message> queryBuilder = messageDao.queryBuilder();
                        // between takes the older id first because the cache is newest first, so
                        // position historyOffset + 19 holds the smaller id.
                        queryBuilder.where(MessageDao.Properties.From.eq(currentUserIdentity),
                                MessageDao.Properties.Id.between(messageIds.get(20 + historyOffset - 1), messageIds.get(historyOffset)));
                        queryBuilder.limit(20);
                        queryBuilder.orderAsc(MessageDao.Properties.Id);
                        list = queryBuilder.list();
                        historyOffset += 20;
                    } else {
                        // 不够用
                        QueryBuilder<com.lanveria.customer.service.domain.Message> queryBuilder = messageDao.queryBuilder();
                        // At historyOffset 0 the key -1 is absent and the default Long.MAX_VALUE
                        // admits all of the user's rows; for example, 12 cached ids at offset 0
                        // fail the 20-row test and all 12 rows are read here.
                        queryBuilder.where(MessageDao.Properties.From.eq(currentUserIdentity),
                                MessageDao.Properties.Id.lt(messageIds.get(historyOffset - 1, Long.MAX_VALUE)));
                        queryBuilder.limit(currentSize);
                        // Last page: every cached row older than those shown, and paging stops;
                        // historyOffset goes back to 0.
                        queryBuilder.orderAsc(MessageDao.Properties.Id);
                        list = queryBuilder.list();
                        
                        hasMoreHistory = false;
						historyOffset = 0;
                    }
                }
                
                // The rows come back oldest first and keep that order in the display messages.
                return MessageFactory.toMqttMessages(list, baseActivity);
            }
            
            @Override
            protected void onPostExecute(List<MqttMessage> result) {
                // Runs on the UI thread. A non-empty page goes through baseActivity.addMessages,
                // not this adapter's addMessages.
                if(result != null && result.size() != 0){
                	baseActivity.addMessages(result, 0);
                } else {
					hasMoreHistory = false;
					
					requestRecentHistory();
				}
                
                // Cleared last, so a new request is accepted only after this page has been handed
                // on.
                loadingHistory = false;
            };
        }.execute();
    }
    
    /**
     * Works like loadHistory with a page size the caller chooses, but a short page is topped up
     * from the network with the missing count instead of a fixed ten-row request.
     */
    public void loadHistoryPage(final int pageSize) {
    	new AsyncTask<Void, Void, List<MqttMessage>>() {
			

			@Override
			protected List<MqttMessage> doInBackground(Void... params) {
				List<com.lanveria.customer.service.domain.Message> list = new ArrayList<com.lanveria.customer.service.domain.Message>();
				
				int currentSize = messageIds.size();
				
				if (currentSize > 0 && hasMoreHistory) {
					// Same paging as loadHistory() with pageSize in place of 20; e.g. pageSize 15
					// and 40 ids read the ids at 0-14, then 15-29, then the last page.
					if (currentSize - historyOffset - pageSize >= 0) {
						// 当前序列数够用
						QueryBuilder<com.lanveria.customer.service.domain.Message> queryBuilder = messageDao.queryBuilder();
						queryBuilder.where(MessageDao.Properties.From.eq(currentUserIdentity),
								MessageDao.Properties.Id.between(messageIds.get(pageSize + historyOffset - 1), messageIds.get(historyOffset)));
						queryBuilder.limit(pageSize);
						queryBuilder.orderAsc(MessageDao.Properties.Id);
						list = queryBuilder.list();
						historyOffset += pageSize;
					} else {
						// 不够用
						QueryBuilder<com.lanveria.customer.service.domain.Message> queryBuilder = messageDao.queryBuilder();
						queryBuilder.where(MessageDao.Properties.From.eq(currentUserIdentity),
								MessageDao.Properties.Id.lt(messageIds.get(historyOffset - 1, Long.MAX_VALUE)));
						queryBuilder.limit(currentSize);
						queryBuilder.orderAsc(MessageDao.Properties.Id);
						list = queryBuilder.list();
						
						hasMoreHistory = false;
						historyOffset = 0;
					}
				}
				
				return MessageFactory.toMqttMessages(list, baseActivity);
			}

			
			@Override
            protected void onPostExecute(List<MqttMessage> result) {
                // Only a full page counts as enough; a shorter one means the local rows ran out.
                if(result != null && result.size() >= pageSize){
                	baseActivity.addMessages(result, 0);
                } else {
                	//页面大小不够的时候，再请求历史数据补足
					hasMoreHistory = false;
					int count = pageSize;
					// Example: with pageSize 15 and 6 rows read locally, the 6 are prepended here
					// and 9 more are requested with offset 6. A null result requests all 15 with
					// offset 0.
					int dbOffset = result == null ? 0 : result.size();
					if(result != null){
						// Uses this adapter's own addMessages, which inserts without refreshing
						// the list.
						addMessages(result, 0);
						count = pageSize - result.size();
					}
					requestHistory(count, dbOffset);
				}
                
                loadingHistory = false;
            };
        }.execute();
    }
    
	/**
	 * Asks the history manager for 10 rows older than the oldest shown time, with no extra filter
	 * and offset 0.
	 */
	public void requestRecentHistory() {
		String startTime = getLastMessageTime();
		baseActivity.getHistoryManager().obtainNetworkHistory(startTime, 10, null, 0);
	}
	
	/**
	 * Same as requestRecentHistory, but with the caller's count and offset.
	 */
	public void requestHistory(int count,int offset) {
		 String startTime = getLastMessageTime();
		 baseActivity.getHistoryManager().obtainNetworkHistory(startTime, count, null, offset);
	}
	
	/**
	 * Load entry point: drops the call while a load runs; otherwise it reads local history while
	 * any remains and asks the network once local rows are used up.
	 */
	public void loadMoreMessages(){
		if(loadingHistory) {
			return;
		}
		
		setLoadingHistory(true);
		
		if(hasMoreHistory) {
			loadHistory();
		} else {
			requestRecentHistory();
		}
	}
	
	/**
	 * Paged form of loadMoreMessages; once local rows are used up it requests pageSize rows from
	 * the network at offset 0.
	 */
	public void loadMorePage(final int pageSize) {
		if(loadingHistory) {
			return;
		}
		
		setLoadingHistory(true);
		if (hasMoreHistory) {
			loadHistoryPage(pageSize);
		} else {
			requestHistory(pageSize,0);
		}
	}
	
	/**
	 * Builds the long-press copy popup once. The transparent background together with
	 * outside-touchable and focusable lets a tap outside the popup or the back key dismiss it.
	 */
	private void initCopyMenu() {
		
		clipboardManager = (ClipboardManager) baseActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		View view = inflater.inflate(R.layout.lanveria_kefu_longclick_menu_layout, null);
		copyPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		copyPopup.setOutsideTouchable(true);
		copyPopup.setTouchable(true);
		copyPopup.setFocusable(true);
		copyPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View copyView = view.findViewById(R.id.menu_copy);
		copyView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismisses first, then copies the text of the message that onLongClick stored.
				dismissCopyPopup();
				String content = copyMessage.getCopyContent();
				copyToClipboard(content);
			}
		});
	}
	
	/**
	 * Builds the popup shown when the user taps their own avatar. Its text is set once here as
	 * customName/serverId, so name and 42 give name/42; when customName equals the empty string,
	 * the inflated text stays.
	 */
	private void initUserInfoPopup() {
		View view = inflater.inflate(R.layout.lanveria_kefu_show_user_info, null);
		userInfoPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		userInfoPopup.setOutsideTouchable(true);
		userInfoPopup.setTouchable(true);
		userInfoPopup.setFocusable(true);
		userInfoPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		String customName = serviceManager.getConfig().getCustomName();
		String serverId = serviceManager.getConfig().getServerId();
		if(!"".equals(customName)) {
			customName += "/"+serverId;
			TextView textView = (TextView)view.findViewById(R.id.show_user_info);
			textView.setText(customName);
		}
	}
	
	public boolean isLoadingHistory() {
		return loadingHistory;
	}

	public synchronized void setLoadingHistory(boolean loadingHistory) {
		this.loadingHistory = loadingHistory;
	}

	@Override
	public int getCount() {
		return messages==null?0:messages.size();
	}
	
	/**
	 * Posts two messages that the handler runs in order, a refresh first and then a scroll to the
	 * last row, so the scroll sees the new count. Any thread may call it because the work runs on
	 * the handler's thread.
	 */
	public void refreshAndScrollToBottom(){
		uiHandler.sendMessage(uiHandler.obtainMessage(0));
		uiHandler.sendMessage(uiHandler.obtainMessage(1));
	}
	
	/**
	 * Like refreshAndScrollToBottom, but selects the given position after the refresh.
	 */
	public void refreshAndScrollTo(int position) {
		uiHandler.sendMessage(uiHandler.obtainMessage(0));
		Message msg = uiHandler.obtainMessage(2);
		msg.arg1 = position;
		uiHandler.sendMessage(msg);
	}
	
	@Override
	public MqttMessage getItem(int position) {
		// Returns null past the end of the list; getView and getItemViewType depend on that null
		// check.
		return (messages!=null&&position<messages.size())?messages.get(position):null;
	}
	
	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever history is prepended.
		return position;
	}
	

	/**
	 * Holds the adapter weakly so queued messages do not keep it alive. what 0 refreshes, 1
	 * selects the last row and 2 selects msg.arg1; both scroll cases need a BaseActivity host to
	 * get its ListView.
	 */
	private static final class ChatHandler extends Handler{
		private WeakReference<ChatAdapter> owner;
		
		public ChatHandler(ChatAdapter chatAdapter){
			owner=new WeakReference<ChatAdapter>(chatAdapter);
		}
		
		private void notifyAdapter(){
			if(owner!=null){
				owner.get().notifyDataSetChanged();
			}
		}
		
		@Override
		public void handleMessage(Message msg){
			if(owner!=null){
				ChatAdapter adapter=owner.get();
				switch (msg.what) {
				case 0:
					notifyAdapter();
					break;
				case 1:
					if(adapter.hostActivity instanceof BaseActivity){
						ListView lv=((BaseActivity) adapter.hostActivity).getListView();
						// Selecting the last index brings the newest message into view; an empty
						// list is left alone.
						if (adapter.messages.size() > 0) {
							lv.setSelection(adapter.messages.size() - 1);
						}
					}
					break;
				case 2:
					int position = msg.arg1;
					if(adapter.hostActivity instanceof BaseActivity){
						ListView lv=((BaseActivity) adapter.hostActivity).getListView();
						lv.setSelection(position);
					}
					break;
				default:
					break;
				}
			}
		}
	}


	/**
	 * Ids 0 to 17 map to type and direction pairs and must stay below getViewTypeCount; a received
	 * image gives 5 and a sent one gives 2. TXT splits further into voice call 12/13, video call
	 * 14/15, robot menu 16/17 and plain 0/1. HINT, SPLIT, ROBOT and a missing item give -1, which
	 * ListView treats as a type it does not recycle, so those rows are inflated fresh.
	 */
	@Override
	public int getItemViewType(int position) {

		MqttMessage message = getItem(position);
		if(message == null){
			return -1;
		}
		if (message.getType() == Type.TXT) {

			if (message.getBooleanAttribute("is_voice_call", false) ) {
				return message.direct == Direct.RECEIVE ? 13 : 12;
			}

			if (message.getBooleanAttribute("is_video_call", false) ) {
				return message.direct == Direct.RECEIVE ? 15 : 14;
			}
			/*对于ROBOT的类型进行判断*/
			if(message.isRobotMenuMessage()) {
				return message.direct == Direct.RECEIVE ? 17 : 16;
			}

			return message.direct == Direct.RECEIVE ? 0 : 1;
		}

		if (message.getType() == Type.IMAGE) {
			return message.direct == Direct.RECEIVE ? 5 : 2;
		}

		if (message.getType() == Type.LOCATION) {
			return message.direct == Direct.RECEIVE ? 4 : 3;
		}

		if (message.getType() == Type.VOICE) {
			return message.direct == Direct.RECEIVE ? 7 : 6;
		}

		if (message.getType() == Type.VIDEO) {
			return  message.direct == Direct.RECEIVE ? 9 : 8;
		}

		if (message.getType() == Type.FILE) {
			return  message.direct == Direct.RECEIVE ? 11 : 10;
		}

		return -1;
	}


	@Override
	public int getViewTypeCount() {
		// Must exceed every id returned above; 18 covers 0 to 17.
		return 18;
	}
	
	/**
	 * Picks the layout from type and direction. TXT reaches default, where the call attributes
	 * choose the call layouts, and a sent ROBOT reply reuses the plain sent-message layout. Views
	 * are inflated without a parent.
	 */
	private View inflateRow(MqttMessage message, int position) {
		switch(message.getType()) {
			case LOCATION: {
				return message.direct == Direct.RECEIVE ? inflater.inflate(R.layout.row_received_location, null) :
						inflater.inflate(R.layout.row_sent_location,null);
			}
			case IMAGE: {
				return message.direct == Direct.RECEIVE ? inflater.inflate(R.layout.row_received_picture, null) :
						inflater.inflate(R.layout.row_sent_picture,null);
			}

			case VOICE: {
				return message.direct == Direct.RECEIVE ? inflater.inflate(R.layout.row_received_voice, null) :
						inflater.inflate(R.layout.row_sent_voice,null);
			}

			case VIDEO: {
				return message.direct == Direct.RECEIVE ? inflater.inflate(R.layout.row_received_video, null) :
						inflater.inflate(R.layout.row_sent_video,null);
			}

			case FILE: {
				return message.direct == Direct.RECEIVE ? inflater.inflate(R.layout.row_received_file, null) :
						inflater.inflate(R.layout.row_sent_file, null);
			}
			case HINT: {
				return inflater.inflate(R.layout.row_received_hint, null);
			}
			
			case SPLIT: {
				return inflater.inflate(R.layout.row_history_hint, null);
			}
			
			case ROBOT: 
				return message.direct == Direct.RECEIVE ? inflater.inflate(R.layout.row_received_menu, null) :
					inflater.inflate(R.layout.row_sent_message, null);
			default: {
				if (message.getBooleanAttribute("is_voice_call", false)) {
					return message.direct == Direct.RECEIVE ? inflater.inflate(R.layout.row_received_voice_call, null) :
							inflater.inflate(R.layout.row_sent_voice_call, null);
				}

				if (message.getBooleanAttribute("is_video_call", false)) {
					return message.direct == Direct.RECEIVE ? inflater.inflate(R.layout.row_received_video_call, null) :
							inflater.inflate(R.layout.row_sent_video_call, null);
				}

				return message.direct == Direct.RECEIVE ? inflater.inflate(R.layout.row_received_message, null) :
						inflater.inflate(R.layout.row_sent_message, null);
			}
		}
	}
	
	@SuppressLint("NewApi") @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final MqttMessage message = getItem(position);
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = inflateRow(message, position);
			
			if (message.getType() == Type.IMAGE) {// 图片消息(接收或者发送)
				try {
					/*拿到当前消息的holder对象*/
					holder.icon = (ImageView) convertView.findViewById(R.id.iv_sendPicture);
					holder.userHead=(ImageView) convertView.findViewById(R.id.iv_userhead);
					holder.detailText= (TextView) convertView.findViewById(R.id.percentage);
					holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
					holder.statusIcon=(ImageView) convertView.findViewById(R.id.msg_status);
				} catch (Exception e) {
				}
			} else if (message.getType() == Type.TXT) {// 文本消息(包括发送的和接收的)
				try {
					holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_sending);
					holder.statusIcon=(ImageView) convertView.findViewById(R.id.msg_status);
					holder.userHead=(ImageView) convertView.findViewById(R.id.iv_userhead);
					holder.contentView = (TextView) convertView.findViewById(R.id.tv_chatcontent);
					holder.titleText = (TextView) convertView.findViewById(R.id.tvTitle);//机器人类型消息内容
					holder.linksLayout = (LinearLayout) convertView.findViewById(R.id.ll_layout);//机器人类型menu
				} catch (Exception e) {
				}
				// 语音、视频通话消息
				if (message.getBooleanAttribute("is_voice_call", false) || message.getBooleanAttribute("is_video_call", false)) {
					holder.icon = (ImageView) convertView.findViewById(R.id.iv_call_icon);
					holder.contentView = (TextView) convertView.findViewById(R.id.tv_chatcontent);
				}
			} else if (message.getType() == Type.ROBOT) {// 机器人消息
				try {
					holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_sending);
					holder.statusIcon=(ImageView) convertView.findViewById(R.id.msg_status);
					holder.userHead=(ImageView) convertView.findViewById(R.id.iv_userhead);
					holder.contentView = (TextView) convertView.findViewById(R.id.tv_chatcontent);
					holder.titleText = (TextView) convertView.findViewById(R.id.tvTitle);
					holder.linksLayout = (LinearLayout) convertView.findViewById(R.id.ll_layout);
					holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.ll_chatcontent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(message.getType() ==  Type.VOICE) {// 语音消息
				try {
					// For voice rows contentView is the bubble layout; setVoiceBubbleWidth changes
					// its width, and its tag holds the position.
					holder.contentView = (RelativeLayout) convertView.findViewById(R.id.bubble);
					holder.icon = (ImageView) convertView.findViewById(R.id.iv_voice);
					holder.userHead=(ImageView) convertView.findViewById(R.id.iv_userhead);
					holder.detailText=(TextView) convertView.findViewById(R.id.tv_length);
					holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_sending);
					holder.statusIcon=(ImageView) convertView.findViewById(R.id.msg_status);
				} catch (Exception e) {
				}
			} else if(message.getType() == Type.LOCATION){// 位置
				try {
					holder.userHead=(ImageView) convertView.findViewById(R.id.iv_userhead);
					holder.contentView=(TextView) convertView.findViewById(R.id.tv_location);
					holder.progressBar=(ProgressBar)convertView.findViewById(R.id.pb_sending);
					holder.statusIcon = (ImageView)convertView.findViewById(R.id.msg_status);
				} catch (Exception e) {
				}
			} else if(message.getType() == Type.VIDEO){//视频
				try {
					holder.icon=(ImageView) convertView.findViewById(R.id.chatting_content_iv);//视频缩略图
					holder.userHead=(ImageView) convertView.findViewById(R.id.iv_userhead);
					holder.contentView=(TextView) convertView.findViewById(R.id.percentage);
					holder.progressBar=(ProgressBar)convertView.findViewById(R.id.progressBar);
					holder.statusIcon = (ImageView)convertView.findViewById(R.id.msg_status);
					holder.detailText = (TextView)convertView.findViewById(R.id.chatting_length_iv);//视频时长
				} catch (Exception e) {
				}
			} else if(message.getType() == Type.FILE) {//文件
				try {
					holder.userHead=(ImageView) convertView.findViewById(R.id.iv_userhead);
					holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_sending);
					holder.statusIcon = (ImageView) convertView.findViewById(R.id.msg_status);//成功、错误标示
					holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.ll_file_container);
					holder.contentView = (TextView) convertView.findViewById(R.id.percentage);//进度百比 1%...
				} catch (Exception e) {
				}
			} else if(message.getType() == Type.HINT){
				try {
					holder.contentView=(TextView) convertView.findViewById(R.id.lanveria_kefu_hint_tips_val);
				} catch (Exception e) {
				}
			}
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		 // 更改背景
		 if(serviceManager.isAgent() && message.getType() != Type.IMAGE
				 && message.getType() != Type.HINT) {
			try {
				if(message.direct==Direct.SEND){
					holder.contentView.setBackgroundResource(R.drawable.lanveria_kefu_chatto_vip_bg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		 /*当历史记录分割符的时候，不需要加载用户头像，所以这里加了相关判断条件*/
		 if(message.getType() != Type.HINT && message.getType() != Type.SPLIT){
		 	// Runs on every bind, so a reused avatar is reloaded and its click listener is rebound
		 	// to this row's message.
		 	loadUserHead(message,holder.userHead);
		 }
		 /*对于不同的类型需要进行不同的处理*/

		 switch (message.getType()){
			 case IMAGE:
				 bindImageMessage(message, holder, position, convertView);
				 break;
			 case VOICE:
				 bindVoiceMessage(message, holder, position, convertView);
				 break;
			 case HINT:
				 handleHintMessage(message, holder, position, convertView);
				 break;
			 case ROBOT:
				 bindRobotMessage(message, holder, position);
				 break;
			 case TXT:
				 bindTextMessage(message,holder,position);
				 break;
			 default:
				 break;
		 }

		 if (message.direct == Direct.SEND && message.getType() != Type.HINT) {
			 /**
			  * 重新发送消息
			  */
			 convertView.findViewById(R.id.msg_status).setOnClickListener(new OnClickListener() {

				 @Override
				 public void onClick(View v) {
					 DialogUtil.showConfirmDialog(baseActivity,
							 baseActivity.getResources().getString(R.string.lanveria_kefu_resend_msg)
							 , new OnClickListener() {

								 @Override
								 public void onClick(View v) {
									 message.setStatus(MqttMessage.Status.RESEND);
									 notifyDataSetChanged();
								 }
							 }, null);
				 }
			 });
		 }


		 /*当条目是系统消息的历史分割符时，不需要添加时间，所以这里也添加了相关处理*/
		 if(message.getType() != Type.SPLIT){
			 /**
			  * 时间戳
			  */
			 TextView timestamp = (TextView) convertView.findViewById(R.id.timestamp);
			 // The first row always shows its time. A later row hides it when isWithin30Seconds
			 // returns true for its msgTime and the previous row's, so a run of close messages
			 // shows a single stamp.
			 if (position == 0) {
				 timestamp.setText(ChatTimeFormat.formatChatTime(hostActivity, new Date(message.getMsgTime()), use24HourFormat));
				 timestamp.setVisibility(View.VISIBLE);
			 } else {
				 MqttMessage previousMessage = getItem(position - 1);
				 if (previousMessage != null
						 && ChatTimeFormat.isWithin30Seconds(message.getMsgTime(),
						 previousMessage.getMsgTime())) {
					 timestamp.setVisibility(View.GONE);
				 } else {
					 timestamp.setText(ChatTimeFormat.formatChatTime(hostActivity, new Date(message.getMsgTime()), use24HourFormat));
					 timestamp.setVisibility(View.VISIBLE);
				 }
			 }
		 }

		return convertView;
	}

	/**
	 * 处理系统提示消息
	 * @param message
	 * @param holder
	 * @param position
	 * @param convertView
	 */
	private void handleHintMessage(final MqttMessage message, ViewHolder holder, final int position, View convertView) {
		// The body is copied into a new String. When the reconnect phrase appears,
		// setClickableReconnectText shows the text up to and including the phrase, with the phrase
		// tappable.
		String hintText = new String(message.getTextMessageBody());
		TextView textView = (TextView)holder.contentView;
		if (hintText.contains(baseActivity.getResources().getString(R.string.lanveria_kefu_reconnect_message))) {
			if (!setClickableReconnectText(textView, message, hintText,
					baseActivity.getResources().getString(R.string.lanveria_kefu_reconnect_message))) {
				textView.setText(hintText);
			}
		} else{
			textView.setText(hintText);
		}
	}

	/**
	 * 将提示中的重新连接文字设置为可点击
	 * @param view
	 * @param message
	 * @param originText
	 * @param subString
	 */
	private boolean setClickableReconnectText(TextView view,
											  final MqttMessage message, String originText, String subString) {
		int startIndex = originText.indexOf(subString);
		if (startIndex > startIndex + subString.length())
			return false;


		SpannableStringBuilder builder = new SpannableStringBuilder();

		Spannable reconnectSpan = new SpannableString(subString);

		// Text after the matched phrase is dropped: 'ab' + phrase + 'cd' is shown as 'ab', two
		// non-breaking spaces, then the phrase.
		String prefix = originText.substring(0, startIndex);

		// Once a tap has acked the hint, the phrase is drawn in the clicked color with no span, so
		// it cannot be tapped again; until then NetworkRetrySpan handles the tap.
		if(message.isAcked()){
			view.setClickable(false);
			reconnectSpan.setSpan(new ForegroundColorSpan(baseActivity.getResources().getColor(R.color.lanveria_kefu_robot_msg_clicked)), 0, subString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}else{
			reconnectSpan.setSpan(new NetworkRetrySpan(message), 0,
					subString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		builder.append(reconnectSpan);

		view.setText(TextUtils.concat(prefix, Html.fromHtml("&nbsp;&nbsp;"), builder));

		// LinkMovementMethod is what routes taps on the text to the ClickableSpan.
		view.setMovementMethod(LinkMovementMethod.getInstance());
		return true;
	}
	
	
	/**
	 * Sent rows load the user's own avatar; received rows load whatever AvatarLoader.loadAvatar
	 * gives for an empty id.
	 */
	private void loadUserHead(final MqttMessage message, ImageView userHead) {
		if (message.direct == Direct.SEND) {//发送方
			AvatarLoader.loadSelfAvatar(baseActivity, userHead);
		} else {//接收方
			AvatarLoader.loadAvatar(baseActivity, "", userHead);
		}
		
		userHead.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view){
				if(message.getDirect() == Direct.SEND && message.getType() != Type.HINT) {
					// Placed at the avatar's horizontal center and raised above it by the avatar
					// height plus 30dp.
					userInfoPopup.showAsDropDown(view, view.getWidth()/2, -(view.getHeight() + DensityUtil.dip2px(baseActivity, 30.0F)));
				}
			}
		});
	}
	
	/**
	 * Bind image message
	 * 
	 * @param message
	 * @param holder
	 * @param position
	 * @param convertView
	 */
	private void bindImageMessage(final MqttMessage message, ViewHolder holder, int position, View convertView) {
		// Until the image file is on disk the row is left unbound, status views included; the
		// download callbacks refresh the list, and this method then runs again.
		if(!ensureLocalFile(message,Type.IMAGE)) {
			return;
		}

		// With storage read access granted, the real image is loaded; otherwise a placeholder icon
		// is shown and no click handler is set.
		if(PermissionUtils.requestPermission(baseActivity, Manifest.permission.READ_EXTERNAL_STORAGE, 101,false)){
			// 依据图片大小调整大小
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			// Only the width and height are read into bitmapOptions; no pixels are decoded.
			bitmapOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(message.getSourceRealPath(baseActivity), bitmapOptions);

			final int defaultLongitudinalWidth = 400;// 默认的长线宽
			// sample comes from ImageUtils for a 400 by 400 target. If it is 4, a 1600 by 1200
			// file loads at 400 by 300; a side that divides to 0 is raised to 1.
			int sample = ImageUtils.calculateInSampleSize(bitmapOptions, defaultLongitudinalWidth, defaultLongitudinalWidth);
			RequestCreator requestCreator = Picasso.with(baseActivity).load(message.getSourceUri());
			requestCreator.resize(bitmapOptions.outWidth / sample == 0 ? 1 : bitmapOptions.outWidth / sample, bitmapOptions.outHeight
					/ sample == 0 ? 1 : bitmapOptions.outHeight / sample);
			requestCreator.into(holder.icon);
			// 更改背景
			if(serviceManager.isAgent()) {
				holder.icon.setBackgroundResource(R.drawable.lanveria_kefu_chatto_vip_bg);
			}else {
				holder.icon.setBackgroundResource(R.drawable.lanveria_kefu_chatto_bg);
			}
			// Opens the full-screen browser with a one-element array holding the local path; an
			// empty path does nothing.
			holder.icon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					String filePath =  message.getSourceRealPath(baseActivity);
					if (!TextUtils.isEmpty(filePath)) {
						Intent intent = new Intent(baseActivity, LanveriaImageBrowser.class);
						String[] array = { filePath };
						intent.putExtra("imagePaths", array);
						baseActivity.startActivity(intent);
					}
				}
			});

		}else{
			Picasso.with(baseActivity).load(R.drawable.appkefu_panel_pic_icon_pressed).into(holder.icon);
		}

		// Only sent images show status: SUCCESS hides all three views, FAIL shows the retry icon,
		// and INPROGRESS shows the spinner and the percentage from getCurUploadLength.
		if (message.direct == Direct.SEND) {
			switch (message.status) {
				case SUCCESS: // 发送成功
					holder.progressBar.setVisibility(View.GONE);
					holder.statusIcon.setVisibility(View.GONE);
					holder.detailText.setVisibility(View.GONE);
					break;
				case FAIL: // 发送失败
					holder.progressBar.setVisibility(View.GONE);
					holder.statusIcon.setVisibility(View.VISIBLE);
					holder.detailText.setVisibility(View.GONE);
					break;
				case INPROGRESS: // 发送中
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.statusIcon.setVisibility(View.GONE);
					holder.detailText.setVisibility(View.VISIBLE);
					holder.detailText.setText(message.getCurUploadLength() + "%");
					break;
				// Without an upload URL the file never reached the server, so uploader, which
				// setUploader must have set, uploads it again; with a URL only the message is
				// published again.
				case RESEND:
					//没有上传地址时重新上传文件，否则直接重新发送
					if(TextUtils.isEmpty(message.getUploadUrl())) {
						uploader.uploadFile(message, new File(message.getSourceRealPath(baseActivity)), Type.IMAGE);
					}else{
						resendMessage(message,holder);
					}
					break;
				default:
					// Any other status means the message has not gone out yet, so sendNewMessage
					// saves and publishes it.
					sendNewMessage(message, holder);
					break;
			}
		}
	}

	/**
	 * Returns true only if the local file exists. Otherwise, when there is an upload URL, starts a
	 * download and returns false; the callbacks change status and rebind the row, which then finds
	 * the file. A row whose download is running or has failed starts none. With neither, the row
	 * stays empty.
	 */
	private boolean ensureLocalFile(final MqttMessage message,Type type) {
		// An empty real path counts as no local file.
		File file = TextUtils.isEmpty(message.getSourceRealPath(baseActivity)) ? null : new File(message.getSourceRealPath(baseActivity));
		if(file != null && file.exists()) {
			return true;
		} else {
			// 本地文件不存在，有上传地址时通过okhttp去下载
			if(!TextUtils.isEmpty(message.getUploadUrl()) && message.status != MqttMessage.Status.INPROGRESS
					&& message.status != MqttMessage.Status.FAIL){
				// The download goes to the message's own real path, and onResponse stores that
				// location back on the message.
				final File targetFile = new File(message.getSourceRealPath(baseActivity));
				OkHttpUtils
						.get()
						.url(message.getUploadUrl())
						.build()
						.execute(new FileCallBack(targetFile.getParent(), targetFile.getName()) {
							@Override
							public void onBefore(Request request) {
								// INPROGRESS is set before the request runs, so binds during the
								// download fail the status test above and start no second
								// download.
								message.setStatus(MqttMessage.Status.INPROGRESS);
								/*显示收到图片消息的进度，来表示正在下载*/
								notifyDataSetChanged();
							}
							@Override
							public void inProgress(float progress, long total) {

							}
							@Override
							public void onError(Call call, Exception e) {
								// FAIL keeps this method from trying again, and the row stays
								// without content.
								message.setStatus(MqttMessage.Status.FAIL);
								notifyDataSetChanged();
							}

							@Override
							public void onResponse(File response) {
								String filePath = response.getAbsolutePath();
								/*设置当前下载图片的路径，支持点击显示大图*/
								message.setSourceRealPath(filePath);
								message.setStatus(MqttMessage.Status.SUCCESS);
								notifyDataSetChanged();
							}
						});
			}
			return false;
		}
	}

	/**
	 * Bind text message
	 * @param mm
	 * @param holder
	 * @param position
	 */
	private void bindTextMessage(MqttMessage mm, ViewHolder holder, int position) {
		/*设置文本消息的文本内容，兼容表情显示*/
		Spannable span = ConversationCache.toSpannable(baseActivity, mm.getTextMessageBody());
		((TextView) holder.contentView).setText(span, TextView.BufferType.SPANNABLE);
		// The tag carries the message for onLongClick, which reads it from tv_chatcontent views.
		holder.contentView.setTag(mm);
		holder.contentView.setOnLongClickListener(this);

		// Only sent text rows track status; a status outside the listed cases sends the message
		// the first time the row is bound.
		if (mm.direct == Direct.SEND) {
			// 发送文本
			switch (mm.status) {
				case SUCCESS: // 发送成功
					holder.progressBar.setVisibility(View.GONE);
					holder.statusIcon.setVisibility(View.GONE);
					break;
				case FAIL: // 发送失败
					holder.progressBar.setVisibility(View.GONE);
					holder.statusIcon.setVisibility(View.VISIBLE);
					break;
				case INPROGRESS: // 发送中
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.statusIcon.setVisibility(View.GONE);
					break;
				case RESEND:
					resendMessage(mm,holder);
					break;
				default:
					sendNewMessage(mm,holder);
					break;
			}
		}
	}
	/**
	 * Bind voice message
	 * 
	 * @param message
	 * @param holder
	 * @param position
	 * @param convertView
	 */
	private void bindVoiceMessage(final MqttMessage message, final ViewHolder holder, int position, View convertView) {
		// Same wait-for-download rule as images: nothing is bound until the local file exists.
		if(!ensureLocalFile(message,Type.VOICE)) {
			return;
		}
		// Shows the length followed by two apostrophes, so 7 becomes 7''.
		holder.detailText.setText(message.getVoiceLength() + "''");

		// The position is stored as the bubble's tag and parsed back in the click handler for
		// isRepeatClick.
		holder.contentView.setTag(position);

		setVoiceBubbleWidth(holder, message.getVoiceLength());
		holder.contentView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any clip that is playing, in this row or another, is stopped first;
				// isRepeatClick then decides whether this tap starts playback or only stopped it.
				int position = Integer.parseInt(v.getTag() + "");
				Uri uri = message.getSourceUri();
				// A null Uri gives an empty path; playVoice returns at once for it because no such
				// file exists.
				String sourcePath= uri != null?uri.getPath():"";
				if(voicePlaying){
					stopVoice(getPlayingMessage(), getPlayingViewHolder());
				}

				if(!isRepeatClick(position)){
					playVoice(sourcePath,message,holder);
				}
			}
		});

		if (message.direct == Direct.SEND) {
			switch (message.status) {
				case SUCCESS: // 发送成功
					holder.progressBar.setVisibility(View.GONE);
					holder.statusIcon.setVisibility(View.GONE);
					break;
				case FAIL: // 发送失败
					holder.progressBar.setVisibility(View.GONE);
					holder.statusIcon.setVisibility(View.VISIBLE);
					break;
				case INPROGRESS: // 发送中
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.statusIcon.setVisibility(View.GONE);
					break;
				case RESEND:
					//如果没有云端url的时候，需要重新上传文件
					if(TextUtils.isEmpty(message.getUploadUrl())) {
						uploader.uploadFile(message, new File(message.getSourceRealPath(baseActivity)), Type.VOICE);
					}else{
						resendMessage(message,holder);
					}
					break;
				default:
					// Unsent voice messages are saved and published on their first bind, as text
					// rows are.
					sendNewMessage(message, holder);
					break;
			}
		}
	}

	/**
	 * 设置气泡的长度
	 * @param length
     */
	private void setVoiceBubbleWidth(ViewHolder holder, long length) {
		// Width in dp grows with the length in seconds: 84 up to 2 s, then 8 per second to 148 at
		// 10 s, 2 per second to 188 at 30 s, 1 per second to 208 at 50 s, and a flat 225 beyond. A
		// 5-second clip gets 84 + 3 * 8 = 108 dp.
		ViewGroup.LayoutParams params = holder.contentView.getLayoutParams();
		if(length<=2){
			params.width = DensityUtil.dip2px(hostActivity, 84);
		}else if(length<=10){
			params.width = DensityUtil.dip2px(hostActivity, (int) (84+(length-2)*8));
		}else if(length<=30){
			params.width = DensityUtil.dip2px(hostActivity, (int) (148+(length-10)*2));
		}else if(length<=50){
			params.width = DensityUtil.dip2px(hostActivity, (int) (188+(length-30)*1));
		}else{
			params.width = DensityUtil.dip2px(hostActivity, 225);
		}
		holder.contentView.setLayoutParams(params);
	}

	 /**
	  * Repeated taps on one position alternate between stop and play. A first tap on position 3
	  * after another position resets the count to 0 and returns false, so it plays. A second tap
	  * while it plays (voiceCompleted false) makes the count 1, odd, and returns true, so the clip
	  * the caller stopped is not restarted. A third tap makes 2 and plays. After a clip ends,
	  * voiceCompleted is true, the count stays, and an even count plays again.
	  */
	 protected synchronized boolean isRepeatClick(int position) {
		boolean equals = lastClickedPosition == position ? true : false;

		if (equals) {// 点击的是同一项
			if(!voiceCompleted) {
				sameItemClickCount++;
			}

			if(sameItemClickCount%2 != 0) {
				equals = true;
			} else {
				equals = false;
			}
		} else {// 点击的不是同一项
			sameItemClickCount = 0;
		}

		lastClickedPosition = position;
		return equals;
	 }

	 /**
	 * Play voice
	 * 
	 * @param filePath
	 */
	public void playVoice(String filePath,final MqttMessage message,
								   ViewHolder holder) {
		// Returns quietly when the file is missing. The player is rebuilt when stopVoice or the
		// completion listener has released it. reset clears any earlier source so setDataSource is
		// accepted, and prepareAsync returns at once, leaving the start to VoicePreparedListener.
		// Exceptions are only printed.
		try {
			// Cleared at the start of playback, so further taps on this row count toward the play
			// and stop toggle until the clip ends.
			voiceCompleted = false;
			File file = new File(filePath);
			if (!file.exists()) {
				return;// 文件不存在
			}
			
			if(mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnErrorListener(this);
			}
			
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}

			if (!TextUtils.isEmpty(filePath)) {
				mediaPlayer.reset();
				mediaPlayer.setDataSource(filePath);
				mediaPlayer.setOnPreparedListener(new VoicePreparedListener(this, message, holder));
				mediaPlayer.prepareAsync();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops the frame animation, puts back the still bubble icon for the direction, releases the
	 * player and nulls it so playVoice builds a new one, clears voicePlaying and refreshes.
	 * message and holder must be non-null; they come from onPrepared or the completion listener.
	 */
	public void stopVoice(MqttMessage message, ViewHolder holder) {
		if (voiceAnimation != null) {
			voiceAnimation.stop();
		}

		if (message.direct == Direct.RECEIVE) {//接受方
			holder.icon.setImageResource(R.drawable.chatfrom_voice_playing);
		} else {//发送方
			holder.icon.setImageResource(R.drawable.chatto_voice_playing);
		}

		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		voicePlaying=false;
		notifyDataSetChanged();
	}
	
	/**
	 * Sets the animation-list drawable for the direction and starts it. The drawable is kept in
	 * voiceAnimation so stopVoice can stop it, and the cast needs the resource to be an
	 * animation-list.
	 */
	final void startVoiceAnimation(MqttMessage message, ViewHolder holder) {
		if (message.direct == Direct.RECEIVE) {
			holder.icon.setImageResource(R.anim.lanveria_kefu_voice_from_icon);
		} else {
			holder.icon.setImageResource(R.anim.lanveria_kefu_voice_to_icon);
		}
		voiceAnimation = (AnimationDrawable) holder.icon.getDrawable();
		voiceAnimation.start();
	}
	
	
	/*在未点击任何一项之前，所有子项填充为相同的样式*/
	private void buildRobotMenu(MqttMessage robotMessage, LinearLayout layout, JSONArray links, int rowType) {
		// Rebuilds the menu from nothing because the layout may still hold items from an earlier
		// bind. rowType is the first link's type: 11 lays items in a row, each with a heart
		// (filled for the first, empty for the rest), and drops the numbers. Other types stack
		// items as 1.text, 2.text, except items whose value is 0, which show bare text. A
		// JSONException ends the loop and keeps the items already added.
		try {
			layout.removeAllViews();
			if (rowType == 11) {
				layout.setOrientation(LinearLayout.HORIZONTAL);
			}
			boolean isFirstStar = true;
			for (int i = 0; i < links.length(); i++) {
				String linkJson  = links.getString(i);
				JSONObject obj = new JSONObject(linkJson);
				// Each link is a JSON object string holding type, text and value; type chooses
				// what a tap does.
				final int itemType = obj.getInt(Constant.ROBOT_MESSAGE_LINKS_ITEM_TYPE);
				final TextView itemTextView = new TextView(baseActivity);
				final String itemText = obj.getString(Constant.ROBOT_MESSAGE_LINKS_ITEM_TEXT);
				int value = obj.getInt(Constant.ROBOT_MESSAGE_LINKS_ITEM_VALUE);
				if (rowType == 11 || value == 0) {
					itemTextView.setText(itemText);
				} else {
					itemTextView.setText((i + 1) + "." + itemText);
				}
				itemTextView.setTextSize(15);
				itemTextView.setMaxWidth(DensityUtil.dip2px(hostActivity, 200.0F));
				itemTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
				final int itemIndex = i;
				try {
					XmlResourceParser colorXml = baseActivity.getResources().getXml(R.drawable.lanveria_kefu_menu_msg_text_color);
					itemTextView.setTextColor(ColorStateList.createFromXml(baseActivity.getResources(), colorXml));
				} catch (Exception e) {
					e.printStackTrace();
				}
				//已点击过的项保持点击后的前景色
				for (Integer clickedIndex : robotMessage.getViewIndexes()) {
					if (clickedIndex == i) {
						itemTextView.setTextColor(hostActivity.getResources().getColor(R.color.lanveria_kefu_robot_msg_clicked));
					}
				}
				// An acked menu has every item disabled. A tap on a type 11 item acks the message,
				// so that menu takes a single choice.
				if(robotMessage.isAcked()){
					itemTextView.setEnabled(false);
				}
				itemTextView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The color changes first; in production mode a toast then ends the tap
						// before the index is recorded.
						itemTextView.setTextColor(hostActivity.getResources().getColor(R.color.lanveria_kefu_robot_msg_clicked));
						if (serviceManager.isProductionMode()) {
							ToastUtils.show(baseActivity, baseActivity.getString(R.string.lanveria_kefy_self_service_not_available), Toast.LENGTH_SHORT);
							return ;
						}
						if (rowType == 11)
							robotMessage.setAcked(true);
						robotMessage.addViewIndex(itemIndex);
						// Item type 21 opens the leave-message screen instead of sending anything.
						if (itemType == 21) {
							((BaseActivity) hostActivity).openLeaveMessage();
						} else {
							// Otherwise the raw link JSON is wrapped in a ChatMessage whose type
							// is the ROBOT ordinal plus one, written as text, and published
							// directly with no callback. Unlike RobotLinkSpan's path, the reply is
							// not added to messages.
							BoyimProto.ChatMessage message = BoyimProto.ChatMessage.newBuilder()
									.setHeader(serviceManager.getHeader())
									.setSessionId(ConversationClient.getInstanceFor(hostActivity).getConfig().getSessionId())
									.setSeqId(System.currentTimeMillis())
									.setType("" + (MqttMessage.Type.ROBOT.ordinal() + 1))
									.setMsg(linkJson).build();
								MqttMessage sendMessage = new MqttMessage(message.toByteArray());
								sendMessage.setTextMessageBody(itemText);
								sendMessage.setType(MqttMessage.Type.ROBOT);
								sendMessage.setMsgTime(System.currentTimeMillis());
								sendMessage.direct = Direct.SEND;
							serviceManager.sendToHandle(hostActivity, topic, receiverId, sendMessage, null);
				}
					}
				});
				// Items get 3dp above and below; in the row layout each item after the first also
				// gets 20dp on the left before its heart.
				LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParam.bottomMargin = DensityUtil.dip2px(baseActivity, 3.0F);
				layoutParam.topMargin = DensityUtil.dip2px(baseActivity, 3.0F);
				if (rowType == 11) {
					LinearLayout starLayout = new LinearLayout(baseActivity);
					LinearLayout.LayoutParams textLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					ImageView starView = new ImageView(baseActivity);
					if (isFirstStar) {
						isFirstStar = false;
						starView.setImageResource(R.drawable.lanveria_kefu_satisfacted_heart);
					} else {
						starView.setImageResource(R.drawable.lanveria_kefu_notsatisfacted_heart);
					}
					if (i != 0) {
						layoutParam.leftMargin = DensityUtil.dip2px(baseActivity, 20.0F);
					}
					starLayout.addView(starView, layoutParam);
					textLayoutParam.leftMargin = DensityUtil.dip2px(baseActivity, 4.0F);
					starLayout.addView(itemTextView, textLayoutParam);
					layout.addView(starLayout);
				} else {
					layout.addView(itemTextView, layoutParam);
				}
			}
		} catch (JSONException e) {
			e.getMessage();
		}
	}

    /**
	* 分别设置机器人消息中每一条links记录
	*/
	private void bindRobotLinks(TextView textView, String robotHead, JSONArray links) {
		// Puts the head and every link text into one TextView: the head, two non-breaking spaces,
		// then the link texts back to back, each covered by a RobotLinkSpan carrying its whole
		// JSON item. With head H and links a and b the text is H, two spaces, ab. With no links
		// only the head shows. A JSONException leaves the view unchanged.
		try {
			final Spanned robotSpanned;
			int count = links.length();
			if (count > 0) {
				SpannableStringBuilder builder = new SpannableStringBuilder();

				for (int i = 0; i < count; i++) {
					String item = links.getString(i);
					JSONObject obj = new JSONObject(item);
					String linkText = obj.getString(Constant.ROBOT_MESSAGE_LINKS_ITEM_TEXT);
					Spannable span = new SpannableString(linkText);
					span.setSpan(new RobotLinkSpan(item,linkText), 0, linkText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					builder.append(span);
				}
				robotSpanned = (Spanned) TextUtils.concat(robotHead, Html.fromHtml("&nbsp;&nbsp;"), builder);
			} else {
				robotSpanned = (Spanned) TextUtils.concat(robotHead);
			}
			textView.setText(robotSpanned);
			// Without LinkMovementMethod the spans would not receive taps.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	     /**
	      * Sent rows are chosen replies and render and track status like text rows; RESEND has no
	      * case here and reaches default, which sends again through sendNewMessage, and
	      * saveMessage stores no ROBOT row. Received rows parse the body as a JSON object whose
	      * head, foot and links keys are named in Constant.
	      */
	     private void bindRobotMessage(MqttMessage message, ViewHolder holder,
									   final int position) {
       if (message.direct == Direct.SEND) {
           // 机器人字符类型
           holder.contentView.setTag(message);
           holder.contentView.setOnLongClickListener(this);
           Spannable span = ConversationCache.toSpannable(baseActivity, message.getTextMessageBody());
           ((TextView) holder.contentView).setText(span, TextView.BufferType.SPANNABLE);
           switch (message.status) {
               case SUCCESS: // 发送成功
                   holder.progressBar.setVisibility(View.GONE);
                   holder.statusIcon.setVisibility(View.GONE);
                   break;
               case FAIL: // 发送失败
                   holder.progressBar.setVisibility(View.GONE);
                   holder.statusIcon.setVisibility(View.VISIBLE);
                   break;
               case INPROGRESS: // 发送中
                   holder.progressBar.setVisibility(View.VISIBLE);
                   holder.statusIcon.setVisibility(View.GONE);
                   break;
               default:
                   sendNewMessage(message, holder);
                   break;
           }
       } else {
           // 机器人菜单类型
           holder.contentLayout.setTag(message);
           holder.contentLayout.setOnLongClickListener(this);
           try {
               String robotJsonStr = message.getTextMessageBody();
               JSONObject obj = new JSONObject(robotJsonStr);
               String arrayStr = obj.optString(Constant.ROBOT_MESSAGE_LINKS);
               // A missing links value, or the literal string null, gives a plain notice: the foot
               // text, or the head when the foot is empty, rendered from HTML.
               if (TextUtils.isEmpty(arrayStr) || "null".equals(arrayStr)) {
                   holder.linksLayout.setVisibility(View.GONE);
                   String robotFoot = obj.optString(Constant.ROBOT_MESSAGE_FOOT);
                   robotFoot = TextUtils.isEmpty(robotFoot) ? obj.optString(Constant.ROBOT_MESSAGE_HEAD) : robotFoot;
                   int dp_15 = DensityUtil.dip2px(baseActivity, 15.0F);
                   holder.titleText.setPadding(0, dp_15, 0, dp_15);
                   holder.titleText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                   holder.titleText.setText(Html.fromHtml(robotFoot));
               } else {
                   holder.linksLayout.setVisibility(View.VISIBLE);
                   JSONArray links = new JSONArray(arrayStr);
                   int count = links.length();
                   if(count > 0) {
                	   // The first link's type picks the form. Types 1, 2 and 11, type 31 with
                	   // exactly three links and type 21 with exactly two become a tappable menu
                	   // below the head; 31 or 21 with other counts become inline links in the
                	   // title. Any other first type sets nothing further.
                	   int firstLinkType = new JSONObject(links.getString(0)).getInt(Constant.ROBOT_MESSAGE_LINKS_ITEM_TYPE);
	                   	if ((firstLinkType == 1)
	                            || (firstLinkType == 2)
	                            || (firstLinkType == 11)
	                            || (count == 3 && firstLinkType == 31)
	                            || (count == 2 && firstLinkType == 21)) {
	                       holder.titleText.setText(obj.getString(Constant.ROBOT_MESSAGE_HEAD));
	                       buildRobotMenu(message, holder.linksLayout, links, firstLinkType);
	                   } else if ((firstLinkType == 31)
	                           || (firstLinkType == 21)) {
	                       holder.linksLayout.setVisibility(View.GONE);
	                       holder.titleText.setPadding(0, 15, 0, 15);
	                       holder.titleText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	                       final String robotHead = obj.getString(Constant.ROBOT_MESSAGE_HEAD);
	                       bindRobotLinks(holder.titleText, robotHead, links);
	                   }
                   }
               }
           } catch (Exception e) {
               e.printStackTrace();
           }
       }
	     }
	 	/**
		 * @param message 如果发送之前无该条消息发送，则发送新的消息
		 */
	 	public void sendNewMessage(final MqttMessage message,final ViewHolder holder){
			// For a message bound for the first time: it is saved locally before it is published.
			sendMessage(message,holder,true);
		}

	/**
	 * @param message 重新发送消息消息
	 */
	public void resendMessage(final MqttMessage message,final ViewHolder holder){
			// Publishes again without saving, since the row is already stored.
			sendMessage(message,holder,false);
		}

	/**
	 * 	   * the flag to make sure not duplicate saving message on resend.  
	 * @param message
	 * @param holder
	 * @param saveMessageFlag
	 */
	public void sendMessage(final MqttMessage message, final ViewHolder holder,boolean saveMessageFlag) {
		// INPROGRESS is set first, so binds while the publish is pending land in the INPROGRESS
		// case and do not send again. The steps run in order: save, notify the host through
		// onSendMessage, show progress, arm the 30-second timeout, then publish. Both callback
		// outcomes go to updateSendStatus.
		message.setStatus(Status.INPROGRESS);

		if(saveMessageFlag){
			saveMessage(message);
		}

		((BaseActivity)hostActivity).onSendMessage();
		// Every row type that reaches here (image, voice, text and robot) fills both status views
		// in getView.
		holder.statusIcon.setVisibility(View.GONE);
		holder.progressBar.setVisibility(View.VISIBLE);
		//设置一个定时器，如果30s还没有发送成功的话，将此消息设置成发送失败状态,
		//如果在此之前收到了服务器响应的话，需要将定时器取消
		scheduleTimeout(message, holder);
		serviceManager.sendToHandle(
				hostActivity, topic, receiverId, message, new ActionCallback(hostActivity, ActionCallback.ActionType.PUBLISH, topic) {

					@Override
					public void onSuccess() {
						// The timeout is cancelled before the status changes, so a timer that has
						// not fired cannot later turn SUCCESS into FAIL.
						cancelTimeout(message);
						message.setStatus(Status.SUCCESS);
						//发送成功后重置登录标志
						serviceManager.setLoginFlag(false);
						updateSendStatus(message, holder);
					}

					@Override
					public void onFailure(Throwable aThrowable) {
						message.setStatus(MqttMessage.Status.FAIL);
						updateSendStatus(message, holder);
					}

				});
	}

	/**
	 * @param message
	 * 将消息保存到数据库中，机器人消息不保存
	 */
	public void saveMessage(MqttMessage message){
		// ROBOT messages, and sessions whose config skip flag is "1", are not stored. When the
		// whole table, all users included, holds 100 or more rows, the one row returned by the raw
		// query with limit 0,1 is deleted first, so a table at 100 rows stays at 100. The insert
		// returns a SQLite row id, which is turned into the entity key and set on the message;
		// updateSendStatus later uses that key.
		if (message.getType() != Type.ROBOT && !"1".equals(ConversationClient.getInstanceFor(hostActivity).getConfig().getSkipStorageFlag()) ) {
			long count = messageDao.count();
			if (count >= 100) {
				List<com.lanveria.customer.service.domain.Message> list = messageDao.queryRaw("limit ?,?",
						"0",
						"1"
				);
				com.lanveria.customer.service.domain.Message msg = list.get(0);
				messageDao.delete(msg);
			}
			long rawId = messageDao.insert(MessageFactory.toDbMessage(message));
			Long key = messageDao.loadByRowId(rawId).getId();
			message.setId(key);
		}
	}
	
	
	/**
	 * Called from the publish callback or the timer thread, so the view changes are posted to the
	 * UI thread. FILE rows use INVISIBLE, which keeps their space, and other types use GONE. The
	 * stored row is updated only when the entity has a key, that is, after saveMessage inserted
	 * it.
	 */
	private void updateSendStatus(final MqttMessage mm, final ViewHolder holder) {
		hostActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				/*视频消息隐藏进度内容*/
				if(mm.getType() == Type.VIDEO){
					// VIDEO rows show the upload percentage in contentView, which is hidden once a
					// result arrives.
					holder.contentView.setVisibility(View.GONE);
				}
				
				if (mm.status == Status.SUCCESS) {
					if(mm.getType() == Type.FILE){
						holder.progressBar.setVisibility(View.INVISIBLE);
						holder.statusIcon.setVisibility(View.INVISIBLE);
					}else{
						holder.progressBar.setVisibility(View.GONE);
						holder.statusIcon.setVisibility(View.GONE);
					}

				} else if (mm.status == Status.FAIL) {
					if(mm.getType() == Type.FILE){
						holder.progressBar.setVisibility(View.INVISIBLE);
					}else{
						holder.progressBar.setVisibility(View.GONE);
					}
					holder.statusIcon.setVisibility(View.VISIBLE);
				}

				if ( mm.getType() != Type.ROBOT  && !"1".equals(serviceManager.getConfig().getSkipStorageFlag()) ) {
					com.lanveria.customer.service.domain.Message msg = MessageFactory.toDbMessage(mm);
					if ( messageDao.getKey(msg) != null ) {
						messageDao.update(msg);
					}
					notifyDataSetChanged();
				}
			}
		});

		// Posts the handler's refresh and scroll, which run after the status update above.
		refreshAndScrollToBottom();

	}

	public String getServiceAccount() {
		return serviceAccount;
	}

	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}

	/**
	 * Resets the shared player to idle. Returning false tells MediaPlayer the error was not
	 * handled, so it calls the completion listener if one is set.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mediaPlayer.reset();
		return false;
	}
	
	/**
	 * 声音预备监听器
	 */
	static class VoicePreparedListener implements 
	MediaPlayer.OnPreparedListener{
		/**
		 * The adapter, message and row holder are captured at tap time so that the playback state
		 * can be recorded when preparation finishes.
		 */
		final ChatAdapter adapter;
		final MqttMessage message;
		final ViewHolder holder;

		VoicePreparedListener(ChatAdapter adapter, final MqttMessage message, final ViewHolder holder) {
			this.adapter = adapter;
			this.message = message;
			this.holder = holder;
		}
		
		/**
		 * Marks playback as running, starts the adapter's player and hooks up the completion
		 * listener. It also starts the bubble animation and records the message and holder, so a
		 * tap on any bubble can stop this clip.
		 */
		@Override
		public void onPrepared(MediaPlayer mp) {
			voicePlaying=true;
			adapter.mediaPlayer.start();
			mp.setOnCompletionListener(new VoiceCompletionListener(this));
			adapter.startVoiceAnimation(message, holder);
			adapter.setPlayingMessage(message);
			adapter.setPlayingViewHolder(holder);
		}
	}
		
	/**
	 * Cached child views of one row. Which fields are filled depends on the message type at
	 * inflation, and any field missing from the layout stays null; contentView is a TextView for
	 * text-like rows and the bubble RelativeLayout for voice rows.
	 */
	public static class ViewHolder {
		ProgressBar progressBar;
		View contentView;
		ImageView icon;
		ImageView statusIcon;
		ImageView userHead;
		
		TextView detailText;//显示进度百分比或时长
		LinearLayout linksLayout;
		TextView titleText;
		//将线性父布局作为菜单的长按复制操作
		LinearLayout contentLayout;
	}
	
	/**
	 * Tappable link inside a robot message: payload is the link's full JSON item and linkText its
	 * label.
	 */
	class RobotLinkSpan extends ClickableSpan {
		private String payload;
		private String linkText;
		public RobotLinkSpan (String payload,String linkText) {
			this.payload = payload;
			this.linkText  = linkText ;
		}
		
		/**
		 * A label containing the leave-message string opens that screen. Otherwise the whole
		 * TextView's color changes, and a sent ROBOT message is appended to messages and the list
		 * refreshed instead of being published here. For any status other than SUCCESS, FAIL or
		 * INPROGRESS, binding that row reaches the default branch of bindRobotMessage, which sends
		 * it.
		 */
		@Override
		public void onClick(View view) {
          TextView textView = (TextView) view;

			if(serviceManager.isProductionMode()){
				ToastUtils.show(baseActivity, baseActivity.getString(R.string.lanveria_kefy_self_service_not_available), Toast.LENGTH_SHORT);
				return ;
			}

			//当用户点击留言进行该消息的标示
			if (linkText.contains(hostActivity.getResources().getString(R.string.lanveria_kefu_leave_message))) {
				((BaseActivity) hostActivity).openLeaveMessage();
			} else {
				textView.setTextColor(hostActivity.getResources().getColor(R.color.lanveria_kefu_robot_msg_clicked));
				//将消息按照普通消息发送
				BoyimProto.ChatMessage message = BoyimProto.ChatMessage.newBuilder()
						.setHeader(serviceManager.getHeader())
						.setSessionId(serviceManager.getConfig().getSessionId())
						.setSeqId(System.currentTimeMillis())
						.setType("" + (Type.ROBOT.ordinal() + 1))
						.setMsg(payload).build();
				MqttMessage sendMessage = new MqttMessage(message.toByteArray());
				sendMessage.setTextMessageBody(linkText);
				sendMessage.setType(Type.ROBOT);
				sendMessage.setMsgTime(System.currentTimeMillis());
				sendMessage.direct = Direct.SEND;
				messages.add(sendMessage);
				notifyDataSetChanged();
			}

		}
		
		/**
		 * Replaces the default link look, the link color and underline, with the normal robot text
		 * color and no underline or shadow.
		 */
		@Override 
		public void updateDrawState(TextPaint ds) {
		    super.updateDrawState(ds);
		    // 设置文本的颜色 
		    ds.setColor(baseActivity.getResources().getColor(R.color.lanveria_kefu_robot_msg_normal)); 
		    // 去掉下划线 
		    ds.setUnderlineText(false); 
		    // 去掉阴影
		    ds.clearShadowLayer(); 
		}
	}

	public ViewHolder getPlayingViewHolder() {
		return playingViewHolder;
	}

	public void setPlayingViewHolder(ViewHolder playingViewHolder) {
		this.playingViewHolder = playingViewHolder;
	}

	public MqttMessage getPlayingMessage() {
		return playingMessage;
	}

	public void setPlayingMessage(MqttMessage playingMessage) {
		this.playingMessage = playingMessage;
	}

	public void setUploader(ChatHttpService uploader){
		this.uploader=uploader;
	}

	/**
	 * Daemon timer, so it does not keep the process alive. At most one task is created per
	 * message; an existing map entry blocks a new one until the task runs or is cancelled.
	 */
	public void scheduleTimeout(final MqttMessage message, final ViewHolder holder) {
		// The task runs on the timer thread: it removes its own entry, marks the message FAIL and
		// hands the row to updateSendStatus, which posts to the UI thread. The delay is 30000 ms.
		if(timeoutTimer == null){
			timeoutTimer = new Timer(true);
		}
		TimerTask task=timeoutTasks.get(message);
		if(task==null) {
			task = new TimerTask() {
				@Override
				public void run() {
					timeoutTasks.remove(message);
					message.setStatus(Status.FAIL);
					updateSendStatus(message, holder);
				}
			};

			timeoutTimer.schedule(task, 30000);
			timeoutTasks.put(message, task);
		}
	}

	/**
	 * Removing the entry also lets a later scheduleTimeout for the same message arm a new task; a
	 * missing entry is ignored.
	 */
	public void cancelTimeout(MqttMessage message) {
		TimerTask task = timeoutTasks.remove(message);
		if (task != null) {
			task.cancel();
		}
	}

	/**
	 * Only the text bubble and the robot menu container, whose tags the bind methods set to the
	 * message, open the copy popup, and only when the message has copy text. The popup sits 50 px
	 * left of the view's center, above the view by its height plus 30dp. Returning false leaves
	 * the event unconsumed.
	 */
	@Override
	public boolean onLongClick(View view) {
		int viewID = view.getId();
		if (viewID == R.id.tv_chatcontent || viewID == R.id.ll_chatcontent) {
			dismissCopyPopup();
			copyMessage = (MqttMessage) view.getTag();
			String content = copyMessage.getCopyContent();
            if (!TextUtils.isEmpty(content)) {
				copyPopup.showAsDropDown(view, view.getWidth()/2 - 50, -(view.getHeight() + DensityUtil.dip2px(baseActivity, 30.0F)));
            }
		}
		return false;
	}
	
	/**
	 * Replaces the primary clip with plain text labelled simple text.
	 */
	public void copyToClipboard(String content) {
		ClipData data = ClipData.newPlainText("simple text", content);
		clipboardManager.setPrimaryClip(data);
	}

	/**
	 * Called before showing the popup and after the copy tap, so no more than one copy popup is on
	 * screen.
	 */
	public void dismissCopyPopup() {
        if (copyPopup.isShowing()) {
        	copyPopup.dismiss();
        }
	}

	/**
	 * Span on the reconnect phrase of a hint row.
	 */
	private class NetworkRetrySpan extends ClickableSpan {

		private MqttMessage message;

		public NetworkRetrySpan (MqttMessage message){
			this.message = message;
		}
		/**
		 * With no network it only shows a toast, and the hint stays tappable. Otherwise it acks
		 * the hint, so the next bind draws the phrase without a span, then asks the host to
		 * reconnect and refreshes.
		 */
		@Override
		public void onClick(View widget) {
			//判断网络状态
			if (!CryptoUtils.isNetworkAvailable(baseActivity)) {
				String netExceptionTips = baseActivity.getResources().getString(R.string.lanveria_kefu_network_exception_tip);
				Toast.makeText(baseActivity, netExceptionTips, Toast.LENGTH_LONG).show();
				return;
			}

			message.setAcked(true);

			//恢复聊天并且重新连接
			baseActivity.reconnect();


			notifyDataSetChanged();
		}

		/**
		 * Same look as RobotLinkSpan: normal robot text color, no underline, no shadow.
		 */
		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			// 设置文本的颜色
			ds.setColor(baseActivity.getResources().getColor(R.color.lanveria_kefu_robot_msg_normal));
			// 去掉下划线
			ds.setUnderlineText(false);
			// 去掉阴影
			ds.clearShadowLayer();
		}
	}
}
