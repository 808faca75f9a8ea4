/*
 * Lists conversations, one row per Message showing the sender name, the date and either the text
 * or an image icon, and opens the chat screen when a row is tapped. A tap hands the chosen contact
 * to the chat screen by writing it into the static MessageActivity.contact before starting
 * ChatActivity. ctx and messages are static, so each new adapter replaces them for every instance.
 */
package ir.brabetix.madyar.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.brabetix.madyar.Activities.ChatActivity;
import ir.brabetix.madyar.Activities.MessageActivity;
import ir.brabetix.madyar.Entities.Message;
import ir.brabetix.madyar.R;

import java.util.List;

public class ConversationListAdapter extends RecyclerView.Adapter<ConversationListAdapter.ViewHolderMsg> {

    public static Context ctx;
    public static List<Message> messages;

    public ConversationListAdapter(List<Message> myDataset, Context ctx) {
        this.messages = myDataset;
        this.ctx = ctx;
    }

    @Override
    public ViewHolderMsg onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conversation, parent, false);
        return new ViewHolderMsg(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolderMsg holder, final int position) {

        final Message message = messages.get(position);
        // messages starting with "~" are images: show an icon instead of the text
        if (message.getMessage().startsWith("~")) {
            holder.context_tv.setText("");
            holder.context_tv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.image_outline, 0, 0, 0);
        } else {
            holder.context_tv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            holder.context_tv.setText(message.getMessage());
        }

        holder.contact_tv.setText(message.getFullName());

        holder.date_tv.setText(message.getSendingDate());

        holder.conversation_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The sender's ID from getFromCurrentUserID and the name go into the shared
                // contact object; the intent carries no extras, so this is the only data passed
                // along.
                MessageActivity.contact.setID(message.getFromCurrentUserID());
                MessageActivity.contact.setFullName(message.getFullName());

                Intent intent = new Intent(v.getContext(), ChatActivity.class);
                v.getContext().startActivity(intent);

            }
        });

    }


    @Override
    public int getItemCount() {
        // A null messages list makes size() throw, and the catch returns zero rows instead.
        try {
            return messages.size();
        } catch (NullPointerException e) {
            return 0;
        }
    }


    /**
     * Holds the row's views, found once when the row is inflated, so binding reuses them.
     */
    public class ViewHolderMsg extends RecyclerView.ViewHolder {

        public TextView contact_tv, context_tv, date_tv;
        public RelativeLayout conversation_lay;

        public ViewHolderMsg(View itemView) {
            super(itemView);
            contact_tv = itemView.findViewById(R.id.conversation_contactName_tv_id);
            context_tv = itemView.findViewById(R.id.conversation_context_tv_id);
            date_tv = itemView.findViewById(R.id.conversation_date_tv_id);
            conversation_lay = itemView.findViewById(R.id.conversation_lay_id);


        }
    }

}
