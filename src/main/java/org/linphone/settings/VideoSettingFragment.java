/*
 * Lets the user choose video quality from a list. Each row label maps by index to a video size
 * name taken from the core's supported sizes. A tap saves that size as preferred, turns video off
 * only for "qcif", and moves the check mark. The adapter keeps parallel label and size lists and
 * marks the row whose size equals the current selection.
 */
package org.linphone.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.R;

public class VideoSettingFragment extends Fragment {
    /**
     * Filled in onCreateView, so it is ready before onViewCreated builds the adapter that indexes
     * into it.
     */
    private String[] supportedVideoSizes;
    private LinphonePreferences mPrefs;
    private VideoSettingAdapter videoSettingAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPrefs = LinphonePreferences.instance();
        // initData reads indices 0 to 2, so this array must hold at least three entries.
        supportedVideoSizes = LinphoneManager.getLc().getSupportedVideoSizes();
        return inflater.inflate(R.layout.video_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ListView settinsList = view.findViewById(R.id.settins_list);
        // The first check mark comes from the saved preferred size.
        videoSettingAdapter = new VideoSettingAdapter(getPreferredVideoSize());
        settinsList.setAdapter(videoSettingAdapter);
        settinsList.setOnItemClickListener((parent, view1, position, id) -> {
             // The position is turned into a size name through the adapter's parallel list.
             String videoSize = videoSettingAdapter.getVideoSize(position);
            mPrefs.setPreferredVideoSize(videoSize);
             // Video stays enabled for every size except "qcif".
             mPrefs.enableVideo(!"qcif".equals(videoSize));
            // Redraws the rows so the check mark follows the new choice.
            videoSettingAdapter.refresh(videoSize);
        });
    }

    private String getPreferredVideoSize() {
        return mPrefs.getPreferredVideoSize();
    }

    /**
     * data holds the shown labels and videoSize the size names; entries with the same index belong
     * together.
     */
    class VideoSettingAdapter extends BaseAdapter {
        private List<String> data = new ArrayList<>();
        private List<String> videoSize = new ArrayList<>();
        /**
         * Holds a size name, not a row position.
         */
        private String select;

        VideoSettingAdapter(String select)  {
            this.select = select;
            initData();
        }

        public void refresh(String videoSize) {
            this.select = videoSize;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        private void initData() {
            data.add(getResources().getString(R.string.video_high));
            data.add(getResources().getString(R.string.video_normal));
            data.add(getResources().getString(R.string.video_slide));
            // The first three supported sizes, in the order the core returns them, pair with the
            // high, normal and slide labels.
            videoSize.add(supportedVideoSizes[0]);
            videoSize.add(supportedVideoSizes[1]);
            videoSize.add(supportedVideoSizes[2]);
            videoSize.add("qcif");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String item = (String) getItem(position);
            // Recycled rows are reused; only new rows are inflated.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.video_setting_item, parent, false);
            }
            TextView name = convertView.findViewById(R.id.video_setting_name);
            ImageView select = convertView.findViewById(R.id.video_setting_select);
            name.setText(item);
            // indexOf gives -1 when the selected name is not in videoSize, so then no row is
            // marked.
            if (position == videoSize.indexOf(this.select)) {
                select.setImageResource(R.drawable.yinluo_select);
            } else {
                // Recycled rows must have their mark cleared, or an old check mark would stay.
                select.setImageResource(R.color.transparent);
            }

            return convertView;
        }

        public String getVideoSize(int position) {
            return this.videoSize.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
