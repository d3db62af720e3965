/*
 * A serializable record of one status report holding type, pckId, cntId, ver, statusCode,
 * timestamp, rawOffSet and logTxt, with plain getters and setters. equals and hashCode compare six
 * of these fields and skip timestamp and rawOffSet, so two reports that differ only in those two
 * fields count as equal and hash alike.
 */
package jp.norvemex.mobileid.jv.hubble.tasks.reportstatus;

import java.io.Serializable;

/**
 * jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatus
 * 
 */
public class ReportStatus implements Serializable {

    /**
     * Fixed serial version for Java serialization; changing it makes previously serialized reports
     * fail to deserialize.
     */
    private static final long serialVersionUID = 935301511247864502L;

    private String type;

    private String pckId;

    private String cntId;

    private String ver;

    private int statusCode;

    private String timestamp;

    private int rawOffSet;

    /**
     * Starts as an empty string rather than null; an empty string hashes to 0, the same value
     * hashCode uses for a null field.
     */
    private String logTxt = "";

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the pckId
     */
    public String getPckId() {
        return pckId;
    }

    /**
     * @param pckId
     *            the pckId to set
     */
    public void setPckId(String pckId) {
        this.pckId = pckId;
    }

    /**
     * @return the cntId
     */
    public String getCntId() {
        return cntId;
    }

    /**
     * @param cntId
     *            the cntId to set
     */
    public void setCntId(String cntId) {
        this.cntId = cntId;
    }

    /**
     * @return the ver
     */
    public String getVer() {
        return ver;
    }

    /**
     * @param ver
     *            the ver to set
     */
    public void setVer(String ver) {
        this.ver = ver;
    }

    /**
     * @return the statusCode
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @param statusCode
     *            the statusCode to set
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * @return the timestamp
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp
     *            the timestamp to set
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return the rawOffSet
     */
    public int getRawOffSet() {
        return rawOffSet;
    }

    /**
     * @param rawOffSet
     *            the rawOffSet to set
     */
    public void setRawOffSet(int rawOffSet) {
        this.rawOffSet = rawOffSet;
    }

    /**
     * @return the logTxt
     */
    public String getLogTxt() {
        return logTxt;
    }

    /**
     * @param logTxt
     *            the logTxt to set
     */
    public void setLogTxt(String logTxt) {
        this.logTxt = logTxt;
    }

    @Override
    public int hashCode() {
        // Uses a 31-multiplier hash over the same fields equals compares; a fresh report with null
        // strings, empty logTxt and statusCode 0 adds 0 at each of the six steps, giving 31^6 =
        // 887503681.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cntId == null) ? 0 : cntId.hashCode());
        result = prime * result + ((logTxt == null) ? 0 : logTxt.hashCode());
        result = prime * result + ((pckId == null) ? 0 : pckId.hashCode());
        result = prime * result + statusCode;
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((ver == null) ? 0 : ver.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ReportStatus other = (ReportStatus) obj;
        // Each string field is compared null-safely: both null counts as equal, only one null does
        // not.
        if (cntId == null) {
            if (other.cntId != null)
                return false;
        }
        else if (!cntId.equals(other.cntId))
            return false;
        if (logTxt == null) {
            if (other.logTxt != null)
                return false;
        }
        else if (!logTxt.equals(other.logTxt))
            return false;
        if (pckId == null) {
            if (other.pckId != null)
                return false;
        }
        else if (!pckId.equals(other.pckId))
            return false;
        // statusCode is compared by value; timestamp and rawOffSet are never checked, matching
        // hashCode so equal reports hash alike.
        if (statusCode != other.statusCode)
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        }
        else if (!type.equals(other.type))
            return false;
        if (ver == null) {
            if (other.ver != null)
                return false;
        }
        else if (!ver.equals(other.ver))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Lists all eight fields, including the two that equals ignores, so two equal reports can
        // print differently.
        return "ReportStatus [type=" + type + ", pckId=" + pckId + ", cntId=" + cntId + ", ver=" + ver
                + ", statusCode=" + statusCode + ", timestamp=" + timestamp + ", rawOffSet=" + rawOffSet + ", logTxt="
                + logTxt + "]";
    }

}
