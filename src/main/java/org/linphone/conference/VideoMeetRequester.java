/*
 * Wraps the conference server's REST API. Each public method builds an HTTPS URL from the proxy
 * domain in ConferencePreference, fills in conference and participant ids, and sends its JSON
 * through one of four private helpers for POST, PUT, GET and DELETE. The helpers run the call
 * synchronously with the DeviceToken header from ConferenceManager and return the body on success.
 * Otherwise they throw ServerException, and on a 401 they first ask ConferenceManager to refresh
 * its token. Create, search and query responses are mapped by the shared Jackson mapper into
 * ConferenceData, and their access code is written back into ConferenceManager.
 */
package org.linphone.conference;

import com.priralio.code.base.net.detectnetwork.DetectManager;
import com.priralio.code.util.SPUtils;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.conference.ConstData.Protocol;
import org.linphone.conference.data.ConferenceData;
import org.linphone.conference.data.Participant;
import org.linphone.conference.data.Screen;
import org.linphone.mediastream.Log;

public class VideoMeetRequester {
    /**
     * Shared by every response parse and by the changeScreen request body; it is configured once
     * in the constructor.
     */
    private ObjectMapper mapper;

    public VideoMeetRequester() {
        mapper = new ObjectMapper();
        // Lets server responses carry fields that ConferenceData and its parts do not declare,
        // without readValue failing on them.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * 创建会议
     * @param subject
     * @throws IOException
     */

    public void createMeet(String subject,String deviceId) throws IOException {
        String sendUrl = Protocol.https.value() + ConferencePreference.ins().getProxyDomain() + "/conferences";
        // A missing setting reads as 0, and 0 sends beSeen true; any other stored value, such as
        // 1, sends false.
        int isBeSeen = SPUtils.getInt(AlroNorApplication.getIns(), "DEFAULT_CAMERA_STATUS", 0);
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("subject", subject);
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("beSeen", (isBeSeen == 0));
            JSONArray jsonArray = DetectManager.getInstance().getIdentityList();
            // mediaServers is sent only when the detected list has at least one entry; otherwise
            // the key is left out of the body.
            if (jsonArray != null && jsonArray.length() > 0) {
                jsonObject.put("mediaServers", jsonArray);
            }
        } catch (JSONException ignored) {

        }
        // postRequest either returns the body text or throws, so readValue below always gets a
        // string.
        String result = postRequest(sendUrl, jsonObject.toString(), "createMeet");
        Log.e("meet ", "result 数据 = " + result);
        ConferenceData conferenceData = mapper.readValue(result, ConferenceData.class);
        if (conferenceData != null) {
            if (conferenceData.conference != null) {
                // The new conference's access code is copied into ConferenceManager; a response
                // without a conference leaves the stored code unchanged.
                ConferenceManager.ins().setConferenceAccessCode(conferenceData.conference.getAccessCode());
            }
        }
    }

    /**
     * 通过会议号码查询会议
     * @param accessCode
     * @throws IOException
     */
    public ConferenceData searchAccessCode(String accessCode,String deviceId) throws IOException {
        String sendUrl = Protocol.https.value() + ConferencePreference.ins().getProxyDomain() + "/conferences/search/findByAccessCode?accessCode={code}";
        // The code is URL-encoded as UTF-8 before substitution, so for example "12 34" becomes
        // "12+34" in the query.
        sendUrl = sendUrl.replace("{code}", URLEncoder.encode(accessCode, "UTF-8"));
        String result = getRequest(sendUrl, "searchAccessCode");
        ConferenceData conferenceData = mapper.readValue(result, ConferenceData.class);
        Log.e("meet", " result = " + result + " data " + conferenceData);
        if (conferenceData != null) {
            if (conferenceData.conference != null) {
                ConferenceManager.ins().setConferenceAccessCode(conferenceData.conference.getAccessCode());
            }
        }
        return conferenceData;
    }

