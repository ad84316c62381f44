/*
 * Stand-in for the YouTube Android Player API's player fragment (see YouTubePlayer.java): a
 * Fragment that reports itself initialised once its view exists and shows the cued video id as
 * text. It plays nothing and sends nothing anywhere.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer.OnInitializedListener listener;
    private TextView videoView;
    private boolean restored;

    private final YouTubePlayer player = new YouTubePlayer() {
        // Has no effect in this stub, whereas the library's player switches its view into or out
        // of fullscreen.
        @Override
        public void setFullscreen(boolean fullscreen) {
        }

        @Override
        public void cueVideo(String videoId) {
            if (videoView == null) {
                throw new IllegalStateException("player view not created");
            }
            videoView.setText("YouTube: " + videoId);
        }
    };

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.listener = listener;
        if (videoView != null) {
            listener.onInitializationSuccess(this, player, restored);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        videoView = new TextView(inflater.getContext());
        videoView.setGravity(Gravity.CENTER);
        restored = savedInstanceState != null;
        return videoView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (listener != null) {
            listener.onInitializationSuccess(this, player, restored);
        }
    }

    @Override
    public void onDestroyView() {
        videoView = null;
        super.onDestroyView();
    }
}
