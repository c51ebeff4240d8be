/*
 * Drives a three-tab bar (dialer, contacts, video) inside a host view and reports the chosen tab
 * to a TabSelected listener. initView must run first: it looks up every icon, label and tab
 * container, registers this object as their click listener, and hides the history tab and all
 * selector indicators. A click, or a direct call from the owner, goes through one select method.
 * That method first repaints all three tabs in the unselected style, then highlights its own tab,
 * then fires the matching callback.
 */
package org.linphone;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.linphone.conference.ProductBoard;

public class TabController implements View.OnClickListener {

    public final static int INDEX_PSTN = 0, INDEX_CONTACT = 1, INDEX_VIDEO = 2;
    private final Context context;
    private final TabSelected selected;
    private View dialer_selector;
    private ImageView callImage;
    private TextView callText;
    private View contacts_selector;
    private ImageView contactsImage;
    private TextView contactsText;
    private View video_selector;
    private View history_selector;
    private ImageView videoImage;
    private TextView videoText;
    private RelativeLayout dialer, video, contacts, history;

    public TabController(Context context, TabSelected selected) {
        this.context = context;
        this.selected = selected;
    }

    public void initView(View root) {
        // On boards other than the 2600 the list is made INVISIBLE rather than GONE, so it still
        // keeps its place in the layout.
        if (!ProductBoard.is2600()) {
            root.findViewById(R.id.main_list).setVisibility(View.INVISIBLE);
        }

        callImage = root.findViewById(R.id.yinluo_call);
        callText = root.findViewById(R.id.yinluo_call_text);
        contactsImage = root.findViewById(R.id.yinluo_contacts);
        contactsText = root.findViewById(R.id.yinluo_contacts_text);
        videoImage = root.findViewById(R.id.yinluo_video);
        videoText = root.findViewById(R.id.yinluo_video_text);

        // the dialer tab id comes from the product module's resources
        dialer = root.findViewById(com.alronor.enginth.R.id.dialer);
        dialer.setOnClickListener(this);
        dialer_selector = root.findViewById(R.id.dialer_select);

        contacts = root.findViewById(R.id.contacts);
        contacts.setOnClickListener(this);
        contacts_selector = root.findViewById(R.id.contacts_select);

        video = root.findViewById(R.id.video);
        video.setOnClickListener(this);
        video_selector = root.findViewById(R.id.video_select);

        history = root.findViewById(R.id.history);
        history.setOnClickListener(this);
        history_selector = root.findViewById(R.id.history_select);

        // History starts hidden, and onClick handles no history id, so only the dialer, contacts
        // and video tabs respond to clicks.
        history.setVisibility(View.GONE);

        dialer_selector.setVisibility(View.GONE);
        contacts_selector.setVisibility(View.GONE);
        history_selector.setVisibility(View.GONE);
        video_selector.setVisibility(View.GONE);
    }

    /**
     * Puts every tab back to its default drawable and colorD label; each select method calls this
     * first so that only its own tab ends up highlighted.
     */
    private void resetSelection() {
        callImage.setBackgroundResource(R.drawable.yinluo_call);
        callText.setTextColor(context.getResources().getColor(R.color.colorD));
        contactsImage.setBackgroundResource(R.drawable.yinluo_contacts);
        contactsText.setTextColor(context.getResources().getColor(R.color.colorD));
        videoImage.setBackgroundResource(R.drawable.yinluo_video);
        videoText.setTextColor(context.getResources().getColor(R.color.colorD));
    }

    @Override
    public void onClick(View v) {
        // The dialer is matched against the same product-module id used in initView; a click with
        // any other id, history included, falls through and does nothing.
        int id = v.getId();
        if (id == com.alronor.enginth.R.id.dialer) {
            selectDialer();
        } else if (id == R.id.video) {
            selectVideo();
        } else if (id == R.id.contacts) {
            selectContact();
        }
    }

    /**
     * Resets all tabs, turns the video label white, then reports onVideoSelected to the listener.
     */
    public void selectVideo() {
        resetSelection();
        videoImage.setBackgroundResource(R.drawable.yinluo_video);
        videoText.setTextColor(context.getResources().getColor(R.color.white));
        selected.onVideoSelected();
    }

    /**
     * Highlights the dialer with its selected drawable and a white label, then reports
     * onPstnSelected; initView must have run, since the views are null before it.
     */
    public void selectDialer() {
        resetSelection();
        callImage.setBackgroundResource(R.drawable.yinluo_call_selected);
        callText.setTextColor(context.getResources().getColor(R.color.white));
        selected.onPstnSelected();
    }

    /**
     * Same order as the dialer: reset, highlight the contacts icon and label, then report
     * onContactsSelected.
     */
    public void selectContact() {
        resetSelection();
        contactsImage.setBackgroundResource(R.drawable.yinluo_contacts_selected);
        contactsText.setTextColor(context.getResources().getColor(R.color.white));
        selected.onContactsSelected();
    }
}
