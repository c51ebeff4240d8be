/*
 * Binds a list of conference participants to rows that show each one's nickname and a mute icon,
 * and forwards row clicks to a MemberOperationListener set by the screen. setData replaces the
 * list and redraws. getView reuses recycled rows and rebinds both click handlers every time, so a
 * row never calls back for a participant it showed earlier.
 */
package com.priralio.code.ui.conference;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.linphone.R;
import org.linphone.conference.data.Participant;

/**
 * The member list of the conference screen: a name click selects the member's video, the mute
 * button toggles the member's microphone.
 */
public class ConferenceMemberAdapter extends BaseAdapter {

    public interface MemberOperationListener {
        void selectVideo(Participant participant);

        /**
         * @param speaking 1 while the member's microphone is open, else 0
         */
        void changeMuteState(int speaking, String participantId, Participant participant);
    }

    private final Context context;
    /**
     * Never null: setData turns null into an empty list, so getCount then gives 0.
     */
    private List<Participant> data = new ArrayList<>();
    private MemberOperationListener operationListener;

    public ConferenceMemberAdapter(Context context) {
        this.context = context;
    }

    public void setOperationListener(MemberOperationListener operationListener) {
        this.operationListener = operationListener;
    }

    public void setData(List<Participant> data) {
        this.data = data != null ? data : new ArrayList<Participant>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Participant getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay the same across setData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_member, null);
        }
        Participant participant = data.get(position);
        TextView memberName = convertView.findViewById(R.id.member_name);
        ImageView muteImage = convertView.findViewById(R.id.mute_image);
        memberName.setText(participant.getUser().getNickName());
        // A muted member gets yinluo_mute_open, an unmuted one yinluo_mute_close.
        muteImage.setImageResource(participant.isMute() ? R.drawable.yinluo_mute_open : R.drawable.yinluo_mute_close);
        memberName.setOnClickListener(v -> {
            if (operationListener != null) operationListener.selectVideo(participant);
        });
        convertView.findViewById(R.id.mute).setOnClickListener(v -> {
            if (operationListener != null) {
                // isMute is read at click time, not at bind time: a member who is muted at that
                // moment gives speaking 0, one who is unmuted gives 1.
                operationListener.changeMuteState(participant.isMute() ? 0 : 1, participant.getUser().getId(), participant);
            }
        });
        return convertView;
    }
}
