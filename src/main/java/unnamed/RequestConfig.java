/*
 * Holds reporting settings: app id, channel, host, path prefix, storage directory, timeout,
 * feature switches and a ParamsProvider that builds request parameters and bodies. Getters lock on
 * the instance, except isUpload, which reads without a lock. If host, pathPrefix or storageDir is
 * null, the value comes from the SdkInfo singleton instead.
 */
package unnamed;

import java.util.Map;

/**
 * 上报配置
 */
public class RequestConfig {
    //appId
    private String appId;
    //渠道
    private String channel;
    //域名
    private String host;
    //路径
    private String pathPrefix;
    //存储地址
    private String storageDir;
    //请求超时时间
    private long timeoutMillis;
    //是否上报
    private boolean reportEnabled;
    //是否沙盒
    private boolean sandbox;
    //是否异步
    private boolean asyncMode;
    //是否更新
    private boolean forceUpdate;
    //是否上传
    private boolean upload;
    //是否崩溃处理
    private boolean crashReporting;
    //是否开启日志
    private boolean logEnabledFlag;
    //配置类
    private ParamsProvider paramsProvider;
    private Class<?> targetClass;

    public synchronized boolean isForceUpdate() {
        return forceUpdate;
    }

    public synchronized boolean isSandbox() {
        return sandbox;
    }

    public synchronized boolean isAsyncMode() {
        return asyncMode;
    }

    public boolean isUpload() {
        return upload;
    }

    public synchronized String getHost() {
        // A null field counts as unset. In that case the value is read from SdkInfo.getInstance()
        // on every call, so later changes there show through.
        return null == host ? SdkInfo.getInstance().host : host;
    }

    public synchronized Class<?> getTargetClass() {
        return targetClass;
    }

    public synchronized String getPathPrefix() {
        return null == pathPrefix ? SdkInfo.getInstance().pathPrefix : pathPrefix;
    }

    public synchronized String getStorageDir() {
        return null == storageDir ? SdkInfo.getInstance().storageDir : storageDir;
    }

    /**
     * This is a primitive long, so an unset timeout reads as 0.
     */
    public synchronized long getTimeoutMillis() {
        return timeoutMillis;
    }

    public synchronized String getAppId() {
        return appId;
    }

    public synchronized String getChannel() {
        return channel;
    }

    public synchronized boolean isReportEnabled() {
        return reportEnabled;
    }

    public synchronized boolean isCrashReporting() {
        return crashReporting;
    }

    public synchronized boolean isLogEnabledFlag() {
        return logEnabledFlag;
    }

    public synchronized ParamsProvider getParamsProvider() {
        return paramsProvider;
    }

    /**
     * 内部配置类，默认不提供任何参数
     */
    public static class ParamsProvider {
        /**
         * 请求参数
         * @return Map
         */
        public synchronized Map<String, String> buildParams(int dataType, String userId, String extra, String data) {
            // The base implementation supplies no parameters and returns null, so code using the
            // default provider must handle a null map.
            return null;
        }
        /**
         * 请求体
         * @return byte[]
         */
        public synchronized byte[] buildBody(int dataType, String userId, String extra, String data) {
            // This also returns null, meaning no body. A subclass overrides it to build a body
            // from the same four arguments.
            return null;
        }
    }
}
