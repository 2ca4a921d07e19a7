/*
 * Holds a link for each of three legal documents: terms and conditions, terms of use and privacy
 * policy. Each has a LinkType, a link string and a single-category-mode string. The nine fields
 * travel through JSON and through a Parcel in the same order, three per document. The LinkType is
 * stored by its constant name both ways, but parsing differs: readFromParcel uses
 * LinkType.parseOrNull, which throws on an unknown name, while fromJson uses
 * LinkType.lookupByName, which returns null for one.
 */
package com.quaravex.android.config.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.JsonUtils;
import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "WeakerAccess", "unused" })
public class LegalLinks extends ParcelableBase {

    public static final Parcelable.Creator<LegalLinks> CREATOR = new Parcelable.Creator<LegalLinks>() {
        @Override
        public LegalLinks createFromParcel(Parcel source) {
            return new LegalLinks(source);
        }

        @Override
        public LegalLinks[] newArray(int size) {
            return new LegalLinks[size];
        }
    };

    // The nine fields form three groups of type, link and single-category-mode string, one group
    // per document, and every conversion method handles them in this group order.
    private LinkType termsAndConditionsLinkType;
    private String termsAndConditionsLink;
    private String termsAndConditionsLinkSingleCategoryMode;
    private LinkType termsOfUseLinkType;
    private String termsOfUseLink;
    private String termsOfUseLinkSingleCategoryMode;
    private LinkType privacyPolicyLinkType;
    private String privacyPolicyLink;
    private String privacyPolicyLinkSingleCategoryMode;

    public LinkType getTermsAndConditionsLinkType() {
        return termsAndConditionsLinkType;
    }

    public void setTermsAndConditionsLinkType(LinkType termsAndConditionsLinkType) {
        this.termsAndConditionsLinkType = termsAndConditionsLinkType;
    }

    public String getTermsAndConditionsLink() {
        return termsAndConditionsLink;
    }

    public void setTermsAndConditionsLink(String termsAndConditionsLink) {
        this.termsAndConditionsLink = termsAndConditionsLink;
    }

    public String getTermsAndConditionsLinkSingleCategoryMode() {
        return termsAndConditionsLinkSingleCategoryMode;
    }

    public void setTermsAndConditionsLinkSingleCategoryMode(String termsAndConditionsLinkSingleCategoryMode) {
        this.termsAndConditionsLinkSingleCategoryMode = termsAndConditionsLinkSingleCategoryMode;
    }

    public LinkType getTermsOfUseLinkType() {
        return termsOfUseLinkType;
    }

    public void setTermsOfUseLinkType(LinkType termsOfUseLinkType) {
        this.termsOfUseLinkType = termsOfUseLinkType;
    }

    public String getTermsOfUseLink() {
        return termsOfUseLink;
    }

    public void setTermsOfUseLink(String termsOfUseLink) {
        this.termsOfUseLink = termsOfUseLink;
    }

    public String getTermsOfUseLinkSingleCategoryMode() {
        return termsOfUseLinkSingleCategoryMode;
    }

    public void setTermsOfUseLinkSingleCategoryMode(String termsOfUseLinkSingleCategoryMode) {
        this.termsOfUseLinkSingleCategoryMode = termsOfUseLinkSingleCategoryMode;
    }

    public LinkType getPrivacyPolicyLinkType() {
        return privacyPolicyLinkType;
    }

    public void setPrivacyPolicyLinkType(LinkType privacyPolicyLinkType) {
        this.privacyPolicyLinkType = privacyPolicyLinkType;
    }

    public String getPrivacyPolicyLink() {
        return privacyPolicyLink;
    }

    public void setPrivacyPolicyLink(String privacyPolicyLink) {
        this.privacyPolicyLink = privacyPolicyLink;
    }

    public String getPrivacyPolicyLinkSingleCategoryMode() {
        return privacyPolicyLinkSingleCategoryMode;
    }

    public void setPrivacyPolicyLinkSingleCategoryMode(String privacyPolicyLinkSingleCategoryMode) {
        this.privacyPolicyLinkSingleCategoryMode = privacyPolicyLinkSingleCategoryMode;
    }

    // The no-argument constructor leaves all nine fields null.
    public LegalLinks() {
    }

