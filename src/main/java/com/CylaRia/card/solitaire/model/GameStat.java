package com.CylaRia.card.solitaire.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.CylaRia.card.solitaire.util.DrawStat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 纸牌游戏统计类
 * 功能：管理游戏中抽1张和抽3张两种模式的统计数据
 * 特点：支持通过 Parcelable 接口实现序列化，并可保存到本地文件
 */
public class GameStat implements Parcelable {

    private DrawStat draw1Stat; // 每次抽1张牌模式的统计数据
    private DrawStat draw3Stat; // 每次抽3张牌模式的统计数据

    /**
     * Parcelable 创建器（用于从序列化数据中重建对象）
     */
    public static final Creator<GameStat> CREATOR = new Creator<GameStat>() {
        @Override
        public GameStat createFromParcel(Parcel source) {
            return new GameStat(source);
        }

        @Override
        public GameStat[] newArray(int size) {
            return new GameStat[size];
        }
    };


    /**
     * 无参构造函数（初始化各模式统计数据）
     */
    public GameStat(){
        draw1Stat = new DrawStat();
        draw3Stat = new DrawStat();
    }

    /**
     * 从 Parcel 初始化对象（用于反序列化）
     *
     * @param source Parcel 数据源
     */
    public GameStat(Parcel source){
        // The read order must match writeToParcel: draw-1 stats first, then draw-3.
        draw1Stat = source.readParcelable(DrawStat.class.getClassLoader());
        draw3Stat = source.readParcelable(DrawStat.class.getClassLoader());
    }

    /**
     * 从本地存储加载统计数据
     *
     * @param c 上下文对象（用于访问internal storage）
     * @return GameStat 实例（若加载失败则返回 null）
     */
    public static GameStat load(Context c) {
        Parcel p = Parcel.obtain();
        try {
            // 读取存储的统计数据文件
            FileInputStream fis = c.openFileInput("stat.dat");
            // The file size is taken from available(), and the whole file is read in a single read
            // call.
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();

            // 将字节数据转换为 Parcel 并反序列化
            p.unmarshall(buffer, 0, buffer.length);
            p.setDataPosition(0);
            // save() uses writeValue, which stores a type tag ahead of the data, so loading must
            // go through readValue.
            return (GameStat) p.readValue(GameStat.class.getClassLoader());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after the return inside try, so the Parcel is always recycled.
            p.recycle();
        }
        return null;
    }

    /**
     * 重置所有统计数据（各模式）
     */
    public void reset(){
        draw1Stat.reset();
        draw3Stat.reset();
    }


    /**
     * 获取每次抽1张牌模式的统计数据
     *
     * @return DrawStat 对象
     */
    public DrawStat getDraw1Stat() {
        return draw1Stat;
    }

    /**
     * 保存统计数据到本地（通过 internal storage）
     *
     * @param c 上下文对象（用于访问internal storage）
     */
    public void save(Context c) {
        Parcel p = Parcel.obtain();
        try {
            // 将 GameStat 对象写入 Parcel
            p.writeValue(this);

            // 打开文件输出流（覆盖模式），写入 Parcel 数据
            FileOutputStream fos = c.openFileOutput("stat.dat", Context.MODE_PRIVATE);
            fos.write(p.marshall());
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            p.recycle(); // 释放 Parcel 资源
        }
    }

    /**
     * 获取每次抽3张牌模式的统计数据
     *
     * @return DrawStat 对象
     */
    public DrawStat getDraw3Stat() {
        return draw3Stat;
    }

    /**
     * 描述 Parcelable 的内容（通常返回 0）
     *
     * @return int 描述值
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 将对象数据写入 Parcel（用于序列化）
     *
     * @param dest  目标 Parcel
     * @param flags 标志位
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(draw1Stat, flags);
        dest.writeParcelable(draw3Stat, flags);
    }
}
