/*
 * Keeps one gym's feature switches, display choices, limits and Perkville account values as a
 * plain mutable bean. Settings are written through the setters and read back through the getters.
 * No method links one setting to another or checks a value. Boxed flags start at false through
 * their initializers, and the barcode, sort order and start screen start at fixed enum choices.
 * The blacklist starts as an empty list, the two int fields start at 0, and the other objects
 * start as null. The object is Java-serialized as a whole, for example as the settings held by a
 * GymInfo.
 */
package com.weldaza.fma.model;

import com.google.zxing.BarcodeFormat;
import com.weldaza.fma.model.enums.DefaultScreenEnum;
import com.weldaza.fma.model.enums.GetServicesSortOrder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-gym settings of the engage server, filled by GymSettingsFactory from the keys present in
 * the reply. A flag missing from the reply stays false, so callers may unbox it. Three stay null
 * until set, because their callers give null a meaning of its own: spaceInClassAvailable (the
 * schedule list then shows capacity), showQuickPicker and allowAppointmentsSignUp (both then count
 * as on). The numbers a caller checks for null (Perkville business id, days ahead, self check-in
 * values) stay null until set, so the caller's own default applies.
 */
public class GymSettings implements Serializable {
    /**
     * Kept fixed so that objects stored earlier still load after fields are added. A field absent
     * from stored data comes back as the Java default (null for a Boolean or Integer, 0 for an
     * int), because deserialization does not run the field initializers below. Changing this
     * number makes stored objects fail with InvalidClassException.
     */
    private static final long serialVersionUID = 407360275031391L;

    /**
     * Each flag that starts at false reads false until set. Every setter stores whatever it is
     * given, though, so passing null makes the getter return null, and a caller that unboxes it
     * then throws NullPointerException.
     */
    private Boolean instructorNameAvailable = false;
    /**
     * Unboxing isSpaceInClassAvailable() directly, as in an if condition, throws
     * NullPointerException while this is still null. Check for null or compare with
     * Boolean.TRUE.equals first.
     */
    private Boolean spaceInClassAvailable;
    private Boolean classDurationAvailable = false;
    private Boolean allowMobileSignup = false;
    private Boolean recurringReservations = false;
    private Boolean androidEnabled = false;
    /**
     * A ZXing barcode format. CODE_39 stays in place when nothing sets it, and the setter given
     * null replaces it with null.
     */
    private BarcodeFormat barcodeType = BarcodeFormat.CODE_39;
    /**
     * PRICE_ASC until set.
     */
    private GetServicesSortOrder getServicesSortOrder = GetServicesSortOrder.PRICE_ASC;
    /**
     * Null until set. Nothing here treats null and an empty array differently, so that choice
     * falls to the caller.
     */
    private String[] serviceCategoriesIdsFilter;
    /**
     * Starts as an empty ArrayList, so a gym whose settings never set a blacklist reads as empty
     * rather than null.
     */
    private List<Integer> mboTabsBlacklist = new ArrayList<Integer>();
    private String feedbackEmail;
    private Boolean enableWorkshops = false;
    private Boolean enableAppointments = false;
    private Boolean enableClasses = false;
    private Boolean enableMyInfoAppointments = false;
    private Boolean groupAppointmentsPrograms = false;
    private Boolean sortAppointmentsByDate = false;
    private Boolean enableBuyServicesTab = false;
    private Boolean enableWhatshotTab = false;
    /**
     * A primitive int, so it reads 0 until set, cannot hold null, and 0 looks the same as unset.
     */
    private int appointmentsDescriptionLines;
    private Boolean forceWebPayments = false;
    private Boolean showWorkshopsInClassesTab = false;
    private Boolean hideUserPhoto = false;
    private Boolean hideIdCard = false;
    private Boolean allowEditProfile = false;
    private Boolean hideMyWaitlists = false;
    private Boolean hideMyPurchases = false;
    private Boolean hideMyAccount = false;
    private Boolean hideMyAttendance = false;
    private Boolean enableCreateAccount = false;
    private Boolean allowWorkshopsSignUp = false;
    /**
     * Null until set. The getter returns the Integer as is, so callers check it before unboxing.
     */
    private Integer perkvilleBusinessID;
    private String perkvilleUsername;
    private String perkvillePassword;
    private Boolean hideMyProfile = false;
    private Boolean sendLocationIDOnCheckout = false;
    private Boolean disableCCPayments = false;
    /**
     * Unboxing getShowQuickPicker() while this is unset throws NullPointerException, so a caller
     * must check for null before treating null as on.
     */
    private Boolean showQuickPicker;
    private Boolean hideMap = false;
    /**
     * Unlike the Integer classesDaysAhead, this primitive int reads 0 until set.
     * getAppointmentsDaysAhead() therefore never returns null, and a caller cannot tell an unset
     * value from 0.
     */
    private int appointmentsDaysAhead;
    private Boolean useSSLPinning = false;
    private Boolean hideWaitlistConfirmInfo = false;
    private Boolean hideLogin = false;
    private Boolean hideFacebookLogin = false;
    /**
     * Same null rule as showQuickPicker: unbox getAllowAppointmentsSignUp() only after a null
     * check.
     */
    private Boolean allowAppointmentsSignUp;
    private Boolean disableMBOTabsClasses = false;
    private Boolean disableMBOTabsAppointments = false;
    private Boolean disableMBOTabsWorkshops = false;
    private Boolean disableMBOTabsManagement = false;
    private Integer classesDaysAhead;
    private Boolean enableLiveEdit = false;
    private Boolean hideScheduleFilter = false;
    /**
     * The screen opened first.
     */
    private DefaultScreenEnum defaultScreen = DefaultScreenEnum.schedule;
    private Boolean hideCanceledClasses = false;
    private Boolean hideClassRoomInformation = false;
    private Boolean disableForgotPassword = false;
    private Boolean hideAppointmentLength = false;
    private Boolean disableGPSSignIn = false;
    /**
     * Both self check-in values are Integer and null until set. Nothing here fixes their units or
     * checks their range or sign.
     */
    private Integer selfCheckinAlarmMin;
    private Integer selfCheckinRadius;
    private Boolean hideMembershipProfileInfo = false;
    private Boolean disableAddToCalendar = false;
    private Boolean showClassTypeInDetail = false;

