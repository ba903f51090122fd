/*
 * Gathers the app's screen navigation into static methods. Some methods build an Intent for an
 * activity and start it, one returns an Intent for the caller to start, and the rest create a
 * fragment and attach its inputs as a Bundle of arguments. Model objects travel as Serializable
 * values under plain string keys, and those keys must match the ones each target fragment reads
 * back. The class keeps no state, so its methods can be called in any order. The fragment
 * factories only build the fragment; adding it to a transaction is left to the caller.
 */
package com.weldaza.fma.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.BrowserActivity;
import com.weldaza.fma.views.ForgotPasswordFragment;
import com.weldaza.fma.views.InitLocationActivity;
import com.weldaza.fma.views.LoginFragment;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.SettingsActivity;
import com.weldaza.fma.views.SplashActivity;
import com.weldaza.fma.views.TutorialActivity;
import com.weldaza.fma.views.fragments.BuyServicesFragment;
import com.weldaza.fma.views.fragments.CheckoutFragment;
import com.weldaza.fma.views.fragments.CreateConnectAccountFragment;
import com.weldaza.fma.views.fragments.PerkvilleInviteFragment;
import com.weldaza.fma.views.fragments.PerkvillePerksFragment;
import com.weldaza.fma.views.fragments.PerkvilleRedeemFragment;
import com.weldaza.fma.views.fragments.PerkvilleSubscribeFragment;
import com.weldaza.fma.views.fragments.PerkvilleVouchersFragment;
import com.weldaza.fma.views.fragments.ProfileMemberCardFragment;
import com.weldaza.fma.views.fragments.ProfileUpdateCCFragment;
import com.weldaza.fma.views.fragments.ProfileUpdateMyInfoFragment;
import com.weldaza.fma.views.fragments.ScheduleAppointmentDetailFragment;
import com.weldaza.fma.views.fragments.ScheduleAppointmentItemsFragment;
import com.weldaza.fma.views.fragments.ScheduleClassDetail;
import com.weldaza.fma.views.fragments.ScheduleClassSignupFragment;
import com.weldaza.fma.views.fragments.ScheduleEnrollmentDetail;
import com.weldaza.fma.views.fragments.ScheduleStaffInfoFragment;
import com.weldaza.fma.views.fragments.ShoppingCartFragment;
import com.weldaza.fma.views.fragments.WebPaymentsFragment;

import java.util.ArrayList;

/**
 * Holds static methods only and has no fields.
 */
public class NavigationActivityHelper {
    /**
     * Starts targetClass with no flags and no extras; the settings, splash and create-account
     * starters go through here. Because FLAG_ACTIVITY_NEW_TASK is not set, Android expects context
     * to be an Activity.
     */
    public static void startActivity(Context context, Class<?> targetClass) {
        Intent intent = new Intent();
        intent.setClass(context, targetClass);
        context.startActivity(intent);
    }

