/*
 * A ListView menu of further settings pages. Each item is a map: "icon" and "text" feed the
 * SimpleAdapter, and "texti" holds the string resource id that SettingsActivity.changeFragment
 * uses as its key to pick the page. Items are built in onCreateView and the adapter is attached in
 * onViewCreated.
 */
package com.priralio.code.ui.setting;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.linphone.R;
import org.linphone.conference.DevelopModeController;

public class MoreSettingFragment extends Fragment {
    private ListView listView;

    private SimpleAdapter adapter;
    private List<HashMap<String, Object>>data;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_settings, container, false);
        // Rebuilt each time the view is created, so the develop-mode entry appears after develop
        // mode has been turned on from the about page.
        data = createItems();
        addDevelopModeItem();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        listView = (ListView) view.findViewById(R.id.more_list);
        adapter = new SimpleAdapter(getActivity(), data,
                R.layout.setting_item,
                new String[]{"icon", "text"},
                new int[]{R.id.icon_item, R.id.text_item});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            Map<String, Object> item = data.get(position);
            // Unboxes the resource id, so every item must carry "texti". A key that the activity
            // has not registered only logs an error and leaves the current page in place.
            int textId = (int) item.get("texti");
            ((SettingsActivity)getActivity()).changeFragment(textId);
        });
    }

    private void addDevelopModeItem() {
        // Appended after the fixed items, so when present it is the last entry.
        if (DevelopModeController.isDevelopMode()){
            HashMap<String, Object> item = new HashMap<>();
            item.put("icon",R.drawable.ic_developer_setting);
            item.put("text",getResources().getString(R.string.develop_mode));
            item.put("texti", R.string.develop_mode);
            data.add(item);
        }
    }

    private List<HashMap<String,Object>> createItems(){
        List<HashMap<String,Object>> items = new ArrayList<HashMap<String,Object>>();
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("icon", R.drawable.yinluo_about_settings);
        item.put("text", getResources().getString(R.string.about_settings));
        item.put("texti", R.string.about_settings);
        items.add(item);
        item = new HashMap<String, Object>();
        item.put("icon",R.drawable.yinluo_system_settings);
        item.put("text",getResources().getString(R.string.system_settings));
        item.put("texti", R.string.system_settings);
        items.add(item);

        return items;
    }

}
