package com.lanveria.customer.service.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.feedback.ReplyInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息状态管理类
 * 
 * 管理消息点击历史以及相关业务逻辑,
 * 并封装对ConfigPrefs中消息点击历史SharedPreferences的读写
 */
public class MessageStateManager {
    
    /**
     * Shared by every instance. persist() and loadState() set it to true, and while it is true
     * each loadState() call parses the stored preferences again.
     */
    private static boolean needsReload = true;
    
    private Context context;
    /**
     * Shape: type key ("inform", "comment", "complain") -> "completed" or "clicked" -> message id
     * -> stored reply length.
     */
    private Map<String, Map<String, Map<String, Integer>>> infos;
    private Map<String, Map<String, Integer>> tempInfos;
    
    /**
     * getTypeKey() is both the top-level key of the stored JSON and the key into infos, so
     * renaming a key makes existing saved state unreadable.
     */
    public enum MessageType {
        INFORM {
			@Override
			public String getTypeKey() {
				return "inform";
			}
		},
        COMMENT {
			@Override
			public String getTypeKey() {
				return "comment";
			}
        	
        },
        COMPLAIN {
			@Override
			public String getTypeKey() {
				return "complain";
			}
        	
        };
        
        public abstract String getTypeKey();
    }
    
    public MessageStateManager(Context context) {
        this.context = context;
    }
    