    /**
     * Returns the stored Boolean itself. It is false unless a setter changed it, and null if a
     * setter stored null.
     */
    public Boolean isInstructorNameAvailable() {
        return instructorNameAvailable;
    }

    public void setInstructorNameAvailable(Boolean instructorNameAvailable) {
        this.instructorNameAvailable = instructorNameAvailable;
    }

    /**
     * May return null; see the field.
     */
    public Boolean isSpaceInClassAvailable() {
        return spaceInClassAvailable;
    }

    public void setSpaceInClassAvailable(Boolean spaceInClassAvailable) {
        this.spaceInClassAvailable = spaceInClassAvailable;
    }

    public Boolean isClassDurationAvailable() {
        return classDurationAvailable;
    }

    public void setClassDurationAvailable(Boolean classDurationAvailable) {
        this.classDurationAvailable = classDurationAvailable;
    }

    public Boolean isAllowMobileSignup() {
        return allowMobileSignup;
    }

    public void setAllowMobileSignup(Boolean allowMobileSignup) {
        this.allowMobileSignup = allowMobileSignup;
    }

    public Boolean isRecurringReservations() {
        return recurringReservations;
    }

    public void setRecurringReservations(Boolean recurringReservations) {
        this.recurringReservations = recurringReservations;
    }

    public void setAndroidEnabled(Boolean androidEnabled) {
        this.androidEnabled = androidEnabled;
    }

    public BarcodeFormat getBarcodeType() {
        return barcodeType;
    }

    public void setBarcodeType(BarcodeFormat barcodeType) {
        this.barcodeType = barcodeType;
    }

    public GetServicesSortOrder getGetServicesSortOrder() {
        return getServicesSortOrder;
    }

