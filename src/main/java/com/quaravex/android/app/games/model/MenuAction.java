/*
 * Actions a menu entry can trigger, from login and navigation to legal pages, settings and a debug
 * screen.
 */
package com.quaravex.android.app.games.model;

public enum MenuAction
{
    SECTION_SPACING,
    LOGIN,
    LOGOUT,
    MAIN_PAGE_NAVIGATION,
    TEASER,
    VOUCHER,
    WALLET,
    MY_SUBSCRIPTIONS,
    SETTINGS,
    HELP,
    FAQ,
    TERMS_AND_CONDITIONS,
    TERMS_OF_USE,
    PRIVACY_POLICY,
    ABOUT,
    CUSTOMER_SITE,
    DEBUG_SCREEN
}
