package com.garnotec.wireleanelib.app.account;

import com.garnotec.wireleanelib.data.config.DomainConfig;

/**
 * A response bundle from a {@code EMCServiceRequest response}.
 * <p>
 * Variable {@code domainConfig} carries the {@code DomainConfig} returned from the API.
 * <p>
 * See {@link WirelaneAccountService}
 */
public class DomainConfigResponse extends AccountServiceResponse {
    public final DomainConfig domainConfig;

    /**
     * Response holding the domain configuration; its package-private constructor keeps creation
     * inside this package.
     */
    DomainConfigResponse(DomainConfig domainConfig) {
        this.domainConfig = domainConfig;
    }
}