    private LegalLinks(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum is written as its name() and a null type as a null string, so readFromParcel
        // can map it back with parseOrNull. The nine writes must match the nine reads in order.
        dest.writeString(termsAndConditionsLinkType == null ? null : termsAndConditionsLinkType.name());
        dest.writeString(termsAndConditionsLink);
        dest.writeString(termsAndConditionsLinkSingleCategoryMode);
        dest.writeString(termsOfUseLinkType == null ? null : termsOfUseLinkType.name());
        dest.writeString(termsOfUseLink);
        dest.writeString(termsOfUseLinkSingleCategoryMode);
        dest.writeString(privacyPolicyLinkType == null ? null : privacyPolicyLinkType.name());
        dest.writeString(privacyPolicyLink);
        dest.writeString(privacyPolicyLinkSingleCategoryMode);
    }

    public void readFromParcel(Parcel source) {
        // parseOrNull returns null for a null string and throws IllegalArgumentException for a
        // name that matches no LinkType constant. A link string read into the type's slot, if the
        // write and read orders drift apart, would throw this way.
        this.termsAndConditionsLinkType = LinkType.parseOrNull(source.readString());
        this.termsAndConditionsLink = source.readString();
        this.termsAndConditionsLinkSingleCategoryMode = source.readString();
        this.termsOfUseLinkType = LinkType.parseOrNull(source.readString());
        this.termsOfUseLink = source.readString();
        this.termsOfUseLinkSingleCategoryMode = source.readString();
        this.privacyPolicyLinkType = LinkType.parseOrNull(source.readString());
        this.privacyPolicyLink = source.readString();
        this.privacyPolicyLinkSingleCategoryMode = source.readString();
    }

    // A null type or link is passed to put as null, which leaves that key out, so toJson omits
    // absent fields instead of writing JSON null.
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("termsAndConditionsLinkType", termsAndConditionsLinkType == null ? null : termsAndConditionsLinkType.name());
        o.put("termsAndConditionsLink", termsAndConditionsLink);
        o.put("termsAndConditionsLinkSingleCategoryMode", termsAndConditionsLinkSingleCategoryMode);
        o.put("termsOfUseLinkType", termsOfUseLinkType == null ? null : termsOfUseLinkType.name());
        o.put("termsOfUseLink", termsOfUseLink);
        o.put("termsOfUseLinkSingleCategoryMode", termsOfUseLinkSingleCategoryMode);
        o.put("privacyPolicyLinkType", privacyPolicyLinkType == null ? null : privacyPolicyLinkType.name());
        o.put("privacyPolicyLink", privacyPolicyLink);
        o.put("privacyPolicyLinkSingleCategoryMode", privacyPolicyLinkSingleCategoryMode);
        return o;
    }

    // Unlike the other fromJson methods here, this one declares no JSONException. Every key is
    // read through JsonUtils.optNullableString, and lookupByName returns null for a null name or
    // for any name that matches no constant.
    public static LegalLinks fromJson(JSONObject o) {
        LegalLinks dto = new LegalLinks();
        // For example, a termsAndConditionsLinkType of "URL" becomes LinkType.URL, while "url"
        // matches nothing because the equals comparison is case-sensitive, so the type is null.
        dto.setTermsAndConditionsLinkType(LinkType.lookupByName(JsonUtils.optNullableString(o, "termsAndConditionsLinkType")));
        dto.setTermsAndConditionsLink(JsonUtils.optNullableString(o, "termsAndConditionsLink"));
        dto.setTermsAndConditionsLinkSingleCategoryMode(JsonUtils.optNullableString(o, "termsAndConditionsLinkSingleCategoryMode"));
        dto.setTermsOfUseLinkType(LinkType.lookupByName(JsonUtils.optNullableString(o, "termsOfUseLinkType")));
        dto.setTermsOfUseLink(JsonUtils.optNullableString(o, "termsOfUseLink"));
        dto.setTermsOfUseLinkSingleCategoryMode(JsonUtils.optNullableString(o, "termsOfUseLinkSingleCategoryMode"));
        dto.setPrivacyPolicyLinkType(LinkType.lookupByName(JsonUtils.optNullableString(o, "privacyPolicyLinkType")));
        dto.setPrivacyPolicyLink(JsonUtils.optNullableString(o, "privacyPolicyLink"));
        dto.setPrivacyPolicyLinkSingleCategoryMode(JsonUtils.optNullableString(o, "privacyPolicyLinkSingleCategoryMode"));
        return dto;
    }

}
