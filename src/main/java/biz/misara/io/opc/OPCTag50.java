package biz.misara.io.opc;

/**
 * One tag value as a data feed reports it: where it comes from (source id and uuid, tag id),
 * its path, value, type, quality, time of the last update and engineering unit.
 */
public class OPCTag50 implements Cloneable {

    private String sourceId;
    private String sourceUUID;
    private long tagId;
    private String opcPath;
    private String opcValue;
    private String opcType;
    private boolean opcQuality;
    private long lastUpdated;
    private String engUnit;

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceUUID() {
        return sourceUUID;
    }

    public void setSourceUUID(String sourceUUID) {
        this.sourceUUID = sourceUUID;
    }

    public long getTagId() {
        return tagId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public String getOPCPath() {
        return opcPath;
    }

    public void setOPCPath(String opcPath) {
        this.opcPath = opcPath;
    }

    public String getOPCValue() {
        return opcValue;
    }

    public void setOPCValue(String opcValue) {
        this.opcValue = opcValue;
    }

    public String getOPCType() {
        return opcType;
    }

    public void setOPCType(String opcType) {
        this.opcType = opcType;
    }

    public void setOPCQuality(boolean good) {
        this.opcQuality = good;
    }

    /**
     * "GOOD" or "BAD", as the quality field of a legacy line.
     */
    public String getOPCQualityString() {
        return opcQuality ? "GOOD" : "BAD";
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setEngUnit(String engUnit) {
        this.engUnit = engUnit;
    }

    @Override
    public OPCTag50 clone() {
        try {
            return (OPCTag50) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    public String toString() {
        return opcPath + " = " + opcValue + "," + opcType + "," + getOPCQualityString()
                + " [" + sourceId + ":" + tagId + " " + engUnit + " @" + lastUpdated + "]";
    }
}
