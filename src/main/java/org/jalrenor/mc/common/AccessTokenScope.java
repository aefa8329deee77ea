package org.jalrenor.mc.common;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Access token scopes the clients ask for; getValue() is the scope string sent to Access.
 */
@Getter
@RequiredArgsConstructor
public enum AccessTokenScope {
    APPLIED_PERMISSIONS_ADMIN("applied-permissions/admin");

    private final String value;
}
