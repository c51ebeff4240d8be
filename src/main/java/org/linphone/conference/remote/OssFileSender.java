/*
 * Uploads files to Alibaba Cloud OSS one at a time. The shared instance is built when the class
 * loads, and init must supply a Context before the first send, because the client is created
 * lazily during the first upload. send only queues work on a single-thread executor. doSend builds
 * an object key from the current month and file name, starts an asynchronous put, then blocks
 * until it ends, so queued uploads never overlap. The caller's success action runs only when the
 * put succeeds.
 */
package org.linphone.conference.remote;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.priralio.code.util.DateUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.linphone.mediastream.Log;

public class OssFileSender {

    /**
     * Created on the first upload and reused afterwards; only the executor thread touches it.
     */
    private OSSClient oss;

    private ExecutorService executor;

    private static OssFileSender sender;

    private Context context;

    public OssFileSender() {
        // One worker thread per instance, so uploads queued through send run in order.
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns the instance built by the static block, so it is never null.
     */
    public static OssFileSender ins() {
        return sender;
    }

    static {
        sender = new OssFileSender();
    }

    public void init(Context context) {
        this.context = context;
    }

    private void createOSSClient() {
        if (null != oss) {
            Log.d("hute", "createOSSClient oss created.");
            return;
        }

        //明文设置secret的方式建议只在测试时使用
        OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");

        String endpoint = "http://oss-cn-shenzhen.aliyuncs.com";

        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时
        conf.setSocketTimeout(15 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(2); // 失败后最大重试次数
        oss = new OSSClient(context, endpoint, credentialProvider, conf);

    }

    public void send(String file, Runnable success) {
        executor.execute(() -> doSend(file, success));
    }

    private void doSend(String file, Runnable success) {
        try {
            createOSSClient();
        } catch (Exception e) {
            Log.e("hute", "", e);
        }
        // 构造上传请求
        String root = "telephone/release/";
        String today = DateUtils.formateCurrentTime("yyyy-MM");
        String dir = root + today + "/";
        // Bucket tv-client-log; for /logs/a.zip the key is telephone/release/<current
        // yyyy-MM>/a.zip.
        PutObjectRequest put = new PutObjectRequest("tv-client-log", dir + new File(file).getName(), file);

        // 异步上传时可以设置进度回调
        put.setProgressCallback((request, currentSize, totalSize) -> {
            Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
        });

        OSSAsyncTask task = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d("PutObject", "UploadSuccess");

                Log.d("ETag", result.getETag());
                Log.d("RequestId", result.getRequestId());

                // Runs the caller's success action on the thread that delivers this callback, not
                // on the executor.
                success.run();
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
            }
        });

        // Blocking here keeps the executor thread busy until the put ends, so the next queued
        // upload cannot start early.
        task.waitUntilFinished();
        Log.i("hute", "task execute success " + task.isCompleted());
    }

}
