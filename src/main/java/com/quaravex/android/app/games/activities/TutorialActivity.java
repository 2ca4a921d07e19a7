package com.quaravex.android.app.games.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;

import com.quaravex.android.app.games.adapters.list.TutorialPagerAdapter;
import com.quaravex.android.app.games.communication.services.oe.GetPackagesIntentService;
import com.quaravex.android.payment.PaymentOption;

import dz.ooredoo.android.app.store.R;

/**
 * The first-start tutorial, which SplashActivity opens once before the home screen; back leaves it
 * for the home screen. In trial mode its last page shows the trial picture: when the shop
 * configuration makes the tutorial depend on the purchasable subscription types, trial mode is
 * whether one of them is a trial, otherwise whether the subscriptions page offers the trial.
 */
public class TutorialActivity extends AbstractActivity implements TutorialPagerAdapter.TutorialPageListener {

    /** The tutorial's intent; home is the home screen's intent, which back opens. */
    public static Intent createIntent(Context context, Intent home) {
        return new Intent(context, TutorialActivity.class).putExtra("home", home);
    }

    private ViewPager pager;
    private TutorialPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        pager = (ViewPager) findViewById(R.id.tutorialActivity_pager);
        getPreferences().setTutorialAlreadyDisplayed();

        if (getApp().getSession().getTutorialConfig().getTutorialPurchasableSubscriptionTypesDependent()) {
            startServiceWithCallback(GetPackagesIntentService.buildIntent(this, true));
        } else {
            showPages(getApp().getSession().getSubscriptionsPageConfig().getTrialOffered());
        }
    }

    @Override
    protected void handleServiceResult(int resultCode, Bundle resultData, String workerName) {
        super.handleServiceResult(resultCode, resultData, workerName);
        // Step 1 only tells that the request started; without the types the pages are not in trial mode.
        if (GetPackagesIntentService.TAG.equals(workerName) && resultCode != 1) {
            boolean trialMode = false;
            if (resultCode == RESULT_OK) {
                for (Parcelable option : resultData.getParcelableArray("packages")) {
                    trialMode |= ((PaymentOption) option).isTrialSubscription();
                }
            }
            showPages(trialMode);
        }
    }

    private void showPages(boolean trialMode) {
        adapter = new TutorialPagerAdapter(this, trialMode, this);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                trackAdobeState();
            }
        });
        trackAdobeState();
    }

    @Override
    public void onBackPressed() {
        startActivity((Intent) getIntent().getParcelableExtra("home"));
        finish();
    }

    @Override
    public void onTermsAndConditionsClicked() {
        showTermsAndConditions();
    }

    @Override
    public void onTermsOfUseClicked() {
        showTermsOfUse();
    }

    @Override
    public void onPrivacyPolicyClicked() {
        showPrivacyPolicy();
    }

    @Override
    protected boolean usesAdobeTracking() {
        // Each page is tracked with its own state once the pages are shown.
        return false;
    }

    @Override
    public String getAdobePageName() {
        return adapter.getAdobeTrackingState(pager.getCurrentItem());
    }

    @Override
    public String getAnalyticsKey() {
        return "Tutorial";
    }

    @Override
    public String getAnalyticsPath() {
        return "";
    }
}
