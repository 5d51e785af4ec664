/*
 * Holds a lazily created singleton that stores a license read from JSON extras and owns a shared
 * thread pool for background work such as key requests. The constructor builds the pool, and
 * getCommonExecutorService rebuilds it on demand if that failed, so callers should always go
 * through that getter. Until doExtraData has run, getLicense returns the empty string.
 */
package com.lanvenex.video.ktsdk;

import android.text.TextUtils;
import android.util.Log;

import com.lanvenex.video.thirdagent.JsonUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 实现不基于appstore的sdk功能
 */

public class TvTencentSdk {
    private final static String TAG = "TvTencentSdk";

    /**
     * volatile so that the double-checked lock in getmInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile TvTencentSdk mInstance = null;

    private String mPT = "";
    private String mLicense = "";
    private String mChannel = "";

    /**
     * 获取单例
     */
    public static TvTencentSdk getmInstance() {
        if (mInstance == null) {
            synchronized (TvTencentSdk.class) {
                if (mInstance == null) {
                    mInstance = new TvTencentSdk();
                }
            }
        }

        return mInstance;
    }

    private TvTencentSdk() {
        // 初始化线程
        initThreadPool();
    }

    /**
     * 从额外参数中读取license，缺省为snm
     */
    public void doExtraData(String strExtra) {

        JSONObject jsonTvParams = JsonUtils.getJsonObj(strExtra);

        // A missing "license" key yields "snm".
        mLicense = jsonTvParams.optString("license", "snm");
    }

    public String getLicense() {
        return mLicense;
    }

    /*****************************  线程池相关   **************************/

    // 通用线程池
    private ExecutorService mNmExecutorService = null;
    /**
     * A zero-length array used only as the monitor for lazy pool creation.
     */
    private byte[] mNmExecutorServiceLock = new byte[0];


    /**
     * ThreadPoolExecutor starts threads beyond the core count only when its queue refuses a task;
     * the queue used here is unbounded, so tasks beyond two running ones wait in it.
     */
    private static int MAX_COMMON_NORMAL_THREAD_POOL_NUM = 3;
    private static int DEFAULT_COMMON_NORMAL_THREAD_POOL_NUM = 2;
    private static long DEFAULT_KEEP_ALIVE_TIME = 60L;

    private static class SdkThreadFactory implements ThreadFactory {
        String threadName = "sdk_common_thread";

        SdkThreadFactory(String tName) {
            if (!TextUtils.isEmpty(tName)) {
                threadName = tName;
            }
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // Every thread gets the same name, so pool threads cannot be told apart by name in
            // logs.
            return new Thread(runnable, threadName);
        }
    }

    /**
     * 获取TV的Skey回调接口
     */
    public interface OnTVSKeyListener {
        /**
         * 获取TV的skey的回调
         *
         * @param strTvSkey   获取到的tvskey
         * @param expiredTime tvskey的过期时长
         */
        public void OnTVSKeySuccess(String strTvSkey, int expiredTime);

        /**
         * 获取失败的回调
         *
         * @param failedCode 失败的code
         * @param failedMsg  失败的错误信息
         */
        public void OnTVSKeyFaile(int failedCode, String failedMsg);
    }

    /**
     * 实现功能：初始化通用线程池
     */
    private void initThreadPool() {
        // Errors are logged and leave the pool null; getCommonExecutorService then creates it on
        // first use.
        try {
            if (null == mNmExecutorService) {
                SdkThreadFactory tFactory = new SdkThreadFactory("sdk_nm_thread_pool");
                mNmExecutorService = new ThreadPoolExecutor(
                        DEFAULT_COMMON_NORMAL_THREAD_POOL_NUM, MAX_COMMON_NORMAL_THREAD_POOL_NUM,
                        DEFAULT_KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(), tFactory);
            }
        } catch (Throwable t) {
            Log.e(TAG, "### initThreadPool Err:" + t.toString());
        }
    }

    public ExecutorService getCommonExecutorService() {
        // 防止某些接口没有进行初始化，调用该函数进行初始化
        if (null == mNmExecutorService) {
            // Checked again under the lock so that two callers racing here cannot each build a
            // pool.
            synchronized (mNmExecutorServiceLock) {
                if (null == mNmExecutorService) {
                    SdkThreadFactory tFactory = new SdkThreadFactory("sdk_nm_thread_pool");
                    mNmExecutorService = new ThreadPoolExecutor(
                            DEFAULT_COMMON_NORMAL_THREAD_POOL_NUM, MAX_COMMON_NORMAL_THREAD_POOL_NUM,
                            DEFAULT_KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(), tFactory);
                }
            }
        }
        return mNmExecutorService;
    }
}