    //加入会议
    public void JoinConference(String conferenceId,String deviceId) throws IOException {
        String sendUrl = Protocol.https.value() + ConferencePreference.ins().getProxyDomain() + "/conferences/{conferenceId}/participants";
        sendUrl = sendUrl.replace("{conferenceId}",conferenceId);
        int isBeSeen = SPUtils.getInt(AlroNorApplication.getIns(), "DEFAULT_CAMERA_STATUS", 0);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", deviceId);
            // Same beSeen and mediaServers rules as createMeet, minus the subject; the response
            // body is discarded.
            jsonObject.put("beSeen",(isBeSeen == 0));
            JSONArray jsonArray = DetectManager.getInstance().getIdentityList();
            if (jsonArray != null && jsonArray.length() > 0) {
                jsonObject.put("mediaServers", jsonArray);
            }
        } catch (JSONException ignored) {

        }
        postRequest(sendUrl, jsonObject.toString(), "joinConference");
    }

    /**
     * 销毁房间号，挂断会议
     * @param conferenceId
     * @throws IOException
     */
    public void hangUpConference (String conferenceId,String deviceId) throws IOException {
        // DELETE on the conference itself, unlike exitConference, which deletes only one
        // participant entry under it.
        String sendUrl = Protocol.https.value() + ConferencePreference.ins().getProxyDomain() + "/conferences/{conferenceId}";
        sendUrl = sendUrl.replace("{conferenceId}",conferenceId);
        Log.e("meet"," hangUpConference url = "+sendUrl);
        deleteRequest(sendUrl, "hangUpConference");
    }

    /**
     * 退出会议，不销毁房间号,
     * @param conferenceId
     * @param participantId
     * @throws IOException
     */
    public void exitConference (String conferenceId,String participantId,String deviceId) throws IOException {
        String sendUrl = Protocol.https.value() + ConferencePreference.ins().getProxyDomain() + "/conferences/"+conferenceId+"/participants/"+participantId;
        Log.e("meet"," exitConference url = "+sendUrl);
        deleteRequest(sendUrl, "exitConference");
    }
    /**
     *
     * @param whetherInCon 是否查询当前会议参与者
     * @throws IOException
     */
    public ConferenceData queryConference (String deviceId,boolean whetherInCon) throws IOException {
        // true queries /conferences/in and false queries /conferences; either response is parsed
        // into a single ConferenceData.
        String params = whetherInCon ? "/conferences/in" : "/conferences";
        String sendUrl = Protocol.https.value() + ConferencePreference.ins().getProxyDomain() + params;
        Log.e("meet"," queryConference url = "+sendUrl);
        String result = getRequest(sendUrl, "queryConference");
        ConferenceData conferenceData = mapper.readValue(result, ConferenceData.class);
        if (conferenceData != null) {
            if (conferenceData.conference != null) {
                ConferenceManager.ins().setConferenceAccessCode(conferenceData.conference.getAccessCode());
            }
        }
        return conferenceData;
    }


    /**
     * 全部禁言
     * @param active true 全部禁言，false 取消全部禁言
     */
    public boolean muteAll(String deviceId,boolean active) throws IOException {
        String url = Protocol.https.value() + ConferencePreference.ins().getProxyDomain() + "/conferences/{cid}/profile";
        // The conference id comes from ConferenceManager, not from an argument.
        url = url.replace("{cid}", ConferenceManager.ins().getConferenceId());
        // Built by concatenation: active true gives {"mute":{"active":true}}.
        String content = "{\"mute\":{\"active\":"+active+"}}";
        putRequest(url, content, "muteAll");
        // Reaching this line means the PUT succeeded, because putRequest throws on any failure, so
        // this method never returns false.
        return true;
    }



    /**
     * 打开/关闭麦克风
     *
     * @param participantId 参与者
     * @param deviceId 设备号
     * @param microphone true 发送 on，false 发送 off
     */
    public boolean mute(String deviceId,String participantId, boolean microphone) throws IOException {
        // For example, microphone true gives {"microphone":"on"} and false gives
        // {"microphone":"off"}.
        String content = "{\"microphone\":\"" + (microphone ? "on" : "off") + "\"}";
        return status("mute", ConferenceManager.ins().getConferenceId(), participantId, content);
    }
    /**
     * 开启/关闭摄像头
     * @param participantId 参与者 ID
     * @param camera true: 亮屏 (on) false: 灭屏 (off)
     */
    public boolean toggleCamera(String participantId, boolean camera) throws IOException {
        String content = "{\"camera\":\"" + (camera ? "on" : "off") + "\"}";
        // The action label only appears in putRequest's log line, so reusing "mute" here does not
        // change the request.
        return status("mute", ConferenceManager.ins().getConferenceId(), participantId,  content);
    }


    /**
     * 仅用于改变投屏和停止投屏的状态
     */
    public boolean screenPush(String deviceId,String conferenceId,boolean screenPush) throws IOException {
        String content = "{\"desktopShare\":\"" + (screenPush ? "start" : "end") + "\"}";
        // The participant is this device's own entry, found via findParticipantId, while the
        // conference id comes from the argument.
        return status("screenPush",conferenceId,findParticipantId(),content);
    }

    /**
     * Shared PUT to a participant's status endpoint: returns false without sending anything when
     * either id is null, returns true once the PUT succeeds, and passes on the helper's
     * exceptions.
     */
    private boolean status(String action,String conferenceId,String participantId,String content) throws IOException {
        // Only null stops the request; an empty participant id from findParticipantId passes this
        // check and goes into the path as it is.
        if (conferenceId == null || participantId == null) {
            Log.w("meet ","conferenceId or participantId null.");
            return false;
        }
        String url = Protocol.https.value() + ConferencePreference.ins().getProxyDomain()
                + "/conferences/{cid}/participants/{pid}/status";
        url = url.replace("{cid}", conferenceId);
        url = url.replace("{pid}", participantId);
        putRequest(url, content, action);
        return true;
    }

    /**
     * 将本设备参与者的屏幕设为全屏模式并指定显示的媒体
     */
    public void changeScreen(List<String> media,String deviceId) throws IOException {
        String sendUrl = Protocol.https.value() + ConferencePreference.ins().getProxyDomain() + "/conferences/{conference-id}/participants/{participant-id}/screen";
        // The conference id comes from ConferenceManager and the participant id from this device's
        // own entry.
        sendUrl = sendUrl.replace("{conference-id}", ConferenceManager.ins().getConferenceId());
        final String pid = findParticipantId();
        Log.e("meet participantId = ", pid);
        sendUrl = sendUrl.replace("{participant-id}",pid );
        Screen screen = new Screen();
        // The mode is always FULLSCREEN and only the media list varies; Jackson serializes the
        // Screen into the request body.
        screen.setMode("FULLSCREEN");
        screen.setMedia(media);
        putRequest(sendUrl,mapper.writeValueAsString(screen), "changeScreen");
    }

    /**
     * Looks up this device in ConferenceManager's participants by the uuid from LicenseReader;
     * returns an empty string when none matches, otherwise the id of that participant's user.
     */
    public String findParticipantId() {
        String deviceId = LicenseReader.ins().getUuid();
        Participant participant = ConferenceManager.ins().getParticipantsByDeviceId(deviceId);
        if (participant == null) {
            return "";
        }
        return participant.getUser().getId();
    }


    /**
     * 开启/关闭白板
     *
     * @param whiteBoardId 白板 ID
     */
    public String toggleWhiteBoard(String whiteBoardId, String deviceId,boolean status) throws IOException {
        // The whiteboard id goes into the path and status becomes the active flag, for example
        // true gives ?active=true; the raw body is returned unparsed.
        String sendUrl = Protocol.https.value() + ConferencePreference.ins().getProxyDomain() + "/whiteboards/" + whiteBoardId + "?active="+status;
        return getRequest(sendUrl, "toggleWhiteBoard");
    }

    /**
     * Sends content as a JSON POST with the current DeviceToken, blocking until the response
     * arrives, and returns the body text for a 2xx response that has a body.
     */
    private String postRequest(String url, String content,String actionName) throws IOException {
        Log.i("meet " , " postRequest content = " + content);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("DeviceToken", ConferenceManager.ins().getToken())
                .post(requestBody)
                .build();
        // A new client is built for each call with the socket factory from NetUtil; the PUT, GET
        // and DELETE helpers do the same.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .sslSocketFactory(NetUtil.createSSLSocketFactory())
                .build();
        Response response = httpClient.newCall(request).execute();
        Log.i("meet", actionName +" result = " + response.toString());
        if (response.isSuccessful() && response.body() != null) {
            return response.body().string();
        } else {
            // On a 401 the token refresh is requested before the throw, while other failures such
            // as a 500 only throw; a successful response without a body also ends in the throw,
            // carrying its 2xx code.
            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                ConferenceManager.ins().forceRefreshToken();
            }
        }
        throw new ServerException(response.code(), "请求出错: " + response);
    }

    /**
     * Same flow as postRequest but with PUT; status, muteAll and changeScreen rely on its throw to
     * signal failure.
     */
    private String putRequest(String url, String content,String actionName) throws IOException {
        Log.i("meet " , " putRequest content = " + content);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("DeviceToken", ConferenceManager.ins().getToken())
                .put(requestBody)
                .build();
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .sslSocketFactory(NetUtil.createSSLSocketFactory())
                .build();
        Response response = httpClient.newCall(request).execute();
        Log.i("meet", actionName +" result = " + response.toString());
        if (response.isSuccessful() && response.body() != null) {
            return response.body().string();
        } else {
            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                ConferenceManager.ins().forceRefreshToken();
            }
        }
        throw new ServerException(response.code(), "请求出错: " + response);
    }

    /**
     * GET variant of the same flow with no request body; it returns the raw response text for the
     * caller to parse.
     */
    private String getRequest(String url,String actionName) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .addHeader("DeviceToken", ConferenceManager.ins().getToken())
                .get()
                .build();
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .sslSocketFactory(NetUtil.createSSLSocketFactory())
                .build();
        Response response = httpClient.newCall(request).execute();
        Log.i("meet", actionName +" result = " + response.toString());
        if (response.isSuccessful() && response.body() != null) {
            return response.body().string();
        } else {
            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                ConferenceManager.ins().forceRefreshToken();
            }
        }
        throw new ServerException(response.code(), "请求出错: " + response);
    }

    /**
     * DELETE variant; its callers ignore the returned body and rely only on whether it throws.
     */
    private String deleteRequest(String url,String actionName) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .addHeader("DeviceToken", ConferenceManager.ins().getToken())
                .delete()
                .build();
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .sslSocketFactory(NetUtil.createSSLSocketFactory())
                .build();
        Response response = httpClient.newCall(request).execute();
        Log.i("meet", actionName +" result = " + response.toString());
        if (response.isSuccessful() && response.body() != null) {
            return response.body().string();
        } else {
            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                ConferenceManager.ins().forceRefreshToken();
            }
        }
        throw new ServerException(response.code(), "请求出错: " + response);
    }
}
