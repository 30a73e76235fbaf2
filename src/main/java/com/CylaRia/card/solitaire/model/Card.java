package com.CylaRia.card.solitaire.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.CylaRia.card.solitaire.game.Klondike;
import com.CylaRia.card.solitaire.util.ScreenMetrics;

import java.util.ArrayList;

/**
 * 纸牌模型类
 * 功能：表示单张纸牌的数据结构，支持序列化传输（通过 Parcelable 接口）
 * 特点：
 * - 管理纸牌的花色、点数、正反面、锁定状态等核心属性；
 * - 提供纸牌颜色判断、空卡片创建等工具方法；
 * - 支持不同美术风格资源的切换。
 */
public class Card implements Parcelable {

    // 是否使用备用美术风格（artStyle 为 -1 时生效）
    public static boolean useAltArt = false;
    // 纸牌美术风格索引（-1 表示未指定）
    public static int artStyle = -1;

    // 纸牌属性
    private int rank;          // 点数（1-13，1=A，13=K）
    private int suit;          // 花色（0=梅花, 1=方块, 2=红心, 3=黑桃）
    private boolean faceUp;    // 是否正面朝上
    private boolean locked;    // 是否锁定

    /**
     * 牌堆类型枚举
     * 功能：定义牌堆类型，便于区分不同区域的牌堆
     */
    public enum PileType {
        TYPE_EMPTY,     // 空牌堆
        TYPE_STOCK,     // 库存牌堆（抽牌堆）
        TYPE_FOUNDATION // 基础牌堆（按花色排序的目标牌堆）
    }