    public void setGetServicesSortOrder(GetServicesSortOrder getServicesSortOrder) {
        this.getServicesSortOrder = getServicesSortOrder;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into it changes these settings as
     * well.
     */
    public String[] getServiceCategoriesIdsFilter() {
        return serviceCategoriesIdsFilter;
    }

    public void setServiceCategoriesIdsFilter(String[] serviceCategoriesIdsFilter) {
        this.serviceCategoriesIdsFilter = serviceCategoriesIdsFilter;
    }

    /**
     * Returns the live list, so adding or removing ids changes these settings. It is empty until
     * set, or null if the setter was given null.
     */
    public List<Integer> getMboTabsBlacklist() {
        return mboTabsBlacklist;
    }

    public void setMboTabsBlacklist(List<Integer> mboTabsBlacklist) {
        this.mboTabsBlacklist = mboTabsBlacklist;
    }

    public String getFeedbackEmail() {
        return feedbackEmail;
    }

    public void setFeedbackEmail(String feedbackEmail) {
        this.feedbackEmail = feedbackEmail;
    }

    public Boolean getEnableWorkshops() {
        return enableWorkshops;
    }

    public void setEnableWorkshops(Boolean enableWorkshops) {
        this.enableWorkshops = enableWorkshops;
    }

    public Boolean getEnableAppointments() {
        return enableAppointments;
    }

    public void setEnableAppointments(Boolean enableAppointments) {
        this.enableAppointments = enableAppointments;
    }

    public Boolean getEnableClasses() {
        return enableClasses;
    }

    public void setEnableClasses(Boolean enableClasses) {
        this.enableClasses = enableClasses;
    }

    public Boolean getEnableMyInfoAppointments() {
        return enableMyInfoAppointments;
    }

    public void setEnableMyInfoAppointments(Boolean enableMyInfoAppointments) {
        this.enableMyInfoAppointments = enableMyInfoAppointments;
    }

    public void setGroupAppointmentsPrograms(Boolean groupAppointmentsPrograms) {
        this.groupAppointmentsPrograms = groupAppointmentsPrograms;
    }

    public void setSortAppointmentsByDate(Boolean sortAppointmentsByDate) {
        this.sortAppointmentsByDate = sortAppointmentsByDate;
    }

    public Boolean getEnableBuyServicesTab() {
        return enableBuyServicesTab;
    }

    public void setEnableBuyServicesTab(Boolean enableBuyServicesTab) {
        this.enableBuyServicesTab = enableBuyServicesTab;
    }

    public Boolean getEnableWhatshotTab() {
        return enableWhatshotTab;
    }

    public void setEnableWhatshotTab(Boolean enableWhatshotTab) {
        this.enableWhatshotTab = enableWhatshotTab;
    }

    public int getAppointmentsDescriptionLines() {
        return appointmentsDescriptionLines;
    }

    public void setAppointmentsDescriptionLines(int appointmentsDescriptionLines) {
        this.appointmentsDescriptionLines = appointmentsDescriptionLines;
    }

    public Boolean getForceWebPayments() {
        return forceWebPayments;
    }

    public void setForceWebPayments(Boolean forceWebPayments) {
        this.forceWebPayments = forceWebPayments;
    }

    public Boolean getShowWorkshopsInClassesTab() {
        return showWorkshopsInClassesTab;
    }

    public void setShowWorkshopsInClassesTab(Boolean showWorkshopsInClassesTab) {
        this.showWorkshopsInClassesTab = showWorkshopsInClassesTab;
    }

    public Boolean getHideUserPhoto() {
        return hideUserPhoto;
    }

    public void setHideUserPhoto(Boolean hideUserPhoto) {
        this.hideUserPhoto = hideUserPhoto;
    }

    public void setHideIdCard(Boolean hideIdCard) {
        this.hideIdCard = hideIdCard;
    }

    public Boolean getAllowEditProfile() {
        return allowEditProfile;
    }

    public void setAllowEditProfile(Boolean allowEditProfile) {
        this.allowEditProfile = allowEditProfile;
    }

    public Boolean getHideMyWaitlists() {
        return hideMyWaitlists;
    }

    public void setHideMyWaitlists(Boolean hideMyWaitlists) {
        this.hideMyWaitlists = hideMyWaitlists;
    }

    public Boolean getHideMyPurchases() {
        return hideMyPurchases;
    }

    public void setHideMyPurchases(Boolean hideMyPurchases) {
        this.hideMyPurchases = hideMyPurchases;
    }

    public Boolean getHideMyAccount() {
        return hideMyAccount;
    }

    public void setHideMyAccount(Boolean hideMyAccount) {
        this.hideMyAccount = hideMyAccount;
    }

    public Boolean getHideMyAttendance() {
        return hideMyAttendance;
    }

    public void setHideMyAttendance(Boolean hideMyAttendance) {
        this.hideMyAttendance = hideMyAttendance;
    }

    public Boolean getEnableCreateAccount() {
        return enableCreateAccount;
    }

    public void setEnableCreateAccount(Boolean enableCreateAccount) {
        this.enableCreateAccount = enableCreateAccount;
    }

    public Boolean isAllowWorkshopsSignUp() {
        return allowWorkshopsSignUp;
    }

    public void setAllowWorkshopsSignUp(Boolean allowWorkshopsSignUp) {
        this.allowWorkshopsSignUp = allowWorkshopsSignUp;
    }

    public Integer getPerkvilleBusinessID() {
        return perkvilleBusinessID;
    }

    public void setPerkvilleBusinessID(Integer perkvilleBusinessID) {
        this.perkvilleBusinessID = perkvilleBusinessID;
    }

    public String getPerkvilleUsername() {
        return perkvilleUsername;
    }

    public void setPerkvilleUsername(String perkvilleUsername) {
        this.perkvilleUsername = perkvilleUsername;
    }

    public String getPerkvillePassword() {
        return perkvillePassword;
    }

    public void setPerkvillePassword(String perkvillePassword) {
        this.perkvillePassword = perkvillePassword;
    }

    public Boolean getHideMyProfile() {
        return hideMyProfile;
    }

    public void setHideMyProfile(Boolean hideMyProfile) {
        this.hideMyProfile = hideMyProfile;
    }

    public Boolean getSendLocationIDOnCheckout() {
        return sendLocationIDOnCheckout;
    }

    public void setSendLocationIDOnCheckout(Boolean sendLocationIDOnCheckout) {
        this.sendLocationIDOnCheckout = sendLocationIDOnCheckout;
    }

    public Boolean getDisableCCPayments() {
        return disableCCPayments;
    }

    public void setDisableCCPayments(Boolean disableCCPayments) {
        this.disableCCPayments = disableCCPayments;
    }

    public Boolean getShowQuickPicker() {
        return showQuickPicker;
    }

    public void setShowQuickPicker(Boolean showQuickPicker) {
        this.showQuickPicker = showQuickPicker;
    }

    public Boolean getHideMap() {
        return hideMap;
    }

    public void setHideMap(Boolean hideMap) {
        this.hideMap = hideMap;
    }

    public int getAppointmentsDaysAhead() {
        return appointmentsDaysAhead;
    }

    public void setAppointmentsDaysAhead(int appointmentsDaysAhead) {
        this.appointmentsDaysAhead = appointmentsDaysAhead;
    }

    public void setUseSSLPinning(Boolean useSSLPinning) {
        this.useSSLPinning = useSSLPinning;
    }

    public Boolean getHideWaitlistConfirmInfo() {
        return hideWaitlistConfirmInfo;
    }

    public void setHideWaitlistConfirmInfo(Boolean hideWaitlistConfirmInfo) {
        this.hideWaitlistConfirmInfo = hideWaitlistConfirmInfo;
    }

    public Boolean getHideLogin() {
        return hideLogin;
    }

    public void setHideLogin(Boolean hideLogin) {
        this.hideLogin = hideLogin;
    }

    public Boolean getHideFacebookLogin() {
        return hideFacebookLogin;
    }

    public void setHideFacebookLogin(Boolean hideFacebookLogin) {
        this.hideFacebookLogin = hideFacebookLogin;
    }

    public Boolean getAllowAppointmentsSignUp() {
        return allowAppointmentsSignUp;
    }

    public void setAllowAppointmentsSignUp(Boolean allowAppointmentsSignUp) {
        this.allowAppointmentsSignUp = allowAppointmentsSignUp;
    }

    public Boolean getDisableMBOTabsClasses() {
        return disableMBOTabsClasses;
    }

    public void setDisableMBOTabsClasses(Boolean disableMBOTabsClasses) {
        this.disableMBOTabsClasses = disableMBOTabsClasses;
    }

    public Boolean getDisableMBOTabsAppointments() {
        return disableMBOTabsAppointments;
    }

    public void setDisableMBOTabsAppointments(Boolean disableMBOTabsAppointments) {
        this.disableMBOTabsAppointments = disableMBOTabsAppointments;
    }

    public Boolean getDisableMBOTabsWorkshops() {
        return disableMBOTabsWorkshops;
    }

    public void setDisableMBOTabsWorkshops(Boolean disableMBOTabsWorkshops) {
        this.disableMBOTabsWorkshops = disableMBOTabsWorkshops;
    }

    public Boolean getDisableMBOTabsManagement() {
        return disableMBOTabsManagement;
    }

    public void setDisableMBOTabsManagement(Boolean disableMBOTabsManagement) {
        this.disableMBOTabsManagement = disableMBOTabsManagement;
    }

    /**
     * Returns null until set, in contrast to getAppointmentsDaysAhead, so callers check it before
     * unboxing.
     */
    public Integer getClassesDaysAhead() {
        return classesDaysAhead;
    }

    /**
     * Accepts null, which puts the value back to unset.
     */
    public void setClassesDaysAhead(Integer classesDaysAhead) {
        this.classesDaysAhead = classesDaysAhead;
    }

    public Boolean getEnableLiveEdit() {
        return enableLiveEdit;
    }

    public void setEnableLiveEdit(Boolean enableLiveEdit) {
        this.enableLiveEdit = enableLiveEdit;
    }

    public void setHideScheduleFilter(Boolean hideScheduleFilter) {
        this.hideScheduleFilter = hideScheduleFilter;
    }

    /**
     * Returns DefaultScreenEnum.schedule until set, and null only if setDefaultScreen was given
     * null.
     */
    public DefaultScreenEnum getDefaultScreen() {
        return defaultScreen;
    }

    public void setDefaultScreen(DefaultScreenEnum defaultScreen) {
        this.defaultScreen = defaultScreen;
    }

    public Boolean getHideCanceledClasses() {
        return hideCanceledClasses;
    }

    public void setHideCanceledClasses(Boolean hideCanceledClasses) {
        this.hideCanceledClasses = hideCanceledClasses;
    }

    public Boolean getHideClassRoomInformation() {
        return hideClassRoomInformation;
    }

    public void setHideClassRoomInformation(Boolean hideClassRoomInformation) {
        this.hideClassRoomInformation = hideClassRoomInformation;
    }

    public Boolean getDisableForgotPassword() {
        return disableForgotPassword;
    }

    public void setDisableForgotPassword(Boolean disableForgotPassword) {
        this.disableForgotPassword = disableForgotPassword;
    }

    public Boolean getHideAppointmentLength() {
        return hideAppointmentLength;
    }

    public void setHideAppointmentLength(Boolean hideAppointmentLength) {
        this.hideAppointmentLength = hideAppointmentLength;
    }

    public Boolean getDisableGPSSignIn() {
        return disableGPSSignIn;
    }

    public void setDisableGPSSignIn(Boolean disableGPSSignIn) {
        this.disableGPSSignIn = disableGPSSignIn;
    }

    public Integer getSelfCheckinAlarmMin() {
        return selfCheckinAlarmMin;
    }

    /**
     * Stores the value without any range check; null puts it back to unset.
     */
    public void setSelfCheckinAlarmMin(Integer selfCheckinAlarmMin) {
        this.selfCheckinAlarmMin = selfCheckinAlarmMin;
    }

    public Integer getSelfCheckinRadius() {
        return selfCheckinRadius;
    }

    public void setSelfCheckinRadius(Integer selfCheckinRadius) {
        this.selfCheckinRadius = selfCheckinRadius;
    }

    public void setHideMembershipProfileInfo(Boolean hideMembershipProfileInfo) {
        this.hideMembershipProfileInfo = hideMembershipProfileInfo;
    }

    public Boolean getDisableAddToCalendar() {
        return disableAddToCalendar;
    }

    public void setDisableAddToCalendar(Boolean disableAddToCalendar) {
        this.disableAddToCalendar = disableAddToCalendar;
    }

    /**
     * Reads false until set, like the other flags with initializers, and null only if the setter
     * stored null.
     */
    public Boolean getShowClassTypeInDetail() {
        return showClassTypeInDetail;
    }

    public void setShowClassTypeInDetail(Boolean showClassTypeInDetail) {
        this.showClassTypeInDetail = showClassTypeInDetail;
    }
}
