/*
 * Service that wraps a TrafficStatistics and hands it to bound clients through
 * TrafficMonitorBinder. Clients use the binder to start or stop counting and to read byte totals
 * and speeds per network type. onCreate registers the service on the application event bus and for
 * connectivity broadcasts; onDestroy undoes both, in the same pair. The stopped flag begins true
 * and is cleared at creation when the statistics report monitoring already on. startIfEnabled
 * starts the service only when the settings enable traffic monitoring.
 */
package com.vallenix.security.function.trafficmonitor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;

import com.vallenix.security.application.SecurityApplication;

import java.util.Map;

import unnamed.AppComponent;
import unnamed.AppTrafficInfo;
import unnamed.Logger;
import unnamed.NetworkStateEvent;
import unnamed.TrafficStatistics;

/**
 * 流量监控Service,可以简单的理解为一个流量监控类
 *
 */
public class TrafficMonitorService extends Service {

    /** 最后一次网络状态 */
    private int eventType;

    /**
     * The same instance is registered in onCreate and unregistered in onDestroy; unregistering a
     * different one would fail.
     */
    private NetworkStateChangeReceiver networkReceiver;

    /**
     * Service Binder对象
     */
    public TrafficMonitorBinder binder;

    /**
     * Set true by the first onBind or onStartCommand and never reset in this class.
     */
    private boolean started;

    /** 是否停止流量统计 */
    private boolean stopped;

    /** 流量状态统计工具,可获取开机以来的流量及每秒使用的流量等*/
    private TrafficStatistics trafficStats;

    private static final String TAG = "TrafficMonitorService";

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new TrafficMonitorBinder();
        started = false;
        stopped = true;
        trafficStats = new TrafficStatistics();
        SecurityApplication.getEventBus().register(this);

        // 动态注册监控网络变化的广播接收者
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkStateChangeReceiver();
        registerReceiver(networkReceiver, filter);

        // 是否开启流量监控
        if (trafficStats.isMonitoring()) {
            stopped = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        //保证Service只进步一次
        ensureStarted();
        return binder;
    }

    /**
     * START_REDELIVER_INTENT asks the system to recreate the service after it is killed and hand
     * back the last delivered intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //保证Service只进步一次
        ensureStarted();
        //Mark as redelivering
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SecurityApplication.getEventBus().unregister(this);
        unregisterReceiver(networkReceiver);
    }

    /**
     * 制造一个流量监控的Binder对象给外界调用
     *
     */
    public class TrafficMonitorBinder extends Binder {
        /**
         * Unlike startMonitoring, this has no guard, so each call stops the statistics again.
         */
        public void stopMonitoring() {
            stopped = true;
            trafficStats.stopStatistics();
            Logger.log(TAG, "stop traffic monitor statistics");
        }

        public void startMonitoring() {
            // Guarded by stopped, so repeated calls start the statistics only once until
            // stopMonitoring runs.
            if (stopped) {
                stopped = false;
                trafficStats.startStatistics();
                Logger.log(TAG, "start traffic monitor statistics");
            }
        }

        public Map<String, AppTrafficInfo> getTrafficMap() {
            return trafficStats.getAppTrafficMap();
        }

        /**获取当前开机到目前为止每秒消耗掉流量的总和
         *
         * @param trafficType 流量类型 (1, 0 或 2), 其他值返回-1
         * */

        public long getBytes(int trafficType) {
            // Type 1 reads Wi-Fi, 0 reads mobile and 2 reads the total, the same mapping getSpeed
            // uses.
            if (trafficType == 1) {
                return trafficStats.getWifiBytes();
            } else if (trafficType == 0) {
                return trafficStats.getMobileBytes();
            } else if (trafficType == 2) {
                return trafficStats.getTotalBytes();
            }
            return -1;
        }

        /**
         * 获取网络连接消耗速度的总和
         * @param trafficType 流量类型 (1, 0 或 2)
         * @return 其他类型返回-1
         */
        public long getSpeed(int trafficType) {
            if (trafficType == 1) {
                return trafficStats.getWifiSpeed();
            } else if (trafficType == 0) {
                return trafficStats.getMobileSpeed();
            } else if (trafficType == 2) {
                return trafficStats.getTotalSpeed();
            }
            return -1;
        }

    }

    public static void startIfEnabled(Context context) {
        final AppComponent appComponent = AppComponent.getInstance();
        /**Whether need to monitor the data traffic usage */
        if(appComponent.getSettings().isTrafficMonitorEnabled()) {
            // startService leads to onStartCommand, and a started service keeps running after its
            // clients unbind.
            context.startService(createIntent(context));
        }
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, TrafficMonitorService.class);
    }

    /**
     * 接收到网络连接状态更新事件
     */
    public void onEventMainThread(NetworkStateEvent event) {
        // Delivered on the main thread because the service registered itself on the event bus in
        // onCreate.
        eventType = event.getNetworkType();
    }

    private void ensureStarted() {
        if (!started) {
            started = true;
        }
    }

}
