package com.CylaRia.card.solitaire.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 移动操作类
 * 功能：封装纸牌游戏中的单次移动操作信息
 * 特点：支持纸牌在不同位置间的移动（如从牌堆到基础牌堆），并记录移动详情
 * 可序列化：通过 Parcelable 接口实现
 */
public class MoveAction implements Parcelable {

    /**
     * Parcelable 创建器（用于重建序列化对象）
     */
    public static final Creator<MoveAction> CREATOR = new Creator<MoveAction>() {
        @Override
        public MoveAction createFromParcel(Parcel source) {
            return new MoveAction(source);
        }

        @Override
        public MoveAction[] newArray(int size) {
            return new MoveAction[size];
        }
    };

    private ActionType action;  // 操作类型（移动/翻转）
    private Position from;      // 移动来源位置
    private Position to;        // 移动目标位置
    private int count;          // 移动的牌数
    private int fromIndex;      // 来源索引（牌堆/列表中的位置）
    private int toIndex;        // 目标索引

    /**
     * 构造函数（通过参数初始化操作）
     *
     * @param action    操作类型（移动/翻转）
     * @param from      来源位置
     * @param to        目标位置
     * @param count     移动牌数
     * @param fromIndex 来源索引
     * @param toIndex   目标索引
     */
    public MoveAction(ActionType action, Position from, Position to, int count, int fromIndex, int toIndex){
        this.action = action;
        this.from = from;
        this.to = to;
        this.count = count;
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
    }

    /**
     * 从 Parcel 构造 MoveAction（用于反序列化）
     *
     * @param source Parcel 数据源
     */
    public MoveAction(Parcel source){
        // Enums are restored by ordinal. Reordering or inserting constants changes the meaning of
        // stored moves, and an out-of-range value throws.
        action = ActionType.values()[source.readInt()];
        from = Position.values()[source.readInt()];
        to = Position.values()[source.readInt()];
        count = source.readInt();
        fromIndex = source.readInt();
        toIndex = source.readInt();
    }

    /**
     * 获取操作类型（移动/翻转）
     *
     * @return 操作类型
     */
    public ActionType getAction() {
        return action;
    }

    /**
     * 获取来源位置（如牌堆、基础牌堆等）
     *
     * @return 来源位置
     */
    public Position getFrom() {
        return from;
    }

    /**
     * 获取目标位置
     *
     * @return 目标位置
     */
    public Position getTo() {
        return to;
    }

    /**
     * 获取来源索引（如牌堆中的位置）
     *
     * @return 来源索引
     */
    public int getFromIndex() {
        return fromIndex;
    }

    /**
     * 描述 Parcelable 的内容（默认返回 0）
     *
     * @return 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 获取目标索引（如牌堆中的位置）
     *
     * @return 目标索引
     */
    public int getToIndex() {
        return toIndex;
    }

    /**
     * 获取移动的牌数
     *
     * @return 牌数
     */
    public int getCount() {
        return count;
    }

    /**
     * 将对象数据写入 Parcel（用于序列化）
     *
     * @param dest  Parcel 目标
     * @param flags 标记位
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match the Parcel constructor: action, from, to, count, fromIndex,
        // toIndex.
        dest.writeInt(action.ordinal());    // 序列化操作类型（枚举索引）
        dest.writeInt(from.ordinal());      // 序列化来源位置
        dest.writeInt(to.ordinal());        // 序列化目标位置
        dest.writeInt(count);               // 序列化移动牌数
        dest.writeInt(fromIndex);           // 序列化来源索引
        dest.writeInt(toIndex);             // 序列化目标索引
    }

    /**
     * 操作类型枚举（区分移动和翻牌）
     */
    public enum ActionType{
        /**
         * The constant order is part of the serialized form, because the ordinal is what gets
         * written.
         */
        ACTION_MOVE,   // 移动纸牌
        ACTION_FACE_UP // 翻转纸牌（正面朝上）
    }

    /**
     * 位置枚举（定义纸牌可能的位置）
     */
    public enum Position{
        /**
         * The constant order is serialized by ordinal too, so new positions belong at the end
         * only.
         */
        POS_NONE,      // 无位置
        POS_STOCK,     // 库存牌堆（抽牌堆）
        POS_WASTE,     // 废弃牌堆（抽牌后未使用的牌）
        POS_TABLEAU,   // 工作区牌堆
        POS_FOUNDATION // 基础牌堆（按花色排序的目标牌堆）
    }
}
