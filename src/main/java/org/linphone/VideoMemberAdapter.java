/*
 * Feeds a list widget with one row per conference participant, showing the user's nickname and a
 * mute toggle. Rows are inflated once and reused through a ViewHolder stored in the view tag. Each
 * bind reattaches the click handlers so that a recycled row acts on its current participant. Name
 * clicks go to CallActivity.select and mute clicks go to CallActivity.mute, so the adapter itself
 * changes no participant state.
 */
package org.linphone;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.linphone.conference.data.Participant;
import org.linphone.conference.data.User;

public class VideoMemberAdapter extends BaseAdapter {
    private CallActivity mContext;
    private List<Participant> datas;

    public VideoMemberAdapter(CallActivity mContext) {
        this.mContext = mContext;
        datas = new ArrayList<>();
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes to it, or clear() here,
     * affect both the adapter and the caller.
     */
    public void setData(List<Participant> datas) {
        this.datas = datas;
        this.notifyDataSetChanged();
    }

    public void clear() {
        datas.clear();
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Participant getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an id points to a different participant once the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Participant participant = datas.get(position);
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_member, null);

            holder = new ViewHolder();
            holder.memberName = convertView.findViewById(R.id.member_name);
            holder.mute = convertView.findViewById(R.id.mute);
            holder.muteImage = convertView.findViewById(R.id.mute_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.bindView(participant.getUser());

        // Listeners are set on every bind, not just on inflate, because a recycled row would
        // otherwise still act on its previous participant.
        holder.memberName.setOnClickListener(v -> mContext.select(participant));
        String id = participant.getUser().getId();
        // The target state is fixed at bind time: a participant who is muted when bound sends
        // mute(id, false), an unmute request, on click. The icon only changes after the row is
        // bound again.
        holder.mute.setOnClickListener((v) -> mute(id, !participant.isMute()));
        holder.muteImage.setImageResource(participant.isMute() ? R.drawable.yinluo_mute_open : R.drawable.yinluo_mute_close);
        return convertView;
    }

    private void mute(String id, boolean mute) {
        mContext.mute(id, mute);
    }


    class ViewHolder {
        TextView memberName;
        RelativeLayout mute;
        public ImageView muteImage;

        public void bindView(User user) {
            memberName.setText(user.getNickName());
        }
    }
}
