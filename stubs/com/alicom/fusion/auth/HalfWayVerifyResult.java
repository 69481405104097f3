/*
 * Plain stand-in for the Alibaba Cloud fusion number-auth SDK's half-way result (sign-in SDK, served
 * by no registry): the app answers whether the scene may go on past a half-way verified node.
 */
package com.alicom.fusion.auth;

public interface HalfWayVerifyResult {
    void verifyResult(boolean pass);
}
