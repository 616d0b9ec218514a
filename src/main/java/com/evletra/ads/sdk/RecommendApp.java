/*
 * Holds one recommended app's display data, ad-tracking identifiers and expiry as a Parcelable, so
 * it can travel in an Intent extra to RecommendAppActivity and through CheckerEventListener
 * callbacks. Each field has a plain getter and setter, and the full constructor only calls the
 * setters. writeToParcel and CREATOR must keep the same order: eight strings, then adunit, adgroup
 * and expire as ints.
 */
package com.evletra.ads.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class RecommendApp implements Parcelable{
    private String mPackageName;
    private String mTitle;
    private String mDescription;
    /**
     * A local file path. RecommendAppActivity decodes it with BitmapFactory.decodeFile for the
     * icon layout.
     */
    private String mIconPath;
    /**
     * Also a local file path. When it is non-null, RecommendAppActivity shows the full-screen
     * promotion layout and finishes if the file cannot be decoded.
     */
    private String mPromotionImagePath;
    /**
     * Destination URL. RecommendAppActivity encodes it into the click-tracking URL instead of
     * opening it directly.
     */
    private String downloadPath;
    private int adunitId;
    private int adgroupId;
    /**
     * Sent with the ad unit and group ids in both the impression and the click URLs.
     */
    private String hash;
    /**
     * Sent only in the click URL.
     */
    private String sig;
    /**
     * Carried as an int; nothing in this class interprets it.
     */
    private int expire;
    /**
     * Used by CREATOR, which fills every field through the setters.
     */
    public RecommendApp(){
    }
    /**
     * Note the argument order: adunitID comes before adgroupID. Passing them swapped would cross
     * the two ids in both tracking URLs.
     */
    public RecommendApp(String packageName, String title, String description, String iconPath, String promotionImgPath, String downloadPath, int adunitID, int adgroupID, String hash, String sig, int expire){
        setPackageName(packageName);
        setTitle(title);
        setDescription(description);
        setIconPath(iconPath);
        setDownloadPath(downloadPath);
        setPromotionImagePath(promotionImgPath);
        setAdunitId(adunitID);
        setAdgroupId(adgroupID);
        setHash(hash);
        setSig(sig);
        setExpireTime(expire);
    }
    public void setPackageName(String packageName){
        mPackageName = packageName;
    }
    public String getPackageName(){
        return mPackageName;
    }
    public void setTitle(String title){
        mTitle = title;
    }
    public String getTitle(){
        return mTitle;
    }

    public void setDescription(String description){
        mDescription = description;
    }
    public String getDescription(){
        return mDescription;
    }

    public void setIconPath(String iconPath){
        mIconPath = iconPath;
    }
    public void setPromotionImagePath(String promotionImgPath){
        mPromotionImagePath = promotionImgPath;
    }
    public String getIconPath(){
        return mIconPath;
    }
    public String getPromotionImagePath(){
        return mPromotionImagePath;
    }
    @Override
    public int describeContents() {
        return 0;
    }
    public void setDownloadPath(String path){
        downloadPath = path;
    }
    public String getDownloadPath(){
        return downloadPath;
    }
    public void setHash(String h){
        hash = h;
    }
    public String getHash(){
        return hash;
    }
    public void setAdunitId(int id){
        adunitId = id;
    }
    public int getAdunitId(){
        return adunitId;
    }
    public void setAdgroupId(int id){
        adgroupId = id;
    }
    public int getAdgroupId(){
        return adgroupId;
    }
    public String getSig(){
        return sig;
    }
    public void setSig(String s){
        sig = s;
    }
    public void setExpireTime(int exp){
    	expire = exp;
    }
    public int getExpireTime(){
    	return expire;
    }
    public static final Parcelable.Creator<RecommendApp> CREATOR
            = new Parcelable.Creator<RecommendApp>() {
        @Override
        public RecommendApp createFromParcel(Parcel source) {
            // Reads must mirror writeToParcel exactly. Swapping two readString calls would
            // silently swap those fields, and reading an int where a string was written would
            // corrupt every value after it.
            RecommendApp recommendApp = new RecommendApp();
            recommendApp.setPackageName(source.readString());
            recommendApp.setTitle(source.readString());
            recommendApp.setDescription(source.readString());
            recommendApp.setIconPath(source.readString());
            recommendApp.setPromotionImagePath(source.readString());
            recommendApp.setDownloadPath(source.readString());
            recommendApp.setHash(source.readString());
            recommendApp.setSig(source.readString());
            recommendApp.setAdunitId(source.readInt());
            recommendApp.setAdgroupId(source.readInt());
            recommendApp.setExpireTime(source.readInt());
            return recommendApp;
        }

        @Override
        public RecommendApp[] newArray(int size) {
            return new RecommendApp[size];
        }
    };
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getPackageName());
        dest.writeString(getTitle());
        dest.writeString(getDescription());
        dest.writeString(getIconPath());
        dest.writeString(getPromotionImagePath());
        dest.writeString(getDownloadPath());
        dest.writeString(getHash());
        dest.writeString(getSig());
        dest.writeInt(getAdunitId());
        dest.writeInt(getAdgroupId());
        // Writes the field directly; this is the same value getExpireTime returns, so the order
        // still matches createFromParcel.
        dest.writeInt(expire);
    }
}
