/*
 * Keeps the user's game options in a singleton whose fields are loaded once from SharedPreferences
 * when it is first built. Getters return these cached fields without touching storage, except the
 * two user-defined flags, which read prefs on every call. Each setter updates its field and writes
 * its own key at once, most with a blocking commit and some with an asynchronous apply. Defaults
 * come from ScreenMetrics.publisher and from the defaultClassic flag given to the first
 * getInstance call. The key strings must match across the setters, loadSettings and saveSettings,
 * or saved values will not be read back.
 */
package com.CylaRia.card.solitaire.game;

import android.content.SharedPreferences;

import com.CylaRia.card.solitaire.util.ScreenMetrics;

/**
 * 游戏设置管理类（单例模式）
 * 功能：封装游戏所有用户配置项（音效、背景、卡片样式等）的存储与读取
 */
public class GameSettings {
    // 单例实例
    private static GameSettings instance;

    // 基础游戏配置
    private boolean classicMode;           // 是否为经典模式
    private boolean hints;                 // 是否开启提示
    private boolean timeMoves;             // 是否显示计时和步数统计
    private boolean soundOn;               // 是否开启音效
    private boolean draw3;                 // 是否采用每次抽3张牌模式（默认抽1张）
    /**
     * Defaults to 1 when the "new_card_file" key has never been written.
     */
    private int newCardFile;               // 卡片图片资源文件索引
    private boolean showVictoryAnimation;  // 是否显示胜利动画
    private boolean leftHand;              // 是否启用左手模式

    // 视觉样式配置
    private String cardBack;               // 卡片背面样式
    private String background;             // 游戏背景样式

    // 交互与屏幕配置
    private String orientation;            // 屏幕方向
    private boolean tapMove;               // 是否允许点击移动卡片

    // 依赖对象
    private SharedPreferences prefs;       // 偏好设置存储实例
    /**
     * Consulted only in loadSettings, and only when the "classic" key is absent.
     */
    private boolean defaultClassic;        // 未保存过设置时是否为经典模式

    /**
     * 私有构造函数初始化设置管理器
     * @param prefs SharedPreferences实例（用于持久化存储）
     * @param defaultClassic 未保存过设置时是否为经典模式
     */
    private GameSettings(SharedPreferences prefs, boolean defaultClassic) {
        this.prefs = prefs;
        this.defaultClassic = defaultClassic;
        // prefs must be assigned before this call because loadSettings reads from it; until it
        // returns, every field still holds its Java default.
        loadSettings(); // 初始化时加载已保存的配置
    }

    /**
     * 获取GameSettings单例实例
     *
     * @param pref   SharedPreferences实例（用于持久化存储）
     * @param defaultClassic 未保存过设置时是否为经典模式
     * @return GameSettings单例对象
     */
    public static GameSettings getInstance(SharedPreferences pref, boolean defaultClassic) {
        // Not synchronized. Only the first call's prefs and defaultClassic are used; arguments on
        // later calls are ignored.
        if (instance == null) {
            instance = new GameSettings(pref, defaultClassic);
        }
        return instance;
    }

    /**
     * 将布尔类型配置写入SharedPreferences
     *
     * @param pref  配置项键名（唯一标识）
     * @param value 配置项布尔值
     */
    private void savePreference(String pref, boolean value) {
        // apply updates the in-memory prefs at once and writes to disk in the background, unlike
        // the blocking commit used by most setters.
        prefs.edit().putBoolean(pref, value).apply();
    }


    /**
     * 设置卡片背面样式（并保存到存储）
     *
     * @param cardBack 卡片背面样式标识（如资源名称）
     */
    public void setCardBack(String cardBack) {
        this.cardBack = cardBack;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cardback", cardBack);
        // commit blocks until the write finishes; its boolean result is dropped.
        editor.commit();
    }

    /**
     * 设置是否采用每次抽3张牌模式（并保存到存储）
     *
     * @param draw3 true-抽3张 false-抽1张
     */
    public void setDraw3(boolean draw3) {
        this.draw3 = draw3;
        // saveSettings does not write draw3, so this setter is the only place the value is
        // persisted.
        prefs.edit().putBoolean("draw3", draw3).apply();
    }

    /**
     * 获取是否显示胜利动画
     *
     * @return true=显示 false=不显示
     */
    public boolean isShowVictoryAnimation() {
        return showVictoryAnimation;
    }

