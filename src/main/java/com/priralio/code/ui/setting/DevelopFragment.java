/*
 * Developer screen that lists diagnostic values and lets the user pick the server environment.
 * onCreateView creates a StatusViewController. onViewCreated then binds the status LED to it, sets
 * up the list and the radio group, and builds the rows. onResume and onPause forward to the
 * controller. Rows hold the SIP account, the device IP from NetworkUtils and, when present, the
 * intranet detection domains from DetectManager. Picking a radio button writes an environment code
 * to the static AppConfig.currentEnviromentType and saves it with SPUtils under
 * "SERVER_ENVIROMENT".
 */
package com.priralio.code.ui.setting;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.priralio.code.base.AppConfig;
import com.priralio.code.base.adapter.QuickAdapter;
import com.priralio.code.base.net.detectnetwork.DetectManager;
import com.priralio.code.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.linphone.R;
import org.linphone.conference.ConferenceManager;
import org.linphone.conference.ConferencePreference;
import org.linphone.conference.StatusViewController;
import org.linphone.dongle.utils.NetworkUtils;
import org.linphone.mediastream.Log;

public class DevelopFragment extends Fragment {
    private RecyclerView recyclerView;
    private DevelopeAdapter adapter;
    private ArrayList<DevelopeItemData> data;
    /**
     * Created in onCreateView so it exists before onViewCreated calls initView and before the
     * lifecycle callbacks forward to it.
     */
    private StatusViewController viewController;
    private TextView textMyStatus;
    private RadioGroup radioGroup;
    private RadioButton radioRelease ,radioShow,radioTest ;
    /**
     * Used only in the log message; it starts as "test" whatever environment is stored, until a
     * radio button changes.
     */
    private String currentType = "test";
    private LinearLayout serverEnviromentLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.develop_mode, container, false);
        viewController = new StatusViewController();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ImageView imageStatus = view.findViewById(R.id.my_status_led);
        viewController.initView(imageStatus);
        textMyStatus = view.findViewById(R.id.my_status);
        recyclerView = view.findViewById(R.id.recycle_content);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        textMyStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        initRadioGroup(view);
        initData();
    }



    /**
     * SettingsActivity reuses one instance of this fragment, and data and adapter are kept across
     * view recreation, so row values such as the IP are captured on first display.
     */
    private void initData() {
        createItemData();
        if (adapter == null){
            adapter = new DevelopeAdapter(data);
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * Rows are the SIP account, the IP address and the intranet detection address. The third row
     * is added only when the domain array is non-null and non-empty, and it shows the array's JSON
     * text.
     */
    private void createItemData() {
        if (data == null){
            data = new ArrayList<>();
            DevelopeItemData itemData = new DevelopeItemData("SIP 账号", ConferenceManager.ins().getAccount());
            data.add(itemData);

            DevelopeItemData itemData1 = new DevelopeItemData("IP 地址", getIp());
            data.add(itemData1);

            JSONArray array = DetectManager.getInstance().getSuccessDomainList();
            if (array!= null && array.length() > 0){
                DevelopeItemData itemData2 = new DevelopeItemData("内网探测地址", array.toString());
                data.add(itemData2);
            }
        }
    }

    private void initRadioGroup(View view) {
        serverEnviromentLayout = (LinearLayout) view.findViewById(R.id.layout_server_enviroment);
        radioGroup = (RadioGroup) view.findViewById(R.id.radio_group_enviroment);
        radioTest = (RadioButton) view.findViewById(R.id.radio_test);
        radioShow = (RadioButton) view.findViewById(R.id.radio_show);
        radioRelease = (RadioButton) view.findViewById(R.id.radio_release);
        // The radio states are set from AppConfig before the listener is attached, so these
        // initial setChecked calls write nothing to preferences.
        showEnviromentLayout();
        String proxyDomain = ConferencePreference.ins().getProxyDomain();
        // Hides the chooser when the proxy domain is exactly this value; the buttons still reflect
        // the current code.
        if ("conference.example".equals(proxyDomain)){
            serverEnviromentLayout.setVisibility(View.GONE);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Codes are 1 for release, 2 for test and 3 for show. An unmatched id leaves the
                // code unchanged but still logs it and stores it.
                switch (checkedId){
                    case R.id.radio_release:
                        AppConfig.currentEnviromentType = 1;
                        currentType = "reelase";
                        break;
                    case R.id.radio_show:
                        AppConfig.currentEnviromentType = 3;
                        currentType = "show";
                        break;
                    case R.id.radio_test:
                        AppConfig.currentEnviromentType = 2;
                        currentType = "test";
                        break;
                }
                Log.i("dev", "exchange enviroment to " + currentType);
                SPUtils.putInt(getActivity(), "SERVER_ENVIROMENT", AppConfig.currentEnviromentType);
            }
        });
    }

    /**
     * Shows the chooser, then checks the button matching the current code; a code outside 1 to 3
     * leaves all three unchecked.
     */
    private void showEnviromentLayout() {
        serverEnviromentLayout.setVisibility(View.VISIBLE);
        radioRelease.setChecked(AppConfig.currentEnviromentType == 1);
        radioTest.setChecked(AppConfig.currentEnviromentType == 2);
        radioShow.setChecked(AppConfig.currentEnviromentType == 3);
    }

    private String getIp() {
        return NetworkUtils.getInstance(getActivity()).getNetworkIP();
    }

    class DevelopeItemData{
        public String title;
        public String content;

        public DevelopeItemData(String title, String content) {
            this.title = title;
            this.content = content;
        }
    }

    class DevelopeAdapter extends QuickAdapter<DevelopeItemData>{

        public DevelopeAdapter(List<DevelopeItemData> data) {
            super(data);
        }

        @Override
        public void convert(VH holder, DevelopeItemData data, int position) {
            TextView textTitle = holder.getTextView(R.id.item_title);
            TextView textContent = holder.getTextView(R.id.item_content);
            textTitle.setText(data.title);
            textContent.setText(data.content);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.develop_item;
        }
    }

    /**
     * Each resume of the page is matched by a pause forwarded to the same status controller.
     */
    @Override
    public void onResume() {
        super.onResume();
        viewController.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        viewController.onPause();
    }
}
