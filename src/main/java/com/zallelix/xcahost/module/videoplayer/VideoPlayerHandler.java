/*
 * Creates XCVideoPlayer instances for the page, keeps them by a numeric id, and forwards play and
 * close to them. Its listener methods turn each player event into a JSON callback to the page. The
 * page first calls init, which returns the new id, and then passes that id as the first parameter
 * of play and close. A player stays in the table from init until its onClose arrives; close only
 * asks the player to close. Events go to the callbackID that came with init, not with later calls.
 */
package com.zallelix.xcahost.module.videoplayer;

import android.app.Activity;

import com.zallelix.xcahost.module.ModuleHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * VideoPlayerHandler class used for the page's module "videoplayer"
 * Each player's events are sent to the page's callback of its init call.
 */
public class VideoPlayerHandler implements ModuleHandler.Module, XCVideoPlayer.Listener {
    private static VideoPlayerHandler instance;
    private final Map<Integer, XCVideoPlayer> players = new ConcurrentHashMap<>();
    /**
     * Ids start at 1 because incrementAndGet runs before the first use, and they only ever grow,
     * so none is reused within the process.
     */
    private final AtomicInteger lastPlayerID = new AtomicInteger();

    public static synchronized VideoPlayerHandler getInstance() {
        if (instance == null) {
            instance = new VideoPlayerHandler();
        }
        return instance;
    }

    @Override
    public Object call(String method, JSONArray params, int callbackID) throws Exception {
        switch (method) {
            case "init":
                // The bridge's context is cast to Activity, so the bridge must be built with an
                // activity.
                Activity activity = (Activity) ModuleHandler.getWebAppInterface().getContext();
                XCVideoPlayer player = new XCVideoPlayer(activity, callbackID);
                // The id is set before init so that events raised from init already carry it.
                player.setPlayerID(lastPlayerID.incrementAndGet());
                players.put(player.getPlayerID(), player);
                player.init(this);
                return player.getPlayerID();
            case "play":
                // params is [playerID, type, url, duration]; an unknown id, or a type other than
                // hls, flv or mp4, throws IllegalArgumentException.
                play(getPlayer(params.getInt(0)), params.getString(1), params.getString(2), params.getInt(3));
                return null;
            case "close":
                getPlayer(params.getInt(0)).close();
                return null;
            default:
                throw new IllegalArgumentException("Unknown method: " + method);
        }
    }

    private XCVideoPlayer getPlayer(int playerID) {
        XCVideoPlayer player = players.get(playerID);
        if (player == null) {
            throw new IllegalArgumentException("Unknown player: " + playerID);
        }
        return player;
    }

    private void play(XCVideoPlayer player, String type, String url, int duration) {
        switch (type) {
            case "hls":
                player.playHLS(url, duration);
                break;
            case "flv":
                player.playFLV(url, duration);
                break;
            case "mp4":
                player.playMP4(url, duration);
                break;
            default:
                throw new IllegalArgumentException("Unknown type: " + type);
        }
    }

    private void sendEvent(XCVideoPlayer player, String event, Exception error) {
        Map<String, Object> data = new HashMap<>();
        data.put("event", event);
        data.put("playerID", player.getPlayerID());
        if (error != null) {
            // String.valueOf turns a null message into the text "null", so the error key is
            // present whenever an exception was passed. For example, if player 2 fails with
            // "timeout", the page receives XCHostCallback(cb,
            // {"event":"error","playerID":2,"error":"timeout"}); the key order depends on the
            // HashMap.
            data.put("error", String.valueOf(error.getMessage()));
        }
        ModuleHandler.getWebAppInterface().callback(player.getCallbackID(), new JSONObject(data).toString());
    }

    @Override
    public void onInit(XCVideoPlayer player, Exception error) {
        sendEvent(player, "init", error);
    }

    @Override
    public void onClose(XCVideoPlayer player) {
        players.remove(player.getPlayerID());
        sendEvent(player, "close", null);
    }

    @Override
    public void onStart(XCVideoPlayer player) {
        sendEvent(player, "start", null);
    }

    @Override
    public void onEnd(XCVideoPlayer player) {
        sendEvent(player, "end", null);
    }

    @Override
    public void onError(XCVideoPlayer player, Exception e) {
        sendEvent(player, "error", e);
    }

    @Override
    public void onReplay(XCVideoPlayer player) {
        sendEvent(player, "replay", null);
    }
}
