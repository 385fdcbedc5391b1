package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/**
 * Stand-in for ExoPlayer 2.9, which Maven Central does not serve: the player's view, holding the controller
 * layout exo_player_control_view, which it shows and hides; with hide-on-touch a tap toggles it.
 * There is no video surface, shutter, buffering or error view.
 */
public class PlayerView extends FrameLayout {
    public static final int SHOW_BUFFERING_ALWAYS = 2;

    private final View controller;
    private boolean controllerHideOnTouch = true;

    public PlayerView(Context context) {
        super(context);
        // Inflates the control layout directly into the view, where ExoPlayer's view inflates
        // exo_player_view holding a separate control view.
        controller = LayoutInflater.from(context).inflate(R.layout.exo_player_control_view, this, false);
        addView(controller);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!controllerHideOnTouch) {
                    return;
                }
                if (controller.getVisibility() == VISIBLE) {
                    hideController();
                } else {
                    showController();
                }
            }
        });
    }

    public void setShutterBackgroundColor(int color) {
    }

    public void setShowBuffering(int showBuffering) {
    }

    public void setResizeMode(int resizeMode) {
    }

    /**
     * The player is ignored here, so the controller is never bound to it, unlike ExoPlayer's view.
     */
    public void setPlayer(Player player) {
    }

    public void setCustomErrorMessage(CharSequence message) {
    }

    public void setControllerHideOnTouch(boolean controllerHideOnTouch) {
        this.controllerHideOnTouch = controllerHideOnTouch;
    }

    /**
     * The controller stays shown until tapped or hidden; ExoPlayer's hides it after a timeout.
     */
    public void showController() {
        controller.setVisibility(VISIBLE);
    }

    public void hideController() {
        controller.setVisibility(GONE);
    }
}
