/*
 * Holds one installable service pack built from a parsed PackMts entry. The constructor copies the
 * pack info (id, title, attributes, first author, and the icon, logo, terms and screenshot
 * vectors) and the content vector into this object. The error queries, along with the reporting
 * methods, each walk the content vector and count an item as failed when its install reason code
 * is above zero. The layout queries also require the item's type to equal "layout", ignoring case.
 * The lock-UI, update-process and icon-path values are plain state that callers set and read.
 */
package jp.norvemex.mobileid.installer.pack.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.mts.MtsServicePackParser;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson.PackMts;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson.PackMts.Content;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportableContentAware;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportableStatusAware;

public class ServicePackMts extends ServicePack implements Serializable, Listable, ReportableStatusAware {

    /** Logger */
    private final Logger log = Logger.forClass( ServicePackMts.class );

    private String iconPath;
    private boolean isUpdateProcess;
    /**
     * Every vector starts empty, but the setters can store null. The content, icon, logo and terms
     * getters then create a fresh empty vector, while getScreenshotList returns the field
     * unchanged.
     */
    private Vector<Content> mtsContentList = new Vector<Content>();
    private Vector<Content> mtsIconList = new Vector<Content>();
    private Vector<Content> mtsLogoList = new Vector<Content>();
    private Vector<Content> mtsTandCList = new Vector<Content>();
    private Vector<Content> mtsScreenshotList = new Vector<Content>();
    /**
     * Both file paths default to the empty string rather than null until a caller sets them.
     */
    private String iconFilePath= "";
    private String switcherIconFilePath= "";
    /**
     * Set from the pack attributes in the constructor and stays false when there are no
     * attributes; getLockAppUi and packContainsUiLockingApp both read it.
     */
    private boolean mLockAppUi = false;

    /**
     * Leaves every field at its default so that callers can fill the pack through the setters.
     */
    public ServicePackMts()
    {
    }

    public ServicePackMts(PackMts packMts){

        // When pack info is null, only the content vector is copied, so id, title, type and the
        // media vectors keep their defaults.
        if(packMts.getPackInfo() != null){
            this.setId(packMts.getPackInfo().getId());
            // A null or zero-length name becomes the title "NOTITLE", so the title is never empty
            // after this block.
            if((packMts.getPackInfo().getName() == null) || ((packMts.getPackInfo().getName() != null) && (packMts.getPackInfo().getName().length() ==  0))){
                this.setTitle("NOTITLE");
            }else{
                this.setTitle(packMts.getPackInfo().getName());
            }

            this.setDescription(packMts.getPackInfo().getDesc());
            this.setVersion(packMts.getPackInfo().getVersion());
            // Without attributes, pack type, default flag and lock-UI flag are not set here.
            if (packMts.getPackInfo().getAttributes() != null) {
                this.setPackType(PackType.parse(packMts.getPackInfo().getAttributes().getPackType()));
                this.setDefaultPack(packMts.getPackInfo().getAttributes().getIsDefault());
                this.setLockAppUi(packMts.getPackInfo().getAttributes().getLockAppUi());
            }
            // Only the first author is used; any further authors in the list are ignored for the
            // support fields.
            if((packMts.getPackInfo().getAuthorList() != null) && (packMts.getPackInfo().getAuthorList().size() >0)){
                this.setSupportName(packMts.getPackInfo().getAuthorList().firstElement().getName());
                this.setSupportWebsite(packMts.getPackInfo().getAuthorList().firstElement().getURL());
                this.setSupportEmail(packMts.getPackInfo().getAuthorList().firstElement().getEmail());
                this.setSupportPhone(packMts.getPackInfo().getAuthorList().firstElement().getPhone());
            }
            this.setIconList(packMts.getPackInfo().getIconList());
            this.setLogoList(packMts.getPackInfo().getLogoList());
            this.setTandCList(packMts.getPackInfo().getTandCList());
            // The reorder call gets the same vector object that is stored on the next line, and
            // its return value is not used.
            MtsServicePackParser.reorderScreenShot(packMts.getPackInfo().getScreenshotList());
            this.setScreenshotList(packMts.getPackInfo().getScreenshotList());
        }
        // The content vector may be null here; getContentList turns null into an empty vector on
        // the next read.
        this.setContentList(packMts.getContent());
    }

    /**
     * Counts failed items: reason codes [0, 3, 0, 7] give 2, and an empty or null content vector
     * gives 0.
     */
    public int getContentInstallErrorCount() {
        int localCount = 0;
        if((this.getContentList() != null) && (this.getContentList().size() > 0) ){
            for(Content content : this.getContentList()){
                if(content.getInstallReasonCode() > 0){
                    localCount++;
                }
            }
        }
        return localCount;
    }

    /**
     * Builds a new list on each call, holding the failed items in content order; reason codes [0,
     * 3, 0, 7] yield the two items coded 3 and 7.
     */
    public ArrayList<Content> getContentInstallErrors() {

        ArrayList<Content> localArrayList = new ArrayList<Content>();

        if((this.getContentList() != null) && (this.getContentList().size() > 0) ){
            for(Content content : this.getContentList()){
                if(content.getInstallReasonCode() > 0){
                    localArrayList.add(content);
                }
            }
        }
        return localArrayList;
    }

    /**
     * Replaces a null field with an empty vector and keeps it, so callers always get a non-null
     * vector from here.
     */
    public Vector<Content> getContentList() {
        if(mtsContentList == null){
            mtsContentList = new Vector<Content>();
        }
        return mtsContentList;
    }

