/*
 * Shows user preferences in a RecyclerView, here a single row for the camera's default state when
 * joining a meeting, stored under "DEFAULT_CAMERA_STATUS". initData reads the stored value into a
 * PreferenceItem, and the inner adapter draws a toggle icon from it. A row click reaches itemClick
 * through ItemPositionCallback. itemClick flips the value between 0 and -1, refreshes that row
 * with updateItemData and writes the new value back with SPUtils.
 */
package com.priralio.code.ui.setting;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priralio.code.base.adapter.QuickAdapter;
import com.priralio.code.base.adapter.callback.ItemPositionCallback;
import com.priralio.code.util.PxDpUtils;
import com.priralio.code.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

import org.linphone.R;

public class PreferenceSettingFragment extends Fragment implements ItemPositionCallback {
    private RecyclerView recyclerView;
    private SimpleAdapter adapter;
    private List<PreferenceItem> data;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_user_preference, container, false);

        recyclerView = view.findViewById(R.id.preference_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation( LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        initData();
        // The adapter is created once per fragment instance and registers this fragment as its
        // click callback.
        if (adapter == null) {
            adapter = new SimpleAdapter(data);
            adapter.setItemClickedCallback(this);
        }
        recyclerView.setAdapter(adapter);
        return view;
    }

    private void initData() {
        data = new ArrayList<>();
        // The default 0 means the camera is on: 0 draws the toggle-on icon and any other value
        // draws toggle-off.
        int status = SPUtils.getInt(getActivity(), "DEFAULT_CAMERA_STATUS", 0);
        PreferenceItem preferenceItem = new PreferenceItem();
        preferenceItem.setKey("DEFAULT_CAMERA_STATUS");
        preferenceItem.setTitle("入会摄像头默认状态");
        preferenceItem.setValue(status);
        data.add(preferenceItem);
    }

    @Override
    public void itemClick(int position, Object data) {
        PreferenceItem item = (PreferenceItem) data;
        if (item == null) return;
        String key = item.getKey();
        switch (key){
            case "DEFAULT_CAMERA_STATUS":
                // Value 0 becomes -1, and any other value, including unexpected ones, becomes 0.
                // Example: stored 0, one click gives -1, the row redraws as off, and -1 is saved.
                if (item.getValue() == 0){
                    item.setValue(-1);
                }else {
                    item.setValue(0);
                }
                adapter.updateItemData(position, item);
                SPUtils.putInt(getActivity(), "DEFAULT_CAMERA_STATUS", item.getValue());
                break;
            default:
                break;
        }


    }

    private class SimpleAdapter extends QuickAdapter<PreferenceItem>{

        public SimpleAdapter(List<PreferenceItem> data) {
            super(data);
        }

        @Override
        public void convert(VH holder, PreferenceItem data, int position) {
            TextView textTitle = holder.getTextView(R.id.item_title);
            TextView textValue = holder.getTextView(R.id.item_value);
            textTitle.setText(data.getTitle());
            // Only this key gets a compound drawable; a row with another key shows just its title.
            if ("DEFAULT_CAMERA_STATUS".equals(data.getKey())){
                Drawable drawable;
                if (data.getValue() == 0){
                    drawable = getResources().getDrawable(R.drawable.ic_svg_toggle_on);
                }else {
                    drawable = getResources().getDrawable(R.drawable.ic_svg_toggle_off);
                }
                int size = PxDpUtils.dipToPx(getActivity(), 48.0F);
                // The icon is 48 dp converted to pixels. Bounds must be set because
                // setCompoundDrawables draws using the drawable's own bounds.
                drawable.setBounds(0,0,size, size);
                textValue.setCompoundDrawables(drawable, null, null, null);
            }
            // The position and item captured at bind time go to the callback; the null check lets
            // the adapter work without a registered callback.
            holder.getConvertView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null){
                        callback.itemClick(position, data);
                    }
                }
            });
        }

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.item_setting_preference;
        }
    }
}
