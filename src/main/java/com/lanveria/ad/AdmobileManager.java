/*
 * Turns JSON event strings into calls on the AppsFlyerAdImpl and FacebookAdImpl wrappers.
 * pushEvent parses the type and uid, and processPush reads the extra keys each type needs into a
 * string map. The two wrapper calls for one event then run in sequence on a background pool
 * thread. The activity calls init on creation and releaseService on destruction.
 */
package com.lanveria.ad;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AdmobileManager {
    private static AdmobileManager admobileManager;
    /**
     * A cached pool can run tasks at the same time on separate threads, so two events pushed back
     * to back may reach the wrappers in either order.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Created lazily on the first call and shared by every later caller.
     */
    public static AdmobileManager getInstance() {
        if (admobileManager == null) {
            admobileManager = new AdmobileManager();
        }
        return admobileManager;
    }

    public void init() {
        AppsFlyerAdImpl.getInstance().init();
        FacebookAdImpl.getInstance().init();
    }

    /**
     * After shutdown, already queued tasks still run. The execute calls in processPush then throw
     * RejectedExecutionException, which pushEvent catches and prints, so later events are dropped.
     */
    public void releaseService() {
        if (this.executorService != null) {
            this.executorService.shutdown();
        }
    }

    /**
     * Expects an integer mtype and a numeric uid: {"mtype":3,"uid":42} stores uid "42" and
     * schedules the play calls. Bad JSON, a missing key or any exception from processPush is
     * caught and printed, and nothing is scheduled.
     */
    public void pushEvent(String param) {
        JSONObject jObject;
        final HashMap<String, String> map = new HashMap();
        try {
            jObject = new JSONObject(param);
            final int eventType = jObject.getInt("mtype");
            map.put("uid", jObject.getLong("uid") + "");
            processPush(eventType, jObject, map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Required keys are read with getX before execute, so a missing key throws here and the whole
     * event is dropped, while optX reads fall back to defaults. The map is complete before its
     * task is submitted, and this thread does not touch it afterwards.
     */
    private void processPush(final int eventType, final JSONObject jObject, final HashMap<String, String> map) throws Exception {
        switch (eventType) {
            case 1:
                this.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        AppsFlyerAdImpl.getInstance().register();
                        FacebookAdImpl.getInstance().register();
                    }
                });
                return;
            case 2:
                map.put("gameId", jObject.getInt("gameId") + "");
                this.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        AppsFlyerAdImpl.getInstance().login(map);
                        FacebookAdImpl.getInstance().login();
                    }
                });
                return;
            case 3:
                this.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        AppsFlyerAdImpl.getInstance().play();
                        FacebookAdImpl.getInstance().play();
                    }
                });
                return;
            case 4:
                // All three keys must be present; getString throws on any missing one and no
                // payment task is submitted.
                String currencyCode = jObject.getString("currencyCode");
                String pay_money = jObject.getString("pay_money");
                String orderId = jObject.getString("orderId");
                map.put("currencyCode", currencyCode);
                map.put("pay_money", pay_money);
                map.put("orderId", orderId);
                this.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        AppsFlyerAdImpl.getInstance().pay(map);
                        FacebookAdImpl.getInstance().pay(map);
                    }
                });
                return;
            case 5:
                map.put("recall_extra", jObject.getString("recall_extra"));
                this.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        AppsFlyerAdImpl.getInstance().recall(map);
                        FacebookAdImpl.getInstance().recall();
                    }
                });
                return;
            case 6:
                // optInt yields 0 when gameTime is absent, so the map then holds "0".
                map.put("gameTime", jObject.optInt("gameTime") + "");
                this.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        AppsFlyerAdImpl.getInstance().logout(map);
                        FacebookAdImpl.getInstance().logout(map);
                    }
                });
                return;
            case 7:
                // paramMap stays null when params is absent and is handed on as null. If the
                // reflective field lookup fails, its exception leaves processPush and the event is
                // dropped.
                HashMap<String, Object> paramMap = null;
                JSONObject params = jObject.optJSONObject("params");
                if (params != null) {
                    // read the JSONObject's backing map through reflection
                    Field field = JSONObject.class.getDeclaredField("nameValuePairs");
                    field.setAccessible(true);
                    paramMap = (HashMap) field.get(params);
                }
                final HashMap<String, Object> paramsFinal = paramMap;
                // optString gives "" when eventName is absent, so FacebookAdImpl then gets "ad_".
                // With "win", AppsFlyerAdImpl gets "win" and FacebookAdImpl gets "ad_win".
                final String eventName = jObject.optString("eventName");
                this.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        AppsFlyerAdImpl.getInstance().customEvent(eventName, paramsFinal);
                        FacebookAdImpl.getInstance().logEvent("ad_" + eventName);
                    }
                });
                return;
            case 8:
                this.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        AppsFlyerAdImpl.getInstance().play10Round();
                        FacebookAdImpl.getInstance().play10Round();
                    }
                });
                return;
            case 9:
                this.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        AppsFlyerAdImpl.getInstance().play5Round();
                        FacebookAdImpl.getInstance().play5Round();
                    }
                });
                return;
            case 101:
                // Reuses the uid that pushEvent already stored, so this type needs no other keys.
                final String uid = map.get("uid");
                this.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        AppsFlyerAdImpl.getInstance().setUid(uid);
                        FacebookAdImpl.getInstance().setUid(uid);
                    }
                });
                return;
            // Unknown types are ignored without any error.
            default:
                return;
        }
    }
}
