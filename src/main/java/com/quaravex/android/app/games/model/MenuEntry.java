/*
 * Mutable description of one menu row: a key, a label, enabled and visible flags, an action, an
 * optional navigation target and a teaser payment. Key, position and primary are set only by the
 * constructors and have no setters, so they stay fixed for the life of the entry.
 */
package com.quaravex.android.app.games.model;

import com.quaravex.android.cms.dto.TeaserItem;

public class MenuEntry
{
    private String key;

    public String getKey()
    {
        return key;
    }

    private String title;

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String pTitle)
    {
        title = pTitle;
    }

    private boolean enabled;

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean pEnabled)
    {
        enabled = pEnabled;
    }

    /**
     * Leaves position at 0, action null and primary false, while visible keeps its initializer
     * value of true.
     */
    public MenuEntry(String pKey)
    {
        key = pKey;
    }

    private NavigationItem navigationItem;

    public NavigationItem getNavigationItem()
    {
        return navigationItem;
    }

    public void setNavigationItem(NavigationItem pNavigationItem)
    {
        navigationItem = pNavigationItem;
    }

    private int position;

    public int getPosition()
    {
        return position;
    }

    private MenuAction action;

    public MenuAction getAction()
    {
        return action;
    }

    public void setAction(MenuAction pAction)
    {
        action = pAction;
    }

    private boolean primary;

    public boolean isPrimary()
    {
        return primary;
    }

    /**
     * The visible field initializer runs before this body, so pVisible always decides the final
     * value.
     */
    public MenuEntry(String pKey, int pPosition, MenuAction pAction, boolean pPrimary, boolean pVisible)
    {
        key = pKey;
        position = pPosition;
        action = pAction;
        primary = pPrimary;
        visible = pVisible;
    }

    private TeaserItem payment;

    public TeaserItem getPayment()
    {
        return payment;
    }

    public void setPayment(TeaserItem pPayment)
    {
        payment = pPayment;
    }

    // Entries are visible unless explicitly hidden
    private boolean visible = true;

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean pVisible)
    {
        visible = pVisible;
    }
}