    /**
     * 设置新的卡片图片资源文件索引（并保存到存储）
     *
     * @param newCardFile 资源文件索引（对应不同卡片样式）
     * @return true=设置成功
     */
    public boolean setNewCardFile(int newCardFile) {
        this.newCardFile = newCardFile;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("new_card_file", newCardFile);
        editor.commit();

        // Returns true whatever commit reported.
        return true;
    }

    /**
     * 设置游戏背景样式（并保存到存储）
     *
     * @param bg 背景样式标识（如资源名称）
     */
    public void setBackground(String bg) {
        this.background = bg;
        SharedPreferences.Editor editor = prefs.edit();
        // Writes the field, which already equals bg from the line above.
        editor.putString("background", background);
        editor.commit();
    }

    /**
     * 设置是否显示胜利动画（并保存到存储）
     *
     * @param showVictoryAnimation true=显示 false=不显示
     */
    public void setShowVictoryAnimation(boolean showVictoryAnimation) {
        this.showVictoryAnimation = showVictoryAnimation;

        // The key must match the one read in loadSettings, "key_show_victory_animation".
        savePreference("key_show_victory_animation", showVictoryAnimation);
    }

    /**
     * 获取是否为抽3张牌模式
     *
     * @return true=抽3张 false=抽1张
     */
    public boolean isDraw3() {
        return draw3;
    }

    /**
     * 获取当前卡片背面样式
     *
     * @return 卡片背面样式标识
     */
    public String getCardBack() {
        return cardBack;
    }

    /**
     * 设置屏幕方向
     * @param orientation 屏幕方向标识
     * @return true=设置成功
     */
    public boolean setOrientation(String orientation) {
        this.orientation = orientation;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("orientation", orientation);
        editor.commit();

        return true;
    }

    /**
     * 设置是否开启音效（并保存到存储）
     * @param soundOn true=开启 false=关闭
     * @return true=设置成功
     */
    public boolean setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;

        SharedPreferences.Editor editor = prefs.edit();
        // Sound is stored as the string "1" or "0" rather than a boolean, and loadSettings decodes
        // the same two strings.
        editor.putString("sound_value", this.soundOn ? "1" : "0");
        editor.commit();

