/*
 * Builds an on-screen debug panel of buttons that act on one screen-push connection through native
 * calls. show() adds one DebugFunction per action to a DevTool.Builder and builds it as a dark
 * panel. Each call() makes its native request and returns the text the panel reports. The encoder
 * entries call nativeResetConnectEncoder with the stored connection id, the PFU entry uses the
 * stored video id, and the last three entries send nativeMAINConnOpt codes.
 */
package org.linphone.dongle.eshow;

import android.app.Activity;
import android.content.Context;

import com.peldazo.wirelessdisplay.ScreenPushNative;

import org.linphone.dongle.debugkit.DebugFunction;
import org.linphone.dongle.debugkit.DevTool;
import org.linphone.dongle.debugkit.DevToolFragment;

public class DebugTools {
    private int debug_video_id = 0;
    private int debug_connect_id = 0;
    private Context mContext;

    /**
     * The context must be an Activity, since show() casts it. The ids are fixed here, so the panel
     * keeps acting on the connection that was current when it was created.
     */
    DebugTools(Context context, int videoid, int connectid){
        mContext = context;
        debug_video_id = videoid;
        debug_connect_id = connectid;
    }

    public void show(){
        DevTool.Builder builder = new DevTool.Builder((Activity) mContext);
        // In every encoder entry, the fourth and fifth arguments stay 32*1024 and 56. The second
        // argument is 5 for entries labelled 1080 and 6 for those labelled 720, and the last
        // argument follows the label; for example, "1080 3M" passes 3*1024 = 3072.
        builder.addFunction(new DebugFunction("1080 6M") {
            @Override
            public String call() throws Exception {


                ScreenPushNative.nativeResetConnectEncoder(debug_connect_id,5,30,32*1024,56,6*1024);

                return "1080p 6M";
            }
        })
                .addFunction(new DebugFunction("1080 3M") {
                    @Override
                    public String call() throws Exception {


                        ScreenPushNative.nativeResetConnectEncoder(debug_connect_id,5,30,32*1024,56,3*1024);

                        return "1080p 3M";
                    }
                })
                .addFunction(new DebugFunction("1080 2M") {
                    @Override
                    public String call() throws Exception {


                        // The third argument drops along with the last one: it is 30, 30, 25, 20
                        // and 10 across the 1080 entries.
                        ScreenPushNative.nativeResetConnectEncoder(debug_connect_id,5,25,32*1024,56,2*1024);

                        return "1080p 2M";
                    }
                })
                .addFunction(new DebugFunction("1080 1M") {
                    @Override
                    public String call() throws Exception {


                        ScreenPushNative.nativeResetConnectEncoder(debug_connect_id,5,20,32*1024,56,1024);

                        return "1080p 1M";
                    }
                })
                .addFunction(new DebugFunction("1080 min") {
                    @Override
                    public String call() throws Exception {


                        // Here the last argument is 648, not a multiple of 1024, and the returned
                        // text reports it as 648K.
                        ScreenPushNative.nativeResetConnectEncoder(debug_connect_id,5,10,32*1024,56,648);

                        return "1080p 648K";
                    }
                })

                .addFunction(new DebugFunction("720 3M") {
                    @Override
                    public String call() throws Exception {


                        ScreenPushNative.nativeResetConnectEncoder(debug_connect_id,6,30,32*1024,56,3*1024);

                        return "720p 3M";
                    }
                })
                .addFunction(new DebugFunction("720 2M") {
                    @Override
                    public String call() throws Exception {


                        ScreenPushNative.nativeResetConnectEncoder(debug_connect_id,6,25,32*1024,56,2*1024);

                        return "720p 2M";
                    }
                })
                .addFunction(new DebugFunction("720 1M") {
                    @Override
                    public String call() throws Exception {


                        ScreenPushNative.nativeResetConnectEncoder(debug_connect_id,6,20,32*1024,56,1*1024);

                        return "720p 1M";
                    }
                })
                .addFunction(new DebugFunction("720 min") {
                    @Override
                    public String call() throws Exception {


                        // The lowest 720 entry passes 384, with the same third argument of 10 as
                        // the 1080 minimum.
                        ScreenPushNative.nativeResetConnectEncoder(debug_connect_id,6,10,32*1024,56,384);

                        return "720p 384K";
                    }
                })

                .addFunction(new DebugFunction("PFU") {
                    @Override
                    public String call() throws Exception {


                        // Unlike every other entry, this one acts on the video stream id rather
                        // than the connection id.
                        ScreenPushNative.nativeMAINReqPFU(debug_video_id);

                        return "video_id="+debug_video_id;
                    }
                })

                .addFunction(new DebugFunction("kick off") {
                    @Override
                    public String call() throws Exception {


                        // This entry and the next two send the same native call on the connection
                        // id, with codes 4, 3 and 5.
                        ScreenPushNative.nativeMAINConnOpt(debug_connect_id,4);

                        return "connect_id="+debug_connect_id;
                    }
                })

                .addFunction(new DebugFunction("invite") {
                    @Override
                    public String call() throws Exception {


                        ScreenPushNative.nativeMAINConnOpt(debug_connect_id,3);

                        return "connect_id="+debug_connect_id;
                    }
                })

                .addFunction(new DebugFunction("sound on") {
                    @Override
                    public String call() throws Exception {


                        ScreenPushNative.nativeMAINConnOpt(debug_connect_id,5);

                        return "work only in multiView mode";
                    }
                })
        ;
        // The position, text size and theme apply to the whole panel built from the functions
        // above.
        builder.setTextSize(12)
                .displayAt(50.0f,200.0f)
                .setTheme(DevToolFragment.DevToolTheme.DARK)
                .build();

    }
}
