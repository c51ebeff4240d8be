/*
 * Shows the settings menu as a list of four icon and text rows and forwards a tapped row to the
 * host SettingsActivity using the string resource id stored in that row. The row data is built in
 * onCreateView, before onViewCreated binds the adapter to it. A separate server-config row shows a
 * label for the current ServerConfig value. Clicking that row opens a reused
 * ConfigServerPopWindow, whose confirm callback saves the choice and refreshes the label.
 */
package com.priralio.code.ui.setting;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priralio.code.base.net.detectnetwork.ServerConfig;
import com.priralio.code.ui.pop.ConfigServerPopWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.linphone.R;
import org.linphone.mediastream.Log;

public class SettingsFragment extends Fragment implements ConfigServerPopWindow.ConfirmListener {

    /**
     * Each map holds three keys: icon (a drawable id), text (the resolved string) and texti (the
     * string resource id). The adapter shows only icon and text; the click handler reads texti.
     */
    private List<HashMap<String, Object>> data;
    private SimpleAdapter adapter;
    private ListView listView;

    private RelativeLayout itemServerConfig;
    private TextView textServerConfig;

    private ConfigServerPopWindow configServerPopWindow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_main, container, false);
        // Built here so data is already non-null when onViewCreated builds the SimpleAdapter over
        // it.
        data = createItems();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        listView = view.findViewById(R.id.settings_list);

        itemServerConfig = view.findViewById(R.id.item_server_setting);
        textServerConfig = view.findViewById(R.id.text_server_config);
        textServerConfig.setText(getServerType());
        itemServerConfig.setVisibility(View.GONE);

        // Maps key icon to R.id.icon_item and key text to R.id.text_item in R.layout.setting_item.
        // The texti value is carried in each map but never displayed.
        adapter = new SimpleAdapter(getActivity(), data, R.layout.setting_item,
                new String[]{"icon", "text"}, new int[]{R.id.icon_item, R.id.text_item});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // position indexes data directly because the adapter was built over this same list,
            // and no header rows are added here.
            Map<String, Object> map = data.get(position);
            // Unboxes the Integer stored under texti. The host must be a SettingsActivity, whose
            // changeFragment chooses the page from this id; for example, row 0 passes
            // R.string.video_settings.
            int textId = (int)map.get("texti");
            ((SettingsActivity)getActivity()).changeFragment(textId);
        });

        itemServerConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfigServerPop();
            }
        });
    }

    /**
     * Build the array list of settings
     */
    private List<HashMap<String, Object>> createItems() {
        // The order of the adds fixes the row order: video, preference, about, developer mode.
        // Text is resolved now, while texti keeps the raw id for click dispatch.
        List<HashMap<String, Object>> items = new ArrayList<>();
        HashMap<String, Object> map = new HashMap<>();
        HashMap<String, Object> map2 = new HashMap<>();
        HashMap<String, Object> map3 = new HashMap<>();
        HashMap<String, Object> map4 = new HashMap<>();

        map.put("icon", R.drawable.yinluo_video_settings);
        map.put("text", getResources().getString(R.string.video_settings));
        map.put("texti", R.string.video_settings);
        items.add(map);

        map2.put("icon", R.drawable.ic_setting_preference);
        map2.put("text", getResources().getString(R.string.preference_settings));
        map2.put("texti", R.string.preference_settings);
        items.add(map2);

        map3.put("icon", R.drawable.yinluo_about_settings);
        map3.put("text", getResources().getString(R.string.about_settings));
        map3.put("texti", R.string.about_settings);
        items.add(map3);

        map4.put("icon", R.drawable.ic_developer_setting);
        map4.put("text", getResources().getString(R.string.develop_mode));
        map4.put("texti", R.string.develop_mode);

        items.add(map4);

        return items;
    }

    /**
     * Turns ServerConfig.getCurrentConfig into one of three labels. CONFIG_MUST_MCU and
     * CONFIG_MUST_CLOUD each have their own label; 0 or any other value falls through to the
     * default label.
     */
    private String getServerType() {
        String result ;
        int current = ServerConfig.getCurrentConfig(getActivity());
        switch (current) {
            case 0:
            default:
                result = "默认" ;
                break;
            case ServerConfig.CONFIG_MUST_MCU:
                result = "内网MCU" ;
                break;
            case ServerConfig.CONFIG_MUST_CLOUD:
                result = "云服务器" ;
                break  ;
        }
        return result ;
    }

    private void showConfigServerPop() {
        // The popup is created once and reused. The fragment registers itself as the
        // ConfirmListener so that confirm below receives the chosen status.
        if (configServerPopWindow == null) {
            configServerPopWindow = new ConfigServerPopWindow(getActivity());
            configServerPopWindow.setConfirmListener(this);
        }
        int cfg = ServerConfig.getCurrentConfig(getActivity());
        // The popup is anchored to the list and given the current config value.
        configServerPopWindow.show(listView, cfg);
    }

    @Override
    public void confirm(int status) {
        Log.i("hute ", "change server config to " + status);
        // Stores the new status first, so getServerType reads it back and the label matches what
        // ServerConfig now holds.
        ServerConfig.changeMcuConfig(getActivity(), status);
        textServerConfig.setText(getServerType());
    }
}
