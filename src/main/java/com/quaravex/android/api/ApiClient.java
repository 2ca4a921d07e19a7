/*
 * Declares the backend calls the app makes: a login that yields a SessionToken, search suggestions
 * for a prefix, one page of wallet articles, and update info for a list of apps. Three setters
 * hold the connect, read and max-stale settings that apply to requests made after they are set.
 * Every call reports failure by throwing ApiException or a subtype.
 */
package com.quaravex.android.api;

import com.quaravex.android.store.catalog.Content;
import com.quaravex.android.config.dto.SessionToken;
import com.quaravex.android.wallet.model.AppInfo;
import com.quaravex.android.wallet.model.ItemPage;
import com.quaravex.android.wallet.model.WalletItem;

public interface ApiClient
{
    enum GrantType
    {
        REFRESH_TOKEN
    }

    enum ClientType
    {
        APP
    }

    void setConnectTimeout(int connectTimeout);

    void setReadTimeout(int readTimeout);

    void setMaxStale(int maxStale);

    SessionToken login(String msisdn,
                       GrantType grantType,
                       String code,
                       ClientType clientType,
                       boolean isCodeTypeEnabled,
                       boolean isConfigured,
                       boolean isAuthenticated) throws ApiException;

    Content[] getSearchSuggestions(String query, int limit) throws ApiException;

    ItemPage getWalletArticles(int offset, int limit, boolean allLists) throws ApiException;

    WalletItem[] getGameUpdateInfo(AppInfo[] appInfos, boolean includePrice) throws ApiException;
}
