package unnamed;

/**
 ***************************************************************************
 * Represents base statistics of a character *
 ***************************************************************************
 */
public final class StatBlock {

    /**
     * * 基础力量 *
     */
    public short strength;
    /**
     * * 基础智力 *
     */
    public short intellect;
    /**
     * * 基础体力 *
     */
    public short vitality;
    /**
     * * 基础精神 *
     */
    public short spirit;
    public short luck;
    public short speed;

    /**
     * * 基础等级 *
     */
    public byte level;
    /**
     * hp and mp are shorts, so they cannot exceed 32767.
     */
    public short hp; // 体力
    public short mp; // 魔法


    public StatBlock() {

    }
}
