/*
 * Binds a caller-owned list of ChatMessage into rows of chat_message_row. add() appends one
 * message and redraws only the new row. markDelivered() sets every customer message to delivered
 * and redraws the whole list. onBindViewHolder turns each message's flags into side, colour, ticks
 * and an optional file link.
 */
package com.finance.ksfenri.activities.crmchat.crmadapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.finance.ksfenri.R;
import com.finance.ksfenri.activities.crmchat.interfaces.ConstantStrings;
import com.finance.ksfenri.activities.crmchat.model.ChatMessage;

import java.util.ArrayList;

/**
 * Shows the chat as rows: the customer's messages on the right, the agent's on the left. A sent
 * message's time carries one tick, two once the agent's client confirmed delivery.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ViewHolder> {

    private final Context context;
    /**
     * Kept by reference, not copied; add() and markDelivered() change it in place, and changes
     * made to it elsewhere show only after a notify call.
     */
    private final ArrayList<ChatMessage> messages;

    public ChatMessageAdapter(Context context, ArrayList<ChatMessage> messages) {
        this.context = context;
        this.messages = messages;
    }

    public void add(ChatMessage message) {
        messages.add(message);
        // The message goes at the end, so its position is the new size minus one; a list of 2
        // becomes 3 and row 2 is announced.
        notifyItemInserted(messages.size() - 1);
    }

    /** Marks the customer's sent messages delivered. */
    public void markDelivered() {
        for (ChatMessage message : messages) {
            // Every customer message is set, including ones already delivered; agent messages
            // never show ticks, so they are skipped.
            if (message.isMine) {
                message.isDelivered = true;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.chat_message_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final ChatMessage message = messages.get(position);
        holder.row.setGravity(message.isMine ? Gravity.END : Gravity.START);
        holder.bubble.setBackgroundResource(message.isMine ? R.color.chat_mine : R.color.chat_other);
        holder.tv_message.setText(message.message);
        // A customer message stamped 10:15 reads "10:15 ✓" until markDelivered(), then "10:15 ✓✓";
        // an agent message reads just "10:15".
        holder.tv_time.setText(message.isMine ? message.timestamp + (message.isDelivered ? " ✓✓" : " ✓") : message.timestamp);
        if (message.isFile) {
            holder.tv_file_name.setVisibility(View.VISIBLE);
            holder.tv_file_name.setText(message.originalName);
            holder.bubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens FILE_URL plus the stored fileName with whatever app handles a view
                    // intent; the row shows originalName instead.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ConstantStrings.FILE_URL + message.fileName)));
                }
            });
        } else {
            // Rows are recycled, so a holder that last showed a file must have its name hidden and
            // its click handler removed here, or a text row would keep the old file link.
            holder.tv_file_name.setVisibility(View.GONE);
            holder.bubble.setOnClickListener(null);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout row, bubble;
        final TextView tv_message, tv_file_name, tv_time;

        ViewHolder(View itemView) {
            super(itemView);
            // The row layout's root must be a LinearLayout or this cast fails; its gravity decides
            // the side.
            row = (LinearLayout) itemView;
            bubble = itemView.findViewById(R.id.ll_bubble);
            tv_message = itemView.findViewById(R.id.tv_message);
            tv_file_name = itemView.findViewById(R.id.tv_file_name);
            tv_time = itemView.findViewById(R.id.tv_time);
        }
    }
}