    /**
     * Returns the first item in content order whose reason code is above zero, or null when none
     * has failed.
     */
    public Content getFirstError(){
        if((this.getContentList() != null) && (this.getContentList().size() > 0) ){
            for(Content content : this.getContentList()){
                if(content.getInstallReasonCode() > 0){
                    return content;
                }
            }
        }
        return null;
    }

    /**
     * An item qualifies only if it is a "layout" item (any case) that also failed; a failed
     * non-layout item is passed over.
     */
    public Content getFirstLayoutError(){
        if((this.getContentList() != null) && (this.getContentList().size() > 0) ){
            for(Content content : this.getContentList()){
                if(content.getType().equalsIgnoreCase("layout") && content.getInstallReasonCode() > 0){
                    return content;
                }
            }
        }
        return null;
    }

    /**
     * Returns the status for the ID Client if the pack is the core pack. If the pack is not the core pack it returns null.
     *
     * @return <code>true</code> if the ID Client is installed successfully,
     *         <code>false</code> if the ID Client is not installed successfully,
     *         <code>null</code> if the IDClient content is not part of the pack.
     */
    @Override
    public Boolean getIDClientReportStatus() {
        // Only core packs report a status, and the first ID Client item found decides it: reason
        // code 0 gives TRUE and 5 gives FALSE. A core pack without such an item falls through to
        // null.
        if (this.isCorePack()) {
            for (Content content : getContentList()) {
                if (content.isIDClientApp()) {
                    return ( content.getInstallReasonCode() > 0 ) ? Boolean.FALSE : Boolean.TRUE;
                }
            }
        }
        return null;
    }

    public String getIconFilePath() {
        return iconFilePath;
    }

    public Vector<Content> getIconList() {
        if(mtsIconList == null){
            mtsIconList = new Vector<Content>();
        }
        return mtsIconList;
    }

    public String getIconPath() {
        return iconPath;
    }

    public boolean getLockAppUi() {
        return mLockAppUi;
    }

    public Vector<Content> getLogoList() {
        if(mtsLogoList == null){
            mtsLogoList = new Vector<Content>();
        }
        return mtsLogoList;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public String getPackId() {
        // The report id is the inherited pack id.
        return this.getId();
    }

    /**
     * Returns a Collection of {@link ReportableContentAware} objects whose install
     * reason code indicates an error.
     *
     * @return Collection of {@link ReportableContentAware} objects
     */
    @Override
    public Collection<ReportableContentAware> getReportableContentList() {
        // Uses the same failure rule as getContentInstallErrors but returns the items under the
        // reporting interface type.
        Collection<ReportableContentAware> list = new ArrayList<>();
        for (ReportableContentAware content : getContentList()) {
            if (content.getInstallReasonCode() > 0) {
                list.add(content);
            }
        }
        return list;
    }

    public Vector<Content> getScreenshotList() {
        return mtsScreenshotList;
    }

    public String getSwitcherIconFilePath() {
        return switcherIconFilePath;
    }

    public Vector<Content> getTandCList() {
        if(mtsTandCList == null){
            mtsTandCList = new Vector<Content>();
        }
        return mtsTandCList;
    }

    /**
     * @return true if the pack type is the core type; false for anything else.
     */
    @Override
    public boolean isCorePack() {
        // Compares the get() values of this pack's type and the core type rather than the type
        // objects themselves.
        return (this.getPackType().get().equals(PackType.CORE.get()));
    }

    public boolean isUpdateProcess() {
        return isUpdateProcess;
    }

    /**
     * Reads the same flag as getLockAppUi.
     */
    public boolean packContainsUiLockingApp() {
        return mLockAppUi;
    }

    /**
     * Stops at the first failed item, so it is true exactly when getFirstError would return
     * non-null.
     */
    public boolean packHasInstallErrors(){
        if((this.getContentList() != null) && (this.getContentList().size() > 0) ){
            for(Content content : this.getContentList()){
                if(content.getInstallReasonCode() > 0){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True exactly when getFirstLayoutError would return non-null.
     */
    public boolean packHasLayoutErrors() {
        if((this.getContentList() != null) && (this.getContentList().size() > 0) ){
            for(Content content : this.getContentList()){
                if(content.getType().equalsIgnoreCase("layout") && content.getInstallReasonCode() > 0){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each setter stores the caller's vector itself, so changes the caller makes later are visible
     * through this pack.
     */
    public void setContentList(Vector<Content> mtsContentList) {
        this.mtsContentList = mtsContentList;
    }

    public void setIconFilePath(String iconFilePath) {
        this.iconFilePath = iconFilePath;
    }

    public void setIconList(Vector<Content> mtsIconList) {
        this.mtsIconList = mtsIconList;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setLockAppUi(boolean lockAppUi) {
        this.mLockAppUi = lockAppUi;
    }

    public void setLogoList(Vector<Content> mtsLogoList) {
        this.mtsLogoList = mtsLogoList;
    }

    public void setScreenshotList(Vector<Content> mtsScreenshotList) {
        this.mtsScreenshotList = mtsScreenshotList;
    }

    public void setSwitcherIconFilePath(String switcherIconFilePath) {
        this.switcherIconFilePath = switcherIconFilePath;
    }

    public void setTandCList(Vector<Content> mtsTandCList) {
        this.mtsTandCList = mtsTandCList;
    }

    public void setUpdateProcess(boolean isUpdateProcess) {
        this.isUpdateProcess = isUpdateProcess;
    }
}