        return true;
    }

    /**
     * 获取当前游戏背景样式
     *
     * @return 背景样式标识
     */
    public String getBackground() {
        return background;
    }

    /**
     * 设置是否显示计时和步数统计（并保存到存储）
     *
     * @param timeMoves true=显示 false=隐藏
     * @return true=设置成功
     */
    public boolean setTimeMoves(boolean timeMoves) {
        this.timeMoves = timeMoves;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("timemoves", this.timeMoves);
        editor.commit();

        return true;
    }

    /**
     * 获取音效是否开启
     *
     * @return true=开启 false=关闭
     */
    public boolean isSoundOn() {
        return soundOn;
    }


    /**
     * 设置是否允许点击移动卡片（并保存到存储）
     *
     * @param tapMove true=允许 false=禁止
     * @return true=设置成功
     */
    public boolean setTapMove(boolean tapMove) {
        this.tapMove = tapMove;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("tapmove", this.tapMove);
        editor.commit();
        return true;
    }

    /**
     * 获取当前屏幕方向标识
     *
     * @return 屏幕方向字符串
     */
    public String getOrientation() {
        return orientation;
    }

    /**
     * 设置是否开启提示（并保存到存储）
     *
     * @param hints true=开启 false=关闭
     * @return true=设置成功
     */
    public boolean setHints(boolean hints) {
        this.hints = hints;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("hints", this.hints);
        editor.commit();

        return true;
    }

    /**
     * 获取是否显示计时和步数统计
     *
     * @return true=显示 false=隐藏
     */
    public boolean isTimeMoves() {
        return timeMoves;
    }

    /**
     * 设置是否为经典模式（并保存到存储）
     *
     * @param classicMode true=经典模式
     * @return true=设置成功
     */
    public boolean setClassicMode(boolean classicMode) {
        this.classicMode = classicMode;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("classic", this.classicMode);
        editor.commit();

        return true;
    }

    /**
     * 设置左手模式开关
     * @param isLeftHand true=开启左手模式 false=关闭
     */
    public void setLeftHand(boolean isLeftHand) {
        this.leftHand = isLeftHand;
        // Stored under "key_left_hand" through apply; saveSettings does not include this value.
        savePreference("key_left_hand", leftHand);
    }

    /**
     * 获取是否开启提示
     *
     * @return true=开启 false=关闭
     */
    public boolean isHints() {
        return hints;
    }

    /**
     * 获取是否允许点击移动卡片
     *
     * @return true=允许 false=禁止
     */
    public boolean isTapMove() {
        return tapMove;
    }

    /**
     * 获取是否为经典模式
     *
     * @return true=经典模式
     */
    public boolean isClassicMode() {
        return classicMode;
    }

    /**
     * 获取当前卡片图片资源文件索引
     *
     * @return 资源文件索引
     */
    public int getNewCardFile() {
        return newCardFile;
    }

    /**
     * 从SharedPreferences加载所有设置（初始化时调用）
     * 包含默认值处理：若未找到配置，使用预设默认值
     */
    public void loadSettings() {
        // The publisher's ordinal indexes the name arrays, so cardBackNames and bgNames need an
        // entry for every Publisher constant.
        String defaultCardBack = ScreenMetrics.cardBackNames[ScreenMetrics.publisher.ordinal()];
        cardBack = prefs.getString("cardback", defaultCardBack);

        String defaultBg = ScreenMetrics.bgNames[ScreenMetrics.publisher.ordinal()];
        background = prefs.getString("background", defaultBg);

        leftHand = prefs.getBoolean("key_left_hand", false);
        String soundValue = prefs.getString("sound_value", "1");
        // Any stored string other than "0" or "1" leaves soundOn unchanged: false on the first
        // load, or the previous value if loadSettings is called again.
        if (soundValue.equals("0")) {
            soundOn = false;
        } else if (soundValue.equals("1")) {
            soundOn = true;
        }

        // The publisher picks the default used when no orientation is saved: "1" for zbnetwork,
        // "2" for amber_moore and "0" for any other.
        orientation = "0";
        if (ScreenMetrics.publisher == ScreenMetrics.Publisher.zbnetwork) {
            orientation = prefs.getString("orientation", "1");
        } else if (ScreenMetrics.publisher == ScreenMetrics.Publisher.amber_moore){
            orientation = prefs.getString("orientation", "2");
        } else {
            orientation = prefs.getString("orientation", "0");
        }

        timeMoves = prefs.getBoolean("timemoves", true);
        hints = prefs.getBoolean("hints", true);
        tapMove = prefs.getBoolean("tapmove", true);
        // contains separates a flag that was never saved, which takes defaultClassic, from a saved
        // false, so the true passed to getBoolean is never the result.
        if(prefs.contains("classic")){
            classicMode = prefs.getBoolean("classic", true);
        } else {
            classicMode = defaultClassic;
        }

        // With the key absent the result is 1 either way; the contains check only makes that
        // explicit.
        if(prefs.contains("new_card_file")){
            newCardFile = prefs.getInt("new_card_file", 1);
        } else {
            newCardFile = 1;
        }

        // Missing keys give draw-1 mode and a shown victory animation.
        draw3 = prefs.getBoolean("draw3", false);
        showVictoryAnimation = prefs.getBoolean("key_show_victory_animation", true);
    }

    /**
     * 保存当前所有设置到SharedPreferences（统一提交）
     */
    public void saveSettings() {
        // Only sound, timemoves, hints, tapmove, classic and new_card_file are rewritten here;
        // card back, background, orientation, draw3, left hand and victory animation persist only
        // through their setters.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("sound_value", soundOn ? "1" : "0");
        editor.putBoolean("timemoves", timeMoves);
        editor.putBoolean("hints", hints);
        editor.putBoolean("tapmove", tapMove);
        editor.putBoolean("classic", classicMode);
        editor.putInt("new_card_file", newCardFile);
        editor.commit();
    }

    /**
     * 判断是否为用户自定义卡片背面
     *
     * @return true=用户自定义 false=默认样式
     */
    public boolean isUserDefinedBackcard() {
        // Read from prefs on each call instead of being cached, so a mark written by
        // markUserDefinedBackcard through apply is seen at once.
        return prefs.getBoolean("userdefined-backcard", false);
    }

    /**
     * 判断是否为用户自定义背景
     *
     * @return true=用户自定义 false=默认样式
     */
    public boolean isUserDefinedBackground() {
        return prefs.getBoolean("userdefined-background", false);
    }

    /**
     * 标记卡片背面为用户自定义
     */
    public void markUserDefinedBackcard() {
        // Nothing in this class clears this flag, so once set it stays true.
        savePreference("userdefined-backcard", true);
    }

    /**
     * 标记背景为用户自定义
     */
    public void markUserDefinedBackground() {
        // Written with apply and read back by isUserDefinedBackground; no method here resets it.
        savePreference("userdefined-background", true);
    }

    /**
     * 获取左手模式状态
     * @return true=左手模式开启 false=默认
     */
    public boolean isLeftHand() {
        return leftHand;
    }
}
