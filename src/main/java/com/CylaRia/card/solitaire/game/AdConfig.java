/*
 * Holds the ad SDK settings read from ConfigCenter as a lazily created singleton. Its constructor
 * registers an update listener and then loads once, so the cached Chartboost switch and udtype
 * value are refreshed each time ConfigCenter reports new data. The id getters do not cache: they
 * query ConfigCenter on every call and fall back to fixed default strings when a value is empty.
 * getNotice and fetchConfigIfDue pass straight through to ConfigCenter, the second using the
 * application context from App.
 */
package com.CylaRia.card.solitaire.game;

import android.text.TextUtils;

import com.CylaRia.card.solitaire.App;
import com.CylaRia.card.solitaire.util.ConfigCenter;

/**
 * 广告配置单例类
 * 功能：从配置中心读取并管理广告SDK的配置项（Chartboost、AdMob等）
 * 采用单例模式确保全局唯一实例，通过监听配置更新保持数据最新
 */
public class AdConfig {
    // 单例实例
    private static AdConfig instance;
    // 是否开启Chartboost广告SDK的标识
    private boolean chartboostEnabled;
    // udtype 配置值（未配置时为 -100）
    private int udType;

    /**
     * 私有构造函数，防止外部直接实例化
     * 初始化时注册配置更新监听器，并执行首次配置加载
     */
    private AdConfig() {
        // 注册配置更新监听器，当配置中心数据变化时自动调用reload()
        ConfigCenter.getInstance().setUpdateListener(new ConfigCenter.UpdateListener() {
            @Override
            public void onUpdated() {
                // Re-reading here keeps the two cached fields in step with the config center; the
                // id getters need no refresh because they query on each call.
                reload();
            }
        });
        // 首次加载配置
        reload();
    }

    /**
     * 获取单例实例（线程安全）
     * 使用synchronized关键字确保多线程环境下的单例唯一性
     *
     * @return AdConfig单例对象
     */
    public static synchronized AdConfig getInstance() {
        // The lazy check runs under the class lock, so concurrent first calls build only one
        // instance and register the listener only once.
        if (instance == null) {
            instance = new AdConfig();
        }
        return instance;
    }

    /**
     * 重新加载配置项
     * 从配置中心获取最新配置并解析为实际使用的变量
     */
    private void reload() {
        // 判断是否开启Chartboost SDK（检查"ad"配置中是否包含"chartboost"字符串）
        chartboostEnabled = ConfigCenter.getInstance().getValue("ad").contains("chartboost");
        // 读取 udtype（未配置时为 -100）
        String s = ConfigCenter.getInstance().getValue("udtype");
        // For example "3" gives 3, and null or "" gives -100; a non-numeric value such as "abc"
        // makes Integer.valueOf throw NumberFormatException out of reload, including during
        // construction.
        udType = TextUtils.isEmpty(s) ? -100 : Integer.valueOf(s);
    }

    /**
     * 获取Chartboost app id
     *
     * @return Chartboost app id（若配置为空，返回固定默认值）
     */
    public String getChartboostAppId() {
        String chartboostAppId = ConfigCenter.getInstance().getValue("cb_id_a");
        // TextUtils.isEmpty treats both null and "" as missing, so either one falls back to the
        // fixed default.
        if (TextUtils.isEmpty(chartboostAppId)) {
            chartboostAppId = "YOUR_CHARTBOOST_APP_ID";
        }
        return chartboostAppId;
    }

    /**
     * 获取Chartboost 签名
     * @return Chartboost签名字符串（若配置为空，返回固定默认值）
     */
    public String getChartboostSignature() {
        // 从配置中心获取签名值
        String chartboostSignature = ConfigCenter.getInstance().getValue("cb_id_s");
        if (TextUtils.isEmpty(chartboostSignature)) {
            chartboostSignature = "YOUR_CHARTBOOST_APP_SIGNATURE";
        }
        return chartboostSignature;
    }

    /**
     * 获取AdMob广告单元ID
     *
     * @return AdMob广告单元ID（若配置为空，返回固定默认值）
     */
    public String getAdUnitId(){
        String admobUnit = ConfigCenter.getInstance().getValue("ad_id_i");
        if(TextUtils.isEmpty(admobUnit)){
            admobUnit = "YOUR_ADMOB_AD_UNIT_ID";
        }
        return admobUnit;
    }


    /**
     * 判断是否开启Chartboost广告SDK
     *
     * @return true-开启 false-关闭
     */
    public boolean isChartboostEnabled() {
        return chartboostEnabled;
    }

    /**
     * 获取 udtype 配置值
     *
     * @return udtype（未配置时为 -100）
     */
    public int getUdType() {
        return udType;
    }

    /**
     * 获取配置中心的 notice 值
     * @return notice 字符串
     */
    public String getNotice(){
        return ConfigCenter.getInstance().getNotice();
    }

    /**
     * 调用配置中心的 fetchIfDue 并返回其结果
     * @return fetchIfDue 的返回值
     */
    public boolean fetchConfigIfDue(){
        // Uses the application context from App rather than a caller's context, so it needs no
        // Activity.
        return ConfigCenter.getInstance().fetchIfDue(App.getAppContext());
    }
}