    /**
     * Parcelable 创建器（用于从序列化数据中重建纸牌对象）
     */
    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel source) {
            return new Card(source);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };

    /**
     * 有参构造函数（通过点数和花色初始化纸牌）
     *
     * @param rank 点数（1-13）
     * @param suit 花色（0=梅花, 1=方块, 2=红心, 3=黑桃）
     */
    public Card(int rank, int suit) {
        this.rank = rank;
        this.suit = suit;
        this.faceUp = false;
        this.locked = false;
    }

    /**
     * 从 Parcel 初始化纸牌（用于反序列化）
     *
     * @param source Parcel 数据源
     */
    public Card(Parcel source) {
        // The read order (suit, rank, faceUp, locked) must match writeToParcel exactly.
        setSuit(source.readInt());
        setRank(source.readInt());
        setFaceUp(source.readByte() == 1);
        setLocked(source.readByte() == 1);
    }

    /**
     * 静态工厂方法：创建空卡片（点数为 -1，花色为 0）
     *
     * @return 空纸牌对象
     */
    public static Card createEmpty() {
        // Rank -1 marks an empty slot. isEmpty checks only the rank, so the suit of 0 does not
        // matter.
        return new Card(-1, 0);
    }

    /**
     * 静态工厂方法：创建牌组
     *
     * @param seedCards 预设卡片编号数组（为 null 时生成完整的52张牌组）
     * @return 牌组列表
     */
    public static ArrayList<Card> createDeck(int[] seedCards) {
        ArrayList<Card> deck = new ArrayList<>();

        if (seedCards == null) {
            // 生成完整牌组
            for (int suit = 0; suit <= 3; suit++) {
                for (int rank = 1; rank <= 13; rank++) {
                    deck.add(Klondike.cardAt(rank, suit));
                }
            }
        } else {
            // 解析预设卡片数组（每种花色13张，余数为0时为K）
            for (int i = 0; i < seedCards.length; i++) {
                // Seed numbers run 1..52, suit-major. 13 gives rank 13 suit 0, 14 gives rank 1
                // suit 1, and 52 gives rank 13 suit 3. A seed of 0 would give suit -1.
                int rank = (seedCards[i] % 13 == 0)
                        ? 13
                        : seedCards[i] % 13;
                int suit = (seedCards[i] % 13 == 0)
                        ? (seedCards[i] / 13 - 1)
                        : (seedCards[i] / 13);
                deck.add(Klondike.cardAt(rank, suit));
            }
        }

        return deck;
    }

    /**
     * 设置是否使用备用美术风格
     *
     * @param useAltArt true=使用备用风格
     */
    public static void setUseAltArt(boolean useAltArt) {
        Card.useAltArt = useAltArt;
    }

    /**
     * 判断是否使用备用美术风格
     *
     * @return true=使用备用风格
     */
    public static boolean isUseAltArt() {
        return useAltArt;
    }

    /**
     * 设置纸牌美术风格
     *
     * @param artStyle 美术风格索引
     */
    public static void setArtStyle(int artStyle) {
        Card.artStyle = artStyle;
    }

    /**
     * 判断当前纸牌是否为黑色牌（黑桃和梅花）
     *
     * @return true=黑色牌
     */
    public boolean isBlack() {
        // A suit outside 0..3 is neither black nor red, so isSameColor returns false for it.
        return suit == 3 || suit == 0;
    }

    /**
     * 判断当前纸牌是否为红色牌（红心和方块）
     *
     * @return true=红色牌
     */
    public boolean isRed() {
        return suit == 1 || suit == 2;
    }

    /**
     * 判断当前纸牌是否为空卡片（点数为 -1）
     *
     * @return true=空卡片
     */
    public boolean isEmpty() {
        return rank == -1;
    }

    /**
     * 判断当前纸牌是否与另一张纸牌颜色相同（同为红色或同为黑色）
     *
     * @param otherCard 另一张纸牌
     * @return true=颜色相同
     */
    public boolean isSameColor(Card otherCard) {
        return (isRed() && otherCard.isRed()) || (isBlack() && otherCard.isBlack());
    }

    /**
     * 获取纸牌花色
     *
     * @return 花色（0=梅花, 1=方块, 2=红心, 3=黑桃）
     */
    public int getSuit() {
        return suit;
    }

    /**
     * 设置纸牌花色
     *
     * @param suit 花色（0=梅花, 1=方块, 2=红心, 3=黑桃）
     */
    public void setSuit(int suit) {
        this.suit = suit;
    }

    /**
     * 获取纸牌点数
     *
     * @return 点数（1-13）
     */
    public int getRank() {
        return rank;
    }

    /**
     * 设置纸牌点数
     *
     * @param rank 点数（1-13）
     */
    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * 设置是否正面朝上
     *
     * @param faceUp true=正面朝上
     */
    public void setFaceUp(boolean faceUp) {
        this.faceUp = faceUp;
    }

    /**
     * 获取纸牌是否正面朝上
     *
     * @return true=正面朝上
     */
    public boolean isFaceUp() {
        return faceUp;
    }

    /**
     * 重置纸牌状态（翻到背面并解除锁定）
     */
    public void reset() {
        this.faceUp = false;
        this.locked = false;
    }

    /**
     * 设置纸牌锁定状态
     *
     * @param locked true=锁定
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * 计算哈希码（基于点数和花色）
     *
     * @return 哈希码
     */
    @Override
    public int hashCode() {
        // For ranks 1..13 and suits 0..3 this yields the distinct values 1..52. It uses the same
        // two fields as equals, so equal cards hash equally.
        return rank + suit * 13;
    }

    /**
     * 比较两张纸牌是否相等（点数和花色均相同）
     *
     * @param o 待比较对象
     * @return true=相等
     */
    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if (o instanceof Card) {
            Card card = (Card) o;
            // Face-up and locked state are ignored, so two cards in different UI states still
            // compare equal.
            ret = rank == card.rank && suit == card.suit;
        }
        return ret;
    }

    /**
     * 获取纸牌对应的图片资源名称（基于花色、点数和美术风格）
     *
     * @return 图片资源名称（如 "s1_1" 表示黑桃A）
     */
    public String getImageName() {
        String cardName;

        // A rank or suit of -1 draws the first card back instead of a face.
        if ((rank == -1) || (suit == -1)) {
            cardName = ScreenMetrics.cardBackNames[0];
        } else {
            // 转换花色标识（c=梅花, d=方块, h=红心, s=黑桃）
            String strSuit;
            switch (suit) {
                case 0:
                    strSuit = "c";
                    break;
                case 1:
                    strSuit = "d";
                    break;
                case 2:
                    strSuit = "h";
                    break;
                case 3:
                    strSuit = "s";
                    break;
                default:
                    strSuit = "Unknown";
            }

            // 转换点数标识（1-13对应A-K）
            String strRank;
            // Ranks stay numeric, with no letters: a rank 12 heart becomes "h12".
            switch (rank) {
                case 1:
                    strRank = "1";
                    break;
                case 11:
                    strRank = "11";
                    break;
                case 12:
                    strRank = "12";
                    break;
                case 13:
                    strRank = "13";
                    break;
                default:
                    strRank = Integer.toString(rank);
            }

            // 拼接资源名称（根据美术风格添加后缀）
            if (artStyle != -1) {
                switch (artStyle) {
                    case 0:
                        cardName = strSuit + strRank + "_0";
                        break;
                    case 1:
                        cardName = strSuit + strRank + "_1";
                        break;
                    // Style 2 splits by rank: h5 becomes "h5_5" and h12 becomes "h12_2".
                    case 2:
                        // 点数≤10使用特定后缀
                        cardName = (rank <= 10) ? strSuit + strRank + "_5" : strSuit + strRank + "_2";
                        break;
                    case 3:
                        cardName = (rank <= 10) ? strSuit + strRank + "_1" : strSuit + strRank + "_3";
                        break;
                    case 4:
                        cardName = strSuit + strRank + "_4";
                        break;
                    case 5:
                        cardName = strSuit + strRank + "_5";
                        break;
                    // Any unlisted style index falls back to the "_1" suffix.
                    default:
                        cardName = strSuit + strRank + "_1";
                }
            } else {
                // 根据备用美术风格切换后缀
                if (isUseAltArt()) {
                    cardName = strSuit + strRank + "_1";
                } else {
                    cardName = strSuit + strRank + "_4";
                }
            }
        }
        return cardName;
    }

    /**
     * Parcelable 接口：描述内容（默认返回 0）
     *
     * @return 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable 接口：序列化纸牌数据到 Parcel
     *
     * @param dest  Parcel 目标
     * @param flags 标记
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(suit);
        dest.writeInt(rank);
        // Booleans go out as byte 1 or 0. The Parcel constructor treats only 1 as true.
        dest.writeByte((byte) (faceUp ? 1 : 0));
        dest.writeByte((byte) (locked ? 1 : 0));
    }

}
