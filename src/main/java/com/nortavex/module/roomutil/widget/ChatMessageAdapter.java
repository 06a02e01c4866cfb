/*
 * Adapts a list of TextChatMsg to chat rows for a ListView, styling each row by who wrote it. The
 * list is held by reference, not copied. A change to it, or a new list from setListData, shows
 * only once the ListView asks the adapter again.
 */
package com.nortavex.module.roomutil.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortavex.R;
import com.nortavex.module.roomutil.commondef.TextChatMsg;

import java.util.ArrayList;

/**
 * The chat list: each row shows the name, time and text of one message, the student's own on the
 * right on light blue, the others' on the left on white.
 */
public class ChatMessageAdapter extends BaseAdapter {
    private final Context context;
    private ArrayList<TextChatMsg> listData;

    public ChatMessageAdapter(Context context, ArrayList<TextChatMsg> listData) {
        this.context = context;
        this.listData = listData;
    }

    /**
     * Does not notify the ListView by itself.
     */
    public void setListData(ArrayList<TextChatMsg> listData) {
        this.listData = listData;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id moves whenever a row is inserted before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; its gravity, color and both texts are reset below, so
        // nothing from its previous message remains.
        LinearLayout row = (LinearLayout) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.chat_item, parent, false));
        TextChatMsg item = listData.get(position);
        boolean own = item.aligment == TextChatMsg.Aligment.RIGHT;
        // A RIGHT message aligns right on light blue (0xE3F2FD), and a LEFT one aligns left on
        // white.
        row.setGravity(own ? Gravity.RIGHT : Gravity.LEFT);
        row.setBackgroundColor(own ? Color.rgb(0xE3, 0xF2, 0xFD) : Color.WHITE);
        ((TextView) row.findViewById(R.id.chat_name)).setText(item.userName + "  " + item.time);
        ((TextView) row.findViewById(R.id.chat_msg)).setText(item.msg);
        return row;
    }
}
