/*
 * Drives the page's video player bridge through Host.call with target "videoplayer" and actions
 * init, play and close, and checks both the XCHostCallback scripts the page receives and what the
 * player's view shows. Media is registered with ShadowMediaPlayer.addMediaInfo by URL before the
 * activity starts, giving each clip its duration, preparation delay and scheduled errors;
 * SimpleExoPlayer plays through android.media.MediaPlayer, so that shadow sets the timing. Tests
 * read the view and the last event after Host.idle with millisecond counts, and each player's
 * events go to the callback ID its calls carry.
 */
package de.velmelix.centerohome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    @Test
    public void pagePlaysPausesEndsReplaysAndClosesMp4() throws Exception {
        // 65000 ms of media prepared after 500 ms, which is why the duration below reads 01:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media/clip.mp4"), new ShadowMediaPlayer.MediaInfo(65000, 500));
        MainActivity activity = Host.start();
        ViewGroup main = activity.findViewById(R.id.main_view);

        // init returns the new player's ID as a string, tells the page "init" on callback 7, and
        // adds the player view as the last child of main_view, filling it.
        String id = Host.call(activity, "videoplayer", "init", "[]", 7);
        assertEquals("init " + id, event(7));
        View playerView = main.getChildAt(main.getChildCount() - 1);
        assertTrue(playerView instanceof PlayerView);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, playerView.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, playerView.getLayoutParams().height);

        // play takes the player ID, a format, the URL and an expected duration in milliseconds; it
        // returns null and the page is told "start".
        assertEquals(null, Host.call(activity, "videoplayer", "play", "[" + id + ", \"mp4\", \"https://media/clip.mp4\", -1]", 7));
        assertEquals("start " + id, event(7));
        TextView position = activity.findViewById(R.id.exo_video_position);
        View centerButton = activity.findViewById(R.id.exo_centerbutton);
        Host.idle(10500);
        assertEquals("01:05", ((TextView) activity.findViewById(R.id.exo_video_duration)).getText().toString());
        assertEquals("00:09", position.getText().toString());
        // While playing, the centre button shows the pause drawable.
        assertEquals(R.drawable.videoplayer_pause, shadowOf(centerButton.getBackground()).getCreatedFromResId());
        // DefaultTimeBar draws the played part as width × position / duration, so this width must
        // grow as position advances.
        float played = playedWidth(activity);
        Host.idle(5000);
        assertEquals("00:14", position.getText().toString());
        assertTrue(playedWidth(activity) > played);

        // A click pauses; one second is allowed for it to take effect, then the position must stay
        // fixed over the next five.
        centerButton.performClick();
        Host.idle(1000);
        String paused = position.getText().toString();
        Host.idle(5000);
        assertEquals(paused, position.getText().toString());
        assertEquals(R.drawable.videoplayer_play, shadowOf(centerButton.getBackground()).getCreatedFromResId());
        centerButton.performClick();
        Host.idle(5000);
        // Position text is compared as a string, which orders times correctly because mm:ss is
        // fixed width.
        assertTrue(position.getText().toString().compareTo(paused) > 0);

        // Played time so far is 10000 + 5000 + 5000 ms with 6000 ms paused; 50000 more makes
        // 70000, past the 65000 ms end, so the page gets "end" and the button offers replay.
        Host.idle(50000);
        assertEquals("end " + id, event(7));
        assertEquals(R.drawable.videoplayer_replay, shadowOf(centerButton.getBackground()).getCreatedFromResId());
        // A click at the end replays and reports "replay" rather than "start".
        centerButton.performClick();
        assertEquals("replay " + id, event(7));

        // Closing through the view's own exo_close button reports "close", detaches the view and
        // drops the ID, so closing it again from the page throws IllegalArgumentException.
        activity.findViewById(R.id.exo_close).performClick();
        assertEquals("close " + id, event(7));
        assertFalse(playerView.isAttachedToWindow());
        assertThrows(IllegalArgumentException.class, () -> Host.call(activity, "videoplayer", "close", "[" + id + "]", 7));
    }

    @Test
    public void hlsWithKnownDurationEndsOncePositionPassesIt() throws Exception {
        // 600000 ms of media with no preparation delay, while play states 20000 ms as the expected
        // duration; "end" must come once the position passes 20000 even though the media goes on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media/live.m3u8"), new ShadowMediaPlayer.MediaInfo(600000, 0));
        MainActivity activity = Host.start();
        String id = Host.call(activity, "videoplayer", "init", "[]", 3);

        Host.call(activity, "videoplayer", "play", "[" + id + ", \"hls\", \"https://media/live.m3u8\", 20000]", 3);
        // After 20000 ms "start" is still the last event; 2000 more take the position past 20000,
        // giving "end" with 00:20 shown.
        Host.idle(20000);
        assertEquals("start " + id, event(3));
        Host.idle(2000);
        assertEquals("end " + id, event(3));
        assertEquals("00:20", ((TextView) activity.findViewById(R.id.exo_video_position)).getText().toString());
    }

    @Test
    public void failureIsAnErrorUnlessCloseToExpectedEnd() throws Exception {
        // 60000 ms of media that fails with an I/O error 10000 ms in.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(60000, 0);
        failing.scheduleErrorAtOffset(10000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media/broken.flv"), failing);
        MainActivity activity = Host.start();

        // no known duration, a duration far from the failure, and one that ends about where it fails
        assertEquals("error", playUntilFailure(activity, "https://media/broken.flv", 0));
        // The failure at 10000 ms is 50000 ms short of a 60000 expected end and counts as an
        // error; against 13000 it is 3000 ms short and counts as the end.
        assertEquals("error", playUntilFailure(activity, "https://media/broken.flv", 60000));
        assertEquals("end", playUntilFailure(activity, "https://media/broken.flv", 13000));
        // media that cannot be opened, failing at once
        assertEquals("error", playUntilFailure(activity, "https://media/missing.flv", 60000));

        String id = Host.call(activity, "videoplayer", "init", "[]", 5);
        // play rejects an unknown format ("avi") and an ID that init never returned (99) with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Host.call(activity, "videoplayer", "play", "[" + id + ", \"avi\", \"https://media/broken.flv\", 0]", 5));
        assertThrows(IllegalArgumentException.class, () -> Host.call(activity, "videoplayer", "play", "[99, \"flv\", \"https://media/broken.flv\", 0]", 5));
    }

    /**
     * Opens a player on callback 4, plays url as flv with the given expected duration, lets 11000
     * ms pass, past the 10000 ms failure, and returns the first word of the last event; the player
     * is closed so every run starts fresh.
     */
    private static String playUntilFailure(MainActivity activity, String url, int duration) throws Exception {
        String id = Host.call(activity, "videoplayer", "init", "[]", 4);
        Host.call(activity, "videoplayer", "play", "[" + id + ", \"flv\", \"" + url + "\", " + duration + "]", 4);
        Host.idle(11000);
        String event = event(4);
        Host.call(activity, "videoplayer", "close", "[" + id + "]", 4);
        return event.split(" ")[0];
    }

    /* The player's event that the page got last, as "event playerID" */
    private static String event(int callbackID) throws Exception {
        String script = Host.lastScript();
        assertTrue(script, script.startsWith("XCHostCallback(" + callbackID + ", "));
        // The script reads XCHostCallback(id, json); the JSON runs from after the first ", " to
        // before the last character, the closing parenthesis.
        JSONObject data = new JSONObject(script.substring(script.indexOf(", ") + 2, script.length() - 1));
        // An "error" field must be present exactly when the event is "error".
        assertEquals(data.getString("event").equals("error"), data.has("error"));
        return data.getString("event") + " " + data.getInt("playerID");
    }

    /* The width the time bar draws as played */
    private static float playedWidth(MainActivity activity) {
        Canvas canvas = new Canvas();
        activity.findViewById(R.id.exo_timebar).draw(canvas);
        // Rect 1 is the played part, since DefaultTimeBar draws the unplayed rest first; its right
        // edge is the played width.
        return shadowOf(canvas).getDrawnRect(1).right;
    }
}
