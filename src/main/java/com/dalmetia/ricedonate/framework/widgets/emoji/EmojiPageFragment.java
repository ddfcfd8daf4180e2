/*
 * A ViewPager page that shows one slice of emojis in a vertical grid. The column count and the
 * emoji list come from the fragment arguments and are read in onCreate, while the tap handler is
 * set directly through setHandler. Both are handed to a new EmojiAdapter once the view exists.
 */
package com.dalmetia.ricedonate.framework.widgets.emoji;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmetia.ricedonate.R;

import java.util.List;

public class EmojiPageFragment extends Fragment {

    private RecyclerView recyclerView;
    private Handler handler;
    private int column;
    private List<String> emojis;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Arguments must be set before the fragment is created; a missing column key falls back to
        // seven.
        column = bundle.getInt("column", 7);
        emojis = bundle.getStringArrayList("emoji_list");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emoji, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_emoji);
        // The column count is the span count, so one grid row holds one row of the page's slice.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), column, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        EmojiAdapter adapter = new EmojiAdapter(this.getContext());
        adapter.setEmojis(emojis);
        // Passes on the handler set before the view was created; taps post what 9 messages to it.
        adapter.setHandler(handler);
        recyclerView.setAdapter(adapter);
    }
}