    /**
     * Records msgId with its reply length as completed for this type. Exceptions are printed and
     * swallowed, so a failed save leaves the caller unaware.
     */
    public void markCompleted(MessageType type, String msgId, String reply, int length) {
    	
    	try {
    		infos = loadState(type);
    		if(infos == null && isUserReply(type, reply)) {
    			infos = new HashMap<String, Map<String,Map<String, Integer>>>();
    			// On the fresh empty map, getCompletedMap inserts an empty entry for the type and
    			// returns null, so the else branch builds the first "completed" map.
    			Map<String, Integer> completed = getCompletedMap(type);
    			if(completed != null) {
    				completed.put(msgId, length);
    			}else{
    				Map<String, Map<String, Integer>> typeInfo = infos.get(type.getTypeKey());
    				if(typeInfo == null) {
    					typeInfo = new HashMap<String, Map<String,Integer>>();
    					infos.put(type.getTypeKey(), typeInfo);
    				}
    				completed = new HashMap<String, Integer>();
    				completed.put(msgId, length);
    				typeInfo.put("completed", completed);
    			}
    			persist(type);
    		}
    		// If the stored length equals length, isMsgValid returns false, so an unchanged
    		// message is not written again.
    		if(infos != null && isMsgValid(type, msgId, reply, length)) {
    			putCompleted(type, msgId, length);
    			persist(type);
    		}

    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Works on the current infos without reloading. With no loaded state or no "completed" map,
     * nothing is removed or saved.
     */
    public void removeCompletedMsg(MessageType type, String msgId) {
    	try {
    		Map<String, Integer> completed = getCompletedMap(type);
    		if(completed == null)
    			return;
    		if(completed.containsKey(msgId)) {
    			completed.remove(msgId);
    		}
    		// The type's entry is replaced by one holding only "completed", so a "clicked" map for
    		// this type no longer reaches persist().
    		tempInfos = new HashMap<String, Map<String,Integer>>();
    		tempInfos.put("completed", completed);
    		infos.put(type.getTypeKey(), tempInfos);
    		persist(type);
    		tempInfos = null;
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Writes only this type's entry to that type's own preference key. Nothing is written when
     * infos has no entry for the type.
     */
    public void persist(MessageType type) throws JSONException {
        JSONObject info = buildStateJson(type);

        if (info != null) {
        	switch (type) {
        	case INFORM:
        		ConfigPrefs.setInformClickedNum(context, info.toString());
        		break;
        	case COMMENT:
        		ConfigPrefs.setCommentClickedNum(context, info.toString());
        		break;
        	case COMPLAIN:
        		ConfigPrefs.setComplainClickedNum(context, info.toString());
        		break;
        	default:
        		break;
        	}
            setNeedsReload(true);
        }
    }
    
	/**
	 * Example output: {"inform":{"completed":{"123":40},"clicked":{}}}. Clicked ids are not
	 * copied. Only an empty "clicked" object is written when that map exists.
	 */
	private JSONObject buildStateJson(MessageType type) throws JSONException {
		Map<String, JSONObject> stateMap = new HashMap<String, JSONObject>();
		Map<String, Object> typeMap = new HashMap<String, Object>();
		Map<String, Map<String, Integer>> info = infos.get(type.getTypeKey());
		if(info == null) return null;
		Map<String, Integer> completedMap = info.get("completed");
		Map<String, Integer> clickedMap = info.get("clicked");
		if(completedMap != null) {
			JSONObject completedJson = new JSONObject();
			Iterator<Entry<String, Integer>> it = completedMap.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, Integer> entry = it.next();
				completedJson.put(entry.getKey(), entry.getValue());
			}
			typeMap.put("completed", completedJson);
		}
		if(clickedMap != null) {
			typeMap.put("clicked", new JSONObject());
		}
		stateMap.put(type.getTypeKey(), new JSONObject(typeMap));
		return new JSONObject(stateMap);
	}
	
	/**
	 * Creates the type's "completed" map when it has none yet.
	 */
	private void putCompleted(MessageType type, String msgId, int length) {
		if(infos == null) return;
		Map<String, Integer> completed = getCompletedMap(type);
		if(completed == null){
			completed = new HashMap<String, Integer>();
			infos.get(type.getTypeKey()).put("completed", completed);
		}
		completed.put(msgId, length);
	}

    // Counts the unread messages of the given list.
    public int countUnreadable(MessageType type, List<Pair<Integer, String>> messages) {
        int unreadCount = 0;

        // With no saved state, every user reply counts. Otherwise a message counts unless its
        // stored length is 0, because 0 is passed as the length. Stored {"7":0} skips id 7; stored
        // {"7":12} counts it.
        try {
            infos = loadState(type);

            if (infos == null) { // No saved state yet
                unreadCount = countUnreadableByText(type, messages);
            } else {
                for (Pair<Integer, String> message : messages) {
                	if(isMsgValid(type, String.valueOf(message.first), message.second, 0 )){
                		unreadCount++;
                	}
                }
            }

        } catch (Exception e) {
           e.printStackTrace();
        }
        String temp = null;
        switch (type) {
        	case INFORM:
        		temp = ConfigPrefs.getInformClickedNum(context);
        		break;
        	case COMMENT:
        		temp = ConfigPrefs.getCommentClickedNum(context);
        		break;
        	case COMPLAIN:
        		temp = ConfigPrefs.getComplainClickedNum(context);
        	default:
        		break;
        }
		String msgStr = type + ":-------------getMenuUnreadableNums success unreadableNums=" + unreadCount + ";infos=" + infos + ";content=" + temp;

        return unreadCount;
    }
    
    private int countUnreadableByText(MessageType type, List<Pair<Integer, String>> messages) {
    	int unread = 0;
    	for(Pair<Integer, String> idPair : messages) {
    		if(isUserReply(type, idPair.second)) {
    			unread++;
    		}
    	}
    	return unread;
    }
    
    /**
     * Entries flagged true are skipped. replyLengths maps an id to its current reply length, which
     * is compared with the stored length. A null replyLengths uses 0.
     */
    public int countUnreadableWithMap(MessageType type, List<Map<Pair<Integer, String>, Boolean>> messages,
            Map<Integer, Integer> replyLengths) {
        int unreadCount = 0;

        try {
            infos = loadState(type);

            if (infos == null) { // No saved state yet
                unreadCount = countUnreadableInMaps(type, messages);
            } else {
            	for(Map<Pair<Integer, String>, Boolean> map : messages) {
            		Iterator<Entry<Pair<Integer, String>, Boolean>> it = map.entrySet().iterator();
            		while(it.hasNext()) {
            			Map.Entry<Pair<Integer, String>, Boolean> entry = it.next();
            			if(entry.getValue() == true) {
            				continue;
            			}
            			int length = 0;
            			if(replyLengths != null) {
                			length = replyLengths.get(entry.getKey().first);
            			}
            			if(isMsgValid(type, String.valueOf(entry.getKey().first), entry.getKey().second, length)){
            				unreadCount++;
            			}
            		}
            	}
               
            }

        } catch (Exception e) {
           e.printStackTrace();
        }
        String temp = null;
        switch (type) {
        	case INFORM:
        		temp = ConfigPrefs.getInformClickedNum(context);
        		break;
        	case COMMENT:
        		temp = ConfigPrefs.getCommentClickedNum(context);
        		break;
        	case COMPLAIN:
        		temp = ConfigPrefs.getComplainClickedNum(context);
        	default:
        		break;
        }
		String msgStr = type + ":-------------getMenuUnreadableNums success unreadableNums=" + unreadCount + ";infos=" + infos + ";content=" + temp;

        return unreadCount;
    }
    
    /**
     * Used when nothing is saved yet: counts unflagged entries whose reply is a user reply.
     */
    private int countUnreadableInMaps(MessageType type, List<Map<Pair<Integer, String>, Boolean>> messages) {
    	int unread = 0;
    	for(Map<Pair<Integer, String>, Boolean> map : messages) {
    		Iterator<Entry<Pair<Integer, String>, Boolean>> it = map.entrySet().iterator();
    		while(it.hasNext()) {
    			Map.Entry<Pair<Integer, String>, Boolean> entry = it.next();
    			if(entry.getValue() == false) {
    				if(isUserReply(type, entry.getKey().second)) {
    					unread++;
    				}
    			}
    		}
    	}
    	return unread;
    }
    

    /**
     * True for a user reply that either has no completed record or has a stored length different
     * from length. Stored 40 with length 40 gives false; length 52 gives true. Any exception gives
     * false.
     */
    public boolean isMsgValid(MessageType type, String msgId, String reply, int length) {

        try {
            boolean isValid = isUserReply(type, reply);

            if(!isValid) 
            	return false;
            
            if(infos == null)
            	infos = loadState(type);
            
            Map<String, Integer> completed = getCompletedMap(type);
            if(completed != null && completed.containsKey(msgId)) {
            	int storedLength = completed.get(msgId);
            	return length != storedLength;
            }else{
            	return true;
            }

        } catch (Exception e) {
            return false;
        }

    }
    
	/**
	 * One entry flagged true in comments makes the result false, whatever msgId is. A null
	 * comments map ends in the catch and returns false.
	 */
	public boolean isMsgValidWithFlags(MessageType type, String msgId,
			String reply, Map<Pair<Integer, String>, Boolean> comments, int length) {
		try {
			for (Map.Entry<Pair<Integer, String>, Boolean> entry : comments.entrySet()) {
				if(entry.getValue()) {
					return false;	// a flagged entry is never counted
				}
			}

			boolean isValid = isUserReply(type, reply);

			if (!isValid)
				return false;

			if (infos == null)
				infos = loadState(type);

			Map<String, Integer> completed = getCompletedMap(type);

			if (completed != null && completed.containsKey(msgId)) {
				int storedLength = completed.get(msgId);
				return length != storedLength;
			}else{
				return true;
			}
		} catch (Exception e) {
			return false;
		}

	}
	
	/**
	 * True means no further action is needed: the message was sent by the client, is not a user
	 * reply, or is resolved. Otherwise it is true only if adviseId appears in the stored comma
	 * list. Exceptions also give true.
	 */
	public boolean isCommentValid(ReplyInfo replyInfo) {
		try {
			int fromClient = replyInfo.getFromClient();
			String adviseId = replyInfo.getAdviseId() + "";
			int isResolved = replyInfo.getIsResolved();
			String reply = replyInfo.getReply();
			if(fromClient == 1)	// sent by the client
				return true;
			boolean isValid = isUserReply(MessageType.COMMENT, reply);
			if(!isValid || isResolved == 1)
				return true;
			String scored = ConfigPrefs.getCommentScoredNum(context);
			if(scored == null || scored.length() == 0)
				return false;
			// Ids are compared as exact strings, so with a stored value of "12,15", adviseId 15
			// matches but " 15" would not.
			List<String> list = Arrays.asList(scored.split(","));
			return list.contains(adviseId);
		} catch (Exception e) {
			return true;
		}
	}
	
    /**
     * Records that the user answered (followed up on or rated) this advise: its id joins the comma
     * list isCommentValid reads, so its feedback box is not offered again. Only comments keep one.
     */
    public void addUserReply(MessageType type, String id) {
        if (type != MessageType.COMMENT) {
            return;
        }
        String scored = ConfigPrefs.getCommentScoredNum(context);
        if (TextUtils.isEmpty(scored)) {
            ConfigPrefs.setCommentScoredNum(context, id);
        } else if (!Arrays.asList(scored.split(",")).contains(id)) {
            ConfigPrefs.setCommentScoredNum(context, scored + "," + id);
        }
    }

    /**
     * Null or empty replies are never user replies. For all three types, a reply containing the
     * default-key string resource is not a user reply.
     */
    public boolean isUserReply(MessageType type, String reply) {
        if (TextUtils.isEmpty(reply)) {
            return false;
        }
        boolean isUserMsg = true;
        String keyString = context.getResources().getString(R.string.lanveria_kefy_mqtt_menu_replay_default_key);

        switch (type){
        case INFORM:
        	isUserMsg = !reply.contains(keyString);
        	break;
        case COMMENT:
        	isUserMsg = !reply.contains(keyString);
        	break;
        case COMPLAIN:
        	isUserMsg = !reply.contains(keyString);
        	break;
        default:
        	break;
        }

       return isUserMsg;
    }

    /**
     * Side effect: if infos has no entry for the type, an empty one is inserted and null is
     * returned. Null is also returned when infos is null or there is no "completed" map.
     */
    private Map<String, Integer> getCompletedMap(MessageType type) {
        if (infos != null) {
        	Map<String, Map<String, Integer>> typeInfo = infos.get(type.getTypeKey());
        	if(typeInfo != null) {
        		return typeInfo.get("completed");
        	}
        	infos.put(type.getTypeKey(), new HashMap<String, Map<String, Integer>>());
        }

        return null;
    }
    
    /**
     * An empty stored string returns infos as it is, possibly null. Otherwise infos is replaced
     * with a map holding only this type, so entries for other types are dropped from memory.
     */
    private Map<String, Map<String, Map<String, Integer>>> loadState(MessageType type) throws JSONException {
        if (infos == null || needsReload) {
        	String stored = null;
            switch (type) {
            	case INFORM:
            		stored = ConfigPrefs.getInformClickedNum(context);
            		break;
            	case COMMENT:
            		stored = ConfigPrefs.getCommentClickedNum(context);
            		break;
            	case COMPLAIN:
            		stored = ConfigPrefs.getComplainClickedNum(context);
            		break;
            	default:
            		break;
            }
            if(TextUtils.isEmpty(stored)) 
            	return infos;
            infos = new HashMap<String, Map<String, Map<String, Integer>>>();
            // If the stored JSON lacks this type's key, infos stays an empty, non-null map, and
            // callers treat that as existing state.
            JSONObject object = new JSONObject(stored).optJSONObject(type.getTypeKey());
            if(object != null) {
            	Map<String, Map<String, Integer>> typeInfo = new HashMap<String, Map<String, Integer>>();
            	JSONObject completedObject = object.optJSONObject("completed");
            	JSONObject clickedObject = object.optJSONObject("clicked");
            	if(completedObject != null) {
            		Map<String, Integer> completedMap = new HashMap<String, Integer>();
                	Iterator<String> it = completedObject.keys();
                	while(it.hasNext()) {
                		String key = it.next();
                		// Each value must be a JSON integer. Any other value throws
                		// ClassCastException out of loadState.
                		Integer value = (Integer)completedObject.get(key);
                		completedMap.put(key, value);
                	}
                	typeInfo.put("completed", completedMap);
            	}
            	if(clickedObject != null) {
            		Map<String, Integer> clickedMap = new HashMap<String, Integer>();
                	Iterator<String> it = clickedObject.keys();
                	while(it.hasNext()) {
                		String key = it.next();
                		Integer value = (Integer)clickedObject.get(key);
                		clickedMap.put(key, value);
                	}
                	typeInfo.put("clicked", clickedMap);
            	}
            	infos.put(type.getTypeKey(), typeInfo);
            	// The flag is left set, so the next loadState call parses again unless the flag is
            	// cleared somewhere else.
            	setNeedsReload(true);
            }
        }

        return infos;
    }
    
    /**
     * Uses the element at length - 1, so length must be between 1 and replyItems.size(). The
     * single entry's flag is true when the message came from the client or is resolved.
     */
    public Map<Pair<Integer, String>, Boolean> getLastMsgEntry(int length, List<ReplyInfo> replyItems) {
    	if(replyItems != null) {
        	Pair<Integer, String> idPair;
        	boolean hasEvaluated = true;
        	int adviseId = replyItems.get(length - 1).getAdviseId();
        	boolean fromClient = (replyItems.get(length - 1).getFromClient() == 0) ? false : true;
        	if(!fromClient) {
        		int isResolved = replyItems.get(length - 1).getIsResolved();
        		hasEvaluated = (isResolved == 1) ? true : false;
        	}
        	String reply = replyItems.get(length - 1).getReply();
        	idPair = new Pair<Integer, String>(adviseId, reply);
        	Map<Pair<Integer, String>, Boolean> lastEntry = new HashMap<Pair<Integer,String>, Boolean>();
        	lastEntry.put(idPair, fromClient || hasEvaluated);
        	return lastEntry;
    	}
		return null;
    }
    
    /**
     * Reads the first length elements. Missing fields become 0, or "" for reply.
     */
    private List<ReplyInfo> parseReplies(int length, JSONArray replies) {
		List<ReplyInfo> replyItems = new LinkedList<ReplyInfo>();
		for(int i = 0; i < length; i++) {
			JSONObject item = replies.optJSONObject(i);
			int replyId = item.optInt("reply_id");
			int adviseId = item.optInt("advise_id");
			int fromClient = item.optInt("from_client");
			String reply = item.optString("reply");
			long replyClock = item.optLong("reply_clock");
			int isResolved = item.optInt("is_resolved");
			int rating = item.optInt("rating");
			ReplyInfo replyInfo = new ReplyInfo.ReplyInfoBuilder()
				.withReplyId(replyId)
				.withAdviseId(adviseId)
				.withFromClient(fromClient)
				.withReply(reply)
				.withReplyClock(replyClock)
				.withIsResolved(isResolved)
				.withRating(rating)
				.build();
			replyItems.add(replyInfo);
		}
		return replyItems;
	}
    
    /**
     * Returns a Map from getLastMsgEntry when lastEntryOnly is true and a List<ReplyInfo>
     * otherwise, so callers must cast to match the flag.
     */
    public Object getReplies(int length, JSONArray replies, boolean lastEntryOnly) {
		List<ReplyInfo> replyItems = parseReplies(length, replies);
		if(lastEntryOnly)
			return getLastMsgEntry(length, replyItems);
		return replyItems;
	}
    
    public static void setNeedsReload(boolean b) {
        synchronized (MessageStateManager.class) {
            needsReload = b;
        }
    }
    
}