    /**
     * The result comes back to this activity's onActivityResult with the same requestCode.
     */
    public static void startAuthenticationActivityForResult(Activity activity,
                                                            int requestCode) {
        Intent intent = new Intent();
        intent.setClass(activity, AuthenticationActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starting through the fragment sends the result to the fragment's own onActivityResult. The
     * fragment must be attached, because getActivity() supplies the context used to build the
     * component.
     */
    public static void startAuthenticationActivityForResult(Fragment pFragment,
                                                            int requestCode) {
        Intent intent = new Intent();
        intent.setClass(pFragment.getActivity(), AuthenticationActivity.class);
        pFragment.startActivityForResult(intent, requestCode);
    }

    public static void startTutorialActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, TutorialActivity.class);
        // NO_HISTORY keeps the tutorial out of the back stack once the user leaves it, and
        // NEW_TASK lets a non-Activity context start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Convenience overload that passes an empty Bundle, so the screen receives only the tab tag.
     */
    public static void startMainNavigationActivity(Context context,
                                                   String selectedItemTag) {
        Bundle args = new Bundle();
        startMainNavigationActivity(context, selectedItemTag, args);
    }

    public static void startMainNavigationActivity(Context context,
                                                   String selectedItemTag, Bundle args) {
        // Writes into the caller's Bundle, so args must be non-null. Any earlier "tabIndex" value
        // is replaced, and the caller's Bundle still holds the key afterwards.
        args.putString("tabIndex",
                selectedItemTag);
        Intent intent = new Intent();
        intent.setClass(context, MainNavigationActivity.class);
        // CLEAR_TOP finishes the activities stacked above an existing MainNavigationActivity in
        // the task, so that instance comes to the front with the new extras. NEW_TASK permits a
        // non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(args);
        context.startActivity(intent);
    }

    /**
     * Only builds the Intent; the caller decides how and when to start it.
     */
    public static Intent getBrowserIntent(Context context, String url) {
        Intent intent = new Intent();
        intent.setClass(context, BrowserActivity.class);
        intent.putExtra("BrowserActivity.EXTRA_URL", url);
        return intent;
    }

    public static void startInitLocationActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, InitLocationActivity.class);
        // Same flag pair as the main navigation start: any activities above an existing
        // InitLocationActivity are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startSettingsActivity(Context context) {
        startActivity(context, SettingsActivity.class);
    }

    /**
     * Stores the class under the ready-for-booking key, which differs from the key used by the
     * two-argument overload below.
     */
    public static Fragment getClassDetailFragment(ClassData classReadyForBooking) {
        ScheduleClassDetail fragment = new ScheduleClassDetail();
        Bundle b = new Bundle();
        b.putSerializable("ScheduleClassDetail.ARGS_CLASS_READY_FOR_BOOK", classReadyForBooking);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Stores classData under the ARGS_CLASS key of ScheduleClassDetail.
     */
    public static Fragment getClassDetailFragment(ClassData classData, int index) {
        ScheduleClassDetail fragment = new ScheduleClassDetail();
        Bundle b = new Bundle();
        b.putSerializable("ScheduleClassDetail.ARGS_CLASS", classData);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * With isWebPayments set, a WebPaymentsFragment is returned with no arguments. Otherwise args
     * are attached as-is to a BuyServicesFragment, so args reach only that fragment.
     */
    public static Fragment getBuyServicesFragment(Bundle args, boolean isWebPayments) {
        Fragment fragment;
        if (isWebPayments) {
            fragment = new WebPaymentsFragment();
        } else {
            fragment = new BuyServicesFragment();
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Passes the Staff object as a Serializable argument for the staff info screen.
     */
    public static Fragment getScheduleStaffInfoFragment(Context context, Staff data) {
        Fragment fragment = new ScheduleStaffInfoFragment();
        Bundle b = new Bundle();
        b.putSerializable("ScheduleStaffInfo.ARGS_STAFF_DATA", data);
        fragment.setArguments(b);
        return fragment;
    }

    public static Fragment getScheduleClassSignupFragment(Context context, ClassData data) {
        ScheduleClassSignupFragment fragment = new ScheduleClassSignupFragment();
        Bundle b = new Bundle();
        b.putSerializable("ScheduleClassSignupFragment.ARG_CLASS", data);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Single-enrollment entry point: it passes no list and index 0, so only the enrollment key and
     * the index key are set.
     */
    public static Fragment getEnrollmentDetailFragment(ClassSchedule enrollment) {
    	return getEnrollmentDetailFragment(null, 0, enrollment);
    }
    
    /**
     * List entry point: index selects an item within list, and no single enrollment is stored.
     */
    public static Fragment getEnrollmentDetailFragment(ArrayList<ClassSchedule> list, int index) {
    	return getEnrollmentDetailFragment(list, index, null);
    }

    /**
     * The list and enrollment keys are written only for non-null values, but the index key is
     * always written. For example, the single-enrollment overload yields a Bundle holding
     * ARG_ENROLLMENT and ARGS_CLASS_INDEX = 0.
     */
    public static Fragment getEnrollmentDetailFragment(ArrayList<ClassSchedule> list, int index,
            ClassSchedule enrollment) {
        ScheduleEnrollmentDetail fragment = new ScheduleEnrollmentDetail();
        Bundle b = new Bundle();
        if (list != null) b.putSerializable("ScheduleEnrollmentDetail.ARGS_CLASSES", list);
        b.putInt("ScheduleEnrollmentDetail.ARGS_CLASS_INDEX", index);
        if (enrollment != null) b.putSerializable("ScheduleEnrollmentDetail.ARG_ENROLLMENT", enrollment);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * The session type is stored under a key with the ScheduleClassDetail prefix, so
     * ScheduleAppointmentItemsFragment has to read that exact string.
     */
    public static Fragment getAppointmentTimesFragment(SessionType item) {
        ScheduleAppointmentItemsFragment fragment = new ScheduleAppointmentItemsFragment();
        Bundle b = new Bundle();
        b.putSerializable("ScheduleClassDetail.ARGS_SESSION_TYPE", item);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Schedule-item-only entry point; no visit or appointment key is set.
     */
    public static Fragment getAppointmentDetailFragment(ScheduleItem item) {
        return getAppointmentDetailFragment(item, null, null);
    }

    /**
     * Adds the visit alongside the schedule item; visit may be null, in which case its key is
     * simply left out.
     */
    public static Fragment getAppointmentDetailFragment(ScheduleItem item, Visit visit) {
    	return getAppointmentDetailFragment(item, visit, null);
    }
    
    /**
     * Appointment-only entry point used when no schedule item exists.
     */
    public static Fragment getAppointmentDetailFragment(Appointment appointment) {
    	return getAppointmentDetailFragment(null, null, appointment);
    }
    
    /**
     * Each of the three keys is written only for a non-null value, so the fragment sees only what
     * its caller supplied. For example, getAppointmentDetailFragment(appointment) yields a Bundle
     * holding just ARGS_APPOINTMENT.
     */
    public static Fragment getAppointmentDetailFragment(ScheduleItem item, Visit visit,
            Appointment appointment) {
        Fragment fragment = new ScheduleAppointmentDetailFragment();
        Bundle b = new Bundle();
        if (item != null) b.putSerializable("ScheduleAppointmentDetailFragment.ARGS_SCHEDULE_ITEM", item);
        if (visit != null) b.putSerializable("ScheduleAppointmentDetailFragment.ARGS_VISIT_ITEM", visit);
        if (appointment != null) b.putSerializable("ScheduleAppointmentDetailFragment.ARGS_APPOINTMENT", appointment);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Unlike the detail factories, this one writes every key even when its value is null, so the
     * cart always finds all five keys. The waitlist flag is stored under a key with the
     * GetClassesFragment prefix.
     */
    public static Fragment getShoppingCartFragment(ArrayList<Service> list, ClassData classData,
            Appointment appointment, ClassSchedule classSchedule, boolean isForWaitlist) {
        ShoppingCartFragment fragment = new ShoppingCartFragment();
        Bundle b = new Bundle();
        b.putSerializable("ShoppingCart.ARG_SERVICES", list);
        b.putSerializable("ShoppingCart.ARG_CLASS", classData);
        b.putBoolean("GetClassesFragment.ARG_IS_FOR_WAITLIST", isForWaitlist);
        b.putSerializable("ShoppingCart.ARG_APPOINTMENT", appointment);
        b.putSerializable("ShoppingCart.ARG_ENROLLMENT", classSchedule);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Follows the cart's pattern: all four objects are stored, nulls included, together with the
     * account-balance flag.
     */
    public static Fragment getCheckoutFragment(ArrayList<Service> list, boolean useAccountBalance,
            ClassData classesToBook, Appointment appointment, ClassSchedule classSchedule) {
        CheckoutFragment fragment = new CheckoutFragment();
        Bundle b = new Bundle();
        b.putSerializable("CheckoutFragment.ARG_SERVICES", list);
        b.putSerializable("CheckoutFragment.ARG_CLASS", classesToBook);
        b.putSerializable("CheckoutFragment.ARG_APPOINTMENT", appointment);
        b.putSerializable("CheckoutFragment.ARG_CLASS_SCHEDULE", classSchedule);
        b.putBoolean("CheckoutFragment.ARG_USE_ACCOUNT_BALANCE", useAccountBalance);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * The perk list becomes the only argument of the perks screen.
     */
    public static Fragment getPerkvillePerksFragment(ArrayList<Perk> perks) {
        PerkvillePerksFragment fragment = new PerkvillePerksFragment();
        Bundle args = new Bundle();
        args.putSerializable("PerkvillePerksFragment.ARGS_PERKS", perks);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The invite screen receives the same perk list under its own key.
     */
    public static Fragment getPerkvilleInviteFragment(ArrayList<Perk> perks) {
        PerkvilleInviteFragment fragment = new PerkvilleInviteFragment();
        Bundle args = new Bundle();
        args.putSerializable("PerkvilleInviteFragment.ARGS_PERKS", perks);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The redeem screen reads both the perks and the user's PKVEntity under keys with the
     * PerkvillePerksFragment prefix.
     */
    public static Fragment getPerkvilleRedeemPointsFragment(ArrayList<Perk> perks, PKVEntity userEntity) {
        PerkvilleRedeemFragment fragment = new PerkvilleRedeemFragment();
        Bundle args = new Bundle();
        args.putSerializable("PerkvillePerksFragment.ARGS_PERKS", perks);
        args.putSerializable("PerkvillePerksFragment.ARGS_PKV_ENTITY", userEntity);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This factory and the ones that follow it return a new fragment on every call, with no
     * arguments set.
     */
    public static Fragment getPerkvilleSubscribeFragment() {
        return new PerkvilleSubscribeFragment();
    }

    public static Fragment getPerkvilleVouchersFragment() {
        return new PerkvilleVouchersFragment();
    }

    public static Fragment getProfileUpdateCCFragment() {
        return new ProfileUpdateCCFragment();
    }

    public static Fragment getProfileMemberCardFragment() {
        return new ProfileMemberCardFragment();
    }

    public static Fragment getProfileUpdateMyInfoFragment() {
        return new ProfileUpdateMyInfoFragment();
    }

    public static Fragment getCreateConnectAccountFragment() {
        return new CreateConnectAccountFragment();
    }

    public static Fragment getLoginFragment() {
        return new LoginFragment();
    }

    public static Fragment getForgotPasswordFragment() {
        return new ForgotPasswordFragment();
    }

    /**
     * Plain start without flags, through startActivity.
     */
    public static void startSplashActivity(Context context) {
        startActivity(context, SplashActivity.class);
    }

    /**
     * Opens the same AuthenticationActivity, with no extras, as
     * startAuthenticationActivityForResult(Activity, int), so the two paths start the screen
     * identically.
     */
    public static void startCreateNewAccountForResult(Activity parentActivity, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(parentActivity, AuthenticationActivity.class);
        parentActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts the authentication screen without waiting for a result.
     */
    public static void startCreateNewAccount(Context context) {
        startActivity(context, AuthenticationActivity.class);
    }
}
